/*
 * Starts dependency injection when the process starts and keeps the running Application in
 * instance, which UserPrefs goes through on every read and write. For the whole life of the
 * process, it also listens for in-app broadcasts on the "ReceiverToken" action. It sends each new
 * push token to the server together with the device's id, but only while a user is signed in.
 */
package net.fenvidor.c4p.app

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.remote.model.request.DeviceIDRequest
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.di.module.networkModule
import net.fenvidor.c4p.di.module.repositoryModule
import net.fenvidor.c4p.di.module.viewModelModule

import org.koin.android.ext.android.get
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class C4PApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first, since UserPrefs, called from the receiver below, reaches its preferences
        // through instance.
        instance = this
        startKoin {
            androidContext(this@C4PApp)
            // get<Repository>() in the receiver resolves from these modules, so they must be
            // loaded before any token broadcast arrives.
            modules(listOf(networkModule, repositoryModule, viewModelModule))
        }
        // A new push token (sent by FirebaseMessagingService) is registered for the signed-in user.
        LocalBroadcastManager.getInstance(this).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A broadcast without a token string is ignored.
                val token = intent.getStringExtra("token") ?: return
                if (!UserPrefs.isUserLoggedIn()) return
                // A missing ANDROID_ID is sent as an empty id instead of stopping the request.
                val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
                // subscribe starts the request; both its result and its error are ignored.
                get<Repository>().fcmDeviceToken(DeviceIDRequest(deviceId, token)).subscribe({}, {})
            }
        }, IntentFilter("ReceiverToken"))
    }

    companion object {
        lateinit var instance: C4PApp
    }
}
