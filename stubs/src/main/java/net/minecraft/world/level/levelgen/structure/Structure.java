// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
