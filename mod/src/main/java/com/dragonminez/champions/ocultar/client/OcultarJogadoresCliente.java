/*
 * Client-side switch that hides other players. A server packet sets whether hiding is on, along
 * with always-visible, party and clan id sets, and oculta answers for each entity whether it
 * should be hidden. A player is hidden only while hiding is on and none of the exemptions apply:
 * self, camera, lock-on target, m_20365_ or m_20202_ links, fusion partner, cinematic and duel
 * actors, forced puppets and the always-visible list. All state is cleared on logout.
 */
package com.dragonminez.champions.ocultar.client;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.duel.client.DuelCinematicClient;
import com.dragonminez.champions.eventoaovivo.cliente.EvMarionete;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class OcultarJogadoresCliente {

    /**
     * Written when packets are applied and read during rendering; volatile makes each new value
     * visible to the next read.
     */
    private static volatile boolean ativo = false;

    /**
     * Each set is replaced as a whole and never changed after it is assigned, so a reader never
     * sees one half filled.
     */
    private static volatile Set<UUID> visiveis = Set.of();

    private OcultarJogadoresCliente() {}

    public static void aplicar(boolean on, List<UUID> sempreVisiveis) {
        aplicar(on, sempreVisiveis, List.of(), List.of());
    }

    public static void aplicar(boolean on, List<UUID> sempreVisiveis,
                               List<UUID> party, List<UUID> cla) {
        ativo = on;
        // The always-visible set is kept only while hiding is on. The party and clan sets are
        // stored either way, so naParty and noCla still answer after hiding is switched off.
        visiveis = on && sempreVisiveis != null && !sempreVisiveis.isEmpty()
                ? new HashSet<>(sempreVisiveis) : Set.of();
        grupo = party == null || party.isEmpty() ? Set.of() : new HashSet<>(party);
        clan = cla == null || cla.isEmpty() ? Set.of() : new HashSet<>(cla);
    }

    private static volatile Set<UUID> grupo = Set.of();
    private static volatile Set<UUID> clan = Set.of();

    /**
     * A null id is never counted as a member.
     */
    public static boolean naParty(UUID id) { return id != null && grupo.contains(id); }

    public static boolean noCla(UUID id) { return id != null && clan.contains(id); }

    public static boolean ativo() { return ativo; }

    /**
     * Returns true only when the entity should be hidden. Any non-player, or any failure inside
     * the checks, means the entity stays visible.
     */
    public static boolean oculta(Entity e) {
        if (!ativo || !(e instanceof Player p)) return false;
        try {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return false;
        // Never hides the local player, the camera entity or an entity with a negative id.
        if (p == mc.f_91074_ || p == mc.m_91288_() || p.m_19879_() < 0) return false;
        // The player must belong to the current client level and be the entity registered under
        // its id there, so stale or foreign copies are left alone.
        if (p.m_9236_() != mc.f_91073_ || mc.f_91073_.m_6815_(p.m_19879_()) != p) return false;

        // Portrait rendering always draws players.
        if (PortraitRenderContext.active()) return false;

        if (visiveis.contains(p.m_20148_())) return false;

        if (p == LockOnEvent.getLockedTarget()) return false;
        // A player linked to the local player through m_20365_, or where either one is the other's
        // m_20202_(), stays visible.
        if (p.m_20365_(mc.f_91074_) || p == mc.f_91074_.m_20202_() || p.m_20202_() == mc.f_91074_) return false;

        // If there is no stats data, there is simply no fusion-partner exemption.
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
        UUID parceiro = d == null ? null : d.getStatus().getFusionPartnerUUID();
        if (parceiro != null && parceiro.equals(p.m_20148_())) return false;

        if (ChampionsCinematicClientState.ownsPose(p))
            return false;
        if (DuelCinematicClient.sceneActor(p))
            return false;

        if (EvMarionete.forcaVisivel(p))
            return false;

        return true;
        } catch (RuntimeException | LinkageError ex) {
            return false;
        }
    }

    /**
     * Logging out clears every set, so nothing carries over to the next server.
     */
    @SubscribeEvent
    public static void saindo(ClientPlayerNetworkEvent.LoggingOut e) {
        aplicar(false, List.of(), List.of(), List.of());
    }
}
