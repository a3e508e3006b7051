/*
 * Builds the GPU meshes, a noise texture and six shader programs at construction, then renders
 * each frame in up to three passes: sky (with the planet shell), world, and full-screen effects.
 * The world pass first draws opaque solids through the solid program, then draws some effect
 * meshes immediately and accumulates glows, ribbons and puffs into two CPU batches (lote with
 * depth testing, loteX without). Each batch is uploaded and drawn in one call at the end. The
 * helpers share scratch state: the model matrix M, the camera axes filled by camera(), the light
 * slots filled by luzes(), and the point arrays tmp/larg/forca used for ribbons. Each solid helper
 * sets per-object uniforms and then calls padrao() to reset them. soltar releases every GL object
 * and native buffer the instance owns.
 */
package com.dragonminez.champions.garimpo.cliente.fx;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;

/**
 * Cria as malhas, a textura de ruido e os programas GPU e desenha o ceu, o
 * mundo (solidos + brilhos em lote) e os efeitos de tela. {@link #soltar}
 * libera todos os recursos GL.
 */
public final class GxDesenho {

    /**
     * PLACAS is the number of plates laid around each portal ring; GRAOS is the particle count
     * handed to the grain mesh generator.
     */
    public static final int PLACAS = 12, GRAOS = 4800;
    /**
     * Instance counts for the outer and inner debris draws in ambienteSolido.
     */
    public static final int DETRITOS_FORA = 220, DETRITOS_DENTRO = 90;

    /**
     * GL state wrapper through which program, VAO, texture, blending and depth changes are made.
     */
    private final GxGl.Estado gl;
    /**
     * Programs in order: solid objects, direct effect meshes, batched glows, dust/particles, sky,
     * full-screen effects.
     */
    private final GxGl.Programa pSol, pVfx, pBri, pPoe, pCeu, pTela;
    /**
     * Each mesh handle is a pair where slot 0 is the VAO and slot 1 the vertex buffer, which is
     * how soltar and katchinForma delete them.
     */
    private final int[] mGema, mArmacao, mTunel;
    /**
     * Vertex counts, computed as the float count divided by the layout stride (12 for solid
     * meshes, 8 for effect meshes).
     */
    private final int   nGema, nArmacao, nTunel;
    /**
     * Mesh handles (VAO, buffer) for the fixed solid and effect shapes; mGraos uses a 6-float
     * layout and mTri a 2-float one.
     */
    private final int[] mPlaca, mFaixas, mCapsula, mCorpo, mTampa, mTorre, mBroca, mDoca, mPedrinhas, mChuva, mRocha, mDisco, mAnel, mEsfera, mCupula, mQuad, mGraos, mTri;
    /**
     * Vertex counts matching the handles above; the full-screen triangle needs no count because it
     * is always drawn with 3 vertices.
     */
    private final int   nPlaca, nFaixas, nCapsula, nCorpo, nTampa, nTorre, nBroca, nDoca, nPedrinhas, nChuva, nRocha, nDisco, nAnel, nEsfera, nCupula, nQuad, nGraos;
    /** Conchas da casca do planeta. */
    private final int[][] mCasca;
    /**
     * Vertex count of each shell mesh, indexed like mCasca.
     */
    private final int[]   nCasca;
    /** Direcao unitaria do centro de cada concha. */
    private final float[][] cascaCentros;
    /**
     * Katchin meshes are not final because katchinForma can rebuild them with a new scale.
     */
    private int[] mKatPlacas, mKatNucleo, mKatCristais;
    private int   nKatPlacas, nKatNucleo, nKatCristais;
    /**
     * katDirs is uploaded as the vec4 array uPlacas; katFendas is read as xyz triplets for the
     * crack rays in katchinLuz.
     */
    private float[] katDirs, katFendas;
    /**
     * Scale used for the last katchin rebuild, passed to the shader as uObjEsc.
     */
    private double katEsc = 1;

    /**
     * Cached vein mesh: VAO/buffer pair, vertex count, the generated vein data (height, fractures)
     * and the generation of the instance that created it.
     */
    private record VeioGl(int[] m, int n, GxMalha.Veio v, int ger) {}
    /**
     * Static counter shared by all instances; each new instance takes the next value, so cached
     * vein meshes can be told apart by owner.
     */
    private static int geracoes;
    /** Geracao desta instancia: malha de veio guardada por outra instancia nao vale aqui. */
    private final int ger = ++GxDesenho.geracoes;
    /**
     * Vein meshes built by this instance, keyed by seed*2 plus one bit for rarity; they live until
     * soltar.
     */
    private final Map<Long, VeioGl> veios = new HashMap<>();
    /**
     * 256x256 noise texture, bound on unit 0 for the effect, glow and screen programs.
     */
    private final int texRuido;
    /** Nebulosa do ceu; 0 = sem ceu. */
    private int texCeu;

    // lote: brilhos com teste de profundidade; loteX: desenhado depois, sem profundidade.
    private final GxLote lote = new GxLote(), loteX = new GxLote();
    /**
     * M is the scratch model matrix every draw helper fills before calling desenhar; PV holds
     * projection times view, and INV its inverse for the sky.
     */
    private final Matrix4f M = new Matrix4f(), PV = new Matrix4f(), INV = new Matrix4f();
    /**
     * Up to 8 point lights, four floats each: camera-relative position plus range, and RGB plus
     * strength.
     */
    private final float[] luzP = new float[8 * 4], luzC = new float[8 * 4];
    /**
     * Camera right, up and forward axes taken from the view matrix; used to face glows and dust
     * toward the camera.
     */
    private final double[] camDir = new double[3], camCima = new double[3], camFrente = new double[3];
    /**
     * Scratch polyline for ribbons: up to 96 points (xyz each) with a width and a strength per
     * point; every fita caller refills it right before use.
     */
    private final double[] tmp = new double[3 * 96], larg = new double[96], forca = new double[96];
    /**
     * Ore palette as consecutive RGB triples, room for 8 colours, uploaded as uPaleta to the solid
     * and dust programs.
     */
    private float[] paleta;

    /**
     * Requires a current GL context; shader sources are read through fonte, so an IOException from
     * loading aborts construction.
     */
    public GxDesenho(GxGl.Estado gl, GxGl.Fonte fonte) throws IOException {
        this.gl = gl;
        // The names after the two shader files are the vertex attributes, in the order the
        // matching mesh layout supplies them (position, normal, uv, material).
        pSol = GxGl.programa(fonte, "gx_solido.vsh", "gx_solido.fsh",
            "aPos", "aNor", "aUv", "aMat");
        pVfx = GxGl.programa(fonte, "gx_vfx.vsh", "gx_vfx.fsh", "aPos", "aNor", "aUv");
        pBri = GxGl.programa(fonte, "gx_brilho.vsh", "gx_brilho.fsh",
            "aPos", "aUv", "aCor", "aTipo");
        // The dust program takes a per-grain seed and a corner, matching the 4+2 float grain
        // layout built further down.
        pPoe = GxGl.programa(fonte, "gx_poeira.vsh", "gx_poeira.fsh", "aSemente", "aCanto");
        pCeu = GxGl.programa(fonte, "gx_ceu.vsh", "gx_ceu.fsh", "aCanto");
        pTela = GxGl.programa(fonte, "gx_tela.vsh", "gx_tela.fsh", "aCanto");
        // grade 3D na unidade 1, desligada ate ser preparada.
        for (GxGl.Programa p : new GxGl.Programa[] { pSol, pPoe }) {
            // The 3D grid sampler is fixed to unit 1 for both programs that read the grid, and the
            // flag uGradeOk starts off so the shaders ignore the grid until prepararGrade
            // succeeds.
            gl.programa(p.id);
            p.i("tGrade", 1);
            p.i("uGradeOk", 0);
        }
        // Unbinds the program so later code does not inherit it.
        gl.programa(0);

        // malhas solidas (pos + normal + uv + material).
        float[] g = GxMalha.gema(); mGema = sol(g); nGema = g.length / 12;
        // Portal frame mesh with 12 segments, matching PLACAS.
        float[] prt = GxMalha.armacaoPortal(12, 0.20784); mArmacao = sol(prt); nArmacao = prt.length / 12;
        // The tunnel uses the effect layout, so its count divides by 8 instead of 12.
        float[] tunel = GxMalha.tunel(64, 12); mTunel = vfx(tunel); nTunel = tunel.length / 8;
        float[] placaCapsula = GxMalha.placaCapsula(); mPlaca = sol(placaCapsula); nPlaca = placaCapsula.length / 12;
        float[] faixas = GxMalha.faixasPortal(12, 1, 0.24); mFaixas = sol(faixas); nFaixas = faixas.length / 12;
        float[] capsulaNucleo = GxMalha.capsula(0.55, true); mCapsula = sol(capsulaNucleo); nCapsula = capsulaNucleo.length / 12;
        float[] capsulaCorpo = GxMalha.capsula(0.55, false); mCorpo = sol(capsulaCorpo); nCorpo = capsulaCorpo.length / 12;
        float[] capsulaTampa = GxMalha.capsulaTampa(); mTampa = sol(capsulaTampa); nTampa = capsulaTampa.length / 12;
        float[] torre = GxMalha.torre(); mTorre = sol(torre); nTorre = torre.length / 12;
        float[] broca = GxMalha.broca(0.85, 4.6); mBroca = sol(broca); nBroca = broca.length / 12;
        float[] doca = GxMalha.doca(); mDoca = sol(doca); nDoca = doca.length / 12;
        // Pebble meshes come from the same generator with different counts and seeds: 40 for the
        // portal bed, 90 for the katchin break shower.
        float[] pedrinhas = GxMalha.pedrinhas(40, 7, 31); mPedrinhas = sol(pedrinhas); nPedrinhas = pedrinhas.length / 12;
        float[] chuva = GxMalha.pedrinhas(90, 7, 57); mChuva = sol(chuva); nChuva = chuva.length / 12;
        float[] rocha = GxMalha.rocha(7, 1, 3); mRocha = sol(rocha); nRocha = rocha.length / 12;
        // The katchin is first built at scale 1; the field checks in katchinForma make this first
        // call delete nothing.
        GxMalha.Katchin k0 = GxMalha.katchin();
        katchinForma(k0, 1.0);
        // Planet shell split into separate shells so each can be tilted open on its own in
        // casca().
        float[][] conchas = GxMalha.cascaPlaneta(34, 4242);
        mCasca = new int[conchas.length][]; nCasca = new int[conchas.length];
        cascaCentros = new float[conchas.length][];
        for (int i = 0; i < conchas.length; i++) {
            // Each shell keeps its own mesh and vertex count, indexed in parallel with
            // cascaCentros.
            mCasca[i] = sol(conchas[i]); nCasca[i] = conchas[i].length / 12;
            // centro da concha = media dos vertices, normalizada.
            double sx = 0, sy = 0, sz = 0; int vn = conchas[i].length / 12;
            // Sums only the position part (first three floats) of each 12-float vertex.
            for (int v = 0; v < vn; v++) { sx += conchas[i][v * 12]; sy += conchas[i][v * 12 + 1]; sz += conchas[i][v * 12 + 2]; }
            // Dividing the summed position by its length gives a unit direction; the division by
            // the vertex count is not needed because it cancels out.
            double ln = Math.sqrt(sx * sx + sy * sy + sz * sz);
            cascaCentros[i] = new float[] { (float) (sx / ln), (float) (sy / ln), (float) (sz / ln) };
        }

        // malhas de efeito (pos + normal + uv).
        float[] disco = GxMalha.disco(64, 8); mDisco = vfx(disco); nDisco = disco.length / 8;
        // Flat ring with inner radius 0.82 and outer radius 1.0 in mesh units, used for the
        // extractor capture ring.
        float[] anel = GxMalha.anelPlano(0.82, 1.0, 144); mAnel = vfx(anel); nAnel = anel.length / 8;
        float[] esfera = GxMalha.esfera(64, 32, false); mEsfera = vfx(esfera); nEsfera = esfera.length / 8;
        // Same sphere generator with fewer rows and the hemisphere flag set, used for the dock
        // dome.
        float[] cupula = GxMalha.esfera(64, 16, true); mCupula = vfx(cupula); nCupula = cupula.length / 8;
        float[] quad = GxMalha.quadrado(); mQuad = vfx(quad); nQuad = quad.length / 8;
        // Grain mesh: 4 floats of seed plus 2 of corner per vertex, so the vertex count is
        // length/6.
        float[] graos = GxMalha.graos(GRAOS, 99); mGraos = GxGl.malha(gl, graos, 4, 2); nGraos = graos.length / 6;
        // One triangle with corners (-1,-1), (3,-1), (-1,3) covers the whole [-1,1] clip square,
        // so full-screen passes need only 3 vertices.
        mTri = GxGl.malha(gl, new float[] { -1, -1, 3, -1, -1, 3 }, 2);

        // Streaming buffers for the two glow batches; the attribute layout 3+2+4+1 is 10 floats
        // per vertex, which desenharLote relies on when it divides by 10.
        mLote = GxGl.fluxo(gl, 122880, 3, 2, 4, 1);
        mLoteX = GxGl.fluxo(gl, 15360, 3, 2, 4, 1);
        // Noise is generated on the CPU once and kept for the instance's lifetime.
        texRuido = GxGl.textura(gl, 256, 256, GxCeuCalc.ruido(256), true, true);

        // Copies each ore colour into three consecutive floats; the array holds 24 floats, enough
        // for 8 ore colours.
        paleta = new float[24];
        for (int i = 0; i < GxPaleta.MINERIO.length; i++) {
            float[] c = GxPaleta.rgb(GxPaleta.MINERIO[i]);
            paleta[i * 3] = c[0]; paleta[i * 3 + 1] = c[1]; paleta[i * 3 + 2] = c[2];
        }
    }

    /**
     * Batch buffers are declared here but assigned in the constructor above; final fields only
     * require assignment there.
     */
    private final int[] mLote, mLoteX;

    /**
     * Solid layout: position 3, normal 3, uv 2, material 4, giving the 12-float stride used for
     * every solid vertex count.
     */
    private int[] sol(float[] dados) { return GxGl.malha(gl, dados, 3, 3, 2, 4); }

    /** (Re)constroi as malhas do katchin com a escala {@code escala}, liberando as anteriores. */
    void katchinForma(GxMalha.Katchin k, double escala) {
        // On rebuilds the previous three katchin meshes are deleted first so their GL objects are
        // not leaked; on the first call the fields are still null.
        if (mKatPlacas != null)
            for (int[] m : new int[][] { mKatPlacas, mKatNucleo, mKatCristais }) {
                GL15.glDeleteBuffers(m[1]); GL30.glDeleteVertexArrays(m[0]);
            }
        // Counts use the 12-float solid stride.
        mKatPlacas = sol(k.placas); nKatPlacas = k.placas.length / 12;
        mKatNucleo = sol(k.nucleo); nKatNucleo = k.nucleo.length / 12;
        mKatCristais = sol(k.cristais); nKatCristais = k.cristais.length / 12;
        // Keeps references to the plate directions and cracks so katchinSolido and katchinLuz read
        // the set that matches the current meshes.
        katDirs = k.direcoes; katFendas = k.fendas; katEsc = escala;
    }

    /**
     * Effect layout: position 3, normal 3, uv 2, giving the 8-float stride.
     */
    private int[] vfx(float[] dados) { return GxGl.malha(gl, dados, 3, 3, 2); }

    /** Envia a nebulosa do ceu (1024 x 512) uma unica vez. */
    public void nebulosa(int[] rgba) {
        // Only the first upload creates the texture; later calls are ignored while texCeu is
        // nonzero, so the data must be 1024*512 RGBA values.
        if (texCeu == 0) texCeu = GxGl.textura(gl, 1024, 512, rgba, true, false);
    }

    /** Ha nebulosa enviada. */
    public boolean temCeu() { return texCeu != 0; }

    /**
     * Builds and caches the mesh for one seed/rarity pair; for example seed 5 gives key 10 when
     * common and 11 when rare.
     */
    private VeioGl veioGl(long semente, boolean raro) {
        // Doubling the seed and adding the rarity bit gives common and rare veins of the same seed
        // separate entries.
        long k = semente * 2 + (raro ? 1 : 0);
        VeioGl r = veios.get(k);
        if (r == null) {
            GxMalha.Veio v = GxMalha.veio(semente, raro);
            // The generated vein is kept with its mesh so fracture data can be read without
            // regenerating.
            r = new VeioGl(sol(v.malha), v.malha.length / 12, v, ger);
            veios.put(k, r);
        }
        return r;
    }

    /** Fraturas geometricas da forma do veio. */
    public double[][] fraturas(long semente, boolean raro) { return veioGl(semente, raro).v.fraturas; }

    /** Copia view/proj da cena e extrai os eixos da camera. */
    private void camera(GxCena c) {
        // JOML mul post-multiplies, so PV = projection * view, mapping world (camera-relative)
        // positions to clip space.
        PV.set(c.proj).mul(c.vista);
        // direita = linha 0 da view; cima = linha 1; frente = -linha 2.
        camDir[0] = c.vista.m00(); camDir[1] = c.vista.m10(); camDir[2] = c.vista.m20();
        camCima[0] = c.vista.m01(); camCima[1] = c.vista.m11(); camCima[2] = c.vista.m21();
        camFrente[0] = -c.vista.m02(); camFrente[1] = -c.vista.m12(); camFrente[2] = -c.vista.m22();
    }

