/*
 * Adds the operator command that attaches a 3D scenario to a model at a point relative to the
 * model, shows the current attachment or removes it. Each branch resolves the model from the
 * lower-cased argument and reports through ok or erro, which return 1 and 0 as the command result.
 * ligar validates the scenario, the model's capture origin and the rotation, then computes the
 * relative point either from a given block position or from the scenario's marked origin. Changes
 * go through ModelosRepositorio.alterar, and the messages say they apply from the next
 * reservation.
 */
package com.dragonminez.champions.arenas.servidor.edicao;

import com.dragonminez.champions.arenas.comum.ModeloDados;
import com.dragonminez.champions.arenas.servidor.ArenasCenario;
import com.dragonminez.champions.arenas.servidor.ModelosRepositorio;
import com.dragonminez.champions.cenario.comum.CenarioDef;
import com.dragonminez.champions.cenario.servidor.CenarioApiPonte;
import com.dragonminez.champions.cenario.servidor.CenarioConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Comandos {@code /arenas modelo cenario}: ata un cenario al modelo, en un punto relativo
 * al modelo, o lo quita.
 */
public final class ArenasCenarioComandos {
	private ArenasCenarioComandos() { }

	/**
	 * Suggests ids from the repositories at the moment of typing, so new models and scenarios
	 * appear without re-registering.
	 */
	static final SuggestionProvider<CommandSourceStack> MODELOS = (contexto, compilador) -> SharedSuggestionProvider.m_82970_(ModelosRepositorio.ids(), compilador);
	static final SuggestionProvider<CommandSourceStack> CENARIOS = (contexto, compilador) -> SharedSuggestionProvider.m_82970_(CenarioApiPonte.ids(), compilador);

