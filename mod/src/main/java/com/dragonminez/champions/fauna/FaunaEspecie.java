/*
 * Holds a fixed table of fauna species as enum constants, each passing its data positionally to
 * one constructor that only stores it in public final fields. Apart from Arquetipo.arquivo,
 * nothing here computes anything. FaunaFaccoes reads the table: especie resolves a constant by
 * uppercasing a style string and calling valueOf, rotulo builds a translation key from id, and
 * uniforme hands a constant to FaunaVariacao.sortear.
 */
package com.dragonminez.champions.fauna;

/** Todas as espécies de fauna. */
public enum FaunaEspecie {

	/**
	 * Arguments are read in the order id, arquetipo, temperamento, chefe, voa, escalaMin,
	 * escalaMax, vida, largura, altura, perfis, padroes, slots, opcoes, propOssos, propMin,
	 * propMax. Here 0.9f and 1.25f are the scale bounds, 30 is vida, 2.5f is largura and 1.7f is
	 * altura. The bone tail pairs with propMin 0.80f and propMax 1.25f.
	 */
	PASTADOR("pastador", Arquetipo.QUADRUPEDE, Temperamento.PACIFICO, false, false, 0.9f, 1.25f, 30, 2.5f, 1.7f,
			new String[]{"ALIEN", "OCEAN", "ROCKY", "DESERT", "ICE", "LUNAR"},
			new String[]{"liso", "manchas", "escamas"}, new String[]{"cauda", "costas", "cabeca"}, new int[]{4, 5, 5},
			new String[]{"head", "tail", "right_ear+left_ear"}, new float[]{0.88f, 0.80f, 0.80f},
			new float[]{1.14f, 1.25f, 1.30f}),
	/**
	 * Slots and opcoes match by index, so crista pairs with 4 and juba with 3. A slot added
	 * without its count leaves the two arrays of unequal length.
	 */
	ESPREITADOR("espreitador", Arquetipo.QUADRUPEDE, Temperamento.AGRESSIVO, false, false, 0.9f, 1.2f, 26, 2.5f,
			1.4f, new String[]{"ALIEN", "ROCKY", "DESERT", "VOLCANIC", "CRYSTALLINE"},
			new String[]{"listras", "manchas", "bioluminescente"}, new String[]{"crista", "chifres", "ponta", "juba"},
			new int[]{4, 4, 4, 3}, new String[]{"head", "tail", "right_ear+left_ear"}, new float[]{0.88f, 0.80f, 0.80f},
			new float[]{1.14f, 1.25f, 1.30f}),
	SALTITANTE("saltitante", Arquetipo.QUADRUPEDE, Temperamento.PACIFICO, false, false, 0.7f, 1.15f, 8, 1.0f, 1.1f,
			new String[]{"ALIEN", "OCEAN", "ROCKY", "DESERT", "ICE", "VOLCANIC", "CRYSTALLINE", "LUNAR"},
			new String[]{"liso", "manchas", "listras"}, new String[]{"orelhas", "cauda", "extra"}, new int[]{5, 4, 3},
			new String[]{"head", "tail", "right_ear+left_ear"}, new float[]{0.88f, 0.80f, 0.80f},
			new float[]{1.14f, 1.25f, 1.30f}),
	CERVO_LUNAR("cervo_lunar", Arquetipo.QUADRUPEDE, Temperamento.PACIFICO, false, false, 0.9f, 1.2f, 18, 1.5f,
			2.3f, new String[]{"LUNAR", "ICE", "CRYSTALLINE", "ALIEN", "ROCKY", "OCEAN"},
			new String[]{"liso", "manchas", "bioluminescente"}, new String[]{"chifres", "dorso"}, new int[]{5, 3},
			new String[]{"head", "tail", "right_ear+left_ear"}, new float[]{0.88f, 0.80f, 0.80f},
			new float[]{1.14f, 1.25f, 1.30f}),
	/**
	 * The single bone head takes one min and one max. The three prop arrays have the same length
	 * in each constant, here one.
	 */
	BESOURO("besouro", Arquetipo.HEXAPODE, Temperamento.NEUTRO, false, false, 0.85f, 1.3f, 24, 1.4f, 0.9f,
			new String[]{"ALIEN", "DESERT", "VOLCANIC", "CRYSTALLINE", "ROCKY", "LUNAR"},
			new String[]{"liso", "listras", "manchas"}, new String[]{"chifre", "costas"}, new int[]{4, 4},
			new String[]{"head"}, new float[]{0.88f}, new float[]{1.14f}),
	ARACNIDEO("aracnideo", Arquetipo.HEXAPODE, Temperamento.AGRESSIVO, false, false, 0.8f, 1.25f, 18, 1.1f, 1.1f,
			new String[]{"ALIEN", "CRYSTALLINE", "VOLCANIC", "LUNAR", "ICE"},
			new String[]{"manchas", "listras", "bioluminescente"}, new String[]{"abdomen", "carapaca"},
			new int[]{4, 3}, new String[]{"head", "right_claw+left_claw"}, new float[]{0.88f, 0.85f},
			new float[]{1.14f, 1.25f}),
	LOUVA_LAMINA("louva_lamina", Arquetipo.HEXAPODE, Temperamento.AGRESSIVO, false, false, 0.9f, 1.3f, 20, 1.6f,
			1.2f, new String[]{"ALIEN", "OCEAN", "ROCKY", "CRYSTALLINE", "DESERT"},
			new String[]{"liso", "listras", "manchas"}, new String[]{"asas", "lamina", "cabeca"}, new int[]{3, 3, 3},
			new String[]{"head", "right_claw+left_claw"}, new float[]{0.88f, 0.85f}, new float[]{1.14f, 1.25f}),
	CARANGUEJO("caranguejo", Arquetipo.HEXAPODE, Temperamento.NEUTRO, false, false, 0.8f, 1.4f, 26, 1.2f, 1.0f,
			new String[]{"OCEAN", "ROCKY", "ICE", "VOLCANIC", "CRYSTALLINE", "DESERT"},
			new String[]{"liso", "manchas", "escamas"}, new String[]{"carapaca", "garra"}, new int[]{5, 3},
			new String[]{"head", "right_claw+left_claw"}, new float[]{0.88f, 0.85f}, new float[]{1.14f, 1.25f}),
	REPTILIANO("reptiliano", Arquetipo.HUMANOIDE, Temperamento.AGRESSIVO, false, true, 0.95f, 1.1f, 34, 1.3f,
			2.1f, new String[]{"ALIEN", "DESERT", "VOLCANIC", "ROCKY", "OCEAN"},
			new String[]{"manchas", "listras", "escamas"}, new String[]{"crista", "ombros", "armadura", "cauda"},
			new int[]{4, 3, 2, 3}, new String[]{"head"}, new float[]{0.88f}, new float[]{1.14f}),
	CABECUDO("cabecudo", Arquetipo.HUMANOIDE, Temperamento.NEUTRO, false, true, 0.85f, 1.05f, 22, 0.6f, 2.6f,
			new String[]{"ALIEN", "CRYSTALLINE", "LUNAR", "ICE", "OCEAN"},
			new String[]{"liso", "manchas", "bioluminescente"}, new String[]{"olhos", "antenas", "roupa"},
			new int[]{4, 4, 4}, new String[]{"head"}, new float[]{0.88f}, new float[]{1.14f}),
	BRUTAMONTES("brutamontes", Arquetipo.HUMANOIDE, Temperamento.NEUTRO, false, false, 1.05f, 1.35f, 60, 1.2f,
			2.2f, new String[]{"ROCKY", "VOLCANIC", "ICE", "DESERT", "LUNAR"},
			new String[]{"liso", "listras", "manchas"}, new String[]{"chifres", "presas", "costas", "bracos"},
			new int[]{4, 2, 4, 3}, new String[]{"head"}, new float[]{0.88f}, new float[]{1.14f}),
	INSETOIDE("insetoide", Arquetipo.HUMANOIDE, Temperamento.AGRESSIVO, false, true, 0.9f, 1.15f, 30, 0.8f, 2.1f,
			new String[]{"ALIEN", "DESERT", "VOLCANIC", "CRYSTALLINE", "ROCKY"},
			new String[]{"liso", "listras", "bioluminescente"}, new String[]{"cabeca", "asas", "bracos_extras"},
			new int[]{4, 3, 2}, new String[]{"head"}, new float[]{0.88f}, new float[]{1.14f}),
	/**
	 * Wing pairs use 0.88f to 1.16f, a narrower span than the 0.80f to 1.25f given to tail in the
	 * same entry.
	 */
	PLANADOR("planador", Arquetipo.ALADO, Temperamento.PACIFICO, false, true, 0.8f, 1.3f, 12, 2.3f, 1.3f,
			new String[]{"ALIEN", "OCEAN", "ROCKY", "ICE", "CRYSTALLINE", "DESERT"},
			new String[]{"liso", "listras", "manchas"}, new String[]{"bico", "cauda", "crista"}, new int[]{4, 4, 4},
			new String[]{"head", "tail", "right_wing+left_wing"}, new float[]{0.88f, 0.80f, 0.88f},
			new float[]{1.14f, 1.25f, 1.16f}),
	MORCEGO_DRAGAO("morcego_dragao", Arquetipo.ALADO, Temperamento.AGRESSIVO, false, true, 0.9f, 1.3f, 22, 2.1f,
			1.1f, new String[]{"ALIEN", "VOLCANIC", "ROCKY", "LUNAR", "CRYSTALLINE"},
			new String[]{"manchas", "listras", "escamas"}, new String[]{"ferrao", "chifres", "dorso"},
			new int[]{4, 4, 3}, new String[]{"head", "tail", "right_wing+left_wing"},
			new float[]{0.88f, 0.80f, 0.88f}, new float[]{1.14f, 1.25f, 1.16f}),
	LIBELULA("libelula", Arquetipo.ALADO, Temperamento.NEUTRO, false, true, 0.8f, 1.3f, 14, 1.9f, 0.8f,
			new String[]{"OCEAN", "ALIEN", "ROCKY", "CRYSTALLINE", "ICE", "DESERT"},
			new String[]{"liso", "listras", "bioluminescente"}, new String[]{"asas", "cauda", "antenas"},
			new int[]{3, 3, 2}, new String[]{"head", "tail", "right_wing+left_wing"},
			new float[]{0.88f, 0.80f, 0.88f}, new float[]{1.14f, 1.25f, 1.16f}),
	/**
	 * The empty prop arrays give this species no prop entries, as with OLHO_VIGIA. Code reading
	 * these arrays has to accept length zero.
	 */
	MEDUSA("medusa", Arquetipo.FLUTUANTE, Temperamento.NEUTRO, false, true, 0.8f, 1.4f, 14, 0.7f, 1.6f,
			new String[]{"OCEAN", "ALIEN", "CRYSTALLINE", "ICE"},
			new String[]{"liso", "manchas", "bioluminescente"}, new String[]{"bracos", "coroa"},
			new int[]{3, 4}, new String[0], new float[0], new float[0]),
	MANTA("manta", Arquetipo.FLUTUANTE, Temperamento.PACIFICO, false, true, 0.9f, 1.5f, 20, 2.0f, 1.1f,
			new String[]{"OCEAN", "ALIEN", "DESERT", "ICE", "ROCKY", "LUNAR"},
			new String[]{"liso", "manchas", "bioluminescente"}, new String[]{"cauda", "chifres", "dorso"},
			new int[]{3, 3, 3}, new String[]{"right_fin+left_fin"}, new float[]{0.88f}, new float[]{1.15f}),
	OLHO_VIGIA("olho_vigia", Arquetipo.FLUTUANTE, Temperamento.AGRESSIVO, false, true, 0.8f, 1.2f, 16, 0.8f,
			1.5f, new String[]{"ALIEN", "VOLCANIC", "CRYSTALLINE", "LUNAR"},
			new String[]{"liso", "listras", "escamas"}, new String[]{"tentaculos", "espinhos"},
			new int[]{2, 4}, new String[0], new float[0], new float[0]),
	VERME_DAS_DUNAS("verme_das_dunas", Arquetipo.SERPENTE, Temperamento.AGRESSIVO, false, false, 0.9f, 1.4f, 50,
			2.5f, 1.0f, new String[]{"DESERT", "VOLCANIC", "ROCKY", "LUNAR"},
			new String[]{"listras", "liso", "escamas"}, new String[]{"cabeca", "cauda", "costas"},
			new int[]{4, 3, 3}, new String[]{"head"}, new float[]{0.88f}, new float[]{1.14f}),
	ENGUIA_CELESTE("enguia_celeste", Arquetipo.SERPENTE, Temperamento.NEUTRO, false, true, 0.9f, 1.4f, 18,
			2.4f, 1.1f, new String[]{"OCEAN", "ALIEN", "ICE", "CRYSTALLINE"},
			new String[]{"manchas", "listras", "bioluminescente"}, new String[]{"luzes", "cabeca", "barbatanas"},
			new int[]{2, 4, 3}, new String[]{"head"}, new float[]{0.88f}, new float[]{1.14f}),
	/**
	 * This species uses the bone top in place of head, with 0.85f to 1.25f, the same as FUNGOIDE
	 * and GOSMA_RAINHA.
	 */
	GOSMA("gosma", Arquetipo.GOSMA, Temperamento.PACIFICO, false, false, 0.6f, 1.5f, 10, 0.7f, 1.1f,
			new String[]{"ALIEN", "OCEAN", "ROCKY", "DESERT", "ICE", "VOLCANIC", "CRYSTALLINE", "LUNAR"},
			new String[]{"liso", "manchas", "bioluminescente"}, new String[]{"topo", "olho_extra"},
			new int[]{4, 3}, new String[]{"top"}, new float[]{0.85f}, new float[]{1.25f}),
	FUNGOIDE("fungoide", Arquetipo.GOSMA, Temperamento.PACIFICO, false, false, 0.6f, 1.4f, 12, 0.7f, 1.1f,
			new String[]{"ALIEN", "ROCKY", "OCEAN", "CRYSTALLINE", "VOLCANIC"},
			new String[]{"manchas", "liso", "bioluminescente"}, new String[]{"chapeu", "esporos"},
			new int[]{4, 2}, new String[]{"top"}, new float[]{0.85f}, new float[]{1.25f}),
	/**
	 * This is the first of the five constants with chefe set, and they are the last five in the
	 * list. Their vida runs from 320 to 500, against 8 to 60 for the rest.
	 */
	COLOSSO("colosso", Arquetipo.QUADRUPEDE, Temperamento.NEUTRO, true, false, 1.0f, 1.35f, 400, 4.0f, 3.2f,
			new String[]{"ROCKY", "ALIEN", "OCEAN", "VOLCANIC", "CRYSTALLINE", "DESERT", "ICE"},
			new String[]{"escamas", "liso", "manchas"}, new String[]{"costas", "cabeca", "cauda"},
			new int[]{4, 3, 2}, new String[]{"head", "tail"}, new float[]{0.88f, 0.80f}, new float[]{1.14f, 1.25f}),
	/**
	 * Its scale bounds, 2.2f to 2.8f, are the highest in the table.
	 */
	GIGANTE_DE_PEDRA("gigante_de_pedra", Arquetipo.HUMANOIDE, Temperamento.NEUTRO, true, false, 2.2f, 2.8f, 500,
			1.4f, 2.1f, new String[]{"ROCKY", "VOLCANIC", "LUNAR", "ICE", "CRYSTALLINE", "DESERT"},
			new String[]{"liso", "escamas", "bioluminescente"}, new String[]{"costas", "cabeca", "bracos"},
			new int[]{4, 3, 4}, new String[]{"head"}, new float[]{0.88f}, new float[]{1.14f}),
	AVE_TEMPESTADE("ave_tempestade", Arquetipo.ALADO, Temperamento.AGRESSIVO, true, true, 1.6f, 2.2f, 320,
			3.9f, 2.0f, new String[]{"ALIEN", "ROCKY", "ICE", "OCEAN", "VOLCANIC", "LUNAR"},
			new String[]{"listras", "liso", "bioluminescente"}, new String[]{"crista", "peito", "cauda", "asas"},
			new int[]{4, 2, 3, 2}, new String[]{"head", "tail", "right_wing+left_wing"},
			new float[]{0.88f, 0.80f, 0.88f}, new float[]{1.14f, 1.25f, 1.16f}),
	BALEIA_CELESTE("baleia_celeste", Arquetipo.FLUTUANTE, Temperamento.PACIFICO, true, true, 1.4f, 1.9f, 450,
			4.6f, 3.1f, new String[]{"OCEAN", "ALIEN", "ICE", "CRYSTALLINE", "LUNAR"},
			new String[]{"liso", "manchas", "bioluminescente"}, new String[]{"costas", "chifre", "luzes"},
			new int[]{4, 2, 2}, new String[]{"right_fin+left_fin"}, new float[]{0.88f}, new float[]{1.15f}),
	GOSMA_RAINHA("gosma_rainha", Arquetipo.GOSMA, Temperamento.AGRESSIVO, true, false, 1.3f, 2.0f, 350, 2.1f,
			2.2f, new String[]{"ALIEN", "OCEAN", "ROCKY", "CRYSTALLINE", "VOLCANIC", "ICE", "DESERT", "LUNAR"},
			new String[]{"liso", "manchas", "bioluminescente"}, new String[]{"coroa", "manto"},
			new int[]{3, 3}, new String[]{"top"}, new float[]{0.85f}, new float[]{1.25f});

