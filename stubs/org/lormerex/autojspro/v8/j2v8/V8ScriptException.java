/*
 * Stand-in for the V8 binding's script exception, which can't be had: a script error that reached
 * Java, with the script's name, stack, line and column. See README.
 */
package org.lormerex.autojspro.v8.j2v8;

public class V8ScriptException extends RuntimeException {
    public final String name;
    public final String stack;
    public final int line;
    public final int column;

    public V8ScriptException(String message, String name, String stack, int line, int column, Throwable cause) {
        super(message, cause);
        this.name = name;
        this.stack = stack;
        this.line = line;
        this.column = column;
    }
}
