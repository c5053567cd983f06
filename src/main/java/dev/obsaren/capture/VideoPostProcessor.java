package dev.obsaren.capture;

import dev.obsaren.ObsaRenClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

/**
 * Post-processing for video notes that must fit Telegram's limits.
 *
 * <p>{@link #compressToLimit} transcodes at a computed bitrate so the result lands under
 * the size cap, dropping frames past the time cap. {@link #split} keeps the full duration
 * as several notes that each fit the size cap.
 */
public final class VideoPostProcessor {
    /** Telegram's video-note size cap, in bytes. */
    public static final long TG_VIDEO_NOTE_MAX_BYTES = 12L * 1024 * 1024;

    /** Telegram video notes must stay under ~60 seconds; keep a small safety margin. */
    private static final long TG_NOTE_MAX_MICROS = 59_800_000L;

    /** Maximum side length of a video note, in pixels. */
    private static final int TG_NOTE_MAX_SIDE = 640;

    /** Headroom so container overhead never pushes us over the limit. */
    private static final double SAFETY = 0.92;

    /** Audio bitrate reserved in the budget. */
    private static final int AUDIO_BITRATE = 64_000;

    private VideoPostProcessor() {
    }

    /**
     * Re-encodes {@code src} to an H.264+AAC mp4 whose total size is below {@code maxBytes},
     * choosing the video bitrate from the clip's duration. Audio (if any) is kept.
     */
    public static Path compressToLimit(Path src, long maxBytes) throws Exception {
        long srcSize = Files.size(src);
        Path out = sibling(src, "-fit");
        // Example: 12 MiB is 100,663,296 bits, times 0.92 gives about 92.6 Mbit. Over 60 s that is
        // about 1.54 Mbit/s, minus 64 kbit/s for audio.
        double budgetBits = maxBytes * 8L * SAFETY;
        for (int attempt = 1; attempt <= 2; attempt++) {
            // Each attempt reopens the source because a pass consumes the grabber. A second pass
            // overwrites the same -fit file.
            try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(src.toFile())) {
                grabber.start();
                // Clamped to at least 1 s so an unknown or tiny duration can't inflate the
                // bitrate, and to the note's time cap, since transcode drops the frames past it.
                double durationSec = Math.max(1.0,
                        Math.min(grabber.getLengthInTime(), TG_NOTE_MAX_MICROS) / 1_000_000.0);
                boolean hasAudio = grabber.getAudioChannels() > 0;
                int videoBitrate = (int) (budgetBits / durationSec) - (hasAudio ? AUDIO_BITRATE : 0);
                // The 80 kbit/s floor means long clips may still come out too big. After two
                // passes that ends in the exception below.
                videoBitrate = Math.max(80_000, videoBitrate);
                transcode(grabber, out, videoBitrate, hasAudio);
            }
            long outSize = Files.size(out);
            ObsaRenClient.LOGGER.info("[obsaren] Compress pass {}: {} -> {} bytes (limit {})",
                    attempt, srcSize, outSize, maxBytes);
            if (outSize <= maxBytes) {
                return out;
            }
            // Still too big: tighten the budget and retry once.
            budgetBits *= ((double) maxBytes / outSize) * 0.90;
        }
        throw new IllegalStateException("could not fit video under " + (maxBytes / (1024 * 1024)) + " MB");
    }

    /**
     * Splits {@code src} into sequential mp4 parts, each re-encoded to stay under
     * {@code maxBytes}. Parts are time-segmented first, then any part still over the limit
     * is re-compressed.
     */
    public static List<Path> split(Path src, long maxBytes, int crf) throws Exception {
        long srcSize = Files.size(src);
        // Example: 30 MiB against 12 MiB × 0.85 = 10.2 MiB gives 2.94, which rounds up to 3 parts.
        // There are always at least 2.
        int parts = (int) Math.ceil(srcSize / (maxBytes * 0.85));
        if (parts < 2) parts = 2;

        List<Path> results = new ArrayList<>(parts);
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(src.toFile())) {
            grabber.start();
            long totalMicros = Math.max(1L, grabber.getLengthInTime());
            // The +1 makes parts × partMicros cover the whole duration. The 59.8 s cap can produce
            // more parts than the estimate, for example 150 s over 2 parts becomes 3.
            long partMicros = Math.min(totalMicros / parts + 1, TG_NOTE_MAX_MICROS);
            boolean hasAudio = grabber.getAudioChannels() > 0;

            FFmpegFrameRecorder recorder = null;
            int partIndex = 0;
            long partStartTs = 0;
            try {
                Frame frame;
                while ((frame = grabber.grab()) != null) {
                    if (recorder == null) {
                        partIndex++;
                        partStartTs = frame.timestamp;
                        Path partPath = sibling(src, "-part" + partIndex);
                        results.add(partPath);
                        recorder = newRecorder(grabber, partPath, crf, hasAudio);
                    } else if (frame.image != null && frame.timestamp - partStartTs >= partMicros) {
                        recorder.stop();
                        recorder.release();
                        partIndex++;
                        partStartTs = frame.timestamp;
                        Path partPath = sibling(src, "-part" + partIndex);
                        results.add(partPath);
                        recorder = newRecorder(grabber, partPath, crf, hasAudio);
                    }
                    // Keep each part's timeline monotonic even across rolled-over parts.
                    long localTs = Math.max(0L, frame.timestamp - partStartTs);
                    // The timestamp only moves forward, so frames that lag the part start never
                    // rewind the timeline.
                    if (localTs > recorder.getTimestamp()) {
                        recorder.setTimestamp(localTs);
                    }
                    recorder.record(frame);
                }
            } finally {
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                }
            }
        }

        // Verify each part actually fits; re-compress any stragglers in place.
        for (int i = 0; i < results.size(); i++) {
            Path part = results.get(i);
            if (Files.size(part) > maxBytes) {
                // This writes a -fit sibling of the part and swaps it into the list in place of
                // the oversized file.
                Path fitted = compressToLimit(part, maxBytes);
                Files.deleteIfExists(part);
                results.set(i, fitted);
            }
        }
        ObsaRenClient.LOGGER.info("[obsaren] Split {} bytes into {} parts", srcSize, results.size());
        return results;
    }

    /** Estimates how many parts splitting would produce, without touching media. */
    public static int estimateParts(long fileSize, long maxBytes) {
        // Same formula as split(), but the time cap there can make the real count higher.
        return Math.max(2, (int) Math.ceil(fileSize / (maxBytes * 0.85)));
    }

    private static void transcode(FFmpegFrameGrabber grabber, Path out, int videoBitrate, boolean hasAudio)
            throws Exception {
        int side = noteSide(grabber);
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(out.toFile(), side, side,
                hasAudio ? 1 : 0);
        configure(recorder, grabber.getFrameRate(), hasAudio);
        recorder.setVideoBitrate(videoBitrate);
        // Buffer/max-rate headroom for the rate controller around the target bitrate.
        recorder.setVideoOption("maxrate", String.valueOf(videoBitrate * 3 / 2));
        recorder.setVideoOption("bufsize", String.valueOf(videoBitrate * 2));
        // A failed start still holds the recorder's native contexts, so they are released here.
        try {
            recorder.start();
        } catch (Exception e) {
            try { recorder.release(); } catch (Exception ignored) {}
            throw e;
        }

        try {
            Frame frame;
            while ((frame = grabber.grab()) != null) {
                // Frames past the time cap are still read to the end of the stream but are never
                // recorded.
                if (frame.timestamp > TG_NOTE_MAX_MICROS) continue;
                if (frame.timestamp > recorder.getTimestamp()) {
                    recorder.setTimestamp(frame.timestamp);
                }
                recorder.record(frame);
            }
        } finally {
            recorder.stop();
            recorder.release();
        }
    }

    private static FFmpegFrameRecorder newRecorder(FFmpegFrameGrabber grabber, Path out, int crf, boolean hasAudio)
            throws Exception {
        int side = noteSide(grabber);
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(out.toFile(), side, side,
                hasAudio ? 1 : 0);
        configure(recorder, grabber.getFrameRate(), hasAudio);
        recorder.setVideoOption("crf", String.valueOf(crf));
        try {
            recorder.start();
        } catch (Exception e) {
            try { recorder.release(); } catch (Exception ignored) {}
            throw e;
        }
        return recorder;
    }

    private static int noteSide(FFmpegFrameGrabber grabber) {
        int side = Math.min(grabber.getImageWidth(), grabber.getImageHeight());
        side = Math.min(side, TG_NOTE_MAX_SIDE);
        // H.264 YUV420P needs even dimensions.
        return Math.max(2, side & ~1);
    }

    private static void configure(FFmpegFrameRecorder recorder, double frameRate, boolean hasAudio) {
        recorder.setFormat("mp4");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
        // Falls back to 30 fps when the source reports no frame rate.
        recorder.setFrameRate(frameRate > 0 ? frameRate : 30);
        recorder.setVideoOption("preset", "veryfast");
        recorder.setVideoOption("movflags", "+faststart");
        // Limit encoder threads.
        recorder.setVideoOption("threads", "2");
        if (hasAudio) {
            recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
            recorder.setSampleRate(48000);
            recorder.setAudioChannels(1);
            recorder.setAudioBitrate(AUDIO_BITRATE);
        }
    }

    private static Path sibling(Path src, String suffix) {
        String name = src.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // With dot > 0, a name like ".clip" counts as having no extension. Names without one get
        // ".mp4", so "clip" becomes "clip-part1.mp4".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : ".mp4";
        return src.resolveSibling(base + suffix + ext);
    }
}
