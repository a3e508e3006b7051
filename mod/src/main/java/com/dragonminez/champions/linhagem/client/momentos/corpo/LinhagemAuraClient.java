package com.dragonminez.champions.linhagem.client.momentos.corpo;

import com.dragonminez.champions.client.aura.ChampionsAuraRamps;
import com.dragonminez.champions.client.aura.ChampionsAuraState;
import com.dragonminez.champions.client.aura.ChampionsAuraStyleTable;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemAncoras;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemFabrica;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemPeca;
import com.dragonminez.champions.linhagem.client.momentos.MomentoCtx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Lado cliente da func. aura por momento. A entrada registra um {@link Mod} ativo no
 * alvo; as consultas públicas desta classe compõem o que as auras ativas pedem.
 * Várias auras podem rodar ao mesmo tempo (ex.: qi_dourado + raios_dourados) e
 * se compõem num {@link Junta} por quadro.
 */
public final class LinhagemAuraClient {

	/** Multiplicadores por stop aplicados à cor do op "tingir". */
	static final float[] MULT_QUENTE = {1.6f, 1.3f, 1.0f, 0.75f, 1.1f};

	private LinhagemAuraClient() {}

	/** Peça ativa viva. Lê def + ctx do momento. */
	static final class Mod implements LinhagemPeca {
		final LinhagemCorpoDados.Aura def;
		final MomentoCtx ctx;
		final Entity corpo;
		float tempo;
		float saindo = Float.NaN;
		float intensidade;
		int golpes;
		boolean removido;

		Mod(LinhagemCorpoDados.Aura def, MomentoCtx ctx, Entity corpo) {
			this.def = def;
			this.ctx = ctx;
			this.corpo = corpo;
			this.intensidade = (float) ctx.num("intensidade", 1.0);
		}

		float envelope() {
			// Fade-in over entrada, then fade-out over saida once encerrar has run. For example,
			// entrada 0.5 and tempo 0.25 give 0.5. The 0.001 floor keeps a zero saida from
			// dividing by zero.
			float e = def.entrada() > 0f ? LinhagemCorpoDados.clamp01(tempo / def.entrada()) : 1f;
			if (!Float.isNaN(saindo)) {
				e *= LinhagemCorpoDados.clamp01(1f - (tempo - saindo) / Math.max(0.001f, def.saida()));
			}
			return e;
		}

		int cor(String campo, String padrao) {
			return LinhagemCamadas.corDe(ctx, campo, LinhagemCorpoDados.hex(padrao));
		}

		@Override
		public void atualizar(float t) {
			this.tempo = t;
			if (def.golpe() != null) {
				// A while, not an if, so that several thresholds passed in one update each fire
				// once, in order. It stops at the first unpassed entry, so golpe must be
				// ascending.
				while (golpes < def.golpe().length && tempo >= def.golpe()[golpes]) {
					golpes++;
					golpe();
				}
			}
		}

		private void golpe() {
			if (corpo instanceof Player p) {
				ChampionsAuraState.strike(p, 0.0);
			}
		}

		@Override
		public void encerrar(float t) {
			this.saindo = t;
			if (def.golpeNaSaida()) golpe();
		}

		@Override
		public void evento(String nome, Map<String, Object> dados, float t) {
			// "nivel" escala a intensidade ao vivo (direto em raios_dourados, /5 nas demais).
			if (!"nivel".equals(nome) || dados == null) return;
			if (dados.get("nivel") instanceof Number n) {
				// For example, nivel 5 gives intensity 1.0 on every aura except raios_dourados,
				// which takes 5.
				this.intensidade = "raios_dourados".equals(def.id()) ? n.floatValue() : n.floatValue() / 5.0f;
			}
		}

		@Override
		public boolean acabou() {
			return removido || (!Float.isNaN(saindo) && tempo - saindo >= def.saida());
		}

		@Override
		public void remover() {
			removido = true;
			List<Mod> lista = MODS.get(corpo.m_19879_());
			if (lista != null) {
				lista.remove(this);
				// Dropping the empty list lets de() take the MODS.isEmpty() shortcut.
				if (lista.isEmpty()) MODS.remove(corpo.m_19879_());
			}
			// Clears the frame cache so the next query recomposes without this aura.
			CACHE.remove(corpo.m_19879_());
		}
	}

