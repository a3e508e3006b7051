package com.dragonminez.champions.torneio.cliente.cena;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * O operador de câmera: escolhe o plano de cada quadro a partir dos lutadores vivos e
 * dos eventos novos. KO ou Ringout cortam para um CLOSE quase na hora; um golpe forte
 * abre um CLOSE depois da idade mínima; sem assunto, a câmera alterna entre a ação e
 * planos abertos. Não usa nenhuma classe de Minecraft.
 */
public final class DiretorTransmissao {

	/**
	 * Values carried in Evento.tipo.
	 */
	public static final int GOLPE = 0, KO = 1, RINGOUT = 2;

	/** Idade mínima de um plano antes que um golpe forte ou o fim de um CLOSE o corte. */
	public static final long MIN_MS = 2500;
	/** Idade mínima de um plano antes que um KO/Ringout ou a perda dos alvos o corte. */
	public static final long MIN_URGENTE_MS = 700;
	/** Teto de um plano sem assunto novo. */
	public static final long MAX_MS = 7000;
	/** Força normalizada 0..1 a partir da qual um golpe conta como forte. */
	public static final double GOLPE_FORTE = 0.55;
	/** Distância horizontal ao meio da ação para um lutador entrar no plano. */
	public static final double COLADO = 5.0;

	public enum Tipo { ABERTO, DUPLA, CLOSE, MARCADOR }

	public record Lutador(UUID id, double[] pos, boolean vivo, int lado) {}

	public record Evento(long ms, int tipo, UUID alvo, double forca) {}

	public record Plano(Tipo tipo, List<UUID> alvos, long inicioMs, int corte, int marcador, double lado) {}

	/** Lado da câmera; inverte a cada três cortes para ABERTO. */
	private double lado = 1.0;
	private Plano atual;
	private int cortes;
	private int giro;
	private int abertos;
	/** Quantidade de planos de marcador disponíveis; 0 desliga os marcadores. */
	private final int marcadores;

	public DiretorTransmissao(int marcadores) { this.marcadores = Math.max(0, marcadores); }

	public Plano atual() { return atual; }

	/**
	 * O plano do quadro {@code agora}: KO/Ringout cortam para CLOSE no alvo; golpe forte
	 * abre CLOSE; plano sem alvos vivos volta ao ABERTO; CLOSE velho vira DUPLA; e, no
	 * teto de tempo, a câmera gira entre ação, aberto e marcadores.
	 */
	public Plano decidir(long agora, List<Lutador> lutadores, List<Evento> novos) {
		List<Lutador> vivos = new ArrayList<>();
		// Null entries, missing positions and dead fighters are dropped before any choice is made.
		for (Lutador l : lutadores) if (l != null && l.pos() != null && l.vivo()) vivos.add(l);

		// The first call always opens on ABERTO with all living fighters.
		if (atual == null) return cortar(Tipo.ABERTO, ids(vivos), agora, -1);

		long idade = agora - atual.inicioMs();
		Evento urgente = null;
		Evento forte = null;
		if (novos != null) {
			for (Evento e : novos) {
				if (e == null || e.alvo() == null) continue;
				// When several events arrive, the last KO/Ringout and the last strong hit in the
				// list are the ones used.
				if (e.tipo() == KO || e.tipo() == RINGOUT) urgente = e;
				else if (e.tipo() == GOLPE && e.forca() >= GOLPE_FORTE) forte = e;
			}
		}

		// KO ou Ringout: CLOSE no alvo.
		if (urgente != null && idade >= MIN_URGENTE_MS)
			return cortar(Tipo.CLOSE, List.of(urgente.alvo()), agora, -1);
		// Golpe forte num lutador ainda vivo: CLOSE nele.
		if (forte != null && idade >= MIN_MS && contem(vivos, forte.alvo()))
			return cortar(Tipo.CLOSE, List.of(forte.alvo()), agora, -1);

		// Uma DUPLA cujos alvos já não estão vivos volta ao plano aberto.
		boolean semAssunto = atual.tipo() != Tipo.ABERTO && atual.tipo() != Tipo.MARCADOR
			&& atual.tipo() != Tipo.CLOSE
			&& atual.alvos().stream().noneMatch(u -> contem(vivos, u));
		if (semAssunto && idade >= MIN_URGENTE_MS)
			return cortar(Tipo.ABERTO, ids(vivos), agora, -1);
		// Depois da leitura inicial, o CLOSE abre para a ação.
		if (atual.tipo() == Tipo.CLOSE && idade >= MIN_MS)
			return cortar(Tipo.DUPLA, acao(vivos), agora, -1);
		// Teto de tempo: da ação para um aberto ou marcador; do aberto para a ação.
		if (idade >= MAX_MS) {
			// giro counts every ceiling cut. With markers, even counts pick index (giro/2) %
			// marcadores; for example, with 3 markers, giro 2, 4, 6 and 8 pick 1, 2, 0 and 1.
			giro++;
			if (atual.tipo() != Tipo.ABERTO && atual.tipo() != Tipo.MARCADOR) {
				if (marcadores > 0 && giro % 2 == 0)
					return cortar(Tipo.MARCADOR, ids(vivos), agora, (giro / 2) % marcadores);
				return cortar(Tipo.ABERTO, ids(vivos), agora, -1);
			}
			return cortar(Tipo.DUPLA, acao(vivos), agora, -1);
		}
		// Sem corte: atualiza os alvos do plano atual.
		if (atual.tipo() == Tipo.DUPLA) {
			// Targets are refreshed without a cut. inicioMs and corte stay the same, so the age
			// keeps counting toward the ceiling.
			atual = new Plano(Tipo.DUPLA, acao(vivos), atual.inicioMs(), atual.corte(), -1, atual.lado());
		} else if (atual.tipo() == Tipo.ABERTO || atual.tipo() == Tipo.MARCADOR) {
			atual = new Plano(atual.tipo(), ids(vivos), atual.inicioMs(), atual.corte(), atual.marcador(), atual.lado());
		}
		// A CLOSE keeps its original target until it is cut.
		return atual;
	}

