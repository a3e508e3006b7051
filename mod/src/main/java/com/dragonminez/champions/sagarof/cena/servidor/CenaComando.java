/*
 * Registers the staff commands under /dmzsaga rof and routes each one to ChampionsCenasRofApi. The
 * commands play a scene by id, list every scene with its state, stop or forget a player's scenes,
 * and reload the config. Every reply goes through diz, which adds the "[cenas] " prefix and
 * returns 1 as the command result. Playing a scene is also logged with who ran it, the target, the
 * time in seconds and the outcome.
 */
package com.dragonminez.champions.sagarof.cena.servidor;

import com.dragonminez.champions.sagarof.cena.RegistroCenas;
import com.dragonminez.champions.sagarof.cena.api.ChampionsCenasRofApi;
import com.dragonminez.champions.sagarof.cena.logica.CenaRof;
import com.dragonminez.champions.sagarof.cena.logica.CenasRof;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Os comandos de staff (nivel 2), sob {@code /dmzsaga rof}. Rodar {@code cena} sem escolher ninguem
 * toca em quem rodou.
 */
final class CenaComando {

	private CenaComando() {}

	static void registrar(CommandDispatcher<CommandSourceStack> d) {
		d.register(Commands.m_82127_("dmzsaga")
			.requires(s -> s.m_6761_(2))
			.then(Commands.m_82127_("rof")
				.then(Commands.m_82127_("cena")
					.then(Commands.m_82129_("id", StringArgumentType.word())
						.suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(ChampionsCenasRofApi.cenas(), b))
						.executes(ctx -> tocar(ctx, ctx.getSource().m_81375_()))
						.then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
							.executes(ctx -> tocar(ctx, EntityArgument.m_91474_(ctx, "jogador"))))))
				.then(Commands.m_82127_("cenas").executes(CenaComando::listar))
				.then(Commands.m_82127_("cena-parar")
					.then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
						.executes(ctx -> {
							ServerPlayer p = EntityArgument.m_91474_(ctx, "jogador");
							boolean tinha = ChampionsCenasRofApi.parar(p);
							return diz(ctx, p.m_36316_().getName() + (tinha ? ": cena parada" : ": nenhuma cena"));
						})))
				.then(Commands.m_82127_("cena-esquecer")
					.then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
						.executes(ctx -> {
							ServerPlayer p = EntityArgument.m_91474_(ctx, "jogador");
							var n = ChampionsCenasRofApi.esquecer(p, "");
							return diz(ctx, n + " cenas esquecidas de " + p.m_36316_().getName());
						})))
				.then(Commands.m_82127_("cenas-recarregar").executes(ctx -> {
					String r = ChampionsCenasRofApi.recarregar();
					// recarregar returns an empty string on success. Otherwise it returns the
					// error text, and the earlier config stays in force.
					return diz(ctx, r.isEmpty() ? "cenas_rof.json relido" : "ficou a config anterior: " + r);
				}))));
	}

	private static int tocar(CommandContext<CommandSourceStack> ctx, ServerPlayer alvo) {
		String id = StringArgumentType.getString(ctx, "id");
		// An empty result means the scene started. Any other text is the reason it did not, and
		// the log shows "ok" in place of an empty reason.
		String motivo = ChampionsCenasRofApi.tocar(alvo, id);
		LogUtils.getLogger().info("[sf9 cenas] op=staff:{}:{}:{} cena={} -> {}",
			ctx.getSource().m_81368_(), alvo.m_36316_().getName(),
			System.currentTimeMillis() / 1000L, id, motivo.isEmpty() ? "ok" : motivo);
		return diz(ctx, motivo.isEmpty()
			? id + " para " + alvo.m_36316_().getName()
			: id + ": " + motivo + (CenasRof.motivo(id).isEmpty() ? "" : " (" + CenasRof.motivo(id) + ")"));
	}

	private static int listar(CommandContext<CommandSourceStack> ctx) {
		for (String id : ChampionsCenasRofApi.cenas()) {
			// Ids found in RegistroCenas belong to another source and are not built through
			// CenasRof. For the rest, a null build means the scene does not assemble, and its
			// reason is shown instead of a duration.
			boolean outra = RegistroCenas.de(id).isPresent();
			CenaRof cena = outra ? null : CenasRof.de(id);
			diz(ctx, id + (outra ? " (outra frente)"
				: cena == null ? " NAO MONTA: " + CenasRof.motivo(id)
				: " " + cena.duracao / 20 + " s")
				+ (ChampionsCenasRofApi.ligada(id) ? "" : " [desligada]"));
		}
		return 1;
	}

	/**
	 * Brigadier takes the int returned by executes as the command result, and 1 is used for every
	 * reply.
	 */
	private static int diz(CommandContext<CommandSourceStack> ctx, String txt) {
		ctx.getSource().m_288197_(() -> Component.m_237113_("[cenas] " + txt), false);
		return 1;
	}
}
