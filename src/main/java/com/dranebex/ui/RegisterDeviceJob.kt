package com.dranebex.ui

import com.dranebex.core.models.KusResult
import com.dranebex.core.utils.log.KusLog
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult
import kotlinx.coroutines.CoroutineScope

/**
 * Registers the push token of a successful instance-id [task] through [dranebex]; a missing token
 * or a failed registration is logged.
 */
internal class RegisterDeviceJob(
    private val dranebex: Dranebex,
    private val task: Task<InstanceIdResult>
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Task.getResult throws for a failed task. A successful task may still carry a null or
        // blank token, and such a token is skipped.
        val token = task.result?.token
        if (token.isNullOrBlank()) {
            KusLog.kusLogError("No push token in the instance id")
            return
        }
        val result = dranebex.registerDeviceToken(token)
        if (result is KusResult.Error) KusLog.kusLogError("Push token not registered ${result.exception}")
    }
}
