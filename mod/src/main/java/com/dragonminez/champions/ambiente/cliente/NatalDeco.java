/*
 * Draws the Christmas decorations in two kinds: textured quad pieces drawn through an index
 * buffer, optionally in batches culled by frustum and distance, and lights drawn as one instanced
 * quad per light, first opaque and then as an additive halo. The first call to pronto starts an
 * asynchronous load of the bin+json pair; later calls poll it and, once done, subir uploads the
 * data to VBOs/VAOs and builds the batches and the bounding box. Each frame, alcance fills ALCANCE
 * and gates drawing, deltas caches the per-zone animation offsets, and comum sets the uniforms
 * both shaders share. soltar deletes the GL objects and clears the loaded state so the next pronto
 * loads again.
 */
package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.ambiente.comum.NatalAlcanceCalc;
import com.dragonminez.champions.ambiente.comum.NatalCalc;
import com.dragonminez.champions.ambiente.comum.NatalDecoDados;
import com.dragonminez.champions.ambiente.comum.NatalDecoLotes;
import com.dragonminez.champions.ambiente.comum.NatalDegrausCalc;
import com.dragonminez.champions.ambiente.comum.NatalEstado;
import com.dragonminez.champions.ambiente.comum.NatalGiro;
import com.dragonminez.champions.client.ChampionsBlend;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;

/** Decoracoes de Natal: as pecas (quads com textura em array, desenhadas por lotes)
 *  e as luzes (quads instanciados, opacos ou como halo aditivo). */
public final class NatalDeco {

    private NatalDeco() {
    }

    // ======================================================================
    // CICLO DE VIDA
    // ======================================================================

    /** Promessa do par bin+json: comeca no primeiro desenho, no pool comum. */
    static CompletableFuture<NatalDecoDados> carga;
    /** Os dados crus, aqui por causa dos deltas por quadro (zona.nome). */
    static NatalDecoDados dados;

    /** VAO/VBO das pecas e das luzes. */
    static int vao, vbo, vaoL, vboL;
    /** Quantidade de quads/luzes ja em GPU. */
    static int nQuads, nLuzes;
    /** Se a carga falhou: nao tenta todo quadro. */
    static boolean falhou;

    /** Unidade de textura do array de tiles (Sampler0). */
    static final int UNIDADE_TILES = 7;
    /** Avisos ja dados sobre o uniform Alcance ausente. */
    static int avisos;
    /** Caixa das pecas e das luzes, para o teste de alcance. */
    static double[] caixa;
    /** Inicio do esmaecimento, alcance maximo e kDeco, enviados como uniform. */
    static final float[] ALCANCE = {9E06F, 1E07F, 1.0F};
    /** Sem divisor de atributos: as luzes nao sao desenhadas. */
    static boolean semInstancias;

    /** Atualiza ALCANCE e diz se a camera esta perto o bastante para desenhar. */
    static boolean alcance(NatalEstado est) {
        // Returns false, leaving ALCANCE as it was, when outside the dimension, when kDeco is
        // effectively zero (at most 0.001), or when the camera, turned into the local frame, is
        // farther than the range from the decoration box.
        Minecraft mc = Minecraft.m_91087_();
        if (!NatalCliente.naDimensao()) return false;
        double kDeco = NatalAlcanceCalc.kDeco(NatalQuadro.k);
        if (kDeco <= 0.001) return false;
        // The range is computed from the region radius, the current fog end and the
        // render-distance option value times 16.
        double alcance = NatalAlcanceCalc.alcance(est.raioRegiao, RenderSystem.getShaderFogEnd(),
                mc.f_91066_.m_193772_() * 16.0);
        NatalGl.Vista v = NatalGl.V;
        double[] cam = NatalCliente.giro().paraLocal(v.cx, v.cy, v.cz);
        if (NatalAlcanceCalc.foraDeAlcance(cam[0], cam[1], cam[2], caixa, alcance)) return false;
        // The fade starts one band before the maximum range, so the shader can fade between
        // ALCANCE[0] and ALCANCE[1].
        ALCANCE[0] = (float) (alcance - NatalAlcanceCalc.faixa(alcance));
        ALCANCE[1] = (float) alcance;
        ALCANCE[2] = (float) kDeco;
        return true;
    }

