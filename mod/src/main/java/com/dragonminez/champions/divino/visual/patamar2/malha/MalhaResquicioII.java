/*
 * Builds the dripping-residue layer of tier II as geometry sent to a PincelII: a translucent veil
 * wrapped around the body shell, bands that push the veil's edge down, threads running down the
 * shell and small loose particles that fall. montar is the only public entry; it gates everything
 * on wing and detachment strength and on damage, draws the veil, then adds threads and particles
 * unless the figure is idle. The veil and its bands share the static FRENTE/FORCA arrays, so every
 * band must run before the ring loop reads them. Timing comes from t plus per-index seeded values,
 * with new random values each cycle.
 */
package com.dragonminez.champions.divino.visual.patamar2.malha;

import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.patamar2.logica.TrocaDef;

/** Resquicio do Patamar II: veu, fios e particulas soltas. */
public final class MalhaResquicioII {

    public static final int TRIS_MAX = 5400;
    /** Altura total do veu. */
    private static final float ALTO = 2.46f;

    /**
     * Segments per thread ribbon, so each ribbon gets TRECHOS + 1 = 7 points.
     */
    private static final int TRECHOS = 6;
    /**
     * Particle count at full damage; soltos scales it, giving round(16 * 0.35) = 6 at dano 0 and
     * 16 at dano 1.
     */
    private static final int SOLTOS = 16;
    private MalhaResquicioII() {}

    /**
     * t drives every animation phase and semente seeds every random draw, so the same pair
     * reproduces the same frame; troca supplies the colours, type and rates of the residue.
     */
    public static void montar(PincelII p, TrocaDef troca, float dano, float asa, float descolamento,
                       double t, int semente, boolean inativo) {
        // Overall strength is the product of the two factors, so either one at zero hides the
        // whole layer.
        float forca = PincelII.sat(asa) * PincelII.sat(descolamento);
        if (forca < 0.01f || dano <= 0f) return;
        TrocaDef.Resquicio r = troca.resquicio;
        // The veil comes first and is the only part drawn when idle; threads and particles follow
        // only for an active figure.
        veu(p, r, dano, forca, t, semente, inativo);
        if (inativo) return; // parado: so o veu
        fios(p, r, dano, forca, t, semente);
        soltos(p, r, dano, forca, t, semente);
    }

    /** Altura da borda franjada do veu. */
    static float topo(float dano) {
        // Top of the veil edge as a function of damage; veu, fios and soltos all clip their
        // heights against this same value.
        return 0.45f + 2.26f * PincelII.suave(0f, 1f, dano);
    }

    /** Raio do veu: casca do corpo mais uma folga. */
    static float px(float y) {
        // Maps veil height 0..ALTO onto shell height 0..2.35 (y = 2.46 reads the shell at 2.35)
        // and adds the margin from folga, so the veil sits just outside the body.
        return CascaII.rx(y * 2.35f / 2.46f) + folga(y);
    }

    static float pz(float y) {
        return CascaII.rz(y * 2.35f / 2.46f) + folga(y);
    }

    /**
     * Margin is widest low down and shrinks to zero at y = ALTO, where k = 1 and the square root
     * becomes 0.
     */
    private static float folga(float y) {
        float k = PincelII.sat(y / ALTO);
        k = k * k;
        // k ends as (y/ALTO)^6, which keeps the square root near 1 over most of the height: at y =
        // 1.23, k = 1/64 and the factor is about 0.992, so the taper acts only near the top.
        k = k * k * k;
        return (0.075f + 0.165f * (1f - PincelII.suave(1.15f, 2.05f, y)))
                * (float) Math.sqrt(Math.max(0f, 1f - k));
    }

    // FRENTE/FORCA: altura e intensidade da frente da borda em cada lado do anel,
    // abaixadas pelas linguas a cada quadro.
    private static final int FATIAS = 18, LADOS = 36, LINGUAS = 13;
    /**
     * Static scratch state shared by every call: veu refills it each frame and lingua only ever
     * lowers it.
     */
    private static final float[] FRENTE = new float[LADOS];
    private static final float[] FORCA = new float[LADOS];
    /**
     * One entry longer than LADOS; index 36 repeats the angle of index 0 so that the last vertex
     * of a ring lands on the first.
     */
    private static final float[] COS = new float[LADOS + 1];
    private static final float[] SEN = new float[LADOS + 1];

