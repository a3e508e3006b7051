/*
 * Routes swap input from players to a per-player MotorTroca and answers other server modules about
 * the swap state. Gestures (double tap, key, radial, descend) go through one debounced path into
 * the motor. Form gates refuse or allow tier-2 forms. A swap prepared in antesDeSubir is kept in
 * SUBINDO until depoisDeSubir claims it. tique drives every active motor and the remnants, and
 * periodically prunes the static maps. OUVINTE, FONTE and PORTA adapt the same motors to the
 * combat, visibility, seal and portal APIs, and servidorParou clears all of this state.
 */
package com.dragonminez.champions.divino.troca.servidor;

import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.patamar2.Patamar2Portas;
import com.dragonminez.champions.divino.patamar2.servidor.ConfigII;
import com.dragonminez.champions.divino.patamar2.servidor.LadosDivinos;
import com.dragonminez.champions.divino.patamar2.servidor.LutaII;
import com.dragonminez.champions.divino.patamar2.servidor.Patamar2Servico;
import com.dragonminez.champions.divino.patamar2.servidor.Recibos2;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.divino.servidor.PonteTroca;
import com.dragonminez.champions.divino.troca.ConfigTroca;
import com.dragonminez.champions.divino.troca.EstadoTroca;
import com.dragonminez.champions.divino.troca.GanchoSessao;
import com.dragonminez.champions.divino.troca.MotorTroca;
import com.dragonminez.champions.divino.troca.Resquicio;
import com.dragonminez.champions.divino.troca.Troca;
import com.dragonminez.champions.divino.troca.TrocaMarca;
import com.dragonminez.champions.divino.troca.TrocaRecusa;
import com.dragonminez.champions.divino.troca.TrocaRegras;
import com.dragonminez.champions.divino.troca.TrocaVia;
import com.dragonminez.champions.linhagem.TipoGolpe;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Liga a troca ao resto do mod e expõe o que os outros módulos de servidor precisam saber dela. */
public final class TrocaServico {
    /**
     * Everything here is static, so the class is never instantiated.
     */
    private TrocaServico() {
    }

    // Criados sob demanda.
    private static final Map<UUID, MotorTroca> MOTORES = new HashMap<>();

    /**
     * Last time a refusal was shown to each player, used by avisar to throttle messages.
     */
    private static final Map<UUID, Long> AVISO = new HashMap<>();
    // Debounce do pedido por jogador, cobrindo os três donos do mesmo gesto (teclado, toque duplo e menu).
    private static final Map<UUID, Long> PEDIDO = new HashMap<>();
    // A troca preparada antes da subida, até o ritual terminar.
    private static final Map<UUID, Troca> SUBINDO = new HashMap<>();
    /**
     * Example: a refusal shown at 10000 suppresses the next one at 11000 and allows one at 11500.
     */
    private static final long AVISO_MS = 1500L;
    // Intervalo mínimo entre pedidos do mesmo jogador.
    private static final long PEDIDO_MS = 100L;
    /**
     * Serves both as the pruning interval in tique and as the age past which PEDIDO and AVISO
     * entries are dropped.
     */
    private static final long LIMPA_MS = 60_000;
    /**
     * Starts at zero, so the first tique that gets past its early return prunes right away, unless
     * agora is negative.
     */
    private static long proximaLimpeza;

    /** StatsData do jogador, ou null quando não há. */
    static StatsData dados(ServerPlayer jogador) {
        // Null for a null player, and also when the capability is absent, through orElse(null).
        return jogador == null ? null : StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
    }

    /** Id da raça divina do jogador, ou "" quando não tem. */
    static String raca(ServerPlayer jogador) {
        // Returns an empty string, never null, when no divine race is found.
        RacaDivina raca = DivinoFormas.racaDe(dados(jogador));
        return raca == null ? "" : raca.id;
    }

    // --- papéis -----------------------------------------------------------------------------

    /** Se a troca vale neste servidor, independente do jogador. */
    public static boolean ligada() {
        // All three switches must hold: the JVM-level swap switch is not off, ConfigII is active
        // and Divino is active. ConfigTroca.servidor().ativo is not checked here; descer and selo
        // check it separately.
        return !ConfigTroca.desligadaNaJvm() && ConfigII.servidor().ativo && Divino.servidor().ativo;
    }

