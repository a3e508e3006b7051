/*
 * Registers an "abobora" branch under the "amanhecerv4" command when commands are registered.
 * Without arguments it reports the bridge status. With a key and a boolean it writes that field on
 * the shared config object returned by AmV4Abobora.cfg(), then echoes the new status. The change
 * lands on that object in place, so the next ativo() or status() call sees it.
 */
package com.dragonminez.champions.colheita.amanhecer.v4;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /amanhecerv4 abobora <chave> <true|false>}. A chave {@code ativo} e o
 * master da ponte; as demais trocam uma fatia cada.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AmV4AboboraComandos {
	private AmV4AboboraComandos() { }

	/**
	 * Each name becomes a literal subcommand and needs its own case in definir, because any key
	 * the switch does not match reaches the default branch and writes causa.
	 */
	static final String[] CHAVES = {"ativo", "palco", "textura", "reduzido", "lanterna", "causa"};

	@SubscribeEvent
	public static void registrar(RegisterCommandsEvent e) {
		CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
		LiteralArgumentBuilder<CommandSourceStack> ab = Commands.m_82127_("abobora")
				.executes(AmV4AboboraComandos::mostrar);
		for (String k : CHAVES) {
			// The lambda captures k, so every literal's handler knows which field to set.
			ab.then(Commands.m_82127_(k).then(Commands.m_82129_("valor", BoolArgumentType.bool())
					.executes(c -> definir(c, k))));
		}
		d.register(Commands.m_82127_("amanhecerv4").requires(s -> s.m_6761_(2)).then(ab));
	}

	static int mostrar(CommandContext<CommandSourceStack> c) {
		// status() prints "off" whenever the whole v4 is off, even with cfg().ativo true, so this
		// suffix tells which switch is responsible.
		String l = AmV4Abobora.status() + (AmV4Servidor.ligado() ? "" : " (a v4 está desligada)");
		c.getSource().m_288197_(() -> Component.m_237113_(l), false);
		return 1;
	}

	static int definir(CommandContext<CommandSourceStack> c, String chave) {
		boolean v = BoolArgumentType.getBool(c, "valor");
		AmV4AboboraConfig a = AmV4Abobora.cfg();
		switch (chave) {
			case "ativo" -> a.ativo = v;
			case "palco" -> a.palco = v;
			case "textura" -> a.textura = v;
			case "reduzido" -> a.reduzido = v;
			case "lanterna" -> a.lanterna = v;
			// The "causa" key arrives here through the default branch.
			default -> a.causa = v;
		}
		String l = AmV4Abobora.status();
		c.getSource().m_288197_(() -> Component.m_237113_(l), true);
		return 1;
	}
}
