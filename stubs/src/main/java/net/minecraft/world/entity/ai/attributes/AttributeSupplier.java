// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSupplier {
	private final Map<Attribute, Double> defaults;

	public AttributeSupplier(Map<Attribute, Double> defaults) {
		this.defaults = Map.copyOf(defaults);
	}

	public boolean m_22258_(Attribute attribute) {
		return defaults.containsKey(attribute);
	}

	public double m_22245_(Attribute attribute) {
		Double v = defaults.get(attribute);
		// The message names the attribute by what m_22087_ gives, while the game names it by its
		// registry key.
		if (v == null) throw new IllegalArgumentException("Can't find attribute " + attribute.m_22087_());
		return v;
	}

	public Map<Attribute, Double> values() {
		return defaults;
	}

	public static Builder m_22244_() {
		return new Builder();
	}

	public static class Builder {
		private final Map<Attribute, Double> builder = new LinkedHashMap<>();

		public Builder() {
		}

		public Builder(AttributeSupplier from) {
			builder.putAll(from.defaults);
		}

		public Builder m_22266_(Attribute attribute) {
			builder.put(attribute, attribute.m_22082_());
			return this;
		}

		public Builder m_22268_(Attribute attribute, double value) {
			builder.put(attribute, value);
			return this;
		}

		public AttributeSupplier m_22265_() {
			return new AttributeSupplier(builder);
		}
	}
}
