/*
 * Exposes saga-channel queries and actions keyed by a player name: each call resolves the name to
 * a player on the running server and hands that player to ObjetivosMotor or CanalComando. Every
 * method except npcsPresos catches RuntimeException and turns it into a fallback result (-1,
 * false, an empty string or a "falhou:" message), so a failed lookup and a failure inside the
 * motor look the same to callers.
 */
package com.dragonminez.champions.api.canal;

import com.dragonminez.champions.sagamotor.CanalComando;
import com.dragonminez.champions.sagamotor.ObjetivosMotor;
import com.dragonminez.champions.sagamotor.SagaMotorConfig;
import com.dragonminez.champions.sagasuper.npcs.NpcsSagaAltura;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsCanalApi {

    private ChampionsCanalApi() {}

    /**
     * Yields null for a null or blank name or when no server is running; the name is trimmed
     * first, so " Bob " is looked up as "Bob".
     */
    private static ServerPlayer jogador(String nome) {
        if (nome == null || nome.isBlank()) return null;
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        return srv == null ? null : srv.m_6846_().m_11255_(nome.trim());
    }

    /**
     * -1 covers an unknown player, no server and any runtime failure; otherwise the value comes
     * straight from ObjetivosMotor.progressoCanal.
     */
    public static int progresso(String jogador) {
        try {
            ServerPlayer sp = jogador(jogador);
            return sp == null ? -1 : ObjetivosMotor.progressoCanal(sp);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static boolean dentro(String jogador) {
        try {
            ServerPlayer sp = jogador(jogador);
            return sp != null && ObjetivosMotor.dentroDoCanal(sp);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean concluir(String jogador) {
        try {
            ServerPlayer sp = jogador(jogador);
            return sp != null && ObjetivosMotor.concluirCanal(sp);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Joins the status lines with newlines; the empty string stands for no player or an error
     * alike.
     */
    public static String estado(String jogador) {
        try {
            ServerPlayer sp = jogador(jogador);
            return sp == null ? "" : String.join("\n", CanalComando.linhas(sp));
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Passes through the reload text on success; on failure returns "falhou: " plus the exception
     * message, which may read "falhou: null".
     */
    public static String recarregar() {
        try {
            return SagaMotorConfig.recarregar();
        } catch (RuntimeException e) {
            return "falhou: " + e.getMessage();
        }
    }

    public static boolean npcsPresos() {
        return NpcsSagaAltura.ligado();
    }
}
