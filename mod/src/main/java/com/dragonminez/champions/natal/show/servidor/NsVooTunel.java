package com.dragonminez.champions.natal.show.servidor;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.eventoaovivo.servidor.EvVooForcado;
import com.dragonminez.champions.natal.show.comum.NatalShowLinha;
import com.dragonminez.champions.natal.show.comum.NsFases;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Voo seguro no túnel: enquanto o palco atual do show é o túnel, cada jogador presente
 * (vivo, fora do modo criativo e de espectador) fica preso ao voo forçado do evento ao vivo
 * (EvVooForcado). Quem sai do túnel, morre ou sai do jogo perde o seguro; soltarTodos solta
 * todos de uma vez.
 */
public final class NsVooTunel {

	private NsVooTunel() {}

	/** Interruptor pela propriedade {@code dragonminez.champions.natal.vooTunel}; só "false" desliga. */
	public static final boolean LIGADO =
			!"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.natal.vooTunel", "true"));

	/** Palco que conta como túnel. */
	public static final String PALCO_TUNEL = "nevasca";

	/** Velocidade vertical mínima dada, uma única vez, a quem é preso estando no chão. */
	static final double DECOLA = 0.55;

	/** UUID dos jogadores presos ao voo do túnel. */
	static final Set<UUID> SEGUROS = new HashSet<>();

	/** Contadores para o diagnóstico: presos, soltos e decolados. */
	static int prendeu;
	static int soltou;
	static int decolou;

	/** Valor da variável de estado {@code estadoVar} do bloco no tempo {@code segAtor}; null se o bloco não a declara. */
	public static String estadoEm(AmShow.Bloco b, String estadoVar, double segAtor) {
		if (b == null || b.estados == null) return null;
		AmShow.Degrau g = b.estados.get(estadoVar);
		// The state is read at the block's own time from AmMotor.tau, not at segAtor directly.
		return g == null ? null : NsFases.faseEm(g.t, g.v, AmMotor.tau(b, segAtor));
	}

	/**
	 * Palco atual: o da última fonte que declara {@code palco}.
	 * {@code null} fora do show ao vivo.
	 */
	static String palcoAgora(AmShow show, NatalShowLinha.Ponto p) {
		if (show == null || p == null || !p.aoVivo()) return null;
		String palco = null;
		// Later sources override earlier ones, so the last one declaring palco wins.
		for (NsCombateServico.Fonte f : NsCombateServico.fontes(show, p)) {
			if (f.b().estados.containsKey("palco")) palco = estadoEm(f.b(), "palco", f.t());
		}
		return palco;
	}

	public static boolean noTunel(AmShow show, NatalShowLinha.Ponto p) {
		return PALCO_TUNEL.equals(palcoAgora(show, p));
	}

	/** Passo do túnel: prende quem está no túnel e solta quem deixou de estar. */
	static void passo(MinecraftServer server, NatalShowLinha.Ponto p, List<ServerPlayer> pavilhao) {
		if (server == null) return;
		// Outside the tunnel ainda stays empty, so everyone held is released below.
		boolean tunel = LIGADO && noTunel(NatalShowServico.show, p);
		Set<UUID> ainda = new HashSet<>();
		if (tunel) {
			for (ServerPlayer sp : pavilhao) {
				// Creative, spectator and dead players are left out of ainda, so one who was held
				// is released this step.
				if (sp == null || sp.m_7500_() || sp.m_5833_() || !sp.m_6084_()) continue;
				ainda.add(sp.m_20148_());
				// This is checked before prenderNatal, which runs every step even for players
				// already held.
				boolean novoLockdown = !SEGUROS.contains(sp.m_20148_());
				EvVooForcado.prenderNatal(sp);
				if (novoLockdown) {
					SEGUROS.add(sp.m_20148_());
					prendeu++;
					// quem acaba de ser preso estando no chão recebe um impulso para cima
					if (sp.m_20096_()) {
						Vec3 v = sp.m_20184_();
						sp.m_20334_(v.f_82479_, Math.max(v.f_82480_, DECOLA), v.f_82481_);
						sp.f_19864_ = true; // força o envio da velocidade ao cliente
						decolou++;
					}
				}
			}
		}
		if (SEGUROS.isEmpty()) return;
		// quem já não está no túnel perde o seguro
		for (UUID u : new ArrayList<>(SEGUROS)) {
			if (ainda.contains(u)) continue;
			SEGUROS.remove(u);
			// A player no longer online is dropped from SEGUROS without a release call or a soltou
			// count.
			ServerPlayer sp = server.m_6846_().m_11259_(u);
			if (sp != null) {
				EvVooForcado.soltarNatal(sp);
				soltou++;
			}
		}
	}

	/** Solta todos os jogadores presos. */
	static void soltarTodos(MinecraftServer server) {
		if (SEGUROS.isEmpty()) return;
		for (UUID u : new ArrayList<>(SEGUROS)) {
			// With no server nobody is released, but the set is still cleared below.
			ServerPlayer sp = server == null ? null : server.m_6846_().m_11259_(u);
			if (sp != null) {
				EvVooForcado.soltarNatal(sp);
				soltou++;
			}
		}
		SEGUROS.clear();
	}

	/** Contadores e tamanho do seguro para o diagnóstico. */
	static String diagnostico() {
		return String.format("voo do túnel: %s, %d agora, prendeu %d, decolou %d, soltou %d",
				LIGADO ? "ligado" : "DESLIGADO", SEGUROS.size(), prendeu, decolou, soltou);
	}
}
