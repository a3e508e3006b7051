/*
 * Renders an effect in GPU passes that share one set of OpenGL objects: the constructor builds
 * nine shader programs, two streaming vertex arrays and four generated textures, and alvos sizes
 * the render targets to the screen. A frame calls comecarLuz, then the mesh passes buraco, cacos
 * and membrana and the batched lotes, which all draw into whatever framebuffer is bound (after
 * comecarLuz, the half-float light target). fimDosPasses then turns the depth clamp off again.
 * bloom or semBloom fills four downsampled levels, and compor merges the scene copy, the light
 * target and those levels into the main framebuffer. copiar supplies the scene and sky copies that
 * the passes and compor sample.
 */
package com.dragonminez.champions.cosmos.fenda;

import com.dragonminez.champions.client.GlPixels;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.function.BiFunction;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryUtil;

/**
 * Executa os passes (GL/texturas alocadas uma vez).
 */
public final class FendaDesenho {

    /**
     * Values for the modo argument of buraco; each one selects a different blend and depth-write
     * setup there.
     */
    public static final int BURACO_LUZ = 0, BURACO_DIRETO = 1, BURACO_EXCESSO = 2;

    /**
     * Owns three vertex arrays and the buffers behind them, filled from one FendaVidro; call
     * apagar on the GL thread to free them.
     */
    public static final class Malhas {
        final FendaVidro vd;
        final int vaoBuraco, vaoMembrana, vaoCacos;
        final int[] buffers;

        public Malhas(FendaVidro vd) {
            this.vd = vd;
            // Fourteen slots, exactly the 3 + 3 + 8 attributes set up below; each id is kept so
            // apagar can delete it.
            buffers = new int[14]; int n = 0;
            vaoBuraco = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(vaoBuraco);
            // Locations 0–2 follow the same order as the attribute names passed for pBuraco in the
            // FendaDesenho constructor; the membrane and shard arrays follow the same pattern with
            // their own programs.
            buffers[n++] = FendaGl.atributo(0, vd.bQ, 2);
            buffers[n++] = FendaGl.atributo(1, vd.bB, 1);
            buffers[n++] = FendaGl.atributo(2, vd.bK, 1);
            vaoMembrana = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(vaoMembrana);
            buffers[n++] = FendaGl.atributo(0, vd.mQ, 2);
            buffers[n++] = FendaGl.atributo(1, vd.mG, 2);
            buffers[n++] = FendaGl.atributo(2, vd.mB, 1);
            vaoCacos = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(vaoCacos);
            buffers[n++] = FendaGl.atributo(0, vd.cCentro, 2);
            buffers[n++] = FendaGl.atributo(1, vd.cOff, 2);
            buffers[n++] = FendaGl.atributo(2, vd.cTilt, 2);
            buffers[n++] = FendaGl.atributo(3, vd.cVoo, 3);
            buffers[n++] = FendaGl.atributo(4, vd.cGiro, 3);
            buffers[n++] = FendaGl.atributo(5, vd.cP, 4);
            buffers[n++] = FendaGl.atributo(6, vd.cBorda, 1);
            buffers[n++] = FendaGl.atributo(7, vd.cU, 1);
            // Unbinding afterwards keeps later buffer or attribute calls from changing these
            // arrays.
            GL30.glBindVertexArray(0); GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        }
        public void apagar() {
            GL30.glDeleteVertexArrays(vaoBuraco); GL30.glDeleteVertexArrays(vaoMembrana); GL30.glDeleteVertexArrays(vaoCacos);
            for (int b : buffers) if (b != 0) GL15.glDeleteBuffers(b);
        }
    }

    /**
     * Per-frame input shared by the passes: x, y, z and c become the uX/uY/uZ/uC uniforms, L is
     * uL, and sol defaults to straight up (0, 1, 0).
     */
    public static final class Quadro {
        public double[] x, y, z; public double L; public final float[] c = new float[3];
        public float[] brilho, claro;
        public double[] sol = {0, 1, 0}; public int maxB;
    }

    private final FendaGl.Estado gl;
    private final FendaGl.Programa pBuraco, pCaco, pMembrana, pFita, pQuad, pBrilho, pCopia, pBorrar, pFinal;
    private final int vaoFita, bufFita, vaoQuad, bufQuad, vaoVazio;
    private final int texPonto, texBrilho, texRisco, texEstrela;
    /**
     * CPU staging area for the fita and quad batches; subir replaces it with a larger one when a
     * batch does not fit.
     */
    private FloatBuffer dinamico = MemoryUtil.memAllocFloat(221184);

