/*
 * Builds a weapon tooltip card in three steps. modelo runs the ArmasSintonia calculation for one
 * wielder and turns the PvE and PvP results and the translated strings into a Modelo. diagramar
 * then lays that Modelo out as a Plano, a flat list of Op drawing records in card-local
 * coordinates, measuring all text through the caller's Medidor. posicao places the finished card
 * beside the mouse and keeps it on screen. In shift mode the card adds an expanded breakdown, and
 * layout is retried at wider widths and with sections dropped until it fits the screen height.
 */
package com.dragonminez.champions.armas.sintonia;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Camada pura do cartão (descritor composto com ancoragem à tela). */
public final class ArmasCartao {

	private ArmasCartao() {}

	/* --- Tokens de cor (RGB) e raridade --- */
	public static final int GOLD = 0xEBC568, CYAN = 0x94CFE2, TEXT = 0xE4EDF3, MUTED = 0x8C9DAC;
	public static final int DIM = 0x5D6D7A, GREEN = 0x92CBA8, ORANGE = 0xEB9B7D, RED = 0xE58C8C, LINE = 0x4A6879;
	/**
	 * Indexed by rarity 0..5. modelo clamps rarity to this range so that montar and fechar can
	 * index the array directly.
	 */
	public static final int[] COR_RARIDADE = {0xB9C4CC, 0x8CCB7A, 0x6FB2E8, 0xB58CF0, 0xF0B44C, 0xEB7DC8};

	/**
	 * Preferred width. diagramar grows past it, up to LARGURA_MAX, only when the name, the chips
	 * or the state row need more room.
	 */
	public static final int LARGURA = 168;
	/** Largura máxima do cartão fora do reajuste do shift. */
	public static final int LARGURA_MAX = 216;
	/** Piso da largura disponível na tela. */
	public static final int LARGURA_MIN = 150;
	/**
	 * PAD is the inner padding on each side. MARGEM_TELA is the gap kept from every screen edge,
	 * both in the width and height limits and in posicao.
	 */
	public static final int PAD = 6, MARGEM_TELA = 4;
	/**
	 * Vertical step between text lines. Text ops are 9 tall, which leaves a 1-pixel gap.
	 */
	private static final int LINHA = 10;
	/** Marca dos parágrafos de "como foi calculado". */
	public static final int MARCA_COMO = 10;

	/** Medidor de largura de texto. */
	public interface Medidor { int largura(String s); }

	/** Tradutor de chaves i18n. */
	public interface Tradutor { String t(String key, Object... args); }

	/**
	 * Display state of the card. In modelo, any calculator state other than DOMINADA, RESSOANDO
	 * and PLENA is shown as SINTONIA.
	 */
	public enum Estado { DOMINADA, SINTONIA, PLENA, RESSONANCIA }

	/**
	 * All strings arrive already translated and formatted. After modelo, notas and encantos are
	 * never null, and montar relies on this when it calls isEmpty.
	 */
	public record Modelo(String nome, int raridade, String chipTier, String chipRaridade,
			Estado estado, String rotulo, String estadoTexto, String heroi, String porGolpe, String numeroEstado,
			/** Preenchimento da barra, 0..1. */
			double barra, int corA, int corB, int corEstado, List<String> motivo,
			/** Até 4 atributos de instância; null/"" somem. */
			String[] atributos,
			String dicaShift, List<String[]> shiftDano,
			String tituloDano, String tituloComo, String como, String tituloOrigem, String origem,
			String critPvpRotulo, String critPvp, String tituloNotas, List<String> notas,
			String tituloEncantos, List<String> encantos) {}

	/* --- Builder do modelo --- */

