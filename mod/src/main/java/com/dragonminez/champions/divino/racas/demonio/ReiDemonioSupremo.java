/*
 * Runs the supreme demon king ability: the owner places up to three seals, optionally paying life
 * for each, and three valid seals close a circle that grants damage bonuses, curses rivals,
 * changes the drain factor and enables the Fervor and third-eye actions. aoUsarDom routes a hold
 * to terciroOlho and any other action to selar. aoPasso checks the world key, expires seals and
 * runs a throttled vistoria. The damage hooks add modifiers, record rivals and crack seals. Any
 * seal change goes through recalcular, which rebuilds the circle. When the state is marked sujo,
 * publicar pushes a fresh view to the world port. All mutable data lives in EstadoSelos.
 */
package com.dragonminez.champions.divino.racas.demonio;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.MecanicaDivina;
import com.dragonminez.champions.divino.MotivoFim;
import com.dragonminez.champions.divino.PainelDados;
import com.dragonminez.champions.divino.PedidosDano;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.ResultadoDom;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.troca.TrocaLadoI;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * Mecânica do Rei Demônio Supremo: selos pagos com vida, círculo fechado por três selos,
 * maldição de rivais dentro do círculo, Fervor consagrado e terceiro olho.
 */
public final class ReiDemonioSupremo implements MecanicaDivina<EstadoSelos>, TrocaLadoI<EstadoSelos> {

    /**
     * Panel schema number reported by esquemaPainel; the slot indices written in painel are laid
     * out for this schema.
     */
    public static final int ESQUEMA = 1;

    /**
     * Keys looked up through divino.numero, with or without a pvp flag; each one has a default
     * entry in padroes.
     */
    static final String SELOS_MAX = "selosMax";
    static final String RAIO_SELO = "raioSelo";
    static final String DIST_MIN = "distanciaMinima";
    static final String LADO_MAX = "ladoMax";
    static final String ANGULO_MIN = "anguloMinGraus";
    static final String DESNIVEL_MAX = "desnivelMax";
    static final String ACIMA = "alturaAcima";
    static final String ABAIXO = "alturaAbaixo";
    static final String ALTURA_CHAO = "alturaChao";
    static final String FORMA = "territorioForma";
    static final String DURACAO = "duracaoSeloMs";
    static final String SELAR_RECARGA = "selarRecargaMs";
    static final String CUSTO = "custoSeloVidaMax";
    static final String PISO = "pisoVidaMax";
    static final String BONUS_KI_SELO = "bonusKiSelo";
    static final String BONUS_CIRCULO = "bonusCirculo";
    static final String DRENO_CIRCULO = "fatorDrenoCirculo";
    static final String MALDICAO = "maldicaoCura";
    static final String MALDICAO_MS = "maldicaoMs";
    static final String PENALIDADE_FORA = "penalidadeFora";
    static final String INTEGRIDADE = "integridadeSelo";
    static final String QUEBRA = "quebraAtiva";
    static final String QUEBRA_FORTE = "quebraGolpeForte";
    static final String RAIO_PISAR = "raioPisar";
    static final String PISAR_MS = "pisarMs";
    static final String OLHO_MULT = "olhoMult";
    static final String OLHO_ALVOS = "olhoAlvosMax";
    static final String OLHO_RECARGA = "olhoRecargaMs";
    static final String PUXAO = "puxaoForca";
    static final String FERVOR_FRACAO = "fervorFracao";
    static final String FERVOR_INTERVALO = "fervorIntervaloMs";
    static final String RIVAL_MS = "rivalJanelaMs";
    static final String RIVAIS_MAX = "rivaisMax";
    static final String VISTORIA_MS = "vistoriaMs";
    static final String OLHO_VAZIO = "olhoRecusaVazio";

    /**
     * Event codes sent through divino.evento; what the two integer arguments mean is set at each
     * call site, for example slot and live count for EV_SELO_POSTO.
     */
    public static final int EV_SELO_POSTO = 100;
    public static final int EV_CIRCULO_FECHOU = 101;
    public static final int EV_CIRCULO_ABRIU = 102;
    public static final int EV_SELO_QUEBROU = 103;
    public static final int EV_SELO_TRINCOU = 104;
    public static final int EV_OLHO = 105;
    public static final int EV_FERVOR = 106;
    public static final int EV_SELO_EXPIROU = 107;
    public static final int EV_VIDA_PAGA = 108;
    public static final int EV_SELOS_LIMPOS = 109;
    public static final int EV_CIRCULO_INVALIDO = 110;

    /**
     * Reasons carried as the first argument of EV_CIRCULO_ABRIU. recalcular passes its selado
     * argument: 0 after expiry, 1 after a crack, 2 when a live seal is replaced, 4 otherwise.
     * limpar passes ABRIU_OLHO or ABRIU_LIMPO.
     */
    public static final int ABRIU_EXPIROU = 0;
    public static final int ABRIU_QUEBROU = 1;
    public static final int ABRIU_SUBSTITUIDO = 2;
    public static final int ABRIU_OLHO = 3;
    public static final int ABRIU_LIMPO = 4;

    /**
     * Reasons passed to limpar and forwarded as the first argument of EV_SELOS_LIMPOS.
     */
    public static final int LIMPO_DESTRANSFORMOU = 0;
    public static final int LIMPO_MORREU = 1;
    public static final int LIMPO_SAIU = 2;
    public static final int LIMPO_MUNDO = 3;
    public static final int LIMPO_OLHO = 4;
    public static final int LIMPO_OUTRO = 5;

    /**
     * Built once at class load and returned by numerosPadrao to every instance.
     */
    private static final Map<String, DivinoConfig.Par> PADROES = padroes();

    /**
     * Resolves the world port for a context; it may return null or throw, and porta() absorbs
     * both.
     */
    private final Function<ContextoDivino, MundoDemonio> portas;

