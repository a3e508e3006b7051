package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.armas.logica.DivinoMotor;
import com.dragonminez.champions.armas.logica.Evento;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.logica.Mundo;
import com.dragonminez.champions.armas.logica.Parametros;
import com.dragonminez.champions.armas.logica.Passo;
import com.dragonminez.champions.armas.rede.ArmasEventoS2C;
import com.dragonminez.champions.fight.client.EmLuta;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.finish.FinisherHudGate;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Apresenta no cliente os eventos de armas, tanto os previstos localmente pelo {@link Mundo}
 * quanto os que chegam do servidor: som, faíscas, parada, câmera e HUD. Os ecos do servidor
 * que batem com um evento já previsto são consumidos sem reapresentar.
 */
public final class ArmasEventos {

	/** Instante (ns) do último evento de combate apresentado. */
	private static long ultimoCombateNs = 0L;
	/** Piso de {@link #janelaNs()}. */
	private static final long JANELA_NS = 1_500_000_000L;

	/** Âncoras da estimativa do ritmo do servidor ({@link #amostrarRitmo}). */
	private static long amostraNs;
	private static long amostraTick = Long.MIN_VALUE;
	/** ms reais por tick do servidor (média exponencial; começa no nominal). */
	private static double msPorTick = 50.0;

	/** Janela de consumo dos previstos: 2 × ping + 6 ticks reais do servidor + folga,
	 *  limitada a 4s e nunca abaixo de {@link #JANELA_NS}. */
	static long janelaNs() {
		// Example: 100 ms ping at 50 ms per tick gives 200 + 300 + 500 = 1000 ms. The floor then
		// raises that to 1.5 s. A 1000 ms ping at 200 ms per tick gives 3700 ms, and the 4 s cap
		// only bites above that.
		double alvo = Math.min(4000.0, 2.0 * ArmasPrevisao.pingMs()
			+ 6.0 * msPorTick
			+ 500.0);
		return Math.max(JANELA_NS, (long) (alvo * 1_000_000.0));
	}

	/** ms reais por tick do servidor, conforme a estimativa atual. */
	static double msPorTickServidor() {
		return msPorTick;
	}

	/**
	 * Mede o ritmo do servidor entre duas âncoras (tick do servidor + instante do
	 * cliente) e atualiza a média de ms por tick. Tick que regrediu, primeira amostra
	 * ou intervalo acima de 10s reancora sem mexer na média; intervalos abaixo de 1s
	 * ou sem avanço de tick são ignorados até acumular.
	 */
	static void amostrarRitmo(long agoraNs, long tickServidor) {
		// Resetting amostraTick to Long.MIN_VALUE (as reiniciar does) forces this branch on the
		// next call.
		if (amostraTick == Long.MIN_VALUE || tickServidor < amostraTick
			|| agoraNs - amostraNs > 10_000_000_000L) {
			amostraNs = agoraNs;
			amostraTick = tickServidor;
			return;
		}
		long dTicks = tickServidor - amostraTick;
		double dMs = (agoraNs - amostraNs) / 1_000_000.0;

		// The anchors are kept on purpose, so a short or tickless interval keeps growing until it
		// passes 1 s.
		if (dMs < 1_000.0 || dTicks <= 0) {
			return;
		}
		// Each accepted sample gets half the weight and is first clamped to 50..500 ms per tick.
		// Example: a current value of 50 and 2000 ms over 20 ticks (100) gives 75. The anchors
		// move only here, after a sample is accepted.
		msPorTick = msPorTick * 0.5 + Math.max(50.0, Math.min(500.0, dMs / dTicks)) * 0.5;
		amostraNs = agoraNs;
		amostraTick = tickServidor;
	}

	/**
	 * Houve evento de combate nos últimos 5s, ou o lutador local está em algum
	 * estado de luta (L.estado != 0)?
	 */
	public static boolean emCombate() {
		// Either a combat event less than 5 s ago or a non-zero local fighter state counts.
		if (System.nanoTime() - ultimoCombateNs < 5_000_000_000L) return true;
		ArmasCorpo cl = ArmasCliente.corpoLocal();
		return cl != null && cl.L != null && cl.L.estado != 0;
	}

