/*
 * Plays scripted cues from a Roteiro. `deixa` starts a cue, and `passo`, called repeatedly with
 * the current time in milliseconds, fires that cue's timed events in order, eases the eye-closing
 * and letterbox values toward their targets, and moves queued speech lines into view. Each event
 * either changes state that callers read through the getters (speech, flash, shake, signal, hidden
 * HUD pieces) or is queued as a Disparo that callers collect with `disparos()`. Times are measured
 * in seconds from the stored start instant, and NUNCA marks a timer that has not started.
 */
package com.dragonminez.champions.sintonia.apresentacao;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

public final class Diretor {

    /**
     * Seconds of the fade-in and fade-out that `fala` applies to the current speech line.
     */
    public static final float FALA_ENTRA_S = 0.18f;

    public static final float FALA_SAI_S = 0.35f;

    /**
     * Seconds the letterbox bars take to travel fully between 0 and 1 in `passo`.
     */
    public static final float BARRAS_S = 0.30f;

    public record Fala(String chave, boolean raca, float idadeS, float durS, float alfa) {}

    public record Camera(double[] olho, double[] foco, float fov, int corte, float peso, float tremor) {}

    public record Disparo(String tipo, String valor, Roteiro.Evento evento) {}

    private Roteiro roteiro = Roteiro.VAZIO;
    private String sessao = "";
    private float lentidao;

    private Roteiro.Deixa deixa;
    private long deixaEm = NUNCA;
    private long ultimoPasso = NUNCA;
    /**
     * Index of the next unfired event in the current cue. Both loops stop at the first event whose
     * time is still ahead, so events must be sorted by `t()`.
     */
    private int proximo;
    private int nivel;
    /**
     * Counts started cues. `camera` combines it with the plan index as corte * 16 + i, so each cue
     * and plan gets its own value.
     */
    private int corte;
    /**
     * `selou` is true only when a "selou" cue reports more seals than the highest count seen so
     * far. Example: with seladas at 2, a report of 3 sets selou true and seladas to 3, and a
     * second report of 3 sets selou false.
     */
    private boolean selou;
    private int seladas;

    /**
     * `urgente` comes from the event's "ja" flag. A speech line marked urgente can briefly protect
     * itself from a later urgent line.
     */
    private record Pend(String chave, boolean raca, float dur, boolean urgente) {}
    private final Deque<Pend> fila = new ArrayDeque<>();
    private Pend falaAtual;
    private long falaEm = NUNCA;

    private float olhos;
    private float olhosAlvo;
    /**
     * Fraction of the eye-closing range covered per second. `passo` multiplies it by dt.
     */
    private float olhosVel = 2f;

    private float barras;

    private boolean semAura;
    private boolean semKi;
    private boolean semAviso;

    private long claraoEm = NUNCA;
    private long trancoEm = NUNCA;

    private long sinalEm = NUNCA;

    private float claraoDur = 0.3f;
    private float claraoForca;
    private float trancoDur = 0.3f;
    private float trancoTremor;
    private float trancoFov;
    private float sinalDur = 0.9f;
    private int claraoCor = 0xFFFFFFFF;
    private boolean claraoCheio;
    private String sinal = "";

    private final List<Disparo> disparos = new ArrayList<>();

    /**
     * Sentinel meaning "never started". Every time-based getter returns its idle value when it
     * sees this.
     */
    private static final long NUNCA = -1_000_000_000L;

    public void roteiro(Roteiro r) { roteiro = r == null ? Roteiro.VAZIO : r; }
    public Roteiro roteiro() { return roteiro; }
    public String sessao() { return sessao; }

    /**
     * The 0.002 threshold treats eased values that have almost reached zero as finished.
     */
    public boolean ativa() {
        return deixa != null || falaAtual != null || !fila.isEmpty()
                || olhos > 0.002f || barras > 0.002f || semAura || semKi || semAviso;
    }

