/*
 * Draws the saga HUD over the game after the GUI each frame, and hides boss bars whose content it
 * already shows. Each frame it first advances the fight, swap, training and tree-event state from
 * client sources. If any piece has something to show and the HUD is not hidden, it scales the pose
 * to a virtual resolution and asks each piece for a slot through lugar, which keeps a Vaga per
 * piece so the piece stays in place between frames. em then draws the piece with a short entry
 * slide and stamps its visto time, and the boss-bar handler reads that stamp. limpar resets all of
 * this static state, and pacote hands fight packets to luta on the client thread.
 */
package com.dragonminez.champions.sagarof.cliente.jogo;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsHudDensity;
import com.dragonminez.champions.client.ChampionsNumericDisplayClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.client.PlanetBossBar;
import com.dragonminez.champions.client.fala.Apresentacao;
import com.dragonminez.champions.client.fala.LegendaFala;
import com.dragonminez.champions.client.hotbar.ChampionsHotbarLayout;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.arvore.ArvoreDivinaIds;
import com.dragonminez.champions.divino.arvore.NoDivino;
import com.dragonminez.champions.divino.arvore.cliente.ArvoreVista;
import com.dragonminez.champions.divino.cliente.DivinoCliente;
import com.dragonminez.champions.divino.comofunciona.ComoFunciona;
import com.dragonminez.champions.divino.comofunciona.ComoFuncionaCliente;
import com.dragonminez.champions.divino.rede.PacoteEstado;
import com.dragonminez.champions.divino.troca.EstadoTroca;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.sagarof.cliente.dados.SagaEstado;
import com.dragonminez.champions.sagarof.cliente.hud.BrilhoHud;
import com.dragonminez.champions.sagarof.cliente.hud.CarimboPintor;
import com.dragonminez.champions.sagarof.cliente.hud.HabilidadesHud;
import com.dragonminez.champions.sagarof.cliente.hud.HudLugares;
import com.dragonminez.champions.sagarof.cliente.hud.KiHud;
import com.dragonminez.champions.sagarof.cliente.hud.LinhaHud;
import com.dragonminez.champions.sagarof.cliente.hud.LutaEstado;
import com.dragonminez.champions.sagarof.cliente.hud.MedidorHud;
import com.dragonminez.champions.sagarof.cliente.hud.RelatorioPintor;
import com.dragonminez.champions.sagarof.cliente.hud.RelogioHud;
import com.dragonminez.champions.sagarof.cliente.hud.SeloEstado;
import com.dragonminez.champions.sagarof.cliente.hud.SeloHud;
import com.dragonminez.champions.sagarof.cliente.hud.TreinoHud;
import com.dragonminez.champions.sagarof.cliente.hud.TreinoTextos;
import com.dragonminez.champions.sagarof.cliente.hud.TreinoVista;
import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sagarof.cliente.kit.RecorteSaga;
import com.dragonminez.champions.sagarof.cliente.kit.Teclas;
import com.dragonminez.champions.sintonia.cliente.SintoniaCliente;
import com.dragonminez.champions.sintonia.cliente.SintoniaTelaLimpa;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.util.ChampionsExactDisplay;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Desenha o HUD da saga por cima do jogo: selo da troca, habilidades, linha
 * de setores, brilho, relógio, medidor, treino e lembrete do relatório. Cada
 * peça pede uma vaga ao quadro de overlays e some quando não cabe; barras de
 * boss que repetem uma peça já na tela são canceladas.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class HudSaga {

    /**
     * Only static members are used; the class is never instantiated.
     */
    private HudSaga() { }

    /** Uma peça do HUD: o id no quadro de overlays e a vaga que ela ocupa. */
    private static final class Peca {
        /**
         * Key under which the piece claims space through ChampionsOverlayFrame.placeExact.
         */
        final String id;
        /**
         * Holds the slot chosen in earlier frames; its desde() is the start time of the entry
         * slide in em.
         */
        final HudLugares.Vaga vaga = new HudLugares.Vaga();
        /** Último quadro em que a peça foi desenhada. */
        long visto = -10_000L;

        Peca(String id) {
            // The prefix keeps these ids apart from other overlay ids; "linha" becomes
            // "sf13_linha".
            this.id = "sf13_" + id;
        }

        /** Foi desenhada nos últimos 250 ms? */
        boolean naTela(long agora) {
            // With visto at 4800 and agora at 5000, the gap is 200, so this returns true; after
            // soltar, visto is -10000, so it is false for any non-negative agora.
            return agora - visto < 250;
        }

        void soltar() {
            // Frees the slot and pushes visto far back, so naTela turns false and that piece's
            // boss bar is no longer cancelled.
            this.vaga.soltar();
            this.visto = -10_000L;
        }
    }

    /**
     * The two CARIMBO pieces are stamps placed under BRILHO and MEDIDOR; each one has its own
     * overlay id and slot.
     */
    private static final Peca SELO = new Peca("selo");
    private static final Peca HABS = new Peca("habilidades");
    private static final Peca LINHA = new Peca("linha");
    private static final Peca BRILHO = new Peca("brilho");
    private static final Peca CARIMBO_B = new Peca("brilho_carimbo");
    private static final Peca RELOGIO = new Peca("relogio");
    private static final Peca MEDIDOR = new Peca("medidor");
    private static final Peca CARIMBO_M = new Peca("medidor_carimbo");
    private static final Peca TREINO = new Peca("treino");
    private static final Peca LEMBRETE = new Peca("relatorio");

    /**
     * limpar releases only the pieces listed here, so a new piece must be added to this array.
     */
    private static final Peca[] TODAS = {SELO, HABS, LINHA, BRILHO, CARIMBO_B, RELOGIO, MEDIDOR,
            CARIMBO_M, TREINO, LEMBRETE};

    /** Larguras dos cartões da linha, do mais largo ao mais estreito. */
    private static final int[] CARTOES = {112, 100, 88, 77};
    /**
     * Virtual size shared by both stamps; carimbo centres it horizontally under the parent piece.
     */
    private static final HudLugares.Tam CARIMBO = new HudLugares.Tam(230, 34);

    /**
     * Length of the entry slide and fade in em; reduced mode skips it.
     */
    private static final float ENTRA_MS = 160f;
    /**
     * A piece that has not been drawn for longer than this gives up its slot and searches again in
     * lugar.
     */
    private static final long SUMIU_MS = 800L;
    /** Margens da área onde as setas podem ficar. */
    private static final int SETA_LADO = 26;
    /**
     * Top and bottom margins for arrows; seta moves the bottom in by half of each step.
     */
    private static final int SETA_TOPO = 46;
    private static final int SETA_BASE = 110;

    /**
     * Both state holders advance every frame in quadro, even when nothing is drawn, and are
     * cleared in limpar.
     */
    private static final LutaEstado luta = new LutaEstado();
    private static final SeloEstado selo = new SeloEstado();

    /** Identidade do último pacote de estado lido. */
    private static PacoteEstado pacote;

    /** Último estado vivo do treino lido; um objeto novo indica mudança. */
    private static JsonObject vivo;
    /** Estado vivo que já existia no último limpar; ignorado até chegar outro. */
    private static JsonObject vivoVelho;
    /**
     * Parsed view of vivo; NADA when no training has been read since the last limpar.
     */
    private static TreinoVista treino = TreinoVista.NADA;
    /**
     * Time vivo was read, so the remaining fight time can count down between updates.
     */
    private static long vivoEm;
    /**
     * Time the current training moved to a later round; -1 when there is no such change to show.
     */
    private static long virouEm = -1L;

    /** Último evento da árvore já lido. */
    private static DivinoCliente.Evento evento;
    /**
     * Tree node id mapped to the time it was opened (event value 1); entries are removed on values
     * 2 and 3.
     */
    private static final Map<String, Long> abertas = new HashMap<>();
    /**
     * Tree node id mapped to the time it was taken (event value 3).
     */
    private static final Map<String, Long> pegaram = new HashMap<>();
    /** Momento em que a recarga da habilidade 1/2 acabou. */
    private static final long[] prontas = {-1L, -1L};
    /**
     * Whether each slot's recharge was running in the previous frame, so prontas is set only on
     * the change from running to done.
     */
    private static final boolean[] corria = new boolean[2];

    /** Só o primeiro erro vai para o log. */
    private static boolean erroDito;

    /**
     * Hands a fight packet to luta; when luta returns true and the codex screen is open, it closes
     * that screen.
     */
    static void pacote(Byte id, JsonObject dados) {
        Minecraft mc = Minecraft.m_91087_();
        // When called off the client thread, it queues itself with execute so that luta and screen
        // changes happen on the client thread.
        if (!mc.m_18695_()) {
            mc.execute(() -> pacote(id, dados));
            return;
        }
        try {
            // Se a luta pedir, fecha o códice aberto.
            if (luta.pacote(id, dados, SagaUiCliente.agora()) && mc.f_91080_ instanceof CodiceTela) {
                mc.m_91152_(null);
            }
        } catch (RuntimeException | LinkageError e) {
            erro(e);
        }
    }

    /**
     * Resets every piece, cached reading and timer, so the next frame places and reads everything
     * from scratch.
     */
    static void limpar() {
        luta.limpar();
        selo.limpar();
        for (Peca peca : TODAS) peca.soltar();
        pacote = null;
        // O estado vivo que já estava na caixa não conta como treino novo.
        vivoVelho = SintoniaCliente.vivo();
        // Clearing vivo means the next lerTreino reads any object that differs from vivoVelho.
        vivo = null;
        treino = TreinoVista.NADA;
        virouEm = -1L;
        evento = null;
        abertas.clear();
        pegaram.clear();
        // -1 means that no recharge end has been seen for that slot.
        prontas[0] = prontas[1] = -1L;
        corria[0] = corria[1] = false;
    }

    /**
     * Only the first failure is logged; later ones are dropped silently, and the rest of the frame
     * that failed is skipped.
     */
    private static void erro(Throwable e) {
        if (erroDito) return;
        erroDito = true;
        LogUtils.getLogger().warn("[sf13] hud: {}", e.toString());
    }

    /**
     * Gives other classes in this package the training view last parsed by lerTreino.
     */
    static TreinoVista treino() {
        return treino;
    }

    /** O que um quadro do HUD precisa saber para posicionar as peças. */
    private record Cena(
            GuiGraphics graficos, Quadro quadro, float escala,
            int larguraTela, int alturaTela, boolean chat, int topo,
            HudLugares.Ret painel, HudLugares.Ret hotbar, HudLugares.Ret legenda) {

        /** Largura virtual usada pelos encaixes. */
        int larguraVirtual() {
            // Width of the screen divided by the HUD scale, because the Quadro is built with those
            // rounded sizes.
            return this.quadro.W;
        }

        int alturaVirtual() {
            return this.quadro.H;
        }
    }

    /**
     * LOW priority makes this run after the normal and high priority listeners of the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void desenhar(RenderGuiEvent.Post evento) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player or level there is nothing to read or draw.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        try {
            quadro(evento, mc);
        } catch (RuntimeException | LinkageError e) {
            erro(e);
        }
    }

    private static void quadro(RenderGuiEvent.Post evento, Minecraft mc) {
        // One timestamp is used for the whole frame, so every state holder and piece sees the same
        // time.
        long agora = SagaUiCliente.agora();
        boolean reduzido = SagaUiCliente.reduzido();
        SagaEstado saga = SagaUiCliente.ESTADO;
        RecorteSaga recorte = saga.recorte();

        // Os estados andam todo quadro, mesmo quando nada é desenhado.
        luta.passo(agora, reduzido);
        // These readers run before any early return, so sounds, round changes and tree events are
        // not missed while the HUD is hidden.
        lerTreino(agora);
        lerTroca(recorte, agora);
        lerEventos(mc.f_91074_, agora);

        boolean chat = mc.f_91080_ instanceof ChatScreen;
        // The swap seal needs an active cut, a visible seal state and a closed chat.
        boolean comSelo = recorte.ativo && selo.aVista(agora) && !chat;
        // A training session named "viagem" runs without the side panel.
        boolean treinoAberto = treino.emCurso() && !"viagem".equals(treino.sessao());
        boolean lembrando = RelatorioJogo.pendente();
        // Stops before any layout work when no piece has anything to show.
        if (!comSelo && !treinoAberto && !lembrando && !luta.algum(agora)) return;

        // With the chat open, the frame visibility check is skipped, so pieces can stay in their
        // kept slots.
        if (recolhido(mc)) return;
        if (!chat && !ChampionsOverlayFrame.visible()) return;

        GuiGraphics graficos = evento.getGuiGraphics();
        int largura = evento.getWindow().m_85445_();
        int altura = evento.getWindow().m_85446_();
        // The race comes from the latest state packet, or from the player snapshot when no packet
        // has arrived.
        String raca = pacote == null ? JogadorSaga.foto().id() : pacote.raca();
        int cor = recorte.cor(raca);
        int borda = recorte.borda(raca);

        // The ki marks are drawn in real pixels before the pose is scaled.
        if (comSelo && recorte.trocaAtiva) ki(graficos, mc, recorte, agora, reduzido, cor, borda);

        // Every rectangle below is in virtual units, which are real pixels divided by this scale.
        float escala = HudLugares.escala(largura);
        // Áreas já ocupadas por outros overlays, em coordenadas virtuais.
        HudLugares.Ret painel = HudLugares.virtual(ret(ChampionsOverlayFrame.slot("divino_painel")), escala);
        HudLugares.Ret hotbar = HudLugares.virtual(ret(ChampionsHotbarLayout.reservation(largura, altura)), escala);
        HudLugares.Ret legenda = null;
        if (LegendaFala.ativaAgora()) {
            int[] ret = LegendaFala.lugar(mc.f_91062_, largura, altura, "");
            // The caption rectangle is converted to virtual units so that slot search can avoid
            // it.
            legenda = HudLugares.virtual(HudLugares.legenda(ret[0], ret[1] + ret[3], ret[2]), escala);
        }
        // As peças do topo começam abaixo da barra do boss do planeta.
        OverlayPacking.Box bossBar = PlanetBossBar.area(largura);
        // For example, a bar at y 10 with height 20 at scale 2 gives ceil(30 / 2) + 4 = 19;
        // without a boss bar, the top is 8.
        int topo = bossBar == null ? 8 : (int) Math.ceil((bossBar.y() + bossBar.height()) / escala) + 4;

        // Pushed and scaled here; the finally block pops it even when a piece throws.
        graficos.m_280168_().m_85836_();
        graficos.m_280168_().m_85841_(escala, escala, 1f);
        try {
            Quadro quadro = new Quadro(new PincelGui(graficos, escala, agora),
                    TextosJogo.JOGO, Math.round(largura / escala), Math.round(altura / escala),
                    -1, -1, agora - 10_000L, agora, reduzido);
            Cena estado = new Cena(graficos, quadro, escala, largura, altura, chat, topo,
                    painel, hotbar, legenda);

            // O selo primeiro: as habilidades se ancoram nele.
            HudLugares.Ret seloRet = comSelo && recorte.seloTroca ? selo(estado, recorte, raca, cor) : null;
            if (comSelo) habilidades(estado, saga, raca, cor, borda, seloRet, agora);

            // Each piece below asks luta whether it has content now, so the pieces come and go on
            // their own.
            if (luta.temLinha(agora)) linha(estado, mc);

            if (luta.temBrilho(agora)) brilho(estado, agora);
            if (luta.temRelogio(agora)) relogio(estado, agora, reduzido);
            if (luta.temMedidor(agora)) medidor(estado, agora);
            if (treinoAberto) treino(estado, agora);
            if (lembrando) lembrete(estado);

            CorposJogo.desenhar(graficos, quadro, null);

            // O que o quadro acumulou é pintado por cima das peças.
            graficos.m_280168_().m_85836_();
            // Moves forward in depth so the accumulated layer lands in front of the pieces drawn
            // above.
            graficos.m_280168_().m_252880_(0f, 0f, 420f);
            quadro.terminar();
            graficos.m_280168_().m_85849_();
        } finally {
            // Balances the push that came before the scale.
            graficos.m_280168_().m_85849_();
        }
    }

    /** O HUD está escondido por opção do jogo, luta, apresentação, lista de jogadores ou cinemática? */
    static boolean recolhido(Minecraft mc) {
        return mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_
                || FightScreen.takingOver()
                || Apresentacao.recolhe()
                || TabListGate.hidesHud()
                || ChampionsCinematicClientState.isLocalHudHidden();
    }

    /**
     * Converts an overlay box to a virtual-space rectangle type, keeping null as null.
     */
    private static HudLugares.Ret ret(OverlayPacking.Box box) {
        return box == null ? null : new HudLugares.Ret(box.x(), box.y(), box.width(), box.height());
    }

    /**
     * A casa de uma peça neste quadro. Com o chat aberto só reaproveita a casa
     * já guardada, e cala se ela cruzar o chat; sem chat, procura uma vaga que
     * o quadro de overlays aceite.
     */
    private static HudLugares.Ret lugar(Cena cena, Peca peca, long chaveBase,
                                        Supplier<List<HudLugares.Ret>> candidatos) {
        // With the chat open, no new slot is searched; only a kept slot that stays clear of the
        // chat area is used.
        if (cena.chat()) {
            HudLugares.Ret ancorado = peca.vaga.atual();
            if (ancorado == null) return null;
            HudLugares.Ret real = HudLugares.real(ancorado, cena.escala(), cena.larguraTela(), cena.alturaTela());
            return ChampionsOverlayFrame.cruzaChatAberto(
                    new OverlayPacking.Box(real.x(), real.y(), real.w(), real.h())) ? null : ancorado;
        }
        // Peça que ficou fora da tela por muito tempo volta procurando casa nova.
        if (peca.vaga.atual() != null && cena.quadro().agora - peca.visto > SUMIU_MS)
            peca.vaga.soltar();
        // The key includes screen size, top offset, caption box, and chaveBase split into low and
        // high 32 bits, so a change in any of them gives a different key to the slot.
        HudLugares.Ret legenda = cena.legenda();
        long chave = HudLugares.chave(cena.larguraTela(), cena.alturaTela(), cena.topo(),
                legenda == null ? -1 : legenda.x(), legenda == null ? -1 : legenda.y(),
                legenda == null ? -1 : legenda.w(), (int) chaveBase, (int) (chaveBase >>> 32));
        // Candidates are filtered against the caption and, below scale 1, against the hint plate;
        // the first one that the test accepts becomes the slot.
        return peca.vaga.quadro(cena.quadro().agora, chave,
                () -> HudLugares.fora(
                        HudLugares.fora(candidatos.get(), legenda),
                        // Em escala reduzida a placa de dica também é evitada.
                        cena.escala() >= 1f ? null : HudLugares.virtual(
                                HudLugares.placaDica(cena.larguraTela(), cena.alturaTela()), cena.escala())),
                encaixe -> {
                    // a casa vem em coordenadas virtuais; o quadro de overlays fala em pixels reais
                    HudLugares.Ret real = HudLugares.real(encaixe, cena.escala(),
                            cena.larguraTela(), cena.alturaTela());
                    // A candidate counts as placed only when the overlay frame grants that exact
                    // box.
                    return ChampionsOverlayFrame.placeExact(peca.id, real.w(), real.h(), real.x(), real.y()) != null;
                });
    }

    /** Desenha a peça na casa dada, descendo e aparecendo durante ENTRA_MS. */
    private static void em(Cena cena, Peca peca, HudLugares.Ret ret, int dx, int dy, Runnable pinte) {
        // Stamping visto here is what keeps the slot alive in lugar and lets naTela cancel
        // matching boss bars.
        Quadro quadro = cena.quadro();
        peca.visto = quadro.agora;
        // For example, 80 ms after the slot was taken, 80 / 160 = 0.5 is passed through Kit.sai;
        // reduced mode jumps straight to 1.
        float entrada = quadro.reduzido ? 1f
                : Kit.sai(Math.max(0L, quadro.agora - peca.vaga.desde()) / ENTRA_MS);
        // The piece starts 6 units higher and slides down to its place; the dx and dy offsets are
        // multiplied by the slot's k.
        quadro.levarPara(0f, (1f - entrada) * -6f, entrada,
                () -> quadro.no(Math.round(ret.x() + dx * ret.k()),
                        Math.round(ret.y() + dy * ret.k()), ret.k(), pinte));
    }

    /** Chave das partes combinada com as casas de duas âncoras. */
    private static long chave(HudLugares.Ret ancora, HudLugares.Ret legenda, int... partes) {
        // Hashes the parts and then folds in each anchor box; a null anchor contributes 7, so a
        // missing anchor still changes the key.
        long chave = HudLugares.chave(partes);
        for (HudLugares.Ret r : new HudLugares.Ret[]{ancora, legenda})
            chave = chave * 0x100000001b3L ^ (r == null ? 7L : HudLugares.chave(r.x(), r.y(), r.w(), r.h()));
        return chave;
    }

    /**
     * Rebuilds the seal input only when the state packet object changes, but runs selo.passo every
     * frame.
     */
    private static void lerTroca(RecorteSaga saga, long agora) {
        PacoteEstado estado = DivinoCliente.atual();
        if (estado != pacote) {
            pacote = estado;
            EstadoTroca troca = estado == null ? null : estado.troca();
            // Cost arrives in thousandths; 2500 becomes 2.5.
            selo.recebeu(troca == null ? null : new SeloEstado.Troca(troca.lado(),
                    troca.degrau(), troca.recargaFaltaMs(), troca.recargaTotalMs(),
                    troca.guardadoPct(), troca.guardadoFaltaMs(), troca.deixaFaltaMs(),
                    troca.bit(0), troca.bit(2),
                    troca.bit(4), troca.bit(5),
                    troca.resquicioFaltaMs(), troca.resquicioTotalMs(),
                    troca.custoKiMil() / 1000f), saga, agora);
        }
        // Plays a sound for each fact the seal reports this frame; other facts are ignored.
        for (SeloEstado.Fato fato : selo.passo(agora)) switch (fato) {
            case PRONTA -> SagaUiCliente.som("rof.troca.pronta", 0.45f, 1f);
            case GUARDADO_PERDEU -> SagaUiCliente.som("rof.troca.guardado_perdeu", 0.5f, 1f);
            default -> { }
        }
    }

    /**
     * Places the seal and returns its slot, or null when it does not fit.
     */
    private static HudLugares.Ret selo(Cena cena, RecorteSaga saga, String raca, int cor) {
        ComoFunciona.Forma forma = ComoFuncionaCliente.conteudo().forma(raca, "I");
        SeloHud.Estado estado = selo.selo(cena.quadro().agora, saga,
                forma == null ? -2055606 : forma.cor(), cor);
        boolean pai = estado.temGuardado();
        // With a kept charge, the wide size of 82 is tried before the narrow size of 26; without
        // one, only 26 is tried.
        int[] opcoes = pai ? new int[]{82, 26} : new int[]{26};
        HudLugares.Ret ret = lugar(cena, SELO, chave(cena.painel(), cena.hotbar(), opcoes.length),
                () -> HudLugares.selo(cena.larguraVirtual(), cena.alturaVirtual(), cena.painel(), cena.hotbar(),
                        opcoes, SETA_LADO));
        if (ret == null) return null;
        // Sem largura para o guardado, desenha só o selo.
        SeloHud.Estado fino = ret.w() < 82 && pai ? forcarFino(estado) : estado;
        em(cena, SELO, ret, 0, 0, () -> SeloHud.desenhar(cena.quadro(), fino));
        return ret;
    }

    /** Cópia do estado para a forma estreita, sem o guardado. */
    private static SeloHud.Estado forcarFino(SeloHud.Estado base) {
        // Copies every field except the fourth and fifth, which are set to 255 and 0.
        return new SeloHud.Estado(base.lado(), base.pronta(), base.recargaMs(), 255, 0L,
                base.guardaTotal(), base.deixaMs(), base.bonus(), base.desligada(), base.girando(),
                base.corI(), base.corII());
    }

    private static void habilidades(Cena cena, SagaEstado saga, String raca, int cor, int borda,
                                    HudLugares.Ret ancora, long agora) {
        // As duas vagas só aparecem no lado II, com a árvore da raça atual.
        ArvoreVista arvore = saga.arvore();
        // Requires seal side 2 and an active tree, with abilities, for the race shown.
        if (selo.lado() != 2 || !arvore.ativa() || !arvore.habilidades() || !arvore.raca().equals(raca)) return;
        Teclas teclas = TextosJogo.teclas();
        HabilidadesHud.Vaga hab1 = vaga(saga, arvore, 1, teclas.vaga1(), agora);
        HabilidadesHud.Vaga hab2 = vaga(saga, arvore, 2, teclas.vaga2(), agora);
        HabilidadesHud.Estado estado = new HabilidadesHud.Estado(hab1, hab2, cor, borda,
                JogadorSaga.foto().degrau());
        int largura = HabilidadesHud.largura(estado);
        // A width of zero means there is nothing to draw, so no slot is claimed.
        if (largura <= 0) return;
        // The key includes the seal anchor, so moving the seal makes the abilities search again.
        HudLugares.Ret ret = lugar(cena, HABS, chave(ancora, cena.painel(), largura),
                () -> HudLugares.habilidades(cena.larguraVirtual(), cena.alturaVirtual(), ancora,
                        cena.painel(), cena.hotbar(), largura, 36));
        if (ret != null) em(cena, HABS, ret, 0, 0, () -> HabilidadesHud.desenhar(cena.quadro(), estado));
    }

    private static HabilidadesHud.Vaga vaga(SagaEstado saga, ArvoreVista arvore, int vaga,
                                            String tecla, long agora) {
        // Slot 1 reads index 0 and slot 2 reads index 1; an empty id leaves the slot empty.
        String id = arvore.hab()[vaga - 1];
        ArvoreVista.No no = id.isEmpty() ? null : arvore.no(id);
        // Nó vazio, inativo ou ainda não liberado deixa a vaga vazia.
        if (no == null || !no.ativo() || (!no.liberado() && !(arvore.sala() && no.aprendendo()))) {
            corria[vaga - 1] = false;
            return HabilidadesHud.Vaga.VAZIA;
        }

        SagaEstado.Recarga r = saga.recarga(vaga);
        // The recharge counts only if it belongs to this node.
        boolean morreu = r.no().equals(id);
        // For example, ate 12000 at agora 10000 leaves 2000; past the end, the value clamps at 0.
        long falta = morreu ? Math.max(0L, r.ate() - agora) : 0L;
        // Só marca o fim da recarga quando ela estava de fato correndo.
        if (falta > 0) {
            corria[vaga - 1] = true;
        } else if (corria[vaga - 1]) {
            corria[vaga - 1] = false;
            prontas[vaga - 1] = agora;
        }
        Long aberta = abertas.get(id);
        Long pronta = pegaram.get(id);
        // The open flag lasts 6 seconds after opening, and the time since taken and the time since
        // ready are -1 until those events occur.
        return new HabilidadesHud.Vaga(id, tecla, falta, r.total(),
                aberta != null && agora - aberta < 6_000L,
                pronta == null ? -1L : agora - pronta,
                prontas[vaga - 1] < 0 ? -1L : agora - prontas[vaga - 1]);
    }

    /** Lê o último evento da árvore do jogador local e guarda quando cada nó mudou. */
    private static void lerEventos(LocalPlayer eu, long agora) {
        // Events are matched by object identity, so each one is handled once.
        DivinoCliente.Evento ev = DivinoCliente.ultimoEvento();
        if (ev == evento) return;
        evento = ev;
        // Only code 900 events for the local player's own entity change the node maps.
        if (ev == null || ev.codigo() != 900 || ev.entidade() != eu.m_19879_()) return;
        RacaDivina raca = RacaDivina.porId(ev.raca());
        List<NoDivino> ramo = raca == null ? List.of() : ArvoreDivinaIds.ramoDe(raca);
        // valorA indexes the race's branch; an unknown race gives an empty list, so any index is
        // ignored.
        if (ev.valorA() < 0 || ev.valorA() >= ramo.size()) return;
        String no = ramo.get(ev.valorA()).id();
        // valorB 1 opens a node, 2 closes it, and 3 closes it and records it as taken.
        switch (ev.valorB()) {
            case 1 -> abertas.put(no, agora);
            case 2 -> abertas.remove(no);
            case 3 -> {
                abertas.remove(no);
                pegaram.put(no, agora);
            }
            default -> { }
        }
    }

    /**
     * Draws the ki line and mark at scale 1 in real pixels, at the ki bar of the chosen HUD style.
     */
    private static void ki(GuiGraphics graficos, Minecraft mc, RecorteSaga saga, long agora,
                           boolean reduzido, int cor, int borda) {
        StatsData dados = JogadorSaga.stats();
        // Skips drawing without stats, before character creation, or when the clean-screen option
        // hides ki.
        if (dados == null || !dados.getStatus().isHasCreatedCharacter()
                || SintoniaTelaLimpa.semKi()) return;
        KiHud.Lugar lugar = lugarKi(mc);
        if (lugar == null) return;
        KiHud.Estado estado = selo.ki(agora, kiDe(mc.f_91074_, dados), saga, cor, borda);
        // With the remnant off, the fourth to sixth fields are cleared while cost, ki, ready and
        // colours are kept.
        if (!saga.resquicioAtivo) estado = new KiHud.Estado(estado.custo(), estado.ki(), estado.pronta(),
                0f, 0f, false, cor, borda);
        PincelGui pincel = new PincelGui(graficos, 1f, agora);
        KiHud.fio(pincel, lugar, estado, agora, reduzido);
        KiHud.marca(pincel, lugar, estado, agora, reduzido);
    }

    /** Fração de ki do jogador; usa os números exatos quando eles estão disponíveis. */
    private static float kiDe(LocalPlayer eu, StatsData dados) {
        // In exact mode, a missing or non-exact view counts as full ki.
        if (ChampionsExactDisplay.exact(eu)) {
            ChampionsNumericDisplayClientState.View exato = ChampionsNumericDisplayClientState.get(eu);
            return exato != null && exato.exact()
                    ? ChampionsExactDisplay.ratio(exato.currentKi(), exato.maxKi()) : 1f;
        }
        float maximo = dados.getMaxEnergy();
        // A non-positive maximum gives 0; otherwise the ratio is clamped, so 300 of 1200 gives
        // 0.25.
        return maximo <= 0f ? 0f : Mth.m_14036_(dados.getResources().getCurrentEnergy() / maximo, 0f, 1f);
    }

    /** Onde fica a barra de ki no estilo de HUD escolhido pelo jogador. */
    private static KiHud.Lugar lugarKi(Minecraft mc) {
        // Each branch turns the player's style settings into the ki bar's position and scale in
        // real pixels.
        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        int largura = mc.m_91268_().m_85445_(), altura = mc.m_91268_().m_85446_();
        return switch (cfg.getHudStyle()) {
            case PORTRAIT -> {
                OverlayPacking.Box player = ChampionsOverlayFrame.slot("player");
                // With no player slot, there is no ki line.
                if (player == null) yield null;
                yield KiHud.retrato(player.x(), player.y(), ChampionsHudDensity.retrato(largura));
            }
            case XENOVERSE -> {
                // The scale is capped at half the width over 184; at width 300 and a setting of 1
                // this is min(2.25, 0.815).
                float escala = Math.min(1.5f * 1.5f * cfg.getXenoverseHudScale(), largura * 0.5f / 184f);
                yield KiHud.xenoverse(cfg.getXenoverseHudPosX(), cfg.getXenoverseHudPosY(), escala, 114f);
            }
            case CHAMPIONS -> {
                // The setting is clamped to 0.5 to 3 before the density factor is applied.
                float escala = Mth.m_14036_(cfg.getChampionsHudScale(), 0.5f, 3f)
                        * ChampionsHudDensity.factor();
                yield KiHud.champions(cfg.getChampionsHudPosX(), cfg.getChampionsHudPosY(), escala);
            }
            case ALTERNATIVE -> {
                float escala = 1.25f;
                // At width 400 with setting 0, ax = 200 - 95 * 1.25 = 81.25.
                float ax = largura / 2f + (-95f + cfg.getEnergyBarPosX() / 1.25f) * escala;
                float ay = altura + (-50f + cfg.getEnergyBarPosY() / 1.25f) * escala;
                yield KiHud.alternativo(ax, ay, escala, 76f);
            }
        };
    }

    private static void linha(Cena cena, Minecraft mc) {
        Quadro quadro = cena.quadro();
        List<LutaEstado.Setor> lidos = luta.linha(quadro.agora);
        List<LinhaHud.Setor> setores = new ArrayList<>(lidos.size());
        for (LutaEstado.Setor s : lidos) {
            // Three known sector ids map to fixed NPC name keys; other ids use an optional
            // per-sector key.
            String npc = switch (s.id()) {
                case "esquerda" -> "krillin";
                case "centro" -> "gohan";
                case "direita" -> "piccolo";
                default -> "";
            };
            setores.add(new LinhaHud.Setor(s.id(),
                    npc.isEmpty() ? quadro.ou("rof.lutas.npc." + s.id(), "")
                            : quadro.t("rof.lutas.npc." + npc),
                    quadro.ou("sagaui.linha." + s.id(), ""),
                    npc.isEmpty() ? "" : "npc:" + npc, s.vida(), s.fantasma(), s.perigo(),
                    s.aliados(), s.foco(), rumo(mc, s)));
        }
        // Um tamanho candidato por largura de cartão; o modo escolhido diz qual coube.
        List<HudLugares.Tam> cabe = new ArrayList<>(CARTOES.length);
        // One candidate per card width, each 2 units wider and 40 high; the slot's modo is the
        // index that fitted.
        for (int c : CARTOES) cabe.add(new HudLugares.Tam(LinhaHud.largura(c, setores.size()) + 2, 40));
        // The sector count is the key, so a change in the number of sectors places the line again.
        HudLugares.Ret ret = lugar(cena, LINHA, setores.size(),
                () -> HudLugares.alto(cena.larguraVirtual(), cena.alturaVirtual(), cena.topo(), cabe));
        if (ret == null) return;
        em(cena, LINHA, ret, 1, 1,
                () -> LinhaHud.desenhar(quadro, setores, CARTOES[Math.max(0, Math.min(
                        CARTOES.length - 1, ret.modo()))]));
        // Arrows need fresh overlay space, so none are drawn while the chat is open.
        if (!cena.chat())
            for (LinhaHud.Setor s : setores)
                if (LinhaHud.aponta(s)) seta(cena, s, ret);
    }

    /** Procura uma casa livre para a seta, afastando-se das bordas a cada tentativa. */
    private static void seta(Cena cena, LinhaHud.Setor s, HudLugares.Ret linha) {
        // Arrows stay at least 14 units below the line and never above y 46.
        int topo = Math.max(SETA_TOPO, linha.y() + linha.h() + 14);
        // Steps 0, 14, 28, 42, 56 and 70 make six tries; if none is granted, no arrow is drawn for
        // that sector.
        for (int passo = 0; passo <= 70; passo += 14) {
            float[] fonte = LinhaHud.ponto(s.rumo(),
                    SETA_LADO + passo, topo, cena.larguraVirtual() - SETA_LADO - passo,
                    Math.max(topo + 20, cena.alturaVirtual() - SETA_BASE - passo / 2));
            // A 28 by 28 box centred on the arrow point, converted to real pixels for the overlay
            // frame.
            HudLugares.Ret caixa = HudLugares.real(new HudLugares.Ret(
                    Math.round(fonte[0]) - 14, Math.round(fonte[1]) - 14, 28, 28),
                    cena.escala(), cena.larguraTela(), cena.alturaTela());
            if (ChampionsOverlayFrame.placeExact("sf13_seta_" + s.id(), caixa.w(), caixa.h(),
                    caixa.x(), caixa.y()) != null) {
                LinhaHud.seta(cena.quadro(), s, fonte);
                return;
            }
        }
    }

    /** Ângulo da seta até um setor em perigo; NaN quando ele está perto ou já à vista. */
    private static float rumo(Minecraft mc, LutaEstado.Setor s) {
        // Returns NaN for sectors that are not in danger or that have no coordinates.
        if (!s.perigo() || Double.isNaN(s.x()) || Double.isNaN(s.z())) return Float.NaN;
        Vec3 eu = mc.f_91074_.m_20182_();
        double dx = s.x() - eu.f_82479_, dz = s.z() - eu.f_82481_;
        if (dx * dx + dz * dz < 14.0 * 14.0) return Float.NaN; // a menos de 14 blocos
        // Angle in world degrees; a sector straight along +z with dx 0 gives 0.
        float alvo = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Relative to the camera yaw, wrapped into one turn.
        float frente = Mth.m_14177_(alvo - mc.f_91063_.m_109153_().m_90590_());
        float fov = mc.f_91066_.m_231837_().m_231551_();
        // Within max(25, fov / 2) of the view centre, no arrow is drawn; at fov 70 that is 35
        // degrees.
        if (Math.abs(frente) < Math.max(25f, fov * 0.5f)) return Float.NaN;
        // 0 aponta para o topo da tela.
        return (float) Math.toRadians(frente - 90f);
    }

    /**
     * Fixed size of 262 by 32 in the area under the top offset; drawn 6 and 5 units inside the
     * slot.
     */
    private static void brilho(Cena cena, long agora) {
        Quadro quadro = cena.quadro();
        BrilhoHud.Estado estado = luta.brilho(agora);
        HudLugares.Ret ret = lugar(cena, BRILHO, 1L,
                () -> HudLugares.alto(cena.larguraVirtual(), cena.alturaVirtual(), cena.topo(),
                        List.of(new HudLugares.Tam(262, 32))));
        if (ret != null) em(cena, BRILHO, ret, 6, 5, () -> BrilhoHud.desenhar(quadro, estado));

        LutaEstado.Carimbo carimbo = luta.carimboBrilho(agora);
        // The "o_ouro_cansa" stamp uses its own colours and tilt; every other id shares the
        // others.
        boolean ouro = "o_ouro_cansa".equals(carimbo.id());
        // Called even when the glow found no slot; carimbo then releases the stamp.
        carimbo(cena, CARIMBO_B, ret, carimbo, quadro.ou("sagaui.brilho." + carimbo.id(), ""),
                ouro ? -1550274 : -11443, ouro ? -4610676 : -6240,
                ouro ? -0.055f : 0.03f);
    }

    private static void relogio(Cena cena, long agora, boolean reduzido) {
        // Fixed size of 168 by 50 in the top area.
        RelogioHud.Estado estado = luta.relogio(agora, reduzido);
        HudLugares.Ret ret = lugar(cena, RELOGIO, 1L,
                () -> HudLugares.alto(cena.larguraVirtual(), cena.alturaVirtual(), cena.topo(),
                        List.of(new HudLugares.Tam(168, 50))));
        if (ret != null) em(cena, RELOGIO, ret, 0, 0, () -> RelogioHud.desenhar(cena.quadro(), estado));
    }

    private static void medidor(Cena cena, long agora) {
        Quadro quadro = cena.quadro();
        // Both heights include 7 units of padding; the taller one is used as the key.
        MedidorHud.Estado estado = luta.medidor(agora, quadro.t);
        int baixa = MedidorHud.altura(quadro, estado, false) + 7;
        int alta = MedidorHud.altura(quadro, estado, true) + 7;
        HudLugares.Ret ret = lugar(cena, MEDIDOR, baixa,
                () -> HudLugares.alto(cena.larguraVirtual(), cena.alturaVirtual(), cena.topo(),
                        // Só oferece a forma compacta quando ela é menor.
                        alta < baixa
                                ? List.of(new HudLugares.Tam(246, baixa),
                                        new HudLugares.Tam(246, alta))
                                : List.of(new HudLugares.Tam(246, baixa))));
        if (ret != null) em(cena, MEDIDOR, ret, 5, 4,
                () -> MedidorHud.desenhar(quadro, estado, ret.modo() > 0));

        LutaEstado.Carimbo carimbo = luta.carimboMedidor(agora);
        // The letter colour switches to a fixed danger colour while luta reports danger.
        carimbo(cena, CARIMBO_M, ret, carimbo, quadro.ou(carimbo.id(), ""),
                luta.perigo() ? -43959 : luta.corMedidor(), -3160394, -0.04f);
    }

    /** Carimbo que aparece centrado sob a peça pai e some sozinho. */
    private static void carimbo(Cena cena, Peca peca, HudLugares.Ret ret, LutaEstado.Carimbo carimbo,
                                String frase, int letra, int relevo, float giro) {
        // Releasing the stamp also resets its visto, so it has to find a slot again when it
        // returns.
        if (!carimbo.aVista() || frase.isEmpty() || ret == null) {
            peca.soltar();
            return;
        }
        // Centred under the parent and clamped 8 units from either edge; a parent at x 100 with
        // width 262 gives x 116.
        int x = Math.max(8, Math.min(cena.larguraVirtual() - 8 - CARIMBO.w(),
                ret.x() + (ret.w() - CARIMBO.w()) / 2));
        // The key comes from the parent's box, so a stamp follows its parent when the parent
        // moves.
        HudLugares.Ret caixa = lugar(cena, peca, chave(ret, null),
                () -> {
                    List<HudLugares.Ret> fim = new ArrayList<>();
                    // Primeiro logo abaixo do pai; depois qualquer casa abaixo dele.
                    fim.add(new HudLugares.Ret(x, ret.y() + ret.h() + 4, CARIMBO.w(), CARIMBO.h()));
                    fim.addAll(HudLugares.alto(cena.larguraVirtual(), cena.alturaVirtual(),
                            ret.y() + ret.h() + 4, List.of(CARIMBO)));
                    return fim;
                });
        if (caixa == null) return;
        // Stamps bypass em, so there is no entry slide; visto is set here to keep the slot.
        peca.visto = cena.quadro().agora;
        cena.quadro().no(caixa.x(), caixa.y(), caixa.k(),
                () -> CarimboPintor.desenhar(cena.quadro(), frase, CARIMBO.w() / 2f,
                        CARIMBO.h() / 2f, carimbo.ms(), letra, relevo, giro));
    }

    /**
     * Lê o estado vivo do treino. Um objeto novo indica mudança; quando o mesmo
     * treino avança de rodada, marca o momento da virada.
     */
    static void lerTreino(long agora) {
        // The live object is compared by identity; the one present at limpar is skipped until a
        // different one arrives.
        JsonObject atual = SintoniaCliente.vivo();
        if (atual == vivo || atual == vivoVelho) return;
        // After the first new object, the remembered old object is forgotten.
        vivoVelho = null;
        vivo = atual;
        TreinoVista anterior = treino;
        treino = TreinoVista.de(vivo);
        vivoEm = agora;
        if (!treino.emCurso()) virouEm = -1L;
        boolean mesmo = anterior.emCurso() && anterior.id().equals(treino.id());
        // Only an increase from a positive round marks a change, so 2 to 3 marks one and 0 to 1
        // does not.
        if (mesmo && treino.rodada() > anterior.rodada() && anterior.rodada() > 0)
            virouEm = agora;
        // Every new reading is also passed to the report so it can follow the training.
        RelatorioJogo.viu(treino);
    }

    private static void treino(Cena cena, long agora) {
        Quadro quadro = cena.quadro();
        TreinoVista tre = treino;
        String raca = JogadorSaga.foto().id();
        String demo = SagaUiCliente.ESTADO.arvore().demoNo();
        String nome = TreinoTextos.nome(quadro.t, tre.tipo(), tre.id(), tre.nivel(), raca, demo);
        // A warm-up session outside seal side 2 shows a fixed request text.
        String pede = "aquece".equals(tre.sessao()) && selo.lado() != 2
                ? quadro.t("sagaui.treino.aquece")
                : TreinoTextos.pede(quadro.t, tre, raca, demo);
        // Durante a luta o tempo restante desconta o que passou desde a leitura.
        TreinoHud.Estado estado = new TreinoHud.Estado(tre, nome, pede, raca,
                tre.lutando() ? Math.max(0L, tre.restanteMs() - (agora - vivoEm)) : tre.restanteMs(),
                virouEm < 0L ? -1L : agora - virouEm);
        int baixa = TreinoHud.altura(quadro, estado);
        int x = 44;
        HudLugares.Ret ret = lugar(cena, TREINO, baixa,
                () -> HudLugares.lado(cena.larguraVirtual(), cena.alturaVirtual(), x,
                        List.of(new HudLugares.Tam(172, baixa),
                                new HudLugares.Tam(172, 59))));
        if (ret != null) em(cena, TREINO, ret, 0, 0,
                () -> TreinoHud.desenhar(quadro, estado, ret.modo() > 0));
    }

    /** Lembrete do relatório pendente, com a tecla que o abre. */
    private static void lembrete(Cena cena) {
        // Draws nothing when the report gives no state.
        RelatorioPintor.Estado estado = RelatorioJogo.estado(false);
        if (estado == null) return;
        HudLugares.Ret ret = lugar(cena, LEMBRETE, 1L,
                () -> HudLugares.lembrete(cena.larguraVirtual(), cena.alturaVirtual(),
                        150, 30));
        if (ret != null) em(cena, LEMBRETE, ret, 0, 0,
                () -> RelatorioPintor.lembrete(cena.quadro(), estado, RelatorioJogo.tecla()));
    }

    /** Cancela a barra de boss cujo conteúdo uma peça deste HUD já mostra na tela. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void barra(CustomizeGuiOverlayEvent.BossEventProgress evento) {
        try {
            // A bar that another handler has already cancelled is left alone.
            if (evento.isCanceled()) return;
            Object nome = evento.getBossEvent().m_18861_().m_214077_();
            if (!(nome instanceof TranslatableContents tr)) return;
            String chave = tr.m_237508_();
            // A barra do planeta embrulha a chave verdadeira no primeiro argumento.
            if ("gui.dragonminez.planet_boss_bar".equals(chave) && tr.m_237523_().length > 0
                    && tr.m_237523_()[0] instanceof Component inner
                    && inner.m_214077_() instanceof TranslatableContents innerTr)
                chave = innerTr.m_237508_();

            Peca peca = donoDaBarra(chave);
            // The bar is hidden only while its piece was drawn in the last 250 ms, so it reappears
            // when the piece goes.
            if (peca == null || !peca.naTela(SagaUiCliente.agora())) return;
            evento.setCanceled(true);
            // An increment of zero stops the hidden bar from pushing the following bars down.
            evento.setIncrement(0);
        } catch (RuntimeException | LinkageError e) {
            erro(e);
        }
    }

    /**
     * Maps a translation key to the piece that shows the same information, or null when no piece
     * does.
     */
    private static Peca donoDaBarra(String chave) {
        if (chave.startsWith("rof.lutas.barra.setor.")) return LINHA;
        return switch (chave) {
            case "rof.lutas.barra.brilho", "rof.lutas.barra.cansado" -> BRILHO;
            case "rof.lutas.barra.relogio" -> RELOGIO;
            case "cajado.treino_rodada", "cajado.demonstracao" -> TREINO;
            default -> (chave.startsWith("cajado.ex.") || chave.startsWith("cajado.exame."))
                    ? TREINO : null;
        };
    }
}
