// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/** A panorama of six faces named after a base location: loads nothing and draws nothing. */
public class CubeMap {
	private final ResourceLocation base;

	public CubeMap(ResourceLocation base) {
		this.base = base;
	}

	public void m_108849_(Minecraft minecraft, float pitch, float yaw, float alpha) {
	}

	public CompletableFuture<Void> m_108854_(TextureManager textureManager, Executor executor) {
		return CompletableFuture.completedFuture(null);
	}
}
