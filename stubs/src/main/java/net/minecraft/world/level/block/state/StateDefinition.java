// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.properties.Property;

/** The properties an owner's states have. States are made on demand by the owner (see Block). */
public class StateDefinition<O, S> {
	private final O owner;
	private final Map<String, Property<?>> propertiesByName;
	private final java.util.function.Function<Map<Property<?>, Comparable<?>>, S> stateFactory;

	protected StateDefinition(O owner, Map<String, Property<?>> properties, java.util.function.Function<Map<Property<?>, Comparable<?>>, S> stateFactory) {
		this.owner = owner;
		// Map.copyOf has no defined iteration order, so the Builder's order is lost and state
		// order may vary; the game sorts properties by name.
		this.propertiesByName = Map.copyOf(properties);
		this.stateFactory = stateFactory;
	}

	/** The state with every property at its first value. */
	public S m_61090_() {
		Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
		for (Property<?> p : propertiesByName.values()) values.put(p, p.m_6908_().iterator().next());
		return stateFactory.apply(values);
	}

	/** Every state: one for each combination of property values. */
	public com.google.common.collect.ImmutableList<S> m_61056_() {
		List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
		combos.add(new LinkedHashMap<>());
		for (Property<?> p : propertiesByName.values()) {
			List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
			for (Map<Property<?>, Comparable<?>> c : combos) {
				for (Comparable<?> v : p.m_6908_()) {
					Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
					m.put(p, v);
					next.add(m);
				}
			}
			combos = next;
		}
		com.google.common.collect.ImmutableList.Builder<S> out = com.google.common.collect.ImmutableList.builder();
		for (Map<Property<?>, Comparable<?>> c : combos) out.add(stateFactory.apply(c));
		return out.build();
	}

	@Nullable
	public Property<?> m_61081_(String name) {
		return propertiesByName.get(name);
	}

	public static class Builder<O, S> {
		private final O owner;
		private final Map<String, Property<?>> properties = new LinkedHashMap<>();

		public Builder(O owner) {
			this.owner = owner;
		}

		public Builder<O, S> m_61104_(Property<?>... props) {
			// A repeated name silently replaces the earlier property; the game throws.
			for (Property<?> p : props) properties.put(p.m_61708_(), p);
			return this;
		}

		public List<Property<?>> properties() {
			return new ArrayList<>(properties.values());
		}

		public StateDefinition<O, S> create(java.util.function.Function<Map<Property<?>, Comparable<?>>, S> stateFactory) {
			return new StateDefinition<>(owner, properties, stateFactory);
		}
	}
}
