/*
 * Registers the admbosses imunidade command on Forge's command registration event, open only to
 * sources with permission level 2. The bare subcommand prints three kinds of lines: the general
 * rules (read with a null boss id), the global counters from BossImunidade.total and resumo, and
 * one line per encounter context with its body's state and that boss's counts. The zerar
 * subcommand clears those counters through BossImunidade.zerar, so both subcommands read and reset
 * the same static state kept in BossImunidade.
 */
package com.dragonminez.champions.bosses.luta;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /admbosses imunidade}: mostra as chaves gerais, os contadores desde a subida e
 * o estado de cada luta viva; {@code /admbosses imunidade zerar} zera os contadores.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class BossImunidadeComandos {

    private BossImunidadeComandos() {}

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent evento) {
        registrar(evento.getDispatcher());
    }

    static void registrar(CommandDispatcher<CommandSourceStack> discador) {
        discador.register(Commands.m_82127_("admbosses")
                .requires(fonte -> fonte.m_6761_(2))
                .then(Commands.m_82127_("imunidade")
                        .executes(BossImunidadeComandos::estado)
                        .then(Commands.m_82127_("zerar").executes(BossImunidadeComandos::zerar))));
    }

    /** Cada chave, com o estado real. */
    static String chaves(BossImunidadeRegras.Regras regras) {
        // Reads each field straight from the rules so the line shows the values in force;
        // ultimates is an object and is printed through its id.
        return "ligado=" + regras.ligado
                + " controle=" + regras.controle
                + " cenas=" + regras.cenas
                + " ultimates=" + regras.ultimates.id
                + " universais=" + regras.universais
                + " mundiais=" + regras.mundiais
                + " crias=" + regras.crias
                + " aviso=" + regras.aviso
                + " log=" + regras.log;
    }

    private static int estado(CommandContext<CommandSourceStack> contexto) {
        // As regras gerais (sem boss) primeiro, depois os contadores e cada luta viva.
        String chavesTexto = chaves(BossImunidadeRegras.Regras.ler(null));
        // The false flag sends this only to the caller, without echoing it to other operators;
        // zerar passes true so a reset is announced.
        contexto.getSource().m_288197_(() -> Component.m_237113_(
                "[bosses] imunidade: " + chavesTexto), false);
        String resumoTexto = "bloqueados desde a subida " + BossImunidade.total()
                + " | " + BossImunidade.resumo();
        contexto.getSource().m_288197_(() -> Component.m_237113_(
                "[bosses] imunidade: " + resumoTexto), false);

        int vivas = 0;
        for (ContextoEncontro encontro : EncontroPublico.contextos()) {
            String texto;
            try {
                DBSagasEntity corpo = encontro.corpo();
                BossImunidadeRegras.Regras regras = BossImunidadeRegras.Regras.ler(encontro.ev.bossId);
                String resumoBoss = BossImunidade.resumo(encontro.ev.bossId);
                // porBoss is printed only when off, as boss_<id>=false, and crias only when on; an
                // empty per-boss summary is dropped. Example: "coro (Mundial) crias=true: controle
                // IMUNE, ... | bloqueios efeito=3".
                texto = encontro.ev.bossId + " (" + (encontro.universal() ? "Universal" : "Mundial") + ")"
                        + (regras.porBoss ? "" : " boss_" + encontro.ev.bossId + "=false")
                        + (regras.crias ? " crias=true" : "")
                        + ": " + (corpo == null ? "sem corpo" : BossImunidade.estado(corpo))
                        + (resumoBoss.isEmpty() ? "" : " | bloqueios " + resumoBoss);
            } catch (RuntimeException e) {
                // An encounter that throws prints its exception instead of stopping the loop, and
                // is still counted in vivas.
                texto = encontro.ev.bossId + ": " + e;
            }
            // The lambda below can only capture an effectively final variable, so texto is copied
            // here.
            final String linha = texto;
            contexto.getSource().m_288197_(() -> Component.m_237113_("[bosses] imunidade " + linha), false);
            vivas++;
        }
        if (vivas == 0) {
            contexto.getSource().m_288197_(() -> Component.m_237113_(
                    "[bosses] imunidade: nenhuma luta viva agora"), false);
        }
        // The command result is the number of encounter lines printed, zero when no encounter is
        // listed.
        return vivas;
    }

    private static int zerar(CommandContext<CommandSourceStack> contexto) {
        BossImunidade.zerar();
        contexto.getSource().m_288197_(() -> Component.m_237113_(
                "[bosses] imunidade: contadores zerados"), true);
        return 1;
    }
}