    /** Vale para o jogador: ligada e de posse do segundo rito. */
    static boolean vale(ServerPlayer jogador) {
        if (jogador == null || !ligada()) {
            return false;
        }
        // On a nonzero side only temSegundoRito decides, and the reward check below is skipped.
        int lado = PonteTroca.lado(jogador);
        // Com um lado ativo, decide o segundo rito.
        if (lado != 0) {
            return PonteTroca.temSegundoRito(jogador);
        }
        // On side 0 the player needs stats data, a divine race and a tier-2 receipt for that race
        // among the quest reward choices.
        StatsData dados = dados(jogador);
        RacaDivina raca = DivinoFormas.racaDe(dados);
        return dados != null && raca != null
                && Recibos2.temPatamar2(dados.getPlayerQuestData().getRewardChoices(), raca);
    }

    /**
     * Creates the motor on first use. Entries leave MOTORES only through pruning in tique (vazio)
     * or through servidorParou.
     */
    private static MotorTroca motor(ServerPlayer jogador) {
        return MOTORES.computeIfAbsent(jogador.m_20148_(), id -> new MotorTroca());
    }

    /** O motor do jogador, sem criar um quando não existe. */
    static MotorTroca se(UUID jogador) {
        // Lookup that never allocates, so read-only paths such as listeners and tique do not
        // create motors for idle players.
        return MOTORES.isEmpty() || jogador == null ? null : MOTORES.get(jogador);
    }

    /**
     * A new MundoServidor wrapper on each call, with no caching.
     */
    private static MundoServidor mundo(ServerPlayer jogador) {
        return new MundoServidor(jogador);
    }

    /** Converte o instante em que o cliente apertou para o relógio do servidor, tirando o ping da espera. */
    static long quando(long cliqueNoCliente, long agoraNoServidor, long agora) {
        // A click time of zero or less means unknown, so the request is dated at agora.
        if (cliqueNoCliente <= 0) {
            return agora;
        }
        // The delay is the server wall clock minus the client click, clamped to 0..1000 ms.
        // Example: click 5000, server clock 5120 and agora 90000 give 120, so the result is 89880.
        // A client clock ahead of the server gives 0, and a delay of 3000 is capped at 1000.
        long atraso = Math.max(0, Math.min(1000, agoraNoServidor - cliqueNoCliente));
        return agora - atraso;
    }

    /**
     * Null-safe, and all three player-state checks must pass. Every player gesture path requires
     * it.
     */
    private static boolean agindo(ServerPlayer jogador) {
        return jogador != null && jogador.m_6084_() && !jogador.m_5833_() && !jogador.m_213877_();
    }

    // --- entradas ---------------------------------------------------------------------------

    /** Toque duplo. Devolve true quando foi consumido como pedido de lado. */
    public static boolean toqueDuplo(ServerPlayer jogador, StatsData dados, long cliqueNoCliente) {
        // In STACK action mode the double tap is left unconsumed for other handling.
        if (jogador == null || dados == null || dados.getStatus().getSelectedAction() == ActionMode.STACK) {
            return false;
        }
        // Só troca entre os lados.
        if (PonteTroca.lado(jogador) == 0 || !vale(jogador)) {
            return false;
        }
        // Returns true even when pedirDoJogador then drops the request as debounced or the motor
        // refuses it.
        pedirDoJogador(jogador, TrocaVia.TOQUE_DUPLO, cliqueNoCliente);
        return true;
    }

    /** A tecla de troca. */
    public static void tecla(ServerPlayer jogador, int forca, long cliqueNoCliente) {
        // The key path does not check vale or the side. The motor decides those, and the STUN
        // effect blocks the key outright.
        if (!agindo(jogador) || ConfigTroca.desligadaNaJvm()
                || jogador.m_21023_(MainEffects.STUN.get())) {
            return;
        }
        pedirDoJogador(jogador, TrocaVia.TECLA, cliqueNoCliente);
    }

