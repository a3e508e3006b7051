/*
 * Checks the status of one server without blocking the caller. request clears the ServerData
 * result fields and queues a vanilla status ping on a shared background thread. tick, called
 * repeatedly, advances the pinger and turns whatever the ping wrote back into a State, player
 * counts, latency and cleaned MOTD lines. State starts as SEARCHING and changes only when tick
 * sees players, an unknown-players reply, or a failure or timeout. close marks the object closed
 * and removes the pinger's connections; any ping still in flight removes them again when it
 * finishes. failed and closed are volatile because the ping thread and the caller both touch them.
 */
package com.dragonminez.champions.client.title;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.status.ServerStatus;

public final class ChampionsServerStatus {
    public enum State {SEARCHING, ONLINE, OFFLINE}

    /** Uma consulta por vez, numa thread daemon. */
    private static final ExecutorService PING = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Champions title ping");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Measured in milliseconds against requestedAt: 12 seconds with no result marks the server
     * OFFLINE.
     */
    private static final long TIMEOUT_MS = 12_000L;
    private final ServerStatusPinger pinger = new ServerStatusPinger();
    private final ServerData data;

    private volatile boolean failed;
    /**
     * -1 until the first request. Until then, tick only advances the pinger and state stays
     * SEARCHING.
     */
    private long requestedAt = -1L;
    private State state = State.SEARCHING;
    /**
     * -1 for online, max and ping means the value is unknown.
     */
    private int online = -1;
    private int max = -1;
    private long ping = -1L;
    private List<String> motd = List.of();
    private volatile boolean closed;

    public ChampionsServerStatus(String host) {
        data = new ServerData(ChampionsServerEntry.OFFICIAL_NAME, host, false);
    }

    /** Pede um novo status. */
    public void request() {
        if (closed) return;

        failed = false;
        requestedAt = Util.m_137550_();
        // Clearing players, status and ping stops tick from reading the previous result as the
        // answer to this request.
        data.f_263840_ = null;
        data.f_105364_ = null;
        data.f_105366_ = -1L;
        PING.execute(() -> {
            try {
                // The empty callback means results are not pushed. tick picks them up by polling
                // the ServerData fields.
                pinger.m_105459_(data, () -> {
                });
            } catch (Exception ignored) {
                // Falha ao conectar; o tick marca o servidor como offline.
                failed = true;
            }
            // If close ran while this ping was in progress, the ping may have opened connections
            // after close removed them, so they are removed again here.
            if (closed) pinger.m_105465_();
        });
    }

    /** Avança o pinger e atualiza o estado a partir do resultado. */
    public void tick() {
        if (closed) return;

        // Advancing runs before the requestedAt check, so connections keep being serviced even
        // when no request is pending.
        pinger.m_105453_();
        if (requestedAt < 0L) return;

        ServerStatus.Players players = data.f_263840_;
        if (players != null) {
            state = State.ONLINE;
            online = players.f_271178_();
            max = players.f_271503_();
            // A missing new latency keeps the last known ping instead of overwriting it with -1.
            if (data.f_105366_ >= 0L) ping = data.f_105366_;
            motd = clean(data.f_105365_);
            return;
        }

        // The reply carries a status but no player list, so the server is treated as online with
        // unknown counts.
        if (isUnknownPlayers(data.f_105364_)) {
            // Resposta sem contagem de jogadores: o servidor está online.
            state = State.ONLINE;
            online = max = -1;
            if (data.f_105366_ >= 0L) ping = data.f_105366_;
            motd = clean(data.f_105365_);
            return;
        }

        // If none of these conditions holds, state keeps its previous value. After a fresh
        // request, an earlier ONLINE result therefore stays visible until the new result or the
        // timeout arrives.
        if (failed || data.f_105364_ == CommonComponents.f_237098_ || Util.m_137550_() - requestedAt > TIMEOUT_MS) {
            state = State.OFFLINE;
            ping = -1L;
            motd = List.of();
        }
    }

    /** Encerra e remove as conexões do pinger. */
    public void close() {
        closed = true;
        pinger.m_105465_();
    }

    public State state() {
        return state;
    }

    public int online() {
        return online;
    }

    public int max() {
        return max;
    }

    public long ping() {
        return ping;
    }

    public List<String> motd() {
        return motd;
    }

    private static boolean isUnknownPlayers(Component status) {
        return status != null
                && status.m_214077_() instanceof TranslatableContents translatable
                && "multiplayer.status.unknown".equals(translatable.m_237508_());
    }

    /**
     * Vanilla placeholder texts with a multiplayer.status.* key, and a null MOTD, give no lines.
     * Otherwise formatting codes are stripped, and the text is split into trimmed, non-blank
     * lines. For example, "§aHello\n  \n World " becomes ["Hello", "World"].
     */
    private static List<String> clean(Component motd) {
        if (motd == null
                || motd.m_214077_() instanceof TranslatableContents translatable
                && translatable.m_237508_().startsWith("multiplayer.status.")) {
            return List.of();
        }

        String cleaned = ChatFormatting.m_126649_(motd.getString());
        if (cleaned == null) return List.of();

        List<String> lines = new ArrayList<>();
        for (String line : cleaned.split("\n")) {
            String trimmed = line.strip();
            if (!trimmed.isEmpty()) lines.add(trimmed);
        }
        return List.copyOf(lines);
    }
}
