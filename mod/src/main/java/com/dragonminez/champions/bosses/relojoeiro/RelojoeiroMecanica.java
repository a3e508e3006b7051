/*
 * Runs the server side of the "relojoeiro" boss fight. One mechanic instance is registered when
 * the server starts, and it keeps one Luta per event id in a static map; the fight is created
 * lazily by the first callback that asks for it and removed when the phase listener sees ENCERRADO
 * or INATIVO. On each step, Luta samples the front's players into echo recorders, rewrites the
 * Sinais, advances RelojoeiroRegras (which calls back into Luta for the hour, rewind and level
 * events), then runs echo strikes, the boss's own attack sequences, sand, puddles and bolts. Each
 * front has an EstadoFrente whose Executor turns sequence stages into ground cues, FX packets and
 * damage, and every client effect is a JSON packet sent through BossesRede on channel 3.
 */
package com.dragonminez.champions.bosses.relojoeiro;

import com.dragonminez.champions.api.flight.ChampionsFlightApi;
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.comum.ContaLuta;
import com.dragonminez.champions.bosses.coro.suave.Chegada;
import com.dragonminez.champions.bosses.fenda.AbismoMapa;
import com.dragonminez.champions.bosses.fenda.ArenaAbismo;
import com.dragonminez.champions.bosses.fenda.SalaServico;
import com.dragonminez.champions.bosses.luta.ContaServidor;
import com.dragonminez.champions.bosses.luta.DanoJusto;
import com.dragonminez.champions.bosses.luta.EncontroPublico;
import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bosses.servidor.BossFaseOuvinte;
import com.dragonminez.champions.bosses.servidor.BossMecanica;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.bossfight.AjusteEncontro;
import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.rede.DsCueS2C;
import com.dragonminez.champions.desafios.rede.DsRede;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Mecânica do Relojoeiro no servidor: corpo na praça, eco dos jogadores, hora cheia,
 *  rebobinar/colar, golpes próprios, poças e parafusos. Os efeitos vão ao cliente pelo canal 3. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class RelojoeiroMecanica implements BossMecanica {
    /**
     * Key used to register the mechanic and its settings validator; aoMudar also compares it to
     * ev.bossId to ignore other bosses' phase changes.
     */
    public static final String BOSS_ID = "relojoeiro";

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses");
    /**
     * The single mechanic handed to BossesServico; all per-event state lives in LUTAS, so this
     * instance holds none.
     */
    private static final RelojoeiroMecanica INSTANCIA = new RelojoeiroMecanica();
    /** Um estado por evento. */
    private static final Map<String, Luta> LUTAS = new HashMap<>();
    /**
     * Kept as one constant so each server start registers the same listener reference.
     */
    private static final BossFaseOuvinte OUVINTE = RelojoeiroMecanica::aoMudar;

    /**
     * Colour attached only to the rewind tag in etiqueta; every other tag is sent with colour 0.
     */
    public static final int TEAL_ARGB = -8848682;
    /**
     * FX keys that Luta.novo puts into BossFxVisao.fx; the client tells effects apart by these
     * strings.
     */
    public static final String FX_NIVEIS = "rel_niveis";
    public static final String FX_ECO = "rel_eco";
    public static final String FX_ECO_GOLPE = "rel_eco_golpe";
    public static final String FX_SETOR = "rel_setor";
    public static final String FX_AGULHA = "rel_agulha";
    public static final String FX_FANTASMA = "rel_fantasma";
    public static final String FX_GRAO = "rel_grao";
    public static final String FX_POCA = "rel_poca";
    public static final String FX_REBOBINAR = "rel_rebobinar";
    public static final String FX_ONTENS = "rel_ontens";
    public static final String FX_FIM = "rel_fim";
    public static final String FX_HORA = "rel_hora";
    public static final String FX_ACERTO = "rel_acerto";
    public static final String FX_PARAFUSO = "rel_parafuso";
    /**
     * Animation clip names passed to RelojoeiroCorpoEntity.tocou; cenaPropria maps scene names
     * onto the hour, rewind and open clips.
     */
    static final String CLIPE_AGULHADA = "animation.relojoeiro.agulhada";
    static final String CLIPE_HORA = "animation.relojoeiro.hora_cheia";
    static final String CLIPE_REBOBINAR = "animation.relojoeiro.rebobinar";
    static final String CLIPE_ABERTO = "animation.relojoeiro.aberto";
    static final String CLIPE_QUEBRAR = "animation.relojoeiro.quebrar";
    /** Intervalo mínimo entre dois retornos de acerto ao mesmo jogador. */
    static final long ACERTO_MS = 90L;

    /**
     * Runs on each server start: it registers the mechanic under BOSS_ID and subscribes the phase
     * listener.
     */
    @SubscribeEvent
    public static void subir(ServerAboutToStartEvent event) {
        BossesServico.mecanica(BOSS_ID, INSTANCIA);
        BossesServico.ouvir(OUVINTE);
    }

    /**
     * HIGH priority makes this handler run before the normal-priority subir for the same event, so
     * the settings validator is in place before the mechanic is registered.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void validador(ServerAboutToStartEvent event) {
        AjusteEncontro.validadorMecanica(BOSS_ID, RelojoeiroAjustes::validar);
    }

    /**
     * Drops every fight when the server stops; fechar is not called here, so no FX_FIM or effect
     * cleanup is sent.
     */
    @SubscribeEvent
    public static void parou(ServerStoppedEvent event) { LUTAS.clear(); }

    /**
     * Acts only while BossesChave is on and only for this boss. It never creates a fight: entering
     * GOLPE_CONJUNTO replays the ontens positions of an existing fight, and ENCERRADO or INATIVO
     * closes and removes it, so a later event with the same id starts fresh.
     */
    private static void aoMudar(EventoBoss ev, BossFase antes, BossFase novo) {
        if (!BossesChave.ligada() || !BOSS_ID.equals(ev.bossId)) return;
        Luta luta = LUTAS.get(ev.id);
        if (novo == BossFase.ENCERRADO || novo == BossFase.INATIVO) {
            if (luta != null) luta.fechar();
            LUTAS.remove(ev.id);
            return;
        }
        if (luta != null && novo == BossFase.GOLPE_CONJUNTO) luta.ontens();
    }

    /**
     * Creates the fight on first use. The constructor reads the current settings and seeds its
     * Random from the event id hash, so the same id always gives the same draws.
     */
    private static Luta luta(EventoBoss ev) {
        return LUTAS.computeIfAbsent(ev.id, id -> new Luta(ev));
    }

    // ---- ciclo ---------------------------------------------------------------------------------

    @Override
    public void aoNascer(EventoBoss ev, EventoBoss.Frente frente) {
        // Spawning places the body at the plaza root before tracking starts, because colocar may
        // first derive the plaza from this body.
        if (!BossesChave.ligada() || !(frente.corpo instanceof RelojoeiroCorpoEntity corpo)) return;
        Luta luta = luta(ev);
        luta.colocar(corpo);
        // rastrear receives the squared tracking radius, e.g. rastreio 64 gives 4096.
        BossFightService.rastrear(corpo,
                luta.a.rastreio * luta.a.rastreio);
    }

    @Override
    public void aoTrocarCorpo(EventoBoss ev, EventoBoss.Frente frente, LivingEntity antigo) {
        // A body swap is handled like a fresh spawn: the new body is placed at the plaza root and
        // tracked again.
        if (!BossesChave.ligada() || !(frente.corpo instanceof RelojoeiroCorpoEntity corpo)) return;
        Luta luta = luta(ev);
        luta.colocar(corpo);
        BossFightService.rastrear(corpo,
                luta.a.rastreio * luta.a.rastreio);
    }

    @Override
    public void passo(EventoBoss ev, EventoBoss.Frente frente, long agora) {
        // Fronts whose body is not a RelojoeiroCorpoEntity are skipped entirely, so no sampling or
        // rules run for them.
        if (!BossesChave.ligada() || !(frente.corpo instanceof RelojoeiroCorpoEntity corpo)) return;
        luta(ev).passo(frente, corpo, agora);
    }

    @Override
    public void aoFaseBarra(EventoBoss ev, EventoBoss.Frente frente, int q, int novoQ) {
        if (!BossesChave.ligada()) return;
        // The bar-quarter change is forwarded as the new phase; Luta.fase ignores values that are
        // not higher than the current phase.
        luta(ev).fase(frente, novoQ);
    }

    /** Não altera o dano; só registra o acerto e o golpe no colar. */
    @Override
    public double filtroGolpe(EventoBoss ev, EventoBoss.Frente frente, LivingEntity atacante,
            BigDecimal ki, String origem, DamageSource fonte) {
        // Uses get instead of luta(ev), so a hit that lands before any spawn or step creates no
        // fight; the returned 1.0 leaves damage unchanged.
        Luta aqui = LUTAS.get(ev.id);
        if (aqui != null && frente.corpo instanceof RelojoeiroCorpoEntity relojo) {
            aqui.colarFerido(relojo, atacante, fonte);
        }
        return 1.0;
    }

    @Override
    public void aoAcaoJogador(EventoBoss ev, EventoBoss.Frente frente, ServerPlayer jog,
            String dado, long agora) {
        // Actions that arrive before the fight exists are dropped.
        Luta luta = LUTAS.get(ev.id);
        if (luta == null) return;
        // Maps the action name to the numeric type stored in the echo (ataque 0, ki 1, dash 2,
        // forma 3); any other name is ignored.
        int tipo = switch (dado) { case "ataque" -> 0; case "ki" -> 1; case "dash" -> 2;
            case "forma" -> 3; default -> -1; };
        if (tipo < 0) return;
        Vec3 olhar = jog.m_20252_(1.0F);
        // jogador() may create the player's record here, which also sends them the current levels.
        luta.jogador(jog).reg.acao(agora, tipo, olhar.f_82479_, olhar.f_82480_, olhar.f_82481_);
    }

    @Override
    public void aoRemover(EventoBoss ev, EventoBoss.Frente frente, boolean morto) {
        Luta luta = LUTAS.get(ev.id);
        if (luta != null) luta.frenteSaiu(frente);
    }

    @Override
    public void aoGolpe(EventoBoss ev, EventoBoss.Frente frente, String golpe, String aporte) {
        Luta luta = LUTAS.get(ev.id);
        // Uses wall-clock time rather than a step time, so the strike start is stamped at the
        // moment the callback runs.
        if (luta != null) luta.golpe(frente, golpe, aporte, System.currentTimeMillis());
    }

    /** Nada de golpe enquanto a sala espera ou enquanto o rebobinar está em curso ou pedido. */
    @Override
    public boolean podeGolpear(EventoBoss ev, EventoBoss.Frente frente, long agora) {
        // A waiting room blocks strikes first. Without a fight, strikes are allowed; with one,
        // they are blocked both during a rewind and when the rules already want to start one at
        // this time.
        if (Chegada.salaEsperando(ev, frente.numero)) return false;
        Luta luta = LUTAS.get(ev.id);
        return luta == null || !(luta.regras.rebobinando() || luta.regras.querRebobinar(agora, luta.s));
    }

    // ---- a luta --------------------------------------------------------------------------------

    private static UUID uuid(String texto) {
        // Malformed account text gives a fallback id instead of an exception, so the queue loop in
        // golpesDoEcoNoChefe keeps running.
        try { return UUID.fromString(texto); } catch (IllegalArgumentException e) { return new UUID(0, 0); }
    }

    /** Estado de um jogador na luta. */
    private static final class Jogador {
        final UUID id;
        /**
         * Recorder sized by the settings: it keeps ecoJanelaMs of samples taken every
         * ecoAmostraMs, and horaCheia cuts the last window from it.
         */
        final EcoRegistro reg;
        /**
         * Set at horaCheia from the recorded window; ecoFim clears it, and golpesDoEcoNoDono
         * clears it once the replay reports fim.
         */
        EcoReplay replay;
        /**
         * The last front whose cast included this player, updated every step.
         */
        EventoBoss.Frente frente;
        /**
         * Time of the last step that saw the player in a cast; players not seen for more than 2000
         * ms get no echo, and their queued strikes are dropped.
         */
        long vistoMs;
        long areiaDesde;     // desde quando está contínuo na areia
        /**
         * Time of the last sand damage; it is stamped on entry so the first hit comes areiaDanoMs
         * after the player enters.
         */
        long areiaDano;
        long colarMs;        // último golpe contado no colar
        long ontemMs;        // última posição anotada para os ontens
        long efeitoMs;       // última aplicação dos efeitos da poça
        long acertoMs;       // último retorno de acerto enviado

        Jogador(UUID id, RelojoeiroAjustes a) {
            this.id = id;
            this.reg = new EcoRegistro(a.ecoJanelaMs, a.ecoAmostraMs);
        }
    }

    /**
     * Per-front fight state, kept in Luta.frentes under the front number and created on first use
     * by Luta.estado.
     */
    private static final class EstadoFrente {
        /**
         * Built once per front and bound to that front, so sequence stages hit only its cast.
         */
        final GolpeProprio.Executor executor;
        /**
         * Name of the announced strike, non-null from "aviso" until "fim" or "quebrado"; while
         * set, cenaPropria opens no scene and sinais reports golpeAndando.
         */
        String golpe;
        /**
         * The running stage sequence, advanced each step in passo and dropped once it reports
         * acabou.
         */
        GolpeProprio seq;
        double[][] marcas;                     // profecia: marcas sorteadas no aviso, usadas na solta
        long linhaAte;                         // fim da cena própria desta frente
        /**
         * Slowing puddles left by grao_pesado hits; expired ones are removed in pocas().
         */
        final List<GolpeProprio.Poca> pocas = new ArrayList<>();
        /**
         * Bolt mobs spawned for this front; dead ones are pruned each combat step in parafusos().
         */
        final List<Mob> parafusos = new ArrayList<>();   // só os desta frente

        EstadoFrente(GolpeProprio.Executor executor) {
            this.executor = executor;
        }
    }

    /**
     * Everything one event's fight needs: the settings snapshot, rules and signals, the players in
     * arrival order, and the per-front states. It is also the Ouvinte that
     * RelojoeiroRegras.avancar calls back into for the hour, echo, rewind and level events.
     */
    private static final class Luta implements RelojoeiroRegras.Ouvinte {
        final EventoBoss ev;
        /**
         * Settings are read once when the fight is built, so a config change affects only fights
         * created later.
         */
        final RelojoeiroAjustes a = RelojoeiroAjustes.atuais();
        final RelojoeiroRegras regras;
        /**
         * Rewritten by sinais() on every step just before regras.avancar reads them.
         */
        final RelojoeiroRegras.Sinais s = new RelojoeiroRegras.Sinais();
        /**
         * LinkedHashMap keeps players in arrival order, so the echo list built in horaCheia
         * follows that order.
         */
        final Map<UUID, Jogador> jogadores = new LinkedHashMap<>();
        final Map<Integer, EstadoFrente> frentes = new HashMap<>();

        /** Golpes dos jogadores que o eco repete no chefe. */
        final ArrayDeque<ContaLuta.Entrada> fila = new ArrayDeque<>();
        /** Posições anotadas para os ontens. */
        final List<double[]> ontensPts = new ArrayList<>();
        /**
         * Scratch list reused for each replay advance; it is cleared before every call.
         */
        final List<EcoReplay.Golpe> buffer = new ArrayList<>();
        /**
         * Keys leva * 8 + front number mark bolt waves already spawned; for example, wave 1 on
         * front 2 is key 10, so that wave cannot spawn twice on that front.
         */
        final Set<Integer> levas = new HashSet<>();
        /**
         * Shared by target picks, marks, bolt spawns and ontens replacement; all of these draw
         * from the same seeded sequence.
         */
        final Random sorteio;
        /**
         * Current boss phase; fase() only ever raises it.
         */
        int fase;
        double pracaX, pracaY, pracaZ;
        /**
         * False until the plaza is known, either from the named map point or, in colocar, from the
         * first body placed.
         */
        boolean temPraca;
        /**
         * ev.aberto as seen on the previous step; the opening scene plays only on a false-to-true
         * change.
         */
        boolean abertoVisto;
        long ultimoNiveisMs, ultimoSegMs;
        /**
         * No hour tag is sent before this time, which stops the same countdown from being resent
         * each step.
         */
        long etiquetaHoraAte;

        Luta(EventoBoss ev) {
            this.ev = ev;
            // The int hash of the event id seeds the picks; the rules below use the same hash
            // times 31 as a long, so their draws differ.
            this.sorteio = new Random(ev.id.hashCode());
            this.regras = new RelojoeiroRegras(a, tetos(), ev.id.hashCode() * 31L);
            // Turns on the server's daily rewind accounting with the configured period and
            // fraction.
            ContaServidor.ligarDiario(ev, a.rebDiarioMs, a.rebDiarioFracao);
            // A âncora é o ponto nomeado "centro_praca"; sem ele, a praça sai do corpo em colocar().
            AbismoMapa.Ponto praca = pontoDaPraca();
            // A missing or unreadable point leaves temPraca false, and colocar then derives the
            // plaza from the body.
            if (praca != null) {
                this.pracaX = praca.x();
                this.pracaY = praca.y();
                this.pracaZ = praca.z();
                this.temPraca = true;
            }
            // Sets the arena's starting ambience; fase() later replaces it at each phase change.
            ArenaAbismo.ambiente(ev, -1,
                    "relojoeiro_areia", 1.0F, 4000);
        }

        private static AbismoMapa.Ponto pontoDaPraca() {
            // Lookup failures, including linkage errors, yield null rather than aborting fight
            // creation.
            try { return AbismoMapa.ponto("centro_praca"); }
            catch (RuntimeException | LinkageError e) { return null; }
        }

        /** Limiares das viradas de fase: os ápices da configuração, ou o padrão 1/0,66/0,33. */
        private static double[] tetos() {
            // Index 0 stays 1.0. Indices 1 and 2 are replaced by the apex life of phases 0 and 1
            // when present, e.g. a phase 0 apex at 0.7 gives {1.0, 0.7, 0.33}.
            double[] padrao = {1.0, 0.66, 0.33};
            try {
                BossFightDef def = BossFightDefs.porChave(RelojoeiroMecanica.BOSS_ID);
                if (def == null) return padrao;
                BossFightDef da = AjusteEncontro.de(def).def();
                // At most two phases are read, and fewer if the definition has fewer.
                for (int face = 0; face < 2 && face < da.fases.size(); face++) {
                    if (da.fase(face).apice() != null) padrao[face + 1] = da.fase(face).apice().vida();
                }
            } catch (RuntimeException | LinkageError e) {
                // configuração ilegível: fica o padrão
            }
            // Also returned, partly or fully default, when reading the configuration throws.
            return padrao;
        }

        EstadoFrente estado(EventoBoss.Frente frente) {
            // The Executor is made here with this fight and this front, once per front number.
            return frentes.computeIfAbsent(frente.numero,
                    n -> new EstadoFrente(new Executor(this, frente)));
        }

        Jogador jogador(ServerPlayer jog) {
            // Existing players are returned without sending anything.
            Jogador aqui = jogadores.get(jog.m_20148_());
            if (aqui != null) return aqui;
            // A new player is stored before levels are sent, so later calls in the same step find
            // the record.
            Jogador novo = new Jogador(jog.m_20148_(), a);
            jogadores.put(jog.m_20148_(), novo);
            // Quem chega recebe logo os níveis atuais.
            enviarNiveis(List.of(jog), System.currentTimeMillis());
            return novo;
        }

        /** Põe a raiz do corpo na praça; sem praça conhecida, a praça passa a ser derivada do corpo. */
        void colocar(RelojoeiroCorpoEntity corpo) {
            // In both branches the root ends up equal to plaza plus the corpo offsets.
            double raizX, raizY, raizZ;
            // With no known plaza, the plaza is set back from the body by the corpo offsets, so
            // that plaza plus offset equals the root on every axis; any later call then takes the
            // first branch and puts the root at the same point.
            if (temPraca) {
                raizX = pracaX + a.corpoX;
                raizY = pracaY + a.corpoY;
                raizZ = pracaZ + a.corpoZ;
            } else {
                raizX = corpo.m_20185_();
                raizY = RelojoeiroForma.raizY(corpo.m_20186_());
                raizZ = corpo.m_20189_();
                pracaX = raizX - a.corpoX; pracaY = raizY - a.corpoY; pracaZ = raizZ - a.corpoZ;
                temPraca = true;
            }
            // Air settings are applied before the root is set, and the current phase is pushed
            // afterwards so a swapped body matches the fight.
            corpo.configurarNoAr(a.noAr, a.noArFracoFolga, a.noArCorpoFolga);
            corpo.colocarRaiz(raizX, raizY, raizZ);
            corpo.fase(fase);
        }

        void passo(EventoBoss.Frente frente, RelojoeiroCorpoEntity corpo, long agora) {
            // A body not yet placed is placed on its first step, covering bodies that missed
            // aoNascer.
            if (!corpo.colocado) colocar(corpo);
            corpo.fase(fase);
            // The body updates even while the room waits; the rest of the step does not run until
            // the room stops waiting.
            corpo.passoServidor();
            if (Chegada.salaEsperando(ev, frente.numero)) return;
            EstadoFrente efr = estado(frente);
            // Only this front's cast is sampled, so players in other fronts are recorded by their
            // own front's step.
            List<ServerPlayer> elenco = EncontroPublico.elenco(frente);
            for (ServerPlayer jog : elenco) {
                Jogador e = jogador(jog);
                e.frente = frente;
                e.vistoMs = agora;
                // Each step adds one sample to the player's recorder; the recorder's own rate
                // decides what it keeps.
                e.reg.amostra(agora, jog.m_20185_(), jog.m_20186_(), jog.m_20189_(),
                        jog.m_146908_(), jog.m_146909_());
                // ontemMs starts at 0, so a new player's position is noted on their first step and
                // then every ontensCadaMs.
                if (agora - e.ontemMs >= a.ontensCadaMs) {
                    e.ontemMs = agora;
                    anotarOntem(jog);
                }
            }
            // Signals must be refreshed first because avancar reads them and may call back into
            // this fight within the same call.
            sinais(agora);
            regras.avancar(agora, s, this);

            // Runs after the rules, so a rewind that has just begun already blocks the hour tag.
            etiquetaHora(agora);

            // Also runs with the echo down while the queue is non-empty, so queued strikes still
            // drain after the echo ends.
            if (regras.ecoNoAr() || !fila.isEmpty()) golpesDoEcoNoChefe(agora);

            golpesDoEcoNoDono(frente, corpo, elenco, agora);
            // The sequence is dropped once it reports finished, which leaves the front free for
            // the next announced strike.
            if (efr.seq != null) {
                efr.seq.avancar(agora, efr.executor);
                if (efr.seq != null && efr.seq.acabou()) efr.seq = null;
            }
            // Sand, puddles and bolts only run in the LUTA and SELANDO phases.
            if (s.combate) {
                alturas(corpo, elenco, agora);
                pocas(efr, elenco, agora);
                parafusos(frente, efr, corpo, agora);
            }
            // A abertura toca a cena própria em cada frente, uma vez por abertura.
            if (ev.aberto && !abertoVisto) {
                // Plays the opening scene on every front of the event, not just the one stepping,
                // and only on the step where ev.aberto turns on.
                for (EventoBoss.Frente aberta : ev.frentes.values()) {
                    cenaPropria(aberta, "relojoeiro_aberto", 2800L, agora);
                }
            }
            abertoVisto = ev.aberto;
            // Levels are resent every 5 s to the whole room, on top of the sends the rules
            // trigger.
            if (agora - ultimoNiveisMs >= 5000L) {
                ultimoNiveisMs = agora;
                enviarNiveis(SalaServico.naSala(ev, -1), agora);
            }
        }

        private void sinais(long agora) {
            s.fase = fase;
            // A non-positive vidaMax counts as a full bar instead of dividing by it.
            s.barra = ev.vidaMax > 0 ? ev.vida / ev.vidaMax : 1;
            s.aberto = ev.aberto;
            s.combate = ev.fase == BossFase.LUTA || ev.fase == BossFase.SELANDO;
            s.luta = ev.fase == BossFase.LUTA;
            boolean ocupado = false, aviso = false;
            int parafusos = 0;
            // Scans every front of the event, so the busy, strike and bolt signals are event-wide.
            for (EventoBoss.Frente frente : ev.frentes.values()) {
                EstadoFrente efr = frentes.get(frente.numero);
                // A front counts as busy when a public scene is on and it is not this fight's own
                // scene, i.e. there is no state or its linhaAte has passed.
                if (EncontroPublico.emCena(frente) && (efr == null || agora >= efr.linhaAte)) ocupado = true;
                if (efr == null) continue;
                if (efr.golpe != null) aviso = true;
                // Counts living bolts across all fronts; the rules receive this count.
                for (Mob p : efr.parafusos) if (p.m_6084_()) parafusos++;
            }
            s.ocupado = ocupado;
            s.golpeAndando = aviso;
            s.parafusosVivos = parafusos;
        }

        /** Abre a cena desta frente e toca o clipe correspondente; não interrompe golpe em curso. */
        private void cenaPropria(EventoBoss.Frente frente, String clipe, long ms, long agora) {
            EstadoFrente efr = estado(frente);
            // An announced strike keeps its own animation, so the scene is not opened over it.
            if (efr.golpe != null) return;
            // linhaAte is set only when the scene opens, which keeps sinais from counting the
            // fight's own scene as busy.
            if (EncontroPublico.cenaAberta(frente, clipe, false)) {
                efr.linhaAte = agora + ms;
                // Unknown scene names still open the scene but play no clip.
                String anim = switch (clipe) {
                    case "relojoeiro_hora" -> CLIPE_HORA;
                    case "relojoeiro_rebobinar" -> CLIPE_REBOBINAR;
                    case "relojoeiro_aberto" -> CLIPE_ABERTO;
                    default -> null;
                };
                if (anim != null && frente.corpo instanceof RelojoeiroCorpoEntity relojo) {
                    relojo.tocou(anim, agora);
                }
            }
        }

        /** Etiqueta da barra com o tempo até a hora cheia, enviada só quando ela está perto. */
        private void etiquetaHora(long agora) {
            // Tags are skipped when disabled (zero or less), outside combat, during a rewind, or
            // while the previous tag is still showing.
            if (a.horaEtiquetaMs <= 0 || !s.combate || regras.rebobinando()
                    || agora < etiquetaHoraAte) return;
            long ateHora = regras.ateHora(agora, s.fase, s.parafusosVivos);
            // Sent only once the hour is within horaEtiquetaMs; e.g. with a 10000 ms limit and
            // 7000 ms left, a 7000 ms tag goes out and nothing more until it expires.
            if (ateHora <= 0 || ateHora > a.horaEtiquetaMs) return;
            etiquetaHoraAte = agora + ateHora;
            etiqueta("bosses.relojoeiro.tag_hora", agora, ateHora);
        }

        void etiqueta(String extra, long inicio, long dur) {
            // The tag is a barra_etiqueta FX carrying the message key in extra.
            BossFxVisao v = novo("barra_etiqueta", inicio, dur);
            v.extra = extra;
            v.cor = "bosses.relojoeiro.tag_rebobinar".equals(extra) ? TEAL_ARGB : 0;
            String json = BossesRede.json(v);
            // Serialised once and sent unchanged to every room member.
            for (ServerPlayer jog : SalaServico.naSala(ev, -1)) BossesRede.enviar(jog, 3, json);
        }

        // ---- a HORA -------------------------------------------------------------------------

        @Override
        public void avisoHora(long agora, long batidaMs) {
            for (EventoBoss.Frente frente : ev.frentes.values()) {
                cenaPropria(frente, "relojoeiro_hora", 4000L, agora);
            }
            alerta("bosses.relojoeiro.aviso_hora", agora, batidaMs - agora);
            JsonObject d = new JsonObject();
            d.addProperty("batidaMs", batidaMs);
            d.addProperty("tiqueMs", a.horaTiqueMs);
            fx(SalaServico.naSala(ev, -1), FX_HORA, agora, batidaMs - agora, d);
        }

        @Override
        public void tique(int n, long agora) {
            // Pitch rises by 0.05 per tick number, e.g. tick 4 gives 1.0.
            som("amanhecer_placa_tique", 0.9F, 0.8F + n * 0.05F);
        }

        @Override
        public void horaCheia(long agora) {
            // Plays three sounds to the whole room before any echoes are built.
            som("amanhecer_badalada_2", 1.0F, 0.84F);
            som("halloween_vidro_batida", 0.8F, 0.7F);
            som("champions_zanzoken_tight", 1.0F, 1.0F);
            // Cada jogador visto há pouco ganha um eco do trecho da janela que acabou.
            long ini = agora - a.ecoJanelaMs;
            // Echo positions for the budget, keyed by account string to match the trechos map.
            List<EcoOrcamento.Eco> ecos = new ArrayList<>();
            Map<String, EcoRegistro.Trecho> trechos = new HashMap<>();
            for (Jogador e : jogadores.values()) {
                // Players not seen in the last 2000 ms get no echo this hour.
                if (agora - e.vistoMs > 2_000L) continue;
                EcoRegistro.Trecho t = e.reg.trecho(ini, agora);
                // Players with nothing recorded in the window are skipped.
                if (t.vazio()) continue;
                // A new replay replaces any earlier one and starts at this moment.
                e.replay = new EcoReplay(t, agora, a);
                String conta = e.id.toString();
                trechos.put(conta, t);
                double[] p = new double[3];
                // The position at the end of the window is the one the budget ranks by distance.
                t.posicao(agora, p);
                ecos.add(new EcoOrcamento.Eco(conta, p[0], p[1], p[2]));
            }
            // Server-side strikes since the window start are queued and replayed on the boss once
            // their time plus the window has passed.
            fila.addAll(ContaServidor.golpesDesde(ev, ini));
            // Each room member gets their own packet because the budget depends on who receives
            // it.
            for (ServerPlayer jog : SalaServico.naSala(ev, -1)) enviarEcos(jog, ecos, trechos, agora);
        }

        /** Monta o pacote de ecos de um destinatário; o orçamento escolhe o nível de detalhe de cada eco. */
        private void enviarEcos(ServerPlayer destino, List<EcoOrcamento.Eco> ecos,
                                Map<String, EcoRegistro.Trecho> trechos, long agora) {
            // The JSON is written by hand; t0 equals agoraMs and dur is the echo window.
            StringBuilder base = new StringBuilder(4096).append("{\"agoraMs\":").append(agora)
                    .append(",\"t0\":").append(agora).append(",\"dur\":").append(a.ecoJanelaMs)
                    .append(",\"ecos\":[");
            boolean primeiro = true;
            // The budget ranks echoes for this recipient, capping near bodies at ecoCorposPerto
            // and scribbles at ecoRiscosMax, and picks a level for each.
            for (EcoOrcamento.Item item : EcoOrcamento.para(destino.m_20149_(),
                    destino.m_20185_(), destino.m_20186_(), destino.m_20189_(),
                    ecos, a.ecoCorposPerto, a.ecoRiscosMax)) {
                EcoRegistro.Trecho t = trechos.get(item.eco().conta());
                // An echo without a trecho is skipped; the primeiro flag keeps commas correct in
                // that case.
                if (t == null) continue;
                if (!primeiro) base.append(',');
                primeiro = false;
                // Each echo is written as {"n": level ordinal, "p": samples}, with "a": actions
                // added for levels other than RISCO.
                base.append("{\"n\":").append(item.nivel().ordinal()).append(",\"p\":[");
                // The sample count comes from the level, so nearer or cheaper echoes can carry a
                // different number of points.
                List<double[]> amostras = EcoReplay.amostrar(t, EcoOrcamento.pontos(item.nivel()));
                for (int i = 0; i < amostras.size(); i++) {
                    double[] p = amostras.get(i);
                    if (i > 0) base.append(',');
                    // The first and fifth sample values are written as whole numbers, the middle
                    // three as doubles.
                    base.append('[').append((long) p[0]).append(',').append(p[1]).append(',')
                            .append(p[2]).append(',').append(p[3]).append(',')
                            .append((long) p[4]).append(']');
                }
                base.append(']');
                if (item.nivel() != EcoOrcamento.Nivel.RISCO) {   // o risco vai sem ações
                    base.append(",\"a\":[");
                    boolean pa = true;
                    for (EcoRegistro.Acao ac : t.acoes) {
                        if (!pa) base.append(',');
                        pa = false;
                        // Action times are sent as offsets from the trecho start t.de, paired with
                        // the numeric type from aoAcaoJogador.
                        base.append('[').append(ac.t() - t.de).append(',').append(ac.tipo()).append(']');
                    }
                    base.append(']');
                }
                base.append('}');
            }
            base.append("]}");
            // The whole echo document travels as the FX extra string, with the echo window as its
            // duration.
            BossFxVisao v = novo(FX_ECO, agora, a.ecoJanelaMs);
            v.extra = base.toString();
            BossesRede.enviar(destino, 3, BossesRede.json(v));
        }

        @Override
        public void ecoFim(long agora) {
            // Ends every player's replay; the strike queue is left to drain on its own.
            for (Jogador e : jogadores.values()) e.replay = null;
        }

        /** Repete no chefe os golpes da fila cuja hora chegou, se o dono ainda está na luta. */
        private void golpesDoEcoNoChefe(long agora) {
            // Stops at the first strike not yet due, e.g. one at t 1000 with an 8000 ms window is
            // replayed once agora reaches 9000.
            while (!fila.isEmpty() && fila.peekFirst().t + a.ecoJanelaMs <= agora) {
                ContaLuta.Entrada e = fila.pollFirst();
                Jogador dono = jogadores.get(uuid(e.conta));
                // Strikes whose owner has left or has not been seen for over 2 s are discarded,
                // not deferred.
                if (dono == null || agora - dono.vistoMs > 2_000L) continue;
                // Replayed through the server account with the configured echo factor.
                ContaServidor.golpeEco(ev, e, a.ecoFatorConta);
            }
        }

        /** O eco de cada jogador ataca o próprio dono enquanto está no ar. */
        private void golpesDoEcoNoDono(EventoBoss.Frente frente, RelojoeiroCorpoEntity corpo,
                                       List<ServerPlayer> elenco, long agora) {
            // Nothing happens while the echo is not up, even if replays are still set.
            if (!regras.ecoNoAr()) return;
            for (ServerPlayer jog : elenco) {
                Jogador e = jogadores.get(jog.m_20148_());
                if (e == null || e.replay == null) continue;
                buffer.clear();
                // The replay is told whether the owner is standing and fighting, and it decides
                // which strikes to emit from that.
                boolean noAr = !EstadoCaido.caido(jog) && SalaServico.lutando(jog);
                e.replay.avancar(agora, jog.m_20185_(), jog.m_20186_(), jog.m_20189_(),
                        noAr, buffer);
                for (EcoReplay.Golpe g : buffer) {
                    // Each emitted strike damages the owner through DanoJusto, with type 1 counted
                    // as ki damage.
                    DanoJusto.ferir(corpo, jog, g.mult(), g.tipo() == 1);
                    somUm(jog, "fist_punch", 1.0F, 0.84F);
                    somUm(jog, "knockback_character", 0.8F, 1.0F);
                    JsonObject d = new JsonObject();
                    d.addProperty("tipo", g.tipo());
                    // The hit FX goes only to the struck player and lasts 540 ms.
                    fx(List.of(jog), FX_ECO_GOLPE, agora,
                            540L, d);
                }
                // A finished replay is cleared here as well as in ecoFim.
                if (e.replay.fim(agora)) e.replay = null;
            }
        }

        // ---- REBOBINAR ----------------------------------------------------------------------

        @Override
        public void rebobinarInicio(long ateHora, long fimJanelaMs) {
            // The parameter named ateHora is the window start; scenes open at that time and last
            // rebJanelaMs.
            for (EventoBoss.Frente frente : ev.frentes.values()) {
                cenaPropria(frente, "relojoeiro_rebobinar", a.rebJanelaMs, ateHora);
            }
            alerta("bosses.relojoeiro.rebobinar", ateHora, fimJanelaMs - ateHora);
            etiqueta("bosses.relojoeiro.tag_rebobinar", ateHora, fimJanelaMs - ateHora);
            // Suppresses the hour tag until the rewind window ends.
            etiquetaHoraAte = fimJanelaMs;
            som("halloween_madeira_range_a", 1.0F, 0.5F);
            som("halloween_estilhaco_chuva", 0.8F, 0.6F);
            JsonObject d = new JsonObject();
            d.addProperty("fimMs", fimJanelaMs);
            d.addProperty("fracao", a.rebFracao);
            fx(SalaServico.naSala(ev, -1), FX_REBOBINAR, ateHora, fimJanelaMs - ateHora, d);
            // The first rewind tick falls at the window start, and rebobinarPasso schedules the
            // rest.
            rebProximoMs = ateHora;
        }

        /** Próximo tique do relógio durante o rebobinar. */
        private long rebProximoMs;

        @Override
        public void rebobinarPasso(double x, double z, long agora) {
            // Each rewind step moves fight accounting back at the given point; the moved fraction
            // is only summed for the end-of-window log.
            ContaLuta.Rebobinada r = ContaServidor.rebobinar(ev, x, z, agora);
            movidoNaJanela += r.fracaoMovida;
            // Tick timing uses wall-clock time rather than the agora passed in.
            long agoraMs = System.currentTimeMillis();
            if (agoraMs >= rebProximoMs) {
                // O tique acelera de 480 ms a 180 ms ao longo da janela.
                double t = regras.janelaFim() > regras.janelaIni()
                        ? (double) (agoraMs - regras.janelaIni()) / (regras.janelaFim() - regras.janelaIni()) : 0;
                // With window progress t clamped to 0..1, the gap is 480 − 300·t ms; halfway it is
                // 330 ms and the pitch is 1.35. A zero-length window counts as t = 0.
                rebProximoMs = agoraMs + Math.round(480.0 - 300.0 * Math.max(0.0, Math.min(1.0, t)));
                som("amanhecer_placa_tique", 0.95F, (float) (1.1 + 0.5 * t));
            }
        }

        private double movidoNaJanela;

        @Override
        public void rebobinarFim(long fimMs, boolean quebrou) {
            // The summed fraction is only logged at debug level, then reset for the next window.
            LOG.debug("[relojoeiro] rebobinar fim: quebrou={} movido={}", quebrou, movidoNaJanela);
            movidoNaJanela = 0;
            som(quebrou ? "champions_ground_impact" : "halloween_boom_sub", 1.0F, quebrou ? 0.7F : 1.0F);
            JsonObject d = new JsonObject();
            d.addProperty("quebrou", quebrou);
            // A zero-length FX_REBOBINAR carrying the quebrou flag closes the rewind effect.
            fx(SalaServico.naSala(ev, -1), FX_REBOBINAR, fimMs, 0, d);
            // Duração zero encerra a etiqueta no cliente.
            etiqueta("bosses.relojoeiro.tag_rebobinar", fimMs, 0L);
            // The hour tag may be sent again from the window end on.
            etiquetaHoraAte = fimMs;
            if (quebrou) {
                // A broken necklace adds an alert for 2.2 s.
                alerta("bosses.relojoeiro.colar_quebrou", fimMs, 2_200L);
            }
        }

        // ---- NÍVEIS -------------------------------------------------------------------------

        @Override
        public void niveis(long agoraMs, double areia, double vAreia, double teto,
                           double vTeto) {
            // The values passed in are ignored; enviarNiveis reads the current ones from the
            // rules.
            enviarNiveis(SalaServico.naSala(ev, -1), agoraMs);
        }

        private void enviarNiveis(List<ServerPlayer> destino, long agoraMs) {
            // An empty room sends nothing.
            if (destino.isEmpty()) return;
            JsonObject d = new JsonObject();
            // praca is the plaza height; px and pz give its horizontal position.
            d.addProperty("praca", pracaY);
            double toque = regras.areia(), vt = regras.vAreia(), teto = regras.teto(), vtt = regras.vTeto();
            d.addProperty("areia", toque);
            d.addProperty("vAreia", vt);
            d.addProperty("teto", teto);
            d.addProperty("vTeto", vtt);
            // The configured ranges, ring radii and air flag are sent with the live levels so the
            // client can draw them.
            d.addProperty("areiaMin", a.areiaInicio);
            d.addProperty("areiaMax", a.areiaMax);
            d.addProperty("tetoMin", a.tetoMin);
            d.addProperty("tetoMax", a.tetoInicio);
            d.addProperty("px", pracaX);
            d.addProperty("pz", pracaZ);
            d.addProperty("reguasR", a.reguasRaio);
            d.addProperty("reguasN", a.reguasN);
            d.addProperty("tetoR", a.tetoAnelRaio);
            d.addProperty("noAr", a.noAr);
            fx(destino, FX_NIVEIS, agoraMs, 0, d);
        }

        /** Areia: quem está dentro perde o carregamento de ki e o voo, leva dano periódico e é
         *  resgatado se afundar tempo demais. Na meia-noite, queda lenta a cada segundo. */
        private void alturas(RelojoeiroCorpoEntity corpo, List<ServerPlayer> elenco, long agora) {
            // One shared flag per call: the slow-fall effect below is renewed at most once a
            // second for all players.
            boolean seg = agora - ultimoSegMs >= 1_000L;
            if (seg) ultimoSegMs = agora;
            for (ServerPlayer jog : elenco) {
                Jogador e = jogadores.get(jog.m_20148_());
                if (e == null) continue;
                // Height is measured from the plaza y, not from absolute y.
                double altura = jog.m_20186_() - pracaY;
                // Fallen players are treated as outside the sand and have their timer reset.
                if (regras.dentro(altura) && !EstadoCaido.caido(jog)) {
                    // First entry stamps both timers, so damage and rescue both count from entry.
                    if (e.areiaDesde == 0L) { e.areiaDesde = agora; e.areiaDano = agora; }
                    // Ki charging and flight are stopped on every step spent inside the sand, not
                    // only on entry.
                    StatsProvider.get(StatsCapability.INSTANCE, jog).ifPresent((StatsData d2) -> {
                        if (d2.getStatus().isChargingKi()) d2.getStatus().setChargingKi(false);
                        if (d2.getSkills().isSkillActive("fly")) {
                            ChampionsFlightApi
                                    .forceStopFlight(jog.m_20148_().toString());
                        }
                    });
                    if (agora - e.areiaDano >= a.areiaDanoMs) {
                        e.areiaDano = agora;
                        DanoJusto.ferir(corpo, jog, a.areiaDano, false);
                    }
                    // Rescue needs both depth and time: with the sand at 3.0 and the player at
                    // height 2.0, 2.9 < 3.0 holds, so after areiaResgateMs in the sand they are
                    // rescued.
                    if (altura + 0.9 < regras.areia()
                            && agora - e.areiaDesde >= a.areiaResgateMs) {
                        // Resetting makes a player who sinks again wait the full rescue time.
                        e.areiaDesde = 0L;
                        SalaServico.resgatar(jog);
                    }
                } else e.areiaDesde = 0L;

                // From phase 2, when enabled, a 60-tick hidden effect is renewed once a second;
                // limparEfeitos removes it.
                if (seg && fase >= 2 && a.meiaNoiteQuedaLenta) {
                    jog.m_7292_(new MobEffectInstance(
                            MobEffects.f_19591_, 60, 0, false, false, false));
                }
            }
        }

        /** A fase só avança; cada virada toca o clipe e troca o ambiente da arena. */
        void fase(EventoBoss.Frente frente, int novaFase) {
            // Equal or lower phases are ignored, so repeated or late bar events do not replay
            // clips or ambience.
            if (novaFase <= this.fase) return;
            this.fase = novaFase;
            if (frente.corpo instanceof RelojoeiroCorpoEntity corpo) {
                corpo.fase(novaFase);
                // Phase 1 plays the inversion clip; any higher phase plays the break clip.
                corpo.tocou(novaFase == 1 ? "animation.relojoeiro.inverter"
                        : CLIPE_QUEBRAR, System.currentTimeMillis());
            }
            // Ambience switches to midnight from phase 2 on and to inversion at phase 1, for the
            // whole event.
            ArenaAbismo.ambiente(ev, -1,
                    novaFase >= 2 ? "relojoeiro_meia_noite" : "relojoeiro_inversao",
                    1.0F, 4000);
        }

        // ---- COLAR --------------------------------------------------------------------------

        /** Registra o acerto (com o ar ligado) e, durante o rebobinar, conta o golpe que atinge o
         *  colar como dano de postura, no máximo um por jogador a cada intervalo. */
        void colarFerido(RelojoeiroCorpoEntity corpo, LivingEntity alvo,
                         DamageSource fonte) {
            // alvo is the attacker passed by filtroGolpe. With air mode on, acertoDoGolpe fills
            // pt4 and returns a code, where -1 means no hit; with air mode off the code is -1 and
            // pt4 is left untouched.
            int dent = a.noAr ? RelojoeiroAlcance.acertoDoGolpe(corpo, alvo, fonte, pt4) : -1;
            // A NaN x in pt4 means no point was found, so no hit feedback is sent.
            if (dent != -1 && alvo instanceof ServerPlayer caida && !Double.isNaN(pt4[0])) {
                retornoDoAcerto(caida, System.currentTimeMillis());
            }
            // Posture counting only happens during a rewind and only for player attackers.
            if (!regras.rebobinando() || !(alvo instanceof ServerPlayer jg)) return;
            Jogador e = jogadores.get(jg.m_20148_());
            if (e == null) return;
            long agora = System.currentTimeMillis();
            // At most one counted hit per player every rebColarIntervaloMs.
            if (agora - e.colarMs < a.rebColarIntervaloMs) return;
            Vec3 no = corpo.colar();
            boolean noAlvo;
            Entity quem = fonte == null ? null : fonte.m_7640_();
            // Hits carried by another entity, such as a projectile, count by that entity's
            // position, or when the hit code is 0.
            if (quem != null && quem != jg) {
                // golpe com entidade própria (projétil etc.): conta pela posição dela
                double yq = quem.m_20186_();
                noAlvo = RelojoeiroForma.noColar(quem.m_20185_(), yq, quem.m_20189_(),
                        no.f_82479_, no.f_82480_, no.f_82481_, a.rebColarRaio) || dent == 0;
            } else if (RelojoeiroNoAr.noColar(a, jg.m_20185_(), jg.m_20186_(), jg.m_20189_(),
                    jg.m_20206_() * 0.5, no.f_82479_, no.f_82480_, no.f_82481_, dent)) {
                noAlvo = true;
            } else {
                // senão, conta se a mira do jogador passa pelo colar
                Vec3 olhos = jg.m_146892_();
                // As a last test, a sight line from the eyes through half the necklace radius is
                // enough.
                Vec3 olha = jg.m_20252_(1.0F);
                noAlvo = RelojoeiroForma.miraNoColar(olhos.f_82479_, olhos.f_82480_, olhos.f_82481_,
                        olha.f_82479_, olha.f_82480_, olha.f_82481_,
                        no.f_82479_, no.f_82480_, no.f_82481_, a.rebColarRaio * 0.5);
            }
            if (!noAlvo) return;
            e.colarMs = agora;
            // Each hit takes 1 / (rebColarGolpesPorLutador × fighters, at least 1) of posture;
            // e.g. 4 hits per fighter with 3 fighters gives 1/12 per hit.
            ContaServidor.ferirPostura(corpo,
                    1.0 / (a.rebColarGolpesPorLutador * Math.max(1, ContaServidor.lutadores(ev))), "colar");
        }

        /** Devolve ao jogador o ponto e o tipo do acerto guardados em {@link #pt4}. */
        private void retornoDoAcerto(ServerPlayer leroso, long agora) {
            // This may register the player, since feedback can come before their first step.
            Jogador e = jogador(leroso);
            // Feedback is throttled to one every ACERTO_MS per player.
            if (agora - e.acertoMs < ACERTO_MS) return;
            e.acertoMs = agora;
            JsonObject d = new JsonObject();
            // Coordinates are rounded to two decimals to keep the packet small, e.g. 12.3456
            // becomes 12.35.
            d.addProperty("px", Math.round(pt4[0] * 100.0) / 100.0);
            d.addProperty("py", Math.round(pt4[1] * 100.0) / 100.0);
            d.addProperty("pz", Math.round(pt4[2] * 100.0) / 100.0);
            // The fourth pt4 slot holds the hit type as a number and is sent as an int.
            d.addProperty("tipo", (int) pt4[3]);
            fx(List.of(leroso), FX_ACERTO, agora, 450L, d);
        }

        // ---- golpes próprios ----------------------------------------------------------------

        void golpe(EventoBoss.Frente frente, String golpe, String aporte, long agora) {
            // Stage names drive the strike lifecycle: aviso starts it, solta releases a profecia,
            // and fim or quebrado clears it.
            EstadoFrente efr = estado(frente);
            switch (aporte) {
                case "aviso" -> {
                    // Recorded before the sequence starts, so cenaPropria and sinais see the
                    // strike as in progress at once.
                    efr.golpe = golpe;
                    if (frente.corpo instanceof RelojoeiroCorpoEntity corpo) {
                        if ("ponteiros".equals(golpe)) {
                            corpo.tocou("animation.relojoeiro.ponteiros", agora);
                        } else if ("agulhada".equals(golpe)) {
                            corpo.tocou(CLIPE_AGULHADA, agora);
                        }
                    }
                    comecarGolpe(frente, efr, golpe, agora);
                }
                case "solta" -> {
                    // The profecia release plays the needle clip even when no marks were saved.
                    if ("profecia".equals(golpe) && frente.corpo instanceof RelojoeiroCorpoEntity corpo) {
                        corpo.tocou(CLIPE_AGULHADA, agora);
                    }
                    // The release reuses the marks drawn at the warning, so needles hit where
                    // players were back then; clearing the marks makes a second solta do nothing.
                    if ("profecia".equals(golpe) && efr.marcas != null) {
                        efr.seq = GolpeProprio.agulhada("profecia", agora,
                                bases(frente, efr.marcas.length), efr.marcas, a, false, true);
                        efr.marcas = null;
                    }
                }
                // Clearing the name, sequence and marks ends the strike and lets scenes open on
                // this front again.
                case "fim", "quebrado" -> { efr.golpe = null; efr.seq = null; efr.marcas = null; }
                default -> { }
            }
        }

        /** Declara a sequência do golpe avisado. */
        private void comecarGolpe(EventoBoss.Frente frente, EstadoFrente efr, String golpe, long agora) {
            // Strikes on fronts without a RelojoeiroCorpoEntity body get no sequence.
            if (!(frente.corpo instanceof RelojoeiroCorpoEntity corpo)) return;
            switch (golpe) {
                case "ponteiros" -> {
                    // The dial centre uses the body's horizontal position, the plaza height plus
                    // ponteirosAltura, and a fixed 37.6 offset on z.
                    double cx = corpo.m_20185_();
                    double cy = pracaY + a.ponteirosAltura;
                    double cz = corpo.m_20189_() + 37.6;
                    // a partir da fase 1 os ponteiros começam meia volta adiante
                    double diretriz = fase >= 1 ? 180.0 : 0.0;
                    // From phase 1 the sweep starts 180 degrees further round.
                    efr.seq = GolpeProprio.ponteiros(agora, cx, cy, cz, diretriz, a);
                    JsonObject d = new JsonObject();
                    d.addProperty("t0", agora);
                    d.addProperty("ini", a.ponteirosIniMs);
                    d.addProperty("tique", a.ponteirosTiqueMs);
                    d.addProperty("n", a.ponteirosSetores);
                    d.addProperty("cx", cx); d.addProperty("cy", cy); d.addProperty("cz", cz);
                    d.addProperty("a0", diretriz);
                    d.addProperty("raio", a.ponteirosRaio); d.addProperty("esp", a.ponteirosEspessura);
                    d.addProperty("noAr", a.noAr);
                    // The total runtime is the lead-in plus one tick per sector, e.g. 1000 + 12 ×
                    // 250 = 4000 ms.
                    long totalMs = a.ponteirosIniMs + a.ponteirosSetores * a.ponteirosTiqueMs;
                    // FX_SETOR goes only to this front's cast.
                    fx(EncontroPublico.elenco(frente), FX_SETOR, agora, totalMs, d);
                    if (a.noAr) {
                        // In air mode the cast also gets a dedicated warning for the same
                        // duration.
                        alertaPara(EncontroPublico.elenco(frente), "bosses.relojoeiro.aviso_ponteiros_ar",
                                agora, totalMs);
                    }
                }
                // A plain agulhada draws marks now, but the Executor picks a fresh player for each
                // stage at its warning.
                case "agulhada" -> efr.seq = GolpeProprio.agulhada("agulhada", agora,
                        bases(frente, a.agulhaN), marcasAgora(frente, a.agulhaN), a, true, true);
                case "profecia" -> {
                    // Profecia keeps its marks for the solta stage and shows the ghost for
                    // profeciaAntesMs plus 4.4 s.
                    double[][] marcas = marcasAgora(frente, a.agulhaN);
                    efr.marcas = marcas;
                    efr.seq = GolpeProprio.agulhada("profecia", agora,
                            bases(frente, marcas.length), marcas, a, true, false);
                    JsonObject d = new JsonObject();
                    d.addProperty("t0", agora); d.addProperty("antes", a.profeciaAntesMs);
                    fx(EncontroPublico.elenco(frente), FX_FANTASMA, agora, a.profeciaAntesMs + 4_400L, d);
                }
                case "grao_pesado" -> {
                    // With no player to aim at, no sequence starts.
                    ServerPlayer alvo = alvoDe(frente, corpo);
                    if (alvo == null) return;
                    // The ground height under the target is passed as the impact root; chao keeps
                    // the target's own height when the ground cannot be read.
                    double raiz = chao(corpo.m_9236_() instanceof ServerLevel nv ? nv : null,
                            alvo.m_20185_(), alvo.m_20186_(), alvo.m_20189_());
                    efr.seq = RelojoeiroNoAr.grao(a, agora, alvo.m_20185_(), alvo.m_20186_(),
                            alvo.m_20189_(), raiz);
                }
                default -> { }
            }
        }

        /** Pontos de partida das agulhas: o colar mais o cotovelo de cada agulha. */
        private double[][] bases(EventoBoss.Frente frente, int n) {
            double[][] out = new double[n][];
            // A front whose body is not a RelojoeiroCorpoEntity uses the zero vector as the
            // necklace.
            Vec3 no = frente.corpo instanceof RelojoeiroCorpoEntity corpo
                    ? corpo.colar() : Vec3.f_82478_;
            for (int i = 0; i < n; i++) {
                // Elbow offsets depend on the needle index and on whether the phase is at least 1.
                double[] c = RelojoeiroForma.cotoveloAgulha(i, fase >= 1);
                out[i] = new double[]{no.f_82479_ + c[0], no.f_82480_ + c[1], no.f_82481_ + c[2]};
            }
            return out;
        }

        private double[][] marcasAgora(EventoBoss.Frente frente, int n) {
            List<ServerPlayer> ns = EncontroPublico.elenco(frente);
            double[][] out = new double[n][];
            // Players are taken round-robin from a random start, e.g. 3 players, start 2 and n 4
            // give players 2, 0, 1, 2.
            int inicio = ns.isEmpty() ? 0 : sorteio.nextInt(ns.size());
            for (int i = 0; i < n; i++) {
                // With an empty cast every mark falls on the plaza point.
                if (ns.isEmpty()) { out[i] = new double[]{pracaX, pracaY, pracaZ}; continue; }
                ServerPlayer jog = ns.get((inicio + i) % ns.size());
                out[i] = new double[]{jog.m_20185_(), jog.m_20186_(), jog.m_20189_()};
            }
            return out;
        }

        /** O alvo do corpo, se for um jogador vivo; senão, um jogador sorteado da frente. */
        private ServerPlayer alvoDe(EventoBoss.Frente frente, RelojoeiroCorpoEntity corpo) {
            // The body's current target wins if it is a living ServerPlayer; otherwise a random
            // cast member is used, or null with nobody there.
            if (corpo.m_5448_() instanceof ServerPlayer jog && jog.m_6084_()) return jog;
            List<ServerPlayer> ns = EncontroPublico.elenco(frente);
            return ns.isEmpty() ? null : ns.get(sorteio.nextInt(ns.size()));
        }

        // ---- POÇAS -----------------------------------------------------------------------------

        /** Quem pisa numa poça fica lento. */
        private void pocas(EstadoFrente efr, List<ServerPlayer> elenco, long agora) {
            if (efr.pocas.isEmpty()) return;
            // Expired puddles are removed before any player is tested.
            efr.pocas.removeIf(p -> agora >= p.fimMs());
            for (ServerPlayer jog : elenco) {
                Jogador e = jogadores.get(jog.m_20148_());
                // Each player is affected at most once every 500 ms.
                if (e == null || agora - e.efeitoMs < 500L) continue;
                for (GolpeProprio.Poca p : efr.pocas) {
                    if (!p.dentro(jog.m_20185_(), jog.m_20186_(), jog.m_20189_())) continue;
                    e.efeitoMs = agora;
                    // A rhythm of 0.5 or less applies amplifier 1 instead of 0; both 20-tick
                    // effects are renewed while the player stays in the puddle.
                    boolean toda = p.ritmo() <= 0.5;
                    int nivel = toda ? 1 : 0;
                    jog.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                            20, nivel, false, false, false));
                    jog.m_7292_(new MobEffectInstance(MobEffects.f_19599_,
                            20, nivel, false, false, false));
                    // Only the first puddle containing the player applies.
                    break;
                }
            }
        }

        /** Parafusos: limpa os mortos, solta as levas pelos limiares da barra e move os vivos. */
        private void parafusos(EventoBoss.Frente frente, EstadoFrente efr,
                RelojoeiroCorpoEntity corpo, long agora) {
            // Non-living bolts are removed from the list first; the tick sound plays to the cast
            // only for those where m_21224_ is true.
            for (var it = efr.parafusos.iterator(); it.hasNext(); ) {
                Mob p = it.next();
                if (p.m_6084_()) continue;
                it.remove();
                if (p.m_21224_()) {
                    for (ServerPlayer jog : EncontroPublico.elenco(frente)) {
                        somUm(jog, "amanhecer_placa_tique", 0.8F, 1.45F);
                    }
                }
            }
            // With no bolt entity configured the method returns here, so neither spawning nor
            // movement runs.
            if (a.parafusoEntidade.isEmpty()) return;
            for (int leva = 0; leva < a.parafusoLimiares.length; leva++) {
                // A wave fires once the bar drops to its threshold, once per front; e.g. with
                // thresholds {0.75, 0.5} and the bar at 0.6, only wave 0 fires.
                if (s.barra > a.parafusoLimiares[leva] || !levas.add(leva * 8 + frente.numero)) continue;
                // Count = min(cap, base + round(per-fighter × fighters)), e.g. min(6, 2 +
                // round(0.5 × 3)) = 4.
                int n = Math.min(a.parafusoTetoPorLeva,
                        a.parafusoPorLeva + Math.round(a.parafusoPorLutador * Math.max(0, ContaServidor.lutadores(ev))));
                for (int i = 0; i < n; i++) {
                    // Spawn points use a random angle and a radius of 8 to 42 blocks around a
                    // centre 20 blocks down z, with the z spread scaled by 0.6.
                    double a0 = sorteio.nextDouble() * Math.PI * 2;
                    double raio = 8.0 + sorteio.nextDouble() * 34.0;
                    // nascem de 14 a 32 blocos acima da praça
                    Vec3 ponto = new Vec3(
                            pracaX + Math.cos(a0) * raio,
                            pracaY + 14.0 + sorteio.nextDouble() * 18.0,
                            pracaZ + 20.0 + Math.sin(a0) * raio * 0.6);
                    Mob peca = EncontroPublico.capanga(frente, a.parafusoEntidade, ponto);
                    // A failed spawn is skipped; the wave stays marked as done.
                    if (peca == null) continue;
                    efr.parafusos.add(peca);
                    if (peca instanceof RelojoeiroParafusoEntity pe) {
                        // The bolt's rule starts at its spawn point and from then on drives its
                        // position.
                        pe.regra = new ParafusoRegra(a, ponto.f_82479_, ponto.f_82480_, ponto.f_82481_);
                    }
                }
            }
            ServerLevel nivel = corpo.m_9236_() instanceof ServerLevel sv ? sv : null;
            for (Mob parafuso : efr.parafusos) {
                if (!(parafuso instanceof RelojoeiroParafusoEntity pe) || pe.regra == null) continue;
                ParafusoRegra regra = pe.regra;
                // A bolt only chases its target if that target is a living ServerPlayer; otherwise
                // it gets null.
                double[] alvo = pe.m_5448_() instanceof ServerPlayer jog && jog.m_6084_()
                        ? new double[]{jog.m_20185_(), jog.m_20186_(), jog.m_20189_()} : null;
                // The rule advances using the ground under its current point; a new GolpeParafuso
                // built per bolt and step receives its warnings and hits.
                regra.avancar(agora, chao(nivel, regra.x(), regra.y(), regra.z()), alvo,
                        new GolpeParafuso(frente, pe));
                // The entity is snapped to the rule's position and heading, so its own movement is
                // overridden each step.
                pe.m_7678_(regra.x(), regra.y(), regra.z(), (float) regra.yaw(), 0.0F);
                pe.m_5616_((float) regra.yaw());
                pe.m_5618_((float) regra.yaw());
                pe.descendo(regra.estado() == ParafusoRegra.Estado.DESCE);
            }
        }

        /** Guarda até {@code ontensMax} posições; cheia, substitui uma ao acaso. */
        private void anotarOntem(ServerPlayer jog) {
            // A cap of zero or less records nothing.
            if (a.ontensMax <= 0) return;
            // When full, a random slot is overwritten, so the list keeps a spread of times instead
            // of only the latest ones.
            if (ontensPts.size() >= a.ontensMax) {
                ontensPts.set(sorteio.nextInt(ontensPts.size()),
                        new double[]{jog.m_20185_(), jog.m_20186_(), jog.m_20189_()});
            } else {
                ontensPts.add(new double[]{jog.m_20185_(), jog.m_20186_(), jog.m_20189_()});
            }
        }

        /** Envia a toda a sala as posições anotadas. */
        void ontens() {
            long agora = System.currentTimeMillis();
            // Coordinates are rounded to whole numbers and written as a flat x,y,z list.
            StringBuilder base = new StringBuilder(ontensPts.size() * 16 + 64)
                    .append("{\"agoraMs\":").append(agora).append(",\"ate\":")
                    .append(a.ontensSomemMs).append(",\"pts\":[");
            for (int i = 0; i < ontensPts.size(); i++) {
                double[] p = ontensPts.get(i);
                if (i > 0) base.append(',');
                base.append(Math.round(p[0])).append(',').append(Math.round(p[1])).append(',')
                        .append(Math.round(p[2]));
            }
            base.append("]}");
            // Points stay visible on the client for ontensSomemMs.
            BossFxVisao v = novo(FX_ONTENS, agora, a.ontensSomemMs);
            v.extra = base.toString();
            String json = BossesRede.json(v);
            for (ServerPlayer jog : SalaServico.naSala(ev, -1)) BossesRede.enviar(jog, 3, json);
        }

        void frenteSaiu(EventoBoss.Frente frente) {
            // Clears the running strike, puddles and tracked bolts; levas is kept, so waves
            // already spent on this front do not return.
            EstadoFrente efr = frentes.get(frente.numero);
            if (efr != null) {
                efr.seq = null;
                efr.golpe = null;
                efr.pocas.clear();
                efr.parafusos.clear();
            }
            // The midnight effect is removed from the players of the departing front.
            limparEfeitos(EncontroPublico.elenco(frente));
        }

        void fechar() {
            List<ServerPlayer> jogs = SalaServico.naSala(ev, -1);
            // Effects are cleared for the whole room before FX_FIM ends the client visuals.
            limparEfeitos(jogs);
            fx(jogs, FX_FIM, System.currentTimeMillis(), 0, new JsonObject());
        }

        private void limparEfeitos(List<ServerPlayer> jogs) {
            for (ServerPlayer jog : jogs) {
                // Only the effect that alturas renews at midnight is removed; puddle effects run
                // out on their own.
                jog.m_21195_(MobEffects.f_19591_);
            }
        }

        // ---- rede ----------------------------------------------------------------------------

        BossFxVisao novo(String fx, long agora, long dur) {
            // Common envelope for every packet: event id, effect key, the fenda dimension, start
            // time and duration.
            BossFxVisao v = new BossFxVisao();
            v.eventoId = ev.id;
            v.fx = fx;
            v.dim = "dragonminez:fenda";
            v.inicioMs = agora;
            v.duracaoMs = dur;
            return v;
        }

        void fx(List<ServerPlayer> jogs, String fx, long agora, long dur, JsonObject dados) {
            // The caller's JsonObject is changed in place to carry agoraMs.
            dados.addProperty("agoraMs", agora);
            BossFxVisao v = novo(fx, agora, dur);
            v.extra = dados.toString();
            // Serialised once and sent to every recipient on channel 3.
            String json = BossesRede.json(v);
            for (ServerPlayer jog : jogs) BossesRede.enviar(jog, 3, json);
        }

        /**
         * Room-wide alerts reuse alertaPara with everyone in the room.
         */
        void alerta(String chave, long inicio, long dur) { alertaPara(SalaServico.naSala(ev, -1), chave, inicio, dur); }

        void alertaPara(List<ServerPlayer> jogs, String chave, long inicio, long dur) {
            // Alerts are "virada" FX whose extra is the message key.
            BossFxVisao v = novo("virada", inicio, dur);
            v.extra = chave;
            String json = BossesRede.json(v);
            for (ServerPlayer jog : jogs) BossesRede.enviar(jog, 3, json);
        }

        void som(String id, float vol, float pitch) {
            // Plays to everyone in the room; Executor.som plays only to one front's cast.
            for (ServerPlayer jog : SalaServico.naSala(ev, -1)) somUm(jog, id, vol, pitch);
        }

        static void somUm(ServerPlayer jog, String id, float vol, float pitch) {
            // Sounds are looked up in the dragonminez namespace and played in the HOSTILE
            // category.
            jog.m_6330_(SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath("dragonminez", id)),
                    SoundSource.HOSTILE, vol, pitch);
        }

        /** Altura do chão sob (x, z); mantém {@code y} sem nível, com o chunk descarregado ou com o
         *  chão acima de {@code y + 1}. */
        static double chao(ServerLevel nivel, double x, double y, double z) {
            // Without a level the given height is returned unchanged.
            if (nivel == null) return y;
            BlockPos pos = BlockPos.m_274561_(x, y, z);
            // The >> 4 shifts turn block coordinates into chunk coordinates, e.g. x 37 gives 2 and
            // x −1 gives −1.
            if (!nivel.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) return y;
            int topo = nivel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
            // The heightmap top is used only above the m_141937_ value plus one and no higher than
            // y + 1, e.g. y 70 with top 68 gives 68, with top 80 gives 70.
            return topo > nivel.m_141937_() + 1 && !(topo > y + 1.0) ? topo : y;
        }

        /** Ponto e tipo do último acerto (x, y, z, tipo), reaproveitado entre chamadas. */
        private final double[] pt4 = new double[4];

        /** Aviso e golpe de um parafuso. */
        private final class GolpeParafuso implements ParafusoRegra.Saida {
            final EventoBoss.Frente frente;
            final RelojoeiroParafusoEntity parafuso;

            GolpeParafuso(EventoBoss.Frente frente, RelojoeiroParafusoEntity parafuso) {
                this.frente = frente;
                this.parafuso = parafuso;
            }

            @Override
            public void aviso(long agora, double cx, double cy, double cz) {
                parafuso.triggerAnim("parafuso", "golpe");
                // The warning is placed parafusoVoo below the bolt's current height.
                double cy0 = cy - a.parafusoVoo;
                double yc = chao(parafuso.m_9236_() instanceof ServerLevel nv ? nv : null, cx, cy0, cz);
                // Air warnings go to cast members within 160 blocks (25600 squared) as
                // FX_PARAFUSO; other warnings become a ground circle cue.
                if (RelojoeiroNoAr.avisoNoAr(a, cy0, yc) || (a.noAr && yc >= cy0)) {
                    // aviso no ar: efeito próprio para quem está a menos de 160 blocos
                    JsonObject d = new JsonObject();
                    d.addProperty("x", cx); d.addProperty("y", cy0); d.addProperty("z", cz);
                    d.addProperty("r", a.parafusoRaio);
                    d.addProperty("bate", agora + a.parafusoAvisoMs);
                    List<ServerPlayer> jogs = new ArrayList<>();
                    for (ServerPlayer jog : EncontroPublico.elenco(frente)) {
                        if (jog.m_20275_(cx, cy, cz) < 160 * 160) jogs.add(jog);
                    }
                    if (!jogs.isEmpty()) fx(jogs, FX_PARAFUSO, agora, a.parafusoAvisoMs, d);
                } else {
                    // The cue lasts parafusoAvisoMs in 50 ms ticks, at least 2; e.g. 1500 ms gives
                    // 30 ticks.
                    Executor.cue("rel_parafuso#" + parafuso.m_19879_(), parafuso, new Vec3(cx, cy0, cz),
                            Vec3.f_82478_, a.parafusoRaio,
                            (int) Math.max(2L, a.parafusoAvisoMs / 50L), "circulo", 3.0);
                }
                for (ServerPlayer jog : EncontroPublico.elenco(frente)) {
                    // The warning tick is heard only within 48 blocks of the bolt.
                    if (jog.m_20275_(cx, cy, cz) < 48 * 48) {
                        somUm(jog, "amanhecer_placa_tique", 0.7F, 1.25F);
                    }
                }
            }

            @Override
            public void golpe(long agora, double cx, double cy, double cz) {
                // A bolt that died during its warning does not strike.
                if (!parafuso.m_6084_()) return;
                for (ServerPlayer jog : EncontroPublico.elenco(frente)) {
                    if (jog.m_20275_(cx, cy, cz) < 48 * 48) {
                        somUm(jog, "halloween_foice_corte", 0.6F, 1.3F);
                    }
                    // Damage needs the player standing and fighting and inside the rule's hit
                    // shape.
                    if (!EstadoCaido.caido(jog) && SalaServico.lutando(jog)
                            && parafuso.regra.pega(jog.m_20185_(), jog.m_20186_(), jog.m_20189_())) {
                        DanoJusto.ferir(parafuso, jog, a.parafusoDano, false);
                    }
                }
            }
        }
    }

    // ---- execução das sequências dos golpes próprios ----------------------------------------

    private static final class Executor implements GolpeProprio.Executor {
        final Luta luta;
        final EventoBoss.Frente frente;

        /**
         * Holds the fight and the front, so every stage uses that fight's settings and that
         * front's cast.
         */
        Executor(Luta luta, EventoBoss.Frente frente) {
            this.luta = luta;
            this.frente = frente;
        }

        /**
         * Called by GolpeProprio at each stage's warning; each strike id builds its own cue, FX
         * and sound.
         */
        @Override
        public void aviso(GolpeProprio seq, GolpeProprio.Etapa etapa, long agora) {
            if (!(frente.corpo instanceof RelojoeiroCorpoEntity corpo)) return;
            ServerLevel nivel = corpo.m_9236_() instanceof ServerLevel sl ? sl : null;

            switch (seq.id) {
                case "ponteiros" -> {
                    double[] alvo = etapa.alvo;
                    // The cue points at the middle of the sector, e.g. a start of 90 and a width
                    // of 30 give 105 degrees.
                    double ang = Math.toRadians(alvo[3] + alvo[4] * 0.5);
                    // The centre is dropped to the ground under the stage target; the tip lies
                    // ponteirosRaio away along that angle.
                    Vec3 centro = new Vec3(alvo[0], Luta.chao(nivel, alvo[0], alvo[1], alvo[2]), alvo[2]);
                    Vec3 ponta = centro.m_82520_(Math.sin(ang) * luta.a.ponteirosRaio, 0.0,
                            Math.cos(ang) * luta.a.ponteirosRaio);
                    // The ground cone is drawn only when RelojoeiroNoAr allows a ground warning.
                    if (RelojoeiroNoAr.ponteirosAvisoNoChao(luta.a)) {
                        cue("rel_setor#" + corpo.m_19879_(), corpo, centro, ponta, luta.a.ponteirosRaio,
                                (int) (luta.a.ponteirosTiqueMs / 50L), "cone", 3.0, "angulo", alvo[4]);
                    }
                    som("amanhecer_placa_tique", 1.0F, 0.5F);
                    // Even-numbered stages add a slash sound.
                    if (etapa.indice % 2 == 0) som("halloween_foice_corte", 0.7F, 0.8F);
                }
                case "agulhada", "profecia" -> {
                    double[] alvo = etapa.alvo;
                    // a agulhada comum escolhe o alvo só no aviso
                    if ("agulhada".equals(seq.id)) {
                        List<ServerPlayer> ns = EncontroPublico.elenco(frente);
                        if (!ns.isEmpty()) {
                            // Each stage picks a cast member offset by its index from a random
                            // draw, and the target is written into slots 3 to 5 of the stage
                            // array.
                            ServerPlayer jog = ns.get((etapa.indice + luta.sorteio.nextInt(ns.size())) % ns.size());
                            alvo[3] = jog.m_20185_();
                            alvo[4] = jog.m_20186_();
                            alvo[5] = jog.m_20189_();
                        }
                    }
                    // Start and end share the ground height under the target, so the warning line
                    // lies flat.
                    double yAla = Luta.chao(nivel, alvo[3], alvo[4], alvo[5]);
                    Vec3 a0 = new Vec3(alvo[0], yAla, alvo[2]);
                    Vec3 destino = new Vec3(alvo[3], yAla, alvo[5]);
                    boolean profecia = "profecia".equals(seq.id);
                    long avisoMs = profecia ? luta.a.profeciaAntesMs : luta.a.agulhaAvisoMs;
                    // Ground cues are drawn only for warnings that are not in the air: a circle
                    // for profecia, a line for agulhada.
                    boolean avisoNoAr = RelojoeiroNoAr.avisoNoAr(luta.a, alvo[4], yAla);
                    if (!avisoNoAr && profecia) {
                        cue("rel_agulha#" + corpo.m_19879_() + "#" + etapa.indice, corpo, destino, Vec3.f_82478_,
                                luta.a.profeciaMarcaRaio, (int) (avisoMs / 50L), "circulo", 3.0);
                    } else if (!avisoNoAr) {
                        cue("rel_agulha#" + corpo.m_19879_() + "#" + etapa.indice, corpo, a0, destino,
                                luta.a.agulhaLargura, (int) (avisoMs / 50L), "linha", luta.a.agulhaLargura);
                    }
                    JsonObject d = new JsonObject();
                    d.addProperty("t0", agora);
                    d.addProperty("bate", agora + avisoMs);
                    d.addProperty("i", etapa.indice);
                    d.addProperty("bx", alvo[0]); d.addProperty("by", alvo[1]); d.addProperty("bz", alvo[2]);
                    d.addProperty("px", alvo[3]); d.addProperty("py", yAla); d.addProperty("pz", alvo[5]);
                    d.addProperty("profecia", profecia);
                    // Air-mode fields are added only when air mode is on.
                    if (luta.a.noAr) {
                        d.addProperty("ty", alvo[4] + 1.0);
                        d.addProperty("noAr", avisoNoAr);
                        d.addProperty("larg", luta.a.agulhaLargura);
                        d.addProperty("marca", luta.a.profeciaMarcaRaio);
                    }
                    luta.fx(EncontroPublico.elenco(frente), FX_AGULHA, agora, avisoMs, d);
                    som("amanhecer_placa_tique", 0.9F, 0.7F);
                }
                case "grao_pesado" -> {
                    double[] alvo = etapa.alvo;
                    Vec3 ponto = new Vec3(alvo[0], alvo[1], alvo[2]);
                    // Whether a stage is in the air is decided per stage; air stages get no ground
                    // circle.
                    boolean ar = GolpeProprio.noAr(etapa);
                    if (!ar) {
                        // The circle lasts through the warning and the flight, in 50 ms ticks.
                        cue("rel_grao#" + corpo.m_19879_(), corpo, ponto, Vec3.f_82478_, alvo[3],
                                (int) ((luta.a.graoAvisoMs + luta.a.graoViagemMs) / 50L), "circulo", 3.0);
                    }
                    JsonObject d = new JsonObject();
                    if (ar) d.addProperty("ar", true);
                    // o grão parte do colar
                    Vec3 ps = corpo.colar();
                    // The grain flies from the necklace; solta and bate mark release and impact.
                    d.addProperty("t0", agora);
                    d.addProperty("solta", agora + luta.a.graoAvisoMs);
                    d.addProperty("bate", agora + luta.a.graoAvisoMs + luta.a.graoViagemMs);
                    d.addProperty("x", alvo[0]); d.addProperty("y", alvo[1]); d.addProperty("z", alvo[2]);
                    d.addProperty("r", alvo[3]);
                    d.addProperty("ox", ps.f_82479_); d.addProperty("oy", ps.f_82480_); d.addProperty("oz", ps.f_82481_);
                    luta.fx(EncontroPublico.elenco(frente), FX_GRAO, agora,
                            luta.a.graoAvisoMs + luta.a.graoViagemMs, d);
                }
                default -> { }
            }
        }

        /**
         * Called at each stage's hit: anyone standing and fighting inside the stage shape takes
         * the stage multiplier, as ki damage when the stage says so.
         */
        @Override
        public void golpe(GolpeProprio seq, GolpeProprio.Etapa etapa, long agora) {
            if (!(frente.corpo instanceof RelojoeiroCorpoEntity corpo)) return;
            for (ServerPlayer jog : EncontroPublico.elenco(frente)) {
                if (!EstadoCaido.caido(jog) && SalaServico.lutando(jog) && etapa.forma.pega(jog.m_20185_(), jog.m_20186_(), jog.m_20189_())) {
                    DanoJusto.ferir(corpo, jog, etapa.mult, etapa.ki);
                }
            }
            // o grão deixa uma poça no ponto de impacto
            if ("grao_pesado".equals(seq.id)) {
                double[] c = etapa.alvo;
                // A grain hit leaves a puddle for graoPocaMs at its target point, added to this
                // front's list so pocas() applies it.
                long fim = agora + luta.a.graoPocaMs;
                luta.estado(frente).pocas.add(new GolpeProprio.Poca(c[0], c[1], c[2],
                        luta.a.pocaRaio, fim, luta.a.pocaRitmo));
                JsonObject d = new JsonObject();
                d.addProperty("x", c[0]); d.addProperty("y", c[1]); d.addProperty("z", c[2]);
                d.addProperty("r", luta.a.pocaRaio); d.addProperty("fimMs", fim);
                d.addProperty("ritmo", luta.a.pocaRitmo);
                luta.fx(EncontroPublico.elenco(frente), FX_POCA, agora, luta.a.graoPocaMs, d);
                som("champions_ground_impact", 0.9F, 0.7F);
            } else if (!"ponteiros".equals(seq.id)) {
                som("halloween_foice_corte", 0.9F, 0.9F);
            }
        }

        /** Envia um aviso de chão a quem vê a entidade; falhas de rede são ignoradas. */
        private static void cue(String chave, Entity entidade, Vec3 origem, Vec3 destino,
                                double raio, int ticks, String shape, double swell, Object... dados) {
            // Cues last at least 2 ticks however short the warning is.
            DsCue cue = Deixas.aviso(chave, entidade, origem, destino, raio, Math.max(2, ticks), 16758087,
                    shape, swell, 4, "", "impacto", false, dados);
            // Send failures are swallowed so the stage continues without a cue.
            try {
                DsRede.paraQuemVe(new DsCueS2C(cue), entidade);
            } catch (RuntimeException e) { }
        }

        private void som(String id, float vol, float pitch) {
            // Sounds go only to this front's cast, unlike Luta.som.
            for (ServerPlayer jog : EncontroPublico.elenco(frente)) Luta.somUm(jog, id, vol, pitch);
        }
    }
}
