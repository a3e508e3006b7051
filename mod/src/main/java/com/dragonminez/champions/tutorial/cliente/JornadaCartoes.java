package com.dragonminez.champions.tutorial.cliente;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.entrada.client.EntradaClient;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.common.init.MainSounds;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cartão quando a etapa avança: barra no topo ("CAPÍTULO X" + nome da etapa).
 * Não compete com uma conversa no ar nem com as boas-vindas: segura e toca depois.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class JornadaCartoes {

    /**
     * Holds only static state shared by the card's event handlers.
     */
    private JornadaCartoes() {}

    /**
     * -1 means no stage has been read since login; the first reading only records the stage,
     * except for the fresh-start case below.
     */
    private static int etapaVista = -1;
    private static String titulo;
    private static String sup;
    private static long inicio;
    /**
     * Nonzero while a card waits to start. It holds the nanoTime of the last moment the card was
     * held back, and the 20 s discard counts from that moment.
     */
    private static long pendente;
    private static final float DURACAO = 3.5f;

    /**
     * Logout returns to the unread state, so the next session's first reading is not taken as an
     * advance.
     */
    @SubscribeEvent
    public static void sair(ClientPlayerNetworkEvent.LoggingOut e) {
        etapaVista = -1;
        titulo = null;
        pendente = 0;
    }

    /** Há um cartão na tela agora. */
    public static boolean ocupado() { return titulo != null; }

    private static Component t(String s) {
        return Component.m_237113_(s)
                .m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.m_91087_();
        var r = JornadaCliente.atual();
        if (r != null && r.etapa() != etapaVista) {
            // Primeira leitura na etapa 0 sem nada feito: também mostra o capítulo I.
            boolean novo = etapaVista < 0 && r.etapa() == 0 && r.feitos() == 0;
            // Only a forward step shows a card. Going back, or a first reading at a later stage,
            // just updates etapaVista.
            if (etapaVista >= 0 && r.etapa() > etapaVista || novo) {
                sup = Component.m_237110_("tutorial.cartao.capitulo",
                        JornadaRastreio.romano(r.etapa() + 1)).getString();
                titulo = r.titulo();
                pendente = System.nanoTime();
            }
            etapaVista = r.etapa(); // atualiza mesmo quando não há cartão
        }
        // Conversa no ar: o cartão segue pendente.
        if (pendente != 0 && JornadaConversas.ocupada()) { pendente = System.nanoTime(); return; }
        // Só desenha com o HUD visível e sem cena cinematográfica.
        if (titulo == null || mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null
                || TabListGate.hidesHud() || JornadaCenas.apresentando()
                || ChampionsCinematicClientState.isLocalHudHidden()) return;
        long agora = System.nanoTime();
        // Boas-vindas em curso: o cartão espera, não corre por baixo.
        if (EntradaClient.boasVindasNaTela()) { pendente = agora; return; }
        // The clock starts and the sound plays on the first frame the card is actually drawn. A
        // hidden HUD or an open screen does not refresh pendente, so a card kept hidden more than
        // 20 s after its last hold is dropped.
        if (pendente != 0) {
            // Segurança: espera longa demais descarta o cartão.
            if (agora - pendente > 20_000_000_000L) { titulo = null; pendente = 0; return; }
            inicio = agora; // a leitura começa agora
            pendente = 0;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(MainSounds.CONFIRM_MENU.get(), 1.0f, 0.6f));
        }
        // Once started, time runs on even while the HUD is hidden, so a card hidden past 3.5 s
        // ends unseen.
        float t = (agora - inicio) / 1.0e9f;
        if (t > DURACAO) { titulo = null; return; }
        // Fades in over 0.2 s and out over the last 0.4 s; at t = 3.3 the alpha is 0.5.
        float a = Math.min(1f, t / 0.20f) * Math.min(1f, (DURACAO - t) / 0.40f);

        e.getGuiGraphics().m_280168_().m_85836_();
        e.getGuiGraphics().m_280168_().m_252880_(0.0f, 0.0f, 400.0f); // à frente do resto do HUD
        try {
            desenhar(e.getGuiGraphics(), e.getWindow().m_85445_(),
                    e.getWindow().m_85446_(), a, t);
        } finally {
            // Popped in finally so a failing draw still leaves the pose stack balanced.
            e.getGuiGraphics().m_280168_().m_85849_();
        }
    }

    /** Barra escura no topo: "CAPÍTULO X" pequeno + nome da etapa em dourado,
     *  com um fio que cresce na borda de cima. */
    static void desenhar(GuiGraphics g, int w, int h, float a, float t) {
        // Reads titulo and sup, so this must run only while a card is set.
        Font f = Minecraft.m_91087_().f_91062_;
        Component smallC = t(sup);
        Component nameC = Component.m_237113_(titulo.toUpperCase(Locale.ROOT));
        int nameWidth = Math.round(ChampionsTitleText.width(f, nameC, 2f));
        // The plate is 20 px wider than the wider line on each side; the name is measured at its
        // 2x scale.
        int pw = Math.max(nameWidth + 40, f.m_92852_(smallC) + 40);
        int ph = 42;
        int px = (w - pw) / 2;
        int py = Math.round(h * 0.16f);
        ChampionsMenuTheme.plate(g, px, py + 2, pw, ph, 6, ChampionsMenuTheme.alpha(0x000000, 0.40f * a));
        ChampionsMenuTheme.plate(g, px, py, pw, ph, 6, ChampionsMenuTheme.alpha(0x101b27, 0.94f * a));
        // End x of the gold line grows from 10 px inside the left edge to 10 px inside the right
        // over 0.6 s. With pw = 200 and t = 0.3 it ends at px + 100.
        int yFio = px + 10 + Math.round((pw - 20) * Math.min(1f, t / 0.6f));
        g.m_280509_(px + 10, py, yFio, py + 1, ChampionsMenuTheme.alpha(0xebc568, a));
        g.m_280614_(f, smallC, (w - f.m_92852_(smallC)) / 2, py + 6,
                JornadaRastreio.cor(0xFFEBC568, a), false);
        ChampionsTitleText.titleCentered(g, nameC, w / 2f, py + 18,
                0xFFE7A6, a, 2f, 0xebc568);
    }
}
