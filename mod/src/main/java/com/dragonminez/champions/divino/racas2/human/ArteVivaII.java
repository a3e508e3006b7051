/*
 * Tracks one combatant's feint-and-counter mechanic and turns game hooks into changes on a
 * per-combatant Estado. A finta opens a short window, and a target reaction inside it becomes a
 * pega, which adds ardil and marks that target as vendido. A finta whose window expires becomes a
 * seca, and enough secas in a time window start a manjado penalty. The two dom actions spend
 * ardil: one arms an escondido strong hit, the other starts a timed truque. aoPasso expires every
 * timed state, and each ev call both bumps Contagens and forwards the event to the context.
 */
package com.dragonminez.champions.divino.racas2.human;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.LadoGolpe;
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
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Each hook takes the caller's Estado and reads every tunable number through ctx.numero, so
 * behaviour follows the active config and PADROES only seeds the defaults.
 */
public final class ArteVivaII implements MecanicaDivinaII<ArteVivaII.Estado>, CorrenteII<ArteVivaII.Estado>, MedidasII<ArteVivaII.Estado> {

    public static final FormaII FORMA = FormaII.ARTE_VIVA;
    public static final String GRACA = "coragem_terraquea";
    public static final String PRECO = "velho_manjado";
    public static final String PROEZA_A = "tres_fintas_pegas";
    public static final String PROEZA_B = "truque_completo";
    public static final String PROEZA_C = "coragem_quebra_postura";
    public static final String GOLPE_FINTA = "finta";
    public static final String GOLPE_RASTEIRA = "rasteira_do_velho";
    public static final String PROPRIEDADE = "corrente_quebrada";
    public static final String ID_TRUQUE = "truque_do_mestre";

    public static final List<String> GOLPES = List.of(GOLPE_FINTA, GOLPE_RASTEIRA);

    public static final String R_PVP = "p2a_pvp";
    public static final String R_SEM_ARDIL = "p2a_sem_ardil";
    public static final String R_MANJADO = "p2a_manjado";
    public static final String R_ATIVO = "ativo";

    public static final int P_BITS = 3;
    public static final int P_MANJADO_ATE = 4;
    public static final int P_TRUQUE_ATE = 5;
    public static final int P_PEGAS = 6;
    public static final int P_MORDIDA_ATE = 7;
    public static final int P_BITS2 = 8;
    public static final int P_SECAS = 9;
    public static final int P_VENDIDO_ATE = 10;

    public static final int V_ESCONDIDO = 3;
    public static final int V_DEGRAU = 7;

    public static final int EV_FINTA = 100;
    public static final int EV_PEGA = 101;
    public static final int EV_SECA = 102;
    public static final int EV_CONTRA = 103;
    public static final int EV_ESCONDIDO = 110;
    public static final int EV_TRUQUE = 111;
    public static final int EV_TRUQUE_GOLPE = 112;
    public static final int EV_CORAGEM = 120;
    public static final int EV_MANJADO = 130;
    public static final int EV_MANJADO_FIM = 131;
    public static final int EV_PROEZA = 140;

    public static final int R_GUARDA = 0;
    public static final int R_ESQUIVA = 1;
    public static final int R_GOLPE = 2;
    public static final int R_TRUQUE = 3;
    public static final int PROEZA_A_SEGUIDAS = 3;
    public static final int PROEZA_B_CONTRAS = 3;
    public static final long CORAGEM_QUEBRA_MS = 1000L;

    static final String PZ_PEGAS = "proezas.pegasSeguidas";
    static final String PZ_CONTRAS = "proezas.truqueContras";
    static final String PZ_QUEBRA = "proezas.coragemQuebraS";
    static final String MAX = "recurso.max";
    static final String MORDIDA = "recurso.mordidaS";
    static final String VENDIDO = "recurso.vendidoS";
    static final String GUARDA_RECENTE = "recurso.guardaRecenteS";
    static final String VENDIDO_REACAO = "golpes.vendidoReacao";
    static final String CONTRA_DANO = "recurso.contraDano";
    static final String VIGOR = "recurso.vigorFintaSeca";
    static final String DOM_CUSTO = "dom.custo";
    static final String DOM_PRAZO = "dom.prazoS";
    static final String DOM_METADE = "dom.brilhoMetade";
    static final String SEG_CUSTO = "domSegurar.custo";
    static final String SEG_DURACAO = "domSegurar.duracaoS";
    static final String SEG_MULT = "domSegurar.mult";
    static final String SEG_RECARGA = "domSegurar.recargaS";
    static final String G_PODER = "graca.poderMin";
    static final String G_EXTRA = "graca.ardilExtra";
    static final String G_POSTURA = "graca.posturaFator";
    static final String P_FINTAS = "preco.fintas";
    static final String P_EM_S = "preco.emS";
    static final String P_DURACAO = "preco.duracaoS";
    static final String P_RECEBIDO = "preco.danoRecebido";
    static final String ALTO = "estadoAlto.ardil";
    static final String DEIXA_NIVEL = "deixa.nivel";
    static final String DEIXA_LAPIDADA = "deixa.lapidada";
    static final String DEIXA_SEM_VIGOR = "deixa.lapidadaFintaSemVigor";
    static final String DEIXA_PVP = "deixa.pvpFracao";

