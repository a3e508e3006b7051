/*
 * Drives a thin guide strip for a training fight from live frames. Each tick, `aplicar` reads a
 * `VivoQuadro` and records when preparation, the fight, a proof phase, the first success and a
 * single hint began, with -1 meaning not yet. `modo` turns those timestamps into one of five
 * display states. `alfaFaixa` and `altura` derive the fade and height from that state, and
 * `desenhar` paints it. `aplicar` should run before the readers on the same clock, since they only
 * read the recorded state.
 */
package com.dragonminez.champions.sintonia.apresentacao;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.List;

/**
 * O tutorial em <b>tempo real</b>: uma faixa fininha que nasce com a
 * primeira luta do treino, diz <b>O QUE fazer agora</b> e mantém viva a
 * <b>tecla da primeira ação</b>. Quando você erra, ela vira <b>DICA</b> e
 * volta. Passos e dicas moram em <b>{@link ComoFunciona}</b>.
 *
 * <p>Ciclo da faixa (no mesmo retângulo): <b>some sozinha em ~7 s</b>
 * (ou ~1,2 s depois de acertar); a <b>dica</b>, ~5,5 s. Enquanto a luta
 * NÃO começou, mostra a contagem da preparação.</p>
 */
public final class GuiaAbertura {

    /**
     * Durations in ms, compared against the `agora` clock passed to every method.
     */
    public static final long MOSTRA_MS = 7000;
    public static final long DICA_MS = 5500;
    public static final long AGORA_MS = 900;
    public static final long FADE_MS = 220;

    /**
     * The hint height fits up to three wrapped lines at a 9 px step starting at y=5.
     */
    public static final int W = 262;
    public static final int H = 24;
    public static final int H_DICA = 36;

    // estado do filme
    private String id = "";
    /**
     * Each timestamp is -1 until its event happens in the current run; `modo` tests them with >=
     * 0.
     */
    private long preparoVisto = -1;
    private long lutaDesde = -1;
    private long movDesde = -1;
    private long dicaDesde = -1;
    private long acertouEm = -1;
    private long fimEm = -1;
    private int movimento = -1;
    private int preparoMs = 3000;

    /**
     * Snapshot of counters 1..15 (index 0 unused), compared with later frames to detect errors
     * that increased.
     */
    private int[] base = new int[16];
    private int abertasBase;
    /**
     * -1 until the success counter of the current phase is first read.
     */
    private int contBase = -1;
    private boolean dicaDada;
    private boolean fim;

    private String dica = "";
    /**
     * Highest value of counter 9 seen so far, used only by the sustentar_1 hint.
     */
    private int serieMax;

    /**
     * Reuses the preparation length remembered at the last reset.
     */
    public void aplicar(VivoQuadro v, long agora) {
        aplicar(v, agora, preparoMs);
    }

