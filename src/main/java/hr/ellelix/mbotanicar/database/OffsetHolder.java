/*
 * Holds one process-wide long offset, starting at zero, behind a static getter and setter.
 */
package hr.ellelix.mbotanicar.database;

public class OffsetHolder {
    private static long offset=0;

    public static long getOffset() {
        return offset;
    }

    public static void SetOffset(long curoffset) {
        offset =  curoffset;
    }
}
