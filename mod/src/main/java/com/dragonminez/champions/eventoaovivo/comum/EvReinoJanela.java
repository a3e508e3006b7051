package com.dragonminez.champions.eventoaovivo.comum;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.motor.TfBase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A praça do reino vista por uma janela: fundo noturno, laje de blocos amostrada do JSON
 * do build e as lanternas acesas por cima.
 */
public final class EvReinoJanela {
    /** O mapa bruto do build, lido como recurso. */
    static final String BUILD = "/assets/dragonminez/evento_ao_vivo/halloween_2026/praca_lanternas.json";

    private EvReinoJanela() {}

    static final double[] NOITE = {0.07, 0.035, 0.15};
    static final double[] NOITE_MEIO = {0.20, 0.10, 0.30};
    static final double[] QUENTE = {1.0, 0.70, 0.28};
    static final double[] ALMA = {0.45, 0.95, 1.0};
    static final double[] ESTRELA = {0.85, 0.80, 1.0};
    /** tamanho da célula da laje em blocos: 2 na qualidade alta, 3 nas demais. */
    static final int CELULA_FINA = 2, CELULA = 3;

    /** uma célula da laje: centro em blocos + a cor já escurecida para a noite. */
    record Celula(double x, double z, double[] cor) {}
    /** um ponto de luz (centro do bloco): alma = luz fria, forte = não é vela. */
    record Luz(double x, double z, boolean alma, boolean forte) {}
    /** o mapa da praça para um tamanho de célula: laje amostrada + luzes. */
    record Mapa(List<Celula> celulas, List<Luz> luzes, double raio) {}

    /** cache por tamanho de célula. */
    private static final Mapa[] MAPAS = new Mapa[4];

    /** Lê o JSON do build e guarda, por célula, o bloco mais alto. Teia, samambaia e corrente
     *  ficam de fora. */
    static Mapa mapa(int celula) {
        // MAPAS has four slots, so celula must be 0 to 3; desenhar only passes 2 or 3. The result
        // is cached even when the read fails, so the resource is read at most once per cell size.
        Mapa m = MAPAS[celula];
        if (m != null) return m;
        List<Celula> cel = new ArrayList<>();
        List<Luz> luzes = new ArrayList<>();
        // This default applies when the JSON has no "raio" or the resource is absent.
        double raio = 34;
        try (InputStream in = EvReinoJanela.class.getResourceAsStream(BUILD)) {
            if (in != null) {
                JsonObject j = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                if (j.has("raio")) raio = j.get("raio").getAsDouble();
                JsonArray pal = j.getAsJsonArray("paleta");
                JsonArray bl = j.getAsJsonArray("blocos");
                JsonObject cores = j.has("cores") ? j.getAsJsonObject("cores") : new JsonObject();
                int np = pal.size();
                double[][] cor = new double[np][];
                // 0 = opaco, 1 = luz quente, 2 = luz de alma, 3 = vela.
                int[] tipo = new int[np];
                for (int i = 0; i < np; i++) {
                    String id = pal.get(i).getAsString();
                    JsonObject c = cores.has(id) && cores.get(id).isJsonObject()
                            ? cores.getAsJsonObject(id) : null;
                    // Entries with no color, and web, fern or chain ids, keep cor[i] null. Blocks
                    // using them are dropped below, so they neither cover a cell nor give light.
                    if (c == null || !c.has("cor") || id.contains("cobweb") || id.contains("fern")
                            || id.contains("chain")) continue;
                    cor[i] = hex(c.get("cor").getAsString());
                    boolean luz = c.has("luz") && c.get("luz").getAsBoolean();
                    // A light's type comes from its id, and "soul_" is tested first, so an id
                    // holding both "soul_" and "candle" counts as soul light.
                    tipo[i] = !luz ? 0 : id.contains("soul_") ? 2
                            : id.contains("candle") ? 3 : 1;
                }
                // topo da coluna por célula XZ: fica o bloco de maior Y.
                Map<Long, int[]> topo = new HashMap<>();
                for (JsonElement e : bl) {
                    JsonArray b = e.getAsJsonArray();
                    int x = b.get(0).getAsInt(), y = b.get(1).getAsInt();
                    int z = b.get(2).getAsInt(), k = b.get(3).getAsInt();
                    // Palette indices out of range are skipped instead of throwing.
                    if (k < 0 || k >= np || cor[k] == null) continue;
                    // Every light block becomes a light, even one buried under a higher block in
                    // the same column.
                    if (tipo[k] > 0) luzes.add(new Luz(x + 0.5, z + 0.5, tipo[k] == 2, tipo[k] != 3));
                    // Cell X goes in the high 32 bits and cell Z in the low 32 bits. floorDiv
                    // keeps negative blocks in the right cell: x = -1 with cell 3 gives -1, not 0.
                    // The mask stops a negative Z from sign-extending over X.
                    long chave = ((long) Math.floorDiv(x, celula) << 32)
                            | (Math.floorDiv(z, celula) & 0xffffffffL);
                    int[] t = topo.get(chave);
                    // On equal height the first block read keeps the cell.
                    if (t == null || y > t[0]) topo.put(chave, new int[]{y, k});
                }
                for (Map.Entry<Long, int[]> e : topo.entrySet()) {
                    long chave = e.getKey();
                    // The arithmetic shift and the int cast undo the packing with both signs
                    // restored.
                    int cx = (int) (chave >> 32), cz = (int) chave;
                    int k = e.getValue()[1];
                    // This is the cell centre in blocks: index -1 with size 3 gives -3 + 1.5 =
                    // -1.5.
                    cel.add(new Celula(cx * celula + celula / 2.0, cz * celula + celula / 2.0,
                            noite(cor[k], tipo[k] > 0)));
                }
            }
        } catch (Exception ignored) {
            // sem mapa: segue com o que já foi lido.
        }
        // After a parse error the cells and lights read so far are kept, and that partial map is
        // cached.
        m = new Mapa(cel, luzes, raio);
        MAPAS[celula] = m;
        return m;
    }

