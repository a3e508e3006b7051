package com.dragonminez.champions.divino.visual.majin;

import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.SinalEstados;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.dragonminez.champions.divino.visual.peca.LuzMalha;
import com.dragonminez.champions.divino.visual.peca.PecaDef;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bolha rosa translúcida presa a um osso do tronco (por padrão "waist").
 *
 * O tamanho segue o estado "bolha" (em décimos); ao disparar o estado
 * "exposto" a bolha estoura em gotas e depois volta aos poucos. Sem o
 * canal "goma" ligado, a borda fica mais apagada.
 */
public final class BolhaMajin implements PecaDef {

    public static final String RACA = "majin";

    /*
     * Divisões fixas da malha e tempos do estouro e da volta; não vêm do json.
     */
    public static final int LADOS = 64;
    public static final int GOTAS = 26;
    public static final long ESTOURO_MS = 900L;
    public static final long VOLTA_MS = 600L;

    /**
     * Built from an empty object, so temArquivo is false and vale() is false; ler() hands this out
     * for null or empty input instead of building a new one.
     */
    public static final BolhaMajin NENHUMA = new BolhaMajin(new JsonObject());

    public final boolean ativo;
    public final boolean sobreAura;
    public final String osso;
    public final float cx, cy, cz;

    /** Raio/altura base da bolha. */
    public final float raio;
    public final float altura;

    /** Quanto avança à frente do tronco. */
    public final float frente;

    /** Nível (decimos) em que a bolha fica cheia. */
    public final float cheia;

    public final int[] filme;
    public final int corRosa;
    public final int corReflexo;
    public final int corGota;

    private final int iBolha;
    private final int iExposto;
    private final int iGoma;

    public final SinalEstados estados;
    public final List<String> substitui;

    private final List<String> invalidos = new ArrayList<>();
    private final boolean temArquivo;

    private BolhaMajin(JsonObject j) {
        // Drives vale() and validar(). Any key at all counts as having a file.
        temArquivo = j.size() > 0;
        ativo = VisualArquivos.bool(j, "ativo", true);
        sobreAura = VisualArquivos.bool(j, "sobreAura", true);
        osso = VisualArquivos.texto(j, "osso", "waist");
        float[] c = VisualArquivos.vetor(j, "centro", 3, new float[]{0f, 1.05f, 0f});
        cx = c[0]; cy = c[1]; cz = c[2];
        raio = (float) VisualArquivos.num(j, "raio", 0.78, 0.3, 1.6);
        altura = (float) VisualArquivos.num(j, "altura", 1.10, 0.3, 2.0);
        frente = (float) VisualArquivos.num(j, "frente", 0.60, 0.0, 1.5);
        cheia = (float) VisualArquivos.num(j, "cheia", 6.0, 1.0, 10.0);

        List<Integer> cores = new ArrayList<>();
        if (j.has("filme") && j.get("filme").isJsonArray()) {
            for (JsonElement el : j.getAsJsonArray("filme")) {
                try { cores.add(Cor.hex(el.getAsString())); }
                catch (RuntimeException e) { invalidos.add("filme: cor inválida"); }
            }
        }
        // filme is never empty, so the modulo in corFilme always has a nonzero divisor.
        if (cores.isEmpty()) cores = List.of(0xFF9AC8, 0xFFD27A, 0xC9A2FF, 0xFFB894);
        filme = cores.stream().mapToInt(Integer::intValue).toArray();
        corRosa = cor(j, "rosa", 0xFF4FA0);
        corReflexo = cor(j, "reflexo", 0xFFFFFF);
        corGota = cor(j, "gota", 0xFFC6DE);

        estados = SinalEstados.ler(j);
        // A negative index marks a missing state. vale() and validar() test for it, and goma()
        // treats a missing goma as on.
        iBolha = estados.indice("bolha");
        iExposto = estados.indice("exposto");
        iGoma = estados.indice("goma");

        List<String> sub = new ArrayList<>();
        if (j.has("substitui") && j.get("substitui").isJsonArray())
            for (JsonElement el : j.getAsJsonArray("substitui")) {
                try { sub.add(el.getAsString()); }
                catch (RuntimeException e) { invalidos.add("substitui: item inválido"); }
            }
        substitui = Collections.unmodifiableList(sub);
    }

    public static BolhaMajin ler(JsonObject j) {
        return j == null || j.size() == 0 ? NENHUMA : new BolhaMajin(j);
    }

    private int cor(JsonObject j, String campo, int padrao) {
        String txt = VisualArquivos.texto(j, campo, null);
        if (txt == null) return padrao;
        try { return Cor.hex(txt); }
        catch (IllegalArgumentException e) {
            invalidos.add("cor '" + campo + "' inválida: " + txt);
            return padrao;
        }
    }

