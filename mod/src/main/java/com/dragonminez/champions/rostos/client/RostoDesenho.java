/*
 * Redraws a character's eye, extra and mouth overlay layers onto a face plane measured from the
 * model itself, so the caller does not draw them flat. For each render, inicio resets the shared
 * static state and decides whether layers go to CamadasDesenho, are handled here, or are left to
 * the caller; camada is then called once per layer in draw order, and fim restores the global iris
 * scale. To place a layer, plano re-renders the head or a named bone into Captura, which records
 * the vertices and picks one quad. From that quad it derives an affine UV-to-entity-space plane,
 * cached until the next inicio. RostoGeometria emits quads in texture pixels through the single
 * shared Emissor, which maps them onto that plane, with each layer pushed slightly further along
 * the normal by the degrau counter. All of this state is static, so one inicio, camada…, fim
 * sequence must run at a time.
 */
package com.dragonminez.champions.rostos.client;

import com.dragonminez.champions.rostos.RostoAnalise;
import com.dragonminez.champions.rostos.RostoCatalogo;
import com.dragonminez.champions.rostos.RostoGeometria;
import com.dragonminez.champions.rostos.RostoPose;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.util.ModRenderTypes;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.slf4j.LoggerFactory;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * Desenho dos overlays de rosto no rig GeckoLib: cada camada de olho, extra
 * ou boca é redesenhada sobre o plano capturado da cabeça (ou do osso
 * indicado), com as coordenadas remapeadas às da textura.
 *
 * <p>Quando a camada não é tratada aqui, {@code camada} devolve
 * {@code false} e o chamador desenha a camada do jeito upstream.
 */
public final class RostoDesenho {
    /**
     * Light value Emissor uses for glow passes (pico) in place of the light captured from the
     * quad.
     */
    private static final int LUZ_CHEIA = 15728880;

    private RostoDesenho() {}

    /**
     * Set only by inicio when a pose is found; cleared by fim or after a failure inside camada.
     */
    private static boolean ativo;
    /**
     * When true, every layer goes to CamadasDesenho and the rest of this class is bypassed.
     */
    private static boolean camadas;
    private static RostoPose pose;
    /**
     * pele is a copy of the skin color from inicio, used to tint the skin part of catalog mouths.
     * degrau counts the layers drawn since inicio and sets each layer's depth. atual is the eye
     * set of the last handled eye layer, which later extra layers reuse.
     */
    private static final float[] pele = new float[3]; private static int degrau; private static RostoTexturas.Conjunto atual;
    /**
     * principalFeito records that a role-0 eye layer was already drawn as main; bocaFeita records
     * that the catalog mouths were drawn once in this render.
     */
    private static boolean principalFeito, bocaFeita;
    /**
     * Cached planes: CABECA for the head, OSSO for the bone named in ossoCapturado; both are
     * invalidated by inicio and fim.
     */
    private static final Plano CABECA = new Plano();
    private static final Plano OSSO = new Plano();
    private static String ossoCapturado; private static final Captura CAPTURA = new Captura();
    private static final Emissor EMISSOR = new Emissor();
    /**
     * Depth step per layer, in units of plano.rosto; the third layer drawn gets z = 3 × 4e-4 =
     * 1.2e-3 before any per-quad offset.
     */
    private static final float DEGRAU = 4.0e-4f;

    /**
     * All per-render state is reset first, so nothing from a previous entity leaks even when this
     * render falls back. CamadasDesenho gets first refusal; if it accepts, this class only
     * forwards layers. Otherwise handling needs a non-null entity, temAlex false,
     * RostoConfig.rigAntigo() and a pose for this partial tick. corPele must hold at least three
     * components.
     */
    public static void inicio(Entity entity, float[] corPele, float parcial, boolean temAlex) {
        ativo = false; atual = null; bocaFeita = principalFeito = false; degrau = 0;
        ossoCapturado = null; CABECA.valido = false; OSSO.valido = false;
        camadas = false;
        if (CamadasDesenho.inicio(entity, corPele, parcial, temAlex)) { camadas = true; return; }
        if (entity == null || temAlex || !RostoConfig.rigAntigo()) return;
        pose = RostoCliente.pose(entity, parcial);
        if (pose == null) return;
        pele[0] = corPele[0]; pele[1] = corPele[1]; pele[2] = corPele[2];
        ativo = true;
    }

