/*
 * Runs BackgroundWorker against a MockWebServer, with a small file in the cache directory, and
 * checks both outcomes. A 200 reply leads to a multipart PUT carrying the file and form fields,
 * deletion of the file, and success with the reply in the output. A 500 leaves the work enqueued
 * and keeps the file.
 */
package com.obs.taskupload.worker

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.workDataOf
import app.core.main.runWork
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackgroundWorkerTest {

    private val server = MockWebServer()
    private val scan = File(RuntimeEnvironment.getApplication().cacheDir, "scan.jpg").apply { writeText("jpeg bytes") }

    @After
    fun stopServer() = server.shutdown()

    /**
     * The response is queued before the work runs, because runWork returns only once the worker
     * has finished or is waiting to retry.
     */
    private fun upload(response: MockResponse): WorkInfo {
        server.enqueue(response)
        return runWork(OneTimeWorkRequestBuilder<BackgroundWorker>().setInputData(workDataOf(
            "userId" to "u7", "useCase" to "receipts", "imgPath" to scan.path, "baseUrl" to server.url("/").toString()
        )).build())
    }

    @Test
    fun uploadSendsTheScanAndDeletesItOn200() {
        val info = upload(MockResponse().setBody("""{"data":"u7/receipts/scan.jpg","message":"stored","status":200}"""))
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!

        assertEquals("PUT", request.method)
        assertEquals("/acme/uploadfile", request.path)
        val body = request.body.readUtf8()
        assertTrue(body, body.contains("name=\"file\"; filename=\"scan.jpg\"") && body.contains("\r\n\r\njpeg bytes\r\n"))
        // The pattern skips any part header lines between the name line and the blank line before
        // the value.
        assertTrue(body, Regex("name=\"userId\"\r\n(.+\r\n)*\r\nu7\r\n").containsMatchIn(body))
        assertTrue(body, Regex("name=\"useCase\"\r\n(.+\r\n)*\r\nreceipts\r\n").containsMatchIn(body))
        assertTrue(!scan.exists())
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        assertTrue(info.outputData.getString("uploadsuccess")!!.contains("\"message\":\"stored\""))
    }

    @Test
    fun serverErrorKeepsTheScanForARetry() {
        // A retry result puts the work back to ENQUEUED after one attempt, which is a state
        // runWork stops at.
        assertEquals(WorkInfo.State.ENQUEUED, upload(MockResponse().setResponseCode(500)).state)
        assertTrue(scan.exists())
    }
}
