/*
 * Runs the rules of a plate minigame as two state machines: each plate goes from TAMPADO through
 * ABRINDO to ABERTO, then to PROVANDO or USADO, and back to TAMPADO after cfg.volta, while Whis
 * goes from LUTA to INDO to PROVANDO and back to LUTA. The caller advances time with passo, grows
 * a plate with abrindo, sends Whis with whisVai, reports his arrival with whisChegou and lets Goku
 * eat with gokuComeu; cortar resets anything in progress. The fields desdeUltima, alvo and tWhis
 * are shared by these calls and gate when the next plate may open. deixa packs plate state into
 * compact JSON.
 */
package com.dragonminez.champions.desafios.tematicas.ls.whis;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class PaladarRegras {

    public enum EstadoPrato { TAMPADO, ABRINDO, ABERTO, PROVANDO, USADO; public String id(){return name().toLowerCase(Locale.ROOT);} }
    public enum EstadoWhis { LUTA, INDO, PROVANDO }

    /**
     * Per-plate state whose fields are changed by PaladarRegras; callers read it through the
     * accessors.
     */
    public static final class Prato {
        final int indice;
        EstadoPrato estado = EstadoPrato.TAMPADO;
        double prog;   // abertura 0..1
        int tempo;
        boolean comido;
        Prato(int i) { this.indice = i; }
        public int indice() { return indice; }
        public EstadoPrato estado() { return estado; }
        public double progresso() { return prog; }
        public boolean comido() { return comido; }
        /**
         * Fraction of the return wait already spent, 0 unless USADO; with capVolta 600 and tempo
         * 150 it gives 0.25, and a capVolta below 1 counts as 1.
         */
        public double volta(int capVolta) {
            return estado == EstadoPrato.USADO ? Math.min(1.0, tempo / (double) Math.max(1, capVolta)) : 0;
        }
    }

    private final PaladarNumeros cfg;
    private final List<Prato> pratos = new ArrayList<>();

    private EstadoWhis whis = EstadoWhis.LUTA;
    private int tWhis;
    /**
     * Index of the plate Whis is heading to or tasting, -1 when there is none.
     */
    private int alvo = -1;
    /**
     * Time since the last tasting ended; podeAbrir needs it to reach cfg.intervalo.
     */
    private int desdeUltima;

    public PaladarRegras(PaladarNumeros cfg, int nPratos) {
        this.cfg = cfg == null ? PaladarNumeros.PADRAO : cfg;
        for (int i = 0; i < Math.max(0, nPratos); i++) this.pratos.add(new Prato(i));
        // Starts at intervalo so the first plate can open without waiting.
        this.desdeUltima = this.cfg.intervalo();
    }

    public List<Prato> pratos() { return pratos; }
    public EstadoWhis whis() { return whis; }
    public int tempoWhis() { return tWhis; }
    public int alvo() { return alvo; }

    public boolean distraido() { return whis == EstadoWhis.PROVANDO; }

    /** Escapa quando Whis nao esta distraido e o valor dado fica abaixo de cfg.escapa. */
    public boolean escapa(double distLs) { return !distraido() && distLs < cfg.escapa(); }

    /** So permite abrir com Whis lutando, intervalo cumprido e nenhum prato aberto ou em prova. */
    public boolean podeAbrir() {
        if (whis != EstadoWhis.LUTA || desdeUltima < cfg.intervalo()) return false;
        for (Prato p : pratos)
            if (p.estado == EstadoPrato.ABERTO || p.estado == EstadoPrato.PROVANDO) return false;
        return true;
    }

    /**
     * Advances every timer by dt, with a negative dt counted as 0, and returns true only on the
     * step where Whis finishes tasting.
     */
    public boolean passo(int dt) {
        dt = Math.max(0, dt);
        desdeUltima += dt;
        for (Prato p : pratos)
            if (p.estado == EstadoPrato.USADO && (p.tempo += dt) >= cfg.volta()) {
                p.estado = EstadoPrato.TAMPADO; p.tempo = 0; p.prog = 0; p.comido = false;
            }
        // The Whis timer runs only while he is going or tasting; viagemEstourou reads it during
        // INDO.
        if (whis == EstadoWhis.LUTA) return false;
        tWhis += dt;
        if (whis == EstadoWhis.PROVANDO && tWhis >= cfg.prova()) {
            Prato pr = (alvo >= 0 && alvo < pratos.size()) ? pratos.get(alvo) : null;
            if (pr != null) { pr.estado = EstadoPrato.USADO; pr.tempo = 0; }
            // Ending a tasting marks the plate used and resets desdeUltima, so the next plate
            // waits a full intervalo.
            whis = EstadoWhis.LUTA; alvo = -1; tWhis = 0; desdeUltima = 0;
            return true;
        }
        return false;
    }

    /**
     * Called each step for one plate; returns true only on the step the plate becomes fully open.
     */
    public boolean abrindo(int indice, boolean manterAbrindo, int dt) {
        if (indice < 0 || indice >= pratos.size()) return false;
        Prato p = pratos.get(indice);
        if (p.estado != EstadoPrato.TAMPADO && p.estado != EstadoPrato.ABRINDO) return false;
        // Releasing the plate, or any moment when podeAbrir fails, drops all progress, so opening
        // must be held without a break.
        if (!manterAbrindo || !podeAbrir()) { p.estado = EstadoPrato.TAMPADO; p.prog = 0; return false; }
        p.estado = EstadoPrato.ABRINDO;
        // With abrir at 40 and dt at 1, forty held steps open the plate.
        p.prog = Math.min(1.0, p.prog + Math.max(0, dt) / (double) Math.max(1, cfg.abrir()));
        if (p.prog >= 1.0) { p.estado = EstadoPrato.ABERTO; p.tempo = 0; return true; }
        return false;
    }

    /**
     * Sends Whis to the lowest-indexed open plate, and only while he is fighting.
     */
    public boolean whisVai() {
        if (whis != EstadoWhis.LUTA) return false;
        for (Prato p : pratos)
            if (p.estado == EstadoPrato.ABERTO) { whis = EstadoWhis.INDO; alvo = p.indice; tWhis = 0; return true; }
        return false;
    }

    /**
     * Only reports the timeout; it changes no state.
     */
    public boolean viagemEstourou() { return whis == EstadoWhis.INDO && tWhis >= cfg.viagemMax(); }

    public void whisChegou() {
        if (whis != EstadoWhis.INDO || alvo < 0) return;
        Prato p = pratos.get(alvo);
        // If the plate is no longer open, for example because Goku ate it, the trip is dropped and
        // Whis fights again.
        if (p.estado != EstadoPrato.ABERTO) { whis = EstadoWhis.LUTA; alvo = -1; tWhis = 0; return; }
        p.estado = EstadoPrato.PROVANDO; whis = EstadoWhis.PROVANDO; tWhis = 0;
    }

    /**
     * Goku can eat only an open plate; if Whis was heading to that plate, his trip is cancelled.
     */
    public boolean gokuComeu(int indice) {
        if (indice < 0 || indice >= pratos.size()) return false;
        Prato p = pratos.get(indice);
        if (p.estado != EstadoPrato.ABERTO) return false;
        p.estado = EstadoPrato.USADO; p.tempo = 0; p.comido = true;
        if (alvo == indice) { whis = EstadoWhis.LUTA; alvo = -1; tWhis = 0; }
        // Eating caps the elapsed wait at half the interval: with intervalo 160 and desdeUltima
        // 300 it becomes 80, so another 80 steps pass before opening.
        desdeUltima = Math.min(desdeUltima, cfg.intervalo() / 2);
        return true;
    }

    /** Corta a luta: pratos abertos, abrindo ou em prova voltam a tampado, Whis volta a lutar. Pratos usados ficam. */
    public void cortar() {
        for (Prato p : pratos)
            if (p.estado == EstadoPrato.ABERTO || p.estado == EstadoPrato.PROVANDO || p.estado == EstadoPrato.ABRINDO) {
                p.estado = EstadoPrato.TAMPADO; p.prog = 0; p.tempo = 0;
            }
        whis = EstadoWhis.LUTA; alvo = -1; tWhis = 0;
    }

    /** Estado compacto dos pratos; os nomes dos itens so entram se o texto couber em limite. */
    public static JsonObject deixa(List<double[]> pos, List<Prato> pratos, int volta, List<String> itens, int whisIdx, int whisAlvo, int limite) {
        JsonArray ps = new JsonArray();
        int n = Math.min(pos == null ? 0 : pos.size(), pratos == null ? 0 : pratos.size());
        int ni = itens == null ? 0 : itens.size();
        for (int i = 0; i < n; i++) {
            Prato pr = pratos.get(i);
            double[] p = pos.get(i);
            JsonArray a = new JsonArray();
            // Coordinates are rounded to one decimal and the fraction to two, which keeps the text
            // short.
            a.add(Math.round(p[0] * 10) / 10.0); a.add(Math.round(p[1] * 10) / 10.0); a.add(Math.round(p[2] * 10) / 10.0);
            a.add(pr.estado().id());
            double num = (pr.estado() == EstadoPrato.USADO) ? pr.volta(volta) : pr.progresso();
            a.add(Math.round(num * 100) / 100.0);
            // The item type cycles through the item list by plate index; with no items it is
            // always 0.
            a.add(i % Math.max(1, ni)); // tipo
            ps.add(a);
        }
        JsonObject r = new JsonObject();
        r.add("p", ps);
        r.addProperty("w", whisIdx);
        r.addProperty("abrir", whisAlvo);
        JsonArray nomes = new JsonArray();
        // At least one name is sent when items exist, even with no plates; the dragonminez: prefix
        // is stripped, and a null entry becomes the text null.
        for (int i = 0; i < Math.min(ni, Math.max(1, n)); i++) {
            String s = itens.get(i);
            nomes.add(s != null && s.startsWith("dragonminez:") ? s.substring(12) : String.valueOf(s));
        }
        JsonObject com = r.deepCopy();
        com.add("i", nomes);
        // If the copy with names is longer than limite, the version without i is returned.
        return com.toString().length() <= limite ? com : r;
    }
}
