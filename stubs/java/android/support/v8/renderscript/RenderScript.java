// Stand-in for the support RenderScript library (android.support.v8.renderscript): there is no
// RenderScript runtime (librsjni/libRSSupport) on this host, so no context can be created and
// callers take their non-RenderScript path.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    static final String UNAVAILABLE = "RenderScript is not available on this host";

    private RenderScript() {
    }

    /**
     * @throws RSRuntimeException always: the native RenderScript runtime is not available here
     */
    public static RenderScript create(Context ctx) {
        throw new RSRuntimeException(UNAVAILABLE);
    }

    /**
     * Empty, unlike the library's destroy, which releases the native context; here no instance can
     * exist to call it on.
     */
    public void destroy() {
    }
}
