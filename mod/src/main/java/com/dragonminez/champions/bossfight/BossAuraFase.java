/*
 * Finds which boss fight and phase an entity belongs to, and gathers the boss bodies of the
 * current encounters. `de` gets the encounter from `BossFightService` and returns the fight id
 * without its "_reprise" suffix, together with the current phase id.
 */
package com.dragonminez.champions.bossfight;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

public final class BossAuraFase {
    private static final String REPRISE = "_reprise";

    private BossAuraFase() {}

    public record Onde(String luta, String fase) {}

    @Nullable
    public static Onde de(@Nullable Entity entity) {
        BossEncounter encounter = BossFightService.encontroDoCorpo(entity);
        if (encounter == null || encounter.def == null) return null;
        String faseId = "";
        // If the phase index is out of range, such as -1 or fases.size(), the phase id is left
        // empty instead of throwing.
        if (encounter.fase >= 0 && encounter.fase < encounter.def.fases.size()) {
            String idFase = encounter.def.fases.get(encounter.fase).id();
            faseId = idFase == null ? "" : idFase;
        }
        return new Onde(semReprise(encounter.def.id), faseId);
    }

    public static String semReprise(@Nullable String id) {
        if (id == null) return "";
        // For example "x_reprise" becomes "x", and an id without the suffix is returned unchanged.
        return id.endsWith(REPRISE) ? id.substring(0, id.length() - REPRISE.length()) : id;
    }

    public static List<Entity> corpos() {
        List<Entity> list = new ArrayList<>();
        for (BossEncounter encounter : BossFightService.encontros()) {
            Entity boss = encounter.boss;
            if (boss != null && !boss.m_213877_()) list.add(boss);
        }
        return list;
    }
}
