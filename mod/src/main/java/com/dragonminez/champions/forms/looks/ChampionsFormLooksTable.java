/*
 * Holds a fixed, ordered table of look settings for transformation forms as one immutable static
 * list, together with the path and SHA-1 digest of the JSON asset the rows mirror. Nothing here
 * computes or changes data. Other code in the same package reads ENTRIES directly and interprets
 * each row through the constructor of ChampionsFormLooks.Entry. Because the class is final and
 * cannot be instantiated, the table exists once per class loader. It is built when the class is
 * first initialised.
 */
package com.dragonminez.champions.forms.looks;

import java.util.List;

/**
 * Generated from assets/dragonminez/forms/tabela_formas.json.
 * SHA-1: d1aaf6e59cf861d7d2b8acbf7849975ba15166a2
 */
public final class ChampionsFormLooksTable {
	/**
	 * Classpath-style path of the JSON asset the rows correspond to, kept as a plain string. If
	 * the asset is moved or renamed, this constant and SOURCE_SHA1 should change together with the
	 * rows. Otherwise a reader comparing table and file is pointed at the wrong content.
	 */
	public static final String SOURCE = "assets/dragonminez/forms/tabela_formas.json";
	/**
	 * A 40-character hex SHA-1 digest paired with SOURCE. It identifies the exact JSON content the
	 * rows were taken from. Nothing in this class reads or compares it. Editing rows here by hand
	 * without regenerating leaves this digest describing a file the table no longer matches.
	 */
	public static final String SOURCE_SHA1 = "d1aaf6e59cf861d7d2b8acbf7849975ba15166a2";

