package dev.obsaren.capture.audio;

/**
 * A 48 kHz mono signed 16-bit PCM audio source. Implementations capture
 * continuously after {@link #start()} and expose whatever has accumulated
 * on demand via {@link #drain(short[], int)}.
 */
public interface AudioSource extends AutoCloseable {
    /**
     * Every source hands out samples at this rate and channel count, whatever format its device
     * delivers.
     */
    int SAMPLE_RATE = 48000;
    int CHANNELS = 1;

    /** Begins capturing. */
    void start() throws Exception;

    /**
     * Moves up to {@code maxSamples} buffered mono samples into {@code dst},
     * returning how many were written (possibly 0 if nothing is buffered).
     */
    int drain(short[] dst, int maxSamples);

    /** Stops capturing. */
    void stop();

    @Override
    void close();
}
