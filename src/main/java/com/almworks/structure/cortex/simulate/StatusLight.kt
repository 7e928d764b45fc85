package com.almworks.structure.cortex.simulate

/**
 * There are exactly two constants, so any exhaustive when only has to cover RED and GREEN.
 */
enum class StatusLight {
    RED, GREEN
}
