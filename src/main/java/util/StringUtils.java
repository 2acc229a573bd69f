/*
 * Returns false at the first char that Character.isWhitespace rejects, so an empty sequence is
 * blank, and so is null, while a no-break space, which that method does not count as whitespace,
 * is not.
 */
package util;

public final class StringUtils {

    /**
     * Null, empty or whitespace only is blank.
     */
    public static boolean isBlank(CharSequence cs) {
        if (cs == null) {
            return true;
        }
        for (int i = 0; i < cs.length(); i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
