package com.example.qrcodeeco2

import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/** Gives the ApiService for the upload server at baseUrl, by default this machine's. */
object RetrofitInstance {
    var baseUrl = "http://127.0.0.1:8000/"

    val api: ApiService
        get() = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
            .create(ApiService::class.java)
}
