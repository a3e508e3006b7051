// Stand-in for Forge: one part of a multi-part entity, pointing back at its parent.
package net.minecraftforge.entity;

import net.minecraft.world.entity.Entity;

public abstract class PartEntity<T extends Entity> extends Entity {

	private final T parent;

	public PartEntity(T parent) {
		super(parent.m_6095_(), parent.m_9236_());
		this.parent = parent;
	}

	public T getParent() {
		return parent;
	}
}
