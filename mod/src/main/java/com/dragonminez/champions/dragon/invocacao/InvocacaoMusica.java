package com.dragonminez.champions.dragon.invocacao;

import com.dragonminez.champions.dragon.ManagedDragonPresentation;
import com.dragonminez.champions.esferas.EsferasPedidoTela;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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

import org.lwjgl.BufferUtils;

/**
 * A música da invocação.
 *
 * <p>Toca como som 2D em {@link SoundSource#RECORDS}, com o volume ligado ao
 * relógio do ritual da {@link Fonte}. A {@link Trilha} guarda o ficheiro em
 * memória e toca-o com um corte de edição, um laço com crossfade e um acorde
 * final, que entra no compasso pedido por {@link #pedirFim()}.
 */
public final class InvocacaoMusica extends AbstractTickableSoundInstance {

    /** Estado partilhado entre a instância de som e a {@link Trilha}. */
    static final class Plano {
        volatile boolean lacoLigado = true;
        volatile long fimEm = -1; // quadro em que a trilha passa ao acorde final; -1 sem fim pedido
        volatile long posicao;
        volatile boolean noFim, acabou;
        /**
         * This holds until the Trilha sets the real rate, so a pedirFim before the stream opens
         * uses 48 kHz.
         */
        volatile float taxa = 48_000;
    }

    /**
     * O que muda de um dragão para outro: a configuração da música e o relógio
     * do ritual.
     */
    public interface Fonte {
        /** Configuração da música deste dragão. */
        InvocacaoConfig.Musica cfg();

        /** Segundos do ritual; um valor negativo pede o fim da música. */
        float agora();

        /** 0-1 enquanto o rugido soa, entre {@code entra} e {@code sai}; abafa a música. */
        float ruge(float t, float entra, float sai);

        /** Factor extra de volume em {@code t}; 1 por omissão. */
        default float abaixa(float t) { return 1f; }
    }

    /** A invocação do Shenlong. */
    public static final Fonte SHENLONG = new Fonte() {
        @Override public InvocacaoConfig.Musica cfg() { return InvocacaoConfig.get().musica; }
        @Override public float agora() { return (float) ManagedDragonPresentation.ritualSeconds(); }
        @Override public float ruge(float t, float entra, float sai) { return InvocacaoSom.ruge(t, entra, sai); }
        @Override public float abaixa(float t) { return InvocacaoSom.abaixa(t); }
    };

    private static InvocacaoMusica atual;

    /** O dragão desta instância. */
    private Fonte fonte = SHENLONG;

    /** O dragão cujo acorde final toca depois de {@link #saiuDoMundo()}. */
    private static Fonte pendenteFonte = SHENLONG;

    /** Se o jogador participa na invocação; fora dela o volume leva {@code volumeFora}. */
    private final boolean participante;
    /** Segundo do ritual em que esta instância começou; base do fade de entrada. */
    private final float entrou;
    private final Plano plano = new Plano();
    private float menuDesde = -1; // segundo em que o menu abriu
    /** Toca só o acorde final, com o volume do menu, sem seguir o relógio. */
    private boolean soFim;

    private InvocacaoMusica(SoundEvent ev, boolean participante, float entrou, boolean soFim) {
        this(SHENLONG, ev, participante, entrou, soFim);
    }

    private InvocacaoMusica(Fonte fonte, SoundEvent ev, boolean participante, float entrou, boolean soFim) {
        super(ev, SoundSource.RECORDS, SoundInstance.m_235150_());
        this.fonte = fonte;
        this.participante = participante;
        this.entrou = entrou;
        this.soFim = soFim;
        this.f_119578_ = false; this.f_119582_ = true; // 2D: a música não tem posição
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        this.f_119577_ = 0; this.f_119576_ = 0; this.f_119575_ = 0;
        this.f_119579_ = 0; this.f_119573_ = 0;
    }

    /** O dragão da instância viva, ou o Shenlong se não houver nenhuma. */
    private static Fonte fonteAtual() {
        InvocacaoMusica m = atual;
        return m != null ? m.fonte : SHENLONG;
    }

    /** Configuração do dragão que toca agora. */
    private static InvocacaoConfig.Musica cfg() { return fonteAtual().cfg(); }

    /** Segundos do ritual do dragão que toca agora. */
    private static float agora() { return fonteAtual().agora(); }

    /** Começa a música do Shenlong. */
    public static void comecar(boolean participante) { comecar(SHENLONG, participante); }