	/** critPvpFator/notas/encantos vêm do chamador (notas e encantos podem ser null). */
	public static Modelo modelo(Tradutor tr, ArmasSintonia.Config c, ArmasSintonia.Arma a,
			String nome, int maestria, java.math.BigDecimal poder, boolean temEtiqueta, String[] atributos,
			double critPvpFator, List<String> notas, List<String> encantos) {
		// The same wielder is calculated twice. The PvE result drives the state, the headline
		// number and the bar; the PvP result only feeds the PvP row of the shift breakdown.
		ArmasSintonia.Resultado pve = ArmasSintonia.calcular(c, a,
				new ArmasSintonia.Portador(maestria, poder), false);
		ArmasSintonia.Resultado pvp = ArmasSintonia.calcular(c, a,
				new ArmasSintonia.Portador(maestria, poder), true);
		// Clamped to 0..5 so it can index COR_RARIDADE and build the rarity translation key.
		int rar = Math.max(0, Math.min(5, a.raridade()));
		String tier = ArmasSintoniaVista.romano(a.tier());
		Estado e = switch (pve.estado()) {
			case DOMINADA -> Estado.DOMINADA;
			case RESSOANDO -> Estado.RESSONANCIA;
			case PLENA -> Estado.PLENA;
			default -> Estado.SINTONIA;
		};

		String chipT = tr.t("dmz.armas.cartao.tier", tier);
		String chipR = tr.t("dmz.armas.sintonia.raridade." + rar).toUpperCase(Locale.ROOT);
		String heroi = "+" + ArmasSintoniaVista.num(pve.efetivo(), false);
		// Only the resonance state labels the bonus as applying against creatures; every other
		// state labels it as applying to the wielder.
		String rotulo = tr.t(e == Estado.RESSONANCIA
				? "dmz.armas.cartao.contra_criaturas" : "dmz.armas.cartao.para_voce");
		// PLENA falls into default here, so it shares the attunement label while keeping its own
		// colours and reason.
		String estTxt = tr.t(switch (e) {
			case DOMINADA -> "dmz.armas.cartao.dominada";
			case RESSONANCIA -> "dmz.armas.cartao.ressonancia";
			default -> "dmz.armas.cartao.sintonia";
		});
		List<String> motivo = new ArrayList<>();
		int corA, corB, corE;
		String numEst;
		// A zero ratio never reaches full, so plena stays null.
		double r = c.razao(a.tier(), a.raridade());
		// plena is the power at which attunement would be full: nominal divided by ratio. For
		// example, nominal 300 with ratio 1.5 gives 200. DECIMAL64 stops a non-terminating
		// quotient from throwing.
		java.math.BigDecimal plena = r == 0 ? null : a.nominal().divide(
				java.math.BigDecimal.valueOf(r),
				java.math.MathContext.DECIMAL64);
		switch (e) {
			case DOMINADA -> {
				// No side number is shown, because the seal takes that space on the right.
				numEst = ""; corA = 0xC99A3E; corB = GOLD; corE = GOLD;
				motivo.add(tr.t("dmz.armas.cartao.motivo_dominada", tier));
			}
			case RESSONANCIA -> {
				numEst = "+" + ArmasSintoniaVista.pctRes(pve.ressonancia(), false);
				corA = 0x5D9A78; corB = GREEN; corE = GREEN;
				motivo.add(tr.t("dmz.armas.cartao.motivo_ressonancia",
						ArmasSintoniaVista.pctRes(pve.ressonancia(), false)));
			}
			case PLENA -> {
				numEst = "100%"; corA = 0x4F8FA6; corB = CYAN; corE = CYAN;
				motivo.add(tr.t("dmz.armas.cartao.motivo_plena"));
			}
			default -> {
				numEst = ArmasSintoniaVista.pct(pve.sintonia());
				// Below 10% attunement, the bar and the state colour switch from cyan to orange.
				boolean baixa = pve.sintonia() < 0.10;
				corA = baixa ? 0xA5674F : 0x4F8FA6; corB = baixa ? ORANGE : CYAN; corE = corB;
				// Without plena there is nothing to point at, so no hint is added.
				if (plena == null) break;
				// falta is the missing power, floored at zero. With power 100 and plena 250, falta
				// is 150, which is at most 200, so the exact shortfall is shown. With plena 400,
				// falta is 300, so the tier path with the plena target is shown instead.
				java.math.BigDecimal falta = plena.subtract(poder).max(java.math.BigDecimal.ZERO);
				if (falta.compareTo(poder.multiply(java.math.BigDecimal.valueOf(2))) <= 0)
					motivo.add(tr.t("dmz.armas.cartao.motivo_falta", ArmasSintoniaVista.num(falta, false)));
				else motivo.add(tr.t("dmz.armas.cartao.motivo_caminho", tier,
						ArmasSintoniaVista.num(plena, false)));
			}
		}

		/* shift: a conta aberta (Escrito → PvP → Seu poder) */
		List<String[]> dano = new ArrayList<>();
		dano.add(new String[]{tr.t("dmz.armas.cartao.escrito"), ArmasSintoniaVista.num(a.nominal(), false)});
		// The PvP row shows the PvP effective value after it is compressed by comprimirPvp against
		// the wielder's power, not the raw PvP result.
		dano.add(new String[]{tr.t("dmz.armas.cartao.pvp_para_voce"),
				ArmasSintoniaVista.num(java.math.BigDecimal.valueOf(ArmasSintonia.comprimirPvp(
						pvp.efetivo().doubleValue(), poder.doubleValue())), false)});
		dano.add(new String[]{tr.t("dmz.armas.cartao.seu_poder"), ArmasSintoniaVista.num(poder, false)});

		// Formatted through trimDouble, so 1.5 becomes "1.5x" and 2.0 becomes "2x". Only the
		// attunement explanation uses it.
		String razao = trimDouble(c.razao(a.tier(), a.raridade())) + "x";
		String como = switch (e) {
			case DOMINADA -> tr.t("dmz.armas.cartao.como_dominada",
					ArmasSintoniaVista.pctRes(c.ressonancia(a.tier(), a.raridade()), false));
			case RESSONANCIA -> tr.t("dmz.armas.cartao.como_ressonancia",
					ArmasSintoniaVista.pctRes(c.ressonancia(a.tier(), a.raridade()), false));
			case PLENA -> tr.t("dmz.armas.cartao.como_plena", tier);
			default -> tr.t("dmz.armas.cartao.como_sintonia", razao, tier);
		};
		// Origin priority: an explicit tag wins first, then a preset entry keyed by the nominal
		// value, and otherwise the range rule.
		String origem = tr.t(temEtiqueta ? "dmz.armas.cartao.origem_etiqueta"
				: (c.preset() != null && c.preset().containsKey(ArmasSintonia.chave(a.nominal())))
					? "dmz.armas.cartao.origem_preset" : "dmz.armas.cartao.origem_faixa");
		String critPvp = atributos != null && atributos[1] != null && !atributos[1].isEmpty() ? atributos[1] : null;
		/* a fração do multiplicador de crítico acima de 1x é escalada pelo fator de PvP */
		if (critPvp != null && critPvpFator > 0) {
			try {
				double cd = Double.parseDouble(atributos[1].replace("%", "")) / 100.0;
				// Only the part above 1x is scaled. For example, "150%" with factor 0.5 gives 1 +
				// 0.5 × 0.5 = 1.25, then round(1250) / 10 = 125.0, which prints as "125%". A
				// factor of zero or below leaves the text unchanged.
				critPvp = trimDouble(Math.round((1.0 + (cd - 1.0) * critPvpFator) * 1000d) / 10.0) + "%";
			} catch (NumberFormatException ignored) { /* não numérico: deixa como veio */ }
		}
		// Only SINTONIA shows a partial bar; every other state draws it full at 1.0.
		return new Modelo(nome, rar, chipT, chipR, e, rotulo, estTxt, heroi,
				tr.t("dmz.armas.cartao.por_golpe"), numEst,
				e == Estado.SINTONIA ? pve.sintonia() : 1.0, corA, corB, corE, motivo, atributos,
				tr.t("dmz.armas.cartao.dica_shift"), dano,
				tr.t("dmz.armas.cartao.titulo_dano"), tr.t("dmz.armas.cartao.titulo_como"), como,
				tr.t("dmz.armas.cartao.titulo_origem"), origem,
				tr.t("dmz.armas.cartao.crit_pvp"), critPvp,
				tr.t("dmz.armas.cartao.titulo_notas"),
				notas == null ? List.of() : notas,
				tr.t("dmz.armas.cartao.titulo_encantos"),
				encantos == null ? List.of() : encantos);
	}

