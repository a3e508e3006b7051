/*
 * Draws an offset copy of a player's model as an outline shell. envolver decides for each player
 * render whether to capture. If so, it claims a Lote from a fixed pool of MAX and returns a Fonte
 * that hands out Copia consumers for accepted render types. Each Copia forwards every call
 * unchanged and feeds finished vertices to its Lote, which groups them in fours, thickens each
 * quad with noise and stores coloured vertices. terminar closes the Lote and either queues it for
 * the shader-pack pass or leaves it for aoEstagio to draw after entities; the pool resets at each
 * render tick start.
 */
package com.dragonminez.champions.combat.furia.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaFuria;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/**
 * CASCA do traço da Fúria: captura os quads do jogador, engrossa cada um e redesenha
 * a malha deslocada como contorno. Este renderizador guarda o estado dela: pool, captura, draw, portão.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FuriaCasca {

    /**
     * Upper bound on players captured in one frame; envolver refuses further players once usados
     * reaches it.
     */
    static final int MAX = 8;
    static final float EMPURRA = 0.35F;
    /**
     * Minimum pixels-per-block from ppb below which envolver skips the shell entirely.
     */
    static final float PPB_MINIMO = 3.0F;

    private FuriaCasca() {
    }

    /**
     * Lote objects are created lazily and kept across frames, so their arrays and sets are reused
     * rather than reallocated.
     */
    private static final Lote[] POOL = new Lote[MAX];
    /**
     * Number of pool slots claimed this frame; reset to zero by aoComecarQuadro.
     */
    private static int usados;
    /**
     * Set once by desligar and never cleared, turning envolver and aoEstagio into no-ops for the
     * rest of the session.
     */
    private static boolean falhou;

    /**
     * Capture state for one player in one frame: raw quad input, derived shell vertices and the
     * matrices needed to draw them later.
     */
    static final class Lote {
        AbstractClientPlayer jogador;
        /**
         * Seven floats per output vertex (x, y, z, r, g, b, alpha); the initial size holds 4096
         * vertices and escrever doubles it on demand.
         */
        float[] dados = new float[32 * 7 * 128];
        /**
         * Count of floats written, not vertices; desenhar divides it by 7.
         */
        int tamanho;
        /** matrizes capturadas no começo do lote. */
        final Matrix4f mv = new Matrix4f();
        final Matrix4f proj = new Matrix4f();
        final Matrix4f inv = new Matrix4f();
        /** direção "para baixo" no sistema móvel — gotas escorrem pra ela. */
        final Vector3f baixo = new Vector3f();
        /**
         * Keys of quads already turned into shell, so coincident faces from overlapping layers are
         * only thickened once per capture.
         */
        final LongOpenHashSet vistos = new LongOpenHashSet();

        /**
         * Filled by FuriaTraco.valores; quad reads index 0 as overall strength, 1 as reveal, 2 and
         * 4 as heat and 3 as drip amount.
         */
        final float[] valores = new float[8];
        /**
         * Corners of the quad being assembled, three floats each, with matching entries in
         * normais.
         */
        final float[] pontos = new float[12];
        final float[] normais = new float[12];
        /**
         * Position of the next incoming vertex inside the current quad, 0 to 3.
         */
        int indice;
        boolean aberto;
        boolean pronto;
        /** deslocamento base da casca em unidades do modelo. */
        float deltaTinta;
        float tempo;
        float semente;
        /** consumidor real → cópia que o escuta. */
        final Map<VertexConsumer, Copia> copias = new IdentityHashMap<>();

        /**
         * Must run before any vertex arrives: it clears the previous frame's data and snapshots
         * the matrices current at the start of the player render, which desenhar reuses later.
         */
        void comecar(AbstractClientPlayer j, PoseStack pose, float ppb, float agora) {
            jogador = j;
            tamanho = 0;
            indice = 0;
            vistos.clear();
            copias.clear();
            mv.set(RenderSystem.getModelViewMatrix());
            proj.set(RenderSystem.getProjectionMatrix());
            // The inverse pose matrix lets local() map incoming positions back into the model's
            // own space, so noise patterns follow the body instead of the camera.
            inv.set(pose.m_85850_().m_252922_()).invert();
            // World down (0,-1,0) is carried through the pose matrix as a direction, giving drips
            // a downward vector in the same space as the captured points.
            baixo.set(0, -1, 0);
            pose.m_85850_().m_252922_().transformDirection(baixo);
            FuriaTraco.valores(j.m_19879_(), agora, valores);
            float esp = FuriaTraco.espessura(ppb);
            // engrossa conforme o calor da tinta.
            float k1 = (1 + 0.45F * valores[4]) * (1 + 1.2F * valores[2]);
            // Divides a thickness by pixels-per-block to get model units; for example esp 2, ppb
            // 40 and both heat values 0 give k1 1 and 2 * 0.85 / 40 = 0.0425.
            deltaTinta = esp * 0.85F / ppb * k1;
            tempo = agora / 20F;
            // Fractional part of the entity id times the golden ratio, scaled by 31, gives each
            // player a different noise offset; id 1 gives about 0.618 * 31 ≈ 19.16.
            semente = (float) ((j.m_19879_() * 0.6180339887) % 1.0) * 31F;
            aberto = true;
            pronto = false;
        }

        /**
         * One Copia per underlying consumer, found by identity, so repeated buffer requests for
         * the same type keep feeding the same Copia.
         */
        VertexConsumer copia(VertexConsumer base) {
            Copia c = copias.get(base);
            if (c == null) copias.put(base, c = new Copia(base, this));
            return c;
        }

        /**
         * Vertices arriving while the Lote is closed are dropped; every fourth accepted vertex
         * completes a quad and resets indice.
         */
        void vertice(float x, float y, float z, float nx, float ny, float nz) {
            if (!aberto) return;
            int i = indice * 3;
            pontos[i] = x;
            pontos[i + 1] = y;
            pontos[i + 2] = z;
            normais[i] = nx;
            normais[i + 1] = ny;
            normais[i + 2] = nz;
            if (++indice == 4) {
                indice = 0;
                quad();
            }
        }

        /** processa um quad completo: descarta repetidos, engrossa e grava os vértices. */
        private void quad() {
            // normal pelo produto vetorial de duas arestas; quad degenerado é descartado.
            float e1x = pontos[3] - pontos[0], e1y = pontos[4] - pontos[1], e1z = pontos[5] - pontos[2];
            float e2x = pontos[9] - pontos[0], e2y = pontos[10] - pontos[1], e2z = pontos[11] - pontos[2];
            float cx = e1y * e2z - e1z * e2y;
            float cy = e1z * e2x - e1x * e2z;
            float cz = e1x * e2y - e1y * e2x;
            float area = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
            // The cross-product length is twice a triangle's area, so near-zero values mark
            // degenerate quads with no usable normal.
            if (area < 1.0e-7F) return;
            float mx = (pontos[0] + pontos[3] + pontos[6] + pontos[9]) * 0.25F;
            float my = (pontos[1] + pontos[4] + pontos[7] + pontos[10]) * 0.25F;
            float mz = (pontos[2] + pontos[5] + pontos[8] + pontos[11]) * 0.25F;
            cx /= area;
            cy /= area;
            cz /= area;
            // Orients the face normal to agree with the first vertex's supplied normal, so the
            // shell always grows outward regardless of winding.
            if (cx * normais[0] + cy * normais[1] + cz * normais[2] < 0) {
                cx = -cx;
                cy = -cy;
                cz = -cz;
            }
            // Packs the centroid snapped to 1/48 unit into three 20-bit fields plus the normal's
            // sign octant in the top bits; for example a centroid x of 0.5 becomes 24.
            long chave = (Math.round(mx * 48) & 0xFFFFFL)
                    | ((Math.round(my * 48) & 0xFFFFFL) << 20)
                    | ((Math.round(mz * 48) & 0xFFFFFL) << 40)
                    | (((cx > 0 ? 1L : 0) | (cy > 0 ? 2L : 0) | (cz > 0 ? 4L : 0)) << 60);
            if (!vistos.add(chave)) return;
            // The quad counts as flat only if all four vertex normals are within a dot product of
            // 0.98 of the first one.
            boolean plano = true;
            for (int i = 1; i < 4 && plano; i++) {
                plano = normais[i * 3] * normais[0] + normais[i * 3 + 1] * normais[1] + normais[i * 3 + 2] * normais[2] > 0.98F;
            }
            float l1 = (float) Math.sqrt(e1x * e1x + e1y * e1y + e1z * e1z);
            float l2 = (float) Math.sqrt(e2x * e2x + e2y * e2y + e2z * e2z);
            // Both edges must have length before being normalised, since they become in-plane push
            // directions below.
            if (l1 < 1.0e-6F || l2 < 1.0e-6F) return;
            e1x /= l1;
            e1y /= l1;
            e1z /= l1;
            e2x /= l2;
            e2y /= l2;
            e2z /= l2;

            // abaixo de 1, a casca só aparece em pedaços escolhidos pelo ruído.
            float acende = valores[1];
            float pedaco = 1F;
            if (acende < 0.999F) {
                Vector4f lc = local(mx, my, mz);
                float r = ruido(lc.x * 2.3F + semente, lc.y * 2.3F, lc.z * 2.3F + tempo * 0.35F);
                // limiar falls from 0.62 to 0 as acende rises; at acende 0.5 it is 0.31, so quads
                // with noise below 0.19 vanish and above 0.43 show fully.
                float limiar = 0.62F - 0.62F * acende;
                pedaco = suave(limiar - 0.12F, limiar + 0.12F, r);
                if (pedaco <= 0.01F) return;
            }
            float escorre = valores[3];
            // Drip amount thins the shell: at escorre 0.55 or less the factor is 1, at 0.775 it is
            // 0.5, and at 1 the quad is dropped.
            float fino = (1F - suave(0.55F, 1F, escorre)) * pedaco * valores[0];
            if (fino <= 0.01F) return;
            // Heat used only for colour, capped at 1.
            float quente = Math.min(1F, 0.55F * valores[4] + 0.35F * valores[2]);
            float d0 = deltaTinta * fino;
            for (int vert = 0; vert < 4; vert++) {
                float px = pontos[vert * 3], py = pontos[vert * 3 + 1], pz = pontos[vert * 3 + 2];
                Vector4f lc = local(px, py, pz);
                // a espessura ferve com ruído no tempo.
                float ferve = 0.72F + 0.56F * ruido(lc.x * 3.1F + semente, lc.y * 3.1F, lc.z * 3.1F + tempo * 1.9F * velocidade());
                // Since ruido stays in [0, 1), ferve keeps the offset between 0.72 and 1.28 times
                // d0.
                float d = d0 * ferve;
                float ox, oy, oz;
                if (plano) {
                    // quad plano: empurra pela normal e para fora pelos cantos.
                    float su = Math.signum((px - mx) * e1x + (py - my) * e1y + (pz - mz) * e1z);
                    float sv = Math.signum((px - mx) * e2x + (py - my) * e2y + (pz - mz) * e2z);
                    // Adding the in-plane corner signs pushes each corner outward along both edges
                    // as well, so neighbouring flat quads overlap at their seams instead of
                    // leaving gaps.
                    ox = d * (cx + su * e1x + sv * e2x);
                    oy = d * (cy + su * e1y + sv * e2y);
                    oz = d * (cz + su * e1z + sv * e2z);
                } else {
                    // Curved quads use each vertex's own normal, keeping shared corners of
                    // neighbouring faces together.
                    ox = d * normais[vert * 3];
                    oy = d * normais[vert * 3 + 1];
                    oz = d * normais[vert * 3 + 2];
                }
                if (escorre > 0.001F) {
                    // algumas gotas escorrem pra baixo, escolhidas pelo ruído em coordenadas locais.
                    float col = ruido(lc.x * 9.0F + semente, 3.7F, lc.z * 9.0F);
                    // Noise sampled on x and z only, with y fixed, makes vertical streaks; escorre
                    // 1 and col 0.5 give a drop of 0.08 units.
                    float desce = escorre * 0.32F * col * col;
                    ox += baixo.x * desce;
                    oy += baixo.y * desce;
                    oz += baixo.z * desce;
                }
                float br = ruido(lc.x * 7.0F + semente, lc.y * 7.0F + 40F, lc.z * 7.0F + tempo * 1.4F);
                // brilho never exceeds 0.45, so the colour stays at most 45% of the way from TINTA
                // to FIO.
                float brilho = quente * (0.6F + 0.4F * br) * 0.45F;
                float r = FuriaTraco.TINTA[0] + (FuriaTraco.FIO[0] - FuriaTraco.TINTA[0]) * brilho;
                float g = FuriaTraco.TINTA[1] + (FuriaTraco.FIO[1] - FuriaTraco.TINTA[1]) * brilho;
                float b = FuriaTraco.TINTA[2] + (FuriaTraco.FIO[2] - FuriaTraco.TINTA[2]) * brilho;
                escrever(px + ox, py + oy, pz + oz, r, g, b);
            }
        }

        /**
         * Shared scratch vector: each local() call overwrites the previous result, so a caller
         * must finish reading it before calling again.
         */
        private final Vector4f lc = new Vector4f();

        private Vector4f local(float x, float y, float z) {
            return inv.transform(lc.set(x, y, z, 1));
        }

        private void escrever(float x, float y, float z, float r, float g, float b) {
            // afasta o ponto da origem para não brigar no z com a superfície original.
            float comprimento = (float) Math.sqrt(x * x + y * y + z * z);
            if (comprimento > 0.001F) {
                // Pushes the point 0.35 units further along its own direction from the origin; a
                // point 5 units away ends 5.35 away.
                float escala = 1 + 0.35F / comprimento;
                x *= escala;
                y *= escala;
                z *= escala;
            }
            // When the array is full it doubles, up to 32 * 7 * 4096 floats; once that size is
            // reached, further vertices are discarded.
            if (tamanho + 7 > dados.length) {
                if (dados.length >= 32 * 7 * 4096) return;
                dados = Arrays.copyOf(dados, dados.length * 2);
            }
            dados[tamanho++] = x;
            dados[tamanho++] = y;
            dados[tamanho++] = z;
            dados[tamanho++] = r;
            dados[tamanho++] = g;
            dados[tamanho++] = b;
            dados[tamanho++] = 1;
        }
    }

    /**
     * Envolve o MultiBufferSource da camada Champions. Devolve um Fonte quando a casca deve ser
     * capturada neste render; caso contrário devolve os buffers originais.
     */
    public static MultiBufferSource envolver(AbstractClientPlayer jogador, MultiBufferSource buffers,
                                             MultiBufferSource cru, PoseStack pose, float partial,
                                             boolean filtrado) {
        // Every early return hands back the original buffers, so the model still renders normally
        // when no shell is captured.
        try {
            if (falhou || jogador == null || buffers == null) return buffers;
            if (filtrado) return buffers;
            if (IrisCompat.isRenderingShadowPass() || PortraitRenderContext.active()) return buffers;
            // An orthographic projection has m33 equal to 1, a perspective one 0, so this skips
            // orthographic renders.
            if (Math.abs(RenderSystem.getProjectionMatrix().m33() - 1F) < 1.0e-4F) return buffers;
            if (jogador.m_5833_() || jogador.m_20145_()) return buffers;
            if (FuriaTraco.primeiraPessoaLocal(jogador)) return buffers;
            float agora = FuriaTraco.agora();
            if (!FuriaTraco.visivel(jogador.m_19879_(), agora)) return buffers;
            // se a máscara da silhueta foi escolhida para este jogador, a casca fica de fora.
            if (AuraSilhuetaFuria.decidir(jogador, partial)) {
                FuriaTraco.diagCasca = "mascara-escolhida";
                return buffers;
            }
            if (usados >= MAX) {
                FuriaTraco.diagCasca = "max";
                return buffers;
            }
            // At most one Lote per player per frame; a second render of the same player in that
            // frame is not captured again.
            for (int i = 0; i < usados; i++) {
                if (POOL[i] != null && POOL[i].jogador == jogador) return buffers;
            }
            float ppb = ppb(jogador, partial);
            // The cap piece needs enough projected size to produce useful silhouette vertices.
            if (ppb < PPB_MINIMO) {
                FuriaTraco.diagCasca = "longe";
                return buffers;
            }
            FuriaTraco.diagCasca = "casca ppb=" + Math.round(ppb);
            // Claims the next slot, creating its Lote only on first use.
            Lote l = POOL[usados];
            if (l == null) POOL[usados] = l = new Lote();
            usados++;
            l.comecar(jogador, pose, ppb, agora);
            return new Fonte(buffers, l);
        } catch (RuntimeException | LinkageError erro) {
            // Any failure in gating or setup switches the shell off for the session and falls back
            // to normal rendering.
            desligar(erro);
            return buffers;
        }
    }

    /** chamado quando o render do jogador terminou. */
    public static void terminar(AbstractClientPlayer jogador) {
        // Searches newest first for the still-open Lote of this player, then closes it; a player
        // with no open Lote is ignored.
        for (int i = usados - 1; i >= 0; i--) {
            Lote l = POOL[i];
            if (l != null && l.aberto && l.jogador == jogador) {
                l.aberto = false;
                // An empty capture is never marked ready, so nothing is drawn for it.
                l.pronto = l.tamanho > 0;
                // With a shader pack active, drawing is handed to ShaderPackEffectPass and pronto
                // is cleared so aoEstagio does not draw the same Lote again.
                if (l.pronto && IrisCompat.isShaderPackInUse()) {
                    Lote alvo = l;
                    ShaderPackEffectPass.submit(alvo, false, () -> desenhar(alvo));
                    l.pronto = false;
                }
                return;
            }
        }
    }

    /** pixels-por-bloco no centro do jogador. */
    static float ppb(AbstractClientPlayer jogador, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        // Distance from camera to half of m_20206_ above the interpolated position, floored at
        // 0.05 to avoid dividing by zero.
        double d = Math.max(0.05, jogador.m_20318_(partial).m_82520_(0.0, jogador.m_20206_() * 0.5, 0.0).m_82554_(cam));
        float m11 = Math.abs(RenderSystem.getProjectionMatrix().m11());
        int h = mc.m_91385_() != null ? mc.m_91385_().f_83916_ : mc.m_91268_().m_85442_();
        // Half the screen height times m11 over distance; a 1080-pixel height, m11 of 1 and
        // distance 10 give 54 pixels per block.
        return (float) (h * 0.5 * m11 / d);
    }

    /**
     * PORTÃO: só captura tipos em QUADS com o formato de entidade, fora da captura suspensa,
     * e cujo nome passa pelo filtro de {@link #aceitaNome(String)}.
     */
    static boolean aceita(RenderType tipo) {
        // Only QUADS in the expected vertex format are captured, since Lote assumes four vertices
        // per face.
        if (tipo == null || tipo.m_173186_() != VertexFormat.Mode.QUADS || tipo.m_110508_() != DefaultVertexFormat.f_85812_) {
            return false;
        }
        // Checked before the cache on every call, so a suspended capture is not stored as a
        // rejection.
        if (AuraSilhuetaApi.capturaSuspensa()) return false;
        Boolean b = ACEITOS.get(tipo);
        if (b == null) {
            // esvazia o cache quando crescer demais.
            if (ACEITOS.size() > 512) ACEITOS.clear();
            b = aceitaNome(tipo.toString());
            ACEITOS.put(tipo, b);
        }
        return b;
    }

    /** Filtra pelo nome do RenderType: olhos, emissivos, energia, brilhos, auras e texto ficam de fora. */
    public static boolean aceitaNome(String s) {
        String nome = s;
        // Keeps only the text between the first '[' and the following ':', so
        // "RenderType[entity_cutout:...]" is tested as "entity_cutout"; without that pattern the
        // whole string is tested.
        int i = nome.indexOf('[');
        int j = nome.indexOf(':');
        if (i >= 0 && j > i) nome = nome.substring(i + 1, j);
        nome = nome.toLowerCase(Locale.ROOT);
        if (nome.contains("eyes") || nome.contains("emissive") || nome.contains("energy")
                || nome.contains("lightning") || nome.contains("glint") || nome.contains("beam")
                // cascos de energia das auras
                || nome.contains("aura") || nome.startsWith("text")) {
            return false;
        }
        return true;
    }

    /**
     * Per-type results of aceitaNome, keyed by identity; aceita empties it once it exceeds 512
     * entries.
     */
    private static final Map<RenderType, Boolean> ACEITOS = new IdentityHashMap<>();

    static final class Fonte implements MultiBufferSource {
        final MultiBufferSource delegado;
        final Lote lote;

        Fonte(MultiBufferSource delegado, Lote lote) {
            this.delegado = delegado;
            this.lote = lote;
        }

        @Override
        public VertexConsumer m_6299_(RenderType tipo) {
            VertexConsumer base = delegado.m_6299_(tipo);
            // Wraps a consumer only while the Lote is still capturing and the type passes the
            // gate; others go straight to the original.
            if (lote.aberto && FuriaCasca.aceita(tipo)) return lote.copia(base);
            return base;
        }
    }

    /** escuta o que o modelo escreveu, grava idêntico, e guarda as posições pra casca. */
    static final class Copia implements VertexConsumer {
        final VertexConsumer base;
        final Lote lote;
        /**
         * ny starts at 1 so a vertex that never received a normal is treated as facing up.
         */
        float x, y, z, nx, ny = 1, nz;

        Copia(VertexConsumer base, Lote lote) {
            this.base = base;
            this.lote = lote;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            base.m_5483_(x, y, z);
            this.x = (float) x;
            this.y = (float) y;
            this.z = (float) z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            base.m_6122_(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            base.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            base.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            base.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            base.m_5601_(x, y, z);
            nx = x;
            ny = y;
            nz = z;
            return this;
        }

        @Override
        public void m_5752_() {
            // The last recorded position and normal are handed to the Lote only when the vertex is
            // finished.
            base.m_5752_();
            lote.vertice(x, y, z, nx, ny, nz);
        }

        @Override
        public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                            int overlay, int light, float nx, float ny, float nz) {
            // This call carries position and normal together, so it feeds the Lote directly
            // without using the stored fields.
            base.m_5954_(x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz);
            lote.vertice(x, y, z, nx, ny, nz);
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            // Calls that carry no geometry are only forwarded.
            base.m_7404_(r, g, b, a);
        }

        @Override
        public void m_141991_() {
            base.m_141991_();
        }
    }

    /** no começo do quadro o pool zera. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void aoComecarQuadro(TickEvent.RenderTickEvent event) {
        // Runs at highest priority on the START phase so the pool is empty before any player
        // render of the new frame.
        if (event.phase != TickEvent.Phase.START) return;
        // Clears the flags and player reference of every claimed Lote, so envolver's duplicate
        // check and terminar ignore last frame's state.
        for (int i = 0; i < usados; i++) if (POOL[i] != null) {
            POOL[i].pronto = false;
            POOL[i].aberto = false;
            POOL[i].jogador = null;
        }
        usados = 0;
    }

    @SubscribeEvent
    public static void aoEstagio(RenderLevelStageEvent event) {
        // Draws only in the AFTER_ENTITIES stage, when something was captured and the shell has
        // not been disabled.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || usados == 0 || falhou) return;
        // sombra fica de fora.
        if (IrisCompat.isRenderingShadowPass()) {
            return;
        }
        try {
            for (int i = 0; i < usados; i++) {
                Lote l = POOL[i];
                if (l != null && l.pronto) {
                    desenhar(l);
                    // Clearing pronto after drawing keeps a Lote from being drawn twice in the
                    // same frame.
                    l.pronto = false;
                }
            }
        } catch (RuntimeException | LinkageError erro) {
            desligar(erro);
        }
    }

    static void desenhar(Lote l) {
        // Records the frame and vertex count for diagnostics before drawing.
        if (l.tamanho <= 0) return;
        FuriaTraco.cascaQuadro = FuriaTraco.quadro();
        FuriaTraco.cascaVertices = l.tamanho / 7;
        // Without a shader instance nothing is drawn and the Lote's data is left as it was.
        ShaderInstance s = GameRenderer.m_172811_();
        if (s == null) return;
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float[] v = l.dados;
        // Rebuilds the buffer from the seven-float records; a trailing partial record is skipped
        // by the loop bound.
        for (int i = 0; i + 7 <= l.tamanho; i += 7) {
            bb.m_5483_(v[i], v[i + 1], v[i + 2]).m_85950_(v[i + 3], v[i + 4], v[i + 5], v[i + 6]).m_5752_();
        }
        BufferBuilder.RenderedBuffer rb = bb.m_231175_();
        // Uses the matrices captured in comecar, because the stored points are in the space that
        // was current during the player render, not at this stage.
        s.m_173356_("ModelViewMat").m_5679_(l.mv);
        s.m_173356_("ProjMat").m_5679_(l.proj);
        s.m_173356_("ColorModulator").m_5805_(1F, 1F, 1F, 1F);
        // Drawn opaque with depth test and depth writes, so the original body, being closer, hides
        // the shell everywhere except at its edges.
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        // casca invertida: descarta as faces da frente, só o lado de dentro aparece como contorno.
        RenderSystem.enableCull();
        // Culling front faces leaves the inner back faces of the inflated shell visible behind the
        // silhouette.
        GL11.glCullFace(GL11.GL_FRONT);
        try {
            s.m_173363_();
            BufferUploader.m_231209_(rb);
            s.m_173362_();
        } finally {
            // Restored in finally so later rendering culls normally even if the draw throws.
            GL11.glCullFace(GL11.GL_BACK);
        }
    }

    /**
     * Halves the boiling speed of the thickness noise when FuriaTraco.reduzido() is true.
     */
    static float velocidade() {
        return FuriaTraco.reduzido() ? 0.5F : 1F;
    }

    private static void desligar(Throwable erro) {
        // Logs only the first failure; later calls just keep falhou set.
        if (!falhou) LogUtil.error(Env.CLIENT, "Fúria: a casca do traço desligou na sessão: {}", erro.toString());
        falhou = true;
    }

    // -- ruído de valor 3D ---------------------------------

    static float h31(float x, float y, float z) {
        // Hashes three floats into a value in [0, 1) by mixing their fractional parts.
        x = fract(x * 0.1031F);
        y = fract(y * 0.1031F);
        z = fract(z * 0.1031F);
        float d = x * (z + 31.32F) + y * (y + 31.32F) + z * (x + 31.32F);
        x += d;
        y += d;
        z += d;
        return fract((x + y) * z);
    }

    /**
     * Value noise: hashes the eight corners of the unit cell and blends them trilinearly; at an
     * integer point it returns that corner's hash, and results stay in [0, 1).
     */
    static float ruido(float x, float y, float z) {
        float ix = (float) Math.floor(x), iy = (float) Math.floor(y), iz = (float) Math.floor(z);
        float fx = x - ix, fy = y - iy, fz = z - iz;
        // Smoothstep weights f²(3 - 2f) give zero slope at cell borders, so the noise has no
        // visible creases.
        float ux = fx * fx * (3 - 2 * fx), uy = fy * fy * (3 - 2 * fy), uz = fz * fz * (3 - 2 * fz);
        float h000 = h31(ix, iy, iz), h100 = h31(ix + 1, iy, iz);
        float h010 = h31(ix, iy + 1, iz), h110 = h31(ix + 1, iy + 1, iz);
        float h001 = h31(ix, iy, iz + 1), h101 = h31(ix + 1, iy, iz + 1);
        float h011 = h31(ix, iy + 1, iz + 1), h111 = h31(ix + 1, iy + 1, iz + 1);
        float x1 = h000 + (h100 - h000) * ux, x2 = h010 + (h110 - h010) * ux;
        float x3 = h001 + (h101 - h001) * ux, x4 = h011 + (h111 - h011) * ux;
        float y1 = x1 + (x2 - x1) * uy, y2 = x3 + (x4 - x3) * uy;
        return y1 + (y2 - y1) * uz;
    }

    /**
     * Fractional part, always in [0, 1), including for negative input.
     */
    static float fract(float v) { return v - (float) Math.floor(v); }

    /** smoothstep. */
    static float suave(float inicio, float fim, float x) {
        // Clamps the normalised position to [0, 1] before the cubic; for example inicio 0, fim 1
        // and x 0.5 return 0.5.
        float t = Math.max(0F, Math.min(1F, (x - inicio) / (fim - inicio)));
        return t * t * (3 - 2 * t);
    }
}
