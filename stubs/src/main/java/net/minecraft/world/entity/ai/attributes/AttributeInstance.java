// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

public class AttributeInstance {
	private final Attribute attribute;
	private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
	private final Set<AttributeModifier> permanentModifiers = new java.util.HashSet<>();
	private final Consumer<AttributeInstance> onDirty;
	private double baseValue;

	public AttributeInstance(Attribute attribute, Consumer<AttributeInstance> onDirty) {
		this.attribute = attribute;
		this.onDirty = onDirty;
		this.baseValue = attribute.m_22082_();
	}

	public double m_22115_() {
		return baseValue;
	}

	public void m_22100_(double value) {
		if (value != baseValue) {
			this.baseValue = value;
			onDirty.accept(this);
		}
	}

	public Set<AttributeModifier> m_22122_() {
		return Set.copyOf(modifiers.values());
	}

	public Set<AttributeModifier> m_22104_(AttributeModifier.Operation op) {
		Set<AttributeModifier> out = new java.util.LinkedHashSet<>();
		for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == op) out.add(m);
		return out;
	}

	@Nullable
	public AttributeModifier m_22111_(UUID id) {
		return modifiers.get(id);
	}

	@Nullable
	public AttributeModifier getModifier(UUID id) {
		return m_22111_(id);
	}

	private void addModifier(AttributeModifier modifier) {
		if (modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null) {
			throw new IllegalArgumentException("Modifier is already applied on this attribute!");
		}
		onDirty.accept(this);
	}

	public void m_22118_(AttributeModifier modifier) {
		addModifier(modifier);
		permanentModifiers.add(modifier);
	}

	public void m_22125_(AttributeModifier modifier) {
		addModifier(modifier);
	}

	public void addTransientModifier(AttributeModifier modifier) {
		m_22125_(modifier);
	}

	public void m_22120_(UUID id) {
		AttributeModifier removed = modifiers.remove(id);
		if (removed != null) {
			permanentModifiers.remove(removed);
			onDirty.accept(this);
		}
	}

	public void removeModifier(UUID id) {
		m_22120_(id);
	}

	/**
	 * Recomputed on every call in this stub, unlike the game, which keeps the result and
	 * recomputes it only after a change marks the attribute dirty.
	 */
	public double m_22135_() {
		double base = baseValue;
		for (AttributeModifier m : m_22104_(AttributeModifier.Operation.ADDITION)) base += m.m_22218_();
		double value = base;
		for (AttributeModifier m : m_22104_(AttributeModifier.Operation.MULTIPLY_BASE)) value += base * m.m_22218_();
		for (AttributeModifier m : m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL)) value *= 1.0 + m.m_22218_();
		return attribute.m_6740_(value);
	}

}
