/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivorio.dev137436.app218323;

public final class EmptyMarker {
}
