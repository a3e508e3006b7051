/*
 * Plays one music track during the prestige cinematic, with its volume driven by the session's age
 * in seconds. There is a smooth fade-in, a quadratic fade over the final 2.5 of 14 seconds, and
 * separate quicker fades when the cinematic is skipped or cut. The decoded stream is skipped ahead
 * so playback lines up with the time already elapsed. While the track plays, every other sound in
 * the MUSIC category is cancelled. A single static instance is current, replaced by begin and
 * cleared when it stops or ends.
 */
package com.dragonminez.champions.prestige.client;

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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "dragonminez")
public final class PrestigeCinematicMusic extends AbstractTickableSoundInstance {

    private static final String MUSIC_UID = "dragonminez:menu_music_37";

    private static final float RAMP = 1.0F;

    private static final float TAIL_S = 2.5F;

    private static final float MAX_SECONDS = 14.0F;

    private static final float SKIP_FADE = 1.2F;

    private static final float CUT_FADE = 0.3F;

    private static final float SYNC_PAST_S = 0.05F;

    private static final long SYNC_EXTRA = 256L;

    private static final int PCM_CHUNK = 65536;

    private static PrestigeCinematicMusic current;

    private final PrestigeCinematicClient.Session session;

    private float skipAt = -1F;
    private float cutAt = -1F;

    private PrestigeCinematicMusic(PrestigeCinematicClient.Session session, SoundEvent soundEvent) {
        super(soundEvent, SoundSource.RECORDS, SoundInstance.m_235150_());
        this.session = session;
        // The track starts at zero volume, does not loop, and plays at the listener with no
        // distance falloff, so the tick alone controls loudness.
        this.f_119578_ = false;
        this.f_119582_ = true;
        this.f_119580_ = Attenuation.NONE;
        this.f_119577_ = 0D;
        this.f_119576_ = 0D;
        this.f_119575_ = 0D;
        this.f_119579_ = 0;
        this.f_119573_ = 0F;
    }

    static void begin(PrestigeCinematicClient.Session session) {
        // Any earlier instance is stopped at once, and the background music is stopped before the
        // new track plays.
        stopAll(false);
        ResourceLocation uid = ResourceLocation.m_135820_(MUSIC_UID);
        if (uid == null) {
            return;
        }
        current = new PrestigeCinematicMusic(session, SoundEvent.m_262824_(uid));
        Minecraft.m_91087_().m_91397_().m_120186_();
        Minecraft.m_91087_().m_91106_().m_120367_(current);
    }

    static void skip() {
        // Only the first skip is recorded, and later calls leave the fade timing as it is.
        if (current != null && current.skipAt < 0F) {
            current.skipAt = current.seconds();
        }
    }

    static void stopAll(boolean viaFade) {
        if (current == null) {
            return;
        }
        if (viaFade) {
            if (current.cutAt < 0F) {
                current.cutAt = current.seconds();
            }
        } else {
            Minecraft.m_91087_().m_91106_().m_120399_(current);
            current = null;
        }
    }

    static boolean playing() {
        if (current == null) {
            return false;
        }
        // For the first 2 seconds the track counts as playing; after that, if the sound manager no
        // longer reports it active, current is cleared.
        if (current.seconds() > 2F && !Minecraft.m_91087_().m_91106_().m_120403_(current)) {
            current = null;
            return false;
        }
        return true;
    }

    private float seconds() {
        // Session age is in ticks, and 20 ticks make one second.
        return this.session.age() / 20F;
    }

    @Override
    public boolean m_7784_() {
        // Allows the sound to start while its volume is still zero.
        return true;
    }

    @Override
    public void m_7788_() {
        float t = seconds();
        // Volume is the fade-in multiplied by three fade-outs. At t=0.5 the fade-in is 0.5, and at
        // t=12.75 the tail factor is (1-0.5)^2 = 0.25.
        this.f_119573_ = Math.max(0F, RAMP * smoother(t / RAMP) * down(t, MAX_SECONDS - TAIL_S, TAIL_S)
                * down(t, skipAt, SKIP_FADE) * down(t, cutAt, CUT_FADE));

        // Stops after 14 seconds or once a skip or cut fade has finished, and clears current only
        // if begin has not already replaced this instance.
        boolean ended = t > MAX_SECONDS
                || (skipAt >= 0F && t > skipAt + SKIP_FADE)
                || (cutAt >= 0F && t > cutAt + CUT_FADE);
        if (ended) {
            m_119609_();
            if (current == this) {
                current = null;
            }
        }
    }

