/*
 * Runs a mechanic in which strong and finishing hits landed on the ground open scar segments. The
 * scars are kept in EstadoCicatrizes and mirrored as zones through ContextoDivino. Hits in
 * aoAcertar, the stomp and missed-finisher requests drained in aoPasso, and aplicarBonusDeixa all
 * go through abrir, which evicts the oldest scar once the cap is reached. aoPasso expires scars
 * and timers, and at most every CONFERIR_MS it calls conferir, which rebuilds who stands on each
 * scar and marks newcomers heavy for reacaoExtra. The non-hold dom lifts everyone on one scar and
 * the hold dom strikes everyone on all scars; both close scars through fechar, while panel,
 * visible and measure methods only read the state.
 */
package com.dragonminez.champions.divino.racas2.grays;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.LadoGolpe;
import com.dragonminez.champions.divino.PainelDados;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.ResultadoDom;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.patamar2.MecanicaDivinaII;
import com.dragonminez.champions.divino.racas2.comum.Contagens;
import com.dragonminez.champions.divino.racas2.comum.CorrenteII;
import com.dragonminez.champions.divino.racas2.comum.MedidasII;
import com.dragonminez.champions.divino.racas2.comum.PonteII;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * GRAYS - Força Absoluta. Golpes fortes e finalizações no chão abrem uma
 * "cicatriz" no chão; quem entra nela fica PESADO por um tempo.
 *
 * <p><b>Dom</b> ergue quem está sobre a cicatriz mais próxima e a fecha;
 * <b>Dom-segurar</b> (terremoto) golpeia todos sobre as cicatrizes e fecha todas.
 * <b>Graça</b> provoca os inimigos em volta ao abrir uma cicatriz (fora do PvP).
 * <b>Preço</b>: a finalização que erra abre uma cicatriz de vazio e desacelera o portador.
 *
 * <p>EstadoAlto = pelo menos {@code estadoAlto.cicatrizes} cicatrizes vivas.
 */
