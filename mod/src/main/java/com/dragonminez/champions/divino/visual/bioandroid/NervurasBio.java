/*
 * Builds and animates glowing chest veins for the "bioandroid" race from a JSON config, emitting
 * coloured, alpha-blended triangles through LuzMalha. The constructor reads every setting with a
 * fallback default and then precomputes all fixed vertex positions once in montarGeometria. Each
 * frame, passo eases a per-entity Estado toward the signal values. montar(Estado, ...) then turns
 * those levels into per-step veil colours and alphas and draws, per side, the veil, the three
 * veins with their drops, and the root glow. The locked and tail states add the shield and sting
 * on top. The vertex arrays are fixed after construction, while alvo, valores, veuCor and veuAlfa
 * are overwritten on every call.
 */
package com.dragonminez.champions.divino.visual.bioandroid;

import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.SinalEstados;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.dragonminez.champions.divino.visual.peca.LuzMalha;
import com.dragonminez.champions.divino.visual.peca.PecaDef;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Nervuras de luz da Bio Android no peito, lidas do {@code nervuras.json} da raça: três veios por lado
 * que acendem com os estados impacto, energia e quebra, além do escutelo (travado) e do ferrão (cauda).
 */
public final class NervurasBio implements PecaDef {

    /**
     * Prefix for every message returned by validar, as "bioandroid/nervuras".
     */
    public static final String RACA = "bioandroid";

    // ===== Tamanhos das malhas =====

    /** Veios por lado. */
    public static final int TRILHAS = 3;
    /** Divisões ao longo de cada nervura. */
    public static final int PASSOS = 12;
    /**
     * Side 0 mirrors every x coordinate (multiplied by -1); side 1 keeps it.
     */
    public static final int LADOS = 2;
    /** Faces de cada tubo (frente e trás). */
    public static final int FACES = 2;
    /** Triângulos de cada leque de brilho. */
    public static final int LEQUE = 10;

    /** Estados de cada veio, na ordem das trilhas. */
    static final String[] IDS = {"impacto", "energia", "quebra"};

    /** Instância vazia: a raça não tem {@code nervuras.json}. {@link #vale()} é falso. */
    public static final NervurasBio NENHUMA = new NervurasBio(new JsonObject());

    // ===== Config (imutável) =====

    public final String osso;
    /**
     * Bone name for the sting; it sits at index 1 of ossos, which is the value ferrao assigns to
     * out.ossoAtual while drawing.
     */
    public final String ossoFerrao;
    private final String[] ossos;
    public final boolean sobreAura;
    public final boolean ativo;

    /** Centro da placa. */
    public final float cx;
    public final float cy;
    public final float cz;
    public final float inclinacao;

    /** Raiz e ponta de cada nervura no plano da placa. */
    public final float[][] raiz = new float[TRILHAS][];
    public final float[][] ponta = new float[TRILHAS][];
    /** Curvatura de cada veio. */
    public final float[] arco = new float[TRILHAS];

    /**
     * Offsets, widths and fade limits in plate units, each read with the default and range passed
     * to VisualArquivos.num.
     */
    public final float fora;
    public final float vistaFrente;
    public final float largura;
    public final float brilho;
    public final float calmo;
    public final float veuCalmo;
    public final float veuCheio;
    public final float margemFora;
    public final float margemDentro;
    public final float gotaRaio;
    public final float gotaHalo;
    public final float escuteloHalo;

    /**
     * 2D plate-plane points of the shield triangle (a, b, tip) and its halo centre; ferrao holds
     * x, y, z and a fan radius.
     */
    public final float[] escA;
    public final float[] escB;
    public final float[] escPonta;
    public final float[] escCentro;
    public final float[] ferrao;

    /**
     * Packed 0xRRGGBB colours; trilhas, tons and periodo are indexed in the order of IDS.
     */
    public final int corPerola;
    public final int corRubro;
    public final int corTrava;
    public final int[] trilhas;
    public final int[] tons;
    public final float[] periodo;

    /**
     * State definitions read from the same JSON; indices into its raw values are resolved once in
     * the constructor.
     */
    public final SinalEstados estados;
    public final List<String> substitui;

    /**
     * False only for an empty JSON object, which makes vale() false whatever else is set.
     */
    private final boolean temArquivo;
    /**
     * Filled by cor, cores and the substitui loop during construction, and reported by validar
     * even when there is no file.
     */
    private final List<String> invalidos = new ArrayList<>();

    /**
     * Vein tube vertices, one xyz per (side, trail, step 0..12, face): 2·3·13·2·3 = 468 floats,
     * laid out by ixN.
     */
    private final float[] np = new float[LADOS * TRILHAS * (PASSOS + 1) * FACES * 3];
    /**
     * Unit lateral direction at each vein step, in the plate plane and perpendicular to the curve,
     * used by fita to widen ribbons; laid out by ixH.
     */
    private final float[] nh = new float[LADOS * TRILHAS * (PASSOS + 1) * 3];
    /**
     * Veil border vertices: two borders per side (outer beside trail 0, inner beside trail 2),
     * each 13 steps on two faces, laid out by ixM.
     */
    private final float[] mp = new float[LADOS * 2 * (PASSOS + 1) * FACES * 3];
    /**
     * Three drop centres per vein per side, at 1/3, 2/3 and just before the tip.
     */
    private final float[] cp = new float[LADOS * TRILHAS * 3 * 3];
    /**
     * Per side, the root of the middle vein on the plate surface, centre of the root glow.
     */
    private final float[] rp = new float[LADOS * 3];
    /**
     * Per face, the three shield vertices followed by their centroid in slot 3.
     */
    private final float[] ep = new float[LADOS * 4 * 3];
    /**
     * Shield halo centre, on the plate surface.
     */
    private final float[] eh = new float[3];

    /**
     * Plate normal (0, -sin r, cos r) for inclinacao r, the same axis plano uses for dz; escutelo
     * crosses edges with it.
     */
    private final float pnx;
    private final float pny;
    private final float pnz;

    /**
     * Scratch colour and alpha per trail and per step vertex, refilled at the start of every
     * montar before veu reads them.
     */
    private final int[] veuCor = new int[TRILHAS * (PASSOS + 1)];
    private final float[] veuAlfa = new float[TRILHAS * (PASSOS + 1)];

    /**
     * Scratch target level per trail, refilled by each passo.
     */
    private final float[] alvo = new float[TRILHAS];
    /**
     * Buffer sized to the number of state definitions and handed to estados.deCrus on each passo.
     */
    private final int[] valores;
    private final int[] indice = new int[TRILHAS];
    private final int indiceTrava;
    private final int indiceCauda;

