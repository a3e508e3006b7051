/*
 * Holds Super Dash v2 tuning as nullable boxed fields, each read through an accessor that falls
 * back to a default on null (or on non-finite doubles) and otherwise clamps into a fixed range.
 * regras gathers every clamped value into a fresh SuperDashRegras.Config, together with flight
 * settings and contact/hard cooldown and damage values from CombatConfig, and that object is what
 * the dash rules receive. indicatorTicks derives the dash window length from windup plus travel.
 * There is no override hook here: enabled() depends only on the stored flag, with null meaning on.
 */
package com.dragonminez.common.config;

import com.dragonminez.champions.combat.superdash.SuperDashRegras;

public class SuperDashV2Config {

    private String _comment = "Super Dash v2 (entregas-ultimates-pvp). TAP (B B) = tier 1 = max(tier1Min, tier1BoostMult x the attacker's flight boost max); HOLD the 2nd B for burstHoldTicks = BURST (tier 2 = min(cap, max(tier2Factor x tier1, tier2HiperMult x his HIPER max))), each held tick extends the deadline (holdExtraMaxTicks) and costs ki/stamina like the boost sustain. The dash chases: speed = max(tier, chaseMult x victim speed, the speed to arrive within chaseTargetTicks), up to cap. Predicted intercept with a turn limit, steps up/slides on obstacles. Contact = strike clip by angle + hit-stop, victim forced to combat flight; a perfect S+R (the threat ring) or a wall/timeout = BRAKE + exposed. enabled=false restores the classic dash.";

    private Boolean enabled = true;
    private Double tier1Min = 2.65;
    private Double tier1BoostMult = 1.2;
    private Double tier2Factor = 1.35;
    private Double tier2HiperMult = 1.15;
    private Double cap = 6.0;
    private Integer burstHoldTicks = 6;
    private Integer holdExtraMaxTicks = 40;
    private Double burstKiCostPct = 0.1;
    private Double burstStaminaCostPct = 0.03;
    private Double holdKiCostPctPerSecond = 0.1;
    private Double holdStaminaCostPctPerSecond = 0.04;

    private Double chaseMult = 1.2;
    private Boolean chaseDeadline = true;
    private Integer chaseTargetTicks = 30;

    private Integer windupTicks = 10;
    private Integer windupFromFlightTicks = 4;
    private Integer travelTicks = 48;
    private Double maxTravelDistance = 144.0;
    private Double turnDegreesPerTick = 22.0;
    private Double turnDegreesClose = 70.0;
    private Double turnDegreesArc = 45.0;
    private Integer stepUpBlocks = 2;
    private Integer blockedTicksToMiss = 3;

    private Double contactRadius = 2.4;
    private Double contactRadiusBlindSide = 2.8;
    private Integer perfectWindowTicks = 3;
    private Integer hitStopTicks = 3;
    private Double guardDamageMultiplier = 0.5;
    private Integer victimCombatFlightTicks = 30;
    private Boolean openPursuitOnContact = true;
    private Integer brakeTicks = 6;
    private Integer exposedTicks = 12;
    private Double exposedDamageMultiplier = 1.2;
    private Integer missCooldownTicks = 70;

    private Double clashTimeToContactTicks = 3.0;
    private Double passTimeToContactTicks = 2.0;

