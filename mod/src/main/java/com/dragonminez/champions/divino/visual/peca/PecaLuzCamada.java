/*
 * Draws the 3D light piece of a player's race as an extra GeckoLib layer over the player model.
 * Each frame has a fixed order. First, preRender clears the shared state and checks that the piece
 * applies. Then renderForBone copies the pose matrices of each bone that the piece definition
 * names. Last, render asks the definition to fill the reused triangle buffer and emits it one pass
 * at a time. The flag ativo, the per-bone slots and the buffer are shared across these calls. Any
 * runtime or linkage error turns the layer off for that frame and is logged only once.
 */
package com.dragonminez.champions.divino.visual.peca;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.rede.PacoteVisivel;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.cliente.VisualJogador;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;
import com.dragonminez.champions.divino.visual.sinal.SinalSobreAura;
import com.dragonminez.champions.forms.mesh.ChampionsFormMeshResources;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Camada das peças 3D de luz: guarda as matrizes dos ossos da peça em {@code renderForBone},
 * monta a malha da peça da raça ({@link PecaDef#montar}) e emite os triângulos, cada passe no seu
 * tipo de render (matéria, luz na ordem, soma). Os passes de luz vão por cima da aura quando a
 * peça pede e há vaga em {@link SinalSobreAura}.
 */
public final class PecaLuzCamada<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {

    /**
     * One slot per entry of def.ossos(), in the same order. The constructor allocates the slots
     * once, and each frame overwrites them with set().
     */
    private final Matrix4f[] osso4 = new Matrix4f[LuzMalha.OSSOS_MAX];
    private final Matrix3f[] osso3 = new Matrix3f[LuzMalha.OSSOS_MAX];
    /**
     * Marks which slots this frame has filled. When a triangle's bone was not found, triangulos
     * falls back to slot 0.
     */
    private final boolean[] temOsso = new boolean[LuzMalha.OSSOS_MAX];
    /**
     * Scratch matrices for QuadroDoPai.desfazer, reused so that no allocation happens per bone.
     */
    private final Matrix4f aux = new Matrix4f();
    private final Matrix3f auxNormal = new Matrix3f();
    /**
     * Output of transformar, read straight after by triangulos. The billboard branch may shift it
     * in screen space.
     */
    private final float[] ponto = new float[3];

    /**
     * Only a full pass through preRender sets this. render clears it straight away, so each
     * preRender allows at most one draw.
     */
    private boolean ativo;
    private PecasLuz.Registro registro;
    private PecaDef def;
    private String[] ossos = new String[0];
    /**
     * Reused between frames and rebuilt only when the definition's capacity changes.
     */
    private LuzMalha.Saida saida;
    /**
     * Keeps falhou to a single log line for the lifetime of this layer instance.
     */
    private boolean avisou;

    public PecaLuzCamada(GeoRenderer<T> renderer) {
        super(renderer);
        for (int i = 0; i < LuzMalha.OSSOS_MAX; i++) {
            osso4[i] = new Matrix4f();
            osso3[i] = new Matrix3f();
        }
    }

    @Override
    public void preRender(PoseStack stack, T player, BakedGeoModel model, RenderType type, MultiBufferSource source,
            VertexConsumer consumer, float partialTick, int packedLight, int packedOverlay) {
        ativo = false;
        // Cleared before any early return, so bones captured in an earlier frame never count as
        // present.
        for (int i = 0; i < temOsso.length; i++) temOsso[i] = false;
        if (player == null || !VisualDivino.ligado(VisualConfig.Parte.SINAL)) return;
        try {
            if (player.m_5833_() || player.m_20145_() || player.m_21224_()) return;
            RacaDivina raca = VisualJogador.racaDe(player, VisualConfig.Parte.SINAL);
            if (raca == null || !PecasLuz.ligada(raca)) return;
            registro = PecasLuz.de(raca);
            def = registro == null ? null : PecasLuz.def(registro);
            if (def == null) return;
            ossos = def.ossos();
            // The floor of 1 means a trisMax of 0 still gives a buffer of size 1 and not an empty
            // one.
            int max = Math.max(1, def.trisMax());
            if (saida == null || saida.max != max) saida = new LuzMalha.Saida(max);
            ativo = true;
        } catch (RuntimeException | LinkageError e) {
            falhou(e);
        }
    }

    @Override
    public void renderForBone(PoseStack stack, T player, GeoBone bone, RenderType type, MultiBufferSource source,
            VertexConsumer consumer, float partialTick, int packedLight, int packedOverlay) {
        if (!ativo || bone == null) return;
        String nome = bone.getName();
        // Names past OSSOS_MAX have no slot and are ignored.
        int n = Math.min(ossos.length, LuzMalha.OSSOS_MAX);
        for (int i = 0; i < n; i++) {
            // A slot that is already filled is skipped. Because of the return below, each call
            // fills at most one slot.
            if (temOsso[i] || !ossos[i].equals(nome)) continue;
            PoseStack.Pose pose = stack.m_85850_();
            osso4[i].set(pose.m_252922_());
            osso3[i].set(pose.m_252943_());
            // A peça que pede o quadro do pai desfaz o giro próprio do osso.
            if (def.quadroDoPai(player.f_19797_)) {
                QuadroDoPai.desfazer(osso4[i], osso3[i], bone, aux, auxNormal);
            }
            temOsso[i] = true;
            return;
        }
    }

    @Override
    public void render(PoseStack stack, T player, BakedGeoModel model, RenderType type, MultiBufferSource source,
            VertexConsumer consumer, float partialTick, int packedLight, int packedOverlay) {
        // Slot 0 must be present because it is the fallback matrix for every triangle whose bone
        // is missing.
        boolean pronto = ativo && temOsso[0];
        ativo = false;
        if (!pronto) return;
        // Capture is paused while drawing. The finally block resumes it on every exit, including
        // the early return when there are no triangles.
        AuraSilhuetaApi.suspenderCaptura();
        try {
            long agora = VisualJogador.agora();
            Object estado = PecasLuz.estado(registro, player.m_19879_(), agora);
            PacoteVisivel visivel = VisualJogador.estado(player.m_19879_());
            // A player with no visible-state packet gives the definition an empty sync array, not
            // null.
            int[] sync = visivel == null ? new int[0] : visivel.valores();
            def.montar(sync, false, agora, estado, player.f_19797_, saida);
            if (saida.tris <= 0) return;
            ResourceLocation branca = ChampionsFormMeshResources.branca();
            // The passes are emitted in a fixed order: solid matter first, then the ordered light
            // passes, then additive blending last.
            emitir(player, source, RenderType.m_110458_(branca), LuzMalha.MATERIA, false);
            emitir(player, source, LuzTipos.naOrdem(branca), LuzMalha.LUZ, def.sobreAura());
            emitir(player, source, LuzTipos.naOrdem(branca), LuzMalha.VISTA, def.sobreAura());
            emitir(player, source, LuzTipos.naOrdem(branca), LuzMalha.VISTA_EIXO, def.sobreAura());
            emitir(player, source, LuzTipos.soma(branca), LuzMalha.SOMA, def.sobreAura());
        } catch (RuntimeException | LinkageError e) {
            falhou(e);
        } finally {
            AuraSilhuetaApi.retomarCaptura();
        }
    }

    /** Emite os triângulos de um passe (cada um como quad com o último vértice repetido). */
    private void emitir(T player, MultiBufferSource source, RenderType tipo, byte passe, boolean sobreAura) {
        // A pass with no triangles returns here, before it opens any buffer or claims an over-aura
        // slot.
        boolean tem = false;
        for (int t = 0; t < saida.tris && !tem; t++) tem = saida.passe[t] == passe;
        if (!tem) return;
        // When abrir refuses, the same triangles go to the normal buffer. When it accepts, fechar
        // always runs after drawing.
        if (sobreAura && SinalSobreAura.abrir(player, tipo)) {
            try {
                triangulos(SinalSobreAura.consumidor(), passe);
            } finally {
                SinalSobreAura.fechar();
            }
        } else {
            triangulos(source.m_6299_(tipo), passe);
        }
    }

    private void triangulos(VertexConsumer c, byte passe) {
        float[] v = saida.v;
        boolean vista = passe == LuzMalha.VISTA || passe == LuzMalha.VISTA_EIXO;
        for (int t = 0; t < saida.tris; t++) {
            if (saida.passe[t] != passe) continue;
            // Clamps the stored bone index into range. For example, -1 becomes 0 and any value at
            // or above OSSOS_MAX becomes OSSOS_MAX-1.
            int o = Math.max(0, Math.min(LuzMalha.OSSOS_MAX - 1, saida.osso[t]));
            Matrix4f m4 = temOsso[o] ? osso4[o] : osso4[0];
            Matrix3f m3 = temOsso[o] ? osso3[o] : osso3[0];
            // Each triangle takes 3 vertices of POR_VERTICE floats each. Within a vertex, floats
            // 0-2 are the position, 3-6 the colour and 7-9 the normal.
            int base = t * 3 * LuzMalha.POR_VERTICE;
            // As k runs from 0 to 3, min(k,2) reads vertices 0, 1, 2 and then 2 again. This turns
            // the triangle into a quad with a repeated last corner.
            for (int k = 0; k < 4; k++) {
                int i = base + Math.min(k, 2) * LuzMalha.POR_VERTICE;
                float x = v[i], y = v[i + 1], z = v[i + 2];
                float r = v[i + 3], g = v[i + 4], b = v[i + 5], a = v[i + 6];
                float nx = v[i + 7], ny = v[i + 8], nz = v[i + 9];
                transformar(m4, x, y, z);
                if (vista) {
                    // Billboard: as normais levam o deslocamento na tela, somado depois da pose.
                    ponto[0] += nx;
                    ponto[1] += ny;
                    nx = 0F; ny = 0F; nz = 1F;
                } else {
                    // Rotates the normal by the bone's normal matrix, giving the matrix times the
                    // column vector (nx, ny, nz).
                    float tx = m3.m00() * nx + m3.m10() * ny + m3.m20() * nz;
                    float ty = m3.m01() * nx + m3.m11() * ny + m3.m21() * nz;
                    float tz = m3.m02() * nx + m3.m12() * ny + m3.m22() * nz;
                    nx = tx; ny = ty; nz = tz;
                }
                c.m_5954_(ponto[0], ponto[1], ponto[2], r, g, b, a, 0.5F, 0.5F,
                        OverlayTexture.f_118083_, 15728880, nx, ny, nz);
            }
        }
    }

    private void transformar(Matrix4f m, float x, float y, float z) {
        // Applies the full affine transform, where m30 to m32 hold the translation.
        ponto[0] = m.m00() * x + m.m10() * y + m.m20() * z + m.m30();
        ponto[1] = m.m01() * x + m.m11() * y + m.m21() * z + m.m31();
        ponto[2] = m.m02() * x + m.m12() * y + m.m22() * z + m.m32();
    }

    /** Avisa uma vez só; a peça 3D some e ficam as 2D. */
    private void falhou(Throwable e) {
        // Clearing the flag here stops render from drawing in the same frame once an error has
        // been raised.
        ativo = false;
        if (avisou) return;
        avisou = true;
        LogUtil.error(Env.CLIENT, "Visual divino: as peças 3D de luz falharam ({}); ficam as 2D", String.valueOf(e));
    }
}
