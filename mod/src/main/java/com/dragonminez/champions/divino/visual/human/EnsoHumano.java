/*
 * Builds an animated brush-circle effect for the "human" race from a JSON definition. A thick
 * painted arc is split into six segments that light up one by one, each marked by a seal. Once the
 * completion signal is on, a glowing wheel sweeps a full turn, erasing the arc and the seals as it
 * passes, and then keeps spinning. The constructor reads every tunable with a default and collects
 * bad entries for validar. Each frame, montar(sync, ...) advances a per-entity Estado through
 * passo, then the second montar sets up the tilted frame in quadro and emits the stroke, seals,
 * wheel and grains into LuzMalha.Saida.
 */
package com.dragonminez.champions.divino.visual.human;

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

public final class EnsoHumano implements PecaDef {

    public static final String RACA = "human";
    /**
     * Number of segments the arc is split into; it is also the count of arteN states required and
     * the number of seals drawn.
     */
    public static final int ARTES = 6;
    /**
     * Number of drifting grain sparkles drawn around the arc on each build.
     */
    public static final int GRAOS = 5;

    /**
     * Time in ms for one segment's paint progress to go from 0 to 1.
     */
    public static final long PINTA_MS = 380;
    /**
     * Rise time in ms of gesto from 0 to 1 while 'completa' is on; the wheel's sweep angle is 2π
     * times gesto.
     */
    public static final long GESTO_MS = 650;

    static final int PASSOS = 12;

    /**
     * Wheel steps for a full turn; a partial sweep uses ceil(84·gesto) steps, and at least one.
     */
    static final int PASSOS_RODA = 84;

    /**
     * Fraction of the arc drawn as solid wet paint; the rest, from 0.86 to 1, is drawn as separate
     * bristle lines.
     */
    static final double SECO = 0.86;

    /**
     * Number of bristle lines in the dry tail of the stroke.
     */
    static final int CERDAS = 4;

    /**
     * Shared instance built from an empty object; vale() is false for it because temArquivo is
     * false, so it draws nothing.
     */
    public static final EnsoHumano NENHUM = new EnsoHumano(new JsonObject());

    public final boolean ativo;
    public final boolean sobreAura;
    public final String osso;

    /**
     * Centre of the circle, taken from the three-element 'centro' array.
     */
    public final float cx, cy, cz;

    public final float raio;

    /**
     * Start angle of the stroke in degrees; the stroke runs from here toward decreasing angles.
     */
    public final float inicio;

    public final float arco;

    /**
     * Full stroke width before shaping; meia() returns half of it times a profile between 0.58 and
     * 1.05.
     */
    public final float largura;

    /**
     * Tilt in degrees of the circle's plane about the X axis; at 0 the circle lies in the XY
     * plane.
     */
    public final float inclinacao;

    /**
     * Wheel spin rate in degrees per second once the sweep is complete.
     */
    public final float giroRoda;

    /**
     * Amplitude in degrees of a 7-second sway of the start angle, which fades out as the wheel
     * completes.
     */
    public final float balanco;

    /**
     * Base opacity of the stroke body when unlit; lit parts rise toward 1.
     */
    public final float presenca;

    /**
     * Width of the glow bands along both stroke edges, widened up to 1.7 times where lit.
     */
    public final float brilho;

    /**
     * Opacity of the dark outer edge line; at 0.01 or below the line is not drawn.
     */
    public final float contorno;

    /**
     * Colours parsed from hex strings; a bad string keeps the default and is reported by validar.
     */
    public final int corTinta;

    public final int corPerola;

    public final int corPapel;

    public final int corBrasa;

    public final int corNucleo;

    public final SinalEstados estados;
    public final List<String> substitui;

    /**
     * Indices of arte0..arte5 in the decoded signal array; a negative index means the state is
     * missing, which makes vale() false.
     */
    private final int[] iArte = new int[ARTES];

    /**
     * Index of the 'completa' state, with the same rule that a negative value means missing.
     */
    private final int iCompleta;

    /**
     * Problems found while reading; validar reports them with the human/enso prefix.
     */
    private final List<String> invalidos = new ArrayList<>();
    private final boolean temArquivo;

    /**
     * Cosine and sine of the tilt, refreshed by quadro on every build and read by py and pz.
     */
    private float cosIncl;
    private float sinIncl;

    private float normalY;

    private float normalZ;

    /**
     * Current sway in radians, set by quadro from the time.
     */
    private float oscilacao;

