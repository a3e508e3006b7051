// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;
import net.minecraft.client.sounds.AudioStream;

/** An Ogg stream: keeps the input; decodes nothing (no sound is played). */
public class OggAudioStream implements AudioStream {
	private final InputStream input;

	public OggAudioStream(InputStream input) throws IOException {
		this.input = input;
	}

	@Override
	public AudioFormat m_6206_() {
		return new AudioFormat(44100.0F, 16, 1, true, false);
	}

	@Override
	public ByteBuffer m_7118_(int size) throws IOException {
		return ByteBuffer.allocate(0);
	}

	@Override
	public void close() throws IOException {
		input.close();
	}
}
