/*
 * Registers the /natalchefe command tree with Brigadier and turns each subcommand into a call on
 * NatalChefes, ChefesAgenda or NatalChefes.REG. Most actions return a string that r treats as
 * error text: null or empty means success, so the fixed success message is shown and the command
 * returns 1; anything else is shown as an error and returns 0. The status, recarregar, agenda and
 * vitorias branches skip that check and always report their output as success.
 */
package com.dragonminez.champions.natal.chefes;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;

/**
 * Comandos de administracao e teste do evento (/natalchefe): iniciar,
 * cancelar, forcar golpe, vida, matar, pontos, agenda, recarregar.
 */
public final class NatalChefesComandos {
	private NatalChefesComandos() {}

	static void ok(CommandSourceStack s, String m) {
		s.m_288197_(() -> Component.m_237113_("§b[Chefes do Natal] §f" + m), true);
	}

	static void erro(CommandSourceStack s, String m) {
		s.m_81352_(Component.m_237113_("[Chefes do Natal] " + m));
	}

	/**
	 * A non-empty err always wins over ok, so callers can pass their success text up front even
	 * when the action may fail.
	 */
	static int r(CommandSourceStack s, String err, String ok) {
		if (err != null && !err.isEmpty()) {
			erro(s, err);
			return 0;
		}
		ok(s, ok);
		return 1;
	}

	/**
	 * Argument bounds are enforced by Brigadier before any handler runs, so NatalChefes never sees
	 * segundos outside 3 to 3600, pct outside 0.1 to 100, or golpes outside 0 to 10000.
	 */
	public static void registrar(CommandDispatcher<CommandSourceStack> d) {
		d.register(Commands.m_82127_("natalchefe")
				.requires(s -> s.m_6761_(2))
				.then(Commands.m_82127_("status").executes(c -> {
					ok(c.getSource(), NatalChefes.status());
					return 1;
				}))
				.then(Commands.m_82127_("agenda").executes(NatalChefesComandos::agenda))
				.then(Commands.m_82127_("recarregar").executes(c -> {
					ok(c.getSource(), NatalChefes.recarregar());
					return 1;
				}))
				.then(Commands.m_82127_("iniciar")
						.then(Commands.m_82129_("chefe", StringArgumentType.word())
								.suggests((ctx, b) -> {
									// These are only suggestions; word() accepts any single token,
									// so an unknown boss name reaches NatalChefes.iniciar and its
									// error text decides.
									b.suggest("granizo");
									b.suggest("nevasca");
									b.suggest("rei");
									return b.buildFuture();
								})
								.executes(c -> iniciar(c, 15, ""))
								.then(Commands.m_82129_("segundos", DoubleArgumentType.doubleArg(3, 3600))
										.executes(c -> iniciar(c, DoubleArgumentType.getDouble(c, "segundos"), ""))
										.then(Commands.m_82129_("arena", StringArgumentType.word())
												.executes(c -> iniciar(c,
														DoubleArgumentType.getDouble(c, "segundos"),
														StringArgumentType.getString(c, "arena")))))))
				.then(Commands.m_82127_("cancelar")
						.executes(c -> r(c.getSource(),
								NatalChefes.cancelar(c.getSource().m_81377_(), ""), "cancelado (sem pagamento)"))
						.then(Commands.m_82129_("id", StringArgumentType.word()).executes(c -> r(c.getSource(),
								NatalChefes.cancelar(c.getSource().m_81377_(),
										StringArgumentType.getString(c, "id")), "cancelado (sem pagamento)"))))
				.then(Commands.m_82127_("golpe")
						.then(Commands.m_82129_("id", StringArgumentType.word())
								.executes(c -> r(c.getSource(),
										NatalChefes.forcar(StringArgumentType.getString(c, "id")),
										"golpe forçado"))))
				.then(Commands.m_82127_("vida")
						.then(Commands.m_82129_("pct", DoubleArgumentType.doubleArg(0.1, 100))
								.executes(c -> r(c.getSource(),
										NatalChefes.vida(DoubleArgumentType.getDouble(c, "pct") / 100),
										"vida ajustada (teste)"))))
				.then(Commands.m_82127_("matar").executes(c -> r(c.getSource(),
						NatalChefes.matar(), "morto (paga como vitória)")))
				.then(Commands.m_82127_("pontos")
						.then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
								.then(Commands.m_82129_("golpes", DoubleArgumentType.doubleArg(0, 10000))
										.executes(c -> {
											var alvo = EntityArgument.m_91474_(c, "jogador");
											return r(c.getSource(), NatalChefes.pontosTeste(alvo,
													DoubleArgumentType.getDouble(c, "golpes")),
													"pontos de teste somados a " + alvo.m_36316_().getName());
										}))))
				.then(Commands.m_82127_("vitorias")
						.then(Commands.m_82129_("agenda", StringArgumentType.word()).executes(c -> {
							String ag = StringArgumentType.getString(c, "agenda");
							ok(c.getSource(), ag + ": " + NatalChefes.REG.vitorias(ag)
									+ " vitórias, " + NatalChefes.REG.recuos(ag) + " recuos");
							return 1;
						}))));
	}

	/**
	 * Shared by the three iniciar branches: bare "iniciar granizo" uses 15 seconds and an empty
	 * arena. The message rounds the delay, so 7.6 seconds reads "nasce em 8 s". The origin is
	 * passed as "admin".
	 */
	static int iniciar(CommandContext<CommandSourceStack> c, double segundos, String arena) {
		String chefe = StringArgumentType.getString(c, "chefe");
		String er = NatalChefes.iniciar(c.getSource().m_81377_(), chefe, segundos, arena, "admin", null, "");
		return r(c.getSource(), er, chefe + " nasce em " + Math.round(segundos) + " s");
	}

	/** Lista os slots de hoje e amanha, marcando os ja feitos. */
	static int agenda(CommandContext<CommandSourceStack> c) {
		// The current day comes from the system clock converted to NatalChefes.zona(), so near
		// midnight "hoje" follows the configured zone, not the server's local date.
		java.time.ZoneId zona = NatalChefes.zona();
		var hoje = java.time.Instant.ofEpochMilli(System.currentTimeMillis()).atZone(zona).toLocalDate();
		StringBuilder sb = new StringBuilder("hoje e amanhã:");
		for (java.time.LocalDate dia : new java.time.LocalDate[] { hoje, hoje.plusDays(1) }) {
			// A slot is marked "feito" when REG reports its fight key, built by
			// NatalChefes.chaveLuta, as closed.
			for (var slot : ChefesAgenda.doDia(NatalChefes.cfg(), NatalChefes.horariosNatal(),
					dia, zona, NatalChefes.aberto())) {
				sb.append("\n ")
						.append(java.time.Instant.ofEpochMilli(slot.em()).atZone(zona)
								.toLocalDateTime().toString().replace('T', ' '))
						.append(" · ").append(slot.chefe()).append(" (").append(slot.agenda()).append(')')
						.append(NatalChefes.REG.fechada(NatalChefes.chaveLuta(slot)) ? " · feito" : "");
			}
		}
		ok(c.getSource(), sb.toString());
		return 1;
	}
}