    static void soltar() {
        // Each handle is deleted only if it is non-zero, so calling this before any upload or
        // twice in a row is harmless.
        if (vbo != 0) GL15.glDeleteBuffers(vbo);
        if (vboL != 0) GL15.glDeleteBuffers(vboL);
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        if (vaoL != 0) GL30.glDeleteVertexArrays(vaoL);
        vbo = vao = vboL = vaoL = 0;
        // Clearing carga and falhou lets the next pronto start a new load, even after a failed
        // one.
        dados = null;
        caixa = null;
        lotes = null;
        carga = null;
        falhou = false;
    }

    /** Comeca a carga assincrona no primeiro chamado e sobe para a GPU quando termina. */
    static boolean pronto() {
        // A non-zero VAO means the upload already happened; after a failure this returns false
        // every frame without retrying.
        if (vao != 0) return true;
        if (falhou) return false;
        if (carga == null) {
            // The load runs on the common fork-join pool; any I/O or parse error is wrapped in a
            // RuntimeException so that join below reports it.
            carga = CompletableFuture.supplyAsync(() -> {
                try (InputStream b = NatalGl.abrir("ambiente/natal/decoracoes.bin.gz");
                     InputStream j = NatalGl.abrir("ambiente/natal/decoracoes.json")) {
                    return NatalDecoDados.ler(b, new InputStreamReader(j, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // The first call only starts the load, so decorations appear on a later frame.
            return false;
        }
        if (!carga.isDone()) return false;
        try {
            // join rethrows the loader's failure as an unchecked exception; catching it marks the
            // load as failed so it is not retried on every frame.
            dados = carga.join();
        } catch (RuntimeException e) {
            falhou = true;
            NatalGl.LOG.warn("[Natal] the decorations did not load: {}", e.toString());
            return false;
        }
        subir(dados);
        return vao != 0;
    }

    /** Sobe vertices e luzes para VBOs e monta os VAOs, os lotes e a caixa. */
    static void subir(NatalDecoDados dados) {
        RenderSystem.assertOnRenderThread();
        // Buffers are allocated off-heap with at least one float, so empty arrays still get a
        // valid allocation; both are freed in the finally block.
        FloatBuffer bv = MemoryUtil.memAllocFloat(Math.max(1, dados.vertices.length));
        FloatBuffer bl = MemoryUtil.memAllocFloat(Math.max(1, dados.luzes.length));
        try {
            bv.put(dados.vertices).flip();
            bl.put(dados.luzes).flip();

            // Pecas: 23 floats por vertice.
            vao = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(vao);
            vbo = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, bv, GL15.GL_STATIC_DRAW);
            // 23 floats of 4 bytes each give 92 bytes per vertex; the offsets and sizes come from
            // NatalGl.DECO_ATR.
            int stride = 92;
            for (int i = 0; i < NatalGl.DECO_ATR.length; i++) {
                GL20.glEnableVertexAttribArray(i);
                GL20.glVertexAttribPointer(i, NatalGl.DECO_ATR[i][0], GL11.GL_FLOAT, false, stride, NatalGl.DECO_ATR[i][1]);
            }

            // Luzes: 12 floats por instancia, divisor 1.
            vaoL = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(vaoL);
            vboL = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vboL);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, bl, GL15.GL_STATIC_DRAW);
            // 12 floats of 4 bytes each give 48 bytes per light instance.
            stride = 48;
            for (int i = 0; i < NatalGl.LUZ_ATR.length; i++) {
                GL20.glEnableVertexAttribArray(i);
                GL20.glVertexAttribPointer(i, NatalGl.LUZ_ATR[i][0], GL11.GL_FLOAT, false, stride, NatalGl.LUZ_ATR[i][1]);
                // Every light attribute advances once per instance. The result is not checked
                // here; if no divisor is available, semInstancias is set and luzes skips drawing.
                divisor(i);
            }

            // Four vertices make one quad, so a vertex count of 4096 gives 1024 quads.
            nQuads = dados.nVertices / 4;
            nLuzes = dados.nLuzes;
            lotes = NatalDecoLotes.calcular(dados.vertices, dados.nVertices, QUADS_POR_LOTE);
            // The box is first computed over the piece vertices (stride 23), and that result is
            // passed into the second call over the lights (stride 12).
            caixa = NatalAlcanceCalc.caixa(dados.luzes, 12, NatalAlcanceCalc.caixa(dados.vertices, 23, null));
        } finally {
            // Unbinding happens even if an upload step throws, so the buffer and vertex array
            // bound by this method never stay bound afterwards.
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            VertexBuffer.m_85931_();
            MemoryUtil.memFree(bv);
            MemoryUtil.memFree(bl);
        }
    }

    /** Divisor por attrib: ARB primeiro, core 3.3 depois. Nenhum dos dois -> semInstancias. */
    static boolean divisor(int attr) {
        // The ARB extension is tried first, then core OpenGL 3.3. If neither is present, the flag
        // is raised and false is returned.
        GLCapabilities c = GL.getCapabilities();
        if (c.GL_ARB_instanced_arrays) {
            ARBInstancedArrays.glVertexAttribDivisorARB(attr, 1);
            return true;
        }
        if (c.OpenGL33) {
            GL33.glVertexAttribDivisor(attr, 1);
            return true;
        }
        semInstancias = true;
        return false;
    }

    // ======================================================================
    // DESENHAR
    // ======================================================================

    static long deltasQuadro = Long.MIN_VALUE;
    /**
     * The state and data seen by the last deltas computation, compared by identity to decide
     * whether DELTAS is stale.
     */
    static NatalEstado deltasEstado;
    static NatalDecoDados deltasDados;

    /** Dois floats por zona (decorar, acender), no indice da zona; 1e7 = zona ainda nao alcancada. */
    static final float[] DELTAS = new float[64];

    /** Recalcula DELTAS so quando o quadro calculado, o estado ou os dados mudam. */
    static float[] deltas() {
        // A frame value of 0 never counts as cached, so deltas is recomputed on every call while
        // no frame has been computed.
        long q = NatalQuadro.calculadoNs();
        NatalEstado est = NatalCliente.estado();
        if (q == deltasQuadro && est == deltasEstado && dados == deltasDados && q != 0L) return DELTAS;
        deltasQuadro = q;
        deltasEstado = est;
        deltasDados = dados;
        // Every slot starts at 0, so zones that match no case below keep an offset of 0. With no
        // state or data, the whole array stays zeroed.
        Arrays.fill(DELTAS, 0f);
        if (est == null || dados == null) return DELTAS;
        var g = est.tabela();
        NatalDegrausCalc.Degrau atual = NatalQuadro.degrau;
        // With no current step, id 1 is used, so only groups whose step id is at most 1 are
        // treated as reached.
        int idAtual = atual == null ? 1 : atual.id();
        for (NatalDecoDados.Zona z : dados.zonas.values()) {
            int slot = z.indice();
            // Only slots 0 to 31 fit, because each zone uses two floats in a 64-float array; zone
            // index 5, for example, writes DELTAS[10] and DELTAS[11].
            if (slot < 0 || slot >= 32) continue;
            NatalDegrausCalc.Degrau degrauZona = NatalDegrausCalc.degrauDoGrupo(z.nome(), g);
            // o tablado da arvore segue a propria bandeira; as demais zonas, o degrau do grupo
            boolean dobclimap = "arvore_tablado".equals(z.nome());
            boolean dobzone = dobclimap ? est.arvoreTablado
                    : degrauZona != null && degrauZona.id() <= idAtual;
            // An unreached zone gets 1e7 in its decorate slot and keeps 0 in its light slot.
            if (!dobzone) {
                DELTAS[slot * 2] = 1e7f;
                continue;
            }
            // During the transformation, each offset is the show time for that zone, scaled by
            // NatalCalc.nominal, minus the zone's arrival or light time. An offset is written only
            // when the zone has an entry, and the light offset only when the zone's light value is
            // below 1e8.
            if (NatalQuadro.transformando) {
                Double morto = est.showDecora.get(z.nome());
                Double exito = est.showAcende.get(z.nome());
                if (morto != null)
                    DELTAS[slot * 2] = (float) (NatalCalc.nominal(morto, est.duracaoSegundos) - z.chegada());
                if (exito != null && z.luz() < 1e8)
                    DELTAS[slot * 2 + 1] = (float) (NatalCalc.nominal(exito, est.duracaoSegundos) - z.luz());
            } else if (degrauZona != null && degrauZona.id() == idAtual && NatalQuadro.degrauDesde < 600.0) {
                // zona do degrau atual, ainda animando desde o inicio do degrau
                float d = (float) (NatalQuadro.S - NatalQuadro.degrauDesde - z.chegada());
                // Both the decorate and the light offset use the time since the step began minus
                // the zone's arrival; for example, S=1000, degrauDesde=900 and chegada=40 give 60.
                DELTAS[slot * 2] = d;
                DELTAS[slot * 2 + 1] = d;
            }
        }
        return DELTAS;
    }

    /** Desenho por lotes com recorte; -Ddragonminez.natal.lotes=false desenha tudo de uma vez. */
    static final boolean LOTES =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.natal.lotes", "true"));
    /** Quads por lote no recorte. */
    static final int QUADS_POR_LOTE = 1024;

    /** Lotes de quads com caixa e grupo, para recorte por frusto e alcance. */
    static NatalDecoLotes lotes;
    static final FrustumIntersection FRUSTO = new FrustumIntersection();
    static final Matrix4f PV = new Matrix4f();
    /** Lotes visiveis e quads desenhados no ultimo desenho por lotes. */
    public static int ultimosLotes, ultimosQuads;

    /** Uniforms comuns as pecas e as luzes. */
    static void comum(ShaderInstance r, NatalEstado est) {
        NatalGl.Vista v = NatalGl.V;
        NatalGiro giro = NatalCliente.giro();
        // The view matrix is the camera view after the region rotation; each matrix is set only if
        // the shader exposes that uniform.
        if (r.f_173308_ != null) r.f_173308_.m_5679_(NatalGl.vistaGirada(giro));
        if (r.f_173309_ != null) r.f_173309_.m_5679_(v.proj);
        NatalGl.u(r, "Desloc", NatalGl.f3(giro.relLocal(0, 0, 0, v.cx, v.cy, v.cz)));
        NatalGl.u(r, "S", new float[]{(float) NatalQuadro.S});
        // The clock is wrapped to 3600 seconds before it is converted to float.
        NatalGl.u(r, "Tempo", new float[]{(float) (NatalQuadro.relogio % 3600.0)});
        NatalGl.u(r, "Dia", new float[]{(float) NatalQuadro.dia});
        NatalGl.u(r, "Alcance", ALCANCE);
        // When the shader has no Alcance uniform, the warning is logged at most 4 times in total,
        // shared across both shaders.
        if (r.m_173348_("Alcance") == null && avisos < 4) {
            avisos++;
            NatalGl.LOG.warn("[Natal] {}: uniform Alcance ausente no .json (sem corte por dist\u00e2ncia)",
                    r.m_173365_());
        }
        NatalGl.neblina(r);
    }

    /** Desenha so os lotes visiveis, juntando lotes seguidos numa chamada so. */
    static void desenharLotes(ShaderInstance r, int tipoIdx, int tamIdx) {
        NatalGl.Vista v = NatalGl.V;
        NatalGiro giro = NatalCliente.giro();
        // The frustum is built from projection times rotated view. The batch boxes are in local
        // coordinates, so the same offset used for the Desloc uniform is added to them before
        // testing.
        PV.set(v.proj).mul(NatalGl.vistaGirada(giro));
        FRUSTO.set(PV, false);
        float[] desl = NatalGl.f3(giro.relLocal(0, 0, 0, v.cx, v.cy, v.cz));
        // Distance culling is used only when the fade start is below the maximum range and the
        // shader actually reads Alcance.
        boolean distancia = NatalDeco.ALCANCE[1] > NatalDeco.ALCANCE[0]
                && r.m_173348_("Alcance") != null;
        double dist2out = NatalDeco.ALCANCE[1] + 1.0;
        float[] cx = lotes.caixa;
        int ini = -1, fim = -1, nl = 0, nq = 0;
        for (int i = 0; i < lotes.quantos(); i++) {
            // A batch is skipped when its group is switched off according to DELTAS at time S,
            // even if it lies inside the frustum.
            boolean grupoOff = NatalDecoLotes.grupoDesligado(DELTAS, lotes.grupo[i],
                    NatalQuadro.S);
            boolean vis = !grupoOff
                    && FRUSTO.testAab(cx[i * 6] + desl[0], cx[i * 6 + 1] + desl[1], cx[i * 6 + 2] + desl[2],
                    cx[i * 6 + 3] + desl[0], cx[i * 6 + 4] + desl[1], cx[i * 6 + 5] + desl[2]);
            if (vis && distancia && NatalDecoLotes.distanciaMinima(cx, i, desl[0], desl[1], desl[2]) > dist2out)
                vis = false;
            if (vis) {
                // Consecutive visible batches extend one run [ini, fim) of quads; the run is drawn
                // when an invisible batch ends it.
                if (ini < 0) ini = lotes.ini[i];
                fim = lotes.fim[i];
                nl++;
            } else if (ini >= 0) {
                // Each quad takes 6 indices, so the byte offset is ini*6 times the index size. For
                // example, two visible batches of 1024 quads followed by a hidden one give one
                // draw of 12288 indices at offset 0.
                GL11.glDrawElements(GL11.GL_TRIANGLES, (fim - ini) * 6, tipoIdx, ini * 6L * tamIdx);
                nq += fim - ini;
                ini = -1;
            }
        }
        // A run still open after the loop reaches the last batch and is drawn here.
        if (ini >= 0) {
            GL11.glDrawElements(GL11.GL_TRIANGLES, (fim - ini) * 6, tipoIdx, ini * 6L * tamIdx);
            nq += fim - ini;
        }
        ultimosLotes = nl;
        ultimosQuads = nq;
    }

    static void desenharPecas() {
        ShaderInstance r = NatalGl.DECO;
        NatalEstado est = NatalCliente.estado();
        if (r == null || est == null || !pronto()) return;
        if (!NatalDeco.alcance(est)) return;
        int albedos = NatalGl.tiles();
        int mapas = NatalGl.mapas();
        // Nothing is drawn until the tile texture array exists. The lightmap is switched on only
        // after this check, and the finally block switches it off again.
        if (albedos == 0) return;
        NatalGl.Vista v = NatalGl.V;
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91063_.m_109154_().m_109896_(); // liga o lightmap
        float[] deltas = deltas();
        try {
            comum(r, est);
            float[] sol = NatalQuadro.sol;
            // The sun vector is flipped when its y is negative, so the light direction given to
            // the shader always points upward.
            float s = sol[1] >= 0 ? 1 : -1;
            NatalGiro giro = NatalCliente.giro();
            NatalGl.u(r, "SolDir", NatalGl.f3(giro.vetorParaLocal(sol[0] * s, sol[1] * s, sol[2] * s)));
            NatalGl.u(r, "Neve", new float[]{(float) NatalQuadro.neve});
            NatalGl.u(r, "CamLocal", NatalGl.f3(giro.paraLocal(v.cx, v.cy, v.cz)));
            NatalGl.u(r, "MapasEsc", NatalGl.origemX, NatalGl.origemZ,
                    1f / NatalGl.W, 1f / NatalGl.L);
            r.m_173350_("Sampler2", RenderSystem.getShaderTexture(2));   // lightmap
            r.m_173350_("Mapas", mapas);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515);
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            RenderSystem.disableCull();
            // The shader is applied first, and the Deltas array and the tile array binding are set
            // after that.
            r.m_173363_();
            // 2 floats por zona
            NatalGl.uArr(r, "Deltas", 2, deltas);
            NatalGl.amarrarArray(r, "Sampler0", UNIDADE_TILES, albedos);

            GL30.glBindVertexArray(vao);
            RenderSystem.AutoStorageIndexBuffer seq = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
            // The shared sequential quad index buffer is made large enough for nQuads*6 indices,
            // and its index type and size are read for the draw calls.
            seq.m_221946_(nQuads * 6);
            int tipo = seq.m_157483_().f_166923_;
            int tam = seq.m_157483_().f_166924_;
            if (lotes != null && LOTES) {
                desenharLotes(r, tipo, tam);
            } else {
                // Without batches, or with lotes=false, every quad is drawn in a single call
                // without culling.
                GL11.glDrawElements(GL11.GL_TRIANGLES, nQuads * 6, tipo, 0L);
            }
            r.m_173362_();
            // The opaque light pass is drawn right after the pieces, reusing the same deltas.
            luzes(est, deltas, 0);
        } finally {
            // Cleanup runs even if a draw throws: the tile unit is released, the vertex array is
            // unbound, culling is re-enabled, the depth mask is restored and the lightmap is
            // switched off.
            NatalGl.soltarArray(UNIDADE_TILES);
            VertexBuffer.m_85931_();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            mc.f_91063_.m_109154_().m_109891_();
        }
    }

    /** Passe aditivo das luzes (halos). */
    static void desenharHalos() {
        NatalEstado est = NatalCliente.estado();
        // This checks vao instead of calling pronto, so the halo pass never starts or polls the
        // load; it draws only after the pieces have been uploaded.
        if (NatalGl.LUZ == null || est == null || vao == 0) return;
        if (!NatalDeco.alcance(est)) return;
        try {
            luzes(est, deltas(), 1);
        } finally {
            VertexBuffer.m_85931_();
            RenderSystem.depthMask(true);
        }
    }

    /** Luzes instanciadas: passe 0 opaco, passe 1 aditivo. */
    static void luzes(NatalEstado est, float[] deltas, int passe) {
        ShaderInstance l = NatalGl.LUZ;
        // Lights are skipped when there are none or when no attribute divisor was available during
        // the upload.
        if (l == null || nLuzes <= 0 || semInstancias) return;
        NatalGl.Vista v = NatalGl.V;
        comum(l, est);
        NatalGiro giro = NatalCliente.giro();
        NatalGl.u(l, "Direita", NatalGl.f3(giro.vetorParaLocal(v.direita.x, v.direita.y, v.direita.z)));
        NatalGl.u(l, "Cima", NatalGl.f3(giro.vetorParaLocal(v.cima.x, v.cima.y, v.cima.z)));
        NatalGl.u(l, "Passe", new float[]{passe});
        NatalGl.u(l, "PixelK", new float[]{v.pixelK});
        // luz ambiente pelo escurecimento do ceu; a noite puxa para o azul
        Minecraft mc = Minecraft.m_91087_();
        // Brightness b gives halo=0.95b+0.05 and realce=b+0.35(1-b). At b=0 this yields LuzAmb
        // (0.0175, 0.0175, 0.05), a blue tint; at b=1 it yields (1, 1, 1).
        double brilho = mc.f_91073_ == null ? 1.0 : mc.f_91073_.m_104805_(1f);
        double halo = brilho * 0.95 + 0.05;
        double realce = brilho + (1.0 - brilho) * 0.35;
        NatalGl.u(l, "LuzAmb", (float) Math.min(1.0, realce * halo), (float) Math.min(1.0, realce * halo),
                (float) Math.min(1.0, halo));
        NatalGl.u(l, "Calafrio", NatalQuadro.calafrio);
        RenderSystem.enableDepthTest();
        // Lights never write depth in either pass, but they are still depth-tested against the
        // pieces.
        RenderSystem.depthMask(false);
        if (passe == 1) {
            ChampionsBlend.prime(() -> l);
            RenderSystem.enableBlend();
            // The halo pass adds source to destination with weights ONE, ONE, so overlapping halos
            // brighten one another.
            RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);
        } else {
            RenderSystem.disableBlend();
        }
        l.m_173363_();
        NatalGl.uArr(l, "Deltas", 2, deltas);
        GL30.glBindVertexArray(vaoL);
        // 1 draw, 1 instancia por luz
        GL31.glDrawArraysInstanced(GL11.GL_TRIANGLE_STRIP, 0, 4, nLuzes);
        l.m_173362_();
        VertexBuffer.m_85931_();
    }

}