    /**
     * One more entry than LEQUE so leque can read i + 1 for the last triangle; entry LEQUE is
     * angle 2π, closing the fan.
     */
    private static final float[] COS = new float[LEQUE + 1];
    private static final float[] SIN = new float[LEQUE + 1];

    static {
        for (int i = 0; i <= LEQUE; i++) {
            COS[i] = (float) Math.cos(Math.PI * 2 * i / LEQUE);
            SIN[i] = (float) Math.sin(Math.PI * 2 * i / LEQUE);
        }
    }

    /**
     * Field order matters: estados must be read before the indices and valores are sized, and
     * montarGeometria runs last because it reads every coordinate, margin and the tilt.
     */
    private NervurasBio(JsonObject obj) {
        this.temArquivo = obj.size() > 0;
        this.ativo = VisualArquivos.bool(obj, "ativo", true);
        this.sobreAura = VisualArquivos.bool(obj, "sobreAura", true);
        this.osso = VisualArquivos.texto(obj, "osso", "waist");
        this.ossoFerrao = VisualArquivos.texto(obj, "ossoFerrao", "cola");
        // ossos() exposes this array; position 0 is the plate bone and position 1 the sting bone.
        this.ossos = new String[]{osso, ossoFerrao};

        JsonObject placa = VisualArquivos.obj(obj, "placa");
        float[] c = VisualArquivos.vetor(placa, "centro", 3, new float[]{0f, 1.58f, 0.36f});
        this.cx = c[0];
        this.cy = c[1];
        this.cz = c[2];
        // Tilt in degrees about the x axis, default -11, passed with bounds -45 and 45.
        this.inclinacao = (float) VisualArquivos.num(placa, "inclinacao", -11, -45, 45);

        JsonObject n = VisualArquivos.obj(obj, "nervuras");
        // Defaults per trail: roots almost together near x 0.17, tips fanning out from the widest
        // (impacto) to the narrowest (quebra).
        float[][] raizPadrao = {{0.17f, -0.075f}, {0.17f, -0.080f}, {0.17f, -0.085f}};
        float[][] pontaPadrao = {{0.735f, -1.070f}, {0.500f, -0.930f}, {0.262f, -0.700f}};
        for (int i = 0; i < TRILHAS; i++) {
            JsonObject g = VisualArquivos.obj(n, IDS[i]);
            raiz[i] = VisualArquivos.vetor(g, "raiz", 2, raizPadrao[i]);
            ponta[i] = VisualArquivos.vetor(g, "ponta", 2, pontaPadrao[i]);
            arco[i] = (float) VisualArquivos.num(g, "arco", -0.050, -0.5, 0.5);
        }
        // Half-thickness of the tube: the two faces sit at ±fora along the plate normal.
        this.fora = (float) VisualArquivos.num(obj, "fora", 0.014, 0.002, 0.08);
        this.vistaFrente = (float) VisualArquivos.num(obj, "vistaFrente", 0.03, 0, 0.2);
        this.largura = (float) VisualArquivos.num(obj, "largura", 0.02, 0.004, 0.06);
        this.brilho = (float) VisualArquivos.num(obj, "brilho", 5.0, 1, 12);
        this.calmo = (float) VisualArquivos.num(obj, "calmo", 0.6, 0, 1);

        JsonObject veu = VisualArquivos.obj(obj, "veu");
        this.veuCalmo = (float) VisualArquivos.num(veu, "calmo", 0.1, 0, 1);
        this.veuCheio = (float) VisualArquivos.num(veu, "cheio", 0.42, 0, 1);
        this.margemFora = (float) VisualArquivos.num(veu, "margemFora", 0.07, 0, 0.3);
        this.margemDentro = (float) VisualArquivos.num(veu, "margemDentro", 0.09, 0, 0.3);

        JsonObject gota = VisualArquivos.obj(obj, "gota");
        this.gotaRaio = (float) VisualArquivos.num(gota, "raio", 0.030, 0.005, 0.15);
        this.gotaHalo = (float) VisualArquivos.num(gota, "halo", 0.085, 0.01, 0.3);

        JsonObject esc = VisualArquivos.obj(obj, "escutelo");
        this.escA = VisualArquivos.vetor(esc, "a", 2, new float[]{-0.16f, -0.045f});
        this.escB = VisualArquivos.vetor(esc, "b", 2, new float[]{0.16f, -0.045f});
        this.escPonta = VisualArquivos.vetor(esc, "ponta", 2, new float[]{0f, -0.30f});
        this.escCentro = VisualArquivos.vetor(esc, "centroHalo", 2, new float[]{0f, -0.20f});
        this.escuteloHalo = (float) VisualArquivos.num(esc, "halo", 0.11, 0.02, 0.3);

        // Default sting point (0, 22.25, 7.4) with radius 0.1; ferrao divides the first three by
        // 16 when drawing.
        this.ferrao = VisualArquivos.vetor(obj, "ferrao", 4, new float[]{0f, 22.25f, 7.4f, 0.100f});

        JsonObject cor = VisualArquivos.obj(obj, "cores");
        this.corPerola = cor(cor, "perola", 0xF4ECF8);
        this.corRubro = cor(cor, "rubro", 0xFF5A46);
        this.corTrava = cor(cor, "trava", 0xFFF0F8);

        this.trilhas = cores(obj, "trilhas", new int[]{0xFFB3D9, 0xC8F0A0, 0xD8B8FF});
        this.tons = cores(obj, "tons", new int[]{0xFF6EB4, 0xA8EE5E, 0xB48CFF});
        this.periodo = VisualArquivos.vetor(obj, "periodo", 3, new float[]{2.6f, 2.9f, 3.2f});

        // A missing state here does not fail construction; its index is negative and passo treats
        // it as 0 or off.
        this.estados = SinalEstados.ler(obj);

        List<String> s = new ArrayList<>();
        if (obj.has("substitui") && obj.get("substitui").isJsonArray()) {
            for (JsonElement el : obj.getAsJsonArray("substitui")) {
                try { s.add(el.getAsString()); } catch (RuntimeException e) { invalidos.add("substitui: item inválido"); }
            }
        }
        this.substitui = Collections.unmodifiableList(s);
        // valores must match defs().size(), because deCrus fills it and passo indexes it by state
        // index.
        this.valores = new int[estados.defs().size()];
        // Trail i is driven by the state named IDS[i]; -1 means that trail always targets 0.
        for (int i = 0; i < TRILHAS; i++) indice[i] = estados.indice(IDS[i]);
        this.indiceTrava = estados.indice("travado");
        this.indiceCauda = estados.indice("cauda");

        // Same rotation as plano uses, so (pnx, pny, pnz) is the image of the local z axis.
        double r = Math.toRadians(inclinacao);
        this.pnx = 0f;
        this.pny = (float) -Math.sin(r);
        this.pnz = (float) Math.cos(r);

        // Also run for NENHUMA, so the empty instance has default geometry even though vale() is
        // false.
        montarGeometria();
    }

