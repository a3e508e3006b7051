/*
 * Tells the Champions core, for each account, how many Ecos the story progress unlocks. That is 2
 * once the Cell saga is complete, 1 when only the Freeza saga is, and 0 otherwise. The callback is
 * registered at server start only when championscore is loaded. It reads quest data from the
 * online player's stats capability.
 */
package com.dragonminez.champions.almas.servidor.combate;

import com.dbchampions.core.api.ChampionsAlmaApi;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Liga ao contrato como Ecos qual saga principal de histórias da conta já foi concluída.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AlmasEcos {
    static final String SAGA_FREEZA = "frieza_saga";
    static final String SAGA_CELL = "android_saga";

    private AlmasEcos() {
    }

    @SubscribeEvent
    public static void aoIniciar(ServerStartingEvent event) {
        // Returning here keeps the core API classes from being touched when championscore is
        // absent.
        if (!ModList.get().isLoaded("championscore")) {
            return;
        }
        try {
            ChampionsAlmaApi.registrarEcos(AlmasEcos::ecos);
        } catch (RuntimeException | LinkageError falha) {
            LogUtils.getLogger().warn(
                    "[DMZ almas] não foi possível registrar os Ecos: {}", falha.toString());
        }
    }

    /**
     * Returns 0 when there is no server, a null account, an offline player or no stats capability.
     * It also returns 0 on any runtime or linkage failure.
     */
    static int ecos(UUID conta) {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerPlayer jogador = server == null || conta == null ? null
                    : server.m_6846_().m_11259_(conta);
            if (jogador == null) {
                return 0;
            }
            StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
            if (dados == null) {
                return 0;
            }
            PlayerQuestData quest = dados.getPlayerQuestData();
            return contar(QuestAvailabilityChecker.isSagaCompleted(QuestRegistry.getSaga(SAGA_FREEZA), quest),
                    QuestAvailabilityChecker.isSagaCompleted(QuestRegistry.getSaga(SAGA_CELL), quest));
        } catch (RuntimeException | LinkageError falha) {
            return 0;
        }
    }

    static int contar(boolean freeza, boolean cell) {
        // The Cell saga alone decides the top value: contar(false, true) is 2 and contar(true,
        // false) is 1.
        return cell ? 2 : freeza ? 1 : 0;
    }
}
