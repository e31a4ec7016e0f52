/*
 * Checks that align16 rounds down to a multiple of 16, never below 16: 1080 to 1072, 5 to 16.
 */
package com.quavinia.thadmin.core

import org.junit.Assert.assertEquals
import org.junit.Test

class Align16Test {

    @Test
    fun roundsDownToSixteenAtLeastSixteen() {
        assertEquals(listOf(1072, 720, 16, 16), listOf(1080, 720, 17, 5).map(::align16))
    }
}
