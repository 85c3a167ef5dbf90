/*
 * Declares one cancel operation that takes an interrupt flag and returns a boolean.
 */
package com.mivorio.dev137436.app218323;

public interface Cancellable {

    boolean cancel(boolean mayInterruptIfRunning);

}
