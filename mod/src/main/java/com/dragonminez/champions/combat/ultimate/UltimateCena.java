/*
 * Builds and sends the visual scene packets for the ultimate, all tagged with scene id CENA.
 * Callers create a FightNet.Session with sessao, open it once through enviar with abrir true, then
 * push later events through the same session with abrir false. recusa skips sessions and sends a
 * single refusal packet to one player.
 */
package com.dragonminez.champions.combat.ultimate;

import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.common.network.NetworkHandler;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Conecta o combate ao transporte visual da cena. */
public final class UltimateCena {
    public static final int CENA = 20;

    public static final int E_DECLARA = 0, E_INVESTIDA = 1, E_PASSO = 2, E_CHOQUE = 3,
            E_ERRO = 4, E_EXPOSTO_FIM = 5, E_RECUSA = 6, E_CAPTURA = 7, E_CLASH = 8,
            E_ESTORNO = 9, E_FIM = 10;

    /**
     * These flags are distinct powers of two, so they can be OR-ed together, e.g. DECLARA_KI |
     * DECLARA_PVP = 5.
     */
    public static final int DECLARA_KI = 1, DECLARA_CURTA = 2, DECLARA_PVP = 4, DECLARA_RUSH = 8;

    private UltimateCena() {}

    /**
     * Turns the movement names that UltimateInvestida writes ("subida", "contorno", "travado")
     * into 1, 2 and 3. "reto", any other name and null all give 0.
     */
    public static int modo(String nome) {
        return switch (nome == null ? "" : nome) {
            case "subida" -> 1;
            case "contorno" -> 2;
            case "travado" -> 3;
            default -> 0;
        };
    }

    public static FightNet.Session sessao(LivingEntity atacante, LivingEntity vitima) {
        // Each session gets a fresh random UUID, and a missing attacker or victim is sent as -1.
        return new FightNet.Session(CENA, UUID.randomUUID(),
                atacante == null ? -1 : atacante.m_19879_(),
                vitima == null ? -1 : vitima.m_19879_());
    }

    public static void enviar(FightNet.Session sessao, boolean abrir, LivingEntity atacante,
                              LivingEntity vitima, int evento, int value, int extra,
                              Vec3 origin, float yaw) {
        // A null session is ignored, a null origin is replaced by Vec3.f_82478_, and a
        // RuntimeException during the send is swallowed so it does not reach the combat code that
        // called this.
        if (sessao == null) return;
        try {
            if (abrir) {
                sessao.open(atacante, vitima, evento, value, extra,
                        origin == null ? Vec3.f_82478_ : origin, yaw);
            } else {
                sessao.next(atacante, vitima, evento, value, extra,
                        origin == null ? Vec3.f_82478_ : origin, yaw);
            }
        } catch (RuntimeException ignored) {}
    }

    public static void recusa(ServerPlayer jogador, UltimateMotivo motivo) {
        if (jogador == null || motivo == null) return;
        try {
            // Uses a new UUID instead of a session, puts the reason's codigo in the value slot,
            // and uses the player's own position and yaw as the origin.
            NetworkHandler.sendToPlayer(new FightSceneS2C(CENA, UUID.randomUUID(), E_RECUSA,
                    jogador.m_19879_(), -1, motivo.codigo, 0, 0, jogador.m_20182_(), jogador.m_146908_()),
                    jogador);
        } catch (RuntimeException ignored) {}
    }
}
