package com.dragonminez.champions.linhagem.client.hud;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.linhagem.client.LinhagemClienteConfig;
import com.dragonminez.champions.linhagem.client.LinhagemRacas;
import com.dragonminez.champions.linhagem.client.fx.LinhagemFx;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * HUD da telepatia: mostra os aliados marcados pelo jogador local. Alvo fora da visão ganha uma
 * seta na borda da tela com a distância; alvo sem rastreio mas com posição conhecida ganha a
 * cápsula sobre a posição. As cápsulas deslizam em passos de 18px para não se sobrepor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LinhagemTelepatia {
    /** Id global da passiva racial no catálogo. */
    public static final int PASSIVA = LinhagemRacas.global(4, 12);
    /** Ticks que a marca fica visível a partir da última posição recebida de longe. */
    public static final int SEGURA_LONGE = 60;
    /** Ticks de desvanecimento depois de apagar. */
    public static final int APAGA = 10;
    /** Margem da seta até a borda da tela (px). */
    public static final int MARGEM = 22;
    /** Lado da cápsula da marca. */
    public static final int LADO = 14;

    /** Estado por aliado: até quando brilha, se está marcado, se está longe e desde quando apaga. */
    public record Aliado(int id, boolean marcado, boolean longe, double x, double y, double z,
                         long ate, long apagaDesde) {}

    /** Estado da telepatia. Ticks em unidades do FightClock. Puro (testável). */
    public static final class Estado {
        private final Map<Integer, Aliado> aliados = new HashMap<>();

        /** Marca o alvo por {@code ticks}. ticks <= 0 apaga a marca. */
        public void marca(int alvo, int ticks, long agora) {
            Aliado a = aliados.get(alvo);
            if (ticks <= 0) {
                apagar(alvo, agora);
                return;
            }
            // Keeps the last known coordinates (0 for a new entry) and clears the far flag. A
            // previous fade is cancelled.
            aliados.put(alvo, new Aliado(alvo, true, false, a == null ? 0 : a.x(), a == null ? 0 : a.y(),
                    a == null ? 0 : a.z(), agora + ticks, -1L));
        }

        /** Guarda a posição do alvo longe e segura o ícone por pelo menos SEGURA_LONGE ticks. */
        public void longe(int alvo, double x, double y, double z, long agora) {
            Aliado a = aliados.get(alvo);
            // Marca ainda viva (não foi apagada): mantém o timer de validade original.
            boolean marcado = a != null && a.marcado() && a.apagaDesde() < 0 && a.ate() > agora;
            // A far update never shortens a live mark but holds at least SEGURA_LONGE ticks. With
            // agora=100 and a live mark lasting until 300, ate stays 300. With no live mark it
            // becomes 160, and it loses the marked flag.
            long ate = Math.max(agora + SEGURA_LONGE, marcado ? a.ate() : 0);
            // apagaDesde resets to -1, so a far position arriving during a fade brings the entry
            // back to full alpha.
            aliados.put(alvo, new Aliado(alvo, marcado, true, x, y, z, ate, -1L));
        }

        /** Encerra a marca agora e começa o desvanecimento. */
        public void apagar(int alvo, long agora) {
            Aliado a = aliados.get(alvo);
            if (a != null && a.apagaDesde() < 0) {
                // ate is capped at agora so brilha turns false at once. The apagaDesde<0 guard
                // keeps repeated erases from restarting the fade.
                aliados.put(alvo, new Aliado(a.id(), a.marcado(), a.longe(), a.x(), a.y(), a.z(), Math.min(a.ate(), agora), agora));
            }
        }

        /** Alfa [0,1]: cheio enquanto válido, desvanece em APAGA ticks depois. */
        public float alfa(int alvo, long agora) {
            Aliado a = aliados.get(alvo);
            if (a == null) return 0f;
            // The fade starts at the erase tick if there was one, otherwise at expiry. With
            // ate=200 and APAGA=10, agora=205 gives 0.5 and agora>=210 gives 0.
            long desde = a.apagaDesde() >= 0 ? a.apagaDesde() : a.ate();
            if (agora < desde) return 1f;
            return Math.max(0f, 1f - (agora - desde) / (float) APAGA);
        }

        /** Aliado brilhando: não apagado e ainda válido. */
        public boolean brilha(int alvo, long agora) {
            Aliado a = aliados.get(alvo);
            return a != null && a.apagaDesde() < 0 && a.ate() > agora;
        }

        /** Remove os apagados totalmente e devolve os visíveis. */
        public List<Aliado> visiveis(long agora) {
            // This drops fully faded entries from the map. It returns a new list, so callers can
            // iterate while the map changes.
            aliados.values().removeIf(a -> alfa(a.id(), agora) <= 0f);
            return new ArrayList<>(aliados.values());
        }

        public void limpar() {
            aliados.clear();
        }
    }

    private static final Estado ESTADO = new Estado();
    private static final Matrix4f VISTA = new Matrix4f();
    private static final Matrix4f PROJECAO = new Matrix4f();
    private static Vec3 camera = Vec3.f_82478_;
    private static boolean temMatrizes;

    private LinhagemTelepatia() {}

    public static Estado estado() {
        return ESTADO;
    }

    // ======================================================================
    //  Integração com as cenas da passiva (LinhagemFx.Cena)
    // ======================================================================

    /** Aplica a marca no alvo quando o jogador local é o dono. */
    public static void deMarca(int alvo, int dono, int ticks) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || dono != mc.f_91074_.m_19879_()) return;
        ESTADO.marca(alvo, ticks, FightClock.tick());
    }

    /**
     * Eco das cenas da passiva no rastreio. Devolve true quando o efeito base deve tocar.
     * Fase 2 apaga a marca; as demais fases, exceto 4, atualizam a posição de longe.
     * A fase 4 não toca o efeito base.
     */
    public static boolean cena(LinhagemFx.Cena c) {
        // A scene that is not ours, or has no target, leaves the state alone and still plays the
        // base effect.
        if (!c.souDono() || c.alvoId() < 0) return true;
        long agora = FightClock.tick();
        if (c.fase() == 2) {
            ESTADO.apagar(c.alvoId(), agora);
        } else if (c.fase() != 4 && c.pos() != null) {
            ESTADO.longe(c.alvoId(), c.pos().f_82479_, c.pos().f_82480_, c.pos().f_82481_, agora);
        }
        return c.fase() != 4;
    }

    /** Se a entidade do lado cliente está brilhando pela marca local (e o brilho está ligado). */
    public static boolean brilha(Entity e) {
        return e != null && e.m_9236_() != null && e.m_9236_().f_46443_
                && ESTADO.brilha(e.m_19879_(), FightClock.tick()) && LinhagemClienteConfig.brilho();
    }

    /** Limpa tudo. */
    public static void limpar() {
        ESTADO.limpar();
        // Forces a fresh matrix capture before the next draw.
        temMatrizes = false;
    }

    // ======================================================================
    //  Captura de matrizes e render
    // ======================================================================

    @SubscribeEvent
    public static void capturar(RenderLevelStageEvent event) {
        // Matrices come only from the AFTER_ENTITIES stage, once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        VISTA.set(event.getPoseStack().m_85850_().m_252922_());
        PROJECAO.set(event.getProjectionMatrix());
        camera = event.getCamera().m_90583_();
        temMatrizes = true;
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn until capturar has stored matrices at least once; limpar resets that.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_
                || !temMatrizes) return;
        long agora = FightClock.tick();
        List<Aliado> l = ESTADO.visiveis(agora);
        if (l.isEmpty()) return;
        // Mesmo portão do resto do HUD da luta: some com a tab list, a tela da luta e a cinemática.
        try {
            // If any gate throws, nothing is drawn this frame.
            if (TabListGate.hidesHud()
                    || FightScreen.takingOver()
                    || ChampionsCinematicClientState.isLocalHudHidden()) return;
        } catch (RuntimeException | LinkageError e) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        int w = g.m_280182_();
        int h = g.m_280206_();
        float parcial = event.getPartialTick();
        for (Aliado a : l) {
            Entity e = mc.f_91073_.m_6815_(a.id());
            boolean rastreado = e != null && e.m_6084_();
            Vec3 p;
            if (rastreado) {
                // Position is interpolated by partial tick and raised 0.6 of the entity height.
                // The far position below only gets a fixed 1.0 lift.
                p = new Vec3(Mth.m_14139_(parcial, e.f_19854_, e.m_20185_()),
                        Mth.m_14139_(parcial, e.f_19855_, e.m_20186_()) + e.m_20206_() * 0.6,
                        Mth.m_14139_(parcial, e.f_19856_, e.m_20189_()));
            } else if (a.longe()) {
                p = new Vec3(a.x(), a.y() + 1.0, a.z());
            } else {
                continue; // sem rastreio e sem posição de longe: nada a mostrar
            }
            float alfa = ESTADO.alfa(a.id(), agora);
            // Camera-relative point with w=1, taken through view then projection into clip space.
            Vector4f clip = new Vector4f((float) (p.f_82479_ - camera.f_82479_),
                    (float) (p.f_82480_ - camera.f_82480_), (float) (p.f_82481_ - camera.f_82481_), 1f)
                    .mul(VISTA).mul(PROJECAO);
            int dist = (int) Math.round(mc.f_91074_.m_20182_().m_82554_(p));
            // Em frente e dentro da margem da tela.
            if (clip.w > 0.05f) {
                float nx = clip.x / clip.w;
                float ny = clip.y / clip.w;
                if (Math.abs(nx) < 0.9f && Math.abs(ny) < 0.9f) {
                    // Só o alvo sem rastreio ganha a cápsula acima da posição conhecida.
                    if (!rastreado) {
                        // Maps NDC [-1,1] to pixels with Y flipped, so nx=0, ny=0 gives (w/2,
                        // h/2-LADO). At PI/2 the arrow points down onto the position and the label
                        // sits above it.
                        seta(g, (nx * 0.5f + 0.5f) * w, (0.5f - ny * 0.5f) * h - LADO, (float) Math.PI / 2f,
                                alfa, dist, w, h);
                    }
                    continue;
                }
            }
            // Fora da visão (atrás da câmera ou borda): seta na borda. Atrás, espelha a direção.
            float dx = clip.x * Math.signum(clip.w);
            float dy = -clip.y * Math.signum(clip.w); // Y da tela é pra baixo
            // Behind the camera the projected signs flip, so the direction is mirrored to point
            // the right way.
            if (clip.w < 0) {
                dx = -dx;
                dy = -dy;
            }
            float[] b = borda(dx, dy, w, h, MARGEM);
            float ang = (float) Math.atan2(dy, dx);
            float[] livre = livre(a.id(), b[0], b[1], ang, dist, w, h);
            if (livre == null) continue; // sem espaço livre: não desenha
            seta(g, livre[0], livre[1], ang, alfa, dist, w, h);
        }
    }

    /**
     * Ponto na borda (a {@code margem} px da borda) na direção (dx,dy) a partir do centro.
     * Puro (testável). dy positivo desce a tela; vetor nulo vai pra borda de baixo.
     */
    public static float[] borda(float dx, float dy, int w, int h, int margem) {
        float cx = w / 2f;
        float cy = h / 2f;
        // The max(1, ...) keeps the half-extents positive on screens narrower than twice the
        // margin.
        float mx = Math.max(1, cx - margem);
        float my = Math.max(1, cy - margem);
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 1e-6f) return new float[]{cx, cy + my};
        dx /= len;
        dy /= len;
        // Scale to whichever edge is hit first. With w=320, h=240 and margin 22, mx=138 and my=98.
        // Direction (1,0) gives (298,120) and (1,1) gives (258,218).
        float t = Math.min(Math.abs(dx) < 1e-6f ? Float.MAX_VALUE : mx / Math.abs(dx),
                Math.abs(dy) < 1e-6f ? Float.MAX_VALUE : my / Math.abs(dy));
        return new float[]{cx + dx * t, cy + dy * t};
    }

    /** Deslizamentos (em px) tentados em ordem: 0, +18, -18, +36, -36, ... até desobstruir. */
    static final int[] DESLIZES = {0, 18, -18, 36, -36, 54, -54, 72, -72};

    /**
     * BBox da cápsula (ícone + rótulo "XXm"). Puro:
     * {minX,minY,larg,alt} alinhado a {@link #seta(GuiGraphics, float, float, float, float, int, int, int)}.
     */
    public static int[] caixa(float x, float y, float ang, int tw, int w, int h) {
        int cx = Math.round(x);
        int cy = Math.round(y);
        int x0 = cx - LADO / 2;
        int y0 = cy - LADO / 2;
        float c = (float) Math.cos(ang);
        float s = (float) Math.sin(ang);
        // These label clamps and offsets must match seta exactly, or the reserved box won't cover
        // what is drawn.
        float tx = Mth.m_14036_(cx - c * (LADO + 2) - tw / 2f, 2, w - tw - 2);
        float ty = Mth.m_14036_(cy - s * (LADO + 2) - 4, 2, h - 10);
        int ax = Math.min(x0, Math.round(tx));
        int ay = Math.min(y0, Math.round(ty));
        int bx = Math.max(x0 + LADO, Math.round(tx) + tw);
        // 9 is the label height in pixels.
        int by = Math.max(y0 + LADO, Math.round(ty) + 9);
        return new int[]{ax, ay, bx - ax, by - ay};
    }

    /** Primeiro deslize aceito pela moldura ("racial_telepathy_<id>"); null = sem espaço. */
    private static float[] livre(int id, float x, float y, float ang, int dist, int w, int h) {
        Font font = Minecraft.m_91087_().f_91062_;
        // Same text and style as seta, so the measured width matches the drawn label.
        int tw = font.m_92852_(Component.m_237113_(dist + "m")
                .m_130948_(FightScreen.style()));
        // Cápsula numa lateral desliza na vertical; no topo ou embaixo, na horizontal.
        boolean lateral = Math.abs(x - w / 2f) >= w / 2f - MARGEM - 1f;
        for (int d : DESLIZES) {
            // Slides are clamped to the margin, so near a corner several tries can land on the
            // same spot.
            float px = lateral ? x : Mth.m_14036_(x + d, MARGEM, w - MARGEM);
            float py = lateral ? Mth.m_14036_(y + d, MARGEM, h - MARGEM) : y;
            int[] cx = caixa(px, py, ang, tw, w, h);
            try {
                // A non-null result means the frame accepted the box under this ally's key.
                if (ChampionsOverlayFrame
                        .placeExact("racial_telepathy_" + id, cx[2], cx[3], cx[0], cx[1]) != null) {
                    return new float[]{px, py};
                }
            } catch (RuntimeException | LinkageError e) {
                // If the frame fails, the capsule is drawn at the unslid position without a
                // reservation.
                return new float[]{x, y};
            }
        }
        return null;
    }

    /** Cápsula da marca + seta na direção + rótulo "Xm". */
    private static void seta(GuiGraphics g, float x, float y, float ang, float alfa, int dist, int w, int h) {
        int verde = LinhagemRacas.cor(4);
        int cx = Math.round(x);
        int cy = Math.round(y);
        int x0 = cx - LADO / 2;
        int y0 = cy - LADO / 2;
        // Placa escura + anel verde.
        ChampionsMenuTheme.plate(g, x0, y0, LADO, LADO, 3,
                ChampionsMenuTheme.alpha(0x101B27, 0.88f * alfa));
        LinhagemHud.focusRing(g, x0, y0, LADO, LADO, 3,
                ChampionsMenuTheme.alpha(verde, 0.9f * alfa));
        // Seta apontando na direção do alvo, num verde mais claro.
        float c = (float) Math.cos(ang);
        float s = (float) Math.sin(ang);
        float px = cx + c * 5f;
        float py = cy + s * 5f;
        float bx = cx - c * 3f;
        float by = cy - s * 3f;
        float ox = -s * 4f;
        float oy = c * 4f;
        int cor = ChampionsMenuTheme.alpha(
                LinhagemSelo.clarear(verde, 0.2f), alfa);
        // The last vertex repeats, so the quad draws a triangle: tip 5px ahead, base 3px behind,
        // 4px half-width.
        FightScreen.quad(g, px, py, cor, bx + ox, by + oy, cor,
                bx - ox, by - oy, cor, bx - ox, by - oy, cor);
        // Rótulo da distância do lado oposto à seta, preso dentro da tela.
        g.m_280262_();
        Component t = Component.m_237113_(dist + "m")
                .m_130948_(FightScreen.style());
        Font font = Minecraft.m_91087_().f_91062_;
        int tw = font.m_92852_(t);
        float tx = cx - c * (LADO + 2) - tw / 2f;
        float ty = cy - s * (LADO + 2) - 4;
        tx = Mth.m_14036_(tx, 2, w - tw - 2);
        ty = Mth.m_14036_(ty, 2, h - 10);
        // Below 0.05 alpha the label is skipped; the capsule keeps fading.
        if (alfa > 0.05f) {
            g.m_280614_(font, t, Math.round(tx), Math.round(ty),
                    ChampionsMenuTheme.alpha(0xFFE4EDF3, 0.85f * alfa), true);
        }
    }
}
