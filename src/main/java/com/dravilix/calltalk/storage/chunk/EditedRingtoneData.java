/*
 * Holds the chosen part of an edited sound: start and end times, start and end frames, duration
 * and the SoundFile it came from. Only the constructor sets the values; the fields are
 * package-private, so code in the same package reads them directly, while other code uses the
 * getters for duration, frames and sound file.
 */
package com.dravilix.calltalk.storage.chunk;

public class EditedRingtoneData {
    double startTime;
    double endTime;
    int startFrame;
    int endFrame;
    int duration;

    public int getDuration() {
        return duration;
    }

    SoundFile soundFile;

    public EditedRingtoneData(double startTime, double endTime, int startFrame, int endFrame, int duration, SoundFile soundFile) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.duration = duration;
        this.soundFile = soundFile;
    }

    public int getEndFrame() {
        return endFrame;
    }

    public SoundFile getSoundFile() {
        return soundFile;
    }

    public int getStartFrame() {
        return startFrame;
    }

    @Override
    public String toString() {
        return "EditedRingtoneData{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", startFrame=" + startFrame +
                ", endFrame=" + endFrame +
                ", duration=" + duration +
                ", soundFile=" + soundFile +
                '}';
    }
}
