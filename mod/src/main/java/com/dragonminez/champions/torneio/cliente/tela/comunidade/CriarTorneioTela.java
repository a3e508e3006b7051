/*
 * Runs a step-by-step wizard on the client for creating a community tournament. Clicks, sliders
 * and text edits become changes on an AssistenteModelo, and each accepted change goes through
 * mudou, which stamps the model and disarms the two-click publish. On first setup the screen asks
 * TorneioClienteEstado for the creation sheet and listens for updates. aoMudar passes each new
 * sheet to the model and records a created tournament id, which the next desenhar turns into a
 * single switch to the host panel. Each frame, desenhar fills the shared Contexto, lets the model
 * adjust its start time and send validation requests, and lays out the form, resetting scroll when
 * the step changes.
 */
package com.dragonminez.champions.torneio.cliente.tela.comunidade;

import com.dragonminez.champions.regras.HabilidadeOpcao;
import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.tela.TaxaTextos;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosLayout;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosPintor;
import com.dragonminez.champions.torneio.comum.ArenaOpcao;
import com.dragonminez.champions.torneio.comum.BaseComunidade;
import com.dragonminez.champions.torneio.comum.FichaCriacao;
import com.dragonminez.champions.torneio.comum.LimitesComunidade;
import com.dragonminez.champions.torneio.comum.Problema;
import com.dragonminez.champions.torneio.comum.TaxaRegras;
import com.dragonminez.champions.torneio.comum.TorneioResumo;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Assistente de criação de torneio da comunidade. Cada escolha cai em um {@link AssistenteModelo};
 * a tela cuida de passos, navegação, rolagem, foco e publicação, e abre o painel do anfitrião
 * quando o torneio criado chega.
 */
@OnlyIn(Dist.CLIENT)
public class CriarTorneioTela extends TelaComunidade {

    /**
     * Time window in milliseconds after aberto during which montar is told to show the loading
     * state; desenhar passes agora - aberto < 6000.
     */
    private static final long CARREGANDO_MS = 6000L;

    private final AssistenteModelo modelo = new AssistenteModelo();
    /**
     * Reused across frames: desenhar overwrites most fields every frame, but seletor.categoria
     * persists and is set only by the banidas and cat: actions.
     */
    private final AssistentePassos.Contexto ctx = new AssistentePassos.Contexto();
    /**
     * Held as a single Runnable so that pararDeOuvir receives the same reference that ouvir
     * registered; a new method reference would be a different object.
     */
    private final Runnable ouvinte = this::aoMudar;
    /**
     * Last sheet handed to the model; aoMudar compares by reference, so a repeated notification
     * carrying the same object is ignored.
     */
    private FichaCriacao vista;
    /**
     * Set on the first setup so the creation request, timestamp and baseline sheet are taken only
     * once per screen instance.
     */
    private boolean pediu;
    /**
     * True while the banned-ability picker is open; ctx.seletorAberto honours it only on step 2.
     */
    private boolean seletor;
    /**
     * Guards abrirPainel, which desenhar calls every frame while criado >= 0, so the host panel
     * opens at most once.
     */
    private boolean abriuPainel;
    /**
     * Ensures the re-request made when the sheet unlocks happens only once.
     */
    private boolean repediu;
    private long aberto;
    /**
     * Stays -1 until the model reports a non-negative created id.
     */
    private int criado = -1;
    private int passoVisto = -1; // passo desenhado por último, para zerar a rolagem ao trocar de passo
    /**
     * Layout and form from the last desenhar; rolar and dica read them between frames, and both
     * are null before the first draw.
     */
    private AssistenteLayout.Resultado layout;
    private Formulario.Resultado formulario;

    public CriarTorneioTela() {
        super(Component.m_237115_("torneio.criar.titulo"));
    }

    /**
     * O modelo vivo do assistente.
     */
    public AssistenteModelo modelo() {
        return modelo;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        TorneioClienteEstado.ouvir(ouvinte);
        // Fields are registered on every setup; nome starts capped at 64 characters until server
        // limits arrive, busca at 40.
        campo("campo:nome", 64, Campo::imprimivel);
        campo("campo:busca", 40, Campo::imprimivel);
        if (!pediu) {
            pediu = true;
            aberto = System.currentTimeMillis();
            // Takes a snapshot of the current sheet before requesting, so aoMudar skips the
            // already-known object and reacts only to a newer one.
            vista = TorneioClienteEstado.criacao();
            TorneioClienteEstado.pedirCriacao();
        }
    }