    public static NervurasBio ler(JsonObject obj) {
        // Null and empty input share the NENHUMA instance instead of building a new object.
        return obj == null || obj.size() == 0 ? NENHUMA : new NervurasBio(obj);
    }

    private int cor(JsonObject o, String chave, int pad) {
        // A missing key keeps the default silently; only an unparsable value is recorded in
        // invalidos.
        String t = VisualArquivos.texto(o, chave, null);
        if (t == null) return pad;
        try { return Cor.hex(t); } catch (IllegalArgumentException e) { invalidos.add("cor '" + chave + "' inválida: " + t); return pad; }
    }

    /** Lê até três cores (Impacto, Energia, Quebra); as que faltam ou falham ficam no padrão. */
    private int[] cores(JsonObject o, String chave, int[] pad) {
        // Works on a copy so the caller's default array is never written.
        int[] out = pad.clone();
        if (!o.has(chave) || !o.get(chave).isJsonArray()) return out;
        JsonArray a = o.getAsJsonArray(chave);
        // A wrong count is reported but the first min(3, size) entries are still read; entries
        // that are missing or fail to parse keep their defaults.
        if (a.size() != TRILHAS) invalidos.add(chave + ": " + a.size() + " cores (Impacto, Energia, Quebra)");
        for (int i = 0; i < Math.min(TRILHAS, a.size()); i++) {
            try { out[i] = Cor.hex(a.get(i).getAsString()); }
            catch (RuntimeException e) { invalidos.add(chave + " " + i + " inválida"); }
        }
        return out;
    }

    @Override
    public boolean vale() {
        // Requires a real file, "ativo" not false, and at least four state definitions.
        return temArquivo && ativo && estados.defs().size() >= 4;
    }

    @Override
    public String osso() {
        return osso;
    }

    @Override
    public String[] ossos() {
        return ossos;
    }

    @Override
    public boolean sobreAura() {
        return sobreAura;
    }

    @Override
    public boolean substitui(String chave) {
        // An invalid instance replaces nothing, even if its list names the key.
        return vale() && chave != null && substitui.contains(chave);
    }

    @Override
    public int trisMax() {
        // Fixed triangle budget reported to the caller.
        return 2600;
    }

    @Override
    public List<String> validar() {
        List<String> av = new ArrayList<>();
        String onde = RACA + "/nervuras";
        for (String msg : invalidos) av.add(onde + ": " + msg);
        // Without a file only parse messages are returned; state, colour and substitution checks
        // are skipped.
        if (!temArquivo) return av;
        av.addAll(estados.validar(onde));

        for (int cor : new int[]{corPerola, corRubro, corTrava}) {
            if (Cor.azulCiano(cor)) av.add(onde + ": " + Cor.hex(cor) + " é AZUL-CIANO");
        }
        for (int cor : trilhas) if (Cor.azulCiano(cor)) av.add(onde + ": a trilha " + Cor.hex(cor) + " é AZUL-CIANO");
        for (int cor : tons) if (Cor.azulCiano(cor)) av.add(onde + ": a trilha " + Cor.hex(cor) + " é AZUL-CIANO");

        for (String id : new String[]{"impacto", "energia", "quebra", "travado", "cauda"}) {
            if (estados.indice(id) < 0) av.add(onde + ": falta o estado '" + id + "'");
        }
        // These keys must never appear in substitui, so the wings and the red rim keep rendering
        // alongside the veins.
        for (String id : new String[]{"elitro_d", "elitro_e", "exposto_d", "exposto_e"}) {
            if (substitui.contains(id)) av.add(onde + ": não pode substituir '" + id + "' (os élitros e a borda rubra ficam)");
        }
        return av;
    }

    // ===== Geometria =====

    void plano(double dx, double dy, double dz, float[] p, int i) {
        // Rotates the local (dy, dz) about the x axis by inclinacao and adds the plate centre; dx
        // only shifts. With a tilt of 0 the result is simply (cx + dx, cy + dy, cz + dz).
        double r = Math.toRadians(inclinacao);
        double cosr = Math.cos(r), sinr = Math.sin(r);
        p[i] = (float) (cx + dx);
        p[i + 1] = (float) (cy + cosr * dy - sinr * dz);
        p[i + 2] = (float) (cz + sinr * dy + cosr * dz);
    }

    /** Curva de uma nervura no plano da placa, fração t de 0 (raiz) a 1 (ponta). */
    double[] curva(int i, double t) {
        // Quadratic Bézier from root to tip. t = 0 returns raiz and t = 1 returns ponta.
        double ax = raiz[i][0], ay = raiz[i][1], bx = ponta[i][0], by = ponta[i][1];
        double dx = bx - ax, dy = by - ay;
        // Control point is the chord midpoint shifted along (dy, -dx) times arco. For impacto
        // defaults, chord (0.565, -0.995) and arco -0.05 give a control point of (0.50225,
        // -0.54425).
        double mx = (ax + bx) / 2 + arco[i] * dy;
        double my = (ay + by) / 2 - arco[i] * dx;
        double u = 1 - t;
        return new double[]{u * u * ax + 2 * u * t * mx + t * t * bx, u * u * ay + 2 * u * t * my + t * t * by};
    }

    /**
     * Flat index of an xyz triple in np. ixN(1, 2, 12, 1) = 465, the last triple of the 468-float
     * array.
     */
    private int ixN(int lado, int trilha, int passo, int face) {
        return ((((lado * TRILHAS + trilha) * (PASSOS + 1) + passo) * FACES + face) * 3);
    }

    private int ixH(int lado, int trilha, int passo) {
        return (((lado * TRILHAS + trilha) * (PASSOS + 1) + passo) * 3);
    }

    /**
     * Flat index in mp; mancha 0 is the outer border and 1 the inner one.
     */
    private int ixM(int lado, int mancha, int passo, int ladoM) {
        return ((((lado * 2 + mancha) * (PASSOS + 1) + passo) * FACES + ladoM) * 3);
    }

