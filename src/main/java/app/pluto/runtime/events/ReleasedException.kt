package app.pluto.runtime.events

/**
 * The runtime an emitter belongs to is gone.
 */
class ReleasedException : Exception("runtime released")
