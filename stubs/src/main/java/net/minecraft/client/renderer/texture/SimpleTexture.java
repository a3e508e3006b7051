// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class SimpleTexture extends AbstractTexture {

	public SimpleTexture(ResourceLocation location) {
	}

	@Override
	public void m_6704_(ResourceManager manager) throws IOException {
	}
}
