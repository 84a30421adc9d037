/*
 * Checks the lifecycle of MigrationOwnerAccess with single-threaded runBlocking tests: operations
 * run until expire, and expireAndDrain then waits for, cancels or rethrows from operations still
 * running. Tests order coroutines with yield and CompletableDeferred gates, and a shared helper
 * covers the cancellation cases.
 */
package dev.talrilor.sqlitenow.core

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.junit.Rule
import org.junit.rules.Timeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MigrationOwnerAccessTest {
    /**
     * JUnit builds a fresh instance for every test, so one test's expiry never leaks into another.
     */
    private val access = MigrationOwnerAccess(ownerToken = "owner")

    /** A drain that never returns fails its test instead of hanging the build. */
    @get:Rule val timeout: Timeout = Timeout.seconds(10)

    @Test
    fun withOperationRunsBlocksUntilExpired() = runBlocking<Unit> {
        assertEquals(42, access.withOperation { 42 })
        // A failure thrown inside the block reaches the caller with its own message.
        assertEquals("own", assertFailsWith<IllegalStateException> { access.withOperation { error("own") } }.message)
        access.expire()
        val refused = assertFailsWith<IllegalStateException> { access.withOperation { } }
        assertEquals("Migration-step connection is no longer active", refused.message)
    }

    @Test
    fun expireAndDrainNeedsExpireAndReturnsWhenIdle() = runBlocking<Unit> {
        // Draining needs a prior expire; calling it while still active fails at once instead of
        // waiting.
        val active = assertFailsWith<IllegalStateException> { access.expireAndDrain(false, true) }
        assertEquals("Migration-step connection is still active", active.message)
        access.expire()
        access.expireAndDrain(cancelOperations = false, propagateOperationFailure = true)
    }

    @Test
    fun drainWaitsForRunningOperation() = runBlocking<Unit> {
        val release = CompletableDeferred<Unit>()
        val operation = launch { access.withOperation { release.await() } }
        // Each yield lets the launched coroutine run to its first suspension, so the operation is
        // registered before expire and the drain is already waiting before the check.
        yield()
        access.expire()
        val drain = async { access.expireAndDrain(cancelOperations = false, propagateOperationFailure = true) }
        yield()
        assertFalse(drain.isCompleted)
        release.complete(Unit)
        drain.await()
        // With cancelOperations false the drain lets the operation end normally.
        assertFalse(operation.isCancelled)
    }

    /** Drains while an operation, once cancelled, stays registered until it is released. */
    private fun drainHeldOperation(cancelOperations: Boolean, cancelDrain: Boolean) = runBlocking<Unit> {
        val cancelled = CompletableDeferred<Unit>()
        val release = CompletableDeferred<Unit>()
        launch {
            access.withOperation {
                try {
                    awaitCancellation()
                } finally {
                    cancelled.complete(Unit)
                    // NonCancellable keeps the cancelled operation registered, so the test can see
                    // that the drain still waits for it.
                    withContext(NonCancellable) { release.await() }
                }
            }
        }
        yield()
        access.expire()
        val drain = async { access.expireAndDrain(cancelOperations, propagateOperationFailure = true) }
        yield()
        // Cancelling the drain itself must still cancel the operation, even though
        // cancelOperations is false in that case.
        if (cancelDrain) drain.cancel()
        cancelled.await()
        yield()
        assertFalse(drain.isCompleted)
        release.complete(Unit)
        drain.join()
        assertEquals(cancelDrain, drain.isCancelled)
    }

    @Test
    fun drainCancelsOperationsAndWaitsForThem() = drainHeldOperation(cancelOperations = true, cancelDrain = false)

    @Test
    fun cancelledDrainCancelsOperationsAndWaitsForThem() =
        drainHeldOperation(cancelOperations = false, cancelDrain = true)

    @Test
    fun drainRethrowsFirstFailureAfterExpiration() = runBlocking<Unit> {
        assertFailsWith<IllegalStateException> { access.withOperation { error("before") } }
        val release = CompletableDeferred<Unit>()
        listOf("first", "second").forEach { message ->
            launch { runCatching { access.withOperation { release.await(); throw IllegalArgumentException(message) } } }
        }
        yield()
        access.expire()
        // Both gated operations fail while expired and resume in launch order, so "first" is the
        // failure rethrown; the failure from before expire is not reported.
        release.complete(Unit)
        val failure = assertFailsWith<IllegalArgumentException> { access.expireAndDrain(false, true) }
        assertEquals("first", failure.message)
        // With propagation off the second drain returns normally.
        access.expireAndDrain(cancelOperations = false, propagateOperationFailure = false)
    }

    @Test
    fun drainFromInsideOperationWaitsForOthersOnly() = runBlocking<Unit> {
        val release = CompletableDeferred<Unit>()
        var otherEnded = false
        launch { access.withOperation { release.await(); otherEnded = true } }
        yield()
        val drained = access.withOperation {
            access.expire()
            // Completing the gate from a separate coroutine means the release happens only after
            // the drain is waiting.
            launch { release.complete(Unit) }
            // The drain skips its own calling operation, which would otherwise never finish, and
            // waits only for the other one.
            access.expireAndDrain(cancelOperations = false, propagateOperationFailure = true)
            otherEnded
        }
        assertTrue(drained)
    }
}