    /**
     * Built once at class load; padroes returns an unmodifiable copy, so callers of numerosPadrao
     * cannot change it.
     */
    private static final Map<String, DivinoConfig.Par> PADROES = padroes();

    /**
     * Mutable per-combatant state. The *Ate fields are absolute ctx.agoraMs deadlines, and 0 means
     * inactive for manjadoAte and escondidoAte.
     */
    public static final class Estado {

        public final Contagens contagens = new Contagens();
        public int degrau;
        public int ardil;
        public long fintaAte;
        public boolean fintaAberta;
        public boolean fintaAtualSemVigor;
        public boolean proximaSemVigor;
        public UUID vendido;
        public long vendidoAte;
        public int vendidoReacao;
        public boolean vendidoCoragem;
        public UUID coragemAlvo;
        /**
         * Starting far in the past makes agora - coragemEm huge without overflowing, which
         * Long.MIN_VALUE itself would do, so the 100 ms and PZ_QUEBRA checks fail until a coragem
         * contra is recorded.
         */
        public long coragemEm = Long.MIN_VALUE / 2;
        public long escondidoAte;
        public long truqueAte;
        public long manjadoAte;
        public boolean truqueAtivo;
        public boolean proezaBPaga;
        public int contrasNoTruque;
        public int pegasSeguidas;
        public int contadorPegas;
        /**
         * Timestamps of recent secas, oldest first, pruned to the P_EM_S window and compared with
         * P_FINTAS to start manjado.
         */
        public final Deque<Long> secas = new ArrayDeque<>();
        /**
         * Latest GUARDA time per target. Insertion order is recency because aoReacaoAlvo removes
         * before it puts, and that lets it evict the oldest entry and lets aoFinta break ties
         * toward the newest.
         */
        public final Map<UUID, Long> guardaEm = new LinkedHashMap<>();
    }

    private final PonteArteViva ponte;

    public ArteVivaII() {
        this(PonteArteViva.NADA);
    }

