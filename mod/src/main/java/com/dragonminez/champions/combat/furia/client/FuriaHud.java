package com.dragonminez.champions.combat.furia.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.FusionClient;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A Fúria no HUD: uma barra com rótulo que mostra a carga, a fúria ativa com seu relógio
 * regressivo, a quebra, a recarga e o lampejo do rompimento. Some quando não há o que mostrar.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FuriaHud {

    public static final String AREA = "furia_hud";
    public static final int PRIORIDADE = 84;
    static final int PAD = 5;
    static final int GAP = 5;
    static final int BAR_W = 62;
    static final int BAR_H = 5;
    static final int ALTURA = 15;
    static final int BASE = 76;
    static final int DESLIZE = 3; // px de subida ao acender/apagar
    static final float INCLINA = 1.5F; // chanfro como o resto da casca

    static final int TINTA = 0x0B0608;
    static final int BRASA_ESCURA = 0x8E2412;
    static final int BRASA = 0xFF5A2A;
    static final int QUENTE = 0xFFB27A;
    static final int BRANCO_QUENTE = 0xFFF2E4;
    static final int ARO = 0x05080C;
    static final int APAGADO = 0x9A8C86; // cor da recarga
    static final int QUEBRA = 0xFF6B5E;
    static final int FRIO = 0xC9A89A;
    static final int PAUSA = 0x6E4A3E;

    static final float CARIMBO = 26.0F;
    static final float LAMPEJO = 7.0F;
    static final float RASGO = 10.0F; // a fratura rápida da defesa
    static final float ECO = 9.0F;
    static final float POP = 5.0F;
    static final float TREME = 8.0F;
    static final float PRONTA = 16.0F;

    static final float ENTRA = 0.25F;
    static final float SAI = 0.08F;
    static final int FICA = 12; // ticks que a barra fica acesa depois do último motivo

    private FuriaHud() {}

    // ---- estado do cliente ----
    private static float quebrouEm = -999.0F;
    private static final Map<Integer, Float> LAMPEJOS = new HashMap<>();

    private static float alfa;
    private static float alfaAnt;
    private static int ocioso = 99;
    private static boolean tentando; // a tecla de carga presa com o relógio ainda em recarga
    private static float mostrado = -1.0F; // preenchimento suavizado
    private static float marcoAnt; // último preenchimento, para a faísca ao cruzar 25/50/75
    private static long ultimoQuadro;
    /**
     * Starting far in the past means no mark sparks on the first frames.
     */
    private static final float[] MARCO_EM = {-999, -999, -999};
    private static boolean avisou;

    static void quebrou(float agora) {
        quebrouEm = agora;
    }

    static void lampejo(int id, float agora) {
        LAMPEJOS.put(id, agora);
        // Past 16 ids the whole map is dropped. This bounds its size but also cuts short any flash
        // still running for another id.
        if (LAMPEJOS.size() > 16) {
            LAMPEJOS.clear();
        }
    }

    static void limpar() {
        quebrouEm = -999.0F;
        LAMPEJOS.clear();
        alfaAnt = alfa = 0.0F;
        ocioso = 99;
        mostrado = -1.0F;
        ultimoQuadro = 0L;
    }

    // ---- o acendimento: há o que mostrar → sobe; vazio → desce ----

    @SubscribeEvent
    public static void aoTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // alfaAnt is copied before any early return, so the render interpolation between alfaAnt
        // and alfa stays consistent even when the player or level is missing.
        alfaAnt = alfa;
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            alfa = 0.0F;
            return;
        }
        boolean quer;
        try {
            quer = relevante(FightClock.tick());
        } catch (RuntimeException | LinkageError ignorada) {
            quer = false;
        }
        // The idle count is capped at 99 so it cannot grow without bound. The bar keeps
        // brightening for FICA (12) ticks after the last reason to show it.
        ocioso = quer ? 0 : Math.min(99, ocioso + 1);
        // ENTRA 0.25 reaches full in 4 ticks. SAI 0.08 needs 13 ticks to go from 1 to 0.
        alfa = ocioso < FICA
                ? Math.min(1.0F, alfa + ENTRA)
                : Math.max(0.0F, alfa - SAI);
    }

    private static boolean relevante(float agora) {
        tentando = false; // recalculado a cada tick
        // A recent break keeps the bar up for CARIMBO (26) units, even with no clock body.
        if (agora - quebrouEm < CARIMBO) {
            return true;
        }
        FuriaCliente.Corpo c = FuriaCliente.corpoDaHud();
        if (c == null) {
            return false; // sem relógio não há o que mostrar
        }
        switch (FuriaCliente.fase(c, agora)) {
            case CARGA:
                // A tiny leftover progress (0.004 or less) does not keep the bar up once filling
                // stops.
                return c.enchendo || c.progresso(agora) > 0.004F;
            case ROMPANTE:
            case ATIVA:
            case FIM:
                return true;
            default:
                if (c.recargaAte > agora) {
                    // logo após o fim a barra fica; depois só enquanto se tenta carregar
                    if (agora - c.fimEm < 60.0F) {
                        return true;
                    }
                    tentando = tentaCarregar();
                    return tentando;
                }
                // recarga concluída: fica enquanto houver fade a fazer
                return agora - c.recargaFimEm < PRONTA && alfa > 0.05F;
        }
    }

    /** A tecla de carga presa com o ki quase cheio (ou saldo desconhecido): há tentativa real
     *  de carregar e a barra mostra por que ainda não dá. */
    private static boolean tentaCarregar() {
        if (!KeyBinds.KI_CHARGE.m_90857_()) {
            return false;
        }
        try {
            Minecraft mc = Minecraft.m_91087_();
            Player p = mc.f_91074_;
            try {
                Player h = FusionClient.hudPlayer();
                if (h != null) {
                    p = h;
                }
            } catch (RuntimeException | LinkageError ignorada) {
                // sem fusão efetiva: o próprio player
            }
            Optional<StatsData> dados = StatsProvider.get(StatsCapability.INSTANCE, p).resolve();
            if (dados.isEmpty()) {
                return true; // sem o saldo à mão não há como negar a barra
            }
            double ki = dados.get().getResources().getCurrentEnergy();
            double max = dados.get().getMaxEnergy();
            // A maximum of zero or less counts as full. Otherwise the ki must be at least 97% of
            // the maximum, e.g. 970 of 1000.
            return max <= 0 || ki >= max * 0.97;
        } catch (RuntimeException | LinkageError ignorada) {
            return true; // na dúvida, a informação aparece
        }
    }

    // ---- o lugar na tela ----

    public static OverlayPacking.Request pedido(int w, int h, List<OverlayPacking.Request> antes) {
        // A request is made until both alfa and alfaAnt are zero, so the last fading frame still
        // has a slot.
        if (alfa <= 0.0F && alfaAnt <= 0.0F) {
            return null;
        }
        try {
            int bw = largura(Minecraft.m_91087_().f_91062_);
            int bh = ALTURA;
            int x = (w - bw) / 2;
            int fundo = h - BASE;
            // sobe acima das áreas já pedidas com que se sobreporia
            if (antes != null) {
                // At most 4 passes. Each move upward can land on another listed area, so the check
                // repeats until nothing moves.
                for (int i = 0; i < 4; i++) {
                    boolean moveu = false;
                    OverlayPacking.Box eu = new OverlayPacking.Box(x, fundo - bh, bw, bh);
                    for (OverlayPacking.Request r : antes) {
                        if (("combat_status".equals(r.id()) || "beam_clash".equals(r.id())
                                || "voo_hud".equals(r.id()))
                                && r.preferred().overlaps(eu)) {
                            // Sit 4 px above the top of the area it overlapped.
                            fundo = r.preferred().y() - 4;
                            moveu = true;
                        }
                    }
                    if (!moveu) {
                        break;
                    }
                }
            }
            // The top edge is never placed above y = 8, however far the area was pushed.
            return new OverlayPacking.Request(AREA, new OverlayPacking.Box(x, Math.max(8, fundo - bh), bw, bh),
                    PRIORIDADE);
        } catch (RuntimeException ex) {
            falhou(ex);
            return null;
        }
    }

    private static void falhou(RuntimeException ex) {
        // Only the first failure is logged. avisou is never reset here, not even by limpar.
        if (avisou) {
            return;
        }
        avisou = true;
        LogUtil.error(Env.CLIENT, "v1.1.1: the Fury gauge failed: {}", ex.toString());
    }

    // ---- o render: fundo casca, rótulo e barra ----

    /** A fonte da casca do menu. */
    private static Style estilo() {
        return Style.f_131099_.m_131150_(ChampionsMenuTheme.font());
    }

    static Component rotulo() {
        return Component.m_237115_("hud.dragonminez.furia.rotulo").m_130948_(estilo());
    }

    static Component quebrouTxt() {
        return Component.m_237115_("hud.dragonminez.furia.quebrou").m_130948_(estilo());
    }

    /** A largura do rótulo é a maior das duas formas, para a barra não mudar de tamanho. */
    static int rotuloLargura(Font font) {
        // The label slot is as wide as the wider of the two texts, so swapping to the break text
        // does not resize the panel.
        return Math.max(font.m_92852_(rotulo()), font.m_92852_(quebrouTxt()));
    }

    static int largura(Font font) {
        return PAD + rotuloLargura(font) + GAP + BAR_W + PAD;
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // && binds tighter than ||, so an open chat screen does not hide the bar.
        if (mc.f_91074_ == null || mc.f_91080_ != null && !(mc.f_91080_ instanceof ChatScreen)
                || mc.f_91066_.f_92062_) {
            return; // sem jogador, com tela aberta (exceto chat) ou com a interface oculta (F1)
        }
        float pt = event.getPartialTick();
        float a = alfaAnt + (alfa - alfaAnt) * pt;
        if (a <= 0.01F) {
            // Clearing the frame timestamp and the shown fill makes the next visible frame start
            // fresh instead of easing from a stale value.
            ultimoQuadro = 0L;
            mostrado = -1.0F;
            return;
        }
        try {
            if (TabListGate.hidesHud() || FightScreen.takingOver()
                    || ChampionsCinematicClientState.isLocalHudHidden()) {
                return;
            }
        } catch (RuntimeException | LinkageError ignorada) {
            return;
        }
        OverlayPacking.Box slot = ChampionsOverlayFrame.slot(AREA);
        if (slot == null) {
            return;
        }
        try {
            desenhar(event.getGuiGraphics(), mc, slot, a);
        } catch (RuntimeException ex) {
            falhou(ex);
        }
    }

    /** O estado do quadro em um lugar só: o resto do desenho não lê o relógio, só isto. */
    private static final class Q {
        float agora;
        float fill;
        float pulso;
        float lampejo = -1.0F;
        float rasgo = -1.0F;
        float quebraPct;
        float carimbo = -1.0F;
        float eco = -1.0F;
        float pop = -1.0F;
        float pronta = -1.0F;
        float recarga;
        float segundos;
        float quente;
        boolean enchendo;
        boolean pausa;
        boolean decai;
        boolean ativa;
        boolean finalAtiva;
        boolean cheia;
        boolean fim;
        boolean reserva;
        float fimU;
    }

    private static void desenhar(GuiGraphics g, Minecraft mc, OverlayPacking.Box slot, float a) {
        Font font = mc.f_91062_;
        float agora = FightClock.now();
        long nano = System.nanoTime();
        // The first frame after a reset uses dt = 1.0 rather than a measured gap, so smoothing
        // snaps to the target. Later gaps are capped at 0.1 s so a stall does not jump the easing.
        float dt = ultimoQuadro == 0L ? 1.0F : Math.min(0.1F, (nano - ultimoQuadro) / 1_000_000_000.0F);
        ultimoQuadro = nano;
        boolean reduzido = FuriaTraco.reduzido();
        // clarões atenuados com o traço reduzido ou com a opção de acessibilidade do jogo
        boolean semClarao = reduzido;
        try {
            semClarao |= mc.f_91066_.m_231935_().m_231551_();
        } catch (RuntimeException ignorada) {
        }
        Q q = estado(agora, dt, reduzido);
        // The size of one screen pixel in GUI units, e.g. 0.5 at GUI scale 2. Hairlines use it to
        // stay one pixel thick.
        float px = (float) (1.0 / mc.m_91268_().m_85449_());
        int W = largura(font);
        int H = ALTURA;
        int lw = rotuloLargura(font);
        float x = slot.x();
        // At a = 0 the panel sits DESLIZE (3) px lower, and it rises into place as it lights up.
        float y = slot.y() + slot.height() - H + (1.0F - a) * DESLIZE; // assenta embaixo, sobe ao acender

        // o treme da quebra: oscilação em queda, nunca com o traço reduzido
        if (q.carimbo >= 0.0F && !reduzido) {
            float u = Math.min(1.0F, (agora - quebrouEm) / TREME);
            // sin(u·5π) gives 2.5 swings over TREME (8) ticks. The amplitude falls as 2·(1-u)²,
            // e.g. 0.5 px at u = 0.5.
            x += (float) Math.sin(u * Math.PI * 5.0) * 2.0F * (1.0F - u) * (1.0F - u);
        }
        // a batida forte: no romper a casca estica e volta
        float escala = q.pop >= 0.0F && !reduzido
                ? 1.0F + 0.14F * (1.0F - q.pop) * (1.0F - q.pop) : 1.0F;
        g.m_280168_().m_85836_();
        if (escala != 1.0F) {
            // Translate, scale, translate back: the pop scales around the panel centre rather than
            // its corner.
            g.m_280168_().m_252880_(x + W / 2.0F, y + H / 2.0F, 0.0F);
            g.m_280168_().m_85841_(escala, escala, 1.0F);
            g.m_280168_().m_252880_(-(x + W / 2.0F), -(y + H / 2.0F), 0.0F);
        }
        int tint = q.carimbo >= 0.0F ? QUEBRA
                : q.recarga > 0.0F && !q.ativa ? APAGADO
                : BRASA;
        int ix = Math.round(x);
        int iy = Math.round(y);
        if (q.ativa || q.lampejo >= 0.0F) {
            float rim = q.lampejo >= 0.0F ? 0.75F * (1.0F - q.lampejo)
                    : (0.16F + 0.42F * q.pulso) * (q.finalAtiva ? 1.25F : 1.0F);
            ChampionsMenuTheme.plate(g, ix - 1, iy - 1, W + 2, H + 2, 4,
                    ChampionsMenuTheme.alpha(q.lampejo >= 0.0F ? QUENTE : BRASA,
                            Math.min(1.0F, rim) * a));
        }
        ChampionsMenuTheme.panel(g, ix, iy, W, H, tint, a);

        float tx = x + PAD;
        float ty = y + (H - 8) / 2.0F + 0.5F;
        if (q.carimbo >= 0.0F) {
            // The break text holds full strength for the first three quarters of CARIMBO, then
            // fades, but never below 0.35.
            float ca = q.carimbo < 0.75F ? 1.0F : 1.0F - (q.carimbo - 0.75F) / 0.25F;
            // o texto da quebra começa branco e passa à cor da quebra
            float branco = Math.max(0.0F, 1.0F - (agora - quebrouEm) / 3.0F);
            // & 0xFFFFFF keeps only the RGB, so the alpha passed to alpha() is the one that
            // counts.
            int cor = ChampionsMenuTheme.mix(0xFFFF6B5E, 0xFFFFFFFF, branco) & 0xFFFFFF;
            texto(g, font, quebrouTxt(), tx, ty, ChampionsMenuTheme.alpha(cor, a * Math.max(0.35F, ca)));
        } else {
            texto(g, font, rotulo(), tx, ty, ChampionsMenuTheme.alpha(corDoRotulo(q, agora), a));
        }

        float bx = x + PAD + lw + GAP;
        float by = y + (H - BAR_H) / 2.0F;
        float bw = (float) BAR_W;
        float bh = BAR_H;
        // The dashed cooldown track appears only when no break, no flash and no active fury is
        // showing. Any of those keeps the normal bar.
        if (q.recarga > 0.0F && !q.ativa && q.carimbo < 0.0F && q.lampejo < 0.0F) {
            recarga(g, font, q, bx, by, bw, bh, px, a);
        } else {
            barra(g, q, bx, by, bw, bh, px, a, semClarao, reduzido);
        }

        // The pose is popped before the echo ring, so the ring ignores the pop scale and follows
        // only the shake offset in x.
        g.m_280168_().m_85849_();

        // o eco: um anel que cresce a partir do contorno enquanto se apaga
        if (q.eco >= 0.0F && !reduzido) {
            float e = q.eco;
            float s = 1.0F + 0.32F * (1.0F - (1.0F - e) * (1.0F - e) * (1.0F - e));
            float cw = W * s;
            float ch = H * s + 6.0F * (s - 1.0F);
            float cx = x + (W - cw) / 2.0F;
            float cy = y + (H - ch) / 2.0F;
            contorno(g, cx, cy, cw, ch, Math.max(px, 1.5F * px),
                    ChampionsMenuTheme.alpha(QUENTE, 0.6F * (float) Math.pow(1.0F - e, 1.5) * a));
        }
        g.m_280262_();
    }

    private static void texto(GuiGraphics g, Font font, Component c, float x, float y, int argb) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280614_(font, c, 0, 0, argb, false);
        g.m_280168_().m_85849_();
    }

    private static int corDoRotulo(Q q, float agora) {
        if (q.lampejo >= 0.0F) {
            return ChampionsMenuTheme.mix(0xFFFFB27A, 0xFFFFF2E4, 1.0F - q.lampejo) & 0xFFFFFF;
        }
        if (q.pronta >= 0.0F) {
            return ChampionsMenuTheme.mix(0xFFFFB27A, 0xFFC9A89A, q.pronta) & 0xFFFFFF;
        }
        if (q.ativa) {
            // no finalzinho o rótulo pisca com o pulso
            float k = q.finalAtiva ? (q.pulso > 0.4F ? 0.9F : 0.25F) : 0.3F + 0.5F * q.pulso;
            return ChampionsMenuTheme.mix(0xFFFF5A2A, 0xFFFFB27A, k) & 0xFFFFFF;
        }
        if (q.fim) {
            return ChampionsMenuTheme.mix(0xFFFF5A2A, 0xFF9A8C86, q.fimU) & 0xFFFFFF;
        }
        if (q.recarga > 0.0F) {
            return APAGADO;
        }
        if (q.pausa || q.decai) {
            // calor baixando: o rótulo esfria junto com a barra
            return ChampionsMenuTheme.mix(0xFFC9A89A, PAUSA | 0xFF000000, 0.4F) & 0xFFFFFF;
        }
        return ChampionsMenuTheme.mix(0xFFC9A89A,
                0xFF000000 | (q.quente > 0 ? QUENTE : BRASA),
                q.quente > 0 ? 0.55F + 0.45F * q.pulso : 0.55F * q.fill / 0.7F) & 0xFFFFFF;
    }

    /** O quadro em um lugar só: tudo que o desenho lê, calculado de uma vez sobre o relógio. */
    private static Q estado(float agora, float dt, boolean reduzido) {
        Q q = new Q();
        q.agora = agora;
        if (agora - quebrouEm < CARIMBO) {
            q.carimbo = (agora - quebrouEm) / CARIMBO;
        }

        FuriaCliente.Corpo c = FuriaCliente.corpoDaHud();
        if (c == null) {
            mostrado = -1.0F;
            return q;
        }
        FuriaCliente.Fase f = FuriaCliente.fase(c, agora);
        float alvo = 0.0F;
        switch (f) {
            case CARGA:
                alvo = c.progresso(agora);
                q.enchendo = c.enchendo;
                // modoDono -1 is the decaying mode (the same value as DECAINDO). Any other owner
                // mode while not filling counts as a pause.
                q.pausa = !c.enchendo && c.modoDono != -1;
                q.decai = !c.enchendo && c.modoDono == -1;
                break;
            case ROMPANTE:
                alvo = 1.0F;
                q.cheia = true;
                break;
            case ATIVA:
                q.ativa = true;
                q.reserva = c.reserva;
                alvo = c.reserva ? 1.0F
                        : Math.max(0.0F, Math.min(1.0F, (c.ativaAte - agora) / Math.max(1.0F, c.ativaDur)));
                // The final stretch is the last 60 units of a non-reserve fury.
                q.finalAtiva = !c.reserva && c.ativaAte - agora < 60.0F;
                break;
            case FIM:
                q.fim = true;
                q.fimU = Math.min(1.0F, (agora - c.fimEm()) / 24.0F);
                break;
            default:
                break;
        }
        // o preenchimento exibido: salta no romper e na fúria ativa; senão segue o alvo
        // suavizado e, enquanto enche, nunca recua
        if (mostrado < 0.0F || f == FuriaCliente.Fase.ROMPANTE || q.ativa) {
            mostrado = alvo;
        } else {
            // Exponential smoothing that does not depend on frame rate. At 60 fps, dt ≈ 0.0167 and
            // k = 1 - e^(-0.367) ≈ 0.31. With dt = 1.0 (the first frame after a reset) k is
            // essentially 1, so the bar snaps.
            float k = 1.0F - (float) Math.exp(-22.0F * dt);
            float m = mostrado + (alvo - mostrado) * k;
            // While filling the shown value only moves forward, so a small dip in the target never
            // pulls the bar back.
            mostrado = q.enchendo ? Math.max(mostrado, m) : m;
        }
        q.fill = Math.max(0.0F, Math.min(1.0F, mostrado));
        // 25/50/75: a barra estala ao cruzar
        if (q.enchendo) {
            for (int i = 0; i < 3; i++) {
                float n = (i + 1) * 0.25F;
                // Crossing is detected against the previous frame's fill. Because marcoAnt drops
                // to 0 whenever filling stops, resuming a fill at, say, 0.6 re-sparks the 25% and
                // 50% marks on the next frame.
                if (marcoAnt < n && q.fill >= n) {
                    MARCO_EM[i] = agora;
                }
            }
        }
        // Only a filling bar carries its fill into the next frame; every other state resets the
        // reference to 0.
        marcoAnt = q.enchendo ? q.fill : 0.0F;
        q.quente = f == FuriaCliente.Fase.CARGA && q.fill >= 0.7F
                ? Math.min(1.0F, (q.fill - 0.7F) / 0.3F) : 0.0F;

        // o pulso: batida dupla do coração do corpo
        float tom = Math.max(0.5F, c.batidaTom());
        float lub = agora - (c.batidaEm() + 1.0F / tom);
        float dub = agora - (c.batidaEm() + 11.0F / tom);
        q.pulso = Math.max(FuriaTraco.envelope(lub), 0.55F * FuriaTraco.envelope(dub));
        if (reduzido) {
            q.pulso *= 0.5F;
        }

        Float lp = LAMPEJOS.get(FuriaCliente.hudId());
        if (lp != null && agora - lp < LAMPEJO) {
            q.lampejo = (agora - lp) / LAMPEJO;
        }
        if (lp != null && agora - lp < POP) {
            q.pop = (agora - lp) / POP;
        }
        if (lp != null) {
            // The echo starts 3 units after the flash and runs for ECO (9) units.
            float e = agora - lp - 3.0F;
            if (e >= 0.0F && e < ECO) {
                q.eco = e / ECO;
            }
        }

        float ur = agora - c.quebraEm();
        if (ur >= 0.0F && ur < RASGO) {
            q.rasgo = ur / RASGO;
            q.quebraPct = c.quebraPct;
        }
        if (c.recargaAte > agora) {
            // recarga runs from 1 at the start of the cooldown to 0 at its end. The divisor is at
            // least 1.
            q.recarga = Math.min(1.0F, (c.recargaAte - agora) / Math.max(1.0F, c.recargaTotal));
            // Seconds are rounded up, so 25 units left shows "2s" and the label never reads 0s
            // while the cooldown is still running.
            q.segundos = (float) Math.ceil((c.recargaAte - agora) / 20.0F);
        }
        // recarga concluída: um instante de aviso no rótulo
        float up = agora - c.recargaFimEm;
        if (up >= 0.0F && up < PRONTA) {
            q.pronta = up / PRONTA;
        }
        return q;
    }

    /** Modo do dono quando a carga está decaindo. */
    static final class FuriaRedeModo {
        static final int DECAINDO = -1;
    }

    // ---- a barra: trilho, preenchimento, marcos, rasgo ----

    private static void barra(GuiGraphics g, Q q, float bx, float by, float bw, float bh,
                              float px, float a, boolean semClarao, boolean reduzido) {
        // moldura de um pixel e o trilho vazio
        paralelo(g, bx - px, by - px, bw + 2.0F * px, bh + 2.0F * px, INCLINA,
                ChampionsMenuTheme.alpha(ARO, 0.7F * a), ChampionsMenuTheme.alpha(ARO, 0.7F * a));
        paralelo(g, bx, by, bw, bh, INCLINA,
                ChampionsMenuTheme.alpha(TINTA, 0.95F * a), ChampionsMenuTheme.alpha(TINTA, 0.95F * a));

        // o tempo da textura, mais lento com o traço reduzido
        float t = (q.agora / 20.0F) * (reduzido ? 0.5F : 1.0F);

        if (q.rasgo >= 0.0F) {
            // a fratura da defesa: o corte recua da posição da quebra até o início, com dentes
            float u = q.rasgo;
            // Ease-out: the cut recedes fast at first, then slows.
            float e = 1.0F - (1.0F - u) * (1.0F - u);
            float frac = q.quebraPct * (1.0F - e);
            // One row per screen pixel of bar height, e.g. BAR_H 5 at px 0.5 gives 10 rows.
            int rows = Math.max(1, Math.round(bh / px));
            int cor = ChampionsMenuTheme.mix(0xFFFF5A2A, 0xFF7A1A10, Math.min(1.0F, u * 1.6F)) & 0xFFFFFF;
            for (int r = 0; r < rows; r++) { // um retângulo por linha: a fratura tem dentes
                float y0 = by + r * px;
                float y1 = Math.min(by + bh, y0 + px);
                float dente = (FuriaCasca.h31(r * 3.1F, 7.7F, 1.3F) - 0.5F) * 3.0F * Math.min(1.0F, u * 3.0F);
                // The offset follows the parallelogram's slant, INCLINA at the top row and near 0
                // at the bottom, so the teeth stay inside the bar's shape.
                float sl = INCLINA * (1.0F - (r + 0.5F) / rows); // o mesmo chanfro da barra
                float x1 = bx + sl + Math.max(0.0F, bw * frac + dente - sl);
                if (x1 > bx + sl) {
                    FightScreen.rect(g, bx + sl, y0, Math.min(bx + bw, x1), y1,
                            ChampionsMenuTheme.alpha(cor, (float) Math.pow(1.0F - u, 0.7) * a));
                }
            }
            // centelhas que caem do trecho quebrado
            for (int i = 0; i < 5; i++) {
                float gx = bx + bw * q.quebraPct * FuriaCasca.h31(i, 2.3F, 9.1F);
                float cai = u * u * (6.0F + 6.0F * FuriaCasca.h31(i, 7.7F, 1.1F));
                FightScreen.rect(g, gx, by + bh + cai - px, gx + px, by + bh + cai + px,
                        ChampionsMenuTheme.alpha(0xB0301A, (1.0F - u) * a));
            }
            // While the defence fracture plays, the normal fill, marks and flash are not drawn.
            return;
        }

        float f = q.fill;
        boolean ativo = q.ativa || q.cheia;
        boolean frio = q.pausa || q.decai || q.fim;

        if (f > 0.002F) {
            float fw = bw * f;
            int esq = ativo ? BRASA : BRASA_ESCURA;
            int dir = ativo ? QUENTE : BRASA;
            if (frio) {
                esq = ChampionsMenuTheme.mix(0xFF000000 | esq, 0xFF000000 | PAUSA, 0.55F) & 0xFFFFFF;
                dir = ChampionsMenuTheme.mix(0xFF000000 | dir, 0xFF000000 | PAUSA, 0.55F) & 0xFFFFFF;
            }
            // o finalzinho da fúria ativa pisca com o pulso
            float fa = q.finalAtiva ? 0.55F + 0.45F * q.pulso : 1.0F;
            if (q.fim) {
                fa *= 1.0F - q.fimU;
            }
            paraleloAte(g, bx, by, bw, bh, fw, ChampionsMenuTheme.alpha(esq, fa * a), ChampionsMenuTheme.alpha(dir, fa * a));

            // brilho em colunas ao longo do topo do preenchimento, no calor da carga ou na fúria ativa
            if (q.quente > 0.0F || ativo) {
                float k = ativo ? 0.55F : 0.35F + 0.4F * q.quente;
                for (float xx = bx + INCLINA; xx < bx + fw - 0.5F; xx += 2.0F) {
                    float br = FuriaCasca.ruido(xx * 0.37F, t * (ativo ? 2.2F : 1.6F), 5.5F);
                    br = 0.25F + 0.75F * br * br; // contraste de valor
                    FightScreen.rect(g, xx, by, Math.min(bx + fw - 0.5F, xx + 2.0F), by + px,
                            ChampionsMenuTheme.alpha(QUENTE, k * br * fa * a));
                }
            }
            if (ativo && !reduzido) {
                // dois reflexos correndo pela barra, defasados de meio ciclo
                for (int k = 0; k < 2; k++) {
                    // The two reflections are half a cycle apart. As u grows each one moves from
                    // the fill's tip toward its start.
                    float u = (t * 0.45F + k * 0.5F) % 1.0F;
                    float cx = bx + fw * (1.0F - u);
                    float w2 = 3.0F;
                    FightScreen.quad(g,
                            cx - w2, by + bh, ChampionsMenuTheme.alpha(QUENTE, 0.0F),
                            cx - w2 + INCLINA, by, ChampionsMenuTheme.alpha(QUENTE, 0.0F),
                            cx + INCLINA, by, ChampionsMenuTheme.alpha(BRANCO_QUENTE, 0.28F * fa * a),
                            cx, by + bh, ChampionsMenuTheme.alpha(BRANCO_QUENTE, 0.28F * fa * a));
                }
            }
            // a cabeça da chama: uma linha inclinada na ponta do preenchimento
            float fx = bx + fw;
            // The flame head is hidden while cooling and once the fill is practically full
            // (0.999).
            if (!frio && f < 0.999F) {
                float pa = (q.enchendo ? 0.6F + 0.4F * q.pulso : 0.75F) * fa;
                linhaInclinada(g, fx, by, bh, px, ChampionsMenuTheme.alpha(BRANCO_QUENTE, pa * a));
                // a auréola que se dissolve à frente da cabeça
                float gl = 2.5F;
                FightScreen.quad(g,
                        fx, by + bh, ChampionsMenuTheme.alpha(BRASA, 0.38F * pa * a),
                        fx + INCLINA, by, ChampionsMenuTheme.alpha(BRASA, 0.38F * pa * a),
                        Math.min(bx + bw, fx + INCLINA + gl), by, ChampionsMenuTheme.alpha(BRASA, 0.0F),
                        Math.min(bx + bw - INCLINA, fx + gl), by + bh, ChampionsMenuTheme.alpha(BRASA, 0.0F));
            }
        }

        // 3 marcos inclinados nos quartis; faíscam ao serem cruzados durante a carga
        for (int i = 0; i < 3; i++) {
            float nx = bx + bw * (i + 1) * 0.25F;
            float faisca = q.agora - MARCO_EM[i];
            // A mark sparks for 5 units after being crossed, and only while filling.
            if (faisca >= 0.0F && faisca < 5.0F && q.enchendo) {
                float k = 1.0F - faisca / 5.0F;
                linhaInclinada(g, nx, by - 1.5F * k, bh + 3.0F * k, Math.max(px, 1.5F * px),
                        ChampionsMenuTheme.alpha(BRANCO_QUENTE, 0.95F * k * a));
            } else {
                linhaInclinada(g, nx, by, bh, px,
                        ChampionsMenuTheme.alpha(TINTA, (f * bw > nx - bx ? 0.55F : 0.9F) * a));
            }
        }

        // o clarão do rompimento sobre a barra inteira, decaindo em quadrado
        if (q.lampejo >= 0.0F) {
            // The flash fades as (1-u)². It is cut from 0.95 to 0.3 when glare is reduced.
            float k = (1.0F - q.lampejo) * (1.0F - q.lampejo) * (semClarao ? 0.3F : 0.95F);
            paralelo(g, bx, by, bw, bh, INCLINA,
                    ChampionsMenuTheme.alpha(BRANCO_QUENTE, k * a), ChampionsMenuTheme.alpha(QUENTE, k * a));
        }
    }

    /** A recarga: trilho tracejado que enche conforme o tempo passa, com os segundos restantes. */
    private static void recarga(GuiGraphics g, Font font, Q q,
                                float bx, float by, float bw, float bh, float px, float a) {
        Component s = Component.m_237113_((int) q.segundos + "s").m_130948_(estilo());
        int sw = font.m_92852_(s);
        // The dashed track stops 4 px short of the seconds text.
        float fimTrilho = bx + bw - sw - 4.0F;
        float ym = by + bh / 2.0F - px;
        float pronto = (1.0F - q.recarga) * (fimTrilho - bx);
        for (float xx = bx; xx < fimTrilho; xx += 4.0F) {
            float x1 = Math.min(fimTrilho, xx + 2.5F);
            // A dash counts as done when its start is inside the elapsed part of the track.
            boolean cheio = xx - bx < pronto;
            FightScreen.rect(g, xx, ym, x1, ym + 2.0F * px,
                    ChampionsMenuTheme.alpha(cheio ? 0xB8644A : APAGADO, (cheio ? 0.85F : 0.4F) * a));
        }
        // "Xs" na borda direita
        texto(g, font, s, bx + bw - sw, by + bh / 2.0F - 3.5F, ChampionsMenuTheme.alpha(APAGADO, 0.9F * a));
    }

    // ---- primitivas de casca ----

    private static void paralelo(GuiGraphics g, float x, float y, float w, float h, float sl,
                                 int esq, int dir) {
        FightScreen.quad(g,
                x, y + h, esq,
                x + sl, y, esq,
                x + w, y, dir,
                x + w - sl, y + h, dir);
    }

    private static void paraleloAte(GuiGraphics g, float x, float y, float w, float h,
                                    float fw, int esq, int dir) {
        // The fill is clipped to the bar's parallelogram. Top and bottom edges stop at their own
        // ends so the slanted right side is kept.
        float topo = Math.min(x + w, x + INCLINA + Math.max(0.0F, fw));
        float pe = Math.min(x + w - INCLINA, x + Math.max(0.0F, fw));
        // A zero-width fill draws nothing.
        if (topo <= x + INCLINA && pe <= x) {
            return;
        }
        FightScreen.quad(g,
                x, y + h, esq,
                x + INCLINA, y, esq,
                topo, y, dir,
                Math.max(x, pe), y + h, dir);
    }

    /** Linha com a inclinação da barra, proporcional à altura. */
    private static void linhaInclinada(GuiGraphics g, float x, float y, float h, float w, int argb) {
        // The slant scales with height, so a line taller than the bar (a sparking mark) keeps the
        // same angle. At h = BAR_H it equals INCLINA.
        float sl = INCLINA * h / BAR_H;
        FightScreen.quad(g,
                x, y + h, argb,
                x + sl, y, argb,
                x + sl + w, y, argb,
                x + w, y + h, argb);
    }

    private static void contorno(GuiGraphics g, float x, float y, float w, float h, float t, int argb) {
        FightScreen.rect(g, x, y, x + w, y + t, argb);
        FightScreen.rect(g, x, y + h - t, x + w, y + h, argb);
        // The side strips skip the corners already covered by the top and bottom strips, so
        // translucent corners are not drawn twice.
        FightScreen.rect(g, x, y + t, x + t, y + h - t, argb);
        FightScreen.rect(g, x + w - t, y + t, x + w, y + h - t, argb);
    }

    // ---- resumo do estado em texto ----

    public static String estado() {
        FuriaCliente.Corpo c = FuriaCliente.corpoDaHud();
        float agora = FightClock.now();
        // Locale.ROOT keeps the decimal point a dot whatever the client's language.
        return String.format(Locale.ROOT,
                "furia hud alfa %.2f fase %s prog %.2f mostrado %.2f restante %.2f recarga %.2f",
                alfa,
                c == null ? "-" : FuriaCliente.fase(c, agora),
                c == null ? 0.0F : c.progresso(agora),
                mostrado,
                FuriaCliente.restante(),
                FuriaCliente.recarga());
    }

    public static float alfa() {
        return alfa;
    }
}
