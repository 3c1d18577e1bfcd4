package com.example.qrcodeeco2

import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/** Gives the ApiService for the upload server at baseUrl, by default this machine's. */
object RetrofitInstance {
    var baseUrl = "http://127.0.0.1:8000/"
        set(value) {
            field = value
            api = create(value)
        }

    var api: ApiService = create(baseUrl)
        private set

    private fun create(url: String): ApiService = Retrofit.Builder()
        .baseUrl(url)
        .addConverterFactory(ScalarsConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
