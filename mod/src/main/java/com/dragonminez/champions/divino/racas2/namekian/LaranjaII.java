/*
 * Runs the LARANJA form, whose resource is the list of live duplos kept in a per-player Estado
 * along with a coro counter, a lock deadline and per-target hit counts. The engine drives it
 * through hooks: aoUsarDom splits on a tap via PortaLaranja.aoLado and folds the duplos into coro
 * on a hold, aoPasso expires duplos and ends the lock, aoAcertar feeds duplo hits into the graca
 * and spends coro on other hits, and contribuirCausado turns coro into extra damage. Every form
 * event except EV_PROEZA goes through ev, which bumps the Contagens suffixes listed by medidas
 * before forwarding to api.evento. Tunable numbers are read through api.numero using the keys
 * below, with PADROES as their defaults.
 */
package com.dragonminez.champions.divino.racas2.namekian;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.MotivoFim;
import com.dragonminez.champions.divino.PainelDados;
import com.dragonminez.champions.divino.PedidosDano;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.ResultadoDom;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.patamar2.MecanicaDivinaII;
import com.dragonminez.champions.divino.racas2.comum.Contagens;
import com.dragonminez.champions.divino.racas2.comum.CorrenteII;
import com.dragonminez.champions.divino.racas2.comum.MedidasII;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Mecanica da forma {@link FormaII#LARANJA}: o recurso sao os <b>duplos</b> vivos ao lado do
 * jogador. O DOM em toque divide o corpo em ate dois duplos (um de cada lado, ver
 * {@link PortaLaranja}); segurando, recolhe os duplos no <b>coro</b>, que reforca os proximos
 * golpes.
 *
 * <p>A graca ({@code eco_do_corpo}) devolve um duplo quando os duplos acertam o mesmo alvo vezes
 * bastantes; o preco ({@code corpo_partido}) trava a divisao por um tempo quando o ultimo duplo
 * cai por golpe do alvo. Proezas contadas: {@code tres_contra_um} (derrotar com dois duplos
 * vivos), {@code coro_cheio} (coro no teto) e {@code nenhum_caiu} (duplos que expiram sem cair).
 */
public final class LaranjaII implements
        MecanicaDivinaII<LaranjaII.Estado>, CorrenteII<LaranjaII.Estado>, MedidasII<LaranjaII.Estado> {

    /**
     * raca() returns this form's race, and painel and visivel read recursoMax from it.
     */
    public static final FormaII FORMA = FormaII.LARANJA;

    // -- motivos de recusa ---------------------------------------------------
    public static final String R_PVP = "p2a_pvp";
    public static final String R_CHEIO = "cheio";
    public static final String R_PARTIDO = "p2a_corpo_partido";
    public static final String R_SEM_DUPLOS = "p2a_sem_duplos";

    /** Identidades da graca e do preco repassadas a ponte. */
    public static final String GRACA = "eco_do_corpo";
    public static final String PRECO = "corpo_partido";

    /** Proezas contadas. */
    public static final String PROEZA_A = "tres_contra_um";
    public static final String PROEZA_B = "coro_cheio";
    public static final String PROEZA_C = "nenhum_caiu";

    /** Golpes exclusivos da forma. */
    public static final String GOLPE_PINCA = "pinca_dupla";
    public static final String GOLPE_BRACO = "braco_estendido";
    /** Propriedade da forma: o corpo junto (com duplos vivos). */
    public static final String PROPRIEDADE = "corpo_junto";
    public static final List<String> GOLPES = List.of(GOLPE_PINCA, GOLPE_BRACO);

    /** Indices do painel. */
    public static final int P_BITS = 3;
    public static final int P_PARTIDO_ATE = 4;
    public static final int P_CORO = 5;
    public static final int P_DUPLO_ATE = 6;
    /** Indices do visivel. */
    public static final int V_CORO = 3;
    public static final int V_DEGRAU = 7;

    // -- eventos -------------------------------------------------------------
    /** Duplos invocados (valor: quantos). */
    public static final int EV_DIVIDIR = 100;
    /** Um duplo caiu (valor: restantes). */
    public static final int EV_CAIU = 101;
    /** Um duplo expirou (valor: restantes). */
    public static final int EV_EXPIROU = 102;
    /** Coro formado (valor: coro). */
    public static final int EV_CORO = 110;
    public static final int EV_CORO_GASTO = 111;
    public static final int EV_ECO = 120;
    public static final int EV_PARTIDO = 130;
    public static final int EV_PARTIDO_FIM = 131;
    public static final int EV_PROEZA = 140;

    // -- tunaveis ------------------------------------------------------------
    static final String LADO = "recurso.ladoBlocos";
    static final String GOLPES_N = "recurso.golpes";
    static final String GOLPES_FORTE = "recurso.golpesForte";
    static final String ATRASO = "dom.atrasoMs";
    static final String FRACAO = "dom.fracaoDano";
    static final String DOM_RECARGA = "dom.recargaS";
    static final String CORO_MAX = "domSegurar.coroMax";
    static final String CORO_DANO = "domSegurar.danoPorCoro";
    static final String ECO_ACERTOS = "graca.acertos";
    static final String P_TRAVA = "preco.travaS";
    static final String DEIXA_NIVEL = "deixa.nivel";

    /**
     * Built once when the class loads; Map.copyOf returns an unmodifiable map, so its iteration
     * order is not the insertion order above.
     */
    private static final Map<String, DivinoConfig.Par> PADROES = padroes();

    private final PonteLaranja ponte;

    private static Map<String, DivinoConfig.Par> padroes() {
        Map<String, DivinoConfig.Par> p = new LinkedHashMap<>();
        p.put(LADO, new DivinoConfig.Par(1.5, 1.5));
        p.put(GOLPES_N, new DivinoConfig.Par(3, 2));
        p.put(GOLPES_FORTE, new DivinoConfig.Par(1, 1));
        p.put(ATRASO, new DivinoConfig.Par(250, 250));
        p.put(FRACAO, new DivinoConfig.Par(0.35, 0.2));
        p.put(DOM_RECARGA, new DivinoConfig.Par(18.0, 22.0));
        p.put(CORO_MAX, new DivinoConfig.Par(3, 2));
        p.put(CORO_DANO, new DivinoConfig.Par(0.12, 0.06));
        p.put(ECO_ACERTOS, new DivinoConfig.Par(4, 4));
        p.put(P_TRAVA, new DivinoConfig.Par(6.0, 6.0));
        p.put(DEIXA_NIVEL, new DivinoConfig.Par(1, 1));
        // Adds a pvpAtivo key for each of the four mechanics with both values 1; pvpAtivo reads
        // these keys and treats a value above 0 as allowed in PvP.
        for (String m : List.of("dom", "domSegurar", "graca", "preco")) {
            p.put(m + ".pvpAtivo", new DivinoConfig.Par(1, 1));
        }
        return Map.copyOf(p);
    }

    /**
     * Um duplo vivo: id dado pelo motor, onde nasceu, acertos contados, ultimo alvo acertado,
     * golpes e golpes fortes pedidos, ate quando vive e se veio do DOM.
     */
    public record Duplo(String id, ContextoDivino.Posicao onde, int acertos, UUID alvo, int golpes,
                        int golpesForte, long ateMs, boolean doDom) {

        /**
         * Records are immutable, so this returns a new Duplo with one more hit and the new last
         * target; the caller must put it back into the list, as aoAcertar does with set.
         */
        Duplo acertou(UUID quem) {
            return new Duplo(id, onde, acertos + 1, quem, golpes, golpesForte, ateMs, doDom);
        }
    }

    /**
     * Mutable state created by novoEstado and handed to every hook; duplos keeps birth order, so
     * index 0 is always the oldest.
     */
    public static final class Estado {
        /** Contagens dos eventos desta forma. */
        public final Contagens contagens = new Contagens();
        /** Duplos vivos, na ordem em que nasceram. */
        public final List<Duplo> duplos = new ArrayList<>();
        /** Coro: reforco dos proximos golpes. */
        public int coro;
        /**
         * The lapidacao value clamped to 0..3, refreshed on creation, transformation and restore,
         * and shown in panel slot 2 and at V_DEGRAU.
         */
        public int degrau;
        /** Corpo partido (preco) ate este instante: sem divisao. */
        public long partidoAte;
        /** Alvo &rarr; acertos dos duplos nele, para a graca. */
        final Map<UUID, Integer> ecos = new LinkedHashMap<>();
    }

    public LaranjaII() {
        this(PonteLaranja.NADA);
    }

    /**
     * A null bridge is replaced by PonteLaranja.NADA, so ponte is never null and the graca, preco
     * and proeza calls need no null checks.
     */
    public LaranjaII(PonteLaranja ponte) {
        this.ponte = ponte == null ? PonteLaranja.NADA : ponte;
    }

    @Override
    public RacaDivina raca() {
        return FORMA.raca;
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

    // -------------------------------------------------------------- ciclo
    @Override
    public Estado novoEstado(ContextoDivino api) {
        Estado e = new Estado();
        // Clamp example: lapidacao 5 gives degrau 3, and -1 gives 0.
        e.degrau = Math.max(0, Math.min(3, api.lapidacao()));
        return e;
    }

    @Override
    public void aoTransformar(ContextoDivino api, Estado e) {
        e.degrau = Math.max(0, Math.min(3, api.lapidacao()));
    }

    @Override
    public void aoPasso(ContextoDivino api, Estado e, long avancoMs) {
        long agora = api.agoraMs();
        // Zero means no lock; once the deadline passes it is reset to 0, so EV_PARTIDO_FIM fires
        // only on the first step after expiry.
        if (e.partidoAte > 0 && agora >= e.partidoAte) {
            e.partidoAte = 0;
            ev(api, e, EV_PARTIDO_FIM, 0, 0);
        }
        int expirados = 0;
        // The explicit Iterator lets expired duplos be removed during the walk without a
        // ConcurrentModificationException; each event carries the count left after that removal.
        for (Iterator<Duplo> it = e.duplos.iterator(); it.hasNext(); ) {
            Duplo d = it.next();
            if (d.ateMs() > agora) continue;
            it.remove();
            api.dispensarDuplo(d.id(), false);
            expirados++;
            ev(api, e, EV_EXPIROU, e.duplos.size(), 0);
        }
        // todos os duplos do DOM viveram ate o fim sem cair
        if (expirados >= 2 && e.duplos.isEmpty()) proeza(api, 2, PROEZA_C, null);
        // Hit counts toward the graca are dropped once no duplo remains, so they never carry over
        // into a later split.
        if (e.duplos.isEmpty()) e.ecos.clear();
    }

    // ----------------------------------------------------------------- ganchos
    @Override
    public void aoDuploApanhou(ContextoDivino api, Estado e, String habilidade, boolean vindoDoAlvo) {
        // o duplo que apanhou cai; sem id conhecido, cai o mais antigo
        Duplo caiu = null;
        // The fallen duplo is the one whose id equals habilidade; if none matches, the oldest one
        // at index 0 falls.
        for (Duplo d : e.duplos) {
            if (d.id().equals(habilidade)) { caiu = d; break; }
        }
        if (caiu == null && !e.duplos.isEmpty()) caiu = e.duplos.get(0);
        if (caiu == null) return;
        e.duplos.remove(caiu);
        api.dispensarDuplo(caiu.id(), true);
        ev(api, e, EV_CAIU, e.duplos.size(), vindoDoAlvo ? 1 : 0);
        // The lock starts only when the last duplo falls, the hit came from the target, and the
        // preco kit piece is held and allowed in PvP.
        if (e.duplos.isEmpty() && vindoDoAlvo && ativa(api, ItemKit.PRECO, "preco")) {
            // Seconds to ms: the default 6.0 gives 6000 ms, which is also sent as the event value.
            long dur = Math.round(api.numero(P_TRAVA) * 1000);
            if (dur > 0) {
                e.partidoAte = api.agoraMs() + dur;
                ev(api, e, EV_PARTIDO, (int) dur, 0);
                ponte.preco(api, PRECO);
            }
        }
    }

    @Override
    public void aoAcertar(ContextoDivino api, Estado e, GolpeDivino hit) {
        if (hit == null || hit.alvo() == null) return;
        // A duplo hit is a mechanic hit whose habilidade contains "duplo"; the duplo credited is
        // the first whose id appears inside that string.
        if (hit.daMecanica() && hit.habilidade() != null && hit.habilidade().contains("duplo")) {
            // acerto de um duplo: conta para a graca
            for (int i = 0; i < e.duplos.size(); i++) {
                Duplo d = e.duplos.get(i);
                if (hit.habilidade().contains(d.id())) { e.duplos.set(i, d.acertou(hit.alvo())); break; }
            }
            // Counts are per target across all duplos: with the default 4, the fourth duplo hit on
            // one target removes its count and tries to add duplos, and the count resets even when
            // aoLado makes none. Math.max keeps a setting of 0 at one hit.
            int n = e.ecos.merge(hit.alvo(), 1, Integer::sum);
            if (n >= Math.max(1, (int) Math.round(api.numero(ECO_ACERTOS))) && ativa(api, ItemKit.GRACA, "graca")) {
                e.ecos.remove(hit.alvo());
                int feitos = PortaLaranja.aoLado(api, e, api.agoraMs());
                if (feitos > 0) {
                    ev(api, e, EV_ECO, feitos, 0);
                    ponte.graca(api, GRACA, hit.alvo());
                }
            }
            // Returning here means duplo hits never spend coro.
            return;
        }
        // Every other hit while coro is above 0 spends one voice, and the event carries what
        // remains.
        if (e.coro > 0) {
            e.coro--;
            ev(api, e, EV_CORO_GASTO, e.coro, 0);
        }
    }

    @Override
    public void aoDerrotar(ContextoDivino api, Estado e, UUID alvo) {
        // Needs at least two live duplos at the moment of the kill.
        if (e.duplos.size() >= 2) proeza(api, 0, PROEZA_A, alvo);
    }

    @Override
    public void contribuirCausado(ContextoDivino api, Estado e, GolpeDivino hit, PedidosDano v) {
        // Bonus is CORO_DANO times coro, for example 0.12 times 3 gives 0.36, and applies only to
        // hits not from the mechanic, the same hits that spend coro.
        if (e.coro > 0 && hit != null && !hit.daMecanica()) {
            v.causado(api.numero(CORO_DANO) * e.coro, "laranja");
        }
    }

    @Override
    public boolean domRespeitaRecarga(Estado e, DomEntrada.Acao acao) {
        // Only the tap waits for the recharge; the hold can be used while it runs.
        return acao == DomEntrada.Acao.TOQUE;
    }

    @Override
    public ResultadoDom aoUsarDom(ContextoDivino api, Estado e, DomEntrada.Acao acao, int slot) {
        long agora = api.agoraMs();
        // Hold: each live duplo is dismissed and adds one to coro, capped at teto. Example: coro
        // 1, two duplos, teto 3 gives coro 3 and PROEZA_B; a teto of 0 leaves coro at 0 and grants
        // nothing. It reports 0 where the tap reports its recharge.
        if (acao == DomEntrada.Acao.SEGURAR) {
            if (!pvpAtivo(api, "domSegurar")) return ResultadoDom.recusado(R_PVP);
            if (e.duplos.isEmpty()) return ResultadoDom.recusado(R_SEM_DUPLOS);
            int teto = Math.max(0, (int) Math.round(api.numero(CORO_MAX)));
            // cada duplo recolhido vira uma voz do coro
            for (Duplo d : e.duplos) api.dispensarDuplo(d.id(), false);
            e.coro = Math.min(teto, e.coro + e.duplos.size());
            e.duplos.clear();
            e.ecos.clear();
            ev(api, e, EV_CORO, e.coro, 0);
            if (teto > 0 && e.coro >= teto) proeza(api, 1, PROEZA_B, null);
            return ResultadoDom.usado(0);
        }
        if (!pvpAtivo(api, "dom")) return ResultadoDom.recusado(R_PVP);
        // The tap is refused while the lock runs, and refused as R_CHEIO when aoLado makes no
        // duplo.
        if (e.partidoAte > agora) return ResultadoDom.recusado(R_PARTIDO);
        int feitos = PortaLaranja.aoLado(api, e, agora);
        if (feitos <= 0) return ResultadoDom.recusado(R_CHEIO);
        ev(api, e, EV_DIVIDIR, feitos, 0);
        // Recharge seconds to ms: 18.0 gives 18000.
        return ResultadoDom.usado(Math.round(api.numero(DOM_RECARGA) * 1000));
    }

    // ------------------------------------------------------------ corrente
    @Override
    public List<String> golpesExclusivos() {
        return GOLPES;
    }

    @Override
    public String propriedade() {
        return PROPRIEDADE;
    }

    @Override
    public int elosExtra(Estado e, boolean arma) {
        // One extra link per live duplo, capped at 2.
        return e == null ? 0 : Math.min(2, e.duplos.size());
    }

    // ------------------------------------------------------------- medidas
    public static final List<String> VALORES = List.of("duplos", "coro");
    public static final List<String> EVENTOS = List.of(
            "dividir", "duplo_caiu", "duplo_expirou", "coro", "coro_gasto", "eco_do_corpo",
            "corpo_partido", "corpo_partido_fim");

    @Override
    public List<String> valores() {
        return VALORES;
    }

    @Override
    public List<String> eventos() {
        return EVENTOS;
    }

    @Override
    public double valor(Estado e, String sufixo) {
        // Unknown suffixes and null inputs give NaN.
        if (e == null || sufixo == null) return Double.NaN;
        return switch (sufixo) {
            case "duplos" -> e.duplos.size();
            case "coro" -> e.coro;
            default -> Double.NaN;
        };
    }

    @Override
    public Contagens contagens(Estado e) {
        return e == null ? null : e.contagens;
    }

    /**
     * Maps event codes to Contagens suffixes; EV_PROEZA and unknown codes map to an empty list, so
     * proeza events are never counted.
     */
    public static List<String> medidas(int evento) {
        return switch (evento) {
            case EV_DIVIDIR -> List.of("dividir");
            case EV_CAIU -> List.of("duplo_caiu");
            case EV_EXPIROU -> List.of("duplo_expirou");
            case EV_CORO -> List.of("coro");
            case EV_CORO_GASTO -> List.of("coro_gasto");
            case EV_ECO -> List.of("eco_do_corpo");
            case EV_PARTIDO -> List.of("corpo_partido");
            case EV_PARTIDO_FIM -> List.of("corpo_partido_fim");
            default -> List.of();
        };
    }

    /**
     * Counts the event's suffixes first, then forwards it to the engine, even when e is null.
     */
    private static void ev(ContextoDivino api, Estado e, int evento, int valorEvento, int motivo) {
        if (e != null) {
            for (String sufixo : medidas(evento)) e.contagens.somar(sufixo);
        }
        api.evento(evento, valorEvento, motivo);
    }

    // ----------------------------------------------------- recurso / painel
    @Override
    public int recursoII(Estado e) {
        return e == null ? 0 : e.duplos.size();
    }

    @Override
    public boolean estadoAlto(ContextoDivino api, Estado e) {
        return e != null && e.duplos.size() >= 2;
    }

    @Override
    public void painel(ContextoDivino api, Estado e, PainelDados out) {
        long agora = api.agoraMs();
        long ate = 0;
        // The latest expiry among live duplos; both deadlines are sent as 0 once they have passed.
        for (Duplo d : e.duplos) ate = Math.max(ate, d.ateMs());
        out.valor(0, recursoII(e))
                .valor(1, FORMA.recursoMax)
                .valor(2, e.degrau)
                .bandeiras(P_BITS, e.partidoAte > agora, e.coro > 0)
                .prazo(P_PARTIDO_ATE, e.partidoAte > agora ? e.partidoAte : 0)
                .valor(P_CORO, e.coro)
                .prazo(P_DUPLO_ATE, ate > agora ? ate : 0);
    }

    @Override
    public void visivel(ContextoDivino api, Estado e, VisivelDados out) {
        out.valor(0, recursoII(e))
                .valor(1, FORMA.recursoMax)
                .bandeiras(2, estadoAlto(api, e), e.coro > 0, e.partidoAte > api.agoraMs())
                .valor(V_CORO, e.coro)
                .valor(V_DEGRAU, e.degrau);
    }

    // ----------------------------------------------------------------- preco
    @Override
    public boolean precoAtivo(ContextoDivino api, Estado e) {
        return e != null && e.partidoAte > api.agoraMs();
    }

    @Override
    public long precoRestanteMs(ContextoDivino api, Estado e) {
        return e == null ? 0 : Math.max(0, e.partidoAte - api.agoraMs());
    }

    /**
     * Dismisses every duplo but keeps coro and any running lock.
     */
    @Override
    public void aoGuardar(ContextoDivino api, Estado e, double fracao) {
        dispensarTodos(api, e);
    }

    /**
     * Only refreshes degrau and returns true whatever guardadoHaMs is.
     */
    @Override
    public boolean aoRestaurar(ContextoDivino api, Estado e, long guardadoHaMs) {
        e.degrau = Math.max(0, Math.min(3, api.lapidacao()));
        return true;
    }

    /**
     * Clears all state without calling dispensarDuplo for the duplos in the list.
     */
    @Override
    public void aoPerderGuardado(ContextoDivino api, Estado e) {
        e.duplos.clear();
        e.ecos.clear();
        e.coro = 0;
        e.partidoAte = 0;
    }

    @Override
    public void aplicarBonusDeixa(ContextoDivino api, Estado e, boolean lapidada, boolean pvp) {
        // Bonus is DEIXA_NIVEL plus 1 if lapidada, halved by integer division in PvP: 2 becomes 1
        // and 1 becomes 0, in which case nothing is added. The result is capped at teto.
        int teto = Math.max(0, (int) Math.round(api.numero(CORO_MAX)));
        int bonus = (int) Math.round(api.numero(DEIXA_NIVEL)) + (lapidada ? 1 : 0);
        if (pvp) bonus /= 2;
        if (bonus > 0) e.coro = Math.min(teto, e.coro + bonus);
    }

    /**
     * Dismisses the duplos and zeroes coro; partidoAte is left as it is.
     */
    @Override
    public void aoDestransformar(ContextoDivino api, Estado e, MotivoFim motivo) {
        dispensarTodos(api, e);
        e.coro = 0;
    }

    private static void dispensarTodos(ContextoDivino api, Estado e) {
        for (Duplo d : e.duplos) api.dispensarDuplo(d.id(), false);
        e.duplos.clear();
        e.ecos.clear();
    }

    // ------------------------------------------------------------------- ponte
    private void proeza(ContextoDivino api, int motivo, String beat, UUID com) {
        api.evento(EV_PROEZA, motivo, 0);
        ponte.proeza(api, beat, com);
    }

    /**
     * Outside PvP this is always true; in PvP the mechanic's pvpAtivo number must be above 0.
     */
    static boolean pvpAtivo(ContextoDivino api, String metodo) {
        return !api.emPvp() || api.numero(metodo + ".pvpAtivo", true) > 0;
    }

    /**
     * Requires both the kit piece and the mechanic's PvP permission.
     */
    static boolean ativa(ContextoDivino api, ItemKit peca, String beat) {
        return api.item(peca) && pvpAtivo(api, beat);
    }
}
