package com.dragonminez.champions.planetabills;

import com.dragonminez.champions.arenas.servidor.ArenasProtecao;

import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A proteção do planeta: só quem tem o bypass do {@code ArenasProtecao} mexe no cenário; fluidos,
 * explosões, pisoteio, spawn natural e raios sem dono não alteram nada.
 */
@Mod.EventBusSubscriber(modid = PlanetaBillsIds.MOD)
public final class PlanetaBillsProtecao {
    private PlanetaBillsProtecao() {}

    /** É o planeta? */
    static boolean aqui(LevelAccessor mundo) {
        // A LevelAccessor that is not a Level never counts as the planet; the match against NIVEL
        // is by identity.
        return mundo instanceof Level lv
                && lv.m_46472_() == PlanetaBillsServico.NIVEL;
    }

    /** Quem tem o bypass constrói; o resto não encosta. */
    static boolean livre(Player quem) {
        // A null player counts as not free, so player-less breaks and bucket uses are blocked.
        return quem != null && ArenasProtecao.livre(quem);
    }

    /** A quebra de bloco por quem não está livre. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void quebrarPlanetaBills(BlockEvent.BreakEvent event) {
        // HIGHEST priority, as on every handler here, so the cancel is set before lower-priority
        // listeners run.
        if (aqui(event.getLevel()) && !livre(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    /** O bloco novo: só um jogador livre põe; qualquer outra entidade é barrada. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void colocarPlanetaBills(BlockEvent.EntityPlaceEvent event) {
        // Non-player entities placing blocks are always refused.
        if (aqui(event.getLevel()) && !(event.getEntity() instanceof Player quem && livre(quem))) {
            event.setCanceled(true);
        }
    }

    /** Terra arada não vira terra ao pisar. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void pisotearPlanetaBills(BlockEvent.FarmlandTrampleEvent event) {
        if (aqui(event.getLevel())) {
            event.setCanceled(true);
        }
    }

    /** Fluido que criaria bloco (pedra, obsidiana) deixa o bloco como estava. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fluidoPlanetaBills(BlockEvent.FluidPlaceBlockEvent event) {
        if (aqui(event.getLevel())) {
            // Swapping in the original state leaves the block as it was instead of cancelling.
            event.setNewState(event.getOriginalState());
        }
    }

    /** Explosões não levam bloco nenhum. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void explosaoPlanetaBills(ExplosionEvent.Detonate event) {
        if (aqui(event.getLevel())) {
            // Only the block list is emptied; entities in the blast are still hit.
            event.getAffectedBlocks().clear();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void baldePlanetaBills(FillBucketEvent event) {
        // Bucket use by someone not free is cancelled.
        if (aqui(event.getLevel()) && !livre(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** Clique direito em bloco: nega o uso do bloco e do item na mão. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarBlocoPlanetaBills(PlayerInteractEvent.RightClickBlock event) {
        if (aqui(event.getLevel()) && !livre(event.getEntity())) {
            event.setUseBlock(Event.Result.DENY);
            // Both are denied so that neither the block's action nor the item runs.
            event.setUseItem(Event.Result.DENY);
        }
    }

    /** Clique esquerdo em bloco. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void baterBlocoPlanetaBills(PlayerInteractEvent.LeftClickBlock event) {
        if (aqui(event.getLevel()) && !livre(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** Sem {@code pvp} nas regras, jogador não ataca outro jogador aqui. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void pvpPlanetaBills(LivingAttackEvent event) {
        // pvp is read from the rules in memory on each attack, so a reload takes effect without a
        // restart.
        if (event.getEntity() instanceof Player atingido && aqui(atingido.m_9236_())
                && !PlanetaBillsConfig.get().pvp) {
            // Só dano vindo de outro jogador é cancelado.
            if (event.getSource().m_7639_() instanceof Player atacante && atacante != atingido) {
                event.setCanceled(true);
            }
        }
    }

    private static boolean natural(MobSpawnType razao) {
        // SPAWNER counts as natural, so spawners in the build stay idle; other types such as spawn
        // eggs and commands pass.
        return razao == MobSpawnType.NATURAL || razao == MobSpawnType.CHUNK_GENERATION
                || razao == MobSpawnType.PATROL || razao == MobSpawnType.REINFORCEMENT
                || razao == MobSpawnType.JOCKEY || razao == MobSpawnType.STRUCTURE
                || razao == MobSpawnType.SPAWNER;
    }

    /** Nega o lugar de spawn aos mobs que nascem sozinhos. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void lugarDeSpawnPlanetaBills(MobSpawnEvent.SpawnPlacementCheck event) {
        // Non-natural spawns and events without a level return early.
        if (!natural(event.getSpawnType()) || event.getLevel() == null) {
            return;
        }
        if (event.getLevel().m_6018_().m_46472_() == PlanetaBillsServico.NIVEL) {
            event.setResult(Event.Result.DENY);
        }
    }

    /** Cancela o spawn dos mobs que nascem sozinhos. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void spawnPlanetaBills(MobSpawnEvent.FinalizeSpawn event) {
        // A second layer: this catches natural spawns that got past the placement check.
        if (natural(event.getSpawnType()) && event.getLevel() != null
                && event.getLevel().m_6018_().m_46472_() == PlanetaBillsServico.NIVEL) {
            event.setSpawnCancelled(true);
        }
    }

    /** Raio novo sem jogador que o causou não entra no planeta. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entrouNoMundoPlanetaBills(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_() && event.getLevel().m_46472_() == PlanetaBillsServico.NIVEL
                && !event.loadedFromDisk()) {
            if (event.getEntity() instanceof LightningBolt raio && raio.m_147158_() == null) {
                event.setCanceled(true);
            }
        }
    }
}
