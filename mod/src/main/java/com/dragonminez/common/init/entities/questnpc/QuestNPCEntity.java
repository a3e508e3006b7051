/*
 * Stores a quest NPC's identity and look as three strings and can hold the NPC near a fixed home
 * point. The setters turn null into an empty string, and getModelKey falls back from the model to
 * the id. Each server update pulls a stray NPC back to its home. The save and load methods carry
 * the three strings and the optional home in the tag.
 */
package com.dragonminez.common.init.entities.questnpc;

import com.dragonminez.common.init.entities.MastersEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A quest NPC: a character identified by its npc id, drawn with its own model and texture, that
 * gives and takes quests. Like every master it cannot be hurt; it stays near its home.
 */
public class QuestNPCEntity extends MastersEntity {
	private String npcId = "";
	private String npcModel = "";
	private String npcTexture = "";
	private boolean hasHome;
	private double homeX;
	private double homeZ;

	public QuestNPCEntity(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
		this.m_21530_();
	}

	public static AttributeSupplier.Builder createAttributes() {
		return PathfinderMob.m_21552_()
				.m_22268_(Attributes.f_22276_, 100.0D)
				.m_22268_(Attributes.f_22279_, 0.25D);
	}

	@Override
	protected void m_8099_() {
		// The parent's m_8099_ is not called here, so this look-at-player goal with range 8 is the
		// only goal this method registers.
		this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
	}

	public String getNpcId() {
		return npcId;
	}

	public void setNpcId(String npcId) {
		// Null is stored as an empty string, so getModelKey and saving never see null; the model
		// and texture setters follow the same rule.
		this.npcId = npcId == null ? "" : npcId;
	}

	public String getNpcModel() {
		return npcModel;
	}

	public void setNpcModel(String model) {
		this.npcModel = model == null ? "" : model;
	}

	public String getNpcTexture() {
		return npcTexture;
	}

	public void setNpcTexture(String texture) {
		this.npcTexture = texture == null ? "" : texture;
	}

	/** The key of the model drawn: the model set for this NPC, else its npc id. */
	public String getModelKey() {
		// With npcModel empty and npcId set, the id becomes the model key; an NPC with neither set
		// gets an empty key.
		return npcModel.isEmpty() ? npcId : npcModel;
	}

	public boolean hasHome() {
		return hasHome;
	}

	public void setHomePosition(double x, double z) {
		this.homeX = x;
		this.homeZ = z;
		// Setting a home turns on the pull-back in the update method below; homeX and homeZ mean
		// nothing while hasHome is false.
		this.hasHome = true;
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (!this.m_9236_().f_46443_ && hasHome) {
			// Only horizontal distance counts. The squared distance is compared with 64, so the
			// NPC is moved once it strays more than 8 blocks: dx 6 and dz 6 give 72, which moves
			// it. It lands on the home X and Z but keeps its current height.
			double dx = this.m_20185_() - homeX;
			double dz = this.m_20189_() - homeZ;
			if (dx * dx + dz * dz > 64.0D) this.m_6021_(homeX, this.m_20186_(), homeZ);
		}
	}

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		tag.m_128359_("NpcId", npcId);
		tag.m_128359_("NpcModel", npcModel);
		tag.m_128359_("NpcTexture", npcTexture);
		// The home keys are written only when a home is set; loading takes the presence of HomeX
		// as the home flag, so the two stay in step.
		if (hasHome) {
			tag.m_128347_("HomeX", homeX);
			tag.m_128347_("HomeZ", homeZ);
		}
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		npcId = tag.m_128461_("NpcId");
		npcModel = tag.m_128461_("NpcModel");
		npcTexture = tag.m_128461_("NpcTexture");
		hasHome = tag.m_128441_("HomeX");
		homeX = tag.m_128459_("HomeX");
		homeZ = tag.m_128459_("HomeZ");
	}
}
