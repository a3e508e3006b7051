/*
 * Builds, each frame, a translucent mesh of two curved horns on the head bone and an optional
 * fingertip glow on the hand bone, driven by integer state values. Settings come once from a JSON
 * object through ler: flags, timings, the state definitions and which bones are replaced; vale
 * holds only when the file exists, is active and defines marcha, zona and decreto. Each player
 * gets an Estado from novoEstado, which montar mutates: it turns raw values into targets, eases
 * marcha and zona toward them, times charge and release from decreto edges, then calls chifre for
 * each side and pontoDedo. Estado's scratch arrays are overwritten by each horn in turn.
 */
package com.dragonminez.champions.divino.visual.frostdemon;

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
import java.util.function.BooleanSupplier;

/**
 * Os chifres do Clã Freeza: duas pontas curvas presas à cabeça, que crescem com a marcha e mudam de
 * cor com a zona, e um brilho na ponta do dedo durante a carga e o disparo do decreto.
 */
public final class ChifresFreeza implements PecaDef {

    public static final String RACA = "frostdemon";
    public static final String ARQUIVO = "chifres";
    /**
     * Order matters: malha.ossoAtual 0 selects the head and 1 the hand, and validar caps the count
     * at 4.
     */
    public static final String[] OSSOS = {"head", "right_hand_item"};

    /** Índices em {@link #OSSOS}. */
    static final byte O_HEAD = 0;
    static final byte O_BRACO = 1;

    // Núcleo, cor e brilho, um por zona.
    public static final int[] NUC = {0xFFFFFF, 0xF7EEFF, 0xFFE8EE};
    /**
     * Indexed by zone 0 to 2; zona() blends neighbouring entries for fractional zones.
     */
    public static final int[] COR = {0xEAE2FF, 0xC28CFF, 0xFF3D62};
    public static final int[] BRI = {0xC9B8FF, 0xA15CFF, 0xFF2A55};
    /** Cor escura misturada à base do chifre. */
    public static final int VIDRO = 0x3A1A78;
    /**
     * Ring colour of the small inner disc in pontoDedo; RAIO_COR colours the outer halo and the
     * ray tips.
     */
    public static final int RAIO_MIOLO = 0xFFF4FF;
    public static final int RAIO_COR = 0xE04BFF;

    /** Todas as cores fixas do chifre, conferidas em {@link #validar()}. */
    public static final int[] CORES = {
            NUC[0], NUC[1], NUC[2], COR[0], COR[1], COR[2], BRI[0], BRI[1], BRI[2],
            VIDRO, RAIO_MIOLO, RAIO_COR,
    };

    /** Posição da ponta do dedo no osso da mão. */
    public static final float[] DEDO = {0.39F, 0.68F, 0.0F};

    /** Segmentos ao longo do chifre. */
    static final int M = 14;
    /** Lados do anel de cada nó. */
    static final int K = 8;

    /** Sem arquivo: a peça não vale. */
    public static final ChifresFreeza NENHUM = new ChifresFreeza(new JsonObject());
    /** Modo reduzido: sem tremor na ponta do chifre e sem pulsação no dedo. */
    public static volatile BooleanSupplier REDUZIDO = () -> false;

    /**
     * A supplier that throws counts as not reduced, so a faulty setting cannot stop the mesh from
     * being built.
     */
    static boolean reduzido() {
        try {
            return REDUZIDO.getAsBoolean();
        } catch (RuntimeException | LinkageError erro) {
            return false;
        }
    }

    public final boolean ativo;
    public final boolean sobreAura;
    public final boolean dedo;
    public final boolean tudo;
    /**
     * Divides the time since decreto turned on in montar: 350 ms into a 700 ms charge gives a
     * charge fraction of 0.5.
     */
    public final long cargaMs;
    /**
     * Length of the window after decreto turns off during which a release fraction exists; after
     * it the fraction is -1.
     */
    public final long disparoMs;
    public final SinalEstados estados;
    /**
     * Bone names to replace; consulted only when tudo is false.
     */
    public final List<String> substitui;

