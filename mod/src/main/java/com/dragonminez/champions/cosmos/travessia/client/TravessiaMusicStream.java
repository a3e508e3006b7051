/*
 * Decodes a source stream completely into memory, discards the audio before a requested position,
 * applies a short fade-in and serves the rest as a single buffer. The position supplier is read
 * only after decoding, so the cut matches the moment the data is ready.
 */
package com.dragonminez.champions.cosmos.travessia.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.DoubleSupplier;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

final class TravessiaMusicStream implements AudioStream{

    /**
     * Cap on decoded bytes; a larger track fails to load instead of growing the buffer.
     */
    private static final int MAX_BYTES = 16 * 1024 * 1024;

    private final AudioFormat format;
    private ByteBuffer remaining;

    private TravessiaMusicStream(AudioFormat format, ByteBuffer remaining) {
        this.format = format;
        this.remaining = remaining;
    }

    static AudioStream load(AudioStream source, DoubleSupplier position) throws IOException {
        AudioFormat format = source.m_6206_();
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        // Try-with-resources closes the source even when the limit check throws.
        try (AudioStream stream = source) {
            while (true) {
                ByteBuffer chunk = source.m_7118_(65_536);
                if (chunk == null || !chunk.hasRemaining()) break;
                // The check runs before each write, so decoded never exceeds MAX_BYTES.
                if (chunk.remaining() > MAX_BYTES - decoded.size()) {
                    throw new IOException("Travel music exceeds 16 MiB decoded limit");
                }
                byte[] bytes = new byte[chunk.remaining()];
                chunk.get(bytes);
                decoded.write(bytes);
            }
        }
        int frame = Math.max(1, format.getFrameSize());
        byte[] bytes = decoded.toByteArray();
        // A trailing partial frame is dropped.
        int length = bytes.length - (bytes.length % frame);
        double frames = Math.max(0, position.getAsDouble()) * format.getSampleRate();
        // The skip is whole frames, capped at the data length: 2.5 s at 44100 Hz in 16-bit stereo
        // is 110250 frames, or 441000 bytes. A position past the end leaves an empty buffer.
        int skip = (int) Math.min(length / frame, frames) * frame;
        ByteBuffer pcm = ByteBuffer.allocateDirect(length - skip);
        // Flipping makes position 0 and the limit bound the kept audio.
        pcm.put(bytes, skip, length - skip).flip();
        fadeIn(pcm, format);
        return new TravessiaMusicStream(format, pcm);
    }

    private static void fadeIn(ByteBuffer pcm, AudioFormat format){
        // Only 16-bit signed PCM is scaled; other formats pass through unchanged.
        if(format.getSampleSizeInBits() != 16 || !AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding())) return;
        // getShort and putShort follow the buffer's order, so it must match the format.
        pcm.order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        int frameSize = format.getFrameSize();
        int fadeFrames = Math.max(1, (int) (format.getSampleRate() * 0.05));
        int frames = Math.min(fadeFrames, pcm.remaining() / frameSize);
        for(int frame = 0; frame < frames; frame++) {
            // Gain rises linearly from 0 over 50 ms, or 2205 frames at 44100 Hz. Absolute offsets
            // leave the buffer position untouched.
            float gain = frame / (float) fadeFrames;
            for(int channel = 0; channel < format.getChannels(); channel++) {
                int offset = frame * frameSize + channel * 2;
                pcm.putShort(offset, (short) Math.round(pcm.getShort(offset) * gain));
            }
        }
    }

    @Override
    public AudioFormat m_6206_() {
        return format;
    }

    // Hands out the whole decoded buffer at once, then reports end of stream.
    @Override
    public ByteBuffer m_7118_(int size) {
        ByteBuffer result = remaining;
        // Cleared, so every later call returns null; an empty buffer also yields null.
        remaining = null;
        return result != null && result.hasRemaining() ? result : null;
    }

    @Override
    public void close(){
        remaining = null;
    }
}
