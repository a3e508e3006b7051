package com.dragonminez.champions.lutadivina.cliente.fx;

import com.dragonminez.champions.armas.logica.Mat;

/**
 * A agenda dos efeitos de um golpe numa entidade: o relógio do clipe ({@link #t}, em ms do clipe)
 * avança com a velocidade do golpe, parado enquanto o corpo está parado, e sincronizado com o
 * tempo visual do corpo quando ele mostra o clipe. Cada efeito do clipe dispara uma vez, quando
 * o relógio passa pelo seu {@code tMs}.
 */
final class LutaDivinaFxAgenda {

    /** Sem disparo pendente ainda. */
    private static final int NENHUM = -1;

    /** Entidade dona (-1 = livre). */
    int entidade = -1;
    boolean ativa;
    LutaDivinaFxDados.Clipe clipe;
    /** Tempo no clipe, em ms. */
    double t;
    /** Tempo real desde o início, em ms. */
    double relogio;
    /** Muda a cada início, para as instâncias saberem se a agenda ainda é a delas. */
    int geracao;
    /** O corpo já mostrou este clipe. */
    boolean visto;
    /** O círculo da escrita já nasceu nesta agenda. */
    boolean circuloFeito;
    /** Paleta do estilo II (null: a do clipe). */
    String paletaEstilo;
    /** Sequência visual esperada do corpo (previsto), ou -1. */
    int seqNovo = -1;
    /** Sequência visual que o corpo já mostrava antes deste golpe, ou -1. */
    int seqVelho = -1;

    private double velocidade = 1.0;
    /** Tempo já percorrido no último disparo. */
    private double disparadoAte;
    private boolean disparouInicio;

    /** Começa o clipe em {@code tInicial} ms, com a velocidade dada. */
    void iniciar(LutaDivinaFxDados.Clipe clipe, double tInicial, double velocidade) {
        this.clipe = clipe;
        this.ativa = clipe != null;
        this.t = Math.max(0, tInicial);
        this.relogio = 0;
        this.velocidade = velocidade > 0 && Double.isFinite(velocidade) ? velocidade : 1.0;
        this.geracao++;
        this.visto = false;
        this.circuloFeito = false;
        this.paletaEstilo = null;
        this.seqNovo = -1;
        this.seqVelho = -1;
        // Os efeitos antes do ponto de retomada já passaram: não disparam.
        this.disparadoAte = this.t;
        this.disparouInicio = this.t > 0;
    }

    /** Encerra a agenda (as instâncias ligadas a ela seguem só até sumirem). */
    void cortar() {
        ativa = false;
        clipe = null;
        visto = false;
        circuloFeito = false;
        paletaEstilo = null;
        seqNovo = -1;
        seqVelho = -1;
    }

    /** Velocidade do golpe (1 = a do clipe). */
    double velocidade() {
        return velocidade;
    }

    /** A paleta: a do estilo II, se houver, senão a do clipe. */
    String paleta() {
        if (paletaEstilo != null) return paletaEstilo;
        return clipe == null ? null : clipe.paleta;
    }

    /**
     * Se o corpo mostra o clipe desta agenda agora: mesmo clipe e, quando a agenda conhece a
     * sequência, a sequência nova (ou uma diferente da velha).
     */
    boolean mostra(String clipeVis, int seqVis) {
        if (clipe == null || clipeVis == null || !clipe.clipe.equals(Mat.semCima(clipeVis))) return false;
        if (seqNovo >= 0) return seqVis == seqNovo;
        if (seqVelho >= 0) return seqVis != seqVelho;
        return true;
    }

    /**
     * Avança {@code dt} ms. Parado, o tempo do clipe não anda; com {@code vistoMs} finito, o
     * tempo segue o do corpo. Acaba depois do fim do clipe e do último efeito. Devolve se há
     * efeito a disparar.
     */
    boolean avancar(double dt, boolean parado, double vistoMs) {
        if (!ativa || clipe == null) return false;
        relogio += Math.max(0, dt);
        if (Double.isFinite(vistoMs)) {
            visto = true;
            t = Math.max(t, vistoMs);
        } else if (!parado) {
            t += Math.max(0, dt) * velocidade;
        }
        boolean pendente = false;
        for (LutaDivinaFxDados.Efeito ef : clipe.efeitos) {
            if (devido(ef)) {
                pendente = true;
                break;
            }
        }
        if (!pendente && t > fimDoClipe()) {
            ativa = false;
        }
        return pendente;
    }

    /**
     * Escreve em {@code saida} os índices dos efeitos cujo tempo passou desde o último disparo e
     * devolve quantos são (no máximo o tamanho de {@code saida}).
     */
    int disparar(int[] saida) {
        if (clipe == null) return 0;
        int n = 0;
        LutaDivinaFxDados.Efeito[] efeitos = clipe.efeitos;
        for (int i = 0; i < efeitos.length && n < saida.length; i++) {
            if (devido(efeitos[i])) saida[n++] = i;
        }
        disparadoAte = t;
        disparouInicio = true;
        return n;
    }

    /** O efeito cai no intervalo ainda não disparado. */
    private boolean devido(LutaDivinaFxDados.Efeito ef) {
        if (ef.tMs > t) return false;
        // O instante 0 conta na primeira vez; depois, só o que ficou depois do último disparo.
        return disparouInicio ? ef.tMs > disparadoAte : ef.tMs >= disparadoAte;
    }

    /** Fim do clipe: a duração ou o fim do último efeito, o que vier depois. */
    private double fimDoClipe() {
        double fim = clipe.duracaoMs;
        for (LutaDivinaFxDados.Efeito ef : clipe.efeitos) fim = Math.max(fim, fim(ef));
        return fim;
    }

    /** Até quando o efeito vive no tempo do clipe: o fim dos que duram, senão o próprio instante. */
    static double fim(LutaDivinaFxDados.Efeito ef) {
        return ef.dura() ? Math.max(ef.tMs, ef.ateMs) : ef.tMs;
    }
}
