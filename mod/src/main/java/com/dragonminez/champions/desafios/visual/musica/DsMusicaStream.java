/*
 * Plays audio from a wrapped stream, first dropping frames up to a position read from a supplier.
 * For signed 16-bit little-endian PCM with a valid loop range, it then repeats the span between
 * two points. The constructor turns seconds into frame counts and calls skip. Both skip and the
 * read method pull chunks through next, which crossfades the loop tail, copies audio from just
 * before the loop start through the loop end into a cache, and at the loop end closes the source
 * and sets looping so later reads come from the cache. Callers must advance pos by each chunk's
 * frames before calling next again.
 */
package com.dragonminez.champions.desafios.visual.musica;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.DoubleSupplier;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

/**
 * Wraps an audio stream, starting at the requested position and, for 16-bit little-endian PCM,
 * looping between two points from an in-memory cache with a crossfade at the loop seam.
 */
public final class DsMusicaStream implements AudioStream {

    private final AudioStream in;
    private final AudioFormat format;
    /**
     * Bytes per frame; the floor of 1 keeps every division by frame from dividing by zero when the
     * format reports a non-positive frame size.
     */
    private final int frame;

    /**
     * Loop fields are in frames; with looping off they are all -1 and cache is null, which the
     * other methods test through cache == null.
     */
    private final long loopStart;
    private final long loopEnd;
    private final long fade;
    private final long cacheFrom;
    private final byte[] cache;

    private long pos;
    /**
     * Rest of a chunk found during skip, handed out by the first read before any new data.
     */
    private ByteBuffer pending;
    private boolean looping;
    private boolean ended;

    public DsMusicaStream(AudioStream in, DoubleSupplier want, double loopFrom, double loopTo, double xfade) throws IOException {
        this.in = in;
        this.format = in.m_6206_();
        this.frame = Math.max(1, format.getFrameSize());
        float rate = format.getSampleRate();

        boolean pcm16 = format.getSampleSizeInBits() == 16 && !format.isBigEndian()
                && format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED;

        // Looping is off for a negative start, an empty or reversed range, or any format other
        // than PCM16, since the blend reads two-byte little-endian samples.
        if (loopFrom < 0.0 || loopTo <= loopFrom || !pcm16) {
            this.loopStart = -1;
            this.loopEnd = -1;
            this.fade = -1;
            this.cacheFrom = -1;
            this.cache = null;
        } else {
            this.loopStart = Math.round(loopFrom * rate);
            this.loopEnd = Math.round(loopTo * rate);
            // At 44100 Hz, xfade 0.5 gives 22050 frames, but loopFrom 0.1 caps it at 4410 so
            // cacheFrom never goes negative.
            this.fade = Math.max(1L, Math.min(Math.round(Math.max(0.002, xfade) * rate), loopStart));
            this.cacheFrom = loopStart - fade;
            // Loop 10 s to 70 s, stereo (frame 4), fade 22050: cacheFrom 418950, cache (3087000 -
            // 418950) * 4 = 10672200 bytes.
            this.cache = new byte[(int) Math.min(Integer.MAX_VALUE - 8, (loopEnd - cacheFrom) * frame)];
        }

        skip(want, rate);
    }

    // Advances the source until the position requested by the supplier is reached.
    private void skip(DoubleSupplier want, float rate) throws IOException {
        for (int guard = 0; guard < 200000; guard++) {
            long target = (long) (Math.max(0.0, want.getAsDouble()) * rate);
            if (cache != null && target >= loopEnd) {
                // With loopStart 100 and loopEnd 300, target 450 folds to 100 + 350 % 200 = 250.
                target = loopStart + (target - loopStart) % (loopEnd - loopStart);
            }
            // Once next() has passed the loop end, the cache holds the whole loop, so the position
            // is set directly.
            if (looping) {
                pos = Math.max(loopStart, Math.min(loopEnd - 1, target));
                return;
            }
            // Targets within 256 frames ahead, or behind pos, count as reached.
            if (target - pos <= 256) return;
            ByteBuffer b = next();
            if (b == null) { ended = true; return; }
            long frames = b.remaining() / frame;
            if (pos + frames > target && (cache == null || target >= pos)) {
                int drop = (int) Math.max(0, target - pos) * frame;
                b.position(b.position() + drop);
                pos += drop / frame;
                pending = b.slice();
                return;
            }
            pos += frames;
        }
    }

