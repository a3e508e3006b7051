/*
 * Slows the local player's movement while they move away from a chase opponent, and for a short
 * time after they take a close melee hit from another player. The opponent and its deadline come
 * from server scene packets handled by onScene, or are set in onClientTick when such a hit lands
 * while no chase is running. Ground input is scaled in onMovementInput, and callers of dragFlight
 * scale flight vectors. Both paths go through factor, which reads the shared opponent and hitstop
 * state, and both store the result in ultimoFator. All state is static and is cleared on logout.
 */
package com.dragonminez.champions.fight.chase.client;

import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.chase.ChaseMath;
import com.dragonminez.champions.fight.client.FightClientNet;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.PvpChaseConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChaseClient {

    private ChaseClient() {}

    /**
     * Entity id of the chase opponent, or -1 for none; ateMs is the wall-clock deadline in
     * milliseconds after which opponent() treats the chase as over even while the id is still set.
     */
    private static int oponente = -1;
    private static long ateMs;

    /**
     * Most recent factor computed by dragFlight or onMovementInput, read through lastFactor; 1.0
     * means no slowdown.
     */
    private static double ultimoFator = 1.0D;

    /**
     * Counts completed client ticks, so hitstop is measured in ticks rather than milliseconds.
     */
    private static int tick;

    /**
     * Last tick on which hitstop still applies; the starting value of -1 keeps inHitstop false
     * until the first qualifying hit.
     */
    private static int hitstopAte = -1;

    /**
     * Hurt counter seen on the previous tick, so a rise marks a newly received hit.
     */
    private static int dorAntes;

    public static void onScene(FightSceneS2C cena) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer me = mc.f_91074_;
        if (me == null || cena.a() != me.m_19879_()) return;
        // event 1 ends the chase; any other event with a valid opponent starts or extends it
        if (cena.event() == 1 || cena.b() < 0) {
            oponente = -1;
            ateMs = 0L;
            return;
        }
        oponente = cena.b();
        // Negative durations are clamped to zero, so a packet with value -5 puts the deadline at
        // the current millisecond rather than in the past.
        ateMs = System.currentTimeMillis() + Math.max(0, cena.value());
    }

    /**
     * Returns null when the combat config can't be read, and every caller treats null as the
     * feature being off.
     */
    private static PvpChaseConfig cfg() {
        try {
            return ConfigManager.getCombatConfig().getPvpChase();
        } catch (RuntimeException naoCarregada) {
            return null;
        }
    }

    /**
     * Resolves the stored id in the player's current level. Returns null when the chase has
     * expired, the entity is missing or not living, is the player itself, or fails its liveness
     * checks.
     */
    public static LivingEntity opponent(LocalPlayer jogador) {
        if (jogador == null || oponente < 0) return null;
        if (System.currentTimeMillis() > ateMs) return null;
        Level nivel = jogador.m_9236_();
        if (nivel == null) return null;
        Entity entidade = nivel.m_6815_(oponente);
        if (!(entidade instanceof LivingEntity vivo)) return null;
        if (vivo == jogador || !vivo.m_6084_() || vivo.m_213877_()) return null;
        return vivo;
    }

    public static double lastFactor() {
        return ultimoFator;
    }

    /**
     * Speed multiplier for a world-space movement vector. Hitstop comes first and needs no
     * opponent. Otherwise ChaseMath computes a retreat factor from the vector between the player's
     * box center and the nearest opponent box center, the look direction and the two angle
     * thresholds. That factor is then blended with a weight taken from the distance between the
     * centers.
     */
    public static double factor(LocalPlayer jogador, double mx, double my, double mz) {
        PvpChaseConfig c = cfg();
        if (c == null || !c.retreatActive()) return 1.0D;
        if (jogador == null || jogador.m_5833_() || jogador.m_20159_()) return 1.0D;
        // The 1e-8 threshold on squared length lets a player who is standing still keep factor 1
        // during hitstop.
        if (inHitstop() && (mx * mx + my * my + mz * mz) > 1.0e-8D) {
            return c.hitstopSpeedFactor();
        }
        LivingEntity o = opponent(jogador);
        if (o == null) return 1.0D;
        Vec3 eu = jogador.m_20191_().m_82399_();
        Vec3 ele = CosmosEntityGeometry.nearestBox(jogador, o).m_82399_();
        double ex = ele.f_82479_ - eu.f_82479_, ey = ele.f_82480_ - eu.f_82480_, ez = ele.f_82481_ - eu.f_82481_;
        Vec3 olhar = jogador.m_20252_(1.0F);
        // Angles are passed as cosines; for example, 90 and 135 degrees become 0 and about -0.707.
        double cosStart = Math.cos(Math.toRadians(c.retreatAngleStartDegrees()));
        double cosFull = Math.cos(Math.toRadians(c.retreatAngleFullDegrees()));
        double f = ChaseMath.retreatFactor(mx, my, mz, ex, ey, ez,
                olhar.f_82479_, olhar.f_82480_, olhar.f_82481_,
                c.backpedalSpeedFactor(), c.fleeSpeedFactor(), cosStart, cosFull);
        double w = ChaseMath.distanceWeight(Math.sqrt(ex * ex + ey * ey + ez * ez), c.engageRadius(), c.engageFade());
        return ChaseMath.weighted(f, w);
    }

    /**
     * When vertical is false, the y component neither affects the factor nor gets scaled, so
     * target (0.4, 0.2, 0) with factor 0.5 becomes (0.2, 0.2, 0). A factor of 0.999 or more
     * returns the same target instance unchanged.
     */
    public static Vec3 dragFlight(LocalPlayer jogador, Vec3 target, boolean vertical) {
        if (target == null) return null;
        double my = vertical ? target.f_82480_ : 0.0D;
        double f = factor(jogador, target.f_82479_, my, target.f_82481_);
        ultimoFator = f;
        if (f >= 0.999D) return target;
        double y = vertical ? target.f_82480_ * f : target.f_82480_;
        return new Vec3(target.f_82479_ * f, y, target.f_82481_ * f);
    }

    /**
     * Runs at low priority, so it scales the input values left behind by higher-priority
     * listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!(event.getEntity() instanceof LocalPlayer jogador)) return;
        if (jogador != Minecraft.m_91087_().f_91074_) return;
        PvpChaseConfig c = cfg();
        if (c == null || !c.retreatGroundActive()) return;
        // Only a set id is checked here; factor checks expiry through opponent().
        if (oponente < 0) return;
        // flight movement is slowed through dragFlight instead
        if (StatsProvider.get(StatsCapability.INSTANCE, jogador)
                .map(p -> p.getSkills().isSkillActive("fly")).orElse(false)) return;
        Input in = event.getInput();
        float fw = in.f_108567_;
        float lf = in.f_108566_;
        if (Math.abs(fw) < 1.0e-4F && Math.abs(lf) < 1.0e-4F) return;
        // Turns the forward and strafe impulses into a world direction using yaw. At yaw 0,
        // forward maps to +z and strafe to +x, so fw=1, lf=0 gives (0, 0, 1).
        float yaw = jogador.m_146908_() * ((float) Math.PI / 180F);
        double sx = -Mth.m_14031_(yaw), sz = Mth.m_14089_(yaw);
        double lx = Mth.m_14089_(yaw), lz = Mth.m_14031_(yaw);
        double mx = sx * fw + lx * lf;

        double mz = sz * fw + lz * lf;
        double f = factor(jogador, mx, 0.0D, mz);
        ultimoFator = f;
        if (f >= 0.999D) return;
        // Both impulses share one factor, so the input keeps its direction and only its length
        // shrinks.
        in.f_108567_ = (float) (fw * f);
        in.f_108566_ = (float) (lf * f);
    }

    public static boolean inHitstop() {
        return hitstopAte >= tick;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        tick++;
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me == null) {
            dorAntes = 0;
            return;
        }
        // dorAntes is updated before the config checks, so turning the feature off doesn't leave
        // an old hurt value behind to be read as a new hit later.
        int dor = me.f_20916_;
        boolean novo = dor > dorAntes;
        dorAntes = dor;
        PvpChaseConfig c = cfg();
        if (!novo || c == null || !c.retreatActive() || c.hitstopTicks() <= 0) return;
        DamageSource src = me.m_21225_();
        Entity quem = src == null ? null : src.m_7639_();
        // only direct melee hits from a nearby player trigger hitstop
        if (!(quem instanceof Player atk) || atk == me) return;
        // Requiring the direct source to be the attacker itself leaves out hits delivered through
        // another entity, such as a projectile.
        if (src.m_7640_() != atk) return;
        if (atk.m_20280_(me) > c.engageRadius() * c.engageRadius()) return;
        // Hitstop covers the current tick through tick + hitstopTicks. With hitstopTicks 3 set at
        // tick 100, inHitstop holds through tick 103 and turns false at 104.
        hitstopAte = tick + c.hitstopTicks();
        // A chase still running from a scene packet keeps its opponent and deadline; only a
        // missing or expired chase is replaced by the attacker for engageSeconds.
        if (oponente < 0 || System.currentTimeMillis() > ateMs) {
            oponente = atk.m_19879_();
            ateMs = System.currentTimeMillis() + c.engageSeconds() * 1000L;
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        oponente = -1;
        ateMs = 0L;
        ultimoFator = 1.0D;
        hitstopAte = -1;
        dorAntes = 0;
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // enqueueWork defers the registration until after the parallel setup phase.
            event.enqueueWork(() -> FightClientNet.register(22, ChaseClient::onScene));
        }
    }
}
