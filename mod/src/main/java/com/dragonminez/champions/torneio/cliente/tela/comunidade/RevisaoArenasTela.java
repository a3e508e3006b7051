/*
 * Runs the arena review screen: on opening it sends a request with code 20 and listens for the
 * answers that `ArenasComunidadeCliente` stores. Each frame it takes the latest `RevisaoVista`,
 * builds the two forms with `RevisaoPintor`, clamps their scroll and paints them. Clicks arrive in
 * `acionar` as target ids and become queue actions. Only one action can be pending at a time, and
 * that state lives in `ui`. This `ui` object is shared with the painter, and both the screen and
 * the painter read and write it.
 */
package com.dragonminez.champions.torneio.cliente.tela.comunidade;

import com.dragonminez.champions.arenas.cliente.ArenasComunidadeCliente;
import com.dragonminez.champions.arenas.rede.RevisaoLinha;
import com.dragonminez.champions.arenas.rede.RevisaoVista;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosLayout;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosPintor;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class RevisaoArenasTela extends TelaComunidade {

    // Tempo até liberar um botão em espera que não recebeu resposta.
    private static final long ESPERA_MS = 4000L;
    // Tempo mostrando "carregando" antes de assumir que não veio resposta (não-staff).
    private static final long CARREGANDO_MS = 5000L;
    private static final int MAX_TEXTO = 200;

    private final RevisaoPintor.Ui ui = new RevisaoPintor.Ui();
    /**
     * The listener is kept in a field so that the same instance given to `ouvir` can later be
     * given to `pararDeOuvir`. A fresh `this::aoMudar` would be a new object each time.
     */
    private final Runnable ouvinte = this::aoMudar;

    /**
     * Holds the last view handled by `aoMudar`. While this is null, `desenhar` shows only the
     * placeholder panels.
     */
    private RevisaoVista visto;
    /**
     * Holds the opening time in milliseconds. Zero means the screen has not opened yet.
     */
    private long aberto;
    /**
     * Holds the time the pending action was sent, which is compared against `ESPERA_MS`.
     */
    private long pendenteT;
    /**
     * Holds the panels from the last frame. `rolar` uses them to hit-test the mouse, and they stay
     * null until the first frame is drawn.
     */
    private Molduras.Painel[] paineis;

    public RevisaoArenasTela() {
        super(Component.m_237115_("torneio.ui.revisao.titulo"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        ArenasComunidadeCliente.ouvir(ouvinte);
        campo("campo:recado", MAX_TEXTO, Campo::imprimivel);
        campo("campo:motivo", MAX_TEXTO, Campo::imprimivel);
        // The open time and the initial request happen only on the first call. Later calls keep
        // the original `aberto`, so the loading timeout is not restarted.
        if (aberto == 0L) {
            aberto = System.currentTimeMillis();
            ArenasComunidadeCliente.enviar((byte) 20, "", "");
        }
    }

    @Override
    public void m_7861_() {
        ArenasComunidadeCliente.pararDeOuvir(ouvinte);
        super.m_7861_();
    }

    private void aoMudar() {
        RevisaoVista nova = ArenasComunidadeCliente.revisao();
        // This compares by identity: the same `RevisaoVista` instance is not processed twice.
        if (nova == null || nova == visto) {
            return;
        }
        // On the first answer, the text fields are left alone, because no earlier selection
        // existed.
        boolean primeira = visto == null;
        visto = nova;
        // Any new answer ends the pending wait and cancels a half-done force confirmation.
        ui.pendente = null;
        ui.confirmandoForcar = false;
        // Se a arena escolhida mudou com a nova resposta, os campos da anterior são descartados.
        if (!primeira && RevisaoPintor.escolhida(nova, ui) != null
                && !RevisaoPintor.escolhida(nova, ui).id().equals(ui.sel)) {
            limparTextos();
        }
    }

    private void limparTextos() {
        campos.get("campo:recado").limpar();
        campos.get("campo:motivo").limpar();
        // Focus is released only when a field holds it.
        if (foco != null) {
            soltarFoco();
        }
    }

    @Override
    protected List<TorneiosPintor.Alvo> desenhar(PincelGui p, Textos tx, long agora) {
        // Example: an action sent at 10000 ms is freed once `agora` passes 14000 ms.
        if (ui.pendente != null && agora - pendenteT > ESPERA_MS) {
            ui.pendente = null;
        }
        // The force confirmation is dropped as soon as the "forcar" button is no longer armed.
        if (ui.confirmandoForcar && !armado("forcar")) {
            ui.confirmandoForcar = false;
        }
        // The layout is rebuilt every frame from the current W and H.
        paineis = Molduras.duas(W, H, 40, 140, 290);
        RevisaoVista v = ArenasComunidadeCliente.revisao();
        // Both the stored view and the current one must exist. Until then, the right panel shows
        // "loading" or, after `CARREGANDO_MS`, the staff-only text. No click targets are returned.
        if (v == null || visto == null) {
            Molduras.desenhar(p, paineis[0], tx.t("torneio.ui.revisao.painel"), -1473444, -1774093);
            Molduras.desenhar(p, paineis[1], "", -1473444, -1774093);
            Molduras.aviso(p, paineis[1].area,
                    tx.t(agora - aberto < CARREGANDO_MS ? "torneio.ui.revisao.carregando"
                            : "torneio.ui.revisao.so_staff"), -7561812, true);
            return new ArrayList<>();
        }
        RevisaoLinha esc = RevisaoPintor.escolhida(v, ui);
        // An empty selection is pinned to the fallback row, so later checks compare against a
        // concrete id.
        if (esc != null && ui.sel.isEmpty()) {
            ui.sel = esc.id();
        }
        // The empty state of the reason field is copied into `ui`, because the painter uses it to
        // disable reject and unpublish.
        ui.semMotivo = campos.get("campo:motivo").vazio();
        RevisaoPintor.Quadro q = new RevisaoPintor.Quadro();
        q.P = paineis;
        q.v = v;
        q.tx = tx;
        q.largura = medida;
        q.compacto = Molduras.compacto(H);
        q.agora = ArenasComunidadeCliente.servidorAgora();
        q.zona = ZoneId.systemDefault();
        q.ui = ui;
        q.e.hover = hover;
        q.e.foco = foco;
        q.e.campos = campos;
        q.e.agoraMs = agora;
        // Both forms are measured against the width at index 2 of each panel area before anything
        // is painted. This lets the maximum scroll be clamped with `prender` before `rolagem`
        // reads the offsets.
        Formulario.Resultado resEsq = RevisaoPintor.esquerda(q).calcular(PainelAnfitriaoPintor.area(paineis[0])[2]);
        Formulario.Resultado resDir = RevisaoPintor.direita(q).calcular(PainelAnfitriaoPintor.area(paineis[1])[2]);
        prender("esq", FormularioPintor.rolagemMaxima(resEsq, PainelAnfitriaoPintor.area(paineis[0])));
        prender("dir", FormularioPintor.rolagemMaxima(resDir, PainelAnfitriaoPintor.area(paineis[1])));
        q.rolEsq = rolagem("esq");
        q.rolDir = rolagem("dir");
        return RevisaoPintor.desenhar(p, q, resEsq, resDir);
    }

    /**
     * Sends one tracked action. While another is pending, the call does nothing. After the action,
     * the request with code 20 is sent again. The button id is kept in `ui.pendente` so the
     * painter can show it as waiting.
     */
    private void enviar(byte acao, String modelo, String arg, String botao) {
        if (ui.pendente != null) {
            return;
        }
        ui.pendente = botao;
        pendenteT = System.currentTimeMillis();
        ArenasComunidadeCliente.enviar(acao, modelo, arg);
        ArenasComunidadeCliente.enviar((byte) 20, "", "");
        confirmar();
    }

    @Override
    protected void acionar(String id) {
        RevisaoVista v = ArenasComunidadeCliente.revisao();
        if (v == null) {
            return;
        }
        RevisaoLinha r = RevisaoPintor.escolhida(v, ui);

        // Row targets carry the arena id after the four-character prefix. Picking a different row
        // clears both text fields and resets the right panel's scroll.
        if (id.startsWith("lin:")) {
            String novo = id.substring(4);
            if (!novo.equals(ui.sel)) {
                ui.sel = novo;
                limparTextos();
                zerarRolagem("dir");
            }
            clique();
            return;
        }
        // Quick-reason targets carry an index into `motivosRapidos`. An unparseable or
        // out-of-range index leaves the field unchanged.
        if (id.startsWith("motivo:")) {
            int i;
            try {
                i = Integer.parseInt(id.substring(7));
            } catch (NumberFormatException e) {
                return;
            }
            if (i >= 0 && i < v.motivosRapidos().size()) {
                campos.get("campo:motivo").definir(v.motivosRapidos().get(i));
            }
            clique();
            return;
        }

        // The reason is trimmed once here, so a reason made only of spaces counts as empty for the
        // actions below.
        String motivo = campos.get("campo:motivo").texto().trim();
        switch (id) {
            // Switching tabs resets `sel` to empty, so the first row of the other list is chosen.
            // Clicking the tab that is already active only plays the click.
            case "aba:fila", "aba:pub" -> {
                boolean pub = id.equals("aba:pub");
                if (pub != ui.publicadas) {
                    ui.publicadas = pub;
                    ui.sel = "";
                    limparTextos();
                    zerarRolagem("esq");
                    zerarRolagem("dir");
                }
                clique();
            }
            // "ver" and "ir" skip `enviar`, so they are not blocked by a pending action. Both
            // close the screen.
            case "ver" -> {
                if (r != null) {
                    ArenasComunidadeCliente.enviar((byte) 23, r.id(), "");
                    confirmar();
                    fechar();
                }
            }
            case "ir" -> {
                if (r != null) {
                    ArenasComunidadeCliente.enviar((byte) 24, r.id(), "");
                    confirmar();
                    fechar();
                }
            }
            case "aprovar" -> {
                if (r != null) {
                    // Approval sends the trimmed note, which may be empty.
                    enviar((byte) 21, r.id(), campos.get("campo:recado").texto().trim(), id);
                }
            }
            case "rejeitar" -> {
                if (r == null) {
                    return;
                }
                // Reject, unpublish and force all require a reason. Without one, the click moves
                // focus to the reason field and sends nothing.
                if (motivo.isEmpty()) {
                    focar("campo:motivo");
                    clique();
                    return;
                }
                enviar((byte) 22, r.id(), motivo, id);
            }
            case "despublicar" -> {
                if (r == null) {
                    return;
                }
                if (motivo.isEmpty()) {
                    focar("campo:motivo");
                    clique();
                    return;
                }
                enviar((byte) 25, r.id(), motivo, id);
            }
            case "forcar" -> {
                if (r == null) {
                    return;
                }
                if (motivo.isEmpty()) {
                    focar("campo:motivo");
                    clique();
                    return;
                }
                // Forcing takes two clicks. The first one only sets `confirmandoForcar`. A second
                // click, while `confirmacao` accepts it, sends the action.
                if (!confirmacao("forcar")) {
                    ui.confirmandoForcar = true;
                    clique();
                    return;
                }
                ui.confirmandoForcar = false;
                enviar((byte) 26, r.id(), motivo, id);
            }
            default -> {
            }
        }
    }

    @Override
    protected void enter(String campoId) {
        // Pressing enter in either field only releases focus and never submits.
        soltarFoco();
    }

    @Override
    protected boolean rolar(double mx, double my, float passo) {
        // No panels exist before the first frame, so the scroll event is not consumed.
        if (paineis == null) {
            return false;
        }
        if (TorneiosLayout.dentro(paineis[0].area, mx, my)) {
            // Each wheel step moves the panel under the cursor by 24 units.
            rolarPor("esq", passo * 24F);
            return true;
        }
        if (TorneiosLayout.dentro(paineis[1].area, mx, my)) {
            rolarPor("dir", passo * 24F);
            return true;
        }
        return false;
    }

    @Override
    protected String dica(Textos tx, String id) {
        // Only "ver", "ir" and "forcar" have tooltips. Every other id returns null.
        return switch (id) {
            case "ver" -> tx.t("torneio.ui.revisao.ver.dica");
            case "ir" -> tx.t("torneio.ui.revisao.ir.dica");
            case "forcar" -> tx.t("torneio.ui.revisao.forcar.dica");
            default -> null;
        };
    }
}
