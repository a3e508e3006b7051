/*
 * Registers the admin command tree under admbosses agro, which either reports the agro state of
 * the Universal fights or overrides it. The override is the shared static AgroEncontro.forcado:
 * TRUE or FALSE forces agro, while null hands the decision back to bosses.json. The status handler
 * reads EncontroPublico.contextos() once and prints a header with the Universal count, then one
 * line per Universal fight.
 */
package com.dragonminez.champions.bosses.luta;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ligar/desligar o agro por comando: {@code /admbosses agro} mostra o estado das lutas Universal,
 * {@code /admbosses agro ligar|desligar} forca o agro ate o servidor parar, e {@code /admbosses agro config}
 * volta a valer o {@code agro.ligado} do {@code bosses.json}. Exige permissao 2.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AgroComandos {

    private AgroComandos() {
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent e) {
        registrar(e.getDispatcher());
    }

    static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // The requires predicate sits on the root node, so Brigadier applies it before reaching
        // agro, ligar, desligar or config.
        d.register(Commands.m_82127_("admbosses")
            .requires(src -> src.m_6761_(2))
            .then(Commands.m_82127_("agro")
                .executes(AgroComandos::estado)
                .then(Commands.m_82127_("ligar").executes(c -> forcar(c, Boolean.TRUE)))
                .then(Commands.m_82127_("desligar").executes(c -> forcar(c, Boolean.FALSE)))
                .then(Commands.m_82127_("config").executes(c -> forcar(c, null)))));
    }

    private static int estado(CommandContext<CommandSourceStack> c) {
        // One timestamp is taken before the loop, so every fight's line is computed against the
        // same instant.
        long agora = System.currentTimeMillis();
        List<ContextoEncontro> lutas = EncontroPublico.contextos();
        // A null override means no command has taken over, so the header names bosses.json as the
        // source.
        String forcado = AgroEncontro.forcado == null ? "bosses.json"
            : AgroEncontro.forcado ? "LIGADO pelo comando" : "DESLIGADO pelo comando";
        c.getSource().m_288197_(() -> Component.m_237113_("[bosses] agro (" + forcado + "): "
            + lutas.stream().filter(ContextoEncontro::universal).count() + " luta(s) Universal"), false);
        for (ContextoEncontro ctx : lutas) {
            if (!ctx.universal()) continue;
            final String linha;
            try {
                // Only RuntimeException is caught here; other throwables still propagate out of
                // the command.
                linha = ctx.agro.estadoTexto(agora);
            } catch (RuntimeException ex) {
                // a falha de uma luta vira linha de estado em vez de derrubar o comando
                String certo = ctx.ev.bossId + ": " + ex;
                c.getSource().m_288197_(() -> Component.m_237113_("[bosses] agro " + certo), false);
                continue;
            }
            c.getSource().m_288197_(() -> Component.m_237113_("[bosses] agro " + linha), false);
        }
        // The result counts every context, including non-Universal ones skipped above, so it can
        // exceed the number in the header.
        return lutas.size();
    }

    private static int forcar(CommandContext<CommandSourceStack> c, Boolean valor) {
        // The value stays in the static field until another forcar call replaces it, or the
        // process ends.
        AgroEncontro.forcado = valor;
        final String rotulo = valor == null ? "volta ao bosses.json (agro.ligado)"
            : valor ? "LIGADO at\u00e9 o servidor parar" : "DESLIGADO at\u00e9 o servidor parar";
        c.getSource().m_288197_(() -> Component.m_237113_("[bosses] agro: " + rotulo), true);
        return 1;
    }
}
