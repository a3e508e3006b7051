package com.dragonminez.champions.musica.cliente;

import com.mojang.blaze3d.audio.OggAudioStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

/**
 * Decorator sobre o {@link AudioStream} do motor. Começa na {@code inicio} pedida, faz laço {@code lacoDe->lacoAte->lacoDe} a partir de um cache em memória, com uma emenda (crossfade) entre o fim do laço e o trecho que antecede o início dele, e toca faixas sem laço até o fim natural. A posição {@link #pos} conta quadros desde o início do arquivo.
 *
 * A emenda trabalha sobre amostras {@code short} little-endian de 16 bits, com saturação. Se o laço não cabe em {@link #MAX_CACHE}, a faixa toca numa passada só.
 */
final class MusicaStream implements AudioStream {

    /** Teto do cache do laço, em bytes. */
    static final long MAX_CACHE = 64L * 1024 * 1024;

    /** Emendas até esta duração usam rampa linear; acima, equal-power. */
    private static final double LINEAR_ATE_S = 0.05;

    private final AudioStream in;
    private final AudioFormat formato;
    /**
     * At least 1, so frame divisions never divide by zero.
     */
    private final int quadro;
    private final int canais;

    private final boolean temLaco;
    /** Equal-power quando a emenda passa de {@link #LINEAR_ATE_S}; senão, linear. */
    private final boolean potenciaIgual;
    private final long lacoIni;
    private long lacoFim;
    private final long fade;
    /** Início do cache no arquivo: {@code lacoIni - fade}. */
    private final long cacheIni;
    /** Quanto antes do fim do laço a entrada pode acabar e o laço ainda fechar onde parou. */
    private final long folgaFim;
    private byte[] cache;

    private long pos;
    private ByteBuffer pendente;
    private boolean noCache;
    private boolean fim;
    private boolean fechado;
    private volatile boolean fimNatural;

    MusicaStream(AudioStream in, double inicio, double lacoDe, double lacoAte, double emenda) {
        this.in = in;
        this.formato = in.m_6206_();
        this.quadro = Math.max(1, formato.getFrameSize());
        this.canais = Math.max(1, formato.getChannels());
        float rate = formato.getSampleRate();

        long ini = -1, fimSamples = -1, jan = 0;
        // Loops only for 16-bit little-endian signed PCM, since the emenda reads shorts.
        boolean pcmOk = formato.getSampleSizeInBits() == 16 && !formato.isBigEndian()
            && formato.getEncoding() == AudioFormat.Encoding.PCM_SIGNED;
        if (pcmOk && lacoDe >= 0 && lacoAte > lacoDe) {
            // At 44100 Hz, lacoDe 2.0 is frame 88200.
            ini = Math.round(lacoDe * rate);
            fimSamples = Math.round(lacoAte * rate);
            // Clamped to the frames before the loop start and to the loop length. Emenda 0.5 s
            // with a 1 s loop gives 22050 frames.
            jan = Math.max(0, Math.min(Math.round(emenda * rate), Math.min(ini, fimSamples - ini)));
            // The cache holds the lead-in plus the loop. At 4 bytes per frame, 64 MiB is 16777216
            // frames, about 380 s at 44100 Hz.
            if ((fimSamples - (ini - jan)) * quadro > MAX_CACHE) {
                ini = -1;
                fimSamples = -1;
                jan = 0;
            }
        }

        temLaco = ini >= 0;
        lacoIni = ini;
        lacoFim = fimSamples;
        fade = jan;
        cacheIni = ini - jan;
        // 0.05 s is 2205 frames at 44100 Hz.
        potenciaIgual = jan > Math.round(LINEAR_ATE_S * rate);
        // 0.25 s, 11025 frames at 44100 Hz.
        folgaFim = Math.round(0.25 * rate);

        // Skips to the start before the first read. A start past the loop end goes to the loop
        // start.
        pular((long) (Math.max(0, inicio) * rate));
    }

