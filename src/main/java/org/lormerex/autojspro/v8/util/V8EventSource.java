/*
 * Lets a caller register an EventCallback with a source of events.
 */
package org.lormerex.autojspro.v8.util;

import androidx.annotation.Keep;

import app.pluto.runtime.p.EventCallback;

@Keep
public interface V8EventSource {
    void addEventCallback(EventCallback callback);
}
