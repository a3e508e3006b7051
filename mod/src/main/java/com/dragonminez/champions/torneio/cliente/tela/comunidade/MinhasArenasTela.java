/*
 * A two-panel client screen that lists the player's community arenas and edits the current draft,
 * all from snapshots read through ArenasComunidadeCliente.minhas(). A listener (aoMudar) reacts
 * when a new snapshot object arrives: it clears transient UI state and syncs the text fields. Each
 * frame, desenhar rebuilds the panel layout and a Quadro and hands painting to MinhasArenasPintor;
 * it keeps the panels in P for scroll hit-testing. Clicks arrive as string ids in acionar, which
 * turns them into numbered actions. Most actions go through enviar, which allows only one pending
 * request until a new snapshot arrives or ESPERA_MS passes.
 */
package com.dragonminez.champions.torneio.cliente.tela.comunidade;

import com.dragonminez.champions.arenas.cliente.ArenasComunidadeCliente;
import com.dragonminez.champions.arenas.comum.ArenasIds;
import com.dragonminez.champions.arenas.rede.ArenaMinhaLinha;
import com.dragonminez.champions.arenas.rede.MinhasArenasVista;
import com.dragonminez.champions.arenas.rede.RascunhoVista;
import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosLayout;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosPintor;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class MinhasArenasTela extends TelaComunidade {

    /**
     * How long the clicked button stays pending after its request if no new snapshot arrives;
     * desenhar compares it with pendenteT.
     */
    private static final long ESPERA_MS = 4000;
    /**
     * While no snapshot exists, the loading message shows for this many ms after opening; after
     * that the no-response message shows instead.
     */
    private static final long CARREGANDO_MS = 6000;

    // Dimensao do mundo das arenas; estando nela sem partida ativa, o painel mostra o modo de teste.
    private static final String DIMENSAO_ARENAS = "dragonminez:arenas";

    private final MinhasArenasPintor.Ui ui = new MinhasArenasPintor.Ui();
    /**
     * Held in a field so the same Runnable instance reaches both ouvir and pararDeOuvir; a fresh
     * method reference would be a distinct object.
     */
    private final Runnable ouvinte = this::aoMudar;
    /**
     * Last snapshot handled by aoMudar, compared by identity, so only a new object resets the UI
     * state.
     */
    private MinhasArenasVista visto;
    /**
     * Opening time; zero means not yet set, so the initial request (action 0) is sent only once
     * even if this setup override runs again.
     */
    private long aberto;
    private long pendenteT;
    /**
     * Panel layout from the latest draw; null before the first frame, which rolar checks.
     */
    private Molduras.Painel[] P;
    private MinhasArenasPintor.Quadro q;

    public MinhasArenasTela() {
        super(Component.m_237115_("torneio.ui.arenas.titulo"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The listener is registered on every setup and removed in the matching teardown override
        // below.
        ArenasComunidadeCliente.ouvir(ouvinte);
        campo("campo:nova", 64, Campo::imprimivel);
        campo("campo:nomeRascunho", 64, Campo::imprimivel);
        if (aberto == 0L) {
            aberto = System.currentTimeMillis();
            visto = null;
            ArenasComunidadeCliente.enviar((byte) 0, "", "");
        }
        // Applies a snapshot that may already be cached, without waiting for the next change
        // notification.
        aoMudar();
    }

    @Override
    public void m_7861_() {
        ArenasComunidadeCliente.pararDeOuvir(ouvinte);
        super.m_7861_();
    }

    private void aoMudar() {
        MinhasArenasVista v = ArenasComunidadeCliente.minhas();
        // Null or an already-seen snapshot changes nothing, so repeated notifications are
        // harmless.
        if (v == null || v == visto) return;
        visto = v;
        // A new snapshot ends the pending wait and cancels any armed delete or discard
        // confirmation.
        ui.pendente = null;
        ui.confirmandoApagar = false;
        ui.confirmandoDescartar = false;
        RascunhoVista r = v.rascunho();
        // The draft name is copied in only while that field lacks focus, so typing is not
        // overwritten; once a draft exists the new-arena field is cleared.
        if (r != null && !"campo:nomeRascunho".equals(foco)) campos.get("campo:nomeRascunho").definir(r.nome());
        if (r != null) campos.get("campo:nova").limpar();
    }

    /** Esta no mundo de arenas sem uma partida ativa? */
    private static boolean emTeste() {
        Minecraft mc = Minecraft.m_91087_();
        // Any RuntimeException while reading the world or its dimension is treated as not being in
        // test mode.
        try {
            return mc.f_91073_ != null
                    && DIMENSAO_ARENAS.equals(mc.f_91073_.m_46472_().m_135782_().toString())
                    && TorneioClienteEstado.partida() == null;
        } catch (RuntimeException na) {
            return false;
        }
    }

    @Override
    protected List<TorneiosPintor.Alvo> desenhar(PincelGui p, Textos tx, long agora) {
        // Example: a request sent at pendenteT 10000 and drawn at 14001 gives 4001 > 4000, so the
        // pending button unlocks.
        if (ui.pendente != null && agora - pendenteT > ESPERA_MS) ui.pendente = null;
        // Armed confirmations drop as soon as armado no longer reports them.
        if (ui.confirmandoApagar && !armado("apagar")) ui.confirmandoApagar = false;
        if (ui.confirmandoDescartar && !armado("descartar")) ui.confirmandoDescartar = false;
        ui.testando = emTeste();
        // The left panel takes 40% of the usable width, clamped to 140..290, and is recomputed
        // each frame so window size changes apply.
        P = Molduras.duas(W, H, 40, 140, 290);
        MinhasArenasVista v = ArenasComunidadeCliente.minhas();
        if (v == null) {
            Molduras.desenhar(p, P[0], tx.t("torneio.ui.arenas.painel"), -1473444, -1774093);
            Molduras.desenhar(p, P[1], "", -1473444, -1774093);
            Molduras.aviso(p, P[1].area, tx.t(agora - aberto < CARREGANDO_MS ? "torneio.ui.arenas.carregando" : "torneio.ui.arenas.sem_resposta"), -7561812, true);
            return new ArrayList<>();
        }

        // A new Quadro is built per frame and kept in q, carrying the snapshot, server time, UI
        // state and input state to the painter.
        q = new MinhasArenasPintor.Quadro();
        q.P = P; q.v = v; q.tx = tx; q.largura = medida; q.compacto = Molduras.compacto(H);
        q.agora = ArenasComunidadeCliente.servidorAgora(); q.zona = ZoneId.systemDefault(); q.ui = ui;
        q.e.hover = hover; q.e.foco = foco; q.e.campos = campos; q.e.agoraMs = agora;

        // Both forms are measured at their panel's inner width (area element 2) first, so the
        // maximum scroll for each panel is known before the offsets are read into the Quadro.
        Formulario.Resultado fe = MinhasArenasPintor.esquerda(q).calcular(PainelAnfitriaoPintor.area(P[0])[2]);
        Formulario.Resultado fd = MinhasArenasPintor.direita(q).calcular(PainelAnfitriaoPintor.area(P[1])[2]);
        prender("esq", FormularioPintor.rolagemMaxima(fe, PainelAnfitriaoPintor.area(P[0])));
        prender("dir", FormularioPintor.rolagemMaxima(fd, PainelAnfitriaoPintor.area(P[1])));
        q.rolEsq = rolagem("esq");
        q.rolDir = rolagem("dir");
        return MinhasArenasPintor.desenhar(p, q, fe, fd);
    }

    /**
     * Only one request may be pending: while ui.pendente holds a button id, further calls are
     * dropped. The id stored is the one that triggered the request.
     */
    private void enviar(byte acao, String modelo, String arg, String botao) {
        if (ui.pendente != null) return;
        ui.pendente = botao;
        pendenteT = System.currentTimeMillis();
        ArenasComunidadeCliente.enviar(acao, modelo, arg);
        confirmar();
    }

    private String selecionada() { return MinhasArenasPintor.selecao(ArenasComunidadeCliente.minhas(), ui.sel); }

    @Override
    protected void acionar(String id) {
        MinhasArenasVista v = ArenasComunidadeCliente.minhas();
        if (v == null) return;
        RascunhoVista r = v.rascunho();
        String sel = selecionada();
        // Row ids carry the selection key after "lin:"; choosing a row resets the right panel's
        // scroll.
        if (id.startsWith("lin:")) { ui.sel = id.substring(4); zerarRolagem("dir"); clique(); return; }
        if (id.startsWith("canto:")) {
            // Corner clicks act only while a draft exists.
            if (r != null) enviar((byte) 3, "", id.substring(6), id);
            return;
        }
        if (id.startsWith("mk:")) {
            if (r == null) return;
            String m = id.substring(3);
            // Sends 8 when the marker is already in the draft and 7 otherwise, so the same button
            // toggles.
            enviar(r.marcadores().contains(m) ? (byte) 8 : (byte) 7, "", m, id);
            return;
        }
        if (id.startsWith("af:")) {
            if (r == null) return;
            String f = id.substring(3);
            List<String> fs = new ArrayList<>();
            // Rebuilds the format list in ArenasIds.FORMATOS order with the clicked format
            // flipped. Example: formats [a,b,c], draft has a, "af:c" sends "a,c" and "af:a" sends
            // "".
            for (String x : ArenasIds.FORMATOS) {
                boolean tem = r.formatos().contains(x);
                if (x.equals(f) ? !tem : tem) fs.add(x);
            }
            enviar((byte) 9, "", String.join(",", fs), id);
            return;
        }
        switch (id) {
            case "nova" -> {
                Campo c = campos.get("campo:nova");
                // With an empty name, the click only focuses the field.
                if (c.vazio()) { focar("campo:nova"); clique(); return; }
                // Checked before enviar so a blocked click does not switch the selection to the
                // draft.
                if (ui.pendente != null) return;
                enviar((byte) 1, "", c.texto().trim(), id);
                ui.sel = "rascunho";
                soltarFoco();
            }
            case "limites" -> enviar((byte) 6, "", "", id);
            case "piso:add" -> enviar((byte) 4, "", "", id);
            case "piso:tirar" -> enviar((byte) 5, "", "todos", id);
            case "kit" -> enviar((byte) 2, "", "", id);
            // The name is saved first; salvarNome sends directly, without taking the pending lock
            // that the submit then uses.
            case "enviar" -> { salvarNome(); enviar((byte) 11, "", "", id); }
            case "descartar" -> {
                // Two steps: the first click only arms the confirmation, and a second click while
                // confirmacao holds sends it.
                if (!confirmacao("descartar")) { ui.confirmandoDescartar = true; clique(); return; }
                ui.confirmandoDescartar = false;
                enviar((byte) 12, "", "", id);
            }
            case "testar" -> {
                ArenaMinhaLinha a = MinhasArenasPintor.arena(v, sel);
                if (a == null) return;
                // Testing bypasses enviar and its lock, then closes the screen.
                ArenasComunidadeCliente.enviar((byte) 16, sel, "");
                confirmar();
                fechar();
            }
            case "sairteste" -> enviar((byte) 17, "", "", id);
            case "editar" -> {
                // Editing needs a selected arena and no open draft.
                if (MinhasArenasPintor.arena(v, sel) == null || r != null) return;
                if (ui.pendente != null) return;
                enviar((byte) 14, sel, "", id);
                ui.sel = "rascunho";
            }
            case "retirar" -> { if (MinhasArenasPintor.arena(v, sel) != null) enviar((byte) 13, sel, "", id); }
            case "apagar" -> {
                ArenaMinhaLinha a = MinhasArenasPintor.arena(v, sel);
                // An arena with entries in usadaPor cannot be deleted; dica lists those users.
                if (a == null || !a.usadaPor().isEmpty()) return;
                if (!confirmacao("apagar")) { ui.confirmandoApagar = true; clique(); return; }
                ui.confirmandoApagar = false;
                enviar((byte) 15, sel, "", id);
            }
            default -> { }
        }
    }

    /** Envia o nome do campo ao rascunho, se nao estiver vazio e tiver mudado. */
    private void salvarNome() {
        MinhasArenasVista v = ArenasComunidadeCliente.minhas();
        RascunhoVista r = v == null ? null : v.rascunho();
        // Without a snapshot or draft there is nothing to rename.
        if (r == null) return;
        String n = campos.get("campo:nomeRascunho").texto().trim();
        // An empty or unchanged name sends nothing.
        if (!n.isEmpty() && !n.equals(r.nome())) ArenasComunidadeCliente.enviar((byte) 10, "", n);
    }

    @Override
    protected void enter(String campoId) {
        // Enter in the new-arena field acts as clicking "nova"; in any other field it just drops
        // focus.
        if (campoId.equals("campo:nova")) acionar("nova"); else soltarFoco();
    }

    @Override
    protected void focoSaiu(String campoId) {
        // Leaving the name field saves it, so edits persist without pressing submit.
        if (campoId.equals("campo:nomeRascunho")) salvarNome();
    }

    @Override
    protected boolean rolar(double mx, double my, float passo) {
        if (P == null) return false;
        // Each scroll unit moves 24 px in whichever panel is under the cursor; outside both panels
        // the event is not consumed.
        if (TorneiosLayout.dentro(P[0].area, mx, my)) { rolarPor("esq", passo * 24); return true; }
        if (TorneiosLayout.dentro(P[1].area, mx, my)) { rolarPor("dir", passo * 24); return true; }
        return false;
    }

    @Override
    protected String dica(Textos tx, String id) {
        MinhasArenasVista v = ArenasComunidadeCliente.minhas();
        if (v == null) return null;
        if (id.startsWith("mk:")) {
            String m = id.substring(3);
            boolean marcado = v.rascunho() != null && v.rascunho().marcadores().contains(m);
            // Marker tooltip: marker name, then a hint that depends on whether the draft already
            // has it.
            return TextosComunidade.marcador(tx, m) + "\n"
                    + tx.t(marcado ? "torneio.ui.arenas.marcar.tirar" : "torneio.ui.arenas.marcar.aqui");
        }
        if (id.startsWith("canto:")) return tx.t("torneio.ui.arenas.canto.dica");
        if (id.equals("kit")) return tx.t("torneio.ui.arenas.kit.dica");
        if (id.equals("testar")) return tx.t("torneio.ui.arenas.testar.dica");
        if (id.equals("apagar")) {
            ArenaMinhaLinha a = MinhasArenasPintor.arena(v, selecionada());
            // Shown only when the arena is in use, listing its users separated by commas.
            return (a == null || a.usadaPor().isEmpty()) ? null : tx.t("torneio.ui.arenas.em_uso", String.join(", ", a.usadaPor()));
        }
        return null;
    }
}