	/**
	 * Fifty-one rows, built once with List.of. The list keeps this order, rejects null elements
	 * and throws on add, remove or set, so callers share it without copying. Rows are grouped by
	 * their first string (grays, sphinxian, demon, human, android, namekian, frostdemon, majin,
	 * bioandroid), and within a group the int column rises by one. grays, sphinxian and demon run
	 * 1 to 8; human 3 to 8; android and namekian 4 to 8; majin and bioandroid 5 to 8; frostdemon 6
	 * to 8. Column meaning follows Entry's parameter order. The android rows carry "human" as
	 * their second string. Empty strings appear where a row sets no value for that column.
	 */
	static final List<ChampionsFormLooks.Entry> ENTRIES = List.of(
			new ChampionsFormLooks.Entry("grays", "grays", "graysforms", "composure", 1, "grays", "#DDDDE5", "#DDDDE5", "#DDDDE5", "", "", "#6E9BE6", "#BAC9E0", false, "#6E9BE6", -1, "#6E9BE6", 0.97f, 0.96f, 0.97f, "", "dragonminez:textures/entity/races/forms/marcas/grays_1.png", "acento", "#6E9BE6", "#BAC9E0", 0.04, 0.0f),
		new ChampionsFormLooks.Entry("grays", "grays", "graysforms", "resolve", 2, "grays", "#CACBD6", "#CACBD6", "#CACBD6", "", "", "#4E5A78", "#95ADCE", false, "#4E5A78", -1, "#4E5A78", 1.0f, 0.97f, 0.99f, "", "dragonminez:textures/entity/races/forms/marcas/grays_2.png", "acento", "#4E5A78", "#95ADCE", 0.045000000000000005, 0.0f),
		new ChampionsFormLooks.Entry("grays", "grays", "graysforms", "powerburst", 3, "grays_power", "#D3C4C9", "#D3C4C9", "#D3C4C9", "", "", "#9E5F66", "#E19D8C", false, "#9E5F66", -1, "#9E5F66", 1.08f, 0.98f, 1.05f, "", "dragonminez:textures/entity/races/forms/marcas/grays_3.png", "acento", "#9E5F66", "#E19D8C", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("grays", "grays", "graysforms", "fullforce", 4, "grays_power", "#C9A6AE", "#C9A6AE", "#C9A6AE", "", "", "#B5463F", "#D36E63", true, "#B5463F", -1, "#B5463F", 1.12f, 1.0f, 1.1f, "", "dragonminez:textures/entity/races/forms/marcas/grays_4.png", "acento", "#B5463F", "#D36E63", 0.05500000000000001, 0.0f),
		new ChampionsFormLooks.Entry("grays", "grays", "graysforms", "perfectfocus", 5, "grays", "#E4E7EE", "#E4E7EE", "#E4E7EE", "", "", "#CFD8EA", "#CBD6E9", false, "#CFD8EA", -1, "#CFD8EA", 0.95f, 1.03f, 0.95f, "", "dragonminez:textures/entity/races/forms/marcas/grays_5.png", "aura", "#CBD6E9", "#CBD6E9", 0.025, 0.0f),
		new ChampionsFormLooks.Entry("grays", "grays", "graysforms", "limitbreak", 6, "grays_power", "#C4ABB7", "#C4ABB7", "#C4ABB7", "", "", "#FF8A4C", "#E67568", true, "#FF8A4C", 1, "#FF8A4C", 1.12f, 1.0f, 1.09f, "", "dragonminez:textures/entity/races/forms/marcas/grays_6.png", "acento", "#FF8A4C", "#E67568", 0.065, 0.0f),
		new ChampionsFormLooks.Entry("grays", "grays", "graysforms", "unyielding", 7, "grays_power", "#968894", "#968894", "#968894", "", "", "#FFB36B", "#FFD0B3", true, "#FFB36B", 1, "#FFB36B", 1.14f, 0.95f, 1.1f, "", "dragonminez:textures/entity/races/forms/marcas/grays_7.png", "acento", "#FFB36B", "#FFD0B3", 0.07, 0.0f),
		new ChampionsFormLooks.Entry("grays", "grays", "graysforms", "transcendence", 8, "grays_power", "#7C6F86", "#7C6F86", "#7C6F86", "", "", "#FF5A45", "#FF7A5A", true, "#FF5A45", 1, "#FF5A45", 1.15f, 0.96f, 1.11f, "", "dragonminez:textures/entity/races/forms/marcas/grays_8.png", "acento", "#FF5A45", "#FF7A5A", 0.07500000000000001, 0.0f),
		new ChampionsFormLooks.Entry("sphinxian", "sphinxian", "sphinxianforms", "alert", 1, "sphinxian", "#A58CC2", "#A58CC2", "#A58CC2", "", "", "#5E3F78", "#C3A8E8", false, "#5E3F78", -1, "#5E3F78", 0.95f, 0.98f, 0.95f, "", "", "", "", "#C3A8E8", 0.04, 0.0f),
		new ChampionsFormLooks.Entry("sphinxian", "sphinxian", "sphinxianforms", "huntinginstinct", 2, "sphinxian", "#9375B2", "#9375B2", "#9375B2", "", "", "#3E2950", "#C9A6EC", false, "#3E2950", -1, "#3E2950", 0.98f, 0.9f, 0.98f, "", "", "", "", "#C9A6EC", 0.045000000000000005, 0.0f),
		new ChampionsFormLooks.Entry("sphinxian", "sphinxian", "sphinxianforms", "feral", 3, "sphinxian", "#8A66A8", "#8A66A8", "#8A66A8", "", "", "#3A2550", "#B47ADE", false, "#3A2550", -1, "#3A2550", 1.0f, 1.0f, 1.0f, "", "dragonminez:textures/entity/races/forms/marcas/sphinxian_3.png", "pele", "#8A66A8", "#B47ADE", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("sphinxian", "sphinxian", "sphinxianforms", "apex", 4, "sphinxian", "#7A5293", "#7A5293", "#7A5293", "", "", "#2E1A3C", "#D5A6F0", false, "#2E1A3C", -1, "#2E1A3C", 0.95f, 1.1f, 0.95f, "", "dragonminez:textures/entity/races/forms/marcas/sphinxian_4.png", "pele", "#7A5293", "#D5A6F0", 0.05500000000000001, 0.0f),
		new ChampionsFormLooks.Entry("sphinxian", "sphinxian", "sphinxianforms", "focusedapex", 5, "sphinxian", "#5D5288", "#5D5288", "#5D5288", "", "", "#2C2547", "#D8D0F0", false, "#2C2547", -1, "#2C2547", 0.95f, 1.03f, 0.95f, "", "", "", "", "#D8D0F0", 0.025, 0.0f),
		new ChampionsFormLooks.Entry("sphinxian", "sphinxian", "sphinxianforms", "primordial", 6, "sphinxian", "#6C4466", "#6C4466", "#6C4466", "", "", "#FF9A52", "#E07A6A", true, "#FF9A52", 1, "#FF9A52", 1.04f, 1.0f, 1.03f, "", "dragonminez:textures/entity/races/forms/marcas/sphinxian_6.png", "acento", "#FF9A52", "#E07A6A", 0.065, 0.0f),
		new ChampionsFormLooks.Entry("sphinxian", "sphinxian", "sphinxianforms", "primalpeak", 7, "sphinxian", "#4A3A63", "#4A3A63", "#4A3A63", "", "", "#F2C46A", "#EAD6AA", true, "#F2C46A", 1, "#F2C46A", 1.08f, 0.95f, 1.06f, "", "dragonminez:textures/entity/races/forms/marcas/sphinxian_7.png", "acento", "#F2C46A", "#EAD6AA", 0.07, 0.0f),
		new ChampionsFormLooks.Entry("sphinxian", "sphinxian", "sphinxianforms", "solaravatar", 8, "sphinxian", "#E9D3A2", "#E9D3A2", "#E9D3A2", "", "#FFF4C2", "#FFB52E", "#FFD670", true, "#FFB52E", 1, "#FFB52E", 1.08f, 0.97f, 1.06f, "", "dragonminez:textures/entity/races/forms/marcas/sphinxian_8.png", "acento", "#FFB52E", "#FFD670", 0.07500000000000001, 0.0f),
		new ChampionsFormLooks.Entry("demon", "demon", "demonforms", "embers", 1, "demon", "#738098", "#738098", "#738098", "", "#FFB24A", "#E0874E", "#D79567", false, "#E0874E", -1, "#E0874E", 0.96f, 0.95f, 0.96f, "", "dragonminez:textures/entity/races/forms/marcas/demon_1.png", "acento", "#E0874E", "#D79567", 0.04, 1.06f),
		new ChampionsFormLooks.Entry("demon", "demon", "demonforms", "awakened", 2, "demon", "#5F6982", "#5F6982", "#5F6982", "", "#FFC07A", "#E07A45", "#D77555", false, "#E07A45", -1, "#E07A45", 0.99f, 0.97f, 0.98f, "", "dragonminez:textures/entity/races/forms/marcas/demon_2.png", "acento", "#E07A45", "#D77555", 0.045000000000000005, 1.18f),
		new ChampionsFormLooks.Entry("demon", "demon", "demonforms", "darkmight", 3, "demon_power", "#50536C", "#50536C", "#50536C", "", "#FFD197", "#E8894F", "#BA5272", false, "#E8894F", -1, "#E8894F", 1.05f, 0.98f, 1.02f, "", "dragonminez:textures/entity/races/forms/marcas/demon_3.png", "acento", "#E8894F", "#BA5272", 0.05, 1.26f),
		new ChampionsFormLooks.Entry("demon", "demon", "demonforms", "archdemon", 4, "demon_power", "#3E4058", "#3E4058", "#3E4058", "", "#FFDEA5", "#EBA463", "#934DAB", true, "#EBA463", -1, "#EBA463", 1.1f, 1.0f, 1.06f, "", "dragonminez:textures/entity/races/forms/marcas/demon_4.png", "acento", "#EBA463", "#934DAB", 0.05500000000000001, 1.36f),
		new ChampionsFormLooks.Entry("demon", "demon", "demonforms", "controlledmight", 5, "demon", "#8C93AC", "#8C93AC", "#8C93AC", "", "#FFF0CC", "#F0B878", "#C5A8DC", false, "#F0B878", -1, "#F0B878", 0.95f, 1.04f, 0.95f, "", "", "", "", "#C5A8DC", 0.025, 1.5f),
		new ChampionsFormLooks.Entry("demon", "demon", "demonforms", "sovereign", 6, "demon_power", "#3B2E50", "#3B2E50", "#3B2E50", "", "#FFE9BA", "#E99A68", "#C56690", true, "#E99A68", 1, "#E99A68", 1.1f, 1.04f, 1.07f, "", "dragonminez:textures/entity/races/forms/marcas/demon_6.png", "acento", "#E99A68", "#C56690", 0.065, 1.42f),
		new ChampionsFormLooks.Entry("demon", "demon", "demonforms", "demonpeak", 7, "demon_power", "#4A3A5C", "#4A3A5C", "#4A3A5C", "", "#FFF3D8", "#FFB24F", "#DF9A78", true, "#FFB24F", 1, "#FFB24F", 1.12f, 1.04f, 1.08f, "", "dragonminez:textures/entity/races/forms/marcas/demon_7.png", "acento", "#FFB24F", "#DF9A78", 0.07, 1.56f),
		new ChampionsFormLooks.Entry("demon", "demon", "demonforms", "primordialdemon", 8, "demon_power", "#2E2238", "#2E2238", "#2E2238", "", "#FFD27A", "#FF8A3D", "#C8436A", true, "#FF8A3D", 1, "#FF8A3D", 1.13f, 1.05f, 1.09f, "", "dragonminez:textures/entity/races/forms/marcas/demon_8.png", "acento", "#FF8A3D", "#C8436A", 0.07500000000000001, 1.7f),
		new ChampionsFormLooks.Entry("human", "human", "superforms", "overdrive", 3, "", "", "", "", "", "", "#E9B48A", "#F2B877", false, "#E9B48A", -1, "#E9B48A", 1.12f, 0.98f, 1.1f, "ssj", "dragonminez:textures/entity/races/forms/marcas/human_3.png", "pele", "", "#F2B877", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("human", "human", "superforms", "solaris", 4, "", "", "", "", "", "#F4F4F4", "#E2583C", "#FF9A4A", false, "#E2583C", -1, "#E2583C", 1.05f, 1.0f, 1.04f, "ssj2", "dragonminez:textures/entity/races/forms/marcas/human_4.png", "acento", "#E2583C", "#FF9A4A", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("human", "human", "superforms", "focused", 5, "", "", "", "", "", "", "#C9D6E8", "#D8DFBF", false, "#C9D6E8", -1, "#C9D6E8", 0.96f, 1.04f, 0.96f, "base", "", "", "", "#D8DFBF", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("human", "human", "superforms", "limitbreak", 6, "", "", "", "", "", "", "#FFC069", "#FFD27A", true, "#FFC069", -1, "#FFC069", 1.1f, 1.0f, 1.08f, "ssj3", "dragonminez:textures/entity/races/forms/marcas/human_6.png", "aura", "#FFD27A", "#FFD27A", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("human", "human", "superforms", "martialpeak", 7, "", "", "", "", "", "", "#E9C9A0", "#F4D7A0", true, "#E9C9A0", 1, "#E9C9A0", 1.08f, 1.02f, 1.05f, "base", "dragonminez:textures/entity/races/forms/marcas/human_7.png", "pele", "", "#F4D7A0", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("human", "human", "superforms", "ancestralspirit", 8, "", "", "", "", "", "#FFF6DA", "#FFE2A0", "#FFF0C8", true, "#FFE7A8", 1, "#FFE2A0", 1.08f, 1.03f, 1.05f, "base", "dragonminez:textures/entity/races/forms/marcas/human_8.png", "acento", "#FFE2A0", "#FFF0C8", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("android", "human", "androidforms", "reactoroverdrive", 4, "", "", "", "", "", "", "#56E3FF", "#71CDE8", false, "#56E3FF", -1, "#56E3FF", 1.06f, 1.0f, 1.04f, "base", "dragonminez:textures/entity/races/forms/marcas/android_4.png", "acento", "#56E3FF", "#71CDE8", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("android", "human", "androidforms", "perfectreactor", 5, "", "", "", "", "", "", "#6FF2FF", "#8BE9DD", true, "#6FF2FF", -1, "#6FF2FF", 0.96f, 1.05f, 0.96f, "base", "dragonminez:textures/entity/races/forms/marcas/android_5.png", "acento", "#6FF2FF", "#8BE9DD", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("android", "human", "androidforms", "limitlessreactor", 6, "", "", "", "", "", "", "#B892FF", "#C1A4F0", true, "#B892FF", -1, "#B892FF", 1.12f, 1.0f, 1.1f, "base", "dragonminez:textures/entity/races/forms/marcas/android_6.png", "acento", "#B892FF", "#C1A4F0", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("android", "human", "androidforms", "androidpeak", 7, "", "", "", "", "", "", "#FF5A4E", "#EDF5DF", true, "#FF5A4E", 1, "#FF5A4E", 1.1f, 1.03f, 1.08f, "base", "dragonminez:textures/entity/races/forms/marcas/android_7.png", "acento", "#FF5A4E", "#EDF5DF", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("android", "human", "androidforms", "eternalreactor", 8, "", "", "", "", "", "#D4FFF5", "#4FEFFF", "#A6F7EC", true, "#4FEFFF", 1, "#4FEFFF", 1.1f, 1.04f, 1.08f, "base", "dragonminez:textures/entity/races/forms/marcas/android_8.png", "acento", "#4FEFFF", "#A6F7EC", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("namekian", "namekian", "superforms", "warriorwill", 4, "namekian_buffed", "#4F9A49", "#3F7A3C", "#E28AA2", "#5BA850", "", "#E28AA2", "#B2E184", false, "#E28AA2", -1, "#E28AA2", 1.08f, 0.98f, 1.06f, "", "", "", "", "#B2E184", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("namekian", "namekian", "superforms", "harmony", 5, "namekian_buffed", "#8FC67D", "#6FA866", "#EBA9BC", "#8FC67D", "", "#CFEFD9", "#8DE1CF", false, "#CFEFD9", -1, "#CFEFD9", 0.96f, 1.05f, 0.96f, "", "", "", "", "#8DE1CF", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("namekian", "namekian", "superforms", "awakening", 6, "namekian_buffed", "#4C8A5E", "#355F44", "#C9849A", "#4C8A5E", "", "#E4D291", "#E4D291", true, "#E4D291", -1, "#E4D291", 1.08f, 1.02f, 1.06f, "", "dragonminez:textures/entity/races/forms/marcas/namekian_6.png", "pele", "#4C8A5E", "#E4D291", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("namekian", "namekian", "superforms", "namekianpeak", 7, "namekian_buffed", "#6DB861", "#4E8A47", "#F08FB0", "#6DB861", "", "#F08FB0", "#B9F0C5", true, "#F08FB0", 1, "#F08FB0", 1.12f, 1.04f, 1.1f, "", "", "", "", "#B9F0C5", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("namekian", "namekian", "superforms", "ancestralguardian", 8, "namekian_buffed", "#E5813A", "#B65A28", "#8E3B45", "#E5813A", "#FFE6A0", "#FFC36B", "#FFA04D", true, "#FFC36B", 1, "#FFC36B", 1.13f, 1.05f, 1.11f, "", "dragonminez:textures/entity/races/forms/marcas/namekian_8.png", "pele3", "#8E3B45", "#FFA04D", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("frostdemon", "frostdemon", "evolutionforms", "controlledpower", 6, "frostdemon_fifth", "#E8EAF2", "#9FB2D4", "#D8D1E6", "#4B2C7A", "#D91E1E", "#7A5BD6", "#93C8ED", true, "#7A5BD6", -1, "#7A5BD6", 1.02f, 1.06f, 1.0f, "", "", "", "", "#93C8ED", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("frostdemon", "frostdemon", "evolutionforms", "evolutionpeak", 7, "frostdemon_fifth", "#F2EEF7", "#C8B6E6", "#E2D8ED", "#6E1FB0", "#D91E1E", "#9B3BE0", "#D9C8FF", true, "#9B3BE0", 1, "#9B3BE0", 1.1f, 1.04f, 1.08f, "", "", "", "", "#D9C8FF", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("frostdemon", "frostdemon", "evolutionforms", "eclipse", 8, "frostdemon_fifth", "#2C2836", "#5A3F8A", "#3B3448", "#7B2FD0", "#E8323F", "#C04BFF", "#B8A2E8", true, "#C04BFF", 1, "#C04BFF", 1.1f, 1.05f, 1.08f, "", "", "", "", "#B8A2E8", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("majin", "majin", "pureforms", "purified", 5, "majin_ultra", "#F4A6CF", "#F3C1DF", "#D591B8", "", "", "#FFD9EC", "#F3C1DF", false, "#FFD9EC", -1, "#FFD9EC", 1.12f, 0.94f, 1.12f, "", "", "", "", "#F3C1DF", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("majin", "majin", "pureforms", "unbound", 6, "majin_ultra", "#E48AB6", "#DE84A5", "#C26A95", "", "", "#FFB3D9", "#DE84A5", true, "#FFB3D9", -1, "#FFB3D9", 1.02f, 1.06f, 1.0f, "", "", "", "", "#DE84A5", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("majin", "majin", "pureforms", "majinpeak", 7, "majin_ultra", "#F29AC4", "#F6ACCB", "#D77DA8", "", "", "#FFE1F0", "#F6ACCB", true, "#FFE1F0", 1, "#FFE1F0", 0.98f, 0.96f, 0.98f, "", "", "", "", "#F6ACCB", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("majin", "majin", "pureforms", "primordialmajin", 8, "majin_ultra", "#F3A0CB", "#E070AE", "#B9468A", "", "#F8E0B2", "#FFE1F0", "#F57BC0", true, "#FFC2E2", 1, "#FFE1F0", 1.0f, 0.97f, 1.0f, "", "dragonminez:textures/entity/races/forms/marcas/majin_8.png", "acento", "#FFE1F0", "#F57BC0", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("bioandroid", "bioandroid", "bioevolution", "adapted", 5, "bioandroid_ultra", "#5E9E54", "#B9E39A", "#97BE67", "", "", "#D8FF8A", "#A2DABD", false, "#D8FF8A", -1, "#D8FF8A", 1.0f, 1.02f, 0.98f, "", "", "", "", "#A2DABD", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("bioandroid", "bioandroid", "bioevolution", "synchronized", 6, "bioandroid_ultra", "#7DB062", "#D3E8AC", "#B6C984", "", "", "#E9FF70", "#D3E8AC", true, "#E9FF70", -1, "#E9FF70", 1.04f, 1.03f, 1.02f, "", "dragonminez:textures/entity/races/forms/marcas/bioandroid_6.png", "acento", "#E9FF70", "#D3E8AC", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("bioandroid", "bioandroid", "bioevolution", "biopeak", 7, "bioandroid_ultra", "#8DBE6E", "#E2F0A5", "#78B19F", "", "", "#F2FF9E", "#E2F0A5", true, "#F2FF9E", 1, "#F2FF9E", 1.1f, 1.06f, 1.08f, "", "", "", "", "#E2F0A5", 0.05, 0.0f),
		new ChampionsFormLooks.Entry("bioandroid", "bioandroid", "bioevolution", "originperfect", 8, "bioandroid_ultra", "#7FC46C", "#1E2A20", "#B98ACB", "", "#D6337A", "#7FD8FF", "#F2D46B", true, "#7FD8FF", 1, "#7FD8FF", 1.11f, 1.07f, 1.09f, "", "dragonminez:textures/entity/races/forms/marcas/bioandroid_8.png", "pele2", "#1E2A20", "#F2D46B", 0.05, 0.0f)
	);

	/**
	 * A private constructor with no body. Together with the final modifier, it stops anyone
	 * creating or subclassing this holder, so ENTRIES is reached only statically. Observed column
	 * shapes: the int after the boolean is -1 or 1 in every row. The last float is 0.0f in all but
	 * the demon rows, which range from 1.06f to 1.7f. The three middle floats sit between 0.9f and
	 * 1.15f.
	 */
	private ChampionsFormLooksTable() {
	}
}
