package com.dragonminez.champions.ambiente.comum;

/** Prioridade do céu entre o Natal e os eventos. */
public final class NatalCeuPrioridade {

    private NatalCeuPrioridade() {
    }

    public static boolean natalNoCeu(boolean ativo, boolean natalPronto, NatalEstado.Fase fase,
                                     boolean presenteCelestial, boolean zonaPerto) {
        // A null phase is treated the same as DESLIGADO.
        if (!ativo || !natalPronto || fase == null || fase == NatalEstado.Fase.DESLIGADO) return false;
        return presenteCelestial || zonaPerto;
    }

    /** Evento no céu: exige evento ativo numa fase real (nem DESLIGADO nem FIM). */
    public static boolean eventoNoCeu(boolean eventoAtivo, String eventoNome, boolean natalPronto,
                                      boolean natalNoCeu) {
        if (!eventoAtivo || eventoNome == null || eventoNome.isBlank()
                || "DESLIGADO".equals(eventoNome) || "FIM".equals(eventoNome)) {
            return false;
        }
        // Once Natal is ready the event may always show. Before that, it shows only when Natal is
        // not in the sky.
        return natalPronto || !natalNoCeu;
    }

    /**
     * Há epílogo do amanhecer quando há amanhecer e {@code epilogoServir} é falso.
     */
    public static boolean epilogoDoAmanhecer(boolean temAmanhecer, boolean epilogoServir) {
        return temAmanhecer && !epilogoServir;
    }
}
