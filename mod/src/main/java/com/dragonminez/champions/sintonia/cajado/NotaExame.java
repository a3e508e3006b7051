package com.dragonminez.champions.sintonia.cajado;

import java.util.Locale;

/** A nota de um exame, da pior à melhor. */
public enum NotaExame {
	/**
	 * Declaration order is the ranking. lapida, limitar and melhorQue compare ordinals, so
	 * reordering changes grades.
	 */
	PETISCO("petisco", -1, null, 1),
	PRATO_CHEIO("prato_cheio", -1, new int[]{4, 3, 2}, 1),
	MESA_FARTA("mesa_farta", 1, new int[]{150, 180, 240}, 2),
	PUDIM("pudim", 0, new int[]{110, 140, 190}, 2);

	public final String id;
	public final int tetoFixo;
	public final int pd;
	private final int[] porNivel;

	NotaExame(String id, int tetoFixo, int[] porNivel, int pd) {
		this.id = id;
		this.tetoFixo = tetoFixo;
		this.pd = pd;
		this.porNivel = porNivel;
	}

	/** Valor para o nível do exame, ou -1 fora de 1..3 ou sem tabela. */
	public int porNivel(int nivel) {
		// For example, MESA_FARTA.porNivel(2) is 180. PETISCO always gives -1.
		return porNivel == null || nivel < 1 || nivel > 3 ? -1 : porNivel[nivel - 1];
	}

	/** Prato cheio ou melhor. */
	public boolean lapida() { return ordinal() >= PRATO_CHEIO.ordinal(); }

	/** Nota depois dos limites: frenesi dá petisco, retrocesso não passa de prato cheio. */
	public NotaExame limitar(boolean frenesi, boolean retrocesso) {
		// frenesi takes precedence over retrocesso.
		if (frenesi) return PETISCO;
		if (retrocesso && ordinal() > PRATO_CHEIO.ordinal()) return PRATO_CHEIO;
		return this;
	}

	/**
	 * Any grade beats null. An equal grade is not better.
	 */
	public boolean melhorQue(NotaExame outra) { return outra == null || ordinal() > outra.ordinal(); }

	public static NotaExame porId(String id) {
		if (id == null) return null;
		String procurado = id.trim().toLowerCase(Locale.ROOT);
		for (NotaExame n : values()) if (n.id.equals(procurado)) return n;
		return null;
	}
}
