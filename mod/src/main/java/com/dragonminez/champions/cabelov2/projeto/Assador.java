package com.dragonminez.champions.cabelov2.projeto;

import com.dragonminez.champions.cabelov2.modelo.CustomHair;
import com.dragonminez.champions.cabelov2.modelo.HairColors;
import com.dragonminez.champions.cabelov2.modelo.HairLimits;
import com.dragonminez.champions.cabelov2.modelo.HairSegmentOverride;
import com.dragonminez.champions.cabelov2.modelo.HairStrand;
import com.dragonminez.champions.cabelov2.modelo.HairStyleSlot;
import com.dragonminez.champions.cabelov2.modelo.HairTransformGenerator;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Vector3f;

/**
 * Assa o projeto em CustomHair v7: cada fio vai para um furo da grade v7,
 * com a distância até a raiz guardada como offset. O que o v7 não consegue
 * representar é listado em {@link V7#perdas()}.
 */
public final class Assador {

	private Assador() {
	}

	/** Resultado do assado: o cabelo v7 escrito + o que não coube. */
	public record V7(CustomHair cabelo, List<String> perdas,
					 /** id do fio do projeto → slot (0..499) onde ele mora no v7. */
					 Map<Integer, Integer> furoDoFio) {
	}

	/* =====================  conjunto por forma  ===================== */

	/**
	 * Conjunto v7 com uma forma por slot. Se {@code perdas} não for null,
	 * recebe as perdas de todas as formas.
	 */
	public static EnumMap<HairStyleSlot, CustomHair> conjuntoV7(CabeloProjeto p, Set<String> perdas) {
		EnumMap<HairStyleSlot, CustomHair> m = new EnumMap<>(HairStyleSlot.class);
		for (HairStyleSlot s : HairStyleSlot.values()) {
			// Each slot is baked on its own. A shared Set removes messages that several forms
			// repeat.
			V7 v = paraV7(p, s);
			m.put(s, v.cabelo());
			if (perdas != null) {
				perdas.addAll(v.perdas());
			}
		}
		return m;
	}

	/**
	 * Uma forma só:
	 *
	 * - BASE → grade com os fios da BASE.
	 * - HERDA → a própria BASE, só com o nome da forma.
	 * - AUTO → grade da BASE + gerador do v7, com os botões aplicados.
	 * - AJUSTE → mesmo que AUTO + os ajustes por fio.
	 * - MANUAL → grade com os fios da própria forma.
	 */
	public static V7 paraV7(CabeloProjeto p, HairStyleSlot slot) {
		HairLimits lim = HairLimits.current();
		FormaRegra f = p.forma(slot);
		if (slot == HairStyleSlot.BASE) {
			// BASE ignores any rule set for it.
			return grade(p, p.fiosVisiveis(HairStyleSlot.BASE), p.nome, p.careca, true);
		}
		if (f == null) {
			f = p.formaOuPadrao(slot);
		}
		switch (f.modo) {
			case HERDA -> {
				V7 b = grade(p, p.fiosVisiveis(HairStyleSlot.BASE), p.nome, p.careca, true);
				if (f.nomeV7 != null) {
					b.cabelo().setName(f.nomeV7);
				}
				return b;
			}
			case MANUAL -> {
				V7 m = grade(p, p.fiosVisiveis(slot), f.nomeV7 != null ? f.nomeV7 : p.nome, f.careca, true);
				if (f.corGlobal >= 0) {
					m.cabelo().setGlobalColor(HairColors.format(f.corGlobal));
				}
				return m;
			}
			default -> {
				// AUTO / AJUSTE: gerado pelo v7 a partir da BASE.
				V7 b = grade(p, p.fiosVisiveis(HairStyleSlot.BASE), p.nome, p.careca, true);
				// The generator starts from the baked BASE, so the BASE hole map still points at
				// the same strands in g.
				CustomHair g = HairTransformGenerator.generate(b.cabelo(), slot, lim);
				botoes(g, b.cabelo(), f);
				List<String> perdas = new ArrayList<>(b.perdas());
				if (f.modo == FormaRegra.Modo.AJUSTE) {
					ajustes(g, f, b.furoDoFio(), perdas);
				}
				if (f.nomeV7 != null) {
					g.setName(f.nomeV7);
				}
				// Called after the buttons, adjustments and rename so that every edit is marked.
				g.markChanged();
				return new V7(g, perdas, b.furoDoFio());
			}
		}
	}

