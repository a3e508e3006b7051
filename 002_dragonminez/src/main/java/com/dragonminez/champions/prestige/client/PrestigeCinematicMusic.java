/*
 * Plays one streamed music track for a prestige cinematic session and shapes its level on each
 * update from the session's age. The level combines a smootherstep fade-in over the first second,
 * a fade-out that ends at 14 s, and shorter fades started by skip or a soft stop. One static
 * instance, current, is shared by begin, skip, stopAll, playing and the instance's own update,
 * which clears it when its fade ends. When the stream opens, it is fast-forwarded to match the
 * session's elapsed time. While playing() is true, the event handler drops other MUSIC-source
 * sounds.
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

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class PrestigeCinematicMusic extends AbstractTickableSoundInstance {

    /**
     * The only instance in play, or null. It is replaced by begin and cleared by a hard stop, by
     * playing() once the sound falls silent, or by the instance when it finishes.
     */
    private static PrestigeCinematicMusic current;

    private final PrestigeCinematicClient.Session session;
    /**
     * skipAt and cutAt hold the session time in seconds when a skip or soft cut was asked for; -1
     * means not asked.
     */
    private float skipAt = -1.0F;
    private float cutAt = -1.0F;

    private PrestigeCinematicMusic(PrestigeCinematicClient.Session session, SoundEvent event) {
        super(event, SoundSource.RECORDS, SoundInstance.m_235150_());
        this.session = session;
        this.f_119578_ = false;
        this.f_119582_ = true;
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        this.f_119577_ = 0.0;
        this.f_119576_ = 0.0;
        this.f_119575_ = 0.0;
        this.f_119579_ = 0;
        this.f_119573_ = 0.0F;
    }

    static void begin(PrestigeCinematicClient.Session session) {
        // A hard stop of any earlier instance comes first, so two cinematic tracks never overlap.
        stopAll(false);
        ResourceLocation id = ResourceLocation.m_135820_("dragonminez:menu_music_37");
        // If the id is null, nothing starts and current stays null after the stop above.
        if (id == null) {
            return;
        }
        current = new PrestigeCinematicMusic(session, SoundEvent.m_262824_(id));
        Minecraft.m_91087_().m_91397_().m_120186_();
        Minecraft.m_91087_().m_91106_().m_120367_(current);
    }

    /** Inicia la rampa de salida del audio. */
    static void skip() {
        // Only the first skip is recorded, so repeated calls do not push the fade later.
        if (current != null && current.skipAt < 0.0F) {
            current.skipAt = current.seconds();
        }
    }

    /**
     * El corte suave programa un desvanecimiento corto del volumen; el corte duro
     * detiene el sonido y lo descarta.
     */
    static void stopAll(boolean suave) {
        if (current == null) {
            return;
        }
        if (suave) {
            // A second soft stop keeps the first cut time, so the 0.3 s fade does not restart.
            if (current.cutAt < 0.0F) {
                current.cutAt = current.seconds();
            }
        } else {
            // A hard stop removes the sound at once and skips any fade.
            Minecraft.m_91087_().m_91106_().m_120399_(current);
            current = null;
        }
    }

    /** Si la musica del cinematic sigue sonando. */
    static boolean playing() {
        if (current == null) {
            return false;
        }
        // Pasados dos segundos sin sonar, se da por terminada.
        if (current.seconds() > 2.0F
                && !Minecraft.m_91087_().m_91106_().m_120403_(current)) {
            current = null;
            return false;
        }
        return true;
    }

    /**
     * Divides the session age by 20, so age 50 gives 2.5.
     */
    private float seconds() {
        return session.age() / 20.0F;
    }

    @Override
    public boolean m_7784_() {
        // Puede empezar con volumen 0.
        return true;
    }

    @Override
    public void m_7788_() {
        // Multiplies four factors, each in [0,1]. At t = 12.75 with no skip or cut, smoother gives
        // 1, and down(12.75, 11.5, 2.5) has u = 0.5, so the result is 0.25.
        float t = seconds();
        // Entrada suave, salida al final y desvanecimientos por salto o corte.
        this.f_119573_ = Math.max(0.0F, 1.0F * smoother(t / 1.0F)
                * down(t, 11.5F, 2.5F)
                * down(t, skipAt, 1.2F)
                * down(t, cutAt, 0.3F));
        // Termina al pasar 14 s o al acabar un desvanecimiento.
        boolean done = t > 14.0F
                || (skipAt >= 0.0F && t > skipAt + 1.2F)
                || (cutAt >= 0.0F && t > cutAt + 0.3F);
        if (done) {
            // current is cleared only if it still points here, so an old instance finishing does
            // not forget a newer one that begin started.
            this.m_119609_();
            if (current == this) {
                current = null;
            }
        }
    }

    /**
     * Gives 1 until t0, or always when t0 is negative (unset). After that it gives (1-u)^2, where
     * u rises linearly to 1 over d seconds. With t0 = 2, d = 1.2 and t = 2.6, u is 0.5 and the
     * factor is 0.25.
     */
    private static float down(float t, float t0, float d) {
        if (t0 < 0.0F || t <= t0) {
            return 1.0F;
        }
        float u = Math.min(1.0F, (t - t0) / d);
        return (1.0F - u) * (1.0F - u);
    }

    /** Curva de entrada suave (smootherstep). */
    private static float smoother(float x) {
        // Clamps x and evaluates 6x^5 - 15x^4 + 10x^3, which is flat at both ends; 0.5 maps to
        // 0.5.
        x = Math.max(0.0F, Math.min(1.0F, x));
        return x * x * x * (x * (x * 6.0F - 15.0F) + 10.0F);
    }

    /**
     * Abre el stream y lo adelanta hasta el punto que corresponde al tiempo de la sesion.
     */
    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean looping) {
        return library.m_120204_(sound.m_119790_(), looping).thenApply(this::seek);
    }

    private AudioStream seek(AudioStream in) {
        try {
            AudioFormat format = in.m_6206_();
            // The frame size is at least 1, so the modulo by frame below never divides by zero.
            int frame = Math.max(1, format.getFrameSize());
            long skipped = 0L;
            // Skipping stops within 256 frames of the target, so playback may start up to that far
            // early.
            long near = frame * 256L;
            ByteBuffer rest = null;
            for (int guard = 0; guard < 200_000; guard++) {
                // The target is recomputed on each pass from the current session time plus 25.82 s
                // and 0.05 s, then converted to bytes. At 1 s, 44,100 Hz and 4-byte frames, this
                // is about 4,739,868 bytes.
                long want = (long) ((25.82F + seconds() + 0.05F) * format.getSampleRate()) * frame;
                long left = want - skipped;
                // A tail kept from an over-long block is consumed first, because the target may
                // have grown while earlier blocks were read.
                if (rest != null) {
                    if (left <= near) {
                        break;
                    }
                    if (left < rest.remaining()) {
                        // The cut is rounded down to a whole frame, so the kept bytes start on a
                        // frame boundary.
                        int cut = (int) (left - (left % frame));
                        rest.position(rest.position() + cut);
                        skipped += cut;
                        rest = rest.slice();
                        break;
                    }
                    skipped += rest.remaining();
                    rest = null;
                } else {
                    if (left <= near) {
                        break;
                    }
                    ByteBuffer b = in.m_7118_(65536);
                    // If the stream ends early, the stream is returned as read so far, with no
                    // wrapper.
                    if (b == null || !b.hasRemaining()) {
                        return in;
                    }
                    // A block that passes the target is cut at the frame-aligned offset, and its
                    // tail is kept for playback.
                    if (b.remaining() > left) {
                        int cut = (int) (left - (left % frame));
                        b.position(b.position() + cut);
                        skipped += cut;
                        rest = b.slice();
                    } else {
                        skipped += b.remaining();
                    }
                }
            }
            ByteBuffer first = rest;
            return new AudioStream() {
                private ByteBuffer head = first;

                @Override
                public AudioFormat m_6206_() {
                    return in.m_6206_();
                }

                @Override
                public ByteBuffer m_7118_(int size) throws IOException {
                    // The kept tail is returned once, whatever size is asked for; reads after that
                    // go to the underlying stream.
                    if (head != null && head.hasRemaining()) {
                        ByteBuffer b = head;
                        head = null;
                        return b;
                    }
                    return in.m_7118_(size);
                }

                @Override
                public void close() throws IOException {
                    in.close();
                }
            };
        } catch (IOException e) {
            // On a read error, the stream is returned without the wrapper.
            return in;
        }
    }

    /**
     * Mientras suena esta musica, se anula la musica vanilla.
     */
    @SubscribeEvent
    public static void silenceVanilla(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        // Only MUSIC-source sounds other than this class are dropped. Calling playing() here can
        // also clear a finished instance.
        if (sound != null && playing()
                && sound.m_8070_() == SoundSource.MUSIC
                && !(sound instanceof PrestigeCinematicMusic)) {
            event.setSound(null);
        }
    }
}
