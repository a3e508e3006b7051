/*
 * Builds per-frame primitives for three effects: veins that grow over the body cubes, a spark that
 * travels along a spline and leaves a trail, and a small plant made of cubes that sways in the
 * wind. Each entry point reads its parameters from the JSON object, the time t and total duration,
 * and the TfFx.Ctx. It then appends ribbons, sprites or cubes to the shared out list. No state
 * persists between calls, so every frame is rebuilt from t. The vein layout stays the same from
 * frame to frame because its random draws come from the seed that TfFx.semente returns for the
 * context and object.
 */
package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

/** Efeitos do motor voxel: veias, centelha e muda. */
final class TfFxII {

    private TfFxII() {}

    /**
     * Default JSON values passed to the TfFx parameter readers: the colour target used when "cor"
     * is absent, and 1 as the default for "alfa", "frente" and "cresce".
     */
    private static final JsonPrimitive ALVO_AURA = new JsonPrimitive("alvo.aura");
    private static final JsonPrimitive UM = new JsonPrimitive(1);

    /** Teto de veias emitidas por chamada. */
    static final int VEIAS_MAX = 260;
    /** Pontos por fita de veia. */
    private static final int PONTOS = 7;
    /**
     * Amber colour mixed 45% into the darkened aura to make the default vein shadow colour.
     */
    private static final double[] AMBAR = {0.62, 0.26, 0.02};

    private static double[] mais(double[] a, double[] b) { return TfBase.V.add(a, b); }

    /**
     * Fade factor t/total clamped to 0..1, or 1 when total is zero or negative, so an absent "ent"
     * or "sai" disables that fade; for example ent=0.5 at t=0.2 gives 0.4.
     */
    private static double rampa(double t, double total) {
        return total > 0 ? TfBase.clamp(t / total, 0, 1) : 1.0;
    }