    /** Em projeção ortográfica ({@code m23 == 0}, GUI) a íris é ampliada
     *  para ocupar ao menos ~3 px de tela, no máximo 3x; íris maiores
     *  mantêm o tamanho da textura. */
    private static float escalaIrisTela(RostoTexturas.Conjunto c, Plano p) {
        // Returns 1 unless PUPILA_ACOMPANHA is on, the projection's m23 is zero and the analysed
        // width is positive. Example: irisR 2, w 64, plane width 0.5 and scale 2 give pxIris
        // 0.0625, so 3/max(0.5, 0.0625) = 6, capped to 3. A pxIris of 1.5 gives 2.
        if ((!RostoGeometria.PUPILA_ACOMPANHA) || RenderSystem.getProjectionMatrix().m23() != 0.0f
                || c.analise.w <= 0) return 1.0f;
        float irisR = Math.max(c.analise.lados[0].irisR, c.analise.lados[1].irisR);
        // The negated comparison also rejects NaN.
        if (!(irisR > 0)) return 1.0f;
        double escalaGui = Minecraft.m_91087_().m_91268_().m_85449_();
        float pxIris = (float) (2f * irisR / c.analise.w * p.largura * escalaGui);
        return (pxIris >= 3f) ? 1f : Math.min(3f, 3f / Math.max(0.5f, pxIris));
    }

    /**
     * ESCALA_IRIS_TELA is static in RostoGeometria and is set by each eye layer, so it is put back
     * to 1 here to keep later draws unscaled.
     */
    public static void fim() { camadas = false; CamadasDesenho.fim();
        RostoGeometria.ESCALA_IRIS_TELA = 1.0f;
        ativo = false; atual = null; CABECA.valido = false; OSSO.valido = false; }