    /**
     * Começa a música de {@code fonte}. Se a mesma já toca sem fim pedido nem
     * corte, não faz nada; outra que esteja a tocar deixa de seguir o relógio.
     */
    public static void comecar(Fonte fonte, boolean participante) {
        if (atual != null && !atual.m_7801_()) {
            // The same dragon restarts only if an end, a cut or the final chord has already been
            // requested.
            if (atual.fonte == fonte && atual.plano.fimEm < 0 && !atual.plano.noFim && atual.cortarEm < 0) return;
            // The old instance is not stopped here. soFim makes its tick only hold the menu
            // volume unless a cut is pending, and it leaves atual.
            atual.soFim = true;
            atual = null;
        }
        ResourceLocation id = ResourceLocation.m_135820_(fonte.cfg().evento);
        if (id == null) return;
        // Pára a música de fundo do jogo.
        Minecraft.m_91087_().m_91397_().m_120186_();
        EsferasPedidoTela.aoTerminarDeAbrir = InvocacaoMusica::menuAberto;
        // The clock is clamped to 0 so that a negative value, which requests the end, does not
        // move the fade-in base.
        atual = new InvocacaoMusica(fonte, SoundEvent.m_262824_(id), participante, Math.max(0, fonte.agora()), false);
        Minecraft.m_91087_().m_91106_().m_120367_(atual);
    }

    public static boolean tocando(Fonte fonte) {
        return atual != null && !atual.m_7801_() && atual.fonte == fonte;
    }

    public static boolean tocando() { return atual != null && !atual.m_7801_(); }

    /** Marca o momento em que o menu abriu; a música desce para {@code volumeMenu}. */
    public static void menuAberto() {
        if (atual != null && atual.menuDesde < 0) atual.menuDesde = agora();
    }

    /**
     * Pede o fim no próximo compasso da grade, pelo menos 0,25 s à frente. Se
     * isso obrigar a esperar mais do que {@code fimEsperaMax}, o fim fica 0,25 s
     * à frente.
     */
    public static void pedirFim() {
        InvocacaoMusica m = atual;
        if (m == null || m.plano.fimEm >= 0 || m.plano.noFim) return;
        InvocacaoConfig.Musica c = m.fonte.cfg();
        double pos = (double) m.plano.posicao / m.plano.taxa; // onde a música está neste instante
        double compasso = 240.0 / c.bpm;
        // compasso is four beats: at bpm 120 it is 2 s. With grade 0.5 and pos 10.2, k = ceil(9.95
        // / 2) = 5, so alvo = 10.5. If fimEsperaMax is below 0.3, alvo becomes 10.45.
        double k = Math.ceil((pos + 0.25 - c.grade) / compasso);
        double alvo = c.grade + k * compasso;
        if (alvo - pos > c.fimEsperaMax) alvo = pos + 0.25;
        // fimEm is a frame of the file at the stream's rate, compared directly with the Trilha
        // cursor.
        m.plano.fimEm = (long)(alvo * m.plano.taxa);
    }

    /** Corta já, com um fade de 0,4 s. */
    public static void cortar() { InvocacaoMusica m = atual; if (m != null) m.cortarEm = agora(); }

    private float cortarEm = -1; // segundo em que o corte foi pedido

    /** Ticks até tocar o acorde final pendente. */
    private static int pendenteFim;

    /**
     * Ao sair do mundo: se a música não estava já no fim, o acorde final do
     * mesmo dragão toca dois ticks depois.
     */
    public static void saiuDoMundo() {
        InvocacaoMusica m = atual;
        // Once the chord is playing, nothing is queued and the chord is not repeated.
        if (m == null || m.plano.noFim) {
            atual = null;
            return;
        }
        atual = null;
        pendenteFonte = m.fonte;
        pendenteFim = 2;
    }

    /** Chamado a cada tick: arranca o acorde final pendente. */
    public static void tickGlobal() {
        // The count only decreases while positive, so the chord starts once and the counter then
        // stays at 0.
        if (pendenteFim > 0 && --pendenteFim == 0) {
            ResourceLocation id = ResourceLocation.m_135820_(pendenteFonte.cfg().evento);
            if (id == null) return;
            // The pending chord plays at volume × volumeMenu and ignores the ritual clock.
            InvocacaoMusica m = new InvocacaoMusica(pendenteFonte, SoundEvent.m_262824_(id), true, 0, true);
            atual = m;
            Minecraft.m_91087_().m_91106_().m_120367_(m);
        }
    }

