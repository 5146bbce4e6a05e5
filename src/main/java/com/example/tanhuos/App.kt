/*
 * Holds the running Application in instance from onCreate on; reading instance before that throws,
 * since it is lateinit.
 */
package com.example.tanhuos

import android.app.Application

/**
 * The application: keeps the one instance that the utils take their Context from.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: App
    }
}