	/** Composto de tudo que as auras ativas de um alvo pedem neste frame. */
	static final class Junta {
		float tamanho;
		float largura = 1f;
		float potencia;
		float raios;
		float carga;
		float golpe;
		float alfa = 1f;
		int contagem;
		Integer corRaio;
		final List<Object[]> rampa = new ArrayList<>(); // [OpRampa, intensidadeEfetiva, Mod]
		Map<String, float[]> estilo;
		float estiloI;
		long quadro;
	}

	private static final Map<Integer, List<Mod>> MODS = new HashMap<>();
	private static final Map<Integer, Junta> CACHE = new HashMap<>();
	/** Cache de estilos derivados, por id do estilo base, multiplicadores e intensidade quantizada. */
	private static final Map<String, ChampionsAuraStyleTable.Style> ESTILOS = new HashMap<>();

	/** Fábrica registrada para a func. "aura" com o id dado. */
	static LinhagemFabrica fabrica(String id) {
		return ctx -> {
			LinhagemCorpoDados.Aura def = LinhagemCorpoDados.get().aura().get(id);
			// Attaches to the target only when onde is "alvo", otherwise to the owner. Returning
			// null registers nothing.
			Entity corpo = "alvo".equals(ctx.onde()) ? ctx.alvo() : ctx.dono();
			if (def == null || corpo == null) return null;
			Mod mod = new Mod(def, ctx, corpo);
			MODS.computeIfAbsent(corpo.m_19879_(), k -> new ArrayList<>()).add(mod);
			return mod;
		};
	}

	/** Cálculo puro (testável sem engine) — compõe as auras ativas de um alvo num {@link Junta}. */
	static Junta juntar(List<Mod> mods) {
		Junta j = new Junta();
		for (Mod m : mods) {
			LinhagemCorpoDados.Aura d = m.def;
			float t = m.tempo;
			float env = m.envelope();
			float i = m.intensidade * env;
			// a intensidade só é limitada a [0,1] onde a propriedade é proporção
			// (largura, alfa, rampa, estilo); nas demais escala direto.
			float iC = LinhagemCorpoDados.clamp01(i);
			boolean saindo = !Float.isNaN(m.saindo);
			// Near-zero auras are skipped, except a golpeNaSaida aura that is leaving, so its exit
			// flash still shows while the envelope drops to zero.
			if (i <= 0.001f && !(d.golpeNaSaida() && saindo)) continue;

			if (d.tamanho() != null) j.tamanho += LinhagemCorpoDados.curva(d.tamanho(), t) * i;
			if (d.tremorAmp() != 0f) {
				// The sign flips on each pulso. For example, hz 4 at t 5 gives floor(2.0) = 2,
				// which is even, so -amp.
				int pulso = (int) Math.floor(t * d.tremorHz() / 20f * 2);
				j.tamanho += d.tremorAmp() * i * (pulso % 2 != 0 ? 1f : -1f);
			}
			if (d.largura() != null) j.largura *= 1f + (LinhagemCorpoDados.curva(d.largura(), t) - 1f) * iC;
			if (d.potencia() != 0f) j.potencia += d.potencia() * i;

			if (d.raios()) {
				int lvl = Math.round(m.intensidade);
				// The level comes from the raw intensity and is clamped to 1..3. Only the ray
				// strength is faded by env. raiosPorNivel and contagem need at least three
				// entries.
				j.raios = Math.max(j.raios, d.raiosPorNivel()[Math.max(1, Math.min(3, lvl)) - 1] * env);
				j.contagem = Math.max(j.contagem, d.contagem()[Math.max(0, Math.min(2, lvl - 1))]);
				// With several ray auras, the last one in the list sets the colour.
				j.corRaio = m.cor("corRaio", d.corRaio());
			}
			if (d.carga() != null && t >= d.carga()[0] && t < d.carga()[1]) j.carga = Math.max(j.carga, env);
			if (d.golpe() != null) {
				for (float g : d.golpe()) {
					// Each passed strike decays as exp(-0.7·Δt). One unit after the strike this is
					// about 0.50, scaled by the clamped intensity.
					if (t >= g) j.golpe = Math.max(j.golpe, (float) Math.exp(-0.7 * (t - g)) *
							LinhagemCorpoDados.clamp01(m.intensidade));
				}
			}
			if (d.golpeNaSaida() && saindo) {
				// The exit strike is not scaled by intensity, so it stays full even while fading
				// out.
				j.golpe = Math.max(j.golpe, (float) Math.exp(-0.7 * Math.max(0f, t - m.saindo)));
			}
			if (d.alfa() != null) j.alfa *= 1f + (LinhagemCorpoDados.curva(d.alfa(), t) - 1f) * iC;
			// Ops are applied later in list order, so each op sees the result of the previous one.
			for (LinhagemCorpoDados.OpRampa op : d.rampa()) j.rampa.add(new Object[]{op, iC, m});
			if (d.estilo() != null) {
				// The last aura with a style wins, along with its intensity.
				j.estilo = d.estilo();
				j.estiloI = iC;
			}
		}
		// Positive potencia also feeds carga, and the total is capped at 1.
		j.carga = Math.min(1f, j.carga + Math.max(0f, j.potencia));
		return j;
	}

