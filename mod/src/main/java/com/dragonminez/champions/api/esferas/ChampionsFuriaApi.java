package com.dragonminez.champions.api.esferas;

import com.dragonminez.champions.esferas.EsferasFuria;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Interface publica do motor de Esferas da Furia. Importa apenas tipos JDK,
 * Minecraft/Forge e a classe interna {@link EsferasFuria}.
 */
public final class ChampionsFuriaApi {

    private ChampionsFuriaApi() {
    }

    /**
     * Percentual acumulado do alvo. 0 quando o alvo nao tem segundos
     * acumulados.
     */
    public static long percentual(String alvo) {
        // The two guards differ on purpose. Percent depends on seconds being above 0, while
        // seconds (below) depend on the factor being above 1. A factor above 1 with zero seconds
        // therefore reports 0 percent.
        double[] st = estado(alvo);
        return st[1] > 0 ? EsferasFuria.percentual(st[0]) : 0L;
    }

    /**
     * Segundos acumulados do alvo, truncados para inteiro. 0 quando o fator
     * do alvo nao passa de 1.
     */
    public static long segundos(String alvo) {
        double[] st = estado(alvo);
        // Seconds are truncated toward zero, so 12.9 accumulated seconds are reported as 12.
        return st[0] > 1 ? (long) st[1] : 0L;
    }

    /**
     * Fator atual do alvo como texto enxuto. "1" quando o alvo nao tem
     * segundos acumulados.
     */
    public static String fator(String alvo) {
        double[] st = estado(alvo);
        // stripTrailingZeros plus toPlainString keeps the text short and never uses exponent form.
        // For example, 1.50 becomes "1.5" and 100.0 becomes "100", not "1E+2".
        return st[1] > 0 ? java.math.BigDecimal.valueOf(st[0]).stripTrailingZeros().toPlainString() : "1";
    }

    /**
     * O percentual e os segundos entregues ao boss, separados por '|'. Vazio
     * quando o uuid e invalido, fora da thread do servidor ou quando nao ha
     * nada entregue.
     */
    public static String entregue(String uuidBoss) {
        UUID ub = uuid(uuidBoss);
        // Both the uuid check and the thread check run before EsferasFuria is touched, so a bad id
        // or the wrong thread never reaches the engine.
        if (ub == null || !serverThread()) return "";
        double[] st = EsferasFuria.entregue(ub, null);
        return st == null ? "" : EsferasFuria.percentual(st[0]) + "|" + (long) st[1];
    }

    /**
     * Verdadeiro quando o boss tem um cla dono e o jogador pertence a esse
     * cla.
     */
    public static boolean doCla(String jogador, String uuidBoss) {
        UUID ub = uuid(uuidBoss);
        ServerPlayer p = player(jogador);
        if (ub == null || p == null) return false;
        // This one-slot array is an out-parameter that entregue fills with the owning clan. A null
        // slot means the boss has no owner.
        UUID[] dono = new UUID[1];
        if (EsferasFuria.entregue(ub, dono) == null || dono[0] == null) return false;
        // equals is called on the non-null owner, so a player whose claDe is null simply yields
        // false.
        return dono[0].equals(EsferasFuria.claDe(p.m_20148_()));
    }

    /**
     * Aplica o Selo da Furia. Devolve o valor anterior.
     */
    public static boolean selo(boolean valor) {
        // The previous value is returned so a caller can restore it after a temporary change.
        boolean anterior = EsferasFuria.selo;
        EsferasFuria.selo = valor;
        return anterior;
    }

    /** {fator, segundos} do alvo; {1, 0} quando o jogador nao e encontrado. */
    private static double[] estado(String alvo) {
        ServerPlayer p = player(alvo);
        // The fallback {1, 0} sends every public getter to its neutral branch: percent 0, seconds
        // 0 and factor "1".
        return p == null ? new double[]{1.0, 0f} : EsferasFuria.estado(p);
    }

    /**
     * Blank or malformed text gives null instead of an exception. Surrounding spaces are trimmed
     * first.
     */
    private static UUID uuid(String txt) {
        if (txt == null || txt.isBlank()) return null;
        try {
            return UUID.fromString(txt.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean serverThread() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        return s != null && s.m_18695_();
    }

    private static ServerPlayer player(String alvo) {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        // Players are looked up by exact name only, after trimming. The result is null when there
        // is no server or the caller is off the server thread.
        if (s == null || !s.m_18695_() || alvo == null || alvo.isBlank()) return null;
        return s.m_6846_().m_11255_(alvo.trim());
    }
}
