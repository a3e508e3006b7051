/*
 * Adds the superdash skill, with costs of 50,000 and 150,000 and the single entry "all", and lists
 * it under each of eight trainers. A null config is ignored, and repeated calls add nothing new.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.common.config.SkillsConfig;

import java.util.ArrayList;
import java.util.List;

/** Adds the Super Dash skill and its trainer offerings to the skills config without overwriting existing entries. */
public final class SuperDashSkillRegistry {

    public static final String SKILL_ID = "superdash";

    private static final List<String> TRAINERS = List.of(
            "goku", "vegeta", "gohan", "piccolo", "krillin", "trunks", "yamcha", "roshi");

    private SuperDashSkillRegistry() {
    }

    public static void apply(SkillsConfig config) {
        if (config == null) {
            return;
        }
        // putIfAbsent keeps any costs already configured, and the lists are wrapped in ArrayList
        // so they stay mutable.
        config.getSkills().putIfAbsent(SKILL_ID, new SkillsConfig.SkillCosts(
                new ArrayList<>(List.of(50_000, 150_000)), new ArrayList<>(List.of("all"))));
        for (String trainer : TRAINERS) {
            List<String> offerings = config.getSkillOfferings().computeIfAbsent(trainer, ignored -> new ArrayList<>());
            // The case-insensitive match prevents a second entry when the id is already present in
            // any letter case.
            if (offerings.stream().noneMatch(SKILL_ID::equalsIgnoreCase)) {
                offerings.add(SKILL_ID);
            }
        }
    }
}
