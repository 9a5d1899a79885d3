/*
 * Lets LibGDX's AndroidGraphics set up its GL state under Robolectric. The GL 2.0 check always
 * passes, and surface creation runs only setupGL, against a proxy GL10.
 */
package app.core;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Renderer stand-in: Robolectric has no EGL, so GL set-up runs against a GL10 that answers GLES 2.0. */
@Implements(value = AndroidGraphics.class, isInAndroidSdk = false)
public class ShadowAndroidGraphics {
    @RealObject
    AndroidGraphics real;

    /**
     * Every call on this proxy returns null except glGetString, which names GL ES 2.0 whatever it
     * is asked.
     */
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (p, m, a) -> m.getName().equals("glGetString") ? "OpenGL ES 2.0" : null);

    @Implementation
    protected boolean checkGL20() {
        return true;
    }

    @Implementation
    public void onSurfaceCreated(GL10 gl, EGLConfig config) throws Exception {
        // setupGL is private, so it is reached by reflection; the gl and config passed in are
        // ignored.
        Method m = AndroidGraphics.class.getDeclaredMethod("setupGL", GL10.class);
        m.setAccessible(true);
        m.invoke(real, GL);
    }
}