	/** Assa uma lista de fios na grade v7; {@code comAcessorios} aplica também os acessórios. */
	static V7 grade(CabeloProjeto p, List<CabeloProjeto.FioNaCamada> fios, String nome, boolean careca,
					boolean comAcessorios) {
		CustomHair h = new CustomHair();
		h.setName(nome);
		h.setGlobalColor(HairColors.format(p.corGlobal));
		// Each strand adds its own loss messages. The set keeps one copy of each, in first-seen
		// order.
		Set<String> perdas = new LinkedHashSet<>();
		Map<Integer, Integer> furoDoFio = new LinkedHashMap<>();
		// One flag for each v7 hole (slot = face * 100 + index). A hole holds at most one strand.
		boolean[] usado = new boolean[500];
		float maxOff = HairLimits.current().getMaxRootOffset();

		// Primeira passada: cada fio tenta o furo da grade que já guarda,
		// desde que o offset até a raiz fique dentro de 4 em cada eixo.
		List<CabeloProjeto.FioNaCamada> resto = new ArrayList<>();
		for (CabeloProjeto.FioNaCamada fc : fios) {
			Fio f = fc.fio();
			boolean reivindicado = false;
			// Mantém o offset guardado se ele ainda leva exatamente à raiz;
			// senão recalcula a partir da raiz.
			if (f.grade >= 0 && !usado[f.grade]) {
				CustomHair.HairFace face = CustomHair.HairFace.values()[f.grade / 100];
				int idx = f.grade % 100;
				Vector3f b = CustomHair.getStrandBasePosition(face, idx);
				// The stored offset is kept only if base + offset gives back the root exactly.
				// Otherwise the offset is derived again from the root.
				float ox = b.x + f.gox == f.rx ? f.gox : f.rx - b.x;
				float oy = b.y + f.goy == f.ry ? f.goy : f.ry - b.y;
				float oz = b.z + f.goz == f.rz ? f.goz : f.rz - b.z;
				if (Math.abs(ox) <= 4 && Math.abs(oy) <= 4 && Math.abs(oz) <= 4) {
					usado[f.grade] = true;
					h.setStrand(face, idx, fioV7(p, fc, ox, oy, oz));
					furoDoFio.put(f.id, f.grade);
					reivindicado = true;
				}
			}
			if (!reivindicado) {
				resto.add(fc);
			}
		}
		// Second pass: only holes that are still free are searched.
		for (CabeloProjeto.FioNaCamada fc : resto) {
			Fio f = fc.fio();
			// Acha o furo livre mais perto da raiz, ao alcance do offset máximo.
			// Sem furo livre por perto, o fio fica de fora e vai para as perdas.
			int melhor = -1;
			float melhorD = Float.MAX_VALUE;
			for (CustomHair.HairFace face : CustomHair.HairFace.values()) {
				for (int i = 0; i < face.maxStrands; i++) {
					int furo = face.strandId(i);
					if (usado[furo]) {
						continue;
					}
					Vector3f b = CustomHair.getStrandBasePosition(face, i);
					float dx = f.rx - b.x, dy = f.ry - b.y, dz = f.rz - b.z;
					if (Math.abs(dx) > maxOff || Math.abs(dy) > maxOff || Math.abs(dz) > maxOff) {
						continue;
					}
					// Furos de outra face pagam uma penalidade na distância.
					float d = dx * dx + dy * dy + dz * dz + (face == f.face ? 0 : 0.75f);
					if (d < melhorD) {
						melhorD = d;
						melhor = furo;
					}
				}
			}
			if (melhor < 0) {
				perdas.add("fio sem furo do v7 perto da raiz (ficou de fora no DMZ original): " + f.id);
				continue;
			}
			usado[melhor] = true;
			CustomHair.HairFace face = CustomHair.HairFace.values()[melhor / 100];
			Vector3f b = CustomHair.getStrandBasePosition(face, melhor % 100);
			h.setStrand(face, melhor % 100, fioV7(p, fc, f.rx - b.x, f.ry - b.y, f.rz - b.z));
			furoDoFio.put(f.id, melhor);
		}

		// O que o v7 não guarda.
		for (CabeloProjeto.FioNaCamada fc : fios) {
			if (fc.fio().brilho > 0) {
				perdas.add("brilho (emissivo) só no desenho novo");
			}
			if (!fc.fio().fisica.padrao()) {
				perdas.add("física por fio só no desenho novo");
			}
		}

		if (comAcessorios) {
			acessoriosV7(p, h, furoDoFio, perdas);
		}
		// Only a bald form that ended up with no strands is marked keep-empty.
		if (careca && h.isEmpty()) {
			h.setKeepEmpty(true);
		}
		h.markChanged();
		return new V7(h, new ArrayList<>(perdas), furoDoFio);
	}

