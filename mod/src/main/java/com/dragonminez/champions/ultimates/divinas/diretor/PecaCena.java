package com.dragonminez.champions.ultimates.divinas.diretor;

import com.dragonminez.champions.ultimates.divinas.diretor.modelo.Recursos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Uma apresentacao na cena: o corpo (uma {@link Peca}), a posicao, o clipe de animacao, a
 * escala, a cor e estas trilhas. Voce monta fluido, encadeando os metodos a partir de
 * {@link #de}.
 *
 * <p>{@link #viva} responde se a peca EXISTE no tempo: dentro da janela {@code [de, ate)}.
 */
public final class PecaCena {

    final String nome;
    Peca modelo;
    final int de;
    final int ate;

    /** Um trecho de clipe: a partir de {@code inicio}, toca {@code clipe} (vazio = parado). */
    private record Trecho(String clipe, double inicio, boolean repetir) { }
    private final List<Trecho> clipes = new ArrayList<>();

    Ponto em = Ponto.em(0, 2, 0);
    /** Se definido, a peca olha para ca. Senao, herda {@link #frente}. */
    Ponto olha;
    /** Direcao assumida quando nao se olha pra lugar nenhum. */
    Vec3 frente = new Vec3(1, 0, 0);

    /** Escala por multiplicador do tamanho do modelo - 1 e o modelo como e. */
    Trilha escala = Trilha.UM;
    /** Apagamento (1 inteiro, 0 invisivel). O default aparece devagar, fica, e some sozinho
     * nos ultimos ticks da janela. */
    Trilha alfa;

    /** Cor do nucleo e da casca. */
    int nucleo = 0xFFFFFF;
    int borda = 0xFFD060;
    boolean luz = true;

    /** A corrente: a peca olha na direcao do movimento e ganha uma espinha. */
    boolean serpente;

    /** Quem VISTA a peca, quando ela for uma pele em cima de um personagem. */
    Quem pele = Quem.ATACANTE;

    /** Clarao em volta. */
    Trilha halo = Trilha.fixa(0);

    private PecaCena(String nome, Peca modelo, int de, int ate) {
        // The window must hold at least one tick and start at tick 0 or later. The fade keys built
        // below depend on that.
        if (nome == null || nome.isBlank() || modelo == null || ate <= de || de < 0)
            throw new IllegalArgumentException("pe\u00e7a: nome, modelo e [de, ate)");
        this.nome = nome;
        this.modelo = modelo;
        this.de = de;
        this.ate = ate;
        // entrada e saida suaves: ate 6 ticks (ou um terco da janela) para aparecer e para sumir
        double entrada = Math.min(6, (ate - de) / 3.0);
        alfa = Trilha.de(new double[] { de, 0, de + entrada, 1, ate - entrada, 1, ate, 0 });
        // peca-pele nasce sem luz
        if (modelo.pele()) luz = false;
    }

    public static PecaCena de(String nome, Peca modelo, int de, int ate) {
        return new PecaCena(nome, modelo, de, ate);
    }

    /** Toca o clipe a partir do tick {@code inicio} da cena. */
    public PecaCena clipe(String clipe, double inicio) {
        return clipe(clipe, inicio, false);
    }

    /**
     * Toca o clipe a partir do tick {@code inicio} da cena. COM {@code repetir}, o trecho
     * LOOPA.
     */
    public PecaCena clipe(String clipe, double inicio, boolean repetir) {
        // A null clip is stored as "", which means standing still.
        clipes.add(new Trecho(clipe == null ? "" : clipe, inicio, repetir));
        // The list is re-sorted on every add, so estado can pick the current clip in one pass. The
        // sort is stable, so when two clips share a start the one added later wins.
        clipes.sort(Comparator.comparingDouble(Trecho::inicio));
        return this;
    }

    public PecaCena em(Ponto ponto) {
        em = ponto;
        return this;
    }

    /** Olha para um PONTO. A frente deriva desse olhar. */
    public PecaCena olhaPara(Ponto ponto) {
        olha = ponto;
        return this;
    }

    /** Direcao assumida, fixa. */
    public PecaCena frente(double x, double y, double z) {
        // A zero or non-finite direction falls back to +X.
        frente = Ponto.unitario(new Vec3(x, y, z), new Vec3(1, 0, 0));
        olha = null; // a frente manda: desliga o olhar
        return this;
    }

    public PecaCena escala(double multiplicador) {
        escala = Trilha.fixa(multiplicador);
        return this;
    }

    public PecaCena escala(Trilha multiplicadores) {
        escala = multiplicadores.noTeto();
        return this;
    }

    public PecaCena cor(int nucleo, int borda) {
        // Only the 24 RGB bits are kept; any alpha byte passed in is dropped.
        this.nucleo = nucleo & 0xFFFFFF;
        this.borda = borda & 0xFFFFFF;
        return this;
    }

    public PecaCena alfa(Trilha alfa) {
        this.alfa = alfa.noTeto();
        return this;
    }

    public PecaCena solida() {
        luz = false;
        return this;
    }

    /** Quem esta sendo coberto; nulo volta ao atacante. */
    public PecaCena pele(Quem quem) {
        this.pele = quem == null ? Quem.ATACANTE : quem;
        return this;
    }

    public PecaCena halo(Trilha brilho) {
        this.halo = brilho.noTeto();
        return this;
    }

    /** Liga a corrente. */
    public PecaCena serpente() {
        this.serpente = true;
        return this;
    }

    /** Troca o modelo pela sua versao lisa. */
    public PecaCena lisa() {
        this.modelo = modelo.lisa();
        return this;
    }

    public String nome() {
        return nome;
    }

    public Peca modelo() {
        return modelo;
    }

    /**
     * Onde a peça está e como aparece no tick. {@code tc} é o tempo desde o inicio do clipe
     * vigente, no tempo da cena.
     */
    public record Estado(PecaCena peca, String clipe, boolean repete, Vec3 pos, Vec3 frente, double escala, double tc,
                         double alfa, double brilho, double halo, List<Vec3> espinha, Saindo saindo) {

        /**
         * Builds a state with no outgoing clip (saindo is null).
         */
        public Estado(PecaCena peca, String clipe, boolean repete, Vec3 pos, Vec3 frente,
                      double escala, double tc, double alfa, double brilho, double halo,
                      List<Vec3> espinha) {
            this(peca, clipe, repete, pos, frente, escala, tc, alfa, brilho, halo, espinha, null);
        }

        /**
         * These accessors read the live piece, so later changes to the piece show through states
         * already built.
         */
        public Quem pele() { return peca.pele; }
        public int nucleo() { return peca.nucleo; }
        public int borda() { return peca.borda; }
        public boolean luz() { return peca.luz; }
    }

    /** O clipe anterior ao vigente, com o seu tempo - para a transicao entre clipes. */
    public record Saindo(String clipe, boolean repete, double tc) { }

    /** A peça EXISTE neste instante - dentro da janela [de, ate). */
    boolean viva(double tick) {
        return tick >= de && tick < ate;
    }

    /** @param limite tamanho maximo em blocos; {@code <= 0} = sem limite. */
    Estado estado(double tick, Ponto.Contexto contexto, Tempo tempo, boolean plano, double limite) {
        Vec3 posicao = em.em(tick, contexto);
        Vec3 frente = this.frente;
        // Alpha is clamped to [0, 1] and scale to zero or more, whatever the tracks return.
        double apagar = Math.max(0, Math.min(1, alfa.em(tick)));
        double multiplicador = Math.max(0, escala.em(tick));
        if (limite > 0) {
            // limita pelo tamanho do modelo
            multiplicador = Math.min(multiplicador, limite / Math.max(0.05, Recursos.tamanho(modelo.geo())));
        }
        // A look target takes precedence over the serpent rule. If the target coincides with the
        // position, the fixed frente is used.
        if (olha != null) frente = Ponto.unitario(olha.em(tick, contexto).m_82546_(posicao), this.frente);
        // a corrente olha pra onde vai
        else if (serpente) frente = Ponto.unitario(posicao.m_82546_(em.em(tick - 1.5, contexto)), this.frente);

        // clipe vigente: o ultimo que ja comecou (ou o primeiro, antes de todos); o anterior sai
        Trecho vigente = null, porque = null;
        // The list is sorted, so this ends with vigente as the last clip already started and
        // porque as the one before it. Before every start, the first clip is vigente and porque
        // stays null.
        for (Trecho c : clipes)
            if (vigente == null || c.inicio <= tick) { porque = vigente; vigente = c; }
        // Clip time is measured in scene time through tempo. It is clamped to 0 while the current
        // clip has not begun.
        double escalaTc = vigente == null ? 0 : Math.max(0, tempo.cena(tick) - tempo.cena(vigente.inicio));
        Saindo saindo = porque == null ? null
                : new Saindo(porque.clipe, porque.repetir, Math.max(0, tempo.cena(tick) - tempo.cena(porque.inicio)));
        // In plano mode, brightness drops to 0.5 and the halo is capped at that same value.
        Estado e = new Estado(this, vigente == null ? "" : vigente.clipe, vigente != null && vigente.repetir,
                posicao, frente, multiplicador, escalaTc, apagar, plano ? 0.5 : 1.0,
                Math.max(0, Math.min(plano ? 0.5 : 1.0, halo.em(tick))), null, saindo);
        // The spine is computed only for a serpent with positive scale; otherwise espinha stays
        // null.
        if (!serpente || multiplicador <= 0) return e;
        return new Estado(this, e.clipe, e.repete, posicao, frente, multiplicador, escalaTc,
                apagar, e.brilho, e.halo, PosePeca.espinha(e, t -> em.em(t, contexto), tick, de), saindo);
    }
}
