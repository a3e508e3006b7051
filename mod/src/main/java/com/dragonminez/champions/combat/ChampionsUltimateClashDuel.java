/*
 * Simulates a two-sided timing clash driven by repeated tick calls, with press called on input.
 * Each tick advances both phases by 0.025 with wraparound and decays momentum by 6%. A press
 * inside phase 0.78 to 0.96 adds momentum, and after tick 10 the weighted momentum difference
 * shifts advantage away from 0.5. The clash ends at 0.80, at 0.20, or at age 240.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.common.combat.clash.ClashParticipant;

import java.math.BigDecimal;
import java.math.MathContext;

/** Modelo de duelo de clash entre dois lados, A e B. */
public final class ChampionsUltimateClashDuel {
    public enum Result {ACTIVE, A_WINS, B_WINS, DRAW}

    private final boolean npcB;
    private final double powerA;
    private final double[] phase = {0.08, 0.08};
    private final double[] momentum = {0, 0};
    private final int[] lastPress = {-20, -20};
    private int age;
    private double advantage = .5;
    private Result result = Result.ACTIVE;

    public ChampionsUltimateClashDuel(BigDecimal powerA, BigDecimal powerB, boolean npcB) {
        if (powerA == null || powerB == null || powerA.signum() <= 0 || powerB.signum() <= 0) {
            throw new IllegalArgumentException("Positive clash power required");
        }
        this.npcB = npcB;
        // Power is A's clamped share: 300 against 100 gives 0.75, while 900 against 100 gives 0.9,
        // clamped to 0.8.
        this.powerA = Math.max(.2, Math.min(.8, powerA.divide(powerA.add(powerB), MathContext.DECIMAL64).doubleValue()));
    }

    public boolean press(int side) {
        // Presses are refused before age 10 or within 4 ticks of the same side's last one. An
        // off-window press is still accepted: it adds no momentum but resets the phase.
        if (side < 0 || side > 1 || result != Result.ACTIVE || age < 10 || age - lastPress[side] < 4) return false;
        double efficiency = phase[side] < .78f || phase[side] > .96f
                ? 0 : ClashParticipant.scoreEfficiency((float) phase[side]);
        momentum[side] = Math.min(2, momentum[side] + efficiency * .6);
        phase[side] = 0;
        lastPress[side] = age;
        return true;
    }

    /** Avanca um tick fixo; o NPC do lado B aperta numa faixa fixa da fase. */
    public Result tick() {
        if (result != Result.ACTIVE) return result;
        age++;
        for (int side = 0; side < 2; side++) {
            phase[side] = (phase[side] + .025) % 1;
            momentum[side] *= .94;
        }
        if (npcB && phase[1] >= .85 && phase[1] < .875) press(1);
        if (age > 10) {
            // The weights balance at 1.15 each when powerA is 0.5; at 0.8, A's momentum counts
            // 1.45 against B's 0.85.
            advantage = Math.max(0, Math.min(1, advantage + .026 * (
                    momentum[0] * (.65 + powerA) - momentum[1] * (1.65 - powerA))));
        }
        if (advantage >= .80) result = Result.A_WINS;
        else if (advantage <= .20) result = Result.B_WINS;
        else if (age >= 240) result = Math.abs(advantage - .5) < .035 ? Result.DRAW :
                advantage > .5 ? Result.A_WINS : Result.B_WINS;
        return result;
    }

    public float phase(int side) { return (float) phase[side]; }
    public float advantage(int side) { return (float) (side == 0 ? advantage : 1 - advantage); }
    public int age() { return age; }
}