    static {
        for (int i = 0; i <= LADOS; i++) { // 37: o ANEL fecha sem costura no 36/0
            double a = 2d * Math.PI * (i % LADOS) / LADOS;
            COS[i] = (float) Math.cos(a);
            SEN[i] = (float) Math.sin(a);
        }
    }

    // Veu que sobe pela casca do corpo; a borda ondula por angulo e as linguas
    // abaixam a frente em faixas estreitas.
    private static void veu(PincelII p, TrocaDef.Resquicio r, float dano, float forca,
                       double t, int semente, boolean inativo) {
        // A non-positive veu() value skips the veil, and with it the bands, which are only run
        // from here.
        if (r.veu() <= 0f) return;
        float alto = topo(dano);
        // frente inicial da borda, no minimo 0.22
        float reserva = Math.max(0.22f, alto * 0.64f);
        // Every side starts at the same front height with full strength, so sides no band reaches
        // keep the plain edge.
        for (int i = 0; i < LADOS; i++) {
            FRENTE[i] = reserva;
            FORCA[i] = 1f;
        }

        // parado, sem linguas
        if (!inativo) {
            // Bands must run here, before the ring loop, because the loop reads the FRENTE and
            // FORCA values they lower.
            for (int i = 0; i < LINGUAS; i++)
                lingua(p, r, i, reserva, forca, t, semente);
        }

        // fase das ondas da borda; parado fica fixa
        double fase = inativo ? 0.4 : t * 1.1;

        // Two ring buffers with 5 floats per vertex (x, y, z, alpha, packed colour) for 37
        // vertices, so each needs at least 185 floats; they are swapped after every ring.
        float[] linhaPara = p.linhaA;
        float[] linhaAtual = p.linhaB;

        p.luz();
        for (int e = 0; e <= FATIAS; e++) {
            // 19 rings from 0 up to 2.45508, just under ALTO, so the clamped central difference
            // below keeps y + eps inside the veil.
            float y = 2.45508f * e / FATIAS;
            float prx = px(y), prz = pz(y);
            // crescimento local do raio com a altura, para inclinar a normal
            float eps = 0.03f;
            // Central difference of the radius over 2 * eps = 0.06; a radius that grows with
            // height tilts the normal downward through ny.
            float drx = (px(Math.min(ALTO, y + eps)) - px(Math.max(0f, y - eps))) / (2f * eps);

            for (int j = 0; j <= LADOS; j++) {
                int ja = j % LADOS;
                float ux = COS[j], uz = SEN[j];
                float vx = ux * prx, vz = uz * prz;
                // normal aproximada da casca eliptica
                float nx = ux / Math.max(0.02f, prx);
                float nz = uz / Math.max(0.02f, prz);
                // Each normal component divides by a floored radius, which keeps near-zero radii
                // from blowing the normal up.
                float ny = -drx / Math.max(0.05f, prx) * 0.9f;
                float np = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                // perto de 1 quando a superficie e vista de lado a partir do observador
                float ox = p.ox - vx, oy = p.oy - y, oz = p.oz - vz;
                // One minus the absolute cosine between the normal and the direction to the viewer
                // point (p.ox, p.oy, p.oz); the 1e-6 floor guards against a zero-length product.
                float rasante = PincelII.sat(1f - Math.abs((nx * ox + ny * oy + nz * oz)
                        / Math.max(1e-6f, np * (float) Math.sqrt(ox * ox + oy * oy + oz * oz))));

                float ang = 6.2831855f * ja / LADOS;
                // Two sine waves of 3 and 5 lobes around the ring shift the top edge by at most
                // 0.06, and by nothing when idle.
                float ondas = inativo ? 0f
                        : 0.06f * (float) (Math.sin(ang * 3f + fase) * 0.55
                                        + Math.sin(ang * 5f - fase * 1.3 + 1.7) * 0.45);
                // Fade-out of the top edge: it spans from 0.20 below to 0.04 above the rippled
                // top.
                float toqueArea = 1f - PincelII.suave(alto + ondas - 0.20f, alto + ondas + 0.04f, y);
                float desce = PincelII.suave(reserva - 0.16f, reserva + 0.08f, y);
                // Visibility of a vertex starts at its side's own front, lowered by any band, and
                // is cut by the top edge.
                float entra = toqueArea * PincelII.suave(FRENTE[ja] - 0.12f, FRENTE[ja] + 0.08f, y);
                // Where a band has faded (FORCA near 0), only the part above the untouched front
                // stays visible through desce; with FORCA 0.25 and desce 0 the factor is 0.25.
                float faca = entra * (FORCA[ja] + (1f - FORCA[ja]) * desce);
                // Triangular highlight peaking 0.05 above the side's front and reaching zero 0.17
                // away (y = FRENTE + 0.135 gives 0.5); it is cut to 0.35 where the front was not
                // lowered by more than 0.05.
                float picoLingua = Math.max(0f, 1f - Math.abs(y - FRENTE[ja] - 0.05f) / 0.17f)
                        * (FRENTE[ja] < reserva - 0.05f ? 1f : 0.35f);
                // realce na faixa de transicao da borda de cima
                float crista = toqueArea < 0.999f ? 4f * toqueArea * (1f - toqueArea) : 0f;
                float capa = 0.30f + 0.52f * (1f - desce);
                // Base opacity capa is higher below the front; grazing views push it toward 1
                // through rasante squared.
                float alfa = forca * r.veu() * 1.55f * (capa + (1f - capa) * rasante * rasante)
                        * faca;
                int cor = Cor.mix(r.cor(), r.brilho(),
                        PincelII.sat(0.1f + 0.6f * picoLingua + 0.12f * y / ALTO + 0.55f * crista
                                + 0.3f * rasante * rasante * rasante));
                // Vertex j is written at offset j * 5 in the layout the quad loop below reads
                // back.
                int k = j * 5;
                linhaAtual[k] = vx;
                linhaAtual[k + 1] = y;
                linhaAtual[k + 2] = vz;
                linhaAtual[k + 3] = Math.min(0.92f, alfa * (1f + 0.35f * picoLingua + 0.5f * crista));
                // Masking to 24 bits leaves the float exponent at most 1, never NaN, so
                // floatToRawIntBits in the quad call gives back the same bits.
                linhaAtual[k + 4] = Float.intBitsToFloat(cor & 0xffffff);
            }
            // liga o anel anterior ao atual em quads
            if (e > 0)
                for (int j = 0; j < LADOS; j++) {
                    // Each quad joins vertices j and j+1 of the previous ring to the same pair of
                    // the current ring, in order around the quad; j+1 reaches 36, the seam copy of
                    // vertex 0.
                    int a = j * 5;
                    int b = (j + 1) * 5;
                    p.quad(linhaPara[a], linhaPara[a + 1], linhaPara[a + 2], Float.floatToRawIntBits(linhaPara[a + 4]), linhaPara[a + 3],
                            linhaPara[b], linhaPara[b + 1], linhaPara[b + 2], Float.floatToRawIntBits(linhaPara[b + 4]), linhaPara[b + 3],
                            linhaAtual[b], linhaAtual[b + 1], linhaAtual[b + 2], Float.floatToRawIntBits(linhaAtual[b + 4]), linhaAtual[b + 3],
                            linhaAtual[a], linhaAtual[a + 1], linhaAtual[a + 2], Float.floatToRawIntBits(linhaAtual[a + 4]), linhaAtual[a + 3]);
                }
            // After the swap, the ring just built becomes the previous ring for the next height
            // step.
            float[] t2 = linhaPara;
            linhaPara = linhaAtual;
            linhaAtual = t2;
        }
    }

