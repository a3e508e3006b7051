// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.sounds;

/** The sound engine: plays nothing. */
public class SoundEngine {
}
