/*
 * Seeds the skill config with three combat skills, each given one cost entry and an "all" list,
 * adds them to eight trainers' offerings, and then passes the config to
 * ArmasDesbloqueio.registrarSkills. putIfAbsent and the case-insensitive offering check leave
 * existing entries alone, so repeated calls add no duplicates; cost and offering lists are stored
 * as ArrayList instances, so they remain changeable.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.armas.integracao.ArmasDesbloqueio;
import com.dragonminez.common.config.SkillsConfig;

import java.util.ArrayList;
import java.util.List;

public final class ChampionsCombatSkillRegistry {
    public static final String FLOW_STATE = "flowstate";
    public static final String COMBAT_GRAB = "combatgrab";
    public static final String COMBAT_BURST = "combatburst";

    private static final List<String> TRAINERS = List.of(
            "goku", "vegeta", "gohan", "piccolo", "krillin", "trunks", "yamcha", "roshi");

    private ChampionsCombatSkillRegistry() {}

    public static void apply(SkillsConfig config) {
        if (config == null) return;
        config.getSkills().putIfAbsent(FLOW_STATE,
                new SkillsConfig.SkillCosts(new ArrayList<>(List.of(100_000)), new ArrayList<>(List.of("all"))));
        config.getSkills().putIfAbsent(COMBAT_GRAB,
                new SkillsConfig.SkillCosts(new ArrayList<>(List.of(75_000)), new ArrayList<>(List.of("all"))));
        config.getSkills().putIfAbsent(COMBAT_BURST,
                new SkillsConfig.SkillCosts(new ArrayList<>(List.of(150_000)), new ArrayList<>(List.of("all"))));

        for (String trainer : TRAINERS) {
            // A trainer without an offerings list gets a new empty one before the skills are
            // appended.
            List<String> offerings = config.getSkillOfferings().computeIfAbsent(trainer, ignored -> new ArrayList<>());
            addIfMissing(offerings, FLOW_STATE);
            addIfMissing(offerings, COMBAT_GRAB);
            addIfMissing(offerings, COMBAT_BURST);
        }
        ArmasDesbloqueio.registrarSkills(config);
    }

    private static void addIfMissing(List<String> values, String skill) {
        // Matching ignores case, so an existing "FlowState" entry keeps "flowstate" from being
        // added again.
        if (values.stream().noneMatch(skill::equalsIgnoreCase)) values.add(skill);
    }
}
