/*
 * Draws the dragon-ball markers that the server sends for the current dimension. receber parses
 * each packet into volatile fields that are replaced whole, and queues pickup events in PEGOS, the
 * one mutable list, which is guarded by its own monitor. On each frame, desenhar reads those
 * fields once and keeps the points within RAIO. It renders a 3D model or a spinning fallback item
 * for each point, then adds additive glows, orbiting orbs, guide columns and fading pickup bursts.
 * The shapes are built from quad, brilho, coluna and anel. Logging out empties the points,
 * dimension and pickups.
 */
package com.dragonminez.champions.sagasuper.navio.cliente;

import com.dbchampions.core.client.visual.CamadaTardiaPack;
import com.dragonminez.champions.esferas.EsferaModelo3D;
import com.dragonminez.champions.sagasuper.itens.cliente.ItensDeCenaCliente;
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
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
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

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Desenho no cliente das esferas espalhadas pelo mundo: modelo 3D da esfera (ou cristal de reserva),
 * brilho, coluna guia e o efeito de quando são pegas.
 * Quando o pacote traz {@code cena}, delega aos itens de cena.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NavioEsferasCliente {

    /**
     * Never instantiated; all state and handlers are static.
     */
    private NavioEsferasCliente() {
    }

    // Lote de luz aditiva usado quando a camada tardia está ativa.
    static final class Luz {
        /**
         * Because the batch sits in a nested class, it is built only when Luz.LOTE is first
         * touched. That happens only on paths where CamadaTardiaPack.ativo() is true.
         */
        static final CamadaTardiaPack.Lote LOTE =
                new CamadaTardiaPack.Lote(RenderType.m_110502_(), 32_768);
    }

    /**
     * estrelas sets how many orbs are drawn. It also offsets the bob and pulse phases and is
     * passed to the model and item renderers.
     */
    record Ponto(double x, double y, double z, int estrelas) {
    }

    /** Esfera que acabou de ser pega e o instante em que foi pega. */
    private record Pego(Ponto p, long em) {
    }

    /**
     * The list is never mutated, only replaced. desenhar copies the reference once, so one frame
     * never sees half of an update.
     */
    private static volatile List<Ponto> PONTOS = List.of();
    /**
     * Nothing is drawn unless this equals the current level's dimension id string.
     */
    private static volatile String DIM = "";
    /**
     * Only "esfera" tries the 3D model and a white core; any other value gets the fallback item
     * and a lilac core.
     */
    private static volatile String DESENHO = "cristal";
    /**
     * View distance in blocks; desenhar compares it squared against squared camera distance.
     */
    private static volatile int RAIO = 96;
    /**
     * Every read and write happens inside synchronized (PEGOS). desenhar drops entries older than
     * 900 ms.
     */
    private static final List<Pego> PEGOS = new ArrayList<>();

    /**
     * Colours are plain 0xRRGGBB; vertice splits them into channels and takes alpha separately.
     */
    static final int LARANJA = 0xFFA43A;
    static final int OURO = 0xFFE08A;
    static final int BRANCO = 0xFFF4DC;
    static final int LILAS = 0xC9A3FF;

    /** ItemStack de reserva, desenhado quando o modelo da esfera não é desenhado. */
    private static ItemStack cristal;

    /**
     * Each packet replaces the whole state: missing keys fall back to defaults, so a packet
     * without pts clears every marker. A packet with cena is handed to ItensDeCenaCliente and
     * changes nothing here.
     */
    public static void receber(JsonObject j) {
        if (j.has("cena")) { ItensDeCenaCliente.receber(j); return; } // itens de cena
        List<Ponto> lista = new ArrayList<>();
        if (j.has("pts") && j.get("pts").isJsonArray()) {
            for (JsonElement e : j.getAsJsonArray("pts")) {
                Ponto p = ponto(e);
                if (p != null) lista.add(p);
            }
        }
        // Publishes an unmodifiable copy so readers can iterate it without locking.
        PONTOS = List.copyOf(lista);
        DIM = j.has("dim") ? j.get("dim").getAsString() : "";
        DESENHO = j.has("desenho") ? j.get("desenho").getAsString() : "cristal";
        // The received raio is passed through Mth.m_14045_ with 16 and 256. When absent, it resets
        // to 96.
        RAIO = j.has("raio") ? Mth.m_14045_(j.get("raio").getAsInt(), 16, 256) : 96;
        if (j.has("pego")) {
            Ponto pp = ponto(j.get("pego"));
            // Stamped with wall-clock millis, the same clock desenhar uses to age it out.
            if (pp != null) synchronized (PEGOS) { PEGOS.add(new Pego(pp, System.currentTimeMillis())); }
        }
    }

    /**
     * Expects an array [x, y, z, stars]. Any RuntimeException, such as a non-array, a short array
     * or a non-numeric entry, returns null, so the caller skips that point. The star count goes
     * through Mth.m_14045_ with 1 and 7.
     */
    private static Ponto ponto(JsonElement e) {
        try {
            JsonArray a = e.getAsJsonArray();
            return new Ponto(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble(),
                    Mth.m_14045_(a.get(3).getAsInt(), 1, 7));
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * DESENHO and RAIO are left as they were; only points, dimension and pickups are cleared.
     */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        PONTOS = List.of();
        DIM = "";
        synchronized (PEGOS) { PEGOS.clear(); }
    }

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent ev) {
        // The event fires for several stages per frame; filtering to one stage keeps everything
        // from being drawn more than once.
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        List<Ponto> pts = PONTOS;
        boolean temPego;
        // Expired pickups are pruned first, so a burst can still play out after the point list has
        // gone empty.
        synchronized (PEGOS) { PEGOS.removeIf(z -> System.currentTimeMillis() - z.em() > 900); temPego = !PEGOS.isEmpty(); }
        if (pts.isEmpty() && !temPego) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        if (!DIM.equals(mc.f_91073_.m_46472_().m_135782_().toString())) return;
        try {
            Vec3 cam = ev.getCamera().m_90583_();
            // Time in seconds, with 20 game ticks per second. Game time 200 and partial tick 0.5
            // give t = 10.025.
            double t = (mc.f_91073_.m_46467_() + ev.getPartialTick()) / 20.0;
            // Squared so no square root is needed: the default 96 becomes 9216.
            double raioQuad = (double) RAIO * RAIO;
            PoseStack ps = ev.getPoseStack();
            MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();

            // só desenha as esferas dentro do raio
            List<Ponto> visiveis = new ArrayList<>();
            for (Ponto p : pts) {
                if (cam.m_82531_(p.x(), p.y(), p.z()) <= raioQuad) visiveis.add(p);
            }
            for (Ponto p : visiveis) {
                double op = Math.sin(t * 2.0 + p.estrelas()) * 0.12;
                ps.m_85836_();
                ps.m_85837_(p.x() - cam.f_82479_, p.y() + op - cam.f_82480_, p.z() - cam.f_82481_);
                boolean estatico = false;
                if ("esfera".equals(DESENHO)) {
                    // modelo da esfera virado para a câmera
                    float yaw = EsferaModelo3D.viradaPara(new Vec3(p.x(), p.y(), p.z()), cam, t, p.estrelas());
                    // A false return means the model was not drawn, which falls through to the
                    // item below.
                    estatico = EsferaModelo3D.noMundo(ps, buf, p.estrelas(), 0.55, yaw, 1f, 1f, 1f, 1f);
                }
                // reserva: item vanilla grande, girando
                if (!estatico) {
                    if (cristal == null) cristal = new ItemStack(Items.f_151049_);
                    // Spins 70 degrees per second; at t = 10 the angle is 700 % 360 = 340.
                    ps.m_252781_(Axis.f_252436_.m_252977_((float) ((t * 70) % 360)));
                    ps.m_85841_(1.5F, 1.5F, 1.5F);
                    ps.m_85837_(0, -0.25, 0);
                    mc.m_91291_().m_269128_(cristal, ItemDisplayContext.GROUND, 15728880,
                            OverlayTexture.f_118083_, ps, buf, mc.f_91073_, p.estrelas());
                }
                ps.m_85849_();
            }
            // Ends the open batches so the models are submitted before the glow quads are written.
            buf.m_109911_();

            // After every pop, this is the base pose; glow positions below are already
            // camera-relative.
            Matrix4f mat = ps.m_85850_().m_252922_();
            // com a camada tardia ativa, os brilhos vão ao lote de luz; senão, ao buffer comum
            boolean pack = CamadaTardiaPack.ativo();
            VertexConsumer add = pack ? Luz.LOTE.caneta() : buf.m_6299_(RenderType.m_110502_());
            for (Ponto p : visiveis) {
                Vector3f rel = new Vector3f((float) (p.x() - cam.f_82479_),
                        (float) (p.y() - cam.f_82480_ + Math.sin(t * 2.0 + p.estrelas()) * 0.12),
                        (float) (p.z() - cam.f_82481_));
                // Pulses between 0.5 and 1.0, with a phase offset by the star count.
                float pu = 0.75f + 0.25f * (float) Math.sin(t * 3.1 + p.estrelas());
                brilho(add, mat, rel, 1.05f, LARANJA, 0.55f * pu);
                brilho(add, mat, rel, 2.2f, LARANJA, 0.16f * pu);
                brilho(add, mat, rel, 0.45f, "esfera".equals(DESENHO) ? BRANCO : LILAS, 0.35f);
                for (int k = 0; k < p.estrelas(); k++) { // orbes douradas = nº de estrelas da esfera
                    // Spreads the orbs evenly: with 4 stars they sit 90 degrees apart on a
                    // 0.78-block circle. The loop never runs for zero stars, so the division never
                    // sees zero.
                    double a = t * 1.3 + k * Math.PI * 2 / p.estrelas();
                    brilho(add, mat, new Vector3f(rel).add(
                            (float) (Math.cos(a) * 0.78), (float) (Math.sin(a * 2 + k) * 0.14),
                            (float) (Math.sin(a) * 0.78)), 0.13f, OURO, 0.9f);
                }
                // coluna guia quando a esfera está longe
                float d = rel.length();
                // The column fades in from 14 to 34 blocks, with alpha reaching 0.42. Its width
                // grows with distance: at 64 blocks it is 0.32 + 0.256 = 0.576.
                if (d > 14) {
                    coluna(add, mat, rel, 0.2f, 26f, 0.32f + d * 0.004f, LARANJA,
                            Mth.m_14036_((d - 14) / 20f, 0, 1) * 0.42f);
                }
            }
            // esferas que acabaram de ser pegas: clarão, auréola, anel e coluna
            synchronized (PEGOS) {
                for (Pego g : PEGOS) {
                    // k runs from 0 to 1 over 900 ms. At 450 ms, k = 0.5 and a = 0.5, so the flash
                    // has radius 2.1 and alpha 0.9 × 0.25 = 0.225.
                    float k = Mth.m_14036_((System.currentTimeMillis() - g.em()) / 900f, 0, 1);
                    float a = 1f - k;
                    Vector3f rel = new Vector3f((float) (g.p().x() - cam.f_82479_),
                            (float) (g.p().y() - cam.f_82480_), (float) (g.p().z() - cam.f_82481_));
                    brilho(add, mat, rel, 0.8f + 2.6f * k, BRANCO, 0.9f * a * a);   // flash apagando
                    brilho(add, mat, rel, 1.5f + 3.5f * k, LARANJA, 0.45f * a);     // auréola expandindo
                    anel(add, mat, new Vector3f(rel).add(0, -0.55f, 0), 0.4f + 3.2f * k, 0.25f * a + 0.05f, OURO, 0.8f * a);
                    coluna(add, mat, rel, 0f, 10f * (0.4f + k), 0.7f * a + 0.1f, OURO, 0.6f * a); // raio p/ cima
                }
            }
            // With the late layer, the batch is drawn after the world. Otherwise the additive
            // batch is ended here and deferred effects are released.
            if (pack) {
                Luz.LOTE.depoisDoMundo();
            } else {
                buf.m_109912_(RenderType.m_110502_());
                FxFormatoShader.soltarAdiado(buf);
            }
        } catch (RuntimeException ex) {
            // falha visual não derruba o frame: loga e segue.
            LogUtils.getLogger().debug("[T7-NAVIO] esferas: {}", ex.toString());
        }
    }

    /**
     * Alpha is scaled to 0–255, so 0.55 becomes 140. The colour is split by shifting 16, 8 and 0
     * bits.
     */
    private static void vertice(VertexConsumer vc, Matrix4f mat, Vector3f p, int rgb, float a) {
        vc.m_252986_(mat, p.x, p.y, p.z).m_6122_(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255,
                Mth.m_14045_(Math.round(a * 255f), 0, 255)).m_5752_();
    }

    /**
     * Emits the four corners and then the same corners in reverse order. Both windings are drawn,
     * so the quad shows from either side.
     */
    private static void quad(VertexConsumer vc, Matrix4f mat, int rgb, Vector3f c0, float a0,
                             Vector3f c1, float a1, Vector3f c2, float a2, Vector3f c3, float a3) {
        vertice(vc, mat, c0, rgb, a0); vertice(vc, mat, c1, rgb, a1);
        vertice(vc, mat, c2, rgb, a2); vertice(vc, mat, c3, rgb, a3);
        vertice(vc, mat, c3, rgb, a3); vertice(vc, mat, c2, rgb, a2);
        vertice(vc, mat, c1, rgb, a1); vertice(vc, mat, c0, rgb, a0); // inverso: visível por dentro
    }

    /** Disco de brilho voltado para a câmera: alfa cheio no centro e zero na borda. */
    private static void brilho(VertexConsumer vc, Matrix4f mat, Vector3f c, float tam, int rgb, float a) {
        // Nearly invisible or sizeless discs emit nothing.
        if (a < 0.01f || tam <= 0) return;
        Camera cam = Minecraft.m_91087_().f_91063_.m_109153_();
        // The disc is spanned by two camera axis vectors, so it always lies flat toward the
        // viewer.
        Vector3f r = new Vector3f(cam.m_252775_());
        Vector3f u = new Vector3f(cam.m_253028_());
        final int n = 18;   // segmentos do disco
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            Vector3f p0 = new Vector3f(c).add(new Vector3f(r).mul((float) Math.cos(a0) * tam))
                    .add(new Vector3f(u).mul((float) Math.sin(a0) * tam));
            Vector3f p1 = new Vector3f(c).add(new Vector3f(r).mul((float) Math.cos(a1) * tam))
                    .add(new Vector3f(u).mul((float) Math.sin(a1) * tam));
            // Each of the 18 slices is a quad with the centre repeated. Alpha a at the centre
            // falls to 0 on the rim.
            quad(vc, mat, rgb, c, a, p0, 0f, p1, 0f, c, a);
        }
    }

    /** Pilar vertical de brilho entre y0 e y1, com o alfa caindo para cima. */
    private static void coluna(VertexConsumer vc, Matrix4f mat, Vector3f base, float y0, float y1,
                               float larg, int rgb, float a) {
        if (a < 0.01f || y1 <= y0) return;
        // Rotating the horizontal camera-to-base vector by 90 degrees gives a width axis, so the
        // pillar faces the viewer from the side.
        Vector3f perp = new Vector3f(base.z, 0, -base.x); // perpendicular horizontal à direção da câmera
        float pl = perp.length();
        // When the base sits straight above or below the camera, the perpendicular vanishes, so a
        // fixed x axis is used instead.
        Vector3f lateral = pl < 1e-4f ? new Vector3f(larg / 2f, 0, 0) : perp.div(pl).mul(larg / 2f);
        final int segs = 6;
        for (int i = 0; i < segs; i++) {
            float f0 = (float) i / segs, f1 = (float) (i + 1) / segs;
            // At f0 = 0.5 the alpha is a × 0.25, which makes the top of the pillar fade fastest.
            float ab0 = a * (1 - f0) * (1 - f0), ab1 = a * (1 - f1) * (1 - f1); // queda quadrática
            Vector3f c0 = new Vector3f(base).add(0, Mth.m_14179_(f0, y0, y1), 0);
            Vector3f c1 = new Vector3f(base).add(0, Mth.m_14179_(f1, y0, y1), 0);
            // The left half is opaque on the centre line and fades to zero at the outer edge.
            quad(vc, mat, rgb, new Vector3f(c0).sub(lateral), 0, c0, ab0, c1, ab1, new Vector3f(c1).sub(lateral), 0);
            // The mirrored right half, so together they form a strip that is brightest in the
            // middle.
            quad(vc, mat, rgb, c0, ab0, new Vector3f(c0).add(lateral), 0, new Vector3f(c1).add(lateral), 0, c1, ab1);
        }
    }

    /** Anel plano horizontal (halo) em volta do centro dado. */
    private static void anel(VertexConsumer vc, Matrix4f mat, Vector3f c, float raio, float larg, int rgb, float a) {
        if (a < 0.01f || raio <= 0) return;
        final int segs = 32;
        // The inner radius never goes below zero, even when the width exceeds the radius, as in
        // early burst frames.
        float ir = Math.max(0, raio - larg), ro = raio + larg;
        for (int i = 0; i < segs; i++) {
            double ang0 = Math.PI * 2 * i / segs, ang1 = Math.PI * 2 * (i + 1) / segs;
            float c0 = (float) Math.cos(ang0), s0 = (float) Math.sin(ang0);
            float c1 = (float) Math.cos(ang1), s1 = (float) Math.sin(ang1);
            Vector3f i0 = new Vector3f(c.x + c0 * ir, c.y, c.z + s0 * ir), i1 = new Vector3f(c.x + c1 * ir, c.y, c.z + s1 * ir);
            Vector3f m0 = new Vector3f(c.x + c0 * raio, c.y, c.z + s0 * raio), m1 = new Vector3f(c.x + c1 * raio, c.y, c.z + s1 * raio);
            Vector3f o0 = new Vector3f(c.x + c0 * ro, c.y, c.z + s0 * ro), o1 = new Vector3f(c.x + c1 * ro, c.y, c.z + s1 * ro);
            // Each of the 32 segments has two bands that meet at full alpha on the radius, giving
            // a soft ring with no hard edge.
            quad(vc, mat, rgb, i0, 0, m0, a, m1, a, i1, 0);    // trilha interna: borda → opaco
            quad(vc, mat, rgb, m0, a, o0, 0, o1, 0, m1, a);    // trilha externa: opaco → borda
        }
    }
}
