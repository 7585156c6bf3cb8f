/*
 * Uploads one image file with two text fields as a WorkManager job. doWork builds a Retrofit
 * client from the input data, sends the multipart request synchronously, and hands the response to
 * UploadCallback, which writes the body into uploadResponse and deletes the file on 200. That
 * field is then returned as JSON output. Non-200 replies and I/O errors request a retry; other
 * exceptions end the work as failed.
 */
package com.obs.taskupload.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.upload.api.UploadApi
import app.upload.callback.UploadCallback
import app.upload.model.UploadSuccessResponse
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class BackgroundWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {

    lateinit var apiService: UploadApi
    var userId:String? = ""
    var useCase:String? = ""
    var imgPath:String? = ""
    /**
     * Set by UploadCallback during doWork and read when building the success output.
     */
    var uploadResponse : UploadSuccessResponse? = null

    override fun doWork(): Result {

        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.NONE
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(interceptor).build()
        val retrofit = Retrofit.Builder()
            .baseUrl(inputData.getString("baseUrl") ?: "http://203.0.113.10:8501")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create()).build()
        apiService = retrofit.create(UploadApi::class.java)

        userId = inputData.getString("userId")
        useCase = inputData.getString("useCase")
        imgPath = inputData.getString("imgPath")

        try{
                // A null imgPath makes File throw NullPointerException, which the general catch
                // turns into failure, not retry.
                val sourceFile= File(imgPath)
                val partMap =  HashMap<String,RequestBody>()
                val fileRequestBody: RequestBody =  RequestBody.create(MediaType.parse("image/*"), sourceFile)
                val parts = MultipartBody.Part.createFormData("file",sourceFile.name,fileRequestBody)
                val userBody = RequestBody.create(MediaType.parse("text/plain"),userId)
                val useCaseBody = RequestBody.create(MediaType.parse("text/plain"),useCase)
                partMap.put("userId",userBody)
                partMap.put("useCase",useCaseBody)
                val call = apiService.uploadFile(parts,partMap)
                val response = call.execute()
                UploadCallback(this, sourceFile).onResponse(call, response)
                // The callback kept the file for any non-200 status, so a retry resends the same
                // file.
                if (response.code() != 200) return Result.retry()
        }catch (E:IOException){
            // Connection, timeout and read errors count as temporary.
            return Result.retry()
        }catch (E:Exception){
            return Result.failure()
        }

        // Gson writes a null body as the string null under this key.
        return Result.success(
            workDataOf("uploadsuccess" to Gson().toJson(uploadResponse))
        )
    }
}