    /**
     * Null counts as on. chaseDeadline and openPursuitOnContact follow the same rule.
     */
    public boolean enabled() {
        return enabled == null || enabled;
    }
    public double tier1Min() { return range(tier1Min, 0.5, 6.0, 2.65); }
    public double tier1BoostMult() { return range(tier1BoostMult, 0.0, 4.0, 1.2); }
    /**
     * At least 1.0, so the tier1-scaled term of the burst speed never drops below tier 1 itself.
     * With defaults, 1.35 x 2.65 gives about 3.58.
     */
    public double tier2Factor() { return range(tier2Factor, 1.0, 4.0, 1.35); }
    public double tier2HiperMult() { return range(tier2HiperMult, 0.0, 4.0, 1.15); }
    /**
     * Capped at 6.0, which is also the default, so a config can lower the ceiling but not raise
     * it.
     */
    public double cap() { return range(cap, 1.0, 6.0, 6.0); }
    public int burstHoldTicks() { return range(burstHoldTicks, 1, 40, 6); }
    public int holdExtraMaxTicks() { return range(holdExtraMaxTicks, 0, 200, 40); }
    public double burstKiCostPct() { return range(burstKiCostPct, 0.0, 2.0, 0.1); }
    public double burstStaminaCostPct() { return range(burstStaminaCostPct, 0.0, 1.0, 0.03); }
    public double holdKiCostPctPerSecond() { return range(holdKiCostPctPerSecond, 0.0, 2.0, 0.1); }
    public double holdStaminaCostPctPerSecond() { return range(holdStaminaCostPctPerSecond, 0.0, 1.0, 0.04); }
    public double chaseMult() { return range(chaseMult, 0.0, 3.0, 1.2); }
    public boolean chaseDeadline() { return chaseDeadline == null || chaseDeadline; }
    /**
     * The lower bound keeps the arrival target at four ticks or more, so a configured 2 becomes 4.
     */
    public int chaseTargetTicks() { return range(chaseTargetTicks, 4, 200, 30); }
    public int windupTicks() { return range(windupTicks, 0, 40, 10); }
    public int windupFromFlightTicks() { return range(windupFromFlightTicks, 0, 40, 4); }
    public int travelTicks() { return range(travelTicks, 8, 200, 48); }
    public double maxTravelDistance() { return range(maxTravelDistance, 16.0, 512.0, 144.0); }
    public double turnDegreesPerTick() { return range(turnDegreesPerTick, 1.0, 180.0, 22.0); }
    public double turnDegreesClose() { return range(turnDegreesClose, 1.0, 180.0, 70.0); }
    public double turnDegreesArc() { return range(turnDegreesArc, 1.0, 180.0, 45.0); }
    public int stepUpBlocks() { return range(stepUpBlocks, 0, 3, 2); }
    public int blockedTicksToMiss() { return range(blockedTicksToMiss, 1, 20, 3); }
    public double contactRadius() { return range(contactRadius, 0.5, 6.0, 2.4); }
    /**
     * Clamped independently of contactRadius, so nothing ties the blind-side radius to the normal
     * one. The defaults are 2.8 against 2.4.
     */
    public double contactRadiusBlindSide() { return range(contactRadiusBlindSide, 0.5, 6.0, 2.8); }
    public int perfectWindowTicks() { return range(perfectWindowTicks, 0, 10, 3); }
    public int hitStopTicks() { return range(hitStopTicks, 0, 10, 3); }
    /**
     * Limited to 0..1, so this multiplier can only reduce or keep damage, never raise it.
     */
    public double guardDamageMultiplier() { return range(guardDamageMultiplier, 0.0, 1.0, 0.5); }
    public int victimCombatFlightTicks() { return range(victimCombatFlightTicks, 0, 400, 30); }
    public boolean openPursuitOnContact() { return openPursuitOnContact == null || openPursuitOnContact; }
    public int brakeTicks() { return range(brakeTicks, 1, 40, 6); }
    public int exposedTicks() { return range(exposedTicks, 0, 200, 12); }
    /**
     * At least 1.0, so this multiplier never scales damage down.
     */
    public double exposedDamageMultiplier() { return range(exposedDamageMultiplier, 1.0, 3.0, 1.2); }
    public int missCooldownTicks() { return range(missCooldownTicks, 0, 72000, 70); }
    public double clashTimeToContactTicks() { return range(clashTimeToContactTicks, 0.0, 10.0, 3.0); }
    public double passTimeToContactTicks() { return range(passTimeToContactTicks, 0.0, 10.0, 2.0); }

