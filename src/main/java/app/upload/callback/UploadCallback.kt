/*
 * Stores a finished upload's parsed body on the given worker and deletes the uploaded file only on
 * status 200.
 */
package app.upload.callback

import app.upload.model.UploadSuccessResponse
import com.obs.taskupload.worker.BackgroundWorker
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UploadCallback(val uploadWorker: BackgroundWorker, val sourceFile:File) : Callback<UploadSuccessResponse> {
    override fun onFailure(call: Call<UploadSuccessResponse>, t: Throwable) {
            //no action on failure
    }

    override fun onResponse(
        call: Call<UploadSuccessResponse>,
        response: Response<UploadSuccessResponse>
    ) {

        uploadWorker.uploadResponse = response.body()
        // Failures and other statuses leave the file on disk, so a later attempt can resend it.
        if(response.code() == 200) sourceFile.delete()
    }
}
