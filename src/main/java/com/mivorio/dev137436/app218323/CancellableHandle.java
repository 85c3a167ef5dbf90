/*
 * Adds no members to the single cancel operation it extends.
 */
package com.mivorio.dev137436.app218323;

public interface CancellableHandle extends Cancellable {
}