	/**
	 * Fio do projeto → strand v7: cópia do desenho com o offset dado e as
	 * cores; degradê fora do linear vira override de cor por segmento.
	 */
	static HairStrand fioV7(CabeloProjeto p, CabeloProjeto.FioNaCamada fc, float ox, float oy, float oz) {
		Fio f = fc.fio();
		HairStrand s = f.geo.copy();
		s.setOffset(ox, oy, oz);

		int c0 = corDoFio(p, fc);
		// With no gradient, a color that does not resolve (-1) is left null.
		if (f.gradiente.isEmpty()) {
			s.setColor(c0 < 0 ? null : HairColors.format(c0));
			s.setTipColor(null);
			return s;
		}
		// Primeira e última parada viram cor da raiz e da ponta; os segmentos
		// que o lerp entre elas não acerta recebem override de cor.
		List<Fio.Parada> g = f.gradiente;
		Fio.Parada a = g.get(0), z = g.get(g.size() - 1);
		int ca = corDaParada(p, a, c0), cz = corDaParada(p, z, c0);
		s.setColor(ca < 0 ? null : HairColors.format(ca));
		s.setTipColor(cz < 0 ? null : HairColors.format(cz));

		// Exactly two stops at 0 and 1 are the same as the root-to-tip lerp, so no overrides are
		// needed.
		boolean linear = g.size() == 2 && a.t() == 0f && z.t() == 1f;
		if (!linear) {
			// Unset ends are compared through the global color, the same fallback that amostra
			// uses.
			int base = ca < 0 ? p.corGlobal : ca, ponta = cz < 0 ? p.corGlobal : cz;
			int n = s.getSegments();
			for (int k = 0; k < n; k++) {
				// Segments are sampled evenly along the strand. For n = 5, t is 0, 0.25, 0.5, 0.75
				// and 1. A single segment uses t = 0.
				float t = n > 1 ? k / (float) (n - 1) : 0f;
				int alvo = amostra(p, g, t, c0 < 0 ? p.corGlobal : c0);
				// An override is written only where the gradient differs from the plain
				// root-to-tip blend.
				if (alvo != HairColors.lerp(base, ponta, t)) {
					s.getOrCreateOverride(k).setColor(HairColors.format(alvo));
				}
			}
		}
		return s;
	}

	/** Cor base do fio: a paleta vence a hex; por fim, a paleta da camada. */
	static int corDoFio(CabeloProjeto p, CabeloProjeto.FioNaCamada fc) {
		Fio f = fc.fio();
		if (f.corPaleta >= 0 && f.corPaleta < p.paleta.size()) {
			return p.paleta.get(f.corPaleta);
		}
		if (f.cor >= 0) {
			return f.cor;
		}
		// A strand can have no layer. The layer palette is checked only after the strand's own
		// colors.
		if (fc.camada() != null && fc.camada().corPaleta >= 0 && fc.camada().corPaleta < p.paleta.size()) {
			return p.paleta.get(fc.camada().corPaleta);
		}
		return -1;
	}

	static int corDaParada(CabeloProjeto p, Fio.Parada x, int doFio) {
		if (x.paleta() >= 0 && x.paleta() < p.paleta.size()) {
			return p.paleta.get(x.paleta());
		}
		if (x.cor() >= 0) {
			return x.cor();
		}
		return doFio;
	}

	/** Cor do degradê em t, interpolando entre as paradas vizinhas. */
	public static int amostra(CabeloProjeto p, List<Fio.Parada> g, float t, int doFio) {
		if (g.isEmpty()) {
			return doFio;
		}
		Fio.Parada ant = g.get(0);
		// Before the first stop, and past the last stop below, the end color is held with no
		// extrapolation.
		if (t <= ant.t()) {
			return cor(p, ant, doFio);
		}
		for (int i = 1; i < g.size(); i++) {
			Fio.Parada pr = g.get(i);
			if (t <= pr.t()) {
				// Two stops at the same t give u = 1, so the later stop wins.
				float u = pr.t() > ant.t() ? (t - ant.t()) / (pr.t() - ant.t()) : 1f;
				return HairColors.lerp(cor(p, ant, doFio), cor(p, pr, doFio), u);
			}
			ant = pr;
		}
		return cor(p, ant, doFio);
	}