	private static Junta de(Entity e) {
		if (e == null || MODS.isEmpty()) return null;
		List<Mod> lista = MODS.get(e.m_19879_());
		if (lista == null || lista.isEmpty()) return null;
		Junta cached = CACHE.get(e.m_19879_());
		long q = LinhagemAncoras.quadro();
		// The composition is computed once per quadro. Later queries in the same frame reuse it.
		if (cached != null && cached.quadro == q) return cached;
		Junta novo = juntar(lista);
		novo.quadro = q;
		CACHE.put(e.m_19879_(), novo);
		return novo;
	}

	// === consultas ===

	/** Acréscimo de tamanho do corpo (curva + tremor). */
	public static float tamanho(Entity e, float pt) {
		Junta j = de(e);
		return j == null ? 0f : j.tamanho;
	}

	/** Intensidade dos raios ao redor. */
	public static float raios(Entity e, float pt) {
		Junta j = de(e);
		return j == null ? 0f : j.raios;
	}

	/** Qi visivelmente acumulando. */
	public static boolean carregando(Entity e) {
		Junta j = de(e);
		return j != null && j.carga > 0f;
	}

	/** Brilho/potência da aura (0..1). */
	public static float potencia(Entity e, float pt) {
		Junta j = de(e);
		return j == null ? 0f : Math.max(0f, Math.min(1f, j.potencia));
	}

	/** Opacidade da camada de paleta (multiplicador). 1 = inalterado. */
	public static float alfa(Entity e, float pt) {
		Junta j = de(e);
		return j == null ? 1f : j.alfa;
	}

	/** Multiplicador de largura da aura: {@code >1} = aura mais larga. */
	public static float largura(Entity e, float pt) {
		Junta j = de(e);
		return j == null ? 1f : j.largura;
	}

	/**
	 * Cor (RGB 0..1) dos raios, ou {@code null} quando não há cor definida ou não há raios.
	 */
	public static float[] corRaio(Entity e, float pt) {
		Junta j = de(e);
		if (j == null || j.corRaio == null || j.raios <= 0f) return null;
		return LinhagemCorpoDados.rgb(j.corRaio, 0f);
	}

	/** Contagem de cadeias de relâmpago neste frame; 0 = sem override. */
	public static int contagemRaios(Entity e, float pt) {
		Junta j = de(e);
		return j == null ? 0 : j.contagem;
	}

	/**
	 * Modula a paleta da rampa. Retorna o array original quando nada se aplica;
	 * senão um clone derivado.
	 */
	public static float[] rampa(Entity e, float pt, float[] base) {
		Junta j = de(e);
		if (j == null || j.rampa.isEmpty() || base == null) return base;
		return aplicarRampa(base, j.rampa);
	}

