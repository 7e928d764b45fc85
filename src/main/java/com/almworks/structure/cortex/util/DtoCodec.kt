package com.almworks.structure.cortex.util

/**
 * The interface is for converting DTO classes into model for plugin internal use.
 */
interface DtoCodec<M, D> {
  /**
   * Converts dto instance into model.
   */
  fun toModel(dto: D): M

  /**
   * Converts model the dto.
   */
  fun fromModel(model: M): D
}