	private static int cor(CabeloProjeto p, Fio.Parada x, int doFio) {
		int c = corDaParada(p, x, doFio);
		return c < 0 ? doFio : c;
	}

	/**
	 * Acessório → segmento do fio naquela altura recolorido e engrossado,
	 * com o segmento seguinte afinado de volta. Acessório sem fio no v7, ou
	 * de tipo que não é anel/conta/presilha, vai para as perdas.
	 */
	static void acessoriosV7(CabeloProjeto p, CustomHair h, Map<Integer, Integer> furoDoFio, Set<String> perdas) {
		for (Acessorio a : p.acessorios) {
			// fio 0 means the item is fixed to the head, which has no strand. A strand that found
			// no hole also gives null.
			Integer furo = a.fio != 0 ? furoDoFio.get(a.fio) : null;
			if (furo == null) {
				perdas.add("acessório \"" + a.tipo + "\" " + (a.fio == 0 ? "preso na cabeça" : "sem o fio") + " só no desenho novo");
				continue;
			}
			HairStrand s = h.getStrand(CustomHair.HairFace.values()[furo / 100], furo % 100);
			int n = s.getSegments();
			// A hidden strand with no segments is skipped without recording a loss.
			if (n <= 0) {
				continue;
			}
			// Nearest segment to t. For n = 8 and t = 0.5, round(3.5) = 4. min() keeps the index
			// inside the strand.
			int k = Math.min(n - 1, Math.round(a.t * (n - 1)));
			// Scale is clamped: escala 1 gives 1.35, 0.25 gives 1.05 and 4 gives 2.5.
			float esc = Math.max(1.05f, Math.min(2.5f, 1.35f * a.escala));
			HairSegmentOverride o = s.getOrCreateOverride(k);
			o.setColor(HairColors.format(p.resolveCor(a.corPaleta, a.cor, 0xE8B64A)));
			// Engrossa o segmento do acessório (entre 1.05× e 2.5×).
			o.setWidthScale(o.getWidthScale() * esc);
			o.setDepthScale(o.getDepthScale() * esc);
			// Dividing the next segment by the same factor brings the width back after the item.
			if (k + 1 < n) {
				HairSegmentOverride d = s.getOrCreateOverride(k + 1);
				d.setWidthScale(d.getWidthScale() / esc);
				d.setDepthScale(d.getDepthScale() / esc);
			}
			// Other types are still drawn as a ring, and the change is reported as a loss.
			if (!"anel".equals(a.tipo) && !"conta".equals(a.tipo) && !"presilha".equals(a.tipo)) {
				perdas.add("acessório \"" + a.tipo + "\" vira anel no DMZ original");
			}
		}
	}

	/* =========================  botões  ========================= */

	/**
	 * Botões da forma: alongar, volume, espetar e subir aplicados a cada
	 * strand visível do cabelo gerado. Com manterFranja, a franja vem da BASE
	 * e não é mexida.
	 */
	static void botoes(CustomHair g, CustomHair base, FormaRegra f) {
		if (f.manterFranja) {
			// Copia as mechas da frente da BASE por cima das geradas.
			for (int i = 0; i < CustomHair.HairFace.FRONT.maxStrands; i++) {
				HairStrand b = base.getStrand(CustomHair.HairFace.FRONT, i);
				if (b != null && b.isVisible()) {
					g.setStrand(CustomHair.HairFace.FRONT, i, b);
				}
			}
		}
		// This return comes after the fringe copy, so manterFranja still applies when every button
		// is neutral.
		if (f.espetar == 1f && f.subir == 1f && f.alongar == 1f && f.volume == 1f) {
			return;
		}
		for (CustomHair.HairFace face : CustomHair.HairFace.values()) {
			if (f.manterFranja && face == CustomHair.HairFace.FRONT) {
				continue; // franja mantida da BASE
			}
			for (HairStrand s : g.getStrands(face)) {
				if (!s.isVisible()) {
					continue;
				}
				if (f.alongar != 1f) {
					s.setLength(s.getLength() * f.alongar);
				}
				if (f.volume != 1f) {
					s.setWidth(s.getWidth() * f.volume);
					s.setDepth(s.getDepth() * f.volume);
				}
				if (f.espetar != 1f) {
					// With a taper in 0..1, a power above 1 makes the tip thinner and below 1
					// makes it wider.
					s.setTaper((float) Math.pow(s.getTaper(), f.espetar));
				}
				if (f.subir != 1f) {
					// Subir reduz a curva nos eixos X e Z; o Y fica.
					float k = Math.max(0f, 2f - f.subir);
					s.setBend(s.getBendX() * k, s.getBendY(), s.getBendZ() * k);
				}
			}
		}
	}