    /** Números padrão da mecânica. */
    private static Map<String, DivinoConfig.Par> padroes() {
        Map<String, DivinoConfig.Par> m = new LinkedHashMap<>();
        // Pairs hold two numbers, and igual puts the same value in both. QUEBRA and OLHO_VAZIO are
        // used as switches compared against 0.5, and FORMA is truncated to an int before reaching
        // GeometriaCirculo.fechar.
        m.put(SELOS_MAX, DivinoConfig.Par.igual(3.0));
        m.put(RAIO_SELO, new DivinoConfig.Par(4.0, 3.0));
        m.put(DIST_MIN, DivinoConfig.Par.igual(4.0));
        m.put(LADO_MAX, new DivinoConfig.Par(24.0, 16.0));
        m.put(ANGULO_MIN, DivinoConfig.Par.igual(20.0));
        m.put(DESNIVEL_MAX, new DivinoConfig.Par(10.0, 8.0));
        m.put(ACIMA, new DivinoConfig.Par(10.0, 8.0));
        m.put(ABAIXO, DivinoConfig.Par.igual(3.0));
        m.put(ALTURA_CHAO, DivinoConfig.Par.igual(5.0));
        m.put(FORMA, DivinoConfig.Par.igual(0.0));
        m.put(DURACAO, new DivinoConfig.Par(25000.0, 18000.0));
        m.put(SELAR_RECARGA, new DivinoConfig.Par(900.0, 1200.0));
        m.put(CUSTO, DivinoConfig.Par.igual(0.05));
        m.put(PISO, DivinoConfig.Par.igual(0.15));
        m.put(BONUS_KI_SELO, new DivinoConfig.Par(0.08, 0.04));
        m.put(BONUS_CIRCULO, new DivinoConfig.Par(0.15, 0.08));
        m.put(DRENO_CIRCULO, new DivinoConfig.Par(0.50, 0.75));
        m.put(MALDICAO, new DivinoConfig.Par(0.30, 0.15));
        m.put(MALDICAO_MS, new DivinoConfig.Par(3000.0, 2000.0));
        m.put(PENALIDADE_FORA, new DivinoConfig.Par(0.10, 0.06));
        m.put(INTEGRIDADE, new DivinoConfig.Par(3.0, 2.0));
        m.put(QUEBRA, new DivinoConfig.Par(0.0, 1.0));
        m.put(QUEBRA_FORTE, DivinoConfig.Par.igual(2.0));
        m.put(RAIO_PISAR, DivinoConfig.Par.igual(1.5));
        m.put(PISAR_MS, new DivinoConfig.Par(1500.0, 1000.0));
        m.put(OLHO_MULT, new DivinoConfig.Par(2.0, 1.0));
        m.put(OLHO_ALVOS, new DivinoConfig.Par(6.0, 3.0));
        m.put(OLHO_RECARGA, new DivinoConfig.Par(12000.0, 16000.0));
        m.put(PUXAO, new DivinoConfig.Par(1.2, 0.0));
        m.put(FERVOR_FRACAO, DivinoConfig.Par.igual(0.50));
        m.put(FERVOR_INTERVALO, DivinoConfig.Par.igual(1000.0));
        m.put(RIVAL_MS, DivinoConfig.Par.igual(8000.0));
        m.put(RIVAIS_MAX, DivinoConfig.Par.igual(4.0));
        m.put(VISTORIA_MS, DivinoConfig.Par.igual(250.0));
        m.put(OLHO_VAZIO, DivinoConfig.Par.igual(1.0));
        // Map.copyOf returns an unmodifiable copy, so callers of numerosPadrao cannot alter the
        // defaults.
        return Map.copyOf(m);
    }

    /**
     * {@code null} é aceito: nesse caso a mecânica usa {@link MundoDemonio#NENHUM}.
     */
    public ReiDemonioSupremo(Function<ContextoDivino, MundoDemonio> portas) {
        // A null function becomes one that always yields NENHUM, so porta() never has to test the
        // field.
        this.portas = portas != null ? portas : divino -> MundoDemonio.NENHUM;
    }

    @Override
    public RacaDivina raca() { return RacaDivina.DEMONIO; }

    @Override
    public int esquemaPainel() { return ESQUEMA; }

    @Override
    public Map<String, DivinoConfig.Par> numerosPadrao() { return PADROES; }

    @Override
    public EstadoSelos novoEstado(ContextoDivino divino) { return new EstadoSelos(); }

    /**
     * Every world access goes through here: an exception or a null result both fall back to
     * MundoDemonio.NENHUM, so no caller checks for a missing port.
     */
    MundoDemonio porta(ContextoDivino divino) {
        MundoDemonio porta;
        try {
            porta = portas.apply(divino);
        } catch (RuntimeException e) {
            porta = null;
        }
        return porta != null ? porta : MundoDemonio.NENHUM;
    }

    @Override
    public void aoTransformar(ContextoDivino divino, EstadoSelos estado) {
        // Recording the key on transform means the first conferirMundo sees a match and keeps any
        // seals instead of clearing them.
        estado.chaveMundo = porta(divino).chaveMundo();
    }

    @Override
    public void aoPasso(ContextoDivino divino, EstadoSelos estado, long passoMs) {
        MundoDemonio porta = porta(divino);
        long agora = divino.agoraMs();
        // The world key is compared at most every 500 ms; a change clears all seals through
        // conferirMundo.
        if (agora >= estado.proximoMundoMs) {
            estado.proximoMundoMs = agora + 500L;
            conferirMundo(divino, estado, porta);
        }
        // Passing 0 means that if expiry opens the circle, EV_CIRCULO_ABRIU reports ABRIU_EXPIROU.
        if (vencer(divino, estado, agora)) recalcular(divino, estado, porta, 0);

        // ── vistoria: selos, rivais, olho, penalidade e maldição ──────────────
        if (estado.temSelos()) {
            if (agora >= estado.proximaVistoriaMs) {
                // dt is the time since the last vistoria, clamped to 0..1000 ms, and it feeds the
                // trample timers. It is 0 right after a reset or a new seal. For example, last
                // 9000 and now 9300 gives 300, while a 5-second stall gives only 1000.
                long dt = estado.ultimaVistoriaMs <= 0L ? 0L
                        : Math.max(0L, Math.min(1_000L, agora - estado.ultimaVistoriaMs));
                estado.ultimaVistoriaMs = agora;
                // Whatever VISTORIA_MS says, vistorias are spaced at least 50 ms apart.
                estado.proximaVistoriaMs = agora + Math.max(50L, (long) divino.numero(VISTORIA_MS));
                vistoria(divino, estado, porta, dt);
            }
        } else {
            // Without seals the location flags are cleared, but with PRECO the life-affordability
            // flag is still refreshed on the vistoria cadence so the panel can show it.
            estado.olhoTemAlvo = false;
            estado.penalidade = false;
            estado.donoNoSelo = false;
            estado.donoDentro = false;
            estado.ultimaVistoriaMs = 0L;
            if (divino.item(ItemKit.PRECO) && agora >= estado.proximaVistoriaMs) {
                estado.proximaVistoriaMs = agora + Math.max(50L, (long) divino.numero(VISTORIA_MS));
                estado.vidaInsuficiente = !podePagar(divino, porta);
            }
        }
        // Without PRECO no life is charged, so the panel never shows insufficient life.
        if (!divino.item(ItemKit.PRECO)) {
            estado.vidaInsuficiente = false;
        }

        // Runs every step because suppression can change without any seal event.
        aplicarDreno(divino, estado);
        // View numbers are read with the pvp flag, so a change in pvp state since the last publish
        // forces a republish while seals are shown.
        if (estado.publicado && estado.pvpPublicado != divino.emPvp()) estado.sujo = true;
        if (estado.sujo) publicar(divino, estado, porta);
    }

