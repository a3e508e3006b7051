// Plain stand-in for an outside mod, CustomNPCs: an NPC's movement settings (ground or flying navigation,
// walking speed in twentieths of a block per tick, written into its movement attribute).
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class DataAI {
	private final LivingEntity npc;
	/** 0 walks on the ground, 1 flies. */
	public int movementType;
	public int walkingSpeed = 5;

	public DataAI(LivingEntity npc) {
		this.npc = npc;
	}

	public void setNavigationType(int type) {
		this.movementType = type;
	}

	public void setWalkingSpeed(int speed) {
		this.walkingSpeed = Math.max(0, Math.min(100, speed));
		DataStats.base(npc, Attributes.f_22279_, walkingSpeed / 20.0D);
	}

	public void save(CompoundTag tag) {
		tag.m_128405_("MovementType", movementType);
		tag.m_128405_("WalkingSpeed", walkingSpeed);
	}

	public void load(CompoundTag tag) {
		if (tag.m_128441_("MovementType")) movementType = tag.m_128451_("MovementType");
		if (tag.m_128441_("WalkingSpeed")) setWalkingSpeed(tag.m_128451_("WalkingSpeed"));
	}
}
