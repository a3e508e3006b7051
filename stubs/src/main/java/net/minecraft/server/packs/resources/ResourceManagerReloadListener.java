// Stand-in for the game (Minecraft): a reload listener that reloads in one step, given the resource manager.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
	void m_6213_(ResourceManager manager);
}
