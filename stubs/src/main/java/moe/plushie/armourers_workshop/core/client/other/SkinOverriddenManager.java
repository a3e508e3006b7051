// Stand-in for Armourer's Workshop (not installed here): the model parts an entity's skins override.
package moe.plushie.armourers_workshop.core.client.other;

import java.util.HashSet;
import java.util.Set;

import moe.plushie.armourers_workshop.core.skin.property.SkinProperty;

public class SkinOverriddenManager {
	private final Set<SkinProperty<?>> overridden = new HashSet<>();

	public boolean contains(SkinProperty<?> property) {
		return overridden.contains(property);
	}
}
