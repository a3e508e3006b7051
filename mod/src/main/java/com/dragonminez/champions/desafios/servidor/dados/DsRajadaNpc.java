package com.dragonminez.champions.desafios.servidor.dados;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

/**
 * A rajada do NPC, lida do bloco {@code rajadaNpc} do {@code geral.json}.
 */
public record DsRajadaNpc(
        boolean ativo,
        /** Bolinhas por disparo, de 1 a 5. */
        int bolinhasPorDisparo,
        /** O multiplicador do dano de cada bolinha sobre a base: {@code dano = base × multiplicadorDano}. */
        double multiplicadorDano,
        double escala, // de 0.5x a 2.5x; padrao 1.25x
        /** Quantas rajadas ao mesmo tempo. Zero nao limita. */
        int maxRajadasSimultaneas
) {

    /**
     * Balls per shot of the disabled ANTIGO.
     */
    public static final int BOLINHAS_ANTES = 5;

    /** A rajada desligada ({@code ativo = false} no arquivo). */
    public static final DsRajadaNpc ANTIGO = new DsRajadaNpc(false, BOLINHAS_ANTES, 1.0, 1.0, 0);

    /** O padrao ligado, lido de um {@code geral.json} vazio. */
    public static final DsRajadaNpc PADRAO = de(new JsonObject());

    public static DsRajadaNpc de(JsonObject geral) {
        JsonObject r = DsJson.obj(geral, "rajadaNpc");
        // Off returns ANTIGO: 5 balls, multiplier 1.0, scale 1.0 and no limit. On with an empty
        // file: 1 ball, 1.0, 1.25 and a limit of 3.
        if (!DsJson.b(r, "ativo", true)) return ANTIGO;
        double mult = DsJson.faixa(DsJson.d(r, "multiplicadorDano", 1.0), 0.0, 10.0);
        double escala = DsJson.faixa(DsJson.d(r, "escala", 1.25), 0.5, 2.5);
        return new DsRajadaNpc(true,
                DsJson.faixa(DsJson.i(r, "bolinhasPorDisparo", 1), 1, 5),
                mult,
                escala,
                DsJson.faixa(DsJson.i(r, "maxRajadasSimultaneas", 3), 0, 64));
    }

    /** O dano de um disparo inteiro, em multiplos da base. */
    public double danoPorDisparo() {
        // E.g. 3 balls at 0.5 give 1.5 times the base.
        return bolinhasPorDisparo * multiplicadorDano;
    }

    /**
     * O dano de uma bolinha a partir da base: {@code base × multiplicadorDano}.
     * Base nula, zero ou negativa vira dano zero.
     */
    public BigDecimal danoDaBolinha(BigDecimal base) {
        if (base == null || base.signum() <= 0) return BigDecimal.ZERO;
        return base.multiply(BigDecimal.valueOf(multiplicadorDano));
    }

    /** Se ha limite de rajadas simultaneas. */
    public boolean limitaVez() {
        // ANTIGO never limits, since ativo is false there.
        return ativo && maxRajadasSimultaneas > 0;
    }
}
