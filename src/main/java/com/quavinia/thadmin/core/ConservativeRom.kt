package com.quavinia.thadmin.core

import android.os.Build

/** 品牌、厂商或型号里带华为、荣耀、鸿蒙、海思、麒麟字样的机型。 */
internal val ConservativeRom: () -> Boolean = {
    val all = (Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL).lowercase()
    all.contains("huawei") || all.contains("honor") || all.contains("harmony") ||
        all.contains("hisi") || all.contains("kirin")
}
