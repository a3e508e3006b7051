package com.dragonminez.champions.lutadivina.patamar2;

import com.dragonminez.common.config.LutaDivinaConfig;
import com.google.gson.JsonElement;

import java.util.function.BiPredicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * A cláusula do avanço da Corrente Juramentada: o alcance extra que o golpe {@code corrente_juramentada}
 * pede no catálogo, concedido no servidor e no cliente.
 */
public final class AlcanceII {

    /** Máximo de blocos que a cláusula adiciona ao alcance. */
    public static final double MAX = 3.0;

    /** O id do golpe que carrega a cláusula dentro do {@code golpes.json}. */
    public static final String CORRENTE_JURAMENTADA = "corrente_juramentada";

    /** Primeiro passo em que a cláusula vale. */
    static final int CLAUSULA_DE = 1;

    /** Último passo em que a cláusula vale. */
    static final int CLAUSULA_ATE = 3;

    private AlcanceII() {}

    /**
     * Os blocos que a cláusula pede, lidos da chave {@code avancoExtra} do bloco {@code motor} do golpe e
     * limitados entre 0 e {@link #MAX}. Ausente, não numérico ou não finito, vale 0.
     */
    public static double doCatalogo(GolpesII catalogo) {
        // A null catalog, or a catalog without this move, gives 0 instead of failing.
        GolpesII.Golpe corrente = catalogo == null ? null : catalogo.golpe(CORRENTE_JURAMENTADA);
        JsonElement valor = corrente == null || corrente.motor == null ? null : corrente.motor.get("avancoExtra");
        double blocos = valor != null && valor.isJsonPrimitive() && valor.getAsJsonPrimitive().isNumber()
                ? valor.getAsDouble() : 0.0;
        // This check comes before the clamp because Math.min and Math.max pass NaN through, so a
        // NaN would otherwise get past it. Examples: 5 gives 3.0 and -2 gives 0.0.
        if (!Double.isFinite(blocos)) return 0.0;
        return Math.max(0.0, Math.min(MAX, blocos));
    }

    // ─────────────────────────────────────────────────────────── do servidor

    /**
     * A cláusula no servidor: o alcance extra do catálogo quando a origem é um jogador, o alvo é outro e a
     * porta lógica concede alcance extra a esse par; senão 0.
     */
    public static double servidor(LivingEntity origem, LivingEntity alvo) {
        // Only a server player striking someone else qualifies, so striking oneself never gets
        // extra reach.
        if (!(origem instanceof ServerPlayer) || alvo == null || origem == alvo) return 0.0;
        if (!LutaDivinaII.golpesLigados(LutaDivinaConfig.atual())) return 0.0;
        // The gate only answers yes or no. The number of blocks always comes from the catalog,
        // never from the gate.
        return PortaLogicaII.alcanceFinalExtra(origem.m_20148_(), alvo.m_20148_()) > 0 ? doCatalogo(GolpesII.atual()) : 0.0;
    }

    /**
     * Se o estado descrito é a cláusula ativa: estado 0, passo entre {@link #CLAUSULA_DE} e
     * {@link #CLAUSULA_ATE}, alvo definido e igual ao esperado, e tempo restante positivo.
     */
    public static boolean ehClausula(int estado, int passo, int alvo, long restante, int alvoEsperado) {
        // Zero marks an unset target, so an expected target of 0 never matches.
        return estado == 0
                && passo >= CLAUSULA_DE && passo <= CLAUSULA_ATE
                && alvo != 0 && alvo == alvoEsperado
                && restante > 0L;
    }

    // ─────────────────────────────────────────────────────────── do cliente

    /** O gancho do cliente que decide se a cláusula vale; nasce sempre falso. */
    public static volatile BiPredicate<LivingEntity, Integer> clausulaCliente = (e, f) -> false;

    /**
     * A cláusula no cliente: quanto ela abre, ou 0. Qualquer falha devolve 0.
     */
    public static double cliente(LivingEntity entidade, int faixa) {
        try {
            // LinkageError is caught too, so a hook or class that fails to load on this side
            // yields 0 instead of propagating.
            if (entidade == null || !LutaDivinaII.golpesLigados(LutaDivinaConfig.atual())) return 0.0;
            if (!clausulaCliente.test(entidade, faixa)) return 0.0;
            return doCatalogo(GolpesII.atual());
        } catch (RuntimeException | LinkageError ignorada) {
            return 0.0;
        }
    }
}
