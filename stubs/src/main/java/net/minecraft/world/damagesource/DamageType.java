// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.damagesource;

public record DamageType(String f_268677_, float f_268472_) {
}
