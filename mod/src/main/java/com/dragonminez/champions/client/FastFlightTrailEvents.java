/*
 * Draws a particle trail on the client behind players who are super-dash travelling, or flying
 * fast while an aura is active. Each end-of-tick pass checks every player in the level and, for
 * each eligible one, compares the body centre with the centre stored in STATES on the previous
 * tick. It then fills the gap with spiralling particles laid out on a basis perpendicular to the
 * smoothed travel direction. STATES, trailTick and decreasedCounter are shared static state.
 * Entries for players who drop out are removed after each pass, and STATES and trailTick are reset
 * when the level or local player is missing, trails are disabled, or the client logs out.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.cosmeticos.CosmeticosRastroDeVoo;
import com.dragonminez.champions.voo.client.VooRender;
import com.dragonminez.client.events.FlySkillEvent;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.particles.KiTrailParticle;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FastFlightTrailEvents {
    /**
     * Squared lengths are compared with squared distances so no square roots are needed: 72 blocks
     * from the camera is the cutoff, a jump over 12 blocks in one tick counts as a teleport, and
     * under 0.035 blocks counts as no movement.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 72.0D * 72.0D;
    private static final double TELEPORT_DISTANCE_SQR = 12.0D * 12.0D;
    private static final double MIN_MOVEMENT_SQR = 0.035D * 0.035D;
    /**
     * One sample per 0.28 blocks travelled, capped at 10 per tick: a 1 block move gives
     * ceil(1/0.28) = 4 samples, and a 5 block move would give 18 but is clamped to 10.
     */
    private static final double SAMPLE_SPACING = 0.28D;
    private static final int MAX_SAMPLES_PER_TICK = 10;

    /**
     * Keyed by entity id; holds each trailing player's last centre and smoothed direction between
     * ticks.
     */
    private static final Map<Integer, TrailState> STATES = new HashMap<>();
    /**
     * Counts client ticks since the last clear; drives the spiral phase and the every-other-tick
     * core particle.
     */
    private static int trailTick;
    /**
     * Under decreased particle settings this cycles 1, 2, 0, so every third particle is dropped.
     */
    private static int decreasedCounter;

    private FastFlightTrailEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase does the work, so the trail updates once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !ConfigManager.getUserConfig().getFlightTrailsEnabled()) {
            clear(); // libera memoria/estado
            return;
        }

        trailTick++;
        // Ids seen this tick; any state whose id is absent is discarded below, so a player who
        // becomes eligible again starts over with a takeoff wake.
        Set<Integer> activeIds = new HashSet<>();

        for (AbstractClientPlayer player : minecraft.f_91073_.m_6907_()) {
            if (!isEligible(minecraft, player)) continue;
            activeIds.add(player.m_19879_());
            updateTrail(minecraft, player);
        }
        STATES.keySet().removeIf(id -> !activeIds.contains(id)); // quita estados de jugadores que ya no tienen rastro

    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static boolean isEligible(Minecraft minecraft, AbstractClientPlayer player) {
        if (player == null || !player.m_6084_() || player.m_5833_()) return false; // jugadores espectadores/fallecidos
        if (player != minecraft.f_91074_ && player.m_20177_(minecraft.f_91074_)) return false;
        // Distance is measured from the main camera position rather than from the local player.
        if (minecraft.f_91063_.m_109153_().m_90583_().m_82557_(player.m_20182_()) > MAX_RENDER_DISTANCE_SQR) return false;

        // Players without stats or without a created character get no trail.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || !stats.getStatus().isHasCreatedCharacter()) return false;

        // un rastro cosmético reemplaza este efecto
        if (CosmeticosRastroDeVoo.substitui(player.m_19879_()))
            return false;

        // Super dash travel needs no aura, but it is skipped when VooRender.cuidaDoRastro returns
        // true for the player.
        boolean superDashTravel = SuperDashClientState.isTravelling(player.m_19879_()) && !VooRender.cuidaDoRastro(player.m_19879_());

        // Any one of the three sources is enough to count as an active aura for fast flight.
        boolean auraEnabled = stats.getStatus().isChargingKi()
                || stats.getStatus().isAuraActive()
                || stats.getStatus().isPermanentAura();

        boolean fastFlight = auraEnabled && FlySkillEvent.getInstance().isFlyingFast(player) && !VooRender.cuidaDoRastro(player.m_19879_());

        return superDashTravel || fastFlight;
    }

    private static void updateTrail(Minecraft minecraft, AbstractClientPlayer player) {
        // Trail points are taken at mid-height of the player's bounding box rather than at the
        // feet.
        Vec3 center = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.5D, 0.0D);
        TrailState state = STATES.get(player.m_19879_());
        // First eligible tick: there is no previous centre to connect to, so the state is seeded
        // and a short wake is drawn instead of a segment.
        if (state == null) {
            Vec3 initialDirection = directionFor(player, null, Vec3.f_82478_);
            STATES.put(player.m_19879_(), new TrailState(center, initialDirection));
            spawnTakeoffWake(minecraft, player, center, initialDirection);
            return;
        }
        Vec3 travelled = center.m_82546_(state.center);
        double distanceSqr = travelled.m_82556_();
        // A jump over 12 blocks moves the anchor without drawing, so no streak spans the gap; a 13
        // block jump gives 169 > 144.
        if (distanceSqr > TELEPORT_DISTANCE_SQR) {
            state.center = center;
            state.direction = directionFor(player, state.direction, Vec3.f_82478_);
            return;
        }
        Vec3 direction = directionFor(player, state.direction, travelled);
        // The blended direction is stored, so turns spread over several ticks.
        state.direction = smoothDirection(state.direction, direction);
        // Moves under 0.035 blocks advance the anchor but draw nothing, and a zero direction would
        // give a degenerate basis.
        if (distanceSqr >= MIN_MOVEMENT_SQR && state.direction.m_82556_() > 0.000001D)
            spawnTravelledSegment(minecraft, player, state.center, center, state.direction);

        // The anchor always advances, so the next segment starts where this one ended.
        state.center = center;
    }

    /**
     * Takes the first non-negligible candidate in this order: super dash direction, remote flight
     * direction, this tick's travel, the player's velocity, then the previous direction. It
     * returns a unit vector or zero. Callers pass a zero travel vector on the first and teleport
     * ticks, which skips the travel step.
     */
    private static Vec3 directionFor(AbstractClientPlayer player, Vec3 previous, Vec3 travelled) {
        Vec3 direction = SuperDashClientState.direction(player.m_19879_());

        if (direction.m_82556_() <= 0.000001D) {
            direction = RemoteFlightVisualState.direction(player.m_19879_());
        }
        if (direction.m_82556_() <= 0.000001D && travelled.m_82556_() >= MIN_MOVEMENT_SQR) {
            direction = travelled.m_82541_();
        }
        if (direction.m_82556_() <= 0.000001D && player.m_20184_().m_82556_() >= MIN_MOVEMENT_SQR) {
            direction = player.m_20184_().m_82541_();
        }
        if (direction.m_82556_() <= 0.000001D && previous != null) {
            direction = previous;
        }

        return direction.m_82556_() > 0.000001D ? direction.m_82541_() : Vec3.f_82478_;
    }

    private static Vec3 smoothDirection(Vec3 previous, Vec3 next) {
        if (previous == null || previous.m_82556_() <= 0.000001D) return next;
        if (next.m_82556_() <= 0.000001D) return previous;
        // Weights the old direction at 58% and the new one at 42%, then renormalises. Turning from
        // (1,0,0) to (0,0,1) gives (0.58,0,0.42), which normalises to about (0.81,0,0.59).
        Vec3 blended = previous.m_82490_(0.58D).m_82549_(next.m_82490_(0.42D));

        return blended.m_82556_() > 0.000001D ? blended.m_82541_() : next;
    }

    /**
     * Four particle pairs behind the centre at 0.71, 1.07, 1.43 and 1.79 blocks, narrowing
     * sideways from 0.246 to 0.146, with lifetimes 11 to 14.
     */
    private static void spawnTakeoffWake(Minecraft minecraft, AbstractClientPlayer player, Vec3 center, Vec3 direction) {
        // A zero direction would give no usable basis, so nothing is drawn.
        if (direction.m_82556_() <= 0.000001D) return;

        Basis basis = basis(direction);
        float[] color = auraColor(player);
        for (int i = 1; i <= 4; i++) {
            double distance = 0.35D + i * 0.36D;
            Vec3 point = center.m_82546_(direction.m_82490_(distance));
            double radius = 0.28D * (1.0D - i * 0.12D);
            spawnParticle(minecraft, point.m_82549_(basis.right.m_82490_(radius)), color, 0.18F, 10 + i);
            spawnParticle(minecraft, point.m_82546_(basis.right.m_82490_(radius)), color, 0.18F, 10 + i);
        }
    }

    /**
     * Each sample between the previous and current centre gets three particles 120 degrees apart
     * on an ellipse whose vertical axis is 0.68 of its horizontal one. The ellipse rotates with
     * the shared phase and sits 0.42 body scales behind the path.
     */
    private static void spawnTravelledSegment(Minecraft minecraft, AbstractClientPlayer player, Vec3 from, Vec3 to, Vec3 direction) {

        double distance = from.m_82554_(to);
        int samples = Mth.m_14045_((int) Math.ceil(distance / SAMPLE_SPACING), 1, MAX_SAMPLES_PER_TICK);
        Basis basis = basis(direction);
        float[] color = auraColor(player);
        // Width divided by 0.6, clamped to 0.75..2.4; a width of 0.6 gives a scale of 1.
        double bodyScale = Mth.m_14008_(player.m_20205_() / 0.6D, 0.75D, 2.4D);
        // The entity id offsets the phase so that nearby players' spirals do not turn in step.
        double phase = trailTick * 0.62D + player.m_19879_() * 0.71D;

        for (int sample = 1; sample <= samples; sample++) {
            double progress = sample / (double) samples;
            Vec3 pathPoint = from.m_165921_(to, progress).m_82546_(direction.m_82490_(0.42D * bodyScale));
            // Radius oscillates between 0.14 and 0.30 times bodyScale along the segment.
            double radius = (0.22D + 0.08D * Math.sin(phase + sample * 0.9D)) * bodyScale;

            for (int lane = 0; lane < 3; lane++) {
                double angle = phase + lane * (Math.PI * 2.0D / 3.0D);
                Vec3 offset = basis.right.m_82490_(Math.cos(angle) * radius)
                        .m_82549_(basis.up.m_82490_(Math.sin(angle) * radius * 0.68D));
                float size = (float) (0.13D * bodyScale + lane * 0.012D);
                // (sample + lane) & 3 spreads lifetimes over 10 to 13 ticks.
                spawnParticle(minecraft, pathPoint.m_82549_(offset), color, size, 10 + ((sample + lane) & 3));
            }
        }

        // núcleo más brillante cada dos ticks.
        if ((trailTick & 1) == 0) {
            // On even ticks a brightened core is placed 0.8 body scales behind the current centre,
            // with a 9-tick life.
            Vec3 core = to.m_82546_(direction.m_82490_(0.8D * bodyScale));
            spawnParticle(minecraft, core, brighten(color), (float) (0.18D * bodyScale), 9);
        }
    }

    private static void spawnParticle(Minecraft minecraft, Vec3 position, float[] color, float size, int lifetime) {
        ParticleStatus status = minecraft.f_91066_.m_231929_().m_231551_();
        // Minimal particle settings suppress the trail entirely.
        if (status == ParticleStatus.MINIMAL) return;
        if (status == ParticleStatus.DECREASED) {
            decreasedCounter = (decreasedCounter + 1) % 3; // con partículas reducidas omite una de cada tres
            if (decreasedCounter == 0) return;
        }

        Particle particle = minecraft.f_91061_.m_107370_(MainParticles.KI_TRAIL.get(),
                position.f_82479_, position.f_82480_, position.f_82481_, 0.0D, 0.0D, 0.0D);
        // Colour, size and lifetime are only applied to KiTrailParticle instances; a null or
        // different result fails the instanceof test and is left as created.
        if (particle instanceof KiTrailParticle trail)
            trail.configureFastFlight(color[0], color[1], color[2], size, lifetime);
    }

    /**
     * Later checks override earlier ones: a stack form with a non-empty aura colour beats an
     * active form, which beats the character's base colour.
     */
    private static float[] auraColor(AbstractClientPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return new float[]{0.32F, 0.90F, 1.00F};

        com.dragonminez.common.stats.character.Character character = stats.getCharacter();

        float[] color = character.getRgbAuraColor();
        if (character.hasActiveForm() && character.getActiveFormData() != null
                && character.getActiveFormData().getAuraColor() != null
                && !character.getActiveFormData().getAuraColor().isEmpty()) {
            color = character.getActiveFormData().getRgbAuraColor();
        }

        if (character.hasActiveStackForm() && character.getActiveStackFormData() != null
                && character.getActiveStackFormData().getAuraColor() != null
                && !character.getActiveStackFormData().getAuraColor().isEmpty()) {
            color = character.getActiveStackFormData().getRgbAuraColor();
        }

        return safeColor(color);
    }

    private static float[] safeColor(float[] color) {
        // Each channel has a floor of 0.04, so even a black aura stays faintly visible; a short or
        // null array falls back to the default cyan.
        if (color == null || color.length < 3) return new float[]{0.32F, 0.90F, 1.00F};
        return new float[]{
                Mth.m_14036_(color[0], 0.04F, 1.0F),
                Mth.m_14036_(color[1], 0.04F, 1.0F),
                Mth.m_14036_(color[2], 0.04F, 1.0F)
        };
    }

    private static float[] brighten(float[] color) {
        // Each channel becomes value × 1.2 + 0.08: 0.5 becomes 0.68, and 0.8 becomes 1.04, which
        // clamps to 1.
        return new float[]{
                Mth.m_14036_(color[0] * 1.20F + 0.08F, 0.0F, 1.0F),
                Mth.m_14036_(color[1] * 1.20F + 0.08F, 0.0F, 1.0F),
                Mth.m_14036_(color[2] * 1.20F + 0.08F, 0.0F, 1.0F)
        };
    }

    private static Basis basis(Vec3 direction) {
        // When the direction is near vertical (|y| > 0.88), X is used as the reference instead of
        // Y, because crossing with Y would give a near-zero vector.
        Vec3 reference = Math.abs(direction.f_82480_) > 0.88D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 right = direction.m_82537_(reference).m_82541_();
        // right and up are unit vectors perpendicular to the direction and to each other, so
        // offsets along them form a ring around the path.
        Vec3 up = right.m_82537_(direction).m_82541_();
        return new Basis(right, up);
    }

    /**
     * decreasedCounter is not reset here and keeps its cycle position.
     */
    private static void clear() {
        STATES.clear();
        trailTick = 0;
    }

    /**
     * Mutable so the per-tick update can overwrite the anchor and direction without reallocating.
     */
    private static final class TrailState {
        private Vec3 center;
        private Vec3 direction;

        private TrailState(Vec3 center, Vec3 direction) {
            this.center = center;
            this.direction = direction;
        }
    }

    private record Basis(Vec3 right, Vec3 up) {
    }
}
