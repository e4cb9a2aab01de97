/*
 * Describes one ringtone entry: artist, title, file URI, id and duration, plus a selected flag
 * that is the only field that can change after construction.
 */
package com.dravilix.calltalk.model;

public class RingtoneInfo {
    private String artist;
    private String title;
    private String fileUri;
    /**
     * Has no getter; only toString reads it.
     */
    private String id;
    private long duration;
    /**
     * Starts false; setSelected is the only way to change it.
     */
    private boolean selected;
    private boolean reservedForAd;

    public RingtoneInfo(String artist, String title, String fileUri, String id, long duration) {
        this.artist = artist;
        this.title = title;
        this.fileUri = fileUri;
        this.id = id;
        this.duration = duration;

    }

    /**
     * Builds an entry with artist, title, fileUri and id left null and duration 0, so
     * isReservedForAd should be checked before reading those fields.
     */
    public RingtoneInfo(boolean reservedForAd) {
        this.reservedForAd = reservedForAd;

    }

    public String getArtist() {
        return artist;
    }


    public long getDuration() {
        return duration;
    }

    public String getFileUri() {
        return fileUri;
    }

    public String getTitle() {
        return title;
    }

    public boolean isReservedForAd() {
        return reservedForAd;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return "RingtoneInfo{" +
                "artist='" + artist + '\'' +
                ", title='" + title + '\'' +
                ", fileUri='" + fileUri + '\'' +
                ", id='" + id + '\'' +
                ", duration=" + duration +
                ", selected=" + selected +
                ", isReservedForAd=" + reservedForAd +
                '}';
    }
}
