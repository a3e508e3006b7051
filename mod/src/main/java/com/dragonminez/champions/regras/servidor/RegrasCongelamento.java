package com.dragonminez.champions.regras.servidor;

import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.regras.RegrasAncora;
import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Congelamento de jogador ({@code congelar(...)}): o jogador fica PARADO NO LUGAR até
 * chamarem {@code congelar(..., false)}.
 *
 * <p>O estado é um mapa UUID → âncora, percorrido nos ticks SOMENTE quando alguém está congelado.
 * Um jogador vinculado que sai mantém a entrada no mapa; {@link #aoSair} só solta a âncora.
 */
public final class RegrasCongelamento {

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Ticks iterate this map while API calls may add or remove entries; its iterators tolerate
     * changes made mid-loop.
     */
    private static final Map<UUID, RegrasAncora> CONGELADOS = new ConcurrentHashMap<>();

    /**
     * Only the first failure is logged. The flag is never reset, not even by limpar.
     */
    private static boolean avisou;

    private RegrasCongelamento() {}

    /** {@code true} quando ninguém está congelado. */
    public static boolean vazio() { return CONGELADOS.isEmpty(); }

    /** {@code true} se o jogador está congelado agora. */
    public static boolean congelado(UUID jogador) {
        return jogador != null && !CONGELADOS.isEmpty() && CONGELADOS.containsKey(jogador);
    }

    /** Liga ou desliga o congelamento, ancorando o jogador AGORA (se online). */
    public static void congelar(MinecraftServer servidor, UUID jogador, boolean congelado) {
        if (jogador == null) return;
        if (!congelado) {
            CONGELADOS.remove(jogador);
            return;
        }
        // The entry is created even if the player is offline or there is no server. fimDoTick
        // fills the position once the player is found.
        RegrasAncora ancora = CONGELADOS.computeIfAbsent(jogador, id -> new RegrasAncora());
        ServerPlayer p = servidor == null ? null : servidor.m_6846_().m_11259_(jogador);
        if (p == null) return;
        ancora.por(p.m_9236_().m_46472_(), p.m_20185_(), p.m_20186_(), p.m_20189_());
        try {
            // The anchor is set before actions are cancelled, so a cancel failure still leaves the
            // player frozen.
            RodadaReset.cancelarAcoes(p, true);
        } catch (RuntimeException | LinkageError erro) {
            falha("congelar", erro);
        }
    }

    /**
     * Logout: {@code vinculado=false} desfaz o congelamento; {@code true} mantém o jogador
     * congelado e solta a âncora. Sem congelamento, não faz nada.
     */
    static void aoSair(UUID jogador, boolean vinculado) {
        if (jogador == null) return;
        // An unbound player leaving loses the freeze. A bound one keeps the entry with its anchor
        // released.
        if (!vinculado) {
            CONGELADOS.remove(jogador);
            return;
        }
        RegrasAncora ancora = CONGELADOS.get(jogador);
        if (ancora != null) ancora.soltar();
    }

    /** Reset total. */
    static void limpar() { CONGELADOS.clear(); }

    // --- ganchos de tick ---------------------------------------------------------------------

    static void inicioDoTick(MinecraftServer servidor) {
        if (CONGELADOS.isEmpty() || servidor == null) return;
        for (Map.Entry<UUID, RegrasAncora> e : CONGELADOS.entrySet()) {
            ServerPlayer p = servidor.m_6846_().m_11259_(e.getKey());
            if (p == null || p.m_213877_()) continue; // deslogado ou removido: mantém a âncora
            RegrasAncora ancora = e.getValue();
            Object mundo = p.m_9236_().m_46472_();
            if (ancora.outroMundo(mundo)) {
                // Mudou de dimensão: adota a posição atual como nova âncora.
                ancora.por(mundo, p.m_20185_(), p.m_20186_(), p.m_20189_());
                continue;
            }
            // Only pulls the player back when RegrasAncora reports they moved away from the
            // anchor.
            if (!ancora.precisaVoltar(mundo, p.m_20185_(), p.m_20186_(), p.m_20189_())) continue;
            try {
                CombatTeleport.move(p, ancora.x(), ancora.y(), ancora.z());
                p.m_20256_(Vec3.f_82478_);
                p.m_183634_();
            } catch (RuntimeException | LinkageError erro) {
                // The loop goes on for the other players after a failure.
                falha("segurar", erro);
            }
        }
    }

    /**
     * An anchor that is unset or in another world takes the tick's final position; an anchor that
     * is already set stays where it is, so the next inicioDoTick pulls the player back to it.
     */
    static void fimDoTick(MinecraftServer servidor) {
        if (CONGELADOS.isEmpty() || servidor == null) return;
        for (Map.Entry<UUID, RegrasAncora> e : CONGELADOS.entrySet()) {
            ServerPlayer p = servidor.m_6846_().m_11259_(e.getKey());
            if (p == null || p.m_213877_()) continue;
            RegrasAncora ancora = e.getValue();
            Object mundo = p.m_9236_().m_46472_();
            if (!ancora.outroMundo(mundo)) continue;
            ancora.por(mundo, p.m_20185_(), p.m_20186_(), p.m_20189_());
        }
    }

    private static void falha(String onde, Throwable erro) {
        if (avisou) return;
        avisou = true;
        LOG.warn("[Regras] congelamento ({}) falhou: {}", onde, erro.toString());
    }
}
