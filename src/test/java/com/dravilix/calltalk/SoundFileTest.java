/*
 * Tests SoundFile against Robolectric's shadow media extractor and codecs. supplyTrack registers a
 * mono 8 kHz AAC track whose bytes are really little-endian PCM, with a decoder that copies its
 * input unchanged, so the decoded samples equal the ramp values. The second supplyTrack also
 * registers an encoder that emits one 16-byte frame per input buffer. The tests then check frame
 * counts and cancellation, check a WAV header field by field, and walk the M4A atoms to match the
 * sample-size and chunk-offset tables against those frames.
 */
package com.dravilix.calltalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.dravilix.calltalk.storage.chunk.SoundFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/** SoundFile: decoding to PCM, and writing WAV and M4A. */
@RunWith(RobolectricTestRunner.class)
public class SoundFileTest {
    /**
     * Used for the track format and checked again as the sample-rate field of the WAV header.
     */
    static final int RATE = 8000;

    /**
     * Supplies the host's part for a file: a mono track at 8 kHz holding the given samples, and a
     * decoder that hands them on as they are.
     */
    static void supplyTrack(File file, short[] samples) {
        // Two bytes per sample, little-endian; sample 1 becomes the bytes 1, 0.
        ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(samples);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1);
        // Duration in microseconds: 5000 samples give 5000 * 1000000 / 8000 = 625000.
        format.setLong(MediaFormat.KEY_DURATION, samples.length * 1000000L / RATE);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, pcm.array());
        // 4096-byte input and output buffers; the lambda copies the input as it is, so decoding
        // returns the same PCM.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> out.put(in)));
    }

    /** Samples whose value is their index. */
    static short[] ramp(int numSamples) {
        short[] samples = new short[numSamples];
        // The cast wraps above 32767, so sample value equals index only for up to 32768 samples;
        // the tests use 5000.
        for (int i = 0; i < numSamples; i++) samples[i] = (short) i;
        return samples;
    }

    /** A track of numSamples ramp samples, and an AAC encoder making a 16-byte frame of each input buffer. */
    static File supplyTrack(int numSamples) throws Exception {
        // The sample count is part of the name, so tracks of different lengths get separate paths
        // and data sources.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track" + numSamples + ".m4a");
        // A single byte, only so that the file exists; the samples come from the track registered
        // for its path, not from the file's bytes.
        Files.write(file.toPath(), new byte[]{0});
        supplyTrack(file, ramp(numSamples));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> {
                    // Each call takes at most the first 16 bytes of the input buffer. It moves
                    // position to limit so the rest counts as consumed, so every frame is 16 bytes
                    // unless the input was shorter.
                    byte[] frame = new byte[Math.min(16, in.remaining())];
                    in.get(frame);
                    in.position(in.limit());
                    out.put(frame);
                }));
        return file;
    }

    private File out;

    @Before
    public void setUp() {
        // missing.mp3 is placed under this path, which is not a directory, so it cannot exist.
        out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out");
    }

    @Test
    public void decodedTrackGivesFramesAndSampleRate() throws Exception {
        // Returning true from the progress listener lets reading go on.
        SoundFile sound = SoundFile.readFile(supplyTrack(5000).getAbsolutePath(), fraction -> true);
        assertEquals(RATE, sound.getSampleRate());
        assertEquals(5, sound.getNumFrames()); // 5000 samples in frames of 1024
    }

    @Test
    public void progressListenerCanStopReading() throws Exception {
        // Returning false stops reading, and readFile then returns null.
        assertNull(SoundFile.readFile(supplyTrack(5000).getAbsolutePath(), fraction -> false));
    }

    @Test(expected = FileNotFoundException.class)
    public void unreadableFileThrows() throws Exception {
        SoundFile.readFile(new File(out, "missing.mp3").getAbsolutePath(), fraction -> true);
    }

    @Test
    public void wavOfAFrameRangeHoldsExactlyThoseSamples() throws Exception {
        SoundFile sound = SoundFile.readFile(supplyTrack(5000).getAbsolutePath(), null);
        // Frame 1 for 2 frames covers samples 1024 to 3071: 2048 samples, or 4096 bytes after the
        // 44-byte header.
        sound.writeWavFile(out, 1, 2);
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 2048 * 2, wav.capacity());
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        // The RIFF size field is the file length minus 8: 36 header bytes plus the 4096 data
        // bytes.
        assertEquals(36 + 4096, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        // Offset 20 is the format (1, PCM), 22 the channel count, 24 the sample rate, 34 the bits
        // per sample and 40 the data size.
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(RATE, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4));
        assertEquals(4096, wav.getInt(40));
        // The first sample of frame 1 has the value 1024 because each ramp value equals its index;
        // the last, at sample 2047 of the range, is 3071.
        assertEquals(1024, wav.getShort(44));
        assertEquals(3071, wav.getShort(44 + 2047 * 2));
    }

    /** Finds an atom by its path from the top level of an MP4 file; returns its payload's offset. */
    private static int find(ByteBuffer mp4, int start, int end, String... path) {
        // Each atom starts with a 4-byte big-endian size, the buffer's default order, and a
        // 4-character type. The walk steps by size and recurses into the payload, which is bounded
        // by the parent's extent.
        for (int pos = start; pos < end; pos += mp4.getInt(pos)) {
            if (new String(mp4.array(), pos + 4, 4).equals(path[0])) {
                return path.length == 1 ? pos + 8
                        : find(mp4, pos + 8, pos + mp4.getInt(pos), Arrays.copyOfRange(path, 1, path.length));
            }
        }
        throw new AssertionError("no atom " + path[0]);
    }

    @Test
    public void m4aHoldsTheEncodersFramesAndTheirSizes() throws Exception {
        SoundFile sound = SoundFile.readFile(supplyTrack(5000).getAbsolutePath(), null);
        // All five frames, 0 to 4.
        sound.writeM4aFile(out, 0, 5);
        ByteBuffer mp4 = ByteBuffer.wrap(Files.readAllBytes(out.toPath()));
        assertEquals("ftyp", new String(mp4.array(), 4, 4));
        int stsz = find(mp4, 0, mp4.capacity(), "moov", "trak", "mdia", "minf", "stbl", "stsz");
        // The stsz payload holds 4 bytes of version and flags and a 4-byte fixed sample size, then
        // the count, then the per-sample sizes from offset 12.
        int count = mp4.getInt(stsz + 8);
        assertTrue(count > 0);
        int mdat = find(mp4, 0, mp4.capacity(), "mdat");
        int total = 0;
        for (int i = 0; i < count; i++) {
            assertEquals(16, mp4.getInt(stsz + 12 + 4 * i));
            total += 16;
        }
        // mdat must run to the end of the file, and its payload length must equal the sum of the
        // frame sizes.
        assertEquals(mp4.capacity() - mdat, total);
        int stco = find(mp4, 0, mp4.capacity(), "moov", "trak", "mdia", "minf", "stbl", "stco");
        // The stco payload holds version and flags and an entry count, and then the first chunk
        // offset, which must point at the start of the mdat payload.
        assertEquals(mdat, mp4.getInt(stco + 8));
        // The first frame is the first 16 bytes of PCM: samples 0 to 7, little-endian.
        assertArrayEquals(new byte[]{0, 0, 1, 0, 2, 0, 3, 0}, Arrays.copyOfRange(mp4.array(), mdat, mdat + 8));
    }
}
