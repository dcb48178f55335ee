/*
 * Contract for objects that consume android.os.Message values by their what code.
 */
package com.talvora.app.keyadapter.msghandler;

import android.os.Message;

public interface IMsgHandler {
    void handleMessage(Message message);
}
