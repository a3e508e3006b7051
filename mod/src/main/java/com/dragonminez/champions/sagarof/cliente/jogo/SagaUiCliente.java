/*
 * Client-side glue for the saga screens. At client setup it registers handlers for cajado, arvore
 * and config updates, and each handler feeds the shared SagaEstado. Each fact an update returns
 * becomes a sound and, if a page is open, a notice on that page. The class also takes refusal keys
 * out of action-bar chat, asks for the tree on a throttled client tick, and clears every related
 * client cache on logout. Failures are caught so they never interrupt a tick, and only the first
 * one is logged.
 */
package com.dragonminez.champions.sagarof.cliente.jogo;

import com.dragonminez.champions.divino.arvore.cliente.ArvoreVista;
import com.dragonminez.champions.divino.rede.DivinoRedeSaga;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.sagarof.cliente.como.PaginaII;
import com.dragonminez.champions.sagarof.cliente.dados.SagaEstado;
import com.dragonminez.champions.sagarof.cliente.kit.AvisoPintor;
import com.dragonminez.champions.sagarof.cliente.kit.Ir;
import com.dragonminez.champions.sagarof.cliente.kit.Recusa;
import com.dragonminez.champions.sagarof.cliente.kit.Teclas;
import com.dragonminez.champions.sagarof.lutas.cliente.RofLutasCliente;
import com.dragonminez.champions.salas.cortina.CortinaMenteCliente;
import com.dragonminez.champions.sintonia.rede.SintoniaRedeSaga;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.common.init.MainSounds;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Ligacao da camada ao lado cliente: rede, avisos, som e janela. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class SagaUiCliente {

    private SagaUiCliente() {
    }

    /** Estado compartilhado pelas rotas abertas e pela linha de jogo. */
    public static final SagaEstado ESTADO = new SagaEstado();

    /** Rota aberta, que recebe os avisos e as recusas. */
    private static Pagina aberta;
    /** Ultima acao pedida a arvore. */
    private static int ultimaAcao;
    /** Momento do ultimo pedido automatico da arvore, em ms. */
    private static long pediuArvoreMs;
    /**
     * Automatic tree requests made since the tree last arrived; tique stops at 5, and the count
     * resets on arrival or logout.
     */
    private static int pedidosArvore;
    /**
     * Client tick counter; tique does its heavier work only on every tenth tick.
     */
    private static int conta;
    /**
     * Reflective handle to definirLigados, looked up on first use and then reused.
     */
    private static Method nos;
    /**
     * Set after the first reflective failure; it is never cleared, so ligarNos stops trying for
     * the rest of the process.
     */
    private static boolean nosFalhou;
    /**
     * Makes erro log only the first failure of the session.
     */
    private static boolean erroDito;

    /** Relogio monotono da camada, em ms. */
    public static long agora() {
        // Built on nanoTime, so it is unaffected by wall-clock changes; its origin is arbitrary,
        // so values are only compared as differences.
        return System.nanoTime() / 1_000_000L;
    }

    /** Reduced motion; falso quando a camera de luta nao esta disponivel. */
    public static boolean reduzido() {
        // Catching LinkageError as well lets this return false when the fight camera class cannot
        // be loaded.
        try {
            return FightCamera.reducedMotion();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** Contrato comum das rotas abertas. */
    interface Pagina {
        /** Aviso para a rota aberta (compra, equip, troca). */
        void avisar(AvisoPintor.Aviso aviso);

        /** Leitura atual usada para explicar uma recusa vinda do servidor. */
        Recusa.Contexto contexto();
    }

    /**
     * Nested because FMLClientSetupEvent is posted on the MOD bus, while the outer class listens
     * on the game bus.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registro {
        private Registro() {
        }

        @SubscribeEvent
        public static void pronto(FMLClientSetupEvent event) {
            // enqueueWork defers instalar to the main thread after parallel setup, so the handlers
            // are registered there.
            event.enqueueWork(SagaUiCliente::instalar);
        }
    }

    private static void instalar() {
        SintoniaRedeSaga.instalarCajadoCliente(SagaUiCliente::cajado);
        SintoniaRedeSaga.instalarArvoreCliente(SagaUiCliente::arvore);
        DivinoRedeSaga.instalarConfigCliente(SagaUiCliente::config);

        RofLutasCliente.ouvir(HudSaga::pacote);
        DicasJogo.instalar();

        // Lido a cada chamada, para a aba mostrar os dados atuais do jogador.
        PaginaII.instalar(id -> {
            // The photo is read on every call and matched against the requested id; any other id
            // gets NENHUM, and lado 2 becomes the boolean flag.
            JogadorSaga.Foto foto = JogadorSaga.foto();
            return foto.id().equals(id)
                    ? new PaginaII.Dados(foto.temII(), foto.maestriaII(), foto.lado() == 2, ESTADO.ii())
                    : PaginaII.Dados.NENHUM;
        });
    }

    // --- rede ---------------------------------------------------------------

    private static void cajado(String raca) {
        try {
            // Every fact produced by the update is turned into feedback; a failure is logged once
            // and never propagates into the network handler.
            for (SagaEstado.Fato fato : ESTADO.cajado(raca, agora())) fato(fato);
        } catch (RuntimeException | LinkageError erro) {
            erro("cajado", erro);
        }
    }

    private static void arvore(String raca) {
        try {
            // The previous view is captured so the identity comparison below can tell whether this
            // update replaced it.
            var anterior = ESTADO.arvore();
            for (SagaEstado.Fato fato : ESTADO.arvore(raca, agora())) fato(fato);
            // Linked nodes are pushed after every update, even when no fact was produced.
            ligarNos(ESTADO.ligados());
            // Abre a arvore quando chega uma vista nova que pede abertura.
            if (ESTADO.arvore() != anterior && ESTADO.arvore().abrir())
                Navegar.abrirDoServidor("arvore");
        } catch (RuntimeException | LinkageError erro) {
            erro("arvore", erro);
        }
    }

    private static void config(String raca) {
        try {
            ESTADO.recorte(raca);
        } catch (RuntimeException | LinkageError erro) {
            erro("recorte", erro);
        }
    }

    private static void erro(String local, Throwable erro) {
        if (erroDito) return;
        erroDito = true;
        LogUtils.getLogger().warn("[sf13] {}: {}", local, erro.toString());
    }

    /**
     * Reaches NosII only by reflection; any failure disables further attempts rather than
     * throwing.
     */
    private static void ligarNos(Collection<String> ligados) {
        if (nosFalhou) return;
        try {
            if (nos == null) {
                nos = Class.forName("com.dragonminez.champions.divino.visual.patamar2.NosII")
                        .getMethod("definirLigados", Collection.class);
            }
            nos.invoke(null, ligados);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError erro) {
            nosFalhou = true;
        }
    }

    private static void fato(SagaEstado.Fato fato) {
        long agora = agora();
        // Captured before the switch so the refusal context names the node from the last reply.
        String no = ESTADO.arvore().ultimo().no();
        switch (fato) {
            case ARVORE_APRENDEU -> {
                // Uses the node marked with "compra:" within the last 400 ms, otherwise the last
                // node in the reply.
                String id = novo("compra:", agora);
                som("rof.arvore.comprou", 0.8f, 1.0f);
                certo("sagaui.ok.aprendeu", Ir.no(id), nomeNo(id));
            }
            case ARVORE_LIBEROU -> {
                String id = novo("lib:", agora);
                som("rof.arvore.liberou", 0.9f, 1.0f);
                // Ultimate nodes get their own message key and a link to the ultimate rather than
                // to the node.
                if (ultimate(id)) certo("sagaui.ok.ult.liberou", Ir.ultimate(id), nomeNo(id));
                else certo("sagaui.ok.liberou", Ir.no(id), nomeNo(id));
            }
            case ARVORE_EQUIPOU -> equipou(agora);
            case ARVORE_TIROU -> som("rof.arvore.desequipou", 0.6f, 1.0f);
            case ARVORE_SALVOU -> {
                som("rof.arvore.conjunto", 0.7f, 1.0f);
                certo("sagaui.ok.conjunto", "", ESTADO.salvo());
            }
            case ARVORE_RECUSA -> {
                recusa("arvore.recusa." + ESTADO.arvore().ultimo().r(), "",
                        new Recusa.Contexto(ESTADO.cajado(), "", ESTADO.arvore(), no));
                // A refusal still sends respostaSemViagem, as the action-bar path does.
                CortinaMenteCliente.respostaSemViagem();
            }
            case CAJADO_NIVEL -> {
                som("rof.cajado.cadeado", 0.8f, 1.0f);
                // Highest level marked in the last 400 ms, or 0 for none; for example level 2
                // links to exercise "2_1" and shows "II", and any value above 2 shows "III".
                int nivel = nivelNovo(agora);
                if (nivel > 0) certo("sagaui.ok.nivel", Ir.exercicio(nivel + "_1"),
                        nivel == 1 ? "I" : nivel == 2 ? "II" : "III");
            }
            case CAJADO_RELATORIO -> RelatorioJogo.chegou();
            default -> {
            }
        }
    }

    private static void equipou(long agora) {
        // Doctrine check comes first, so a fresh doctrine marker wins over slot markers.
        boolean doutrina = fresco("eq:doutrina:1", agora);
        // A acao 5 (salvar conjunto) toca o som proprio e nao mostra aviso.
        som(ultimaAcao == 5 ? "rof.arvore.conjunto"
                : doutrina ? "rof.arvore.doutrina" : "rof.arvore.equipou", 0.7f, 1.0f);
        // For action 5 only the sound plays; no notice is shown.
        if (ultimaAcao == 5) return;
        var arvore = ESTADO.arvore();
        if (doutrina) {
            certo("sagaui.ok.doutrina", "", nomeNo(arvore.doutrina()));
            return;
        }
        var teclas = TextosJogo.teclas();
        // Checks slot 1 before slot 2, and within each slot the ability marker before the passive
        // one; the first match shows a notice and returns, so at most one notice appears per fact.
        for (int i = 0; i < 2; i++) {
            if (fresco("eq:hab:" + (i + 1), agora)) {
                String tecla = Teclas.nome(TextosJogo.JOGO, i == 0 ? teclas.vaga1() : teclas.vaga2());
                // An empty key name means the slot has no binding, so the notice links to
                // "controles" instead of naming a key.
                if (tecla.isEmpty())
                    certo("sagaui.ok.hab.sem", "controles", nomeNo(arvore.hab()[i]));
                else certo("sagaui.ok.hab", "", nomeNo(arvore.hab()[i]), tecla);
                return;
            }
            if (fresco("eq:prec:" + (i + 1), agora)) {
                certo("sagaui.ok.prec", "", nomeNo(arvore.prec()[i]));
                return;
            }
        }
    }

    private static boolean fresco(String chave, long agora) {
        Long quando = ESTADO.novosArvore().get(chave);
        // A missing key counts as stale; for example a marker at 1000 ms is fresh at 1399 and
        // stale at 1400.
        return quando != null && agora - quando < 400;
    }

    private static String novo(String prefixo, long agora) {
        // If several keys match, whichever the map yields first wins.
        for (var e : ESTADO.novosArvore().entrySet())
            if (e.getKey().startsWith(prefixo) && agora - e.getValue() < 400)
                return e.getKey().substring(prefixo.length());
        return ESTADO.arvore().ultimo().no();
    }

    private static int nivelNovo(long agora) {
        int nivel = 0;
        for (var e : ESTADO.novosCajado().entrySet())
            if (e.getKey().startsWith("nivel:") && agora - e.getValue() < 400)
                nivel = Math.max(nivel, e.getKey().charAt(6) - '0');
        return nivel;
    }

    private static boolean ultimate(String id) {
        var no = ESTADO.arvore().no(id);
        return no != null && no.ultimate();
    }

    /** Nome divino da ultimate primeiro; senao o nome do no. */
    static String nomeNo(String id) {
        // Null or empty ids give an empty name without any lookup.
        if (id == null || id.isEmpty()) return "";
        var jogo = TextosJogo.JOGO;
        // Only ultimate nodes try the divine and technique keys; an empty result falls through to
        // the node name key.
        String nome = ultimate(id) ? jogo.primeira("ultimates_divinas." + id + ".nome",
                "technique.dragonminez." + id + "_ultimate") : "";
        return nome.isEmpty() ? jogo.t("arvore.no." + id + ".nome") : nome;
    }

    /**
     * Plays the equip sound and names the key when a binding exists, otherwise it links to
     * "controles".
     */
    static void equipouUlt(String nome, String tecla) {
        som("rof.arvore.equipou", 0.7f, 1.0f);
        if (tecla.isEmpty())
            certo("sagaui.ok.ult.sem", "controles", nome);
        else certo("sagaui.ok.ult", "", nome, Teclas.nome(TextosJogo.JOGO, tecla));
    }

    private static void certo(String chave, String destino, Object... args) {
        // With no open page, notices are dropped.
        if (aberta == null) return;
        aberta.avisar(new AvisoPintor.Aviso(TextosJogo.JOGO.t(chave, args), true, destino, agora()));
    }

    private static void recusa(String chave, String destino, Recusa.Contexto contexto) {
        if (aberta == null) return;
        // Recusa turns the key and context into text and a destination; the notice is marked as
        // not successful and is followed by a lower-pitched click.
        Recusa.Motivo motivo = Recusa.de(TextosJogo.JOGO, chave, destino, contexto);
        aberta.avisar(new AvisoPintor.Aviso(motivo.texto(), false, motivo.destino(), agora()));
        clique(0.62f);
    }

    // --- janela: uma aba por vez --------------------------------------------

    static void abriu(Pagina pagina) {
        aberta = pagina;
    }

    static void fechou(Pagina pagina) {
        // Clears only when the closing page is the one recorded, so a late close from an older
        // page cannot clear a newer one.
        if (aberta == pagina) aberta = null;
    }

    /** Registra a acao no estado e envia o pedido ao servidor. */
    static void pedirArvore(int acao, String no, int esperada, int arvoreAtual) {
        // Recorded before sending so equipou can recognise action 5 when the reply arrives.
        ultimaAcao = acao;
        ESTADO.pediuArvore(acao, no, arvoreAtual, agora());
        SintoniaRedeSaga.pedirArvore(acao, no, esperada, arvoreAtual);
    }

    // --- a barra de acao e o canal do servidor para a recusa -----------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void barraDeAcao(ClientChatReceivedEvent.System evento) {
        // Only action-bar messages are handled, and only while a page is open.
        if (!evento.isOverlay() || aberta == null) return;
        try {
            var texto = evento.getMessage();
            // Messages that are not translatable, or whose key has no refusal root, are left to
            // the normal display.
            if (!(texto.m_214077_() instanceof TranslatableContents contents)
                    || Recusa.raiz(contents.m_237508_()).isEmpty()) return;
            // The refusal uses the open page's context, and cancelling the event keeps the raw
            // message off the action bar.
            recusa(contents.m_237508_(), texto.getString(), aberta.contexto());
            CortinaMenteCliente.respostaSemViagem();
            evento.setCanceled(true);
        } catch (RuntimeException | LinkageError erro) {
            erro("recusa", erro);
        }
    }

    // --- som: falhas nunca interrompem o tique -------------------------------

    /** Toca o som quando o audio existe; ausencia nao e erro. */
    static void som(String caminho, float volume, float tom) {
        try {
            var loc = ResourceLocation.fromNamespaceAndPath("dragonminez", caminho);
            var mc = Minecraft.m_91087_();
            var mgr = mc.m_91106_();
            // A sound the manager does not know is skipped silently; tom is passed before volume,
            // matching the factory's argument order.
            if (mgr.m_120384_(loc) != null) {
                mgr.m_120367_(SimpleSoundInstance.m_119755_(SoundEvent.m_262824_(loc), tom, volume));
            }
        } catch (RuntimeException | LinkageError ignorado) {
        }
    }

    /** Clique vanilla de botao. */
    static void clique(float tom) {
        try {
            // Button click at a fixed volume of 0.45, with the pitch set by the caller.
            Minecraft.m_91087_().m_91106_()
                    .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), tom, 0.45f));
        } catch (RuntimeException | LinkageError ignorado) {
        }
    }

    /** Som de troca de aba. */
    static void troca() {
        try {
            // Plays the menu switch sound from MainSounds at pitch 1.0.
            Minecraft.m_91087_().m_91106_()
                    .m_120367_(SimpleSoundInstance.m_119752_(MainSounds.UI_MENU_SWITCH.get(), 1.0f));
        } catch (RuntimeException | LinkageError ignorado) {
        }
    }

    /** Pede a arvore periodicamente, no maximo cinco vezes, ate ela chegar. */
    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent evento) {
        // Runs only in the END phase, and skips everything, including the report tick, while no
        // player or level exists.
        if (evento.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        RelatorioJogo.tique();
        // The rest runs on every tenth tick, about twice a second at 20 ticks per second.
        if (++conta % 10 != 0) return;

        long agora = agora();
        // Expires old markers on the same 10-tick cadence.
        ESTADO.esquecerVelhas(agora);
        JogadorSaga.Foto foto = JogadorSaga.foto();
        // Requests only for a known race with II, at least 20 s after the last request, and once
        // the player has existed for 100 ticks.
        if (foto.raca() == null || !foto.temII()
                || agora - pediuArvoreMs < 20_000 || mc.f_91074_.f_19797_ < 100) return;
        // The tree for the player's id has arrived, so the request budget is restored.
        if (ESTADO.arvoreChegou() && ESTADO.arvore().raca().equals(foto.id())) {
            pedidosArvore = 0;
            return;
        }
        // With a 20 s gap and a cap of 5, the fifth request comes at least 80 s after the first.
        if (pedidosArvore >= 5) return;
        pedidosArvore++;
        pediuArvoreMs = agora;
        try {
            // Action 8 with an empty node and zero counters; a failed send still uses up one
            // attempt.
            SintoniaRedeSaga.pedirArvore(8, "", 0, 0);
        } catch (RuntimeException | LinkageError ignorado) {
        }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        // Clears each cache so the next session starts empty.
        ESTADO.limpar();
        JogadorSaga.limpar();
        Navegar.limpar();
        RelatorioJogo.limpar();
        HudSaga.limpar();
        PaginasSaga.limpar();
        TecnicasJogo.limpar();
        aberta = null;
        pedidosArvore = 0;
        ultimaAcao = 0;
        // Backdated by 20 s so the next session's first automatic request is not held back by the
        // gap check.
        pediuArvoreMs = agora() - 20_000;
        // An empty collection clears the linked nodes.
        ligarNos(List.of());
    }

    /** Abrir automatico so quando nao ha tela ou ha um menu do personagem. */
    static boolean livreParaAbrir() {
        Screen tela = Minecraft.m_91087_().f_91080_;
        // A null screen means no screen is open.
        return tela == null || tela instanceof BaseMenuScreen;
    }
}