    @Override public boolean m_7784_() { return true; }

    /** Actualiza o volume a cada tick e pára quando a trilha acabou ou o corte terminou. */
    @Override public void m_7788_() {
        InvocacaoConfig.Musica c = fonte.cfg();
        // The instance only clears atual if it is still the current one, so a newer instance
        // survives.
        if (plano.acabou) { m_119609_(); if (atual == this) atual = null; return; } // a trilha acabou
        float t = fonte.agora();
        float base = c.volume * (participante ? 1f : c.volumeFora);

        if (soFim && cortarEm < 0) { f_119573_ = base * c.volumeMenu; return; }

        // Relógio negativo: pede o fim.
        if (t < 0 && !plano.noFim && plano.fimEm < 0) pedirFimDeste();
        // Fade de entrada de 1,2 s.
        float entrou0 = Math.max(0f, (t - entrou) / 1.2f);
        // With entrou 3 and t 3.6, x = 0.5, giving entra 0.5. Before entrou, the max keeps it at
        // 0.
        float entra = suave(entrou0);
        float menu = menuDesde < 0 ? 1f
            : 1f + (c.volumeMenu - 1f) * suave((t - menuDesde) / Math.max(0.05f, c.rampaMenu));
        // O rugido abafa a música até ao nível de ducking.
        float duck = (1f - (1f - c.ducking) * fonte.ruge(t, c.duckingEntra, c.duckingSai)) * fonte.abaixa(t);
        // Fade de 0,4 s depois de cortar().
        float corte = cortarEm < 0 ? 1f : Math.max(0, 1f - (t - cortarEm) / 0.4f);
        f_119573_ = Math.max(0f, base * entra * menu * duck * corte);

        // Uma instância substituída cujo relógio voltou para trás do corte (novo ritual ou relógio
        // negativo) pára já, em vez de esperar que o relógio novo alcance o corte.
        if (cortarEm >= 0 && (corte <= 0 || soFim && t < cortarEm)) {
            m_119609_();
            if (atual == this) atual = null;
        }
    }

    /** Pede o fim só se esta é a instância actual. */
    private void pedirFimDeste() { if (atual == this) pedirFim(); }

    /** Curva suave de 0 a 1. */
    private static float suave(float x) { x = Math.max(0, Math.min(1, x)); return x * x * x * (x * (x * 6 - 15) + 10); }

