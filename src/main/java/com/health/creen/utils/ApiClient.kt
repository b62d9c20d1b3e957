/*
 * Builds Retrofit clients for APIInterface against a base URL taken from the creen.api.url system
 * property, with a built-in default. getClient builds a fresh OkHttp client whose interceptor
 * reads the stored user on every request, so a token saved after login is used at once. provideApi
 * and provideApiRxWithHeader build instead from the builder prepared by the Context constructor,
 * whose interceptor uses the user read at construction. Those two need that constructor, because
 * the no-argument one leaves the builder unset.
 */
package com.health.creen.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.health.creen.UserInfoSingleton
import com.health.creen.ui.models.UserModel
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class ApiClient {
    /**
     * Read once per instance; all three client builders use it as the base URL.
     */
    private var production = System.getProperty("creen.api.url", "https://app-host.example/api/")
    private var context: Context? = null
    private lateinit var httpClientBuilder: OkHttpClient.Builder
    private lateinit var userRepo: UserModel

    constructor()

    constructor(context: Context) {
        this.context = context
        // These 60-second timeouts apply only to clients from provideApi and
        // provideApiRxWithHeader.
        httpClientBuilder = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS)
        httpClientBuilder.connectTimeout(60, TimeUnit.SECONDS)
        httpClientBuilder.writeTimeout(60, TimeUnit.SECONDS)

        // logging
        initHttpLogging(HttpLoggingInterceptor.Level.BODY)

        userRepo = UserInfoSingleton.getInstance(context).getUserInfo()
        if (userRepo != null && userRepo.api_token!=null) {
            // As a network interceptor, it adds the header on each network attempt, including
            // redirects.
            httpClientBuilder.addNetworkInterceptor { chain ->
                val request =
                    chain.request().newBuilder().addHeader("Authorization", "Bearer " + userRepo.api_token)
                        .build()
                chain.proceed(request)
            }
        }
    }

    fun getClient(context: Context): APIInterface = generateClient(context)

    private fun generateClient(context: Context): APIInterface {

        // A new builder on each call, so these 15-second read and 100-second connect timeouts
        // leave the constructor's builder untouched.
        val httpClientBuilder = OkHttpClient().newBuilder()
        //read and connection time out
        httpClientBuilder.readTimeout(15, TimeUnit.SECONDS)
        httpClientBuilder.connectTimeout(100, TimeUnit.SECONDS)

        //sending api key in headers each request auto
        httpClientBuilder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                // If no user is stored or the token is empty, the request goes out without an
                // Authorization header.
                val userInfo = UserInfoSingleton.getInstance(context).getUserInfo()
                val api_token: String =
                    if (userInfo != null) userInfo.api_token else ""
                if (api_token!="") {
                    return chain.proceed(
                        chain.request().newBuilder()
                            .addHeader("Authorization", "Bearer " + api_token).build()
                    )
                } else {
                    return chain.proceed(
                        chain.request().newBuilder()
                            .build()
                    )
                }

            }
        })

        val okHttpClient = httpClientBuilder.build()


        val gson = GsonBuilder()
            .setLenient()
            .create()



        val retrofit = Retrofit.Builder()
            .baseUrl(production)
            .client(okHttpClient)
            .addConverterFactory(NullOnEmptyConverterFactory())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        return retrofit.create(APIInterface::class.java)

    }


    private fun initHttpLogging(level: HttpLoggingInterceptor.Level) {
        val logging = HttpLoggingInterceptor()
        logging.setLevel(level)
    }

    /**
     * Scalars comes before Gson, so String-typed bodies are read as plain text and all other types
     * go to Gson.
     */
    fun provideApi(): APIInterface {
        val retrofitBuilder = Retrofit.Builder()
            .baseUrl(production)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(Gson()))

        return retrofitBuilder.client(httpClientBuilder.build()).build()
            .create(APIInterface::class.java)
    }

    /**
     * Same as provideApi plus the RxJava adapter; each call builds a new OkHttp client from the
     * shared builder.
     */
    fun provideApiRxWithHeader(): APIInterface {
        val retrofitBuilder = Retrofit.Builder()
            .baseUrl(production)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())

        return retrofitBuilder.client(httpClientBuilder.build()).build()
            .create(APIInterface::class.java)
    }

}