    /**
     * Each numeric key falls back to its default and is read against the range given beside it.
     * State indices are resolved once here, so later lookups are plain array reads.
     */
    private EnsoHumano(JsonObject obj) {
        this.temArquivo = obj.size() > 0;
        this.ativo = VisualArquivos.bool(obj, "ativo", true);
        this.sobreAura = VisualArquivos.bool(obj, "sobreAura", true);
        this.osso = VisualArquivos.texto(obj, "osso", "waist");

        float[] c = VisualArquivos.vetor(obj, "centro", 3, new float[]{0f, 1.34f, 0.34f});
        this.cx = c[0];
        this.cy = c[1];
        this.cz = c[2];
        this.raio = (float) VisualArquivos.num(obj, "raio", 0.98, 0.20, 1.30);
        this.inicio = (float) VisualArquivos.num(obj, "inicio", 242.0, -360.0, 360.0);
        this.arco = (float) VisualArquivos.num(obj, "arco", 302.0, 120.0, 345.0);
        this.largura = (float) VisualArquivos.num(obj, "largura", 0.19, 0.03, 0.40);
        this.inclinacao = (float) VisualArquivos.num(obj, "inclinacao", 6.0, -45.0, 45.0);
        this.giroRoda = (float) VisualArquivos.num(obj, "giroRoda", 10.0, -90.0, 90.0);
        this.balanco = (float) VisualArquivos.num(obj, "balanco", 3.0, 0.0, 30.0);
        this.presenca = (float) VisualArquivos.num(obj, "presenca", 0.80, 0.20, 1.0);
        this.brilho = (float) VisualArquivos.num(obj, "brilho", 0.085, 0.0, 0.25);
        this.contorno = (float) VisualArquivos.num(obj, "contorno", 0.42, 0.0, 1.0);
        this.corTinta = cor(obj, "tinta", 0x14161C);
        this.corPerola = cor(obj, "perola", 0xF2EEE2);
        this.corPapel = cor(obj, "papel", 0xB9B4A6);
        this.corBrasa = cor(obj, "brasa", 0xFF7C34);
        this.corNucleo = cor(obj, "nucleo", 0xFFF0B0);

        this.estados = SinalEstados.ler(obj);
        for (int i = 0; i < ARTES; i++) this.iArte[i] = estados.indice("arte" + i);
        this.iCompleta = estados.indice("completa");

        List<String> sub = new ArrayList<>();
        // Only a JSON array is read; an item that cannot be read as a string is skipped and logged
        // instead of failing the load.
        if (obj.has("substitui") && obj.get("substitui").isJsonArray()) {
            for (JsonElement el : obj.getAsJsonArray("substitui")) {
                try {
                    sub.add(el.getAsString());
                } catch (RuntimeException e) {
                    invalidos.add("substitui: item inválido");
                }
            }
        }
        this.substitui = Collections.unmodifiableList(sub);
    }

    /**
     * Null or empty input returns the shared NENHUM rather than a new object.
     */
    public static EnsoHumano ler(JsonObject obj) {
        return obj == null || obj.size() == 0 ? NENHUM : new EnsoHumano(obj);
    }

    /**
     * A missing key returns the default silently; an unparsable value returns the default and
     * records the key and the text.
     */
    private int cor(JsonObject obj, String chave, int def) {
        String s = VisualArquivos.texto(obj, chave, null);
        if (s == null) return def;
        try {
            return Cor.hex(s);
        } catch (IllegalArgumentException e) {
            invalidos.add("cor '" + chave + "' inválida: " + s);
            return def;
        }
    }

    /**
     * True only when all six arte states and 'completa' were found.
     */
    private boolean temEstados() {
        for (int a : iArte) {
            if (a < 0) return false;
        }
        return iCompleta >= 0;
    }

    @Override
    public boolean vale() {
        return temArquivo && ativo && temEstados();
    }

    @Override
    public String osso() {
        return osso;
    }

    @Override
    public boolean substitui(String oso) {
        // A bone is only replaced when the definition is usable; a null name never matches.
        return vale() && oso != null && substitui.contains(oso);
    }

    @Override
    public boolean sobreAura() {
        return sobreAura;
    }

    @Override
    public int trisMax() {
        return 3600;
    }

    @Override
    public List<String> validar() {
        List<String> r = new ArrayList<>();
        String ctx = RACA + "/enso";
        for (String inv : invalidos) r.add(ctx + ": " + inv);
        // Without a file only parse problems are reported, so missing states are not an error for
        // an absent definition.
        if (!temArquivo) return r;

        r.addAll(estados.validar(ctx));
        for (int i = 0; i < ARTES; i++) {
            if (iArte[i] < 0) r.add(ctx + ": falta o estado 'arte" + i + "'");
        }
        if (iCompleta < 0) r.add(ctx + ": falta o estado 'completa'");

        // The ink colour is left out of the blue-cyan check; the other four colours are checked.
        for (int c : new int[]{corPerola, corPapel, corBrasa, corNucleo})
            if (Cor.azulCiano(c)) r.add(ctx + ": " + Cor.hex(c) + " é AZUL-CIANO");

        // Flags a stroke whose half-width exceeds a quarter of the radius, that is largura above
        // raio/2. With defaults, 0.095 against 0.245 passes; with raio 0.20, any largura over 0.10
        // fails.
        if (largura * 0.5f > raio * 0.25f)
            r.add(ctx + ": a pincelada é larga demais para o raio");
        return r;
    }

    /**
     * Per-entity animation state, created by novoEstado and advanced only by passo; each array
     * slot belongs to one segment.
     */
    public static final class Estado {

