/*
 * Registers the /admsala command tree for operators, which drives the abyss arena by hand. It
 * anchors and reloads the map, teleports to named points, moves players in and out of the room,
 * and adjusts pieces, ambience and restoration on the current Universal boss event. Each branch
 * forwards to AbismoMapa, SalaServico or ArenaAbismo and replies through diz, which returns 1, so
 * refusals appear as messages rather than as command errors. Arena edits find their event with
 * aberto, while entrar searches separately for an event whose entry is open.
 */
package com.dragonminez.champions.bosses.fenda;

import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AbismoComandos {

	private AbismoComandos() {}

	@SubscribeEvent
	public static void registrar(RegisterCommandsEvent e) {
		// Requires permission level 2. The rotation must be within 0 to 270 and is 0 when omitted,
		// k must be within 0 to 1, and estado must be non-negative.
		e.getDispatcher().register(Commands.m_82127_("admsala").requires(s -> s.m_6761_(2))
				.then(Commands.m_82127_("mapa")
						.then(Commands.m_82127_("ancorar")
								.executes(c -> ancorar(c, 0))
								.then(Commands.m_82129_("rotacao", IntegerArgumentType.integer(0, 270))
										.executes(c -> ancorar(c, IntegerArgumentType.getInteger(c, "rotacao")))))
						.then(Commands.m_82127_("recarregar").executes(c -> {
							AbismoMapa.carregar();
							// The map is reloaded first, so the reported status reflects the
							// freshly read map.
							return diz(c, AbismoMapa.status(c.getSource().m_81377_()));
						}))
						.then(Commands.m_82127_("status").executes(c -> diz(c, AbismoMapa.status(c.getSource().m_81377_())))))
				.then(Commands.m_82127_("ir")
						.then(Commands.m_82129_("ponto", StringArgumentType.word())
								.executes(c -> ir(c, StringArgumentType.getString(c, "ponto")))))
				.then(Commands.m_82127_("status").executes(c -> diz(c, SalaServico.status())))
				.then(Commands.m_82127_("entrar")
						.then(Commands.m_82129_("jogador", EntityArgument.m_91466_()).executes(AbismoComandos::entrar)))
				.then(Commands.m_82127_("sair")
						.then(Commands.m_82129_("jogador", EntityArgument.m_91466_()).executes(c -> {
							SalaServico.sair(EntityArgument.m_91474_(c, "jogador"));
							return 1;
						})))
				.then(Commands.m_82127_("queda")
						.then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
								.executes(c -> diz(c, SalaServico.forcarQueda(
										EntityArgument.m_91474_(c, "jogador"))))))
				.then(Commands.m_82127_("peca")
						.then(Commands.m_82129_("id", StringArgumentType.word())
								.then(Commands.m_82129_("estado", IntegerArgumentType.integer(0)).executes(c -> {
									var ev = aberto();
									if (ev == null) return diz(c, "nenhum Universal aberto");
									// The piece is changed with -1 like the other arena calls
									// here. It is then read back through estado, so the reply
									// shows what ArenaAbismo reports now rather than echoing the
									// request.
									ArenaAbismo.peca(ev, -1, StringArgumentType.getString(c, "id"),
											IntegerArgumentType.getInteger(c, "estado"));
									return diz(c, "peça " + StringArgumentType.getString(c, "id")
											+ " agora em " + ArenaAbismo.estado(ev, -1,
													StringArgumentType.getString(c, "id")));
								}))))
				.then(Commands.m_82127_("ambiente")
						.then(Commands.m_82129_("id", StringArgumentType.word())
								.then(Commands.m_82129_("k", FloatArgumentType.floatArg(0f, 1f))
										.executes(c -> {
											var ev = aberto();
											if (ev == null) return diz(c, "nenhum Universal aberto");
											ArenaAbismo.ambiente(ev, -1, StringArgumentType.getString(c, "id"),
													FloatArgumentType.getFloat(c, "k"));
											return 1;
										}))))
				.then(Commands.m_82127_("restaurar").executes(c -> {
					var ev = aberto();
					if (ev == null) return diz(c, "nenhum Universal aberto");
					ArenaAbismo.restaurar(ev);
					return diz(c, "restaurando");
				})));
	}

	private static int ancorar(CommandContext<CommandSourceStack> c, int rotacao) {
		CommandSourceStack src = c.getSource();
		// The source position is floored to a block, e.g. (10.7, 64.0, -3.2) becomes (10, 64, -4).
		// That block is the anchor handed to AbismoMapa.
		BlockPos pos = BlockPos.m_274446_(src.m_81371_());
		// The coordinates come from the source's own level, so this check ties the anchor to the
		// room's dimension.
		if (src.m_81372_().m_46472_() != SalaServico.DIMENSAO) {
			return diz(c, "ancore de dentro da dimensão dragonminez:fenda, no bloco onde colou o mapa");
		}
		try {
			// An empty result means nothing is missing; otherwise that text is shown before the
			// position and status. An IOException means the anchor file was not written.
			String falta = AbismoMapa.ancorar(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), rotacao);
			return diz(c, (falta.isEmpty() ? "ancorado em " : "ancorado, mas: " + falta + " | ")
					+ pos.m_123344_() + " | " + AbismoMapa.status(src.m_81377_()));
		} catch (IOException erro) {
			return diz(c, "não gravou ancora.json: " + erro);
		}
	}

	private static int ir(CommandContext<CommandSourceStack> c, String ponto) throws CommandSyntaxException {
		// Throws CommandSyntaxException when the source is not a player, which Brigadier reports
		// as a command error.
		ServerPlayer p = c.getSource().m_81375_();
		ServerLevel nivel = SalaServico.nivel(c.getSource().m_81377_());
		if (nivel == null) return diz(c, "dimensão ausente");
		// Four fixed names map to AbismoMapa accessors using index 0 or the padrao body, and any
		// other word is looked up as a named point. A null from either path produces the help
		// message.
		AbismoMapa.Ponto destino = switch (ponto) {
			case "fenda" -> AbismoMapa.fenda();
			case "vaga" -> AbismoMapa.vaga(0);
			case "retorno" -> AbismoMapa.retorno(0);
			case "corpo" -> AbismoMapa.corpo("padrao");
			default -> AbismoMapa.ponto(ponto);
		};
		if (destino == null) return diz(c,
				"ponto desconhecido: fenda, vaga, retorno, corpo ou um dos pontos do MARKERS");
		// Only the point's yaw is kept; pitch is reset to 0.
		p.m_8999_(nivel, destino.x(), destino.y(), destino.z(), destino.yaw(), 0f);
		return 1;
	}

	private static int entrar(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
		// Takes the first event, in BossesServico.eventos() order, that is both UNIVERSAL and open
		// for entry. Later matches are never tried, even if this one refuses the player.
		for (EventoBoss ev : BossesServico.eventos()) {
			if (ev.fase.entradaAberta() && ev.categoria == BossCategoria.UNIVERSAL) {
				return diz(c, SalaServico.entrar(p, ev, true)
						? "entrando em " + ev.id : "recusado (fila, recusa ou entrada fechada)");
			}
		}
		return diz(c, "nenhum Universal com entrada aberta");
	}

	/**
	 * Returns the first UNIVERSAL event whatever its phase, or null when there is none, in which
	 * case each caller replies with a message and stops.
	 */
	private static EventoBoss aberto() {
		for (EventoBoss ev : BossesServico.eventos()) {
			if (ev.categoria == BossCategoria.UNIVERSAL) return ev;
		}
		return null;
	}

	private static int diz(CommandContext<CommandSourceStack> c, String texto) {
		// Passing false keeps the feedback with the invoking source instead of broadcasting it to
		// other operators.
		c.getSource().m_288197_(() -> Component.m_237113_(texto), false);
		return 1;
	}
}