    /**
     * Shared by all gestures, so one PEDIDO timestamp debounces the keyboard, double tap and
     * radial together.
     */
    private static void pedirDoJogador(ServerPlayer jogador, TrocaVia via, long cliqueNoCliente) {
        if (!agindo(jogador)) {
            return;
        }
        long agora = DivinoServico.agora();
        Long antes = PEDIDO.get(jogador.m_20148_());
        // Example: a request at 2000 blocks one at 2050 but lets one at 2100 through, since 100 is
        // not less than PEDIDO_MS.
        if (antes != null && agora - antes < PEDIDO_MS) {
            return;
        }
        // Stored before the motor call, so a refused request still opens a new debounce window.
        PEDIDO.put(jogador.m_20148_(), agora);
        // The request time is expressed on DivinoServico's clock, with the client delay converted
        // through the wall clock by quando.
        motor(jogador).pedir(mundo(jogador), via, quando(cliqueNoCliente, System.currentTimeMillis(), agora), false);
    }

    /** Escolha pronta do aro. Devolve true quando foi consumida como pedido de troca. */
    public static boolean radial(ServerPlayer jogador, StatsData dados, String grupo, String forma) {
        RacaDivina raca = DivinoFormas.racaDe(dados);
        int lado = PonteTroca.lado(jogador);
        // Needs a race, a nonzero side, both strings and eligibility. Otherwise the radial choice
        // falls through to normal handling.
        if (raca == null || lado == 0 || grupo == null || forma == null || !vale(jogador)) {
            return false;
        }
        // Example: on side 1 a tier-2 choice becomes a swap request, while a tier-1 or tier-0
        // choice returns false.
        int patamar = raca.patamarDa(grupo, forma);
        // Sem troca real para fazer.
        if (patamar == 0 || patamar == lado) {
            return false;
        }
        // The click time is the current wall clock, so quando computes a delay of about zero and
        // the request is dated near agora.
        pedirDoJogador(jogador, TrocaVia.RADIAL, System.currentTimeMillis());
        return true;
    }

    /** Pedido de descer do II. */
    public static boolean descer(ServerPlayer jogador, StatsData dados) {
        if (jogador == null || dados == null || !vale(jogador) || !agindo(jogador)) {
            return false;
        }
        MotorTroca motor = se(jogador.m_20148_());
        // Off side 2, any existing motor is cancelled with "desceu" and the call reports false; no
        // motor is created.
        if (PonteTroca.lado(jogador) != 2) {
            if (motor != null) {
                motor.cancelar(mundo(jogador), "desceu", true);
            }
            return false;
        }
        // The ConfigTroca switch gates only the real descent, after the cancellation above.
        if (!ConfigTroca.servidor().ativo) {
            return false;
        }
        // Creates the motor if needed, and its result is returned as consumed.
        return motor(jogador).descer(mundo(jogador));
    }

    // --- portões ----------------------------------------------------------------------------

    /**
     * Confirma subir ou trocar uma forma. Null libera; senão devolve a chave de texto da recusa, depois de
     * avisar o jogador.
     */
    public static String portao(ServerPlayer jogador, String grupo, String form, boolean permitir) {
        // An explicit permit, null input or a disabled system all release the form.
        if (permitir || jogador == null || form == null || !ligada()) {
            return null;
        }
        try {
            TrocaRecusa recusa = recusaDaForma(jogador, grupo, form);
            if (recusa == null) {
                return null;
            }
            // The refusal is shown first (throttled by avisar), then its text key is returned.
            avisar(jogador, recusa);
            return recusa.chaveTexto();
        } catch (RuntimeException | LinkageError erro) {
            // Em falha, libera.
            PonteTroca.falha("portao", erro);
            return null;
        }
    }

    private static TrocaRecusa recusaDaForma(ServerPlayer jogador, String grupo, String form) {
        MotorTroca motor = se(jogador.m_20148_());
        // While a swap animates, every form change is refused, before any tier check, including
        // tier-1 forms.
        if (motor != null && motor.animando()) {
            return TrocaRecusa.CENA;
        }
        StatsData dados = dados(jogador);
        RacaDivina raca = DivinoFormas.racaDe(dados);
        // Só formas do patamar 2 passam por aqui.
        if (raca == null || raca.patamarDa(grupo, form) != 2 || !vale(jogador)) {
            return null;
        }
        int lado = PonteTroca.lado(jogador);
        if (lado == 2) {
            return null;
        }
        // From side 1, moving up is the motor's decision, and this creates a motor if there is
        // none.
        if (lado == 1) {
            return motor(jogador).podeSubir(mundo(jogador));
        }
        // Forma ativa do patamar 1: libera.
        if (dados.getCharacter().hasActiveForm()) {
            String grupoAtivo = dados.getCharacter().getActiveFormGroup();
            if (raca.patamarDa(grupoAtivo, dados.getCharacter().getActiveForm()) == 1) {
                return null;
            }
        }
        return TrocaRegras.portaoDaBase(0, Patamar2Servico.maestria(dados, raca),
                ConfigTroca.servidor());
    }

