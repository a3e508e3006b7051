package com.dragonminez.champions.cosmos.client.v2;

import com.dbchampions.core.api.hud.HudDensity;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.FadeAlpha;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * O aviso de região: quando o jogador firma numa nova região do espaço, uma
 * plaquinha com o nome dela aparece na faixa do topo, entra, fica e some.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CosmosRegiaoAviso {

    private CosmosRegiaoAviso() {
    }

    /** O id do aviso na pilha do topo. */
    public static final String ID_PILHA = "cosmos_regiao";

    /** Tempos do aviso: vida inteira, entrada e saída. */
    static final long VIDA_MS = 3800L;
    static final long ENTRA_MS = 180L;
    static final long SAI_MS = 450L;
    /** Tempo máximo esperando lugar na tela antes de desistir. */
    static final long ESPERA_MAX_MS = 20000L;

    /**
     * A single hysteresis for the whole client. It is cleared on logout.
     */
    private static final CosmosRegiaoHisterese HISTERESE = new CosmosRegiaoHisterese();

    /** A região sendo mostrada, ou null. */
    private static String mostrando;
    private static long inicio;
    private static long ultimoQuadro;
    private static long esperou;

    static boolean ligado() {
        if (!CosmosCeuV2.regioesLigadas()) {
            return false;
        }
        try {
            return ConfigManager.getUserConfig().getCosmosRegiaoAviso();
        } catch (RuntimeException | LinkageError e) {
            // If the config cannot be read, the notice stays on.
            return true;
        }
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        boolean entra = mc.f_91074_ != null
                && mc.f_91073_ != null && ligado();
        // Fora do espaço ou sem leitura do céu, a histerese esquece a região.
        boolean sala = entra && CosmosCeuV2.noEspaco() && CosmosCeuV2.leituraAtual() != null;
        long agora = System.currentTimeMillis();
        // Outside the room the target is null and the weight is ignored. This is what makes the
        // hysteresis forget the region.
        String anunciar = HISTERESE.ler(sala ? CosmosCeuV2.regiao() : null, CosmosCeuV2.pesoRegiao(), sala, agora);
        // A new notice restarts every clock. Setting ultimoQuadro to 0 makes the first draw count
        // a dt of 0.
        if (anunciar != null) {
            mostrando = anunciar;
            inicio = agora;
            esperou = 0;
            ultimoQuadro = 0;
        }
        if (!entra) {
            mostrando = null;
        }
    }

    @SubscribeEvent
    public static void sair(ClientPlayerNetworkEvent.LoggingOut ev) {
        mostrando = null;
        HISTERESE.limpar();
    }

    /** Adia o relógio do aviso enquanto ele não pode ser desenhado; desiste depois de muito tempo. */
    static void esperar(long ms) {
        // Moving inicio forward freezes the notice's age while it cannot be drawn. After 20 s of
        // total waiting the notice is dropped.
        inicio += ms;
        esperou += ms;
        if (esperou > ESPERA_MAX_MS) {
            mostrando = null;
        }
    }

    @SubscribeEvent
    public static void desenhar(RenderGuiEvent.Post event) {
        if (mostrando == null) {
            ultimoQuadro = 0;
            return;
        }
        long agora = System.currentTimeMillis();
        // dt is clamped to 0 to 100 ms, so a long gap between draws counts as at most 100 ms of
        // waiting.
        long dt = ultimoQuadro == 0 ? 0 : Math.max(0, Math.min(100, agora - ultimoQuadro));
        ultimoQuadro = agora;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        try {
            if (ChampionsOverlayFrame.visible()) {
                Font font = mc.f_91062_;
                MutableComponent linhaTopo = ChampionsMenuTheme.clean(Component.m_237115_("dmz_cosmos.aviso.titulo"));
                MutableComponent nomeFases = ChampionsMenuTheme.clean(Component.m_237115_("dmz_cosmos.regiao." + mostrando));
                // Width is the widest text plus 22, with a minimum of 96. For example, text 120 px
                // wide gives 142.
                int LARGURA = Math.max(96, Math.max(font.m_92852_(linhaTopo), font.m_92852_(nomeFases)) + 22);
                int ALTURA = 27;
                // Escala da densidade do HUD; 1 se ela não estiver disponível.
                Window W = mc.m_91268_();
                float k;
                try {
                    k = HudDensity.factor(W.m_85449_(), W.m_85441_(), W.m_85442_());
                } catch (RuntimeException | LinkageError e) {
                    k = 1.0f;
                }
                // The box is reserved in scaled pixels. Rounding up keeps it at least as large as
                // the plate: 142 × 1.25 = 177.5 becomes 178.
                OverlayPacking.Box box =
                        ChampionsOverlayFrame.placeTopo(ID_PILHA, (int) Math.ceil(LARGURA * k), (int) Math.ceil(ALTURA * k));
                if (box == null) {
                    esperar(dt);
                    return;
                }
                long idade = agora - inicio;
                // The age is checked only after a place is found, so frames spent waiting do not
                // use up its life.
                if (idade > VIDA_MS) {
                    mostrando = null;
                    return;
                }
                // Alfa de entrada vezes alfa de saída.
                float alfa = Math.min(1f, idade / (float) ENTRA_MS)
                        * Math.min(1f, (VIDA_MS - idade) / (float) SAI_MS);
                // The box is already reserved for this frame even when the draw is skipped.
                if (alfa < 0.02f) {
                    return;
                }
                boolean reduzido = false;
                try {
                    reduzido = ConfigManager.getUserConfig().isChampionsReducedMotion();
                } catch (RuntimeException | LinkageError e) {
                }
                // Deslize de entrada vindo de cima, desligado com movimento reduzido.
                float solta = reduzido ? 0 : (float) (2.0 * Math.pow(1.0 - Math.min(1.0, idade / 240.0), 3));
                // A region missing from the catalogue falls back to a fixed colour.
                int cor = CosmosRegioes.CATALOGO.containsKey(mostrando)
                        ? CosmosRegioes.corClara(CosmosRegioes.CATALOGO.get(mostrando).corMapa())
                        : CosmosRegioes.corClara(0x80edff);
                GuiGraphics g = event.getGuiGraphics();
                g.m_280168_().m_85836_();
                try {
                    // Translation comes before scaling, so the box position is in screen pixels
                    // while the plate is drawn in unscaled units.
                    g.m_280168_().m_252880_(box.x(), box.y() - solta, 230);
                    g.m_280168_().m_85841_(k, k, 1.0f);
                    ChampionsMenuTheme.plate(g, 0, 0, LARGURA, ALTURA, 4,
                            ChampionsMenuTheme.alpha(0x0c1924, 0.90f * alfa));
                    // Filete no alto e barra lateral na cor da região.
                    g.m_280509_(5, 0, LARGURA - 5, 1, ChampionsMenuTheme.alpha(0x4e737f, 0.38f * alfa));
                    g.m_280509_(0, 6, 2, ALTURA - 6, ChampionsMenuTheme.alpha(cor, alfa));
                    g.m_280614_(font, linhaTopo, 9, 5,
                            FadeAlpha.text(ChampionsMenuTheme.mix(0xff8c9dac, 0xff000000 | cor, 0.35f), alfa), false);
                    g.m_280614_(font, nomeFases, 9, 15,
                            FadeAlpha.text(ChampionsMenuTheme.mix(0xffe4edf3, 0xff000000 | cor, 0.30f), alfa), false);
                    // Barrinha no pé: o tempo que resta do aviso.
                    int larg = Math.round((LARGURA - 12) * Math.max(0, Math.min(1f, (VIDA_MS - idade) / (float) VIDA_MS)));
                    g.m_280509_(6, ALTURA - 1, 6 + larg, ALTURA, ChampionsMenuTheme.alpha(cor, 0.55f * alfa));
                    g.m_280262_();
                } finally {
                    g.m_280168_().m_85849_();
                }
            } else {
                // Overlay escondido: o aviso espera.
                esperar(dt);
            }
        } catch (RuntimeException | LinkageError e) {
            // Only this notice is dropped. Later announcements still come through.
            mostrando = null;
            CosmosCeuV2.LOG.warn("[CosmosV2] o aviso de região falhou: {}", e.toString());
        }
    }

    /** A região sendo mostrada agora, ou null. */
    public static String mostrando() {
        return mostrando;
    }
}
