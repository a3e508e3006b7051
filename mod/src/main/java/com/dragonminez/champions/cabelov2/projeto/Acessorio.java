package com.dragonminez.champions.cabelov2.projeto;

import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

/**
 * Acessório — anel, conta, laço, presilha, faixa, prendedor, estrela, pena.
 * No v7 vira um anel recolorido sobre um segmento do fio.
 */
public final class Acessorio {

	public static final Set<String> TIPOS = Set.of(
		"presilha", "anel", "conta", "laco", "faixa", "prendedor", "estrela", "pena");

	static final Set<String> CHAVES =
		Set.of("k", "a", "t", "p", "r", "s", "pc", "c", "e");

	public String tipo = "anel";
	/** Id do fio em que está (0 = preso na cabeça). */
	public int fio;
	/** Posição no fio (0..1, raiz→ponta). */
	public float t = 0.5f;
	/** Deslocamento fino. */
	public final float[] px = new float[3];
	/** Rotação nos três eixos. */
	public final float[] giro = new float[3];
	public float escala = 1f;
	public int corPaleta = -1;
	public int cor = 0xE8B64A;
	/** 0 = opaco; acima disso, brilho emissivo. */
	public int brilho;

	/** Chaves que esse leitor não conhece — voltam intactas no save. */
	CompoundTag resto = new CompoundTag();

	public boolean conhecido() {
		return TIPOS.contains(tipo);
	}

	public CompoundTag save() {
		// Starts from the unknown keys kept at load, so tags from other readers come back out
		// unchanged.
		CompoundTag x = Nbt.base(resto);
		x.m_128359_("k", tipo);
		// Campos no valor padrão ficam de fora; sem fio, a posição t também.
		if (fio != 0) {
			x.m_128405_("a", fio);
		}
		if (fio != 0) {
			x.m_128350_("t", t);
		}
		if (px[0] != 0 || px[1] != 0 || px[2] != 0) {
			x.m_128365_("p", Nbt.floats(px));
		}
		if (giro[0] != 0 || giro[1] != 0 || giro[2] != 0) {
			x.m_128365_("r", Nbt.floats(giro));
		}
		if (escala != 1f) {
			x.m_128350_("s", escala);
		}
		if (corPaleta >= 0) {
			// Load clamps pc to 0..15, so it fits in a byte.
			x.m_128344_("pc", (byte) corPaleta);
		} else {
			x.m_128405_("c", cor);
		}
		if (brilho > 0) {
			// Written as a byte and read back with & 0xFF, so only 0..255 survives a round trip.
			// For example, 200 is stored as -56 and reloads as 200.
			x.m_128344_("e", (byte) brilho);
		}
		return x;
	}

	public static Acessorio load(CompoundTag x) {
		Acessorio a = new Acessorio();
		// Known keys are split off here so that save() can write them again from the fields.
		a.resto = Nbt.resto(x, CHAVES);
		// Lowercasing with Locale.ROOT keeps the TIPOS match the same on every system locale,
		// including Turkish.
		a.tipo = Nbt.s(x, "k", "anel", 16).toLowerCase(Locale.ROOT);
		a.fio = x.m_128451_("a");
		a.t = Nbt.f(x, "t", 0.5f, 0f, 1f);
		float[] p = Nbt.floats(x, "p", 3, 8f);
		float[] r = Nbt.floats(x, "r", 3, 360f);
		System.arraycopy(p, 0, a.px, 0, 3);
		System.arraycopy(r, 0, a.giro, 0, 3);
		a.escala = Nbt.f(x, "s", 1f, 0.25f, 4f);
		// -1 means no palette slot, and save then writes the hex color under "c" instead.
		a.corPaleta = x.m_128441_("pc") ? Nbt.i(x, "pc", -1, 0, 15) : -1;
		int c = Nbt.cor(x, "c");
		// A negative result from Nbt.cor falls back to the same default as the field.
		a.cor = c >= 0 ? c : 0xE8B64A;
		a.brilho = x.m_128441_("e") ? x.m_128445_("e") & 0xFF : 0;
		return a;
	}
}
