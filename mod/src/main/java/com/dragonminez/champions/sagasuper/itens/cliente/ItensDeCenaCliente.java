package com.dragonminez.champions.sagasuper.itens.cliente;

import com.dbchampions.core.client.visual.CamadaTardiaPack;
import com.dragonminez.champions.esferas.EsferaModelo3D;
import com.dragonminez.client.render.util.FxFormatoShader;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Cliente dos itens de cena: recebe do servidor os itens decorativos, as esferas da vitrine,
 * a dimensao onde valem e, quando houver, o item que acabou de ser pego; desenha tudo no mundo
 * (modelos girando/flutuando, halos de luz, colunas) e um breve efeito de coleta.
 *
 * <p>Registrado no barramento do jogo; o estado e limpo em
 * {@code ClientPlayerNetworkEvent.LoggingOut}.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ItensDeCenaCliente {

    private ItensDeCenaCliente() {
    }

    /** Lote proprio da luz da cena no pacote de camada tardia. */
    static final class Luz {
        static final CamadaTardiaPack.Lote LOTE =
                new CamadaTardiaPack.Lote(RenderType.lightning(), 16384);
    }

    /** Um item decorativo recebido: posicao exata + o stack resolvido pelo id do item. */
    record Peca(double x, double y, double z, ItemStack item) {
    }

    /** Uma esfera da vitrine: posicao exata + quantidade de estrelas (1..7). */
    record Bola(double x, double y, double z, int estrelas) {
    }

    /** Item pego: posicao e o instante em que a coleta chegou (o efeito dura {@link #BURST_MS}). */
    private record Pego(double x, double y, double z, long em) {
    }

    /**
     * Each of these three fields is only ever replaced whole with an immutable list or string,
     * never changed in place, so the render thread can read it without a lock.
     */
    private static volatile List<Peca> ITENS = List.of();
    private static volatile List<Bola> VITRINE = List.of();
    private static volatile String DIM = "";

    /** Itens pegos cujo efeito de coleta ainda esta ativo (acessado sob lock). */
    private static final List<Pego> PEGOS = new ArrayList<>();

    /**
     * These are packed RGB ints; vertice reads bits 16-23 as red, 8-15 as green and 0-7 as blue.
     */
    static final int OURO = 16765562;
    static final int CALDA = 13136938;
    static final int LARANJA = 16753722;
    static final int BRANCO = 16774364;

    /** Duracao do efeito de coleta, em milissegundos. */
    private static final long BURST_MS = 800L;

    /**
     * Recebe os itens, as esferas da vitrine, a dimensao e, opcionalmente, o item pego.
     * Chaves ausentes deixam a lista vazia; termos malformados sao ignorados.
     */
    public static void receber(JsonObject res) {
        List<Peca> itens = new ArrayList<>();
        if (res.has("itens") && res.get("itens").isJsonArray()) {
            for (JsonElement el : res.getAsJsonArray("itens")) {
                Peca p = peca(el);
                if (p != null) itens.add(p);
            }
        }
        List<Bola> vitrine = new ArrayList<>();
        if (res.has("vitrine") && res.get("vitrine").isJsonArray()) {
            for (JsonElement el : res.getAsJsonArray("vitrine")) {
                try {
                    com.google.gson.JsonArray t = el.getAsJsonArray();
                    // An entry needs at least four numbers, or it throws and is skipped. Star
                    // counts are clamped, so 9 becomes 7 and 0 becomes 1.
                    vitrine.add(new Bola(t.get(0).getAsDouble(), t.get(1).getAsDouble(),
                            t.get(2).getAsDouble(), Mth.clamp(t.get(3).getAsInt(), 1, 7)));
                } catch (RuntimeException ignored) {
                    // termo malformado: ignorado
                }
            }
        }
        // Lists are copied into immutable form before being published, so a frame already
        // iterating the old list is unaffected.
        ITENS = List.copyOf(itens);
        VITRINE = List.copyOf(vitrine);
        DIM = res.has("dim") ? res.get("dim").getAsString() : "";

        // item pego: dispara o efeito de coleta na posicao dele
        if (res.has("pego")) {
            // The collected item uses the same four-term format as the scene items. Only its
            // position is kept, but its id must still resolve, or no effect plays.
            Peca pego = peca(res.get("pego"));
            if (pego != null) {
                synchronized (PEGOS) {
                    PEGOS.add(new Pego(pego.x(), pego.y(), pego.z(), System.currentTimeMillis()));
                }
            }
        }
    }

    /**
     * Format is [x, y, z, "namespace:path"]. Returns null for a malformed entry or for an id that
     * resolves to nothing or to air.
     */
    private static Peca peca(JsonElement el) {
        try {
            com.google.gson.JsonArray t = el.getAsJsonArray();
            net.minecraft.world.item.Item base = ForgeRegistries.ITEMS.getValue(
                    ResourceLocation.tryParse(t.get(3).getAsString()));
            if (base == null || base == Items.AIR) return null; // item ausente do registro
            return new Peca(t.get(0).getAsDouble(), t.get(1).getAsDouble(),
                    t.get(2).getAsDouble(), new ItemStack(base));
        } catch (RuntimeException ignored) {
            return null; // termo malformado: ignorado
        }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // Cleared on logout so the next server does not show leftover items, spheres or effects.
        ITENS = List.of();
        VITRINE = List.of();
        DIM = "";
        synchronized (PEGOS) {
            PEGOS.clear();
        }
    }

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent e) {
        // The event fires once per render stage, so drawing only at this stage keeps it to once
        // per frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Each volatile is read once, so both passes draw the same lists even if receber swaps
        // them mid-frame.
        List<Peca> itens = ITENS; // copia local das listas publicadas
        List<Bola> vitrine = VITRINE;

        // descarta os efeitos de coleta que ja passaram da duracao
        boolean pingando;
        synchronized (PEGOS) {
            // Expired effects are pruned before the empty check, so a finished effect does not
            // keep this method drawing.
            PEGOS.removeIf(p -> System.currentTimeMillis() - p.em() > BURST_MS);
            pingando = !PEGOS.isEmpty();
        }
        if (itens.isEmpty() && vitrine.isEmpty() && !pingando) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (!DIM.equals(mc.level.dimension().location().toString())) return; // so renderiza na dimensao recebida
        try {
            // posicoes relativas a camera
            Vec3 cam = e.getCamera().getPosition();
            // This is time in seconds at 20 ticks per second; tick 200 with a partial tick of 0.5
            // gives 10.025.
            double vida = (mc.level.getGameTime() + e.getPartialTick()) / 20.0D;
            PoseStack pose = e.getPoseStack();
            var buffers = mc.renderBuffers().bufferSource();

            // passo 1: modelos dos itens (flutuando e girando) e das esferas, ate 96 blocos
            for (Peca peca : itens) {
                // Comparing against 96 squared (9216) avoids a square root.
                if (cam.distanceToSqr(peca.x(), peca.y(), peca.z()) > 96 * 96) continue;
                pose.pushPose();
                // The bob swings 0.04 around +0.04, so the item rides between 0 and 0.08 above its
                // point.
                pose.translate(peca.x() - cam.x, peca.y() + 0.04 + Math.sin(vida * 2.0) * 0.04 - cam.y,
                        peca.z() - cam.z);
                // It turns at 40 degrees per second, one full turn every 9 seconds.
                pose.mulPose(Axis.YP.rotationDegrees((float) ((vida * 40.0) % 360.0)));
                pose.translate(0.0, 0.5, 0.0);
                mc.getItemRenderer().renderStatic(peca.item(), ItemDisplayContext.NONE,
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, pose, buffers,
                        mc.level, 0);
                pose.popPose();
            }
            for (Bola bola : vitrine) {
                if (cam.distanceToSqr(bola.x(), bola.y(), bola.z()) > 96 * 96) continue;
                pose.pushPose();
                pose.translate(bola.x() - cam.x,
                        bola.y() + Math.sin(vida * 1.6 + bola.estrelas()) * 0.05 - cam.y,
                        bola.z() - cam.z);
                float yaw = EsferaModelo3D.viradaPara(
                        new Vec3(bola.x(), bola.y(), bola.z()), cam, vida, bola.estrelas());
                EsferaModelo3D.noMundo(pose, buffers, bola.estrelas(), 0.34, yaw,
                        1.0f, 1.0f, 1.0f, 1.0f);
                pose.popPose();
            }
            // Models are flushed before the light pass, so the halos blend over finished geometry.
            buffers.endBatch();

            // passo 2: luz — halos e colunas dos itens e o brilho das esferas, no lote proprio
            // quando o pacote de camada tardia esta ativo, senao no buffer de lightning
            Matrix4f m = pose.last().pose();
            boolean passou = CamadaTardiaPack.ativo();
            VertexConsumer caneta = passou ? Luz.LOTE.caneta() : buffers.getBuffer(RenderType.lightning());

            for (Peca peca : itens) {
                Vector3f rel = new Vector3f((float) (peca.x() - cam.x),
                        (float) (peca.y() - cam.y + 0.35 + Math.sin(vida * 2.0) * 0.08),
                        (float) (peca.z() - cam.z));
                // The pulse runs from 0.5 to 1.0.
                float pulso = 0.75f + 0.25f * (float) Math.sin(vida * 2.7);
                brilho(caneta, m, rel, 1.0f, OURO, 0.34f * pulso);        // halo dourado sutil
                brilho(caneta, m, rel, 2.1f, CALDA, 0.12f * pulso);       // halo externo, borda suave
                float dist = rel.length();
                if (dist > 12.0f) {
                    // coluna de luz so alem de 12 blocos; mais longe, mais forte
                    float forca = Mth.clamp((dist - 12.0f) / 20.0f, 0.0f, 1.0f);
                    coluna(caneta, m, rel, 0.4f, 22.0f, 0.28f + dist * 0.004f, OURO, forca * 0.36f);
                }
            }

            for (Bola bola : vitrine) {
                Vector3f rel = new Vector3f((float) (bola.x() - cam.x),
                        (float) (bola.y() - cam.y), (float) (bola.z() - cam.z));
                // The phase is offset by the star count so the spheres do not pulse in step.
                float glow = 0.75f + 0.25f * (float) Math.sin(vida * 3.1 + bola.estrelas());
                brilho(caneta, m, rel, 0.62f, LARANJA, 0.40f * glow);
                brilho(caneta, m, rel, 0.20f, BRANCO, 0.30f); // nucleo
            }

            // efeito de coleta: clarao branco, halo dourado que se abre e coluna que some
            synchronized (PEGOS) {
                for (Pego p : PEGOS) {
                    // t goes from 0 to 1 over 800 ms. At 400 ms, the white flash has alpha 0.85 *
                    // 0.25 ≈ 0.21 and the gold halo 0.2.
                    float t = net.minecraft.util.Mth.clamp(
                            (System.currentTimeMillis() - p.em()) / (float) BURST_MS, 0.0f, 1.0f);
                    float v = 1.0f - t;
                    Vector3f rel = new Vector3f((float) (p.x() - cam.x),
                            (float) (p.y() - cam.y + 0.35),
                            (float) (p.z() - cam.z));
                    brilho(caneta, m, rel, 0.7f + 2.4f * t, BRANCO, 0.85f * v * v); // o clarao branco morre rapido
                    brilho(caneta, m, rel, 1.4f + 3.0f * t, OURO, 0.40f * v);       // a bola dourada que abre
                    // The pillar grows from 3.2 to 11.2 blocks tall while it fades.
                    coluna(caneta, m, rel, 0.0f, 8.0f * (0.4f + t), 0.6f * v + 0.1f,
                            OURO, 0.55f * v);                      // o pilar de luz que some
                }
            }

            // Vertices must be closed through the same path that supplied the pen, or they are
            // never drawn.
            if (passou) {
                Luz.LOTE.depoisDoMundo();
            } else {
                buffers.endBatch(RenderType.lightning());
                com.dragonminez.client.render.util.FxFormatoShader.soltarAdiado(buffers);
            }
        } catch (RuntimeException ex) {
            // falha de renderizacao nunca derruba o jogo
            LogUtils.getLogger().debug("[T13-ITENS] desenho: {}", ex.toString());
        }
    }

    private static void vertice(VertexConsumer b, Matrix4f m, Vector3f p, int cor, float alfa) {
        b.vertex(m, p.x, p.y, p.z)
                .color(cor >> 16 & 0xFF, cor >> 8 & 0xFF, cor & 0xFF,
                        Mth.clamp(Math.round(alfa * 255.0f), 0, 255))
                .endVertex();
    }

    /** Quad de duas faces (os quatro vertices na ida e na volta). */
    private static void quad(VertexConsumer b, Matrix4f m, int cor, Vector3f a0, float i0,
                             Vector3f a1, float i1, Vector3f b0, float i2, Vector3f b1, float i3) {
        // The second four vertices repeat the first in reverse, which flips the winding and gives
        // a back face.
        vertice(b, m, a0, cor, i0);
        vertice(b, m, a1, cor, i1);
        vertice(b, m, b0, cor, i2);
        vertice(b, m, b1, cor, i3);
        vertice(b, m, b1, cor, i3);
        vertice(b, m, b0, cor, i2);
        vertice(b, m, a1, cor, i1);
        vertice(b, m, a0, cor, i0);
    }

    /** Disco voltado para a camera: alfa cheio no centro, caindo a 0 na borda de raio {@code raio}. */
    private static void brilho(VertexConsumer b, Matrix4f m, Vector3f centro,
                               float raio, int cor, float alfa) {
        // Faint or zero-radius glows are skipped to save vertices.
        if (alfa < 0.01f || raio <= 0.0f) return;
        // The disc is built from the main camera's left and up vectors, so it always faces the
        // viewer.
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vector3f dir = new Vector3f(cam.getLeftVector());
        Vector3f cima = new Vector3f(cam.getUpVector());
        int fatias = 18;
        for (int i = 0; i < fatias; i++) {
            double a0 = Math.PI * 2 * i / fatias;
            double a1 = Math.PI * 2 * (i + 1) / fatias;
            Vector3f ro0 = new Vector3f(centro).add(new Vector3f(dir).mul((float) Math.cos(a0) * raio))
                    .add(new Vector3f(cima).mul((float) Math.sin(a0) * raio));
            Vector3f ro1 = new Vector3f(centro).add(new Vector3f(dir).mul((float) Math.cos(a1) * raio))
                    .add(new Vector3f(cima).mul((float) Math.sin(a1) * raio));
            // The center is repeated, so each slice is a triangle. That is 18 slices of 8 vertices
            // each, 144 per glow.
            quad(b, m, cor, centro, alfa, ro0, 0.0f, ro1, 0.0f, centro, alfa); // borda com alfa 0
        }
    }

    /** Coluna vertical (faixa perpendicular a direcao de visada na horizontal); o alfa cai de
     *  {@code alfa0} em {@code y0} ate 0 em {@code y1}. */
    private static void coluna(VertexConsumer b, Matrix4f m, Vector3f base, float y0, float y1,
                               float largura, int cor, float alfa0) {
        if (alfa0 < 0.01f || y1 <= y0) return;
        // Rotating the horizontal offset by 90 degrees gives a sideways direction. Directly above
        // or below the base it is near zero, so the X axis is used instead.
        Vector3f direita = new Vector3f(base.z, 0, -base.x);   // perpendicular ao eixo da visada
        float tam = direita.length();
        Vector3f meio = tam < 0.0001f ? new Vector3f(largura / 2.0f, 0, 0)
                : direita.div(tam).mul(largura / 2.0f);
        int faixas = 6;
        for (int i = 0; i < faixas; i++) {
            float t0 = (float) i / faixas;
            float t1 = (float) (i + 1) / faixas;
            // With 6 bands, alpha at the middle height is alfa0 * 0.25.
            float a0 = alfa0 * (1.0f - t0) * (1.0f - t0);   // cai quadratico ate sumir
            float a1 = alfa0 * (1.0f - t1) * (1.0f - t1);
            Vector3f s0 = new Vector3f(base).add(0, Mth.lerp(t0, y0, y1), 0);
            Vector3f s1 = new Vector3f(base).add(0, Mth.lerp(t1, y0, y1), 0);
            // as duas metades da faixa: alfa no eixo central, 0 nas bordas laterais
            quad(b, m, cor, new Vector3f(s0).sub(meio), 0, s0, a0, s1, a1, new Vector3f(s1).sub(meio), 0);
            quad(b, m, cor, s0, a0, new Vector3f(s0).add(meio), 0, new Vector3f(s1).add(meio), 0, s1, a1);
        }
    }
}
