// Plain stand-in for an outside mod, CustomNPCs: an NPC's combat stats (health, regeneration, melee and ranged
// strength, resistances, respawn settings), kept on the NPC and written into its attributes.
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;

public class DataStats {
	private final LivingEntity npc;
	public int maxHealth = 20;
	public float healthRegen = 1.0F;
	public int respawnType;
	public int respawnTime = 20;
	public final Melee melee;
	public final Ranged ranged = new Ranged();
	public final Resistances resistances = new Resistances();

	public DataStats(LivingEntity npc) {
		this.npc = npc;
		this.melee = new Melee(npc);
	}

	public int getMaxHealth() {
		return maxHealth;
	}

	public void setMaxHealth(int value) {
		this.maxHealth = Math.max(1, value);
		base(npc, Attributes.f_22276_, maxHealth);
	}

	public float getHealthRegen() {
		return healthRegen;
	}

	public void setRespawnType(int type) {
		this.respawnType = type;
	}

	public void setRespawnTime(int seconds) {
		this.respawnTime = seconds;
	}

	public void save(CompoundTag tag) {
		tag.m_128405_("MaxHealth", maxHealth);
		tag.m_128350_("HealthRegen", healthRegen);
		tag.m_128405_("RespawnType", respawnType);
		tag.m_128405_("RespawnTime", respawnTime);
		tag.m_128405_("MeleeStrength", melee.strength);
		tag.m_128405_("MeleeRange", melee.range);
		tag.m_128405_("MeleeDelay", melee.delay);
		tag.m_128405_("RangedStrength", ranged.strength);
		tag.m_128350_("ResistMelee", resistances.melee);
		tag.m_128350_("ResistArrow", resistances.arrow);
	}

	public void load(CompoundTag tag) {
		if (tag.m_128441_("MaxHealth")) setMaxHealth(tag.m_128451_("MaxHealth"));
		if (tag.m_128441_("HealthRegen")) healthRegen = tag.m_128457_("HealthRegen");
		if (tag.m_128441_("RespawnType")) respawnType = tag.m_128451_("RespawnType");
		if (tag.m_128441_("RespawnTime")) respawnTime = tag.m_128451_("RespawnTime");
		if (tag.m_128441_("MeleeStrength")) melee.setStrength(tag.m_128451_("MeleeStrength"));
		if (tag.m_128441_("MeleeRange")) melee.range = tag.m_128451_("MeleeRange");
		if (tag.m_128441_("MeleeDelay")) melee.delay = tag.m_128451_("MeleeDelay");
		if (tag.m_128441_("RangedStrength")) ranged.strength = tag.m_128451_("RangedStrength");
		if (tag.m_128441_("ResistMelee")) resistances.melee = tag.m_128457_("ResistMelee");
		if (tag.m_128441_("ResistArrow")) resistances.arrow = tag.m_128457_("ResistArrow");
	}

	static void base(LivingEntity npc, Attribute attribute, double value) {
		AttributeInstance instance = npc.m_21051_(attribute);
		if (instance != null) instance.m_22100_(value);
	}

	public static class Melee {
		private final LivingEntity npc;
		public int strength = 5;
		public int range = 2;
		public int delay = 20;

		Melee(LivingEntity npc) {
			this.npc = npc;
		}

		public int getStrength() {
			return strength;
		}

		public void setStrength(int value) {
			this.strength = Math.max(0, value);
			base(npc, Attributes.f_22281_, strength);
		}

		public int getRange() {
			return range;
		}

		public int getDelay() {
			return delay;
		}
	}

	public static class Ranged {
		public int strength = 5;

		public int getStrength() {
			return strength;
		}
	}

	/** Factors on the damage taken: 1 is full damage, 0.25 is a 75% reduction. */
	public static class Resistances {
		public float melee = 1.0F;
		public float arrow = 1.0F;

		public float applyResistance(DamageSource source, float damage) {
			Entity direct = source.m_7640_();
			if (direct instanceof Projectile) return damage * arrow;
			if (direct instanceof LivingEntity) return damage * melee;
			return damage;
		}
	}
}
