// Stand-in for the game (Minecraft): which point of an entity a look-at aims from: its feet or its eyes.
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityAnchorArgument {
	private EntityAnchorArgument() {
	}

	public enum Anchor {
		FEET("feet"),
		EYES("eyes");

		private final String name;

		Anchor(String name) {
			this.name = name;
		}

		/** The entity's position, raised to its eyes for EYES. */
		public Vec3 m_90377_(Entity entity) {
			return this == EYES ? entity.m_146892_() : entity.m_20182_();
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