        /**
         * Paint progress of each segment from 0 to 1. It keeps its value when the segment goes
         * dark and restarts from 0 only when the segment is relit after fully fading.
         */
        public final float[] pinta = new float[ARTES];

        /**
         * Lit level of each segment from 0 to 1; it rises in 0.12 s and falls in 0.5 s.
         */
        public final float[] acesa = new float[ARTES];

        /**
         * Wheel progress as a fraction of a full turn.
         */
        public float gesto;

        /**
         * Wheel rotation in radians. visto marks that passo has run once, ultimo holds the last
         * time in ms, and valores is the reused buffer for decoded signals.
         */
        public double giro;
        boolean visto;
        long ultimo;
        int[] valores;
    }

    @Override
    public Object novoEstado() {
        return new Estado();
    }

    /**
     * Decodes the raw signals on every call without a reuse buffer; any positive value counts as
     * on.
     */
    public boolean arte(int[] sync, int i) {
        if (sync == null) return false;
        return estados.deCrus(sync, null)[iArte[i]] > 0;
    }

    public boolean completa(int[] sync) {
        if (sync == null) return false;
        return estados.deCrus(sync, null)[iCompleta] > 0;
    }

    public void passo(int[] sync, long agoraMs, Estado e) {
        // A null sync counts every state as off; otherwise the decode reuses e.valores.
        int[] v = sync == null ? null : (e.valores = estados.deCrus(sync, e.valores));
        boolean fim = v != null && v[iCompleta] > 0;
        // On the first call, levels snap to the current signals, so an entity first seen
        // mid-effect starts at the finished look.
        if (!e.visto) {
            e.visto = true;
            for (int i = 0; i < ARTES; i++) {
                boolean on = v != null && v[iArte[i]] > 0;
                e.pinta[i] = on ? 1f : 0f;
                e.acesa[i] = on ? 1f : 0f;
            }
            e.gesto = fim ? 1f : 0f;
            // The wheel angle starts from the clock: seconds within a 600 s cycle times giroRoda.
            // At 10°/s and 30 s this gives 300°.
            e.giro = Math.toRadians(giroRoda * ((agoraMs % 600000L) / 1000.0));
        } else {
            // Elapsed seconds are clamped to 0–0.25, so a stall or a clock step backwards cannot
            // jump the animation; a 2 s gap counts as 0.25 s.
            float dt = Math.max(0L, Math.min(250L, agoraMs - e.ultimo)) / 1000f;
            for (int i = 0; i < ARTES; i++) {
                boolean on = v != null && v[iArte[i]] > 0;
                if (on) {
                    // A segment relit after fully fading repaints from the start.
                    if (e.acesa[i] <= 0.001f) e.pinta[i] = 0f;
                    // With dt 0.05 s, acesa gains 0.05/0.12 ≈ 0.42 and pinta gains 50/380 ≈ 0.13.
                    e.acesa[i] = Math.min(1f, e.acesa[i] + dt / 0.12f);
                    e.pinta[i] = Math.min(1f, e.pinta[i] + (dt * 1000f) / PINTA_MS);
                } else {
                    e.acesa[i] = Math.max(0f, e.acesa[i] - dt / 0.50f);
                }
            }
            // gesto fills in 650 ms while 'completa' is on and drains in 0.4 s once it goes off.
            e.gesto = fim ? Math.min(1f, e.gesto + (dt * 1000f) / GESTO_MS)
                    : Math.max(0f, e.gesto - dt / 0.40f);
            if (e.gesto >= 1f) e.giro += Math.toRadians(giroRoda) * dt;
        }
        // Stored last, so the next call measures its delta from this frame.
        e.ultimo = agoraMs;
    }

    @Override
    public void montar(int[] sync, boolean secando, long agoraMs, Object estado,
                       int skinSeed, LuzMalha.Saida out) {
        // The output is cleared first, so an invalid definition yields no triangles.
        out.tris = 0;
        if (!vale()) return;
        // A state object of another type is replaced by a fresh Estado, which takes passo's
        // first-call path and is not kept.
        Estado e = estado instanceof Estado st ? st : new Estado();
        passo(sync, agoraMs, e);
        // The time passed on is seconds within a 600 s cycle.
        montar(e, (agoraMs % 600000L) / 1000.0, out);
    }

    /**
     * Plane axes of the circle for discs and rings, matching the directions px, py and pz use.
     */
    private final double[] eixoA = new double[3];
    private final double[] eixoB = new double[3];

    /**
     * Recomputes the tilt terms, the 7-second sway and both plane axes; it runs at the start of
     * each build because the drawing helpers read these fields.
     */
    private void quadro(double t) {
        double i = Math.toRadians(inclinacao);
        cosIncl = (float) Math.cos(i);
        sinIncl = (float) Math.sin(i);
        normalY = -sinIncl;
        normalZ = cosIncl;
        oscilacao = (float) Math.toRadians(balanco * Math.sin(t * 2.0 * Math.PI / 7.0));
        eixoA[0] = 1;
        eixoA[1] = 0;
        eixoA[2] = 0;
        eixoB[0] = 0;
        eixoB[1] = cosIncl;
        eixoB[2] = sinIncl;
    }

