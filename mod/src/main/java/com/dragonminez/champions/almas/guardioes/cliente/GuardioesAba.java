/*
 * Draws the Guardians tab of the souls screen, routes its clicks, and runs a separate HUD card
 * queue for guardian defense notices. desenhar rebuilds the model only when the shared projection
 * object changes. It then passes the model to GuardioesPintor and keeps the returned clickable
 * targets for clicar. Page targets move the page locally; every other target sends the core action
 * to the server when the player is at the core, and otherwise shows a timed hint. Setup registers
 * the tab and chains chegou onto the notice handler; chegou fills a static queue that Desenho
 * shows one card at a time.
 */
package com.dragonminez.champions.almas.guardioes.cliente;

import com.dbchampions.core.server.soul.guardiao.GuardiaoServico;
import com.dragonminez.champions.almas.cliente.AlmasClienteEstado;
import com.dragonminez.champions.almas.cliente.AlmasExtensaoCliente;
import com.dragonminez.champions.almas.cliente.tela.AlmaArte;
import com.dragonminez.champions.almas.cliente.tela.AlmasModelo;
import com.dragonminez.champions.almas.cliente.tela.AlmasRetratos;
import com.dragonminez.champions.almas.rede.AlmaAcaoC2S;
import com.dragonminez.champions.almas.rede.AlmaAvisoS2C;
import com.dragonminez.champions.almas.rede.AlmaProjecaoS2C;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Aba Guardiões. Pagina os postos de três em três com "<"/">"; a leitura vem da projeção comum.
 */
@OnlyIn(Dist.CLIENT)
public final class GuardioesAba implements AlmasExtensaoCliente.Aba {

    /**
     * How long, in milliseconds, the "go to the core" hint stays visible after a click made away
     * from the core.
     */
    private static final long MENSAGEM_MS = 3200;

    private GuardioesModelo modelo = new GuardioesModelo();
    /**
     * The projection instance last parsed, compared by reference so the model is rebuilt only when
     * a new instance arrives.
     */
    private Object lido;
    /**
     * Requested page; the painter clamps it again when drawing, so an out-of-range value still
     * shows a valid page.
     */
    private int pagina;
    /**
     * Epoch milliseconds until which the hint is drawn; the initial 0 keeps it hidden.
     */
    private long mensagemAte;
    /**
     * Targets from the last draw, so a click is tested against the geometry just painted; before
     * the first draw the list is empty and every click falls through.
     */
    private List<GuardioesPintor.Alvo> alvos = List.of();

    @Override
    public void desenhar(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY,
                         float segundos, String almaId, JsonObject projecao) {
        Object fonte = AlmasClienteEstado.projecao;
        // The check uses the shared state's identity, but the model is parsed from the projecao
        // argument.
        if (fonte != lido) { lido = fonte; modelo = GuardioesModelo.ler(projecao); }
        long agora = System.currentTimeMillis();
        PincelGui p = new PincelGui(g, 1f, agora);
        alvos = GuardioesPintor.desenhar(p, TextosMc.INSTANCIA, AlmasRetratos.INSTANCIA, x, y, w, h,
            modelo, pagina, mouseX, mouseY, segundos);
        if (agora < mensagemAte) {
            String msg = p.caber(TextosMc.INSTANCIA.t("almas.msg.ir_ao_core"), w - 20);
            // The plate is the text width plus 14 px of padding, centered in the tab and placed 16
            // px above its bottom.
            int bw = p.largura(msg) + 14, bx = x + (w - bw) / 2, by = y + h - 16;
            p.plate(bx, by, bw, 14, 3, 0xF0351F1F);
            p.texto(msg, bx + bw / 2f, by + 3, 0xFFE58C8C, false, 1);
        }
    }

    @Override
    public boolean clicar(double mx, double my, String almaId) {
        // The first target containing the point wins, and the click is consumed.
        for (var a : alvos) {
            if (!a.em(mx, my)) continue;
            som();
            if (a.id().startsWith("pag:")) {
                // Mantém a página dentro das páginas que o pintor mostra.
                int ultima = Math.max(0, (Math.max(3, modelo.postos) + 2) / 3 - 1);
                // The step after the four-character "pag:" prefix is -1 or 1, and the result is
                // clamped to 0..ultima.
                pagina = Math.max(0, Math.min(ultima, pagina + Integer.parseInt(a.id().substring(4))));
                return true;
            }
            // Any non-page target sends the same action, tagged with "gua-" plus the first 18
            // characters of a random UUID (the 8-4-4 groups with their dashes).
            if (modelo.noCore) NetworkHandler.sendToServer(new AlmaAcaoC2S("guardiao_core", "",
                "gua-" + UUID.randomUUID().toString().substring(0, 18)));
            else mensagemAte = System.currentTimeMillis() + MENSAGEM_MS;
            return true;
        }
        return false;
    }

