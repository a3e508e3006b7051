/*
 * Wraps an audio stream so playback starts at a requested time. For 16-bit little-endian signed
 * PCM with a valid loop range, it also repeats that range. The constructor fast-forwards by
 * reading and discarding buffers. As the source is read, next() copies every frame from just
 * before loopStart up to loopEnd into a byte cache, and crossfades the last frames before loopEnd
 * with the cached frames before loopStart. Once loopEnd is reached, the source is closed and reads
 * come from the cache, wrapping pos from loopEnd back to loopStart.
 */
package com.dragonminez.champions.duel.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.DoubleSupplier;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

final class DuelMusicStream implements AudioStream {
	private final AudioStream in;
	private final AudioFormat format;
	private final int frame;
	private final long loopStart;
	private final long loopEnd;
	private final long fade;
	private final long cacheFrom;
	private final byte[] cache;
	private long pos;
	private ByteBuffer pending;
	private boolean looping;
	private boolean ended;

	DuelMusicStream(AudioStream in, DoubleSupplier want, double loopFrom, double loopTo, double xfade) throws IOException {
		this.in = in;
		this.format = in.m_6206_();
		this.frame = Math.max(1, format.getFrameSize());
		float rate = format.getSampleRate();

		boolean pcm16 = format.getSampleSizeInBits() == 16 && !format.isBigEndian()
				&& format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED;
		if (loopFrom < 0 || loopTo <= loopFrom || !pcm16) {
			cacheFrom = loopStart = loopEnd = fade = -1;
			cache = null;
		} else {
			// At 44100 Hz the battle loop spans frames 2756297 to 6266220 with a 529-frame fade.
			// The cache then starts at 2755768 and, with 4-byte frames, holds 14041808 bytes.
			loopStart = Math.round(loopFrom * rate);
			loopEnd = Math.round(loopTo * rate);
			// The fade is clamped to at least one frame and at most loopStart, so cacheFrom is
			// never negative.
			fade = Math.max(1, Math.min(Math.round(xfade * rate), loopStart));
			cacheFrom = loopStart - fade;
			cache = new byte[(int) Math.min(Integer.MAX_VALUE - 8, (loopEnd - cacheFrom) * frame)];
		}
		skip(want, rate);
	}

	private void skip(DoubleSupplier want, float rate) throws IOException {
		for (int guard = 0; guard < 200_000; guard++) {
			// want is re-read on every pass because the session clock keeps moving while buffers
			// are discarded.
			long target = (long) (Math.max(0, want.getAsDouble()) * rate);
			if (cache != null && target >= loopEnd) {
				// A target past the loop is wrapped into it: loopEnd + 10 maps to loopStart + 10.
				target = loopStart + (target - loopStart) % (loopEnd - loopStart);
			}
			if (looping) {
				pos = Math.max(loopStart, Math.min(loopEnd - 1, target));
				return;
			}
			// A target within 256 frames of pos, or behind it, ends the skip.
			if (target - pos <= 256) return;
			// Reading through next() rather than jumping ahead is what fills the cache for frames
			// from cacheFrom onward.
			ByteBuffer b = next();
			if (b == null) {
				ended = true;
				return;
			}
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

		// Crossfade the tail of the loop into the cached audio just before the loop start.
		long blendFrom = loopEnd - fade;
		if (end > blendFrom) {
			int channels = format.getChannels();
			for (long f = Math.max(pos, blendFrom); f < end; f++) {
				float w = ((f - blendFrom) + 0.5f) / fade;
				int at = (int) ((f - pos) * frame);
				// src is the cache offset of frame cacheFrom + (f - blendFrom). The partner of
				// loopEnd - fade is therefore cacheFrom, while w runs from near 0 to near 1.
				int src = (int) ((cacheFrom + (f - blendFrom) - cacheFrom) * frame);
				for (int c = 0; c < channels; c++) {
					short a = b.getShort(at + c * 2);
					short s = (short) ((cache[src + c * 2] & 0xFF) | (cache[src + c * 2 + 1] << 8));
					b.putShort(at + c * 2, (short) Math.max(-32768, Math.min(32767, Math.round(a * (1f - w) + s * w))));
				}
			}
		}

		long from = Math.max(pos, cacheFrom);
		if (end > from) {
			// Blending runs before this copy, so the cache holds the blended tail and every repeat
			// plays it.
			b.duplicate().position((int) ((from - pos) * frame))
					.get(cache, (int) ((from - cacheFrom) * frame), (int) ((end - from) * frame));
		}
		// Once the loop end is reached, playback continues from the cache only.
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
			if (b == null) {
				ended = true;
				return null;
			}
			boolean wasFile = !looping || b.remaining() > 0;
			pos += b.remaining() / frame;
			// The buffer that reached loopEnd wraps pos to loopStart, so cache reads skip the
			// pre-loop frames.
			if (looping && pos >= loopEnd) pos = loopStart;
			if (wasFile && b.hasRemaining()) return b;
		}

		// Cache reads are whole frames and at least one: a request of 4099 bytes with 4-byte
		// frames yields 4096.
		int want = Math.max(frame, size - size % frame);
		ByteBuffer out = ByteBuffer.allocateDirect(want).order(ByteOrder.LITTLE_ENDIAN);
		while (out.hasRemaining()) {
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
