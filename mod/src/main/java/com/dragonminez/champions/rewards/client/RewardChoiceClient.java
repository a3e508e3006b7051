/*
 * Keeps the client's cached view of the local player's pending reward choices and sends the
 * requests that refresh or act on it. request and select each take a new id from the shared
 * sequence, set waiting and send an action to the server. accept stores a returned view only if
 * its id is current and the character token still fits, and that clears waiting. invalidate, which
 * also runs on logout, wipes the cache and moves the id past every request in flight. revision
 * rises on each of these steps, so callers can tell that the state changed.
 */
package com.dragonminez.champions.rewards.client;

import com.dragonminez.champions.rewards.RewardChoiceActionC2S;
import com.dragonminez.champions.rewards.RewardChoiceData;
import com.dragonminez.champions.rewards.RewardChoiceView;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT) @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT) public final class RewardChoiceClient {
    /**
     * sequence only grows and hands out request ids; requestedId is the latest id sent, and
     * acceptedId is the id of the view held in snapshot. The two token fields record the local
     * character token when a request left and when a view was stored, so a character swap can be
     * spotted.
     */
    private static RewardChoiceView snapshot; private static long sequence, requestedId, acceptedId = -1L, revision, requestedAt; private static boolean waiting; private static String localTokenAtRequest = "", acceptedLocalToken = ""; private static UUID connectionPlayer;
    private RewardChoiceClient() {}
    private static RewardChoiceData personalData() { LocalPlayer player = Minecraft.m_91087_().f_91074_; if (player == null) return null; return StatsProvider.get(StatsCapability.INSTANCE, player).resolve().map(data -> data.getPlayerQuestData().getRewardChoices()).orElse(null); }
    private static String localToken() { RewardChoiceData data = personalData(); return data == null ? "" : data.characterToken(); }
    /**
     * The snapshot counts only if it was sent for this player's UUID and its token matches the
     * local token, or the token seen when it was stored, or the local token is still empty.
     */
    private static boolean belongsToCurrentCharacter() { LocalPlayer player = Minecraft.m_91087_().f_91074_; if (snapshot == null || player == null || !snapshot.playerId().equals(player.m_20148_())) return false; String current = localToken(); return current.isEmpty() || current.equals(snapshot.characterToken()) || current.equals(acceptedLocalToken); }
    public static List<RewardChoiceView.Choice> choices() { return belongsToCurrentCharacter() ? snapshot.choices().stream().filter(choice -> choice.state() != RewardChoiceData.State.GRANTED).toList() : List.of(); }
    /**
     * Counts non-GRANTED entries in the local capability data when no fitting snapshot exists, so
     * a number can show before any server view arrives.
     */
    public static int pendingCount() { if (belongsToCurrentCharacter()) return choices().size(); RewardChoiceData data = personalData(); return data == null ? 0 : (int) data.entries().values().stream().filter(entry -> entry.state() != RewardChoiceData.State.GRANTED).count(); }
    public static String resultKey() { return belongsToCurrentCharacter() ? snapshot.resultKey() : ""; }
    public static boolean waiting() { return waiting; } public static boolean timedOut() { return waiting && System.currentTimeMillis() - requestedAt > 12_000L; } public static long revision() { return revision; }
    public static void open(Screen parent) { Minecraft.m_91087_().m_91152_(new RewardChoiceScreen(parent)); }
    /**
     * If the player UUID differs from the one the last request was made for, the cache is wiped
     * first. A request then goes out when no snapshot fits, or when nothing is pending and the
     * last request is over 3 seconds old.
     */
    public static void refreshForMenu() { LocalPlayer player = Minecraft.m_91087_().f_91074_; if (player == null) return; if (connectionPlayer == null || !connectionPlayer.equals(player.m_20148_())) invalidate(); if (!belongsToCurrentCharacter() || (!waiting && System.currentTimeMillis() - requestedAt > 3_000L)) request(); }
    /**
     * Resets and requests again when a request is in flight and the local token has moved to
     * another non-empty value since it was sent.
     */
    public static void observeCharacter() { LocalPlayer player = Minecraft.m_91087_().f_91074_; if (player == null) return; String current = localToken(); boolean changed = connectionPlayer != null && !connectionPlayer.equals(player.m_20148_()) || snapshot != null && !belongsToCurrentCharacter() || waiting && !localTokenAtRequest.isEmpty() && !current.isEmpty() && !current.equals(localTokenAtRequest); if (changed) { invalidate(); request(); } }
    /**
     * Stays silent while a request is pending and under 12 seconds old. Once a snapshot exists, it
     * also drops repeat calls made within 200 ms of the last send.
     */
    public static void request() { LocalPlayer player = Minecraft.m_91087_().f_91074_; if (player == null || Minecraft.m_91087_().m_91403_() == null || (waiting && !timedOut())) return; if (!waiting && snapshot != null && System.currentTimeMillis() - requestedAt < 200L) return; connectionPlayer = player.m_20148_(); requestedId = ++sequence; localTokenAtRequest = localToken(); waiting = true; requestedAt = System.currentTimeMillis(); revision++; NetworkHandler.sendToServer(new RewardChoiceActionC2S(RewardChoiceActionC2S.Action.REQUEST, "", "", "", "", requestedId)); }
    // Drops stale responses and views that belong to another character
    public static void accept(RewardChoiceView view) { LocalPlayer player = Minecraft.m_91087_().f_91074_; if (player == null || !view.playerId().equals(player.m_20148_()) || view.requestId() < requestedId || view.requestId() <= acceptedId) return; if (view.requestId() == requestedId) { String current = localToken(); if (!localTokenAtRequest.isEmpty() && !current.isEmpty() && !current.equals(localTokenAtRequest) && !current.equals(view.characterToken())) return; } else if (!localToken().isEmpty() && !localToken().equals(view.characterToken())) return; snapshot = view; acceptedId = view.requestId(); acceptedLocalToken = localToken(); waiting = false; revision++; }
    /**
     * The row must still match by id and receipt and must not be GRANTED. A SELECTED row may only
     * get its own option again, and any other row needs an available option. The server receives
     * the snapshot's token, not the local one.
     */
    public static void select(RewardChoiceView.Choice choice, RewardChoiceView.Option option) { if (waiting || !belongsToCurrentCharacter()) return; RewardChoiceView.Choice current = choices().stream().filter(row -> row.id().equals(choice.id()) && row.receipt().equals(choice.receipt())).findFirst().orElse(null); if (current == null || current.state() == RewardChoiceData.State.GRANTED) return; if (current.state() == RewardChoiceData.State.SELECTED && !current.selectedOption().equals(option.id())) return; RewardChoiceView.Option realOption = current.options().stream().filter(row -> row.id().equals(option.id())).findFirst().orElse(null); if (realOption == null || !realOption.available() && current.state() != RewardChoiceData.State.SELECTED) return; requestedId = ++sequence; localTokenAtRequest = localToken(); waiting = true; requestedAt = System.currentTimeMillis(); revision++; NetworkHandler.sendToServer(new RewardChoiceActionC2S(RewardChoiceActionC2S.Action.SELECT, snapshot.characterToken(), current.id(), current.receipt(), option.id(), requestedId)); }
    /**
     * With sequence at 5, requestedId becomes 6 and acceptedId becomes 5, so accept drops any late
     * reply that carries an id of 5 or below.
     */
    public static void invalidate() { snapshot = null; connectionPlayer = null; waiting = false; localTokenAtRequest = ""; acceptedLocalToken = ""; requestedId = ++sequence; acceptedId = requestedId - 1L; revision++; }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { invalidate(); }
}
