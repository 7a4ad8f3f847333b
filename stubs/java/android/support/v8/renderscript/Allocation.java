// Stand-in for the support RenderScript library (android.support.v8.renderscript): there is no
// RenderScript runtime on this host, so no allocation can be made (and no RenderScript context exists
// to make one with).
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    public static final int USAGE_SCRIPT = 0x0001;

    public enum MipmapControl {
        MIPMAP_NONE
    }

    private Allocation() {
    }

    /**
     * @throws RSRuntimeException always: the native RenderScript runtime is not available here
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap b, MipmapControl mips, int usage) {
        // The support library returns an Allocation for the bitmap; this stub never creates one.
        throw new RSRuntimeException(RenderScript.UNAVAILABLE);
    }

    /**
     * @throws RSRuntimeException always: the native RenderScript runtime is not available here
     */
    public void copyTo(Bitmap b) {
        throw new RSRuntimeException(RenderScript.UNAVAILABLE);
    }
}
