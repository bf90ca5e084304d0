package com.dranebex.ui

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.launch

/**
 * Launches device registration once the Firebase instance id task has completed successfully.
 */
internal class DeviceIdListener(private val dranebex: Dranebex) : OnCompleteListener<InstanceIdResult> {
    override fun onComplete(task: Task<InstanceIdResult>) {
        if (!task.isSuccessful) {
            // A failed task is only logged; no registration is launched and nothing is retried
            // here.
            KusLog.kusLogError("getInstanceId failed " + task.exception)
        } else {
            val job = RegisterDeviceJob(dranebex, task)
            // The job runs on the shared Dranebex scope, so this callback returns without waiting
            // for registration.
            Dranebex.scope.launch(block = job)
        }
    }
}
