/*
 * Keeps structure reader configs, including one default config, in a repository, and serves reads
 * through a cache. The id of the default is kept in application properties. Writes check
 * manage-config permission first, then validate the props, build a model, save it and publish an
 * event on the message bus. An update of the default overwrites the existing row and drops its
 * cached copy so that the next read reloads it.
 */
package com.almworks.structure.deliver.service

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.lifecycle.CachingComponent
import com.almworks.structure.commons.platform.Cache
import com.almworks.structure.commons.platform.CommonCacheSettings
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.almworks.structure.cortex.simulate.StructureReaderConfig
import com.almworks.structure.cortex.system.entityMissing
import com.almworks.structure.deliver.ao.StructureConfigRepository
import com.atlassian.jira.config.properties.ApplicationProperties
import com.atlassian.jira.user.ApplicationUser

private const val PREFIX = "com.almworks.structure.deliver.config."
/**
 * The default config's id is stored under this key as a base-10 string; a missing or non-numeric
 * value counts as no default.
 */
private const val KEY_DEFAULT_STRUCTURE_READER_CONFIG = PREFIX + "defaultStructureReaderConfig"
private const val STRUCTURE_READER_CONFIG_CACHE_NAME = "deliver.StructureReaderConfigCache"
private const val STRUCTURE_READER_CONFIG_CACHE_EXPIRY_PROP_NAME = "structure.deliver.cache.StructureReaderConfigCache.timeout"

class ConfigService constructor(
        private val applicationProperties: ApplicationProperties,
        private val configRepository: StructureConfigRepository,
        private val messageBus: MessageBusService,
        private val permissionsService: PermissionsService,
        private val helper: StructurePluginHelper,
        syncToolsFactory: SyncToolsFactory
) : CachingComponent {
    /**
     * Maps config ids to configs and fills misses through the loader below; entries are dropped by
     * clearCaches or by invalidate after the default is updated.
     */
    private val structureReaderConfigCache: Cache<Long, StructureReaderConfig> = syncToolsFactory.getCache(
            STRUCTURE_READER_CONFIG_CACHE_NAME,
            CommonCacheSettings.slowlyExpiring(STRUCTURE_READER_CONFIG_CACHE_EXPIRY_PROP_NAME),
            StructureReaderConfigLoader()
    )

    private inner class StructureReaderConfigLoader : Cache.Loader<Long, StructureReaderConfig> {
        override fun load(key: Long): StructureReaderConfig {
            // A missing row becomes an entityMissing failure, so a cache read for an unknown id
            // throws instead of returning null.
            return configRepository.findById(key) ?: throw entityMissing("StructureConfigAO", key)
        }
    }

    override fun clearCaches() {
        structureReaderConfigCache.invalidateAll()
    }

    override fun clearUserCaches(user: ApplicationUser) { /* there are no user caches */
    }

    /**
     * Builds an unsaved config with a null id; the three attribute specs are asserted non-null, so
     * validation must run first, and absent type or resolution sets become empty sets.
     */
    private fun newModel(props: StructureReaderConfigProps): StructureReaderConfig {
        return StructureReaderConfig(
                null,
                props.whenAppearedAttributeSpec!!,
                props.whenWorkStartedAttributeSpec!!,
                props.whenCompletedAttributeSpec!!,
                props.estimationIssueTypes ?: setOf(),
                props.scopeIssueTypes ?: setOf(),
                props.workDoneResolutions ?: setOf(),
                props.bugIssueTypes ?: setOf()
        )
    }

    fun getDefaultStructureReaderConfig(): StructureReaderConfig {
        val id = applicationProperties.getString(KEY_DEFAULT_STRUCTURE_READER_CONFIG)?.toLongOrNull()

        // Both a missing property and an id whose row is gone end in entityMissing: the first
        // through the elvis, the second from the loader.
        return id?.let { structureReaderConfigCache[id] }
                ?: throw entityMissing("StructureConfigAO", id)
    }

    fun hasDefaultStructureReaderConfig(): Boolean {
        // Any failure of the lookup, not only a missing default, gives false.
        return runCatching { getDefaultStructureReaderConfig() }.isSuccess
    }

    fun setDefaultStructureReaderConfig(id: Long) {
        permissionsService.checkManageConfigAllowed()

        // Reads the repository directly rather than the cache; the stored id comes from the row
        // found.
        val conf = configRepository.findById(id)
        if (conf != null) {
            applicationProperties.setString(KEY_DEFAULT_STRUCTURE_READER_CONFIG, conf.id!!.toString(10))
        } else
            throw entityMissing("StructureConfigAO", id)
    }

    fun updateDefaultStructureReaderConfig(props: StructureReaderConfigProps): StructureReaderConfig {
        permissionsService.checkManageConfigAllowed()

        StructureReaderConfigProps.PropsValidator.validate(props, helper.i18n)
        val conf = newModel(props)

        val id = applicationProperties.getString(KEY_DEFAULT_STRUCTURE_READER_CONFIG)?.toLongOrNull()
        val confModel: StructureReaderConfig? = id?.let { configRepository.findById(id) }

        // When a default exists, its id is copied onto the new model so that save overwrites that
        // row, and the stale cache entry is invalidated. Otherwise a new row is saved, and its id,
        // which save is expected to fill, becomes the default.
        if (confModel != null) {
            conf.id = confModel.id
            configRepository.save(conf)
            structureReaderConfigCache.invalidate(confModel.id!!)
        } else {
            configRepository.save(conf)
            applicationProperties.setString(KEY_DEFAULT_STRUCTURE_READER_CONFIG, conf.id!!.toString(10))
        }
        // Listeners hear of the change only after it is saved; true marks this as the default
        // config.
        messageBus.publish(ConfigUpdated(conf, true))

        return conf
    }

    fun getStructureReaderConfig(id: Long): StructureReaderConfig {
        // Reads through the cache, so an unknown id throws from the loader.
        return structureReaderConfigCache[id]
    }

    fun createStructureReaderConfig(props: StructureReaderConfigProps): StructureReaderConfig {
        permissionsService.checkManageConfigAllowed()
        StructureReaderConfigProps.PropsValidator.validate(props, helper.i18n)
        // The new config is neither made the default nor cached here; it is loaded on its first
        // read.
        val conf = newModel(props)
        configRepository.save(conf)
        messageBus.publish(ConfigCreated(conf, false))

        return conf
    }

}
