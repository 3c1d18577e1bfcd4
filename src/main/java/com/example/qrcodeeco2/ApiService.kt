/*
 * Declares a Retrofit endpoint that posts one multipart file part plus a PIB text field to
 * sync/upload.php and returns the raw response.
 */
package com.example.qrcodeeco2

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ApiService {
    @Multipart
    @POST("sync/upload.php")
    suspend fun sendQr(
        @Part file: MultipartBody.Part,
        @Part("PIB") pib: RequestBody
    ): Response<String>
}
