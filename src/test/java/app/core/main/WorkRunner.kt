package app.core.main

import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does the manifest provider's part as Android would, and returns the app's WorkManager. */
fun workManager(): WorkManager {
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    return WorkManager.getInstance(RuntimeEnvironment.getApplication())
}

/** Enqueues the request and idles the main looper, where WorkManager starts workers, until it ends or waits to retry. */
fun runWork(request: WorkRequest): WorkInfo {
    val workManager = workManager()
    workManager.enqueue(request)
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        val info = workManager.getWorkInfoById(request.id).get()
        if (info.state.isFinished || info.runAttemptCount > 0 && info.state == WorkInfo.State.ENQUEUED) return info
        Thread.sleep(10)
    }
    error("work ${request.id} did not finish")
}
