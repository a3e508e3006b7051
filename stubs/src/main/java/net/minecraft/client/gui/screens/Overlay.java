// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
}
