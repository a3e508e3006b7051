/*
 * Draws a set of stones attached to one named bone of a GeckoLib player model for players of the
 * GRAYS race and, when the Vontade is active, crack quads over them. A single shared definition is
 * read from a resource file and read again whenever the resource version changes. Per-entity
 * animation state lives in a static map keyed by entity id and is pruned once entries go unused.
 * Each frame preRender decides whether the entity qualifies and prepares state, renderForBone
 * copies the matching bone's matrices, and render builds every stone and crack into reused slots
 * before emitting them in several passes. The instance fields carry state between these three
 * calls, so they must run in that order for the same entity.
 */
package com.dragonminez.champions.divino.visual.grays;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.rede.PacoteVisivel;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.cliente.DivinoClienteOpcoes;
import com.dragonminez.champions.divino.visual.cliente.VisualJogador;
import com.dragonminez.champions.divino.visual.cliente.VisualRecursos;
import com.dragonminez.champions.divino.visual.logica.SinalOrcamento;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;
import com.dragonminez.champions.forms.mesh.ChampionsFormMeshResources;
import com.dragonminez.champions.multidao.client.MultidaoLod;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.Reader;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Camada que desenha as pedras do Grays presas a um osso do modelo e, com a
 * Vontade ligada, as fissuras que se abrem nelas.
 */
