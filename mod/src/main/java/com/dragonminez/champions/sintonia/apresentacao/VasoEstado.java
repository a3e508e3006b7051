package com.dragonminez.champions.sintonia.apresentacao;

/** Estado do vaso com a animação das transições: níveis dos três movimentos, vagas abertas/seladas,
 *  tremor, fatal e fim. Alimentado por um {@link VivoQuadro}; toda transição depende só do tempo decorrido
 *  desde o carimbo correspondente. */
public final class VasoEstado {

    public static final int VAGAS = 7;

    // Janelas das transições (ms).
    public static final long RACHA_CORRE_MS = 140;
    public static final long RACHA_CLARAO_MS = 420;
    public static final long TREMOR_MS = 320;
    public static final long OURO_CORRE_MS = 650;
    public static final long FECHA_MS = 520;
    public static final long ESCURECE_MS = 900;
    public static final long ENCHE_RACA_MS = 1_500;

    /** Meia-vida (s) da aproximação do nível ao alvo. */
    public static final float MEIA_VIDA_S = 0.11f;

    /**
     * LONGE means no stamp. LONGE + 1 means finished without animation, so flags stay set while
     * intensities stay at rest.
     */
    private static final long LONGE = -1_000_000_000L; // marcador de "sem carimbo"

    /** Nível de cada movimento [0,1] (animável). */
    public final float[] nivel = new float[3];
    private final float[] alvo = new float[3];

    /** Estado de cada vaga. */
    public static final int NADA = 0;
    public static final int ABERTA = 1;
    public static final int OURO = 2;
    public final int[] vaga = new int[VAGAS];
    /** Carimbo da abertura de cada vaga e da selagem em ouro. */
    public final long[] abriuEm = new long[VAGAS];
    public final long[] selouEm = new long[VAGAS];

    /** Carimbo do fechamento de cada movimento. */
    public final long[] fechouEm = new long[3];
    public int movimento = 0;
    public int toleradas = 3;

    public boolean fim;
    public boolean sucesso;

    public long fimEm = LONGE;       // início do escurecimento/enchimento
    public long tremeEm = LONGE;
    public long ultimoPasso = LONGE;
    public long fatalEm = LONGE;
    private boolean primeiro = true;

    /** Estado inicial: tudo fechado, sem animação. */
    public VasoEstado() {
        reiniciar();
    }

    /** Volta ao estado inicial. */
    public void reiniciar() {
        for (int g = 0; g < 3; g++) {
            nivel[g] = 0f;
            alvo[g] = 0f;
            fechouEm[g] = LONGE;
        }
        for (int i = 0; i < VAGAS; i++) {
            vaga[i] = NADA;
            abriuEm[i] = LONGE;
            selouEm[i] = LONGE;
        }
        movimento = 0;
        fim = false;
        sucesso = false;
        fimEm = LONGE;
        tremeEm = LONGE;
        ultimoPasso = LONGE;
        fatalEm = LONGE;
        primeiro = true;
    }

    /** Estado montado direto, sem animação: alvo == nível, vagas preenchidas na hora. */
    public static VasoEstado fixo(float n1, float n2, float n3, int abertas, int seladas,
                                  int toleradas, boolean fim, boolean sucesso) {
        VasoEstado v = new VasoEstado();
        v.nivel[0] = v.alvo[0] = SintoniaCores.limita(n1);
        v.nivel[1] = v.alvo[1] = SintoniaCores.limita(n2);
        v.nivel[2] = v.alvo[2] = SintoniaCores.limita(n3);
        v.toleradas = toleradas;
        int i = 0;
        // Sealed slots fill first and open slots follow. Anything beyond VAGAS is dropped.
        for (int s = 0; s < seladas && i < VAGAS; s++) v.vaga[i++] = OURO;
        // On defeat the shown open slots are capped at the tolerated count. The overflow shows as
        // the fatal one.
        int a = fim && !sucesso ? Math.min(abertas, toleradas) : abertas;
        for (int s = 0; s < a && i < VAGAS; s++) v.vaga[i++] = ABERTA;
        v.fim = fim;
        v.sucesso = sucesso;
        // With no stamp, escuro and raca return 1.
        if (fim) v.fimEm = LONGE; // já escurecido/enchido
        if (fim && !sucesso && abertas > toleradas) v.fatalEm = LONGE + 1; // fatal já concluída
        for (int g = 0; g < 3; g++) {
            // LONGE + 1 makes fechada true while fechando stays 0.
            if (v.nivel[g] >= 0.999f) v.fechouEm[g] = LONGE + 1; // já fechado, sem animação
        }
        v.primeiro = false;
        return v;
    }

