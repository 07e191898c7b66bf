/*
 * Starts PushService whenever this receiver gets a broadcast, ignoring the intent's contents.
 */
package bobo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bobo.push.PushService;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent it = new Intent(context,PushService.class);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		context.startService(it);
	}
}