    /**
     * Takes "RRGGBB" with or without '#' and returns channels in 0..1, so "#FF8000" gives {1.0,
     * 0.502, 0.0}. Text that is not hex throws.
     */
    static double[] hex(String s) {
        String h = s.startsWith("#") ? s.substring(1) : s;
        int v = Integer.parseInt(h, 16);
        return new double[]{((v >> 16) & 0xff) / 255.0, ((v >> 8) & 0xff) / 255.0, (v & 0xff) / 255.0};
    }

    /** Escurece a cor de um bloco para a noite; blocos de luz mantêm a cor. */
    static double[] noite(double[] c, boolean luz) {
        if (luz) return c;
        // Warm means red above 0.5 and above 1.6 times blue; those keep most of their tone. Other
        // colors are dimmed and pushed toward blue: {0.4, 0.4, 0.4} becomes {0.26, 0.213, 0.39}.
        boolean quente = c[0] > 0.50 && c[0] > c[2] * 1.6;
        return quente
                ? EvFxBase.v3(c[0] * 0.95, c[1] * 0.82, c[2] * 0.80)
                : EvFxBase.v3(c[0] * 0.60 + 0.02, c[1] * 0.52 + 0.005, c[2] * 0.85 + 0.05);
    }

    /**
     * Desenha a praça num disco de raio R centrado em c: u/v são os eixos do plano, n a normal.
     * fundo = discos de noite, praca = laje de blocos, luz = intensidade das lanternas e estrelas.
     */
    static void desenhar(List<TravessiaFx.Prim> o, double[] c, double[] u, double[] v, double[] n,
                         double R, double a, double luz, double t, EvFxBase.Ctx ctx,
                         boolean fundo, boolean praca, boolean fino) {
        // Nothing is drawn for a near-zero radius or alpha.
        if (R <= 0.05 || a <= 0.01) return;
        // The fine cell is used only when asked for and at quality 1.0 or above.
        int cel = fino && EvFxBase.q(ctx) >= 1.0 ? CELULA_FINA : CELULA;
        Mapa M = mapa(cel);
        // escala de bloco para tela: o raio do mapa ocupa 0.84 R.
        double s = 0.84 * R / Math.max(1.0, M.raio());
        if (fundo) {
            EvFxBase.disco(o, c, n, R * 1.30, NOITE, Math.min(1.0, a));
            // Layers step toward the viewer along n (0.01 middle disc, 0.03 slab, 0.06 lights) so
            // they stack in that order.
            EvFxBase.disco(o, TfBase.V.add(c, TfBase.V.mul(n, 0.01)), n, R * 1.0, NOITE_MEIO, 0.75 * a);
        }
        if (praca && s > 0) {
            double[] cn = TfBase.V.add(c, TfBase.V.mul(n, 0.03));
            // Each cell is drawn 16% larger than its step so neighbours overlap without gaps.
            double tam = cel * s * 1.16;
            for (Celula k : M.celulas()) {
                EvFxBase.ponto(o, TravessiaFx.Lote.BLOCO,
                        TfBase.V.add(cn, TfBase.V.add(TfBase.V.mul(u, k.x() * s), TfBase.V.mul(v, -k.z() * s))),
                        k.cor(), a, tam);
            }
        }
        if (luz > 0.01) {
            double[] cl = TfBase.V.add(c, TfBase.V.mul(n, 0.06));
            List<Luz> L = M.luzes();
            for (int i = 0; i < L.size(); i++) {
                Luz l = L.get(i);
                // Flicker stays within 0.64..1.0. Each light gets a frequency from 4.3 to 8.3 and
                // its own phase, so neighbours pulse out of step.
                double fl = 0.82 + 0.18 * Math.sin(t * (4.3 + (i % 5)) + (i * 1.7));
                double forte = l.forte() ? 1.0 : 0.55;   // velas brilham menos.
                double[] p = TfBase.V.add(cl, TfBase.V.add(TfBase.V.mul(u, l.x() * s), TfBase.V.mul(v, -l.z() * s)));
                double[] cor = l.alma() ? ALMA : QUENTE;
                // The 0.12 floor keeps lights visible when the window is small.
                double tam = Math.max(0.12, 1.5 * s) * forte;
                // A wide dim halo at 3.4 times the size goes first, then a core lightened halfway
                // toward cream.
                EvFxBase.ponto(o, TravessiaFx.Lote.PONTOS, p, cor, 0.50 * luz * fl * forte, tam * 3.4);
                EvFxBase.ponto(o, TravessiaFx.Lote.PONTOS, p, TfBase.V.lerp(cor, EvFxBase.C.creme, 0.5),
                        Math.min(1.0, luz * fl), tam);
            }
            // estrelas na borda do disco.
            int ne = EvFxBase.nP(28, ctx);
            for (int i = 0; i < ne; i++) {
                // A fixed seed keeps star positions the same every frame, on a ring from 0.88 R to
                // 1.20 R.
                double g = EvFxBase.hf(0x5E1A0, i, 1) * Math.PI * 2.0;
                double r = R * (0.88 + 0.32 * EvFxBase.hf(0x5E1A0, i, 2));
                EvFxBase.ponto(o, TravessiaFx.Lote.PONTOS,
                        TfBase.V.add(cl, TfBase.V.add(TfBase.V.mul(u, Math.cos(g) * r),
                                TfBase.V.mul(v, Math.sin(g) * r))),
                        ESTRELA, 0.45 * luz * (0.6 + 0.4 * Math.sin(t * 2.3 + i)),
                        Math.max(0.06, 0.5 * s));
            }
        }
    }

