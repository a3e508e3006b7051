/*
 * Wraps a finished race mechanic (the base) and adds per-session node state without changing how
 * the base behaves. Every hook turns the incoming context into a ContextoComNos tied to the
 * session's extra state X and then forwards to the base, or to the LadoDivino, CorrenteII or
 * MedidasII side of the same object. X objects are kept in an identity map per state and an owner
 * map per player, so each player keeps X for only the newest session. X is created in novoEstado,
 * cleared through limpar on world change, storing and untransforming, and forgotten when the form
 * ends or the stored form is lost. The class itself also counts incoming hits into the levou_3,
 * levou_5 and levou_ki events.
 */
package com.dragonminez.champions.divino.arvore.racas.comum6a10;

import com.dragonminez.champions.divino.AvaliacaoTreino;
import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DivinoTetos;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.GolpeEvitado;
import com.dragonminez.champions.divino.LadoGolpe;
import com.dragonminez.champions.divino.MotivoFim;
import com.dragonminez.champions.divino.Movimento;
import com.dragonminez.champions.divino.PainelDados;
import com.dragonminez.champions.divino.PedidosDano;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.ResultadoDom;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.arvore.servidor.ArvoreDivinaServico;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.patamar2.LadoDivino;
import com.dragonminez.champions.divino.patamar2.MecanicaDivinaII;
import com.dragonminez.champions.divino.racas2.comum.Contagens;
import com.dragonminez.champions.divino.racas2.comum.CorrenteII;
import com.dragonminez.champions.divino.racas2.comum.MedidasII;
import com.dragonminez.champions.linhagem.TipoDefesa;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * S is the base's session state and X the extra node state kept alongside it; subclasses supply
 * novoX, habilidade and recargaPadrao, and may override the protected hooks.
 */
