/*
 * A short-lived animated effect that the server spawns and later removes, while clients only read
 * its synced data to pick the animation. The kind, color, width, clan and opening/closing state
 * live in synced entity data, and spawn sets them before adding the entity to the level. On the
 * server, each tick ages the effect, closes a registration on its own, and discards the effect a
 * few ticks after its closing duration or once it passes the lifetime cap. The animation
 * controller builds its opening and closing animations once from the kind, then chooses between
 * them by the synced state.
 */
package com.dragonminez.champions.duel;

import com.dragonminez.champions.cutscene.CutsceneClock;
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
 * Visual effect of a duel: portal, sigil, registration pulse or death burst.
 *
 * Portals and sigils play their closing animation when {@link #close()} is called.
 * The registration closes itself after 24 ticks. Every effect is discarded once its
 * closing has played, or after {@link #MAX_LIFE} ticks.
 */
public class DuelFxEntity extends Entity implements GeoEntity {

    /**
     * Values stored in KIND; model(), closeTicks() and the animation builder switch on them, and
     * any other value falls back to the portal model and a 10-tick close.
     */
    public static final int PORTAL = 0;
    public static final int PORTAL_BOSS = 1;
    public static final int SIGIL = 2;
    public static final int SIGIL_BOSS = 3;
    public static final int REGISTRATION = 4;
    public static final int DEATH = 5;

    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.m_135353_(DuelFxEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.m_135353_(DuelFxEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Holds OPENING or CLOSING; clients read it through closing() to switch animations.
     */
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.m_135353_(DuelFxEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> WIDTH =
            SynchedEntityData.m_135353_(DuelFxEntity.class, EntityDataSerializers.f_135029_);
    /** Clan id, synced to clients. */
    private static final EntityDataAccessor<Integer> CLAN =
            SynchedEntityData.m_135353_(DuelFxEntity.class, EntityDataSerializers.f_135028_);

    public static final int OPENING = 0;
    public static final int CLOSING = 1;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Age at which close() first ran, or -1 while the effect is still opening.
     */
    private int closedAt = -1;
    private static final int MAX_LIFE = 1200;

    public DuelFxEntity(EntityType<? extends DuelFxEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /**
     * Pitch is always 0; only the yaw comes from the caller.
     */
    public static DuelFxEntity spawn(ServerLevel level, Vec3 at, float yRot, int kind, int color, float width, int clan) {
        DuelFxEntity fx = new DuelFxEntity(MainEntities.DUEL_FX.get(), level);
        fx.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yRot, 0f);
        fx.f_19804_.m_135381_(KIND, kind);
        fx.f_19804_.m_135381_(COLOR, color);
        fx.f_19804_.m_135381_(WIDTH, width);
        fx.f_19804_.m_135381_(CLAN, clan);
        level.m_7967_(fx);
        return fx;
    }

    public int kind() { return this.f_19804_.m_135370_(KIND); }

    public int color() { return this.f_19804_.m_135370_(COLOR); }

    public float width() { return this.f_19804_.m_135370_(WIDTH); }

    public int clan() { return this.f_19804_.m_135370_(CLAN); }

    public boolean closing() { return this.f_19804_.m_135370_(STATE) == CLOSING; }

    /** Switches to the closing animation; the entity is discarded once it has played. */
    public void close() {
        // The guard keeps the first closing age, so calling close() again neither delays the
        // discard nor restarts the closing animation.
        if (!closing()) {
            this.f_19804_.m_135381_(STATE, CLOSING);
            this.closedAt = idade();
        }
    }

    /**
     * Ticks the closing animation needs; for example, a PORTAL closed at age 100 is discarded on
     * the first tick where age minus 100 exceeds 14, that is at age 115.
     */
    private int closeTicks() {
        return switch (kind()) {
            case PORTAL -> 12;
            case PORTAL_BOSS -> 14;
            case REGISTRATION -> 24;
            case DEATH -> 26;
            default -> 10;
        };
    }

    /**
     * Age in ticks. On the server it is measured on the duel cutscene clock, anchored
     * on the first call; on the client it is the entity's tick count.
     */
    private long nasceu = Long.MIN_VALUE;
    private boolean real;

    /**
     * Off the server, the entity's own tick count is used.
     */
    private int idade() {
        if (m_9236_().f_46443_ || m_9236_().m_7654_() == null) return this.f_19797_;
        // The anchor is the clock minus the current tick count, so the first result equals the
        // tick count: clock 500 and tickCount 3 give 497, returning 3 now and 23 once the clock
        // reads 520.
        if (nasceu == Long.MIN_VALUE) {
            // Read once, so every later age uses the same clock mode as the anchor.
            real = CutsceneClock.Family.DUEL.realTime();
            nasceu = CutsceneClock.ticks(m_9236_().m_7654_(), real) - this.f_19797_;
        }
        // Clamped before the cast so a large clock difference cannot wrap to a negative age.
        return (int) Math.min(Integer.MAX_VALUE, CutsceneClock.ticks(m_9236_().m_7654_(), real) - nasceu);
    }

    /**
     * Built lazily by the controller and then reused for the rest of the entity's life.
     */
    private RawAnimation opening;
    private RawAnimation closing;

    /** Name of the model; the animations are named "<model>.<animation>". */
    public String model() {
        return switch (kind()) {
            case PORTAL_BOSS -> "duelo_portal_boss";
            case SIGIL -> "duelo_sigilo";
            case SIGIL_BOSS -> "duelo_sigilo_boss";
            case REGISTRATION -> "duelo_registro";
            case DEATH -> "duelo_morte";
            default -> "duelo_portal";
        };
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(KIND, PORTAL);
        this.f_19804_.m_135372_(COLOR, 0xFFFFFFFF);
        this.f_19804_.m_135372_(STATE, OPENING);
        this.f_19804_.m_135372_(WIDTH, 1.0F);
        this.f_19804_.m_135372_(CLAN, 0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only the server ages, closes and discards the effect; clients follow the synced state.
        if (m_9236_().f_46443_) return;
        int idade = idade();
        // The registration closes itself.
        if (kind() == REGISTRATION && closedAt < 0 && idade >= 24) close();
        // Discard once the closing animation has played, or when too old.
        if ((closedAt >= 0 && idade - closedAt > closeTicks() + 2) || idade > MAX_LIFE) {
            this.m_146870_();
        }
    }

    /**
     * Nothing is read or written, so kind, color, width, clan and state are not stored with the
     * entity.
     */
    @Override
    protected void m_7378_(CompoundTag nbt) { }

    @Override
    protected void m_7380_(CompoundTag nbt) { }

    @Override
    public boolean m_6087_() { return false; }

    @Override
    public boolean m_142391_() { return false; }

    /** Rendered within 160 blocks. */
    @Override
    public boolean m_6783_(double distance) { return distance < 160.0 * 160.0; }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawn packet is needed for a modded entity type to appear on clients.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 means switching to the closing animation happens at once, with
        // no blending.
        controllers.add(new AnimationController<>(this, "fx", 0, state -> {
            // The animations are built once, on first use.
            String m = model();
            // The kind is read only on this first call, so changing KIND afterwards would not
            // change the animations. A sigil lights up and then loops its active animation, while
            // a registration closes with the same pulse it opened with.
            if (opening == null) {
                boolean s = kind() == SIGIL || kind() == SIGIL_BOSS;
                opening = kind() == REGISTRATION
                        ? RawAnimation.begin().thenPlayAndHold(m + ".pulso")
                        : kind() == DEATH
                        ? RawAnimation.begin().thenPlayAndHold(m + ".rachar")
                        : RawAnimation.begin().thenPlay(m + (s ? ".acender" : ".abrir"))
                            .thenLoop(m + ".ativo");
                closing = RawAnimation.begin().thenPlayAndHold(m +
                        ( s ? ".apagar"
                        : kind() == REGISTRATION ? ".pulso"
                        : kind() == DEATH ? ".explodir" : ".fechar"));
            }
            // setAndContinue keeps the chosen animation playing, and the synced state alone
            // decides which one it is.
            return state.setAndContinue(closing() ? closing : opening);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
