/*
 * Static entry points that other code calls using string ids. Economy callbacks go straight to
 * `Economia`. Player queries resolve the id to a UUID, then ask the `Nucleo` or `RealidadesDados`
 * held by `RealidadesServico`. When that service is not up or the id cannot be resolved, the
 * methods return "", 0 or false instead of failing.
 */
package com.dragonminez.champions.realidades.servidor;

import com.dragonminez.champions.realidades.comum.Aba;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class RealidadesApiPonte {

    public static final String VERSAO = "1";

    private RealidadesApiPonte() {}

    public static boolean ativo() {
        return RealidadesChave.ativo();
    }

    /**
     * Without a running core, the week is computed from the current clock in the default time
     * zone.
     */
    public static String semanaAtual() {
        Nucleo n = RealidadesServico.nucleo();
        return n == null ? Semana.de(System.currentTimeMillis(), Semana.FUSO_PADRAO) : n.semana();
    }

    public static void registrarEconomia(String descricao) {
        Economia.registrar(descricao);
    }

    public static boolean economiaRegistrada() {
        return Economia.registrada();
    }

    public static void pagamento(String executaId, boolean ok) {
        Economia.pagamento(executaId, ok);
    }

    public static void saldo(String executaId, String json) {
        Economia.saldo(executaId, json);
    }

    public static void entregue(String executaId, String json) {
        Economia.entregue(executaId, json);
    }

    public static void requisito(String executaId, String json) {
        Economia.requisito(executaId, json);
    }

    /**
     * Accepts UUID text. If parsing fails, the trimmed text is treated as the name of an online
     * player on the current server, and that player's UUID is returned. Returns null for null or
     * blank input, when there is no server, or when no player matches.
     */
    static UUID uuid(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            return UUID.fromString(s.trim());
        } catch (IllegalArgumentException e) {
            MinecraftServer srv = RealidadesServico.servidor();
            ServerPlayer p = srv == null ? null : srv.m_6846_().m_11255_(s.trim());
            return p == null ? null : p.m_20148_();
        }
    }

    public static String fichaJson(String uuid) {
        RealidadesDados d = RealidadesServico.dados();
        UUID u = uuid(uuid);
        // An unknown player gives "", since `json` does not create a record.
        return d == null || u == null ? "" : d.json(u);
    }

    public static String subidaDe(String uuid) {
        Nucleo n = RealidadesServico.nucleo();
        UUID u = uuid(uuid);
        return n == null || u == null ? "" : n.subidaDe(u);
    }

    public static String preferenciaCena(String uuid) {
        Nucleo n = RealidadesServico.nucleo();
        UUID u = uuid(uuid);
        return n == null || u == null ? "" : n.preferenciaCena(u);
    }

    /**
     * The player's `LABORATORIO` tab is refreshed only after the core accepts the new scene
     * preference; a refused preference returns false with no refresh.
     */
    public static boolean preferirCena(String uuid, String cenaId) {
        Nucleo n = RealidadesServico.nucleo();
        UUID u = uuid(uuid);
        if (n == null || u == null || !n.preferirCena(u, cenaId)) return false;
        n.tela(u, Aba.LABORATORIO, false);
        return true;
    }

    /**
     * Returns 0 when the core is not running or the id does not resolve; otherwise it returns
     * whatever the core grants for this source key, cap and reason.
     */
    public static int fonteExterna(String uuid, String chave, int teto, String motivo) {
        Nucleo n = RealidadesServico.nucleo();
        UUID u = uuid(uuid);
        return n == null || u == null ? 0 : n.fonteExterna(u, chave, teto, motivo);
    }
}
