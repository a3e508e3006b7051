/*
 * Keeps, per player UUID, when the account was first seen, when it was last seen, and its latest
 * return after at least a day away. Other code uses this to ask how long a player had been gone
 * and how old the account is.
 */
package com.dragonminez.champions.codigos.comum;

import java.util.HashMap;
import java.util.Map;

public final class CodigosVistos {

    public static final long DIA = 86_400_000L;

    public static final class Visto {
        public long primeiro;
        public long saida;
        public long retornoEm;
        public double retornoDias;
    }

    public Map<String, Visto> jogadores = new HashMap<>();

    /**
     * On a first record, criadoEm and saidaSessao count only if they are positive and before now.
     * Otherwise the account starts now, with no earlier exit. Inside the prize window, a stored
     * return is replaced only by a longer absence, such as 3 days after a stored 2.
     */
    public synchronized void entrou(String uuid, long agora, long saidaSessao, long criadoEm, int janelaPremioDias) {
        Visto visto = jogadores.get(uuid);
        long saida;
        if (visto == null) {
            visto = new Visto();
            visto.primeiro = criadoEm > 0 && criadoEm < agora ? criadoEm : agora;
            saida = saidaSessao > 0 && saidaSessao < agora ? saidaSessao : 0L;
            jogadores.put(uuid, visto);
        } else {
            saida = visto.saida;
        }
        if (saida > 0) {
            double dias = (agora - saida) / (double) DIA;
            boolean recente = visto.retornoEm > 0
                    && agora - visto.retornoEm <= (long) janelaPremioDias * DIA;
            if (dias >= 1.0 && (!recente || dias > visto.retornoDias)) {
                visto.retornoDias = dias;
                visto.retornoEm = agora;
            }
        }
        visto.saida = agora;
    }

    public synchronized void visto(String uuid, long agora) {
        Visto visto = jogadores.get(uuid);
        if (visto != null) {
            visto.saida = agora;
        }
    }

    /**
     * Returns -1 for an unknown player, and 0 once the latest return is older than the prize
     * window.
     */
    public synchronized double diasAusente(String uuid, long agora, int janelaPremioDias) {
        Visto visto = jogadores.get(uuid);
        if (visto == null) {
            return -1d;
        }
        boolean recente = visto.retornoEm > 0
                && agora - visto.retornoEm <= (long) janelaPremioDias * DIA;
        return recente ? visto.retornoDias : 0d;
    }

    public synchronized double diasDeConta(String uuid, long agora) {
        Visto visto = jogadores.get(uuid);
        return visto == null || visto.primeiro <= 0 ? -1d : (agora - visto.primeiro) / (double) DIA;
    }
}
