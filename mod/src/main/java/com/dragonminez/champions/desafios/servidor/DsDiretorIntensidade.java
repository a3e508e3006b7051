package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.desafios.comum.DsRitmo;
import com.dragonminez.champions.desafios.servidor.dados.DsGeral;

/**
 * Diretor simples: integra ameaça/perigos e decide PICO/ALIVIO/SUBIDA.
 * Determinístico sob clock injetado.
 */
public final class DsDiretorIntensidade {

    /**
     * Starts at 0 and only moves toward bruta by the alfa step in atualizar, so it lags sudden
     * spikes.
     */
    private float intensidade;      // suavizada 0..100
    private float bruta;            // última bruta 0..100
    private DsRitmo estado = DsRitmo.SUBIDA;
    private int ticksNoEstado;
    private double ameacaViva;
    private double tetoAmeaca = 6.0;
    private double taxaSpawn = 0.6;
    private int perigosAtivos;
    private boolean picoPedido;
    /**
     * -1 means no hold. Otherwise it is the first tick at which the hold is over, compared against
     * the agora passed to transicionar.
     */
    private int segurarPicoAte = -1;
    /** Fator de TPS [0.1..1] que reduz o teto de ameaça em servidor sob pressão. */
    private double fatorTps = 1.0;

    public float intensidade() { return intensidade; }
    public float bruta() { return bruta; }
    public DsRitmo estado() { return estado; }
    public int ticksNoEstado() { return ticksNoEstado; }
    public double taxaSpawn() { return taxaSpawn; }
    public double ameacaViva() { return ameacaViva; }
    /** Teto efetivo (escala o declarado pelo fator de TPS). */
    public double tetoAmeaca() { return tetoAmeaca * fatorTps; }
    /** Só cabe a ameaça que, somada à viva, não ultrapassa o teto efetivo. */
    public boolean cabe(double ameaca) { return ameacaViva + Math.max(0, ameaca) <= tetoAmeaca() + 1e-6; }
    public boolean emPico() { return estado == DsRitmo.PICO; }
    /** Multiplicador dos orbes por estado — alívio rende o dobro. */
    public double fatorOrbe() { return estado == DsRitmo.ALIVIO ? 2.0 : 1.0; }
    public int perigosAtivos() { return perigosAtivos; }

    /** Pede PICO na próxima transição. */
    public void batidaDePico() { picoPedido = true; }

    /** Mantém o PICO até o tick {@code agora + ticks}; nunca encurta um pedido anterior. */
    public void segurarPico(int agora, int ticks) { this.segurarPicoAte = Math.max(segurarPicoAte, agora + Math.max(0, ticks)); }

    public void perigoIniciou() { perigosAtivos++; }
    public void perigoTerminou() { if (perigosAtivos > 0) perigosAtivos--; }

    public void atualizar(double ameacaViva, double tetoAmeaca, double vidaPerdida10s,
                           boolean eliteOuChefeVivo, double tauTicks, int passo) {
        this.ameacaViva = Math.max(0, ameacaViva);
        this.tetoAmeaca = Math.max(1.0, tetoAmeaca);
        // This overload divides by the declared ceiling, not the TPS-scaled one that tetoAmeaca()
        // returns.
        double amea = this.ameacaViva / this.tetoAmeaca;
        // Losing 0.5 in 10s makes this term 1.0. Larger losses push it above 1, and only x is
        // clamped later.
        double vida = Math.max(0, vidaPerdida10s) / 0.5;
        // Two active hazards give 1.0.
        double perig = perigosAtivos / 2.0;
        double elit = eliteOuChefeVivo ? 1.0 : 0.0;
        // The weights add up to 1.0, so x reaches 1 when every term is 1. Example: amea 0.5 and
        // nothing else gives x = 0.225, bruta 22.5.
        double x = 0.45 * amea + 0.30 * vida + 0.15 * perig + 0.10 * elit;
        this.bruta = (float) (100.0 * Math.max(0.0, Math.min(1.0, x)));
        // passo and tau are both floored at 1, so alfa stays in (0, 1) and never overshoots bruta.
        // Example: passo 1, tau 20 gives alfa ≈ 0.049.
        double alfa = 1.0 - Math.exp(-Math.max(1, passo) / Math.max(1.0, tauTicks));
        this.intensidade = (float) (this.intensidade + (this.bruta - this.intensidade) * alfa);
        this.ticksNoEstado += Math.max(1, passo);
    }

    public void definirEstado(DsRitmo novo) {
        if (novo != null && novo != this.estado) {
            this.estado = novo;
            // The counter resets only on a real change, so setting the same state keeps the
            // elapsed time.
            this.ticksNoEstado = 0;
        }
    }

    public void definirTaxaSpawn(double valor) {
        // NaN and infinite values are ignored. Negative values become 0.
        if (Double.isFinite(valor)) this.taxaSpawn = Math.max(0, valor);
    }

    /** Atualiza o fator de TPS, limitado a [0.1, 1]; ele escala o teto efetivo. */
    public void definirFatorTps(double valor) {
        if (Double.isFinite(valor)) this.fatorTps = Math.max(0.1, Math.min(1.0, valor));
    }