    /**
     * Point at angle a and radius p on the tilted circle: X comes from the cosine, and the sine is
     * split between Y and Z by the tilt.
     */
    private float px(double a, double p) {
        return (float) (cx + Math.cos(a) * p);
    }

    private float py(double a, double p) {
        return (float) (cy + Math.sin(a) * p * cosIncl);
    }

    private float pz(double a, double p) {
        return (float) (cz + Math.sin(a) * p * sinIncl);
    }

    // Quad between two angles; alphas are given as (a1 outer, a1 inner, a2 outer, a2 inner).
    private void faixa(LuzMalha.Saida out, double a1, double a2,
                       double r1Outer, double r1Inner, double r2Outer, double r2Inner,
                       int corExt, int corInt,
                       float ae, float ai, float ae2, float ai2) {
        // The vertex order is a1 outer, a1 inner, a2 inner, a2 outer, so colours and alphas are
        // passed in that order.
        LuzMalha.quad4(out, (byte) 1,
                px(a1, r1Outer), py(a1, r1Outer), pz(a1, r1Outer),
                px(a1, r1Inner), py(a1, r1Inner), pz(a1, r1Inner),
                px(a2, r2Inner), py(a2, r2Inner), pz(a2, r2Inner),
                px(a2, r2Outer), py(a2, r2Outer), pz(a2, r2Outer),
                corExt, corInt, corInt, corExt, ae, ai, ai2, ae2);
    }

    // Quad between two angles with one colour per angle (cor1 at a1, cor2 at a2).
    private void faixaAng(LuzMalha.Saida out, double a1, double a2,
                          double r1Outer, double r1Inner, double r2Outer, double r2Inner,
                          int cor1, int cor2,
                          float ae, float ai, float ae2, float ai2) {
        LuzMalha.quad4(out, (byte) 1,
                px(a1, r1Outer), py(a1, r1Outer), pz(a1, r1Outer),
                px(a1, r1Inner), py(a1, r1Inner), pz(a1, r1Inner),
                px(a2, r2Inner), py(a2, r2Inner), pz(a2, r2Inner),
                px(a2, r2Outer), py(a2, r2Outer), pz(a2, r2Outer),
                cor1, cor1, cor2, cor2, ae, ai, ai2, ae2);
    }

    /**
     * Half-width at stroke fraction tt. The profile climbs from 0.62 to 1.0 over the first 5%,
     * swells up to 1.05 until 42%, then tapers to 0.58 at the end. With largura 0.19 this is 0.059
     * at the start and 0.055 at the tip.
     */
    double meia(double tt) {
        double perfil;
        if (tt < 0.05) perfil = 0.62 + 0.38 * Math.sin((tt / 0.05) * Math.PI / 2.0);
        else if (tt < 0.42) perfil = 1.0 + 0.05 * Math.sin(((tt - 0.05) / 0.37) * Math.PI);
        else perfil = 1.0 - 0.42 * Math.pow((tt - 0.42) / 0.58, 1.25);
        return largura * 0.5 * perfil;
    }

    /**
     * Light at stroke fraction tt. It picks the segment holding tt, returns 0 beyond that
     * segment's paint progress, and ramps up over the 8% of the segment behind the tip. At tt 0.25
     * (segment 1, local 0.5) with pinta 0.54 and acesa 1, it gives 0.5.
     */
    private float luzEm(Estado e, double tt) {
        // The min keeps tt = 1 in the last segment.
        int i = Math.min(ARTES - 1, (int) (tt * ARTES));
        double loc = tt * ARTES - i;
        float acesa = e.acesa[i];
        if (acesa <= 0.001f) return 0f;
        double p = e.pinta[i];
        if (loc > p) return 0f;
        return (float) (acesa * Math.min(1.0, (p - loc) / 0.08));
    }

