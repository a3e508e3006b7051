/*
 * Builds and paints the mining event's HUD overlay on the client. In each planning pass, montar
 * copies the latest server packets from GarimpoCliente into the shared GarimpoHudEstado E and
 * converts server times to the local clock. medidas then sizes each painter's boxes, and
 * GarimpoHudLayout.planejar places them around areas already reserved in the frame, storing the
 * result in plano. desenhar, registered above all other overlays, eases an alpha toward its
 * target, rebuilds E when the plan is older than 40 ms, and paints through pintar. Static timing
 * fields for the cards, the exit and dock refusals are shared by these paths and reset by limpar.
 */
package com.dragonminez.champions.garimpo.cliente;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.garimpo.cliente.fx.GxCena;
import com.dragonminez.champions.garimpo.cliente.hud.GarimpoHudEstado;
import com.dragonminez.champions.garimpo.cliente.hud.GarimpoHudLayout;
import com.dragonminez.champions.garimpo.cliente.hud.GarimpoHudPintor;
import com.dragonminez.champions.garimpo.comum.GarimpoTipos;
import com.dragonminez.champions.garimpo.rede.GarimpoAcaoC2S;
import com.dragonminez.champions.garimpo.rede.GarimpoCargaS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoEstadoS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoMapaS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoMundoS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoPortaisS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoRede;
import com.dragonminez.champions.garimpo.rede.GarimpoResultadoS2C;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.client.gui.hud.TabListGate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector4f;