	/**
	 * Ajuste fino de um fio do AUTO: chaveia pelo ID do fio do projeto, mexe no
	 * strand que mora naquele furo do v7. Oculto = segments 0.
	 */
	static void ajustes(CustomHair g, FormaRegra f, Map<Integer, Integer> furoDoFio, List<String> perdas) {
		for (Map.Entry<Integer, FormaRegra.Ajuste> e : f.ajustes.entrySet()) {
			Integer furo = furoDoFio.get(e.getKey());
			// An adjustment for a strand that got no hole is dropped without recording a loss.
			if (furo == null) {
				continue;
			}
			HairStrand s = g.getStrand(CustomHair.HairFace.values()[furo / 100], furo % 100);
			if (s == null || !s.isVisible()) {
				continue;
			}
			FormaRegra.Ajuste a = e.getValue();
			if (a.oculto) {
				// Zero segments hides the strand, and the other fields of the adjustment are
				// ignored.
				s.setSegments(0);
				continue;
			}
			if (a.comprimento != 1f) {
				s.setLength(s.getLength() * a.comprimento);
			}
			if (a.largura != 1f) {
				s.setWidth(s.getWidth() * a.largura);
				s.setDepth(s.getDepth() * a.largura);
			}
			if (a.gx != 0 || a.gy != 0 || a.gz != 0) {
				s.setRotation(s.getRotationX() + a.gx, s.getRotationY() + a.gy, s.getRotationZ() + a.gz);
			}
			if (a.dx != 0f || a.dy != 0f || a.dz != 0f) {
				s.setBend(s.getBendX() + a.dx, s.getBendY() + a.dy, s.getBendZ() + a.dz);
			}
		}
	}

	/* =====================  cabelo livre  ===================== */

	/**
	 * Um fio pronto no mundo: raiz global (com o offset já somado), desenho
	 * com as cores por segmento, brilho, física, chapéu e índice da camada.
	 */
	public record FioLivre(int id, float[] raiz, HairStrand geo, int brilho, Fio.Fisica fisica,
						   Fio.Chapeu chapeu, int camada) {
	}

	/**
	 * Fios da forma já no mundo. Forma gerada (AUTO/AJUSTE, ou sem regra)
	 * devolve os strands do v7 gerado; BASE, HERDA e MANUAL devolvem os
	 * fios do próprio projeto.
	 */
	public static List<FioLivre> livre(CabeloProjeto p, HairStyleSlot slot) {
		FormaRegra f = p.forma(slot);
		// A non-BASE slot with no rule of its own counts as generated.
		boolean gerado = slot != HairStyleSlot.BASE && (f == null
			|| f.modo == FormaRegra.Modo.AUTO || f.modo == FormaRegra.Modo.AJUSTE);
		List<FioLivre> out = new ArrayList<>();
		if (gerado) {
			CustomHair g = paraV7(p, slot).cabelo();
			for (CustomHair.HairFace face : CustomHair.HairFace.values()) {
				HairStrand[] ss = g.getStrands(face);
				for (int i = 0; i < ss.length; i++) {
					if (!ss[i].isVisible()) {
						continue;
					}
					Vector3f b = CustomHair.getStrandBasePosition(face, i);
					HairStrand s = ss[i].copy();
					float[] r = {b.x + s.getOffsetX(), b.y + s.getOffsetY(), b.z + s.getOffsetZ()};
					s.setOffset(0, 0, 0);
					// id negativo derivado do furo: não colide com os ids reais.
					out.add(new FioLivre(-1 - face.strandId(i), r, s, 0, new Fio.Fisica(),
						Fio.Chapeu.ACHATA, 0));
				}
			}
			return out;
		}
		List<CabeloProjeto.Camada> cs = p.camadasDe(slot);
		for (CabeloProjeto.FioNaCamada fc : p.fiosVisiveis(slot)) {
			Fio fio = fc.fio();
			// Strand sem offset: a raiz já vai em coordenadas do mundo.
			HairStrand s = fioV7(p, fc, 0, 0, 0);
			out.add(new FioLivre(fio.id, new float[]{fio.rx, fio.ry, fio.rz}, s,
				fio.brilho, fio.fisica, fio.chapeu, cs.indexOf(fc.camada())));
		}
		return out;
	}
}