    /**
     * Periodic inspection. It refreshes the owner and eye flags, drops stale rivals, curses rivals
     * standing inside the circle, and advances the trample timers that crack seals.
     */
    private void vistoria(ContextoDivino divino, EstadoSelos estado, MundoDemonio porta, long dt) {
        long agora = divino.agoraMs();
        GeometriaCirculo.Ponto dono = porta.posicaoDono();
        GeometriaCirculo.Circulo circulo = estado.circulo;
        estado.donoDentro = circulo != null && circulo.dentro(dono);
        estado.donoNoSelo = noSelo(divino, estado, dono, agora, divino.emPvp());
        estado.olhoTemAlvo = olhoTemAlvo(divino, estado, porta);
        estado.penalidade = divino.item(ItemKit.PRECO) && circulo != null && !estado.donoDentro;
        estado.vidaInsuficiente = divino.item(ItemKit.PRECO) && !podePagar(divino, porta);

        // A rival last touched more than RIVAL_MS ago (8000 by default) is removed before any
        // curse or trample check.
        long janela = (long) divino.numero(RIVAL_MS);
        boolean[] alguemPisando = new boolean[estado.vagas.length];
        boolean[] rivalPisando = new boolean[estado.vagas.length];
        Iterator<Map.Entry<UUID, EstadoSelos.Rival>> rivais = estado.rivais.entrySet().iterator();
        while (rivais.hasNext()) {
            var entrada = rivais.next();
            if (agora - entrada.getValue().ultimoMs > janela) {
                rivais.remove();
                continue;
            }
            MundoDemonio.Alvo alvo = porta.alvo(entrada.getKey());
            if (alvo == null || alvo.ponto() == null) {
                // Rival que o mundo não localiza deixa de ser acompanhado.
                rivais.remove();
                continue;
            }
            boolean pvp = alvo.jogador();
            // Curses apply only to rivals inside a closed circle and not while the owner is
            // suppressed.
            if (circulo != null && circulo.dentro(alvo.ponto()) && !divino.suprimido()) {
                amaldicoar(divino, entrada.getKey(), pvp);
            }
            // Trampling needs PRECO and QUEBRA at or above 0.5. The trample radius RAIO_PISAR is
            // separate from the RAIO_SELO used for the owner.
            if (!divino.item(ItemKit.PRECO) || divino.numero(QUEBRA, pvp) < 0.5) continue;
            double raio = divino.numero(RAIO_PISAR, pvp);
            for (int i = 0; i < estado.vagas.length; i++) {
                Selo selo = estado.vagas[i];
                if (selo != null && selo.vivo(agora)
                        && GeometriaCirculo.dentroSelo(selo.ponto, selo.noAr, alvo.ponto(),
                        raio, divino.numero(ACIMA), divino.numero(ABAIXO))) {
                    alguemPisando[i] = true;
                    // If any player is on a seal, that seal's timer uses the player value of
                    // PISAR_MS.
                    rivalPisando[i] |= pvp;
                }
            }
        }

        boolean mudouCirculo = false;
        // A seal's timer resets whenever nobody stands on it, so presence must be continuous. The
        // spend time is at least 100 ms. For example, with PISAR_MS 1500 and 250 ms vistorias, six
        // consecutive inspections remove one integrity point.
        for (int i = 0; i < estado.vagas.length; i++) {
            Selo selo = estado.vagas[i];
            if (selo == null) continue;
            if (!alguemPisando[i]) {
                selo.pisadoMs = 0L;
                continue;
            }
            selo.pisadoMs += dt;
            long gastoMs = Math.max(100L, (long) divino.numero(PISAR_MS, rivalPisando[i]));
            if (selo.pisadoMs < gastoMs) continue;
            selo.pisadoMs = 0L;
            // trincar returns true only when a seal's integrity reaches zero. One recalcular after
            // the loop then removes broken seals through vencer and rebuilds the circle with
            // reason 1.
            mudouCirculo |= trincar(divino, estado, selo, 1);
        }
        if (mudouCirculo) recalcular(divino, estado, porta, 1);
    }

    @Override
    public void contribuirCausado(ContextoDivino divino, EstadoSelos estado, GolpeDivino golpe,
                                  PedidosDano sacola) {
        // Hits produced by the mechanic itself are ignored, so they neither register rivals nor
        // stack bonuses.
        if (golpe.daMecanica()) return;
        // The target becomes a rival even when no seal exists, so a circle closed later can curse
        // it right away.
        rival(divino, estado, golpe.alvo(), golpe.pvp());
        if (!estado.temSelos()) return;
        GeometriaCirculo.Ponto atacante = porta(divino).posicaoDono();
        if (estado.circulo != null && estado.circulo.dentro(atacante)) {
            // The circle bonus and the ki-on-seal bonus are independent and both can be added to
            // the same hit.
            sacola.causado(divino.numero(BONUS_CIRCULO, golpe.pvp()), "circulo");
        }
        if (golpe.ki() && noSelo(divino, estado, atacante, divino.agoraMs(), golpe.pvp())) {
            sacola.causado(divino.numero(BONUS_KI_SELO, golpe.pvp()), "selo");
        }
    }

    @Override
    public void contribuirRecebido(ContextoDivino divino, EstadoSelos estado, GolpeDivino golpe,
                                   PedidosDano sacola) {
        if (golpe.daMecanica()) return;
        // The attacker is recorded as a rival before any early return.
        rival(divino, estado, golpe.atacante(), golpe.pvp());
        // The outside-territory penalty needs both a closed circle and PRECO.
        if (estado.circulo == null || !divino.item(ItemKit.PRECO)) return;
        // Fora do próprio círculo o dono recebe dano extra.
        if (estado.circulo.dentro(porta(divino).posicaoDono())) return;
        sacola.recebido(divino.numero(PENALIDADE_FORA, golpe.pvp()), "fora_do_territorio");
    }