/**
 * O HUD do garimpo: {@link #planejar} monta o estado e calcula o plano das caixas, {@link #desenhar} pinta a cada
 * frame com o alfa de fade.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GarimpoHud {
    private GarimpoHud() {
    }

    /** O estado montado, um objeto só reutilizado a cada ciclo. */
    static final GarimpoHudEstado E = new GarimpoHudEstado();

    /** Hora da recusa por doca. -1 = sem recusa. */
    static final long[] docaRecusaMs = {-1, -1, -1};

    /** Quando os cartões aparecem. -1 = ainda não agendados. */
    static long cartoesMs = -1;

    /** Se os cartões já foram vistos — não agenda outros. */
    static boolean cartoesVistos;

    /** Início da saída em curso. -1 = não está saindo. */
    static long saidaDesdeMs = -1;

    /** Quando a saída foi interrompida antes de completar. -1 = nenhuma. */
    static long saidaParouMs = -1;
    /**
     * Duration of the exit in ms; saidaComecou never sets it below 250, and saidaParou compares
     * the elapsed time against it.
     */
    static int saidaMs = 3000;

    /**
     * Current fade alpha, eased each frame in desenhar toward the scene's target or 1; nothing is
     * painted while it is below 0.02.
     */
    private static float alfa;
    /**
     * Time of the previous desenhar call, used for the frame delta; it starts at 0, so the first
     * frame's delta hits the 0.1 s cap.
     */
    private static long antes;

    /** O plano atual. Nulo = nada a pintar. */
    static GarimpoHudLayout.Plano plano;

    /** Largura dos avisos no modo estreito. */
    static final int AVISO_ESTREITO = 180;

    /** Quando o plano foi montado. */
    static long planoMs = -1;

    /** Zera o estado do HUD. */
    static void limpar() {
        cartoesMs = -1;
        cartoesVistos = false;
        // Resetting alfa to 0 makes the HUD fade in again from transparent the next time it
        // becomes active.
        alfa = 0;
        Arrays.fill(docaRecusaMs, -1);
        plano = null;
        saidaDesdeMs = -1;
        saidaParouMs = -1;
    }

    /** A saída começou: grava quando e quanto dura (no mínimo 250 ms). */
    static void saidaComecou(long agora, int duracaoMs) {
        saidaDesdeMs = agora;
        // Example: a duration of 100 becomes 250, while 3000 stays 3000.
        saidaMs = Math.max(250, duracaoMs);
        // Uma nova saída apaga a interrupção anterior.
        saidaParouMs = -1;
    }

    /** A saída terminou: se foi antes do tempo completo, grava a interrupção. */
    static void saidaParou(long agora) {
        // Only an exit that had started and ran for less than saidaMs counts as interrupted.
        // Example: with a start at 10000 and saidaMs 3000, stopping at 11500 records 11500, but
        // stopping at 13200 records nothing.
        if (saidaDesdeMs > 0 && agora - saidaDesdeMs < saidaMs)
            saidaParouMs = agora;
        // Clearing the start here stops montar from calling saidaParou again on later frames.
        saidaDesdeMs = -1;
    }

    /** Monta o estado e manda as caixas ao packer, evitando as áreas já reservadas no frame. */
    public static void planejar(int tela, int altura, List<OverlayPacking.Box> reservado,
                                List<OverlayPacking.Request> requests) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            // Active only with a state packet, a player in f_91074_, and either a running event or
            // a pending result; otherwise plano is cleared so no placed boxes are painted.
            boolean ativo = GarimpoCliente.estado != null && mc.f_91074_ != null
                    && (GarimpoCliente.temEvento() || GarimpoCliente.resultado != null);
            if (!ativo) {
                plano = null;
                return;
            }
            long agora = GarimpoCliente.agora();
            // E is refreshed first because medidas reads papel, objetivo, the notices and the
            // result from it.
            montar(mc, agora, tela, altura);
            PincelGui palpite = new PincelGui(null, 1f, agora); // pintor de MEDIDAS (não desenha)
            GarimpoHudLayout.Medidas med = medidas(palpite, TextosMc.INSTANCIA, E, tela);

            // reservado + preferidos dos outros donos: o HUD não nasce em cima deles
            List<OverlayPacking.Box> msafe = new ArrayList<>(reservado);
            for (OverlayPacking.Request r : requests) msafe.add(r.preferred());
            // a mira também é reservada neste frame
            OverlayPacking.Box mira = ChampionsOverlayFrame.aimBox(tela, altura);
            // The contains check avoids adding the aim box a second time when an equal box is
            // already reserved.
            if (!msafe.contains(mira)) msafe.add(mira);

            // a zona da hotbar, em tamanho real da escala do GUI
            List<OverlayPacking.Box> ancouro = new ArrayList<>();
            // The hotbar zone is the size read from f_91065_ times this scale, rounded up, plus
            // fixed margins of 12 across and 42 down. Example: 91 by 11 at scale 2 gives 194 by
            // 64.
            double escALH = mc.f_91066_.m_232110_().m_231551_();
            int hbTam = (int) Math.ceil(mc.f_91065_.m_93076_().m_93813_() * escALH) + 12;
            int hbAlt = (int) Math.ceil(mc.f_91065_.m_93076_().m_93814_() * escALH) + 42;
            // The zone is anchored at the bottom-left corner, with y clamped at 0 and its size
            // clamped to the screen; with hbAlt 64 on a screen 300 tall it starts at y 236.
            OverlayPacking.Box hbZona = new OverlayPacking.Box(0, Math.max(0, altura - hbAlt),
                    Math.min(tela, hbTam), Math.min(altura, hbAlt));
            // The hotbar zone becomes an anchor only when an equal box is already among the areas
            // to avoid; otherwise ancouro stays empty.
            if (msafe.contains(hbZona)) ancouro.add(hbZona);

            GarimpoHudLayout.Plano novo = GarimpoHudLayout.planejar(tela, altura, msafe, ancouro, mira, med);
            plano = novo;
            // planoMs lets desenhar skip rebuilding E when a plan was made less than 40 ms
            // earlier.
            planoMs = agora;
            // as caixas do HUD passam a ser reservadas para os outros
            reservado.addAll(novo.todas());
        } catch (RuntimeException | LinkageError e) {
            // A failure while planning drops the plan for this cycle, so pintar skips every
            // plan-placed box until a later plan succeeds.
            plano = null;
        }
    }

    /** As medidas de cada pintor para o papel atual. */
    static GarimpoHudLayout.Medidas medidas(PincelGui pg, TextosMc tx, GarimpoHudEstado s, int tela) {
        GarimpoHudLayout.Medidas m = new GarimpoHudLayout.Medidas();
        // Roles 3 and 4 get the top, cargo, objective and notice boxes. Other roles get only the
        // espaco box, and only in phases 1 to 8 while no result is shown.
        boolean evento = s.papel == 3 || s.papel == 4;
        if (evento) {
            // Each box is measured in three variants, indices 0 to 2, which pintar later selects
            // through the plan's mode fields.
            m.topo = new int[][]{GarimpoHudPintor.tamTopo(pg, tx, s, 0),
                    GarimpoHudPintor.tamTopo(pg, tx, s, 1), GarimpoHudPintor.tamTopo(pg, tx, s, 2)};
            m.carga = new int[][]{GarimpoHudPintor.tamCarga(pg, tx, s, 0),
                    GarimpoHudPintor.tamCarga(pg, tx, s, 1), GarimpoHudPintor.tamCarga(pg, tx, s, 2)};
            // The objective is measured only when objetivo is above 0; otherwise m.objetivo is
            // left unset.
            if (s.objetivo > 0) m.objetivo = new int[][]{GarimpoHudPintor.tamObjetivo(pg, tx, s, 0),
                    GarimpoHudPintor.tamObjetivo(pg, tx, s, 1), GarimpoHudPintor.tamObjetivo(pg, tx, s, 2)};
            m.nAvisos = s.nAvisos;
            // Each notice is measured at two widths, the full screen minus 12 and AVISO_ESTREITO,
            // matching the two widths pintar picks from modoAvisos.
            for (int i = 0; i < s.nAvisos; i++)
                m.avisos[i] = new int[][]{GarimpoHudPintor.tamAviso(pg, s.avisos[i], tela - 12),
                        GarimpoHudPintor.tamAviso(pg, s.avisos[i], AVISO_ESTREITO)};
        } else {
            int fase = GarimpoCliente.estado == null ? 0 : GarimpoCliente.estado.fase;
            if (fase >= 1 && fase <= 8 && (s.papel == 0 || s.papel == 1) && !s.resultado.ativo)
                m.espaco = GarimpoHudPintor.tamEspaco(pg, tx, s);
        }
        // The result can be measured for any role, but montar never marks it active for roles 3
        // and 4.
        if (s.resultado.ativo)
            m.resultado = new int[][]{GarimpoHudPintor.tamResultado(pg, tx, s, 0),
                    GarimpoHudPintor.tamResultado(pg, tx, s, 1), GarimpoHudPintor.tamResultado(pg, tx, s, 2)};
        return m;
    }

    /** Agenda os cartões para 400 ms adiante, se ainda não agendados nem vistos. */
    static void cartoesPedidos() {
        // Checking both fields means the cards are scheduled at most once until limpar clears
        // cartoesVistos.
        if (cartoesMs >= 0 || cartoesVistos) return;
        // Example: a call at 20000 ms shows the cards from 20400, once montar sees agora >=
        // cartoesMs.
        cartoesMs = GarimpoCliente.agora() + 400;
    }

    /** Marca os cartões como vistos e avisa o servidor (uma vez só). */
    static void cartoesFim() {
        if (cartoesVistos) return;
        cartoesVistos = true;
        // Clearing cartoesMs stops montar from handing cartoesDesdeMs to the painters on later
        // frames.
        cartoesMs = -1;
        GarimpoRede.pedir(new GarimpoAcaoC2S(GarimpoTipos.Acao.CARTOES_VISTOS.ordinal(), 0, 0, 0L, ""));
    }

    @SubscribeEvent
    public static void registrar(RegisterGuiOverlaysEvent e) {
        // Forge calls desenhar on every frame with the screen width and height under the id
        // garimpo_hud.
        e.registerAboveAll("garimpo_hud", GarimpoHud::desenhar);
    }

    static void desenhar(ForgeGui gui, GuiGraphics g, float partial, int tela, int altura) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            boolean ativo = GarimpoCliente.estado != null
                    && (GarimpoCliente.temEvento() || GarimpoCliente.resultado != null);
            // Drawing also stops when the option flag f_92062_ is set, when the tab list hides the
            // HUD, or when a local cinematic hides it.
            if (!ativo || mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
            if (TabListGate.hidesHud()) return;
            if (ChampionsCinematicClientState.isLocalHudHidden()) return;

            long agora = GarimpoCliente.agora();
            // dt is in seconds and capped at 0.1, so a long pause or the first frame cannot make
            // the fade or the notice timers jump. Example: 16 ms between frames gives 0.016.
            float dt = Math.min(0.1f, (agora - antes) / 1000f);
            antes = agora;
            // Durante uma cena o alvo do alfa vem dela.
            double alvoAlfa = GarimpoCenas.Q.ativo ? GarimpoCenas.Q.hud : 1.0;
            // Exponential ease: each frame covers 1 - e^(-14 dt) of the gap to the target, so the
            // speed does not depend on frame rate. At dt 0.016 that is about 20% of the gap.
            alfa += ((float) alvoAlfa - alfa) * (1f - (float) Math.exp(-14f * dt));
            // Below 0.02 the HUD counts as invisible, so it is not painted and queued notices are
            // not held back.
            if (alfa < 0.02f) return;

            // If planejar has not run in the last 40 ms, E is rebuilt here so the painters get
            // fresh state; the existing plano is reused unchanged.
            if (agora - planoMs > 40) montar(mc, agora, tela, altura);

            PincelGui pg = new PincelGui(g, 1f, agora);
            // pintar runs inside comAlfa so that every painter call uses the faded alpha.
            pg.comAlfa(alfa, () -> pintar(pg, tela, altura));
            // Avisos em fila não correm: empurra inicio/fim pelo dt do frame.
            GarimpoHudLayout.Plano p = plano;
            // Only the first two notices are checked, and only those the plan marked as queued.
            // Moving their start and end forward keeps their countdown paused until they are
            // placed.
            if (p != null) for (int i = 0; i < Math.min(2, GarimpoCliente.avisos.size()); i++)
                if (p.avisoEmFila[i]) {
                    GarimpoCliente.Aviso av = GarimpoCliente.avisos.get(i);
                    // The frame time is truncated to whole ms and never negative; with the dt cap
                    // it adds at most 100 ms per frame.
                    long hd = Math.max(0, (long) (dt * 1000));
                    av.inicio += hd; av.fim += hd;
                }
        } catch (RuntimeException | LinkageError falhaHud) {
            // uma falha de pintura perde só este frame
        }
    }

    private static void pintar(PincelGui pg, int tela, int altura) {
        TextosMc tx = TextosMc.INSTANCIA;
        GarimpoHudEstado s = E;
        boolean evento = s.papel == 3 || s.papel == 4;
        // Marks are painted for roles 0, 1, 3 and 4; any other role gets none.
        if (evento || s.papel == 1 || s.papel == 0) for (int i = 0; i < s.nMarcas; i++)
            GarimpoHudPintor.marca(pg, tx, s.marcas[i], tela, altura, s.agoraMs);
        GarimpoHudLayout.Plano plano = GarimpoHud.plano;
        if (evento) {
            // Each box is painted only where the plan placed it; a null plano or a null slot skips
            // that box, while the marks above are already painted.
            if (plano != null && plano.topo != null)
                GarimpoHudPintor.topo(pg, tx, s, plano.topo.x(), plano.topo.y(), plano.modoTopo);
            if (plano != null && plano.objetivo != null && s.objetivo > 0)
                GarimpoHudPintor.objetivo(pg, tx, s, plano.objetivo.x(), plano.objetivo.y(), plano.modoObjetivo);
            if (plano != null && plano.carga != null)
                GarimpoHudPintor.carga(pg, tx, s, plano.carga.x(), plano.carga.y(), plano.modoCarga);
            // The width passed here must match the one medidas used for the same mode, or the
            // notice would wrap differently from how it was laid out.
            for (int i = 0; i < s.nAvisos && plano != null; i++) {
                if (plano.avisos[i] != null)
                    GarimpoHudPintor.aviso(pg, s.avisos[i], plano.avisos[i].x(), plano.avisos[i].y(),
                            s.agoraMs, plano.modoAvisos[i] == 0 ? (tela - 12) : AVISO_ESTREITO);
            }
            // The cards, the fall flash and the exit are positioned by their painters from the
            // full screen size, not from the plan. The cards and the exit receive the display text
            // of f_92090_, the same option montar polls to dismiss the cards.
            GarimpoHudPintor.cartoes(pg, tx, s, tela, altura,
                    Minecraft.m_91087_().f_91066_.f_92090_.m_90863_().getString());
            GarimpoHudPintor.caiu(pg, tx, s, tela, altura);
            GarimpoHudPintor.saida(pg, tx, s, tela, altura,
                    Minecraft.m_91087_().f_91066_.f_92090_.m_90863_().getString());
        } else if (plano != null && plano.espaco != null) {
            // Roles outside the event show only the espaco box.
            GarimpoHudPintor.espaco(pg, tx, s, plano.espaco.x(), plano.espaco.y());
        }
        // The result box takes a fixed "V" string and the mode the plan picked.
        if (s.resultado.ativo && plano != null && plano.resultado != null)
            GarimpoHudPintor.resultado(pg, tx, s, plano.resultado.x(), plano.resultado.y(), "V", plano.modoResultado);
    }

    /** Monta o estado do HUD a partir dos pacotes recebidos. */
    static void montar(Minecraft mc, long agora, int tela, int altura) {
        GarimpoHudEstado s = E;
        GarimpoEstadoS2C e = GarimpoCliente.estado;
        // Os tempos do servidor passam ao relógio local.
        s.agoraMs = agora;
        s.fase = e.fase;
        s.papel = e.papel;
        s.batida = e.batida;
        s.inicioMs = GarimpoCliente.local(e.inicioMs);
        s.fimMs = GarimpoCliente.local(e.fimMs);
        s.faseFimMs = GarimpoCliente.local(e.faseFimMs);
        s.batidaMs = GarimpoCliente.local(e.batidaMs);
        s.nivelNomeLang = e.nivelNomeLang;
        s.faixaLang = e.faixaLang;
        s.nivelOrdem = e.nivelOrdem;
        // OR-ing 0xFF000000 forces the top (alpha) byte on, so the color is opaque whatever the
        // server sent.
        s.nivelCor = e.nivelCor | 0xFF000000;
        // Each state flag bit becomes its own boolean in E.
        s.pvp = (e.flags & 1) != 0;
        s.tregua = (e.flags & 2) != 0;
        s.reduzido = (e.flags & 4) != 0;
        s.entradaAberta = (e.flags & 16) != 0;
        s.semQuorum = (e.flags & 32) != 0;
        s.foraDaFaixa = (e.flags & 64) != 0;
        s.naFrente = e.jogadoresNaFrente;
        s.cascaAteMs = GarimpoCliente.local(e.cascaAteMs);
        s.reaparecerMs = GarimpoCliente.local(e.reaparecerMs);

        GarimpoCargaS2C c = GarimpoCliente.carga;
        // Per-ore arrays and objective fields are cleared on every rebuild, so a missing cargo
        // packet or a missing line leaves zeros rather than values from an earlier cycle.
        Arrays.fill(s.carga, 0);
        Arrays.fill(s.remessa, 0);
        Arrays.fill(s.teto, 0);
        s.objetivo = 0;
        s.objetivoAlvo = "";
        s.objetivoDist = -1;
        if (c != null) {
            for (GarimpoCargaS2C.Linha l : c.linhas)
                if (l.minerio() >= 0 && l.minerio() < 7) {
                    s.carga[l.minerio()] = l.carga();
                    s.remessa[l.minerio()] = l.remessa();
                    s.teto[l.minerio()] = l.teto();
                }
            s.cargaTotal = c.cargaTotal;
            // Capacity in E is never below 1, even when the packet carries 0 or a negative value.
            s.capacidade = Math.max(1, c.capacidade);
            s.inativo = (c.flags & 1) != 0;
            s.levandoCapsula = (c.flags & 2) != 0;
            s.semPagamento = (c.flags & 4) != 0;
            s.tetoCheio = (c.flags & 8) != 0;
            s.naDoca = (c.flags & 16) != 0;
            s.objetivo = c.objetivo;
            s.objetivoDesdeMs = GarimpoCliente.objetivoDesdeMs;
            // alvoDoObjetivo fills objetivoAlvo and objetivoDist from the map for the objective
            // and its argument.
            alvoDoObjetivo(mc, s, c.objetivo, c.objetivoArg);
        }
        // Papel 3 em trégua sem objetivo do servidor: objetivo 12.
        if (e.papel == 3 && (e.flags & 2) != 0 && s.objetivo == 0)
            s.objetivo = 12;
        // Expired notices are removed from GarimpoCliente.avisos itself, and the rest are copied
        // into E's fixed slots. Copying stops when the slots are full, so extra notices wait in
        // the list.
        s.nAvisos = 0;
        GarimpoCliente.avisos.removeIf(a -> a.fim < agora);
        for (GarimpoCliente.Aviso a : GarimpoCliente.avisos) {
            if (s.nAvisos >= s.avisos.length) break;
            GarimpoHudEstado.Aviso av = s.avisos[s.nAvisos++];
            av.texto = a.texto;
            av.tom = a.tom;
            av.inicioMs = a.inicio;
            av.fimMs = a.fim;
        }

        // Os cartões: somem sozinhos após 4,6 s ou com a tecla após 0,6 s.
        if (cartoesMs > 0 && agora >= cartoesMs) {
            // Example: with cartoesMs at 20400, the cards end at agora 25100 because 4700 ms have
            // passed, more than 4600. With the key pressed at 21100 they also end, because 700 ms
            // is more than 600.
            s.cartoesDesdeMs = cartoesMs;
            if (agora - cartoesMs > 4600)
                cartoesFim();
            else if (mc.f_91066_.f_92090_.m_90857_() && agora - cartoesMs > 600)
                cartoesFim();
        } else s.cartoesDesdeMs = -1;
        // After cartoesFim the cards are hidden on the same frame, since cartoesVistos is now
        // true.
        if (cartoesVistos) s.cartoesDesdeMs = -1;

        // O flash da queda e as perdas vêm de GarimpoCenas.
        s.caiuDesdeMs = GarimpoCenas.caiuMs;
        s.perdas = GarimpoCenas.perdas;

        // A saída só continua para o papel 3 agachado.
        if (saidaDesdeMs > 0 && (e.papel != 3
                || !mc.f_91074_.m_6144_())) saidaParou(agora);
        // The exit fields are copied after the stop check, so the painter sees an interruption on
        // the frame it happens.
        s.saidaDesdeMs = saidaDesdeMs;
        s.saidaMs = saidaMs;
        s.saidaParouMs = saidaParouMs;

        // O resultado vale por 12 s, fora dos papéis 3 e 4.
        GarimpoResultadoS2C r = GarimpoCliente.resultado;
        // resultadoMs must be positive, so a result without a recorded time is never shown.
        s.resultado.ativo = r != null && GarimpoCliente.resultadoMs > 0
                && agora - GarimpoCliente.resultadoMs < 12_000
                && e.papel != 3 && e.papel != 4;
        if (s.resultado.ativo) {
            GarimpoHudEstado.Resultado rr = s.resultado;
            // Motivo 6 marks the result as partial. In the next step, while GarimpoCenas.tipo is
            // 3, desdeMs becomes agora + 1, one ms in the future on each rebuild, so the reveal
            // never starts; once the scene changes it falls back to resultadoMs.
            rr.parcial = r.motivo == 6;
            // Durante a cena de tipo 3 o resultado segue adiado.
            rr.desdeMs = Math.max(GarimpoCliente.resultadoMs,
                    GarimpoCenas.tipo == 3 ? agora + 1 : GarimpoCliente.resultadoMs);
            // The gain and cap arrays are cleared so ores missing from this result show zero.
            Arrays.fill(rr.ganho, 0);
            Arrays.fill(rr.teto, 0);
            for (GarimpoResultadoS2C.Linha l : r.linhas)
                if (l.minerio() >= 0 && l.minerio() < 7) {
                    rr.ganho[l.minerio()] = l.ganho();
                    rr.teto[l.minerio()] = l.teto();
                }
            rr.cor = r.cor | 0xFF000000;
            rr.motivo = r.motivo;
            rr.veios = r.veiosQuebrados;
            rr.capsulas = r.capsulasEntregues;
            rr.golpesKatchin = r.golpesKatchin;
            rr.quedas = r.quedas;
            rr.bonusPct = r.bonusPct;
            rr.bonusEstado = r.bonusEstado;
            // The moment's arguments arrive as one string split on U+001F into format arguments;
            // an empty key gives an empty line.
            rr.momento = r.momentoLang.isEmpty() ? "" : Component
                    .m_237110_(r.momentoLang, (Object[]) r.momentoArgs.split("\u001f")).getString();
            rr.nivelNome = e.nivelNomeLang.isEmpty() ? "" : Component.m_237115_(e.nivelNomeLang).getString();
        }
        // As marcas do mapa, projetadas na tela.
        marcas(mc, s, tela, altura);
    }

    /**
     * Finds the dock with the matching idx and formats garimpo.hud.doca with its short name. With
     * no map or no match it falls back to the 1-based position, for example idx 0 gives 1.
     */
    private static String nomeDoca(GarimpoMapaS2C m, int idx) {
        if (m != null) for (GarimpoMapaS2C.Doca d : m.docas)
            if (d.idx() == idx)
                return Component.m_237110_("garimpo.hud.doca", nomeCurtoDoca(d.id(), idx)).getString();
        return Component.m_237110_("garimpo.hud.doca", String.valueOf(idx + 1)).getString();
    }

    /** O nome curto da doca: a chave {@code garimpo.doca.<id>} traduz o id; sem chave, capitaliza o id cru;
     *  sem id, usa a letra da posição. */
    static String nomeCurtoDoca(String id, int idx) {
        // Example: an id "north" with no translation key becomes "North". With no id, idx 2 gives
        // C, and a negative idx gives A.
        if (id != null && !id.isEmpty()) {
            String chave = "garimpo.doca." + id;
            return Language.m_128107_().m_6722_(chave)
                    ? Component.m_237115_(chave).getString()
                    : Character.toUpperCase(id.charAt(0)) + id.substring(1);
        }
        return String.valueOf((char) ('A' + Math.max(0, idx)));
    }

    /**
     * Picks a world point for the objective. Objectives 2, 3, 5 and 10 use the dock whose idx
     * equals arg, 6 uses an extractor, 7 and 8 use the map's kat coordinates, and 9 uses the
     * latest collapse. It then sets objetivoDist to the straight-line distance to f_91074_. If no
     * point is found, objetivoDist keeps the -1 that montar set.
     */
    private static void alvoDoObjetivo(Minecraft mc, GarimpoHudEstado s, int obj, int arg) {
        GarimpoMapaS2C m = GarimpoCliente.mapa;
        Player p = mc.f_91074_;
        double[] pt = null;
        if ((obj == 2 || obj == 3 || obj == 5 || obj == 10) && m != null) {
            // If several docks share the idx, the last one wins; objetivoAlvo is set even when no
            // dock matches.
            for (GarimpoMapaS2C.Doca d : m.docas)
                if (d.idx() == arg) pt = new double[]{d.x(), d.y(), d.z()};
            s.objetivoAlvo = nomeDoca(m, arg);
        } else if (obj == 6 && m != null) {
            for (GarimpoMapaS2C.Extratora x : m.extratoras)
                if (x.idx() == arg) pt = new double[]{x.x(), x.y(), x.z()};
            // The extractor letter clamps arg to 0 to 2, so 1 gives B and out-of-range values give
            // A or C.
            s.objetivoAlvo = Component.m_237110_("garimpo.hud.extratora",
                    String.valueOf((char) ('A' + Math.max(0, Math.min(2, arg))))).getString();
        } else if ((obj == 7 || obj == 8) && m != null) {
            // Objectives 7 to 9 set no target name, so objetivoAlvo stays empty.
            pt = new double[]{m.katX, m.katY, m.katZ};
        } else if (obj == 9) {
            GarimpoMundoS2C.Desabamento d = GarimpoCliente.desabamento;
            // Objective 9 does not need the map, only the last collapse packet.
            if (d != null) pt = new double[]{d.cx(), d.cy(), d.cz()};
        }
        if (pt != null && p != null) {
            double dx = pt[0] - p.m_20185_(), dy = pt[1] - p.m_20186_(), dz = pt[2] - p.m_20189_();
            s.objetivoDist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    // ===== As MARCAS: cada sinal do mundo projetado na tela =====
    private static final Vector4f V = new Vector4f();

    private static void marcas(Minecraft mc, GarimpoHudEstado s, int tela, int altura) {
        // The mark list in E is rebuilt from zero on every call.
        s.nMarcas = 0;
        if (mc.f_91074_ == null) return;
        boolean naDim = GarimpoCliente.naDimensao();
        GarimpoMapaS2C m = GarimpoCliente.mapa;
        GarimpoEstadoS2C e = GarimpoCliente.estado;
        if (!naDim || m == null) {
            // Fora da dimensão, durante as fases 1-8: só os portais do próprio nível, quando longe.
            if (!naDim && e != null && e.fase >= 1 && e.fase <= 8)
                for (GarimpoPortaisS2C.Portal por : GarimpoCliente.portais)
                    if (por.seuNivel() && por.dim().equals(mc.f_91073_.m_46472_().m_135782_().toString())) {
                        double dx = por.x() - mc.f_91074_.m_20185_(), dy = por.y() - mc.f_91074_.m_20186_(),
                                dz = por.z() - mc.f_91074_.m_20189_();
                        // Portals within 90 blocks are skipped; squared distance is compared with
                        // 8100, so no square root is needed.
                        if (dx * dx + dy * dy + dz * dz < 90 * 90) continue;
                        marca(mc, s, tela, altura, 5, por.x(), por.y(), por.z(),
                                0xFF000000 | por.cor(), Component.m_237115_("garimpo.radar.portal").getString(),
                                "", 0, 0, true);
                    }
            // Outside the dimension, or with no map, nothing else is marked.
            return;
        }
        // Dock marks sit 3.5 above the dock point and keep an arrow when off screen.
        for (GarimpoMapaS2C.Doca d : m.docas)
            marca(mc, s, tela, altura, 0, d.x(), d.y() + 3.5, d.z(),
                    -10495745, nomeDoca(m, d.idx()), "", 0, 0, true);
        String meuGrupo = e == null ? "" : e.meuGrupo;
        for (GarimpoMapaS2C.Extratora x : m.extratoras) {
            // Only extractors 0 to 2 have live slots in GarimpoCliente.extratoras; any other idx
            // is skipped.
            if (x.idx() < 0 || x.idx() > 2) continue;
            GarimpoMundoS2C.Extratora vivo = GarimpoCliente.extratoras[x.idx()];
            // Without live data, the extractor is marked neutral with mark state 1 and no
            // progress.
            int estadoMarca = 1;
            int cor = -4668208;
            double prog = 0;
            String txt = "garimpo.hud.ext.neutra";
            if (vivo != null) {
                // An extractor is ours only when donoGrupo is non-empty and equals meuGrupo, so an
                // empty meuGrupo never owns one; a non-empty owner that is not ours counts as
                // enemy.
                boolean sua = !vivo.donoGrupo().isEmpty() && vivo.donoGrupo().equals(meuGrupo);
                boolean inim = !vivo.donoGrupo().isEmpty() && !sua;
                prog = vivo.progresso();
                switch (vivo.estado()) {
                    case 0 -> { estadoMarca = 0; cor = -10588548; txt = "garimpo.hud.ext.selada"; }
                    // In state 2 the color depends on whether the capturing group is ours. State 3
                    // becomes mark state 3 or 6 depending on ownership and always shows full
                    // progress.
                    case 2 -> { estadoMarca = 2; cor = vivo.capturandoGrupo().equals(meuGrupo)
                            ? -670398 : -1748406; txt = "garimpo.hud.ext.capturando"; }
                    case 3 -> { estadoMarca = sua ? 3 : 6;
                            cor = sua ? -670398 : -1748406;
                            txt = sua ? "garimpo.hud.ext.sua" : "garimpo.hud.ext.inimiga"; prog = 1; }
                    case 4 -> { estadoMarca = 4; cor = inim ? -1748406 : -670398;
                            txt = "garimpo.hud.ext.disputada"; }
                    case 5 -> { estadoMarca = 5; cor = -10588548; txt = "garimpo.hud.ext.desligada"; }
                    // Unknown states keep the neutral defaults but still take their progress from
                    // the live data.
                    default -> { }
                }
            }
            // Extractor marks sit 10 above the point, with the letter from idx; idx 2 gives C.
            marca(mc, s, tela, altura, 1, x.x(), x.y() + 10.0, x.z(), cor,
                    Component.m_237115_(txt).getString(), String.valueOf((char) ('A' + x.idx())), estadoMarca, prog,
                    true);
        }
        GarimpoMundoS2C.Katchin kat = GarimpoCliente.katchin;
        // The kat mark appears only for states 1 to 3, placed 3 above the top of its radius.
        if (kat != null && kat.estado() >= 1 && kat.estado() <= 3)
            marca(mc, s, tela, altura, 3, m.katX, m.katY + m.katRaio + 3, m.katZ,
                    -23483, Component.m_237115_("garimpo.hud.katchin").getString(), "", 0, 0, true);
        for (GarimpoMundoS2C.Marca mk : GarimpoCliente.marcas.values()) {
            // A mark is skipped only when its expiry, converted to local time, is positive and
            // already past; a non-positive converted value keeps it.
            if (GarimpoCliente.local(mk.ateMs()) > 0 && GarimpoCliente.local(mk.ateMs()) < s.agoraMs) continue;
            Player p = mc.f_91073_.m_46003_(mk.jogador());
            // Players not loaded in the level are skipped, and so is f_91074_.
            if (p == null || p == mc.f_91074_) continue;
            // Both bits can be set at once, so the two labels are stacked at 0.9 and 1.6 above the
            // height. Neither keeps an arrow, so off-screen players get no mark.
            if ((mk.marcas() & 1) != 0) // cápsula
                marca(mc, s, tela, altura, 2, p.m_20185_(),
                        p.m_20186_() + p.m_20206_() + 0.9, p.m_20189_(), s.nivelCor,
                        Component.m_237115_("garimpo.hud.capsula").getString(), "", 0, 0, false);
            if ((mk.marcas() & 2) != 0) // saqueador
                marca(mc, s, tela, altura, 4, p.m_20185_(),
                        p.m_20186_() + p.m_20206_() + 1.6, p.m_20189_(), -1748406,
                        Component.m_237115_("garimpo.hud.saqueador").getString(), "", 0, 0, false);
        }
    }

    /**
     * Projects a world point to screen pixels through GarimpoRender's view and projection matrices
     * and adds a mark to E, unless the point is off screen and no arrow is wanted.
     */
    private static void marca(Minecraft mc, GarimpoHudEstado s, int tela, int altura, int tipo,
                              double wx, double wy, double wz, int cor, String rotulo, String referencia,
                              int estadoMarca, double progresso, boolean flecha) {
        GxCena cena = GarimpoRender.C;
        // The point is shifted by the scene origin, set with w = 1, then multiplied by VISTA and
        // then PROJ into clip space.
        V.set((float) (wx - cena.ox), (float) (wy - cena.oy), (float) (wz - cena.oz), 1f);
        V.mul(GarimpoRender.VISTA);
        V.mul(GarimpoRender.PROJ);
        // Only a w above 0.05 counts as in front of the camera; nearer points and points behind
        // get no screen position.
        boolean front = V.w > 0.05f;
        // The perspective divide maps -1..1 to 0..tela, and y is flipped for screen space.
        // Example: NDC x 0 on a width of 320 gives 160, and NDC y 0.5 on a height of 240 gives 60.
        double x = front ? ((V.x / V.w) * 0.5 + 0.5) * tela : 0;
        double y = front ? (1 - ((V.y / V.w) * 0.5 + 0.5)) * altura : 0;
        // A 12-pixel margin counts as off screen, so edge marks switch to arrows.
        boolean naTela = front && x > 12 && x < tela - 12 && y > 12 && y < altura - 12;
        if (!naTela && !flecha) return; // fora da tela e sem seta: não marca
        GarimpoHudEstado.Marca mk = s.marca();
        mk.tipo = tipo;
        mk.cor = cor;
        mk.rotulo = rotulo;
        // sub is cleared on every reuse of the slot.
        mk.sub = "";
        mk.letra = referencia;
        mk.estado = estadoMarca;
        mk.progresso = progresso;
        double dx = wx - mc.f_91074_.m_20185_(), dy = wy - mc.f_91074_.m_20186_(), dz = wz - mc.f_91074_.m_20189_();
        // dist is measured from the unshifted world point to f_91074_.
        mk.dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        mk.naTela = naTela;
        mk.x = x;
        mk.y = y;
        if (!naTela) { // atrás da câmera a projeção inverte — basta virar o sentido
            // A point behind the camera gets no screen position, so the arrow angle comes from the
            // raw clip coordinates divided by |w|, with y flipped for screen space. |w| is floored at
            // 0.001 to avoid dividing by zero.
            double dxA = front ? x - tela / 2.0 : (V.x / Math.max(0.001, Math.abs(V.w))) * tela;
            double dyA = front ? y - altura / 2.0 : -(V.y / Math.max(0.001, Math.abs(V.w))) * altura;
            // The angle is in radians from the screen center, with y growing downward; a point
            // straight to the right gives 0.
            mk.ang = Math.atan2(dyA, dxA);
        }
    }

    /** Grava a hora da recusa na doca mais perto do jogador. */
    static void recusaNaDoca() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // The nearest dock is chosen from the x and z coordinates only; a negative index means
        // none, and docaRecusaMs has three slots.
        int mat = GarimpoFx.docaMaisPerto(mc.f_91074_.m_20185_(), mc.f_91074_.m_20189_());
        if (mat >= 0) docaRecusaMs[mat] = GarimpoCliente.agora();
    }

    /** Se o jogador tem a marca deste bit. */
    static boolean marcado(UUID jogador, int bit) {
        // A player without an entry has no marks, so every bit returns false.
        GarimpoMundoS2C.Marca mk = GarimpoCliente.marcas.get(jogador);
        return mk != null && (mk.marcas() & bit) != 0;
    }

}
