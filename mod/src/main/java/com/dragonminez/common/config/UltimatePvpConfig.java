/*
 * Holds the PvP ultimate tuning as nullable boxed fields with defaults. Lombok's class-level
 * @Getter exposes each field raw through a generated getX method. Each unprefixed method passes
 * its field through one of the two faixa overloads, which return a fixed default when the field is
 * null (or non-finite, for doubles) and otherwise clamp it into a hard range. Two pairs are
 * linked: lungeMinSpeed is capped by lungeMaxSpeed, and pvpFloorFraction by pvpCeilingFraction, so
 * the clamped minimum never exceeds its maximum. regras gathers the clamped values under short
 * keys.
 */
package com.dragonminez.common.config;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

/**
 * Regras do ultimate em PvP. Os campos sao os valores crus da config;
 * os metodos sem prefixo devolvem os valores ja clampados (com padrao
 * quando o campo falta ou nao e finito).
 */
@Getter
public class UltimatePvpConfig {

    /**
     * Descriptive text kept beside the values; neither the clamped methods nor regras read it.
     */
    private String _comment = "Ultimate rework (PvP). The press DECLARES and pays at once (5 bars, ki, full cooldown); the victim is warned (edge glow + ring); the attacker lunges on a predicted intercept (min/victim-factor/max speed, step-up, side-step) and at contact the victim's defense decides: S+R in the ring = PERFECT (attacker misses and is EXPOSED: no guard/dash/boost, more damage taken), guard = less damage, her own ultimate during the declaration = clash. Only technical failures refund. PvP budget ignores UltimateAttacks.damageMultiplier (PvE only) and uses base x pvpBaseMultiplier x the entry's pvpDamageMultiplier, clamped between pvpFloorFraction and pvpCeilingFraction of the victim's max health.";

    // --- Declaracao ---
    private Integer declarationTicks = 14;      // 0.7s
    /**
     * Both declaration durations share the 1..40 clamp, so a zero or negative field still yields
     * at least one tick.
     */
    private Integer declarationComboTicks = 6;  // 0.3s

    // --- Corrida em intercepto ---
    private Double lungeMinSpeed = 5.0;         // nunca menos que isso
    /**
     * Clamped to 1.0..3.0, so a configured 0.8 is read as 1.0 and the factor never slows the lunge
     * below the victim's speed.
     */
    private Double lungeVictimSpeedFactor = 1.25; // >1 alcanca
    /**
     * The clamp ceiling equals the default, so setting this above 6.0 has no effect on
     * lungeMaxSpeed().
     */
    private Double lungeMaxSpeed = 6.0;
    /**
     * Clamped to 4..60 ticks.
     */
    private Integer lungeMaxTicks = 20;
    private Double lungeRangeExtra = 6.0;
    /**
     * Clamped to 1.0..4.0 blocks.
     */
    private Double contactRadius = 2.2;
    private Double lungeStepUpBlocks = 2.0;
    private Double lungeSideStepBlocks = 1.2;
    /**
     * Clamped to 1..10, so at least one stuck tick is always required.
     */
    private Integer lungeWallTicks = 2;

    // --- Defesa da vitima ---
    private Integer perfectWindowTicks = 4;
    /**
     * Unlike most tick settings here, this one may be 0.
     */
    private Integer missExposedTicks = 30;      // 1.5s de exposicao apos miss
    private Double exposedDamageTakenMultiplier = 1.2;
    /**
     * The 0.0..1.0 clamp means guarding can only reduce damage; 0.0 removes it entirely.
     */
    private Double guardDamageMultiplier = 0.75;

    // --- Dano (PvP = base x pvpBaseMultiplier x pvpDamageMultiplier da entrada, clampado) ---
    private Boolean pvpBudgetEnabled = true;
    /**
     * Clamped to 0.0..10.0 by pvpBaseMultiplier().
     */
    private Double pvpBaseMultiplier = 1.1;
    private Double pvpFloorFraction = 0.18;
    /**
     * Floor and ceiling are fractions clamped to 0.0..1.0, and the floor is further capped by the
     * ceiling.
     */
    private Double pvpCeilingFraction = 0.38;

    // --- Protecao de captura ---
    private Integer captureProtectionPvpTicks = 200; // 10s, so em PvP
    /**
     * Both protection durations are clamped to 0..2400 ticks.
     */
    private Integer captureProtectionPveTicks = 40;

    // --- Economia da prensa ---
    private Integer cooldownTicks = 400;        // 20s

