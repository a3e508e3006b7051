package com.dragonminez.champions.divino.visual.demon;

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
 * Círculo de invocação demoníaco: anéis, 12 runas girando e 3 selos que acendem nas
 * pontas de um triângulo. Com o estado "fechado" o círculo desce do corpo até o chão.
 */
public final class CirculoDemonio implements PecaDef {

    public static final String RACA = "demon";
    /** Máximo de selos. */
    public static final int SELOS = 3;
    public static final int RUNAS = 12;

    /** Quanto dura o voo de um selo até a sua ponta. */
    public static final long VOO_MS = 380L;
    /** Quanto leva o círculo para descer/subir entre o corpo e o chão. */
    public static final long DESCE_MS = 700L;

    /** Sem arquivo: a peça existe, não vale, não crasha. */
    public static final CirculoDemonio NENHUM = new CirculoDemonio(new JsonObject());

    // ── aparência ──
    public final boolean ativo;
    public final boolean sobreAura;
    public final String osso;
    public final float cx, cy, cz;
    public final float raio, raioChao;
    public final float giroRunas, giroAnel1, giroAnel2;
    public final int corEnxofre, corFundo, corVidro, corBrasa, corNucleo, corApagado;
    /** 0..1: força do pulso do círculo enquanto não há selos acesos. */
    public final float calmoForca;

    public final SinalEstados estados;
    /** Chaves das peças que este círculo substitui. */
    public final List<String> substitui;

    private final List<String> invalidos = new ArrayList<>();
    /** Há arquivo no pack (NENHUM não tem). */
    private final boolean temArquivo;

    private CirculoDemonio(JsonObject r) {
        // NENHUM is built from an empty object, so this is false only for it or for an empty file.
        temArquivo = r.size() > 0;
        this.ativo = VisualArquivos.bool(r, "ativo", true);
        this.sobreAura = VisualArquivos.bool(r, "sobreAura", true);
        this.osso = VisualArquivos.texto(r, "osso", "waist");
        float[] ct = VisualArquivos.vetor(r, "centro", 3, new float[] {0.00f, 1.5625f, 0.42f});
        this.cx = ct[0]; this.cy = ct[1]; this.cz = ct[2];
        this.raio = (float) VisualArquivos.num(r, "raio", 0.68, 0.2, 1.2);
        this.raioChao = (float) VisualArquivos.num(r, "raioChao", 0.85, 0.3, 1.5);
        this.giroRunas = (float) VisualArquivos.num(r, "giroRunas", 6.0, -90, 90);
        this.giroAnel1 = (float) VisualArquivos.num(r, "giroAnel1", 25.0, -180, 180);
        this.giroAnel2 = (float) VisualArquivos.num(r, "giroAnel2", -18.0, -180, 180);
        this.calmoForca = (float) VisualArquivos.num(VisualArquivos.obj(r, "calmo"), "forca",
            1.0, 0, 1);
        this.corEnxofre = cor(r, "enxofre", 0xD9D43A);
        this.corFundo = cor(r, "fundo", 0x9A9432);
        this.corVidro = cor(r, "vidro", 0x2A1A22);
        this.corBrasa = cor(r, "brasa", 0xFF7C34);
        this.corNucleo = cor(r, "nucleo", 0xFFF0B0);
        this.corApagado = cor(r, "apagado", 0x5A2A30);

        this.estados = SinalEstados.ler(r);
        List<String> subs = new ArrayList<>();
        if (r.has("substitui") && r.get("substitui").isJsonArray()) {
            for (JsonElement item : r.getAsJsonArray("substitui")) {
                // Non-string items are skipped and recorded for validar() instead of aborting the
                // read.
                try { subs.add(item.getAsString()); }
                catch (RuntimeException e) { invalidos.add("substitui: item inválido"); }
            }
        }
        this.substitui = Collections.unmodifiableList(subs);
    }

    public static CirculoDemonio ler(JsonObject json) {
        // Null or empty input returns the shared NENHUM instead of a new instance.
        if (json == null || json.size() == 0) return NENHUM;
        return new CirculoDemonio(json);
    }

    private int cor(JsonObject r, String chave, int defeito) {
        String valor = VisualArquivos.texto(r, chave, null);
        if (valor == null) return defeito;
        try { return Cor.hex(valor); }
        catch (IllegalArgumentException e) {
            // An unparseable color keeps its default and is reported by validar().
            invalidos.add("cor '" + chave + "' inválida: " + valor);
            return defeito;
        }
    }

