/*
 * Overrides three GLES20 queries so that the renderer's shader set-up sees success under
 * Robolectric.
 */
package app.core;

import android.opengl.GLES20;

import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/** Renderer stand-in: shaders compile and link, and GL reports version 2.0. */
@Implements(GLES20.class)
public class ShadowGLES20Buffers extends ShadowGLES20 {
    @Implementation
    protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
        // An absolute put: 1 goes to the buffer's current position, which does not move, for any
        // query.
        params.put(params.position(), 1);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
        // Only the link status reads 1; every other program query reads 0.
        params.put(params.position(), pname == GLES20.GL_LINK_STATUS ? 1 : 0);
    }

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_VERSION ? "OpenGL ES 2.0" : "";
    }
}