    // Lingua: abaixa a frente do veu numa faixa de angulo e desenha a ponta
    // que desce por ela.
    private static void lingua(PincelII p, TrocaDef.Resquicio r, int i,
                        float reserva, float forca, double t, int semente) {
        // Offsets 401, 431 and 461 give each band its own three seeded values, fixed across
        // cycles.
        float lento = PincelII.acaso2(i + 401, semente);
        float ritmo = PincelII.acaso2(i + 431, semente);
        float fase0 = PincelII.acaso2(i + 461, semente);
        // ciclo proprio de cada lingua, com ritmo sorteado
        double tempoLingua = t / ((1.25 + 0.85 * ritmo) / r.queda()) + fase0;
        int ciclo = (int) Math.floor(tempoLingua);
        float fase = (float) (tempoLingua - ciclo);
        // These two draws use ciclo in their index, so every new cycle picks a fresh angle jitter
        // and a fresh depth.
        float flutua = PincelII.acaso2(i + ciclo * 17, semente + 71);
        float papel = PincelII.acaso2(i + ciclo * 29, semente + 73);
        double a = 2d * Math.PI * (i + 0.55 * lento + 0.30 * flutua) / LINGUAS;
        // Fades in over the first 6% of the cycle and out over the last 20%.
        float vivo = PincelII.suave(0f, 0.06f, fase) * (1f - PincelII.suave(0.80f, 1f, fase));
        // Front descends from reserva toward 0.06 + 0.55 * papel^2 on the curve 0.3f + 0.7f^2;
        // with reserva 1.0 and papel 0.5 the target is 0.1975, and at fase 0.5 the weight is
        // 0.325, giving 0.739.
        float alvo = reserva + (0.06f + 0.55f * papel * papel - reserva)
                * (0.30f * fase + 0.70f * fase * fase);
        float ganc = 0.27f + 0.09f * ritmo - 0.05f * fase; // a faixa estreita ao longo do ciclo
        // Angular distance is wrapped into 0..pi so that bands near angle 0 also reach sides near
        // 2pi; each side spans about 0.1745 rad, so a band touches a few sides.
        for (int j = 0; j < LADOS; j++) {
            double dist = Math.abs(2d * Math.PI * j / LADOS - a) % (2d * Math.PI);
            if (dist > Math.PI) dist = 2d * Math.PI - dist;
            if (dist >= ganc) continue;
            float curva = 1f - (float) dist / ganc;
            // Hermite easing 3c^2 - 2c^3 gives full depth at the band centre and none at its edge.
            float borda = reserva + (alvo - reserva) * (curva * curva * (3f - 2f * curva));
            // Taking the minimum lets overlapping bands combine, and the deepest band at a side
            // also sets its strength.
            if (borda < FRENTE[j]) {
                FRENTE[j] = borda;
                FORCA[j] = vivo;
            }
        }
        // The drop head shows only once the front is at least a little below reserva, so a band
        // just starting draws nothing.
        float miolo = forca * vivo * PincelII.suave(0.02f, 0.16f, reserva - alvo);
        if (miolo < 0.02f) return;

        float flat = 1.02f;
        // The head is placed on the veil at its current front height, 2% outside the veil radius.
        float px = (float) Math.cos(a) * px(alvo) * flat;
        float pz = (float) Math.sin(a) * pz(alvo) * flat;
        float ral = 0.052f + 0.028f * ritmo;
        p.luz();
        // Ribbon narrowing upward from the head, with zero opacity at the top point.
        p.fita().ponto(px, alvo + 0.26f, pz, 0.010f, r.cor(),
                        0.00f)
                .ponto(px, alvo + 0.12f, pz, ral * 0.55f, r.cor(),
                        miolo * 0.8f)
                .ponto(px, alvo + 0.03f, pz, ral * 1.05f, Cor.mix(r.cor(),
                        r.brilho(), 0.35), miolo)
                .ponto(px, alvo - ral, pz, ral * 0.50f, r.brilho(),
                        miolo * 0.7f)
                .fim();
        p.disco(px, alvo, pz, ral * 1f, r.brilho(), miolo,
                r.cor(), miolo * 0.9f, 10);
        p.soma();
        p.disco(px, alvo, pz, ral * 2.6f, r.cor(), miolo * 0.5f,
                r.cor(), 0f, 10);
        p.disco(px, alvo + ral * 0.25f, pz, ral * 0.45f,
                r.brilho(),
                miolo * 0.9f, r.brilho(), 0f, 8);
        // Leaves the pincel in luz after the soma passes.
        p.luz();
    }