    /**
     * With the dash enabled, the window is windup plus travel: 10 + 48 = 58 ticks with defaults,
     * and up to 40 + 200 = 240 at the caps. When disabled it is a fixed 58, equal to the default
     * sum, so windup and travel settings do not change it.
     */
    public int indicatorTicks() {
        return enabled() ? windupTicks() + travelTicks() : 58;
    }

    /**
     * Builds a new Config on every call, so later changes to this object do not reach an earlier
     * result. Either argument may be null. In that case the flight fields, or the contact/hard
     * cooldown and damage fields, keep whatever the Config constructor set.
     */
    public SuperDashRegras.Config regras(CombatConfig.ChampionsFlightConfig voo,
                                         CombatConfig.ChampionsCombatConfig hoje) {
        SuperDashRegras.Config c = new SuperDashRegras.Config();
        if (voo != null) {
            c.vooBoostMult = voo.boostSpeedMultiplier();
            c.vooSuperBonus = voo.supersonicBonus();
            c.vooHiperMult = voo.hiperSpeedMultiplier();
            c.vooHiperTeto = voo.hiperSpeedCap();
        }
        // Every value below comes from a clamped accessor rather than the raw field, so the rules
        // see bounded numbers even from an incomplete config.
        c.s1Min = tier1Min();
        c.s1BoostMult = tier1BoostMult();
        c.s2Fator = tier2Factor();
        c.s2HiperMult = tier2HiperMult();
        c.teto = cap();
        c.estouroTicks = burstHoldTicks();
        c.extraMax = holdExtraMaxTicks();
        c.estouroKiPct = burstKiCostPct();
        c.estouroStaminaPct = burstStaminaCostPct();
        c.segurarKiPctSeg = holdKiCostPctPerSecond();
        c.segurarStaminaPctSeg = holdStaminaCostPctPerSecond();
        c.cacaMult = chaseMult();
        c.pressaPrazo = chaseDeadline();
        c.pressaAlvo = chaseTargetTicks();
        c.preparo = windupTicks();
        c.preparoVoo = windupFromFlightTicks();
        c.prazo = travelTicks();
        c.distMax = maxTravelDistance();
        c.giro = turnDegreesPerTick();
        c.giroPerto = turnDegreesClose();
        c.giroArco = turnDegreesArc();
        c.degrauMax = stepUpBlocks();
        c.travadoErro = blockedTicksToMiss();
        c.raio = contactRadius();
        c.raioCostas = contactRadiusBlindSide();
        c.janelaPerfeita = perfectWindowTicks();
        c.hitStop = hitStopTicks();
        c.guardaDano = guardDamageMultiplier();
        c.vitimaVooCombate = victimCombatFlightTicks();
        c.freio = brakeTicks();
        c.exposto = exposedTicks();
        c.expostoDano = exposedDamageMultiplier();
        c.recargaErro = missCooldownTicks();
        c.clashTtc = clashTimeToContactTicks();
        c.passaTtc = passTimeToContactTicks();
        if (hoje != null) {
            c.recargaContato = hoje.superDashContactCooldownTicks();
            c.recargaHard = hoje.superDashHardCooldownTicks();
            c.danoContato = hoje.superDashContactDamageMultiplier();
            c.danoHard = hoje.superDashHardDamageMultiplier();
        }
        return c;
    }

    /**
     * Non-finite values take the fallback and finite ones are clamped, e.g. cap 9.0 gives 6.0 and
     * contactRadius 0.1 gives 0.5. The fallback is returned unclamped, so each fallback passed in
     * must lie within its range, as all the ones here do.
     */
    private static double range(Double value, double min, double max, double fallback) {
        return value == null || !Double.isFinite(value) ? fallback : Math.max(min, Math.min(max, value));
    }

    /**
     * Java selects this overload for the Integer fields. Null takes the fallback; otherwise the
     * value is clamped, e.g. burstHoldTicks 0 becomes 1 and stepUpBlocks 5 becomes 3.
     */
    private static int range(Integer value, int min, int max, int fallback) {
        return value == null ? fallback : Math.max(min, Math.min(max, value));
    }
}