    @Override
    public void aoApanhar(ContextoDivino divino, EstadoSelos estado, GolpeDivino golpe) {
        // A hit taken from an attacker standing on a live seal cracks that seal. If several seals
        // qualify, the one nearest by horizontal distance is chosen. This needs PRECO and the
        // QUEBRA switch.
        if (golpe.daMecanica() || golpe.atacante() == null || !estado.temSelos()) return;
        if (!divino.item(ItemKit.PRECO) || divino.numero(QUEBRA, golpe.pvp()) < 0.5) return;
        MundoDemonio porta = porta(divino);
        MundoDemonio.Alvo atacante = porta.alvo(golpe.atacante());
        if (atacante == null || atacante.ponto() == null) return;
        long agora = divino.agoraMs();
        Selo alvo = null;
        double melhor = Double.MAX_VALUE;
        for (Selo selo : estado.vagas) {
            if (selo == null || !selo.vivo(agora)) continue;
            if (!GeometriaCirculo.dentroSelo(selo.ponto, selo.noAr, atacante.ponto(),
                    divino.numero(RAIO_SELO, golpe.pvp()), divino.numero(ACIMA, golpe.pvp()),
                    divino.numero(ABAIXO, golpe.pvp()))) continue;
            double d = selo.ponto.distH(atacante.ponto());
            if (d < melhor) {
                melhor = d;
                alvo = selo;
            }
        }
        if (alvo == null) return;
        // A strong hit removes QUEBRA_FORTE points (at least 1), and any other hit removes 1. For
        // example, integrity 3 hit strong with QUEBRA_FORTE 2 leaves 1 and emits EV_SELO_TRINCOU.
        int dano = golpe.forte() ? Math.max(1, (int) divino.numero(QUEBRA_FORTE, golpe.pvp())) : 1;
        if (trincar(divino, estado, alvo, dano)) recalcular(divino, estado, porta, 1);
    }

    @Override
    public void aoAcertar(ContextoDivino divino, EstadoSelos estado, GolpeDivino golpe) {
        // Consagração: conta apenas acerto real de ki feito pelo próprio Supremo dentro
        // do seu círculo.
        if (golpe.daMecanica() || !golpe.ki() || !divino.item(ItemKit.GRACA)
                || estado.circulo == null || divino.suprimido()) return;
        MundoDemonio porta = porta(divino);
        if (!estado.circulo.dentro(porta.posicaoDono())) return;
        long agora = divino.agoraMs();
        // Hits closer together than FERVOR_INTERVALO (1000 ms by default) are not counted. The
        // first hit always counts because ultimoConsagradoMs starts at zero.
        if (estado.ultimoConsagradoMs > 0L
                && agora - estado.ultimoConsagradoMs < (long) divino.numero(FERVOR_INTERVALO)) return;
        estado.ultimoConsagradoMs = agora;
        // Timestamps older than the port's Fervor window, which is never below 1000 ms, are
        // dropped from the front of the deque before the new hit is appended.
        long janela = Math.max(1000L, porta.fervorJanelaMs());
        while (!estado.consagrados.isEmpty() && agora - estado.consagrados.peekFirst() >= janela) {
            estado.consagrados.removeFirst();
        }
        estado.consagrados.addLast(agora);
        // The target count is recomputed on every hit, so the panel's slot 10 follows the port's
        // current base count.
        estado.fervorPedidos = acertosConsagrados(porta.fervorAcertos(),
                divino.numero(FERVOR_FRACAO));
        if (estado.consagrados.size() < estado.fervorPedidos) return;
        // The count resets as soon as it reaches the target, even when the port refuses to light
        // Fervor.
        estado.consagrados.clear();
        if (porta.fervorPodeAcender() && porta.acenderFervor()) {
            divino.evento(EV_FERVOR, 0, 0);
        }
    }

    /**
     * Hits needed for Fervor. The base is raised to at least 2, and a non-finite fraction becomes
     * 0.5; otherwise it is clamped to 0.05..1. The product is rounded up after subtracting 1e-9 so
     * exact products stay put. For example, base 10 at 0.5 gives 5, base 7 gives ceil(3.5)=4, and
     * base 0 gives 2*0.5=1.
     */
    public static int acertosConsagrados(int acertosBase, double fracao) {
        double f = Double.isFinite(fracao) ? Math.max(0.05, Math.min(1.0, fracao)) : 0.5;
        return Math.max(1, (int) java.lang.Math.ceil(Math.max(2, acertosBase) * f - 1e-9));
    }

    @Override
    public ResultadoDom aoUsarDom(ContextoDivino divino, EstadoSelos estado, DomEntrada.Acao acao,
                                  int segurada) {
        MundoDemonio porta = porta(divino);
        // Checking the world first means an action never uses seals left from a previous world.
        conferirMundo(divino, estado, porta);
        // A hold opens the third eye only at kit level 2 or higher; every other action, and a hold
        // at lower levels, places a seal.
        if (acao == DomEntrada.Acao.SEGURAR && divino.nivelKit() >= 2) {
            return terceiroOlho(divino, estado, porta);
        }
        return selar(divino, estado, porta);
    }

