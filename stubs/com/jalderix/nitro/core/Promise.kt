/*
 * Stand-in for the Nitro core's Promise: native code settles it once, with a value or an error,
 * and whoever waits for it (JS; here a test) gets that result through then or catch, whether it
 * asked before or after the promise settled.
 */
package com.jalderix.nitro.core

class Promise<T> {
  private var result: Result<T>? = null
  private val waiting = mutableListOf<(Result<T>) -> Unit>()

  fun resolve(value: T) = settle(Result.success(value))

  fun reject(error: Throwable) = settle(Result.failure(error))

  fun then(onResolved: (T) -> Unit): Promise<T> = wait { it.onSuccess(onResolved) }

  fun catch(onRejected: (Throwable) -> Unit): Promise<T> = wait { it.onFailure(onRejected) }

  @Synchronized
  private fun settle(settled: Result<T>) {
    if (result != null) return
    result = settled
    waiting.forEach { it(settled) }
    waiting.clear()
  }

  @Synchronized
  private fun wait(listener: (Result<T>) -> Unit): Promise<T> {
    result?.let(listener) ?: waiting.add(listener)
    return this
  }
}
