// Stand-in for the game (Minecraft): a reload listener in two steps: prepare (read what is needed from the resource
// manager) and apply (put the result in use). Here both run, one after the other, when the resource manager reloads.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements ResourceManagerReloadListener {
	protected abstract T m_5944_(ResourceManager manager, ProfilerFiller profiler);

	/** Puts the prepared result in use: {@link #apply} unless overridden. */
	protected void m_5787_(T prepared, ResourceManager manager, ProfilerFiller profiler) {
		apply(prepared, manager, profiler);
	}

	protected void apply(T prepared, ResourceManager manager, ProfilerFiller profiler) {
	}

	@Override
	public void m_6213_(ResourceManager manager) {
		m_5787_(m_5944_(manager, ProfilerFiller.EMPTY), manager, ProfilerFiller.EMPTY);
	}
}