    /**
     * A janela no anel do palco: abre conforme an, com as tábuas opacas atrás e a praça na frente.
     */
    static void anel(List<TravessiaFx.Prim> o, double an, double t, EvFxBase.Ctx ctx) {
        // The window opens as an goes from 0.30 to 0.44.
        double k = EvFxBase.ease(EvFxBase.clamp((an - 0.30) / 0.14, 0, 1));
        if (k <= 0.01) return;
        double R = 37.599999999999994 * k;
        double[] c = EvPalco.ANEL_C;
        double[] u = EvFxBase.v3(1, 0, 0), v = EvFxBase.v3(0, 1, 0), n = EvFxBase.v3(0, 0, 1);
        // The boards sit 1.6 behind the centre and the square sits 0.25 in front, so the boards
        // stay behind.
        tabuas(o, TfBase.V.sub(c, TfBase.V.mul(n, 1.6)), R, NOITE);
        desenhar(o, TfBase.V.add(c, TfBase.V.mul(n, 0.25)), u, v, n, R, 1.0, k, t, ctx, true, true, false);
    }

    /** Preenche o disco de raio R com faixas horizontais de cubos na cor dada, avivada. */
    static void tabuas(List<TravessiaFx.Prim> o, double[] c, double R, double[] cor) {
        int n = 22;
        // There are 22 bands, each 2R/22 high. Each band's width is the circle's chord at its
        // height, and bands are 4% taller so they overlap.
        double h = 2 * R / n;
        // Dividing by 0.8 brightens each channel by 25%, capped at 1.
        double[] cc = EvFxBase.v3(Math.min(1.0, cor[0] / 0.8), Math.min(1.0, cor[1] / 0.8),
                                  Math.min(1.0, cor[2] / 0.8));
        for (int i = 0; i < n; i++) {
            double y = -R + (i + 0.5) * h;
            double w = 2 * Math.sqrt(Math.max(0, R * R - y * y));
            if (w < 0.05) continue;
            EvFxBase.cubo(o, EvFxBase.v3(c[0], c[1] + y, c[2]), EvFxBase.v3(w, h * 1.04, 0.5),
                    EvFxBase.v3(0, 0, 0), cc);
        }
    }