    public void aplicar(VivoQuadro v, long agora, int preparoMsVisto) {
        if (v == null || v.vazio()) return;

        // A new run starts when the id changes, or when a finished run reports it is running
        // again.
        boolean novoFilme = !v.id().equals(id) || (fim && !v.fim());
        if (novoFilme) {
            id = v.id();
            fimEm = -1; acertouEm = -1; dicaDesde = -1; movDesde = -1;
            lutaDesde = -1; preparoVisto = -1; movimento = -1;
            dicaDada = false; fim = false; dica = "";
            base = new int[16];
            abertasBase = v.abertas();
            contBase = -1; serieMax = 0;
            // Negative preparation lengths are clamped to 0, so the countdown never runs
            // backwards.
            preparoMs = Math.max(0, preparoMsVisto);
            for (int i = 1; i <= 15; i++) base[i] = v.num(i);
        }

        if (v.fim()) {
            // `fimEm` keeps only the first finished frame.
            if (!fim) { fim = true; fimEm = agora; }
            return;
        }

        if (v.preparo()) { // a contagem da preparação manda
            if (preparoVisto < 0) preparoVisto = agora;
            return;
        }
        // On the first frame after preparation, the baseline is taken again so errors made during
        // the countdown are not counted.
        if (lutaDesde < 0) { // a mecânica valendo: ESTE é o momento-ação
            lutaDesde = agora;
            for (int i = 1; i <= 15; i++) base[i] = v.num(i);
            abertasBase = v.abertas();
        }

        // A phase change in the proof resets success tracking so the next phase's prompt shows
        // again. The first phase (from -1) leaves `movDesde` unset, so it still measures from
        // `lutaDesde`.
        if (v.prova() && v.movimento() != movimento) {
            if (movimento >= 0) movDesde = agora; // trocou a fase da prova
            movimento = v.movimento();
            acertouEm = -1;
            contBase = -1;
        }
        // Picks which counter measures success: in the proof, movement 2 uses counter 3 and other
        // movements use 1.
        int principal = v.prova()
                ? (v.movimento() == 2 ? 3 : 1)
                : indicePrincipal(v.id(), v.virou());
        if (contBase < 0) contBase = v.num(principal);
        // Success means the counter rose above its value at the start of the phase: for example,
        // contBase 4 and a frame with 5 set `acertouEm`.
        if (acertouEm < 0 && v.num(principal) > contBase) acertouEm = agora;

        // At most one hint per run, chosen from the first matching error.
        if (!dicaDada) {
            String r = null;
            if (!v.prova()) {
                // The first listed error counter that grew past its baseline selects the hint
                // text.
                for (int errs : ComoFunciona.errosDe(v.id())) {
                    if (v.num(errs) > base[errs]) { r = ComoFunciona.dica(v.id(), errs, 0); break; }
                }
                if (r == null && "sustentar_1".equals(v.id())) { // a série caiu a zero depois de crescer
                    serieMax = Math.max(serieMax, v.num(9));
                    // For example, a streak that reached 3 and then fell to 0 triggers this hint;
                    // a streak that never passed 1 does not.
                    if (serieMax >= 2 && v.num(9) == 0) r = "sintonia.guia.dica.sustentar_1";
                }
            } else if (v.abertas() > abertasBase) {
                r = ComoFunciona.dica("prova", 0, v.movimento());
            }
            if (r != null) { dica = r; dicaDesde = agora; dicaDada = true; }
        }
    }

    private static int indicePrincipal(String id, boolean virou) {
        return switch (id) {
            case "sentir_3" -> virou ? 3 : 1;
            case "sustentar_1", "sustentar_2", "sustentar_3" -> 9;
            default -> 1;
        };
    }

    public String id() { return id; }

    public enum Modo { NADA, CONTAGEM, AGORA, PRIMEIRA, DICA }

    /**
     * Priority goes hint, then countdown, then the fight banner, then the first-action prompt. The
     * countdown appears only once a preparation frame was seen.
     */
    public Modo modo(long agora) {
        if (id.isEmpty() || fim) return Modo.NADA;
        if (dicaDesde >= 0 && agora - dicaDesde < DICA_MS) return Modo.DICA;
        if (lutaDesde < 0) return preparoVisto >= 0 ? Modo.CONTAGEM : Modo.NADA;
        if (agora - lutaDesde < AGORA_MS) return Modo.AGORA;
        long ref = movDesde >= 0 ? movDesde : lutaDesde;
        // Only a success at or after the current reference counts.
        boolean acertou = acertouEm >= 0 && acertouEm >= ref;
        if (!acertou && agora - ref < MOSTRA_MS) return Modo.PRIMEIRA;
        // After a success the prompt lingers 1200 ms but never past the `MOSTRA_MS` window: with
        // ref 0 and a success at 6500, it ends at 7000, not 7700.
        if (acertou && agora - acertouEm < 1200 && agora - ref < MOSTRA_MS) return Modo.PRIMEIRA;
        return Modo.NADA;
    }