    /**
     * Messages collected while parsing, reported by validar whether or not the file counts.
     */
    private final List<String> invalidos = new ArrayList<>();
    /**
     * False for NENHUM, which is built from an empty object.
     */
    private final boolean temArquivo;
    /**
     * Positions of the named states in estados; a negative value means the state is missing and
     * makes vale false.
     */
    private final int iMarcha;
    private final int iZona;
    private final int iDecreto;

    private ChifresFreeza(JsonObject json) {
        temArquivo = json.size() > 0;
        ativo = VisualArquivos.bool(json, "ativo", true);
        sobreAura = VisualArquivos.bool(json, "sobreAura", true);
        dedo = VisualArquivos.bool(json, "dedo", true);
        cargaMs = (long) VisualArquivos.num(json, "cargaMs", 700, 200, 3_000);
        disparoMs = (long) VisualArquivos.num(json, "disparoMs", 700, 100, 3_000);

        // The state definitions come from the same object, and the three indices are looked up by
        // name right after.
        estados = SinalEstados.ler(json);
        iMarcha = estados.indice("marcha");
        iZona = estados.indice("zona");
        iDecreto = estados.indice("decreto");

        List<String> lista = new ArrayList<>();
        boolean todos = false;
        // Accepts the string "tudo" or an array; any other string, such as "head", falls to the
        // last branch and is recorded as invalid.
        if (json.has("substitui")) {
            JsonElement e = json.get("substitui");
            if (e.isJsonPrimitive() && "tudo".equals(e.getAsString())) {
                todos = true;
            } else if (e.isJsonArray()) {
                for (JsonElement item : e.getAsJsonArray()) {
                    try {
                        // Items that are not primitives make getAsString throw; each is skipped
                        // and recorded instead of aborting the read.
                        lista.add(item.getAsString());
                    } catch (RuntimeException erro) {
                        invalidos.add("substitui: item inválido");
                    }
                }
            } else {
                invalidos.add("substitui: \"tudo\" ou uma lista");
            }
        }
        tudo = todos;
        substitui = Collections.unmodifiableList(lista);
    }

    public static ChifresFreeza ler(JsonObject json) {
        // Null or empty input returns the shared NENHUM, whose vale is false.
        return json == null || json.size() == 0 ? NENHUM : new ChifresFreeza(json);
    }

    private boolean temEstados() {
        return iMarcha >= 0 && iZona >= 0 && iDecreto >= 0;
    }

    @Override
    public boolean vale() {
        return temArquivo && ativo && temEstados();
    }

    @Override
    public boolean quadroDoPai(int quadro) {
        return quadro == 1;
    }

    @Override
    public String osso() {
        return OSSOS[O_HEAD];
    }

    @Override
    public String[] ossos() {
        return OSSOS;
    }

    @Override
    public boolean substitui(String osso) {
        // False whenever vale is false, so an inactive or incomplete file never hides bones.
        return vale() && osso != null && (tudo || substitui.contains(osso));
    }

    @Override
    public boolean sobreAura() {
        return sobreAura;
    }

    @Override
    public int trisMax() {
        // Both horns emit 448 quad4 calls (112 tube quads and 112 strip quads each) and the
        // fingertip up to 164 triVista triangles.
        return 1600;
    }

