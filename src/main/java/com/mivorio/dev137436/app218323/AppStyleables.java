/*
 * Shared constant holders passed to obtainStyledAttributes-style lookups. Each array is one static
 * instance used by every view, so changing its content would change what all those views read.
 */
package com.mivorio.dev137436.app218323;

/**
 * Attribute arrays for the custom views (what R.styleable would hold). Each array has one
 * attribute, read at index 0; the attributes are declared in res/values/attrs_views.xml.
 */
public final class AppStyleables {

    /**
     * Private constructor: this is only a namespace for Styleable.
     */
    private AppStyleables() {
    }

    public static final class Styleable {
        /** scrimInsetForeground: drawable painted over the system-window insets. */
        public static final int[] ScrimInsetsFrameLayout = { R.attr.scrimInsetForeground };
        /** panelDuration: animation length in ms. */
        public static final int[] SlidingPanel = { R.attr.panelDuration };
        /** imageTint: colour or colour state list. */
        public static final int[] TintableImageView = { R.attr.imageTint };

        /**
         * Private constructor: the arrays are reached statically and no instance is ever needed.
         */
        private Styleable() {
        }
    }
}
