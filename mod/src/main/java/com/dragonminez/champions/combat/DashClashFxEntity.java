package com.dragonminez.champions.combat;

import com.dragonminez.common.init.MainEntities;

import java.util.function.Function;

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
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Visual-only entity marking the meeting point of a Dash Clash. It has no physics, cannot be picked and plays whatever
 * animation the client hook reports.
 */
public class DashClashFxEntity extends Entity implements GeoEntity {

	/** One frame of the fx: which animation to play and whether it is mirrored. */
	public record FxState(RawAnimation animation, boolean flipped) {}

	/** Client hook supplying the current state, or {@code null} to stop the animation. */
	public static volatile Function<DashClashFxEntity, FxState> CLIENT;

	/**
	 * Entity ids of the two clashers, synced to clients for the client hook; both stay -1 until
	 * spawn sets them.
	 */
	private static final EntityDataAccessor<Integer> FIRST = SynchedEntityData.m_135353_(DashClashFxEntity.class,
			EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> SECOND = SynchedEntityData.m_135353_(DashClashFxEntity.class,
			EntityDataSerializers.f_135028_);

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/** Server game time the fx was told to end at, or -1 while the track is still running. */
	private long endAt = -1;
	/**
	 * Compared by identity below, so the hook must return the same FxState instance to keep an
	 * animation running; a new instance, even an equal one, restarts it.
	 */
	private FxState playing;

	public DashClashFxEntity(EntityType<? extends DashClashFxEntity> type, Level level) {
		super(type, level);
		// No physics: the fx never moves or collides.
		this.f_19794_ = true;
	}

	/** @param feet where the two collided. */
	public static DashClashFxEntity spawn(ServerLevel level, Vec3 feet, float firstYaw, int firstId, int secondId) {
		DashClashFxEntity fx = new DashClashFxEntity(MainEntities.DASH_CLASH_FX.get(), level);
		fx.m_7678_(feet.f_82479_, feet.f_82480_, feet.f_82481_, firstYaw, 0);
		fx.f_19804_.m_135381_(FIRST, firstId);
		fx.f_19804_.m_135381_(SECOND, secondId);
		level.m_7967_(fx);
		return fx;
	}

	public int firstId() {
		return this.f_19804_.m_135370_(FIRST);
	}

	public int secondId() {
		return this.f_19804_.m_135370_(SECOND);
	}

	/** The clash ended at {@code gameTime}: the fx lingers a few ticks, then discards itself. */
	public void endAt(long gameTime) {
		this.endAt = gameTime;
	}

	@Override
	protected void m_8097_() {
		this.f_19804_.m_135372_(FIRST, -1);
		this.f_19804_.m_135372_(SECOND, -1);
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// Only the server decides removal; the client copy simply follows.
		if (this.m_9236_().f_46443_) {
			return;
		}
		// Safety timeout of 12 seconds; otherwise discard 12 ticks after the end time.
		if (this.f_19797_ > 20 * 12 || this.endAt >= 0 && this.m_9236_().m_46467_() >= this.endAt + 12) {
			this.m_146870_();
		}
	}

	/**
	 * Nothing is read or written, so the ids and the end time never reach the tag.
	 */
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
		// Forge's spawning packet lets the client construct this modded entity type.
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>(this, "fx", 0, state -> {
			// The volatile hook is read once into a local, so a swap mid-call cannot mix two
			// hooks.
			Function<DashClashFxEntity, FxState> hook = CLIENT;
			FxState now = hook == null ? null : hook.apply(this);
			// Clearing playing means the next non-null state always forces a reset, even if it is
			// the same instance as before the stop.
			if (now == null) {
				this.playing = null;
				return PlayState.STOP;
			}
			if (now != this.playing) {
				state.getController().forceAnimationReset();
				this.playing = now;
			}
			return state.setAndContinue(now.animation());
		}));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
}
