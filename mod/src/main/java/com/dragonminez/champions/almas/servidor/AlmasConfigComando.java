/*
 * Registers the admin command admalmas with two subcommands. recarregar reloads the Core rules,
 * combat settings, memories and the Mental Training trial, in that order. status prints the Core
 * balance, the combat summary and the lines kept from the last reload. The two subcommands share
 * the volatile field ultima: recarregar writes it and status reads it, so status shows the boot
 * placeholder until a reload runs. A line starting with ERRO marks a failed step.
 */
package com.dragonminez.champions.almas.servidor;

import com.dbchampions.core.api.ChampionsAlmaApi;
import com.dbchampions.core.api.model.alma.AlmaBalanco;
import com.dbchampions.core.api.model.alma.AlmaRegras;
import com.dragonminez.champions.almas.memorias.servidor.MemoriasServico;
import com.dragonminez.champions.almas.servidor.combate.AlmasCombateConfig;
import com.dragonminez.champions.treinamentomental.api.ChampionsTreinamentoMentalApi;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmDados;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Os comandos /admalmas: recarregar as configurações ao vivo e ver o que
 * está valendo.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AlmasConfigComando {

    private AlmasConfigComando() { }

    /** Resultado da última recarga, mostrado pelo {@code status}. */
    private static volatile List<String> ultima = List.of("nenhuma recarga ainda; valores do boot");

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // Só registra se ninguém registrou "admalmas" antes e o Core estiver carregado.
        if (d.getRoot().getChild("admalmas") == null && ModList.get().isLoaded("championscore")) {
        // Both subcommands hang under the same requires predicate, so it gates recarregar and
        // status alike.
        d.register(Commands.m_82127_("admalmas")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("recarregar").executes(c -> {
                    List<String> linhas = recarregarTudo();
                    // Stored before reporting, so status shows this reload even when some steps
                    // failed; being volatile, the new list is seen by later status calls on any
                    // thread.
                    ultima = linhas;
                    boolean erro = false;
                    for (String l : linhas) {
                        if (l.startsWith("ERRO")) {
                            erro = true;
                            LogUtils.getLogger().warn("[Almas] {}", l);
                            c.getSource().m_81352_(Component.m_237113_(l));
                        } else {
                            c.getSource().m_288197_(() -> Component.m_237113_(l), true);
                        }
                    }
                    // Any ERRO line makes the command return 0. For example, the lines ok, ERRO x,
                    // ok give 0, while all three are still sent to the source.
                    return erro ? 0 : 1;
                }))
                .then(Commands.m_82127_("status").executes(c -> {
                    for (String l : status()) {
                        c.getSource().m_288197_(() -> Component.m_237113_(l), false);
                    }
                    return 1;
                })));
        }
    }

    /**
     * Recarrega, nesta ordem, as regras do Core, o combate, as memórias e a Prova do
     * Treino Mental, devolvendo uma linha por resultado (as falhas começam com "ERRO").
     */
    public static List<String> recarregarTudo() {
        // Copied into a new ArrayList so the addAll calls below do not depend on whether the
        // Core's list can be modified.
        List<String> l = new ArrayList<>(ComCore.recarregar());
        l.addAll(AlmasCombateConfig.recarregar());
        l.addAll(MemoriasServico.recarregarConfig());
        // The trial reload gives only a boolean, so its line is built here, with the error text
        // taken from TmDados on failure.
        boolean tm = ChampionsTreinamentoMentalApi.recarregar();
        l.add(tm ? "treino_mental (Prova): ok" : "ERRO treino_mental (Prova): " + TmDados.ultimoErro());
        return l;
    }

    /** O balanço do Core, o resumo do combate e o resultado da última recarga. */
    private static List<String> status() {
        List<String> l = new ArrayList<>(ComCore.balanco());
        l.addAll(AlmasCombateConfig.resumo());
        l.add("Última recarga:");
        // A reload replaces the reference and never alters the list afterwards, so this reads
        // either the old list or the new one, whole.
        l.addAll(ultima);
        return l;
    }

    /** As peças que moram no Core, isoladas nesta classe aninhada. */
    private static final class ComCore {

        static List<String> balanco() {
            // Each added line formats one group of AlmaBalanco fields, with arrays printed through
            // Arrays.toString, such as [1, 2, 3].
            AlmaBalanco b = AlmaRegras.balanco();
            List<String> l = new ArrayList<>();
            l.add("Fator por raridade: " + Arrays.toString(b.fatorPorRaridade)
                    + "  +" + b.fatorPorEstrela + " por estrela, +" + b.fatorVinculoPorNivel + " por Vínculo");
            l.add("Recarga: " + b.recargaBaseSegundos + " s, -" + b.recargaPorEstrelaSegundos
                    + " por estrela. PvP: " + b.recargaPvpSegundos + " s, tetos " + b.pvpTetoChamado
                    + " e " + b.pvpTetoContra);
            l.add("Vínculo por estrela: " + Arrays.toString(b.vinculoTetoPorEstrela)
                    + ", " + b.tpPorXp + " TP por ponto");
            l.add("Despertar: cópias " + Arrays.toString(b.copiasPorEstrela)
                    + ", Fragmentos " + Arrays.toString(b.fragmentosPorEstrela) + ", sem cópia x"
                    + b.semCopiaFator + ", Prova desde a estrela " + b.provaDesdeEstrela);
            l.add("Golpe em Dupla: alvo abaixo de " + b.duplaAlvoVida
                    + ". Marcos: " + Arrays.toString(b.marcosFragmentos)
                    + ". Guardião: +" + b.guardiaoVinculoPorDefesa + " a cada " + b.guardiaoEsperaHoras + " h");
            return l;
        }

        static List<String> recarregar() {
            return ChampionsAlmaApi.recarregarConfig();
        }
    }
}
