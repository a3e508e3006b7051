package com.dragonminez.champions.divino.patamar2.servidor;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.LadoGolpe;
import com.dragonminez.champions.divino.patamar2.GanchosII;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Traçado dos quiques do Gancho II.
 *
 * <p>O arpão ricocheteia em blocos (pela lei do reflexo) e, ao agarrar um inimigo,
 * pode saltar para o próximo inimigo perto dele.
 *
 * <p>Só MECÂNICA pura: as perguntas sobre o mundo chegam pela interface {@link Mundo}.
 */
public final class QuiqueII {

	/** Folga para o próximo trecho não nascer DENTRO do bloco recém-batido. */
	static final double FOLGA = 0.05D;

	private QuiqueII() {}

	/** Bloco atingido e a NORMAL da face (o ricochete modela pela lei do reflexo). */
	public record Batida(ContextoDivino.Posicao ponto, double nx, double ny, double nz) {}

	/** O que o arpão agarrou no caminho. */
	public record Toque(UUID alvo, boolean jogador, ContextoDivino.Posicao ponto, ContextoDivino.Posicao centro) {}

	/** A varredura do mundo, injetada: o contador não vê o jogo, vê perguntas. */
	public interface Mundo {
		/** Primeiro bloco cortado entre dois pontos, ou null se o caminho é livre. */
		Batida bloco(ContextoDivino.Posicao de, ContextoDivino.Posicao ate);
		/** Inimigo tocado entre dois pontos, dentro do raio e fora dos ignorados; null = nenhum. */
		Toque inimigo(ContextoDivino.Posicao de, ContextoDivino.Posicao ate, double raio, Set<UUID> ignorados);
		/** Inimigo perto do centro, dentro do raio, para o ricochete seguir; null = nenhum. */
		Toque perto(ContextoDivino.Posicao centro, double raio, Set<UUID> ignorados);
		/** Lado pelo qual o alvo levou o golpe. */
		LadoGolpe lado(UUID alvo, ContextoDivino.Posicao disparo);
	}

	/**
	 * The first stretch has length plano.alcance() and each later one plano.salto(). Wall bounces
	 * and jumps between enemies share one counter.
	 */
	public static GanchosII.Trajeto tracar(Mundo mundo, ContextoDivino.Posicao origem, double dx, double dy, double dz,
			GanchosII.QuiquePedido plano, boolean ondem) {
		double exteriorY = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// NaN fails the > test, so a NaN direction is refused just like a zero one.
		if (mundo == null || origem == null || plano == null
				|| !(exteriorY > 1.0E-9D) || !Double.isFinite(exteriorY) || !(plano.alcance() > 0) || plano.alvos() <= 0) {
			return GanchosII.Trajeto.recusado("pedido_invalido");
		}
		double ux = dx / exteriorY, uy = dy / exteriorY, uz = dz / exteriorY;
		List<ContextoDivino.Posicao> pontos = new ArrayList<>(4);
		List<GanchosII.Impacto> impactos = new ArrayList<>(3);
		Set<UUID> ignorados = new HashSet<>(4);
		pontos.add(origem);
		ContextoDivino.Posicao de = origem, ate;
		double alcance = plano.alcance();
		int quiques = 0;
		for (;;) {
			ate = new ContextoDivino.Posicao(de.x() + ux * alcance, de.y() + uy * alcance, de.z() + uz * alcance);
			Batida bloco = mundo.bloco(de, ate);
			// The enemy search stops at the block that was hit, so an enemy behind the wall is
			// never grabbed in this stretch.
			Toque alvo = mundo.inimigo(de, bloco == null ? ate : bloco.ponto(), plano.raio(), ignorados);
			if (alvo != null) {
				// A grabbed target is ignored by later searches, so no enemy is hit twice.
				ignorados.add(alvo.alvo());
				LadoGolpe lado = mundo.lado(alvo.alvo(), de);
				impactos.add(new GanchosII.Impacto(alvo.alvo(), alvo.jogador(), alvo.ponto(),
						de, quiques, lado == null ? LadoGolpe.FRENTE : lado));
				pontos.add(alvo.ponto());
				// Para no jogador, no limite de alvos ou de quiques, ou quando o salto entre inimigos está desligado.
				if (ondem || alvo.jogador() || impactos.size() >= plano.alvos() || quiques >= plano.quiques()) break;
				Toque proximo = mundo.perto(alvo.centro(), plano.salto(), ignorados);
				if (proximo == null) break;
				double sx = proximo.centro().x() - alvo.centro().x();
				double sy = proximo.centro().y() - alvo.centro().y();
				double sz = proximo.centro().z() - alvo.centro().z();
				double saltoY = Math.sqrt(sx * sx + sy * sy + sz * sz);
				// Two coincident centres give no direction to normalize.
				if (!(saltoY > 1.0E-6D)) break;
				ux = sx / saltoY; uy = sy / saltoY; uz = sz / saltoY;
				de = alvo.centro();
			} else if (bloco != null) {
				pontos.add(bloco.ponto());
				// The hit point is recorded before the limit check, so the path ends on the wall.
				if (quiques >= plano.quiques()) break;
				// Reflexão r = i - 2(i·n)n.
				double escala = 2.0D * (ux * bloco.nx() + uy * bloco.ny() + uz * bloco.nz());
				ux -= escala * bloco.nx(); uy -= escala * bloco.ny(); uz -= escala * bloco.nz();
				de = new ContextoDivino.Posicao(bloco.ponto().x() + bloco.nx() * FOLGA,
						bloco.ponto().y() + bloco.ny() * FOLGA, bloco.ponto().z() + bloco.nz() * FOLGA);
			} else {
				pontos.add(ate);
				break;
			}
			// Every pass that does not break counts one bounce or jump, and both branches stop
			// once quiques reaches plano.quiques(), so the loop always ends.
			quiques++;
			alcance = plano.salto();
		}
		return new GanchosII.Trajeto("", pontos, impactos, quiques);
	}
}
