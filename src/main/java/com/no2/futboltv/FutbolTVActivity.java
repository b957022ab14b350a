/*
 * Hosts the app's main screen, shows a consent-gated banner ad, and stores match-start reminders
 * in a SQLite table, scheduling each with AlarmManager so AlarmReceiver posts a notification. Each
 * reminder is one '#'-separated string. Field 0 is the start time as five '*'-separated numbers
 * (year, month, day, hour, minute), field 2 holds the two teams split by '*', field 3 the when
 * text and field 4 a type. Fields 1 and 2 together form the key used to match reminders. The
 * database is opened in onCreate and closed in onDestroy, and past reminders are pruned from it on
 * every resume.
 */
package com.no2.futboltv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.ConsentStatusChangeListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import es.no2.shinobit.MainActivity;
import es.no2.shinobit.NativeLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class FutbolTVActivity extends MainActivity implements MoPubView.BannerAdListener,
        MoPubInterstitial.InterstitialAdListener {
	
	AlarmDataSource alarmDS;
	
	private MoPubView mBannerView;
	
	private PersonalInfoManager mPersonalInfoManager;
	private ConsentStatusChangeListener mConsentStatusChangeListener;
	

    private final String adUnit = "YOUR_MOPUB_AD_UNIT_ID";

    private int mCompleteCommand;


	final android.os.Handler handler = new android.os.Handler();
	double timeZone;
    
	/**
	 * Two reminders count as the same match when fields 1 and 2 agree, whatever their time, when
	 * text or type; e.g. "T#k#A*B#w#1" and "U#k#A*B#v#3" share the key "k#A*B". A string with
	 * fewer than three fields throws ArrayIndexOutOfBoundsException.
	 */
	public static String getAlarmKey(String alarm)
	{
   		String vAlarm[] = alarm.split("#");
		return vAlarm[1]+"#"+vAlarm[2];
	}

	public static String getAlarmType(String alarm)
	{
		String vAlarm[] = alarm.split("#");
		return vAlarm[4];
	}
	
	/**
	 * Returns the five time parts in year, month, day, hour, minute order; Alarm.getTime parses
	 * them and createAlarm logs them.
	 */
	public static String[] getAlarmTime(String alarm)
	{
		String vAlarm[] = alarm.split("#");
		return vAlarm[0].split("\\*");
	}

	/**
	 * createAlarm reads entries 0 and 1, so a team field without '*' throws inside its try block.
	 */
	public static String[] getAlarmTeams(String alarm)
	{
		String vAlarm[] = alarm.split("#");
		return vAlarm[2].split("\\*");
	}

	public static String getAlarmWhen(String alarm)
	{
		String vAlarm[] = alarm.split("#");
		return vAlarm[3];
	}

	/**
	 * Treats a device as a tablet when its physical diagonal is at least 10 inches; e.g. 1200 px
	 * at 200 dpi wide (6 in) and 1920 px at 240 dpi high (8 in) give sqrt(36 + 64) = 10, a tablet.
	 * Any failure falls back to false, the phone layout.
	 */
	private boolean is_tablet_device()
	{
		try {
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            float x = metrics.widthPixels / metrics.xdpi;
            float y = metrics.heightPixels / metrics.ydpi;
            double diagonaleInches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
            if (diagonaleInches >= 10)
                return true;
        }catch (Throwable t) {
            Log.v("Crazy", "Failed to compute screen size", t);
        }
		return false;
	}
	
	// This snippet hides the system bars.
	public void immersiveMode() {
		// Starts from the current flags so existing visibility bits are kept; each flag is added
		// only from the API level that introduced it.
		int UI_OPTIONS = getWindow().getDecorView().getSystemUiVisibility();
		if (Build.VERSION.SDK_INT >= 14) {
			UI_OPTIONS = UI_OPTIONS | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
		}

		if (Build.VERSION.SDK_INT >= 16) {
			UI_OPTIONS = UI_OPTIONS | View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
		}

		if (Build.VERSION.SDK_INT >= 19) {
			UI_OPTIONS = UI_OPTIONS | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}	  	
	    getWindow().getDecorView().setSystemUiVisibility(UI_OPTIONS);
	}    
	
    /**
     * Runs once MoPub finishes initializing; the banner is shown only after consent is settled,
     * either right away or through the dialog listener.
     */
    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                /*
                 * Once the SDK is initialized, load the consent dialog if it has to be shown,
                 * otherwise show the banner right away.
                 */
                final boolean shouldShowDialog = mPersonalInfoManager != null && mPersonalInfoManager.shouldShowConsentDialog();
                if (shouldShowDialog) {
                    mPersonalInfoManager.loadConsentDialog(initDialogLoadListener());
                } else {
                	showAd();
                }
            }
        };
    }

    
    /**
     * Initializes our Consent Change Listener
     */
    private ConsentStatusChangeListener initConsentChangeListener() {
        return new ConsentStatusChangeListener() {
            @Override
            public void onConsentStateChange(@NonNull ConsentStatus oldConsentStatus,
                                             @NonNull ConsentStatus newConsentStatus,
                                             boolean canCollectPersonalInformation) {
                /*
                 * When the consent state changes, load the consent dialog again if needed,
                 * otherwise show the banner.
                 */
                final boolean shouldShowDialog = mPersonalInfoManager != null && mPersonalInfoManager.shouldShowConsentDialog();
                if (shouldShowDialog) {
                    mPersonalInfoManager.loadConsentDialog(initDialogLoadListener());
                } else {
                	showAd();
                }
            }
        };
    }

    
    /**
     * Initializes our Dialog Load Listener
     */
    private ConsentDialogListener initDialogLoadListener() {
        // A loaded dialog is shown at once. A failed load does nothing, so no banner is requested
        // in that path until a later consent change reaches showAd.
        return new ConsentDialogListener() {
            @Override
            public void onConsentDialogLoaded() {
                if (mPersonalInfoManager != null) {
                	mPersonalInfoManager.showConsentDialog();
                }
            }

            @Override
            public void onConsentDialogLoadFailed(@NonNull MoPubErrorCode errorCode) {
            }
        };
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState, R.layout.main, R.id.glview);
		alarmDS = new AlarmDataSource(this);
		// Opened once here and used by onResume and every alarm method below; closed at destroy.
		alarmDS.open();

        final SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(adUnit)
                .withLogLevel(MoPubLog.LogLevel.DEBUG)
                .build();
        // The SDK callback, not onCreate, decides when showAd runs, so the banner view is not set
        // up before initialization finishes.
        MoPub.initializeSdk(this, sdkConfiguration, initSdkListener());

        mConsentStatusChangeListener = initConsentChangeListener();
        // The consent listener is subscribed so later consent changes re-run the dialog-or-banner
        // choice.
        mPersonalInfoManager = MoPub.getPersonalInformationManager();
        mPersonalInfoManager.forceGdprApplies();
        if (mPersonalInfoManager != null) {
        	mPersonalInfoManager.subscribeConsentStatusChangeListener(mConsentStatusChangeListener);
        }

        // UTC offset in hours
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // getOffset includes daylight saving for the current instant; e.g. 5,400,000 ms becomes
        // 5,400,000 / 1000 / 3600 = 1.5, since timeZone is a double and keeps the fraction.
        timeZone = tz.getOffset(now.getTime());
        timeZone = timeZone / 1000 /3600;
        
    }
    
    /**
     * Called from the consent callbacks. Tablets get a 90 dp tall, full-width banner with their
     * own ad unit id; phones keep the layout's size and use adUnit.
     */
    void showAd()
	{
        mBannerView = findViewById(R.id.banner_view);
	    mBannerView.setVisibility(View.VISIBLE);
	    mBannerView.setAutorefreshEnabled(true);
	    mBannerView.setBannerAdListener(this);        
        
        String content_id = "YOUR_MOPUB_TABLET_AD_UNIT_ID";
	    if (this.is_tablet_device())
	    {
        	// Converts 90 dp to pixels for this screen, e.g. 180 px at density 2.0.
        	int _height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, this.getResources().getDisplayMetrics());
        	ViewGroup.LayoutParams params = mBannerView.getLayoutParams();
            params.height = _height;
        	params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        	mBannerView.setLayoutParams(params);

        	
        	mBannerView.setAdUnitId(content_id);
	    }
	    else {
	    	mBannerView.setAdUnitId(this.adUnit);
	    }
	    
	    mBannerView.setKeywords("sports,soccer,futbol,deportes,tv,football");
		mBannerView.loadAd();
	}

    @Override
    protected void onDestroy() {
        if (mBannerView != null) {
            mBannerView.destroy();
        }
        // Closing the helper also closes the database opened in onCreate, so no alarm method may
        // run after this.
        alarmDS.close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
    	// Deletes every stored reminder whose start time has passed; getAllAlarms returns a
    	// separate list, so deleting rows does not disturb the loop. Only database rows are
    	// removed here.
    	List<Alarm> values = alarmDS.getAllAlarms();
		for (Alarm alarm:values)
		{
			if (alarm.getTime() < System.currentTimeMillis())
			{
				alarmDS.deleteAlarm(alarm);
			}
		}
    	super.onResume();
    }


    /**
     * Overrides of MainActivity hooks that do nothing here, as do the interstitial and banner
     * listener callbacks below.
     */
    @Override
    public void preloadFullScreen() {
    }

    @Override
    public void showBanner() {
    }

    @Override
    public void hideBanner() {
    }

    @Override
    public void showFullScreen(int time) {
    	
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
    }


    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        
    }
    
    @Override
    public void onBannerLoaded(MoPubView banner) {
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
    }

	public void appurl()
	{
		// Opens the app's store page through the native library, built from this package name.
		NativeLib.open_url("market://details?id="+ this.getPackageName());
	}

	/**
	 * The parameter is unused; the result is the offset computed in onCreate as text, e.g. "1.5"
	 * or "-5.0".
	 */
	public String getTimeZone(String param)
	{
		return "" + timeZone;
	}

	/**
	 * Returns field 4, the type, of the first stored reminder whose key matches the given string's
	 * key, or "0" when none matches.
	 */
	public String alarmOfLocalNotificationExist(String alarm)
    {
		List<Alarm> values = alarmDS.getAllAlarms();
		String key = FutbolTVActivity.getAlarmKey(alarm);
		for (Alarm notif:values)
		{
			String notifKey = FutbolTVActivity.getAlarmKey(notif.getAlarm());
			if (notifKey.equals(key))
			{
				return FutbolTVActivity.getAlarmType(notif.getAlarm());
			}
		}		
		return "0";
    }
	
    /**
     * Deletes only the first stored reminder with a matching key and cancels its alarm. The cancel
     * matches because the PendingIntent is rebuilt with the same request code (the row id) and
     * target class as in createAlarm; extras play no part in PendingIntent matching.
     */
    public void removeLocalNotification(String alarm)
    {
		List<Alarm> values = alarmDS.getAllAlarms();
		String key = FutbolTVActivity.getAlarmKey(alarm);
		for (Alarm notif:values)
		{
			String notifKey = FutbolTVActivity.getAlarmKey(notif.getAlarm());
			if (notifKey.equals(key))
			{	
				alarmDS.deleteAlarm(notif);
		
		        AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
		        Intent intent = new Intent(this, AlarmReceiver.class);
		        PendingIntent pi = PendingIntent.getBroadcast(this,(int)notif.getId(),intent, 0);
				alarmManager.cancel(pi);
				break;
			}
		}		
    }


    /**
     * Inserts first so the autoincrement row id exists, then schedules with that id; if scheduling
     * fails the row stays stored.
     */
    public void createLocalNotification(String alarm)
    {
		Alarm notif = alarmDS.createAlarm(alarm);
		FutbolTVActivity.createAlarm(this, notif);
    }

	/**
	 * The row id serves as both the PendingIntent request code and the notification id, so each
	 * reminder gets its own alarm and notification and removeLocalNotification can find the alarm
	 * again. A parse failure, such as fewer than two teams or five time parts, is printed and
	 * leaves the alarm unscheduled.
	 */
	public static void createAlarm(Context context, Alarm notif) {
    	try {
	    	String vTeams[] = FutbolTVActivity.getAlarmTeams(notif.getAlarm());
	    	
	    	Intent myIntent = new Intent(context, AlarmReceiver.class );
	    	myIntent.putExtra("teamA", vTeams[0]);
	    	myIntent.putExtra("teamB", vTeams[1]);
	    	myIntent.putExtra("when", getAlarmWhen(notif.getAlarm()));
	    	myIntent.putExtra("nid", (int)notif.getId());
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)notif.getId(),  myIntent, 0);
	    	AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    	Log.d("Futbol TV", "Setting alarm id: "+notif.getId());
	    	String vTime[] = FutbolTVActivity.getAlarmTime(notif.getAlarm());
	    	Log.d("Futbol TV", "Setting alarm"+vTime[0]+","+vTime[1]+","+vTime[2]+","+vTime[3]+","+vTime[4]);
	    	long atTime = notif.getTime();
	    	Calendar cal = Calendar.getInstance();
        	cal.setTimeZone(TimeZone.getDefault());
        	Log.d("Futbol TV", "Setting alarm time from now:"+(atTime - cal.getTimeInMillis()));	    	
			// From API 19 plain set may deliver late, so setExact is used there; RTC_WAKEUP wakes
			// the device at that wall-clock time.
			if (Build.VERSION.SDK_INT >= 19) {
		    	alarmManager.setExact(AlarmManager.RTC_WAKEUP, atTime, pendingIntent);
			}
			else
			{
		    	alarmManager.set(AlarmManager.RTC_WAKEUP, atTime, pendingIntent);
			}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}

    }

    
   /**
    * Report Tracking PageView
    */
    @Override
   public void statsReportPageView(String name)
   {
       // Uses the app-level tracker from FutbolTVApp and reports the given name as a screen view.
       Tracker t = ((FutbolTVApp) getApplication()).getTracker(FutbolTVApp.TrackerName.APP_TRACKER);
       t.setScreenName(name);
       t.send(new HitBuilders.AppViewBuilder().build());
   }

    @Override
    public void statsReportLogEvent(String msgName)
    {
        Tracker t = ((FutbolTVApp) getApplication()).getTracker(FutbolTVApp.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder().setCategory("event").setAction(msgName).build());
     }
   
   /**
    * One row of the alarms table: the row id and the raw '#'-separated reminder string.
    */
   public static class Alarm {
		private long id;
		private String alarm;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getAlarm() {
			return alarm;
		}

		public void setAlarm(String alarm) {
			this.alarm = alarm;
		}

		@Override
		public String toString() {
			return this.alarm;
		}

		/**
		 * Builds the start instant in local time from field 0. The month is reduced by one because
		 * Calendar months count from 0, so a stored 5 becomes Calendar value 4, May. Seconds are
		 * zeroed; a non-numeric part throws NumberFormatException.
		 */
		public long getTime() {
			String[] vTime = FutbolTVActivity.getAlarmTime(this.getAlarm());
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, Integer.parseInt(vTime[0]));
			cal.set(Calendar.MONTH, Integer.parseInt(vTime[1]) - 1);
			cal.set(Calendar.DATE, Integer.parseInt(vTime[2]));
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(vTime[3]));
			cal.set(Calendar.MINUTE, Integer.parseInt(vTime[4]));
			cal.set(Calendar.SECOND, 0);
			cal.setTimeZone(TimeZone.getDefault());
			return cal.getTimeInMillis();
		}
	}
   
	/**
	 * Thin access layer over the alarms table; open must be called before any other method, since
	 * database stays null until then.
	 */
	public static class AlarmDataSource {

		// Database fields
		private SQLiteDatabase database;
		private MySQLiteHelper dbHelper;
		/**
		 * This order fixes the indexes cursorToAlarm reads: 0 is the id, 1 the reminder string.
		 */
		private String[] allColumns = { MySQLiteHelper.COLUMN_ID, MySQLiteHelper.COLUMN_COMMENT };

		public AlarmDataSource(Context context) {
			dbHelper = new MySQLiteHelper(context);
		}

		public void open() throws SQLException {
			database = dbHelper.getWritableDatabase();
		}

		public void close() {
			dbHelper.close();
		}

		/**
		 * Inserts the string, then reads the new row back by its returned id to build the Alarm
		 * with that id.
		 */
		public Alarm createAlarm(String comment) {
			ContentValues values = new ContentValues();
			values.put(MySQLiteHelper.COLUMN_COMMENT, comment);
			long insertId = database.insert(MySQLiteHelper.TABLE_COMMENTS, null, values);
			Cursor cursor = database.query(MySQLiteHelper.TABLE_COMMENTS,
					allColumns, MySQLiteHelper.COLUMN_ID + " = " + insertId, null,
					null, null, null);
			cursor.moveToFirst();
			Log.d("FutbolTV", "Alarm created with : "+comment);	
			Alarm newComment = cursorToAlarm(cursor);
			cursor.close();
			return newComment;
		}

		/**
		 * Deletes by row id only; an id with no row deletes nothing.
		 */
		public void deleteAlarm(Alarm comment) {
			long id = comment.getId();
			Log.d("FutbolTV", "Alarm deleted with id: " + id);
			database.delete(MySQLiteHelper.TABLE_COMMENTS, MySQLiteHelper.COLUMN_ID
					+ " = " + id, null);
		}

		/**
		 * Returns every row as a new list that outlives the cursor, which is closed before
		 * returning.
		 */
		public List<Alarm> getAllAlarms() {
			List<Alarm> comments = new ArrayList<Alarm>();

			Cursor cursor = database.query(MySQLiteHelper.TABLE_COMMENTS,
					allColumns, null, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Alarm comment = cursorToAlarm(cursor);
				comments.add(comment);
				cursor.moveToNext();
			}
			// Make sure to close the cursor
			cursor.close();
			return comments;
		}

		private Alarm cursorToAlarm(Cursor cursor) {
			Alarm comment = new Alarm();
			comment.setId(cursor.getLong(0));
			comment.setAlarm(cursor.getString(1));
			return comment;
		}
	}
       
	/**
	 * Creates alarms.db with one table: an autoincrement id and a not-null text column holding the
	 * reminder string.
	 */
	public static class MySQLiteHelper extends SQLiteOpenHelper {

		public static final String TABLE_COMMENTS = "alarms";
		public static final String COLUMN_ID = "_id";
		public static final String COLUMN_COMMENT = "alarm";

		private static final String DATABASE_NAME = "alarms.db";
		private static final int DATABASE_VERSION = 1;

		// Database creation sql statement
		private static final String DATABASE_CREATE = "create table "
				+ TABLE_COMMENTS + "(" + COLUMN_ID
				+ " integer primary key autoincrement, " + COLUMN_COMMENT
				+ " text not null);";

		public MySQLiteHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs only when the database file does not exist yet.
		 */
		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}
   
}