    // Fios que escorrem pela casca: cada um desce num ciclo proprio, com cauda
    // em fita e cabeca em disco.
    private static void fios(PincelII p, TrocaDef.Resquicio r, float dano, float forca,
                      double t, int semente) {
        int n = r.gotas();
        // Number of active threads grows with damage; with n = 10 and dano = 0 it is 2.5, so sat
        // receives 2.5, 1.5, 0.5 for the first three threads and a negative value from i = 3.
        float planicie = n * (0.25f + 0.75f * dano);
        float alto = topo(dano);

        for (int i = 0; i < n; i++) {
            float viva = PincelII.sat(planicie - i);
            if (viva <= 0f) break;

            // ordem embaralhada dos fios pelo anel; o passo (7, ou 11 quando n é múltiplo de 7)
            // é primo com n (até 48), então cada fio tem um índice próprio
            int cicloIdx = (i * (n % 7 == 0 ? 11 : 7) + 3) % n;
            // Offsets 71 and 143 separate the per-thread streams; they use cicloIdx, so the
            // scattered index also picks the seeds.
            float angulo0 = PincelII.acaso2(cicloIdx, semente);
            float ritmo = PincelII.acaso2(cicloIdx + 71, semente);
            float fase0 = PincelII.acaso2(cicloIdx + 143, semente);
            double federTempo = t / ((1.25 + 0.95 * ritmo) / r.queda()) + fase0;
            int ciclo = (int) Math.floor(federTempo);
            float fase = (float) (federTempo - ciclo);

            float flutua = PincelII.acaso2(cicloIdx + 13 * ciclo, semente + 5);
            // Evenly spread base angle plus per-cycle jitter of at most 0.175 rad either way (0.35
            // * 0.5).
            double angulo = 2d * Math.PI * (cicloIdx + 0.5 * angulo0) / n
                    + (flutua - 0.5) * 0.35;
            // Starting height is capped by the veil top, so threads never start above the veil.
            float picoFinal = Math.min(alto, 2.40f - 0.65f * flutua * flutua);

            // a cabeca desce do pico acelerando; a cauda cresce atras dela
            float raio = picoFinal + (0.1f + 0.35f * angulo0 - picoFinal)
                    * (0.22f * fase + 0.78f * fase * fase);
            // Tail length goes from 0.14 at fase 0 to 0.515 at fase 1.
            float cauda = 0.14f + 0.50f * fase * (1.35f - 0.60f * fase);
            float vida = forca * viva * PincelII.suave(0f, 0.10f, fase)
                    * (1f - PincelII.suave(0.84f, 1f, fase));
            if (vida < 0.01f) continue;

            float ral = 0.03f + 0.016f * ritmo;
            // dois passes: corpo largo em luz, nucleo fino em soma
            for (int k = 0; k < 2; k++) {
                if (k == 0) {
                    p.luz();
                } else {
                    p.soma();
                }
                p.fita();
                for (int s = 0; s <= TRECHOS; s++) {
                    float frac = s / (float) TRECHOS;
                    // Tail points run upward from the head; 2.44 keeps them under ALTO, where the
                    // veil margin has closed.
                    float h = raio + cauda * frac;
                    if (h > 2.44f) h = 2.44f;
                    double ang = angulo + 0.07 * Math.sin(h * 4.2 + cicloIdx * 1.7);
                    float larg = ral * (1f - 0.82f * frac) * (k == 0 ? 1.35f : 0.55f);
                    // Fades the tail out where it nears the veil top.
                    float toque = 1f - PincelII.suave(alto - 0.18f, alto + 0.02f, h);
                    // The 1.01 factor lifts threads slightly off the veil so they are not hidden
                    // inside it.
                    p.ponto((float) Math.cos(ang) * px(h) * 1.01f, h, (float) Math.sin(ang) * pz(h) * 1.01f, larg,
                            k == 0 ? Cor.mix(r.cor(), r.brilho(), 0.25 * (1f - frac)) : r.brilho(),
                            vida * toque * (1f - frac) * (k == 0 ? 0.95f : 0.75f));
                }
                p.fim();
            }
            // Head disc at the bottom end of the tail, using the unjittered angle.
            float hx = (float) Math.cos(angulo) * px(raio) * 1.01f;
            float hz = (float) Math.sin(angulo) * pz(raio) * 1.01f;
            p.luz();
            p.disco(hx, raio, hz, ral * 1.25f, r.brilho(), vida * 0.95f, r.cor(), vida * 0.55f, 8);
            p.soma();
            p.disco(hx, raio, hz, ral * 2.6f, r.cor(), vida * 0.4f, r.cor(), 0f, 8);
        }
    }

