/*
 * During common setup, registers two story-scene players for each divine race, under the prefixes
 * rof_patamar2_ and rof_lapidada_, and each one starts the tier-2 transformation cinematic. A
 * Tocador tracks, per session, the UUIDs still inside the cinematic. When the close callback
 * removes the last of them, the session ends, and players whose start failed are released from the
 * session at once. A release from the scene engine removes the player from every tracked session,
 * and TERMINOU or PULOU counts as a completed release for the cinematic service.
 */
package com.dragonminez.champions.transformation;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.visual.cena.CenaPatamar2Catalogo;
import com.dragonminez.champions.divino.visual.cena.CenasPatamar2;
import com.dragonminez.champions.sagarof.cena.RegistroCenas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/** Ponte entre o motor de cenas da história e o player de cena da transformação Patamar 2. */
public final class Cena2Porta {

	private Cena2Porta() {}

	@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Setup {
		private Setup() {}

		@SubscribeEvent
		public static void comumCena2Porta(FMLCommonSetupEvent evento) {
			evento.enqueueWork(() -> {
				for (RacaDivina raca : RacaDivina.values()) {
					RegistroCenas.registrar("rof_patamar2_" + raca.id, new Tocador(raca, false));
					RegistroCenas.registrar("rof_lapidada_" + raca.id, new Tocador(raca, true));
				}
			});
		}
	}

	private static final class Tocador implements RegistroCenas.Tocador {
		private final RacaDivina raca;
		private final boolean lapidada;
		/**
		 * Holds the sessions that still have players in the cinematic; fechou and soltar remove a
		 * session's entry once its set empties.
		 */
		private final Map<RegistroCenas.Sessao, Set<UUID>> abertas = new HashMap<>();

		Tocador(RacaDivina raca, boolean lapidada) {
			this.raca = raca;
			this.lapidada = lapidada;
		}

		private String id() {
			return lapidada ? CenasPatamar2.chaveLapidada(raca.id) : CenasPatamar2.chave(raca.id);
		}

		@Override public int duracao(ServerPlayer jogador, String idCena) {
			return Math.max(0, CenaPatamar2Catalogo.duracao(id()));
		}

		@Override public String tocar(List<ServerPlayer> jogadores, String idCena,
				RegistroCenas.Sessao sessao) {
			FormaII forma = FormaII.daRaca(raca);
			// Returns a reason instead of playing when the race has no FormaII or the catalogue
			// gives a negative duration for this key.
			if (forma == null || CenaPatamar2Catalogo.duracao(id()) < 0) return "sem cena";
			String arquetipo = forma.grupo() + "/" + forma.forma;
			Set<UUID> travados = new HashSet<>();
			String motivo = "";
			for (ServerPlayer jogador : new ArrayList<>(jogadores)) {
				UUID id = jogador.m_20148_();
				travados.add(id);
				String erro = TransformacaoCinematicService.comecarDaHistoria(jogador, id(), arquetipo,
						() -> fechou(sessao, id));
				if (!erro.isEmpty()) {
					travados.remove(id);
					motivo = erro;
				}
			}
			// An empty set means every start failed, and the last error is returned, or the list
			// was empty, and "ninguém" is returned.
			if (travados.isEmpty()) return motivo.isEmpty() ? "ninguém" : motivo;
			abertas.put(sessao, travados);
			for (ServerPlayer jogador : jogadores)
				if (!travados.contains(jogador.m_20148_())) sessao.soltar(jogador);
			return "";
		}

		private void fechou(RegistroCenas.Sessao sessao, UUID jogador) {
			Set<UUID> travados = abertas.get(sessao);
			// Ends the session only when this player was still tracked and was the last one, so a
			// repeated callback for the same player does nothing.
			if (travados == null || !travados.remove(jogador) || !travados.isEmpty()) return;
			abertas.remove(sessao);
			sessao.terminar();
		}

		@Override public void soltar(ServerPlayer jogador, String idCena, RegistroCenas.Motivo motivo) {
			abertas.values().forEach(travados -> travados.remove(jogador.m_20148_()));
			abertas.values().removeIf(Set::isEmpty);
			TransformacaoCinematicService.soltarDaHistoria(jogador,
					motivo == RegistroCenas.Motivo.TERMINOU || motivo == RegistroCenas.Motivo.PULOU);
		}
	}
}