	/**
	 * Whole values below 1e12 print with no decimals. Other values are rounded to two places and
	 * lose trailing zeros and a bare dot, so 2.50 prints as "2.5". Locale.ROOT keeps the dot as
	 * the separator.
	 */
	static String trimDouble(double v) {
		if (v == Math.rint(v) && Math.abs(v) < 1e12) return Long.toString((long) v);
		String s = String.format(Locale.ROOT, "%.2f", v);
		while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
		return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
	}

	/* --- Descritor composto --- */

	public enum Tipo { PLACA, ARO, FAIXA, LINHA, TILE, ITEM, TEXTO, TEXTO2X, CHIP, BARRA, SELO, ICONE, BRILHO }

	public record Op(Tipo tipo, int x, int y, int w, int h, String texto, int cor, int cor2, double valor,
					 /** ICONE: qual ícone; TEXTO: marca do parágrafo. */
					 int n) {}
	public record Plano(int w, int h, List<Op> ops, boolean shift) {}

	/** Diagrama o cartão em coordenadas locais. */
	public static Plano diagramar(Modelo m, Medidor md, int telaW, int telaH, boolean shift) {
		// The usable width is the screen width minus both margins, but never below LARGURA_MIN,
		// even on a narrower screen.
		int maxW = Math.max(LARGURA_MIN, telaW - MARGEM_TELA * 2);
		// The header need is PAD, the 22-pixel tile, the wider of the full name and the chips,
		// then PAD again. The state row need is the label, the state text, and 30 more for the
		// seal when the weapon is dominated.
		int precisa = PAD + 22 + Math.max(md.largura(m.nome()), chips(md, m)) + PAD;
		precisa = Math.max(precisa, 12 + md.largura(m.rotulo()) + PAD + md.largura(m.estadoTexto())
				+ (m.estado() == Estado.DOMINADA ? 30 : 0));
		// entre LARGURA e LARGURA_MAX, conforme o que o conteúdo precisa
		int w = Math.max(Math.min(LARGURA, maxW), Math.min(Math.min(LARGURA_MAX, maxW), precisa));
		w = Math.min(w, maxW);

		/* O shift procura a menor largura (até LARGURA_SHIFT_MAX) em que o cartão
		   caiba na altura livre; se nenhuma servir, corta Notas, depois Encantos,
		   e por fim volta ao cartão sem shift. maxH reserva as margens. */
		int maxH = Math.max(60, telaH - MARGEM_TELA * 2);
		Plano p = montar(m, md, w, shift, 0);
		if (shift && p.h() > maxH) {
			// The widest width to try: at least the current width, at most LARGURA_SHIFT_MAX, and
			// never more than the screen allows.
			int larga = Math.max(w, Math.min(maxW, LARGURA_SHIFT_MAX));
			outer:
			for (int corte = 0; corte <= 2; corte++) {
				// Widths step by 16 and the last step is clamped, so larga itself is always tried.
				// For example, w 168 and larga 300 try 168, 184, … 296, 300.
				for (int ww = w; ; ww = Math.min(larga, ww + 16)) {
					p = montar(m, md, ww, true, corte);
					if (p.h() <= maxH) break outer;       // cabe na altura: para
					if (ww >= larga) break;               // esgotou as larguras: próximo corte
				}
			}
			// The fallback Plano has shift set to false, so the caller can tell that the breakdown
			// was dropped.
			if (p.h() > maxH) p = montar(m, md, w, false, 0); // nada coube: volta ao cartão sem shift
		}
		return p;
	}

