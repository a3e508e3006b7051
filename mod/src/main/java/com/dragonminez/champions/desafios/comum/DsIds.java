package com.dragonminez.champions.desafios.comum;

import net.minecraft.resources.ResourceLocation;

/**
 * Identificadores do sistema de desafios, compartilhados por servidor e cliente.
 */
public final class DsIds {

	private DsIds() {
	}

	public static final String MOD = "dragonminez";

	/** Canal único dos pacotes de desafios. */
	public static final ResourceLocation CANAL = id("desafios");

	public static final String VERSAO_CANAL = "1";

	/** Prefixos das chaves de tradução. */
	public static final String LANG_A = "ds";
	public static final String LANG_B = "dsc";
	public static final String LANG_C = "dsv";
	public static final String ASSETS_A = "desafios";
	public static final String ASSETS_B = "desafios_conteudo";
	public static final String ASSETS_C = "desafios_visual";

	public static final ResourceLocation ENT_CHEFE = id("ds_chefe");

	public static final ResourceLocation ENT_PILAR = id("ds_pilar");
	public static final ResourceLocation ENT_CRISTAL = id("ds_cristal");
	public static final ResourceLocation ENT_ESFERA = id("ds_esfera");

	public static final ResourceLocation ENT_GERADOR = id("ds_gerador");
	public static final ResourceLocation ENT_ORBE = id("ds_orbe");
	public static final ResourceLocation ENT_ECO = id("ds_eco");

	/** Namespace das instâncias de corrida. */
	public static final String INSTANCIA_NS = "champions_run";

	/** Tag do estado por jogador. */
	public static final String NBT_JOGADOR = "DMZChampionsDesafios";

	public static final String NBT_CORRIDA = "DmzDesafioCorrida";

	/** Pasta de config. */
	public static final String PASTA_CONFIG = "config/dragonminez/desafios";

	/** Padrões nos resources. */
	public static final String PASTA_PADROES = "/data/dragonminez/desafios";

	/** System property do relógio real das cutscenes. */
	public static final String PROP_RELOGIO_REAL = "dragonminez.champions.cutsceneRealTime.desafios";

	public static final String EFEITO_NS = "desafios";
	public static final String MUSICA_DONO = "desafios";

	/**
	 * The path must be a valid ResourceLocation path (lowercase letters, digits, _ - . /), or the
	 * call throws.
	 */
	public static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath(MOD, path);
	}

	/**
	 * Example: chaveA("titulo") gives "ds.titulo".
	 */
	public static String chaveA(String sufixo) {
		return LANG_A + "." + sufixo;
	}

	public static String chaveB(String sufixo) {
		return LANG_B + "." + sufixo;
	}

	public static String chaveC(String sufixo) {
		return LANG_C + "." + sufixo;
	}

	/** Nome da instância da corrida: "champions_run:&lt;run&gt;". */
	public static String instancia(String run) {
		// A null run gives "champions_run:" with an empty run part.
		return INSTANCIA_NS + ":" + (run == null ? "" : run);
	}
}
