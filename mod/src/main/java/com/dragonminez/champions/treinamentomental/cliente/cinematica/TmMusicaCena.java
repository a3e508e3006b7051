/*
 * Plays a scene's soundtrack as a single streamed sound that follows the scene clock, starting
 * partway into the audio file when the scene is already under way. The package code calls seguir
 * each frame with the scene time, which picks the active music entry and then either adjusts the
 * live instance's requested level or replaces it. The static atual holds the one current track,
 * and soltarEmTick holds one pending scheduled release that the tick applies. On each tick the
 * pending release is checked and a quadratic fade-out is run, and getStream wraps the decoded
 * audio so playback begins near the clock position.
 */
package com.dragonminez.champions.treinamentomental.cliente.cinematica;

import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas;

import java.io.IOException;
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

public final class TmMusicaCena extends AbstractTickableSoundInstance {

    private static TmMusicaCena atual;
    /**
     * Long.MIN_VALUE means no release is scheduled; each check compares against this sentinel
     * before it reads the tick.
     */
    private static long soltarEmTick = Long.MIN_VALUE;

    private final String chave;
    private final double pos0;
    private final float relogio0;
    private float pedido;
    /**
     * saiEm is the instance age in seconds when fading began, and -1 means no fade yet; both sair
     * and soltarEm rely on this sign test.
     */
    private float saiEm = -1f;
    private float saiDur = 1f;
    private final long nasceu = System.nanoTime();

    private TmMusicaCena(String chave, SoundEvent evento, double pos0, float pedido) {
        super(evento, SoundSource.RECORDS, SoundInstance.m_235150_());
        this.chave = chave;
        this.pos0 = pos0;
        this.relogio0 = FightClock.now();
        this.pedido = pedido;
        this.f_119578_ = false;
        this.f_119582_ = true;
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        this.f_119577_ = 0;
        this.f_119576_ = 0;
        this.f_119575_ = 0;
        this.f_119579_ = 0;
        // The level is floored at 0.0001 rather than zero, presumably so the sound does not start
        // silent and get dropped; the tick applies the same floor.
        this.f_119573_ = Math.max(0.0001f, pedido);
    }

    static void seguir(TmCena cena, double tempo, String instancia) {
        TmCena.Musica m = null;
        int idx = -1;
        for (int i = 0; i < cena.musica.length; i++) {
            // No break is taken, so when windows overlap the last matching entry wins; each start
            // is widened by 0.05 s so the entry is picked slightly early.
            if (tempo >= cena.musica[i].de() - 0.05 && tempo < cena.musica[i].ate()) {
                m = cena.musica[i];
                idx = i;
            }
        }
        if (m == null) {
            // The match on the instance prefix means only this scene instance's own track gets
            // faded out, over 1 second, when no entry covers the time.
            if (atual != null && atual.saiEm < 0f && atual.chave.startsWith(instancia + "#")) {
                atual.sair(1f);
            }
            return;
        }
        ResourceLocation rl = ResourceLocation.m_135820_(m.evento());
        if (rl == null || !"dragonminez".equals(rl.m_135827_())) return;

        // Example: an entry with de 8 and inicio 3 at scene time 10 starts 5 s into the audio; a
        // time before de is clamped to inicio.
        double pos = m.inicio() + Math.max(0, tempo - m.de());
        // An ate of 9000 or more is treated as open-ended, so the envelope never fades it out at
        // the end.
        float vol = (float) (m.vol() * TmCurvas.envelope(tempo, m.de(), m.ate() >= 9000 ? 1e9 : m.ate(), Math.max(0.01, m.entra()), Math.max(0.01, m.sai())));
        String chave = instancia + "#" + idx;
        // Any release scheduled by soltarEm is cancelled, because the scene has picked the track
        // up again.
        soltarEmTick = Long.MIN_VALUE; // cena retomou a trilha

        Minecraft mc = Minecraft.m_91087_();
        // An instance younger than 2 seconds counts as alive without asking the sound manager,
        // which covers a sound that has not started yet.
        boolean viva = atual != null && atual.chave.equals(chave) && atual.saiEm < 0f
                && (atual.idade() < 2f || mc.m_91106_().m_120403_(atual));
        // A drift of up to 0.25 s is tolerated; a larger seek or a different entry restarts the
        // stream at the new position.
        if (viva && Math.abs(atual.posicao() - pos) <= 0.25) {
            atual.pedido = vol;
            return;
        }
        if (atual != null) mc.m_91106_().m_120399_(atual);
        atual = new TmMusicaCena(chave, SoundEvent.m_262824_(rl), pos, vol);
        // The fade length used later by soltar is taken from the entry's sai, with a minimum of
        // 0.2 s.
        atual.saiDur = (float) Math.max(0.2, m.sai());
        mc.m_91397_().m_120186_();
        mc.m_91106_().m_120367_(atual);
    }