    @Override public boolean vale() {
        // goma is optional; bolha and exposto are required.
        return temArquivo && ativo && iBolha >= 0 && iExposto >= 0;
    }

    @Override public String osso() { return osso; }

    @Override public boolean substitui(String grupo) {
        // Nothing is replaced while the piece isn't valid, and a null group never matches.
        return vale() && grupo != null && substitui.contains(grupo);
    }

    @Override public boolean sobreAura() { return sobreAura; }

    /**
     * A whole bubble uses 64×5 + 2×12 + 12×2 = 368 triangles. A burst uses at most 26×8 drops +
     * 64×4 rim pieces = 464.
     */
    @Override public int trisMax() {
        return 1400;
    }

    @Override public List<String> validar() {
        List<String> erros = new ArrayList<>();
        String quem = RACA + "/bolha";
        for (String i : invalidos) erros.add(quem + ": " + i);
        // With no file only parse errors are reported, because the state checks would all fail for
        // an empty object.
        if (!temArquivo) return erros;
        erros.addAll(estados.validar(quem));
        if (iBolha < 0) erros.add(quem + ": falta o estado 'bolha'");
        if (iExposto < 0) erros.add(quem + ": falta o estado 'exposto'");
        // o filme e as cores da bolha não podem ser azul-ciano
        for (int c : filme) if (Cor.azulCiano(c))
            erros.add(quem + ": o filme com " + Cor.hex(c) + " AZUL-CIANO");
        for (int c : new int[]{corRosa, corGota})
            if (Cor.azulCiano(c)) erros.add(quem + ": " + Cor.hex(c) + " é AZUL-CIANO");
        // Up to 0.05 below the ground is tolerated.
        if (cy - altura < -0.05f)
            erros.add(quem + ": a bolha fura o chão (centro y − altura < 0)");
        return erros;
    }

    // ==================== estado da bolha ====================

    /** Estado suavizado da bolha entre quadros. */
    public static final class Estado {
        /** Cheia dirigida: 0 (vazia) .. 1 (no alvo); rosa: força da risca rosa. */
        public float bolha, rosa;
        /** 1 = bolha de volta por inteiro depois do estouro. */
        public float volta = 1f;
        /** Fator de claridade da borda (1 com o canal goma, 0.55 sem). */
        public float goma = 1f;
        /** Instante (ms) do último estouro. */
        public long estourou = Long.MIN_VALUE / 4;
        /** Último valor do estado exposto. */
        public boolean exposto;
        /** Fase livre dos tremores do filme (avança mais rápido conforme
         *  a bolha enche e a risca rosa sobe). */
        public double fase;
        boolean visto;
        long ultimo;
        /** Instante (ms) do último passo. */
        public long agora;
    }

    @Override public Object novoEstado() { return new Estado(); }

    /** Nível da bolha em decimos (0..10). */
    public int decimos(int[] estado) {
        if (estado == null) return 0;
        int[] r = estados.deCrus(estado, null);
        // The level is held to 0..10 whatever the state holds.
        int v = r[iBolha]; return Math.max(0, Math.min(10, v));
    }

    /** True com o estado exposto ligado. */
    public boolean exposto(int[] estado) {
        if (estado == null) return false;
        int[] r = estados.deCrus(estado, null);
        // The raw value is an int, so any value of 1 or more counts as on.
        return r[iExposto] > 0.5f;
    }

    /** True com o estado goma ligado ou sem o canal goma. */
    public boolean goma(int[] estado) {
        if (iGoma < 0) return true;
        return estado != null && estados.deCrus(estado, null)[iGoma] > 0.5f;
    }