public final class PedrasGraysCamada<T extends AbstractClientPlayer & GeoAnimatable>
        extends GeoRenderLayer<T> {

    public static final ResourceLocation DADOS =
            ResourceLocation.fromNamespaceAndPath("dragonminez", VisualArquivos.caminho("grays", "pedras"));

    /**
     * Cached definition; it starts as NENHUMA and def() replaces it each time the resource version
     * changes.
     */
    private static PedrasGrays def = PedrasGrays.NENHUMA;
    /**
     * Crack builder derived from def; null unless the definition has both a vontade and its
     * fissuras.
     */
    private static FissurasGrays fissuras;
    /**
     * Resource version last read; -1 before the first read.
     */
    private static int versaoVista = -1;

    /** Limita quantas entidades desenham as pedras ao mesmo tempo. */
    private static final SinalOrcamento ORCAMENTO = new SinalOrcamento();

    /** Estado por entidade. */
    private static final Int2ObjectOpenHashMap<PedrasGraysAnim> ANIMS = new Int2ObjectOpenHashMap<>();
    /**
     * Time of the last pruning pass, in the units of VisualJogador.agora(); podar uses it to run
     * at most once every 2000.
     */
    private static long ultimaPoda;

    /**
     * Static, so falhou logs only the first failure for the whole client session.
     */
    private static boolean avisou;

    // ======== ciclo por quadro ========

    private PedrasGraysAnim anim;
    /**
     * Timestamp taken in preparar and reused by render, so stone shapes and animation levels use
     * the same instant.
     */
    private long agora;
    private int semente;
    private boolean vontade;
    /**
     * Active segment count, clamped to 0..5 from the entity's packet, passed as firmeza to both
     * stones and cracks.
     */
    private int firmeza;
    private final FissurasGrays.Saida saidaFissuras = new FissurasGrays.Saida();
    /**
     * Set by preRender and cleared by renderForBone, so only the first matching bone of a frame is
     * captured.
     */
    private boolean ativo;
    /**
     * True once osso4 and osso3 hold the bone's matrices; render consumes it and resets it.
     */
    private boolean guardado;
    /**
     * Copies of the bone's pose and normal matrices, kept so render can draw in bone space after
     * the bone walk is over.
     */
    private final Matrix4f osso4 = new Matrix4f();
    private final Matrix3f osso3 = new Matrix3f();

    /** Um slot por pedra, reaproveitado a cada quadro. */
    private final PedrasGrays.Montada[] montadas = new PedrasGrays.Montada[12];

    public PedrasGraysCamada(GeoRenderer<T> renderer) {
        super(renderer);
    }

    // ======== leitura da def ========

    /** Relê a definição quando a versão dos recursos muda. */
    static PedrasGrays def() {
        int versao = VisualRecursos.versao();
        // Rereads only on a version change; otherwise the cached def and fissuras are returned
        // untouched.
        if (versao != versaoVista) {
            versaoVista = versao;
            def = ler();
            fissuras = def.vontade != null && def.vontade.fissuras() != null
                    ? new FissurasGrays(def.vontade) : null;
        }
        return def;
    }

    /** Se a Vontade das pedras está ativa neste cliente. */
    public static boolean vontadeLigada() {
        // Same conditions preparar uses for vontadeAtiva, plus the SINAL part switch.
        return VisualDivino.ligado(VisualConfig.Parte.SINAL) && def().vontade != null
                && VisualDivino.gancho("formasHd", RacaDivina.GRAYS)
                && DivinoClienteOpcoes.auraReagePassiva();
    }

    public static boolean substitui(String camada) {
        return def().substitui(camada);
    }

    /**
     * Every failure path, whether the file is missing, unreadable or fails validation, yields
     * NENHUMA, so callers never receive null.
     */
    private static PedrasGrays ler() {
        try {
            Optional<Resource> arquivo = Minecraft.m_91087_().m_91098_().m_213713_(DADOS);
            // A missing file returns silently; only parse or validation problems are logged.
            if (arquivo.isEmpty()) return PedrasGrays.NENHUMA;
            PedrasGrays pedras;
            try (Reader leitor = arquivo.get().m_215508_()) {
                pedras = PedrasGrays.ler(VisualArquivos.objeto(leitor, DADOS.toString()));
            }
            List<?> erros = pedras.validar();
            if (erros.isEmpty()) return pedras;
            LogUtil.error(Env.CLIENT,
                    "Visual divino: pedras do Grays inválidas (ficam desligadas): {}", erros);
            return PedrasGrays.NENHUMA;
        } catch (Exception e) {
            LogUtil.error(Env.CLIENT,
                    "Visual divino: {} não leu ({}); o Grays fica sem as pedras",
                    DADOS, e.toString());
            return PedrasGrays.NENHUMA;
        }
    }

    // ======== ciclo de render ========

    @Override
    public void preRender(PoseStack pose, T entidade, BakedGeoModel model, @Nullable RenderType tipo,
                          MultiBufferSource buffer, @Nullable VertexConsumer ignorado,
                          float parcial, int luz, int overlay) {
        // Both flags are reset first, so a frame where preparar refuses or throws can never reuse
        // matrices captured in an earlier frame.
        ativo = false;
        guardado = false;
        if (!VisualDivino.ligado(VisualConfig.Parte.SINAL) || entidade == null) return;
        try {
            ativo = preparar(entidade);
        } catch (RuntimeException | LinkageError e) {
            ativo = false;
            falhou(e);
        }
    }

    private boolean preparar(T entidade) {
        if (VisualJogador.racaDe(entidade, VisualConfig.Parte.SINAL) != RacaDivina.GRAYS) return false;
        if (entidade.m_5833_() || entidade.m_20145_() || entidade.m_21224_()) return false;
        // Só no nível de detalhe completo.
        if (MultidaoLod.atual() != MultidaoLod.Nivel.COMPLETO) return false;
        Minecraft mc = Minecraft.m_91087_();
        boolean proprio = entidade == mc.f_91074_;
        // Em primeira pessoa, sem tela aberta, o próprio jogador não ganha as pedras.
        if (proprio && mc.f_91080_ == null && mc.f_91066_.m_92176_().m_90612_()
                && mc.m_91288_() == entidade) return false;
        PedrasGrays pedras = def();
        if (!pedras.desenhavel()) return false;

        // Pede vaga no orçamento de desenho.
        VisualConfig cfg = VisualDivino.config();
        long agora = VisualJogador.agora();
        // A refused slot skips this entity for the frame; the budget is keyed by entity id and
        // weighs squared distance against cfg.sinalDistancia, with the local player flagged.
        if (!ORCAMENTO.pedir(entidade.m_19879_(), agora, cfg.sinalMax,
                VisualJogador.distancia2(entidade), cfg.sinalDistancia, proprio)) return false;

        PacoteVisivel estado = VisualJogador.estado(entidade.m_19879_());

        // Without a packet, segments is 0, canal is true and voando is false; a packet value of 7
        // clamps to 5 and -2 clamps to 0.
        int segmentos = estado != null ? Math.max(0, Math.min(5, estado.valor(0))) : 0;
        boolean canal = estado == null || estado.bit(1, 0);
        boolean voando = estado != null && estado.bit(1, 1);

        // Bit i is set when stone i's segment is at most segmentos; for stone segments 0, 2, 4 and
        // segmentos 2 the mask is 0b011, and segment-0 stones are always included.
        int mascara = 0;
        for (int i = 0; i < pedras.pedras.size(); i++) {
            if (pedras.pedras.get(i).segmento() <= segmentos) mascara |= 1 << i;
        }

        // Animation state is created lazily on the first qualifying frame for each entity id.
        PedrasGraysAnim anim = ANIMS.get(entidade.m_19879_());
        if (anim == null) ANIMS.put(entidade.m_19879_(), anim = new PedrasGraysAnim());
        // A Vontade só reage com o gancho de formas HD e a opção passiva ligada.
        boolean vontadeAtiva = pedras.vontade != null && VisualDivino.gancho("formasHd", RacaDivina.GRAYS)
                && DivinoClienteOpcoes.auraReagePassiva();
        // Orbit speed is 0 without the Vontade; the planted flag also needs canal, at least one
        // segment and the entity on the ground, and the opening time falls back to 420 when there
        // is no crack definition.
        anim.atualizar(mascara, canal, voando, agora,
                vontadeAtiva ? pedras.vontade.orbitaVel(segmentos) : 0f,
                vontadeAtiva && canal && entidade.m_20096_() && segmentos > 0,
                pedras.vontade != null && pedras.vontade.fissuras() != null
                        ? pedras.vontade.fissuras().abreMs() : 420);
        this.vontade = vontadeAtiva;
        this.firmeza = segmentos;

        podar(agora);
        // An empty mask still draws while the animation runs, so stones can finish leaving instead
        // of vanishing.
        if (mascara == 0 && !anim.animando(agora)) return false; // nada na cabeça, nada saindo
        this.anim = anim;
        this.agora = agora;
        // The entity id gives montar a seed that stays stable for this player across frames.
        this.semente = entidade.m_19879_();
        return true;
    }

    private static void podar(long agora) {
        // Throttled to one pass per 2000; entries whose ultimoUso is more than 5000 older than
        // agora are removed.
        if (agora - ultimaPoda < 2000L) return;
        ultimaPoda = agora;
        if (ANIMS.isEmpty()) return;
        ANIMS.int2ObjectEntrySet().removeIf(e -> agora - e.getValue().ultimoUso > 5000L);
    }

    @Override
    public void renderForBone(PoseStack pose, T entidade, GeoBone osso, @Nullable RenderType tipo,
                              MultiBufferSource buffer, @Nullable VertexConsumer ignorado,
                              float parcial, int luz, int overlay) {
        if (!ativo) return;
        // Matches on the bone name from the cached def that preparar loaded this frame.
        if (osso.isHidden() || !def.osso.equals(osso.getName())) return;
        // Clearing ativo makes any later bone with the same name in this frame be ignored.
        ativo = false;
        // Guarda as matrizes do osso para desenhar em render().
        PoseStack.Pose topo = pose.m_85850_();
        osso4.set(topo.m_252922_());
        osso3.set(topo.m_252943_());
        guardado = true;
    }

    @Override
    public void render(PoseStack pose, T entidade, BakedGeoModel model, @Nullable RenderType tipo,
                       MultiBufferSource buffer, @Nullable VertexConsumer ignorado,
                       float parcial, int luz, int overlay) {
        // Cleared here too, in case the bone was never reached, so nothing carries over to the
        // next frame.
        ativo = false;
        if (!guardado) return;
        guardado = false;

        // The field is read directly; preparar already refreshed it this frame through def().
        PedrasGrays pedras = def;
        PedrasGraysAnim anim = this.anim;
        if (anim == null || !pedras.desenhavel()) return;

        // A silhueta da aura não captura as pedras.
        AuraSilhuetaApi.suspenderCaptura();
        // Records whether any buffer was requested, so the finally block switches back to the
        // model's buffer only in that case.
        boolean abriu = false;
        try {
        ResourceLocation branca = ChampionsFormMeshResources.branca();
        int total = Math.min(pedras.pedras.size(), montadas.length);

        // Monta tudo primeiro: nada de abrir consumers por pedra invisível.
        int visiveis = 0;
        // Converts agora to seconds, e.g. 2500 becomes 2.5.
        double t = agora / 1000.0;
        for (int k = 0; k < total; k++) {
            PedrasGrays.Montada m = montadas[k];
            if (m == null) m = montadas[k] = new PedrasGrays.Montada();
            // montar fills slot m and returns a count that is summed, so a total of zero means no
            // stone needs drawing.
            visiveis += pedras.montar(k, t, semente, anim.nivel(k, agora), anim.presenca(k, agora),
                    anim.plantado(), anim.olhar(), firmeza, anim.giro, vontade, m);
        }

        // Fissuras: a Saída é reaproveitada, sem alocação por quadro.
        FissurasGrays fis = fissuras;
        FissurasGrays.Saida esc = saidaFissuras;
        // Reset each frame so a frame without the Vontade never redraws quads left from an earlier
        // frame.
        esc.quads = 0;
        if (vontade && fis != null) {
            fis.montar(firmeza, anim.abertura(), anim.luzFissuras(), t, esc);
        }

        // Returns before any buffer is requested, which also skips restoring the model's buffer.
        if (visiveis == 0 && esc.quads == 0) return;
        abriu = true;

        // Block light is raised to at least 9 while sky light is kept, so a packed block level of
        // 3 becomes 9 and 12 stays 12.
        int luzOca = LightTexture.m_109885_(
                Math.max(LightTexture.m_109883_(luz), 9), LightTexture.m_109894_(luz));

        // Matéria das pedras
        VertexConsumer oco = buffer.m_6299_(RenderType.m_110458_(branca));
        for (int k = 0; k < total; k++) materia(oco, montadas[k], luzOca);

        // No passe de sombra só a matéria.
        if (IrisCompat.isRenderingShadowPass()) return;

        // Fissuras.
        if (esc.quads > 0) fissuras(buffer.m_6299_(RenderType.m_110473_(branca)), esc, (byte) 0, luz);

        // Borda em luz cheia
        VertexConsumer frente = buffer.m_6299_(RenderType.m_234338_(branca));
        for (int k = 0; k < total; k++) borda(frente, montadas[k]);

        // Fissuras do segundo passe.
        if (esc.quads > 0) fissuras(frente, esc, (byte) 1, 0xF000F0);
        } catch (RuntimeException | LinkageError e) {
            // Uma exceção aqui não pode derrubar o desenho do jogador inteiro.
            falhou(e);
        } finally {
            // Runs on every exit, including the early returns inside try, so capture is always
            // resumed after suspenderCaptura.
            AuraSilhuetaApi.retomarCaptura();
            // Volta ao buffer do tipo do modelo, se algum buffer foi aberto aqui.
            if (abriu && tipo != null) buffer.m_6299_(tipo);
        }
    }

    /**
     * Matéria de cada pedra: um quad por triângulo (o último vértice repetido),
     * cor por vértice e opaca.
     */
    private void materia(VertexConsumer vc, PedrasGrays.Montada pedra, int luz) {
        Matrix4f m4 = osso4;
        Matrix3f m3 = osso3;
        // Positions are stored as 9 floats per triangle, and normals and colours as 3 entries per
        // triangle; the face normal is rotated by the bone's normal matrix.
        for (int t = 0; t < pedra.tris; t++) {
            float nx = pedra.normal[t * 3], ny = pedra.normal[t * 3 + 1], nz = pedra.normal[t * 3 + 2];
            float wx = m3.m00() * nx + m3.m10() * ny + m3.m20() * nz;
            float wy = m3.m01() * nx + m3.m11() * ny + m3.m21() * nz;
            float wz = m3.m02() * nx + m3.m12() * ny + m3.m22() * nz;
            for (int v = 0; v < 4; v++) {
                // Vertices 0..3 map to 0, 1, 2, 2, so each triangle becomes a degenerate quad.
                int i = Math.min(v, 2);
                int p = t * 9 + i * 3;
                int cor = pedra.cor[t * 3 + i];
                // Colour is unpacked from 0xRRGGBB, e.g. 0x80FF40 gives about 0.50, 1.0 and 0.25,
                // with alpha fixed at 1.
                vert(vc, m4, pedra.pos[p], pedra.pos[p + 1], pedra.pos[p + 2], wx, wy, wz,
                        ((cor >> 16) & 0xFF) / 255f, ((cor >> 8) & 0xFF) / 255f, (cor & 0xFF) / 255f, 1f,
                        0.5f, 0.5f, luz);
            }
        }
    }

    private void borda(VertexConsumer vc, PedrasGrays.Montada pedra) {
        Matrix4f m4 = osso4;
        Matrix3f m3 = osso3;
        float r = ((pedra.corBorda >> 16) & 0xFF) / 255f;
        float g = ((pedra.corBorda >> 8) & 0xFF) / 255f;
        float b = (pedra.corBorda & 0xFF) / 255f;
        for (int t = 0; t < pedra.tris; t++) {
            // Triângulo sem borda visível em nenhum vértice fica de fora.
            if (pedra.borda[t * 3] < 0.08f && pedra.borda[t * 3 + 1] < 0.08f
                    && pedra.borda[t * 3 + 2] < 0.08f) {
                continue;
            }
            float nx = pedra.normal[t * 3], ny = pedra.normal[t * 3 + 1], nz = pedra.normal[t * 3 + 2];
            float wx = m3.m00() * nx + m3.m10() * ny + m3.m20() * nz;
            float wy = m3.m01() * nx + m3.m11() * ny + m3.m21() * nz;
            float wz = m3.m02() * nx + m3.m12() * ny + m3.m22() * nz;
            for (int v = 0; v < 4; v++) {
                int i = Math.min(v, 2);
                int p = t * 9 + i * 3;
                // Scales each vertex by 1.03 about the stone's centre, so a point 1 unit out ends
                // at 1.03 and the edge shell sits just outside the matter.
                float x = pedra.cx + (pedra.pos[p] - pedra.cx) * 1.03f;
                float y = pedra.cy + (pedra.pos[p + 1] - pedra.cy) * 1.03f;
                float z = pedra.cz + (pedra.pos[p + 2] - pedra.cz) * 1.03f;
                // Alpha is 0.85 times the edge weight, capped at 1: a weight of 1 gives 0.85, and
                // 2 gives 1.
                float a = Math.min(1f, pedra.borda[t * 3 + i] * 0.85f);
                vert(vc, m4, x, y, z, wx, wy, wz, r, g, b, a, 0.5f, 0.5f, 0xF000F0);
            }
        }
    }

    /**
     * Desenha os quads de fissura do passe pedido. UV neutro.
     */
    private void fissuras(VertexConsumer vc, FissurasGrays.Saida esc, byte passe, int luz) {
        Matrix4f m4 = osso4;
        Matrix3f m3 = osso3;
        // Every crack quad uses the same normal, the bone's second matrix column.
        float nx = m3.m10(), ny = m3.m11(), nz = m3.m12();
        float[] v = esc.v;
        for (int q = 0; q < esc.quads; q++) {
            if (esc.passe[q] != passe) continue;
            for (int i = 0; i < 4; i++) {
                // Each vertex takes 7 floats (xyz, rgba) and each quad 4 vertices; quad 2, vertex
                // 1 starts at (2*4+1)*7 = 63.
                int o = (q * 4 + i) * 7;
                vert(vc, m4, v[o], v[o + 1], v[o + 2], nx, ny, nz, v[o + 3], v[o + 4], v[o + 5], v[o + 6],
                        0.5f, 0.5f, luz);
            }
        }
    }

    private static void vert(VertexConsumer vc, Matrix4f m4, float x, float y, float z,
                             float nx, float ny, float nz, float r, float g, float b, float a,
                             float u, float v, int luz) {
        // Applies the bone's pose matrix to the point (x, y, z, 1), including translation, and
        // writes constant UV 0.5 with the default overlay.
        vc.m_5954_(m4.m00() * x + m4.m10() * y + m4.m20() * z + m4.m30(),
                m4.m01() * x + m4.m11() * y + m4.m21() * z + m4.m31(),
                m4.m02() * x + m4.m12() * y + m4.m22() * z + m4.m32(),
                r, g, b, a, u, v, OverlayTexture.f_118083_, luz, nx, ny, nz);
    }

    private static void falhou(@Nullable Throwable erro) {
        if (avisou) return;
        avisou = true;
        LogUtil.error(Env.CLIENT,
                "Visual divino: as pedras do Grays falharam (o corpo fica sem elas): {}",
                String.valueOf(erro));
    }

    /**
     * Debug line giving occupied budget slots and the number of tracked animations.
     */
    public static String resumo() {
        return "pedras do Grays: " + ORCAMENTO.ocupadas() + " vagas, " + ANIMS.size() + " animações";
    }
}