	private Plano cortar(Tipo tipo, List<UUID> alvos, long agora, int marcador) {
		// A cada três cortes para ABERTO a câmera troca de lado.
		if (tipo == Tipo.ABERTO && ++abertos % 3 == 0) lado = -lado;
		// corte rises by one per cut, starting at 1. The targets are copied, so later changes to
		// the caller's list do not reach the plan.
		atual = new Plano(tipo, List.copyOf(alvos), agora, ++cortes, marcador, lado);
		return atual;
	}

	/**
	 * Os lutadores da ação: o par mais próximo de lados diferentes e quem estiver a até
	 * {@link #COLADO} do meio dele, do mais perto ao mais longe. Com até dois lados ou até
	 * dois lutadores, todos.
	 */
	static List<UUID> acao(List<Lutador> vivos) {
		long lados = vivos.stream().mapToInt(Lutador::lado).distinct().count();
		// With two sides or fewer, or two fighters or fewer, everyone counts as the action.
		if (lados <= 2 || vivos.size() <= 2) return ids(vivos);
		Lutador a = null, b = null;
		double melhor = Double.MAX_VALUE;
		for (int i = 0; i < vivos.size(); i++) for (int j = i + 1; j < vivos.size(); j++) {
			Lutador x = vivos.get(i), y = vivos.get(j);
			if (x.lado() == y.lado()) continue;
			double d = IntroGeo.distH(x.pos(), y.pos());
			if (d < melhor) { melhor = d; a = x; b = y; }
		}
		// Sem par de lados diferentes: todos.
		if (a == null) return ids(vivos);
		double[] m = IntroGeo.meio(new double[][]{a.pos(), b.pos()});
		List<Lutador> perto = new ArrayList<>(vivos);
		// The output runs nearest to the pair's midpoint first. The pair itself is always
		// included, even beyond COLADO.
		perto.sort(Comparator.comparingDouble(l -> IntroGeo.distH(l.pos(), m)));
		List<UUID> out = new ArrayList<>();
		for (Lutador l : perto) if (l == a || l == b || IntroGeo.distH(l.pos(), m) <= COLADO) out.add(l.id());
		return out;
	}

	private static List<UUID> ids(List<Lutador> ls) {
		List<UUID> out = new ArrayList<>();
		for (Lutador l : ls) out.add(l.id());
		return out;
	}

	private static boolean contem(List<Lutador> ls, UUID id) {
		for (Lutador l : ls) if (l.id().equals(id)) return true;
		return false;
	}
}
