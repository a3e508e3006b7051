package com.dragonminez.champions.desafios.conteudo.chefe;

import com.dragonminez.champions.desafios.comum.DsEscala;
import com.dragonminez.champions.desafios.comum.DsTempos;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Evasivos;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Mitigacao;
import com.dragonminez.champions.desafios.conteudo.base.Sons;
import com.dragonminez.champions.desafios.conteudo.efeito.Bencaos;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.servidor.DsUnidade;
import com.dragonminez.champions.desafios.servidor.dados.DsJustica;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.helper.ComboManager;
import com.dragonminez.common.init.entities.sagas.helper.SkillManager;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.stats.StatsData;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * O cérebro da luta. Escolhe e executa golpes com base na fase e no perfil dos
 * jogadores, e cuida da parte geométrica dos golpes.
 *
 * <h3>Pipeline de um golpe</h3>
 * ESCOLHA → PREPARAÇÃO (pose + aviso) → EXECUÇÃO (1+ impactos julgados no tick
 * marcado) → JANELA (chefe aberto) → RECARGA.
 */
public final class DiretorChefe {

	/** Luta conduzida por este diretor. */
	final LutaChefe luta;

	private int espera = 80;                                            // ticks até a próxima escolha
	private final Map<String, Long> recargas = new HashMap<>();         // golpe id → tick em que volta a ficar livre
	/**
	 * Cleared on every new phase, so guaranteed golpes come back each phase.
	 */
	private final Set<String> garantidosUsados = new HashSet<>();       // golpes garantidos já usados nesta fase
	/**
	 * Never cleared by comecarFase or limpar, so each event fires at most once for the life of
	 * this director.
	 */
	private final Set<ChefeDef.EventoDef> aosVidaFeitos = new HashSet<>(); // eventos já disparados (por instância)
	/**
	 * Kept across phases, unlike the phase's own aosVida list.
	 */
	private final List<ChefeDef.EventoDef> extrasVida = new ArrayList<>(); // eventos extras por fração da vida total
	private String ultimoGolpe = "";                                    // anti-repetição

	@Nullable Golpe golpe;          // golpe ativo (null = descanso)
	@Nullable EventosFase.Evento evento; // evento bloqueante ativo
	final List<EventosFase.Evento> passivos = new ArrayList<>(); // eventos passivos tocando junto do combate
	/**
	 * The reader looks back 400 ticks.
	 */
	final EscolhaGolpe.Leitor leitor = new EscolhaGolpe.Leitor(400L); // ~20s
	boolean furia;               // fúria da fase (recarga/intervalo mais curtos)
	private long ultimoDanoChefe; // último tick em que o chefe tomou dano (regeneração)
	private boolean regenerando;
	/**
	 * MAX_VALUE means no teleport is scheduled.
	 */
	private long proximoTeleporte = Long.MAX_VALUE;

	/** Projétil de disco guiado em curva até o alvo. */
	private record Guia(UUID id, UUID alvo, long ate, double vel) {}

	private final List<Guia> guias = new ArrayList<>();

	// ---- escudo de quebra ("barreira": absorve dano até quebrar e atordoar) ----
	// {@code -1} = sem barreira; {@code >= 0} = tick em que ela cai sozinha.
	BigDecimal escudo = BigDecimal.ZERO; // pontos de barreira restantes
	BigDecimal escudoMax = BigDecimal.ONE; // valor cheio, usado pra pintar o medidor
	/**
	 * -1 means no barrier.
	 */
	private long escudoAte = -1L;

	DiretorChefe(LutaChefe luta) {
		this.luta = luta;
	}

	long agora() {
		return luta.agora();
	}

	ChefeDesafioEntity chefe() {
		return luta.entidade();
	}

	/** Entra numa fase nova. Descarta o golpe e zera os timers. */
	void comecarFase(ChefeDef.FaseDef f) {
		golpe = null;
		garantidosUsados.clear();
		// Primeira ação longa, mas não instantânea.
		espera = intervalo() / 2 + 20;
		ultimoDanoChefe = agora();
		regenerando = false;
		proximoTeleporte = Long.MAX_VALUE;
		furia = f != null && f.furia;
		// The 1.001 tolerance keeps a damage multiplier of exactly 1 from lighting the flag
		// through rounding.
		chefe().definirFlag(4, furia || luta.multDano() > 1.001); // flag de fúria
		if (f != null) {
			for (ChefeDef.PassivaDef pd : f.passivas)
				if ("teleporte".equals(pd.tipo))
					proximoTeleporte = agora() + entre(pd.intervaloMin, pd.intervaloMax);
		}
	}

	// =====================================================================
	//  INTERVALO ENTRE GOLPES
	// =====================================================================

	private int intervalo() {
		int mn = DsTempos.intervaloMin(luta.ctx().altos(), luta.ctx().tier());
		// Clamped so a max below the min collapses to the min.
		int mx = Math.max(mn, DsTempos.intervaloMax(luta.ctx().altos(), luta.ctx().tier()));
		int base = mn + luta.alea().i(mx - mn + 1);
		// Assinatura (escala de jogadores) e fúria multiplicam a espera sorteada.
		double fator = DsEscala.intervaloAssinatura(luta.ctx().jogadoresEscala()) * (furia ? 0.75 : 1.0);
		// Example: mn 40 and mx 60 give a base between 40 and 60. A base of 60 in fury with a
		// signature factor of 1.0 gives 45 ticks.
		return (int) Math.round(base * fator);
	}

	private int entre(int min, int max) {
		// When max < min the draw range stays at 1, so the result is min.
		return min + luta.alea().i(Math.max(1, max - min + 1));
	}

	// =====================================================================
	//  TICK
	// =====================================================================

	void tick() {
		ChefeDesafioEntity b = chefe();
		// With the boss missing or dead the whole director freezes, including guides, barrier and
		// events.
		if (b == null || !b.m_6084_())
			return;
		tickGuias();
		tickEscudo();
		// Eventos passivos avançam antes dos bloqueios, junto do combate.
		var it = passivos.iterator();
		while (it.hasNext()) {
			var p = it.next();
			p.tick();
			if (p.acabou())
				it.remove();
		}
		if (evento != null) {
			evento.tick();
			// Re-checked after the tick because the event's own tick can reach back into this
			// director and clear or replace the field.
			if (evento != null && evento.acabou())
				evento = null;
			if (evento != null && evento.bloqueia())
				return; // o evento assume o palco e pausa o ritmo de golpes
		}
		if (luta.vencido())
			return;
		// Amostra o perfil dos jogadores de 4 em 4 ticks.
		if (agora() % 4 == 0)
			amostrar(b);
		checarAosVida();
		passivas(b);

		if (golpe != null) {
			golpe.tick();
			return;
		}

		// Em descanso: garante um alvo e conta o tempo.
		ServerPlayer alvoCerto = luta.cena().alvo();
		// The target is set only when the boss has none, so it does not override one already
		// chosen.
		if (alvoCerto != null && b.m_5448_() == null)
			b.m_6710_(alvoCerto);
		// Counts down only while resting. A running golpe or a blocking event returns earlier, so
		// the wait is paused.
		if (--espera > 0)
			return;

		// Sem condições de agir: tenta de novo em breve.
		if (!podeAgir(b)) {
			// While stunned, downed or busy, the boss retries every 5 ticks instead of drawing a
			// new interval.
			espera = 5;
			return;
		}
		escolher();
	}