    private void montarGeometria() {
        float[] pe = new float[3];
        float[] pd = new float[3];

        // Everything in this loop is per side; the shield below is built separately because its x
        // is not mirrored.
        for (int lado = 0; lado < LADOS; lado++) {
            double L = lado == 0 ? -1 : 1;

            for (int i = 0; i < TRILHAS; i++) {
                // Tubo da nervura nas duas faces e a direção lateral de cada passo
                for (int p = 0; p <= PASSOS; p++) {
                    // Steps 0..PASSOS inclusive give 13 vertices and 12 segments per vein.
                    double t = (double) p / PASSOS;
                    double[] c = curva(i, t);
                    // Face 0 is pushed +fora along the plate normal and face 1 -fora.
                    for (int f = 0; f < FACES; f++) plano(L * c[0], c[1], f == 0 ? fora : -fora, np, ixN(lado, i, p, f));

                    // Tangent by central difference over ±0.01 in t, clamped to [0, 1] so the ends
                    // use a one-sided difference.
                    double[] ca = curva(i, Math.max(0, t - 0.01));
                    double[] cb = curva(i, Math.min(1, t + 0.01));
                    plano(L * ca[0], ca[1], 0, pe, 0);
                    plano(L * cb[0], cb[1], 0, pd, 0);
                    double r = Math.toRadians(inclinacao);
                    double rx = 0, ry = -Math.sin(r), rz = Math.cos(r); // normal da placa
                    double ex = pd[0] - pe[0], ey = pd[1] - pe[1], ez = pd[2] - pe[2];
                    double nx = ry * ez - rz * ey, ny = rz * ex - rx * ez, nz = rx * ey - ry * ex;
                    // Cross product of the plate normal and the tangent gives a lateral vector in
                    // the plate plane; the 1e-9 floor avoids dividing by zero on a degenerate
                    // curve.
                    double tam = Math.max(1e-9, Math.sqrt(nx * nx + ny * ny + nz * nz));
                    int k = ixH(lado, i, p);
                    nh[k] = (float) (nx / tam);
                    nh[k + 1] = (float) (ny / tam);
                    nh[k + 2] = (float) (nz / tam);
                }

                // Gotas em 1/3, 2/3 e logo antes da ponta.
                for (int gg = 1; gg <= 3; gg++) {
                    // The third drop sits at t = 1 - 0.012 = 0.988, just short of the tip.
                    double[] c = curva(i, (double) gg / 3 - (gg == 3 ? 0.012 : 0));
                    plano(L * c[0], c[1], 0, cp, ((lado * TRILHAS + i) * 3 + (gg - 1)) * 3);
                }
            }

            // The root glow is centred on the middle vein's root on both sides.
            double[] c0 = curva(1, 0);
            plano(L * c0[0], c0[1], 0, rp, lado * 3);

            // Bordas do véu: por fora do primeiro veio e por dentro do terceiro.
            for (int p = 0; p <= PASSOS; p++) {
                double t = p / (double) PASSOS;
                // Margin ramp: 0 at the root, growing linearly to full at t = 0.2, so the veil
                // borders meet the veins where they start.
                double gg = Math.min(1, t * 5);
                double[] ca = curva(0, t), cm = curva(1, t), cb = curva(2, t);
                for (int l = 0; l < 2; l++) {
                    double[] fl = l == 0 ? ca : cb;
                    double vx = fl[0] - cm[0], vy = fl[1] - cm[1], m = Math.sqrt(vx * vx + vy * vy);
                    // When the outer vein coincides with the middle one, push straight along ±x
                    // instead of dividing by a near-zero length.
                    if (m < 1e-6) { vx = l == 0 ? 1 : -1; vy = 0; m = 1; }
                    double margem = (l == 0 ? margemFora : margemDentro) * gg;
                    double mx = fl[0] + vx / m * margem;
                    double my = fl[1] + vy / m * margem;
                    // Borders sit at half the tube offset, ±fora·0.5, between the two faces.
                    for (int face = 0; face < 2; face++) plano(L * mx, my, face == 0 ? fora * 0.5 : -fora * 0.5, mp, ixM(lado, l, p, face));
                }
            }
        }

        // Escutelo: triângulo nas duas faces, com o centroide no quarto vértice.
        float[][] tri = {escA, escB, escPonta};
        // L here selects the face, at ±1.3·fora so the shield lies outside the vein tubes.
        for (int L = 0; L < LADOS; L++) {
            double zl = L == 0 ? fora * 1.3 : -fora * 1.3;
            double mx = 0, my = 0;
            for (int i = 0; i < 3; i++) {
                plano(tri[i][0], tri[i][1], zl, ep, (L * 4 + i) * 3);
                mx += tri[i][0] / 3.0;
                my += tri[i][1] / 3.0;
            }
            // The centroid goes in slot 3, read as the shield centre by escutelo.
            plano(mx, my, zl, ep, (L * 4 + 3) * 3);
        }
        plano(escCentro[0], escCentro[1], 0, eh, 0);

    }

    /** Maior altura entre os traços: nervuras, bordas do véu e escutelo. */
    public float topoTracos() {
        float cabeca = -1e9f;
        // Starting at index 1 and stepping by 3 visits only the y of each triple.
        for (int i = 1; i < np.length; i += 3) cabeca = Math.max(cabeca, np[i]);
        for (int i = 1; i < mp.length; i += 3) cabeca = Math.max(cabeca, mp[i]);
        for (int i = 1; i < ep.length; i += 3) cabeca = Math.max(cabeca, ep[i]);
        return cabeca;
    }

    /** Como {@link #topoTracos()}, incluindo os halos do escutelo e da raiz. */
    public float topo() {
        float cabeca = -1e9f;
        for (int i = 1; i < np.length; i += 3) cabeca = Math.max(cabeca, np[i]);
        for (int i = 1; i < mp.length; i += 3) cabeca = Math.max(cabeca, mp[i]);
        for (int i = 1; i < ep.length; i += 3) cabeca = Math.max(cabeca, ep[i]);
        // Adds the shield halo radius and the largest root glow radius, largura·3.2, which montar
        // reaches at full lock (2.4 + 0.8 with trav = 1).
        return Math.max(cabeca, Math.max(eh[1] + escuteloHalo, rp[1] + largura * 3.2f));
    }

    // ===== Estado =====

    public static final class Estado {
        /** Nível de atividade de cada trilha, de 0 a 3. */
        public final float[] nivel = new float[TRILHAS];
        /**
         * Lock and tail intensities, eased between 0 and 1 by passo.
         */
        public float trava;
        public float cauda;
        /** Instante do último passo, em milissegundos. */
        long ultimo;
        /**
         * False until the first passo, which snaps the state to the targets instead of easing from
         * zero.
         */
        boolean visto;
    }

