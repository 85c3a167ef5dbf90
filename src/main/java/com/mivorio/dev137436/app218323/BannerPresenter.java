package com.mivorio.dev137436.app218323;

/**
 * Type of SlideBanner's presenter field; nothing calls into it.
 */
public interface BannerPresenter {
}