    private static float down(float t, float at, float dur) {
        // Returns 1 while no fade is set or it has not begun, then falls quadratically to 0 over
        // dur and stays there.
        if (at < 0F || t <= at) {
            return 1F;
        }
        float k = Math.min(1F, (t - at) / dur);
        return (1F - k) * (1F - k);
    }

    private static float smoother(float x) {
        x = Math.max(0F, Math.min(1F, x));
        // Clamped 6x^5-15x^4+10x^3, going from 0 at x=0 to 1 at x=1 with flat ends.
        return x * x * x * (x * (x * 6F - 15F) + 10F);
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers,
            Sound sound, boolean looping) {
        return buffers.m_120204_(sound.m_119790_(), looping).thenApply(this::seek);
    }

    // Skips the decoded stream ahead so the track lines up with the cinematic's elapsed time.
    private AudioStream seek(AudioStream in) {
        try {
            AudioFormat format = in.m_6206_();
            int frame = Math.max(1, format.getFrameSize());
            long done = 0L;
            // Skipping stops once the remaining gap is 256 frames or less.
            long floor = (long) frame * SYNC_EXTRA;
            ByteBuffer head = null;
            // Caps the number of passes at 200000 so the loop always ends.
            for (int guard = 0; guard < 200_000; guard++) {
                // The byte target is recomputed on every pass from the current session age. At age
                // 0 with 44100 Hz and 4-byte frames it is about 1140867 frames, or 4563468 bytes.
                long target = (long) ((25.82F + seconds() + SYNC_PAST_S) * format.getSampleRate()) * frame;
                long toSkip = target - done;
                if (head != null) {
                    if (toSkip <= floor) {
                        break;
                    }
                    if (toSkip < head.remaining()) {
                        // Rounds the gap down to whole frames, so 1003 bytes with 4-byte frames
                        // advances 1000.
                        int snap = (int) (toSkip - toSkip % frame);
                        head.position(head.position() + snap);
                        done += snap;
                        head = head.slice();
                        break;
                    }
                    // A leftover chunk smaller than the gap is consumed whole, and the loop reads
                    // a fresh chunk next.
                    done += head.remaining();
                    head = null;
                } else {
                    if (toSkip <= floor) {
                        break;
                    }
                    ByteBuffer chunk = in.m_7118_(PCM_CHUNK);
                    if (chunk == null || !chunk.hasRemaining()) {
                        // At end of stream the original stream is returned without a wrapper.
                        return in;
                    }
                    // If the chunk holds more than the gap, its tail becomes head, and a later
                    // pass may advance into it again if the target has grown.
                    if (chunk.remaining() > toSkip) {
                        int snap = (int) (toSkip - toSkip % frame);
                        chunk.position(chunk.position() + snap);
                        done += snap;
                        head = chunk.slice();
                    } else {
                        done += chunk.remaining();
                    }
                }
            }
            ByteBuffer start = head;
            // Hands out the leftover partial chunk first, then reads straight from the underlying
            // stream.
            return new AudioStream() {
                private ByteBuffer pending = start;

                @Override
                public AudioFormat m_6206_() {
                    return in.m_6206_();
                }

                @Override
                public ByteBuffer m_7118_(int want) throws IOException {
                    if (pending != null && pending.hasRemaining()) {
                        ByteBuffer out = pending;
                        pending = null;
                        return out;
                    }
                    return in.m_7118_(want);
                }

                @Override
                public void close() throws IOException {
                    in.close();
                }
            };
        } catch (IOException e) {
            // On a read error the original stream is returned, already advanced by whatever was
            // read.
            return in;
        }
    }

    @SubscribeEvent
    public static void silenceVanilla(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (sound == null || !playing()) {
            return;
        }
        // Only while the cinematic track is playing are other MUSIC-category sounds cancelled by
        // setting the event's sound to null.
        if (sound.m_8070_() == SoundSource.MUSIC && !(sound instanceof PrestigeCinematicMusic)) {
            event.setSound(null);
        }
    }
}