	private ArmasEventos() {}

	/** Previsto recente: (tipo, de, para, passo, ns). */
	private record Previsto(int tipo, int de, int para, int passo, long ns) {}
	private static final ArrayDeque<Previsto> PREVISTOS = new ArrayDeque<>();
	/** Camadas de som devolvidas por {@link ArmasSom#doEvento}. */
	private static final ArmasSom.Toque[] TOQUES = new ArmasSom.Toque[4];

	/** Limpa previstos, sopro e a estimativa de ritmo. */
	static void reiniciar() {
		PREVISTOS.clear();
		SOPRO.clear();
		ultimoCombateNs = 0L;
		amostraTick = Long.MIN_VALUE;
		msPorTick = 50.0;
	}

	/**
	 * Tipos cujo eco do servidor é descartado quando vem do próprio jogador com a
	 * previsão ligada: nem consome previsto, nem corrige.
	 */
	static boolean descarta(int tipo) {
		switch (tipo) {
			case 1:
			case 8:
			case 9:
			case 11:
			case 12:
			case 25:
			case 26:
			case 27:
			case 43:
			case 44:
			case 45:
			case 46:
				return true;
			default:
				return false;
		}
	}

	/** Apresenta na hora os eventos previstos pelo mundo local e os guarda pra consumir o eco. */
	static void doMundo(Mundo w) {
		for (int i = w.evIni; i < w.evN; i++) {
			Evento e = w.evento(i);
			ArmasEv ev = new ArmasEv().copiar(e, entidade(w, e.de), entidade(w, e.para), 0);
			Lutador lt = w.lutador(e.de);
			if (e.cena != null && lt != null) {
				ev.cenaOx = lt.cenaOx; ev.cenaOy = lt.cenaOy; ev.cenaOz = lt.cenaOz;
				ev.cenaYaw = lt.cenaYaw;
			}
			// Type 39 is never stored as a prediction, so a server copy of it is presented again
			// and not absorbed.
			if (ev.tipo == 39) {
				ArmasExtras.evento(ArmasCtx.get(), corpos(ev));
				continue;
			}
			PREVISTOS.addLast(new Previsto(ev.tipo, ev.de, ev.para, ev.passoIdx, System.nanoTime()));
			while (PREVISTOS.size() > 96) PREVISTOS.removeFirst();
			if (lt != null && !lt.npc) ArmasNetDiag.conta(ArmasNetDiag.PREVISTOS, ev.tipo);
			apresentar(ev);
		}
	}

	/** Entidade do ator pelo índice de lutador (-1 = sem lutador). */
	private static int entidade(Mundo w, int lutador) {
		Lutador lt = w.lutador(lutador);
		return lt == null ? -1 : lt.entidade;
	}

	/** Eventos recebidos do servidor: consome o eco dos previstos e apresenta o resto. */
	static void doServidor(ArmasEventoS2C pkt) {
		LocalPlayer lp = Minecraft.m_91087_().f_91074_;
		int eu = lp == null ? -1 : lp.m_19879_();
		boolean preve = ArmasPrevisao.ligada();
		amostrarRitmo(System.nanoTime(), pkt.tickServidor());
		for (ArmasEventoS2C.Ev ev : pkt.eventos()) {
			boolean doEu = preve && ev.de() == eu;
			// Discarded types never consume a prediction. Their predicted entries leave only
			// through expiry or the 96-entry cap.
			if (doEu && descarta(ev.tipo())) continue;
			if (consumir(ev.tipo(), ev.de(), ev.para(), ev.passo())) {
				// igual a um previsto ainda dentro da janela: já foi apresentado
				if (doEu) ArmasNetDiag.conta(ArmasNetDiag.CONSUMIDOS, ev.tipo());
				continue;
			}
			// não previsto (ou divergente): apresenta, marcando se é correção do meu
			Passo ps = ArmasCliente.passo(ev.passo());
			if (doEu) ArmasNetDiag.conta(ArmasNetDiag.CORRECOES, ev.tipo());
			// Marker 2 is a server correction of the local player's own event, and 1 is anyone
			// else's.
			apresentar(new ArmasEv().copiar(ev, ps, doEu ? 2 : 1));
		}
	}

