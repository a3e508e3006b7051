/*
 * Shrinks the weapon's share of melee damage when one player hits another. A snapshot splits the
 * attacker's attack attribute into the total, the total without the held item's modifiers, and the
 * weapon bonus between them. compress maps that bonus W against a melee value M to M*ln(1+W/M),
 * and the difference is taken off the hit. begin pushes a per-thread Scope that holds a snapshot
 * and a running combo factor. equipment and secondary look up the innermost scope for the
 * attacker, or take a fresh snapshot with factor 1 when there is none. A scope must be closed on
 * the thread that opened it so that thread's stack empties.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Reduces the weapon bonus in player-versus-player melee damage. */
public final class ChampionsPvpWeaponDamage {

    /**
     * Forty significant digits with half-even rounding are used for every step of the logarithm,
     * so the same inputs always give the same digits.
     */
    private static final MathContext MC = new MathContext(40, RoundingMode.HALF_EVEN);
    private static final BigDecimal TWO = BigDecimal.valueOf(2);
    /**
     * Used as ln 10 to add back the powers of ten removed before the series in compress.
     */
    private static final BigDecimal LN_TEN = new BigDecimal(
            "2.30258509299404568401799145468436420760110148862877");
    /**
     * Holds the open scopes of the current thread, innermost first. It is removed from the thread
     * once it empties, so idle threads keep no deque.
     */
    private static final ThreadLocal<Deque<Scope>> SCOPES =
            ThreadLocal.withInitial(ArrayDeque::new);

    private ChampionsPvpWeaponDamage() {}

    /**
     * Lets an attacker report the charge and enchantment of its swing. When the attacker does not
     * implement this, secondary uses charge 1 and the enchantment passed by the caller.
     */
    public interface VanillaSwing {
        float championsPvpAttackCharge();

        float championsPvpAttackEnchantment();
    }

