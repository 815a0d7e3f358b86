package tr.com.telvirio.bakiyecekme.grselbakiyeekme.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tr.com.telvirio.bakiyecekme.grselbakiyeekme.LoginActivity;

public class HomeButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming intent's action and extras are ignored; every broadcast received opens
        // LoginActivity.
        Intent i = new Intent(context, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