    /**
     * The alpha is the smaller of a fade-in from the mode's entry time and a fade-out toward its
     * exit, each over `FADE_MS`. For example, 110 ms after entry it gives 0.5.
     */
    public float alfaFaixa(long agora) {
        Modo m = modo(agora);
        if (m == Modo.NADA) return 0f;
        long entrada = switch (m) {
            case DICA -> dicaDesde; case CONTAGEM -> preparoVisto; case AGORA -> lutaDesde;
            // Without a phase change, the prompt enters at `lutaDesde + AGORA_MS`, the moment the
            // fight banner ends.
            default -> movDesde >= 0 ? movDesde : lutaDesde + AGORA_MS;
        };
        float a = SintoniaCores.limita((agora - entrada) / (float) FADE_MS);
        long saida = switch (m) {
            case DICA -> dicaDesde + DICA_MS;
            case PRIMEIRA -> {
                long ref = movDesde >= 0 ? movDesde : lutaDesde;
                yield acertouEm >= 0 && acertouEm >= ref ? acertouEm + 1200 : ref + MOSTRA_MS;
            }
            // The countdown and the banner get no scheduled fade-out; they end when `modo`
            // switches.
            default -> Long.MAX_VALUE;
        };
        float b = saida == Long.MAX_VALUE ? 1f
                : SintoniaCores.limita((saida - agora) / (float) FADE_MS);
        return Math.min(a, b);
    }

    public int altura(long agora) {
        Modo m = modo(agora);
        return m == Modo.NADA ? 0 : (m == Modo.DICA ? H_DICA : H);
    }

    public int contagem(long agora) {
        if (preparoVisto < 0) return 0;
        // Rounds the remaining ms up to whole seconds and clamps to 1..9. For example, with
        // preparoVisto 0, preparoMs 3000 and agora 1500, it shows 2; once time is over, it stays
        // at 1.
        return (int) Math.max(1, Math.min(9, (preparoVisto + preparoMs - agora + 999) / 1000));
    }

