package dev.talrilor.sqlitenow.core

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owner-bound access that tracks running operations and accepts new ones only until it is expired.
 */
internal class MigrationOwnerAccess(internal val ownerToken: Any) {
    private val stateMutex = Mutex()
    @Volatile private var acceptingOperations = true
    private val operations = linkedMapOf<Any, Job?>()
    /**
     * Starts completed so that draining with no operation ever registered returns at once.
     */
    private var drained = CompletableDeferred<Unit>().apply { complete(Unit) }
    private var firstDrainedOperationFailure: Throwable? = null
    /** The job that drains; its own operations are not waited for. */
    private var drainingJob: Job? = null

    internal suspend fun <T> withOperation(block: suspend () -> T): T {
        // Keyed by a per-call marker, so several operations from the same job each stay
        // registered.
        val marker = Any()
        val operationJob = currentCoroutineContext()[Job]
        stateMutex.withLock {
            if (!acceptingOperations) {
                error("Migration-step connection is no longer active")
            }
            // A fresh signal is made only when the first operation of a busy period arrives, so
            // waiters hold the signal for the whole period.
            if (operations.isEmpty()) {
                drained = CompletableDeferred()
            }
            operations[marker] = operationJob
        }
        var operationFailure: Throwable? = null
        try {
            return block()
        } catch (throwable: Throwable) {
            operationFailure = throwable
            throw throwable
        } finally {
            // NonCancellable makes deregistration run even for a cancelled operation; otherwise
            // the drain signal would never complete.
            withContext(NonCancellable) {
                stateMutex.withLock {
                    // Only the first failure that ends after expiration is kept; earlier failures
                    // are left to their own caller.
                    if (
                        !acceptingOperations &&
                        firstDrainedOperationFailure == null &&
                        operationFailure != null
                    ) {
                        firstDrainedOperationFailure = operationFailure
                    }
                    operations.remove(marker)
                    if (onlyDrainingJobOperationsLeft()) {
                        drained.complete(Unit)
                    }
                }
            }
        }
    }

    /**
     * Marks the access as no longer usable; no new operation is accepted afterwards.
     */
    internal fun expire() {
        acceptingOperations = false
    }

    /**
     * Waits for operations accepted before [expire], except one running in the current job.
     * If [cancelOperations] is true, those operations are cancelled before waiting; otherwise
     * they are cancelled only if the wait itself is cancelled. If [propagateOperationFailure]
     * is true, the first failure of an operation that ended after expiration is rethrown.
     */
    internal suspend fun expireAndDrain(
        cancelOperations: Boolean,
        propagateOperationFailure: Boolean,
    ) {
        val currentJob = currentCoroutineContext()[Job]
        val (drainSignal, operationJobs) = withContext(NonCancellable) {
            stateMutex.withLock {
                // Callers must call expire first, so no new operation can join the snapshot.
                if (acceptingOperations) error("Migration-step connection is still active")
                drainingJob = currentJob
                if (onlyDrainingJobOperationsLeft()) drained.complete(Unit)
                drained to operations.values
                    .filterNotNull()
                    .filter { it != currentJob }
            }
        }
        if (cancelOperations) {
            withContext(NonCancellable) {
                operationJobs.forEach {
                    it.cancel(CancellationException("Migration-step callback did not complete"))
                }
                // Waits without cancellation so this returns only after the cancelled operations
                // have deregistered.
                drainSignal.await()
            }
            return
        }

        try {
            drainSignal.await()
        } catch (cancellation: CancellationException) {
            withContext(NonCancellable) {
                operationJobs.forEach {
                    it.cancel(CancellationException("Migration-step owner was cancelled"))
                }
                drainSignal.await()
            }
            // Rethrows the caller's cancellation only after every operation has ended.
            throw cancellation
        }
        if (!propagateOperationFailure) return
        val operationFailure = withContext(NonCancellable) {
            stateMutex.withLock { firstDrainedOperationFailure }
        } ?: return
        throw operationFailure
    }

    /** True when every remaining operation runs in [drainingJob]; one without a job still counts. */
    private fun onlyDrainingJobOperationsLeft() = operations.values.all { it != null && it == drainingJob }
}