    @Override
    public List<String> validar() {
        List<String> erros = new ArrayList<>();
        String tag = RACA + '/' + ARQUIVO;
        for (String invalido : invalidos) {
            erros.add(tag + ": " + invalido);
        }
        // Without a file only parsing messages are reported; missing states and colours are not
        // checked.
        if (!temArquivo) {
            return erros;
        }
        erros.addAll(estados.validar(tag));
        if (iMarcha < 0) {
            erros.add(tag + ": falta o estado 'marcha'");
        }
        if (iZona < 0) {
            erros.add(tag + ": falta o estado 'zona'");
        }
        if (iDecreto < 0) {
            erros.add(tag + ": falta o estado 'decreto'");
        }
        // Every fixed colour is tested against the two colour families Cor flags, and each hit
        // adds a message.
        for (int cor : CORES) {
            if (Cor.azulCiano(cor)) {
                erros.add(tag + ": " + Cor.hex(cor) + " é AZUL-CIANO");
            }
            if (Cor.dourado(cor)) {
                erros.add(tag + ": " + Cor.hex(cor) + " é DOURADO (o Clã Freeza não usa ouro)");
            }
        }
        if (OSSOS.length > 4) {
            erros.add(tag + ": " + OSSOS.length + " ossos (o teto é 4)");
        }
        return erros;
    }

    /**
     * Per-player animation state. marcha starts at 4, so horns start full-grown; the first frame's
     * dt of 1 s moves it about 99.9% of the way to the target anyway.
     */
    public static final class Estado {
        public double marcha = 4.0;
        public double zona;
        /** Momento em que o decreto ligou (-1 = nenhum). */
        public long cargaDe = -1;
        /** Momento em que o decreto desligou (-1 = nenhum). */
        public long disparoDe = -1;
        /** O decreto do quadro anterior, para detectar a borda. */
        boolean decretoAntes;
        /**
         * False until the first montar, which then uses dt of 1 s instead of measuring from
         * ultimo.
         */
        boolean visto;
        long ultimo;
        /**
         * Reused buffer for decoded values, reallocated only when the number of definitions
         * changes.
         */
        int[] valores = new int[0];
        /**
         * Targets: marcha clamped to 1..4, zona to 0..2, decreto reduced to 0 or 1.
         */
        final int[] alvo = new int[3];
        // Eixo, normal e binormal de cada nó (0..M).
        final float[][] eixo = new float[M + 1][3];
        final float[][] eixoB = new float[M + 1][3];
        final float[][] eixoC = new float[M + 1][3];
        // Anel de K vértices de cada nó, em posição absoluta.
        final float[][][] anel = new float[M + 1][K][3];
    }

    @Override
    public Object novoEstado() {
        return new Estado();
    }

    /**
     * Null values reset the targets to full growth, zone 0 and no decreto, so the horns settle to
     * their resting look.
     */
    void ler(int[] crus, Estado estado) {
        if (crus == null) {
            estado.alvo[0] = 4;
            estado.alvo[1] = 0;
            estado.alvo[2] = 0;
            return;
        }
        if (estado.valores.length != estados.defs().size()) {
            estado.valores = new int[estados.defs().size()];
        }
        // deCrus writes into the reused buffer; the three named entries are then clamped, e.g. a
        // marcha of 7 becomes 4.
        int[] ajustados = estados.deCrus(crus, estado.valores);
        estado.alvo[0] = Math.max(1, Math.min(4, ajustados[iMarcha]));
        estado.alvo[1] = Math.max(0, Math.min(2, ajustados[iZona]));
        estado.alvo[2] = ajustados[iDecreto] > 0 ? 1 : 0;
    }

    /**
     * Smoothstep 3t²−2t³ on t clamped to 0..1: 0.5 gives 0.5, 0.25 gives 0.15625.
     */
    static double suave(double v) {
        double t = Math.max(0, Math.min(1, v));
        return t * t * (3 - 2 * t);
    }

    /**
     * Maps a..b onto 0..1 before easing: zone 1.6 with 1.2..2.0 gives t 0.5 and result 0.5.
     */
    static double faixa(double v, double a, double b) {
        return suave((v - a) / (b - a));
    }

