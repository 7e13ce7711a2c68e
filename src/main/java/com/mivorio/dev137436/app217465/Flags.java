/*
 * Tests whether the bit with value 8 is set, so 12 gives true and 7 gives false.
 */
package com.mivorio.dev137436.app217465;

public final class Flags {
    public static boolean isFlagSet(int flag) {
        return (flag & 8) != 0;
    }
}
