/*
 * Declares a dismiss action and a query for whether the implementer is expanded.
 */
package com.mivorio.dev137436.app218323;

public interface Collapsible {

    void dismiss();

    boolean isExpanded();

}