    /**
     * Abre o OGG direto do disco como fluxo de streaming. Resolve no executor passado.
     */
    static CompletableFuture<AudioStream> abrirArquivo(Path arquivo, Executor motor) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                InputStream entrada = new BufferedInputStream(Files.newInputStream(arquivo));
                try {
                    return (AudioStream) new OggAudioStream(entrada);
                } catch (IOException | RuntimeException falha) {
                    try {
                        entrada.close();
                    } catch (IOException ignorado) {
                        falha.addSuppressed(ignorado);
                    }
                    throw falha;
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, motor);
    }

    /**
     * Embrulha o stream assim que abre. Se a abertura ou o embrulho falham, avisa e entrega um stream vazio em vez de null.
     */
    static CompletableFuture<AudioStream> embrulhar(CompletableFuture<AudioStream> aberto, double inicio, double lacoDe,
                                                    double lacoAte, double emenda, Executor motor,
                                                    Consumer<MusicaStream> aoAbrir, Runnable aoFalhar) {
        return aberto.handleAsync((bruto, erro) -> {
            // Failure still yields a stream, Vazio, which ends on the first read.
            if (erro != null || bruto == null) {
                aoFalhar.run();
                return new Vazio();
            }
            try {
                MusicaStream embrulhado = new MusicaStream(bruto, inicio, lacoDe, lacoAte, emenda);
                // Reported only after construction, including the skip to start, succeeded.
                aoAbrir.accept(embrulhado);
                return embrulhado;
            } catch (RuntimeException e) {
                aoFalhar.run();
                return new Vazio();
            }
        }, motor);
    }

    /** Stream vazio: sem amostras, termina na primeira leitura. */
    static final class Vazio implements AudioStream {
        private static final AudioFormat F = new AudioFormat(44100f, 16, 2, true, false);

        @Override
        public AudioFormat m_6206_() {
            return F;
        }

        @Override
        public ByteBuffer m_7118_(int bytes) {
            return null;
        }

        @Override
        public void close() {
        }
    }

    /** @return {@code true} se parou sozinha no fim da faixa */
    boolean fimNatural() {
        return fimNatural;
    }

    private void pular(long fotograma) {
        if (temLaco && fotograma >= lacoFim) {
            fotograma = lacoIni;
        }
        // Caps the skip at 1000000 reads.
        for (int guarda = 0; guarda < 1_000_000 && pos < fotograma; guarda++) {
            ByteBuffer lote = proximo(64 * 1024);
            if (lote == null) {
                // Input ran out before the start, so the stream ends naturally.
                terminar();
                return;
            }
            long totais = lote.remaining() / quadro;
            if (pos + totais <= fotograma) {
                pos += totais;
                continue;
            }
            // Drops the leading frames and keeps the rest for the first read.
            int deslocamento = (int) (fotograma - pos) * quadro;
            lote.position(lote.position() + deslocamento);
            pos = fotograma;
            pendente = lote.slice().order(ByteOrder.LITTLE_ENDIAN);
            return;
        }
    }

    /** Próximo lote lido da entrada, cortado na borda do laço, com a emenda misturada e copiado no cache. {@code null} = acabou. */
    private ByteBuffer proximo(int hint) {
        ByteBuffer lote;
        try {
            lote = in.m_7118_(hint);
        } catch (IOException | RuntimeException erro) {
            return null;  // erro de leitura conta como fim da entrada
        }
        if (lote == null || !lote.hasRemaining()) return null;

        ByteBuffer sai = lote.slice().order(ByteOrder.LITTLE_ENDIAN);
        if (!temLaco) {
            return sai;
        }

        long totais = sai.remaining() / quadro;
        long fimLido = pos + totais;
        if (fimLido > lacoFim) {
            // Cut at lacoFim, so nothing past the loop end is played or cached.
            sai.limit((int) (Math.max(0, lacoFim - pos) * quadro));
            fimLido = lacoFim;
        }
        // Allocated when reading first reaches cacheIni.
        if (fimLido > cacheIni && cache == null) {
            cache = new byte[(int) ((lacoFim - cacheIni) * quadro)];
        }

        long inicioFade = lacoFim - fade;
        // The live tail fades out while the cached frames before lacoIni fade in. Playback then
        // continues at lacoIni, where that audio leads.
        if (fade > 0 && fimLido > inicioFade) {
            for (long i = Math.max(pos, inicioFade); i < fimLido; i++) {
                // t runs 1/fade..1, so the last frame is all cached audio. Fade 4 gives 0.25, 0.5,
                // 0.75, 1.
                double t = (i - inicioFade + 1) / (double) fade;
                double ganhoFim = potenciaIgual ? Math.cos(t * Math.PI / 2) : 1 - t;
                double ganhoIni = potenciaIgual ? Math.sin(t * Math.PI / 2) : t;
                int off = (int) ((i - pos) * quadro);
                int trampo = (int) ((i - inicioFade) * quadro);
                for (int c = 0; c < canais; c++) {
                    int viva = sai.getShort(off + c * 2);
                    int cacheado = (short) ((cache[trampo + c * 2] & 0xFF) | (cache[trampo + c * 2 + 1] << 8));
                    int mix = (int) Math.round(viva * ganhoFim + cacheado * ganhoIni);
                    sai.putShort(off + c * 2, (short) Math.max(-32768, Math.min(32767, mix)));
                }
            }
        }

        // Copies the mixed frames, so the cache replays the blended tail on every loop.
        long parteCache = Math.max(pos, cacheIni);
        if (fimLido > parteCache) {
            ByteBuffer espelho = sai.duplicate();
            espelho.position((int) ((parteCache - pos) * quadro));
            espelho.get(cache, (int) ((parteCache - cacheIni) * quadro),
                (int) ((fimLido - parteCache) * quadro));
        }

        // Loop end reached: the input closes and the rest comes from the cache.
        if (fimLido >= lacoFim) {
            noCache = true;
            fecharEntrada();
        }
        return sai;
    }

    @Override
    public AudioFormat m_6206_() {
        return formato;
    }

    @Override
    public ByteBuffer m_7118_(int bytes) {
        if (fim) return null;
        // Loop mode with nothing pending is served from the cache.
        if (pendente == null && noCache) return volta(bytes);

        ByteBuffer lote = pendente != null ? pendente : proximo(Math.max(bytes, 32 * 1024));
        pendente = null;
        if (lote == null) {
            // A entrada acabou. Se faltava pouco para o fim do laço e o cache já tem o trecho,
            // fecha o laço onde parou e segue pelo cache; senão, termina.
            if (temLaco && cache != null && pos > lacoIni && lacoFim - pos <= folgaFim) {
                // The loop now ends where the input stopped.
                lacoFim = pos;
                pos = lacoIni;
                noCache = true;
                fecharEntrada();
            } else {
                terminar();
                return null;
            }
        } else {
            // proximo never advances pos; reads here and in pular do.
            pos += lote.remaining() / quadro;
            if (noCache && pos >= lacoFim) pos = lacoIni;
            if (!lote.hasRemaining() && noCache) {
                // lote vazio na borda do laço: segue pelo cache
            } else {
                return lote;
            }
        }
        return volta(bytes);
    }

    /** Enche um lote com o laço a partir do cache. */
    private ByteBuffer volta(int bytes) {
        ByteBuffer fresco = ByteBuffer.allocateDirect(
            Math.max(quadro, bytes - bytes % quadro)).order(ByteOrder.LITTLE_ENDIAN);
        while (fresco.hasRemaining()) {
            // Copies up to the loop end, then wraps, so any loop length fills the buffer.
            int quantos = (int) Math.min(fresco.remaining() / quadro, lacoFim - pos);
            fresco.put(cache, (int) ((pos - cacheIni) * quadro), quantos * quadro);
            pos += quantos;
            if (pos >= lacoFim) pos = lacoIni;
        }
        fresco.flip();
        return fresco;
    }

    private void terminar() {
        fim = true;
        fimNatural = true;
        fecharEntrada();
    }

    private void fecharEntrada() {
        // Closes the input only once.
        if (fechado) return;
        fechado = true;
        try {
            in.close();
        } catch (IOException | RuntimeException ignorado) {
            // erro ao fechar a entrada é ignorado
        }
    }

    @Override
    public void close() {
        // An outside close does not set fimNatural.
        fim = true;
        cache = null;
        pendente = null;
        fecharEntrada();
    }
}
