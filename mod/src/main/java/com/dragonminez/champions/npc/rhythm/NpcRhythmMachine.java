package com.dragonminez.champions.npc.rhythm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.random.RandomGenerator;

/**
 * NPC combat rhythm as a pure decision engine: a phase machine with wind-up telegraphs,
 * strings and reactive defense. The entity senses (Sense), calls tick, and executes the
 * emitted Actions.
 */
public final class NpcRhythmMachine {

    /**
     * Ticks before impact at which a normal strike's clip is emitted; HEAVY_LEAD does the same for
     * heavies.
     */
    public static final int CLIP_LEAD = 3;
    public static final int HEAVY_LEAD = 2;
    /**
     * Same value as the literal cooldown in breakout().
     */
    public static final int BREAKOUT_COOLDOWN = 40;
    public static final int FEINT_MIN = 6;
    public static final int FEINT_SPAN = 10;
    public static final int HOLD_RETRY = 5;
    public static final int WHIFF_RECOVERY = 4;

    public enum Phase { NEUTRAL, WINDUP, STRING, RECOVERY, HURT, REENGAGE, GUARD }

    public enum Kind {
        WINDUP, HEAVY_WINDUP, STRIKE_CLIP, HEAVY_CLIP, STRIKE, HEAVY, CUT,
        RELEASE, HOLD, FEINT, GUARD_ON, GUARD_OFF, BURST, VANISH, EVADE
    }
    /** ticks: for wind-ups, ticks until impact; zero otherwise. */
    public record Action(Kind kind, int slot, int round, int ticks, boolean finisher) {
        static Action of(Kind kind) { return new Action(kind, 0, 0, 0, false); }
    }

    public enum Defense { NONE, GUARD, BLOCK, GUARD_BREAK, VANISH }

    /** Outcome of a thrown strike. */
    public enum Result { LANDED, BLOCKED, PARRIED, WHIFF }

    public record Sense(long now, boolean disabled, boolean busy, boolean resistant, boolean hasTarget,
            boolean inRange, boolean mayEngage, boolean strings, boolean canVanish, boolean canEvade,
            int legacyInterval, double dpsScale) { }

    private final NpcRhythmRules.Tier tier;
    private Phase phase = Phase.NEUTRAL;
    private long until;          // generic phase end
    private long neutralUntil;   // earliest next engagement
    private long hitAt;          // pending impact
    /**
     * Slots of the committed string in order; -1 marks a heavy blow.
     */
    private int[] plan = new int[0];
    private int index;           // next string slot
    /**
     * Index of the last slot whose clip was emitted; -1 means none.
     */
    private int clipped = -1;
    private int round;           // alternating hand parity
    private int guardLeft;
    private boolean counter;     // next neutral entry skips the feint roll (punish)
    private boolean wasResistant;
    private int feintDebt;       // accumulated feint pauses, repaid from the next neutral gap
    /**
     * Long.MIN_VALUE / 4 keeps now minus this positive without overflow, so the opener window and
     * the breakout cooldown start open.
     */
    private long lastHitTakenAt = Long.MIN_VALUE / 4;
    private long lastBreakoutAt = Long.MIN_VALUE / 4;
    private int lastSlot;
    private int strings;
    private int strikes;

    public NpcRhythmMachine(NpcRhythmRules.Tier tier) { this.tier = tier; }

    public NpcRhythmRules.Tier tier() { return tier; }
    public Phase phase() { return phase; }
    public int lastSlot() { return lastSlot; }
    public int strings() { return strings; }
    public int strikes() { return strikes; }
    public boolean attacking() { return phase == Phase.WINDUP || phase == Phase.STRING; }
    /** False while hurt, re-engaging or guarding. */
    public boolean mayAttack() { return phase != Phase.HURT && phase != Phase.REENGAGE && phase != Phase.GUARD; }
    public boolean neutral() { return phase == Phase.NEUTRAL; }
    public boolean guarding() { return phase == Phase.GUARD; }
    /** Copy of the current committed plan. */
    public int[] plan() { return plan.clone(); }
    /** True while an armored tier winds up a heavy blow. */
    public boolean armored(long now) {
        return tier.heavyArmor() && attacking() && index < plan.length
                && plan[index] == -1 && now < hitAt;
    }

