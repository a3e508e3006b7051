/*
 * Keeps a queue of ranked rewards that could not be paid through the external payment callback,
 * retries them later, and forwards debits and balance queries to that callback. pagar tries once
 * and queues on any answer other than "ok". tique retries at most once per 30_000 units of agora,
 * aoEntrar retries one player's entries, and passada does the actual retry pass. The queue and the
 * sujo flag are plain static fields with no locking, while callback is volatile and copied into a
 * local before each use.
 */
package com.dragonminez.champions.ranqueada.servidor;

import com.dragonminez.champions.api.ranqueada.ChampionsRanqueadaApi;
import com.mojang.logging.LogUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public final class RanqPremios {

    private RanqPremios() {
    }

    private static final Logger LOG = LogUtils.getLogger();


    private static volatile ChampionsRanqueadaApi.Callback callback;


    /**
     * The live queue: lista() hands out this same list, and carregar replaces it with a copy.
     */
    private static List<RanqDados.Pendente> pendentes = new ArrayList<>();

    /**
     * Set when the queue gains or loses entries; sujo() reads it and clears it.
     */
    private static boolean sujo;

    private static long proximaTentativa;

    static final int POR_PASSADA = 40;

    /**
     * A null callback turns paying off while keeping queued rewards; always returns true.
     */
    public static boolean configurar(ChampionsRanqueadaApi.Callback novo) {
        callback = novo;
        LOG.info("[Ranqueada] pagamento pelo Skript {}",
                novo == null ? "DESLIGADO (os prêmios ficam guardados)" : "ligado");
        return true;
    }

    public static boolean configurado() {
        return callback != null;
    }



    static void carregar(List<RanqDados.Pendente> lidas) {
        pendentes = lidas == null ? new ArrayList<>() : new ArrayList<>(lidas);
        sujo = false;
    }

    static void limpar() {
        pendentes = new ArrayList<>();
        sujo = false;
    }

    static int quantos() {
        return pendentes.size();
    }

    static List<RanqDados.Pendente> lista() {
        return pendentes;
    }

    static boolean sujo() {
        boolean poderia = sujo;
        sujo = false;
        return poderia;
    }

    /**
     * Ignored when json or evento is empty. Any answer but "ok" queues the reward, including null
     * for an offline player or a missing callback. An entry is skipped when one with the same
     * evento and uuid is already queued, so one event is stored at most once per player.
     */
    static void pagar(MinecraftServer server, String uuid, String nome, String json, String evento) {
        if (json == null || json.isEmpty() || evento == null || evento.isEmpty()) return;
        String resposta = tentar(server, uuid, nome, json, evento);
        if ("ok".equals(resposta)) return;
        for (RanqDados.Pendente p : pendentes) if (p.evento.equals(evento) && p.u.equals(uuid)) return;
        RanqDados.Pendente p = new RanqDados.Pendente();
        p.u = uuid;
        p.nome = nome == null ? "" : nome;
        p.premios = json;
        p.evento = evento;
        p.desde = System.currentTimeMillis();
        anotarRecusa(p, resposta);
        pendentes.add(p);
        sujo = true;
    }

    /**
     * null means no attempt was made: no callback, a uuid that is not a valid UUID, or an offline
     * player. An attempt returns the callback's answer, "erro:nulo" for a null answer, or
     * "erro:skript" when it throws.
     */
    private static String tentar(MinecraftServer server, String uuid, String nome, String json, String evento) {
        ChampionsRanqueadaApi.Callback fachada = callback;
        if (fachada == null) return null;
        ServerPlayer jogador;
        try {
            jogador = RanqMundo.jogador(server, UUID.fromString(uuid));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (jogador == null) return null;
        try {
            String resposta = fachada.pagar(jogador.m_36316_().getName(), uuid, json, evento);
            return resposta == null ? "erro:nulo" : resposta;
        } catch (RuntimeException | LinkageError e) {
            LOG.error("[Ranqueada] o pagamento {} de {} falhou no Skript (fica guardado)", evento, nome, e);
            return "erro:skript";
        }
    }

    /**
     * Logs only answers starting with "erro", and only when they differ from the entry's last
     * recorded error, so a repeated refusal is warned once.
     */
    private static void anotarRecusa(RanqDados.Pendente p, String resposta) {
        if (resposta == null || !resposta.startsWith("erro")) return;
        if (resposta.equals(p.erro)) return;
        p.erro = resposta;
        LOG.warn("[Ranqueada] o Skript recusou o pagamento {} de {}: {} (fica guardado; o aviso não se repete enquanto a recusa for a mesma)",
                p.evento, p.nome, resposta);
    }

    static void tique(MinecraftServer server, long agora) {
        if (pendentes.isEmpty() || callback == null) return;
        if (agora < proximaTentativa) return;

        // Set before the pass, so the next pass waits a full interval however this one ends.
        proximaTentativa = agora + 30_000;
        repetir(server, null);
    }

    static void aoEntrar(MinecraftServer server, UUID uuid) {
        if (pendentes.isEmpty() || callback == null) return;
        // Bypasses the tique interval and retries only this player's entries.
        repetir(server, uuid.toString());
    }

    private static void repetir(MinecraftServer server, String so) {
        if (passada(pendentes, so, POR_PASSADA,
                p -> tentar(server, p.u, p.nome, p.premios, p.evento)) > 0) {
            sujo = true;
        }
    }

    /**
     * Walks the list, optionally only entries whose u equals so, and counts only real attempts
     * toward limite: a null answer skips the entry without using the budget. "ok" removes the
     * entry through the iterator; any other answer bumps tentativas and records the refusal.
     * Returns removals only, so repetir marks the queue dirty only when something was paid.
     */
    static int passada(List<RanqDados.Pendente> lista, String so, int limite,
                       Function<RanqDados.Pendente, String> pagador) {
        int resolvidas = 0;
        Iterator<RanqDados.Pendente> it = lista.iterator();
        for (int feitas = 0; it.hasNext() && feitas < limite; ) {
            RanqDados.Pendente p = it.next();
            if (so != null && !so.equals(p.u)) continue;
            String resposta = pagador.apply(p);
            if (resposta == null) continue;
            feitas++;
            if ("ok".equals(resposta)) {
                it.remove();
                resolvidas++;
            } else {
                p.tentativas++;
                anotarRecusa(p, resposta);
            }
        }
        return resolvidas;
    }


    static boolean cancelar(String evento, String uuid) {
        if (evento == null || uuid == null) return false;
        boolean tirou = pendentes.removeIf(p -> evento.equals(p.evento) && uuid.equals(p.u));
        if (tirou) sujo = true;
        return tirou;
    }

    /**
     * Accepts only 1 to 30 plain digits after trimming, so signs, decimals or an empty answer give
     * 0. Values needing more than 62 bits clamp to Long.MAX_VALUE, so "99999999999999999999"
     * yields Long.MAX_VALUE.
     */
    static long saldoNumero(String uuid) {
        String texto = saldo(uuid).trim();
        if (!texto.matches("[0-9]{1,30}")) return 0L;
        BigInteger numero = new BigInteger(texto);
        return numero.bitLength() > 62 ? Long.MAX_VALUE : numero.longValue();
    }

    /**
     * Negative amounts are sent as "0". Returns "sem_skript" without a callback and "offline" for
     * a null player; otherwise it returns the callback's answer or an erro key.
     */
    static String debitar(ServerPlayer player, int quantia, String motivo) {
        ChampionsRanqueadaApi.Callback fachada = callback;
        if (fachada == null) return "sem_skript";
        if (player == null) return "offline";
        try {
            String resposta = fachada.debitar(player.m_36316_().getName(), player.m_20149_(),
                    Integer.toString(Math.max(0, quantia)), motivo);
            return resposta == null ? "erro:nulo" : resposta;
        } catch (RuntimeException | LinkageError e) {
            LOG.error("[Ranqueada] debitar {} Louros de {} falhou", quantia, player.m_36316_().getName(), e);
            return "erro:skript";
        }
    }

    /**
     * Empty string when there is no callback, or when it answers null or throws.
     */
    static String saldo(String uuid) {
        ChampionsRanqueadaApi.Callback fachada = callback;
        if (fachada == null) return "";
        try {
            String resposta = fachada.saldo(uuid);
            return resposta == null ? "" : resposta;
        } catch (RuntimeException | LinkageError e) {
            return "";
        }
    }
}
