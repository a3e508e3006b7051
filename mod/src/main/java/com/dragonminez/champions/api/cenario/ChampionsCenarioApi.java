/*
 * Server-side entry points for scenario settings. Each mutator normalises the id with
 * CenarioDef.idValido and checks its own argument. It then uses conferir to require a non-empty,
 * registered id and a server before delegating to CenarioApiPonte. Results are string codes, where
 * an empty string means success and "valor_invalido", "fora_da_thread", "jogador_offline" or
 * DESCONHECIDO mean failure. The read-only queries return empty values instead of codes when
 * ApiServidor.naThread is false.
 */
package com.dragonminez.champions.api.cenario;

import com.dragonminez.champions.api.comum.ApiServidor;
import com.dragonminez.champions.cenario.comum.CenarioDef;
import com.dragonminez.champions.cenario.servidor.CenarioApiPonte;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ChampionsCenarioApi {

    /**
     * Returned when the id normalises to empty or CenarioApiPonte does not know it.
     */
    public static final String DESCONHECIDO = "cenario_desconhecido";

    private ChampionsCenarioApi() {}

    public static int versao() { return 1; }

    public static List<String> ids() {
        return ApiServidor.naThread() ? CenarioApiPonte.ids() : List.of();
    }

    public static boolean ligadoGeral() {
        return ApiServidor.naThread() && CenarioApiPonte.geral();
    }

    /**
     * Empty when the id normalises to empty or the call is not on the server thread.
     */
    public static String estadoJson(String id) {
        String i = CenarioDef.idValido(id);
        return i.isEmpty() || !ApiServidor.naThread() ? "" : CenarioApiPonte.estadoJson(i);
    }

    public static String ligarGeral(boolean ligado) {
        MinecraftServer s = ApiServidor.servidor();
        if (s == null) return "fora_da_thread";
        CenarioApiPonte.ligarGeral(s, ligado);
        return "";
    }

    public static String ligar(String id, boolean ligado) {
        String i = CenarioDef.idValido(id);
        MinecraftServer s = ApiServidor.servidor();
        String e = conferir(i, s); if (!e.isEmpty()) return e;
        CenarioApiPonte.ligar(s, i, ligado);
        return "";
    }

    /**
     * Marks the player's current block position, so the coordinates are whole numbers, tagged with
     * the player's dimension id as a string.
     */
    public static String marcarAqui(String id, String jogador) {
        String i = CenarioDef.idValido(id);
        MinecraftServer s = ApiServidor.servidor();
        String e = conferir(i, s); if (!e.isEmpty()) return e;
        ServerPlayer sp = ApiServidor.jogador(jogador);
        if (sp == null) return "jogador_offline";
        BlockPos p = sp.m_20183_();
        CenarioApiPonte.marcar(s, i, sp.m_284548_().m_46472_().m_135782_().toString(), p.m_123341_(), p.m_123342_(), p.m_123343_());
        return "";
    }

    /**
     * The dimension must look like a namespaced id such as "minecraft:overworld". x and z are
     * limited by coord to ±30,000,000 and y to -2048..4096. This check runs before conferir, so a
     * bad value reports valor_invalido even for an unknown id.
     */
    public static String marcar(String id, String dimensao, double x, double y, double z) {
        String i = CenarioDef.idValido(id);
        if (dimensao == null || !dimensao.trim().matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || !coord(x) || !coord(z) || !Double.isFinite(y) || y < -2048d || y > 4096d)
            return "valor_invalido";
        MinecraftServer s = ApiServidor.servidor();
        String e = conferir(i, s); if (!e.isEmpty()) return e;
        CenarioApiPonte.marcar(s, i, dimensao.trim(), x, y, z);
        return "";
    }

    public static String desmarcar(String id) {
        String i = CenarioDef.idValido(id);
        MinecraftServer s = ApiServidor.servidor();
        String e = conferir(i, s); if (!e.isEmpty()) return e;
        CenarioApiPonte.desmarcar(s, i);
        return "";
    }

    public static String giro(String id, int graus) {
        // Only 0, 90, 180 and 270 pass: 45 fails the modulo check and 360 exceeds 270.
        if (graus < 0 || graus > 270 || graus % 90 != 0) return "valor_invalido";
        String i = CenarioDef.idValido(id);
        MinecraftServer s = ApiServidor.servidor();
        String e = conferir(i, s); if (!e.isEmpty()) return e;
        CenarioApiPonte.giro(s, i, graus);
        return "";
    }

    public static String raio(String id, double raio) {
        // Accepts 16 to 1024 inclusive; isFinite rejects NaN, which would otherwise slip past both
        // comparisons because comparisons with NaN are false.
        if (!Double.isFinite(raio) || raio < 16d || raio > 1024d) return "valor_invalido";
        String i = CenarioDef.idValido(id);
        MinecraftServer s = ApiServidor.servidor();
        String e = conferir(i, s); if (!e.isEmpty()) return e;
        CenarioApiPonte.raio(s, i, raio);
        return "";
    }

    public static String alcanceEfeitos(String id, double distancia) {
        if (!Double.isFinite(distancia) || distancia < 8d || distancia > 512d) return "valor_invalido";
        String i = CenarioDef.idValido(id);
        MinecraftServer s = ApiServidor.servidor();
        String e = conferir(i, s); if (!e.isEmpty()) return e;
        CenarioApiPonte.alcanceEfeitos(s, i, distancia);
        return "";
    }

    public static String tema(String id, String praiaOuBiomaDestino) {
        // A null theme becomes "" and is forwarded unchecked. Other text is trimmed and lowercased
        // with Locale.ROOT, so " Praia " becomes "praia", and must then be 1 to 64 characters from
        // the allowed set.
        String t = praiaOuBiomaDestino == null ? "" : praiaOuBiomaDestino.trim().toLowerCase(Locale.ROOT);
        if (!t.isEmpty() && !t.matches("[a-z0-9_:.@,;-]{1,64}")) return "valor_invalido";
        String i = CenarioDef.idValido(id);
        MinecraftServer s = ApiServidor.servidor();
        String e = conferir(i, s); if (!e.isEmpty()) return e;
        CenarioApiPonte.tema(s, i, t);
        return "";
    }

    public static String recarregar() {
        MinecraftServer s = ApiServidor.servidor();
        if (s == null) return "fora_da_thread";
        CenarioApiPonte.recarregar(s);
        return "";
    }

    /**
     * The checks run in order: an empty id gives DESCONHECIDO even without a server, and a
     * non-empty id gives fora_da_thread before its registration is checked.
     */
    private static String conferir(String id, MinecraftServer s) {
        if (id.isEmpty()) return DESCONHECIDO;
        if (s == null) return "fora_da_thread";
        return CenarioApiPonte.existe(id) ? "" : DESCONHECIDO;
    }

    /**
     * Rejects NaN, infinities and magnitudes above 30,000,000.
     */
    private static boolean coord(double v) {
        return Double.isFinite(v) && Math.abs(v) <= 30_000_000d;
    }
}
