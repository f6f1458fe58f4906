package app.pluto.runtime.events

/**
 * V8Emitter throws ReleasedException here once its runtime is gone.
 */
interface EventEmitter {
    /**
     * Emits the event to the script's listeners and returns what they answered.
     */
    suspend fun emit(event: String, vararg args: Any?): Any?
}
