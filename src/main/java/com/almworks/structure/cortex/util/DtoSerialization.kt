/*
 * Converts models to and from JSON through a DtoCodec. serialize maps the model to its DTO and
 * writes it, and deserialize reads the DTO and maps it back. Both use DEFAULT_MAPPER unless given
 * a mapper.
 */
package com.almworks.structure.cortex.util

import com.almworks.jira.structure.api.util.JsonUtil
import com.almworks.structure.commons.db.StorageSubsystemException
import org.codehaus.jackson.map.ObjectMapper

val DEFAULT_MAPPER: ObjectMapper = JsonUtil.defaultMapper()

fun <M, D> M.serialize(
  codec: DtoCodec<M, D>,
  mapper: ObjectMapper = DEFAULT_MAPPER
): String = JsonUtil.toJson(codec.fromModel(this), mapper)

/**
 * D is reified so its class is known at runtime. A null result from JsonUtil.fromJson becomes a
 * StorageSubsystemException.
 */
inline fun <M, reified D> deserialize(
  json: String,
  codec: DtoCodec<M, D>,
  mapper: ObjectMapper = DEFAULT_MAPPER
): M = codec.toModel(
  JsonUtil.fromJson(json, D::class.java, mapper)
    ?: throw StorageSubsystemException("Failed to read instance of \"${D::class.java}\"")
)