    static void soltar() {
        if (atual != null) atual.sair(atual.saiDur);
    }

    // Agenda a saída da trilha da cena para daqui a `ticks` ticks do FightClock.
    static void soltarEm(int ticks) {
        // A schedule is only set while the track is not already fading; a negative ticks value
        // fires on the next tick.
        if (atual != null && atual.saiEm < 0f) soltarEmTick = FightClock.tick() + Math.max(0, ticks);
    }

    public static boolean tocando() {
        return atual != null && !atual.m_7801_();
    }

    public static boolean ehNossa(SoundInstance som) {
        return som instanceof TmMusicaCena;
    }

    /**
     * Only the first call takes effect, so a fade already running is never restarted or
     * lengthened; durations are floored at 0.05 s.
     */
    private void sair(float dur) {
        if (saiEm < 0f) {
            saiEm = idade();
            saiDur = Math.max(0.05f, dur);
        }
    }

    private float idade() {
        return (System.nanoTime() - nasceu) / 1.0e9f;
    }

    private double posicao() {
        // a posição anda com o relógio da luta (em ticks)
        return pos0 + (FightClock.now() - relogio0) / 20.0;
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        if (soltarEmTick != Long.MIN_VALUE && FightClock.tick() >= soltarEmTick) {
            soltarEmTick = Long.MIN_VALUE;
            sair(saiDur);
        }
        float fator = 1f;
        if (saiEm >= 0f) {
            float t = Math.min(1f, (idade() - saiEm) / saiDur);
            // The factor falls quadratically, so halfway through the fade (t 0.5) the level is
            // 0.25 of the request.
            fator = (1f - t) * (1f - t);
            if (t >= 1f) {
                this.m_119609_();
                // The static is cleared only if it still points here, so a replacement track that
                // has already started is not lost.
                if (atual == this) atual = null;
                return;
            }
        }
        this.f_119573_ = Math.max(0.0001f, pedido * fator);
    }

    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary biblioteca, Sound som, boolean laco) {
        return biblioteca.m_120204_(som.m_119790_(), laco).thenApply(this::pular);
    }

    /**
     * Discards decoded bytes until the stream reaches posicao() plus 0.05 s, and the target is
     * recomputed each pass because the clock keeps moving while decoding. For example, at 44100 Hz
     * with 4-byte frames and position 2.0, the target is 90405 frames, or 361620 bytes. Reading
     * stops within 256 frames of the target, and every cut is aligned to a whole frame.
     */
    private AudioStream pular(AudioStream entrada) {
        try {
            AudioFormat formato = entrada.m_6206_();
            int quadro = Math.max(1, formato.getFrameSize());
            long pulados = 0L;
            java.nio.ByteBuffer resto = null;
            long perto = quadro * 256L;
            // limite de iterações para o salto até a posição atual da trilha
            for (int guarda = 0; guarda < 200_000; guarda++) {
                long quer = (long) (Math.max(0.0, posicao() + 0.05) * formato.getSampleRate()) * quadro;
                long falta = quer - pulados;
                if (resto != null) {
                    if (falta <= perto) break;
                    if (falta < resto.remaining()) {
                        // falta minus its remainder modulo the frame size keeps the cut on a frame
                        // boundary, so the channels and samples stay aligned.
                        int corte = (int) (falta - (falta % quadro));
                        resto.position(resto.position() + corte);
                        pulados += corte;
                        resto = resto.slice();
                        break;
                    }
                    pulados += resto.remaining();
                    resto = null;
                } else {
                    if (falta <= perto) break;
                    java.nio.ByteBuffer bloco = entrada.m_7118_(65536);
                    // When the audio ends before the target, the drained original stream is
                    // returned and nothing further plays.
                    if (bloco == null || !bloco.hasRemaining()) return entrada;
                    if (bloco.remaining() > falta) {
                        int corte = (int) (falta - (falta % quadro));
                        bloco.position(bloco.position() + corte);
                        pulados += corte;
                        resto = bloco.slice();
                    } else {
                        pulados += bloco.remaining();
                    }
                }
            }
            // The unread tail of the last block must be served first, or the audio would jump
            // ahead by up to one block.
            final java.nio.ByteBuffer primeiro = resto;
            return new AudioStream() {
                private java.nio.ByteBuffer cabeca = primeiro;

                @Override
                public AudioFormat m_6206_() {
                    return entrada.m_6206_();
                }

                @Override
                public java.nio.ByteBuffer m_7118_(int tamanho) throws IOException {
                    if (cabeca != null && cabeca.hasRemaining()) {
                        java.nio.ByteBuffer bloco = cabeca;
                        cabeca = null;
                        return bloco;
                    }
                    return entrada.m_7118_(tamanho);
                }

                @Override
                public void close() throws IOException {
                    entrada.close();
                }
            };
        } catch (IOException erro) {
            // A read error falls back to the original stream, which may already be partly
            // consumed.
            return entrada;
        }
    }
}