    /** Advance one step. */
    public void tick(Sense s, RandomGenerator r, List<Action> out) {
        long now = s.now();
        // Clamped to at least 1 before neutralTicks uses it.
        legacyInterval = Math.max(1, s.legacyInterval());
        dpsScale = s.dpsScale();
        // broke is true only on the tick resistance turns on. recover() tests the level of
        // resistance instead of this edge.
        boolean broke = s.resistant() && !wasResistant;
        wasResistant = s.resistant();

        if (s.disabled()) { // disabled: everything collapses
            if (attacking()) out.add(Action.of(Kind.CUT));
            if (phase == Phase.GUARD) out.add(Action.of(Kind.GUARD_OFF));
            // The machine stays HURT while disabled, and the first enabled tick runs recover().
            phase = Phase.HURT;
            return;
        }
        if (s.busy()) {
            // Busy cancels only an attack, with neutral delayed 4 ticks; other phases are frozen
            // meanwhile.
            if (attacking()) { out.add(Action.of(Kind.CUT)); toNeutral(now + 4); }
            return;
        }
        if (broke && s.hasTarget() && (phase == Phase.REENGAGE || phase == Phase.NEUTRAL
                || phase == Phase.WINDUP) && breakout(s, r, out)) return;

        switch (phase) {
            case WINDUP, STRING -> advance(now, out);
            case RECOVERY -> { if (now >= until) { phase = Phase.NEUTRAL; neutral(s, r, out); } }
            case HURT -> recover(s, r, out);
            case REENGAGE -> { if (now >= until) { toNeutral(now); neutral(s, r, out); } }
            case GUARD -> {
                // Leaving guard sets counter, so the next engagement skips the feint roll.
                if (now >= until) { out.add(Action.of(Kind.GUARD_OFF)); counter = true; toNeutral(now); neutral(s, r, out); }
            }
            case NEUTRAL -> neutral(s, r, out);
        }
    }

    private void recover(Sense s, RandomGenerator r, List<Action> out) {
        // Recovering from a hit is a chance to break out.
        if (s.resistant() && s.hasTarget() && breakout(s, r, out)) return;
        phase = Phase.REENGAGE;
        until = s.now() + tier.reengageTicks();
    }

    /** True when a breakout move was emitted this tick. */
    private boolean breakout(Sense s, RandomGenerator r, List<Action> out) {
        long now = s.now();
        if (now - lastBreakoutAt < 40) return false; // breakout cooldown
        NpcRhythmRules.Breakout b = NpcRhythmRules.breakout(tier, s.canVanish(), s.canEvade(), r);
        if (b == NpcRhythmRules.Breakout.NONE) return false;
        // An in-flight string is cut so breakout moves never interleave with strikes.
        if (attacking()) { out.add(Action.of(Kind.CUT)); toNeutral(now); }
        lastBreakoutAt = now;
        counter = true; // immediate follow-up, the point of the opening
        switch (b) {
            case BURST -> out.add(Action.of(Kind.BURST));
            case VANISH -> out.add(Action.of(Kind.VANISH));
            case EVADE -> out.add(Action.of(Kind.EVADE));
            // GUARD returns early because it sets its own phase and timer instead of REENGAGE.
            default -> { // GUARD
                out.add(Action.of(Kind.GUARD_ON));
                phase = Phase.GUARD;
                until = now + tier.guardTicks();
                guardLeft = tier.guardHits();
                return true;
            }
        }
        phase = Phase.REENGAGE;
        until = now + NpcRhythmRules.afterBreakout(tier, b);
        return true;
    }

    private void neutral(Sense s, RandomGenerator r, List<Action> out) {
        long now = s.now();
        // Each failed gate keeps the machine NEUTRAL without emitting an action.
        if (!s.hasTarget() || !s.strings() || now < neutralUntil || !s.inRange()) return;
        if (!s.mayEngage()) { // not allowed to engage yet: hold and retry shortly
            out.add(Action.of(Kind.HOLD));
            neutralUntil = now + 5;
            return;
        }
        // Feint roll before every non-counter engagement; counters skip it.
        if (!counter && r.nextDouble() >= tier.aggression()) {
            out.add(Action.of(Kind.FEINT));
            // The pause is 6 to 15 ticks, and feint debt is capped at 120.
            int pause = 6 + r.nextInt(10);
            neutralUntil = now + pause;
            feintDebt = Math.min(120, feintDebt + pause);
            return;
        }
        counter = false;
        plan = NpcRhythmRules.plan(tier, r);
        // round flips between 0 and 1 on every string.
        round = 1 - round;
        index = 0;
        strings++;
        hitAt = now + NpcRhythmRules.openingTicks(tier, plan);
        phase = Phase.WINDUP;
        boolean heavy = plan[0] == -1;
        // A heavy opener starts unclipped so advance() emits HEAVY_CLIP. A normal opener counts as
        // clipped at index 0, so it gets no STRIKE_CLIP.
        clipped = heavy ? -1 : 0;
        // ticks is the wind-up length; finisher is true only for a one-slot plan.
        out.add(new Action(heavy ? Kind.HEAVY_WINDUP : Kind.WINDUP, plan[0], round, (int) (hitAt - now), plan.length == 1));
    }

    private void advance(long now, List<Action> out) {
        if (index >= plan.length) { endString(now, out, 0); return; }
        int slot = plan[index];
        boolean heavy = slot == -1;
        boolean last = index == plan.length - 1;
        // A clip fires at most once per index, the lead number of ticks before impact.
        if (clipped < index && now >= hitAt - (heavy ? HEAVY_LEAD : CLIP_LEAD)) {
            out.add(new Action(heavy ? Kind.HEAVY_CLIP : Kind.STRIKE_CLIP, slot, round, 0, last));
            clipped = index;
        }
        if (now >= hitAt) {
            out.add(new Action(heavy ? Kind.HEAVY : Kind.STRIKE, slot, round, 0, last));
            strikes++;
            // Heavy blows are recorded as slot 0.
            lastSlot = heavy ? 0 : slot;
            index++;
            phase = Phase.STRING;
            if (index >= plan.length) { endString(now, out, 0); return; }
            int gap = NpcRhythmRules.gapBefore(tier, plan, index);
            // The next impact is scheduled from the previous one, not from now, and clamped to at
            // least the next tick.
            hitAt += gap;
            if (hitAt <= now) hitAt = now + 1;
            // Only heavy follow-ups get a wind-up telegraph.
            if (plan[index] == -1) out.add(new Action(Kind.HEAVY_WINDUP, -1, round, (int) (hitAt - now), index == plan.length - 1));
        }
    }

