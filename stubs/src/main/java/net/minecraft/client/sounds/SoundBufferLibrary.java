// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.sounds;

import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceLocation;

public class SoundBufferLibrary {
	public CompletableFuture<AudioStream> m_120204_(ResourceLocation location, boolean looping) {
		return CompletableFuture.failedFuture(new java.io.FileNotFoundException(location.toString()));
	}
}