    /** Portão para a próxima forma da carga, no modo FORM. */
    public static String portaoCarga(ServerPlayer jogador, StatsData dados) {
        // Only applies in FORM action mode while the system is on.
        if (jogador == null || dados == null || !ligada()
                || dados.getStatus().getSelectedAction() != ActionMode.FORM) {
            return null;
        }
        // Só vale para raças divinas.
        if (DivinoFormas.racaDe(dados) == null) {
            return null;
        }
        String atual;
        try {
            // If looking up the next form fails, the charge is not gated.
            atual = TransformacaoCinematicService.proximaForma(dados, false);
        } catch (RuntimeException | LinkageError erro) {
            return null;
        }
        // Expects "group/form" and splits at the first slash, so "g/f" gives portao(jogador, "g",
        // "f", false). A null value or one without a slash is released.
        int barra = atual == null ? -1 : atual.indexOf('/');
        return barra < 0 ? null : portao(jogador, atual.substring(0, barra), atual.substring(barra + 1), false);
    }

    private static void avisar(ServerPlayer jogador, TrocaRecusa recusa) {
        long agora = DivinoServico.agora();
        Long antes = AVISO.get(jogador.m_20148_());
        // Within AVISO_MS of the last warning, both the action-bar text and the recusou notice are
        // skipped.
        if (antes != null && agora - antes < AVISO_MS) {
            return;
        }
        AVISO.put(jogador.m_20148_(), agora);
        // Na barra de ação.
        jogador.m_5661_(RecusaTexto.de(jogador, recusa), true);
        // Reported with the SUBIR_CENA via whichever refusal it was.
        mundo(jogador).recusou(recusa, TrocaVia.SUBIR_CENA);
    }

    // --- subida -----------------------------------------------------------------------------

    /**
     * Antes do ritual FORM numa subida do patamar 1 ao 2: prepara a troca e a guarda até o ritual terminar.
     * Devolve false quando a subida não deve seguir.
     */
    public static boolean antesDeSubir(ServerPlayer jogador, StatsData dados, String grupo, String form) {
        // Any swap left from an earlier ascent is discarded before the checks, so a swap is
        // prepared at most once per ritual.
        SUBINDO.remove(jogador.m_20148_());
        RacaDivina raca = DivinoFormas.racaDe(dados);
        if (raca == null || raca.patamarDa(grupo, form) != 2) {
            return true;
        }
        // Ascents that are not from side 1, or from players without eligibility, proceed without
        // preparing a swap.
        if (PonteTroca.lado(jogador) != 1 || !vale(jogador)) {
            return true;
        }
        try {
            PonteTroca.antesDeTrocar(jogador);
            // antesDeTrocar runs first. If the player check then fails or the side is no longer 1,
            // the ascent is stopped.
            if (!jogador.m_6084_() || PonteTroca.lado(jogador) != 1) {
                return false;
            }
            // The motor builds the swap, LadosDivinos receives its loss and what to keep, and
            // SUBINDO holds it for depoisDeSubir.
            Troca troca = motor(jogador).subindo(mundo(jogador));
            LadosDivinos.prepararTroca(jogador, troca.perda(), troca.guardar());
            SUBINDO.put(jogador.m_20148_(), troca);
        } catch (RuntimeException erro) {
            PonteTroca.falha("antesDeSubir", erro);
        }
        return true;
    }

    /** O ritual terminou: se o jogador está no II, a subida conta agora. */
    public static void depoisDeSubir(ServerPlayer jogador) {
        // Removed whatever happens next, so a prepared swap is consumed once.
        Troca troca = SUBINDO.remove(jogador.m_20148_());
        if (troca == null) {
            return;
        }
        try {
            // Reconciles first so the side read next is current.
            DivinoServico.reconciliar(jogador);
            // The swap counts only if the player really ended on side 2, and only then is the
            // panel resent.
            if (PonteTroca.lado(jogador) == 2) {
                motor(jogador).subiu(mundo(jogador), troca);
                PonteTroca.enviarPainel(jogador);
            }
        } catch (RuntimeException erro) {
            PonteTroca.falha("depoisDeSubir", erro);
        }
    }