    // ---- veias: vinhas que crescem a partir da origem sobre os cubos do corpo ----
    /** Ate {@link #VEIAS_MAX} veias, cada uma desenhada em tres fitas (sombra, glow e nucleo). */
    static void veias(JsonObject o, double t, double total, TfFx.Ctx ctx, List<TravessiaFx.Prim> out) {
        // Without anchors or body cubes there is nothing to cover, so the effect emits nothing.
        TransformacaoCenas.Ancoras an = ctx.cena().ancoras();
        List<TransformacaoCenas.CuboCorpo> cubos = an == null ? null : an.corpo();
        if (cubos == null || cubos.isEmpty()) return;
        double f = TfFx.fracao(t, total);
        double base = TfFx.alturaCorpo(ctx);
        double esc = TfFx.escala(ctx);
        // Intensity combines alpha clamped to 0..1 with a fade-in over "ent" and a fade-out over
        // "sai" (the latter uses total-t); below 0.004 the whole effect is skipped.
        double inten = TfBase.clamp(TfFx.parU(o, "alfa", UM, f), 0, 1)
                * rampa(t, TfFx.par(o, "ent", 0)) * rampa(total - t, TfFx.par(o, "sai", 0));
        if (inten < 0.004) return;
        // The growth front is a distance from the origin in body-height units: frente=0.5,
        // raio=2.2 and base 2 reach points up to 2.2 away.
        double frente = TfFx.parU(o, "frente", UM, f) * TfFx.par(o, "raio", 2.2) * base;
        double espessura = TfFx.par(o, "largura", 0.03) * esc;
        double[] aura = TfFx.corDe(TfFx.parE(o, "cor", ALVO_AURA), ctx, TfFx.AURA_PADRAO);
        double[] miolo = TfFx.corDe(o.get("corNucleo"), ctx, TfBase.V.lerp(aura, TfFx.BRANCO, 0.65));
        double[] oliva = TfBase.V.lerp(TfBase.V.lerp(aura, TfFx.PRETO, 0.25), AMBAR, 0.45);
        if (o.has("corSombra")) oliva = TfFx.corDe(o.get("corSombra"), ctx, oliva);
        // Any "origem" other than peito, gema or maoE grows from the right hand.
        String raizEm = TfJson.texto(o, "origem", "maoD");
        // origem no peito/gema: distancia direta ao peito; senao o crescimento parte da mao escolhida
        boolean peito = raizEm.equals("peito") || raizEm.equals("gema");
        boolean esquerda = raizEm.equals("maoE");

        // posicoes das maos e centro do tronco
        double[] maoD = an.maoD() != null ? an.maoD() : new double[]{0.35 * base, 0.4 * base, 0};
        double[] maoE = an.maoE() != null ? an.maoE() : new double[]{-0.35 * base, 0.4 * base, 0};
        double[] soma = {0, 0, 0};
        int nTronco = 0;
        for (TransformacaoCenas.CuboCorpo c : cubos) {
            if ("tronco".equals(c.p())) { soma = mais(soma, c.c()); nTronco++; }
        }
        double[] centro = nTronco > 0 ? TfBase.V.mul(soma, 1.0 / nTronco) : new double[]{0, 0.6 * base, 0};
        double[] originD = esquerda ? maoE : maoD;   // braco que brota as veias
        double[] outro = esquerda ? maoD : maoE;
        // ombros aproximados a partir do centro do tronco
        double[] braoD = ombro(centro, originD, base);
        double[] braoE = ombro(centro, outro, base);
        // Chest origin lies 0.08 body heights above and 0.10 in front (+z) of the torso centre.
        double[] xvivo = {centro[0], centro[1] + 0.08 * base, centro[2] + 0.10 * base};
        double mini = 0.36 * base;                   // distancia fixa somada ao caminho pelos ombros
        // Shoulder-to-shoulder span, added when growth must cross over to the far arm.
        double envBraco = TfBase.V.len(TfBase.V.sub(braoD, braoE));

        // Low quality halves the density and reduced mode scales it by 0.6; with both, the default
        // n of 9 becomes 2.7.
        double gente = ctx.low() ? 0.5 : 1.0;
        double bateria = ctx.reduzidas() ? 0.6 : 1.0;
        double porBloco = TfFx.par(o, "n", 9.0) * (gente * bateria);   // densidade de veias por area
        // Drawing each cube's values from sorteioItem(seed, ci, 0) gives the same vein paths every
        // frame, so only the front moves.
        int seed = TfFx.semente(ctx, 0x7E1A, o);

        int emitidas = 0;
        int nCubos = cubos.size();
        // The cap counts only emitted veins; once it is reached, later cubes in the list get none.
        for (int ci = 0; ci < nCubos && emitidas < VEIAS_MAX; ci++) {
            TransformacaoCenas.CuboCorpo cub = cubos.get(ci);
            if ("cabelo".equals(cub.p())) continue;   // cabelo nao recebe veias
            // The axis vectors are half-extents, so local coordinate ±1 along an axis lies on a
            // face, and semis holds their lengths.
            double[][] eixos = {cub.x(), cub.y(), cub.z()};
            double[] semis = {TfBase.V.len(eixos[0]), TfBase.V.len(eixos[1]), TfBase.V.len(eixos[2])};
            if (Math.min(semis[0], Math.min(semis[1], semis[2])) < 1e-4) continue;   // cubo degenerado: sem veias
            // maior eixo = comprimento da veia; os outros dois dao a face e a posicao nela
            int eixoCima = semis[0] > semis[1] ? 0 : 1;
            if (semis[2] > semis[eixoCima]) eixoCima = 2;
            int sA = (eixoCima + 1) % 3, sB = (eixoCima + 2) % 3;
            // area lateral do bloco
            double area = 8.0 * semis[eixoCima] * (semis[sA] + semis[sB]);
            if (area < 0.02 * esc * esc) continue;
            TfBase.Sorteio sr = TfFx.sorteioItem(seed, ci, 0);
            // Count = round(area/esc² · density), clamped to 1..10: an area of 0.5·esc² at density
            // 9 gives round(4.5)=5.
            int n = (int) Math.max(1, Math.min(10, Math.round(area / (esc * esc) * porBloco)));
            for (int k = 0; k < n && emitidas < VEIAS_MAX; k++) {
                // rosto 0..3 picks a side face: odd values put the normal on sA and run across sB,
                // even values the reverse; 0 and 1 take the positive side, 2 and 3 the negative.
                int rosto = (int) Math.floor(sr.next() * 4);
                int cima = rosto % 2 == 1 ? sA : sB;               // eixo normal da face escolhida
                int lado = rosto % 2 == 1 ? sB : sA;               // posicao transversal na face
                int eixoMaior = eixoCima, sinal = rosto < 2 ? 1 : -1;
                double v = sr.entre(-0.75, 0.75), desvio = sr.entre(-0.3, 0.3);
                // The start falls in -1..-0.55 and the end in 0.5..1, so every vein crosses the
                // middle of the cube.
                double u = sr.entre(-1.0, -0.55), comp = sr.entre(0.5, 1.0);   // trecho ao longo do eixo maior
                // Scaling the normal axis (length semis[cima]) by folga puts points 0.006·esc
                // outside the face whatever the cube size.
                double folga = 1.0 + 0.006 * esc / Math.max(semis[cima], 0.001);   // leve afastamento da face
                double[][] pts = new double[PONTOS][];
                double[] dOrigem = new double[PONTOS];
                // Seven points run evenly from u to comp; desvio flips sign and shrinks by 0.2–0.9
                // each step, so v zigzags, and v is clamped to ±0.96 only when placing the point.
                for (int q = 0; q < PONTOS; q++) {
                    double s = u + (comp - u) * q / (PONTOS - 1);
                    double[] p = mais(cub.c(), mais(TfBase.V.mul(eixos[eixoMaior], s),
                            mais(TfBase.V.mul(eixos[lado], TfBase.clamp(v, -0.96, 0.96)),
                                    TfBase.V.mul(eixos[cima], sinal * folga))));
                    pts[q] = p;
                    dOrigem[q] = distancia(p, cub.p(), peito, xvivo, originD, outro, braoD, braoE, mini, envBraco);
                    v += desvio + sr.entre(-0.22, 0.22);
                    desvio = -desvio * sr.entre(0.2, 0.9);
                }
                // A per-vein delay of up to 6% of body height staggers the veins; fase pulses
                // between 0.82 and 1.0 at a per-vein speed of 5–9 rad/s.
                double atraso = sr.entre(0.0, 0.06 * base);   // atraso de crescimento por veia
                // pulsacao por veia
                double fase = 0.82 + 0.18 * Math.sin(t * (5.0 + 4.0 * sr.next()) + ci * 1.7 + k);
                double[] agora = new double[PONTOS], dgw = new double[PONTOS], wgw = new double[PONTOS],
                        dnu = new double[PONTOS],
                        dsh = new double[PONTOS], wsh = new double[PONTOS];
                boolean vivo = false;
                for (int q = 0; q < PONTOS; q++) {
                    // cresce rises from 0 to 1 while the front moves 5% of body height past the
                    // point; onda is a Gaussian 10% of body height wide that peaks where the front
                    // sits, and it is zero where nothing has grown.
                    double a = (frente - dOrigem[q] - atraso) / (0.05 * base);
                    double cresce = TfBase.clamp(a, 0, 1);
                    double pgw = (frente - dOrigem[q] - atraso) / (0.10 * base);   // onda na frente de crescimento
                    double onda = cresce > 0 ? Math.exp(-pgw * pgw) : 0;
                    // End taper: q=0 and q=6 give sin(0.12π)≈0.37 and q=3 gives 1, thinning and
                    // dimming both ends.
                    double betumgr = Math.sin(Math.PI * (0.12 + 0.76 * q / (PONTOS - 1)));
                    if (cresce > 0.01) vivo = true;
                    // Alphas are capped at 1; the shadow uses 85% of the core alpha and 2.3 times
                    // the core width.
                    agora[q] = Math.min(1.0, inten * cresce * fase * (0.42 + 0.5 * onda) * betumgr);
                    dgw[q] = Math.min(1.0, inten * cresce * fase * (0.75 + 0.25 * onda) * betumgr);
                    wgw[q] = espessura * (2.6 + 2.4 * onda) * (0.6 + 0.4 * betumgr);
                    dnu[q] = espessura * (0.62 + 0.5 * onda) * (0.5 + 0.5 * betumgr);
                    dsh[q] = dgw[q] * 0.85;
                    wsh[q] = dnu[q] * 2.3;
                }
                // ramificacao: nasce de um ponto da veia e segue pela mesma face (so se a veia-mae esta visivel)
                boolean ramo = sr.next() < 0.55;
                // The root index falls in 1..4, so a branch never starts at the first or the last
                // two points.
                int iRamo = 1 + (int) Math.floor(sr.next() * 4.0);
                double compRamo = sr.entre(0.10, 0.20) * base * 0.5;
                double ladoRamo = sr.next() < 0.5 ? 1.0 : -1.0;
                // Only veins with a grown point are drawn and counted, in the order shadow, glow,
                // core.
                if (vivo) {
                    emitidas++;
                    TfFx.fita(out, TravessiaFx.Lote.SOMBRA, pts, wsh, dsh, oliva);
                    TfFx.fita(out, TravessiaFx.Lote.GLOW, pts, wgw, agora, aura);
                    TfFx.fita(out, TravessiaFx.Lote.NUCLEO, pts, dnu, dgw, miolo);
                    if (ramo) {
                        double[] p0 = pts[iRamo];
                        double[] eC = TfBase.V.norm(eixos[eixoMaior]), eL = TfBase.V.norm(eixos[lado]);
                        // The branch takes two steps, each half its length along the long axis; it
                        // veers 0.25 and then 0.05 of its length sideways, so it bends out and
                        // straightens; its length is 5–10% of body height.
                        double[] a = mais(p0, mais(TfBase.V.mul(eC, compRamo * 0.5), TfBase.V.mul(eL, compRamo * 0.25 * ladoRamo)));
                        double[] b = mais(a, mais(TfBase.V.mul(eC, compRamo * 0.5), TfBase.V.mul(eL, compRamo * 0.05 * ladoRamo)));
                        // The branch starts growing 0.03 body heights after its root point, with
                        // width tapering from 0.5 to 0.1 of espessura and alpha reaching 0 at the
                        // tip.
                        double ich = TfBase.clamp((frente - dOrigem[iRamo] - atraso - 0.03 * base) / (0.05 * base), 0, 1);
                        if (ich > 0.01) TfFx.fita(out, TravessiaFx.Lote.NUCLEO, new double[][]{p0, a, b},
                                new double[]{espessura * 0.5, espessura * 0.36, espessura * 0.1},
                                new double[]{inten * ich * fase * 0.8, inten * ich * fase * 0.6, 0}, miolo);
                    }
                }
            }
        }
    }

