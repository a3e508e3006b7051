/*
 * Registers a "bolha" branch under "amanhecerv4". Bare, it shows the status; flag keys from
 * AmV4BolhaConfig.BOOLS take a boolean, and numeric keys from NUMS take a double bounded by that
 * row's min and max. Writes go through the config's bool and num setters, and num re-clamps the
 * whole config.
 */
package com.dragonminez.champions.colheita.amanhecer.v4;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /amanhecerv4 bolha <chave> <true|false>} para ligar/desligar cada fatia e
 * {@code ... <chave> <valor>} para ajustar os numeros (densidade, guarda,
 * guardaLimiar, halo, exposicao, simplesMs, respira).
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AmV4BolhaComandos {
	private AmV4BolhaComandos() { }

	@SubscribeEvent
	public static void registrar(RegisterCommandsEvent e) {
		CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
		LiteralArgumentBuilder<CommandSourceStack> b = Commands.m_82127_("bolha")
				.executes(AmV4BolhaComandos::mostrar);
		for (String k : AmV4BolhaConfig.BOOLS) {
			b.then(Commands.m_82127_(k).then(Commands.m_82129_("valor", BoolArgumentType.bool())
					.executes(c -> definir(c, k))));
		}
		for (String[] k : AmV4BolhaConfig.NUMS) {
			// k[1] and k[2] become the argument's bounds, so brigadier rejects out-of-range input
			// before numero runs; for example guardaLimiar accepts only 0.5 to 0.99. The strings
			// are parsed at registration, so a malformed one throws then.
			b.then(Commands.m_82127_(k[0]).then(Commands.m_82129_("valor",
							DoubleArgumentType.doubleArg(Double.parseDouble(k[1]), Double.parseDouble(k[2])))
					.executes(c -> numero(c, k[0]))));
		}
		// Brigadier merges a literal registered under an existing name, so this branch and the
		// abobora one share the "amanhecerv4" root.
		d.register(Commands.m_82127_("amanhecerv4").requires(s -> s.m_6761_(2)).then(b));
	}

	static int mostrar(CommandContext<CommandSourceStack> c) {
		String l = AmV4Bolha.status() + (AmV4Servidor.ligado() ? "" : " (a v4 está desligada)");
		c.getSource().m_288197_(() -> Component.m_237113_(l), false);
		return 1;
	}

	static int definir(CommandContext<CommandSourceStack> c, String chave) {
		// The key always comes from BOOLS, so it reaches a real case or the eclipse default.
		AmV4Bolha.cfg().bool(chave, BoolArgumentType.getBool(c, "valor"));
		String l = AmV4Bolha.status();
		c.getSource().m_288197_(() -> Component.m_237113_(l), true);
		return 1;
	}

	static int numero(CommandContext<CommandSourceStack> c, String chave) {
		// num calls normalizar afterwards, which would reset a non-finite value and clamp again;
		// the NUMS bounds already match those ranges.
		AmV4Bolha.cfg().num(chave, DoubleArgumentType.getDouble(c, "valor"));
		String l = AmV4Bolha.status();
		c.getSource().m_288197_(() -> Component.m_237113_(l), true);
		return 1;
	}
}