    @Override
    public void m_7861_() {
        // Unregisters before the parent teardown so aoMudar is no longer called for a removed
        // screen.
        TorneioClienteEstado.pararDeOuvir(ouvinte);
        super.m_7861_();
    }

    /**
     * Ficha nova do servidor: repassa ao modelo, ajusta o tamanho do nome e guarda o id do torneio criado.
     */
    private void aoMudar() {
        FichaCriacao ficha = TorneioClienteEstado.criacao();
        if (ficha == null || ficha == vista) {
            return;
        }
        vista = ficha;
        // A non-negative return is taken as the id of a created tournament; a negative one leaves
        // criado unchanged.
        int id = modelo.recebeu(ficha, TorneioClienteEstado.servidorAgora());
        LimitesComunidade limites = modelo.limites();
        // Only a positive server limit changes the cap, and the cap never goes above 64: a limit
        // of 100 gives 64, a limit of 32 gives 32, and a limit of 0 keeps the previous cap.
        if (limites.nomeMaximo() > 0) {
            campos.get("campo:nome").max(Math.min(64, limites.nomeMaximo()));
        }
        if (id >= 0) {
            criado = id;
        }
    }

    /**
     * Uma vez só: com id conhecido, pede painel e lista e abre o painel do anfitrião.
     */
    public void abrirPainel(int id) {
        if (abriuPainel || id < 0) {
            return;
        }
        abriuPainel = true;
        // Asks for the panel data and the list before switching, so both requests are already sent
        // when PainelAnfitriaoTela opens.
        TorneioClienteEstado.pedirPainel(id);
        TorneioClienteEstado.pedirLista();
        switchMenu(new PainelAnfitriaoTela(id));
    }

    /**
     * Builds a fresh list of the client-state tournaments whose tipo() is 0, for ctx.oficiais.
     */
    private static List<TorneioResumo> oficiais() {
        List<TorneioResumo> l = new ArrayList<>();
        for (TorneioResumo t : TorneioClienteEstado.torneios()) {
            if (t.tipo() == 0) {
                l.add(t);
            }
        }
        return l;
    }

    @Override
    protected List<TorneiosPintor.Alvo> desenhar(PincelGui pincel, Textos tx, long agora) {
        long servidor = TorneioClienteEstado.servidorAgora();
        // torneio criado: abre o painel do anfitrião
        if (criado >= 0) {
            abrirPainel(criado);
        }
        // While not publishing, the model may realign the start time against server time; when it
        // does, mudouSozinho records the automatic change with the frame time.
        if (modelo.iniciado() && !modelo.publicando && modelo.encaixarInicio(servidor)) {
            modelo.mudouSozinho(agora);
        }
        // deveConferir decides when to send a check; the request goes out with true so it is not
        // published, and conferiu records the send time for the next check.
        if (modelo.deveConferir(agora)) {
            TorneioClienteEstado.enviarCriacao(modelo.pedido(), true); // conferência: não publica
            modelo.conferiu(agora);
        }
        ctx.tx = tx;
        ctx.largura = medida;
        ctx.compacto = Molduras.compacto(H);
        ctx.agora = servidor;
        ctx.zona = ZoneId.systemDefault();
        // The flag may still be true on another step, but the picker counts as open only on step
        // 2.
        ctx.seletorAberto = seletor && modelo.passo == 2;
        ctx.busca = campos.get("campo:busca").texto();
        ctx.confirmando = armado("publicar");
        ctx.oficiais = oficiais();

        FormularioPintor.Estado estado = new FormularioPintor.Estado();
        estado.hover = hover;
        estado.foco = foco;
        estado.campos = campos;
        estado.agoraMs = agora;

        // passo novo começa do alto do formulário
        if (modelo.iniciado() && passoVisto != modelo.passo) {
            passoVisto = modelo.passo;
            zerarRolagem("form");
        }
        AssistentePintor.Quadro quadro = AssistentePintor.montar(
                modelo, ctx, W, H, estado, rolagem("form"), agora - aberto < CARREGANDO_MS);
        layout = quadro.R;
        formulario = quadro.F;

        // ficha liberada antes de iniciar: pede de novo, uma vez só
        FichaCriacao ficha = modelo.ficha();
        // Fires when the model has not started, the sheet has a positive release time and server
        // time has reached it; for example liberaEmMs 1000 with servidor 1200 sends one
        // pedirCriacao.
        if (!modelo.iniciado() && ficha != null && ficha.liberaEmMs() > 0
                && ficha.liberaEmMs() <= servidor && !repediu) {
            repediu = true;
            TorneioClienteEstado.pedirCriacao();
        }
        if (formulario != null) {
            // Clamps the stored scroll to the form's maximum for this frame's area, then copies
            // the clamped value back into the frame so drawing uses it.
            prender("form", FormularioPintor.rolagemMaxima(formulario, layout.area));
            quadro.rol = rolagem("form");
        }
        return AssistentePintor.desenhar(pincel, quadro);
    }

