/*
 * On creation, publishes itself as the shared App.instance and only then installs CrashHandler, so
 * code reached from the handler can already read the instance.
 */
package com.quavinia.thadmin

import android.app.Application
import com.quavinia.thadmin.core.CrashHandler

/** 应用入口：记下全局 Context，并装上崩溃日志处理器。 */
class App : Application() {

    companion object {
        /** onCreate 之前访问会抛 UninitializedPropertyAccessException。 */
        lateinit var instance: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        CrashHandler.install()
    }
}
