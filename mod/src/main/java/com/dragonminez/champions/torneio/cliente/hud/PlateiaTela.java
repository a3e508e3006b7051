/*
 * Spectator control panel shown while watching a match from the audience. Each frame, render
 * rebuilds the panel layout from localized labels, draws the scoreboard at the top and then the
 * panel, and records the button under the mouse. A click acts only when press and release land on
 * the same button. acionar then changes the camera mode or followed fighter, opens the bracket or
 * ranked list, closes the screen, or leaves the audience, and leaving needs a second click within
 * three seconds. The render and input handlers share painel, hover, pressionado and the
 * leave-confirmation fields, and the keyboard mirrors the buttons through PlateiaControle
 * mappings.
 */
package com.dragonminez.champions.torneio.cliente.hud;

import com.dragonminez.champions.ranqueada.cliente.RanqCliente;
import com.dragonminez.champions.ranqueada.cliente.RanqTela;
import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.cliente.TorneioClienteSetup;
import com.dragonminez.champions.torneio.cliente.cena.CameraEspectador;
import com.dragonminez.champions.torneio.cliente.desenho.DicaTorneio;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.champions.torneio.comum.LadoVista;
import com.dragonminez.champions.torneio.comum.PartidaVista;
import com.dragonminez.common.init.MainSounds;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class PlateiaTela extends Screen {

    /**
     * Window in milliseconds in which a second click on "sair" confirms leaving; m_86600_ disarms
     * the confirmation once it has passed.
     */
    private static final long CONFIRMA_MS = 3000L;

    /**
     * Layout from the latest rendered frame, which the mouse handlers hit-test against; while it
     * is null, clicks fall through to super.
     */
    private PlateiaLayout.Painel painel;
    private String hover;
    /**
     * Button under the mouse when the left button went down, compared with the one under it on
     * release.
     */
    private String pressionado;
    private boolean confirmandoSair;
    /**
     * Time of the first "sair" click, in milliseconds, that armed the confirmation.
     */
    private long confirmaT;

    public PlateiaTela() {
        super(Component.m_237115_("torneio.plateia.painel.titulo"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Sem fundo escuro de tela: o mundo segue à mostra atrás do painel — só o
     * rodapé do menu é desenhado, na própria render.
     */
    @Override
    public void m_280273_(GuiGraphics g) {
        // intencionalmente vazio
    }

    private static Textos tx() {
        return TextosMc.INSTANCIA;
    }

    /**
     * Plays the confirm sound when confirma is true, otherwise the short pip.
     */
    private static void som(boolean confirma) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(
                confirma ? MainSounds.CONFIRM_MENU.get() : MainSounds.PIP_MENU.get(), 1.0F));
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Fora da plateia, o painel não tem o que mostrar.
        if (!PlateiaControle.naPlateia()) {
            m_7379_();
        }
        // Example: the first click arms at t, and a tick at t+3001 clears the flag, so the next
        // click arms again instead of leaving.
        if (confirmandoSair && System.currentTimeMillis() - confirmaT > CONFIRMA_MS) {
            confirmandoSair = false;
        }
    }

    /**
     * FFA titles name the heat by confrontoId, ranked titles show just the two names, and
     * tournament duels show the confrontoId and both names; the result is joined to the panel
     * title with a middle dot.
     */
    static String titulo(Textos tx, PartidaVista v) {
        String luta = PlacarHud.ehFfa(v)
                ? tx.t("torneio.plateia.painel.bateria", v.confrontoId())
                : ranqueada(v)
                ? tx.t("ranqueada.assistir.painel.luta", v.a().nome(), v.b().nome())
                : tx.t("torneio.plateia.painel.luta", v.confrontoId(), v.a().nome(), v.b().nome());
        return tx.t("torneio.plateia.painel.titulo") + " \u00b7 " + luta;
    }

    /**
     * A partida que o painel está assistindo é uma de ranqueada? A câmera de plateia pode
     * estar numa ranqueada ou num torneio — e o sair e o "ver chave" precisam lidar com os dois.
     */
    static boolean ranqueada(PartidaVista v) {
        // Ranked matches are recognised only by this torneioId value; a null view counts as not
        // ranked.
        return v != null && v.torneioId() == -77;
    }

    /** Os nomes dos lutadores da batalha acompanhada, deduplicados. */
    private static List<String> lutadores(PartidaVista v) {
        // The insertion-ordered set keeps the first-seen order and drops a player listed on more
        // than one side, and names that come back empty are skipped.
        LinkedHashSet<UUID> ids = new LinkedHashSet<>();
        if (PlacarHud.ehFfa(v)) {
            for (LadoVista l : v.lados()) {
                ids.addAll(l.jogadores());
            }
        } else {
            ids.addAll(v.a().jogadores());
            ids.addAll(v.b().jogadores());
        }
        List<String> nomes = new ArrayList<>();
        for (UUID id : ids) {
            String n = PlacarHud.nomeDe(id);
            if (!n.isEmpty()) {
                nomes.add(n);
            }
        }
        return nomes;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        PartidaVista v = TorneioClienteEstado.partida();
        // With no match, or when meuLado is not 0, nothing is drawn, super is not called, and
        // painel keeps the previous frame's layout.
        if (v == null || v.meuLado() != 0) {
            return;
        }
        Textos tx = tx();
        long agora = System.currentTimeMillis();
        long sAgora = TorneioClienteEstado.servidorAgora();
        PincelGui P = new PincelGui(g, 1f, agora);

        // Rodapé sutil para o menu não brigar com o placar no topo da tela.
        P.gradV(0, f_96544_ - 130, f_96543_, f_96544_, 0x00000000, 0x8C000000);

        // The scoreboard is drawn before painel is rebuilt, so its fit check uses the previous
        // frame's panel box.
        placar(P, tx, v, sAgora);

        PlateiaLayout.PainelEntrada in = new PlateiaLayout.PainelEntrada();
        in.largura = P::largura;
        in.W = f_96543_;
        in.H = f_96544_;
        in.titulo = titulo(tx, v);
        in.rotuloCamera = tx.t("torneio.plateia.painel.camera");
        in.rotuloLutador = tx.t("torneio.plateia.painel.lutador");
        for (int i = 0; i < 3; i++) {
            in.modos[i] = PlateiaPintor.rotuloModo(tx, PlateiaPintor.MODOS[i]);
        }
        // Keeps the widest fighter name so the layout reserves room for it; on equal widths the
        // earlier name stays.
        for (String nome : lutadores(v)) {
            if (P.largura(nome) > P.largura(in.lutadorMaior)) {
                in.lutadorMaior = nome;
            }
        }
        // Numa ranqueada o botão da chave vira a lista dos participantes.
        in.verChave = ranqueada(v)
                ? tx.t("ranqueada.assistir.painel.lista")
                : tx.t("torneio.ui.acao.ver_chave");
        // Sizing with the longer of the two leave labels keeps the button from changing width when
        // it switches to the confirmation text.
        in.sair = longo(P, tx.t("torneio.chave.sair_plateia"), tx.t("torneio.plateia.sair.confirmar"));
        in.voltar = tx.t("torneio.plateia.painel.voltar");
        painel = PlateiaLayout.painel(in);

        // Hover is hit-tested against the new layout and feeds both the highlight and the tooltip.
        hover = PlateiaPintor.alvo(painel, mx, my);
        PlateiaPintor.Quadro q = new PlateiaPintor.Quadro();
        q.P = painel;
        q.tx = tx;
        q.titulo = in.titulo;
        q.modo = CameraEspectador.modo();
        q.cameraAtiva = CameraEspectador.ativa();
        q.lutador = PlacarHud.nomeDe(CameraEspectador.alvo());
        q.hover = hover;
        q.confirmandoSair = confirmandoSair;
        q.rotuloChave = in.verChave;
        PlateiaPintor.painel(P, q);

        // Called after the panel, so any widgets from super draw on top of it.
        super.m_88315_(g, mx, my, pt);

        String dica = dica(tx, hover);
        if (dica != null) {
            // The tooltip is pushed to z 400 so it stays above the panel and the widgets.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0f, 0f, 400f);
            DicaTorneio.desenhar(P, dica, mx, my, f_96543_, f_96544_);
            g.m_280168_().m_85849_();
        }
    }

    /** O mais longo entre o rótulo normal e o de confirmação. */
    private static String longo(PincelGui P, String a, String b) {
        // On equal widths the normal label a is used.
        return P.largura(a) >= P.largura(b) ? a : b;
    }

    /**
     * O placar da partida no topo. Fora do FFA, com a transmissão ativa, nada é desenhado.
     * No FFA, a lista só é desenhada se couber acima do painel.
     */
    private void placar(PincelGui P, Textos tx, PartidaVista v, long sAgora) {
        // Outside FFA, an active broadcast HUD takes the top of the screen, so no scoreboard is
        // drawn here.
        if (!PlacarHud.ehFfa(v) && TransmissaoHud.ativa()) {
            return;
        }
        if (PlacarHud.ehFfa(v)) {
            FfaLayout.Entrada in = FfaPintor.entrada(P, tx, v, f_96543_, sAgora, false);
            in.y = 4;
            FfaLayout.Resultado r = FfaLayout.calcular(in);

            int[] lista = r.lista;
            // The list top is the lower of 8 px under the score box and 30 px above vertical
            // centre; for example, H 480, list height 200 and box bottom 40 give max(48, 110) =
            // 110.
            int cima = Math.max(r.caixa[1] + r.caixa[3] + 8, (f_96544_ - lista[3]) / 2 - 30);
            // On the first frame there is no panel yet, so 120 px above the bottom stands in as
            // the limit.
            int limite = painel == null ? f_96544_ - 120 : painel.caixa[1];
            // If the list would reach within 4 px of the limit, only its rows are cleared, and the
            // rest of the result is still drawn.
            if (cima + lista[3] <= limite - 4) {
                FfaLayout.moverLista(r, f_96543_ - lista[2] - 8, cima, r.linhas.length);
            } else {
                r.linhas = new int[0][];
            }
            FfaPintor.desenhar(P, tx, r, v, sAgora, PlacarHud.seguido(v));
        } else {
            PlacarLayout.Entrada in = PlacarPintor.entrada(P, tx, v, f_96543_, sAgora, false);
            in.y = 4;
            PlacarPintor.desenhar(P, tx, PlacarLayout.calcular(in), v, sAgora, PlacarHud.seguido(v));
        }
    }

    private String dica(Textos tx, String alvo) {
        // Tooltips exist only for the mode buttons and the previous/next fighter buttons.
        if (alvo == null || !(alvo.startsWith("modo:") || alvo.equals("ant") || alvo.equals("prox"))) {
            return null;
        }
        // Every mode button shares the camera-cycle key, while the arrows use their own keys.
        String tecla = PlateiaControle.nome(alvo.startsWith("modo:") ? PlateiaControle.CAMERA
                : alvo.equals("ant") ? PlateiaControle.ANTERIOR : PlateiaControle.PROXIMO);
        String texto = switch (alvo) {
            case "modo:0" -> tx.t("torneio.plateia.dica.transmissao");
            case "modo:1" -> tx.t("torneio.plateia.dica.seguir");
            case "modo:2" -> tx.t("torneio.plateia.dica.livre");
            default -> tx.t("torneio.plateia.dica.lutador");
        };
        // An empty key name leaves off the key line.
        return tecla.isEmpty() ? texto : texto + "\n" + tx.t("torneio.plateia.dica.tecla", tecla);
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Only the left button is claimed, and only over a panel button.
        if (btn == 0 && painel != null) {
            pressionado = PlateiaPintor.alvo(painel, mx, my);
            if (pressionado != null) {
                return true; // engole o clique — o mundo não reage "atrás" do painel
            }
        }
        return super.m_6375_(mx, my, btn);
    }

    @Override
    public boolean m_6348_(double mx, double my, int btn) {
        // pressionado is cleared first, so a stale press never carries over to a later release.
        String p = pressionado;
        pressionado = null;
        // Releasing over a different button, or off the panel, cancels the click.
        if (btn == 0 && p != null && painel != null && p.equals(PlateiaPintor.alvo(painel, mx, my))) {
            acionar(p);
            return true;
        }
        return super.m_6348_(mx, my, btn);
    }

    private void acionar(String alvo) {
        PartidaVista v = TorneioClienteEstado.partida();
        // If the match view is gone, any click just closes the screen.
        if (v == null) {
            m_7379_();
            return;
        }
        // Camera buttons do nothing while the spectator camera is inactive, while the bracket,
        // back and leave buttons still work.
        boolean live = CameraEspectador.ativa();
        switch (alvo) {
            case "ant" -> {
                if (live) {
                    CameraEspectador.alvoAnterior();
                    som(false);
                }
            }
            case "prox" -> {
                if (live) {
                    CameraEspectador.proximoAlvo();
                    som(false);
                }
            }
            case "chave" -> {
                som(false);
                // Numa ranqueada abre a lista ao vivo; num torneio, a chave dele.
                if (ranqueada(v)) {
                    Minecraft.m_91087_().m_91152_(new RanqTela("aovivo"));
                } else {
                    TorneioClienteSetup.abrirChave(v.torneioId());
                }
            }
            case "voltar" -> {
                som(false);
                m_7379_();
            }
            case "sair" -> {
                // The first click only arms the confirmation; a second click while armed sends the
                // leave request, with byte 10 to the ranked channel or byte 12 with the torneioId
                // to the tournament one.
                if (!confirmandoSair) {
                    confirmandoSair = true;
                    confirmaT = System.currentTimeMillis();
                    som(false);
                    return;
                }
                if (ranqueada(v)) {
                    RanqCliente.enviar((byte) 10, "");
                } else {
                    TorneioClienteEstado.enviar((byte) 12, v.torneioId(), "");
                }
                som(true);
                m_7379_();
            }
            default -> {
                if (alvo.startsWith("modo:") && live) {
                    // The text after "modo:" is the index into PlateiaPintor.MODOS.
                    CameraEspectador.modo(PlateiaPintor.MODOS[Integer.parseInt(alvo.substring(5))]);
                    som(false);
                }
            }
        }
    }

    // O atalho que abriu o painel também o fecha.
    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        boolean live = CameraEspectador.ativa();
        // Each mapped key is consumed even while the camera is inactive, so it never reaches
        // super.
        if (PlateiaControle.PAINEL.m_90832_(key, scan)) {
            m_7379_();
            return true;
        }
        if (PlateiaControle.CAMERA.m_90832_(key, scan)) {
            if (live) {
                CameraEspectador.modo(PlateiaPintor.proximoModo(CameraEspectador.modo()));
                som(false);
            }
            return true;
        }
        if (PlateiaControle.PROXIMO.m_90832_(key, scan)) {
            if (live) {
                CameraEspectador.proximoAlvo();
                som(false);
            }
            return true;
        }
        if (PlateiaControle.ANTERIOR.m_90832_(key, scan)) {
            if (live) {
                CameraEspectador.alvoAnterior();
                som(false);
            }
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }
}
