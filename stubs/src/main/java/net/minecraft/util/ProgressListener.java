// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.util;

/** Told how a long task (saving a level, say) progresses; nothing here reports progress. */
public interface ProgressListener {
}
