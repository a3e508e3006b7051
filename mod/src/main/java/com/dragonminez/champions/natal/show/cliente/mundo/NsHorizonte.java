package com.dragonminez.champions.natal.show.cliente.mundo;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.cliente.AmCliente;
import com.dragonminez.champions.colheita.cliente.AmPalcoGl;
import com.dragonminez.champions.colheita.cliente.AmPalcoQuadro;
import com.dragonminez.champions.natal.show.cliente.NatalShowCliente;
import com.dragonminez.champions.natal.show.cliente.NsChaves;
import com.dragonminez.client.render.util.IrisCompat;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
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
 * Horizonte do natal show: a malha de serras da variante pedida pelo servidor e lida do jar, montada
 * fora da thread de render e subida para a GPU em VBOs estaticos, uma faixa por chamada.
 */
public final class NsHorizonte {
    private NsHorizonte() {}

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Shaders {
        private Shaders() {}

        @SubscribeEvent
        public static void registrarNsHorizonte(RegisterShadersEvent event) {
            AmPalcoGl.registrar(event, "ns_horizonte", DefaultVertexFormat.f_85818_, s -> SHADER = s);
            // Reload de shader: solta a montagem, o upload e os VBOs velhos.
            soltar();
        }
    }

    /** Shader dos VBOs estaticos do horizonte. */
    static volatile ShaderInstance SHADER;

    // ---- resoluções: por variante e por palco ---------------------------------------------------------------
    /** Caminho do asset da variante ({@code v}) no jar. */
    public static String recurso(String v) { return "/assets/dragonminez/natal/show/horizonte_" + v + ".bin.gz"; }

    private static JsonObject fx() {
        JsonObject est = NatalShowCliente.estadoCru();
        return est.has("fx") && est.get("fx").isJsonObject() ? est.getAsJsonObject("fx") : null;
    }

    /** Variante mandada pelo servidor ({@code fx.horizonteVariante}; raiz {@code horizonte} como fallback).
     *  Padrão "a" se não houver valor válido. */
    static String varianteDoServidor() {
        try {
            JsonObject fx = fx();
            JsonElement ve = fx != null && fx.has("horizonteVariante")
                    ? fx.get("horizonteVariante") : NatalShowCliente.estadoCru().get("horizonte");
            if (ve == null || !ve.isJsonPrimitive()) return "a";
            String v = ve.getAsString().toLowerCase(Locale.ROOT);
            // Keeps the value to 1 to 8 lowercase letters or digits, so recurso always builds a
            // single file name. For example "B2" gives "b2", and "../x" falls back to "a".
            return v.matches("[a-z0-9]{1,8}") ? v : "a";
        } catch (RuntimeException e) {
            return "a";
        }
    }