	public static final int LARGURA_SHIFT_MAX = 300;

	private static int chips(Medidor md, Modelo m) {
		// Each chip is its text plus 6 of padding, with a 2-pixel gap between the two chips. This
		// matches how montar places them.
		return md.largura(m.chipTier()) + 6 + 2 + md.largura(m.chipRaridade()) + 6;
	}

	private static Plano montar(Modelo m, Medidor md, int w, boolean shift, int corte) {
		List<Op> o = new ArrayList<>();
		// This assumes rarity is in 0..5, as modelo guarantees. Any other value would throw
		// ArrayIndexOutOfBoundsException here.
		int rc = COR_RARIDADE[m.raridade()];
		int inner = w - PAD * 2;

		// ===== Registro =====
		o.add(new Op(Tipo.TILE, 4, 3, 20, 20, null, rc, 0, 0, 0));
		o.add(new Op(Tipo.ITEM, 6, 5, 16, 16, null, 0, 0, 0, 0));
		// Nome quebra em até 2 linhas; a sobra é abreviada com "..".
		int nomeX = PAD + 22, nomeMax = w - nomeX - PAD;
		List<String> nome = quebrar(md, m.nome(), nomeMax, 2);
		int ny = 4;
		for (String s : nome) { o.add(new Op(Tipo.TEXTO, nomeX, ny, md.largura(s), 9, s, rc, 0, 0, 0)); ny += 9; }
		int cy = ny + 1, cx = nomeX;
		// The tier chip may be shortened. The rarity chip gets only the width left after it, and
		// it is skipped when caber returns an empty string.
		String t1 = caber(md, m.chipTier(), nomeMax - PAD);
		o.add(new Op(Tipo.CHIP, cx, cy, md.largura(t1) + 6, 9, t1, TEXT, 0, 0, 0));
		cx += md.largura(t1) + 6 + 2;
		String t2 = caber(md, m.chipRaridade(), Math.max(0, w - PAD - cx - PAD));
		if (!t2.isEmpty()) o.add(new Op(Tipo.CHIP, cx, cy, md.largura(t2) + 6, 9, t2, rc, 0, 0, 0));
		// The divider sits just below the chips, but never above y 26, so it always clears the
		// 20-pixel tile drawn at y 3.
		int base = Math.max(4 + 22, cy + LINHA + 1);
		o.add(new Op(Tipo.LINHA, PAD - 2, base, w - (PAD - 2) * 2, 1, null, rc, 0, 0.35, 0));

		// ===== Leitura =====
		boolean selo = m.estado() == Estado.DOMINADA;
		int reserva = selo ? 30 : 0;
		// The state text gets at most half of the inner width left after the seal reserve. The
		// label then takes what remains to its left.
		String est = caber(md, m.estadoTexto(), (inner - reserva) / 2);
		int estW = md.largura(est);
		o.add(texto(md, m.rotulo(), PAD, base + 3, inner - estW - PAD - reserva, MUTED));
		o.add(new Op(Tipo.TEXTO, w - PAD - reserva - estW, base + 3, estW, 9, est, m.corEstado(), 0, 0, 0));
		// TEXTO2X is drawn at double size, so every width meant for it is twice the measured
		// width. The width is 0 when a seal is shown or there is no number.
		int numW = !selo && !m.numeroEstado().isEmpty() ? 2 * md.largura(m.numeroEstado()) : 0;
		int direita = selo ? reserva : numW;
		int heroiMax = inner - direita - PAD;
		String heroi = m.heroi();
		int hw = 2 * md.largura(heroi);
		// The headline is shortened at half the allowed width because it is drawn at 2x.
		if (hw > heroiMax) { heroi = caber(md, heroi, heroiMax / 2); hw = 2 * md.largura(heroi); }
		o.add(new Op(Tipo.TEXTO2X, PAD, base + 13, hw, 16, heroi, 0xFFFFFF, m.corEstado(), 0, 0));
		int sobra = heroiMax - hw - 4;
		// The per-hit suffix is added only when it fits between the headline and the right-hand
		// number or seal.
		if (md.largura(m.porGolpe()) <= sobra)
			o.add(new Op(Tipo.TEXTO, PAD + hw + 4, base + 20, md.largura(m.porGolpe()), 9, m.porGolpe(), MUTED, 0, 0, 0));
		if (selo) {
			o.add(new Op(Tipo.SELO, w - PAD - 28, base + 2, 28, 28, null, GOLD, 0, 0, 0));
		} else if (numW > 0) {
			o.add(new Op(Tipo.TEXTO2X, w - PAD - numW, base + 13, numW, 16, m.numeroEstado(), 0xFFFFFF, m.corEstado(), 0, 0));
		}
		o.add(new Op(Tipo.BARRA, PAD, base + 32, inner, 5, null, m.corA(), m.corB(), m.barra(), 0));
		int y = base + 40;

		boolean seta = m.estado() == Estado.SINTONIA;
		List<String> mot = new ArrayList<>();
		// Each reason wraps to at most 3 lines. In SINTONIA the lines are indented 9 pixels for
		// the arrow icon, which uses icon 4.
		for (String s : m.motivo()) mot.addAll(quebrar(md, s, inner - (seta ? 9 : 0), 3));
		if (seta) o.add(new Op(Tipo.ICONE, PAD, y + 1, 7, 7, null, m.corEstado(), 0, 0, 4));
		// The reason colour depends on the state: gold for dominated, text colour for attunement,
		// cyan for full, and muted for resonance.
		int corMot = m.estado() == Estado.DOMINADA ? GOLD : m.estado() == Estado.SINTONIA ? TEXT
				: m.estado() == Estado.PLENA ? CYAN : MUTED;
		for (String s : mot) {
			o.add(new Op(Tipo.TEXTO, PAD + (seta ? 9 : 0), y, md.largura(s), 9, s, corMot, 0, 0, 0));
			y += LINHA;
		}
		y++;

		// ===== Atributos =====
		String dica = shift ? "" : m.dicaShift();
		int dw = dica.isEmpty() ? 0 : md.largura(dica);
		// The attribute row stops short of the shift hint, but only when the hint fits on the line
		// at all.
		int ix = PAD, limite = PAD + inner - (dw > 0 && dw + PAD <= inner ? dw + PAD : 0);
		int[] cores = {RED, ORANGE, CYAN, GREEN};
		// Up to four attributes are shown. Icon and colour follow the slot position, so an empty
		// slot is skipped without shifting the others. The first attribute that does not fit ends
		// the row.
		if (m.atributos() != null) for (int i = 0; i < m.atributos().length && i < 4; i++) {
			String v = m.atributos()[i];
			if (v == null || v.isEmpty()) continue;
			int lw = 9 + md.largura(v);
			if (ix + lw > limite) break;
			o.add(new Op(Tipo.ICONE, ix, y + 1, 7, 7, null, cores[i], 0, 0, i));
			o.add(new Op(Tipo.TEXTO, ix + 9, y, md.largura(v), 9, v, TEXT, 0, 0, 0));
			ix += lw + PAD;
		}
		if (dw > 0 && dw + PAD <= inner)
			o.add(new Op(Tipo.TEXTO, w - PAD - dw, y, dw, 9, dica, DIM, 0, 0, 0));
		y += LINHA;
		// Without shift the card ends here, 3 pixels below the attribute row.
		if (!shift) return fechar(o, w, y + 3, m, false);

		// ===== shift: a conta aberta + "Como foi calculado" =====
		o.add(new Op(Tipo.LINHA, PAD, y, inner, 1, null, LINE, 0, 0.55, 0));
		y += 4;
		y = paragrafo(o, md, m.tituloDano(), PAD, y, inner, CYAN, 0);
		for (String[] kv : m.shiftDano()) y = chaveValor(o, md, kv[0], kv[1], w, y, MUTED, TEXT);
		y += 3;
		y = paragrafo(o, md, m.tituloComo(), PAD, y, inner, CYAN, 0);
		y = paragrafo(o, md, m.como(), PAD, y, inner, TEXT, MARCA_COMO);
		y += 3;
		y = chaveValor(o, md, m.tituloOrigem(), m.origem(), w, y, CYAN, MUTED);
		if (m.critPvp() != null) y = chaveValor(o, md, m.critPvpRotulo(), m.critPvp(), w, y, MUTED, TEXT);
		// cortes (diagramar): corte 1 esconde Notas; corte 2 também esconde Encantos.
		if (corte < 2 && !m.encantos().isEmpty()) {
			y += 3;
			y = paragrafo(o, md, m.tituloEncantos(), PAD, y, inner, CYAN, 0);
			for (String s : m.encantos()) y = paragrafo(o, md, s, PAD, y, inner, TEXT, 0);
		}
		if (corte < 1 && !m.notas().isEmpty()) {
			y += 3;
			y = paragrafo(o, md, m.tituloNotas(), PAD, y, inner, CYAN, 0);
			for (String nota : m.notas()) y = paragrafo(o, md, nota, PAD, y, inner, MUTED, 0);
		}
		return fechar(o, w, y + 3, m, true);
	}

