/*
 * Forge event handlers that lock down the arena dimension and stop spectators from acting anywhere
 * on the server. Players toggled into LIVRES through alternar may break, place, use buckets and
 * teleport inside the arena. Any other cause is cancelled there. Each block a free player breaks
 * or places marks its X/Z column dirty in VagasServico. Spectators are read from the
 * ArenasServico.OBSERVA map and lose pickup, entity use, attacks, item use and new projectiles.
 * Natural mob spawns, causeless lightning and trap skeleton horses are blocked in the arena.
 * semDestruicao applies the same free-player rule, plus a boss-room lock, to other code's
 * destruction checks.
 */
package com.dragonminez.champions.arenas.servidor;

import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.fenda.SalaServico;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.planetabills.PlanetaBillsServico;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Blindagem das zonas de combate; todo hook devolve sem agir fora do seu escopo. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ArenasProtecao {

    private ArenasProtecao() {}

    /**
     * UUIDs of freed players; changed only by alternar and by the logout handler.
     */
    private static final Set<UUID> LIVRES = new HashSet<>();

    /** Jogador liberado para mexer no mundo; espectador nunca conta. */
    public static boolean livre(Player player) {
        // The isEmpty test skips the lookup in the usual case. The observa test makes a spectator
        // count as not free even when listed in LIVRES.
        return player != null && !LIVRES.isEmpty() && LIVRES.contains(player.getUUID())
            && !observa(player);
    }

    /** Espectador: não bate, não usa itens, projétil dele não nasce. */
    static boolean observa(Player player) {
        // Client-side levels always yield false, so only the server copy of an event is cancelled.
        return player != null && !ArenasServico.OBSERVA.isEmpty()
            && !player.level().isClientSide()
            && ArenasServico.OBSERVA.containsKey(player.getUUID());
    }

    /**
     * Works as a toggle: remove reports whether the UUID was present. A first call frees the
     * player and returns true; a second call locks them again and returns false.
     */
    public static boolean alternar(ServerPlayer player) {
        if (LIVRES.remove(player.getUUID())) return false;
        LIVRES.add(player.getUUID());
        return true;
    }

    /**
     * Accessors that are not a Level, and null, count as outside the arena.
     */
    static boolean naDimensao(LevelAccessor mundo) {
        return mundo instanceof Level nivel
            && nivel.dimension() == ChampionsArenasApi.DIMENSAO;
    }

    /** Diz se o nível proíbe destruição causada pela entidade. */
    public static boolean semDestruicao(Level nivel,
            Entity causa) {
        // Checks run in this order. With BossesChave on, the boss room forbids all destruction,
        // even by free players. In Planeta Bills and the arena only a free player may destroy, so
        // a null or non-player cause is blocked. Every other dimension allows it.
        if (nivel != null && BossesChave.ligada()
                && nivel.dimension() == SalaServico.DIMENSAO) return true;
        if (nivel != null && nivel.dimension() == PlanetaBillsServico.NIVEL) {
            // Só jogador livre pode destruir.
            return !(causa instanceof Player p)
                || !livre(p);
        }
        // A null level falls through to here and returns false.
        if (nivel == null || nivel.dimension() != ChampionsArenasApi.DIMENSAO) return false;
        // Nas arenas, também só o jogador livre destrói.
        return !(causa instanceof Player p && livre(p));
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent evento) {
        // Freedom ends at logout, so a reconnecting player starts locked.
        LIVRES.remove(evento.getEntity().getUUID());
    }

    /**
     * HIGHEST priority lets the cancel land before lower-priority listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void pegarItem(EntityItemPickupEvent evento) {
        if (observa(evento.getEntity())) evento.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarEntidade(PlayerInteractEvent.EntityInteract evento) {
        if (observa(evento.getEntity())) evento.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarEntidadeEm(PlayerInteractEvent.EntityInteractSpecific evento) {
        if (observa(evento.getEntity())) evento.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void baterEntidade(AttackEntityEvent evento) {
        if (observa(evento.getEntity())) evento.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarItem(PlayerInteractEvent.RightClickItem evento) {
        if (!observa(evento.getEntity())) return;
        // The FAIL result reports the right-click as failed instead of leaving the default.
        evento.setCanceled(true);
        evento.setCancellationResult(InteractionResult.FAIL);
    }

    /** Projétil novo disparado por um espectador não nasce. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void projetilDoEspectador(EntityJoinLevelEvent evento) {
        // Cheap early exit, since this runs for every entity that joins any level.
        if (ArenasServico.OBSERVA.isEmpty()) return;
        // Projectiles loaded with a chunk are not new shots and are left alone.
        if (evento.getLevel().isClientSide() || evento.loadedFromDisk()) return;
        if (!(evento.getEntity() instanceof Projectile projectil)) return;
        if (!(projectil.getOwner() instanceof ServerPlayer dono)) return;
        if (!ArenasServico.OBSERVA.containsKey(dono.getUUID())) return;
        // Cancels the spawn first, then unbinds the projectile from the instance service. Errors,
        // including LinkageError, are swallowed so the cancel stands.
        evento.setCanceled(true);
        try {
            ChampionsInstanceService.unbind(projectil);
        } catch (RuntimeException | LinkageError apagado) {
            // Falha do serviço de instâncias é ignorada.
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void quebrar(BlockEvent.BreakEvent evento) {
        if (!naDimensao(evento.getLevel())) return;
        if (livre(evento.getPlayer())) {
            // Only X and Z are passed, so the whole column is marked dirty.
            VagasServico.marcarSuja(evento.getPos().getX(), evento.getPos().getZ());
        } else {
            evento.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void colocar(BlockEvent.EntityPlaceEvent evento) {
        if (!naDimensao(evento.getLevel())) return;
        // A non-player placer, such as any mob, is always cancelled in the arena.
        if (evento.getEntity() instanceof Player j && livre(j)) {
            VagasServico.marcarSuja(evento.getPos().getX(), evento.getPos().getZ());
        } else {
            evento.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void pisotear(BlockEvent.FarmlandTrampleEvent evento) {
        if (naDimensao(evento.getLevel())) evento.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fluido(BlockEvent.FluidPlaceBlockEvent evento) {
        // Swapping the new state back to the original keeps fluid flow from changing blocks.
        if (naDimensao(evento.getLevel())) evento.setNewState(evento.getOriginalState());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void explosao(ExplosionEvent.Detonate evento) {
        // Emptying the block list stops block damage. The explosion still happens.
        if (naDimensao(evento.getLevel())) evento.getAffectedBlocks().clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void balde(FillBucketEvent evento) {
        if (!naDimensao(evento.getLevel()) || livre(evento.getEntity())) return;
        evento.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarBloco(PlayerInteractEvent.RightClickBlock evento) {
        if (!naDimensao(evento.getLevel()) || livre(evento.getEntity())) return;
        // The event is not cancelled; denying both block use and item use neutralizes the click.
        evento.setUseBlock(Event.Result.DENY);
        evento.setUseItem(Event.Result.DENY);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void baterBloco(PlayerInteractEvent.LeftClickBlock evento) {
        if (!naDimensao(evento.getLevel()) || livre(evento.getEntity())) return;
        evento.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void jogarItem(ItemTossEvent evento) {
        Player j = evento.getPlayer();
        // Free players, client copies and tosses outside the arena go through unchanged.
        if (j == null || j.level().isClientSide() || !naDimensao(j.level()) || livre(j)) return;
        // Devolve o item ao inventário; o que não couber continua jogado.
        ItemStack caiu = evento.getEntity().getItem().copy();
        // add shrinks the copied stack by what fit. For example, a tossed 64 with room for 40
        // leaves 24 on the dropped item entity.
        j.getInventory().add(caiu);
        // Everything fit, so the toss is cancelled. Otherwise the dropped entity keeps only the
        // remainder.
        if (caiu.isEmpty()) evento.setCanceled(true);
        else evento.getEntity().setItem(caiu);
        // Pushes the restored inventory to the client; the message shows on the action bar.
        j.containerMenu.broadcastChanges();
        j.displayClientMessage(Component.translatable("arenas.aviso.sem_itens"), true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void perola(EntityTeleportEvent.EnderPearl evento) {
        // A null player fails livre, so that pearl is cancelled too.
        if (naDimensao(evento.getEntity().level()) && !livre(evento.getPlayer()))
            evento.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void corifruta(EntityTeleportEvent.ChorusFruit evento) {
        if (!naDimensao(evento.getEntity().level())) return;
        // Non-player eaters are always cancelled in the arena.
        if (evento.getEntity() instanceof Player j && livre(j)) return;
        evento.setCanceled(true);
    }

    /**
     * Spawn types treated as natural. Spawn eggs, commands, breeding and any other type not listed
     * pass through.
     */
    private static boolean natural(MobSpawnType motivo) {
        return motivo == MobSpawnType.NATURAL || motivo == MobSpawnType.CHUNK_GENERATION
            || motivo == MobSpawnType.PATROL || motivo == MobSpawnType.REINFORCEMENT
            || motivo == MobSpawnType.JOCKEY || motivo == MobSpawnType.STRUCTURE
            || motivo == MobSpawnType.SPAWNER;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void lugarDeSpawn(MobSpawnEvent.SpawnPlacementCheck evento) {
        // First gate: the spawn position is denied. getLevel().getLevel() resolves the ServerLevel
        // behind the accessor.
        if (!natural(evento.getSpawnType()) || evento.getLevel() == null) return;
        if (evento.getLevel().getLevel().dimension() == ChampionsArenasApi.DIMENSAO) {
            evento.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void spawn(MobSpawnEvent.FinalizeSpawn evento) {
        if (!natural(evento.getSpawnType()) || evento.getLevel() == null) return;
        // Second gate: the finalized spawn is cancelled, in case placement was allowed elsewhere.
        if (evento.getLevel().getLevel().dimension() == ChampionsArenasApi.DIMENSAO) evento.setSpawnCancelled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entrouNoMundo(EntityJoinLevelEvent evento) {
        // Only new entities on the server side of the arena are filtered; entities loaded from
        // disk are kept.
        if (evento.getLevel().isClientSide()
            || evento.getLevel().dimension() != ChampionsArenasApi.DIMENSAO
            || evento.loadedFromDisk()) return;
        Entity quem = evento.getEntity();
        // Raio sem jogador causador não entra.
        if (quem instanceof LightningBolt raio
            && raio.getCause() == null) {
            // Lightning whose causing player is null is removed; a bolt with a causing player
            // still enters.
            evento.setCanceled(true);
            return;
        }
        // Nem cavalo-esqueleto de armadilha.
        if (quem instanceof SkeletonHorse cavalo
            && cavalo.isTrap()) evento.setCanceled(true);
    }
}