    /** Flag {@code horizonte.sempre} (padrão desligado): a propriedade de JVM
     *  {@code dragonminez.champions.natalshow.fx.horizonte.sempre} manda se tiver valor; sem ela vale o
     *  {@code fx} do estado do servidor. Qualquer erro de leitura conta como desligado. */
    static boolean sempre() {
        String prop = System.getProperty("dragonminez.champions.natalshow.fx.horizonte.sempre");
        // Any value other than "true" (in any case) switches it off, so "yes" counts as off.
        if (prop != null) return "true".equalsIgnoreCase(prop);
        try {
            JsonObject fx = fx();
            JsonElement bv = fx == null ? null : fx.get("horizonte.sempre");
            return bv != null && bv.isJsonPrimitive() && bv.getAsJsonPrimitive().isBoolean()
                    && bv.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Monta as faixas de uma variante do jar (no worker). Null se o recurso não existe; IOException se o
     *  blob não leu. */
    public static List<float[]> montar(String variante) throws IOException {
        long t0 = System.nanoTime();
        byte[] bin;
        try (InputStream is = NsHorizonte.class.getResourceAsStream(recurso(variante))) {
            if (is == null) return null;
            bin = NsHorizonteCalc.descomprimir(is);
        }
        var mapa = NsHorizonteCalc.ler(bin);
        List<float[]> faixas = NsHorizonteCalc.faixas(mapa);
        quads = NsHorizonteCalc.quads(faixas);
        // 24 bytes times 4 vertices is 96 bytes per quad, so 10000 quads come to 960000 bytes,
        // which the log shows as 937 KB.
        bytesGpu = quads * 4 * 24; // 24 bytes por vertice
        msMontagem = (System.nanoTime() - t0) / 1_000_000L;
        return faixas;
    }

    // ---- upload com orçamento (thread de render) ---------------------------------------------------------
    private static final List<VertexBuffer> VBOS = new ArrayList<>();
    private static int enviadas;
    private static volatile String variante = "";
    private static volatile CompletableFuture<List<float[]>> montagem;
    private static volatile List<float[]> prontas;
    private static volatile boolean falhou; // recurso da variante atual: ou não tem ou não leu (já avisado)
    private static BufferBuilder construtor;

    // ---- medidores ---------------------------------------------------------------------------------------
    public static volatile int quads;       // quads da variante montada
    public static volatile int bytesGpu;    // tamanho da malha na GPU (quads * 4 vert * 24 b)
    public static volatile long msMontagem; // tempo de montar()
    public static volatile double msDesenho; // EMA do custo por frame do desenho
    static volatile double kDesenhado;       // fator 'mostra' usado no último desenho

    /** Bota a montagem no background se a variante pedida muda ou ainda não foi feita. */
    static void pedir() {
        String quer = varianteDoServidor();
        if (!quer.equals(variante)) {
            soltar();
            variante = quer;
        }
        // After a failure nothing is retried until the variant changes, because soltar is the only
        // place that clears falhou.
        if (montagem == null && prontas == null && !falhou && VBOS.isEmpty()) {
            montagem = CompletableFuture.supplyAsync(() -> {
                try {
                    return montar(quer);
                } catch (IOException | RuntimeException e) {
                    AmCliente.LOG.warn("[NatalShow] horizonte {}: não montou: {}", quer, e.toString());
                    return null;
                }
            });
        }
    }

    /** Um passo de upload com orçamento (uma faixa por chamada). Devolve TRUE quando a variante já está
     *  toda na GPU. */
    static boolean enviar() {
        if (falhou) return false;
        List<float[]> p = prontas;
        if (p == null) {
            if (!VBOS.isEmpty()) return true; // upload completo
            CompletableFuture<List<float[]>> m = montagem;
            if (m == null) { pedir(); return false; }
            if (!m.isDone()) return false;
            p = m.getNow(null);
            montagem = null;
            if (p == null) {
                falhou = true;
                AmCliente.LOG.warn("[NatalShow] horizonte {}: o arquivo não está no jar (ou não leu); o horizonte fica de fora", variante);
                return false;
            }
            prontas = p;
            enviadas = 0;
            AmCliente.LOG.info("[NatalShow] horizonte {}: {} quadriláteros, {} KB na GPU, montado em {} ms",
                    variante, quads, bytesGpu / 1024, msMontagem);
        }
        // Only one strip is sent per call, so the upload is spread over several frames and draws
        // show the VBOs that are already up.
        if (enviadas < p.size()) {
            float[] arr = p.get(enviadas);
            // A null here means this strip was already sent and the counter went back to zero, so
            // the whole upload starts again.
            if (arr == null) {
                // Faixa já solta no meio do upload: recomeça do zero.
                soltar();
                return false;
            }
            // Each vertex takes 9 floats, passed in groups of 3, 4 and 2. Any leftover floats at
            // the end are ignored.
            int n = arr.length / 9;
            // One builder is created on first use and kept for every strip after that.
            if (construtor == null) construtor = new BufferBuilder(2 * 1024 * 1024);
            BufferBuilder bb = construtor;
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
            for (int k = 0; k < n; k++) {
                int o = k * 9;
                bb.m_5483_(arr[o], arr[o + 1], arr[o + 2])
                        .m_85950_(arr[o + 3], arr[o + 4], arr[o + 5], arr[o + 6])
                        .m_7421_(arr[o + 7], arr[o + 8])
                        .m_5752_();
            }
            if (n == 0) {
                // Faixa vazia: um quad zerado (alfa 0, invisível) pra não subir um buffer vazio.
                for (int g = 0; g < 4; g++) {
                    bb.m_5483_(0, 0, 0).m_85950_(0, 0, 0, 0).m_7421_(0, 0).m_5752_();
                }
            }
            VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
            vb.m_85921_();
            vb.m_231221_(bb.m_231175_());
            VertexBuffer.m_85931_();
            VBOS.add(vb);
            // Frees each strip as it is sent. This is also why a null entry at the current index
            // means the index was reset.
            p.set(enviadas, null); // solta a array ja enviada
            enviadas++;
        }
        if (enviadas >= p.size()) {
            prontas = null;
            return true;
        }
        return false;
    }

    /** Fecha todos os VBOs (na thread de render) e descarta a montagem pendente. */
    static void soltar() {
        Runnable fecha = () -> {
            for (VertexBuffer vb : VBOS) {
                try { vb.close(); } catch (RuntimeException ignored) {}
            }
            VBOS.clear();
            enviadas = 0;
        };
        // VBOs may only be closed on the render thread, so off that thread the close is queued.
        // The other fields below are still reset at once, and a pending result is simply dropped.
        if (RenderSystem.isOnRenderThread()) fecha.run();
        else RenderSystem.recordRenderCall(fecha::run);
        prontas = null;
        montagem = null;
        falhou = false;
    }

    // ---- desenho ---------------------------------------------------------------------------------------
    private static final double[] ZERO = new double[3];
    private static final Matrix4f MV = new Matrix4f();

    /** Desenha o horizonte no palco, se ligado e visível. */
    static boolean desenhar(AmPalcoQuadro pq, double mostra) {
        // At or below 0.01 nothing is drawn, and the upload does not advance either.
        if (mostra <= 0.01 || !NsChaves.ligado("horizonte")) return false;
        double[] show = pq.doShow(ZERO);
        MV.set(pq.mv).translate((float) show[0], (float) show[1], (float) show[2]);
        NsChunksProntos.atualizar();
        // Centro dos chunks prontos levado para os eixos do palco, relativo à origem do show.
        double dx = NsChunksProntos.x() - pq.origemMundo[0];
        double dz = NsChunksProntos.z() - pq.origemMundo[2];
        // Projects the world offset onto the stage's x and z axes, then subtracts the show offset
        // that MV is translated by.
        double cx = pq.ex[0] * dx + pq.ex[2] * dz - show[0];
        double cz = pq.ez[0] * dx + pq.ez[2] * dz - show[2];
        return desenharCom(MV, pq.proj, NsCalc.clamp(pq.curva("nt.ceu.dia", 0.0), 0.0, 1.0),
                NsCalc.clamp(pq.curva("nt.ceu.escuro", 0.0), 0.0, 1.0), pq.curva("nt.zonas", 0.0), mostra,
                cx, cz, NsChunksProntos.raio());
    }

    /** Desenho sem recorte de chunks. */
    static boolean desenharCom(Matrix4f mv, Matrix4f proj, double dia, double escuro, double zonas, double mostra) {
        // A raio of -1 means no chunk clipping.
        return desenharCom(mv, proj, dia, escuro, zonas, mostra, 0.0, 0.0, -1.0);
    }

    /** {@code chunkX}/{@code chunkZ} = centro dos chunks prontos no espaço da malha; {@code raio} = raio
     *  deles (negativo: sem recorte). */
    static boolean desenharCom(Matrix4f mv, Matrix4f proj, double dia, double escuro, double zonas,
                               double mostra, double chunkX, double chunkZ, double raio) {
        ShaderInstance sh = SHADER;
        if (sh == null || mostra <= 0.01) return false;
        enviar();
        if (VBOS.isEmpty()) return false;
        long t0 = System.nanoTime();
        Minecraft mc = Minecraft.m_91087_();
        AmPalcoGl.alfa(sh);
        // Wrapping the clock at 600 keeps float precision in the shader.
        AmPalcoGl.u(sh, "Luz", (float) dia, (float) escuro, (float) zonas, (float) (NsMundo.relogio() % 600.0));
        AmPalcoGl.u(sh, "Nevoa", (float) NsCalc.mix(0.04, 0.34, dia * 0.8),
                (float) NsCalc.mix(0.07, 0.46, dia * 0.8), (float) NsCalc.mix(0.14, 0.62, dia * 0.8), 0.0014f);
        AmPalcoGl.u(sh, "Perto", (float) NsHorizonteCalc.raioDeDentro(mc.f_91066_.m_193772_()), 32.0f,
                (float) NsCalc.clamp(mostra, 0, 1), 0.0f);
        // A negative raio turns into 1e6, which is large enough that clipping never applies.
        sh.m_173356_("Chunks").m_5805_((float) chunkX, (float) chunkZ, raio < 0 ? 1e6f : (float) raio, 16.0f);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(true);
        // Both faces are drawn, and culling is turned back on after the loop.
        RenderSystem.disableCull();
        for (int i = 0; i < VBOS.size(); i++) {
            VertexBuffer vb = VBOS.get(i);
            vb.m_85921_();
            vb.m_253207_(mv, proj, sh);
        }
        VertexBuffer.m_85931_();
        RenderSystem.enableCull();
        kDesenhado = NsCalc.clamp(mostra, 0, 1);
        // This is an EMA with weight 0.1. An old value of 2.0 and a frame of 4.0 give 2.2.
        msDesenho = msDesenho * 0.9 + ((System.nanoTime() - t0) / 1_000_000.0) * 0.1;
        return true;
    }

    private static double[] vec(JsonElement el) {
        if (el == null || !el.isJsonArray()) return null;
        JsonArray arr = el.getAsJsonArray();
        if (arr.size() < 3) return null;
        // Elements past the third are ignored. A non-numeric element throws, and the outer catch
        // handles it.
        return new double[]{arr.get(0).getAsDouble(), arr.get(1).getAsDouble(), arr.get(2).getAsDouble()};
    }

    // ---- horizonte.sempre: desenho fora do palco --------------------------------------------------------

    /** Desenha o horizonte no mundo normal, depois do céu, quando {@code horizonte.sempre} está ligado e o
     *  natal não está ativo. A malha fica na âncora {@code o}, virada para a âncora {@code portal}. */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class Sempre {
        private Sempre() {}

        private static final Matrix4f MVS = new Matrix4f();
        private static final Matrix4f EIXOS = new Matrix4f();
        private static boolean avisou;

        @SubscribeEvent(priority = EventPriority.LOW)
        public static void sempreNsHorizonte(RenderLevelStageEvent event) {
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || SHADER == null) return;
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null || mc.f_91074_ == null) return;
            try {
                if (!sempre() || !NsChaves.ligado("horizonte") || NsMundo.natalAtivo()) return;
                try {
                    // Skipped during the shadow pass or while a shader pack is in use. If the
                    // check itself throws, drawing goes ahead.
                    if (IrisCompat.isRenderingShadowPass() || IrisCompat.isShaderPackInUse()) return;
                } catch (RuntimeException | LinkageError ignored) {}
                JsonObject est = NatalShowCliente.estadoCru();
                if (!est.has("dim") || !est.has("ancoras") || !est.get("ancoras").isJsonObject()) return;
                // Only draws in the dimension named by the server state.
                if (!mc.f_91073_.m_46472_().m_135782_().toString().equals(est.get("dim").getAsString())) return;
                JsonObject ancoras = est.getAsJsonObject("ancoras");
                double[] o = vec(ancoras.get("o"));
                double[] portal = vec(ancoras.get("portal"));
                if (o == null || portal == null) return;
                double dx = portal[0] - o[0];
                double dz = portal[2] - o[2];
                double len = Math.sqrt(dx * dx + dz * dz);
                // Below one block of horizontal distance no direction is taken, and nothing is
                // drawn.
                if (len < 1.0) return;
                // Direção horizontal origem -> portal.
                double ux = dx / len;
                double uz = dz / len;
                Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
                // JOML takes these 16 values column by column, so mesh x maps to world (-uz, 0,
                // ux), mesh y stays up and mesh z maps to (-ux, 0, -uz). The mesh's -z therefore
                // faces the portal.
                EIXOS.set((float) -uz, 0.0f, (float) ux, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, (float) -ux,
                        0.0f, (float) -uz, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f);
                // Uses only the camera rotation and then translates by o minus the camera
                // position. This keeps the floats small when world coordinates are large, and the
                // model-view stack is reset below so the view is not applied twice.
                MVS.set(new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert())
                        .translate((float) (o[0] - cam.f_82479_), (float) (o[1] - cam.f_82480_),
                                (float) (o[2] - cam.f_82481_)).mul(EIXOS);
                Matrix4f proj = AmPalcoGl.comPlanos(event.getProjectionMatrix(), 0.1f, 8000.0f);
                // The value is rescaled from 0.2 to 1 into the range 0 to 1. An input of 0.6 gives
                // 0.5, and anything at or below 0.2 gives 0.
                double dia = NsCalc.clamp((mc.f_91073_.m_104805_(event.getPartialTick()) - 0.2) / 0.8, 0.0, 1.0);
                // Saves the projection and pushes the model-view stack. The finally block puts
                // both back even if drawing throws.
                Matrix4f projAntes = new Matrix4f(RenderSystem.getProjectionMatrix());
                VertexSorting sort = RenderSystem.getVertexSorting();
                PoseStack pose = RenderSystem.getModelViewStack();
                pose.m_85836_();
                pose.m_166856_();
                RenderSystem.applyModelViewMatrix();
                try {
                    RenderSystem.setProjectionMatrix(proj, sort);
                    NsChunksProntos.atualizar();
                    double cx = NsChunksProntos.x() - o[0];
                    double cz = NsChunksProntos.z() - o[2];
                    if (desenharCom(MVS, proj, dia, 0.0, 0.0, 1.0,
                            -uz * cx + ux * cz, -ux * cx - uz * cz, NsChunksProntos.raio())) {
                        // A depth clear honours the depth mask, so writes are switched back on
                        // first. The clear lets later world geometry draw over the ridge no matter
                        // how far away it is.
                        RenderSystem.depthMask(true);
                        RenderSystem.clear(256, Minecraft.f_91002_); // limpa o depth depois da serra
                    }
                } finally {
                    pose.m_85849_();
                    RenderSystem.applyModelViewMatrix();
                    RenderSystem.setProjectionMatrix(projAntes, sort);
                    RenderSystem.enableDepthTest();
                    RenderSystem.depthMask(true);
                    ChampionsBlend.restoreVanillaCache();
                }
            } catch (RuntimeException | LinkageError e) {
                // Warns only once. Later failures are silent.
                if (!avisou) {
                    avisou = true;
                    AmCliente.LOG.warn("[NatalShow] horizonte.sempre falhou e fica de fora: {}", e.toString());
                }
            }
        }
    }
}
