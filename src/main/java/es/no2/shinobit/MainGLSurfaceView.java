/*
 * Gives the GL surface its renderer and turns Android input and commands into runnables queued on
 * the GL thread. Touches become per-pointer down, move, up and cancel calls on MainRenderer with
 * times in seconds, while commands and notifications go to NativeLib. Since queueEvent runs
 * runnables in the order they were queued, the native side sees input and commands in the order
 * they arrived on the UI thread.
 */
package es.no2.shinobit;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.lang.reflect.Method;

class MainGLSurfaceView extends GLSurfaceView {

    public MainGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRenderer = new MainRenderer();
        setRenderer(mRenderer);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {

        // Pointer ids and indexed coordinates are used from API 5; if they throw, the catch falls
        // through to the single-pointer path below, which reports everything as pointer 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            try {
                int action = ev.getAction();
                final int actionCode = action & MotionEvent.ACTION_MASK;

                double timeIn = ev.getEventTime();
                // Event times are milliseconds; dividing by 1000 gives seconds, so 12345 ms
                // becomes 12.345.
                final double eventTime = timeIn / 1000.0;

                final int pointerCount = ev.getPointerCount();
                // The second byte of the action holds the pointer index: action 0x0105 gives
                // actionCode 5 (ACTION_POINTER_DOWN) and index 1.
                final int pointerIdx = (action & 0xff00) >> 8;
                final int pointerId = ev.getPointerId(pointerIdx);

                // A multi-pointer move carries every pointer, so one move is queued for each
                // pointer, under its id as down and up are.
                if (actionCode == MotionEvent.ACTION_MOVE && pointerCount > 1) {
                    for (int i = 0; i < pointerCount; ++i) {
                        final int id = ev.getPointerId(i);
                        final float x = ev.getX(i);
                        final float y = ev.getY(i);
                        queueEvent(new Runnable() {
                            public void run() {
                                mRenderer.onTouch(actionCode, id, x, y, eventTime);
                            }});
                    }
                } else {
                    final float x = ev.getX(pointerIdx);
                    final float y = ev.getY(pointerIdx);
                    queueEvent(new Runnable() {
                                   public void run() {
                                       // A further finger going down or up is reported as a plain
                                       // down or up under its own id, so the renderer treats every
                                       // finger alike.
                                       if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
                                           mRenderer.onTouch(MotionEvent.ACTION_DOWN, pointerId, x, y, eventTime);
                                       } else if (actionCode == MotionEvent.ACTION_POINTER_UP) {
                                           mRenderer.onTouch(MotionEvent.ACTION_UP, pointerId, x, y, eventTime);
                                       } else {
                                           mRenderer.onTouch(actionCode, pointerId, x, y, eventTime);
                                       }
                                   }
                               });

                }

                return true;
            } catch (Exception e) {
                // fall back to single-pointer handling below
            }
        }

        // Batched samples are sent as moves, oldest first, before the current position; the
        // multi-pointer path above does not send them.
        int historySize = ev.getHistorySize();
        for (int i = 0; i < historySize; ++i) {
            final float x = ev.getHistoricalX(i);
            final float y = ev.getHistoricalY(i);
            double timeIn = ev.getHistoricalEventTime(i);
            final double eventTime = timeIn / 1000.0;
            queueEvent(new Runnable() { public void run() {
                mRenderer.onTouch(MotionEvent.ACTION_MOVE, 0, x, y, eventTime);
            } });
        }

        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        double timeIn = ev.getEventTime();
        final double eventTime = timeIn / 1000.0;

        queueEvent(new Runnable() { public void run() {
            mRenderer.onTouch(action, 0, x, y, eventTime);
        } });
        return true;

    }

    /**
     * Shorthands for the three-argument form, with extra 0 and no object.
     */
    public void sendCommand(int cmd) {
        sendCommand(cmd, 0, null);
    }

    public void sendCommand(int cmd, int extra) {
        sendCommand(cmd, extra, null);
    }

    public void sendCommand(final int command, final int extra, final Object obj) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Only null or String objects reach NativeLib; any other type is logged and sent
                // as null so the command itself still arrives.
                if (obj == null) {
                    NativeLib.sendCommand(command, extra, null);
                } else if (obj instanceof String) {
                    NativeLib.sendCommand(command, extra, (String)obj);
                } else {
                    Log.v("MainActivity","Cannot send object type " + obj.getClass().getCanonicalName() + " in command " + command);
                    NativeLib.sendCommand(command, extra, null);
                }
            }
        });
    }

    public void notificationPost(final String name, final String data) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                NativeLib.notificationPost(name, data);
            }
        });
    }

    public MainRenderer mRenderer;

    private Method mGetPointerId;
    private Method mGetX;
    private Method mGetY;
    private Method mGetPointerCount;
    private Object[] mGetPointerIdArgs = new Object[1];
    private boolean methodCache = false;
}
