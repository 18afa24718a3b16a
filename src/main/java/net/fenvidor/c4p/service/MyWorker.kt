/*
 * Background job enqueued for each received message. It only logs and returns success, so
 * WorkManager never retries it.
 */
package net.fenvidor.c4p.service

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

class MyWorker(appContext: Context, workerParams: WorkerParameters) :
        Worker(appContext, workerParams) {
    override fun doWork(): Result {
        Log.d(TAG, "Performing long running task in scheduled job")
        return Result.success()
    }

    companion object{
        private var TAG: String = "MyWorker"
    }
}
