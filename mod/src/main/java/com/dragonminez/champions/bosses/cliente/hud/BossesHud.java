package com.dragonminez.champions.bosses.cliente.hud;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.comum.BossResultadoVisao;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * HUD de boss no cliente.
 *
 * <p>O estado mora em {@link BossHudEstado}; aqui os pacotes alimentam o estado,
 * o quadro é planejado via {@link BossHudLayout}, pintado via
 * {@link BossHudPintor}, e a tela de resultado é aberta quando pendente.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class BossesHud {
    private BossesHud() {
    }

    /**
     * Handlers are registered in the static block below, so they exist once this class is loaded.
     */
    static final BossHudEstado ESTADO = new BossHudEstado();

    /* canais: 0 estado, 1 barra, 2 parte, 3 fx, 4 fenda, 5 resultado */
    static {
        // These channel numbers must match the numbers the packets are sent with.
        BossesCliente.aoReceber(0, BossesHud.ESTADO::aoEstado);
        BossesCliente.aoReceber(1, d -> BossesHud.ESTADO.aoBarra(d, instanteCliente()));
        BossesCliente.aoReceberBarraDeOutros((id, d) -> BossesHud.ESTADO.aoBarraOutra(id, d, instanteCliente()));
        BossesCliente.aoReceber(2, BossesHud.ESTADO::aoParte);
        BossesCliente.aoReceber(4, BossesHud.ESTADO::aoFenda);
        BossesCliente.aoReceber(3, p -> {
            final Minecraft mc = Minecraft.m_91087_();
            // -1 is passed when there is no local player yet.
            BossesHud.ESTADO.aoFx(p, instanteCliente(), mc.f_91074_ == null ? -1 : mc.f_91074_.m_19879_());
        });
        BossesCliente.aoReceber(5, BossesHud.ESTADO::aoResultado);
        // On clear, any cached plan is dropped. The session stays active if the clear came from a
        // world change.
        BossesCliente.aoLimpar(() -> {
            if (BossesHud.ESTADO.trocouDeMundo()) BossesCliente.manterAtivo();
            quadro = null;
            plano = null;
            fundoTopo = 0;
        });
        BossesCliente.aoDesconectar(BossesHud.ESTADO::limpar);
    }

    /** Instante do cliente em ms, pelo relógio de parede. */
    private static long instanteCliente() {
        // This is nanoTime, which is monotonic and not wall-clock time. Only differences between
        // values are meaningful.
        return System.nanoTime() / 1_000_000L;
    }

    private static BossHudEstado.Quadro quadro;
    private static BossHudLayout.Plano plano;
    /** topo do fundo reservado pelo plano atual. */
    private static volatile int fundoTopo;
    /** o Pre da HUD veio cancelado neste frame (outra coisa tomou a tela). */
    private static boolean telaTomada;

    /** pincel só de medição, sem GuiGraphics. */
    private static BossHudPincelJogo medidor;
    /** fonte com que o medidor foi criado; se mudar, o medidor é refeito. */
    private static net.minecraft.resources.ResourceLocation medidorFonte;

    /** provedores de etiqueta registrados; lidos no frame da HUD. */
    private static final java.util.List<java.util.function.Supplier<String>> ETIQUETAS =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Registra um provedor da etiqueta mostrada na barra do boss. Ele devolve a
     * etiqueta atual, ou vazio/null quando não há. Vários provedores podem
     * coexistir; o primeiro com etiqueta não vazia vence.
     */
    public static void etiqueta(final java.util.function.Supplier<String> nome) {
        if (nome != null) ETIQUETAS.add(nome);
    }

    /** Define a cor de acento de um boss pelo id. */
    public static void acento(final String bossId, final int rgb) {
        BossHudPintor.acentoDoBoss(bossId, rgb);
    }

    /** etiqueta atual: a primeira provedora não vazia vence (ordem de registro). */
    static String etiquetaAtual() {
        for (final java.util.function.Supplier<String> s : ETIQUETAS) {
            try {
                final String n = s.get();
                if (n != null && !n.isEmpty()) return n;
            } catch (final RuntimeException | LinkageError e) {
                // provedora que falha não esconde a etiqueta das outras
            }
        }
        return "";
    }

    /** Planeja o quadro da HUD de boss para este frame. */
    public static void planejar(final int largura, final int altura,
                                final java.util.List<OverlayPacking.Box> boxes,
                                final java.util.List<OverlayPacking.Request> requests) {
        // Reset first, so every early return leaves nothing for desenhar to draw this frame.
        quadro = null;
        plano = null;
        fundoTopo = 0;
        if (!BossesCliente.ativo() || telaTomada) return;
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        final float maxVida = mc.f_91074_.m_21233_();
        final BossHudEstado.Onde ondeEu = new BossHudEstado.Onde(
                mc.f_91073_.m_46472_().m_135782_().toString(), mc.f_91074_.m_20185_(),
                mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(), mc.f_91074_.m_36316_().getName(),
                mc.f_91074_.m_19879_(),
                maxVida > 0f ? mc.f_91074_.m_21223_() / maxVida : 1f);

        final long agora = BossesCliente.agoraMs();
        final BossHudEstado.Golpe golpe = BossHudGolpeFonte.ler();
        final BossHudEstado.Quadro q = ESTADO.montar(ondeEu, agora, instanteCliente(), golpe, true);
        // An empty frame keeps quadro and plano null.
        if (q.vazio()) return;

        if (q.barra != null) q.barra.etiquetaChave = etiquetaAtual();
        // Key names are only looked up when a "get up" prompt will be shown.
        if (!q.levantarNome.isEmpty()) {
            q.teclaLevantar = ReviverTecla.nome();
            q.teclaShift = teclaShift(mc);
        }

        final ResourceLocation fonte = ChampionsMenuTheme.font();
        // The font is compared by reference. A new font object from the theme makes a fresh
        // measurer, so text widths match.
        if (medidor == null || medidorFonte != fonte) {
            medidor = new BossHudPincelJogo(null, 0L);
            medidorFonte = fonte;
        }
        final BossHudLayout.Demanda demanda = BossHudPintor.demanda(medidor, TextosMc.INSTANCIA, q);
        BossHudLayout.golpePrioridade(
                com.dragonminez.champions.bosses.cliente.fx.mundo.GolpeConjuntoCliente.avisoSempre());
        // Must run before the fields below are set, so a failure here leaves this frame with no
        // plan.
        final BossHudLayout.Plano p = BossHudLayout.planejar(largura, altura, boxes, requests, demanda);
        quadro = q;
        plano = p;
        fundoTopo = p.fundoTopo;
        // Unlike quadro, these are not reset on empty frames. GolpeConjuntoTela reads them after
        // the boss bar has gone.
        ultimoQuadro = q;
        if (q.barra != null && q.barra.v != null && q.barra.v.bossId != null) {
            ultimoBossId = q.barra.v.bossId;
        }
    }

    static BossHudEstado.Quadro ultimoQuadro() {
        return ultimoQuadro;
    }

    /** id do último boss visto na barra. */
    static String ultimoBossId() {
        return ultimoBossId;
    }

    /** se a HUD de boss desenhou o golpe neste frame. */
    static boolean golpeNaHud() {
        return golpeNaHud;
    }

    // diagnóstico: resumo em texto do que foi planejado neste frame
    public static String auditoria() {
        if (!BossesCliente.ativo()) return "ativo=false";
        final BossHudEstado.Quadro q = quadro;
        final BossHudLayout.Plano p = plano;
        // quadro and plano are copied to locals first because planejar may reset them.
        if (q == null || p == null) return "ativo=true quadro=vazio telaTomada=" + telaTomada;
        return "ativo=true telaTomada=" + telaTomada
                + " barra=" + p.barra + " placa=" + p.placa + " alerta=" + p.alerta
                + " golpe=" + p.golpe + " caido=" + p.caido + " assistir=" + p.assistir
                + " levantar=" + p.levantar
                + " coluna=" + ChampionsOverlayFrame.slot("bs_coluna")
                + " grupo=" + ChampionsOverlayFrame.slot("bs_grupo")
                + " resultado=" + (q.resultado != null)
                + " fundoTopo=" + p.fundoTopo
                + " agoraMs=" + BossesCliente.agoraMs();
    }

    public static int fundoTopo() {
        return fundoTopo;
    }

    private static volatile BossHudEstado.Quadro ultimoQuadro;
    private static volatile String ultimoBossId = "";
    /** o golpe foi desenhado pela HUD de boss neste frame; zerado a cada Pre. */
    private static volatile boolean golpeNaHud;

    @SubscribeEvent
    public static void desenhar(final net.minecraftforge.client.event.RenderGuiEvent.Post e) {
        if (!BossesCliente.ativo()) return;
        // Local copies, so the null check and the draw use the same pair.
        final BossHudEstado.Quadro q = quadro;
        final BossHudLayout.Plano p = plano;
        if (q == null || p == null) return;
        // TAB, cinemática ou overlay escondido: não desenha
        if (com.dragonminez.client.gui.hud.TabListGate.hidesHud()
                || com.dragonminez.champions.client.ChampionsCinematicClientState.isLocalHudHidden()
                || !com.dragonminez.champions.client.ChampionsOverlayFrame.visible()) return;

        final GuiGraphics g = e.getGuiGraphics();
        final BossHudPincelJogo p2 = new BossHudPincelJogo(g, System.currentTimeMillis());
        BossHudPintor.desenhar(p2, TextosMc.INSTANCIA, q, p, ChampionsOverlayFrame.slot("bs_coluna"), ChampionsOverlayFrame.slot("bs_grupo"), teclaGolpe());
        // Read by GolpeConjuntoTela.depois, which runs at LOWEST priority after this handler, to
        // avoid drawing the attack twice.
        if (q.golpe != null && p.golpe != null) golpeNaHud = true;
        // faixa de resultado no mundo, abaixo do fundo reservado
        if (q.resultado != null) {
            final OverlayPacking.Box box = ChampionsOverlayFrame.placeLate(
                    "bs_resultado", 300, 66,
                    (e.getWindow().m_85445_() - 300) / 2, java.lang.Math.max(8, p.fundoTopo + 4));
            // A null box means the overlay frame found no room, so the strip is skipped this
            // frame.
            if (box != null) p2.comAlfa(q.resultadoAlfa, () -> BossHudPintor.resultadoMundo(p2, TextosMc.INSTANCIA, q.resultado, q.resultadoSemPremio, q.resultadoResta, box));
        }
        g.m_280262_();
    }

    private static String teclaShift(final Minecraft mc) {
        // If the key name cannot be read, the literal "Shift" is shown.
        try { return mc.f_91066_.f_92090_.m_90863_().getString(); }
        catch (final RuntimeException | LinkageError e) { return "Shift"; }
    }

    /** nome da tecla de carregar ki. Fallback C. */
    static String teclaGolpe() {
        try { return com.dragonminez.client.util.KeyBinds.KI_CHARGE.m_90863_().getString(); }
        catch (final RuntimeException | LinkageError e) { return "C"; }
    }

    /**
     * Roda por último, mesmo com o Pre cancelado: guarda se a tela foi tomada e
     * zera a marca do golpe para este frame.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void antesDoHud(final net.minecraftforge.client.event.RenderGuiEvent.Pre e) {
        if (!BossesCliente.ativo()) return;
        // Stored even when true, so planejar skips planning while something else owns the screen.
        telaTomada = e.isCanceled();
        golpeNaHud = false;
    }

    /** Abre a tela de resultado pendente quando nada mais ocupa a tela. */
    @SubscribeEvent
    public static void tique(final TickEvent.ClientTickEvent e) {
        // Runs only at the end of each client tick.
        if (!BossesCliente.ativo() || e.phase != TickEvent.Phase.END) return;

        final BossResultadoVisao pendente = ESTADO.telaPendente(false);
        if (pendente == null) return;
        final Minecraft mc = Minecraft.m_91087_();
        // Waits while another screen is open, the HUD is hidden or taken, or the return scene
        // runs. The result stays pending for a later tick.
        if (mc.f_91074_ == null || mc.f_91080_ != null || telaTomada || com.dragonminez.champions.client.ChampionsCinematicClientState.isLocalHudHidden()
                || com.dragonminez.client.gui.hud.TabListGate.hidesHud()
                || com.dragonminez.champions.bosses.cliente.fx.abismo.VoltaCena.ativa()) return;

        // Called with true only once every check has passed and the screen is about to open.
        ESTADO.telaPendente(true);
        final int tela = ESTADO.telaFrente();
        final String semPremio = ESTADO.telaSemPremio();
        final Minecraft mc2 = Minecraft.m_91087_();
        final String titulo = mc2.f_91074_.m_36316_().getName();
        mc2.m_91152_(new BossTelaResultado(pendente, tela, semPremio, titulo));
    }
}
