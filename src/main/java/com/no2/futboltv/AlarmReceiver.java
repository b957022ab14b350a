/*
 * Turns a scheduled alarm broadcast into a match-start notification. The team names, the "when"
 * text and the notification id arrive as intent extras set by FutbolTVActivity.createAlarm. The
 * notification has a one-line summary, an expanded inbox view and a bundled sound, and opens
 * FutbolTVActivity when tapped.
 */
package com.no2.futboltv;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
        
    	String teamA = intent.getExtras().getString("teamA");
    	String teamB = intent.getExtras().getString("teamB");
    	String when = intent.getExtras().getString("when");
    	// nid is the alarm's database row id, so notify below replaces an earlier notification for
    	// the same alarm instead of adding a second one.
    	int nid = intent.getExtras().getInt("nid");
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    	builder.setContentTitle("Fútbol TV - el partido comienza")
		.setContentText(teamA+" VS "+teamB+" empieza en "+ when)
		.setSmallIcon(R.drawable.ic_stat_ball);
    	builder.setAutoCancel(true);
    	NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
    	inboxStyle.setBigContentTitle("Comienza el partido");
    	inboxStyle.addLine("En "+when);
    	inboxStyle.addLine(teamA);
    	inboxStyle.addLine("VS");
    	inboxStyle.addLine(teamB);
    	builder.setStyle(inboxStyle);
    	builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notify));
		Intent resultIntent = new Intent(context, FutbolTVActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a running FutbolTVActivity instead of stacking a new
		// copy.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
        builder.setContentIntent(pIntent);
        NotificationManager notificationManager = 
        		(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	notificationManager.notify(nid, builder.build());
    	return;
    }
}
