/*
 * Forwards every broadcast it receives to the default event bus as a power connection event,
 * without reading the intent's action or extras.
 */
package org.welnedor.android.taxi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import org.welnedor.android.taxi.event.PowerConnectionEvent;

public class PowerConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new PowerConnectionEvent());
    }
}
