/*
 * Tuning constants for the title screen, kept in a class that can't be instantiated. Most of them
 * are read outside the paint helpers; the glyph atlas size and cell offsets are used by
 * ChampionsTitlePaint.glyph to locate icons.
 */
package com.dragonminez.champions.client.title;

public final class ChampionsTitleRules {

	private ChampionsTitleRules() {
	}

	public static final int PANORAMA_TROCA = 480;
	public static final int PANORAMA_FADE = 40;
	public static final float GIRO = 0.10F;
	public static final float INCLINACAO = 10.0F;
	public static final float PARALAXE_PANORAMA = 6.0F;
	/**
	 * Each of these arrays holds two floats, and in every one the first is smaller than the
	 * second.
	 */
	public static final float[] ABERTURA_REVELA = {0.55F, 1.20F};
	public static final float[] ABERTURA_EMBLEMA = {0.35F, 0.60F};
	public static final float[] ABERTURA_VOO = {0.82F, 1.20F};
	public static final float[] ABERTURA_NOME = {1.10F, 1.50F};
	public static final float[] ABERTURA_BOTOES = {1.15F, 1.85F};
	public static final float[] ABERTURA_HEROI = {1.30F, 1.90F};
	public static final float[] ABERTURA_CARTAO = {1.45F, 1.95F};
	public static final float ABERTURA_IMPACTO = 0.45F;
	public static final float ABERTURA_PASSO_BOTAO = 0.05F;
	public static final int RESPIRA = 60;

	public static final int SURTO = 120;

	public static final float AURA_VEL = 0.5F;
	public static final float AURA_ALFA = 0.60F;
	public static final int AURA_QUADROS = 4;
	public static final int AURA_W = 384;
	public static final int AURA_H = 384;

	public static final float AURA_FRENTE = 0.22F;

	public static final int BRILHO_PERIODO = 160;
	public static final int BRILHO_DUR = 18;
	public static final int ALTURA_MODELO = 32;
	public static final float EMBLEMA_BATIDA = 2.20F;
	public static final int EMBLEMA_W = 403;
	public static final int EMBLEMA_H = 512;
	public static final float LANCAMENTO = 0.7F;

	/**
	 * Pixel size of the glyph atlas; glyph divides pixel offsets by these to get texture
	 * coordinates from 0 to 1.
	 */
	public static final int GLIFOS_W = 128;
	public static final int GLIFOS_H = 32;

	/**
	 * Pixel offsets of 16-pixel cells in the glyph atlas: GLIFO_INFO at {112, 0} samples u from
	 * 114/128 to 126/128 and v from 2/32 to 14/32, while the three entries with row 16 come from
	 * the second row.
	 */
	public static final int[] GLIFO_JOGAR = {0, 0};
	public static final int[] GLIFO_OPCOES = {16, 0};
	public static final int[] GLIFO_IDIOMA = {32, 0};
	public static final int[] GLIFO_MODS = {48, 0};
	public static final int[] GLIFO_SAIR = {64, 0};
	public static final int[] GLIFO_CADEADO = {80, 0};
	public static final int[] GLIFO_PERSONAGEM = {96, 0};
	public static final int[] GLIFO_INFO = {112, 0};
	public static final int[] GLIFO_ACESSIBILIDADE = {0, 16};
	public static final int[] GLIFO_MUSICA = {16, 16};
	public static final int[] GLIFO_TESTE = {32, 16};

	public static final int REPING = 600;

	public static final float POSE_BRACO_X = 0.12F;
	public static final float POSE_BRACO_ABRE = 0.38F;
	public static final float POSE_BRACO_FOCO = 0.14F;
	public static final float POSE_BRACO_RESPIRA = 0.03F;
	public static final float POSE_PERNA_ABRE = 0.11F;
	public static final float POSE_CORPO_X = 0.0F;
	public static final float POSE_CABECA_X = -0.06F;
	public static final float POSE_GIRO_CORPO = -20.0F;
	public static final float ABERTURA_DUR = 2.4F;
	public static final float ABERTURA_RAPIDA_DUR = 0.45F;
}
