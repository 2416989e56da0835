package com.dalribex.dragbsl;

/**
 * Where the track server answers: the track manager (plain reply) and the track's URL list.
 */
public class Constants {
    public static final String trackmanagerURL = "http://localhost:8765/trackmanager";
    public static final String trackUrl = "http://localhost:8765/trackurls";
}
