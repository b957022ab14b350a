/*
 * Connects a native library, loaded once when the class initializes, to Android services through
 * static methods and static state. The native side calls in to load images and text as GL
 * textures, read files and preferences, play music and sound effects, show dialogs, ads and a text
 * field, and send HTTP requests. View work is posted to app.mHandler, and sound work runs in order
 * on one handler thread. Results for native code from the text field and HTTP requests are queued
 * with the GL view's queueEvent. app, assetManager, glContext and absoluteLayout must be set
 * before most methods run, and basePath switches file reads between APK assets (null) and a
 * directory on disk.
 */
package es.no2.shinobit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLUtils;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class NativeLib {
	
	static {
		// Loads libnativesrc when the class is first used, so every native method below is bound
		// before any call reaches it.
		System.loadLibrary( "nativesrc" );
	}

	/**
	 * Volley queue shared by all HTTP requests, built lazily by getRequestQueue; it stays null
	 * until the first request or cancel.
	 */
	private static RequestQueue mRequestQueue;
	/**
	 * GL interface used for every texture upload; calls through it belong on the thread that owns
	 * the GL context.
	 */
	public static GL10 glContext;
	/**
	 * Parent view for the text field made by create_editbox; children are placed by their left and
	 * top margins.
	 */
	public static RelativeLayout absoluteLayout;
	/**
	 * Activity used as the context for services, preferences, dialogs and reflection calls; nearly
	 * every method dereferences it.
	 */
	public static MainActivity app;
	/**
	 * Source for resource reads whenever basePath is null.
	 */
	public static AssetManager assetManager;

	private static final String TAG = "NativeLib";
	/**
	 * Smallest power of two that is at least input, e.g. 100 gives 128 and 128 gives 128; inputs
	 * of 1 or less give 1. Bitmaps are padded to these sizes before upload.
	 */
	public static int power_of_two(int input)
	{
		int value = 1;
		
		while ( value < input ) {
			value <<= 1;
		}
		return value;
	}

	/**
	 * Limits value to [min, max]. The min test runs second, so if min exceeds max the result is
	 * min.
	 */
	public static float clamp(float value, float min, float max)
	{
		if ( value > max ) {
			value = max;
		}
		
		if ( value < min ) {
			value = min;
		}
		
		return value;
	}

	/**
	 * Owns one background looper thread, so sound pool jobs posted to handler run one at a time,
	 * in posting order, off the caller's thread.
	 */
	public static class HandlerAndroidSoundService {
		private final HandlerThread	handlerThread;
		public final Handler			handler;

		public HandlerAndroidSoundService() {
			handlerThread = new HandlerThread("Sound Thread");
			handlerThread.start();

			// handleMessage is empty because only Runnables are posted, and the handler runs those
			// directly without reaching handleMessage.
			handler = new Handler(handlerThread.getLooper()) {
				// Empty.

				@Override
				public void handleMessage(Message msg) {
				}
			};
		}

		public void onDestroy() {
			// Quitting the looper drops jobs still queued, and jobs posted afterwards are not run.
			handlerThread.quit();
		}
	}

	

	/**
	 * Tears down in a fixed order: music, the sound thread, the sound pool, cached typefaces, the
	 * battery receiver, and the native side last.
	 */
	public static void onDestroy()
	{
		// The player is stopped and released before the field is nulled, so a later play_music
		// builds a fresh MediaPlayer.
		if ( mediaPlayer != null ) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		soundThread.onDestroy();
		
		if ( mSoundPool != null ) {
			mSoundPool.release();
			mSoundPool = null;
		}

		// The map is created lazily by getTypeFace or font_register_with_id, so it can still be
		// null here.
		if ( mTypefacesMap != null ) {
			mTypefacesMap.clear();
			
		}
		
		stop_battery_monitoring();
		destroy();
	}

	/**
	 * Pauses music and sensor delivery before telling the native side. onResume reverses the same
	 * steps in the same order.
	 */
	public static void onPause()
	{
		if ( mediaPlayer != null ) {
			try {
				// pause throws IllegalStateException when the player is not in a playable state,
				// for example after a failed play_music, so the error is only logged.
				mediaPlayer.pause();
			}
			catch ( Exception e ) {
				Log.v( "NativeLib", "play_music:fail: " + e );
			}
		}

		// Stop listening to the accelerometer sensor
		if ( mAccelerometer != null && mSensorManager != null ) {
			// Unregisters app from every sensor but keeps mSensorManager and mAccelerometer set,
			// so onResume can register again; only stop_accelerometer clears them.
			mSensorManager.unregisterListener(app);
		}

		pause();
	}

	public static void onResume()
	{
		if ( mediaPlayer != null ) {
			try {
				mediaPlayer.start();
			}
			catch ( Exception e ) {
				Log.v( "NativeLib", "play_music:fail: " + e );
			}
		}

		// Listen to the accelerometer sensor
		if ( mAccelerometer != null && mSensorManager != null ) {
			// Re-registers only if start_accelerometer ran earlier and found a sensor.
			mSensorManager.registerListener(app, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		}

		resume();
	}

	/**
	 * Both fields stay null until start_accelerometer runs; mAccelerometer also stays null on
	 * devices without that sensor.
	 */
	static SensorManager	mSensorManager		= null;
	static Sensor			mAccelerometer		= null;

	/**
	 * app is passed as the listener, so its class must implement SensorEventListener; readings
	 * arrive at the SENSOR_DELAY_GAME rate.
	 */
	public static void start_accelerometer()
	{
		mSensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		if ( mAccelerometer != null ) {
			mSensorManager.registerListener(app, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/**
	 * Nulling both fields keeps onResume from registering the listener again.
	 */
	public static void stop_accelerometer() 
	{
		if ( mSensorManager != null ) {
			mSensorManager.unregisterListener(app);
			mSensorManager = null;
			mAccelerometer = null;
		}
    }

	/**
	 * Cached readings written by the battery receiver and read by the get_battery_* methods.
	 * batteryLevel stays -1 until a broadcast carries a valid level and scale. Status and health
	 * start at 1, the value of BatteryManager's UNKNOWN constants.
	 */
	static float	batteryLevel	= -1;
	static int		batteryStatus	= 1;
	static int		batteryTemperature = 0;
	static int		batteryVoltage = 0;
	static int		batteryHealth	= 1;

	static BroadcastReceiver batteryLevelReceiver = null;

	/**
	 * Calls stop first so repeated starts never leave two receivers registered.
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so registerReceiver delivers the latest one at
	 * once and the fields fill in without waiting for a change.
	 */
	public static void start_battery_monitoring()
	{
		stop_battery_monitoring();

		batteryLevelReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Missing extras write -1 for temperature and voltage, replacing earlier values.
				batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
				batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
				batteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);

				int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

				// The level is stored as a fraction: rawlevel 45 with scale 100 gives 0.45. A
				// missing level or a zero scale keeps the previous value and avoids dividing by
				// zero.
				if ( rawlevel >= 0 && scale > 0 ) {
					batteryLevel = rawlevel / (float) scale;
				}

				Log.v( TAG, "Battery status:" + batteryStatus + " Level:" + batteryLevel + " Temperature:" + batteryTemperature + " Voltage:" + batteryVoltage + " Health:" + batteryHealth );
			}
		};
		IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		app.registerReceiver(batteryLevelReceiver, batteryLevelFilter);
	}

	public static void stop_battery_monitoring() 
	{
		// The null check lets repeated stops pass, because unregisterReceiver throws for a
		// receiver that is not registered.
		if ( batteryLevelReceiver != null ) {
			app.unregisterReceiver(batteryLevelReceiver);
			batteryLevelReceiver = null;
		}		
	}

	/**
	 * Returns a value from 0 to 1, or -1 while no valid reading has arrived.
	 */
	public static float get_battery_level()
	{
		return batteryLevel;
	}

	public static int get_battery_status()
	{
		return batteryStatus;
	}

	public static  int get_battery_temperature()
	{
		return batteryTemperature;
	}

	public static int get_battery_voltage()
	{
		return batteryVoltage;
	}

	public static int get_battery_health()
	{
		return batteryHealth;
	}

 	/**
 	 * One player reused across tracks; null before the first play_music and after stop_music or
 	 * onDestroy.
 	 */
 	public static MediaPlayer	mediaPlayer					= null;
	/**
	 * Created once with the class. After onDestroy quits its thread, posted sound jobs no longer
	 * run.
	 */
	static HandlerAndroidSoundService		        soundThread					= new HandlerAndroidSoundService();
	static boolean loop = false;


	/**
	 * reset returns the player to idle so a new source can be set on the same instance. prepare
	 * runs synchronously on the caller's thread, so the caller waits until the track is ready. Any
	 * failure is only logged and leaves the player reset and silent.
	 */
	public static void play_music(String fname, boolean loop)
	{
		if ( mediaPlayer == null ) {
			mediaPlayer = new MediaPlayer();
		}

		try {
			mediaPlayer.reset();
			if ( basePath == null ) {
				// Assets live inside the APK, so setDataSource gets the descriptor plus the file's
				// offset and length; the descriptor is closed once the player has been given it.
				AssetFileDescriptor afd = assetManager.openFd(fname);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				mediaPlayer.setDataSource(normalizeFileName(fname));
			}
			mediaPlayer.prepare();
			mediaPlayer.setLooping(loop);
			// Applies the stored musicVolume, so a volume set before playback still takes effect.
			mediaPlayer.setVolume(musicVolume, musicVolume);
			mediaPlayer.start();
		}
		catch ( Exception e ) {
			Log.v( "NativeLib", "play_music:fail: " + e );
		}
	}

	/**
	 * Releases the player entirely, so the next play_music creates a new one.
	 */
	public static void stop_music()
	{
		if ( mediaPlayer != null ) {
			try {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			catch ( Exception e ) {	}
		}	
	}

	/**
	 * Hands the URL to whatever activity handles ACTION_VIEW. When none does, the
	 * ActivityNotFoundException is swallowed and nothing happens.
	 */
	public static void open_url(String s)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(s));
		try {
			app.startActivity(i);
		}
		catch ( Exception e ) {
		}
	}

	/**
	 * Posts to app.mHandler so the ad work runs on that handler's thread instead of the native
	 * caller's thread. The other ad, close and dialog methods below use the same pattern.
	 */
	public static void show_banner()
	{
		// Copied to a final local so the Runnable uses the activity that was current when the job
		// was posted.
		final MainActivity myapp = app;
		app.mHandler.post(new Runnable() {
			@Override
			public void run() {
				myapp.showBanner();
			}
		});
	}

	/**
	 * The process ends only when the handler reaches this job; System.exit(0) follows finish
	 * immediately.
	 */
	public static void close_app()
	{
		final MainActivity myapp = app;
		app.mHandler.post(new Runnable() {
			@Override
			public void run() {
				myapp.finish();
				System.exit(0);
			}
		});
	}

	public static void preloadFullScreen()
	{
		final MainActivity myapp = app;
		app.mHandler.post(new Runnable() {
			@Override
			public void run() {
				myapp.preloadFullScreen();
			}
		});
	}

	public static void showFullScreen(final int command)
	{
		final MainActivity myapp = app;
		app.mHandler.post(new Runnable() {
			@Override
			public void run() {
				myapp.showFullScreen(command);
			}
		});
	}

	public static void hide_banner()
	{
		final MainActivity myapp = app;
		app.mHandler.post(new Runnable() {
			@Override
			public void run() {
				myapp.hideBanner();
			}
		});
	}

	/**
	 * Does the same as show_banner: both call showBanner.
	 */
	public static void refresh_banner()
	{
		final MainActivity myapp = app;
		app.mHandler.post(new Runnable() {
			@Override
			public void run() {
				myapp.showBanner();
			}
		});
	}

	/**
	 * Reads the activity's private preferences from getPreferences, a file keyed by the activity
	 * class. A missing key, a value stored as another type, or any failure all give 0, so a stored
	 * 0 cannot be told apart from absence.
	 */
	public static int load_value(String s)
	{
		try {
			SharedPreferences prefs = app.getPreferences(MainActivity.MODE_PRIVATE);
			int value = prefs.getInt(s, 0);
			return value;
		}
		catch ( Exception e ) {
			return 0;
		}
	}

	/**
	 * commit writes synchronously; its result is ignored and any exception is swallowed.
	 */
	public static void save_value(String s, int v)
	{
		try {
			SharedPreferences prefs = app.getPreferences(MainActivity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(s, v);
			editor.commit();
		}
		catch ( Exception e ) { }
	}

	/**
	 * A missing key or any failure gives null here, unlike the 0 from load_value.
	 */
	public static String load_string_value(String s)
	{
		try {
			SharedPreferences prefs = app.getPreferences(MainActivity.MODE_PRIVATE);
			String value = prefs.getString(s, null);
			return value;
		}
		catch ( Exception e ) {
			return null;
		}
	}


	/**
	 * Uses the same preference file as save_value, so an int and a string stored under one key
	 * replace each other.
	 */
	public static void save_string_value(String skey, String s)
	{	
		try {
			SharedPreferences prefs = app.getPreferences(MainActivity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(skey, s);
			editor.commit();
		}
		catch ( Exception e ) { }
	}

	/**
	 * Largest number of effect streams the pool plays at once; past six, SoundPool stops an
	 * existing stream to start the new one.
	 */
	static final int			MAX_STREAMS	= 6;
	/**
	 * Created lazily by init_pool on the sound thread; released and nulled by onDestroy.
	 */
	public static SoundPool		mSoundPool;
	/**
	 * Global multipliers: musicVolume goes to the MediaPlayer, and soundVolume scales each
	 * play_sound volume.
	 */
	public static float			musicVolume		= 1.0f;
	public static float			soundVolume		= 1.0f;
	/**
	 * Maps a file name to its SoundPool sample id; the jobs that read and write it run on the
	 * sound thread.
	 */
	public static HashMap<String, Integer> mSoundPoolMap = new HashMap<String, Integer>();

	/**
	 * Running on the sound thread orders this after any pending load or play of the same file.
	 * With no pool yet it only creates one, since nothing can have been loaded.
	 */
	public static void unload_sound(final String fname)
	{
		soundThread.handler.post(new Runnable() {
			public void run() {
				if ( mSoundPool == null ) {
					init_pool();
					return;
				}

				if ( mSoundPoolMap.containsKey(fname) ) {
					int soundID = mSoundPoolMap.get(fname).intValue();
					mSoundPool.unload(soundID);
					mSoundPoolMap.remove(fname);
				}
			}
		});
	}

	/**
	 * API levels below 21 lack SoundPool.Builder, so the older constructor is used on the music
	 * stream; newer levels tag the pool as game sonification audio. The new pool starts empty, and
	 * mSoundPoolMap is not cleared here.
	 */
	public static void init_pool()
	{
		if ( Build.VERSION.SDK_INT < 21 ) {
			mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC , 0);
		} else {
			AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_GAME)
					.build();
			mSoundPool = new SoundPool.Builder()
					.setAudioAttributes(attributes)
					.setMaxStreams(MAX_STREAMS)
					.build();
		}
	}

	/**
	 * Zero volume returns before posting a job. On the sound thread the pool and the sample are
	 * created on first use. The final volume is volume times soundVolume, e.g. 0.5 and 0.8 give
	 * 0.4 on both channels, with priority 0, no loop and rate 1.
	 */
	public static void play_sound(final String fname, final float volume)
	{
		if ( volume == 0 ) {
			return;
		}

		soundThread.handler.post(new Runnable() {
			public void run() {

				if ( mSoundPool == null) {
					init_pool();
				}

				if ( !mSoundPoolMap.containsKey(fname) ) {
					// Loads on first use, so callers need not preload.
					preload_sound_onthread(fname);
				}
				Integer soundID = mSoundPoolMap.get(fname);
				// The sound could not be loaded
				if ( soundID == null ) {
					return;
				}
				mSoundPool.play(soundID.intValue(), volume * soundVolume, volume * soundVolume, 0, 0, 1f);
			}
		});
	}

	/**
	 * Queued on the sound thread, so the load runs before any play_sound posted after it.
	 */
	public static void preload_sound(final String fname)
	{
		soundThread.handler.post(new Runnable() {
			public void run() {
				preload_sound_onthread(fname);
			}		
		});
	}

	/**
	 * Does the load itself. A name already in the map is skipped, so a second preload does no
	 * work. On failure nothing is stored, so the next play_sound tries again and then returns at
	 * its null check.
	 */
	public static void preload_sound_onthread(String fname)
	{
		if ( mSoundPool == null) {
			init_pool();
		}

		if ( !mSoundPoolMap.containsKey(fname) ) {
			try {
				int id;
				if ( basePath == null ) {
					// Assets are read through a descriptor with offset and length, while files
					// under basePath are loaded by path.
					AssetFileDescriptor afd = assetManager.openFd(fname);
					id = mSoundPool.load(afd, 1);
					afd.close();
				} else {
					id = mSoundPool.load(normalizeFileName(fname), 1);
				}
				mSoundPoolMap.put(fname, id);
			}
			catch ( Exception e ) {
				Log.v( "NativeLib", "preload_sound:fail: " + e );
			}
		}
	}

	/**
	 * Applies to the current player at once and is kept for the next play_music.
	 */
	public static void setMusicVolume(float volume)
	{
		if ( mediaPlayer != null ) {
			mediaPlayer.setVolume(volume, volume);
		}
		musicVolume = volume;
	}

	public static float getMusicVolume()
	{
		return musicVolume;
	}

	/**
	 * Affects only sounds started after this call; streams already playing keep their volume.
	 */
	public static void setSoundVolume(float volume)
	{
		soundVolume = volume;
	}
	
	public static float getSoundVolume()
	{
		return soundVolume;
	}

	/////////////////////////////////////////////////

	public static class TextureDesc
	{
		/**
		 * GL texture id from glGenTextures.
		 */
		public int name;
		/**
		 * Texture sizes are the padded power-of-two dimensions. The content sizes are the drawn
		 * area inside them, so content over texture gives the texture-coordinate range, e.g.
		 * 100/128.
		 */
		public float textureWidth;
		public float textureHeight;
		public float contentWidth;
		public float contentHeight;
		/**
		 * Screen sizes are set only by create_text_texture2, and baseLine only by the two text
		 * methods; image loads leave them at 0.
		 */
		public float screenWidth;
		public float screenHeight;
		/**
		 * Baseline position as a fraction of line height, e.g. 0.8 means 80% of the way down from
		 * the top.
		 */
		public float baseLine;
	}

	/**
	 * Decodes encoded image bytes, pads them to power-of-two sizes by drawing at the top-left of a
	 * transparent ARGB_8888 bitmap, and uploads a linear-filtered, edge-clamped texture, e.g.
	 * 300x200 becomes 512x256 with content 300x200. Undecodable bytes make decodeByteArray return
	 * null, and the next call throws into the catch, which returns null.
	 */
	public static TextureDesc create_texture_from_buffer(byte[] buffer) 
	{
		try {
			Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			int textureWidth = power_of_two(width);
			int textureHeight = power_of_two(height);
			// Padding happens only when a side is not already a power of two, so exact sizes skip
			// the copy.
			if ( textureWidth != width || textureHeight != height ) {
				Bitmap temp = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
				Canvas cnv = new Canvas(temp);

				cnv.drawBitmap(bitmap, 0, 0, new Paint());
				// The source is recycled right after the copy to free its pixel memory early.
				bitmap.recycle();
				bitmap = temp;
			}

			int[] textures = new int[1];
			// Uses glContext, so this must run on the thread that owns that GL context.
			glContext.glGenTextures(1, textures, 0);

			int id = textures[0];

			glContext.glBindTexture(GL10.GL_TEXTURE_2D, id);
			glContext.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			glContext.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			// CLAMP_TO_EDGE keeps linear filtering from blending in texels from the opposite edge.
			glContext.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			glContext.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

			// texImage2D copies the pixels into GL, so the bitmap can be recycled straight away.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmap.recycle();

			TextureDesc desc = new TextureDesc();
			desc.name = id;
			desc.textureWidth = textureWidth;
			desc.textureHeight = textureHeight;
			desc.contentWidth = width;
			desc.contentHeight = height;

			return desc;
		}
		catch ( Exception e ) {
			Log.v( "NativeLib", "load_texture:fail: " + e );
			return null;
		}
	}

	/**
	 * Does the same upload as create_texture_from_buffer but reads the image through openFile. A
	 * leading slash is stripped first, so "/img/a.png" is looked up as "img/a.png" in assets or
	 * under basePath.
	 */
	public static TextureDesc load_texture(String fname) 
	{
		try {
			if ( fname.startsWith("/") ) {
				fname = fname.substring(1);
			}
			InputStream inputStream = openFile(fname);
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			// When decoding fails the bitmap is null, and the getWidth call below throws into the
			// catch, which returns null.
			inputStream.close();
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			int textureWidth = power_of_two(width);
			int textureHeight = power_of_two(height);
			if ( textureWidth != width || textureHeight != height ) {
				Bitmap temp = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
				Canvas cnv = new Canvas(temp);

				cnv.drawBitmap(bitmap, 0, 0, new Paint());
				bitmap.recycle();
				bitmap = temp;
			}

			int[] textures = new int[1];
			glContext.glGenTextures(1, textures, 0);

			int id = textures[0];

			glContext.glBindTexture(GL10.GL_TEXTURE_2D, id);
			glContext.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			glContext.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			glContext.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			glContext.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmap.recycle();

			TextureDesc desc = new TextureDesc();
			desc.name = id;
			desc.textureWidth = textureWidth;
			desc.textureHeight = textureHeight;
			desc.contentWidth = width;
			desc.contentHeight = height;

			return desc;
		}
		catch ( Exception e ) {
			Log.v( "NativeLib", "load_texture:fail: " + e );
			return null;
		}
	}

// Screen size
	public static boolean is_tablet_device()
	{
		// Takes the diagonal in inches from pixel counts divided by the reported dpi on each axis,
		// e.g. 1080/400 = 2.7 and 1920/400 = 4.8 give about 5.5 inches, below the 6.0 cutoff, so
		// the result is false. Any error also gives false.
		try {
			DisplayMetrics metrics = app.getResources().getDisplayMetrics();
			float x = metrics.widthPixels / metrics.xdpi;
			float y = metrics.heightPixels / metrics.ydpi;

			double screenInches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
			if (screenInches >= 6.0) {
				return true;
			}

			return false;
		} catch(Throwable t) {
			Log.v( TAG, "Failed to compute screen size", t);
			return false;
		}
    }

// System Alert
	public static void show_alert(final String title, final String text, final int command, final String cancel, final String button1, final String button2) 
	{
		// Builds a non-cancelable dialog on the handler. Each button reports through sendCommand
		// with the same command and its index: 0 for cancel, 1 for button1, 2 for button2. A null
		// button1 or button2 leaves that button out. Because back and outside taps do not dismiss
		// the dialog, one of these values is always sent.
		final MainActivity myapp = app;
		app.mHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(myapp);

				builder.setTitle(title);
				builder.setMessage(text);
				builder.setCancelable(false);

				builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						myapp.sendCommand(command, 0);
					}
				});

				if ( button1 != null ) {
					builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							myapp.sendCommand(command, 1);
						}
					});
				}

				if ( button2 != null ) {
					builder.setNeutralButton(button2, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							myapp.sendCommand(command, 2);
						}
					});
				}

				builder.show();
			}
		});
	}

	/**
	 * ISO 639 language code of the default locale, such as "en".
	 */
	public static String get_current_language()
	{
		return Locale.getDefault().getLanguage();
	}

	public static String get_documents_path()
	{
		return app.getFilesDir().getAbsolutePath();
	}
	/**
	 * The system may clear this directory when storage is low; the Volley disk cache lives in its
	 * "volley" subfolder.
	 */
	public static String get_cache_path()
	{
		return app.getCacheDir().getAbsolutePath();
	}

	/**
	 * Null means resources come from APK assets; otherwise this is the directory that relative
	 * names are joined to. set_resource_path sets it and restore_default_resource_path clears it.
	 */
	public static String basePath = null;

	/**
	 * Absolute names pass through unchanged, and so does every name while basePath is null.
	 * Otherwise the name is joined to basePath, e.g. "/data/x" and "img/a.png" give
	 * "/data/x/img/a.png".
	 */
	public static String normalizeFileName(String fname)
	{
		if ( fname.startsWith( "/" ) ) {
			return fname;
		}
		if ( basePath == null ) {
			return fname;
		}
		return basePath + "/" + fname;
	}
	/**
	 * Shared entry point for resource reads: assets when basePath is null, otherwise the file at
	 * normalizeFileName(fname). The caller must close the returned stream.
	 */
	public static InputStream openFile(String fname) throws IOException
	{
		if ( basePath == null ) {
			return assetManager.open(fname);
		} else {
			File file = new File(normalizeFileName(fname));
			return new FileInputStream(file);
		}
	}

	/**
	 * Reads the whole stream in 1 KB chunks and decodes it with the platform default charset,
	 * UTF-8 on Android. Any failure returns null.
	 */
	public static String load_text_file(String fname) 
	{
		try {
			InputStream is = openFile(fname);

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			int nRead;
			byte[] data = new byte[1024];

			while ((nRead = is.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}

			// Closing a ByteArrayOutputStream has no effect, so its contents stay readable.
			buffer.close();
			is.close();

			return buffer.toString();
		}
		catch ( Exception e ) {
			Log.v( "NativeLib", "load_text_file:fail: " + e );
			return null;
		}		
	}

	/**
	 * Uses the same read loop but returns raw bytes; an empty file gives a zero-length array, not
	 * null.
	 */
	public static byte[] load_file(String fname) 
	{
		try {
			InputStream is = openFile(fname);

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			int nRead;
			byte[] data = new byte[1024];

			while ((nRead = is.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}

			buffer.close();
			is.close();

			return buffer.toByteArray();
		}
		catch ( Exception e ) {
			Log.v( "NativeLib", "load_file:fail: " + e );
			return null;
		}		
	}

	/**
	 * Only stored here; force_orientation does not change the activity's orientation itself.
	 */
	public static boolean landscape = false;
	public static void force_orientation(boolean d)
	{
		if ( d ) {
			Log.v(TAG,"Forcing orientation: landscape");
			landscape = true;
		} else {
			Log.v(TAG,"Forcing orientation: portrait");
			landscape = false;
		}
	}

	public static String get_device_model()
	{
		return Build.MODEL;
	}

	/**
	 * Renders one line of white text into an alpha-only texture, with glyphs stretched by the
	 * width and height factors. Texture width is the bounds width times width, plus 1; height is
	 * max(size, bounds height) times height, plus 1; both are rounded up to powers of two. E.g.
	 * bounds 90x20 at size 24 with factors 1 and 1 give 91x25, padded to 128x32.
	 */
	@Deprecated
	public static TextureDesc create_text_texture(final String text, final String fontName, final boolean bold, final float size, final float width, final float height, final float scale)
	{
		Paint paint = new Paint();
		paint.setARGB(0xff, 0xff, 0xff, 0xff);
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);

		paint.setTextSize(size);

		int style = 0;
		if ( bold ) {
			style |= Typeface.BOLD;
		}

		// Typeface.create falls back to the default family when the name is unknown.
		Typeface typeface = Typeface.create(fontName, style);

		paint.setTypeface(typeface);

		Rect textBounds = new Rect();
		// Bounds are relative to a baseline at the origin, so left can be nonzero and top is
		// negative for glyphs above the baseline.
		paint.getTextBounds(text, 0, text.length(), textBounds);

		float textz = size;

		if ( textBounds.height() > textz ) {
			textz = textBounds.height();
		}

		int tw = (int) Math.ceil(textBounds.width() * width) + 1;
		int th = (int) Math.ceil(textz * height) + 1;

		int textureWidth = power_of_two(tw);
		int textureHeight = power_of_two(th);

		// ALPHA_8 keeps only coverage, so the white paint colour is dropped and the texture is
		// uploaded as alpha only.
		Bitmap bitmap = Bitmap.createBitmap( textureWidth, textureHeight, Bitmap.Config.ALPHA_8);
		Canvas canvas = new Canvas(bitmap);

		// Cancels the bounds' left and top offsets, scaled by width and height, and measures the
		// text position from the bitmap bottom (height minus th) instead of its top.
		canvas.translate(-textBounds.left * width, bitmap.getHeight() - th - textBounds.top * height);
		canvas.scale(width, height);

		canvas.drawText(text, 1, 1, paint);

		TextureDesc desc = new TextureDesc();

		int[] textures = new int[1];
		glContext.glGenTextures(1, textures, 0);

		int textureName = textures[0];
		glContext.glBindTexture(GL10.GL_TEXTURE_2D, textureName);
		glContext.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		glContext.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		glContext.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		glContext.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();


		desc.name = textureName;
		desc.textureWidth = textureWidth;
		desc.textureHeight = textureHeight;
		desc.contentWidth = textBounds.width() * width;
		desc.contentHeight = textz * height;

		Paint.FontMetrics metrics = paint.getFontMetrics();

		// Baseline as a fraction of the font's top-to-bottom height: top -20 and bottom 5 give
		// 20/25 = 0.8.
		desc.baseLine = -metrics.top / (-metrics.top + metrics.bottom);

		return desc;		
			
	}

	/**
	 * Added to a font id to form the cache key of its bold variant, e.g. id 2 bold uses key 66.
	 */
	private static final int IS_BOLD = 64;
	/**
	 * font_register_with_id stores fonts under fontId + 10, so registered ids 1 to 5 become keys
	 * 11 to 15, the range isCustomFont accepts.
	 */
	static private final int CUSTOM_FONT_OFFSET = 10;
	/**
	 * Shared typeface cache: built-in fonts get separate regular and bold keys, and custom fonts
	 * get one key each. Created lazily and cleared by onDestroy.
	 */
	public static HashMap<Integer, Typeface> mTypefacesMap = null;

	/**
	 * Ids 1, 2, 3 and 5 map to named families. Every other id, including 0, 4 and the custom
	 * range, falls back to Arial.
	 */
	public static String getFontNameFromId(int fontId)
	{
		String fontName = "Arial";
		switch (fontId) {
			case 1: {
				fontName = "Helvetica";
				break;
			}
			case 2: {
				fontName = "Lucida Console";
				break;
			}
			case 3: {
				fontName = "Times New Roman";
				break;
			}
			case 5: {
				fontName = "Roboto Thin";
				break;
			}
		}
		return fontName;
	}

	/**
	 * Keys 11 to 15 are registered ids 1 to 5 after CUSTOM_FONT_OFFSET.
	 */
	public static boolean isCustomFont(int fontId)
	{
		return (fontId >= 11 && fontId <= 15);
	}

	/**
	 * A custom id returns its registered typeface and ignores bold. An unregistered custom id
	 * builds an Arial typeface on every call without caching it. Other ids are cached per id and
	 * bold flag, e.g. id 3 bold is stored under key 67.
	 */
	public static Typeface getTypeFace(int fontId, boolean bold)
	{
		if ( mTypefacesMap == null )
			mTypefacesMap = new HashMap<Integer, Typeface>();

		if (isCustomFont(fontId)) {
			if ( mTypefacesMap.get(fontId) == null ) {
				return Typeface.create(getFontNameFromId(fontId), bold ? Typeface.BOLD : Typeface.NORMAL);
			}
			else {
				return mTypefacesMap.get(fontId);
			}

		} else {
			int key = fontId;
			if (bold)
				key += IS_BOLD;
			if (mTypefacesMap.containsKey(key))
				return mTypefacesMap.get(key);
			Typeface typeface = Typeface.create(getFontNameFromId(fontId), bold ? Typeface.BOLD : Typeface.NORMAL);
			mTypefacesMap.put(key, typeface);
			return typeface;
		}
	}

	/**
	 * Loads the font from assets or from basePath and stores it at fontId + CUSTOM_FONT_OFFSET,
	 * replacing any earlier font under that key. A failed load is only logged, so getTypeFace
	 * later falls back to Arial.
	 */
	public static void font_register_with_id(final int fontId, final String fontFile)
	{
		if ( mTypefacesMap == null )
			mTypefacesMap = new HashMap<Integer,Typeface>(); 

		int key = fontId + CUSTOM_FONT_OFFSET;

		try {

			if (basePath == null) {
				mTypefacesMap.put(key, Typeface.createFromAsset(assetManager, fontFile));
			} else {
				mTypefacesMap.put(key, Typeface.createFromFile(normalizeFileName(fontFile)));
			}

		} catch (Exception e) {
			Log.d("NativeLib", e.getMessage());
		}
	}

	/**
	 * Word-wraps text to width and renders the lines into an alpha-only power-of-two texture.
	 * Measuring happens at scale, raised to at least minscale, and the screen sizes divide back by
	 * it. numlines 0 means no line limit. overflow sets what happens when the last allowed line is
	 * too long: 0 keeps the whole word, 2 adds an ellipsis trimmed to fit, and other values break
	 * and drop the rest. hAlignment 1 centres each line, 2 right-aligns it, and any other value
	 * left-aligns.
	 */
	public static TextureDesc create_text_texture2(final String text, int fontId, boolean bold, final float size, final float width, final int hAlignment, final int overflow, final int numlines, final float minscale, final float scale, final float linespacing)
	{
		float scale2 = scale;

		// A scale below minscale is raised to it, e.g. scale 0.5 with minscale 0.75 renders at
		// 0.75.
		if ( scale2 <= minscale ) {
			scale2 = minscale;
		}

		Paint paint = new Paint();
		paint.setARGB(0xff, 0xff, 0xff, 0xff);
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);

		paint.setTextSize(size * scale2);
		paint.setTypeface(getTypeFace(fontId, bold));

		float mywidth = width * scale2;

		// Check limit width
		if ( mywidth == 0.0f ) {
			// A width of 0 means no wrap limit, so the largest texture size this GL context
			// allows, such as 4096 pixels, is used.
			int[] value = new int[1];
			glContext.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, value, 0);
			mywidth = value[0];
		}

		Rect textBounds1 = new Rect();
		// These bounds of a single space are later used as the bounds of empty lines during
		// alignment.
		paint.getTextBounds(" ", 0, 1, textBounds1 );


		// Width added between words when checking whether the next word fits.
		float spaceWidth = paint.measureText(" ");

		// Create lines
		Vector<String> lines = new Vector<String>();
		StringBuffer word = new StringBuffer();
		StringBuffer line = new StringBuffer();

		int pos = 0;
		int textLen = text.length();
		int currlines = 0;

		// Each pass of the outer loop emits about one line. The inner loop reads one word at a
		// time until the line is full, a newline is met or the text ends.
		while ( pos < textLen ) {
			float linewidth = 0;
			
			float wordwidth;
			char c;
			int pos2;

			boolean done = false;
			boolean first = true;
			// True on the pass that builds the last line numlines allows. It enables the overflow
			// handling and ends the outer loop afterwards; with numlines 2 it is false on pass 1
			// and true on pass 2.
			boolean lastline = (numlines > 0 && currlines == numlines - 1);

			while ( !done ) {
				if ( pos >= textLen ) {
					done = true;
				} else {

					word.setLength(0);

					c = text.charAt(pos);
					pos2 = pos;

					// Collects characters up to the next space, newline or end of text. pos stops
					// on the delimiter, and a delimiter right at pos gives an empty word.
					while ( c != ' ' && c != '\n' && pos < textLen ) {
						word.append(c);
						pos += 1;
						if ( pos < textLen ) {
							c = text.charAt(pos);
						}
					}

					wordwidth = paint.measureText(word.toString());
					// A word too wide for an empty line is cut one character at a time until it
					// fits, and pos moves back with each removed character so the rest starts the
					// next line: "abcdef" that fits only "abc" leaves "def" for the next pass. A
					// single character is not cut further, and the last line skips this step so
					// the overflow rules apply.
					if ( first && linewidth + wordwidth > mywidth && !lastline ) {
						wordwidth = paint.measureText(word.toString());

						// The word is longer than the width, split in 2
						pos -= 1;
						while ( wordwidth > mywidth && word.length() > 1 ) {
							word.deleteCharAt(word.length()-1);
							wordwidth = paint.measureText(word.toString());
							pos -= 1;
						}
					}

					// Fit test: the first word is measured alone, and later words include one
					// separating space. What happens next depends on whether this is the last
					// allowed line and on overflow.
					if ( (first && linewidth + wordwidth > mywidth) || (!first && (linewidth + wordwidth + spaceWidth) > mywidth) ) {
						if ( lastline && overflow == 0 ) {
							done = true;
							if ( first ) {
								line.append(word);
							} else {
								line.append(' ');
								line.append(word);
							}
							lines.add(line.toString());

							currlines += 1;
							line.setLength(0);
						} else if ( lastline && overflow == 2 ) {
							done = true;
							if ( first ) {
								line.append(word);
							} else {
								line.append(' ');
								line.append(word);
							}
							line.append("...");

							float linew = paint.measureText(line.toString());

							while ( linew > mywidth && line.length() > 3 ) {
								// Removes the character just before the trailing "..." until the
								// line fits or only "..." remains, e.g. "Hello world..." shrinks
								// to "Hello worl..." and so on.
								line.delete(line.length()-4, line.length() - 3);
								linew = paint.measureText(line.toString());
							}

							lines.add(line.toString());

							currlines += 1;
							line.setLength(0);
						} else {
							// Normal wrap: emits the line so far and rewinds pos to the word's
							// start (pos2) so the word begins the next line.
							done = true;
							lines.add(line.toString());
							currlines += 1;
							line.setLength(0);
							pos = pos2;
						}
					} else {
						// An empty word from consecutive spaces is skipped unless it comes first,
						// so runs of spaces collapse to a single space.
						if ( wordwidth > 0 || first ) {
							if ( first ) {
								line.append(word);
							} else {
								line.append(' ');
								line.append(word);
								wordwidth += spaceWidth;
							}
						}

						linewidth += wordwidth;
						first = false;

						// Forced end of line
						if ( pos < textLen && text.charAt(pos) == '\n' ) {
							done = true;
							lines.add(line.toString());
							currlines += 1;
							line.setLength(0);
							pos += 1;
						} else {
							pos += 1;
						}

					}
				}
			}

			// After the last allowed line, the remaining text is discarded.
			if ( lastline ) {
				break;
			}
		}

		// Flushes the final partial line when the text ends in the middle of a line.
		if ( line.length() > 0 ) {
			lines.add(line.toString());
			line.setLength(0);
		}

		// Generate image
		Rect textBounds = new Rect();

		int numlines2 = lines.size();

		float neededwidth = 0;
		float neededheight = 0;

		// The widest line sets the content width used for alignment.
		for (int i = 0; i < numlines2; i++) {
			String tmp = lines.elementAt(i);

			float w = paint.measureText(tmp);
			if ( w > neededwidth ) {
				neededwidth = w;
			}
		}

		Paint.FontMetrics metrics = paint.getFontMetrics();

		// Add extra line
		neededheight = (numlines2 - 1) * (-metrics.top + metrics.bottom + metrics.leading) * linespacing + (-metrics.top + metrics.bottom + metrics.leading);
		neededheight += 1;

		// With zero lines the formula subtracts a spaced line height from one plain line height
		// and can go negative, so it is clamped here.
		if ( neededheight < 0 ) {
			neededheight = 0;
		}

		// Two pixels of margin, because lines are drawn starting at x 1 and y 1.
		int w = (int) Math.ceil(neededwidth) + 2;
		int h = (int) Math.ceil(neededheight) + 2;

		int textureWidth = power_of_two(w);
		int textureHeight = power_of_two(h);

		Bitmap bitmap = Bitmap.createBitmap( textureWidth, textureHeight, Bitmap.Config.ALPHA_8);
		Canvas canvas = new Canvas(bitmap);

		// textHeight is the top of the current line, starting 1 pixel down; each line's baseline
		// is that value minus metrics.top.
		float textHeight = 1, fx = 0;
		String s;
		Rect r = new Rect();

		for (int i = 0; i < numlines2; i++) {

			s = lines.elementAt(i);

			paint.getTextBounds(s, 0, s.length(), r);

			// An empty line has empty bounds, so the space's bounds give it a width for alignment.
			if ( s.length() == 0 ) {
				r.set(textBounds1);
			}

			fx = 1;
			
			if ( hAlignment == 1 ) { // Center
				// The centre offset is half the spare width, clamped so it never goes below 0,
				// e.g. neededwidth 200 and a 120-pixel line give fx 41.
				fx += clamp((neededwidth - r.width()) / 2.0f, 0, neededwidth);
			} else if ( hAlignment == 2 ) { // Right
				fx += clamp(neededwidth - r.width(), 0, neededwidth);
			}

			// metrics.top is negative, so the baseline sits one ascent below the line top.
			canvas.drawText(s, fx, textHeight - (metrics.top), paint);

			textHeight += (-metrics.top + metrics.bottom + metrics.leading) * linespacing;
		}
		
		TextureDesc desc = new TextureDesc();

		int[] textures = new int[1];
		glContext.glGenTextures(1, textures, 0);

		int textureName = textures[0];
		glContext.glBindTexture(GL10.GL_TEXTURE_2D, textureName);
		glContext.glTexParameterf( GL10.GL_TEXTURE_2D,
								GL10.GL_TEXTURE_MAG_FILTER,
								GL10.GL_LINEAR);
		glContext.glTexParameterf( GL10.GL_TEXTURE_2D,
								GL10.GL_TEXTURE_MIN_FILTER,
								GL10.GL_LINEAR);
		glContext.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
									GL10.GL_CLAMP_TO_EDGE);
		glContext.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
									GL10.GL_CLAMP_TO_EDGE);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();

		desc.name = textureName;
		desc.textureWidth = textureWidth;
		desc.textureHeight = textureHeight;
		// Content sizes include the 2-pixel margin and are in scaled pixels. Screen sizes divide
		// by scale2 to get back to caller units, e.g. w 202 at scale 2 gives 101.
		desc.contentWidth = w;
		desc.contentHeight = h;
		desc.screenWidth = w / scale2;
		desc.screenHeight = h / scale2;

		// Multi-line text reports a baseline of 0.5. A single line uses -top over the full line
		// height including leading.
		if ( numlines2 > 1 ) {
			desc.baseLine = 0.5f;
		} else {
			desc.baseLine = -metrics.top / (-metrics.top + metrics.bottom + metrics.leading) ;
		}

		return desc;
	}

    /**
     * The single on-screen text field, or null. Handler jobs set it; hide_editbox clears it on the
     * caller's thread before posting the removal.
     */
    static EditText currentEditText = null;

    /**
     * Replaces any current field with a single-line EditText at (x, y), sized w by h in layout
     * pixels, with font size v in pixels, and opens the soft keyboard. The colour comes from r, g,
     * b, a in 0..1, e.g. r 1 and a 0.5 give red 255 and alpha 127. Edits and IME actions reach
     * native code through the GL view's queueEvent.
     */
    public static void create_editbox(
    	final float x, final float y, 
    	final float w, final float h,
    	final float v, 
    	float r, float g, float b, float a,
    	final String text,
    	final int fontId,
    	float alpha, 
    	boolean bold)
    {
		app.mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Only one field exists at a time, so the old one leaves the layout before the new
				// one is made.
				if ( currentEditText != null ) {
					absoluteLayout.removeView(currentEditText);
					currentEditText = null;
				}

				currentEditText = new EditText(app);
				// No extract UI means the keyboard does not cover the screen with its own
				// full-screen editor in landscape.
				currentEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				currentEditText.setBackgroundColor(Color.TRANSPARENT);
				currentEditText.setTextColor(Color.argb((int)(a*255), (int)(r*255), (int)(g*255), (int)(b*255)));

				if ( text != null ) {
					currentEditText.setText(text);
				}

				currentEditText.setMaxLines(1);
				currentEditText.setSingleLine();
				currentEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, v);
				currentEditText.setTypeface(getTypeFace(fontId, bold));
				currentEditText.setPadding(0,0,0,0);

				// Any alpha other than 1 dims the field to half opacity with a zero-length
				// animation that setFillAfter keeps applied.
				if ( alpha != 1 ) {
					AlphaAnimation alphaUp = new AlphaAnimation(0.5f, 0.5f);
					alphaUp.setDuration(0);
					alphaUp.setFillAfter(true);
					currentEditText.startAnimation(alphaUp);
				}


				// Inside the RelativeLayout the left and top margins act as x and y.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)w, (int)h);
				params.leftMargin = (int)x;
				params.topMargin = (int)y;

				absoluteLayout.addView(currentEditText, params);
				// Any editor action, such as Done, queues returnTextField(true) and notifies the
				// activity. Returning false leaves the event unconsumed, so default handling
				// continues.
				currentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
						app.getGLView().queueEvent(new Runnable() {
							public void run() {
								returnTextField(true);
							}
						});
						app.onKeyboardClosed();
						return false;
					}
				});

				currentEditText.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence text, int start, int before, int count) {
						// Sends the whole current text, not the changed range. The string is read
						// here on the UI side, and only that copy goes to the GL queue.
						if ( currentEditText != null ) {
							final String ttext = currentEditText.getText().toString();
							app.getGLView().queueEvent(new Runnable() {
								public void run() {
									syncTextFieldText(ttext);
								}
							});
						}
					}
		            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		            public void afterTextChanged(Editable s) {}
		        });
				currentEditText.requestFocus();

				InputMethodManager mgr = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
				// SHOW_FORCED keeps the keyboard up until it is explicitly hidden, which
				// hide_editbox does.
				mgr.showSoftInput(currentEditText, InputMethodManager.SHOW_FORCED);

			}
		});
    }

    public static void sync_editbox(
    	final float x, final float y, 
    	final float w, final float h,
    	float a
    )
    {
    	// This null test skips posting when no field exists; the second test inside the job covers
    	// a field removed in between.
    	if ( currentEditText != null ) {
    		app.mHandler.post(new Runnable() {
				@Override
				public void run() {
					if ( currentEditText != null ) {
						RelativeLayout.LayoutParams inputParams = (RelativeLayout.LayoutParams) currentEditText.getLayoutParams();
						inputParams.leftMargin = (int) x;
						inputParams.topMargin = (int) y;
						inputParams.width = (int)w;
						inputParams.height = (int)h;
						currentEditText.setLayoutParams(inputParams);			
					}
				}
			});
    	}
    }

    /**
     * Clears currentEditText at once, so later calls already see no field. The handler then hides
     * the keyboard and removes that exact view; no returnTextField is sent from here.
     */
    public static void hide_editbox()
    {
    	Log.v("NativeLib", "hide editbox");
    	final EditText et = currentEditText;
    	currentEditText = null;

    	app.mHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			if ( et != null ) {
    				Log.v("NativeLib", "Hiding textfield");
    				InputMethodManager mgr = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
    				mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);

    				et.clearFocus();
    				et.setVisibility(View.GONE);
			        absoluteLayout.removeView(et);
				}
    		}
    	});
    }

 	/**
 	 * Forwards an analytics event to the activity on its handler; nothing is reported back.
 	 */
 	public static void stats_pageview(final String event) 
    {
		app.mHandler.post(new Runnable() {
			@Override
			public void run() {
				app.statsReportPageView(event);
			}
		});
    }

    public static void stats_log_event(final String event) 
    {
		app.mHandler.post(new Runnable() {
			@Override
			public void run() {
				app.statsReportLogEvent(event);
			}
		});
    }

    /**
     * Copies a resource read through openFile (assets or basePath) to the path newFile, creating
     * parent folders first. Returns true on success. On failure it closes whatever was open and
     * returns false, and a partly written file can remain.
     */
    public static boolean copy_file_from_assets(final String originalFile, final String newFile) 
    {
    	InputStream is = null;
    	FileOutputStream fos = null;
    	try {

			File file = new File(newFile);
			File parent = new File(file.getParent());

			if ( !parent.exists() ) {
				parent.mkdirs();
			}

			is = openFile(originalFile);
			fos = new FileOutputStream(file);

			byte[] data = new byte[4096];
			int bytesRead;        
			// read on a non-empty buffer waits for at least one byte or end of stream, so the loop
			// ends only when read returns -1.
			while ((bytesRead = is.read(data)) > 0)
			{
			    fos.write(data, 0, bytesRead);
			}
			                                
			fos.close();
			is.close();
		}
		catch (Exception e) {
			Log.d("NativeLib", e.getMessage());
			// Whatever was opened before the failure is closed too.
			try {
				if ( is != null ) is.close();
				if ( fos != null ) fos.close();
			}
			catch (IOException e2) { }
			return false;
		}

		return true;
	}

    /**
     * Tests by opening and closing the stream, so it follows the same basePath rules as openFile;
     * a directory or an unreadable file counts as missing.
     */
    public static boolean resource_exists(String path)
    {
    	try {
    		InputStream is = openFile(path);
    		is.close();
    		return true;
    	}
    	catch ( Exception e ) {
    		return false;
    	}
    }

    /**
     * Looks up a public no-argument method by name on the activity's class, including inherited
     * public methods, and invokes it on the handler. A missing method, or any exception it throws,
     * is silently ignored.
     */
    public static void call_custom_method_void(final String methodname)
    {
		app.mHandler.post(new Runnable() {
			@Override
			public void run() {
				Method m = null;
				try {
					Class<?>[] parameterTypes = new Class<?>[] {};
					m = app.getClass().getMethod(methodname, parameterTypes );
				} catch (SecurityException e) {

				} catch (NoSuchMethodException e) {
				}

				if ( m != null ) {
					try {
						m.invoke(app);
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					} catch (InvocationTargetException e) {
					}					
				}
			}
		});
    }

    /**
     * Matches only a public method that takes exactly one String.
     */
    public static void call_custom_method_void(final String methodname, final String param) 
    {
		app.mHandler.post(new Runnable() {
			@Override
			public void run() {
				Method m = null;
				try {
					Class<?>[] parameterTypes = new Class<?>[] { String.class };
					m = app.getClass().getMethod(methodname, parameterTypes );
				} catch (SecurityException e) {

				} catch (NoSuchMethodException e) {
				}

				if ( m != null ) {
					try {
						m.invoke(app, param);
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					} catch (InvocationTargetException e) {
					}					
				}
			}
		});
    }

	/**
	 * Runs on the caller's thread rather than the handler because it returns a value. The result
	 * is cast to String, or null when the method is missing or throws; a non-String result raises
	 * ClassCastException in the caller.
	 */
	public static String call_custom_method_string(final String methodname, final String param)
	{
		Method m = null;
		String result = null;
		try {
			Class<?>[] parameterTypes = new Class<?>[] { String.class };
			m = app.getClass().getMethod(methodname, parameterTypes );
		} catch (SecurityException e) {

		} catch (NoSuchMethodException e) {
		}

		if ( m != null ) {
			try {
				result = (String)m.invoke(app, param);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		return result;
	}

    /**
     * The target method must take a single Object[] parameter. params is wrapped in another array
     * so invoke passes it as that one argument instead of spreading its elements.
     */
    public static void call_custom_method_void(final String methodname, final Object[] params)
    {				
		Log.v("NativeLib", "call_custom_method_void");
		app.mHandler.post(new Runnable() {
			@Override
			public void run() {

				Method m = null;
				try {
					Class<?>[] parameterTypes = new Class<?>[] { Object[].class };
					m = app.getClass().getMethod(methodname, parameterTypes );
				} catch (SecurityException e) {
					Log.v("NativeLib", "Security Exception");
				} catch (NoSuchMethodException e) {
					Log.v("NativeLib", "Method not found");
				}

				try {
					Log.v("NativeLib", "Method found: invoking...");
					m.invoke(app, new Object[]{params});
				} catch (Exception e) {
				}
			}
		});
    }

    public static void play_fullscreen_video(final String video, final int command) 
    {
		app.mHandler.post(new Runnable() {
			@Override
			public void run() {

				mVideoCommand = command;

				if ( video.startsWith("http://") || video.startsWith("https://") ) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(video), "video/*");
					app.startActivityForResult(intent, 0);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse("file:///android_asset/" + video), "video/*");
					app.startActivityForResult(intent, 0);
				}
			}
		});
    }

    /**
     * Command of the last video started by play_fullscreen_video; 0 until one is played.
     */
    public static int mVideoCommand = 0;

	/**
	 * Distance in pixels a touch may move before it counts as a drag, scaled for screen density.
	 */
	public static float get_touch_slop()
	{
		final ViewConfiguration configuration = ViewConfiguration.get(app);
		return configuration.getScaledTouchSlop();
	}

	/**
	 * Fastest fling, in pixels per second, the system recognizes, scaled for screen density.
	 */
	public static float get_max_scroll_velocity()
	{
		final ViewConfiguration configuration = ViewConfiguration.get(app);
		return configuration.getScaledMaximumFlingVelocity();
	}

	/**
	 * Built once: a TLS socket factory from the default trust manager over the system key store, a
	 * disk cache in cache/volley, and 10 network dispatcher threads, then started. If one of the
	 * caught exceptions occurs, mRequestQueue stays null and setup runs again on the next call.
	 */
	private static RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			try {
				TrustManagerFactory trustManagerFactory = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init((KeyStore) null);
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

				File cacheDir = new File(app.getCacheDir(), "volley");
				BasicNetwork network = new BasicNetwork(new HurlStack(null, sslContext.getSocketFactory()));
				mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), network, 10);
				mRequestQueue.start();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
		}
		return mRequestQueue;
	}

	/**
	 * Turns the map into a JSON object string with string values and passes it to the native
	 * overload through the GL view's queue.
	 */
	static public void setParamsForNextScene(final HashMap<String, String> params)
	{
		app.getGLView().queueEvent(new Runnable() {
			public void run() {
				setParamsForNextScene(new JSONObject(params).toString());
			}
		});
	}

	/**
	 * Queued on the GL view, so the native reload runs on that queue's thread.
	 */
	static public void reloadMainScene()
	{
		app.getGLView().queueEvent(new Runnable() {
			public void run() {
				reloadMainSceneNative();
			}
		});
	}

	/**
	 * Starts an asynchronous HTTP request tagged with ptr; one of the paths below reports back to
	 * native code at most once through nativeDeliverResponse_sync.
	 */
	public static void makeRequest(final long ptr, String url, String method, final ByteBuffer data, 
		String[] headerKeys, String[] headerData) 
	{
		final Map<String, String> headers = new HashMap<String, String>();

		// Keys and values pair by index, so headerData must be at least as long as headerKeys.
		if (headerKeys != null && headerData != null) {
			for (int i = 0; i < headerKeys.length; ++i) {
				headers.put(headerKeys[i], headerData[i]);
			}
		}

		int method_value = Request.Method.GET;
		// A string switch compares with equals, so method names must be uppercase; any other
		// value, e.g. "HEAD", stays GET.
		switch (method) {
			case "GET":
				method_value = Request.Method.GET;
				break;
			case "POST":
				method_value = Request.Method.POST;
				break;
			case "PUT":
				method_value = Request.Method.PUT;
				break;
			case "DELETE":
				method_value = Request.Method.DELETE;
				break;
			case "PATCH":
				method_value = Request.Method.PATCH;
				break;
		}

		Request myReq = new Request<byte[]>(method_value, url, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				Log.d("NativeLib", "Volley Request error: " + error.getMessage());

				// When the server replied, for example with a 404, its status, body and headers go
				// back. With no reply at all, such as a timeout or no connection, native code gets
				// status -1 and nulls.
				if ( error.networkResponse != null ) {
					Set<String>	headersSet = error.networkResponse.headers.keySet();
					int headerCount = headersSet.size();
					String[] headersKeys = new String[headerCount];
					String[] headersData = new String[headerCount];
					Iterator<String> it = headersSet.iterator();
					for (int i = 0; i < headerCount; i++) {
						headersKeys[i] = it.next();
						headersData[i] = error.networkResponse.headers.get(headersKeys[i]);
					}
	                nativeDeliverResponse_sync(ptr, error.networkResponse.statusCode, error.networkResponse.data, headersKeys, headersData);
				} else {
					nativeDeliverResponse_sync(ptr, -1, null, null, null);
				}
            }
		}) {

			// Runs on a Volley network thread. The response goes to native code here because
			// deliverResponse is empty, and a cancelled request returns without calling native
			// code.
			protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {

				if (isCanceled()) {
					// Process the raw network response into a response type.
					return Response.success(
							response.data, HttpHeaderParser.parseCacheHeaders(response));
				}
                // Headers are flattened into two parallel arrays in iteration order, so keys[i]
                // pairs with data[i].
                Set<String>	headersSet = response.headers.keySet();
                int headerCount = headersSet.size();

                String[] headersKeys = new String[headerCount];
                String[] headersData = new String[headerCount];

                Iterator<String> it = headersSet.iterator();
                for (int i = 0; i < headerCount; i++) {
        			headersKeys[i] = it.next();
        			headersData[i] = response.headers.get(headersKeys[i]);
                }
				nativeDeliverResponse_sync(ptr, response.statusCode, response.data, headersKeys, headersData);
				return Response.success(
						response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            protected void deliverResponse(byte[] response) { }

			@Override
			public byte[] getBody() throws AuthFailureError {
				// Copies the bytes from the buffer's position to its limit, and get advances the
				// position past them.
				if (data == null)
					return null;
				byte[] result = new byte[data.remaining()];
				data.get(result);
				return result;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return headers;
			}


		};

		// Boxing ptr as the tag is what lets cancelRequest find this request.
		myReq.setTag(new Long(ptr));
		// set cache false
		myReq.setShouldCache(false);
		getRequestQueue().add(myReq);
	}

	/**
	 * Cancels every queued or running request whose tag equals ptr. A request cancelled before its
	 * response is parsed never reaches native code.
	 */
	public static void cancelRequest(final long ptr) {
		// cancelAll(Object) matches tags by identity, so the tag is compared by value here.
		getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
			public boolean apply(Request<?> request) {
				return Long.valueOf(ptr).equals(request.getTag());
			}
		});
	}

    static private native void nativeDeliverResponse(long ptr, int responseCode, byte[] response, String[] headersKeys, String[] headersData);
	/**
	 * Moves HTTP results from Volley threads onto the GL view's queue, so nativeDeliverResponse
	 * runs there in the order the results were queued.
	 */
	private static void nativeDeliverResponse_sync(final long ptr, final int responseCode, final byte[] response, final String[] headersKeys, final String[] headersData) {
		app.getGLView().queueEvent(new Runnable() {
			public void run() {
				nativeDeliverResponse(ptr, responseCode, response, headersKeys, headersData);
			}
		});
	}

	/**
	 * Switches basePath-aware loading to files under path. It always returns true and does not
	 * check that the path exists.
	 */
	public static boolean set_resource_path(String path) 
	{
		basePath = path;
		return true;
	}

	/**
	 * Returns resource loading to APK assets.
	 */
	public static boolean restore_default_resource_path() 
	{
		basePath = null;
		return true;
	}








	// Native methods
	public static native void destroy();
	public static native void resize(int w, int h);
	public static native void bootstrap();
	public static native void init();
	public static native void frame();
	public static native void notificationPost(String id, String value);

	private static native void reloadMainSceneNative();

	/**
	 * onPause and onResume call these after pausing or resuming music and the sensor listener.
	 */
	public static native void pause();
	public static native void resume();
	public static native void sendCommand( int command, int value, String data);
	public static native void sendBackKey();
	public static native void sendMenuKey();
	/**
	 * The text field's editor-action and text-change listeners call these through the GL view's
	 * queue.
	 */
	public static native void returnTextField(boolean done);
	public static native void syncTextFieldText(String text);
	public static native void touchBegan(final int id, float x, float y, double timestamp);
	public static native void touchEnded(final int id, float x, float y, double timestamp);
	public static native void touchCancelled(final int id, float x, float y, double timestamp);
	public static native void touchMoved(final int id, float x, float y, double timestamp);
	public static native void sendKeyUp(int keyCode, String keyChar, int keyCharPress, double timeStamp, boolean unicode);
	public static native void sendKeyDown(int keyCode, String keyChar, int keyCharPress, double timeStamp, boolean unicode);
	public static native void accelerometerEvent(float x, float y, float z);
	/**
	 * Private, so callers go through the HashMap overload, which builds the JSON and queues the
	 * call.
	 */
	static private native void setParamsForNextScene(String json);
}