    /**
     * A janela menor atrás do vidro da fenda: cresce entre surge e abre sem a laje, e depois
     * mostra a praça inteira até fechar.
     */
    static void fenda(List<TravessiaFx.Prim> o, EvRoteiro R, EvFenda.Estado E, double t, EvFxBase.Ctx ctx) {
        EvFenda.Quadro Q = E.Q;
        double k = Q.k, vivo = 1.0 - E.fecha, abre = E.A.abre();
        double surge = E.f.surge;
        // Nothing is drawn before surge or once the window has fully closed.
        if (t < surge || vivo <= 0.01) return;
        double[] c = TfBase.V.sub(Q.c, TfBase.V.mul(Q.n, 0.3));
        double buraco = EvFenda.VIDRO_ANEIS[4] * k;
        if (t < abre) {
            // The 0.30 s floor stops the growth from jumping when abre falls right after surge.
            double g = EvFxBase.clamp((t - surge) / Math.max(0.30, abre - surge), 0, 1);
            desenhar(o, c, Q.u, Q.v, Q.n,
                    buraco * (0.45 + 0.55 * EvFxBase.eout(g)), (0.22 + 0.33 * g) * vivo,
                    (0.35 + 0.45 * g) * vivo, t, ctx, true, false, true);
            return;
        }
        double ab = EvFxBase.eout(EvFxBase.clamp((t - abre) / 0.30, 0, 1));
        // After abre the hole grows from 0.8 to 1.0 of the glass ring over 0.30 s, but never below
        // raioMax times k.
        double Rh = Math.max(E.raioMax * k, buraco * (0.8 + 0.2 * ab));
        desenhar(o, c, Q.u, Q.v, Q.n, Rh, vivo, vivo, t, ctx, true, true, true);
    }
}
