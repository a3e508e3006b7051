// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.player;

public enum ChatVisiblity {
	FULL(0, "options.chat.visibility.full"),
	SYSTEM(1, "options.chat.visibility.system"),
	HIDDEN(2, "options.chat.visibility.hidden");

	private final int id;
	private final String key;

	ChatVisiblity(int id, String key) {
		this.id = id;
		this.key = key;
	}

}
