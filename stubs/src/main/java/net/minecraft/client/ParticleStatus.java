// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client;

public enum ParticleStatus {
	ALL, DECREASED, MINIMAL
}
