/*
 * Makes a vanishing entity leave a torn patch of scene behind it, and closes that tear where the
 * entity arrives. iniciar queues an exit tear (mode 0) that takes one of four 512-pixel slots in a
 * 1024-pixel atlas and hides the entity through SUMIDOS, plus a delayed closing tear (mode 1) at
 * the destination; in first person it queues only a screen-edge tear (mode 2). aoEstagio runs on
 * render stages and first drops expired tears. It then captures pending ones into their slot,
 * copies the live frame into vivo, and draws each ready tear with the shader held in S. oculto is
 * the query that decides whether the entity is drawn, and any runtime render error switches the
 * whole effect off for the session.
 */
package com.dragonminez.champions.microdash.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.microdash.MicroDashConfig;
import com.dragonminez.champions.microdash.MicroDashEixo;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Rasgo do microdash: captura a cena atrás da entidade num slot do atlas e a
 * desenha de volta como um quad distorcido pelo shader "microdash_rasgo".
 * Modos: 0 = rasgo na saída, 1 = fechamento na chegada, 2 = borda de tela em
 * primeira pessoa.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class MicroDashRasgo {

    /**
     * Lifetimes in FightClock units: VIDA for the exit tear, counted after the entity vanishes,
     * REMONTA for the closing tear and BORDA for the first-person edge tear.
     */
    static final float VIDA    = 9.5f;
    static final float REMONTA = 1.1f;
    static final float BORDA   = 2.6f;

    /** Atraso extra do fechamento quando a entidade é remota. */
    static final float ATRASO_REMOTO = 3.0f;
    /**
     * Extra time past ate() during which a remote entity stays hidden while it is still away from
     * its destination.
     */
    static final float TETO_REMOTO = 5.0f;

    /** Diagnóstico: motivo da última vez em que o rasgo não pôde ser capturado. */
    public static volatile String ultimaFalha = "";
    /**
     * Switches to the older axis path: a fixed horizontal axis, no sizing from the on-screen
     * travel length, and dirTela may flip to -1.
     */
    public static volatile boolean eixoAntigoAudit = false;
    /** Diagnóstico: último eixo calculado na captura. */
    public static volatile String ultimoEixo = "";
    /** Diagnóstico: último eixo calculado ao desenhar. */
    public static volatile float agoraEx;
    /**
     * Screen-axis y paired with agoraEx.
     */
    public static volatile float agoraEy;

    /**
     * Four slots laid out as a 2x2 grid of LADO-pixel squares, which is why ATLAS is twice LADO.
     */
    private static final int VAGAS = 4;
    private static final int LADO  = 512;
    private static final int ATLAS = LADO * 2;

    /**
     * Tears still alive, of all three modes; aoEstagio prunes it every stage.
     */
    private static final List<Rasgo> ATIVOS = new ArrayList<>();
    /** Rasgo que mantém cada entidade invisível, por id da entidade. */
    private static final Map<Integer, Rasgo> SUMIDOS = new HashMap<>();
    /** Slots do atlas ocupados. */
    private static final Rasgo[] VAGA = new Rasgo[VAGAS];

    /**
     * Created lazily on the first capture and kept for the session.
     */
    private static TextureTarget atlas;
    /** Cópia da cena viva deste frame. */
    private static TextureTarget vivo;

    /** Desliga o efeito pelo resto da sessão após um erro de renderização. */
    private static boolean quebrado = false;

    private MicroDashRasgo() {}

    /**
     * Start and end of the invisibility window, read from config on every call, in ticks relative
     * to the exit tear's t0.
     */
    static float de() { return (float) MicroDashConfig.get().invisivelDeTicks; }
    static float ate() { return (float) MicroDashConfig.get().invisivelAteTicks; }

    /**
     * Only the exit tear is captured later from the screen; the first-person and closing tears are
     * marked captured and not pending from the start, so they are drawn without a capture of their
     * own.
     */
    public static void iniciar(Entity e, Vec3 de, Vec3 ate, double altura, int semente, boolean primeiraPessoa, int dirTelaBorda) {
        if (e == null || quebrado) return;
        float agora = FightClock.now();
        if (primeiraPessoa) {
            Rasgo b = new Rasgo();
            // The edge tear keeps only the entity key, time, seed and screen direction; it has no
            // centre, so the camera-inside check never skips it.
            b.entidade = e.m_19879_();
            b.modo = 2;
            b.t0 = agora;
            b.semente = semente;
            b.dirTela = dirTelaBorda;
            b.pendente = false;
            b.capturado = true;
            ATIVOS.add(b);
            return;
        }
        Rasgo r = new Rasgo();
        r.entidade = e.m_19879_();
        r.modo     = 0;
        r.t0       = agora;
        r.semente  = semente;
        r.centro  = de;
        r.chegada = ate;
        // Compared with the local player to tell a remote entity, which later delays the closing
        // tear and extends hiding.
        r.remoto  = e != Minecraft.m_91087_().f_91074_;
        r.desloc = ate.m_82546_(de);
        r.altura = (float) altura;
        // Quad size for, e.g., height 1.8 and a 4-block dash: meiaA is 1.116 and meiaL is
        // max(1.08, 4 + 0.63) = 4.63. corpoU becomes min(0.45, 0.432 / 4.63), about 0.093, so the
        // body takes a small share of a long quad. orientar may resize these at capture.
        r.meiaA = (float) (altura * 0.62);
        double deltaMundo = ate.m_82554_(de);
        r.meiaL = (float) Math.max(altura * 0.60, deltaMundo + altura * 0.35);
        r.corpoU = (float) Math.min(0.45, (altura * 0.24) / r.meiaL);

        // sem slot livre, reaproveita o do rasgo mais antigo
        int v = -1;
        // Takes the first free slot.
        for (int i = 0; i < VAGAS; i++) if (VAGA[i] == null) { v = i; break; }
        // All four slots are full here, so the loop below always finds a non-null oldest tear;
        // evicting it removes it from ATIVOS and releases its hold on its entity only if that
        // entity still maps to it.
        if (v < 0) {
            Rasgo velho = null;
            for (Rasgo x : VAGA) if (velho == null || x.t0 < velho.t0) velho = x;
            v = velho.vaga;
            ATIVOS.remove(velho);
            if (SUMIDOS.get(velho.entidade) == velho) SUMIDOS.remove(velho.entidade);
        }
        r.vaga = v;
        VAGA[v] = r;
        ATIVOS.add(r);
        // Replaces any earlier tear for the same entity, so oculto follows the newest dash.
        SUMIDOS.put(e.m_19879_(), r);

        // fechamento na chegada, ao fim da invisibilidade
        Rasgo c = new Rasgo();
        c.entidade = e.m_19879_();
        c.modo     = 1;
        // With ate() at 8 the closing tear starts 8 units after the exit, or 11 for a remote
        // entity. It does not count as started earlier because aoEstagio skips drawing while t is
        // negative.
        c.t0       = agora + ate() + (r.remoto ? ATRASO_REMOTO : 0f);
        // Offset seed so the closing tear's noise differs from the exit tear's.
        c.semente  = semente + 7;
        c.centro  = ate;
        c.desloc = r.desloc;
        c.altura = r.altura;
        c.meiaA = r.meiaA;
        // The closing quad is sized to the body only (0.75 x height per side), not to the travel
        // distance.
        c.meiaL = (float) (altura * 0.75);
        c.pendente  = false;
        c.capturado = true;
        c.corpoU = 0.4f;
        ATIVOS.add(c);
    }

    /**
     * The entity is hidden only if its newest exit tear was captured or fell back to just
     * vanishing, and has not failed. For de() 2 and ate() 8: visible before t 2 and hidden from 2
     * up to 8.
     */
    public static boolean oculto(Entity e) {
        if (e == null || SUMIDOS.isEmpty()) return false;
        Rasgo r = SUMIDOS.get(e.m_19879_());
        if (r == null || r.falhou || !(r.capturado || r.soSome)) return false;
        float t = FightClock.now() - r.t0;
        if (t < de()) return false;
        // Past ate(), a local entity reappears at once. A remote one stays hidden for up to
        // TETO_REMOTO more while its mid-height point is over 0.6 from chegada.
        if (t < ate()) return true;
        // entidade remota segue oculta até chegar perto do destino
        return r.remoto && t < ate() + TETO_REMOTO
                && e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82554_(r.chegada) > 0.6;
    }

    /**
     * Drops every tear, hidden entity and slot claim together; the atlas and vivo textures are
     * kept.
     */
    public static void limpar() {
        ATIVOS.clear();
        SUMIDOS.clear();
        Arrays.fill(VAGA, null);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void aoEstagio(RenderLevelStageEvent event) {
        if (ATIVOS.isEmpty()) return;
        if (!MicroDashRasgoFinal.estagio(event)) return;
        Minecraft mc = Minecraft.m_91087_();
        float agora = FightClock.now();

        // Expiry: mode 0 lives VIDA past de(), mode 1 REMONTA and mode 2 BORDA; a failed exit tear
        // is dropped at once. The slot and the SUMIDOS entry are freed only if they still point at
        // this tear, since a newer dash may already own them.
        ATIVOS.removeIf(rs -> {
            float tx = agora - rs.t0;
            boolean fim = rs.modo == 0 ? tx > VIDA + de()
                    : rs.modo == 1 ? tx > REMONTA : tx > BORDA;
            if (!fim && !(rs.falhou && rs.modo == 0)) return false;
            if (rs.vaga >= 0 && VAGA[rs.vaga] == rs) VAGA[rs.vaga] = null;
            if (SUMIDOS.get(rs.entidade) == rs) SUMIDOS.remove(rs.entidade);
            return true;
        });

        // Without a world or a loaded shader, tears still age and expire above but nothing is
        // captured or drawn.
        if (ATIVOS.isEmpty() || mc.f_91073_ == null || quebrado || S.rasgo == null) return;
        // When drawing is not possible, pending tears may still just vanish with no image if the
        // final stage allows it; otherwise every tear is marked failed, which also stops oculto
        // from hiding entities.
        if (!MicroDashRasgoFinal.podeDesenhar() || !FightScreen.effects()) {
            if (MicroDashRasgoFinal.soSome() && FightScreen.effects()) {
                ultimaFalha = "shaderpack: so some";
                for (Rasgo rs : ATIVOS) if (rs.pendente) { rs.soSome = true; rs.pendente = false; }
            } else {
                ultimaFalha = "shaderpack/efeitos";
                for (Rasgo rs : ATIVOS) rs.falhou = true;
            }
            return;
        }

        RenderTarget main = mc.m_91385_();
        int fbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        // Captures read the currently bound framebuffer, so if it is not the main target pending
        // tears fall back to just vanishing. Already captured tears are not drawn this stage.
        if (fbo != main.f_83920_) {
            // outro framebuffer ligado: os pendentes só somem, sem captura
            for (Rasgo r : ATIVOS) if (r.pendente) { r.soSome = true; r.pendente = false; ultimaFalha = "fbo " + fbo + "!=" + main.f_83920_; }
            return;
        }
        Camera cam = event.getCamera();
        Vec3 cp = cam.m_90583_();
        Matrix4f vista = MicroDashRasgoFinal.vista(event);
        Matrix4f proj = MicroDashRasgoFinal.proj(event);
        Vector3f esq = new Vector3f(cam.m_252775_());
        Vector3f cima = new Vector3f(cam.m_253028_());

        // All GL work is inside try so the finally block always rebinds the original framebuffer
        // and restores blend, depth writes and culling.
        try {
            for (Rasgo r : ATIVOS) {
                if (!r.pendente) continue;
                float age = agora - r.t0;
                // o rasgo de saída só é capturado quando a entidade some
                if (age < (r.modo == 0 ? de() : 0.0f)) continue;
                capturar(r, main, fbo, cp, vista, proj, esq, cima);
            }

            // vivo must hold this frame before drawing, because the shader samples it as the live
            // scene under each tear.
            if (!copiarVivo(main, fbo)) return;

            for (Rasgo r : ATIVOS) {
                // For mode 0, t is counted from the moment of vanishing, matching the capture
                // delay above.
                float t = agora - r.t0 - (r.modo == 0 ? de() : 0.0f);
                // câmera dentro do rasgo: não desenha
                boolean lente = r.modo != 2 && r.centro != null
                        && r.centro.m_82554_(cp) < 1.6;
                if (t < 0 || r.falhou || !r.capturado || lente) continue;
                desenhar(r, t, main, cp, vista, proj, esq, cima);
            }
        } catch (RuntimeException erro) {
            // Any runtime error disables the effect for the session and clears all tears, so
            // nothing stays hidden.
            quebrado = true;
            LogUtil.error(Env.CLIENT, "Microdash tear: disabled for this session: {}", erro.toString());
            limpar();
        } finally {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
        }
    }

    /** Projeta um ponto do mundo em pixels do framebuffer (x, y), profundidade z e w; null atrás da câmera. */
    private static Vector4f tela(Vec3 p, Vec3 cp, Matrix4f vista, Matrix4f proj, RenderTarget main) {
        // Positions are made camera-relative before the view matrix, matching the camera-relative
        // vertices in desenhar.
        Vector4f v = new Vector4f((float) (p.f_82479_ - cp.f_82479_),
                (float) (p.f_82480_ - cp.f_82480_),
                (float) (p.f_82481_ - cp.f_82481_), 1.0f);
        vista.transform(v);
        proj.transform(v);
        // Points at or behind the near side of the camera (w at most 0.05) give null, so callers
        // can reject off-camera quads.
        if (v.w <= 0.05f) return null;
        // Maps NDC [-1, 1] to pixels: with width 1920 an NDC x of 0.5 gives (0.25 + 0.5) x 1920 =
        // 1440. z stays in NDC and w is returned for depth scaling.
        return new Vector4f(((v.x / v.w) * 0.5f + 0.5f) * main.f_83915_,
                ((v.y / v.w) * 0.5f + 0.5f) * main.f_83916_,
                (v.z / v.w), v.w);
    }

    /** Recalcula o eixo do rasgo na tela a partir da câmera atual. */
    private static void eixoAgora(Rasgo r, Vec3 cp, Matrix4f vista, Matrix4f proj, RenderTarget main) {
        // Nothing to do without a usable travel direction or a centre, so the axis from capture
        // remains.
        if (r.desloc == null || r.desloc.m_82556_() < 1.0e-6 || r.centro == null) return;
        boolean inverso = r.modo == 1;
        // The closing tear samples backward from its centre and negates the result. The step size
        // 0.75 / length makes each sample 0.75 block along the travel direction.
        Vec3 passo = inverso ? r.desloc.m_82490_(-1.0) : r.desloc;
        Vec3 base = r.centro;
        float[] e = MicroDashEixo.eixoPasso(k -> {
            Vector4f v = tela(base.m_82549_(passo.m_82490_(k)), cp, vista, proj, main);
            return v == null ? null : new double[]{v.x, v.y, v.w};
        }, 0.75 / passo.m_82553_(), main.f_83915_, main.f_83916_);
        // A null result keeps the previous axis.
        if (e != null) {
            r.ex = inverso ? -e[0] : e[0];
            r.ey = inverso ? -e[1] : e[1];
            r.eixoPronto = true;
            agoraEx = r.ex;
            agoraEy = r.ey;
        }
    }

    /** Copia para o slot do atlas o retângulo de tela que envolve o quad do rasgo. */
    private static void capturar(Rasgo r, RenderTarget main, int fbo, Vec3 cp, Matrix4f vista, Matrix4f proj, Vector3f esq, Vector3f cima) {
        // Cleared first so every early return below leaves the tear not pending and it is never
        // retried.
        r.pendente = false;
        Minecraft mc = Minecraft.m_91087_();
        Entity ent = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(r.entidade);
        if (ent != null) {
            Vec3 agoraC = ent.m_20318_(mc.m_91296_()).m_82520_(0, ent.m_20206_() * 0.5, 0);
            // ancora no corpo atual só se ele ainda estiver perto
            if (agoraC.m_82554_(r.centro) < 1.5) r.centro = agoraC;
        }
        // Each failed check sets soSome, so the entity still vanishes with no tear image, and
        // records the reason in ultimaFalha.
        if (r.modo != 2 && MicroDashRasgoFinal.tapado(cp, r.centro)) { r.soSome = true; ultimaFalha = "tapado"; return; }
        if (r.centro.m_82554_(cp) < 1.6) { r.soSome = true; ultimaFalha = "lente " + String.format(Locale.ROOT, "%.2f", r.centro.m_82554_(cp)); return; }

        Vector4f c0 = tela(r.centro, cp, vista, proj, main);
        Vector4f c1 = tela(r.chegada, cp, vista, proj, main);
        orientar(r, r.centro, c0, c1, cp, vista, proj, main);
        Vec3[] eixos = eixosMundo(r, esq, cima);
        Vec3 dir = eixos[0];
        Vec3 up = eixos[1];
        // The four corners of the world-space quad: a is (-L, -A), b is (+L, +A), a2 is (+L, -A)
        // and b2 is (-L, +A) along the dir and up axes.
        Vector4f a = tela(r.centro.m_82549_(dir.m_82490_(-r.meiaL)).m_82549_(up.m_82490_(-r.meiaA)), cp, vista, proj, main);
        Vector4f b = tela(r.centro.m_82549_(dir.m_82490_(r.meiaL)).m_82549_(up.m_82490_(r.meiaA)), cp, vista, proj, main);
        Vector4f a2 = tela(r.centro.m_82549_(dir.m_82490_(r.meiaL)).m_82549_(up.m_82490_(-r.meiaA)), cp, vista, proj, main);
        Vector4f b2 = tela(r.centro.m_82549_(dir.m_82490_(-r.meiaL)).m_82549_(up.m_82490_(r.meiaA)), cp, vista, proj, main);
        if (a == null || b == null || a2 == null || b2 == null || c0 == null) { r.soSome = true; ultimaFalha = "atras da camera"; return; }
        // Screen bounding box of the projected quad.
        float x0 = Math.min(Math.min(a.x, b.x), Math.min(a2.x, b2.x));
        float x1 = Math.max(Math.max(a.x, b.x), Math.max(a2.x, b2.x));
        float y0 = Math.min(Math.min(a.y, b.y), Math.min(a2.y, b2.y));
        float y1 = Math.max(Math.max(a.y, b.y), Math.max(a2.y, b2.y));
        // Quads under 8 pixels in either direction are too small to capture.
        if (x1 - x0 < 8 || y1 - y0 < 8) { r.soSome = true; ultimaFalha = "pequeno"; return; }
        // The box is clipped to the screen, and the centre itself must be on screen.
        float cx0 = Math.max(0, x0), cy0 = Math.max(0, y0);
        float cx1 = Math.min(main.f_83915_, x1), cy1 = Math.min(main.f_83916_, y1);
        if (cx1 - cx0 < 8 || cy1 - cy0 < 8 || c0.x < 0 || c0.y < 0
                || c0.x > main.f_83915_ || c0.y > main.f_83916_) {
            r.soSome = true; ultimaFalha = "fora da tela"; return;
        }
        // cantos do quad relativos ao retângulo capturado
        float lx = cx1 - cx0, ly = cy1 - cy0;
        r.mapOx = (a.x - cx0) / lx;
        r.mapOy = (a.y - cy0) / ly;
        r.mapUx = (a2.x - a.x) / lx;
        r.mapUy = (a2.y - a.y) / ly;
        r.mapVx = (b2.x - a.x) / lx;
        r.mapVy = (b2.y - a.y) / ly;

        if (c1 != null) {
            // dx is the screen travel projected on the tear axis, and compr the on-screen length
            // of the quad's long edge.
            float dx = (c1.x - c0.x) * r.ex + (c1.y - c0.y) * r.ey;
            float compr = (float) Math.sqrt((a2.x - a.x) * (a2.x - a.x)
                    + (a2.y - a.y) * (a2.y - a.y));
            // dirTela becomes -1 only on the older axis path when the travel runs against the
            // axis.
            r.dirTela = eixoAntigoAudit && !(dx >= 0f) ? -1f : 1f;
            // Reach is the travel as a fraction of the quad length, clamped between 0.22 and 1
            // (0.55 when polido). For example, 300 over 400 gives 0.75, or 0.55 when polido.
            r.alcance = Math.max(0.22f, Math.min(MicroDashCliente.polido() ? 0.55f : 1f,
                    Math.abs(dx) / Math.max(1f, compr)));
        }

        if (atlas == null) {
            atlas = new TextureTarget(ATLAS, ATLAS, false, Minecraft.f_91002_);
            atlas.m_83936_(GL11.GL_LINEAR);
        }
        // Slot to atlas square: vaga 3 gives sx 512 and sy 512, the top-right square of the 2x2
        // grid.
        int sx = (r.vaga % 2) * LADO;
        int sy = (r.vaga / 2) * LADO;
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fbo);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, atlas.f_83920_);
        // The clipped screen rectangle is stretched into the whole 512 x 512 slot with linear
        // filtering; the mapping above lets the shader undo the stretch.
        GlStateManager._glBlitFrameBuffer(Math.round(cx0), Math.round(cy0), Math.round(cx1), Math.round(cy1),
                sx, sy, sx + LADO, sy + LADO, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        r.capturado = true;
    }

    /** Define o eixo do rasgo na tela e, no modo 0, o tamanho do quad. */
    private static void orientar(Rasgo r, Vec3 saida, Vector4f c0, Vector4f c1,
                                 Vec3 cp, Matrix4f vista, Matrix4f proj, RenderTarget main) {
        // Without the centre on screen the axis and size from iniciar are kept.
        if (c0 == null) return;
        boolean antigo = eixoAntigoAudit;
        boolean inverso = r.modo == 1;
        Vec3 passo = r.desloc == null ? Vec3.f_82478_ : inverso ? r.desloc.m_82490_(-1.0) : r.desloc;
        // Runs once per tear on the current path (eixoPronto stops repeats), but on every call on
        // the older path.
        if (antigo || !r.eixoPronto) {
            float[] e;
            if (antigo) {
                e = new float[]{1f, 0f};
            } else {
                e = MicroDashEixo.eixoPasso(k -> {
                    Vector4f v = tela(saida.m_82549_(passo.m_82490_(k)), cp, vista, proj, main);
                    return v == null ? null : new double[]{v.x, v.y, v.w};
                }, passo.m_82553_() > 0.001 ? 0.75 / passo.m_82553_() : 1.0, main.f_83915_, main.f_83916_);
                // When no axis can be found it falls back to horizontal. As in eixoAgora, the
                // closing tear's axis is negated.
                if (e == null) e = new float[]{1f, 0f};
                else if (inverso && !antigo) e = new float[]{-e[0], -e[1]};
            }
            r.ex = e[0];
            r.ey = e[1];
            r.eixoPronto = true;
            ultimoEixo = String.format(Locale.ROOT, "modo %d eixo %.2f,%.2f (na captura)",
                    r.modo, r.ex, r.ey);
        }
        // Only the exit tear is resized from what is visible.
        if (r.modo == 0 && r.altura > 0) {
            double inteiro = r.desloc == null ? 0 : r.desloc.m_82553_();
            double px = c1 == null ? 0 : Math.sqrt((c1.x - c0.x) * (c1.x - c0.x)
                    + (c1.y - c0.y) * (c1.y - c0.y));
            // distância visível em blocos, limitada ao deslocamento inteiro
            double foco = Math.abs(proj.m11());
            double blocos = (antigo || foco <= 1.0e-4) ? inteiro
                    : Math.min(inteiro, px * c0.w / (foco * main.f_83916_ * 0.5));
            float[] q = MicroDashEixo.quadro(r.ex, r.ey, r.altura, blocos);
            r.meiaL = q[0];
            r.meiaA = q[1];
            r.corpoU = q[2];
            r.corpoV = q[3];
        }
    }

    /** Converte o eixo de tela em eixos do mundo (direção e cima do quad). */
    private static Vec3[] eixosMundo(Rasgo r, Vector3f esq, Vector3f cima) {
        // The camera's left vector is negated before it is handed to MicroDashEixo.eixosMundo; the
        // result is the quad's direction and up vectors.
        double[][] e = MicroDashEixo.eixosMundo(r.ex, r.ey, new double[]{-esq.x, -esq.y, -esq.z},
                new double[]{cima.x, cima.y, cima.z});
        return new Vec3[]{new Vec3(e[0][0], e[0][1], e[0][2]), new Vec3(e[1][0], e[1][1], e[1][2])};
    }

    /** Copia o framebuffer principal para a textura "vivo". */
    private static boolean copiarVivo(RenderTarget main, int fbo) {
        // vivo follows the main target's size and is re-created when the window is resized. It is
        // a nearest-filter, one-to-one copy.
        if (vivo == null) {
            vivo = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
            vivo.m_83936_(GL11.GL_LINEAR);
        } else if (vivo.f_83915_ != main.f_83915_ || vivo.f_83916_ != main.f_83916_) {
            vivo.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
            vivo.m_83936_(GL11.GL_LINEAR);
        }
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fbo);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, vivo.f_83920_);
        GlStateManager._glBlitFrameBuffer(0, 0, main.f_83915_, main.f_83916_,
                0, 0, vivo.f_83915_, vivo.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        return true;
    }

    /**
     * Draws one tear with the rasgo shader. The quad vertices carry UVs 0..1, and uniforms pass
     * the time, slot, axis and capture mapping.
     */
    private static void desenhar(Rasgo r, float t, RenderTarget main,
                                 Vec3 cp, Matrix4f vista, Matrix4f proj, Vector3f esq, Vector3f cima) {
        ShaderInstance s = S.rasgo;
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Mode 2 vertices are already in clip space, which is why the identity matrix replaces
        // view and projection below.
        if (r.modo == 2) {
            // quad de tela inteira
            bb.m_5483_(-1, -1, 0).m_7421_(0, 0).m_5752_();
            bb.m_5483_(1, -1, 0).m_7421_(1, 0).m_5752_();
            bb.m_5483_(1, 1, 0).m_7421_(1, 1).m_5752_();
            bb.m_5483_(-1, 1, 0).m_7421_(0, 1).m_5752_();
        } else {
            // On the current path the axis is recomputed from this frame's camera, so the tear
            // follows camera motion after capture.
            if (eixoAntigoAudit) {
                if (!r.eixoPronto && r.desloc != null)
                    orientar(r, r.centro, tela(r.centro, cp, vista, proj, main), null, cp, vista, proj, main);
            } else {
                eixoAgora(r, cp, vista, proj, main);
            }
            Vec3[] eixos = eixosMundo(r, esq, cima);
            // The quad is built camera-relative, matching tela and the camera-relative view used
            // above.
            float cx = (float) (r.centro.f_82479_ - cp.f_82479_);
            float cy = (float) (r.centro.f_82480_ - cp.f_82480_);
            float cz = (float) (r.centro.f_82481_ - cp.f_82481_);
            float rx = (float) eixos[0].f_82479_ * r.meiaL, ry = (float) eixos[0].f_82480_ * r.meiaL, rz = (float) eixos[0].f_82481_ * r.meiaL;
            float ux = (float) eixos[1].f_82479_ * r.meiaA, uy = (float) eixos[1].f_82480_ * r.meiaA, uz = (float) eixos[1].f_82481_ * r.meiaA;
            bb.m_5483_(cx - rx - ux, cy - ry - uy, cz - rz - uz).m_7421_(0, 0).m_5752_();
            bb.m_5483_(cx + rx - ux, cy + ry - uy, cz + rz - uz).m_7421_(1, 0).m_5752_();
            bb.m_5483_(cx + rx + ux, cy + ry + uy, cz + rz + uz).m_7421_(1, 1).m_5752_();
            bb.m_5483_(cx - rx + ux, cy - ry + uy, cz - rz + uz).m_7421_(0, 1).m_5752_();
        }

        Matrix4f id = new Matrix4f();
        if (s.f_173308_ != null) s.f_173308_.m_5679_(r.modo == 2 ? id : vista);
        if (s.f_173309_ != null) s.f_173309_.m_5679_(r.modo == 2 ? id : proj);
        S.u2("ScreenSize", main.f_83915_, main.f_83916_);
        S.u("MdRasgo", t, r.modo, r.dirTela, r.alcance);
        // Tears without a slot (vaga -1) clamp to slot 0's coordinates, since -1 % 2 is -1 and -1
        // / 2 is 0.
        int sx = Math.max(0, r.vaga % 2), sy = Math.max(0, r.vaga / 2);
        // Slot bounds in normalised atlas coordinates: vaga 1 gives (0.5, 0, 1, 0.5).
        S.u("MdVaga", (sx * LADO) / (float) ATLAS, (sy * LADO) / (float) ATLAS,
                (sx * LADO + LADO) / (float) ATLAS, (sy * LADO + LADO) / (float) ATLAS);
        // The seed is reduced to 0..1023 and scaled to a float offset.
        S.u("MdExtra", (r.semente & 1023) * 0.731f, 1f,
                r.corpoU, MicroDashCliente.polido() ? 1f : 0f);
        S.u("MdEixo", r.modo == 2 ? 1f : r.ex, r.modo == 2 ? 0f : r.ey, r.corpoV, 0f);
        S.u("MdMapa", r.mapOx, r.mapOy, r.mapUx, r.mapUy);
        S.u("MdMapaV", r.mapVx, r.mapVy, 0f, 0f);
        // Before any capture has made the atlas, Sampler0 falls back to the live copy.
        s.m_173350_("Sampler0", atlas != null ? atlas : vivo);
        s.m_173350_("Sampler1", vivo);
        s.m_173363_();

        // The tear overwrites the scene without blending and leaves depth unchanged. It is
        // depth-tested with 515 (GL_LEQUAL) unless it is the edge tear or MicroDashRasgoFinal says
        // there is no depth.
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        if (r.modo == 2 || MicroDashRasgoFinal.semProfundidade()) {
            RenderSystem.disableDepthTest();
        } else {
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515);
        }
        BufferUploader.m_231209_(bb.m_231175_());
        s.m_173362_();
        // Depth testing is turned back on because the branch above may have disabled it.
        RenderSystem.enableDepthTest();
    }

    /**
     * State for one tear. capturado, pendente, falhou and soSome decide whether it is captured,
     * drawn, only hides the entity, or is removed.
     */
    private static final class Rasgo {
        int entidade, modo;
        int vaga = -1, semente; // slot no atlas, -1 sem slot
        float t0;
        Vec3 centro, chegada;
        float meiaL, meiaA; // meia largura e meia altura do quad
        /**
         * Screen direction sign and fraction of the quad the tear reaches, both sent in MdRasgo.
         */
        float dirTela = 1f, alcance = 0.3f;
        float corpoU = 0.18f;
        float ex = 1f, ey = 0f; // eixo do rasgo na tela
        boolean eixoPronto;
        float corpoV = 0.47f;
        float altura;
        Vec3 desloc;
        /**
         * Default mapping is the identity: origin (0,0), edges (1,0) and (0,1).
         */
        float mapOx, mapOy, mapUx = 1f, mapUy, mapVx, mapVy = 1f;
        boolean remoto;
        /**
         * pendente starts true so exit tears wait for capture; iniciar clears it for the other
         * modes.
         */
        boolean capturado, pendente = true, falhou, soSome;
    }

    /**
     * Listens on the mod bus, where shader registration is fired.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    static final class S {
        static ShaderInstance rasgo;

        private S() {}

        @SubscribeEvent
        public static void registrar(RegisterShadersEvent event) {
            // Nulled first so that a failed load leaves no shader from an earlier load, and
            // aoEstagio then skips drawing.
            rasgo = null;
            try {
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                                ResourceLocation.fromNamespaceAndPath("dragonminez", "microdash_rasgo"),
                                DefaultVertexFormat.f_85817_),
                        sh -> rasgo = sh);
            } catch (Exception erro) {
                LogUtil.error(Env.CLIENT, "Microdash tear shader failed to load: {}", erro.toString());
            }
        }

        /**
         * Uniforms the shader does not declare come back null and are skipped.
         */
        static void u2(String nome, float a, float b) {
            Uniform un = rasgo.m_173348_(nome);
            if (un != null) un.m_7971_(a, b);
        }

        static void u(String nome, float a, float b, float c, float d) {
            Uniform un = rasgo.m_173348_(nome);
            if (un != null) un.m_5805_(a, b, c, d);
        }
    }
}
