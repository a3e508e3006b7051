/*
 * Registers an admbosses command tree with a coleira branch that reports the state of the leash
 * and a voltar child that requests a pull-back; both act only on encounters whose context reports
 * universal(). Forge delivers the registration event to comandos, which hands the dispatcher to
 * registrar. estado reads the shared list from EncontroPublico.contextos() and asks each arena for
 * estadoTexto. voltar only sets each arena's pedido flag and counts the arenas; it moves no boss
 * itself.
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
 * Comandos da coleira sob `/admbosses`.
 * <ul>
 *   <li>`/admbosses coleira`: estado de cada luta Universal.</li>
 *   <li>`/admbosses coleira voltar`: pede a volta de todo boss Universal.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ColeiraComandos {

    private ColeiraComandos() { }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent evento) {
        registrar(evento.getDispatcher());
    }

    /**
     * Package-visible and taking the dispatcher directly, so the tree can be registered without
     * the Forge event; the requires check sits on the admbosses root, so it gates coleira and
     * voltar alike.
     */
    static void registrar(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("admbosses")
                .requires(fonte -> fonte.m_6761_(2))
                .then(Commands.m_82127_("coleira")
                        .executes(ColeiraComandos::estado)
                        .then(Commands.m_82127_("voltar").executes(ColeiraComandos::voltar))));
    }

    private static int estado(CommandContext<CommandSourceStack> ctx) {
        // One timestamp for the whole listing, so every arena's estadoTexto is measured against
        // the same instant.
        long agora = System.currentTimeMillis();
        List<ContextoEncontro> contextos = EncontroPublico.contextos();
        // Counted once before the loop; the same number goes into the header and is the command's
        // return value.
        long universais = contextos.stream().filter(ContextoEncontro::universal).count();

        ctx.getSource().m_288197_(
                () -> Component.m_237113_("[bosses] coleira: " + universais + " luta(s) Universal"
                        + " | empurr\u00f5es anulados " + ImunidadeDeslocamento.anulados()
                        + " | voltas no servidor " + ColeiraArena.VOLTAS_SERVIDOR.get()),
                false);
        for (ContextoEncontro ctxEv : contextos) {
            if (!ctxEv.universal()) {
                continue;
            }
            String estado;
            try {
                estado = ctxEv.arena.estadoTexto(agora);
            } catch (RuntimeException ex) {
                // o comando não derruba a luta: devolve o erro em texto
                estado = ctxEv.ev.bossId + ": " + ex;
            }
            final String texto = estado;
            ctx.getSource().m_288197_(() -> Component.m_237113_("[bosses] coleira " + texto), false);
        }
        return (int) universais;
    }

    private static int voltar(CommandContext<CommandSourceStack> ctx) {
        int pedidos = 0;
        for (ContextoEncontro ctxEv : EncontroPublico.contextos()) {
            if (!ctxEv.universal()) {
                continue;
            }
            // Setting pedido on an arena that already had it still increments the counter, so the
            // reply reports requests made, not new ones.
            ctxEv.arena.pedido = true;
            pedidos++;
        }
        final int contados = pedidos;
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("[bosses] coleira: volta pedida em " + contados
                        + " luta(s) Universal (s\u00f3 corpo com f\u00edsica, na LUTA, com coleira.volta ligada)"),
                true);
        return pedidos;
    }
}
