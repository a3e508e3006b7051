package com.dragonminez.champions.aura.npc;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * A referencia a uma forma, do jeito que mora no campo aura do NPC.
 * O texto e lido em caixa baixa.
 *
 * @param raca  id da raca.
 * @param grupo id do grupo.
 * @param forma id da forma.
 * @param grau  0 se for a base, 1..3 se for variacao.
 * @param carga multiplicador de intensidade, limitado a 1..2.
 */
public record NpcFormaRef(String raca, String grupo, String forma, int grau, float carga) {

	/** A marca que separa forma de paleta no campo. */
	public static final char MARCA = '@';

	/** Carga usada quando o texto nao traz uma. */
	public static final float CARGA_PADRAO = 1.35f;

	/** Tamanho maximo do texto canonico da forma. */
	public static final int MAX_TEXTO = 64;

	/** Grau maximo de uma forma. */
	public static final int GRAU_MAX = 3;

	private static final Pattern FORMATO = Pattern.compile(
			"@([a-z0-9_]+)/([a-z0-9_]+)/([a-z0-9_]+)(?:~([0-9]))?(?:[*]([0-9](?:[.][0-9]{1,2})?))?");

	/**
	 * Values are always clamped. For example, a grau of 9 is stored as 3, a carga of 5 as 2.0, and
	 * a NaN or infinite carga becomes 1.35.
	 */
	public NpcFormaRef(String raca, String grupo, String forma, int grau, float carga) {
		int gr = Math.max(0, Math.min(GRAU_MAX, grau));
		float c = Float.isFinite(carga) ? Math.max(1f, Math.min(2f, carga)) : CARGA_PADRAO;
		this.raca = raca;
		this.grupo = grupo;
		this.forma = forma;
		this.grau = gr;
		this.carga = c;
	}

	public static boolean eh(@Nullable String s) {
		return s != null && !s.isEmpty() && s.charAt(0) == MARCA;
	}

	/**
	 * Le a referencia do campo aura. Devolve null nas nao-formas e quando o texto
	 * passa de MAX_TEXTO. Grau e carga sao opcionais (sem eles: grau 0 e CARGA_PADRAO).
	 */
	@Nullable
	public static NpcFormaRef ler(@Nullable String campo) {
		if (!eh(campo)) return null;
		// The marker is checked before trimming, so text with a leading space is rejected. Case is
		// folded, so "@Saiyan/..." matches.
		Matcher m = FORMATO.matcher(campo.trim().toLowerCase(Locale.ROOT));
		if (!m.matches()) return null;
		NpcFormaRef f = new NpcFormaRef(
				m.group(1), m.group(2), m.group(3),
				m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
				m.group(5) == null ? CARGA_PADRAO : Float.parseFloat(m.group(5)));
		// The length limit applies to the canonical text, not to the raw input.
		return f.texto().length() > MAX_TEXTO ? null : f;
	}

	/**
	 * Monta uma referencia a partir do texto que veio do comando (com ou sem
	 * marca); erros retornam null.
	 *
	 * @param grauNovo o grau novo (negativo mantem o grau que ja estiver no texto).
	 * @param carga    nova carga (finita e maior que 0, senao fica a carga do texto).
	 */
	@Nullable
	public static NpcFormaRef deForma(@Nullable String forma, int grauNovo, double carga) {
		if (forma == null || forma.isBlank()) return null;
		String t = forma.trim();
		// The marker is added when missing. A carga of 0.5 passes the > 0 test but is then raised
		// to 1.0 by the constructor.
		NpcFormaRef atual = ler(t.charAt(0) == MARCA ? t : MARCA + t);
		if (atual == null) return null;
		NpcFormaRef nova = new NpcFormaRef(atual.raca, atual.grupo, atual.forma,
				grauNovo >= 0 ? grauNovo : atual.grau,
				Double.isFinite(carga) && carga > 0 ? (float) carga : atual.carga);
		return nova.texto().length() > MAX_TEXTO ? null : nova;
	}

	/** `raca/grupo/forma`. */
	public String chave() {
		return raca + "/" + grupo + "/" + forma;
	}

	/** O texto canonico do campo: `@raca/grupo/forma[~grau][*carga]`. */
	public String texto() {
		String s = MARCA + chave();
		if (grau > 0) s += "~" + grau;
		// The tolerance lets a parsed 1.35 count as the default. A grau of 2 with a carga of 1.5
		// gives "@r/g/f~2*1.50".
		if (Math.abs(carga - CARGA_PADRAO) > 0.004f) {
			s += String.format(Locale.ROOT, "*%.2f", carga);
		}
		return s;
	}
}
