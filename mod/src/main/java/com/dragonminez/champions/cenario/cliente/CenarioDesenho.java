/*
 * Keeps client-side GPU copies of the scenery sent over the network and draws them in three
 * passes: statues, orbs and additive glows and planes. When the version in CenarioRede changes,
 * sincronizar rebuilds the scene map. Statue meshes are read from a gzip file on a background task
 * and uploaded later by modelo on the render thread. The static maps act as caches shared by every
 * pass. Instance buffers are built lazily by prepararInstancias, so it must run before aditivo
 * draws anything. soltar frees all GL objects and resets the caches so the next sync rebuilds from
 * nothing.
 */
package com.dragonminez.champions.cenario.cliente;

import com.dragonminez.champions.cenario.CenarioRede;
import com.dragonminez.champions.cenario.comum.CenarioCalc;
import com.dragonminez.champions.cenario.comum.CenarioDef;
import com.dragonminez.champions.cenario.comum.CenarioGiro;
import com.dragonminez.champions.cenario.comum.CenarioInstancias;
import com.dragonminez.champions.cenario.comum.CenarioMalha;
import com.dragonminez.champions.cenario.comum.CenarioPacote;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.esferas.EsferaModelo3D;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.AABB;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;

final class CenarioDesenho {

    private CenarioDesenho() {}

    /**
     * GPU handles for one statue mesh: a vertex array and buffer, two texture ids, the quad count
     * used to size the index draw, and a bounding box and radius copied from the mesh.
     */
    static final class Modelo {
        int vao;
        int vbo;
        int nQuads;
        int texCor;
        int texMat;
        float[] caixa;
        float raio;
    }

    /**
     * A scene's definition, its rotation and its precomputed instances, plus lazily created glow
     * (Bri) and plane (Pla) instance buffers, where zero means not uploaded.
     */
    static final class Cena {
        final CenarioDef def;
        final CenarioGiro giro;
        final CenarioInstancias inst;
        int vaoBri;
        int vboBri;
        int vaoPla;
        int vboPla;
        /**
         * Set when the scene's GL objects are deleted, so a draw call still holding this Cena
         * returns at once instead of binding freed names.
         */
        boolean solta;

        Cena(CenarioDef def, CenarioGiro giro, CenarioInstancias inst) {
            this.def = def;
            this.giro = giro;
            this.inst = inst;
        }
    }

    /**
     * Models that have finished loading and uploading, keyed by model id.
     */
    static final Map<String, Modelo> MODELOS = new LinkedHashMap<>();
    /**
     * Background loads still pending, removed once their model is uploaded.
     */
    static final Map<String, CompletableFuture<CenarioMalha>> CARGAS = new LinkedHashMap<>();
    /**
     * Ids that failed to load or to find textures. modelo never retries them until soltar clears
     * this set.
     */
    static final Set<String> FALHOU = new HashSet<>();
    static final Map<String, Cena> CENAS = new LinkedHashMap<>();
    /**
     * Starts at MIN_VALUE so the first sincronizar almost always rebuilds. soltar resets it to
     * force a rebuild.
     */
    static int versaoVista = Integer.MIN_VALUE;
    /**
     * Latched true when an attribute has no instance divisor, after which aditivo skips every
     * additive draw.
     */
    static boolean semInstancias;

    /**
     * Runs once per version change: it frees every scene, then builds one for each active
     * definition whose rotation can be derived. An inactive package leaves the map empty.
     */
    static void sincronizar() {
        int versao = CenarioRede.versao;
        if (versao == versaoVista) return;
        versaoVista = versao;
        soltarCenas();
        CenarioPacote p = CenarioRede.noCliente;
        if (p == null || !p.ativo) return;
        for (CenarioDef def : p.cenarios) {
            CenarioGiro g = CenarioGiro.de(def);
            if (g == null || !def.ativo) continue;
            CENAS.put(def.id, new Cena(def, g, CenarioInstancias.montar(def)));
        }
    }

    static void soltarCenas() {
        for (Cena cena : CENAS.values()) {
            cena.solta = true;
            // Array buffers are deleted before vertex arrays. Zero handles, meaning never
            // uploaded, are skipped.
            for (int b : new int[]{cena.vboBri, cena.vboPla}) if (b != 0) GL15.glDeleteBuffers(b);
            for (int v : new int[]{cena.vaoBri, cena.vaoPla}) if (v != 0) GL30.glDeleteVertexArrays(v);
        }
        CENAS.clear();
    }

    static void soltar() {
        soltarCenas();
        for (Modelo m : MODELOS.values()) {
            if (m.vbo != 0) GL15.glDeleteBuffers(m.vbo);
            if (m.vao != 0) GL30.glDeleteVertexArrays(m.vao);
            for (int tex : new int[]{m.texCor, m.texMat})
                if (tex != 0) TextureUtil.releaseTextureId(tex);
        }
        MODELOS.clear();
        CARGAS.clear();
        FALHOU.clear();
        versaoVista = Integer.MIN_VALUE;
    }