    /** Se a mudança de forma do evento é uma troca marcada. */
    public static boolean ehTroca(DMZEvent.FormChangeEvent evento) {
        // Null-safe; TrocaMarca matches the player's old and new group and form against the marks
        // it holds at this time.
        return evento != null && evento.getPlayer() != null
                && TrocaMarca.ehTroca(evento.getPlayer().m_20148_(),
                evento.getOldGroup(), evento.getOldForm(), evento.getNewGroup(), evento.getNewForm(),
                DivinoServico.agora());
    }

    // --- combate ----------------------------------------------------------------------------

    /** Segura o golpe até o fim da troca em curso; Long.MIN_VALUE quando não há troca. */
    public static long segurarGolpe(ServerPlayer jogador, CombatAttackRequestC2S requisicao) {
        // Does not create a motor. Without a live swap or a request the sentinel is returned and
        // the request is left untouched.
        MotorTroca motor = jogador == null ? null : se(jogador.m_20148_());
        Troca troca = motor == null ? null : motor.troca();
        if (troca == null || requisicao == null) {
            return Long.MIN_VALUE;
        }
        // The attack is held until the swap's end time, and that same end time is returned.
        requisicao.holdUntil(troca.fim());
        return troca.fim();
    }

    // --- tique ------------------------------------------------------------------------------

    /** Um tique de servidor para a troca de todo jogador com II. */
    static void tique(MinecraftServer servidor) {
        // Skips the whole tick when there are no motors and no remnants, and there are no sessions
        // or the system is off.
        if (MOTORES.isEmpty() && Resquicio.nenhum()
                && (DivinoServico.semSessoes() || !ligada())) {
            return;
        }
        ConfigTroca config = ConfigTroca.servidor();
        List<ServerPlayer> online = servidor.m_6846_().m_11314_();
        for (ServerPlayer jogador : online) {
            MotorTroca motor = se(jogador.m_20148_());
            // Players with no motor and on side 0 have nothing to drive.
            if (motor == null && PonteTroca.lado(jogador) == 0) {
                continue;
            }
            try {
                if (!vale(jogador)) {
                    // A player who lost eligibility has the motor released with "desligado", but
                    // only if it is animating or has seen a side.
                    if (motor != null && (motor.animando() || motor.ladoVisto() != 0)) {
                        motor.largou(mundo(jogador), "desligado");
                    }
                    continue;
                }
                // Eligible players on a side get a motor here even before their first gesture.
                if (motor == null) {
                    motor = motor(jogador);
                }
                // Reapplied on every tick of the animation, turning guard off and setting the
                // configured speed.
                if (motor.animando()) {
                    // Durante a animação: sem guarda e na velocidade configurada.
                    PonteTroca.semGuarda(jogador, true);
                    TrocaCorpo.velocidade(jogador, config.velocidadeAnimacao);
                }
                motor.passo(mundo(jogador));
                // The remnant step runs for every player this loop reaches, but only while any
                // remnant exists.
                if (!Resquicio.nenhum()) {
                    ResquicioServico.passo(jogador, config);
                }
            } catch (RuntimeException erro) {
                PonteTroca.falha("passo", erro);
            }
        }
        long agora = DivinoServico.agora();
        // Pruning runs at most once per LIMPA_MS. Example: at agora 120000 a PEDIDO entry from
        // 50000 is 70000 old and removed. SUBINDO is not pruned here.
        if (agora >= proximaLimpeza) {
            proximaLimpeza = agora + LIMPA_MS;
            MOTORES.values().removeIf(motor -> motor.vazio(agora));
            PEDIDO.values().removeIf(antes -> agora - antes > LIMPA_MS);
            AVISO.values().removeIf(antes -> agora - antes > LIMPA_MS);
        }
    }

    // --- ciclo de vida ----------------------------------------------------------------------

    /** O jogador largou a troca pelo motivo dado. */
    static void largou(ServerPlayer jogador, String motivo) {
        // Any prepared ascent is dropped first.
        SUBINDO.remove(jogador.m_20148_());
        MotorTroca motor = se(jogador.m_20148_());
        // With a motor, the motor handles the release; otherwise the remnant is ended directly
        // with the same reason.
        if (motor != null) {
            motor.largou(mundo(jogador), motivo);
        } else {
            ResquicioServico.acabar(jogador, motivo);
        }
        // Only the "saiu" reason also forgets this player's swap marks.
        if ("saiu".equals(motivo)) {
            TrocaMarca.esquecer(jogador.m_20148_());
        }
    }

