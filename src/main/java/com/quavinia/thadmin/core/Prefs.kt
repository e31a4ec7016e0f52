/*
 * Reads settings from the private prefs file; inviteBase gives the stored invite_base value, or
 * HOME when that key is missing or blank.
 */
package com.quavinia.thadmin.core

import android.content.Context

/** 应用设置，存在 SharedPreferences 里。 */
object Prefs {

    private const val FILE = "prefs"
    private const val KEY_INVITE_BASE = "invite_base"
    // 应用首页；MainActivity 打开它的深链时只保留 room=<数字>
    private const val HOME = "https://meet.example/"

    /** 邀请链接的前缀，没有存过时为应用首页。 */
    fun inviteBase(context: Context): String =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_INVITE_BASE, null)
            ?.takeIf { it.isNotBlank() } ?: HOME
}
