// Stand-in for Forge: mod-bus event, after EntityAttributeCreationEvent, where attributes are added to entity types
// that already have theirs (the player's, say); the host keeps the result as the types' attributes.
package net.minecraftforge.event.entity;

import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.eventbus.api.Event;

public class EntityAttributeModificationEvent extends Event {

	private final Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> builders;

	public EntityAttributeModificationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> builders) {
		this.builders = builders;
	}

	/** Gives the entity type the attribute, with that base value. */
	public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute, double value) {
		builders.computeIfAbsent(entityType, t -> new AttributeSupplier.Builder(DefaultAttributes.m_22297_(t))).m_22268_(attribute, value);
	}

	/** Gives the entity type the attribute, with the attribute's default value. */
	public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
		add(entityType, attribute, attribute.m_22082_());
	}
}
