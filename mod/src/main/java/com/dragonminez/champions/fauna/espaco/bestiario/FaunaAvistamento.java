package com.dragonminez.champions.fauna.espaco.bestiario;

import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ciclo do portão de avistamento: candidatos são propostos por jogador e
 * chave; quem enxerga a caixa por tempo suficiente confirma, e candidato sem
 * renovação ou sem caixa morre sem confirmar nada.
 */
public final class FaunaAvistamento {

    private FaunaAvistamento() {}

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/FaunaEspaco");

    public static final String SECAO = "avistamento";
    public static final String CHAVE = "avistamentoExigeVisao";
    public static final boolean EXIGE_PADRAO = true;
    public static final double RAIO = 48.0;
    public static final double RAIO_COLOSSO = 96.0;
    public static final double FOV = 90.0;
    public static final double MARGEM = 10.0;
    public static final int TICKS_MINIMOS = 20;
    public static final int CHECAR_TICKS = 4;

    /** Sem renovação dentro deste prazo o candidato morre. */
    static final long VALIDADE_MS = 5000L;

    /** Candidato proposto, aguardando visão contínua. */
    private static final class Pendente {
        Supplier<double[]> caixa;  // caixa null = entidade sumiu: morre
        double raio;
        Runnable confirmar;
        long renovadoMs;
        final AvistamentoRegra.Contador contador = new AvistamentoRegra.Contador();
    }

    /**
     * Keyed by player UUID, then by key, so a player holds at most one candidate per key.
     */
    private static final Map<UUID, Map<String, Pendente>> PENDENTES = new HashMap<>();

    /**
     * Steps accumulate across calls until checar_ticks is reached. The counter is shared by every
     * level passed to tique.
     */
    private static int acumulado;
    /**
     * Starts at 0, so the first confirmation failure is always logged.
     */
    private static long avisouMs;

    /** Toggle vivo: lê a seção e, se ausente, a raiz da config. */
    public static boolean exigeVisao() {
        JsonElement e = FaunaEspacoConfig.secao(SECAO).get(CHAVE);
        if (e == null) e = FaunaEspacoConfig.raiz().get(CHAVE);
        // A missing, non-primitive or non-boolean value falls back to EXIGE_PADRAO (true). The
        // section value takes precedence over the root.
        return e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()
                ? EXIGE_PADRAO : e.getAsBoolean();
    }

    /** Raio de confirmação geral. Lido a cada chamada. */
    public static double raio() { return FaunaEspacoConfig.numero(SECAO, "raio", RAIO); }

    /** Raio maior para colossos. */
    public static double raioColosso() { return FaunaEspacoConfig.numero(SECAO, "raio_colosso", RAIO_COLOSSO); }

    public static JsonObject padraoSecao() {
        JsonObject j = new JsonObject();
        j.addProperty(CHAVE, EXIGE_PADRAO);
        j.addProperty("raio", RAIO);
        j.addProperty("raio_colosso", RAIO_COLOSSO);
        j.addProperty("fov_graus", FOV);
        j.addProperty("margem_graus", MARGEM);
        j.addProperty("ticks_minimos", TICKS_MINIMOS);
        j.addProperty("checar_ticks", CHECAR_TICKS);
        return j;
    }

    public static void validar(JsonObject s, List<String> erros) {
        JsonElement k = s.get(CHAVE);
        if (k != null && (!k.isJsonPrimitive() || !k.getAsJsonPrimitive().isBoolean()))
            erros.add(SECAO + "." + CHAVE + ": precisa ser true ou false");
        // Missing keys are not errors; only keys that are present get range-checked.
        faixa(s, "raio", 1, 512, erros);
        faixa(s, "raio_colosso", 1, 4096, erros);
        faixa(s, "fov_graus", 10, 360, erros);
        faixa(s, "margem_graus", 0, 90, erros);
        faixa(s, "ticks_minimos", 1, 1200, erros);
        faixa(s, "checar_ticks", 1, 40, erros);
    }