    /**
     * Shared tail of every accepted edit: stamps the model, disarms publish so a changed form
     * needs two fresh clicks, and plays the click.
     */
    private void mudou() {
        modelo.mudou(System.currentTimeMillis());
        desarmar("publicar");
        clique();
    }

    @Override
    protected void acionar(String id) {
        if (!modelo.iniciado()) {
            return; // ainda carregando
        }
        // enquanto publica, só a navegação entre passos responde
        if (modelo.publicando && !id.startsWith("passo:")) {
            return;
        }
        LimitesComunidade limites = modelo.limites();
        long servidor = TorneioClienteEstado.servidorAgora();
        // Ids are split at the first colon: "fmt:3" dispatches on "fmt:" with arg "3", while
        // "prox" has no colon and dispatches on the whole id with arg "".
        String arg = id.indexOf(':') >= 0 ? id.substring(id.indexOf(':') + 1) : "";
        switch (id.indexOf(':') >= 0 ? id.substring(0, id.indexOf(':') + 1) : id) {
            // Unlike "ir:", a step jump also disarms the publish confirmation.
            case "passo:"     -> {
                seletor = false;
                desarmar("publicar");
                modelo.irPara(inteiro(arg));
                clique();
            }
            case "ir:"        -> {
                seletor = false;
                modelo.irPara(inteiro(arg));
                clique();
            }
            // Closes the picker first if it is open; otherwise it steps back, and on step 0 it
            // stays put.
            case "ant"        -> {
                if (seletor) {
                    seletor = false;
                } else if (modelo.passo > 0) {
                    modelo.irPara(modelo.passo - 1);
                }
                desarmar("publicar");
                clique();
            }
            case "prox"       -> {
                if (seletor) {
                    seletor = false; // fecha o seletor de banidas
                    clique();
                } else if (modelo.passo < 5) {
                    modelo.irPara(modelo.passo + 1);
                    clique();
                } else {
                    publicar();
                }
            }

            case "fmt:"       -> {
                modelo.escolherFormato((byte) inteiro(arg));
                mudou();
            }
            case "chave:"     -> {
                modelo.escolherChave((byte) inteiro(arg));
                mudou();
            }
            // arg names the value to adjust, and the id prefix gives the direction: +1 for mais:,
            // -1 for menos:.
            case "menos:", "mais:" -> passo(arg, id.startsWith("mais:") ? 1 : -1, servidor);

            case "arena:"     -> {
                modelo.escolherArena(arg);
                mudou();
            }

            case "base:"      -> {
                // Applies every sheet base whose id matches; mudou runs even when none matched.
                for (BaseComunidade base : modelo.ficha().bases()) {
                    if (base.id().equals(arg)) {
                        modelo.aplicarBase(base);
                    }
                }
                mudou();
            }

            // regras: só muda o que os limites permitem
            case "poder:"     -> {
                // inteiro gives -1 on bad input and limite clamps it to 0, so a malformed id picks
                // the first constant and an index past the end picks the last.
                RegrasDeCombate.Poder escolhido =
                        RegrasDeCombate.Poder.values()[limite(inteiro(arg), RegrasDeCombate.Poder.values().length)];
                // A choice the limits reject changes nothing and plays no click.
                if (limites.permite(escolhido)) { modelo.poder = escolhido; mudou(); }
            }
            case "formas:"    -> {
                if (limites.formasEscolha()) {
                    modelo.formas = RegrasDeCombate.Formas.values()[limite(inteiro(arg),
                            RegrasDeCombate.Formas.values().length)];
                    mudou();
                }
            }
            case "ult:"       -> {
                RegrasDeCombate.Ultimates escolhido = RegrasDeCombate.Ultimates.values()[limite(inteiro(arg),
                        RegrasDeCombate.Ultimates.values().length)];
                if (limites.permite(escolhido)) { modelo.ultimates = escolhido; mudou(); }
            }
            case "tec:"       -> {
                RegrasDeCombate.Tecnicas escolhido = RegrasDeCombate.Tecnicas.values()[limite(inteiro(arg),
                        RegrasDeCombate.Tecnicas.values().length)];
                if (limites.permite(escolhido)) { modelo.tecnicas = escolhido; mudou(); }
            }
            case "voo:"       -> {
                RegrasDeCombate.Voo escolhido =
                        RegrasDeCombate.Voo.values()[limite(inteiro(arg), RegrasDeCombate.Voo.values().length)];
                if (limites.permite(escolhido)) { modelo.voo = escolhido; mudou(); }
            }
            case "tog:"       -> {
                if (arg.equals("ringout")) {
                    // ringout and pilar flip only when the limits allow that choice; any other arg
                    // goes to modelo.alternar, which reports whether something changed.
                    if (limites.ringOutEscolha()) { modelo.ringOut = !modelo.ringOut; mudou(); }
                } else if (arg.equals("pilar")) {
                    if (limites.pilarEscolha()) { modelo.pilar = !modelo.pilar; mudou(); }
                } else if (modelo.alternar(arg)) {
                    mudou();
                }
            }

            // seletor de habilidades banidas
            case "banidas"    -> { seletor = true; ctx.seletor.categoria = -1; campos.get("campo:busca").limpar(); zerarRolagem("form"); clique(); }
            case "cat:"       -> { ctx.seletor.categoria = (byte) inteiro(arg); campos.get("campo:busca").limpar(); zerarRolagem("form"); clique(); }
            case "hab:"       -> {
                HabilidadeOpcao habilidade = modelo.habilidade(arg);
                // When alternarBanida returns false nothing changed, so only the click plays and
                // publish stays armed.
                if (modelo.alternarBanida(habilidade)) { mudou(); } else { clique(); }
            }
            case "ban:"       -> { if (modelo.removerBanida(arg)) { mudou(); } }
            case "sel:"       -> { if (arg.equals("limpar") && modelo.limparBanidas()) { mudou(); } }

            // duração
            case "md:"        -> { modelo.melhorDe = inteiro(arg); mudou(); }
            case "mdf:"       -> { modelo.melhorDeFinal = inteiro(arg); mudou(); }
            case "seg:"       -> { modelo.segundosRound = inteiro(arg); mudou(); }
            case "cura:"      -> { modelo.cura = inteiro(arg); mudou(); }

            case "pac:"       -> { modelo.escolherPacote(arg); mudou(); }
            case "div:"       -> { if (modelo.escolherDivisao(arg)) { mudou(); } else { clique(); } }
            case "liv+"       -> { if (modelo.adicionarColocacao()) { mudou(); } else { clique(); } }
            case "liv-"       -> { if (modelo.removerColocacao()) { mudou(); } else { clique(); } }
            // arg is an epoch-day number; a malformed arg becomes day 0 through longo.
            case "dia:"       -> { modelo.escolherDia(LocalDate.ofEpochDay(longo(arg)), servidor, ZoneId.systemDefault()); mudou(); }
            default           -> { }
        }
    }

