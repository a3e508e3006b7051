// Stand-in for the game (Minecraft): what command arguments may look up while the tree is built; nothing here.
package net.minecraft.commands;

public interface CommandBuildContext {
}
