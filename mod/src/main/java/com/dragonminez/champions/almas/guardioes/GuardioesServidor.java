/*
 * Server side of the guardian feature: at common setup it registers a data field and an action
 * with AlmasExtensao, and a guardian-report listener when the championscore mod is loaded. The
 * field returns the player's guardian JSON from the running Core. The action opens the Core base
 * of the player's clan after a physical-access check. The listener turns a report into a result
 * index through indice and sends it to the actor as an AlmaAvisoS2C. Each path first calls
 * ChampionsCoreServer.getIfRunning and backs off when it returns null.
 */
package com.dragonminez.champions.almas.guardioes;

import com.dbchampions.core.api.event.SoulEvent;
import com.dbchampions.core.api.model.BaseCoreSnapshot;
import com.dbchampions.core.server.ChampionsCoreServer;
import com.dbchampions.core.server.soul.guardiao.GuardiaoLeitura;
import com.dbchampions.core.server.ui.CoreUiSessions;
import com.dragonminez.champions.almas.rede.AlmaAvisoS2C;
import com.dragonminez.champions.almas.servidor.AlmasExtensao;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonElement;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Alminhas de Guardiões no servidor.
 *
 * <p>Registra o campo "guardioes" e a ação "guardiao_core", e repassa ao dono
 * os relatórios de guardião vindos da Core.
 */
public final class GuardioesServidor {
    /** Índices de resultado enviados no aviso. */
    public static final int RES_DEFENDEU = 0;
    public static final int RES_FERIDA = 1;
    public static final int RES_CAIU = 2;
    /**
     * An offset rather than a separate flag, so one int carries both facts: 0 to 2 when a bond
     * exists, 10 to 12 when it does not.
     */
    public static final int SEM_VINCULO = 10;

    /**
     * Índice do resultado: +10 quando não há vínculo registrado.
     */
    public static int indice(String efeito, long vinculo) {
        // Any effect other than "ferida" or "caiu", null included, counts as defended; equals is
        // called on the literal, so a null effect does not throw.
        int base = "ferida".equals(efeito) ? RES_FERIDA : "caiu".equals(efeito) ? RES_CAIU : RES_DEFENDEU;
        // Only a positive bond counts as registered, for example ("caiu", 0) gives 2 + 10 = 12 and
        // ("ferida", 7) gives 1.
        return vinculo > 0 ? base : base + SEM_VINCULO;
    }

    private GuardioesServidor() {
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void setup(FMLCommonSetupEvent e) {
            // enqueueWork runs these registrations on the main thread once parallel common setup
            // has finished.
            e.enqueueWork(() -> {
                AlmasExtensao.campo("guardioes", GuardioesServidor::campo);
                AlmasExtensao.acao("guardiao_core", GuardioesServidor::abrirCore);
                // O relatório só é escutado quando a Core está carregada.
                if (ModList.get().isLoaded("championscore")) {
                    MinecraftForge.EVENT_BUS.register(Relatorio.class);
                }
            });
        }
    }

    /**
     * Envia ao dono o aviso de um relatório de guardião
     * ("id|resultado|vinculo").
     */
    public static final class Relatorio {
        private Relatorio() {
        }

        @SubscribeEvent
        public static void aoEvento(SoulEvent e) {
            // Other soul actions share this event, so anything other than the guardian report, or
            // a report with no actor, is ignored.
            if (!"alma.guardiao.relatorio".equals(e.action()) || e.actor() == null) {
                return;
            }
            ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
            ServerPlayer dono = core == null ? null : core.server().m_6846_().m_11259_(e.actor());
            // String.split drops trailing empty pieces, so "g1|caiu|" yields two parts and is
            // rejected below, as is a null operation.
            String[] partes = e.operation() == null ? new String[0] : e.operation().split("\\|");
            if (dono == null || partes.length != 3) {
                return;
            }
            long vinculo;
            try {
                // A bond that is not a long ends handling quietly instead of letting the exception
                // reach the event bus.
                vinculo = Long.parseLong(partes[2]);
            } catch (NumberFormatException invalido) {
                return;
            }
            // For example "g1|ferida|0" sends the id g1 with index 11.
            NetworkHandler.sendToPlayer(new AlmaAvisoS2C(4, partes[0], indice(partes[1], vinculo)), dono);
        }
    }

    static JsonElement campo(ServerPlayer jogador) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        return core != null && core.souls() != null
                ? GuardiaoLeitura.json(core, jogador)
                : null;
    }

    static String abrirCore(ServerPlayer jogador, String operacao, String parametro) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        if (core == null) {
            return "PROVIDER_UNAVAILABLE";
        }
        // A Core autoritativa do próprio jogador — nunca um id vindo da operação.
        UUID cla = core.clans().clanOf(jogador.m_20148_());
        // A player with no clan, or whose clan owns no base, gets null here and so DENIED; when
        // several snapshots match, the first in stream order wins.
        BaseCoreSnapshot base = cla == null ? null : core.cores().snapshots().stream()
                .filter(b -> cla.equals(b.clanId())).findFirst().orElse(null);
        if (base == null || !CoreUiSessions.physicalAccess(core, jogador, base.id())) {
            return "DENIED";
        }
        return CoreUiSessions.openCore(core, jogador, base.id())
                ? "SUCCESS" : "CONFLICT";
    }
}
