package com.dragonminez.champions.transformation.client;

import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.dragonminez.champions.transformation.motor.TfRegras;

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

/**
 * Música de uma transformação, tocada para o próprio jogador.
 *
 * <p>Há no máximo uma instância ativa ({@code atual}). Ela some sozinha: ao soltar em 1,6 s,
 * ao pular em 1,5 s, ao cortar em 0,3 s e ao parar em 0,05 s. Enquanto toca, a música do jogo é silenciada.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TransformacaoMusica extends AbstractTickableSoundInstance {

    /* Durações da descida do volume, em segundos. */
    static final float SAI = 1.6F;
    static final float PULA = 1.5F;
    static final float CORTA = 0.3F;
    static final float PARA = 0.05F;

    /**
     * At most one instance across all sessions. A new start stops the previous one.
     */
    private static TransformacaoMusica atual;

    private final TransformacaoClient.Sessao sessao;
    private final double pos0;
    private final double t0;
    private final long nasceu = System.nanoTime();

    private float pedido;
    private float saiEm = -1, pulaEm = -1, cortaEm = -1, paraEm = -1;

    private TransformacaoMusica(TransformacaoClient.Sessao sessao, SoundEvent evento, double pos0, double t0, float pedido) {
        // The RECORDS source keeps this music out of the MUSIC check in silenciarJogo.
        super(evento, SoundSource.RECORDS, SoundInstance.m_235150_());
        this.sessao = sessao;
        this.pos0 = pos0;
        this.t0 = t0;
        this.pedido = pedido;
        this.f_119578_ = false;
        this.f_119582_ = true;
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        this.f_119577_ = 0.0;
        this.f_119576_ = 0.0;
        this.f_119575_ = 0.0;
        this.f_119579_ = 0;
        // Later volume requests only change pedido, and m_7788_ applies them together with any
        // fades.
        this.f_119573_ = pedido;
    }

    /** Decide a cada tick se a música da sessão começa, muda de volume ou para. */
    static void tick(TransformacaoClient.Sessao s) {
        Minecraft mc = Minecraft.m_91087_();
        if (!s.musicaQuer() || mc.f_91074_ == null) return;

        TransformacaoCenas.MusicaEm em = s.amostraDonoTick(mc.f_91074_).musica();
        ResourceLocation id = em != null && em.evento() != null ? ResourceLocation.m_135820_(em.evento()) : null;
        /* Só sons do próprio mod. */
        if (id != null && !"dragonminez".equals(id.m_135827_())) em = null;

        double agora = s.tTick();
        /* Uma instância já saindo não conta mais como a que está tocando. */
        TransformacaoMusica vivo = atual != null && atual.sessao == s
            && atual.paraEm < 0 && atual.saiEm < 0 && atual.cortaEm < 0 ? atual : null;

        TfRegras.Passo passo = TfRegras.passoMusica(
            vivo == null ? null : new TfRegras.Stream(vivo.pos0, vivo.t0),
            em == null ? null : new TfRegras.Pedido(em.pos(), em.vol()),
            agora);

        if ("parar".equals(passo.acao())) {
            // Stopping only starts the 0.05 s fade. With no live instance nothing happens.
            if (vivo != null) vivo.paraEm = vivo.idade();
            return;
        }
        if (em == null) return;

        // Example: passo.vol 0.8 and gain -6 dB give 0.8 * 0.501 ≈ 0.40, clamped to 0..1.
        float vol = (float) Math.max(0.0, Math.min(1.0, passo.vol() * ganho(em.ganho())));
        if ("tocar".equals(passo.acao())) {
            // The old instance is stopped at once, with no fade, even if it belongs to another
            // session.
            if (atual != null) mc.m_91106_().m_120399_(atual);
            atual = new TransformacaoMusica(s, SoundEvent.m_262824_(id), em.pos(), agora, vol);
            mc.m_91397_().m_120186_();
            mc.m_91106_().m_120367_(atual);
        } else if (vivo != null) {
            vivo.pedido = vol;
        }
    }

    /** Converte dB em fator linear; nunca acima de 1. */
    static double ganho(double dB) {
        // Example: -20 dB gives 0.1 and -6 dB about 0.5. Positive values are cut to 0 dB, giving
        // 1.0.
        return Math.pow(10.0, Math.min(0.0, dB) / 20.0);
    }

    /** Começa a saída longa da música da sessão. */
    static void soltar(TransformacaoClient.Sessao s) {
        // Only the first call sets the start, so repeated calls do not restart the fade.
        if (atual != null && atual.sessao == s && atual.saiEm < 0) atual.saiEm = atual.idade();
    }

    /** Começa a saída do pulo. */
    static void pular(TransformacaoClient.Sessao s) {
        if (atual != null && atual.sessao == s && atual.pulaEm < 0) atual.pulaEm = atual.idade();
    }

    /** Começa a saída curta do corte. */
    static void cortar(TransformacaoClient.Sessao s) {
        if (atual != null && atual.sessao == s && atual.cortaEm < 0) atual.cortaEm = atual.idade();
    }

    /** Se há uma música de transformação tocando. */
    static boolean tocando() {
        if (atual == null) return false;
        /* Nos primeiros 2 s a instância pode ainda não estar ativa no gerenciador de som. */
        if (atual.idade() > 2.0F && !Minecraft.m_91087_().m_91106_().m_120403_(atual)) {
            atual = null;
            return false;
        }
        return true;
    }

    private float idade() {
        // Real seconds since creation. Fades run on wall time, while posicao follows session time.
        return (System.nanoTime() - nasceu) / 1e9F;
    }

    /** Onde a faixa deve estar (em segundos): a posição inicial mais o tempo decorrido da sessão. */
    private double posicao() {
        // Example: pos0 10, t0 100 and tTick 103.5 give 13.5 s.
        return pos0 + (sessao.tTick() - t0);
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        // A released body starts the jump fade once, even without a call to pular.
        if (pulaEm < 0 && sessao.corpoSolto) pulaEm = idade();

        float t = idade();
        /* Cada saída iniciada baixa o volume em curva quadrática. */
        f_119573_ = Math.max(0, pedido * desce(t, saiEm, SAI) * desce(t, pulaEm, PULA)
            * desce(t, cortaEm, CORTA) * desce(t, paraEm, PARA));

        // The first fade that has run its full duration ends the instance.
        boolean acabou = (saiEm >= 0 && t > saiEm + SAI) || (pulaEm >= 0 && t > pulaEm + PULA)
            || (cortaEm >= 0 && t > cortaEm + CORTA) || (paraEm >= 0 && t > paraEm + PARA);
        if (acabou) {
            m_119609_();
            // A newer instance in atual is left untouched.
            if (atual == this) atual = null;
        }
    }

    private static float desce(float t, float t0, float duracao) {
        // A fade that has not started, or has not reached its start time yet, leaves the volume
        // unchanged.
        if (t0 < 0 || t <= t0) return 1.0F;
        float u = Math.min(1.0F, (t - t0) / duracao);
        return (1.0F - u) * (1.0F - u);
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean streaming) {
        /* Começa a faixa na posição atual da sessão. */
        return library.m_120204_(sound.m_119790_(), streaming).thenApply(this::seek);
    }

    /** Descarta bytes do início até a posição atual, alinhado a quadros inteiros. */
    private AudioStream seek(AudioStream in) {
        try {
            AudioFormat formato = in.m_6206_();
            int frame = Math.max(1, formato.getFrameSize());
            long pulados = 0;
            /* Diferenças menores que 256 quadros não são puladas. */
            long perto = frame * 256L;
            ByteBuffer resto = null;
            // The iteration cap bounds the loop even if the target keeps moving.
            for (int guarda = 0; guarda < 200_000; guarda++) {
                // The target is recomputed each pass because the session keeps moving while
                // reading, plus a 0.05 s lead. Example: 12.0 s at 44100 Hz with 4-byte frames
                // gives 531405 frames, or 2125620 bytes.
                long alvo = (long) (Math.max(0.0, posicao() + 0.05) * formato.getSampleRate()) * frame;
                long falta = alvo - pulados;
                if (resto != null) {
                    if (falta <= perto) break;
                    if (falta < resto.remaining()) {
                        // The cut is rounded down to whole frames, e.g. 1030 bytes with 4-byte
                        // frames gives 1028.
                        int corte = (int) (falta - falta % frame);
                        resto.position(resto.position() + corte);
                        pulados += corte;
                        resto = resto.slice();
                        break;
                    }
                    pulados += resto.remaining();
                    resto = null;
                    continue;
                }
                if (falta <= perto) break;
                ByteBuffer b = in.m_7118_(65536);
                // At the end of the data the original stream is returned, already at its end.
                if (b == null || !b.hasRemaining()) return in;
                if (b.remaining() > falta) {
                    int corte = (int) (falta - falta % frame);
                    b.position(b.position() + corte);
                    pulados += corte;
                    resto = b.slice();
                } else {
                    pulados += b.remaining();
                }
            }
            /* O que sobrou do último buffer lido é entregue primeiro. */
            ByteBuffer primeiro = resto;
            // The leftover of the last buffer is handed out first, then reads go to the original
            // stream.
            return new AudioStream() {
                private ByteBuffer cabeca = primeiro;

                @Override
                public AudioFormat m_6206_() {
                    return in.m_6206_();
                }

                @Override
                public ByteBuffer m_7118_(int size) throws IOException {
                    if (cabeca != null && cabeca.hasRemaining()) {
                        ByteBuffer b = cabeca;
                        cabeca = null;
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
            // On a read error the partly consumed stream is returned, so playback starts wherever
            // skipping stopped.
            return in;
        }
    }

    /**
     * Bloqueia a música do jogo enquanto uma música de transformação toca.
     */
    @SubscribeEvent
    public static void silenciarJogo(PlaySoundEvent e) {
        SoundInstance s = e.getSound();
        // tocando() also clears an instance the sound manager no longer plays, so game music is
        // not blocked after it ends.
        if (s != null && s.m_8070_() == SoundSource.MUSIC && !(s instanceof TransformacaoMusica)
            && tocando()) {
            e.setSound(null);
        }
    }
}
