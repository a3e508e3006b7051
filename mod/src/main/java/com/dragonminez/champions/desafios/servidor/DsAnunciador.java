package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.servidor.dados.DsGeral;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.Deque;

public final class DsAnunciador {
    private final DsCorrida                 corrida;

    /**
     * prioridade is always 1–3. args holds JSON text or "".
     */
    private record Cartao(String chave, int prioridade, String args) {}

    private final Deque<Cartao>             fila = new ArrayDeque<>();
    /**
     * The value is halved so the first card passes the interval test without overflowing.
     */
    private int                             ultimoCartao = Integer.MIN_VALUE / 2;
    private int                             janelaDeixas = Integer.MIN_VALUE / 2;
    private int                             deixasNaJanela;

    public DsAnunciador(DsCorrida corrida) {
        this.corrida = corrida;
    }

    // Anuncia com prioridade de 1 a 3: 3 sai na hora; o resto sai se o intervalo
    // passou e a fila está vazia, ou entra na fila, que descarta o de menor
    // prioridade quando enche.
    public void anunciar(String chave, int prioridade, String argsJson, DsGeral.Orcamento orc) {
        if (chave == null || chave.isBlank()) return;
        // A null argsJson becomes "", and that card is sent without args.
        Cartao cartao = new Cartao(chave, Math.max(1, Math.min(3, prioridade)), argsJson == null ? "" : argsJson);
        if (cartao.prioridade() >= 3) {
            mandar(cartao);
            return;
        }
        // Requiring an empty queue keeps a new card from overtaking cards already waiting.
        if (corrida.real() - ultimoCartao >= orc.cartaoIntervalo() && fila.isEmpty()) {
            mandar(cartao);
            return;
        }
        fila.addLast(cartao);
        while (fila.size() > Math.max(1, orc.filaCartoes())) {
            Cartao baixinho = null;
            for (Cartao c : fila)
                if (baixinho == null || c.prioridade() < baixinho.prioridade()) baixinho = c;
            // The strict comparison removes the oldest of the lowest priority. That can be the
            // card just added. The queue always keeps at least one card.
            fila.remove(baixinho);
        }
    }

    // Solta no máximo um cartão por intervalo. Primeiro a maior prioridade.
    public void passo(DsGeral.Orcamento orc) {
        if (fila.isEmpty()) return;
        if (corrida.real() - ultimoCartao < orc.cartaoIntervalo()) return;
        Cartao melhor = null;
        // The strict comparison means ties release the oldest card first.
        for (Cartao c : fila)
            if (melhor == null || c.prioridade() > melhor.prioridade()) melhor = c;
        fila.remove(melhor);
        mandar(melhor);
    }

    private void mandar(Cartao cartao) {
        // The interval restarts on every send, including priority 3, so urgent cards also hold
        // back the queue.
        ultimoCartao = corrida.real();
        JsonObject extra = new JsonObject();
        extra.addProperty("p", cartao.prioridade());
        JsonElement args = null;
        try {
            // Args that fail to parse are dropped, and the card is still sent.
            if (!cartao.args().isBlank()) args = JsonParser.parseString(cartao.args());
        } catch (RuntimeException ignorado) {
        }
        if (args != null) extra.add("args", args);
        DsService.cue(corrida, DsCue.de("anuncio", cartao.chave())
                .extra(extra).criar());
    }

    // Deixa descartável: passa só enquanto a janela de 20 tiques tem orçamento. A
    // crítica nunca entra aqui; cena e chefe saem mesmo com a janela cheia.
    public boolean deixaCabe(DsCue cue, DsGeral.Orcamento orc) {
        if (critica(cue.tipo())) return true;
        int agora = corrida.real();
        // The window is fixed, not sliding: it resets 20 ticks after it opened. Refused cues still
        // count against it.
        if (agora - janelaDeixas >= 20) {
            janelaDeixas = agora;
            deixasNaJanela = 0;
        }
        deixasNaJanela++;
        return deixasNaJanela <= Math.max(1, orc.deixasPorSegundo());
    }

    // Deixa crítica nunca é estrangulada pelo orçamento.
    public static boolean critica(String tipoCue) {
        return "cena".equals(tipoCue) || "chefe".equals(tipoCue) || "sala".equals(tipoCue)
                || "onda".equals(tipoCue) || "queda".equals(tipoCue) || "aviso".equals(tipoCue)
                || "anuncio".equals(tipoCue) || "portal".equals(tipoCue)
                || "perigo_zona".equals(tipoCue)
                || "golpe".equals(tipoCue) || "golpe_fim".equals(tipoCue);
    }
}
