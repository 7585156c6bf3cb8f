/*
 * Enqueues a daily MyWorker run whenever the activity is created, under a unique name that tests
 * also use.
 */
package app.core.main

import android.app.Activity
import android.os.Bundle
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.ralbedex.scanner.MyWorker
import java.util.concurrent.TimeUnit

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // check the trial once a day
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            TRIAL_CHECK,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<MyWorker>(1, TimeUnit.DAYS).build()
        )
    }

    companion object {
        /**
         * This is the unique work name. With KEEP, a later launch finds this entry and leaves the
         * existing schedule and its interval running.
         */
        const val TRIAL_CHECK = "trialCheck"
    }
}