    public void montar(Estado e, double t, LuzMalha.Saida out) {
        out.tris = 0;
        if (!vale()) return;
        quadro(t);
        float gesto = e.gesto;
        double a = Math.toRadians(arco);

        // The sway fades out linearly as the wheel progresses, so the stroke is still once gesto
        // reaches 1.
        double ini = Math.toRadians(inicio) + oscilacao * (1f - gesto);

        pincelada(out, e, ini, a, gesto, t);

        // Each seal sits just inside the start of its segment. It fades smoothly over a 0.08-turn
        // window once the wheel fraction passes its own place on the circle, tt·arco/360. For seal
        // 0 at the default arco, the window is gesto 0.0056 to 0.0856.
        for (int i = 0; i < ARTES; i++) {
            double tt = (i + 0.04) / ARTES;
            double entrou = Math.max(0.0, Math.min(1.0, (gesto - tt * arco / 360.0) / 0.08));
            float apaga = (float) (1.0 - entrou * entrou * (3.0 - 2.0 * entrou));
            if (apaga <= 0.01f) continue;
            selo(out, i, ini - a * tt, e.acesa[i], apaga, t);
        }

        // The wheel is drawn only once gesto has started.
        if (gesto > 0.001f) roda(out, e, t);

        // Each grain rises 0.32 units over its own cycle of 3.4 + 0.45·i seconds, with brightness
        // sin(π·phase) peaking mid-cycle. Grains are spread at 0.08 + 0.19·i of the arc and follow
        // the wheel's spin once gesto passes 0.5.
        for (int i = 0; i < GRAOS; i++) {

            double fase = (t / (3.4 + i * 0.45) + i * 0.29) % 1.0;
            double var = (gesto > 0.5f ? e.giro : 0.0) + ini - a * (0.08 + 0.19 * i);
            float bri = (float) (Math.sin(Math.PI * fase) * 0.85);
            if (bri <= 0.02f) continue;
            LuzMalha.estrela(out,
                    px(var, raio), py(var, raio) + (float) (0.32 * fase), pz(var, raio),
                    0.04f, Cor.mix(corPerola, corNucleo, Math.max(gesto, 0.25)), bri);
        }
    }