    // Particulas que se soltam do veu e caem, cada uma num ciclo proprio.
    private static void soltos(PincelII p, TrocaDef.Resquicio r, float dano, float forca,
                        double t, int semente) {
        int n = Math.round(SOLTOS * (0.35f + 0.65f * dano));
        float alto = topo(dano);
        // Only the string "faiscas" changes the launch height here; solto uses the type again to
        // pick the shape.
        boolean faiscas = "faiscas".equals(r.tipo());
        for (int i = 0; i < n; i++) {
            // Per-particle period 0.85 + 0.7 * draw, offset by a second draw; the draws below use
            // ciclo, so each cycle relaunches at a new spot.
            double tempo = t / (0.85 + 0.7 * PincelII.acaso2(i + 211, semente))
                    + PincelII.acaso2(i + 307, semente);
            int ciclo = (int) Math.floor(tempo);
            float fase = (float) (tempo - ciclo);
            float angulo0 = PincelII.acaso2(i * 31 + ciclo, semente + 9);
            float altura = PincelII.acaso2(i * 17 + ciclo, semente + 23);
            float giro = PincelII.acaso2(i * 53 + ciclo, semente + 41);
            double angulo = 2d * Math.PI * angulo0;
            // Sparks start high (1.85 + 0.45 * altura), other types lower (0.85 + 1.25 * altura).
            float y0 = faiscas ? 1.85f + 0.45f * altura : 0.85f + 1.25f * altura;
            // Launches above the veil top are pulled down under it, and very low ones are skipped.
            if (y0 > alto) y0 = alto - 0.15f * giro;
            if (y0 < 0.25f) continue;
            float abre = 1f + 0.5f * fase * (0.4f + giro);
            // The drop reaches 0.95 * queda at fase 1 (0.1 + 0.85), and 0.04 is the floor.
            float y = Math.max(0.04f, y0 - (0.1f * fase + 0.85f * fase * fase) * r.queda());
            float balanco = (float) Math.sin(fase * 7f + angulo0 * 20f) * 0.04f;
            // Horizontal position uses the launch radius px(y0), spread outward by abre, not the
            // radius at the current height.
            float x = (float) Math.cos(angulo) * (px(y0) * abre + balanco);
            float z = (float) Math.sin(angulo) * (pz(y0) * abre + balanco);
            // Particles are gone by the end of the cycle; the fade-out begins at fase 0.55.
            float vis = forca * PincelII.suave(0f, 0.12f, fase) * (1f - PincelII.suave(0.55f, 1f, fase));
            if (vis < 0.01f) continue;
            // Size factor is 0.95 + altura, and the i * 0.37 offset keeps the spark stars from
            // turning in step.
            solto(p, r.tipo(), x, y, z, 0.95f + 1f * altura, fase, giro, r.cor(), r.brilho(), vis,
                    t + i * 0.37);
        }
    }

