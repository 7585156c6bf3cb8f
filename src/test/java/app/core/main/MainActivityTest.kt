/*
 * Launches MainActivity under Robolectric and checks that exactly one unfinished work entry exists
 * under its unique name. The entry must be tagged with MyWorker's class name and have a one-day
 * interval, which is read from WorkManager's own database.
 */
package app.core.main

import androidx.work.impl.WorkManagerImpl
import com.ralbedex.scanner.MyWorker
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchSchedulesTheDailyTrialCheck() {
        val workManager = workManager()
        Robolectric.buildActivity(MainActivity::class.java).setup()

        val infos = workManager.getWorkInfosForUniqueWork(MainActivity.TRIAL_CHECK).get()
        assertEquals(1, infos.size)
        assertTrue(infos[0].tags.contains(MyWorker::class.java.name))
        assertFalse(infos[0].state.isFinished)
        var interval = 0L // Room refuses the main thread
        // The spec is read through WorkManagerImpl's database on a separate thread, and join makes
        // the assigned interval visible here before the assertion.
        thread { interval = (workManager as WorkManagerImpl).workDatabase.workSpecDao().getWorkSpec(infos[0].id.toString())!!.intervalDuration }.join()
        assertEquals(TimeUnit.DAYS.toMillis(1), interval)
    }
}
