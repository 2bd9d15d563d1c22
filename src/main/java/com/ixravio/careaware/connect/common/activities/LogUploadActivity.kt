package com.ixravio.careaware.connect.common.activities

import android.app.Activity
import android.os.Bundle
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.ixravio.android.orion.OrionEventReporter
import com.ixravio.careaware.connect.common.model.UploadLogsInfo
import com.ixravio.careaware.connect.log.upload.ZipUploadWorker

/**
 * Starts the zip and upload of the logs: the intent's extras, such as
 * com.ixravio.careaware.connect.extra.FEEDBACK, become the input data of [ZipUploadWorker].
 * The embedding app sets [uploadLogsInfo] before it starts this activity.
 */
class LogUploadActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras ?: Bundle()
        @Suppress("DEPRECATION")
        val inputData = Data.Builder().putAll(extras.keySet().associateWith { extras.get(it) }).build()
        WorkManager.getInstance(applicationContext)
            .enqueue(OneTimeWorkRequest.Builder(ZipUploadWorker::class.java).setInputData(inputData).build())
        finish()
    }

    companion object {
        lateinit var uploadLogsInfo: UploadLogsInfo

        private val orionEventReporter = OrionEventReporter()

        fun provideUploadLogsInfo(): UploadLogsInfo = uploadLogsInfo

        fun provideOrionEventReporter(): OrionEventReporter = orionEventReporter
    }
}