    /**
     * Only an existing motor is notified, and it gets the player's current eligibility.
     */
    static void voltouBase(ServerPlayer jogador) {
        MotorTroca motor = se(jogador.m_20148_());
        if (motor != null) {
            motor.voltouBase(mundo(jogador), vale(jogador));
        }
    }

    /**
     * Clears every static map and the remnant and mark registries; proximaLimpeza keeps its value.
     */
    static void servidorParou() {
        MOTORES.clear();
        AVISO.clear();
        PEDIDO.clear();
        SUBINDO.clear();
        Resquicio.esquecerTodos();
        TrocaMarca.esquecerTodas();
    }

    // --- ligações com o resto ---------------------------------------------------------------

    /** O que a troca ouve das outras pontes de servidor. */
    static final GanchoSessao.Ouvinte OUVINTE = new GanchoSessao.Ouvinte() {
        // Only hits that TrocaRegras.abreDeixa accepts open a window. The window counts as clean
        // when the hit was clean and LutaII.deVerdade accepts the target.
        @Override
        public void acertou(ContextoDivino contexto, GolpeDivino golpe) {
            if (!TrocaRegras.abreDeixa(TrocaServico.golpe(golpe))) {
                return;
            }
            ServerPlayer jogador = contexto.jogador();
            if (!vale(jogador)) {
                return;
            }
            motor(jogador).abrirDeixa(mundo(jogador),
                    golpe.limpo() && LutaII.deVerdade(jogador, golpe.alvo()));
        }

        // Uses se, so it never creates a motor, and it reacts only while a swap is animating.
        @Override
        public void apanhou(ContextoDivino contexto, GolpeDivino golpe) {
            MotorTroca motor = se(contexto.jogadorId());
            if (motor != null && motor.animando()) {
                motor.apanhou(mundo(contexto.jogador()), TrocaServico.golpe(golpe));
            }
        }

        // A perfect defence opens a window for eligible players, marked by LutaII.deVerdade
        // against the attacker.
        @Override
        public void defesaPerfeita(ContextoDivino contexto, UUID atacante) {
            ServerPlayer jogador = contexto.jogador();
            if (vale(jogador)) {
                motor(jogador).abrirDeixa(mundo(jogador), LutaII.deVerdade(jogador, atacante));
            }
        }

        // The remnant is published only on side 1 and only while its percentage is above zero.
        // Example: 40 percent and clean gives 168.
        @Override
        public void visivel(ContextoDivino contexto, VisivelDados dados) {
            long agora = DivinoServico.agora();
            Resquicio res = Resquicio.de(contexto.jogadorId());
            // O resquício só aparece no patamar 1.
            if (res != null && PonteTroca.lado(contexto.jogador()) == 1) {
                int pct = res.pct(agora);
                if (pct > 0) {
                    dados.valor(VISIVEL_RESQUICIO, pct + (res.limpo ? 128 : 0));
                }
            }
            // Without a motor there is no swap to publish.
            MotorTroca motor = se(contexto.jogadorId());
            if (motor == null) {
                return;
            }
            // Sem troca viva, mostra a quebrada, se houver.
            Troca troca = motor.troca();
            Troca fonte = troca != null ? troca : motor.quebrada(agora);
            if (fonte != null) {
                dados.valor(VISIVEL_TROCA, visivelTroca(fonte, troca == null));
            }
        }
    };

    /** Índice do resquício em VisivelDados: o percentual, mais 128 quando limpo. */
    public static final int VISIVEL_RESQUICIO = 5;
    /** Estado da troca ativa ou quebrada (ver `visivelTroca`). */
    public static final int VISIVEL_TROCA = 6;

    /**
     * O que cabe no inteiro do valor visível: 1 quando sobe ou 2 quando desce, 4 = deixa, 8 = a troca já
     * quebrou, e os bits 4 e 5 trazem o degrau (0..3).
     */
    static int visivelTroca(Troca troca, boolean quebrada) {
        // Example: a descending swap with a window, not broken, at step 2 gives 2+4+0+32 = 38. The
        // step is clamped to 0..3, so a step of 7 is sent as 3, which is 48.
        return (troca.sobe() ? 1 : 2) + (troca.deixa() ? 4 : 0) + (quebrada ? 8 : 0)
                + (Math.max(0, Math.min(3, troca.degrau())) << 4);
    }

