/*
 * Builds the /natalshow command tree when Forge fires the command-registration event and gates the
 * root node at permission level 2, so every subcommand below it needs that level too. Each
 * subcommand calls a static method of NatalShowServico and turns its return value into chat text.
 * The helpers nome and jogador read the caller from the command source, and diz sends a message
 * and reports success. The agendar, iniciar and ensaio commands pass their agenda result through
 * res, which picks a success text or a failure reason.
 */
package com.dragonminez.champions.natal.show.servidor;

import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.natal.show.comum.NatalShowAgenda;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Árvore de comandos {@code /natalshow}. Todos exigem OP nível 2.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class NatalShowComandos {

	private NatalShowComandos() {}

	// sugere os blocos do show carregado
	static final SuggestionProvider<CommandSourceStack> SUGERE_BLOCO =
			(contexto, builder) -> {
				// The shared show field is read once into a local, so the null check and the read
				// of its ordem see the same object; with no show loaded, no blocks are suggested.
				AmShow s = NatalShowServico.show;
				return SharedSuggestionProvider.m_82970_(
						s == null ? List.of() : s.ordem, builder);
			};

	@net.minecraftforge.eventbus.api.SubscribeEvent
	public static void registrar(RegisterCommandsEvent evento) {
		// Without an argument, iniciar uses 60 seconds; with one, brigadier rejects values outside
		// 15 to 3600 before the executor runs. agendar takes the rest of the line as a greedy
		// string, so the date and time may contain spaces.
		evento.getDispatcher().register(Commands.m_82127_("natalshow")
				.requires(cs -> cs.m_6761_(2))
				.then(Commands.m_82127_("status").executes(NatalShowComandos::status))
				.then(Commands.m_82127_("agendar")
						.then(Commands.m_82129_("data_hora", StringArgumentType.greedyString())
								.executes(c -> res(c, NatalShowServico.agendar(
										StringArgumentType.getString(c, "data_hora"), nome(c)), "agendado"))))
				.then(net.minecraft.commands.Commands.m_82127_("iniciar")
						.executes(c -> res(c, NatalShowServico.iniciar(60, nome(c)), "iniciando"))
						.then(Commands.m_82129_("segundos", IntegerArgumentType.integer(15, 3600))
								.executes(c -> res(c, NatalShowServico.iniciar(
										IntegerArgumentType.getInteger(c, "segundos"), nome(c)), "iniciando"))))
				.then(net.minecraft.commands.Commands.m_82127_("ensaio")
						.executes(c -> res(c, NatalShowServico.ensaio(jogador(c), null), "ensaio"))
						.then(Commands.m_82129_("bloco", StringArgumentType.word()).suggests(SUGERE_BLOCO)
								.executes(c -> res(c, NatalShowServico.ensaio(
										jogador(c), StringArgumentType.getString(c, "bloco")), "ensaio"))))
				.then(net.minecraft.commands.Commands.m_82127_("abortar")
						.executes(c -> diz(c, NatalShowServico.abortar()
								? "§eShow abortado: a agenda foi apagada e quem estava no show largou tudo."
								: "Não havia show marcado.")))
				.then(net.minecraft.commands.Commands.m_82127_("pular")
						.executes(c -> {
							// pular returns the name of the block it ended, or null when no block
							// was live.
							String r = NatalShowServico.pular();
							return diz(c, r == null ? "Não há bloco ao vivo para pular."
									: "§eBloco " + r + " encerrado agora.");
						}))
				.then(net.minecraft.commands.Commands.m_82127_("casa")
						.then(net.minecraft.commands.Commands.m_82127_("aqui")
								.executes(c -> {
									// jogador is null for the console or any other non-player
									// source, so casa aqui only records a position when run in
									// game.
									ServerPlayer p = jogador(c);
									return diz(c, p == null
											? "§cRode dentro do jogo, em pé no centro do tablado do spawn, olhando o norte."
											: "§aCasa gravada: " + NatalShowServico.casaAqui(p));
								}))
						.then(net.minecraft.commands.Commands.m_82127_("padrao")
								.executes(c -> diz(c, "Casa de volta ao padrão (a origem do ambiente de Natal): "
										+ NatalShowServico.casaPadrao())))
				)
				.then(net.minecraft.commands.Commands.m_82127_("ir")
						.executes(c -> {
							ServerPlayer p = jogador(c);
							// A caller with no player gets the sentinel "sem_jogador", which falls
							// into the default branch like any other unknown result code.
							String r = p == null ? "sem_jogador" : NatalShowServico.ir(p);
							return diz(c, switch (r) {
								case "ok" -> "§aVocê entrou no show: vai ser levado ao ponto atual.";
								case "ja_esta" -> "§aVocê entrou no show (já está no lugar).";
								case "ensaio" -> "É um ensaio de outro admin.";
								default -> "Não há show ao vivo.";
							});
						}))
				.then(net.minecraft.commands.Commands.m_82127_("sair")
						.executes(c -> {
							ServerPlayer p = jogador(c);
							// The && short-circuit keeps sair from being called with a null
							// player; both a null player and a false result give the same reply.
							return diz(c, p != null && NatalShowServico.sair(p)
									? "§eVocê saiu do show (não será mais levado; /natalshow ir para voltar)."
									: "Você não está no show.");
						}))
				.then(net.minecraft.commands.Commands.m_82127_("recarregar")
						.executes(c -> {
							// recarregar returns null on success and an error text otherwise.
							String e = NatalShowServico.recarregar();
							return diz(c, e == null ? "§aConfig do show recarregada."
									: "§cConfig: " + e);
						}))
				.then(net.minecraft.commands.Commands.m_82127_("ligar")
						.executes(c -> {
							NatalShowServico.ligar(true);
							return diz(c, "§aShow de Natal LIGADO.");
						}))
				.then(net.minecraft.commands.Commands.m_82127_("desligar")
						.executes(c -> {
							NatalShowServico.ligar(false);
							return diz(c, "§cShow de Natal DESLIGADO (nada é agendado, tocado nem enviado).");
						}))
		);
	}

	static String nome(CommandContext<CommandSourceStack> c) {
		return c.getSource().m_81368_();
	}

	static ServerPlayer jogador(CommandContext<CommandSourceStack> c) {
		return c.getSource().m_230896_();
	}

	/**
	 * The result is always SINGLE_SUCCESS, so every command that answers through diz counts as
	 * successful to brigadier, even when the message says nothing was done.
	 */
	static int diz(CommandContext<CommandSourceStack> c, String s) {
		c.getSource().m_288197_(() -> Component.m_237113_(s), true);
		return Command.SINGLE_SUCCESS;
	}

	// ─── comandos ─────────────────────────────────────────────────────────────

	/** Manda as linhas de {@link NatalShowServico#status} uma a uma. */
	static int status(CommandContext<CommandSourceStack> c) {
		for (String p : NatalShowServico.status()) {
			// Each status line is sent as its own chat message, in the order the service returns
			// them.
			c.getSource().m_288197_(() -> Component.m_237113_(p), false);
		}
		return Command.SINGLE_SUCCESS;
	}

	/**
	 * In the ensaio text the start delay comes from the config's antecedenciaMinSegundos, not from
	 * the formatted T0. A modo other than "ensaio" or "iniciando", such as "agendado", takes the
	 * default AGENDADO text.
	 */
	static int res(CommandContext<CommandSourceStack> c, NatalShowAgenda.Resultado ride, String modo) {
		if (ride.ok()) {
			String quando = NatalShowAgenda.quando(ride.t0Ms(), NatalShowServico.cfg().zona());
			String resposta = switch (modo) {
				case "ensaio" -> "§dENSAIO marcado: só você vê; o bloco começa em "
						+ NatalShowServico.cfg().antecedenciaMinSegundos + " s. /natalshow abortar para parar.";
				case "iniciando" -> "§aShow marcado para " + quando + " (T0). Confira com /natalshow status.";
				default -> "§aShow AGENDADO para " + quando
						+ ". Confira com /natalshow status (a linha 'agenda' tem de mostrar esta hora e o seu nome).";
			};
			return diz(c, resposta);
		}
		// Each refusal reason is mapped to a short label, and any motivo not listed here becomes
		// "recusado".
		String motivo = switch (ride.motivo()) {
			case FORMATO -> "formato da data/hora";
			case DATA_INVALIDA -> "data ou hora que não existe";
			case PASSADO -> "hora no passado";
			case PERTO_DEMAIS -> "perto demais";
			case JA_AO_VIVO -> "já existe um show na contagem ou ao vivo";
			case DESLIGADO -> "show desligado";
			case CASA -> "CASA inválida";
			case MAPA -> "MAPA sem âncora ou sem marcador";
			case SHOW -> "arquivo do show";
			default -> "recusado";
		};
		// The failure goes out as an error message with the service's detalhe appended, and the
		// return of 0 tells brigadier the command did not succeed.
		c.getSource().m_81352_(Component.m_237113_("§cNÃO AGENDADO (" + motivo + "): " + ride.detalhe()));
		return 0;
	}
}
