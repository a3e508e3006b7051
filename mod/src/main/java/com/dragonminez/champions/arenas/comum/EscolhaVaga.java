/*
 * Picks a slot for an arena in one pass over the slot descriptions. Each eligible slot becomes a
 * candidate in one of three groups, and the best group that has a candidate wins. A slot is
 * eligible only if its index lies in 0..maxVagas-1 and it is not reserved.
 */
package com.dragonminez.champions.arenas.comum;

import java.util.List;

/**
 * Escolha da vaga: prefere a intacta com o mesmo hash (a usada mais recentemente), depois a
 * limpa de menor índice e, por fim, a usada há mais tempo, que precisa ser limpa.
 */
public final class EscolhaVaga {

    private EscolhaVaga() {}

    public record Info(int indice, boolean reservada, String hash, boolean intacta, boolean suja,
                       long usadaEm) {}

    /**
     * reaproveitar means the slot's current contents can be reused, and limpar means the slot must
     * be cleared first; NENHUMA carries index -1, so achou() is false.
     */
    public record Escolha(int indice, boolean reaproveitar, boolean limpar) {
        public static final Escolha NENHUMA = new Escolha(-1, false, false);
        public boolean achou() { return indice >= 0; }
    }

    public static Escolha escolher(List<Info> vagas, String hash, int maxVagas) {
        Info mesma = null, limpa = null, velha = null;
        for (Info v : vagas) {
            if (v.indice() < 0 || v.indice() >= maxVagas || v.reservada()) continue;
            // A null or empty hash turns off reuse, so every eligible slot is judged only as clean
            // or old.
            if (hash != null && !hash.isEmpty() && v.intacta() && hash.equals(v.hash())) {
                if (mesma == null || v.usadaEm() > mesma.usadaEm()) mesma = v;
                continue;
            }
            // A slot counts as clean when it is not dirty and has either no hash or no intact
            // contents. An intact slot with a different hash falls through to the oldest-slot
            // group.
            if (!v.suja() && (v.hash() == null || v.hash().isEmpty() || !v.intacta())) {
                if (limpa == null || v.indice() < limpa.indice()) limpa = v;
                continue;
            }
            // The oldest usadaEm wins, and ties go to the lower index; for example, two slots both
            // used at 5 with indices 2 and 3 give 2.
            if (velha == null || v.usadaEm() < velha.usadaEm()
                    || (v.usadaEm() == velha.usadaEm() && v.indice() < velha.indice())) velha = v;
        }
        if (mesma != null) return new Escolha(mesma.indice(), true, false);
        if (limpa != null) return new Escolha(limpa.indice(), false, false);
        if (velha != null) return new Escolha(velha.indice(), false, true);
        return Escolha.NENHUMA;
    }
}
