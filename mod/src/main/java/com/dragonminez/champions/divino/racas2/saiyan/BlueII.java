/*
 * Keeps one mutable Estado per holder and changes its pureza only through mudar and somar, which
 * clamp it to 0..max, refuse gains while the ki agitado lock runs, and open azul pleno when pureza
 * reaches max. The host drives the cycle: novoEstado and aoTransformar set the timers, and aoPasso
 * expires the lock, azul pleno and the open counter before it charges natural decay. The combat
 * hooks aoEmenda, aoDefesaPerfeita, aoAcertar, aoApanhar and aoUsarDom add or remove drops. Every
 * tunable is read through api.numero, with defaults from padroes(). Changes are reported through
 * ev (Contagens plus api.evento) and through the ponte, and aplicar pushes the drain factor only
 * when it changes.
 */
package com.dragonminez.champions.divino.racas2.saiyan;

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
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.patamar2.MecanicaDivinaII;
import com.dragonminez.champions.divino.racas2.comum.Contagens;
import com.dragonminez.champions.divino.racas2.comum.CorrenteII;
import com.dragonminez.champions.divino.racas2.comum.MedidasII;
import com.dragonminez.champions.linhagem.TipoDefesa;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Mecanica da forma {@link FormaII#BLUE}: contador de <b>pureza</b> (0..max gotas).
 * Emendas no ponto somam gotas; emendas fora da janela deixam o ki afobado e custam gotas.
 * Ao encher, abre o <b>azul pleno</b> (dano extra, sem queda) e, quando ele acaba, a pureza
 * volta ao degrau configurado.
 *
 * <p>A graca ({@code leitura_calma}) le o tipo de golpe de quem foi defendido com perfeicao e
 * abre uma contra sobre ele; cada contra fechada sobe a leitura um degrau. O preco
 * ({@code ki_agitado}) trava os ganhos por um tempo depois de afobados demais seguidos.
 * Proezas contadas: {@code afinacao_limpa} (azul pleno sem levar golpe limpo),
 * {@code leitura_total} (leitura no ultimo degrau) e {@code emendas_sem_falha}.
 */
public final class BlueII implements
        MecanicaDivinaII<BlueII.Estado>, CorrenteII<BlueII.Estado>, MedidasII<BlueII.Estado> {

    /**
     * raca() returns this form's race, so the mechanic belongs to whatever race FormaII.BLUE
     * carries.
     */
    public static final FormaII FORMA = FormaII.BLUE;

    // -- motivos de recusa ---------------------------------------------------
    public static final String R_PVP = "p2a_pvp";
    /**
     * aoUsarDom returns this while kiAgitadoAte is still in the future. R_SEM_PUREZA below is
     * returned when a hold finds fewer than 2 drops, and R_PVP above when dom.pvpAtivo turns the
     * dom off in PvP.
     */
    public static final String R_KI_AGITADO = "p2a_ki_agitado";
    public static final String R_SEM_PUREZA = "p2a_sem_pureza";

    /** Identidades da graca e do preco repassadas a ponte. */
    public static final String GRACA = "leitura_calma";
    /**
     * PRECO goes to ponte.preco only when a lock actually starts. GRACA goes to ponte.graca only
     * when a counter is newly opened, not when a live one is extended.
     */
    public static final String PRECO = "ki_agitado";

    /** Proezas contadas. */
    public static final String PROEZA_A = "afinacao_limpa";
    /**
     * PROEZA_B pays at most once per climb to the top reading step, because proezaBPaga is cleared
     * only by a clean hit in aoApanhar.
     */
    public static final String PROEZA_B = "leitura_total";
    /**
     * PROEZA_C is paid when emendasSeguidas equals proezas.emendas exactly. It therefore fires
     * once per streak, and only an afobado restarts the streak.
     */
    public static final String PROEZA_C = "emendas_sem_falha";

    /** Golpes exclusivos da forma. */
    public static final String GOLPE_SERENO = "golpe_sereno";
    public static final String GOLPE_ONDA = "onda_azul";
    /** Propriedade da forma: o ki afinado (so em azul pleno). */
    public static final String PROPRIEDADE = "ki_afinado";
    /**
     * Returned as-is by golpesExclusivos. List.of makes it unmodifiable.
     */
    public static final List<String> GOLPES = List.of(GOLPE_SERENO, GOLPE_ONDA);

    /** Indices do painel. */
    public static final int P_BITS = 3;
    /**
     * painel writes slots 0..2 directly (pureza, max, degrau). The P_BITS slot carries four flags
     * in this order: agitado, azul pleno, proximaSemCarga, limpo.
     */
    public static final int P_AGITADO_ATE = 4;
    public static final int P_PLENO_ATE = 5;
    public static final int P_LEITURA = 6;
    public static final int P_CONTRA_ATE = 7;
    public static final int P_EMENDAS = 8;
    /** Indices do visivel. */
    public static final int V_LEITURA = 3;
    /**
     * visivel writes slot 0 (pureza), slot 1 (max), flags from slot 2 (estadoAlto, azul pleno,
     * agitado), then these two slots.
     */
    public static final int V_DEGRAU = 7;

    // -- eventos -------------------------------------------------------------
    /** Emenda no ponto (valor: gotas ganhas). */
    public static final int EV_EMENDA = 100;
    /** Emenda afobada (valor: gotas perdidas). */
    public static final int EV_AFOBADO = 101;
    /** Pureza perdida por golpe (valor: gotas). */
    public static final int EV_PERDA = 102;
    /** Azul pleno abriu (valor: duracao em ms). */
    public static final int EV_PLENO = 103;
    /** Azul pleno acabou (valor: pureza para onde voltou). */
    public static final int EV_PLENO_FIM = 104;
    /** Ki agitado (o preco) comecou / acabou. */
    public static final int EV_AGITADO = 110;
    /**
     * aoPasso emits EV_AGITADO_FIM with value 0 on the first tick at or after kiAgitadoAte, then
     * zeroes the field so it is not emitted again.
     */
    public static final int EV_AGITADO_FIM = 111;
    /** Contra aberta / leitura subiu (valor: degrau). */
    public static final int EV_CONTRA = 120;
    /**
     * The EV_LEITURA value is the new reading step after the counter closes.
     */
    public static final int EV_LEITURA = 121;
    /**
     * proeza emits this with value 0, 1 or 2 for proezas A, B or C. It calls api.evento directly,
     * so Contagens is not bumped for it.
     */
    public static final int EV_PROEZA = 140;
    /** Afinar (toque do DOM). */
    public static final int EV_AFINAR = 150;

    // -- tunaveis ------------------------------------------------------------
    static final String MAX = "recurso.max";
    /**
     * Each key is read with api.numero and has a default pair in padroes(). QUEDA_S is in seconds
     * and quedaMs turns it into milliseconds, at least 250.
     */
    static final String INICIO = "recurso.inicio";
    static final String QUEDA_S = "recurso.quedaS";
    /**
     * pontoMs uses PONTO_MS as the base on-point tolerance in ms and PONTO_PING as the cap on the
     * ping allowance.
     */
    static final String PONTO_MS = "recurso.pontoMs";
    static final String PONTO_PING = "recurso.pontoPingMax";
    static final String EMENDA = "recurso.emendaAzul";
    /**
     * This is a negative delta, so it reaches mudar directly rather than through somar, which
     * would drop it.
     */
    static final String AFOBADO = "recurso.afobado";
    /**
     * afobado starts the lock once this many afobados come in a row. It is read with a floor of 1.
     */
    static final String AFOBADOS_PRECO = "recurso.afobadosSeguidos";
    static final String DEFESA = "recurso.defesaPerfeita";
    /**
     * GOLPE and GOLPE_FORTE are negative deltas applied on clean hits (default -1 normal, -3
     * strong).
     */
    static final String GOLPE = "recurso.golpe";
    static final String GOLPE_FORTE = "recurso.golpeForte";
    /**
     * PLENO_S is in seconds with a 100 ms floor. PLENO_VOLTA is clamped to 0..max-1 in fimPleno.
     */
    static final String PLENO_S = "faixas.azulPlenoS";
    static final String PLENO_DANO = "faixas.azulPlenoDano";
    static final String PLENO_VOLTA = "faixas.azulPlenoVoltaA";
    /**
     * G_TIPOS is the number of distinct defended types from one attacker needed to open a counter.
     * G_CONTRA is the counter window in ms, at least 100.
     */
    static final String G_TIPOS = "graca.tipos";
    static final String G_DEGRAUS = "graca.degraus";
    static final String G_CONTRA = "graca.contraJanelaMs";
    static final String G_GOTAS = "graca.gotasContra";
    static final String G_DANO = "graca.danoPorDegrau";
    /**
     * P_TRAVA is the lock length in seconds. Zero or less counts the streak but never starts the
     * lock.
     */
    static final String P_TRAVA = "preco.travaS";
    static final String DOM_GOTAS = "dom.gotas";
    static final String DOM_RECARGA = "dom.recargaS";
    /**
     * ALTO is the threshold for estadoAlto and also the cap for the deixa bonus.
     */
    static final String ALTO = "alto.pureza";
    static final String PZ_EMENDAS = "proezas.emendas";
    static final String DEIXA_NIVEL = "deixa.nivel";
    static final String DEIXA_LAPIDADA = "deixa.lapidada";
    static final String DEIXA_PVP = "deixa.pvpFracao";

    /**
     * Built once for every instance. Map.copyOf returns an unmodifiable map whose iteration order
     * is unspecified.
     */
    private static final Map<String, DivinoConfig.Par> PADROES = padroes();

    /**
     * Never null: both constructors fall back to PonteBlue.NADA.
     */
    private final PonteBlue ponte;

    /**
     * Each key gets a two-number Par. The pair differs only for pleno duration (6.0/5.0 s), pleno
     * damage (0.15/0.08) and graca damage per step (0.05/0.025).
     */
    private static Map<String, DivinoConfig.Par> padroes() {
        Map<String, DivinoConfig.Par> p = new LinkedHashMap<>();
        p.put(MAX, new DivinoConfig.Par(10, 10));
        p.put(INICIO, new DivinoConfig.Par(3, 3));
        p.put(QUEDA_S, new DivinoConfig.Par(4.0, 4.0));
        p.put(PONTO_MS, new DivinoConfig.Par(200, 200));
        p.put(PONTO_PING, new DivinoConfig.Par(120, 120));
        p.put(EMENDA, new DivinoConfig.Par(1, 1));
        p.put(AFOBADO, new DivinoConfig.Par(-2, -2));
        p.put(AFOBADOS_PRECO, new DivinoConfig.Par(3, 3));
        p.put(DEFESA, new DivinoConfig.Par(1, 1));
        p.put(GOLPE, new DivinoConfig.Par(-1, -1));
        p.put(GOLPE_FORTE, new DivinoConfig.Par(-3, -3));
        p.put(PLENO_S, new DivinoConfig.Par(6.0, 5.0));
        p.put(PLENO_DANO, new DivinoConfig.Par(0.15, 0.08));
        p.put(PLENO_VOLTA, new DivinoConfig.Par(5, 5));
        p.put(G_TIPOS, new DivinoConfig.Par(2, 2));
        p.put(G_DEGRAUS, new DivinoConfig.Par(3, 3));
        p.put(G_CONTRA, new DivinoConfig.Par(1500, 1500));
        p.put(G_GOTAS, new DivinoConfig.Par(1, 1));
        p.put(G_DANO, new DivinoConfig.Par(0.05, 0.025));
        p.put(P_TRAVA, new DivinoConfig.Par(4.0, 4.0));
        p.put(DOM_GOTAS, new DivinoConfig.Par(2, 2));
        p.put(DOM_RECARGA, new DivinoConfig.Par(16.0, 16.0));
        p.put(ALTO, new DivinoConfig.Par(7, 7));
        p.put(PZ_EMENDAS, new DivinoConfig.Par(20, 20));
        p.put(DEIXA_NIVEL, new DivinoConfig.Par(1, 1));
        p.put(DEIXA_LAPIDADA, new DivinoConfig.Par(2, 2));
        p.put(DEIXA_PVP, new DivinoConfig.Par(0.5, 0.5));
        // Adds dom.pvpAtivo, graca.pvpAtivo and preco.pvpAtivo, all defaulting to 1. pvpAtivo
        // treats any value above 0 as allowed in PvP.
        for (String m : List.of("dom", "graca", "preco")) {
            p.put(m + ".pvpAtivo", new DivinoConfig.Par(1, 1));
        }
        return Map.copyOf(p);
    }

    /**
     * Mutable per-holder state created by novoEstado and changed in place by every hook. Timed
     * fields hold absolute ms instants, and 0 means off.
     */
    public static final class Estado {
        /** Contagens dos eventos desta forma. */
        public final Contagens contagens = new Contagens();
        /** Pureza 0..max, em gotas. */
        public int pureza;
        /**
         * api.lapidacao() clamped to 0..3. It is refreshed in novoEstado, aoTransformar and
         * aoRestaurar.
         */
        public int degrau;
        /** Instante da proxima perda natural de uma gota. */
        public long proximaQuedaMs;
        /** Emendas no ponto seguidas (zera no afobado). */
        public int emendasSeguidas;
        /** Afobados seguidos (zera na emenda no ponto). */
        public int afobadosSeguidos;
        /** Azul pleno ate este instante. */
        public long azulPlenoAte;
        /** Ki agitado (preco) ate este instante: sem ganho de pureza. */
        public long kiAgitadoAte;
        /** Proxima tecnica de ki sai sem carga. */
        public boolean proximaSemCarga;
        /** Nenhum golpe limpo levado desde a ultima vez que a pureza foi a zero. */
        public boolean limpo = true;
        /** Contra aberta contra este alvo ate {@link #contraAte}. */
        public UUID contraAlvo;
        /**
         * 0 means no counter is open. Every check compares it against the current time rather than
         * relying on it being zeroed.
         */
        public long contraAte;
        /** Degrau da leitura (0..graca.degraus). */
        public int leituraDegrau;
        /** Alvo &rarr; {tipo lido, instante ms}. */
        public final Map<UUID, long[]> ultimoTipo = new LinkedHashMap<>();
        /** Tipos distintos lidos do alvo da contra (bits por ordinal). */
        int tiposLidos;
        /** A proeza B ja pagou nesta leitura. */
        boolean proezaBPaga;
        /** Pedido de dreno ja empurrado ao motor. */
        double drenoPedido = -1.0;
    }

    /**
     * Without a ponte, graca, preco and proeza notifications go to PonteBlue.NADA.
     */
    public BlueII() {
        this(PonteBlue.NADA);
    }

    /**
     * A null ponte is replaced so later calls never need a null check.
     */
    public BlueII(PonteBlue ponte) {
        this.ponte = ponte == null ? PonteBlue.NADA : ponte;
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
        // The order matches the motivo numbers passed to proeza: 0 for A, 1 for B, 2 for C.
        return List.of(PROEZA_A, PROEZA_B, PROEZA_C);
    }

    // -------------------------------------------------------------- ciclo
    @Override
    public Estado novoEstado(ContextoDivino api) {
        // Example with the defaults: pureza starts at round(3) = 3, clamped to 0..10. The first
        // decay falls 4000 ms from now.
        Estado e = new Estado();
        e.degrau = Math.max(0, Math.min(3, api.lapidacao()));
        e.pureza = Math.max(0, Math.min(max(api), (int) Math.round(api.numero(INICIO))));
        e.proximaQuedaMs = api.agoraMs() + quedaMs(api);
        return e;
    }

    @Override
    public void aoTransformar(ContextoDivino api, Estado e) {
        // Restarting the decay timer here keeps aoPasso from charging a backlog of drops for time
        // spent before the transformation. aplicar then pushes the current drain factor.
        e.degrau = Math.max(0, Math.min(3, api.lapidacao()));
        e.proximaQuedaMs = api.agoraMs() + quedaMs(api);
        aplicar(api, e);
    }

    @Override
    public void aoPasso(ContextoDivino api, Estado e, long avancoMs) {
        // The order matters. The lock ends first, then azul pleno (fimPleno also restarts decay),
        // then an unclosed counter expires, then decay runs. aplicar comes last so the drain
        // factor reflects the updated lock.
        long agora = api.agoraMs();
        if (e.kiAgitadoAte > 0 && agora >= e.kiAgitadoAte) {
            e.kiAgitadoAte = 0;
            ev(api, e, EV_AGITADO_FIM, 0, 0);
        }
        if (e.azulPlenoAte > 0 && agora >= e.azulPlenoAte) {
            fimPleno(api, e, agora);
        }
        // The leitura never goes below 0. proezaBPaga is not reset here, so proeza B can pay again
        // only after a clean hit.
        if (e.contraAte > 0 && agora >= e.contraAte) {
            // contra nao fechada a tempo: a leitura cai
            e.contraAte = 0;
            e.contraAlvo = null;
            e.tiposLidos = 0;
            e.leituraDegrau = Math.max(0, e.leituraDegrau - 1);
        }
        // queda natural: uma gota por intervalo, parada em azul pleno
        if (azulPleno(e, agora)) {
            e.proximaQuedaMs = agora + quedaMs(api);
        } else if (agora >= e.proximaQuedaMs) {
            int passos = 0;
            // At most 8 drops per tick. With 4000 ms intervals and 40 s overdue, 8 drops are taken
            // and the rest of the backlog is discarded by the next line.
            while (agora >= e.proximaQuedaMs && passos++ < 8) {
                mudar(api, e, -1);
                e.proximaQuedaMs += quedaMs(api);
            }
            if (agora >= e.proximaQuedaMs) e.proximaQuedaMs = agora + quedaMs(api);
        }
        // aplicar calls api.fatorDreno only when the factor differs from drenoPedido.
        aplicar(api, e);
    }

    // ----------------------------------------------------------------- ganchos
    @Override
    public void aoEmenda(ContextoDivino api, Estado e, GanchosII.Emenda emenda) {
        // There are three outcomes. Past the window means afobado. At or under pontoMs means a
        // gain. Between the two nothing changes, and neither streak is touched.
        if (emenda == null) return;
        long agora = api.agoraMs();
        if (emenda.noJanelaMs() > emenda.janelaMs()) {
            afobado(api, e, agora);
            return;
        }
        if (emenda.noJanelaMs() <= pontoMs(api, emenda.elo(), emenda.pingMs())) {
            e.afobadosSeguidos = 0;
            e.emendasSeguidas++;
            int antes = e.pureza;
            // During the lock somar adds nothing, but EV_EMENDA is still emitted, with value 0. It
            // is also 0 when pureza is already at max.
            somar(api, e, (int) Math.round(api.numero(EMENDA)));
            ev(api, e, EV_EMENDA, e.pureza - antes, e.emendasSeguidas);
            if (e.emendasSeguidas == Math.max(1, (int) Math.round(api.numero(PZ_EMENDAS)))) {
                proeza(api, 2, PROEZA_C, null);
            }
        }
    }

    @Override
    public void aoDefesaPerfeita(ContextoDivino api, Estado e, TipoDefesa tipo, UUID atacante) {
        // The defense drop is granted even when the attacker or type is unknown. Only the reading
        // logic needs both.
        long agora = api.agoraMs();
        somar(api, e, (int) Math.round(api.numero(DEFESA)));
        if (atacante == null || tipo == null) return;
        e.ultimoTipo.put(atacante, new long[] {tipo.ordinal(), agora});
        if (!ativa(api, ItemKit.GRACA, "graca")) return;
        // a graca: tipos distintos lidos do mesmo alvo abrem a contra contra ele
        if (!atacante.equals(e.contraAlvo)) {
            e.tiposLidos = 0;
            if (e.contraAte <= agora) e.contraAlvo = atacante;
        }
        // There is one bit per type ordinal, capped at bit 31 to stay inside the int. Example:
        // ordinals 0 and 2 give 0b101, and bitCount 2 meets the default of 2.
        e.tiposLidos |= 1 << Math.min(31, tipo.ordinal());
        if (Integer.bitCount(e.tiposLidos) >= Math.max(1, (int) Math.round(api.numero(G_TIPOS)))
                || e.contraAte > agora && atacante.equals(e.contraAlvo)) {
            // Any perfect defense against the live counter's target pushes the window to now plus
            // graca.contraJanelaMs and emits EV_CONTRA again. Only a newly opened counter calls
            // ponte.graca.
            boolean nova = e.contraAte <= agora;
            e.contraAlvo = atacante;
            e.contraAte = agora + Math.max(100, (long) api.numero(G_CONTRA));
            ev(api, e, EV_CONTRA, (int) (e.contraAte - agora), e.leituraDegrau);
            if (nova) ponte.graca(api, GRACA, atacante);
        }
    }

    @Override
    public void aoAcertar(ContextoDivino api, Estado e, GolpeDivino hit) {
        if (hit == null) return;
        long agora = api.agoraMs();
        // Any ki hit uses up the flag set by the dom hold.
        if (hit.ki() && e.proximaSemCarga) e.proximaSemCarga = false;
        // contraAlvo is kept after closing, so later defenses from the same attacker keep building
        // bits without a reset.
        if (e.contraAte > agora && hit.alvo() != null && hit.alvo().equals(e.contraAlvo)) {
            // contra fechada: sobe a leitura e devolve gotas
            e.contraAte = 0;
            e.tiposLidos = 0;
            // Example with the default of 3 steps: going from step 2 to 3 reaches the top and pays
            // proeza B with motivo 1 if it is not already paid.
            int teto = Math.max(1, (int) Math.round(api.numero(G_DEGRAUS)));
            e.leituraDegrau = Math.min(teto, e.leituraDegrau + 1);
            // A negative graca.gotasContra is treated as 0.
            somar(api, e, Math.max(0, (int) Math.round(api.numero(G_GOTAS))));
            ev(api, e, EV_LEITURA, e.leituraDegrau, 0);
            if (e.leituraDegrau >= teto && !e.proezaBPaga) {
                e.proezaBPaga = true;
                proeza(api, 1, PROEZA_B, hit.alvo());
            }
        }
    }

    @Override
    public void aoApanhar(ContextoDivino api, Estado e, GolpeDivino hit) {
        // Only clean hits that do not come from a mechanic count.
        if (hit == null || !hit.limpo() || hit.daMecanica()) return;
        long agora = api.agoraMs();
        // limpo is cleared only if pureza was above 0. mudar sets it back when pureza reaches 0:
        // pureza 1 hit by -3 ends at 0 with limpo true.
        if (e.pureza > 0) e.limpo = false;
        int antes = e.pureza;
        // The delta is negative, so the lock does not block the loss.
        mudar(api, e, (int) Math.round(api.numero(hit.forte() ? GOLPE_FORTE : GOLPE)));
        // EV_PERDA is emitted only when something was actually lost. Its second value is 1 for a
        // strong hit and 0 otherwise.
        if (antes > e.pureza) ev(api, e, EV_PERDA, antes - e.pureza, hit.forte() ? 1 : 0);
        // golpe limpo quebra a leitura
        if (e.leituraDegrau > 0) {
            e.leituraDegrau--;
            e.proezaBPaga = false;
        }
        // A clean hit from the counter's target cancels the counter outright.
        if (e.contraAte > agora && hit.atacante() != null && hit.atacante().equals(e.contraAlvo)) {
            e.contraAte = 0;
            e.tiposLidos = 0;
        }
    }

    @Override
    public void contribuirCausado(ContextoDivino api, Estado e, GolpeDivino hit, PedidosDano v) {
        // The bonuses add up. Example with the first defaults: pleno 0.15 plus reading step 2 ×
        // 0.05 gives 0.25 under "blue". Nothing is pushed when the sum is 0.
        long agora = api.agoraMs();
        double soma = 0;
        if (azulPleno(e, agora)) soma += api.numero(PLENO_DANO);
        if (e.leituraDegrau > 0) soma += api.numero(G_DANO) * e.leituraDegrau;
        if (soma != 0) v.causado(soma, "blue");
    }

    /** So o toque respeita a recarga. */
    @Override
    public boolean domRespeitaRecarga(Estado e, DomEntrada.Acao acao) {
        // A hold is never blocked by recharge, and it returns usado(0).
        return acao == DomEntrada.Acao.TOQUE;
    }

    @Override
    public ResultadoDom aoUsarDom(ContextoDivino api, Estado e, DomEntrada.Acao acao, int slot) {
        long agora = api.agoraMs();
        // Checked in this order: the PvP switch, then the lock, then the action. A toque therefore
        // never runs while agitated.
        if (!pvpAtivo(api, "dom")) return ResultadoDom.recusado(R_PVP);
        if (e.kiAgitadoAte > agora) return ResultadoDom.recusado(R_KI_AGITADO);
        if (acao == DomEntrada.Acao.SEGURAR) {
            // segurar: a proxima tecnica de ki sai sem carga, pagando metade da pureza
            if (e.pureza < 2) return ResultadoDom.recusado(R_SEM_PUREZA);
            mudar(api, e, -(e.pureza / 2));
            e.proximaSemCarga = true;
            api.tecnicaSemCarga(10_000L);
            ev(api, e, EV_AFINAR, 2, 0);
            aplicar(api, e);
            return ResultadoDom.usado(0);
        }
        // toque: afinar, soma gotas
        somar(api, e, Math.max(0, (int) Math.round(api.numero(DOM_GOTAS))));
        e.proximaQuedaMs = agora + quedaMs(api);
        ev(api, e, EV_AFINAR, 1, 0);
        aplicar(api, e);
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

    // ------------------------------------------------------------ ganho / perda
    /** Soma gotas (so positivas); parada com o ki agitado. */
    private void somar(ContextoDivino api, Estado e, int gotas) {
        // Non-positive amounts are ignored, so a negative gain setting never subtracts.
        if (gotas <= 0) return;
        mudar(api, e, gotas);
    }

    /** Aplica a variacao; encher abre o azul pleno. */
    private void mudar(ContextoDivino api, Estado e, int delta) {
        // Example with max 10: pureza 9 plus 2 clamps to 10 and opens azul pleno. During pleno
        // pureza stays at max until a clean hit, a dom hold or fimPleno lowers it.
        if (delta == 0) return;
        long agora = api.agoraMs();
        // Only gains are blocked by the lock. Losses still apply.
        if (delta > 0 && e.kiAgitadoAte > agora) return; // agitado nao afina
        int max = max(api);
        e.pureza = Math.max(0, Math.min(max, e.pureza + delta));
        if (e.pureza == 0) e.limpo = true;
        if (e.pureza >= max && !azulPleno(e, agora)) abrirPleno(api, e, agora);
    }

    /** Emenda afobada: custa gotas, zera a sequencia e, seguidas demais, agita o ki. */
    private void afobado(ContextoDivino api, Estado e, long agora) {
        // During azul pleno an afobado costs nothing and emits value 0, but it still counts toward
        // the streak.
        e.emendasSeguidas = 0;
        e.afobadosSeguidos++;
        int antes = e.pureza;
        if (!azulPleno(e, agora)) mudar(api, e, (int) Math.round(api.numero(AFOBADO)));
        ev(api, e, EV_AFOBADO, antes - e.pureza, e.afobadosSeguidos);
        if (e.afobadosSeguidos >= Math.max(1, (int) Math.round(api.numero(AFOBADOS_PRECO)))
                && e.kiAgitadoAte <= agora && ativa(api, ItemKit.PRECO, "preco")) {
            // The streak resets before the duration check, so a zero trava still clears it.
            e.afobadosSeguidos = 0;
            long dur = Math.round(api.numero(P_TRAVA) * 1000);
            if (dur > 0) {
                e.kiAgitadoAte = agora + dur;
                // Pulling azulPlenoAte back to now makes the next aoPasso run fimPleno. A value of
                // 0 stays 0.
                e.azulPlenoAte = Math.min(e.azulPlenoAte, agora);
                ev(api, e, EV_AGITADO, (int) dur, 0);
                ponte.preco(api, PRECO);
            }
        }
    }

    private void abrirPleno(ContextoDivino api, Estado e, long agora) {
        // With the default 6.0 s the pleno lasts 6000 ms, and never less than 100. Proeza A
        // (motivo 0) pays only if limpo held since pureza last reached 0.
        long dur = Math.max(100, Math.round(api.numero(PLENO_S) * 1000));
        e.azulPlenoAte = agora + dur;
        ev(api, e, EV_PLENO, (int) dur, 0);
        if (e.limpo) proeza(api, 0, PROEZA_A, null);
    }

    private void fimPleno(ContextoDivino api, Estado e, long agora) {
        e.azulPlenoAte = 0;
        // volta is capped at max-1 so ending the pleno cannot reopen it. Pureza is only lowered:
        // with max 10 and volta 5, 10 becomes 5, and a volta of 12 becomes 9.
        int volta = Math.max(0, Math.min(max(api) - 1, (int) Math.round(api.numero(PLENO_VOLTA))));
        e.pureza = Math.min(e.pureza, volta);
        e.proximaQuedaMs = agora + quedaMs(api);
        ev(api, e, EV_PLENO_FIM, e.pureza, 0);
    }

    // ----------------------------------------------------------------- estado
    /** O azul pleno esta aberto agora? */
    public static boolean azulPleno(Estado e, long agora) {
        // Null-safe, so callers may pass a missing state.
        return e != null && e.azulPlenoAte > agora;
    }

    public int max(ContextoDivino api) {
        // At least 1, so clamps and the pleno trigger always have a positive ceiling.
        return Math.max(1, (int) Math.round(api.numero(MAX)));
    }

    /**
     * Tolerancia do ponto da emenda, em ms: a janela configurada, um pouco menor nos elos altos,
     * mais metade do ping (ate o teto configurado). Ping desconhecido (negativo) nao soma.
     */
    public long pontoMs(ContextoDivino api, int elo, int pingMs) {
        // Each elo step up to 5 tightens the base by 4%. Example: base 200, elo 5, ping 100 gives
        // 200 × 0.8 = 160 plus min(120, 50) = 50, which is 210 ms.
        double base = Math.max(0, api.numero(PONTO_MS));
        double aperto = Math.min(Math.max(0, elo), 5) * 0.04;
        long ping = pingMs <= 0 ? 0 : Math.min(Math.round(api.numero(PONTO_PING)), pingMs / 2L);
        return Math.round(base * (1.0 - aperto)) + ping;
    }

    private static long quedaMs(ContextoDivino api) {
        // The floor of 250 ms limits how fast decay can run and keeps divisions in aoRestaurar
        // away from zero.
        return Math.max(250, Math.round(api.numero(QUEDA_S) * 1000));
    }

    private void aplicar(ContextoDivino api, Estado e) {
        // The factor is 1.5 while the lock runs, otherwise 1.0. drenoPedido caches the last value
        // pushed, and -1 forces the next call to push again.
        double dreno = e.kiAgitadoAte > api.agoraMs() ? 1.5 : 1.0;
        if (dreno != e.drenoPedido) {
            api.fatorDreno(dreno);
            e.drenoPedido = dreno;
        }
    }

    /**
     * These match the cases in valor. Any other suffix gives NaN.
     */
    public static final List<String> VALORES = List.of("pureza", "leitura", "emendas_seguidas");
    /**
     * These are the suffixes from medidas. EV_PROEZA has none.
     */
    public static final List<String> EVENTOS = List.of(
            "emenda_azul", "afobado", "perda", "azul_pleno", "azul_pleno_fim", "ki_agitado",
            "ki_agitado_fim", "contra", "leitura", "afinar");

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
        if (e == null || sufixo == null) return Double.NaN;
        return switch (sufixo) {
            case "pureza" -> e.pureza;
            case "leitura" -> e.leituraDegrau;
            case "emendas_seguidas" -> e.emendasSeguidas;
            default -> Double.NaN;
        };
    }

    @Override
    public Contagens contagens(Estado e) {
        // Null state gives null rather than an empty Contagens.
        return e == null ? null : e.contagens;
    }

    /** Sufixos contados por evento. */
    public static List<String> medidas(int evento) {
        // Each known event maps to one suffix, and unknown events map to an empty list. ev then
        // only forwards them.
        return switch (evento) {
            case EV_EMENDA -> List.of("emenda_azul");
            case EV_AFOBADO -> List.of("afobado");
            case EV_PERDA -> List.of("perda");
            case EV_PLENO -> List.of("azul_pleno");
            case EV_PLENO_FIM -> List.of("azul_pleno_fim");
            case EV_AGITADO -> List.of("ki_agitado");
            case EV_AGITADO_FIM -> List.of("ki_agitado_fim");
            case EV_CONTRA -> List.of("contra");
            case EV_LEITURA -> List.of("leitura");
            case EV_AFINAR -> List.of("afinar");
            default -> List.of();
        };
    }

    /**
     * Counting needs a state, but the event is forwarded to api.evento even when e is null.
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
        return e == null ? 0 : e.pureza;
    }

    @Override
    public boolean estadoAlto(ContextoDivino api, Estado e) {
        // With the defaults, pureza 7 or more, or an open azul pleno, counts as high.
        return e != null && (e.pureza >= api.numero(ALTO) || azulPleno(e, api.agoraMs()));
    }

    @Override
    public void painel(ContextoDivino api, Estado e, PainelDados out) {
        long agora = api.agoraMs();
        // Deadlines are written as 0 once passed, so stale instants never reach the panel.
        out.valor(0, recursoII(e))
                .valor(1, max(api))
                .valor(2, e.degrau)
                .bandeiras(P_BITS, e.kiAgitadoAte > agora, azulPleno(e, agora), e.proximaSemCarga, e.limpo)
                .prazo(P_AGITADO_ATE, e.kiAgitadoAte > agora ? e.kiAgitadoAte : 0)
                .prazo(P_PLENO_ATE, azulPleno(e, agora) ? e.azulPlenoAte : 0)
                .valor(P_LEITURA, e.leituraDegrau)
                .prazo(P_CONTRA_ATE, e.contraAte > agora ? e.contraAte : 0)
                .valor(P_EMENDAS, e.emendasSeguidas);
    }

    @Override
    public void visivel(ContextoDivino api, Estado e, VisivelDados out) {
        long agora = api.agoraMs();
        out.valor(0, e.pureza)
                .valor(1, max(api))
                .bandeiras(2, estadoAlto(api, e), azulPleno(e, agora), e.kiAgitadoAte > agora)
                .valor(V_LEITURA, e.leituraDegrau)
                .valor(V_DEGRAU, e.degrau);
    }

    // ----------------------------------------------------------------- preco
    @Override
    public boolean precoAtivo(ContextoDivino api, Estado e) {
        // Both read kiAgitadoAte against the current time. The remaining time is never negative.
        return e != null && e.kiAgitadoAte > api.agoraMs();
    }

    @Override
    public long precoRestanteMs(ContextoDivino api, Estado e) {
        return e == null ? 0 : Math.max(0, e.kiAgitadoAte - api.agoraMs());
    }

    @Override
    public void aoGuardar(ContextoDivino api, Estado e, double fracao) {
        // A NaN or infinite fraction becomes 0, and anything else is clamped to 0..1. Example:
        // pureza 7 with fraction 0.5 gives floor(3.5) = 3. The lock, leitura and streaks are kept.
        double f = Math.max(0, Math.min(1, Double.isFinite(fracao) ? fracao : 0));
        e.pureza = (int) Math.floor(e.pureza * (1.0 - f));
        e.azulPlenoAte = 0;
        e.contraAte = 0;
        e.contraAlvo = null;
        e.proximaSemCarga = false;
        // The reset makes the next aplicar push the drain factor again.
        e.drenoPedido = -1.0;
    }

    @Override
    public boolean aoRestaurar(ContextoDivino api, Estado e, long guardadoHaMs) {
        e.degrau = Math.max(0, Math.min(3, api.lapidacao()));
        // cobra a queda natural pelo tempo guardado
        long perdidas = Math.max(0, guardadoHaMs) / quedaMs(api);
        e.pureza = (int) Math.max(0, e.pureza - perdidas);
        e.proximaQuedaMs = api.agoraMs() + quedaMs(api);
        e.drenoPedido = -1.0;
        aplicar(api, e);
        return true;
    }

    @Override
    public void aoPerderGuardado(ContextoDivino api, Estado e) {
        // Clears pureza and every timed effect. Streaks, contagens, ultimoTipo and contraAlvo are
        // left as they are.
        e.pureza = 0;
        e.azulPlenoAte = 0;
        e.kiAgitadoAte = 0;
        e.contraAte = 0;
        e.leituraDegrau = 0;
        e.proximaSemCarga = false;
        e.drenoPedido = -1.0;
    }

    // -------------------------------------------------------------- deixa
    @Override
    public void aplicarBonusDeixa(ContextoDivino api, Estado e, boolean lapidada, boolean pvp) {
        // With the defaults the bonus is 1, or 2 when lapidada. In PvP it is floor(bonus × 0.5),
        // so 1 becomes 0 and 2 becomes 1.
        double bonus = api.numero(lapidada ? DEIXA_LAPIDADA : DEIXA_NIVEL);
        if (pvp) bonus = Math.floor(bonus * api.numero(DEIXA_PVP));
        int cap = (int) Math.round(api.numero(ALTO));
        // Nothing is added at or above the cap or while locked.
        if (bonus <= 0 || e.pureza >= cap || e.kiAgitadoAte > api.agoraMs()) return;
        // Pureza is written directly, without mudar, so reaching max this way neither opens azul
        // pleno nor resets limpo.
        e.pureza = (int) Math.min(cap, e.pureza + bonus);
    }

    @Override
    public void aoDestransformar(ContextoDivino api, Estado e, MotivoFim motivo) {
        // Restores 1.0 only if a higher factor was pushed.
        if (e.drenoPedido > 1) api.fatorDreno(1.0);
        e.drenoPedido = -1.0;
        e.proximaSemCarga = false;
    }

    // ------------------------------------------------------------------- ponte
    private void proeza(ContextoDivino api, int motivo, String beat, UUID com) {
        // The motivo goes out as the event value, so the host tells the three proezas apart.
        api.evento(EV_PROEZA, motivo, 0);
        ponte.proeza(api, beat, com);
    }

    static boolean pvpAtivo(ContextoDivino api, String metodo) {
        // Outside PvP this is always true. In PvP the "<metodo>.pvpAtivo" number must be above 0.
        return !api.emPvp() || api.numero(metodo + ".pvpAtivo", true) > 0;
    }

    static boolean ativa(ContextoDivino api, ItemKit peca, String beat) {
        // The graca and the preco need both the kit item and the PvP switch.
        return api.item(peca) && pvpAtivo(api, beat);
    }
}