    /**
     * Draws the wet stroke as slices of 1/72 of the arc, stopping at SECO: P30 = ceil(72·0.86) =
     * 62 slices, with the last one clipped to end exactly at 0.86. The dry tail follows as
     * bristles, then a spark at each segment's paint tip.
     */
    private void pincelada(LuzMalha.Saida out, Estado e, double ini, double a, float gesto, double t) {
        final int P = 72;

        final int P30 = (int) Math.ceil(P * SECO);
        final int mkWhite = Cor.mix(corPerola, 0xFFFFFF, 0.50);
        final int mkNavy = Cor.mix(corPerola, corPapel, 0.45);
        final int glowCore = Cor.mix(corNucleo, corBrasa, 0.38);
        final int edgeSoft = Cor.mix(corPapel, corTinta, 0.18);
        final int edAcesa = Cor.mix(corTinta, corBrasa, 0.22);

        final int bloom = Cor.mix(corNucleo, 0xFFFFFF, 0.30);
        final int bloomIn = Cor.mix(corNucleo, corBrasa, 0.16);

        final float pres = this.presenca;

        for (int i = 0; i < P30; i++) {
            double tt0 = (double) i / P;
            double tt1 = Math.min(SECO, (double) (i + 1) / P);

            // Wheel erasure factor at each slice end; a slice whose two ends are both gone is
            // skipped.
            double ax0 = some(tt0, gesto, a);
            double ax1 = some(tt1, gesto, a);
            if (ax0 <= 0.01 && ax1 <= 0.01) continue;
            double ang0 = ini - a * tt0, ang1 = ini - a * tt1;
            float agora0 = luzEm(e, tt0), agora1 = luzEm(e, tt1);
            // Lit parts of the stroke swell by up to 12% of the half-width.
            double h0 = meia(tt0) * (1.0 + 0.12 * agora0);
            double h1 = meia(tt1) * (1.0 + 0.12 * agora1);

            // Only the outer edge gets the ripple, up to ±14.5% of the half-width, so it is ragged
            // while the inner edge stays smooth.
            double esp0 = h0 * (1.0 + espalha(tt0));
            double esp1 = h1 * (1.0 + espalha(tt1));

            // Body opacity goes from presenca when unlit to 1 when lit, times the erasure factor.
            float albase0 = (float) ((pres + (1f - pres) * agora0) * ax0);
            float albase1 = (float) ((pres + (1f - pres) * agora1) * ax1);
            float bd0 = (0.30f + 0.26f * agora0) * (float) ax0;
            float bd1 = (0.30f + 0.26f * agora1) * (float) ax1;

            double brD0 = brilho * (1.0 + 0.70 * agora0);
            double brD1 = brilho * (1.0 + 0.70 * agora1);
            int coreExt0 = Cor.mix(corPerola, corNucleo, 0.20 + 0.50 * agora0);
            int coreExt1 = Cor.mix(corPerola, corNucleo, 0.20 + 0.50 * agora1);
            // Glow band outside the ragged outer edge, fading to transparent outward; its colour
            // shifts toward the core colour as the light grows.
            faixaAng(out, ang0, ang1,
                    raio + esp0, raio + esp0 + brD0,
                    raio + esp1, raio + esp1 + brD1,
                    coreExt0, coreExt1, bd0, 0f, bd1, 0f);

            // A matching glow inside the inner edge, 0.8 times as wide.
            faixaAng(out, ang0, ang1,
                    raio - h0, raio - h0 - brD0 * 0.8,
                    raio - h1, raio - h1 - brD1 * 0.8,
                    coreExt0, coreExt1, bd0, 0f, bd1, 0f);

            int cEb0 = Cor.mix(mkWhite, bloom, agora0), cEb1 = Cor.mix(mkWhite, bloom, agora1);
            int cNb0 = Cor.mix(mkNavy, bloomIn, agora0), cNb1 = Cor.mix(mkNavy, bloomIn, agora1);
            // The body is split 10% of the half-width inside the centre line, so it shades from
            // light and most opaque along the split to darker and fainter at both edges.
            double ri0 = raio - h0 * 0.10, ri1 = raio - h1 * 0.10;

            LuzMalha.quad4(out, (byte) 1,
                    px(ang0, ri0), py(ang0, ri0), pz(ang0, ri0),
                    px(ang0, raio + esp0), py(ang0, raio + esp0), pz(ang0, raio + esp0),
                    px(ang1, raio + esp1), py(ang1, raio + esp1), pz(ang1, raio + esp1),
                    px(ang1, ri1), py(ang1, ri1), pz(ang1, ri1),
                    cEb0, cNb0, cNb1, cEb1,
                    0.96f * albase0, 0.78f * albase0, 0.78f * albase1, 0.96f * albase1);

            LuzMalha.quad4(out, (byte) 1,
                    px(ang0, ri0), py(ang0, ri0), pz(ang0, ri0),
                    px(ang0, raio - h0), py(ang0, raio - h0), pz(ang0, raio - h0),
                    px(ang1, raio - h1), py(ang1, raio - h1), pz(ang1, raio - h1),
                    px(ang1, ri1), py(ang1, ri1), pz(ang1, ri1),
                    cEb0, cNb0, cNb1, cEb1,
                    0.96f * albase0, 0.70f * albase0, 0.70f * albase1, 0.96f * albase1);

            // After the first 5% of the stroke, three thin streaks run along the body at −0.55,
            // −0.05 and 0.45 half-widths, with a ±0.12 wobble. They strengthen from 0.25 toward
            // the tail (0.78 at 0.86) and dim by up to 60% where lit.
            if (tt0 >= 0.05) {

                float assenta0 = (float) Math.min(1.0, 0.25 + 0.95 * Math.max(0.0, tt0 - 0.30));
                float assenta1 = (float) Math.min(1.0, 0.25 + 0.95 * Math.max(0.0, tt1 - 0.30));
                for (int c = 0; c < 3; c++) {

                    double cx0 = -0.55 + (0.50 * c) + 0.12 * Math.sin(tt0 * 17.0 + c * 2.1);
                    double cx1 = -0.55 + (0.50 * c) + 0.12 * Math.sin(tt1 * 17.0 + c * 2.1);
                    double rc0 = raio + cx0 * h0, rc1 = raio + cx1 * h1;
                    double w0 = h0 * 0.050, w1 = h1 * 0.050;
                    float cAl0 = 0.30f * assenta0 * albase0 * (1f - 0.60f * agora0);
                    float cAl1 = 0.30f * assenta1 * albase1 * (1f - 0.60f * agora1);
                    faixa(out, ang0, ang1,
                            rc0 - w0, rc0 + w0, rc1 - w1, rc1 + w1,
                            edgeSoft, edgeSoft, cAl0, cAl0, cAl1, cAl1);
                }
            }

            // Dark line along the inside of the ragged outer edge, at least 0.008 wide. It is
            // strongest at the edge and fades inward, and it fades out over the last 0.08 before
            // SECO; at tt 0.84 it is at a quarter of its strength.
            if (contorno > 0.01f) {

                float morr0 = contorno * (float) ax0 * (float) Math.min(1.0, (SECO - tt0) / 0.08);
                float morr1 = contorno * (float) ax1 * (float) Math.min(1.0, (SECO - tt1) / 0.08);
                faixa(out, ang0, ang1,
                        raio + esp0 - Math.max(0.008, h0 * 0.11), raio + esp0,
                        raio + esp1 - Math.max(0.008, h1 * 0.11), raio + esp1,
                        edAcesa, edAcesa, 0f, morr0, 0f, morr1);
            }

            // Bright core line offset outward to 0.22 of the half-width, thicker and stronger
            // where lit.
            double cw0 = raio + h0 * 0.22, cw1 = raio + h1 * 0.22;
            double cd0 = Math.max(0.006, h0 * (0.09 + 0.06 * agora0));
            double cd1 = Math.max(0.006, h1 * (0.09 + 0.06 * agora1));
            float glA0 = (0.34f + 0.62f * agora0) * (float) ax0;
            float glA1 = (0.34f + 0.62f * agora1) * (float) ax1;
            faixa(out, ang0, ang1,
                    cw0 - cd0, cw0 + cd0, cw1 - cd1, cw1 + cd1,
                    glowCore, glowCore, glA0, glA0, glA1, glA1);
        }

        // Dry tail: four bristles at −0.825, −0.275, 0.275 and 0.825 half-widths, each in ten
        // pieces from SECO to 1. A piece is dropped when LuzMalha.acaso for that bristle and piece
        // is below 0.20, which leaves gaps.
        final int CERDAS_B = 10;
        for (int c = 0; c < CERDAS; c++) {

            double lado = (c - (CERDAS - 1) * 0.5) * 0.55;
            for (int sg = 0; sg < CERDAS_B; sg++) {
                double sa0 = SECO + (1.0 - SECO) * sg / CERDAS_B;
                double sa1 = SECO + (1.0 - SECO) * (sg + 1) / CERDAS_B;

                if (LuzMalha.acaso(c * 3 + 1, sg) < 0.20) continue;
                double ax0 = some(sa0, gesto, a);
                double ax1 = some(sa1, gesto, a);
                if (ax0 <= 0.01 && ax1 <= 0.01) continue;
                double aa0 = ini - a * sa0, aa1 = ini - a * sa1;

                // Bristles fan out, their offset growing to 1.7 times by the end of the stroke.
                double afina0 = 1.0 + 0.70 * ((sa0 - SECO) / (1.0 - SECO));
                double afina1 = 1.0 + 0.70 * ((sa1 - SECO) / (1.0 - SECO));
                double r0 = raio + (lado * meia(sa0)) * afina0;
                double r1 = raio + (lado * meia(sa1)) * afina1;

                double cw0 = meia(sa0) * 0.16, cw1 = meia(sa1) * 0.16;
                float lu0 = luzEm(e, sa0), lu1 = luzEm(e, sa1);
                // Opacity falls to 0 at the stroke's end along (1−u)^0.7, where u is the position
                // within the tail.
                float cAl0 = (float) (Math.pow(1.0 - (sa0 - SECO) / (1.0 - SECO), 0.7)
                        * (pres + (1f - pres) * lu0) * ax0);
                float cAl1 = (float) (Math.pow(1.0 - (sa1 - SECO) / (1.0 - SECO), 0.7)
                        * (pres + (1f - pres) * lu1) * ax1);
                // Each piece gets one colour, taken from the light at its start.
                int cor = Cor.mix(Cor.mix(corPapel, corPerola, 0.60), 0xFFFFFF, 0.35 * lu0);
                faixa(out, aa0, aa1,
                        r0 - cw0, r0 + cw0, r1 - cw1, r1 + cw1,
                        cor, cor, cAl0 * 0.92f, cAl0 * 0.92f, cAl1 * 0.92f, cAl1 * 0.92f);
            }
        }

        // A spark marks the moving paint tip of each lit segment that is still being painted, at
        // (i + pinta)/6 of the arc.
        for (int i = 0; i < ARTES; i++) {
            if (e.acesa[i] <= 0.01f || e.pinta[i] >= 1f) continue;
            double var = ini - a * ((i + e.pinta[i]) / ARTES);
            LuzMalha.estrela(out, px(var, raio), py(var, raio), pz(var, raio),
                    0.075f, corNucleo, 0.95f * e.acesa[i]);
        }
    }