    public int abertas() {
        int n = 0;
        for (int x : vaga) n += x == ABERTA ? 1 : 0;
        // abertas can exceed the stored open slots by one when fatal.
        return n + (fatal() ? 1 : 0); // a fatal conta como mais uma aberta
    }

    public int seladas() {
        int n = 0;
        for (int x : vaga) n += x == OURO ? 1 : 0;
        return n;
    }

    public boolean fatal() {
        return fatalEm != LONGE;
    }

    /**
     * Aplica o quadro com transição. No primeiro quadro tudo é aplicado sem animação.
     *
     * @param tremeEm carimbo usado para as transições disparadas por este quadro
     */
    public void aplicar(VivoQuadro q, long tremeEm) {
        if (q == null || !q.prova()) return;
        // The field is cleared before any work, so every later frame animates.
        boolean primeiro = this.primeiro;
        this.primeiro = false;
        toleradas = q.toleradas();

        // níveis dos movimentos: os anteriores ao atual cheios, o atual pelo enchimento
        int m = q.fim() && q.sucesso() ? 3 : q.movimento();
        for (int g = 0; g < 3; g++) {
            float a = g < m ? 1f : g == m ? q.enchimento() : 0f;
            alvo[g] = a;
            if (primeiro) nivel[g] = a;
            // The closing stamp is set once. On the first frame it is LONGE + 1, so it closes
            // without animation.
            if (g < m && fechouEm[g] == LONGE) fechouEm[g] = primeiro ? LONGE + 1 : tremeEm;
        }
        // Capped at 2, so it stays usable as a movement index.
        movimento = Math.min(2, q.movimento());

        // vagas seladas: a aberta mais antiga vira ouro; sem aberta, usa uma livre
        for (int s = seladas(); s < q.seladas(); s++) {
            int i = maisAntiga(ABERTA);
            if (i < 0) i = livre();
            if (i < 0) break;
            vaga[i] = OURO;
            selouEm[i] = primeiro ? LONGE : tremeEm;
            // An unstamped slot is backdated by RACHA_CORRE_MS, so its crack shows complete at the
            // seal while its flash is already a third faded.
            if (abriuEm[i] == LONGE && !primeiro) abriuEm[i] = tremeEm - RACHA_CORRE_MS;
        }
        // na derrota, as abertas mostradas ficam limitadas às toleradas
        int abertasAlvo = q.fim() && !q.sucesso() ? Math.min(q.abertas(), toleradas) : q.abertas();
        int abertasAtuais = 0;
        for (int x : vaga) if (x == ABERTA) abertasAtuais++;
        // New openings take the lowest free slots and restart the tremor.
        for (; abertasAtuais < abertasAlvo; abertasAtuais++) {
            int i = livre();
            if (i < 0) break;
            vaga[i] = ABERTA;
            abriuEm[i] = primeiro ? LONGE : tremeEm;
            if (!primeiro) this.tremeEm = tremeEm;
        }
        // abertas a mais: fecha as mais novas
        for (; abertasAtuais > abertasAlvo; abertasAtuais--) {
            int i = maisNova(ABERTA);
            if (i < 0) break;
            vaga[i] = NADA;
            abriuEm[i] = LONGE;
        }

        // fatal: derrota com mais abertas que as toleradas
        if (q.fim() && !q.sucesso() && q.abertas() > toleradas && fatalEm == LONGE) {
            fatalEm = primeiro ? LONGE + 1 : tremeEm;
            if (!primeiro) this.tremeEm = tremeEm;
        }

        // The end is latched. A later frame cannot flip sucesso.
        if (q.fim() && !fim) {
            fim = true;
            sucesso = q.sucesso();
            fimEm = primeiro ? LONGE : tremeEm; // no primeiro quadro: já escuro/enchido
        }
    }

    private int livre() {
        for (int i = 0; i < VAGAS; i++) if (vaga[i] == NADA) return i;
        return -1;
    }