    private ResultadoDom selar(ContextoDivino divino, EstadoSelos estado, MundoDemonio porta) {
        long agora = divino.agoraMs();
        GeometriaCirculo.Ponto dono = porta.posicaoDono();
        if (dono == null || !dono.finito()) return ResultadoDom.recusado("demon.mundo");
        // The ground is searched up to ALTURA_CHAO below the owner. A non-finite answer means no
        // ground was found, and the seal floats at the owner's own position.
        double chao = porta.chaoAbaixo(dono.x(), dono.y(), dono.z(),
                Math.max(0.0, divino.numero(ALTURA_CHAO)));
        boolean noAr = !Double.isFinite(chao);
        GeometriaCirculo.Ponto ponto = noAr ? dono : new GeometriaCirculo.Ponto(dono.x(), chao, dono.z());
        // The border check uses a margin of at least 2 blocks whatever RAIO_SELO is.
        if (!porta.dentroDaBorda(ponto.x(), ponto.z(),
                Math.max(2.0, Math.max(0.5, divino.numero(RAIO_SELO))))) {
            return ResultadoDom.recusado("demon.borda");
        }
        if (porta.protegido(ponto.x(), ponto.y(), ponto.z())) {
            return ResultadoDom.recusado("demon.protegido");
        }
        // Expired seals are removed first, so vagaPara can reuse their slots and the spacing check
        // ignores them.
        vencer(divino, estado, agora);
        int vaga = vagaPara(estado, maxSelos(divino), agora);
        double separacao = divino.numero(DIST_MIN);
        // The slot being replaced is skipped, so a new seal may sit close to the seal it replaces.
        for (int i = 0; i < estado.vagas.length; i++) {
            if (i == vaga) continue;
            Selo selo = estado.vagas[i];
            if (selo != null && selo.vivo(agora) && selo.ponto.distH(ponto) < separacao) {
                return ResultadoDom.recusado("demon.perto");
            }
        }
        // Every refusal check runs before pagarVida, so a refused placement costs no life. The
        // port may still refuse payment after podePagar passed.
        if (divino.item(ItemKit.PRECO)) {
            BigDecimal max = porta.vidaMax();
            BigDecimal atual = porta.vidaAtual();
            BigDecimal custo = custo(max, divino.numero(CUSTO));
            BigDecimal piso = piso(max, divino.numero(PISO));
            if (custo == null || piso == null || !podePagar(atual, custo, piso)) {
                return ResultadoDom.recusado("demon.vida");
            }
            if (!porta.pagarVida(custo, piso)) return ResultadoDom.recusado("demon.vida");
            // The event carries the cost fraction in thousandths: 0.05 is sent as 50.
            divino.evento(EV_VIDA_PAGA,
                    (int) Math.round(Math.max(0.0, divino.numero(CUSTO)) * 1000.0), 0);
        }
        boolean substituiu = estado.vagas[vaga] != null && estado.vagas[vaga].vivo(agora);
        long duracao = Math.max(1_000L, (long) divino.numero(DURACAO));
        estado.vagas[vaga] = new Selo(vaga, ponto, noAr, agora, agora + duracao,
                Math.max(1, (int) divino.numero(INTEGRIDADE)));
        // Resetting this makes the next vistoria use dt 0, so trampling time does not carry across
        // a new placement.
        estado.ultimaVistoriaMs = 0L;
        // Reason 2 marks that a live seal was replaced; 4 covers every other placement.
        recalcular(divino, estado, porta, substituiu ? 2 : 4);
        divino.evento(EV_SELO_POSTO, vaga, estado.vivos(agora));
        // O dono está sobre o selo que acabou de pôr.
        estado.donoNoSelo = true;
        estado.sujo = true;
        publicar(divino, estado, porta);
        return ResultadoDom.usado((long) divino.numero(SELAR_RECARGA));
    }

    private ResultadoDom terceiroOlho(ContextoDivino divino, EstadoSelos estado, MundoDemonio porta) {
        // The circle is rebuilt first so that expired seals cannot keep a stale circle usable.
        if (vencer(divino, estado, divino.agoraMs())) recalcular(divino, estado, porta, 0);
        GeometriaCirculo.Circulo circulo = estado.circulo;
        if (circulo == null) return ResultadoDom.recusado("demon.sem_circulo");
        GeometriaCirculo.Ponto centro = circulo.centro();
        List<MundoDemonio.Alvo> alvos = alvosNoCirculo(divino, porta, circulo);
        GeometriaCirculo.Ponto dono = porta.posicaoDono();
        GeometriaCirculo.Ponto origem = dono != null ? dono : centro;
        // If any target is a player, the player value of OLHO_ALVOS caps the number of targets.
        boolean pvp = false;
        for (MundoDemonio.Alvo a : alvos) pvp |= a.jogador();
        if (alvos.isEmpty() && divino.numero(OLHO_VAZIO) >= 0.5) {
            return ResultadoDom.recusado("demon.sem_alvo");
        }
        // Targets are sorted by squared 3D distance from the owner, or from the circle centre when
        // the owner position is unknown, so the cap keeps the nearest ones.
        alvos.sort(Comparator.comparingDouble(a -> distancia2(a.ponto(), origem)));
        int teto = Math.max(0, (int) divino.numero(OLHO_ALVOS, pvp));
        int ok = 0;

        // Tenta golpear todos em lote; se o lote não for aceito, golpeia um a um.
        List<ContextoDivino.AlvoGolpe> lista = new ArrayList<>();
        for (MundoDemonio.Alvo alvo : alvos) {
            if (lista.size() >= teto) break;
            lista.add(new ContextoDivino.AlvoGolpe(alvo.id(), divino.numero(OLHO_MULT, alvo.jogador())));
        }
        boolean coletivo = !lista.isEmpty() && divino.golpearLote(lista, TipoGolpe.KI,
                "terceiro_olho", 2.0 * circulo.raio() + 2.0);
        // The pull is applied whether the batch was accepted or not, and ok counts the targets
        // processed up to teto.
        for (MundoDemonio.Alvo alvo : alvos) {
            if (ok >= teto) break;
            if (!coletivo) {
                divino.golpear(alvo.id(), divino.numero(OLHO_MULT, alvo.jogador()), TipoGolpe.KI,
                        "terceiro_olho", 2.0 * circulo.raio() + 2.0);
            }
            double forca = divino.numero(PUXAO, alvo.jogador());
            if (forca > 0.0) porta.puxar(alvo.id(), centro, forca);
            ok++;
        }
        divino.evento(EV_OLHO, ok, 0);
        // Using the eye always consumes every seal and the circle, reported as LIMPO_OLHO and
        // ABRIU_OLHO.
        limpar(divino, estado, porta, LIMPO_OLHO);
        return ResultadoDom.usado((long) divino.numero(OLHO_RECARGA));
    }

    @Override
    public void aoTrocarMundo(ContextoDivino divino, EstadoSelos estado) {
        MundoDemonio porta = porta(divino);
        limpar(divino, estado, porta, LIMPO_MUNDO);
        // The new key is stored after clearing, so the next conferirMundo does not clear again.
        estado.chaveMundo = porta.chaveMundo();
    }

    @Override
    public boolean precoAtivo(ContextoDivino divino, EstadoSelos estado) {
        // The price is active only while a circle exists, PRECO is held and the owner stood
        // outside the circle at the last refresh.
        return divino.item(ItemKit.PRECO) && estado.penalidade;
    }

    @Override
    public void aoGuardar(ContextoDivino divino, EstadoSelos estado, double dreno) {
        // Clears seals, rivals, Fervor progress and this player's curses. If the recorded drain
        // factor is not neutral, it is set back to 1.0 on the context.
        limpar(divino, estado, porta(divino), LIMPO_OUTRO);
        estado.rivais.clear();
        estado.consagrados.clear();
        estado.fervorPedidos = 0;
        if (estado.drenoAplicado != 1.0) {
            estado.drenoAplicado = 1.0;
            divino.fatorDreno(1.0);
        }
        MaldicaoDemonio.soltarDe(divino.jogadorId());
    }

