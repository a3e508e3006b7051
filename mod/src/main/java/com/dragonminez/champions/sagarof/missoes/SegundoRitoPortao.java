/*
 * Grants the Second Rite through Patamar2Servico when a player completes the rof_rito_ quest of
 * their own race, and repairs missed grants at login. Both paths share conceder, which logs
 * success, refusal or failure and keeps exceptions from escaping the event handler. Setting the
 * JVM property to false turns the whole behaviour off.
 */
package com.dragonminez.champions.sagarof.missoes;

import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.patamar2.servidor.Patamar2Servico;
import com.dragonminez.champions.divino.patamar2.servidor.Recibos2;
import com.dragonminez.champions.rewards.RewardChoiceData;
import com.dragonminez.champions.sagarof.RofIds;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class SegundoRitoPortao {

	private SegundoRitoPortao() { }

	private static final Logger LOG = LogUtils.getLogger();

	public static final String JVM = "dragonminez.champions.segundoRitoPorMissao";

	static boolean ligado() {
		// Any value other than "false" (case-insensitive, trimmed), or no property at all, keeps
		// the behaviour on.
		return !"false".equalsIgnoreCase(System.getProperty(JVM, "true").trim());
	}

	static String racaDoRito(String missaoId) {
		if (missaoId == null) return null;
		// Takes the part after the last ':' (the whole id if there is none) and strips the
		// rof_rito_ prefix. "rof_saga:rof_rito_x" gives "x", and a bare "rof_rito_" gives null.
		String id = missaoId.substring(missaoId.lastIndexOf(':') + 1).trim();
		if (!id.startsWith("rof_rito_")) return null;
		String raca = id.substring("rof_rito_".length());
		return raca.isEmpty() ? null : raca;
	}

	static boolean concedeNaConclusao(String missaoId, RacaDivina raca) {
		String id = racaDoRito(missaoId);
		return id != null && raca != null && id.equals(raca.id);
	}

	/**
	 * True only when the race has a Form II, the reward choices lack its Patamar2 receipt, and the
	 * race's rite quest is already completed. Any null argument gives false.
	 */
	static boolean precisaReparo(RacaDivina racaAtual, RewardChoiceData rewardChoices, Predicate<String> completa) {
		return racaAtual != null
				&& rewardChoices != null
				&& completa != null
				&& FormaII.daRaca(racaAtual) != null
				&& !Recibos2.temPatamar2(rewardChoices, racaAtual)
				&& completa.test(RofIds.rito(racaAtual));
	}

	/**
	 * LOWEST priority means handlers with higher priority run first, and a completion they cancel
	 * grants nothing.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void ritoConcluido(DMZEvent.QuestCompletedEvent event) {
		if (event.isCanceled()) return;
		if (!ligado() || racaDoRito(event.getQuestKey()) == null) return;
		ServerPlayer jogador = event.getPlayer();
		if (jogador == null) return;
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
		// Só o rito da raça deste jogador concede.
		if (!concedeNaConclusao(event.getQuestKey(), DivinoFormas.racaDe(stats))) return;
		// The operation id is tied to the quest key. The login repair uses a separate
		// "rito2-login:" prefix.
		conceder(jogador, "rito2:" + event.getQuestKey(), "concluiu " + event.getQuestKey());
	}

	@SubscribeEvent
	public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer jogador)) return;
		if (!ligado()) return;
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
		if (stats == null) return;
		RacaDivina racaAtual = DivinoFormas.racaDe(stats);
		if (!precisaReparo(racaAtual, stats.getPlayerQuestData().getRewardChoices(),
				stats.getPlayerQuestData()::isQuestCompleted)) return;
		conceder(jogador, "rito2-login:" + RofIds.rito(racaAtual),
				"reparo no login (" + RofIds.rito(racaAtual) + " concluída sem recibo)");
	}

	private static void conceder(ServerPlayer jogador, String operacao, String motivo) {
		// LinkageError is caught as well, so a missing or mismatched class in the Patamar2 code
		// only produces a warning.
		try {
			String recusa = Patamar2Servico.concederSegundoRito(jogador, operacao);
			if (recusa.isEmpty()) LOG.info("[blue-rito2] Segundo Rito de {}: {}", jogador.m_36316_().getName(), motivo);
			else LOG.warn("[blue-rito2] Segundo Rito de {} recusado ({}): {}", jogador.m_36316_().getName(), motivo, recusa);
		} catch (RuntimeException | LinkageError falha) {
			LOG.warn("[blue-rito2] Segundo Rito de {} falhou ({}): {}", jogador.m_36316_().getName(), motivo, falha.toString());
		}
	}
}
