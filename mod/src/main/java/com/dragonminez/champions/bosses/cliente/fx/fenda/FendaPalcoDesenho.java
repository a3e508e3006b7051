package com.dragonminez.champions.bosses.cliente.fx.fenda;

import com.dragonminez.champions.bosses.fenda.FendaRegras;
import com.dragonminez.champions.cosmos.fenda.FendaDesenho;
import com.dragonminez.champions.cosmos.fenda.FendaEstado;
import com.dragonminez.champions.cosmos.fenda.FendaGl;
import com.dragonminez.champions.cosmos.fenda.FendaLotes;
import com.dragonminez.champions.cosmos.fenda.FendaRede;
import com.dragonminez.champions.cosmos.fenda.FendaTempo;
import com.dragonminez.champions.cosmos.fenda.FendaVidro;
import com.dragonminez.champions.galactic.cinematic.client.GalacticRift;

import java.io.IOException;
import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Draws the rift stage: the rune ring, the anchor blades with their energy edges, and the crystal
 * plate with the countdown. GL calls need the context that built the VAOs and programs to be
 * current.
 */
public final class FendaPalcoDesenho {

    // cores recebidas do chamador
    private final float[] corB;   // brilho
    private final float[] corC;   // centro / nucleo

    // ---- runas do anel: atlas 4x4, uma celula sorteada por posicao ----
    private static final int N_RUNAS = 42;
    /**
     * Must equal the 4x4 cell count used when building rune UVs; each entry of idxRunas is a cell
     * 0..15.
     */
    private static final int NG = 16;                                 // celulas do atlas (4x4)
    private final FendaGl.Estado gl;
    private final FendaGl.Programa pPlaca, pFundo, pLamina;
    private final int vaoPlaca, bufPlaca, vaoFundo, bufFundo, vaoLamina, bufLamina;
    private final int nLamina;

    private final int texRunas;     // atlas de runas
    private final int texDigitos;      // atlas de digitos (11 glifos, 0-9 e :)
    private final int texBrilho;       // textura do brilho dos digitos
    private final int texLaminaBase;
    private final int texLaminaGlow;
    private final int[] idxRunas = new int[N_RUNAS];           // celula do atlas por posicao
    private final FendaLotes.Quads runas = new FendaLotes.Quads(1.0f);      // lote sobre o anel

    // buffer de upload reutilizado (nao aloca por frame)
    private FloatBuffer buf = MemoryUtil.memAllocFloat(6 * 6 * 64);

    /** Centro da placa no ultimo quadro desenhado. */
    public final double[] placaO = new double[3];
    /** Meia-largura e meia-altura da placa no ultimo quadro desenhado. */
    public double placaHL;
    public double placaHA;

