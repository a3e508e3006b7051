/*
 * Ranked menu screen whose data lives in RanqCliente: the first init subscribes, asks for the
 * state and, for the table or live tab, asks for that data too. Each frame copies RanqCliente's
 * current data into the Vista, re-requests the live list every two seconds, tracks the hovered
 * target with a fade-in and draws through RanqTabPintor, which returns the clickable targets.
 * Clicks are matched against those targets and dispatched by id prefix, mostly as
 * RanqCliente.enviar messages with a byte code. Removal unsubscribes the same listener.
 */
package com.dragonminez.champions.ranqueada.cliente;

import com.dragonminez.champions.ranqueada.cliente.desenho.RanqTabPintor;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class RanqTela extends BaseMenuScreen {

    private final RanqTabPintor.Vista vista = new RanqTabPintor.Vista();

    /**
     * Targets returned by the previous draw; hover and clicks are tested against them, and the
     * list stays empty until the first render.
     */
    private List<RanqTabPintor.Alvo> alvos = List.of();

    /**
     * One fixed instance, so the object passed to ouvir is the same one passed to pararDeOuvir.
     */
    private final Runnable ouvinte = () -> {};

    /**
     * Time of the first init; zero means not yet initialised, so a repeated init does not resend
     * the requests. Also the reference for the loading timeout and the live-loading check.
     */
    private long aberto;

    private long sobreDesde;

    private String sobre = "";

    /**
     * Deadline for the armed purchase confirmation.
     */
    private long confirmaAte;

    /**
     * Time of the last live request, used by the two-second refresh.
     */
    private long aoVivoPedido;

    static final long AO_VIVO_MS = 2000L;

    public RanqTela() {
        super(Component.m_237115_("gui.dragonminez.hub.ranqueada"));
    }

    public RanqTela(String aba) {
        this();
        this.vista.aba = aba == null ? "geral" : aba;
    }

    static void fecharSeAberta() {
        if (Minecraft.m_91087_().f_91080_ instanceof RanqTela tela) {
            tela.m_7379_();
        }
    }

    @Override
    protected MenuTabId activeTab() {
        return MenuTabId.RANQUEADA;
    }

    @Override
    protected int getMinGuiWidth() {
        return 620;
    }

    @Override
    protected int getMinGuiHeight() {
        return 360;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        RanqCliente.ouvir(this.ouvinte);
        // Guard against re-init: only the first init asks for data.
        if (this.aberto == 0L) {
            this.aberto = System.currentTimeMillis();
            RanqCliente.pedirEstado();
            if ("tabela".equals(this.vista.aba)) {
                pedirTabela(-1);
            }
            if ("aovivo".equals(this.vista.aba)) {
                pedirAoVivo();
            }
        }
    }

    private void pedirAoVivo() {
        this.aoVivoPedido = System.currentTimeMillis();
        RanqCliente.pedirAoVivo();
    }

    @Override
    public void m_7861_() {
        RanqCliente.pararDeOuvir(this.ouvinte);
        super.m_7861_();
    }

    private String filaId() {
        return this.vista.filaSel == 0 ? "solo" : "times";
    }

    /**
     * Sends code 5 as "queue|filter|page", e.g. "solo|<filter>|-1"; -1 is sent when the tab, queue
     * or filter changes, instead of a page number.
     */
    private void pedirTabela(long pagina) {
        RanqCliente.enviar((byte) 5, filaId() + "|" + this.vista.filtro + "|" + pagina);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Mouse is mapped into the scaled UI space so hit tests match the drawn layout.
        int mx = (int) Math.round(this.toUiX((double) mouseX));
        int my = (int) Math.round(this.toUiY((double) mouseY));

        this.beginUiScale(graphics);
        long agora = System.currentTimeMillis();
        this.vista.estado = RanqCliente.estado();
        this.vista.tabela = RanqCliente.tabela();
        this.vista.fila = RanqCliente.fila();
        this.vista.encontrada = RanqCliente.encontrada();
        this.vista.agora = RanqCliente.agora();
        this.vista.relogio = agora;
        this.vista.aoVivo = RanqCliente.aoVivo();
        // Live data counts as loading until an update newer than the screen's opening arrives.
        this.vista.aoVivoCarregando = RanqCliente.aoVivoEm() < aberto;
        // Example: requested at 10000 ms, the next request goes out on the first frame at or after
        // 12000 ms.
        if ("aovivo".equals(this.vista.aba) && agora - aoVivoPedido >= AO_VIVO_MS) {
            pedirAoVivo();
        }
        // entrandoAte - 3000 is the click time, so the pending spectate ends on timeout or when
        // live data newer than the click arrives.
        if (this.vista.entrandoAte > 0L && (agora > this.vista.entrandoAte
                || RanqCliente.aoVivoEm() > this.vista.entrandoAte - 3000L)) {
            this.vista.entrandoAte = 0L;
            this.vista.entrando = 0L;
        }
        LocalPlayer jogador = Minecraft.m_91087_().f_91074_;
        this.vista.nome = jogador == null ? "" : jogador.m_36316_().getName();
        // Loading is shown only while the state lacks "filas", and for at most 4 s.
        this.vista.carregando = !this.vista.estado.has("filas") && agora - this.aberto < 4000L;
        if (agora > this.confirmaAte) {
            this.vista.confirmando = "";
        }

        String alvoSobre = "";
        // Last matching target wins; no hover while the menu transitions.
        if (!this.isMenuTransitioning()) {
            for (RanqTabPintor.Alvo a : this.alvos) {
                if (a.em(mx, my)) {
                    alvoSobre = a.id();
                }
            }
        }
        // A new hover target restarts the fade timer.
        if (!alvoSobre.equals(this.sobre)) {
            this.sobre = alvoSobre;
            this.sobreDesde = agora;
        }
        this.vista.sobre = this.sobre;
        // Fades in over 140 ms: 70 ms after hovering gives 0.5.
        this.vista.acesoSobre = Math.min(1f, (float) (agora - this.sobreDesde) / 140f);

        // During a transition the mouse is passed as -1 so nothing highlights.
        this.alvos = RanqTabPintor.desenhar(new PincelGui(graphics, this.getUiScale(), agora), TextosMc.INSTANCIA,
                this.vista, this.getUiWidth(), this.getUiHeight(),
                this.isMenuTransitioning() ? -1 : mx, this.isMenuTransitioning() ? -1 : my);

        super.m_88315_(graphics, mx, my, partialTick);
        this.endUiScale(graphics);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double mx = this.toUiX(mouseX);
        double my = this.toUiY(mouseY);
        // Only the left button, and the first matching target consumes the click.
        if (button == 0 && !this.isMenuTransitioning()) {
            for (RanqTabPintor.Alvo a : this.alvos) {
                if (a.em(mx, my)) {
                    clique(a.id());
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling is consumed on this tab even when the list did not move.
        if ("aovivo".equals(this.vista.aba) && delta != 0) {
            if (this.vista.rolarAoVivo(delta)) {
                RanqSons.clique();
            }
            return true;
        }
        if ("tabela".equals(this.vista.aba) && delta != 0) {
            long atual = RanqCliente.num(this.vista.tabela, "pagina");
            long total = RanqCliente.num(this.vista.tabela, "paginas");
            // Scrolling down moves forward, clamped to 0..max(1,total)-1; at page 2 of 3,
            // scrolling down stays at 2 and sends nothing.
            long proxima = Math.max(0, Math.min(Math.max(1, total) - 1, atual + (delta < 0 ? 1 : -1)));
            if (proxima != atual) {
                pedirTabela(proxima);
                RanqSons.clique();
            }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Dispatches a target id by prefix; every click plays the click sound first.
     */
    private void clique(String confirmando) {
        RanqSons.clique();
        if (confirmando.startsWith("aba:")) {
            this.vista.aba = confirmando.substring(4);
            if ("tabela".equals(this.vista.aba)) {
                pedirTabela(-1);
            }
            if ("aovivo".equals(this.vista.aba)) {
                this.vista.rolagemAoVivo = 0;
                pedirAoVivo();
            }
            return;
        }
        // The id must parse as a long or nothing happens; otherwise the entering state holds for
        // up to 3 s and code 9 is sent with "#" and the id.
        if (confirmando.startsWith("assistir:")) {
            String nomeAssistido = confirmando.substring(9);
            try {
                this.vista.entrando = Long.parseLong(nomeAssistido);
            } catch (NumberFormatException ignorado) {
                return;
            }
            this.vista.entrandoAte = System.currentTimeMillis() + 3000L;
            RanqCliente.enviar((byte) 9, "#" + nomeAssistido);
            return;
        }
        if (confirmando.equals("sairAssistir")) {
            RanqCliente.enviar((byte) 10, "");
            RanqSons.tocar(RanqSons.ACEITOU, 0.6f, 0.8f);
            return;
        }
        if (confirmando.startsWith("fila:")) {
            this.vista.filaSel = "times".equals(confirmando.substring(5)) ? 1 : 0;
            return;
        }
        if (confirmando.startsWith("tfila:")) {
            // Unlike "fila:", this also reloads the table for the chosen queue.
            this.vista.filaSel = "times".equals(confirmando.substring(6)) ? 1 : 0;
            pedirTabela(-1);
            return;
        }
        if (confirmando.startsWith("filtro:")) {
            this.vista.filtro = confirmando.substring(7);
            pedirTabela(-1);
            return;
        }
        if (confirmando.startsWith("pag:")) {
            // One page forward or back, floored at 0.
            pedirTabela(Math.max(0, RanqCliente.num(this.vista.tabela, "pagina")
                    + ("pag:+1".equals(confirmando) ? 1 : -1)));
            return;
        }
        // Two-step purchase: the first click arms the key for 4 s, and a second click on the same
        // id within that window sends code 8.
        if (confirmando.startsWith("comprar:")) {
            String chave = confirmando.substring(8);
            if (confirmando.equals(this.vista.confirmando)
                    && System.currentTimeMillis() <= this.confirmaAte) {
                this.vista.confirmando = "";
                RanqCliente.enviar((byte) 8, chave);
            } else {
                this.vista.confirmando = confirmando;
                this.confirmaAte = System.currentTimeMillis() + 4000L;
            }
            return;
        }
        // The remaining plain ids; an unknown id only plays the click.
        switch (confirmando) {
            case "buscar" -> {
                RanqCliente.enviar((byte) 1, filaId());
                RanqSons.tocar(RanqSons.ACEITOU, 0.7f, 1.1f);
            }
            case "cancelar" -> RanqCliente.enviar((byte) 2, "");
            case "distante" -> RanqCliente.enviar((byte) 6, "");
            case "aceitar" -> RanqHud.aceitar();
            default -> {
            }
        }
    }
}