    /**
     * Linear blend between adjacent colours: pos 1.5 on three colours mixes cores[1] and cores[2]
     * half and half; pos 2 or more returns the last.
     */
    static int zona(int[] cores, double pos) {
        double p = Math.max(0, Math.min(cores.length - 1, pos));
        int i = (int) Math.floor(p);
        return i >= cores.length - 1 ? cores[cores.length - 1] : Cor.mix(cores[i], cores[i + 1], p - i);
    }

    /** O quanto o chifre está apagado, de 0 (aceso) a 1 (apagado), durante a carga e o disparo. */
    static double apagado(double fracCarga, double fracDisparo) {
        // While charging, the horn dims between 12% and 40% of the charge (0.26 gives 0.5); after
        // release it relights between 25% and 100% of the window.
        if (fracCarga >= 0) {
            return faixa(fracCarga, 0.12, 0.4);
        }
        if (fracDisparo >= 0) {
            return 1.0 - faixa(fracDisparo, 0.25, 1.0);
        }
        return 0.0;
    }

    public static double cresce(double marcha) {
        // Linear in marcha: 1 gives 0.3, 2.5 gives 0.65, 4 gives 1.0.
        return 0.3 + 0.7 * Math.max(0, Math.min(1, (marcha - 1.0) / 3.0));
    }

    @Override
    public void montar(int[] valores, boolean lateja, long agora, Object navulso, int quadro, LuzMalha.Saida malha) {
        // Cleared first so an Estado of the wrong type yields an empty mesh.
        malha.tris = 0;
        if (!(navulso instanceof Estado estado)) {
            return;
        }
        ler(valores, estado);
        // dt is capped at 0.25 s so a long pause does not jump the easing in one step.
        double dt = estado.visto ? Math.max(0, Math.min(0.25, (agora - estado.ultimo) / 1000.0)) : 1.0;
        estado.visto = true;
        estado.ultimo = agora;

        // Exponential easing with time constants 0.15 s and 0.12 s: at dt 0.05 marcha closes
        // 1−e^(−1/3) ≈ 28% of its gap.
        estado.marcha += (estado.alvo[0] - estado.marcha) * (1 - Math.exp(-dt / 0.15));
        estado.zona += (estado.alvo[1] - estado.zona) * (1 - Math.exp(-dt / 0.12));

        // Carga e disparo contam a partir das bordas do decreto.
        boolean agoraDecreto = estado.alvo[2] > 0;
        // Rising edge starts the charge clock and cancels any release still fading.
        if (agoraDecreto && !estado.decretoAntes) {
            estado.cargaDe = agora;
            estado.disparoDe = -1;
        }
        // Falling edge starts the release clock; cargaDe is left as is but unused while decreto is
        // off.
        if (!agoraDecreto && estado.decretoAntes) {
            estado.disparoDe = agora;
        }
        estado.decretoAntes = agoraDecreto;
        // -1 marks "not charging"; otherwise the fraction stops at 1 once cargaMs has passed.
        double fracCarga = agoraDecreto ? Math.min(1, (double) (agora - estado.cargaDe) / cargaMs) : -1;
        // -1 once the release window has elapsed or no release has happened.
        double fracDisparo = (!agoraDecreto && estado.disparoDe >= 0
                && agora - estado.disparoDe < disparoMs)
                ? (double) (agora - estado.disparoDe) / disparoMs : -1;
        double dim = apagado(fracCarga, fracDisparo);

        double zona = estado.zona;
        // Wraps every hour so the seconds passed to sin stay below 3600.
        double tempo = (agora % 3_600_000L) / 1000.0;
        boolean leve = reduzido();
        // The unreduced value still drives colour mixing in chifre; only the tremor uses brilho.
        float brilhoAcesso = (float) faixa(zona, 1.2, 2.0);
        // No modo reduzido o tremor da ponta some.
        float brilho = leve ? 0f : brilhoAcesso;
        malha.ossoAtual = 0;
        double escChifre = cresce(estado.marcha);
        // +1 and -1 mirror the curve on x; both horns share the same growth, zone, time and
        // dimming.
        chifre(malha, estado, +1, escChifre, zona, tempo, brilhoAcesso, brilho, dim);
        chifre(malha, estado, -1, escChifre, zona, tempo, brilhoAcesso, brilho, dim);

        // Brilho no dedo: cresce durante a carga e some logo após o disparo.
        double forcaBola = fracCarga >= 0 ? faixa(fracCarga, 0.15, 0.55)
                : fracDisparo >= 0 ? (1.0 - faixa(fracDisparo, 0.0, 0.35)) : 0;
        // Tiny strengths are skipped so no near-invisible triangles are emitted.
        if (dedo && forcaBola > 0.01) {
            malha.ossoAtual = 1;
            // Passing tempo 0 in reduced mode makes pontoDedo drop its pulse.
            pontoDedo(malha, forcaBola, leve ? 0 : tempo);
        }
    }