    // Desenha uma particula solta conforme o tipo do resquicio.
    static void solto(PincelII p, String movimento, float qx, float qy, float qz,
            float raio, float vida, float n, int cor, int calor, float vis,
            double t) {
        // String match on the residue type; any unmatched type, including "faiscas", takes the
        // default streak-and-star shape.
        switch (movimento) {
        // Rotation comes from vida and n, so each stone turns as it falls.
        case "pedras" -> pedra(p, qx, qy, qz, 0.040f * raio,
                vida * 5f + n * 9f, cor, calor, vis);
        case "tinta" -> {
            float cauda = 0.130f * raio * (0.6f + 1.1f * vida);
            p.luz();
            p.fita().ponto(qx, qy + cauda, qz, 0.002f, cor, 0f)
                    .ponto(qx, qy + cauda * 0.35f, qz, 0.010f * raio, cor,
                            vis * 0.90f)
                    .ponto(qx, qy, qz, 0.026f * raio, calor, vis)
                    .ponto(qx, qy - 0.030f * raio, qz, 0.012f * raio, cor,
                            vis * 0.7f).fim();
            p.soma();
            p.disco(qx, qy, qz, 0.050f * raio, cor, vis * 0.35f, cor, 0f, 8);
        }
        case "goma" -> {
            float puxe = 0.032f * raio;
            p.luz();
            p.fita().ponto(qx, qy + 0.12f * raio * (0.5f + vida), qz, 0.004f, cor, 0f)
                    .ponto(qx, qy + 0.04f * raio, qz, 0.014f * raio, cor,
                            vis * 0.9f)
                    .ponto(qx, qy, qz, puxe, cor, vis).fim();
            p.esfera(qx, qy, qz, puxe, calor, cor,
                    Cor.mix(cor, 0x8A2A5A, 0.45), calor, vis, 10);
        }
        case "cera" -> {
            float pingo = 0.026f * raio;
            p.luz();
            p.fita().ponto(qx, qy + 0.11f * raio, qz, 0.003f, cor, 0f)
                    .ponto(qx, qy + 0.05f * raio, qz, 0.008f * raio, cor,
                            vis * 0.80f)
                    .ponto(qx, qy, qz, pingo * 0.9f, cor, vis).fim();
            p.esfera(qx, qy, qz, pingo, calor, cor,
                    Cor.mix(cor, 0x3A0A1C, 0.60), calor, vis, 10);
            p.soma();
            p.brilho(qx, qy, qz, 0.070f * raio, cor, vis * 0.30f, 8);
        }
        case "flocos" -> floco(p, qx, qy, qz, 0.050f * raio,
                n * 12f + vida * 9f, n * 7f + vida * 5f, cor, calor, vis);
        case "poeira" -> {
            p.soma();
            p.brilho(qx, qy, qz, 0.085f * raio, cor, vis * 0.55f, 8);
            p.estrela(qx, qy, qz, 0.055f * raio, cor, calor, vis,
                    vida * 1.5f);
        }
        case "labaredas" -> {
            // The flame shortens as vida rises, down to half length at vida 1.
            float var = 0.160f * raio * (1f - 0.5f * vida); // a chama encolhe e morre
            p.luz();
            p.fita().ponto(qx, qy - var * 0.35f, qz, 0.0040f, cor, 0f)
                    .ponto(qx, qy, qz, 0.034f * raio, cor, vis * 0.95f)
                    .ponto(qx + 0.012f, qy + var * 0.45f, qz, 0.020f * raio, cor,
                            vis * 0.7f)
                    .ponto(qx - 0.01f, qy + var, qz, 0.0030f, cor, 0f).fim();
            p.soma();
            p.fita().ponto(qx, qy - var * 0.20f, qz, 0.0030f, calor, 0f)
                    .ponto(qx, qy, qz, 0.016f * raio, calor, vis)
                    .ponto(qx, qy + var * 0.5f, qz, 0.0020f, calor, 0f)
                    .fim();
        }
        case "hexagonos" -> {
            // The plane axes are read from p right after p.base(qx, qy, qz) and kept in locals
            // before the mode switches.
            p.base(qx, qy, qz);
            // The ring shrinks by up to 35% over the particle's life.
            float aro = 0.052f * raio * (1f - 0.35f * vida);
            float pnx = p.rx, pny = p.ry, pnz = p.rz;
            float pux = p.ux, puy = p.uy, puz = p.uz;
            p.luz();
            p.poligono(qx, qy, qz, pnx, pny, pnz, pux, puy, puz, aro, 6,
                    vida * 2f + n * 6f, cor, vis * 0.18f, cor,
                    vis * 0.30f);
            p.soma();
            p.poligonoLinha(qx, qy, qz, pnx, pny, pnz, pux, puy, puz, aro, 6,
                    vida * 2f + n * 6f, 0.012f * raio, calor, vis);
        }
        case "estilhacos" -> estilhaco(p, qx, qy, qz, 0.065f * raio,
                n * 9f + vida * 8f, n * 4f + vida * 6f, cor, calor, vis);
        // Vertical streak above the particle with a star on it; both stars turn with t * 0.6.
        default -> { // faiscas e demais: risco + estrela girando
            p.luz();
            p.linha(qx, qy + 0.15f * raio, qz, qx, qy, qz,
                    0.016f * raio, cor, cor, 0f, vis * 0.90f);
            p.estrela(qx, qy, qz, 0.115f * raio * (1f - 0.35f * vida),
                    cor, Cor.mix(cor, calor, 0.45), vis,
                    (float) (t * 0.6));
            p.soma();
            p.estrela(qx, qy, qz, 0.060f * raio * (1f - 0.35f * vida), cor,
                    calor, vis * 0.90f, (float) (t * 0.6));
        }
        }
    }

