/*
 * Keeps the form skill's level at 1 or 0 to match the active Divine Form gate while a player has
 * accepted but not completed QUEST_PORTAO. At the end phase of a server tick, it runs only when
 * the tick count is a multiple of the configured interval. It then asks the registered gate about
 * each online player with a created character and writes the skill only when ajuste reports a
 * change. On server start it registers missing gate skills when the saga is active.
 */
package com.dragonminez.champions.quest.beerus;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Mantém o nível da skill da forma igual ao estado do portão enquanto a missão do portão está em
 *  andamento. No modo skill do portão provisório a skill não é tocada. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PortaoSincronia {

    public static final String QUEST_PORTAO = "beerus_saga:31";

    private PortaoSincronia() {}

    /** Retorna o novo nível ou -1 quando nenhuma escrita é necessária. */
    public static int ajuste(int nivelAtual, boolean conquistou) {
        int alvo = conquistou ? 1 : 0;
        // Example: level 3 with the gate conquered gives 1, level 1 gives -1 and no write, level 2
        // not conquered gives 0.
        return alvo == nivelAtual ? -1 : alvo;
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        BeerusSagaConfig config = BeerusSagaConfig.get();
        if (!config.ativa) return;
        MinecraftServer servidor = event.getServer();
        // Floors the interval at 5 ticks, which also keeps a zero or negative setting out of the
        // modulo; the default 20 runs once every 20 ticks.
        int intervalo = Math.max(5, config.portao.sincroniaTiques);
        if (servidor == null || servidor.m_129921_() % intervalo != 0) return;
        FormaDivinaPortao portao = PortaoRegistro.get();
        // The provisional gate in skill mode decides by this same skill, so syncing would only
        // write back what it read.
        if (portao instanceof PortaoProvisorio && PortaoProvisorio.modo() == PortaoProvisorio.Modo.SKILL) return;
        for (ServerPlayer player : servidor.m_6846_().m_11314_()) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats == null || !stats.getStatus().isHasCreatedCharacter()) continue;
            PlayerQuestData quests = stats.getPlayerQuestData();
            if (!quests.isQuestAccepted(QUEST_PORTAO)
                    || quests.isQuestCompleted(QUEST_PORTAO)) continue;
            int alvo = ajuste(stats.getSkills().getSkillLevel(config.portao.skillForma),
                    portao.conquistou(stats));
            if (alvo < 0) continue;
            stats.getSkills().setSkillLevel(config.portao.skillForma, alvo);
        }
    }

    @SubscribeEvent
    public static void sobe(ServerStartedEvent event) {
        if (BeerusSagaConfig.get().ativa) PortaoRegistro.garantirSkills();
    }
}
