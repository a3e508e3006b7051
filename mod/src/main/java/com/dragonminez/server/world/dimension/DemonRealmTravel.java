/*
 * Moves a player into or out of the Demon Realm in two phases, driven by the `dmzreino` command.
 * `travel` checks cooldown, quest progress, the current dimension and a nearby guide, then picks a
 * target chunk, records a `Pending` entry and asks the destination chunk source for that chunk
 * under `TICKET`. On each server tick, `tick` walks the entries in round-robin order and
 * revalidates them. Once the chunk is present, `findLanding` searches a grid of columns for a spot
 * that `safe` accepts, spending a limited number of checks per tick. `commit` moves the player,
 * and on entry stores a return anchor. `finish` drops the entry and its ticket; the static maps
 * are also cleared on logout, on dimension change and on server stop.
 */
package com.dragonminez.server.world.dimension;

import com.dragonminez.champions.cosmos.TerraDosJogadores;
import com.dragonminez.common.init.MainDaimaBlocks;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class DemonRealmTravel {
    /**
     * Tickets are keyed by a `Pending`'s operation id, so the add in `travel` and the remove in
     * `finish` refer to one travel attempt.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9462_("champions_daima_travel", UUID::compareTo);
    /**
     * At most one entry per player, because `travel` refuses a player that already has one.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Server tick count before which `travel` refuses a new attempt.
     */
    private static final Map<UUID, Integer> NEXT_ATTEMPT = new HashMap<>();
    /**
     * Processing order for `tick`; ids whose entry is gone are dropped when they reach the head.
     */
    private static final ArrayDeque<UUID> ROUND_ROBIN = new ArrayDeque<>();
    private static final String RETURN_ANCHOR = "champions_daima_return";
    /**
     * Both values are in server ticks.
     */
    private static final int TIMEOUT = 200;
    private static final int RATE_LIMIT = 40;
    /**
     * Five offsets combined as x and z give 25 candidate columns. Column c uses x offset
     * `OFFSETS[c % 5]` and z offset `OFFSETS[c / 5]`, so column 7 gives x+11, z+5. The values stay
     * between 2 and 13, which fits the one-block chunk margin that `safe` demands.
     */
    private static final int[] OFFSETS = {8, 5, 11, 2, 13};

    private DemonRealmTravel() {
    }

    /**
     * Snapshot of the player and quest state at request time, which `valid` compares against
     * later. The mutable fields are the search cursor, and it survives between ticks.
     */
    private static final class Pending {
        final UUID operation = UUID.randomUUID();
        final UUID player;
        final UUID guide;
        final PlayerQuestData quests;
        final long epoch;
        final String character;
        final net.minecraft.resources.ResourceKey<Level> origin;
        final Vec3 from;
        final ServerLevel destination;
        final ChunkPos chunk;
        final int deadline;
        final boolean enter;
        /**
         * `column` runs 0..25. `y` is the next height to test, with `MIN_VALUE` meaning the
         * current column has not started. `bottom` is the lowest height tested in that column.
         */
        int column;
        int y = Integer.MIN_VALUE;
        int bottom;

        Pending(ServerPlayer player, PlayerQuestData quests, UUID guide, ServerLevel destination,
                ChunkPos chunk, boolean enter) {
            this.player = player.m_20148_();
            this.quests = quests;
            this.epoch = quests.getQuestStateEpoch();
            this.character = quests.getRewardChoices().characterToken();
            this.origin = player.m_9236_().m_46472_();
            this.from = player.m_20182_();
            this.guide = guide;
            this.destination = destination;
            this.chunk = chunk;
            this.enter = enter;
            // Uses the same server tick counter that `travel` reads as now.
            this.deadline = player.f_8924_.m_129921_() + TIMEOUT;
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // `entrar` enters the realm and `voltar` returns; both feed the `enter` flag of `travel`.
        event.getDispatcher().register(Commands.m_82127_("dmzreino")
                .then(Commands.m_82127_("entrar").executes(context -> travel(context.getSource().m_81375_(), true)))
                .then(Commands.m_82127_("voltar").executes(context -> travel(context.getSource().m_81375_(), false))));
    }

    /**
     * Returns 1 when a travel is queued and 0 when refused, since `message` returns 0. The
     * cooldown is stored before the remaining checks, so a refused attempt still costs
     * `RATE_LIMIT` ticks.
     */
    public static int travel(ServerPlayer player, boolean enter) {
        var server = player.f_8924_;
        int now = server.m_129921_();
        if (PENDING.containsKey(player.m_20148_())
                || now < NEXT_ATTEMPT.getOrDefault(player.m_20148_(), 0)) {
            return blocked(player);
        }
        NEXT_ATTEMPT.put(player.m_20148_(), now + RATE_LIMIT);
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
        if (CampaignTravelGate.blocked(player, data)) {
            return blocked(player);
        }
        PlayerQuestData quests = data.getPlayerQuestData();
        // Only entering requires the completed quest `daima_saga:3`.
        if (enter && !quests.getRewardChoices().completedQuests().contains("daima_saga:3")) {
            return message(player, "travel_locked");
        }
        // Entering must start from the worlds accepted by `naTerra`; returning must start in the
        // Demon Realm.
        if (enter ? !naTerra(player)
                : player.m_9236_().m_46472_() != DemonRealmDimension.DEMON_REALM_KEY) {
            return blocked(player);
        }
        // Only entry needs a guide; its UUID is kept so `valid` can look it up again each tick.
        MastersEntity guide = enter ? CampaignTravelGate.nearbyGuide(player) : null;
        if (enter && guide == null) return blocked(player);
        ServerLevel destination = server.m_129880_(enter
                ? DemonRealmDimension.DEMON_REALM_KEY : terra(server));
        if (destination == null) return message(player, "world_unavailable");
        // Entry targets the fixed point (200, 620, 200), so its chunk is (12, 12). Only the chunk
        // of the anchor is used; the landing height is searched later.
        BlockPos anchor = enter ? new BlockPos(200, 620, 200) : returnAnchor(player, quests, destination);
        Pending pending = new Pending(player, quests, guide == null ? null : guide.m_20148_(),
                destination, new ChunkPos(anchor), enter);
        // The entry is registered before the ticket request, so a failing request can be undone by
        // `finish` like any other end.
        PENDING.put(player.m_20148_(), pending);
        ROUND_ROBIN.addLast(player.m_20148_());
        try {
            destination.m_7726_().m_8387_(TICKET, pending.chunk, 0, pending.operation);
        } catch (RuntimeException ignored) {
            finish(pending);
            return message(player, "world_unavailable");
        }
        return 1;
    }

    /**
     * Uses the stored X/Z only when the saved character token matches the current one and both
     * keys exist. The position must also pass the destination border check. Otherwise the
     * destination's `m_220360_` position is used.
     */
    private static BlockPos returnAnchor(ServerPlayer player, PlayerQuestData quests,
                                         ServerLevel destination) {
        CompoundTag data = player.getPersistentData().m_128469_(RETURN_ANCHOR);
        if (quests.getRewardChoices().characterToken().equals(data.m_128461_("Character"))
                && data.m_128441_("X") && data.m_128441_("Z")) {
            BlockPos anchor = new BlockPos(data.m_128451_("X"),
                    destination.m_5736_(), data.m_128451_("Z"));
            if (destination.m_6857_().m_61937_(anchor)) return anchor;
        }
        return destination.m_220360_();
    }

    /**
     * A travel stays valid only while the player is online, still in the origin dimension and
     * within 16 of the start point by the `Vec3` measure. The same quest data object must still be
     * attached, with the same epoch and character token. Entry also still needs the finished quest
     * and a guide that `CampaignTravelGate` accepts.
     */
    private static boolean valid(ServerPlayer player, Pending pending) {
        if (player == null || player.m_9236_().m_46472_() != pending.origin
                || player.m_20182_().m_82557_(pending.from) > 16) {
            return false;
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
        if (CampaignTravelGate.blocked(player, data)
                || data.getPlayerQuestData() != pending.quests
                || pending.quests.getQuestStateEpoch() != pending.epoch
                || !pending.character.equals(pending.quests.getRewardChoices().characterToken())) {
            return false;
        }
        return !pending.enter
                || pending.quests.getRewardChoices().completedQuests().contains("daima_saga:3")
                && CampaignTravelGate.validGuide(player, player.m_284548_().m_8791_(pending.guide));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Acting only in the END phase runs this once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // At most 128 entries are handled per tick, and 128 column checks are shared among them.
        // For example, 3 pending travels get 42 checks each; 200 pending travels get 128 handled
        // with 1 check each.
        int processed = Math.min(128, ROUND_ROBIN.size());
        // Spread a fixed number of landing checks across the pending travels
        int budget = processed == 0 ? 0 : Math.max(1, 128 / processed);
        for (int i = 0; i < processed; i++) {
            // An entry is put back at the tail only while it is still pending, which rotates the
            // queue.
            UUID id = ROUND_ROBIN.removeFirst();
            Pending pending = PENDING.get(id);
            if (pending == null) continue;
            ROUND_ROBIN.addLast(id);
            ServerPlayer player = server.m_6846_().m_11259_(pending.player);
            try {
                // The deadline is checked before the chunk wait, so a chunk that never arrives
                // still ends the travel.
                if (server.m_129921_() >= pending.deadline || !valid(player, pending)) {
                    finish(pending);
                    if (player != null) blocked(player);
                    continue;
                }
                // While the chunk source returns null for the target chunk, the travel waits
                // without searching.
                if (pending.destination.m_7726_().m_7131_(pending.chunk.f_45578_, pending.chunk.f_45579_) == null) continue;
                BlockPos landing = findLanding(pending, player, budget);
                if (landing != null) commit(player, pending, landing);
                else if (pending.column == OFFSETS.length * OFFSETS.length) {
                    finish(pending);
                    message(player, "no_landing");
                }
            } catch (RuntimeException ignored) {
                finish(pending);
                if (player != null) message(player, "world_unavailable");
            }
        }
    }

    /**
     * Resumes the cursor stored in `pending` and tests one height per check, from the top of a
     * column down to `bottom`. Entry scans 740 down to 560, which is 181 heights. Return scans
     * from two above the heightmap (capped two below the level top) down to 8 lower, which is 9
     * heights. Returns null when the budget runs out, and the next tick continues from the same
     * cursor.
     */
    private static BlockPos findLanding(Pending pending, ServerPlayer player, int budget) {
        ServerLevel world = pending.destination;
        int checks = 0;
        while (checks++ < budget && pending.column < OFFSETS.length * OFFSETS.length) {
            int x = pending.chunk.m_45604_() + OFFSETS[pending.column % OFFSETS.length];
            int z = pending.chunk.m_45605_() + OFFSETS[pending.column / OFFSETS.length];
            if (pending.y == Integer.MIN_VALUE) {
                pending.y = pending.enter ? 740 : Math.min(world.m_151558_() - 2,
                        world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 2);
                pending.bottom = pending.enter ? 560 : Math.max(world.m_141937_() + 1, pending.y - 8);
            }
            // Post-decrement: the height is tested first, then the cursor moves one block down.
            BlockPos landing = new BlockPos(x, pending.y--, z);
            if (safe(world, player, pending.chunk, landing)) return landing;
            if (pending.y < pending.bottom) {
                pending.column++;
                pending.y = Integer.MIN_VALUE;
            }
        }
        return null;
    }

    /**
     * Places the player's bounding box centred on the landing block. The box must stay inside the
     * chunk with a one-block margin on the low sides and below the high sides. It must also lie
     * strictly within the level's vertical limits and pass the border check. Then it checks the
     * floor and body blocks under the box, and finally entity and block collision.
     */
    private static boolean safe(ServerLevel world, ServerPlayer player, ChunkPos chunk, BlockPos landing) {
        AABB box = player.m_6972_(player.m_20089_())
                .m_20384_(landing.m_123341_() + .5, landing.m_123342_(), landing.m_123343_() + .5);
        if (box.f_82288_ < chunk.m_45604_() + 1 || box.f_82291_ >= chunk.m_45608_()
                || box.f_82290_ < chunk.m_45605_() + 1 || box.f_82293_ >= chunk.m_45609_()
                || box.f_82289_ <= world.m_141937_() || box.f_82292_ >= world.m_151558_()
                || !world.m_6857_().m_61935_(box)) return false;
        // The tiny subtraction keeps a box edge that lies exactly on a block boundary from
        // counting the next block. For a width of 0.6 at x 200.5, the box spans 200.2..200.8, so
        // only x 200 is checked.
        int minX = (int) Math.floor(box.f_82288_), maxX = (int) Math.floor(box.f_82291_ - 1.0E-6);
        int minZ = (int) Math.floor(box.f_82290_), maxZ = (int) Math.floor(box.f_82293_ - 1.0E-6);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                BlockPos floor = new BlockPos(x, landing.m_123342_() - 1, z);
                BlockState floorState = world.m_8055_(floor);
                // The floor must pass its state check, hold no fluid and not be a hazard.
                if (!floorState.m_60838_(world, floor) || !floorState.m_60819_().m_76178_() || hazard(world, floor)) {
                    return false;
                }
                // Checks every block the body reaches. A height of 1.8 at y 100 covers y 100 and
                // 101.
                for (int y = landing.m_123342_(); y < Math.ceil(box.f_82292_); y++) {
                    BlockPos item = new BlockPos(x, y, z);
                    if (!world.m_6425_(item).m_76178_() || hazard(world, item)) return false;
                }
            }
        }
        return world.m_45756_(player, box);
    }

    /**
     * Hazards are one block tag, seven fixed vanilla blocks and the two Daima blocks.
     */
    private static boolean hazard(ServerLevel world, BlockPos pos) {
        BlockState state = world.m_8055_(pos);
        return state.m_204336_(BlockTags.f_13076_) || state.m_60713_(Blocks.f_50450_)
                || state.m_60713_(Blocks.f_50128_) || state.m_60713_(Blocks.f_50685_)
                || state.m_60713_(Blocks.f_50070_) || state.m_60713_(Blocks.f_152499_)
                || state.m_60713_(Blocks.f_50683_) || state.m_60713_(Blocks.f_50684_)
                || state.m_60713_(MainDaimaBlocks.DARK_SEA_CLOUD.get())
                || state.m_60713_(MainDaimaBlocks.DEMON_MAGMA_ROCK.get());
    }

    private static void commit(ServerPlayer player, Pending pending, BlockPos landing) {
        // A `true` result from posting the travel event means a listener cancelled it.
        if (!valid(player, pending) || !safe(pending.destination, player, pending.chunk, landing)
                || MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(
                player, pending.destination.m_46472_()))) {
            finish(pending);
            blocked(player);
            return;
        }
        // Event listeners may have changed the player's state
        if (!valid(player, pending)) {
            finish(pending);
            blocked(player);
            return;
        }
        // The entry is removed before the move, so a `clearPlayer` call made during it finds
        // nothing. `finish` in the `finally` block still releases the ticket and the queue slot.
        PENDING.remove(pending.player, pending);
        boolean transferred = false;
        try {
            player.m_8999_(pending.destination, landing.m_123341_() + .5, landing.m_123342_(),
                    landing.m_123343_() + .5, player.m_146908_(), player.m_146909_());
            // The move counts as done only if the player ends in the destination and within 1.0 of
            // the landing point.
            transferred = player.m_284548_() == pending.destination
                    && player.m_20182_().m_82557_(Vec3.m_82539_(landing)) < 1.0;
            // After a successful entry, saves the floored origin X/Z with the character token for
            // `returnAnchor` to read on the way back.
            if (transferred && pending.enter) {
                CompoundTag data = new CompoundTag();
                data.m_128359_("Character", pending.character);
                data.m_128405_("X", (int) Math.floor(pending.from.f_82479_));
                data.m_128405_("Z", (int) Math.floor(pending.from.f_82481_));
                player.getPersistentData().m_128365_(RETURN_ANCHOR, data);
            } else if (!transferred) {
                blocked(player);
            }
        } finally {
            finish(pending);
        }
    }

    private static void finish(Pending pending) {
        // The two-argument remove only deletes the mapping when it is still this exact `Pending`,
        // so a newer entry for the player survives.
        PENDING.remove(pending.player, pending);
        ROUND_ROBIN.remove(pending.player);
        pending.destination.m_7726_().m_8438_(TICKET, pending.chunk, 0, pending.operation);
    }

    /**
     * Cancels the player's travel if one is pending; it does nothing otherwise.
     */
    public static void clearPlayer(ServerPlayer player) {
        Pending pending = PENDING.get(player.m_20148_());
        if (pending != null) finish(pending);
    }

    private static int blocked(ServerPlayer player) {
        return message(player, "travel_blocked");
    }

    /**
     * Returns 0 so command callers report failure; the key gets the `message.dragonminez.daima.`
     * prefix.
     */
    private static int message(ServerPlayer player, String key) {
        player.m_213846_(Component.m_237115_("message.dragonminez.daima." + key));
        return 0;
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearPlayer(player);
            // Logging out also drops the cooldown, so a player who rejoins can try again at once.
            NEXT_ATTEMPT.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void changed(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Any dimension change cancels a pending travel, since its origin check could no longer
        // hold.
        if (event.getEntity() instanceof ServerPlayer player) clearPlayer(player);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Copies the values first because `finish` removes entries from `PENDING` while the loop
        // runs.
        for (Pending pending : new ArrayList<>(PENDING.values())) finish(pending);
        NEXT_ATTEMPT.clear();
        ROUND_ROBIN.clear();
    }

    private static ResourceKey<Level> terra(MinecraftServer server) {
        return TerraDosJogadores.chave(server);
    }

    /**
     * Accepts the `Level.f_46428_` key or the key returned by `TerraDosJogadores.chave`.
     */
    private static boolean naTerra(ServerPlayer player) {
        ResourceKey<Level> atual = player.m_9236_().m_46472_();
        return atual == Level.f_46428_ || atual.equals(terra(player.f_8924_));
    }
}
