/*
 * Unchecked exception whose message is fixed to a not-yet-supported notice.
 */
package app.netutil;

public final class UnsupportedException extends RuntimeException {
    public UnsupportedException() {
        super("还未支持!");
    }
}
