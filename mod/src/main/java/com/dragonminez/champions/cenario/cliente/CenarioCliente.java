/*
 * Draws received scenarios on the client at three render stages: after sky, after entities and
 * after particles. Each stage keeps only the scenes that match the current dimension, the player's
 * theme and the distance from the camera. It then draws statues, spheres or additive effects at
 * once, or, with a shader pack active, queues statues (sky stage) and effects (particle stage)
 * through ShaderPackEffectPass. A frame counter that rises at each render-tick start lets the
 * camera snapshot Q be taken once per frame and shared by all stages. On logout the client package
 * is cleared and drawing resources are released on the render thread.
 */
package com.dragonminez.champions.cenario.cliente;

import com.dragonminez.champions.ambiente.cliente.AmbienteCliente;
import com.dragonminez.champions.ambiente.comum.AmbienteTema;
import com.dragonminez.champions.cenario.CenarioRede;
import com.dragonminez.champions.cenario.comum.CenarioCalc;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CenarioCliente {

    private CenarioCliente() {}

    /**
     * Holds the camera, projection, frustum and camera position for one frame; it is refreshed
     * only when its quadro differs from quadroAtual.
     */
    static final CenarioQuadro Q = new CenarioQuadro();
    static long quadroAtual;
    /**
     * Counts stage failures so that only the 1st, 201st, 401st and so on get logged.
     */
    static int avisos;

    /**
     * Null means the config file has not been read yet; after lerArquivo both fields are non-null.
     */
    static Boolean ligadoArq;
    static Boolean efeitosArq;

    static void lerArquivo() {
        // Both switches default to true before reading, so a missing file, a missing key or
        // unreadable JSON leaves them on.
        if (ligadoArq != null) return;
        ligadoArq = true;
        efeitosArq = true;
        try {
            Path path = FMLPaths.CONFIGDIR.get().resolve("dragonminez")
                    .resolve("cenario_cliente.json");
            if (!Files.exists(path)) return;
            JsonObject raiz = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if (raiz.has("ligado")) ligadoArq = raiz.get("ligado").getAsBoolean();
            if (raiz.has("efeitos")) efeitosArq = raiz.get("efeitos").getAsBoolean();
        } catch (Exception e) {
            CenarioGl.LOG.warn("[Cenario] cenario_cliente.json ilegivel (fica tudo ligado): {}", e.toString());
        }
    }

    // Bits: 1 desliga as estatuas, 2 as esferas; 4 e 8 juntos desligam os efeitos.
    public static volatile int auditDesligar;

    /**
     * Returns false when the file turns effects off; otherwise it follows AmbienteCliente, and
     * treats a throw or link error there as on.
     */
    static boolean efeitosLigados() {
        lerArquivo();
        if (!efeitosArq) return false;
        try {
            return AmbienteCliente.ligado();
        } catch (RuntimeException | LinkageError e) {
            return true;
        }
    }

    static boolean reduzido() {
        try {
            return AmbienteCliente.reduzido();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Failures count as no shader pack here, as not reduced in reduced() and as no shadow pass in
     * sombra().
     */
    static boolean pack() {
        try {
            return IrisCompat.isShaderPackInUse();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    static boolean sombra() {
        try {
            return IrisCompat.isRenderingShadowPass();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void estagio(RenderLevelStageEvent evento) {
        RenderLevelStageEvent.Stage estagio = evento.getStage();

        boolean ceu = estagio == RenderLevelStageEvent.Stage.AFTER_SKY;
        boolean entidades = estagio == RenderLevelStageEvent.Stage.AFTER_ENTITIES;
        boolean particulas = estagio == RenderLevelStageEvent.Stage.AFTER_PARTICLES;
        if (!ceu && !entidades && !particulas) return;

        // Skips when nothing is received, nothing is loaded and the version is unchanged; a
        // changed version still passes, so sincronizar can react to a clear.
        if (CenarioRede.noCliente == null && CenarioDesenho.CENAS.isEmpty()
                && CenarioDesenho.versaoVista == CenarioRede.versao) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        if (sombra()) return; // nada e desenhado no passe de sombras

        lerArquivo();
        if (!ligadoArq) return;

        boolean pack = pack();

        // The sky stage only matters with a shader pack, where it queues statues; without a pack,
        // statues are drawn at AFTER_ENTITIES instead.
        if (ceu && !pack) return;
        // The particle stage stops when effects are off or when bits 4 and 8 are both set:
        // auditDesligar = 12 gives 12 & 12 == 12 and skips, while 4 alone gives 4 and goes on.
        if (!ceu && !entidades && (!efeitosLigados() || (auditDesligar & 0b1100) == 0b1100)) return;

        // Set once anything is drawn directly here, so that finally restores the shared GL state.
        boolean velado = false;
        try {
            CenarioDesenho.sincronizar();
            if (CenarioDesenho.CENAS.isEmpty()) return;

            if (Q.quadro != quadroAtual) Q.pegar(evento.getCamera(), evento.getProjectionMatrix(), evento.getFrustum(), evento.getPartialTick(), quadroAtual);
            // Fog is read only for the entity and particle stages.
            if (!ceu) Q.pegarNevoa();

            String dimensao = mc.f_91073_.m_46472_().m_135782_().toString();
            // Render distance in chunks times 16 gives blocks, for example 12 chunks gives 192.0.
            double alcanceVisao = mc.f_91066_.m_193772_() * 16.0D;

            List<CenarioDesenho.Cena> pendentes = null;
            List<Boolean> perto = null;

            for (CenarioDesenho.Cena cena : CenarioDesenho.CENAS.values()) {
                if (!dimensao.equals(cena.def.dimensao)) continue;
                if (!cena.def.tema.isEmpty()) {
                    // The theme is looked up only for scenes that limit themselves to a theme.
                    String tema = temaDoJogador();
                    if (!CenarioCalc.temaCasa(cena.def.tema, tema, temaBase(tema))) continue;
                }
                // Straight-line distance from the camera to the scene origin.
                double dist = Math.sqrt(Math.pow(Q.cx - cena.giro.ox, 2)
                        + Math.pow(Q.cy - cena.giro.oy, 2)
                        + Math.pow(Q.cz - cena.giro.oz, 2));
                if (!CenarioCalc.noAlcance(dist, cena.def.raio, alcanceVisao, cena.inst.alcanceTudo)) continue;

                if (ceu) {
                    // The sky stage only collects scenes that have statues, unless bit 1 is set.
                    if ((auditDesligar & 1) == 0 && !cena.inst.estatuas.isEmpty()) {
                        if (pendentes == null) pendentes = new ArrayList<>();
                        pendentes.add(cena);
                    }
                    continue;
                }

                if (entidades) {
                    // Statues are drawn here only without a pack; spheres are drawn with or
                    // without a pack unless bit 2 is set.
                    if (!pack && (auditDesligar & 1) == 0 && !cena.inst.estatuas.isEmpty()) {
                        velado = true;
                        CenarioDesenho.estatuas(Q, cena);
                    }
                    if ((auditDesligar & 2) == 0) CenarioDesenho.esferas(Q, cena);
                    continue;
                }

                // Near effects need the scene within alcanceEfeitos and the environment not in
                // reduced mode.
                boolean efeitos = CenarioCalc.efeitosPerto(dist, cena.def.alcanceEfeitos) && !reduzido();
                CenarioDesenho.prepararInstancias(cena);
                if (!pack) {
                    velado = true;
                    CenarioDesenho.aditivo(Q, cena, efeitos, false);
                    continue;
                }

                // Both lists grow in step, so perto.get(i) is the near flag of pendentes.get(i).
                if (pendentes == null) {
                    pendentes = new ArrayList<>();
                    perto = new ArrayList<>();
                }
                pendentes.add(cena);
                perto.add(efeitos);
            }

            if (pendentes != null) {
                // In the sky stage perto stays null, which depoisDoPack reads as statue mode.
                depoisDoPack(ceu ? CHAVE_ESTATUAS : CHAVE_EFEITOS, pendentes, perto);
            }
        } catch (RuntimeException | LinkageError e) {
            if (avisos++ % 200 == 0) {
                CenarioGl.LOG.warn("[Cenario] o estagio {} falhou: {}", estagio, e.toString());
            }
        } finally {
            if (velado) {
                // Unbinds the vertex buffer and turns culling, depth writes and the vanilla blend
                // cache back on after direct drawing.
                VertexBuffer.m_85931_();
                RenderSystem.enableCull();
                RenderSystem.depthMask(true);
                ChampionsBlend.restoreVanillaCache();
            }
        }
    }

    private static final Object CHAVE_ESTATUAS = new Object();
    private static final Object CHAVE_EFEITOS = new Object();

    /**
     * The closure keeps the lists and draws them later inside the shader-pack pass, with the last
     * aditivo argument true. Each stage submits under its own fixed key.
     */
    static void depoisDoPack(Object chave, List<CenarioDesenho.Cena> cenas, List<Boolean> perto) {
        ShaderPackEffectPass.submit(chave, false, () -> {
            try {
                for (int i = 0; i < cenas.size(); i++) {
                    if (perto == null) CenarioDesenho.estatuas(Q, cenas.get(i));
                    else CenarioDesenho.aditivo(Q, cenas.get(i), perto.get(i), true);
                }
            } finally {
                VertexBuffer.m_85931_();
            }
        });
    }

    @SubscribeEvent
    public static void novoQuadro(TickEvent.RenderTickEvent evento) {
        // Counts only the START phase, so the counter rises once per frame.
        if (evento.phase == TickEvent.Phase.START) quadroAtual++;
    }

    static String temaDoJogador() {
        try {
            return AmbienteCliente.temaId();
        } catch (RuntimeException | LinkageError e) {
            return "";
        }
    }

    private static String temaVisto = "";
    private static String temaVistoBase = "";

    /**
     * Caches by String identity: the same instance reuses the last base, while a new instance with
     * equal text recomputes it.
     */
    static String temaBase(String temaId) {
        if (temaId != temaVisto) {
            temaVisto = temaId;
            temaVistoBase = AmbienteTema.base(temaId);
        }
        return temaVistoBase;
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        CenarioRede.limparNoCliente();
        // Release is put off to the render thread, since this event may not run on it.
        RenderSystem.recordRenderCall(CenarioDesenho::soltar);
    }
}
