package com.dragonminez.champions.entrada.client.duble;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.character.CharacterSlotSummaries;
import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.client.ClientOnlyEntityIds;
import com.dragonminez.champions.client.aura.ChampionsAuraRenderer;
import com.dragonminez.champions.client.aura.ChampionsAuraState;
import com.dragonminez.champions.cosmeticos.client.CosmeticosGanchos;
import com.dragonminez.champions.entrada.client.EntradaClient;
import com.dragonminez.champions.entrada.client.cena.MaquinaCliente;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * O dublê de <b>entrada</b>: uma {@link net.minecraft.client.player.RemotePlayer RemotePlayer}
 * só do cliente, com a aparência do jogador ({@link CharacterSlotSummaries}), posicionada a cada
 * frame pela cinemática e desenhada à mão depois das entidades. Nunca entra no mundo.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EntradaDuble {

    private static Corpo corpo;
    private static CompoundTag aparencia;
    private static double x, y, z;
    private static float yaw, giro;        // giro = offset de rotação da cinemática
    private static boolean visivel;
    private static boolean aura;
    private static boolean carga;          // sem isso, a aura ligada fica contida
    /**
     * cabDur starts above zero so cabecaAgora can divide before the first call to cabeca.
     */
    private static double cabDe, cabAte, cabT0, cabDur = 0.01;
    /**
     * formaT0 below zero means no formation is running, so the body is drawn without a cut.
     */
    private static double formaT0 = -1, formaDur = 1;   // formação: faixa que sobe a partir dos pés
    /**
     * trocaT0 below zero means no swap is pending.
     */
    private static double trocaT0 = -1;                   // início da troca de corpo
    private static CompoundTag trocaPara;                 // aparência alvo da troca
    private static double pilar, pilarAlvo;
    private static double lampejo;                        // 1 no pico do lampejo, cai até 0
    private static double anelT0 = -9, anelEsc = 1;       // onda de impacto
    /**
     * This matches the default of corDaRaca.
     */
    private static int cor = 0x5FD8FF;
    private static int formaCabelo;

    private EntradaDuble() {
    }

    /** Instante agora, em segundos — fonte única para toda temporização deste dublê. */
    private static double agora() {
        // nanoTime is monotonic, so timings survive wall-clock changes. Here the durations are in
        // seconds, while pilar and lampejo advance per tick.
        return System.nanoTime() / 1_000_000_000.0;
    }

    /** Atualiza o palco: posição do dublê (pés) e yaw. */
    public static void palco(double px, double py, double pz, float paraYaw) {
        x = px;
        y = py;
        z = pz;
        yaw = paraYaw;
    }

    /** Offset de rotação da cinemática (só o dublê gira). */
    public static void giro(float graus) {
        giro = graus;
    }

    /** Liga/desliga a aparição. */
    public static void mostrar(boolean ligado) {
        visivel = ligado;
        if (ligado) formaT0 = -1; // aparição nova, sem resíduo de formação
    }

    public static boolean visivel() {
        return visivel;
    }

    /** Aplica a aparência (idempotente enquanto o corpo continua válido). */
    public static void aparencia(CompoundTag paraTag) {
        if (paraTag == null) return;
        trocaPara = null; // aparência definitiva cancela qualquer troca pendente
        // Skip only if the tag is equal and the body still belongs to the current level and
        // current local player. Otherwise a reloaded world would keep a stale body.
        if (paraTag.equals(aparencia) && corpo != null
                && corpo.m_9236_() == net.minecraft.client.Minecraft.m_91087_().f_91073_
                && corpo.dono == net.minecraft.client.Minecraft.m_91087_().f_91074_) return;
        aparencia = paraTag.m_6426_();
        cor = corDaRaca(raca(aparencia));
        // With no level or no local player, nothing is applied yet. The stored appearance is
        // applied when garantir builds the body during drawing.
        if (garantir() != null) {
            reaplicar();
        }
    }

    /** Cabelo da transformação (0 base, 1 SSJ, 2 SSJ2, 3 SSJ3). */
    public static void formaCabelo(int nivel, boolean cicatriz) {
        int n = Math.max(0, Math.min(3, nivel));
        // cicatriz forces a reapply even at the same level, except at level 0.
        if (n == formaCabelo && (!cicatriz || n <= 0)) return;
        formaCabelo = n;
        reaplicar();
    }

    /** Forma do corpo — {forma, variante}; vazio = sem transformação. */
    public static void formaCorpo(String[] forma, boolean cicatriz) {
        String key = forma == null || forma.length < 2 || forma[0] == null || forma[0].isEmpty()
                || forma[1] == null || forma[1].isEmpty() ? "" : forma[0] + ":" + forma[1];
        // cicatriz forces a reapply of the same form, except when there is no form.
        if (key.equals(formaCorpo) && (!cicatriz || key.isEmpty())) return;
        formaCorpo = key;
        reaplicar();
    }

    private static String formaCorpo = "";

    /** Alfa e tamanho da aura enquanto contida (ligada sem carga). */
    static final float CALMA_ALFA = 0.42f, CALMA_TAMANHO = 0.78f;

    private static boolean falhou;

    /**
     * The base appearance goes first, so hair, form and aura are layered over it each time.
     * Calling these pieces alone would lose whichever was applied before.
     */
    private static void reaplicar() {
        Corpo c = corpo;
        if (c == null) return;
        if (aparencia == null) return;
        c.aplicar(aparencia);
        c.forma(formaCabelo);
        if (!formaCorpo.isEmpty()) {
            // The key is split at the first colon back into race and variant. For example,
            // {"saiyan", "ssj"} is stored as "saiyan:ssj".
            int s = formaCorpo.indexOf(':');
            c.transformar(formaCorpo.substring(0, s), formaCorpo.substring(s + 1));
        }
        c.auraEstado(aura, carga);
    }

    /**
     * Troca o corpo do dublê: ele some por um instante e a aparência nova entra ao fim desse
     * intervalo (ver {@link #tick()}). Lampejo e onda de impacto acompanham.
     */
    public static void trocar(CompoundTag paraTag) {
        if (paraTag == null) return;
        if (paraTag.equals(aparencia)) {
            trocaPara = null; // já é o corpo atual: desiste da troca
            return;
        }
        trocaPara = paraTag.m_6426_();
        trocaT0 = agora();
        // The flash feeds the pillar on the next ticks even when pilar is off.
        lampejo = 1;
        anel(0.7);
    }

    /** Estado da aura do dublê; a carga só vale com a aura ligada. */
    public static void aura(boolean ligada, boolean carregando) {
        aura = ligada;
        carga = ligada && carregando;
        if (corpo != null) {
            corpo.auraEstado(aura, carga);
            if (carregando) {
                ChampionsAuraState.strike(corpo, 0);
            }
        }
    }

    /** Inclinação da cabeça, suavizada. */
    public static void cabeca(double paraRad, double dur) {
        // The new transition starts from the tilt currently shown, so retargeting mid-transition
        // does not jump.
        cabDe = cabecaAgora();
        cabAte = paraRad;
        cabT0 = agora();
        // The floor keeps cabecaAgora from dividing by zero.
        cabDur = Math.max(0.01, dur);
    }

    /**
     * Forma o dublê onde ele está: uma faixa sobe pelo corpo, revelando-o por recorte de tela,
     * ao longo de {@code durSec} segundos.
     */
    public static void formar(double durSec) {
        visivel = true;
        formaT0 = agora();
        formaDur = Math.max(0.05, durSec);
    }

    public static void pilar(boolean ligado) {
        pilarAlvo = ligado ? 1 : 0;
    }

    /** Onda de impacto: um anel horizontal que cresce a partir dos pés do dublê. */
    public static void anel(double escala) {
        anelT0 = agora();
        anelEsc = escala;
    }

    public static int cor() {
        return cor;
    }

    /**
     * Everything goes back to the idle defaults, and the body is rebuilt only on the next draw
     * with an appearance.
     */
    public static void soltar() {
        visivel = false;
        carga = false;
        aura = false;
        lampejo = 0;
        pilarAlvo = 0;
        pilar = 0;
        trocaT0 = -1;
        formaT0 = -1;
        anelT0 = -9;
        trocaPara = null;
        cabDe = 0;
        cabAte = 0;
        giro = 0;
        formaCabelo = 0;
        formaCorpo = "";
        if (corpo != null) {
            corpo.soltar();
        }
        corpo = null;
        aparencia = null;
    }

    /** É este o dublê de entrada? */
    public static boolean eh(Entity e) {
        return e != null && e == corpo;
    }

    /** Chamado a cada tick: idade do corpo, troca pendente e transição do pilar. */
    public static void tick() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // corpo de outro mundo (mundo recarregado / dimensão trocada): descarta, remonta sob demanda
        if (corpo != null && (corpo.m_9236_() != mc.f_91073_)) {
            corpo.soltar();
            corpo = null;
        }
        // o corpo acompanha a idade do jogador
        if (corpo != null && mc.f_91074_ != null) corpo.f_19797_ = mc.f_91074_.f_19797_;
        // troca de corpo: a aparência nova entra ao fim do intervalo em que o dublê some
        if (trocaT0 >= 0) {
            double f = agora() - trocaT0;
            if (f >= 0.24 && trocaPara != null) {
                aparencia(trocaPara);
                trocaPara = null;
                // Re-sending the aura with carregando false also clears carga. After a swap the
                // aura always comes back contained, never charging.
                aura(aura, false);
            }
            // trocaT0 stays set until 0.6 s, after the appearance has already changed. Only the
            // gap in drawing depends on it now.
            if (f >= 0.6) {
                trocaT0 = -1;
            }
        }
        // pilar: sobe rápido, cai devagar
        double alvo = Math.max(pilarAlvo, lampejo * ChampionsFlash.k());
        // Each tick the pillar closes 55% of the gap when rising and 18% when falling. For
        // example, from 0 toward 1 it reads 0.55, then 0.80, then 0.91.
        pilar += (alvo - pilar) * (alvo > pilar ? 0.55 : 0.18);
        // The flash drops by 1/7 per tick, so it fades from 1 to 0 in seven ticks.
        lampejo = Math.max(0, lampejo - 0.14285714285714288);
    }

    /** Inclinação da cabeça agora (rad), com easing. */
    private static double cabecaAgora() {
        double u = Math.min(1, Math.max(0, (agora() - cabT0) / cabDur));
        // This is a quadratic ease-out. At u = 0.5 the head is already 75% of the way there.
        return cabDe + (cabAte - cabDe) * (1 - (1 - u) * (1 - u));
    }

    private static Corpo garantir() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        net.minecraft.client.multiplayer.ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) return null;
        // A new body is built when there is none, when the level has changed, or when the local
        // player instance has changed. The old body's capability is invalidated first.
        if (corpo == null || corpo.m_9236_() != level || corpo.dono != mc.f_91074_) {
            if (corpo != null) corpo.soltar();
            // The UUID is name-based on the player's UUID. A rebuilt body keeps the same id, and
            // that id differs from the player's own.
            UUID fake = UUID.nameUUIDFromBytes(
                    ("dragonminez-entrada-duble:" + mc.f_91074_.m_20148_()).getBytes(StandardCharsets.UTF_8));
            corpo = ClientOnlyEntityIds.assign(new Corpo(level,
                    new GameProfile(fake, mc.f_91074_.m_36316_().getName()), mc.f_91074_));
            reaplicar(); // reaplica a aparência atual, se houver
        }
        return corpo;
    }

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        // The swap hides the body from 0.12 s to 0.24 s after trocar. tick applies the new
        // appearance at its first run at or after 0.24 s, so the new body reappears at the end of
        // this window.
        boolean encolhendo = trocaT0 >= 0 && agora() - trocaT0 >= 0.12 && agora() - trocaT0 < 0.24;
        if (visivel && !encolhendo && aparencia != null) {
            Corpo c = garantir();
            if (c != null) {
                corpo(mc, c, cam, pose, event.getProjectionMatrix(), event.getPartialTick());
            }
        }
        // The light is drawn even when the body is hidden, for as long as the pillar or the ring
        // is still fading.
        if (pilar > 0.01 || agora() - anelT0 < 0.7) {
            luz(cam, pose);
        }
    }

    private static void corpo(net.minecraft.client.Minecraft mc, Corpo c, Vec3 cam, PoseStack pose,
                              org.joml.Matrix4f projMat, float pt) {
        float bodyYaw = yaw + giro;
        float head = (float) cabecaAgora();
        // Current, previous and old position and rotation all get the same value. Partial-tick
        // interpolation between them then lands exactly on the stage, with no slide from the last
        // tick.
        c.m_6034_(x, y, z);
        c.f_19854_ = x;
        // Together with the position set above, this removes any interpolation from the previous
        // frame.
        c.f_19855_ = y;
        c.f_19856_ = z;
        c.f_19790_ = x;
        c.f_19791_ = y;
        c.f_19792_ = z;
        c.m_146922_(bodyYaw);
        c.f_19859_ = bodyYaw;
        c.f_20883_ = bodyYaw;
        c.f_20884_ = bodyYaw;
        c.f_20885_ = bodyYaw;
        c.f_20886_ = bodyYaw;
        c.m_146926_(head);
        c.f_19860_ = head;
        if (c.m_21223_() < c.m_21233_()) c.m_21153_(c.m_21233_()); // vida sempre cheia
        boolean clipped = false;
        if (formaT0 >= 0) {
            double u = Math.min(1, (agora() - formaT0) / formaDur);
            double e = 1 - Math.pow(1 - u, 3); // subida que desacelera
            // The cut line rises from 0.05 below the feet to 0.25 above the head. For a body 1.8
            // tall at u = 0.5, e = 0.875, so the line is at y - 0.05 + 2.05 * 0.875 ≈ y + 1.74.
            double ceu = y - 0.05 + (c.m_20206_() + 0.25) * e;
            if (u < 1) {
                // If tesoura returns false because the point is behind the camera, this frame
                // draws the body uncut.
                clipped = tesoura(mc, cam, pose, projMat, ceu);
            } else {
                formaT0 = -1; // formação concluída: sem tesoura a partir daqui
            }
        }
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        int light = net.minecraft.client.renderer.LevelRenderer.m_109541_(mc.f_91073_,
                net.minecraft.core.BlockPos.m_274561_(x, y + 1, z));
        try {
            Runnable render = () -> mc.m_91290_().m_114384_(c, x - cam.f_82479_, y - cam.f_82480_, z - cam.f_82481_,
                    bodyYaw, pt, pose, buf, light);
            // Cosmetics are wrapped in only outside the creation phase and only when the cosmetics
            // core is active.
            if (mc.f_91074_ != null && CosmeticosGanchos.core()
                    && EntradaClient.fase() != MaquinaCliente.Fase.CRIACAO) {
                DubleCosmeticos.comCosmeticos(mc.f_91074_.m_20148_(), c.m_20148_(), render);
            } else {
                render.run();
            }
            buf.m_109911_();
        } catch (RuntimeException e) {
            buf.m_109911_();
            // A failure is logged only once. falhou is never reset, not even by soltar.
            if (!falhou) {
                falhou = true;
                LogUtil.warn(Env.CLIENT, "Entrada: o dublê não desenhou: {}", e.toString());
            }
        } finally {
            // The scissor is switched off here, in finally, so that even an Error thrown by the
            // renderer leaves no clip on the rest of the frame.
            if (clipped) {
                com.mojang.blaze3d.systems.RenderSystem.disableScissor();
            }
        }
    }

    /**
     * Recorta a tela acima da altura de mundo {@code ceuY}, projetada pela câmara, via escissor.
     *
     * @return {@code true} se o escissor ficou ligado (chamador desliga no {@code finally})
     */
    private static boolean tesoura(net.minecraft.client.Minecraft mc, Vec3 cam, PoseStack pose,
                                   org.joml.Matrix4f projMat, double ceuY) {
        org.joml.Vector4f p = new org.joml.Vector4f(
                (float) (x - cam.f_82479_), (float) (ceuY - cam.f_82480_), (float) (z - cam.f_82481_), 1)
                .mul(pose.m_85850_().m_252922_())
                .mul(projMat);
        // With w near zero the division below would blow up, and with negative w the projected y
        // flips sign.
        if (p.w <= 0.01f) return false; // ponto atrás da câmara: sem recorte
        int wh = mc.m_91268_().m_85442_();
        com.mojang.blaze3d.systems.RenderSystem.enableScissor(0, 0, mc.m_91268_().m_85441_(),
                (int) Math.max(0, Math.min(wh, (p.y / p.w * 0.5f + 0.5f) * wh)));
        return true;
    }

    /** Pilar de luz vertical na cor da raça e onda de impacto no chão, em blend aditivo. */
    private static void luz(Vec3 cam, PoseStack pose) {
        org.joml.Matrix4f m = pose.m_85850_().m_252922_();
        float bx = (float) (x - cam.f_82479_), by = (float) (y - cam.f_82480_), bz = (float) (z - cam.f_82481_);
        // direção do dublê para a câmara (XZ): o feixe fica de frente para ela
        float dx = -bx, dz = -bz;
        float len = (float) Math.sqrt(dx * dx + dz * dz);
        // With the camera straight above the feet, an arbitrary direction avoids dividing by zero.
        if (len < 0.001) { dx = 1; len = 1; }
        float px = -dz / len, pz = dx / len; // perpendicular

        float r = ((cor >> 16) & 0xFF) / 255f, g = ((cor >> 8) & 0xFF) / 255f, b = (cor & 0xFF) / 255f;
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        // This is additive blending: colour is added to what is behind it, so overlaps brighten.
        com.mojang.blaze3d.systems.RenderSystem.blendFunc(
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE);
        // No depth writes, so the glow never hides what is drawn after it. Culling is off so the
        // flat quads show from both sides.
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        com.mojang.blaze3d.systems.RenderSystem.setShader(
                net.minecraft.client.renderer.GameRenderer::m_172811_);
        com.mojang.blaze3d.vertex.BufferBuilder t = com.mojang.blaze3d.vertex.Tesselator.m_85913_()
                .m_85915_();
        t.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85815_);
        // corpo do feixe: engrossa junto com o pilar
        float gross = (float) Math.min(1, pilar);
        if (gross > 0.01f) {
            // Width grows from 0.89 to 1.05 as the pillar fills, and alpha from 0 to 0.42.
            feixe(t, m, bx, by, bz, px, pz, 1.05f * (0.85f + 0.15f * gross), 70, r, g, b, 0.42f * gross);
            // núcleo quase branco
            feixe(t, m, bx, by, bz, px, pz, 0.32f, 70, 0.6f + 0.4f * r, 0.6f + 0.4f * g, 0.6f + 0.4f * b, 0.65f * gross);
        }
        // onda de impacto: um anel horizontal cresce do pé do dublê, em duas bordas esmaecidas
        double u = (agora() - anelT0) / 0.6;
        if (u >= 0 && u < 1) {
            // The ring radius eases from 0.4 to 3.6 times anelEsc. The band width shrinks from
            // 0.45 to 0.1, and alpha falls from 0.8 to 0.
            float rIn = (float) ((0.4 + 3.2 * (1 - Math.pow(1 - u, 3))) * anelEsc), larg = (float) (0.35 * (1 - u) + 0.1);
            float al = (float) ((1 - u) * (1 - u) * 0.8);
            int seg = 40;
            for (int i = 0; i < seg; i++) {
                double a0 = i * Math.PI * 2 / seg, a1 = (i + 1) * Math.PI * 2 / seg;
                for (int crista = 0; crista < 2; crista++) {
                    // The inner band fades in toward rIn and the outer band fades out from it, so
                    // the brightest edge sits at rIn.
                    float r0 = crista == 0 ? rIn - larg : rIn, r1 = crista == 0 ? rIn : rIn + larg;
                    float ai = crista == 0 ? 0 : al, ao = crista == 0 ? al : 0;
                    // The ring sits 0.03 above the feet rather than on the ground plane.
                    t.m_252986_(m, bx + (float) Math.cos(a0) * r0, by + 0.03f, bz + (float) Math.sin(a0) * r0).m_85950_(r, g, b, ai).m_5752_();
                    t.m_252986_(m, bx + (float) Math.cos(a0) * r1, by + 0.03f, bz + (float) Math.sin(a0) * r1).m_85950_(r, g, b, ao).m_5752_();
                    t.m_252986_(m, bx + (float) Math.cos(a1) * r1, by + 0.03f, bz + (float) Math.sin(a1) * r1).m_85950_(r, g, b, ao).m_5752_();
                    t.m_252986_(m, bx + (float) Math.cos(a1) * r0, by + 0.03f, bz + (float) Math.sin(a1) * r0).m_85950_(r, g, b, ai).m_5752_();
                }
            }
        }
        // A single draw call carries both the pillar and the ring.
        com.mojang.blaze3d.vertex.BufferUploader.m_231202_(t.m_231175_());
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
        // restaura o blend-func padrão: sem isto o blend aditivo contamina o que vier depois
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
    }

    /** Um feixe vertical em quatro faixas, mais forte no centro: cheio até 6 blocos, depois some até o topo. */
    private static void feixe(com.mojang.blaze3d.vertex.BufferBuilder t, org.joml.Matrix4f m,
            float bx, float by, float bz, float px, float pz, float s,
            float topo, float r, float g, float b, float k) {
        // Five offsets across the width make four bands, with an alpha profile that is 0 at the
        // edges and peaks at the centre.
        float[] offs = {-1.0f, -0.35f, 0, 0.35f, 1.0f};
        float[] fall = {0, 0.6f, 1.0f, 0.6f, 0};
        // Full strength up to 6 blocks, then fading to 0 at topo. With topo 70 that is a 64-block
        // fade. With topo under 6 the upper quad has no height.
        float lower = Math.min(6.0f, topo);
        for (int i = 0; i < 4; i++) {
            float x0 = bx + px * s * offs[i], z0 = bz + pz * s * offs[i];
            float x1 = bx + px * s * offs[i + 1], z1 = bz + pz * s * offs[i + 1];
            t.m_252986_(m, x0, by, z0).m_85950_(r, g, b, k * fall[i]).m_5752_();
            t.m_252986_(m, x1, by, z1).m_85950_(r, g, b, k * fall[i + 1]).m_5752_();
            t.m_252986_(m, x1, by + lower, z1).m_85950_(r, g, b, k * fall[i + 1]).m_5752_();
            t.m_252986_(m, x0, by + lower, z0).m_85950_(r, g, b, k * fall[i]).m_5752_();
            t.m_252986_(m, x0, by + lower, z0).m_85950_(r, g, b, k * fall[i]).m_5752_();
            t.m_252986_(m, x1, by + lower, z1).m_85950_(r, g, b, k * fall[i + 1]).m_5752_();
            t.m_252986_(m, x1, by + topo, z1).m_85950_(r, g, b, 0).m_5752_();
            t.m_252986_(m, x0, by + topo, z0).m_85950_(r, g, b, 0).m_5752_();
        }
    }

    public static String raca(CompoundTag appearance) {
        if (appearance == null) return "";
        // A missing "Character" or "Race" reads as empty, which falls to the default colour.
        return appearance.m_128469_("Character").m_128461_("Race");
    }

    public static int corDaRaca(String raceId) {
        String r = raceId == null ? "" : raceId.toLowerCase(java.util.Locale.ROOT);
        // Matching ignores case and drops any namespace prefix. For example, "dragonminez:Saiyan"
        // becomes "saiyan".
        if (r.contains(":")) r = r.substring(r.indexOf(':') + 1);
        return switch (r) {
            case "saiyan", "saiyajin" -> 0xFFD23F;
            case "namekian", "namek" -> 0x3CCB7F;
            case "frostdemon", "arcosiano" -> 0xB266FF;
            case "bioandroid", "bioandroide" -> 0x8BE04A;
            case "majin" -> 0xFF8FC8;
            case "jiren", "grays" -> 0xFF4A2E;
            case "bills", "sphinxian" -> 0x9A6BFF;
            case "demonio", "demon" -> 0xE0233F;
            case "android", "androide" -> 0x4FE3FF;
            case "humano", "human" -> 0xF2C14E;
            default -> 0x5FD8FF;
        };
    }

    /** Aparência atual do jogador local, ou {@code null} se indisponível. */
    @Nullable
    public static CompoundTag aparenciaViva() {
        net.minecraft.client.player.LocalPlayer p = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (p == null) return null;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (stats == null) return null;
        try {
            return CharacterSlotSummaries.appearance(stats);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** O dublê: cópia do jogador só do cliente. Jamais entra no nível de verdade. */
    static final class Corpo extends net.minecraft.client.player.RemotePlayer implements ChampionsAuraRenderer.Contida {

        /**
         * The body has its own StatsData, so changes to it never touch the player's stats.
         */
        private final StatsData dados = new StatsData(this);
        private final net.minecraftforge.common.util.LazyOptional<StatsData> cap =
                net.minecraftforge.common.util.LazyOptional.of(() -> dados);
        /** O jogador local de quem o dublê copia a skin. */
        private final AbstractClientPlayer dono;

        Corpo(net.minecraft.client.multiplayer.ClientLevel level, GameProfile profile,
              AbstractClientPlayer dono) {
            super(level, profile);
            this.dono = dono;
            this.m_20124_(net.minecraft.world.entity.Pose.STANDING);
            this.m_6853_(true);
        }

        void aplicar(CompoundTag appearance) {
            try {
                // false = sem seção de summaries: marca o personagem como criado e vivo
                if (!CharacterSlotSummaries.applyAppearance(dados, appearance)) {
                    dados.getStatus().setHasCreatedCharacter(true);
                    dados.getStatus().setAlive(true);
                }
                // Action flags are cleared after every application, whatever the saved appearance
                // held.
                dados.getStatus().setActionCharging(false);
                dados.getStatus().setBlocking(false);
                dados.getSkills().setSkillActive("fly", false);
                m_6210_();
            } catch (RuntimeException ignored) {
            }
        }

        /** Cabelo da transformação copiado do jogador local (1 SSJ, 2 SSJ2, 3 SSJ3). 0 = base. */
        void forma(int nivel) {
            // Level 0 keeps the hair that aplicar just set.
            if (nivel <= 0) return;
            net.minecraft.client.player.LocalPlayer dono = net.minecraft.client.Minecraft.m_91087_().f_91074_;
            StatsData dono_dados = dono == null ? null
                    : StatsProvider.get(StatsCapability.INSTANCE, dono).orElse(null);
            if (dono_dados == null) return;
            try {
                com.dragonminez.common.stats.character.Character dono_forca = dono_dados.getCharacter();
                CustomHair alvo = (nivel == 1 ? dono_forca.getHairSSJ()
                        : (nivel == 2 ? dono_forca.getHairSSJ2() : dono_forca.getHairSSJ3()));
                // sem cabelo para essa forma: mantém o atual
                if (alvo == null) return;
                dados.getCharacter().setHairId(0);
                dados.getCharacter().setHairBase(alvo.copy());
            } catch (RuntimeException ignored) {
            }

        }

        /** Aplica a forma ativa ao corpo (forma de pilha, se houver grupo para ela). */
        void transformar(String raca, String forma) {
            try {
                com.dragonminez.common.stats.character.Character ch = dados.getCharacter();
                // Both form kinds are cleared first, so switching between a stack form and a
                // regular one leaves nothing behind.
                ch.clearActiveForm();
                ch.clearActiveStackForm();
                if (com.dragonminez.common.config.ConfigManager.getStackFormGroup(raca) != null) {
                    ch.setActiveStackForm(raca, forma);
                } else {
                    ch.setActiveForm(raca, forma);
                    if ("androidforms".equalsIgnoreCase(raca))
                        dados.getStatus().setAndroidUpgraded(true);
                }
                m_6210_();
            } catch (RuntimeException ignored) {
            }
        }

        /** Espelha aura/carga no estado do corpo. */
        void auraEstado(boolean ativa, boolean carregando) {
            try {
                dados.getStatus().setAuraActive(ativa);
                dados.getStatus().setChargingKi(carregando);
            } catch (RuntimeException ignored) {
            }
        }

        void soltar() {
            try {
                // After invalidation, getCapability keeps returning this same dead optional.
                cap.invalidate();
            } catch (RuntimeException ignored) {
            }
        }

        // aura ligada sem carga: desenhada contida
        @Override
        public float auraContidaAlfa() {
            // This reads the outer static aura state, so it is shared by any Corpo instance.
            return aura && !carga ? CALMA_ALFA : 1f;
        }

        @Override
        public float auraContidaTamanho() {
            return aura && !carga ? CALMA_TAMANHO : 1f;
        }

        @Override
        public String m_108564_() {
            return dono == null ? "default" : dono.m_108564_();
        }

        @Override
        public net.minecraft.resources.ResourceLocation m_108560_() {
            // sem dono: skin padrão
            if (dono != null) return dono.m_108560_();
            return net.minecraft.client.resources.DefaultPlayerSkin.m_118626_();
        }

        public boolean m_6052_() {
            return false;
        }

        @Override
        @org.jetbrains.annotations.NotNull
        public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(
                @org.jetbrains.annotations.NotNull net.minecraftforge.common.capabilities.Capability<T> capability,
                @org.jetbrains.annotations.Nullable net.minecraft.core.Direction facing) {
            // The stats capability is served from the body's own data. Everything else falls
            // through to the player.
            return capability == StatsCapability.INSTANCE
                    ? cap == null ? net.minecraftforge.common.util.LazyOptional.empty() : cap.cast()
                    : super.getCapability(capability, facing);
        }
    }
}
