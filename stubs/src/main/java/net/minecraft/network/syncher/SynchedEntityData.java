// Stand-in for the game (Minecraft): an entity's synced values, by accessor; ids are numbered per entity class after
// those of its superclasses. A change is told to the entity; values stay on this side (nothing is sent).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
	private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

	private final Entity entity;
	private final Map<Integer, DataItem<?>> itemsById = new HashMap<>();

	public SynchedEntityData(Entity entity) {
		this.entity = entity;
	}

	/** A new accessor for {@code type}: the next id after every id its superclasses defined. */
	public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> type, EntityDataSerializer<T> serializer) {
		int id;
		if (ID_COUNTS.containsKey(type)) {
			id = ID_COUNTS.get(type) + 1;
		} else {
			int parent = 0;
			for (Class<?> c = type.getSuperclass(); c != null; c = c.getSuperclass()) {
				if (ID_COUNTS.containsKey(c)) {
					parent = ID_COUNTS.get(c) + 1;
					break;
				}
			}
			id = parent;
		}
		if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
		ID_COUNTS.put(type, id);
		return serializer.m_135021_(id);
	}

	public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
		int id = accessor.m_135015_();
		if (itemsById.containsKey(id)) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
		itemsById.put(id, new DataItem<>(accessor, value));
	}

	@SuppressWarnings("unchecked")
	private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
		DataItem<T> item = (DataItem<T>) itemsById.get(accessor.m_135015_());
		if (item == null) throw new IllegalArgumentException("Unknown data id " + accessor.m_135015_() + " for " + entity.getClass().getSimpleName());
		return item;
	}

	public <T> T m_135370_(EntityDataAccessor<T> accessor) {
		return item(accessor).value;
	}

	public <T> T get(EntityDataAccessor<T> accessor) {
		return m_135370_(accessor);
	}

	public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
		m_276349_(accessor, value, false);
	}

	public <T> void m_276349_(EntityDataAccessor<T> accessor, T value, boolean force) {
		DataItem<T> item = item(accessor);
		if (force || !java.util.Objects.equals(value, item.value)) {
			item.value = value;
			entity.m_7350_(accessor);
		}
	}

	private static final class DataItem<T> {
		T value;

		DataItem(EntityDataAccessor<T> accessor, T value) {
			this.value = value;
		}
	}
}
