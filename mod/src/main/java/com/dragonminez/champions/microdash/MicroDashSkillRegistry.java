package com.dragonminez.champions.microdash;

import com.dragonminez.common.config.SkillsConfig;

import java.util.List;

//Registra a skill Micro-Dash na config de skills e nas ofertas dos mestres
public final class MicroDashSkillRegistry {

	//Chave da skill Micro-Dash
	public static final String SKILL_ID = "microdash";

	//Mestres que oferecem a skill
	private static final List<String> TRAINERS = List.of(
			"goku", "vegeta", "gohan", "piccolo", "krillin", "trunks", "yamcha", "roshi");

	//Custo por nível
	public static final List<Integer> CUSTOS = List.of(8000, 20000, 45000);

	private MicroDashSkillRegistry() {
	}

	//Injeta custos e ofertas da skill; nunca sobrescreve entradas já existentes
	public static void apply(SkillsConfig config) {
		if (config == null) return;
		if (config.getSkills() != null) {
			// Costs already defined in the config are kept. The lists are copied into ArrayList so
			// later edits work on the immutable List.of values.
			config.getSkills().putIfAbsent(SKILL_ID,
					new SkillsConfig.SkillCosts(new java.util.ArrayList<>(CUSTOS), new java.util.ArrayList<>(List.of("all"))));
		}
		// Without an offerings map, only the costs are injected.
		if (config.getSkillOfferings() == null) return;
		for (String trainer : TRAINERS) {
			List<String> offerings = config.getSkillOfferings().computeIfAbsent(trainer, ignored -> new java.util.ArrayList<>());
			// The check ignores case, so running apply again never adds a duplicate.
			if (offerings.stream().noneMatch(id -> SKILL_ID.equalsIgnoreCase(id))) offerings.add(SKILL_ID);
		}
	}
}