    @Override public boolean vale() {
        // Sem os estados "selos" e "fechado" não há o que pintar.
        return temArquivo && ativo && estados.indice("selos") >= 0
            && estados.indice("fechado") >= 0;
    }
    @Override public String osso() { return osso; }
    @Override public boolean substitui(String chaveFisga) {
        return vale() && chaveFisga != null && substitui.contains(chaveFisga);
    }
    @Override public boolean sobreAura() { return sobreAura; }
    @Override public int trisMax() { return 3000; }

    @Override
    public List<String> validar() {
        List<String> r = new ArrayList<>();
        String onde = "demon/circulo";
        for (String i : invalidos) r.add(onde + ": " + i);
        // Without a file only the read errors are reported. NENHUM cannot fail on its missing
        // states.
        if (!temArquivo) return r; // sem arquivo: nada pra checar
        r.addAll(estados.validar(onde));
        for (String obrigatorio : new String[] {"selos", "fechado"}) {
            if (estados.indice(obrigatorio) < 0) {
                r.add(onde + ": falta o estado '" + obrigatorio + "'");
            }
        }
        for (int c : new int[] {corEnxofre, corFundo, corBrasa, corNucleo}) {
            if (Cor.azulCiano(c)) r.add(onde + ": " + Cor.hex(c) + " é AZUL-CIANO");
        }
        if (raioChao < raio) {
            r.add(onde + ": o círculo no chão abre (raioChao ≥ raio)");
        }
        return r;
    }

    // ── estado por entidade ──

    public static final class Estado {
        /** Intensidade do selo n (0..1): 1 = aceso. */
        public final float[] selo = new float[SELOS];
        /** Instante em que o selo n acendeu (início do voo). */
        public final long[] posto = new long[SELOS];
        /** Descida: 0 = círculo no corpo, 1 = círculo no chão. */
        public float desce;
        /** Ângulos acumulados das runas e dos dois anéis internos. */
        public double runas, anel1, anel2;
        int selosAntes;
        long ultimo;
        boolean visto;
        /** Relógio do último passo (o voo = agora - posto). */
        public long agora;
    }

    @Override public Object novoEstado() { return new Estado(); }

    /** Selos acesos agora (0..3). */
    public int selos(int[] crus) {
        if (crus == null) return 0;
        // This assumes the "selos" state exists, which vale() guarantees. Raw values outside 0..3
        // are clamped.
        return Math.max(0, Math.min(SELOS, estados.deCrus(crus, null)[estados.indice("selos")]));
    }

    public boolean fechado(int[] crus) {
        if (crus == null) return false;
        return estados.deCrus(crus, null)[estados.indice("fechado")] > 0;
    }

    /** Avança o estado até o instante {@code agora}. */
    public void passo(int[] crus, long agora, Estado e) {
        int n = selos(crus);
        boolean fechado = fechado(crus);
        if (!e.visto) {
            e.visto = true;
            for (int i = 0; i < SELOS; i++) {
                e.selo[i] = i < n ? 1f : 0f;
                // Backdating by 60 s makes the flight progress (agora − posto)/VOO_MS clamp to 1.
                // Seals already lit when the entity is first seen start at their tips.
                e.posto[i] = agora - 60000L; // já ancorada, sem voo fantasma
            }
            e.desce = fechado ? 1f : 0f;
            e.selosAntes = n;
            // Initial angles come from the clock, wrapped to a 600 s window. Entities first seen
            // at different times share the same phase, and the double stays small. For example,
            // agora = 1234567 gives rel = 34.567 s, so the runes start at 6 × 34.567 ≈ 207.4°.
            double rel = (agora % 600000L) / 1000.0;
            e.runas = Math.toRadians(giroRunas * rel);
            e.anel1 = Math.toRadians(giroAnel1 * rel);
            e.anel2 = Math.toRadians(giroAnel2 * rel);
        } else {
            // dt is clamped to 0..0.25 s. A clock that runs backwards adds nothing, and a long
            // pause advances at most a quarter second.
            float dt = Math.max(0, Math.min(250, agora - e.ultimo)) / 1000f;
            for (int i = 0; i < SELOS; i++) {
                // The flight restarts only for seals that were not lit on the previous step, i in
                // [selosAntes, n). Seals that stay lit keep their old posto.
                if (i < n && i >= e.selosAntes) e.posto[i] = agora; // acabou de entrar: começa o voo
                float alvo = i < n ? 1f : 0f;
                // A seal fades in over 0.25 s and out over 0.3 s. At dt = 0.05 that is +0.2 or
                // about −0.167 per step.
                e.selo[i] = alvo > e.selo[i] ? Math.min(1f, e.selo[i] + dt / 0.25f)
                    : alvo < e.selo[i] ? Math.max(0f, e.selo[i] - dt / 0.3f) : alvo;
            }
            e.selosAntes = n;
            // One full descent or rise takes DESCE_MS. At dt = 0.05 this moves about 0.071 per
            // step.
            e.desce = fechado ? Math.min(1f, e.desce + dt * 1000f / DESCE_MS)
                : Math.max(0f, e.desce - dt * 1000f / DESCE_MS);
            e.runas += Math.toRadians(giroRunas) * dt;
            e.anel1 += Math.toRadians(giroAnel1) * dt;
            e.anel2 += Math.toRadians(giroAnel2) * dt;
        }
        e.ultimo = agora;
        e.agora = agora;
    }

