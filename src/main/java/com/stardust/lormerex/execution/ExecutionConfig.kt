package com.stardust.lormerex.execution

/**
 * How an execution runs: its working directory, and the activity that hosts a UI-mode script
 * with the intent flags it is started with.
 */
class ExecutionConfig(
    val workingDirectory: String? = null,
    val executionClass: Class<*>? = null
) {
    /**
     * 0 adds no flags to the activity's intent.
     */
    var intentFlags = 0
        private set

    fun setIntentFlags(flags: Int) {
        intentFlags = flags
    }
}
