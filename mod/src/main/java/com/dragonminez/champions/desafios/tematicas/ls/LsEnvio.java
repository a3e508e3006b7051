package com.dragonminez.champions.desafios.tematicas.ls;

import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.rede.DsCueS2C;
import com.dragonminez.champions.desafios.rede.DsRede;
import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.dragonminez.champions.desafios.servidor.dados.DsLastStandDef;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.google.gson.JsonObject;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Ponte de envio das temáticas do LS: cues, leitura de blocos do retrato e
 * utilitários de posição.
 */
public final class LsEnvio {

    /**
     * Kill-switch ({@code -Ddragonminez.desafios.tematicasLs=false}) — default LIGADO.
     */
    public static final String PROP_DESLIGA = "dragonminez.desafios.tematicasLs";

    private LsEnvio() {
    }

    /** As temáticas estão ligadas? */
    public static boolean ligadas() {
        String valor = System.getProperty(PROP_DESLIGA);
        // Only the word "false" (any case, spaces allowed) turns the mechanics off. Unset, blank,
        // "0" or "no" all leave them on.
        return valor == null || valor.isBlank() || !"false".equalsIgnoreCase(valor.trim());
    }

    /** Broadcast do cue à instância da corrida. */
    public static void cue(@Nullable DsCorrida corrida, @Nullable DsCue cue) {
        // Silent no-op when there is no run, cue, level or server to send through.
        if (corrida == null || cue == null || corrida.nivel() == null
                || corrida.nivel().m_7654_() == null) return;
        DsRede.paraInstancia(new DsCueS2C(cue), corrida.nivel().m_7654_(), corrida.instancia());
    }

    /**
     * Cue da sala atual; sem sala atual, cai no broadcast da instância.
     */
    public static void cueDaSala(@Nullable DsCorrida corrida, @Nullable DsCue cue) {
        // The current room takes priority. With no room, or a null cue, this falls back to cue(),
        // which drops a null cue.
        SalaCtx sala = corrida == null ? null : corrida.salaAtual();
        if (sala != null && cue != null) {
            sala.cue(cue);
            return;
        }
        cue(corrida, cue);
    }

    /** Construtor de cue do LS (tipo preenchido). */
    public static DsCue.Construtor de(String key) {
        return DsCue.de(LsCues.TIPO, key);
    }

    /**
     * Bloco do last stand da arena da corrida; vazio sem corrida, em rift ou
     * sem definição.
     */
    public static JsonObject blocoArena(@Nullable DsCorrida corrida, String bloco) {
        // Rift runs never read the arena's last stand. Every missing case returns a fresh empty
        // object, never null.
        if (corrida == null || corrida.rift()) return new JsonObject();
        DsLastStandDef ls = corrida.retrato().lastStand(corrida.arena());
        return ls == null ? new JsonObject() : DsJson.obj(ls.bruto(), bloco);
    }

    /** Bloco de um chefe no retrato da corrida; vazio se ausente. */
    public static JsonObject blocoChefe(@Nullable DsCorrida corrida, String tipoChefe, String bloco) {
        if (corrida == null) return new JsonObject();
        JsonObject chefe = corrida.retrato().chefe(tipoChefe);
        return chefe == null ? new JsonObject() : DsJson.obj(chefe, bloco);
    }

    /** Arredonda para 2 casas. */
    public static double r2(double v) {
        // Rounds half up via Math.round, e.g. 2.678 gives 2.68 and 3.14159 gives 3.14.
        return Math.round(v * 100.0) / 100.0;
    }

    /**
     * Ponto do corpo por fração de altura (pé = 0, topo = 1).
     */
    public static Vec3 altura(Entity entidade, double frac) {
        // frac scales the entity height without clamping, e.g. height 1.8 and frac 0.5 gives a
        // point 0.9 above the feet.
        return entidade.m_20182_().m_82520_(0.0, entidade.m_20206_() * frac, 0.0);
    }
}