    /**
     * Ajustes de mais/menos; com Shift, as colocações livres andam de 1 em 1, sem ele de 5 em 5.
     */
    private void passo(String alvo, int sinal, long servidor) {
        // "liv:N" targets placement N: for example "liv:2" with sinal -1 calls mudarLivre(2, -1)
        // with Shift held and mudarLivre(2, -5) without.
        if (alvo.startsWith("liv:")) {
            if (modelo.mudarLivre(inteiro(alvo.substring(4)), sinal * (m_96638_() ? 1 : 5))) {
                mudou();
            } else {
                clique();
            }
            return;
        }
        switch (alvo) {
            case "taxa"   -> modelo.mudarTaxa(sinal, m_96638_());
            case "vagas"  -> modelo.mudarVagas(sinal);
            case "minimo" -> modelo.mudarMinimo(sinal);
            case "teto"   -> modelo.mudarTeto(sinal);
            case "tier"   -> modelo.mudarTier(sinal);
            case "ultr"   -> modelo.mudarUltimatesPorRound(sinal);
            // hora moves the start by one hour (3,600,000 ms) and min by five minutes (300,000
            // ms), both measured against server time.
            case "hora"   -> modelo.moverInicio(sinal * 3_600_000L, servidor);
            case "min"    -> modelo.moverInicio(sinal * 300_000L, servidor);
            default       -> { return; } // alvo desconhecido: nada muda
        }
        mudou();
    }

