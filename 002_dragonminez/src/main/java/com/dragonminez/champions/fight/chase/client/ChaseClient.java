/*
 * Slows the local player when they move away from a recent PvP attacker, and briefly after each
 * qualifying hit. The client tick watches the player's f_20916_ value and, when it rises from a
 * hit by a nearby player, opens a hitstop window and may adopt that player as opponent; scene
 * packets registered under id 22 can also set or clear the opponent and its expiry. factor turns
 * the hitstop window, opponent position, look vector and distance into a speed multiplier.
 * onMovementInput applies it to ground input and dragFlight applies it to flight vectors, and both
 * store it for lastFactor. All state is static and reset on logout.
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
     * LOW priority makes this run after default-priority handlers, so it scales the impulses they
     * leave behind.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!(event.getEntity() instanceof LocalPlayer player) || player != Minecraft.m_91087_().f_91074_) return;

        PvpChaseConfig c = cfg();
        // Ground scaling needs its own flag plus an opponent id; factor separately requires
        // retreatActive.
        if (c == null || !c.retreatGroundActive() || oponente < 0) return;
        // Flying is handled through dragFlight instead
        if (StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(d -> d.getSkills().isSkillActive("fly")).orElse(false)) return;

        Input in = event.getInput();
        float fw = in.f_108567_;
        float lf = in.f_108566_;
        // With no input there is no direction to judge, so ultimoFator keeps its previous value.
        if (Math.abs(fw) < 1e-4F && Math.abs(lf) < 1e-4F) return;

        // Convert the input impulses into a world-space movement direction
        float yaw = player.m_146908_() * 0.017453292F;
        // Forward is (-sin, cos) and left is (cos, sin) of the yaw in radians; at yaw 0, forward
        // input 1 gives (0, 1) and left input 1 gives (1, 0).
        double sx = -Mth.m_14031_(yaw), sz = Mth.m_14089_(yaw);
        double lx = Mth.m_14089_(yaw), lz = Mth.m_14031_(yaw);
        double mx = sx * fw + lx * lf;
        double mz = sz * fw + lz * lf;

        // Vertical component is 0, so only the horizontal direction is judged on the ground.
        double f = factor(player, mx, 0.0, mz);
        ultimoFator = f;
        // Factors of 0.999 or more leave input untouched; e.g. 0.5 halves both impulses and keeps
        // the direction.
        if (f >= 0.999) return;
        in.f_108567_ = (float) (fw * f);
        in.f_108566_ = (float) (lf * f);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        tick++;
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        // With no player, dorAntes resets so any positive value on the next player counts as a new
        // hit.
        if (me == null) { dorAntes = 0; return; }

        int dor = me.f_20916_;
        // Only a rise counts as a new hit, and dorAntes is stored before the config checks so
        // tracking continues while the feature is off.
        boolean novo = dor > dorAntes;
        dorAntes = dor;

        PvpChaseConfig c = cfg();
        if (!novo || c == null || !c.retreatActive() || c.hitstopTicks() <= 0) return;

        DamageSource src = me.m_21225_();
        Entity quem = src == null ? null : src.m_7639_();
        // The source's m_7639_ and m_7640_ must both be the same other player, within
        // engageRadius; with radius 8 the squared test is against 64.
        if (!(quem instanceof Player atk) || atk == me) return;
        if (src.m_7640_() != atk) return;
        if (atk.m_20280_(me) > c.engageRadius() * c.engageRadius()) return;

        // inHitstop uses >=, so at tick 100 with 3 hitstop ticks the window covers ticks 100 to
        // 103.
        hitstopAte = tick + c.hitstopTicks();
        // An unexpired opponent is kept, and further hits do not extend its expiry.
        if (oponente < 0 || System.currentTimeMillis() > ateMs) {
            oponente = atk.m_19879_();
            ateMs = System.currentTimeMillis() + (long) c.engageSeconds() * 1000L;
        }
    }

    /**
     * Returns null once the id is cleared or expired, or when the id no longer resolves to a
     * living entity other than me that passes both state checks.
     */
    public static LivingEntity opponent(LocalPlayer me) {
        if (me == null || oponente < 0 || System.currentTimeMillis() > ateMs) return null;
        if (me.m_9236_() == null) return null;
        Entity e = me.m_9236_().m_6815_(oponente);
        return (e instanceof LivingEntity le && le != me && le.m_6084_() && !le.m_213877_()) ? le : null;
    }

    public static double lastFactor() { return ultimoFator; }

    /**
     * Returns 1.0, meaning no slowdown, whenever config is missing or off, there is no player, or
     * either state check on the player is true.
     */
    public static double factor(LocalPlayer me, double mx, double my, double mz) {
        PvpChaseConfig c = cfg();
        if (c == null || !c.retreatActive() || me == null || me.m_5833_() || me.m_20159_()) return 1.0;
        // During hitstop any non-negligible movement gets the hitstop factor, whatever its
        // direction and whether or not an opponent exists.
        if (hitstopAte >= tick && (mx * mx + my * my + mz * mz) > 1.0e-8) return c.hitstopSpeedFactor();

        LivingEntity o = opponent(me);
        if (o == null) return 1.0;

        Vec3 eu = me.m_20191_().m_82399_();
        // The direction runs from my box centre to the centre of the opponent's nearest box as
        // given by CosmosEntityGeometry.
        Vec3 ele = CosmosEntityGeometry.nearestBox(me, o).m_82399_();
        double ex = ele.f_82479_ - eu.f_82479_, ey = ele.f_82480_ - eu.f_82480_, ez = ele.f_82481_ - eu.f_82481_;

        Vec3 olhar = me.m_20252_(1.0F);
        // Angles become cosines for ChaseMath; e.g. 90 and 180 degrees give 0 and -1.
        double cosStart = Math.cos(Math.toRadians(c.retreatAngleStartDegrees()));
        double cosFull = Math.cos(Math.toRadians(c.retreatAngleFullDegrees()));
        double f = ChaseMath.retreatFactor(mx, my, mz, ex, ey, ez, olhar.f_82479_, olhar.f_82480_, olhar.f_82481_,
                c.backpedalSpeedFactor(), c.fleeSpeedFactor(), cosStart, cosFull);
        // Distance is between the same two box centres, and its weight blends the retreat factor
        // through ChaseMath.weighted.
        double w = ChaseMath.distanceWeight(Math.sqrt(ex * ex + ey * ey + ez * ez), c.engageRadius(), c.engageFade());
        return ChaseMath.weighted(f, w);
    }

    public static Vec3 dragFlight(LocalPlayer me, Vec3 target, boolean vertical) {
        if (target == null) return null;
        // When vertical is false, y is left out of the judgement and passes through unscaled.
        double my = vertical ? target.f_82480_ : 0.0;
        double f = factor(me, target.f_82479_, my, target.f_82481_);
        ultimoFator = f;
        if (f >= 0.999) return target;
        return new Vec3(target.f_82479_ * f, vertical ? target.f_82480_ * f : target.f_82480_, target.f_82481_ * f);
    }

    public static boolean inHitstop() { return hitstopAte >= tick; }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        oponente = -1; ateMs = 0L; ultimoFator = 1.0; hitstopAte = -1; dorAntes = 0;
    }

    /**
     * Any RuntimeException from the config lookup yields null, which every caller treats as
     * disabled.
     */
    private static PvpChaseConfig cfg() {
        try {
            return ConfigManager.getCombatConfig().getPvpChase();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Entity id of the opponent, -1 when there is none.
     */
    private static int oponente = -1;
    /**
     * Wall-clock expiry of the opponent in milliseconds.
     */
    private static long ateMs = 0L;
    private static double ultimoFator = 1.0;
    private static int tick = 0;
    /**
     * Last client tick of the hitstop window; -1 means none.
     */
    private static int hitstopAte = -1;
    /**
     * Value of f_20916_ seen on the previous tick.
     */
    private static int dorAntes = 0;

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Registration is queued onto the main thread through enqueueWork.
            event.enqueueWork(() -> FightClientNet.register(22, ChaseClient::onScene));
        }
    }

    public static void onScene(FightSceneS2C scene) {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        // Only scenes whose a() is the local player's entity id apply.
        if (me == null || scene.a() != me.m_19879_()) return;
        if (scene.event() == 1 || scene.b() < 0) {
            oponente = -1;
            ateMs = 0L;
        } else {
            oponente = scene.b();
            // value() is a duration in milliseconds; a negative value is clamped to 0, so the
            // opponent expires at once.
            ateMs = System.currentTimeMillis() + Math.max(0, scene.value());
        }
    }
}