    /** Ponto da curva de Bézier cúbica do chifre em {@code u} (0..1); {@code lado} espelha o eixo x. */
    public static void eixoChifre(int lado, double u, float[] em) {
        // Cubic Bernstein weights; u 0 gives (0.262·lado, 1.83, 0) and u 1 gives (0.390·lado,
        // 2.34, 0.47).
        double c0 = (1 - u) * (1 - u) * (1 - u);
        double c1 = 3 * (1 - u) * (1 - u) * u;
        double c2 = 3 * (1 - u) * u * u;
        double c3 = u * u * u;
        em[0] = (float) ((c0 * 0.262 + c1 * 0.385 + c2 * 0.440 + c3 * 0.390) * lado);
        em[1] = (float) (c0 * 1.83 + c1 * 1.93 + c2 * 2.15 + c3 * 2.34);
        em[2] = (float) (c1 * 0.04 + c2 * 0.20 + c3 * 0.47);
    }

    /** Um chifre: tubo ao longo da curva e faixas finas e largas de brilho sobre o eixo. */
    void chifre(LuzMalha.Saida malha, Estado estado, int lado, double escala, double zona, double tempo,
            float brilhoAcesso, float brilho, double dim) {
        int corBri = zona(BRI, zona);
        int corMeio = zona(COR, zona);
        int corNuc = zona(NUC, zona);
        double luz = 1.0 - 0.8 * dim;
        float[][] eixo = estado.eixo;
        float[][] eixoB = estado.eixoB;
        float[][] eixoC = estado.eixoC;
        for (int n = 0; n <= M; n++) {
            // Nodes sample the curve only up to u = escala, so a small horn is the lower part of
            // the full curve, not a shrunken copy: escala 0.3 covers u 0 to 0.3.
            eixoChifre(lado, escala * n / M, eixo[n]);
        }
        // Tremor na metade de cima do chifre.
        double tremor = brilho * 0.006;
        for (int n = 1; n <= M; n++) {
            // Weight is zero for the lower 40% of nodes and reaches 0.6 at the tip.
            double peso = Math.max(0.0, n / (double) M - 0.4);
            eixo[n][0] += (float) (tremor * peso * Math.sin(tempo * 43.0 + n));
            eixo[n][2] += (float) (tremor * peso * Math.cos(tempo * 39.0 + n));
        }
        // Referencial transportado ao longo do eixo.
        double nx = 0.0;
        double ny = 0.0;
        double nz = 0.0;
        for (int n = 0; n <= M; n++) {
            float[] p = eixo[n];
            // Tangent by central difference, clamped to one-sided at the two ends.
            float[] prox = eixo[Math.min(M, n + 1)];
            float[] ant = eixo[Math.max(0, n - 1)];
            double dx = prox[0] - ant[0];
            double dy = prox[1] - ant[1];
            double dz = prox[2] - ant[2];
            // The 1e-9 floor keeps coincident nodes from dividing by zero.
            double comp = Math.max(1e-09, Math.sqrt(dx * dx + dy * dy + dz * dz));
            double tx = dx / comp;
            double ty = dy / comp;
            double tz = dz / comp;
            double bx;
            double by;
            double bz;
            if (n == 0) {
                // First normal is tangent × up (0,1,0), or tangent × (1,0,0) when the tangent is
                // within about 26° of vertical.
                double ux = Math.abs(ty) < 0.9 ? 0.0 : 1.0;
                double uy = Math.abs(ty) < 0.9 ? 1.0 : 0.0;
                bx = -tz * uy;
                by = tz * ux;
                bz = tx * uy - ty * ux;
            } else {
                // Later nodes project the previous normal onto the plane across the new tangent.
                double proj = nx * tx + ny * ty + nz * tz;
                bx = nx - proj * tx;
                by = ny - proj * ty;
                bz = nz - proj * tz;
            }
            double compB = Math.max(1e-09, Math.sqrt(bx * bx + by * by + bz * bz));
            double ex = bx / compB;
            double ey = by / compB;
            double ez = bz / compB;
            nx = ex;
            ny = ey;
            nz = ez;
            // Binormal = tangent × normal, completing the frame used for the ring and the strips.
            double cx = ty * ez - tz * ey;
            double cy = tz * ex - tx * ez;
            double cz = tx * ey - ty * ex;
            eixoB[n][0] = (float) ex;
            eixoB[n][1] = (float) ey;
            eixoB[n][2] = (float) ez;
            eixoC[n][0] = (float) cx;
            eixoC[n][1] = (float) cy;
            eixoC[n][2] = (float) cz;
            // Radius tapers from 0.068·(0.7+0.3·escala)+0.002 at the base (0.070 at full growth)
            // to 0.002 at the tip.
            double espessura = 0.068 * Math.pow(1.0 - n / (double) M, 0.9) * (0.7 + 0.3 * escala) + 0.002;
            for (int k = 0; k < K; k++) {
                double ang = 2.0 * Math.PI * k / K;
                double ca = Math.cos(ang) * espessura;
                double sa = Math.sin(ang) * espessura;
                float[] v = estado.anel[n][k];
                // Ring vertex at angle ang around the node, in the normal–binormal plane.
                v[0] = (float) (p[0] + ex * ca + cx * sa);
                v[1] = (float) (p[1] + ey * ca + cy * sa);
                v[2] = (float) (p[2] + ez * ca + cz * sa);
            }
        }
        // Higher zones push the base toward the zone colour and keep less of the core tint toward
        // the tip.
        double misturaCor = 0.75 + 0.2 * brilhoAcesso;
        double misturaNuc = 0.6 * (1.0 - 0.6 * brilhoAcesso);
        int corBase = Cor.mix(VIDRO, corMeio, misturaCor);
        for (int n = 0; n < M; n++) {
            double u0 = n / (double) M;
            double u1 = (n + 1) / (double) M;
            // Colour moves toward the core along the horn, at most misturaNuc at the tip.
            int cor0 = Cor.mix(corBase, corNuc, u0 * misturaNuc);
            int cor1 = Cor.mix(corBase, corNuc, u1 * misturaNuc);
            // Alpha rises from 0.42 at the base to 0.72 at the tip, times luz, which drops to 0.2
            // when fully dimmed.
            float alfa0 = (float) ((0.42 + 0.3 * u0) * luz);
            float alfa1 = (float) ((0.42 + 0.3 * u1) * luz);
            for (int k = 0; k < K; k++) {
                float[] v00 = estado.anel[n][k];
                // Index wraps with % K so the last quad closes the ring.
                float[] v01 = estado.anel[n][(k + 1) % K];
                float[] v11 = estado.anel[n + 1][(k + 1) % K];
                float[] v10 = estado.anel[n + 1][k];
                LuzMalha.quad4(malha, (byte) 1, v00[0], v00[1], v00[2], v01[0], v01[1], v01[2], v11[0], v11[1],
                        v11[2], v10[0], v10[1], v10[2], cor0, cor0, cor1, cor1, alfa0, alfa0, alfa1, alfa1);
            }
        }
        // Thin strips use the core colour half-mixed with white.
        int corFio = Cor.mix(corNuc, 0xFFFFFF, 0.5);
        for (int n = 0; n < M; n++) {
            double u0 = n / (double) M;
            double u1 = (n + 1) / (double) M;
            float fino0 = (float) (0.015 * (1.0 - u0) + 0.002);
            float fino1 = (float) (0.015 * (1.0 - u1) + 0.002);
            float largo0 = (float) (0.07 * (1.0 - u0) + 0.012);
            float largo1 = (float) (0.07 * (1.0 - u1) + 0.012);
            // Four strips per segment: thin near-opaque ones and wide faint ones, each along both
            // the normal and the binormal, forming a cross-shaped glow.
            faixa(malha, eixo[n], eixo[n + 1], eixoB[n], eixoB[n + 1], fino0, fino1, corFio, (float) (0.95 * luz));
            faixa(malha, eixo[n], eixo[n + 1], eixoC[n], eixoC[n + 1], fino0, fino1, corFio, (float) (0.95 * luz));
            faixa(malha, eixo[n], eixo[n + 1], eixoB[n], eixoB[n + 1], largo0, largo1, corBri, (float) (0.28 * luz));
            faixa(malha, eixo[n], eixo[n + 1], eixoC[n], eixoC[n + 1], largo0, largo1, corBri, (float) (0.28 * luz));
        }
    }

