/*
 * Holds the guard, counter and target-switch tuning as nullable boxed fields, and each getter
 * turns it into a usable value. Switches treat a missing value as true. Numbers go through one of
 * the two faixa overloads, which return a built-in default for a missing value and clamp any other
 * value into a fixed range. The raw fields carry no bounds, so callers should read settings
 * through the getters and not through the fields.
 */
package com.dragonminez.common.config;

/**
 * Guardia perfecta, contraataque y target switch, cb1 fase a (paquete B); cada
 * getter acota su valor a un rango fijo y usa el valor por defecto si falta.
 */
public class LutaDefenseConfig {
    /**
     * Descriptive text only; none of the getters read it.
     */
    private String _comment = "Perfect guard, counter and target switch (cb1 phase a, package B). "
            + "enabled=false restores the i34 guard and lock. perfectGuard: block (held) / parry (press "
            + "up to parryMs before the hit) / perfect (the last parryMs*perfectFraction), stamped on "
            + "the packet ARRIVAL and rewound by min(pressRewindMaxMs, ping/2); every press that ends "
            + "without a parry is a miss and shrinks both windows by missStepMs (floor missFloorMs, at "
            + "most missMax misses, reset after missResetMs without a new miss; a parry gives back "
            + "parryRefund misses, a perfect clears them). The Counter Step window is counterParryMs / "
            + "counterPerfectMs (+counterGraceMs for the packet), real time; the perfect counter "
            + "approaches counterPerfectSpeed x faster and cannot be parried "
            + "(counterPerfectUnparryable, mark kept counterPerfectMarkMs); a perfect leaves the "
            + "player attacker without attacking for perfectNoAttackMs (guard, movement and dash stay "
            + "free; not a stun; 0 = off) and stuns an NPC attacker perfectNpcStunTicks (game ticks, "
            + "the parry keeps 20). A guard press handled within blockUseWindowMs of opening a "
            + "container or of a block use that changed the block (door, lever, log...) is not a guard "
            + "for the perfect guard: no parry, no miss, no counter (0 = off). targetSwitch: with a "
            + "lock, a tap on the lock key (< targetSwitchHoldMs) locks the next valid target in the "
            + "cone (targetSwitchConeDeg half-angle), holding it releases the lock.";

    /**
     * The field initialisers equal the getters' fallback defaults, so a fresh instance gives the
     * same values as one whose keys were left null.
     */
    private Boolean enabled = true;
    private Boolean perfectGuard = true;
    private Integer parryMs = 200;
    private Double perfectFraction = 0.5;
    private Integer missStepMs = 50;
    private Integer missFloorMs = 50;
    private Integer missMax = 3;
    private Integer missResetMs = 1000;
    private Integer parryRefund = 1;
    private Integer pressRewindMaxMs = 100;
    private Integer counterParryMs = 400;
    private Integer counterPerfectMs = 600;
    private Integer counterGraceMs = 200;
    private Double counterPerfectSpeed = 1.3;
    private Boolean counterPerfectUnparryable = true;
    private Integer counterPerfectMarkMs = 1000;
    private Integer blockUseWindowMs = 100;
    private Integer perfectNoAttackMs = 500;
    private Integer perfectNpcStunTicks = 30;
    private Boolean targetSwitch = true;
    private Integer targetSwitchHoldMs = 350;
    private Integer targetSwitchConeDeg = 60;

    /**
     * A null value falls back to d; any other value is clamped. For example, faixa(500, 50, 400,
     * 200) takes min(400, 500) = 400, then max(50, 400) = 400, and a value of 10 gives 50. The
     * default d is never clamped, so it must already lie inside the range.
     */
    private static int faixa(Integer v, int lo, int hi, int d) {
        if (v == null) return d;
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * NaN and infinities also count as missing here, because Math.min and Math.max would pass a
     * NaN straight through.
     */
    private static double faixa(Double v, double lo, double hi, double d) {
        if (v == null || !Double.isFinite(v)) return d;
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Null counts as on; only an explicit false turns a switch off.
     */
    public boolean enabled() { return enabled == null || enabled; }
    public boolean perfectGuard() { return perfectGuard == null || perfectGuard; }
    public int parryMs() { return faixa(parryMs, 50, 400, 200); }
    /**
     * Clamped to 0.2..0.8, so a configured 1.0 reads as 0.8 and NaN reads as 0.5.
     */
    public double perfectFraction() { return faixa(perfectFraction, 0.2, 0.8, 0.5); }
    public int missStepMs() { return faixa(missStepMs, 0, 100, 50); }
    public int missFloorMs() { return faixa(missFloorMs, 20, 200, 50); }
    /**
     * A missMax of 0 is allowed; negative values read as 0 and values above 6 read as 6.
     */
    public int missMax() { return faixa(missMax, 0, 6, 3); }
    public int missResetMs() { return faixa(missResetMs, 100, 3000, 1000); }
    public int parryRefund() { return faixa(parryRefund, 0, 3, 1); }
    public int pressRewindMaxMs() { return faixa(pressRewindMaxMs, 0, 150, 100); }
    public int counterParryMs() { return faixa(counterParryMs, 100, 2000, 400); }
    public int counterPerfectMs() { return faixa(counterPerfectMs, 100, 2000, 600); }
    public int counterGraceMs() { return faixa(counterGraceMs, 0, 500, 200); }
    /**
     * The floor of 1.0 keeps this multiplier from dropping below 1.0; for example, 0.8 reads as
     * 1.0 and 3 reads as 2.0.
     */
    public double counterPerfectSpeed() { return faixa(counterPerfectSpeed, 1.0, 2.0, 1.3); }
    public boolean counterPerfectUnparryable() { return counterPerfectUnparryable == null || counterPerfectUnparryable; }
    public int counterPerfectMarkMs() { return faixa(counterPerfectMarkMs, 100, 3000, 1000); }
    public int blockUseWindowMs() { return faixa(blockUseWindowMs, 0, 300, 100); }
    public int perfectNoAttackMs() { return faixa(perfectNoAttackMs, 0, 1500, 500); }
    public int perfectNpcStunTicks() { return faixa(perfectNpcStunTicks, 0, 100, 30); }
    public boolean targetSwitch() { return targetSwitch == null || targetSwitch; }
    public int targetSwitchHoldMs() { return faixa(targetSwitchHoldMs, 150, 1000, 350); }
    /**
     * Clamped to 15..90, so a configured 120 returns 90.
     */
    public int targetSwitchConeDeg() { return faixa(targetSwitchConeDeg, 15, 90, 60); }
}