	// Lê o estado de cada jogador e alimenta o leitor.
	private void amostrar(ChefeDesafioEntity b) {
		long agora = agora();
		for (ServerPlayer p : luta.cena().jogadores()) {
			StatsData eg = Mitigacao.dados(p);
			boolean bloq = eg != null && eg.getStatus() != null && eg.getStatus().isBlocking();
			leitor.amostrar(agora, p.m_20270_(b), !p.m_20096_(), bloq);
		}
	}

	private boolean podeAgir(ChefeDesafioEntity b) {
		return !b.isStunned() && !b.isDowned() && !b.isGettingUp()
				&& !b.isComboing() && !b.isCasting() && !ChampionsPostureService.isBroken(b)
				&& !b.m_21023_(MainEffects.STUN.get());
	}

	/** Registra um evento extra disparado por fração da vida total. */
	public void adicionarPorVidaTotal(ChefeDef.EventoDef ea) {
		if (ea != null)
			extrasVida.add(ea);
	}

	// Extras pela vida total primeiro, depois os eventos da fase atual (fração da fase).
	private void checarAosVida() {
		if (evento != null && evento.bloqueia())
			return; // um evento bloqueante já está no palco
		if (!extrasVida.isEmpty()) {
			double fracaoT = luta.fracaoTotal();
			for (ChefeDef.EventoDef ea : extrasVida) {
				// An event fires once the fraction drops to or below its threshold. At most one
				// event starts per tick; the rest wait for later ticks.
				if (aosVidaFeitos.contains(ea) || fracaoT > ea.fracao) continue;
				aosVidaFeitos.add(ea);
				iniciarEvento(ea);
				return;
			}
		}
		ChefeDef.FaseDef f = luta.fase();
		if (f == null || f.aosVida.isEmpty()) return;
		double frac = luta.fracaoFase();
		for (ChefeDef.EventoDef ea : f.aosVida) {
			if (aosVidaFeitos.contains(ea) || frac > ea.fracao)
				continue;
			aosVidaFeitos.add(ea);
			// A phase event aborts the running golpe without a natural end, so espera is not
			// reset. The total-life extras above do not abort it.
			if (golpe != null) { golpe.encerrar(false); golpe = null; }
			iniciarEvento(ea);
			return;
		}
	}

	/** Inicia um evento. Um evento passivo toca ao lado do chefe, que continua
	 *  atacando; só um {@link EventosFase.Evento#bloqueia()} substitui o combate. */
	public void iniciarEvento(@Nullable ChefeDef.EventoDef ea) {
		if (ea == null || ea.tipo == null || ea.tipo.isBlank()) return;
		EventosFase.Evento nv = EventosFase.criar(this, ea);
		if (nv == null) return;
		if (nv.bloqueia()) {
			// Substitui (não empilha) o bloqueante atual.
			if (evento != null) evento.cancelar();
			evento = nv;
		} else {
			passivos.add(nv);
		}
	}

	// =====================================================================
	//  ESCOLHA
	// =====================================================================

	private void escolher() {
		ChefeDef.FaseDef f = luta.fase();
		ServerPlayer alvo = luta.cena().alvo();
		if (f == null || f.golpes.isEmpty() || alvo == null) {
			// With no target it retries in 20 ticks. With a target but no usable golpes it waits a
			// full interval.
			espera = alvo == null ? 20 : intervalo();
			return;
		}

		// Garantidos por fase: entram UMA vez, abaixo do limiar.
		double frac = luta.fracaoFase();
		for (String gid : f.golpes) {
			ChefeDef.GolpeDef g = luta.config().def.golpes.get(gid);
			// The add runs only once the threshold is crossed, and it marks the golpe as used even
			// if iniciar fails. So a guaranteed golpe gets one attempt per phase, and a failed one
			// lets the loop try the next.
			if (g != null && g.garantidoAbaixo > 0 && frac < g.garantidoAbaixo && garantidosUsados.add(gid)) {
				if (iniciar(alvo, g, false)) return;
			}
		}

		long agora = agora();
		List<EscolhaGolpe.Candidato> cand = new ArrayList<>();
		List<ChefeDef.GolpeDef> defs = new ArrayList<>();
		// cand and defs are filled in step and skip the same null entries, so the index returned
		// by escolher is valid in defs.
		for (String gid : f.golpes) {
			ChefeDef.GolpeDef g = luta.config().def.golpes.get(gid);
			if (g == null)
				continue;
			// A golpe with no recarga entry counts as ready. Golpes still on recarga stay in the
			// list with pronto false, and EscolhaGolpe decides what to do with them.
			boolean pronto = recargas.getOrDefault(gid, 0L) <= agora;
			cand.add(new EscolhaGolpe.Candidato(gid, g.peso, pronto, g.distMin, g.distMax, g.etiquetas));
			defs.add(g);
		}

		int pick = EscolhaGolpe.escolher(cand, alvo.m_20270_(chefe()),
				leitor.perfil(agora), ultimoGolpe, luta.alea().d());
		if (pick < 0) {
			espera = 20;
			return;
		}
		if (!iniciar(alvo, defs.get(pick), false))
			espera = 10;
	}

	/** Inicia a execução de um golpe. {@code seguimento} = golpe encadeado. */
	boolean iniciar(ServerPlayer alvo, ChefeDef.GolpeDef g, boolean seguimento) {
		if (g == null || alvo == null || chefe() == null)
			return false;
		golpe = new Golpe(g, seguimento, alvo);
		ultimoGolpe = g.id;
		// Recarga escala com o fator da fase e com a fúria.
		double rf = luta.fase() == null ? 1.0 : luta.fase().recargaFator;
		// The recarga counts from the start, so warning and execution use up part of it. For
		// example, recarga 200 with recargaFator 1.5 in fury gives 200 * 1.5 * 0.75 = 225 ticks.
		// It is booked even if the golpe is later interrupted.
		recargas.put(g.id, agora() + Math.round(g.recarga * rf * (furia ? 0.75 : 1.0)));
		golpe.comecar();
		return true;
	}

	/** Força um golpe pelo id, interrompendo o atual. */
	public boolean forcar(String gid) {
		ChefeDef.GolpeDef g = luta.config().def.golpes.get(gid);
		ServerPlayer alvo = luta.cena().alvo();
		if (g == null || alvo == null)
			return false;
		if (golpe != null)
			golpe.encerrar(false);
		golpe = null;
		return iniciar(alvo, g, false);
	}

	public boolean emGolpe() {
		return golpe != null;
	}

	/** Está dando avisos ou executando evento bloqueante. */
	public boolean emAviso() {
		// etapa 0 is the warning stage.
		return (golpe != null && golpe.etapa == 0)
				|| (evento != null && evento.bloqueia());
	}

	public String golpeAtual() {
		return golpe == null ? "" : golpe.definicao.id;
	}

	/** Corta tudo que o chefe está fazendo. */
	void pararTudo() {
		ChefeDesafioEntity b = chefe();
		if (golpe != null)
			golpe.encerrar(false);
		golpe = null;
		if (evento != null)
			evento.cancelar();
		evento = null;
		guias.clear();
		escudoAte = -1L;
		escudo = BigDecimal.ZERO;
		if (b != null) {
			b.definirFlag(1, false); // carregando
			b.definirFlag(2, false); // aberto
			b.definirGolpe("");
			b.definirEscudo(-1F);
			b.setKiCharge(false);
			if (b.meleePadrao() != null)
				b.definirDanoCorpo(b.meleePadrao());
		}
	}

	/** Limpa tudo, inclusive os eventos passivos. */
	void limpar() {
		pararTudo();
		for (EventosFase.Evento p : passivos) p.cancelar();
		passivos.clear();
	}

