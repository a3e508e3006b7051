/*
 * Adapts a tournament match (Partida) to the running server. It reserves an arena through
 * ChampionsArenasApi, moves players into, around and out of that arena, reads player state, binds
 * combat rules under one context key, and plays the intro, countdown and stamp scenes. It is also
 * the arena's listener: it forwards each arena event to the linked Partida, but only when the
 * event comes from this instance's own reservation. Most calls into other modules go through
 * seguro, which logs the failure with the match id and context and returns a fallback, so those
 * failures do not throw back into the match logic.
 */
package com.dragonminez.champions.torneio.servidor.partida;

import com.dbchampions.core.api.ChampionsCombatTagApi;
import com.dragonminez.champions.arenas.api.ArenaOpcoes;
import com.dragonminez.champions.arenas.api.ArenaOuvinte;
import com.dragonminez.champions.arenas.api.ArenaReserva;
import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.api.Marcador;
import com.dragonminez.champions.arenas.api.SaidaMotivo;
import com.dragonminez.champions.arenas.comum.PisoTeste;
import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.regras.RestauroOpcoes;
import com.dragonminez.champions.regras.api.ChampionsRegrasApi;
import com.dragonminez.champions.titulos.api.ChampionsTitulosApi;
import com.dragonminez.champions.torneio.cena.TorneioCenas;
import com.dragonminez.champions.torneio.comum.CaixaVista;
import com.dragonminez.champions.torneio.comum.PartidaVista;
import com.dragonminez.champions.torneio.rede.TorneioPartidaS2C;
import com.dragonminez.champions.torneio.rede.TorneioRede;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Works in two directions: PartidaMundo calls come from the match, and ArenaOuvinte callbacks come
 * from the arena module and are routed back to the match through the partida field.
 */
final class MundoServidor implements PartidaMundo, ArenaOuvinte {

    private static final Logger LOG = LogUtils.getLogger();

    private final MinecraftServer servidor;
    private final UUID partidaId;
    /**
     * The request supplies the arena model, the config, the rules, the tournament and
     * confrontation ids, the two sides and the title key.
     */
    private final PartidaServico.PartidaPedido pedido;
    /**
     * Key shared by the arena options and the rules module, for example "torneio:7/confronto:3"
     * for tournament 7, confrontation 3.
     */
    private final String contexto;
    /**
     * A request without rules falls back to RegrasDeCombate.LIVRE, so regras is never null after
     * construction.
     */
    private final RegrasDeCombate regras;

    /**
     * Set by ligar; each listener callback copies it into a local first, so one callback works
     * with a single value.
     */
    private volatile Partida partida;
    /**
     * Null until reservarArena succeeds or a listener callback adopts a reservation through minha.
     */
    private ArenaReserva reserva;
    /**
     * Floor boxes built lazily by piso; reservarArena resets it to null so a new arena never
     * reuses an old floor.
     */
    private List<CaixaVista> pisoCache;

    MundoServidor(MinecraftServer servidor, UUID partidaId, PartidaServico.PartidaPedido pedido) {
        this.servidor = servidor;
        this.partidaId = partidaId;
        this.pedido = pedido;
        this.contexto = contexto(pedido);
        this.regras = pedido.regras() == null ? RegrasDeCombate.LIVRE : pedido.regras();
    }

    /**
     * Built only from the two ids, so two requests for the same confrontation give the same key; a
     * null id is rendered as the text "null".
     */
    static String contexto(PartidaServico.PartidaPedido p) {
        return "torneio:" + p.torneioId() + "/confronto:" + p.confrontoId();
    }

    /**
     * Until this is called, every ArenaOuvinte callback is ignored because partida is null.
     */
    void ligar(Partida p) {
        this.partida = p;
    }

    @Override
    public long agora() {
        return System.currentTimeMillis();
    }

