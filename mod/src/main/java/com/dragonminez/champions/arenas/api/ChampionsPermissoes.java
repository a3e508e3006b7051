package com.dragonminez.champions.arenas.api;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** Permissões de staff: consulta o Bukkit por reflexão quando presente; sem resposta dele, vale o
 *  nível de operador. */
public final class ChampionsPermissoes {

    /**
     * Once set, the Bukkit lookup is never repeated, so an absent Bukkit stays absent for the life
     * of the process.
     */
    private static boolean procurou;
    private static Method bukkitPlayer;
    private static Method hasPermission;

    private ChampionsPermissoes() {}

    /** Com nó, vale a resposta do Bukkit; sem nó ou sem resposta, vale o nível de op (limitado a 0..4). */
    public static boolean staff(ServerPlayer p, String no, int nivelOp) {
        if (p == null) {
            return false;
        }
        Boolean vivo = no == null || no.isBlank()
                ? null
                : bukkit(p.m_20148_(), no.trim());
        // The op level is clamped to 0..4, so 7 becomes 4 and -1 becomes 0. The op check is
        // evaluated even when Bukkit answered.
        return decidir(vivo, p.m_20310_(Math.max(0, Math.min(4, nivelOp))));
    }

    /** Resposta do Bukkit, se houver; senão, o nível de op. */
    public static boolean decidir(Boolean vivo, boolean temNivelOp) {
        // A Bukkit false denies even operators; only a null answer falls back to the op level.
        return vivo != null ? vivo : temNivelOp;
    }

    /** Origem de comando: jogador passa pela checagem de jogador; o resto usa o nível de permissão. */
    public static boolean staff(CommandSourceStack s, String no, int nivelOp) {
        if (s == null) {
            return false;
        }
        if (s.m_81373_() instanceof ServerPlayer p) {
            return staff(p, no, nivelOp);
        }
        // Non-player sources are judged only by their permission level; the node is ignored for
        // them.
        return s.m_6761_(Math.max(0, Math.min(4, nivelOp)));
    }

    /** Sem nó, está liberado; com nó, vale o Bukkit ou, sem resposta, op nível 2. */
    public static boolean exigido(ServerPlayer p, String no) {
        if (p == null) {
            return false;
        }
        if (no == null || no.isBlank()) {
            return true;
        }
        Boolean vivo = bukkit(p.m_20148_(), no.trim());
        // The fallback is fixed at level 2 here, unlike staff, which takes the level from the
        // caller.
        return vivo != null ? vivo : p.m_20310_(2);
    }

    public static boolean comBukkit() {
        procurar();
        return bukkitPlayer != null;
    }

    private static Boolean bukkit(UUID id, String no) {
        procurar();
        if (bukkitPlayer == null || hasPermission == null) {
            return null;
        }
        try {
            // This is a static method, hence the null receiver. A null player means Bukkit does
            // not know the UUID, which counts as no answer.
            Object bp = bukkitPlayer.invoke(null, id);
            if (bp == null) {
                return null;
            }
            // Any result other than Boolean.TRUE counts as denied.
            return Boolean.TRUE.equals(hasPermission.invoke(bp, no));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null; // falha na reflexão: sem resposta do Bukkit
        }
    }

    /**
     * synchronized so concurrent first calls run the lookup only once.
     */
    private static synchronized void procurar() {
        if (procurou) {
            return;
        }
        // The flag is set before trying, so a failed lookup is not retried.
        procurou = true;
        try {
            bukkitPlayer = Class.forName("org.bukkit.Bukkit").getMethod("getPlayer", UUID.class);
            hasPermission = Class.forName("org.bukkit.permissions.Permissible").getMethod("hasPermission", String.class);
        } catch (ReflectiveOperationException | LinkageError ausente) {
            bukkitPlayer = null;
            hasPermission = null;
        }
    }

}