    @Override
    public void montar(int[] crus, boolean casaAoVivo, long agora,
                       Object estadoMutavel, int idPeca, LuzMalha.Saida tudo) {
        // tris is zeroed first, so an invalid piece always outputs an empty mesh.
        tudo.tris = 0;
        if (!vale()) return;
        // Any other object gets a fresh Estado on every call. That always takes the first-sight
        // path, so nothing animates between frames.
        Estado e = estadoMutavel instanceof Estado ig ? ig : new Estado();
        passo(crus, agora, e);
        // tempo uses the same 600 s wrap as the initial angles.
        montar(e, (agora % 600000L) / 1000.0, tudo);
    }

    // ── quadro da peça: começa em (cx,cy,cz) num plano vertical e desce até o chão,
    // deitando na horizontal ──
    private float qx, qy, qz;
    /**
     * montar overwrites these fields on every call. Builds on one instance must therefore not
     * interleave.
     */
    private float e1x, e1y, e1z, e2x, e2y, e2z, nx, ny, nz;
    private float esc;

    /** Vetores reutilizados para não alocar a cada quadro. */
    private final double[] qa = new double[3], qb = new double[3];
    private final double[] ga = new double[3], gb = new double[3];
    /** Progresso suavizado da descida. */
    private float kDesce;

    private void quadro(float t) {
        // Smoothstep, 3t² − 2t³, so the descent starts and ends with zero speed. For example, t =
        // 0.25 gives k = 0.15625 and t = 0.5 gives k = 0.5.
        float k = t * t * (3f - 2f * t);
        // Do plano vertical (normal +Z) pro horizontal (normal +Y): gira os eixos juntos.
        double ang = k * (-Math.PI / 2);
        float c = (float) Math.cos(ang), s = (float) Math.sin(ang);
        e1x = 1f; e1y = 0f; e1z = 0f;        // eixo horizontal NÃO gira
        e2x = 0f; e2y = c; e2z = s;
        nx = 0f; ny = -s; nz = c;
        qx = cx;
        // Height goes from cy to 0.03 just above the ground. With the default cy 1.5625, k = 0.5
        // gives 0.79625.
        qy = cy + ((0.03f - cy) * k);        // desce até o chão
        qz = cz + ((0.0f - cz) * k);
        // Scale goes from 1 on the body to raioChao/raio on the ground. The defaults give
        // 0.85/0.68 = 1.25.
        esc = 1f + ((raioChao / raio) - 1f) * k;
        kDesce = k;
    }

    private float px(double u, double v, double w) {
        return (float) (qx + (e1x * u + e2x * v + nx * w) * esc);
    }
    private float py(double u, double v, double w) {
        return (float) (qy + (e1y * u + e2y * v + ny * w) * esc);
    }
    private float pz(double u, double v, double w) {
        return (float) (qz + (e1z * u + e2z * v + nz * w) * esc);
    }