	/** Aplica os ops da rampa (puro/testável), cada um ponderado pela intensidade da sua aura. */
	static float[] aplicarRampa(float[] base, List<Object[]> rampa) {
		// The clone leaves the caller's array untouched. Each stop takes 4 floats; only the first
		// three (RGB) are changed.
		float[] saida = base.clone();
		for (Object[] x : rampa) {
			LinhagemCorpoDados.OpRampa op = (LinhagemCorpoDados.OpRampa) x[0];
			float i = (Float) x[1];
			Mod m = (Mod) x[2];
			for (int c : op.cores()) {
				int o = c * 4;
				switch (op.op()) {
					case "escurecer" -> {
						float f = 1f - op.k() * i;
						for (int k = 0; k < 3; k++) saida[o + k] *= f;
					}
					case "branco" -> {
						for (int k = 0; k < 3; k++) saida[o + k] += (1f - saida[o + k]) * op.k() * i;
					}
					case "dessaturar" -> {
						// The grey uses Rec. 709 luma weights.
						float cinza = 0.2126f * saida[o] + 0.7152f * saida[o + 1] + 0.0722f * saida[o + 2];
						for (int k = 0; k < 3; k++) saida[o + k] = cinza + (saida[o + k] - cinza) * (1f - op.k() * i);
					}
					case "tingir" -> {
						float[] alvo = LinhagemCorpoDados.rgb(m.cor("cor", op.padrao()), 0f);
						for (int k = 0; k < 3; k++) {
							// MULT_QUENTE is indexed by stop, so c must be below 5. The result is
							// capped at 1.
							float q = Math.min(1f, alvo[k] * MULT_QUENTE[c]);
							saida[o + k] += (q - saida[o + k]) * op.k() * i;
						}
					}
					case "alterna" -> {
						// Swaps between cor and cor2 on every step of hz/20 per time unit.
						int passo = (int) Math.floor(m.tempo * op.hz() / 20f);
						boolean b = passo % 2 != 0;
						float[] alvo = LinhagemCorpoDados.rgb(b ? m.cor("cor2", op.padraoB()) : m.cor("cor", op.padraoA()), 0f);
						// The seed ramp has the same 4-per-stop layout, so it is read at the same
						// offset o.
						float[] seed = ChampionsAuraRamps.compute("classica", alvo[0], alvo[1], alvo[2]);
						for (int k = 0; k < 3; k++) saida[o + k] += (seed[o + k] - saida[o + k]) * op.mistura() * i;
					}
				}
			}
		}
		return saida;
	}

	/**
	 * Estilo derivado (cacheado): o {@code base} com os multiplicadores do estilo da aura.
	 * A intensidade é quantizada em 5% pra alimentar o cache (não recria a cada quadro).
	 */
	public static ChampionsAuraStyleTable.Style estilo(Entity e, ChampionsAuraStyleTable.Style base) {
		Junta j = de(e);
		if (j == null || j.estilo == null || base == null) return base;
		// Rounds to 5% steps, so 0.537 becomes 0.55. This keeps the ESTILOS key set small.
		float q = Math.round(j.estiloI * 20f) / 20f;
		// A zero intensity returns base without adding a cache entry.
		if (q <= 0f) return base;
		return ESTILOS.computeIfAbsent(base.id() + "|" + q + chave(j.estilo), k -> derivar(base, j.estilo, q));
	}

	/** Parte da chave do cache com os multiplicadores que {@link #derivar} lê. */
	private static String chave(Map<String, float[]> m) {
		StringBuilder sb = new StringBuilder();
		for (String c : new String[]{"forma", "fluxo", "brilho", "tamanho", "quadros", "faiscas", "feixes"}) {
			sb.append('|').append(Arrays.toString(m.get(c)));
		}
		return sb.toString();
	}

	/** Deriva o estilo (puro/testável): campos do base × mult, dirigidos por {@code k}. */
	static ChampionsAuraStyleTable.Style derivar(ChampionsAuraStyleTable.Style s,
			Map<String, float[]> m, float k) {
		return new ChampionsAuraStyleTable.Style(
				s.id(), s.name(), s.ramp(), s.bands(),
				mul(s.shape(), m.get("forma"), k),
				mul(s.flow(), m.get("fluxo"), k),
				mul(s.glow(), m.get("brilho"), k),
				mul(s.size(), m.get("tamanho"), k),
				mul1(s.frames(), m.get("quadros"), k),
				s.crown(), s.veil(),
				mul(s.sparks(), m.get("faiscas"), k),
				s.bolts(), s.pulse(), s.beat(),
				mul1(s.feixes(), m.get("feixes"), k),
				s.heat(), s.extras());
	}

	/**
	 * Modula um vetor do estilo: um multiplicador escalar vira o mesmo pra todas as
	 * componentes; uma lista casa componente a componente. Amortecido por {@code k}.
	 */
	static float[] mul(float[] base, float[] mult, float k) {
		if (base == null || mult == null) return base;
		float[] out = base.clone();
		for (int i = 0; i < out.length; i++) {
			// A single value applies to every component. A longer list pads missing components
			// with 1.
			float mi = mult.length > 1 ? (i < mult.length ? mult[i] : 1f) : mult[0];
			// k = 0 leaves the value unchanged. For example, mult 2 with k 0.5 gives ×1.5.
			out[i] *= 1f + (mi - 1f) * k;
		}
		return out;
	}

	/** Modula um escalar do estilo pelo multiplicador, amortecido por {@code k}. */
	static float mul1(float base, float[] mult, float k) {
		return mult == null ? base : base * (1f + (mult[0] - 1f) * k);
	}

	public static void limpar() {
		MODS.clear();
		CACHE.clear();
		ESTILOS.clear();
	}
}
