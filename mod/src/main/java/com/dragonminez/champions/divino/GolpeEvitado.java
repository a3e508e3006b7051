/*
 * Records a hit that a defense avoided, optionally with the hit itself. When the hit is unknown,
 * the constructor forces projetil to false and the age to 0, and the accessors fall back to OUTRO,
 * false and an empty skill name.
 */
package com.dragonminez.champions.divino;

import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.UUID;

public record GolpeEvitado(
        TipoDefesa defesa,
        UUID atacante,
        GolpeDivino golpe,
        boolean projetil,
        long haMs) {

    public GolpeEvitado {
        projetil = projetil && golpe != null;
        // A negative age clamps to 0.
        haMs = golpe == null ? 0L : Math.max(0L, haMs);
    }

    public boolean conhecido() {
        return golpe != null;
    }

    public TipoGolpe tipo() {
        return golpe == null ? TipoGolpe.OUTRO : golpe.tipo();
    }

    public boolean ki() {
        return golpe != null && golpe.ki();
    }

    public boolean forte() {
        return golpe != null && golpe.forte();
    }

    public String habilidade() {
        return golpe == null ? "" : golpe.habilidade();
    }
}
