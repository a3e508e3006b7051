/*
 * Tracks the timing state behind the tree II visuals for one form string, fed by `evento` (tree
 * transitions or form-specific events), by `clipe` (animation keys), by `ardil` and by per-tick
 * `passo` calls. Inputs stamp instants into per-node arrays and a set of ball, muscle, arm, needle
 * and hiccup fields, and some of them emit effects at once through the `Saida` callback. The
 * render-side queries (`aberto`, `nivel`, `bola`, `puf`, `musculo`, `vapor`, `bracoU`, `encaixe`,
 * `riscos`) turn those instants into 0..1 progress, -1 or 0 when inactive. `NUNCA` marks anything
 * that has not happened, and `limpar` puts every field back to that state. `passo` must be called
 * for the ball to end on its own timeout.
 */
package com.dragonminez.champions.divino.visual.patamar2.logica;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.arvore.ArvoreDivinaIds;

import java.util.Arrays;

/** Estado visual da árvore II, alimentado por eventos e clipes. */
public final class NosIIEstado {
    /**
     * Event id that `evento` sends to the per-node tree handler instead of the form-specific
     * `base` handler.
     */
    public static final int EV_ARVORE = 900;
    // payloads: x=índice da casa na árvore, y=ABRIU|FECHOU|PEGOU
    public static final int ABRIU = 1, FECHOU = 2, PEGOU = 3;
    /**
     * Node indices into the per-node arrays; `N` is their length and the bound checked by `arvore`
     * and `nome`, which maps an index to the race branch entry at the same position.
     */
    public static final int H1 = 0, P1 = 1, H2 = 2, P2 = 3, U1 = 4, H3 = 5, P3 = 6, DA = 7, DB = 8, U2 = 9, N = 10;

    public static final int EV_EMENDA_AZUL = 100;
    public static final int EV_AFOBADO = 101;
    public static final int EV_LEITURA_CONTRA = 121;// x = degraus lidos (0..6)
    public static final int EV_GANHO = 101;
    public static final int EV_BRILHO = 120;
    public static final int EV_SECA = 102;
    public static final int EV_DISPARO = 101;
    public static final int EV_ALVEJADO = 120;
    /**
     * Values compared with the y payload of `EV_AFOBADO` in the frostdemon branch: `G_SEM_MAOS`
     * emits `FAGULHAS`, while `G_FERIDO` emits `LASCAS` and stamps `feridoEm`.
     */
    public static final int G_SEM_MAOS = 6, G_FERIDO = 7, G_APOSTA = 8;

    // clipes ld2_* (chaves SEM o prefixo combat.)
    public static final String CLIPE_AGULHA = "ld2_blue_agulha_azul";
    public static final String CLIPE_SEM_MAOS = "ld2_golden_sem_as_maos";
    public static final String CLIPE_KAME = "ld2_arte_viva_kamehameha_de_mentira";
    public static final String CLIPE_MUSCULO = "ld2_arte_viva_musculo_do_mestre";
    /**
     * Matched by prefix in the default branch of `clipe`, so longer keys starting with it also
     * trigger `HIC`.
     */
    public static final String CLIPE_CAMBALEIO = "ld2_arte_viva_cambaleio";
    public static final String CLIPE_BRACO = "ld2_estelar_braco_bumerangue";
    public static final String CLIPE_ENCAIXE = "ld2_estelar_braco_bumerangue_encaixe";

