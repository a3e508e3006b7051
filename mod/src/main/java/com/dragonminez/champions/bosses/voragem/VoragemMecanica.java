/*
 * Hooks the Voragem boss into the shared boss engine: at server start it registers one mechanic
 * instance, a phase listener and a settings validator. It keeps one Luta per event id in a static
 * map, creates it on first use and closes it when the event phase turns ENCERRADO or INATIVO. The
 * engine calls the mechanic to spawn, step, change the health-bar phase, filter damage, announce
 * attacks, ask whether the boss may attack and remove a body, and each call hands off to that
 * event's Luta. Each step, the Luta advances VoragemRegras, sends field, anchor and effect JSON to
 * the players in the room, and runs horizon, downed-drift and slowness logic per player. An
 * "aviso" announcement starts a VoragemGolpe sequence on one front; later steps advance it, and it
 * calls back into the Executor for warnings and impacts. Every entry point except filtroGolpe,
 * aoRemover, aoGolpe and podeGolpear first checks BossesChave.ligada().
 */
package com.dragonminez.champions.bosses.voragem;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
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
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.rede.DsCueS2C;
import com.dragonminez.champions.desafios.rede.DsRede;
import com.dragonminez.server.events.players.combat.KnockbackHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Ligação do Voragem ao motor de bosses: a luta nasce, respira e golpeia por aqui. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class VoragemMecanica implements BossMecanica {

    /**
     * Compared against ev.bossId in aoMudar, and used as the key when registering the mechanic and
     * the settings validator.
     */
    public static final String BOSS_ID = "voragem";
    /**
     * Shared logger; per-player failures in passo and in the Executor's impact loop are written
     * here as warnings, and the loop moves on.
     */
    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses");

    /**
     * The only instance handed to the engine; it holds no state of its own, since all fight state
     * lives in LUTAS.
     */
    private static final VoragemMecanica INSTANCIA = new VoragemMecanica();
    /**
     * Maps event id to its running fight. luta() fills it and aoMudar empties it; server stop
     * clears it without closing the fights, so no shutdown packets go out then.
     */
    private static final Map<String, Luta> LUTAS = new HashMap<>();
    /**
     * Kept in a constant so the same listener object is passed to BossesServico.ouvir.
     */
    private static final BossFaseOuvinte OUVINTE = VoragemMecanica::aoMudar;

    /**
     * Colour value passed to texto by etiqueta for the gold health-bar label.
     */
    public static final int OURO_ARGB = -12432;

    // Sons dos golpes.
    static final String S_PUXAO = "halloween_puxao";
    /**
     * Each name is resolved under the dragonminez namespace by somUm when the sound plays.
     */
    static final String S_PUNHO = "amanhecer_punho_impacto";
    static final String S_CHAO = "champions_ground_impact";
    static final String S_GRAVE = "halloween_boom_sub";
    static final String S_PEDRA = "halloween_cuspe_pedra";
    static final String S_ESTILHACO = "halloween_estilhaco_chuva";
    static final String S_QUEDA = "champions_fall_whoosh";
    static final String S_BAQUE = "halloween_pouso_baque_a";
    static final String S_SUCCAO = "halloween_reverso_succao";
    static final String S_DESCE = "halloween_sub_drop";
    static final String S_TENSAO = "halloween_riser_tensao";
    static final String S_RASGA = "halloween_tela_rasga";
    static final String S_ONDA = "halloween_onda_choque";
    static final String S_SUGA = "halloween_dragao_suga";
    static final String S_VORTICE = "halloween_vortice";
    static final String S_MORDIDA = "halloween_revelacao_impacto";
    static final String S_CARGA = "amanhecer_aurora_carga";
    static final String S_FEIXE = "amanhecer_feixe_dispara";
    static final String S_EXPLOSAO = "champions_ultimate_explosion";
    static final String S_HORIZONTE = "halloween_fenda_succao_1";
    static final String S_CORRENTE = "halloween_correntes_arrebentam";
    static final String S_TRINCA = "halloween_vidro_trinca_grande";
    static final String S_ACENDE = "halloween_vela_acende";

    /**
     * Every sound constant above gathered in one array, in declaration order.
     */
    static final String[] SONS = {S_PUXAO, S_PUNHO, S_CHAO, S_GRAVE, S_PEDRA, S_ESTILHACO, S_QUEDA, S_BAQUE,
            S_SUCCAO, S_DESCE, S_TENSAO, S_RASGA, S_ONDA, S_SUGA, S_VORTICE, S_MORDIDA,
            S_CARGA, S_FEIXE, S_EXPLOSAO, S_HORIZONTE, S_CORRENTE, S_TRINCA, S_ACENDE};

    /**
     * Longest gap between full field broadcasts to the room; the field is also resent sooner when
     * the rules change or when the set of waiting fronts changes.
     */
    private static final long CAMPO_CADA_MS = 5000L;
    /**
     * How often campo checks for players who just entered the room and have not received the field
     * yet.
     */
    private static final long SALA_CADA_MS = 500L;
    /**
     * Gap between slowness refreshes per player; the effect lasts 20 ticks (1000 ms), so
     * refreshing every 500 ms keeps it on with no gap.
     */
    private static final long LENTO_CADA_MS = 500L;
    /**
     * Minimum gap between anchor-damage effect packets for the same anchor index, used by
     * ancoraFerida.
     */
    private static final long ANCORA_FX_MS = 250L;
    /** Raio e intervalo do alerta de deriva para quem luta perto de um caído. */
    private static final double DERIVA_ALERTA_RAIO = 32.0;
    /**
     * Cooldown per nearby player for the drift alert; an alert at 10000 ms allows the next one at
     * 18000 ms.
     */
    private static final long DERIVA_ALERTA_MS = 8000L;

    @SubscribeEvent
    public static void subir(ServerAboutToStartEvent event) {
        // Ties BOSS_ID to INSTANCIA so the engine routes Voragem events to this class.
        BossesServico.mecanica(BOSS_ID, INSTANCIA);
        BossesServico.ouvir(OUVINTE);
        VoragemPose.carregarAoFundo();
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void validador(ServerAboutToStartEvent event) {
        AjusteEncontro.validadorMecanica(BOSS_ID, VoragemAjustes::validar);
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent event) {
        LUTAS.clear();
    }

    /**
     * Phase listener: it ignores other bosses and acts only when the event reaches ENCERRADO or
     * INATIVO, removing the fight first so later callbacks find no Luta, then telling the room the
     * field is off.
     */
    private static void aoMudar(EventoBoss ev, BossFase antes, BossFase agora) {
        if (!BossesChave.ligada() || !BOSS_ID.equals(ev.bossId)) {
            return;
        }
        if (agora == BossFase.ENCERRADO || agora == BossFase.INATIVO) {
            Luta luta = LUTAS.remove(ev.id);
            if (luta != null) {
                luta.fechar();
            }
        }
    }

    /**
     * Creates the fight lazily on the first callback for an event id; settings are read once in
     * the Luta constructor, so a running fight keeps the values it started with.
     */
    private static Luta luta(EventoBoss ev) {
        return LUTAS.computeIfAbsent(ev.id, id -> new Luta(ev));
    }

    // ---------- motor ----------

    @Override
    public void aoNascer(EventoBoss ev, EventoBoss.Frente frente) {
        // Only a VoragemCorpoEntity body gets a fight; any other body type leaves the event
        // without one.
        if (!BossesChave.ligada() || !(frente.corpo instanceof VoragemCorpoEntity corpo)) {
            return;
        }
        Luta luta = luta(ev);
        luta.colocar(corpo);
        // The tracking radius is squared before it is passed on, so a rastreio of 64 gives 4096.
        BossFightService.rastrear(corpo, luta.ajustes.rastreio * luta.ajustes.rastreio);
    }

    @Override
    public void aoTrocarCorpo(EventoBoss ev, EventoBoss.Frente frente, LivingEntity corpoAntigo) {
        if (!BossesChave.ligada() || !(frente.corpo instanceof VoragemCorpoEntity novo)) {
            return;
        }
        Luta luta = luta(ev);
        luta.colocar(novo);
        BossFightService.rastrear(novo, luta.ajustes.rastreio * luta.ajustes.rastreio);
    }

    @Override
    public void passo(EventoBoss ev, EventoBoss.Frente frente, long agoraLeve) {
        if (!BossesChave.ligada() || !(frente.corpo instanceof VoragemCorpoEntity corpo)) {
            return;
        }
        luta(ev).passo(frente, corpo, System.currentTimeMillis());
    }

    @Override
    public void aoFaseBarra(EventoBoss ev, EventoBoss.Frente frente, int antes, int depois) {
        if (!BossesChave.ligada()) {
            return;
        }
        luta(ev).fase(depois, System.currentTimeMillis());
    }

    @Override
    public double filtroGolpe(EventoBoss ev, EventoBoss.Frente frente, LivingEntity vivo, BigDecimal dano, String tipo, DamageSource fonte) {
        Luta luta = LUTAS.get(ev.id);
        if (luta == null || !(frente.corpo instanceof VoragemCorpoEntity corpo) || !(vivo instanceof ServerPlayer alvo)) {
            return 1.0;
        }
        return luta.regiao(frente, corpo, alvo, fonte, System.currentTimeMillis());
    }

    @Override
    public void aoRemover(EventoBoss ev, EventoBoss.Frente frente, boolean morto) {
        Luta luta = LUTAS.get(ev.id);
        if (luta != null) {
            luta.frenteSaiu(frente);
        }
        if (frente.corpo != null) {
            BossFightService.pararRastreio(frente.corpo);
        }
    }

    @Override
    public void aoGolpe(EventoBoss ev, EventoBoss.Frente frente, String golpe, String estado) {
        Luta luta = LUTAS.get(ev.id);
        if (luta != null) {
            luta.golpe(frente, golpe, estado, System.currentTimeMillis());
        }
    }

    @Override
    public boolean podeGolpear(EventoBoss ev, EventoBoss.Frente frente, long tickLeve) {
        Luta luta = LUTAS.get(ev.id);
        if (luta == null) {
            return true;
        }
        // Engolindo ou com a sala esperando, o boss não golpeia.
        return !luta.regras.engolindo(System.currentTimeMillis()) && !VoragemPonte.salaEsperando(ev, frente.numero);
    }

    // ---------- a luta ----------

    private static final class Jogador {
        final UUID id;
        /**
         * String form of the UUID, used as the player key in every VoragemRegras call.
         */
        final String chave;
        /**
         * vistoMs is the last step that saw the player; lentoMs is the last slowness refresh;
         * derivaAlertaMs is the last drift alert this player got as a nearby fighter.
         */
        long vistoMs;
        long lentoMs;
        long derivaAlertaMs;
        /**
         * Downed flag as of the last step, compared with EstadoCaido each step to catch the
         * moments a player falls or gets up.
         */
        boolean caido;
        /**
         * acertoMs throttles hit-point feedback. fracoDesdeMs marks the start of a run of
         * weak-region hits, with 0 meaning no run. fracoUltimoMs is the last weak hit, and dicaMs
         * the last hint sent.
         */
        long acertoMs;
        long fracoDesdeMs;
        long fracoUltimoMs;
        long dicaMs;

        Jogador(UUID id) {
            this.id = id;
            this.chave = id.toString();
        }
    }

    /** Estado de golpe de uma frente; morre junto com ela. */
    private static final class EstadoFrente {
        /**
         * Id of the attack announced for this front, cleared on "fim", "quebrado", a phase change
         * or a waiting step; it blocks the opening scene while set.
         */
        String golpe;
        /**
         * seq is the sequence now driven; fundo is an earlier one still unfinished when a new
         * attack began, advanced alongside until it ends.
         */
        VoragemGolpe seq;
        VoragemGolpe fundo;
        /**
         * Target locked when a targeted attack started; alvoTravado falls back to a fresh target
         * if this player is no longer valid.
         */
        UUID alvo;
        /**
         * Refreshed every step from VoragemPonte; while true the front skips player logic and
         * attacks, and incoming damage passes at 1.0.
         */
        boolean esperando;
        /**
         * Value of ev.aberto on the previous step, so the opening scene plays on the step where
         * aberto turns true.
         */
        boolean abertoVisto;
        /**
         * Players already hit by the current jet attack; cleared when any attack starts, so each
         * player takes the jet at most once per attack.
         */
        final Set<UUID> jatoAcertou = new HashSet<>();
        /**
         * NaN means the jet attack uses the default drop and length from the settings;
         * comecarGolpe sets real values for a jet attack.
         */
        double jatoQueda = Double.NaN;
        double jatoComp = Double.NaN;
        /**
         * Carries out warnings and impacts for this front's sequences; bound to the front object
         * passed when the state was first created.
         */
        final Executor executor;

        EstadoFrente(Executor executor) {
            this.executor = executor;
        }

        /**
         * Cancels both sequences and drops them; the golpe id stays as it is, so callers clear it
         * themselves where needed.
         */
        void parar() {
            if (seq != null) {
                seq.cancelar();
            }
            if (fundo != null) {
                fundo.cancelar();
            }
            fundo = null;
            seq = null;
        }
    }

    /**
     * Whole-fight state for one event; it also serves as the rules listener, so anchor damage,
     * breaks and relights from VoragemRegras come back here.
     */
    private static final class Luta implements VoragemRegras.Ouvinte {
        final EventoBoss ev;
        /**
         * Settings copy taken once when the fight is created; both the rules and the collision
         * margins below are built from it.
         */
        final VoragemAjustes ajustes = VoragemAjustes.atuais();
        final VoragemRegras regras;
        final VoragemRegras.Sinais sinais = new VoragemRegras.Sinais();
        /**
         * Insertion-ordered player records; an entry is created the first time a player is
         * stepped, hit or checked as a drift neighbour.
         */
        final Map<UUID, Jogador> jogadores = new LinkedHashMap<>();
        /**
         * Per-front attack state keyed by front number; sinais and campo read the waiting flags of
         * all of them.
         */
        final Map<Integer, EstadoFrente> frentes = new HashMap<>();
        /**
         * Players who already got the anchor state since entering the room; a player is added on
         * first delivery, and desligar removes them so a return triggers a new delivery.
         */
        final Set<UUID> naSalaVistos = new HashSet<>();
        /**
         * Last effect time per anchor index 0 to 5, for the ANCORA_FX_MS throttle.
         */
        final long[] ancoraFxMs = new long[6];
        // Semente fixa pelo id do evento.
        final Random sorteio;

        // Posição do coração.
        double hx, hy, hz;
        /**
         * Floor height of the plaza; with no map point it is derived as heart height minus corpoY,
         * so both routes give the same floor for the same layout.
         */
        double pracaY;
        /**
         * Collision margins for the airborne mode, built once from the settings and handed to each
         * body in colocar and passo.
         */
        final VoragemAcerto.Folgas folgas;

        /**
         * Phase the hint queue was built for; -1 makes the first dicas call in combat build it.
         */
        int dicaFase = -1;
        /**
         * Each entry is {Long due time in ms, String translation key}; dicas sends the first one
         * whose time has come and removes it.
         */
        final List<Object[]> filaDicas = new ArrayList<>();
        /**
         * Scratch output for VoragemAlcance.acertoDoGolpe, reused by every airborne hit; a NaN
         * first component means no hit point was found.
         */
        final double[] pontoAcerto = new double[3];
        /**
         * Set once the heart position is fixed; until then passo keeps calling colocar.
         */
        boolean temCoracao;

        /**
         * ultimoCampoMs is the last full field broadcast; ultimaSalaMs is the last room check of
         * any kind.
         */
        long ultimoCampoMs;
        long ultimaSalaMs;
        /**
         * Waiting-front bitmask last broadcast; starting at -1 makes the first campo call with no
         * fronts waiting (mask 0) count as a change.
         */
        int esperaMandada = -1;
        /**
         * Body whose hit is being passed to regras.golpeNaAncora; it is only set during that call,
         * so ancoraQuebrou can hurt the posture of the body that was struck.
         */
        VoragemCorpoEntity corpoDoGolpe;

        /**
         * Minimum gap between two hit-point feedback packets to one player.
         */
        static final long ACERTO_MS = 90L;

        Luta(EventoBoss ev) {
            this.ev = ev;
            this.regras = new VoragemRegras(ajustes);
            // The seed comes from the event id's hash, so target rotation and scatter angles
            // follow the same sequence for the same event id.
            this.sorteio = new Random(ev.id.hashCode());
            this.folgas = new VoragemAcerto.Folgas(ajustes.noArCorpoFolga, ajustes.noArAncoraFolga,
                    ajustes.noArCoracaoFolga, ajustes.noArDiscoMeia, ajustes.noArAgroDiscoFases);
            try {
                // Front -1 and the phase-0 ambience name; phase changes later swap to "voragem_f"
                // plus the new phase.
                ArenaAbismo.ambiente(ev, -1, "voragem_f0", 1.0f, 4000);
            } catch (RuntimeException | LinkageError ex) {
                // ambiente é opcional: a luta segue sem ele
            }
        }

        /**
         * Returns null if the map lookup throws, which makes colocar fall back to the body's own
         * heart position.
         */
        private static AbismoMapa.Ponto pontoDaPraca() {
            try {
                return AbismoMapa.ponto("centro_praca");
            } catch (RuntimeException | LinkageError ex) {
                return null;
            }
        }

        EstadoFrente estado(EventoBoss.Frente frente) {
            // A front's state, with its Executor, is created on first use and lives until
            // frenteSaiu removes it.
            return frentes.computeIfAbsent(frente.numero, n -> new EstadoFrente(new Executor(this, frente)));
        }

        Jogador jogador(ServerPlayer alvo) {
            // Looks up or creates the record by UUID, so the same player keeps one record across
            // all fronts.
            return jogadores.computeIfAbsent(alvo.m_20148_(), Jogador::new);
        }

        /**
         * Example: plaza at (0, 64, 0) with corpoY 20 puts the heart at y 84 and pracaY 64; the
         * fallback from a body heart at y 84 also gives pracaY 64 with the same corpoY.
         */
        void colocar(VoragemCorpoEntity corpo) {
            // Coração fixado no primeiro corpo: praça do mapa mais o deslocamento, ou o do próprio corpo.
            if (!temCoracao) {
                AbismoMapa.Ponto praca = pontoDaPraca();
                if (praca != null) {
                    hx = praca.x() + ajustes.corpoX;
                    hy = praca.y() + ajustes.corpoY;
                    hz = praca.z() + ajustes.corpoZ;
                    pracaY = praca.y();
                } else {
                    Vec3 ja = corpo.coracao();
                    hx = ja.f_82479_;
                    hy = ja.f_82480_;
                    hz = ja.f_82481_;
                    pracaY = hy - ajustes.corpoY;
                }
                temCoracao = true;
                // The rules get the heart position once; later bodies only receive it through
                // colocarCoracao.
                regras.coracao(hx, hy, hz);
            }
            // Re-applied on every placement, because a replacement body starts without the
            // airborne settings.
            corpo.noAr(ajustes.noAr, folgas);
            corpo.colocarCoracao(hx, hy, hz);
            espelhar(corpo);
        }

        private void espelhar(VoragemCorpoEntity corpo) {
            // Copies phase, live anchor count and growth from the rules onto the body, so the body
            // reflects the current rules state.
            corpo.fase(regras.fase());
            corpo.ancoras(regras.vivas());
            corpo.cresce((float) regras.cresce());
        }

        /**
         * Order matters: place, mirror, step the body, read signals, advance the rules, mirror
         * again so the body shows what avancar changed, then send the field. A waiting front
         * returns before hints, players and attacks.
         */
        void passo(EventoBoss.Frente frente, VoragemCorpoEntity corpo, long agora) {
            if (!corpo.colocado || !temCoracao) {
                colocar(corpo);
            }
            espelhar(corpo);
            corpo.noAr(ajustes.noAr, folgas);
            corpo.passoServidor();
            EstadoFrente frenteEst = estado(frente);
            // Must be refreshed before sinais(), which decides from all fronts' flags whether the
            // whole fight is waiting.
            frenteEst.esperando = VoragemPonte.salaEsperando(ev, frente.numero);

            sinais();
            regras.avancar(agora, sinais, this);
            espelhar(corpo);
            campo(agora);
            if (frenteEst.esperando) {
                // A waiting front drops its sequences and attack id, so nothing resumes on its own
                // when the wait ends.
                frenteEst.parar();
                frenteEst.golpe = null;
                return;
            }
            dicas(agora);

            // Each player is handled on their own; an exception is logged and the loop goes on
            // with the next player.
            List<ServerPlayer> elenco = EncontroPublico.elenco(frente);
            double horizonte = regras.raioHorizonte();
            for (ServerPlayer alvo : elenco) {
                try {
                    jogadorNoPasso(frente, corpo, alvo, elenco, horizonte, agora);
                } catch (RuntimeException | LinkageError ex) {
                    VoragemMecanica.LOG.warn("[voragem] passo de {}: {}", alvo.m_36316_().getName(), ex.toString());
                }
            }
            // Outside LUTA and SELANDO, running sequences are cancelled, so the advance block
            // below has nothing to drive.
            if (!sinais.combate) {
                frenteEst.parar();
            }

            // The background sequence advances before the current one, each with this front's
            // Executor; a sequence that reports acabou() is dropped.
            if (frenteEst.fundo != null) {
                frenteEst.fundo.avancar(agora, frenteEst.executor);
                if (frenteEst.fundo != null && frenteEst.fundo.acabou()) {
                    frenteEst.fundo = null;
                }
            }
            if (frenteEst.seq != null) {
                frenteEst.seq.avancar(agora, frenteEst.executor);
                if (frenteEst.seq != null && frenteEst.seq.acabou()) {
                    frenteEst.seq = null;
                }
            }

            // Cena de abertura: "aberto" na fase 0, "aberto2"/"aberto3" nas seguintes.
            if (ev.aberto && !frenteEst.abertoVisto && frenteEst.golpe == null) {
                String cena = "aberto" + (regras.fase() == 0 ? "" : String.valueOf(regras.fase() + 1));
                EncontroPublico.cenaAberta(frente, "voragem_" + cena, false);
                corpo.clipeDaCena(cena, agora);
            }
            frenteEst.abertoVisto = ev.aberto;
        }

        private void sinais() {
            // Health fraction for the rules, 1.0 when vidaMax is not positive.
            sinais.barra = ev.vidaMax > 0 ? ev.vida / ev.vidaMax : 1.0;
            sinais.combate = ev.fase == BossFase.LUTA || ev.fase == BossFase.SELANDO;
            // The fighter count has a floor of 1, so the per-fighter scaling in the rules is never
            // based on zero fighters.
            sinais.lutadores = Math.max(1, ContaServidor.lutadores(ev));
            // The fight counts as waiting only when at least one front exists and every front is
            // waiting.
            boolean todos = !frentes.isEmpty();
            for (EstadoFrente fr : frentes.values()) {
                if (!fr.esperando) {
                    todos = false;
                    break;
                }
            }
            sinais.esperando = todos;
        }

        /**
         * Handles one cast member per step: horizon crossing, downed drift and neighbour alerts,
         * slowness near the heart, and orbit sampling. y is the middle of the body.
         */
        private void jogadorNoPasso(EventoBoss.Frente frente, VoragemCorpoEntity corpo, ServerPlayer alvo,
                                    List<ServerPlayer> elenco, double horizonte, long agora) {
            Jogador estado = jogador(alvo);
            estado.vistoMs = agora;
            double x = alvo.m_20185_();
            double y = alvo.m_20186_() + alvo.m_20206_() * 0.5;
            double z = alvo.m_20189_();
            boolean caido = EstadoCaido.caido(alvo);
            boolean na = SalaServico.lutando(alvo);

            // Atravessou o horizonte: resgate da sala e dano em fração.
            if (sinais.combate && na && !caido && regras.atravessou(estado.chave, agora, x, y, z)) {
                SalaServico.resgatar(alvo);
                DanoJusto.ferirFracao(corpo, alvo, ajustes.horizonteFracao, false);
                // Todos veem o efeito; "eu" marca quem atravessou.
                for (ServerPlayer dono : elenco) {
                    JsonObject trib = new JsonObject();
                    trib.addProperty("x", x);
                    trib.addProperty("y", y);
                    trib.addProperty("z", z);
                    trib.addProperty("eu", dono == alvo);
                    fx(List.of(dono), "vor_horizonte", agora, 1200L, trib);
                }
                alerta(List.of(alvo), "bosses.voragem.aviso.horizonte", agora, 2600L);
                somUm(alvo, S_HORIZONTE, 1.0f, 0.7f);
                somUm(alvo, S_GRAVE, 0.8f, 1.0f);
                return;
            }

            if (caido) {
                // The first step a player is seen downed turns their downed effect on; later
                // downed steps do not resend it.
                if (!estado.caido) {
                    estado.caido = true;
                    caidoFx(alvo, true, agora);
                }
                // The rules return the drifted position; only its x and z are used to pin the
                // downed player, and only while drift is on in the settings and the rules are
                // active.
                double[] deriva = regras.deriva(estado.chave, agora, alvo.m_20185_(), alvo.m_20186_(),
                        alvo.m_20189_());
                if (ajustes.derivaAtiva && regras.ativa()) {
                    EstadoCaido.ancorar(alvo, deriva[0], deriva[2]);
                    // A downed player the drift has swallowed gets up through
                    // EstadoCaido.encerrar; soltar then clears the rules' drift state and the
                    // effect.
                    if (regras.engolido(estado.chave)) {
                        // Caído engolido pela deriva: o estado de caído termina.
                        EstadoCaido.encerrar(alvo);
                        alerta(List.of(alvo), "bosses.voragem.aviso.engolido", agora, 3000L);
                        somUm(alvo, S_HORIZONTE, 1.0f, 0.55f);
                        soltar(alvo, estado, agora);
                        return;
                    }
                    // Avisa quem luta perto do caído, no máximo uma vez por intervalo.
                    for (ServerPlayer perto : elenco) {
                        // Only fighting, non-downed players within DERIVA_ALERTA_RAIO blocks are
                        // alerted; the distance is compared in squared form, 32 squared being
                        // 1024.
                        if (perto == alvo || EstadoCaido.caido(perto) || !SalaServico.lutando(perto)
                                || perto.m_20280_(alvo) > (DERIVA_ALERTA_RAIO * DERIVA_ALERTA_RAIO)) {
                            continue;
                        }
                        Jogador cabe = jogador(perto);
                        if (agora - cabe.derivaAlertaMs < DERIVA_ALERTA_MS) {
                            continue;
                        }
                        cabe.derivaAlertaMs = agora;
                        alerta(List.of(perto), "bosses.voragem.aviso.deriva", agora, 2600L);
                    }
                }
            } else if (estado.caido) {
                soltar(alvo, estado, agora);
            }

            // Everything below applies only during LUTA or SELANDO.
            if (!sinais.combate) {
                return;
            }

            if (ajustes.lentoCansaco && agora - estado.lentoMs >= LENTO_CADA_MS) {
                double dx = x - hx;
                double dy = y - hy;
                double dz = z - hz;
                // Lentidão dentro de uma faixa além do horizonte.
                double faixa = horizonte + ajustes.lentoFaixa;
                if (dx * dx + dy * dy + dz * dz < faixa * faixa) {
                    estado.lentoMs = agora;
                    // 20 ticks at amplifier 0, with the ambient, visible-particles and icon flags
                    // all false.
                    alvo.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 20, 0, false, false, false));
                }
            }

            // From phase 2 on, the position of fighting, non-downed players is fed to the rules
            // each step.
            if (regras.fase() >= 2 && na && !caido) {
                regras.amostra(estado.chave, agora, x, y, z);
            }
        }

        /**
         * Clears both the local downed flag and the rules' drift state for this player, then turns
         * the client effect off.
         */
        private void soltar(ServerPlayer alvo, Jogador estado, long agora) {
            estado.caido = false;
            regras.soltar(estado.chave);
            caidoFx(alvo, false, agora);
        }

        /**
         * The t0 timestamp lets the client time the downed effect from when it switched.
         */
        private void caidoFx(ServerPlayer alvo, boolean on, long agora) {
            JsonObject d = new JsonObject();
            d.addProperty("on", on);
            d.addProperty("t0", agora);
            fx(List.of(alvo), "vor_caido", agora, 0L, d);
        }

        // ---------- campo, sala, âncoras ----------

        private void campo(long agora) {
            int espera = 0;
            for (Map.Entry<Integer, EstadoFrente> e : frentes.entrySet()) {
                if (e.getValue().esperando) {
                    espera |= 1 << (e.getKey() & 0x1f);
                }
            }
            // Campo para todos quando algo mudou, a cada CAMPO_CADA_MS ou quando as esperas mudam;
            // senão, a cada SALA_CADA_MS, só para quem acabou de entrar na sala.
            boolean mandada = regras.mudou() || agora - ultimoCampoMs >= CAMPO_CADA_MS
                    || espera != esperaMandada;
            boolean sala = mandada || agora - ultimaSalaMs >= SALA_CADA_MS;
            if (!sala) {
                return;
            }
            ultimaSalaMs = agora;
            // Room list with -1 as the front argument; it is the base for both the full send and
            // the newcomer filter.
            List<ServerPlayer> naSala = SalaServico.naSala(ev, -1);
            List<ServerPlayer> alvo = naSala;
            if (!mandada) {
                alvo = new ArrayList<>();
                for (ServerPlayer a : naSala) {
                    if (!naSalaVistos.contains(a.m_20148_())) {
                        alvo.add(a);
                    }
                }
            }
            // No newcomers and no full send: only prune the seen set.
            if (!mandada && alvo.isEmpty()) {
                limparVistos(naSala);
                return;
            }
            // The field state is built once: the active packet is serialised first, then the same
            // object is set inactive for the waiting copy, so this order must stay.
            VoragemCampo.Estado campo = regras.campo(agora);
            String pacote = pacote("vor_campo", agora, 0L, comAgora(VoragemCampo.paraJson(campo), agora));
            // Quem está numa frente em espera recebe o campo desligado.
            campo.ativa = false;
            String pacoteEspera = pacote("vor_campo", agora, 0L, comAgora(VoragemCampo.paraJson(campo), agora));
            // The airborne-mode config rides along with every field packet, only when noAr is on.
            String pacoteAr = ajustes.noAr ? pacote("vor_ar", agora, 0L,
                    comAgora(VoragemNoAr.cfg(ajustes, pracaY), agora)) : null;
            for (ServerPlayer a : alvo) {
                int fr = SalaServico.frente(a);
                // A player whose front is waiting gets the inactive field; a negative front number
                // counts as not waiting.
                boolean emEspera = fr >= 0 && (espera & (1 << (fr & 0x1f))) != 0;
                BossesRede.enviar(a, 3, emEspera ? pacoteEspera : pacote);
                if (pacoteAr != null) {
                    BossesRede.enviar(a, 3, pacoteAr);
                }
                // Quem chega à sala recebe o estado das âncoras.
                if (naSalaVistos.add(a.m_20148_())) {
                    ancoras(List.of(a), agora);
                }
            }
            limparVistos(naSala);
            // Only a full send resets the timer and the stored mask and tells the rules their
            // change was sent.
            if (mandada) {
                ultimoCampoMs = agora;
                esperaMandada = espera;
                regras.mandado();
            }
        }

        /**
         * Prunes ids of players no longer in the room, but only when the seen set is larger than
         * the room list.
         */
        private void limparVistos(List<ServerPlayer> naSala) {
            if (naSalaVistos.size() <= naSala.size()) {
                return;
            }
            Set<UUID> vivos = new HashSet<>();
            for (ServerPlayer a : naSala) {
                vivos.add(a.m_20148_());
            }
            naSalaVistos.retainAll(vivos);
        }

        /**
         * Sends one effect per anchor index that VoragemForma marks as part of the current phase.
         */
        private void ancoras(List<ServerPlayer> alvo, long agora) {
            for (int i = 0; i < 6; i++) {
                if (VoragemForma.ancoraDaFase(i, regras.fase())) {
                    ancoraFx(alvo, i, agora);
                }
            }
        }

        /**
         * Payload is the index, whether it is alive, and its integrity from the rules.
         */
        private void ancoraFx(List<ServerPlayer> alvo, int indice, long agora) {
            JsonObject d = new JsonObject();
            d.addProperty("i", indice);
            d.addProperty("viva", regras.ancoraViva(indice));
            d.addProperty("integridade", regras.integridade(indice));
            fx(alvo, "vor_ancora", agora, 0L, d);
        }

        // ---------- fase ----------

        void fase(int depois, long agora) {
            // Only forward phase moves count. Example: going from 0 straight to 2 runs the phase-2
            // changes once, including the orbit alert.
            if (depois <= regras.fase()) {
                return;
            }
            regras.fase(depois, agora);
            // A troca de fase cancela os golpes em curso e o engolir.
            for (EstadoFrente fr : frentes.values()) {
                fr.parar();
                fr.golpe = null;
            }
            regras.cancelarEngolir(agora);
            for (EventoBoss.Frente frente : ev.frentes.values()) {
                if (frente.corpo instanceof VoragemCorpoEntity corpo) {
                    corpo.clipeDoGolpe("", agora);
                    espelhar(corpo);
                    corpo.moverPartes();
                }
            }
            try {
                // Reads the phase back from the rules, so the ambience follows the phase the rules
                // actually took.
                ArenaAbismo.ambiente(ev, -1, "voragem_f" + regras.fase(), 1.0f, 4000);
            } catch (RuntimeException | LinkageError ex) {
                // ambiente é opcional: a luta segue sem ele
            }
            List<ServerPlayer> naSala = SalaServico.naSala(ev, -1);
            // The whole room gets the new phase's anchor set.
            ancoras(naSala, agora);
            if (regras.fase() >= 2) {
                alerta(naSala, "bosses.voragem.aviso.orbita", agora, 4000L);
            }
        }

        // ---------- o dano que entra ----------

        /**
         * Multiplicador do dano conforme a região do boss que o golpe do jogador atingiu:
         * âncora, corpo, coração ou anel. Com a frente esperando, passa cheio.
         */
        double regiao(EventoBoss.Frente frente, VoragemCorpoEntity alvoCorpo, ServerPlayer alvo,
                      DamageSource fonte, long agora) {
            // Before the heart is placed, or while this front waits, damage passes unchanged.
            if (!temCoracao || estado(frente).esperando) {
                return 1.0;
            }
            int fase = regras.fase();
            int vivas = regras.vivas();
            // When the source's direct entity is not the player (a projectile, for instance), its
            // position becomes the hit origin and the aim tests below are skipped.
            Entity direto = fonte == null ? null : fonte.m_7640_();
            boolean origemAliada = direto != null && direto != alvo;
            double px = origemAliada ? direto.m_20185_() : alvo.m_20185_();
            double py = origemAliada ? direto.m_20186_() + direto.m_20206_() * 0.5
                    : alvo.m_20186_() + alvo.m_20206_() * 0.5;
            double pz = origemAliada ? direto.m_20189_() : alvo.m_20189_();
            // Hit origin relative to the heart, the frame that every VoragemForma test uses.
            double dx = px - hx;
            double dy = py - hy;
            double dz = pz - hz;
            // Eye position and look direction of the player, used for the aim-based anchor and
            // heart tests.
            Vec3 olho = alvo.m_146892_();
            Vec3 olho1 = alvo.m_20252_(1f);

            // No ar, a região vem do acerto do corpo.
            VoragemAcerto acerto = ajustes.noAr && alvoCorpo.noAr() ? alvoCorpo.acerto() : null;
            if (acerto != null) {
                return regiaoNoAr(alvoCorpo, acerto, alvo, fonte, origemAliada,
                        dx, dy, dz, olho, olho1, agora);
            }

            // An anchor is found by distance to the hit origin first, then, for direct hits only,
            // by the line of sight.
            int i = VoragemForma.ancoraEm(dx, dy, dz, fase, vivas, ajustes.ancoraRaioSoco);
            if (i < 0 && !origemAliada) {
                i = VoragemForma.ancoraNaMira(olho.f_82479_ - hx, olho.f_82480_ - hy, olho.f_82481_ - hz,
                        olho1.f_82479_, olho1.f_82480_, olho1.f_82481_, fase, vivas,
                        ajustes.ancoraRaioMira, ajustes.ancoraAlcanceMira);
            }
            if (i >= 0) {
                // corpoDoGolpe is set only for this call and cleared in finally even if the rules
                // throw, so a break from any other source hurts no posture.
                corpoDoGolpe = alvoCorpo;
                try {
                    regras.golpeNaAncora(i, alvo.m_20149_(), agora,
                            Math.max(1, ContaServidor.lutadores(ev)), this);
                } finally {
                    corpoDoGolpe = null;
                }
                return ajustes.regiaoAncora;
            }

            // Phase 0 counts every non-anchor hit as the body.
            if (fase == 0) {
                return ajustes.regiaoCorpo;
            }
            if (fase == 1) {
                // Fase 1: perto do coração ou mirando nele conta como coração.
                if (VoragemForma.noCoracao(dx, dy, dz, VoragemForma.raioDisco(1, 1.0) + 6.0)) {
                    return ajustes.regiaoCoracao;
                }
                if (!origemAliada && miraNoCoracao(olho.f_82479_ - hx, olho.f_82480_ - hy,
                        olho.f_82481_ - hz, olho1.f_82479_, olho1.f_82480_, olho1.f_82481_,
                        regras.raioHorizonte() + 4.0)) {
                    return ajustes.regiaoCoracao;
                }
                return ajustes.regiaoCorpo;
            }
            // Fase 2: conta se o jogador está em órbita.
            return regras.emOrbita(alvo.m_20149_()) ? ajustes.regiaoAnel : ajustes.regiaoForaDaOrbita;
        }

        /**
         * Airborne version of regiao: anchor lookup uses the body's hit shapes, the filled hit
         * point is sent back to the player, and the weak-region hint is updated.
         */
        private double regiaoNoAr(VoragemCorpoEntity alvoCorpo, VoragemAcerto acerto, ServerPlayer alvo,
                                  DamageSource fonte, boolean origemAliada, double dx, double dy, double dz,
                                  Vec3 olho, Vec3 olho1, long agora) {
            int fase = regras.fase();
            int vivas = regras.vivas();
            // 1) a âncora que o golpe acertou, se ativa e viva; também preenche pontoAcerto
            int acertoDoGolpe = VoragemAlcance.acertoDoGolpe(alvoCorpo, alvo, fonte, pontoAcerto);
            // The anchor hit directly counts only for indexes 0 to 5 that the hit data marks
            // active and the rules still hold alive.
            int i = acertoDoGolpe >= 0 && acertoDoGolpe < 6 && acerto.ancoraAtiva[acertoDoGolpe]
                    && regras.ancoraViva(acertoDoGolpe) ? acertoDoGolpe : -1;
            // 2) a âncora perto da origem do golpe
            if (i < 0) {
                // Falls back to anchor distance from the hit origin, limited to the body's own
                // anchor shapes.
                i = VoragemForma.ancoraEm(dx, dy, dz, fase, vivas, ajustes.ancoraRaioSoco, acerto.ancora);
            }
            // 3) a âncora na linha do olhar
            if (i < 0 && !origemAliada) {
                // Last try, for direct hits only: the anchor along the line of sight.
                i = VoragemForma.ancoraNaMira(olho.f_82479_ - hx, olho.f_82480_ - hy, olho.f_82481_ - hz,
                        olho1.f_82479_, olho1.f_82480_, olho1.f_82481_, fase, vivas,
                        ajustes.ancoraRaioMira, ajustes.ancoraAlcanceMira, acerto.ancora);
            }
            double regiao;
            if (i >= 0) {
                corpoDoGolpe = alvoCorpo;
                try {
                    regras.golpeNaAncora(i, alvo.m_20149_(), agora,
                            Math.max(1, ContaServidor.lutadores(ev)), this);
                } finally {
                    corpoDoGolpe = null;
                }
                regiao = ajustes.regiaoAncora;
            } else if (fase == 0) {
                regiao = ajustes.regiaoCorpo;
            } else if (fase == 1) {
                // Coração se o acerto marcou -2, a origem ou o ponto do acerto caiu no núcleo,
                // ou a mira passa por ele.
                double raioNucleo = VoragemForma.raioDisco(1, 1.0) + 6.0;
                // Counts only when acertoDoGolpe filled a hit point, which a non-NaN first
                // component shows.
                boolean pegouNucleo = !Double.isNaN(pontoAcerto[0])
                        && VoragemForma.noCoracao(pontoAcerto[0] - hx, pontoAcerto[1] - hy, pontoAcerto[2] - hz, raioNucleo);
                // The body multiplier applies only if all four heart tests fail: marker -2, origin
                // in the core, hit point in the core, and, for direct hits, the look line through
                // the core.
                regiao = acertoDoGolpe != -2 && !VoragemForma.noCoracao(dx, dy, dz, raioNucleo)
                        && !pegouNucleo
                        && (origemAliada || !miraNoCoracao(olho.f_82479_ - hx, olho.f_82480_ - hy, olho.f_82481_ - hz,
                        olho1.f_82479_, olho1.f_82480_, olho1.f_82481_, regras.raioHorizonte() + 4.0)) ? ajustes.regiaoCorpo : ajustes.regiaoCoracao;
            } else {
                regiao = regras.emOrbita(alvo.m_20149_()) ? ajustes.regiaoAnel : ajustes.regiaoForaDaOrbita;
            }
            // Feedback goes out only when a hit point exists: type 0 for an anchor, 2 for a weak
            // region, 1 otherwise.
            Jogador est = jogador(alvo);
            if (!Double.isNaN(pontoAcerto[0])) {
                int tipo = i >= 0 ? 0 : VoragemNoAr.fraco(regiao) ? 2 : 1;
                retornoDoAcerto(alvo, est, tipo, agora);
            }
            // Runs for every airborne hit, with or without a hit point, to advance or reset the
            // player's weak-hit run.
            dicaDaCasca(alvo, est, fase, regiao, agora);
            return regiao;
        }

        /** Manda ao jogador o ponto do acerto e o tipo (0 âncora, 1 corpo, 2 região fraca). */
        private void retornoDoAcerto(ServerPlayer alvo, Jogador est, int tipo, long agora) {
            // At most one feedback packet per ACERTO_MS per player; faster hits send nothing.
            if (agora - est.acertoMs < ACERTO_MS) {
                return;
            }
            est.acertoMs = agora;
            JsonObject d = new JsonObject();
            // Coordinates are rounded to two decimals, so 12.3456 goes out as 12.35.
            d.addProperty("x", Math.round(pontoAcerto[0] * 100.0) / 100.0);
            d.addProperty("y", Math.round(pontoAcerto[1] * 100.0) / 100.0);
            d.addProperty("z", Math.round(pontoAcerto[2] * 100.0) / 100.0);
            d.addProperty("tipo", tipo);
            fx(List.of(alvo), "vor_acerto", agora, 0L, d);
        }

        /**
         * Dica para quem acerta só região fraca por noArDicaMs seguidos; repete no máximo
         * a cada noArDicaRepeteMs.
         */
        private void dicaDaCasca(ServerPlayer alvo, Jogador est, int fase, double regiao, long agora) {
            // Example: with noArDicaMs at 6000, weak hits every second from t=0 earn a hint at
            // t=6000. A gap of more than 2500 ms, or any hit that is not weak, starts the run
            // over.
            if (!ajustes.noArDicas) {
                return;
            }
            if (!VoragemNoAr.fraco(regiao)) {
                est.fracoDesdeMs = 0L;
                return;
            }
            if (est.fracoDesdeMs == 0L || agora - est.fracoUltimoMs > 2500L) {
                est.fracoDesdeMs = agora;
            }
            est.fracoUltimoMs = agora;
            // The run must have lasted noArDicaMs, and the last hint must be at least
            // noArDicaRepeteMs old.
            if (agora - est.fracoDesdeMs < ajustes.noArDicaMs
                    || agora - est.dicaMs < ajustes.noArDicaRepeteMs) {
                return;
            }
            est.dicaMs = agora;
            // The run resets after a hint, so the next one needs a new full run as well as the
            // repeat gap.
            est.fracoDesdeMs = 0L;
            // Picks the hint variant by whether any anchor of this phase is still alive.
            boolean semAncora = true;
            for (int a = 0; a < 6; a++) {
                if (VoragemForma.ancoraDaFase(a, fase) && regras.ancoraViva(a)) {
                    semAncora = false;
                    break;
                }
            }
            alerta(List.of(alvo), VoragemNoAr.dicaCasca(fase, semAncora), agora, 3200L);
        }

        /** Dicas do modo no ar: enfileiradas na troca de fase e mandadas uma por passo quando vencem. */
        private void dicas(long agora) {
            // Runs only in airborne mode with hints on, in combat, and not while the whole fight
            // waits.
            if (!ajustes.noAr || !ajustes.noArDicas || !sinais.combate || sinais.esperando) {
                return;
            }
            int fase = regras.fase();
            if (fase != dicaFase) {
                dicaFase = fase;
                filaDicas.clear();
                // Phase 0 gets its phase hint at once; phase 1 gets it at once and "buraco" 4200
                // ms later; phase 2 and up gets them at +4200 and +8400 ms.
                long base = fase >= 2 ? agora + 4200L : agora;
                filaDicas.add(new Object[]{base, VoragemNoAr.dicaFase(fase)});
                if (fase >= 1) {
                    filaDicas.add(new Object[]{base + 4200L, "bosses.voragem.aviso.buraco"});
                }
            }
            // At most one hint per call; returning right after remove keeps the loop index from
            // skipping an entry.
            for (int a = 0; a < filaDicas.size(); a++) {
                if ((Long) filaDicas.get(a)[0] <= agora) {
                    alerta(SalaServico.naSala(ev, -1), (String) filaDicas.remove(a)[1], agora, 4000L);
                    return;
                }
            }
        }

        /** A reta do olhar passa pelo núcleo? */
        private static boolean miraNoCoracao(double ox, double oy, double oz, double dx, double dy, double dz,
                                             double raio) {
            double an = -(ox * dx + oy * dy + oz * dz);
            if (an < 0.0) {
                return false;
            }
            double ex = ox + dx * an;
            double ey = oy + dy * an;
            double ez = oz + dz * an;
            return ex * ex + ey * ey + ez * ez <= raio * raio;
        }

        // ---------- ouvinte das regras ----------

        @Override
        public void ancoraFerida(int indice, double acumulado, long agora) {
            // Throttled per anchor, so heavy damage to one anchor sends at most one update every
            // ANCORA_FX_MS.
            if (agora - ancoraFxMs[indice] < ANCORA_FX_MS) {
                return;
            }
            ancoraFxMs[indice] = agora;
            ancoraFx(SalaServico.naSala(ev, -1), indice, agora);
        }

        @Override
        public void ancoraQuebrou(int indice, List<String> golpeadores, long agora) {
            for (EventoBoss.Frente frente : ev.frentes.values()) {
                if (frente.corpo instanceof VoragemCorpoEntity corpo) {
                    corpo.ancoras(regras.vivas());
                    corpo.moverPartes();
                }
            }
            // Quebra causada por golpe fere a postura do corpo golpeado.
            VoragemCorpoEntity corpoDoGolpe = this.corpoDoGolpe;
            // Only a break caused by a player's hit, made inside golpeNaAncora from regiao, hurts
            // the posture, at 1.0.
            if (corpoDoGolpe != null) {
                ContaServidor.ferirPostura(corpoDoGolpe, 1.0, "ancora");
            }
            List<ServerPlayer> naSala = SalaServico.naSala(ev, -1);
            ancoraFx(naSala, indice, agora);
            alerta(naSala, "bosses.voragem.aviso.ancora", agora, 2600L);
            for (ServerPlayer a : naSala) {
                somUm(a, S_CORRENTE, 1.0f, 0.7f);
                somUm(a, S_TRINCA, 0.9f, 0.6f);
                somUm(a, S_GRAVE, 0.9f, 1.0f);
            }
            // Papel de âncora para quem a golpeou.
            MinecraftServer server = ev.nivel == null ? null : ev.nivel.m_7654_();
            if (server != null && !(ajustes.ancoraPapel <= 0.0)) {
                for (String uuid : golpeadores) {
                    try {
                        // A hitter id that is not a valid UUID throws and is skipped; a player who
                        // is offline comes back null and gets no credit.
                        ServerPlayer alvo = server.m_6846_().m_11259_(UUID.fromString(uuid));
                        if (alvo != null) {
                            ContaServidor.papel(ev, alvo, "ancora", ajustes.ancoraPapel);
                        }
                    } catch (RuntimeException ignorado) {
                        // id inválido ou jogador indisponível: segue para o próximo
                    }
                }
            }
        }

        @Override
        public void ancoraReacendeu(int indice, long agora) {
            for (EventoBoss.Frente frente : ev.frentes.values()) {
                if (frente.corpo instanceof VoragemCorpoEntity corpo) {
                    corpo.ancoras(regras.vivas());
                    corpo.moverPartes();
                }
            }
            List<ServerPlayer> naSala = SalaServico.naSala(ev, -1);
            ancoraFx(naSala, indice, agora);
            for (ServerPlayer a : naSala) {
                somUm(a, S_ACENDE, 0.9f, 0.6f);
            }
        }

        // ---------- dirigir a sequência ----------

        void golpe(EventoBoss.Frente frente, String id, String estado, long agora) {
            EstadoFrente fr = estado(frente);
            switch (estado) {
                case "aviso" -> {
                    if (fr.esperando || VoragemPonte.salaEsperando(ev, frente.numero)) {
                        return;
                    }
                    fr.golpe = id;
                    comecarGolpe(frente, fr, id, agora);
                }
                case "fim" -> fr.golpe = null;
                case "quebrado" -> {
                    fr.golpe = null;
                    fr.parar();
                    regras.cancelarEngolir(agora);
                    if (frente.corpo instanceof VoragemCorpoEntity corpo) {
                        corpo.golpe(0);
                        corpo.clipeDoGolpe("", agora);
                    }
                }
                default -> {
                }
            }
        }

        /**
         * Builds the sequence for an announced attack. Phase gates: mao, rio and chuva up to phase
         * 1, espag and engolir from 1, jatos from 2, mare in any phase. A gated or targetless
         * attack leaves seq null and the body untouched.
         */
        private void comecarGolpe(EventoBoss.Frente frente, EstadoFrente fr, String id, long agora) {
            if (!(frente.corpo instanceof VoragemCorpoEntity corpo)) {
                return;
            }
            int fase = regras.fase();
            int lutadores = Math.max(1, ContaServidor.lutadores(ev));
            // Per-attack state is reset before any gate, so even a refused attack clears the jet
            // hit list and the locked target.
            fr.jatoAcertou.clear();
            fr.alvo = null;
            // A sequência ainda em curso continua em segundo plano.
            if (fr.seq != null && !fr.seq.acabou()) {
                fr.fundo = fr.seq;
            }
            fr.seq = null;
            switch (id) {
                case "mao" -> {
                    if (fase > 1) {
                        return;
                    }
                    ServerPlayer alvo = alvoDe(frente);
                    if (alvo == null) {
                        return;
                    }
                    fr.alvo = alvo.m_20148_();
                    // The side flag is true only in phase 0 with the target on the greater-x side
                    // of the heart.
                    fr.seq = VoragemGolpe.mao(agora, ajustes, fase == 0 && alvo.m_20185_() > hx);
                }
                case "rio" -> {
                    if (fase > 1) {
                        return;
                    }
                    ServerPlayer alvo = alvoDe(frente);
                    if (alvo == null) {
                        return;
                    }
                    fr.alvo = alvo.m_20148_();
                    fr.seq = VoragemGolpe.rio(agora, ajustes);
                }
                case "chuva" -> {
                    if (fase > 1) {
                        return;
                    }
                    // The stone count comes from the base number plus a share per fighter, capped
                    // by the maximum.
                    fr.seq = VoragemGolpe.chuva(agora, ajustes, VoragemGolpe.quantos(
                            ajustes.chuvaN, ajustes.chuvaPorLutador, ajustes.chuvaMax, lutadores));
                }
                case "mare" -> {
                    // The tide sequence gets the rules' current field and live-tide timings at
                    // start.
                    long mareViva = regras.mareViva(agora);
                    fr.seq = VoragemGolpe.mare(agora, ajustes, regras.campo(agora),
                            mareViva, regras.mareVivaFim());
                }
                case "espag" -> {
                    if (fase < 1) {
                        return;
                    }
                    fr.seq = VoragemGolpe.espag(agora, ajustes, VoragemGolpe.quantos(
                            ajustes.espagN, ajustes.espagPorLutador, ajustes.espagMax, lutadores));
                }
                case "engolir" -> {
                    if (fase < 1) {
                        return;
                    }
                    // Marks the swallow in the rules before building the sequence; podeGolpear
                    // asks regras.engolindo for the same fight.
                    regras.engolir(agora);
                    // The horizon radius is passed as a method reference, so the sequence reads
                    // the live value rather than a copy taken now.
                    fr.seq = VoragemGolpe.engolir(agora, ajustes, hx, hy, hz, regras::raioHorizonte);
                }
                case "jatos" -> {
                    if (fase < 2) {
                        return;
                    }
                    // No ar, queda e comprimento do jato miram o alvo; no chão, os padrões.
                    ServerPlayer alvoJato = ajustes.noAr ? alvoDe(frente) : null;
                    fr.jatoQueda = alvoJato == null ? ajustes.jatosQueda
                            : VoragemNoAr.quedaJato(ajustes, hx, hy, hz,
                            alvoJato.m_20185_(), alvoJato.m_20186_() + alvoJato.m_20206_() * 0.5, alvoJato.m_20189_());
                    fr.jatoComp = alvoJato == null ? ajustes.jatosComprimento
                            : VoragemNoAr.comprimentoJato(ajustes, Math.sqrt(alvoJato.m_20275_(hx, hy, hz)));
                    fr.seq = VoragemGolpe.jatos(agora, ajustes, hx, hy, hz, fr.jatoQueda, fr.jatoComp);
                }
                default -> {
                    return;
                }
            }
            if (fr.seq == null) {
                return;
            }
            // The body shows the attack type and the clip for that type in the current phase.
            corpo.golpe(fr.seq.tipo);
            corpo.clipeDoGolpe(VoragemFxIds.clipeDoGolpe(fr.seq.tipo, fase), agora);
        }

        private static boolean alvoValido(ServerPlayer alvo) {
            // A valid target is alive, fighting in the room, not downed and not spared by
            // VoragemPonte.
            return alvo != null && alvo.m_6084_() && SalaServico.lutando(alvo)
                    && !EstadoCaido.caido(alvo) && !VoragemPonte.poupado(alvo);
        }

        ServerPlayer alvoDe(EventoBoss.Frente frente) {
            // The engine's chosen target wins if valid; otherwise the first entry of the rotated
            // valid list, or null if none.
            ServerPlayer mira = EncontroPublico.alvoGolpe(frente);
            if (alvoValido(mira)) {
                return mira;
            }
            List<ServerPlayer> pessoas = alvos(frente);
            return pessoas.isEmpty() ? null : pessoas.get(0);
        }

        /** Alvos válidos da frente, em ordem girada ao acaso. */
        List<ServerPlayer> alvos(EventoBoss.Frente frente) {
            List<ServerPlayer> pessoas = new ArrayList<>();
            for (ServerPlayer a : EncontroPublico.elenco(frente)) {
                if (alvoValido(a)) {
                    pessoas.add(a);
                }
            }
            if (pessoas.size() > 1) {
                Collections.rotate(pessoas, sorteio.nextInt(pessoas.size()));
            }
            return pessoas;
        }

        /**
         * Linear search of the front's cast; a null id or a player who left gives null.
         */
        ServerPlayer porId(EventoBoss.Frente frente, UUID id) {
            if (id == null) {
                return null;
            }
            for (ServerPlayer a : EncontroPublico.elenco(frente)) {
                if (a.m_20148_().equals(id)) {
                    return a;
                }
            }
            return null;
        }

        void frenteSaiu(EventoBoss.Frente frente) {
            // Cancels the departing front's sequences, then turns the field off for that front's
            // room.
            EstadoFrente fr = frentes.remove(frente.numero);
            if (fr != null) {
                fr.parar();
            }
            desligar(SalaServico.naSala(ev, frente.numero));
        }

        void fechar() {
            // Turns off the field for the whole room when the event ends.
            desligar(SalaServico.naSala(ev, -1));
        }

        /**
         * Sends an inactive field, releases downed players so their drift effect ends, forgets
         * them as seen, and finishes with vor_fim; an empty list sends nothing.
         */
        private void desligar(List<ServerPlayer> naSala) {
            if (naSala.isEmpty()) {
                return;
            }
            long agora = System.currentTimeMillis();
            VoragemCampo.Estado off = regras.campo(agora);
            off.ativa = false;
            fx(naSala, "vor_campo", agora, 0L, VoragemCampo.paraJson(off));
            for (ServerPlayer alvo : naSala) {
                Jogador est = jogadores.get(alvo.m_20148_());
                if (est != null && est.caido) {
                    soltar(alvo, est, agora);
                }
                naSalaVistos.remove(alvo.m_20148_());
            }
            fx(naSala, "vor_fim", agora, 0L, new JsonObject());
        }

        // ---------- canal ----------

        private static JsonObject comAgora(JsonObject dados, long agora) {
            dados.addProperty("agoraMs", agora);
            return dados;
        }

        /**
         * The dimension is fixed to the rift, and the effect's own data travels as a JSON string
         * in extra.
         */
        String pacote(String fx, long inicioMs, long duracaoMs, JsonObject dados) {
            BossFxVisao visao = new BossFxVisao();
            visao.eventoId = ev.id;
            visao.fx = fx;
            visao.dim = "dragonminez:fenda";
            visao.inicioMs = inicioMs;
            visao.duracaoMs = duracaoMs;
            visao.extra = dados.toString();
            return BossesRede.json(visao);
        }

        /**
         * Serialised once and sent on channel 3 to each player; an empty list builds nothing.
         */
        void fx(List<ServerPlayer> alvo, String fx, long inicioMs, long duracaoMs, JsonObject dados) {
            if (alvo.isEmpty()) {
                return;
            }
            String json = pacote(fx, inicioMs, duracaoMs, comAgora(dados, inicioMs));
            for (ServerPlayer a : alvo) {
                BossesRede.enviar(a, 3, json);
            }
        }

        /** Alerta de virada na tela. */
        void alerta(List<ServerPlayer> alvo, String chave, long agora, long duracaoMs) {
            texto(alvo, "virada", chave, agora, duracaoMs, 0);
        }

        /** Etiqueta dourada na barra. */
        void etiqueta(List<ServerPlayer> alvo, String chave, long agora, long duracaoMs) {
            texto(alvo, "barra_etiqueta", chave, agora, duracaoMs, OURO_ARGB);
        }

        /**
         * Shared builder for text packets; extra carries the translation key instead of JSON data.
         */
        private void texto(List<ServerPlayer> alvo, String fx, String chave, long agora, long duracaoMs, int cor) {
            if (alvo.isEmpty()) {
                return;
            }
            BossFxVisao visao = new BossFxVisao();
            visao.eventoId = ev.id;
            visao.fx = fx;
            visao.dim = "dragonminez:fenda";
            visao.inicioMs = agora;
            visao.duracaoMs = duracaoMs;
            visao.extra = chave;
            visao.cor = cor;
            String json = BossesRede.json(visao);
            for (ServerPlayer a : alvo) {
                BossesRede.enviar(a, 3, json);
            }
        }

        /**
         * Volume is capped at 1 and pitch clamped to 0.5 to 2, so a pitch of 0.4 plays at 0.5;
         * played only to the given player.
         */
        static void somUm(ServerPlayer alvo, String nome, float volume, float tom) {
            alvo.m_6330_(SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath("dragonminez", nome)),
                    SoundSource.HOSTILE, Math.min(1.0f, volume), Math.max(0.5f, Math.min(2.0f, tom)));
        }

        /** Topo do chão sob o ponto, ou NaN sem chão carregado, acima do pé ou além da busca. */
        static double chaoNoAr(ServerLevel nivel, double x, double y, double z, double busca) {
            if (nivel == null) {
                return Double.NaN;
            }
            BlockPos pos = BlockPos.m_274561_(x, y, z);
            // Block coordinates shifted right by 4 give the chunk coordinates; an unloaded chunk
            // is not read.
            if (!nivel.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
                return Double.NaN;
            }
            int topo = nivel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    pos.m_123341_(), pos.m_123343_());
            // Example with y=80 and busca=20: a top at 70 gives 70, at 50 it is 30 below, past the
            // search, so NaN, and at 82 it is above y+1, so NaN. A top at or just above the
            // level's minimum height also fails.
            if (topo <= nivel.m_141937_() + 1 || topo > y + 1.0 || y - topo > busca) {
                return Double.NaN;
            }
            return topo;
        }

        /** Base dos golpes no ar; a regra mora em {@link VoragemNoAr}. */
        double baseNoAr(ServerLevel nivel, double x, double y, double z) {
            return VoragemNoAr.base(chaoNoAr(nivel, x, y, z, ajustes.noArChaoBusca), y, pracaY);
        }

        /**
         * Ground version for attacks on the floor: the same tests as chaoNoAr with a fixed
         * 12-block search, falling back to the given y instead of NaN.
         */
        static double chao(ServerLevel nivel, double x, double y, double z) {
            if (nivel == null) {
                return y;
            }
            BlockPos pos = BlockPos.m_274561_(x, y, z);
            if (!nivel.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
                return y;
            }
            int topo = nivel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    pos.m_123341_(), pos.m_123343_());
            if (topo <= nivel.m_141937_() + 1 || topo > y + 1.0 || y - topo > 12.0) {
                return y;
            }
            return topo;
        }
    }

    /** Executa avisos e impactos das sequências de golpe de uma frente. */
    private static final class Executor implements VoragemGolpe.Executor {
        final Luta luta;
        final EventoBoss.Frente frente;

        Executor(Luta luta, EventoBoss.Frente frente) {
            this.luta = luta;
            this.frente = frente;
        }

        @Override
        public void aviso(VoragemGolpe golpe, VoragemGolpe.Etapa etapa, long agora) {
            if (!(frente.corpo instanceof VoragemCorpoEntity corpo)) {
                return;
            }
            VoragemAjustes ajustes = luta.ajustes;
            ServerLevel server = corpo.m_9236_() instanceof ServerLevel s ? s : null;
            List<ServerPlayer> alvo = EncontroPublico.elenco(frente);
            long t0 = golpe.inicioMs;
            JsonObject dados = new JsonObject();
            dados.addProperty("tipo", golpe.tipo);
            dados.addProperty("t0", t0);
            switch (golpe.id) {
                case "mao" -> {
                    ServerPlayer prendido = alvoTravado();
                    if (prendido == null) {
                        golpe.cancelar();
                        return;
                    }
                    // The stage's alvo array is filled in place, so the impact stage later reads
                    // these same coordinates.
                    double[] c = etapa.alvo;
                    c[0] = prendido.m_20185_();
                    c[1] = Luta.chao(server, prendido.m_20185_(), prendido.m_20186_(), prendido.m_20189_());
                    c[2] = prendido.m_20189_();
                    if (ajustes.noAr) {
                        c[1] = luta.baseNoAr(server, prendido.m_20185_(), prendido.m_20186_(), prendido.m_20189_());
                        // In airborne mode, slot 1 holds the air base height and slot 4 the column
                        // top for the target's height.
                        c[4] = VoragemNoAr.topo(ajustes, luta.pracaY, c[1], prendido.m_20186_());
                    }
                    // Example: maoAvisoMs of 1500 lands the impact 1500 ms after the sequence
                    // start; ticks turns what remains into cue lifetime.
                    long impacto = t0 + ajustes.maoAvisoMs;
                    // The cue id carries the body's entity id, so one body's repeated hand
                    // warnings share the same id.
                    cue("vor_mao#" + corpo.m_19879_(), corpo,
                            new Vec3(c[0], c[1], c[2]), Vec3.f_82478_, ajustes.maoRaio,
                            ticks(impacto - agora), "circulo", 3.0);
                    dados.addProperty("impacto", impacto);
                    dados.addProperty("x", c[0]);
                    dados.addProperty("y", c[1]);
                    dados.addProperty("z", c[2]);
                    dados.addProperty("r", ajustes.maoRaio);
                    // Side "e" goes with attack type 2, "d" with any other type.
                    dados.addProperty("lado", golpe.tipo == 2 ? "e" : "d");
                    if (ajustes.noAr) {
                        dados.addProperty("topo", c[4]);
                        dados.addProperty("alvoY", prendido.m_20186_());
                    }
                    luta.fx(alvo, "vor_golpe", agora, impacto - agora, dados);
                    som(alvo, S_PUXAO, 0.9f, 0.7f);
                }
                case "rio" -> {
                    ServerPlayer prendido = alvoTravado();
                    if (prendido == null) {
                        golpe.cancelar();
                        return;
                    }
                    double yBase = ajustes.noAr
                            ? luta.baseNoAr(server, prendido.m_20185_(), prendido.m_20186_(), prendido.m_20189_())
                            : Luta.chao(server, prendido.m_20185_(), prendido.m_20186_(), prendido.m_20189_());
                    double[] c = etapa.alvo;
                    // travarRio fills slots 0 to 3 as the two endpoints (ax, az, bx, bz) in the
                    // heart's frame and the target's.
                    VoragemGolpe.travarRio(c, luta.hx, luta.hz, prendido.m_20185_(), yBase,
                            prendido.m_20189_(), ajustes);
                    if (ajustes.noAr) {
                        c[5] = VoragemNoAr.topoRio(ajustes, yBase, prendido.m_20186_());
                    }
                    long impacto = t0 + ajustes.rioAvisoMs;
                    cue("vor_rio#" + corpo.m_19879_(), corpo,
                            new Vec3(c[0], yBase, c[1]), new Vec3(c[2], yBase, c[3]),
                            ajustes.rioLargura, ticks(impacto - agora), "linha", ajustes.rioLargura);
                    dados.addProperty("impacto", impacto);
                    dados.addProperty("ax", c[0]);
                    dados.addProperty("ay", yBase);
                    dados.addProperty("az", c[1]);
                    dados.addProperty("bx", c[2]);
                    dados.addProperty("by", yBase);
                    dados.addProperty("bz", c[3]);
                    dados.addProperty("larg", ajustes.rioLargura);
                    dados.addProperty("alt", ajustes.rioAltura);
                    if (ajustes.noAr) {
                        dados.addProperty("topo", c[5]);
                    }
                    luta.fx(alvo, "vor_golpe", agora, impacto - agora, dados);
                    som(alvo, S_PEDRA, 0.9f, 0.6f);
                }
                case "chuva" -> {
                    // Only the first stage lays out the whole rain: later stages reuse the points
                    // set here, so the order of stages matters.
                    if (etapa.indice == 0) {
                        // A primeira etapa trava os pontos de todas as pedras e manda a cena inteira.
                        List<ServerPlayer> basoado = luta.alvos(frente);
                        if (basoado.isEmpty()) {
                            golpe.cancelar();
                            return;
                        }
                        JsonArray pontos = new JsonArray();
                        long fim = agora;
                        double cabecaMax = Double.NaN;
                        for (VoragemGolpe.Etapa pedra : golpe.etapas()) {
                            if (pedra.golpe) {
                                continue;
                            }
                            // Stones go round the targets in turn, and each full round moves one
                            // ring outward. With 3 targets, stones 0 to 2 land on them and stones
                            // 3 to 5 land 1.6 times chuvaRaio away at random angles.
                            ServerPlayer queimado = basoado.get(pedra.indice % basoado.size());
                            double volta = Math.floor(pedra.indice / basoado.size());
                            double angulo = luta.sorteio.nextDouble() * Math.PI * 2.0;
                            double distancia = volta * (ajustes.chuvaRaio * 1.6);
                            double x = queimado.m_20185_() + Math.cos(angulo) * distancia;
                            double z = queimado.m_20189_() + Math.sin(angulo) * distancia;
                            double y = Luta.chao(server, x, queimado.m_20186_(), z);
                            if (ajustes.noAr) {
                                y = luta.baseNoAr(server, x, queimado.m_20186_(), z);
                                pedra.alvo[4] = VoragemNoAr.topo(ajustes, luta.pracaY, y, queimado.m_20186_());
                                cabecaMax = Double.isNaN(cabecaMax) ? pedra.alvo[4]
                                        : Math.max(cabecaMax, pedra.alvo[4]);
                            }
                            pedra.alvo[0] = x;
                            pedra.alvo[1] = y;
                            pedra.alvo[2] = z;
                            // Each stone lands chuvaAvisoMs after its own stage time; fim tracks
                            // the latest landing for the effect's duration.
                            long f0 = pedra.tMs + ajustes.chuvaAvisoMs;
                            pontos.add(x);
                            pontos.add(y);
                            pontos.add(z);
                            pontos.add(f0);
                            fim = Math.max(fim, f0);
                        }
                        dados.addProperty("impacto", t0 + ajustes.chuvaIniMs + ajustes.chuvaAvisoMs);
                        dados.add("pts", pontos);
                        dados.addProperty("r", ajustes.chuvaRaio);
                        if (!Double.isNaN(cabecaMax)) {
                            dados.addProperty("topo", cabecaMax);
                        }
                        luta.fx(alvo, "vor_golpe", agora, fim - agora, dados);
                    }
                    double[] c = etapa.alvo;
                    // Every stage, the first included, sends its own circle cue, keyed by stage
                    // index.
                    cue("vor_chuva#" + corpo.m_19879_() + "#" + etapa.indice, corpo,
                            new Vec3(c[0], c[1], c[2]), Vec3.f_82478_, ajustes.chuvaRaio,
                            ticks(etapa.tMs + ajustes.chuvaAvisoMs - agora), "circulo", 3.0);
                    // Pitch rises by 0.04 per stone, so stone 5 plays at 1.0.
                    som(alvo, S_QUEDA, 0.7f, 0.8f + 0.04f * etapa.indice);
                }
                case "mare" -> {
                    // Tide stage: slots 0 and 1 carry its start and end times in milliseconds.
                    long tt0 = (long) etapa.alvo[0];
                    long f0 = (long) etapa.alvo[1];
                    dados.addProperty("impacto", tt0);
                    dados.addProperty("ini", tt0);
                    dados.addProperty("fim", f0);
                    luta.fx(alvo, "vor_golpe", agora, f0 - agora, dados);
                    luta.alerta(alvo, "bosses.voragem.aviso.mare", agora, 2600L);
                    som(alvo, S_SUCCAO, 0.9f, 0.6f);
                    som(alvo, S_DESCE, 0.8f, 0.8f);
                }
                case "espag" -> {
                    List<ServerPlayer> basoado = luta.alvos(frente);
                    if (basoado.isEmpty()) {
                        golpe.cancelar();
                        return;
                    }
                    // Uma cena para todas as linhas, com o mesmo impacto.
                    int n = etapa.alvo.length / 6;
                    long impacto = t0 + ajustes.espagAvisoMs;
                    JsonArray linhas = new JsonArray();
                    for (int l = 0; l < n; l++) {
                        ServerPlayer queimado = basoado.get(l % basoado.size());
                        // Lines go round the targets like the rain, each full round 7 blocks
                        // further out at a random angle.
                        double volta = l / basoado.size();
                        double angulo = luta.sorteio.nextDouble() * Math.PI * 2.0;
                        double raio = volta * 7.0;
                        double tx = queimado.m_20185_() + Math.cos(angulo) * raio;
                        double aimY = queimado.m_20186_() + queimado.m_20206_() * 0.5;
                        double tz = queimado.m_20189_() + Math.sin(angulo) * raio;
                        // No ar, o comprimento depende da distância do alvo ao coração.
                        double alcanceEspag = ajustes.noAr
                                ? VoragemNoAr.comprimentoEspag(ajustes, Math.sqrt(
                                (tx - luta.hx) * (tx - luta.hx)
                                        + (aimY - luta.hy) * (aimY - luta.hy)
                                        + (tz - luta.hz) * (tz - luta.hz)))
                                : ajustes.espagComprimento;
                        // travarLinha writes line l into slots l*6 onward; slots 3 to 5 hold the
                        // tip sent to clients.
                        VoragemGolpe.travarLinha(etapa.alvo, l, luta.hx, luta.hy, luta.hz,
                                tx, aimY, tz, alcanceEspag);
                        int o = l * 6;
                        linhas.add(etapa.alvo[o + 3]);
                        linhas.add(etapa.alvo[o + 4]);
                        linhas.add(etapa.alvo[o + 5]);
                        // Aviso no chão, na direção horizontal da ponta da linha a partir do coração.
                        double hxF = etapa.alvo[o + 3] - luta.hx;
                        double hzF = etapa.alvo[o + 5] - luta.hz;
                        // The horizontal direction has a floor of 0.001 on its length, so a tip
                        // straight above the heart does not divide by zero.
                        double normaF = Math.max(0.001, Math.sqrt(hxF * hxF + hzF * hzF));
                        double yChao = Luta.chao(server, tx, queimado.m_20186_(), tz);
                        // The ground cue is a 28-block line through the target point along that
                        // direction, at ground height under the target.
                        cue("vor_espag#" + corpo.m_19879_() + "#" + l, corpo,
                                new Vec3(tx - hxF / normaF * 14.0, yChao, tz - hzF / normaF * 14.0),
                                new Vec3(tx + hxF / normaF * 14.0, yChao, tz + hzF / normaF * 14.0),
                                ajustes.espagRaio * 2.0, ticks(impacto - agora), "linha", ajustes.espagRaio * 2.0);
                    }
                    dados.addProperty("impacto", impacto);
                    dados.add("linhas", linhas);
                    dados.addProperty("raio", ajustes.espagRaio);
                    luta.fx(alvo, "vor_golpe", agora, impacto - agora, dados);
                    som(alvo, S_TENSAO, 0.9f, 1.2f);
                }
                case "engolir" -> {
                    // Swallow stage: slots 3 and 4 hold start and end times; the bar label lasts
                    // until the end, for the whole room.
                    long ini = (long) etapa.alvo[3];
                    long fim = (long) etapa.alvo[4];
                    dados.addProperty("impacto", fim);
                    dados.addProperty("ini", ini);
                    dados.addProperty("fim", fim);
                    luta.fx(alvo, "vor_golpe", agora, fim - agora, dados);
                    luta.alerta(alvo, "bosses.voragem.aviso.engolir", agora, 2600L);
                    luta.etiqueta(SalaServico.naSala(luta.ev, -1), "bosses.voragem.tag_engolir", agora, fim - agora);
                    som(alvo, S_SUGA, 1.0f, 0.6f);
                    som(alvo, S_VORTICE, 0.8f, 0.7f);
                }
                case "jatos" -> {
                    long ini = (long) etapa.alvo[0];
                    long fim = (long) etapa.alvo[1];
                    // Queda e comprimento fixados no começo do golpe, ou os padrões.
                    double queda = Double.isNaN(luta.estado(frente).jatoQueda)
                            ? ajustes.jatosQueda : luta.estado(frente).jatoQueda;
                    double alcance = Double.isNaN(luta.estado(frente).jatoComp)
                            ? ajustes.jatosComprimento : luta.estado(frente).jatoComp;
                    dados.addProperty("impacto", ini);
                    dados.addProperty("ini", ini);
                    dados.addProperty("fim", fim);
                    dados.addProperty("meio", ajustes.jatosMeioGraus);
                    dados.addProperty("queda", queda);
                    dados.addProperty("comp", alcance);
                    dados.addProperty("raio", ajustes.jatosRaio);
                    luta.fx(alvo, "vor_golpe", agora, fim - agora, dados);
                    double[] espinha = new double[3];
                    VoragemForma.direcaoJato(0.0, ajustes.jatosMeioGraus, queda, espinha);
                    // The cue runs along the jet's central direction, from 40 blocks out to the
                    // jet length, both measured from the heart.
                    cue("vor_jatos#" + corpo.m_19879_(), corpo,
                            new Vec3(luta.hx + espinha[0] * 40.0, luta.hy + espinha[1] * 40.0, luta.hz + espinha[2] * 40.0),
                            new Vec3(luta.hx + espinha[0] * alcance, luta.hy + espinha[1] * alcance,
                                    luta.hz + espinha[2] * alcance),
                            ajustes.jatosRaio * 2.0, ticks(ini - agora), "linha", ajustes.jatosRaio * 2.0);
                    som(alvo, S_CARGA, 1.0f, 0.7f);
                }
                default -> {
                }
            }
        }

        @Override
        public void golpe(VoragemGolpe golpe, VoragemGolpe.Etapa etapa, long agora) {
            if (!(frente.corpo instanceof VoragemCorpoEntity corpo)) {
                return;
            }
            VoragemAjustes ajustes = luta.ajustes;
            List<ServerPlayer> alvo = EncontroPublico.elenco(frente);
            boolean jato = "jatos".equals(golpe.id);
            // Golpes de chão medem pelos pés; os outros pelo meio do corpo.
            boolean pises = "mao".equals(golpe.id) || "rio".equals(golpe.id)
                    || "chuva".equals(golpe.id);
            EstadoFrente st = luta.estado(frente);
            for (ServerPlayer jogador : alvo) {
                try {
                    if (EstadoCaido.caido(jogador) || !SalaServico.lutando(jogador)) {
                        continue;
                    }
                    double y = pises ? jogador.m_20186_() : jogador.m_20186_() + jogador.m_20206_() * 0.5;
                    if (!etapa.forma.pega(jogador.m_20185_(), y, jogador.m_20189_())) {
                        continue;
                    }
                    // O jato acerta cada jogador uma vez só.
                    if (jato && !st.jatoAcertou.add(jogador.m_20148_())) {
                        continue;
                    }
                    // A positive fraction deals fractional damage; otherwise the stage multiplier
                    // applies, with the jet flag passed through.
                    if (etapa.fracao > 0.0) {
                        DanoJusto.ferirFracao(corpo, jogador, etapa.fracao, false);
                    } else {
                        DanoJusto.ferir(corpo, jogador, etapa.mult, jato);
                    }
                    // Dano em fração também puxa o jogador para o coração.
                    if (etapa.fracao > 0.0) {
                        double adx = luta.hx - jogador.m_20185_();
                        double ady = luta.hy - y;
                        double adz = luta.hz - jogador.m_20189_();
                        double an = Math.sqrt(adx * adx + ady * ady + adz * adz);
                        if (an > 0.001 && ajustes.espagArrasto > 0.0) {
                            KnockbackHelper.apply(jogador, new Vec3(adx / an * ajustes.espagArrasto,
                                    ady / an * ajustes.espagArrasto, adz / an * ajustes.espagArrasto));
                        }
                    }
                } catch (RuntimeException | LinkageError ex) {
                    VoragemMecanica.LOG.warn("[voragem] golpe {} em {}: {}",
                            golpe.id, jogador.m_36316_().getName(), ex.toString());
                }
            }
            switch (golpe.id) {
                case "mao" -> {
                    // Leaves a meteor 1 block above the impact point, with its own radius, lasting
                    // until agora plus maoMeteoroMs.
                    luta.regras.meteoro(etapa.alvo[0], etapa.alvo[1] + 1.0, etapa.alvo[2],
                            ajustes.maoMeteoroRaio, agora + ajustes.maoMeteoroMs, agora);
                    som(alvo, S_PUNHO, 1.0f, 0.7f);
                    som(alvo, S_CHAO, 1.0f, 0.56f);
                    som(alvo, S_GRAVE, 0.9f, 1.0f);
                }
                case "rio" -> {
                    som(alvo, S_ESTILHACO, 1.0f, 0.6f);
                    som(alvo, S_CHAO, 0.9f, 0.7f);
                    som(alvo, S_GRAVE, 0.7f, 1.0f);
                }
                case "chuva" -> {
                    // Only the first chuvaMeteoros stones leave meteors.
                    if (etapa.indice < ajustes.chuvaMeteoros) {
                        luta.regras.meteoro(etapa.alvo[0], etapa.alvo[1] + 1.0, etapa.alvo[2],
                                ajustes.chuvaMeteoroRaio, agora + ajustes.chuvaMeteoroMs, agora);
                    }
                    som(alvo, S_BAQUE, 0.9f, 0.8f);
                    som(alvo, S_PEDRA, 0.7f, 0.7f);
                }
                case "mare" -> som(alvo, S_DESCE, 0.5f, 0.6f);
                case "espag" -> {
                    som(alvo, S_RASGA, 1.0f, 0.7f);
                    som(alvo, S_ONDA, 0.9f, 0.8f);
                    som(alvo, S_GRAVE, 0.8f, 1.0f);
                }
                case "engolir" -> {
                    som(alvo, S_MORDIDA, 1.0f, 0.6f);
                    som(alvo, S_GRAVE, 1.0f, 1.0f);
                }
                case "jatos" -> {
                    // Jet sounds play once, on the first stage only, however many stages the jet
                    // has.
                    if (etapa.indice == 0) {
                        som(alvo, S_FEIXE, 1.0f, 0.7f);
                        som(alvo, S_EXPLOSAO, 0.5f, 0.6f);
                        som(alvo, S_GRAVE, 0.8f, 1.0f);
                    }
                }
                default -> {
                }
            }
        }

        /**
         * Keeps the locked target while it stays valid; otherwise picks a new one the way alvoDe
         * does.
         */
        private ServerPlayer alvoTravado() {
            ServerPlayer pego = luta.porId(frente, luta.estado(frente).alvo);
            return Luta.alvoValido(pego) ? pego : luta.alvoDe(frente);
        }

        /**
         * Converts milliseconds to 50 ms ticks with a floor of 2: 1500 ms gives 30 and 60 ms gives
         * 2.
         */
        private static int ticks(long ms) {
            return (int) Math.max(2L, ms / 50L);
        }

        /**
         * Plays the sound to each listed player at the same volume and pitch.
         */
        private static void som(List<ServerPlayer> alvo, String nome, float volume, float tom) {
            for (ServerPlayer a : alvo) {
                Luta.somUm(a, nome, volume, tom);
            }
        }

        /** Aviso visual do golpe pelo sistema de deixas. */
        private static void cue(String id, Entity ator, Vec3 origem, Vec3 alvo, double raio, int linger, String forma, double altura, Object... deix) {
            try {
                DsCue c = Deixas.aviso(id, ator, origem, alvo, raio, Math.max(2, linger), 16758087, forma,
                        altura, 4, "", "impacto", false, deix);
                DsRede.paraQuemVe(new DsCueS2C(c), ator);
            } catch (RuntimeException ex) {
                // sem o aviso visual o golpe segue
            }
        }
    }
}
