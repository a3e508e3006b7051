package com.dragonminez.champions.combat;

import com.dragonminez.champions.armas.logica.Parametros;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.common.combat.logic.knockback.ConfigurableKnockback;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.combat.player.AttackHand;
import com.dragonminez.common.combat.weapon.WeaponAttributes;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Area melee: a melee attack that lands on its primaries additionally strikes
 * up to a configured number of other eligible targets inside the attack's arc.
 * Secondaries are struck through the normal player attack, with a damage share
 * exposed through {@link #fraction}. Weapon cleave settings are copied into
 * {@link Parametros} by {@link #applyWeapons}.
 */
public final class PveCleave {

    /* ------------------------------------------------------------------ */
    /*  The per-hit context (who is being struck, and at what share)        */
    /* ------------------------------------------------------------------ */

    /** The secondary currently being struck, else null. */
    private static LivingEntity victim;
    /**
     * These statics are written only by fistHit and asSecondary, each restoring the prior pair in
     * a finally block so nested strikes see their own target and share.
     */
    private static double victimFraction = 1.0;

    private PveCleave() {
    }

    /**
     * The live config block - read on every call.
     */
    public static CombatConfig.PveCleaveConfig config() {
        // Read live so config changes apply at once; callers like eligible may read it several
        // times per check.
        return ConfigManager.getCombatConfig().getPveCleave();
    }

    /* ------------------------------------------------------------------ */
    /*  Eligibility                                                         */
    /* ------------------------------------------------------------------ */

    /**
     * Is {@code target} an eligible secondary for {@code attacker} right now?
     * Server check: the attacker must be a player, the feature enabled, players
     * only when {@code hitPlayers} allows, the combat and relation gates must
     * pass; tagged souls need an engagement, other non-players must be enemies,
     * aggressive mobs, or engaged with the attacker.
     *
     * @param attacker the attacker
     * @param target   the would-be secondary
     * @return true iff the secondary may be struck
     */
    public static boolean eligible(LivingEntity attacker, LivingEntity target) {
        // Only players cleave, and the attacker never counts as its own secondary.
        if (!(attacker instanceof Player player) || target == null || target == attacker
                || !config().enabled()) {
            return false;
        }
        if (target instanceof Player && !config().hitPlayers()) {
            return false;
        }
        if (!ChampionsCombatEligibility.canTarget(attacker, target) || !relationAllows(player, target)) {
            return false;
        }
        if (target instanceof Player) {
            return true;
        }
        // A tagged soul needs an engagement even if it is also an Enemy, since this return comes
        // before that test.
        if (target.getPersistentData().m_128403_("ChampionsSoul")) {
            return engaged(attacker, target);
        }
        return target instanceof Enemy || fighting(attacker, target);
    }

    /**
     * Client-side variant of {@link #eligible}: same gates, but non-players
     * only qualify as enemies or aggressive mobs.
     */
    public static boolean eligibleClient(Entity attacker, Entity target) {
        if (!(attacker instanceof Player player) || !(target instanceof LivingEntity living)
                || target == attacker || !config().enabled()) {
            return false;
        }
        if (target instanceof Player && !config().hitPlayers()) {
            return false;
        }
        if (!ChampionsCombatEligibility.canTarget(attacker, target)
                || !relationAllows(player, living)) {
            return false;
        }
        if (target instanceof Player) {
            return true;
        }
        // There is no engagement path here, so a non-aggressive mob the attacker hurt qualifies on
        // the server but not in this variant.
        return target instanceof Enemy || (target instanceof Mob mob && mob.m_5912_());
    }

    /** Shared relation check: no armor stands, masters or owned entities; only hostile relations. */
    private static boolean relationAllows(Player attacker, LivingEntity target) {
        if (target instanceof ArmorStand || target instanceof MastersEntity) {
            return false;
        }
        // Any set owner excludes the target, whoever the owner is.
        if (target instanceof OwnableEntity owned && owned.m_21805_() != null) {
            return false;
        }
        return TargetHelper.getRelation(attacker, target) == TargetHelper.Relation.HOSTILE;
    }

    /** An aggressive mob, or one engaged with the attacker. */
    private static boolean fighting(LivingEntity attacker, LivingEntity target) {
        // && binds tighter than ||: an aggressive Mob, or else any engaged target.
        return target instanceof Mob mob && mob.m_5912_() || engaged(attacker, target);
    }

    /** Target is aiming at the attacker, or was hurt by it within the last 200 ticks. */
    private static boolean engaged(LivingEntity attacker, LivingEntity target) {
        if (target instanceof Mob mob && mob.m_5448_() == attacker) {
            return true;
        }
        // 200 ticks is ten seconds at 20 ticks per second.
        return target.m_21188_() == attacker
                && target.f_19797_ - target.m_21213_() < 200;
    }

    /* ------------------------------------------------------------------ */
    /*  Cone membership                                                     */
    /* ------------------------------------------------------------------ */

    /**
     * Is the box inside the punch cone from {@code origin} along {@code look}?
     * Reach is measured to the box's nearest point; the angle is measured to
     * the box's centre, widened by the box's own angular half-size.
     * {@code arcDegrees >= 360} skips the angular test.
     *
     * @return true iff inside reach and (at the origin OR within
     * {@code arcDegrees}/2 plus the box's angular half-size)
     */
    public static boolean inArc(Vec3 origin, Vec3 look, AABB box,
                                double reach, double arcDegrees) {
        // Clamping the origin into the box gives the box's nearest point; an origin inside the box
        // yields distance 0.
        double nx = Math.max(box.f_82288_, Math.min(origin.f_82479_, box.f_82291_));
        double ny = Math.max(box.f_82289_, Math.min(origin.f_82480_, box.f_82292_));
        double nz = Math.max(box.f_82290_, Math.min(origin.f_82481_, box.f_82293_));
        double dx = nx - origin.f_82479_;
        double dy = ny - origin.f_82480_;
        double dz = nz - origin.f_82481_;
        if (dx * dx + dy * dy + dz * dz > reach * reach) {
            return false;
        }
        if (arcDegrees >= 360.0) {
            return true; // full circle
        }
        Vec3 to = box.m_82399_().m_82546_(origin);
        double len = to.m_82553_();
        double lookLen = look.m_82553_();
        if (len < 1.0e-6 || lookLen < 1.0e-6) {
            return true; // standing on the box's center: no angular test possible
        }
        // Rounding can push cos slightly outside [-1,1], where acos returns NaN and the test would
        // fail.
        double cos = to.m_82526_(look) / (len * lookLen);
        double angle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
        // Example: a box of size 2 whose centre is 4 away adds atan2(1,4), about 14 degrees, so a
        // 90-degree arc accepts it up to about 59 degrees off the look.
        double body = Math.toDegrees(Math.atan2(Math.max(box.m_82362_(), box.m_82385_()) * 0.5, len));
        return angle <= (arcDegrees * 0.5) + body;
    }

    /* ------------------------------------------------------------------ */
    /*  The melee fan                                                       */
    /* ------------------------------------------------------------------ */

    /**
     * Does this attack strike wide? True for a spin (movement angle above 180
     * degrees) or a horizontal-plane hitbox.
     *
     * @param hand the resolved hand, or null
     * @return true iff this hand strikes wide
     */
    public static boolean wideFist(AttackHand hand) {
        return hand != null && hand.attack() != null
                && (hand.attack().angle() > 180.0
                || hand.attack().hitbox() == WeaponAttributes.HitBoxShape.HORIZONTAL_PLANE);
    }

    /**
     * The splash for a landed melee press: up to {@code maxTargets} eligible
     * targets inside the arc around the look direction with a clear line of
     * sight, nearest first, excluding the primaries.
     *
     * @param player      the attacker (server)
     * @param reach       reach of the press
     * @param arcDegrees  total fan angle
     * @param primaries   the directly hit targets (excluded)
     * @param maxTargets  cap on secondaries
     * @return the secondaries, nearest first ({@code List.of()} when none)
     */
    public static List<LivingEntity> fistTargets(ServerPlayer player,
                                                 double reach, double arcDegrees,
                                                 List<LivingEntity> primaries, int maxTargets) {
        if (player == null || maxTargets <= 0) {
            return List.of();
        }
        Vec3 look = player.m_20252_(1.0F);
        // The origin is pushed forward along the horizontal look direction.
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Looking straight up or down leaves no horizontal component to normalize.
        if (horizontal.m_82556_() < 1.0e-6) {
            horizontal = look; // staring straight up/down: fall back to it
        }
        // The normalized direction keeps the forward push the same length however far the look
        // tilts.
        Vec3 origin = player.m_20182_()
                .m_82520_(0.0, player.m_20206_() * 0.8, 0.0)
                .m_82549_(horizontal.m_82541_().m_82490_(player.m_20205_() * 0.5));
        // The extra block of search lets candidates whose box edge lies within reach be fetched.
        double search = reach + 1.0;
        List<LivingEntity> found = new ArrayList<>();
        // primaries must not be null; candidates already hit directly are skipped.
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(search),
                t -> t != player && t.m_6084_() && !t.m_5833_()
                        && !primaries.contains(t))) {
            AABB box = CosmosEntityGeometry.nearestBox(player, target);
            // Cheapest test first; the ray to the box centre is stopped only by block colliders,
            // fluids are ignored.
            if (inArc(origin, look, box, reach, arcDegrees)
                    && player.m_284548_().m_45547_(new ClipContext(origin, box.m_82399_(),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
                    .m_6662_() == HitResult.Type.MISS
                    && eligible(player, target)) {
                found.add(target);
            }
        }
        // Ordered by squared distance to the box centre, not the nearest point used for the reach
        // test.
        found.sort(Comparator.comparingDouble(
                t -> CosmosEntityGeometry.nearestBox(player, t).m_82399_().m_82557_(origin)));
        // The trimmed list is a copy, not a view of found.
        return found.size() <= maxTargets
                ? found
                : List.copyOf(found.subList(0, maxTargets));
    }

    /**
     * Strike the cleave splash for one landed melee press.
     *
     * @param player    the attacker (server)
     * @param hand      the resolved hand for the press
     * @param primaries entities the primary hits landed on
     * @param heavy     whether the press was heavy
     * @param finisher  whether the press was a combo finisher
     * @return the number of secondaries struck
     */
    public static int punch(ServerPlayer player,
                            AttackHand hand,
                            List<LivingEntity> primaries,
                            boolean heavy, boolean finisher) {
        CombatConfig.PveCleaveConfig c = config();
        if (player == null || hand == null || hand.attack() == null
                || primaries == null || primaries.isEmpty() || !c.fistsActive()) {
            return 0;
        }
        // Heavy presses, finishers and wide attacks use the wide arc and target cap.
        boolean wide = heavy || finisher || wideFist(hand);
        double arc = wide ? c.fistHeavyArcDegrees() : c.fistArcDegrees();
        // A spin also makes the hand wide, so it always pairs with the wide target cap.
        boolean spin = hand.attack().angle() > 180.0;
        if (spin) {
            arc = 360.0; // a spin hits all around
        }
        // Primaries use up the cap: a wide cap of 5 with 2 primaries leaves 3 secondaries.
        int cap = (wide ? c.wideMaxTargets() : c.maxTargets()) - primaries.size();
        if (cap <= 0 || arc <= 0.0) {
            return 0;
        }
        double reach = PlayerAttackHelper.getEffectiveAttackRange(player,
                hand.attributes().attackRange()) + c.fistReachBonus();
        List<LivingEntity> targets = fistTargets(player, reach, arc, primaries, cap);
        // Only heavy presses and finishers get the heavy share; a wide hitbox alone keeps the
        // normal share.
        double fraction = heavy || finisher ? c.heavyDamageFraction() : c.damageFraction();
        int landed = 0;
        for (LivingEntity target : targets) {
            // fistHit fails only for a dead target or non-positive share, not when the strike does
            // no damage.
            if (fistHit(player, target, fraction, c.knockbackFraction())) {
                landed++;
            }
        }
        if (ChampionsCombatDebug.enabled()) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.DAMAGE,
                    "fist cleave player=%s attack=%s heavy=%s finisher=%s arc=%.0f reach=%.2f fraction=%.2f primaries=%s secondaries=%s",
                    player.m_7755_().getString(), hand.attack().animation(), heavy, finisher, arc, reach, fraction,
                    primaries.stream().map(Entity::m_19879_).toList(),
                    targets.stream().map(Entity::m_19879_).toList());
        }
        return landed;
    }

    /**
     * Land one punch on a secondary at the given damage share and knockback
     * multiplier. Exact-health targets have their invulnerability cleared for
     * the hit and restored (never shortened) afterwards.
     */
    private static boolean fistHit(ServerPlayer player, LivingEntity target,
                                   double fraction, double knockback) {
        if (!target.m_6084_() || fraction <= 0.0) {
            return false;
        }
        LivingEntity prevVictim = victim;
        double prevFraction = victimFraction;
        ConfigurableKnockback kb = target instanceof ConfigurableKnockback k ? k : null;
        // Saved before zeroing so the finally block can restore it.
        int prevInvul = target.f_19802_;
        boolean exactHealth = ChampionsExactHealthService.isExact(target);
        victim = target;
        victimFraction = fraction;
        try {
            // Reset the first-hit marker before the extra strike.
            player.getPersistentData().m_128379_("dmz_first_hit", false);
            if (kb != null) {
                // Restored to 1.0 afterwards, not to any earlier multiplier.
                kb.setKnockbackMultiplier((float) knockback);
            }
            if (exactHealth) {
                target.f_19802_ = 0;
            }
            FusionControls.authorizedMelee(player, () -> player.m_5706_(target));
            return true;
        } finally {
            if (exactHealth) {
                // Keeps whichever is longer, the earlier invulnerability or any the strike
                // granted.
                target.f_19802_ = Math.max(prevInvul,
                        target.f_19802_);
            }
            if (kb != null) {
                kb.setKnockbackMultiplier(1.0F);
            }
            // Restored even if the attack throws, so a failed strike never leaves a stale victim.
            victim = prevVictim;
            victimFraction = prevFraction;
        }
    }

    /**
     * Run {@code hit} with {@code target} marked as the current secondary at
     * full share, so {@link #lightHit} reports it during the run.
     */
    public static void asSecondary(LivingEntity target, Runnable hit) {
        LivingEntity prevVictim = victim;
        double prevFraction = victimFraction;
        victim = target;
        victimFraction = 1.0;
        try {
            hit.run();
        } finally {
            victim = prevVictim;
            victimFraction = prevFraction;
        }
    }

    /**
     * The damage share for the secondary currently being struck; {@code 1.0}
     * for every other target.
     */
    public static double fraction(Entity attacker, Entity target) {
        // Identity comparison on the target alone; the attacker is ignored.
        return target != null && target == victim ? victimFraction : 1.0;
    }

    /**
     * Is {@code target} currently being struck as a cleave secondary?
     */
    public static boolean lightHit(Entity target) {
        return target != null && target == victim;
    }

    /* ------------------------------------------------------------------ */
    /*  The weapon-channel overrides                                        */
    /* ------------------------------------------------------------------ */

    /**
     * Copy the live cleave config into {@code p}. If the config cannot be
     * read, weapon cleave is switched off.
     */
    public static void applyWeapons(Parametros p) {
        if (p == null) {
            return;
        }
        CombatConfig.PveCleaveConfig c;
        try {
            c = config();
        } catch (RuntimeException e) {
            // Only the on/off flag is cleared; the other cleave fields keep their previous values.
            p.cleave = 0.0;
            return;
        }
        applyWeapons(p, c);
    }

    /** {@link #applyWeapons(Parametros)} with an explicit config block. */
    public static void applyWeapons(Parametros p, CombatConfig.PveCleaveConfig c) {
        if (p == null || c == null) {
            return;
        }
        // Booleans are stored as 1.0 or 0.0.
        p.cleave = c.weaponsActive() ? 1.0 : 0.0;
        p.cleaveJogadores = c.hitPlayers() ? 1.0 : 0.0;
        p.cleaveFracao = c.damageFraction();
        p.cleaveFracaoPesado = c.heavyDamageFraction();
        p.cleavePostura = c.postureFraction();
        p.cleaveArco = c.weaponArcMarginDegrees();
        p.cleaveAlcance = c.weaponReachBonus();
        p.cleaveAlvos = c.maxTargets();
        p.cleaveAlvosAmplo = c.wideMaxTargets();
        // 50 ms per tick: 10 grace ticks become 500 ms.
        p.cleaveGracaMs = c.flinchGraceTicks() * 50.0;
    }
}