    /**
     * `ENTRA_MS` and `SAI_MS` are the fade widths used by `nivel`; `FOLGA_MS` is extra time a node
     * stays open past its duration, and it is also added to the muscle total when the node opens
     * it.
     */
    public static final int ENTRA_MS = 160, SAI_MS = 240, FOLGA_MS = 1200;
    /**
     * `BRACO_FORA_MS` is the outbound arm progress span, `BRACO_PEGO_MS` the window in which a
     * catch or a repeat ABRIU belongs to the same throw, and `BRACO_MESMO_MS` the window in which
     * a repeat ABRIU is ignored.
     */
    public static final int BRACO_FORA_MS = 1500, BRACO_PEGO_MS = 2600, BRACO_MESMO_MS = 900;
    public static final int KAME_MS = 1000, PUF_MS = 480;
    /**
     * `MUSCULO_DE`..`MUSCULO_ATE` is the fade-in range counted from `musculoEm`, and `MUSCULO_SAI`
     * the fade-out after the end. `MUSCULO_POR_ARDIL` is both the ms per change for clip-driven
     * durations and the window in which a new start extends instead of restarting.
     */
    public static final int MUSCULO_DE = 250, MUSCULO_ATE = 900, MUSCULO_SAI = 320, MUSCULO_POR_ARDIL = 1500;
    // janela em que o último ardil visto ainda conta para o músculo
    public static final int ARDIL_VISTO_MS = 2500;
    /**
     * `SEGUIDA_MS` is the largest gap between blue splices that keeps the streak going;
     * `SEGUIDAS_MAX` caps it.
     */
    public static final int VAPOR_MS = 900, SEGUIDA_MS = 3000, SEGUIDAS_MAX = 8;
    public static final int RISCOS_MS = 8000;
    /** Janela depois de pegar DA em que os riscos aparecem mesmo sem mira. */
    public static final int REVIDE_VISTO_MS = 30_000;
    /**
     * Sentinel for "never happened". A quarter of `Long.MIN_VALUE` keeps `t - NUNCA` from
     * overflowing for ordinary non-negative t while staying huge, so elapsed-time tests pass and
     * `fechou < abriu` treats "never" as earliest.
     */
    public static final long NUNCA = Long.MIN_VALUE / 4;

    /**
     * The int passed with each effect is the streak for `ANEL`, x for `FAGULHAS`, `LASCAS`,
     * `ZIGZAG` and `ALVEJADO`, x clamped at 0 for `FIO_OURO`, 1 or 0 (bite) for `PUF`, and 0
     * otherwise.
     */
    public enum Efeito { ANEL, AGULHA, FAGULHAS, LASCAS, PREMIO, MEDALHA_QUEBROU, EXPLOSAO, POSE,
        FIO_OURO, INTERROGA, HIC, PUF, ZIGZAG, REDE, ALVEJADO, RICOCHETE, BRACO, ENCAIXE }
    public interface Saida { void efeito(Efeito e, int forca); }

    /**
     * Per-node last open, close and catch instants; a node counts as open only while its close is
     * older than its open.
     */
    private final long[] abriu = new long[N], fechou = new long[N], pegou = new long[N];
    /**
     * Duration in ms loaded from `def` on each ABRIU; 5000 after `limpar` or when the node has no
     * id.
     */
    private final int[] dura = new int[N];
    private long emendaEm, leituraEm, feridoEm, kameEm, kameFim, musculoEm, musculoFim,
        ardilEm, bracoEm, bracoFim, agulhaEm, hicEm;
    /**
     * `ardil` holds the last value given to `ardil()` (floored at 0); `ardilVisto` keeps the last
     * positive one.
     */
    private int seguidas, degrau, musculoDura, ardil, ardilVisto;
    /**
     * `musculoServidor` records that the node set the muscle duration since the current start, so
     * clip values stop overwriting it.
     */
    private boolean kameMordida, kamePuf, bracoPego, musculoServidor;

    public NosIIEstado() { limpar(); }

    /**
     * Sentinels must be restored here, or every elapsed-time query would read stale instants;
     * `dura` goes back to the same 5000 fallback as `duracao`.
     */
    public void limpar() {
        Arrays.fill(abriu, NUNCA);
        Arrays.fill(fechou, NUNCA);
        Arrays.fill(pegou, NUNCA);
        Arrays.fill(dura, 5000);
        emendaEm = leituraEm = feridoEm = kameEm = kameFim = musculoEm = musculoFim =
            ardilEm = bracoEm = bracoFim = agulhaEm = hicEm = NUNCA;
        seguidas = degrau = musculoDura = ardil = ardilVisto = 0;
        kameMordida = kamePuf = bracoPego = musculoServidor = false;
    }

    public void evento(String form, int id, int x, int y, NosIIDef def, long t, Saida saida) {
        // A null form, definition or output drops the event without touching state.
        if (form == null || def == null || saida == null) return;
        if (id == EV_ARVORE) arvore(form, x, y, def, t, saida);
        else base(form, id, x, y, def, t, saida);
    }

