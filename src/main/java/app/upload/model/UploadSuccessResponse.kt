/*
 * Upload reply as Gson fills it: untyped payload, message and status.
 */
package app.upload.model

data class UploadSuccessResponse(val data: Any?, val message: String?, val status: Int)