    /** Chamado por camada, na ordem de desenho do upstream. {@code true} =
     *  camada desenhada (ou engolida) aqui. {@code false} = o chamador
     *  desenha a camada do jeito upstream. */
    public static boolean camada(GeoRenderer renderer, BakedGeoModel bone, PoseStack poseStack, Entity entity,
                                 MultiBufferSource bufferSource, String boneName, String path, float[] cor, float parcial, int brilho,
                                 int overlay, float alfa) {
        // Escleras recebem a cor ajustada pelo desenho por camadas.
        if (camadas && path != null && path.endsWith("_eyes_sclera.png")) CamadasDesenho.corEsclera(cor);
        // Once CamadasDesenho has accepted the render, its answer is final and none of the logic
        // below runs.
        if (camadas) return CamadasDesenho.camada(renderer, bone, poseStack, entity, bufferSource, path, parcial, brilho, overlay, alfa);
        if (!ativo) return false;
        // Logs each distinct bone/path pair once per process when the debug environment variable
        // is set; VISTOS is not cleared here.
        if (DEBUG && VISTOS.add(boneName + "|" + path)) {
            LoggerFactory.getLogger("rostos").info("[rostos] camada osso={} {} olho={} extra={} boca={}",
                    boneName, path, RostoTexturas.ehOlho(path), RostoTexturas.ehExtra(path), RostoTexturas.ehBoca(path));
        }
        try {
            // A null bone name selects the head plane; a name selects that bone's plane and also
            // picks the texture-set and mouth-box variant.
            boolean plano = boneName != null;
            if (RostoTexturas.ehOlho(path)) {
                RostoTexturas.Conjunto c = RostoTexturas.conjunto(path, plano);
                // Clearing atual makes the following extra layers fall back too, so they are never
                // drawn against another set's eyes.
                if (c == null) { atual = null; return false; }
                int i = c.indice(path);
                if (i < 0) return false;
                Plano p = plano(renderer, bone, poseStack, entity, bufferSource, boneName, parcial, brilho, overlay);
                if (p == null) return false;
                atual = c;
                // Escala da pupila em tela depende do plano; fim() volta a 1.
                RostoGeometria.ESCALA_IRIS_TELA = escalaIrisTela(c, p);
                int papel = c.papeis[i];
                // Só a primeira camada de papel 0 é a principal.
                boolean principal = (papel == 0 && !principalFeito);
                if (papel == 0) principalFeito = true;
                ResourceLocation tex = ResourceLocation.fromNamespaceAndPath("dragonminez", path);
                desenharCamada(p, bufferSource, c, i, papel, principal, tex, cor, alfa, false);
                // Passada extra de brilho para a camada de papel 1, quando a
                // íris não é o olho inteiro.
                if (papel == 1 && pose.brilho > 0.02f && !c.analise.lados[0].irisEhOlho) {
                    desenharCamada(p, bufferSource, c, i, papel, false, tex, cor, alfa, true);
                }
                // Sprites marcados para sair depois desta camada, por lado.
                int apos = c.analise.spriteApos == null ? 0 : c.analise.spriteApos[i];
                for (int lado = 0; lado < 2; lado++) {
                    if (((apos >> lado) & 1) == 0) continue;
                    for (int m = 0; m < c.caminhos.length; m++) {
                        if (!RostoGeometria.temSprite(c.analise, m, lado)) continue;
                        desenharSprite(p, bufferSource, c, m, lado, alfa, false);
                        if (pose.brilho > 0.02f) desenharSprite(p, bufferSource, c, m, lado, alfa, true);
                    }
                }
                return true;
            }
            if (RostoTexturas.ehExtra(path)) {
                // Extras reuse the eye set selected last and are drawn as role 2 at index 0 of
                // that set.
                if (atual == null) return false;
                Plano p = plano(renderer, bone, poseStack, entity, bufferSource, boneName, parcial, brilho, overlay);
                if (p == null) return false;
                desenharCamada(p, bufferSource, atual, 0, 2, false,
                        ResourceLocation.fromNamespaceAndPath("dragonminez", path), cor, alfa, false);
                return true;
            }
            if (!RostoTexturas.ehBoca(path)) return false;
            // Mistura entre a boca anterior (bocaDe) e a boca-alvo da pose.
            float mist = pose.bocaMistura;
            int bAlvo = pose.boca;
            // At mist 1 the transition is finished and the previous mouth is ignored.
            int bDe = (mist < 1.0f) ? pose.bocaDe : -1;
            boolean autoral = bAlvo >= 0 || bDe >= 0;
            if (!autoral) return false;                                   // normal fica com a skin base
            // Peso da boca própria da textura quando um dos lados da mistura
            // não tem boca do catálogo.
            float pesoProprio = bAlvo < 0 ? mist : 0f;
            // Example: target 3, bocaDe -1 and mist 0.25 draw catalog mouth 3 at alpha × 0.25 and
            // the own texture at alpha × 0.75. Target -1, bocaDe 2 and mist 0.4 draw mouth 2 at
            // alpha × 0.6 and the own texture at alpha × 0.4.
            if (bAlvo >= 0 && mist < 1.0f && pose.bocaDe < 0) pesoProprio = 1f - mist;
            float[] caixa = RostoTexturas.caixaBoca(path, plano);
            if (caixa == null) return false;
            Plano p = plano(renderer, bone, poseStack, entity, bufferSource, boneName, parcial, brilho, overlay);
            if (p == null) return false;
            // Catalog mouths are drawn only for the first mouth layer of the render, while the
            // texture's own mouth is drawn again for every mouth layer that reaches this point.
            if (!bocaFeita) {
                bocaFeita = true;
                RostoCatalogo.Boca bAlvoCat = RostoCatalogo.boca(bAlvo);
                RostoCatalogo.Boca bDeCat = RostoCatalogo.boca(bDe);
                // liso is !plano, so head mouths use variant 1 of the catalog art.
                if (bDeCat != null) desenharBoca(p, bufferSource, bDeCat, caixa, !plano, alfa * (1f - mist));
                if (bAlvoCat != null) desenharBoca(p, bufferSource, bAlvoCat, caixa, !plano, alfa * mist);
            }
            if (pesoProprio > 0.001f)
                desenharPropria(p, bufferSource, path, caixa, cor, alfa * pesoProprio);
            return true;
        } catch (RuntimeException | LinkageError err) {
            // Any runtime or linkage failure is reported and turns handling off until the next
            // inicio; returning false lets the caller still draw this layer.
            RostoCliente.falhou(err); ativo = false;
            return false;
        }
    }