    private void arvore(String form, int no, int evento, NosIIDef def, long t, Saida saida) {
        // Out-of-range node or transition is rejected before any array write.
        if (no < 0 || no >= N || evento < ABRIU || evento > PEGOU) return;
        // android: H3 é o braço bumerangue
        if ("android".equals(form) && no == H3) { braco(evento, t, saida); return; }
        // The duration is reloaded on every opening, so a change in `def` applies from the next
        // ABRIU.
        if (evento == ABRIU) { abriu[no] = t; dura[no] = duracao(form, no, def); }
        else if (evento == FECHOU) fechou[no] = t; else pegou[no] = t;
        // Arrow cases do not fall through; an unknown form only records the timestamps above.
        switch (form) {
            // Opening H1 resets the streak; catching H3 goes through `agulha`, which also closes
            // H3.
            case "saiyan" -> { if (no == H1 && evento == ABRIU) seguidas = 0;
                else if (no == H3 && evento == PEGOU) agulha(t, saida); }
            case "frostdemon" -> {
                if (no == H2 && evento == PEGOU) saida.efeito(Efeito.PREMIO, 0);
                else if (no == H2 && evento == FECHOU) saida.efeito(Efeito.MEDALHA_QUEBROU, 0);
                else if (no == H3 && evento == ABRIU) saida.efeito(Efeito.EXPLOSAO, 0);
                else if (no == P3 && evento == PEGOU) saida.efeito(Efeito.POSE, 0);
                if (no == H2 && evento == PEGOU) fechou[no] = t; // pegar H2 também fecha a casa
            }
            // H2 open starts the ball and H2 catch ends it with a bite. H3 open starts the muscle
            // with the node duration plus `FOLGA_MS`, and H3 close marks its end only while it is
            // running and not yet ended.
            case "human" -> {
                if (no == P1 && evento == PEGOU) saida.efeito(Efeito.INTERROGA, 0);
                else if (no == H2 && evento == ABRIU) kame(t);
                else if (no == H2 && evento == PEGOU) fimDaBola(true, t, saida);
                else if (no == H3 && evento == ABRIU) musculo(true, def.duracaoMs("musculo_do_mestre") + FOLGA_MS, t);
                else if (no == H3 && evento == FECHOU && musculoEm != NUNCA && musculoFim < musculoEm) musculoFim = t;
            }
            // H3 for android never reaches here because it was diverted to `braco` above.
            case "android" -> { if (no == H2 && evento == ABRIU) saida.efeito(Efeito.REDE, 0);
                else if (no == H1 && evento == PEGOU) saida.efeito(Efeito.RICOCHETE, 0); }
        }
    }

    private void base(String form, int id, int x, int y, NosIIDef def, long t, Saida saida) {
        switch (form) {
            case "saiyan" -> {
                if (id == EV_EMENDA_AZUL) {
                    // A gap over `SEGUIDA_MS` restarts the streak at 1, otherwise it climbs up to
                    // 8. Events at 0, 2000 and 6000 give 1, 2, then 1, since 4000 > 3000; the
                    // first event sees a huge gap from `NUNCA`.
                    seguidas = t - emendaEm > SEGUIDA_MS ? 1 : Math.min(SEGUIDAS_MAX, seguidas + 1);
                    emendaEm = t;
                    // The streak counts even when H1 is closed; only the ring effect needs it
                    // open.
                    if (aberto(H1, t)) saida.efeito(Efeito.ANEL, seguidas);
                } else if (id == EV_AFOBADO) seguidas = 0;
                else if (id == EV_LEITURA_CONTRA) { degrau = Math.max(0, Math.min(6, x)); leituraEm = t; }
            }
            case "frostdemon" -> {
                if (id == EV_AFOBADO && y == G_SEM_MAOS) saida.efeito(Efeito.FAGULHAS, x);
                else if (id == EV_AFOBADO && y == G_FERIDO) { feridoEm = t; saida.efeito(Efeito.LASCAS, x); }
                else if (id == EV_BRILHO) saida.efeito(Efeito.FIO_OURO, Math.max(0, x));
            }
            // A dry event ends the ball without a bite, and only within 1400 ms of its start.
            case "human" -> { if (id == EV_SECA && kameEm != NUNCA && t - kameEm <= 1400) fimDaBola(false, t, saida); }
            case "android" -> {
                // Closing H1 here makes `aberto` and `nivel` treat it as ended at t.
                if (id == EV_AFOBADO && aberto(H1, t)) { fechou[H1] = t; saida.efeito(Efeito.ZIGZAG, x); }
                else if (id == EV_BRILHO) saida.efeito(Efeito.ALVEJADO, x);
            }
        }
    }