    // Floco: losango girado por dois angulos, com estrela por cima que acende
    // conforme a face se alinha com a base do pincel.
    static void floco(PincelII p, float qx, float qy, float qz, float raio,
            float n, float vida, int cor, int calor, float vis) {
        // n and vida are used as two rotation angles, giving two half-diagonals vA and vB.
        float cx0 = (float) Math.cos(n), sx0 = (float) Math.sin(n);
        float cy0 = (float) Math.cos(vida), sy0 = (float) Math.sin(vida);
        float vAx = cx0 * raio, vAy = sx0 * raio * 0.6f, vAz = sx0 * sy0 * raio;
        float vBx = -sx0 * cy0 * raio * 0.8f, vBy = cx0 * cy0 * raio * 0.8f,
                vBz = sy0 * raio * 0.8f;
        // Cross product of the half-diagonals gives the face normal, compared with p.nx..p.nz
        // after p.base.
        float nx0 = vAy * vBz - vAz * vBy, ny0 = vAz * vBx - vAx * vBz,
                nz0 = vAx * vBy - vAy * vBx;
        float nvn = (float) Math.sqrt(nx0 * nx0 + ny0 * ny0 + nz0 * nz0);

        p.base(qx, qy, qz);
        // Absolute cosine between the face and the pincel normal; the 1e-9 guard gives 0 for a
        // collapsed face.
        float falta = nvn < 1e-9f ? 0f : Math.abs(
                (nx0 * p.nx + ny0 * p.ny + nz0 * p.nz) / nvn);
        float falta3 = falta * falta * falta;
        int corFace = Cor.mix(Cor.mix(cor, 0x5A2E08, 0.45), Cor.mix(cor, calor, 0.70),
                0.25 + 0.75 * falta);
        p.luz();
        p.quad(qx - vAx, qy - vAy, qz - vAz, corFace, vis,
                qx + vBx, qy + vBy, qz + vBz, corFace, vis,
                qx + vAx, qy + vAy, qz + vAz, corFace, vis,
                qx - vBx, qy - vBy, qz - vBz, corFace, vis);

        p.soma();
        // falta3 squared is falta^6, so the star shows only when the face is nearly aligned: falta
        // 0.9 gives about 0.53.
        p.estrela(qx, qy, qz, raio * 2.2f, cor, calor, vis * falta3 * falta3 * 0.90f,
                0.4f);
    }