    /** Linha no plano do círculo (w=0); a grossura escala junto com o círculo. */
    private void fio(LuzMalha.Saida out, double u0, double v0, double u1, double v1, float esp,
                     int cor, float luz) {
        LuzMalha.linha(out, px(u0, v0, 0), py(u0, v0, 0), pz(u0, v0, 0),
            px(u1, v1, 0), py(u1, v1, 0), pz(u1, v1, 0), esp * esc, cor, luz);
    }

    /** Copia os eixos (e1, e2) do quadro atual em a e b. */
    private double[] eixos(double[] a, double[] b) {
        // The result is returned as a, while b is filled as a side effect. Callers pass qb
        // separately.
        a[0] = e1x; a[1] = e1y; a[2] = e1z; b[0] = e2x; b[1] = e2y; b[2] = e2z;
        return a;
    }

    private void anelPlano(LuzMalha.Saida out,
                           double r0, float esp, int cor0, int cor1, float luz, int lados) {
        LuzMalha.anel(out, qx, qy, qz, eixos(qa, qb), qb, (float) r0 * esc, esp * esc,
            0, Math.PI * 2, lados, cor0, cor1, luz);
    }

    public void montar(Estado e, double tempo, LuzMalha.Saida tudo) {
        tudo.tris = 0;
        if (!vale()) return;
        quadro(e.desce);
        float k = e.desce; // quanto o círculo já desceu ao chão
        int fogo = Cor.mix(corEnxofre, corBrasa, k);
        int fundo = Cor.mix(corFundo, Cor.mix(corBrasa, 0x5A1A10, 0.4), k);
        float R = raio;

        // Sem selos acesos e fora do chão, o círculo pulsa mais forte.
        float alma = calmoForca * (1f - (e.selo[0] + e.selo[1] + e.selo[2]) / 3f) * (1f - k);
        float g = 1f + 0.45f * alma;
        double[] cx1 = eixos(qa, qb);

        // ── anéis do círculo ──
        LuzMalha.anel(tudo, qx, qy, qz, cx1, qb, (R - 0.045f) * esc, 0.03f * (1f + 0.35f * alma) * esc,
            0, Math.PI * 2, 32, corVidro, corVidro, 0.42f + 0.30f * alma);
        anelPlano(tudo, R - 0.045f, 0.09f, Cor.mix(fogo, corNucleo, 0.15), fundo,
            0.26f + 0.20f * k + 0.18f * alma, 32);
        anelPlano(tudo, R + 0.015f, 0.09f * g, fogo, fogo, 0.24f + 0.12f * k + 0.16f * alma, 32);
        anelPlano(tudo, R - 0.10f, 0.07f, fogo, fogo, 0.16f + 0.08f * k + 0.10f * alma, 32);
        anelPlano(tudo, R, 0.022f * g, Cor.mix(fogo, corNucleo, 0.30), fogo, 0.97f, 48);
        anelPlano(tudo, R - 0.09f, 0.015f * g, Cor.mix(fogo, corNucleo, 0.25), fogo, 0.92f, 48);
        for (int a = 0; a < 12; a++) {
            // There are 12 ticks, 30° apart, starting at the top. Every third tick is longer, 0.05
            // instead of 0.03.
            double ang = Math.PI / 2 + a * Math.PI / 6;
            double ca = Math.cos(ang), sn = Math.sin(ang);
            double m = a % 3 == 0 ? 0.05 : 0.03;
            fio(tudo, ca * (R + 0.012), sn * (R + 0.012), ca * (R + 0.012 + m),
                sn * (R + 0.012 + m), 0.006f * g, fogo, 0.85f);
        }
        // garras em tridente
        for (int a = 0; a < 3; a++) {
            // The claws sit at 90°, 210° and 330°, the same angles as the seal tips.
            double ang = Math.PI / 2 + a * 2 * Math.PI / 3;
            double ca = Math.cos(ang), sn = Math.sin(ang);
            double pxr = Math.cos(ang + Math.PI / 2), pyr = Math.sin(ang + Math.PI / 2);
            double bx = ca * (R + 0.01), by = sn * (R + 0.01);
            double ox = ca * (R + 0.14), oy = sn * (R + 0.14);
            LuzMalha.tri(tudo, (byte) 1,
                px(bx + pxr * 0.03, by + pyr * 0.03, 0), py(bx + pxr * 0.03, by + pyr * 0.03, 0),
                pz(bx + pxr * 0.03, by + pyr * 0.03, 0),
                px(ox, oy, 0), py(ox, oy, 0), pz(ox, oy, 0),
                px(bx - pxr * 0.03, by - pyr * 0.03, 0), py(bx - pxr * 0.03, by - pyr * 0.03, 0),
                pz(bx - pxr * 0.03, by - pyr * 0.03, 0),
                fogo, 0.9f, 0.5f, 0.9f);
        }
        // runa() and giro() read this field for stroke width, so it must be set before the runes
        // and inner rings are drawn.
        traco = g;

        // 12 runas girando no anel
        for (int i = 0; i < RUNAS; i++) {
            double ang = e.runas + i * 2 * Math.PI / RUNAS;
            double rr = R - 0.045;
            runa(tudo, i, ang, rr, 0.028,
                Cor.mix(fogo, corNucleo, 0.20), 0.92f);
        }
        // anéis que giram por dentro
        giro(tudo, e.anel1, true, R * 0.82f, fogo, 0.7f + 0.15f * alma);
        giro(tudo, e.anel2, false, R * 0.70f, fogo, 0.6f + 0.15f * alma);

        // ── ligações entre os selos: tracejadas enquanto apagados, cheias quando acesos ──
        double rr3 = R - 0.10;
        for (int i = 0; i < 3; i++) {
            int j = (i + 1) % 3;
            // The seal tips lie on radius R − 0.10, which is also where the links run.
            double a0 = Math.PI / 2 + i * 2 * Math.PI / 3;
            double a1 = Math.PI / 2 + j * 2 * Math.PI / 3;
            double u0 = Math.cos(a0) * rr3, v0 = Math.sin(a0) * rr3;
            double u1 = Math.cos(a1) * rr3, v1 = Math.sin(a1) * rr3;
            // A link counts as lit only as far as its dimmest seal. It stays at least partly
            // dashed until those seals are lit.
            float aceso = i == 0 ? Math.min(e.selo[0], e.selo[1])
                : i == 1 ? Math.min(Math.min(e.selo[0], e.selo[1]), e.selo[2])
                : Math.min(Math.min(e.selo[0], e.selo[1]), e.selo[2]);
            for (int t = 0; t < 7; t++) {
                // Each link has seven dashes. Each dash covers 0.55/7 − 0.02 ≈ 0.059 of the link's
                // length, and the rest is gap.
                double t0 = t / 7.0 + 0.02;
                double t1 = (t + 0.55) / 7.0;
                fio(tudo, u0 + (u1 - u0) * t0, v0 + (v1 - v0) * t0, u0 + (u1 - u0) * t1, v0 + (v1 - v0) * t1,
                    0.005f * (1f + 1.2f * alma), Cor.mix(corApagado, fogo, 0.8 * alma),
                    (0.55f + 0.35f * alma) * (1f - aceso));
            }
            if (aceso > 0.01f) {
                fio(tudo, u0, v0, u1, v1, 0.009f, Cor.mix(fogo, corNucleo, 0.35), 0.95f * aceso);
                // This ribbon is wide along the normal. The next one is wide inside the plane, so
                // the pair stays visible from the side or from above.
                LuzMalha.fita(tudo, px(u0, v0, 0), py(u0, v0, 0), pz(u0, v0, 0),
                    px(u1, v1, 0), py(u1, v1, 0), pz(u1, v1, 0),
                    nx * 0.045f * esc, ny * 0.045f * esc, nz * 0.045f * esc,
                    fogo, fogo, 0.4f * aceso, 0.4f * aceso);
                // largura no próprio plano: perpendicular à ligação
                double len = Math.max(1e-6, Math.hypot(u1 - u0, v1 - v0));
                LuzMalha.fita(tudo, px(u0, v0, 0), py(u0, v0, 0), pz(u0, v0, 0),
                    px(u1, v1, 0), py(u1, v1, 0), pz(u1, v1, 0),
                    (float) ((e1x * -(v1 - v0) + e2x * (u1 - u0)) / len * 0.045 * esc),
                    (float) ((e1y * -(v1 - v0) + e2y * (u1 - u0)) / len * 0.045 * esc),
                    (float) ((e1z * -(v1 - v0) + e2z * (u1 - u0)) / len * 0.045 * esc),
                    fogo, fogo, 0.4f * aceso, 0.4f * aceso);
            }
        }

        // ── três selos: voam até a ponta ao acender e depois ficam acesos nela ──
        for (int i = 0; i < 3; i++) {
            double a0 = Math.PI / 2 + i * 2 * Math.PI / 3;
            double endx = Math.cos(a0) * rr3, endy = Math.sin(a0) * rr3;
            float tx = px(endx, endy, 0), ty = py(endx, endy, 0), tz = pz(endx, endy, 0);
            // Flight progress is clamped to 0..1. A backdated posto gives 1 at once.
            float prog = Math.max(0f, Math.min(1f, (e.agora - e.posto[i]) / (float) VOO_MS));

            // A seal flies only while it is at least faintly lit and its flight is unfinished. A
            // seal that is fading out after its flight sits at the tip.
            if (e.selo[i] > 0.01f && prog < 1f) { // ---- o selo voando ----
                // The start point ignores the frame and scale, so the flight begins at the same
                // place whether the circle is up or down.
                float gx = 0f, gy = 1.18f, gz = -0.20f; // ponto de partida fixo do voo
                float e3 = prog * prog * (3f - 2f * prog); // ease-in-out
                // The arc rises 0.25 above the straight path at mid-flight and returns to zero at
                // both ends.
                float arc = (float) Math.sin(e3 * Math.PI) * 0.25f;
                float sx = gx + (tx - gx) * e3;
                float sy = gy + (ty - gy) * e3 + arc;
                float sz = gz + (tz - gz) * e3;
                LuzMalha.estrela(tudo, sx, sy, sz, 0.075f, Cor.mix(corBrasa, corNucleo, 0.4), 0.95f);
                // The tail trails 0.18 of the eased path behind the head. It is clamped at the
                // start point.
                float tr0 = Math.max(0f, e3 - 0.18f); // rabo atrás da ponta
                LuzMalha.linha(tudo, gx + (tx - gx) * tr0, gy + (ty - gy) * tr0, gz + (tz - gz) * tr0,
                    sx, sy, sz, 0.008f, corBrasa, corBrasa, 0f, 0.8f);
            } else { // ---- selo parado na ponta ----
                float s = e.selo[i];
                if (s <= 0.01f) {
                    LuzMalha.estrela(tudo, tx, ty, tz, 0.025f + 0.035f * alma, Cor.mix(corApagado, fogo, 0.8 * alma), 0.5f + 0.35f * alma);
                    continue;
                }
                float tremor = (float) (0.85 + 0.15 * Math.sin(tempo * 3.1 + i * 2.1));
                LuzMalha.disco(tudo, tx, ty, tz, cx1, qb, 0.16f * s * esc, 24, Cor.mix(corBrasa, corNucleo, 0.45), corBrasa, 0.62f * s * tremor);
                // On the ground the seal's core shrinks to 35% of its size.
                float nucleo = 1f - 0.65f * kDesce;
                LuzMalha.estrela(tudo, tx, ty, tz, 0.17f * s * nucleo, corNucleo, 0.95f * s * tremor);
                LuzMalha.estrela(tudo, tx, ty, tz, 0.07f * s * nucleo, corNucleo, s);
                double faseH = tempo * 0.6 + i * 2.10;
                double rH = 0.095 * s;
                for (int h = 0; h < 4; h++) {
                    double h0 = faseH + h * Math.PI / 2, h1 = h0 + Math.PI / 2;
                    fio(tudo, endx + Math.cos(h0) * rH, endy + Math.sin(h0) * rH, endx + Math.cos(h1) * rH, endy + Math.sin(h1) * rH, 0.006f, Cor.mix(corBrasa, corNucleo, 0.3), 0.9f * s);
                }
                LuzMalha.anel(tudo, tx, ty, tz, cx1, qb, 0.06f * esc, 0.012f * esc, 0, Math.PI * 2, 20, corBrasa, corBrasa, 0.95f * s);
            }
        }
        // brilho no chão quando o círculo já desceu mais da metade
        if (k > 0.5f) {
            // The glow ramps from 0 at k = 0.5 up to a 0.75..1 pulse at k = 1.
            float b = (k - 0.5f) * 2f * (float) (0.75 + 0.25 * Math.sin(tempo * 2.2));
            LuzMalha.anel(tudo, qx, qy - 0.01f, qz, cx1, qb, raioChao * 0.5f, raioChao * 0.5f, 0, Math.PI * 2, 32, Cor.mix(corBrasa, 0x5A1A10, 0.3), Cor.mix(corBrasa, 0x5A1A10, 0.3), 0.22f * b);
        }
    }