    private static int duracao(String form, int no, NosIIDef def) {
        String id = nome(form, no);
        // Nodes with no id fall back to 5000 ms.
        return id.isEmpty() ? 5000 : def.duracaoMs(id);
    }

    /** id do nó na árvore, ou "" fora dela. */
    public static String nome(String form, int no) {
        RacaDivina raca = RacaDivina.porId(form);
        if (raca == null || no < 0 || no >= N) return "";
        var ramo = ArvoreDivinaIds.ramoDe(raca);
        // An index past the race branch also yields "", so such nodes keep the fallback duration.
        return no < ramo.size() ? ramo.get(no).id() : "";
    }

    /** true se a chave é um clipe ld2_ tratado aqui. */
    public boolean clipe(String fullKey, NosIIDef def, long t, Saida saida) {
        if (fullKey == null || def == null || saida == null) return false;
        // "combat." is seven characters, so "combat.ld2_x" becomes "ld2_x".
        String key = fullKey.startsWith("combat.") ? fullKey.substring(7) : fullKey;
        if (!key.startsWith("ld2_")) return false;
        switch (key) {
            case CLIPE_AGULHA -> agulha(t, saida);
            // Opens H1 only if not already open, so a running window is not restarted.
            case CLIPE_SEM_MAOS -> { if (!aberto(H1, t)) { abriu[H1] = t; dura[H1] = def.duracaoMs("sem_as_maos"); } }
            case CLIPE_KAME -> kame(t);
            case CLIPE_MUSCULO -> {
                // sem ardil recente presume 2 mudanças, a mínima
                int mudancas = t - ardilEm <= ARDIL_VISTO_MS ? Math.max(2, ardilVisto) : 2;
                musculo(false, mudancas * MUSCULO_POR_ARDIL, t);
            }
            // The arm clip goes through the same throw logic, so within a series it may count as a
            // catch.
            case CLIPE_BRACO -> braco(NosIIEstado.ABRIU, t, saida);
            case CLIPE_ENCAIXE -> pegar(t, saida);
            default -> {
                if (!key.startsWith(CLIPE_CAMBALEIO)) return false;
                hicEm = t; saida.efeito(Efeito.HIC, 0);
            }
        }
        return true;
    }

    /** visto > 0 registra os degraus vistos; visto 0 só renova o instante se já havia ardil. */
    public void ardil(int visto, long t) {
        // After ardil(3, t), one ardil(0, t2) refreshes `ardilEm` because `ardil` was 3; a second
        // ardil(0) does not, since `ardil` is now 0.
        if (visto > 0) { ardilVisto = visto; ardilEm = t; }
        else if (ardil > 0) ardilEm = t;
        ardil = Math.max(0, visto);
    }

    private void agulha(long t, Saida saida) {
        if (t - agulhaEm < 600) return; // ignora repetições em menos de 600 ms
        // Closing H3 ends that node's window together with the needle effect.
        agulhaEm = t; fechou[H3] = t; saida.efeito(Efeito.AGULHA, 0);
    }

    private void kame(long t) {
        // A restart within `KAME_MS` of the last start is ignored, so a running ball keeps its
        // start.
        if (t - kameEm < KAME_MS) return;
        kameEm = t; kameFim = NUNCA; kamePuf = kameMordida = false;
    }

    private void fimDaBola(boolean mordida, long t, Saida saida) {
        // Only the first end of each ball counts; later ends are ignored until `kame` restarts it.
        if (kameEm == NUNCA || kameFim != NUNCA) return;
        kameFim = t; kameMordida = mordida; kamePuf = true;
        saida.efeito(Efeito.PUF, mordida ? 1 : 0);
    }

    // a duração vinda do nó prevalece; a do clipe só vale enquanto o nó não a definiu
    private void musculo(boolean porNo, int totalMs, long t) {
        // Running means started, not ended, and under 1500 ms old; otherwise the call restarts the
        // muscle from t.
        boolean ligado = musculoEm != NUNCA && musculoFim < musculoEm && t - musculoEm < MUSCULO_POR_ARDIL;
        if (!ligado) { musculoEm = t; musculoFim = NUNCA; musculoServidor = false; }
        // A clip then the node within 1500 ms: the node total replaces the clip's, and a later
        // clip leaves it alone.
        if (porNo || !musculoServidor) musculoDura = totalMs;
        musculoServidor |= porNo;
    }

