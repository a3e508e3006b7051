package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.desafios.comum.DsRitmo;
import com.dragonminez.champions.desafios.servidor.dados.DsGeral;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every draw comes from a generator seeded once, so the same seed, start tick and inputs give the
 * same event sequence.
 */
public final class DsAgenda {
    private final DsAleatorio          rng;
    private final DsGeral.Agenda       cfg;
    private int                        proximaBatida;
    private int                        tentandoDesde = -1;
    /**
     * The value is halved so that agora - ultimoEvento cannot overflow, while still clearing any
     * intervaloMin on the first event.
     */
    private int                        ultimoEvento = Integer.MIN_VALUE / 2;
    private String                     ultimoId = "";
    private int                        disparos;

    public DsAgenda(long semente, DsGeral.Agenda cfg, int agora) {
        this.rng = new DsAleatorio(semente);
        // A null config falls back to the default agenda.
        this.cfg = cfg == null ? DsGeral.PADRAO.agenda() : cfg;
        this.proximaBatida = agora + rng.faixa(this.cfg.batidaMin(), this.cfg.batidaMax());
    }

    // O estado atual do mundo que a agenda olha antes de sortear; a agenda em si
    // não conhece sala, nem cena, nem chefe.
    public record Condicao(DsRitmo estado, double intensidade, boolean emCena, boolean avisoChefe) {}

    public int proximaBatida() { return proximaBatida; }
    public int disparos()      { return disparos; }
    public String ultimo()     { return ultimoId; }
    public int ultimoEvento()  { return ultimoEvento; }

    // Só permite em SUBIDA ou ALIVIO, abaixo da intensidade máxima, fora de cena
    // e sem aviso de chefe.
    public boolean permitido(Condicao c) {
        if (c == null) return false;
        if (c.estado() != DsRitmo.SUBIDA && c.estado() != DsRitmo.ALIVIO)
            return false;
        if (c.intensidade() >= cfg.intensidadeMax()) return false;
        if (c.emCena() || c.avisoChefe()) return false;
        return true;
    }

    // A batida dispara, sorteia, e marca o próximo relógio.
    public String passo(int agora, Condicao condicao, Map<String, Double> pesos) {
        if (agora < proximaBatida) return null;
        boolean podeAgora = permitido(condicao)
                && agora - ultimoEvento >= cfg.intervaloMin();
        if (!podeAgora) {
            // Marks the first blocked beat. Retries come every retentarCada ticks (at least 1)
            // until retentarAte has passed since that beat.
            if (tentandoDesde < 0) tentandoDesde = proximaBatida;
            // Se o mundo ficou impróprio por tempo demais, desiste deste evento e
            // marca uma nova batida.
            if (agora - tentandoDesde >= cfg.retentarAte()) {
                tentandoDesde = -1;
                proximaBatida = agora + rng.faixa(cfg.batidaMin(), cfg.batidaMax());
            } else {
                proximaBatida = agora + Math.max(1, cfg.retentarCada());
            }
            return null;
        }
        // Exclui o último evento do sorteio quando há outra opção.
        Map<String, Double> elegiveis = new LinkedHashMap<>();
        if (pesos != null) for (Map.Entry<String, Double> e : pesos.entrySet())
            if (e.getValue() != null && e.getValue() > 0.0 && !e.getKey().equals(ultimoId))
                elegiveis.put(e.getKey(), e.getValue());
        // If the last event is the only one with a positive weight, it may repeat.
        if (elegiveis.isEmpty() && pesos != null)
            for (Map.Entry<String, Double> e : pesos.entrySet())
                if (e.getValue() != null && e.getValue() > 0.0) elegiveis.put(e.getKey(), e.getValue());
        String escolhido = rng.pesoD(elegiveis);
        // The beat is rescheduled even when nothing is drawn, so a null or all-zero map does not
        // redraw every tick.
        tentandoDesde = -1;
        proximaBatida = agora + rng.faixa(cfg.batidaMin(), cfg.batidaMax());
        if (escolhido == null) return null;
        ultimoEvento = agora;
        ultimoId = escolhido;
        disparos++;
        return escolhido;
    }
}
