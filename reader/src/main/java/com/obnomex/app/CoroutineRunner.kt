package com.obnomex.app

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.future.future
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

/**
 * Wrapper of Kotlin coroutines. Simplifies the api to run code on the IO dispatcher
 * and to hand results back to the main dispatcher.
 */
class CoroutineRunner(scopeName: String) {
    /**
     * SupervisorJob keeps one failed block from cancelling the scope or its siblings; each failure
     * completes only its own future exceptionally.
     */
    private val runnerScope = CoroutineScope(SupervisorJob()) + CoroutineName(scopeName)
    fun cleanUp() {
        // Cancels running blocks but leaves the scope active, so new work can still be started
        // afterwards.
        runnerScope.coroutineContext.cancelChildren()
    }
    /**
     * Runs ioBlock on IO dispatcher, then runs mainBlock on MAIN dispatcher
     */
    fun <T: Any> run(ioBlock: () -> T, mainBlock: (T) -> Unit) : CompletableFuture<Unit> {
        return runnerScope.future {
            withContext(Dispatchers.IO) {
                val result = ioBlock()
                // Reached only if ioBlock returns; a throw skips mainBlock and fails the future.
                withContext(Dispatchers.Main) {
                    mainBlock(result)
                }
            }
        }
    }

    fun runOnIO(block: () -> Unit) : CompletableFuture<Unit> {
        return runnerScope.future {
            withContext(Dispatchers.IO) {
                block()

            }
        }
    }

    fun runOnMain(block: () -> Unit) : CompletableFuture<Unit> {
        return runnerScope.future {
            withContext(Dispatchers.Main) {
                block()
            }
        }
    }
}