    /** O golpe no caminho de combate, nas palavras que a regra de deixa entende. */
    static TrocaRegras.Golpe golpe(GolpeDivino golpe) {
        // Finisher means tipo FINALIZACAO. Ultimate needs a non-empty ability that
        // ChampionsUltimateAttacks.isUltimate accepts.
        return new TrocaRegras.Golpe(golpe.pvp(), golpe.forte(), golpe.tipo() == TipoGolpe.FINALIZACAO,
                !golpe.habilidade().isEmpty() && ChampionsUltimateAttacks.isUltimate(golpe.habilidade()),
                golpe.limpo(), golpe.chefe(), golpe.daMecanica());
    }

    // --- o selo -----------------------------------------------------------------------------

    /** Completa o estado da troca dos lados divinos para quem tem a troca. */
    static final LadosDivinos.FonteTroca FONTE = (jogador, base) -> {
        // Players without eligibility get the base state back unchanged.
        if (!vale(jogador)) {
            return base;
        }
        long agora = DivinoServico.agora();
        MotorTroca motor = se(jogador.m_20148_());
        // The window length depends on the player's ping, and it is 0 when there is no motor.
        int deixaMs = motor == null ? 0 : (int) motor.deixaMs(mundo(jogador),
                PonteTroca.ping(jogador));
        return selo(base, motor, Resquicio.de(jogador.m_20148_()), deixaMs, agora,
                ConfigTroca.servidor());
    };

    /** Completa o estado base com o motor, o resquício e a config: bits, recarga, deixa, resquício e ki. */
    static EstadoTroca selo(EstadoTroca base, MotorTroca motor, Resquicio res, int deixaMs, long agora,
            ConfigTroca config) {
        // Bit 4 is recomputed: it is cleared from the base, then set when the swap config is off,
        // or when base.bit(1) holds and PvP is off.
        boolean cena = base.bit(1);
        int bits = base.bits() & ~4;
        if (!config.ativo || (cena && !config.pvpAtivo)) {
            bits |= 4;
        }
        // Bit 1 is set when there is no motor or no bonus time is left.
        if (motor == null || motor.bonusMs(agora) <= 0) {
            bits |= 1;
        }
        // 0x10 marks a clean remnant and 0x20 an animating swap.
        if (res != null && res.limpo) {
            bits |= 0x10;
        }
        if (motor != null && motor.animando()) {
            bits |= 0x20;
        }
        // The remaining cooldown is capped at Integer.MAX_VALUE before the cast. The total
        // cooldown is sent only while some of it remains.
        int faltaMs = motor == null ? 0 : (int) Math.min(Integer.MAX_VALUE, motor.recargaMs(agora));
        // Ki is scaled by 1000 and rounded, so 0.25 is sent as 250.
        return new EstadoTroca(base.lado(), base.degrau(), faltaMs,
                faltaMs > 0 ? (int) motor.recargaTotalMs() : 0,
                base.guardadoPct(), base.guardadoFaltaMs(), deixaMs, bits,
                res == null ? 0 : (int) res.restanteMs(agora), res == null ? 0 : res.totalMs(),
                (int) Math.round(1000.0 * config.ki(base.degrau())));
    }

