/*
 * Draws floating damage numbers on the client for hits that doServidor receives, plus a running
 * combo total. doServidor parses each hit and adds it both to a per-entity Alvo, keyed by entity
 * id in ALVOS, and to the global COMBO sum. camera copies the level's projection and view matrices
 * and the camera position while targets exist. desenhar later uses them in the GUI pass to project
 * each target to the screen, smooth its position and push overlapping numbers apart. It then draws
 * the newest MAX_ALVOS targets and the combo total under the combo HUD box. All of this state is
 * static and is cleared on logout.
 */
package com.dragonminez.champions.combat.ultimate.client;

import com.dbchampions.core.client.hud.HudLayer;
import com.dbchampions.core.client.hud.HudManager;
import com.dbchampions.core.client.ui.UiComboHud;
import com.dbchampions.core.client.ui.UiRect;
import com.dragonminez.champions.api.numeric.ChampionsNumberFormatApi;
import com.dragonminez.champions.combat.ultimate.DanoDivinoSoma;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.config.ConfigManager;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Números flutuantes do dano divino.
 *
 * Comportamento:
 *  - Por alvo: mostra o dano normal acumulado e, abaixo, "+N" divino com o rótulo, no ponto projetado
 *    da entidade atingida. Os valores sobem suavemente; golpes recentes recebem pop/tremor leve.
 *  - Quando a sequência do alvo se encerra, uma pill de fundo aparece atrás do número divino.
 *  - "Soma do combo": somatório divino do combo ativo, desenhado logo abaixo da caixa de combo do HUD.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DanoDivinoTela {

    /** Chave de tradução do rótulo "divino" (fallback "DIVINO"). */
    public static final String CHAVE_ROTULO = "ultimates_divinas.dano_divino.rotulo";

    /**
     * Durations in nanoseconds: CONTA_NS is the count-up time, POP_NS the glow decay unit,
     * TREMOR_NS the shake and pill scale-in time, and ENTRA_NS the entry slide. FECHA and
     * FECHA_FORTE are added to the sum's ultimo() timestamp to get the closing instant. SELO_NS is
     * the hold after that instant, and SAI_NS the fade-out.
     */
    static final long CONTA_NS = 200_000_000L;
    static final long POP_NS = 260_000_000L;
    static final long TREMOR_NS = 220_000_000L;
    static final long ENTRA_NS = 160_000_000L;
    static final long FECHA_NS = 900_000_000L;
    static final long FECHA_FORTE_NS = 380_000_000L;
    static final long SELO_NS = 1_250_000_000L;
    static final long SAI_NS = 450_000_000L;
    /**
     * Caps how many targets are drawn per frame; the map itself may hold up to 16.
     */
    static final int MAX_ALVOS = 4;

    private DanoDivinoTela() {}

    /** Acumulador e estado de desenho por entidade. */
    static final class Alvo {
        /**
         * mostN/mostD are the values currently shown, and deN/deD are where the running count-up
         * started from.
         */
        final DanoDivinoSoma soma = new DanoDivinoSoma();
        BigDecimal mostN = BigDecimal.ZERO, mostD = BigDecimal.ZERO;
        BigDecimal deN = BigDecimal.ZERO, deD = BigDecimal.ZERO;
        /**
         * Start of the entry slide and fade; reset whenever the sum's golpe call returns true.
         */
        long desde;
        long golpeEm;
        /**
         * Time of the last strong hit; MIN_VALUE means there was none. When it equals golpeEm, the
         * last hit was strong.
         */
        long forteEm = Long.MIN_VALUE;
        /**
         * Screen position in GUI pixels; NaN until posicionar first places the target.
         */
        float x = Float.NaN, y = Float.NaN;
        long visto = Long.MIN_VALUE;
        /**
         * Derived from the hit time and used only to offset the shake phases.
         */
        int semente;
    }

    /**
     * Insertion order lets doServidor evict the oldest-inserted target when the map is full.
     */
    private static final Map<Integer, Alvo> ALVOS = new LinkedHashMap<>();
    private static final DanoDivinoSoma COMBO = new DanoDivinoSoma();
    /**
     * comboMostrado is the combo value on screen, and comboDe is where its count-up starts.
     */
    private static BigDecimal comboMostrado = BigDecimal.ZERO;
    private static BigDecimal comboDe = BigDecimal.ZERO;
    /**
     * Zero means no frame has been drawn yet, so the first dt falls back to 16 ms.
     */
    private static long ultimoQuadro;
    private static final Matrix4f PROJ = new Matrix4f();
    private static final Matrix4f VISTA = new Matrix4f();
    /**
     * Camera world position from the last capture; temCamera stays false until camera has run
     * once.
     */
    private static Vec3 cam = Vec3.f_82478_;
    private static boolean temCamera;

    /** Registra um golpe vindo do servidor: soma a fatia normal e a divina no alvo e no combo. */
    public static void doServidor(String id, String normalTexto, String divinoTexto, boolean forte) {
        // Negative, blank or unparsable texts become zero via numero.
        BigDecimal normal = numero(normalTexto);
        BigDecimal divino = numero(divinoTexto);
        // A hit with no divine part is ignored entirely, even if its normal part is positive.
        if (divino.signum() <= 0) return;

        int chave;
        // A null or non-numeric id throws a RuntimeException here and the hit is dropped.
        try {
            chave = Integer.parseInt(id.trim());
        } catch (RuntimeException erro) {
            return;
        }

        long agora = System.nanoTime();
        Alvo alvo = ALVOS.get(chave);
        // A target that has reached phase 2 or later is discarded, so the new hit starts a fresh
        // entry animation.
        if (alvo != null && fase(alvo, agora) >= 2) {
            ALVOS.remove(chave);
            alvo = null;
        }
        if (alvo == null) {
            // Keeps at most 16 targets by removing the first key in insertion order.
            if (ALVOS.size() >= 16) {
                ALVOS.remove(ALVOS.keySet().iterator().next());
            }
            alvo = new Alvo();
            ALVOS.put(chave, alvo);
        }

        // The count-up continues from the value on screen, so a new hit rolls on without jumping
        // back.
        alvo.deN = alvo.mostN;
        alvo.deD = alvo.mostD;
        if (alvo.soma.golpe(normal, divino, forte, agora)) {
            alvo.desde = agora;
            alvo.deN = BigDecimal.ZERO;
            alvo.deD = BigDecimal.ZERO;
        }
        alvo.golpeEm = agora;
        if (forte) alvo.forteEm = agora;
        // Time shifted right by 10 bits, so the shake phase differs between hits.
        alvo.semente = (int) (agora >>> 10);

        // COMBO only gets the divine part; normal is passed as zero.
        comboDe = comboMostrado;
        if (COMBO.golpe(BigDecimal.ZERO, divino, forte, agora)) {
            comboDe = BigDecimal.ZERO;
        }
    }

    /**
     * Clamps to zero or more. For example, " 12.5 " gives 12.5, "-5" gives 0 and "abc" gives 0.
     */
    static BigDecimal numero(String texto) {
        try {
            return texto == null || texto.isBlank() ? BigDecimal.ZERO : new BigDecimal(texto.trim()).max(BigDecimal.ZERO);
        } catch (NumberFormatException erro) {
            return BigDecimal.ZERO;
        }
    }

    @SubscribeEvent
    public static void sair(ClientPlayerNetworkEvent.LoggingOut evento) {
        // Drops every target and the combo total so nothing from the old session is drawn.
        ALVOS.clear();
        COMBO.limpar();
        comboMostrado = BigDecimal.ZERO;
    }

    @SubscribeEvent
    public static void camera(RenderLevelStageEvent event) {
        // Runs once per frame at one stage only. With no targets it keeps the last matrices.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ALVOS.isEmpty()) {
            return;
        }
        // Copied into static matrices because projetar runs later, during the GUI render event.
        PROJ.set(event.getProjectionMatrix());
        VISTA.set(event.getPoseStack().m_85850_().m_252922_());
        cam = event.getCamera().m_90583_();
        temCamera = true;
    }

    private static int fase(Alvo alvo, long agora) {
        // Passes whether the last hit was strong, since the phase timing depends on it.
        return DanoDivinoSoma.fase(alvo.soma.ultimo(), alvo.forteEm == alvo.golpeEm, agora);
    }

    private static long fecha(Alvo alvo) {
        // Closing instant: ultimo() plus 0.38 s after a strong last hit, or 0.9 s otherwise.
        return alvo.soma.ultimo() + (alvo.forteEm == alvo.golpeEm ? FECHA_FORTE_NS : FECHA_NS);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void desenhar(RenderGuiEvent.Post post) {
        Minecraft mc = Minecraft.m_91087_();
        if (ALVOS.isEmpty() && COMBO.golpes() == 0) return;
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_) return;

        long agora = System.nanoTime();
        // Milliseconds since the previous frame, capped at 100 so a stall cannot make the
        // smoothing snap. A 33 ms frame gives dt = 33.
        float dt = ultimoQuadro == 0L ? 16f : Math.min(100f, (agora - ultimoQuadro) / 1_000_000f);
        ultimoQuadro = agora;
        boolean reduzido = reduzido();

        GuiGraphics g = post.getGuiGraphics();
        Font fonte = mc.f_91062_;
        int largura = mc.m_91268_().m_85445_();
        int altura = mc.m_91268_().m_85446_();

        List<Alvo> vivos = new ArrayList<>();
        for (Iterator<Map.Entry<Integer, Alvo>> it = ALVOS.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Alvo> e = it.next();
            Alvo alvo = e.getValue();
            // Targets in phase 3 are removed before any positioning or drawing.
            if (fase(alvo, agora) >= 3) {
                it.remove();
                continue;
            }
            // The entity lookup may yield null; posicionar then keeps the last position or seeds a
            // fallback.
            posicionar(mc, alvo, mc.f_91073_.m_6815_(e.getKey()), post.getPartialTick(), largura, altura, dt, reduzido);
            if (!Float.isNaN(alvo.x)) vivos.add(alvo);
        }
        // Newest hit first, so the cut to MAX_ALVOS keeps the most recent targets.
        vivos.sort((a, b) -> Long.compare(b.golpeEm, a.golpeEm));
        if (vivos.size() > MAX_ALVOS) vivos = vivos.subList(0, MAX_ALVOS);

        // Empurra para baixo os números que se sobrepõem a outros já desenhados.
        List<float[]> reservas = new ArrayList<>();
        // Walks from the oldest kept target to the newest. A later number whose box (90 wide, 30
        // tall) overlaps an earlier reserved spot is moved 30 px below it. Two targets at the same
        // point end up 30 px apart.
        for (int i = vivos.size() - 1; i >= 0; i--) {
            Alvo alvo = vivos.get(i);
            float y = alvo.y;
            for (float[] reserva : reservas) {
                if (Math.abs(reserva[0] - alvo.x) < 90 && Math.abs(reserva[1] - y) < 30) {
                    y = reserva[1] + 30;
                }
            }
            reservas.add(new float[]{alvo.x, y});
            // The final y is clamped so the two-line block stays at least 40 px above the bottom.
            alvo(g, fonte, alvo, alvo.x, Math.min(altura - 40, y), agora, reduzido);
        }
        combo(g, fonte, agora, reduzido);
    }

    private static void posicionar(Minecraft mc, Alvo alvo, Entity entidade, float parcial, int largura, int altura, float dt, boolean reduzido) {
        float[] projetado = null;
        if (entidade != null && temCamera) {
            // Projects a point above the entity's interpolated position, offset by 0.8 times the
            // value of m_20206_.
            projetado = projetar(entidade.m_20318_(parcial).m_82520_(0, entidade.m_20206_() * 0.80, 0), largura, altura);
        }
        if (projetado == null) {
            // Off-screen or unresolved targets keep their last position; a new one starts at 62%
            // across and 42% down.
            if (Float.isNaN(alvo.x)) {
                alvo.x = largura * 0.62f;
                alvo.y = altura * 0.42f;
            }
            return;
        }
        // Places the text 22 px right of and 6 px above the projected point, kept within screen
        // margins.
        float tx = Math.max(60, Math.min(largura - 90, projetado[0] + 22));
        float ty = Math.max(24, Math.min(altura - 60, projetado[1] - 6));
        if (Float.isNaN(alvo.x) || reduzido) {
            alvo.x = tx;
            alvo.y = ty;
        } else {
            // Frame-rate independent easing: k = 1 - exp(-dt/70). At dt = 16, k is about 0.20, so
            // a fifth of the gap closes per frame. Reduced motion snaps straight to the target.
            float k = 1f - (float) Math.exp(-dt / 70f);
            alvo.x += (tx - alvo.x) * k;
            alvo.y += (ty - alvo.y) * k;
        }
    }

    static float[] projetar(Vec3 alvo, int largura, int altura) {
        // Uses coordinates relative to the camera, so float precision holds at large world
        // coordinates.
        Vector4f v = new Vector4f((float) (alvo.f_82479_ - cam.f_82479_),
                (float) (alvo.f_82480_ - cam.f_82480_),
                (float) (alvo.f_82481_ - cam.f_82481_), 1f);
        VISTA.transform(v);
        PROJ.transform(v);
        // A w at or below 0.05 means the point is behind or too near the camera.
        if (v.w <= 0.05f) return null;
        float ncx = v.x / v.w;
        float ncy = v.y / v.w;
        // Allows a 20% margin past the clip edges before giving up.
        if (Math.abs(ncx) > 1.2f || Math.abs(ncy) > 1.2f) return null;
        // Maps NDC to pixels with y flipped: ncx = 0 gives the centre, and ncy = 1 gives the top
        // row.
        return new float[]{(ncx * 0.5f + 0.5f) * largura, (0.5f - ncy * 0.5f) * altura};
    }

    private static void alvo(GuiGraphics g, Font fonte, Alvo a, float x, float y, long agora, boolean reduzido) {
        int fase = fase(a, agora);
        long fecha = fecha(a);
        float opacidade;
        if (fase < 2) {
            opacidade = 1f;
        } else {
            // From phase 2, fades over SAI_NS, starting SELO_NS after the closing instant.
            opacidade = 1f - suave((agora - fecha - SELO_NS) / (float) SAI_NS);
        }
        float movimento = reduzido ? 1f : suave((agora - a.desde) / (float) ENTRA_NS);
        // The entry fade starts at 0.2 and reaches full at about 53% of ENTRA_NS, about 85 ms.
        opacidade *= Math.min(1f, (agora - a.desde) / (float) ENTRA_NS * 1.5f + 0.2f);
        if (opacidade <= 0.02f) return;

        // Count-up from deN/deD to the sums over CONTA_NS since the last hit. It also writes
        // mostN/mostD, which doServidor reads.
        float rolagem = suave((agora - a.golpeEm) / (float) CONTA_NS);
        a.mostN = lerp(a.deN, a.soma.normal(), rolagem);
        a.mostD = lerp(a.deD, a.soma.divino(), rolagem);

        // Pill growth factor: 0 in phase 0, then easing out over TREMOR_NS from the closing
        // instant.
        float entra = fase == 0 ? 0f : (reduzido ? 1f : saiCurva((agora - fecha) / (float) TREMOR_NS));
        long desdeForte = agora - a.forteEm;
        // A strong hit in the last 0.9 s enlarges the number and boosts the glow and shake.
        boolean grande = a.forteEm != Long.MIN_VALUE && desdeForte < 900_000_000L;
        // Glow decays as exp(-2.6 t), with t in POP_NS units, from a peak of 0.5 (strong) or 0.3.
        // At t = 1 it is about 0.022 for a normal hit.
        float brilho = reduzido ? 0f
                : (float) Math.exp(-Math.max(0f, (agora - a.golpeEm) / (float) POP_NS) * 2.6f)
                * (grande ? 0.5f : 0.3f);
        if (!reduzido && fase == 1) {
            // Extra flash in phase 1 that decays from 0.35, measured from the closing instant.
            brilho += (float) Math.exp(-Math.max(0f, (agora - fecha) / 1_000_000_000f) * 5f) * 0.35f;
        }

        // Slides in from 8 px to the left as movimento goes from 0 to 1.
        float ex = x - (1f - movimento) * 8f;
        String normal = formatar(a.mostN);
        float ns = 1f + 0.15f * entra;
        texto(g, fonte, normal, ex, y, ns, cor(0xE4EDF3, opacidade * (0.82f + 0.18f * entra)), true);

        String rotulo = rotulo();
        String divino = "+" + formatar(a.mostD);
        // The divine scale goes from 1.45 to 2.2 as the pill appears, plus 0.15 after a strong
        // hit, and then is multiplied by the glow.
        float dfa = 1.45f + 0.75f * entra + (grande ? 0.15f : 0f);
        float escala = dfa * (1f + brilho);
        float dy = y + 9f * ns + 2f;
        float tx = 0, ty = 0;
        long tr = agora - a.golpeEm;
        // Shake only in phase 0: amplitude falls linearly from 1 px (1.5 strong) to 0 over
        // TREMOR_NS. The seed offsets keep targets out of step.
        if (!reduzido && tr < TREMOR_NS && fase == 0) {
            float amp = (1f - tr / (float) TREMOR_NS) * (grande ? 1.5f : 1f);
            tx = (float) Math.sin(tr / 9_000_000.0 + a.semente % 7) * amp;
            ty = (float) Math.cos(tr / 11_000_000.0 + a.semente % 5) * amp * 0.6f;
        }

        float larguraDivino = fonte.m_92895_(divino) * escala;
        float larguraRotulo = fonte.m_92895_(rotulo) * (0.75f + 0.15f * entra);
        float px = ex + tx;
        // Pill behind the divine number and label: a dark fill, a bright top edge and a dimmer
        // bottom edge.
        if (entra > 0.01f) {
            int x1 = (int) (px - 5), y1 = (int) (dy + ty - 4);
            int x2 = (int) (px + larguraDivino + larguraRotulo + 10), y2 = (int) (dy + ty + 9f * escala + 3);
            g.m_280509_(x1, y1, x2, y2, cor(0x120C02, opacidade * entra * 0.62f));
            g.m_280509_(x1, y1, x2, y1 + 1, cor(0xFFC83D, opacidade * entra * 0.85f));
            g.m_280509_(x1, y2 - 1, x2, y2, cor(0xFFB000, opacidade * entra * 0.5f));
            if (!reduzido) {
                // A highlight sweeps across over 0.7 s after closing. cx runs from 8 px left of x1
                // to 8 px past x2 and is clipped to the pill.
                float sh = (agora - fecha) / 700_000_000f;
                if (sh > 0f && sh < 1f) {
                    int cx = (int) (x1 + (x2 - x1 + 16) * sh) - 8;
                    g.m_280509_(Math.max(x1, cx), y1 + 1, Math.min(x2, cx + 6), y2 - 1, cor(0xFFFFFF, opacidade * 0.16f * (1f - sh)));
                }
            }
        }

        float halo = (0.20f + brilho * 0.9f + entra * 0.25f) * opacidade;
        // Eight faint copies at 45-degree steps, 1.2 px out, form the halo.
        for (int i = 0; i < 8; i++) {
            double ang = i * Math.PI / 4.0;
            texto(g, fonte, divino, px + (float) Math.cos(ang) * 1.2f, dy + ty + (float) Math.sin(ang) * 1.2f, escala, cor(0xFFB000, halo * 0.5f), false);
        }
        texto(g, fonte, divino, px, dy + ty, escala, cor(0xFFC83D, opacidade), true);
        g.m_280588_((int) px - 2, (int) (dy + ty) - 2, (int) (px + larguraDivino) + 2, (int) (dy + ty + 4.2f * escala));
        // White overlay whose alpha is 0.5 at rest and reaches full when the glow is 0.5 or more.
        texto(g, fonte, divino, px, dy + ty, escala, cor(0xFFFFFF, opacidade * Math.min(1f, 0.5f + brilho)), false);
        g.m_280618_();
        // The label scale grows with entra. The y offset lines its bottom up with the bottom of
        // the scaled number.
        texto(g, fonte, rotulo, px + larguraDivino + 4f, dy + ty + 9f * escala - 8f * (0.75f + 0.15f * entra) - 1f, 0.75f + 0.15f * entra, cor(0xFFC83D, opacidade * 0.95f), true);
    }

    private static void combo(GuiGraphics g, Font fonte, long agora, boolean reduzido) {
        if (COMBO.golpes() == 0) return;
        // The combo stays visible for 3.35 s after its last hit, fades for SAI_NS, and is cleared
        // 0.45 s after that.
        long fecha = COMBO.ultimo() + 3_000_000_000L + 350_000_000L;
        if (agora > fecha + 450_000_000L) {
            COMBO.limpar();
            comboMostrado = BigDecimal.ZERO;
            return;
        }
        UiRect caixa = CaixaDoCombo.agora();
        // With no combo box found, nothing is drawn, but the total keeps counting.
        if (caixa == null) return;

        float opacidade = agora <= fecha ? 1f : 1f - suave((agora - fecha) / (float) SAI_NS);
        float rolagem = suave((agora - COMBO.ultimoDivino()) / (float) CONTA_NS);
        comboMostrado = lerp(comboDe, COMBO.divino(), rolagem);
        float brilho = reduzido ? 0f : (float) Math.exp(-Math.max(0f, (agora - COMBO.ultimoDivino()) / (float) (TREMOR_NS + 40_000_000L)) * 2.6f) * 0.25f;
        String rotulo = rotulo();
        String texto = "+" + formatar(comboMostrado);
        float escala = 1f * (1f + brilho);
        float divinoF = 0.7f;
        float larguraDivino = fonte.m_92895_(texto) * escala;
        float larguraRotulo = fonte.m_92895_(rotulo) * divinoF;
        // Right-aligned 4 px inside the box's right edge and 3 px below it. The label sits to the
        // left of the number.
        float rx = caixa.x() + caixa.width() - 4, ry = caixa.y() + caixa.height() + 3;
        // Soft 1 px offset copy whose strength follows the glow.
        texto(g, fonte, texto, rx - larguraDivino + 1f, ry + 1f, escala, cor(0xFFB000, opacidade * (0.25f + brilho)), false);
        texto(g, fonte, texto, rx - larguraDivino, ry, escala, cor(0xFFC83D, opacidade), true);
        texto(g, fonte, rotulo, rx - larguraDivino - larguraRotulo - 4, ry + 9f * escala - 8f * divinoF - 1f, divinoF, cor(0xFFC83D, opacidade * 0.9f), true);
    }

    private static void texto(GuiGraphics g, Font fonte, String texto, float x, float y, float escala, int cor, boolean sombra) {
        // Skips text whose alpha is below 6 of 255, which is effectively invisible.
        if ((cor >>> 24) < 6) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        g.m_280168_().m_85841_(escala, escala, 1f);
        g.m_280614_(fonte, Component.m_237113_(texto).m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font())), 0, 0, cor, sombra);
        g.m_280168_().m_85849_();
    }

    static String formatar(BigDecimal valor) {
        try {
            return ChampionsNumberFormatApi.numFormat(valor);
        } catch (RuntimeException erro) {
            // Fallback plain form: 1500.00 becomes "1500".
            return valor.stripTrailingZeros().toPlainString();
        }
    }

    static String rotulo() {
        return I18n.m_118936_(CHAVE_ROTULO) ? I18n.m_118938_(CHAVE_ROTULO) : "DIVINO";
    }

    static BigDecimal lerp(BigDecimal de, BigDecimal para, float t) {
        // Never counts down. When de >= para, the target comes back at once. For example, de =
        // 100, para = 200 and t = 0.25 gives 125.
        if (t >= 1f || de.compareTo(para) >= 0) return para;
        return de.add(para.subtract(de).multiply(BigDecimal.valueOf(t)));
    }

    /**
     * Smoothstep on t clamped to [0,1]: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    static float suave(float t) {
        float c = Math.max(0f, Math.min(1f, t));
        return c * c * (3f - 2f * c);
    }

    /**
     * Cubic ease-out: 0.5 gives 0.875.
     */
    static float saiCurva(float t) {
        float c = Math.max(0f, Math.min(1f, t));
        float inv = 1f - c;
        return 1f - inv * inv * inv;
    }

    /**
     * Packs alpha into the top byte after clamping: 0.5 gives 127 (0x7F).
     */
    static int cor(int rgb, float alfa) {
        return ((int) (Math.max(0f, Math.min(1f, alfa)) * 255f) << 24) | (rgb & 0xFFFFFF);
    }

    private static boolean reduzido() {
        try {
            return ConfigManager.getUserConfig().isChampionsReducedMotion();
        } catch (RuntimeException | LinkageError erro) {
            return false;
        }
    }

    /**
     * Lê por reflexão a caixa do UiComboHud registrado no HudManager. Se o campo não puder ser lido,
     * desiste de vez e passa a devolver null.
     */
    static final class CaixaDoCombo {
        /**
         * Field handle cached after the first successful lookup.
         */
        private static Field camadas;
        /**
         * Once set, it stays set for the rest of the session, so reflection is never retried.
         */
        private static boolean desistiu;

        /**
         * Returns the bounds of the first registered combo HUD with positive width and height.
         * With none found it returns null without giving up.
         */
        static UiRect agora() {
            if (desistiu) return null;
            try {
                if (camadas == null) {
                    camadas = HudManager.class.getDeclaredField("LAYERS");
                    camadas.setAccessible(true);
                }
                Object mapa = camadas.get(null);
                // A value that is not a Map is treated as a permanent failure.
                if (!(mapa instanceof Map<?, ?> map)) {
                    desistiu = true;
                    return null;
                }
                for (Object valor : map.values()) {
                    if (!(valor instanceof HudLayer layer) || !(layer.root() instanceof UiComboHud)) continue;
                    UiRect caixa = ((UiComboHud) layer.root()).bounds();
                    if (caixa != null && caixa.width() > 0 && caixa.height() > 0) {
                        return caixa;
                    }
                }
                return null;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError erro) {
                desistiu = true;
                return null;
            }
        }
    }
}
