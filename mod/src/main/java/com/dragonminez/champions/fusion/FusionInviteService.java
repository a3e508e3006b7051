/*
 * Runs the server side of fusion invites between two players. Client requests arrive through
 * handle, which stores the sender's compact-layout flag and then either creates an invite, answers
 * one, or forwards cinematic controls. An invite is checked by whyNot, stored in BOOK with the
 * current server tick, and shown to the target as a toast. Accepting checks both players again and
 * starts a Metamoru or Potara cinematic. BOOK and COMPACT are shared static state: the server tick
 * expires invites, logout drops them, and server stop clears both.
 */
package com.dragonminez.champions.fusion;

import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.network.FusionInviteS2C;
import com.dragonminez.champions.network.FusionRequestC2S;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.item.PothalaPairItem;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.CuriosUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * Handles fusion invites between players on top of {@link FusionInviteBook}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FusionInviteService {

    /**
     * Maximum distanceTo between the two players. The test is strictly greater than, so players
     * exactly 20.0 apart still pass.
     */
    public static final double RANGE = 20.0;

    /**
     * Single store for every pending invite on the server; offer, answer, drop, expire and forget
     * all go through it.
     */
    private static final FusionInviteBook BOOK = new FusionInviteBook();
    /** Compact-layout preference per player, as last reported by the client. */
    private static final Map<UUID, Boolean> COMPACT = new HashMap<>();

    /**
     * Holds only static members and is never instantiated.
     */
    private FusionInviteService() {}

    public static boolean compact(Player player) {
        // Players who never sent a request default to the full layout.
        return COMPACT.getOrDefault(player.getUUID(), false);
    }

    /**
     * Every op first records bit 0 of flags as the compact preference (flags 3 gives true, flags 2
     * gives false). Unknown ops are ignored.
     */
    public static void handle(ServerPlayer from, FusionRequestC2S packet) {
        COMPACT.put(from.getUUID(), (packet.flags() & 1) != 0);
        switch (packet.op()) {
            // The target is looked up by entity id in the sender's level; a missing entity or a
            // non-player becomes null, which whyNot reports as no_target.
            case 0 -> invite(from,
                    from.level().getEntity(packet.b()) instanceof ServerPlayer p ? p : null, packet.a());
            case 1 -> answer(from, packet.a() == 1);
            case 2 -> FusionCinematicService.skip(from, packet.session());
            case 3 -> FusionCinematicService.rhythm(from, packet.session(), packet.a(), packet.b());
            case 4 -> FusionCinematicService.retry(from, packet.session());
            default -> {}
        }
    }

    // ----------------------------------------------------------------- invite

    public static void invite(ServerPlayer from, ServerPlayer to, int kind) {
        // Kind 0 takes the Metamoru path and kind 1 the Potara path; any other value is dropped
        // without a message.
        if (kind != 0 && kind != 1) return;

        String deny = whyNot(from, to, kind);
        if (deny != null) { say(from, deny, to); return; }

        // Server tick count, which BOOK later compares in expire.
        long now = from.server.getTickCount();
        switch (BOOK.offer(from.getUUID(), to.getUUID(), kind, now)) {
            case OK -> {
                // Opens the toast on the target, carrying the invite kind, the sender's entity id
                // and the sender's name.
                NetworkHandler.sendToPlayer(
                        new FusionInviteS2C(0, kind, from.getId(),
                                from.getGameProfile().getName(), 300), to);
                say(from, "sent", to);
            }
            case ALREADY_SENT -> say(from, "pending", to);
            case TARGET_PENDING -> say(from, "busy", to);
            // No other player is passed, so the message argument is an empty string.
            case SELF -> say(from, "no_target", null);
            default -> {}
        }
    }

    // ----------------------------------------------------------------- answer

    private static void answer(ServerPlayer to, boolean accept) {
        long now = to.server.getTickCount();
        // Yields null when nothing is pending for this player at this tick.
        FusionInviteBook.Invite inv = BOOK.answer(to.getUUID(), now);
        // Always clear the target's toast — even if the invite had already expired.
        NetworkHandler.sendToPlayer(new FusionInviteS2C(1, 0, -1, "", 0), to);
        if (inv == null) return;

        // The sender is found by UUID, first in the player list and then in the responder's level.
        ServerPlayer from = player(to, inv.from());
        if (from == null) return; // sender is no longer reachable

        // A decline tells only the sender.
        if (!accept) { say(from, "declined", to); return; }

        // The guard rules run again because range, cooldowns or gear may have changed since the
        // offer. Each player gets the reason, naming the other player.
        String deny = whyNot(from, to, inv.type());
        if (deny != null) { say(from, deny, to); say(to, deny, from); return; }

        boolean granted;
        // Metamoru needs stats for both players; if either is missing nothing starts and no
        // message is sent.
        if (inv.type() == 0) {
            StatsData a = data(from), b = data(to);
            granted = a != null && b != null && FusionCinematicService.startMetamoru(from, to, a, b);
        } else if (wornPair(from, to)) {
            granted = FusionCinematicService.startPotaraWorn(from, to);
        } else if (wornPair(to, from)) {
            granted = FusionCinematicService.startPotaraWorn(to, from);
        } else {
            // Otherwise the sender's first carried pair decides the skin: a green pair in that
            // slot gives the green intro. The compact layout is used if either player asked for
            // it.
            int slot = pairSlot(from, null);
            granted = slot >= 0
                    && FusionCinematicService.startPotaraIntro(from, to,
                    from.getInventory().getItem(slot).getItem() == MainItems.GREEN_POTHALA_PAIR.get(),
                    compact(from) || compact(to));
        }
        // The acceptance message is sent only when the cinematic reports that it started.
        if (granted) say(from, "accepted_you", to);
    }

    // ------------------------------------------------------------- guard rules

    /**
     * Reason key why a fusion of this type cannot start, or null when both players are clear.
     */
    static String whyNot(ServerPlayer from, ServerPlayer to, int kind) {
        // The order of checks decides which reason is shown: target, target state, distance, then
        // per-player state, then rules for the kind.
        if (to == null || to == from) return "no_target";
        if (!to.isAlive() || to.isRemoved() || to.hasDisconnected() || to.isSpectator()
                || to.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) return "busy";
        if (to.level() != from.level() || from.distanceTo(to) > RANGE) return "far";

        // The sender is checked before the target, so the sender's first failing reason wins.
        for (ServerPlayer p : new ServerPlayer[]{from, to}) {
            if (FusionGhostCompat.isGhost(p) || FusionCinematicService.busy(p) || TravessiaService.busy(p)) return "busy";
            StatsData d = data(p);
            // Missing stats count as busy. Returning here keeps data(p) non-null in the combat
            // loop below.
            if (d == null || d.getStatus().isFused() || d.getStatus().getFusionPartnerUUID() != null
                    || d.getStatus().getPotaraPoseTimer() > 0) return "busy";
            if (d.getCooldowns().hasCooldown("FusionCooldown")) return "cooldown";
            if (kind == 0 && !d.getSkills().hasSkill("fusion")) return "no_skill";
        }
        // The combat check runs after the first loop, so cooldown or no_skill on either player is
        // reported before combat.
        if (kind == 0) {
            for (ServerPlayer p : new ServerPlayer[]{from, to}) {
                if (data(p).getCooldowns().hasCooldown("CombatTimer")) return "combat";
            }
        } else {
            // A matching worn pair in either order skips the remaining Potara checks. Otherwise
            // the sender must carry a pair and both players need a head_tech slot.
            if (!wornPair(from, to) && !wornPair(to, from)) {
                if (pairSlot(from, null) < 0) return "no_pair";
                if (!hasHeadTech(from) || !hasHeadTech(to)) return "no_slot";
            }
        }
        return null;
    }

    private static void say(ServerPlayer to, String key, ServerPlayer other) {
        // Shown on the action bar; the other player's display name, or an empty string, fills the
        // translation argument.
        to.displayClientMessage(Component.translatable("message.dragonminez.fusion.invite." + key,
                other == null ? "" : other.getDisplayName()), true);
    }

    // --------------------------------------------------------------- helpers

    /** Drops every pending invite of both players and clears the related toasts. */
    static void started(ServerPlayer a, ServerPlayer b) {
        // Each invite returned by drop has the toast cleared on its target.
        for (ServerPlayer p : new ServerPlayer[]{a, b}) {
            for (FusionInviteBook.Invite i : BOOK.drop(p.getUUID())) clearToast(i);
        }
    }

    private static void clearToast(FusionInviteBook.Invite i) {
        // The invite holds only UUIDs, so the server is looked up here. Nothing is sent if there
        // is no server or the target is offline.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer to = server == null ? null : server.getPlayerList().getPlayer(i.to());
        if (to != null) NetworkHandler.sendToPlayer(new FusionInviteS2C(1, 0, -1, "", 0), to);
    }

    /** True when {@code right} wears the right earring and {@code left} the matching left earring of the same pair. */
    static boolean wornPair(ServerPlayer right, ServerPlayer left) {
        // Only the first head_tech stack of each player is compared.
        ItemStack r = CuriosUtil.getFirstStack(right, "head_tech");
        ItemStack l = CuriosUtil.getFirstStack(left, "head_tech");
        int pairRight = PothalaPairItem.getPairId(r);
        // A pair id of 0 never matches, so earrings that differ from each other, or that both have
        // id 0, do not count.
        if (pairRight == 0 || pairRight != PothalaPairItem.getPairId(l)) return false;
        // Both earrings must also be the same skin, blue with blue or green with green.
        return (r.getItem() == MainItems.POTHALA_RIGHT.get() && l.getItem() == MainItems.POTHALA_LEFT.get())
                || (r.getItem() == MainItems.GREEN_POTHALA_RIGHT.get()
                && l.getItem() == MainItems.GREEN_POTHALA_LEFT.get());
    }

    /** Inventory slot holding a pair, optionally restricted to one skin (null = any). */
    public static int pairSlot(Player player, Boolean green) {
        Item blue = MainItems.POTHALA_PAIR.get();
        Item greenPair = MainItems.GREEN_POTHALA_PAIR.get();
        Inventory inventory = player.getInventory();
        // Every inventory slot is scanned and the lowest matching index is returned. With green
        // true only green pairs match, with false only blue, and with null either skin.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            Item item = inventory.getItem(i).getItem();
            if (green == null ? (item == blue || item == greenPair)
                    : item == (green ? greenPair : blue)) return i;
        }
        return -1;
    }

    /** Removes one pair matching the skin (unless in creative) and returns its earrings. */
    static ItemStack[] takePair(ServerPlayer player, boolean green) {
        int slot = pairSlot(player, green);
        if (slot < 0) return null;
        ItemStack pair = player.getInventory().getItem(slot);
        // Guards against a matching slot whose item is not a PothalaPairItem.
        if (!(pair.getItem() instanceof PothalaPairItem pairItem)) return null;
        ItemStack[] result = pairItem.earrings(pair, player.getRandom());
        // In creative mode the pair stays in the inventory.
        if (!player.getAbilities().instabuild) pair.shrink(1);
        player.getInventory().setChanged();
        return result;
    }

    public static boolean hasHeadTech(ServerPlayer player) {
        // False when the player has no Curios inventory or no head_tech slot.
        return CuriosApi.getCuriosInventory(player).map(inv -> {
            ICurioStacksHandler h = inv.getCurios().get("head_tech");
            return h != null && h.getStacks().getSlots() > 0;
        }).orElse(false);
    }

    /** Puts the stack into the first head_tech slot, giving back whatever was there before. */
    static boolean equip(ServerPlayer player, ItemStack stack) {
        return CuriosApi.getCuriosInventory(player).map(inv -> {
            ICurioStacksHandler h = inv.getCurios().get("head_tech");
            if (h == null || h.getStacks().getSlots() <= 0) return false;
            ItemStack old = h.getStacks().getStackInSlot(0);
            h.getStacks().setStackInSlot(0, stack);
            // The old stack is copied and handed back; it falls to the ground if it does not fit.
            if (!old.isEmpty()) giveOrDrop(player, old.copy());
            return true;
        }).orElse(false);
    }

    static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return;
        // add may insert only part of the stack; the remainder left in the stack is dropped, and a
        // fully inserted stack is empty and skipped.
        if (!player.getInventory().add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    private static ServerPlayer player(ServerPlayer near, UUID id) {
        ServerPlayer p = near.server.getPlayerList().getPlayer(id);
        // The player list is tried first, then the level of the nearby player.
        return p != null ? p : near.level().getPlayerByUUID(id) instanceof ServerPlayer sp ? sp : null;
    }

    private static StatsData data(ServerPlayer player) {
        // Null when the player lacks the stats capability.
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    // ---------------------------------------------------------------- events

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Runs once per tick at END and skips the server lookup while no invites exist.
        if (e.phase != TickEvent.Phase.END || BOOK.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Each expired invite clears the target's toast and, if the sender is online, tells them;
        // an offline target leaves the name argument empty.
        for (FusionInviteBook.Invite i : BOOK.expire(server.getTickCount())) {
            clearToast(i);
            ServerPlayer from = server.getPlayerList().getPlayer(i.from());
            if (from != null) say(from, "expired", server.getPlayerList().getPlayer(i.to()));
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        UUID id = e.getEntity().getUUID();
        // Invites addressed to the leaving player get no toast packet, because that player is
        // gone.
        for (FusionInviteBook.Invite i : BOOK.drop(id)) if (!i.to().equals(id)) clearToast(i);
        // Removes any remaining BOOK record for the player, and their layout preference.
        BOOK.forget(id);
        COMPACT.remove(id);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Static state outlives a server in the same process, so it is emptied before the next
        // server starts.
        BOOK.clear();
        COMPACT.clear();
    }
}