    @Override
    public Object novoEstado() {
        return new Estado();
    }

    /** Aproxima o estado dos sinais atuais: níveis das trilhas, trava e cauda. */
    public void passo(int[] sinais, long agora, Estado e) {
        // Raw per-state values, indexed by the positions resolved in the constructor.
        int[] crus = estados.deCrus(sinais, valores);
        for (int i = 0; i < TRILHAS; i++) {
            int ix = indice[i];
            // Targets are clamped to 0..3; a null signal array or an unresolved state gives 0.
            alvo[i] = sinais == null || ix < 0 ? 0 : Math.max(0, Math.min(3, crus[ix]));
        }
        boolean trav = sinais != null && indiceTrava >= 0 && crus[indiceTrava] > 0;
        boolean cau = sinais != null && indiceCauda >= 0 && crus[indiceCauda] > 0;

        // First call: copy the targets directly so a new entity does not fade in from zero.
        if (!e.visto) {
            e.visto = true;
            System.arraycopy(alvo, 0, e.nivel, 0, TRILHAS);
            e.trava = trav ? 1 : 0;
            e.cauda = cau ? 1 : 0;
        } else {
            // Elapsed time clamped to 0..250 ms. A long pause or a clock going backwards therefore
            // moves a level by at most 0.25/0.35 ≈ 0.71 in one step.
            float dt = Math.min(250, Math.max(0, agora - e.ultimo)) / 1000f;
            // Levels move 1/0.35 units per second, so going from 0 to 3 takes about 1.05 s.
            for (int i = 0; i < TRILHAS; i++) e.nivel[i] = ir(e.nivel[i], alvo[i], dt / 0.35f);
            e.trava = ir(e.trava, trav ? 1 : 0, dt / (trav ? 0.15f : 0.30f));
            e.cauda = ir(e.cauda, cau ? 1 : 0, dt / 0.08f);
        }
        e.ultimo = agora;
    }

    private static float ir(float a, float b, float passo) {
        // Steps a toward b by at most passo without overshooting; a equal to b stays put.
        return b > a ? Math.min(b, a + passo) : Math.max(b, a - passo);
    }

    @Override
    public void montar(int[] sinais, boolean golpeando, long agora, Object estado, int idade, LuzMalha.Saida out) {
        out.tris = 0;
        if (!vale()) return;
        // Any other state object is replaced by a fresh Estado that is discarded after this call,
        // so it always snaps.
        Estado e = estado instanceof Estado ee ? ee : new Estado();
        passo(sinais, agora, e);
        // Time modulo 600 000 ms, in seconds (0..600), keeps the sine arguments small.
        montar(e, agora % 600_000L / 1000.0, out);
    }

    public void montar(Estado e, double seg, LuzMalha.Saida out) {
        out.tris = 0;
        out.ossoAtual = 0;
        if (!vale()) return;

        float trav = e.trava;
        float cau = e.cauda;
        // Red pulse with a 0.45 s period, between 0 and 1, only while the tail is active.
        float pulso = cau > 0.01f ? (float) (0.5 + 0.5 * Math.sin(seg * 2 * Math.PI / 0.45)) : 0;
        // Slow breathing factor between 0.80 and 1.00, with a 3.8 s period, applied to all veil
        // alphas.
        float resp = (float) (0.90 + 0.10 * Math.sin(seg * 2 * Math.PI / 3.8));
        // Sum of the three levels over 4, capped at 1. Levels of 3, 1 and 0 give 1.0, and levels
        // of 1, 1 and 0 give 0.5.
        float carga = Math.min(1, (e.nivel[0] + e.nivel[1] + e.nivel[2]) / 4f);

        // Cor e alfa do véu em cada passo de cada trilha.
        for (int i = 0; i < TRILHAS; i++) for (int p = 0; p <= PASSOS; p++) {
            // Filled for all trails first, because veu blends each trail's values with its
            // neighbour's.
            veuCor[i * (PASSOS + 1) + p] = corVeu(e, i, p, trav, cau);
            veuAlfa[i * (PASSOS + 1) + p] = alfaVeu(e, i, p, cau, pulso) * resp;
        }
        // Per side: veil first, then veins, then the root glow; shield and sting come after both
        // sides.
        for (int lado = 0; lado < LADOS; lado++) {
            veu(out, lado);
            for (int i = 0; i < TRILHAS; i++) nervura(out, e, lado, i, seg, trav, cau, pulso);
            // The root colour shifts fully to red at cau = 1.
            int leque = cau > 0.01f ? Cor.mix(corPerola, corRubro, cau) : corPerola;
            float luz = 0.75f + 0.25f * carga + 0.25f * trav;
            // Halo radius grows from 2.4 to 3.2 widths with lock; its alpha falls to 0 at the rim.
            leque(out, rp[lado * 3], rp[lado * 3 + 1], rp[lado * 3 + 2], largura * (2.4f + 0.8f * trav),
                    leque, 0.36f * luz,
                    leque, 0f);

            // Núcleo claro sobre o halo da raiz.
            leque(out, rp[lado * 3], rp[lado * 3 + 1], rp[lado * 3 + 2], largura * 1.25f,
                    Cor.mix(leque, 0xFFFFFF, 0.5), Math.min(1f, luz), leque, 0.20f);
        }
        if (trav > 0.01f) escutelo(out, seg, trav);
        if (cau > 0.01f) ferrao(out, cau, pulso);
    }

