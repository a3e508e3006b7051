package com.dragonminez.champions.torneio.cliente.tela.comunidade;

import com.dragonminez.champions.titulos.cliente.TitulosClienteEstado;
import com.dragonminez.champions.torneio.cliente.ChaveIndice;
import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.tela.ChaveTela;
import com.dragonminez.champions.torneio.cliente.tela.ChaveVistas;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosLayout;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosPintor;
import com.dragonminez.champions.torneio.comum.ChaveVista;
import com.dragonminez.champions.torneio.comum.InscritoLinha;
import com.dragonminez.champions.torneio.comum.PainelAnfitriao;
import com.dragonminez.champions.torneio.comum.PartidaVista;
import com.dragonminez.champions.torneio.comum.RegraChip;
import com.dragonminez.champions.torneio.comum.TorneioResumo;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
/**
 * A tela do anfitrião de um torneio. Três molduras — informações, lista de inscritos, ações — cada uma com
 * a própria rolagem. "Ver chave" abre a chave do torneio.
 *
 * <p>O painel é pedido ao servidor ao abrir e o pedido é renovado periodicamente enquanto a tela está aberta.
 */
public class PainelAnfitriaoTela extends TelaComunidade {

    /** Intervalo entre pedidos do painel. */
    private static final long INTERESSE_MS = 30_000L;
    /** Tempo que um clique espera o servidor antes de soltar a trava. */
    private static final long ESPERA_MS = 4_000L;
    /** Tempo atrás do qual um painel que não chega é tomado como acesso negado, não como demora. */
    private static final long CARREGANDO_MS = 6_000L;
    /** Teto das justificativas de encerrar e de expulsar. */
    private static final int MAX_MOTIVO = 200;

    /** O torneio deste painel. */
    public final int torneioId;
    private final PainelAnfitriaoPintor.Ui ui = new PainelAnfitriaoPintor.Ui();
    /**
     * Kept in a field because ouvir and pararDeOuvir must get the same instance; a fresh
     * this::aoMudar would not unregister the one added.
     */
    private final Runnable ouvinte = this::aoMudar;

    /** O painel já tratado, para reagir só quando chega um novo. */
    private PainelAnfitriao visto;
    /**
     * Time the screen first initialised; zero until then, so a repeated init neither resets it nor
     * sends another request.
     */
    private long aberto;
    private long pedidoT;
    private long pendenteT;
    private boolean pediuChave;
    private Molduras.Painel[] molduras;
    private Formulario.Resultado formInfo;
    private Formulario.Resultado formAcoes;
    /** O quadro do último desenho (poderes, painel, agora…), usado também pelas ações. */
    private PainelAnfitriaoPintor.Quadro quadro;

    public PainelAnfitriaoTela(int torneioId) {
        super(titulo(torneioId));
        this.torneioId = torneioId;
        // Going back from here returns to this tournament.
        voltarPara = torneioId;
    }

    private static Component titulo(int id) {
        String nome = TorneioClienteEstado.torneio(id).map(TorneioResumo::nome).orElse("");
        PainelAnfitriao p = TorneioClienteEstado.painel();
        // Falls back to the panel's name when the tournament summary is not known yet.
        if (nome.isEmpty() && p != null && p.torneioId() == id) nome = p.torneio().nome();
        return nome.isEmpty() ? Component.m_237115_("torneio.painel.titulo.curto")
                : Component.m_237110_("torneio.painel.titulo", nome);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        TorneioClienteEstado.ouvir(ouvinte);
        campo("campo:aviso", 120, Campo::imprimivel);
        campo("campo:motivo", MAX_MOTIVO, Campo::imprimivel);
        campo("campo:expulsao", MAX_MOTIVO, Campo::imprimivel);
        // Init can run more than once for the same screen; only the first run starts the loading
        // clock and asks for the panel.
        if (aberto == 0L) { aberto = System.currentTimeMillis(); pedir(); }
    }

    @Override
    public void m_7861_() {
        // Stop listening before the screen goes away so state changes no longer reach it.
        TorneioClienteEstado.pararDeOuvir(ouvinte);
        super.m_7861_();
    }

