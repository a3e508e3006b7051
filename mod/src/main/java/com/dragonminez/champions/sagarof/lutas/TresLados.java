package com.dragonminez.champions.sagarof.lutas;

import static com.dragonminez.champions.sagarof.lutas.RofLutas.d;
import static com.dragonminez.champions.sagarof.lutas.RofLutas.faixa;
import static com.dragonminez.champions.sagarof.lutas.RofLutas.obj;

import com.google.gson.JsonObject;

// ─────────────── Sem Paciência: Goku → Vegeta → Freeza ───────────────
// Três lados numa roda. A cada fase há um prazo para escolher o lado: quem segurar sozinho a maior
// presença por ficarMs leva; se o prazo acabar, fica o lado atual. Cada lado tem seus pesos de dano
// recebido e causado. Com a regra do Whis, o próprio Whis escolhe o lado a cada fase.
// ──────────────────────────────────────────────────────────────────────────────
public final class TresLados {
    public static final String ID = "sem_paciencia";

    public static final int GOKU = 0;
    public static final int VEGETA = 1;
    public static final int FREEZA = 2;
    public static final String[] NOMES = { "goku", "vegeta", "freeza" };

    public static final String REGRA_REPRISE = "lado_do_whis";

    /** Tempos, raios e os pesos de dano por lado, lidos do JSON dentro de faixas. */
    public static final class Regras {
        public double escolhaS = 10.0, raio = 2.6, afastamento = 6.0;
        public long ficarMs = 1200;
        /**
         * The arrays are final, but their contents are replaced by ler and comRegra. They are
         * indexed by GOKU, VEGETA and FREEZA.
         */
        public final double[] recebido = { 1.0, 1.15, 1.08 }, causado = { 0.9, 1.1, 1.0 };
        public boolean whisEscolhe;

        public static Regras ler(JsonObject j) {
            Regras r = new Regras();
            if (j == null) return r;
            r.escolhaS = faixa(d(j, "escolhaS", r.escolhaS), 2.0, 60.0);
            r.raio = faixa(d(j, "raio", r.raio), 1.0, 8.0);
            r.afastamento = faixa(d(j, "afastamento", r.afastamento), 3.0, 16.0);
            // The floor of 200 keeps fracao from dividing by zero.
            r.ficarMs = (long) faixa(d(j, "ficarMs", r.ficarMs), 200, 10000);
            for (int i = 0; i < 3; i++) {
                JsonObject lado = obj(j, NOMES[i]);
                r.recebido[i] = faixa(d(lado, "recebido", r.recebido[i]), 0.5, 1.5);
                r.causado[i] = faixa(d(lado, "causado", r.causado[i]), 0.5, 1.5);
            }
            return r;
        }

        /** Com a regra do Whis, é ele quem escolhe o lado, e nenhum lado recebe mais nem causa menos que o normal. */
        public Regras comRegra(String regra) {
            // Changes this instance and returns it. Applying it twice gives the same result.
            if (REGRA_REPRISE.equals(regra)) {
                whisEscolhe = true;
                for (int i = 0; i < 3; i++) {
                    // Only unfavourable values are pulled to 1.0: recebido 1.15 becomes 1.0 and
                    // causado 0.9 becomes 1.0. Favourable values stay.
                    recebido[i] = Math.min(1.0, recebido[i]);
                    causado[i] = Math.max(1.0, causado[i]);
                }
            }
            return this;
        }
    }

    public enum Evento { NADA, ESCOLHEU, FICOU } // FICOU = o prazo acabou sem nenhum lado segurar a escolha

    public final Regras r;
    private final int[] ajudas = new int[3];
    private final long[] parado = new long[3]; // ms acumulados por cada lado como o único com a maior presença
    private int lado = GOKU;
    /**
     * Long.MIN_VALUE marks that no choice is open.
     */
    private long fimEscolha = Long.MIN_VALUE;

    public TresLados(Regras r) { this.r = r; }

    public int lado() { return lado; }
    public boolean escolhendo() { return fimEscolha != Long.MIN_VALUE; }
    public long faltaMs(long agora) { return escolhendo() ? Math.max(0, fimEscolha - agora) : 0; }
    public int ajudas(int lado) { return ajudas[lado]; }
    /** 0..1 do tempo que o lado já segurou em relação a ficarMs. */
    public double fracao(int lado) { return faixa((double) parado[lado] / r.ficarMs, 0, 1); }
    /** O lado seguinte na roda. */
    public static int rival(int de) { return (de + 1) % 3; }
    /** O rival do lado atual. */
    public int adversario() { return rival(lado); }

    /** Multiplicadores de dano do lado atual; durante a escolha, 1.0 no recebido e 0.5 no causado. */
    public double recebido() { return escolhendo() ? 1.0 : r.recebido[lado]; }
    public double causado()  { return escolhendo() ? 0.5 : r.causado[lado]; }

    /** Nova fase: zera o tempo segurado. Com o Whis escolhendo, passa ao rival (a não ser que fica=true)
     *  e já decide; senão abre o prazo de escolha. */
    public Evento novaFase(long agora, boolean fica) {
        // Held time never carries over from one phase to the next.
        for (int i = 0; i < 3; i++) parado[i] = 0;
        if (r.whisEscolhe) {
            // With fica=true the side stays, but it still gets an aid counted.
            if (!fica) lado = rival(lado);
            ajudas[lado]++;
            fimEscolha = Long.MIN_VALUE;
            return Evento.ESCOLHEU;
        }
        // agora 50000 with escolhaS 10 gives 60000. Fractions of a millisecond are dropped.
        fimEscolha = agora + (long) (r.escolhaS * 1000);
        return Evento.NADA;
    }

    /** Por tick, durante a escolha: o lado com a maior presença, sem empate, acumula tempo e os outros
     *  perdem; ao chegar a ficarMs ele vira o lado. Se o prazo acabar, fica o lado atual. forca = presença por lado. */
    public Evento tick(long agora, long passouMs, int[] forca) {
        if (!escolhendo()) return Evento.NADA;
        // A negative step counts as 0.
        long dt = Math.max(0, passouMs);
        int melhor = 0, vencedor = -1;
        // Only strictly positive presence can win. A tie at the top cancels the winner: {2,2,1}
        // gives -1, but {2,2,3} gives 2. forca needs at least three entries.
        for (int i = 0; i < 3; i++) if (forca[i] > melhor) { melhor = forca[i]; vencedor = i; } else if (melhor > 0 && forca[i] == melhor) vencedor = -1;
        // The winner gains dt and the others lose dt, never going below 0. So holding 800 ms and
        // then losing the lead for 300 leaves 500.
        for (int i = 0; i < 3; i++) parado[i] = (i == vencedor) ? parado[i] + dt : Math.max(0, parado[i] - dt);
        // The hold is checked before the deadline, so reaching ficarMs on the last tick still
        // wins.
        if (vencedor >= 0 && parado[vencedor] >= r.ficarMs) { lado = vencedor; ajudas[lado]++; fimEscolha = Long.MIN_VALUE; return Evento.ESCOLHEU; }
        // On timeout the current side keeps its place and still gets an aid counted.
        if (agora >= fimEscolha) { ajudas[lado]++; fimEscolha = Long.MIN_VALUE; return Evento.FICOU; }
        return Evento.NADA;
    }
}