    /** Plano da camada em coordenadas da entidade: origem, eixos U/V, normal,
     *  cor, luz e overlay capturados do quad escolhido. */
    static final class Plano { boolean valido, inverter; float ox, oy, oz, eux, euy, euz, evx, evy, evz;
        /**
         * largura is the entity-space length of one full UV unit along U. rosto is the unit for
         * depth offsets: an eighth of largura on the head, largura itself elsewhere. inverter
         * reverses the emitted vertex order.
         */
        float nx, ny, nz; float r, g, b; float largura, rosto; int luz, overlay; }

    /** Plano do cubo {@code osso} (null = cabeça), obtido renderizando o
     *  modelo num consumidor de captura e cacheado até o próximo
     *  {@code inicio}. */
    private static Plano plano(GeoRenderer renderer, BakedGeoModel bone, PoseStack pose, Entity entity,
                               MultiBufferSource bufferSource, String boneName, float parcial, int brilho, int overlay) {
        // The head slot is reused whenever it is valid. The bone slot is reused only when it was
        // captured for the same bone name; otherwise it is recaptured and overwritten.
        Plano p = (boneName == null) ? CABECA : OSSO;
        if (p.valido && (boneName == null || boneName.equals(ossoCapturado))) return p;
        CAPTURA.zerar();
        // CAPTURA is passed as both the buffer source and the vertex consumer, so the render type
        // only satisfies the call and nothing reaches the real buffers.
        RenderType invisivel = RenderType.m_110458_(RostoTexturas.BRANCO);
        if (boneName == null) {
            renderer.reRender(bone, pose, CAPTURA, (GeoAnimatable) entity, invisivel, CAPTURA,
                    parcial, brilho, overlay, 1f, 1f, 1f, 1f);
        } else if (renderer instanceof DMZPlayerRenderer dmz) {
            dmz.renderRaceDetail(boneName, bone, pose, CAPTURA, (AbstractClientPlayer) entity,
                    invisivel, parcial, brilho, overlay, BRANCO, 1f);
        } else return null;
        // A failed pick also invalidates a slot that was valid before.
        if (!CAPTURA.escolher(boneName == null, p)) { p.valido = false; return null; }
        if (boneName != null) ossoCapturado = boneName;
        return p;
    }

    /** Consumer de captura: guarda até {@code MAX} vértices emitidos, sem
     *  desenhar nada. */
    static final class Captura implements VertexConsumer, MultiBufferSource {
        /**
         * Vertices beyond 2048 are dropped, and n stays at MAX.
         */
        static final int MAX = 2048;
        final float[] x = new float[MAX], y = new float[MAX], z = new float[MAX];
        final float[] u = new float[MAX], v = new float[MAX];
        final float[] nx = new float[MAX], ny = new float[MAX], nz = new float[MAX];
        final float[] cr = new float[MAX], cg = new float[MAX], cb = new float[MAX];
        final int[] luz = new int[MAX], ov = new int[MAX];
        /**
         * Count of completed vertices; array slot n holds the vertex still being built.
         */
        int n;

        void zerar() { n = 0; }

        /**
         * Every render type resolves to this same capture.
         */
        @Override public VertexConsumer m_6299_(RenderType tipo) { return this; }

        /**
         * This call fills every attribute and advances n in one step.
         */
        @Override public void m_5954_(float px, float py, float pz, float r, float g, float b, float a,
                                      float pu, float pv, int o, int l, float qx, float qy, float qz) {
            if (n >= MAX) return;
            x[n] = px; y[n] = py; z[n] = pz; u[n] = pu; v[n] = pv;
            nx[n] = qx; ny[n] = qy; nz[n] = qz; cr[n] = r; cg[n] = g; cb[n] = b;
            luz[n] = l; ov[n] = o; n++;
        }

        /**
         * The per-attribute calls write into slot n without advancing; m_5752_ completes the
         * vertex.
         */
        @Override public VertexConsumer m_5483_(double px, double py, double pz) {
            if (n < MAX) { x[n] = (float) px; y[n] = (float) py; z[n] = (float) pz; }
            return this;
        }

        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // Integer components are scaled to 0..1 so they match the float path.
            if (n < MAX) { cr[n] = r / 255f; cg[n] = g / 255f; cb[n] = b / 255f; }
            return this;
        }

