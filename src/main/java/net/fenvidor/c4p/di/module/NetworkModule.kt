/*
 * Koin module that builds the HTTP stack once. It holds a Gson, an OkHttpClient that adds a bearer
 * token, a Retrofit on apiHost() that uses both, and the three service interfaces made from that
 * Retrofit. Every entry is a single, so all services share one client, one interceptor and one
 * converter.
 */
package net.fenvidor.c4p.di.module

import com.google.gson.Gson

import net.fenvidor.c4p.BuildConfig
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.remote.service.ApiService
import net.fenvidor.c4p.data.remote.service.BusinessService
import net.fenvidor.c4p.data.remote.service.DealService

import okhttp3.OkHttpClient

import org.koin.dsl.module

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The backend's base URL, ending in /api/: BuildConfig.API_HOST, unless the system property
 * c4p.api.host names another. Every address of the backend is built from it.
 */
fun apiHost(): String = System.getProperty("c4p.api.host")?.takeIf { it.isNotBlank() } ?: BuildConfig.API_HOST

/** The nonprofit lookup service's address, ending in /: its own, unless c4p.nonprofit.host names another. */
fun nonprofitHost(): String = System.getProperty("c4p.nonprofit.host")?.takeIf { it.isNotBlank() } ?: "https://projects.propublica.org/"

val networkModule = module {

    single { Gson() }

    // Every request carries the stored access token, once there is one.
    single {
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = UserPrefs.getAccessToken()
                // The token is read on each request, not when the client is built, so logging in
                // or out takes effect at once; with no token the request goes out unchanged.
                val request = if (token.isNullOrEmpty()) chain.request()
                else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                chain.proceed(request)
            }
            .build()
    }

    // apiHost() is read only once, when this single is first created; setting the system property
    // after that changes nothing.
    single {
        Retrofit.Builder()
            .baseUrl(apiHost())
            .client(get())
            .addConverterFactory(GsonConverterFactory.create(get()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    // All three services come from the same Retrofit, so they share its base URL, converter and
    // client.
    single { get<Retrofit>().create(ApiService::class.java) }
    single { get<Retrofit>().create(BusinessService::class.java) }
    single { get<Retrofit>().create(DealService::class.java) }
}
