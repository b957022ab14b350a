/*
 * Hosts the GL view and connects Android to NativeLib. Setup hands the activity and assets to
 * NativeLib, bootstraps it, locks orientation from its landscape flag, finds the MainGLSurfaceView
 * and lays an empty full-size layout over the content for extra views. Lifecycle calls go to both
 * the view and NativeLib. Key presses, accelerometer readings and commands are wrapped in
 * runnables queued on the view's GL thread. Accelerometer readings are first remapped from device
 * axes to screen axes for the current display rotation.
 */
package es.no2.shinobit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class MainActivity extends Activity implements SensorEventListener {
    /**
     * Not the framework's onCreate(Bundle) override: it takes the layout to inflate and the id of
     * the MainGLSurfaceView inside it, and must run before anything here that uses mGLView.
     */
    protected void onCreate(Bundle savedInstanceState, int layoutID, int viewID) {
        super.onCreate(savedInstanceState);

        // The activity and asset manager are stored before bootstrap runs, and the landscape flag
        // is read only after it.
        NativeLib.app = this;
        NativeLib.assetManager = this.getAssets();
        NativeLib.bootstrap();

        if (NativeLib.landscape) {
            // Before API 9 only the fixed orientations exist; from 9 on, the sensor variants let
            // the device turn between both landscape (or both portrait) directions.
            if (Build.VERSION.SDK_INT < 9)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            if (Build.VERSION.SDK_INT < 9)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(layoutID);

        mGLView = (MainGLSurfaceView) findViewById(viewID);
        // Keeps the EGL context across pauses where the platform allows, so native GL resources
        // need not be rebuilt on each resume; if the context is lost anyway, the renderer's
        // onSurfaceCreated runs again.
        mGLView.setPreserveEGLContextOnPause(true);

        // create a Layout for extra views
        RelativeLayout child = new RelativeLayout(this);

        child.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ViewGroup parent = (ViewGroup)findViewById(android.R.id.content);
        // When no content parent is found the layout is still stored below, but it is not attached
        // to the window.
        if(parent != null)
            parent.addView(child);

        NativeLib.absoluteLayout = child;
    }

    @Override
    protected void onPause() {
        Log.v("MainActivity", "onPause");
        // Pause stops the GL thread first, then NativeLib, then the framework; onResume runs the
        // same steps in reverse order.
        mGLView.onPause();
        NativeLib.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.v("MainActivity", "onResume");
        super.onResume();
        NativeLib.onResume();
        mGLView.onResume();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // Handle events relating to the activity's lifecycle.

    @Override
    protected void onDestroy() {
        Log.v("MainActivity", "onDestroy");
        // isFinishing is false when the activity is only being recreated, as on a configuration
        // change, so native shutdown happens only on a real exit.
        if (isFinishing()) {
            NativeLib.onDestroy();
        }

        super.onDestroy();
    }

    public void preloadFullScreen() { }
    public void showFullScreen(int c) { sendCommand(c); }
    public void hideBanner() { }
    public void showBanner() { }

    /**
     * Each overload goes through the GL view, which queues the call on the GL thread; the shorter
     * forms fill in 0 and null.
     */
    public void sendCommand(int c) { mGLView.sendCommand(c); }
    public void sendCommand(int c, int s) { mGLView.sendCommand(c, s); }
    public void sendCommand(int c, int s, Object o) { mGLView.sendCommand(c, s, o); }
    public void notificationPost(String name, String json) { mGLView.notificationPost(name, json); }

    public void statsReportPageView(String pagePath) {}
    public void statsReportLogEvent(String eventName) {}

    public void onKeyboardClosed() { }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {

        // Back and Menu return true so the system's default handling, such as closing the activity
        // on Back, does not run; NativeLib decides what they do.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            mGLView.queueEvent(new Runnable() {
                public void run() { NativeLib.sendBackKey(); }
            });
            return true;

        } else if ( keyCode == KeyEvent.KEYCODE_MENU ) {
            mGLView.queueEvent(new Runnable() {
                public void run() { NativeLib.sendMenuKey(); }
            });
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_A
                || keyCode == KeyEvent.KEYCODE_Q
                || keyCode == KeyEvent.KEYCODE_S
                || keyCode == KeyEvent.KEYCODE_Z
                || keyCode == KeyEvent.KEYCODE_SPACE
                || keyCode == KeyEvent.KEYCODE_W
                || keyCode == KeyEvent.KEYCODE_X
                || keyCode == KeyEvent.KEYCODE_BUTTON_A
                || keyCode == KeyEvent.KEYCODE_BUTTON_B
                || keyCode == KeyEvent.KEYCODE_BUTTON_X
                || keyCode == KeyEvent.KEYCODE_BUTTON_Y
                || keyCode == KeyEvent.KEYCODE_BUTTON_START
                || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT
                || keyCode == KeyEvent.KEYCODE_0
                || keyCode == KeyEvent.KEYCODE_1
                || keyCode == KeyEvent.KEYCODE_2
                || keyCode == KeyEvent.KEYCODE_3
                || keyCode == KeyEvent.KEYCODE_4
                || keyCode == KeyEvent.KEYCODE_5
                || keyCode == KeyEvent.KEYCODE_6
                || keyCode == KeyEvent.KEYCODE_7
                || keyCode == KeyEvent.KEYCODE_8
                || keyCode == KeyEvent.KEYCODE_9
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_C
                || keyCode == KeyEvent.KEYCODE_D
                || keyCode == KeyEvent.KEYCODE_E
                || keyCode == KeyEvent.KEYCODE_BUTTON_L1
                || keyCode == KeyEvent.KEYCODE_BUTTON_R1
                || keyCode == KeyEvent.KEYCODE_BUTTON_L2
                || keyCode == KeyEvent.KEYCODE_BUTTON_R2
                )
        {
            // The event is read inside the runnable on the GL thread. getUnicodeChar gives 0 for
            // keys with no character, which becomes a one-character string holding 0. A repeat
            // count above 0 marks an auto-repeat, as from a held D-pad key.
            mGLView.queueEvent(new Runnable() {
                public void run() {
                    NativeLib.sendKeyDown(event.getKeyCode(),
                            Character.toString((char)event.getUnicodeChar()),
                            event.getFlags(), event.getEventTime(),event.getRepeatCount()!=0);
                }
            });

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, final KeyEvent event) {
        // Back and Menu releases are consumed without reaching NativeLib; only their presses are
        // forwarded.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            return true;
        } else if ( keyCode == KeyEvent.KEYCODE_MENU ) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_A
                || keyCode == KeyEvent.KEYCODE_Q
                || keyCode == KeyEvent.KEYCODE_S
                || keyCode == KeyEvent.KEYCODE_Z
                || keyCode == KeyEvent.KEYCODE_SPACE
                || keyCode == KeyEvent.KEYCODE_W
                || keyCode == KeyEvent.KEYCODE_X
                || keyCode == KeyEvent.KEYCODE_BUTTON_A
                || keyCode == KeyEvent.KEYCODE_BUTTON_B
                || keyCode == KeyEvent.KEYCODE_BUTTON_X
                || keyCode == KeyEvent.KEYCODE_BUTTON_Y
                || keyCode == KeyEvent.KEYCODE_BUTTON_START
                || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT
                || keyCode == KeyEvent.KEYCODE_0
                || keyCode == KeyEvent.KEYCODE_1
                || keyCode == KeyEvent.KEYCODE_2
                || keyCode == KeyEvent.KEYCODE_3
                || keyCode == KeyEvent.KEYCODE_4
                || keyCode == KeyEvent.KEYCODE_5
                || keyCode == KeyEvent.KEYCODE_6
                || keyCode == KeyEvent.KEYCODE_7
                || keyCode == KeyEvent.KEYCODE_8
                || keyCode == KeyEvent.KEYCODE_9
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_C
                || keyCode == KeyEvent.KEYCODE_D
                || keyCode == KeyEvent.KEYCODE_E
                || keyCode == KeyEvent.KEYCODE_BUTTON_L1
                || keyCode == KeyEvent.KEYCODE_BUTTON_R1
                || keyCode == KeyEvent.KEYCODE_BUTTON_L2
                || keyCode == KeyEvent.KEYCODE_BUTTON_R2
                )
        {
            mGLView.queueEvent(new Runnable() {
                public void run() {
                    NativeLib.sendKeyUp(event.getKeyCode(),
                            Character.toString((char) event.getUnicodeChar()),
                            event.getFlags(), event.getEventTime(), event.getRepeatCount()!=0);
                }
            });
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 is acted on, whatever the result code or data; this call goes to
        // NativeLib directly on the UI thread, not through the GL queue.
        if(requestCode == 0)
            NativeLib.sendCommand(NativeLib.mVideoCommand, 0, null);
    }

    public MainGLSurfaceView getGLView() {
        return mGLView;
    }

    public int getDeviceRotation() {
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation exists from API 8; before that getOrientation returns the same kind of
        // value, 0 to 3, which is used as the swizzle row index.
        if (Build.VERSION.SDK_INT >= 8) {
            return display.getRotation();
        } else {
            return display.getOrientation();
        }
    }

    private MainGLSurfaceView mGLView;
    final Handler mHandler = new Handler();

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Converted on the UI thread into screenVec, then copied into finals so a later event
        // reusing the array cannot change what a queued runnable sends. Dividing by standard
        // gravity expresses each axis in g: 9.80665 becomes 1.0.
        canonicalOrientationToScreenOrientation(getDeviceRotation(), event.values, screenVec);
        final float x = screenVec[0] / SensorManager.GRAVITY_EARTH;
        final float y = screenVec[1] / SensorManager.GRAVITY_EARTH;
        final float z = screenVec[2] / SensorManager.GRAVITY_EARTH;
        mGLView.queueEvent(new Runnable() {
            public void run() {
                NativeLib.accelerometerEvent(x, y, z);
            }
        });
    }

    private float[] screenVec = new float[3];

    /**
     * Each swizzle row holds the sign for x out, the sign for y out, the input index for x out and
     * the input index for y out. At rotation 0, out x = in x and out y = -in y; at 1, out x = -in
     * y, out y = -in x; at 2, out x = -in x, out y = in y; at 3, out x = in y, out y = in x. A
     * rotation outside 0 to 3 makes the row lookup throw.
     */
    static void canonicalOrientationToScreenOrientation(
            int rotation, float[] inVec, float[] outVec) {
        /*
         * SENSOR data is oriented as the PHONE which is +x is right, +y is
         * top, +z is out of screen
         */

        int[][] swizzle = { {1, -1, 0, +1}, // ROTATION_0
                {-1, -1, 1, 0}, // ROTATION_90
                {-1, +1, 0, +1}, // ROTATION_180
                {+1, +1, 1, 0}, // ROTATION_270
        };

        final int x = 0, y = 1, z = 2; // array indexes
        final int signX = 0, swapXY = 2; // swizzle
                                         // indexes
        int[] s; // points to swizzle row
        int valOut; // array values

        // iterate over [x,y]Out
        for (valOut = x; valOut <= y; ++valOut) {
            // Because signX is 0 and swapXY is 2, valOut + signX picks the sign entry and valOut +
            // swapXY the source axis.
            s = swizzle[rotation];
            // map [x,y]Out to the signed [x,y]In axis
            outVec[valOut] = s[valOut + signX] * inVec[s[valOut + swapXY]];
        }
        // z points out of the screen in every rotation, so it passes through unchanged.
        outVec[z] = inVec[z]; // same
    }
}
