package com.dragonminez.champions.natal.show.servidor;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.luta.CaidoRegras;
import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.bosses.luta.ExtensaoCaido;
import com.dragonminez.champions.natal.show.comum.NsCombateConfig;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A extensão do {@link EstadoCaido} para o show: quem cai levanta por um participante que o
 * resgate ou ao fim do prazo, com vida, proteção e raios vindos do {@link NsCombateConfig}.
 */
public final class NsCaidoShow implements ExtensaoCaido {

    private NsCaidoShow() {
    }

    public static final NsCaidoShow EXT = new NsCaidoShow();

    /** Quem está caído pelo show. */
    static final Set<UUID> CAIDOS = ConcurrentHashMap.newKeySet();
    /** Quantos caídos cada jogador levantou no show. */
    static final Map<UUID, Integer> RESGATES = new ConcurrentHashMap<>();
    /** A fila do levanta-geral: uuid → motivo. */
    static final Map<UUID, String> FILA = new LinkedHashMap<>();

    static NsCombateConfig c() {
        return NatalShowServico.cfg().combate;
    }

    /**
     * Fração da vida ({@code current/max}): pelo HP exato quando gerenciado; senão, pela vida
     * do MC.
     */
    public static double fracao(ServerPlayer sp) {
        try {
            if (ChampionsExactHealthService.isManaged(sp)) {
                BigDecimal max = ChampionsExactHealthService.maximum(sp);
                BigDecimal atual = ChampionsExactHealthService.current(sp);
                // A missing or non-positive maximum, or an error thrown here, falls through to
                // m_21233_/m_21223_.
                if (max != null && atual != null && max.signum() > 0) {
                    return Math.max(0.0, Math.min(1.0, atual.divide(max, MathContext.DECIMAL64).doubleValue()));
                }
            }
        } catch (RuntimeException ignorado) {
        }
        float max = sp.m_21233_();
        // A maximum of zero or less counts as full life (1.0). For example, 5 of 20 gives 0.25.
        return max <= 0 ? 1.0 : Math.max(0.0F, Math.min(1.0F, sp.m_21223_() / max));
    }

    /** Põe a vida na fração {@code proporcao} do máximo (mín. 1). */
    public static void porFracao(ServerPlayer sp, double proporcao) {
        // The fraction is clamped to [0.01, 1]. For example, 0 becomes 0.01.
        double p = Math.max(0.01, Math.min(1.0, proporcao));
        try {
            if (ChampionsExactHealthService.isManaged(sp)) {
                BigDecimal max = ChampionsExactHealthService.maximum(sp);
                if (max != null && max.signum() > 0
                        && ChampionsExactHealthService.setCurrentSilently(sp,
                        max.multiply(BigDecimal.valueOf(p)).max(BigDecimal.ONE))) {
                    ChampionsExactHealthService.syncTo(sp, sp);
                }
            }
        } catch (RuntimeException ignorado) {
        }
        // Always runs, even after the exact path. For example, a maximum of 20 at 0.3 gives 6.0,
        // and 20 at 0.01 gives 1.0 rather than 0.2.
        sp.m_21153_(Math.max(1.0F, (float) (sp.m_21233_() * p)));
    }

    /** Manda ao próprio jogador um pacote de dano; falhas são ignoradas. */
    static void sentiu(ServerPlayer sp) {
        try {
            sp.f_8906_.m_9829_(new ClientboundDamageEventPacket(sp, sp.m_269291_().m_269264_()));
        } catch (RuntimeException | LinkageError ignorado) {
        }
    }

    /** Derruba o jogador; false se ele não pôde cair. */
    static boolean derrubar(ServerPlayer sp, long esperaMs) {
        if (sp == null || sp.m_9232_() || sp.m_5833_() || sp.m_7500_()) {
            return false;
        }
        // A player who is already down is not dropped again, so their wait is not restarted.
        if (EstadoCaido.caido(sp)) {
            return false;
        }
        // Life is lowered before cair is called.
        porFracao(sp, c().vidaCaido);
        // The wait is at least 5000 ms and otherwise at most caidoMaxMs. For example, 2000 becomes
        // 5000, and 60000 with caidoMaxMs 30000 becomes 30000. If caidoMaxMs is under 5000, the
        // result is still 5000.
        long espera = Math.max(5000L, Math.min(c().caidoMaxMs, esperaMs));
        if (!EstadoCaido.cair(sp, EXT, espera)) {
            return false;
        }
        CAIDOS.add(sp.m_20148_());
        // A fresh fall drops any queue entry left from before.
        FILA.remove(sp.m_20148_());
        return true;
    }