    // --- Refino ---
    private Double clashFacingDot = 0.5;        // cone do clash (~120 graus)
    /**
     * Clamped to 4.0..64.0 blocks, so it is never shorter than four blocks.
     */
    private Double victimTeleportBlocks = 8.0;
    /**
     * Null reads as true; only an explicit false turns it off.
     */
    private Boolean suppressVictimSearchFlight = true;

    // --- Rush opening ---
    private String _rushComment = "Rush opening: press -> contact takes at least rushThreatFloorTicks (rushComboFloorTicks vs a stunned victim); the wind-up in place lasts max(rushWindupMinTicks, floor - travel + 1); the dash ignites at rushIgnitionFraction of the lunge speed, closes rushApproachRate of the gap each tick, homes at most rushTurnDegrees a tick (rushTurnNearDegrees within rushNearBlocks), steps up to rushStepUpBlocks, and rushWallTicks stuck ticks are a wall miss.";
    private Boolean rushEnabled = true;
    private Integer rushThreatFloorTicks = 10; // piso da ameaca no contato (0.5s)
    private Integer rushComboFloorTicks = 6;   // piso contra vitima atordoada (0.3s)
    private Integer rushWindupMinTicks = 4;
    private Double rushIgnitionFraction = 0.7;
    private Double rushApproachRate = 0.7;
    private Double rushTurnDegrees = 22.0;
    private Double rushTurnNearDegrees = 70.0;
    private Double rushNearBlocks = 6.0;
    private Integer rushStepUpBlocks = 2;
    private Integer rushWallTicks = 3;

    /**
     * Takes the default for null, NaN or infinity; otherwise applies min-then-max. Example: v=9.0,
     * range 1.0..6.0 gives max(1.0, min(6.0, 9.0)) = 6.0. The default is returned unclamped, and
     * every caller passes one inside its range.
     */
    private static double faixa(Double v, double min, double max, double padrao) {
        return v == null || !Double.isFinite(v) ? padrao : Math.max(min, Math.min(max, v));
    }

    /**
     * An Integer cannot be NaN or infinite, so only null falls back to the default.
     */
    private static int faixa(Integer v, int min, int max, int padrao) {
        return v == null ? padrao : Math.max(min, Math.min(max, v));
    }

    public int declarationTicks() { return faixa(declarationTicks, 1, 40, 14); }
    public int declarationComboTicks() { return faixa(declarationComboTicks, 1, 40, 6); }
    public double lungeMaxSpeed() { return faixa(lungeMaxSpeed, 1.0, 6.0, 6.0); }
    /**
     * Example: field 5.0 with lungeMaxSpeed field 3.0 gives min(5.0, 3.0) = 3.0, so a lunge never
     * has a minimum above its maximum.
     */
    public double lungeMinSpeed() { return Math.min(faixa(lungeMinSpeed, 1.0, 6.0, 5.0), lungeMaxSpeed()); }
    public double lungeVictimSpeedFactor() { return faixa(lungeVictimSpeedFactor, 1.0, 3.0, 1.25); }
    public int lungeMaxTicks() { return faixa(lungeMaxTicks, 4, 60, 20); }
    public double lungeRangeExtra() { return faixa(lungeRangeExtra, 0.0, 32.0, 6.0); }
    public double contactRadius() { return faixa(contactRadius, 1.0, 4.0, 2.2); }
    public double lungeStepUpBlocks() { return faixa(lungeStepUpBlocks, 0.0, 3.0, 2.0); }
    public double lungeSideStepBlocks() { return faixa(lungeSideStepBlocks, 0.0, 3.0, 1.2); }
    public int lungeWallTicks() { return faixa(lungeWallTicks, 1, 10, 2); }
    public int perfectWindowTicks() { return faixa(perfectWindowTicks, 1, 10, 4); }
    public int missExposedTicks() { return faixa(missExposedTicks, 0, 200, 30); }
    public double exposedDamageTakenMultiplier() { return faixa(exposedDamageTakenMultiplier, 1.0, 3.0, 1.2); }
    public double guardDamageMultiplier() { return faixa(guardDamageMultiplier, 0.0, 1.0, 0.75); }
    /**
     * Null counts as enabled; only Boolean.FALSE disables it.
     */
    public boolean pvpBudgetEnabled() { return pvpBudgetEnabled == null || pvpBudgetEnabled; }
    public double pvpBaseMultiplier() { return faixa(pvpBaseMultiplier, 0.0, 10.0, 1.1); }
    public double pvpCeilingFraction() { return faixa(pvpCeilingFraction, 0.0, 1.0, 0.38); }
    /**
     * Example: floor field 0.5 and ceiling field 0.38 give min(0.5, 0.38) = 0.38, so the floor
     * collapses onto the ceiling instead of crossing it.
     */
    public double pvpFloorFraction() { return Math.min(faixa(pvpFloorFraction, 0.0, 1.0, 0.18), pvpCeilingFraction()); }
    public int captureProtectionPvpTicks() { return faixa(captureProtectionPvpTicks, 0, 2400, 200); }
    public int captureProtectionPveTicks() { return faixa(captureProtectionPveTicks, 0, 2400, 40); }
    /**
     * The lower bound of 1 keeps the cooldown from being zero or negative.
     */
    public int cooldownTicks() { return faixa(cooldownTicks, 1, 72000, 400); }
    /**
     * -1.0..1.0 is the full range of a dot product between unit vectors.
     */
    public double clashFacingDot() { return faixa(clashFacingDot, -1.0, 1.0, 0.5); }
    public double victimTeleportBlocks() { return faixa(victimTeleportBlocks, 4.0, 64.0, 8.0); }
    public boolean suppressVictimSearchFlight() { return suppressVictimSearchFlight == null || suppressVictimSearchFlight; }

