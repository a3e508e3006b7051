// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.navigation;

public interface FocusNavigationEvent {
	record TabNavigation(boolean forward) implements FocusNavigationEvent {
	}
}
