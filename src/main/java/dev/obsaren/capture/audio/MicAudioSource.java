/*
 * Supplies MicAudioSourceBase with microphone lines from Java Sound. It lists capture-capable
 * mixers for a device picker and, at start, opens either the configured mixer or the system
 * default for whichever format the base class is trying. Input gain comes from the microphone
 * volume setting.
 */
package dev.obsaren.capture.audio;

import dev.obsaren.config.TgConfig;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/** Microphone capture backed by {@link javax.sound.sampled.TargetDataLine}. */
public class MicAudioSource extends MicAudioSourceBase {

    /** Names of mixers, in system order, that advertise a capture line in at
     *  least one of {@link #CANDIDATE_FORMATS}. */
    public static List<String> availableDeviceNames() {
        List<String> result = new ArrayList<>();
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            try {
                // A mixer that throws while being queried is left out instead of failing the whole
                // list.
                if (supportsCapture(AudioSystem.getMixer(info))) result.add(info.getName());
            } catch (Exception ignored) {}
        }
        return result;
    }

    private static boolean supportsCapture(Mixer mixer) {
        for (AudioFormat format : CANDIDATE_FORMATS) {
            if (mixer.isLineSupported(new DataLine.Info(TargetDataLine.class, format))) return true;
        }
        return false;
    }

    /**
     * A setting of 150 gives the base class a gain of 1.5.
     */
    @Override protected int volumePercent() { return TgConfig.get().micVolume; }

    @Override
    protected TargetDataLine openLine(AudioFormat format) throws Exception {
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
        String selected = TgConfig.get().microphoneDevice;
        // A named device is matched by exact mixer name, and the first match wins. If it is
        // missing or lacks the format, this throws instead of falling back, so the base class
        // tries its next candidate format and finally reports the first failure.
        if (!selected.isBlank()) {
            for (Mixer.Info candidateInfo : AudioSystem.getMixerInfo()) {
                if (selected.equals(candidateInfo.getName())) {
                    Mixer mixer = AudioSystem.getMixer(candidateInfo);
                    if (mixer.isLineSupported(info)) return (TargetDataLine) mixer.getLine(info);
                    throw new IllegalStateException("Selected microphone does not support this capture format: " + selected);
                }
            }
            throw new IllegalStateException("Selected microphone is disconnected: " + selected);
        }
        // With no selection, the system default line is tried first, then the first mixer in
        // system order that supports the format.
        if (AudioSystem.isLineSupported(info)) {
            return (TargetDataLine) AudioSystem.getLine(info);
        }
        for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
            try {
                Mixer mixer = AudioSystem.getMixer(mixerInfo);
                if (!mixer.isLineSupported(info)) continue;
                return (TargetDataLine) mixer.getLine(info);
            } catch (Exception ignored) {}
        }
        // Yields messages such as "No microphone supports 44100 Hz stereo 16-bit".
        throw new IllegalStateException("No microphone supports " + (int) format.getSampleRate()
                + " Hz " + (format.getChannels() == 1 ? "mono" : "stereo") + " 16-bit");
    }
}
