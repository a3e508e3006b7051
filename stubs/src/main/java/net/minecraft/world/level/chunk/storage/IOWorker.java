// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.chunk.storage;

/** Reads and writes chunk data in region files off the main thread; the stand-in saves no chunks. */
public class IOWorker {
}
