/*
 * Plays the cinematic's music track as a client sound whose volume is recomputed every tick from
 * the ritual clock in ManagedDragonPresentation. The static current tracks a single instance.
 * begin replaces any previous instance, fadeOut schedules or forces its end, and playing reports
 * whether it is still alive. Each tick fades in over 1.2 s and fades out from 24.1 s or from a
 * requested early fade, ending the sound when a fade completes. When the sound engine opens the
 * audio, the stream is advanced so playback matches the current ritual time.
 */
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

public final class ShenlongCinematicMusic extends AbstractTickableSoundInstance {
    /**
     * The tracked instance; finish and the static methods clear it.
     */
    private static ShenlongCinematicMusic current;

    /**
     * Ritual time when this instance started, the reference for the fade-in and for the 2 s grace
     * period in playing.
     */
    private final float joinedAt;
    /**
     * Start of an early fade-out, negative while none is scheduled; outLength is its duration in
     * seconds.
     */
    private float outAt = -1.0F;
    private float outLength = 2.5F;

    private ShenlongCinematicMusic(final SoundEvent event, final float joinedAt) {
        super(event, SoundSource.RECORDS, SoundInstance.m_235150_());
        this.joinedAt = joinedAt;
        this.f_119578_ = false;
        this.f_119582_ = true;
        // With no attenuation the track plays at the same level wherever the player is; the volume
        // field starts at 0 and is set each tick.
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        this.f_119577_ = 0.0;
        this.f_119576_ = 0.0;
        this.f_119575_ = 0.0;
        this.f_119579_ = 0;
        this.f_119573_ = 0.0F;
    }

    static void begin() {
        // Any earlier instance is stopped at once. Nothing starts if the ritual clock is negative
        // or has already reached 24.1 s, where the ritual fade begins.
        fadeOut(0.0F);
        final ResourceLocation id = ResourceLocation.m_135820_("dragonminez:menu_music_16");
        final float t = now();
        if (id == null || t < 0.0F || t >= 24.1F) {
            return;
        }
        final Minecraft minecraft = Minecraft.m_91087_();
        // Stop the background music so it does not overlap the cinematic track.
        minecraft.m_91397_().m_120186_();
        current = new ShenlongCinematicMusic(SoundEvent.m_262824_(id), t);
        minecraft.m_91106_().m_120367_(current);
    }

    /**
     * A zero or negative duration stops the sound immediately.
     */
    static void fadeOut(final float seconds) {
        if (current == null) {
            return;
        }
        if (seconds <= 0.0F) {
            Minecraft.m_91087_().m_91106_().m_120399_(current);
            current = null;
            return;
        }

        final float t = now();
        // A new fade replaces a scheduled one only if it ends sooner. For example, a fade ending
        // at 20 s is kept against a 3 s request made at 18 s, which would end at 21 s.
        if (current.outAt < 0.0F || t + seconds < current.outAt + current.outLength) {
            current.outAt = t;
            current.outLength = seconds;
        }
    }

    static boolean playing() {
        if (current == null) {
            return false;
        }

        // For the first 2 s after starting, the instance counts as playing even if the sound
        // engine does not report it yet. After that, an unreported sound is dropped from current.
        if (now() - current.joinedAt > 2.0F
                && !Minecraft.m_91087_().m_91106_().m_120403_(current)) {
            current = null;
            return false;
        }
        return true;
    }

    private static float now() {
        return (float) ManagedDragonPresentation.ritualSeconds();
    }

    @Override
    public boolean m_7784_() {
        // Starts at zero volume and fades in.
        return true;
    }

    @Override
    public void m_7788_() {
        final float t = now();
        // A negative ritual clock ends the sound.
        if (t < 0.0F) {
            finish();
            return;
        }

        final float fadeIn = smoother((t - joinedAt) / 1.2F);
        final float ritualFade = down(t, 24.1F, 2.5F);
        final float early = down(t, outAt, outLength);
        // Volume is 0.7 times the product of the three fades, e.g. 0.7*1*0.25*1=0.175 halfway
        // through the 2.5 s ritual fade.
        this.f_119573_ = Math.max(0.0F, 0.7F * fadeIn * ritualFade * early);

        // 26.6 s is 24.1 plus the 2.5 s fade, when the ritual fade reaches zero.
        if (t > 26.6F
                || (outAt >= 0.0F && t > outAt + outLength)) {
            finish();
        }
    }