    /**
     * Clears playback and effect state. The script, `lentidao`, `nivel`, `corte` and `ultimoPasso`
     * keep their values.
     */
    public void limpar() {
        deixa = null; deixaEm = NUNCA; proximo = 0;
        fila.clear(); falaAtual = null; falaEm = NUNCA;
        olhos = olhosAlvo = 0; barras = 0;
        semAviso = semKi = semAura = false;
        sinalEm = trancoEm = claraoEm = NUNCA;
        sinal = "";
        selou = false; seladas = 0; sessao = "";
        disparos.clear();
    }

    public void deixa(String sessao, String deixaId, int nivelDeixa, int selosDesteTick, float forcaAjuda, long agora) {
        if (sessao == null || deixaId == null) return;
        if ("fecha".equals(deixaId)) { limpar(); return; }

        // A new session or an "abre" cue resets everything. Within the same session, only the
        // persistent event types of the outgoing cue that are already due get fired, so its hides,
        // screen effects, poses and music are not lost. Its other due events are skipped.
        if ("abre".equals(deixaId) || !sessao.equals(this.sessao)) {
            limpar();
            this.sessao = sessao;
        } else if (deixa != null) {
            // Before switching, apply the pending persistent events of the current cue
            float t = (agora - deixaEm) / 1000f;
            List<Roteiro.Evento> evs = deixa.eventos();
            while (proximo < evs.size() && evs.get(proximo).t() <= t) {
                Roteiro.Evento ev = evs.get(proximo++);
                if (Set.of("esconde", "tela", "pose", "musica").contains(ev.tipo())) disparar(ev, agora);
            }
        }
        this.lentidao = forcaAjuda;
        // This runs before the cue lookup, so the seal count updates even when the script has no
        // such cue.
        if ("selou".equals(deixaId)) { selou = selosDesteTick > seladas; seladas = Math.max(seladas, selosDesteTick); }

        Roteiro.Deixa nova = roteiro.deixa(sessao, deixaId);
        // If the script has no such cue, the previous cue stays current.
        if (nova == null) return;
        nivel = nivelDeixa;
        deixa = nova; deixaEm = agora; proximo = 0;
        corte++;

        if (nova.reinicia()) {
            olhosAlvo = 0f; olhosVel = 2.5f;
            semAviso = semKi = semAura = false;
        }
        // Fires the new cue's events at time zero right away.
        passo(agora);
    }

    public void passo(long agora) {

        // The first step uses dt 0. Later steps cap dt at 0.25 s, so a long gap cannot jump the
        // eased values.
        float dt = ultimoPasso == NUNCA ? 0
                : Math.max(0, Math.min(0.25f, (agora - ultimoPasso) / 1000f));
        ultimoPasso = agora;
        float alvoBarras = (deixa != null && deixa.barras() && "cena".equals(deixa.camera())) ? 1f : 0f;
        // Moves the bars toward the target by at most dt / BARRAS_S. For example, dt 0.05 gives a
        // step of about 0.167, so a full open or close takes 0.3 s.
        barras += Math.signum(alvoBarras - barras) * Math.min(Math.abs(alvoBarras - barras), dt / BARRAS_S);
        olhos += Math.signum(olhosAlvo - olhos) * Math.min(Math.abs(olhosAlvo - olhos), dt * olhosVel);

        if (deixa != null) {
            float t = (agora - deixaEm) / 1000f;
            List<Roteiro.Evento> evs = deixa.eventos();
            while (proximo < evs.size() && evs.get(proximo).t() <= t) disparar(evs.get(proximo++), agora);
            // A cue ends only after all of its events have fired and its duration has passed.
            if (proximo >= evs.size() && t >= deixa.dur()) deixa = null;
        }
        if (falaAtual != null && (agora - falaEm) / 1000f >= falaAtual.dur) falaAtual = null;
        if (falaAtual == null && !fila.isEmpty()) { falaAtual = fila.poll(); falaEm = agora; }
    }

