package com.dragonminez.champions.divino.visual.logica;

/**
 * Paleta do painel in-game. O {@code acento} é o acento do clã do pack; o
 * resto são tons fixos.
 */
public record PainelPaleta(
		int acento, int texto, int mudo, int apagado, int perigo, int bom,
		int alerta, int brasa, int nucleo, int rubro,
		int placa, int chipFundo, int chipBorda, int chipIcone, int chipBarra, boolean cinza) {

	/** Texto claro (#E4EDF3). */
	public static final int TEXTO = 0xE4EDF3;
	/** Texto mudo. */
	public static final int MUDO = 0x8C9DAC;
	/** Tom apagado. */
	public static final int APAGADO = 0x26323E;
	/** Perigo. */
	public static final int PERIGO = 0xFF4A3D;
	/** Verde do "bom". */
	public static final int BOM = 0x8FD694;

	/** Placa de fundo. */
	public static final int PLACA = 0x101B27;
	/** Placa no modo cinza. */
	public static final int PLACA_CINZA = 0x171717;
	public static final float PLACA_ALFA = 0.94f;
	/** Pílulas (chips). */
	public static final int CHIP_FUNDO = 0x18232F;
	public static final int CHIP_BORDA = 0x3A4856;
	public static final int CHIP_ICONE = 0x5A6876;
	public static final int CHIP_BARRA = 0x6A7886;

	/** Paleta com o acento dado (só o RGB) e os tons fixos. */
	public static PainelPaleta de(int acento) {
		// The alpha bits of acento are dropped.
		return new PainelPaleta(acento & 0xFFFFFF, TEXTO, MUDO, APAGADO, PERIGO, BOM,
				0xFF7C34, 0xFF7C34, 0xFFF0B0, 0xD8341A, PLACA, CHIP_FUNDO, CHIP_BORDA, CHIP_ICONE, CHIP_BARRA, false);
	}

	/** A mesma paleta em escala de cinza, com a placa cinza. Idempotente. */
	public PainelPaleta emCinza() {
		// Returning early matters because cinza lifts dark tones by 6 on every call, so converting
		// twice would brighten them again.
		if (cinza) return this;
		return new PainelPaleta(
				cinza(acento), cinza(texto), cinza(mudo), cinza(apagado),
				cinza(perigo), cinza(bom), cinza(alerta), cinza(brasa),
				cinza(nucleo), cinza(rubro), PLACA_CINZA, cinza(chipFundo),
				cinza(chipBorda), cinza(chipIcone), cinza(chipBarra), true);
	}

	/** Luminância (pesos Rec.601); abaixo de 0x40 o cinza sobe 6 níveis pra
	 * não sumir no fundo, senão usa {@link Cor#cinza}. */
	public static int cinza(int cor) {
		// For example, PLACA 0x101B27 gives a luminance of 25, below 0x40, so it becomes 31 on
		// each channel.
		int l = (int) Math.round(0.299 * Cor.r(cor) + 0.587 * Cor.g(cor) + 0.114 * Cor.b(cor));
		return l < 0x40
				? Cor.rgb(Math.min(0xFF, l + 6), Math.min(0xFF, l + 6), Math.min(0xFF, l + 6))
				: Cor.cinza(cor);
	}

	/** Cor da paleta para o tom pedido (null vale {@code TEXTO}). */
	public int tom(PainelTom tom) {
		// A null tone falls back to TEXTO.
		return switch (tom == null ? PainelTom.TEXTO : tom) {
			case ACENTO -> acento;
			case NUCLEO -> nucleo;
			case BOM -> bom;
			case ALERTA -> alerta;
			case PERIGO -> perigo;
			case TEXTO -> texto;
			case MUDO -> mudo;
		};
	}

	/** Cor 0xRRGGBB com alfa de fração (0..1) → ARGB pronto pra desenhar. */
	public static int argb(int rgb, float alfa) {
		// Alpha is clamped to 0..255. For example, PLACA_ALFA 0.94 becomes 240.
		return (Math.max(0, Math.min(255, Math.round(alfa * 255))) << 24) | (rgb & 0xFFFFFF);
	}

	/** Cor 0xRRGGBB com alfa total. */
	public static int opaco(int rgb) {
		return 0xFF000000 | (rgb & 0xFFFFFF);
	}
}
