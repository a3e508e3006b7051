package com.dragonminez.champions.combat.ultimate;

import com.dragonminez.champions.combat.ChampionsBattleMeterService;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.fight.ameaca.AmeacaRelogio;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.UltimatePvpConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Servico da ultimate PvP: lê a config e traduz a decisão de {@code UltimateRegras} em
 * comportamento do jogo — alvo da ultimate sob ameaça, motivo de recusa e recarga.
 *
 * @see UltimateRegras
 * @see UltimateCena
 */
public final class UltimatePvpServico {

    private UltimatePvpServico() {
    }

    /** Sentinela de "recusado" em {@link #alvoDaUltimate}. */
    public static final int RECUSADO = Integer.MIN_VALUE;

    /**
     * Rush ligado por padrão; desligado com {@code -Ddragonminez.champions.ultimateRush=false}.
     */
    public static final boolean RUSH = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.ultimateRush", "true"));

    /** rush ligado (flag) e a config não o desligou. */
    public static boolean rush() {
        // Both the JVM property and the config must allow rush.
        return RUSH && config().rushEnabled();
    }

    /** Motivo de recusa pendente de cada jogador até o encerramento do aperto ({@link #fimDoAperto}). */
    private static final Map<UUID, UltimateMotivo> MOTIVO = new HashMap<>();

    /** Config de PvP da ultimate. Sem config ou em falha, usa o default do objeto, nunca lança. */
    public static UltimatePvpConfig config() {
        try {
            UltimatePvpConfig c = ConfigManager.getCombatConfig().getUltimatePvp();
            // A missing config section gives a fresh default object on every call.
            return c == null ? new UltimatePvpConfig() : c;
        } catch (RuntimeException | LinkageError e) {
            return new UltimatePvpConfig();
        }
    }

    public static UltimateRegras.Config regras() {
        return UltimateRegras.Config.de(config().regras());
    }

    /** Multiplicador de dano PvP da ultimate na config de técnicas; 1.0 em falha. */
    public static double pvpMultiplier(String ultimateId) {
        try {
            return ConfigManager.getTechniqueConfig().getUltimatePvpDamageMultiplier(ultimateId);
        } catch (RuntimeException | LinkageError e) {
            return 1.0D;
        }
    }

    /**
     * Recarga da ultimate em ticks: a da config, ou 60 no criativo.
     */
    public static int recarga(boolean criativo) {
        // Creative mode always gets 60 ticks, whatever the config says.
        return criativo ? 60 : config().cooldownTicks();
    }

    /** Proteção de captura da config, em ticks do relógio da ameaça no PvP. */
    public static int protecaoCapturaReal(LivingEntity vitima) {
        // Returns the PvP value raw, in threat-clock ticks. protecaoCaptura below converts it to
        // server ticks. The PvE value is identical in both.
        return vitima instanceof Player ? config().captureProtectionPvpTicks() : config().captureProtectionPveTicks();
    }

    /**
     * Proteção de captura em ticks do servidor: no PvP convertida do relógio da ameaça.
     */
    public static int protecaoCaptura(LivingEntity vitima) {
        return vitima instanceof Player ? AmeacaRelogio.paraTicksDoServidor(config().captureProtectionPvpTicks())
                : config().captureProtectionPveTicks();
    }

    /** Política de fim de {@code UltimateRegras.politicaFim}. */
    public static String politica(String reason) {
        return UltimateRegras.politicaFim(reason);
    }

    /** Regista o motivo da recusa de {@code p} (idempotente — fica o PRIMEIRO, nunca sobrescreve). */
    public static void motivo(ServerPlayer p, UltimateMotivo motivo) {
        if (p == null || motivo == null) return;
        // putIfAbsent keeps the first reason of the press. Later reasons are dropped until the
        // entry is removed.
        MOTIVO.putIfAbsent(p.m_20148_(), motivo);
    }

    /**
     * Recusa imediata de {@code p}: descarta o motivo pendente e mostra a recusa.
     */
    public static void recusar(ServerPlayer p, UltimateMotivo motivo) {
        if (p == null || motivo == null) return;
        MOTIVO.remove(p.m_20148_());
        UltimateCena.recusa(p, motivo);
    }

    /**
     * Limpa o motivo pendente no início do aperto.
     */
    public static void inicioDoAperto(ServerPlayer p) {
        if (p == null) return;
        MOTIVO.remove(p.m_20148_());
    }

    /**
     * Entrega o motivo da recusa só se o aperto não foi aceito nem era preview. Sem motivo
     * registrado, a precedência é: região > recarga > barras > ocupado.
     */
    public static void fimDoAperto(ServerPlayer p, boolean aceito, boolean preview,
            int barras, boolean recarga, boolean regiaoLivre) {
        if (p == null) {
            return;
        }
        // Removed before checking aceito, so accepted or preview presses also clear the pending
        // reason.
        UltimateMotivo motivo = MOTIVO.remove(p.m_20148_());
        if (aceito || preview) {
            return;
        }
        if (motivo == null) {
            // Example: region free, no cooldown and 3 bars gives SEM_BARRA. From 5 bars on, with
            // the other checks passing, the result is OCUPADO.
            motivo = !regiaoLivre ? UltimateMotivo.REGIAO
                    : recarga ? UltimateMotivo.RECARGA
                    : barras < 5 ? UltimateMotivo.SEM_BARRA
                    : UltimateMotivo.OCUPADO;
        }
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.STATE,
                "ult recusa %s motivo=%s", p.m_7755_().getString(), motivo);
        UltimateCena.recusa(p, motivo);
    }

    /**
     * Alvo de uma ultimate declarada por {@code p}. Sem ameaça de ultimate contra ele, vale o alvo
     * pedido; sob ameaça, a resposta vai contra o atacante ou é recusada com {@link #RECUSADO}.
     */
    public static int alvoDaUltimate(ServerPlayer p, int alvoPedido) {
        UltimateDeclaracao d = UltimateDeclaracao.ameacaContra(p);
        if (d == null) {
            return alvoPedido; // não está sob ameaça de ultimate
        }
        LivingEntity atacante = d.atacante();
        // With no attacker, dot is 0.0.
        double dot = atacante == null ? 0.0
                : UltimateRegras.olhando(
                        new UltimateRegras.Vec(p.m_20154_().f_82479_, p.m_20154_().f_82480_, p.m_20154_().f_82481_),
                        new UltimateRegras.Vec(p.m_20185_(), p.m_20186_(), p.m_20189_()),
                        new UltimateRegras.Vec(atacante.m_20185_(), atacante.m_20186_(), atacante.m_20189_()));
        String motivo = UltimateRegras.motivoResposta(d.cfg(),
                d.emDeclaracao() ? "DECLARACAO" : d.fase(),
                ChampionsBattleMeterService.bars(p), true, dot);
        // A null attacker forces a refusal even when the rules allow a response, so the return
        // below always has an attacker.
        if (motivo == null && atacante == null) {
            // sem atacante não há alvo para responder.
            motivo = "FORA_DA_JANELA";
        }
        if (motivo != null) {
            // Refusal here clears any pending reason and shows this reason at once, not at
            // fimDoAperto.
            recusar(p, UltimateMotivo.de(motivo));
            return RECUSADO;
        }
        // responde contra o atacante da ameaça.
        return atacante.m_19879_();
    }

}