	/**
	 * Wraps with no line limit, adds one op per line, and returns the y just below the last line.
	 */
	private static int paragrafo(List<Op> o, Medidor md, String s, int x, int y, int max, int cor, int marca) {
		for (String l : quebrar(md, s, max, Integer.MAX_VALUE)) {
			o.add(new Op(Tipo.TEXTO, x, y, md.largura(l), 9, l, cor, 0, 0, marca));
			y += LINHA;
		}
		return y;
	}

	/**
	 * The plate and header band are put before every content op in the list. The glow band is
	 * added only for rarities 4 and 5.
	 */
	private static Plano fechar(List<Op> o, int w, int h, Modelo m, boolean shift) {
		List<Op> tudo = new ArrayList<>();
		int rc = COR_RARIDADE[m.raridade()];
		// Placa + faixa + brilho nas raridades altas
		tudo.add(new Op(Tipo.PLACA, 0, 0, w, h, null, rc, 0, 0, 0));
		tudo.add(new Op(Tipo.FAIXA, 2, 1, w - 4, 24, null, rc, 0, 0, 0));
		if (m.raridade() >= 4) tudo.add(new Op(Tipo.BRILHO, 2, 1, w - 4, 24, null, rc, 0, 0, 0));
		tudo.addAll(o);
		return new Plano(w, h, tudo, shift);
	}