    /** Pede o painel ao servidor e marca a hora do pedido. */
    private void pedir() { pedidoT = System.currentTimeMillis(); TorneioClienteEstado.pedirPainel(torneioId); }

    private PainelAnfitriao painel() {
        PainelAnfitriao p = TorneioClienteEstado.painel();
        // A panel for another tournament is treated as no panel.
        return p != null && p.torneioId() == torneioId ? p : null;
    }

    // ---------------------------------------------------------------- estado

    private void aoMudar() {
        PainelAnfitriao p = painel();
        // Compared by identity, so a notification that leaves the same panel object does nothing.
        if (p == null || p == visto) return;
        visto = p;
        ui.pendente = null; // um painel novo solta a trava da ação pendente
        // Se o inscrito escolhido para expulsão saiu da lista, fecha a escolha.
        if (ui.expulsando != null) {
            boolean ainda = false;
            for (InscritoLinha l : p.inscritos()) ainda |= l.uuid().equals(ui.expulsando);
            if (!ainda) fecharExpulsao();
        }
        // Once the tournament is no longer active, the cancel and close prompts are dropped.
        if (!PainelAnfitriaoPintor.ativo(p.torneio())) { ui.confirmandoCancelar = false; ui.mostrarEncerrar = false; }
    }

    private void fecharExpulsao() {
        ui.expulsando = null;
        ui.expulsandoNome = "";
        ui.confirmandoExpulsar = false;
        campos.get("campo:expulsao").limpar();
        // Focus is released only if it was on the cleared field.
        if ("campo:expulsao".equals(foco)) soltarFoco();
    }

    // ---------------------------------------------------------------- desenho

    @Override
    protected List<TorneiosPintor.Alvo> desenhar(PincelGui p, Textos tx, long agora) {
        // Renova o pedido do painel periodicamente.
        if (agora - pedidoT > INTERESSE_MS) pedir();
        // Solta a trava de um clique sem resposta para não parecer congelado.
        if (ui.pendente != null && agora - pendenteT > ESPERA_MS) ui.pendente = null;
        // A confirmação de expulsar cai quando deixa de estar armada.
        if (ui.confirmandoExpulsar && !armado("expulsar")) ui.confirmandoExpulsar = false;

        // Rebuilt every frame from W and H so a resize takes effect at once.
        molduras = Molduras.painelAnfitriao(W, H);
        PainelAnfitriao v = painel();
        if (v == null) {
            // Sem painel: mostra que está carregando ou, passado o prazo, que não há acesso.
            Molduras.desenhar(p, molduras[0], tx.t("torneio.painel.titulo.curto").toUpperCase(Locale.ROOT),
                    0xFFE9845C, 0xFFE4EDF3);
            Molduras.desenhar(p, molduras[1], "", 0xFFE9845C, 0xFFE4EDF3);
            Molduras.desenhar(p, molduras[2], "", 0xFFE9845C, 0xFFE4EDF3);
            // For example, with nothing received 6 s after opening, the text switches from loading
            // to no access.
            boolean esperando = agora - aberto < CARREGANDO_MS;
            Molduras.aviso(p, molduras[1].area, tx.t(esperando ? "torneio.painel.carregando"
                    : "torneio.painel.sem_acesso"), 0xFF8C9DAC, true);
            // No click targets while there is no panel.
            return new ArrayList<>();
        }

        TorneioResumo t = v.torneio();
        // States from 3 up, except 7, show the bracket.
        boolean depoisDoSorteio = t.estado() >= 3 && t.estado() != 7;
        // Pede a vista da chave uma vez, se ainda não chegou.
        if (t.estado() >= 4 && !pediuChave && TorneioClienteEstado.chave(torneioId).isEmpty()) {
            // Set before asking, so a bracket that never arrives is not requested again every
            // frame.
            pediuChave = true;
            TorneioClienteEstado.pedirChave(torneioId);
        }

        quadro = new PainelAnfitriaoPintor.Quadro();
        quadro.P = molduras;
        quadro.v = v;
        quadro.pod = PoderesVista.de(v);
        quadro.tx = tx;
        quadro.largura = medida;
        quadro.compacto = Molduras.compacto(H);
        // The quadro uses server time; e.agoraMs keeps the local clock that the timeouts here use.
        quadro.agora = TorneioClienteEstado.servidorAgora();
        quadro.zona = ZoneId.systemDefault();
        quadro.ui = ui;
        quadro.e.hover = hover;
        quadro.e.foco = foco;
        quadro.e.campos = campos;
        quadro.e.agoraMs = agora;
        quadro.temChave = depoisDoSorteio;
        quadro.defs = TitulosClienteEstado::def;
        // Com a chave em mãos e sem estar lutando numa partida, aponta a partida ao vivo em destaque.
        ChaveVista cv = TorneioClienteEstado.chave(torneioId).orElse(null);
        PartidaVista pv = TorneioClienteEstado.partida();
        if (cv != null && (pv == null || pv.meuLado() == 0))
            quadro.assistir = ChaveVistas.destaqueAoVivo(new ChaveIndice(cv));

        // Mede os formulários e prende a rolagem de cada moldura à altura do conteúdo.
        formInfo = PainelAnfitriaoPintor.info(quadro).calcular(
                PainelAnfitriaoPintor.area(molduras[0])[2]);
        formAcoes = PainelAnfitriaoPintor.acoes(quadro).calcular(
                PainelAnfitriaoPintor.area(molduras[2])[2]);
        prender("info", FormularioPintor.rolagemMaxima(formInfo, PainelAnfitriaoPintor.area(molduras[0])));
        prender("acoes", FormularioPintor.rolagemMaxima(formAcoes, PainelAnfitriaoPintor.area(molduras[2])));
        int[] al = PainelAnfitriaoPintor.area(molduras[1]);
        int linhaIn = PainelAnfitriaoPintor.linhaInscrito(quadro.compacto);
        // Max scroll is rows times row height minus visible height, e.g. 10 × 20 − 150 = 50.
        prender("lista", v.inscritos().size() * linhaIn - al[3]);

        // Read after the prender calls so the values are already bounded by the new content
        // heights.
        quadro.rolInfo = rolagem("info");
        quadro.rolAcoes = rolagem("acoes");
        quadro.rolLista = rolagem("lista");
        return PainelAnfitriaoPintor.desenhar(p, quadro, formInfo, formAcoes);
    }