    /** Faixa dos dois lados do segmento a-b, opaca no eixo e transparente na borda. */
    static void faixa(LuzMalha.Saida malha, float[] a, float[] b, float[] ladoA, float[] ladoB, float largA,
            float largB, int cor, float alfa) {
        // s of -1 and 1 builds one quad on each side of the axis; outer corners get alpha 0 so the
        // strip fades outward.
        for (int s = -1; s <= 1; s += 2) {
            LuzMalha.quad4(malha, (byte) 1, a[0], a[1], a[2], b[0], b[1], b[2], b[0] + ladoB[0] * largB * s,
                    b[1] + ladoB[1] * largB * s, b[2] + ladoB[2] * largB * s, a[0] + ladoA[0] * largA * s,
                    a[1] + ladoA[1] * largA * s, a[2] + ladoA[2] * largA * s, cor, cor, cor, cor, alfa, alfa,
                    0.0F, 0.0F);
        }
    }

    /** Disco voltado para a câmera: miolo até r0, corpo até r1 e borda que some até r2. */
    static void brilho(LuzMalha.Saida malha, float x, float y, float z, float desvio, int lados, float r0, float r1,
            float r2, int corMiolo, int cor, float alfaMiolo, float alfaCorpo, float alfaBorda) {
        // Five triangles per side: a fan from the centre to r0, two filling r0 to r1, two fading
        // from r1 to alpha 0 at r2.
        for (int i = 0; i < lados; i++) {
            double a0 = 2.0 * Math.PI * i / lados;
            double a1 = 2.0 * Math.PI * (i + 1) / lados;
            float cos0 = (float) Math.cos(a0);
            float sin0 = (float) Math.sin(a0);
            float cos1 = (float) Math.cos(a1);
            float sin1 = (float) Math.sin(a1);
            LuzMalha.triVista(malha, x, y, z, desvio, 0.0F, 0.0F, corMiolo, alfaMiolo, r0 * cos0, r0 * sin0, cor,
                    alfaCorpo, r0 * cos1, r0 * sin1, cor, alfaCorpo);
            LuzMalha.triVista(malha, x, y, z, desvio, r0 * cos0, r0 * sin0, cor, alfaCorpo, r1 * cos0, r1 * sin0,
                    cor, alfaBorda, r1 * cos1, r1 * sin1, cor, alfaBorda);
            LuzMalha.triVista(malha, x, y, z, desvio, r0 * cos0, r0 * sin0, cor, alfaCorpo, r1 * cos1, r1 * sin1,
                    cor, alfaBorda, r0 * cos1, r0 * sin1, cor, alfaCorpo);
            LuzMalha.triVista(malha, x, y, z, desvio, r1 * cos0, r1 * sin0, cor, alfaBorda, r2 * cos0, r2 * sin0,
                    cor, 0.0F, r2 * cos1, r2 * sin1, cor, 0.0F);
            LuzMalha.triVista(malha, x, y, z, desvio, r1 * cos0, r1 * sin0, cor, alfaBorda, r2 * cos1, r2 * sin1,
                    cor, 0.0F, r1 * cos1, r1 * sin1, cor, alfaBorda);
        }
    }

