/*
 * Shows other players' P3 visions on the client: a looping meditation pose on the remote player, a
 * translucent sphere around them, and a text label above it. Vision packets start or end an entry
 * in a map keyed by player UUID. `passo` runs each tick to start or stop the pose and to expire
 * entries. `desenhar` draws the sphere and label at the AFTER_PARTICLES render stage. Fade-in,
 * fade-out and expiry times come from each entry's timestamps, so ending a vision needs only
 * `fimMs` to be set.
 */
package com.dragonminez.champions.sagarof.cena.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.ultimates.divinas.diretor.SonsDivinos;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Visão de P3 vista por outros jogadores: pose de meditação, aura esférica e rótulo sobre a cabeça. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
final class VisaoP3 {

    private VisaoP3() {}

    /**
     * Owner token passed to every FightAnimator play, stop and release call, so `limpar` can
     * release exactly the animations this class started.
     */
    private static final Object DONO = new Object();
    /**
     * Spheres are at full strength within PERTO blocks of the camera and fade linearly to zero at
     * LONGE. For example, at 72 blocks the factor is (96-72)/48 = 0.5.
     */
    private static final double PERTO = 48, LONGE = 96;

    private static final class V {
        final String cena;
        final long ateMs;        // fim natural (agora + duração restante).
        final long desdeMs = Util.m_137550_();
        /**
         * Stays 0 while the vision is running, and is set only once: by an end packet, by natural
         * expiry, or when the player vanishes.
         */
        long fimMs;              // >0 = instante em que a visão terminou.
        /**
         * The value -1 means no entity is currently posed for this vision.
         */
        int entidade = -1;
        V(String cena, long ateMs) { this.cena = cena; this.ateMs = ateMs; }
        /** Intensidade 0..1: fade-in e fade-out de 500ms. */
        float forca() {
            long agora = Util.m_137550_();
            float dentro = Math.min(1f, (agora - desdeMs) / 500f);
            float fora = fimMs == 0 ? 1f : 1f - (agora - fimMs) / 500f;
            return Mth.m_14036_(Math.min(dentro, fora), 0f, 1f);
        }
    }

    /**
     * Holds at most one vision per player UUID, because a new start packet replaces the previous
     * entry.
     */
    private static final Map<UUID, V> VISOES = new HashMap<>();

    // ---- ingestão -----------------------------------------------------------

    static void pacote(JsonObject body) {
        UUID quem = UUID.fromString(body.get("uuid").getAsString());
        V atual = VISOES.get(quem);
        // An end packet only stamps `fimMs` on a running vision; repeated end packets keep the
        // first stamp.
        if (body.has("fim")) {
            if (atual != null && atual.fimMs == 0) atual.fimMs = Util.m_137550_();
            return;
        }
        // Duration in ticks is `dura` minus `desde`, floored at 20, then times 50 ms. For example,
        // dura 200 and desde 40 give 160 ticks, which is 8000 ms; a difference of 5 is raised to
        // 20, giving 1000 ms.
        long duracaoMs = Math.max(20, body.get("dura").getAsInt() - body.get("desde").getAsInt()) * 50L;
        // Stops the pose of the replaced vision before the new entry takes its slot.
        if (atual != null) soltar(atual);
        VISOES.put(quem, atual = new V(body.get("cena").getAsString(), Util.m_137550_() + duracaoMs));
        // The sound plays only when the reported `desde` is below 30.
        if (body.get("desde").getAsInt() < 30) som(quem, "transform_off", 0.25f, 1.35f);
    }

    /** Som do evento 1 bloco acima dos pés de quem se transforma, só se estiver a até 24 blocos do jogador local. */
    private static void som(UUID quem, String evento, float peso, float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        Player dono = mc.f_91073_ == null ? null : mc.f_91073_.m_46003_(quem);
        // Returns silently when there is no level, the player isn't loaded, the player is the
        // local one, or they are more than 24 blocks away.
        if (dono == null || mc.f_91074_ == null || dono == mc.f_91074_
                || dono.m_20270_(mc.f_91074_) > 24f) { return; }
        mc.f_91073_.m_7785_(dono.m_20185_(), dono.m_20186_() + 1.0, dono.m_20189_(),
                SonsDivinos.evento(evento), SoundSource.PLAYERS,
                peso * SonsDivinos.base(evento), pitch, false);
    }

    // ---- tick ----------------------------------------------------------------

