/*
 * Callback shaped like Android's onReceive, taking a context and an intent.
 */
package com.stardust.lormerex.core.content;

import android.content.Context;
import android.content.Intent;

public interface BroadcastReceiverInterface {
    void onReceive(Context context, Intent intent);
}
