/*
 * Mixes an array's content hash into a running hash: combine(1, null) gives 31.
 */
package com.mivorio.dev137436.app218323;

import java.util.Arrays;

public final class HashCodes {

    private HashCodes() {
    }

    /** Folds the array's content hash (0 for null) into hash. */
    public static int combine(int hash, Object[] values) {
        return 31 * hash + Arrays.hashCode(values);
    }
}
