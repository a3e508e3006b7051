package com.dragonminez.champions.bossfight.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

/** A faixa com laço sem costura: o trecho entre lacoDe e lacoAte se repete pra sempre, com um
 * crossfade curto no ponto de virada. Cada volta sai de uma cópia em memória do trecho.*/
final class BossMusicStream implements AudioStream {

    private final AudioStream in;
    private final AudioFormat fmt;
    private final int frame;                 // bytes por frame
    private final long loopStart, loopEnd, fade;
    private final long cacheFrom;            // começa antes do laço pra ter o que misturar na virada
    private final byte[] cache;

    private long pos;                        // frame absoluto do início do próximo buffer
    private ByteBuffer pending;              // resto do buffer depois do salto inicial
    private boolean looping, ended;

    BossMusicStream(AudioStream in, double start, double lacoDe, double lacoAte, double fadeSec) throws IOException {
        this.in = in;
        this.fmt = in.m_6206_();
        this.frame = Math.max(1, fmt.getFrameSize());
        float sr = fmt.getSampleRate();

        boolean pcm16 = fmt.getSampleSizeInBits() == 16 && !fmt.isBigEndian()
            && fmt.getEncoding() == AudioFormat.Encoding.PCM_SIGNED;
        // If the loop is invalid or the audio is not little-endian signed 16-bit PCM, the stream
        // passes through untouched.
        if (lacoDe < 0 || lacoAte <= lacoDe || !pcm16) {
            // Sem um laço válido, a faixa toca inteira, sem laço.
            this.loopStart = this.loopEnd = this.fade = this.cacheFrom = -1;
            this.cache = null;
        } else {
            this.loopStart = Math.round(lacoDe * sr);
            this.loopEnd = Math.round(lacoAte * sr);
            // The fade is at least 1 frame and at most loopStart, so cacheFrom never goes
            // negative. At 44100 Hz, 0.02 s is 882 frames.
            this.fade = Math.max(1, Math.min(Math.round(fadeSec * sr), loopStart));
            this.cacheFrom = loopStart - fade;
            long lenFrames = loopEnd - cacheFrom;
            // Cópia em memória do trecho do laço; as voltas seguintes saem dela.
            this.cache = new byte[(int) Math.min(Integer.MAX_VALUE - 8L, lenFrames * frame)];
        }
        pular((long) (Math.max(0, start) * sr));
    }

    /** Avança a leitura até o frame alvo. */
    private void pular(long alvo) throws IOException {
        if (cache != null && alvo >= loopEnd) {
            // A start past the loop end wraps into the loop. With a loop of 10–40 s, a start at 55
            // s lands at 25 s.
            alvo = loopStart + (alvo - loopStart) % (loopEnd - loopStart);
        }
        // Skipping stops within 256 frames of the target and gives up after 200000 buffers.
        for (int guarda = 0; guarda < 200_000 && pos < alvo - 256; guarda++) {
            // Once looping, the cache holds the data, so only the position moves.
            if (looping) { pos = Math.max(loopStart, Math.min(loopEnd - 1, alvo)); return; }
            ByteBuffer b = proximo();
            if (b == null) { ended = true; return; }
            long frames = b.remaining() / frame;
            if (pos + frames <= alvo) { pos += frames; continue; }
            // O alvo cai dentro deste buffer: descarta o começo e guarda o resto.
            int tirarFrames = (int) Math.max(0, alvo - pos);
            b.position(b.position() + tirarFrames * frame);
            pos += tirarFrames;
            pending = b.slice();
            return;
        }
    }

    /** Próximo buffer da faixa, já com o crossfade do ponto de virada e com o trecho do laço guardado em cache. */
    private ByteBuffer proximo() throws IOException {
        ByteBuffer b = in.m_7118_(32768);
        if (b == null || !b.hasRemaining()) return null;
        b = b.slice().order(ByteOrder.LITTLE_ENDIAN);
        if (cache == null) return b;

        long frames = b.remaining() / frame;
        long end = pos + frames;
        // Não passa do loopEnd: daí em diante toca o laço a partir do cache.
        if (end > loopEnd) { frames = Math.max(0, loopEnd - pos); b.limit((int) (frames * frame)); end = loopEnd; }
        long fadeIni = loopEnd - fade;
        if (end > fadeIni) {
            int canais = fmt.getChannels();
            for (long f = Math.max(pos, fadeIni); f < end; f++) {
                // The last fade frames before loopEnd are mixed with the frames just before
                // loopStart (cacheFrom = loopStart - fade). The jump from loopEnd back to
                // loopStart then continues audio that already led into loopStart. w rises from
                // about 0 to 1.
                float w = (f - fadeIni + 0.5F) / fade; // peso do trecho de antes do laço cresce ao longo do fade
                int at = (int) ((f - pos) * frame), atC = (int) ((f - fadeIni) * frame);
                for (int c = 0; c < canais; c++) {
                    short amostra = b.getShort(at + c * 2);
                    short cauda = (short) ((cache[atC + c * 2] & 0xff) | (cache[atC + c * 2 + 1] << 8));
                    b.putShort(at + c * 2,
                        (short) Math.max(-32768, Math.min(32767, Math.round(amostra * (1 - w) + cauda * w))));
                }
            }
        }
        // Guarda no cache o que for de cacheFrom em diante, já misturado.
        long ini = Math.max(pos, cacheFrom);
        if (end > ini) {
            b.duplicate().position((int) ((ini - pos) * frame))
                .get(cache, (int) ((ini - cacheFrom) * frame), (int) ((end - ini) * frame));
        }
        // The source is closed once loopEnd is reached, so close() must not close it again.
        if (end >= loopEnd) { looping = true; in.close(); } // já mixou a cauda: o resto não interessa
        return b;
    }

    @Override public AudioFormat m_6206_() { return fmt; }

    @Override
    public ByteBuffer m_7118_(int bytes) throws IOException {
        if (ended) return null;

        // The first read returns what was left over from the initial skip.
        if (!looping || pending != null) {
            ByteBuffer b = pending != null ? pending : proximo();
            pending = null;
            if (b == null) { ended = true; return null; }
            // Até consumir a cauda do fade o que soa é o arquivo.
            boolean doArquivo = !looping || b.remaining() > 0;
            pos += b.remaining() / frame;
            // After the last file buffer the position wraps to loopStart, and later reads come
            // from the cache.
            if (looping && pos >= loopEnd) pos = loopStart; // atravessou a virada: daqui pra frente é o laço puro
            if (doArquivo && b.hasRemaining()) return b;
        }
        // The requested size is rounded down to whole frames, with at least one frame.
        int n = Math.max(frame, bytes - bytes % frame);
        ByteBuffer out = ByteBuffer.allocateDirect(n).order(ByteOrder.LITTLE_ENDIAN);
        while (out.hasRemaining()) {
            long restante = (loopEnd - pos);
            // Copies up to the loop end, wraps, and repeats until the buffer is full.
            int emFrames = (int) Math.min(out.remaining() / frame, restante);
            out.put(cache, (int) ((pos - cacheFrom) * frame), emFrames * frame);
            pos += emFrames;
            if (pos >= loopEnd) pos = loopStart;
        }
        out.flip();
        return out;
    }

    @Override
    public void close() throws IOException {
        if (!looping) in.close(); // no laço a fonte já foi fechada
    }
}