    /** Faixas do véu entre as bordas e os veios vizinhos, com cor e alfa por vértice. */
    private void veu(LuzMalha.Saida out, int lado) {
        // l = 0..3 gives four strips: outer border to trail 0, trail 0 to 1, trail 1 to 2, and
        // trail 2 to inner border.
        for (int face = 0; face < FACES; face++) for (int p = 0; p < PASSOS; p++) for (int l = 0; l < 4; l++) {
            // t0 = -1 and t1 = 3 stand for the borders and are mapped by trilho.
            int t0 = l - 1, t1 = l;
            int ix0 = trilho(lado, t0, p, face), ix1 = trilho(lado, t0, p + 1, face);
            int ix2 = trilho(lado, t1, p, face), ix3 = trilho(lado, t1, p + 1, face);

            // Indices clamped to 0..2 so a border strip borrows the colour of its adjacent vein.
            int s0 = Math.max(0, Math.min(TRILHAS - 1, t0)) * (PASSOS + 1), s1 = Math.max(0, Math.min(TRILHAS - 1, t1)) * (PASSOS + 1);
            int c0 = veuCor[s0 + p], c1 = veuCor[s0 + p + 1];
            int c2 = veuCor[s1 + p], c3 = veuCor[s1 + p + 1];
            // Border vertices get alpha 0, so each outer strip fades out toward its border.
            float a0 = t0 < 0 ? 0 : veuAlfa[s0 + p], a1 = t0 < 0 ? 0 : veuAlfa[s0 + p + 1];
            float a2 = t1 > TRILHAS - 1 ? 0 : veuAlfa[s1 + p], a3 = t1 > TRILHAS - 1 ? 0 : veuAlfa[s1 + p + 1];
            // Véu praticamente invisível não manda triângulo.
            if (a0 + a1 + a2 + a3 < 0.004f) continue;

            // Picks the border array for out-of-range trails, matching the offsets trilho
            // returned.
            float[] v0 = t0 < 0 || t0 > TRILHAS - 1 ? mp : np;
            float[] v2 = t1 < 0 || t1 > TRILHAS - 1 ? mp : np;
            LuzMalha.quad4(out, (byte) 1, v0[ix0], v0[ix0 + 1], v0[ix0 + 2],
                    v0[ix1], v0[ix1 + 1], v0[ix1 + 2], v2[ix3], v2[ix3 + 1], v2[ix3 + 2],
                    v2[ix2], v2[ix2 + 1], v2[ix2 + 2], c0, c1, c3, c2, a0, a1, a3, a2);
        }
    }

    private int trilho(int lado, int t, int passo, int ladoV) {
        // -1 maps to the outer border and TRILHAS to the inner one; everything else is a vein
        // vertex.
        if (t < 0) return ixM(lado, 0, passo, ladoV);
        if (t > TRILHAS - 1) return ixM(lado, 1, passo, ladoV);
        return ixN(lado, t, passo, ladoV);
    }

    /** Quantos dos {@link #PASSOS} segmentos acendem para um nível de trilha. */
    public static int passosAcesos(float nivel) {
        // Dividing by TRILHAS maps level 3 to 1. A step counts once f·12 - p ≥ 0.99: level 1.5
        // gives f = 0.5 and lights steps 0..5, which is 6; level 3 lights all 12.
        float f = Math.max(0, Math.min(1, nivel / TRILHAS));
        int acesos = 0;
        for (int p = 0; p < PASSOS; p++) {
            // Same ramp as in nervura, evaluated at each segment centre (p + 0.5)/PASSOS.
            double a = (f - (p + 0.5) / PASSOS) * PASSOS + 0.5;
            if (a >= 0.99) acesos++;
        }
        return acesos;
    }

    /** Quanto a trilha está acesa na fração dada da nervura. */
    private float aceso(Estado e, int t, double milhas) {
        // Ramp one step wide around the lit length f. With level 1.5 and milhas 0.5 this gives
        // 0.5; it is 1 one half-step before that point and 0 one half-step after.
        float f = Math.max(0, Math.min(1, e.nivel[t] / TRILHAS));
        return (float) Math.max(0, Math.min(1, (f - milhas) * PASSOS + 0.5));
    }

    private int corVeu(Estado e, int t, int passo, float trav, float cau) {
        float a = aceso(e, t, passo / (double) PASSOS);
        // Base is pearl with 25% of the trail colour; lit parts move to the tone. Lock then adds
        // up to 45% of corTrava, and the tail can turn it fully red.
        int cor = Cor.mix(Cor.mix(corPerola, trilhas[t], 0.25), tons[t], a);
        if (trav > 0.01f) cor = Cor.mix(cor, corTrava, 0.45 * trav);
        if (cau > 0.01f) cor = Cor.mix(cor, corRubro, cau);
        return cor;
    }

    private float alfaVeu(Estado e, int t, int passo, float cau, float pulso) {
        double milhas = passo / (double) PASSOS;
        float a = aceso(e, t, milhas);
        float nivel = Math.max(0, Math.min(TRILHAS, e.nivel[t]));
        // Blends calm and full veil opacity by how lit the point is, with full opacity scaled by
        // 0.6..1.0 from the level. Defaults at level 3, fully lit, give 0.42.
        float lido = veuCalmo * (1 - a) + veuCheio * a * (0.6f + 0.4f * nivel / TRILHAS);
        // Tip fade reaches 0.08 at the tip and stays 1 up to about 71% of the length; the root
        // fade starts at 0.15 and is full from about 14%.
        double borda = Math.min(1, (1 - milhas) * 3.2 + 0.08);
        double ponta = Math.min(1, milhas * 6 + 0.15);
        lido *= (float) (borda * ponta);
        if (cau > 0.01f) lido *= 0.65f + 0.35f * pulso;
        return lido;
    }

