// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
}