    private int w, h;
    private int depthPresa = -1;            // só reamarra a textura de profundidade quando ela muda
    private int fboLuz, texLuz, fboCena, texCena;
    private int fboCeu, texCeu;
    /**
     * Indexed as [level][0 or 1]: slot 0 holds each bloom level's result and slot 1 is the scratch
     * target for the horizontal blur; tamB[level] holds {width, height}.
     */
    private final int[][] fboB = new int[4][2], texB = new int[4][2], tamB = new int[4][2];
    /**
     * Passed as uPuxa to the ribbon, quad and excess-hole shaders; the other hole modes get 1.0
     * instead.
     */
    private static final float PUXA = 0.999F;

    /**
     * An IOException from loading any of the shader pairs propagates out of the constructor.
     */
    public FendaDesenho(FendaGl.Estado gl, FendaGl.Fonte shaders) throws IOException {
        this.gl = gl;
        pBuraco = FendaGl.programa(shaders, "buraco.vsh", "buraco.fsh", "aQ","aB","aQuebra");
        pCaco = FendaGl.programa(shaders, "caco.vsh", "caco.fsh", "aCentro","aOff","aTilt","aVoo","aGiro","aP","aBorda","aU");
        pMembrana = FendaGl.programa(shaders, "membrana.vsh", "membrana.fsh", "aQ","aG","aB");
        pFita = FendaGl.programa(shaders, "fita.vsh", "fita.fsh", "aPos","aCor","aLado");
        pQuad = FendaGl.programa(shaders, "quad.vsh", "quad.fsh", "aPos","aCor","aUv");
        pBrilho = FendaGl.programa(shaders, "cheia.vsh", "brilho.fsh");
        pCopia = FendaGl.programa(shaders, "cheia.vsh", "copia.fsh");
        pBorrar = FendaGl.programa(shaders, "cheia.vsh", "borrar.fsh");
        pFinal = FendaGl.programa(shaders, "cheia.vsh", "final.fsh");
        // Has no attributes enabled; the full-screen passes bind it and draw three vertices
        // without any vertex data.
        vaoVazio = GL30.glGenVertexArrays();

        // Ribbons and quads share one interleaved layout: 3 position floats, 4 color floats and 2
        // extra floats, 9 per vertex.
        int[] f = dinamico(3, 4, 2); vaoFita = f[0]; bufFita = f[1];
        int[] q = dinamico(3, 4, 2); vaoQuad = q[0]; bufQuad = q[1];

        texPonto = FendaTexturas.subir(FendaTexturas.radial(32, 2.2));
        texBrilho = FendaTexturas.subir(FendaTexturas.brilho(256, 0.06));
        texRisco = FendaTexturas.subir(FendaTexturas.brilho(256, 0.02));
        texEstrela = FendaTexturas.subir(FendaTexturas.estrela(256));
    }