    public void desenhar(Pincel p, VivoQuadro v, TextosSintonia txt, ComoFuncionaPintor.Teclas teclas,
                         long agora, boolean reduzido) {
        Modo m = modo(agora);
        if (m == Modo.NADA) return;

        int larg = W, alt = altura(agora);
        // A negative seal value is treated as 0.
        int selo = Math.max(0, v.selo());
        int cor = m == Modo.DICA ? 0xFFFFC857 : SintoniaCores.selo(selo);

        p.plate(-1, -1, larg + 2, alt + 2, 5, SintoniaCores.alfa(0xFF06090D, 0.62f));
        p.plate(0, 0, larg, alt, 4, SintoniaCores.alfa(0xFF0D1620, 0.92f));
        p.fill(0, 4, 1, alt - 3, SintoniaCores.alfa(cor, 0.85f));
        p.gradH(4, 0, larg / 2, 1, SintoniaCores.alfa(cor, 0.7f), SintoniaCores.alfa(cor, 0f));

        // In the proof the current movement chooses the first action; every other id uses phase 0.
        int m0 = v.prova() ? Math.max(0, v.movimento()) : 0;
        ComoFunciona.Primeira pr = ComoFunciona.primeira(v.id(), m0);
        String keyTecla = ComoFuncionaPintor.nomeTecla(teclas, txt, pr.papel());
        // Oscillates between 0.1 and 1.0; reduced motion keeps it at 1.
        float pulse = reduzido ? 1f : 0.55f + 0.45f * (float) Math.sin(agora * 0.009);

        switch (m) {
            case DICA -> {
                String tag = SintoniaHudPintor.maiusculas(txt.t("sintonia.guia.dica"));
                p.plate(5, 4, p.largura(tag) + 8, 10, 2, SintoniaCores.alfa(cor, 0.18f));
                p.texto(tag, 9, 5, SintoniaCores.mix(cor, 0xFFFFFFFF, 0.25f), false, 0);
                int tx = 5 + p.largura(tag) + 14;
                int y = 5;
                for (String ln : AbaPintor.quebrar(p, txt.t(dica), larg - tx - 6, 3)) {
                    p.texto(ln, tx, y, 0xFFE4EDF3, false, 0);
                    y += 9;
                }
                // A bar that shrinks from full width to zero over the hint's `DICA_MS`.
                p.fill(4, alt - 2, 4 + Math.round((larg - 8)
                        * (1f - SintoniaCores.limita((agora - dicaDesde) / (float) DICA_MS))),
                        alt - 1, SintoniaCores.alfa(cor, 0.55f));
            }
            case CONTAGEM -> {
                int n = contagem(agora);
                // Fraction already elapsed in the current second; the double modulo keeps it
                // non-negative after the remaining time goes below zero.
                float fracao = 1f - (((preparoVisto + preparoMs - agora) % 1000 + 1000) % 1000) / 1000f;
                Traco.anel(p, 12, alt / 2f, 8, 2.2f, 24, SintoniaCores.alfa(0xFF06090D, 0.9f));
                // The arc starts at -π/2 and its length matches the part of the current second
                // still remaining.
                Traco.arco(p, 12, alt / 2f, 8, 2.2f, -1.5707964f,
                        -1.5707964f + 6.2831855f * (1f - SintoniaCores.limita(fracao)), 24, cor);
                p.texto(Integer.toString(n), 12, alt / 2f - 3, 0xFFE4EDF3, true, 1);
                String tag = SintoniaHudPintor.maiusculas(txt.t("sintonia.guia.primeiro"));
                p.texto(tag, 25, alt / 2f - 4, 0xFF8C9DAC, false, 0);
                int tx = 25 + p.largura(tag) + 6;
                int ktw = ComoFuncionaPintor.tecla(p, tx, 5, keyTecla, cor, pr.proibida(), 0.3f);
                linhas(p, txt.t(pr.chave()), tx + ktw + 5, larg - tx - ktw - 11, alt);
            }
            case AGORA -> {
                // `e` runs from 0 to 1 over `AGORA_MS`, so the halo grows while fading out.
                float e = SintoniaCores.limita((agora - lutaDesde) / (float) AGORA_MS);
                String msg = SintoniaHudPintor.maiusculas(txt.t("sintonia.guia.agora_luta"));
                p.halo(larg / 2f, alt / 2f, larg * 0.4f * (0.6f + 0.4f * e), alt,
                        cor, 0.5f * (1f - e));
                int tl = p.larguraTitulo(msg, 2f);
                // The large title is used only if it fits with a 20 px margin and really renders
                // at least 1.25 times the normal text width; otherwise the text is drawn plain and
                // centred.
                if (tl <= larg - 20 && tl >= p.largura(msg) * 1.25f) {
                    p.titulo(msg, larg / 2f - tl / 2f, 3f, 2f,
                            SintoniaCores.clarear(cor, 0.3f), 1f, 0);
                } else {
                    p.texto(msg, larg / 2f, 7, SintoniaCores.clarear(cor, 0.3f), true, 1);
                }
            }
            case PRIMEIRA -> {
                long ref = movDesde >= 0 ? movDesde : lutaDesde;
                int ktw = ComoFuncionaPintor.tecla(p, 6, 5, keyTecla, cor, pr.proibida(), pulse);
                linhas(p, txt.t(pr.chave()), 6 + ktw + 6, larg - ktw - 18, alt);
                // Same shrinking bar as the hint, measured from the phase reference over
                // `MOSTRA_MS`.
                p.fill(4, alt - 2, 4 + Math.round((larg - 8)
                        * (1f - SintoniaCores.limita((agora - ref) / (float) MOSTRA_MS))),
                        alt - 1, SintoniaCores.alfa(cor, 0.55f));
            }
            default -> { }
        }
    }

    /**
     * Wraps to at most two lines and centres them vertically in the strip. For example, two lines
     * in height 24 start at y = 12 - 8.5 - 1 = 2.5.
     */
    private static void linhas(Pincel p, String texto, float x, int largura, int alt) {
        List<String> ln = AbaPintor.quebrar(p, texto, largura, 2);
        float y = alt / 2f - (ln.size() * 9 - 1) / 2f - 1;
        for (String s : ln) { p.texto(s, x, y, 0xFFE4EDF3, false, 0); y += 9; }
    }
}