    private int maisAntiga(int estado) {
        int melhor = -1;
        for (int i = 0; i < VAGAS; i++) {
            // Strict < breaks ties toward the lowest index.
            if (vaga[i] == estado && (melhor < 0 || abriuEm[i] < abriuEm[melhor])) melhor = i;
        }
        return melhor;
    }

    private int maisNova(int estado) {
        int melhor = -1;
        for (int i = 0; i < VAGAS; i++) {
            // >= breaks ties toward the highest index.
            if (vaga[i] == estado && (melhor < 0 || abriuEm[i] >= abriuEm[melhor])) melhor = i;
        }
        return melhor;
    }

    /** Aproxima os níveis dos alvos pelo tempo decorrido (passo limitado a 0,25 s). */
    public void passo(long agora) {
        // The first call only records a baseline, and levels do not move.
        if (ultimoPasso == LONGE) {
            ultimoPasso = agora;
            return;
        }
        // dt is clamped to [0, 0.25] s. A clock going backward or a long pause cannot overshoot.
        float dt = Math.max(0f, Math.min(0.25f, (agora - ultimoPasso) / 1000f));
        ultimoPasso = agora;
        if (dt <= 0f) return;
        // This step is frame-rate independent. For example, dt 0.11 s gives k 0.5 and dt 0.016 s
        // gives k ≈ 0.096.
        float k = 1f - (float) Math.pow(0.5, dt / MEIA_VIDA_S);
        for (int g = 0; g < 3; g++) {
            nivel[g] += (alvo[g] - nivel[g]) * k;
            // Snapping ends the endless approach once within 0.002.
            if (Math.abs(alvo[g] - nivel[g]) < 0.002f) nivel[g] = alvo[g];
        }
    }

    /** Progresso da abertura da vaga (1 = completa). Sem carimbo = já completa. */
    public float correu(int i, long agora) {
        return abriuEm[i] == LONGE ? 1f : SintoniaCores.limita((agora - abriuEm[i]) / (float) RACHA_CORRE_MS);
    }

    /** Intensidade do clarão da abertura, desaparecendo. */
    public float clarao(int i, long agora) {
        return abriuEm[i] == LONGE ? 0f : 1f - SintoniaCores.limita((agora - abriuEm[i]) / (float) RACHA_CLARAO_MS);
    }

    /** Progresso da virada em ouro [0,1]. 1 = já ouro sem animação. */
    public float ouro(int i, long agora) {
        return selouEm[i] == LONGE ? 1f : SintoniaCores.sai((agora - selouEm[i]) / (float) OURO_CORRE_MS);
    }

    /** Intensidade do tremor, desaparecendo. */
    public float tremor(long agora) {
        return tremeEm == LONGE ? 0f : 1f - SintoniaCores.limita((agora - tremeEm) / (float) TREMOR_MS);
    }

    /** Intensidade da animação de fechamento do movimento, desaparecendo. 0 = sem animação. */
    public float fechando(int g, long agora) {
        // Both LONGE and LONGE + 1 give 0, so a movement closed without animation never flashes.
        return fechouEm[g] <= LONGE + 1 ? 0f : 1f - SintoniaCores.limita((agora - fechouEm[g]) / (float) FECHA_MS);
    }

    public boolean fechada(int g) {
        return fechouEm[g] != LONGE;
    }

    /** Força do escurecimento da derrota [0,1]. */
    public float escuro(long agora) {
        return fim && !sucesso
                ? fimEm == LONGE ? 1f : SintoniaCores.suave((agora - fimEm) / (float) ESCURECE_MS) : 0f;
    }

    /** Força do enchimento da vitória [0,1], começando 250 ms depois do fim. */
    public float raca(long agora) {
        return fim && sucesso
                ? fimEm == LONGE ? 1f : SintoniaCores.suave((agora - fimEm - 250) / (float) ENCHE_RACA_MS) : 0f;
    }

    /** Progresso da animação da fatal (1 = concluída). 0 = sem fatal. */
    public float fatalCorreu(long agora) {
        return !fatal() ? 0f
                : fatalEm <= LONGE + 1 ? 1f : SintoniaCores.limita((agora - fatalEm) / 280.0f);
    }
}
