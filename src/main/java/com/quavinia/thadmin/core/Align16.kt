package com.quavinia.thadmin.core

/** 向下取 16 的倍数,最小为 16。 */
internal fun align16(v: Int): Int = ((v / 16) * 16).coerceAtLeast(16)