    // Estilhaco: triangulo com um fio de brilho numa aresta.
    static void estilhaco(PincelII p, float qx, float qy, float qz, float raio,
            float n, float vida, int cor, int calor, float vis) {
        float cx0 = (float) Math.cos(n), sx0 = (float) Math.sin(n);
        float cTilt = (float) Math.cos(vida), sTilt = (float) Math.sin(vida);
        // vA lies in the x-y plane and vB is half as long, tilted by vida out of that plane.
        float vAx = cx0 * raio, vAy = sx0 * raio, vAz = 0f;
        float vBx = -sx0 * cTilt * raio * 0.5f, vBy = cx0 * cTilt * raio * 0.5f,
                vBz = sTilt * raio * 0.5f;
        p.luz();
        // The third vertex sits opposite, at -1.4 vB - 0.4 vA, making an irregular sliver.
        p.tri(qx + vAx, qy + vAy, qz + vAz, Cor.mix(cor, calor, 0.35), vis,
                qx + vBx, qy + vBy, qz + vBz, Cor.mix(cor, 0x14060C, 0.35), vis,
                qx - vBx * 1.4f - vAx * 0.4f, qy - vBy * 1.4f - vAy * 0.4f,
                qz - vBz * 1.4f, cor, vis);

        p.soma();
        // The glint line runs along the edge from vertex A to vertex B.
        p.linha(qx + vAx, qy + vAy, qz + vAz, qx + vBx, qy + vBy, qz + vBz,
                raio * 0.14f, calor, vis * 0.80f);
    }

    // Pedra: pentagono cheio com contorno.
    static void pedra(PincelII p, float qx, float qy, float qz, float raio,
            float n, int cor, int calor, float vis) {
        p.base(qx, qy, qz);
        float pnx = p.rx, pny = p.ry, pnz = p.rz;
        float pux = p.ux, puy = p.uy, puz = p.uz;
        p.luz();
        // The fill uses fixed dark colours, so only the contour takes the residue colours.
        p.poligono(qx, qy, qz, pnx, pny, pnz, pux, puy, puz, raio, 5, n,
                0x4A4046, vis, 0x2A2226, vis);
        p.soma();
        p.poligonoLinha(qx, qy, qz, pnx, pny, pnz, pux, puy, puz, raio, 5, n,
                0.28f * raio, Cor.mix(cor, calor, 0.20), vis * 0.90f);
    }
}