    /** Fator de grossura dos traços (cresce com o pulso calmo). */
    private float traco = 1f;

    /** Anel que gira para fora do plano. {@code primeiro} = gira em torno de e2, senão em torno de e1. */
    private void giro(LuzMalha.Saida out, double ang, boolean primeiro, float r0, int cor, float luz) {
        // Ao descer, a inclinação do anel some.
        double inclinado = ang * (1f - kDesce);
        double c = Math.cos(inclinado), sn = Math.sin(inclinado);
        double[] a = ga, b = gb;
        if (primeiro) {
            a[0] = e1x * c + nx * sn; a[1] = e1y * c + ny * sn; a[2] = e1z * c + nz * sn;
            b[0] = e2x; b[1] = e2y; b[2] = e2z;
        } else {
            a[0] = e1x; a[1] = e1y; a[2] = e1z;
            b[0] = e2x * c + nx * sn; b[1] = e2y * c + ny * sn; b[2] = e2z * c + nz * sn;
        }
        LuzMalha.anel(out, qx, qy, qz, a, b, r0 * esc, 0.009f * traco * esc, 0, Math.PI * 2, 32, cor, cor, luz);
        for (int k = 0; k < 4; k++) {
            // The marker stars turn at half the ring's angle. There are four of them, 90° apart.
            double q = k * Math.PI / 2 + ang * 0.5;
            double qc = Math.cos(q), qs = Math.sin(q);
            LuzMalha.estrela(out, (float) (qx + (a[0] * qc + b[0] * qs) * r0 * esc),
                (float) (qy + (a[1] * qc + b[1] * qs) * r0 * esc),
                (float) (qz + (a[2] * qc + b[2] * qs) * r0 * esc),
                0.022f * esc, cor, luz);
        }
    }

