package com.dragonminez.champions.artefatos.client.hud;

import com.dragonminez.champions.artefatos.ArtefatosTexto;
import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
import com.dragonminez.champions.artefatos.client.ui.ArtefatosIcones;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.GalacticInvasionHud;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.client.PlanetBossBar;
import com.dragonminez.champions.client.PlanetInvasionHud;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Revelação de uma peça recém-obtida: um cartão no alto da tela com o ícone, o nome, o
 * conjunto e a origem da peça. O destaque escala com a raridade: raios a partir de épico,
 * brilhos a partir de lendário.
 *
 * <p>Peças que chegam juntas ficam numa fila e aparecem uma de cada vez, em ordem de
 * chegada. Respeita movimento reduzido e não aparece quando outra tela, a cinemática ou a
 * luta escondem o HUD.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArtefatosRevelacao {
    /** Geometria do cartão. */
    public static final int ALTURA = 62;
    public static final int LADO = 46;
    public static final int LARGURA_MIN = 228;
    public static final int LARGURA_MAX = 320;
    public static final int PAD = 8;
    /** Tempo de vida do cartão (sozinho / com fila) e duração da saída. */
    public static final int DURACAO = 4600;
    public static final int DURACAO_FILA = 3300;
    public static final int SAIDA = 520;
    /** Teto da fila de peças pendentes. */
    private static final int MAX_FILA = 8;
    /** Cores da placa e do aro. */
    private static final int PLACA = 0x0B1520;

    private static final int ARO = 0x526975;

    private static final Deque<ArtefatosClienteEstado.PecaView> FILA = new ArrayDeque<>();

    private static ArtefatosClienteEstado.PecaView atual;
    private static float idade;
    private static long ultimoFrame;
    private static boolean somTocado;

    private ArtefatosRevelacao() {
    }

    public static void ligar() {
        ArtefatosClienteEstado.aoDrop(ArtefatosRevelacao::chegou);
    }

    public static void chegou(ArtefatosClienteEstado.PecaView p) {
        if (p == null) return;
        synchronized (FILA) {
            // Once eight pieces are pending, later arrivals are dropped, not held. Both this add
            // and the poll in render lock FILA.
            if (FILA.size() < MAX_FILA) FILA.add(p);
        }
    }

    public static ArtefatosClienteEstado.PecaView atual() {
        return atual;
    }

    public static float idade() {
        return idade;
    }

    // ---- Easing ------------------------------------------------------------

    static float ease(float k) {
        k = Mth.m_14036_(k, 0f, 1f);
        // Cubic ease-out. For example, 0.5 gives 1 - 0.5³ = 0.875.
        return 1f - (1f - k) * (1f - k) * (1f - k);
    }

    /** Abertura horizontal: a placa desdobra do centro para as bordas. */
    public static float abertura(float t) {
        return ease(t / 260f);
    }

    /** Alfa: sobe rápido, fica, some com a saída. */
    public static float alfa(float t, int duracao) {
        float in = Mth.m_14036_(t / 200f, 0f, 1f);
        // The fade starts at duracao - SAIDA. With 4600 ms that is 4080 ms, and the card is fully
        // faded by 4600.
        float out = 1f - ease((t - (duracao - SAIDA)) / (float) SAIDA);
        return Mth.m_14036_(Math.min(in, out), 0f, 1f);
    }

    /** Pop do ícone da peça: pequeno, com pouco overshoot. */
    public static float pop(float t) {
        // The icon is absent for the first 120 ms. It then appears at 1.28 times its size (cos 0 =
        // 1) and settles to 1.0 by 520 ms (cos π/2 = 0).
        if (t < 120f) return 0f;
        float k = Mth.m_14036_((t - 120f) / 400f, 0f, 1f);
        return 1f + 0.28f * (1f - ease(k)) * (float) Math.cos(k * Math.PI * 0.5d);
    }

    /** Revelação escalonada do texto, depois do ícone. */
    public static float textos(float t) {
        // Text starts at 260 ms, right as the plate finishes opening, and is complete by 580 ms.
        return ease((t - 260f) / 320f);
    }

    // ---- Layout ------------------------------------------------------------

    /**
     * Topo do cartão: abaixo das faixas centrais que cruzam a sua coluna, mantido dentro
     * da tela.
     */
    public static int topo(int h, List<OverlayPacking.Box> acima, int x, int largura) {
        // Default top is 13% of the height, at least 30 px; for example, h = 480 gives 62. Only
        // boxes that overlap horizontally push it down, to 6 px below their bottom edge.
        int y = Math.max(30, Math.round(h * 0.13f));
        for (OverlayPacking.Box b : acima) {
            if (b == null) continue;
            boolean cruza = b.x() < x + largura && x < b.x() + b.width();
            if (cruza) y = Math.max(y, b.y() + b.height() + 6);
        }
        // Keeps the card height plus 60 px free below. On very short screens the lower bound of 4
        // wins.
        return Mth.m_14045_(y, 4, Math.max(4, h - ALTURA - 60));
    }

    public static int largura(int w, int textoMax) {
        // The fixed parts add up to 78 px, so 150 px of text gives 228.
        int alvo = LADO + 12 + PAD + textoMax + PAD + 4;
        // Bounds are min(228, w-24) and min(320, w-24), with the upper never below the lower. At w
        // = 400 the width ranges over 228..320; at w = 200 it is fixed at 176.
        return Mth.m_14045_(alvo, Math.min(LARGURA_MIN, w - 24), Math.max(Math.min(LARGURA_MIN, w - 24), Math.min(LARGURA_MAX, w - 24)));
    }

    /**
     * Ordem da raridade por valor (comum .. mítico). Raridade desconhecida = comum.
     */
    static int ordem(String raridade) {
        // Prefere a ordem do catálogo; sem ele, cai no mapa fixo.
        ArtefatosClienteEstado.Catalogo cat = ArtefatosClienteEstado.catalogo();
        // Catalogue order wins, so its list must run from lowest to highest rarity for the rank 3,
        // 4 and 5 thresholds to hold. An id absent from the catalogue, or null, falls through to
        // the fixed map, giving 0 for anything unknown.
        if (cat != null && cat.raridades() != null) {
            int i = 0;
            for (ArtefatosClienteEstado.RaridadeDef r : cat.raridades()) {
                if (r.id().equals(raridade)) return i;
                i++;
            }
        }
        return switch (raridade == null ? "" : raridade) {
            case "incomum" -> 1;
            case "raro" -> 2;
            case "epico" -> 3;
            case "lendario" -> 4;
            case "mitico" -> 5;
            default -> 0;
        };
    }

    /**
     * Width from the last draw. area() uses it because it cannot measure the text itself, and it
     * starts at LARGURA_MIN.
     */
    private static int larguraAtual = LARGURA_MIN;

    /** Área ocupada pelo cartão, ou null quando não há revelação. */
    public static OverlayPacking.Box area(int w, int h) {
        // Space is reported even while a piece is only queued, so other overlays can make room
        // before the card is first drawn.
        if (atual == null && FILA.isEmpty()) return null;
        int lw = Math.min(larguraAtual, Math.max(80, w - 24));
        int x = (w - lw) / 2;
        return new OverlayPacking.Box(x, topo(h, acima(w), x, lw), lw, ALTURA);
    }

    private static List<OverlayPacking.Box> acima(int w) {
        try {
            // Arrays.asList accepts null entries, which List.of would reject. topo skips the
            // nulls.
            return Arrays.asList(
                    PlanetInvasionHud.area(w), GalacticInvasionHud.area(w), PlanetBossBar.area(w));
        } catch (RuntimeException | LinkageError e) {
            return List.of();
        }
    }

    // ---- Render ------------------------------------------------------------

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        long agora = System.currentTimeMillis();
        // The step is capped at 100 ms, and the first frame counts as 0. A two-second hitch
        // advances the card only 100 ms, and a clock that moves backwards adds nothing.
        long dt = ultimoFrame == 0L ? 0L : Math.max(0L, Math.min(100L, agora - ultimoFrame));
        // Updated on every frame, including hidden ones, so time spent hidden never piles up into
        // the next visible frame's step.
        ultimoFrame = agora;

        if (atual == null) {
            synchronized (FILA) {
                // A new piece is taken only when none is showing, and its age and sound flag start
                // fresh.
                atual = FILA.poll();
            }
            if (atual == null) return;
            idade = 0f;
            somTocado = false;
        }
        // Vida pausada enquanto o HUD está escondido: a revelação nunca some sem ser vista.
        if (!visivel(mc)) return;

        // This is re-read every frame. If a piece arrives while the current card is already past
        // 3300 ms, that card ends on this frame.
        int duracao = FILA.isEmpty() ? DURACAO : DURACAO_FILA;
        if (!somTocado) {
            // Som quando o cartão de fato surge, não no enfileiramento.
            som(atual.raridade());
            somTocado = true;
        }
        // Age advances after the sound, so the sound plays on the card's first visible frame.
        idade += dt;
        if (idade >= duracao) {
            atual = null;
            return;
        }
        try {
            desenhar(event.getGuiGraphics(), mc, atual, idade, duracao, reduzido());
        } catch (RuntimeException e) {
            // A failing draw discards the piece instead of retrying it on every frame.
            atual = null; // nunca derruba o frame
        }
    }

    private static boolean visivel(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return false;
        if (mc.f_91080_ != null && !(mc.f_91080_ instanceof ChatScreen)) return false;
        try {
            if (TabListGate.hidesHud()) return false;
            if (ChampionsCinematicClientState.isLocalHudHidden()) return false;
            if (FightScreen.takingOver()) return false; // keystone na tela: toast não compete
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
        return true;
    }

    private static boolean reduzido() {
        try {
            return ConfigManager.getUserConfig().isChampionsReducedMotion();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Som da revelação; épico e acima ganham uma segunda camada. */
    static void som(String raridade) {
        try {
            int r = ordem(raridade);
            SoundManager sm = Minecraft.m_91087_().m_91106_();
            // First layer by rank: 1.06 for comum, 1.03 for incomum, 1.0 for raro and epico, 0.94
            // for lendario and above.
            sm.m_120367_(SimpleSoundInstance.m_119755_(MainSounds.DRAGONBALLS.get(), r >= 4 ? 0.94f : 1.0f + 0.03f * Math.max(0, 2 - r), 0.7f));
            if (r >= 3) {
                // Second layer only from epico: 1.04 for epico, 0.94 for lendario, 0.86 for
                // mitico.
                sm.m_120367_(SimpleSoundInstance.m_119755_(MainSounds.CHAMPIONS_ORBS_CONVERGE.get(), r >= 5 ? 0.86f : (r == 4 ? 0.94f : 1.04f), 0.55f));
            }
        } catch (RuntimeException e) {
            // áudio é acessório
        }
    }

    private static MutableComponent fonte(net.minecraft.network.chat.Component c) {
        return c.m_6881_().m_130938_(s -> s.m_131150_(ChampionsMenuTheme.font()));
    }

    /**
     * Desenha a revelação de uma peça. {@code red} (movimento reduzido) zera as animações,
     * <strong>não</strong> a mensagem. {@code t} são milissegundos de vida.
     */
    public static void desenhar(GuiGraphics g, Minecraft mc, ArtefatosClienteEstado.PecaView p,
                                float t, int duracao, boolean red) {
        Font font = mc.f_91062_;
        int w = g.m_280182_();
        int h = g.m_280206_();
        int cor = 0xFF000000 | ArtefatosTexto.corRaridade(p.raridade());
        int rank = ordem(p.raridade());
        // Família do conjunto da peça, para o ícone; padrão "escola".
        String familia = "escola";
        ArtefatosClienteEstado.Catalogo cat = ArtefatosClienteEstado.catalogo();
        if (cat != null) {
            for (ArtefatosClienteEstado.ConjuntoDef d : cat.conjuntos()) {
                if (d.id().equals(p.conjunto())) {
                    familia = d.familia() == null || d.familia().isEmpty() ? "escola" : d.familia();
                    break;
                }
            }
        }

        // Linhas de texto — medidas antes de fixar a largura, para o nome caber.
        MutableComponent titulo = fonte(net.minecraft.network.chat.Component.m_237115_("artefatos.ui.revelacao.titulo"));
        MutableComponent rar = fonte(ArtefatosTexto.raridade(p.raridade()).m_6881_()
                .m_130938_(s -> s.m_131136_(false)));
        MutableComponent nome = fonte(ArtefatosTexto.nomePeca(p.conjunto(), p.tipo(), p.raridade()));
        MutableComponent linha = fonte(net.minecraft.network.chat.Component.m_237119_()
                .m_7220_(ArtefatosTexto.conjunto(p.conjunto()))
                .m_7220_(net.minecraft.network.chat.Component.m_237113_(" · ").m_130938_(st -> st.m_178520_(0x8C9DAC)))
                .m_7220_(ArtefatosTexto.tipo(p.tipo())));
        MutableComponent origem = p.origem() == null ? null : fonte(p.origem().texto());
        // Title and rarity share one row, 10 px apart, so they are measured together. The other
        // lines are measured alone.
        int textoMax = Math.max(Math.max(font.m_92852_(titulo) + 10 + font.m_92852_(rar), font.m_92852_(nome)),
                Math.max(font.m_92852_(linha), origem == null ? 0 : font.m_92852_(origem)));
        int lw = largura(w, textoMax);
        // Stored for area() on the next frame.
        larguraAtual = lw;
        int x = (w - lw) / 2;
        int y = topo(h, acima(w), x, lw);

        float a = alfa(t, duracao);
        float abre = red ? 1f : abertura(t);
        // With reduced motion there is no unfolding, but the fade-in still takes 260 ms.
        if (red) a = Math.min(a, Mth.m_14036_(t / 260f, 0f, 1f));
        if (a <= 0.01f) return;
        // Saída: o cartão sobe um pouco enquanto some.
        float saida = red ? 0f : (1f - alfa(Math.max(t, duracao - SAIDA), duracao)) * 6f;
        int yy = Math.round(y - saida);

        int cx = x + lw / 2;
        // At least 2 px, so the first frames never draw a zero-width opening.
        int meia = Math.max(2, Math.round(lw * abre / 2f));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0f, 0f, 300f);
        g.m_280588_(cx - meia, yy - 12, cx + meia, yy + ALTURA + 12);

        // 1) placa que desdobra + aro.
        ChampionsMenuTheme.plate(g, x - 1, yy - 1, lw + 2, ALTURA + 2, 7, ChampionsMenuTheme.alpha(ARO, 0.7f * a));
        ChampionsMenuTheme.plate(g, x, yy, lw, ALTURA, 6, ChampionsMenuTheme.alpha(PLACA, 0.94f * a));

        // Cor da raridade: degradê lateral, filete no topo e filete na borda esquerda.
        int lav = Math.round(lw * 0.55f);
        // Drawn in 2 px columns over 55% of the width. Opacity falls with k², so it is strongest
        // at the left edge.
        for (int i = 0; i < lav; i += 2) {
            float k = 1f - i / (float) lav;
            g.m_280509_(x + 1 + i, yy + 1, x + 3 + i, yy + ALTURA - 1, ChampionsMenuTheme.alpha(cor, 0.16f * k * k * a));
        }
        g.m_280509_(x + 10, yy, x + lw - 10, yy + 1, ChampionsMenuTheme.alpha(cor, 0.55f * a));
        g.m_280509_(x, yy + 12, x + 1, yy + ALTURA - 12, ChampionsMenuTheme.alpha(cor, 0.80f * a));

        // 2) reflexo que passa uma vez pela placa (desligado em movimento reduzido).
        if (!red) {
            // The sheen crosses once, between 450 and 1150 ms, dimming as it goes.
            float k = (t - 450f) / 700f;
            if (k > 0f && k < 1f) {
                float sx = x + 6 + (lw - 12) * ease(k);
                int c0 = ChampionsMenuTheme.alpha(0xFFFFFF, 0.0f);
                int c1 = ChampionsMenuTheme.alpha(ChampionsMenuTheme.mix(cor, -1, 0.5f), 0.16f * a * (1f - k));
                FightScreen.quad(g, sx - 14, yy + 1, c0, sx + 4, yy + 1, c1, sx - 4, yy + ALTURA - 1, c1, sx - 22, yy + ALTURA - 1, c0);
            }
        }
        g.m_280618_();

        // 3) o ícone da peça; textos revelados depois dele.
        float tx = x + PAD;
        float ty = yy + PAD;
        float tcx = tx + LADO / 2f;
        float tcy = ty + LADO / 2f;

        // Ambiência por raridade: raios a partir de épico, brilhos a partir de lendário.
        if (!red && rank >= 3) {
            // Ray length grows with rank, from 57.5 px for epico to 66.7 px for mitico.
            raios(g, tcx, tcy, LADO * (0.95f + 0.10f * rank), cor, a * Mth.m_14036_((t - 100f) / 300f, 0f, 1f), t);
        }
        // Peaks near 220 ms and settles to 0.35 by about 1020 ms. Reduced motion holds it at 0.35.
        float burst = red ? 0.35f : 0.35f + 0.65f * (1f - ease((t - 120f) / 900f)) * Mth.m_14036_((t - 100f) / 120f, 0f, 1f);
        ArtefatosHud.halo(g, tcx, tcy, LADO * (0.62f + 0.35f * burst), cor, a * (0.3f + 0.45f * burst));
        float s = red ? 1f : pop(t);
        if (s > 0f) {
            float lado = LADO * s;
            ArtefatosIcones.pecaNoLadrilho(g, p.conjunto(), familia, p.tipo(), p.raridade(),
                    cor, tcx - lado / 2f, tcy - lado / 2f, lado, true, a);
        }
        if (!red && rank >= 4) {
            brilhos(g, tcx, tcy, cor, a, t, rank);
        }

        // 4) título, raridade, nome, conjunto e origem.
        float kt = red ? 1f : textos(t);
        float ta = a * kt;
        if (ta > 0.05f) {
            // Text slides in from 8 px to the right.
            int ox = Math.round((1f - kt) * 8f);
            int col = Math.round(tx + LADO + 12f) + ox;
            // Measured from the shifted column, so sliding text still stops at the right padding.
            int maxw = x + lw - PAD - col;

            g.m_280614_(font, ChampionsMenuTheme.fit(font, titulo, Math.max(20, maxw - font.m_92852_(rar) - 8)), col, yy + PAD, ChampionsMenuTheme.alpha(0xFFEBC568, 0.92f * ta), false);
            g.m_280614_(font, rar, x + lw - PAD - font.m_92852_(rar), yy + PAD, ChampionsMenuTheme.alpha(0xFFFFFF, ta), false);

            Component n = font.m_92852_(nome) <= maxw ? nome
                    : ChampionsMenuTheme.fit(font, nome, maxw).m_6881_().m_130948_(Style.f_131099_.m_178520_(cor & 0xFFFFFF).m_131150_(ChampionsMenuTheme.font()));
            g.m_280614_(font, n, col, yy + PAD + 13, ChampionsMenuTheme.alpha(0xFFFFFF, ta), true);

            g.m_280614_(font, ChampionsMenuTheme.fit(font, linha, maxw), col, yy + PAD + 27, ChampionsMenuTheme.alpha(0xFFE4EDF3, 0.90f * ta), false);
            if (origem != null) {
                g.m_280614_(font, ChampionsMenuTheme.fit(font, origem, maxw), col, yy + PAD + 38, ChampionsMenuTheme.alpha(0xFF8C9DAC, ta), false);
            }
        }
        g.m_280168_().m_85849_();
    }

    /**
     * Raios finos a partir do ícone, alternando comprimento e girando devagar; o centro
     * carrega a cor da raridade, as pontas somem.
     */
    private static void raios(GuiGraphics g, float cx, float cy, float r, int cor, float a, float t) {
        if (a <= 0.01f) return;
        // Even rays are full length and odd ones 72%. Each spans 0.14 rad, and the set turns 0.35
        // rad per second.
        int n = 10;
        double giro = (t / 1000d) * 0.35d;
        int c0 = ChampionsMenuTheme.alpha(ChampionsMenuTheme.mix(cor, -1, 0.25f), 0.32f * a);
        int c1 = ChampionsMenuTheme.alpha(cor, 0f);
        for (int i = 0; i < n; i++) {
            double ang = giro + i * (Math.PI * 2d) / n;
            double abre = 0.07d;
            float r2 = r * (i % 2 == 0 ? 1f : 0.72f);
            float ax = cx + (float) Math.cos(ang - abre) * r2;
            float ay = cy + (float) Math.sin(ang - abre) * r2;
            float bx = cx + (float) Math.cos(ang + abre) * r2;
            float by = cy + (float) Math.sin(ang + abre) * r2;
            FightScreen.quad(g, cx, cy, c0, ax, ay, c1, bx, by, c1, cx, cy, c0);
        }
    }

    /**
     * Brilhos que se afastam do ícone e somem; mais numerosos no mítico. Posição
     * determinística no tempo.
     */
    private static void brilhos(GuiGraphics g, float cx, float cy, int cor, float a, float t, int rank) {
        // Sparkles live from 180 to 1580 ms.
        float k = (t - 180f) / 1400f;
        if (k <= 0f || k >= 1f) return;
        int n = rank >= 5 ? 16 : 11;
        int c = ChampionsMenuTheme.mix(cor, -1, 0.45f);
        for (int i = 0; i < n; i++) {
            // Adding the rank gives lendario and mitico different patterns. The factor below gives
            // five fixed distances, from 0.75 to 1.0.
            double ang = i * 2.399963d + rank; // ângulo áureo, espalhamento estável
            float dist = (14f + 26f * ease(k)) * (0.75f + 0.25f * ((i * 7) % 5) / 4f);
            float px = cx + (float) Math.cos(ang) * dist;
            float py = cy + (float) Math.sin(ang) * dist - 6f * k; // leve flutuar para cima
            int sz = (i % 3 == 0) ? 2 : 1;
            g.m_280509_(Math.round(px), Math.round(py), Math.round(px) + sz, Math.round(py) + sz, ChampionsMenuTheme.alpha(c, a * (1f - k) * 0.9f));
        }
    }
}
