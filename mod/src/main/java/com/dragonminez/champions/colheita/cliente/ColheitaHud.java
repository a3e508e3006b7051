package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.GalacticInvasionHud;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.colheita.rede.ColheitaBarraS2C;
import com.dragonminez.champions.desafios.visual.hud.DsHudLayout;
import com.dragonminez.champions.eventoaovivo.cliente.EvCoreHud;
import com.dragonminez.champions.torneio.cliente.hud.PlacarHud;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.util.FadeAlpha;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * HUD da Colheita: placa do portal, toasts, doces voando e os momentos de virada de estagio.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ColheitaHud {

    private ColheitaHud() {}

    static final int W = 248;
    static final int H = 38;

    /** Violeta da Colheita (portal/vortice). */
    static final int VIOLETA = 0xFFB48CFF;
    /** Dourado dos doces. */
    static final int OURO = 0xFFFFC857;
    /** Brasa (gasto de doces, multiplicador de sequencia). */
    static final int BRASA = 0xFFFF8A2B;
    /** Cor das almas: contagem propria e recompensas. */
    static final int ALMA = 0xFF9FE8FF;

    static final Random RND = new Random();

    // ---- estado da placa (valores suavizados) -----------------------------
    private static double fracaoVista = -1;
    private static double almasVistas = -1;
    private static double docesVistos = -1;
    private static double brilhoBarra = 0; // clarao acumulado no avanco (decai)
    private static double pulsoDoces = 0;  // pulso do icone ao ganhar doce
    private static double pulsoAlmas = 0;
    private static long ultimoNs = 0;
    private static float presenca = 0;     // 0 escondida, 1 visivel

    // brilhos deslizando na barra quando a contagem propria sobe
    private static final List<Double> SHIMMER = new ArrayList<>();

    // ---- animacoes ----------------------------------------------------------
    /** Um doce voando do CENTRO da tela ate a placa. {@code dur} proprio (p/ lote se espalhar). */
    record Doce(double t0, double dur, float sx, float sy, float cx, float cy) {}
    private static final List<Doce> DOCES = new ArrayList<>();
    /** Numeral flutuante: +N sobe e desvanece. {@code cor}: dourado com saldo positivo, brasa no contrario. */
    record Pop(double t0, String texto, int cor) {}
    private static final List<Pop> POPS = new ArrayList<>();

    // ---- marcos e toasts ---------------------------------------------------
    /** Toast com largura ajustada ao texto. */
    record Toast(String titulo, Component sub, int cor, double dur) {}
    private static final Deque<Toast> TOASTS = new ArrayDeque<>();
    private static Toast toast = null;
    private static double toastT0 = 0;

    // ---- momentos de virada de fase ----------------------------------------
    private static int momentoEstagio = -1; // estagio que acabou de subir
    private static double momentoT0 = 0;
    private static long momentoMinhas = 0;

    // ---- a noite apagou -----------------------------------------------------
    private static double apagouT0 = -10.0;

    /**
     * Seconds from an arbitrary origin. Only differences between two readings are meaningful.
     */
    static double agora() { return System.nanoTime() / 1_000_000_000.0; }

    static Style estilo() { return Style.f_131099_.m_131150_(ChampionsMenuTheme.font()); }

    static Component tx(String key, Object... args) {
        return Component.m_237110_(key, args).m_130948_(estilo());
    }

    /** Texto literal ja no estilo. */
    static Component lit(String s) { return Component.m_237113_(s).m_130948_(estilo()); }

    // ---- reacoes aos eventos da colheita -----------------------------------

    static void cresceu(long novo) {
        // Each growth adds 0.25 plus up to 1.0 scaled by the amount, and the total is capped at
        // 1.5. For example, novo = 10 adds 0.75. The glow decays in placa at 1.6 per second.
        brilhoBarra = Math.min(1.5, brilhoBarra + 0.25 + Math.min(1.0, novo / 20.0));
    }

    static void minhasCresceram(long total) {
        pulsoAlmas = 1.0;
        SHIMMER.add(agora());
        // Keeps at most 8 sweeps running at once by dropping the oldest one.
        if (SHIMMER.size() > 8) SHIMMER.remove(0);
    }

    static void docesMudaram(long delta) {
        if (delta > 0) pulsoDoces = 1.0;
    }

    /**
     * Os doces voam do centro da tela ate a placa (ate 10 por lote), com um numeral
     * flutuante "+N" no centro.
     */
    static void docesVoam(int norm, int saldo) {
        var mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        // alvo = o icone de doces na placa
        float[] alvo = alvoDoces(sw);
        double t0 = agora();
        // Between 1 and 10 sweets fly per batch. A norm of 0 or below still sends one, and the
        // "+N" pop still shows the raw norm.
        int n = Math.min(10, Math.max(1, norm));
        for (int i = 0; i < n; i++) {
            // Launches are staggered 45 ms apart and each flight lasts 0.55 to 0.85 s, so a batch
            // of 10 lands over roughly 1.2 s.
            DOCES.add(new Doce(t0 + i * 0.045, 0.55 + RND.nextDouble() * 0.3,
                    sw / 2f + (float) RND.nextGaussian() * 10, sh / 2f + (float) RND.nextGaussian() * 8,
                    alvo[0], alvo[1]));
        }
        POPS.add(new Pop(t0, "+" + norm, saldo > 0 ? OURO : BRASA));
        // Keeps at most 6 floating numerals by dropping the oldest.
        if (POPS.size() > 6) POPS.remove(0);
        // som: uma coroa curta, agudinha pra "ping" de doce
        ColheitaSom.ui("halloween_vela_coroa_03", 0.25f, 1.25f + RND.nextFloat() * 0.25f);
    }

    static void marco(int norm, String nome) {
        // toasts sao desenhados um por vez, em fila
        TOASTS.add(new Toast(Component.m_237115_("colheita.hud.marco").getString(),
                lit(Component.m_237110_("colheita.hud.marco_sub", nome).getString()), OURO, 4.2));
    }

    /** Virada de estagio: agenda o momento cinematografico na tela. */
    static void momento(int estagio, long minhas) {
        momentoEstagio = estagio;
        momentoT0 = agora();
        momentoMinhas = minhas;
    }

    static void apagou() { apagouT0 = agora(); }

    /** Toast da recompensa recebida: o primeiro item e a contagem dos demais. */
    static void recompensa(String json) {
        // Malformed JSON, a non-object root or bad items throw runtime exceptions. These are
        // dropped and no toast is queued.
        try {
            var root = JsonParser.parseString(json).getAsJsonObject();
            var itens = root.getAsJsonArray("itens");
            MutableComponent recompensas = Component.m_237119_();
            if (itens != null && !itens.isEmpty()) {
                recompensas.m_7220_(ColheitaTexto.premioC(itens.get(0).getAsJsonObject()));
                // For example, three items show the first item plus "  +2". An empty or missing
                // list still queues the toast with an empty subtitle.
                if (itens.size() > 1) recompensas.m_7220_(lit("  +" + (itens.size() - 1)));
            }
            TOASTS.add(new Toast(Component.m_237115_("colheita.hud.recebeu").getString(),
                    recompensas, ALMA, 3.4));
        } catch (RuntimeException ignored) {}
    }

    // ==========================================================================

    /**
     * A placa so aparece perto do portal (ou com zona pessoal ativa), fora da abertura
     * e sem o palco do show de eventos no topo.
     */
    static boolean placaVisivel() {
        var mc = Minecraft.m_91087_();
        var barra = ColheitaCliente.barra();
        // Phases 0 and 5 never show the plate.
        if (barra == null || barra.fase() == 0
                || barra.fase() == 5
                || mc.f_91074_ == null || !ColheitaCliente.naDimensao())
            return false;
        // Nunca briga por espaco com o palco do show de eventos (mesmo topo).
        try {
            if (EvCoreHud.topoDoShowVisivel()) return false;
        } catch (RuntimeException | LinkageError ignored) {}
        // na abertura a placa nao aparece
        if ("abertura".equals(AmCliente.bloco())) return false;
        // The distance check uses only the horizontal plane, so height is ignored. It uses squared
        // values to avoid a square root. For example, raio 64 shows the plate within 96 blocks of
        // the centre.
        double dx = mc.f_91074_.m_20185_() - barra.cx(), dz = mc.f_91074_.m_20189_() - barra.cz();
        return (dx * dx + dz * dz) <= (barra.raio() + 32f) * (barra.raio() + 32f)
                || ColheitaCliente.num(ColheitaCliente.pessoal(), "zona") > 0;
    }

    /** Zona ocupada pela placa e pela coluna do chefe (mais o toast, se houver). */
    public static OverlayPacking.Box area(int screenW, int screenH) {
        int cAlt = ColheitaChefeCliente.altura();
        // With the plate hidden, only the boss column takes space, starting at topoChefe. It
        // returns null when that column has no height. The extra 26 px reserves the 24 px toast
        // plus a gap.
        if (!placaVisivel())
            return cAlt <= 0 ? null : new OverlayPacking.Box(
                    (screenW - W) / 2, topoChefe(screenW), W, cAlt + (toast != null ? 26 : 0));
        // 42 px: a placa (y 4..42) mais a folga ate a coluna do chefe, que comeca em 46
        return new OverlayPacking.Box((screenW - W) / 2, 4, W, 42 + cAlt + (toast != null ? 26 : 0));
    }

    /**
     * Topo da coluna do chefe: abaixo de tudo que outros sistemas empilham no topo da tela.
     * Cada consulta e isolada, pra que a falta de um sistema nao derrube a HUD.
     */
    public static int topoChefe(int sw) {
        // Each query that answers pushes the column 4 px below that system's bottom edge. A
        // failing system is skipped and the column keeps at least y = 4.
        int y = 4;
        try { y = Math.max(y, GalacticInvasionHud.stackBottom(sw) + 4); } // hint da invasao galactica
        catch (RuntimeException | LinkageError ignored) {}
        try { y = Math.max(y, PlacarHud.fundoTopo(sw) + 4); } // placar do torneio
        catch (RuntimeException | LinkageError ignored) {}
        try { y = Math.max(y, DsHudLayout.fundoTopo(sw) + 4); } // barras de chefe dos desafios (topo-centro)
        catch (RuntimeException | LinkageError ignored) {}
        try { y = Math.max(y, EvCoreHud.fundoTopo() + 4); } // o palco do show de eventos
        catch (RuntimeException | LinkageError ignored) {}
        // o quadro dos cantos, quando ocupa a faixa da coluna
        try {
            // This only counts when the corner frame reaches into the column's horizontal range. A
            // result of 0 or less means it does not.
            int fim = ChampionsOverlayFrame.fundoDosCantos(sw, (sw - W) / 2, (sw - W) / 2 + W);
            if (fim > 0) y = Math.max(y, fim + 4);
        } catch (RuntimeException | LinkageError ignored) {}
        return y;
    }

    /** Ultimo Y ocupado por esta HUD, lido de {@link #area(int,int)}; 0 sem nada a pintar. */
    public static int fundoTopo(int sw) {
        // area ignores the screen height, so 0 is passed here.
        var m = area(sw, 0);
        return m == null ? 0 : m.y() + m.height();
    }

    /** Onde os doces voadores pousam: o icone de doces na placa, ou o canto superior direito. */
    static float[] alvoDoces(int sw) {
        if (placaVisivel()) {
            return new float[]{(sw - W) / 2f + W - 52f, 31f};
        }
        // With no plate, sweets land near the top-right corner of the screen.
        return new float[]{sw - 40, 20};
    }

    // ==========================================================================

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Only the END phase runs, so the effects advance once per client tick.
        if (e.phase != TickEvent.Phase.END) return;
        ColheitaFx.tick();
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderGuiEvent.Post e) {
        // Some com a GUI oculta (F1) ou a tela de debug (F3).
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_) return;
        try {
            if (TabListGate.hidesHud()) return;
        } catch (RuntimeException | LinkageError ignored) {}
        try {
            if (ChampionsCinematicClientState.isLocalHudHidden()) return;
        } catch (RuntimeException | LinkageError ignored) {}
        var barra = ColheitaCliente.barra();
        // Phase 0 means no active harvest.
        boolean eco = barra != null && barra.fase() != 0;
        if (!eco) {
            // Sem colheita ativa: so o cartao do chefe e o resultado, se houver.
            if (ColheitaChefeCliente.estado == null && ColheitaChefeCliente.fim == null) return;
            try {
                int sw = e.getWindow().m_85445_();
                int sh = e.getWindow().m_85446_();
                // o cartao do chefe nao e desenhado quando cruza o chat aberto
                if (!ChampionsOverlayFrame.cruzaChatAberto(area(sw, sh)))
                    ColheitaChefeCliente.hud(e.getGuiGraphics(), mc.f_91062_, sw, sh, topoChefe(sw), agora());
                ColheitaChefeCliente.resultado(e.getGuiGraphics(), mc.f_91062_, sw, sh, agora());
            } catch (RuntimeException ex) {
                ColheitaCliente.LOG.warn("[Colheita] boss HUD failed: {}", ex.toString());
            }
            return;
        }
        // intervalo entre quadros, limitado a 0,1 s
        long nanoTime = System.nanoTime();
        // The first frame gets dt = 0. The 0.1 s cap keeps a stall or a paused window from making
        // the smoothing and fades jump.
        float dt = ultimoNs == 0L ? 0f : Math.min(0.1f, (nanoTime - ultimoNs) / 1_000_000_000f);
        ultimoNs = nanoTime;
        try {
            GuiGraphics g = e.getGuiGraphics();
            Font f = mc.f_91062_;
            int sw = e.getWindow().m_85445_();
            int sh = e.getWindow().m_85446_();
            double now = agora();

            apagou(g, sw, sh, now);
            boolean visivel = placaVisivel();
            // Presence rises at 3.5 per second, so the plate takes about 0.29 s to appear. It
            // falls at 4 per second, about 0.25 s to hide. It is clamped to 0..1.
            presenca = Math.max(0, Math.min(1, presenca + (visivel ? dt * 3.5f : -dt * 4.0f)));
            if (presenca > 0.01f) placa(g, f, barra, sw, dt, now);
            // com o chat aberto cruzando a area o cartao do chefe nao e desenhado e o
            // toast fica no lugar dele; senao o toast vem logo abaixo do cartao
            toast(g, f, sw, ChampionsOverlayFrame.cruzaChatAberto(area(sw, sh)) ? (visivel ? 46 : topoChefe(sw)) : ColheitaChefeCliente.hud(g, f, sw, sh, visivel ? 46 : topoChefe(sw), now), now);
            ColheitaChefeCliente.resultado(g, f, sw, sh, now);
            // os Sustos
            ColheitaSustosCliente.hud(g, sw, sh);
            doces(g, f, sw, sh, now);
            momento(g, f, barra, sw, sh, now);
        } catch (RuntimeException ex) {
            ColheitaCliente.LOG.warn("[Colheita] HUD failed: {}", ex.toString());
        }
    }

    /** Ease-out cubico, com a entrada limitada a 0..1. */
    static float ease(float t) {
        float c = Math.max(0f, Math.min(1f, t));
        return 1f - (1f - c) * (1f - c) * (1f - c);
    }

    // ---- a placa ------------------------------------------------------------

    static void placa(GuiGraphics g, Font f, ColheitaBarraS2C barra, int sw, float dt, double now) {
        float p = ease(presenca);
        int x = (sw - W) / 2;
        // At presence 0 the plate sits at y = -6, and it slides down to y = 4 when fully shown.
        int y = 4 + Math.round((1f - p) * -10); // desliza de cima ao aparecer

        var jogador = ColheitaCliente.pessoal();
        // fracao suavizada quadro a quadro
        double alvoFrac = barra.fracao();
        // A negative value means nothing has been seen yet. The first reading snaps to the target
        // instead of animating up from zero.
        if (fracaoVista < 0) fracaoVista = alvoFrac;
        // Exponential approach at about 3.2 per second. The min(1) keeps the step from
        // overshooting the target.
        fracaoVista += (alvoFrac - fracaoVista) * Math.min(1.0, dt * 3.2);
        long alvoAlmas = ColheitaCliente.num(jogador, "almas");
        long alvoDoces = ColheitaCliente.num(jogador, "doces");
        if (almasVistas < 0) almasVistas = alvoAlmas;
        almasVistas += (alvoAlmas - almasVistas) * Math.min(1.0f, dt * 6);
        if (docesVistos < 0) docesVistos = alvoDoces;
        docesVistos += (alvoDoces - docesVistos) * Math.min(1.0f, dt * 7);

        brilhoBarra = Math.max(0, brilhoBarra - dt * 1.6);
        pulsoDoces = Math.max(0, pulsoDoces - dt * 2.5);
        pulsoAlmas = Math.max(0, pulsoAlmas - dt * 2.2);

        // Phase 2 and above counts as ready. Before that, the colour moves from violet to gold as
        // estagio goes from 0 to 3.
        boolean pronto = barra.fase() >= 2;
        int cor = pronto ? OURO : ChampionsMenuTheme.mix(VIOLETA, OURO, (float) Math.min(1, barra.estagio() / 3.0));
        // com pressao a borda pulsa
        float alarm = barra.pressao() ? (float) (0.5 + 0.5 * Math.sin(now * 6)) : 0f;

        ChampionsMenuTheme.panel(g, x, y, W, H, cor, p);
        // a borda pulsa dourada na pressao ou com o portal pronto
        if (alarm > 0 || pronto) {
            // When ready, the border pulses between 0.1 and 1.0 intensity. Under pressure alone it
            // follows the faster alarm wave.
            float k = pronto ? (float) (0.55 + 0.45 * Math.sin(now * 2.4)) : alarm;
            ChampionsMenuTheme.plate(g, x - 1, y - 1, W + 2, 1, 0, ChampionsMenuTheme.alpha(OURO, 0.5f * k * p));
            ChampionsMenuTheme.plate(g, x - 1, y + H, W + 2, 1, 0, ChampionsMenuTheme.alpha(OURO, 0.5f * k * p));
        }

        // anel de progresso do portal
        anel(g, x + 15, y + H / 2, 11, (float) fracaoVista, cor, p, now, pronto);

        int lx = x + 31;
        int rx = x + W - 8;
        // linha 1: portal + % grande
        Component portal = tx("colheita.hud.portal");
        g.m_280614_(f, portal, lx, y + 5, FadeAlpha.text(cor, p), false);
        Component faseTx = tx(pronto ? "colheita.estagio.pronto" : "colheita.estagio." + barra.estagio());
        // One decimal with a comma separator, so 0.5 shows as "50,0%".
        Component pctTx = lit(String.format(Locale.ROOT, "%.1f%%", 100d * fracaoVista).replace('.', ','));
        g.m_280614_(f, pctTx, rx - f.m_92852_(pctTx), y + 5, FadeAlpha.text(pronto ? OURO : 0xFFE4EDF3, p), false);
        // nome da fase entre o label e o %, cortado quando nao cabe
        int faseX = lx + f.m_92852_(portal) + 6;
        // This is the space between the label and the percent, minus 6 px on each side. fit cuts
        // the phase name to that width.
        int faseMax = (rx - f.m_92852_(pctTx)) - 6 - faseX;
        g.m_280614_(f, ChampionsMenuTheme.fit(f, faseTx, faseMax), faseX, y + 5,
                FadeAlpha.text(0xFF8C9DAC, p), false);

        // linha 2: barra fininha da fracao do portal (rastro + clarao de avanco)
        int bx = lx, by = y + 16, bw = rx - lx, bh = 4;
        g.m_280509_(bx, by, bx + bw, by + bh, ChampionsMenuTheme.alpha(0x0A1018, 0.95f * p));
        // The fill never passes the bar width, even if the fraction goes above 1.
        int fill = (int) Math.round(bw * Math.min(1.0, fracaoVista));
        for (int i = 0; i < fill; i++)
            g.m_280509_(bx + i, by, bx + i + 1, by + bh,
                    ChampionsMenuTheme.alpha(ChampionsMenuTheme.mix(0xFF7A4BD8, OURO, (float) i / Math.max(1, bw)), p));
        // brilhos que percorrem a barra quando a contagem propria sobe
        for (Iterator<Double> it = SHIMMER.iterator(); it.hasNext(); ) {
            // Each sweep crosses the filled part in 0.9 s. It trails 7 px that fade toward the
            // back and dim as the sweep ages.
            double age = (now - it.next()) / 0.9;
            if (age > 1.0) { it.remove(); continue; }
            int sx = bx + (int) Math.round(age * fill);
            for (int i = -6; i <= 0; i++)
                g.m_280509_(sx + i, by, sx + i + 1, by + bh,
                        ChampionsMenuTheme.alpha(0xFFFFFFFF, p * (1f + i / 7f) * (float) (1 - age) * 0.8f));
        }
        // The bright tip sits on the last filled pixel. The growth glow pushes its brightness up,
        // capped at 1.
        if (fill > 0)
            g.m_280509_(bx + fill - 1, by - 1, bx + fill + 1, by + bh + 1,
                    ChampionsMenuTheme.alpha(0xFFFFF4D0,
                            Math.min(1f, (float) (0.55 + 0.45 * Math.sin(now * 5) + brilhoBarra * 0.6)) * p));
        // ticks nos quartos da barra
        for (int st = 1; st <= 3; st++) {
            // Ticks mark 25%, 50% and 75%, and each turns gold once the fraction reaches it.
            int tx2 = bx + st * bw / 4;
            g.m_280509_(tx2, by - 2, tx2 + 1, by + bh + 2,
                    ChampionsMenuTheme.alpha(fracaoVista >= st / 4.0 ? OURO : 0xFF56637A, p));
        }

        // linha 3: posse pessoal (sempre) + doces (sempre)
        int l3 = y + 25;
        // ranking em porcentagem: o jogador ve so o top %
        int posicao = (int) ColheitaCliente.num(jogador, "posicao"), total = (int) ColheitaCliente.num(jogador, "participantes");
        // The rank is shown as a top percentage, never below 1. For example, 3 of 250 gives 1.2,
        // which rounds to "top 1%", and 40 of 200 gives "top 20%". The rank is hidden when either
        // count is 0.
        String tragetoria = posicao > 0 && total > 0
                ? "  \u00b7  " + Component.m_237110_("colheita.hud.top",
                Math.max(1, Math.round(100f * posicao / total))).getString() : "";
        Component almasTx = lit(Component.m_237110_("colheita.hud.voce", fmt(Math.round(almasVistas))).getString() + tragetoria);
        // 70 px is held back on the right for the sweets count and icon.
        g.m_280614_(f, ChampionsMenuTheme.fit(f, almasTx, (bw - 70)), lx, l3,
                FadeAlpha.text(ChampionsMenuTheme.mix(0xFFE4EDF3, ALMA, (float) pulsoAlmas), p), false);
        // doces: numero alinhado a direita, icone a esquerda dele
        Component docesTx = lit(fmt(Math.round(docesVistos)));
        int ddX = rx - f.m_92852_(docesTx);
        g.m_280614_(f, docesTx, ddX, l3, FadeAlpha.text(ChampionsMenuTheme.mix(OURO, 0xFFFFFFFF, (float) pulsoDoces * 0.6f), p), false);
        // The icon grows up to 2 px while the sweets pulse decays.
        icone(g, ColheitaArte.DOCE, ddX - 12, l3 - 1, 10 + Math.round((float) pulsoDoces * 2), p);
        // multiplicador de sequencia, so dentro da zona
        int streak = (int) ColheitaCliente.num(jogador, "streak");
        if (streak >= 10 && ColheitaCliente.num(jogador, "zona") > 0) {
            // The multiplier steps every 10 in the streak and caps at x4. For example, 10 gives
            // x2, 25 gives x3, and 30 or more gives x4.
            Component combTx = lit("x" + (1 + Math.min(3, streak / 10)));
            int pillW = f.m_92852_(combTx), cx = ddX - 16 - pillW - 6;
            ChampionsMenuTheme.plate(g, cx - 3, l3 - 2, pillW + 6, 11, 2,
                    ChampionsMenuTheme.alpha(0x3A2412, 0.9f * p));
            g.m_280614_(f, combTx, cx, l3, FadeAlpha.text(BRASA, p), false);
        }
    }

    /** Anel de progresso: segmentado pelo avanco do portal, ponta brilhando. */
    static void anel(GuiGraphics g, int cx, int cy, int r, float frac, int cor, float p, double now, boolean pronto) {
        // 40 dots, 9° apart, starting at the top and running clockwise because screen y points
        // down. frac 0.5 lights 20 of them.
        int seg = 40;
        for (int i = 0; i < seg; i++) {
            double ang = -Math.PI / 2 + i * Math.PI * 2 / seg;
            int px = cx + (int) Math.round(Math.cos(ang) * r), py = cy + (int) Math.round(Math.sin(ang) * r);
            g.m_280509_(px - 1, py - 1, px + 1, py + 1, ChampionsMenuTheme.alpha(i < Math.round(frac * seg) ? cor : 0xFF2D2A40, p));
        }
        // miolo do vortice ganhando escala com a fracao do portal
        int r2 = Math.max(1, Math.round((r - 3) * Math.min(1f, frac * 1.1f)));
        for (int sy2 = -r2; sy2 <= r2; sy2++) {
            // Each row is a horizontal span of the circle's half-width at that height, so the rows
            // together fill a disc.
            int hw = (int) Math.round(Math.sqrt(Math.max(0, r2 * r2 - sy2 * sy2)));
            float k = 1f - Math.abs(sy2) / (float) (r2 + 1);
            int c = ChampionsMenuTheme.mix(0xFF5B2FA0, pronto ? 0xFFFFF2C8 : OURO, k * frac);
            g.m_280509_(cx - hw, cy + sy2, cx + hw, cy + sy2 + 1, ChampionsMenuTheme.alpha(c, p * (0.35f + 0.5f * k)));
        }
        // ponta do arco piscando na posicao da fracao
        double ang = -Math.PI / 2 + frac * Math.PI * 2;
        int ex = cx + (int) Math.round(Math.cos(ang) * r), ey = cy + (int) Math.round(Math.sin(ang) * r);
        // The tip flickers between 0.2 and 1.0 alpha. The two rectangles form a small plus shape.
        float strob = (float) (0.6 + 0.4 * Math.sin(now * 7));
        g.m_280509_(ex - 1, ey - 2, ex + 1, ey + 2, ChampionsMenuTheme.alpha(0xFFFFF4D0, p * strob));
        g.m_280509_(ex - 2, ey - 1, ex + 2, ey + 1, ChampionsMenuTheme.alpha(0xFFFFF4D0, p * strob));
    }


    /** Icone 64px desenhado no tamanho pedido, com transparencia. */
    static void icone(GuiGraphics g, ResourceLocation tex, int x, int y, int size, float alpha) {
        // Nothing is drawn if the art cannot be loaded.
        if (!ColheitaArte.garantir()) return;
        RenderSystem.enableBlend();
        // The tint carries the alpha. It is reset afterwards so later draws are not faded.
        g.m_280246_(1, 1, 1, alpha);
        // The whole 64x64 texture is scaled to size x size.
        g.m_280411_(tex, x, y, size, size, 0f, 0f, 64, 64, 64, 64);
        g.m_280246_(1, 1, 1, 1);
    }

    /** Numero no formato pt-BR: {@code 1.234}, {@code 12,3k}, {@code 1,23M}. */
    static String fmt(long n) {
        // Below 10 000, dots group the thousands, so 9999 shows as "9.999". Negative values also
        // take this branch.
        if (n < 10_000) return String.format(Locale.ROOT, "%,d", n).replace(',', '.');
        // For example, 12345 shows as "12,3k" and 1234567 as "1,23M".
        if (n < 1_000_000) return String.format(Locale.ROOT, "%.1fk", n / 1000.0).replace('.', ',');
        return String.format(Locale.ROOT, "%.2fM", n / 1_000_000.0).replace('.', ',');
    }

    // ---- toasts (1 por vez, em fila) ------------------------------------------

    static void toast(GuiGraphics g, Font f, int sw, int y, double now) {
        // Only one toast shows at a time. The next one leaves the queue only after the current one
        // expires, and its clock starts on the frame it first draws.
        if (toast == null && !TOASTS.isEmpty()) { toast = TOASTS.poll(); toastT0 = now; }
        if (toast == null) return;
        double age = (now - toastT0) / toast.dur();
        if (age >= 1) { toast = null; return; }
        // The toast fades in over 0.28 s and slides down 8 px. It fades out over its last 0.35 s.
        float in = ease((float) Math.min(1, (now - toastT0) / 0.28));
        float out = (float) Math.min(1, (1 - age) * toast.dur() / 0.35);
        float a = Math.min(in, out);
        Component tTx = lit(toast.titulo()), sub = toast.sub();
        // The width fits the wider of the title and subtitle, plus 10 px padding on each side.
        int tw = Math.max(f.m_92852_(tTx), f.m_92852_(sub)) + 20, bx = (sw - tw) / 2;
        y = y + Math.round((1f - in) * -8);
        ChampionsMenuTheme.panel(g, bx, y, tw, 24, toast.cor(), a);
        g.m_280614_(f, tTx, bx + 10, y + 3, FadeAlpha.text(toast.cor(), a), false);
        g.m_280614_(f, sub, bx + 10, y + 13, FadeAlpha.text(0xFFE4EDF3, a), false);
    }

    // ---- doces voando (arco do centro ate a placa) ------------------------------

    static void doces(GuiGraphics g, Font f, int sw, int sh, double now) {
        if (DOCES.isEmpty() && POPS.isEmpty()) return;
        for (Iterator<Doce> it = DOCES.iterator(); it.hasNext(); ) {
            Doce d = it.next();
            double k = (now - d.t0()) / d.dur();
            // Staggered sweets wait here until their launch time.
            if (k < 0) continue;
            // A landing sweet restarts the pulse on the plate's sweets icon.
            if (k >= 1) { it.remove(); pulsoDoces = 1; continue; }
            // Smoothstep: slow at both ends and fastest in the middle.
            double e = k * k * (3 - 2 * k); // ease: voa acelerando ate pousar
            float px = (float) (d.sx() + (d.cx() - d.sx()) * e);
            // The arc rises highest, 40 px above the straight path, halfway through the flight.
            float py = (float) (d.sy() + (d.cy() - d.sy()) * e - Math.sin(k * Math.PI) * 40); // arco
            // The sweet shrinks from 12 px to 7 px as it lands.
            int s = (int) Math.round(12 - 5 * k); // encolhe ao chegar (pousa no saldo)
            // It fades in during the first sixth of the flight.
            icone(g, ColheitaArte.DOCE, Math.round(px - s / 2f), Math.round(py - s / 2f), s, (float) Math.min(1, k * 6));
        }
        for (Iterator<Pop> it = POPS.iterator(); it.hasNext(); ) {
            Pop pp = it.next();
            // Each numeral lasts 1.1 s and rises 18 px. Its scale drops from 1.6 to 1.2 in the
            // first 0.22 s, then holds.
            double k = (now - pp.t0()) / 1.1;
            if (k >= 1) { it.remove(); continue; }
            // Full alpha until two-thirds of its life, then a linear fade.
            float a = (float) Math.min(1, (1 - k) * 3);
            float scale = (float) (1.2 + 0.4 * Math.max(0, 1 - k * 5)); // estoura e assenta
            // The translate and scale stay inside push and pop so they do not leak into later
            // draws.
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(sw / 2f + 14, sh / 2f - 10 - k * 18, 0);
            g.m_280168_().m_85841_(scale, scale, 1);
            g.m_280614_(f, lit(pp.texto()), 0, 0, FadeAlpha.text(pp.cor(), a), true);
            g.m_280168_().m_85849_();
        }
    }

    // ---- a noite apagou ------------------------------------------------------------

    static void apagou(GuiGraphics g, int sw, int sh, double now) {
        // The blackout lasts 1.8 s. It draws nothing outside that window.
        double k = (now - apagouT0) / 1.8;
        if (k < 0 || k > 1) return;
        // Alpha rises over the first 15% (about 0.27 s), then falls linearly to 0.
        float a = (float) (k < 0.15 ? k / 0.15 : 1 - (k - 0.15) / 0.85);
        // escurece a tela num gradiente violeta
        g.m_280024_(0, 0, sw, sh, ChampionsMenuTheme.alpha(0x1A0830, 0.85f * a), ChampionsMenuTheme.alpha(0x0A0414, 0.92f * a));
        ChampionsTitleText.titleCentered(g, tx("colheita.hud.apagou"), sw / 2f, sh / 2f - 12,
                VIOLETA, a, 2f, VIOLETA);
    }

    // ---- virada de fase -------------------------------------------------------------

    static final double CARTAO_PRONTO = 8.0; // duracao do cartao de "pronto"
    static final double TEASER_PRONTO = 3.5; // duracao do teaser que vem depois

    /**
     * Returns 0 during the 8 s card, 1 during the following 3.5 s teaser, and 2 after that.
     */
    static int fasePronto(double age) {
        if (age < CARTAO_PRONTO) return 0;
        return age < CARTAO_PRONTO + TEASER_PRONTO ? 1 : 2;
    }

    static void momento(GuiGraphics g, Font f, ColheitaBarraS2C barra, int sw, int sh, double now) {
        if (momentoEstagio < 0) return;
        // Stage 4 is the "ready" moment.
        if (momentoEstagio == 4) {
            // primeiro o cartao sozinho; depois, so se houver teaser, o titulo do show.
            // Sem teaser o cartao some.
            if (now - momentoT0 >= CARTAO_PRONTO) {
                boolean teaser = barra != null && !barra.teaserTitulo().isEmpty();
                if (!teaser || fasePronto(now - momentoT0) != 1) {
                    momentoEstagio = -1;
                    return;
                }
                teaserSozinho(g, f, barra, sw, sh, (now - momentoT0) - CARTAO_PRONTO);
                return;
            }
        }
        // Other stages last 6 s. For stage 4 the 8 s matches CARTAO_PRONTO, so the card ends
        // exactly when the teaser branch takes over.
        double dur = momentoEstagio == 4 ? 8.0 : 6.0; // o "pronto" segura mais
        double k = (now - momentoT0) / dur;
        if (k > 1) { momentoEstagio = -1; return; }
        float in = ease((float) Math.min(1, (now - momentoT0) / 0.5));
        // The fade-in takes 0.5 s and the fade-out covers the last 0.6 s. The smaller of the two
        // wins.
        float out = (float) Math.min(1, (1 - k) * dur / 0.6);
        float a = Math.min(in, out);
        int cor = momentoEstagio == 4 ? OURO
                : ChampionsMenuTheme.mix(VIOLETA, OURO, momentoEstagio / 3f);
        // clarao rapido na virada
        float flash = (float) Math.max(0, 1 - (now - momentoT0) / 0.35);
        if (flash > 0) g.m_280509_(0, 0, sw, sh, ChampionsMenuTheme.alpha(
                momentoEstagio == 4 ? 0xFFF4D8 : 0xE8D2FF, 0.45f * flash));
        // faixa central: kicker, titulo grande, linha da fase e a contagem pessoal
        g.m_280024_(0, sh / 2 - 60, sw, sh / 2 + 50, ChampionsMenuTheme.alpha(0x05030A, 0.0f),
                ChampionsMenuTheme.alpha(0x05030A, 0.0f));
        int mx = sw / 2, my = sh / 2 - 46;
        g.m_280509_(0, my - 8, sw, my + 64, ChampionsMenuTheme.alpha(0x07050E, 0.55f * a));
        // The framing lines open to 36% of the width on each side of centre over 0.8 s.
        int hw = Math.round(sw * 0.36f * ease((float) Math.min(1, (now - momentoT0) / 0.8)));
        g.m_280509_(mx - hw, my - 8, mx + hw, my - 7, ChampionsMenuTheme.alpha(cor, a));
        g.m_280509_(mx - hw, my + 63, mx + hw, my + 64, ChampionsMenuTheme.alpha(cor, a));
        // kicker
        Component km = tx(momentoEstagio == 4 ? "colheita.momento.kicker_pronto" : "colheita.momento.kicker");
        g.m_280614_(f, km, mx - f.m_92852_(km) / 2, my, FadeAlpha.text(0xFF8C9DAC, a), false);
        // manchete gigante (o zoom de entrada estoura e assenta)
        ChampionsTitleText.titleCentered(g,
                tx(momentoEstagio == 4 ? "colheita.estagio.pronto" : "colheita.estagio." + momentoEstagio),
                sw / 2f, my + 12, cor, a, 2.6f + 0.3f * (1 - in), cor);
        // linha da fase + a contagem pessoal
        Component linha = tx(momentoEstagio == 4 ? "colheita.momento.linha_pronto" : "colheita.momento.linha." + momentoEstagio);
        g.m_280614_(f, linha, mx - f.m_92852_(linha) / 2, my + 40, FadeAlpha.text(0xFFE4EDF3, a), false);
        Component THC = tx("colheita.momento.minha", fmt(momentoMinhas));
        g.m_280614_(f, THC, mx - f.m_92852_(THC) / 2, my + 51, FadeAlpha.text(ALMA, a), false);
    }

    /** Teaser do show: so o titulo, numa faixa escura, com fade de entrada e saida. */
    static void teaserSozinho(GuiGraphics g, Font f, ColheitaBarraS2C barra, int sw, int sh, double t) {
        // The teaser fades in over 0.4 s and out over its last 0.6 s, inside the 3.5 s window.
        float a = (float) Math.max(0, Math.min(1, Math.min(t / 0.4, (TEASER_PRONTO - t) / 0.6)));
        if (a <= 0) return;
        Component content = ColheitaTexto.chaveOuTexto(barra.teaserTitulo());
        int y = sh / 2 - 4;
        g.m_280509_(0, y - 6, sw, y + 14, ChampionsMenuTheme.alpha(0x07050E, 0.45f * a));
        g.m_280614_(f, lit(content.getString()), sw / 2 - f.m_92852_(content) / 2, y,
                FadeAlpha.text(0xFF000000 | barra.teaserCor(), a), true);
    }

    static String str(JsonElement e) {
        // Returns an empty string for both a missing element and a JSON null.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

}