    /**
     * Desenha uma nervura: por passo, o traço de repouso, o halo e o núcleo aceso com a crista da
     * onda; depois as três gotas.
     */
    private void nervura(LuzMalha.Saida out, Estado e, int lado, int t, double seg, float trav, float cau, float pulso) {
        float nivel = Math.max(0, Math.min(1, e.nivel[t] / TRILHAS));
        int corT = trilhas[t];
        int tom = tons[t];
        // Wave phase in [0, 1) with this trail's period; offsets of 0.31 per trail and 0.5 per
        // side keep the crests from lining up.
        double onda = (seg / periodo[t] + t * 0.31 + lado * 0.5) % 1.0;
        int perfil = cau > 0.01f ? Cor.mix(corPerola, corRubro, cau) : Cor.mix(corPerola, corT, 0.35);

        for (int p = 0; p < PASSOS; p++) {
            double milhas = (p + 0.5) / PASSOS;
            // Taper toward the tip: 1 until about 92% of the length. The last segment centre
            // (0.958) gets about 0.68.
            float meia = (float) Math.min(1, (1 - milhas) * 8 + 0.35);
            float aceso = (float) Math.max(0, Math.min(1, (nivel - milhas) * PASSOS + 0.5));
            // Crest position moves from root to the lit length nivel, ±1/9 wide; it is off when
            // fully locked past 0.5 or when dark.
            float crista = trav > 0.5f || nivel < 0.01f ? 0
                    : (float) Math.max(0, 1 - Math.abs(onda * nivel - milhas) * 9);

            int hA = ixH(lado, t, p), hB = ixH(lado, t, p + 1);
            int sintonia = 0, auraNucleo = 0;
            if (aceso > 0.01f) {
                sintonia = Cor.mix(corT, 0xFFFFFF, 0.35 + 0.30 * crista);
                sintonia = Cor.mix(sintonia, corTrava, 0.60 * trav);
                auraNucleo = Cor.mix(tom, corTrava, 0.35 * trav);
                if (cau > 0.01f) {
                    sintonia = Cor.mix(sintonia, corRubro, cau * (0.5 + 0.5 * pulso));
                    auraNucleo = Cor.mix(auraNucleo, corRubro, cau);
                }
            }

            for (int face = 0; face < FACES; face++) {
                int a0 = ixN(lado, t, p, face), a1 = ixN(lado, t, p + 1, face);
                // The thin rest stroke fades as the segment lights and is skipped once fully lit
                // or when calmo is near 0.
                if (aceso < 0.99f && calmo > 0.01f) {
                    float repouso = calmo * meia * (1 - aceso);
                    fita(out, a0, a1, hA, hB, largura * 0.55f * (0.75f + 0.25f * meia), perfil,
                            repouso * (cau > 0.01f ? 0.55f + 0.45f * pulso : 1f), false);
                }
                if (aceso > 0.01f) {
                    // The lit core widens up to 20% at the crest.
                    float raio = largura * (0.75f + 0.35f * meia) * (1 + 0.20f * crista);
                    // Halo largo que some para fora, depois o núcleo sólido.
                    fita(out, a0, a1, hA, hB, largura * brilho * (1 + 0.35f * crista), auraNucleo,
                            (0.44f + 0.22f * crista) * aceso * meia, true);
                    fita(out, a0, a1, hA, hB, raio, sintonia, aceso, false);
                }
            }
        }

        // Drop colour is the tone, pulled toward the lock colour or, with the tail active, toward
        // red.
        int celula = cau > 0.01f ? Cor.mix(tom, corRubro, cau) : Cor.mix(tom, corTrava, 0.45 * trav);
        for (int g = 1; g <= 3; g++) {
            int ix = ((lado * TRILHAS + t) * 3 + (g - 1)) * 3;
            float gx = cp[ix], gy = cp[ix + 1], gz = cp[ix + 2];
            // Each drop turns on over 1/14 of the level just below its position. Drop 1 starts at
            // 0.258 and is full by about 0.33.
            float carga = (float) Math.max(0, Math.min(1, (nivel - (g / 3.0 - 0.075)) * 14));
            if (carga > 0.01f) {
                if (g == 3) {
                    // Only the tip drop gets the larger halo and the star.
                    leque(out, gx, gy, gz, gotaHalo, celula, 0.42f * carga, celula, 0f);
                    estrela(out, gx, gy, gz, gotaHalo * 1.15f, largura * 0.70f,
                            Cor.mix(celula, 0xFFFFFF, 0.6), 0.90f * carga);
                    leque(out, gx, gy, gz, gotaRaio, Cor.mix(celula, 0xFFFFFF, 0.7),
                            carga, celula, 0.35f * carga);
                } else {
                    leque(out, gx, gy, gz, largura * 2.8f, celula, 0.38f * carga, celula, 0f);
                    leque(out, gx, gy, gz, largura * 1.15f, Cor.mix(celula, 0xFFFFFF, 0.65),
                            carga, celula, 0.30f * carga);
                }
            }

            // Unlit or partly lit drops keep a faint calm dot that fades as carga rises.
            if (carga < 0.99f && calmo > 0.01f) {
                leque(out, gx, gy, gz, largura * 1.2f, perfil, calmo * 0.85f * (1 - carga), perfil,
                        0.15f * calmo * (1 - carga));
            }
        }
    }

    private void fita(LuzMalha.Saida out, int ixA, int ixB, int hA, int hB, float largura, int cor, float alfa, boolean soma) {
        float[] p = np, h = nh;
        float ax = p[ixA], ay = p[ixA + 1], az = p[ixA + 2];
        float bx = p[ixB], by = p[ixB + 1], bz = p[ixB + 2];
        // Offsets along the lateral direction stored in nh for each end; this largura parameter
        // shadows the field.
        float uax = h[hA] * largura, uay = h[hA + 1] * largura, uaz = h[hA + 2] * largura;
        float ubx = h[hB] * largura, uby = h[hB + 1] * largura, ubz = h[hB + 2] * largura;
        // Additive mode draws two half-ribbons from the centre line outward, with 0 alpha at the
        // outer edge for a soft falloff.
        if (soma) {
            LuzMalha.quad4(out, (byte) 1, ax, ay, az, bx, by, bz, bx + ubx, by + uby, bz + ubz,
                    ax + uax, ay + uay, az + uaz, cor, cor, cor, cor, alfa, alfa, 0, 0);
            LuzMalha.quad4(out, (byte) 1, ax, ay, az, bx, by, bz, bx - ubx, by - uby, bz - ubz,
                    ax - uax, ay - uay, az - uaz, cor, cor, cor, cor, alfa, alfa, 0, 0);
        } else {
            // Solid mode draws one quad across the full width with uniform alpha.
            LuzMalha.quad4(out, (byte) 1, ax - uax, ay - uay, az - uaz, bx - ubx, by - uby, bz - ubz,
                    bx + ubx, by + uby, bz + ubz, ax + uax, ay + uay, az + uaz, cor, cor, cor, cor,
                    alfa, alfa, alfa, alfa);
        }
    }

    private void leque(LuzMalha.Saida out, float x, float y, float z, float raio, int core, float alfaCore, int borda, float alfaBorda) {
        // Skips the fan when both centre and rim alpha are at or below 0.004.
        if (alfaCore <= 0.004f && alfaBorda <= 0.004f) return;
        // Ten triangles from the centre to consecutive points on the circle of radius raio, using
        // the precomputed table.
        for (int i = 0; i < LEQUE; i++) {
            LuzMalha.triVista(out, x, y, z, vistaFrente, 0, 0,
                    core, alfaCore, COS[i] * raio, SIN[i] * raio, borda, alfaBorda, COS[i + 1] * raio, SIN[i + 1] * raio, borda, alfaBorda);
        }
    }