    /**
     * Returns a ready model or null. A null means the model is still loading, has failed, or has a
     * malformed id. The first call for an id only starts the async read and returns null. Later
     * calls return null until the read is done. On the first call after completion, the mesh is
     * uploaded and cached.
     */
    static Modelo modelo(String id) {
        Modelo pronto = MODELOS.get(id);
        if (pronto != null) return pronto;
        // The pattern allows only lowercase letters, digits and underscore, 1 to 48 characters, so
        // the id cannot add path separators to the resource paths built below.
        if (FALHOU.contains(id) || !id.matches("[a-z0-9_]{1,48}")) return null;
        CompletableFuture<CenarioMalha> carga = CARGAS.get(id);
        if (carga == null) {
            CARGAS.put(id, CompletableFuture.supplyAsync(() -> {
                try (InputStream in = CenarioGl.abrir("cenario/" + id + ".bin.gz")) {
                    return CenarioMalha.ler(in);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }));
            return null;
        }
        if (!carga.isDone()) return null;
        CenarioMalha malha;
        try {
            // join rethrows a read failure wrapped as a RuntimeException, which marks the id as
            // failed for good.
            malha = carga.join();
        } catch (RuntimeException e) {
            FALHOU.add(id);
            CenarioGl.LOG.warn("[Cenario] o modelo {} nao carregou: {}", id, e.toString());
            return null;
        }
        Modelo m = new Modelo();
        m.texCor = CenarioGl.textura("textures/cenario/" + id + ".png");
        m.texMat = CenarioGl.textura("textures/cenario/" + id + "_mat.png");
        // Both textures are required. If only one was created, it is released before the id is
        // marked failed, so no texture leaks.
        if (m.texCor == 0 || m.texMat == 0) {
            for (int tex : new int[]{m.texCor, m.texMat})
                if (tex != 0) TextureUtil.releaseTextureId(tex);
            FALHOU.add(id);
            return null;
        }
        // Texture creation above may run before this check. GL upload from here on requires the
        // render thread.
        RenderSystem.assertOnRenderThread();
        FloatBuffer buf = MemoryUtil.memAllocFloat(malha.vertices.length);
        try {
            buf.put(malha.vertices).flip();
            m.vao = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(m.vao);
            m.vbo = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, m.vbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buf, GL15.GL_STATIC_DRAW);
            // Each vertex is 10 floats, 40 bytes. Every ESTATUA_ATR row gives a component count
            // and a byte offset within that stride.
            int passo = 10 * 4;
            for (int i = 0; i < CenarioGl.ESTATUA_ATR.length; i++) {
                GL20.glEnableVertexAttribArray(i);
                GL20.glVertexAttribPointer(i, CenarioGl.ESTATUA_ATR[i][0], GL11.GL_FLOAT,
                        false, passo, CenarioGl.ESTATUA_ATR[i][1]);
            }
        } finally {
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            VertexBuffer.m_85931_();
            MemoryUtil.memFree(buf);
        }
        m.nQuads = malha.nQuads();
        m.caixa = malha.caixa;
        m.raio = malha.raio;
        MODELOS.put(id, m);
        CARGAS.remove(id);
        return m;
    }