	public static void registrar(CommandDispatcher<CommandSourceStack> despachador) {
		// Without a scenario, the modelo argument shows the current setting; "nenhum" clears it; a
		// position and then a rotation are optional further arguments.
		despachador.register(Commands.m_82127_("arenas").then(Commands.m_82127_("modelo").requires(origem -> origem.m_6761_(2)).then(Commands.m_82127_("cenario")
				.then(Commands.m_82129_("modelo", StringArgumentType.word()).suggests(MODELOS)
						.executes(ArenasCenarioComandos::ver)
						.then(Commands.m_82127_("nenhum").executes(ArenasCenarioComandos::nenhum))
						.then(Commands.m_82129_("cenario", StringArgumentType.word()).suggests(CENARIOS)
								// "/arenas modelo cenario <modelo> <cenario>": usa el punto y el giro
								// de la marcación del cenario.
								.executes(contexto -> ligar(contexto, false, null))
								// "/arenas modelo cenario <modelo> <cenario> <pos> [giro]": el punto
								// se da en el comando.
								.then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
										.executes(contexto -> ligar(contexto, true, null))
										.then(Commands.m_82129_("giro", IntegerArgumentType.integer(0, 270))
												.executes(contexto -> ligar(contexto, true, IntegerArgumentType.getInteger(contexto, "giro"))))))))));
	}

	static int ok(CommandContext<CommandSourceStack> contexto, String mensagem) {
		contexto.getSource().m_288197_(() -> Component.m_237113_("§b[Arenas] §f" + mensagem), true);
		return 1;
	}

	static int erro(CommandContext<CommandSourceStack> contexto, String mensagem) {
		contexto.getSource().m_81352_(Component.m_237113_("[Arenas] " + mensagem));
		return 0;
	}

	static ModeloDados modelo(CommandContext<CommandSourceStack> contexto) {
		// Trimmed and lower-cased with Locale.ROOT so lookups ignore case the same way on every
		// server locale.
		return ModelosRepositorio.dados(StringArgumentType.getString(contexto, "modelo").trim().toLowerCase(Locale.ROOT));
	}

	static String descrever(ModeloDados modelo) {
		if (!modelo.temCenario()) {
			return modelo.id + ": sem cenário 3D nas cópias";
		}
		// The stored point is relative to the model. With origin 100 64 200 and point 3 0 5, the
		// world position shown is 103 64 205.
		int[] pc = modelo.cenarioPonto;
		String onde = modelo.origemMundo == null ? ""
				: " (no mundo de origem: " + modelo.origemMundo.dim + " "
						+ (modelo.origemMundo.x + pc[0]) + " " + (modelo.origemMundo.y + pc[1]) + " " + (modelo.origemMundo.z + pc[2]) + ")";
		// A point outside the box is still accepted and saved; it only adds a warning here.
		String aviso = !dentro(modelo, pc)
				? " §e(o ponto fica fora da caixa do modelo)§f"
				: "";
		String desconhecido = CenarioApiPonte.existe(modelo.cenario)
				? "" : " §c(cenário desconhecido neste servidor: as cópias ficam sem)§f";
		return modelo.id + ": cenário §a" + modelo.cenario + "§f no ponto "
				+ pc[0] + " " + pc[1] + " " + pc[2] + " do modelo" + onde
				+ ", giro " + modelo.cenarioGiro + aviso + desconhecido;
	}

	/**
	 * Each axis must satisfy 0 <= p < size: with tamX 10, x = 9 is inside and x = 10 is outside.
	 */
	static boolean dentro(ModeloDados modelo, int[] ponto) {
		return ponto[0] >= 0 && ponto[1] >= 0 && ponto[2] >= 0
				&& ponto[0] < modelo.tamX() && ponto[1] < modelo.tamY() && ponto[2] < modelo.tamZ();
	}

	static int ver(CommandContext<CommandSourceStack> contexto) {
		ModeloDados modelo = modelo(contexto);
		if (modelo == null) {
			return erro(contexto, "modelo desconhecido: " + StringArgumentType.getString(contexto, "modelo"));
		}
		return ok(contexto, descrever(modelo));
	}

	static int nenhum(CommandContext<CommandSourceStack> contexto) {
		ModeloDados modelo = modelo(contexto);
		if (modelo == null) {
			return erro(contexto, "modelo desconhecido: " + StringArgumentType.getString(contexto, "modelo"));
		}
		// Clears name, point and rotation together so no stale point or rotation remains with an
		// empty scenario.
		ModelosRepositorio.alterar(modelo.id, alvo -> {
			alvo.cenario = "";
			alvo.cenarioPonto = null;
			alvo.cenarioGiro = 0;
		});
		return ok(contexto, modelo.id + ": sem cenário 3D nas cópias (vale a partir da próxima reserva)");
	}

	static int ligar(CommandContext<CommandSourceStack> contexto, boolean comPonto, Integer giro) throws CommandSyntaxException {
		ModeloDados modelo = modelo(contexto);
		if (modelo == null) {
			return erro(contexto, "modelo desconhecido: " + StringArgumentType.getString(contexto, "modelo"));
		}
		// idValido may turn the input into an empty string, which counts as unknown just like a
		// scenario missing from CenarioApiPonte.
		String cenario = CenarioDef.idValido(StringArgumentType.getString(contexto, "cenario"));
		if (cenario.isEmpty() || !CenarioApiPonte.existe(cenario)) {
			return erro(contexto, "cenário desconhecido: " + StringArgumentType.getString(contexto, "cenario")
					+ " (veja /dmzcenario lista)");
		}
		// Both modes need the capture origin, so a model without it is refused before any point is
		// worked out.
		if (modelo.origemMundo == null) {
			return erro(contexto, modelo.id + " não guarda onde foi capturado (origem): recapture com /arenas modelo editar + salvar");
		}
		// The argument already limits giro to 0..270, so this leaves exactly 0, 90, 180 and 270;
		// 45 is refused.
		if (giro != null && giro % 90 != 0) {
			return erro(contexto, "giro inválido (use 0, 90, 180 ou 270)");
		}
		CenarioDef def = CenarioConfig.resolvido(cenario);
		int[] ponto;
		int giroFinal;
		if (comPonto) {
			BlockPos pos = BlockPosArgument.m_264582_(contexto, "pos");
			ponto = ArenasCenario.pontoRelativo(modelo, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
			// A given rotation wins. Otherwise the scenario's marked rotation is used only if it
			// was marked in the model's capture dimension, else 0.
			giroFinal = giro != null ? giro : (def != null && def.marcado() && modelo.origemMundo.dim.equals(def.dimensao) ? def.giro : 0);
		} else {
			// Without a position the scenario must be marked in the same dimension as the capture;
			// its origin is floored to whole blocks before being made relative.
			if (def == null || !def.marcado()) {
				return erro(contexto, "o cenário " + cenario + " não está marcado: use /arenas modelo cenario " + modelo.id + " " + cenario + " <x> <y> <z> (o bloco dos pés da colagem)");
			}
			if (!modelo.origemMundo.dim.equals(def.dimensao)) {
				return erro(contexto, "o cenário " + cenario + " está marcado em " + def.dimensao
						+ ", mas o modelo foi capturado em " + modelo.origemMundo.dim
						+ ": use /arenas modelo cenario " + modelo.id + " " + cenario + " <x> <y> <z>");
			}
			// Sin punto dado se usa el origen marcado del cenario.
			ponto = ArenasCenario.pontoRelativo(modelo, (int) Math.floor(def.origem[0]), (int) Math.floor(def.origem[1]), (int) Math.floor(def.origem[2]));
			giroFinal = def.giro;
		}
		// pontoRelativo can return null, and nothing is saved in that case.
		if (ponto == null) {
			return erro(contexto, "não consegui calcular o ponto");
		}
		ModelosRepositorio.alterar(modelo.id, alvo -> {
			alvo.cenario = cenario;
			// A copy is stored so the saved model does not share the array with this method.
			alvo.cenarioPonto = ponto.clone();
			alvo.cenarioGiro = giroFinal;
		});
		// Re-read after saving so the reply describes the stored data; if the lookup fails, it
		// shows just the id.
		ModeloDados actual = ModelosRepositorio.dados(modelo.id);
		return ok(contexto, (actual == null ? modelo.id : descrever(actual)) + ". Vale a partir da próxima reserva (teste: /arenas modelo testar " + modelo.id + ")");
	}
}
