/*
 * Generic repository that converts Active Objects rows of one class to domain entities and back,
 * with subclasses supplying the three conversions. Reads go through aoHelper and turn each row
 * into an entity with of. save inserts through toFields when the entity is transient and otherwise
 * updates through assign. Deletes match on the shared ID column.
 */
package com.almworks.structure.deliver.ao

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.db.AOHelper.Where
import com.almworks.structure.cortex.domain.Entity
import com.almworks.structure.cortex.system.entityMissing
import net.java.ao.DBParam
import net.java.ao.EntityStreamCallback

abstract class AORepository<E : Entity, AO : AOEntity>(protected val aoHelper: AOHelper, protected val aoClass: Class<AO>) {

    fun list() = findBy()

    fun findById(id: Long): E? {
        return aoHelper.get(aoClass, id)?.let(::of)
    }

    fun findBy(vararg wheres: Where) : List<E> {
        val entities = ArrayList<E>()
        aoHelper.stream(aoClass, object : EntityStreamCallback<AO, Long> {
            override fun onRowRead(ao: AO) {
                entities.add(of(ao))
            }
        }, *wheres)
        return entities
    }

    operator fun get(id: Long): E {
        return findById(id) ?: throw entityMissing(aoClass.simpleName, id)
    }

    protected abstract fun toFields(entity: E): Array<out DBParam>

    protected abstract fun assign(ao: AO, entity: E): AO

    fun save(entity: E) {
        if (entity.isTransient) {
            val params = toFields(entity)
            val ao = aoHelper.create(aoClass, *params)
            // Copies the generated key back so the entity is no longer transient and later saves
            // update this row.
            entity.id = ao.id
        } else {
            val ao = aoHelper.get(aoClass, entity.id)
            assign(ao, entity)
            AOHelper.save(ao)
        }
    }

    fun delete(id: Long) {
        aoHelper.delete(aoClass, AOHelper.whereEq(ID, id))
    }

    protected abstract fun of(ao: AO): E

}