    // ======================================================================
    //  Ceu
    // ======================================================================
    /** Ceu em tela cheia; no planeta desenha tambem a casca. */
    public void ceu(GxCena c) {
        // Without a nebula nothing is drawn, not even the planet shell.
        if (texCeu == 0) return;
        camera(c);
        // The inverse of PV lets the sky shader turn each screen position back into a view
        // direction.
        PV.invert(INV);
        GxAmbiente.Valor am = c.amb;
        gl.programa(pCeu.id);
        gl.semMistura();
        pCeu.m4("uInvPV", INV); pCeu.f("uT", c.t);
        pCeu.v3("uTinta", am.tinta); pCeu.f("uBrilhoCeu", am.brilhoCeu);
        // Direction from the render origin to the planet centre; when the two nearly coincide it
        // falls back to straight down, (0,-1,0), to avoid dividing by zero.
        double[] kd = {c.cx - c.ox, c.cy - c.oy, c.cz - c.oz};
        double kl = Math.sqrt(kd[0]*kd[0]+kd[1]*kd[1]+kd[2]*kd[2]); if (kl < 1e-3) { kd[0] = 0; kd[1] = -1; kd[2] = 0; kl = 1; }
        pCeu.v3("uKatchinDir", kd[0]/kl, kd[1]/kl, kd[2]/kl);
        pCeu.v3("uKatchinCor", 1.0, 0.52, 0.16);
        // The katchin glow and the band only show when on the planet; elsewhere their strength is
        // forced to 0.
        pCeu.f("uKatchinForca", c.planeta ? am.katchinCeu : 0);
        pCeu.f("uFaixa", c.planeta ? am.faixa : 0);
        pCeu.f("uLuzCai", am.luzCai);
        pCeu.i("tCeu", 0);
        gl.textura(0, texCeu);

        // Full-screen triangle; the sky shader fills every pixel from the inverse matrix.
        gl.vao(mTri[0]);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);

        gl.textura(0, 0);

