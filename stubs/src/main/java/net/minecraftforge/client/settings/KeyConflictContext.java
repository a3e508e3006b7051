// Stand-in for Forge's key mappings: the usual contexts (everywhere, in a screen, in game).
package net.minecraftforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
	UNIVERSAL, GUI, IN_GAME;

	@Override
	public boolean isActive() {
		return true;
	}
}