    public void passo(int[] estado, long agoraMs, Estado e) {
        float dureza = decimos(estado);
        boolean exposto = exposto(estado);
        // cheia is at least 1, so the division is defined. With dureza 3 and cheia 6, alvo is 0.5,
        // and the pink streak target is (3 − 1.5)/3.5 ≈ 0.43.
        float alvo = Math.min(1f, dureza / cheia);
        // a risca rosa nasce acima de 1.5 decimos e fica cheia em 5
        float alvoRosa = (float) Math.max(0.0, Math.min(1.0, (dureza - 1.5) / 3.5));
        // sem o canal goma ligado a borda fica mais apagada
        float alvoGoma = goma(estado) ? 1f : 0.55f;
        // The first step snaps to the targets without easing. If exposto is already on here,
        // estourou keeps its far-past start value, so montar draws nothing until exposto turns off
        // and volta regrows.
        if (!e.visto) {
            e.visto = true;
            e.bolha = alvo;
            e.rosa = alvoRosa;
            e.goma = alvoGoma;
            e.exposto = exposto;
            e.volta = exposto ? 0f : 1f;
            // Phase starts from the clock modulo ten minutes, in seconds.
            e.fase = (agoraMs % 600_000L) / 1000.0;
        } else {
            // dt is held to 0..250 ms so a pause or a backward clock can't jump the easing. k = 1
            // − e^(−dt/0.30): at 16 ms k ≈ 0.052, and at 250 ms k ≈ 0.57.
            float dt = Math.max(0, Math.min(250, agoraMs - e.ultimo)) / 1000f;
            float k = 1f - (float) Math.exp(-dt / 0.30f);
            e.bolha += (alvo - e.bolha) * k;
            e.rosa += (alvoRosa - e.rosa) * k;
            e.goma += (alvoGoma - e.goma) * k;
            // Only the off-to-on edge restarts the burst. Holding exposto on doesn't restart it.
            if (exposto && !e.exposto) { e.estourou = agoraMs; e.volta = 0f; }
            e.exposto = exposto;
            if (!exposto) {
                // volta regrows only while not exposed, from 0 to 1 over VOLTA_MS. At 16 ms per
                // step it adds about 0.027.
                e.volta = Math.min(1f, e.volta + dt * 1000f / VOLTA_MS);
            }
            // o filme treme mais rápido com a bolha cheia e a risca rosa
            e.fase += dt * (1.0 + 2.2 * e.bolha + 3.0 * e.rosa);
        }
        e.ultimo = agoraMs;
        e.agora = agoraMs;
    }

    @Override
    public void montar(int[] estado, boolean esticado, long agoraMs, Object est, int lados, LuzMalha.Saida out) {
        out.tris = 0;
        if (!vale()) return;
        // Any other object gets a fresh Estado on every call, so each frame takes the first-step
        // snap and nothing eases or persists.
        Estado e = est instanceof Estado ? (Estado) est : new Estado();
        passo(estado, agoraMs, e);
        // The time fed to colours runs 0..600 s and wraps every ten minutes.
        montar(e, (agoraMs % 600_000L) / 1000.0, out);
    }

    /** A cor do filme numa fração da volta, no tempo dado; a risca rosa
     *  se mistura por cima das cores do filme. */
    int corFilme(double volta, double segundos, float rosaK) {
        double p = volta + segundos * 0.045 + 0.08 * Math.sin(segundos * 0.7);
        double at = p * filme.length;
        // Wraps at into [0, filme.length) even when p is negative. The % on the next line keeps i
        // below the length if fl rounds up to it.
        double fl = at - Math.floor(at / filme.length) * filme.length;
        int i = (int) Math.floor(fl) % filme.length;
        int j = (i + 1) % filme.length;
        double t = fl - Math.floor(fl);
        // Smoothstep between neighbouring film colours. With 4 colours and p = 0.3: at = 1.2, i =
        // 1, j = 2, t = 0.2, which becomes 0.104.
        t = t * t * (3 - 2 * t);
        // At rosaK 1 the pink covers 78% of the film colour.
        return Cor.mix(Cor.mix(filme[i], filme[j], t), corRosa, 0.78 * rosaK);
    }

    public void montar(Estado e, double segundos, LuzMalha.Saida out) {
        out.tris = 0;
        if (!vale()) return;
        float bolha = e.bolha, rosaK = e.rosa;
        float irr = frente;

        if (e.exposto) {
            float dt = (e.agora - e.estourou) / 1000f;
            // Past ESTOURO_MS, or with a clock before the burst, nothing is drawn while exposto
            // stays on.
            if (dt < 0 || dt * 1000f > ESTOURO_MS) return;
            // ESTOUROU: as gotas voam para fora em anel, caem pela
            // gravidade e somem; a borda racha e some rápido.
            float aEx = raio * (1f + 0.10f * bolha);
            float bEx = altura * (1f + 0.05f * bolha);
            for (int i = 0; i < GOTAS; i++) {
                double ang = 2 * Math.PI * (i + 0.35 * LuzMalha.acaso(i, 3)) / GOTAS;
                double vel = 0.9 + 0.7 * LuzMalha.acaso(i, 7);
                double ox = Math.cos(ang) * (aEx + vel * dt);
                double oy = Math.sin(ang) * (bEx + vel * dt) - 2.4 * dt * dt; // g
                // Drop life falls from 1 to 0 over 900 ms with exponent 1.4. At 450 ms it is
                // 0.5^1.4 ≈ 0.38.
                float vida = (float) Math.pow(Math.max(0, 1f - dt * 1000f / ESTOURO_MS), 1.4);
                gota(out, ox, oy, irr, (float) (0.030 + 0.035 * LuzMalha.acaso(i, 11)),
                        corFilme(i / (double) GOTAS, segundos, rosaK), vida);
            }
            // a borda se rompendo no instante do estouro
            float fade = Math.max(0, 1f - dt / 0.14f);
            if (fade > 0.01f)
                borda(out, e, segundos, aEx, bEx, irr, fade, true);
            return;
        }

        // VIVA: a curva da VOLTA é suave de ponta a ponta (smoothstep).
        float v = e.volta * e.volta * (3 - 2 * e.volta);
        // Size grows from 35% to 100% as volta returns. With raio 0.78, bolha 1 and v 0, the width
        // is 0.78 × 1.1 × 0.35 ≈ 0.30.
        float aV = raio * (1f + 0.10f * bolha) * (0.35f + 0.65f * v);
        float bV = altura * (1f + 0.05f * bolha) * (0.35f + 0.65f * v);
        borda(out, e, segundos, aV, bV, irr, v, false);
    }

