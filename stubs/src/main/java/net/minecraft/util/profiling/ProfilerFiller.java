// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.util.profiling;

import java.util.function.Supplier;

public interface ProfilerFiller {
	ProfilerFiller EMPTY = new ProfilerFiller() {
	};

}