    /** A troca para a Patamar2Portas. */
    static final Patamar2Portas.Troca PORTA = new Patamar2Portas.Troca() {
        @Override
        public String trocar(ServerPlayer jogador, String via, String forma) {
            // Returns "" on success, or the refusal id. Checks run in this order: JVM switch,
            // player state, then the via.
            if (ConfigTroca.desligadaNaJvm()) {
                return TrocaRecusa.DESLIGADA.id();
            }
            if (!agindo(jogador)) {
                return TrocaRecusa.FORA_DA_FORMA.id();
            }
            // DESCER goes through descer, which also cancels off side 2.
            TrocaVia v = TrocaVia.porId(via);
            if (v == TrocaVia.DESCER) {
                return descer(jogador, dados(jogador)) ? "" : TrocaRecusa.FORA_DA_FORMA.id();
            }
            // Qualquer outra via conta como API.
            if (v != TrocaVia.COMANDO && v != TrocaVia.CENA && v != TrocaVia.RADIAL) {
                v = TrocaVia.API;
            }
            TrocaRecusa recusa = motor(jogador).pedir(mundo(jogador), v, DivinoServico.agora(), false);
            return recusa == null ? "" : recusa.id();
        }

        @Override
        public String forcarLado(ServerPlayer jogador, int lado, boolean portal, String id) {
            // Checks run in order: JVM switch, player state or side 0, eligibility, then the
            // motor. A false from forcar is reported as TRAVA.
            if (ConfigTroca.desligadaNaJvm()) {
                return TrocaRecusa.DESLIGADA.id();
            }
            if (!agindo(jogador) || PonteTroca.lado(jogador) == 0) {
                return TrocaRecusa.FORA_DA_FORMA.id();
            }
            if (!vale(jogador)) {
                return TrocaRecusa.SEM_FORMA_II.id();
            }
            return motor(jogador).forcar(mundo(jogador), lado, portal) ? "" : TrocaRecusa.TRAVA.id();
        }

        @Override
        public String motivoSemTroca(ServerPlayer jogador) {
            // "" means a swap is possible now, or else the refusal id is returned.
            if (ConfigTroca.desligadaNaJvm()) {
                return TrocaRecusa.DESLIGADA.id();
            }
            if (!agindo(jogador)) {
                return TrocaRecusa.FORA_DA_FORMA.id();
            }
            // Without a motor a temporary one answers and is not stored, so a query does not add
            // to MOTORES.
            MotorTroca motor = se(jogador.m_20148_());
            if (motor == null) {
                motor = new MotorTroca();
            }
            TrocaRecusa recusa = motor.motivo(mundo(jogador), TrocaVia.API);
            return recusa == null ? "" : recusa.id();
        }

        @Override
        public long recargaMs(ServerPlayer jogador) {
            // 0 for a null player or when there is no motor.
            MotorTroca motor = jogador == null ? null : se(jogador.m_20148_());
            return motor == null ? 0 : motor.recargaMs(DivinoServico.agora());
        }

        @Override
        public String estadoJson(ServerPlayer jogador) {
            if (jogador == null) {
                return "";
            }
            long agora = DivinoServico.agora();
            // A negative guardadoHaMs means nothing is kept. Example: with guardadoMs 5000 and
            // 1200 ms kept, guardadoFaltaMs is 3800, floored at 0.
            long guardadoMs = LadosDivinos.guardadoHaMs(jogador);
            MotorTroca motor = se(jogador.m_20148_());
            Resquicio res = Resquicio.de(jogador.m_20148_());
            JsonObject o = new JsonObject();
            o.addProperty("lado", PonteTroca.lado(jogador));
            o.addProperty("degrau", PonteTroca.degrau(jogador));
            o.addProperty("temII", vale(jogador));
            o.addProperty("recargaMs", motor == null ? 0 : motor.recargaMs(agora));
            o.addProperty("trocando", motor != null && motor.animando());
            o.addProperty("guardado", guardadoMs >= 0);
            o.addProperty("guardadoFaltaMs", guardadoMs < 0 ? 0
                    : Math.max(0, ConfigTroca.servidor().guardadoMs - guardadoMs));
            o.addProperty("preco", LadosDivinos.precoAtivo(jogador));
            o.addProperty("precoMs", LadosDivinos.precoRestanteMs(jogador));
            o.addProperty("deixaMs", motor == null ? 0
                    : motor.deixaMs(mundo(jogador), PonteTroca.ping(jogador)));
            o.addProperty("bonusEmMs", motor == null ? 0 : motor.bonusMs(agora));
            o.addProperty("resquicioMs", res == null ? 0 : res.restanteMs(agora));
            o.addProperty("resquicioLimpo", res != null && res.limpo);
            // Reuses motivoSemTroca, so an empty motivo means a swap is available.
            o.addProperty("motivo", motivoSemTroca(jogador));
            return o.toString();
        }
    };

    /** Zera a recarga da troca do jogador e reenvia o painel. */
    static void zerarRecarga(ServerPlayer jogador) {
        // Only an existing motor is reset, and the panel is resent only then.
        MotorTroca motor = se(jogador.m_20148_());
        if (motor != null) {
            motor.zerarRecarga();
            PonteTroca.enviarPainel(jogador);
        }
    }
}