    /** Carrega shaders e prepara os VAOs da placa, do fundo e da lamina. {@code lamina} =
     *  malha intercalada pos3|nor3|uv2. Texturas enviadas prontas. */
    public FendaPalcoDesenho(FendaGl.Estado gl, FendaGl.Fonte fonte, float[] lamina,
                              int texRunas, int texDigitos, int texBrilho,
                              int texLaminaBase, int texLaminaGlow,
                              float[] corBrilho, float[] corClaro) throws IOException {
        this.gl = gl;
        this.texRunas = texRunas;
        this.texDigitos = texDigitos;
        this.texBrilho = texBrilho;
        this.texLaminaBase = texLaminaBase;
        this.texLaminaGlow = texLaminaGlow;
        this.corB = corBrilho;
        this.corC = corClaro;

        // The VAOs below feed attribute locations 0, 1, 2, which must match these names in the
        // order listed.
        pPlaca = FendaGl.programa(fonte, "placa.vsh", "placa.fsh", "aPos", "aUv", "aZ");
        pFundo = FendaGl.programa(fonte, "placafundo.vsh", "placafundo.fsh", "aPos", "aQ");
        pLamina = FendaGl.programa(fonte, "lamina.vsh", "lamina.fsh", "aPos", "aNor", "aUv");

        // atribuicao aleatoria das runas as 42 posicoes, sorteada UMA vez com seed fixa
        GalacticRift.Sorteio sorteio = new GalacticRift.Sorteio(77);
        // The fixed seed gives the same rune layout on every construction. The floor keeps indices
        // in 0..15 as long as next() stays in [0,1).
        for (int i = 0; i < N_RUNAS; i++) idxRunas[i] = (int) Math.floor(sorteio.next() * NG);

        // ---- placa: quad do digito, atributos (pos.xyz | uv.xy | z) ----
        vaoPlaca = GL30.glGenVertexArrays();
        bufPlaca = GL15.glGenBuffers();
        GL30.glBindVertexArray(vaoPlaca);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, bufPlaca);
        GL20.glEnableVertexAttribArray(0);
        // 6 floats (24 bytes) per vertex: pos at offset 0, uv at 12, z at 20.
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 6 * 4, 0L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, 6 * 4, 3 * 4L);
        GL20.glEnableVertexAttribArray(2);
        GL20.glVertexAttribPointer(2, 1, GL11.GL_FLOAT, false, 6 * 4, 5 * 4L);

        // ---- fundo do cristal: pos.xyz | q.xy ----
        vaoFundo = GL30.glGenVertexArrays();
        bufFundo = GL15.glGenBuffers();
        GL30.glBindVertexArray(vaoFundo);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, bufFundo);
        GL20.glEnableVertexAttribArray(0);
        // 5 floats (20 bytes) per vertex: pos at offset 0, q at 12.
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 5 * 4, 0L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, 5 * 4, 3 * 4L);

        // ---- lamina: malha estatica (pos3|nor3|uv2), sobe uma vez ----
        vaoLamina = GL30.glGenVertexArrays();
        bufLamina = GL15.glGenBuffers();
        GL30.glBindVertexArray(vaoLamina);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, bufLamina);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, lamina, GL15.GL_STATIC_DRAW);
        GL20.glEnableVertexAttribArray(0);
        // 8 floats (32 bytes) per vertex: pos at 0, normal at 12, uv at 24.
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 8 * 4, 0L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, 8 * 4, 3 * 4L);
        GL20.glEnableVertexAttribArray(2);
        GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, 8 * 4, 6 * 4L);
        // Vertex count for glDrawArrays. A trailing partial vertex (length not a multiple of 8) is
        // never drawn.
        nLamina = lamina.length / 8;
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    // ====================================================================
    // DADOS POR QUADRO (preenchidos pelo chamador; o desenho so le)
    // ====================================================================
    public static final class Dados {
        /** quadro tangente da fenda (z = normal do portal). */
        public FendaRegras.Quadro q;
        /** raio do anel. */
        public double raioAnel;
        /** extensao usada para o fim da aresta de energia das ancoras. */
        public double L;
        /** ancoras do anel: [i][0] = carga (limitada a 0..1 no desenho). */
        public float[][] ancoras = new float[0][];
        /** tempo restante em segundos (mostrado na placa). */
        public double rest;
        /** true = fenda aberta. */
        public boolean abriu;
        /** posicao do olho; os vertices sao enviados relativos a ele. */
        public double[] olho;
        /** direcao da luz do sol usada na lamina. Unitario. */
        public double[] sol = {0, 1, 0};
        /** direcao de luz do terreiro usada na lamina. Unitario. */
        public double[] terra = {0, 0, 1};
        /** Ancora e meia-altura da placa. null / <= 0 = layout padrao do palco. */
        public double[] oPlaca;
        /**
         * Values of 0 or less select the default height 13 * raioAnel / 92.
         */
        public double hPlaca;
    }

    private static final double[] GLIFO_ANG = {150, 30, 270};

    /**
     * A character's index here is its atlas cell (':' = 10). The order must match texDigitos.
     */
    private static final String GLIFOS = "0123456789:";

    // avancos dos glifos da placa, em multiplos da altura
    private static final double AV = 0.62;   // avanco: digito
    private static final double AV2 = 0.36;  // avanco: ":"

    // camadas atras da face de cada digito, a z decrescente -> espessura sintetizada
    private static final int CAMADAS = 6;

    /** Anel (circulos + tracos girando) e a cadeia de runas em volta dele, via o lote
     *  {@link #runas}. Runas ate a fracao {@code s.runas} ficam acesas; o pulso so modula a luz. */
    public void anel(FendaEstado s, Dados d, FendaRede.Lotes lotes, Matrix4f pv,
                      FendaDesenho desenho, double[] olho, double[] camRight, double[] camUp) {
        double t = s.t, al = s.anelAlfa, gira = s.gira, puls = s.anelPulso;
        // raio abre de 84% a 100% conforme s.anelAbre
        double R = d.raioAnel * (0.84 + 0.16 * FendaTempo.eout(s.anelAbre));
        // Equals 1 at raioAnel 96, so the literal widths below are tuned for that radius.
        double kl = d.raioAnel / 96.0;   // espessuras proporcionais ao raio
        FendaRegras.Quadro q = d.q;

        // Below this alpha neither the circles nor the rune batch are built or drawn this frame.
        if (al > 0.01) {
            // circulos: halo largo suave + nucleo brilhante + fio claro
            double[] c1 = circ(q, R, 150, 0.006, t);
            double[] c2 = circ(q, R * 1.09, 150, 0.004, t);
            double[] cf = circ(q, R * 0.985, 120, 0.003, t);
            lotes.glow.fita(c1, 150, 2.3 * kl * (1 + puls), 0.26 * al * (1 + puls), corB[0], corB[1], corB[2], true, false);
            lotes.nucleo.fita(c1, 150, 0.34 * kl, 0.75 * al, corC[0], corC[1], corC[2], true, true);
            lotes.glow.fita(c2, 150, 1.4 * kl, 0.14 * al, corB[0], corB[1], corB[2], true, false);
            lotes.nucleo.fita(c2, 150, 0.2 * kl, 0.5 * al, corC[0], corC[1], corC[2], true, true);
            lotes.nucleo.fita(cf, 120, 0.12 * kl, 0.28 * al, corB[0], corB[1], corB[2], true, true);

            // 24 tracos radiais girando no sentido contrario
            double[] seg = new double[6];
            for (int i = 0; i < 24; i++) {
                // Runs opposite to the rune chain (+gira) and 1.6 times faster.
                double a = (double) i / 24 * Math.PI * 2 - gira * 1.6;
                double[] p0 = q.pt(Math.cos(a) * R * 0.94, Math.sin(a) * R * 0.94, 0.3);
                double[] p1 = q.pt(Math.cos(a) * R * 0.97, Math.sin(a) * R * 0.97, 0.3);
                seg[0] = p0[0];
                seg[1] = p0[1];
                seg[2] = p0[2];
                seg[3] = p1[0];
                seg[4] = p1[1];
                seg[5] = p1[2];
                lotes.nucleo.fita(seg, 2, 0.18 * kl, 0.5 * al, corB[0], corB[1], corB[2], false, true);
            }

            // ---- cadeia de runas: cada posicao com um glifo sorteado do atlas, girando
            //      com `gira`. Acesa = posicao ate s.runas; o pulso so modula a luz. ----
            double forca = al * (1.0 + puls * 1.4);
            double tam = d.raioAnel * 0.058;                  // tamanho do quad da runa
            double rr   = R * 1.045;                             // raio da cadeia, logo fora do anel
            double lim = s.runas;                               // fracao da cadeia ja acesa
            runas.comecar(olho, camRight, camUp);
            for (int i = 0; i < N_RUNAS; i++) {
                double fase = (double) i / N_RUNAS;
                double a = fase * Math.PI * 2 + gira;            // a cadeia gira em volta do anel
                double co = Math.cos(a), si = Math.sin(a);
                // Example: g = 6 gives column 2, row 1, so UVs (0.5, 0.25) to (0.75, 0.5).
                int g = idxRunas[i], cl = g % 4, li = g / 4;
                // Position 0 has fase 0, so it counts as lit whenever s.runas is 0 or more.
                double lig = fase <= lim ? 1.0 : 0.0;
                // cintilacao lenta por posicao
                double pul = 0.72 + 0.28 * Math.sin(t * 2.2 + fase * 40.0);
                // apagada = base escura do brilho; acesa = mistura brilho/centro reforcada
                float r  = (float) (((1 - lig) * corB[0] * 0.32 + lig * (corB[0] * 0.55 + corC[0] * 0.45) * 2.4 * pul) * forca);
                float gg = (float) (((1 - lig) * corB[1] * 0.32 + lig * (corB[1] * 0.55 + corC[1] * 0.45) * 2.4 * pul) * forca);
                float b  = (float) (((1 - lig) * corB[2] * 0.32 + lig * (corB[2] * 0.55 + corC[2] * 0.45) * 2.4 * pul) * forca);
                // Unlit runes keep 35% alpha, so the whole chain stays visible.
                float af = (float) (0.35 + 0.65 * lig);

                // quad no plano da fenda: eixo radial + tangente
                double[] v0 = cantoRuna(q, co, si, rr, tam, -0.5, -0.5);
                double[] v1 = cantoRuna(q, co, si, rr, tam,  0.5, -0.5);
                double[] v2 = cantoRuna(q, co, si, rr, tam,  0.5,  0.5);
                double[] v3 = cantoRuna(q, co, si, rr, tam, -0.5,  0.5);
                runas.quad(v0, v1, v2, v3, (cl) / 4f, (li) / 4f, (cl + 1) / 4f, (li + 1) / 4f,
                        r, gg, b, af);
            }
            desenho.quads(runas, texRunas, pv);
        }
    }

    /** Vertice do quad de uma runa no plano da fenda. px/py em [-0.5,0.5]: py ao longo do
     *  raio (a partir de rr), px ao longo da tangente. */
    private static double[] cantoRuna(FendaRegras.Quadro q, double co, double si, double rr,
                                       double tam, double px, double py) {
        // Example: rr = 100, tam = 5, py = 0.5 gives radius 102.5.
        double rad = rr + py * tam;     // distancia ao centro
        double tan = px * tam;          // deslocamento tangencial
        // Height 0.4 puts runes just in front of the ring's 0.3 layer.
        return q.pt(co * rad - si * tan, si * rad + co * tan, 0.4);
    }

    /** Circulo de N pontos no plano da fenda, com ondulacao de amplitude {@code wob}. */
    private static double[] circ(FendaRegras.Quadro q, double rr, int N, double wob, double t) {
        double[] o = new double[N * 3];
        for (int i = 0; i < N; i++) {
            double a = (double) i / N * Math.PI * 2;
            // The radius factor stays within 1 +/- wob. With wob 0.006 that is +/-0.6%.
            double w = 1 + wob * (Math.sin(3 * a + t * 2.1) * 0.6 + 0.4 * Math.sin(7 * a - t * 3.3));
            double[] p = q.pt(Math.cos(a) * rr * w, Math.sin(a) * rr * w, 0.3);
            o[i * 3] = p[0];
            o[i * 3 + 1] = p[1];
            o[i * 3 + 2] = p[2];
        }
        return o;
    }

    // ====================================================================
    // ANCORAS: lamina + aresta de energia ate o centro + brilho de carga
    // ====================================================================

    /** Laminas das ancoras em volta do anel e suas arestas de energia conforme a carga. */
    public void ancoras(FendaEstado s, Dados d, FendaRede.Lotes lotes, Matrix4f pv) {
        double t = s.t, vis = s.anelAlfa, R = d.raioAnel;
        if (vis <= 0.02) return;
        FendaRegras.Quadro q = d.q;
        double esc = (R / 96.0) * 1.42;   // escala da lamina
        int total = d.ancoras.length;

        for (int i = 0; i < total; i++) {
            // Charge is clamped here, so out-of-range values only saturate.
            double liga = Math.max(0f, Math.min(1f, d.ancoras[i][0]));   // carga
            double[] loc = FendaRegras.ancora(i, total, R);
            // The anchor must be off the centre: r0 = 0 would make both radial components NaN.
            double r0 = Math.hypot(loc[0], loc[1]);
            double rad0 = loc[0] / r0, rad1 = loc[1] / r0;   // direcao radial
            // afasta com a explosao e balanca devagar ao redor da posicao
            double rr = R * (1.3 + 0.7 * s.explode);
            // The sway is +/-0.6 world units along cima, independent of R.
            double bal = Math.sin(t * 0.9 + i * 2.1) * 0.6;
            double[] c = q.pt(rad0 * rr, rad1 * rr + bal, 1.5);
            double[] dirIn = dirV(q, -rad0, -rad1, 0);

            // Blades vanish near full explosion, but the energy edge and sprites below are still
            // emitted.
            if (s.explode < 0.99)
                lamina(c, q, dirIn, esc, liga, t, i, vis, pv, d);

            // ponta da lamina -> inicio da aresta de energia
            double[] ponta = {c[0] + dirIn[0] * 12.4 * esc, c[1] + dirIn[1] * 12.4 * esc, c[2] + dirIn[2] * 12.4 * esc};

            if (liga > 0.02) {
                // aresta de energia ponta -> centro, ponderada pela carga, com pulso correndo
                double[] fim = q.pt(rad0 * d.L * 0.28, rad1 * d.L * 0.28, 0.5);
                double[] lado = dirV(q, -rad1, rad0, 0);   // perpendicular a aresta
                int NP = 16;
                double[] pts = new double[NP * 3];
                double[] wG = new double[NP], aG = new double[NP], wN = new double[NP], aN = new double[NP];
                // Pulse position along the edge, in [0,1) for non-negative t, offset per anchor.
                double corre = (t * 1.1 + i * 0.37) % 1.0;
                for (int k = 0; k < NP; k++) {
                    double u = (double) k / (NP - 1);
                    // sin(u*PI) is zero at both ends, so the wobble never moves the endpoints off
                    // ponta and fim.
                    double w = Math.sin(u * Math.PI) * R * 0.0035;
                    double o = Math.sin(u * 13 + t * 9 + i) * w * 1;
                    pts[k * 3] = ponta[0] + (fim[0] - ponta[0]) * u + lado[0] * o;
                    pts[k * 3 + 1] = ponta[1] + (fim[1] - ponta[1]) * u + lado[1] * o;
                    pts[k * 3 + 2] = ponta[2] + (fim[2] - ponta[2]) * u + lado[2] * o;
                    wG[k] = 1.9 * esc;
                    // Gaussian pulse: the halo alpha runs from 0.5 to 1.0 times 0.22*liga, peaking
                    // where u = corre.
                    aG[k] = 0.22 * liga * (0.5 + 0.5 * Math.exp(-Math.pow((u - corre) * 6, 2)));   // pulso correndo na aresta
                    wN[k] = 0.34 * esc;
                    aN[k] = 0.8 * liga * (0.35 + 0.65 * Math.exp(-Math.pow((u - corre) * 7, 2)));
                }
                lotes.glow.fita(pts, NP, wG, aG, corB[0], corB[1], corB[2], false, false);   // halo
                lotes.nucleo.fita(pts, NP, wN, aN, corC[0], corC[1], corC[2], false, true);    // nucleo quente

                lotes.sprites.sprite(ponta[0], ponta[1], ponta[2], R * 0.16, R * 0.16, 0, corB[0], corB[1], corB[2], 0.3 * liga);
            } else {
                // Uncharged anchors only get a faint fixed glow at the blade centre.
                lotes.sprites.sprite(c[0], c[1], c[2], R * 0.09, R * 0.09, 0, corB[0], corB[1], corB[2], 0.08);
            }
        }
    }

    /** Vetor (x,y,z) do quadro da fenda levado para o mundo. */
    private static double[] dirV(FendaRegras.Quadro q, double x, double y, double z) {
        // A linear combination of the frame axes, not normalized: the result is unit length only
        // if (x,y,z) and the frame are.
        return new double[]{
                q.dir[0] * x + q.cima[0] * y + q.z[0] * z,
                q.dir[1] * x + q.cima[1] * y + q.z[1] * z,
                q.dir[2] * x + q.cima[2] * y + q.z[2] * z};
    }

    /** Lamina (malha estatica) em {@code c}, escala uniforme {@code esc}, com o eixo z
     *  oposto a normal da fenda e o eixo x perpendicular a {@code dirIn}. */
    private void lamina(double[] c, FendaRegras.Quadro q, double[] dirIn, double esc,
                        double liga, double t, int i, double vis, Matrix4f pv, Dados d) {
        // dirIn has no component along q.z, so the cross product is non-zero for an orthonormal
        // frame.
        double[] z = FendaRegras.norm(FendaRegras.mul(q.z, -1));        // frente = normal invertida
        double[] x = FendaRegras.norm(FendaRegras.cross(dirIn, z));
        // z and x are unit and orthogonal, so y needs no normalization.
        double[] y = FendaRegras.cross(z, x);                            // completa a base ortonormal
        double[] o = d.olho;
        // M = [x y z] * esc + translacao em coords relativas ao olho
        Matrix4f m = new Matrix4f(
                (float) (x[0] * esc), (float) (x[1] * esc), (float) (x[2] * esc), 0,
                (float) (y[0] * esc), (float) (y[1] * esc), (float) (y[2] * esc), 0,
                (float) (z[0] * esc), (float) (z[1] * esc), (float) (z[2] * esc), 0,
                (float) (c[0] - o[0]), (float) (c[1] - o[1]), (float) (c[2] - o[2]), 1);

        gl.programa(pLamina.id);
        // Blades are opaque and write depth, so later translucent passes are occluded by them.
        gl.semMistura();
        gl.profundidade(true, true, GL11.GL_LEQUAL);
        pLamina.m4("uPV", pv);
        pLamina.m4("uM", m);
        // brilho cresce com a carga e oscila por lamina
        pLamina.f("uGlow", (0.35 + 2.6 * liga
                + 1.2 * liga * Math.sin(t * 3.1 + i) * .3));
        pLamina.f("uAlfa", 1.0);
        pLamina.v3("uTinta", 0.61, 0.52, 1.00);
        pLamina.v3("uSol", d.sol);
        pLamina.v3("uTerra", d.terra);
        pLamina.v3("uFrente", q.f);
        pLamina.i("tBase", 0);
        pLamina.i("tGlow", 1);
        gl.textura(0, texLaminaBase);
        gl.textura(1, texLaminaGlow);
        gl.vao(vaoLamina);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, nLamina);
        // Both units are unbound so later passes do not sample the blade textures.
        gl.textura(1, 0);
        gl.textura(0, 0);
    }

    // ====================================================================
    // PLACA / CRISTAL: fundo e digitos
    // ====================================================================

    /** Segundos restantes como "MM:SS" (arredondado para cima, nunca negativo). */
    private static String formato(double rest) {
        // Rounds up and clamps at zero. Examples: 125.3 -> "02:06", 0.2 -> "00:01", -3 -> "00:00".
        int s = (int) Math.max(0, Math.ceil(rest));
        int m = s / 60, x = s % 60;
        return (m < 10 ? "0" : "") + m + ":" + (x < 10 ? "0" : "") + x;
    }

    /** Placa com o tempo restante: fundo de cristal, digitos em camadas, brilho aditivo,
     *  orla e pontos orbitando. Centrada em Dados.oPlaca (ou na posicao padrao do palco). */
    public void placa(FendaEstado s, Dados d, FendaRede.Lotes lotes, Matrix4f pv) {
        // placaO, placaHL and placaHA are updated only when the plate is drawn; otherwise they
        // keep the last drawn values.
        double al = s.placaAlfa, tc = s.t, rest = d.rest;
        if (al <= 0.01) return;
        FendaRegras.Quadro q = d.q;
        double H = d.hPlaca > 0 ? d.hPlaca : (13.0 * d.raioAnel / 92);   // altura dos digitos
        double trem = s.placaTrem, frac = s.placaFrac;
        // The default anchor is 1.24 ring radii up and 3 units toward the normal.
        double[] o0 = d.oPlaca != null ? d.oPlaca : q.pt(0, d.raioAnel * 1.24, 3.0);
        double[] dir = q.dir, cima = q.cima, normal = q.z, olho = d.olho;
        // flutuacao lenta para cima/baixo + tremor por ruido escalado por trem
        double bob = 0.18 * H / 8 * Math.sin(tc * 0.8);
        double ox = o0[0] + FendaVidro.ruido1(tc * 31) * trem + cima[0] * bob;
        double oy = o0[1] + FendaVidro.ruido1(tc * 37) * trem + cima[1] * bob;
        double oz = o0[2] + FendaVidro.ruido1(tc * 41) * trem + cima[2] * bob;
        this.placaO[0] = ox;
        this.placaO[1] = oy;
        this.placaO[2] = oz;

        String tx = formato(rest);
        double segP = rest > 0 ? (rest - Math.floor(rest)) : 0;   // fase do segundo
        // As rest falls through x.99 the display has just changed and pulso is about 0.92. At segP
        // = 0.5 it is about 0.004.
        double pulso = rest > 0 ? Math.pow(segP, 8) : 0;           // 1 na virada do segundo, cai rapido
        double tot = 0;
        // For "MM:SS": 4 * 0.62 + 0.36 = 2.84 H. Half-width hl is then 1.42 H + 0.55 H = 1.97 H.
        for (int i = 0; i < tx.length(); i++) tot += (tx.charAt(i) == ':' ? AV2 : AV) * H;   // largura total do texto
        double hl = tot / 2 + H * 0.55, ha = H * 0.86;               // meia-largura/meia-altura com margem
        this.placaHL = hl;
        this.placaHA = ha;

        // chanfros dos cantos da caixa
        double cx = 0.075, cy = 0.34;

        // ---- fundo do cristal: leque de triangulos a partir do centro (3 vertices/tri) ----
        double[][] sh = {{0, 0}, {-1, -1}, {1 - cx, -1}, {1, -1 + cy}, {1, 1}, {-1 + cx, 1}, {-1, 1 - cy}};
        double zf = -0.16 * H;                     // fundo empurrado para tras
        float[] fv = new float[(sh.length - 1) * 3 * 5];
        int w = 0;
        for (int i = 1; i < sh.length; i++) {
            // The last triangle wraps back to sh[1]. 6 triangles give 18 vertices, 90 floats,
            // exactly fv's size.
            int j = (i == sh.length - 1) ? 1 : i + 1;
            for (double[] cv : new double[][]{sh[0], sh[i], sh[j]}) {
                // The eye is subtracted in double before the float cast, keeping precision far
                // from the world origin.
                fv[w++] = (float) (ox + dir[0] * cv[0] * hl + cima[0] * cv[1] * ha + normal[0] * zf - olho[0]);
                fv[w++] = (float) (oy + dir[1] * cv[0] * hl + cima[1] * cv[1] * ha + normal[1] * zf - olho[1]);
                fv[w++] = (float) (oz + dir[2] * cv[0] * hl + cima[2] * cv[1] * ha + normal[2] * zf - olho[2]);
                // q is the outline coordinate in [-1,1], scaled in the shader through uHL/uHA.
                fv[w++] = (float) cv[0];
                fv[w++] = (float) cv[1];     // q
            }
        }
        gl.programa(pFundo.id);
        gl.mistura(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Depth is tested but not written, so the translucent background does not hide the digits
        // behind it.
        gl.profundidade(true, false, GL11.GL_LEQUAL);
        pFundo.m4("uPV", pv);
        pFundo.f("uAlfa", al);
        pFundo.f("uFrac", frac);
        pFundo.f("uT", tc);
        pFundo.f("uHL", hl);
        pFundo.f("uHA", ha);
        pFundo.f("uLuz", 1.0);
        gl.vao(vaoFundo);
        subir(fv, w, bufFundo);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, w / 5);

        // ---- digitos: camadas a z decrescente = espessura por digito; a face (k = 0)
        //      fica levemente a frente. Vertices relativos ao olho. ----
        double x = -tot / 2;
        // Sized for five glyphs per layer. formato yields five characters only while the minutes
        // stay below 100.
        float[] v = new float[5 * (CAMADAS + 1) * 6 * 6];   // 5 glifos (MM:SS) x camadas x 6 vertices x 6 floats
        w = 0;
        // Depth writes are still off from the background pass. Layers are emitted back to front,
        // so the face (k = 0) is drawn last and lands on top.
        for (int k = CAMADAS; k >= 0; k--) {
            // Offsets are in units of H: layer 6 sits 0.108 H behind the face.
            double z = k == 0 ? 0.002 : -k * 0.018;
            double xx = x;
            for (int i = 0; i < tx.length(); i++) {
                char ch = tx.charAt(i);
                double av = (ch == ':' ? AV2 : AV) * H;
                // Only the seconds digits (indices 3 and 4) grow with the pulse, by up to 8%.
                w = digito(v, w, ox, oy, oz, dir, cima, normal, olho, xx + av / 2, H, i >= 3 ? 1 + 0.08 * pulso : 1, GLIFOS.indexOf(ch), z);
                xx += av;
            }
        }
        gl.programa(pPlaca.id);
        pPlaca.m4("uPV", pv);
        pPlaca.f("uAlfa", al);
        pPlaca.f("uFase", 1.0);
        pPlaca.f("uModo", 0.0);
        pPlaca.f("uForca", 1.0);
        pPlaca.v3("uCor", corB);
        pPlaca.i("t", 0);
        gl.textura(0, texDigitos);
        gl.vao(vaoPlaca);
        subir(v, w, bufPlaca);
        // With five glyphs: 5 * 7 layers * 6 = 210 vertices.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, w / 6);   // todas as camadas

        // ---- brilho por digito, nos mesmos glifos (aditivo, 1 passagem) ----
        w = 0;
        double xx = x;
        for (int i = 0; i < tx.length(); i++) {
            char ch = tx.charAt(i);
            double av = (ch == ':' ? AV2 : AV) * H;
            // 0.006 puts the glow just in front of the face at 0.002.
            w = digito(v, w, ox, oy, oz, dir, cima, normal, olho, xx + av / 2, H, i >= 3 ? 1 + 0.08 * pulso : 1, GLIFOS.indexOf(ch), 0.006);
            xx += av;
        }
        // Colour is added to the destination; the alpha factors ZERO/ONE keep the destination
        // alpha.
        gl.mistura(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE); // aditivo, preserva o alfa do destino
        pPlaca.f("uModo", 1.0);
        pPlaca.f("uForca", (0.85 + 0.25 * Math.sin(tc * 2.2)) * (1.0 + 0.7 * pulso) * s.placaBrilho);   // cintilar + pulso do segundo
        gl.textura(0, texBrilho);
        subir(v, w, bufPlaca);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, w / 6);
        gl.textura(0, 0);

        // ---- orla do cristal: glow + nucleo claro na aresta + particulas orbitando ----
        double[][] qs = {{-1, -1}, {1 - cx, -1}, {1, -1 + cy}, {1, 1}, {-1 + cx, 1}, {-1, 1 - cy}};
        // 6 edges * 8 samples = 48 points. f stops before 1, so corners are not duplicated in the
        // closed loop.
        double[] pa = new double[6 * 8 * 3];
        for (int i = 0; i < 6; i++) {
            double[] a = qs[i], b = qs[(i + 1) % 6];
            for (int k = 0; k < 8; k++) {
                double f = k / 8.0, qx = a[0] + (b[0] - a[0]) * f, qy = a[1] + (b[1] - a[1]) * f;
                int j = (i * 8 + k) * 3;
                pa[j] = ox + dir[0] * qx * hl + cima[0] * qy * ha + normal[0] * 0.02;
                pa[j + 1] = oy + dir[1] * qx * hl + cima[1] * qy * ha + normal[1] * 0.02;
                pa[j + 2] = oz + dir[2] * qx * hl + cima[2] * qy * ha + normal[2] * 0.02;
            }
        }
        lotes.glow.fita(pa, 48, 0.34 * H / 8 * (1 + 2.0 * pulso), 0.30 * al, corB[0], corB[1], corB[2], true, false);     // halo
        lotes.nucleo.fita(pa, 48, 0.07 * H / 8, 0.85 * al, corC[0], corC[1], corC[2], true, true);   // nucleo claro
        for (int i = 0; i < 6; i++) {
            // Each point has its own speed (0.5 + 0.03 i) and phase (1.05 i rad).
            double a = tc * (0.5 + i * 0.03) + i * 1.05;
            double rx = hl * 1.08, ry = ha * 1.18;   // um pouco para fora da borda
            lotes.pontos.ponto(ox + dir[0] * Math.cos(a) * rx + cima[0] * Math.sin(a) * ry + normal[0] * 0.5,
                    oy + dir[1] * Math.cos(a) * rx + cima[1] * Math.sin(a) * ry + normal[1] * 0.5,
                    oz + dir[2] * Math.cos(a) * rx + cima[2] * Math.sin(a) * ry + normal[2] * 0.5,
                    corC[0], corC[1], corC[2], 0.7 * al, 0.26 * H / 8 * (1 + 0.4 * Math.sin(tc * 3 + i)));
        }
    }

    /** Quad (2 tris) de um digito no plano da placa, com origem centrada em (cx,0). */
    private static int digito(float[] v, int w, double ox, double oy, double oz, double[] dir,
                               double[] cima, double[] normal, double[] olho, double cx, double H, double pop,
                               int id, double z) {
        // indexOf returns -1 for characters outside GLIFOS; they add no vertices and w is returned
        // unchanged.
        if (id < 0) return w;
        // Two triangles sharing the (-.5,-.5) to (.5,.5) diagonal.
        double[][] Q = {{-.5, -.5}, {.5, -.5}, {.5, .5}, {-.5, -.5}, {.5, .5}, {-.5, .5}};
        for (double[] qq : Q) {
            double lx = qq[0] * (2.0 / 3.0) * H * pop, ly = qq[1] * H * pop;   // glifo com largura 2/3 da altura
            double a = cx + lx;                                  // ao longo da reta
            v[w++] = (float) (ox + dir[0] * a + cima[0] * ly + normal[0] * z * H - olho[0]);   // z escala com H
            v[w++] = (float) (oy + dir[1] * a + cima[1] * ly + normal[1] * z * H - olho[1]);
            v[w++] = (float) (oz + dir[2] * a + cima[2] * ly + normal[2] * z * H - olho[2]);
            // Example: ':' (id 10) spans u = 10/11 to 1.
            v[w++] = (float) ((id + qq[0] + 0.5) / 11.0);        // u (11 celulas: 0-9 e :)
            // V is flipped: the glyph's bottom edge samples v = 1.
            v[w++] = (float) (1.0 - ((qq[1] + 0.5)));           // v
            v[w++] = (float) z;                                  // espessura (maior = mais a frente)
        }
        return w;
    }

    /** Sobe os primeiros {@code floats} de {@code v} para o buffer, crescendo o buffer de upload se preciso. */
    private void subir(float[] v, int floats, int buffer) {
        // The initial capacity of 2304 floats covers the 1260 digit floats. Growth doubles the
        // requested size to avoid regrowing every frame.
        if (buf.capacity() < floats) {
            // Off-heap memory from memAlloc is not garbage collected, so the old buffer must be
            // freed explicitly.
            MemoryUtil.memFree(buf);
            buf = MemoryUtil.memAllocFloat(floats * 2);
        }
        buf.clear();
        buf.put(v, 0, floats);
        // flip sets the limit to floats, so glBufferData uploads only that many.
        buf.flip();
        gl.buffer(buffer);
        // The storage is replaced under the same buffer name, so the attribute pointers recorded
        // in the VAO at construction stay valid.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buf, GL15.GL_STREAM_DRAW);
    }
}
