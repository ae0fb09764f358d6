/*
 * Stand-in for the Nitro core's Promise: native code resolves it once, with a value, and whoever
 * waits for it (JS; here a test) gets that value through then, whether it asked before or after
 * the promise settled.
 */
package com.margelo.nitro.core

class Promise<T> {
  private var result: Result<T>? = null
  private val waiting = mutableListOf<(Result<T>) -> Unit>()

  fun resolve(value: T) = settle(Result.success(value))

  fun then(onResolved: (T) -> Unit): Promise<T> = wait { it.onSuccess(onResolved) }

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