    // ---------------------------------------------------------------- ações

    /** Envia uma ação ao servidor, se não houver outra pendente, e prende a trava até a resposta. */
    private void enviar(byte acao, String botao, String arg) {
        // Only one action in flight; further clicks are ignored without feedback.
        if (ui.pendente != null) return;
        ui.pendente = botao;
        pendenteT = System.currentTimeMillis();
        // A null argument is sent as an empty string.
        TorneioClienteEstado.enviar(acao, torneioId, arg == null ? "" : arg);
        confirmar();
    }

    @Override
    protected void acionar(String id) {
        PainelAnfitriao v = painel();
        // Nothing to act on before the first draw with a panel.
        if (v == null || quadro == null) return;
        TorneioResumo t = v.torneio();
        PoderesVista pod = quadro.pod;

        // Escolher quem expulsar abre a confirmação na moldura de ações.
        if (id.startsWith("exp:")) {
            if (!PainelAnfitriaoPintor.podeExpulsar(quadro)) return;
            UUID u;
            // A malformed id is ignored.
            try { u = UUID.fromString(id.substring(4)); } catch (IllegalArgumentException e) { return; }
            for (InscritoLinha l : v.inscritos()) {
                // Only a player still in the list becomes the one chosen.
                if (l.uuid().equals(u)) { ui.expulsando = u; ui.expulsandoNome = l.nome(); }
            }
            // A new choice always starts unconfirmed, with the button disarmed and the actions
            // frame scrolled to the top.
            ui.confirmandoExpulsar = false;
            desarmar("expulsar");
            zerarRolagem("acoes");
            focar("campo:expulsao");
            clique();
            return;
        }

        switch (id) {
            case "divulgar" -> enviar((byte) 18, id, "");

            case "chave" -> {
                TorneioClienteEstado.pedirChave(torneioId);
                ChaveTela tela = new ChaveTela(torneioId);
                tela.voltarPara(torneioId);
                clique();
                switchMenu(tela);
            }

            // Pede para assistir à partida ao vivo em destaque e fecha a tela.
            case "assistir" -> {
                if (quadro.assistir == null) return;
                // Sent without the pending lock because the screen closes right after.
                TorneioClienteEstado.enviar((byte) 7, torneioId, quadro.assistir);
                confirmar();
                fechar();
            }

            case "pausar" -> enviar((byte) 19, id,
                    pod.maxPausaMinutos > 0 ? String.valueOf(PainelAnfitriaoPintor.pausaMinutos(quadro)) : "");
            case "retomar" -> enviar((byte) 20, id, "");
            case "menos:pausa", "mais:pausa" -> {
                int atual = PainelAnfitriaoPintor.pausaMinutos(quadro);
                int s = id.startsWith("mais") ? 1 : -1;
                // Bounded to [1, max(1, maxPausaMinutos)]; with a limit of 0 the value stays 1.
                ui.pausaMinutos = Math.max(1, Math.min(Math.max(1, pod.maxPausaMinutos),
                        atual + s * PainelAnfitriaoPintor.passoPausa(atual, s)));
                clique();
            }
            case "menos:adiar", "mais:adiar" -> {
                // Starts from 15 when unset and moves in steps of 5, e.g. unset plus minus gives
                // 10.
                int atual = ui.adiarMinutos <= 0 ? 15 : ui.adiarMinutos;
                atual += (id.startsWith("mais") ? 1 : -1) * 5;
                // The floor of 5 wins, so with maxAdiarMinutos below 5 the value is 5.
                ui.adiarMinutos = Math.max(5, Math.min(pod.maxAdiarMinutos, atual));
                clique();
            }
            case "adiar:sim" -> {
                // Same default and bounds as the buttons, so sending untouched sends 15, or the
                // limit if lower.
                int min = Math.max(5, Math.min(pod.maxAdiarMinutos,
                        ui.adiarMinutos <= 0 ? 15 : ui.adiarMinutos));
                enviar((byte) 22, id, String.valueOf(min));
            }

            case "avisar" -> {
                Campo c = campos.get("campo:aviso");
                if (c.vazio()) { focar("campo:aviso"); clique(); return; }
                // The trimmed text is sent and the field cleared right away.
                if (ui.pendente != null) return;
                enviar((byte) 23, id, c.texto().trim());
                c.limpar();
                soltarFoco();
            }

            // Cancelar: primeiro clique arma a confirmação, o segundo pede.
            case "cancelar" -> { ui.confirmandoCancelar = true; zerarRolagem("acoes"); clique(); }
            // Ignored unless the first click armed the confirmation.
            case "cancelar:sim" -> { if (!ui.confirmandoCancelar) return; ui.confirmandoCancelar = false;
                    // Cancel and close share action 17; cancel sends no reason, close sends the
                    // trimmed reason.
                    enviar((byte) 17, id, ""); }
            case "cancelar:nao" -> { ui.confirmandoCancelar = false; clique(); }

            // Encerrar exige a justificativa antes de pedir.
            case "encerrar" -> { ui.mostrarEncerrar = true; focar("campo:motivo"); clique(); }
            case "encerrar:nao" -> { ui.mostrarEncerrar = false; campos.get("campo:motivo").limpar();
                    soltarFoco(); clique(); }
            case "encerrar:sim" -> {
                Campo c = campos.get("campo:motivo");
                if (c.vazio()) { focar("campo:motivo"); clique(); return; }
                // Without confirmation only the click sounds, and the request waits for the next
                // click.
                if (!confirmacao("encerrar")) { clique(); return; }
                enviar((byte) 17, id, c.texto().trim());
            }

            case "expulsar:nao" -> { fecharExpulsao(); clique(); }
            case "expulsar:sim" -> {
                Campo c = campos.get("campo:expulsao");
                // Nothing to confirm when no player was chosen.
                if (ui.expulsando == null) return;
                if (c.vazio()) { focar("campo:expulsao"); clique(); return; }
                if (ui.pendente != null) return;
                // Sem a confirmação, arma-a e espera o próximo clique.
                if (!confirmacao("expulsar")) { ui.confirmandoExpulsar = true; clique(); return; }
                // Argument is the player's UUID, a bar, then the trimmed reason.
                enviar((byte) 21, id, ui.expulsando + "|" + c.texto().trim());
                // The choice closes as soon as the request is sent, without waiting for the reply.
                fecharExpulsao();
            }
            default -> { }
        }

        // After any action on an inactive tournament the cancel prompt is dropped.
        if (!PainelAnfitriaoPintor.ativo(t)) ui.confirmandoCancelar = false;
    }