    /**
     * O balão com borda inteira (com miolo e reflexos) ou partida (só
     * parte da borda, sem miolo nem reflexos).
     */
    private void borda(LuzMalha.Saida out, Estado e, double segundos, float rx, float ry,
            float z, float claridade, boolean rompendo) {
        float bolha = e.bolha, rosaK = e.rosa;
        // Without the goma channel on, clar ends near 0.55 of claridade after easing.
        float clar = claridade * e.goma;
        // amplitude das ondas da borda
        double onda = 0.012 + 0.036 * bolha + 0.022 * rosaK;
        // pulso do brilho da borda com a risca rosa
        float pulso = (float) (1.0 + rosaK * 0.18 * Math.sin(segundos * 2.0 * Math.PI * (1.2 + 1.6 * rosaK)));
        // espessura da faixa entre o miolo e a borda
        double riscoAdelg = 0.07 + 0.11 * bolha;
        // Capped at 1. The 1.6 boost while breaking keeps the broken rim bright as it fades.
        float alfaHot = Math.min(1f,
                clar * (0.55f + 0.30f * bolha + 0.10f * rosaK) * pulso * (rompendo ? 1.6f : 1f));
        float alfaPele = clar * (0.05f + 0.04f * bolha);
        for (int i = 0; i < LADOS; i++) {
            // rompendo, só parte dos lados sobra
            if (rompendo && LuzMalha.acaso(i, 5) < 0.45) continue;
            double f = i / (double) LADOS;
            double fProx = (i + 1) / (double) LADOS;
            double ang = 2 * Math.PI * f;
            double angProx = 2 * Math.PI * fProx;
            // harmônicas que fazem a borda ondular com a fase
            double r0 = 1 + onda * Math.sin(3 * ang + e.fase * 2.1)
                    + onda * 0.6 * Math.sin(5 * ang - e.fase * 1.3);
            double r1 = 1 + onda * Math.sin(3 * angProx + e.fase * 2.1)
                    + onda * 0.6 * Math.sin(5 * angProx - e.fase * 1.3);
            double x0 = Math.cos(ang) * rx * r0;
            double y0 = Math.sin(ang) * ry * r0;
            double x1 = Math.cos(angProx) * rx * r1;
            double y1 = Math.sin(angProx) * ry * r1;
            int c0 = corFilme(f, segundos, rosaK);
            int c1 = corFilme(fProx, segundos, rosaK);
            // miolo da bolha: leque a partir do centro
            if (!rompendo) {
                // Rings from the centre: the core ends at 1 − riscoAdelg (82% at bolha 1), the
                // band reaches 0.985, and the rim fades to zero alpha at 1.02.
                LuzMalha.triVista(out, cx, cy, cz, z, 0, 0, c0, alfaPele,
                        (float) (x0 * (1 - riscoAdelg)), (float) (y0 * (1 - riscoAdelg)), c0, alfaPele,
                        (float) (x1 * (1 - riscoAdelg)), (float) (y1 * (1 - riscoAdelg)), c1, alfaPele);
            }
            // faixa que clareia do miolo até a borda
            quadVista(out, z,
                    x0 * (1 - riscoAdelg), y0 * (1 - riscoAdelg), x1 * (1 - riscoAdelg), y1 * (1 - riscoAdelg),
                    x1 * 0.985, y1 * 0.985, x0 * 0.985, y0 * 0.985,
                    c0, c1, c1, c0, alfaPele, alfaPele, alfaHot, alfaHot);
            // borda brilhante que se apaga para fora
            quadVista(out, z,
                    x0 * 0.985, y0 * 0.985, x1 * 0.985, y1 * 0.985,
                    x1 * 1.02, y1 * 1.02, x0 * 1.02, y0 * 1.02,
                    c0, c1, c1, c0, alfaHot, alfaHot, 0f, 0f);
        }
        if (rompendo) return;

        // reflexos: dois pontos de brilho e um arco no alto à esquerda
        brilho(out, -0.42 * rx, 0.52 * ry, z, 0.13 * Math.min(rx, ry), corReflexo, 0.6f * clar);
        brilho(out, 0.36 * rx, -0.60 * ry, z, 0.06 * Math.min(rx, ry), corReflexo, 0.3f * clar);
        for (int i = 0; i < 12; i++) {
            // The arc spans 108° to 162° in 12 steps of 4.5°. Its alpha peaks mid-arc through the
            // sine and is 0.2 of that on the inner edge.
            double a0 = Math.toRadians(108.0 + i * 4.5);
            double a1 = Math.toRadians(108.0 + (i + 1) * 4.5);
            double raioArco = 0.9;
            float alfaArco = (float) (0.42 * clar * Math.sin(Math.PI * (i + 0.5) / 12.0));
            quadVista(out, z,
                    Math.cos(a0) * rx * (raioArco - 0.025), Math.sin(a0) * ry * (raioArco - 0.025),
                    Math.cos(a1) * rx * (raioArco - 0.025), Math.sin(a1) * ry * (raioArco - 0.025),
                    Math.cos(a1) * rx * (raioArco + 0.025), Math.sin(a1) * ry * (raioArco + 0.025),
                    Math.cos(a0) * rx * (raioArco + 0.025), Math.sin(a0) * ry * (raioArco + 0.025),
                    corReflexo, corReflexo, corReflexo, corReflexo,
                    alfaArco * 0.2f, alfaArco * 0.2f, alfaArco, alfaArco);
        }
    }

