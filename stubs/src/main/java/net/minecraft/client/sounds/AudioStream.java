// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public interface AudioStream extends Closeable {
	AudioFormat m_6206_();

	ByteBuffer m_7118_(int size) throws IOException;
}
