// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** Textures registered by location; binding does nothing. */
public class TextureManager implements AutoCloseable {
	private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

	public void m_118495_(ResourceLocation location, AbstractTexture texture) {
		byPath.put(location, texture);
	}

	public void register(ResourceLocation location, AbstractTexture texture) {
		m_118495_(location, texture);
	}

	public AbstractTexture m_118506_(ResourceLocation location) {
		return byPath.computeIfAbsent(location, l -> l.toString().contains("textures/atlas/") ? new TextureAtlas(l) : new SimpleTexture(l));
	}

	public AbstractTexture m_174786_(ResourceLocation location, AbstractTexture fallback) {
		return byPath.getOrDefault(location, fallback);
	}

	public void m_118513_(ResourceLocation location) {
		AbstractTexture t = byPath.remove(location);
		if (t != null) {
			t.close();
		}
	}

	public ResourceLocation m_118490_(String name, DynamicTexture texture) {
		ResourceLocation location = new ResourceLocation("minecraft", "dynamic/" + name);
		m_118495_(location, texture);
		return location;
	}

	/** Loads the texture ahead of its first use; nothing is read here, so it is ready at once. */
	public java.util.concurrent.CompletableFuture<Void> m_118501_(ResourceLocation location, java.util.concurrent.Executor executor) {
		m_118506_(location);
		return java.util.concurrent.CompletableFuture.completedFuture(null);
	}

	@Override
	public void close() {
		byPath.clear();
	}
}
