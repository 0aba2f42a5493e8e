/*
 * Plain holder with three public mutable strings, each null until assigned.
 */
package com.garlabex.suguajuxnyimbompya;

/**
 * Artist, album and year tags of a track.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;
}