    /** Levanta quem está caído pelo show; false = não estava caído. */
    static boolean levantar(ServerPlayer sp, String motivo) {
        if (sp == null) {
            return false;
        }
        // The queue entry is removed even when the player turns out not to be down, so it does not
        // linger.
        FILA.remove(sp.m_20148_());
        // Only players this class dropped get life and protection here.
        if (!CAIDOS.remove(sp.m_20148_())) {
            return false;
        }
        if (EstadoCaido.caido(sp)) {
            EstadoCaido.limpar(sp);
        }
        porFracao(sp, c().vidaLevantar);
        EstadoCaido.proteger(sp, c().protecaoMs);
        NsCombateServico.avisarLevantou(sp, motivo, null);
        return true;
    }

    /** Levanta todos os caídos de uma vez; devolve quantos levantaram. */
    static int levantarTodos(MinecraftServer server, String motivo) {
        if (CAIDOS.isEmpty()) {
            FILA.clear();
            return 0;
        }
        int feito = 0;
        // Iterates over a copy because levantar removes entries from CAIDOS.
        for (UUID id : new ArrayList<>(CAIDOS)) {
            ServerPlayer sp = server == null ? null : server.m_6846_().m_11259_(id);
            // A player who is offline is dropped from CAIDOS without being counted.
            if (sp == null) {
                CAIDOS.remove(id);
                continue;
            }
            try {
                if (levantar(sp, motivo)) {
                    feito++;
                }
            } catch (RuntimeException | LinkageError erro) {
                // A failing player is dropped from CAIDOS, so it is not retried on every call.
                CAIDOS.remove(id);
                NatalShowServico.LOG.warn("[NatalShow] combate: levantar {} falhou: {}", id, erro.toString());
            }
        }
        FILA.clear();
        if (feito > 0) {
            NatalShowServico.LOG.info("[NatalShow] combate: {} caído(s) levantaram ({})", feito, motivo);
        }
        return feito;
    }

    /**
     * Põe todos os caídos na fila e levanta até {@code porOnda} agora; o resto sai por
     * {@link #drenar}.
     */
    static void levantarEmOndas(MinecraftServer server, String motivo, int porOnda) {
        if (CAIDOS.isEmpty()) {
            return;
        }
        for (UUID id : CAIDOS) {
            // putIfAbsent keeps the reason of a player already in the queue.
            FILA.putIfAbsent(id, motivo);
        }
        drenar(server, porOnda);
    }

    /** Levanta até {@code limite} da fila; devolve quantos levantaram. */
    static int drenar(MinecraftServer server, int limite) {
        if (FILA.isEmpty()) {
            return 0;
        }
        int feito = 0;
        for (var entrada : new ArrayList<>(FILA.entrySet())) {
            // Only successful raises count toward the limit, and a limit of 0 or less raises no
            // one. For example, 10 queued with a limit of 3 raises 3 now and leaves 7.
            if (feito >= limite) {
                break;
            }
            // The entry leaves the queue before levantar runs, so an entry that throws is not
            // tried again.
            FILA.remove(entrada.getKey());
            ServerPlayer sp = server == null ? null : server.m_6846_().m_11259_(entrada.getKey());
            if (sp == null) {
                CAIDOS.remove(entrada.getKey());
                continue;
            }
            try {
                if (levantar(sp, entrada.getValue())) {
                    feito++;
                }
            } catch (RuntimeException | LinkageError erro) {
                CAIDOS.remove(entrada.getKey());
            }
        }
        return feito;
    }

    static boolean vazio() {
        return CAIDOS.isEmpty();
    }

    /** Tira quem saiu do servidor ou não está mais caído. */
    static void podar(MinecraftServer server) {
        if (CAIDOS.isEmpty() || server == null) {
            return;
        }
        // Drops ids whose player is offline or no longer down by EstadoCaido, along with their
        // queue entries.
        CAIDOS.removeIf(id -> {
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            boolean sumiu = sp == null || !EstadoCaido.caido(sp);
            if (sumiu) {
                FILA.remove(id);
            }
            return sumiu;
        });
    }