	/** Linha "chave ........ valor" com o valor alinhado à direita;
	 *  quando não cabe lado a lado, a chave quebra em parágrafo e o valor desce à direita. */
	private static int chaveValor(List<Op> o, Medidor md, String k, String v, int w, int y, int corK, int corV) {
		int inner = w - PAD * 2;
		int vw = md.largura(v);
		// If key, gap and value fit side by side, they share one line. Otherwise the key wraps,
		// and the value goes right-aligned on the next line, or wraps as its own paragraph when it
		// is wider than the inner width.
		if (md.largura(k) + PAD + vw <= inner) {
			o.add(new Op(Tipo.TEXTO, PAD, y, md.largura(k), 9, k, corK, 0, 0, 0));
			o.add(new Op(Tipo.TEXTO, w - PAD - vw, y, vw, 9, v, corV, 0, 0, 0));
			return y + LINHA;
		}
		y = paragrafo(o, md, k, PAD, y, inner, corK, 0);
		if (vw <= inner) {
			o.add(new Op(Tipo.TEXTO, w - PAD - vw, y, vw, 9, v, corV, 0, 0, 0));
			return y + LINHA;
		}
		return paragrafo(o, md, v, PAD, y, inner, corV, 0);
	}

	private static Op texto(Medidor md, String s, int x, int y, int max, int cor) {
		String t = caber(md, s, max);
		return new Op(Tipo.TEXTO, x, y, md.largura(t), 9, t, cor, 0, 0, 0);
	}

