package com.dragonminez.champions.dragon;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * A client-only sound instance for the Shenlong cinematic score. The stream is skipped forward so
 * playback lines up with the ritual time, and the cue fades out when asked to.
 */
public final class ShenlongCinematicMusic extends AbstractTickableSoundInstance {

    /**
     * Only one cue is tracked; begin replaces it and finish clears it only if it is still this
     * instance.
     */
    private static ShenlongCinematicMusic current;

    private final float joinedAt;        // presentation ritual time when play began
    private float outAt = -1;            // presentation ritual time the fade to 0 starts (-1 = no fade)
    private float outLength = 2.5F;

    private ShenlongCinematicMusic(SoundEvent event, float now) {
        super(event, SoundSource.RECORDS, SoundInstance.createUnseededRandom());
        this.joinedAt = now;
        this.looping = false;
        // Relative at the origin with no attenuation, so the cue plays at the listener wherever
        // the player stands.
        this.relative = true;
        this.attenuation = Attenuation.NONE;
        this.x = this.y = this.z = 0;
        this.delay = 0;
        // Starts silent; tick supplies the fade-in.
        this.volume = 0;
    }

    /** Stops the menu music and starts the cue, if the ritual time is still inside its window. */
    static void begin() {
        // Any earlier cue is stopped at once before a new one can start.
        fadeOut(0);
        ResourceLocation id = ResourceLocation.tryParse("dragonminez:menu_music_16");
        float t = now();
        // No cue outside ritual time [0, 24.1); the 24.1 matches the safety fade in tick.
        if (id == null || t < 0 || t >= 24.1F) return;
        Minecraft.getInstance().getMusicManager().stopPlaying();
        current = new ShenlongCinematicMusic(SoundEvent.createVariableRangeEvent(id), t);
        Minecraft.getInstance().getSoundManager().play(current);
    }

    /** Fade out over {@code fadeLength} ritual seconds; stops at once when it is not positive. */
    static void fadeOut(float fadeLength) {
        if (current == null) return;
        if (fadeLength <= 0) {
            Minecraft.getInstance().getSoundManager().stop(current);
            current = null;
            return;
        }
        float t = now();
        // A new fade only replaces an active one if it ends sooner. With outAt 10 and length 2.5
        // (ends 12.5), a request at t = 11 of length 2 ends 13 and is ignored.
        if (current.outAt < 0 || t + fadeLength < current.outAt + current.outLength) {
            current.outAt = t;
            current.outLength = fadeLength;
        }
    }

    static boolean playing() {
        if (current == null) return false;
        // A missed or refused start must not become an eternal invisible cinematic.
        if (now() - current.joinedAt > 2F && !Minecraft.getInstance().getSoundManager().isActive(current)) {
            current = null;
            return false;
        }
        return true;
    }

    private static float now() {
        return (float) ManagedDragonPresentation.ritualSeconds();
    }

    @Override
    public boolean canPlaySound() { return true; }

    @Override
    public void tick() {
        float t = now();
        // Negative ritual time means the ritual is over, so the cue ends.
        if (t < 0) { finish(); return; }

        // Gentle attack, level held until a fade-out takes over near the end.
        float v = 0.7F;
        v *= smoother((t - joinedAt) / 1.2F);
        // Quadratic fall from 24.1 s reaches silence at 26.6 s, the same limit as the finish check
        // below.
        v *= down(t, 24.1F, 2.5F);   // safety end for the clip
        // outAt = -1 makes down return 1, so no fade applies.
        v *= down(t, outAt, outLength);
        this.volume = Math.max(0, v);

        if (t > 26.6F
                || (outAt >= 0 && t > outAt + outLength)) {
            finish();
        }
    }

    private void finish() {
        stop();
        if (current == this) current = null;
    }

    /**
     * Quadratic fall-off: halfway through d gives 0.25.
     */
    private static float down(float t, float t0, float d) {
        if (t0 < 0 || t <= t0) return 1F;
        float u = Math.min(1F, (t - t0) / d);
        return (1 - u) * (1 - u);
    }

    /**
     * Smootherstep with zero slope at both ends: 0.5 gives 0.5.
     */
    private static float smoother(float x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * x * (x * (x * 6 - 15) + 10);
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean looping) {
        return library.getStream(sound.getPath(), looping).thenApply(this::seek);
    }

    /**
     * Skips the stream forward to 17.18 s plus the current ritual time (plus 0.05 s), so the first
     * audible sample matches where the cue should be. Bounded so an unknown format can't stall startup.
     */
    private AudioStream seek(AudioStream in) {
        try {
            AudioFormat f = in.getFormat();
            int frame = Math.max(1, f.getFrameSize());
            long skipped = 0;
            // Skipping stops within 256 frames of the target instead of chasing an exact byte.
            final long pad = frame * 256L;          // 256-frame tolerance
            ByteBuffer rest = null;
            // Caps the loop at 200000 reads or adjustments.
            for (int guard = 0; guard < 200000; guard++) {
                // Recomputed every pass because ritual time advances while reading; truncated to
                // whole frames. Example: 48000 Hz with 4-byte frames at time 0 gives about 3.3 MB.
                long want = (long) ((17.18F + Math.max(0, now()) + 0.05F)
                        * f.getSampleRate()) * frame;
                long left = want - skipped;
                // A leftover from the previous read is consumed, or trimmed again if the target
                // now falls inside it.
                if (rest != null) {
                    if (left <= pad) break;
                    if (left < rest.remaining()) {
                        // Cut is rounded down to a frame boundary so samples stay aligned.
                        int cut = (int) (left - left % frame);
                        rest.position(rest.position() + cut);
                        skipped += cut;
                        // Slicing makes the first kept byte position 0.
                        rest = rest.slice();
                        break;
                    }
                    skipped += rest.remaining();
                    rest = null;
                    continue;
                }
                if (left <= pad) break;
                ByteBuffer b = in.read(65536);
                // When the stream runs out before the target, the stream is returned unwrapped.
                if (b == null || !b.hasRemaining()) return in;     // stream ended before the target
                if (b.remaining() > left) {
                    int cut = (int) (left - left % frame);
                    b.position(b.position() + cut);
                    skipped += cut;
                    rest = b.slice();
                } else {
                    skipped += b.remaining();
                }
            }
            ByteBuffer first = rest;
            // The wrapper hands out the trimmed leftover once, then reads straight from the
            // source.
            return new AudioStream() {
                private ByteBuffer head = first;

                @Override public AudioFormat getFormat() { return in.getFormat(); }

                @Override
                public ByteBuffer read(int size) throws IOException {
                    if (head != null && head.hasRemaining()) {
                        ByteBuffer b = head;
                        head = null;
                        return b;
                    }
                    return in.read(size);
                }

                @Override public void close() throws IOException { in.close(); }
            };
        } catch (IOException e) {
            return in;                              // read failed: hand the stream back as it is
        }
    }
}
