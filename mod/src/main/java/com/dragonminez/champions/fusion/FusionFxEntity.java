/*
 * Defines an effect entity that the server spawns at a point with a synced variant, which picks
 * the Metamoru or Potara animation and the lifetime. Only the server ages it: age is read from the
 * cutscene clock, anchored on the first server tick, and the entity discards itself once the
 * variant's cinematic duration plus two ticks has passed. Its NBT read and write hooks store
 * nothing, and it reports false for both overridden boolean queries.
 */
package com.dragonminez.champions.fusion;

import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.fusion.client.FusionCinematicTimelines;
import com.dragonminez.common.init.MainEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Server-spawned Geckolib entity that plays the fusion effect animation and
 * removes itself once the cinematic's duration has passed on the cutscene clock.
 */
public class FusionFxEntity extends Entity implements GeoEntity {
	/**
	 * Variant ids sent through VARIANT; animation compares only against METAMORU, so both Potara
	 * ids play the same animation.
	 */
	public static final int METAMORU = 0;
	public static final int POTARA_YELLOW = 1;
	public static final int POTARA_GREEN = 2;

	private static final EntityDataAccessor<Integer> VARIANT =
			SynchedEntityData.m_135353_(FusionFxEntity.class, EntityDataSerializers.f_135028_);

	private static final int METAMORU_TICKS = FusionCinematicTimelines.METAMORU.duration();
	private static final int POTARA_TICKS = FusionCinematicTimelines.POTARA.duration();

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	public FusionFxEntity(EntityType<? extends FusionFxEntity> type, Level level) {
		super(type, level);
		this.f_19794_ = true;
	}

	/**
	 * The variant is written before the entity is added to the level, so it is already set when
	 * the entity joins the world.
	 */
	public static FusionFxEntity spawn(ServerLevel level, Vec3 center, float yaw, int variant) {
		FusionFxEntity fx = new FusionFxEntity(MainEntities.FUSION_FX.get(), level);
		fx.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, yaw, 0.0F);
		fx.f_19804_.m_135381_(VARIANT, variant);
		level.m_7967_(fx);
		return fx;
	}

	public int variant() {
		return this.f_19804_.m_135370_(VARIANT);
	}

	public String animation() {
		return variant() == METAMORU ? "fusao_fx.metamoru" : "fusao_fx.potara";
	}

	@Override
	protected void m_8097_() {
		// Defines the synced variant with METAMORU as its default, which an entity created without
		// spawn keeps.
		this.f_19804_.m_135372_(VARIANT, METAMORU);
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// Clients return early, so only the server measures age and discards the entity.
		if (m_9236_().f_46443_) {
			return;
		}

		// Lives for the animation's duration plus two grace ticks.
		if (idade() > (variant() == METAMORU ? METAMORU_TICKS : POTARA_TICKS) + 2) {
			this.m_146870_();
		}
	}

	/**
	 * Long.MIN_VALUE marks that the clock anchor has not been taken yet; real holds the clock mode
	 * captured with it.
	 */
	private long nasceu = Long.MIN_VALUE;
	private boolean real;

	/**
	 * Without a server it falls back to the entity's own tick count. On the first server call it
	 * fixes the clock mode and backdates the anchor by the ticks already lived, so age starts
	 * equal to the tick count: a clock of 1000 with 3 ticks lived stores 997, and a later clock of
	 * 1050 reads age 53.
	 */
	private long idade() {
		if (m_9236_().m_7654_() == null) {
			return this.f_19797_;
		}
		if (this.nasceu == Long.MIN_VALUE) {
			this.real = CutsceneClock.Family.FUSION.realTime();
			this.nasceu = CutsceneClock.ticks(m_9236_().m_7654_(), this.real) - this.f_19797_;
		}
		return CutsceneClock.ticks(m_9236_().m_7654_(), this.real) - this.nasceu;
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
	}

	@Override
	public boolean m_6087_() {
		return false;
	}

	@Override
	public boolean m_142391_() {
		return false;
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>(this, "fx", 0,
				state -> state.setAndContinue(RawAnimation.begin().thenPlayAndHold(animation()))));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
}
