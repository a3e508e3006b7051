package com.dragonminez.champions.quest.beerus;

import com.dragonminez.champions.api.divino.ChampionsDivinoApi;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Portão da Forma Divina ligado à API do Champions; sem ela, delega ao portão provisório. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PortaoDivino implements FormaDivinaPortao {

    /** Prefixo do id de missão do rito por raça. */
    static final String PREFIXO_RITO = "beerus_rito_";

    /** Missão que concede o degrau. */
    static final String QUEST_DEGRAU = "beerus_saga:40";
    static final String DEGRAU = "m40";

    /**
     * Used whenever daA() is false.
     */
    private final PortaoProvisorio provisorio = new PortaoProvisorio();

    /** Usa a API do Champions só no modo skill e quando ela está ativa; qualquer falha conta como inativa. */
    static boolean daA() {
        // Outside skill mode the provisional gate decides even when the API is active, so "aberto"
        // and "fechado" always win.
        if (PortaoProvisorio.modo() != PortaoProvisorio.Modo.SKILL) return false;
        // LinkageError covers the API classes being absent at runtime.
        try { return ChampionsDivinoApi.ativo(); }
        catch (RuntimeException | LinkageError e) { return false; }
    }

    // ── Delegado (ativo enquanto a API estiver presente) ────────────

    @Override
    public boolean conquistou(StatsData s) {
        // Null is rejected before daA(), so it is false in both paths.
        if (s == null) return false;
        if (!daA()) return this.provisorio.conquistou(s);
        RacaDivina r = DivinoFormas.racaDe(s);
        return DivinoFormas.ascendido(s, r);
    }

    @Override
    public Falta proximaFalta(StatsData s) {
        if (!daA()) return this.provisorio.proximaFalta(s);
        if (s == null) return new Falta(Tipo.PROVA, "", 0);
        if (conquistou(s)) return Falta.NENHUMA;
        // The proof skill at level 1 or more moves the pending step from PROVA to RITO.
        boolean provado = s.getSkills().getSkillLevel(
                BeerusSagaConfig.get().portao.skillProva) >= 1;
        return new Falta(provado ? Tipo.RITO : Tipo.PROVA, "", 0);
    }

    // ── Rito de cada raça ───────────────────────────────────────────

    /** A raça cujo rito é esta missão, ou null se não for uma missão de rito. Id esperado:
     *  "beerus_rito_saiyajin" → "saiyajin". */
    static String racaDoRito(String questKey) {
        if (questKey == null) return null;
        // The namespace before the last ':' is dropped: "beerus_saga:beerus_rito_saiyajin" gives
        // "saiyajin". An id equal to the prefix alone gives "".
        int sep = questKey.lastIndexOf(':');
        String id = sep >= 0 ? questKey.substring(sep + 1) : questKey;
        return id.startsWith(PREFIXO_RITO) ? id.substring(PREFIXO_RITO.length()) : null;
    }

    @SubscribeEvent
    public static void servidorIniciando(ServerStartingEvent e) {
        // Only replaces the provisional default; any other implementation registered earlier is
        // kept.
        if (!(PortaoRegistro.get() instanceof PortaoProvisorio)) return;
        PortaoRegistro.registrar(new PortaoDivino());
    }

    /** A missão que concede o degrau permanente. */
    static boolean ehMissaoDoDegrau(String questKey) { return QUEST_DEGRAU.equals(questKey); }

    /**
     * LOWEST runs after other handlers, so a cancellation by them is seen here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ritoConcluido(DMZEvent.QuestCompletedEvent e) {
        if (e.isCanceled() || !BeerusSagaConfig.get().ativa || !daA()) return;

        // The step quest returns early and is never treated as a rite.
        if (ehMissaoDoDegrau(e.getQuestKey()) && e.getPlayer() != null) {
            ChampionsDivinoApi.concederDegrau(e.getPlayer(), DEGRAU);
            return;
        }

        String raca = racaDoRito(e.getQuestKey());
        ServerPlayer jogador = e.getPlayer();
        if (raca == null || jogador == null) return;
        RacaDivina divina = DivinoFormas.racaDe(StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null));
        // The rite id must equal the player's race id; another race's rite grants nothing.
        if (divina == null || !divina.id.equals(raca)) return;
        // Só o rito da própria raça concede a ascensão.
        ChampionsDivinoApi.concederAscensao(jogador);
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer player)
                || !BeerusSagaConfig.get().ativa || !daA()) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Runs on every login, granting the step again whenever the quest is completed.
        if (stats != null
                && stats.getPlayerQuestData().isQuestCompleted(QUEST_DEGRAU))
            ChampionsDivinoApi.concederDegrau(player, DEGRAU);
        RacaDivina r = DivinoFormas.racaDe(stats);
        // A completed rite without ascension is granted here, covering completions this handler's
        // checks skipped.
        if (stats == null || r == null || DivinoFormas.ascendido(stats, r)) return;
        if (stats.getPlayerQuestData().isQuestCompleted(PREFIXO_RITO + r.id))
            ChampionsDivinoApi.concederAscensao(player);
    }
}
