package com.dragonminez.champions.caminho.kits;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Orçamento temporário por chave, sem relógio próprio. */
public final class HakaiTeto {
    /**
     * A window starts at its first consumption and does not slide. It ends janelaMs later,
     * whatever is consumed in between.
     */
    private static final class Janela {
        final long inicioMs;
        double usado;
        Janela(long inicioMs) { this.inicioMs = inicioMs; }
    }

    private final Map<String, Janela> janelas = new HashMap<>();

    /** Quanto ainda pode ser cortado na janela atual. Teto não positivo dá zero. */
    public synchronized double livre(String chave, long agora, double teto, long janelaMs) {
        // The negated test also turns a NaN ceiling into zero.
        if (!(teto > 0)) return 0;
        Janela janela = atual(chave, agora, janelaMs);
        return janela == null ? teto : Math.max(0, teto - janela.usado);
    }

    /** Soma o que foi cortado na janela da chave, abrindo uma nova se preciso. */
    public synchronized void consumir(String chave, long agora, double cortado, long janelaMs) {
        // Zero, negative or NaN cuts and a null key are ignored, so no empty window is ever
        // opened.
        if (!(cortado > 0) || chave == null) return;
        podar(agora, janelaMs);
        Janela janela = atual(chave, agora, janelaMs);
        if (janela == null) janelas.put(chave, janela = new Janela(agora));
        janela.usado += cortado;
    }

    /** Ms até a janela da chave vencer. Zero se não há janela aberta. */
    public synchronized long voltaEmMs(String chave, long agora, long janelaMs) {
        Janela janela = atual(chave, agora, janelaMs);
        // A janelaMs below 1 counts as 1. Example: a window opened at 1,000 with janelaMs 45,000,
        // checked at 30,000, gives 16,000.
        return janela == null ? 0 : Math.max(0, janela.inicioMs + Math.max(1, janelaMs) - agora);
    }

    public synchronized void limpar() { janelas.clear(); }

    synchronized int abertas() { return janelas.size(); }

    /**
     * atual and podar take no lock themselves; they run only inside the synchronized methods.
     */
    private Janela atual(String chave, long agora, long janelaMs) {
        Janela janela = chave == null ? null : janelas.get(chave);
        if (janela == null) return null;
        // A window expires as soon as the elapsed time reaches janelaMs.
        if (agora - janela.inicioMs >= Math.max(1, janelaMs)) {
            janelas.remove(chave); // janela vencida sai na própria consulta
            return null;
        }
        return janela;
    }

    private void podar(long agora, long janelaMs) {
        // Só varre as janelas vencidas a partir de 16 abertas.
        if (janelas.size() < 16) return;
        Iterator<Janela> it = janelas.values().iterator();
        while (it.hasNext()) if (agora - it.next().inicioMs >= Math.max(1, janelaMs)) it.remove();
    }
}