    private void estrela(LuzMalha.Saida out, float x, float y, float z, float comprimento,
                         float espessura, int cor, float alfa) {
        if (alfa <= 0.01f) return;
        // Passes 1.2 times the vistaFrente value that leque uses.
        float a = vistaFrente * 1.2f;
        // Eight thin triangles make four arms along ±x and ±y of length comprimento and half-width
        // espessura; the tips have alpha 0.
        LuzMalha.triVista(out, x, y, z, a, 0, 0, cor, alfa, -comprimento, 0, cor, 0, 0, espessura, cor, 0);
        LuzMalha.triVista(out, x, y, z, a, 0, 0, cor, alfa, 0, espessura, cor, 0, comprimento, 0, cor, 0);
        LuzMalha.triVista(out, x, y, z, a, 0, 0, cor, alfa, comprimento, 0, cor, 0, 0, -espessura, cor, 0);
        LuzMalha.triVista(out, x, y, z, a, 0, 0, cor, alfa, 0, -espessura, cor, 0, -comprimento, 0, cor, 0);
        LuzMalha.triVista(out, x, y, z, a, 0, 0, cor, alfa, -espessura, 0, cor, 0, 0, comprimento, cor, 0);
        LuzMalha.triVista(out, x, y, z, a, 0, 0, cor, alfa, 0, comprimento, cor, 0, espessura, 0, cor, 0);
        LuzMalha.triVista(out, x, y, z, a, 0, 0, cor, alfa, espessura, 0, cor, 0, 0, -comprimento, cor, 0);
        LuzMalha.triVista(out, x, y, z, a, 0, 0, cor, alfa, 0, -comprimento, cor, 0, -espessura, 0, cor, 0);
    }

    private void escutelo(LuzMalha.Saida out, double seg, float trav) {
        // Strength pulses between 64% and 100% of trav, with a 1.8 s period.
        float forca = trav * (float) (0.82 + 0.18 * Math.sin(seg * 2 * Math.PI / 1.8));
        int centro = corTrava;
        int aresta = Cor.mix(corTrava, tons[0], 0.40);
        int profundo = Cor.mix(corTrava, tons[2], 0.25);

        for (int lado = 0; lado < LADOS; lado++) {
            // Slot 3 of each face block holds the centroid written by montarGeometria.
            int base = (lado * 4 + 3) * 3;
            float cxE = ep[base], cyE = ep[base + 1], czE = ep[base + 2];

            for (int i = 0; i < 3; i++) {
                int iA = (lado * 4 + i) * 3;
                int iB = (lado * 4 + (i + 1) % 3) * 3;
                float ax = ep[iA], ay = ep[iA + 1], az = ep[iA + 2];
                float bx = ep[iB], by = ep[iB + 1], bz = ep[iB + 2];
                // Inner triangle corners are 55% of the way from the centroid to each vertex; the
                // ring quad fills the rest out to the edge.
                float iax = cxE + (ax - cxE) * 0.55f, iay = cyE + (ay - cyE) * 0.55f, iaz = czE + (az - czE) * 0.55f;
                float ibx = cxE + (bx - cxE) * 0.55f, iby = cyE + (by - cyE) * 0.55f, ibz = czE + (bz - czE) * 0.55f;

                // Miolo branco no centroide e anel até a borda do triângulo.
                LuzMalha.tri3(out, (byte) 1,
                        cxE, cyE, czE, 0xFFFFFF, forca,
                        iax, iay, iaz, centro, 0.88f * forca, ibx, iby, ibz, centro, 0.88f * forca);
                LuzMalha.quad4(out, (byte) 1, iax, iay, iaz, ax, ay, az, bx, by, bz, ibx, iby, ibz,
                        centro, profundo, profundo, centro, 0.88f * forca, 0.62f * forca, 0.62f * forca, 0.88f * forca);

                // Aresta branca e dois halos que somem para fora, ao longo de cada lado.
                float sx = bx - ax, sy = by - ay, sz = bz - az;
                float sm = (float) Math.max(1e-6, Math.sqrt(sx * sx + sy * sy + sz * sz));
                // Normalised plate normal × edge gives a perpendicular in the plate plane, used
                // for the white edge line (±0.9 widths) and the two halos (4.2 widths).
                float spx = (pny * sz - pnz * sy) / sm, spy = (pnz * sx - pnx * sz) / sm, spz = (pnx * sy - pny * sx) / sm;
                float rr = largura * 0.90f;
                float hh = largura * 4.2f;
                LuzMalha.quad4(out, (byte) 1, ax - spx * rr, ay - spy * rr, az - spz * rr,
                        bx - spx * rr, by - spy * rr, bz - spz * rr,
                        bx + spx * rr, by + spy * rr, bz + spz * rr,
                        ax + spx * rr, ay + spy * rr, az + spz * rr,
                        0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
                        forca, forca, forca, forca);
                // Each halo fades from 0.42·forca at the edge to 0 at its far side, once in each
                // direction.
                LuzMalha.quad4(out, (byte) 1, ax, ay, az, bx, by, bz,
                        bx + spx * hh, by + spy * hh, bz + spz * hh, ax + spx * hh, ay + spy * hh, az + spz * hh,
                        aresta, aresta, aresta, aresta, 0.42f * forca, 0.42f * forca, 0f, 0f);
                LuzMalha.quad4(out, (byte) 1, ax, ay, az, bx, by, bz,
                        bx - spx * hh, by - spy * hh, bz - spz * hh, ax - spx * hh, ay - spy * hh, az - spz * hh,
                        aresta, aresta, aresta, aresta, 0.42f * forca, 0.42f * forca, 0f, 0f);
            }
        }

        // Halo fan and white star at the shield centre, drawn once rather than per face.
        leque(out, eh[0], eh[1], eh[2], escuteloHalo, centro, 0.55f * forca, aresta, 0f);
        estrela(out, eh[0], eh[1], eh[2], escuteloHalo * 0.85f, largura * 0.80f, 0xFFFFFF, 0.95f * forca);
    }

    private void ferrao(LuzMalha.Saida out, float a, float pulso) {
        // Triangles from here are tagged with index 1, the sting bone in ossos().
        out.ossoAtual = 1;
        // The x sign is flipped and the first three values divided by 16; the defaults become (-0,
        // 1.390625, 0.4625).
        float x = -ferrao[0] / 16, y = ferrao[1] / 16, z = ferrao[2] / 16, q = ferrao[3];
        float alfa = a * (0.6f + 0.4f * pulso);
        leque(out, x, y, z, q, corRubro, 0.55f * alfa, corRubro, 0f);
        leque(out, x, y, z, q * 0.35f, Cor.mix(corRubro, 0xFFFFFF, 0.5), alfa, corRubro, 0.3f * alfa);
        estrela(out, x, y, z, q * 0.9f, largura * 0.6f, Cor.mix(corRubro, 0xFFFFFF, 0.45), 0.85f * alfa);
        // Resetting to 0 keeps later geometry on the plate bone.
        out.ossoAtual = 0;
    }
}