    /** Compresses the weapon bonus to {@code melee * ln(1 + weapon / melee)}, capped at the weapon bonus. */
    public static BigDecimal compress(BigDecimal weapon, BigDecimal melee) {
        // Null, zero or negative inputs give no bonus, which avoids dividing by zero or taking the
        // log of a non-positive value.
        if (weapon == null || weapon.signum() <= 0 || melee == null || melee.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal ratio = weapon.divide(melee, MC);
        BigDecimal logarithm;
        // For ratios up to 1, the identity ln(1+r) = 2*atanh(r/(2+r)) keeps the series argument at
        // or below 1/3, so the series converges quickly. For r = 0.5 the argument is 0.2.
        if (ratio.compareTo(BigDecimal.ONE) <= 0) {
            logarithm = atanhLog(ratio.divide(TWO.add(ratio, MC), MC));
        } else {
            // Larger ratios are rescaled. Moving the decimal point left by order divides by
            // 10^order, so ln(value) = ln(mantissa) + order*ln 10.
            BigDecimal value = BigDecimal.ONE.add(ratio, MC);
            int order = Math.toIntExact(ExactNumericPolicy.decimalOrder(value));
            BigDecimal mantissa = value.movePointLeft(order);
            // Four square roots take the 16th root, which brings the mantissa close to 1 so the
            // series needs few terms. The log is multiplied back by 16 below.
            for (int i = 0; i < 4; i++) {
                mantissa = mantissa.sqrt(MC);
            }
            BigDecimal t = mantissa.subtract(BigDecimal.ONE, MC)
                    .divide(mantissa.add(BigDecimal.ONE, MC), MC);
            logarithm = atanhLog(t).multiply(BigDecimal.valueOf(16), MC)
                    .add(LN_TEN.multiply(BigDecimal.valueOf(order), MC), MC);
        }
        // The cap keeps the result from ever exceeding the weapon bonus. With W = 2 and M = 4 the
        // ratio is 0.5 and the result is about 4*0.405 = 1.62. With W = 8 and M = 2 it is 2*ln 5,
        // about 3.22.
        return ExactNumericPolicy.normalizeComputedDecimal(
                melee.multiply(logarithm, MC).max(BigDecimal.ZERO).min(weapon));
    }

    /** Computes `2 * atanh(t)` for `abs(t) < 1` with deterministic arbitrary precision. */
    private static BigDecimal atanhLog(BigDecimal t) {
        BigDecimal square = t.multiply(t, MC);
        BigDecimal term = t;
        BigDecimal sum = t;
        // Sums t + t^3/3 + t^5/5 and so on. It stops once a term no longer changes the sum at 40
        // digits, or when the odd denominator reaches 999.
        for (int n = 3; n < 1000; n += 2) {
            term = term.multiply(square, MC);
            BigDecimal next = sum.add(term.divide(BigDecimal.valueOf(n), MC), MC);
            if (next.compareTo(sum) == 0) {
                break;
            }
            sum = next;
        }
        return sum.multiply(TWO, MC);
    }

    /** Splits the attack attribute into the full value, the value without the item's modifiers and the weapon bonus. */
    public static Snapshot snapshot(double base, Collection<AttributeModifier> all,
            Collection<AttributeModifier> item) {
        // Item modifiers are indexed by UUID, and a later one with the same UUID replaces an
        // earlier one. Modifiers with a non-finite m_22218_ value are ignored.
        Map<UUID, AttributeModifier> owned = new HashMap<>();
        for (AttributeModifier modifier : item) {
            if (modifier != null && Double.isFinite(modifier.m_22218_())) {
                owned.put(modifier.m_22209_(), modifier);
            }
        }
        ArrayList<AttributeModifier> clean = new ArrayList<>();
        ArrayList<AttributeModifier> without = new ArrayList<>();
        ArrayList<AttributeModifier> percentages = new ArrayList<>();
        for (AttributeModifier modifier : all) {
            if (modifier == null || !Double.isFinite(modifier.m_22218_())) {
                continue;
            }
            clean.add(modifier);
            AttributeModifier expected = owned.get(modifier.m_22209_());
            // A modifier counts as the item's only when its UUID, operation and m_22218_ value all
            // match. A modifier that shares the UUID but differs in value stays in the
            // without-item total.
            boolean same = expected != null
                    && expected.m_22217_() == modifier.m_22217_()
                    && Double.compare(expected.m_22218_(), modifier.m_22218_()) == 0;
            if (!same) {
                without.add(modifier);
            }
            // Every non-addition modifier, whether from the item or not, feeds
            // attributeMultiplier, which comboFactor uses to scale multipliers.
            if (modifier.m_22217_() != AttributeModifier.Operation.ADDITION) {
                percentages.add(modifier);
            }
        }
        BigDecimal full = ChampionsWeaponDamage.evaluate(base, clean);
        BigDecimal rest = ChampionsWeaponDamage.evaluate(base, without);
        // Raw damage is the attribute minus 1. The weapon bonus is clamped into [0, raw], so with
        // full 11 and rest 5, raw is 10 and weapon is 6.
        BigDecimal raw = full.subtract(BigDecimal.ONE).max(BigDecimal.ZERO);
        BigDecimal weapon = full.subtract(rest).max(BigDecimal.ZERO).min(raw);
        return new Snapshot(full, rest, weapon, ChampionsWeaponDamage.evaluate(1.0, percentages));
    }

    /**
     * Evaluates the attack attribute with all of its current modifiers, subtracts 1 and floors the
     * result at zero. It returns zero when the player has no attack attribute.
     */
    public static BigDecimal rawDamage(Player player) {
        AttributeInstance attack = player.m_21051_(Attributes.f_22281_);
        return attack == null ? BigDecimal.ZERO
                : ChampionsWeaponDamage.evaluate(attack.m_22115_(), attack.m_22122_())
                .subtract(BigDecimal.ONE).max(BigDecimal.ZERO);
    }

    /** Captures a weapon snapshot from the player's current attack attribute and main-hand item. */
    public static Snapshot snapshot(Player player, ItemStack item) {
        AttributeInstance attack = player.m_21051_(Attributes.f_22281_);
        if (attack == null) {
            return snapshot(1.0, List.of(), List.of());
        }
        // Only the item's main-hand attack modifiers count as weapon bonus. A null item, or one
        // where m_41619_ holds, contributes none.
        Collection<AttributeModifier> itemModifiers = item == null || item.m_41619_()
                ? List.of() : item.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_);
        return snapshot(attack.m_22115_(), attack.m_22122_(), itemModifiers);
    }

