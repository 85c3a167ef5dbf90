/*
 * Declares no members; implementing it only tags a type, as ItemList does.
 */
package com.mivorio.dev137436.app218323;

public interface Marker {
}
