/*
 * Drives NativeLib from the render thread: init on surface creation, resize on size change, and
 * one frame per draw once init has run. It also keeps the surface size in static fields so touch
 * positions can be scaled by it.
 */
package es.no2.shinobit;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MainRenderer implements GLSurfaceView.Renderer {
    public static float w;
    public static float h;
    /**
     * Set only after init, so onDrawFrame never calls frame before NativeLib is initialized.
     */
    boolean created;

    MainRenderer() {
        created = false;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.v("MainRenderer", "onSurfaceCreated *****************");
        NativeLib.glContext = gl;

        NativeLib.init();

        created = true;
        // onSurfaceChanged just after this one
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.v("MainRenderer", "onSurfaceChanged ***************** w:"+width+" h:"+height);

        NativeLib.glContext = gl;
        w = width;
        h = height;

        NativeLib.resize(width,height);
    }

    public void onDrawFrame(GL10 gl) {
        if(created)
            NativeLib.frame();
    }

    /**
     * Positions are divided by the surface size, giving fractions of it: x 540 on a width of 1080
     * becomes 0.5. Actions other than down, move, up and cancel are ignored.
     */
    public static void onTouch( int action, int id, float posX, float posY, double eventTime) {
        if( action == MotionEvent.ACTION_DOWN )
            NativeLib.touchBegan( id, posX / w, posY / h, eventTime );
        else if( action == MotionEvent.ACTION_MOVE )
            NativeLib.touchMoved( id, posX / w, posY / h, eventTime );
        else if( action == MotionEvent.ACTION_UP )
            NativeLib.touchEnded( id, posX / w, posY / h, eventTime );
        else if( action == MotionEvent.ACTION_CANCEL )
            NativeLib.touchCancelled( id, posX / w, posY / h, eventTime );
    }
}