    @Override public CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean looping) {
        return library.m_120204_(sound.m_119790_(), false).thenApply(in -> {
            try {
                // A soFim track starts at the chord, so its clock position is not used.
                return new Trilha(fonte.cfg(), in, plano, soFim ? -1 : Math.max(0, fonte.agora()), soFim);
            } catch (IOException falha) {
                // If the file cannot be read, the undecoded stream is returned and acabou stops
                // the sound on the next tick.
                plano.acabou = true; // sem trilha, a música acaba
                return in;
            }
        });
    }

    /**
     * O ficheiro decodificado em memória, em quadros PCM de 16 bits: o trecho
     * até pouco depois do laço e o acorde final. Toca com um corte de edição
     * em crossfade, um laço em crossfade e, ao chegar a {@code fimEm}, um
     * crossfade para o acorde final, que desce 60 dB em {@code fadeQuadros}.
     */
    private static final class Trilha implements AudioStream {
        private final AudioFormat formato;
        private final int canais, quadroBytes;
        private final float taxa;
        private final Plano plano;
        private final short[] pcm;            // canais intercalados: trecho principal [0, fimDados), depois o acorde final
        private final long fimDados;          // quadros do trecho principal
        private final long acordeDe;          // quadro do ficheiro onde o acorde final começa
        private final long acordeQuadros;     // quadros do acorde final
        private long pos, fimPos = -1;        // cursor no trecho principal / no acorde final (-1 antes do fim)
        private final long edDe, edPara, lacoIni, lacoFim, lacoCruza, edCruza, fimCruza;
        private final long fadeQuadros;
        private boolean terminou;

        Trilha(InvocacaoConfig.Musica c, AudioStream in, Plano plano, float cenaAgora, boolean soFim) throws IOException {
            this.plano = plano;
            this.formato = in.m_6206_();
            // At least one channel, so quadroBytes is never zero in the divisions below.
            this.canais = Math.max(1, formato.getChannels());
            this.quadroBytes = 2 * canais;
            this.taxa = formato.getSampleRate();
            plano.taxa = this.taxa;

            // At 48 kHz, a lacoFim of 30 s keeps 1,464,000 frames.
            long ateLaco = (long) ((c.lacoFim + 0.5) * taxa);      // guarda 0,5 s para lá do fim do laço
            acordeDe = (long) ((c.acordeFinal - 0.05) * taxa);    // o acorde final começa 50 ms antes
            ByteArrayOutputStream acc = new ByteArrayOutputStream(1 << 22), fim = new ByteArrayOutputStream(1 << 20);
            long lidos = 0;
            // Each chunk is split by frame index. Bytes before ateLaco go to acc, bytes from
            // acordeDe onward go to fim, and one chunk can feed both. Reading stops on null or an
            // empty buffer.
            for (ByteBuffer b; (b = in.m_7118_(1 << 16)) != null && b.hasRemaining(); ) {
                b.order(ByteOrder.LITTLE_ENDIAN);
                byte[] arr = new byte[b.remaining()]; b.get(arr);
                long q0 = lidos / quadroBytes, q1 = (lidos + arr.length) / quadroBytes;
                if (q0 < ateLaco) acc.write(arr, 0, (int) Math.min(arr.length, (ateLaco - q0) * quadroBytes));
                if (q1 > acordeDe)
                    fim.write(arr, (int) Math.max(0, (acordeDe - q0) * quadroBytes), arr.length - (int) Math.max(0, (acordeDe - q0) * quadroBytes));
                lidos += arr.length;
            }
            in.close();
            byte[] da = acc.toByteArray(), db = fim.toByteArray();
            // Both counts are whole frames of 16-bit samples.
            fimDados = da.length / quadroBytes; acordeQuadros = db.length / quadroBytes;
            pcm = new short[(da.length + db.length) / 2];
            ByteBuffer.wrap(da).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm, 0, da.length / 2);
            ByteBuffer.wrap(db).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm, da.length / 2, db.length / 2);
            edDe = c.edicaoDe < 0 ? -1 : (long) (c.edicaoDe * taxa);
            edPara = (long) (c.edicaoPara * taxa);
            lacoIni = (long) (c.lacoInicio * taxa);
            // A lacoFim past the data is capped to the last frame held.
            lacoFim = Math.min(fimDados - 1, (long) (c.lacoFim * taxa));
            lacoCruza = (long) (c.lacoCruza * taxa);
            edCruza = (long) (0.020 * taxa);     // crossfade fixo de 20 ms no corte de edição
            fimCruza = (long) (c.fimCruza * taxa);
            fadeQuadros = (long) (c.fimFade * taxa);
            if (soFim) {
                // Só o acorde final.
                fimPos = 0;
                plano.noFim = true;
            } else {
                // Posição no ficheiro que corresponde ao relógio do ritual, saltando o trecho cortado.
                double faixa = c.inicio + cenaAgora + 0.050;
                // Past the edit point the clock skips the cut. With edDe 20 s and edPara 24 s, a
                // file position of 22 s becomes 26 s.
                if (edDe >= 0 && faixa * taxa >= edDe) faixa += (double) ((edPara - edDe) / taxa);
                // The cursor is capped at lacoFim − 1, so a late start still lands inside the
                // loop.
                pos = Math.min((long) (faixa * taxa), lacoFim - 1);
            }
            plano.posicao = pos;
        }

        @Override public AudioFormat m_6206_() { return formato; }

        @Override public ByteBuffer m_7118_(int tamanho) {
            if (terminou) return null;
            // At least one frame is written, even when tamanho is smaller than a frame.
            int quadros = Math.max(1, tamanho / quadroBytes);
            ByteBuffer out = BufferUtils.createByteBuffer(quadros * quadroBytes).order(ByteOrder.nativeOrder());
            for (int feitos = 0; feitos < quadros; ) {
                if (fimPos < 0) {
                    // Chegou ao fim pedido: passa ao acorde final.
                    long fimEm = plano.fimEm;
                    // The end request is checked before the edit and the loop, so at that frame it
                    // wins. The continue consumes no frame, and the next pass plays the chord.
                    if (fimEm >= 0 && pos >= fimEm) { plano.noFim = true; fimPos = 0; continue; }
                    // Corte de edição com crossfade.
                    if (edDe >= 0 && pos >= edDe && pos < edPara) {
                        long k = pos - edDe;
                        // For the first edCruza frames past edDe, the outgoing audio is blended
                        // with the audio after edPara at equal power (cos/sin). Afterwards pos
                        // jumps to edPara + edCruza, where the blended-in audio left off.
                        if (k < edCruza) {
                            float th = (float) (Math.PI / 2 * k / edCruza);
                            for (int ch = 0; ch < canais; ch++)
                                out.putShort(clip(amostra(Math.min(fimDados - 1, pos), ch) * (float) Math.cos(th)
                                    + amostra(edPara + k, ch) * (float) Math.sin(th)));
                            pos++; feitos++;
                            if (k + 1 >= edCruza) pos = edPara + edCruza;
                            continue;
                        }
                        pos = edPara + Math.max(0, k);
                    }
                    // With lacoLigado false the track runs past the loop up to fimDados.
                    if (plano.lacoLigado && pos >= lacoFim - lacoCruza) {
                        // Laço: crossfade do fim do laço para o trecho antes de lacoIni.
                        long k = pos - (lacoFim - lacoCruza);
                        if (k < lacoCruza) {
                            float th = (float) (Math.PI / 2 * k / Math.max(1, lacoCruza));
                            for (int ch = 0; ch < canais; ch++)
                                out.putShort(clip(amostra(pos, ch) * (float) Math.cos(th)
                                    + amostra(lacoIni - lacoCruza + k, ch) * (float) Math.sin(th)));
                            pos++; feitos++;
                            if (pos >= lacoFim) voltaAoLaco();
                            continue;
                        }
                        voltaAoLaco();
                    }
                    if (pos >= fimDados) {                // fim dos dados: o fim passa a ser aqui
                        // Without an earlier request, the end of the data becomes the end point.
                        // The next pass then moves to the chord without consuming a frame.
                        if (plano.fimEm < 0) plano.fimEm = pos;
                        continue;
                    }
                    for (int ch = 0; ch < canais; ch++) out.putShort(pcm[(int) (pos * canais + ch)]);
                    pos++; feitos++;
                } else {
                    // Acorde final com fade exponencial.
                    if (fimPos >= acordeQuadros || fimPos >= fadeQuadros) { terminou = true; plano.acabou = true; break; }
                    // With fadeQuadros 96000 (2 s at 48 kHz) and fimPos 48000: −30 dB, so g ≈
                    // 0.0316.
                    float db = -60f * fimPos / fadeQuadros;
                    float g = (float) Math.pow(10, db / 20f);
                    // A soFim track never has fimEm set, so its chord starts with no crossfade.
                    if (fimPos < fimCruza && plano.fimEm >= 0) {    // crossfade da música para o acorde
                        float th = (float) (Math.PI / 2 * fimPos / Math.max(1, fimCruza));
                        // The music keeps running past fimEm during the crossfade, held at the
                        // last frame of data.
                        long src = Math.min(fimDados - 1, plano.fimEm + fimPos);
                        for (int ch = 0; ch < canais; ch++)
                            out.putShort(clip(amostra(src, ch) * (float) Math.cos(th)
                                + amostraAcorde(fimPos, ch) * (float) Math.sin(th) * g));
                    } else {
                        for (int ch = 0; ch < canais; ch++) out.putShort(clip(amostraAcorde(fimPos, ch) * g));
                    }
                    fimPos++;
                    feitos++;
                }
            }
            // posicao is always a frame of the file. In the chord it is acordeDe + fimPos.
            plano.posicao = fimPos >= 0 ? acordeDe + fimPos : pos;
            out.flip();
            // An empty buffer ends the stream and marks the plan as finished, so the next tick
            // stops the sound.
            if (!out.hasRemaining()) { terminou = true; plano.acabou = true; return null; }
            return out;
        }

        /** Volta ao início do laço; um fim pedido para lá do fim do laço recua um laço. */
        private void voltaAoLaco() {
            long f = plano.fimEm;
            if (f >= lacoFim) plano.fimEm = f - (lacoFim - lacoIni);
            pos = lacoIni;
        }

        private float amostra(long quadro, int ch) {
            // Frames outside the data read as silence, so crossfades near the edges never index
            // out of range.
            return (quadro < 0 || quadro >= fimDados) ? 0 : pcm[(int) (quadro * canais + ch)];
        }
        private float amostraAcorde(long quadro, int ch) {
            return (quadro < 0 || quadro >= acordeQuadros) ? 0 : pcm[(int) ((fimDados + quadro) * canais + ch)];
        }
        /**
         * Rounds and clamps to the 16-bit range, so summed crossfades never wrap around.
         */
        private static short clip(float v) { return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v))); }

        @Override public void close() { /* o short[] é o recurso inteiro */ }
    }
}
