/*
 * Warns the user about a trial period by counting calendar days since installation and posting a
 * notification. doWork formats the install time and the current time as month/day/year strings and
 * passes them to getDifferenceDays. Day 29 shows a warning naming the date two days ahead, day 30
 * says the trial ends today, and any later day says it has expired; up to day 28 nothing is
 * posted. showNotification creates the channel where needed and posts one notification that opens
 * MainActivity on tap and a web page from its button.
 */
package com.ralbedex.scanner

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.core.main.MainActivity
import com.ralbedex.demo.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class MyWorker(val appContext: Context, workerParams: WorkerParameters): Worker(appContext, workerParams) {

    override fun doWork(): Result {
        Log.d("DOWORK", "doWork: Success function called");
        // this method is called when worker is executed

        // You can return the following values
        // success : work finished successfully
        // failure : work failed
        // retry : needs to be called again
        val pInfo: PackageInfo
        pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0)
        // Formatting to a date string and reparsing drops the time of day, so both values become
        // local midnights.
        val firstInstallDate = getDate(pInfo.firstInstallTime)
        val dateNow = getDate(System.currentTimeMillis())
        // Example: installed on the 1st and today the 30th of the same month gives 29, which
        // selects the two-day warning.
        val days =getDifferenceDays(firstInstallDate, dateNow)
        Log.v("DIFFERNCE",days.toString())
        val intDays= days.toInt()

        if(intDays>28){

            if(intDays==29){
                // Round-tripping today through the formatter gives local midnight before two days
                // are added.
                val date_now = Date(System.currentTimeMillis())
                val formatter = SimpleDateFormat("MM/dd/yyyy")
                val dateNow = formatter.format(date_now)
                val date2 = formatter.parse(dateNow)
                var c = Calendar.getInstance()
                c.setTime(date2)
                // manipulate date
                c.add(Calendar.DATE, 2)
                // The displayed date uses day/month/year order, unlike the month/day/year strings
                // used for counting.
                val sdf = SimpleDateFormat("dd/MM/yyyy")
                val resultdate = Date(c.timeInMillis)
                val finaldate=sdf.format(resultdate)
                val mainMessage="Hey your trial period is going to expire in next two days ("+finaldate+"). Please buy a plan to continue for unlimited scan."
                showNotification(mainMessage);

            }else if(intDays==30){
                val mainMessage="Hey your trial period is going to expire Today. Please buy a plan to continue for unlimited scan."
                showNotification(mainMessage);
            }
            else{
                // Reached on day 31 and after, so this message is posted again on every later run.
                val mainMessage="Hey! You trail period has expired. Please contact info@acme.example to buy a plan for unlimited scan"
                showNotification(mainMessage)
            }

        }

        return Result.success() // (Returning RETRY tells WorkManager to try this task again
        // later; FAILURE says not to try again.)
    }

    /**
     * Uses notification ID 1, so each call replaces the previous trial message instead of adding
     * another.
     */
    private fun showNotification(message: String) {
        // These flags make tapping the notification start MainActivity in a fresh task, clearing
        // any existing one.
        val notificationIntent = Intent(applicationContext, MainActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val intent = PendingIntent.getActivity(
            applicationContext,
            0,
            notificationIntent,
            0
        )


        // Target of the contact us button, opened by whatever app handles viewing this link.
        val notificationIntent1 = Intent(Intent.ACTION_VIEW)
        notificationIntent1.data = Uri.parse("https://acme.example/")
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            notificationIntent1,
            0
        )

        val CHANNEL_ID = "Acme_channel_id"
        val CHANNEL_NAME = "Acme Channel Name"
        val NOTIFICATION_CHANNEL_DESCRIPTION = "Acme Channel Description"
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_tile_bg)
            .setContentTitle("Acme")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(true)
            .setContentIntent(intent)
            .addAction(
                android.R.drawable.ic_dialog_info,
                "contact us",
                pendingIntent
            )

        // Channels exist from API 26; creating one with an existing ID does not duplicate it, so
        // repeating this on every call keeps a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel =
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance)
            notificationChannel.description = NOTIFICATION_CHANNEL_DESCRIPTION
            val notificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        notificationManager.notify(1, builder.build())

    }
    /**
     * Both helpers use the same month/day/year pattern, so getDate's strings parse back in
     * getDifferenceDays.
     */
    companion object{
        /**
         * get date from long
         *
         * @param milliSeconds
         * @return
         */
        @JvmStatic
        fun getDate(milliSeconds: Long): String {
            // Create a DateFormatter object for displaying date in specified format.
            val formatter = SimpleDateFormat("MM/dd/yyyy")

            // Create a calendar object that will convert the date and time value in milliseconds to date.
            val calendar = Calendar.getInstance()
            calendar.setTimeInMillis(milliSeconds)
            return formatter.format(calendar.getTime())
        }

        /**
         * get difference of two dates in days
         *
         * @param date1
         * @param date2
         * @return
         */
        @JvmStatic
        fun getDifferenceDays(date1: String, date2: String): Long {
            val dateFormat = SimpleDateFormat("MM/dd/yyyy")
            val date11: Date = dateFormat.parse(date1)
            val date22: Date = dateFormat.parse(date2)
            // Math.abs makes argument order irrelevant, so an install time after today still gives
            // a non-negative count.
            val diff: Long = Math.abs(date11.getTime() - date22.getTime())
            // Integer division by the milliseconds in a day; a span that contains a 23-hour
            // daylight-saving day, such as 29 calendar days, comes out as 28.
            return diff / (24 * 60 * 60 * 1000)
        }
    }
}
