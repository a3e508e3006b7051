package com.dragonminez.common.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Skills, their level costs and who teaches them (skills.json). */
public class SkillsConfig {
    private Map<String, SkillCosts> skills = new LinkedHashMap<>();
    /** Trainer name to the skills he offers. */
    private Map<String, List<String>> skillOfferings = new LinkedHashMap<>();
    /** Skills whose levels unlock racial form groups, and those that unlock stack forms. */
    private List<String> formSkills = new ArrayList<>();
    private List<String> stackSkills = new ArrayList<>();

    public Map<String, SkillCosts> getSkills() {
        if (this.skills == null) this.skills = new LinkedHashMap<>();
        return this.skills;
    }

    public Map<String, List<String>> getSkillOfferings() {
        if (this.skillOfferings == null) this.skillOfferings = new LinkedHashMap<>();
        return this.skillOfferings;
    }

    public List<String> getFormSkills() {
        if (this.formSkills == null) this.formSkills = new ArrayList<>();
        return this.formSkills;
    }

    public List<String> getStackSkills() {
        if (this.stackSkills == null) this.stackSkills = new ArrayList<>();
        return this.stackSkills;
    }

    /**
     * A skill the file does not list, or one without races, or with "all" among them, is allowed
     * for every race; otherwise only for the races listed (any case).
     */
    public boolean isSkillAllowedForRace(String skill, String race) {
        SkillCosts costs = skill == null ? null : getSkills().get(skill);
        if (costs == null || costs.races == null || costs.races.isEmpty()) return true;
        String wanted = race == null ? "" : race.trim().toLowerCase(Locale.ROOT);
        for (String allowed : costs.races) {
            if (allowed == null) continue;
            String name = allowed.trim().toLowerCase(Locale.ROOT);
            if (name.equals("all") || name.equals(wanted)) return true;
        }
        return false;
    }

    /** TP cost of each level (-1: not buyable) and the races that may learn the skill. */
    public static class SkillCosts {
        private List<Integer> costs = new ArrayList<>();
        private List<String> races = new ArrayList<>(List.of("all"));
        
            public SkillCosts() {
            }
        
            public SkillCosts(List<Integer> costs) {
                this.costs = costs;
            }
        
            public SkillCosts(List<Integer> costs, List<String> races) {
                this.costs = costs;
                this.races = races;
            }
    }
}
