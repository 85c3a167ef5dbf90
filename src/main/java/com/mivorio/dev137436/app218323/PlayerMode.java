package com.mivorio.dev137436.app218323;

/**
 * How the player treats remote tracks by default, stored by name under the preference "DEFAULT_PLAY_MODE"
 * (see PodcastPreferences.getDefaultPlayMode and res/xml/podcast_preferences.xml).
 */
public enum PlayerMode
{
    /** Play remote tracks while they stream in. */
    STREAM,
    /** Download remote tracks before playing them. */
    DOWNLOAD
}
