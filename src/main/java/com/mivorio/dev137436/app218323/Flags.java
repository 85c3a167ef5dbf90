/*
 * Tests whether the bit with value 8 is set, so 12 gives true and 4 gives false.
 */
package com.mivorio.dev137436.app218323;

public final class Flags {

    public static boolean hasFlag(final int flags) {
        return (flags & 8) != 0;
    }

}