    static void esquecer() {
        CAIDOS.clear();
        // This also clears the rescue counts, unlike levantarTodos.
        RESGATES.clear();
        FILA.clear();
    }

    // ===== ExtensaoCaido =====

    @Override
    public boolean podeLevantar(ServerPlayer caido, ServerPlayer resgatador) {
        // Só levanta quem participa do combate e não é espectador.
        return caido != null && !caido.m_5833_() && NsCombateServico.participantes.contains(caido.m_20148_());
    }

    @Override
    public void aoTerminar(ServerPlayer caido) {
        // O prazo acabou sem resgate: volta com a vida de levantar e fica protegido.
        CAIDOS.remove(caido.m_20148_());
        FILA.remove(caido.m_20148_());
        porFracao(caido, c().vidaLevantar);
        EstadoCaido.proteger(caido, c().protecaoMs);
        NsCombateServico.avisarLevantou(caido, "prazo", null);
    }

    @Override
    public void aoLevantar(ServerPlayer resgatador, ServerPlayer caido) {
        CAIDOS.remove(caido.m_20148_());
        FILA.remove(caido.m_20148_());
        // The returned count includes this rescue, so a player's first rescue gives 1. Without a
        // rescuer, nothing is counted.
        int resgates = resgatador == null ? 0
                : RESGATES.merge(resgatador.m_20148_(), 1, Integer::sum);
        NsCombateServico.avisarLevantou(caido, "aliado", resgatador);
        if (resgatador != null) {
            NsCombateServico.avisarResgate(resgatador, caido, resgates);
        }
    }

    @Override
    public boolean deOutroDiretor() {
        return true;
    }

    @Override
    public CaidoRegras.Ajustes ajustes(CaidoRegras.Ajustes igualAosOutros) {
        // A tecla só vale com a chave de bosses ligada; em erro, fica desligada.
        boolean tecla;
        try {
            tecla = BossesChave.ligada();
        } catch (RuntimeException | LinkageError erro) {
            // Any error while reading the key counts as the key being off.
            tecla = false;
        }
        return ajustesDe(c(), igualAosOutros, tecla);
    }

    /** Os ajustes da queda no show: prazos, vida e raios da config; o resto vem de {@code base}. */
    public static CaidoRegras.Ajustes ajustesDe(NsCombateConfig cfg, CaidoRegras.Ajustes base,
                                                boolean tecla) {
        CaidoRegras.Ajustes aj = new CaidoRegras.Ajustes();
        CaidoRegras.Ajustes padrao = base == null ? new CaidoRegras.Ajustes() : base;
        // Both prazos come from caidoMaxMs; only quedaDaEspera and passoMaxMs are taken from base.
        aj.caidoMs = cfg.caidoMaxMs;
        aj.esperaMs = cfg.caidoMaxMs;
        aj.quedaDaEspera = padrao.quedaDaEspera;
        aj.passoMaxMs = padrao.passoMaxMs;
        aj.levantarMs = cfg.levantarMs;
        aj.protecaoMs = cfg.protecaoMs;
        aj.raioLevantar = cfg.levantarRaio;
        aj.vidaLevantar = cfg.vidaLevantar;
        // vidaBorda follows vidaLevantar, not a value of its own.
        aj.vidaBorda = cfg.vidaLevantar;
        aj.vidaCaido = cfg.vidaCaido;
        aj.tecla = tecla;
        aj.shift = switch (cfg.levantarShift.toLowerCase(Locale.ROOT)) {
            case "sempre" -> CaidoRegras.Shift.SEMPRE;
            case "nunca" -> CaidoRegras.Shift.NUNCA;
            // Any value other than "sempre" or "nunca", compared without letter case, means CHAO.
            default -> CaidoRegras.Shift.CHAO;
        };
        // Sem a tecla, o shift vale sempre.
        if (!tecla) {
            aj.shift = CaidoRegras.Shift.SEMPRE;
        }
        aj.umPorVez = true;
        // folgaMs never goes below 400, even if base has less.
        aj.folgaMs = Math.max(padrao.folgaMs, 400L);
        aj.fixoNoAr = false;
        aj.avisos = true;
        aj.raioAviso = cfg.avisoRaio;
        return aj;
    }
}