    private void quadVista(LuzMalha.Saida out, float z, double ax, double ay, double bx, double by,
            double cx, double cy, double dx, double dy, int c1, int c2, int c3, int c4,
            float a1, float a2, float a3, float a4) {
        // The cx and cy parameters hide the fields, so the anchor is read through this. The quad
        // a-b-c-d becomes triangles abc and acd.
        LuzMalha.triVista(out, this.cx, this.cy, this.cz, z, (float) ax, (float) ay, c1, a1, (float) bx, (float) by, c2, a2, (float) cx, (float) cy, c3, a3);
        LuzMalha.triVista(out, this.cx, this.cy, this.cz, z, (float) ax, (float) ay, c1, a1, (float) cx, (float) cy, c3, a3, (float) dx, (float) dy, c4, a4);
    }

    private void brilho(LuzMalha.Saida out, double bx, double by, float z,
            double r, int cor, float a) {
        if (a <= 0.01f) return;
        final int seg = 12;
        for (int i = 0; i < seg; i++) {
            double a1 = 2 * Math.PI * i / seg;
            double a2 = 2 * Math.PI * (i + 1) / seg;
            // The spot is solid at its centre and fades to zero alpha at its edge.
            LuzMalha.triVista(out, cx, cy, cz, z, (float) bx, (float) by, cor, a, (float) (bx + Math.cos(a1) * r), (float) (by + Math.sin(a1) * r), cor, 0f, (float) (bx + Math.cos(a2) * r), (float) (by + Math.sin(a2) * r), cor, 0f);
        }
    }

    /**
     * Gota em leque de 8 triângulos: centro mais claro, contorno na cor dada.
     */
    private void gota(LuzMalha.Saida out, double cx, double cy, float z,
            float raio, int centro, float a) {
        if (a <= 0.01f) return;
        final int seg = 8;
        // The centre vertex gets corGota lightened 40% toward white at full alpha. The outer
        // vertices get the given colour at half alpha.
        int borda = Cor.mix(corGota, 0xFFFFFF, 0.40);
        for (int i = 0; i < seg; i++) {
            double a1 = 2 * Math.PI * i / seg;
            double a2 = 2 * Math.PI * (i + 1) / seg;
            LuzMalha.triVista(out, this.cx, this.cy, this.cz, z, (float) cx, (float) cy, borda, a, (float) (cx + Math.cos(a1) * raio), (float) (cy + Math.sin(a1) * raio), centro, a * 0.5f, (float) (cx + Math.cos(a2) * raio), (float) (cy + Math.sin(a2) * raio), centro, a * 0.5f);
        }
    }
}
