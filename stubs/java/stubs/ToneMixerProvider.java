package stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a microphone, since these machines have no sound device: a Java Sound mixer with
 * one capture line that supports only 44100 Hz, 16-bit signed little-endian stereo. It plays the
 * WAV file named by the system property {@code standin.mic.wav} in a loop, or a 440 Hz tone, at
 * the pace of real time.
 */
public final class ToneMixerProvider extends MixerProvider {
    public static final String DEVICE_NAME = "Stand-in Microphone";
    private static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);
    private static final DataLine.Info LINE_INFO = new DataLine.Info(TargetDataLine.class, FORMAT);
    private static final Mixer.Info MIXER_INFO = new Mixer.Info(DEVICE_NAME, "obsaren stand-ins",
            "440 Hz tone or a looping WAV file", "1.0") {
    };
    private static final Mixer MIXER = new ToneMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{MIXER_INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !info.equals(MIXER_INFO)) {
            throw new IllegalArgumentException("no such mixer: " + info);
        }
        return MIXER;
    }

    /** The input as mono samples at 44100 Hz: the WAV file's first channel, or one second of tone. */
    private static short[] source() {
        String wav = System.getProperty("standin.mic.wav");
        if (wav == null) {
            short[] tone = new short[44100];
            for (int i = 0; i < tone.length; i++) {
                tone[i] = (short) Math.round(8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
            }
            return tone;
        }
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(wav))) {
            AudioFormat format = in.getFormat();
            if (format.getSampleSizeInBits() != 16 || format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
                throw new IllegalArgumentException("the WAV file must be 16-bit signed PCM: " + wav);
            }
            ByteBuffer data = ByteBuffer.wrap(in.readAllBytes())
                    .order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            int frames = data.capacity() / format.getFrameSize();
            // Nearest-sample resampling to the line's 44100 Hz.
            short[] samples = new short[Math.max(1, (int) ((long) frames * 44100 / (long) format.getSampleRate()))];
            for (int i = 0; i < samples.length && frames > 0; i++) {
                int frame = (int) Math.min(frames - 1, (long) i * (long) format.getSampleRate() / 44100);
                samples[i] = data.getShort(frame * format.getFrameSize());
            }
            return samples;
        } catch (IOException | javax.sound.sampled.UnsupportedAudioFileException e) {
            throw new UncheckedIOException(new IOException("cannot read " + wav, e));
        }
    }

    private static final class ToneMixer implements Mixer {
        @Override public Info getMixerInfo() { return MIXER_INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[]{LINE_INFO}; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return info.matches(LINE_INFO);
        }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("line not supported: " + info);
            }
            return new ToneLine();
        }

        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        @Override public Line[] getSourceLines() { return new Line[0]; }
        /**
         * This is always empty in this stub, whereas Mixer reports the target lines currently open
         * on it.
         */
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
        @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        /**
         * Open state is not tracked here: open and close do nothing and isOpen is always true,
         * unlike Java Sound, where it follows open and close.
         */
        @Override public void open() { }
        @Override public void close() { }
        @Override public boolean isOpen() { return true; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        /**
         * Listeners are dropped here and on the line below, so no LineEvents are ever sent, unlike
         * Java Sound lines, which report open, close, start and stop.
         */
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }

    /** The capture line: hands out the source, looping, no faster than real time. */
    private static final class ToneLine implements TargetDataLine {
        private short[] samples;
        private volatile boolean open;
        private volatile boolean running;
        private long startNanos;
        private long framesRead;
        private int bufferSize = 44100;

        @Override
        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (!FORMAT.matches(format)) {
                throw new LineUnavailableException("only " + FORMAT + " is supported");
            }
            this.samples = source();
            this.bufferSize = bufferSize;
            open = true;
        }

        @Override public void open(AudioFormat format) throws LineUnavailableException { open(format, 44100); }
        @Override public void open() throws LineUnavailableException { open(FORMAT); }

        @Override
        public int read(byte[] b, int off, int len) {
            if (!running) {
                return 0;
            }
            // A len that is not a whole number of 4-byte frames is silently cut down to whole
            // frames, where TargetDataLine.read throws IllegalArgumentException.
            int frames = len / 4;
            // Wait until real time has produced these frames.
            long dueNanos = startNanos + (framesRead + frames) * 1_000_000_000L / 44100;
            long wait = dueNanos - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
            if (!running) {
                return 0;
            }
            for (int i = 0; i < frames; i++) {
                short sample = samples[(int) ((framesRead + i) % samples.length)];
                for (int channel = 0; channel < 2; channel++) {
                    b[off + i * 4 + channel * 2] = (byte) sample;
                    b[off + i * 4 + channel * 2 + 1] = (byte) (sample >> 8);
                }
            }
            framesRead += frames;
            return frames * 4;
        }

        @Override
        public void start() {
            if (!running) {
                startNanos = System.nanoTime() - framesRead * 1_000_000_000L / 44100;
                running = true;
            }
        }

        @Override public void stop() { running = false; }
        @Override public void close() { running = false; open = false; }
        @Override public boolean isOpen() { return open; }
        @Override public boolean isRunning() { return running; }
        @Override public boolean isActive() { return running; }
        @Override public AudioFormat getFormat() { return FORMAT; }
        @Override public int getBufferSize() { return bufferSize; }
        /**
         * This is always 0, unlike TargetDataLine, which reports how many captured bytes can be
         * read without blocking. Drain and flush also do nothing here.
         */
        @Override public int available() { return 0; }
        @Override public void drain() { }
        @Override public void flush() { }
        @Override public int getFramePosition() { return (int) framesRead; }
        @Override public long getLongFramePosition() { return framesRead; }
        @Override public long getMicrosecondPosition() { return framesRead * 1_000_000L / 44100; }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        @Override public Line.Info getLineInfo() { return LINE_INFO; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }
}
