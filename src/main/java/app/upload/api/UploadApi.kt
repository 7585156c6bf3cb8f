/*
 * Declares the Retrofit endpoint that PUTs one file part plus named text parts as multipart data,
 * returning a call whose body becomes UploadSuccessResponse.
 */
package app.upload.api

import app.upload.model.UploadSuccessResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap

interface UploadApi {
    @Multipart
    @PUT("/acme/uploadfile")
    fun uploadFile(@Part image: MultipartBody.Part, @PartMap hashMap:HashMap<String, RequestBody>): Call<UploadSuccessResponse>
}