    /**
     * Returns null for a null id, for a player who is not online, or when the lookup throws; every
     * caller treats null as "not present" and falls back to its default.
     */
    private ServerPlayer jogador(UUID id) {
        if (id == null) return null;
        try {
            return servidor.m_6846_().m_11259_(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Keeps the input order and drops players who are not online; a null collection gives an empty
     * list.
     */
    private List<ServerPlayer> jogadores(Collection<UUID> ids) {
        List<ServerPlayer> r = new ArrayList<>();
        if (ids == null) return r;
        for (UUID id : ids) {
            ServerPlayer p = jogador(id);
            if (p != null) r.add(p);
        }
        return r;
    }

    /**
     * Idempotent while a live reservation exists. Outcomes: INVALIDA when the model name is null,
     * blank or unknown; SEM_VAGA when the API returns nothing or throws; otherwise OK.
     */
    @Override
    public PartidaMundo.Reserva reservarArena() {
        if (reserva != null && !reserva.liberada()) return PartidaMundo.Reserva.OK;
        String modelo = pedido.modeloArena();
        try {
            if (modelo == null || modelo.isBlank() || ChampionsArenasApi.modelo(modelo).isEmpty()) {
                return PartidaMundo.Reserva.INVALIDA;
            }
            // The reconnection window comes from the normalized match config and is passed to the
            // arena through the options.
            long reconexao = Partida.normalizar(pedido.config()).reconexaoMs();
            ArenaOpcoes op = new ArenaOpcoes(
                contexto,
                true,
                3000,
                true,
                true,
                reconexao,
                regras.passivasRaciais()).comPrioridadeBaixa(pedido.prioridadeBaixa());
            // Passes this instance as the listener, so arena events for the reservation come back
            // to the ao* methods below.
            Optional<ArenaReserva> r = ChampionsArenasApi.reservar(servidor, modelo, op, this);
            if (r.isEmpty()) return PartidaMundo.Reserva.SEM_VAGA;
            // If a callback already adopted a live reservation through minha during the call, that
            // reservation is kept.
            if (reserva == null || reserva.liberada()) reserva = r.get();
            pisoCache = null;
            return PartidaMundo.Reserva.OK;
        } catch (RuntimeException | LinkageError e) {
            LOG.error("[Torneio/Partida] {} ({}): reservar a arena '{}' falhou", partidaId, contexto, modelo, e);
            return PartidaMundo.Reserva.SEM_VAGA;
        }
    }

    @Override
    public boolean arenaPronta() {
        // Ready only when a reservation exists, has not been released and reports itself ready; a
        // throwing check counts as not ready.
        return seguro("pronta", () -> reserva != null && !reserva.liberada() && reserva.pronta(), false);
    }

    @Override
    public boolean arenaLiberada() {
        return seguro("liberada", () -> reserva != null && reserva.liberada(), false);
    }

    @Override
    public boolean temMarcador(String nome) {
        return seguro("marcador", () -> reserva != null && reserva.marcador(nome).isPresent(), false);
    }

    /**
     * False when the player is offline, when nothing is reserved, or when the arena call throws.
     */
    @Override
    public boolean entrar(UUID jogador, String entrada) {
        ServerPlayer p = jogador(jogador);
        if (p == null || reserva == null) return false;
        return seguro("entrar", () -> reserva.entrar(p, entrada), false);
    }

    @Override
    public boolean posicionar(UUID jogador, String entrada) {
        ServerPlayer p = jogador(jogador);
        if (p == null || reserva == null) return false;
        return seguro("posicionar", () -> reserva.posicionar(p, entrada), false);
    }

    /**
     * The combat tag is removed before the player leaves the arena; for offline players nothing
     * happens at all.
     */
    @Override
    public void sair(UUID jogador) {
        ServerPlayer p = jogador(jogador);
        if (p == null || reserva == null) return;
        semMarcaDeCombate(jogador);
        seguro("sair", () -> reserva.sair(p), false);
    }

    /**
     * Needs only the id, so it also works for players who are no longer online.
     */
    @Override
    public void esquecer(UUID jogador) {
        if (reserva == null) return;
        seguro("esquecer", () -> reserva.esquecer(jogador));
    }

    /**
     * Untags the members from a snapshot of the member list, then releases the arena; the two
     * steps are guarded separately, so a failed untag pass still releases.
     */
    @Override
    public void liberarArena() {
        if (reserva == null) return;
        seguro("semMarca", () -> {
            for (UUID u : List.copyOf(reserva.membros())) {
                semMarcaDeCombate(u);
            }
        });
        seguro("liberar", reserva::liberar);
    }

    /**
     * A missing core module ends in LinkageError and is logged only at debug level.
     */
    private static void semMarcaDeCombate(UUID jogador) {
        try {
            ChampionsCombatTagApi.untag(jogador);
        } catch (RuntimeException | LinkageError semCore) {
            LOG.debug("[Torneio/Partida] sem a marca de combate do Core: {}", semCore.toString());
        }
    }

    @Override
    public boolean foraDoPiso(UUID jogador) {
        ServerPlayer p = jogador(jogador);
        if (p == null || reserva == null) return false;
        return seguro("foraDoPiso", () -> reserva.foraDoPiso(p), false);
    }

    /**
     * Tries the marker "espectador" first and then "espectador.1"; the first one that exists and
     * accepts the player wins, and false means neither worked.
     */
    @Override
    public boolean posicionarEspectador(UUID jogador) {
        ServerPlayer p = jogador(jogador);
        if (p == null || reserva == null) return false;
        return seguro("espectador", () -> {
            for (String nome : new String[] {"espectador", "espectador.1"}) {
                if (reserva.marcador(nome).isPresent() && reserva.posicionar(p, nome)) return true;
            }
            return false;
        }, false);
    }

    /**
     * Returns false (treated as on the floor) when the player is offline, nothing is reserved, the
     * list is null or empty, or the player is in another level than the arena.
     */
    @Override
    public boolean foraDoPisoValido(UUID jogador, List<CaixaVista> pisoValido) {
        ServerPlayer p = jogador(jogador);
        if (p == null || reserva == null || pisoValido == null || pisoValido.isEmpty()) return false;
        return seguro("foraDoPisoValido", () -> {
            if (p.m_9236_() != reserva.nivel()) return false;
            List<PisoTeste.Caixa3> cs = new ArrayList<>(pisoValido.size());
            for (CaixaVista c : pisoValido) {
                cs.add(new PisoTeste.Caixa3(c.x0(), c.y0(), c.z0(), c.x1(), c.y1(), c.z1()));
            }
            net.minecraft.world.phys.AABB bb = p.m_20191_();
            // thin box just below the feet; if it is free of collisions the player is airborne
            net.minecraft.world.phys.AABB sob = new net.minecraft.world.phys.AABB(
                bb.f_82288_ + 0.001, bb.f_82289_ - 0.08, bb.f_82290_ + 0.001,
                bb.f_82291_ - 0.001, bb.f_82289_ + 0.01, bb.f_82293_ - 0.001);
            // Negated so that noChao is true when the probe touches something; with feet at y
            // 64.0, the probe spans 63.92 to 64.01.
            boolean noChao = !p.m_9236_().m_45756_(p, sob);
            return PisoTeste.foraDoPiso(p.m_20185_(), p.m_20186_(), p.m_20189_(), noChao, cs);
        }, false);
    }

    /**
     * Hands the arena an immutable copy, then checks only the first pair of different players
     * found with equal team numbers and returns whether the arena calls them allies. A map with no
     * shared team, such as {A:1, B:2}, yields false. Null keys or values make the copy throw, and
     * seguro turns that into false.
     */
    @Override
    public boolean definirEquipes(Map<UUID, Integer> equipes) {
        if (reserva == null || equipes == null) return false;
        return seguro("definirEquipes", () -> {
            reserva.definirEquipes(Map.copyOf(equipes));
            for (Map.Entry<UUID, Integer> a : equipes.entrySet()) {
                for (Map.Entry<UUID, Integer> b : equipes.entrySet()) {
                    if (!a.getKey().equals(b.getKey()) && a.getValue().equals(b.getValue())) {
                        return reserva.aliados(a.getKey(), b.getKey());
                    }
                }
            }
            return false;
        }, false);
    }

    /**
     * A null list or no reservation does nothing; the boxes are handed over as an immutable list.
     */
    @Override
    public void desmoronar(List<CaixaVista> pisoValido) {
        if (reserva == null || pisoValido == null) return;
        List<net.minecraft.world.phys.AABB> caixas = new ArrayList<>(pisoValido.size());
        for (CaixaVista c : pisoValido) caixas.add(c.aabb());
        seguro("desmoronar", () -> reserva.desmoronar(List.copyOf(caixas)));
    }

    /**
     * modo 2 selects "ffa", 1 selects "2v2", and any other value selects "1v1". lado is 1-based
     * here and is passed 0-based, so modo 1, lado 2, indice 0 asks for "2v2" side 1 index 0.
     * Returns null when no entry exists.
     */
    @Override
    public String entradaPara(byte modo, int lado, int indice) {
        if (reserva == null) return null;
        String formato = modo == 2 ? "ffa"
            : modo == 1 ? "2v2" : "1v1";
        return seguro("entradaPara",
            () -> reserva.entradaPara(formato, lado - 1, indice).orElse(null), null);
    }

    @Override
    public boolean observar(UUID jogador) {
        ServerPlayer p = jogador(jogador);
        if (p == null || reserva == null) return false;
        return seguro("observar", () -> reserva.observar(p), false);
    }

    /**
     * Compares the level objects by identity.
     */
    @Override
    public boolean noNivelDaArena(UUID jogador) {
        ServerPlayer p = jogador(jogador);
        if (p == null || reserva == null) return false;
        return seguro("nivel", () -> p.m_9236_() == reserva.nivel(), false);
    }

    /**
     * Defaults to true when the player is offline, nothing is reserved, or the check throws, so an
     * unknown state never counts as leaving the bounds.
     */
    @Override
    public boolean dentroDosLimites(UUID jogador) {
        ServerPlayer p = jogador(jogador);
        if (p == null || reserva == null) return true;
        return seguro("limites", () -> reserva.limites().m_82400_(0.5).m_82390_(p.m_20182_()), true);
    }

    /**
     * Without a reservation it returns an empty list and caches nothing. Once a reservation
     * exists, the first result is cached until the next successful reservarArena, whatever the
     * arena returned. Null boxes are skipped.
     */
    @Override
    public List<CaixaVista> piso() {
        if (pisoCache != null) return pisoCache;
        if (reserva == null) return List.of();
        List<CaixaVista> l = new ArrayList<>();
        seguro("piso", () -> {
            for (net.minecraft.world.phys.AABB a : reserva.piso()) {
                if (a != null) l.add(CaixaVista.de(a));
            }
        });
        pisoCache = List.copyOf(l);
        return pisoCache;
    }

    /**
     * Takes the lowest bottom coordinate over the floor boxes; with bottoms at 62 and 64 it gives
     * 62. With no boxes it uses the same coordinate of the arena limits, and with no reservation
     * or on failure it gives 0.0.
     */
    @Override
    public double pisoMinY() {
        if (reserva == null) return 0.0;
        return seguro("pisoMinY", () -> {
            double min = Double.POSITIVE_INFINITY;
            for (net.minecraft.world.phys.AABB a : reserva.piso()) {
                if (a != null) min = Math.min(min, a.f_82289_);
            }
            return min == Double.POSITIVE_INFINITY ? reserva.limites().f_82289_ : min;
        }, 0.0);
    }

    @Override
    public boolean online(UUID jogador) {
        return jogador(jogador) != null;
    }

    /**
     * The player must be online and pass three player-state checks. After that, the player counts
     * as available only if they hold no reservation or hold this one. A throwing lookup counts as
     * holding none.
     */
    @Override
    public boolean disponivel(UUID jogador) {
        ServerPlayer p = jogador(jogador);
        if (p == null || !p.m_6084_() || p.m_21224_() || p.m_213877_()) return false;
        Optional<ArenaReserva> outra = seguro("reservaDe",
            () -> ChampionsArenasApi.reservaDe(jogador), Optional.empty());
        return outra.isEmpty() || outra.get() == reserva;
    }

    /**
     * Prefers the exact health service when it marks the player as exact, falls back to the
     * regular health values if it throws, and returns 0 for players who are offline. Both paths
     * convert current and maximum through DecisaoTempo.pontosDeVida.
     */
    @Override
    public long vidaBp(UUID jogador) {
        ServerPlayer p = jogador(jogador);
        if (p == null) return 0L;
        try {
            if (ChampionsExactHealthService.isExact(p)) {
                return DecisaoTempo.pontosDeVida(
                    ChampionsExactHealthService.current(p),
                    ChampionsExactHealthService.maximum(p));
            }
        } catch (RuntimeException e) {
            LOG.warn("[Torneio/Partida] {}: vida exata ilegível para {}; usando a comum",
                partidaId, jogador, e);
        }
        return DecisaoTempo.pontosDeVida(p.m_21223_(), p.m_21233_());
    }

    /**
     * An empty string means no equipped title or a failed lookup.
     */
    @Override
    public String titulo(UUID jogador) {
        return seguro("titulo", () -> ChampionsTitulosApi.equipado(jogador).orElse(""), "");
    }

    /**
     * Resolution order: the online name, then the server's profile cache, then the name of the
     * request side that lists the player, and finally "?".
     */
    @Override
    public String nome(UUID jogador) {
        ServerPlayer p = jogador(jogador);
        if (p != null) return p.m_36316_().getName();
        try {
            GameProfileCache cache = servidor.m_129927_();
            if (cache != null) {
                Optional<GameProfile> gp = cache.m_11002_(jogador);
                if (gp.isPresent() && gp.get().getName() != null) return gp.get().getName();
            }
        } catch (RuntimeException ignored) {
        }
        for (PartidaServico.LadoPedido lado : new PartidaServico.LadoPedido[] {pedido.a(), pedido.b()}) {
            if (lado != null && lado.jogadores() != null && lado.jogadores().contains(jogador)
                && lado.nome() != null) {
                return lado.nome();
            }
        }
        return "?";
    }

    /**
     * Binds a snapshot of the players to this match's context and rules; the match context is also
     * used by novoRound and desvincular.
     */
    @Override
    public void vincular(Collection<UUID> jogadores) {
        seguro("vincular", () -> ChampionsRegrasApi.vincular(contexto, List.copyOf(jogadores), regras));
    }

    @Override
    public void novoRound() {
        seguro("novoRound", () -> ChampionsRegrasApi.novoRound(contexto));
    }

    @Override
    public void congelar(UUID jogador, boolean congelado) {
        seguro("congelar", () -> ChampionsRegrasApi.congelar(jogador, congelado));
    }

    /**
     * Only online players are restored; for anyone else the call does nothing.
     */
    @Override
    public void restaurar(UUID jogador, RestauroOpcoes opcoes) {
        ServerPlayer p = jogador(jogador);
        if (p == null) return;
        seguro("restaurar", () -> ChampionsRegrasApi.restaurarRodada(p, opcoes));
    }

    @Override
    public void desvincular() {
        seguro("desvincular", () -> ChampionsRegrasApi.desvincular(contexto));
    }

    /**
     * Every path runs aoLutar: at once without a reservation, through the scene otherwise, and
     * directly if building or starting the scene throws, so the fight still starts.
     */
    @Override
    public void intro(int round, boolean comVersus, boolean morteSubita,
        List<List<PartidaMundo.Posto>> lados, List<UUID> publico, Runnable aoLutar) {
        if (reserva == null) {
            aoLutar.run();
            return;
        }
        try {
            List<Vec3> centros = new ArrayList<>();
            for (List<PartidaMundo.Posto> l : lados) centros.add(centro(l));
            // Only two-sided matches get the advance markers "intro.a" and "intro.b"; free-for-all
            // sides get none.
            boolean dois = lados.size() == 2;
            List<TorneioCenas.IntroLado> ils = new ArrayList<>();
            for (int i = 0; i < lados.size(); i++) {
                String avanco = dois ? (i == 0 ? "intro.a" : "intro.b") : null;
                // Side numbers are 1-based bytes; each side faces the average center of all the
                // other sides.
                ils.add(lado((byte) (i + 1), lados.get(i), centroDosOutros(centros, i), avanco));
            }
            // Sudden death replaces the request's round title key, and a null key becomes an empty
            // string.
            String titulo = morteSubita ? "torneio.partida.morte_subita" : pedido.tituloRodadaChave();
            TorneioCenas.IntroPedido ip = new TorneioCenas.IntroPedido(partidaId,
                pedido.torneioId(), titulo == null ? "" : titulo, round,
                Partida.normalizar(pedido.config()).melhorDe(), comVersus, reserva.nivel(), ils,
                pos("intro.encontro"), pos("camera.aberta"), jogadores(publico));
            TorneioCenas.intro(servidor, ip, aoLutar);
        } catch (RuntimeException | LinkageError e) {
            LOG.error("[Torneio/Partida] {}: a intro falhou; a luta começa sem ela", partidaId, e);
            aoLutar.run();
        }
    }

    /**
     * Averages the centers of every side except index eu, skipping null centers, and returns null
     * when none are left. For centers (0,0,0), (10,0,0), (0,0,10) and eu 0, the result is (5,0,5).
     */
    private static Vec3 centroDosOutros(List<Vec3> centros, int eu) {
        double x = 0;
        double y = 0;
        double z = 0;
        int n = 0;
        for (int i = 0; i < centros.size(); i++) {
            Vec3 c = centros.get(i);
            if (i == eu || c == null) continue;
            x += c.f_82479_;
            y += c.f_82480_;
            z += c.f_82481_;
            n++;
        }
        return n == 0 ? null : new Vec3(x / n, y / n, z / n);
    }

    /**
     * Skips any post whose player is offline or whose entry marker is missing, so the player,
     * position and yaw lists stay aligned index by index.
     */
    private TorneioCenas.IntroLado lado(byte lado, List<PartidaMundo.Posto> postos, Vec3 alvo,
        String marcadorAvanco) {
        List<ServerPlayer> js = new ArrayList<>();
        List<Vec3> marcas = new ArrayList<>();
        List<Float> yaws = new ArrayList<>();
        for (PartidaMundo.Posto p : postos) {
            ServerPlayer sp = jogador(p.jogador());
            Optional<Marcador> m = reserva.marcador(p.entrada());
            if (sp == null || m.isEmpty()) continue;
            js.add(sp);
            marcas.add(m.get().posicao());
            yaws.add(yawPara(m.get().posicao(), alvo, m.get().yaw()));
        }
        return new TorneioCenas.IntroLado(lado, js, marcas, yaws,
            marcadorAvanco == null ? null : pos(marcadorAvanco));
    }

    /**
     * Average of the entry marker positions of a side, or null when none of its markers exist; a
     * throw here is caught by intro.
     */
    private Vec3 centro(List<PartidaMundo.Posto> postos) {
        double x = 0;
        double y = 0;
        double z = 0;
        int n = 0;
        for (PartidaMundo.Posto p : postos) {
            Optional<Marcador> m = reserva.marcador(p.entrada());
            if (m.isEmpty()) continue;
            x += m.get().posicao().f_82479_;
            y += m.get().posicao().f_82480_;
            z += m.get().posicao().f_82481_;
            n++;
        }
        return n == 0 ? null : new Vec3(x / n, y / n, z / n);
    }

    /**
     * Uses only the horizontal offset and returns degrees. It keeps padrao when either point is
     * null or the points are under 0.01 apart horizontally. From (0,0,0) to (0,0,5) it gives 0,
     * and to (5,0,0) it gives -90.
     */
    static float yawPara(Vec3 de, Vec3 para, float padrao) {
        if (de == null || para == null) return padrao;
        double dx = para.f_82479_ - de.f_82479_;
        double dz = para.f_82481_ - de.f_82481_;
        if (dx * dx + dz * dz < 1.0e-4) return padrao;
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /**
     * Null when nothing is reserved, the marker is missing, or the lookup throws.
     */
    private Vec3 pos(String marcador) {
        if (reserva == null) return null;
        return seguro("marcador " + marcador,
            () -> reserva.marcador(marcador).map(Marcador::posicao).orElse(null), null);
    }

    /**
     * Like intro, a failure still runs aoLutar, so the fight resumes without the countdown.
     */
    @Override
    public void contagem(List<UUID> publico, Runnable aoLutar) {
        try {
            TorneioCenas.contagem(servidor, partidaId, jogadores(publico), aoLutar);
        } catch (RuntimeException | LinkageError e) {
            LOG.error("[Torneio/Partida] {}: a contagem falhou; a luta retoma sem ela", partidaId, e);
            aoLutar.run();
        }
    }

    @Override
    public void carimbo(byte motivo, byte vencedor, int round, List<UUID> publico) {
        seguro("carimbo", () -> TorneioCenas.carimbo(servidor, partidaId,
            jogadores(publico), motivo, vencedor, round));
    }

    @Override
    public void pedirPular(UUID jogador) {
        ServerPlayer p = jogador(jogador);
        if (p != null) seguro("pular", () -> TorneioCenas.pedirPular(partidaId, p));
    }

    @Override
    public void cancelarCenas() {
        seguro("cancelarCenas", () -> TorneioCenas.cancelar(partidaId));
    }

    /**
     * Sends the HUD view only to that player, and only if they are online.
     */
    @Override
    public void enviarVista(UUID jogador, PartidaVista vista) {
        ServerPlayer p = jogador(jogador);
        if (p == null) return;
        seguro("hud", () -> TorneioRede.paraJogador(new TorneioPartidaS2C(vista), p));
    }

    /**
     * Builds a gold "[prefix] " from the key "torneio.partida.prefixo", followed by the yellow
     * translated chave with its args.
     */
    @Override
    public void aviso(UUID jogador, String chave, Object... args) {
        ServerPlayer p = jogador(jogador);
        if (p == null) return;
        seguro("aviso", () -> {
            MutableComponent prefixo = Component.m_237113_("[").m_7220_(
                Component.m_237115_("torneio.partida.prefixo")).m_130946_("] ")
                .m_130940_(ChatFormatting.GOLD);
            MutableComponent corpo = Component.m_237110_(chave, args)
                .m_130940_(ChatFormatting.YELLOW);
            p.m_213846_(Component.m_237119_().m_7220_(prefixo).m_7220_(corpo));
        });
    }

    /**
     * Adopts the first reservation seen when none is held; after that it accepts only that same
     * object, compared by identity. A null reservation is always rejected.
     */
    private boolean minha(ArenaReserva r) {
        if (r == null) return false;
        if (reserva == null) {
            reserva = r;
            return true;
        }
        return r == reserva;
    }

    @Override
    public void aoFicarPronta(ArenaReserva r) {
        // Each callback reads partida once into a local, checks it and the reservation, and only
        // then forwards to the match inside seguro.
        Partida p = partida;
        if (p != null && minha(r)) seguro("aoFicarPronta", p::aoFicarPronta);
    }

    @Override
    public void aoEntrar(ArenaReserva r, ServerPlayer jogador) {
        Partida p = partida;
        if (p != null && jogador != null && minha(r)) seguro("aoEntrar", () -> p.entrou(jogador.m_20148_()));
    }

    @Override
    public void aoSair(ArenaReserva r, ServerPlayer jogador, SaidaMotivo motivo) {
        Partida p = partida;
        if (p != null && jogador != null && minha(r)) seguro("aoSair", () -> p.saiu(jogador.m_20148_(), motivo));
    }

    @Override
    public void aoReconectar(ArenaReserva r, ServerPlayer jogador) {
        Partida p = partida;
        if (p != null && jogador != null && minha(r)) seguro("aoReconectar", () -> p.reconectou(jogador.m_20148_()));
    }

    @Override
    public void aoSairDosLimites(ArenaReserva r, ServerPlayer jogador) {
        Partida p = partida;
        if (p != null && jogador != null && minha(r)) seguro("aoSairDosLimites", () -> p.foraDosLimites(jogador.m_20148_()));
    }

    @Override
    public void aoGolpeLetal(ArenaReserva r, ServerPlayer vitima, LivingEntity atacante, DamageSource fonte) {
        Partida p = partida;
        // The attacker is passed only when it is a ServerPlayer other than the victim; otherwise
        // null is passed, for example for self-inflicted or non-player damage.
        if (p != null && vitima != null && minha(r)) {
            seguro("aoGolpeLetal", () -> p.golpeLetal(vitima.m_20148_(),
                atacante instanceof ServerPlayer a && a != vitima ? a.m_20148_() : null));
        }
    }

    @Override
    public void aoLiberar(ArenaReserva r) {
        Partida p = partida;
        if (p != null && minha(r)) seguro("aoLiberar", p::aoLiberarArena);
    }

    /**
     * Catches RuntimeException and LinkageError only; any other Error still propagates.
     */
    private void seguro(String oque, Runnable r) {
        try {
            r.run();
        } catch (RuntimeException | LinkageError e) {
            LOG.error("[Torneio/Partida] {} ({}): '{}' falhou", partidaId, contexto, oque, e);
        }
    }

    /**
     * Returns padrao on failure, so each caller picks the value that a failure should mean.
     */
    private <T> T seguro(String oque, Supplier<T> f, T padrao) {
        try {
            return f.get();
        } catch (RuntimeException | LinkageError e) {
            LOG.error("[Torneio/Partida] {} ({}): '{}' falhou", partidaId, contexto, oque, e);
            return padrao;
        }
    }
}
