package com.dragonminez.champions.sagarof.cliente.jogo;

import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.arvore.cliente.ArvorePintor;
import com.dragonminez.champions.divino.arvore.cliente.ArvoreVista;
import com.dragonminez.champions.divino.comofunciona.ComoFunciona;
import com.dragonminez.champions.divino.comofunciona.ComoFuncionaCliente;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.sagarof.cliente.como.ComoSaga;
import com.dragonminez.champions.sagarof.cliente.como.ComoSagaPintor;
import com.dragonminez.champions.sagarof.cliente.dados.SagaEstado;
import com.dragonminez.champions.sagarof.cliente.formas.FormasDados;
import com.dragonminez.champions.sagarof.cliente.formas.FormasPintor;
import com.dragonminez.champions.sagarof.cliente.formas.FormasVista;
import com.dragonminez.champions.sagarof.cliente.hud.TreinoVista;
import com.dragonminez.champions.sagarof.cliente.kit.AvisoPintor;
import com.dragonminez.champions.sagarof.cliente.kit.CabecalhoPintor;
import com.dragonminez.champions.sagarof.cliente.kit.Ir;
import com.dragonminez.champions.sagarof.cliente.kit.JornadaPintor;
import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sagarof.cliente.kit.RecorteSaga;
import com.dragonminez.champions.sagarof.cliente.kit.Recusa;
import com.dragonminez.champions.sagarof.cliente.kit.Teclas;
import com.dragonminez.champions.sagarof.cliente.ultimates.EquiparPintor;
import com.dragonminez.champions.sagarof.cliente.ultimates.PalcoPintor;
import com.dragonminez.champions.sagarof.cliente.ultimates.UltimatesPintor;
import com.dragonminez.champions.sagarof.cliente.ultimates.UltimatesVista;
import com.dragonminez.champions.salas.cortina.CortinaMente;
import com.dragonminez.champions.salas.cortina.CortinaMenteCliente;
import com.dragonminez.champions.sintonia.cliente.SintoniaCliente;
import com.dragonminez.champions.sintonia.cliente.cajado.CajadoPintor;
import com.dragonminez.champions.sintonia.cliente.cajado.CajadoVista;
import com.dragonminez.champions.sintonia.rede.SintoniaRede;
import com.dragonminez.champions.sintonia.rede.SintoniaRedeSaga;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.CantoCabecalho;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * As páginas da camada de jogo (Selos, Formas, Cajado, Árvore e Últimas) dentro do menu.
 *
 * <p>Cada aba usa a barra normal do menu e a mesma transição; o que muda é só quem responde
 * quando aquela aba é a escolhida. Sem a camada de jogo disponível, as páginas caem em Selos.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class PaginasSaga implements SagaUiCliente.Pagina {

    /** A ordem de exibição da barra do shell. */
    private static final List<String> ORDEM =
            List.of("selos", "formas", "cajado", "arvore", "ultimates");

    /** Duração do deslize ao trocar de página. */
    private static final float DESLIZE_MS = 180F;

    /**
     * Duration of the blend when comparison is switched on or off.
     */
    private static final float COMPARAR_MS = 240F;

    /** Quanto se espera o servidor confirmar o slot antes de dar o pedido como falho. */
    private static final long ESPERA_SLOT_MS = 6000L;

    /** Cor de acento do cabeçalho. */
    private static final int ACENTO = 0xFFFFD27A;

    /** Onde parou pela última vez (a aba vive para o jogo inteiro). */
    private static String ultima = "selos";

    /**
     * Last capricho id already announced. It is empty until the first one and is reset by limpar.
     */
    private static String capricho = "";

    /**
     * Resets the static state that outlives each screen.
     */
    static void limpar() {
        ultima = "selos";
        capricho = "";
    }

    private final Screen tela;
    private final Consumer<Screen> troca;
    private final BonecoForma boneco = new BonecoForma();

    public PaginasSaga(Screen tela, Consumer<Screen> troca) {
        this.tela = tela;
        this.troca = troca;
    }

    private String ativa = "selos";
    private long aberta;
    /** Quando a página ativa chegou (dispara o deslize). */
    private long trocou;
    /** +1 ou -1: para qual lado o deslize vem. */
    private int rumo = 1;
    /**
     * A altura da tela, gravada ao desenhar e lida pelo rolar do mouse e pelo Como: quantas
     * entradas cabem por página depende dela.
     */
    private int altura = 360;

    public void abriu() {
        SagaUiCliente.abriu(this);
        // Only the first call per instance sets up the page; later calls only register it again.
        if (aberta != 0L) return;
        aberta = SagaUiCliente.agora();
        trocou = aberta - 10_000L; // a aba de entrada aparece pronta, sem deslize
        String pendente = Navegar.tomarPendente();
        // A stored page not in ORDEM falls back to Selos.
        ativa = ORDEM.contains(ultima) ? ultima : "selos";
        // A pending destination is applied without sound.
        if (!pendente.isEmpty()) ir(pendente, false);
        else chegou();
    }

    public void fechou() {
        SagaUiCliente.fechou(this);
        // Closing drops the preview and all transient state, so the next opening starts clean.
        boneco.close();
        salvando = false;
        gaveta = null;
        como = null;
        zonas = List.of();
    }

    /** Se a camada de jogo está disponível. */
    public static boolean disponivel() {
        try {
            return SintoniaCliente.ativo() && ComoFuncionaCliente.temRacaDivina();
        } catch (RuntimeException | LinkageError erro) {
            return false; // Sem a camada de jogo, as páginas caem em Selos.
        }
    }

    public boolean ocupa() {
        // True only on a game page other than Selos while the layer is available.
        return !"selos".equals(ativa) && disponivel();
    }

    public void tique() {
        long agora = SagaUiCliente.agora();
        gaveta(agora);
        // No request, or one older than 10 s, stops waiting and forgets the snapshot.
        if (pediuMs <= 0L || agora - pediuMs > 10_000L) {
            pediuMs = 0L;
            vivoNoPedido = null;
            return;
        }
        // Só um snapshot novo depois do pedido conta como resposta.
        JsonObject vivo = SintoniaCliente.vivo();
        // Compared by identity: while SintoniaCliente returns the same object as at request time,
        // no answer has come yet.
        if (vivo == vivoNoPedido) return;
        String sessao = TreinoVista.de(vivo).sessao();
        // Quando o treino começou, a tela fecha.
        if ("aquece".equals(sessao) || "luta".equals(sessao)) {
            pediuMs = 0L;
            tela.m_7379_();
        }
    }

    /** O ciclo do "Equipar" de uma técnica num slot. */
    private EquiparPintor.Gaveta gaveta;
    /** Se a árvore está no modo de salvar. */
    private boolean salvando;
    /** A chave do que a lista de Formas leu da última vez. */
    private Object[] formasChave;
    private FormasVista formasVista;

    /** A escolha no Cajado e o nó escolhido na Árvore. */
    private String sel = "", no = "";
    /** A técnica escolhida nas Últimas. */
    private String ult = "";
    private UltimatesVista ults = UltimatesVista.VAZIA;
    private ArvoreVista ultsDe;
    private long ultsMs;
    /**
     * Cached per tree instance and rebuilt at most every 200 ms, or at once when ultsMs is zeroed.
     */
    private UltimatesVista ults(ArvoreVista arvore, SagaEstado estadoLido) {
        long agora = SagaUiCliente.agora();
        if (arvore != ultsDe || agora - ultsMs > 200) {
            ultsDe = arvore;
            ultsMs = agora;
            ults = UltimatesVista.montar(arvore, TecnicasJogo::tecnica, estadoLido::regra);
        }
        return ults;
    }

    /**
     * Acompanha o pedido de slot: confirma quando a posição da técnica muda para o slot pedido
     * e dá como falho depois da espera.
     */
    private void gaveta(long agora) {
        if (gaveta == null) return;
        // certoMs > 0 means the slot was confirmed. The drawer is kept 620 ms after that, then
        // dropped.
        if (gaveta.certoMs() > 0L) {
            if (agora - gaveta.certoMs() > 620L) gaveta = null;
            return;
        }
        // Only a drawer waiting on the server is polled.
        if (!gaveta.esperando()) return;
        TecnicasJogo.reler();
        EquiparPintor.Slots slots = TecnicasJogo.slots();
        if (slots.onde(gaveta.tecnica()) == gaveta.pedido()) {
            gaveta = gaveta.certo(agora);
            // Zero forces ults() to rebuild on the next call, so the cards show the new slot.
            ultsMs = 0L;
            UltimatesVista.Cartao cartao = ults.de(gaveta.tecnica());
            if (cartao == null) return;
            SagaUiCliente.ESTADO.novosArvore().put("eq:" + cartao.id(), agora);
            SagaUiCliente.equipouUlt(SagaUiCliente.nomeNo(cartao.id()), slots.tecla(gaveta.pedido()));
        } else if (agora - gaveta.pediuMs() > ESPERA_SLOT_MS) {
            gaveta = gaveta.falhou("sagaui.ult.slot.falhou");
            SagaUiCliente.clique(0.62F);
        }
    }

    /** Pede o slot escolhido ("técnica:slot") para a técnica aberta na gaveta. */
    private void pedirSlot(String arg) {
        int cp = arg.lastIndexOf(':');
        int slot = cp <= 0 ? -1 : inteiro(arg.substring(cp + 1));
        if (gaveta == null || slot < 0 || slot >= 8 || gaveta.esperando() || gaveta.certoMs() > 0L
                || !arg.substring(0, cp).equals(gaveta.tecnica())) return;
        UltimatesVista.Cartao cartao = ults.de(gaveta.tecnica());
        if (cartao == null || !cartao.podeEquipar()) return;
        SagaUiCliente.clique(1.0F);
        // The drawer is marked as waiting before the send, so a send that throws can turn it into
        // a failure right away.
        gaveta = gaveta.pede(slot, SagaUiCliente.agora());
        try {
            TecnicasJogo.equipar(gaveta.tecnica(), slot);
        } catch (RuntimeException | LinkageError erro) {
            gaveta = gaveta.falhou("sagaui.ult.slot.falhou");
        }
    }

    @Override
    public Recusa.Contexto contexto() {
        // The Cajado choice is passed only while Cajado is the active page.
        SagaEstado estado = SagaUiCliente.ESTADO;
        return new Recusa.Contexto(estado.cajado(),
                "cajado".equals(ativa) ? sel : "", estado.arvore(), no);
    }

    /** O aviso mostrado sobre a página. */
    private AvisoPintor.Aviso aviso = AvisoPintor.Aviso.NENHUM;
    /** Se a comparação das formas está ligada. */
    private boolean comparar;
    /**
     * Starts 10 s in the past so the compare blend reads as already finished on the first frame.
     */
    private long compararMs = -10_000L;
    /** A seção de baixo de Formas. */
    private String baixo = "troca";
    /**
     * Click zones from the last draw. clicou tests against these.
     */
    private List<Quadro.Zona> zonas = List.of();

    /** O Como aberto por cima da página, ou null. */
    private ComoSagaPintor.Tela como;
    /**
     * Start time for the entry of the top layer.
     */
    private long comoMs;

    @Override
    public void avisar(AvisoPintor.Aviso caso) {
        aviso = caso;
        // A failed notice clears the pending request so the buttons free up at once.
        if (!caso.bom()) {
            pediuMs = 0L;
        }
    }

    /** Muda a página pelo mesmo nome que as abas usam. */
    public void ir(String destino) {
        ir(destino, true);
    }

    private void ir(String destino, boolean comSom) {
        String argumento = Ir.resto(destino);
        switch (Ir.base(destino)) {
            case "selos" -> pagina("selos", comSom);
            case "formas" -> pagina("formas", comSom);
            // Opening the lower section also turns comparison off.
            case "formas.proezas" -> { baixo = "proezas"; comparar = false; pagina("formas", comSom); }
            case "cajado" -> pagina("cajado", comSom);
            case "cajado.ex" -> { sel = "ex:" + argumento; pagina("cajado", comSom); }
            case "cajado.exame" -> { sel = "exame:" + argumento; pagina("cajado", comSom); }
            case "arvore" -> pagina("arvore", comSom);
            // Choosing a node closes any open drawer.
            case "arvore.no" -> { no = argumento; gaveta = null; pagina("arvore", comSom); }
            case "ultimates" -> pagina("ultimates", comSom);
            case "ultimates.no" -> { ult = argumento; gaveta = null; pagina("ultimates", comSom); }
            case "como" -> abrirComo(argumento, comSom);
            // Destinations this page does not know go to Navegar.
            default -> Navegar.ir(destino, tela, troca);
        }
    }

    private void pagina(String destino, boolean comSom) {
        // Without the layer every page becomes Selos.
        if (!disponivel()) destino = "selos";
        // Any page request closes the Como, even one for the page already active.
        como = null;
        if (!destino.equals(ativa)) {
            // Moving right in ORDEM slides in from +1, moving left from -1.
            rumo = ORDEM.indexOf(destino) >= ORDEM.indexOf(ativa) ? 1 : -1;
            ultima = destino;
            ativa = destino;
            trocou = SagaUiCliente.agora();
            salvando = false;
            gaveta = null;
            zonas = List.of();
            if (comSom) SagaUiCliente.troca();
        }
        // This runs even when the page did not change, so reselecting Árvore asks for the tree
        // again.
        chegou();
    }

    /**
     * O que cada página faz ao CHEGAR: Árvore e Últimas pedem a árvore ao servidor, Cajado
     * anuncia um capricho novo. Selos e Formas não precisam de nada.
     */
    private void chegou() {
        if ("arvore".equals(ativa) || "ultimates".equals(ativa)) {
            // A failed tree request is ignored; the page still shows what it has.
            try { SintoniaRedeSaga.pedirArvore(8, "", 0, 0); } catch (RuntimeException | LinkageError ignorada) { }
        } else if ("cajado".equals(ativa)) {
            String ofertada = SagaUiCliente.ESTADO.cajado().capricho().id();
            // The sound plays once per offered id; the static capricho keeps that across openings
            // of the menu.
            if (!ofertada.isEmpty() && !ofertada.equals(capricho)) {
                capricho = ofertada;
                SagaUiCliente.som("rof.cajado.capricho", 0.7F, 1.0F);
            }
        }
    }

    private void abrirComo(String argumento, boolean comSom) {
        String assunto = ComoSaga.assunto(argumento);
        String entrada = ComoSaga.entrada(argumento);

        // Fora de uma página de jogo, vai antes para a página do assunto; sem ela, não abre.
        if (!ocupa()) {
            // Unknown subjects open on Formas. No sound plays, since the Como plays its own.
            pagina(switch (assunto) {
                case "cajado", "codice" -> "cajado";
                case "arvore" -> "arvore";
                case "ultimates" -> "ultimates";
                default -> "formas";
            }, false);
            // When the layer is missing, pagina fell back to Selos, so the Como does not open.
            if (!ocupa()) return;
        }
        como = montarComo(assunto, entrada, altura);
        comoMs = SagaUiCliente.agora();
        salvando = false;
        // A drawer still waiting for the server is kept so its confirmation keeps being tracked.
        if (gaveta != null && !gaveta.esperando()) gaveta = null;
        if (comSom) SagaUiCliente.clique(1.15F);
    }

    /**
     * Monta o Como a partir dos textos, do recorte atual da saga e da forma atual do ii, já na
     * página que contém a entrada pedida.
     */
    static ComoSagaPintor.Tela montarComo(String assunto, String entrada, int altura) {
        SagaEstado estado = SagaUiCliente.ESTADO;
        List<ComoSaga.Assunto> conteudo = ComoSaga.montar(new ComoSaga.Contexto(
                TextosJogo.JOGO, TextosJogo.teclas(), estado.recorte(), estado.ii(),
                ComoSaga.dicas()));
        // The first Tela is built only to resolve the subject and its highlight time. The second
        // opens on the page that holds the requested entry.
        ComoSagaPintor.Tela raiz = new ComoSagaPintor.Tela(conteudo, assunto, entrada, SagaUiCliente.agora(), 0);
        return new ComoSagaPintor.Tela(conteudo, assunto, entrada, raiz.destaqueMs(),
                ComoSagaPintor.paginaDe(ComoSagaPintor.assunto(raiz), entrada,
                        ComoSagaPintor.porPagina(altura)));
    }

    /** O que um clique faz no Como; null fecha. */
    static ComoSagaPintor.Tela noComo(ComoSagaPintor.Tela tela, String acao, String arg) {
        return switch (acao) {
            case "como_assunto" -> new ComoSagaPintor.Tela(tela.assuntos(), arg, "", 0L, 0);
            case "como_pagina" -> new ComoSagaPintor.Tela(tela.assuntos(), tela.aberto(),
                    tela.destaque(), tela.destaqueMs(), Math.max(0, inteiro(arg)));
            case "como_fechar" -> null;
            default -> tela;
        };
    }

    static ComoSagaPintor.Tela virarComo(ComoSagaPintor.Tela tela, double solta, int altura) {
        ComoSaga.Assunto assunto = ComoSagaPintor.assunto(tela);
        int porPagina = ComoSagaPintor.porPagina(altura);
        // Index of the last page, by rounding up. For example, 7 entries at 3 per page give 3
        // pages, so the last index is 2. A missing subject gives 0.
        int ultima = Math.max(0, (assunto == null ? 1
                : Math.max(1, (assunto.entradas().size() + porPagina - 1) / porPagina)) - 1);
        // Scrolling down (negative) moves forward one page, clamped to 0..last.
        int alvo = Math.max(0, Math.min(ultima, tela.pagina() + (solta < 0 ? 1 : -1)));
        // The same instance comes back when nothing moved; rolou relies on that identity to play
        // its sound only on a real turn.
        return alvo == tela.pagina() ? tela : new ComoSagaPintor.Tela(tela.assuntos(),
                tela.aberto(), tela.destaque(), tela.destaqueMs(), alvo);
    }

    static int inteiro(String texto) {
        // Any parse failure, including a null text, gives 0.
        try { return Integer.parseInt(texto.trim()); } catch (RuntimeException e) { return 0; }
    }

    // Pintura.

    public void desenhar(GuiGraphics h, float corte, int largura, int altura,
                         int mouseX, int mouseY, int limiteDireito) {
        long agora = SagaUiCliente.agora();
        boolean cru = SagaUiCliente.reduzido();
        // Só o Como tapa a página: nada da página detrás ganha foco.
        boolean tapada = como != null;
        this.altura = altura;
        PincelGui p = new PincelGui(h, corte, agora);
        Quadro janela = new Quadro(p, TextosJogo.JOGO, largura, altura,
                tapada ? -1 : mouseX, tapada ? -1 : mouseY,
                trocou < aberta ? aberta : trocou - 4000L, agora, cru);

        // Full entry when motion is reduced or no slide is pending. Otherwise it eases over 180
        // ms, so at 90 ms it is sai(0.5).
        float entrada = cru || trocou < aberta ? 1F
                : Kit.sai((agora - trocou) / DESLIZE_MS);
        // The page starts 26 px to the side of rumo and moves to 0 as the entry completes.
        janela.levarPara((1F - entrada) * 26F * rumo, 0F, entrada, () -> miolo(janela));
        if (tapada) {
            // Drops what the page queued, so the page behind leaves no bodies, click zones or
            // deferred draws.
            janela.corpos.clear();
            janela.zonas.clear();
            janela.depois.clear();
        } else {
            CorposJogo.desenhar(h, janela, boneco);
        }
        // O cabeçalho, o Como e os avisos vão por cima da página.
        h.m_280168_().m_85836_();
        // Raised to z 420 so the header, Como and notices draw over the page. The matching pop
        // follows the notices.
        h.m_280168_().m_252880_(0F, 0F, 420F);
        if (!tapada) janela.terminar();

        Quadro topo = new Quadro(p, TextosJogo.JOGO, largura, altura, mouseX, mouseY,
                comoMs, agora, cru);
        cabecalho(topo, limiteDireito);
        if (tapada) {
            // Dims the band between y 52 and altura - 38. Alpha rises to 176 as the Como enters.
            p.fill(0, 52, largura, altura - 38,
                    (Math.round(176F * topo.entrada(0)) << 24) | 0x060B11);
            ComoSagaPintor.desenhar(topo, como);
        }
        AvisoPintor.desenhar(topo, aviso);
        topo.terminar();
        h.m_280168_().m_85849_();
        List<Quadro.Zona> todas = new ArrayList<>(janela.zonas);
        todas.addAll(topo.zonas);
        zonas = todas;
    }

    public void noSelos(GuiGraphics h, float corte, int largura, int altura,
                        int mouseX, int mouseY, int limiteDireito) {
        long agora = SagaUiCliente.agora();
        this.altura = altura;
        Quadro topo = new Quadro(new PincelGui(h, corte, agora), TextosJogo.JOGO,
                largura, altura, mouseX, mouseY, aberta, agora, SagaUiCliente.reduzido());
        cabecalho(topo, limiteDireito);
        AvisoPintor.desenhar(topo, aviso);
        topo.terminar();
        // A negative mouse position leaves no click zones.
        zonas = mouseX < 0 ? List.of() : List.copyOf(topo.zonas);
    }

    private void cabecalho(Quadro janela, int limiteDireito) {
        List<CabecalhoPintor.Aba> abas = new ArrayList<>(ORDEM.size());
        for (String id : ORDEM) {
            abas.add(new CabecalhoPintor.Aba(id,
                    janela.t("sagaui.pagina." + id),
                    temNovidade(id)));
        }
        CabecalhoPintor.desenhar(janela, limiteDireito, CantoCabecalho.livreAte(janela.W), abas, ativa,
                janela.t("comofunciona.ui.botao_sintonia"), ACENTO);
    }

    /**
     * Se a aba tem alguma coisa nova para o jogador ver: cajado (exame aberto e ainda sem grau),
     * árvore (nó comprável), últimas (técnicas novas).
     */
    private static boolean temNovidade(String id) {
        JogadorSaga.Foto foto = JogadorSaga.foto();
        // Without the II form no tab shows a badge.
        if (!foto.temII()) return false;
        SagaEstado estado = SagaUiCliente.ESTADO;
        if ("cajado".equals(id)) {
            // A Cajado view for another race, or one without access, never shows a badge.
            if (!estado.cajado().raca().equals(foto.id()) || !estado.cajado().acesso()) return false;
            for (CajadoVista.Nivel nivel : estado.cajado().niveis()) {
                if (nivel.aberto() && nivel.exame().aberto() && nivel.exame().grau() == 0) return true;
            }
            return false;
        }
        if ("arvore".equals(id)) {
            ArvoreVista arvore = estado.arvore();
            if (!arvore.ativa() || !arvore.raca().equals(foto.id())) return false;
            for (ArvoreVista.No no : arvore.nos()) {
                if (no.ativo() && no.disponivel() && no.custo() <= arvore.pd()) return true;
            }
            return false;
        }
        if ("ultimates".equals(id)) return !estado.ultsNovas().isEmpty();
        return false;
    }

    private void miolo(Quadro janela) {
        JogadorSaga.Foto foto = JogadorSaga.foto();
        // No race, or no supreme form for it, draws no page body.
        FormaII suprema = foto.raca() == null ? null : FormaII.daRaca(foto.raca());
        if (suprema == null) return;

        SagaEstado estado = SagaUiCliente.ESTADO;
        RecorteSaga recorte = estado.recorte();
        JornadaPintor.Vista jornada = JogadorSaga.jornada(estado);
        int cor = recorte.cor(foto.id());
        int borda = recorte.borda(foto.id());

        switch (ativa) {
            case "formas" -> {
                FormasVista montado = formas(foto, estado, jornada);
                // With compare on, the blend rises from 0 to 1 over 240 ms; with it off, it falls
                // from 1 to 0. In reduced motion it jumps straight to the end.
                float desliga = Kit.limita((janela.agora - compararMs) / COMPARAR_MS);
                if (montado != null) FormasPintor.desenhar(janela, montado,
                        janela.reduzido ? (comparar ? 1F : 0F)
                                : (comparar ? desliga : 1F - desliga),
                        comparar ? compararMs : 0L, baixo);
            }
            case "cajado" -> {
                // A Cajado view left from another race is replaced by the empty one.
                CajadoVista vista = estado.cajado().raca().equals(foto.id())
                        ? estado.cajado() : CajadoVista.VAZIA;
                // A choice that no longer exists falls back to the suggestion.
                if (!existe(vista, sel)) sel = vista.sugestao();
                String nomeForma = janela.t(FormasDados.chaveNome(suprema));
                CajadoPintor.desenhar(janela, new CajadoPintor.Tela(vista, jornada, sel, nomeForma,
                        cor, borda, foto.degrau(), recorte, System.currentTimeMillis(), estado.novosCajado(),
                        ocupado(janela.agora), estado, JogadorSaga.progresso()));
            }
            case "arvore" -> {
                ArvoreVista vista = estado.arvore().raca().equals(foto.id())
                        ? estado.arvore() : ArvoreVista.VAZIA;
                // A node no longer in the tree falls back to the suggestion.
                if (vista.no(no) == null) no = vista.sugestao();
                ArvorePintor.desenhar(janela, new ArvorePintor.Tela(vista, jornada, no, cor, borda,
                        estado.demos(), estado.novosArvore(),
                        estado.esperandoArvore(janela.agora) || ocupado(janela.agora), salvando, TextosJogo.teclas(), foto.temII(),
                        ults(vista, estado), gaveta, TecnicasJogo.slots()));
            }
            case "ultimates" -> {
                ArvoreVista vista =
                        estado.arvore().raca().equals(foto.id())
                                ? estado.arvore()
                                : ArvoreVista.VAZIA;
                UltimatesVista montado = ults(vista, estado);
                if (montado.de(ult) == null) ult = montado.sugestao();
                // While Últimas is shown its new-technique badge is cleared every frame.
                estado.ultsNovas().clear();
                UltimatesPintor.desenhar(janela, new UltimatesPintor.Tela(montado, jornada, ult,
                        cor, borda, estado.novosArvore(), foto.temII(), gaveta,
                        TecnicasJogo.slots(),
                        ident -> !janela.reduzido
                                && BonecoForma.temClipe(PalcoPintor.clipe(ident)),
                        gaveta != null && gaveta.esperando(), estado.selo()));
            }
            default -> {}
        }
    }

    /** Se a escolha guardada (exame ou exercício) ainda existe no Cajado. */
    private static boolean existe(CajadoVista vista, String id) {
        // "exame:3" checks level 3 and "ex:id" looks for that exercise on any level. Any other
        // prefix counts as gone.
        if (id.startsWith("exame:")) return vista.nivelDe(inteiro(id.substring(6))) != null;
        if (id.startsWith("ex:")) {
            for (CajadoVista.Nivel nivel : vista.niveis()) {
                for (CajadoVista.Exercicio ex : nivel.exercicios()) {
                    if (ex.id().equals(id.substring(3))) return true;
                }
            }
        }
        return false;
    }

    /** Se há um pedido recente no ar ou uma cortina armada. */
    private boolean ocupado(long agora) {
        // A request locks the travel buttons for 1.5 s, or while the curtain is not LIVRE.
        return (pediuMs > 0L && agora - pediuMs < 1500L)
                || CortinaMenteCliente.fase() != CortinaMente.Fase.LIVRE;
    }

    /**
     * A lista pronta só é reconstruída quando a foto, o recorte, o ii, o conteúdo, a configuração
     * ou o idioma que Formas lê mudam.
     */
    private FormasVista formas(JogadorSaga.Foto foto, SagaEstado estado, JornadaPintor.Vista jornada) {
        Teclas teclas = TextosJogo.teclas();
        ComoFunciona funciona = ComoFuncionaCliente.conteudo();
        DivinoConfig config = Divino.atual();
        String idioma = ComoFuncionaCliente.idioma();
        // Arrays.equals compares these one by one. Mastery is floored, so 3.2 and 3.9 share a key
        // and only whole steps rebuild the list.
        Object[] chaves = {
                foto.raca(), foto.temI(), foto.temII(), foto.degrau(), foto.lado(),
                Math.floor(foto.maestriaI()), Math.floor(foto.maestriaII()), teclas, jornada,
                new Igual(estado.recorte()), new Igual(estado.ii()), new Igual(funciona),
                new Igual(config), idioma
        };
        if (formasVista == null || !Arrays.equals(chaves, formasChave)) {
            formasChave = chaves;
            formasVista = FormasDados.montar(foto.id(), new FormasDados.Jogador(
                    foto.temI(), foto.temII(), foto.maestriaI(), foto.maestriaII(), foto.degrau(),
                    foto.lado(), teclas), estado.recorte(), foto.temII() ? estado.ii() : null,
                    jornada, funciona, config, idioma, TextosJogo.JOGO);
        }
        return formasVista;
    }

    /**
     * Compares by reference. A new instance with the same contents still forces a rebuild, and
     * changing the same instance in place does not.
     */
    private record Igual(Object o) {
        @Override public boolean equals(Object outro) {
            return outro instanceof Igual igual && igual.o == o;
        }
        @Override public int hashCode() {
            return System.identityHashCode(o);
        }
    }

    // Interação.

    public boolean clicou(double x, double y) {
        Quadro.Zona atingida = Quadro.em(zonas, x, y);
        if (atingida == null) return false;
        acao(atingida.acao(), atingida.arg());
        return true;
    }

    private void acao(String acao, String arg) {
        switch (acao) {
            case "sint_como" -> {
                switch (ativa) {
                    case "formas" -> abrirComo("troca", true);
                    case "cajado" -> abrirComo("cajado", true);
                    case "arvore" -> abrirComo("arvore", true);
                    case "ultimates" -> abrirComo("ultimates", true);
                    default -> {
                        SagaUiCliente.clique(1.15F);
                        troca.accept(ComoFuncionaCliente.tela(tela, null, null, BaseMenuScreen.MenuTabId.SINTONIA));
                    }
                }
            }
            case "sint_aba" -> pagina(arg, true);
            case "saga_ir" -> {
                SagaUiCliente.clique(1.0F);
                ir(arg, true);
            }
            case "como_assunto", "como_pagina", "como_fechar" -> {
                if (como != null) como = noComo(como, acao, arg);
                // The lower pitch marks closing.
                SagaUiCliente.clique(como == null ? 0.85F : 1.0F);
            }
            case "como_i" -> ir(Ir.forma(1), true);
            case "como_ii" -> ir(Ir.forma(2), true);
            case "comparar" -> {
                comparar = !comparar;
                compararMs = SagaUiCliente.agora();
                SagaUiCliente.clique(comparar ? 1.15F : 0.85F);
            }
            case "formas_baixo" -> {
                baixo = arg;
                SagaUiCliente.clique(1.0F);
            }
            case "cajado_escolher" -> { sel = arg; SagaUiCliente.clique(1.0F); }
            /* Exercício, exame e rodada viajam: dentro da dimensão de treino vão direto, fora
               dela passam pela cortina. */
            case "cajado_exercicio" -> viajar(() -> SintoniaRede.pedir(4, arg));
            case "cajado_exame" -> viajar(() -> SintoniaRede.pedir(5, arg));
            case "cajado_rodada" -> viajar(() -> SintoniaRede.pedir(6, arg));
            case "arv_escolher" -> { no = arg; gaveta = null; SagaUiCliente.clique(1.0F); }
            case "arv_comprar" -> {
                SagaUiCliente.clique(1.0F);
                SagaUiCliente.pedirArvore(1, arg, 0, 0);
            }
            case "arv_demonstrar" ->
                    viajar(() -> SagaUiCliente.pedirArvore(7, arg, 0, 0));
            case "arv_equipar" -> {
                // arg é "nó:tipo:slot"; os dois-pontos são contados de trás para frente.
                int direito = arg.lastIndexOf(':');
                int meio = direito <= 0 ? -1 : arg.lastIndexOf(':', direito - 1);
                if (meio <= 0) return;
                SagaUiCliente.clique(1.0F);
                SagaUiCliente.pedirArvore(2, arg.substring(0, meio),
                        tipo(arg.substring(meio + 1, direito)), inteiro(arg.substring(direito + 1)));
            }
            case "arv_tirar" -> {
                // arg is "type:slot", split at the first colon.
                int cp = arg.indexOf(':');
                if (cp <= 0) return;
                SagaUiCliente.clique(0.85F);
                SagaUiCliente.pedirArvore(3, "", tipo(arg.substring(0, cp)), inteiro(arg.substring(cp + 1)));
            }
            case "arv_trocar" -> { SagaUiCliente.clique(1.0F); SagaUiCliente.pedirArvore(6, arg, 0, 0); }
            case "arv_usar" -> { SagaUiCliente.clique(1.0F); SagaUiCliente.pedirArvore(5, "", 0, inteiro(arg)); }
            case "arv_salvar" -> {
                // Save mode ends before the request goes out.
                salvando = false;
                SagaUiCliente.clique(1.0F);
                SagaUiCliente.pedirArvore(4, "", 0, inteiro(arg));
            }
            case "arv_modo_salvar" -> {
                salvando = !salvando;
                SagaUiCliente.clique(salvando ? 1.15F : 0.85F);
            }
            case "ult_escolher" -> { ult = arg; gaveta = null; SagaUiCliente.clique(1.0F); }
            case "ult_equipar" -> { gaveta = EquiparPintor.Gaveta.nova(arg, SagaUiCliente.agora()); SagaUiCliente.clique(1.15F); }
            case "ult_voltar" -> { gaveta = null; SagaUiCliente.clique(0.85F); }
            case "ult_slot" -> pedirSlot(arg);
            case "" -> {}
            default -> {}
        }
    }

    private static int tipo(String chave) {
        // "prec" maps to 2; any other key maps to 1.
        return "prec".equals(chave) ? 2 : 1;
    }

    /** Quando o último pedido de viagem saiu. */
    private long pediuMs;
    /** O snapshot "vivo" na hora do pedido: a resposta é o snapshot seguinte. */
    private JsonObject vivoNoPedido;

    /** Toca o botão e manda o pedido: dentro da dimensão de treino vai direto, fora dela pela cortina. */
    private void viajar(Runnable pedido) {
        Minecraft mc = Minecraft.m_91087_();
        long agora = SagaUiCliente.agora();

        // Com um pedido no ar ou uma cortina armada, o clique não faz nada.
        if (ocupado(agora)) return;

        SagaUiCliente.clique(1.0F);
        boolean dentro = mc.f_91073_ != null
                && Objects.equals(mc.f_91073_.m_46472_(), TmIds.DIMENSAO);
        // The snapshot is only used inside the dimension; outside, the curtain carries the
        // request.
        vivoNoPedido = dentro ? SintoniaCliente.vivo() : null;
        // Set before sending so a send that throws can clear it again.
        pediuMs = agora;
        try {
            if (dentro) pedido.run();
            else CortinaMenteCliente.pedir(pedido);
        } catch (RuntimeException | LinkageError ignorada) {
            pediuMs = 0L; // pedido que nunca viajou não trava botão nenhum.
        }
    }

    public boolean tecla(int tecla) {
        if (!ocupa()) return false;
        // Com o Como aberto, só o escape e as setas valem.
        if (como != null) {
            // 256 is escape and 262 and 263 are the right and left arrows. Right turns forward,
            // because rolou advances on a negative value.
            if (tecla == 256) {
                como = null;
                SagaUiCliente.clique(0.85F);
                return true;
            }
            if (tecla == 262 || tecla == 263) {
                rolou(tecla == 262 ? -1D : 1D);
                return true;
            }
            // Other keys go to the screen while the Como is open.
            return false;
        }
        // O escape fecha a gaveta, a menos que ela esteja esperando o servidor.
        if (tecla == 256 && gaveta != null) {
            // A drawer waiting on the server swallows escape without closing.
            if (!gaveta.esperando()) {
                gaveta = null;
                SagaUiCliente.clique(0.85F);
            }
            return true;
        }
        if (tecla == 256 && salvando) {
            salvando = false;
            SagaUiCliente.clique(0.85F);
            return true;
        }
        return false;
    }

    public boolean rolou(double ticks) {
        // Every scroll over an open Como is consumed, even at the first or last page.
        if (como == null || !ocupa()) return false;
        ComoSagaPintor.Tela virada = virarComo(como, ticks, altura);
        if (virada != como) {
            como = virada;
            SagaUiCliente.clique(1.0F);
        }
        return true;
    }
}