    public record Snapshot(BigDecimal attribute, BigDecimal withoutItemAttribute,
            BigDecimal weapon, BigDecimal attributeMultiplier) {

        /**
         * Unlike the static rawDamage, this is not clamped, so an attribute below 1 gives a
         * negative value.
         */
        public BigDecimal rawDamage() {
            return attribute.subtract(BigDecimal.ONE);
        }

        public BigDecimal otherDamage() {
            return rawDamage().subtract(weapon);
        }

        /**
         * Scales the part of the multiplier above 1 by attributeMultiplier. With
         * attributeMultiplier 1.5 and multiplier 2 the factor is 2.5. A result below zero is
         * raised to 0.
         */
        public BigDecimal comboFactor(double multiplier) {
            if (!Double.isFinite(multiplier)) {
                return BigDecimal.ONE;
            }
            return BigDecimal.ONE.add(attributeMultiplier.multiply(
                    BigDecimal.valueOf(multiplier).subtract(BigDecimal.ONE)))
                    .max(BigDecimal.ZERO);
        }

        /** Applies the weapon reduction only when the hit is PvP. */
        public BigDecimal replace(boolean pvp, BigDecimal currentDamage, BigDecimal melee,
                BigDecimal factor) {
            return pvp ? replace(currentDamage, melee, factor) : currentDamage;
        }

        /** Scales sweep damage by the share of the hit's source damage left after the weapon reduction. */
        public BigDecimal sweep(BigDecimal currentDamage, BigDecimal melee, BigDecimal factor,
                BigDecimal attributeAtHit, float charge, float enchantment) {
            if (currentDamage == null) {
                return BigDecimal.ZERO;
            }
            if (currentDamage.signum() <= 0 || weapon.signum() <= 0) {
                return currentDamage;
            }
            // Charge is clamped to [0, 1] and counts as full when it is not finite. Enchantment is
            // floored at 0 and dropped when it is not finite.
            float safeCharge = Float.isFinite(charge)
                    ? Math.max(0.0F, Math.min(1.0F, charge)) : 1.0F;
            float safeEnchantment = Float.isFinite(enchantment)
                    ? Math.max(0.0F, enchantment) : 0.0F;
            // chargeFactor = 0.2 + 0.8*charge^2 runs from 0.2 with no charge to 1 at full charge.
            // It scales both the source damage and the removed bonus.
            BigDecimal chargeFactor = BigDecimal.valueOf(
                    0.2F + safeCharge * safeCharge * 0.8F);
            BigDecimal enchanted = BigDecimal.valueOf(safeEnchantment * safeCharge);
            BigDecimal source = attributeAtHit.max(BigDecimal.ZERO)
                    .multiply(chargeFactor).add(enchanted);
            if (source.signum() <= 0) {
                return currentDamage;
            }
            BigDecimal removed = weapon.subtract(
                            compress(weapon, melee))
                    .multiply(factor.max(BigDecimal.ZERO))
                    .multiply(chargeFactor);
            // Removal is clamped to [0, source], so the kept share stays in [0, 1]. Take
            // attributeAtHit 11, full charge, no enchantment, W = 4 and M = 4, where compress
            // gives about 2.77. About 1.23 is removed, and a sweep of 3 becomes about 3*9.77/11 =
            // 2.66.
            BigDecimal remaining = source.subtract(removed.max(BigDecimal.ZERO).min(source));
            return ExactNumericPolicy.normalizeComputedDecimal(currentDamage
                    .multiply(remaining).divide(source,
                            ExactNumericPolicy.maxFractionalDigits(), RoundingMode.HALF_EVEN));
        }

        public BigDecimal replace(BigDecimal currentDamage, BigDecimal melee,
                BigDecimal comboFactor) {
            if (currentDamage == null) {
                return BigDecimal.ZERO;
            }
            if (currentDamage.signum() <= 0) {
                return currentDamage;
            }
            if (weapon.signum() <= 0) {
                return currentDamage;
            }
            // A null combo factor counts as 1 and a negative one as 0, so the removed amount is
            // never negative.
            BigDecimal factor = comboFactor == null
                    ? BigDecimal.ONE : comboFactor.max(BigDecimal.ZERO);
            BigDecimal removed = weapon.subtract(
                    compress(weapon, melee)).multiply(factor);
            // The hit loses (W minus compress(W, M)) times the factor, but never more than the hit
            // itself. W = 2, M = 4 and factor 1 remove about 0.38, so a hit of 10 becomes about
            // 9.62.
            return ExactNumericPolicy.normalizeComputedDecimal(
                    currentDamage.subtract(removed.min(currentDamage))
                            .max(BigDecimal.ZERO));
        }
    }

    /**
     * The snapshot is computed here, so later changes to the player's modifiers do not alter what
     * scope lookups return.
     */
    public static Scope begin(Player player, ItemStack item) {
        return begin(player.m_20148_(), snapshot(player, item));
    }

    /** Opens a nestable per-thread scope keyed by attacking player UUID. */
    static Scope begin(UUID attacker, Snapshot snapshot) {
        // Scopes nest: a newer scope for the same attacker hides an older one until it is closed.
        Scope scope = new Scope(attacker, snapshot);
        SCOPES.get().push(scope);
        return scope;
    }