public abstract class MecanicaComNos<S, X extends EstadoNos> implements MecanicaDivinaII<S>, CorrenteII<S>,
        MedidasII<S> {

    /**
     * Returned by usarHabilidade when the session has no X yet, or no hook has run yet to cache a
     * context.
     */
    public static final String SEM_FORMA = "sem_forma";

    /**
     * Returned by usarHabilidade while the player is suppressed or in a scene; nothing runs and no
     * recharge is set.
     */
    public static final String AGORA_NAO = "b.agora_nao";

    public static final String SEM_ALVO = "b.sem_alvo";

    /**
     * If more than 12 s pass between hits or the player's own blows, levou discards the recent-hit
     * window before counting the new hit.
     */
    static final long LUTA_PAROU_MS = 12_000L;

    /**
     * Hits older than 60 s are dropped from the front of the window on each new hit.
     */
    static final long LEVADOS_MS = 60_000L;

    /**
     * base, lado, corrente and medidas all hold the same constructor argument, typed for each
     * interface it is called through.
     */
    protected final MecanicaDivinaII<S> base;

    private final LadoDivino<S> lado;
    protected final CorrenteII<S> corrente;
    protected final MedidasII<S> medidas;
    private final List<String> eventos;
    private final List<String> valores;
    /**
     * Keyed by reference, not equals, so each state object gets its own X; wrapped as synchronized
     * because hooks and usarHabilidade reach it from different calls.
     */
    private final Map<S, X> porEstado =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Maps a player UUID to the one state whose X is current, so x() can drop the X of an older
     * state for the same player.
     */
    private final Map<UUID, S> porDono =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * eventosDosNos and valoresDosNos run here, before any subclass field is assigned, so they may
     * only return constants. LinkedHashSet keeps first positions and drops repeats: base events
     * [a, b] plus node events [b, c] give [a, b, c, levou_3, levou_5, levou_ki].
     */
    protected <M extends MecanicaDivinaII<S> & CorrenteII<S> & MedidasII<S>>
    MecanicaComNos(M baseFinal) {
        this.base = baseFinal;
        this.lado = baseFinal;
        this.corrente = baseFinal;
        this.medidas = baseFinal;
        LinkedHashSet<String> eventosTodos = new LinkedHashSet<>(baseFinal.eventos());
        eventosTodos.addAll(this.eventosDosNos());
        eventosTodos.addAll(List.of("levou_3", "levou_5", "levou_ki"));
        this.eventos = List.copyOf(eventosTodos);
        LinkedHashSet<String> valoresTodos = new LinkedHashSet<>(baseFinal.valores());
        valoresTodos.addAll(this.valoresDosNos());
        this.valores = List.copyOf(valoresTodos);
    }

    public abstract List<String> nos();

    /**
     * Called once per new state by x(); the result must be an EstadoNos, since x() casts it to set
     * the owner.
     */
    protected abstract X novoX();

    protected List<String> eventosDosNos() {
        return List.of();
    }

    protected List<String> valoresDosNos() {
        return List.of();
    }

    /**
     * NaN means the subclass has no value for this name, and valor() falls back to the base
     * measures.
     */
    protected double valorDosNos(S s, X x, String nome) {
        return Double.NaN;
    }

    /**
     * A non-empty id is handed back to the caller unchanged and skips the default recharge; null
     * or "" means the default recharge applies.
     */
    protected abstract String habilidade(ContextoComNos<S, X> k, S s, X x, String skill, int tecla);

    /**
     * Index 0 is the default recharge in seconds and index 1 the maximum, both passed to num for
     * the "recargaS" field.
     */
    public abstract double[] recargaPadrao(String skill);

    /**
     * Runs before the base reacts to a world change, being stored, or untransforming.
     */
    protected void limpar(ContextoComNos<S, X> k, S s, X x) {
    }

    protected void antesDoPasso(ContextoComNos<S, X> k, S s, X x, long agoraMs) {
    }

    protected void depoisDoPasso(ContextoComNos<S, X> k, S s, X x, long agoraMs) {
    }

    /**
     * The f-hooks below return their input unchanged, and fPagarVida returns false, unless a
     * subclass overrides them.
     */
    protected double fNumero(ContextoComNos<S, X> k, S s, X x, String chave, boolean pvp, double padrao) {
        return padrao;
    }

    protected Golpe fGolpe(ContextoComNos<S, X> k, S s, X x, Golpe g) {
        return g;
    }

    protected GanchosII.ProjetilPedido fProjetil(ContextoComNos<S, X> k, S s, X x, GanchosII.ProjetilPedido p) {
        return p;
    }

    protected boolean fSoltarLaco(ContextoComNos<S, X> k, S s, X x, String skill) {
        return true;
    }

    protected boolean fPagarVida(ContextoComNos<S, X> k, S s, X x, BigDecimal fracao, BigDecimal padrao) {
        return false;
    }

    protected double fImpulso(ContextoComNos<S, X> k, S s, X x, UUID quem, double forca) {
        return forca;
    }

    protected long fRecargaAlvo(ContextoComNos<S, X> k, S s, X x, UUID quem, String skill, long recargaMs) {
        return recargaMs;
    }

    protected double fVelocidade(ContextoComNos<S, X> k, S s, X x, double velocidade) {
        return velocidade;
    }

    /**
     * Returns the existing X or makes one on first use. If this player's owner entry pointed at a
     * different state, that state's X is removed, leaving one tracked session per player.
     */
    @SuppressWarnings("unchecked")
    protected final X x(ContextoDivino k, S s) {
        Object ja = porEstado.get(s);
        if (ja != null) {
            return (X) ja;
        }
        Object novo = novoX();
        ((EstadoNos) novo).dono = k.jogadorId();
        Object antigo = porDono.put(((EstadoNos) novo).dono, s);
        if (antigo != null && antigo != s) {
            porEstado.remove(antigo);
        }
        porEstado.put(s, (X) novo);
        return (X) novo;
    }

    public final X nosDe(S s) {
        return s == null ? null : porEstado.get(s);
    }

    /**
     * Reuses the incoming context when it already wraps this same state. Otherwise it reuses the
     * context cached in X, and rebuilds it only when the base context or the state changed, so
     * usarHabilidade can later reach the most recent one.
     */
    @SuppressWarnings("unchecked")
    protected final ContextoComNos<S, X> k(ContextoDivino k, S s) {
        if (k instanceof ContextoComNos<?, ?> c && c.s == s) {
            return (ContextoComNos<S, X>) c;
        }
        X x = x(k, s);
        ContextoComNos<?, ?> ja = x.contexto;
        if (ja == null || ja.base != k || ja.s != s) {
            ja = new ContextoComNos<>(this, k, s, x);
            x.contexto = ja;
        }
        return (ContextoComNos<S, X>) ja;
    }

    /**
     * Null when X is missing or no hook has cached a context yet.
     */
    @SuppressWarnings("unchecked")
    protected final ContextoComNos<S, X> ultimo(X x) {
        return x == null ? null : (ContextoComNos<S, X>) x.contexto;
    }

    /**
     * The two-argument remove clears the owner entry only if it still points at s, so a newer
     * session for the same player keeps its mapping.
     */
    private void esquecer(S s) {
        X x = porEstado.remove(s);
        if (x != null && x.dono != null) {
            porDono.remove(x.dono, s);
        }
    }

    public final int sessoes() {
        return porEstado.size();
    }

    protected static double num(String skill, String campo, boolean pvp, double padrao, double max) {
        return NosII.num(skill, campo, pvp, padrao, max);
    }

    /**
     * Truncates toward zero: 1.5 s gives 1500 ms and 0.0004 s gives 0.
     */
    protected static long ms(double segundos) {
        return (long) (segundos * 1000.0);
    }

    /**
     * NaN when either position is missing, so comparisons against a range are false.
     */
    protected static double dist(ContextoDivino.Posicao a, ContextoDivino.Posicao b) {
        return a == null || b == null ? Double.NaN : Math.sqrt(a.distancia2(b));
    }

    /**
     * The config must allow the skill for the current PvP or PvE mode; when a player entity is
     * present, the tree service must also report it usable.
     */
    protected final boolean habilidadeVale(ContextoComNos<S, X> k, String skill) {
        ServerPlayer p = k.jogador();
        return NosII.habilidadeVale(skill, k.emPvp())
                && (p == null || ArvoreDivinaServico.usavel(p, skill));
    }

    protected final void conta(S s, String chave) {
        medidas.contagens(s).somar(chave);
    }

    /**
     * Has no context argument, so it works from the context cached by the last hook. A subclass
     * returning null or "" starts the default recharge and "" is returned; for example num giving
     * 8.0 sets a recharge of 8000 ms from agoraMs.
     */
    public final String usarHabilidade(S s, String skill, int tecla) {
        var x = nosDe(s);
        var k = ultimo(x);
        if (k == null) {
            return SEM_FORMA;
        }
        if (k.suprimido() || k.emCena()) {
            return AGORA_NAO;
        }
        String id = habilidade(k, s, x, skill, tecla);
        if (id != null && !id.isEmpty()) {
            return id;
        }
        double[] rec = recargaPadrao(skill);
        NosII.recarregar(x.dono, skill, k.agoraMs(),
                ms(num(skill, "recargaS", k.emPvp(), rec[0], rec[1])));
        return "";
    }

    @Override
    public final RacaDivina raca() {
        return base.raca();
    }

    @Override
    public final int esquemaPainel() {
        return base.esquemaPainel();
    }

    @Override
    public final Map<String, DivinoConfig.Par> numerosPadrao() {
        return base.numerosPadrao();
    }

    @Override
    public final List<String> proezas() {
        return base.proezas();
    }

    @Override
    public final List<String> golpesExclusivos() {
        return corrente.golpesExclusivos();
    }

    @Override
    public final String propriedade() {
        return corrente.propriedade();
    }

    /**
     * Creates X at once, so usarHabilidade can find it before the first step.
     */
    @Override
    public final S novoEstado(ContextoDivino k) {
        S estado = base.novoEstado(k);
        x(k, estado);
        return estado;
    }

    @Override
    public void aoTransformar(ContextoDivino k, S s) {
        base.aoTransformar(k(k, s), s);
    }

    /**
     * Subclass work before and after the base step sees the same wrapped context and X.
     */
    @Override
    public final void aoPasso(ContextoDivino k, S s, long agoraMs) {
        var kk = k(k, s);
        antesDoPasso(kk, s, kk.x, agoraMs);
        base.aoPasso(kk, s, agoraMs);
        depoisDoPasso(kk, s, kk.x, agoraMs);
    }

    @Override
    public void contribuirCausado(ContextoDivino k, S s, GolpeDivino g, PedidosDano p) {
        base.contribuirCausado(k(k, s), s, g, p);
    }

    @Override
    public void contribuirRecebido(ContextoDivino k, S s, GolpeDivino g, PedidosDano p) {
        base.contribuirRecebido(k(k, s), s, g, p);
    }

    @Override
    public void aoResolverRecebido(ContextoDivino k, S s, GolpeDivino g, DivinoTetos.Resultado r) {
        base.aoResolverRecebido(k(k, s), s, g, r);
    }

    /**
     * Only blows not produced by the mechanic itself mark the player as still fighting.
     */
    @Override
    public void aoAcertar(ContextoDivino k, S s, GolpeDivino g) {
        var kk = k(k, s);
        if (!g.daMecanica()) {
            kk.x.ultimaLuta = k.agoraMs();
        }
        base.aoAcertar(kk, s, g);
    }

    @Override
    public void aoApanhar(ContextoDivino k, S s, GolpeDivino g) {
        var kk = k(k, s);
        levou(kk, s, g);
        base.aoApanhar(kk, s, g);
    }

    /**
     * Ignores hits with no attacker or a value of zero or less. With hits at 0, 1 and 2 s, the
     * third hit makes the window size exactly 3 and counts levou_3 once; the fifth counts levou_5
     * and empties the window, so the cycle starts again.
     */
    private void levou(ContextoComNos<S, X> k, S s, GolpeDivino g) {
        if (g.atacante() == null || g.valor().signum() <= 0) {
            return;
        }
        long agora = k.agoraMs();
        X x = k.x;
        if (agora - x.ultimaLuta > LUTA_PAROU_MS) {
            x.levados.clear();
        }
        x.ultimaLuta = agora;
        while (!x.levados.isEmpty() && agora - x.levados.peekFirst() > LEVADOS_MS) {
            x.levados.pollFirst();
        }
        x.levados.addLast(agora);
        if (g.ki()) {
            conta(s, "levou_ki");
        }
        if (x.levados.size() == 3) {
            conta(s, "levou_3");
        }
        if (x.levados.size() >= 5) {
            conta(s, "levou_5");
            x.levados.clear();
        }
    }

    @Override
    public void aoMover(ContextoDivino k, S s, Movimento m) {
        base.aoMover(k(k, s), s, m);
    }

    @Override
    public ResultadoDom aoUsarDom(ContextoDivino k, S s, DomEntrada.Acao a, int tecla) {
        return base.aoUsarDom(k(k, s), s, a, tecla);
    }

    @Override
    public final boolean domRespeitaRecarga(DomEntrada.Acao a) {
        return base.domRespeitaRecarga(a);
    }

    @Override
    public final boolean domRespeitaRecarga(S s, DomEntrada.Acao a) {
        return base.domRespeitaRecarga(s, a);
    }

    @Override
    public final void aoTrocarMundo(ContextoDivino k, S s) {
        var kk = k(k, s);
        limpar(kk, s, kk.x);
        base.aoTrocarMundo(kk, s);
    }

    /**
     * finally forgets the session even if limpar or the base throws, so no stale X stays mapped.
     */
    @Override
    public final void aoDestransformar(ContextoDivino k, S s, MotivoFim m) {
        var kk = k(k, s);
        try {
            limpar(kk, s, kk.x);
            base.aoDestransformar(kk, s, m);
        } finally {
            esquecer(s);
        }
    }

    @Override
    public void painel(ContextoDivino k, S s, PainelDados d) {
        base.painel(k(k, s), s, d);
    }

    @Override
    public void aoDefesaPerfeita(ContextoDivino k, S s, TipoDefesa tipo, UUID atacante) {
        base.aoDefesaPerfeita(k(k, s), s, tipo, atacante);
    }

    @Override
    public boolean aoChamadoDeAlma(ContextoDivino k, S s) {
        return base.aoChamadoDeAlma(k(k, s), s);
    }

    @Override
    public void aoQuebrarPostura(ContextoDivino k, S s, UUID alvo) {
        base.aoQuebrarPostura(k(k, s), s, alvo);
    }

    @Override
    public void aoPosturaQuebrada(ContextoDivino k, S s) {
        base.aoPosturaQuebrada(k(k, s), s);
    }

    @Override
    public void aoDerrotar(ContextoDivino k, S s, UUID alvo) {
        base.aoDerrotar(k(k, s), s, alvo);
    }

    @Override
    public void aoMorteEvitada(ContextoDivino k, S s) {
        base.aoMorteEvitada(k(k, s), s);
    }

    @Override
    public double fatorPostura(ContextoDivino k, S s, GolpeDivino g) {
        return base.fatorPostura(k(k, s), s, g);
    }

    @Override
    public double fatorCustoMovimento(ContextoDivino k, S s, Movimento m) {
        return base.fatorCustoMovimento(k(k, s), s, m);
    }

    @Override
    public void visivel(ContextoDivino k, S s, VisivelDados d) {
        base.visivel(k(k, s), s, d);
    }

    @Override
    public AvaliacaoTreino avaliarTreino(ContextoDivino k, S s) {
        return base.avaliarTreino(k(k, s), s);
    }

    @Override
    public void aoEmenda(ContextoDivino k, S s, GanchosII.Emenda e) {
        base.aoEmenda(k(k, s), s, e);
    }

    @Override
    public void aoFinta(ContextoDivino k, S s, GanchosII.Finta f) {
        base.aoFinta(k(k, s), s, f);
    }

    @Override
    public void aoReacaoAlvo(ContextoDivino k, S s, GanchosII.ReacaoAlvo r) {
        base.aoReacaoAlvo(k(k, s), s, r);
    }

    @Override
    public void aoTecnicaDoAlvo(ContextoDivino k, S s, GanchosII.TecnicaUsada t) {
        base.aoTecnicaDoAlvo(k(k, s), s, t);
    }

    @Override
    public String aoGolpeForteVindo(ContextoDivino k, S s, GanchosII.GolpeVindo g) {
        return base.aoGolpeForteVindo(k(k, s), s, g);
    }

    @Override
    public void aoInterceptou(ContextoDivino k, S s, GanchosII.GolpeVindo g, String i) {
        base.aoInterceptou(k(k, s), s, g, i);
    }

    @Override
    public void aoDuploApanhou(ContextoDivino k, S s, String i, boolean emPvp) {
        base.aoDuploApanhou(k(k, s), s, i, emPvp);
    }

    @Override
    public void aoCargaDoAlvo(ContextoDivino k, S s, GanchosII.TecnicaUsada t) {
        base.aoCargaDoAlvo(k(k, s), s, t);
    }

    @Override
    public double fatorPosturaRecebida(ContextoDivino k, S s, GolpeDivino g) {
        return base.fatorPosturaRecebida(k(k, s), s, g);
    }

    @Override
    public void aoGolpeEvitado(ContextoDivino k, S s, GolpeEvitado e) {
        base.aoGolpeEvitado(k(k, s), s, e);
    }

    @Override
    public void aoGuarda(ContextoDivino k, S s, boolean pvp, long agoraMs) {
        base.aoGuarda(k(k, s), s, pvp, agoraMs);
    }

    @Override
    public final int recursoII(S s) {
        return base.recursoII(s);
    }

    @Override
    public boolean estadoAlto(ContextoDivino k, S s) {
        return base.estadoAlto(k(k, s), s);
    }

    @Override
    public void aplicarBonusDeixa(ContextoDivino k, S s, boolean negro, boolean aoPerfurar) {
        base.aplicarBonusDeixa(k(k, s), s, negro, aoPerfurar);
    }

    @Override
    public boolean precoAtivo(ContextoDivino k, S s) {
        return lado.precoAtivo(k(k, s), s);
    }

    @Override
    public long precoRestanteMs(ContextoDivino k, S s) {
        return lado.precoRestanteMs(k(k, s), s);
    }

    /**
     * Node state is cleared before the base stores the form; X itself stays mapped for a later
     * restore.
     */
    @Override
    public final void aoGuardar(ContextoDivino k, S s, double fracaoCheia) {
        var kk = k(k, s);
        limpar(kk, s, kk.x);
        lado.aoGuardar(kk, s, fracaoCheia);
    }

    @Override
    public boolean aoRestaurar(ContextoDivino k, S s, long agoraMs) {
        return lado.aoRestaurar(k(k, s), s, agoraMs);
    }

    /**
     * The session is forgotten even if the base throws.
     */
    @Override
    public final void aoPerderGuardado(ContextoDivino k, S s) {
        try {
            lado.aoPerderGuardado(k(k, s), s);
        } finally {
            esquecer(s);
        }
    }

    @Override
    public int elosExtra(S s, boolean cheio) {
        return corrente.elosExtra(s, cheio);
    }

    @Override
    public double alcanceFinalExtra(S s, UUID id) {
        return corrente.alcanceFinalExtra(s, id);
    }

    @Override
    public int reacaoExtra(S s, UUID atacante, LadoGolpe t, boolean cheio, long agoraMs) {
        return corrente.reacaoExtra(s, atacante, t, cheio, agoraMs);
    }

    @Override
    public String finalVira(S s) {
        return corrente.finalVira(s);
    }

    @Override
    public void aoGolpeExclusivo(S s, String id, UUID atacante, boolean cheio, double defesaRetirada, long agoraMs) {
        corrente.aoGolpeExclusivo(s, id, atacante, cheio, defesaRetirada, agoraMs);
    }

    @Override
    public void aoFinalErrou(S s, boolean cheio, long agoraMs) {
        corrente.aoFinalErrou(s, cheio, agoraMs);
    }

    @Override
    public final List<String> valores() {
        return valores;
    }

    @Override
    public final List<String> eventos() {
        return eventos;
    }

    /**
     * The subclass value wins unless it is NaN. A missing X or a null key goes straight to the
     * base measures.
     */
    @Override
    public final double valor(S s, String chave) {
        X x = nosDe(s);
        double v = x == null || chave == null ? Double.NaN : valorDosNos(s, x, chave);
        return Double.isNaN(v) ? medidas.valor(s, chave) : v;
    }

    @Override
    public final Contagens contagens(S s) {
        return medidas.contagens(s);
    }

    /**
     * Returns a new mutable list of the same elements, so the caller can change it without
     * touching the source.
     */
    protected static <T> List<T> copia(List<T> origem) {
        return new ArrayList<>(origem);
    }
}
