/*
 * Runs the seven-stars side objective of a run. Each wave may get a dragon whose carrier spawns
 * through a portal and drops its ball on death; the ball either reaches the crystal or flees to
 * the Omega. The state is a Corrida kept in the run's data map under CHAVE, with one Onda per room
 * index: it stays in abertas until its state is resolved, then moves to fechadas. The hooks
 * ondaIniciou, ondaTerminou, morte and dano, together with tick, drive each Onda through ESPERA,
 * PORTAL, PORTADOR, SUBINDO and then CRISTAL, OMEGA or SEM. enviarEstado pushes a summary cue
 * after each change, and tick repeats it at least every 40 real ticks.
 */
package com.dragonminez.champions.desafios.tematicas.ls.estrelas;

import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.comum.DsFase;
import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Sons;
import com.dragonminez.champions.desafios.conteudo.base.Tema;
import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.DsService;
import com.dragonminez.champions.desafios.servidor.DsUnidade;
import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.dragonminez.champions.desafios.servidor.dados.DsLastStandDef;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.dragonminez.champions.desafios.tematicas.ls.LsEnvio;
import com.dragonminez.champions.desafios.tematicas.ls.estrelas.EstrelasRegras.Estado;
import com.dragonminez.champions.npc.DsClonePonte;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class SeteEstrelas {

    /**
     * Run-data key. It holds either a Corrida or Boolean.FALSE, which records that the objective
     * is off for this run.
     */
    public static final String CHAVE = "a4.estrelas";
    /**
     * Mark put on the carrier unit when it spawns and removed in portadorSaiu.
     */
    public static final String MARCA = "a4.portador";

    private SeteEstrelas() {}

    // #########################################################################
    //  ESTADO
    // #########################################################################

    public static final class Corrida {

        final EstrelasNumeros n;
        /**
         * Star counts that reached the crystal, without duplicates; ganhar checks before adding.
         */
        final List<Integer> cristal = new ArrayList<>();
        /**
         * Star counts that fled to the Omega; fugir refuses a star already here or in cristal, so
         * each star counts once.
         */
        final List<Integer> omega = new ArrayList<>();
        final List<String> tecnicas = new ArrayList<>();
        /**
         * Waves still in play; tick and the hooks only look here.
         */
        final List<Onda> abertas = new ArrayList<>();
        /**
         * Resolved waves by room index, so garantirOnda hands back the closed wave rather than
         * creating a fresh dragon for the same index.
         */
        final Map<Integer, Onda> fechadas = new LinkedHashMap<>();
        /**
         * MIN_VALUE marks that no tick has run yet, so the first tick counts as exactly one step.
         */
        int ultimoReal = Integer.MIN_VALUE;
        /**
         * Real time at which tick next sends the state unprompted; enviarEstado sets it.
         */
        int proximoEstado;

        Corrida(EstrelasNumeros n) { this.n = n; }

        public EstrelasNumeros numeros() { return n; }

        /**
         * Returns a copy, so callers cannot change the run's lists.
         */
        public List<Integer> noCristal() { return List.copyOf(cristal); }

        public List<Integer> doOmega() { return List.copyOf(omega); }

        /** Tecnicas que o Omega aprendeu. */
        public List<String> tecnicasDoOmega() { return List.copyOf(tecnicas); }
    }

    /** O dragao de UMA onda - com a mascara de perigos PROPRIA dele. */
    static final class Onda {

        final EstrelasNumeros.Dragao d;
        final int indice;

        Estado estado = Estado.ESPERA;
        boolean anunciada;
        /**
         * Ticks counted by passo since the wave's state machine started, and compared in ESPERA
         * against the target duration.
         */
        int t;
        /**
         * Ticks in the current state; mudar resets it to zero.
         */
        int tEstado;
        /**
         * Failed carrier spawns in PORTAL; more than 30 gives up the wave.
         */
        int tentativas;

        Vec3 portal;
        /**
         * Position recorded by morte, preferred over the entity's later position when the ball
         * falls.
         */
        Vec3 ondeCaiu;
        /**
         * Start and end of the ball's rise, set in cair and read by posicao.
         */
        Vec3 de;
        Vec3 ate;

        @Nullable DsUnidade portador;
        boolean morreu;
        /**
         * Players who damaged the carrier, filled by dano and checked for a clean fight in cair.
         */
        final Set<UUID> atacantes = new HashSet<>();

        /** {@code id do perigo &#8594; peso}. */
        final LinkedHashMap<String, Integer> perigos = new LinkedHashMap<>();

        Onda(EstrelasNumeros.Dragao d, int indice) {
            this.d = d;
            this.indice = indice;

            // The dragon's own hazard gets weight 100; a null or blank hazard leaves the mask
            // empty, and ganhar clears it.
            if (d.perigo() != null && !d.perigo().isBlank()) perigos.put(d.perigo(), 100);
        }
    }

    @Nullable
    public static Corrida de(@Nullable DsCorrida c) {
        // The instanceof pattern makes the Boolean.FALSE marker read as no state.
        return c != null && c.dados().get(CHAVE) instanceof Corrida s ? s : null;
    }

    @Nullable
    static Corrida garantir(@Nullable DsCorrida c) {
        // Rift runs, and runs while LsEnvio is off, never get state.
        if (c == null || c.rift() || !LsEnvio.ligadas()) return null;

        Corrida s = de(c);
        if (s != null) return s;
        // The key is present but is not a Corrida, so the objective was already found off; this
        // avoids reading the config again.
        if (c.dados().containsKey(CHAVE)) return null;

        EstrelasNumeros n = EstrelasNumeros.de(LsEnvio.blocoArena(c, "seteEstrelas"));
        // An inactive block or one without dragons stores FALSE, so later calls stop at the check
        // above.
        if (!n.ativo() || n.dragoes().isEmpty()) {
            c.dados().put(CHAVE, Boolean.FALSE);
            return null;
        }

        s = new Corrida(n);
        c.dados().put(CHAVE, s);
        return s;
    }

    // #########################################################################
    //  A ONDA E O DRAGAO DELA
    // #########################################################################

    /** O numero da onda - {@code n} do Last Stand, ou o indice + 1. */
    static int numeroDaOnda(SalaCtx sala) {
        DsLastStandDef.Onda onda = Tema.onda(sala);
        // Falls back to the room index + 1 when the room has no Last Stand wave.
        return onda != null ? onda.n() : sala.indice() + 1;
    }

    @Nullable
    static Onda onda(Corrida s, int indice) {
        // Linear search over abertas only, so morte, dano and ondaTerminou ignore waves that are
        // already closed.
        for (Onda o : s.abertas) if (o.indice == indice) return o;
        return null;
    }

    @Nullable
    static Onda garantirOnda(Corrida s, SalaCtx sala) {
        return garantirOnda(s, sala.indice(), numeroDaOnda(sala));
    }

    @Nullable
    static Onda garantirOnda(Corrida s, int indice, int numero) {
        Onda aberta = onda(s, indice);
        if (aberta != null) return aberta;

        Onda fechada = s.fechadas.get(indice);
        if (fechada != null) return fechada;

        EstrelasNumeros.Dragao d = s.n.daOnda(numero);
        // No dragon for this wave number: nothing is created, and the next call asks again.
        if (d == null) return null;

        Onda o = new Onda(d, indice);
        s.abertas.add(o);
        return o;
    }

    static void fechar(Corrida s, Onda o) {
        s.abertas.remove(o);
        s.fechadas.put(o.indice, o);
    }

    /** A mascara de perigos dessa onda. */
    @Nullable
    public static Map<String, Integer> perigos(@Nullable SalaCtx sala) {
        // Returns the Onda's own map, not a copy, so a caller sees the mask emptied once the ball
        // is taken.
        if (sala == null || sala.corrida() == null || sala.corrida().rift()) return null;

        Corrida s = garantir(sala.corrida());
        if (s == null) return null;

        Onda o = garantirOnda(s, sala);
        return o == null ? null : o.perigos;
    }

    // #########################################################################
    //  EVENTOS DO TICK
    // #########################################################################

    /** Anuncia o dragao da onda e envia o estado. */
    public static void ondaIniciou(DsCorrida corrida) {
        Corrida s = garantir(corrida);
        SalaCtx sala = corrida == null ? null : corrida.salaAtual();
        if (s == null || sala == null) return;

        Onda o = garantirOnda(s, sala);
        // The anunciada flag keeps a repeated ondaIniciou for the same wave from announcing the
        // dragon twice.
        if (o != null && !o.anunciada) {
            o.anunciada = true;
            sala.anunciar("dsc.tem.estrelas.onda", 2,
                    Deixas.json("d", "dsc.tem.dragao." + o.d.id(), "s", o.d.estrelas()));
        }
        enviarEstado(corrida, s);
    }

    /** A onda acabou - resolve o estado do dragao dela. */
    public static void ondaTerminou(DsCorrida corrida, int indice) {
        // Uses de, not garantir, so a wave ending never creates state.
        Corrida s = de(corrida);
        if (s == null) return;

        Onda o = onda(s, indice);
        if (o == null) return;

        // EstrelasRegras.fimDaOnda gives the end-of-wave state. A move into OMEGA goes through
        // fugir, using the carrier's position or, without a carrier, the point above the crystal.
        Estado na = EstrelasRegras.fimDaOnda(o.estado);
        if (na == Estado.OMEGA && o.estado != Estado.OMEGA) {
            fugir(corrida, s, o, o.portador == null ? null : o.portador.posicao());
        } else if (na == Estado.SEM && o.estado != Estado.SEM) {
            mudar(o, Estado.SEM);
        }

        // The carrier is released in every case. A wave still SUBINDO stays open, because tick
        // keeps raising the ball even after its room is over.
        portadorSaiu(corrida, o);
        if (o.estado.resolvido()) fechar(s, o);
        enviarEstado(corrida, s);
    }

    /** Um mob morreu - se era o portador, marca a morte e onde ele caiu. */
    public static void morte(LivingEntity mob) {
        if (mob == null) return;

        Corrida s = de(DsService.corridaDaEntidade(mob));
        if (s == null) return;

        for (Onda o : s.abertas) {
            // Compared by identity against the carrier's entity.
            if (o.portador != null && o.portador.entidade() == mob) {
                o.morreu = true;
                o.ondeCaiu = mob.m_20182_();
            }
        }
    }

    /** Dano num mob - registra os jogadores que atacaram o portador. */
    public static void dano(LivingEntity mob, @Nullable LivingEntity quem) {
        // Only damage from a ServerPlayer counts as an attack on the carrier.
        if (mob == null || !(quem instanceof ServerPlayer sp)) return;

        Corrida s = de(DsService.corridaDaEntidade(mob));
        if (s == null) return;

        for (Onda o : s.abertas) {
            if (o.portador != null && o.portador.entidade() == mob) o.atacantes.add(sp.m_20148_());
        }
    }

    // #########################################################################
    //  O TICK
    // #########################################################################

    public static void tick(DsCorrida corrida) {
        Corrida s = de(corrida);
        if (s == null || corrida.nivel() == null) return;

        int real = corrida.real();
        // Real-time delta clamped to 0..10. For example, 100 then 103 gives 3 steps, a jump of 50
        // gives 10, and time going back gives 0.
        int passos = s.ultimoReal == Integer.MIN_VALUE ? 1 : Math.max(0, Math.min(10, real - s.ultimoReal));
        // Stored before the terminal check, so time spent in a terminal phase is not counted later
        // as one large delta.
        s.ultimoReal = real;

        if (corrida.fase().terminal()) return;

        SalaCtx sala = corrida.salaAtual();
        boolean emOnda = corrida.fase() == DsFase.ONDA && sala != null && !sala.emCena();
        // A cinematic phase or a room scene freezes rising balls but not the wave states handled
        // below.
        boolean congelada = corrida.fase().cinematica() || (sala != null && sala.emCena());

        // Iterates over a copy because fechar removes from abertas during the loop.
        for (Onda o : List.copyOf(s.abertas)) {
            try {
                if (o.estado == Estado.SUBINDO) {
                    // Cinematica ou cena em curso congela a subida da esfera.
                    if (!congelada) subir(corrida, s, o, passos);
                }
                else if (emOnda && sala.indice() == o.indice) {
                    passo(corrida, s, sala, o, passos);
                }
            } catch (RuntimeException ex) {
                // Uma onda que quebra nao pode levar as outras nem a corrida.
                LogUtils.getLogger()
                        .warn("[Desafios/A4] sete estrelas, onda {}: {}", o.indice + 1, ex.toString());
                // A wave that throws is set to SEM, and the check below then closes it if SEM
                // counts as resolved.
                mudar(o, Estado.SEM);
            }
            if (o.estado.resolvido()) fechar(s, o);
        }

        // Periodic resend when no event has sent the state for 40 real ticks.
        if (real >= s.proximoEstado) enviarEstado(corrida, s);
    }

    private static void passo(DsCorrida corrida, Corrida s, SalaCtx sala, Onda o, int passos) {
        // passo advances both counters, while subir advances only tEstado.
        o.t += passos;
        o.tEstado += passos;
        EstrelasNumeros n = s.n;

        switch (o.estado) {
            // O portador nasce conforme o tempo da onda e o progresso da corrida.
            case ESPERA -> {
                // duracaoAlvo is in seconds; for example, the default 30 × 20 gives a target of
                // 600 ticks.
                int alvoT = (int) Math.round(DsJson.d(sala.parametros(), "duracaoAlvo", 30.0) * 20.0);
                if (!EstrelasRegras.nascePortador(o.t, DsService.progresso(corrida), alvoT, n)) return;

                o.portal = lugarDoPortador(corrida, sala, o, n);

                // The portal warning lasts portadorAviso ticks, the same wait that PORTAL checks
                // before spawning.
                sala.cue(DsCue.de("portal", "abrir")
                        .em(o.portal).raio(0.8).duracao(n.portadorAviso()).cor(0xB07CFF)
                        .extra(Deixas.json("n", 1, "rank", DsRank.ELITE.id()))
                        .criar());
                Sons.tocar(sala, o.portal, "dragonminez:tp", 0.9f, 0.8f);

                mudar(o, Estado.PORTAL);
            }

            // O portal avisa antes de o portador nascer.
            case PORTAL -> {
                if (o.tEstado < n.portadorAviso()) return;

                DsUnidade p = sala.spawnar(o.d.grupo(), DsRank.ELITE, o.portal);
                if (p == null) {
                    // Spawn falhou - tenta de novo em pouco tempo e desiste depois de 30 tentativas.
                    o.tEstado = Math.max(0, n.portadorAviso() - 20);
                    // The counter is incremented before the comparison, so the 31st failed spawn
                    // gives up the wave.
                    if (++o.tentativas > 30) mudar(o, Estado.SEM);
                    return;
                }

                p.marcar(MARCA);
                // The star count rides on the unit's data under a4.estrela.
                p.dados().put("a4.estrela", o.d.estrelas());
                o.portador = p;

                mudar(o, Estado.PORTADOR);
                LsEnvio.cue(corrida, LsEnvio.de("portador")
                        .entidade(p.entidade()).em(p.posicao())
                        .duracao(1).extra(Deixas.json("s", o.d.estrelas(), "d", o.d.id()))
                        .criar());
                sala.anunciar("dsc.tem.estrelas.portador", 2, Deixas.json("s", o.d.estrelas()));
                enviarEstado(corrida, s);
            }

            // O portador morreu - a esfera cai. Despawn nao conta como morte.
            case PORTADOR -> {
                DsUnidade p = o.portador;
                if (p == null) {
                    mudar(o, Estado.SEM);
                    return;
                }

                LivingEntity e = p.entidade();
                // The carrier counts as fallen if morte flagged it, an entity check reports it, or
                // DsClonePonte reports the clone dead. The last clause excludes a carrier that
                // m_213877_ reports, which is handled below as leaving.
                boolean caiu = o.morreu || e.m_21224_() || DsClonePonte.morto(e)
                        || (!e.m_6084_() && !e.m_213877_());
                if (caiu) {
                    // Prefers the position recorded at death over the entity's current position.
                    cair(corrida, s, sala, o, o.ondeCaiu != null ? o.ondeCaiu : e.m_20182_());
                    return;
                }

                // Despawnou - o portador foi embora, nao morreu, e a esfera foge.
                if (e.m_213877_()) {
                    // fugir sets OMEGA, or SEM if that star already counted. Then the carrier is
                    // unmarked.
                    fugir(corrida, s, o, e.m_20182_());
                    portadorSaiu(corrida, o);
                }
            }

            default -> { }
        }
    }

    // -------------------------------------------------------------------------
    //  Lugar do portador
    // -------------------------------------------------------------------------

    /** Um ponto longe do cristal, sorteado pela semente da sala. */
    private static Vec3 lugarDoPortador(DsCorrida corrida, SalaCtx sala, Onda o, EstrelasNumeros n) {
        Vec3 centro = centroCristal(corrida, sala);

        // longe do cristal, nao do centro da sala.
        List<Vec3> longe = new ArrayList<>(sala.pontos().longeDe(centro, n.portadorDistMin()));
        Vec3 lugar;
        if (longe.isEmpty()) {
            // nenhum ponto longe o bastante: o mais longe que houver.
            lugar = sala.pontos().maisLonge(centro);
        } else {
            // Seeded from the room seed and the star count, so the same room and dragon always
            // pick the same point.
            lugar = longe.get(new Random(sala.semente() ^ 0x5E7E5E7EL ^ o.d.estrelas())
                    .nextInt(longe.size()));
        }
        // Lifted 2 above the chosen point before Geo.chao places it.
        return Geo.chao(sala.nivel(), lugar.m_82520_(0, 2, 0), 8);
    }

    static Vec3 centroCristal(DsCorrida corrida, @Nullable SalaCtx sala) {
        // Uses the entity stored under b.cristal while m_6084_ holds; otherwise the room's centre
        // point, or Vec3.f_82478_ without a room.
        if (corrida.dados().get("b.cristal") instanceof Entity e && e.m_6084_()) return e.m_20182_();
        return sala != null ? sala.pontos().centro() : Vec3.f_82478_;
    }

    // #########################################################################
    //  DECISOES
    // #########################################################################

    /** O portador caiu - a esfera sobe, ou vai direto para quem lutou sozinho. */
    private static void cair(DsCorrida corrida, Corrida s, SalaCtx sala, Onda o, Vec3 ondeCaiu) {
        // Releases the carrier first, so its mark and client cue end whatever happens next.
        portadorSaiu(corrida, o);

        // A clean fight needs both the dragon's lutaLimpa flag and EstrelasRegras.lutaLimpa on the
        // attacker set; the first attacker in the set gets the star.
        if (o.d.lutaLimpa() && EstrelasRegras.lutaLimpa(o.atacantes)) {
            // So um jogador atacou o portador - a estrela e dele.
            java.util.UUID quem = o.atacantes.iterator().next();
            // The player is looked up by UUID on the server; ganhar accepts a null player and then
            // awards no points.
            ServerPlayer jogador = corrida.nivel().m_7654_().m_6846_().m_11259_(quem);
            ganhar(corrida, s, o, jogador, ondeCaiu.m_82520_(0, 1.2, 0), true);
            return;
        }

        // The ball starts 1.2 above where the carrier fell and rises alturaFenda above that start.
        o.de = ondeCaiu.m_82520_(0, 1.2, 0);
        o.ate = o.de.m_82520_(0, s.n.alturaFenda(), 0);

        mudar(o, Estado.SUBINDO);
        LsEnvio.cue(corrida, LsEnvio.de("esfera_cai")
                .em(o.de).alvo(o.ate).duracao(s.n.subida()).cor(0xFFD54A)
                .extra(Deixas.json("s", o.d.estrelas()))
                .criar());
        Sons.tocar(sala, o.de, "dragonminez:champions_explosion_pop", 1f, 0.8f);
        enviarEstado(corrida, s);
    }

    private static void subir(DsCorrida corrida, Corrida s, Onda o, int passos) {
        // subir keeps its own clock; t is left unchanged while the ball rises.
        o.tEstado += passos;

        // Fraction of the rise done, from ticks in SUBINDO over the subida duration.
        double f = EstrelasRegras.fracaoSubida(o.tEstado, s.n.subida());
        Vec3 onde = posicao(o, f);

        // quem encostar na esfera leva.
        for (ServerPlayer p : corrida.emJogo()) {
            // Players in another level cannot touch the ball.
            if (p.m_9236_() != corrida.nivel()) continue;
            // Measures from a point 0.9 above the player's feet to the ball, against raioPegar.
            if (!EstrelasRegras.encostou(p.m_20182_().m_82520_(0, 0.9, 0).m_82554_(onde), s.n.raioPegar())) continue;

            // The first touching player in emJogo order takes the ball, and the loop stops there.
            ganhar(corrida, s, o, p, onde, false);
            return;
        }

        // Ninguem pegou a esfera ate o fim da subida - ela foge.
        if (f >= 1.0) fugir(corrida, s, o, o.ate);
    }

    /** A posicao da esfera na fracao dada da subida. */
    static Vec3 posicao(Onda o, double f) {
        // Without a start point the fallback is Vec3.f_82478_; without an end point the ball stays
        // at de.
        if (o.de == null || o.ate == null) return o.de == null ? Vec3.f_82478_ : o.de;
        // de + (ate − de) × alturaSubida(f). For example, if alturaSubida gives 0.5 and ate is 10
        // above de, the ball is 5 above de.
        return o.de.m_82549_(o.ate.m_82546_(o.de).m_82490_(EstrelasRegras.alturaSubida(f)));
    }

    // ------------------------------------------------------------------- ganhar

    private static void ganhar(DsCorrida corrida, Corrida s, Onda o, @Nullable ServerPlayer quem, Vec3 onde, boolean limpa) {
        // Keeps a wave from being resolved twice, for example by a touch after the carrier was
        // already claimed.
        if (o.estado.resolvido()) return;

        if (!s.cristal.contains(o.d.estrelas())) s.cristal.add(o.d.estrelas());

        // Esfera pega: a onda deixa de ter perigos.
        o.perigos.clear();
        mudar(o, Estado.CRISTAL);

        Vec3 cristal = centroCristal(corrida, corrida.salaAtual());
        // The pickup cue flies from the pickup point to 2.2 above the crystal.
        LsEnvio.cue(corrida, LsEnvio.de("esfera_pega")
                .entidade(quem).em(onde).alvo(cristal.m_82520_(0, 2.2, 0)).duracao(20).cor(0x5FE3F0)
                .extra(Deixas.json("s", o.d.estrelas(), "limpa", limpa))
                .criar());
        Sons.tocar(corrida, onde, "dragonminez:absorb1", 1f, 1.1f);

        // Shown as "?" when there is no player.
        String nome = quem == null ? "?" : quem.m_36316_().getName();
        anunciar(corrida, limpa ? "dsc.tem.estrelas.luta_limpa" : "dsc.tem.estrelas.pega", 2,
                Deixas.json("p", nome, "s", o.d.estrelas()));

        // Points and the objective credit go only to a present player; a clean fight scores
        // pontosLutaLimpa instead of pontosPegar.
        if (quem != null) {
            corrida.pontuacao().objetivo(quem.m_20148_());
            corrida.pontuacao().somar(quem.m_20148_(),
                    limpa ? s.n.pontosLutaLimpa() : s.n.pontosPegar());
        }

        enviarEstado(corrida, s);
    }

    // -------------------------------------------------------------------- fugir

    private static void fugir(DsCorrida corrida, Corrida s, Onda o, @Nullable Vec3 onde) {
        // A ball already fled or already taken is left as is.
        if (o.estado == Estado.OMEGA || o.estado == Estado.CRISTAL) return;

        // Uma esfera so conta uma vez, no cristal ou no Omega.
        if (s.cristal.contains(o.d.estrelas()) || s.omega.contains(o.d.estrelas())) {
            mudar(o, Estado.SEM);

            return;
        }

        // The dragon's technique, if any, is added to what the Omega learned.
        s.omega.add(o.d.estrelas());
        if (o.d.tecnica() != null && !o.d.tecnica().isBlank()) s.tecnicas.add(o.d.tecnica());

        mudar(o, Estado.OMEGA);
        // Without a position, the ball flees from alturaFenda above the crystal.
        Vec3 esfera = onde != null ? onde
                : centroCristal(corrida, corrida.salaAtual()).m_82520_(0, s.n.alturaFenda(), 0);

        LsEnvio.cue(corrida, LsEnvio.de("esfera_foge")
                .em(esfera).duracao(20).cor(0xB07CFF)
                .extra(Deixas.json("s", o.d.estrelas()))
                .criar());
        Sons.tocar(corrida, esfera, "dragonminez:ki_explosion_impact", 0.8f, 0.6f);
        anunciar(corrida, "dsc.tem.estrelas.foge", 2, Deixas.json("s", o.d.estrelas()));
        enviarEstado(corrida, s);
    }

    // ------------------------------------------------------------------ interno

    private static void portadorSaiu(DsCorrida corrida, Onda o) {
        if (o.portador == null) return;

        // A portador cue with duration 0 follows the duration 1 cue sent when the carrier spawned.
        LsEnvio.cue(corrida, LsEnvio.de("portador")
                .entidade(o.portador.entidade()).duracao(0)
                .extra(Deixas.json("s", o.d.estrelas()))
                .criar());
        o.portador.desmarcar(MARCA);
        o.portador = null;
    }

    private static void mudar(Onda o, Estado e) {
        o.estado = e;
        // Resetting tEstado restarts per-state timers such as the portal wait and the rise
        // fraction.
        o.tEstado = 0;
    }

    /** Anuncio que vai como chave+args. */
    private static void anunciar(DsCorrida corrida, String chave, int prioridade, String argsJson) {
        SalaCtx sala = corrida.salaAtual();
        if (sala != null) {
            sala.anunciar(chave, prioridade, argsJson);
            return;
        }
        // Sem sala, o anuncio vai como deixa da corrida.
        com.google.gson.JsonObject extra = new com.google.gson.JsonObject();
        extra.addProperty("p", prioridade);
        extra.add("args", com.google.gson.JsonParser.parseString(
                argsJson == null || argsJson.isBlank() ? "{}" : argsJson));
        LsEnvio.cue(corrida, com.dragonminez.champions.desafios.comum.DsCue.de(
                "anuncio", chave).extra(extra).criar());
    }

    static void enviarEstado(DsCorrida corrida, Corrida s) {
        // Every send, periodic or event-driven, pushes the next periodic send 40 real ticks later.
        s.proximoEstado = corrida.real() + 40;

        JsonObject e = new JsonObject();
        com.google.gson.JsonArray cr = new com.google.gson.JsonArray();
        com.google.gson.JsonArray om = new com.google.gson.JsonArray();
        // The client gets the crystal list as "c" and the Omega list as "o".
        for (int i : s.cristal) cr.add(i);
        for (int i : s.omega) om.add(i);
        e.add("c", cr);
        e.add("o", om);

        // A onda aberta da sala atual, ou uma esfera ainda subindo.
        SalaCtx sala = corrida.salaAtual();
        Onda atual = sala == null ? null : onda(s, sala.indice());
        if (atual == null) {
            // Without an open wave in the current room, the last rising ball in abertas is
            // reported instead.
            for (Onda a : s.abertas) if (a.estado == Estado.SUBINDO) atual = a;
        }
        if (atual != null) {
            e.addProperty("d", atual.d.id());
            e.addProperty("s", atual.d.estrelas());
            e.addProperty("e", atual.estado.id());
        }

        // The cue is placed at the crystal centre, or at the fallback centroCristal returns.
        LsEnvio.cue(corrida, LsEnvio.de("estrelas").em(centroCristal(corrida, sala)).extra(e).criar());
    }
}
