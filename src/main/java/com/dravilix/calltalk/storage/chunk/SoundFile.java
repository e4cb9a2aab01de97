package com.dravilix.calltalk.storage.chunk;

import java.io.File;
import java.io.IOException;

public class SoundFile {
    public interface ProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    public static SoundFile readFile(String path, ProgressListener listener) throws IOException {
        throw new IOException("not yet");
    }

    public void writeM4aFile(File outputFile, int startFrame, int numFrames) throws IOException {
        throw new IOException("not yet");
    }

    public void writeWavFile(File outputFile, int startFrame, int numFrames) throws IOException {
        throw new IOException("not yet");
    }
}