public final class ForcaAbsoluta
        implements MecanicaDivinaII<EstadoCicatrizes>, CorrenteII<EstadoCicatrizes>, MedidasII<EstadoCicatrizes> {

    /**
     * Config keys read through divino.numero; their defaults are in PADROES below.
     */
    public static final String R_MAX = "recurso.max";
    public static final String R_BLOCOS = "recurso.blocos";
    public static final String R_DURACAO = "recurso.duracaoS";
    public static final String R_PESADO = "recurso.pesadoS";
    public static final String R_LARGURA = "recurso.largura";
    public static final String R_INTERVALO = "recurso.intervaloS";
    public static final String D_RECARGA = "dom.recargaS";
    public static final String D_SO_TRANCO = "dom.soTranco";
    public static final String D_IMPULSO = "dom.impulso";
    public static final String D_ALCANCE = "dom.alcance";
    public static final String S_MULT = "domSegurar.mult";
    public static final String S_RECARGA = "domSegurar.recargaS";
    public static final String G_RAIO = "graca.raio";
    public static final String G_DURACAO = "graca.duracaoS";
    public static final String P_VELOCIDADE = "preco.velocidade";
    public static final String P_DURACAO = "preco.duracaoS";
    public static final String P_VAZIO = "preco.golpeVazio";
    public static final String A_CICATRIZES = "estadoAlto.cicatrizes";
    public static final String K_LEQUE = "golpes.leque";
    public static final String K_PISADA = "golpes.pisadaBlocos";
    public static final String Q_ERGUER = "proezas.erguer";
    public static final String Q_TRAVESSIAS = "proezas.travessiasChefe";
    public static final String Q_TERREMOTO = "proezas.terremotoCicatrizes";

    /**
     * Codes passed to divino.evento: ABRIU carries the live count and a DE_* source, ERGUER
     * carries launched and dropped counts, TERREMOTO carries scars and targets, ATRAVESSOU carries
     * the heavy count, and PROVOCOU and VAZIO carry zeros.
     */
    public static final int EV_ABRIU = 100;
    public static final int EV_ERGUER = 101;
    public static final int EV_TERREMOTO = 102;
    public static final int EV_ATRAVESSOU = 103;
    public static final int EV_PROVOCOU = 104;
    public static final int EV_VAZIO = 105;

    /** Janela após o terremoto em que o visível marca o estado forte. */
    static final long FORTE_MS = 1500L;

    /**
     * Source tags passed as the third argument of EV_ABRIU, so each opened scar reports whether it
     * came from a finisher, the widened punch, a stomp, a missed finisher or the deixa bonus.
     */
    public static final int DE_FINAL = 0;
    public static final int DE_LEQUE = 1;
    public static final int DE_PISADA = 2;
    public static final int DE_VAZIO = 3;
    public static final int DE_DEIXA = 4;

    /**
     * Feat ids handed to PonteII.proeza: three launched by one lift, the same boss crossing five
     * times, and an earthquake over enough scars that hits a boss.
     */
    public static final String PROEZA_A = "erguer_tres";
    public static final String PROEZA_B = "chefe_cinco_cicatrizes";
    public static final String PROEZA_C = "terremoto_chefe";

    /**
     * CONFERIR_MS throttles conferir inside aoPasso, and FOLGA is added to a scar's radius in
     * every distance test, so a body within radius plus 0.4 still counts as standing on it.
     */
    static final long CONFERIR_MS = 100L;
    static final double FOLGA = 0.4;

    /**
     * Default numbers, each key followed by two values; besides the constants above there are four
     * pvpAtivo switches, with graca off in both columns.
     */
    private static final Map<String, DivinoConfig.Par> PADROES = PonteII.padroes(
            R_MAX, 3, 3,
            R_BLOCOS, 6, 6,
            R_DURACAO, 12, 12,
            R_PESADO, 2, 2,
            R_LARGURA, 1.0, 1.0,
            R_INTERVALO, 0.5, 0.5,
            D_RECARGA, 8, 8,
            D_SO_TRANCO, 0, 1,
            D_IMPULSO, 2.5, 1,
            D_ALCANCE, 12, 12,
            S_MULT, 0.5, 0.25,
            S_RECARGA, 14, 14,
            G_RAIO, 12, 0,
            G_DURACAO, 5, 0,
            P_VELOCIDADE, -0.15, -0.15,
            P_DURACAO, 3, 3,
            P_VAZIO, 1, 1,
            A_CICATRIZES, 3, 3,
            K_LEQUE, 1.6, 1.6,
            K_PISADA, 3, 3,
            Q_ERGUER, 3, 3,
            Q_TRAVESSIAS, 5, 5,
            Q_TERREMOTO, 3, 3,
            "dom.pvpAtivo", 1, 1,
            "domSegurar.pvpAtivo", 1, 1,
            "graca.pvpAtivo", 0, 0,
            "preco.pvpAtivo", 1, 1);

    @Override
    public RacaDivina raca() {
        return RacaDivina.GRAYS;
    }

    @Override
    public int esquemaPainel() {
        return 2;
    }

    @Override
    public Map<String, DivinoConfig.Par> numerosPadrao() {
        return PADROES;
    }

    @Override
    public List<String> proezas() {
        return List.of(PROEZA_A, PROEZA_B, PROEZA_C);
    }

    @Override
    public List<String> golpesExclusivos() {
        return List.of("punho_que_racha", "pisada");
    }

    @Override
    public String propriedade() {
        return "tranco";
    }

    /**
     * Degree comes from lapidacao clamped to 0..3, so a lapidacao of 5 stores 3 and a negative one
     * stores 0; aoRestaurar repeats the same clamp.
     */
    @Override
    public EstadoCicatrizes novoEstado(ContextoDivino divino) {
        EstadoCicatrizes estado = new EstadoCicatrizes();
        estado.degrau = Math.max(0, Math.min(3, divino.lapidacao()));
        return estado;
    }

    /** Teto de cicatrizes vivas, no mínimo 1. */
    int max(ContextoDivino divino) {
        // The int cast truncates, so a configured 2.9 gives 2 and 0 or a negative value still
        // allows one scar.
        return Math.max(1, (int) divino.numero(R_MAX));
    }

    /**
     * Tenta abrir uma cicatriz de {@code origem} a {@code mirada}. Se o orquestrador
     * aceitar, fecha as mais velhas acima do teto, registra a nova com prazo
     * limitado, conta e avisa. Devolve false se a zona foi negada.
     */
    boolean abrir(ContextoDivino divino, EstadoCicatrizes estado, ContextoDivino.Posicao origem,
            ContextoDivino.Posicao mirada, double larguraPedida, int tipoEvento) {
        // A null origin is refused before seq is bumped; after this point every call consumes an
        // id, even one whose zone is denied.
        if (origem == null) {
            return false;
        }
        // The duration is converted from seconds, so the default 12 becomes 12000 ms.
        long agora = divino.agoraMs();
        long duracao = (long) (divino.numero(R_DURACAO) * 1000.0);
        String id = "cic" + (++estado.seq);
        // A non-empty result from abrirZona is a refusal, so nothing local changes when the zone
        // is denied.
        if (!divino.abrirZona(new GanchosII.ZonaPedido(origem, mirada, larguraPedida,
                duracao, "cicatriz", id)).isEmpty()) {
            return false;
        }
        // Evicts from the front, which holds the oldest scar, until there is room; with the cap at
        // 3 and three live scars, the oldest zone is closed and dropped from emCimaPor before the
        // new one is added, keeping the count at 3.
        while (estado.cicatrizes.size() >= max(divino)) {
            EstadoCicatrizes.Cicatriz velha = estado.cicatrizes.remove(0);
            divino.fecharZona(velha.id());
            estado.emCimaPor.remove(velha.id());
        }
        // The local record caps the radius at 12 and its expiry at 18 s after now, and it is
        // appended at the back so index 0 stays the oldest.
        estado.cicatrizes.add(new EstadoCicatrizes.Cicatriz(id, origem, mirada,
                Math.min(12.0, larguraPedida), agora + Math.min(duracao, 18000L)));
        estado.ultimaCicatriz = agora;
        estado.contagens.somar("cicatriz");
        divino.evento(EV_ABRIU, estado.cicatrizes.size(), tipoEvento);
        // Zeroing the next-check time makes the following aoPasso run conferir at once, so whoever
        // already stands on the new scar is found without waiting for the throttle.
        estado.proximaConferencia = 0L;
        return true;
    }

    /**
     * O segmento da cicatriz: de {@code pes} na direção da mirada achatada no plano
     * horizontal, com o comprimento pedido. {@code null} se faltar posição ou se a
     * mirada não tiver direção no plano.
     */
    static ContextoDivino.Posicao[] linha(ContextoDivino.Posicao pes, ContextoDivino.Posicao mira,
            double comprimento) {
        // Returns a two-point array {start, tip}, and callers treat null as "no scar".
        if (pes == null || mira == null) {
            return null;
        }
        // The aim point is dropped to the feet's height, so the scar runs flat even when the
        // target stands higher or lower.
        ContextoDivino.Posicao chao = new ContextoDivino.Posicao(mira.x(), pes.y(), mira.z());
        // A horizontal gap under 0.001 gives no usable direction, which is the case when the
        // target stands straight above or below.
        if (Math.hypot(chao.x() - pes.x(), chao.z() - pes.z()) < 1.0e-3) {
            return null;
        }
        double dx = chao.x() - pes.x();
        double dz = chao.z() - pes.z();
        double t = Math.hypot(dx, dz);
        // Normalises the flat direction and scales it: feet (0,64,0), aim (3,70,4) and length 6
        // give a horizontal distance of 5 and a tip at (3.6,64,4.8).
        ContextoDivino.Posicao ponta = new ContextoDivino.Posicao(pes.x() + dx / t * comprimento,
                pes.y(), pes.z() + dz / t * comprimento);
        return new ContextoDivino.Posicao[] {pes, ponta};
    }

    @Override
    public void aoAcertar(ContextoDivino divino, EstadoCicatrizes estado, GolpeDivino golpe) {
        // Hits produced by the mechanic itself are ignored, so the earthquake's own strikes never
        // open new scars.
        if (golpe.daMecanica()) {
            return;
        }
        long agora = divino.agoraMs();
        estado.ultimoAlvo = golpe.alvo();
        // Landing a hit on a heavy target consumes its heavy mark and counts it.
        if (estado.pesadoAte.remove(golpe.alvo()) != null) {
            estado.contagens.somar("pesado_acerto");
        }
        if (golpe.tipo() == TipoGolpe.FINALIZACAO) {
            estado.contagens.somar("final");
        }
        boolean finalizacao = golpe.tipo() == TipoGolpe.FINALIZACAO;
        // Only FINALIZACAO or FORTE hits open a scar, and only while the carrier is on the ground.
        if ((finalizacao || golpe.tipo() == TipoGolpe.FORTE) && divino.movimento().noChao()) {
            // Intervalo mínimo entre duas cicatrizes.
            if (agora - estado.ultimaCicatriz
                    < (long) (divino.numero(R_INTERVALO) * 1000.0)) {
                return;
            }
            ContextoDivino.Posicao[] segmento = linha(divino.posicao(),
                    divino.posicaoDe(golpe.alvo()), divino.numero(R_BLOCOS));
            if (segmento == null) {
                return;
            }
            // The punch window is consumed here whether or not the scar opens, and with it the
            // width becomes 1.0 × 1.6 = 1.6 under the defaults.
            boolean comLeque = agora < estado.lequeAte;
            estado.lequeAte = 0L;
            double largura = divino.numero(R_LARGURA) * (comLeque ? divino.numero(K_LEQUE) : 1.0);
            // The taunt is only attempted when a scar was actually opened.
            if (abrir(divino, estado, segmento[0], segmento[1], largura,
                    comLeque ? DE_LEQUE : DE_FINAL)) {
                provocar(divino, estado, golpe.pvp());
            }
        }
    }

    /** Graça (fora do PvP): provoca os inimigos no raio e grava o prazo da provocação. */
    void provocar(ContextoDivino divino, EstadoCicatrizes estado, boolean pvp) {
        // Skips when the hit or the context is PvP, or when the GRACA item is off.
        if (pvp || divino.emPvp() || !PonteII.ligada(divino, ItemKit.GRACA, "graca", false)) {
            return;
        }
        // A radius or duration of zero or less disables the taunt.
        double raio = divino.numero(G_RAIO, false);
        long duracao = (long) (divino.numero(G_DURACAO, false) * 1000.0);
        if (raio <= 0.0 || duracao <= 0L) {
            return;
        }
        // As with zones, an empty result means the taunt was accepted; the local window is capped
        // at 5 s and is what aoApanhar and the panel read.
        if (divino.provocar(raio, duracao).isEmpty()) {
            estado.provocadoAte = divino.agoraMs() + Math.min(duracao, 5000L);
            estado.contagens.somar("provocou");
            divino.evento(EV_PROVOCOU, 0, 0);
            PonteII.graca(divino, "gravidade_da_vontade", null);
        }
    }

    @Override
    public void aoPasso(ContextoDivino divino, EstadoCicatrizes estado, long decorridoMs) {
        long agora = divino.agoraMs();

        // Golpe no vazio marcado por aoFinalErrou.
        if (estado.vazioPendente) {
            estado.vazioPendente = false;
            golpeVazio(divino, estado);
        }
        // Pisada: cicatriz curta na direção do alvo, terminando além dele.
        if (estado.pisadaPendente != null) {
            UUID alvoPisada = estado.pisadaPendente;
            estado.pisadaPendente = null;
            ContextoDivino.Posicao pe = divino.posicaoDe(alvoPisada);
            ContextoDivino.Posicao eu = divino.posicao();
            // The length is the true distance to the target plus half the stomp length, so with
            // the default 3 the tip lands 1.5 past the target; distancia2 is squared, hence the
            // square root.
            ContextoDivino.Posicao[] segmento = linha(eu, pe,
                    Math.sqrt(eu != null && pe != null ? eu.distancia2(pe) : 0.0)
                            + divino.numero(K_PISADA) / 2.0);
            if (segmento != null) {
                // The scar's start is taken from PonteII.passo using the tip, the player's
                // position and the stomp length, and the scar runs from there to the tip.
                ContextoDivino.Posicao ponta = PonteII.passo(segmento[1], segmento[0],
                        divino.numero(K_PISADA));
                abrir(divino, estado, ponta, segmento[1], divino.numero(R_LARGURA), DE_PISADA);
            }
        }
        // Expira cicatrizes, "pesado até" e o golpe no vazio.
        estado.cicatrizes.removeIf(cicatriz -> {
            if (agora >= cicatriz.ate()) {
                estado.emCimaPor.remove(cicatriz.id());
                return true;
            }
            return false;
        });
        // Clears heavy marks whose time has passed, so reacaoExtra and the heavy count only see
        // live ones.
        estado.pesadoAte.values().removeIf(v -> v <= agora);
        // When the price window ends, aplicarVelocidade sees the window closed and restores speed
        // to 1.0.
        if (estado.vazioAte > 0L && agora >= estado.vazioAte) {
            estado.vazioAte = 0L;
            aplicarVelocidade(divino, estado);
        }

        // Time off any scar is counted only while scars exist and the carrier is not on one; it
        // feeds the fora_da_cicatriz_s measure.
        if (!estado.cicatrizes.isEmpty() && !estado.tranco) {
            estado.foraMs += Math.max(0L, decorridoMs);
        }
        // Throttle: with a 100 ms gap, steps that arrive sooner return before conferir.
        if (agora < estado.proximaConferencia) {
            return;
        }
        estado.proximaConferencia = agora + CONFERIR_MS;
        conferir(divino, estado, agora);
    }

    /**
     * Conferência em lote: quem está sobre cada cicatriz e se o próprio portador
     * está sobre alguma (tranco). Quem acabou de entrar numa cicatriz fica pesado
     * por {@code recurso.pesadoS}.
     */
    void conferir(ContextoDivino divino, EstadoCicatrizes estado, long agora) {
        // emCimaPor and jogadores are rebuilt from scratch on each call, so ids of targets that
        // stepped off disappear.
        Set<UUID> agregado = new HashSet<>();
        estado.emCimaPor.clear();
        estado.jogadores.clear();
        ContextoDivino.Posicao eu = divino.posicao();
        boolean tranco = false;
        for (EstadoCicatrizes.Cicatriz zona : estado.cicatrizes) {
            // The carrier is on a scar (tranco) when its distance to any segment is within radius
            // plus FOLGA.
            if (eu != null && PonteII.distanciaAoSegmento(eu, zona.a(), zona.b())
                    <= zona.raio() + FOLGA) {
                tranco = true;
            }
            // Nearby opponents are queried around the scar's centre with a radius of half-length
            // plus radius plus 1, and the exact segment test below then filters them.
            List<ContextoDivino.AlvoVisto> perto = divino.oponentesPerto(zona.centro(),
                    zona.meioComprimento() + zona.raio() + 1.0, 8);
            List<UUID> em = new ArrayList<>(perto.size());
            for (ContextoDivino.AlvoVisto visto : perto) {
                // Entries without a position cannot be tested and are skipped.
                if (visto.posicao() == null) {
                    continue;
                }
                if (PonteII.distanciaAoSegmento(visto.posicao(), zona.a(), zona.b())
                        <= zona.raio() + FOLGA) {
                    em.add(visto.id());
                    if (visto.jogador()) {
                        estado.jogadores.add(visto.id());
                    }
                }
            }
            estado.emCimaPor.put(zona.id(), em);
            agregado.addAll(em);
        }
        estado.tranco = tranco;
        // Só quem não estava em cima na conferência anterior conta como travessia.
        int acertos = 0;
        long pesadoMs = (long) (divino.numero(R_PESADO) * 1000.0);
        // Only ids that were not on a scar at the previous check count as crossings, so standing
        // still on a scar does not refresh the heavy mark every 100 ms.
        for (UUID id : agregado) {
            if (estado.emCima.contains(id)) {
                continue;
            }
            estado.pesadoAte.put(id, agora + pesadoMs);
            acertos++;
            estado.contagens.somar("atravessou");
            // The per-boss counter fires the feat only when it equals the target exactly; with the
            // default 5 the fifth crossing awards it and later crossings do not.
            if (PonteII.chefe(divino, id)
                    && estado.travessiasChefe.merge(id, 1, Integer::sum)
                    == (int) divino.numero(Q_TRAVESSIAS)) {
                PonteII.proeza(divino, PROEZA_B, id);
            }
        }
        // The aggregate becomes the baseline for the next check's newcomer test.
        estado.emCima = agregado;
        if (acertos > 0) {
            divino.evento(EV_ATRAVESSOU, estado.pesadoAte.size(), 0);
        }
    }

    @Override
    public ResultadoDom aoUsarDom(ContextoDivino divino, EstadoCicatrizes estado, DomEntrada.Acao acao, int donsAtuais) {
        // A hold goes to the earthquake before the dom switch is checked, because the earthquake
        // checks its own domSegurar switch.
        if (acao == DomEntrada.Acao.SEGURAR) {
            return terremoto(divino, estado);
        }
        if (!PonteII.ligada(divino, ItemKit.DOM, "dom")) {
            return ResultadoDom.recusado("desligado");
        }
        ContextoDivino.Posicao mao = divino.posicao();
        EstadoCicatrizes.Cicatriz zona = null;
        // Starts from the reach (default 12), so only scars whose segment lies within it can be
        // picked, and <= lets a later scar win a tie.
        double menor = divino.numero(D_ALCANCE);
        for (EstadoCicatrizes.Cicatriz candidata : estado.cicatrizes) {
            // A null position counts every scar as distance 0, so the last scar in the list is
            // picked.
            double dist = mao == null ? 0.0 : PonteII.distanciaAoSegmento(mao, candidata.a(), candidata.b());
            if (dist <= menor) {
                menor = dist;
                zona = candidata;
            }
        }
        if (zona == null) {
            return ResultadoDom.recusado("p2.grays.sem_cicatriz");
        }
        // Refreshes occupancy right away instead of trusting the throttled data from aoPasso.
        conferir(divino, estado, divino.agoraMs());
        List<UUID> ids = estado.emCimaPor.getOrDefault(zona.id(), List.of());
        int lancados = 0;
        int caidos = 0;
        long agora = divino.agoraMs();
        for (UUID id : ids) {
            ContextoDivino.Posicao alvoPos = divino.posicaoDe(id);
            boolean jogadorAlvo = estado.jogadores.contains(id);
            // Chefes não são lançados; jogadores só se dom.soTranco estiver desligado.
            boolean lancavel = !PonteII.chefe(divino, id)
                    && (!jogadorAlvo || !(divino.numero(D_SO_TRANCO, true) > 0.5));
            // Impulso a partir de um ponto abaixo do alvo.
            boolean voou = lancavel && alvoPos != null && divino.impulso(id,
                    new ContextoDivino.Posicao(alvoPos.x(), alvoPos.y() - 3.0, alvoPos.z()),
                    Math.abs(divino.numero(D_IMPULSO, jogadorAlvo)));
            if (voou) {
                lancados++;
            } else {
                estado.pesadoAte.put(id, agora + (long) (divino.numero(R_PESADO) * 1000.0));
                caidos++;
            }
        }
        fechar(divino, estado, zona);
        estado.contagens.somar("erguer");
        estado.contagens.somar("erguer_lancou", lancados);
        divino.evento(EV_ERGUER, lancados, caidos);
        // With the default 3, the lift feat needs at least three launches and is credited to the
        // first occupant id.
        if (lancados >= (int) divino.numero(Q_ERGUER)) {
            PonteII.proeza(divino, PROEZA_A, ids.isEmpty() ? null : ids.get(0));
        }
        // The cooldown is returned in milliseconds, so the default 8 s gives 8000.
        return ResultadoDom.usado((long) (divino.numero(D_RECARGA) * 1000.0));
    }

    /** Dom-segurar: golpeia todos sobre as cicatrizes e fecha todas. */
    private ResultadoDom terremoto(ContextoDivino divino, EstadoCicatrizes estado) {
        // The earthquake needs kit level 2 or higher; the refusal is checked before the switch and
        // before the scar count.
        if (divino.nivelKit() < 2) {
            return ResultadoDom.recusado("maestria");
        }
        if (!PonteII.ligada(divino, ItemKit.DOM, "domSegurar")) {
            return ResultadoDom.recusado("desligado");
        }
        if (estado.cicatrizes.isEmpty()) {
            return ResultadoDom.recusado("p2.grays.sem_cicatriz");
        }
        // Occupancy is refreshed first, and the scar count is taken before the scars are closed,
        // since that count is what the feat and the event use.
        conferir(divino, estado, divino.agoraMs());
        int zonas = estado.cicatrizes.size();
        // Um alvo pode estar em duas cicatrizes; deduplica preservando a ordem.
        LinkedHashSet<UUID> alvos = new LinkedHashSet<>();
        for (EstadoCicatrizes.Cicatriz zona : estado.cicatrizes) {
            alvos.addAll(estado.emCimaPor.getOrDefault(zona.id(), List.of()));
        }
        List<ContextoDivino.AlvoGolpe> lote =
                new ArrayList<>(alvos.size());
        // Becomes true if any target is a boss.
        boolean protagonista = false;
        for (UUID id : alvos) {
            boolean jogadorAlvo = estado.jogadores.contains(id);
            lote.add(new ContextoDivino.AlvoGolpe(id, divino.numero(S_MULT, jogadorAlvo)));
            protagonista |= PonteII.chefe(divino, id);
        }
        // Golpe em lote; golpe a golpe se o lote não for aceito.
        if (!lote.isEmpty()
                && !divino.golpearLote(lote, TipoGolpe.STRIKE, "terremoto",
                divino.numero(D_ALCANCE) + 6.0)) {
            for (ContextoDivino.AlvoGolpe unico : lote) {
                divino.golpear(unico.alvo(), unico.mult(), TipoGolpe.STRIKE, "terremoto",
                        divino.numero(D_ALCANCE) + 6.0);
            }
        }
        // Iterates over a copy because fechar removes each scar from the list being walked.
        for (EstadoCicatrizes.Cicatriz zona : new ArrayList<>(estado.cicatrizes)) {
            fechar(divino, estado, zona);
        }
        estado.contagens.somar("terremoto");
        // Opens the 1.5 s window that visivel reports as the strong state.
        estado.forteAte = divino.agoraMs() + FORTE_MS;
        // With the default 3, three or more scars count; the boss feat also needs a boss among the
        // targets and goes to the first target in set order.
        if (zonas >= (int) divino.numero(Q_TERREMOTO)) {
            estado.contagens.somar("terremoto_tres");
            if (protagonista) {
                PonteII.proeza(divino, PROEZA_C, alvos.iterator().next());
            }
        }
        divino.evento(EV_TERREMOTO, zonas, lote.size());
        return ResultadoDom.usado((long) (divino.numero(S_RECARGA) * 1000.0));
    }

    /** Fecha uma zona dos registros locais e do servidor. */
    private void fechar(ContextoDivino divino, EstadoCicatrizes estado, EstadoCicatrizes.Cicatriz zona) {
        // Removes the scar from the local list, its occupant list and the server zones.
        estado.cicatrizes.remove(zona);
        estado.emCimaPor.remove(zona.id());
        divino.fecharZona(zona.id());
    }

    @Override
    public void aoApanhar(ContextoDivino divino, EstadoCicatrizes estado, GolpeDivino golpe) {
        // Mechanic hits and hits without an attacker are ignored.
        if (golpe.daMecanica() || golpe.atacante() == null) {
            return;
        }
        if (golpe.forte()) {
            estado.contagens.somar("golpe_forte_recebido");
        }
        // Provocado (fora do PvP): quem bate de frente fica pesado.
        if (!golpe.pvp() && divino.agoraMs() < estado.provocadoAte
                && golpe.lado() == LadoGolpe.FRENTE) {
            estado.pesadoAte.put(golpe.atacante(),
                    divino.agoraMs() + (long) (divino.numero(R_PESADO) * 1000.0));
        }
    }

    // =========================================================================
    // GOLPE NO VAZIO (Preço)
    // =========================================================================

    /**
     * Abre uma cicatriz na própria posição e desacelera o portador por
     * {@code preco.duracaoS}, se o Preço estiver ligado.
     */
    void golpeVazio(ContextoDivino divino, EstadoCicatrizes estado) {
        // Needs both the PRECO item switch and preco.golpeVazio at 0.5 or more.
        if (!PonteII.ligada(divino, ItemKit.PRECO, "preco")) {
            return;
        }
        if (divino.numero(P_VAZIO) < 0.5) {
            return;
        }
        // The scar is a point scar (no second end) at the carrier's feet, 1.2 times the configured
        // width.
        abrir(divino, estado, divino.posicao(), null, divino.numero(R_LARGURA) * 1.2, DE_VAZIO);
        // vazioAte must be set before aplicarVelocidade, which reads it to decide the factor.
        estado.vazioAte = divino.agoraMs() + (long) (divino.numero(P_DURACAO) * 1000.0);
        aplicarVelocidade(divino, estado);
        estado.contagens.somar("golpe_vazio");
        divino.evento(EV_VAZIO, 0, 0);
        divino.aviso("message.dragonminez.divino.p2.grays.golpe_vazio");
        PonteII.preco(divino, "golpe_vazio");
    }

    /** Aplica o fator de velocidade do Preço, só quando ele muda. */
    void aplicarVelocidade(ContextoDivino divino, EstadoCicatrizes estado) {
        // The factor is clamped to 0.5..1.0, so the default -0.15 gives 0.85 during the window and
        // 1.0 otherwise.
        double alvo = divino.agoraMs() < estado.vazioAte
                ? Math.max(0.5, Math.min(1.0, 1.0 + divino.numero(P_VELOCIDADE))) : 1.0;
        // NaN compares unequal to everything, so after a reset to NaN the next call always pushes
        // the factor.
        if (alvo != estado.velocidadeAplicada) {
            divino.fatorVelocidade(alvo);
            estado.velocidadeAplicada = alvo;
        }
    }

    @Override
    public void aoTrocarMundo(ContextoDivino divino, EstadoCicatrizes estado) {
        // Clears the local scar records and occupancy, while heavy marks and timers stay.
        estado.cicatrizes.clear();
        estado.emCimaPor.clear();
        estado.emCima.clear();
    }

    // =========================================================================
    // REAÇÕES
    // =========================================================================

    @Override
    public int reacaoExtra(EstadoCicatrizes estado, UUID atacante, LadoGolpe lado, boolean pvp, long agora) {
        // Adds up to 2: one while the carrier is on a scar, one while the attacker's heavy mark
        // has not expired.
        Long pesadoAte = atacante == null ? null : estado.pesadoAte.get(atacante);
        boolean pesado = pesadoAte != null && agora < pesadoAte;
        return (estado.tranco ? 1 : 0)
                + (pesado ? 1 : 0);
    }

    @Override
    public void aoGolpeExclusivo(EstadoCicatrizes estado, String golpe, UUID alvo, boolean ctrl, double dano, long agora) {
        if ("punho_que_racha".equals(golpe)) {
            // Opens a 500 ms window that the next scar-opening hit in aoAcertar uses for the wider
            // scar.
            estado.lequeAte = agora + 500L;
        } else if ("pisada".equals(golpe) && alvo != null) {
            // Only the latest stomp target is kept until the next aoPasso turns it into a scar.
            estado.pisadaPendente = alvo;
        }
    }

    @Override
    public void aoFinalErrou(EstadoCicatrizes estado, boolean alcanceVanilla, long agora) {
        // Only a miss at vanilla reach queues the price, and it is resolved in the next aoPasso.
        if (alcanceVanilla) {
            estado.vazioPendente = true;
        }
    }

    // =========================================================================
    // VISUAL
    // =========================================================================

    @Override
    public void painel(ContextoDivino divino, EstadoCicatrizes estado, PainelDados dados) {
        long agora = divino.agoraMs();
        // Panel slots: 0 live scars, 1 cap, 2 degree, 3..6 the timers of the first four scars
        // oldest first (0 when absent), 7 the price timer, 8 flags, 9 the heavy count and 10 the
        // taunt timer.
        dados.valor(0, estado.cicatrizes.size())
                .valor(1, max(divino))
                .valor(2, estado.degrau);
        for (int i = 0; i < 4; i++) {
            dados.prazo(3 + i, i < estado.cicatrizes.size()
                    ? PonteII.prazo(estado.cicatrizes.get(i).ate()) : 0L);
        }
        dados.prazo(7, agora < estado.vazioAte ? PonteII.prazo(estado.vazioAte) : 0L)
                .bandeiras(8, estado.tranco, estadoAlto(divino, estado),
                        agora < estado.provocadoAte)
                .valor(9, estado.pesadoAte.size())
                .prazo(10, agora < estado.provocadoAte ? PonteII.prazo(estado.provocadoAte) : 0L);
    }

    @Override
    public void visivel(ContextoDivino divino, EstadoCicatrizes estado, VisivelDados dados) {
        long agora = divino.agoraMs();
        dados.valor(0, estado.cicatrizes.size())
                .valor(1, max(divino))
                .bandeiras(2, estadoAlto(divino, estado), agora < estado.forteAte,
                        agora < estado.vazioAte)
                .bandeiras(3, estado.tranco, agora < estado.provocadoAte)
                .valor(7, estado.degrau);
        // Até 4 zonas: ponto quando não há segunda ponta, senão linha.
        int indice = 1;
        for (EstadoCicatrizes.Cicatriz zona : estado.cicatrizes) {
            if (indice > 4) {
                break;
            }
            ContextoDivino.Posicao a = zona.a();
            ContextoDivino.Posicao b = zona.b();
            // Scars opened without an aim point (price and deixa) are drawn as a point mark, the
            // rest as a line.
            if (b == null) {
                dados.marca(new VisivelDados.Marca(1, indice++, a.x(), a.y(), a.z(),
                        (float) zona.raio(), zona.ate(), 0, 0, 0, null));
            } else {
                dados.marca(VisivelDados.linha(indice++, a.x(), a.y(), a.z(), b.x(), b.y(), b.z(),
                        (float) zona.raio(), zona.ate(), 0, 0, 0, false));
            }
        }
    }

    // =========================================================================
    // P2 — leitura
    // =========================================================================

    @Override
    public int recursoII(EstadoCicatrizes estado) {
        // A null state reads as zero scars.
        return estado == null ? 0 : estado.cicatrizes.size();
    }

    @Override
    public boolean estadoAlto(ContextoDivino divino, EstadoCicatrizes estado) {
        // With the defaults, cap 3 and threshold 3, the high state means the cap is full.
        return estado.cicatrizes.size() >= (int) divino.numero(A_CICATRIZES);
    }

    @Override
    public void aplicarBonusDeixa(ContextoDivino divino, EstadoCicatrizes estado, boolean mirando, boolean pvp) {
        // Does nothing when lapidacao is zero or less, or when the high state is already reached.
        if (divino.lapidacao() <= 0 || estadoAlto(divino, estado)) {
            return;
        }
        // Abre uma cicatriz no alvo à frente, senão no último acertado, senão na
        // própria posição.
        ContextoDivino.Posicao alvo = null;
        // When not aiming, the scar goes straight to the carrier's own position.
        if (mirando) {
            // A seen target with no position is looked up by id; without any target in front, the
            // last hit target is used.
            ContextoDivino.AlvoVisto mirado = divino.alvoNaFrente(24.0, 30.0);
            if (mirado != null) {
                alvo = mirado.posicao() != null ? mirado.posicao() : divino.posicaoDe(mirado.id());
            } else if (estado.ultimoAlvo != null) {
                alvo = divino.posicaoDe(estado.ultimoAlvo);
            }
        }
        if (alvo == null) {
            alvo = divino.posicao();
        }
        // Like the price scar this is a point scar at 1.2 times the width, so abrir's eviction
        // still applies.
        abrir(divino, estado, alvo, null, divino.numero(R_LARGURA) * 1.2, DE_DEIXA);
    }

    // =========================================================================
    // PREÇO
    // =========================================================================

    @Override
    public boolean precoAtivo(ContextoDivino divino, EstadoCicatrizes estado) {
        return divino.agoraMs() < estado.vazioAte;
    }

    @Override
    public long precoRestanteMs(ContextoDivino divino, EstadoCicatrizes estado) {
        // Clamped at zero, so an expired or never-set window reports 0.
        long resto = estado.vazioAte - divino.agoraMs();
        return resto > 0L ? resto : 0L;
    }

    @Override
    public void aoGuardar(ContextoDivino divino, EstadoCicatrizes estado, double postura) {
        // Clears scars, occupancy, heavy marks, the carrier flag and pending requests; the price,
        // taunt and strong timers keep running.
        estado.cicatrizes.clear();
        estado.emCimaPor.clear();
        estado.emCima.clear();
        estado.pesadoAte.clear();
        estado.tranco = false;
        estado.lequeAte = 0L;
        estado.pisadaPendente = null;
        estado.vazioPendente = false;
        // Reset to NaN so the next aplicarVelocidade pushes the factor whatever its value.
        estado.velocidadeAplicada = Double.NaN;
    }

    // =========================================================================
    // RESTAURAÇÃO
    // =========================================================================

    @Override
    public boolean aoRestaurar(ContextoDivino divino, EstadoCicatrizes estado, long decorridoMs) {
        // Re-derives the degree and forces the speed factor to be pushed again for the current
        // price window.
        estado.degrau = Math.max(0, Math.min(3, divino.lapidacao()));
        estado.velocidadeAplicada = Double.NaN;
        aplicarVelocidade(divino, estado);
        return true;
    }

    // =========================================================================
    // MEDIDAS
    // =========================================================================

    @Override
    public List<String> valores() {
        return List.of("cicatrizes", "em_cima", "pesados",
                "fora_da_cicatriz_s");
    }

    @Override
    public List<String> eventos() {
        return List.of("cicatriz", "atravessou", "pesado_acerto",
                "erguer", "erguer_lancou", "terremoto",
                "terremoto_tres", "golpe_vazio", "provocou",
                "final", "golpe_forte_recebido");
    }

    @Override
    public double valor(EstadoCicatrizes estado, String nome) {
        // A null name falls through to the default and reads as NaN, as does any unknown name.
        return switch (nome == null ? "" : nome) {
            case "cicatrizes" -> estado.cicatrizes.size();
            // Reports the carrier-on-scar flag as 1 or 0.
            case "em_cima" -> estado.tranco ? 1 : 0;
            case "pesados" -> estado.pesadoAte.size();
            // Stored in milliseconds and reported in seconds, so 2500 ms reads as 2.5.
            case "fora_da_cicatriz_s" -> estado.foraMs / 1000.0;
            default -> Double.NaN;
        };
    }

    @Override
    public Contagens contagens(EstadoCicatrizes estado) {
        return estado.contagens;
    }

}