    // um ABRIU dentro da série vira pegada se o braço já voltou ou acabou de voltar
    private void braco(int evento, long t, Saida saida) {
        // A series is the 2600 ms after the last throw.
        boolean serie = bracoEm != NUNCA && t - bracoEm <= BRACO_PEGO_MS;
        // The return is marked once per throw, and only inside its series.
        if (evento == FECHOU) { if (serie && bracoFim < bracoEm) bracoFim = t; return; }
        if (evento != ABRIU) return;
        if (serie && t - bracoEm < BRACO_MESMO_MS) return;
        // Throw at 0 and return at 1000: ABRIU at 1200 is 200 ms after the return, so it is a
        // catch; at 1400 it starts a new throw. With no return marked, any ABRIU from 900 to 2600
        // is a catch.
        if (serie && (bracoFim < bracoEm || t - bracoFim <= 250)) { pegar(t, saida); return; }
        bracoEm = t; bracoFim = NUNCA; bracoPego = false; saida.efeito(Efeito.BRACO, 0);
    }

    private void pegar(long t, Saida saida) {
        // At most one catch per throw, within 2600 ms.
        if (bracoEm == NUNCA || bracoPego || t - bracoEm > BRACO_PEGO_MS) return;
        bracoPego = true;
        // A catch before any return also counts as the return, which starts `encaixe`.
        if (bracoFim < bracoEm) bracoFim = t;
        saida.efeito(Efeito.ENCAIXE, 0);
    }

    /** Encerra a bola sozinha quando passa KAME_MS sem outro fim. */
    public void passo(long t, Saida saida) {
        // Called each tick; a ball still open `KAME_MS` after its start ends without a bite.
        if (kameEm != NUNCA && kameFim == NUNCA && t - kameEm >= KAME_MS) {
            // Overwrites the tick time that `fimDaBola` stored with the exact scheduled end, so
            // `bola` and `puf` do not depend on tick spacing.
            fimDaBola(false, t, saida); kameFim = kameEm + KAME_MS;
        }
    }

    public boolean aberto(int no, long t) {
        // With a 5000 ms duration, a node opened at 0 stays open through 6200 unless closed.
        return abriu[no] != NUNCA && fechou[no] < abriu[no] && t - abriu[no] <= dura[no] + FOLGA_MS;
    }
    public float nivel(int no, long t) {
        if (abriu[no] == NUNCA) return 0f;
        // The fade-out starts at the close instant, or at the scheduled end when not closed.
        long fim = fechou[no] >= abriu[no] ? fechou[no] : abriu[no] + dura[no] + FOLGA_MS;
        return TrocaTempo.suave(0f, ENTRA_MS, t - abriu[no]) * (1f - TrocaTempo.suave(0f, SAI_MS, t - fim));
    }
    public long desdeAbriu(int no, long t) { return desde(abriu[no], t); }
    public long desdeFechou(int no, long t) { return desde(fechou[no], t); }
    public long desdePegou(int no, long t) { return desde(pegou[no], t); }
    /**
     * -1 when the instant never happened; a t earlier than the mark gives 0.
     */
    private static long desde(long marco, long t) { return marco == NUNCA ? -1 : Math.max(0, t - marco); }
    /**
     * Normalises the elapsed time into window w, with -1 outside it; 240 ms in a 480 ms window
     * gives 0.5.
     */
    public static float u(long decorrido, int w) { return decorrido < 0 || decorrido > w ? -1f : decorrido / (float) w; }

    public int seguidas() { return seguidas; }
    public long desdeEmenda(long t) { return desde(emendaEm, t); }
    public long desdeFerido(long t) { return desde(feridoEm, t); }

