package app.engine.v8

import org.lormerex.autojspro.v8.j2v8.V8

/**
 * An error-level message of the V8 runtime: the script's uncaught error.
 */
class EngineException(val v8Message: V8.b_2) :
    RuntimeException("${v8Message.c} (${v8Message.b}:${v8Message.e}:${v8Message.f})\n${v8Message.d}")