    /**
     * Fixed ripple that depends only on tt and stays within ±0.145, so the ragged edge does not
     * change from frame to frame.
     */
    private static double espalha(double tt) {

        return 0.070 * Math.sin(tt * 37.0 + 0.6)
                + 0.045 * Math.sin(tt * 91.0 + 2.1)
                + 0.030 * Math.sin(tt * 163.0 + 4.4);
    }

    /**
     * Erasure factor at stroke fraction tt. It is 1 before the wheel starts, then smoothsteps down
     * to 0 over a 0.08-turn window once gesto passes tt·a/2π; the seals use the same rule with
     * degrees.
     */
    private static double some(double tt, float gesto, double a) {
        if (gesto <= 0.001f) return 1.0;
        double entrou = Math.max(0.0, Math.min(1.0, (gesto - tt * a / (2.0 * Math.PI)) / 0.08));
        return 1.0 - entrou * entrou * (3.0 - 2.0 * entrou);
    }

    /**
     * Draws seal i at angle var. A pale disc and star scale with how unlit the seal is, and an
     * ember disc plus two stars scale with how lit it is; both are multiplied by apaga.
     */
    private void selo(LuzMalha.Saida out, int i, double var, float acesa, float apaga, double t) {
        float gx = px(var, raio), gy = py(var, raio), gz = pz(var, raio);

        float liso = (1f - acesa) * apaga;
        if (liso > 0.01f) {
            LuzMalha.disco(out, gx, gy, gz, eixoA, eixoB, 0.060f, 12,
                    Cor.mix(corNucleo, corBrasa, 0.25), corPerola, 0.50f * liso);
            LuzMalha.estrela(out, gx, gy, gz, 0.07f, Cor.mix(corPerola, corNucleo, 0.5), 0.55f * liso);
        }

        float queima = acesa * apaga;
        if (queima > 0.01f) {

            // The ember flickers between 0.56 and 1.0 with a 2.1 s period, shifted by 60° per
            // seal.
            float crepita = (float) (0.78 + 0.22 * Math.sin(t * 2.0 * Math.PI / 2.1 + i * Math.PI / 3.0));
            LuzMalha.disco(out, gx, gy, gz, eixoA, eixoB, 0.110f, 16,
                    Cor.mix(corBrasa, corNucleo, 0.4), corBrasa, 0.55f * queima * crepita);
            LuzMalha.estrela(out, gx, gy, gz, 0.14f, corBrasa, 0.95f * queima * crepita);
            LuzMalha.estrela(out, gx, gy, gz, 0.055f, corNucleo, queima);
        }
    }

