package com.dragonminez.champions.linhagem.client.momentos.tela;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.linhagem.client.LinhagemClienteConfig;
import com.dragonminez.champions.linhagem.client.hud.LinhagemHud;
import com.dragonminez.client.gui.hud.ChampionsCrosshair;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Pinta as telas vivas da Linhagem sobre o {@link FightScreen} e, enquanto alguma
 * pede, dessatura o mundo com um passe de pos-processamento.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LinhagemTela implements FightScreen.Painter {

    public static final int PRIORIDADE = 3;
    /**
     * Registered with FightScreen only once, on the first entrar; registrado is never reset, so
     * after a logout the painter stays registered and active() keeps it idle.
     */
    static final LinhagemTela PINTOR = new LinhagemTela();
    /**
     * Read by paint and by dessaturar through a copy; a piece is dropped when it throws,
     * and the list is cleared on logout.
     */
    static final List<LinhagemTelaPecas.Tela> VIVAS = new ArrayList<>();
    private static boolean registrado;
    private static boolean temMatrizes;
    private static boolean logou;
    private static final Matrix4f VISTA = new Matrix4f();
    private static final Matrix4f PROJECAO = new Matrix4f();
    private static Vec3 camera = Vec3.f_82478_;
    private static PostPass passeCor;
    private static PostPass passeVolta;
    private static RenderTarget troca;
    private static boolean semPos;

    private LinhagemTela() {}

    /** Registra uma tela viva; na primeira vez registra tambem o pintor. */
    static void entrar(LinhagemTelaPecas.Tela t) {
        VIVAS.add(t);
        if (!registrado) {
            FightScreen.paint(PINTOR, PRIORIDADE, PINTOR);
            registrado = true;
        }
    }

    @Override
    public boolean active(float now) {
        return !VIVAS.isEmpty();
    }

    @Override
    public void paint(GuiGraphics g, float now, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
            return; // hideGui: some a tela (a entrega segue viva)
        }
        Hud hud = new Hud(w, h, mc.m_91296_());
        // snapshot: uma peca podendo remover da lista nao quebra o laco
        for (LinhagemTelaPecas.Tela t : new ArrayList<>(VIVAS)) {
            Pincel p = new Pincel(g);
            try {
                // Each piece gets the time since its own start, so pieces that enter at different
                // moments animate independently.
                t.pintar(p, hud, now - t.c.tempoInicio());
            } catch (RuntimeException e) {
                falhou(e);
                // A piece that throws is dropped, so it cannot fail again on every frame; only the
                // first failure reaches the log.
                VIVAS.remove(t);
            }
        }
    }

    /** Registra no log apenas a primeira falha. */
    static void falhou(Throwable e) {
        if (logou) return;
        logou = true;
        LogUtils.getLogger().warn("[Linhagem] pe\u00e7a de tela falhou: {}", e.toString());
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        VIVAS.clear();
        // Clearing this makes projetar return null until the next AFTER_ENTITIES capture, so the
        // previous world's camera is never used.
        temMatrizes = false;
    }

    /** Contexto de um frame: tamanho, mira, parcial e faixa do HUD; projeta pontos do mundo na tela. */
    public static final class Hud {
        /** proj em px da gui; {@code frente} falso atras da camera; {@code dx,dy} direcao na tela. */
        public record Proj(float x, float y, boolean frente, float dx, float dy) {}

        public final int W, H;
        public final float miraX, miraY;
        public final float parcial;
        /** Caixa da faixa do HUD racial (ou um canto fixo). */
        public final OverlayPacking.Box faixa;

        Hud(int w, int h, float parcial) {
            W = w;
            H = h;
            float[] mira;
            try {
                mira = ChampionsCrosshair.reticle();
            } catch (RuntimeException | LinkageError e) {
                mira = null;
            }
            miraX = mira == null ? w / 2f : mira[0];
            miraY = mira == null ? h / 2f : mira[1];
            this.parcial = parcial;
            OverlayPacking.Box f = null;
            try {
                f = ChampionsOverlayFrame.slot("racial_charges");
                if (f == null) {
                    OverlayPacking.Request r = LinhagemHud.pedido(w, h);
                    f = r == null ? null : r.preferred();
                }
            } catch (RuntimeException | LinkageError e) {
                // sem casco: a faixa cai pro canto fixo, a tela NUNCA falha por causa de HUD
            }
            // Fallback box at (8, 8, 60, 30) when neither the frame slot nor LinhagemHud gives
            // one.
            faixa = f != null ? f : new OverlayPacking.Box(8, 8, 60, 30);
        }

        /** Projeta um ponto do mundo pela view-proj do frame; {@code null} sem matrizes. */
        public Proj projetar(Vec3 p) {
            if (!temMatrizes || p == null) return null;
            // The camera position is subtracted in double before casting to float, so precision
            // holds far from the origin.
            Vector4f c = new Vector4f((float) (p.f_82479_ - camera.f_82479_), (float) (p.f_82480_ - camera.f_82480_),
                    (float) (p.f_82481_ - camera.f_82481_), 1F).mul(VISTA).mul(PROJECAO);
            // Points with w at or below 0.05 count as behind the camera, which also avoids
            // dividing by a w near zero.
            boolean frente = c.w > 0.05F;
            float nx = frente ? c.x / c.w : 0F, ny = frente ? c.y / c.w : 0F;
            float dx = c.x, dy = -c.y; // mundo Y-cima -> tela Y-baixo
            // Behind the camera the perspective flips the signs of x and y, so the direction is
            // flipped back to point toward the point's side.
            if (c.w < 0F) {
                dx = -dx;
                dy = -dy;
            }
            // A zero-length direction stays (0, 0) instead of dividing by zero.
            float l = (float) Math.hypot(dx, dy);
            if (l > 1e-6F) {
                dx /= l;
                dy /= l;
            }
            // NDC is mapped to gui pixels with Y pointing down. nx=0, ny=1 gives (W/2, 0). A point
            // behind the camera lands on the centre.
            return new Proj((nx * 0.5F + 0.5F) * W, (0.5F - ny * 0.5F) * H, frente, dx, dy);
        }

        public Proj projetar(Entity e, double dy) {
            return e == null ? null : projetar(e.m_20318_(parcial).m_82520_(0.0, dy, 0.0));
        }
    }

    /** Guarda as matrizes da camera apos as entidades e dessatura o mundo ao fim do nivel. */
    @SubscribeEvent
    public static void capturar(RenderLevelStageEvent event) {
        // The shadow pass is skipped, so the captured matrices always belong to the main camera.
        if (IrisCompat.isRenderingShadowPass()) return;
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            VISTA.set(event.getPoseStack().m_85850_().m_252922_());
            PROJECAO.set(event.getProjectionMatrix());
            camera = event.getCamera().m_90583_();
            temMatrizes = true;
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            dessaturar(event.getPartialTick());
        }
    }

    /** Aplica a maior dessaturacao pedida pelas telas vivas; desliga o passe de vez se ele falhar. */
    private static void dessaturar(float parcial) {
        float k = 0F;
        float now = FightClock.now();
        for (LinhagemTelaPecas.Tela t : new ArrayList<>(VIVAS)) {
            try {
                k = Math.max(k, t.dessatura(now - t.c.tempoInicio()));
            } catch (RuntimeException e) {
                falhou(e);
                VIVAS.remove(t);
            }
        }
        // 0.004 is about 1/255, so no pass runs below one colour step. semPos is set once and
        // never cleared, so a failed pass stays off.
        if (k <= 0.004F || semPos) return;
        if (!FightScreen.effects() || !LinhagemClienteConfig.dessaturacao()) return;
        try {
            Minecraft mc = Minecraft.m_91087_();
            RenderTarget main = mc.m_91385_();
            // recria o alvo intermediario e os passes quando o framebuffer muda de tamanho
            if (troca == null || troca.f_83915_ != main.f_83915_ || troca.f_83916_ != main.f_83916_) {
                if (troca != null) {
                    troca.m_83930_();
                }
                if (passeCor != null) {
                    passeCor.close();
                    passeVolta.close();
                }
                troca = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
                passeCor = new PostPass(mc.m_91098_(), "color_convolve", main, troca);
                passeVolta = new PostPass(mc.m_91098_(), "blit", troca, main);
                Matrix4f orto = new Matrix4f().setOrtho(0F, main.f_83915_, 0F, main.f_83916_, 0.1F, 1000F);
                passeCor.m_253214_(orto);
                passeVolta.m_253214_(orto);
            }
            // k is capped at 1, so saturation stays in 0..1. k=0.25 gives 0.75.
            passeCor.m_110074_().m_108960_("Saturation").m_5985_(1F - Math.min(1F, k));
            // The colour pass writes into troca and the second pass copies it back into main, so
            // this order must hold.
            passeCor.m_110065_(parcial);
            passeVolta.m_110065_(parcial);
            main.m_83947_(true);
            ChampionsBlend.restoreVanillaCache();
        } catch (Exception | LinkageError e) {
            semPos = true;
            falhou(e);
        }
    }
}
