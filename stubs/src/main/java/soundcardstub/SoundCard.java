// Stand-in for the computer's sound card: a Java Sound mixer whose lines take PCM at the pace a card plays it, and count it.
package soundcardstub;

import java.util.concurrent.atomic.AtomicLong;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Registered in META-INF/services, so AudioSystem finds it like a card's driver. Each line closed
 * prints {@code [soundcard] <bytes> byte PCM, <seconds> s, picco <peak>%} (the peak of the 16-bit
 * samples, so a volume change shows); {@link #bytesPlayed()} is the total over all lines.
 */
public final class SoundCard extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("PeldaLin sound card stand-in", "PeldaLin",
            "Counts the PCM it is given", "1") {};
    private static final AudioFormat.Encoding PCM = AudioFormat.Encoding.PCM_SIGNED;
    private static final int ANY = AudioSystem.NOT_SPECIFIED;
    private static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat[]{
            new AudioFormat(PCM, ANY, 16, ANY, ANY, ANY, false), new AudioFormat(PCM, ANY, 16, ANY, ANY, ANY, true),
            new AudioFormat(PCM, ANY, 8, ANY, ANY, ANY, false)}, ANY, ANY);
    private static final AtomicLong TOTAL = new AtomicLong();
    private static final Mixer MIXER = new CardMixer();

    public static long bytesPlayed() { return TOTAL.get(); }

    @Override public Mixer.Info[] getMixerInfo() { return new Mixer.Info[]{INFO}; }

    @Override public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO)) return MIXER;
        throw new IllegalArgumentException("not this card's mixer: " + info);
    }

    /** What Line asks of both the mixer and its lines, with nothing to control. */
    private abstract static class NoControls implements Line {
        /**
         * No gain or mute control is offered, as Java Sound's usual lines do, so a volume change
         * can only show in the samples and their printed peak.
         */
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no " + control); }
        /**
         * Listeners are dropped, so no OPEN, START, STOP or CLOSE LineEvent ever reaches a caller,
         * unlike Java Sound lines, which post them.
         */
        @Override public void addLineListener(LineListener listener) {}
        @Override public void removeLineListener(LineListener listener) {}
    }

    private static final class CardMixer extends NoControls implements Mixer {
        @Override public Mixer.Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[]{LINE}; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        // The asked-for info matches when this card offers its line class and all its formats.
        @Override public boolean isLineSupported(Line.Info info) { return info.matches(LINE); }
        @Override public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("not supported: " + info);
            return new CardLine();
        }
        // Any number of lines play at once: the card mixes them.
        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? ANY : 0; }
        /**
         * Open lines are not tracked, so this stays empty even while lines play, where the Mixer
         * contract lists the open source lines.
         */
        @Override public Line[] getSourceLines() { return new Line[0]; }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
        @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        /**
         * The mixer is always open: open and close do nothing here.
         */
        @Override public void open() {}
        @Override public void close() {}
        @Override public boolean isOpen() { return true; }
    }

    /**
     * Plays in real time: what was written is "played" as the clock runs at the format's byte
     * rate, and write blocks while more than a buffer's worth is waiting, as a card's line does.
     */
    private static final class CardLine extends NoControls implements SourceDataLine {
        private volatile boolean open, running;
        private AudioFormat format;
        private int bufferSize;
        private long written, startNanos, peak;

        @Override public void open(AudioFormat format, int bufferSize) {
            if (!LINE.isFormatSupported(format)) throw new IllegalArgumentException("unsupported format " + format);
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize : (int) (byteRate() / 2) / format.getFrameSize() * format.getFrameSize();
            written = peak = 0;
            startNanos = System.nanoTime();
            open = true;
            System.out.println("[soundcard] open " + format);
        }
        @Override public void open(AudioFormat format) { open(format, ANY); }
        @Override public void open() { open(new AudioFormat(44100f, 16, 2, true, false)); }

        @Override public synchronized int write(byte[] b, int off, int len) {
            if (!open) throw new IllegalStateException("line not open");
            if (len % format.getFrameSize() != 0) throw new IllegalArgumentException("not whole frames: " + len);
            long now = System.nanoTime();
            // Ran dry (or nothing yet): the card plays on from what comes now.
            if (played(now) >= written) startNanos = now - nanos(written);
            measure(b, off, len);
            written += len;
            TOTAL.addAndGet(len);
            waitUntil(startNanos + nanos(written - bufferSize));
            return len;
        }

        private double byteRate() { return format.getFrameRate() * format.getFrameSize(); }
        private long nanos(long bytes) { return (long) (bytes * 1e9 / byteRate()); }
        private long played(long now) { return Math.min(written, (long) ((now - startNanos) * byteRate() / 1e9)); }

        private void waitUntil(long nanoTime) {
            for (long left; open && (left = nanoTime - System.nanoTime()) > 0; ) {
                try {
                    Thread.sleep(Math.min(20, left / 1_000_000 + 1));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        private void measure(byte[] b, int off, int len) {
            if (format.getSampleSizeInBits() != 16) return;
            boolean big = format.isBigEndian();
            for (int i = off; i + 1 < off + len; i += 2) {
                int s = big ? (short) ((b[i] << 8) | (b[i + 1] & 0xFF)) : (short) ((b[i] & 0xFF) | (b[i + 1] << 8));
                peak = Math.max(peak, Math.abs(s));
            }
        }

        @Override public void drain() { waitUntil(startNanos + nanos(written)); }
        /**
         * Unlike a Java Sound flush, which discards queued data, this counts everything written as
         * already played, so those bytes stay in the line's count and in the total.
         */
        @Override public void flush() { startNanos = System.nanoTime() - nanos(written); }
        /**
         * start and stop only set the flag, and written data plays from the write on, where a Java
         * Sound line plays nothing and write blocks once the buffer fills until start.
         */
        @Override public void start() { running = true; }
        @Override public void stop() { running = false; }
        @Override public boolean isRunning() { return running; }
        @Override public boolean isActive() { return running; }
        @Override public AudioFormat getFormat() { return format; }
        @Override public int getBufferSize() { return bufferSize; }
        @Override public int available() { return (int) Math.max(0, bufferSize - (written - played(System.nanoTime()))); }
        @Override public int getFramePosition() { return (int) getLongFramePosition(); }
        @Override public long getLongFramePosition() { return open ? played(System.nanoTime()) / format.getFrameSize() : 0; }
        @Override public long getMicrosecondPosition() { return open ? (long) (getLongFramePosition() * 1e6 / format.getFrameRate()) : 0; }
        @Override public float getLevel() { return ANY; }
        @Override public Line.Info getLineInfo() { return LINE; }
        @Override public boolean isOpen() { return open; }

        @Override public void close() {
            if (!open) return;
            open = false;
            System.out.printf("[soundcard] %d byte PCM, %.1f s, picco %d%%%n", written, written / byteRate(), peak * 100 / 32767);
        }
    }
}
