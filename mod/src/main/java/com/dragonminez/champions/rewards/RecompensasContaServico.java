/*
 * Pulls a player's reward summary from a pluggable script source and publishes it as that player's
 * chip through ChampionsCantoApi. configurar installs the source and limpar removes it. atualizar
 * asks the source for JSON, validates it with RecompensasConta.doSkript, renders it, and sends it
 * only when it differs from the last JSON sent to that player. Two per-UUID maps hold the last
 * JSON sent and the last query time. configurar, limpar and logout clear these maps, so the next
 * update sends again.
 */
package com.dragonminez.champions.rewards;

import com.dbchampions.core.api.ChampionsCantoApi;
import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Vínculo do chip “recompensas”: pede ao Skript 15b o resumo de um jogador
 * e coloca o chip no canto dele.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class RecompensasContaServico {

    /**
     * Receives the player's name and UUID as a string, and returns the raw JSON that doSkript
     * validates.
     */
    @FunctionalInterface
    public interface Fonte {
        /** Resumo JSON atual do lado do Skript. */
        String resumo(String jogador, String uuid);
    }

    /** Intervalo mínimo entre consultas por jogador (anti-spam). */
    static final long INTERVALO_MS = 1000L;
    /**
     * Caps how many warnings avisar logs. Nothing shown resets the counter, so after eight
     * warnings the rest are silent.
     */
    private static final int MAX_AVISOS = 8;
    private static volatile Fonte fonte;
    private RecompensasContaServico() {}

    /**
     * Holds the last chip JSON successfully sent per player, used to skip identical resends.
     */
    private static final Map<UUID, String> ENVIADO = new ConcurrentHashMap<>();
    /**
     * Holds the time of the last source query per player, used for the one-second interval.
     */
    private static final Map<UUID, Long> CONSULTA = new ConcurrentHashMap<>();
    private static int avisos;

    public static boolean configurar(Fonte nova) {
        fonte = nova;
        // Clearing both maps makes the next update query the new source at once and send its
        // result, even if it matches the old one.
        ENVIADO.clear();
        CONSULTA.clear();
        return true;
    }

    public static boolean ligada() {
        return fonte != null;
    }

    /** Desliga o vínculo e tira o chip de quem estiver online. */
    public static boolean limpar() {
        fonte = null;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            // Each online player's chip is removed before the caches are cleared.
            for (ServerPlayer jogador : server.m_6846_().m_11314_()) remover(jogador);
        }
        ENVIADO.clear();
        CONSULTA.clear();
        return true;
    }

    /** Pedido do próprio jogador pelo chip: respeita o intervalo mínimo. */
    public static void aoPedir(ServerPlayer jogador) {
        atualizar(jogador, false);
    }

    /** Atualização por nome do jogador, sem intervalo mínimo. */
    public static boolean atualizar(String jogador) {
        if (jogador == null || jogador.isBlank()) return false;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return false;
        // Bypasses the interval. If the name lookup yields null, the inner method returns false.
        return atualizar(server.m_6846_().m_11255_(jogador), true);
    }

    static boolean atualizar(ServerPlayer jogador, boolean ignorarCooldown) {
        // The volatile field is read once, so a concurrent limpar cannot null the source partway
        // through this call.
        Fonte fonte = RecompensasContaServico.fonte;
        if (fonte == null || jogador == null) return false;
        UUID uuid = jogador.m_20148_();
        long agora = System.currentTimeMillis();
        Long ultima = CONSULTA.get(uuid);
        // A negative difference (the clock went backwards) does not block the query.
        if (!ignorarCooldown && ultima != null && agora - ultima >= 0 && agora - ultima < INTERVALO_MS) {
            return false;
        }
        // The time is stored before the source is called, so failed queries also count toward the
        // interval.
        CONSULTA.put(uuid, agora);
        String nome = jogador.m_36316_().getName();
        String bruto;
        try {
            bruto = fonte.resumo(nome, uuid.toString());
        } catch (RuntimeException | LinkageError erro) {
            avisar("o Skript 15b falhou ao montar o resumo de " + nome + ": " + erro);
            return false;
        }
        RecompensasConta.Resumo resumo = RecompensasConta.doSkript(bruto);
        if (resumo == null) {
            avisar("resumo inválido do Skript 15b para " + nome + ": "
                + (bruto == null ? "null" : bruto.length() > 120 ? bruto.substring(0, 120) + "..." : bruto));
            return false;
        }
        String json = RecompensasConta.json(resumo);
        // Returns true without calling the API when the rendered JSON equals the last one sent.
        if (json.equals(ENVIADO.get(uuid))) return true; // idempotente
        boolean enviado;
        try {
            enviado = ChampionsCantoApi.definir(nome, json);
        } catch (RuntimeException | LinkageError erro) {
            enviado = false;
        }
        // The cache changes only after a successful send, so a failed send is retried on the next
        // call.
        if (enviado) ENVIADO.put(uuid, json);
        return enviado;
    }

    /** Resumo atual do jogador, como a UI o veria. */
    public static RecompensasConta.Resumo consultar(ServerPlayer jogador) {
        // Queries the source directly, with no interval, cache or publishing.
        Fonte fonte = RecompensasContaServico.fonte;
        if (fonte == null || jogador == null) return null;
        try {
            return RecompensasConta.doSkript(fonte.resumo(jogador.m_36316_().getName(), jogador.m_20149_()));
        } catch (RuntimeException | LinkageError erro) {
            return null;
        }
    }

    private static void remover(ServerPlayer jogador) {
        try {
            ChampionsCantoApi.remover(jogador.m_36316_().getName(), RecompensasConta.CHIP);
        } catch (RuntimeException | LinkageError ignored) {
            // API ausente: nada a remover.
        }
    }

    private static void avisar(String motivo) {
        if (avisos >= MAX_AVISOS) return;
        avisos++;
        LogUtils.getLogger().warn("[Recompensas] {}{}", motivo,
            avisos == MAX_AVISOS ? " (últimos avisos até o próximo boot)" : "");
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent evento) {
        // Dropping both entries on logout lets the next update after a rejoin query and send
        // immediately.
        UUID uuid = evento.getEntity().m_20148_();
        ENVIADO.remove(uuid);
        CONSULTA.remove(uuid);
    }
}