    /**
     * A null bridge falls back to PonteArteViva.NADA, so the graca, preco and proeza callbacks
     * never need null checks.
     */
    public ArteVivaII(PonteArteViva ponte) {
        this.ponte = ponte == null ? PonteArteViva.NADA : ponte;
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

    @Override
    public Estado novoEstado(ContextoDivino ctx) {
        Estado estado = new Estado();
        // lapidacao is clamped to 0..3, so a value of 5 stores 3 and -1 stores 0. aoTransformar
        // and aoRestaurar apply the same clamp.
        estado.degrau = Math.max(0, Math.min(3, ctx.lapidacao()));
        return estado;
    }

    @Override
    public void aoTransformar(ContextoDivino ctx, Estado estado) {
        estado.degrau = Math.max(0, Math.min(3, ctx.lapidacao()));
    }

    /**
     * Called every step to retire expired timers. It also closes an open finta as a seca once
     * fintaAte has passed, and that seca can itself start manjado.
     */
    @Override
    public void aoPasso(ContextoDivino ctx, Estado estado, long tempoAlvo) {
        long agora = ctx.agoraMs();
        if (estado.manjadoAte > 0 && agora >= estado.manjadoAte) {
            estado.manjadoAte = 0L;
            ev(ctx, estado, EV_MANJADO_FIM, 0, 0);
        }
        // Strict > keeps the finta open at exactly fintaAte, matching the cutoff aoReacaoAlvo
        // uses.
        if (estado.fintaAberta && agora > estado.fintaAte) {
            seca(ctx, estado, agora);
        }
        if (estado.vendido != null && agora > estado.vendidoAte) {
            estado.vendido = null;
        }
        // The closing EV_TRUQUE carries p1 = 0, which medidas counts as truque_fim, and p2 holds
        // the contras landed during the truque.
        if (estado.truqueAtivo && agora >= estado.truqueAte) {
            estado.truqueAtivo = false;
            ev(ctx, estado, EV_TRUQUE, 0, estado.contrasNoTruque);
        }
        if (estado.escondidoAte > 0 && agora >= estado.escondidoAte) {
            estado.escondidoAte = 0L;
        }
        // The same pruning runs inside seca, and repeating it here lets the seca count shrink
        // while no fintas happen.
        long preco = Math.round(ctx.numero(P_EM_S) * 1000.0);
        while (!estado.secas.isEmpty() && agora - estado.secas.peekFirst() > preco) {
            estado.secas.pollFirst();
        }
        long janela = Math.round(ctx.numero(GUARDA_RECENTE) * 1000.0);
        // Drops guard records older than the GUARDA_RECENTE window, so the truque auto-pega only
        // picks targets that guarded recently.
        estado.guardaEm.values().removeIf(tempo -> agora - tempo > janela);
    }

    /**
     * While manjado, the finta counts as finta_manjada and opens nothing.
     */
    @Override
    public void aoFinta(ContextoDivino ctx, Estado estado, GanchosII.Finta espec) {
        if (espec == null) { return; }
        long agora = ctx.agoraMs();
        if (manjado(ctx, estado)) { ev(ctx, estado, EV_FINTA, 0, 0); return; }
        // A still-open finta is settled as a seca before the new one starts. That seca may reach
        // P_FINTAS and start manjado, so the check runs again.
        if (estado.fintaAberta) {
            seca(ctx, estado, agora);
            if (manjado(ctx, estado)) { ev(ctx, estado, EV_FINTA, 0, 0); return; }
        }
        estado.fintaAberta = true;
        // The window lasts at least 50 ms even if MORDIDA is 0 or negative, so MORDIDA 0.4 gives
        // agora + 400.
        estado.fintaAte = agora + Math.max(50L, Math.round(ctx.numero(MORDIDA) * 1000.0));
        // The one-shot flag from aplicarBonusDeixa moves onto this finta, so only this finta's
        // seca skips the vigor cost.
        estado.fintaAtualSemVigor = estado.proximaSemVigor;
        estado.proximaSemVigor = false;
        ev(ctx, estado, EV_FINTA, 1, 0);
        // During a truque the finta lands on its own against the most recently guarding target
        // within the window. Using >= lets a later map entry win a tie, and that entry was
        // inserted more recently.
        if (estado.truqueAtivo && agora < estado.truqueAte) {
            UUID melhor = null; long melhorTempo = Long.MIN_VALUE;
            long janela = Math.round(ctx.numero(GUARDA_RECENTE) * 1000.0);
            for (Map.Entry<UUID, Long> e : estado.guardaEm.entrySet()) {
                if (agora - e.getValue() <= janela && e.getValue() >= melhorTempo) {
                    melhorTempo = e.getValue(); melhor = e.getKey();
                }
            }
            if (melhor != null) { pega(ctx, estado, melhor, R_TRUQUE); }
        }
    }

    /**
     * Every GUARDA is recorded, even without an open finta, so a later truque finta can find the
     * target.
     */
    @Override
    public void aoReacaoAlvo(ContextoDivino ctx, Estado estado, GanchosII.ReacaoAlvo espec) {
        if (espec == null || espec.alvo() == null) { return; }
        long agora = ctx.agoraMs();
        if (espec.reacao() == GanchosII.Reacao.GUARDA) {
            // Removing before the put moves the target to the end of insertion order. A plain put
            // would keep its old position.
            estado.guardaEm.remove(espec.alvo());
            estado.guardaEm.put(espec.alvo(), agora);
            // Caps the map at 8 targets by dropping the first key, which is the one whose guard is
            // oldest.
            while (estado.guardaEm.size() > 8) {
                Iterator<UUID> it = estado.guardaEm.keySet().iterator();
                it.next();
                it.remove();
            }
        }
        // Only a reaction inside an open, unexpired finta window becomes a pega. Reactions other
        // than GUARDA, ESQUIVA and GOLPE_INICIO map to -1 and are ignored.
        if (!estado.fintaAberta || agora > estado.fintaAte) { return; }
        int idx = switch (espec.reacao()) {
            case GUARDA -> R_GUARDA;
            case ESQUIVA -> R_ESQUIVA;
            case GOLPE_INICIO -> R_GOLPE;
            default -> -1;
        };
        if (idx >= 0) { pega(ctx, estado, espec.alvo(), idx); }
    }

    /**
     * Resolves a successful finta against alvo and records reacao as the EV_PEGA p2 code.
     */
    private void pega(ContextoDivino ctx, Estado estado, UUID alvo, int reacao) {
        long agora = ctx.agoraMs();
        estado.fintaAberta = false;
        boolean coragem = coragem(ctx, alvo);
        // For example, coragem with G_EXTRA 1 gives nivel 2. A negative G_EXTRA is clamped to 0,
        // so a pega always gives at least 1.
        int nivel = 1 + (coragem ? Math.max(0, (int) Math.round(ctx.numero(G_EXTRA))) : 0);
        int antes = estado.ardil;
        // Capped at max, so with ardil 2 and max 3 a nivel of 2 stores 3. EV_PEGA then reports the
        // real gain of 1, which is 0 at the cap.
        estado.ardil = Math.min(max(ctx), estado.ardil + nivel);
        estado.vendido = alvo;
        estado.vendidoAte = agora + Math.max(50L, Math.round(ctx.numero(VENDIDO) * 1000.0));
        // The extra reactions given by reacaoExtra are rounded and clamped to 0..2.
        estado.vendidoReacao = (int) Math.max(0L, Math.min(2L, Math.round(ctx.numero(VENDIDO_REACAO))));
        estado.vendidoCoragem = coragem;
        // Masking keeps the pega counter in 0..65535, so it wraps to 0 after 65535.
        estado.contadorPegas = (estado.contadorPegas + 1) & 0xFFFF;
        ev(ctx, estado, EV_PEGA, estado.ardil - antes, reacao);
        if (coragem) { ev(ctx, estado, EV_CORAGEM, 1, 0); ponte.graca(ctx, GRACA, alvo); }
        // During a truque each pega also strikes alvo at SEG_MULT. A multiplier of 0 or less skips
        // the strike, and the event fires only when ctx.golpear reports success.
        if (estado.truqueAtivo && agora < estado.truqueAte) {
            double mult = ctx.numero(SEG_MULT);
            if (mult > 0 && ctx.golpear(alvo, mult, TipoGolpe.COMBO, ID_TRUQUE)) {
                ev(ctx, estado, EV_TRUQUE_GOLPE, 0, 0);
            }
        }
        // The streak grows across pegas and is reset by every seca. Reaching PZ_PEGAS (at least 1)
        // pays PROEZA_A and starts the streak over.
        estado.pegasSeguidas++;
        if (estado.pegasSeguidas >= vezesDe(ctx, PZ_PEGAS)) {
            estado.pegasSeguidas = 0;
            proeza(ctx, 0, PROEZA_A, alvo);
        }
    }

    private boolean coragem(ContextoDivino ctx, UUID alvo) {
        if (!ativa(ctx, ItemKit.GRACA, "graca")) { return false; }
        double proporcao = ponte.razaoPoder(ctx, alvo);
        // A NaN or infinite ratio from the bridge never counts. Otherwise the ratio must reach
        // G_PODER, so with G_PODER 1.5 a ratio of 1.5 qualifies and 1.49 does not.
        return Double.isFinite(proporcao) && proporcao >= ctx.numero(G_PODER);
    }

    /**
     * Settles a finta that caught nothing. It breaks the pega streak, may charge vigor and may
     * start manjado.
     */
    private void seca(ContextoDivino ctx, Estado estado, long agora) {
        estado.fintaAberta = false;
        estado.pegasSeguidas = 0;
        boolean semVigor = estado.fintaAtualSemVigor;
        estado.fintaAtualSemVigor = false;
        double custo = ctx.numero(VIGOR);
        // Vigor is charged only for a finta without the sem-vigor flag, only when the cost is
        // positive and only when the context offers the EFEITOS hook.
        if (!semVigor && custo > 0 && ctx.tem(ContextoDivino.Gancho.EFEITOS)) { ctx.gastarVigor(custo); }
        long preco = Math.round(ctx.numero(P_EM_S) * 1000.0);
        estado.secas.addLast(agora);
        // Keeps only secas within P_EM_S of now. With a 10 s window, secas at 0 and 4000 ms are
        // both still counted at 9000 ms.
        while (!estado.secas.isEmpty() && agora - estado.secas.peekFirst() > preco) { estado.secas.pollFirst(); }
        ev(ctx, estado, EV_SECA, estado.secas.size(), semVigor ? 1 : 0);
        // At least one seca is always required, and reaching P_FINTAS starts manjado only if the
        // PRECO item is active for this PvP state.
        if (estado.secas.size() < Math.max(1, (int) Math.round(ctx.numero(P_FINTAS))) || !ativa(ctx, ItemKit.PRECO, "preco")) { return; }
        // The count is cleared before the duration check, so a P_DURACAO of 0 or less still resets
        // the count but starts no penalty.
        estado.secas.clear();
        long duracao = Math.max(0L, Math.round(ctx.numero(P_DURACAO) * 1000.0));
        if (duracao <= 0L) { return; }
        estado.manjadoAte = agora + duracao;
        // Manjado ends any running truque at once, without the truque_fim event that aoPasso would
        // send.
        estado.truqueAtivo = false;
        ev(ctx, estado, EV_MANJADO, (int) duracao, 0);
        ponte.preco(ctx, PRECO);
    }

    private static boolean manjado(ContextoDivino ctx, Estado estado) {
        return estado.manjadoAte > ctx.agoraMs();
    }

    /**
     * True only for the current vendido target while its window is open, including the exact
     * vendidoAte moment.
     */
    private static boolean contraEm(ContextoDivino ctx, Estado estado, UUID alvo) {
        return alvo != null && alvo.equals(estado.vendido) && ctx.agoraMs() <= estado.vendidoAte;
    }

    /**
     * Adds CONTRA_DANO as dealt damage for a contra, or for a strong hit while escondido. Contra
     * takes precedence, so one hit never gets both labels, and mechanic-made hits get neither.
     */
    @Override
    public void contribuirCausado(ContextoDivino ctx, Estado estado, GolpeDivino golpe, PedidosDano pedidos) {
        if (golpe == null || golpe.daMecanica()) { return; }
        boolean contra = contraEm(ctx, estado, golpe.alvo());
        boolean escondido = !contra && estado.escondidoAte > ctx.agoraMs() && golpe.forte();
        if (!contra && !escondido) { return; }
        double dano = ctx.numero(CONTRA_DANO);
        if (dano > 0) { pedidos.causado(dano, contra ? "contra_golpe" : "golpe_escondido"); }
    }

    /**
     * The coragem posture multiplier never lowers posture damage, because Math.max keeps it at 1.0
     * or above.
     */
    @Override
    public double fatorPostura(ContextoDivino ctx, Estado estado, GolpeDivino golpe) {
        if (golpe == null || golpe.alvo() == null || golpe.daMecanica()) { return 1.0; }
        // The second clause covers the 100 ms after aoAcertar has cleared vendido for a coragem
        // contra, so that hit's posture step still sees coragem.
        boolean coragem = (contraEm(ctx, estado, golpe.alvo()) && estado.vendidoCoragem)
            || (golpe.alvo().equals(estado.coragemAlvo) && ctx.agoraMs() - estado.coragemEm <= 100L);
        return coragem ? Math.max(1.0, ctx.numero(G_POSTURA)) : 1.0;
    }

    @Override
    public void aoAcertar(ContextoDivino ctx, Estado estado, GolpeDivino golpe) {
        if (golpe == null || golpe.daMecanica() || golpe.alvo() == null) { return; }
        long agora = ctx.agoraMs();
        // A contra uses up the vendido mark, so only the first hit on the target in the window
        // counts.
        if (contraEm(ctx, estado, golpe.alvo())) {
            boolean coragem = estado.vendidoCoragem;
            estado.vendido = null;
            ev(ctx, estado, EV_CONTRA, coragem ? 1 : 0, 0);
            // Records target and time for the short posture window in fatorPostura and for
            // PROEZA_C in aoQuebrarPostura.
            if (coragem) { estado.coragemAlvo = golpe.alvo(); estado.coragemEm = agora; }
            if (estado.truqueAtivo && agora < estado.truqueAte) {
                estado.contrasNoTruque++;
                // proezaBPaga limits PROEZA_B to once per truque. truque resets it together with
                // contrasNoTruque.
                if (estado.contrasNoTruque >= vezesDe(ctx, PZ_CONTRAS) && !estado.proezaBPaga) {
                    estado.proezaBPaga = true;
                    proeza(ctx, 1, PROEZA_B, golpe.alvo());
                }
            }
        } else if (estado.escondidoAte > agora && golpe.forte()) {
            // A strong hit that is not a contra uses up the armed escondido.
            estado.escondidoAte = 0L;
            ev(ctx, estado, EV_ESCONDIDO, 0, 0);
        }
    }

    /**
     * Pays PROEZA_C when the coragem target's posture breaks within PZ_QUEBRA seconds of the
     * coragem contra. Clearing coragemAlvo stops the same contra from paying twice.
     */
    @Override
    public void aoQuebrarPostura(ContextoDivino ctx, Estado estado, UUID alvo) {
        if (alvo == null || !alvo.equals(estado.coragemAlvo)) { return; }
        if (ctx.agoraMs() - estado.coragemEm > msDe(ctx, PZ_QUEBRA)) { return; }
        estado.coragemAlvo = null;
        proeza(ctx, 2, PROEZA_C, alvo);
    }

    /**
     * While manjado every incoming hit asks for P_RECEBIDO extra received damage, and nothing is
     * added when that value is 0 or less.
     */
    @Override
    public void contribuirRecebido(ContextoDivino ctx, Estado estado, GolpeDivino golpe, PedidosDano pedidos) {
        if (golpe == null || !manjado(ctx, estado)) { return; }
        double custo = ctx.numero(P_RECEBIDO);
        if (custo > 0) { pedidos.recebido(custo, "velho_manjado"); }
    }

    /**
     * Only SEGURAR goes through the caller's cooldown, and truque returns its length in ms. The
     * other action returns a cooldown of 0.
     */
    @Override
    public boolean domRespeitaRecarga(Estado estado, DomEntrada.Acao acao) {
        return acao == DomEntrada.Acao.SEGURAR;
    }

    /**
     * Any action other than SEGURAR arms escondido. It needs PvP permission for "dom", no
     * escondido already running, and enough ardil to pay DOM_CUSTO.
     */
    @Override
    public ResultadoDom aoUsarDom(ContextoDivino ctx, Estado estado, DomEntrada.Acao acao, int nivel) {
        long agora = ctx.agoraMs();
        if (acao == DomEntrada.Acao.SEGURAR) { return truque(ctx, estado, agora); }
        if (!pvpAtivo(ctx, "dom")) { return ResultadoDom.recusado(R_PVP); }
        if (estado.escondidoAte > agora) { return ResultadoDom.recusado(R_ATIVO); }
        int custo = Math.max(0, (int) Math.round(ctx.numero(DOM_CUSTO)));
        if (estado.ardil < custo) { return ResultadoDom.recusado(R_SEM_ARDIL); }
        estado.ardil -= custo;
        // Escondido lasts at least 500 ms, so DOM_PRAZO 8 gives agora + 8000.
        estado.escondidoAte = agora + Math.max(500L, Math.round(ctx.numero(DOM_PRAZO) * 1000.0));
        ev(ctx, estado, EV_ESCONDIDO, 1, 0);
        return ResultadoDom.usado(0L);
    }

    /**
     * Needs kit level 2, PvP permission for "domSegurar", no manjado and SEG_CUSTO ardil. A new
     * truque resets its contra count and the PROEZA_B flag.
     */
    private ResultadoDom truque(ContextoDivino ctx, Estado estado, long agora) {
        if (ctx.nivelKit() < 2) { return ResultadoDom.recusado("maestria"); }
        if (!pvpAtivo(ctx, "domSegurar")) { return ResultadoDom.recusado(R_PVP); }
        if (manjado(ctx, estado)) { return ResultadoDom.recusado(R_MANJADO); }
        int custo = Math.max(0, (int) Math.round(ctx.numero(SEG_CUSTO)));
        if (estado.ardil < custo) { return ResultadoDom.recusado(R_SEM_ARDIL); }
        estado.ardil -= custo;
        estado.truqueAtivo = true;
        // Lasts at least 500 ms, so SEG_DURACAO 5 gives agora + 5000.
        estado.truqueAte = agora + Math.max(500L, Math.round(ctx.numero(SEG_DURACAO) * 1000.0));
        estado.contrasNoTruque = 0;
        estado.proezaBPaga = false;
        ev(ctx, estado, EV_TRUQUE, 1, 0);
        return ResultadoDom.usado(Math.round(ctx.numero(SEG_RECARGA) * 1000.0));
    }

    /**
     * Matching ignores case in ROOT locale. rasteira_do_velho is allowed only while a vendido mark
     * is live, finta always, and any other id never.
     */
    public boolean golpeLiberado(ContextoDivino ctx, Estado estado, String id) {
        if (id == null) { return false; }
        String nome = id.toLowerCase(Locale.ROOT);
        if (GOLPE_RASTEIRA.equals(nome)) { return estado.vendido != null && ctx.agoraMs() <= estado.vendidoAte; }
        return GOLPES.contains(nome);
    }

    public boolean propriedadeAtiva(ContextoDivino ctx, Estado estado) {
        return !manjado(ctx, estado);
    }

    @Override
    public List<String> golpesExclusivos() { return GOLPES; }

    @Override
    public String propriedade() { return PROPRIEDADE; }

    /**
     * Grants vendidoReacao extra reactions only for an offensive action against the vendido target
     * inside its window, and 0 otherwise.
     */
    @Override
    public int reacaoExtra(Estado estado, UUID alvo, LadoGolpe lado, boolean ofensivo, long agora) {
        return estado != null && ofensivo && alvo != null && alvo.equals(estado.vendido) && agora <= estado.vendidoAte
            ? Math.max(0, estado.vendidoReacao) : 0;
    }

    /**
     * Ardil capacity never drops below 1, even if MAX is set to 0.
     */
    public int max(ContextoDivino ctx) {
        return Math.max(1, (int) Math.round(ctx.numero(MAX)));
    }

    public static final List<String> VALORES = List.of("ardil", "pegas_seguidas", "pegas");
    public static final List<String> EVENTOS = List.of(
        "finta", "finta_manjada", "finta_pega", "finta_seca", "contra", "contra_coragem",
        "escondido_armado", "escondido", "truque", "truque_fim", "golpe_truque",
        "coragem", "manjado", "manjado_fim");

    @Override public List<String> valores() { return VALORES; }
    @Override public List<String> eventos() { return EVENTOS; }

    /**
     * Unknown names and null inputs give NaN rather than 0, so a caller can tell a missing value
     * from an empty one.
     */
    @Override
    public double valor(Estado estado, String nome) {
        if (estado == null || nome == null) { return Double.NaN; }
        return switch (nome) {
            case "ardil" -> estado.ardil;
            case "pegas_seguidas" -> estado.pegasSeguidas;
            case "pegas" -> estado.contadorPegas;
            default -> Double.NaN;
        };
    }

    @Override
    public Contagens contagens(Estado estado) {
        return estado == null ? null : estado.contagens;
    }

    /**
     * Maps an event id and its p1 to the counter names that ev adds to, and p2 is not used. Any
     * other id, EV_PROEZA included, maps to nothing.
     */
    public static List<String> medidas(int id, int p1, int p2) {
        return switch (id) {
            case EV_FINTA -> List.of(p1 == 1 ? "finta" : "finta_manjada");
            case EV_PEGA -> List.of("finta_pega");
            case EV_SECA -> List.of("finta_seca");
            // A coragem contra counts under both names, so contra_coragem is a subset of contra.
            case EV_CONTRA -> p1 == 1 ? List.of("contra", "contra_coragem") : List.of("contra");
            case EV_ESCONDIDO -> List.of(p1 == 1 ? "escondido_armado" : "escondido");
            case EV_TRUQUE -> List.of(p1 == 1 ? "truque" : "truque_fim");
            case EV_TRUQUE_GOLPE -> List.of("golpe_truque");
            case EV_CORAGEM -> List.of("coragem");
            case EV_MANJADO -> List.of("manjado");
            case EV_MANJADO_FIM -> List.of("manjado_fim");
            default -> List.of();
        };
    }

    private static long msDe(ContextoDivino ctx, String chave) {
        return Math.round(ctx.numero(chave) * 1000.0);
    }

    private static int vezesDe(ContextoDivino ctx, String chave) {
        return Math.max(1, (int) Math.round(ctx.numero(chave)));
    }

    /**
     * Counters are updated before the context sees the event, and a null Estado still forwards the
     * event.
     */
    private static void ev(ContextoDivino ctx, Estado estado, int id, int p1, int p2) {
        if (estado != null) { for (String s : medidas(id, p1, p2)) { estado.contagens.somar(s); } }
        ctx.evento(id, p1, p2);
    }

    /**
     * Each Par holds two values for one key, such as 1.25 and 1.12 for G_POSTURA.
     */
    private static Map<String, DivinoConfig.Par> padroes() {
        Map<String, DivinoConfig.Par> m = new LinkedHashMap<>();
        m.put(MAX, new DivinoConfig.Par(3.0, 3.0));
        m.put(MORDIDA, new DivinoConfig.Par(0.4, 0.4));
        m.put(VENDIDO, new DivinoConfig.Par(0.6, 0.6));
        m.put(VENDIDO_REACAO, new DivinoConfig.Par(1.0, 1.0));
        m.put(GUARDA_RECENTE, new DivinoConfig.Par(1.5, 1.5));
        m.put(CONTRA_DANO, new DivinoConfig.Par(0.2, 0.1));
        m.put(VIGOR, new DivinoConfig.Par(0.05, 0.05));
        m.put(DOM_CUSTO, new DivinoConfig.Par(1.0, 1.0));
        m.put(DOM_PRAZO, new DivinoConfig.Par(8.0, 8.0));
        m.put(DOM_METADE, new DivinoConfig.Par(0.0, 1.0));
        m.put(SEG_CUSTO, new DivinoConfig.Par(3.0, 3.0));
        m.put(SEG_DURACAO, new DivinoConfig.Par(5.0, 5.0));
        m.put(SEG_MULT, new DivinoConfig.Par(0.5, 0.5));
        m.put(SEG_RECARGA, new DivinoConfig.Par(15.0, 15.0));
        m.put(G_PODER, new DivinoConfig.Par(1.5, 1.5));
        m.put(G_EXTRA, new DivinoConfig.Par(1.0, 1.0));
        m.put(G_POSTURA, new DivinoConfig.Par(1.25, 1.12));
        m.put(P_FINTAS, new DivinoConfig.Par(3.0, 3.0));
        m.put(P_EM_S, new DivinoConfig.Par(10.0, 10.0));
        m.put(P_DURACAO, new DivinoConfig.Par(4.0, 3.0));
        m.put(P_RECEBIDO, new DivinoConfig.Par(0.1, 0.06));
        m.put(ALTO, new DivinoConfig.Par(3.0, 3.0));
        m.put(DEIXA_NIVEL, new DivinoConfig.Par(1.0, 1.0));
        m.put(DEIXA_LAPIDADA, new DivinoConfig.Par(1.0, 1.0));
        m.put(DEIXA_SEM_VIGOR, new DivinoConfig.Par(1.0, 1.0));
        m.put(DEIXA_PVP, new DivinoConfig.Par(0.5, 0.5));
        // Adds a pvpAtivo key for each family that pvpAtivo is called with, all enabled.
        for (String grupo : new String[] {"dom", "domSegurar", "graca", "preco"}) {
            m.put(grupo + ".pvpAtivo", new DivinoConfig.Par(1.0, 1.0));
        }
        m.put(PZ_PEGAS, new DivinoConfig.Par(3.0, 3.0));
        m.put(PZ_CONTRAS, new DivinoConfig.Par(3.0, 3.0));
        m.put(PZ_QUEBRA, new DivinoConfig.Par(1.0, 1.0));
        return Map.copyOf(m);
    }

    @Override
    public int recursoII(Estado estado) { return estado == null ? 0 : estado.ardil; }

    /**
     * Also sets the cap for aplicarBonusDeixa, so that bonus cannot lift ardil past ALTO.
     */
    @Override
    public boolean estadoAlto(ContextoDivino ctx, Estado estado) {
        return estado != null && estado.ardil >= ctx.numero(ALTO);
    }

    /**
     * Slot numbers must match the reader of esquemaPainel 2. Each prazo slot reports 0 once its
     * deadline has passed, so no stale deadlines are shown.
     */
    @Override
    public void painel(ContextoDivino ctx, Estado estado, PainelDados painel) {
        long agora = ctx.agoraMs();
        // The vendido window counts as expired only when agora passes vendidoAte, as in contraEm.
        boolean vendido = estado.vendido != null && agora <= estado.vendidoAte;
        painel.valor(0, estado.ardil)
            .valor(1, max(ctx))
            .valor(2, estado.degrau)
            .bandeiras(P_BITS, manjado(ctx, estado), estado.truqueAtivo && agora < estado.truqueAte, vendido)
            .prazo(P_MANJADO_ATE, estado.manjadoAte > agora ? estado.manjadoAte : 0L)
            .prazo(P_TRUQUE_ATE, estado.truqueAtivo && estado.truqueAte > agora ? estado.truqueAte : 0L)
            .valor(P_PEGAS, estado.contadorPegas)
            .prazo(P_MORDIDA_ATE, estado.fintaAberta && estado.fintaAte > agora ? estado.fintaAte : 0L)
            .bandeiras(P_BITS2, estado.escondidoAte > agora, vendido && estado.vendidoCoragem, estado.proximaSemVigor)
            .valor(P_SECAS, estado.secas.size())
            .prazo(P_VENDIDO_ATE, vendido ? estado.vendidoAte : 0L);
    }

    @Override
    public void visivel(ContextoDivino ctx, Estado estado, VisivelDados visivel) {
        long agora = ctx.agoraMs();
        // 0 means not escondido, 1 means escondido, and 2 means escondido with DOM_METADE above 0.
        int visibilidade = estado.escondidoAte > agora ? (ctx.numero(DOM_METADE) > 0 ? 2 : 1) : 0;
        visivel.valor(0, estado.ardil)
            .valor(1, max(ctx))
            .bandeiras(2, estadoAlto(ctx, estado), estado.truqueAtivo && agora < estado.truqueAte, manjado(ctx, estado))
            .valor(V_ESCONDIDO, visibilidade)
            .valor(V_DEGRAU, estado.degrau);
    }

    @Override
    public boolean precoAtivo(ContextoDivino ctx, Estado estado) {
        return estado != null && manjado(ctx, estado);
    }

    @Override
    public long precoRestanteMs(ContextoDivino ctx, Estado estado) {
        return estado == null ? 0L : Math.max(0L, estado.manjadoAte - ctx.agoraMs());
    }

    /**
     * Keeps the fraction 1 - f of ardil, rounded down. A NaN fraction is treated as 0 and the
     * fraction is clamped to 0..1, so ardil 3 with f 0.5 becomes 1.
     */
    @Override
    public void aoGuardar(ContextoDivino ctx, Estado estado, double fracao) {
        double f = Math.max(0.0, Math.min(1.0, Double.isFinite(fracao) ? fracao : 0.0));
        // Fight state is also dropped, but manjadoAte and the seca history remain.
        estado.ardil = (int) Math.floor(estado.ardil * (1.0 - f));
        esquecerLuta(estado);
    }

    @Override
    public boolean aoRestaurar(ContextoDivino ctx, Estado estado, long expiraEpoca) {
        estado.degrau = Math.max(0, Math.min(3, ctx.lapidacao()));
        // Ardil is clamped to the current max, since the stored value may be above the cap in the
        // active config.
        estado.ardil = Math.min(max(ctx), estado.ardil);
        esquecerLuta(estado);
        return true;
    }

    /**
     * Unlike aoGuardar, this also clears ardil, manjado and the sem-vigor flag. The seca history
     * and counters stay.
     */
    @Override
    public void aoPerderGuardado(ContextoDivino ctx, Estado estado) {
        estado.ardil = 0;
        estado.manjadoAte = 0L;
        estado.proximaSemVigor = false;
        esquecerLuta(estado);
    }

    /**
     * Clears only short-lived fight links. truqueAte and fintaAte may keep old values, but the
     * cleared flags make them unused.
     */
    private static void esquecerLuta(Estado estado) {
        estado.fintaAberta = false;
        estado.vendido = null;
        estado.truqueAtivo = false;
        estado.escondidoAte = 0L;
        estado.pegasSeguidas = 0;
        estado.guardaEm.clear();
    }

    /**
     * Adds bonus ardil up to min(max, ALTO), and never lowers ardil that is already at or above
     * that cap.
     */
    @Override
    public void aplicarBonusDeixa(ContextoDivino ctx, Estado estado, boolean lapidada, boolean emPvp) {
        double bonus = ctx.numero(lapidada ? DEIXA_LAPIDADA : DEIXA_NIVEL);
        if (bonus <= 0) { return; }
        // In PvP the bonus is scaled and rounded down, but never below 1. A bonus of 1 with a
        // fraction of 0.5 gives floor(0.5) = 0, which is raised to 1.
        if (emPvp) { bonus = Math.max(1.0, Math.floor(bonus * ctx.numero(DEIXA_PVP))); }
        int teto = Math.min(max(ctx), (int) Math.round(ctx.numero(ALTO)));
        if (estado.ardil < teto) { estado.ardil = Math.min(teto, estado.ardil + (int) bonus); }
        // A lapidada bonus can also free the next finta's seca from the vigor cost.
        if (lapidada && ctx.numero(DEIXA_SEM_VIGOR) > 0) { estado.proximaSemVigor = true; }
    }

    /**
     * The visivel index, 0, 1 or 2 for proezas A, B and C, becomes p1 of EV_PROEZA. This event
     * goes straight to ctx, so it adds nothing to Contagens.
     */
    private void proeza(ContextoDivino ctx, int visivel, String id, UUID alvo) {
        ctx.evento(EV_PROEZA, visivel, 0);
        ponte.proeza(ctx, id, alvo);
    }

    /**
     * Outside PvP every family is allowed. Inside PvP the family's pvpAtivo key must be above 0.
     */
    static boolean pvpAtivo(ContextoDivino ctx, String familia) {
        return !ctx.emPvp() || ctx.numero(familia + ".pvpAtivo", true) > 0;
    }

    /**
     * Combines item ownership with the PvP switch, and the graca and preco effects require both.
     */
    static boolean ativa(ContextoDivino ctx, ItemKit kit, String familia) {
        return ctx.item(kit) && pvpAtivo(ctx, familia);
    }
}
