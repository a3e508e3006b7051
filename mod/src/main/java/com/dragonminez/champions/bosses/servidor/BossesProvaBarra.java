/*
 * Registers a test-only operator command, /admbosses barra <percent> [boss], that sets the health
 * of running Universal bosses to a fraction of their maximum so the health bar can be watched. The
 * command exists only when the system property named by PROPRIEDADE is "true", ignoring case and
 * surrounding spaces. registrar builds the command tree, diz turns the percent into a fraction and
 * reports back to the sender, and barra picks the matching EventoBoss entries and writes their
 * vida.
 */
package com.dragonminez.champions.bosses.servidor;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// põe a vida do boss numa porcentagem pra ver a barra funcionando. só existe se passar -D.
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class BossesProvaBarra {

	private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses");

	public static final String PROPRIEDADE = "dragonminez.champions.vigilia.prova";
	/**
	 * Computed once during class initialisation, so changing the property afterwards has no effect
	 * on this class.
	 */
	public static final boolean LIGADA = ligada(System.getProperty(PROPRIEDADE));

	private BossesProvaBarra() {}

	/**
	 * Null-safe: " true " and "TRUE" switch it on, while "yes" or "1" do not.
	 */
	static boolean ligada(String valor) {
		return valor != null && "true".equalsIgnoreCase(valor.trim());
	}

	@SubscribeEvent
	public static void registrar(RegisterCommandsEvent event) {
		if (registrar(event.getDispatcher(), LIGADA)) {
			LOG.warn("[Bosses] GANCHO DE PROVA LIGADO (-D{}=true): /admbosses barra existe. Nunca no live.", PROPRIEDADE);
		}
	}

	// comando que mexe no hp do boss: só OP nível 2.
	static boolean registrar(CommandDispatcher<CommandSourceStack> dispatcher, boolean ligada) {
		// Returning early keeps the command out of the dispatcher entirely, rather than
		// registering it and denying its use.
		if (!ligada) return false;
		dispatcher.register(Commands.m_82127_("admbosses").requires(src -> src.m_6761_(2))
			.then(Commands.m_82127_("barra")
				.then(Commands.m_82129_("porcento", IntegerArgumentType.integer(1, 100))
					.executes(ctx -> diz(ctx, IntegerArgumentType.getInteger(ctx, "porcento"), ""))
					.then(Commands.m_82129_("boss", StringArgumentType.word())
						.executes(ctx -> diz(ctx,
							IntegerArgumentType.getInteger(ctx, "porcento"),
							StringArgumentType.getString(ctx, "boss")))))));
		return true;
	}

	private static int diz(CommandContext<CommandSourceStack> ctx, int porcento, String boss) {
		// Turns the percent into a fraction, so 25 becomes 0.25. An empty boss name means every
		// eligible boss.
		String resposta = barra(BossesServico.eventos(), BossesChave.ligada(), porcento / 100.0, boss);
		ctx.getSource().m_288197_(() -> Component.m_237113_("[bosses] barra: " + resposta), true);
		// A result starting with "ok" is the only success signal. It triggers the audit log line
		// and makes the command return 1; any other result returns 0.
		if (resposta.startsWith("ok")) {
			LOG.warn("[Bosses] PROVA: /admbosses barra {}{} por {}: {}", porcento,
				boss.isEmpty() ? "" : " " + boss, ctx.getSource().m_81368_(), resposta);
		}
		return resposta.startsWith("ok") ? 1 : 0;
	}

	// define o hp dos Universais em luta ou selando. os com barraParada (virada/trecho
	// invulnerável) não são mexidos, só contados à parte.
	static String barra(Iterable<EventoBoss> eventos, boolean ligada, double fracao, String alvo) {
		if (!ligada) return "a chave dos bosses está desligada";
		if (!Double.isFinite(fracao)) return "porcentagem inválida";
		// Clamped to [0.001, 1.0], so this path never sets a boss to zero health. For example, 1%
		// of a vidaMax of 5000 gives a vida of 50.
		double f = Math.max(0.001, Math.min(1.0, fracao));
		String nomeAlvo = alvo == null ? "" : alvo.trim();

		int aplicados = 0;
		int parados = 0;
		StringBuilder feitos = new StringBuilder();
		for (EventoBoss e : eventos) {
			// Skips nulls, non-Universal bosses and any boss whose vidaMax is not positive; the
			// negated comparison also rejects NaN.
			if (e == null || e.categoria != BossCategoria.UNIVERSAL || !(e.vidaMax > 0.0)) continue;
			if (e.fase != BossFase.LUTA && e.fase != BossFase.SELANDO) continue;
			if (!nomeAlvo.isEmpty() && !nomeAlvo.equals(e.bossId)) continue;
			if (e.barraParada) {
				parados++;
				continue;
			}
			e.vida = f * e.vidaMax;
			// The pre-increment both counts the boss and picks the separator, so the first entry
			// gets no leading comma.
			feitos.append(++aplicados == 1 ? "" : ", ")
				.append(e.bossId).append(" (fase da barra ").append(e.faseBarra).append(')');
		}
		if (aplicados == 0) {
			return parados > 0
				? "barra parada agora (virada ou trecho invulnerável): tente de novo em alguns segundos"
				: "nenhum Universal em luta" + (nomeAlvo.isEmpty() ? "" : " com o boss " + nomeAlvo);
		}
		// Reports the clamped percent, rounded, not the raw input.
		return "ok " + Math.round(f * 100.0) + "% em " + feitos;
	}
}
