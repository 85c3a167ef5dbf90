/*
 * Mutable holder for one status-page reading; fields keep their zero defaults until the parser
 * fills them.
 */
package com.mivorio.dev137436.app218323;

/**
 * Statistics of a live stream, as read from its server's status page. {@link #empty()} is the one
 * shared instance meaning "no statistics"; screens compare against it by identity.
 */
public class ListenerStats {

    /**
     * Shared by every empty() caller, so writing its public fields would change the empty result
     * everywhere.
     */
    private static final ListenerStats EMPTY = new ListenerStats();

    public int currentListeners;
    /** 0 = offline, anything else = online. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
