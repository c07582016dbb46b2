/*
 * Sends a push notification for each timer registration once its expiry time, given in epoch
 * seconds, is reached. Each registration with a future expiry becomes a coroutine in the shared
 * scope that waits, sends through the push sender and then removes its own map entry. Scheduling
 * an id that is already listed cancels the earlier job first. The map is shared by those
 * coroutines and by the cancel and list calls.
 */
package com.github.bellevio.vbhelper.server.scheduler

import com.github.bellevio.vbhelper.server.models.TimerRegistration
import com.github.bellevio.vbhelper.server.push.UnifiedPushSender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap

class TimerScheduler(
    private val pushSender: UnifiedPushSender,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob()),
) {
    private val logger = LoggerFactory.getLogger(TimerScheduler::class.java)
    private val activeTimers = ConcurrentHashMap<String, TimerEntry>()

    data class TimerEntry(
        val registration: TimerRegistration,
        val job: Job,
    )

    fun scheduleTimer(registration: TimerRegistration) {
        // Cancel existing timer with same ID
        cancelTimer(registration.id)

        val nowSeconds = System.currentTimeMillis() / 1000
        // Both times are whole seconds, so with expiry 1000 and now 990 the delay is 10000 ms,
        // accurate only to the second.
        val delayMs = (registration.expiresAtEpochSeconds - nowSeconds) * 1000

        // Expired registrations are sent without being put in the map, so cancelTimer and
        // getActiveTimers never see them.
        if (delayMs <= 0) {
            // Already expired, send immediately
            logger.info("Timer ${registration.id} already expired, sending immediately")
            scope.launch {
                pushSender.sendNotification(
                    registration.pushEndpoint,
                    registration.title,
                    registration.message,
                )
            }
            return
        }

        val job = scope.launch {
            logger.info("Timer ${registration.id} scheduled, fires in ${delayMs / 1000}s")
            delay(delayMs)
            logger.info("Timer ${registration.id} expired, sending push")
            pushSender.sendNotification(
                registration.pushEndpoint,
                registration.title,
                registration.message,
            )
            // The entry stays listed until the push call returns; a newer entry under this id stays.
            activeTimers.remove(registration.id, TimerEntry(registration, coroutineContext.job))
        }

        // If another call stored this id between the earlier cancel and this put, that entry's job
        // is cancelled, leaving one listed job per id.
        activeTimers.put(registration.id, TimerEntry(registration, job))?.job?.cancel()
    }

    fun cancelTimer(id: String): Boolean {
        val entry = activeTimers.remove(id)
        if (entry != null) {
            entry.job.cancel()
            logger.info("Timer $id cancelled")
            return true
        }
        return false
    }

    /**
     * A null endpoint returns every listed registration, and the result is a new list.
     */
    fun getActiveTimers(endpoint: String? = null): List<TimerRegistration> {
        return activeTimers.values
            .map { it.registration }
            .filter { endpoint == null || it.pushEndpoint == endpoint }
    }
}
