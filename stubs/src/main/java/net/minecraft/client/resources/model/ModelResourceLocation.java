// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** A model's location: a resource location and a variant (such as "inventory"). */
public class ModelResourceLocation extends ResourceLocation {
	private final String variant;

	public ModelResourceLocation(ResourceLocation location, String variant) {
		super(location.m_135827_(), location.m_135815_());
		this.variant = variant;
	}

	@Override
	public String toString() {
		return super.toString() + "#" + variant;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ModelResourceLocation other && super.equals(other) && variant.equals(other.variant);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + variant.hashCode();
	}
}