    /** Ombro aproximado: deslocado do centro do tronco na direcao horizontal da mao. */
    private static double[] ombro(double[] centro, double[] mao, double base) {
        // Only x and z are used, so the shoulder sits 0.14 body heights toward the hand
        // horizontally and 0.13 above the centre; a hand straight above the centre gets len 1 and
        // almost no offset.
        double dx = mao[0] - centro[0], dz = mao[2] - centro[2];
    double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1e-6) len = 1;
        return new double[]{centro[0] + dx / len * 0.14 * base, centro[1] + 0.13 * base, centro[2] + dz / len * 0.14 * base};
    }

    /** Distancia de um ponto a origem do crescimento: direta ao xVivo (peito) ou pela mao e pelos ombros. */
    private static double distancia(double[] p, String etiqueta, boolean vivo, double[] xVivo,
                                    double[] maoOrigem, double[] maoOutra, double[] ombroOrigem, double[] ombroOutro,
                                    double mini, double envBraco) {
        if (vivo) return TfBase.V.len(TfBase.V.sub(p, xVivo));
        if ("braco".equals(etiqueta)) {
            // braco do lado da origem: distancia direta a mao; do outro lado: caminho atravessando os ombros
            double dMao = TfBase.V.len(TfBase.V.sub(p, maoOrigem)), dMaoOutra = TfBase.V.len(TfBase.V.sub(p, maoOutra));
            double dOmbro = TfBase.V.len(TfBase.V.sub(p, ombroOrigem)), dOmbroOutro = TfBase.V.len(TfBase.V.sub(p, ombroOutro));
            return dMao + dOmbro < dMaoOutra + dOmbroOutro ? dMao : mini + envBraco + dOmbroOutro;
        }
        return mini + TfBase.V.len(TfBase.V.sub(p, ombroOrigem));
    }

    /** Posicao sobre uma spline Catmull-Rom pelos {@code pts} em {@code u} em 0..1. */
    private static double[] catmull(double[][] pts, double u) {
        // u spans ult segments; i is clamped so u=1 uses the last segment with w=1, and neighbours
        // past the ends repeat the endpoints. With 5 points, u=0.6 gives r=2.4, i=2, w=0.4 and
        // controls 1..4; a single point is returned unchanged.
        int ult = pts.length - 1;
        double r = TfBase.clamp(u, 0, 1) * ult;
        int i = (int) Math.max(0, Math.min(ult - 1, Math.floor(r)));
        double w = r - i;
        double[] p0 = pts[Math.max(0, Math.min(ult, i - 1))];
        double[] p1 = pts[Math.max(0, Math.min(ult, i))];
        double[] p2 = pts[Math.max(0, Math.min(ult, i + 1))];
        double[] p3 = pts[Math.max(0, Math.min(ult, i + 2))];
        double[] out = new double[3];
        for (int q = 0; q < 3; q++) {
            // Catmull-Rom cubic, halved below; at w=0 it yields p1 and at w=1 it yields p2.
            double a = 2.0 * p1[q] + (p2[q] - p0[q]) * w
                    + (2.0 * p0[q] - 5.0 * p1[q] + 4.0 * p2[q] - p3[q]) * w * w
                    + (3.0 * p1[q] - p0[q] - 3.0 * p2[q] + p3[q]) * w * w * w;
            out[q] = 0.5 * a;
        }
        return out;
    }

    // ---- centelha: ponto brilhante percorrendo uma curva, com rastro ----
    /** Percorre a spline pelos pontos de {@code pts}; a posicao vem de {@code vai} ou da fracao do tempo. */
    static void centelha(JsonObject o, double t, double total, TfFx.Ctx ctx, List<TravessiaFx.Prim> out) {
        // Requires a non-empty "pts" array.
        if (!(o.get("pts") instanceof JsonArray pa) || pa.isEmpty()) return;
        double f = TfFx.fracao(t, total);
        double esc = TfFx.escala(ctx);
        double inten = TfFx.alfaDe(o, 1.0) * rampa(t, TfFx.par(o, "ent", 0)) * rampa(total - t, TfFx.par(o, "sai", 0));
        if (inten < 0.004) return;
        double[][] pts = new double[pa.size()][];
        // Points are scaled by esc; any non-finite coordinate drops the whole effect.
        for (int i = 0; i < pts.length; i++) {
            pts[i] = TfBase.V.mul(TfFx.vec3(pa.get(i)), esc);
            for (double c : pts[i]) if (!Double.isFinite(c)) return;
        }
        JsonElement vai = o.get("vai");
        // The curve position comes from "vai" evaluated at f, or f itself; catmull clamps it to
        // 0..1.
        double p = vai == null || vai.isJsonNull() ? f : TfFx.valorU(vai, f);
        double tam = TfFx.par(o, "tam", 0.2) * esc;
        double rastro = Math.max(0, TfFx.par(o, "rastro", 0.14));
        // Size pulse between 0.70 and 1.00 at 23 rad/s.
        double pulse = 0.85 + 0.15 * Math.sin(t * 23);
        double[] aura = TfFx.corDe(TfFx.parE(o, "cor", ALVO_AURA), ctx, TfFx.AURA_PADRAO);
        double[] centro = TfFx.corDe(o.get("corNucleo"), ctx, TfFx.BRANCO);
        double[] head = catmull(pts, p);
        // fita do rastro ate a cabeca: glow largo, nucleo fino, afinando atras
        if (pts.length > 1 && rastro > 1e-4) {
            int r = ctx.low() ? 8 : 14;
            double[][] tpts = new double[r + 1][];
            double[] wgw = new double[r + 1], wnu = new double[r + 1], alf = new double[r + 1];
            for (int s = 0; s <= r; s++) {
                double tt = (double) s / r;   // 0 = cauda do rastro, 1 = cabeca
                tpts[s] = catmull(pts, Math.max(0, p - rastro * (1.0 - tt)));
                // Width grows linearly toward the head and alpha quadratically: at tt=0.5 the
                // width is half and the alpha a quarter of the head value of 0.8·inten.
                wgw[s] = tam * 0.7 * tt;
                wnu[s] = tam * 0.22 * tt;
                alf[s] = inten * 0.8 * tt * tt;
            }
            TfFx.fita(out, TravessiaFx.Lote.GLOW, tpts, wgw, alf, aura);
            TfFx.fita(out, TravessiaFx.Lote.NUCLEO, tpts, wnu, alf, centro);
        }
        double calo = ctx.ocultarClaroes() ? 0.5 : 1.0;   // claroes ocultos: sprites da cabeca a meia intensidade
        TfFx.sprite(out, TravessiaFx.Lote.BRILHO, head, tam * 3.2 * pulse, aura, inten * 0.7 * calo);
        // "fina" skips the star sprite, leaving only the glow.
        if (!TfFx.parV(o, "fina", false)) TfFx.sprite(out, TravessiaFx.Lote.ESTRELA, head, tam * 2.6 * pulse, centro, inten * calo);
    }

    private static final double[] FOLHA = {0.20, 0.62, 0.66};
    private static final double[] CAULE = {0.40, 0.30, 0.20};

    // ---- muda: plantinha de cubos com caule que dobra ao vento ----
    static void muda(JsonObject o, double t, double total, TfFx.Ctx ctx, List<TravessiaFx.Prim> out) {
        double f = TfFx.fracao(t, total);
        double esc = TfFx.escala(ctx);
        double alt = TfFx.par(o, "tam", 0.5) * esc;   // altura da muda
        // An absent "cresce" means fully grown; growth scales heights, and nothing is drawn when
        // cresce·alt is below 0.004.
        double cresce = o.has("cresce") ? TfBase.clamp(TfFx.parU(o, "cresce", UM, f), 0, 1) : 1;
        if (cresce * alt < 0.004) return;
        double[] pos = o.get("pos") instanceof JsonArray ja ? TfBase.V.mul(TfFx.vec3(ja), esc)
                : new double[]{0, 0, 0.8 * esc};
        // Bend in degrees = "dobra" + vento·(3.5·sin 2.3t + 1.6·sin(5.1t+1)), so the wind adds at
        // most 5.1° per unit of vento; the result is converted to radians.
        double dobra = (TfFx.parU(o, "dobra", new JsonPrimitive(0), f) + TfFx.par(o, "vento", 1.0) * (3.5 * Math.sin(t * 2.3) + 1.6 * Math.sin(t * 5.1 + 1.0))) * (Math.PI / 180);
        double rumo = TfFx.par(o, "rumo", 0) * (Math.PI / 180);
        double[] folha = TfFx.corDe(o.get("corFolha"), ctx, FOLHA);
        double[] caule = TfFx.corDe(o.get("corCaule"), ctx, CAULE);
        // rumo 0 bends toward +z and 90 toward +x.
        double[] eixo = {Math.sin(rumo), 0, Math.cos(rumo)};   // eixo do vento no plano
        // caule em 3 segmentos, cada um dobrando pela curva
        double[] base = pos;
        // Segment height scales with cresce but stem thickness does not.
        double sAlt = alt * 0.26 * cresce, sRa = alt * 0.10;
        double[] topo = base;
        // Tilts accumulate as dobra·(s+1)/3, so 30° gives 10°, 20° and 30°; each cube is centred
        // halfway along its step, narrows to 82% and 64%, and shifts 12% per segment toward the
        // leaf colour.
        for (int s = 0; s < 3; s++) {
            double an = dobra * (s + 1) / 3.0;
            double seno = Math.sin(an), coss = Math.cos(an);
            double[] dir = {eixo[0] * seno, coss, eixo[2] * seno};   // direcao do segmento inclinando pra fora
            double[] mid = mais(topo, TfBase.V.mul(dir, sAlt * 0.5));
            double[] seg = deDirecao(dir);
            TfFx.cubo(out, mid, new double[]{sRa * (1.0 - 0.18 * s), sAlt * 1.06, sRa * (1.0 - 0.18 * s)},
                    seg, TfBase.V.lerp(caule, folha, 0.12 * s), 1.0);
            topo = mais(topo, TfBase.V.mul(dir, sAlt));
        }
        // corola: centro + 5 petalas balancando
        double an = dobra;
        double[] dirC = {eixo[0] * Math.sin(an), Math.cos(an), eixo[2] * Math.sin(an)};
        double[] segC = deDirecao(dirC);
        double[] centro = mais(topo, TfBase.V.mul(dirC, alt * 0.16 * cresce));
        TfFx.cubo(out, centro, new double[]{alt * 0.36 * cresce, alt * 0.32 * cresce, alt * 0.36 * cresce}, segC, folha, 1.0);
        double[][] b = TfFx.baseDe(dirC);
        // Five petals sit 72° apart, offset by 0.4 rad, in the plane of the TfFx.baseDe vectors;
        // even ones are raised 0.04 and 12% lighter, odd ones lowered 0.05 and 12% darker, and
        // each one swings through its own x-angle sway.
        for (int q = 0; q < 5; q++) {
            double ang = 2 * Math.PI * q / 5.0 + 0.4;
            double raio = alt * 0.20 * cresce;
            double folia = 0.06 * Math.sin(t * 3.1 + q * 2);   // balanco da petala
            double[] posP = mais(centro, mais(mais(TfBase.V.mul(b[0], Math.cos(ang) * raio), TfBase.V.mul(b[1], Math.sin(ang) * raio)),
                    TfBase.V.mul(dirC, alt * (q % 2 == 0 ? 0.04 : -0.05) * cresce)));
            TfFx.cubo(out, posP, new double[]{alt * 0.20 * cresce, alt * 0.18 * cresce, alt * 0.20 * cresce},
                    new double[]{segC[0] + folia, segC[1] + ang, segC[2]}, TfBase.V.lerp(folha, q % 2 == 0 ? TfFx.BRANCO : TfFx.PRETO, 0.12), 1.0);
        }
        // miolo clarinho
        TfFx.cubo(out, mais(centro, TfBase.V.mul(dirC, alt * 0.20 * cresce)), new double[]{alt * 0.18 * cresce, alt * 0.14 * cresce, alt * 0.18 * cresce}, segC, TfBase.V.lerp(folha, TfFx.BRANCO, 0.20), 1.0);
    }

    /** Direcao unitaria -> angulos de rotacao {x, 0, z} usados nos cubos. */
    private static double[] deDirecao(double[] d) {
        // The z angle is asin(-d.x) and the x angle is atan2(d.z, d.y), so straight up (0,1,0)
        // gives {0,0,0}; when d is nearly ±x the x angle is fixed at 0.
        double pitch = Math.asin(TfBase.clamp(-d[0], -1, 1));
        double yaw = Math.cos(pitch) < 1e-6 ? 0 : Math.atan2(d[2], d[1]);
        return new double[]{yaw, 0, pitch};
    }
}
