/*
 * Draws the Freeza clan's 3D crown as a GeckoLib layer over the player model. Each frame runs
 * preRender, then renderForBone, then render. preRender checks race, visibility, level of detail
 * and a shared per-player budget, then advances that player's CoroaFreezaAnim into the frame
 * buffer `quadro`. renderForBone copies the pose of the bone named in the definition. render
 * builds the triangles with def.montar and writes them into one or two buffers. The static
 * definition, budget and animation map are shared by every layer instance; the flags and matrices
 * belong to one instance and are reset each frame.
 */
package com.dragonminez.champions.divino.visual.frostdemon;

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
import com.dragonminez.champions.divino.visual.sinal.SinalSobreAura;
import com.dragonminez.champions.forms.mesh.ChampionsFormMeshResources;
import com.dragonminez.champions.multidao.client.MultidaoLod;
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

/** Desenha a coroa 3D do Clã Freeza como {@code GeoRenderLayer} do modelo do
 *  jogador, presa ao osso {@code def.osso}: preRender decide, renderForBone
 *  captura a matriz do osso, render emite dois passes. Qualquer falha desliga
 *  a coroa sem derrubar o render. */
public final class CoroaFreezaCamada<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
    public static final ResourceLocation DADOS =
            ResourceLocation.fromNamespaceAndPath("dragonminez", VisualArquivos.caminho("frostdemon", "coroa"));

    /** Piso de luz de bloco do primeiro passe. */
    public static final int LUZ_MIN = 7;

    /**
     * Starts as CoroaFreeza.NENHUMA and is replaced only by def() when the resource version
     * changes. Any read or validation failure also stores NENHUMA.
     */
    private static CoroaFreeza def = CoroaFreeza.NENHUMA;
    /**
     * Starts at -1, so the first def() call reads the resource whenever VisualRecursos.versao()
     * returns anything else.
     */
    private static int versaoVista = -1;

    /**
     * One budget shared by every player. preparar asks it for a slot each frame, and a refusal
     * means no crown for that player this frame.
     */
    private static final SinalOrcamento ORCAMENTO = new SinalOrcamento();
    /**
     * Animations keyed by entity id. They are created on first use in preparar and dropped by
     * podar.
     */
    private static final Int2ObjectOpenHashMap<CoroaFreezaAnim> ANIMS = new Int2ObjectOpenHashMap<>();
    private static long ultimaPoda;
    /**
     * Makes falhou log only the first failure.
     */
    private static boolean avisou;

    // Estado do frame: preRender decide, renderForBone captura o osso, render emite.
    private boolean ativo, guardado;
    /**
     * Bone pose copied in renderForBone and read by passe. It is only valid while `guardado` is
     * true.
     */
    private final Matrix4f osso4 = new Matrix4f();
    private final Matrix3f osso3 = new Matrix3f();
    /**
     * Filled by CoroaFreezaAnim.atualizar and then read by def.montar in the same frame.
     */
    private final CoroaFreeza.Quadro quadro = new CoroaFreeza.Quadro();
    private final CoroaFreeza.Saida saida = new CoroaFreeza.Saida();

    public CoroaFreezaCamada(GeoRenderer<T> renderer) {
        super(renderer);
    }

    static CoroaFreeza def() {
        int versao = VisualRecursos.versao();
        // The version is stored before reading, so a broken file is not reread every frame. It is
        // retried only after the resource version changes.
        if (versao != versaoVista) {
            versaoVista = versao;
            def = ler();
        }
        return def;
    }

    private static CoroaFreeza ler() {
        try {
            Optional<Resource> recurso = Minecraft.m_91087_().m_91098_().m_213713_(DADOS);
            if (recurso.isEmpty()) return CoroaFreeza.NENHUMA;
            CoroaFreeza def;
            try (Reader reader = recurso.get().m_215508_()) {
                def = CoroaFreeza.ler(VisualArquivos.objeto(reader, DADOS.toString()));
            }
            // A definition that parsed but has validation problems is logged and discarded, which
            // leaves the 2D crown.
            List<String> problemas = def.validar();
            if (!problemas.isEmpty()) {
                LogUtil.error(Env.CLIENT, "Visual divino: a coroa do Clã Freeza inválida (fica a 2D): {}", problemas);
                return CoroaFreeza.NENHUMA;
            }
            return def;
        } catch (Exception e) {
            LogUtil.error(Env.CLIENT, "Visual divino: {} não leu ({}); fica a coroa 2D", DADOS, e.toString());
            return CoroaFreeza.NENHUMA;
        }
    }

    /** Coroa 3D ligada: parte SINAL ativa, recurso válido e gancho formasHd da raça. */
    public static boolean ligada() {
        return VisualDivino.ligado(VisualConfig.Parte.SINAL)
                && def().vale()
                && VisualDivino.gancho("formasHd", RacaDivina.CLA_FREEZA);
    }

    public static boolean substitui(String versao) {
        return def().substitui(versao);
    }

    @Override
    public void preRender(PoseStack poses, T jogador, BakedGeoModel modelo, RenderType tipo,
                          MultiBufferSource buffers, VertexConsumer buffer, float tick, int luz, int overlay) {
        // Both flags are cleared first, so a capture from the previous player or frame can never
        // reach render.
        ativo = false;
        guardado = false;
        if (!VisualDivino.ligado(VisualConfig.Parte.SINAL) || jogador == null) return;
        try {
            // LinkageError is caught too, so missing classes at runtime turn the crown off through
            // falhou.
            ativo = preparar(jogador);
        } catch (RuntimeException | LinkageError e) {
            ativo = false;
            falhou(e);
        }
    }

    private boolean preparar(T jogador) {
        if (VisualJogador.racaDe(jogador, VisualConfig.Parte.SINAL) != RacaDivina.CLA_FREEZA) return false;
        if (jogador.m_5833_() || jogador.m_20145_() || jogador.m_21224_()) return false;
        // Só no LOD completo; em primeira pessoa o próprio jogador não vê a coroa.
        if (MultidaoLod.atual() != MultidaoLod.Nivel.COMPLETO) return false;
        if (!ligada()) return false;
        Minecraft client = Minecraft.m_91087_();
        boolean local = jogador == client.f_91074_;
        if (local && client.f_91080_ == null && client.f_91066_.m_92176_().m_90612_()
                && client.m_91288_() == jogador) return false;

        VisualConfig config = VisualDivino.config();
        long agora = VisualJogador.agora();
        // The local player is passed to the budget together with the squared distance and the
        // configured cap and distance.
        if (!ORCAMENTO.pedir(jogador.m_19879_(), agora, config.sinalMax,
                VisualJogador.distancia2(jogador), config.sinalDistancia, local)) return false;

        PacoteVisivel estado = VisualJogador.estado(jogador.m_19879_());
        // With no network state, zero spires are lit and zone 0 is used. CoroaFreezaAnim clamps
        // these anyway: 7 active becomes 4, and a zone past the end becomes the last zone.
        int ativos = estado != null ? estado.valor(0) : 0;
        int zona = estado != null ? estado.valor(1) : 0;

        CoroaFreezaAnim anim = ANIMS.get(jogador.m_19879_());
        // Created lazily. On its first update the animation jumps straight to the final state
        // instead of animating in.
        if (anim == null) ANIMS.put(jogador.m_19879_(), anim = new CoroaFreezaAnim());
        // Bit 0 of value 2 drives the decree glow. The passive aura option drives the critical
        // glow, which CoroaFreezaAnim applies only from zone index 2 upward.
        anim.atualizar(def, ativos, zona,
                estado != null && estado.bit(2, 0),
                DivinoClienteOpcoes.auraReagePassiva(), agora, quadro);
        // Set after atualizar so montar gets a per-player seed from the entity id.
        quadro.semente = jogador.m_19879_();
        podar(agora);
        return true;
    }

    private static void podar(long agora) {
        // Prunes at most once every 2 s. Animations unused for more than 5 s are removed, so a
        // player who comes back starts fresh.
        if (agora - ultimaPoda < 2_000L) return;
        ultimaPoda = agora;
        if (ANIMS.isEmpty()) return;
        ANIMS.int2ObjectEntrySet().removeIf(e -> agora - e.getValue().ultimoUso > 5_000L);
    }

    @Override
    public void renderForBone(PoseStack poses, T jogador, GeoBone osso, RenderType tipo,
                              MultiBufferSource buffers, VertexConsumer buffer, float tick, int luz, int overlay) {
        if (!ativo) return;
        // Only the first visible bone with the configured name is captured. Clearing `ativo` stops
        // any later bone with the same name from overwriting the pose.
        if (!osso.isHidden() && def.osso.equals(osso.getName())) {
            ativo = false;
            PoseStack.Pose pose = poses.m_85850_();
            osso4.set(pose.m_252922_());
            osso3.set(pose.m_252943_());
            guardado = true;
        }
    }

    @Override
    public void render(PoseStack poses, T jogador, BakedGeoModel modelo, RenderType tipo,
                       MultiBufferSource buffers, VertexConsumer buffer, float tick, int luz, int overlay) {
        // Clears `ativo` in case the bone was never found this frame.
        ativo = false;
        if (!guardado) return;
        guardado = false;
        // Reads the cached field directly instead of def(), so the definition cannot be swapped
        // between preRender and drawing.
        CoroaFreeza def = CoroaFreezaCamada.def;
        if (!def.vale()) return;

        boolean aberto = false;
        // Aura silhouette capture is paused while the crown is drawn. The finally block always
        // resumes it, even after the early return on zero triangles.
        AuraSilhuetaApi.suspenderCaptura();
        try {
            def.montar(quadro, saida);
            // This return happens before `aberto` is set, so nothing was drawn and the incoming
            // buffer is not requested again.
            if (saida.tris == 0) return;
            aberto = true;

            ResourceLocation textura = ChampionsFormMeshResources.branca();
            // Only block light is raised to LUZ_MIN, and sky light is kept. A block light of 3
            // becomes 7, while 12 stays 12.
            int luzBranca = LightTexture.m_109885_(
                    Math.max(LightTexture.m_109883_(luz), LUZ_MIN), LightTexture.m_109894_(luz));

            // Passe 0, com a luz do jogador (piso LUZ_MIN).
            passe(buffers.m_6299_(RenderType.m_110458_(textura)),
                    (byte) 0, luzBranca);

            // Passe 1, em luz máxima; pode ir por cima da aura.
            RenderType recorte = RenderType.m_234338_(textura);
            // Drawing over the aura needs the definition flag, the config hook, and
            // SinalSobreAura.abrir to succeed. Otherwise the second pass goes to the ordinary
            // cutout buffer.
            if (def.sobreAura && VisualDivino.config().gancho("sinalSobreAura", RacaDivina.CLA_FREEZA.id)
                    && SinalSobreAura.abrir(jogador, recorte)) {
                try {
                    passe(SinalSobreAura.consumidor(), (byte) 1, 15728880);
                } finally {
                    // Closed in finally so a failure inside the pass never leaves the over-aura
                    // consumer open.
                    SinalSobreAura.fechar();
                }
            } else {
                passe(buffers.m_6299_(recorte), (byte) 1, 15728880);
            }
        } catch (RuntimeException | LinkageError e) {
            falhou(e);
        } finally {
            AuraSilhuetaApi.retomarCaptura();
            // Depois de desenhar, volta a pedir o buffer do tipo de entrada.
            if (aberto && tipo != null) buffers.m_6299_(tipo);
        }
    }

    /** Despeja os triângulos do {@code idPasse} no consumidor: posição pela
     *  matriz do osso, normal pela 3×3 do mesmo osso. Cada triângulo sai como
     *  quad com o último vértice repetido. */
    private void passe(VertexConsumer buffer, byte idPasse, int luz) {
        // Each vertex takes 10 floats: position at 0 to 2, colour at 3 to 6 and normal at 7 to 9.
        // Each triangle takes 3 vertices, so triangle 2 starts at float 60.
        Matrix4f osso = this.osso4;
        Matrix3f normal = this.osso3;
        float[] v = saida.v;
        for (int t = 0; t < saida.tris; t++) {
            // Triangles tagged for the other pass are skipped, so each call writes only its own
            // pass.
            if (saida.passe[t] != idPasse) continue;
            int base = t * 3 * 10;
            float nx = v[base + 7], ny = v[base + 8], nz = v[base + 9];
            // Only the first vertex's normal is transformed, and it is used for all four emitted
            // vertices. JOML's mCR names put the column first, so this is the 3×3 matrix times the
            // normal.
            float hx = normal.m00() * nx + normal.m10() * ny + normal.m20() * nz;
            float hy = normal.m01() * nx + normal.m11() * ny + normal.m21() * nz;
            float hz = normal.m02() * nx + normal.m12() * ny + normal.m22() * nz;
            for (int i = 0; i < 4; i++) {
                // i = 0, 1, 2, 2 emits the triangle as a quad whose fourth vertex repeats the
                // third.
                int vertice = Math.min(i, 2);
                int off = base + vertice * 10;
                float x = v[off], y = v[off + 1], z = v[off + 2];
                // UV is fixed at 0.5, 0.5 over the white texture, so the colour comes entirely
                // from the vertex RGBA.
                buffer.m_5954_(
                        osso.m00() * x + osso.m10() * y + osso.m20() * z + osso.m30(),
                        osso.m01() * x + osso.m11() * y + osso.m21() * z + osso.m31(),
                        osso.m02() * x + osso.m12() * y + osso.m22() * z + osso.m32(),
                        v[off + 3], v[off + 4], v[off + 5], v[off + 6],
                        0.5f, 0.5f,
                        OverlayTexture.f_118083_,
                        luz,
                        hx, hy, hz);
            }
        }
    }

    private static void falhou(@Nullable Throwable e) {
        if (avisou) return;
        // After the first failure is logged, later ones are silent for the rest of the session.
        avisou = true;
        LogUtil.error(Env.CLIENT,
                "Visual divino: a coroa 3D do Clã Freeza falhou (fica sem ela): {}", String.valueOf(e));
    }

    /** Resumo de estado para depuração. */
    public static String resumo() {
        // Reports the occupied budget slots and the number of live animations.
        return "coroa do Clã Freeza: " + ORCAMENTO.ocupadas() + " vagas, " + ANIMS.size() + " animações";
    }
}