	/**
	 * Returns "" for null. Otherwise it drops one character at a time, trimming trailing spaces,
	 * until the text plus ".." fits. If not even ".." fits, it returns "".
	 */
	public static String caber(Medidor md, String s, int max) {
		if (s == null) return "";
		if (md.largura(s) <= max) return s;
		String r = s;
		while (!r.isEmpty()) {
			r = r.substring(0, r.length() - 1).stripTrailing();
			if (md.largura(r + "..") <= max) return r + "..";
		}
		return md.largura("..") <= max ? ".." : "";
	}

	/** Quebra por palavras em até maxLinhas; a sobra é abreviada com "..". */
	public static List<String> quebrar(Medidor md, String s, int max, int maxLinhas) {
		List<String> out = new ArrayList<>();
		if (s == null || s.isBlank()) return out;
		String[] ps = s.trim().split("\\s+");
		StringBuilder cur = new StringBuilder();
		int i = 0;
		while (i < ps.length) {
			String tenta = cur.length() == 0 ? ps[i] : cur + " " + ps[i];
			if (md.largura(tenta) <= max) { cur = new StringBuilder(tenta); i++; continue; }
			if (cur.length() == 0) { out.add(caber(md, ps[i], max)); i++; }  // palavra sozinha > max
			else { out.add(cur.toString()); cur = new StringBuilder(); }
			if (out.size() == maxLinhas) break;
		}
		if (out.size() < maxLinhas && cur.length() > 0) out.add(cur.toString());
		else if (out.size() == maxLinhas && (i < ps.length || cur.length() > 0)) {
			StringBuilder resto = new StringBuilder(out.remove(out.size() - 1));
			if (cur.length() > 0) resto.append(' ').append(cur);
			for (int k = i; k < ps.length; k++) resto.append(' ').append(ps[k]);
			out.add(caber(md, resto.toString(), max));
		}
		return out;
	}

	/** Ancoragem: lado direito do mouse, acima, prendendo na tela. {x, y}. */
	public static int[] posicao(int mx, int my, int w, int h, int telaW, int telaH) {
		// The card goes 12 pixels right of and 12 above the cursor. If it would cross the right
		// margin, it flips to the cursor's left. The clamps run in order, so a card taller than
		// the screen ends pinned to the top margin.
		int x = mx + 12, y = my - 12;
		if (x + w > telaW - MARGEM_TELA) x = mx - 12 - w;
		if (x < MARGEM_TELA) x = MARGEM_TELA;
		if (y + h > telaH - MARGEM_TELA) y = telaH - MARGEM_TELA - h;
		if (y < MARGEM_TELA) y = MARGEM_TELA;
		return new int[]{x, y};
	}
}