    /** Raio fino saindo do centro na direção {@code angulo}, voltado para a câmera. */
    static void raio(LuzMalha.Saida malha, float x, float y, float z, float desvio, double angulo, float comprimento,
            float largura, int corMiolo, int cor, float alfa) {
        // Rays too short or too faint emit nothing.
        if (comprimento <= 0.0001F || alfa <= 0.004F) {
            return;
        }
        float cos = (float) Math.cos(angulo);
        float sin = (float) Math.sin(angulo);
        // Unit perpendicular to the ray direction, giving its width.
        float px = -sin;
        float py = cos;
        // The ray is widest at 10% of its length and narrows to a point at full length.
        float base = comprimento * 0.1F;
        LuzMalha.triVista(malha, x, y, z, desvio, 0.0F, 0.0F, corMiolo, alfa, base * cos + px * largura,
                base * sin + py * largura, corMiolo, alfa * 0.85F, comprimento * cos, comprimento * sin, cor, 0.0F);
        LuzMalha.triVista(malha, x, y, z, desvio, 0.0F, 0.0F, corMiolo, alfa, comprimento * cos, comprimento * sin,
                cor, 0.0F, base * cos - px * largura, base * sin - py * largura, corMiolo, alfa * 0.85F);
    }

    /** Brilho na ponta do dedo: halo, miolo claro e dois raios opostos. */
    static void pontoDedo(LuzMalha.Saida malha, double forca, double tempo) {
        double s = suave(forca);
        float x = DEDO[0];
        float y = DEDO[1];
        float z = DEDO[2];
        // Pulse varies size between 0.76 and 1.0 times; tempo 0 keeps it at 1.
        float pulso = tempo == 0.0 ? 1.0F : (float) (0.88 + 0.12 * Math.sin(tempo * 30.0));
        // Halo radius grows from 0.09 to 0.33 as s goes 0 to 1, times the pulse.
        float tamanho = (float) (0.09 + 0.24 * s) * pulso;
        brilho(malha, x, y, z, 0.14F, 14, tamanho * 0.35F, tamanho * 0.7F, tamanho, RAIO_COR, RAIO_COR,
                (float) (0.55 * s + 0.25), (float) (0.3 * s + 0.14), 0.05F);
        brilho(malha, x, y, z, 0.15F, 18, 0.02F + 0.02F * (float) s, 0.035F + 0.03F * (float) s,
                0.08F + 0.05F * (float) s, 0xFFFFFF, RAIO_MIOLO, 1.0F, 0.95F, 0.5F);
        float alcance = (float) (0.14 + 0.34 * s) * pulso;
        float alfa = (float) (0.3 + 0.6 * s);
        // Two rays at angles 0 and π form one line through the fingertip.
        raio(malha, x, y, z, 0.16F, 0.0, alcance, 0.007F, 0xFFFFFF, RAIO_COR, alfa);
        raio(malha, x, y, z, 0.16F, Math.PI, alcance, 0.007F, 0xFFFFFF, RAIO_COR, alfa);
    }
}