    /**
     * Uma runa do anel, desenhada com os traços de um glifo de {@link #GLIFOS}.
     *
     * @param a  ângulo da runa no anel
     * @param r0 raio do anel
     * @param s0 escala do glifo
     */
    private void runa(LuzMalha.Saida out, int i, double a, double r0, double s0, int cor, float luz) {
        double c = Math.cos(a), sn = Math.sin(a);
        double qnx = -sn, qny = c; // direção tangente ao anel (v)
        double x0 = c * r0, y0 = sn * r0; // centro da runa
        float esp = 0.0058f * traco;
        // There are 12 runes and 6 glyphs, so rune i and rune i + 6 share a glyph.
        double[][][] glifo = GLIFOS[i % GLIFOS.length];
        for (double[][] lin : glifo) {
            // u is radial and v is tangent to the ring. Both are scaled by s0.
            double au = lin[0][0] * s0, av = lin[0][1] * s0; // u = direção radial
            double bu = lin[1][0] * s0, bv = lin[1][1] * s0;
            fio(out, x0 + c * au + qnx * av, y0 + sn * au + qny * av,
                x0 + c * bu + qnx * bv, y0 + sn * bu + qny * bv, esp, cor, luz);
        }
    }

    // Glifos das runas: cada um é uma lista de traços {início, fim} em coordenadas (u, v).
    static final double[][][][] GLIFOS = {
        { { {-1.0, 0.0}, {1.0, 0.0} }, { {0.2, 0}, {0.9, 0.6} }, { {0.2, 0}, {0.9, -0.6} } },
        { { {-1.0, -0.6}, {0.8, 0} }, { {0.8, 0}, {-1.0, 0.6} }, { {-0.2, -0.2}, {-0.2, 0.2} } },
        { { {-0.9, -0.7}, {0.9, 0} }, { {0.9, 0}, {-0.9, 0.7} }, { {-0.9, 0.7}, {-0.9, -0.7} } },
        { { {-1, 0}, {1, 0} }, { {0, -0.7}, {0, 0.7} }, { {1, 0}, {0.6, 0.5} } },
        { { {-1.0, -0.5}, {1.0, -0.5} }, { {-1, 0.5}, {1, 0.5} }, { {0.6, -0.5}, {0.6, 0.5} } },
        { { {-1, 0}, {1, 0} }, { {1, 0}, {0.4, -0.6} }, { {1, 0}, {0.4, 0.6} } },
    };
}
