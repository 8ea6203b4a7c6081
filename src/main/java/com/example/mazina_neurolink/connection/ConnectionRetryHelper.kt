package com.example.mazina_neurolink.connection

/** Считает попытки поиска обруча: не больше [maxAttempts] подряд, пока не вызван [reset]. */
class ConnectionRetryHelper(val maxAttempts: Int = 3) {
    var currentAttempt = 0
        private set

    fun canRetry(): Boolean = currentAttempt < maxAttempts

    /** Returns the number of the attempt that starts now, counting from 1. */
    fun nextAttempt(): Int = ++currentAttempt

    fun reset() {
        currentAttempt = 0
    }
}