    public boolean rushEnabled() { return rushEnabled == null || rushEnabled; }
    /**
     * The threat floor cannot drop below 4 ticks, and the combo floor below 2.
     */
    public int rushThreatFloorTicks() { return faixa(rushThreatFloorTicks, 4, 40, 10); }
    public int rushComboFloorTicks() { return faixa(rushComboFloorTicks, 2, 40, 6); }
    public int rushWindupMinTicks() { return faixa(rushWindupMinTicks, 1, 20, 4); }
    /**
     * Both rush fractions keep a positive lower bound, 0.3 and 0.1, so neither ignition nor
     * approach can be zero.
     */
    public double rushIgnitionFraction() { return faixa(rushIgnitionFraction, 0.3, 1.0, 0.7); }
    public double rushApproachRate() { return faixa(rushApproachRate, 0.1, 1.0, 0.7); }
    /**
     * Both turn limits are clamped to 1.0..180.0 degrees per tick.
     */
    public double rushTurnDegrees() { return faixa(rushTurnDegrees, 1.0, 180.0, 22.0); }
    public double rushTurnNearDegrees() { return faixa(rushTurnNearDegrees, 1.0, 180.0, 70.0); }
    /**
     * Zero is allowed here.
     */
    public double rushNearBlocks() { return faixa(rushNearBlocks, 0.0, 32.0, 6.0); }
    public int rushStepUpBlocks() { return faixa(rushStepUpBlocks, 0, 3, 2); }
    /**
     * At least one stuck tick is needed before a wall miss is counted.
     */
    public int rushWallTicks() { return faixa(rushWallTicks, 1, 10, 3); }

    /** Valores COMPUTADOS (clamps), por chave. */
    public Map<String, Object> regras() {
        Map<String, Object> m = new HashMap<>();
        m.put("declaracao", declarationTicks());
        m.put("declaracaoCombo", declarationComboTicks());
        m.put("vMin", lungeMinSpeed());
        m.put("vFator", lungeVictimSpeedFactor());
        m.put("vMax", lungeMaxSpeed());
        m.put("investidaMax", lungeMaxTicks());
        m.put("alcanceExtra", lungeRangeExtra());
        m.put("raioChoque", contactRadius());
        m.put("subida", lungeStepUpBlocks());
        m.put("contorno", lungeSideStepBlocks());
        m.put("travadoMax", lungeWallTicks());
        m.put("janelaPerfeita", perfectWindowTicks());
        m.put("expostoTicks", missExposedTicks());
        m.put("expostoDano", exposedDamageTakenMultiplier());
        m.put("guardaDano", guardDamageMultiplier());
        m.put("pisoPvp", pvpFloorFraction());
        m.put("tetoPvp", pvpCeilingFraction());
        m.put("fatorBase", pvpBaseMultiplier());
        m.put("protecaoPvp", captureProtectionPvpTicks());
        m.put("protecaoPve", captureProtectionPveTicks());
        m.put("recarga", cooldownTicks());
        m.put("clashDot", clashFacingDot());
        m.put("saltoSumico", victimTeleportBlocks());
        m.put("suprimirVoo", suppressVictimSearchFlight());
        m.put("pisoAmeaca", rushThreatFloorTicks());
        m.put("pisoCombo", rushComboFloorTicks());
        m.put("preparoMin", rushWindupMinTicks());
        m.put("ignicao", rushIgnitionFraction());
        m.put("aproxima", rushApproachRate());
        m.put("giro", rushTurnDegrees());
        m.put("giroPerto", rushTurnNearDegrees());
        m.put("perto", rushNearBlocks());
        m.put("degrauMax", rushStepUpBlocks());
        m.put("travadoErro", rushWallTicks());
        return m;
    }
}