    // Reads the next chunk from the source, blending the loop tail with the cached pre-loop audio
    // and filling the cache with the loop region.
    private ByteBuffer next() throws IOException {
        ByteBuffer b = in.m_7118_(32768);
        if (b == null || !b.hasRemaining()) return null;
        b = b.slice().order(ByteOrder.LITTLE_ENDIAN);
        if (cache == null) return b;

        long frames = b.remaining() / frame;
        long end = pos + frames;
        if (end > loopEnd) {
            frames = Math.max(0, loopEnd - pos);
            b.limit((int) (frames * frame));
            end = loopEnd;
        }

        // Over the last fade frames the tail is mixed with the cached frames leading into
        // loopStart, so the jump back is continuous; with fade 4 the weights are 0.125, 0.375,
        // 0.625, 0.875.
        long blendFrom = loopEnd - fade;
        if (end > blendFrom) {
            int channels = format.getChannels();
            for (long f = Math.max(pos, blendFrom); f < end; f++) {
                float w = (f - blendFrom + 0.5f) / fade;
                int at = (int) ((f - pos) * frame);
                int src = (int) ((f - blendFrom) * frame);
                for (int c = 0; c < channels; c++) {
                    short atual = b.getShort(at + c * 2);
                    short salvo = (short) ((cache[src + c * 2] & 0xFF) | (cache[src + c * 2 + 1] << 8));
                    b.putShort(at + c * 2,
                            (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(atual * (1f - w) + salvo * w))));
                }
            }
        }

        // Copying after blending stores the crossfaded tail, so cached repeats play the same seam.
        long from = Math.max(pos, cacheFrom);
        if (end > from) {
            b.duplicate().position((int) ((from - pos) * frame))
                    .get(cache, (int) ((from - cacheFrom) * frame), (int) ((end - from) * frame));
        }

        // The source is closed here, which is why close() skips it once looping.
        if (end >= loopEnd) {
            looping = true;
            in.close();
        }
        return b;
    }

    @Override
    public AudioFormat m_6206_() {
        return format;
    }

    @Override
    public ByteBuffer m_7118_(int size) throws IOException {
        if (ended) return null;

        if (!looping || pending != null) {
            ByteBuffer b = pending != null ? pending : next();
            pending = null;
            if (b == null) { ended = true; return null; }
            boolean wasFile = !looping || b.remaining() > 0;
            pos += b.remaining() / frame;
            if (looping && pos >= loopEnd) pos = loopStart;
            if (wasFile && b.hasRemaining()) return b;
        }

        // Once looping, audio is served from the cache, wrapping at the loop end.
        int want = Math.max(frame, size - size % frame);
        // Size is rounded down to whole frames, at least one: 4098 bytes with frame 4 gives 4096.
        ByteBuffer out = ByteBuffer.allocateDirect(want).order(ByteOrder.LITTLE_ENDIAN);
        while (out.hasRemaining()) {
            // Each copy stops at loopEnd so the next one restarts from loopStart's cache offset.
            int n = (int) Math.min(out.remaining() / frame, loopEnd - pos) * frame;
            out.put(cache, (int) ((pos - cacheFrom) * frame), n);
            pos += n / frame;
            if (pos >= loopEnd) pos = loopStart;
        }
        out.flip();
        return out;
    }

    @Override
    public void close() throws IOException {
        if (!looping) in.close();
    }
}
