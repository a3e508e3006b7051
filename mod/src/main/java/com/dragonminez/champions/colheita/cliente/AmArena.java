package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmArenaCalc;
import com.dragonminez.champions.colheita.amanhecer.AmArenaMascara;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * A arena do Amanhecer no cliente: as peças de chão do show (lidas do objeto "arena"), cada uma
 * levada da pertinência à fotografia e à malha pronta por {@link #garantir}; a câmera e as
 * matrizes do quadro; a pose de uma peça num instante; e o relógio dos shaders.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmArena {

    private AmArena() {
    }

    /** Desligável pela JVM ({@code ...amanhecer.arena=false}). */
    static final boolean LIGADO = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.amanhecer.arena", "true"));

    /** As peças por id. */
    static final Map<String, AmArenaPeca> PECAS = new LinkedHashMap<>();
    /** A projeção e a vista (só rotação) do quadro; a câmera no mundo. */
    static Matrix4f PROJ = new Matrix4f(), VISTA = new Matrix4f();
    static double camX, camY, camZ;
    /** O quadro corrente e o relógio (s) dos shaders. */
    static long quadro;
    static double relogio;
    /** Falhas contadas pelas peças da arena (só uma em 200 vai ao log). */
    static int avisos;

    private static AmShow dadosDe;
    private static AmArenaCalc.Dados dados;

    /** Os shaders da arena (corte, costura, abismo, pedras, cortinas, domo, geada e cristais). */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Shaders {

        private Shaders() {
        }

        @SubscribeEvent
        public static void registrarAmArena(RegisterShadersEvent e) {
            AmPalcoGl.registrar(e, "am_arena_corte", DefaultVertexFormat.f_85811_, s -> AmArenaGl.CORTE = s);
            AmPalcoGl.registrar(e, "am_arena_costura", DefaultVertexFormat.f_85819_, s -> AmArenaGl.COSTURA = s);
            AmPalcoGl.registrar(e, "am_arena_abismo", DefaultVertexFormat.f_85814_, s -> AmArenaGl.ABISMO = s);
            AmPalcoGl.registrar(e, "am_arena_pedra", DefaultVertexFormat.f_85818_, s -> AmArenaGl.PEDRA = s);
            AmPalcoGl.registrar(e, "am_arena_cortina", DefaultVertexFormat.f_85817_, s -> AmArenaGl.CORTINA = s);
            AmPalcoGl.registrar(e, "am_arena_domo", DefaultVertexFormat.f_85814_, s -> AmArenaGl.DOMO = s);
            AmPalcoGl.registrar(e, "am_arena_geada", DefaultVertexFormat.f_166851_, s -> AmArenaGl.GEADA = s);
            AmPalcoGl.registrar(e, "am_arena_cristal", DefaultVertexFormat.f_166851_, s -> AmArenaGl.CRISTAL = s);
        }
    }

    /** Captura as matrizes e a câmera no céu de cada quadro. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void estagio(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        quadro++;
        relogio = System.nanoTime() / 1e9;
        PROJ = new Matrix4f(e.getProjectionMatrix());
        VISTA = new Matrix4f().set(new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert());
        Vec3 c = e.getCamera().m_90583_();
        camX = c.f_82479_;
        camY = c.f_82480_;
        camZ = c.f_82481_;
    }

    /** Os dados da arena do show corrente, ou null sem show. */
    static AmArenaCalc.Dados dados() {
        AmShow s = AmShow.get();
        if (s != dadosDe) {
            dadosDe = s;
            JsonObject a = s == null || !s.cru.has("arena") || !s.cru.get("arena").isJsonObject()
                    ? null : s.cru.getAsJsonObject("arena");
            dados = s == null ? null : new AmArenaCalc.Dados(a);
            for (AmArenaPeca x : PECAS.values()) x.liberar();
            PECAS.clear();
            AmArenaMascara.trocar();
        }
        return dados;
    }

    /**
     * A peça id, adiantada uma etapa por chamada: pertinência (em fundo), fotografia quando os
     * chunks em volta chegaram, e o assado até o orçamento (ns). Devolve a peça (pronta ou não),
     * ou null com o motivo em {@code motivo[0]}.
     */
    static AmArenaPeca garantir(String id, long orcamentoNs, String[] motivo) {
        if (!LIGADO) return falta(motivo, "arena desligada");
        AmArenaCalc.Dados D = dados();
        if (D == null) return falta(motivo, "sem show");
        AmArenaCalc.Peca P = D.pecas.get(id);
        if (P == null) return falta(motivo, "o show não tem a peça " + id);
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel L = mc.f_91073_;
        if (L == null) return falta(motivo, "sem mundo");
        AmArenaPeca x = PECAS.computeIfAbsent(id, k -> new AmArenaPeca(P));
        Vec3 o = AmCliente.mundo(0, 0, 0);
        double fx = AmCliente.fx(), fz = AmCliente.fz();
        String chave = dadosDe.hash + "@" + o + "@" + fx + "," + fz;
        if (!chave.equals(x.quadro)) {
            Map<String, double[]> anc = new LinkedHashMap<>(dadosDe.ancorasPadrao);
            anc.putAll(AmCliente.ancorasShow());
            x.pertinencia(new AmArenaCalc.Resolvida(P, anc), o.f_82479_, o.f_82480_, o.f_82481_, fx, fz, chave);
        }
        if (!x.temMembros()) { motivo(motivo, "pertinência em curso"); return x; }
        if (!x.foto) {
            if (!x.chunksCarregados(L)) { motivo(motivo, "chunks da peça ainda não chegaram"); return x; }
            x.fotografar(L);
        }
        if (x.vazia) { motivo(motivo, "a peça só tem ar"); return x; }
        if (!x.pronta && !x.assar(L, orcamentoNs)) motivo(motivo, "assando");
        return x;
    }

    static AmArenaPeca falta(String[] motivo, String m) {
        motivo(motivo, m);
        return null;
    }

    static void motivo(String[] motivo, String m) {
        if (motivo != null && motivo.length > 0) motivo[0] = m;
    }

    /** A altura no mundo da origem do show. */
    static double oyShow() {
        return AmCliente.mundo(0, 0, 0).f_82480_;
    }

    /** A textura da poeira das peças. */
    static ResourceLocation poeira() {
        return AmPalcoLote.MANCHA().rl();
    }

    /**
     * Onde fica no mundo o ponto p (relativo ao bloco de referência da peça) com a pose da peça
     * no bloco B em τ: sobe e gira em torno do pivô.
     */
    static void poseEm(AmArenaPeca x, AmShow.Bloco B, double tau, float[] p, double[] W) {
        AmArenaCalc.Pose pose = AmArenaCalc.pose(B, x.P.id, tau);
        double wx = x.ref.m_123341_() + p[0], wy = x.ref.m_123342_() + p[1], wz = x.ref.m_123343_() + p[2];
        Vec3 pv = AmCliente.mundo(x.R.pivo[0], x.R.pivo[1], x.R.pivo[2]);
        double a = Math.toRadians(pose.giro()), c = Math.cos(a), s = Math.sin(a);
        double dx = wx - pv.f_82479_, dz = wz - pv.f_82481_;
        W[0] = pv.f_82479_ + dx * c - dz * s;
        W[1] = wy + pose.sobe();
        W[2] = pv.f_82481_ + dx * s + dz * c;
    }

    /** Teste e escrita de profundidade. */
    static void prof(boolean teste, boolean escreve) {
        if (teste) RenderSystem.enableDepthTest();
        else RenderSystem.disableDepthTest();
        RenderSystem.depthMask(escreve);
    }

    /** Shader pack ativo (Iris); erro na consulta conta como sem pack. */
    static boolean shaderPack() {
        return AmJanela.shaderPack();
    }
}
