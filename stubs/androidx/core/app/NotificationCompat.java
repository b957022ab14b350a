/*
 * Stand-in for androidx.core's NotificationCompat, which no registry here serves: only what
 * AlarmReceiver calls, each handed on to the framework's Notification.Builder and
 * Notification.InboxStyle.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {

	public static class Builder {
		private final Notification.Builder mBuilder;

		public Builder(Context context) {
			mBuilder = new Notification.Builder(context);
		}

		public Builder setContentTitle(CharSequence title) {
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			mBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			mBuilder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setStyle(InboxStyle style) {
			// A null style throws a NullPointerException in this stub, whereas
			// NotificationCompat.Builder.setStyle accepts null; this stub also takes only
			// InboxStyle.
			mBuilder.setStyle(style.mStyle);
			return this;
		}

		public Builder setSound(Uri sound) {
			mBuilder.setSound(sound);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			mBuilder.setContentIntent(intent);
			return this;
		}

		public Notification build() {
			return mBuilder.build();
		}
	}

	public static class InboxStyle {
		final Notification.InboxStyle mStyle = new Notification.InboxStyle();

		public InboxStyle setBigContentTitle(CharSequence title) {
			mStyle.setBigContentTitle(title);
			return this;
		}

		public InboxStyle addLine(CharSequence line) {
			mStyle.addLine(line);
			return this;
		}
	}
}
