// Plain stand-in for an outside mod, CustomNPCs: the entity an NPC is shown as, named by its entity type id
// (empty: the NPC's own look).
package noppes.npcs.entity.data;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ModelData {
	public String entity = "";
	private Entity shown;

	/** The entity the host is shown as, made once in the host's level; null when none is set. */
	public Entity getEntity(Entity host) {
		if (entity.isEmpty()) return null;
		if (shown == null || !entity.equals(shown.m_20078_())) {
			Optional<EntityType<?>> type = EntityType.m_20632_(entity);
			shown = type.isEmpty() ? null : type.get().m_20615_(host.m_9236_());
		}
		return shown;
	}

	public void setEntity(String entityId) {
		this.entity = entityId == null ? "" : entityId;
		this.shown = null;
	}

	public void save(CompoundTag tag) {
		tag.m_128359_("ModelEntity", entity);
	}

	public void load(CompoundTag tag) {
		if (tag.m_128441_("ModelEntity")) setEntity(tag.m_128461_("ModelEntity"));
	}
}
