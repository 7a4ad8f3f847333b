// Stand-in for ScriptC_rotator, the class llvm-rs-cc generates from rotator.rs (the .rs source and its
// compiled bitcode are not in the tree): with no RenderScript runtime on this host, every kernel call
// fails with RSRuntimeException, like the RenderScript context it would need.
package com.pelnenix.bearing.rs;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;

public class ScriptC_rotator {

    private static final String UNAVAILABLE = "RenderScript is not available on this host";

    /**
     * Throwing here means no instance can exist, so the setters and kernels below are never
     * reached; the generated class instead loads its compiled script in this constructor.
     */
    public ScriptC_rotator(RenderScript rs) {
        throw new RSRuntimeException(UNAVAILABLE);
    }

    public void set_inWidth(int v) {
        throw new RSRuntimeException(UNAVAILABLE);
    }

    public void set_inHeight(int v) {
        throw new RSRuntimeException(UNAVAILABLE);
    }

    public void set_inImage(Allocation v) {
        throw new RSRuntimeException(UNAVAILABLE);
    }

    public void forEach_rotate_90_clockwise(Allocation ain, Allocation aout) {
        throw new RSRuntimeException(UNAVAILABLE);
    }

    public void forEach_rotate_180(Allocation ain, Allocation aout) {
        throw new RSRuntimeException(UNAVAILABLE);
    }

    public void forEach_rotate_270_clockwise(Allocation ain, Allocation aout) {
        throw new RSRuntimeException(UNAVAILABLE);
    }
}