        @Override public VertexConsumer m_7421_(float pu, float pv) {
            if (n < MAX) { u[n] = pu; v[n] = pv; }
            return this;
        }

        @Override public VertexConsumer m_7122_(int baixo, int alto) {
            // Packs two values with baixo in the low 16 bits: baixo 10 and alto 5 give 10 | (5 <<
            // 16) = 327690.
            if (n < MAX) ov[n] = baixo | (alto << 16); return this;
        }

        @Override public VertexConsumer m_7120_(int baixo, int alto) {
            if (n < MAX) luz[n] = baixo | (alto << 16); return this;
        }

        @Override public VertexConsumer m_5601_(float a, float b, float c) {
            if (n < MAX) { nx[n] = a; ny[n] = b; nz[n] = c; }
            return this;
        }

        @Override public void m_5752_() { if (n < MAX) n++; }
        /**
         * These two overrides record nothing.
         */
        @Override public void m_7404_(int r, int g, int b, int a) {}
        @Override public void m_141991_() {}

        /** Escolhe o quad da camada: na cabeça, o quad centrado em UV
         *  (0.1875, 0.1875) com lados de ao menos 0.1 (a face frontal); nos
         *  demais ossos, o de maior área UV. Depois deriva dele o plano
         *  afim UV → espaço da entidade. */
        boolean escolher(boolean cabeca, Plano p) {
            int melhor = -1; float nota = -1f;
            // Vertices are read as consecutive groups of four starting at index 0; an incomplete
            // tail group is skipped.
            for (int q = 0; q + 3 < n; q += 4) {
                float umin = Math.min(Math.min(u[q], u[q + 1]), Math.min(u[q + 2], u[q + 3]));
                float umax = Math.max(Math.max(u[q], u[q + 1]), Math.max(u[q + 2], u[q + 3]));
                float vmin = Math.min(Math.min(v[q], v[q + 1]), Math.min(v[q + 2], v[q + 3]));
                float vmax = Math.max(Math.max(v[q], v[q + 1]), Math.max(v[q + 2], v[q + 3]));
                float s;
                if (cabeca) {
                    float cu = (umin + umax) / 2f, cv = (vmin + vmax) / 2f;
                    // A head quad matches when its UV centre lies within 0.02 of 0.1875 on both
                    // axes and each side is at least 0.1. Every match scores 1, so with the strict
                    // > the first matching quad wins.
                    if (Math.abs(cu - 0.1875f) > .02f || Math.abs(cv - 0.1875f) > .02f
                            || umax - umin < .1f || vmax - vmin < .1f) continue;
                    s = 1f;
                } else s = (umax - umin) * (vmax - vmin);
                if (s > nota) { nota = s; melhor = q; }
            }
            if (melhor < 0) return false;
            // Transformada afim UV → xyz pelas duas arestas a partir do
            // primeiro vértice.
            int a = melhor, b = melhor + 1, c = melhor + 2;
            float xu = u[b] - u[a], yu = v[b] - v[a];
            float xv = u[c] - u[a], yv = v[c] - v[a];
            // Solves E1 = du1·eu + dv1·ev and E2 = du2·eu + dv2·ev by Cramer's rule. Example: UV
            // edges (0.125, 0) and (0, 0.125) give det 0.015625, so eu = E1 × 8 and ev = E2 × 8,
            // the displacement per full UV unit.
            float det = xu * yv - yu * xv;
            // Collinear or degenerate UV edges leave no unique plane, so the pick fails.
            if (Math.abs(det) < 1e-9f) return false;
            float ex1 = x[b] - x[a], ey1 = y[b] - y[a], ez1 = z[b] - z[a];
            float ex2 = x[c] - x[a], ey2 = y[c] - y[a], ez2 = z[c] - z[a];
            p.eux = (ex1 * yv - ex2 * yu) / det;
            p.euy = (ey1 * yv - ey2 * yu) / det;
            p.euz = (ez1 * yv - ez2 * yu) / det;
            p.evx = (ex2 * xu - ex1 * xv) / det;
            p.evy = (ey2 * xu - ey1 * xv) / det;
            p.evz = (ez2 * xu - ez1 * xv) / det;
            // The origin is where UV (0,0) would fall, so any UV maps to o + u·eu + v·ev.
            p.ox = x[a] - u[a] * p.eux - v[a] * p.evx;
            p.oy = y[a] - u[a] * p.euy - v[a] * p.evy;
            p.oz = z[a] - u[a] * p.euz - v[a] * p.evz;
            // Normal, light, overlay and color are all taken from the first vertex only.
            p.nx = nx[a]; p.ny = ny[a]; p.nz = nz[a];
            p.luz = luz[a]; p.overlay = ov[a];
            // Cor original do quad capturado.
            p.r = cr[a]; p.g = cg[a]; p.b = cb[a];
            // Sentido de giro 2D do quad inteiro em UV decide a ordem dos
            // vértices emitidos.
            float winding = 0f;
            // Shoelace sum over the four UV corners; a positive signed area sets inverter.
            for (int i = 0; i < 4; i++) {
                int i0 = melhor + i, i1 = melhor + ((i + 1) % 4);
                winding += u[i0] * v[i1] - u[i1] * v[i0];
            }
            p.inverter = winding > 0;
            p.largura = (float) Math.sqrt(p.eux * p.eux + p.euy * p.euy + p.euz * p.euz);
            // Example: a largura of 0.5 gives a head rosto of 0.0625.
            p.rosto = cabeca ? p.largura * 0.125f : p.largura;
            p.valido = true;
            return true;
        }
    }

    /** Saída da geometria do rosto: projeta cada quad em pixels da textura
     *  sobre o plano capturado, levemente afastado ao longo da normal. */
    static final class Emissor implements RostoGeometria.Saida {
        /**
         * One shared instance, reconfigured by preparar before every layer, sprite and mouth;
         * tex/atlas and their pixel sizes let each quad address either the layer texture or the
         * atlas.
         */
        Plano plano; MultiBufferSource buffers; ResourceLocation tex, atlas;
        float dstW, dstH, srcW, srcH, atlasW, atlasH; float r, g, b, a, z; int luz;
        /**
         * passada selects which quads quad() accepts; tipoAtual and vc cache the current render
         * type and its consumer.
         */
        boolean translucido; int passada;
        VertexConsumer vc; RenderType tipoAtual;

        void preparar(Plano p, MultiBufferSource buf, ResourceLocation textura, float srcLargura, float srcAltura,
                      float dstLargura, float dstAltura, ResourceLocation atlasTextura, float atlasLargura,
                      float atlasAltura, float[] corCapa, float alfa, boolean pico) {
            plano = p; buffers = buf; tex = textura; srcW = srcLargura; srcH = srcAltura; dstW = dstLargura;
            dstH = dstAltura; atlas = atlasTextura; atlasW = atlasLargura; atlasH = atlasAltura;
            // Glow example: brilho 0.5 gives k 1.3 on each color channel, clamped to 1, and alpha
            // becomes alfa × min(1, 0.425). Glow also switches the light to LUZ_CHEIA and is
            // always translucent.
            float k = pico ? 1f + 0.6f * pose.brilho : 1f;
            r = Math.min(1f, corCapa[0] * p.r * k);
            g = Math.min(1f, corCapa[1] * p.g * k);
            b = Math.min(1f, corCapa[2] * p.b * k);
            a = pico ? alfa * Math.min(1f, pose.brilho * 0.85f) : alfa;
            luz = pico ? LUZ_CHEIA : p.luz;
            translucido = a < 0.999f || pico;
            // Clearing both forces quad() to fetch a consumer on its first quad.
            tipoAtual = null;
            vc = null;
        }

        @Override
        public void quad(int escala, int overlay, float deslocamento, float ax, float ay, float au, float av,
                         float bx, float by, float bu, float bv, float cx, float cy, float cu, float cv,
                         float dx, float dy, float du, float dv) {
            // escala 0 draws from the layer texture and any other value from the atlas. escala 1
            // marks quads that belong to pass 0; escala 2 takes its color from overlay.
            boolean doAtlas = escala != 0;
            boolean sombra = escala == 1;
            // Quads de fonte 1 só na passada 0; os demais só nas outras.
            if (sombra != (passada == 0)) return;
            ResourceLocation textura = doAtlas ? atlas : tex;
            // When the layer has no texture, as with sprites, escala 0 quads are dropped here.
            if (textura == null) return;
            // deslocamento scales alpha per quad, and any alpha below 0.999 forces the translucent
            // type.
            float alfaQuad = a * deslocamento;
            RenderType transicao = translucido || alfaQuad < 0.999f
                    ? ModRenderTypes.skinOverlayTranslucent(textura)
                    : ModRenderTypes.skinOverlayCutout(textura);
            // The consumer is fetched again only when the render type changes, so consecutive
            // quads with the same texture and mode share it.
            if (transicao != tipoAtual) { tipoAtual = transicao; vc = buffers.m_6299_(transicao); }
            float cr = r, cg = g, cb = b;
            if (escala == 2) {
                // overlay is read as packed 0xRRGGBB: 0xFF8000 gives 1, 0.502, 0 before
                // multiplying by the plane color. The layer tint and glow boost are not applied to
                // these quads.
                cr = ((overlay >> 16) & 255) / 255f * plano.r;
                cg = ((overlay >> 8) & 255) / 255f * plano.g;
                cb = (overlay & 255) / 255f * plano.b;
            }
            float su = doAtlas ? atlasW : srcW;
            float sv = doAtlas ? atlasH : srcH;
            // Within a layer, pass-0 quads sit at the layer's depth, plain quads 0.35 of a step
            // above it and escala-2 quads 0.6 above it. This keeps them in that order and below
            // the next layer.
            float dz = z + (sombra ? 0f : escala == 2 ? 0.6f : 0.35f) * DEGRAU;
            // inverter reverses the vertex order so the face orientation follows the captured
            // quad.
            if (!plano.inverter) {
                v(ax, ay, au / su, av / sv, cr, cg, cb, alfaQuad, dz);
                v(bx, by, bu / su, bv / sv, cr, cg, cb, alfaQuad, dz);
                v(cx, cy, cu / su, cv / sv, cr, cg, cb, alfaQuad, dz);
                v(dx, dy, du / su, dv / sv, cr, cg, cb, alfaQuad, dz);
            } else {
                v(dx, dy, du / su, dv / sv, cr, cg, cb, alfaQuad, dz);
                v(cx, cy, cu / su, cv / sv, cr, cg, cb, alfaQuad, dz);
                v(bx, by, bu / su, bv / sv, cr, cg, cb, alfaQuad, dz);
                v(ax, ay, au / su, av / sv, cr, cg, cb, alfaQuad, dz);
            }
        }

        private void v(float px, float py, float u, float v, float cr, float cg, float cb, float ca, float dz) {
            // Pixel coordinates become fractions of the destination size, which are used as UV
            // units of the captured plane; for example, px 32 with dstW 64 lands halfway along eu.
            // The extrusion is dz × rosto along the normal.
            float s = px / dstW, t = py / dstH;
            float extrusao = dz * plano.rosto;
            vc.m_5954_(plano.ox + s * plano.eux + t * plano.evx + plano.nx * extrusao,
                    plano.oy + s * plano.euy + t * plano.evy + plano.ny * extrusao,
                    plano.oz + s * plano.euz + t * plano.evz + plano.nz * extrusao,
                    cr, cg, cb, ca, u, v, plano.overlay, luz, plano.nx, plano.ny, plano.nz);
        }
    }

    /**
     * Each call advances degrau, so the layer sits above everything drawn earlier in this render.
     * The same pixel size serves as both source and destination, and pass 0 runs before pass 1,
     * with tipoAtual cleared for each pass.
     */
    private static void desenharCamada(Plano p, MultiBufferSource buf, RostoTexturas.Conjunto c, int i, int papel,
                                       boolean principal, ResourceLocation tex, float[] corCapa, float alfa, boolean pico) {
        RostoAnalise.Resultado a = c.analise;
        degrau++;
        EMISSOR.preparar(p, buf, tex, a.w, a.h, a.w, a.h, c.atlas(), a.atlasW, a.atlasH, corCapa, alfa, pico);
        EMISSOR.z = degrau * DEGRAU;
        for (int passada = 0; passada < 2; passada++) {
            EMISSOR.passada = passada;
            EMISSOR.tipoAtual = null;
            RostoGeometria.camada(a, i, papel, principal, pose, EMISSOR);
        }
    }

    /** Cor neutra: mantém a cor original da arte. */
    private static final float[] BRANCO = {1f, 1f, 1f};
    /**
     * Sprites have no layer texture and run pass 0 alone, so only their escala 1 atlas quads reach
     * the buffer; BRANCO keeps the art's own colors.
     */
    private static void desenharSprite(Plano p, MultiBufferSource buf, RostoTexturas.Conjunto c, int m, int lado,
                                       float alfa, boolean pico) {
        RostoAnalise.Resultado a = c.analise;
        degrau++;
        EMISSOR.preparar(p, buf, null, a.w, a.h, a.w, a.h, c.atlas(), a.atlasW, a.atlasH, BRANCO, alfa, pico);
        EMISSOR.z = degrau * DEGRAU;
        EMISSOR.passada = 0;
        RostoGeometria.sprite(a, m, lado, pose, EMISSOR);
    }

    private static void desenharPropria(Plano p, MultiBufferSource buf, String path, float[] caixa, float[] corCapa,
                                        float alfa) {
        // caixa[4] and caixa[5] are the box size in pixels. One escala 0 quad covers the whole box
        // and maps UV 0..1 across the texture, with corners in the order (0,0), (0,h), (w,h),
        // (w,0).
        float largura = caixa[4], altura = caixa[5];
        degrau++; EMISSOR.preparar(p, buf, ResourceLocation.fromNamespaceAndPath("dragonminez", path), largura, altura,
                largura, altura, null, 1f, 1f, corCapa, alfa, false);
        EMISSOR.z = degrau * DEGRAU; EMISSOR.passada = 1; EMISSOR.quad(0, 0, 1f, 0, 0, 0, 0, 0, altura, 0, altura,
                largura, altura, largura, altura, largura, 0, largura, 0);
    }

    private static void desenharBoca(Plano p, MultiBufferSource buf, RostoCatalogo.Boca boca, float[] caixa,
                                     boolean liso, float alfa) {
        // variante indexes boca.pele, boca.tinta, boca.w and boca.h.
        int variante = liso ? 1 : 0;
        // Aspecto da caixa da boca no plano: razão entre altura e largura
        // medidas nos eixos V e U do plano.
        float bocaW = caixa[4], bocaH = caixa[5];
        float leU = p.largura;
        float leV = (float) Math.sqrt(p.evx * p.evx + p.evy * p.evy + p.evz * p.evz);
        float zMassa = leV < 1e-6f ? 1f : bocaH / leV;
        float bocaWMassa = bocaW / Math.max(1e-6f, leU);
        // Example: a 16×8 px box with leU and leV of 0.5 gives zMassa 16, bocaWMassa 32 and
        // aspecto 0.5; a zero-length V axis falls back to 1.
        float aspecto = leV < 1e-6f ? 1f : zMassa / bocaWMassa;
        // Largura do rosto em px da textura: no modo pixel, 8/64 da caixa.
        float largRosto = liso ? 8f * bocaW / 64f : bocaW;
        float esc = RostoGeometria.escalaBoca(boca, caixa, largRosto);
        // Layer 0 is the skin art tinted by pele, and layer 1 is the ink art in neutral color. A
        // missing path skips only that layer, and each layer that is drawn takes its own depth
        // step.
        for (int camada = 0; camada < 2; camada++) {
            String caminho = (camada == 0 ? boca.pele : boca.tinta)[variante];
            if (caminho == null) continue;
            degrau++;
            EMISSOR.preparar(p, buf, ResourceLocation.fromNamespaceAndPath("dragonminez", caminho), boca.w[variante],
                    boca.h[variante], bocaW, bocaH, null, 1f, 1f, camada == 0 ? pele : BRANCO, alfa, false);
            EMISSOR.z = degrau * DEGRAU; EMISSOR.passada = 1;
            RostoGeometria.boca(boca, liso, caixa, aspecto, esc, EMISSOR);
        }
    }

    /**
     * Read once when the class loads; any value of the variable, even an empty one, enables
     * logging.
     */
    private static final boolean DEBUG = System.getenv("CHAMPIONS_ROSTOS_DEBUG") != null;
    private static final Set<String> VISTOS = ConcurrentHashMap.newKeySet();
}
