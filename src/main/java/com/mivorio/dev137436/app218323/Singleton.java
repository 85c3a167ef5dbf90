/*
 * Holds one Singleton instance in a nested holder class; the private constructor blocks other
 * instances.
 */
package com.mivorio.dev137436.app218323;

public final class Singleton {
    private Singleton() {
    }
    
    static final class InstanceHolder {
        /**
         * Created when InstanceHolder is first initialized, which the JVM does once and
         * thread-safely.
         */
        public static final Singleton INSTANCE = new Singleton();
    }
    
}
