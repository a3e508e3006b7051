/*
 * Registers a diagnostic command, dmzsaga canal <jogador> with an optional concluir branch. It
 * reports a player's position, tracked quest, accepted quests with per-objective progress, and the
 * saga engine's own diagnostic lines. Both branches go through ver. The concluir branch first asks
 * ObjetivosMotor.concluirCanal to finish the player's armed channel and says whether it did, then
 * prints the same report. linhas builds that report as plain strings and is public.
 */
package com.dragonminez.champions.sagamotor;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.ChannelObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CanalComando {

	private CanalComando() {
	}

	@SubscribeEvent
	public static void registrar(RegisterCommandsEvent event) {
		// The argument node runs ver with concluir false and the nested literal runs it with true,
		// so the report prints in both cases and only the second also acts. The requires predicate
		// gates the whole tree on a check of the command source.
		event.getDispatcher().register(Commands.m_82127_("dmzsaga")
				.requires(origem -> origem.m_6761_(2))
				.then(Commands.m_82127_("canal")
						.then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
								.executes(ctx -> ver(ctx, false))
								.then(Commands.m_82127_("concluir")
										.executes(ctx -> ver(ctx, true))))));
	}

	/**
	 * Returns 1 on success and 0 when anything throws, including a target the argument lookup
	 * cannot resolve. The exception message goes back to the sender as an error line instead of
	 * propagating.
	 */
	private static int ver(CommandContext<CommandSourceStack> ctx, boolean concluir) {
		CommandSourceStack origem = ctx.getSource();
		try {
			ServerPlayer alvo = EntityArgument.m_91474_(ctx, "jogador");
			if (concluir) {
				// feita is false when the player has no armed channel; nothing is changed then,
				// and the report lines below show why.
				boolean feita = ObjetivosMotor.concluirCanal(alvo);
				origem.m_288197_(() -> Component.m_237113_(feita
						? "[canal] canal de " + alvo.m_36316_().getName()
						+ " COMPLETADO (a missao grava em ate 1 s)"
						: "[canal] " + alvo.m_36316_().getName()
						+ " nao tem canal armado: nada feito (veja as linhas abaixo)"), true);
			}
			// Each line becomes its own message. The loop variable is effectively final, so the
			// supplier lambda can capture it.
			for (String l : linhas(alvo)) {
				origem.m_288197_(() -> Component.m_237113_(l), false);
			}
			return 1;
		} catch (Exception e) {
			origem.m_81352_(Component.m_237113_("[canal] falhou: " + e.getMessage()));
			return 0;
		}
	}

	/**
	 * Lines come in this order: a header with name, dimension and floored coordinates; then, only
	 * if the stats capability resolves, the tracked quest with its start blockers when not begun,
	 * and each live accepted quest with its objectives; last, the ObjetivosMotor.diagnostico
	 * lines, which are added even when stats are absent.
	 */
	public static List<String> linhas(ServerPlayer alvo) {
		List<String> l = new ArrayList<>();
		// Math.floor rather than a plain cast, so negative coordinates round down: x = -3.4 prints
		// -4, not -3.
		l.add("[canal] " + alvo.m_36316_().getName() + " em "
				+ alvo.m_9236_().m_46472_().m_135782_() + " "
				+ (int) Math.floor(alvo.m_20185_()) + " "
				+ (int) Math.floor(alvo.m_20186_()) + " "
				+ (int) Math.floor(alvo.m_20189_()));
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, alvo).resolve().orElse(null);
		if (stats != null) {
			PlayerQuestData qd = stats.getPlayerQuestData();
			String rastreada = qd.getTrackedQuestId();
			l.add("rastreada: " + (rastreada == null ? "nenhuma" : rastreada)
					+ (qd.isAutomaticSagaTracking() ? " (automatica)" : " (escolhida)"));
			// Only a tracked quest that is neither accepted nor completed gets the not-started
			// block. The hint tells the reader what the HUD shows in that state.
			if (rastreada != null && !qd.isQuestAccepted(rastreada) && !qd.isQuestCompleted(rastreada)) {
				Quest qRast = QuestRegistry.getQuest(rastreada);
				l.add("  NAO INICIADA (status " + qd.getQuestStatus(rastreada) + "): o HUD mostra"
						+ " 'Procurando o proximo local...'. Comeca pelo botao 'Iniciar missao' da arvore.");
				// An id unknown to the registry prints only the not-started line.
				if (qRast != null) {
					net.minecraft.network.chat.Component falta =
							com.dragonminez.common.quest.QuestAvailabilityChecker
									.describeAvailabilityFailure(qRast, stats);
					net.minecraft.network.chat.Component bloqueia =
							com.dragonminez.common.quest.QuestAvailabilityChecker
									.describeQuestStartBlocker(qRast, rastreada, alvo, stats);
					// OK/NAO comes from areStartRequirementsMet. The availability failure is
					// appended only when non-null, and a null blocker is reported as nothing
					// blocking Start.
					l.add("  requisitos de inicio: "
							+ (com.dragonminez.common.quest.QuestAvailabilityChecker
									.areStartRequirementsMet(qRast, rastreada, alvo, stats) ? "OK" : "NAO")
							+ (falta == null ? "" : " | disponivel? " + falta.getString())
							+ (bloqueia == null ? " | nada bloqueia o Iniciar"
									: " | bloqueio: " + bloqueia.getString()));
				}
			}
			int aceitas = 0;
			for (String id : qd.getAcceptedQuestIds()) {
				Quest q = QuestRegistry.getQuest(id);
				// Accepted ids that are unknown to the registry or already completed are skipped
				// and not counted, so aceitas counts only live quests.
				if (q == null || qd.isQuestCompleted(id)) continue;
				aceitas++;
				l.add("aceita: " + id + (q.isParallelObjectives() ? " (objetivos em paralelo)" : ""));
				for (int i = 0; i < q.getObjectives().size(); i++) {
					QuestObjective o = q.getObjectives().get(i);
					int prog = qd.getObjectiveProgress(id, i);
					// The required amount is asked of the quest with the player's data and quest
					// id, not read from the objective itself.
					int req = q.getObjectiveRequired(qd, id, i);
					// Only talk-to and channel objectives add an npc id. For example, prog 1 with
					// req 1 prints "1/1 ok", and prog 0 with req 1 prints "0/1".
					String npc = o instanceof TalkToObjective t ? " npc " + t.getNpcId()
							: o instanceof ChannelObjective c ? " npc " + c.getNpcId() : "";
					l.add("  [" + i + "] " + o.getType() + npc + " " + prog + "/" + req
							+ (prog >= req ? " ok" : ""));
				}
			}
			// This is also printed when the player has accepted ids but every one is unknown or
			// completed.
			if (aceitas == 0) l.add("nenhuma missao aceita em andamento");
		}
		l.addAll(ObjetivosMotor.diagnostico(alvo));
		return l;
	}
}