    private static void som() {
        Minecraft.m_91087_().m_91106_()
            .m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1f));
    }

    // ======================== faixa: cartão "o Guardião respondeu" ========================

    /** Um aviso de defesa na fila do cliente. */
    private record Item(String definicao, int indice) {}

    /**
     * FIFO shared by chegou, which adds at the tail, and Desenho, which shows and removes the
     * head.
     */
    private static final Deque<Item> FILA = new ArrayDeque<>();
    private static final long CARTAO_MS = 4000;
    /**
     * Start time of the head card; 0 means it has not been drawn yet.
     */
    private static long desde;
    /**
     * Projection instance last used to rebuild catalogo.
     */
    private static Object lidaDe;

    private static void chegou(AlmaAvisoS2C p) {
        // Only notices of type 4 are queued, and anything arriving while six are already waiting
        // is dropped.
        if (p.tipo() != 4 || FILA.size() >= 6) return;
        FILA.addLast(new Item(p.definicao(), p.indice()));
        // O nome da Alma precisa do catálogo cadastrado; se a projeção ainda não chegou, pede uma.
        if (AlmasClienteEstado.projecao == null)
            NetworkHandler.sendToServer(new AlmaAcaoC2S("abrir", "", ""));
    }

    private static AlmasModelo catalogo = new AlmasModelo();

    /**
     * Falls back to the part after the first ':' with underscores turned into spaces, so
     * "x:guarda_real" becomes "guarda real".
     */
    static String nome(String definicao) {
        AlmaProjecaoS2C p = AlmasClienteEstado.projecao;
        // The catalog is re-read only when a different, non-null projection instance is present.
        if (p != null && p != lidaDe) { lidaDe = p; catalogo = AlmasModelo.ler(p.json()); }
        var d = catalogo.def(definicao);
        if (d != null) return d.nome();
        int i = definicao.indexOf(':');
        return (i >= 0 ? definicao.substring(i + 1) : definicao).replace('_', ' ');
    }

    /** Registra a aba e liga a fila ao aviso do servidor. */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent e) {
            e.enqueueWork(() -> {
                AlmasExtensaoCliente.registrar("guardioes", new GuardioesAba());
                // andThen keeps every handler registered before this one and runs chegou after
                // them.
                AlmasClienteEstado.aoAviso = AlmasClienteEstado.aoAviso.andThen(GuardioesAba::chegou);
            });
        }
    }

    /** Desenha o cartão do primeiro aviso da fila por alguns segundos. */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Desenho {
        private Desenho() {}

        @SubscribeEvent
        public static void aoDesenhar(RenderGuiEvent.Post e) {
            // Returns before touching the timer, so a card's four seconds start on the first frame
            // it is actually drawn.
            if (FILA.isEmpty() || TabListGate.hidesHud() || !ChampionsOverlayFrame.visible()) return;
            long agora = System.currentTimeMillis();
            if (desde == 0) desde = agora;
            // After four seconds the head is removed, and the next card starts timing from this
            // frame.
            if (agora - desde > CARTAO_MS) {
                FILA.pollFirst();
                desde = FILA.isEmpty() ? 0 : agora;
                if (FILA.isEmpty()) return;
            }
            Item k = FILA.peekFirst();
            PincelGui p = new PincelGui(e.getGuiGraphics(), 1f, agora);
            TextosMc t = TextosMc.INSTANCIA;
            // indice packs two values: the last digit is the result (2 fell, 1 wounded, anything
            // else defended), and values below 10 mean the defense paid; for example, 12 is "fell"
            // and unpaid.
            int res = k.indice() % 10;
            boolean pagou = k.indice() < 10;
            String cima = t.t("almas.relatorio.titulo"), baixo = t.t(
                res == 2 ? "almas.relatorio.caiu" : res == 1 ? "almas.relatorio.ferida"
                    : "almas.relatorio.defendeu", nome(k.definicao()));
            // O vínculo ganho só aparece quando a defesa pagou.
            String vinculo = pagou ? t.t("almas.relatorio.vinculo",
                GuardiaoServico.VINCULO_POR_DEFESA) : "";

            // Width is the wider of the title and the bottom line, where the bottom line also
            // counts the bond text plus an 8 px gap when paid, all plus 14 px of padding.
            int larg = Math.max(p.largura(cima), p.largura(baixo)
                + (pagou ? p.largura(vinculo) + 8 : 0)) + 14, h = 26;
            int W = Minecraft.m_91087_().m_91268_().m_85445_();

            // A null slot skips this frame, but the card's time keeps running.
            var b = ChampionsOverlayFrame.placeLate("almas_relatorio", larg, h, (W - larg) / 2, 34);
            if (b == null) return;

            float d = (agora - desde) / 1000f;
            // e0 eases the slide over the first 0.22 s, and sai fades the card out from 3.7 s to 4
            // s.
            float e0 = AlmaArte.back(d / 0.22f), sai = AlmaArte.sat((d - (CARTAO_MS / 1000f - 0.3f)) / 0.3f);
            int cor = res == 2 ? 0xFFE58C8C : 0xFF62D6C3;
            // Alpha ramps up over 0.15 s while the card slides in from 18 px to the left.
            p.comAlfa(AlmaArte.sat(d / 0.15f) * (1f - sai), () -> p.desloca((1f - e0) * -18, 0, () -> {
                p.plate(b.x(), b.y(), b.width(), b.height(), 4, 0xEE101B27);
                p.fill(b.x() + 5, b.y(), b.x() + b.width(), b.y() + 1, AlmaArte.alfa(cor, 0.9f));
                p.texto(cima, b.x() + 7, b.y() + 4, cor, false, 0);
                p.texto(baixo, b.x() + 7, b.y() + 14, 0xFFE4EDF3, false, 0);
                if (pagou) p.texto(vinculo, b.x() + b.width() - 7, b.y() + 14, 0xFFEBC568, false, 2);
            }));
        }
    }
}