    /** Aplica a pose aos jogadores remotos e expira visões. */
    static void passo() {
        if (VISOES.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) { limpar(); return; }
        long agora = Util.m_137550_();
        Iterator<Map.Entry<UUID, V>> it = VISOES.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            V v = e.getValue();
            // Natural expiry, once the clock passes `ateMs`.
            if (v.fimMs == 0 && agora >= v.ateMs) v.fimMs = agora;
            Player p = mc.f_91073_.m_46003_(e.getKey());
            // Handles a vision that has ended, whose player is absent, or whose player's
            // `m_21224_()` is true.
            if (v.fimMs > 0 || p == null || p.m_21224_()) {
                if (v.entidade >= 0) soltar(v);
                // Sem jogador e sem fim, a visão espera; senão expira 600ms após o fim.
                if (p == null && v.fimMs == 0) continue;
                if (v.fimMs == 0) v.fimMs = agora;
                // Removal comes 600 ms after `fimMs`, after the 500 ms fade in `forca` has already
                // reached zero.
                if (agora - v.fimMs > 600) it.remove();
                continue;
            }
            // O jogador local nunca é tocado.
            if (p == mc.f_91074_) continue;
            // Also true on the first tick, when `entidade` is -1. Any change of entity id stops
            // the old pose before starting the looping one on the new id.
            if (v.entidade != p.m_19879_()) {
                soltar(v);
                v.entidade = p.m_19879_();
                // Pose de meditação em loop.
                FightAnimator.play(v.entidade, DONO, 40, FightClock.now(),
                        FightAnimator.loop("base.meditation", 6));
            }
        }
    }

    private static void soltar(V v) {
        if (v.entidade >= 0) FightAnimator.stop(v.entidade, DONO, FightClock.now());
        v.entidade = -1;
    }

    /** Esquece as entidades animadas sem pará-las. */
    static void soltarCorpos() { for (var v : VISOES.values()) v.entidade = -1; }

    /**
     * Releases every animation owned by DONO, not only the ones still tracked in the map.
     */
    static void limpar() {
        VISOES.clear();
        FightAnimator.release(DONO);
    }

    // ---- aura ----------------------------------------------------------------

    /** Tom RGB da aura e do rótulo por cena. */
    private static int cor(String cena) {
        // Any scene name not listed falls back to the light cyan tone.
        return switch (cena) {
            case "rof_golden" -> 0xFFC94A;
            case "rof_blue" -> 0x3FB8FF;
            case "rof_inferno_prologo", "rof_inferno_epilogo" -> 0xB46BFF;
            default -> 0x8FE3FF;
        };
    }

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent e) {
        // Nothing is drawn while `CenaCliente.cobrindo()` is true.
        if (VISOES.isEmpty() || e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || CenaCliente.cobrindo()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        Vec3 cam = e.getCamera().m_90583_();
        PoseStack pose = e.getPoseStack();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        boolean desenhouTexto = false;
        for (var entrada : VISOES.entrySet()) {
            Player p = mc.f_91073_.m_46003_(entrada.getKey());
            if (p == null || p == mc.f_91074_ || p.m_20145_()) continue;
            Vec3 pos = p.m_20318_(e.getPartialTick());
            double d = pos.m_82554_(cam);
            // Combines the entry's fade with the distance falloff; near-zero results skip both the
            // sphere and the label.
            float falloff = entrada.getValue().forca() * (float) Mth.m_14008_((LONGE - d) / (LONGE - PERTO), 0, 1);
            if (falloff <= 0.01f) continue;
            // The centre is at half the player's height, relative to the camera, matching the
            // camera-relative pose matrix.
            Vec3 centro = pos.m_82520_(0, p.m_20206_() * 0.5, 0).m_82546_(cam);
            // For example, height 1.8 and width 0.6 give max(1.296, 0.75) + 0.12 = 1.416 blocks.
            double raio = Math.max(p.m_20206_() * 0.72, p.m_20205_() * 1.25) + 0.12;
            if (CenaShaders.fx != null) {
                // Beyond PERTO blocks the sphere uses 10 longitude slices instead of 20.
                bolha(pose.m_85850_().m_252922_(), e.getProjectionMatrix(), centro, raio, cor(entrada.getValue().cena), falloff, d > PERTO ? 10 : 20);
            }
            // The label appears only within 24 blocks and while `mc.f_91066_.f_92062_` is false.
            if (d < 24 && !mc.f_91066_.f_92062_) {
                pose.m_85836_();
                pose.m_85837_(centro.f_82479_, centro.f_82480_ + raio + 0.34, centro.f_82481_);
                pose.m_252781_(mc.f_91063_.m_109153_().m_253121_());
                // The negative X and Y scale flips font space so text reads upright facing the
                // camera, at 0.02 blocks per font unit.
                pose.m_85841_(-0.02f, -0.02f, 0.02f);
                MutableComponent txt = Component.m_237115_("rof.cena.visao").m_130948_(FightScreen.style());
                Font f = mc.f_91062_;
                // Falloff scales alpha into the top byte; for example, falloff 0.5 gives 117 over
                // the RGB tone.
                f.m_272077_(txt, -f.m_92852_(txt) / 2f, 0, ((int) (falloff * 235) << 24) | cor(entrada.getValue().cena),
                        false, pose.m_85850_().m_252922_(), buf, Font.DisplayMode.NORMAL, 0x50000000, 15728880);
                pose.m_85849_();
                desenhouTexto = true;
            }
        }
        // A single flush of the shared buffer source after the loop, done only if any label was
        // queued.
        if (desenhouTexto) buf.m_109911_();
    }

    /** Esfera animada com o shader fx: a opacidade cresce onde a superfície fica de lado para a câmera. */
    private static void bolha(Matrix4f mv, Matrix4f projecao, Vec3 c, double raio, int cor, float a, int fatias) {
        // Sets the shader's Modo uniform to 3 before building vertices.
        ChampionsBlend.prime(() -> CenaShaders.fx).m_173356_("Modo").m_5985_(3f);
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // Latitude bands are half the slice count; for example, 20 slices give 10 bands and 200
        // quads.
        int times = fatias, alt = times / 2;
        int r = (cor >> 16 & 0xFF), g = (cor >> 8 & 0xFF), b = (cor & 0xFF);
        // The longitude offset grows by one radian every 9000 ms, which spins the grid.
        double t = Util.m_137550_() / 9000.0;
        // Grade esférica: alt faixas de latitude por times fatias de longitude.
        for (int i = 0; i < alt; i++) for (int j = 0; j < times; j++) {
            vert(buf, c, raio, (i + 0) / (double) alt, (j + 0) / (double) times, t, r, g, b, a);
            vert(buf, c, raio, (i + 1) / (double) alt, (j + 0) / (double) times, t, r, g, b, a);
            vert(buf, c, raio, (i + 1) / (double) alt, (j + 1) / (double) times, t, r, g, b, a);
            vert(buf, c, raio, (i + 0) / (double) alt, (j + 1) / (double) times, t, r, g, b, a);
        }
        // Estado manual: blend, depth test sem escrita e sem culling.
        RenderSystem.enableBlend();
        // Colour uses source-alpha blending, while alpha factors 0 and 1 leave destination alpha
        // unchanged.
        RenderSystem.blendFuncSeparate(org.lwjgl.opengl.GL11.GL_SRC_ALPHA, org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA, 0, 1);
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so the sphere hides behind terrain without occluding
        // later draws.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // A model-view passa a ser a matriz da pose do mundo durante o desenho.
        PoseStack mvStack = RenderSystem.getModelViewStack();
        mvStack.m_85836_();
        mvStack.m_166856_();
        mvStack.m_252931_(mv);
        RenderSystem.applyModelViewMatrix();
        // Uploads and draws the quads while the pushed model-view matrix is active.
        BufferUploader.m_231202_(buf.m_231175_());
        mvStack.m_85849_();
        // Pops and reapplies the model-view so later rendering gets the matrix in effect before
        // the push.
        RenderSystem.applyModelViewMatrix();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        ChampionsBlend.restoreVanillaCache();
    }

    /** Um vértice da esfera (grade esférica girando em longitude). */
    private static void vert(BufferBuilder b, Vec3 c, double raio, double la, double lo, double t, int r, int g, int bl, float a) {
        // `lat` runs from 0 to π, top to bottom, and `lon` runs from 0 to 2π plus the time offset.
        double lat = la * Math.PI, lon = lo * Math.PI * 2 + t;
        // As named, `sLa` holds the cosine (height factor) and `cLa` holds the sine (ring radius).
        double sLa = Math.cos(lat), cLa = Math.sin(lat);
        double x = c.f_82479_ + cLa * Math.cos(lon) * raio, y = c.f_82480_ + sLa * raio, z = c.f_82481_ + cLa * Math.sin(lon) * raio;
        // Direção da câmera até o vértice (posições relativas à câmera).
        Vec3 n = new Vec3(x, y, z).m_82541_();
        // One minus the absolute dot product with the unit surface normal: 0 where the surface
        // faces the camera, 1 at the silhouette. This gives an alpha factor from 0.05a up to 0.47a
        // before `CenaDesenho.raiz`.
        double fr = 1.0 - Math.abs(n.f_82479_ * cLa * Math.cos(lon) + n.f_82480_ * sLa + n.f_82481_ * cLa * Math.sin(lon));
        // UVs are the normalized longitude and latitude.
        b.m_5483_(x, y, z).m_7421_((float) lo, (float) la).m_6122_(r, g, bl, CenaDesenho.raiz(a * (0.05 + 0.42 * fr * fr * fr))).m_5752_();
    }
}
