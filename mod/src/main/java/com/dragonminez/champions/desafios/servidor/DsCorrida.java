/*
 * Holds the whole state of one challenge run: identity fixed in the constructor, the member
 * roster, phase timing, and many package-private fields that classes in this package read and
 * write directly. Two counters advance independently: agora through avancar and real through
 * avancarReal. fase() stamps a phase's start from real, so naFase measures time on that counter.
 * The unit, music and announcer helpers each receive this run as it is built, and efeitos and
 * pontuacao are derived from the run's retrato.
 */
package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.desafios.comum.DsFase;
import com.dragonminez.champions.desafios.comum.DsResultado;
import com.dragonminez.champions.desafios.comum.DsSistema;
import com.dragonminez.champions.desafios.comum.DsTempos;
import com.dragonminez.champions.desafios.servidor.dados.DsDados;
import com.dragonminez.champions.desafios.servidor.dados.DsJustica;
import com.dragonminez.champions.desafios.servidor.dados.DsLastStandDef;
import com.dragonminez.champions.desafios.servidor.dados.DsRiftDef;
import com.dragonminez.champions.desafios.servidor.nucleo.DsAjustes;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.google.gson.JsonArray;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class DsCorrida {

    /**
     * Identity and configuration, all set once in the constructor; null strings become empty
     * strings.
     */
    private final String run;
    private final UUID id;
    private final DsSistema sistema;
    private final String catalogo;
    private final String arena;
    private final String instancia;
    private final int tier;
    private final long semente;
    private final boolean pvp;
    private final ServerLevel nivel;
    private final DsDados.Retrato retrato;
    private final DsAjustes ajustes = new DsAjustes();
    /**
     * Keyed by player UUID in join order, so online(), emJogo() and membros() list members in the
     * order they were added.
     */
    private final Map<UUID, DsMembro> membros = new LinkedHashMap<>();
    private final List<String> mutadores = new ArrayList<>();
    /**
     * Free-form per-run storage, returned as the live map rather than a copy, so every holder of
     * the run shares it.
     */
    private final Map<String, Object> dados = new HashMap<>();
    private final DsEfeitosRun efeitos;
    private final DsPontuacao pontuacao;
    private final DsDiretorIntensidade diretor = new DsDiretorIntensidade();
    private final Map<String, int[]> altos = DsTempos.retratoAltos();

    /**
     * Phase state; inicioFase is measured on the real counter, not on agora.
     */
    private DsFase fase = DsFase.NENHUMA;
    private int indice;
    private int total;
    private int agora;
    private int inicioFase;
    private int duracaoFase;
    private DsResultado resultado = DsResultado.NENHUM;

    @Nullable
    DsSala sala;
    DsPlano plano;
    DsFluxo fluxo;
    DsRiftDef defRift;
    DsLastStandDef defLs;
    /**
     * Package-private, so classes in this package set these directly, bypassing the clamping the
     * public setters apply.
     */
    int aggroRodizio;
    int salasLimpas;
    int bauGraus;
    int tempoPar;
    int tempoLimite;
    boolean congelado;
    int sequencia;
    int sequenciaMax;
    boolean quedaNaOnda;
    @Nullable
    DsUnidade chefe;
    String chefeId = "";
    String chefeNome = "";
    float chefeVida;
    float chefePostura;
    int chefeFase;
    int chefeFases;

    final Set<UUID> pularam = new HashSet<>();
    final Set<UUID> prontos = new HashSet<>();
    final Set<UUID> fecharam = new HashSet<>();
    @Nullable
    java.util.List<DsEconomia.Saida> pagamento;
    final java.util.List<DsEconomia.Saida> avulsos = new java.util.ArrayList<>();
    final java.util.Map<UUID, String> avulsosResultado = new java.util.LinkedHashMap<>();
    int cenaGasta;
    boolean primeiraVez;
    boolean encerrada;

    /**
     * Normalises every input: null strings become empty, a null UUID becomes a random one, a null
     * system becomes RIFT and a null retrato becomes DsDados.retrato(). The tier is clamped to
     * 1..8, so 0 gives 1 and 12 gives 8.
     */
    public DsCorrida(String run, UUID uuid, DsSistema sistema, String catalogo, String arena, int tier,
                     long semente, boolean pvp, String instancia, ServerLevel nivel, DsDados.Retrato retrato) {
        this.run = run == null ? "" : run;
        this.id = uuid == null ? UUID.randomUUID() : uuid;
        this.sistema = sistema == null ? DsSistema.RIFT : sistema;
        this.catalogo = catalogo == null ? "" : catalogo;
        this.arena = arena == null ? "" : arena;
        this.tier = Math.max(1, Math.min(8, tier));
        this.semente = semente;
        this.pvp = pvp;
        this.instancia = instancia == null ? "" : instancia;
        this.nivel = nivel;
        this.retrato = retrato == null ? DsDados.retrato() : retrato;
        // efeitos and pontuacao read from retrato, so they rely on the null fallback on the
        // previous line having run first.
        this.efeitos = new DsEfeitosRun(this.run, DsJustica.de(this.retrato.geral().bruto()));
        this.pontuacao = new DsPontuacao(this.retrato.economia().pontos());
    }

    public String run() { return run; }
    public UUID id() { return id; }
    public DsSistema sistema() { return sistema; }
    public boolean rift() { return sistema == DsSistema.RIFT; }
    public String catalogo() { return catalogo; }
    public String arena() { return arena; }
    public String instancia() { return instancia; }
    public int tier() { return tier; }
    public long semente() { return semente; }
    public boolean pvp() { return pvp; }
    public ServerLevel nivel() { return nivel; }
    public DsDados.Retrato retrato() { return retrato; }
    /**
     * Returns the live map, which callers share with the run.
     */
    public Map<String, int[]> altos() { return altos; }
    public DsAjustes ajustes() { return ajustes; }

    /**
     * Read-only view in insertion order; changes go through mutador().
     */
    public List<String> mutadores() { return Collections.unmodifiableList(mutadores); }
    public boolean temMutador(String nome) { return mutadores.contains(nome); }

    public Collection<DsMembro> membros() { return Collections.unmodifiableCollection(membros.values()); }
    @Nullable public DsMembro membro(UUID uuid) { return uuid == null ? null : membros.get(uuid); }
    @Nullable public DsMembro membro(ServerPlayer player) { return player == null ? null : membros.get(player.m_20148_()); }
    public boolean membroDe(ServerPlayer player) { return player != null && membros.containsKey(player.m_20148_()); }

    /**
     * Returns members whose jogador lookup on the level's server finds a player, or an empty list
     * when the run has no level.
     */
    public List<ServerPlayer> online() {
        List<ServerPlayer> lista = new ArrayList<>();
        if (nivel == null) {
            return lista;
        }
        for (DsMembro membro : membros.values()) {
            ServerPlayer player = membro.jogador(nivel.m_7654_());
            if (player != null) {
                lista.add(player);
            }
        }
        return lista;
    }

    public List<ServerPlayer> emJogo() {
        List<ServerPlayer> lista = new ArrayList<>();
        if (nivel == null) {
            return lista;
        }
        // Same as online(), but skips members not marked as in game.
        for (DsMembro membro : membros.values()) {
            if (!membro.emJogo()) {
                continue;
            }
            ServerPlayer player = membro.jogador(nivel.m_7654_());
            if (player != null) {
                lista.add(player);
            }
        }
        return lista;
    }

    public Map<String, Object> dados() { return dados; }
    public DsEfeitosRun efeitos() { return efeitos; }
    public DsPontuacao pontuacao() { return pontuacao; }
    public DsDiretorIntensidade diretor() { return diretor; }

    public DsFase fase() { return fase; }
    public int indice() { return indice; }
    public int total() { return total; }
    public int agora() { return agora; }
    public int inicioFase() { return inicioFase; }
    public int duracaoFase() { return duracaoFase; }
    public DsResultado resultado() { return resultado; }

    /**
     * Ignores a null phase; the start is taken from real, and a negative duration becomes 0.
     */
    public void fase(DsFase fase, int duracao) {
        if (fase == null) {
            return;
        }
        this.fase = fase;
        this.inicioFase = real;
        this.duracaoFase = Math.max(0, duracao);
    }

    /**
     * Negative values clamp to 0, and avancar ignores negative amounts, so agora never decreases.
     */
    public void indice(int valor) { this.indice = Math.max(0, valor); }
    public void total(int valor) { this.total = Math.max(0, valor); }
    public void avancar(int quantidade) { this.agora += Math.max(0, quantidade); }
    public void resultado(DsResultado resultado) { if (resultado != null) this.resultado = resultado; }
    /**
     * Ignores null, blank and repeated names, so each mutator is kept once.
     */
    public void mutador(String nome) { if (nome != null && !nome.isBlank() && !mutadores.contains(nome)) mutadores.add(nome); }
    /**
     * Replaces any member with the same UUID and returns the argument, even when it is null.
     */
    public DsMembro adicionarMembro(DsMembro membro) { if (membro != null) membros.put(membro.uuid(), membro); return membro; }
    public void removerMembro(UUID uuid) { membros.remove(uuid); }

    /**
     * Field initialisers run before the constructor body, so these three helpers receive this
     * while run, arena, nivel and retrato are still null.
     */
    final DsUnidades unidades = new DsUnidades(this);
    final DsMusicaServidor musica = new DsMusicaServidor(this);
    final DsAnunciador anunciador = new DsAnunciador(this);

    /**
     * Second counter, moved only by avancarReal; it anchors phase starts and naFase.
     */
    private int real;
    /**
     * Both arrays start zero-length rather than null.
     */
    byte[] situacao = new byte[0];
    boolean[] metadePeso = new boolean[0];
    int ecos;
    final Map<UUID, DsEscolhas.Aberta> escolhas = new java.util.LinkedHashMap<>();
    final java.util.Map<UUID, JsonArray> recompensas = new java.util.LinkedHashMap<>();
    final java.util.Set<UUID> pagos = new java.util.HashSet<>();
    final Set<String> cenasCheias = new java.util.LinkedHashSet<>();
    final java.util.ArrayDeque<double[]> vidaPerdida = new java.util.ArrayDeque<>();
    float chefeEscudo = -1f;

    boolean chefeAberto;
    double zeniBase;
    int ultimoEstado = -1000;
    String motivoSaida = "challenge_closed";
    final java.util.Set<UUID> debug = new java.util.HashSet<>();
    long nanosTick;
    long nanosMax;
    int amostras;

    public int real() { return real; }
    void avancarReal(int quantidade) { this.real += Math.max(0, quantidade); }
    /**
     * Like fase(), but with an explicit start, for example to restore timing; a null phase is
     * ignored and a negative duration becomes 0.
     */
    void faseExata(DsFase fase, int inicioFase, int duracao) {
        if (fase == null) {
            return;
        }
        this.fase = fase;
        this.inicioFase = inicioFase;
        this.duracaoFase = Math.max(0, duracao);
    }
    @Nullable public SalaCtx salaAtual() { return sala; }
    @Nullable public DsPlano plano() { return plano; }
    public int tempoPar() { return tempoPar; }
    public int tempoLimite() { return tempoLimite; }

    /**
     * Units of real elapsed since the phase started; this is negative if faseExata set a start
     * later than real.
     */
    public int naFase() { return real - inicioFase; }
}
