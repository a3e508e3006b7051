package com.dragonminez.champions.divino.visual.frostdemon;

import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A coroa do Cla Freeza: aro, quatro espiras (uma por marcha), gema, arcos criticos e o
 * decreto. Tudo e lido do arquivo da coroa; esta classe so monta os triangulos. Sem
 * arquivo, a coroa e {@link #NENHUMA} e {@code vale() == false}.
 */
public final class CoroaFreeza {

    /**
     * Raca dona da coroa.
     */
    public static final String RACA = "frostdemon";

    // -- Capacidade fixa do buffer -------------------------------------------------------

    /**
     * Floats por vertice: posicao, cor, alfa e normal.
     */
    public static final int POR_VERTICE = 10;
    /**
     * Passes de desenho de cada triangulo.
     */
    public static final byte MATERIA = 0, LUZ = 1;
    /** Limite de triangulos por quadro. */
    public static final int TRIS_MAX = 2_000;
    /** Quantidade de espiras da coroa, uma por marcha. */
    public static final int ESPIRAS = 4;

    // =====================================================================================
    // Configuracao: tudo lido do arquivo da coroa
    // =====================================================================================

    /**
     * Uma espira: ONDE ela nasce no aro (em graus, 0 = a frente) e a FORMA da carga que
     * ela segura. Quatro destas, uma por marcha, sempre nesta ordem.
     *
     * @param angulo  no aro
     * @param altura  comprimento da espira com carga cheia
     * @param raio    a espessura da espira
     * @param inclina inclinacao do eixo, em graus
     */
    public record Espira(float angulo, float altura, float raio, float inclina) {
    }

    /**
     * A coroa sem arquivo: nunca vale.
     */
    public static final CoroaFreeza NENHUMA = new CoroaFreeza(new JsonObject());


    // -- Ativacao ----------------------------------------------------------------------

    public final boolean ativo;
    /**
     * Desenhada sobre a aura.
     */
    public final boolean sobreAura;
    public final String osso;
    public final float cx, cy, cz;

    // -- Aro ----------------------------------------------------------------------------

    public final float aroRaio, aroAltura, aroEspessura, aroInclina;
    public final int aroLados;
    public final int corAro, corEngaste, corCristal, corCristalTom, corGema;
    public final int corArco, corDecreto;
    /**
     * Cor da espira segundo a zona: seguro, quente, critico.
     */
    public final int[] zonas;
    private final boolean temArquivo;

    // -- Espiras e efeitos --------------------------------------------------------------

    public final List<CoroaFreeza.Espira> espiras;
    public final float gemaRaio, gemaAngulo;
    public final int arcosVidaMin, arcosVidaMax, arcosSimultaneos;
    public final int decretoPeriodoMs;
    public final float decretoAltura;
    /**
     * Partes que a coroa substitui enquanto vale.
     */
    public final List<String> substitui;
    /**
     * Erros de leitura do arquivo, em PT-BR.
     */
    private final List<String> invalidos = new ArrayList<>();

    private CoroaFreeza(JsonObject j) {

        // Only a non-empty object counts as a file. NENHUMA is built from an empty object, so its
        // vale() is always false.
        this.temArquivo = j.size() > 0;
        this.ativo = VisualArquivos.bool(j, "ativo", true);
        this.sobreAura = VisualArquivos.bool(j, "sobreAura", true);
        this.osso = VisualArquivos.texto(j, "osso", "head");

        float[] c = VisualArquivos.vetor(j, "centro", 3, new float[]{0f, 2.1f, 0f});
        this.cx = c[0];
        this.cy = c[1];
        this.cz = c[2];

        JsonObject aro = VisualArquivos.obj(j, "aro");
        this.aroRaio = (float) VisualArquivos.num(aro, "raio", 0.40, 0.2, 0.8);
        this.aroAltura = (float) VisualArquivos.num(aro, "altura", 0.045, 0.01, 0.20);
        this.aroEspessura = (float) VisualArquivos.num(aro, "espessura", 0.022, 0.005, 0.1);
        // The first argument is the default, the next two are the allowed bounds, for example 12
        // degrees within -30..45.
        this.aroInclina = (float) VisualArquivos.num(aro, "inclina", 12.0, -30.0, 45.0);
        this.aroLados = (int) VisualArquivos.num(aro, "lados", 16, 8, 32);
        this.corAro = cor(aro, "cor", 0xBFA8FF);
        this.corEngaste = cor(j, "engaste", 0xCDBEFF);
        this.corCristal = cor(j, "cristal", 0xF1EBFF);
        this.corCristalTom = cor(j, "cristalTom", 0xA98BFF);

        // -- Gema: a pastilha cravada no aro --
        JsonObject gema = VisualArquivos.obj(j, "gema");
        this.gemaRaio = (float) VisualArquivos.num(gema, "raio", 0.055, 0.02, 0.15);
        this.gemaAngulo = (float) VisualArquivos.num(gema, "angulo", 0, -180, 180);
        this.corGema = cor(gema, "cor", 0x7A4FD0);

        int[] z = new int[]{0xD9CCFF, 0xA15CFF, 0xFF4A3A};
        if (j.has("zonas") && j.get("zonas").isJsonArray()) {
            JsonArray za = j.getAsJsonArray("zonas");
            // The file's list replaces the three defaults at whatever length it has. An entry that
            // fails to parse stays 0 and is logged, and an empty list gives zero zonas, which
            // validar() reports.
            z = new int[za.size()];
            for (int i = 0; i < z.length; i++) {
                try {
                    z[i] = Cor.hex(za.get(i).getAsString());
                } catch (RuntimeException e) {
                    invalidos.add("zona " + i + " inválida");
                }
            }
        }
        this.zonas = z;

        List<CoroaFreeza.Espira> sp = new ArrayList<>();
        if (j.has("espiras") && j.get("espiras").isJsonArray()) {
            for (var e : j.getAsJsonArray("espiras")) {
                // Entries that are not objects are skipped without a warning, so the count can
                // fall below ESPIRAS and vale() turns false.
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                sp.add(new CoroaFreeza.Espira(
                        (float) VisualArquivos.num(o, "angulo", 0, -180, 180),
                        (float) VisualArquivos.num(o, "altura", 0.35, 0.05, 1.0),
                        (float) VisualArquivos.num(o, "raio", 0.05, 0.01, 0.2),
                        (float) VisualArquivos.num(o, "inclina", 10, -45, 45)));
            }
        }
        this.espiras = Collections.unmodifiableList(sp);

        // -- Efeitos decorativos ------------------------------------------------------
        JsonObject arcos = VisualArquivos.obj(j, "arcos");
        this.corArco = cor(arcos, "cor", 0xE9D8FF);
        float[] vida = VisualArquivos.vetor(arcos, "vidaMs", 2, new float[]{100, 220});
        // Lifetimes are at least 40 ms, and the maximum never drops below the minimum. For
        // example, vidaMs [20, 10] gives min 40 and max 40.
        this.arcosVidaMin = Math.max(40, (int) vida[0]);
        this.arcosVidaMax = Math.max(arcosVidaMin, (int) vida[1]);
        this.arcosSimultaneos = (int) VisualArquivos.num(arcos, "simultaneos", 3, 0, 6);

        JsonObject dec = VisualArquivos.obj(j, "decreto");
        this.corDecreto = cor(dec, "cor", 0xF4EEFF);
        this.decretoPeriodoMs = (int) VisualArquivos.num(dec, "periodoMs", 800, 200, 4000);
        this.decretoAltura = (float) VisualArquivos.num(dec, "altura", 0.9, 0.3, 2.0);

        List<String> sub = new ArrayList<>();
        if (j.has("substitui") && j.get("substitui").isJsonArray()) {
            for (var e : j.getAsJsonArray("substitui")) {
                try {
                    sub.add(e.getAsString());
                } catch (RuntimeException ignored) {
                    invalidos.add("substitui: item inválido");
                }
            }
        }
        this.substitui = Collections.unmodifiableList(sub);
    }

    /**
     * Le a coroa; sem arquivo devolve {@link #NENHUMA}.
     */
    public static CoroaFreeza ler(JsonObject json) {
        // Both null and an empty object return the shared NENHUMA instance.
        return json == null || json.size() == 0 ? NENHUMA : new CoroaFreeza(json);
    }

    /**
     * Ligada E com as 4 espiras. O renderer nao desenha meia coroa.
     */
    public boolean vale() {
        // Exactly ESPIRAS espiras are required; five are rejected just like three.
        return temArquivo && ativo && espiras.size() == ESPIRAS;
    }

    /**
     * Esta parte e substituida enquanto a coroa vale.
     */
    public boolean substitui(String alvo) {
        // Parts are replaced only while the coroa is valid, so a broken coroa never hides the
        // parts it would stand in for.
        return vale() && alvo != null && substitui.contains(alvo);
    }

    private int cor(JsonObject j, String k, int d) {
        String s = VisualArquivos.texto(j, k, null);
        if (s == null) return d;
        try {
            return Cor.hex(s);
        } catch (IllegalArgumentException e) {
            invalidos.add("cor '" + k + "' inválida: " + s);
            return d;
        }
    }

    // =====================================================================================
    // Montagem da coroa
    // =====================================================================================

    /**
     * Estado do quadro: o que muda de tick para tick.
     */
    public static final class Quadro {
        /**
         * Energia de cada espira em 0..~1.08. Manda tamanho e forma.
         */
        public final float[] espira = new float[ESPIRAS];
        /**
         * Cor da zona atual: seguro, quente ou critico.
         */
        public int corZona = 0xB9AEE8;
        public float brilho = 0.45f;
        /**
         * 0..1: intensidade dos arcos criticos entre as espiras.
         */
        public float critico;
        /**
         * 0..1: intensidade do decreto. 0 = desligado.
         */
        public float decreto;
        /**
         * Tempo em segundos (cintila as faixas e move os arcos).
         */
        public double t;
        /**
         * Semente do acaso dos arcos.
         */
        public int semente;
    }

    /**
     * Buffer reutilizavel com os triangulos montados e o passe de cada um.
     */
    public static final class Saida {
        /**
         * Capacity is TRIS_MAX × 3 vertices × POR_VERTICE floats = 60 000 floats, with one pass
         * byte per triangle.
         */
        public final float[] v = new float[TRIS_MAX * POR_VERTICE * 3];
        public final byte[] passe = new byte[TRIS_MAX];
        public int tris;
    }

    /**
     * Monta aro, espiras, gema, arcos e decreto.
     */
    public void montar(CoroaFreeza.Quadro q, CoroaFreeza.Saida s) {
        // Resetting tris before the vale() check makes a coroa that is not valid hand back an
        // empty buffer, not the previous frame's triangles. Saida is reused across frames.
        s.tris = 0;
        if (!vale()) return;
        // The order sets priority under the TRIS_MAX cap: aro, then espiras, gema, arcos and
        // decreto. A full buffer drops the later parts, so moving a step changes what survives.
        aro(q, s);
        for (int i = 0; i < ESPIRAS; i++) espira(i, q, s);
        gema(q, s);
        if (q.critico > 0.01f) arcos(q, s);
        if (q.decreto > 0.01f) decreto(q, s);
    }

    /**
     * Angle 0 is the front, at (cx, cz - r). 90 degrees moves to +x: px = cx + r, pz = cz.
     */
    private float px(double ang, double raio) {
        return (float) (cx + raio * Math.sin(ang));
    }

    private float pz(double ang, double raio) {
        return (float) (cz - raio * Math.cos(ang));
    }

    private void aro(CoroaFreeza.Quadro q, CoroaFreeza.Saida s) {
        int n = aroLados;
        // O aro inclina abrindo a borda de cima para fora
        double tanKappa = Math.tan(Math.toRadians(aroInclina));
        float by0 = cy, by1 = cy + aroAltura;
        double yTop2 = by1;
        // The aro's alpha factor goes from 0.75 to 1.0 as brilho goes from 0 to 1.
        float aB = 0.75f + 0.25f * q.brilho;
        int topo = Cor.mix(corAro, q.corZona, 0.20);   // cor do aro, sutil na zona
        int topoBorda = Cor.mix(corAro, 0xFFFFFF, 0.55);   // clara o bastante p/ ler a borda
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
            double ai = aroRaio, ae = aroRaio + aroEspessura;
            // The brightness factor varies per segment between 0.88 and 1.06, and the inner side
            // uses 72% of it.
            float var = 0.88f + 0.18f * (float) Math.abs(Math.sin(i * 2.399));
            int tv = mul(topo, var), tvS = mul(topo, var * 0.72f);
            quad4(s, LUZ,
                    // lateral externa: base
                    px(a0, ae), by0, pz(a0, ae), px(a1, ae), by0, pz(a1, ae),
                    // lateral externa: topo, deslocado pela inclinacao
                    px(a1, ae + tanKappa * aroAltura), (float) yTop2, pz(a1, ae + tanKappa * aroAltura),
                    px(a0, ae + tanKappa * aroAltura), (float) yTop2, pz(a0, ae + tanKappa * aroAltura),
                    tv, tv, topoBorda, topoBorda,
                    0.78f * aB, 0.78f * aB, 0.92f * aB, 0.92f * aB);
            // lateral interna
            quad(s, LUZ, px(a1, ai), by0, pz(a1, ai), px(a0, ai), by0, pz(a0, ai),
                    px(a0, ai + tanKappa * aroAltura), (float) yTop2, pz(a0, ai + tanKappa * aroAltura),
                    px(a1, ai + tanKappa * aroAltura), (float) yTop2, pz(a1, ai + tanKappa * aroAltura),
                    tvS, 0.55f * aB);
            // face de cima
            quad(s, LUZ,
                    px(a0, ai + tanKappa * aroAltura), (float) yTop2, pz(a0, ai + tanKappa * aroAltura),
                    px(a0, ae + tanKappa * aroAltura), (float) yTop2, pz(a0, ae + tanKappa * aroAltura),
                    px(a1, ae + tanKappa * aroAltura), (float) yTop2, pz(a1, ae + tanKappa * aroAltura),
                    px(a1, ai + tanKappa * aroAltura), (float) yTop2, pz(a1, ai + tanKappa * aroAltura),
                    topoBorda, 0.9f * aB);
            // base
            quad(s, LUZ, px(a1, ai), by0, pz(a1, ai), px(a1, ae), by0, pz(a1, ae),
                    px(a0, ae), by0, pz(a0, ae), px(a0, ai), by0, pz(a0, ai), tvS, 0.5f * aB);
            // faixa clara na borda externa do topo, levemente acima dela
            float yFaixa = by1 + 0.002f;
            // This band runs from 0.006 inside to 0.016 outside the top outer edge and drops 0.008
            // on its outer side.
            quad(s, LUZ, px(a0, ae + tanKappa * aroAltura - 0.006), yFaixa, pz(a0, ae + tanKappa * aroAltura - 0.006),
                    px(a1, ae + tanKappa * aroAltura - 0.006), yFaixa, pz(a1, ae + tanKappa * aroAltura - 0.006),
                    px(a1, ae + tanKappa * aroAltura + 0.016), yFaixa - 0.008f, pz(a1, ae + tanKappa * aroAltura + 0.016),
                    px(a0, ae + tanKappa * aroAltura + 0.016), yFaixa - 0.008f, pz(a0, ae + tanKappa * aroAltura + 0.016),
                    Cor.mix(q.corZona, 0xFFFFFF, 0.20), 0.7f + 0.3f * q.brilho);
            // faixas de luz da zona saindo da face externa, a meia altura do aro
            float by = cy, by2 = cy + aroAltura;
            float my = (by + by2) * 0.5f;   // faixa a meia altura
            float hAlfa = 0.3f * aB;
            int hvz = q.corZona;
            // faixa horizontal, apagando para fora
            quad4(s, LUZ,
                    px(a0, ae + tanKappa * 0.5 * aroAltura), my, pz(a0, ae + tanKappa * 0.5 * aroAltura),
                    px(a1, ae + tanKappa * 0.5 * aroAltura), my, pz(a1, ae + tanKappa * 0.5 * aroAltura),
                    px(a1, ae + 0.075), my, pz(a1, ae + 0.075),
                    px(a0, ae + 0.075), my, pz(a0, ae + 0.075),
                    hvz, hvz, hvz, hvz,
                    hAlfa, hAlfa, 0f, 0f);
            // cortina vertical descendo da mesma linha, apagando para baixo
            quad4(s, LUZ,
                    px(a0, ae + tanKappa * 0.5 * aroAltura), my - 0.002f, pz(a0, ae + tanKappa * 0.5 * aroAltura),
                    px(a1, ae + tanKappa * 0.5 * aroAltura), my - 0.002f, pz(a1, ae + tanKappa * 0.5 * aroAltura),
                    px(a1, ae + tanKappa * 0.5 * aroAltura), my - 0.05f, pz(a1, ae + tanKappa * 0.5 * aroAltura),
                    px(a0, ae + tanKappa * 0.5 * aroAltura), my - 0.05f, pz(a0, ae + tanKappa * 0.5 * aroAltura),
                    hvz, hvz, hvz, hvz,
                    hAlfa * 0.8f, hAlfa * 0.8f, 0f, 0f);
        }
        // oito estrelinhas de luz fixas em volta do aro
        for (int i = 0; i < 8; i++) {
            // The eight stars are placed at 22.5 + 45k degrees, halfway between the 45-degree
            // marks.
            double ang = Math.toRadians(22.5 + i * 45);
            double raioE = aroRaio + aroEspessura + tanKappa * 0.5 * aroAltura + 0.004;
            float ex = px(ang, raioE), ey = cy + aroAltura * 0.55f, ez = pz(ang, raioE);
            int branco = 0xFFFFFF;
            estrela(s, ex, ey, ez, 0.016f, branco, 0.85f * aB);
        }
        // engaste de cada espira: um prisma hexagonal baixo sobre o aro
        for (var ex : espiras) {
            double ang = Math.toRadians(ex.angulo);
            // The radius is the middle of the rim thickness plus the full slant of the top edge.
            // espira() and ponta() use the same formula, so the engaste stays under its espira.
            double raioE = aroRaio + aroEspessura * 0.5 + tanKappa * aroAltura;
            float bx2 = px(ang, raioE), by2 = cy + aroAltura, bz2 = pz(ang, raioE);
            // The hexagon uses the configured espira radius, not the charge-scaled one, so the
            // engaste does not change size with charge.
            float rs = ex.raio * 1.250f;
            float espA = 0.045f;   // altura do engaste
            for (int g = 0; g < 6; g++) {
                double g0 = Math.PI * g / 3.0, g1 = Math.PI * (g + 1) / 3.0;
                float gx0 = bx2 + (float) (rs * Math.cos(g0)), gz0 = bz2 + (float) (rs * Math.sin(g0));
                float gx1 = bx2 + (float) (rs * Math.cos(g1)), gz1 = bz2 + (float) (rs * Math.sin(g1));
                int gc = mul(Cor.mix(corEngaste, q.corZona, 0.25), 0.86f + 0.20f * (float) Math.abs(Math.cos(g0 + 0.6)));
                // lado do engaste
                quad4(s, LUZ, gx0, by2, gz0, gx1, by2, gz1, gx1, by2 + espA, gz1, gx0, by2 + espA, gz0,
                        gc, gc, Cor.mix(gc, 0xFFFFFF, 0.3), Cor.mix(gc, 0xFFFFFF, 0.3),
                        0.7f * aB, 0.7f * aB, 0.85f * aB, 0.85f * aB);
                // face de CIMA (convergente pro centro)
                tri(s, LUZ, bx2, by2 + espA, bz2, gx1, by2 + espA, gz1, gx0, by2 + espA, gz0,
                        Cor.mix(corEngaste, 0xFFFFFF, 0.4), 0.85f * aB, 0.85f * aB, 0.85f * aB);
            }
        }
    }

    // =====================================================================================
    // Espiras
    // =====================================================================================

    /**
     * Uma espira: halo difuso, nucleo claro e o cristal facetado, com brilho na ponta e luz na base.
     */
    private void espira(int i, CoroaFreeza.Quadro q, CoroaFreeza.Saida s) {
        CoroaFreeza.Espira esp = espiras.get(i);
        double ang = Math.toRadians(esp.angulo);
        double tanKappa = Math.tan(Math.toRadians(aroInclina));
        double raioE = aroRaio + aroEspessura * 0.5 + tanKappa * aroAltura;
        float bx2 = px(ang, raioE);
        // The extra 0.045 equals espA, the engaste height in aro(), so the espira starts on top of
        // its engaste. ponta() repeats this offset, so all three must change together.
        float by2 = cy + aroAltura +0.045f;
        float bz2 = pz(ang, raioE);

        // Charge is clamped to 0..1.08. Values above 1 make the espira a little longer but no
        // thicker.
        float nrg = Math.min(1.08f, Math.max(0, q.espira[i]));
        // eixo da espira, inclinado para fora do aro
        double ti = Math.toRadians(esp.inclina);
        // This is the unit axis: it tilts by inclina from vertical toward the outward direction
        // (sin ang, -cos ang) used by px/pz. Its length is sin²+cos² = 1.
        double ux = Math.sin(ang) * Math.sin(ti);
        double uy = Math.cos(ti);
        double uz = -Math.cos(ang) * Math.sin(ti);
        // o comprimento cresce com a carga; o raio varia pouco
        float compI = esp.altura * (0.16f + 0.84f * nrg);
        // The radius goes from 80% to 100% and stops growing past nrg 1.
        float raioI = esp.raio * (0.8f + 0.2f * Math.min(1f, nrg));
        // abaixo de meia carga a espira fica fria: mais apagada e puxada para o acinzentado
        boolean frio = nrg < 0.5f;
        float luz = frio ? 0.55f : 1f;
        float es = luz * (0.7f + 0.3f * q.brilho);
        int pV = frio ? Cor.mix(q.corZona, 0x8A80B0, 0.45) : q.corZona;

        // halo difuso em volta do cristal
        cristal(s, bx2, by2, bz2, ux, uy, uz, raioI * 1.90f, compI * 1.12f, ang,
                pV, pV, 0.12f * es, 0.18f * es, false, false);
        // nucleo claro e fino, girado meia faceta
        cristal(s, bx2, by2, bz2, ux, uy, uz, raioI * 0.50f, compI * 0.90f, ang + 0.5, pV,
                Cor.mix(pV, 0xFFFFFF, 0.5), 0.85f * es, 0.95f * es, false, false);
        // o cristal: 6 faces em dois tons, com arestas claras
        cristal(s, bx2, by2, bz2, ux, uy, uz, raioI, compI, ang,
                Cor.mix(corCristalTom, pV, 0.35), corCristal, 0.60f * es, 0.74f * es, true, true);
        // linha clara da base ate a ponta
        float topoX = (float) (bx2 + ux * compI), topoY = (float) (by2 + uy * compI), topoZ = (float) (bz2 + uz * compI);
        int pontaC = Cor.mix(pV, 0xFFFFFF, 0.7);
        linha(s, bx2, by2 + 0.004f, bz2, topoX, topoY, topoZ, 0.006f, pontaC, 0.8f * es);
        // brilho pulsante na ponta quando a espira esta carregada
        if (!frio) {
            // The pulse scales brightness between 0.5 and 1, with each espira shifted by 1.7 rad.
            float steady = (float) (0.75 + 0.25 * Math.sin(q.t * 2.6 + i * 1.7));
            float pf = Math.min(1f, nrg);
            float ps = 0.050f * pf;   // tamanho da estrela (cresce c/ a carga)
            estrela(s, topoX, topoY + 0.006f, topoZ, ps, 0xFFFFFF, 0.95f * steady * es);
        }
        // disco de luz da zona na base, apagando para fora
        float wr = esp.raio * 2.80f;
        float ba = (frio ? 0.3f : 0.6f) * (0.6f + 0.4f * q.brilho);
        for (int k = 0; k < 6; k++) {
            double g0 = Math.PI * k / 3.0, g1 = Math.PI * (k + 1) / 3.0;
            tri(s, LUZ, bx2, by2 + 0.002f, bz2,
                    bx2 + (float) (wr * Math.cos(g0)), by2 + 0.002f, bz2 + (float) (wr * Math.sin(g0)),
                    bx2 + (float) (wr * Math.cos(g1)), by2 + 0.002f, bz2 + (float) (wr * Math.sin(g1)),
                    q.corZona, ba, 0f, 0f);
        }
    }

    /**
     * Um cristal de 6 faces ao longo do eixo {@code u}: corpo, ponta em cunha e, opcionalmente,
     * faces em dois tons ({@code garra}) e arestas claras.
     */
    private void cristal(CoroaFreeza.Saida s, float ox, float oy, float oz,
                         double ux, double uy, double uz, float raio, float comp, double ang,
                         int pontaCor, int baseCor, float alfaPonta, float alfaBase,
                         boolean garra, boolean arestas) {
        // base u (perpendicular, gira com ang) e v = u cruz eixo
        double dot = Math.cos(ang) * ux + 0 * uy + Math.sin(ang) * uz;
        double ax = Math.cos(ang) - ux * dot, ay = -uy * dot, az = Math.sin(ang) - uz * dot;
        double L = Math.max(1e-9, Math.sqrt(ax * ax + ay * ay + az * az));
        ax /= L;
        ay /= L;
        az /= L;
        // v = u × a completes the frame, so each ring point is cos·a + sin·v around the axis.
        double vx = uy * az - uz * ay, vy = uz * ax - ux * az, vz = ux * ay - uy * ax;
        // raioMid is a distance along the axis: the body reaches 72% of the length, then the wedge
        // closes to the tip. The ring there keeps 90% of the base radius.
        float raioMid = comp * 0.72f, raioTop = raio * 0.90f;
        float tx = (float) (ox + ux * comp), ty = (float) (oy + uy * comp), tz = (float) (oz + uz * comp);
        int n = 6;  // seis faces
        for (int k = 0; k < n; k++) {
            double a0 = 2 * Math.PI * k / n, a1 = 2 * Math.PI * (k + 1) / n;
            double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
            float p0x = (float) (ox + (c0 * ax + s0 * vx) * raio), p0y = (float) (oy + (c0 * ay + s0 * vy) * raio),
                    p0z = (float) (oz + (c0 * az + s0 * vz) * raio);
            float p1x = (float) (ox + (c1 * ax + s1 * vx) * raio), p1y = (float) (oy + (c1 * ay + s1 * vy) * raio),
                    p1z = (float) (oz + (c1 * az + s1 * vz) * raio);
            float m1x = (float) (ox + ux * raioMid + (c1 * ax + s1 * vx) * raioTop), m1y = (float) (oy + uy * raioMid + (c1 * ay + s1 * vy) * raioTop),
                    m1z = (float) (oz + uz * raioMid + (c1 * az + s1 * vz) * raioTop);
            float m0x = (float) (ox + ux * raioMid + (c0 * ax + s0 * vx) * raioTop), m0y = (float) (oy + uy * raioMid + (c0 * ay + s0 * vy) * raioTop),
                    m0z = (float) (oz + uz * raioMid + (c0 * az + s0 * vz) * raioTop);
            int cP, cB, cE;
            if (garra) {
                // DOIS TONS alternados por face, com a ponta esbranquicada
                boolean fonce = (k % 2) == 1;
                cP = fonce ? Cor.mix(baseCor, pontaCor, 0.35) : pontaCor;
                cB = fonce ? Cor.mix(baseCor, pontaCor, 0.22) : Cor.mix(pontaCor, baseCor, 0.45);
                cE = Cor.mix(baseCor, 0xFFFFFF, 0.4);
            } else {
                cP = pontaCor;
                cB = Cor.mix(pontaCor, baseCor, 0.6);
                cE = baseCor;
            }
            // aP lies 72% of the way from alfaPonta to alfaBase. For example, 0.60 and 0.74 give
            // 0.7008.
            float aP = alfaPonta + (alfaBase - alfaPonta) * 0.72f, aB = alfaBase;
            // corpo
            quad4(s, LUZ, p0x, p0y, p0z, p1x, p1y, p1z, m1x, m1y, m1z, m0x, m0y, m0z,
                    cP, cP, cB, cB, alfaPonta, alfaPonta, aP, aP);
            // ponta da cunha (cone ate o vertice)
            tri3(s, LUZ, m0x, m0y, m0z, cB, aP, m1x, m1y, m1z, cB, aP, tx, ty, tz, cE, aB);
            // arestas claras da base ao meio e do meio a ponta
            if (arestas) {
                int tone = Cor.mix(baseCor, 0xFFFFFF, 0.5);
                // Dividing by 0.7 can push alpha above 1; linha clamps it to 1.
                linha(s, p0x, p0y, p0z, m0x, m0y, m0z, 0.0045f, tone, 0.85f * aB / 0.7f);
                linha(s, m0x, m0y, m0z, tx, ty, tz, 0.0040f, tone, 0.90f * aB / 0.7f);
            }
        }
    }

    /**
     * Segmento como barra de 2 faces cruzadas: um plano so some de lado; duas cruzadas
     * leem de qualquer angulo.
     */
    private void linha(CoroaFreeza.Saida s, float ax, float ay, float az, float bx, float by, float bz,
                       float w, int cor, float alfa) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double L = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Segments shorter than 1e-6 produce nothing.
        if (L < 1e-6) return;
        double nx = dx / L, ny = dy / L, nz = dz / L;
        // The reference vector is Y unless the segment is nearly vertical, then X, so the cross
        // product never collapses.
        double rx = Math.abs(ny) < 0.9 ? 0 : 1, ry = Math.abs(ny) < 0.9 ? 1 : 0, rz = 0;
        double sx = ny * rz - nz * ry, sy = nz * rx - nx * rz, sz = nx * ry - ny * rx;
        double sL = Math.max(1e-9, Math.sqrt(sx * sx + sy * sy + sz * sz));
        sx /= sL;
        sy /= sL;
        sz /= sL;
        // The second width vector is perpendicular to both the segment and the first, giving the
        // two crossed planes.
        double tzx = ny * sz - nz * sy, tzy = nz * sx - nx * sz, tzz = nx * sy - ny * sx;
        float a = Math.min(1f, alfa);
        for (int k = 0; k < 2; k++) {
            float ux = (float) ((k == 0 ? sx : tzx) * w), uy = (float) ((k == 0 ? sy : tzy) * w),
                    uz = (float) ((k == 0 ? sz : tzz) * w);
            quad(s, LUZ, ax - ux, ay - uy, az - uz, bx - ux, by - uy, bz - uz,
                    bx + ux, by + uy, bz + uz, ax + ux, ay + uy, az + uz, cor, a);
        }
    }

    /**
     * Estrela de luz: 6 losangos finos ao longo dos 3 eixos, apagando nas pontas.
     */
    private void estrela(CoroaFreeza.Saida s, float x, float y, float z, float raio, int cor, float alfa) {
        // Stars that are tiny or nearly transparent are skipped. A charged espira has nrg ≥ 0.5,
        // so its tip star is at least 0.025.
        if (raio <= 0.0001f || alfa <= 0.01f) return;
        // The vertical arms are 1.4 times longer than the horizontal ones. All arms are 16% of the
        // radius wide.
        float a = Math.min(1f, alfa), r = raio * 1.4f, t = raio * 0.16f;
        losango(s, x, y, z, raio, 0, 0, 0, t, 0, cor, a);
        losango(s, x, y, z, raio, 0, 0, 0, 0, t, cor, a);
        losango(s, x, y, z, 0, r, 0, t, 0, 0, cor, a);
        losango(s, x, y, z, 0, r, 0, 0, 0, t, cor, a);
        losango(s, x, y, z, 0, 0, raio, t, 0, 0, cor, a);
        losango(s, x, y, z, 0, 0, raio, 0, t, 0, cor, a);
    }

    /**
     * Losango de centro {@code c}, pontas em +-u (apagadas) e laterais em +-v (acesas).
     */
    private static void losango(CoroaFreeza.Saida s, float cx, float cy, float cz,
                                float ux, float uy, float uz, float vx, float vy, float vz, int cor, float alfa) {
        // Alpha is 0 at the ±u tips and full at the ±v sides, so every arm fades toward its ends.
        quad4(s, LUZ, cx - ux, cy - uy, cz - uz, cx + vx, cy + vy, cz + vz,
                cx + ux, cy + uy, cz + uz, cx - vx, cy - vy, cz - vz,
                cor, cor, cor, cor, 0f, alfa, 0f, alfa);
    }

    // -- a GEMA: pastilha cravada na face externa do aro ------------------------------

    /**
     * A gema: octaedro achatado, com faces alternando claro e escuro.
     */
    private void gema(CoroaFreeza.Quadro q, CoroaFreeza.Saida s) {
        double ang = Math.toRadians(gemaAngulo);
        // a gema fica encostada na face externa do aro, a meia altura
        double tk = Math.tan(Math.toRadians(aroInclina));
        // The gem centre sits 0.55 gemaRaio outside the outer face, measured at half height, where
        // the face has moved out by half the slant.
        double raioC = aroRaio + aroEspessura + tk * 0.5 * aroAltura + gemaRaio * 0.55;
        float gx = px(ang, raioC), gy = cy + aroAltura * 0.5f, gz = pz(ang, raioC);
        float r = gemaRaio * 1.45f, r2 = gemaRaio;
        // base alinhada ao aro no angulo da gema
        float bx1 = (float) (Math.cos(ang) * r2), bz1 = (float) (Math.sin(ang) * r2);
        // The second base axis is only 60% of the first, which flattens the octahedron. The
        // vertical points reach 1.45 gemaRaio.
        float bx2 = (float) (Math.sin(ang) * r2 * 0.6), bz2 = (float) (-Math.cos(ang) * r2 * 0.6); // eixo achatado
        // faces alternando mais claro e mais escuro
        int claro = Cor.mix(corGema, 0xFFFFFF, 0.45), escuro = mul(corGema, 0.80f);
        float fa = 0.90f;
        for (int i = 0; i < 4; i++) {
            // j wraps from 3 back to 0, which closes the ring of four base edges.
            int j = (i + 1) % 4;
            float b0x = i == 0 ? bx1 : i == 1 ? bx2 : i == 2 ? -bx1 : -bx2,
                    b0z = i == 0 ? bz1 : i == 1 ? bz2 : i == 2 ? -bz1 : -bz2;
            float b1x = j == 0 ? bx1 : j == 1 ? bx2 : j == 2 ? -bx1 : -bx2,
                    b1z = j == 0 ? bz1 : j == 1 ? bz2 : j == 2 ? -bz1 : -bz2;
            tri(s, LUZ, gx + b0x, gy, gz + b0z, gx + b1x, gy, gz + b1z, gx, gy + r, gz,
                    i % 2 == 0 ? claro : corGema, fa, fa, fa);
            // The lower triangle lists its base vertices in reverse order, so its face normal
            // points away from the upper one.
            tri(s, LUZ, gx + b1x, gy, gz + b1z, gx + b0x, gy, gz + b0z, gx, gy - r, gz,
                    i % 2 == 0 ? corGema : escuro, fa, fa, fa);
        }
    }

    // =====================================================================================
    // Os efeitos: arcos criticos e o decreto
    // =====================================================================================

    /**
     * Multiplica os canais de uma cor por um escalar.
     */
    static int mul(int cor, float k) {
        return Cor.rgb(Math.round(Cor.r(cor) * k), Math.round(Cor.g(cor) * k), Math.round(Cor.b(cor) * k));
    }

    /**
     * A PONTA da espira {@code i} no mundo, de onde sai o arco critico.
     * {@code out[3]}. Usa a mesma carga e a mesma base da espira.
     */
    void ponta(int i, CoroaFreeza.Quadro q, float[] out) {
        // This repeats the base, axis and length math of espira(), so the arcs start exactly at
        // the drawn tips. Any change there must be mirrored here.
        CoroaFreeza.Espira esp = espiras.get(i);
        double ang = Math.toRadians(esp.angulo), tk = Math.tan(Math.toRadians(aroInclina));
        double raioE = aroRaio + aroEspessura * 0.5 + tk * aroAltura;
        double ti = Math.toRadians(esp.inclina);
        float nrg = Math.min(1.08f, Math.max(0, q.espira[i]));
        float compI = esp.altura * (0.16f + 0.84f * nrg);
        out[0] = (float) (px(ang, raioE) + Math.sin(ang) * Math.sin(ti) * compI);
        out[1] = (float) (cy + aroAltura +0.045f + Math.cos(ti) * compI);
        out[2] = (float) (pz(ang, raioE) - Math.cos(ang) * Math.sin(ti) * compI);
    }

    // Buffers de rascunho reutilizados pelos arcos, sem alocar por quadro.
    private final float[] pa = new float[3], pb = new float[3];
    private final float[] raioP = new float[18];

    /**
     * Arcos criticos: relampagos entre as PONTAS das espiras, ou da ponta ao aro. Cada um
     * vive um tempo sorteado entre {@code arcosVidaMin} e {@code arcosVidaMax}, nasce forte
     * e apaga ate o fim da vida.
     */
    private void arcos(CoroaFreeza.Quadro q, CoroaFreeza.Saida s) {
        long agora = (long) (q.t * 1000.0);
        for (int k = 0; k < arcosSimultaneos; k++) {
            // cada arco tem seu ciclo; a vida e sorteada por ciclo e fica estavel enquanto ele vive
            long vidaLocal = arcosVidaMax + k * 40L;   // janela do ciclo
            // floorDiv keeps the cycle index correct even if the time is negative.
            long indice = Math.floorDiv(agora + k * 97L, vidaLocal);
            // Only the lifetime draw uses q.semente. The choice of source and target espira
            // depends on the cycle index and slot alone.
            double sortSorteio = acaso(indice, k * 13 + q.semente);
            double sortA = acaso(indice, k * 29 + 7), sortB = acaso(indice, k * 41 + 3);
            // The lifetime falls in [arcosVidaMin, arcosVidaMax), and the cycle is always at least
            // arcosVidaMax long. The arc therefore fits inside its cycle, and the rest of the
            // cycle is a dark gap.
            long vidaSorteada = arcosVidaMin + (long) (sortSorteio * (arcosVidaMax - arcosVidaMin));
            long decorrido = agora + k * 97L - indice * vidaLocal;  // idade DENTRO do ciclo
            if (decorrido > vidaSorteada) continue;   // entre arcos: nada
            // origem: a ponta de uma espira sorteada
            int ia = (int) (sortA * 3.999);
            ponta(ia, q, pa);
            // About 70% of arcs jump to the next espira. The last espira (index 3) never has a
            // next one, so its arcs always go to the aro.
            int ib = sortB < 0.7 && ia < 3 ? ia + 1 : ia;
            // destino: a ponta vizinha ou, senao, o aro um pouco ao lado
            if (ib != ia) ponta(ib, q, pb);
            else {
                // The aro target sits 18 degrees past the espira, at aroRaio + 0.03 and at the
                // height of the aro top, with no slant offset.
                double beta = Math.toRadians(espiras.get(ia).angulo + 18);
                pb[0] = px(beta, aroRaio + 0.03);
                pb[1] = cy + aroAltura;
                pb[2] = pz(beta, aroRaio + 0.03);
            }
            // forca do arco: apaga linearmente ao longo da vida, escalada pelo critico
            float env = (float) (1.0 - (double) decorrido / vidaSorteada);
            float fArco = env * q.critico;
            // The seed depends only on the cycle and the slot, so an arc keeps the same zigzag for
            // its whole life and changes shape only in the next cycle.
            raio(s, pa, pb, indice * 31L + k, fArco);
        }
    }

    /**
     * Um relampago de A ate B: 6 pontos, os internos deslocados ao acaso e todo o
     * caminho levemente arqueado para cima.
     *
     * @param fArco intensidade do arco
     */
    private void raio(CoroaFreeza.Saida s, float[] a, float[] b, long seed, float fArco) {
        int N = 6;
        float[] pts = raioP;
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        double L = Math.max(1e-6, Math.sqrt(dx * dx + dy * dy + dz * dz));
        for (int k = 0; k < N; k++) {
            // The end points stay fixed on A and B. Inner points move by up to ±8% of the length
            // on each axis.
            double t = (double) k / (N - 1);
            double jit = (k == 0 || k == N - 1) ? 0.0 : L * 0.16;   // pontas fixas
            pts[k * 3] = (float) (a[0] + dx * t + (acaso(seed, k * 3) - 0.5) * jit);
            pts[k * 3 + 1] = (float) (a[1] + dy * t + (acaso(seed, k * 3 + 1) - 0.5) * jit
                    + Math.sin(t * Math.PI) * L * 0.12);   // leve arco para cima
            pts[k * 3 + 2] = (float) (a[2] + dz * t + (acaso(seed, k * 3 + 2) - 0.5) * jit);
        }
        // LARGURA CONSTANTE
        float w = 0.012f;
        int claro = Cor.mix(corArco, 0xFFFFFF, 0.6);
        for (int k = 0; k + 1 < N; k++) {
            float px0 = pts[k * 3], py0 = pts[k * 3 + 1], pz0 = pts[k * 3 + 2];
            float px1 = pts[k * 3 + 3], py1 = pts[k * 3 + 4], pz1 = pts[k * 3 + 5];
            // 2 fitas (horizontal + vertical), do centro (claro) para fora (cor do arco)
            double rdx = px1 - px0, rdz = pz1 - pz0;
            // The side direction uses only the horizontal part of the segment. A vertical segment
            // leaves this ribbon with almost no width, and the vertical ribbon carries it.
            double rL = Math.max(1e-6, Math.hypot(rdx, rdz));
            fita(s, px0, py0, pz0, px1, py1, pz1,
                    (float) (-rdz / rL * w), 0f, (float) (rdx / rL * w), claro, corArco, fArco);
            fita(s, px0, py0, pz0, px1, py1, pz1,
                    0f, w, 0f, claro, corArco, fArco);
        }
    }

    /**
     * Uma fita entre 2 pontos, aberta para os dois lados na direcao {@code vx,vy,vz}
     * (2,5 vezes). O centro tem o alfa {@code fArco} e a borda apaga.
     */
    private void fita(CoroaFreeza.Saida s, float ax, float ay, float az, float bx, float by, float bz,
                      float vx, float vy, float vz, int centroCor, int bordaCor, float fArco) {
        float nw = 2.5f;
        // Two quads spread to -v and +v, each 2.5 times the given vector wide, fading to alpha 0
        // at the edge.
        for (int s2 = -1; s2 <= 1; s2 += 2) {
            float f = nw * s2;
            quad4(s, LUZ, ax, ay, az, bx, by, bz, bx + vx * f, by + vy * f, bz + vz * f, ax + vx * f, ay + vy * f, az + vz * f,
                    centroCor, centroCor, bordaCor, bordaCor, fArco, fArco, 0f, 0f);
        }
    }

    /**
     * O decreto: uma cruz de luz acima da coroa e um anel que desce e se abre ate o aro,
     * repetindo a cada {@code decretoPeriodoMs}.
     */
    private void decreto(CoroaFreeza.Quadro q, CoroaFreeza.Saida s) {
        float top = cy + aroAltura + decretoAltura;
        float bot = cy + aroAltura;
        // The flicker has a 0.45 s period and scales brightness between 0.5 and 1.
        float flick = (float) (0.75 + 0.25 * Math.sin(q.t * 2 * Math.PI / 0.45));
        float toho = q.decreto * flick * 0.85f;
        float w = 0.024f;
        // haste vertical e travessa da cruz, cada uma em 2 fitas cruzadas
        int grade = Cor.mix(corDecreto, 0xFFFFFF, 0.35);
        // The cross starts 0.28 above the top of the aro.
        float gyLo = bot + 0.28f;
        fita(s, cx, gyLo, cz, cx, top, cz, w, 0f, 0f, grade, corDecreto, toho);
        fita(s, cx, gyLo, cz, cx, top, cz, 0f, 0f, w, grade, corDecreto, toho);
        float yMid = bot + decretoAltura * 0.62f;
        float gw = 0.20f;
        fita(s, cx - gw, yMid, cz, cx + gw, yMid, cz, 0f, w, 0f, grade, corDecreto, toho);
        fita(s, cx - gw, yMid, cz, cx + gw, yMid, cz, 0f, 0f, w, grade, corDecreto, toho);
        // ANEL unico: desce da travessa ate o aro, abrindo e apagando ao longo do periodo
        double p = (q.t * 1000) % decretoPeriodoMs;
        p /= decretoPeriodoMs;
        // The ring drops from the crossbar to 0.12 below the aro top. Its radius grows from 0.12
        // to 1.9 aroRaio, which is 0.76 with the default 0.40.
        float yA = (float) (yMid + (bot - 0.12f - yMid) * p);
        float rA = (float) (0.12 + (aroRaio * 1.9 - 0.12) * p);
        float anelW = 0.050f;
        // Alpha reaches 0 at the end of each period, so the jump back to the start is not seen.
        float aA = (float) (q.decreto * (1 - p) * 0.75);
        int steps = 20;
        for (int i = 0; i < steps; i++) {
            double a0 = 2 * Math.PI * i / steps, a1 = 2 * Math.PI * (i + 1) / steps;
            quad4(s, LUZ,
                    px(a0, rA), yA, pz(a0, rA), px(a1, rA), yA, pz(a1, rA),
                    px(a1, rA + anelW), yA, pz(a1, rA + anelW), px(a0, rA + anelW), yA, pz(a0, rA + anelW),
                    grade, grade, corDecreto, corDecreto, aA, aA, 0f, 0f);
            // This second band fades inward from rA, with its vertices in reverse order. Since rA
            // ≥ 0.12 exceeds anelW, the inner edge never crosses the centre.
            quad4(s, LUZ,
                    px(a1, rA), yA, pz(a1, rA), px(a0, rA), yA, pz(a0, rA),
                    px(a0, rA - anelW), yA, pz(a0, rA - anelW), px(a1, rA - anelW), yA, pz(a1, rA - anelW),
                    grade, grade, corDecreto, corDecreto, aA, aA, 0f, 0f);
        }
    }

    // =====================================================================================
    // Geometria base: triangulos com normal por face
    // =====================================================================================

    /**
     * Hash de 2 entradas em [0,1), sem alocar.
     */
    static double acaso(double a, double b) {
        // The result is the fractional part of a weighted sum of the inputs, so it is always in
        // [0,1), even for negative inputs.
        double x = a * 0.7548776662 + b * 0.5698402910;
        return x - Math.floor(x);
    }

    // -- quad (4 vertices -> 2 triangulos) e triangulo cru + normal ----

    private static void quad(CoroaFreeza.Saida s, byte passe, float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3, int cor, float alfa) {
        quad4(s, passe, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, cor, cor, cor, cor, alfa, alfa, alfa, alfa);
    }

    private static void quad4(CoroaFreeza.Saida s, byte passe,
                              float x0, float y0, float z0, float x1, float y1, float z1,
                              float x2, float y2, float z2, float x3, float y3, float z3,
                              int c0, int c1, int c2, int c3, float a0, float a1, float a2, float a3) {
        tri3(s, passe, x0, y0, z0, c0, a0, x1, y1, z1, c1, a1, x2, y2, z2, c2, a2);
        tri3(s, passe, x0, y0, z0, c0, a0, x2, y2, z2, c2, a2, x3, y3, z3, c3, a3);
    }

    private static void tri(CoroaFreeza.Saida s, byte passe,
                            float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2,
                            int cor, float a0, float a1, float a2) {
        tri3(s, passe, x0, y0, z0, cor, a0, x1, y1, z1, cor, a1, x2, y2, z2, cor, a2);
    }

    private static void tri3(CoroaFreeza.Saida s, byte passe,
                             float x0, float y0, float z0, int c0, float a0,
                             float x1, float y1, float z1, int c1, float a1,
                             float x2, float y2, float z2, int c2, float a2) {
        // Once the buffer holds TRIS_MAX triangles, every further triangle is dropped silently, so
        // tris never exceeds TRIS_MAX. Whatever montar draws last is what gets cut first.
        if (s.tris >= TRIS_MAX) return;
        // normal da face; triangulo degenerado aponta para cima
        float ux = x1 - x0, uy = y1 - y0, uz = z1 - z0, vx = x2 - x0, vy = y2 - y0, vz = z2 - z0;
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float ln = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A triangle with no area gets the normal (0,1,0), so no NaN reaches the buffer.
        if (ln < 1e-12f) {
            nx = 0;
            ny = 1;
            nz = 0;
        } else {
            nx /= ln;
            ny /= ln;
            nz /= ln;
        }

        // Each triangle takes 3 vertices of POR_VERTICE floats. Triangle n starts at n * 30.
        int o = s.tris * 3 * POR_VERTICE;
        vert(s.v, o, x0, y0, z0, c0, a0, nx, ny, nz);
        vert(s.v, o + POR_VERTICE, x1, y1, z1, c1, a1, nx, ny, nz);
        vert(s.v, o + 2 * POR_VERTICE, x2, y2, z2, c2, a2, nx, ny, nz);
        s.passe[s.tris] = passe;
        s.tris++;
    }

    private static void vert(float[] v, int o, float x, float y, float z, int cor, float alfa, float nx, float ny, float nz) {
        v[o] = x;
        v[o + 1] = y;
        v[o + 2] = z;
        // The colour is read as 0xRRGGBB; bits above 24 are ignored. Alpha is clamped to 0..1
        // separately.
        v[o + 3] = ((cor >> 16) & 0xFF) / 255f;
        v[o + 4] = ((cor >> 8) & 0xFF) / 255f;
        v[o + 5] = (cor & 0xFF) / 255f;
        v[o + 6] = Math.max(0f, Math.min(1f, alfa));
        v[o + 7] = nx;
        v[o + 8] = ny;
        v[o + 9] = nz;
    }

    /**
     * Avisos em PT-BR sobre a configuracao da coroa.
     */
    public List<String> validar() {
        // Read errors are reported even without a file. The structural checks below run only when
        // a file exists.
        List<String> car = new ArrayList<>();
        String nome = RACA + "/coroa";
        for (String i : invalidos) car.add(nome + ": " + i);
        if (!temArquivo) return car;

        if (espiras.size() != ESPIRAS)
            car.add(nome + ": " + espiras.size() + " espiras (a coroa tem 4: uma por marcha)");
        if (zonas.length != 3) car.add(nome + ": " + zonas.length + " zonas (seguro, quente, crítico)");
        for (int c : new int[]{corAro, corEngaste, corCristal, corGema, corArco, corDecreto})
            if (Cor.dourado(c))
                car.add(nome + ": " + Cor.hex(c) + " é DOURADO (o Clã Freeza não usa ouro)");
        for (int c : zonas)
            if (Cor.dourado(c)) car.add(nome + ": a zona " + Cor.hex(c) + " é DOURADA");
        for (int c : new int[]{corAro, corEngaste, corCristal, corGema, corArco, corDecreto})
            if (Cor.azulCiano(c))
                car.add(nome + ": " + Cor.hex(c) + " é AZUL-CIANO (reservado à 2ª forma divina)");
        // as espiras devem vir em ordem crescente de angulo
        for (int i = 1; i < espiras.size(); i++)
            if (espiras.get(i).angulo <= espiras.get(i - 1).angulo)
                car.add(nome + ": as espiras em ordem de ângulo (da esquerda para a direita)");
        // Every espira must stay within ±90 degrees of the front.
        for (var e : espiras)
            if (Math.abs(e.angulo) > 90)
                car.add(nome + ": a espira em " + e.angulo + "° (a tiara é a metade da frente)");
        return car;
    }
}