	/**
	 * Remove os previstos fora de {@link #janelaNs()} e consome o primeiro que bate em
	 * tipo, origem, alvo e passo (passo negativo em qualquer lado vale como curinga).
	 */
	private static boolean consumir(int tipo, int de, int para, int passo) {
		long agora = System.nanoTime();
		long janela = janelaNs();
		Iterator<Previsto> it = PREVISTOS.iterator();
		while (it.hasNext()) {
			Previsto p = it.next();
			// Expired entries are dropped only as the scan reaches them. Entries are added in time
			// order, so the earliest matching prediction is consumed first. Repeated identical
			// echoes then pair up in order.
			if (agora - p.ns > janela) { it.remove(); continue; } // expirou
			if (p.tipo == tipo && p.de == de && p.para == para
				&& (p.passo == passo || p.passo < 0 || passo < 0)) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	/** Resolve os corpos de origem e alvo do evento. */
	private static ArmasEv corpos(ArmasEv ev) {
		ev.corpoDe = ArmasCliente.corpo(ev.de);
		ev.corpoPara = ArmasCliente.corpo(ev.para);
		return ev;
	}

	/** Passo de golpe divino (id com prefixo "divino_")? */
	static boolean passoDivino(Passo ps) {
		return ps != null && ps.id != null && ps.id.startsWith("divino_");
	}

	/** Parada própria do passo, se definida e com a parada por peso ligada; senão -1. */
	static double paradaDoPeso(Passo ps) {
		return ps != null && ps.paradaMs >= 0 && DivinoMotor.paradaPeso ? ps.paradaMs : -1.0;
	}

	/**
	 * Duração da parada pela classe do golpe (tabela dos parâmetros ou a padrão);
	 * acerto de ponta sobe um degrau nas classes até 2.
	 */
	static double paradaMs(int classe, boolean ponta) {
		Parametros pr = ArmasPrevisao.parametros();
		double[] tab = pr != null ? pr.paradas : new double[] { 60, 100, 150, 200, 150, 230, 300, 500 };
        // Example with the default table: class 2 with a tip hit reads index 3 (200 ms). The clamp
        // keeps a shorter table from the parameters in range. Indices 4, 5 and 6 are read directly
        // by event types 4, 5 and 6 below.
        int idx = ponta && classe <= 2 ? classe + 1 : classe;
        idx = Math.max(0, Math.min(tab.length - 1, idx));
        return tab[idx];
	}

	/** Apresenta um evento de combate: som, partículas, parada, câmera e HUD. */
	static void apresentar(ArmasEv ev) {
		corpos(ev);
		LocalPlayer lp = Minecraft.m_91087_().f_91074_;
		int eu = lp == null ? -1 : lp.m_19879_();
		// The eu >= 0 guard matters: with no local player, eu is -1. Events whose origin or target
		// has no fighter (-1) would otherwise count as the local player's.
		boolean souEu = ev.de == eu && eu >= 0 || ev.para == eu && eu >= 0;
		boolean souCausa = ev.de == eu && eu >= 0;
		// Types 9, 35, 36, 37 and 46 do not refresh the 5 s combat window.
		if (combate(ev.tipo)) ultimoCombateNs = System.nanoTime();

		EmLuta.eventoDeArma(ev.tipo, ev.de, ev.para);

		// Escala pela distância do jogador: envolvido = total, longe cai até zero.
		float prox = souEu ? 1f :
			(lp == null ? 0f : (float) Math.max(0, Math.min(1, 1 - (Math.sqrt(lp.m_20275_(ev.x, ev.y, ev.z)) - 4) / 20)));
		// som: camadas do evento, mais baixas em cleave
		int nToq = ArmasSom.doEvento(ev.tipo, ev.classe, ev.ponta, ev.valor, souCausa, TOQUES);
		float ganhoCleave = ev.cleave ? 0.6f : 1f;
		for (int q = 0; q < nToq; q++) {
			ArmasSom.camada(TOQUES[q].camada(), TOQUES[q].tom(),
				TOQUES[q].vol() * ganhoCleave, ev.x, ev.y, ev.z);
		}

		ArmasFaiscas fx = ArmasFaiscas.INSTANCIA;
		ArmasCtx cx = ArmasCtx.get();
		switch (ev.tipo) {
			case 1: {
				// guarda o passo pro sopro das janelas ativas
				SOPRO.put(ev.de, new Object[]{ ev.passo, -1 });
				break;
			}
			case 2: case 7: {
				if (ev.cleave) {
					fx.acerto(ev.x, ev.y, ev.z, ev.dx, ev.dy, ev.dz, 0, false);
					// A cleave hit passes -1 as the attacker, so only the target pauses, at class
					// 0 length.
					ArmasParada.par(-1, ev.para, paradaMs(0, false), 0f, 0.8f);
					trancar(ev.para, ev.dx, ev.dz, 0.45f);
					break;
				}
				boolean fin = ev.classe == 7;
				// apx stays within 0..3 because it indexes the four-entry trauma array below.
				// Class 3 with a tip hit is held at 3.
				int apx = Math.min(3, ev.classe + (ev.ponta ? 1 : 0));
				boolean divino = passoDivino(ev.passo);
				if (!divino) fx.acerto(ev.x, ev.y, ev.z, ev.dx, ev.dy, ev.dz,
					Math.min(3, ev.classe), ev.ponta);
				// golpe divino (não finalizador) usa a parada própria do passo, se houver
				boolean esticar = divino && !fin && paradaDoPeso(ev.passo) >= 0;
				ArmasParada.par(ev.de, ev.para, esticar ? paradaDoPeso(ev.passo) : paradaMs(ev.classe, ev.ponta),
					0.25f, 1f);
				trancar(ev.para, ev.dx, ev.dz, 0.45f + apx * 0.2f);
				// câmera: forte só pra quem está no golpe; espectadores sentem pela distância
				if (!divino) {
					if (souEu) {
						ArmasCamera.trauma(fin ? 0.85f : new float[]{ 0.16f, 0.26f, 0.42f, 0.5f }[apx]);
						if (apx >= 2 || fin) ArmasCamera.socoFov(fin ? 13f : 6f);
					} else {
						ArmasCamera.trauma(0.12f * prox, false);
					}
				}
				if (fin) {
					if (souEu) { ArmasHud.clarao(0.55f); ArmasHud.linhas(1.2f); ArmasHud.vinheta(1.0f); }
					else if (prox > 0) { ArmasHud.clarao(0.15f * prox); }
				} else if (ev.passo != null && ev.passo.tipo == 3 || ev.tipo == 7) {
					ArmasHud.linhas(0.8f);
				}
				if (souCausa) {
					ArmasHud.acerto(ev.valor);
				}
				break;
			}
			case 3: {
				fx.metal(ev.x, ev.y, ev.z, ev.dx, ev.dy, ev.dz, ev.classe);
				ArmasParada.par(ev.cleave ? -1 : ev.de, ev.para, paradaMs(ev.classe, false), 0.25f, 0.6f);
				if (souEu && !ev.cleave) ArmasCamera.trauma(0.15f);
				break;
			}
			case 4: {
				fx.parry(ev.x, ev.y, ev.z, ev.dx, ev.dy, ev.dz, false);
				ArmasParada.par(ev.de, ev.para, paradaMs(4, false), 0.25f, 0.8f);
				if (souCausa) ArmasHud.pop(texto("aparado", "APARADO"), -7024670, 700, 2.0f);
				ArmasCamera.trauma(0.32f * prox, souEu);
				break;
			}
			case 5: {
				fx.parry(ev.x, ev.y, ev.z, ev.dx, ev.dy, ev.dz, true);
				ArmasParada.par(ev.de, ev.para, paradaMs(5, false), 0.25f, 1f);
				if (souCausa) {
					ArmasHud.pop(texto("perfeito", "PERFEITO"), -1325720, 800, 2.4f);
					ArmasHud.clarao(0.35f); ArmasHud.vinheta(1.0f);
				}
				ArmasCamera.trauma(0.5f * prox, souEu);
				if (souEu) ArmasCamera.socoFov(9f);
				break;
			}
			case 6: {
				fx.quebra(ev.x, ev.y, ev.z);
				ArmasParada.par(-1, ev.para, paradaMs(6, false), 0f, 1f);
				if (ev.para == eu) {
					ArmasHud.pop(texto("postura_quebrada", "POSTURA QUEBRADA"), -1546918, 900, 2.0f);
				} else if (FinisherHudGate.carimboQuebra(eu, ev.de, ev.para)) {
					ArmasHud.pop(texto("quebra", "QUEBRA!"), -1325720, 900, 2.4f);
				}
				ArmasCamera.trauma(0.6f * prox, souEu);
				if (souEu) { ArmasCamera.socoFov(8f); ArmasHud.vinheta(1.0f); }
				break;
			}
			case 9: {
				if (souCausa) ArmasHud.trocouEstilo(false);
				break;
			}
			case 10: {
				if (souCausa) {
					ArmasHud.trocouEstilo(true);
					ArmasHud.pop(texto("fluxo", "FLUXO"), -7024670, 600, 1.8f);
				}
				break;
			}
			case 12: {
				if (souCausa && ev.corpoDe != null && ev.corpoDe.laminaValida)
					fx.anel(ev.corpoDe.lamina[3], ev.corpoDe.lamina[4], ev.corpoDe.lamina[5], 0xFFE6A0, 220, 1.0);
				break;
			}
			case 14: {
				if (ev.valor != 0) fx.anel(ev.x, ev.y + 0.6, ev.z, 0xFF3020, 260, 1.4);
				break;
			}
			case 15: {
				fx.metal(ev.x, ev.y, ev.z, 0, 1, 0, 3);
				fx.anel(ev.x, ev.y, ev.z, 0xFFDAA0, 260, 1.8);
				ArmasParada.par(ev.de, ev.para, 150, 0.5f, 0.5f);
				if (souEu) ArmasHud.pop(texto("choque", "CHOQUE!"), -1774093, 600, 2.0f);
				ArmasCamera.trauma(0.45f * prox, souEu);
				break;
			}
			case 16: {
				if (souEu) {
					ArmasHud.linhas(1.0f);
					ArmasHud.pop(texto("finalizacao", "FINALIZAÇÃO"), -1325720, 700, 2.2f);
				}
				ArmasCamera.trauma(0.3f * prox, souEu);
				break;
			}
			case 18: {
				fx.metal(ev.x, ev.y, ev.z, ev.dx, ev.dy, ev.dz, 3);
				if (souEu) ArmasHud.pop(texto("guarda_quebrada", "GUARDA QUEBRADA"), -1546918, 800, 2.0f);
				ArmasCamera.trauma(0.5f * prox, souEu);
				break;
			}
			case 20: {
				if (souEu) ArmasHud.linhas(0.9f);
				break;
			}
			case 22: {
				if (souCausa) ArmasHud.pop(ev.valor != 0 ? texto("contra_perfeito", "CONTRA PERFEITO")
					: texto("contra", "CONTRA"), ev.valor != 0 ? -1325720 : -7024670, 600, 1.6f);
				break;
			}
			case 23: {
				boolean big = ev.valor >= 2.5;
				fx.onda(ev.x, chao(ev), ev.z, ev.valor, big);
				ArmasCamera.trauma((big ? 0.55f : 0.35f) * prox, souEu);
				if (big && souEu) ArmasCamera.socoFov(6f);
				break;
			}
			case 24: {
				fx.metal(ev.x, ev.y, ev.z, ev.dx, ev.dy, ev.dz, 1);
				ArmasParada.um(ev.para, 80, 0.9f);
				if (ev.para == eu) ArmasHud.pop(texto("aguentou", "AGUENTOU"), -1325720, 500, 1.4f);
				break;
			}
			case 25: {
				ArmasCorpo rc = ev.corpoDe;
				if (rc != null && rc.laminaValida)
					fx.anel(rc.lamina[3], rc.lamina[4], rc.lamina[5], ev.valor >= 3 ? 0xFF4030 : 0xFFE6A0, 220, 0.6 + 0.3 * ev.valor);
				if (souCausa && ev.valor >= 3) ArmasHud.pop(texto("nivel3", "NÍVEL 3"), -1546918, 600, 1.6f);
				break;
			}
			case 26: {
				if (souCausa) ArmasHud.estaloFim();
				break;
			}
			case 27: {
				double dur = 150;
				ArmasCorpo cc = ev.corpoDe; Lutador ch = cc == null ? null : cc.L;
				Passo pk = ch == null ? null : ch.passo;
				// estalo dura o trecho de ritmo do passo na velocidade atual
				if (souCausa) ArmasHud.estalo(pk != null && pk.ritmo1 > pk.ritmo0
					? (pk.ritmo1 - pk.ritmo0) / Math.max(1e-6, pk.vel * (ch.velMult)) : dur);
				if (cc != null && cc.laminaValida)
					fx.clarao(cc.lamina[0], cc.lamina[1], cc.lamina[2], 140, 0.1, 0.6, 0xFFFFFF, 1.0);
				break;
			}
			case 28: { if (souCausa) ArmasHud.tropeco(); break; }
			case 29: {
				Entity de = entidade(ev.de);
				if (de != null) fx.salto(ev.x, ev.y, ev.z, de.m_20185_(), de.m_20186_() + 1, de.m_20189_());
				// A positive value sets the desaturation length. Zero or negative falls back to
				// 400.
				cx.dessatura(ev.valor > 0 ? (int) ev.valor : 400);
				if (souCausa) ArmasHud.pop(texto("salto_temporal", "SALTO TEMPORAL"), -7024670, 700, 1.8f);
				else if (ev.para == eu) ArmasHud.pop(texto("sumiu", "ELE SUMIU"), -1546918, 600, 1.6f);
				ArmasCamera.trauma(0.35f * prox, souEu);
				break;
			}
			case 31: {
				fx.clarao(ev.x, ev.y, ev.z, 180, 0.30, 1.6, 0x9FE0FF, 1.0);
				fx.faiscas(ev.x, ev.y, ev.z, 16, 6, 0, 1, 0, 1.0, 1);
				if (souEu) ArmasCamera.trauma(0.3f);
				break;
			}
			case 32: {
				fx.anel(ev.x, ev.y, ev.z, 0x9FE0FF, 300, 2.2);
				fx.clarao(ev.x, ev.y, ev.z, 220, 0.4, 2.2, 0xFFFFFF, 1.0);
				ArmasCamera.trauma(0.3f * prox, souEu);
				break;
			}
			case 34: {
				ArmasCorpo ec = ev.corpoDe;
				if (ec != null && ec.laminaValida) fx.estilhaca(ec.lamina[3], ec.lamina[4], ec.lamina[5]);
				else fx.estilhaca(ev.x, ev.y, ev.z);
				if (souCausa) ArmasHud.pop(texto("estilhacada", "LÂMINA ESTILHAÇADA"), -1546918, 800, 1.6f);
				break;
			}
			case 35: case 36: {
				// invocação na base da lâmina, salvo se já houver um efeito "ki" vivo
				ArmasCorpo ic = ev.corpoDe;
				// Type 35 and 36 invocations are skipped while a "ki" extra is alive, so they do
				// not stack.
				if (cx.padrao.invocar && !ArmasExtras.temViva("ki")) {
					if (ic != null && ic.laminaValida)
						fx.invocar(ic.lamina[0], ic.lamina[1], ic.lamina[2]);
					else fx.invocar(ev.x, ev.y, ev.z);
				}
				break;
			}
			case 37: {
				ArmasCorpo ch2 = ev.corpoDe;
				if (ch2 != null && ch2.laminaValida) fx.estilhaca(ch2.lamina[3], ch2.lamina[4], ch2.lamina[5]);
				break;
			}
			case 40: {
				ArmasCamera.trauma(0.4f * prox, souEu);
				break;
			}
			case 45: {
				if (souCausa) ArmasHud.pop(texto("carga_guardada", "IMPACTO: CARGA 1"), -1325720, 700, 1.5f);
				break;
			}
			case 47: {
				fx.anelChao(ev.x, chao(ev), ev.z, 0xE8D0A0, 280, 1.3);
				if (souEu) ArmasCamera.trauma(0.3f);
				break;
			}
			case 48: {
				double y = chao(ev);
				fx.anelChao(ev.x, y, ev.z, 0xE8D0A0, 300, 1.1 + 0.3 * ev.valor);
				fx.faiscas(ev.x, y + 0.1, ev.z, (int) (12 + 6 * ev.valor), 6, 0, 1, 0, 1.0, 2);
				if (souEu) ArmasCamera.trauma(0.25f);
				break;
			}
			case 51: {
				fx.clarao(ev.x, ev.y, ev.z, 160, 0.10, 0.7, 0x9FE0FF, 1.0);
				fx.faiscas(ev.x, ev.y, ev.z, 10, 5, 0, 0.4, 0, 0.9, 1);
				break;
			}
			case 52: {
				if (souEu) ArmasHud.linhas(1.0f);
				ArmasCamera.trauma(0.3f * prox, souEu);
				break;
			}
			case 53: {
				fx.anel(ev.x, ev.y, ev.z, 0x9FE0FF, 220, 1.4);
				fx.faiscas(ev.x, ev.y, ev.z, 8, 4, 0, 1, 0, 1.0, 1);
				Entity pc1 = entidade(ev.de), pc2 = entidade(ev.para);
				// tranco invertido: o alvo é puxado na direção de quem causou
				if (pc1 != null && pc2 != null) trancar(ev.para, pc1.m_20185_() - pc2.m_20185_(), pc1.m_20189_() - pc2.m_20189_(), 0.7f, true);
				if (souEu) ArmasCamera.trauma(0.2f);
				break;
			}
			case 54: {
				fx.clarao(ev.x, ev.y, ev.z, 120, 0.20, 0.8, 0x9FE0FF, 0.8);
				break;
			}
			default:
				break;
		}

		ArmasExtras.evento(cx, ev);
	}

	/** Tipo conta como combate pra {@link #emCombate()}? */
	private static boolean combate(int tipo) {
		return tipo != 9 && tipo != 36
			&& tipo != 37 && tipo != 46
			&& tipo != 35;
	}

	/** Altura do chão pro efeito: a menor entre o evento e os pés da entidade de referência. */
	private static double chao(ArmasEv ev) {
		// The target is the reference when present, otherwise the origin.
		Entity ref = entidade(ev.para >= 0 ? ev.para : ev.de);
		return ref != null ? Math.min(ev.y, ref.m_20186_()) : ev.y;
	}

	private static Entity entidade(int id) {
		Minecraft mc = Minecraft.m_91087_();
		// A negative id or a missing level yields null without a lookup.
		return id < 0 || mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(id);
	}

	/** Texto traduzido do HUD ("hud." + chave), com o texto padrão como reserva. */
	private static String texto(String key, String fallback) {
		return ArmasHud.texto("hud." + key, fallback);
	}

	static void trancar(int id, double dx, double dz, float forca) {
		trancar(id, dx, dz, forca, false);
	}

	/**
	 * Tranco aditivo em cintura e cabeça do alvo, inclinando conforme o lado do golpe
	 * relativo ao corpo. {@code puxar} inverte o sentido.
	 */
	static void trancar(int id, double dx, double dz, float forca, boolean puxar) {
		if (!(entidade(id) instanceof LivingEntity alvo)) {
			return;
		}
		double yaw = Math.toRadians(alvo.f_20883_);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		double len = Math.hypot(dx, dz);
		// This is the signed share of the horizontal hit direction along (-cos yaw, -sin yaw), in
		// -1..1. It is 0 when the direction has no horizontal length.
		float lado = len < 1e-6 ? 0f : (float) ((-cos * dx + -sin * dz) / len);
		// Force is capped at 1.2. Pulling negates both f and lado, so the f * lado terms keep
		// their sign while the other terms flip.
		float f = Math.min(1.2f, forca) * (puxar ? -1f : 1f);
		if (puxar) {
			lado = -lado;
		}
		// The first value of each row rises 0, 0.6, 1.5, 4, 8. The offsets peak on the 1.5 row and
		// are back to zero on the last row.
		float[][] quadros = {
			{ 0f, 0f, 0f, 0f, 0f, 0f, 0f },
			{ 0.6f, 9f * f, 0f, 6f * f * lado, 6f * f, 0f, 0f },
			{ 1.5f, 14f * f, 0f, 10f * f * lado, 10f * f, 0f, 0f },
			{ 4f, 6f * f, 0f, 4f * f * lado, 4f * f, 0f, 0f },
			{ 8f, 0f, 0f, 0f, 0f, 0f, 0f }
		};
		FightAnimator.additive(id, FightClock.now(),
			new FightAnimator.Additive(new String[]{ "waist", "head" }, quadros), 1f);
	}

	/** Por entidade: { passo do golpe, última janela ativa já soprada }. */
	private static final Map<Integer, Object[]> SOPRO = new HashMap<>();

	/**
	 * Toca o sopro de cada janela ativa do golpe guardado, quando o tempo visual do
	 * corpo chega perto (20ms antes) do início da próxima janela.
	 */
	static void sopro(ArmasCorpo corpo) {
		Object[] estado = SOPRO.get(corpo.entidade);
		if (estado == null || !(estado[0] instanceof Passo passo)
			|| corpo.L == null || corpo.L.passo == null || corpo.parado()) {
			return;
		}
		// só enquanto o corpo ainda está no mesmo passo (ou no mesmo índice)
		if (corpo.L.passo != passo && (passo.indice < 0 || corpo.L.passo.indice != passo.indice)) {
			return;
		}
		int jan = (Integer) estado[1] + 1;
		// ativos holds pairs per window, and 2 * jan is that window's start. Each call sounds at
		// most one window, and advancing estado[1] keeps any window from sounding twice.
		if (jan >= passo.nJan || corpo.tVis < passo.ativos[2 * jan] - 20.0) {
			return;
		}
		estado[1] = jan;
		// The base pitch is 0.96..1.04. Later windows scale it by 0.9 + 0.08 * jan: 0.98 for
		// window 1, 1.06 for window 2.
		float tom = (float) ((0.96 + Math.random() * 0.08) * (jan > 0 ? 0.9 + 0.08 * jan : 1.0));
		float vol = corpo.local ? 1f : 0.85f;
		double x = corpo.laminaValida ? corpo.lamina[3] : corpo.x;
		double y = corpo.laminaValida ? corpo.lamina[4] : corpo.y + 1.0;
		double z = corpo.laminaValida ? corpo.lamina[5] : corpo.z;
		ArmasSom.camada(jan > 0 ? "sopro_medio" : ArmasSom.somDoGolpe(passo), tom, vol, x, y, z);
	}
}