    /**
     * Uploads interleaved float instance data and returns {vao, vbo}, or {0, 0} for empty data.
     * The stride is the sum of component counts times 4. For example, {3, 4, 1} gives a 32-byte
     * stride with offsets 0, 12 and 28.
     */
    static int[] subirInstancias(float[] dados, int[] atributos) {
        RenderSystem.assertOnRenderThread();
        if (dados.length == 0) return new int[]{0, 0};
        FloatBuffer buf = MemoryUtil.memAllocFloat(dados.length);
        try {
            buf.put(dados).flip();
            int vao = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(vao);
            int vbo = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buf, GL15.GL_STATIC_DRAW);
            int passo = 0;
            for (int c : atributos) passo += c * 4;
            int desloc = 0;
            for (int i = 0; i < atributos.length; i++) {
                GL20.glEnableVertexAttribArray(i);
                GL20.glVertexAttribPointer(i, atributos[i], GL11.GL_FLOAT, false, passo, desloc);
                if (!CenarioGl.divisor(i)) semInstancias = true;
                desloc += atributos[i] * 4;
            }
            return new int[]{vao, vbo};
        } finally {
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            VertexBuffer.m_85931_();
            MemoryUtil.memFree(buf);
        }
    }

    /**
     * Uploads each buffer only once per scene, and only when it has instances, because a nonzero
     * vao marks it as done.
     */
    static void prepararInstancias(Cena cena) {
        if (cena.vaoBri == 0 && cena.inst.nBrilhos() > 0) {
            int[] r = subirInstancias(cena.inst.brilhos, CenarioGl.BRILHO_ATR);
            cena.vaoBri = r[0];
            cena.vboBri = r[1];
        }
        if (cena.vaoPla == 0 && cena.inst.nPlanos() > 0) {
            int[] r = subirInstancias(cena.inst.planos, CenarioGl.PLANO_ATR);
            cena.vaoPla = r[0];
            cena.vboPla = r[1];
        }
    }

    /**
     * Sets the uniforms shared by all scenery shaders. The camera-relative offset, sun, right and
     * up vectors are turned into the scene's local frame, so the shader works in unrotated scene
     * space. The w slots of Ceu and Horizonte carry the day and night factors.
     */
    static void comuns(ShaderInstance c, CenarioQuadro q, Cena cena, double[] pos) {
        if (c.f_173308_ != null) c.f_173308_.m_5679_(q.vistaGirada(cena.giro));
        if (c.f_173309_ != null) c.f_173309_.m_5679_(q.proj);
        CenarioGl.u(c, "Desloc", CenarioGl.f3(cena.giro.relLocal(
                pos[0], pos[1], pos[2], q.cx, q.cy, q.cz)));
        CenarioGl.u(c, "SolDir", CenarioGl.f3(cena.giro.vetorParaLocal(q.luz[0], q.luz[1], q.luz[2])));
        CenarioGl.u(c, "Ceu", q.ceu[0], q.ceu[1], q.ceu[2], (float) q.dia);
        CenarioGl.u(c, "Horizonte", q.horizonte[0], q.horizonte[1], q.horizonte[2], (float) q.noite);
        CenarioGl.u(c, "Tempo", (float) q.tempo);
        CenarioGl.u(c, "Direita", CenarioGl.f3(cena.giro.vetorParaLocal(q.direita.x, q.direita.y, q.direita.z)));
        CenarioGl.u(c, "Cima", CenarioGl.f3(cena.giro.vetorParaLocal(q.cima.x, q.cima.y, q.cima.z)));
        CenarioGl.u(c, "PixelK", q.pixelK);
        CenarioGl.neblina(c, q);
    }

    /**
     * Draws each visible statue whose model is ready. Calling modelo also starts loads for models
     * not yet requested, so statues appear over later frames. A missing shader stops the whole
     * pass.
     */
    static void estatuas(CenarioQuadro q, Cena cena) {
        if (cena.solta) return;
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        for (CenarioInstancias.Estatua e : cena.inst.estatuas) {
            ShaderInstance c = CenarioGl.ESTATUA;
            if (c == null) break;
            Modelo malha = modelo(e.modelo());
            if (malha == null) continue;
            if (!q.visivel(cena, e.pos(), malha)) continue;
            comuns(c, q, cena, e.pos());
            CenarioGl.u(c, "Efeito", (float) CenarioCalc.olhos(q.noite, e.brilhoOlhos(), q.tempo),
                    e.aura(), (float) q.tempo, e.luzDeBaixo());
            c.m_173350_("Sampler0", malha.texCor);
            c.m_173350_("Sampler1", malha.texMat);
            RenderSystem.enableCull();
            c.m_173363_();
            GL30.glBindVertexArray(malha.vao);
            RenderSystem.AutoStorageIndexBuffer shared =
                    RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
            // Each quad is split into two triangles, six indices each. For example, 100 quads give
            // 600 indices. The shared sequential index buffer is grown to cover that count before
            // drawing.
            int indices = malha.nQuads * 6;
            shared.m_221946_(indices);
            GL11.glDrawElements(GL11.GL_TRIANGLES, indices, shared.m_157483_().f_166923_, 0L);
            c.m_173362_();
            VertexBuffer.m_85931_();
            q.desenhos++;
        }
    }

    private static PoseStack PS = new PoseStack();
    private static final double[] POSE = new double[4];
    private static MultiBufferSource.BufferSource bufEsferas;
    private static com.mojang.blaze3d.vertex.BufferBuilder bbEsferas;

    /**
     * Draws the scene's orbs through one shared buffer source, flushed once after the loop, and
     * returns how many were drawn.
     */
    static int esferas(CenarioQuadro q, Cena cena) {
        int n = cena.inst.nEsferas();
        if (n == 0 || cena.solta) return 0;
        if (bufEsferas == null) {
            if (bbEsferas == null) bbEsferas = new com.mojang.blaze3d.vertex.BufferBuilder(256 * 16);
            bufEsferas = MultiBufferSource.m_109898_(bbEsferas);
        }
        if (!PS.m_85851_()) PS = new PoseStack();
        PoseStack stack = PS;
        stack.m_85850_().m_252922_().set(q.vista);
        stack.m_85850_().m_252943_().set(q.vista);
        float[] dados = cena.inst.esferas;
        int visiveis = 0;
        boolean completou = false;
        try {
            for (int i = 0; i < n; i++) {
                CenarioCalc.esfera(dados, i, q.tempo, POSE);
                // Each orb record is 11 floats. Offset 3 is the radius, and offset 4 is rounded to
                // an int and passed to the model call.
                int m = i * 11;
                double r = dados[m + 3];
                double[] mundo = cena.giro.paraMundo(POSE[0], POSE[1], POSE[2]);
                // The orb is culled against a cube of half-size r around its world position. With
                // no frustum, every orb is drawn.
                if (q.frustum != null && !q.frustum.m_113029_(new AABB(
                        mundo[0] - r, mundo[1] - r, mundo[2] - r,
                        mundo[0] + r, mundo[1] + r, mundo[2] + r))) continue;
                // POSE[3] is a yaw angle. Its sin and cos form a local horizontal heading that is
                // turned into world space.
                double[] direcao = cena.giro.vetorParaMundo(Math.sin(POSE[3]), 0.0, Math.cos(POSE[3]));
                stack.m_85836_();
                // The translation is relative to the camera because the stack starts from the view
                // matrix alone.
                stack.m_85837_(mundo[0] - q.cx, mundo[1] - q.cy, mundo[2] - q.cz);
                if (EsferaModelo3D.noMundo(stack, bufEsferas, Math.round(dados[m + 4]), 2.0 * r,
                        CenarioCalc.giroEstrelas(direcao[0], direcao[2]), 1f, 1f, 1f, 1f)) visiveis++;
                stack.m_85849_();
            }
            bufEsferas.m_109911_();
            completou = true;
        } finally {
            // If the loop threw, the half-built buffer is finished and discarded so the next frame
            // starts empty. If that cleanup also fails, the builder is dropped so the next call
            // makes a new one.
            if (!completou) {
                try {
                    if (bbEsferas != null && bbEsferas.m_85732_()) {
                        com.mojang.blaze3d.vertex.BufferBuilder.RenderedBuffer rb = bbEsferas.m_231168_();
                        if (rb != null) rb.m_231200_();
                    }
                    if (bbEsferas != null) bbEsferas.m_85730_();
                } catch (RuntimeException e) {
                    bbEsferas = null;
                }
                bufEsferas = null;
            }
        }
        q.desenhos += visiveis;
        return visiveis;
    }

    /**
     * Draws planes, then glows, with additive blending and depth writes off, so overlapping glows
     * add up without hiding each other. The finally block restores the depth, cull and blend state
     * even if a draw throws.
     */
    static void aditivo(CenarioQuadro q, Cena cena, boolean completo, boolean plano) {
        if (semInstancias || cena.solta) return;
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        try {
            ShaderInstance c = CenarioGl.PLANO;
            if (c != null && cena.vaoPla != 0) {
                // A zero offset is passed because plane positions come from the instance data,
                // relative to the scene origin.
                comuns(c, q, cena, new double[]{0.0, 0.0, 0.0});
                CenarioGl.u(c, "Efeito", 1f, 1f, 1f, 0f);
                ChampionsBlend.prime(() -> c);
                c.m_173363_();
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);
                CenarioGl.uArr4(c, "CorElo", cena.inst.coresElo);
                if (plano) {
                    // The negative polygon offset pulls planes toward the camera so they win the
                    // depth test against coplanar surfaces.
                    RenderSystem.enablePolygonOffset();
                    RenderSystem.polygonOffset(-1.5f, -6f);
                }
                try {
                    GL30.glBindVertexArray(cena.vaoPla);
                    // Each instance is a four-vertex triangle strip, which makes one quad.
                    GL31.glDrawArraysInstanced(GL11.GL_TRIANGLE_STRIP, 0, 4, cena.inst.nPlanos());
                } finally {
                    if (plano) {
                        RenderSystem.polygonOffset(0f, 0f);
                        RenderSystem.disablePolygonOffset();
                    }
                }
                c.m_173362_();
                VertexBuffer.m_85931_();
                q.desenhos++;
            }
            ShaderInstance b = CenarioGl.BRILHO;
            // A partial pass draws only the first brilhosGrandes glow instances, not the full
            // count.
            int total = completo ? cena.inst.nBrilhos() : cena.inst.brilhosGrandes;
            if (b != null && cena.vaoBri != 0 && total > 0) {
                comuns(b, q, cena, new double[]{0.0, 0.0, 0.0});
                ChampionsBlend.prime(() -> b);
                b.m_173363_();
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);
                GL30.glBindVertexArray(cena.vaoBri);
                GL31.glDrawArraysInstanced(GL11.GL_TRIANGLE_STRIP, 0, 4, total);
                b.m_173362_();
                VertexBuffer.m_85931_();
                q.desenhos++;
            }
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

}
