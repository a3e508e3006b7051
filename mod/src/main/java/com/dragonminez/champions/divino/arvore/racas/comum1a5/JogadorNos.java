package com.dragonminez.champions.divino.arvore.racas.comum1a5;

import com.dragonminez.champions.divino.ContextoDivino;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Estado da arvore de um jogador. */
public abstract class JogadorNos<S> {

    /** Id do jogador. */
    public final UUID id;

    /** Ids ligados. */
    public final Set<String> ligados = new HashSet<>(6);

    /** Recargas por chave. */
    public final Map<String, Long> recargas = new HashMap<>(4);

    /** Provas por chave. */
    public final Map<String, Prova> provas = new HashMap<>(4);

    public ContextoDivino c;

    public S s;

    public boolean guarda;
    public long guardaDesde;
    public boolean apertou;
    public boolean soltou;
    public long passoAntes;
    public long passoAgora;
    public boolean exato;

    long avisoEm;

    ContextoDivino real;
    ContextoDivino filtrado;

    public ContextoDivino real() {
        return real;
    }

    /** O relogio do contexto real do jogador (ou do ultimo contexto visto); 0 sem nenhum. */
    public long agoraMs() {
        ContextoDivino r = real != null ? real : c;
        return r == null ? 0L : r.agoraMs();
    }

    protected JogadorNos(UUID id) {
        this.id = id;
    }

    /** Prova da chave, criada na primeira consulta. */
    public Prova prova(String key) {
        // Creates and stores the Prova on first use, so even a read-only query adds an entry.
        return provas.computeIfAbsent(key, k -> new Prova());
    }

    protected abstract void limparModos();

    /** Verdadeiro se apertou entre t1 e t2: pelo inicio da guarda quando exato, senao pelo passo. */
    public boolean apertouEntre(long t1, long t2) {
        // When exato, the guard start must fall within [t1, t2], inclusive. Otherwise the step
        // span [passoAntes, passoAgora] must overlap it. For example, a span of 100–150 overlaps a
        // window of 140–200.
        return apertou && (exato ? guardaDesde >= t1 && guardaDesde <= t2
                : passoAgora >= t1 && passoAntes <= t2);
    }

}