    /**
     * Builds a vertex array over one buffer with three interleaved float attributes. Example with
     * (3, 4, 2): stride 36 bytes, offsets 0, 12 and 28. The buffer gets no storage here; subir
     * allocates it on each upload.
     */
    private static int[] dinamico(int n1, int n2, int n3) {
        int vao = GL30.glGenVertexArrays(); int buf = GL15.glGenBuffers();
        int stride = (n1 + n2 + n3) * 4;
        GL30.glBindVertexArray(vao); GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buf);
        GL20.glEnableVertexAttribArray(0); GL20.glVertexAttribPointer(0, n1, GL11.GL_FLOAT, false, stride, 0L);
        GL20.glEnableVertexAttribArray(1); GL20.glVertexAttribPointer(1, n2, GL11.GL_FLOAT, false, stride, (long) n1 * 4);
        GL20.glEnableVertexAttribArray(2); GL20.glVertexAttribPointer(2, n3, GL11.GL_FLOAT, false, stride, (long) (n1 + n2) * 4);
        GL30.glBindVertexArray(0); GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        return new int[]{vao, buf};
    }

    /* ---------------------------------------------------------------------
     * Alvos. Se o tamanho não mudou nada acontece, se mudou aloca tudo de
     * novo.
     *
     * Formatos:
     *   caminho de luz  RGBA16F  → o bloom precisa de intensidade acima de 1,
     *                              que um canal de 8 bits não guarda.
     *   caminho colorido RGBA8
     * -------------------------------------------------------------------*/
    public void alvos(int largura, int altura, int texProfundidade) {
        // A size change frees everything before reallocating. After soltarAlvos w is 0, so even
        // the same size allocates again.
        if (largura != w || altura != h) {
            apagarAlvos();
            w = largura;
            h = altura;

            texLuz = FendaGl.textura(w, h, GL30.GL_RGBA16F, GL11.GL_RGBA, GL30.GL_HALF_FLOAT);
            fboLuz = fbo(texLuz);

            texCena = FendaGl.textura(w, h, GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE);
            fboCena = fbo(texCena);

            texCeu = FendaGl.textura(w, h, GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE);
            fboCeu = fbo(texCeu);

            // Bloom chain starts at half resolution and halves per level, never below 2 pixels.
            // Example 1920×1080: 960×540, 480×270, 240×135, 120×67.
            int bw = Math.max(2, w >> 1), bh = Math.max(2, h >> 1);
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 2; j++) {
                    texB[i][j] = FendaGl.textura(bw, bh, GL30.GL_RGBA16F, GL11.GL_RGBA, GL30.GL_HALF_FLOAT);
                    fboB[i][j] = fbo(texB[i][j]);
                }
                tamB[i][0] = bw; tamB[i][1] = bh;
                bw = Math.max(2, bw >> 1);
                bh = Math.max(2, bh >> 1);
            }
            // The new fboLuz has no depth attachment yet, so the cached id is cleared to force the
            // attach below.
            depthPresa = -1;
        }

        // Prende a textura de profundidade ao alvo de luz só quando ela muda.
        if (texProfundidade != depthPresa) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fboLuz);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, Math.max(0, texProfundidade), 0);
            depthPresa = texProfundidade;
        }
    }

    /**
     * Leaves the new framebuffer bound, so callers must rebind what they need afterwards.
     */
    private static int fbo(int textura) {
        int f = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, f);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, textura, 0);
        return f;
    }

    private void apagarAlvos() {
        // Zero width means nothing is allocated, so the deletes are skipped; resetting w and h
        // afterwards makes the next alvos call reallocate.
        if (w == 0) return;
        GL30.glDeleteFramebuffers(fboLuz); GL11.glDeleteTextures(texLuz);
        GL30.glDeleteFramebuffers(fboCena); GL11.glDeleteTextures(texCena);
        GL30.glDeleteFramebuffers(fboCeu); GL11.glDeleteTextures(texCeu);
        for (int i = 0; i < 4; i++) for (int j = 0; j < 2; j++) {
            GL30.glDeleteFramebuffers(fboB[i][j]); GL11.glDeleteTextures(texB[i][j]);
        }
        w = 0; h = 0;
    }

    /** Solta os alvos. */
    public void soltarAlvos() { apagarAlvos(); }

    /** Copia a cor do framebuffer principal para o alvo do céu ou da cena
     *  com glBlitFramebuffer. */
    public void copiar(int fboPrincipal, boolean depoisDoOceano) {
        // Copies a w×h region at the same size with nearest filtering, so the main framebuffer is
        // expected to match the size last passed to alvos.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fboPrincipal);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, depoisDoOceano ? fboCeu : fboCena);
        GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h,
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
    }

    /**
     * Returns the texture that copiar writes for the same flag.
     */
    public int texCopia(boolean depoisDoOceano) { return depoisDoOceano ? texCeu : texCena; }

    /* ---------------------------------------------------------------------
     * Passes. O passe de luz limpa o alvo de luz, desliga o recorte de faces
     * e liga o depth clamp até fimDosPasses.
     * -------------------------------------------------------------------*/
    public void comecarLuz() {
        gl.framebuffer(fboLuz);
        gl.viewport(0, 0, w, h);
        gl.mascaraCor(true, true, true, true);
        GL11.glClearColor(0f, 0f, 0f, 0f);
        // Only color is cleared; the depth attachment is the caller's texture, so its contents
        // stay for the depth tests of the passes.
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        gl.recorteFaces(false);
        // Stays enabled until fimDosPasses, so every pass in between draws with depth clamping.
        GL11.glEnable(GL32.GL_DEPTH_CLAMP);
    }

    public void fimDosPasses() {
        GL11.glDisable(GL32.GL_DEPTH_CLAMP);
    }

    public void buraco(Malhas m, Quadro q, FendaEstado e, Matrix4f pv, int modo, int texCeu) {
        // Skipped when dtR is negative or the scale 1 − colapso has shrunk to 0.002 or less, e.g.
        // colapso 0.999 gives 0.001 and draws nothing.
        if (e.dtR < 0 || (1.0 - e.colapso) <= 0.002) return;
        gl.programa(pBuraco.id);
        // Excess mode adds color weighted by source alpha, keeps destination alpha and never
        // writes depth; the other two modes draw opaque, and only BURACO_DIRETO writes depth.
        if (modo == BURACO_EXCESSO) { gl.mistura(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE); gl.profundidade(true, false, GL11.GL_LEQUAL); }
        else { gl.semMistura(); gl.profundidade(true, modo == BURACO_DIRETO, GL11.GL_LEQUAL); }
        var p = pBuraco;
        p.m4("uPV", pv); p.f("uDtR", e.dtR); p.f("uEscala", 1.0 - e.colapso); p.f("uRespira", e.respira);
        p.v3("uX", q.x); p.v3("uY", q.y); p.v3("uZ", q.z); p.v3("uC", q.c);
        p.f("uT", e.t); p.f("uL", q.L); p.f("uForca", e.forca); p.f("uColapso", e.colapso);
        p.f("uJanela", e.janela ? 1.0 : 0.0);
        p.f("uModo", modo); p.f("uPuxa", modo == BURACO_EXCESSO ? PUXA : 1.0);
        p.v3("uBrilho", q.brilho); p.v3("uClaro", q.claro);
        // The sky texture id comes from the caller on unit 0, for example texCopia(true).
        p.i("tCeu", 0); gl.textura(0, texCeu);
        gl.vao(m.vaoBuraco);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, m.vd.nBuraco);
    }

    public void cacos(Malhas m, Quadro q, FendaEstado e, Matrix4f pv, boolean amostraClara, int texFundo) {
        // Skipped once the collapse passes 0.98 or the shard amount is at or below 0.001.
        if (e.colapso > 0.98 || e.cacos <= 0.001) return;
        gl.programa(pCaco.id);
        // Color uses normal alpha blending while alpha accumulates as src + dst·(1 − srcA).
        gl.mistura(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        gl.profundidade(true, false, GL11.GL_LEQUAL);
        var p = pCaco;
        p.m4("uPV", pv);
        p.f("uDtR", e.dtR); p.f("uG", e.g); p.f("uTq", e.tq);
        // uTear is 1 only while dtR is non-negative, the same condition under which buraco draws.
        p.f("uIns", e.ins); p.f("uTear", e.dtR >= 0 ? 1.0 : 0.0); p.f("uSoma", e.cacos);
        p.f("uT", e.t); p.f("uL", q.L);
        p.v3("uX", q.x); p.v3("uY", q.y); p.v3("uZ", q.z); p.v3("uC", q.c);
        p.v2("uTela", w, h); p.v3("uBrilho", q.brilho);
        p.f("uSrgb", amostraClara ? 1.0 : 0.0);
        p.i("tFundo", 0); gl.textura(0, texFundo);
        gl.vao(m.vaoCacos);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, m.vd.nCacos);
    }

    public void membrana(Malhas m, Quadro q, FendaEstado e, Matrix4f pv) {
        // Skipped when the membrane alpha is at most 0.002 or rompe has reached 0.99.
        if (e.membrana <= 0.002 || e.rompe >= 0.99) return;
        gl.programa(pMembrana.id);
        gl.mistura(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        gl.profundidade(true, false, GL11.GL_LEQUAL);
        var p = pMembrana;
        p.m4("uPV", pv);
        p.f("uT", e.t); p.f("uIncha", e.incha); p.f("uRompe", e.rompe);
        p.f("uL", q.L); p.f("uEscala", 1.0 - e.colapso);
        p.f("uRespira", e.respira); p.f("uMaxB", m.vd.maxB); p.f("uAlfa", e.membrana);
        p.f("uPulso", e.pulsoM);
        p.v3("uX", q.x); p.v3("uY", q.y); p.v3("uZ", q.z); p.v3("uC", q.c);
        p.v3("uBrilho", q.brilho); p.v3("uClaro", q.claro); p.v3("uSol", q.sol);
        gl.vao(m.vaoMembrana);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, m.vd.nMembrana);
    }

    /**
     * Grows the staging buffer to twice the request when it is too small, e.g. 300000 floats
     * allocate 600000. glBufferData with only a size gives the GPU buffer fresh storage, which
     * glBufferSubData then fills from the flipped staging buffer.
     */
    private void subir(float[] dados, int nFloats, int buffer) {
        if (dinamico.capacity() < nFloats) {
            MemoryUtil.memFree(dinamico);
            dinamico = MemoryUtil.memAllocFloat(nFloats * 2);
        }
        dinamico.clear(); dinamico.put(dados, 0, nFloats); dinamico.flip();
        gl.buffer(buffer);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) nFloats * 4, GL15.GL_STREAM_DRAW);
        GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0, dinamico);
    }

    public void fitas(FendaLotes.Fitas f, Matrix4f pv) {
        // An empty batch returns before any GL state changes.
        if (f.n == 0) return;
        gl.programa(pFita.id);
        aditivo();
        pFita.m4("uPV", pv); pFita.f("uK", f.k); pFita.f("uPuxa", PUXA);
        gl.vao(vaoFita);
        // f.n counts vertices at 9 floats each, so 12 vertices upload 108 floats and draw 12.
        subir(f.v, f.n * 9, bufFita);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, f.n);
    }

    public void quads(FendaLotes.Quads q, int textura, Matrix4f pv) {
        if (q.n == 0) return;
        gl.programa(pQuad.id);
        aditivo();
        pQuad.m4("uPV", pv); pQuad.f("uK", q.k); pQuad.f("uPuxa", PUXA);
        pQuad.i("t", 0); gl.textura(0, textura);
        gl.vao(vaoQuad);
        subir(q.v, q.n * 9, bufQuad);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, q.n);
    }

    /**
     * Adds source color weighted by its alpha, keeps destination alpha, and tests depth without
     * writing it.
     */
    private void aditivo() {
        gl.mistura(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE);
        gl.profundidade(true, false, GL11.GL_LEQUAL);
    }

    /**
     * Draws the two ribbon batches first, then the four quad batches, each with its own generated
     * texture.
     */
    public void lotes(FendaRede.Lotes F, Matrix4f pv) {
        fitas(F.glow, pv);
        fitas(F.nucleo, pv);
        quads(F.pontos, texPonto, pv);
        quads(F.sprites, texBrilho, pv);
        quads(F.riscos, texRisco, pv);
        quads(F.estrela, texEstrela, pv);
    }

    /**
     * Binds the target and viewport for a full-screen pass; the draw that follows uses three
     * vertices from the empty vertex array.
     */
    private void cheia(FendaGl.Programa p, int destino, int dw, int dh) {
        gl.framebuffer(destino); gl.viewport(0, 0, dw, dh);
        gl.programa(p.id); gl.vao(vaoVazio);
    }

    /** Bloom: extrai os picos, borra em cascata e guarda cada nível. */
    public void bloom() {
        gl.semMistura(); gl.profundidade(false, false, GL11.GL_LEQUAL);
        cheia(pBrilho, fboB[0][0], tamB[0][0], tamB[0][1]);
        // Level 0 is built from both the light target and the scene copy, with 1.05 passed as the
        // threshold.
        pBrilho.i("tLuz", 0); pBrilho.i("tCena", 1); pBrilho.f("lim", 1.05);
        gl.textura(0, texLuz); gl.textura(1, texCena);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);

        for (int l = 0; l < 4; l++) {
            if (l > 0) {
                // Each level after 0 is copied down from the previous level's slot 0, which
                // already holds its blurred result, so blur builds up across levels.
                cheia(pCopia, fboB[l][0], tamB[l][0], tamB[l][1]);
                pCopia.i("t", 0); gl.textura(0, texB[l - 1][0]);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            }
            cheia(pBorrar, fboB[l][1], tamB[l][0], tamB[l][1]);
            // The step d is one texel: horizontal first into slot 1, then vertical back into slot
            // 0. At 960 pixels wide, d = (1/960, 0).
            pBorrar.i("t", 0); pBorrar.v2("d", 1.0 / tamB[l][0], 0.0); gl.textura(0, texB[l][0]);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            cheia(pBorrar, fboB[l][0], tamB[l][0], tamB[l][1]);
            pBorrar.v2("d", 0.0, 1.0 / tamB[l][1]); gl.textura(0, texB[l][1]);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        }
    }

    /** Sem bloom nenhum: os quatro níveis viram preto (alfa 1). */
    public void semBloom() {
        for (int l = 0; l < 4; l++) {
            gl.framebuffer(fboB[l][0]);
            // Clearing every level keeps compor's reads well defined when bloom is off; the last
            // level's framebuffer stays bound afterwards.
            GL11.glClearColor(0f, 0f, 0f, 1f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        }
    }

    /**
     * Post-processing settings for compor; the defaults (exposure 1, centers at 0.5, zero effects)
     * are neutral.
     */
    public static final class Tela {
        public double exposicao = 1, clarao, aberracao, radial, radialX = 0.5, radialY = 0.5;
        public double clarX = 0.5, clarY = 0.5;
        public double forcaBloom = 1;
        public float[] clarCor = {0.42f, 0.28f, 0.95f};
        public int impacto;

        /**
         * True as soon as any effect leaves its neutral value, e.g. exposicao 0.99 or impacto 1;
         * with the defaults it is false.
         */
        public boolean telaInteira() { return exposicao < 0.999 || clarao > 0.001 || radial > 0.001 || aberracao > 0.0005 || impacto > 0; }
    }

    /**
     * Writes into the main framebuffer without blending or depth, reading the scene copy, the
     * light target and the four slot-0 bloom levels on texture units 0 to 5.
     */
    public void compor(int fboPrincipal, Tela t) {
        gl.semMistura(); gl.profundidade(false, false, GL11.GL_LEQUAL);
        cheia(pFinal, fboPrincipal, w, h);
        var p = pFinal;
        p.i("tCena", 0); p.i("tLuz", 1);
        p.i("b0", 2); p.i("b1", 3); p.i("b2", 4); p.i("b3", 5);
        gl.textura(0, texCena); gl.textura(1, texLuz);
        for (int i = 0; i < 4; i++) gl.textura(2 + i, texB[i][0]);
        // clarao is capped at 0.45 however large the setting is.
        p.f("forcaB", t.forcaBloom); p.f("clarao", Math.min(0.45, t.clarao));
        p.f("impacto", t.impacto); p.f("radial", t.radial);
        p.f("aberracao", t.aberracao); p.f("exposicao", t.exposicao);
        p.f("aspecto", (double) w / h); p.f("telaInteira", t.telaInteira() ? 1.0 : 0.0);
        p.v3("clarCor", t.clarCor); p.v2("radialC", t.radialX, t.radialY); p.v2("clarC", t.clarX, t.clarY);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        // Unbinds units 5 down to 0 so no render target stays bound as a texture.
        for (int i = 5; i >= 0; i--) gl.textura(i, 0);
    }

    /**
     * Resets the tracked vertex array, buffer and program to 0.
     */
    public void liberar() { gl.vao(0); gl.buffer(0); gl.programa(0); }

    public int largura() { return w; }

    public int altura() { return h; }

    public FendaGl.Estado estado() { return gl; }

    public int texBrilho() { return texBrilho; }

    public int texPonto() { return texPonto; }

    /* ---------------------------------------------------------------------
     * Texturas de ponto, riscos e estrelas da fenda, geradas em código.
     * -------------------------------------------------------------------*/
    static final class FendaTexturas {
        /**
         * Builds the gray-plus-alpha textures used for points, sprites, streaks and stars on the
         * CPU.
         */
        static byte[] img;

        record Img(int n, ByteBuffer dados) {}

        /**
         * Turns pixel coordinates into an integer seed for FendaVidro.hash1.
         */
        static int hash(int x, int y) { return x * 374 + y * 668; }

        /**
         * The callback returns {gray, alpha} in 0..1 for pixel (i, j); RGB all get the gray value.
         * The direct buffer returned inside Img is freed by subir, so each Img can be uploaded
         * only once.
         */
        private static Img fazer(int n, BiFunction<Integer, Integer, double[]> pix) {
            ByteBuffer b = MemoryUtil.memAlloc(n * n * 4);
            for (int j = 0; j < n; j++) {
                for (int i = 0; i < n; i++) {
                    double[] c = pix.apply(i, j);
                    // ruído de até meio degrau no alfa para quebrar as faixas
                    int a = (int) Math.max(0, Math.min(255, Math.round(c[1] * 255 + (c[1] > 0 ? (FendaVidro.hash1(hash(i, j))) - 0.5 : 0))));
                    int cor = (int) Math.round(c[0] * 255);
                    b.put((byte) cor).put((byte) cor).put((byte) cor).put((byte) a);
                }
            }
            b.flip();
            return new Img(n, b);
        }

        /**
         * Round falloff: alpha (1 − r²)^mais inside the unit circle and 0 outside. Example n = 32,
         * pixel (15, 15): x = y = −0.03125, r² ≈ 0.00195, alpha ≈ 0.9957. Gray rises from 0.75 at
         * the rim to 1 at the center.
         */
        static Img radial(int n, double mais) {
            return fazer(n, (i, j) -> {
                double x = (i + 0.5) / n * 2 - 1, y = (j + 0.5) / n * 2 - 1;
                double q = x * x + y * y;
                double a = q >= 1 ? 0 : Math.pow(1 - q, mais);
                double borla = q >= 1 ? 0 : Math.pow(1 - q, 8);
                return new double[]{Math.min(1, 0.75 + 0.25 * borla), a};
            });
        }

        /**
         * Alpha follows a piecewise-linear profile over distance d from the center. Example raio
         * 0.06, d = 0.155: t = 0.5 between 0.06 and 0.25, alpha = 0.85 + (0.22 − 0.85)·0.5 =
         * 0.535. Corners with d above 1 find no segment and keep alpha 0.
         */
        static Img brilho(int n, double raio) {
            // The breakpoints must rise along the first column, so raio has to fall between 0 and
            // 0.25.
            double[][] perfil = {{0, 1}, {raio, 0.85}, {0.25, 0.22}, {0.6, 0.05}, {1, 0}};
            return fazer(n, (i, j) -> {
                double d = Math.hypot((i + 0.5) / n * 2 - 1, (j + 0.5) / n * 2 - 1);
                double a = 0;
                for (int k = 1; k < perfil.length; k++) {
                    if (d <= perfil[k][0]) {
                        double t = (d - perfil[k - 1][0]) / (perfil[k][0] - perfil[k - 1][0]);
                        a = perfil[k - 1][1] + (perfil[k][1] - perfil[k - 1][1]) * t;
                        break;
                    }
                }
                return new double[]{1, Math.max(0, Math.min(1, a))};
            });
        }

        /**
         * Star: a core disc of radius 0.35 plus two thin crossing streaks, one horizontal and one
         * vertical, each fading linearly toward its tip. Example at x = 0.5, y = 0: core 0,
         * horizontal term √0.723 · 0.5 ≈ 0.425, alpha ≈ 0.404; near the center the sum exceeds 1
         * and is clamped.
         */
        static Img estrela(int n) {
            double m = n / 2.0;
            return fazer(n, (i, j) -> {
                double x = (i + 0.5 - m) / m, y = (j + 0.5 - m) / m;
                double q = Math.hypot(x, y);
                double nucleo = q < 0.35 ? Math.pow(1 - q / 0.35, 1.6) : 0;
                double leque = Math.max(0, 1 - (x * x / (0.95 * 0.95) + y * y / (0.022 * 0.022)));
                double lv = Math.max(0, 1 - (x * x / (0.022 * 0.022) + y * y / (0.95 * 0.95)));
                double raios = Math.sqrt(leque) * (1 - Math.abs(x)) + Math.sqrt(lv) * (1 - Math.abs(y));
                return new double[]{1, Math.min(1, nucleo + raios * 0.95)};
            });
        }

        /**
         * Creates an RGBA8 texture with linear filtering and edge clamping. GlPixels checks the
         * buffer against n×n four-byte pixels and returns a value that the inner finally passes
         * back, even if the upload throws. The outer finally always frees the pixel buffer, and
         * the texture is unbound before its id is returned.
         */
        static int subir(Img im) {
            int id = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            try {
                GlPixels.exigir(im.dados, im.n, im.n, 1, 4, 1, 4);
                int u = GlPixels.desempacotar(4);
                try {
                    GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, im.n, im.n, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, im.dados);
                } finally { GlPixels.devolverDesempacote(u); }
            } finally { MemoryUtil.memFree(im.dados); }
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            return id;
        }
    }
}
