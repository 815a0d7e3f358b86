package tr.com.telvirio.bakiyecekme.grselbakiyeekme.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tr.com.telvirio.bakiyecekme.grselbakiyeekme.GirisActivity;

public class HomeButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming intent's action and extras are ignored; every broadcast received opens
        // GirisActivity.
        Intent i = new Intent(context, GirisActivity.class);
        context.startActivity(i);
    }
}
