/*
 * Holds a file's whole decoded audio in memory and writes frame ranges back out. readFile runs the
 * platform extractor and decoder over the first audio track, collecting one little-endian PCM
 * buffer. getNumFrames and pcmOf view that buffer in frames of 1024 samples per channel.
 * writeWavFile puts a 44-byte WAV header in front of a range's PCM, while writeM4aFile runs the
 * range through the AAC encoder and wraps the frames in a box tree built by buildMoov and
 * sampleEntry. The fields are set by decode and only read afterwards.
 */
package com.dravilix.calltalk.storage.chunk;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An audio file decoded into 16-bit PCM held in memory, cut into frames of SAMPLES_PER_FRAME
 * samples per channel. A range of frames can be written back as WAV or as AAC in an M4A file.
 */
public class SoundFile {
    private static final int SAMPLES_PER_FRAME = 1024;
    private static final String AAC_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * Each dequeue waits at most 10000 µs, so the loops keep alternating between feeding input and
     * draining output.
     */
    private static final long TIMEOUT_US = 10000;

    private int sampleRate;
    private int channels;
    private int numSamples;
    /** Interleaved samples, numSamples per channel. */
    private ShortBuffer samples;

    public interface ProgressListener {
        /** Gets the fraction read so far; false stops reading. */
        boolean reportProgress(double fractionComplete);
    }

    private SoundFile() {
    }

    /**
     * Decodes the file's first audio track with the platform's extractor and decoder. Returns null
     * when the listener stops the reading.
     */
    public static SoundFile readFile(String path, ProgressListener listener) throws IOException {
        // A missing path or a directory fails here, before any codec is created.
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        SoundFile soundFile = new SoundFile();
        return soundFile.decode(path, listener) ? soundFile : null;
    }