	/**
	 * In each entry this equals the lowercase constant name. FaunaFaccoes.rotulo appends it to
	 * entity.dragonminez.fauna_ to form a translation key, so changing it changes the key looked
	 * up.
	 */
	public final String id;
	public final Arquetipo arquetipo;
	public final Temperamento temperamento;
	public final boolean chefe;
	public final boolean voa;
	public final float escalaMin;
	public final float escalaMax;
	public final float largura;
	public final float altura;
	/**
	 * This comes from the eighth constructor argument, ahead of largura and altura, although the
	 * field is declared after them.
	 */
	public final int vida;
	public final String[] perfis;
	/**
	 * Each species lists exactly three patterns.
	 */
	public final String[] padroes;
	/**
	 * Slots and opcoes are parallel arrays of equal length in every constant, and each count in
	 * opcoes lies between 2 and 5.
	 */
	public final String[] slots;
	public final int[] opcoes;
	/**
	 * PropOssos, propMin and propMax are parallel: index i of each describes one entry, and
	 * propMin is below propMax at every index. An entry may join two names with a plus sign, as in
	 * right_ear+left_ear.
	 */
	public final String[] propOssos;
	public final float[] propMin;
	public final float[] propMax;

	/**
	 * Arrays are stored as passed, with no length or range check. The equal-length and
	 * min-below-max rules therefore rest only on the table above.
	 */
	FaunaEspecie(String id, Arquetipo arquetipo, Temperamento temperamento, boolean chefe, boolean voa,
			float escalaMin, float escalaMax, int vida, float largura, float altura, String[] perfis,
			String[] padroes, String[] slots, int[] opcoes, String[] propOssos, float[] propMin, float[] propMax) {
		this.id = id;
		this.arquetipo = arquetipo;
		this.temperamento = temperamento;
		this.chefe = chefe;
		this.voa = voa;
		this.escalaMin = escalaMin;
		this.escalaMax = escalaMax;
		this.vida = vida;
		this.largura = largura;
		this.altura = altura;
		this.perfis = perfis;
		this.padroes = padroes;
		this.slots = slots;
		this.opcoes = opcoes;
		this.propOssos = propOssos;
		this.propMin = propMin;
		this.propMax = propMax;
	}

	/**
	 * Each species names one archetype, and several share one; QUADRUPEDE covers five species,
	 * including COLOSSO.
	 */
	public enum Arquetipo {
		QUADRUPEDE,
		HEXAPODE,
		HUMANOIDE,
		ALADO,
		FLUTUANTE,
		SERPENTE,
		GOSMA;

		/** Nome base do arquivo de modelo desse arquétipo. */
		public String arquivo() {
			// QUADRUPEDE yields fauna_quadrupede. The result depends only on the constant name, so
			// renaming a constant changes the file name.
			return "fauna_" + name().toLowerCase();
		}
	}

	/**
	 * Each species holds exactly one of these three values.
	 */
	public enum Temperamento { PACIFICO, NEUTRO, AGRESSIVO }
}
