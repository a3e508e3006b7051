package com.dragonminez.champions.armas.logica;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** ESTILO -- os passos, defesa e parametros de um estilo de arma. */
public final class Estilo {
    public String id, nome, grupo, familia, variante;
    public int mec, arma;
    public boolean punho;
    /**
     * The lists are final and are filled in place, never replaced.
     */
    public final List<Passo> combo = new ArrayList<>(), ar = new ArrayList<>(), fin = new ArrayList<>();
    public Passo investida, forte, forteCheio, contra, contraPerfeito,
        troca, pausa, lancador, finalBaixo, arcoPasso, agulha;
    public int pausaDepois;
    public String cena, guardaClipe, guardaClipeAr;
    public Defesa defesa;
    public Carga carga;
    public Aguardar aguardar;
    public Ki ki;
    /**
     * LinkedHashMap keeps npc steps in the order they were added.
     */
    public final Map<String, Passo> npc = new LinkedHashMap<>();

    // ---- estilo divino ----
    public boolean divino, ramosNoFinal, contraAuto, semGuarda, circulo, armaduraDefesa;
    /** Multiplicadores do recuo recebido e da postura do golpe limpo. */
    public double recuoRecebido = 1, posturaLimpo = 1;
    public String divinoForma, divinoVariante;
    /** Correntes da volta B (chão e ar), preenchidas no lugar como combo e ar. */
    public final List<Passo> comboB = new ArrayList<>(), arB = new ArrayList<>();
    public Passo lancadorB, finalBaixoB, arLancador, arMeteoro, recuo, rodeioD, rodeioE;
    /** Escolas por direção de entrada: ids lidos da ficha e os estilos resolvidos. */
    public String escolaNeutroId, escolaFrenteId, escolaTrasId;
    public Estilo escolaNeutro, escolaFrente, escolaTras;
    /** Clipe do último passo que detona a marca, e o especial que ele solta. */
    public final Map<String, Passo> detonaPor = new LinkedHashMap<>();

    /**
     * Returns id as it is, which can be null.
     */
    @Override public String toString() { return id; }

    public static final class Defesa {
        public String bloqueio;
        public boolean guardaImpacto, perfeitoSalto, aguardarRmb, perfeitoAgulhas;
        /**
         * The parry window defaults to 200 ms.
         */
        public double pressaoGuarda, parryJanelaMs = 200D;
        public double perfeitoFracao = 0.5D;
        public ClipeDefesa atingida, desvioAlto, desvioBaixo, perfeito, aparado;
    }

    public static final class ClipeDefesa {
        public String clipe, proximo;
        /**
         * emendaMs and seguraMs start at -1, below any elapsed time, to mark them as unset.
         */
        public double duracaoMs, contatoMs, emendaMs = -1, seguraMs = -1;
        public Agulhas agulhas;
        public ClipeDefesa(String c, double d) { clipe = c; duracaoMs = d; }
    }

    public static final class Carga {
        public String clipe;
        public String[] ossos = new String[] { "waist", "head" };
        public boolean aditivo;
        public double[] escala = new double[] { 0.4, 0.7, 1.0 };
        /**
         * Each of the carga arrays has three entries, lined up by index with niveisMs.
         */
        public double[] niveisMs = new double[] { 350, 800, 1300 };
        public double[] dano = new double[] { 1.25, 1.6, 2.2 };
        public double[] postura = new double[] { 1.3, 1.8, 2.6 };
        public double ondaNivel3 = 2.6;
    }

    public static final class Aguardar {
        public String clipe;
        public double gp0 = 80, gp1 = 280, renovaMs = 1000, janelaMs = 200, cicloMs;
    }

    public static final class Agulhas {
        public double tMs;
        public int n;
        public double[] ponto;
    }

    public static final class Ki {
        public double max = 100, manutencaoPorS, regenPorS, regenAtrasoMs = 1500,
            estilhacaMs = 1000, passo = 0.1D, compMax = 1.4D, compMin = 1.0D,
            encolheErro = 0.05D, encolheApanha = 0.10D, invocarMs, guardarMs;
        public String invocar, guardar;
    }
}
