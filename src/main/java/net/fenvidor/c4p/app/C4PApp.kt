package net.fenvidor.c4p.app

import android.app.Application

class C4PApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: C4PApp
    }
}
