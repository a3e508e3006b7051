package com.dragonminez.champions.armas.logica;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * O mundo da simulação: o relógio, os lutadores, os eventos e os projéteis. */
public final class Mundo {
    public Parametros P;
    /** Catálogo de estilos e cenas. */
    public final List<Estilo> estilos = new ArrayList<>();
    public final List<String> estilosIds = new ArrayList<>();
    public final Map<String, Cena> cenas = new LinkedHashMap<>();
    /** Grafo de passos (índice 0..N-1). */
    public final List<Passo> passos = new ArrayList<>();

    // ---- relógio ----
    public double agora;
    public int tick;

    // ---- lutadores ----
    public final List<Lutador> lutadores = new ArrayList<>();

    /** Cronograma do mundo: fila circular de eventos. */
    public int evIni;
    /**
     * Events live in a ring of 512 slots. evento(n) wraps n by modulo, so a negative n gives a
     * negative index.
     */
    public final int evCap = 512;
    public final Evento[] ev = new Evento[evCap];
    public int evN;

    /** Vetores de trabalho. */
    public final double[] R = new double[3];
    public final double[] A = new double[12];
    public final double[] B = new double[12];
    public final double[] C = new double[12];

    public Mundo() {
        for (int i = 0; i < evCap; i++) ev[i] = new Evento();
        // Field initializers run before the constructor body, so the arrays declared below already
        // exist here. Every pool slot is preallocated and never null.
        for (int i = 0; i < acertos.length; i++) acertos[i] = new Acerto();
        for (int i = 0; i < atrasados.length; i++) atrasados[i] = new Acerto();
        for (int i = 0; i < projeteis.length; i++) projeteis[i] = new Projetil();
        for (int i = 0; i < arcos.length; i++) arcos[i] = new Arco();
    }

    /** Evento do cronograma por índice linear. */
    public Evento evento(int n) { return ev[n % evCap]; }

    /** Lutador por id, ou null fora do intervalo. */
    public Lutador lutador(int id) { return (id >= 0 && id < lutadores.size()) ? lutadores.get(id) : null; }

    public final Acerto[] acertos = new Acerto[32];
    public int acertosN;
    public final Acerto[] atrasados = new Acerto[32];

    /** Os projéteis em voo. */
    public final Projetil[] projeteis = new Projetil[16];

    /** Arcos ativos. */
    public final Arco[] arcos = new Arco[4];

    // ---- semente e ganchos ----

    public double semente = 12345;
    /**
     * Starts with the default hook set.
     */
    public Ganchos ganchos = Ganchos.PADRAO;

    /** Definição do projétil das agulhas. */
    public final ProjetilDef agulha = new ProjetilDef(26.0, 0.22, 500.0, 0.4, 6.0, 0, null);
}
