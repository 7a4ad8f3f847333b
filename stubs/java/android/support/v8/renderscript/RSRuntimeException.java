// Stand-in for the support RenderScript library (android.support.v8.renderscript): there is no
// RenderScript runtime on this host; this is the unchecked error its calls fail with.
package android.support.v8.renderscript;

public class RSRuntimeException extends RuntimeException {

    public RSRuntimeException(String message) {
        super(message);
    }
}