    private void endString(long now, List<Action> out, int extraRecovery) {
        out.add(Action.of(Kind.RELEASE));
        phase = Phase.RECOVERY;
        until = now + tier.recoveryTicks() + extraRecovery;
        // The neutral gap follows the legacy attack interval and the DPS scale.
        int thrown = Math.max(1, index);
        int spent = NpcRhythmRules.stringSpan(tier, java.util.Arrays.copyOf(plan, thrown))
                + extraRecovery;
        int gap = NpcRhythmRules.neutralTicks(thrown, spent, legacyInterval, dpsScale);
        // Repay feint pauses out of the next neutral gap, leaving at least 4 ticks of it.
        int pay = Math.max(0, Math.min(feintDebt, gap - 4));
        feintDebt -= pay;
        neutralUntil = until + gap - pay;
    }

    /**
     * Defaults used until the first tick supplies real values.
     */
    private int legacyInterval = 20;
    private double dpsScale = 1.0;

    /**
     * A whiffed strike ends the string where it stands, with extra recovery.
     * Returns true if the string was ended.
     */
    public boolean onStrikeResult(long now, Result result) {
        if (result == Result.WHIFF && phase == Phase.STRING) {
            if (index >= plan.length) return false;
            // The RELEASE action goes to a discarded list.
            plan = java.util.Arrays.copyOf(plan, index); // string ends here
            endString(now, new ArrayList<>(1), 4);
            return true;
        }
        return false;
    }

    /** Reactive defense against an incoming hit. Returns what the defender does; rhythm reacts. */
    public Defense onIncoming(long now, boolean frontal, boolean canVanish, boolean roll, RandomGenerator r) {
        Defense d = Defense.NONE;
        if (phase == Phase.GUARD) {
            // Only frontal hits use up guard. With guardHits 3, two more hits are blocked and the
            // third breaks the guard.
            if (frontal) d = --guardLeft < 0 ? Defense.GUARD_BREAK : Defense.BLOCK;
        } else if (roll && openerWindow(now)) {
            // Reactive defense only inside the opener window.
            if (phase == Phase.NEUTRAL && canVanish && r.nextDouble() < tier.dodgeChance()) d = Defense.VANISH;
            else if (frontal && r.nextDouble() < tier.guardChance()) d = Defense.GUARD;
        }
        switch (d) {
            case GUARD:
                phase = Phase.GUARD;
                until = now + tier.guardTicks();
                guardLeft = tier.guardHits() - 1; // this hit counts
                counter = true;
                break;
            case BLOCK:
                // A block keeps the guard up for at least 6 more ticks.
                until = Math.max(until, now + 6);
                break;
            case VANISH:
                phase = Phase.REENGAGE;
                until = now + NpcRhythmRules.afterBreakout(tier, NpcRhythmRules.Breakout.VANISH);
                counter = true;
                break;
            case GUARD_BREAK:
                guardBroken(now);
                break;
            default:
                // An undefended hit closes the opener window for the next 20 ticks.
                lastHitTakenAt = now; // anchors the opener window
                break;
        }
        return d;
    }

    /**
     * True when no hit was taken for more than 20 ticks and the machine is neutral or re-engaging.
     */
    public boolean openerWindow(long now) {
        return now - lastHitTakenAt > 20
                && (phase == Phase.NEUTRAL || phase == Phase.REENGAGE);
    }

    public void guardBroken(long now) {
        // Guard shattered: full stagger, rhythm cut
        phase = Phase.HURT;
        counter = false;
        lastHitTakenAt = now;
    }

    public void onVanishFailed(long now) {
        // A failed vanish drops the re-engage wait.
        if (phase == Phase.REENGAGE) phase = Phase.NEUTRAL;
        counter = false;
        lastHitTakenAt = now;
    }

    /**
     * Target replaced: drop any in-flight string or recovery and return to neutral shortly.
     * Returns true if a string was in progress.
     */
    public boolean retarget(long now) {
        boolean wasAttacking = attacking();
        // RECOVERY is also reset; the other phases are left as they are.
        if (wasAttacking || phase == Phase.RECOVERY) toNeutral(now + 4);
        return wasAttacking;
    }

    /**
     * Clearing the plan means armored() and advance() see no pending slot.
     */
    private void toNeutral(long neutralFrom) {
        phase = Phase.NEUTRAL;
        neutralUntil = neutralFrom;
        plan = new int[0];
        index = 0;
        clipped = -1;
    }
}