	/** Contador do painel: o evento bloqueante manda; senão o primeiro passivo com painel. */
	@Nullable
	EventosFase.Painel painel() {
		if (evento != null) return evento.painel();
		for (EventosFase.Evento p : passivos) {
			EventosFase.Painel pn = p.painel();
			if (pn != null) return pn;
		}
		return null;
	}

	// =====================================================================
	//  EVENTOS DA CENA (o LutaChefe repassa pro golpe/fase ativos)
	// =====================================================================

	/** O chefe tomou dano: interrompe a regeneração e repassa ao leitor, golpe e evento. */
	void chefeAtingido(@Nullable ServerPlayer jogador, BigDecimal dano, boolean comBono) {
		ultimoDanoChefe = agora();
		if (regenerando) regenerando = false;
		double fator = dano == null ? 0 : dano.doubleValue();
		leitor.acerto(agora(), comBono, fator);
		if (golpe != null)
			golpe.chefeApanhou(dano);
		if (evento != null)
			evento.chefeApanhou(jogador, dano);
	}

	/** Um ataque do chefe acertou um jogador. */
	public void acertouJogador(ServerPlayer j) {
		if (golpe != null) golpe.acertou(j);
	}

	/** Dano ainda disponível pra um jogador no golpe atual (teto por golpe). */
	public double tetoRestanteDoGolpe(UUID jogador) {
		// With no golpe running there is no cap.
		return golpe == null ? Double.MAX_VALUE
				: golpe.conta.tetoRestante(jogador, luta.ctx().efeitos().justica().tetoPorGolpe());
	}

	/** Conta dano extra contra o teto do golpe atual. */
	public void contarNoGolpe(UUID jogador, double dano) {
		if (golpe != null) golpe.conta.contar(jogador, dano);
	}

	/** Golpes geométricos (tudo menos disco, investida e agarrão) cancelam o projétil. */
	public boolean cancelaProjetil() {
		return golpe != null && golpe.geometrico();
	}

	/** Num golpe "disco", o projétil que nasce passa a ser guiado até o alvo. */
	public void projetilNasceu(AbstractKiProjectile p) {
		if (golpe != null && "disco".equals(golpe.definicao.tipo) && golpe.alvo != null) {
			// TTL curto (60 ticks): a guia sempre persegue a posição atual do alvo.
			guias.add(new Guia(p.m_20148_(), golpe.alvo.m_20148_(), agora() + 60L,
					Math.max(0.6, p.m_20184_().m_82553_())));
		}
	}

	// ---- escudo de quebra ---------------------------------------------

	/** Dano no chefe: o evento ou a barreira absorvem primeiro.
	 *  {@code true} = o dano foi absorvido. */
	public boolean absorverNoEscudo(BigDecimal d) {
		// The active event gets first claim on the damage. When the barrier takes the hit, true is
		// returned even if d exceeds what was left, so the excess is not passed on.
		if (evento != null && evento.absorver(d)) return true;
		if (escudoAte < 0 || escudo.signum() <= 0 || d == null) return false;
		escudo = escudo.subtract(d).max(BigDecimal.ZERO);
		// Meter fraction, e.g. 250 left of 1000 gives 0.25. escudoMax is at least 1, and the 1e-9
		// only adds a second guard.
		chefe().definirEscudo((float) Math.max(0, escudo.doubleValue() / Math.max(1e-9, escudoMax.doubleValue())));
		if (escudo.signum() <= 0) quebrouEscudo();
		return true;
	}

	private void tickEscudo() {
		// Strictly greater: the barrier still holds on the tick escudoAte itself.
		if (escudoAte >= 0 && agora() > escudoAte) {
			escudoAte = -1L;
			escudo = BigDecimal.ZERO;
			chefe().definirEscudo(-1F);
		}
	}

	/** Liga a barreira: absorve até zerar (quebra + atordoa) ou até a duração
	 *  acabar (mínimo de 20 ticks). */
	public void ligarEscudo(BigDecimal valor, int ticks) {
		// The floor of 1 keeps the meter division above zero even for a tiny or zero valor.
		escudoMax = valor.max(BigDecimal.ONE);
		escudo = escudoMax;
		escudoAte = agora() + Math.max(20, ticks);
		chefe().definirEscudo(1F);
	}

	/**
	 * Breaking ends the running golpe through janelaLivre and leaves the boss stunned and open for
	 * 60 ticks.
	 */
	private void quebrouEscudo() {
		escudoAte = -1L;
		ChefeDesafioEntity b = chefe();
		b.definirEscudo(-1F);
		atordoar(b, 60);
		janelaLivre(60);
		Sons.tocar(luta.ctx(), b.m_20182_(), "dragonminez:block3", 1.2F, 0.8F);
		luta.cena().cue(Deixas.chefe("quebra", b, 60, Deixas.json("escudo", 1)));
	}

	/** Abre uma janela livre: encerra o golpe e deixa o chefe aberto. */
	void janelaLivre(int ticks) {
		ChefeDesafioEntity b = chefe();
		if (golpe != null) { golpe.encerrar(false); golpe = null; }
		b.definirFlag(2, true); // aberto
		luta.cena().cue(Deixas.chefe("aberto", b, ticks, ""));
		luta.abertoAte(agora() + ticks);
		// The 10 extra ticks keep a new golpe from starting right as the window closes. Taking the
		// max never shortens a longer wait already in place.
		espera = Math.max(espera, ticks + 10); // sem golpe por cima da janela
	}

