/*
 * Walks a MigrationOwnerAccess through its lifecycle: one operation returns a value, another stays
 * suspended, expire refuses new ones, and the drain waits for the suspended one.
 */
package dev.talrilor.sqlitenow.core

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

fun main() = runBlocking {
    val access = MigrationOwnerAccess(ownerToken = "owner")
    println("Operation result: ${access.withOperation { 6 * 7 }}")
    launch { access.withOperation { delay(100); println("Running operation ended") } }
    // The yield lets the launched operation register before expire runs.
    yield()
    access.expire()
    val refused = runCatching { access.withOperation { } }.exceptionOrNull()
    println("New operation refused: ${refused?.message}")
    access.expireAndDrain(cancelOperations = false, propagateOperationFailure = true)
    println("expireAndDrain returned")
}
