/*
 * Groups the melee settings under one master switch and three sections, with static accessors that
 * fetch the live combat config on each call. chain, defense and timing return a section only when
 * both the master switch and that section's own switch are on, and null otherwise, so callers must
 * read null as the feature being off.
 */
package com.dragonminez.common.config;

public class LutaConfig {
    private String _comment = "v1.5 melee fixes (cb1 phase a), for everyone. enabled=false restores the i34 melee exactly; each section also has its own enabled key. chain = the fist string (strike start shown to others at the press, light strike on press, branches, declared reaction per strike, ki link, one target resolve per strike); defense = perfect guard + counter, target switch; timing = real-time windows and the 3-link pursuit.";
    private Boolean enabled = true;
    private LutaChainConfig chain = new LutaChainConfig();
    private LutaDefenseConfig defense = new LutaDefenseConfig();
    private LutaTimingConfig timing = new LutaTimingConfig();

    /**
     * Null counts as on, so only an explicit false disables melee.
     */
    public boolean enabled() {
        return enabled == null || enabled.booleanValue();
    }

    public LutaChainConfig getChain() {
        // A null section is replaced by a fresh default on first access and kept, so this getter
        // never returns null.
        if (this.chain == null) {
            this.chain = new LutaChainConfig();
        }
        return this.chain;
    }

    public LutaDefenseConfig getDefense() {
        if (this.defense == null) {
            this.defense = new LutaDefenseConfig();
        }
        return this.defense;
    }

    public LutaTimingConfig getTiming() {
        if (this.timing == null) {
            this.timing = new LutaTimingConfig();
        }
        return this.timing;
    }

    /**
     * Falls back to a fresh default instance when no combat config is loaded, or when reading it
     * throws a RuntimeException or LinkageError, so the accessors keep working with defaults.
     */
    public static LutaConfig atual() {
        try {
            CombatConfig cfg = ConfigManager.getCombatConfig();
            return cfg == null ? new LutaConfig() : cfg.getLuta();
        } catch (RuntimeException | LinkageError e) {
            return new LutaConfig();
        }
    }

    public static LutaChainConfig chain() {
        LutaConfig cfg = atual();
        return cfg.enabled() && cfg.getChain().enabled() ? cfg.getChain() : null;
    }

    public static LutaDefenseConfig defense() {
        LutaConfig cfg = atual();
        return cfg.enabled() && cfg.getDefense().enabled() ? cfg.getDefense() : null;
    }

    public static LutaTimingConfig timing() {
        LutaConfig cfg = atual();
        return cfg.enabled() && cfg.getTiming().enabled() ? cfg.getTiming() : null;
    }
}
