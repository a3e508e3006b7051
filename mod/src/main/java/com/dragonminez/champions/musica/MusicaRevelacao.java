package com.dragonminez.champions.musica;

// Controle puro da escuta da revelação: sem Minecraft. Decide, tique a tique, quando a música da revelação começa (t0)
// e quando termina (fim).
//
// t0 = primeira cena. fim = fim marcado da fala, a escuta mínima sem cena, ou o teto.
final class MusicaRevelacao {

    enum Passo { NADA, T0, FIM }

    static final long TETO_SEM_CENA_MS = 14_000L;   // sem cena: a música cai após este tempo desde a chegada
    static final long TETO_COM_CENAS_MS = 40_000L;
    static final long TETO_CENA_MS = 90_000L;        // teto a partir do t0
    static final long MIN_CENA_MS = 1_000L;          // escuta mínima após o t0 quando a cena some sem fim marcado

    private long chegouMs = -1;   // quando a evidência chegou (âncora do teto sem cena)
    private long t0Ms = -1;
    private long fimMs = -1;
    private long feitaMs = -1;
    long tetoSemCenaMs = TETO_SEM_CENA_MS; // ajustável por instância

    boolean feita() { return feitaMs >= 0; }
    long feitaMs() { return feitaMs; }
    long t0Ms() { return t0Ms; }

    // Avança a máquina em um tique.
    Passo passo(long agora, boolean desbravando, boolean temCena, boolean artificial) {
        // Once finished, the machine stays finished and always gives NADA; there is no reset.
        if (feitaMs >= 0) return Passo.NADA;
        if (chegouMs < 0) {
            if (!desbravando) return Passo.NADA;       // só começa a contar depois da chegada
            chegouMs = agora;
            // An artificial arrival with no scene ends on the same tick it arrives, and t0 is
            // never set.
            if (artificial && !temCena) {              // artificial sem cena: termina na hora
                feitaMs = agora;
                return Passo.FIM;
            }
        }
        if (t0Ms < 0) {
            if (temCena) {
                t0Ms = agora;
                return Passo.T0;
            }
            // With the default 14 s, arrival at 1000 and no scene yet, FIM comes on the first tick
            // at or after 15000.
            if (agora - chegouMs >= tetoSemCenaMs) { // nenhuma cena até o teto: termina
                feitaMs = agora;
                return Passo.FIM;
            }
            return Passo.NADA;
        }
        // Com fim marcado, termina nele; sem fim marcado, termina quando a cena some e passou a escuta mínima.
        boolean acabou = fimMs >= 0 ? agora >= fimMs : (!temCena && agora - t0Ms >= MIN_CENA_MS);
        // The cap counts from t0, not from marcar. With t0=0 and marcar(50000, 200000), fimMs
        // becomes 140000, but FIM still comes at 90000.
        if (acabou || agora - t0Ms >= TETO_CENA_MS) {
            feitaMs = agora;
            return Passo.FIM;
        }
        return Passo.NADA;
    }

    // Marca o fim previsto da fala. Devolve true se foi ela que definiu o t0.
    boolean marcar(long agora, long fim) {
        if (feitaMs >= 0) return false;
        if (chegouMs < 0) chegouMs = agora;
        // Example: agora=10000 gives fim=5000 → 10000, and fim=200000 → 100000.
        fimMs = Math.max(agora, Math.min(fim, agora + TETO_CENA_MS)); // o fim fica entre agora e o teto da cena
        if (t0Ms >= 0) return false;
        // marcar can set t0 without any scene; passo then goes straight to the end checks.
        t0Ms = agora;
        return true;
    }

    // Segura enquanto a revelação não terminou.
    boolean segura() { return feitaMs < 0; }
}