	static void atordoar(LivingEntity e, int ticks) {
		// STUN e quebra de postura; falha na quebra de postura é ignorada.
		e.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), ticks, 0, false, false, true));
		try {
			ChampionsPostureService.breakPosture(e);
		} catch (RuntimeException ignored) {}
	}

	// =====================================================================
	//  PASSIVAS (regeneração, teleporte)
	// =====================================================================

	private void passivas(ChefeDesafioEntity b) {
		ChefeDef.FaseDef f = luta.fase();
		if (f == null)
			return;
		long agora = agora();
		for (ChefeDef.PassivaDef p : f.passivas) {
			if ("regenerar".equals(p.tipo)) {
				// Heals on ticks that are multiples of 20, once the phase has gone p.apos ticks
				// without damage and is below 0.999 health. The cue fires once per streak; taking
				// damage ends the streak in chefeAtingido.
				if (agora - ultimoDanoChefe >= p.apos && luta.fracaoFase() < 0.999 && agora % 20 == 0) {
					if (!regenerando) {
						regenerando = true;
						luta.cena().cue(Deixas.chefe("regenera", b, 20, ""));
					}
					luta.curar(p.porSegundo);
				}
			} else if ("teleporte".equals(p.tipo)) {
				if (golpe != null || agora < proximoTeleporte)
					continue; // nunca no meio de um golpe
				// The next time is drawn before the checks, so a skipped attempt (no target,
				// blocked spot) waits a full new interval.
				proximoTeleporte = agora + entre(p.intervaloMin, p.intervaloMax);
				ServerPlayer alvo = luta.cena().alvo();
				if (alvo == null)
					continue;
				// Destination is a random point at distance p.distancia around the target, raised
				// 2.5 in 30% of cases.
				double t = luta.alea().d() * Math.PI * 2;
				Vec3 dest = alvo.m_20182_().m_82520_(Math.cos(t) * p.distancia,
						luta.alea().chance(0.3) ? 2.5 : 0.0, Math.sin(t) * p.distancia);
				if (!Geo.livre(luta.ctx().nivel(), dest))
					continue;
				Vec3 origem = b.m_20182_();
				b.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
				b.m_21391_(alvo, 360, 360);
				Sons.tocar(luta.ctx(), dest, "dragonminez:tp_short", 1.0F, 1.2F);
				luta.cena().cue(Deixas.golpe("teleporte", b, origem, dest, 0,
						4, luta.config().cor, false));
			}
		}
	}

	/** Guia os discos vivos em direção ao alvo (curva rasa). Solta a guia quando
	 *  o disco ou o alvo somem, no TTL, ou quando o alvo esquivou há menos de 20 ticks. */
	private void tickGuias() {
		if (guias.isEmpty()) return;
		long agora = agora();
		Iterator<Guia> it = guias.iterator();
		while (it.hasNext()) {
			Guia gu = it.next();
			Entity e = luta.ctx().nivel().m_8791_(gu.id());
			ServerPlayer alvo = luta.ctx().nivel().m_7654_().m_6846_().m_11259_(gu.alvo());
			// The guide is dropped when the target evaded in the last 20 ticks, so a dodge is not
			// undone by the curve.
			if (e == null || !e.m_6084_() || agora > gu.ate() || alvo == null
					|| agora - Evasivos.ultimo(alvo) < 20L) { it.remove(); continue; }
			Vec3 centro = alvo.m_20182_().m_82520_(0, alvo.m_20206_() * 0.5, 0);
			Vec3 em = centro.m_82546_(e.m_20182_());
			if (em.m_82556_() < 1.0E-4) continue;
			// Inércia + aceleração rasa em direção ao alvo → a curva vem.
			Vec3 des = e.m_20184_().m_82490_(0.82).m_82549_(em.m_82541_().m_82490_(gu.vel() * 0.18));
			if (des.m_82556_() > 1.0E-6) des = des.m_82541_().m_82490_(gu.vel()); // velocidade constante
			e.m_20256_(des);
			e.f_19864_ = true;
			e.f_19812_ = true;
		}
	}

	/** Olho do corpo — de onde a geometria parte. */
	static Vec3 olho(LivingEntity b) {
		return b.m_20182_().m_82520_(0, b.m_20206_() * 0.75, 0);
	}

	// =====================================================================
	//  GOLPE EM EXECUÇÃO
	// =====================================================================

	final class Golpe {

		final ChefeDef.GolpeDef definicao;
		final boolean seguimento;
		final int aviso;
		final int exec;
		final int janela;
		final int perfeita;
		@Nullable final ServerPlayer alvo;

		int t;                    // ticks desde o início do golpe
		int etapa;                // 0 = aviso, 1 = execução, 2 = janela
		long tExec;

		Vec3 fixo;                // onde o chefe fica durante o golpe
		Vec3 olhoIni;             // origem da geometria
		Vec3 ponto;               // ponto-alvo do golpe
		Vec3 dir;                 // direção do golpe
		double largura;

		final List<Impacto> impactos = new ArrayList<>();
		final Set<UUID> emPerigo = new LinkedHashSet<>(); // estava na geometria (perto dela)
		final Set<UUID> atingidos = new HashSet<>();       // tomou dano deste golpe

		boolean nativo;           // usou a skill nativa
		boolean interrompido;
		boolean caught;           // prendeu o alvo (doce/agarrão)
		BigDecimal danoNaCarga = BigDecimal.ZERO; // dano recebido durante a carga (interromper)
		long presoAte;
		final Set<UUID> presos = new HashSet<>();
		final ContaGolpe conta = new ContaGolpe(); // teto de dano + acertos por jogador
		int tFimJanela = Integer.MAX_VALUE;       // tick em que a janela fecha
		boolean comboNativo;                       // startCombo pegou
		int comboTimer;
		long impactoInvestida = -1;                // tick do toque da investida/agarrão
		int disparos;

		Golpe(ChefeDef.GolpeDef g, boolean seguimento, @Nullable ServerPlayer alvo) {
			this.definicao = g;
			this.seguimento = seguimento;
			this.alvo = alvo;
			int tier = luta.ctx().tier();
			double fator = luta.ctx().corrida().ajustes().fator("avisos.fator")
					* (luta.fase() == null ? 1.0 : luta.fase().avisoFator);
			// Seguimento usa o aviso do próprio golpe (mínimo 18); senão o aviso do tier.
			int avisoBase = seguimento ? Math.max(18, g.aviso)
					: DsTempos.aviso(luta.ctx().altos(), tier, g.aviso, fator);
			// Rajada: o aviso nunca fica abaixo do piso de queda da justiça.
			aviso = "rajada".equals(g.tipo)
					? Math.max(avisoBase, luta.ctx().efeitos().justica().avisoQueda()) : avisoBase;
			// exec is at least 1 tick.
			exec = Math.max(1, g.execucao);
			// A negative recuperacao means the tier default is used.
			janela = g.recuperacao >= 0 ? g.recuperacao : DsTempos.janela(luta.ctx().altos(), tier);
			perfeita = DsTempos.perfeita(luta.ctx().altos(), tier);
		}

		/** Disco, investida e agarrão não são geométricos. */
		boolean geometrico() {
			return !("disco".equals(definicao.tipo) || "investida".equals(definicao.tipo)
					|| "agarrao".equals(definicao.tipo));
		}

		DBSagasEntity.KiSkillType skill() {
			// Unknown names give null, and the golpe runs without a native skill or combo.
			try {
				return definicao.skill == null || definicao.skill.isBlank() ? null
						: DBSagasEntity.KiSkillType.valueOf(definicao.skill);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

		DBSagasEntity.ComboType combo() {
			try {
				return definicao.combo == null || definicao.combo.isBlank() ? null
						: DBSagasEntity.ComboType.valueOf(definicao.combo);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

		int cor() {
			return definicao.cor == null || definicao.cor.isBlank() ? 0xFFB547
					: ChefeDef.cor(definicao.cor, 0xFFB547);
		}

		void comecar() {
			ChefeDesafioEntity b = chefe();
			b.controleExterno(true);
			b.m_21573_().m_26573_(); // para a navegação
			b.definirGolpe(definicao.id);
			b.definirFlag(1, true);  // carregando
			b.definirFlag(2, false); // aberto
			fixo = b.m_20182_();
			olhoIni = olho(b);
			Vec3 centroAviso;
			if (alvo != null)
				centroAviso = alvo.m_20182_();
			else
				centroAviso = fixo.m_82549_(b.m_20154_().m_82490_(8.0)); // sem alvo: à frente
			ponto = Geo.chao(luta.ctx().nivel(), centroAviso, 6);
			dir = alvo != null ? centroAviso.m_82520_(0, 0.9, 0).m_82546_(olhoIni).m_82541_() : b.m_20154_();
			largura = definicao.largura > 0 ? definicao.largura : Math.max(1.4, definicao.tamanho * 1.6);

			b.m_7618_(EntityAnchorArgument.Anchor.EYES, centroAviso.m_82520_(0, 0.9, 0));

			int avPorImpacto = aviso;
			switch (definicao.tipo) {
				case "feixe", "raio", "doce" -> {
					// Linha do olho até além do alvo; um impacto por repetição.
					Vec3 fim = olhoIni.m_82549_(dir.m_82490_(Math.max(12, Math.min(Math.max(16, definicao.distMax),
							(alvo == null ? 10f : alvo.m_20270_(b)) + 10f))));
					ponto = fim;
					// The beam lands 3 ticks after the warning ends and the other line types land
					// after 2. quantidade 0 adds no impacts at all.
					int fraco = "feixe".equals(definicao.tipo) ? 3 : 2;
					for (int k = 0; k < definicao.quantidade; k++)
						impactos.add(new Impacto(agora() + aviso + fraco + (long) k * definicao.intervalo,
								olhoIni, fim, largura / 2, "linha"));
					avisar("linha", olhoIni, fim, largura, aviso + fraco);
				}
				case "bola" -> {
					// Tempo de voo pela velocidade do ki, entre 6 e 40 ticks.
					int voo = (int) Math.max(6, Math.min(40, Math.round(
							olhoIni.m_82554_(ponto) / Math.max(0.3, b.getKiBlastSpeed()
									* (definicao.velocidade > 0 ? definicao.velocidade : 0.7)))));
					impactos.add(new Impacto(agora() + aviso + voo, ponto, ponto, definicao.raio, "circulo"));
					avisar("bola", olhoIni.m_82520_(0, 2, 0), ponto, definicao.raio, aviso + voo);
				}
				case "rajada" -> {
					// Between 1 and 3 shots. Only the first lands on the target point; the others
					// fall in a ring between 0.6 and 1.0 of espalhar.
					int n = Math.max(1, Math.min(3, definicao.quantidade));
					for (int k = 0; k < n; k++) {
						// Cada tiro cai num ponto diferente em volta do alvo.
						Vec3 p = k == 0 ? ponto : Geo.chao(luta.ctx().nivel(),
								Geo.polar(ponto, luta.alea().d() * Math.PI * 2,
										luta.alea().entre(definicao.espalhar * 0.6, definicao.espalhar)), 6);
						// Shots are at least 2 ticks apart. Each gets its own warning id so the
						// warnings do not overwrite one another.
						long t = agora() + aviso + (long) k * Math.max(2, definicao.intervalo);
						impactos.add(new Impacto(t, p, p, definicao.raio, "circulo"));
						avisarId(definicao.id + "_" + k, "circulo", p, p, definicao.raio, (int) (t - agora()));
					}
				}
				case "area" -> {
					Vec3 c = fixo;
					// Uses the current phase's form; with no phase it uses the empty-name form.
					if (luta.config().def.forma(luta.fase() == null ? "" : luta.fase().forma).gigante)
						c = c.m_82549_(Geo.dirH(fixo, ponto).m_82490_(2.5)); // o gigante pisa à frente do corpo
					c = Geo.chao(luta.ctx().nivel(), c, 6);
					impactos.add(new Impacto(agora() + aviso, c, c, definicao.raio, "circulo"));
					avisar(definicao.forma.equals("circulo") ? "circulo" : "anel", c, c,
							definicao.raio, aviso);
				}
				case "cone" -> {
					impactos.add(new Impacto(agora() + aviso, fixo,
							fixo.m_82549_(Geo.dirH(fixo, ponto).m_82490_(definicao.alcance)), definicao.alcance, "cone")
									.graus(definicao.cone));
					avisar("cone", fixo, fixo.m_82549_(Geo.dirH(fixo, ponto).m_82490_(definicao.alcance)),
							definicao.alcance, aviso, "angulo", (int) definicao.cone);
				}
				case "zanzoken" -> {
					// Teleporte curto por trás do alvo.
					Vec3 atras = alvo == null ? new Vec3(1, 0, 0)
							: alvo.m_20154_().m_82542_(1, 0, 1);
					// When the horizontal part is nearly zero (target looking straight up or
					// down), the fixed axis stands in.
					if (atras.m_82556_() < 1.0E-4) atras = new Vec3(1, 0, 0);
					Vec3 dest = Geo.chao(luta.ctx().nivel(), centroAviso.m_82546_(atras.m_82541_().m_82490_(1.6)), 4);
					ponto = dest;
					impactos.add(new Impacto(agora() + aviso, dest, dest, Math.max(2.0, definicao.raio), "circulo"));
					avisar("circulo", dest, dest, Math.max(2.0, definicao.raio), aviso);
					b.definirFlag(16, true); // zanzoken em preparo
					Sons.tocar(luta.ctx(), fixo, "dragonminez:zanzoken", 1.0F, 1.0F);
				}
				case "investida", "agarrao" -> {
					// The investida reach is at least 6; the agarrão uses alcance as is.
					double alc = "agarrao".equals(definicao.tipo) ? definicao.alcance : Math.max(definicao.alcance, 6);
					avisar("agarrao".equals(definicao.tipo) ? "cone" : "linha", fixo,
							fixo.m_82549_(Geo.dirH(fixo, ponto).m_82490_(alc)),
							"agarrao".equals(definicao.tipo) ? alc : largura, aviso,
							"angulo", (int) definicao.cone);
				}
				case "barreira", "pose" -> {
					// Carrega parado, com aviso em volta do chefe.
					avisar("circulo", fixo, fixo, 2.5, aviso);
					b.setKiCharge(true);
				}
				default -> avisar(definicao.forma, fixo, ponto, definicao.raio, aviso);
			}

			Sons.tocar(luta.ctx(), b.m_20182_(), definicao.som, 1.2F, 1.0F);
			if (definicao.fala != null && !definicao.fala.isBlank())
				luta.cena().cue(Deixas.chefe("fala", b, 50,
						Deixas.json("chave", definicao.fala)));

			// Dano do projétil nativo: com a justiça ligada não entra o multiplicador de dano.
			double multPV = luta.ctx().efeitos().justica().ligado() ? 1.0 : luta.multDano();
			b.danoProjetil(luta.config().ki.multiply(
					BigDecimal.valueOf(Math.max(0.05, definicao.dano * luta.config().fatorDano * multPV))));

			// Skill nativa quando o golpe declara uma.
			DBSagasEntity.KiSkillType sk = skill();
			switch (definicao.tipo) {
				case "feixe", "raio", "doce", "bola" -> {
					if (sk != null)
						nativo = b.lancarNativo(sk, definicao.tamanho, cor(), cor(), aviso);
					if (!nativo)
						b.setKiCharge(true); // sem nativo: carga visual na preparação
				}
				case "rajada", "disco" -> b.setKiCharge(true); // carga visual
				default -> {
				}
			}

			// Marks who is in danger before a zero warning can run the execution on this same
			// tick.
			emPerigo(); // marca quem estava na geometria logo no começo
			if (aviso <= 0)
				entrarExec();
		}

		private void avisar(String forma, Vec3 de, Vec3 ate, double raio, int ticks, Object... extras) {
			avisarId(definicao.id, forma, de, ate, raio, ticks, extras);
		}

		private void avisarId(String id, String forma, Vec3 de, Vec3 ate, double raio, int ticks, Object... extras) {
			// Linha usa a largura do golpe como tamanho; as demais formas, o raio.
			luta.cena().cue(Deixas.aviso(id, chefe(), de, ate, raio,
					ticks, cor(), forma, forma.equals("linha") ? largura : raio, perfeita, definicao.chaveNome(), definicao.tipo,
					false, extras));
		}

		private void emPerigo() {
			for (ServerPlayer p : luta.cena().jogadores()) {
				// Golpes with no impacts yet (investida, agarrão, barrier, pose, disco before
				// firing) use distance to the boss: max(alcance, raio) plus 4.
				if (impactos.isEmpty()) {
					if (p.m_20270_(chefe()) <= Math.max(definicao.alcance, definicao.raio) + 4)
						emPerigo.add(p.m_20148_());
					continue;
				}
				for (Impacto im : impactos) {
					if (im.pega(p.m_20182_(), 4)) {
						emPerigo.add(p.m_20148_());
						break;
					}
				}
			}
		}

		// =================================================================

		void tick() {
			t++;
			ChefeDesafioEntity b = chefe();
			if (b == null)
				return;
			// Impacts are judged after the stage tick, in every stage including the window.
			if (etapa == 0)
				tickAviso(b);
			else if (etapa == 1)
				tickExec(b);
			else if (t >= tFimJanela)
				encerrar(true);
			julgarImpactos();
		}

		/** Congela o chefe no lugar, olhando pro ponto nos golpes geométricos. */
		private void segurar(ChefeDesafioEntity b) {
			b.m_21573_().m_26573_();
			// Snaps back only beyond a small offset (0.09), so minor drift is left alone.
			if (fixo != null && b.m_20182_().m_82557_(fixo) > 0.09)
				b.m_7678_(fixo.f_82479_, fixo.f_82480_, fixo.f_82481_, b.m_146908_(), b.m_146909_());
			b.m_20256_(Vec3.f_82478_);
			if (geometrico() && ponto != null) {
				// Clears the target so the boss keeps facing the aimed point instead of turning to
				// follow a player.
				b.m_6710_(null);
				b.m_7618_(EntityAnchorArgument.Anchor.EYES, ponto);
			}
		}

		// ---- aviso ------------------------------------------------------

		private void tickAviso(ChefeDesafioEntity b) {
			// The investida is not held in place during the warning.
			if (!"investida".equals(definicao.tipo))
				segurar(b);
			if (t % 5 == 0)
				emPerigo();

			// Interrompível: dano na carga além da fração da vida da fase → cancela e abre a janela.
			if (("bola".equals(definicao.tipo) || "pose".equals(definicao.tipo))
					&& definicao.interromper > 0
					&& danoNaCarga.compareTo(luta.vidaFaseMax()
							.multiply(BigDecimal.valueOf(definicao.interromper))) >= 0) {
				interromper(b);
				return;
			}
			if (t >= aviso)
				entrarExec();
		}

		// ---- execução ---------------------------------------------------

		private void entrarExec() {
			ChefeDesafioEntity b = chefe();
			etapa = 1;
			tExec = agora();
			b.definirFlag(1, false); // carregando
			// A native skill keeps its own charge visual running.
			if (!nativo)
				b.setKiCharge(false);
			switch (definicao.tipo) {
				case "investida" -> investir(b);
				case "agarrao" -> agarrar(b);
				case "zanzoken" -> {
					b.definirFlag(16, false);
					b.m_6021_(ponto.f_82479_, ponto.f_82480_, ponto.f_82481_);
					if (alvo != null) b.m_21391_(alvo, 360, 360);
					// The hold point moves along, so segurar keeps the boss at the teleport spot.
					fixo = ponto;
					Sons.tocar(luta.ctx(), ponto, "dragonminez:champions_zanzoken_tight", 1.0F, 1.0F);
				}
				case "barreira" -> {
					// Example: a total life of 50000 with escudoFracao 0.1 gives a 5000-point
					// barrier.
					ligarEscudo(luta.config().vidaTotal
							.multiply(BigDecimal.valueOf(definicao.escudoFracao)), definicao.duracao);
					Sons.tocar(luta.ctx(), b.m_20182_(), "dragonminez:aura_start", 1.0F, 1.3F);
				}
				case "pose" -> poseCompleta();
				default -> {
				}
			}
			luta.cena().cue(Deixas.golpe(definicao.id, b, olho(b), ponto, definicao.tamanho,
					exec, cor(), false));
			Sons.tocar(luta.ctx(), b.m_20182_(), definicao.somExec, 1.2F, 1.0F);
		}

		private void tickExec(ChefeDesafioEntity b) {
			int tg = (int) (agora() - tExec);
			switch (definicao.tipo) {
				case "disco" -> {
					// Um disparo a cada intervalo; cada um é julgado pela ETA até o alvo.
					segurar(b);
					// Fires one shot every intervalo ticks of execution, up to quantidade shots.
					if (disparos < definicao.quantidade && tg % Math.max(1, definicao.intervalo) == 0) {
						DBSagasEntity.KiSkillType k = skill();
						if (alvo != null) b.m_21391_(alvo, 360, 360); // mira fresca
						if (k != null && alvo != null) {
							b.setSkillColors(cor(), cor());
							SkillManager.execute(k.getId(), b, alvo);
						}
						double vel = Math.max(0.6, b.getKiBlastSpeed() * 1.2);
						// The ETA is distance over speed, limited to 1 to 30 ticks. For example,
						// 12 blocks at 1.2 gives 10 ticks.
						long ttl = agora() + Math.max(1L, Math.min(30L,
								Math.round((alvo == null ? 10 : alvo.m_20270_(b)) / vel)));
						impactos.add(new Impacto(ttl, null, null, 0, "projetil"));
						disparos++;
					}
				}
				case "investida" -> tickCombo(b, tg);
				case "agarrao" -> tickPreso(b);
				default -> segurar(b);
			}
			boolean todosJulgados = impactos.stream().allMatch(im -> im.julgado);
			// The window opens only after the execution time has passed, every impact is judged,
			// any hold is over, and a native combo has finished or overrun exec by 20 ticks.
			boolean totSify = tg >= exec && todosJulgados
					&& (!caught || agora() >= presoAte)
					&& (!comboNativo || !b.isComboing() || tg >= exec + 20);
			if ("disco".equals(definicao.tipo) && disparos < definicao.quantidade)
				totSify = false;
			if (totSify)
				abrirJanela(b);
		}

		// ---- impactos ---------------------------------------------------

		private void julgarImpactos() {
			long agora = agora();
			for (Impacto im : impactos) {
				if (im.julgado || agora < im.t)
					continue;
				if ("projetil".equals(im.forma)) {
					// Julgado 6 ticks após a ETA: sem acerto no alvo em perigo = esquiva.
					if (agora < im.t + 6)
						continue;
					im.julgado = true;
					if (alvo != null && !atingidos.contains(alvo.m_20148_())
							&& emPerigo.contains(alvo.m_20148_()))
						esquiva(alvo, im.t);
					continue;
				}
				im.julgado = true;
				ChefeDesafioEntity b = chefe();
				// Som de impacto só em área e bola; rajada só com o som de queda ligado.
				String som = definicao.tipo.equals("area") || definicao.tipo.equals("bola")
						? "dragonminez:ki_explosion_impact" : "";
				if ("rajada".equals(definicao.tipo) && luta.ctx().efeitos().justica().sonsQueda())
					som = "dragonminez:desafios.rajada_impacto";
				Sons.tocar(luta.ctx(), im.de, som, 1.0F, 1.0F);
				luta.cena().cue(Deixas.golpe(definicao.id, b, im.de, im.ate, im.raio, 8, cor(), true));
				for (ServerPlayer p : luta.cena().jogadores()) {
					// esquiva removes the player from emPerigo, so a dodge counts once per golpe
					// even across several impacts.
					if (!im.pega(p.m_20182_(), 0)) {
						if (emPerigo.contains(p.m_20148_()) && !atingidos.contains(p.m_20148_())
								&& impactos.stream().noneMatch(o -> !o.julgado && o.pega(p.m_20182_(), 4)))
							esquiva(p, im.t);
						continue;
					}
					boolean primeira = atingidos.add(p.m_20148_());
					// Multihit: reacerta a cada impacto; rajada limitada por acertos por jogador.
					boolean repete = definicao.quantidade > 1
							&& (!"rajada".equals(definicao.tipo) || conta.podeAcertar(
									p.m_20148_(), luta.ctx().efeitos().justica().acertosPorRajada()));
					if (primeira || repete) acertar(p, im);
				}
			}
		}

		private void acertar(ServerPlayer p, Impacto im) {
			double dano = definicao.dano;
			// Dano limitado pelo teto por golpe de cada jogador.
			double restante = conta.tetoRestante(p.m_20148_(),
					luta.ctx().efeitos().justica().tetoPorGolpe());
			// Written as a negation so a NaN remainder also stops the hit.
			if (!(restante > 0)) return;
			double aplicado = luta.cena().ferirComTeto(p, dano, definicao.tipo, restante);
			conta.contar(p.m_20148_(), aplicado);
			if (definicao.atordoa > 0)
				luta.cena().atordoar(p, definicao.atordoa);
			if (definicao.empurra > 0) {
				p.m_20256_(Geo.dirH(im.de, p.m_20182_()).m_82490_(definicao.empurra).m_82520_(0, 0.35, 0));
				p.f_19864_ = true;
			}
			if ("doce".equals(definicao.tipo)) {
				int ok = luta.cena().atordoar(p, Math.max(20, definicao.preso));
				// Only a stun that actually took counts as a catch, which is what allows the
				// follow-up.
				if (ok > 0) {
					luta.cena().cue(Deixas.golpe("doce", p, p.m_20182_(), p.m_20182_(), 1, ok, 0xFF7AD9, false));
					caught = true;
				}
			}
		}

		/** Estava em perigo e não foi ferido: conta a esquiva (perfeita se dentro da janela). */
		private void esquiva(ServerPlayer p, long tHit) {
			boolean perfeita = luta.cena().esquivouEm(p, tHit, this.perfeita);
			emPerigo.remove(p.m_20148_());
			luta.cena().cue(Deixas.esquiva(perfeita, p));
			if (perfeita) {
				luta.ctx().pontuacao().perfeita(p.m_20148_());
				leitor.esquiva(agora());
				Bencaos.esquivaPerfeita(luta.ctx().corrida(), p);
			}
		}

		// ---- janela -----------------------------------------------------

		private void abrirJanela(ChefeDesafioEntity b) {
			if (etapa >= 2)
				return;
			etapa = 2;
			// tFimJanela counts on this golpe's own t, while abertoAte uses the fight clock. An
			// interruption adds 20 ticks to both.
			tFimJanela = t + janela + (interrompido ? 20 : 0); // interrompido: mais 1s
			// Devolve o dano de corpo padrão.
			if (b.meleePadrao() != null)
				b.definirDanoCorpo(b.meleePadrao());
			b.setKiCharge(false);
			b.definirFlag(2, true); // aberto
			luta.abertoAte(agora() + janela + (interrompido ? 20 : 0));
			luta.cena().cue(Deixas.fimGolpe(definicao.id, b, janela, 0xFFF4D6));
			luta.cena().cue(Deixas.chefe("aberto", b, janela, ""));
			// Prendeu o alvo → encadeia o golpe de seguimento ali mesmo.
			if (definicao.seguir != null && !definicao.seguir.isBlank()
					&& caught && alvo != null && alvo.m_6084_()) {
				ChefeDef.GolpeDef fu = luta.config().def.golpes.get(definicao.seguir);
				if (fu != null) {
					// encerrar(false) never clears golpe or resets espera, so golpe is cleared
					// here by hand. The follow-up then replaces the window that was just opened;
					// it starts with seguimento set, so its warning is the golpe's own, at least
					// 18 ticks.
					encerrar(false);
					golpe = null;
					iniciar(alvo, fu, true);
				}
			}
		}

		private void interromper(ChefeDesafioEntity b) {
			interrompido = true;
			if (b.isCasting())
				b.stopCasting();
			b.setKiCharge(false);
			b.definirFlag(1, false); // carregando
			for (Impacto im : impactos)
				im.julgado = true;
			luta.cena().cue(Deixas.objetivo("interrompido", b, b.m_20182_(), 30, cor(),
					Deixas.json("golpe", definicao.id)));
			atordoar(b, 60);
			Sons.tocar(luta.ctx(), b.m_20182_(), "dragonminez:ki_explosion_impact", 1.4F, 1.0F);
			// Only an interrupted bola hurts the boss itself.
			if ("bola".equals(definicao.tipo))
				luta.ferirChefe(0.05); // a bola explode no próprio chefe
			// quem estava em perigo pontua o objetivo
			for (UUID id : emPerigo)
				luta.ctx().pontuacao().objetivo(id);
			etapa = 1;
			// Backdating the execution start by exec makes the execution clock read as already
			// finished. Setting etapa to 1 first means the window opens exactly as it would after
			// a normal execution.
			tExec = agora() - exec; // dá a execução como concluída
			abrirJanela(b);
		}

		private void poseCompleta() {
			// Buff temporário no slot "outgoing" das outras unidades vivas.
			int seg = Math.max(1, definicao.duracao / 20);
			for (DsUnidade u : luta.ctx().unidades()) {
				// Skips the boss itself and dead units.
				if (u.entidade() == chefe() || !u.viva())
					continue;
				luta.ctx().efeitos().efeito(u.entidade(), "pose_" + definicao.id, "outgoing", 1.0 + definicao.bonus, seg);
			}
			luta.cena().anunciar("dsc.anuncio.pose", 2, "");
		}

		// =================================================================
		//  INVESTIDA / COMBO
		// =================================================================

		private void investir(ChefeDesafioEntity b) {
			DBSagasEntity.ComboType combo = combo();
			if (alvo == null)
				return;
			// Perto o bastante: arranca até encostar no alvo.
			if (alvo.m_20270_(b) <= definicao.alcance + 2.5) {
				Vec3 fora = b.m_20182_().m_82546_(alvo.m_20182_()).m_82542_(1, 0, 1);
				if (fora.m_82556_() < 1.0E-4)
					fora = new Vec3(1, 0, 0);
				Vec3 destino = alvo.m_20182_().m_82549_(fora.m_82541_().m_82490_(1.4));
				if (Geo.livre(luta.ctx().nivel(), destino)) {
					Vec3 origem = b.m_20182_();
					b.m_6021_(destino.f_82479_, destino.f_82480_, destino.f_82481_);
					luta.cena().cue(Deixas.golpe("arrancada", b, origem, destino, 0, 4, cor(), false));
					Sons.tocar(luta.ctx(), destino, "dragonminez:tp_short", 1.0F, 1.1F);
				}
			}
			b.m_21391_(alvo, 360, 360);
			b.m_6710_(alvo);
			if (combo == null) {
				// sem combo: um toque só, agora
				impactoInvestida = agora();
				return;
			}
			// Dano de corpo travado pela mitigação do alvo e repartido entre os acertos do combo.
			int acertos = definicao.acertos > 0 ? definicao.acertos : acertosDoCombo(combo);
			DsJustica jt = luta.ctx().efeitos().justica();
			// With justiça on, its floor, cap and defence apply and multDano does not; with it
			// off, fixed bounds of 0.04 and 0.35 apply.
			b.definirDanoCorpo((jt.ligado()
					? Mitigacao.travar(alvo,
							luta.config().golpe.multiply(
									BigDecimal.valueOf(definicao.dano * luta.config().fatorDano)),
							jt.piso(), jt.tetoGolpe(),
							jt.defesaDoPortao() ? Mitigacao.portao(alvo, true) : Mitigacao.de(alvo))
					: Mitigacao.travar(alvo,
							luta.config().golpe.multiply(BigDecimal.valueOf(
									definicao.dano * luta.config().fatorDano * luta.multDano())),
							0.04, 0.35))
					.divide(BigDecimal.valueOf(Math.max(1, acertos)), MathContext.DECIMAL64));
			impactoInvestida = agora() + 2;
			b.startCombo(combo.getId());
			// Counts as native only if startCombo actually started a combo.
			comboNativo = b.isComboing();
			comboTimer = 0;
		}

		private int acertosDoCombo(DBSagasEntity.ComboType c) {
			return switch (c) {
				case BASIC -> 3;
				case AIR, KI_CHARGE_ATTACK -> 2;
				case METEOR_COMBINATION -> 7;
				case RAPID_KICKS -> 9;
				default -> 1;
			};
		}

		private void tickCombo(ChefeDesafioEntity b, int tg) {
			DBSagasEntity.ComboType combo = combo();
			if (alvo == null)
				return;
			// Combo nativo avança pelo timer da entidade; senão pelo nosso, até o fim da execução.
			if (comboNativo) {
				if (b.isComboing())
					ComboManager.handleCombo(b, alvo, b.getComboId(), ++b.comboTimer);
			} else if (combo != null && tg < exec) {
				comboTimer++;
				ComboManager.handleCombo(b, alvo, combo.getId(), comboTimer);
			}
			luta.ctx().efeitos().limitarAtordoamento(alvo);
			// 8 ticks após o toque: alvo em perigo e não atingido esquivou.
			if (impactoInvestida >= 0 && agora() >= impactoInvestida + 8) {
				if (alvo != null && !atingidos.contains(alvo.m_20148_())
						&& emPerigo.contains(alvo.m_20148_()))
					esquiva(alvo, impactoInvestida);
				impactoInvestida = -1;
			}
		}

		// =================================================================
		//  AGARRÃO
		// =================================================================

		private void agarrar(ChefeDesafioEntity b) {
			// The touch time is reused so the dodge check uses the agarrão's moment.
			impactoInvestida = agora(); // reaproveita o slot de "hora do toque"
			Vec3 dirBoss = Geo.dirH(b.m_20182_(), ponto);
			for (ServerPlayer p : luta.cena().jogadores()) {
				if (!Geo.noCone(p.m_20182_(), b.m_20182_(), dirBoss, definicao.cone, definicao.alcance)) {
					if (emPerigo.contains(p.m_20148_()))
						esquiva(p, impactoInvestida);
					continue;
				}
				presos.add(p.m_20148_());
				atingidos.add(p.m_20148_());
				caught = true;
			}
			// The hold lasts at least 10 ticks and 40 by default.
			presoAte = agora() + Math.max(10, definicao.preso > 0 ? definicao.preso : 40);
			// Prendeu: esquivas do alvo são ignoradas durante a pegada.
			if (caught)
				Evasivos.ignorar(alvo, (int) (presoAte - agora()) + 4);
		}

		private void tickPreso(ChefeDesafioEntity b) {
			segurar(b);
			if (!caught)
				return;
			long agora = agora();
			// Segura o jogador à frente do chefe e fere por pulso; no fim, solta com empurrão.
			Vec3 pos = b.m_20182_().m_82549_(b.m_20154_().m_82542_(1, 0, 1).m_82541_()
					.m_82490_(b.m_20205_() * 0.5 + 0.9)).m_82520_(0, Math.min(b.m_20206_() * 0.55, 6.0), 0);
			for (UUID id : presos) {
				ServerPlayer p = luta.ctx().nivel().m_7654_().m_6846_().m_11259_(id);
				if (p == null || !p.m_6084_())
					continue;
				if (agora >= presoAte) {
					p.m_20256_(Geo.dirH(b.m_20182_(), p.m_20182_()).m_82490_(1.1).m_82520_(0, 0.4, 0));
					p.f_19864_ = true;
					continue;
				}
				// Renewed every tick so the held player cannot evade out of the grip.
				Evasivos.ignorar(p, 4);
				p.f_8906_.m_9774_(pos.f_82479_, pos.f_82480_, pos.f_82481_, p.m_146908_(), p.m_146909_());
				p.m_20256_(Vec3.f_82478_);
				// Pulso a cada 10 ticks, respeitando o teto por golpe.
				if ((agora - tExec) % 10 == 0) {
					double restante = conta.tetoRestante(id,
							luta.ctx().efeitos().justica().tetoPorGolpe());
					if (restante > 0)
						conta.contar(id, luta.cena().ferirComTeto(p,
								Math.max(0.3,
										definicao.danoPorPulso > 0 ? definicao.danoPorPulso : definicao.dano / 4.0),
								"agarrao", restante));
				}
			}
			if (agora >= presoAte)
				caught = false;
		}

		// =================================================================

		void acertou(ServerPlayer p) {
			if (etapa == 0 && !"investida".equals(definicao.tipo))
				return; // durante o aviso só conta na investida
			atingidos.add(p.m_20148_());
		}

		void chefeApanhou(BigDecimal dano) {
			if (etapa == 0 && ("bola".equals(definicao.tipo) || "pose".equals(definicao.tipo)))
				danoNaCarga = danoNaCarga.add(dano == null ? BigDecimal.ZERO : dano);
			if ("agarrao".equals(definicao.tipo) && caught)
				presoAte -= 8; // bater no chefe encurta a pegada
		}

		void encerrar(boolean terminou) {
			ChefeDesafioEntity b = chefe();
			if (b == null)
				return;
			if (b.meleePadrao() != null)
				b.definirDanoCorpo(b.meleePadrao());
			if (b.isCasting())
				b.stopCasting();
			// A combo that finished naturally is left to end on its own.
			if (b.isComboing() && !terminou)
				b.stopCombo();
			b.setKiCharge(false);
			b.definirFlag(1, false);  // carregando
			b.definirFlag(2, false);  // aberto
			b.definirFlag(16, false); // zanzoken em preparo
			b.definirGolpe("");
			b.controleExterno(false);
			ServerPlayer alvoAtual = luta.cena().alvo();
			if (alvoAtual != null)
				b.m_6710_(alvoAtual);
			// Only a natural end clears golpe, draws a fresh interval and notifies the fight.
			// Every encerrar(false) caller must clear golpe itself.
			if (terminou) {
				golpe = null;
				espera = intervalo();
				luta.golpeTerminou(definicao.id);
			}
		}
	}

	/** Um impacto do golpe. {@code t} é o tick em que ele é julgado. */
	final class Impacto {
		final long t;
		final Vec3 de;
		final Vec3 ate;
		final double raio;
		final String forma;
		double graus = 60;
		boolean julgado;

		Impacto(long t, Vec3 de, Vec3 ate, double raio, String forma) {
			this.t = t;
			this.de = de;
			this.ate = ate;
			this.raio = raio;
			this.forma = forma;
		}

		Impacto graus(double graus) {
			this.graus = graus;
			return this;
		}

		boolean pega(Vec3 onde, double folga) {
			// Disc impacts have no geometry and are never hit by position.
			if (de == null)
				return false;
			return switch (forma) {
				case "linha" -> Geo.naLinha(onde, de, ate, raio + folga);
				// Slack widens the cone by 4 degrees per block, plus the same slack in reach.
				case "cone" -> Geo.noCone(onde, de, ate.m_82546_(de), graus + folga * 4, raio + folga);
				// The circle uses a height tolerance of 3.5 plus the slack.
				default -> Geo.noCirculo(onde, de, raio + folga, 3.5 + folga);
			};
		}
	}
}
