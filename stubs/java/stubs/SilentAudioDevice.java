/*
 * Provides a Java Sound mixer whose source data lines discard what is written, while write sleeps
 * so that the bytes taken stay no more than a quarter second ahead of real-time playback counted
 * from start.
 */
package stubs;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the phone's loudspeaker, for machines with no sound card (tests and CI): a Java Sound mixer
 * whose output line takes audio at the pace a real one would and discards it, so MicroEmulator's MIDI
 * players play to their end and report endOfMedia (they send no started event). It offers no Clip, which WAV needs.
 */
public final class SilentAudioDevice extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "Discards audio at real-time pace", "1") { };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return new SilentMixer();
    }

    static class Base implements Line {
        boolean open;
        public Line.Info getLineInfo() { return new Line.Info(Line.class); }
        public void open() { open = true; }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException(String.valueOf(control)); }
        /**
         * Listeners are dropped, so no OPEN, START or STOP events reach them, unlike Java Sound
         * lines, which notify registered listeners.
         */
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    static final class SilentMixer extends Base implements Mixer {
        static final Line.Info OUT = new Line.Info(SourceDataLine.class);
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {OUT}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.getLineClass() == SourceDataLine.class; }
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) throw new LineUnavailableException(String.valueOf(info));
            return new SilentLine(info instanceof DataLine.Info && ((DataLine.Info) info).getFormats().length > 0
                    ? ((DataLine.Info) info).getFormats()[0] : new AudioFormat(44100, 16, 2, true, false));
        }
        public int getMaxLines(Line.Info info) { return AudioSystemUnlimited; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        static final int AudioSystemUnlimited = -1;
    }

    /** An output line that consumes bytes no faster than its format plays them. */
    static final class SilentLine extends Base implements SourceDataLine {
        private AudioFormat format;
        private int bufferSize;
        private long written, startNanos;
        private boolean running;

        SilentLine(AudioFormat format) { this.format = format; }

        public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }
        public void open() { open(format, AudioSystemBuffer(format)); }
        public void open(AudioFormat f) { open(f, AudioSystemBuffer(f)); }
        public void open(AudioFormat f, int size) { format = f; bufferSize = size; written = 0; open = true; }
        private static int AudioSystemBuffer(AudioFormat f) { return (int) (f.getFrameRate() * f.getFrameSize() / 4); }
        public synchronized void start() { if (!running) { running = true; startNanos = System.nanoTime() - played() ; } }
        public synchronized void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        /**
         * Always reports the whole buffer as free, whereas a real line reports only the unfilled
         * space.
         */
        public int available() { return bufferSize; }
        /**
         * Returns at once, whereas SourceDataLine.drain blocks until the queued data has played.
         */
        public void drain() { }
        public void flush() { }
        public int getFramePosition() { return (int) getLongFramePosition(); }
        public long getLongFramePosition() { return written / Math.max(1, format.getFrameSize()); }
        public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1000000L / format.getFrameRate()); }
        public float getLevel() { return AudioSystemNotSpecified; }
        static final float AudioSystemNotSpecified = -1;

        private long played() { return (long) (written * 1e9 / (format.getFrameRate() * format.getFrameSize())); }

        public int write(byte[] b, int off, int len) {
            if (!open) throw new IllegalStateException("line not open");
            synchronized (this) {
                if (!running) start();
                written += len - len % Math.max(1, format.getFrameSize());
            }
            long ahead = startNanos + played() - System.nanoTime() - 250000000L;
            if (ahead > 0) {
                try { Thread.sleep(ahead / 1000000L, (int) (ahead % 1000000L)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            return len;
        }
    }
}
