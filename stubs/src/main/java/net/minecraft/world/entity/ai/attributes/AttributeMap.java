// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class AttributeMap {
	private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
	private final AttributeSupplier supplier;

	public AttributeMap(AttributeSupplier supplier) {
		this.supplier = supplier;
	}

	/** The instance of an attribute; one not given by the supplier is created on first use. */
	@Nullable
	public AttributeInstance m_22146_(Attribute attribute) {
		return attributes.computeIfAbsent(attribute, a -> {
			AttributeInstance inst = new AttributeInstance(a, i -> {
			});
			if (supplier.m_22258_(a)) inst.m_22100_(supplier.m_22245_(a));
			return inst;
		});
	}

	@Nullable
	public AttributeInstance getInstance(Attribute attribute) {
		return m_22146_(attribute);
	}

	public boolean m_22171_(Attribute attribute) {
		return attributes.containsKey(attribute) || supplier.m_22258_(attribute);
	}

	public double m_22181_(Attribute attribute) {
		return m_22146_(attribute).m_22135_();
	}

}