    /**
     * Conditions recognised in "se": empty, "ajuda", "selou", and level comparisons "a>=N", "a<N"
     * and "a=N". Any other condition, or a malformed number, makes the event not fire.
     */
    private boolean vale(Roteiro.Evento ev) {
        String cond = ev.s("se");
        if (cond.isEmpty()) return true;
        try {
            if (cond.equals("ajuda")) return lentidao > 1e-3f;
            if (cond.equals("selou")) return selou;
            if (cond.startsWith("a>=")) return nivel >= Integer.parseInt(cond.substring(3).trim());
            if (cond.startsWith("a<"))  return nivel <  Integer.parseInt(cond.substring(2).trim());
            if (cond.startsWith("a=")) return nivel == Integer.parseInt(cond.substring(2).trim());
        } catch (NumberFormatException ignorada) { return false; }
        return false;
    }

    private void disparar(Roteiro.Evento ev, long agora) {
        if (!vale(ev)) return;
        switch (ev.tipo()) {
            case "fala" -> {
                // Speech lasts at least 0.6 s. If "dur" is absent it lasts 3 s.
                Pend p = new Pend(Roteiro.trocar(ev.s("chave"), sessao, nivel), ev.b("raca"),
                        Math.max(0.6f, ev.f("dur", 3f)), ev.b("ja"));
                if (!ev.b("ja")) { fila.add(p); break; }
                // An urgent line replaces the current one at once unless the current line is also
                // urgent and younger than min(1.2 s, its duration). In that case the new line
                // waits at the head of the cleared queue.
                if (falaAtual != null && falaAtual.urgente
                        && (agora - falaEm) / 1000f < Math.min(1.2f, falaAtual.dur)) {
                    fila.clear(); fila.addFirst(p);
                } else { fila.clear(); falaAtual = p; falaEm = agora; }
            }
            case "tela" -> {
                if ("olhos_fechados".equals(ev.s("efeito"))) {
                    olhosAlvo = SintoniaCores.limita(ev.f("valor", 0));
                    // The speed is the inverse of the "em" time. For example, em 0.5 gives 2 per
                    // second, and em is floored at 0.05 s.
                    olhosVel = 1f / Math.max(0.05f, ev.f("em", 0.5f));
                }
            }
            case "esconde" -> {
                // A hide event without "valor" hides the element.
                boolean escondido = !ev.tem("valor") || ev.b("valor");
                switch (ev.s("o_que")) {
                    case "aura"  -> semAura = escondido;
                    case "ki"    -> semKi = escondido;
                    case "aviso" -> semAviso = escondido;
                    default -> {}
                }
            }
            case "clarao" -> { claraoCheio = ev.b("cheio"); claraoEm = agora; claraoDur = Math.max(0.05f, ev.f("dur", 0.3f));
                claraoForca = SintoniaCores.limita(ev.f("forca", 0.5f)); claraoCor = corDe(ev.s("cor")); }
            case "tranco" -> {
                trancoEm = agora; trancoDur = Math.max(0.05f, ev.f("dur", 0.3f));
                trancoTremor = ev.f("tremor", 0.5f); trancoFov = ev.f("fov", 0.03f);
                // A shake both sets local timers and is reported to callers as a Disparo.
                disparos.add(new Disparo("tranco", "", ev));
            }
            case "sinal" -> { sinalEm = agora; sinalDur = Math.max(0.2f, ev.f("dur", 0.9f));
                sinal = Roteiro.trocar(ev.s("chave"), sessao, nivel); }
            case "pose" -> disparos.add(new Disparo("pose", ev.s("clip"), ev));
            case "musica" -> disparos.add(new Disparo("musica", ev.s("trilha"), ev));
            case "som" -> disparos.add(new Disparo("som", ev.s("id"), ev));
        }
    }

    /**
     * "selo" picks a colour from the session name's prefix before the first '_', for example "x_y"
     * gives "x". It falls back to a fixed gold when that prefix has no index.
     */
    private int corDe(String chave) {
        if (chave.equals("selo")) {
            int at = sessao.indexOf('_');
            int sel = SintoniaCores.indiceSelo(at < 0 ? sessao : sessao.substring(0, at));
            return sel < 0 ? 0xFFEBC568 : SintoniaCores.selo(sel);
        }
        return switch (chave) {
            case "raca" -> 0x000000;
            case "ouro" -> 0xFFFFD46B;
            case "racha" -> 0xFFE8344A;
            default -> chave.isEmpty() ? 0xFFFFFFFF : Roteiro.cor(chave);
        };
    }

