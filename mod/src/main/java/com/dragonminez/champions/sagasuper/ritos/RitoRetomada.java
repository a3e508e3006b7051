package com.dragonminez.champions.sagasuper.ritos;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * "Tentar de novo" que retoma um rito do passo em que a rodada caiu.
 *
 * Quando um rito falha por morte, guarda quais passos ja tinham sido feitos (mascara de bits por
 * missao, nos dados persistentes do jogador). Quando a missao re-inicia, devolve o progresso dos
 * passos ja feitos. Sem nada guardado, ou com a retomada desligada na config, a missao recomeca
 * do 1o passo. Por padrao cobre as missoes com prefixo beerus_rito_.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class RitoRetomada {
    private RitoRetomada() {}

    private static final Logger LOG = LogUtils.getLogger();

    static final String TAG = "dmz_t7_rito_retomada";

    static CompoundTag guardado(Player j) {
        CompoundTag d = j.getPersistentData();
        // Each level is created when absent, so callers always get the tag stored inside the
        // player's persistent data and can write to it directly.
        if (!d.m_128425_("PlayerPersisted", 10)) d.m_128365_("PlayerPersisted", new CompoundTag());
        CompoundTag pp = d.m_128469_("PlayerPersisted");
        if (!pp.m_128425_(TAG, 10)) pp.m_128365_(TAG, new CompoundTag());
        return pp.m_128469_(TAG);
    }

    static void gravar(CompoundTag guardado, String questKey, boolean[] feitos, long quando) {
        CompoundTag e = new CompoundTag();
        e.m_128405_("m", RitoRetomadaRegras.mascara(feitos));
        e.m_128405_("n", feitos.length);
        e.m_128356_("em", quando);
        guardado.m_128365_(questKey, e);
    }

    static boolean[] ler(CompoundTag guardado, String questKey) {
        if (!guardado.m_128425_(questKey, 10)) return null;
        CompoundTag e = guardado.m_128469_(questKey);
        // The saved "n" sets the array length, which podeAplicar later compares with the current
        // objective count.
        return RitoRetomadaRegras.deMascara(e.m_128451_("m"), e.m_128451_("n"));
    }

    /**
     * Falhou um rito (a rodada caiu): guarda os passos feitos ANTES da queda. Roda no LOWEST,
     * depois dos outros ouvintes.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void caiu(DMZEvent.QuestFailEvent ev) {
        // Because this runs at LOWEST, a cancel by any other listener is already visible here, and
        // a cancelled failure saves nothing.
        if (ev.isCanceled() || ev.getPlayer() == null || ev.getQuest() == null) return;
        try {
            String questKey = ev.getQuestKey();
            RitoRetomadaConfig cfg = RitoRetomadaConfig.get();
            if (!RitoRetomadaRegras.vale(questKey, cfg.prefixos, cfg.missoes)) return;
            CompoundTag guardado = guardado(ev.getPlayer());
            // The entry is cleared before returning, so a save from an earlier death cannot carry
            // over to a rite that ended for another reason, or to a retry while this feature is
            // off.
            if (!cfg.ativo || ev.getReason() != DMZEvent.QuestFailEvent.FailureReason.PLAYER_DEATH) {
                // retomada desligada ou fim por outro motivo: nada a guardar.
                guardado.m_128473_(questKey);
                return;
            }
            PlayerQuestData pqd = dados(ev.getPlayer());
            if (pqd == null) return;
            Quest q = ev.getQuest();
            int objetivos = q.getObjectives().size();
            int[] progresso = new int[objetivos];
            int[] alvos = new int[objetivos];
            for (int i = 0; i < objetivos; i++) {
                progresso[i] = pqd.getObjectiveProgress(questKey, i);
                alvos[i] = q.getObjectiveRequired(pqd, questKey, i);
            }
            boolean[] feitos = RitoRetomadaRegras.guardar(q.isParallelObjectives(), progresso, alvos);
            // Objectives past index 30 cannot fit the 31-bit mask, so such rites keep nothing. An
            // empty result also clears any earlier save, so a stale one is never applied.
            if (RitoRetomadaRegras.passos(feitos) == 0 || objetivos > 31) {
                guardado.m_128473_(questKey);   // nada a retomar (ou objetivos demais pra mascara): limpo a sobra de outra queda
                return;
            }
            gravar(guardado, questKey, feitos, System.currentTimeMillis());
            LOG.info("[T7-RITO] {} caiu em {}: {} passo(s) guardado(s) para o 'tentar de novo'",
                ev.getPlayer().m_36316_().getName(), questKey, RitoRetomadaRegras.passos(feitos));
        } catch (Throwable e) {
            LOG.warn("[T7-RITO] nao guardei a retomada: {}", e.toString());
        }
    }

    /** Completou o rito: o 'tentar de novo' acabou, limpo a guarda. */
    @SubscribeEvent
    public static void concluiu(DMZEvent.QuestCompletedEvent ev) {
        if (ev.getPlayer() != null && guardado(ev.getPlayer()).m_128441_(ev.getQuestKey())) {
            guardado(ev.getPlayer()).m_128473_(ev.getQuestKey());
        }
    }

    /**
     * Aplica a retomada logo APOS o rito re-iniciar: ao dono (se recomecou) e aos demais jogadores
     * da lista, que recuperam os passos ja feitos.
     */
    public static void aposInicio(ServerPlayer jogador, List<ServerPlayer> comandados,
                                  Quest quest, String questKey, boolean recomecou) {
        try {
            if (jogador == null || quest == null || questKey == null) return;
            // Any exception stops the remaining players but leaves their progress untouched, so
            // the round just runs from the first step.
            if (recomecou) aplicar(jogador, quest, questKey);    // o dono da invocacao
            if (comandados == null) return;
            for (ServerPlayer cmd : comandados) {
                // The owner is skipped in the list so it is never restored twice in one start.
                // When it did not restart, it is not restored at all.
                if (cmd != null && cmd != jogador) aplicar(cmd, quest, questKey);
            }
        } catch (Throwable e) {
            LOG.warn("[T7-RITO] retomada falhou (a rodada segue do 1o passo): {}", e.toString());
        }
    }

    /** Devolve o progresso guardado a UM jogador. */
    static boolean aplicar(ServerPlayer jogador, Quest quest, String questKey) {
        RitoRetomadaConfig cfg = RitoRetomadaConfig.get();
        if (!RitoRetomadaRegras.vale(questKey, cfg.prefixos, cfg.missoes)) return false;
        CompoundTag guardado = guardado(jogador);
        boolean[] feitos = ler(guardado, questKey);
        if (feitos == null) return false;
        if (!cfg.ativo) {                 // desligou no meio do caminho: vale o recomeco
            guardado.m_128473_(questKey);
            return false;
        }
        PlayerQuestData pqd = dados(jogador);
        // Nothing is restored, and the save is kept, unless the player holds the quest as
        // accepted.
        if (pqd == null || !pqd.isQuestAccepted(questKey)) return false;
        int objetivos = quest.getObjectives().size();
        int[] progresso = new int[objetivos];
        for (int i = 0; i < objetivos; i++) {
            progresso[i] = pqd.getObjectiveProgress(questKey, i);
        }
        // The save is removed before the checks below, so even a refused retry uses it up and the
        // next attempt starts from the first step.
        guardado.m_128473_(questKey);     // consumido: um 'tentar de novo', uma retomada
        // This only applies when current progress is all zeros and has the same objective count
        // that was saved. A rite already under way, or one whose objectives changed, keeps its own
        // progress.
        if (!RitoRetomadaRegras.podeAplicar(progresso, feitos.length)) return false;  // ja progrediu
        int restaurados = 0;
        for (int i = 0; i < objetivos; i++) {
            if (feitos[i]) {
                // Only done or not done is saved, so a restored step is filled to its required
                // amount, not to the count it had when the round fell.
                pqd.setObjectiveProgress(questKey, i, quest.getObjectiveRequired(pqd, questKey, i));
                restaurados++;
            }
        }
        if (restaurados == 0) return false;
        jogador.m_213846_(Component.m_237110_("dmz.rito.retomado", restaurados));
        LOG.info("[T7-RITO] {} retomou {}: {} passo(s) ja feitos continuam valendo",
            jogador.m_36316_().getName(), questKey, restaurados);
        return true;
    }

    private static PlayerQuestData dados(ServerPlayer j) {
        return StatsProvider.get(StatsCapability.INSTANCE, j).resolve()
            .map(StatsData::getPlayerQuestData).orElse(null);
    }
}
