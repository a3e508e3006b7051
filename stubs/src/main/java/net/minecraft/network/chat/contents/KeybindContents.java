// Stand-in for the game (Minecraft): the name of a key binding; with no keyboard here it reads as the binding's name.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record KeybindContents(String name) implements ComponentContents {
	@Override
	public String text() {
		return name;
	}
}