    /**
     * Publica depois da confirmação em dois cliques.
     */
    private void publicar() {
        // A form that cannot be published only plays the click and leaves the arm state alone.
        if (!modelo.podePublicar()) {
            clique();
            return;
        }
        if (!confirmacao("publicar")) {
            clique(); // primeiro clique só arma
            return;
        }
        // false sends a real publish, unlike the conference in desenhar; while modelo.publicando
        // is set, acionar ignores every id except step ids.
        TorneioClienteEstado.enviarCriacao(modelo.pedido(), false);
        modelo.publicou(System.currentTimeMillis());
        confirmar();
    }

    /**
     * Returns -1 on unparsable input; callers either clamp that with limite or store it as it is.
     */
    private static int inteiro(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1; // valor inválido
        }
    }

    /**
     * Returns 0 on unparsable input.
     */
    private static long longo(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Prende o índice dentro de [0, n - 1].
     */
    private static int limite(int i, int n) {
        // For example i = 7 with n = 3 gives 2, and i = -1 gives 0.
        return Math.max(0, Math.min(n - 1, i));
    }

    @Override
    protected void trilho(String id, float frac) {
        // Slider path: unlike mudou it plays no click, and it stamps the model and disarms publish
        // only when the value actually moved.
        if ("taxa".equals(id)) {
            final var antes = modelo.taxa;
            modelo.taxaPelaPosicao(frac);
            if (modelo.taxa != antes) {
                modelo.mudou(System.currentTimeMillis());
                desarmar("publicar");
            }
            return;
        }
        // The cap slider responds only while the limits allow Poder.TETO.
        if ("teto".equals(id) && modelo.limites().permite(RegrasDeCombate.Poder.TETO)) {
            final var antes = modelo.teto;
            modelo.tetoPelaPosicao(frac);
            if (modelo.teto != antes) {
                modelo.mudou(System.currentTimeMillis());
                desarmar("publicar");
            }
        }
    }

    @Override
    protected void mudouCampo(String campoId) {
        // The name field writes straight into the model; a change to the search filter only resets
        // the scroll.
        if (campoId.equals("campo:nome")) {
            modelo.nome = campos.get(campoId).texto();
            modelo.mudou(System.currentTimeMillis());
            desarmar("publicar");
        } else if (campoId.equals("campo:busca")) {
            zerarRolagem("form"); // filtro novo: volta ao topo
        }
    }

    @Override
    protected void enter(String campoId) {
        // Enter in any field just drops focus; it never submits the wizard.
        soltarFoco();
    }

    @Override
    protected boolean rolar(double mx, double my, float passo) {
        // Wheel scrolling works only over the last drawn form area, moving 24 units per wheel
        // step, and returns true to consume the event; elsewhere it returns false.
        if (layout != null && TorneiosLayout.dentro(layout.area, mx, my)) {
            rolarPor("form", passo * 24f);
            return true;
        }
        return false;
    }

    @Override
    protected String dica(Textos tx, String id) {
        // No tooltips while the wizard is still loading.
        if (!modelo.iniciado()) {
            return null;
        }
        if (id.equals("codigo")) {
            return tx.t("torneio.criar.codigo") + ": " + modelo.codigo() + "\n" + tx.t("torneio.criar.codigo.dica");
        }
        if (id.startsWith("passo:")) {
            // Counts the blocking problems that passoDoCampo maps to this step; for example
            // "passo:3" with two such problems shows the step title plus a count of 2, and a count
            // of 0 or a hidden step gives no tip.
            int passo = inteiro(id.substring(6));
            int total = 0;
            for (Problema problema : modelo.problemas()) {
                if (problema.bloqueia() && AssistenteModelo.passoDoCampo(problema.campo()) == passo) {
                    total++;
                }
            }
            return total == 0 || !modelo.mostrarProblemas(passo) ? null
                    : AssistentePassos.titulo(tx, passo) + "\n" + tx.t("torneio.criar.problemas", total);
        }
        if (id.startsWith("chipban:")) {
            return AssistentePassos.nomeBanida(tx, modelo, id.substring(8));
        }
        if (id.startsWith("div:")) {
            String did = id.substring(4);
            // The "livre" division shows the minimum percent of the first place and the maximum
            // number of free placements.
            if (did.equals("livre")) {
                return tx.t("torneio.criar.taxa.livre") + "\n"
                        + tx.t("torneio.criar.taxa.livre.dica",
                        modelo.limitesTaxa().primeiroMinimoPercent() + "%", modelo.maxColocacoesLivre());
            }
            var divisao = modelo.limitesTaxa().divisao(did);
            if (divisao == null) {
                return null;
            }
            // Adjusts the division's percentages to the placements possible, then renders name and
            // shares.
            var ajustada = TaxaRegras.ajustada(divisao.percentuais(), modelo.colocacoesPossiveis());
            return TaxaTextos.nomeDivisao(tx, divisao.id(), divisao.nome()) + "\n"
                    + TaxaTextos.partes(tx, ajustada);
        }
        if (id.equals("taxa")) {
            return tx.t("torneio.criar.taxa.atalho");
        }
        if (id.equals("chipban+")) {
            StringBuilder builder = new StringBuilder(tx.t("torneio.criar.banidas"));
            for (String s : modelo.banidas()) {
                builder.append('\n').append(AssistentePassos.nomeBanida(tx, modelo, s));
            }
            return builder.toString();
        }
        if (id.startsWith("hab:")) {
            HabilidadeOpcao habilidade = modelo.habilidade(id.substring(4));
            if (habilidade == null) {
                return null;
            }
            // An ability not yet banned is marked full once the ban count reaches maxBanidas; an
            // ability already banned never is.
            boolean cheio = !modelo.banida(habilidade.id())
                    && modelo.totalBanidas() >= modelo.limites().maxBanidas();
            String nome = TextosComunidade.habilidade(tx, habilidade);
            return cheio ? nome + "\n" + tx.t("torneio.criar.sel.cheio", modelo.limites().maxBanidas()) : nome;
        }
        if (id.startsWith("arena:")) {
            for (ArenaOpcao arena : modelo.arenasDoFormato()) {
                if (arena.id().equals(id.substring(6))) {
                    // Falls back to the id when the arena has no name, and shows the official
                    // label when it is official or has no author.
                    return (arena.nome().isEmpty() ? arena.id() : arena.nome()) + "\n"
                            + (arena.oficial() || arena.autor().isEmpty()
                            ? tx.t("torneio.criar.arena.oficial")
                            : tx.t("torneio.ui.comunidade.por", arena.autor())) + "\n"
                            + AssistentePassos.detalhesArena(tx, arena, modelo.formato);
                }
            }
            return null;
        }
        // peça travada do formulário: mostra o motivo
        Formulario.Peca peca = formulario == null ? null : formulario.peca(id);
        return peca != null && peca.tem(256) ? peca.texto + "\n" + tx.t("torneio.criar.travado") : null;
    }
}
