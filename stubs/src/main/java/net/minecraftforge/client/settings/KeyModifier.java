// Stand-in for Forge's key mappings: the modifier key a mapping needs held.
package net.minecraftforge.client.settings;

public enum KeyModifier {
	CONTROL, SHIFT, ALT, NONE
}