    /** Degrau lido dura RISCOS_MS; só aparece com mira ou com DA pego nos últimos REVIDE_VISTO_MS. */
    public int riscos(boolean mirando, long t) {
        // Zero without a positive step, without a reading, or once the reading is over 8000 ms
        // old.
        if (degrau <= 0 || leituraEm == NUNCA || t - leituraEm > RISCOS_MS) return 0;
        boolean vistoAgora = pegou[DA] != NUNCA && t - pegou[DA] <= REVIDE_VISTO_MS;
        return mirando || vistoAgora ? degrau : 0;
    }
    public float riscosNivel(long t) {
        return leituraEm == NUNCA ? 0f : TrocaTempo.suave(0f, 120, t - leituraEm)
            * (1f - TrocaTempo.suave(RISCOS_MS - 600f, RISCOS_MS, t - leituraEm));
    }

    // progresso da bola desde que abriu até KAME_MS ou até o fim dela; -1 fora disso
    public float bola(long t) {
        if (kameEm == NUNCA) return -1f;
        // -1 before the start and from the end onward, where the end is `kameFim` or the scheduled
        // end.
        if (t >= (kameFim != NUNCA ? kameFim : kameEm + KAME_MS) || t < kameEm) return -1f;
        return Math.min(1f, (t - kameEm) / (float) KAME_MS);
    }
    public float puf(long t) {
        // só há fumaça se a bola terminou por fimDaBola (kamePuf)
        return kameFim != NUNCA && kamePuf ? u(desde(kameFim, t), PUF_MS) : -1f;
    }
    public boolean mordida() { return kameMordida; }

    public float musculo(long t) {
        if (musculoEm == NUNCA) return 0f;
        // The end is the node close when one was marked after the start, else start plus
        // `musculoDura`.
        long fim = musculoFim >= musculoEm ? musculoFim : musculoEm + musculoDura;
        return TrocaTempo.suave(MUSCULO_DE, MUSCULO_ATE, t - musculoEm) * (1f - TrocaTempo.suave(0f, MUSCULO_SAI, t - fim));
    }
    // progresso do vapor: conta a partir de MUSCULO_DE e recomeça no fim do músculo
    public float vapor(long t) {
        if (musculoEm == NUNCA) return -1f;
        long fim = musculoFim >= musculoEm ? musculoFim : musculoEm + musculoDura;
        // With a start at 0, a 3000 ms duration and no close: t = 700 gives u(450, 900) = 0.5, t =
        // 1200 to 2999 gives -1, and t = 3450 gives 0.5 again.
        return u(t - (t >= fim ? fim : musculoEm + MUSCULO_DE), VAPOR_MS);
    }

    public boolean bracoFora(long t) { return bracoU(t) >= 0f; }
    public float bracoU(long t) {
        // sem fim marcado, o braço some 260 ms depois de BRACO_FORA_MS
        if (bracoEm == NUNCA || t < bracoEm) return -1f;
        if (t >= (bracoFim >= bracoEm ? bracoFim : bracoEm + BRACO_FORA_MS + 260))
            return -1f;
        // Outbound progress saturates at 1 after `BRACO_FORA_MS` while the arm waits to return.
        return Math.min(1f, (t - bracoEm) / (float) BRACO_FORA_MS);
    }
    public float encaixe(long t) {
        // Runs only after a return is marked, lasting 420 ms when caught and 220 ms otherwise.
        return bracoEm == NUNCA || bracoFim < bracoEm ? -1f : u(desde(bracoFim, t), bracoPego ? 420 : 220);
    }
    public boolean bracoPego() { return bracoPego; }
    public long desdeHic(long t) { return desde(hicEm, t); }

    /** true quando nenhuma casa, clipe ou efeito está ativo ou recente. */
    public boolean quieto(long t) {
        for (int i = 0; i < N; i++) {
            // Each node stays busy for its duration plus 4000 ms after opening, and 4000 ms after
            // a close or catch.
            if (t - abriu[i] < dura[i] + 4000 || t - fechou[i] < 4000 || t - pegou[i] < 4000) return false;
        }
        // The muscle must be unset, or both faded out and over 1500 ms old, and the last ardil
        // must be older than its window.
        return t - emendaEm > 4000 && t - leituraEm > RISCOS_MS && t - feridoEm > 4000
            && t - kameEm > 4000 && t - bracoEm > 4000 && t - agulhaEm > 4000
            && t - hicEm > 4000
            && (musculoEm == NUNCA || (musculo(t) <= 0f && t - musculoEm > MUSCULO_POR_ARDIL))
            && t - ardilEm > ARDIL_VISTO_MS;
    }
}
