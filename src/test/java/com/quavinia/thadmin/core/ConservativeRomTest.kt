/*
 * Checks ConservativeRom against build values set through Robolectric: it must be true for the
 * first two brand, manufacturer and model sets and false for the third.
 */
package com.quavinia.thadmin.core

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ConservativeRomTest {

    /**
     * Sets the Build fields through the shadow, then asks ConservativeRom.
     */
    private fun device(brand: String, manufacturer: String, model: String): Boolean {
        ShadowBuild.setBrand(brand)
        ShadowBuild.setManufacturer(manufacturer)
        ShadowBuild.setModel(model)
        return ConservativeRom()
    }

    @Test
    fun huaweiAndHonorAreConservative() {
        assertTrue(device("HUAWEI", "HUAWEI", "ELS-AN00"))
        assertTrue(device("HONOR", "HONOR", "PGT-AN10"))
        assertFalse(device("samsung", "samsung", "SM-S9180"))
    }
}