    @Override
    public boolean aoRestaurar(ContextoDivino divino, EstadoSelos estado, long forcaEm) {
        // Restoring keeps the current world key and zeroes the timers, so the next step checks the
        // world and inspects at once. drenoAplicado is assumed neutral, so the next aplicarDreno
        // re-sends any other factor.
        estado.chaveMundo = porta(divino).chaveMundo();
        estado.proximoMundoMs = 0L;
        estado.ultimaVistoriaMs = 0L;
        estado.proximaVistoriaMs = 0L;
        estado.drenoAplicado = 1.0;
        return true;
    }

    @Override
    public void aoDestransformar(ContextoDivino divino, EstadoSelos estado, MotivoFim motivo) {
        // A null reason counts as a plain destransform, and any reason not listed maps to
        // LIMPO_OUTRO.
        int como = switch (motivo != null ? motivo : MotivoFim.DESTRANSFORMOU) {
            case DESTRANSFORMOU -> LIMPO_DESTRANSFORMOU;
            case MORREU -> LIMPO_MORREU;
            case SAIU -> LIMPO_SAIU;
            default -> LIMPO_OUTRO;
        };
        limpar(divino, estado, porta(divino), como);
        estado.rivais.clear();
        estado.consagrados.clear();
        MaldicaoDemonio.soltarDe(divino.jogadorId());
    }

    @Override
    public void painel(ContextoDivino divino, EstadoSelos estado, PainelDados dados) {
        long agora = divino.agoraMs();
        int maxSelos = maxSelos(divino);
        boolean[] vivos = new boolean[3];
        int mascara = 0;
        // The maximum integrity shown starts at the configured value and is raised by any live
        // seal created with a larger maximum.
        int integridadeMax = Math.max(1, (int) divino.numero(INTEGRIDADE));
        boolean danificado = false;
        for (int i = 0; i < 3; i++) {
            Selo selo = estado.vagas[i];
            boolean vivo = selo != null && selo.vivo(agora);
            vivos[i] = vivo;
            dados.prazo(2 + i, vivo ? selo.fimMs : 0L);
            if (!vivo) continue;
            mascara |= (Math.min(15, selo.integridade) & 0xF) << (4 * i);
            integridadeMax = Math.max(integridadeMax, selo.integridadeMax);
            danificado |= selo.integridade < selo.integridadeMax;
        }
        int ativos = estado.vivos(agora);
        // The eye flag needs a circle, kit level 2 and a target, following olhoTemAlvo.
        boolean olho = estado.circulo != null && divino.nivelKit() >= 2 && estado.olhoTemAlvo;
        dados.valor(0, ativos)
                .bandeiras(1, vivos[0], vivos[1], vivos[2], estado.circulo != null,
                        estado.donoDentro, estado.donoNoSelo, estado.penalidade,
                        divino.passivaRacialAtiva(), olho,
                        ativos >= 3 && estado.circulo == null, estado.vidaInsuficiente, danificado);
        dados.valor(5, mascara)
                .valor(6, integridadeMax)
                .valor(7, divino.item(ItemKit.PRECO)
                        ? (int) Math.round(Math.max(0.0, divino.numero(CUSTO)) * 1000.0) : 0)
                .valor(8, estado.circulo != null ? 0 : estado.motivoAberto)
                .valor(9, estado.consagrados.size())
                .valor(10, estado.fervorPedidos)
                .valor(11, maxSelos);
    }

    /** Percentual aplicado sobre a vida máxima atual; arredonda para cima para não baratear truncando. */
    public static BigDecimal custo(BigDecimal vidaMaxAtual, double percentual) {
        // Returns null when maximum life is missing or not positive, or the percentage is not
        // finite. The percentage is clamped to 0..0.90. For example, 1234 at 0.05 is 61.7, charged
        // as 62.
        if (vidaMaxAtual == null || vidaMaxAtual.signum() <= 0 || !Double.isFinite(percentual)) return null;
        return vidaMaxAtual.multiply(BigDecimal.valueOf(Math.max(0.0, Math.min(0.90, percentual))))
                .setScale(0, RoundingMode.CEILING);
    }

    /** O piso também é percentual da vida máxima, limitado a 95% e nunca abaixo de 1. */
    public static BigDecimal piso(BigDecimal vidaMaxAtual, double percentual) {
        // With 1234 maximum life and 0.15, the floor is 185.1 rounded up to 186. A tiny maximum
        // life still gets a floor of 1.
        if (vidaMaxAtual == null || vidaMaxAtual.signum() <= 0 || !Double.isFinite(percentual)) return null;
        return vidaMaxAtual.multiply(BigDecimal.valueOf(Math.max(0.0, Math.min(0.95, percentual))))
                .setScale(0, RoundingMode.CEILING).max(BigDecimal.ONE);
    }

    public static boolean podePagar(BigDecimal vidaAtual, BigDecimal custo, BigDecimal piso) {
        if (vidaAtual == null || custo == null || piso == null) return false;
        // A zero cost needs only positive current life. Otherwise the life left after paying must
        // stay at or above the floor: 300 life, cost 62 and floor 186 leave 238, so the payment is
        // allowed.
        if (custo.signum() <= 0) return vidaAtual.signum() > 0;
        return vidaAtual.subtract(custo).compareTo(piso) >= 0;
    }

    private boolean podePagar(ContextoDivino divino, MundoDemonio porta) {
        // Same check using the port's current life values. Any null from custo or piso makes it
        // false.
        BigDecimal max = porta.vidaMax();
        return podePagar(porta.vidaAtual(), custo(max, divino.numero(CUSTO)),
                piso(max, divino.numero(PISO)));
    }

    /**
     * Picks the first empty or expired slot within the limit; when all are live, it takes the
     * oldest by creation time. For example, live seals created at 100, 50 and 200 give slot 1.
     * With maxSelos 1, slot 0 is always used and the newest seal replaces it.
     */
    public static int vagaPara(EstadoSelos estado, int maxSelos, long agora) {
        int limite = Math.max(1, Math.min(3, maxSelos));
        int mais = 0;
        long antigo = Long.MAX_VALUE;
        for (int i = 0; i < limite; i++) {
            Selo selo = estado.vagas[i];
            if (selo == null || !selo.vivo(agora)) return i;
            if (selo.criadoMs < antigo) {
                antigo = selo.criadoMs;
                mais = i;
            }
        }
        return mais;
    }

    private static int maxSelos(ContextoDivino divino) {
        // Clamps SELOS_MAX to 1..3; below 3, no circle can ever close.
        return Math.max(1, Math.min(3, (int) divino.numero(SELOS_MAX)));
    }

