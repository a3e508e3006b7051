package com.dragonminez.champions.garimpo.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.client.GlPixels;
import com.dragonminez.champions.garimpo.cliente.cena.GarimpoCenaLinha;
import com.dragonminez.champions.garimpo.cliente.fx.GxAmbiente;
import com.dragonminez.champions.garimpo.cliente.fx.GxCena;
import com.dragonminez.champions.garimpo.cliente.fx.GxCeuCalc;
import com.dragonminez.champions.garimpo.cliente.fx.GxDesenho;
import com.dragonminez.champions.garimpo.cliente.fx.GxFlutua;
import com.dragonminez.champions.garimpo.cliente.fx.GxGl;
import com.dragonminez.champions.garimpo.cliente.fx.GxGrade;
import com.dragonminez.champions.garimpo.rede.GarimpoCargaS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoEstadoS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoMapaS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoMundoS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoPortaisS2C;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * Ponte entre o renderer do Garimpo e o jogo: junta o estado que vem pela rede (e o que o
 * cliente já tem) dentro de um {@link GxCena} e despacha o desenho: o mundo e o céu no
 * {@code AFTER_PARTICLES}, e os efeitos de tela no GUI.
 *
 * <p>Depois de cada desenho o estado OpenGL volta ao jogo, inclusive o cache do
 * ShaderInstance ativo.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class GarimpoRender {

    private GarimpoRender() {}

    static GxDesenho desenho;
    static boolean falhou;
    static boolean avisou;
    static CompletableFuture<int[]> nebulosa;

    // Uma cena reaproveitada a cada quadro: o desenho não aloca no caminho quente.
    static final GxCena C = new GxCena();
    static final GxAmbiente AMB = new GxAmbiente();
    static final GxDesenho.Tela TELA = new GxDesenho.Tela();
    // Chaves dos passes do shader-pack: céu e mundo.
    private static final Object CHAVE_CEU = new Object();
    private static final Object CHAVE_MUNDO = new Object();

    /** Tinge o ambiente pela liga do planeta; sem liga conhecida, vale a prata. */
    static void tingir(GxAmbiente.Valor v, String id) {
        // A name matching several alloys takes the first that matches, in the order cobre, ouro,
        // platina.
        float r, g, b;
        if (id.contains("cobre"))        { r = 1.08f; g = 0.95f; b = 0.90f; }
        else if (id.contains("ouro"))    { r = 1.06f; g = 1.00f; b = 0.86f; }
        else if (id.contains("platina")) { r = 0.90f; g = 1.02f; b = 1.12f; }
        else                             { r = 0.97f; g = 1.00f; b = 1.05f; }
        // The tint is multiplied, so it must be applied to a fresh copy each frame. For example,
        // copper turns (1, 1, 1) into (1.08, 0.95, 0.90).
        v.tinta[0] *= r; v.tinta[1] *= g; v.tinta[2] *= b;
    }
    /** Matrizes do último quadro de mundo. */
    static final Matrix4f VISTA = new Matrix4f();
    static final Matrix4f PROJ = new Matrix4f();

    /**
     * Scene time is counted in seconds from class load.
     */
    static final long T0 = System.nanoTime();

    // Alcance do terreno conhecido; até 16 vale o da renderização.
    static volatile float longeTerreno;

    static final class EstadoJogo implements GxGl.Estado {
        @Override public void semMistura() { RenderSystem.disableBlend(); }

        @Override public void mistura(int sr, int dr, int sa, int da) {
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(sr, dr, sa, da);
        }

        /**
         * RenderSystem is called first so that its cache matches the request. The raw calls then
         * reach the driver even when the cache believes the state is already set.
         */
        @Override public void profundidade(boolean teste, boolean escrita, int func) {
            if (teste) RenderSystem.enableDepthTest();
            else RenderSystem.disableDepthTest();
            RenderSystem.depthMask(escrita);
            RenderSystem.depthFunc(func);
            // Espelho em GL cru: aplica o mesmo estado direto no driver, além do cache do
            // RenderSystem.
            if (teste) GL11.glEnable(GL11.GL_DEPTH_TEST);
            else GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(escrita);
            GL11.glDepthFunc(func);
        }

        @Override public void recorteFaces(boolean on) {
            if (on) RenderSystem.enableCull();
            else RenderSystem.disableCull();
        }

        @Override public void programa(int id) { GlStateManager._glUseProgram(id); }

        @Override public void textura(int unidade, int id) {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unidade);
            RenderSystem.bindTexture(id);
        }

        @Override public void vao(int id) { GlStateManager._glBindVertexArray(id); }

        @Override public void buffer(int id) {
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, id);
        }
    }

    /** Sobe o desenho sob demanda; depois de uma falha fica desligado até {@link #liberar()}. */
    static boolean garantir() {
        if (desenho != null) {
            // The finished nebula is joined only once, because the future is cleared right after.
            // A failure inside the handoff marks the renderer as failed.
            if (!desenho.temCeu() && nebulosa != null && nebulosa.isDone()) {
                // A nebulosa é calculada à parte: o desenho já está valendo, o céu a
                // recebe quando fica pronta.
                try { desenho.nebulosa(nebulosa.join()); } catch (RuntimeException e) { falhar(e); }
                nebulosa = null;
            }
            return true;
        }
        if (falhou) return false;
        try {
            // Todo buffer de imagem que o Garimpo sobe usa alinhamento de desempacote 4,
            // devolvido ao valor anterior depois.
            GxGl.antesDeSubir = () -> GlPixels.desempacotar(4);
            GxGl.depoisDeSubir = GlPixels::devolverDesempacote;
            GxGl.Fonte fonte = nome -> {
                ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(
                        "dmz_garimpo", "shaders/garimpo/" + nome);
                // A failed lookup or read here surfaces while GxDesenho is being built. It is
                // caught below and turns the renderer off instead of ending the game.
                try (InputStream in = Minecraft.m_91087_().m_91098_()
                        .m_215593_(rl).m_215507_()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            };
            desenho = new GxDesenho(new EstadoJogo(), fonte);
            // A new 1024x512 nebula is started only when none is pending. A pending future
            // survives liberar() and is handed to the next GxDesenho.
            if (nebulosa == null) {
                nebulosa = CompletableFuture.supplyAsync(
                        () -> GxCeuCalc.nebulosa(1024, 512), Util.m_183991_());
            }
            return true;
        } catch (IOException | RuntimeException | LinkageError e) {
            falhar(e);
            return false;
        } finally {
            // Devolve o estado GL ao jogo em qualquer caso.
            restaurar();
        }
    }

    /**
     * avisou is never reset, so only the first failure of the session is logged. Later failures
     * after a liberar() stay silent.
     */
    static void falhar(Throwable e) {
        falhou = true;
        if (!avisou) {
            avisou = true;
            GarimpoCliente.LOG.error("o desenho do Garimpo foi desligado (o jogo segue): {}", e.toString());
        }
    }

    // ------------------------------------------------------------------
    //  Estado para devolver ao jogo
    // ------------------------------------------------------------------

    static void restaurar() {
        GlStateManager._glBindVertexArray(0);
        GlStateManager._glUseProgram(0);
        // Unit 1 is cleared before unit 0, so the active texture unit ends on 0.
        RenderSystem.activeTexture(GL13.GL_TEXTURE1);
        RenderSystem.bindTexture(0);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.bindTexture(0);
        RenderSystem.depthMask(true);
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        BufferUploader.m_231208_();
        // Program 0 was bound above, so the game's active shader, if any, is handed back to keep
        // its ShaderInstance cache in step, as the class contract requires.
        ShaderInstance ativo = GameRenderer.m_172808_();
        if (ativo != null) ativo.m_173362_();
        // Devolve o cache de mistura ao estado do vanilla.
        ChampionsBlend.restoreVanillaCache();
    }

    // ------------------------------------------------------------------
    //  Ciclo de vida
    // ------------------------------------------------------------------

    /** Solta os recursos GL do desenho e permite subi-lo de novo. */
    static void liberar() {
        if (desenho != null) {
            // Errors while releasing are swallowed so that the reference and the copy texture are
            // still dropped.
            try { desenho.soltar(); } catch (RuntimeException ignored) {}
            desenho = null;
        }
        if (texCopia != 0) { GL11.glDeleteTextures(texCopia); texCopia = 0; }
        // Clearing falhou lets garantir() try to build the renderer again on the next frame.
        falhou = false;
    }

    // ------------------------------------------------------------------
    //  Os dois estágios
    // ------------------------------------------------------------------

    /** Tem alguma coisa do Garimpo para mostrar neste quadro? */
    static boolean algoNoQuadro() {
        // A missing level means nothing is shown. Inside the dimension, or with a scripted scene,
        // something is always shown.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return false;
        if (GarimpoCliente.naDimensao()) return true;
        if (GarimpoCenas.tipo != 0) return true;
        // Os portais aparecem também fora da dimensão.
        String dim = mc.f_91073_.m_46472_().m_135782_().toString();
        for (GarimpoPortaisS2C.Portal p : GarimpoCliente.portais) {
            if (dim.equals(p.dim())) return true;
        }
        return false;
    }

    static GxAmbiente.Clima clima() {
        GarimpoEstadoS2C e = GarimpoCliente.estado;
        if (e == null) return GxAmbiente.Clima.DISPUTA;
        // With no state yet, the climate defaults to DISPUTA. Phase 7 shows KATCHIN only once its
        // state reaches 2.
        return switch (e.fase) {
            case 3, 4 -> GxAmbiente.Clima.TREGUA;
            case 5, 6 -> GxAmbiente.Clima.DISPUTA;
            case 7 -> (GarimpoCliente.katchin != null
                    && GarimpoCliente.katchin.estado() >= 2)
                    ? GxAmbiente.Clima.KATCHIN : GxAmbiente.Clima.DISPUTA;
            case 8 -> GxAmbiente.Clima.ERUPCAO;
            case 9, 10, 11 -> GxAmbiente.Clima.DESABAMENTO;
            default -> GxAmbiente.Clima.DISPUTA;
        };
    }

    /**
     * This clamps to [0, 1]. NaN fails both comparisons and passes through unchanged.
     */
    static double sat(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    /**
     * Distância de corte: o alcance do terreno, quando conhecido, ou a distância de
     * renderização do jogo (no mínimo 2 chunks).
     */
    static double longe(Minecraft mc) {
        // With a render distance of 12 chunks and no known terrain range, this gives 192 blocks.
        // Settings below 2 chunks still give 32 blocks.
        return longeTerreno > 16f ? longeTerreno : Math.max(2, mc.f_91066_.m_193772_()) * 16.0;
    }

    static double alcance(Minecraft mc, double x, double z, double ox, double oz, double longe) {
        // Só aparece o que está num chunk carregado.
        if (mc.f_91073_ == null || !mc.f_91073_.m_7726_().m_5563_(
                SectionPos.m_235865_(x), SectionPos.m_235865_(z))) return 0;
        return GxAmbiente.alcance(Math.sqrt((x - ox) * (x - ox)
                + (z - oz) * (z - oz)), longe);
    }

    /** Rastro de posições de cada cápsula carregada, por id. */
    private static final Map<Integer, double[][]> RASTROS = new HashMap<>();

    /**
     * VISTA and PROJ must already hold this frame's matrices, because they are copied into the
     * scene here.
     */
    static void montar(double ox, double oy, double oz) {
        Minecraft mc = Minecraft.m_91087_();
        GxCena c = C;
        long agora = GarimpoCliente.agora();

        c.limpar();
        c.t = (System.nanoTime() - T0) / 1e9;
        c.ox = ox; c.oy = oy; c.oz = oz;
        c.vista.set(VISTA);
        c.proj.set(PROJ);
        c.largura = mc.m_91268_().m_85441_();
        c.altura = mc.m_91268_().m_85442_();
        c.movimentoReduzido = GarimpoCenas.reduzido();
        c.planeta = GarimpoCliente.naDimensao();

        GarimpoEstadoS2C est = GarimpoCliente.estado;
        // Whatever alpha nivelCor carries, the colour is forced fully opaque.
        int cor = est == null ? 0xFFCFD8E6 : (est.nivelCor | 0xFF000000);

        if (c.planeta) {
            // O clima vem da fase do evento.
            AMB.pedir(clima(), 4000L, agora);
            AMB.copiarPara(c.amb, agora);
            // A tinta vem da liga do planeta.
            tingir(c.amb, est == null ? "" : est.ambiente);
            GarimpoMapaS2C mp = GarimpoCliente.mapa;
            if (mp != null) { c.cx = mp.katX; c.cy = mp.katY; c.cz = mp.katZ; }
            else { c.cx = ox; c.cy = oy; c.cz = oz; }
            ancoras(c, mp);
            // Desabamento: o raio anda do atual ao alvo numa rampa local que termina no
            // instante-alvo do servidor.
            GarimpoMundoS2C.Desabamento da = GarimpoCliente.desabamento;
            if (da != null && da.etapa() > 0) {
                // The ramp runs from the packet's arrival to the server target, converted to local
                // time, with a denominator of at least 1 ms. For example, received at 1000, target
                // at 5000 and now 3000 gives f = 0.5. A radius going from 140 to 60 is then at
                // 100. A target of zero or less jumps straight to the target radius.
                double f = da.alvoMs() <= 0 ? 1.0 : sat(
                        (double)(agora - GarimpoCliente.desabamentoRecebidoMs)
                        / Math.max(1L, GarimpoCliente.local(da.alvoMs())
                                - GarimpoCliente.desabamentoRecebidoMs));
                c.desabaRaio = da.raioAtual() + (da.raioAlvo() - da.raioAtual()) * f;
                c.desabaForca = 1.0;
                // O fechamento vai de 0 com raio 140 a 1 com raio 60.
                c.amb.fecha = (float) sat((140.0 - c.desabaRaio) / 80.0);
                c.cx = da.cx(); c.cy = da.cy(); c.cz = da.cz();
            }
        } else {
            AMB.pedir(GxAmbiente.Clima.ESPACO, 0L, agora);
            AMB.copiarPara(c.amb, agora);
        }

        // Portais da dimensão atual.
        String dim = mc.f_91073_.m_46472_().m_135782_().toString();
        for (GarimpoPortaisS2C.Portal p : GarimpoCliente.portais) {
            if (!dim.equals(p.dim())) continue;
            GxCena.Portal nv = c.portal();
            nv.x = p.x(); nv.y = p.y(); nv.z = p.z();
            // Base do portal a partir do yaw vindo do servidor.
            double yaw = Math.toRadians(p.yaw());
            // With yaw 0, the front is (0, 0, 1) and the right is (1, 0, 0). With yaw 90, the
            // front is (-1, 0, 0) and the right is (0, 0, 1).
            nv.frente[0] = -Math.sin(yaw); nv.frente[1] = 0; nv.frente[2] = Math.cos(yaw);
            nv.dir[0] = Math.cos(yaw); nv.dir[1] = 0; nv.dir[2] = Math.sin(yaw);
            nv.cima[0] = 0; nv.cima[1] = 1; nv.cima[2] = 0;
            nv.raio = Math.max(3.0f, p.raioAnel());
            nv.raioZona = p.raioZona();
            // The order arrives counting from 1 and the scene level counts from 0. Values of 0 or
            // less both map to 0.
            nv.nivel = Math.max(0, p.nivelOrdem() - 1);
            Long popT = GarimpoFx.portalPopMs.get(p.id());
            Long grito = GarimpoFx.portalDobraMs.get(p.id());
            // With no recorded pop time, popS is 99. That puts drone and popS at -1 and the portal
            // at fully open.
            double popS = popT == null ? 99 : (agora - popT) / 1000.0;
            // Linha do tempo do surgimento: drone até 0.9 s, depois o pop até 2 s.
            nv.drone = popS < 0.90 ? popS / 0.90 : -1.0;
            nv.popS = (popS >= 0.90 && popS < 2.0) ? popS - 0.90 : -1.0;
            // In state 0, the opening ramps from 0.95 s to 1.75 s after the pop, so 1.35 s gives
            // 0.5. Other states use the same ramp only while a pop time is known, and otherwise
            // show the portal fully open.
            nv.abre = p.estado() == 0 ? sat((popS - 0.95) / 0.80)
                    : (popT != null && popS < 1.75 ? sat((popS - 0.95) / 0.80) : 1.0);
            // Dobra: fecha em 800 ms a partir do aviso.
            nv.fecha = p.estado() == 3
                    ? (grito == null ? 1.0 : sat((agora - grito) / 800.0)) : 0.0;
            nv.pulso = GarimpoCenas.tipo == 1
                    && GarimpoCenas.Q.lado == 0 ? 1.0 : 0.0;
            // O feixe acende com quórum e fica fraco sem ele.
            nv.feixe = p.quorum() ? 1.0 : 0.3;
        }

        // Off the planet, only portals and the scripted scene are built. c.longe and the rest of
        // the world content stay as limpar() left them.
        if (!c.planeta) { cenas(c); return; }

        double longe = longe(mc);
        c.longe = longe;

        // Veios ao alcance.
        GarimpoCargaS2C cg = GarimpoCliente.carga;
        for (GarimpoCliente.Veio vc : GarimpoCliente.veios.values()) {
            GarimpoMundoS2C.Veio v = vc.r;
            if (v == null) continue;
            double a = alcance(mc, v.x(), v.z(), ox, oz, longe);
            if (a <= 0.01) continue;
            GxCena.Veio s = c.veio();
            s.alfa = a;
            s.x = v.x(); s.y = v.y(); s.z = v.z();
            s.semente = vc.semente;
            s.raro = v.tipo() == 1;
            s.instavel = v.tipo() == 2;
            // The ore index is clamped to 0..6, whatever the packet carries.
            s.minerio = Math.max(0, Math.min(6, v.minerio()));
            // A semente só dá um giro determinístico.
            s.escala = Math.max(0.6, v.raio() * 0.8);
            // The seed maps to a turn of 0 to 6.27 rad. A negative seed gives a negative turn,
            // because Java's % takes the sign of the dividend.
            s.giro = (vc.semente % 628) / 100.0;
            // Normais vêm em bytes; (0,0,0) vira a vertical.
            s.gnx = v.gnx() / 127.0;
            s.gny = v.gny() / 127.0;
            s.gnz = v.gnz() / 127.0;
            if (s.gnx == 0.0 && s.gny == 0.0 && s.gnz == 0.0) s.gny = 1.0;
            // For example, 30 life left out of 120 gives 0.75. A maximum of zero or less gives 0.
            s.golpes = v.vidaMax() <= 0 ? 0 : sat(1.0 - (double) v.vida() / (double) v.vidaMax());
            // Clarão curto depois de cada golpe.
            s.clarao = sat(1.0 - (double)(agora - vc.golpeMs) / 180.0);
            s.temFratura = v.estado() == 1;
            s.fnx = v.fnx() / 127.0;
            s.fny = v.fny() / 127.0;
            s.fnz = v.fnz() / 127.0;
            // Brota e some em rampas de 10 s até o instante de mudança.
            s.brota = v.estado() == 0
                    ? 0.15 + 0.85 * sat(1.0 - (GarimpoCliente.local(v.mudaMs()) - agora) / 10000.0) : 1.0;
            s.some = v.estado() == 2
                    ? sat(1.0 - (GarimpoCliente.local(v.mudaMs()) - agora) / 10000.0) : 0.0;
            s.esgotado = v.estado() >= 3 ? 1.0 : 0.0;
            // Segundos desde o estouro, ou -1 sem estouro.
            s.estouroS = vc.estouroMs > 0 ? (agora - vc.estouroMs) / 1000.0 : -1.0;
            s.alvoX = vc.alvoX; s.alvoY = vc.alvoY; s.alvoZ = vc.alvoZ;
            // Cinza quando a linha da carga deste minério já bateu o teto.
            s.cinza = 0;
            if (cg != null) {
                for (GarimpoCargaS2C.Linha l : cg.linhas) {
                    // A cap of 0 means no cap, so the ore is never greyed for it.
                    if (l.minerio() == v.minerio() && l.teto() > 0
                            && l.carga() + l.remessa() >= l.teto()) s.cinza = 1.0;
                }
            }
        }

        GarimpoMapaS2C mp = GarimpoCliente.mapa;
        String rio = est == null ? "" : est.meuGrupo;
        // Extratoras do mapa, com o estado vivo que chegou pelo mundo.
        if (mp != null) for (GarimpoMapaS2C.Extratora mx : mp.extratoras) {
            // Só os índices 0 a 2 têm estado no cliente.
            if (mx.idx() < 0 || mx.idx() > 2) continue;
            GarimpoMundoS2C.Extratora e = GarimpoCliente.extratoras[mx.idx()];
            GxCena.Extratora s = c.extratora();
            s.x = mx.x(); s.y = mx.y(); s.z = mx.z();
            s.raioAnel = Math.max(3.0f, mx.raioAnel());
            s.alfa = alcance(mc, mx.x(), mx.z(), ox, oz, longe);
            // (0,0,0) não é direção: NaN marca o eixo ausente.
            s.ejX = mx.ejX(); s.ejY = mx.ejY(); s.ejZ = mx.ejZ();
            if (s.ejX == 0 && s.ejY == 0 && s.ejZ == 0) s.ejX = Double.NaN;
            // The scene objects are reused every frame, so every field is reset before the
            // continue below. Otherwise an extractor with no live state would keep the previous
            // frame's values.
            s.nFeixes = 0;
            s.ejeta = -1.0;
            s.quente = 0;
            s.disputa = 0;
            s.dominada = 0;
            s.enche = 0;
            s.ligada = 0;
            s.broca = 0;
            s.desce = 1.0;
            s.corDono = 0xFFB8C4D0;
            s.corEnche = 0xFFB8C4D0;
            if (e == null) continue;
            int ext = e.estado();
            // An empty owner group never counts as mine, even when my own group string is also
            // empty.
            boolean minha = !e.donoGrupo().isEmpty() && e.donoGrupo().equals(rio);
            // Cinza sem dono, âmbar do meu grupo, vermelho de outro.
            s.corDono = e.donoGrupo().isEmpty() ? 0xFFB8C4D0 : minha ? 0xFFF5C542 : 0xFFE5524A;
            s.corEnche = e.capturandoGrupo().isEmpty() ? s.corDono
                    : e.capturandoGrupo().equals(rio) ? 0xFFF5C542 : 0xFFE5524A;
            s.enche = sat(e.progresso());
            s.disputa = ext == 4 ? 1.0 : 0.0;
            s.dominada = ext == 3 ? 1.0 : 0.0;
            s.quente = e.superaquecida() ? 1.0 : 0.0;
            // States 0 and 5 count as switched off. Every other state counts as running.
            s.ligada = ext != 0 && ext != 5 ? 1.0 : 0.0;
            // A broca gira mais com a captura, a velocidade e o domínio; superaquecida, menos.
            s.broca = s.ligada * (0.35 + 0.9 * s.enche * Math.max(1.0f, e.velocidade())
                    + 0.8 * s.dominada) * (e.superaquecida() ? 0.6 : 1.0);
            long ejetouMs = GarimpoCliente.extratoraEjetouMs[mx.idx()];
            s.ejeta = ejetouMs > 0 && agora - ejetouMs < 1200 ? (agora - ejetouMs) / 1200.0 : -1.0;
            long destravouMs = GarimpoCliente.extratoraDestravouMs[mx.idx()];
            s.desce = destravouMs > 0 ? sat((agora - destravouMs) / 1600.0) : 1.0;
            // Um feixe por jogador carregando, até o limite da cena.
            for (UUID pid : e.carregando()) {
                // Beams stop at the scene's beam capacity. Carriers not present in the client
                // level are skipped without using a slot.
                if (s.nFeixes >= s.feixes.length) break;
                Player p = mc.f_91073_.m_46003_(pid);
                if (p == null) continue;
                // The beam attaches at 62% of the player's height above the feet.
                double py = p.m_20186_() + p.m_20206_() * 0.62;
                s.feixes[s.nFeixes][0] = p.m_20185_();
                s.feixes[s.nFeixes][1] = py;
                s.feixes[s.nFeixes][2] = p.m_20189_();
                s.corFeixe[s.nFeixes] = corKi(p);
                s.nFeixes++;
            }
        }
        if (mp != null) for (GarimpoMapaS2C.Doca md : mp.docas) {
            GxCena.Doca s = c.doca();
            s.x = md.x(); s.y = md.y(); s.z = md.z();
            // Sem raio no pacote, vale o padrão.
            s.raio = md.raio() > 0.0f ? md.raio() : 6.4;
            s.alfa = alcance(mc, md.x(), md.z(), ox, oz, longe);
            int di = md.idx();
            long guardouMs = di >= 0 && di < 3
                    ? GarimpoCliente.docaGuardouMs[di] : -1L;
            long lancouMs = di >= 0 && di < 3
                    ? GarimpoCliente.docaLancouMs[di] : -1L;
            long recusaMs = di >= 0 && di < 3
                    ? GarimpoHud.docaRecusaMs[di] : -1L;
            s.deposito = guardouMs > 0 ? sat(1.0 - (agora - guardouMs) / 700.0) : 0.0;
            // Progresso do lançamento em 1.5 s, ou -1 fora dele.
            s.lanca = lancouMs > 0 && agora - lancouMs < 1500 ? (agora - lancouMs) / 1500.0 : -1.0;
            s.recusa = recusaMs > 0 ? sat(1.0 - (agora - recusaMs) / 600.0) : 0.0;
        }

        // Cápsulas: carregada, entregue ou solta.
        for (GarimpoMundoS2C.Capsula kc : GarimpoCliente.capsulas.values()) {
            int estCap = kc.estado();
            // State 4 does not take a scene slot at all.
            if (estCap == 4) continue;
            GxCena.Capsula s = c.capsula();
            // The defaults are written before the state branches for the same reason: each slot
            // comes from the reused scene and may hold values from an earlier capsule.
            s.cor = cor;              // cor do nível
            // Valores padrão; o estado abaixo decide o resto.
            s.carregada = false; s.lancada = -1.0;
            s.nRastro = 0; s.presa = false;
            s.escala = 0;
            s.flutua = 0.0;
            s.x = kc.x(); s.y = kc.y(); s.z = kc.z();
            if (estCap == 2) {
                Player p = mc.f_91073_.m_46003_(kc.portador());
                // If the carrier is not in the client level, the capsule still counts as carried
                // and its trail follows the packet position.
                if (p != null) GarimpoCarregar.nasMaos(p, kc, mc.m_91296_(), c.t, s);
                s.carregada = true;
                // The history keeps 13 points, but at most 12 are copied to the scene.
                rastro(RASTROS.computeIfAbsent(kc.id(), k -> new double[13][3]), s);
                continue;
            }
            if (estCap == 3) {
                Long e0 = GarimpoCliente.capsulaEntregueMs.get(kc.id());
                // With no delivery time known, the launch shows at its midpoint, 0.5.
                s.lancada = e0 == null ? 0.5 : sat((agora - e0) / 1500.0);
                GarimpoCarregar.entregue(kc, s);
                // Lançamento terminado: a cápsula sai da cena.
                if (s.lancada >= 1.0) c.nCapsulas--;
                continue;
            }
            if (estCap == 1 && GarimpoFlutua.noAr(kc)) {
                GxFlutua.aplicar(s, kc.x(), kc.y(), kc.z(), c.t, kc.id());
            }
            GarimpoCarregar.soltando(kc, c.t, s);
        }
        // Trails are only dropped all together, once more than 32 ids have accumulated. Every
        // trail then starts again from scratch.
        if (RASTROS.size() > 32) RASTROS.clear();

        // Katchin no centro do mapa.
        GarimpoMundoS2C.Katchin kk = GarimpoCliente.katchin;
        if (mp != null) {
            GxCena.Katchin s = c.katchin;
            s.ativo = true;
            s.x = mp.katX; s.y = mp.katY; s.z = mp.katZ;
            s.raio = Math.max(4.0f, mp.katRaio);
            s.abre = 0; s.racha = 0; s.tremor = 0; s.quebraS = -1; s.clarao = 0;
            if (kk != null) {
                int kst = kk.estado();
                long abriu = GarimpoCliente.katchinAbriuMs;
                if (kst == 1) s.tremor = 0.6;
                if (kst == 2 || kst == 3) {
                    s.abre = abriu > 0 ? sat((agora - abriu) / 1500.0) : 1.0;
                    // Crack grows as life falls: life 0.25 gives 0.75.
                    s.racha = sat(1.0f - kk.vida());
                }
                if (kst == 3) {
                    long q = GarimpoCliente.katchinQuebrouMs;
                    // With no break time known, the break counts as 5 s old.
                    s.quebraS = q > 0 ? (agora - q) / 1000.0 : 5.0;
                    s.racha = 1.0;
                }
                s.clarao = sat(1.0 - (agora - GarimpoCliente.katchinGolpeMs) / 160.0);
            }
        }

        // Pedras: a vida cai até 0.4 nos últimos 4 s antes de expirar.
        for (GarimpoMundoS2C.Pedra pc : GarimpoCliente.pedras.values()) {
            GxCena.Pedra s = c.pedra();
            s.x = pc.x(); s.y = pc.y(); s.z = pc.z();
            s.minerio = pc.minerio();
            s.semente = pc.id();
            long ov = GarimpoCliente.local(pc.expiraMs());
            // Example: expiring in 2 s gives 0.5 * 0.6 + 0.4 = 0.7. Four seconds or more gives
            // 1.0. No expiry time gives 1.0.
            s.vida = ov <= 0 ? 1.0 : sat((ov - agora) / 4000.0) * 0.6 + 0.4;
        }

        // Casca em volta do jogador local, na posição interpolada.
        if (est != null && mc.f_91074_ != null
                && GarimpoCliente.local(est.cascaAteMs) > agora) {
            float pt = mc.m_91296_();
            // The shell fades over the last 600 ms before it ends.
            c.cascaForca = sat((GarimpoCliente.local(est.cascaAteMs) - agora) / 600.0);
            c.cascaX = Mth.m_14139_(pt, mc.f_91074_.f_19854_, mc.f_91074_.m_20185_());
            // The shell is centred one block above the player's feet.
            c.cascaY = Mth.m_14139_(pt, mc.f_91074_.f_19855_, mc.f_91074_.m_20186_()) + 1.0;
            c.cascaZ = Mth.m_14139_(pt, mc.f_91074_.f_19856_, mc.f_91074_.m_20189_());
        }

        cenas(c);
    }

    /**
     * Copia para a cena as âncoras de ambiente do mapa; com menos de 4, acrescenta 16 numa
     * espiral em volta do centro.
     */
    static void ancoras(GxCena c, GarimpoMapaS2C mp) {
        c.nAncoras = 0;
        if (mp != null && mp.ambiente != null) {
            for (GarimpoMapaS2C.Ambiente a : mp.ambiente) {
                if (c.nAncoras >= c.ancoras.length) break;
                c.ancoras[c.nAncoras][0] = a.x();
                c.ancoras[c.nAncoras][1] = a.y();
                c.ancoras[c.nAncoras][2] = a.z();
                c.ancoraTipo[c.nAncoras] = GxCena.tipoAmbiente(a.tipo());
                c.ancoraA[c.nAncoras] = a.a();
                c.ancoraB[c.nAncoras] = a.b();
                c.nAncoras++;
            }
        }
        if (c.nAncoras >= 4) return;
        // The filler writes 16 anchors without a capacity check. With up to 3 map anchors already
        // stored, the anchor arrays need at least 19 slots.
        for (int i = 0; i < 16; i++) {
            // The spiral works like this. For i = 1, the angle is 2.399 rad, the radius is 80 + 40
            // * 0.618 = 104.72, and the lift is (0.37 - 0.5) * 60 = -7.8 blocks. Every radius
            // stays in [80, 120) and every lift in [-30, 30).
            double ang = i * 2.399;
            double raio = 80 + 40 * ((i * 0.618) % 1.0);
            double lift = ((i * 0.37) % 1.0 - 0.5) * 60;
            c.ancoras[c.nAncoras][0] = c.cx + Math.cos(ang) * raio;
            c.ancoras[c.nAncoras][1] = c.cy + lift;
            c.ancoras[c.nAncoras][2] = c.cz + Math.sin(ang) * raio;
            c.ancoraTipo[c.nAncoras] = 0; c.ancoraA[c.nAncoras] = 0; c.ancoraB[c.nAncoras] = 0;
            c.nAncoras++;
        }
    }

    /** Leva para a cena o que o quadro da cena roteirizada pede: pod, pop e casca. */
    private static void cenas(GxCena c) {
        GarimpoCenaLinha.Quadro q = GarimpoCenas.Q;
        // An inactive scripted scene adds nothing to the scene.
        if (!q.ativo) return;
        if (q.pod) {
            c.pod.ativo = true;
            c.pod.x = q.podPos[0]; c.pod.y = q.podPos[1]; c.pod.z = q.podPos[2];
            c.pod.abre = q.podAbre; c.pod.rastro = q.podRastro; c.pod.escala = q.podEscala;
            c.pod.giro = GarimpoCenas.docaYaw;
        }
        if (q.popMundoS >= 0) { c.popS = q.popMundoS; c.popX = q.popPos[0]; c.popY = q.popPos[1]; c.popZ = q.popPos[2]; }
        // A casca da cena só vale quando não há casca real neste quadro.
        if (q.casca > 0 && c.cascaForca <= 0 && Minecraft.m_91087_().f_91074_ != null) {
            LocalPlayer me = Minecraft.m_91087_().f_91074_;
            c.cascaForca = q.casca;
            c.cascaX = me.m_20185_(); c.cascaY = me.m_20186_() + 1.0; c.cascaZ = me.m_20189_();
        }
    }

    /**
     * Grava a posição da cápsula no histórico quando ela andou mais de 0.6 bloco, e copia
     * até 12 pontos gravados para o rastro da cena.
     */
    private static void rastro(double[][] h, GxCena.Capsula c) {
        // The threshold 0.36 is 0.6 squared. The history starts as all zeros, so the first
        // position farther than 0.6 from the origin is always pushed.
        double sx = c.x - h[0][0], sy = c.y - h[0][1], sz = c.z - h[0][2];
        if (sx * sx + sy * sy + sz * sz > 0.36) {
            // The shift runs from the end so that no entry is overwritten before it is copied. The
            // oldest of the 13 entries falls off.
            for (int i = h.length - 1; i > 0; i--) System.arraycopy(h[i - 1], 0, h[i], 0, 3);
            h[0][0] = c.x; h[0][1] = c.y; h[0][2] = c.z;
        }
        c.nRastro = 0;
        // Copying stops at the first all-zero entry. That covers unused slots, and it also covers
        // a point recorded exactly at the origin, which ends the trail there.
        for (int i = 0; i < Math.min(12, h.length) && (h[i][0] != 0 || h[i][1] != 0 || h[i][2] != 0); i++) {
            System.arraycopy(h[i], 0, c.rastro[i], 0, 3);
            c.nRastro++;
        }
    }

    /** Cor da aura do jogador (a da forma ativa, se ela tiver uma), para o feixe. */
    static int corKi(Player p) {
        try {
            // Any failure to read stats or the form falls back to the default yellow, 0xFFFFD84A.
            StatsData sd = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (sd == null) return 0xFFFFD84A;
            com.dragonminez.common.stats.character.Character ch = sd.getCharacter();
            float[] rgb = ch.getRgbAuraColor();
            if (ch.hasActiveForm() && ch.getActiveFormData() != null
                    && ch.getActiveFormData().getAuraColor() != null
                    && !ch.getActiveFormData().getAuraColor().isEmpty()) {
                rgb = ch.getActiveFormData().getRgbAuraColor();
            }
            if (rgb == null || rgb.length < 3) return 0xFFFFD84A;
            int r = Math.round(Math.min(1f, rgb[0]) * 255), g = Math.round(Math.min(1f, rgb[1]) * 255);
            int b = Math.round(Math.min(1f, rgb[2]) * 255);
            // For example, an aura of (1, 0.5, 0) packs to 0xFFFF8000, because 0.5 * 255 = 127.5
            // rounds to 128.
            return 0xFF000000 | (r << 16) | (g << 8) | b;
        } catch (RuntimeException | LinkageError e) {
            return 0xFFFFD84A; // sem stats prontos: cor padrão
        }
    }

    @SubscribeEvent
    public static void estagio(RenderLevelStageEvent ev) {
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Nada no passe de sombra do Iris.
        if (IrisCompat.isRenderingShadowPass()) return;
        // The scripted scene is updated before algoNoQuadro(), which reads its type.
        GarimpoCenas.atualizar();
        if (!algoNoQuadro()) return;
        if (!garantir()) return;

        VISTA.set(ev.getPoseStack().m_85850_().m_252922_());
        PROJ.set(ev.getProjectionMatrix());
        Vec3 cam = ev.getCamera().m_90583_();

        boolean pack;
        try {
            pack = IrisCompat.isShaderPackInUse();
        } catch (RuntimeException | LinkageError e) {
            pack = false;
        }
        if (!pack) {
            desenharMundo(cam.f_82479_, cam.f_82480_, cam.f_82481_);
            return;
        }

        // Os passes rodam depois deste evento: levam cópias das matrizes deste quadro.
        Matrix4f vista = new Matrix4f(VISTA), proj = new Matrix4f(PROJ);
        // With a shader pack, the sky is drawn only in the Garimpo dimension, through its own
        // pass. Without a pack it comes from ceuSemPack.
        if (GarimpoCliente.naDimensao()) ShaderPackEffectPass.submit(CHAVE_CEU, false, () -> {
            VISTA.set(vista); PROJ.set(proj); desenharCeu(cam.f_82479_, cam.f_82480_, cam.f_82481_, true);
        });
        ShaderPackEffectPass.submit(CHAVE_MUNDO, false, () -> {
            VISTA.set(vista); PROJ.set(proj); desenharMundo(cam.f_82479_, cam.f_82480_, cam.f_82481_);
        });
    }

    static void desenharMundo(double x, double y, double z) {
        try {
            if (GarimpoCliente.naDimensao()) diagnostico();
            montar(x, y, z);
            // The short-circuit means the grid is not stepped off the planet, and drawing then
            // gets no grid.
            desenho.grade(C.planeta && atualizarGrade(x, y, z) ? GRADE : null);
            desenho.mundo(C);
        } catch (RuntimeException e) {
            falhar(e);
        } finally {
            restaurar();
        }
        // Agenda os textos da cena.
        GarimpoTextos.agendar(C);
    }

    /** Grade de ocupação usada pela poeira. */
    static final GxGrade GRADE = new GxGrade();
    static final MundoGrade MUNDO_GRADE = new MundoGrade();
    static Object gradeNivel;
    static boolean gradeFalhou;

    static boolean atualizarGrade(double x, double y, double z) {
        Minecraft mc = Minecraft.m_91087_();
        if (gradeFalhou || mc.f_91073_ == null) return false;
        try {
            // A new level object discards the whole grid, because the cells belong to the old
            // world.
            if (gradeNivel != mc.f_91073_) {
                gradeNivel = mc.f_91073_;
                GRADE.invalidar();
            }
            MUNDO_GRADE.nivel = mc.f_91073_;
            // This forces a fresh chunk lookup on the first solido() call of each step.
            MUNDO_GRADE.kx = Integer.MIN_VALUE;
            GRADE.passo(x, y, z, MUNDO_GRADE, 3);
            return true;
        } catch (RuntimeException | LinkageError e) {
            gradeFalhou = true;
            GarimpoCliente.LOG.error("a grade da poeira do Garimpo foi desligada (o resto segue): {}",
                    e.toString());
            return false;
        } finally {
            // The level and chunk references are dropped after every step, including failed ones,
            // so the grid keeps neither alive between frames.
            MUNDO_GRADE.nivel = null; MUNDO_GRADE.chunk = null;
        }
    }

    static final class MundoGrade implements GxGrade.Mundo {
        ClientLevel nivel;
        LevelChunk chunk;
        int kx = Integer.MIN_VALUE, kz;

        @Override public boolean solido(int x, int y, int z) {
            // Anything outside the level's build height counts as not solid.
            if (y < nivel.m_141937_() || y >= nivel.m_151558_()) return false;
            // The shift floors negative coordinates, so x = -1 lands in chunk -1.
            int cx = x >> 4, cz = z >> 4;
            if (cx != kx || cz != kz) {
                kx = cx; kz = cz;
                // A chunk that is not loaded counts as empty and is not created by this call.
                chunk = nivel.m_7726_().m_62227_(cx, cz, false);
            }
            if (chunk == null) return false;
            LevelChunkSection sec = chunk.m_183278_(chunk.m_151564_(y));
            if (sec.m_188008_()) return false;
            // The & 15 gives the local coordinate for negatives too, so -1 becomes 15.
            BlockState st = sec.m_62982_(x & 15, y & 15, z & 15);
            // Sólido: bloco que oculta, ou qualquer fluido.
            return st.m_60815_() || !st.m_60819_().m_76178_();
        }
    }

    /**
     * Desenha o céu.
     *
     * @param comDepth true testa a profundidade ({@code LEQUAL}, sem escrita); false desenha
     *                 sem teste de profundidade.
     */
    static void desenharCeu(double x, double y, double z, boolean comDepth) {
        if (!garantir()) return;
        try {
            montar(x, y, z);
            if (comDepth) {
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
                RenderSystem.depthMask(false);
            } else {
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
            }
            desenho.ceu(C);
        } catch (RuntimeException e) {
            falhar(e);
        } finally {
            restaurar();
        }
    }

    /** Céu sem shader-pack, com as matrizes dadas e a câmera do jogo. */
    static void ceuSemPack(Matrix4f vista, Matrix4f proj) {
        boolean pack;
        try {
            pack = IrisCompat.isShaderPackInUse();
        } catch (RuntimeException | LinkageError e) {
            pack = false;
        }
        // With a pack, the sky is already drawn by the pass submitted in estagio().
        if (pack) return;
        VISTA.set(vista);
        PROJ.set(proj);
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        desenharCeu(cam.f_82479_, cam.f_82480_, cam.f_82481_, false);
    }

    /**
     * Running before other handlers of this GUI event puts the screen effects under the rest of
     * the GUI.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tela(RenderGuiEvent.Pre ev) {
        GarimpoCenaLinha.Quadro q = GarimpoCenas.Q;
        GxDesenho.Tela t = TELA;
        t.zerar();
        long agora = GarimpoCliente.agora();

        // A cena roteirizada governa os efeitos de tela deste quadro.
        if (q.ativo) {
            t.rastro = q.rastro;
            t.pop = q.pop;
            t.dessatura = q.dessatura;
            t.vinheta = q.vinheta;
            t.bolha = q.bolha;
            t.clarao = q.clarao;
            t.escuro = q.escuro;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Fora da esfera do desabamento, a poeira cresce em 12 blocos.
        if (GarimpoCliente.naDimensao() && mc.f_91074_ != null && C.desabaRaio > 0) {
            double dx = mc.f_91074_.m_20185_() - C.cx;
            double dy = mc.f_91074_.m_20186_() - C.cy;
            double dz = mc.f_91074_.m_20189_() - C.cz;
            double fora = Math.sqrt(dx * dx + dy * dy + dz * dz) - C.desabaRaio;
            t.poeira = Math.max(t.poeira, sat(fora / 12.0) * 0.85);
        }
        long ms = GarimpoFx.danoForaMs;
        if (ms > 0 && agora - ms < 450) {
            // The vignette fades from 0.55 over 450 ms, so after 225 ms it is 0.275.
            t.vinheta = Math.max(t.vinheta, 0.55 * (1.0 - (agora - ms) / 450.0));
        }
        // Effects are worked out every frame but drawn only while the renderer is up and has not
        // failed.
        if (!t.algum() || desenho == null || falhou) return;

        try {
            // Só copia o quadro quando há dessatura.
            int frame = 0;
            if (t.dessatura > 0.001) frame = copiarQuadro();
            C.largura = mc.m_91268_().m_85441_();
            C.altura = mc.m_91268_().m_85442_();
            C.t = (System.nanoTime() - T0) / 1e9;
            desenho.tela(C, t, frame);
        } catch (RuntimeException e) {
            falhar(e);
        } finally {
            restaurar();
            // Screen effects may rebind framebuffers, so the main one is bound again for the GUI
            // that follows.
            mc.m_91385_().m_83947_(true);   // devolve o bind ao framebuffer principal
        }
    }

    // Textura com a cópia do quadro já renderizado, para a dessatura.
    static int texCopia, copiaW, copiaH;

    /** Copia o framebuffer principal para uma textura nossa e devolve o id. */
    static int copiarQuadro() {
        RenderTarget alvo = Minecraft.m_91087_().m_91385_();
        int w = alvo.f_83915_, h = alvo.f_83916_;
        // The copy texture is rebuilt whenever the main framebuffer changes size.
        if (texCopia == 0 || copiaW != w || copiaH != h) {
            if (texCopia != 0) GL11.glDeleteTextures(texCopia);
            texCopia = GL11.glGenTextures();
            RenderSystem.bindTexture(texCopia);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            int desempacotar = GlPixels.desempacotar(4);
            try {
                // Passing null data only allocates storage. The pixels arrive through the copy
                // below.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0,
                        GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            } finally {
                GlPixels.devolverDesempacote(desempacotar);
            }
            copiaW = w; copiaH = h;
        }
        // The read binding is saved and put back so that the copy leaves the read framebuffer as
        // it found it.
        int fbAnterior = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);   // não presumir
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, alvo.f_83920_);
        RenderSystem.bindTexture(texCopia);
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);
        RenderSystem.bindTexture(0);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fbAnterior);
        return texCopia;
    }

    // ------------------------------------------------------------------
    //  Diagnóstico de profundidade
    // ------------------------------------------------------------------

    /** Em que nível o diagnóstico já rodou — uma vez por mundo. */
    static Object diagnosticoNivel;

    /**
     * Registra, uma vez por mundo, o estado de profundidade na hora do desenho: framebuffers,
     * anexo de profundidade, teste, máscara, função e a profundidade no centro da tela.
     */
    static void diagnostico() {
        Minecraft mc = Minecraft.m_91087_();
        // The probe runs once per level object, and never when there is no level.
        if (mc.f_91073_ == null || diagnosticoNivel == mc.f_91073_) return;
        diagnosticoNivel = mc.f_91073_;
        try {
            RenderTarget alvo = mc.m_91385_();
            int drawAgora = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);   // o de desenho
            int mainAgora = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);   // o de leitura
            // Tipo do anexo de profundidade do framebuffer de desenho (-1 no padrão).
            int tipo = drawAgora == 0 ? -1
                    : GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                    GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
            boolean teste = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            boolean mascara = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            int func = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
            // Liga pelo RenderSystem e confere no driver: se não acendeu, o cache dele mente.
            RenderSystem.enableDepthTest();
            boolean cacheMente = !GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            // This puts the cache back to the value read at the start. The check below then does
            // the same for the driver, so the probe leaves the state as it found it.
            if (!teste) RenderSystem.disableDepthTest();
            // Devolve o driver ao estado lido no começo.
            if (teste != GL11.glIsEnabled(GL11.GL_DEPTH_TEST)) {
                if (teste) GL11.glEnable(GL11.GL_DEPTH_TEST);
                else GL11.glDisable(GL11.GL_DEPTH_TEST);
            }
            float zCentro = -1f;
            // Só lê pixels sem buffer de empacotamento ligado.
            if (GL11.glGetInteger(35053 /* GL_PIXEL_PACK_BUFFER_BINDING */) == 0) {
                try (MemoryStack ms = MemoryStack.stackPush()) {
                    FloatBuffer fb = ms.mallocFloat(1);
                    // The depth is read from the framebuffer bound for drawing, not the read
                    // binding. The read binding is put back in the finally block, even if the read
                    // fails.
                    GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, drawAgora);
                    GlPixels.empacotar(4);
                    GL11.glReadPixels(alvo.f_83915_ / 2, alvo.f_83916_ / 2, 1, 1,
                            GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, fb);
                    zCentro = fb.get(0);
                } finally {
                    GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainAgora);
                }
            }
            boolean pack = false;
            try {
                pack = IrisCompat.isShaderPackInUse();
            } catch (RuntimeException | LinkageError ignored) {}
            GarimpoCliente.LOG.info(
                    "[CP1] profundidade do Garimpo: pack={} fabuloso={} fbDesenho={} principal={} anexoProf={} teste={} mascara={} func=0x{} cacheMente={} zCentro={}",
                    pack, Minecraft.m_91085_(),
                    drawAgora, alvo.f_83920_, tipo, teste,
                    mascara,
                    Integer.toHexString(func),
                    cacheMente, zCentro);
        } catch (RuntimeException | LinkageError diag) {
            GarimpoCliente.LOG.info("[CP1] profundidade do Garimpo: diagnóstico falhou: {}", diag.toString());
        }
    }
}