    /**
     * Read-and-clear, so each batidaDePico forces at most one transition.
     */
    public boolean consumirPicoPedido() {
        boolean v = picoPedido;
        picoPedido = false;
        return v;
    }

    public int segurarPicoAte() { return segurarPicoAte; }

    /** Sala nova: volta a SUBIDA, zera perigos e pedidos de pico; taxa volta à base. */
    public void novaSala() {
        estado = DsRitmo.SUBIDA;
        ticksNoEstado = 0;
        picoPedido = false;
        segurarPicoAte = -1;
        perigosAtivos = 0;
        taxaSpawn = 0.6;
        // Intensity, live threat and the TPS factor carry over into the new room.
        acimaPor = 0;
        duracaoEstado = 0;
    }

    // ---------- plano de pacing ----------
    private int acimaPor;
    private int duracaoEstado;
    /**
     * Ticks the SUBIDA spawn rate takes to go linearly from subidaDe to subidaAte.
     */
    public static final int RAMPA_SUBIDA = 600;

    public int duracaoEstado() { return duracaoEstado; }

    /** Como o outro {@link #atualizar}, mas com pesos e τ da config e o teto efetivo. */
    public void atualizar(double ameacaViva, double tetoAmeaca, double vidaPerdida10s,
                           boolean eliteOuChefeVivo, DsGeral.Diretor dir, int passo) {
        this.ameacaViva = Math.max(0, ameacaViva);
        this.tetoAmeaca = Math.max(1.0, tetoAmeaca);
        // Effective ceiling. Example: teto 6 with fatorTps 0.5 gives 3, so a live threat of 3
        // already makes amea 1.
        double amea = this.ameacaViva / tetoAmeaca();
        double vida = Math.max(0, vidaPerdida10s) / 0.5;
        double perig = perigosAtivos / 2.0;
        double elit = eliteOuChefeVivo ? 1.0 : 0.0;
        double x = dir.pesoAmeaca() * amea + dir.pesoVida() * vida + dir.pesoPerigo() * perig
                + dir.pesoElite() * elit;
        this.bruta = (float) (100.0 * Math.max(0.0, Math.min(1.0, x)));
        double alfa = 1.0 - Math.exp(-Math.max(1, passo) / Math.max(1.0, dir.tau()));
        this.intensidade = (float) (this.intensidade + (this.bruta - this.intensidade) * alfa);
        this.ticksNoEstado += Math.max(1, passo);
    }

    /**
     * Avança estado + taxa (plano de pacing). Retorna true quando o estado mudou.
     * Regras: SUBIDA→PICO após permanência acima do limiar OU pedido de pico;
     * PICO→ALIVIO por tempo-alvo ou queda abaixo do limiar passado o mínimo, ambos
     * bloqueados enquanto o pico é segurado; ALIVIO→SUBIDA por tempo-alvo.
     */
    public boolean transicionar(int agora, DsGeral.Diretor dir, DsAleatorio rng, int passo) {
        DsRitmo antes = this.estado;
        // Consumed on every call whatever the state, so a request made during PICO or ALIVIO is
        // dropped.
        boolean pedido = consumirPicoPedido();
        switch (this.estado) {
            case SUBIDA -> {
                // Counts consecutive time only. A single step below picoEntra resets it.
                acimaPor = intensidade >= dir.picoEntra() ? acimaPor + Math.max(1, passo) : 0;
                if (pedido || acimaPor >= dir.picoSegura()) {
                    definirEstado(DsRitmo.PICO);
                    // Math.max keeps the range valid if picoMax is set below picoMin.
                    duracaoEstado = rng.faixa(dir.picoMin(), Math.max(dir.picoMin(), dir.picoMax()));
                    acimaPor = 0;
                }
            }
            case PICO -> {
                // The hold blocks both exits, including the intensity drop.
                boolean segurando = segurarPicoAte >= 0 && agora < segurarPicoAte;
                boolean cumpriu = ticksNoEstado >= duracaoEstado && !segurando;
                // A drop below picoSai still needs picoMin ticks in PICO.
                boolean caiu = intensidade < dir.picoSai() && ticksNoEstado >= dir.picoMin() && !segurando;
                if (cumpriu || caiu) {
                    definirEstado(DsRitmo.ALIVIO);
                    duracaoEstado = rng.faixa(dir.alivioMin(), Math.max(dir.alivioMin(), dir.alivioMax()));
                }
            }
            case ALIVIO -> {
                if (ticksNoEstado >= duracaoEstado) {
                    definirEstado(DsRitmo.SUBIDA);
                    duracaoEstado = 0;
                    acimaPor = 0;
                }
            }
        }
        // The rate uses the state after any transition. A fresh SUBIDA has ticksNoEstado 0, so it
        // starts at subidaDe. At 300 ticks it is halfway to subidaAte.
        double taxa = switch (this.estado) {
            case SUBIDA -> dir.subidaDe()
                    + (dir.subidaAte() - dir.subidaDe()) * Math.min(1.0, ticksNoEstado / (double) RAMPA_SUBIDA);
            case PICO -> 1.0;
            case ALIVIO -> dir.alivioSpawn();
        };
        definirTaxaSpawn(taxa);
        return antes != this.estado;
    }
}