    /**
     * Removes every seal that is no longer alive and reports it as broken when its integrity is
     * zero, otherwise as expired. Returns whether anything was removed so callers know to
     * recalculate.
     */
    private static boolean vencer(ContextoDivino divino, EstadoSelos estado, long agora) {
        boolean trocou = false;
        for (int i = 0; i < estado.vagas.length; i++) {
            Selo selo = estado.vagas[i];
            if (selo == null || selo.vivo(agora)) continue;
            estado.vagas[i] = null;
            divino.evento(selo.integridade <= 0 ? EV_SELO_QUEBROU : EV_SELO_EXPIROU, i, 0);
            trocou = true;
            estado.sujo = true;
        }
        return trocou;
    }

    private static boolean trincar(ContextoDivino divino, EstadoSelos estado, Selo selo, int dano) {
        // Damage counts as at least 1 and integrity never drops below 0. A surviving seal emits
        // EV_SELO_TRINCOU and returns false; reaching zero returns true so the caller rebuilds the
        // circle.
        selo.integridade = Math.max(0, selo.integridade - Math.max(1, dano));
        estado.sujo = true;
        if (selo.integridade > 0) {
            divino.evento(EV_SELO_TRINCOU, selo.vaga, selo.integridade);
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the circle from the three live seals. selado is forwarded as the reason for
     * EV_CIRCULO_ABRIU and also decides whether an invalid circle is announced.
     */
    private void recalcular(ContextoDivino divino, EstadoSelos estado, MundoDemonio porta, int selado) {
        long agora = divino.agoraMs();
        vencer(divino, estado, agora);
        GeometriaCirculo.Circulo anterior = estado.circulo;
        GeometriaCirculo.Circulo atual = null;
        // The reason stays 6 when fewer than three seals are alive or maxSelos is below 3. 6 is
        // also the value limpar stores, and it never produces EV_CIRCULO_INVALIDO.
        int motivo = 6;
        if (maxSelos(divino) >= 3 && estado.vivos(agora) == 3) {
            boolean noAr = false;
            // One floating seal marks the whole closing attempt as in the air.
            for (Selo selo : estado.vagas) noAr |= selo.noAr;
            GeometriaCirculo.Limites limites = new GeometriaCirculo.Limites(
                    divino.numero(DIST_MIN), divino.numero(LADO_MAX),
                    divino.numero(ANGULO_MIN), divino.numero(DESNIVEL_MAX));
            GeometriaCirculo.Fecho fecho = GeometriaCirculo.fechar(
                    estado.vagas[0].ponto, estado.vagas[1].ponto, estado.vagas[2].ponto,
                    noAr, limites, divino.numero(ACIMA), divino.numero(ABAIXO),
                    (int) divino.numero(FORMA));
            motivo = fecho.motivo();
            if (fecho.fechou()) {
                GeometriaCirculo.Ponto centro = fecho.circulo().centro();
                // A shape that closed is still rejected when its centre falls in a protected area,
                // with reason 5.
                if (porta.protegido(centro.x(), centro.y(), centro.z())) {
                    // Centro em área protegida.
                    motivo = 5;
                } else {
                    atual = fecho.circulo();
                }
            }
        }
        estado.circulo = atual;
        estado.motivoAberto = atual != null ? 0 : motivo;
        if (anterior == null && atual != null) {
            divino.evento(EV_CIRCULO_FECHOU, 0, 0);
        } else if (anterior != null && atual == null) {
            divino.evento(EV_CIRCULO_ABRIU, selado, 0);
        }
        // Avisa círculo inválido só quando havia círculo ou a mudança veio de uma ação nos selos.
        if (atual == null && motivo != 6
                && motivo != 0 && (anterior != null || selado != 0)) {
            divino.evento(EV_CIRCULO_INVALIDO, motivo, 0);
        }
        // Only a change of the circle reference marks the state for republishing; the flags below
        // are refreshed every time.
        if (anterior != atual) estado.sujo = true;
        GeometriaCirculo.Ponto dono = porta.posicaoDono();
        estado.donoDentro = atual != null && atual.dentro(dono);
        estado.olhoTemAlvo = olhoTemAlvo(divino, estado, porta);
        estado.penalidade = divino.item(ItemKit.PRECO) && atual != null && !estado.donoDentro;
        aplicarDreno(divino, estado);
    }

    /**
     * Dentro do próprio círculo, e sem supressão, o dreno usa o fator do círculo; fora dele é neutro.
     */
    private static void aplicarDreno(ContextoDivino divino, EstadoSelos estado) {
        // The circle's drain factor applies only while the owner stands inside their own circle
        // and is not suppressed. A non-finite factor falls back to 1.0.
        double alvo = estado.circulo != null && estado.donoDentro && !divino.suprimido()
                ? divino.numero(DRENO_CIRCULO) : 1.0;
        if (!Double.isFinite(alvo)) alvo = 1.0;
        // The factor is pushed only when it differs from the last one applied, so calling this
        // every step adds no repeated updates.
        if (java.lang.Math.abs(alvo - estado.drenoAplicado) <= 1.0e-9) return;
        estado.drenoAplicado = alvo;
        divino.fatorDreno(alvo);
    }

    /**
     * True when the point lies within RAIO_SELO and the above and below heights of any live seal.
     * A null point is never on a seal.
     */
    private boolean noSelo(ContextoDivino divino, EstadoSelos estado, GeometriaCirculo.Ponto ponto,
                           long agora, boolean pvp) {
        if (ponto == null) return false;
        for (Selo selo : estado.vagas) {
            if (selo != null && selo.vivo(agora) && GeometriaCirculo.dentroSelo(selo.ponto,
                    selo.noAr, ponto, divino.numero(RAIO_SELO, pvp),
                    divino.numero(ACIMA, pvp), divino.numero(ABAIXO, pvp))) return true;
        }
        return false;
    }

    /**
     * Null ids and the owner's own id are ignored. Removing and putting back the entry refreshes
     * its timestamp, and the player flag, once true, stays true. The eviction loop then drops
     * whichever key the map's iterator yields first until the size is within RIVAIS_MAX, which is
     * at least 1.
     */
    private static void rival(ContextoDivino divino, EstadoSelos estado, UUID alvo, boolean pvp) {
        if (alvo == null || alvo.equals(divino.jogadorId())) return;
        EstadoSelos.Rival rival = estado.rivais.remove(alvo);
        if (rival == null) rival = new EstadoSelos.Rival(divino.agoraMs(), pvp);
        rival.ultimoMs = divino.agoraMs();
        rival.jogador |= pvp;
        estado.rivais.put(alvo, rival);
        int max = Math.max(1, (int) divino.numero(RIVAIS_MAX));
        while (estado.rivais.size() > max) {
            Iterator<UUID> iterator = estado.rivais.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
    }

    private static void amaldicoar(ContextoDivino divino, UUID alvo, boolean pvp) {
        long agora = divino.agoraMs();
        // The curse runs from now to now plus MALDICAO_MS, with negative durations treated as 0,
        // and its strength is the MALDICAO value for the target's kind.
        MaldicaoDemonio.marcar(alvo, divino.jogadorId(), agora,
                agora + Math.max(0L, (long) divino.numero(MALDICAO_MS, pvp)),
                divino.numero(MALDICAO, pvp));
    }

    /**
     * Captures whether anything existed before wiping seals, circle, flags and Fervor progress.
     * Drain is recomputed, which turns it neutral because the circle is gone. Events fire only for
     * what actually existed.
     */
    private void limpar(ContextoDivino divino, EstadoSelos estado, MundoDemonio porta, int motivo) {
        boolean havia = estado.temSelos() || estado.circulo != null;
        boolean circulo = estado.circulo != null;
        Arrays.fill(estado.vagas, null);
        estado.circulo = null;
        estado.motivoAberto = 6;
        estado.olhoTemAlvo = false;
        estado.penalidade = false;
        estado.donoNoSelo = false;
        estado.donoDentro = false;
        estado.consagrados.clear();
        aplicarDreno(divino, estado);
        if (circulo) divino.evento(EV_CIRCULO_ABRIU, motivo == LIMPO_OLHO ? ABRIU_OLHO : ABRIU_LIMPO, 0);
        if (havia) divino.evento(EV_SELOS_LIMPOS, motivo, 0);
        // Republica também quando a última vista publicada ainda mostrava selos.
        if (havia || estado.publicado) {
            estado.sujo = true;
            publicar(divino, estado, porta);
        }
    }

    /** Limpa os selos quando o mundo do dono muda; sem chave de mundo, nada é descartado. */
    private void conferirMundo(ContextoDivino divino, EstadoSelos estado, MundoDemonio porta) {
        String chave = porta.chaveMundo();
        // The first non-null key seen is simply adopted; only a later, different key clears the
        // seals.
        if (chave == null) return;
        if (estado.chaveMundo == null) {
            estado.chaveMundo = chave;
            return;
        }
        if (estado.chaveMundo.equals(chave)) return;
        limpar(divino, estado, porta, LIMPO_MUNDO);
        estado.chaveMundo = chave;
    }

    private void publicar(ContextoDivino divino, EstadoSelos estado, MundoDemonio porta) {
        // The dirty flag is cleared first, so a failing publish is not retried every step.
        estado.sujo = false;
        long agora = divino.agoraMs();
        boolean pvp = divino.emPvp();
        List<MundoDemonio.SeloVisto> seloVistos = new ArrayList<>(3);
        for (Selo selo : estado.vagas) {
            if (selo != null && selo.vivo(agora)) {
                seloVistos.add(new MundoDemonio.SeloVisto(selo.vaga,
                        selo.ponto.x(), selo.ponto.y(), selo.ponto.z(), selo.noAr,
                        selo.fimMs, selo.integridade, selo.integridadeMax));
            }
        }
        // The serial increases on every publish, so each view can be told apart from the previous
        // one.
        estado.serial++;
        MundoDemonio.Vista vista = new MundoDemonio.Vista(estado.serial,
                List.copyOf(seloVistos), estado.circulo,
                estado.circulo != null ? 0 : estado.motivoAberto,
                divino.numero(RAIO_SELO, pvp), divino.numero(ACIMA, pvp),
                divino.numero(ABAIXO, pvp), divino.numero(DIST_MIN, pvp),
                divino.numero(LADO_MAX, pvp));
        // The view is stored and publicado is set before the port call, so visivel and the pvp
        // check in aoPasso follow the latest state even when the port throws.
        estado.publicado = !seloVistos.isEmpty();
        estado.pvpPublicado = pvp;
        estado.vista = vista;
        try {
            porta.publicar(vista);
        } catch (RuntimeException ignorada) {
            // Falha ao publicar não interrompe a mecânica.
        }
    }

    @Override
    public void visivel(ContextoDivino divino, EstadoSelos estado, VisivelDados dados) {
        // The stored view is shared with VistaVisivel; no new view is built here.
        VistaVisivel.preencher(estado.vista, dados);
    }

    /**
     * Squared 3D distance, enough for ordering. A null point counts as infinitely far, so it sorts
     * last.
     */
    private static double distancia2(GeometriaCirculo.Ponto a, GeometriaCirculo.Ponto b) {
        if (a == null || b == null) return Double.MAX_VALUE;
        double dx = a.x() - b.x();
        double dy = a.y() - b.y();
        double dz = a.z() - b.z();
        return dx * dx + dy * dy + dz * dz;
    }

    private static List<MundoDemonio.Alvo> alvosNoCirculo(ContextoDivino divino, MundoDemonio porta,
                                                         GeometriaCirculo.Circulo circulo) {
        // The vertical span of the search is the circle's above and below heights plus the
        // absolute values of a and b times the radius. The horizontal radius gets one block of
        // margin, and at most 32 results are requested.
        double acima = circulo.acima() + circulo.abaixo() + Math.abs(circulo.a()) * circulo.raio()
                + Math.abs(circulo.b()) * circulo.raio();
        List<MundoDemonio.Alvo> lista = new ArrayList<>();
        for (MundoDemonio.Alvo alvo : porta.alvosPerto(circulo.centro(), circulo.raio() + 1.0,
                acima, 32)) {
            // Null entries, null ids and the owner are skipped. Only targets that circulo.dentro
            // accepts are kept.
            if (alvo == null || alvo.id() == null || alvo.id().equals(divino.jogadorId())) continue;
            if (circulo.dentro(alvo.ponto())) lista.add(alvo);
        }
        return lista;
    }

    private static boolean olhoTemAlvo(ContextoDivino divino, EstadoSelos estado, MundoDemonio porta) {
        if (estado.circulo == null || divino.nivelKit() < 2) return false;
        // When OLHO_VAZIO is below 0.5 the eye is usable without targets, so the world query is
        // skipped entirely.
        return divino.numero(OLHO_VAZIO) < 0.5
                || !alvosNoCirculo(divino, porta, estado.circulo).isEmpty();
    }
}
