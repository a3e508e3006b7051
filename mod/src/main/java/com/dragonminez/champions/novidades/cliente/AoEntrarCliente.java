package com.dragonminez.champions.novidades.cliente;

import com.dragonminez.champions.bosses.luta.CaidoCliente;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.CosmosNavigationClient;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaCamera;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.desafios.cliente.DsTrava;
import com.dragonminez.champions.duel.client.DuelCinematicClient;
import com.dragonminez.champions.entrada.client.EntradaClient;
import com.dragonminez.champions.eventoaovivo.cliente.EvCamera;
import com.dragonminez.champions.eventoaovivo.cliente.EvCliente;
import com.dragonminez.champions.fight.client.EmLuta;
import com.dragonminez.champions.novidades.NovidadesIds;
import com.dragonminez.champions.torneio.cliente.anim.TransicaoControle;
import com.dragonminez.champions.torneio.cliente.cena.CameraEspectador;
import com.dragonminez.champions.torneio.cliente.cena.CenaCliente;
import com.dragonminez.champions.torneio.cliente.hud.PlateiaTelaLimpa;
import com.dragonminez.client.clash.BeamClashCinematicCamera;
import com.dragonminez.client.gui.hud.TabListGate;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Liga a máquina {@link AoEntrarMaquina} ao mundo. Os eventos do jogo só alimentam a máquina; as
 * decisões saem de lá. Nada é perguntado nem aberto enquanto algum bloqueio ativo segurar: tela
 * aberta, cena, luta, espectador, queda e afins.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AoEntrarCliente {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Novidades");

    private AoEntrarCliente() {}

    private static AoEntrarMaquina maquina = new AoEntrarMaquina();

    /** Trailer esperando a tela livre pra tocar. */
    private static volatile NovidadesCliente.Pedido trailerPendente;
    /** Trailer que este cliente mandou tocar no mundo. */
    private static volatile NovidadesCliente.Pedido trailerNoMundo;
    private static volatile NovidadesAba.Lista abaPendente;

    /** Ticks seguidos com a máquina de trailer tocando e sem a tela do vídeo aberta. */
    private static int semTelaTicks;

    /**
     * Fim de cada tique do cliente: alimenta a máquina com os bloqueios atuais e executa a ação
     * que ela devolver.
     */
    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent evento) {
        // Only the END phase goes on, so the machine is fed once per client tick and never twice.
        if (evento.phase != TickEvent.Phase.END) {
            return;
        }
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null || mc.m_91403_() == null) {
                return;
            }
            if (!NovidadesIds.ligadoNaJvm()) {
                return;
            }
            // The watchdog runs before the machine's tick, so a stuck TOCANDO is turned into a
            // failure (ADIADO or RESOLVIDO) before this tick's decision is taken.
            vigiaTrailer();

            AoEntrarMaquina.Acao acao = maquina.tique(Util.m_137550_(),
                    bloqueiosAgora(mc), NovidadesCliente.opcaoAbrirNovidades());
            switch (acao) {
                case PERGUNTAR_TRAILER -> {
                    // Byte 3 resolves the trailer without playing it, so a question that cannot be
                    // shown never holds the tab back.
                    if (!NovidadesCliente.perguntarLivre()) {
                        // a pergunta não pôde ser feita: dá o trailer como resolvido.
                        maquina.respostaTrailer((byte) 3, Util.m_137550_());
                    }
                }
                case TOCAR_TRAILER -> tocarPendente();
                case PERGUNTAR_ABA -> {
                    // Byte 4 turns a PERGUNTADA tab into FEITA, so the tab is not asked again this
                    // session.
                    if (!NovidadesAba.perguntarAuto()) {
                        // a pergunta não pôde ser feita: encerra a aba.
                        maquina.respostaAba((byte) 4, Util.m_137550_());
                    }
                }
                case ABRIR_ABA -> abrirPendente();
                case NADA -> { }
            }
        } catch (Throwable t) {
            // erro aqui não derruba o tique
            LOG.warn("[Novidades] ao entrar: {}", t.toString());
        }
    }

    /**
     * Se a máquina acha que o trailer está tocando mas a tela do vídeo ficou fechada por mais de
     * 40 tiques seguidos, conta como falha do trailer.
     */
    private static void vigiaTrailer() {
        if (maquina.trailer() != AoEntrarMaquina.Trailer.TOCANDO || TrailerTela.aberta()) {
            semTelaTicks = 0;
            return;
        }
        // The count only grows while TOCANDO with the video screen closed: 40 ticks are tolerated,
        // and the 41st in a row (about 2 s at 20 ticks/s) counts as a failure.
        if (++semTelaTicks <= 40) {
            return;
        }
        semTelaTicks = 0;
        // Passes nosso=true with no success, so it counts one failure and never skips the delay.
        maquina.trailerAcabou(false, true);
    }

    /** Toca o trailer pendente no mundo e avisa a máquina que ele subiu. */
    private static void tocarPendente() {
        NovidadesCliente.Pedido pedido = trailerPendente;
        if (pedido == null) {
            maquina.trailerAcabou(false, true); // nada a tocar: conta como falha
            return;
        }
        // marca o trailer como nosso antes de tocar.
        trailerNoMundo = pedido;
        if (NovidadesCliente.tocarNoMundo(pedido)) {
            maquina.trailerTocando();
        } else {
            trailerNoMundo = null;
            maquina.trailerAcabou(false, true); // não tocou: conta como falha
        }
    }

    /** Abre a aba de Novidades guardada. */
    private static void abrirPendente() {
        NovidadesAba.Lista lista = abaPendente;
        // Taken out before opening, so the pending tab is used once; it is put back only when
        // opening fails.
        abaPendente = null;
        if (lista == null) {
            return;
        }
        if (!NovidadesAba.abrirSozinha(lista)) {
            // não abriu: guarda e tenta de novo no próximo momento livre.
            abaPendente = lista;
            // The machine goes back to PRONTA and restarts its free-time count, so the retry waits
            // the full delay again.
            maquina.abaNaoAbriu();
        }
    }

    // ===== pontas chamadas de fora =====

    /** @param trailer o trailer a guardar quando a resposta é 2 (tocar). */
    static void respostaTrailer(byte resposta, NovidadesCliente.Pedido trailer) {
        // With answer 2 and a null trailer the machine still goes to ADIADO; tocarPendente then
        // uses whatever Pedido was pending, or counts a failure if there is none.
        if (resposta == 2 && trailer != null) {
            trailerPendente = trailer;
        }
        maquina.respostaTrailer(resposta, Util.m_137550_());
    }

    /** @param lista a lista a abrir quando a resposta é 3. */
    static void respostaAba(byte resposta, NovidadesAba.Lista lista) {
        // The machine has no code 7; it is handled here by dropping the pending tab and closing a
        // PRONTA tab.
        if (resposta == 7) {
            // descarta a aba pendente e encerra.
            abaPendente = null;
            maquina.fechar();
            return;
        }
        if (resposta == 3) {
            // Answer 3 without a list changes nothing, so the tab stays PERGUNTADA until its
            // deadline makes it FEITA.
            if (lista == null) {
                return;
            }
            abaPendente = lista;
        }
        maquina.respostaAba(resposta, Util.m_137550_());
    }

    /** Aplica regras recebidas em JSON: atraso em segundos e lista de bloqueios. */
    static void regras(String json) {
        try {
            JsonElement elemento = JsonParser.parseString(json == null ? "" : json);
            // Anything that is not a JSON object leaves the current rules unchanged.
            if (!(elemento instanceof JsonObject o)) {
                return;
            }
            // A missing or non-numeric delay means 3 s; a fractional number is truncated (2.7
            // gives 2), and the machine clamps the result to 0–120.
            int atraso = o.get("atrasoSegundos") instanceof JsonPrimitive p
                    && p.isNumber() ? p.getAsInt() : 3;
            List<String> bloqueios = new ArrayList<>();
            // With no "bloqueios" key every block applies; with an empty array only FIXOS apply,
            // because the machine always adds them back. Entries that are not strings are skipped.
            if (o.get("bloqueios") instanceof JsonArray lista) {
                for (JsonElement it : lista) {
                    if (it instanceof JsonPrimitive pr && pr.isString()) {
                        bloqueios.add(pr.getAsString());
                    }
                }
            } else {
                bloqueios.addAll(AoEntrarMaquina.TODOS);
            }
            maquina.regras(atraso, bloqueios);
        } catch (RuntimeException ignorada) {
            // JSON inválido: mantém as regras atuais
        }
    }

    /** O trailer começou a tocar: a máquina passa a TOCANDO. */
    static void trailerTocando() {
        maquina.trailerTocando();
    }

    /** Trailer dispensado: a máquina o dá como resolvido. */
    static void trailerDispensado() {
        maquina.trailerDispensado();
    }

    /** Trailer adiado: guarda o pedido pra tocar depois. */
    static void trailerAdiado(NovidadesCliente.Pedido trailer) {
        if (trailer != null) {
            trailerPendente = trailer;
        }
        maquina.trailerAdiado();
    }

    /** O vídeo começou: trailer resolvido. */
    static void trailerComecou() {
        maquina.trailerComecou();
    }

    /**
     * Fim do trailer. Só é levado em conta se {@code aceitarAlheio} ou se era o trailer que este
     * cliente mandou tocar.
     */
    static void trailerAcabou(NovidadesCliente.Pedido trailer, boolean aceitarAlheio, boolean sucesso) {
        // Identity compare: only the exact Pedido object that tocarPendente played counts as ours.
        boolean nosso = trailer != null && trailer == trailerNoMundo;
        // fim de um trailer que não é nosso: ignora.
        if (!aceitarAlheio && !nosso) {
            return;
        }
        if (nosso) {
            trailerNoMundo = null;
        }
        // sem sucesso: guarda o pedido pra tentar de novo.
        if (!sucesso && trailer != null) {
            trailerPendente = trailer;
        }
        // com sucesso: nada mais pendente.
        if (sucesso) {
            trailerPendente = null;
        }
        // nosso is passed on, so only a trailer this client played can let the tab skip the delay.
        maquina.trailerAcabou(sucesso, nosso);
    }

    static boolean trailerResolvido() {
        return maquina.trailer() == AoEntrarMaquina.Trailer.RESOLVIDO;
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        // A fresh machine also brings back the default rules (3 s and every block) until new rules
        // arrive.
        maquina = new AoEntrarMaquina();
        trailerPendente = null;
        trailerNoMundo = null;
        abaPendente = null;
        semTelaTicks = 0;
    }

    // ===== O que está acontecendo na tela, na hora =====

    /** Bloqueios ativos agora: o que disputa a atenção ou a câmera do jogador. */
    static List<String> bloqueiosAgora(Minecraft mc) {
        List<String> bloq = new ArrayList<>();
        LocalPlayer mio = mc.f_91074_;
        // "carregando" is in FIXOS, so a missing level, an m_91265_ overlay or f_19797_ under 40
        // always holds the notice.
        if (mio == null || mc.f_91073_ == null || mc.m_91265_() != null || mio.f_19797_ < 40) {
            bloq.add("carregando");
        }
        // qualquer tela aberta, o trailer, a tela de Novidades ou a tab list escondendo o HUD.
        if (mc.f_91080_ != null
                || se(TrailerTela::aberta)
                || se(() -> NovidadesTela.aberta() != null)
                || se(TabListGate::hidesHud)) {
            bloq.add("tela");
        }
        if (se(EntradaClient::ativa)) {
            bloq.add("entrada");
        }
        // câmera controlada por cinemática ou cena.
        if (se(ChampionsCinematicClientState::isActive)
                || se(ChampionsCinematicClientState::isLocalHudHidden)
                || se(TravessiaClient::ativa)
                || se(TravessiaCamera::ativa)
                || se(CosmosNavigationClient::active)
                || se(DuelCinematicClient::locked)
                || se(CenaCliente::travado)
                || se(TransicaoControle::ativa)
                || se(BeamClashCinematicCamera::isActive)
                || se(EvCamera::ativa)) {
            bloq.add("cena");
        }
        if (se(EmLuta::local)) {
            bloq.add("luta");
        }
        // travado em instância.
        if (se(DsTrava::travado) || se(CaidoCliente::travado)) {
            bloq.add("instancia");
        }
        // espectador ou plateia.
        if (mio != null && (se(mio::m_5833_)
                || se(CameraEspectador::ativa) || se(PlateiaTelaLimpa::ativa))) {
            bloq.add("espectador");
        }
        if (se(EvCliente::ativo) || se(EvCliente::emSessao)) {
            bloq.add("show");
        }
        if (mio != null && se(mio::m_21224_)) {
            bloq.add("morto");
        }
        // caindo.
        if (mio != null && se(() -> caindo(mio))) {
            bloq.add("queda");
        }
        return bloq;
    }

    /** Ar aberto, sem nada pra segurar o jogador, afundando rápido. O aviso espera pisar em chão. */
    static boolean caindo(LocalPlayer mio) {
        return !mio.m_20096_()
                && !mio.m_150110_().f_35935_
                && !mio.m_20069_()
                && !mio.m_20159_()
                && mio.f_19789_ > 2.5F
                && mio.m_20184_().f_82480_ < -0.30D;
    }

    /** Avalia o teste; se ele lançar, conta como falso. */
    private static boolean se(BooleanSupplier teste) {
        // A probe that throws adds no block, so a failing integration cannot hold the notice back
        // forever.
        try {
            return teste.getAsBoolean();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Resumo de uma linha do estado da máquina. */
    public static String descrever() {
        Minecraft mc = Minecraft.m_91087_();
        // bloqueiosAgora is only called while a player exists.
        return "trailer=" + maquina.trailer() + " aba=" + maquina.aba()
                + " atraso=" + maquina.atrasoMs() + "ms"
                + " bloqueios=" + maquina.bloqueios()
                + (mc.f_91074_ == null ? "" : " agora=" + bloqueiosAgora(mc));
    }
}
