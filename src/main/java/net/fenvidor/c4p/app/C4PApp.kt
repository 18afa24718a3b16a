package net.fenvidor.c4p.app

import android.app.Application

import net.fenvidor.c4p.di.module.networkModule
import net.fenvidor.c4p.di.module.repositoryModule

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class C4PApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        startKoin {
            androidContext(this@C4PApp)
            modules(listOf(networkModule, repositoryModule))
        }
    }

    companion object {
        lateinit var instance: C4PApp
    }
}