        // The shell is drawn after the sky so it covers it, using its own depth state set inside
        // casca.
        if (c.planeta) casca(c);
    }

    /** Conchas da casca do planeta; cada uma gira para fora conforme {@code am.fecha}. */
    private void casca(GxCena c) {
        // Runs before the world pass, so it computes lights itself and sets up the solid program
        // on its own.
        GxAmbiente.Valor am = c.amb;
        luzes(c);
        gl.programa(pSol.id);
        // Face culling is off so the shells also show from inside.
        gl.recorteFaces(false);
        gl.semMistura();
        gl.profundidade(true, true, GL11.GL_LEQUAL);
        // Uses a fixed fog range of 500 to 3200 instead of the ambient one, since the shells sit
        // far away.
        solidoComum(c, 500, 3200);
        pSol.i("uCeuModo", 1);
        pSol.v3("uCorB", 1.0, 0.48, 0.14);
        // Glow rises with the core strength and the katchin sky glow.
        pSol.f("uBrilho", 0.55 + am.nucleo * 0.5 + am.katchinCeu * 0.4);
        // Every shell mesh is scaled to a 900-unit radius.
        double r = 900;
        pSol.f("uObjEsc", r);
        // a casca acompanha 12% do deslocamento ate o centro.
        double arX = c.cx - c.ox, arY = c.cy - c.oy, arZ = c.cz - c.oz;
        for (int i = 0; i < mCasca.length; i++) {
            float[] u = cascaCentros[i];
            // Axis (u1, -u0, 0) is perpendicular to both the shell centre and the z axis, so
            // rotating about it tips the shell away from z; de is its length.
            double dx = u[1], dy = -u[0], de = Math.sqrt(dx * dx + dy * dy);
            // Opening angle: polar angle from +z minus 25 degrees, times 0.42 and am.fecha. For a
            // centre on the x axis with fecha 1 this is (90-25) degrees = 1.134 rad times 0.42,
            // about 0.476 rad. Shells within 25 degrees of +z get a negative angle and stay
            // closed.
            double ang = am.fecha * (Math.acos(Math.max(-1, Math.min(1, u[2]))) - Math.toRadians(25)) * 0.42;
            // Matrix order T * Ry * R(open) * S: vertices are scaled, tipped open in shell space,
            // turned by the fixed Y angle, then shifted.
            M.identity().translate((float) (arX * 0.12), (float) (arY * 0.12), (float) (arZ * 0.12)).rotateY(0.4712389f);
            // Skipped when the axis is degenerate (centre on the z axis) or the shell is not
            // opening.
            if (de > 1e-4 && ang > 0) M.rotate((float) ang, (float) (dx / de), (float) (dy / de), 0);
            M.scale((float) r);
            desenhar(mCasca[i], nCasca[i]);
        }
        // uCeuModo must be cleared, or every later solid would be shaded as shell.
        pSol.i("uCeuModo", 0);
        padrao();
    }

    // ======================================================================
    //  Mundo
    // ======================================================================
    /** Desenha os solidos do mundo e depois os brilhos em lote. */
    public void mundo(GxCena c) {
        // Camera axes and lights must be ready before solidoComum uploads them.
        camera(c);
        luzes(c);
        // gradeOk is a field so that uniformesGrade and atras, called later this frame, see
        // whether the 3D grid is usable; off the planet the grid is not prepared at all.
        gradeOk = c.planeta && prepararGrade();

        // --- solidos ---------------------------------------------------------
        gl.recorteFaces(false); gl.semMistura();
        gl.profundidade(true, true, GL11.GL_LEQUAL);
        gl.programa(pSol.id);
        // The ambient fog range applies here, unlike the fixed range used for the shell.
        solidoComum(c, c.amb.nevoaIni, c.amb.nevoaFim);
        if (c.planeta) ambienteSolido(c);
        for (int i = 0; i < c.nPortais; i++) portalSolido(c, c.portais[i]);
        for (int i = 0; i < c.nVeios; i++) veioSolido(c, c.veios[i]);
        for (int i = 0; i < c.nExtratoras; i++) extratoraSolida(c, c.extratoras[i]);
        for (int i = 0; i < c.nDocas; i++) docaSolida(c, c.docas[i]);
        for (int i = 0; i < c.nCapsulas; i++) capsulaSolida(c, c.capsulas[i]);
        if (c.katchin.ativo) katchinSolido(c, c.katchin);
        if (c.pod.ativo) podSolido(c, c.pod);
        // Loose gems bob by up to 0.18 and shrink with vida: scale 0.42 at vida 1 and 0.168 at
        // vida 0.
        for (int i = 0; i < c.nPedras; i++) {
            GxCena.Pedra ped = c.pedras[i];
            double bob = Math.sin(c.t * 1.8 + ped.semente) * 0.18;
            em(c, ped.x, ped.y + 0.6 + bob, ped.z, c.t * 1.4 + ped.semente, 0.42 * (0.4 + 0.6 * ped.vida));
            // The ore index is clamped to 0..6, so out-of-range values reuse the first or seventh
            // colour.
            float[] mc = cor(GxPaleta.MINERIO[Math.max(0, Math.min(6, ped.minerio))]);
            pSol.v3("uCorB", mc); pSol.f("uBrilho", 1.5);
            desenhar(mGema, nGema);
        }
        // Resets per-object uniforms left by the last gem.
        padrao();

        // Optional hook run with the solid program and its shared uniforms still in place;
        // solidoExtra and nevoaExtra draw under that state, and padrao clears whatever the hook
        // changed.
        if (extrasSolidos != null) { extrasSolidos.run(); padrao(); }

        // --- brilhos: acumulados nos lotes e enviados no fim -----------------
        gl.profundidade(true, false, GL11.GL_LEQUAL);
        gl.mistura(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Both batches start a new frame and take the camera axes for facing their quads.
        lote.comecar(camDir, camCima); loteX.comecar(camDir, camCima);
        // Effect meshes (tunnels, discs, rings, domes, signs) are drawn right away with this
        // program while glows go into the batches, so the meshes land before any batched glow.
        gl.programa(pVfx.id);
        pVfx.m4("uPV", PV); pVfx.f("uT", c.t);
        // Noise on unit 0 for the effect shader; pedrinhasBrilho and particulas switch programs
        // but switch back to this one.
        pVfx.i("tRuido", 0); gl.textura(0, texRuido);
        for (int i = 0; i < c.nPortais; i++) portalLuz(c, c.portais[i]);
        for (int i = 0; i < c.nExtratoras; i++) extratoraLuz(c, c.extratoras[i]);
        for (int i = 0; i < c.nDocas; i++) docaLuz(c, c.docas[i]);
        if (c.katchin.ativo) katchinLuz(c, c.katchin);
        if (c.desabaRaio > 0 && c.desabaForca > 0.01) desabamento(c);
        for (int i = 0; i < c.nVeios; i++) veioLuz(c, c.veios[i]);
        for (int i = 0; i < c.nCapsulas; i++) capsulaLuz(c, c.capsulas[i]);
        if (c.pod.ativo) podLuz(c, c.pod);
        for (int i = 0; i < c.nPedras; i++) {
            GxCena.Pedra ped = c.pedras[i];
            float[] mc = cor(GxPaleta.MINERIO[Math.max(0, Math.min(6, ped.minerio))]);
            // Gem halo pulses between 80% and 100% of 0.55*vida; a smaller steady halo in loteX
            // stays visible through geometry.
            lote.halo(ped.x - c.ox, ped.y + 0.6 - c.oy, ped.z - c.oz, 1.1, mc, 0.55 * ped.vida * (0.8 + 0.2 * Math.sin(c.t * 3 + ped.semente)));
            loteX.halo(ped.x - c.ox, ped.y + 0.6 - c.oy, ped.z - c.oz, 0.7, mc, 0.12 * ped.vida);
        }
        // A negative popS means no pop is active.
        if (c.popS >= 0) popMundo(c);
        // The point glow for the shell only appears above a strength of 0.01.
        if (c.cascaForca > 0.01) casca(c, c.cascaX, c.cascaY, c.cascaZ, c.cascaForca);
        // Planet-only glows and particles; particulas ends with the effect program bound again.
        if (c.planeta) { ambienteLuz(c); particulas(c); }

        // lote com teste de profundidade; loteX por cima, sem profundidade.
        desenharLote(lote, mLote, c, true);
        gl.profundidade(false, false, GL11.GL_LEQUAL);
        desenharLote(loteX, mLoteX, c, false);

        // Restores the default opaque state; the 3D grid texture is unbound from unit 1 only if it
        // was ever created.
        gl.profundidade(true, true, GL11.GL_LEQUAL);
        gl.semMistura();
        if (texGrade != 0) { gl.textura(1, 0); GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0); }
        gl.textura(0, 0);
        gl.vao(0);
    }

    /** Sobe o lote e dispara um unico draw. */
    private void desenharLote(GxLote lote, int[] malha, GxCena c, boolean explicita) {
        // An empty batch skips the upload and draw, leaving the bound program unchanged.
        if (lote.n == 0) return;
        gl.programa(pBri.id);
        pBri.m4("uPV", PV); pBri.f("uT", c.t);
        pBri.i("tRuido", 0);
        // Binds the batch's VAO and its buffer so the upload below fills that buffer.
        gl.vao(malha[0]); gl.buffer(malha[1]);
        // The native staging buffer grows only when too small, and then to the size of the batch's
        // whole backing array, so regrowth is rare; it is freed in soltar.
        if (subida == null || subida.capacity() < lote.n) {
            if (subida != null) MemoryUtil.memFree(subida);
            subida = MemoryUtil.memAllocFloat(Math.max(lote.n, lote.dados.length));
        }
        subida.clear();
        subida.put(lote.dados, 0, lote.n).flip();
        // Respecifies the whole buffer with exactly n floats each call, as streaming data.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, subida, GL15.GL_STREAM_DRAW);
        // Ten floats per vertex: a batch of 300 floats draws 30 vertices, which is 10 triangles.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, lote.n / 10);
    }

    /**
     * Native staging buffer shared by both batches; null until the first non-empty batch.
     */
    private FloatBuffer subida;

    // candidatas a luz pontual.
    private final double[] candDist = new double[32];
    /**
     * Candidate slots, 32 at most: position relative to the render origin plus range in w, and
     * colour plus strength in w.
     */
    private final float[][] candPos = new float[32][4];
    private final float[][] candCor = new float[32][4];
    private int luzesUsadas;
    /**
     * Package-level hook for extra solids; null means none.
     */
    Runnable extrasSolidos;

    /** Registra uma luz candidata; a distancia relativa ao alcance decide a prioridade. */
    private void cand(GxCena c, double x, double y, double z, double alc, int cor, double forca) {
        // Beyond 32 candidates, or at strength 0.001 or below, the light is dropped, so off
        // extractors (ligada 0) never compete.
        if (nLuzes >= 32 || forca <= 0.001) return;
        float[] rgb = cor(cor);
        float dx = (float) (x - c.ox), dy = (float) (y - c.oy), dz = (float) (z - c.oz);
        candPos[nLuzes][0] = dx; candPos[nLuzes][1] = dy; candPos[nLuzes][2] = dz;
        candPos[nLuzes][3] = (float) alc;
        candCor[nLuzes][0] = rgb[0]; candCor[nLuzes][1] = rgb[1]; candCor[nLuzes][2] = rgb[2];
        candCor[nLuzes][3] = (float) forca;
        candDist[nLuzes] = Math.sqrt(dx * dx + dy * dy + dz * dz) / alc;
        nLuzes++;
    }
    /**
     * Number of filled candidate slots; luzes resets it to 0 each time it runs.
     */
    private int nLuzes;

    private void luzes(GxCena c) {
        // Rebuilt from scratch each call; both casca and mundo call it, so each gets lights from
        // the current scene.
        nLuzes = 0; GxAmbiente.Valor am = c.amb;
        // Core light strength: am.nucleo, raised by up to 120% of the katchin opening while the
        // katchin is active.
        if (c.planeta) cand(c, c.cx, c.cy, c.cz, 190, 0xFF8A2E, am.nucleo * (1 + (c.katchin.ativo ? c.katchin.abre * 1.2 : 0)));
        for (int i = 0; i < c.nExtratoras; i++) {
            GxCena.Extratora e = c.extratoras[i];
            // Hot extractors (quente above 0.5) glow red-orange instead of the owner colour;
            // strength follows ligada.
            cand(c, e.x, e.y + 6.0, e.z, 22, e.quente > 0.5 ? 0xFF4A2A : e.corDono, 1.2 * e.ligada);
        }
        for (int i = 0; i < c.nDocas; i++) {
            GxCena.Doca d = c.docas[i];
            cand(c, d.x, d.y + 3.0, d.z, 18, d.cor, 1.1);
        }
        for (int i = 0; i < c.nPortais; i++) {
            GxCena.Portal p = c.portais[i];
            // The portal light sits 0.9 radii in front of the ring with range 3.5 radii, and fades
            // as the portal closes.
            double avanco = p.raio * 0.9;
            cand(c, p.x + p.frente[0] * avanco, p.y + p.frente[1] * avanco, p.z + p.frente[2] * avanco,
                p.raio * 3.5, 0xFFC07A, 1.6 * p.abre * (1 - p.fecha));
        }
        for (int i = 0; i < c.nVeios; i++) {
            GxCena.Veio v = c.veios[i];
            if (!v.raro || v.esgotado >= 0.5) continue;    // so veios raros nao esgotados emitem
            cand(c, v.x, v.y + 1.0, v.z, 8, GxPaleta.MINERIO[v.minerio], 0.8 * (1 - v.cinza));
        }
        // ficam as 8 candidatas mais proximas em relacao ao alcance.
        luzesUsadas = 0; Arrays.fill(usada, false);
        // With fewer than 8 candidates all are kept; with none, luzesUsadas stays 0.
        int alvo = Math.min(8, nLuzes);
        for (int i = 0; i < alvo; i++) {
            int melhor = -1;
            for (int k = 0; k < nLuzes; k++)
                if (!usada[k] && (melhor < 0 || candDist[k] < candDist[melhor])) melhor = k;
            usada[melhor] = true;
            // Slots are filled nearest-first, so slot 0 always holds the highest-priority light.
            System.arraycopy(candPos[melhor], 0, luzP, i * 4, 4);
            System.arraycopy(candCor[melhor], 0, luzC, i * 4, 4);
            luzesUsadas++;
        }
    }
    /**
     * Marks candidates already taken during the selection in luzes.
     */
    private final boolean[] usada = new boolean[32];

    /** Uniformes comuns do programa solido: sol, ambiente, luzes, nevoa, paleta e reflexo do ceu. */
    private void solidoComum(GxCena c, double fi, double fim) {
        // Sets the uniforms shared by every solid in a pass; it must follow camera() and luzes(),
        // whose results it uploads.
        GxAmbiente.Valor am = c.amb;
        pSol.m4("uPV", PV); pSol.f("uT", c.t);
        // Fixed sun direction in world space.
        pSol.v3("uSolDir", 0.42, 0.74, -0.52);
        // The sun is dimmed by up to half as luzCai goes from 0 to 1.
        pSol.v3("uSolCor", am.sol[0] * (1 - am.luzCai * 0.5), am.sol[1] * (1 - am.luzCai * 0.5), am.sol[2] * (1 - am.luzCai * 0.5));
        pSol.v3("uAmbC", am.ambC); pSol.v3("uAmbB", am.ambB);
        // Only the first luzesUsadas lights are passed, along with their count.
        pSol.v4a("uLuzP", luzP, luzesUsadas); pSol.v4a("uLuzC", luzC, luzesUsadas);
        pSol.i("uNLuzes", luzesUsadas);
        // Fog colour goes in xyz and the fog start distance in w; the end goes separately.
        pSol.v4("uNevoa", am.nevoa[0], am.nevoa[1], am.nevoa[2], fi);
        pSol.f("uNevoaFim", fim);
        // The palette is uploaded only if the linked program kept the uniform (location not
        // negative).
        int lp = pSol.local("uPaleta");
        if (lp >= 0) GL20.glUniform3fv(lp, paleta);
        // reflexo do ceu na unidade 0; sem nebulosa o reflexo fica em 0.
        pSol.i("tCeu", 0);
        // With no nebula the reflection weight is 0 and unit 0 is bound to texture 0.
        pSol.f("uCeuRefl", texCeu != 0 ? 1.0 : 0.0);
        gl.textura(0, texCeu);
        // Ends in the neutral per-object state, so the first object starts clean.
        padrao();
    }

    private void padrao() {
        // Neutral values for every per-object uniform; each solid helper calls this after drawing
        // so its animation mode, colours, state, fracture, brightness, alpha, scale and portal
        // glow do not carry into the next object.
        pSol.i("uAnimModo", 0);
        pSol.v4("uAnim", 0, 0, 0, 0); pSol.v4("uAnim2", 0, 0, 0, 0);
        pSol.v3("uCorA", 1, 1, 1); pSol.v3("uCorB", 1, 0.6, 0.2);
        pSol.v4("uEstado", 0, 0, 0, 0); pSol.v4("uFratura", 0, 0, 0, 0);
        pSol.f("uBrilho", 1); pSol.f("uAlfa", 1); pSol.f("uObjEsc", 1);
        pSol.v4("uPortal", 0, 0, 0, 0);
    }

    /** Troca o intervalo da nevoa do solido; {@code fi} negativo volta ao do ambiente. */
    void nevoaExtra(GxCena c, double fi, double fim) {
        // A negative fi restores the ambient fog start and end; otherwise both given values are
        // used.
        GxAmbiente.Valor a = c.amb;
        pSol.v4("uNevoa", a.nevoa[0], a.nevoa[1], a.nevoa[2], fi >= 0 ? fi : a.nevoaIni);
        pSol.f("uNevoaFim", fi >= 0 ? fim : a.nevoaFim);
    }
    /** Desenha um solido extra com a matriz e a cor dadas, usando o estado ja armado. */
    void solidoExtra(int[] malha, int n, Matrix4f mat, float[] cor) {
        // Only the matrix and uCorA are set; all other uniforms keep whatever the current pass
        // left.
        M.set(mat); pSol.v3("uCorA", cor); desenhar(malha, n);
    }
    private void desenhar(int[] m, int n) {
        // Uploads the current M as the model matrix, so every caller fills M first; draws n
        // vertices as triangles.
        pSol.m4("uM", M); gl.vao(m[0]); GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, n);
    }

    // ======================================================================
    //  Objetos — solidos
    // ======================================================================
    /** Matriz do objeto a partir dos eixos locais em espaco do mundo e escala uniforme. */
    private void base(GxCena c, double x, double y, double z, double[] lado, double[] cima, double[] fr, double esc) {
        // JOML's 16-value set is column-major: the columns are the side, up and front axes times
        // the scale, and the last column is the position relative to the render origin.
        M.set((float) (lado[0] * esc), (float) (lado[1] * esc), (float) (lado[2] * esc), 0,
             (float) (cima[0] * esc), (float) (cima[1] * esc), (float) (cima[2] * esc), 0,
             (float) (fr[0] * esc), (float) (fr[1] * esc), (float) (fr[2] * esc), 0,
             (float) (x - c.ox), (float) (y - c.oy), (float) (z - c.oz), 1);
    }

    /** Objeto em pe, girado em Y e escalado. */
    private void em(GxCena c, double x, double y, double z, double giro, double esc) {
        // Matrix order T * Ry * S: scaled first, then turned about Y by giro radians, then placed
        // relative to the render origin.
        M.identity().translate((float) (x - c.ox), (float) (y - c.oy), (float) (z - c.oz))
            .rotateY((float) giro).scale((float) esc);
    }

    /**
     * Clamp to [0,1].
     */
    private static double sat(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
    /**
     * Smoothstep between a and b: suave(0.7, 1.0, 0.85) has t = 0.5 and returns 0.5; below a it is
     * 0 and above b it is 1.
     */
    private static double suave(double a, double b, double x) { double t = sat((x - a) / (b - a)); return t * t * (3 - 2 * t); }
    /**
     * Cubic ease-out: sai(0.5) = 1 - 0.125 = 0.875, reaching 1 at 1.
     */
    private static double sai(double v) { return 1 - Math.pow(1 - sat(v), 3); }
    /**
     * Ease-out with overshoot (s = 1.70158): volta(0.8) = 1 + 2.70158*(-0.008) + 1.70158*0.04,
     * about 1.046, so plates swell past their final radius before settling at 1.
     */
    private static double volta(double v) { double t = sat(v), s = 1.70158; return 1 + (s + 1) * Math.pow(t - 1, 3) + s * Math.pow(t - 1, 2); }

    // ------------------------------------------------------------------
    //  Portal
    // ------------------------------------------------------------------
    private final double[] tangente = new double[2], ponDir = new double[3], ponCima = new double[3], ponFrente = new double[3];
    /**
     * Scratch vectors for the portal plate axes and the camera-facing disc; the world axes they
     * hold are fed to base().
     */
    private final double[] locX = new double[3], locY = new double[3], locZ = new double[3], radial = new double[2], camTras = new double[3];
    private void portalSolido(GxCena c, GxCena.Portal p) {
        // cada placa abre com atraso, torcida em torno do raio ate assentar no anel.
        double a = p.abre * (1 - p.fecha), r = p.raio, esp = r * 0.24;
        float[] cor = cor(GxPaleta.nivel(p.nivel));
        for (int i = 0; i < PLACAS; i++) {
            // Plate i starts 0.025*i later and takes 0.62 of opening to unfold; plate 11 starts at
            // a = 0.275.
            double grau = volta((a - i * 0.025) / 0.62);
            // Plates whose delay has not yet passed are not drawn at all.
            if (a <= 0.001 || a - i * 0.025 <= 0) continue;
            double ang = Math.PI * 2 * i / PLACAS;
            double raio = r * grau;
            // Twist about the radial axis falls from 90 degrees at grau 0 to 0 once the plate has
            // fully unfolded.
            double torcao = (1 - sat(grau)) * Math.PI * 0.5;
            double mx = Math.cos(ang) * raio, my = Math.sin(ang) * raio;
            // The plate's local frame is turned 30 degrees beyond its ring angle.
            double ca = Math.cos(ang + Math.PI / 6), sa = Math.sin(ang + Math.PI / 6);
            radial[0] = Math.cos(ang); radial[1] = Math.sin(ang);
            double c0 = Math.cos(torcao), s0 = Math.sin(torcao);
            locX[0] = ca; locX[1] = sa; locX[2] = 0; locY[0] = -sa; locY[1] = ca; locY[2] = 0; locZ[0] = 0; locZ[1] = 0; locZ[2] = 1;
            // giraEm hands out slots from a 6-slot ring; this call and the three below use exactly
            // six, so the inputs gx/gy/gz are not overwritten before they are read.
            double[] gx = giraEm(locX, radial, c0, s0), gy = giraEm(locY, radial, c0, s0), gz = giraEm(locZ, radial, c0, s0);
            // Sway amplitude grows with unfolding and drops to 40% when reduced motion is on.
            double esp2 = esp * (0.35 + 0.65 * sat(grau)), milimetros = sat(grau) * (c.movimentoReduzido ? 0.4 : 1.0);
            double curvaFrente = r * 0.022 * Math.sin(c.t * 1.1 + i * 0.93) * milimetros, curvaLado = 0.05 * Math.sin(c.t * 0.8 + i * 1.7) * milimetros;
            tangente[0] = -Math.sin(ang); tangente[1] = Math.cos(ang);
            double co = Math.cos(curvaLado), so = Math.sin(curvaLado);
            // Sideways sway turns the twisted frame about the ring tangent.
            double[] pz = giraEm(gz, tangente, co, so), px = giraEm(gx, tangente, co, so), py = giraEm(gy, tangente, co, so);
            for (int k = 0; k < 3; k++) {
                // Converts the plate frame from portal-local coordinates (right, up, front) into
                // world axes.
                ponDir[k] = p.dir[k] * px[0] + p.cima[k] * px[1] + p.frente[k] * px[2];
                ponCima[k] = p.dir[k] * py[0] + p.cima[k] * py[1] + p.frente[k] * py[2];
                ponFrente[k] = p.dir[k] * pz[0] + p.cima[k] * pz[1] + p.frente[k] * pz[2];
            }
            // Plate centre sits on the ring at the unfolding radius, nudged along the portal front
            // by the sway.
            base(c, p.x + p.dir[0] * mx + p.cima[0] * my + p.frente[0] * curvaFrente,
                p.y + p.dir[1] * mx + p.cima[1] * my + p.frente[1] * curvaFrente,
                p.z + p.dir[2] * mx + p.cima[2] * my + p.frente[2] * curvaFrente, ponDir, ponCima, ponFrente, esp2);
            pSol.v3("uCorA", cor);
            // uPortal x drives the plate glow, fading in from a = 0.70 to 1 and lifted by the
            // pulse.
            pSol.v4("uPortal", 0.75 * suave(0.70, 1.0, a) * (1 + p.pulso), 0.55, 1.0, 0);
            desenhar(mPlaca, nPlaca);
        }
        // Cleared so the frame, bands and pebbles below do not get the plate glow.
        pSol.v4("uPortal", 0, 0, 0, 0);
        // The frame appears after a = 0.55 and grows from 0.6 to 1 times the radius by a = 0.90.
        if (a > 0.55) { base(c, p.x, p.y, p.z, p.dir, p.cima, p.frente, r * (0.6 + 0.4 * suave(0.55, 0.90, a))); pSol.v3("uCorA", cor); desenhar(mArmacao, nArmacao); }
        double faixa = suave(0.72, 1.0, a);
        if (faixa > 0.01) {
            base(c, p.x, p.y, p.z, p.dir, p.cima, p.frente, r);
            // Brightness is put back to 1 right after the bands so the pebbles start from it.
            pSol.v3("uCorA", cor); pSol.f("uBrilho", faixa * (1 + p.pulso * 1.5)); desenhar(mFaixas, nFaixas); pSol.f("uBrilho", 1);
        }
        double leito = suave(0.80, 1.0, a);
        if (leito > 0.01) {
            base(c, p.x, p.y, p.z, p.dir, p.cima, p.frente, 1);
            // Animation mode 1 spreads the pebbles by these parameters; pedrinhasBrilho sends the
            // same four values so the glowing grains line up with them.
            pSol.i("uAnimModo", 1); pSol.v4("uAnim", r * 0.82, 0.35, 0.09, 0.34 * leito);
            pSol.f("uBrilho", 1.2); desenhar(mPedrinhas, nPedrinhas); padrao();
        }
        // While the drone value is in [0,1) the drone capsule flies in: at 0 it sits 6 radii out
        // (3.6 forward, 3 up, 1.8 right) and reaches the centre as sai(drone) approaches 1.
        if (p.drone >= 0 && p.drone < 1) {
            double tirado = (1 - sai(p.drone)) * r * 6.0, svx = p.frente[0], svy = p.frente[1], svz = p.frente[2];
            em(c, p.x + svx * tirado * 0.60 + p.cima[0] * tirado * 0.50 + p.dir[0] * tirado * 0.30,
                p.y + svy * tirado * 0.60 + p.cima[1] * tirado * 0.50 + p.dir[1] * tirado * 0.30,
                p.z + svz * tirado * 0.60 + p.cima[2] * tirado * 0.50 + p.dir[2] * tirado * 0.30, c.t * 3.0, 0.9);
            pSol.v3("uCorA", cor); desenhar(mCapsula, nCapsula);
        }
    }
    /** Gira o vetor {@code eixo} em torno do eixo (v[0], v[1], 0) (Rodrigues); saida num anel de 6. */
    private double[] giraEm(double[] eixo, double[] v, double co, double si) {
        // Rodrigues rotation of vector eixo about the axis (v0, v1, 0), which must be unit length;
        // co and si are the cosine and sine of the angle.
        double px = v[0], py = v[1], pz = 0, d = px * eixo[0] + py * eixo[1] + pz * eixo[2];
        double cx = py * eixo[2] - pz * eixo[1], cy = pz * eixo[0] - px * eixo[2], cz = px * eixo[1] - py * eixo[0];
        // Results come from a ring of 6 arrays, so a result stays valid for five more calls only.
        double[] saida = giroAnel[giroI = (giroI + 1) % giroAnel.length];
        saida[0] = eixo[0] * co + cx * si + px * d * (1 - co);
        saida[1] = eixo[1] * co + cy * si + py * d * (1 - co);
        saida[2] = eixo[2] * co + cz * si + pz * d * (1 - co);
        return saida;
    }
    private void portalLuz(GxCena c, GxCena.Portal p) {
        // Effects fade in with the same effective opening as the solid plates.
        double a = p.abre * (1 - p.fecha), r = p.raio; float[] cor = cor(GxPaleta.nivel(p.nivel));
        // Tunnel, discs, pebbles and rings all fade in over a = 0.78 to 1.
        double rx = p.x - c.ox, ry = p.y - c.oy, rz = p.z - c.oz, tunel = suave(0.78, 1.0, a);
        if (tunel > 0.01) {
            // Tunnel scaled 0.86 radii across and 0.70 radii deep along the front axis, drawn at
            // once in effect mode 7.
            M.set((float)(p.dir[0]*r*0.86),(float)(p.dir[1]*r*0.86),(float)(p.dir[2]*r*0.86),0,(float)(p.cima[0]*r*0.86),(float)(p.cima[1]*r*0.86),(float)(p.cima[2]*r*0.86),0,(float)(p.frente[0]*r*0.70),(float)(p.frente[1]*r*0.70),(float)(p.frente[2]*r*0.70),0,(float)(p.x-c.ox),(float)(p.y-c.oy),(float)(p.z-c.oz),1); pVfx.m4("uM", M); pVfx.i("uModo",7); pVfx.v3("uCorA",cor); pVfx.v4("uParam",tunel,1+p.pulso,1,0); pVfx.f("uAlfa",1); gl.vao(mTunel[0]); GL11.glDrawArrays(GL11.GL_TRIANGLES,0,nTunel);
            // brilho no fundo do tunel.
            lote.halo(rx-p.frente[0]*r*0.85, ry-p.frente[1]*r*0.85, rz-p.frente[2]*r*0.85, r*0.34, POP_BRANCO, 0.5*tunel*(1+p.pulso));
            // Discs use effect mode 1 and share one VAO bound here.
            pVfx.i("uModo",1); gl.vao(mDisco[0]);
            // Each row is depth offset (times radius), scale, a third uParam value, and uParam2 x
            // and z; only the centre disc at offset 0 gets 0.85 in uParam2 y, the others 0.2.
            for (double[] anel : new double[][]{{-0.55,0.62,0.55,0.60,3.1},{-0.25,0.78,0.8,0.45,1.7},{0,0.9,1,0.75,0}}) { double d=anel[0]*r; base(c,p.x+p.frente[0]*d,p.y+p.frente[1]*d,p.z+p.frente[2]*d,p.dir,p.cima,p.frente,r*anel[1]); pVfx.m4("uM",M); pVfx.v4("uParam",tunel,1,anel[2],p.pulso); pVfx.v4("uParam2",anel[3],anel[0]==0?0.85:0.2,anel[4],0); GL11.glDrawArrays(GL11.GL_TRIANGLES,0,nDisco); }
            // uParam2 is reset so later effect draws do not inherit the last disc's values;
            // pedrinhasBrilho then draws with the dust program and returns to the effect program.
            pVfx.v4("uParam2",1,0,0,0); pedrinhasBrilho(c,p,tunel); gl.textura(0,texRuido);
            lote.halo(rx,ry,rz,r*1.1,AMBAR_POP,0.28*tunel*(1+p.pulso));
            double sx=p.frente[0]*0.35, sy=p.frente[1]*0.35, sz=p.frente[2]*0.35;
            // Three rings: an inner warm one and the plate-colour ring, both pushed 0.35 forward,
            // plus a thin outer ring at 1.27 radii.
            aro(p,rx+sx,ry+sy,rz+sz,r*0.865,r*0.09,AMBAR_POP,1.1*tunel*(1+p.pulso),c.t); aro(p,rx+sx,ry+sy,rz+sz,r*1.0,r*0.05,cor,0.9*tunel*(1+p.pulso*1.5),c.t); aro(p,rx,ry,rz,r*1.27,r*0.025,cor,0.55*tunel,c.t);
            // Twelve halos sit halfway between plates (offset i + 0.5) on the ring, 1.05 units
            // forward.
            for (int i = 0; i < 12; i++) { double ang = Math.PI*2*(i+0.5)/12, px = Math.cos(ang)*r, py = Math.sin(ang)*r; lote.halo(rx+sx*3+p.dir[0]*px+p.cima[0]*py, ry+sy*3+p.dir[1]*px+p.cima[1]*py, rz+sz*3+p.dir[2]*px+p.cima[2]*py, r*0.20, cor, 0.7*tunel*(1+p.pulso)); }
            // raios girando devagar a partir do centro do aro.
            for (int i = 0; i < 9; i++) {
                // Nine rays about 40 degrees (0.698 rad) apart turn slowly; lengths swing between
                // 1.05 and 1.95 radii.
                double ang = c.t * 0.12 + i * 0.698, extra = r * (1.50 + 0.45 * Math.sin(c.t * 0.8 + i * 1.3));
                double ay = Math.cos(ang), az = Math.sin(ang);
                tmp[0]=rx+sx;tmp[1]=ry+sy;tmp[2]=rz+sz;tmp[3]=rx+sx+(p.dir[0]*ay+p.cima[0]*az)*extra;tmp[4]=ry+sy+(p.dir[1]*ay+p.cima[1]*az)*extra;tmp[5]=rz+sz+(p.dir[2]*ay+p.cima[2]*az)*extra;
                // Two-point ribbon tapering from width 0.16r to 0.02r and from strength 0.22*tunel
                // to 0.
                larg[0]=r*0.16;larg[1]=r*0.02;forca[0]=0.22*tunel;forca[1]=0;lote.fita(tmp,2,larg,0,forca,0,AMBAR_POP,1);
            }
            // anel da zona do portal.
            if (p.raioZona > p.raio * 2) {
                // Zone ring of 64 halos drawn only when the zone is wider than twice the portal
                // radius; a wave of brightness runs around it.
                int seg = 64; for (int i = 0; i < seg; i++) { double ang=Math.PI*2*i/seg + c.t*0.02, gx=Math.cos(ang)*p.raioZona, gy=Math.sin(ang)*p.raioZona, ond=0.6+0.4*Math.sin(c.t*2-i*0.6); lote.halo(rx+p.dir[0]*gx+p.cima[0]*gy, ry+p.dir[1]*gx+p.cima[1]*gy, rz+p.dir[2]*gx+p.cima[2]*gy, 0.9, cor, 0.50*tunel*ond); }
                aro(p,rx,ry,rz,p.raioZona,0.25,cor,0.35*tunel,c.t);
            }
            // placa acima do portal.
            base(c,p.x+p.cima[0]*r*1.32,p.y+p.cima[1]*r*1.32,p.z+p.cima[2]*r*1.32,p.dir,p.cima,p.frente,r*0.17); pVfx.m4("uM",M); pVfx.i("uModo",4); pVfx.v4("uParam",4.6,tunel,0,0); gl.vao(mQuad[0]); M.scale(4.6f,1f,1f); pVfx.m4("uM",M); GL11.glDrawArrays(GL11.GL_TRIANGLES,0,nQuad);
        }
        // feixe vertical, visivel de longe.
        if (p.feixe > 0.01 && a > 0.5) {
            // Beam strength fades in between 30 and 120 units, so it is only seen from afar; width
            // is 0.004 per unit of distance with a floor of 0.6, so it is 0.8 wide at 200 units.
            double distancia = Math.sqrt(rx*rx + ry*ry + rz*rz), v = suave(30, 120, distancia) * p.feixe * a;
            if (v > 0.01) lote.linha(rx, ry, rz, rx, ry + 420, rz, Math.max(0.6, distancia*0.004), cor, 0.8*v, 1);
        }
        // estouro: nuvem branca + clarao.
        if (p.popS >= 0 && p.popS < 0.9) {
            // Pop timeline: the cloud grows over the first 0.22, whiteness fades between 0.18 and
            // 0.85, and the whole pop stops at 0.9.
            double s = p.popS, grande = sai(s/0.22), branco = 1-suave(0.18,0.85,s);
            // Thirteen puffs spread by the 2.399 rad spiral step; frac(i * constant) gives fixed
            // per-index variation, so the pattern is the same each time.
            for (int i = 0; i < 13; i++) { double ang = i*2.399, raio = r*(0.1+0.42*grande)*(0.55+0.45*frac(i*0.618)), px = Math.cos(ang)*raio, py = Math.sin(ang)*raio, pz = (frac(i*0.53)-0.5)*r*0.3; double proximo = px*p.dir[0]+py*p.cima[0]+pz*p.frente[0], acima = px*p.dir[1]+py*p.cima[1]+pz*p.frente[1], fora = px*p.dir[2]+py*p.cima[2]+pz*p.frente[2]; double x=rx+proximo, y=ry+acima, z=rz+fora, tam=r*(0.16+0.26*grande)*(0.7+0.3*frac(i*0.37)), c1=(0.9+0.1*frac(i*0.71))*branco; lote.nuvem(x,y,z,tam,c1,c1,c1*1.02,frac(i*0.29)); }
            lote.halo(rx, ry, rz, r*1.3*grande, POP_BRANCO, 1.5*(1-suave(0,0.35,s)));
            // Flash sprite grows with sai(s/0.4) and darkens linearly to zero at s = 0.9.
            lote.sprite(rx,ry,rz,r*(0.4+1.4*sai(s/0.4)),0.90*(1-s/0.9),0.95*(1-s/0.9),1.0*(1-s/0.9),0,4);
        }
        // rastro do drone saindo do portal.
        if (p.drone >= 0 && p.drone < 1) {
            // Sixteen trail points sampled backwards in drone progress by 0.02 each along the same
            // flight path as the solid drone; width and strength fall linearly toward the tail.
            int qd = 0; for (int j = 0; j < 16; j++) { double aj = Math.max(0, p.drone - j*0.02), tjj = (1-sai(aj))*r*6.0, svx = p.frente[0], svy = p.frente[1], svz = p.frente[2]; tmp[qd*3] = rx + svx*tjj*0.60 + p.cima[0]*tjj*0.50 + p.dir[0]*tjj*0.30; tmp[qd*3+1] = ry + svy*tjj*0.60 + p.cima[1]*tjj*0.50 + p.dir[1]*tjj*0.30; tmp[qd*3+2] = rz + svz*tjj*0.60 + p.cima[2]*tjj*0.50 + p.dir[2]*tjj*0.30; larg[qd]=0.35*(1-j/16.0); forca[qd]=0.9*(1-j/16.0); qd++; }
            lote.fita(tmp,qd,larg,0,forca,0,AZUL_RASTRO,1);
        }
    }

    // ------------------------------------------------------------------
    //  Veio
    // ------------------------------------------------------------------
    // eixos locais do veio, preenchidos por baseVeio(...).
    private final double[] eixoVeio0 = new double[3], eixoVeio1 = new double[3], eixoVeio2 = new double[3];
    /**
     * Builds an orthonormal frame with axis 1 along the vein normal; a zero normal falls back to
     * straight up.
     */
    private void baseVeio(GxCena.Veio v) {
        // eixo 1 = normal (gnx/gny/gnz); os outros dois formam o plano, girados por v.giro.
        double ax = v.gnx, ay = v.gny, az = v.gnz, al = Math.sqrt(ax*ax+ay*ay+az*az);
        if (al < 1e-6) { ax = 0; ay = 1; az = 0; al = 1; }
        ax /= al; ay /= al; az /= al;
        // Helper vector is world up unless the normal is nearly vertical (|y| at least 0.95), then
        // world x, so the cross product below never vanishes.
        double gx = Math.abs(ay) < 0.95 ? 0 : 1, gy = Math.abs(ay) < 0.95 ? 1 : 0;
        // t = helper x normal, normalised. For normal (0,1,0) the helper is x and t comes out as
        // (0,0,1).
        double tx = gy*az, ty = -gx*az, tz = gx*ay - gy*ax, tl = Math.sqrt(tx*tx+ty*ty+tz*tz); tx /= tl; ty /= tl; tz /= tl;
        // b = normal x t completes the frame; for normal (0,1,0) it is (1,0,0).
        double bx = ay*tz - az*ty, by = az*tx - ax*tz, bz = ax*ty - ay*tx;
        double ca = Math.cos(v.giro), sa = Math.sin(v.giro);
        // Axes 0 and 2 are t and b turned by v.giro within the plane; at giro 0 they are t and b
        // unchanged.
        eixoVeio0[0] = tx*ca + bx*sa; eixoVeio0[1] = ty*ca + by*sa; eixoVeio0[2] = tz*ca + bz*sa;
        eixoVeio1[0] = ax;            eixoVeio1[1] = ay;            eixoVeio1[2] = az;
        eixoVeio2[0] = -tx*sa + bx*ca; eixoVeio2[1] = -ty*sa + by*ca; eixoVeio2[2] = -tz*sa + bz*ca;
    }

    /** Fratura da malha mais alinhada com a direcao do golpe (usa os eixos de baseVeio). */
    private double[] fraturaDe(VeioGl vg, GxCena.Veio v) {
        // No highlight without a recorded strike direction or once the vein is at least half
        // depleted.
        if (!v.temFratura || v.esgotado >= 0.5) return null;
        // direcao do golpe no mundo -> eixos locais.
        double fl = Math.sqrt(v.fnx*v.fnx + v.fny*v.fny + v.fnz*v.fnz); if (fl < 1e-6) return null;
        // The frame is orthonormal, so dotting with each axis turns the world direction into local
        // coordinates.
        double lx = (v.fnx*eixoVeio0[0] + v.fny*eixoVeio0[1] + v.fnz*eixoVeio0[2]) / fl;
        double ly = (v.fnx*eixoVeio1[0] + v.fny*eixoVeio1[1] + v.fnz*eixoVeio1[2]) / fl;
        double lz = (v.fnx*eixoVeio2[0] + v.fny*eixoVeio2[1] + v.fnz*eixoVeio2[2]) / fl;
        double[] melhor = null; double melhorDot = -9;
        // Fractures are measured from a point 40% up the vein's height on the local y axis.
        double altura2 = vg.v.altura * 0.4;
        for (double[] fr : vg.v.fraturas) {
            double px = fr[0], py = fr[1] - altura2, pz = fr[2];
            double pl = Math.sqrt(px*px + py*py + pz*pz);
            if (pl < 1e-6) continue;
            // Cosine between the fracture offset and the strike direction; the largest wins, and
            // fractures sitting exactly at that point are skipped.
            double dot = (px*lx + py*ly + pz*lz) / pl;
            if (dot > melhorDot) { melhorDot = dot; melhor = fr; }
        }
        return melhor;
    }

    /** Malha GPU do veio, guardada no proprio veio. */
    private VeioGl veioGl(GxCena.Veio v) {
        // Same key rule as the map cache: seed*2 plus the rare bit.
        long k = v.semente * 2 + (v.raro ? 1 : 0);
        // The mesh kept on the vein object is reused only if the key matches and this instance
        // created it; otherwise the map cache is consulted and the vein is updated.
        if (v.malha instanceof VeioGl vg && v.malhaChave == k && vg.ger == ger) return vg;
        VeioGl vg = veioGl(v.semente, v.raro); v.malha = vg; v.malhaChave = k; return vg;
    }

    private void veioSolido(GxCena c, GxCena.Veio v) {
        // Nearly invisible veins are skipped entirely.
        if (v.alfa <= 0.01) return;
        VeioGl vg = veioGl(v);
        // The frame must be built before base() and before fraturaDe, which reads it.
        baseVeio(v); base(c, v.x, v.y, v.z, eixoVeio0, eixoVeio1, eixoVeio2, v.escala);
        pSol.i("uAnimModo", 5);
        // Depleted veins wilt: brota 1 with esgotado 1 gives 0.5; the shader value below never
        // drops under 0.02.
        double brota = v.brota * (1 - 0.5 * v.esgotado);     // esgotado murcha
        // uAnim y is the flash plus a flicker at 30 rad/s while the vein is vanishing.
        pSol.v4("uAnim", Math.max(0.02, brota), v.clarao * 0.6 + v.some * 0.3 * (0.5 + 0.5 * Math.sin(c.t * 30)), 0, 0);
        float[] j = cor(GxPaleta.MINERIO[Math.max(0, Math.min(GxPaleta.MINERIO.length - 1, v.minerio))]);
        pSol.v3("uCorB", j);
        // State x shows hits, or 75% of the vanish progress when that is larger.
        pSol.v4("uEstado", Math.max(v.golpes, v.some * 0.75), v.cinza, v.esgotado, v.clarao);
        double[] f = fraturaDe(vg, v);
        if (f != null) pSol.v4("uFratura", f[0], f[1], f[2], 1); else pSol.v4("uFratura", 0, 0, 0, 0);
        // Brightness multiplies factors: a rare, unstable, fully grown vein gets 1.25*1.35 =
        // 1.6875 times the base.
        pSol.f("uBrilho", (v.raro ? 1.25 : 1.0) * (v.instavel ? 1.35 : 1.0) * (1 - v.some * 0.55) * (0.30 + 0.70 * v.brota));
        pSol.f("uAlfa", v.alfa);
        desenhar(vg.m, vg.n);
        padrao();
    }

    private void veioLuz(GxCena c, GxCena.Veio v) {
        // Skipped when nearly invisible, or when almost fully depleted with no burst running.
        if (v.alfa <= 0.01 || v.esgotado > 0.95 && v.estouroS < 0) return;
        // os brilhos do veio seguem a transparencia dele.
        lote.mult = loteX.mult = (float) v.alfa; veioLuzDentro(c, v); lote.mult = loteX.mult = 1.0f;
    }

    private void veioLuzDentro(GxCena c, GxCena.Veio v) {
        // Rebuilds the frame because veioLuz runs in the glow pass after other objects changed the
        // shared axes.
        VeioGl vg = veioGl(v);
        baseVeio(v);
        float[] j = cor(GxPaleta.MINERIO[Math.max(0, Math.min(GxPaleta.MINERIO.length - 1, v.minerio))]);
        // Glow centre sits 45% of the vein height along its normal axis, scaled and made relative
        // to the render origin.
        double hValue = vg.v.altura * 0.45 * v.escala;
        double twisty = v.x + eixoVeio1[0] * hValue - c.ox, twistx = v.y + eixoVeio1[1] * hValue - c.oy, twistz = v.z + eixoVeio1[2] * hValue - c.oz;
        double dst = Math.sqrt(twisty * twisty + twistx * twistx + twistz * twistz);
        // Glow strength falls with depletion and ash and grows with growth; the pulse swings
        // between 0.5 and 1.
        double forcaV = (1 - v.esgotado) * (1 - v.cinza * 0.8) * v.brota, pulso = 0.75 + 0.25 * Math.sin(c.t * 1.6 + v.semente);
        // The no-depth halo is only added within 40 units and fades between 25 and 40, so it does
        // not show through terrain from afar.
        if (forcaV > 0.01 && dst < 40) loteX.halo(twisty, twistx, twistz, (v.raro?2.2:1.4) * v.escala, j, 0.16 * forcaV * pulso * (1 - suave(25, 40, dst)));
        if (forcaV > 0.01) lote.halo(twisty, twistx, twistz, (v.raro?3.4:2.0) * v.escala, j, 0.35 * forcaV * pulso);
        if (v.instavel && forcaV > 0.01) { double pis = 0.5 + 0.5 * Math.sin(c.t * 17 + v.semente); lote.halo(twisty, twistx, twistz, 2.8 * v.escala, LARANJA, 0.4 * forcaV * pis); }
        // Rare veins send 5 rays 72 degrees (1.2566 rad) apart, each raised by its own elevation
        // and mapped from the vein frame into world space.
        if (v.raro && forcaV > 0.01) for (int i = 0; i < 5; i++) { double ang = c.t * 0.15 + i * 1.2566 + v.semente % 7, phi = 0.4 + 0.5 * Math.sin(i*1.7), lx = Math.cos(ang)*Math.cos(phi), ly = Math.sin(phi), lz = Math.sin(ang)*Math.cos(phi), wx = eixoVeio0[0]*lx + eixoVeio1[0]*ly + eixoVeio2[0]*lz, wy = eixoVeio0[1]*lx + eixoVeio1[1]*ly + eixoVeio2[1]*lz, wz = eixoVeio0[2]*lx + eixoVeio1[2]*ly + eixoVeio2[2]*lz, len = (5 + 2*Math.sin(c.t*0.9+i)) * v.escala; tmp[0]=twisty;tmp[1]=twistx;tmp[2]=twistz;tmp[3]=twisty+wx*len;tmp[4]=twistx+wy*len;tmp[5]=twistz+wz*len;larg[0]=0.35*v.escala;larg[1]=0.05;forca[0]=0.45*forcaV*pulso;forca[1]=0;lote.fita(tmp,2,larg,0,forca,0,j,1); }

        double[] frs = fraturaDe(vg, v);
        // The fracture point is mapped from vein-local to world using the frame scaled by
        // escala*brota, then marked by a blinking halo and sprite.
        if (frs != null) { double esc = v.escala * v.brota; double fdx = (eixoVeio0[0]*frs[0] + eixoVeio1[0]*frs[1] + eixoVeio2[0]*frs[2]) * esc, fdy = (eixoVeio0[1]*frs[0] + eixoVeio1[1]*frs[1] + eixoVeio2[1]*frs[2]) * esc, fdz = (eixoVeio0[2]*frs[0] + eixoVeio1[2]*frs[1] + eixoVeio2[2]*frs[2]) * esc; double lampQuebra = 0.6 + 0.4 * Math.sin(c.t * 7); lote.halo(v.x - c.ox + fdx, v.y - c.oy + fdy, v.z - c.oz + fdz, 0.30 * v.escala, BRANCO_QUENTE, 0.9 * lampQuebra); lote.sprite(v.x - c.ox + fdx, v.y - c.oy + fdy, v.z - c.oz + fdz, 0.32*v.escala*(1.4 - 0.4*lampQuebra), 0.9*lampQuebra,0.9*lampQuebra,0.85*lampQuebra,0,4); }
        // estouro: clarao + fitas em arco ate o alvo.
        if (v.estouroS >= 0 && v.estouroS < 1.4) {
            double s = v.estouroS;
            // Flash size grows over the first 0.25 and its strength fades out over the first 0.45.
            lote.halo(twisty, twistx, twistz, (2 + 6*sai(s/0.25))*v.escala, BRANCO_ESTOURO, 1.4*(1-suave(0,0.45,s)));
            lote.sprite(twisty,twistx,twistz,(1+7*sai(s/0.5))*v.escala,j[0]*(1-s/1.4),j[1]*(1-s/1.4),j[2]*(1-s/1.4),0,4);
            // Target point raised 1.1 above the collector's position.
            double gtx = v.alvoX - c.ox, gty = v.alvoY - c.oy + 1.1, gtz = v.alvoZ - c.oz;
            for (int i = 0; i < 9; i++) {
                // Nine streaks start 0.035 apart after an initial 0.08 and each travels over 0.6;
                // streaks not yet started or already arrived are skipped.
                double dl = 0.08 + i*0.035, lt = sat((s-dl)/0.60); if (lt <= 0 || lt >= 1) continue;
                // Each streak bows sideways by up to 2.5 units at mid-flight, at its own spiral
                // angle.
                double u = sai(lt), ang = i*2.399, arco = 2.5*Math.sin(lt*Math.PI), cirx = Math.cos(ang)*arco, cirz = Math.sin(ang)*arco;
                int qp = 0;
                // Eight points trail behind the streak head, 0.035 apart in eased progress, with a
                // 1.5-unit lift at mid-path; width and strength fall toward the tail.
                for (int j3 = 0; j3 < 8; j3++) { double uj = Math.max(0, u - j3*0.035), kx = twisty + (gtx-twisty)*uj + cirx*(1-uj), ky = twistx + (gty-twistx)*uj + 1.5*Math.sin(uj*Math.PI), kz = twistz + (gtz-twistz)*uj + cirz*(1-uj); tmp[qp*3]=kx;tmp[qp*3+1]=ky;tmp[qp*3+2]=kz;larg[qp]=0.12*(1-j3/8.0);forca[qp]=1.0*(1-j3/8.0);qp++; }
                lote.fita(tmp,qp,larg,0,forca,0,j,1); lote.halo(tmp[0],tmp[1],tmp[2],0.35,j,1.3);
            }
        }
    }

    // ------------------------------------------------------------------
    //  Extratora
    // ------------------------------------------------------------------
    private final double[] arco = new double[3];
    private void extratoraSolida(GxCena c, GxCena.Extratora e) {
        // Nearly invisible extractors are skipped.
        if (e.alfa <= 0.01) return;
        // Tower drops in from above: 62.6 units up at desce 0, 10.1 at 0.5 (sai = 0.875), 2.6 at
        // 1.
        double y = 2.6 + (1 - sai(e.desce)) * 60.0; // descida da torre
        float[] ca = cor(e.quente > 0.5 ? 0xFF4A2A : e.corDono);
        // em disputa a cor pisca para o branco.
        double p = e.disputa > 0 ? 0.5 + 0.5 * Math.sin(c.t * 10.0) : 0;
        // While disputed, the colour is blended toward white by a 10 rad/s blink times the dispute
        // amount; ca is a ring slot from cor, so changing it in place affects no stored colour.
        for (int i = 0; i < 3; i++) ca[i] = (float) (ca[i] + (1 - ca[i]) * p * e.disputa);
        em(c, e.x, e.y + y, e.z, 0, 1);
        pSol.v3("uCorA", ca);
        // Brightness follows ligada and, when hot, pulses up to 60% more.
        pSol.f("uBrilho", e.ligada * (1 + 0.6 * e.quente * (0.5 + 0.5 * Math.sin(c.t * 6))));
        pSol.f("uAlfa", e.alfa);
        desenhar(mTorre, nTorre);
        // broca girando sob o topo.
        em(c, e.x, e.y + y + 6.6 - 1.25, e.z, c.t * e.broca * Math.PI * 2 * (0.25 + 0.75 * e.ligada), 1);
        desenhar(mBroca, nBroca);
        // capsula ejetada em arco.
        if (e.ejeta >= 0 && e.ejeta < 1) {
            double s = e.ejeta;
            // arcoEjecao writes into the shared field arco, which em reads immediately after.
            arcoEjecao(e, y, s, arco);
            em(c, arco[0], arco[1], arco[2], s * 9, 0.55);
            pSol.v3("uCorA", ca); desenhar(mCapsula, nCapsula);
        }
        padrao();
    }

    /**
     * The hot column is drawn even for an invisible extractor; the alpha check comes after it.
     */
    private void extratoraLuz(GxCena c, GxCena.Extratora e) {
        // coluna quente subindo do topo da torre.
        double y = 2.6 + (1 - sai(e.desce)) * 60.0;
        if (e.quente > 0.01) {
            float[] ca = cor(0xFF4A2A);
            double pis = 0.7 + 0.3 * Math.sin(c.t * 6);
            // Column starts at the tower top (base plus 6.6) and rises 180 units.
            double lq = e.y - c.oy + y + 6.6;
            lote.linha(e.x - c.ox, lq, e.z - c.oz, e.x - c.ox, lq + 180, e.z - c.oz, 1.4, ca, 0.90 * e.quente * pis, 1);
        }
        if (e.alfa <= 0.01) return;
        // Only the depth-tested batch is faded by the extractor alpha, and it is put back to 1
        // afterwards.
        lote.mult = (float) e.alfa; extratoraLuzDentro(c, e, y); lote.mult = 1.0f;
    }

    private void extratoraLuzDentro(GxCena c, GxCena.Extratora e, double y) {
        // Ring drawn at 0.18 above ground, scaled to the capture radius, in effect mode 2.
        float[] ca = cor(e.corDono), cb = cor(e.corEnche);
        em(c, e.x, e.y + 0.18, e.z, 0, e.raioAnel);
        pVfx.m4("uM", M); pVfx.i("uModo", 2);
        // The ring takes the owner colour only when dominated and fully filled; otherwise it shows
        // the fill colour.
        pVfx.v3("uCorA", e.dominada > 0.5 && e.enche >= 0.999 ? ca : cb);
        pVfx.v4("uParam", e.enche, e.disputa, e.dominada, e.ligada);
        pVfx.f("uAlfa", e.alfa); gl.vao(mAnel[0]); GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, nAnel);

        double ax = e.x - c.ox, ay = e.y - c.oy, az = e.z - c.oz, topo = ay + y + 6.6;
        // Cloned because cor returns one of 8 reused slots and the per-beam cor calls below would
        // overwrite it before the trail uses it.
        float[] lab = cor(e.quente > 0.5 ? 0xFF4A2A : e.corDono).clone();
        lote.halo(ax, topo, az, 3.2, lab, 0.55 * e.ligada);            // topo da torre.
        for (int i = 0; i < 3; i++) {                                  // jatos da base.
            double bAng = i * Math.PI * 2 / 3 + Math.PI / 6;
            // Three base jets, 120 degrees apart, starting at 30 degrees, 3.4 units out.
            lote.halo(ax + Math.cos(bAng) * 3.4, ay + y - 0.3, az + Math.sin(bAng) * 3.4, 0.9, AZUL_JATO, 0.7 * e.ligada * (0.85 + 0.15 * Math.sin(c.t * 13 + i)));
        }
        if (e.ligada > 0.5)                                             // faiscas na ponta da broca.
            lote.halo(ax, ay + y + 6.6 - 1.25 - 4.6, az, 1.4 + e.broca * 0.4, BROCA_FAISCA, 0.5 + 0.3 * Math.sin(c.t * 21));

        // feixes ondulando de cada origem ate o topo.
        for (int i = 0; i < e.nFeixes; i++) {
            double[] f = e.feixes[i]; float[] fc = cor(e.corFeixe[i]);
            double sx = f[0] - c.ox, sy = f[1] - c.oy, sz = f[2] - c.oz;
            // Each beam uses 18 points, well within the 96-point scratch capacity.
            int seg = 18;
            for (int s = 0; s < seg; s++) {
                double u = s / (seg - 1.0);
                // The envelope sin(u*pi) is zero at both ends, so the beam stays fixed at its
                // source and at the tower top while the middle waves.
                double env = Math.sin(u * Math.PI), onda = Math.sin(u * 14 - c.t * 16 + i) * 0.25 * env;   // ondulacao nula nas pontas
                tmp[s*3]=sx+(ax-sx)*u+onda; tmp[s*3+1]=sy+(topo-0.6-sy)*u+Math.cos(u*11-c.t*13)*0.2*env; tmp[s*3+2]=sz+(az-sz)*u-onda;
                larg[s]=0.85*(0.7+0.3*Math.sin(u*20-c.t*25)); forca[s]=0.95;
            }
            lote.fita(tmp, seg, larg, 0, forca, 0, fc, 1);
            // A second pass with null width and strength arrays draws a thin white core of
            // constant width 0.2 and strength 1.6.
            lote.fita(tmp, seg, null, 0.2, null, 1.6, BRANCO_QUENTE, 1);
            lote.halo(sx, sy, sz, 1.1, fc, 0.9);
        }
        // fumaca subindo do topo enquanto quente ou ejetando.
        double lq = Math.max(e.quente, e.ejeta >= 0 ? 1 - e.ejeta : 0);
        if (lq > 0.01) for (int i = 0; i < 6; i++) {
            // Each of 6 puffs cycles upward with period 1/0.45, staggered by a sixth; the floor
            // term changes the puff's variation seed each cycle.
            double s = frac(c.t * 0.45 + i / 6.0), ang = i * 1.047, px = ax + Math.cos(ang) * (1.4 + s*2), pz = az + Math.sin(ang) * (1.4 + s*2), py = topo + 0.4 + s * 5;
            double c1 = 0.8 * (1 - s) * lq; lote.nuvem(px, py, pz, 1.0 + s*2.2, c1*0.95, c1*0.95, c1, frac(i*0.37 + Math.floor(c.t*0.45+i/6.0)*0.13));
        }
        if (e.quente > 0.01) lote.halo(ax, topo + 1.0, az, 6.0, cor(0xFF4A2A), 0.6 * e.quente * (0.7 + 0.3 * Math.sin(c.t * 6)));
        // rastro da capsula ejetada.
        if (e.ejeta >= 0 && e.ejeta < 1) {
            // Ten trail samples step back 0.025 in ejection progress along the same arc as the
            // capsule.
            int qa = 0; for (int j = 0; j < 10; j++) { double u = Math.max(0, e.ejeta - j*0.025); arcoEjecao(e, y, u, arco); tmp[qa*3]=arco[0]-c.ox;tmp[qa*3+1]=arco[1]-c.oy;tmp[qa*3+2]=arco[2]-c.oz;larg[qa]=0.30*(1-j/10.0);forca[qa]=0.90*(1-j/10.0);qa++; }
            lote.fita(tmp, qa, larg, 0, forca, 0, lab, 1);
        }
    }

    private static void arcoEjecao(GxCena.Extratora e, double y, double s, double[] saida) {
        // do topo da torre ate o destino, em arco.
        double x0 = e.x, y0 = e.y + y + 7.2, z0 = e.z, x1, y1, z1;
        // A NaN target x means no destination; the landing angle then comes from the x position: x
        // = 250 gives (2.5 % 1) * 6 = 3, so 3.8 rad, landing 7 units away and 1 above the
        // extractor base.
        if (Double.isNaN(e.ejX)) {                      // sem destino: cai perto, no chao.
            double ang = 0.8 + e.x * 0.01 % 1 * 6; x1 = e.x + Math.cos(ang) * 7; z1 = e.z + Math.sin(ang) * 7; y1 = e.y + 1;
        } else { x1 = e.ejX; y1 = e.ejY + 0.6; z1 = e.ejZ; }
        saida[0] = x0 + (x1-x0)*s;
        // Linear path plus a sine lift that peaks 6 units up at s = 0.5.
        saida[1] = y0 + (y1-y0)*s + 6.0*Math.sin(s*Math.PI);
        saida[2] = z0 + (z1-z0)*s;
    }

    // ------------------------------------------------------------------
    //  Doca
    // ------------------------------------------------------------------
    private void docaSolida(GxCena c, GxCena.Doca d) {
        // Nearly invisible docks are skipped.
        if (d.alfa <= 0.01) return;
        em(c, d.x, d.y, d.z, 0, 1);
        // Brightness grows with the deposit amount.
        pSol.v3("uCorA", cor(d.cor)); pSol.f("uBrilho", 1 + d.deposito); pSol.f("uAlfa", d.alfa);
        desenhar(mDoca, nDoca);
        if (d.lanca >= 0 && d.lanca < 1) {              // capsula lancada subindo.
            // A launched capsule rises with the square of progress: 22.5 units at lanca 0.5, 90 at
            // the end.
            em(c, d.x, d.y + 1.0 + d.lanca * d.lanca * 90.0, d.z, c.t * 6, 0.5);
            pSol.v3("uCorA", cor(0xF5C542)); desenhar(mCapsula, nCapsula);
        }
        padrao();
    }

    /**
     * Sign height, scale and aspect ratio for the dock sign.
     */
    public static final double PLACA_DOCA_Y = 8.1, PLACA_DOCA_ALT = 0.5, PLACA_DOCA_ASP = 4.2;
    private void docaLuz(GxCena c, GxCena.Doca d) {
        float[] cor = cor(d.cor);
        double x = d.x - c.ox, y = d.y - c.oy, z = d.z - c.oz, pis = 0.75 + 0.25 * Math.sin(c.t * 2.2);
        // The vertical beam is added before the alpha check, so it shows even when the dock itself
        // is hidden.
        lote.linha(x, y + 7.1, z, x, y + 90, z, 0.5, cor, 0.35 * pis, 1);   // feixe vertical.
        if (d.alfa <= 0.01) return;
        // cupula: com a camera dentro, so aparece em recusa/deposito.
        double cRaio = Math.max(5.6, d.raio);
        // Positions are relative to the render origin, so -y is the origin's height above the
        // dock; inside means within the dome radius horizontally and between 1 below and one
        // radius above the base.
        boolean dentro = x*x + z*z < cRaio*cRaio && -y > -1 && -y < cRaio;
        // From inside, the dome drops to 30% strength unless refusing or depositing; from outside
        // it is always full.
        double pulso = dentro ? 0.3 + 0.7 * Math.max(d.recusa, d.deposito) : 1;
        em(c, d.x, d.y, d.z, 0, cRaio);
        pVfx.m4("uM", M); pVfx.i("uModo", 3); pVfx.v3("uCorA", cor);
        pVfx.v4("uParam", pulso, d.recusa, d.deposito, 0);
        pVfx.f("uAlfa", d.alfa); gl.vao(mCupula[0]); GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, nCupula);
        // The depth-tested batch is faded by the dock alpha until the end of this method.
        lote.mult = (float) d.alfa; lote.halo(x, y + 7.1, z, 2.4, cor, 0.8 * pis);
        // placa acima da doca, virada para a camera em torno de Y; some de longe.
        double rc = Math.sqrt(x*x + y*y + z*z), vis = d.alfa * (1 - suave(70, 100, rc));
        if (vis > 0.01 && rc > 1) {
            double ix = -x, iz = -z, ll = Math.sqrt(ix*ix + iz*iz);
            if (ll > 0.001) {
                // Front points horizontally toward the render origin, right is (front z, 0, -front
                // x), up is world Y, so the sign turns only about Y.
                ponFrente[0] = ix/ll; ponFrente[1] = 0; ponFrente[2] = iz/ll; ponDir[0] = ponFrente[2]; ponDir[1] = 0; ponDir[2] = -ponFrente[0]; ponCima[0] = 0; ponCima[1] = 1; ponCima[2] = 0;
                base(c, d.x, d.y + PLACA_DOCA_Y, d.z, ponDir, ponCima, ponFrente, PLACA_DOCA_ALT);
                M.scale((float) PLACA_DOCA_ASP, 1, 1);
                pVfx.m4("uM", M); pVfx.i("uModo", 4); pVfx.v3("uCorA", cor);
                pVfx.v4("uParam", PLACA_DOCA_ASP, vis, 0, 0); pVfx.f("uAlfa", 1);
                gl.vao(mQuad[0]); GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, nQuad);
            }
        }
        // risco e halo da capsula lancada.
        if (d.lanca >= 0 && d.lanca < 1) {
            double ly = y + 1.0 + d.lanca * d.lanca * 90.0;
            // The streak trails up to 18 units below the capsule but never starts below the launch
            // point.
            lote.linha(x, Math.max(y + 1.0, ly - 18), z, x, ly, z, 0.45, LANCA_RISCO, 1.2 * (1 - d.lanca), 1);
            lote.halo(x, ly, z, 1.6, LANCA_HALO, 1.2 * (1 - d.lanca));
        }
        if (d.deposito > 0.01) lote.halo(x, y + 1.5, z, 6.0, cor, 0.6 * d.deposito);
        lote.mult = 1.0f;
    }

    // ------------------------------------------------------------------
    //  Capsula
    // ------------------------------------------------------------------
    private void capsulaSolida(GxCena c, GxCena.Capsula cp) {
        // A held capsule uses its own axes, with scale 0.30 when none is given.
        if (cp.presa) base(c, cp.x, cp.y, cp.z, cp.lado, cp.eixo, cp.frente, cp.escala > 0 ? cp.escala : 0.30);
        else {
            // solta: balanca e gira; carregada nao balanca.
            double bob = cp.carregada ? 0 : Math.sin(c.t * 2.1 + cp.x) * 0.25;
            // Launched capsules rise by 80 times progress squared; a negative lancada means not
            // launched.
            double lift = cp.lancada >= 0 ? cp.lancada * cp.lancada * 80.0 : 0;
            // Default scale is 0.42 when carried and 0.6 when free.
            em(c, cp.x, cp.y + bob + lift, cp.z, c.t * (cp.carregada ? 1.5 : 0.8), cp.escala > 0 ? cp.escala : (cp.carregada ? 0.42 : 0.6));
        }
        pSol.v3("uCorA", cor(cp.cor)); pSol.f("uBrilho", 1.3);
        desenhar(mCapsula, nCapsula);
        padrao();
    }

    /** Halo da capsula, feixe vertical quando solta e rastro quando carregada. */
    private void capsulaLuz(GxCena c, GxCena.Capsula cp) {
        float[] cor = cor(cp.cor);
        double x = cp.x - c.ox, y = cp.y - c.oy, z = cp.z - c.oz;
        // Carried capsules get a smaller halo (1.6 against 2.6).
        lote.halo(x, y, z, cp.carregada ? 1.6 : 2.6, cor, 0.7);
        if (!cp.carregada) lote.linha(x, y, z, x, y + 30.0, z, 0.3, cor, 0.5, 1);
        // rastro em segmentos alternados, enfraquecendo para o fim.
        if (cp.carregada && cp.nRastro > 1)
            for (int i = 0; i + 1 < cp.nRastro; i += 2) {
                double[] a = cp.rastro[i], b = cp.rastro[i + 1];
                double ds = 1 - (double) i / cp.nRastro;
                lote.linha(a[0] - c.ox, a[1] - c.oy, a[2] - c.oz, b[0] - c.ox, b[1] - c.oy, b[2] - c.oz, 0.22 * ds, cor, 0.9 * ds, 1);
            }
        if (!cp.carregada && cp.flutua > 0) capsulaFlutuaLuz(c, cp, cor, x, y, z);
    }

    /** Capsula flutuando: halos pulsantes, rastro continuo, brilhos orbitando e anel expandindo. */
    private void capsulaFlutuaLuz(GxCena c, GxCena.Capsula cp, float[] cor, double x, double y, double z) {
        // The seed comes from the capsule's position, so each floating capsule pulses on its own
        // phase.
        double a = sat(cp.flutua), seed = cp.x * 0.37 + cp.z * 0.21, pulso = GxFlutua.pulso(c.t, seed);
        lote.halo(x, y, z, 3.0 + 0.5 * pulso, cor, a * (0.10 + 0.18 * pulso));
        lote.halo(x, y, z, 1.0, cor, a * 0.30);
        // rastro ligado ponto a ponto a partir da capsula.
        double px = x, py = y, pz = z;
        for (int i = 0; i < cp.nRastro; i++) {
            double[] q = cp.rastro[i];
            double d = 1 - (double) i / cp.nRastro;
            double nx = q[0] - c.ox, ny = q[1] - c.oy, nz = q[2] - c.oz;
            lote.linha(px, py, pz, nx, ny, nz, 0.14 * d, cor, 0.45 * d * a, 1);
            px = nx; py = ny; pz = nz;
        }
        // brilhos orbitando a capsula.
        for (int i = 0; i < 3; i++) {
            double ang = c.t * (0.9 + 0.17 * i) + i * 2.0944 + seed;
            // Three sparks orbit at radii 0.95, 1.1 and 1.25; the vertical factor h is -0.5, 0 and
            // 0.5, so the middle one stays level.
            double r = 0.95 + 0.15 * i, h = 0.5 * (i - 1);
            lote.sprite(x + Math.cos(ang) * r, y + Math.sin(ang) * r * h, z + Math.sin(ang) * r, 0.2,
                1.0 * a, 0.95 * a, 0.80 * a, 0, 3);
        }
        // anel que cresce e some.
        double anel = GxFlutua.anel(c.t, seed), vy = (1 - anel) * (1 - anel) * a;
        lote.sprite(x, y, z, 0.8 + 3.4 * sai(anel), cor[0] * 0.8 * vy, cor[1] * 0.8 * vy, cor[2] * 0.8 * vy, 0, 4);
    }

    // pedrinhas emissivas no leito do portal, com a malha de graos.
    private void pedrinhasBrilho(GxCena c, GxCena.Portal p, double a) {
        // Uses the dust program in mode 5 for glowing grains in the portal bed.
        gl.programa(pPoe.id);
        pPoe.m4("uPV", PV); pPoe.f("uT", c.t);
        pPoe.v3("uDireita", camDir[0], camDir[1], camDir[2]); pPoe.v3("uCima", camCima[0], camCima[1], camCima[2]);
        base(c, p.x, p.y, p.z, p.dir, p.cima, p.frente, 1);
        pPoe.m4("uM", M);
        // Same four values as the solid pebbles' uAnim in portalSolido; changing one set without
        // the other misaligns grains and pebbles.
        pPoe.v4("uAnim", p.raio * 0.82, 0.35, 0.09, 0.34 * a);
        int lp = pPoe.local("uPaleta"); if (lp >= 0) GL20.glUniform3fv(lp, paleta);
        pPoe.i("uModo", 5);
        pPoe.v4("uCaixa", 0, 0, 0.9, 2.4);
        gl.vao(mGraos[0]);
        // Only the first 240 vertices are drawn; at 3 vertices per grain that is 80 grains.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, Math.min(nGraos, 240));   // 80 graos
        // Returns to the effect program, which the rest of portalLuz keeps using.
        gl.programa(pVfx.id);
    }

    // ------------------------------------------------------------------
    //  Pod
    // ------------------------------------------------------------------
    private void podSolido(GxCena c, GxCena.Pod pod) {
        // Radius 1.55 times scale, floored at a scale of 0.02.
        double r = 1.55 * Math.max(0.02, pod.escala);
        // A small pod spins extra, up to 6 rad more at scale 0.
        em(c, pod.x, pod.y + 1.55 * r, pod.z, pod.giro + (1 - pod.escala) * 6, r);
        pSol.v3("uCorA", cor(pod.cor)); pSol.f("uBrilho", 1.2);
        desenhar(mCorpo, nCorpo);
        // tampa sobe, gira e tomba conforme abre.
        double ab = sai(pod.abre);
        // The lid rises 1.6, turns 0.8 rad, slides back 1.4 and tips 1.1 rad about X, all scaled
        // by the eased opening.
        M.identity().translate((float) (pod.x - c.ox), (float) (pod.y + 2.1 * r + ab * 1.6 - c.oy), (float) (pod.z - c.oz))
            .rotateY((float) (pod.giro + ab * 0.8)).translate(0, 0, (float) (-ab * 1.4)).rotateX((float) (-ab * 1.1))
            .scale((float) r);
        // Drawn directly instead of through desenhar because the matrix was built in place.
        pSol.m4("uM", M); gl.vao(mTampa[0]); GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, nTampa);
        padrao();
    }

    /** Rastro de descida, halo e fumaca ao abrir. */
    private void podLuz(GxCena c, GxCena.Pod pod) {
        double x = pod.x - c.ox, y = pod.y - c.oy, z = pod.z - c.oz;
        float[] cor = cor(pod.cor);
        if (pod.rastro > 0.01) {
            lote.linha(x, y + 0.4, z, x, y + 26, z, 0.9, POP_BRANCO, 0.9 * pod.rastro, 1);
            lote.linha(x, y + 0.4, z, x, y + 14, z, 2.2, AMBAR_POP, 0.35 * pod.rastro, 1);
            lote.halo(x, y, z, 2.6, AMBAR_POP, 0.8 * pod.rastro);
        }
        lote.halo(x, y + 1.4, z, 2.4, cor, 0.35);
        // Smoke only while opening, between 0.01 and 0.99.
        if (pod.abre > 0.01 && pod.abre < 0.99)
            for (int b = 0; b < 7; b++) {
                // Seven puffs each start 0.03 later and spread outward and upward as they go; all
                // fade with (1 - abre).
                double ang = b * 0.9, jt = sat(pod.abre * 1.2 - b * 0.03), rr = 1.0 + jt * 1.6, fade = 0.85 * (1 - pod.abre);
                lote.nuvem(x + Math.cos(ang) * rr, y + 1.8 + jt * 1.5, z + Math.sin(ang) * rr, 0.9 + jt * 1.3, fade, fade, fade, frac(b * 0.31));
            }
    }

    /** Estouro no mundo: nuvem branca + clarao. */
    private void popMundo(GxCena c) {
        // Nothing after 0.9; earlier the cloud grows over 0.22 and fades between 0.18 and 0.85.
        double s = c.popS; if (s > 0.9) return;
        double x = c.popX - c.ox, y = c.popY - c.oy, z = c.popZ - c.oz;
        double grande = sai(s / 0.22), fade = 1 - suave(0.18, 0.85, s);
        for (int i = 0; i < 12; i++) {
            double ang = i * 2.399, raio = (0.4 + 2.4 * grande) * (0.55 + 0.45 * frac(i * 0.618));
            // Twelve puffs on the golden-angle spiral; heights vary per index, scaled by the
            // growth.
            double px = Math.cos(ang) * raio, py = (frac(i * 0.41) - 0.3) * 2.0 * grande, pz = Math.sin(ang) * raio;
            double c1 = (0.9 + 0.1 * frac(i * 0.71)) * fade;
            lote.nuvem(x + px, y + py, z + pz, (0.8 + 1.4 * grande) * (0.7 + 0.3 * frac(i * 0.37)), c1, c1, c1 * 1.02, frac(i * 0.29));
        }
        lote.halo(x, y, z, 5.0 * grande, POP_BRANCO, 1.2 * (1 - suave(0, 0.35, s)));
    }

    // ------------------------------------------------------------------
    //  Brilho pontual de casca
    // ------------------------------------------------------------------
    private void casca(GxCena c, double x, double y, double z, double forca) {
        // Pulses between 50% and 100% at 5 rad/s.
        double px = x - c.ox, py = y - c.oy, pz = z - c.oz, k = 0.75 + 0.25 * Math.sin(c.t * 5);
        lote.sprite(px, py, pz, 1.35, 0.35 * forca * k, 0.8 * forca * k, 1.0 * forca * k, 0, 4);
        lote.halo(px, py, pz, 1.5, CIANO_CASCA, 0.18 * forca);
    }

    // ------------------------------------------------------------------
    //  Katchin
    // ------------------------------------------------------------------
    private void katchinSolido(GxCena c, GxCena.Katchin k) {
        // Shake combines tremor and half the flash.
        double vibra = k.tremor + k.clarao * 0.5;
        double spin = c.t * 0.05;                       // giro lento.
        // quebrando: placas totalmente abertas.
        double va = k.quebraS >= 0 ? 1.0 : k.abre;
        // Plates draw until 0.95 of the break, the core until 0.5, and the falling shower until
        // 40.
        if (k.quebraS < 0.95) {
            // Shake moves only along x, up to 0.05 times vibra.
            em(c, k.x + Math.sin(c.t * 41) * 0.05 * vibra, k.y, k.z, spin, k.raio);
            pSol.i("uAnimModo", 2);
            // Plate directions go to the shader only if the uniform exists.
            int lp = pSol.local("uPlacas"); if (lp >= 0) GL20.glUniform4fv(lp, katDirs);
            // uAnim w carries break progress, reaching 1 at 0.9.
            pSol.v4("uAnim", va, k.racha, vibra, k.quebraS >= 0 ? sai(k.quebraS / 0.9) : 0);
            pSol.v4("uEstado", k.racha, va, 0, k.clarao);
            pSol.v3("uCorB", 1.0, 0.55, 0.16);
            pSol.f("uObjEsc", katEsc);
            pSol.f("uBrilho", 0.6 + va * 1.1 + k.racha * 0.8);
            desenhar(mKatPlacas, nKatPlacas);
            padrao();
        }
        if (k.quebraS < 0.5) {
            // batimento duplo do nucleo; encolhe ao quebrar.
            double fase = frac(c.t * 0.75);
            double batida = Math.exp(-fase * 14.0) + 0.55 * Math.exp(-Math.abs(fase - 0.2) * 14.0);
            // The heartbeat swells the core by at most 1.2%.
            double raio = k.raio * (1.0 + 0.012 * batida);
            // During breaking the core shrinks to zero over the first 0.5.
            double encolhe = k.quebraS >= 0 ? 1.0 - sai(k.quebraS / 0.5) : 1.0;
            em(c, k.x, k.y, k.z, spin, raio * encolhe);
            // Core brightness also scales with the ambient core strength plus 0.3.
            pSol.f("uBrilho", (0.55 + 1.1 * va + k.racha * 0.8 + k.clarao + 0.3 * batida) * (c.amb.nucleo + 0.3));
            desenhar(mKatNucleo, nKatNucleo);
            pSol.v3("uCorB", 1.0, 0.58, 0.20);
            pSol.f("uBrilho", 0.75 + 0.5 * va + 0.4 * k.racha + 0.3 * batida);
            desenhar(mKatCristais, nKatCristais);
            padrao();
        }
        if (k.quebraS >= 0 && k.quebraS < 40) {
            em(c, k.x, k.y, k.z, 0, 1);
            pSol.i("uAnimModo", 3);
            // The shower progress runs over 40 time units.
            pSol.v4("uAnim", 38, 16, sat(k.quebraS / 40.0), 0.55);
            pSol.f("uBrilho", 1.4);
            desenhar(mChuva, nChuva);
            padrao();
        }
    }

    private void katchinLuz(GxCena c, GxCena.Katchin k) {
        double x = k.x - c.ox, y = k.y - c.oy, z = k.z - c.oz;
        float[] ca = KAT_AMBAR;
        // After breaking, the glows fade out over 1.2.
        double va = k.quebraS >= 0 ? 1 - suave(0, 1.2, k.quebraS) : 1;
        lote.halo(x, y, z, k.raio * (2.2 + k.abre*1.4), ca, (0.30 + 0.38*k.abre + 0.40*k.clarao) * va);
        if (k.racha > 0.01 && va > 0.01) { // raios saindo das fendas, girando com o nucleo.
            double spin = c.t * 0.05, cs = Math.cos(spin), sn = Math.sin(spin);
            // At most 10 cracks, read as xyz triplets.
            int ns = Math.min(10, katFendas.length / 3);
            for (int s = 0; s < ns; s++) {
                double dx = katFendas[s*3], dy = katFendas[s*3+1], dz = katFendas[s*3+2];
                // Cracks are turned about Y by the same slow spin as the solid so rays stay on
                // them; dividing by the vector length puts each ray end at a fixed distance.
                double gx2 = dx*cs + dz*sn, gz2 = -dx*sn + dz*cs, tb = Math.sqrt(gx2*gx2 + dy*dy + gz2*gz2);
                double cmp = k.raio * (1.5 + 2.5*k.racha) * (0.8 + 0.2*Math.sin(c.t*3+s)) / tb;
                tmp[0]=x+gx2*k.raio*0.97;tmp[1]=y+dy*k.raio*0.97;tmp[2]=z+gz2*k.raio*0.97;
                tmp[3]=x+gx2*cmp;tmp[4]=y+dy*cmp;tmp[5]=z+gz2*cmp;
                // Rays taper in width and fade to zero strength at the tip.
                larg[0]=k.raio*0.25*k.racha;larg[1]=k.raio*0.04;forca[0]=0.8*k.racha*va;forca[1]=0;
                lote.fita(tmp,2,larg,0,forca,0,KAT_RAIO,1);
            }
        }
        // onda de choque ao quebrar.
        if (k.quebraS >= 0 && k.quebraS < 1.6) { double on = sat(k.quebraS / 1.6); camTras[0] = -camFrente[0]; camTras[1] = -camFrente[1]; camTras[2] = -camFrente[2]; base(c, k.x, k.y, k.z, camDir, camCima, camTras, k.raio * 9.0); // disco virado para a camera.
            // Shockwave disc 9 radii wide faces the camera (front = -forward), drawn in effect
            // mode 6 over 1.6; a halo grows and fades over the first 0.45.
            pVfx.m4("uM", M); pVfx.i("uModo", 6); pVfx.v3("uCorB", 1.0, 0.60, 0.25); pVfx.v4("uParam", sai(on), 0.025, 0, 0); pVfx.f("uAlfa", 1); gl.vao(mDisco[0]); GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, nDisco); lote.halo(x,y,z,k.raio*(2.0+5*sai(on)),KAT_ONDA,1.1*(1-suave(0,0.45,k.quebraS))); }
        // A wide faint halo fades linearly over the 40-unit break span.
        if (k.quebraS >= 0 && k.quebraS < 40) lote.halo(x, y, z, 40, ca, 0.10 * (1 - k.quebraS / 40));
    }

    private void desabamento(GxCena c) {
        // Sphere of radius desabaRaio centred on the planet core, turning very slowly; mundo calls
        // this only when the radius and strength are positive.
        em(c, c.cx, c.cy, c.cz, c.t * 0.01, c.desabaRaio);
        pVfx.m4("uM", M); pVfx.i("uModo", 5); pVfx.v3("uCorA", 1.0, 0.66, 0.36); pVfx.v3("uCorB", 0.55, 0.30, 0.20); pVfx.v4("uParam", c.desabaForca, 1, 0, 0); pVfx.f("uAlfa", 1); gl.vao(mEsfera[0]); GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, nEsfera);
    }

    // ======================================================================
    //  Ambiente do planeta
    // ======================================================================
    /** Detritos de rocha instanciados em torno do centro: anel externo e interno. */
    private void ambienteSolido(GxCena c) {
        GxAmbiente.Valor am = c.amb;
        // Debris is placed by the shader around the planet centre, so the model matrix is only a
        // translation.
        M.identity().translate((float) (c.cx - c.ox), (float) (c.cy - c.oy), (float) (c.cz - c.oz));
        pSol.m4("uM", M);
        pSol.i("uAnimModo", 4);
        // Grid uniforms let the debris shader use the 3D grid when it is ready.
        uniformesGrade(pSol, c);
        pSol.v3("uCorB", 1.0, 0.50, 0.16);
        pSol.v4("uAnim", 160, 300, 90.0, 3.6);
        pSol.v4("uAnim2", 0.5, am.fecha * 0.45, am.tremor, 0);
        // Outer ring: 220 instances in one instanced draw.
        gl.vao(mRocha[0]); GL31.glDrawArraysInstanced(GL11.GL_TRIANGLES, 0, nRocha, DETRITOS_FORA);
        // Inner ring parameters: closer range and weaker motion.
        pSol.v4("uAnim", 40, 135, 55.0, 0.7);
        pSol.v4("uAnim2", 0.25, 0, am.tremor * 0.5, 0);
        GL31.glDrawArraysInstanced(GL11.GL_TRIANGLES, 0, nRocha, DETRITOS_DENTRO);
        // The grid flag is cleared so later solids do not read the grid.
        pSol.i("uGradeOk", 0);
        padrao();
    }

    /** Brilhos do ambiente: nucleo, ancoras por tipo e raios entre ancoras. */
    private void ambienteLuz(GxCena c) {
        GxAmbiente.Valor am = c.amb;
        double crx = c.cx - c.ox, cry = c.cy - c.oy, crz = c.cz - c.oz;
        if (!c.katchin.ativo) {
            // halo central quando o katchin nao esta ativo.
            double pulso = 0.8 + 0.2 * Math.sin(c.t * 1.1);
            lote.halo(crx, cry, crz, 34.0, NUCLEO_COR, 0.35 * am.nucleo * pulso);
        }
        // Border anchors are gathered again each frame, at most 256 of them.
        bordas = 0;
        int sopros = 0;
        // Cutoff distance: 1.05 times longe, or 160 units when longe is not set.
        double mercarte = c.longe > 0 ? c.longe * 1.05 : 160.0;
        for (int i = 0; i < c.nAncoras; i++) {
            int t = c.ancoraTipo[i];
            // Type 1 anchors are collected before any culling so distant borders can still anchor
            // bolts.
            if (t == 1 && bordas < bordaIdx.length) bordaIdx[bordas++] = i; // bordas: pontas dos raios
            double wx = c.ancoras[i][0] - c.ox, wy = c.ancoras[i][1] - c.oy, wz = c.ancoras[i][2] - c.oz;
            double d2 = wx*wx + wy*wy + wz*wz;
            // Type 6 openings are handled by boca with their own distance fade, before the cutoff.
            if (t == 6) { boca(c, i, wx, wy, wz, Math.sqrt(d2)); continue; }
            if (d2 > mercarte*mercarte) continue;
            double alvo = Math.sqrt(d2);
            // Fade factor comes from GxAmbiente.alcance when longe is set, otherwise a smoothstep
            // from 130 to 160 units.
            double k = c.longe > 0 ? GxAmbiente.alcance(alvo, c.longe)
                                       : 1.0 - suave(130, 160, alvo);
            if (k <= 0.01) continue;
            // tipos 1 e 2 nunca sao podados; os demais, perto, somem se a rocha os esconde.
            if (t != 1 && t != 2 && d2 < 34*34 && atras(c, c.ancoras[i][0], c.ancoras[i][1], c.ancoras[i][2], 1.5)) continue;
            // Puffs are capped at 40 per frame; types 3, 8 and 9 beyond the cap fall through to
            // the chain below, which has no branch for them, so they draw nothing.
            if ((t == 3 || t == 9 || t == 8) && sopros < 40) {         // no maximo 40 sopros por quadro.
                sopros++;
                sopro(c, i, t, wx, wy, wz, k);
                continue;
            }
            if (t == 4) {                                // brasa pulsando.
                // Each ember pulses at its own rate, 3 to 7 rad/s depending on its index.
                double pulso = 0.6 + 0.4 * Math.sin(c.t * (3 + i % 5) + i);
                lote.halo(wx, wy, wz, 1.2 + c.ancoraA[i] * 0.3, NUCLEO_COR, 0.5 * pulso * (0.5 + am.brasas) * k);
            } else if (t == 5) {                         // luz ambar.
                lote.halo(wx, wy, wz, Math.max(2.0, c.ancoraA[i]), AMBAR_POP,
                    0.25 * (0.8 + 0.2 * Math.sin(c.t * 0.9 + i)) * (0.4 + am.nucleo) * k);
            } else if (t == 7) {                         // brilho ciano + miolo branco.
                // ancoraB scales the glow up to 1.5 when positive; otherwise it is 1.
                double ench = c.ancoraB[i] > 0 ? Math.min(1.5, c.ancoraB[i]) : 1.0;
                lote.halo(wx, wy, wz, Math.max(1.2, c.ancoraA[i]), CIANO_DOCA, 0.30 * ench * k);
                lote.halo(wx, wy, wz, Math.max(0.5, c.ancoraA[i] * 0.3), BRANCO_FRIO, 0.35 * k);
            }
        }
        // Bolts need a nonzero rate and at least two anchors.
        if (am.raios <= 0.001 || c.nAncoras < 2) return;
        // raios: um novo a cada 1/velJaca s, cada um vive 0.42 s; pares sorteados de forma determinista pelo indice.
        double velJaca = am.raios * 6f;
        long tJaca = (long) Math.floor(c.t * velJaca);
        for (long k = tJaca - 2; k <= tJaca; k++) {
            // Age of the bolt born at slot k; only ages in [0, 0.42] are drawn.
            double idade = c.t - k / velJaca;
            if (idade < 0 || idade > 0.42) continue;
            // Pair chosen by multiplying the slot number by 7919 and 104729 modulo the anchor
            // count, so it stays fixed for the bolt's life. For 10 anchors and slot 5: a = 39595
            // mod 10 = 5, b = 523648 mod 10 = 8.
            int a = Math.floorMod(k * 7919L, c.nAncoras), b = Math.floorMod(k * 104729L + 3, c.nAncoras);
            // Equal indices are split by moving b along one. With at least two borders, a border
            // anchor and its partner from parDe are used instead, and the bolt is skipped if there
            // is no partner.
            if (a == b) b = (b+1) % c.nAncoras; if (bordas >= 2) { a = bordaIdx[Math.floorMod(k*7919L, bordas)]; b = parDe(c,a); if (b<0) continue; }
            double[] pa = c.ancoras[a], pb = c.ancoras[b];
            double ex = pb[0]-pa[0], ey = pb[1]-pa[1], ez = pb[2]-pa[2], dist = Math.sqrt(ex*ex+ey*ey+ez*ez);
            // Anchors closer than 8 or farther than 120 apart get no bolt; parDe uses the same
            // limits.
            if (dist > 120 || dist < 8) continue;   // longe ou perto demais.
            double mx = (pa[0]+pb[0])*0.5 - c.ox, my = (pa[1]+pb[1])*0.5 - c.oy, mz = (pa[2]+pb[2])*0.5 - c.oz;
            double dm = Math.sqrt(mx*mx + my*my + mz*mz);
            double k2 = c.longe > 0 ? GxAmbiente.alcance(dm, c.longe) : 1.0;
            if (k2 <= 0.01) continue;
            // Full brightness for the first 0.06, then flicker between 0.1 and 1.0, all fading
            // linearly to zero at 0.42.
            double t3 = (idade < 0.06 ? 1.0 : 0.55 + 0.45*Math.sin(idade*90)) * (1 - idade/0.42) * k2;   // cintilando e apagando.
            // h changes 18 times per second and differs per bolt, so the zigzag is redrawn at that
            // rate.
            long h = (long) Math.floor(c.t * 18) + k * 31;           // zigue-zague redesenhado 18x/s.
            int n = 14;
            for (int j = 0; j < n; j++) {
                // Jitter amplitude sin(u*pi) times 9% of the length: zero at both ends so the bolt
                // stays attached, with offsets up to half that at the middle.
                double u = j / (n - 1.0), amp = Math.sin(u * Math.PI) * dist * 0.09;
                // frac(sin(x)*43758.5453) is a common hash that gives a pseudo-random value in
                // [0,1); subtracting 0.5 centres it.
                double rxv = frac(Math.sin(h*12.9898 + j*78.233)*43758.5453) - 0.5;
                double ryv = frac(Math.sin(h*39.3467 + j*11.135)*43758.5453) - 0.5;
                double rzv = frac(Math.sin(h*73.156 + j*52.235)*43758.5453) - 0.5;
                tmp[j*3] = pa[0]-c.ox + ex*u + rxv*amp; tmp[j*3+1] = pa[1]-c.oy + ey*u + ryv*amp; tmp[j*3+2] = pa[2]-c.oz + ez*u + rzv*amp;
            }
            // Two passes: a wide dim glow and a thin bright core along the same points.
            lote.fita(tmp, n, null, 1.1, null, 0.55*t3, RAIO_GLOW, 1);
            lote.fita(tmp, n, null, 0.16, null, 1.6*t3, RAIO_NUCLEO, 1);
            lote.halo(tmp[0],tmp[1],tmp[2], 2.5, RAIO_PONTA, 0.6*t3);
            lote.halo(tmp[(n-1)*3],tmp[(n-1)*3+1],tmp[(n-1)*3+2], 2.5, RAIO_PONTA, 0.6*t3);
        }
    }

    // ------------------------------------------------------------------
    //  Boca (tipo 6): brilho pulsando com o nucleo + fita apontando para fora do centro.
    // ------------------------------------------------------------------
    private void boca(GxCena c, int i, double wx, double wy, double wz, double alvo) {
        // Fades between longe and 1.7 times longe, or between 220 and 320 units when longe is not
        // set.
        double k = c.longe > 0 ? 1.0 - suave(c.longe, c.longe * 1.7, alvo)
                                   : 1.0 - suave(220, 320, alvo);
        if (k <= 0.01) return;
        double[] co = c.ancoras[i];
        double ux = co[0]-c.cx, uy = co[1]-c.cy, uz = co[2]-c.cz, du = Math.sqrt(ux*ux+uy*uy+uz*uz);
        // batimento com atraso proporcional a distancia do centro.
        double bala = frac((c.t - du/40.0) * 0.75);
        double k02 = Math.exp(-bala * 14.0) + 0.55 * Math.exp(-Math.abs(bala - 0.2) * 14.0);
        // intensidade segue o estado do katchin.
        GxCena.Katchin K = c.katchin;
        // Source strength: 0.8 with no active katchin; while breaking it falls from 1.85 to 0.45
        // over 2.5; otherwise it rises with opening and cracks.
        double fonteK = !K.ativo ? 0.8
                : K.quebraS >= 0 ? 0.45 + 1.4 * (1.0 - suave(0, 2.5, K.quebraS))
                : 1.0 + 0.9 * K.abre + 0.5 * K.racha;
        double br = (c.ancoraB[i] > 0 ? Math.min(1.5, c.ancoraB[i]) : 1.0) * (0.25 + c.amb.nucleo) * fonteK * (0.62 + 0.38 * k02) * k;
        // Default glow radius 8 when ancoraA is not positive.
        double pr = c.ancoraA[i] > 0 ? c.ancoraA[i] : 8.0;
        lote.halo(wx, wy, wz, pr * 1.5, NUCLEO_COR, 0.30 * br);
        lote.halo(wx, wy, wz, pr * 0.55, AMBAR_POP, 0.22 * br * (0.5 + 0.5 * k02));
        // The outward fan is drawn only when the opening is more than 1 unit from the core, so the
        // direction is defined.
        if (du > 1) {
            double bc = pr * 2.5;
            tmp[0]=wx;tmp[1]=wy;tmp[2]=wz;tmp[3]=wx+ux/du*bc;tmp[4]=wy+uy/du*bc;tmp[5]=wz+uz/du*bc;
            larg[0]=pr*0.85;larg[1]=pr*1.35;forca[0]=0.14*br;forca[1]=0;
            lote.fita(tmp,2,larg,0,forca,0,NUCLEO_COR,1);
        }
    }

    // ------------------------------------------------------------------
    //  Sopros (tipos 3/9/8): nuvens jorrando numa direcao e sumindo.
    // ------------------------------------------------------------------
    private void sopro(GxCena c, int i, int t, double wx, double wy, double wz, double k) {
        double[] o = c.ancoras[i];
        double dx = o[0]-c.cx, dy = o[1]-c.cy, dz = o[2]-c.cz, dlen = Math.max(1e-3, Math.sqrt(dx*dx+dy*dy+dz*dz));
        // Defaults for types 3 and 9: straight up, length 7, start size 1.2, growth 3.2, three
        // puffs.
        double ddx = 0, ddy = 1, ddz = 0, comp = 7.0, rs = 1.2, cresce = 3.2; int qtd = 3; double xb, xg, xr;
        double brol = c.ancoraB[i] > 0 ? Math.min(2.0, c.ancoraB[i]) : 1.0;
        if (t == 8) { // para fora do centro, inclinado para baixo.
            // Type 8 blows outward from the core with 0.8 added downward, renormalised.
            ddx = dx/dlen; ddy = dy/dlen - 0.8; ddz = dz/dlen;
            double dq = Math.sqrt(ddx*ddx + ddy*ddy + ddz*ddz); ddx/=dq; ddy/=dq; ddz/=dq;
            comp = c.ancoraA[i] > 0 ? c.ancoraA[i] : 20; xb = 0.5; xg = 0.38; xr = 0.3; qtd = 4;
            rs = 2.0; cresce = 6.0;
        } else { // 3/9: direcao pelo codigo em ancoraA.
            // Direction code from ancoraA: values other than 1, 2 and 3 keep the upward default.
            int ri = (int) Math.round(c.ancoraA[i]);
            if (ri == 1) ddy = -1;                             // 1: baixo (0: cima)
            else if (ri == 2) { ddx = dx/dlen; ddy = dy/dlen; ddz = dz/dlen; } // 2: para fora do centro
            else if (ri == 3) { ddx = -dx/dlen; ddy = -dy/dlen; ddz = -dz/dlen; } // 3: para o centro
            // Type 3 puffs are near-white; type 9 are orange.
            if (t == 3) { xb = 0.9; xg = 0.95; xr = 1.0; }
            else { xb = 1.0; xg = 0.62; xr = 0.34; }
        }
        // Cycle rate: a period of about 8.33 for type 8 and 4.55 for the others.
        double compS = t == 8 ? 0.12 : 0.22;
        for (int k2 = 0; k2 < qtd; k2++) {
            // Each puff's progress u loops 0..1, offset by its share of the cycle and by the
            // anchor index so neighbours do not move in step.
            double u = frac(c.t * compS + k2 / (double) qtd + i * 0.137);
            // Strength fades as u grows and scales with ancoraB (capped at 2), ambient dust and
            // the distance fade.
            double f = 0.55 * (1 - u) * brol * (0.6 + 0.4 * c.amb.poeira) * k;
            // pequeno desvio lateral.
            double lat = Math.sin(i + k2) * u * 1.5, lon = Math.cos(i*1.3+k2) * u * 1.5;
            // The floor term changes the puff's variation seed every cycle.
            lote.nuvem(wx + ddx*u*comp + lat, wy + ddy*u*comp, wz + ddz*u*comp + lon, rs + u*cresce, f*xb, f*xg, f*xr, frac(i*0.37+k2*0.29+ Math.floor(c.t*compS+k2/(double)qtd+i*0.137)*0.13));
        }
    }

    private static final float[] CIANO_DOCA = { 0.37f, 0.85f, 1.00f };
    private static final float[] BRANCO_FRIO = { 0.85f, 0.95f, 1.00f };
    /**
     * Indices of type 1 anchors gathered in ambienteLuz, capped at 256; bordas is the count.
     */
    private final int[] bordaIdx = new int[256]; private int bordas;

    /** Par de uma borda: a de mesmo ancoraA positivo; senao a mais proxima entre 8 e 120. */
    private int parDe(GxCena c, int i) {
        // The first other border with the same positive ancoraA is returned at once; otherwise the
        // nearest one between 8 and 120 units away wins.
        double pedra = c.ancoraA[i]; int melhor = -1; double mesD = Double.MAX_VALUE;
        for (int b = 0; b < bordas; b++) { int j = bordaIdx[b]; if (j == i) continue;
            if (pedra > 0 && c.ancoraA[j] == pedra) return j;
            double ex = c.ancoras[j][0]-c.ancoras[i][0], ey = c.ancoras[j][1]-c.ancoras[i][1], ez = c.ancoras[j][2]-c.ancoras[i][2];
            double d2 = ex*ex + ey*ey + ez*ez;
            // 64 and 14400 are the squares of 8 and 120.
            if (d2 > 64 && d2 < 14400 && d2 < mesD) { mesD = d2; melhor = j; }
        }
        return melhor;
    }

    /**
     * Indices of the chosen cascade sources, at most 8, unsorted.
     */
    private final int[] cascataIdx = new int[8]; private int nCascatas;
    /** Escolhe as 8 ancoras mais proximas da camera (so as do tipo 2, se houver alguma). */
    private void escolherCascatas(GxCena c) {
        boolean ha = false;
        // When any type 2 anchor exists, only type 2 anchors are considered.
        for (int i = 0; i < c.nAncoras && !ha; i++) if (c.ancoraTipo[i] == 2) ha = true;
        nCascatas = 0; double[] dm = cascataDist;
        for (int i = 0; i < c.nAncoras; i++) { if (ha && c.ancoraTipo[i] != 2) continue;
            double dx = c.ancoras[i][0]-c.ox, dy = c.ancoras[i][1]-c.oy, dz = c.ancoras[i][2]-c.oz, d2 = dx*dx+dy*dy+dz*dz;
            // The first 8 fill the slots; after that a closer anchor replaces the slot with the
            // largest squared distance.
            if (nCascatas < cascataIdx.length) { cascataIdx[nCascatas] = i; dm[nCascatas] = d2; nCascatas++; }
            else { int pior = 0; for (int q = 1; q < 8; q++) if (dm[q] > dm[pior]) pior = q; if (d2 < dm[pior]) { cascataIdx[pior] = i; dm[pior] = d2; } }
        }
    }
    /**
     * Squared distances matching cascataIdx slot by slot.
     */
    private final double[] cascataDist = new double[8];
    // ======================================================================
    //  Grade 3D
    // ======================================================================
    private GxGrade grade;
    /**
     * 3D grid texture name; 0 until prepararGrade first succeeds in creating it.
     */
    private int texGrade;
    /**
     * Native buffer of one 64x64 plane, reused for every partial upload.
     */
    private ByteBuffer planoGrade;   // plano reaproveitado nas subidas incrementais
    /**
     * The grid is only stored here; the next world pass on the planet uploads it.
     */
    public void grade(GxGrade g) { grade = g; }

    // ======================================================================
    //  Particulas
    // ======================================================================
    /** Poeira perto e longe, brasas e cascatas, todas com a malha de graos. */
    private void particulas(GxCena c) {
        GxAmbiente.Valor am = c.amb;
        // The dust program draws all grain modes from the same grain VAO.
        gl.programa(pPoe.id);
        pPoe.m4("uPV", PV); pPoe.f("uT", c.t);
        pPoe.v3("uDireita", camDir[0], camDir[1], camDir[2]); pPoe.v3("uCima", camCima[0], camCima[1], camCima[2]);
        pPoe.v3("uCentro", c.cx - c.ox, c.cy - c.oy, c.cz - c.oz);
        uniformesGrade(pPoe, c);
        gl.vao(mGraos[0]);

        // poeira.
        pPoe.i("uModo", 1);
        pPoe.v3("uCorA", am.poeiraA); pPoe.v3("uCorB", am.poeiraB);
        // The box offset is the origin modulo the box size, so the dust wraps with the camera: an
        // origin x of -5 gives 43 in a 48-unit box.
        pPoe.v3("uCam", modulo(c.ox, 48), modulo(c.oy, 48), modulo(c.oz, 48));
        pPoe.v4("uCaixa", 48.0, 0.6 + am.tremor * 3, am.poeira, 0.07);
        pPoe.v4("uPerto", 0.6, 2.2, 0, 0);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, nGraos);

        // Far dust: a 140-unit box, half the grains, larger and slower.
        pPoe.v3("uCam", modulo(c.ox, 140), modulo(c.oy, 140), modulo(c.oz, 140));
        pPoe.v4("uCaixa", 140.0, 1.5 + am.tremor * 6, am.poeira * 0.5, 0.35);
        pPoe.v4("uPerto", 3.0, 8.0, 0, 0);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, nGraos / 2);
        // uPerto is set back to 1.5 and 5.0 for the ember and cascade modes below.
        pPoe.v4("uPerto", 1.5, 5.0, 0, 0);

        // brasas.
        if (am.brasas > 0.01) {
            pPoe.i("uModo", 2);
            pPoe.v3("uCorA", 1.0, 0.75, 0.35); pPoe.v3("uCorB", 1.0, 0.30, 0.08);
            pPoe.v4("uCaixa", 0, 0, am.brasas, 0.35);
            // Embers use a third of the grains.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, nGraos / 3);
        }

        // cascatas a partir das 8 fontes mais proximas.
        if (am.cascatas > 0.01 && c.nAncoras > 0) {
            float[] fontes = this.fontes;
            escolherCascatas(c);
            for (int k = 0; k < 8; k++) {
                // With fewer than 8 sources the indices repeat, but those extra slots get zero
                // strength below, so they emit nothing.
                double[] rm = c.ancoras[cascataIdx[k % Math.max(1, nCascatas)]];
                fontes[k*4] = (float) (rm[0] - c.ox); fontes[k*4+1] = (float) (rm[1] - c.oy); fontes[k*4+2] = (float) (rm[2] - c.oz);
                fontes[k*4+3] = am.cascatas * (k < nCascatas ? 1 : 0);   // vagas sem fonte ficam mudas.
            }
            pPoe.v4a("uFontes", fontes, 8);
            pPoe.i("uModo", 3);
            pPoe.v3("uCorA", 0.55, 0.50, 0.48); pPoe.v3("uCorB", 1.0, 0.55, 0.20);
            pPoe.v4("uCaixa", 0, 0, 1.0, 0.22);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, nGraos / 2);
        }
        // The grid flag is cleared and the effect program is rebound, which is what the caller
        // expects.
        pPoe.i("uGradeOk", 0);
        gl.programa(pVfx.id);
    }

    /**
     * Eight cascade sources: xyz relative to the render origin, strength in w.
     */
    private final float[] fontes = new float[8 * 4];
    /**
     * Remainder that is never negative: modulo(-5, 48) = 43.
     */
    private static double modulo(double v, double m) { return v - Math.floor(v / m) * m; }

    /**
     * Whether the grid was ready at the start of this frame's world pass.
     */
    private boolean gradeOk;
    /** Cria a textura 3D da grade no primeiro uso e sobe os planos sujos. */
    private boolean prepararGrade() {
        GxGrade g = grade;
        if (g == null) return false;
        // The grid is 64 cells on each axis, one byte per cell.
        int G = 64;
        // Selects unit 1 so the 3D bind below lands on the unit the tGrade sampler reads.
        gl.textura(1, 0);
        if (texGrade == 0) {
            texGrade = GL11.glGenTextures();
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, texGrade);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            // Repeat wrapping lets the shader address the grid with a phase taken modulo 64, as
            // set in uniformesGrade.
            for (int e : new int[]{GL11.GL_TEXTURE_WRAP_S, GL11.GL_TEXTURE_WRAP_T, GL12.GL_TEXTURE_WRAP_R})
                GL11.glTexParameteri(GL12.GL_TEXTURE_3D, e, GL11.GL_REPEAT);
            // Only the base level exists, so the texture is complete without mipmaps.
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
            ByteBuffer b = MemoryUtil.memAlloc(G * G * G);
            try {
                // The whole volume goes up once through a temporary native buffer, freed even if
                // the upload throws.
                b.put(g.dados()).flip();
                subirComAlinhamento1(() -> GL12.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL30.GL_R8, G, G, G, 0, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, b));
            } finally { MemoryUtil.memFree(b); }
            planoGrade = MemoryUtil.memAlloc(G * G);
            // The no-op consumer drains the dirty planes already included in the full upload.
            g.subir(planoGrade, (eixo, pos, fatia) -> {});      // descarta os planos ja contidos na subida inteira
        } else GL11.glBindTexture(GL12.GL_TEXTURE_3D, texGrade);
        // Later frames upload only the dirty planes, one 64x64 slice per callback: axis 0 an x
        // slice, axis 1 a y slice, otherwise a z slice.
        if (g.sujos() > 0) subirComAlinhamento1(() -> g.subir(planoGrade, (eixo, pos, fatia) -> {
            // um plano por chamada, no eixo indicado.
            if (eixo == 1)
                GL12.glTexSubImage3D(GL12.GL_TEXTURE_3D, 0, 0, pos, 0, G, 1, G, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, fatia);
            else if (eixo == 0) GL12.glTexSubImage3D(GL12.GL_TEXTURE_3D, 0, pos, 0, 0, 1, G, G, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, fatia);
            else                    GL12.glTexSubImage3D(GL12.GL_TEXTURE_3D, 0, 0, 0, pos, G, G, 1, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, fatia);
        }));
        // Returns to unit 0 while leaving the grid bound on unit 1; mundo unbinds it at the end of
        // the pass.
        gl.textura(0, 0);
        // Readiness comes from the grid itself, so a created texture can still report not ready.
        return g.pronta();
    }

    /** Origem da grade relativa a camera e fase da textura (mod 64). */
    private void uniformesGrade(GxGl.Programa p, GxCena c) {
        p.i("uGradeOk", gradeOk ? 1 : 0);
        if (!gradeOk) return;
        GxGrade g = grade;
        // Grid minimum relative to the render origin.
        p.v3("uGradeMin", g.minX() - c.ox, g.minY() - c.oy, g.minZ() - c.oz);
        // Phase is the minimum modulo 64 through a bit mask, which also works for negatives: -1
        // gives 63.
        p.v3("uGradeFase", g.minX() & 63, g.minY() & 63, g.minZ() & 63);
    }

    /** Ha rocha entre a camera e o ponto? Sem grade pronta, nunca. */
    private boolean atras(GxCena c, double ax, double ay, double az, double r) {
        // Radius is floored at 0.6 and the test is from the render origin to the point.
        return gradeOk && grade.bloqueado(c.ox, c.oy, c.oz, ax, ay, az, Math.max(0.6, r));
    }

    // linhas de 64 bytes em GL_RED: sobe com alinhamento 1 e restaura 4.
    private static void subirComAlinhamento1(Runnable acao) {
        // The GxGl hooks run around each upload; the value from the first is handed to the second.
        int ant = GxGl.antesDeSubir.getAsInt();
        try {
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            acao.run();
        } finally {
            // Restored in finally so an exception during the upload does not leave the unpack
            // alignment at 1.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            GxGl.depoisDeSubir.accept(ant);
        }
    }

    // ======================================================================
    //  Tela
    // ======================================================================
    /** Intensidades dos efeitos de tela cheia. */
    public static final class Tela {
        public double rastro;
        public double pop;
        public double dessatura;
        public double vinheta;
        public double bolha;
        public double poeira;
        public double clarao;
        public double escuro;

        /** Algum efeito ativo. */
        public boolean algum() {
            // Any value above 0.001 counts as active, so tiny leftovers do not trigger the
            // full-screen pass.
            return rastro > 0.001 || pop > 0.001 || dessatura > 0.001 || vinheta > 0.001
                || bolha > 0.001 || poeira > 0.001 || clarao > 0.001 || escuro > 0.001;
        }

        public void zerar() {
            // Resets all eight intensities to 0, after which algum() returns false.
            rastro = pop = dessatura = vinheta = bolha = poeira = clarao = escuro = 0;
        }
    }

    /** Efeitos de tela cheia por cima de tudo; {@code cena} e a textura da cena (0 = nenhuma). */
    public void tela(GxCena c, Tela t, int cena) {
        // With no active effect nothing is drawn and no state changes.
        if (!t.algum()) return;
        // Full-screen overlay: depth ignored, premultiplied-alpha blending.
        gl.profundidade(false, false, GL11.GL_ALWAYS);
        gl.mistura(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        gl.programa(pTela.id);
        // Aspect ratio guards against a zero height by using at least 1.
        pTela.f("uT", c.t); pTela.f("uAspecto", (double) c.largura / Math.max(1, c.altura));
        pTela.v4("uRastro", t.rastro, t.pop, 0, 0);
        pTela.v4("uQueda", t.dessatura, t.vinheta, t.bolha, 0);
        pTela.v4("uPoeira", t.poeira, t.clarao, t.escuro, 0);
        pTela.v3("uCorPoeira", c.amb.poeiraA);
        // A cena of 0 tells the shader there is no scene texture to sample.
        pTela.i("uTemCena", cena != 0 ? 1 : 0);
        pTela.i("tRuido", 0); pTela.i("tCena", 1);
        gl.textura(0, texRuido);
        // The scene texture goes on unit 1 and the noise on unit 0, matching the samplers above.
        gl.textura(1, cena);
        gl.vao(mTri[0]);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        // Unbinds both units and restores the default opaque depth state used by the other passes.
        gl.textura(1, 0); gl.textura(0, 0);
        gl.semMistura();
        gl.profundidade(true, true, GL11.GL_LEQUAL);
    }

    // ======================================================================
    //  Auxiliares
    // ======================================================================
    private static double frac(double v) { return v - Math.floor(v); }

    /** Cor RGB em float, num anel de 8 vetores reaproveitados. */
    private final float[][] corAnel = new float[8][3];
    /**
     * Slot index for the colour ring, advanced by each cor call.
     */
    private int corI;
    private float[] cor(int rgb) {
        // A returned array stays valid only until 8 more cor calls; callers keeping a colour
        // longer clone it, as extratoraLuzDentro does.
        float[] c = corAnel[corI = (corI + 1) & 7];
        // Splits 0xRRGGBB into floats: 0xFF8A2E gives (1.0, 138/255 = 0.541, 46/255 = 0.180).
        c[0] = ((rgb >> 16) & 0xFF) / 255f; c[1] = ((rgb >> 8) & 0xFF) / 255f; c[2] = (rgb & 0xFF) / 255f;
        return c;
    }

    /**
     * Six reusable result arrays for giraEm and the index of the last one used.
     */
    private final double[][] giroAnel = new double[6][3]; private int giroI;

    // ------------------------- constantes de cor -------------------------
    private static final float[] AZUL_RASTRO  = {0.55f, 0.80f, 1.00f}, BRANCO_ESTOURO = {1.0f, 0.95f, 0.85f}, AZUL_JATO = {0.4f, 0.75f, 1f}, BROCA_FAISCA = {1.0f, 0.75f, 0.4f}, LANCA_RISCO  = {1.0f, 0.85f, 0.5f}, LANCA_HALO   = {1.0f, 0.9f, 0.6f}, KAT_RAIO= {1.0f, 0.75f, 0.35f}, KAT_ONDA= {1.0f, 0.9f, 0.75f}, NUCLEO_COR = {1.0f, 0.50f, 0.15f}, RAIO_GLOW = {1.0f, 0.62f, 0.30f}, RAIO_NUCLEO = {1f, 0.95f, 0.85f}, RAIO_PONTA = {1f, 0.7f, 0.4f},
        KAT_AMBAR= {1.0f, 0.55f, 0.18f}, BRANCO_QUENTE = {1f, 0.97f, 0.90f}, LARANJA= {1.0f, 0.55f, 0.20f}, AMBAR_POP = {1.0f, 0.68f, 0.30f}, POP_BRANCO = {1.0f, 0.96f, 0.88f}, CIANO_CASCA  = {0.40f, 0.85f, 1.00f};
    private void aro(GxCena.Portal p, double cx, double cy, double cz, double raio, double larguraMax, float[] cor, double forca, double tempo) {
        // 64 segments and 65 points; the last point repeats the first, so the ring closes.
        int n = 64;
        for (int i = 0; i <= n; i++) {
            double ang = Math.PI * 2 * i / n, a = Math.cos(ang) * raio, b = Math.sin(ang) * raio;
            tmp[i*3] = cx+p.dir[0]*a+p.cima[0]*b; tmp[i*3+1] = cy+p.dir[1]*a+p.cima[1]*b; tmp[i*3+2] = cz+p.dir[2]*a+p.cima[2]*b;
            // Strength ripples in three lobes that travel around the ring over time.
            forcaAro[i] = forca * (0.75 + 0.25 * Math.sin(ang * 3 - tempo * 2.2));
        }
        lote.fita(tmp, n+1, null, larguraMax, forcaAro, 0, cor, 1);
    }
    /**
     * One strength per ring point, sized for the 65 points aro writes.
     */
    private final double[] forcaAro = new double[65];

    // ======================================================================
    //  Liberacao
    // ======================================================================
    /** Libera malhas, VAOs, texturas, buffers nativos e programas. */
    public void soltar() {
        // Every fixed mesh pair, the katchin meshes and the two batch buffers are deleted; the
        // instance must not be drawn with afterwards.
        for (int[] m : new int[][]{mGema, mArmacao, mTunel, mPlaca, mFaixas, mCapsula, mCorpo, mTampa, mTorre, mBroca, mDoca, mPedrinhas, mChuva, mRocha,
                 mKatPlacas, mKatNucleo, mKatCristais, mDisco, mAnel, mEsfera, mCupula, mQuad, mGraos, mTri, mLote, mLoteX}) {
            GL15.glDeleteBuffers(m[1]); GL30.glDeleteVertexArrays(m[0]);
        }
        for (int[] m : mCasca) { GL15.glDeleteBuffers(m[1]); GL30.glDeleteVertexArrays(m[0]); }
        // Cached vein meshes are deleted and the map cleared; veins still holding a cached mesh
        // are rejected by the generation check in any other instance.
        for (VeioGl x : veios.values()) { GL15.glDeleteBuffers(x.m[1]); GL30.glDeleteVertexArrays(x.m[0]); }
        veios.clear();
        GL11.glDeleteTextures(texRuido);
        // Native buffers are freed and their fields set to null so a second call does not free
        // them again.
        if (subida != null) { MemoryUtil.memFree(subida); subida = null; }
        if (texCeu != 0) GL11.glDeleteTextures(texCeu);
        if (texGrade != 0) { GL11.glDeleteTextures(texGrade); texGrade = 0; }
        if (planoGrade != null) { MemoryUtil.memFree(planoGrade); planoGrade = null; }
        for (GxGl.Programa p : new GxGl.Programa[]{pSol, pVfx, pBri, pPoe, pCeu, pTela})
            GL20.glDeleteProgram(p.id);
    }
}
