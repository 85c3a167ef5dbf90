/*
 * Compares two ints with ==, e.g. equal(3, 3) is true.
 */
package com.mivorio.dev137436.app218323;

public final class Equality {

    private Equality() {
    }

    public static boolean equal(int a, int b) {
        return a == b;
    }
}