    /**
     * Dimming factor for the lower part of the circle. It stays 1 while −sin(va) is at most 0.55,
     * then smoothsteps down to 0.35 at 0.95 and beyond; at va = −90° it is 0.35.
     */
    private static float pernas(double va) {
        double f = Math.max(0.0, Math.min(1.0, (-Math.sin(va) - 0.55) / 0.40));
        return (float) (1.0 - 0.65 * f * f * (3.0 - 2.0 * f));
    }

    /**
     * Sweeps from inicio plus the spin angle toward decreasing angles by 2π·gesto, so gesto 1 is a
     * full turn. The band width ripples with three lobes per turn and narrows by up to 10% toward
     * the leading end.
     */
    private void roda(LuzMalha.Saida out, Estado e, double t) {
        float g = e.gesto;
        double ini = Math.toRadians(inicio) + e.giro;
        double sweep = 2.0 * Math.PI * g;
        int passos = Math.max(1, (int) Math.ceil(PASSOS_RODA * g));

        // Pulse between 0.76 and 1.0 with a 1.8 s period, applied to every wheel part.
        float palpite = (float) (0.88 + 0.12 * Math.sin(t * 2.0 * Math.PI / 1.8));
        int core = Cor.mix(corNucleo, corBrasa, 0.30);

        for (int i = 0; i < passos; i++) {
            double th0 = (double) i / passos, th1 = (double) (i + 1) / passos;
            double var0 = ini - sweep * th0, var1 = ini - sweep * th1;
            double ex0 = largura * 0.46 * (0.85 + 0.15 * Math.sin(var0 * 3.0) - 0.10 * th0 * g);
            double ex1 = largura * 0.46 * (0.85 + 0.15 * Math.sin(var1 * 3.0) - 0.10 * th1 * g);
            double r = raio;

            float cp0 = palpite * pernas(var0), cp1 = palpite * pernas(var1);

            // Five bands per step: a solid core, two bands shading from the core colour to the
            // ember colour out to the full width, and two glows 0.08 wide fading to transparent.
            faixa(out, var0, var1,
                    r - ex0 * 0.5, r + ex0 * 0.5, r - ex1 * 0.5, r + ex1 * 0.5,
                    core, core, 0.96f * cp0, 0.96f * cp0, 0.96f * cp1, 0.96f * cp1);

            faixa(out, var0, var1,
                    r + ex0 * 0.5, r + ex0, r + ex1 * 0.5, r + ex1,
                    core, corBrasa, 0.96f * cp0, 0.90f * cp0, 0.96f * cp1, 0.90f * cp1);

            faixa(out, var0, var1,
                    r - ex0 * 0.5, r - ex0, r - ex1 * 0.5, r - ex1,
                    core, corBrasa, 0.96f * cp0, 0.90f * cp0, 0.96f * cp1, 0.90f * cp1);

            faixa(out, var0, var1,
                    r + ex0, r + ex0 + 0.08, r + ex1, r + ex1 + 0.08,
                    corBrasa, corBrasa, 0.42f * cp0, 0.0f, 0.42f * cp1, 0.0f);

            faixa(out, var0, var1,
                    r - ex0, r - ex0 - 0.08, r - ex1, r - ex1 - 0.08,
                    corBrasa, corBrasa, 0.42f * cp0, 0.0f, 0.42f * cp1, 0.0f);
        }

        // Once the turn is complete, a thin 48-segment ring circles just outside the wheel at raio
        // + 0.95·largura.
        if (g >= 1f) {
            LuzMalha.anel(out, cx, cy, cz, eixoA, eixoB, raio + largura * 0.95f, 0.018f,
                    0.0, 2.0 * Math.PI, 48, Cor.mix(corBrasa, corNucleo, 0.35), corBrasa, 0.50f * palpite);
        }

        // While the wheel is sweeping, a bright star leads at the end of the sweep.
        if (g < 1f) {
            double vo = ini - sweep;
            LuzMalha.estrela(out, px(vo, raio), py(vo, raio), pz(vo, raio), 0.120f, corNucleo, 1.0f);
        }

        // Six nodes, one at each sixth of a turn, appear as the sweep reaches them; their
        // positions follow the spin angle.
        for (int i = 0; i < ARTES; i++) {
            double tt = i / 6.0;
            if (tt > g) continue;
            double var = ini - 2.0 * Math.PI * tt;
            float gx = px(var, raio), gy = py(var, raio), gz = pz(var, raio);
            LuzMalha.disco(out, gx, gy, gz, eixoA, eixoB, 0.12f, 16, corNucleo, corBrasa, 0.55f * palpite);
            LuzMalha.estrela(out, gx, gy, gz, 0.13f, corNucleo, 0.95f * palpite);
        }
    }
}