    public static BigDecimal equipment(Player attacker, LivingEntity victim, ItemStack item,
            BigDecimal currentDamage, BigDecimal melee) {
        // Only hits on another player with a non-empty item are changed; all other hits pass
        // through as they are.
        if (!(victim instanceof Player) || attacker == victim
                || item == null || item.m_41619_()) {
            return currentDamage;
        }
        Scope scope = current(attacker.m_20148_());
        // Without an open scope, the snapshot is taken at hit time and no combo factor applies.
        Snapshot captured = scope == null ? snapshot(attacker, item) : scope.snapshot;
        BigDecimal factor = scope == null ? BigDecimal.ONE : scope.factor;
        BigDecimal result = captured.replace(true, currentDamage, melee, factor);
        // Logging recomputes compress only when debug output is on and there is a weapon bonus to
        // report.
        if (captured.weapon().signum() > 0 && ChampionsCombatDebug.enabled()) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.DAMAGE,
                    "weapon pvp sink=EQUIPMENT player=%s victim=%d item=%s M=%s W=%s "
                            + "Wpvp=%s factor=%s raw=%s out=%s",
                    attacker.m_7755_().getString(), victim.m_19879_(), item.m_41720_(),
                    melee, captured.weapon(), compress(captured.weapon(), melee),
                    factor, currentDamage, result);
        }
        return result;
    }

    public static BigDecimal secondary(Player attacker, LivingEntity victim, ItemStack item,
            BigDecimal currentDamage, BigDecimal melee, float enchantment) {
        if (!(victim instanceof Player) || attacker == victim
                || item == null || item.m_41619_()) {
            return currentDamage;
        }
        Scope scope = current(attacker.m_20148_());
        Snapshot captured = scope == null ? snapshot(attacker, item) : scope.snapshot;
        BigDecimal factor = scope == null ? BigDecimal.ONE : scope.factor;
        AttributeInstance attribute = attacker.m_21051_(Attributes.f_22281_);
        // The attribute is read at hit time, not from the snapshot, to rebuild the primary hit's
        // source damage. It counts as 1 when the attacker has no attack attribute.
        BigDecimal attributeAtHit = attribute == null ? BigDecimal.ONE
                : ChampionsWeaponDamage.evaluate(attribute.m_22115_(), attribute.m_22122_());
        float charge = attacker instanceof VanillaSwing swing
                ? swing.championsPvpAttackCharge() : 1.0F;
        float primaryEnchantment = attacker instanceof VanillaSwing swing
                ? swing.championsPvpAttackEnchantment() : enchantment;
        BigDecimal result = captured.sweep(currentDamage, melee, factor,
                attributeAtHit, charge, primaryEnchantment);
        if (captured.weapon().signum() > 0 && ChampionsCombatDebug.enabled()) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.DAMAGE,
                    "weapon pvp sink=SWEEP player=%s victim=%d item=%s M=%s W=%s "
                            + "Wpvp=%s factor=%s charge=%s raw=%s out=%s",
                    attacker.m_7755_().getString(), victim.m_19879_(), item.m_41720_(),
                    melee, captured.weapon(), compress(captured.weapon(), melee), factor,
                    charge, currentDamage, result);
        }
        return result;
    }

    /** Finds only the active scope for this exact attacker. */
    static Scope current(UUID attacker) {
        // ArrayDeque iterates from the most recent push, so the innermost scope for this attacker
        // wins. Scopes of other attackers are skipped.
        for (Scope scope : SCOPES.get()) {
            if (scope.attacker.equals(attacker)) {
                return scope;
            }
        }
        // Drops the empty deque that SCOPES.get() may have just created for this thread.
        if (SCOPES.get().isEmpty()) {
            SCOPES.remove();
        }
        return null;
    }

    public static final class Scope implements AutoCloseable {

        private final UUID attacker;
        private final Snapshot snapshot;
        /**
         * Holds the product of every comboFactor applied through multiply, starting at 1.
         */
        private BigDecimal factor = BigDecimal.ONE;
        private boolean closed;

        private Scope(UUID attacker, Snapshot snapshot) {
            this.attacker = attacker;
            this.snapshot = snapshot;
        }

        public void multiply(double multiplier) {
            // Factors compound: with attributeMultiplier 1, multiplying by 2 twice leaves the
            // factor at 4.
            factor = factor.multiply(snapshot.comboFactor(multiplier));
        }

        public BigDecimal replace(BigDecimal damage, BigDecimal melee) {
            return snapshot.replace(damage, melee, factor);
        }

        @Override
        public void close() {
            // Closing twice does nothing, so a second close cannot remove another entry.
            if (closed) {
                return;
            }
            closed = true;
            Deque<Scope> stack = ChampionsPvpWeaponDamage.SCOPES.get();
            // Removes this scope wherever it sits, so scopes closed out of order do not pop the
            // wrong entry. Scope does not override equals, so removal matches by identity.
            stack.remove(this);
            if (stack.isEmpty()) {
                ChampionsPvpWeaponDamage.SCOPES.remove();
            }
        }
    }
}
