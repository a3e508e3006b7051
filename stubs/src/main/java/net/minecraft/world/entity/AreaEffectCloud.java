// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

/** A cloud on the ground that applies its effects to living entities inside it while it lasts. */
public class AreaEffectCloud extends Entity implements TraceableEntity {
	/**
	 * Neither the effects nor the reapplication delay are saved or loaded here, while the game
	 * writes both, so a reloaded cloud applies nothing.
	 */
	private final List<MobEffectInstance> effects = new ArrayList<>();
	private float radius = 3.0F;
	private int duration = 600;
	private int waitTime = 20;
	private int reapplicationDelay = 20;
	private float radiusPerTick;
	@Nullable
	private LivingEntity owner;
	@Nullable
	private UUID ownerUUID;
	private final java.util.Map<Entity, Integer> victims = new java.util.HashMap<>();

	public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
		super(type, level);
		this.f_19812_ = true;
	}

	public AreaEffectCloud(Level level, double x, double y, double z) {
		this(EntityType.f_20476_, level);
		m_6034_(x, y, z);
	}

	public void m_19712_(float radius) {
		this.radius = radius;
	}

	public void m_19734_(int duration) {
		this.duration = duration;
	}

	public void m_19738_(float radiusPerTick) {
		this.radiusPerTick = radiusPerTick;
	}

	/**
	 * The particle is ignored here; the game's cloud keeps it, saves it and shows it.
	 */
	public void m_19724_(ParticleOptions particle) {
	}

	public void m_19716_(MobEffectInstance effect) {
		effects.add(effect);
	}

	public void m_19718_(@Nullable LivingEntity owner) {
		this.owner = owner;
		this.ownerUUID = owner == null ? null : owner.m_20148_();
	}

	@Nullable
	@Override
	public LivingEntity m_19749_() {
		if (owner == null && ownerUUID != null && m_9236_() != null && m_9236_().m_8791_(ownerUUID) instanceof LivingEntity l) owner = l;
		return owner;
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (m_9236_() == null || m_9236_().m_5776_()) return;
		if (f_19797_ >= waitTime + duration) {
			m_146870_();
			return;
		}
		// The radius changes during the wait as well; the game's cloud grows or shrinks only once
		// the wait is over.
		radius += radiusPerTick;
		if (radius < 0.5F) {
			m_146870_();
			return;
		}
		if (f_19797_ < waitTime || f_19797_ % 5 != 0) return;
		victims.entrySet().removeIf(e -> f_19797_ >= e.getValue());
		for (LivingEntity e : m_9236_().m_45976_(LivingEntity.class, m_20191_().m_82377_(radius, 0.5, radius))) {
			if (victims.containsKey(e)) continue;
			double dx = e.m_20185_() - m_20185_(), dz = e.m_20189_() - m_20189_();
			if (dx * dx + dz * dz > radius * radius) continue;
			victims.put(e, f_19797_ + reapplicationDelay);
			for (MobEffectInstance inst : effects) e.m_147207_(new MobEffectInstance(inst), this);
		}
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		tag.m_128405_("Age", f_19797_);
		tag.m_128405_("Duration", duration);
		tag.m_128405_("WaitTime", waitTime);
		tag.m_128350_("Radius", radius);
		tag.m_128350_("RadiusPerTick", radiusPerTick);
		if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		this.f_19797_ = tag.m_128451_("Age");
		this.duration = tag.m_128451_("Duration");
		this.waitTime = tag.m_128451_("WaitTime");
		this.radius = tag.m_128457_("Radius");
		this.radiusPerTick = tag.m_128457_("RadiusPerTick");
		if (tag.m_128403_("Owner")) this.ownerUUID = tag.m_128342_("Owner");
	}
}
