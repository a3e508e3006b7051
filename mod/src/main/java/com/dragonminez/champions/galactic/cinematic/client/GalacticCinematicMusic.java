package com.dragonminez.champions.galactic.cinematic.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Trilha da cinemática. Toca como RECORDS e silencia a música vanilla enquanto toca; o seek alinha a faixa ao
 * relógio da sessão.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class GalacticCinematicMusic extends AbstractTickableSoundInstance {

    /** A faixa ativa, para silenciar a vanilla enquanto ela toca. */
    private static GalacticCinematicMusic current;

    private final GalacticCinematicClient.Sessao session;
    private float skipAt = -1f;
    /** Segundo em que a faixa foi cortada. */
    private float cutAt = -1f;
    /** Segundos do arquivo pulados além da idade da sessão. */
    private final float desde;
    /** Segundo em que a faixa acaba. */
    private final float fim;
    /** Duração do fade final. */
    private final float sai;

    /**
     * Phase 3 starts 6.55 s into the file. Each track runs past its session's fim
     * (21.45/11.2/27.45 s against 18.5/10.5/21.9 s) and fades out over sai seconds.
     */
    private GalacticCinematicMusic(GalacticCinematicClient.Sessao session, SoundEvent event) {
        super(event, SoundSource.RECORDS, SoundInstance.m_235150_());
        this.session = session;
        this.desde = session.fase == 3
                ? 6.55f : 0f;
        this.fim = session.fase == 1 ? 21.45f
                : session.fase == 3 ? 11.2f
                : 27.45f;
        this.sai = session.fase == 1 ? 1.0f
                : session.fase == 3 ? 1.6f : 4.0f;
        this.f_119578_ = false;
        this.f_119582_ = true;
        // Sem atenuação por distância.
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        // Listener-relative at the origin, with volume 0, so the fade-in starts from silence.
        this.f_119577_ = 0; this.f_119576_ = 0; this.f_119575_ = 0;
        this.f_119579_ = 0;
        this.f_119573_ = 0f;
    }

    static void begin(GalacticCinematicClient.Sessao s) {
        // A previous track is cut hard, not faded.
        stopAll(false);
        ResourceLocation id = ResourceLocation.m_135820_(
                s.fase == 1 ? "dragonminez:invasao_orbita"
                        : s.fase == 3 ? "dragonminez:invasao_abertura"
                        : "dragonminez:invasao_abertura");
        if (id == null) return;
        current = new GalacticCinematicMusic(s, SoundEvent.m_262824_(id));
        // Para a música vanilla antes de tocar a faixa.
        Minecraft.m_91087_().m_91397_().m_120186_();
        Minecraft.m_91087_().m_91106_().m_120367_(current);
    }

    /** Pular: começa o fade de 1,5 s. */
    static void skip() {
        // Only the first skip sets the fade start.
        if (current != null && current.skipAt < 0f) current.skipAt = current.seconds();
    }

    /** Suave faz um fade curto; senão para a faixa na hora. */
    static void stopAll(boolean suave) {
        if (current == null) return;
        if (suave) {
            // Only the first soft stop counts, so repeated calls do not restart the 0.3 s fade.
            if (current.cutAt < 0f) current.cutAt = current.seconds();
        } else {
            Minecraft.m_91087_().m_91106_().m_120399_(current);
            current = null;
        }
    }

    /** Faixa ainda tocando. */
    static boolean playing() {
        if (current == null) return false;
        // Após 2 s, se o som não está ativo, esquece a faixa.
        if (current.seconds() > 2.0f
                && !Minecraft.m_91087_().m_91106_().m_120403_(current)) {
            current = null;
            return false;
        }
        return true;
    }

    private float seconds() {
        return session.idade(); // mesmo relógio da sessão
    }

    @Override public boolean m_7784_() { return true; }

    @Override
    public void m_7788_() {
        float t = seconds();
        // Volume is the product of a 0.3 s smootherstep fade-in and three quadratic fade-outs. For
        // example, at t = 0.15 s the fade-in gives 0.5, and halfway through a fade-out gives 0.25.
        this.f_119573_ = Math.max(0f, smoother(t / 0.3f)
                * down(t, fim - sai, sai)
                * down(t, skipAt, 1.5f)
                * down(t, cutAt, 0.3f));
        boolean acabou = t > fim
                || (skipAt >= 0f && t > skipAt + 1.5f)
                || (cutAt >= 0f && t > cutAt + 0.3f);
        if (acabou) {
            m_119609_();
            // Clears current only if no newer track has replaced it.
            if (current == this) current = null;
        }
    }

    private static float down(float t, float t0, float d) {
        // A negative start means that fade is off.
        if (t0 < 0f || t <= t0) return 1f;
        float u = Math.min(1f, (t - t0) / d);
        return (1f - u) * (1f - u);
    }

    private static float smoother(float x) {
        x = Math.max(0f, Math.min(1f, x));
        // Maps 0 to 0 and 1 to 1, with 0.5 giving 0.5.
        return x * x * x * (x * (x * 6f - 15f) + 10f);
    }

    /** Abre o stream já posicionado no ponto atual da sessão. */
    @Override
    public java.util.concurrent.CompletableFuture<net.minecraft.client.sounds.AudioStream> getStream(
            net.minecraft.client.sounds.SoundBufferLibrary library,
            net.minecraft.client.resources.sounds.Sound sound, boolean looping) {
        return library.m_120204_(sound.m_119790_(), looping)
                .thenApply(this::seek);
    }

    /** Seek: a trilha chega já no ponto da sessão. Bytes sempre alinhados ao frame PCM. */
    private net.minecraft.client.sounds.AudioStream seek(net.minecraft.client.sounds.AudioStream in) {
        try {
            javax.sound.sampled.AudioFormat f = in.m_6206_();
            int frame = Math.max(1, f.getFrameSize());
            long skipped = 0;
            // Margem: perto o bastante do alvo para parar.
            long near = frame * 256L;
            java.nio.ByteBuffer rest = null;
            for (int guard = 0; guard < 200_000; guard++) {
                // Recomputed every pass because the session keeps aging while bytes are read. For
                // example, at 44100 Hz with 4-byte frames and about 2.05 s, the target is about
                // 361,620 bytes.
                long want = (long) ((seconds() + desde + 0.05f) * f.getSampleRate()) * frame;
                long left = want - skipped;
                if (rest != null) {
                    if (left <= near) break;
                    if (left < rest.remaining()) {
                        // Rounded down to whole frames, so playback stays sample-aligned.
                        int cut = (int) (left - left % frame);
                        rest.position(rest.position() + cut);
                        skipped += cut;
                        rest = rest.slice();
                        break;
                    }
                    skipped += rest.remaining();
                    rest = null;
                } else {
                    if (left <= near) break;
                    java.nio.ByteBuffer b = in.m_7118_(65_536);
                    // At end of stream, the stream is returned with no wrapper.
                    if (b == null || !b.hasRemaining()) return in; // stream vazio não passa por seek
                    if (b.remaining() > left) {
                        int cut = (int) (left - left % frame);
                        b.position(b.position() + cut);
                        skipped += cut;
                        rest = b.slice();
                    } else skipped += b.remaining();
                }
            }
            java.nio.ByteBuffer first = rest;
            // Serves the leftover slice once, then reads straight from the stream.
            return new net.minecraft.client.sounds.AudioStream() {
                private java.nio.ByteBuffer head = first;
                @Override public javax.sound.sampled.AudioFormat m_6206_() { return in.m_6206_(); }
                @Override public java.nio.ByteBuffer m_7118_(int size) throws java.io.IOException {
                    if (head != null && head.hasRemaining()) {
                        java.nio.ByteBuffer b = head;
                        head = null;
                        return b;
                    }
                    return in.m_7118_(size);
                }
                @Override public void close() throws java.io.IOException { in.close(); }
            };
        } catch (java.io.IOException e) {
            // Playback continues from wherever reading stopped.
            return in; // sem seek
        }
    }

    @SubscribeEvent
    public static void silenceVanilla(PlaySoundEvent e) {
        SoundInstance s = e.getSound();
        if (s == null || !playing()) return;
        // While the track plays, vanilla MUSIC is dropped; other sources pass.
        if (s.m_8070_() == SoundSource.MUSIC && !(s instanceof GalacticCinematicMusic)) {
            e.setSound(null);
        }
    }
}