    @Override
    protected void enter(String campoId) {
        // Enter in a field does what that field's confirm button does.
        switch (campoId) {
            case "campo:aviso" -> acionar("avisar");
            case "campo:expulsao" -> acionar("expulsar:sim");
            case "campo:motivo" -> acionar("encerrar:sim");
            default -> soltarFoco();
        }
    }

    /** Rola a moldura sob o cursor; cada uma tem a sua rolagem. */
    @Override
    protected boolean rolar(double mx, double my, float passo) {
        // Before the first draw there is nothing to scroll.
        if (molduras == null) return false;
        if (TorneiosLayout.dentro(molduras[0].area, mx, my)) {
            // Info and actions move 24 px per step; the list moves two rows per step.
            rolarPor("info", passo * 24);
            return true;
        }
        if (TorneiosLayout.dentro(molduras[1].area, mx, my)) {
            rolarPor("lista", passo * PainelAnfitriaoPintor.linhaInscrito(
                    Molduras.compacto(H)) * 2);
            return true;
        }
        if (TorneiosLayout.dentro(molduras[2].area, mx, my)) {
            rolarPor("acoes", passo * 24);
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- dicas

    @Override
    protected String dica(Textos tx, String id) {
        PainelAnfitriao v = painel();
        if (v == null) return null;
        TorneioResumo t = v.torneio();
        if (id.equals("codigo")) {
            return tx.t("torneio.ui.codigo") + ": " + t.codigoRegras() + "\n" + tx.t("torneio.ui.codigo.dica");
        }
        if (id.startsWith("chip:")) {
            int i;
            try { i = Integer.parseInt(id.substring(5)); } catch (NumberFormatException e) { return null; }
            // Out-of-range chip indexes give no tip.
            if (i < 0 || i >= t.chips().size()) return null;
            RegraChip c = t.chips().get(i);
            String s = TorneiosPintor.textoChip(tx, c);
            // The forbidden-items chip lists them instead of its own tip text.
            if (TorneiosPintor.chipDeProibidas(c) && !t.proibidas().isEmpty())
                return s + "\n" + PainelAnfitriaoPintor.proibidas(tx, t);
            String d = tx.ou(c.chave() + ".dica", "");
            return d.isEmpty() ? s : s + "\n" + d;
        }
        if (id.startsWith("ins:")) {
            for (InscritoLinha l : v.inscritos()) {
                if (("ins:" + l.uuid()).equals(id)) {
                    StringBuilder b = new StringBuilder(l.nome());
                    if (!l.claTag().isEmpty()) b.append(" [").append(l.claTag()).append(']');
                    b.append('\n').append(tx.t(l.online() ? "torneio.painel.online" : "torneio.painel.offline"));
                    // The confirmation line appears only from state 2 on.
                    if (t.estado() >= 2)
                        b.append('\n').append(tx.t(l.confirmado() ? "torneio.painel.confirmou"
                                : "torneio.painel.nao_confirmou"));
                    if (!l.parceiro().isEmpty()) b.append('\n').append(tx.t("torneio.painel.dupla", l.parceiro()));
                    return b.toString();
                }
            }
            return null;
        }
        if (id.startsWith("exp:")) return tx.t("torneio.painel.expulsar.dica");
        return null;
    }
}