    private static void faixa(JsonObject s, String c, double min, double max, List<String> erros) {
        JsonElement e = s.get(c);
        if (e == null) return;
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            erros.add(SECAO + "." + c + ": precisa ser número");
            return;
        }
        double d = e.getAsDouble();
        // The comparisons are negated so that NaN fails both of them and is reported.
        if (!(d >= min) || !(d <= max)) erros.add(SECAO + "." + c + " = " + d + ": fora de " + min + " a " + max);
    }

    /**
     * Propõe (ou renova) um candidato para o jogador sob a chave. {@code caixa}
     * supre a caixa a checar; {@code confirmar} roda quando a visão se confirma.
     * Qualquer argumento nulo é ignorado.
     */
    public static void propor(ServerPlayer jogador, String chave, Supplier<double[]> caixa,
                              double raio, Runnable confirmar) {
        if (jogador == null || chave == null || caixa == null || confirmar == null) return;
        // Renewal reuses the existing Pendente and keeps its contador, so visible time keeps
        // accumulating across proposals. Only caixa, raio, confirmar and the timestamp are
        // replaced.
        Pendente p = PENDENTES.computeIfAbsent(jogador.m_20148_(), k -> new HashMap<>())
                .computeIfAbsent(chave, k -> new Pendente());
        p.caixa = caixa;
        p.raio = raio;
        p.confirmar = confirmar;
        // Wall-clock time, which tique compares against VALIDADE_MS.
        p.renovadoMs = System.currentTimeMillis();
    }

    /** Os candidatos desse jogador morrem sem confirmar nada. */
    public static void esquecer(UUID jogador) {
        // An unknown UUID is a no-op.
        PENDENTES.remove(jogador);
    }

    /** Abandona todos os candidatos e zera o acumulado de ticks. */
    public static void esquecerTodos() {
        PENDENTES.clear();
        acumulado = 0;
    }

    public static int pendentes() {
        int n = 0;
        for (Map<String, Pendente> m : PENDENTES.values()) n += m.size();
        return n;
    }

    /** Acumula passos e, a cada {@code checar_ticks}, checa a visão de cada
     *  candidato dos jogadores neste nível. */
    public static void tique(ServerLevel nivel, int passos) {
        // Nothing accumulates while there are no candidates, or when passos is zero or negative.
        if (PENDENTES.isEmpty() || passos <= 0) return;
        acumulado += passos;
        // A config value below 1 acts as 1. With one step per call and the default of 4, checks
        // run on every fourth call.
        int cada = (int) Math.max(1, FaunaEspacoConfig.inteiro(SECAO, "checar_ticks", CHECAR_TICKS));
        if (acumulado < cada) return;
        // The whole accumulated count goes to each contador. With checar_ticks 4 and ticks_minimos
        // 20, a candidate confirms on the fifth consecutive visible check.
        int dt = acumulado;
        acumulado = 0;

        double fov = FaunaEspacoConfig.numero(SECAO, "fov_graus", FOV);
        double margem = FaunaEspacoConfig.numero(SECAO, "margem_graus", MARGEM);
        // This value is not clamped here; the contador treats anything below 1 as 1.
        int minimo = (int) FaunaEspacoConfig.inteiro(SECAO, "ticks_minimos", TICKS_MINIMOS);
        long agora = System.currentTimeMillis();
        // One occlusion function is built per check and reused for every candidate on this level.
        AvistamentoRegra.Oclusao oclusao = oclusao(nivel);

        Iterator<Map.Entry<UUID, Map<String, Pendente>>> it = PENDENTES.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer p = nivel.m_7654_() == null ? null
                    : nivel.m_7654_().m_6846_().m_11259_(e.getKey());
            if (p == null || !p.m_6084_() || p.m_5833_() || p.m_284548_() != nivel) {
                it.remove();   // saiu/morreu/espectador/outro nível: os candidatos dele morrem
                continue;
            }
            Vec3 olho = p.m_146892_();
            Vec3 olhar = p.m_20252_(1.0F);
            var ip = e.getValue().entrySet().iterator();
            while (ip.hasNext()) {
                Pendente pe = ip.next().getValue();
                double[] caixa;
                try {
                    caixa = pe.caixa.get();
                } catch (RuntimeException x) {
                    caixa = null;
                }
                // Expiry is checked only here, so a stale candidate stays until the next check for
                // its player.
                if (caixa == null || agora - pe.renovadoMs > VALIDADE_MS) {
                    ip.remove();   // sem caixa ou sem renovação: morre SEM confirmar nada
                    continue;
                }
                boolean visto = AvistamentoRegra.visivel(olho.f_82479_, olho.f_82480_, olho.f_82481_,
                        olhar.f_82479_, olhar.f_82480_, olhar.f_82481_,
                        caixa, pe.raio, fov, margem, oclusao);
                if (pe.contador.passo(visto, dt, minimo)) {
                    // The candidate is removed before confirmar runs. A confirm that throws is
                    // therefore not retried on later checks, and confirmar runs at most once per
                    // proposal cycle.
                    ip.remove();
                    try {
                        pe.confirmar.run();
                    } catch (RuntimeException | LinkageError x) {
                        // Falha ao confirmar não derruba o tique; o log é limitado a 1 por minuto.
                        if (agora - avisouMs > 60000L) {
                            avisouMs = agora;
                            LOG.error("[FaunaEspaco] avistamento: confirmar falhou (repete no máximo 1 vez por minuto)", x);
                        }
                    }
                }
            }
            // Empty player maps are dropped so that PENDENTES.isEmpty() can short-circuit later
            // calls.
            if (e.getValue().isEmpty()) it.remove();
        }
    }

    /** Oclusão pelo mundo: blocos que ocluem entre os pontos barram
     *  ({@code m_60815_}); os blocos do início e do fim são ignorados, assim
     *  como posições não carregadas. Amostra a cada 0,25 bloco. */
    static AvistamentoRegra.Oclusao oclusao(ServerLevel nivel) {
        return (ax, ay, az, bx, by, bz) -> {
            double dx = bx - ax, dy = by - ay, dz = bz - az;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Example: a 1-block segment gives n=4, with samples at t=0.25, 0.5 and 0.75.
            // Endpoints are never sampled, and a zero-length segment samples nothing and counts as
            // free.
            int n = (int) Math.ceil(len / 0.25);
            BlockPos inicio = BlockPos.m_274561_(ax, ay, az);
            BlockPos fim = BlockPos.m_274561_(bx, by, bz);
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            long ultimo = Long.MIN_VALUE;
            for (int i = 1; i < n; i++) {
                double t = (double) i / n;
                m.m_122169_(Math.floor(ax + dx * t), Math.floor(ay + dy * t), Math.floor(az + dz * t));
                long chave = m.m_121878_();
                // Consecutive samples that fall in the same block are checked only once.
                if (chave == ultimo) continue;
                ultimo = chave;
                // The blocks containing the two endpoints are skipped, so the block the eye or the
                // target sits in never hides the target.
                if (!m.equals(inicio) && !m.equals(fim)
                        && nivel.m_46805_(m) && nivel.m_8055_(m).m_60815_()) return false;
            }
            return true;
        };
    }
}
