/*
 * Logs a fixed verbose message whenever a broadcast arrives, without reading the intent or using
 * the context.
 */
package ktk.urzmobile.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SimChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.v("SimChangedReceiver","--> SIM state changed <--");
    }

}
