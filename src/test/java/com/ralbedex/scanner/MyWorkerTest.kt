/*
 * Moves the app's first install time back a given number of days, runs MyWorker once, and reads
 * the single notification it posted, if any. Days 28, 29, 30 and 45 cover no reminder, the two-day
 * warning with its date, the last-day warning, and the expired notice with its tap target and
 * action.
 */
package com.ralbedex.scanner

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import app.core.main.MainActivity
import app.core.main.runWork
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyWorkerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun notificationOnDay(days: Int): Notification? {
        // Fixing the default zone gives the test's SimpleDateFormat and any default-zone date
        // handling in the same process one calendar.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val now = System.currentTimeMillis()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime =
            now - TimeUnit.DAYS.toMillis(days.toLong())
        // Clears earlier runs' notifications so that singleOrNull sees only this run's. More than
        // one notification would also give null.
        notificationManager.cancelAll()
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(OneTimeWorkRequest.from(MyWorker::class.java)).state)
        return shadowOf(notificationManager).allNotifications.singleOrNull()
    }

    private fun text(notification: Notification?) = notification!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun remindsOnTheLastTwoDaysAndAfterTheTrial() {
        assertEquals(null, notificationOnDay(28))

        // The expected date is now plus two days in dd/MM/yyyy, computed from the current time
        // rather than from the install time.
        val inTwoDays = SimpleDateFormat("dd/MM/yyyy").format(Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2)))
        assertEquals("Hey your trial period is going to expire in next two days ($inTwoDays). Please buy a plan to continue for unlimited scan.",
            text(notificationOnDay(29)))
        assertTrue(text(notificationOnDay(30)).contains("expire Today"))

        val expired = notificationOnDay(45)!!
        assertTrue(text(expired).contains("has expired"))
        // Tapping the expired notice opens MainActivity, and its first action opens a fixed web
        // page.
        assertEquals(MainActivity::class.java.name, shadowOf(expired.contentIntent).savedIntent.component!!.className)
        assertEquals("contact us", expired.actions[0].title)
        assertEquals(Uri.parse("https://acme.example/"), shadowOf(expired.actions[0].actionIntent).savedIntent.data)
    }
}
