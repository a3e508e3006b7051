/*
 * Holds the fist-string settings as nullable boxed values and exposes them through getters that
 * supply defaults and enforce ranges. Boolean getters treat null as on and cascade. clashByStart,
 * branches and declaredReaction also need strikeStartVisible; the pause and direction branches
 * need branches; dash or tap direction need directionBranch; reactionNow needs declaredReaction.
 * Numeric getters clamp into fixed ranges and fall back to a default for null or, for doubles,
 * non-finite values, so callers always get a usable number whatever was stored.
 */
package com.dragonminez.common.config;

public class LutaChainConfig {
    private String _comment = "Fist string (cb1 phase a, package A). enabled=false restores the i34 fist string. strikeStartVisible: others see the strike start at the press (the clip the server chose); clashByStart: a punch on a player waits the clash window only if that player is also starting a strike; lightOnPress: light strike on press (holding becomes the heavy charge); branches (bare fist): pause (pauseMs beyond the rhythm) and direction (micro dash and/or a direction tap just before the click: forward lunge, back step strike, side strike); declaredReaction: each strike declares light/medium/launch/spike (needs strikeStartVisible); reactionNow: decided at the hit; rushKi: the ki blast (Alt+RMB) right after a chain hit becomes a short ki link; singleResolve: one target resolve per strike.";
    /**
     * Fields are boxed so a null can stand for an absent setting. The getters, not these
     * initialisers, decide the effective value.
     */
    private Boolean enabled = true;
    private Boolean strikeStartVisible = true;
    private Boolean clashByStart = true;
    private Boolean lightOnPress = true;
    private Boolean branches = true;
    private Boolean pauseBranch = true;
    private Boolean directionBranch = true;
    private Boolean directionByDash = true;
    private Boolean directionByTap = true;
    private Boolean declaredReaction = true;
    private Boolean reactionNow = true;
    private Boolean bigDamageRaises = true;
    private Boolean sequenceRaises = true;
    private Boolean rushKi = true;
    private Boolean singleResolve = true;
    private Integer bindMs = 400;
    private Integer pauseMs = 350;
    private Integer pauseToleranceMs = 100;
    private Integer directionTapMs = 150;
    private Integer directionDashMs = 150;
    private Double lungeReach = 4.5;
    private Double lungeSpeed = 1.8;
    private Double pauseDamage = 1.5;
    private Double pausePush = 1.25;
    private Double lungeDamage = 1.0;
    private Double lungePush = 1.5;
    private Double backDamage = 0.8;
    private Double backPush = 0.5;
    private Double sideDamage = 0.9;
    private Double sidePush = 1.0;
    private Integer rushKiFromMs = 80;
    private Integer rushKiToMs = 600;
    private Double rushKiDamage = 1.0;
    private Double rushKiCost = 1.0;
    private Integer rushKiLifeTicks = 5;
    private Integer rushKiMarginMs = 50;

    /**
     * Null counts as true, so only an explicit false turns a feature off.
     */
    private static boolean on(Boolean value) {
        return value == null || value;
    }

    /**
     * Clamps into [min, max]: bindMs 1000 becomes 800, 100 becomes 250, and null gives 400.
     */
    private static int faixa(Integer value, int min, int max, int def) {
        return value == null ? def : Math.max(min, Math.min(max, value));
    }

    /**
     * NaN or infinity also falls back to the default, because Math.min and Math.max would
     * otherwise pass NaN through.
     */
    private static double faixa(Double value, double min, double max, double def) {
        return value == null || !Double.isFinite(value) ? def : Math.max(min, Math.min(max, value));
    }

    public boolean enabled() {
        return enabled == null || enabled.booleanValue();
    }

    public boolean strikeStartVisible() {
        return on(strikeStartVisible);
    }

    public boolean clashByStart() {
        // Also needs strikeStartVisible, so turning that off turns this off whatever its own
        // value.
        return on(clashByStart) && strikeStartVisible();
    }

    public boolean lightOnPress() {
        return on(lightOnPress);
    }

    public boolean branches() {
        // Gate for the pause and direction branches below; it too depends on strikeStartVisible.
        return on(branches) && strikeStartVisible();
    }

    public boolean pauseBranch() {
        return branches() && on(pauseBranch);
    }

    public boolean directionBranch() {
        return branches() && on(directionBranch);
    }

    public boolean directionByDash() {
        // Needs strikeStartVisible, branches and directionBranch all on as well as its own flag;
        // directionByTap has the same chain.
        return directionBranch() && on(directionByDash);
    }

    public boolean directionByTap() {
        return directionBranch() && on(directionByTap);
    }

    public boolean declaredReaction() {
        return on(declaredReaction) && strikeStartVisible();
    }

    public boolean reactionNow() {
        // Depends on declaredReaction, and so on strikeStartVisible.
        return declaredReaction() && on(reactionNow);
    }

    public boolean bigDamageRaises() {
        return on(bigDamageRaises);
    }

    public boolean sequenceRaises() {
        return on(sequenceRaises);
    }

    public boolean rushKi() {
        return on(rushKi);
    }

    public boolean singleResolve() {
        return on(singleResolve);
    }

    public int bindMs() {
        return faixa(bindMs, 250, 800, 400);
    }

    public int pauseMs() {
        return faixa(pauseMs, 250, 600, 350);
    }

    public int pauseToleranceMs() {
        return faixa(pauseToleranceMs, 0, 200, 100);
    }

    public int directionTapMs() {
        return faixa(directionTapMs, 80, 250, 150);
    }

    public int directionDashMs() {
        return faixa(directionDashMs, 0, 300, 150);
    }

    public double lungeReach() {
        return faixa(lungeReach, 2.0D, 6.0D, 4.5D);
    }

    public double lungeSpeed() {
        return faixa(lungeSpeed, 1.0D, 2.5D, 1.8D);
    }

    public double pauseDamage() {
        return faixa(pauseDamage, 1.0D, 1.875D, 1.5D);
    }

    public double pausePush() {
        return faixa(pausePush, 1.0D, 2.0D, 1.25D);
    }

    public double lungeDamage() {
        return faixa(lungeDamage, 0.8D, 1.0D, 1.0D);
    }

    public double lungePush() {
        return faixa(lungePush, 1.0D, 2.0D, 1.5D);
    }

    public double backDamage() {
        return faixa(backDamage, 0.6D, 1.0D, 0.8D);
    }

    public double backPush() {
        return faixa(backPush, 0.0D, 1.0D, 0.5D);
    }

    public double sideDamage() {
        return faixa(sideDamage, 0.7D, 1.0D, 0.9D);
    }

    public double sidePush() {
        return faixa(sidePush, 0.5D, 1.5D, 1.0D);
    }

    public int rushKiFromMs() {
        return faixa(rushKiFromMs, 0, 200, 80);
    }

    public int rushKiToMs() {
        // Keeps the end of the ki-link window at least 50 ms after its start. With the defaults
        // this is max(80 + 50, 600) = 600.
        return Math.max(rushKiFromMs() + 50, faixa(rushKiToMs, 300, 900, 600));
    }

    public double rushKiDamage() {
        return faixa(rushKiDamage, 0.5D, 1.0D, 1.0D);
    }

    public double rushKiCost() {
        return faixa(rushKiCost, 0.5D, 2.0D, 1.0D);
    }

    public int rushKiLifeTicks() {
        return faixa(rushKiLifeTicks, 3, 10, 5);
    }

    public int rushKiMarginMs() {
        return faixa(rushKiMarginMs, 0, 150, 50);
    }
}
