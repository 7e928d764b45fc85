/*
 * Small helpers: a conditional call on a nullable Boolean, and conversions between numbers,
 * Durations and fractional hours or seconds.
 */
package com.almworks.structure.cortex.util

import java.time.Duration

/**
 * Both null and false yield null without calling param.
 */
fun <T> Boolean?.then(param: () -> T): T? = if (this == true) param() else null

/**
 * toLong truncates, so 1.9.millis() is 1 ms.
 */
fun Number.millis(): Duration = Duration.ofMillis(this.toLong())

fun Number.hours(): Duration = Duration.ofHours(this.toLong())

/**
 * Works from whole milliseconds, so any sub-millisecond part is dropped.
 */
fun Duration.doubleHours(): Double = this.toMillis().toDouble() / (60 * 60 * 1000)

fun Duration.doubleSeconds(): Double = this.toMillis().toDouble() / 1000