    private boolean decode(String path, ProgressListener listener) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(path);
            MediaFormat format = null;
            // Stops at the first track whose MIME type starts with audio/; any other tracks are
            // skipped.
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                MediaFormat track = extractor.getTrackFormat(i);
                if (track.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = track;
                }
            }
            if (format == null) {
                // readFile does not catch this IOException, so it reaches readFile's caller.
                throw new IOException("No audio track in " + path);
            }
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Without a duration no fraction can be computed, so the only report made is the final
            // 1.0.
            long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;

            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                        // A negative size means the extractor has no more samples; an empty buffer
                        // flagged end-of-stream tells the decoder to flush.
                        if (size < 0) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            long timeUs = extractor.getSampleTime();
                            decoder.queueInputBuffer(in, 0, size, timeUs, 0);
                            extractor.advance();
                            if (listener != null && durationUs > 0
                                    && !listener.reportProgress(Math.min(1.0, (double) timeUs / durationUs))) {
                                return false;
                            }
                        }
                    }
                }
                // Polled on every pass, even while input is still being fed, so decoded buffers
                // keep being drained and the decoder is not left with full output.
                int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out >= 0) {
                    pcm.write(outputBytes(decoder, out, info));
                    decoder.releaseOutputBuffer(out, false);
                    // Apart from a stop by the listener, the loop ends when an output buffer
                    // carries the end-of-stream flag, after that buffer's bytes have been copied.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = decoder.getOutputFormat();
                    if (outFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    if (outFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                }
            }
            // Treats the collected bytes as 16-bit little-endian samples.
            samples = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            // The interleaved count divided by channels: 88200 shorts of stereo give 44100 samples
            // per channel.
            numSamples = samples.capacity() / channels;
            if (listener != null) {
                listener.reportProgress(1.0);
            }
            return true;
        } finally {
            if (decoder != null) {
                decoder.release();
            }
            extractor.release();
        }
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    public int getNumFrames() {
        // Rounds up so a partial last frame counts: 44100 samples give (44100 + 1023) / 1024 = 44
        // frames.
        return (numSamples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME;
    }

    /** The interleaved PCM of a frame range, clipped to the samples there are. */
    private short[] pcmOf(int startFrame, int numFrames) {
        // Example with 44100 samples: start frame 43 and 5 frames give first = 44032 and count =
        // min(68, 5120) = 68, so only the 68 remaining samples per channel are copied. A start
        // past the end gives an empty array.
        int first = Math.min(numSamples, startFrame * SAMPLES_PER_FRAME);
        int count = Math.max(0, Math.min(numSamples - first, numFrames * SAMPLES_PER_FRAME));
        short[] pcm = new short[count * channels];
        // A duplicate has its own position, so moving it leaves the shared buffer's position
        // unchanged.
        ShortBuffer view = samples.duplicate();
        view.position(first * channels);
        view.get(pcm);
        return pcm;
    }

    public void writeWavFile(File outputFile, int startFrame, int numFrames) throws IOException {
        short[] pcm = pcmOf(startFrame, numFrames);
        int dataSize = pcm.length * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after the first 8 bytes: the 36 remaining header bytes
        // plus the data.
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        // A 16-byte fmt chunk for format 1 (PCM); at 44100 Hz stereo the byte rate is 44100 * 2 *
        // 2 = 176400, and each sample frame takes 4 bytes.
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16);
        wav.put("data".getBytes()).putInt(dataSize);
        // The short view starts at the position after the header and takes the buffer's
        // little-endian order, so the samples land right after the 44 header bytes.
        wav.asShortBuffer().put(pcm);
        try (OutputStream out = new FileOutputStream(outputFile)) {
            out.write(wav.array());
        }
    }

    /** Encodes the frame range to AAC and writes it as an M4A file: ftyp, moov, then mdat. */
    public void writeM4aFile(File outputFile, int startFrame, int numFrames) throws IOException {
        List<byte[]> frames = encodeAac(pcmOf(startFrame, numFrames));
        ByteArrayOutputStream media = new ByteArrayOutputStream();
        // Each encoded frame's length goes into the size table, and the frames themselves are laid
        // end to end as the single chunk of media data.
        int[] sizes = new int[frames.size()];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = frames.get(i).length;
            media.write(frames.get(i));
        }
        Atom ftyp = new Atom("ftyp");
        ftyp.setData(ints(fourCc("M4A "), 0, fourCc("M4A "), fourCc("mp42"), fourCc("isom")));
        Atom mdat = new Atom("mdat");
        mdat.setData(media.toByteArray());
        // The one chunk starts after the mdat header; the moov size does not depend on its value.
        Atom moov = buildMoov(sizes, 0);
        // For example, if ftyp takes 28 bytes and moov takes 700, the first AAC frame sits at 28 +
        // 700 + 8 = 736.
        moov = buildMoov(sizes, ftyp.getSize() + moov.getSize() + 8);
        try (OutputStream out = new FileOutputStream(outputFile)) {
            // Written in the order the offset assumes; putting mdat before moov would make stco
            // point at the wrong bytes.
            out.write(ftyp.toBytes());
            out.write(moov.toBytes());
            out.write(mdat.toBytes());
        }
    }

    private List<byte[]> encodeAac(short[] pcm) throws IOException {
        ByteBuffer input = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        input.asShortBuffer().put(pcm);
        MediaFormat format = MediaFormat.createAudioFormat(AAC_MIME, sampleRate, channels);
        // The bit rate is 64 kbit/s per channel, so 128000 for stereo.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        MediaCodec encoder = MediaCodec.createEncoderByType(AAC_MIME);
        List<byte[]> frames = new ArrayList<>();
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    int in = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        ByteBuffer buffer = encoder.getInputBuffer(in);
                        buffer.clear();
                        // Fills each input buffer as far as it holds, or with whatever PCM
                        // remains.
                        int size = Math.min(buffer.remaining(), input.remaining());
                        // The timestamp follows from how much has been fed: 8192 bytes of stereo
                        // are 2048 samples per channel, and 2048 * 1000000 / 44100 = 46439 µs.
                        long timeUs = (input.position() / (2L * channels)) * 1000000L / sampleRate;
                        byte[] chunk = new byte[size];
                        input.get(chunk);
                        buffer.put(chunk);
                        // The chunk carrying the last bytes also carries the end-of-stream flag;
                        // with no PCM at all, the first buffer is queued empty with that flag.
                        inputDone = !input.hasRemaining();
                        encoder.queueInputBuffer(in, 0, size, timeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int out = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out >= 0) {
                    // Codec-config and empty buffers are not audio frames, so they stay out of the
                    // frame list and the size table; sampleEntry builds the decoder config itself.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        frames.add(outputBytes(encoder, out, info));
                    }
                    encoder.releaseOutputBuffer(out, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
        } finally {
            encoder.release();
        }
        return frames;
    }

    /** The movie header for one AAC track whose samples lie in one chunk at chunkOffset. */
    private Atom buildMoov(int[] sizes, int chunkOffset) {
        // Every AAC frame is counted as 1024 samples: 431 frames at 44100 Hz give 441344 samples,
        // and 441344 * 1000 / 44100 = 10007 ms.
        int durationInSamples = sizes.length * SAMPLES_PER_FRAME;
        int durationMs = (int) (durationInSamples * 1000L / sampleRate);
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};

        Atom mvhd = new Atom("mvhd", (byte) 0, 0);
        // The movie header uses a timescale of 1000 per second, so its duration is in
        // milliseconds.
        mvhd.setData(concat(ints(0, 0, 1000, durationMs, 0x10000), new byte[]{1, 0, 0, 0},
                new byte[8], ints(matrix), new byte[24], ints(2)));
        Atom tkhd = new Atom("tkhd", (byte) 0, 7);
        tkhd.setData(concat(ints(0, 0, 1, 0, durationMs, 0, 0, 0), new byte[]{1, 0, 0, 0},
                ints(matrix), ints(0, 0)));
        Atom mdhd = new Atom("mdhd", (byte) 0, 0);
        // The media header uses the sample rate as its timescale, so its duration is in samples.
        mdhd.setData(concat(ints(0, 0, sampleRate, durationInSamples), new byte[]{0x55, (byte) 0xC4, 0, 0}));
        Atom hdlr = new Atom("hdlr", (byte) 0, 0);
        hdlr.setData(concat(ints(0, fourCc("soun"), 0, 0, 0), "SoundHandler\0".getBytes()));
        Atom smhd = new Atom("smhd", (byte) 0, 0);
        smhd.setData(new byte[4]);
        Atom dref = new Atom("dref", (byte) 0, 0);
        dref.setData(concat(ints(1), new Atom("url ", (byte) 0, 1).toBytes()));
        Atom dinf = new Atom("dinf");
        dinf.addChild(dref);

        Atom stsd = new Atom("stsd", (byte) 0, 0);
        stsd.setData(concat(ints(1), sampleEntry().toBytes()));
        Atom stts = new Atom("stts", (byte) 0, 0);
        // A single time-to-sample entry: all samples, each 1024 ticks long.
        stts.setData(ints(1, sizes.length, SAMPLES_PER_FRAME));
        Atom stsc = new Atom("stsc", (byte) 0, 0);
        // A single sample-to-chunk entry puts all samples in chunk 1 with description 1, matching
        // the one offset in stco.
        stsc.setData(ints(1, 1, sizes.length, 1));
        Atom stsz = new Atom("stsz", (byte) 0, 0);
        // A default sample size of 0 means each sample's size is listed, in frame order.
        stsz.setData(concat(ints(0, sizes.length), ints(sizes)));
        Atom stco = new Atom("stco", (byte) 0, 0);
        stco.setData(ints(1, chunkOffset));
        Atom stbl = new Atom("stbl");
        for (Atom table : new Atom[]{stsd, stts, stsc, stsz, stco}) {
            stbl.addChild(table);
        }

        Atom minf = new Atom("minf");
        minf.addChild(smhd);
        minf.addChild(dinf);
        minf.addChild(stbl);
        Atom mdia = new Atom("mdia");
        mdia.addChild(mdhd);
        mdia.addChild(hdlr);
        mdia.addChild(minf);
        Atom trak = new Atom("trak");
        trak.addChild(tkhd);
        trak.addChild(mdia);
        Atom moov = new Atom("moov");
        moov.addChild(mvhd);
        moov.addChild(trak);
        return moov;
    }

    /** The mp4a sample entry with its esds (MPEG-4 audio, AAC LC). */
    private Atom sampleEntry() {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        // A rate missing from the table keeps index 4, which is where 44100 sits.
        int rateIndex = 4;
        for (int i = 0; i < rates.length; i++) {
            if (rates[i] == sampleRate) rateIndex = i;
        }
        // AudioSpecificConfig: object type 2 (AAC LC), rate index, channel configuration.
        int config = (2 << 11) | (rateIndex << 7) | (channels << 3);
        int bitRate = 64000 * channels;
        // For 44100 Hz stereo the config is (2 << 11) | (4 << 7) | (2 << 3) = 4624, written as the
        // bytes 0x12 and 0x10 at the end of this descriptor.
        byte[] decoderConfig = concat(new byte[]{0x04, 17, 0x40, 0x15, 0, 0x06, 0}, ints(bitRate, bitRate),
                new byte[]{0x05, 2, (byte) (config >> 8), (byte) config});
        // The length byte counts the three bytes after it, the decoder config and the three
        // closing bytes, so it follows any change in the config's size.
        byte[] esDescriptor = concat(new byte[]{0x03, (byte) (3 + decoderConfig.length + 3), 0, 1, 0},
                decoderConfig, new byte[]{0x06, 1, 0x02});
        Atom esds = new Atom("esds", (byte) 0, 0);
        esds.setData(esDescriptor);
        Atom mp4a = new Atom("mp4a");
        // The entry carries the channel count and a 16-bit sample size, then the sample rate
        // shifted into 16.16 fixed point, followed by the esds box.
        mp4a.setData(concat(new byte[6], new byte[]{0, 1}, new byte[8],
                new byte[]{0, (byte) channels, 0, 16, 0, 0, 0, 0}, ints(sampleRate << 16), esds.toBytes()));
        return mp4a;
    }

    /** The bytes a codec put in one of its output buffers. */
    private static byte[] outputBytes(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        ByteBuffer buffer = codec.getOutputBuffer(index);
        byte[] bytes = new byte[info.size];
        // Copies info.size bytes, starting at info.offset.
        buffer.position(info.offset);
        buffer.get(bytes);
        return bytes;
    }

    private static int fourCc(String type) {
        // Packs four characters big-endian, which is ByteBuffer's default order.
        return ByteBuffer.wrap(type.getBytes()).getInt();
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        for (int value : values) {
            // Big-endian, as the MP4 box fields expect, unlike the little-endian WAV output.
            buffer.putInt(value);
        }
        return buffer.array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
