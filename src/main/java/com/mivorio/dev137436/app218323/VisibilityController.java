/*
 * Declares a setter for whether something is shown, plus a separate hide call.
 */
package com.mivorio.dev137436.app218323;

public interface VisibilityController {

    void setShown(boolean shown);

    void hide();

}
