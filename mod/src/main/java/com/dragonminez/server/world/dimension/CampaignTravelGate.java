/*
 * Decides whether a player may start campaign travel and finds a nearby Goku or Bulma guide who
 * can offer it. blocked runs cheap status checks first, then the mod's own activity systems, then
 * any current galactic invasion, and consults the optional championscore module last through a
 * reflected method. Any exception or linkage error counts as blocked. nearbyGuide reuses
 * validGuide as its entity filter, so both paths apply the same guide rules.
 */
package com.dragonminez.server.world.dimension;

import com.dragonminez.champions.arenas.servidor.ArenasServico;
import com.dragonminez.champions.character.CharacterSlotGuards;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelService;
import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.champions.eventoaovivo.servidor.EvProtecoes;
import com.dragonminez.champions.galactic.GalacticInvasion;
import com.dragonminez.champions.galactic.GalacticService;
import com.dragonminez.champions.torneio.servidor.TorneioServico;
import com.dragonminez.champions.treinamentomental.servidor.TmServico;
import com.dragonminez.common.alignment.NpcDispositionService;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.stats.StatsData;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.ModList;

/** Gating del viaje de campaña con Goku/Bulma; la API de Core se resuelve por reflexión y se guarda en caché. */
public final class CampaignTravelGate {
    /**
     * Resolved on the first call made while championscore is loaded, then reused; it stays null
     * while that mod is absent.
     */
    private static Method coreBlockReason;

    private CampaignTravelGate() {
    }

    /** @return {@code true} si debe bloquearse. Sin datos o ante cualquier fallo, no viaja. */
    public static boolean blocked(ServerPlayer player, StatsData data) {
        // Null arguments, a player failing either of the two player checks, or a status that is
        // dead or knocked down block at once, before any other system is queried.
        if (player == null || data == null || !player.m_6084_() || player.m_5833_()
                || !data.getStatus().isAlive() || data.getStatus().isKnockedDown()) {
            return true;
        }
        try {
            // Sistemas propios: independientes de Core y siempre antes de él.
            if (CharacterSlotGuards.blockKey(player, data) != null
                    || ChampionsCosmosService.campaignTravelBlocked(player)
                    || ArenasServico.ondeEsta(player.m_20148_()) != null
                    || TorneioServico.torneioDe(player.m_20148_()) != null
                    || TmServico.sessaoDe(player.m_20148_()) != null
                    || EntradaService.bloqueiaChat(player.m_20148_())
                    || EntradaService.escondido(player.m_20148_())
                    || FastTravelService.busy(player)
                    || EvProtecoes.protegido(player)
                    || EvProtecoes.noShow(player)) {
                return true;
            }
            GalacticInvasion galactic = GalacticService.current();
            // The player counts as caught in the invasion only if that exact player object is in
            // its nearby collection.
            if (galactic != null && galactic.nearby().contains(player)) return true;
            // Without the module, passing every check above allows travel.
            if (!ModList.get().isLoaded("championscore")) return false;
            if (coreBlockReason == null) {
                Class<?> api = Class.forName("com.dbchampions.core.api.ChampionsCampaignTravelApi");
                coreBlockReason = api.getMethod("blockReason", UUID.class);
            }
            // Core permite el viaje solo devolviendo un texto vacío
            Object result = coreBlockReason.invoke(null, player.m_20148_());
            // A null or non-String result also blocks; for example "" gives false (travel
            // allowed), while "busy" gives true.
            return !(result instanceof String reason) || !reason.isEmpty();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            return true; // cualquier fallo cierra el gate
        }
    }

    public static MastersEntity nearbyGuide(ServerPlayer player) {
        // Searches a box grown by 8 on each side, filters with validGuide, and returns whichever
        // match the query lists first, or null when none passes.
        return player.m_284548_().m_6443_(MastersEntity.class,
                        player.m_20191_().m_82400_(8.0), guide -> validGuide(player, guide))
                .stream().findFirst().orElse(null);
    }

    public static boolean validGuide(ServerPlayer player, Entity entity) {
        if (!(entity instanceof MastersEntity guide) || !guide.m_6084_()
                || guide.m_9236_() != player.m_9236_() || guide.m_20280_(player) > 64) return false;
        // Matching is case-sensitive, so an id of "Goku" is rejected.
        String id = guide instanceof QuestNPCEntity questNpc ? questNpc.getNpcId() : guide.getMasterName();
        // Both disposition checks must return null for the guide to be usable.
        return ("goku".equals(id) || "bulma".equals(id))
                && NpcDispositionService.getDialogueBlocker(player, guide) == null
                && NpcDispositionService.getServiceBlocker(player, id) == null;
    }
}