    private void finish() {
        this.m_119609_();
        // Only clears current if it still points here, so an instance started later by begin stays
        // tracked.
        if (current == this) {
            current = null;
        }
    }

    /**
     * Quadratic fade from 1 to 0 over d seconds starting at t0; it returns 1 before t0 or when t0
     * is negative.
     */
    private static float down(final float t, final float t0, final float d) {
        if (t0 < 0.0F || t <= t0) {
            return 1.0F;
        }
        final float u = Math.min(1.0F, (t - t0) / d);
        return (1.0F - u) * (1.0F - u);
    }

    /**
     * Smootherstep 6u^5-15u^4+10u^3 on the clamped input, flat at both ends.
     */
    private static float smoother(final float x) {
        final float u = Math.max(0.0F, Math.min(1.0F, x));
        return u * u * u * (u * (u * 6.0F - 15.0F) + 10.0F);
    }

    @Override
    public CompletableFuture<AudioStream> getStream(final SoundBufferLibrary library, final Sound sound, final boolean looping) {
        return library.m_120204_(sound.m_119790_(), looping).thenApply(this::seek);
    }

    /**
     * Discards bytes until the position matches the ritual clock plus 17.18 s and a 0.05 s lead.
     * The target is recomputed on each pass because the clock keeps moving while reading. Being
     * within 256 frames counts as close enough. Cuts are rounded down to whole frames so samples
     * stay aligned. A partly used buffer's tail is kept in rest and handed out first by the
     * wrapper.
     */
    private AudioStream seek(final AudioStream input) {
        try {
            final AudioFormat f = input.m_6206_();
            final int frame = Math.max(1, f.getFrameSize());
            long skipped = 0;
            final long near = frame * 256L;
            ByteBuffer rest = null;

            for (int guard = 0; guard < 200000; guard++) {
                // E.g. at 2 s, 44100 Hz and 4-byte frames: 19.23*44100=848043 frames, so 3392172
                // bytes.
                final long want = (long) ((17.18F + Math.max(0.0F, now()) + 0.05F) * f.getSampleRate()) * frame;
                final long left = want - skipped;
                if (rest != null) {
                    if (left <= near) {
                        break;
                    }
                    // A kept buffer larger than the remaining gap is trimmed and becomes the new
                    // head; otherwise all of it counts as skipped.
                    if (left < rest.remaining()) {
                        final int cut = (int) (left - left % frame);
                        rest.position(rest.position() + cut);
                        skipped += cut;
                        rest = rest.slice();
                        break;
                    }
                    skipped += rest.remaining();
                    rest = null;
                    continue;
                }
                if (left <= near) {
                    break;
                }
                final ByteBuffer b = input.m_7118_(64 * 1024);
                // If the stream runs out first, it is returned unwrapped.
                if (b == null || !b.hasRemaining()) {
                    return input;
                }
                if (b.remaining() > left) {
                    final int cut = (int) (left - left % frame);
                    b.position(b.position() + cut);
                    skipped += cut;
                    rest = b.slice();
                } else {
                    skipped += b.remaining();
                }
            }

            final ByteBuffer first = rest;
            // The wrapper returns the kept remainder once, then passes reads, the format and close
            // to the underlying stream.
            return new AudioStream() {
                private ByteBuffer head = first;

                public AudioFormat m_6206_() {
                    return input.m_6206_();
                }

                public ByteBuffer m_7118_(final int size) throws IOException {
                    if (head != null && head.hasRemaining()) {
                        final ByteBuffer b = head;
                        head = null;
                        return b;
                    }
                    return input.m_7118_(size);
                }

                public void close() throws IOException {
                    input.close();
                }
            };
        } catch (final IOException ignored) {
            return input;
        }
    }
}
