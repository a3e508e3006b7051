/*
 * Holds the run settings as public mutable fields with their defaults. normalizar repairs values
 * set by commands or loaded from elsewhere by clamping each one into a fixed range. A value that
 * is not finite falls back to its default. ligado decides whether the run feature is on for a
 * given server config.
 */
package com.dragonminez.champions.colheita.amanhecer.v4;

import java.util.Locale;

public final class AmV4CorridaConfig {

    public boolean ativo = true;

    public String dificuldade = "normal";

    public double perfeitoMs = 60;

    public double bomMs = 130;

    public double extraQuadro = 1;

    public boolean marchaCorre = true;

    public boolean calibragemAuto = true;

    public double calibragemPasso = 0.08;

    public double calibragemTetoMs = 120;

    public double latenciaMs = 0;

    public boolean calibragemGuarda = true;

    public boolean cargaContinua = true;

    public double cargaCompassos = 2;

    public boolean antiAfk = true;

    public double ritmoValidadeSegundos = 2.5;

    public long relatorioMinMs = 450;

    public long relatorioIntervaloMs = 500;

    public double pesoSegura = 0.35;

    public long forcaJanelaMs = 2_000;

    public long pctIntervaloMs = 250;

    public boolean fixaSegueShow = true;

    public double farol1 = 0.33;

    public double farol2 = 0.66;

    public double farol3 = 1.0;

    public double farolAnima = 0.9;

    public boolean feixes = true;

    public boolean feixesReduzido = false;

    /**
     * Settable from 0 to 1 by the "somamacia" command.
     */
    public double somaMacia = 1.0;

    public boolean hdr = true;

    public boolean luzes = true;

    public double luzGanho = 1.0;

    public double luzTeto = 3.0;

    /**
     * Settable from 0 to 100 by the "minimo" command; normalizar clamps it to the same range.
     */
    public int feixesMinimo = 100;

    /**
     * Returns false for a null config. Otherwise it returns the answer of config.peca for the
     * "corrida" piece, with ativo passed as the second argument.
     */
    public boolean ligado(AmV4Config config) {
        return config != null && config.peca("corrida", this.ativo);
    }

    /**
     * NaN and infinities take the default; other values are clamped into [minimo, maximo]. For
     * example, fin(NaN, 60, 10, 250) gives 60 and fin(300, 60, 10, 250) gives 250.
     */
    static double fin(double valor, double padrao, double minimo, double maximo) {
        return !Double.isFinite(valor) ? padrao : Math.max(minimo, Math.min(maximo, valor));
    }

    /**
     * Order matters because some lower bounds come from fields already fixed: perfeitoMs before
     * bomMs, relatorioMinMs before relatorioIntervaloMs, and farol1, then farol2, then farol3. For
     * example, farol1 0.8 and farol2 0.5 give farol2 0.8, and farol3 is then clamped into [0.8,
     * 1.0]. Long and int fields are only clamped, since they cannot be non-finite.
     */
    public AmV4CorridaConfig normalizar() {
        this.dificuldade = this.dificuldade == null ? "normal" : this.dificuldade.trim().toLowerCase(Locale.ROOT);
        if (!this.dificuldade.equals("facil") && !this.dificuldade.equals("normal") && !this.dificuldade.equals("dificil")) {
            this.dificuldade = "normal";
        }
        this.perfeitoMs = fin(this.perfeitoMs, 60.0, 10.0, 250.0);
        this.bomMs = fin(this.bomMs, 130.0, this.perfeitoMs, 400.0);
        this.extraQuadro = fin(this.extraQuadro, 1.0, 0.0, 3.0);
        this.calibragemPasso = fin(this.calibragemPasso, 0.08, 0.0, 1.0);
        this.calibragemTetoMs = fin(this.calibragemTetoMs, 120.0, 0.0, 400.0);
        this.latenciaMs = fin(this.latenciaMs, 0.0, -400.0, 400.0);
        this.cargaCompassos = fin(this.cargaCompassos, 2.0, 0.5, 16.0);
        this.ritmoValidadeSegundos = fin(this.ritmoValidadeSegundos, 2.5, 0.5, 30.0);
        this.relatorioMinMs = Math.max(100, Math.min(10_000, this.relatorioMinMs));
        this.relatorioIntervaloMs = Math.max(this.relatorioMinMs, Math.min(10_000, this.relatorioIntervaloMs));
        this.pesoSegura = fin(this.pesoSegura, 0.35, 0.0, 1.0);
        this.forcaJanelaMs = Math.max(250, Math.min(30_000, this.forcaJanelaMs));
        this.pctIntervaloMs = Math.max(100, Math.min(5_000, this.pctIntervaloMs));
        this.farol1 = fin(this.farol1, 0.33, 0.01, 1.0);
        this.farol2 = fin(this.farol2, 0.66, this.farol1, 1.0);
        this.farol3 = fin(this.farol3, 1.0, this.farol2, 1.0);
        this.farolAnima = fin(this.farolAnima, 0.9, 0.05, 10.0);
        this.somaMacia = fin(this.somaMacia, 1.0, 0.0, 1.0);
        this.luzGanho = fin(this.luzGanho, 1.0, 0.0, 4.0);
        this.luzTeto = fin(this.luzTeto, 3.0, 1.0, 8.0);
        this.feixesMinimo = Math.max(0, Math.min(100, this.feixesMinimo));
        return this;
    }
}
