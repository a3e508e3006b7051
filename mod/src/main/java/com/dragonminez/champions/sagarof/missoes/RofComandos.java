/*
 * Registers the "/dmzsaga rof" command tree, open only to sources with permission level 2. "info"
 * prints a status report: activation in the config file and in the JVM, version, config origin and
 * last config error. It then shows the loaded quest count, Rito counts, file summary, TP values,
 * installed ports and armed objectives, plus one player's saga state when a player is named.
 * "recarregar" asks RofMissoesServico to reload and reports the outcome.
 */
package com.dragonminez.champions.sagarof.missoes;

import com.dragonminez.champions.divino.patamar2.Patamar2;
import com.dragonminez.champions.sagarof.SagaPortas;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.google.gson.JsonObject;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /dmzsaga rof info [jogador] e /dmzsaga rof recarregar – nível 2. O info mostra se a saga
 * está ativa: no arquivo e na JVM.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class RofComandos {

	private RofComandos() {
	}

	@SubscribeEvent
	public static void registrar(RegisterCommandsEvent event) {
		// The permission check sits on the root node, so it covers info, info with a player, and
		// recarregar.
		event.getDispatcher().register(Commands.m_82127_("dmzsaga")
				.requires(source -> source.m_6761_(2))
				.then(Commands.m_82127_("rof")
						.then(Commands.m_82127_("info")
								.executes(ctx -> info(ctx, null))
								.then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
										.executes(ctx -> info(ctx, EntityArgument.m_91474_(ctx, "jogador")))))
						.then(Commands.m_82127_("recarregar")
								.executes(RofComandos::recarregar))));
	}

	private static void ok(CommandSourceStack source, String texto) {
		source.m_288197_(() -> Component.m_237113_(texto), false);
	}

	private static int info(CommandContext<CommandSourceStack> ctx, ServerPlayer alvo) {
		CommandSourceStack source = ctx.getSource();
		JsonObject c = RofSagaConfig.get();
		Saga saga = QuestRegistry.getSaga("rof_saga");
		// Counts every registered quest id that starts with either prefix, across all quests, not
		// only those in rof_saga.
		int ritos = 0;
		for (String id : QuestRegistry.getAllQuests().keySet()) {
			if (id.startsWith("rof_rito_") || id.startsWith("rof_s")) {
				ritos++;
			}
		}
		// The JVM part prints "false" only when Patamar2 reports the property as off, and
		// "(ligada)" otherwise. The ATIVA/DESLIGADA verdict comes separately from
		// RofSagaConfig.ativa().
		ok(source, "[sf6] rof_saga: arquivo ativa=" + RofSagaConfig.ativaNoArquivo()
				+ ", JVM dragonminez.champions.rof="
				+ (Patamar2.desligadaNaJvm("dragonminez.champions.rof") ? "false" : "(ligada)")
				+ " -> " + (RofSagaConfig.ativa() ? "ATIVA" : "DESLIGADA (em breve; progresso guardado)")
				+ " | versao " + RofSagaConfig.versao(c)
				+ " | config: " + RofSagaConfig.origem()
				+ (RofMissoesServico.ultimoErro().isEmpty() ? "" : " | ERRO da config: " + RofMissoesServico.ultimoErro()));
		// When rof_saga is not in the registry, this line shows "NAO" in place of the quest count.
		ok(source, "  carregada: " + (saga == null ? "NAO" : saga.getQuests().size() + " missoes") + ", "
				+ ritos + " Ritos/secundarias | arquivos: " + RofMissoesServico.ultimoResumo().linha());
		ok(source, "  TP: missao 1 = " + RofDefinicoes.tp(c, 1)
				+ ", missao 40 = " + RofDefinicoes.tp(c, 40)
				+ ", Segundo Rito = " + RofDefinicoes.tpRito(c)
				+ ", total (missoes + Ritos + secundarias) = " + RofDefinicoes.tpTotal(c));
		ok(source, "  portas: missoes=" + SagaPortas.missoesInstaladas()
				+ " cenas(sf9)=" + SagaPortas.cenasInstaladas()
				+ " reprise(sf7)=" + SagaPortas.repriseInstalada()
				+ " | armados: " + RofObjetivos.descricao());
		// The per-player state line appears only in the variant with a player argument. The plain
		// info passes null.
		if (alvo != null) {
			ok(source, "  " + alvo.m_36316_().getName() + ": "
					+ SagaPortas.missoes().estadoJson(alvo, "rof_saga"));
		}
		return 1;
	}

	private static int recarregar(CommandContext<CommandSourceStack> ctx) {
		// An empty string means the reload succeeded. Any other text is the error message.
		String erro = RofMissoesServico.recarregar();
		if (erro.isEmpty()) {
			ok(ctx.getSource(), "[sf6] rof_saga recarregada: " + (RofSagaConfig.ativa() ? "ATIVA" : "DESLIGADA (em breve)")
					+ " | " + RofMissoesServico.ultimoResumo().linha() + " | missoes reenviadas aos jogadores");
		} else {
			ctx.getSource().m_81352_(Component.m_237113_("[sf6] rof_saga: PROBLEMA ao recarregar: " + erro
					+ " (ficou a config anterior)"));
		}
		// Returns 1 on success and 0 on failure, so the command's result value shows whether the
		// reload worked.
		return erro.isEmpty() ? 1 : 0;
	}
}