    /**
     * Hands over the pending triggers and empties the list, so each trigger is returned only once.
     */
    public List<Disparo> disparos() {
        if (disparos.isEmpty()) return List.of();
        List<Disparo> copia = new ArrayList<>(disparos);
        disparos.clear();
        return copia;
    }

    public Fala fala(long agora) {
        if (falaAtual == null) return null;
        float t = (agora - falaEm) / 1000f;
        float fim = falaAtual.dur - t;
        // Alpha is the smaller of the fade-in and the fade-out. When another line is queued, the
        // fade-out uses 0.12 s instead of FALA_SAI_S, so the next line arrives sooner.
        float alfa = Math.min(SintoniaCores.limita(t / FALA_ENTRA_S),
                fila.isEmpty() ? SintoniaCores.limita(fim / FALA_SAI_S) : SintoniaCores.limita(fim / 0.12f));
        return new Fala(falaAtual.chave, falaAtual.raca, t, falaAtual.dur, alfa);
    }

    public float barras() { return SintoniaCores.suave(barras); }
    public float olhos() { return SintoniaCores.suave(olhos); }
    public boolean semAura() { return semAura; }
    public boolean semKi() { return semKi; }
    public boolean semAviso() { return semAviso; }
    /**
     * Scales `claraoForca` by 1 minus `limita` of the elapsed fraction of `claraoDur`.
     */
    public float clarao(long agora) {
        return claraoEm == NUNCA ? 0
                : claraoForca * (1f - SintoniaCores.limita((agora - claraoEm) / 1000f / claraoDur));
    }
    public int claraoCor() { return claraoCor; }
    public boolean claraoCheio() { return claraoCheio; }
    public float tremor(long agora) {
        return trancoEm == NUNCA ? 0
                : trancoTremor * (1f - SintoniaCores.limita((agora - trancoEm) / 1000f / trancoDur));
    }
    /**
     * Same shape as `tremor`, but uses the `sai` curve on the elapsed fraction instead of
     * `limita`.
     */
    public float fovSoco(long agora) {
        return trancoEm == NUNCA ? 0
                : trancoFov * (1f - SintoniaCores.sai((agora - trancoEm) / 1000f / trancoDur));
    }

    public String sinal(long agora) {
        return sinalEm == NUNCA || (agora - sinalEm) / 1000f >= sinalDur ? "" : sinal;
    }

    public float sinalAlfa(long agora) {
        if (sinalEm == NUNCA) return 0;
        float t = (agora - sinalEm) / 1000f;
        if (t >= sinalDur) return 0;
        // The signal fades in over 0.08 s and out over the last 0.30 s of `sinalDur`.
        return Math.min(SintoniaCores.limita(t / 0.08f),
                SintoniaCores.limita((sinalDur - t) / 0.30f));
    }

    public float sinalIdade(long agora) {
        return sinalEm == NUNCA ? 0 : (agora - sinalEm) / 1000f;
    }

    public Roteiro.Deixa deixaAtual() { return deixa; }
    public float tempoDaDeixa(long agora) { return deixa == null ? 0 : (agora - deixaEm) / 1000f; }

    /**
     * Returns null when there is no cue, when the camera is set to "nenhuma", or when a fallback
     * is missing. Otherwise it uses the first plan with de <= t < ate. For example, a plan from 1
     * s to 3 s gives progresso 0.5 at t = 2.
     */
    public Camera camera(long agora, double[] fallbackOlho, double[] fallbackFoco) {
        if (deixa == null || "nenhuma".equals(deixa.camera())
                || fallbackOlho == null || fallbackFoco == null) return null;
        float t = (agora - deixaEm) / 1000f;
        List<Roteiro.Plano> planos = deixa.planos();
        for (int i = 0; i < planos.size(); i++) {
            Roteiro.Plano p = planos.get(i);
            if (t < p.de() || t >= p.ate()) continue;
            float progresso = (t - p.de()) / (p.ate() - p.de());
            return CameraCena.resolver(p, progresso, fallbackOlho, fallbackFoco, corte * 16 + i, deixa.peso());
        }
        return null;
    }
}
