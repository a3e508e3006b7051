/*
 * Copies each setting read here from a LutaDivinaConfig into the same-named static field of
 * DivinoMotor. The no-argument form passes LutaDivinaConfig.atual(), so DivinoMotor only sees a
 * config change after aplicar runs again.
 */
package com.dragonminez.champions.lutadivina;

import com.dragonminez.champions.armas.logica.DivinoMotor;
import com.dragonminez.common.config.LutaDivinaConfig;

/**
 * Copia os ajustes do {@link LutaDivinaConfig} para os campos estáticos do
 * {@link DivinoMotor}.
 */
public final class LutaDivinaMotor {
    private LutaDivinaMotor() {}

    /** Aplica o {@link LutaDivinaConfig} atual. */
    public static void aplicar() {
        aplicar(LutaDivinaConfig.atual());
    }

    /** Aplica a config dada; {@code null} usa uma config nova (padrões). */
    public static void aplicar(LutaDivinaConfig cfg) {
        // Null is swapped for a freshly built config, so every field gets that config's defaults
        // instead of failing on the first read.
        if (cfg == null) cfg = new LutaDivinaConfig();
        // Fields are assigned one at a time, so code reading DivinoMotor during this call may see
        // some new values alongside some old ones.
        DivinoMotor.voltaB = cfg.voltaB();
        DivinoMotor.ramosNoFinal = cfg.ramosNoFinal();
        DivinoMotor.ramosDirecao = cfg.ramosDirecao();
        DivinoMotor.contraAuto = cfg.contraAuto();
        DivinoMotor.paradaPeso = cfg.paradaPeso();
        DivinoMotor.recuoRecebido = cfg.recuoRecebido();
        DivinoMotor.posturaLimpo = cfg.posturaLimpo();
        DivinoMotor.semGuarda = cfg.semGuarda();
        DivinoMotor.correnteDoAr = cfg.correnteDoAr();
        DivinoMotor.paradaGuardaFracao =
                cfg.paradaGuardaFracao();
        DivinoMotor.ritmoDaFicha = cfg.ritmoDaFicha();
        DivinoMotor.escolas = cfg.escolas();
        DivinoMotor.marca       = cfg.marca();
        DivinoMotor.marcaMs     = cfg.marcaMs();
        DivinoMotor.marcaCirculoMs = cfg.marcaCirculoMs();
        DivinoMotor.armadura             = cfg.armadura();
        DivinoMotor.armaduraPvpMult      = cfg.armaduraPvpMult();
        DivinoMotor.armaduraEmpurraAtacante = cfg.armaduraEmpurraAtacante();
    }
}
