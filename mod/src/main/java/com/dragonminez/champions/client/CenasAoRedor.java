/*
 * Tracks up to three ultimate cinematics that the client watches from outside, keyed by session
 * UUID in the order they were opened. The static receber opens a Cena only when the packet's
 * scene, director flags, config and capacity checks all pass. Each packet then goes into that
 * scene's snapshot buffer, pacing clock and first-impact record. The client tick raises a counter
 * that every scene shares, and it closes any scene whose level changed or that went too long
 * without a packet. Otherwise each scene advances its local time, fires sound cues and places its
 * actors. Render-time callers use apresentar and the static queries, which read scene time at a
 * partial tick; several of them run inside nela so that CenasDivinas treats that scene's technique
 * as current.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.client.aura.ChampionsAuraMath;
import com.dragonminez.champions.combat.ChampionsCinematicVfx;
import com.dragonminez.champions.combat.ChampionsNextUltimateChoreography;
import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateDirection;
import com.dragonminez.champions.combat.ChampionsUltimatePacing;
import com.dragonminez.champions.combat.ChampionsUltimateSceneClock;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.combat.ChampionsWave2Presentation;
import com.dragonminez.champions.combat.ChampionsWave3UltimateChoreography;
import com.dragonminez.champions.combat.it.client.CombatITClient;
import com.dragonminez.champions.network.ChampionsCinematicStateS2C;
import com.dragonminez.champions.ultimates.divinas.diretor.ConfigDiretor;
import com.dragonminez.champions.ultimates.divinas.diretor.DiretorDivino;
import com.dragonminez.champions.ultimates.divinas.diretor.SonsDivinos;
import com.dragonminez.champions.ultimates.divinas.diretor.cliente.DiretorCliente;
import com.dragonminez.champions.ultimates.divinas.diretor.cliente.SomDaCena;
import com.dragonminez.champions.ultimates.divinas.familias.cena.CenaDivina;
import com.dragonminez.champions.ultimates.divinas.familias.cena.CenasDivinas;
import com.dragonminez.client.render.PortraitRenderContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Cenas de Ultimate <b>presenciadas</b> ao redor do cliente, uma por sessão.
 *
 * <p>Cada uma segue o próprio relógio, posa os seus atores e toca os seus sons.
 *
 * <p>Capacidade: {@link #MAX} plateias ao mesmo tempo.
 */
@OnlyIn(Dist.CLIENT)
public final class CenasAoRedor {
    /** Plateias vivas ao mesmo tempo, no máximo. */
    public static final int MAX = 3;

    /** Sem pacote por tanto tempo (em ticks), a plateia é encerrada. */
    private static final int SEM_NOTICIA = 40;

    /** Uma cena presenciada. */
    public static final class Cena {
        /**
         * The level this scene was opened in; the static tick closes the scene and apresentar
         * skips it once the client's current level is a different object.
         */
        private final ClientLevel nivel;
        private final CenaDivina cena;
        private final ChampionsUltimateDefinition definicao;

        /** O pacote mais recente recebido. As posições dos atores vêm daqui. */
        ChampionsCinematicStateS2C estado;

        /**
         * Snapshots of received packets, oldest first, capped at 40; a packet with the same
         * elapsed tick as the newest one replaces it instead of being appended.
         */
        final ArrayDeque<ChampionsCinematicClientState.Snapshot> estados = new ArrayDeque<>();
        /**
         * Fed with every accepted packet's arrival; its rate and lag decide how fast tempo moves.
         */
        private final ChampionsUltimateSceneClock relogio = new ChampionsUltimateSceneClock();
        /**
         * Advanced once in the constructor to skip cues already passed, then every tick to fire
         * sound cues.
         */
        final ChampionsUltimateTimeline.Cursor deixas = new ChampionsUltimateTimeline.Cursor();

        /**
         * Local scene time in ticks, moved once per client tick by avanco; it never decreases and
         * never passes the duration.
         */
        private double tempo;
        /**
         * Highest time already returned by tempo(parcial), so the displayed time never steps back
         * between frames.
         */
        private double mostrado;
        /**
         * Ticks added to tempo per client tick: the clock rate plus a correction, floored at zero.
         */
        private double avanco = 1.0;
        private double ritmo = 1.0;
        /**
         * Set only when a packet brings a new elapsed tick, so a repeated tick keeps counting from
         * its first arrival.
         */
        private long chegouEm;
        /**
         * Value of the shared counter agora at the last accepted packet; read by the timeout check
         * in the static tick.
         */
        private long noticia;
        /**
         * Elapsed tick of the first packet in the IMPACT phase, or -1 before it; it is set once
         * and never reset.
         */
        private int impactoEm = -1;
        /**
         * Highest teleport serial handled; a packet with a larger serial plays the teleport
         * effect.
         */
        private int saltos;

        /**
         * Built only by the static receber, which calls receber(pacote) right after, so estado is
         * set before any accessor reads it.
         */
        private Cena(ChampionsCinematicStateS2C pacote, ClientLevel nivel, CenaDivina cena) {
            this.nivel = nivel;
            this.cena = cena;
            this.definicao = ChampionsUltimateAttacks.definition(pacote.definitionId());
            this.saltos = pacote.teleportSerial();
            // Entra já no meio, sem refazer o caminho desde zero.
            this.tempo = this.mostrado = Math.max(0.0D, pacote.elapsedTicks() - this.relogio.lag());
            // The no-op consumer marks every cue up to the packet's tick as passed, so joining
            // midway does not replay earlier sounds.
            this.deixas.advance(this.definicao.timeline(), pacote.elapsedTicks(), cue -> {});
        }

        public UUID sessao() { return this.estado.session(); }
        public String tecnica() { return this.estado.definitionId(); }
        public ChampionsUltimateDefinition definicao() { return this.definicao; }
        public int diretor() { return this.estado.diretor(); }
        public Vec3 ancora() { return this.estado.sceneAnchor(); }
        public Vec3 eixo() { return this.estado.sceneAxis(); }

        /**
         * Looks the entity up by network id alone; corpoAtacante and corpoVitima also match the
         * UUID, so an entity that reuses the id is not posed.
         */
        public Entity atacante() { return this.nivel.m_6815_(this.estado.attackerEntityId()); }
        public Entity vitima() { return this.nivel.m_6815_(this.estado.victimEntityId()); }

        private Entity corpoAtacante() {
            Entity entidade = this.atacante();
            return entidade != null && entidade.m_20148_().equals(this.estado.attackerUuid()) ? entidade : null;
        }

        private Entity corpoVitima() {
            Entity entidade = this.vitima();
            return entidade != null && entidade.m_20148_().equals(this.estado.victimUuid()) ? entidade : null;
        }

        /**
         * Tick the timeline gives for a cue kind; used as the recovery and release boundaries.
         */
        private int deixa(ChampionsUltimateTimeline.Kind tipo) { return this.definicao.timeline().at(tipo); }

        /** Até a recuperação, a cena posa os atores. */
        boolean manda() { return this.estado.elapsedTicks() < this.deixa(ChampionsUltimateTimeline.Kind.RECOVERY); }
        /**
         * True only while the latest packet's phase is exactly "IMPACT".
         */
        boolean lancada() { return "IMPACT".equals(this.estado.phase()); }

        /** Idade em ticks desde o impacto, ou -1 antes dele. */
        double idadeDoImpacto(float parcial) {
            // For example, impact at tick 30 and a scene time of 34.5 give 4.5.
            return this.impactoEm < 0 ? -1.0D : Math.max(0.0D, this.tempo(parcial) - this.impactoEm);
        }

        /**
         * O tempo desta cena, avançado pelo ritmo local. Nunca volta atrás; durante o render
         * do portrait não guarda o tempo mostrado.
         */
        public double tempo(float parcial) {
            // Before recovery, shown time may run at most 4 ticks past the last packet (elapsed 20
            // gives a cap of 24); from recovery on, the cap is the full duration, so the scene can
            // finish without more packets.
            double alvo = this.tempo >= this.deixa(ChampionsUltimateTimeline.Kind.RECOVERY)
                    ? this.estado.durationTicks() : this.estado.elapsedTicks() + 4;
            // Adds the partial share of the next advance, then clamps to 0 and to the cap; tempo
            // 10, avanco 1.2 and parcial 0.5 give 10.6.
            double direto = Math.max(0.0D, Math.min(Math.min(this.estado.durationTicks(), alvo),
                    this.tempo + parcial * this.avanco));
            // A portrait pass reads the time without storing it, so it cannot push mostrado ahead
            // of the main frame.
            if (PortraitRenderContext.active()) {
                return Math.max(this.mostrado, direto);
            }
            this.mostrado = Math.max(this.mostrado, direto);
            return this.mostrado;
        }

        private void receber(ChampionsCinematicStateS2C pacote) {
            // Packets going back in elapsed ticks or in teleport serial are dropped; equal values
            // pass.
            if (this.estado != null && (pacote.elapsedTicks() < this.estado.elapsedTicks()
                    || pacote.teleportSerial() < this.estado.teleportSerial())) {
                return;
            }
            boolean varios = !this.estados.isEmpty() && this.estados.peekLast().tick() == pacote.elapsedTicks();
            // A folga se mede no tempo da cinemática, não no do ataque.
            this.relogio.arrived(ChampionsUltimatePacing.runtime(this.definicao.family(),
                    pacote.elapsedTicks()), System.nanoTime());
            // A repeated tick replaces the newest snapshot and keeps chegouEm from the first copy.
            if (varios) {
                this.estados.pollLast();
            } else {
                this.chegouEm = System.nanoTime();
            }
            this.estados.addLast(ChampionsCinematicClientState.snapshot(pacote));
            // Keeps only the 40 newest snapshots.
            while (this.estados.size() > 40) {
                this.estados.removeFirst();
            }

            if (pacote.teleportSerial() > this.saltos) {
                Entity atacante = this.nivel.m_6815_(pacote.attackerEntityId());
                // Falls back to a height of 1.8 when the attacker is not loaded on this client.
                ChampionsCinematicWorldEffects.teleport(pacote.teleportFrom(), pacote.attackerPosition(),
                        atacante == null ? 1.8F : atacante.m_20206_());
                this.saltos = pacote.teleportSerial();
            }
            if (this.impactoEm < 0 && "IMPACT".equals(pacote.phase())) {
                this.impactoEm = pacote.elapsedTicks();
            }
            // estado is replaced only after the teleport check has compared the serial against
            // saltos.
            this.estado = pacote;
            this.noticia = agora;
        }

        /** Até onde o pacote já garante o tempo desta cena, sem a projeção. */
        private double recebido() {
            // Elapsed nanoseconds become ticks at 50 ms each, scaled by ritmo and capped at 4,
            // then ChampionsUltimatePacing.advance applies them from the newest snapshot's tick;
            // 100 ms at rate 1 adds 2 ticks.
            double desdeOPacote = (System.nanoTime() - this.chegouEm) / 50_000_000.0D * this.ritmo;
            return ChampionsUltimatePacing.advance(this.definicao.family(),
                    this.estados.peekLast().tick(), Math.min(4.0D, desdeOPacote));
        }

        private void tick(Minecraft minecraft) {
            // Order matters: tempo first moves by the previous avanco, then avanco is rebuilt from
            // the fresh rate and the received time minus the clock's lag.
            this.ritmo = this.relogio.rate();
            this.tempo = Math.max(this.tempo, Math.min(this.estado.durationTicks(), this.tempo + this.avanco));
            this.avanco = Math.max(0.0D, this.ritmo + ChampionsUltimateSceneClock.correction(
                    this.tempo, this.ritmo, this.recebido() - this.relogio.lag()));
            // Os sons correm pelo tempo desta cena.
            this.deixas.advance(this.definicao.timeline(), Math.min(this.estado.elapsedTicks(),
                    (int) this.tempo(0.0F)), cue -> {
                // Cues fire only up to the lesser of the last packet's tick and the truncated
                // local time, so local time cannot run sounds ahead of what a packet has reported.
                if (cue.kind() == ChampionsUltimateTimeline.Kind.SOUND) {
                    this.soar(cue, minecraft);
                }
            });
            // After recovery the scene stops placing actors but keeps its time and sounds running
            // until it is closed.
            if (!this.manda()) {
                return;
            }
            ChampionsCinematicNpcPose.apply(this.corpoAtacante());
            ChampionsCinematicNpcPose.apply(this.corpoVitima());
            ChampionsCinematicClientState.colocar(this.corpoAtacante(), this.estado.attackerPosition(),
                    this.estado.attackerYaw(), this.estado.attackerPitch(), true);
            // The victim's last flag turns false once the phase is IMPACT; the attacker's is true.
            ChampionsCinematicClientState.colocar(this.corpoVitima(), this.estado.victimPosition(),
                    this.estado.victimYaw(), this.estado.victimPitch(), !this.lancada());
        }

        private void soar(ChampionsUltimateTimeline.Cue cue, Minecraft minecraft) {
            // Cue index 1 plays from the victim and any other index from the attacker; the cue is
            // dropped if that entity is not loaded.
            Entity dono = cue.index() == 1 ? this.vitima() : this.atacante();
            if (dono == null) {
                return;
            }
            // Impact sounds play at the family's impact point, mapped from scene coordinates
            // through the anchor and axis and queried inside nela; the rest play at the owner's
            // m_146892_ position.
            Vec3 ponto = SonsDivinos.noImpacto(cue.sound())
                    ? ChampionsUltimateDefinition.relative(this.ancora(), this.eixo(),
                    this.nela(() -> ChampionsWave3UltimateChoreography.impact(this.definicao.family())))
                    : dono.m_146892_();
            // Os sons permitidos vão pelo canal da cena; os outros tocam direto no mundo.
            if (SonsDivinos.permitido(cue.sound())) {
                // Returning here keeps a scene-channel sound from also playing in the world.
                SomDaCena.tocar(cue, ponto, false, this.sessao());
                return;
            }
            // Unregistered ids are skipped, and world sounds play at 65% of the cue volume.
            SoundEvent evento = ForgeRegistries.SOUND_EVENTS.getValue(ResourceLocation.m_135820_(cue.sound()));
            if (evento != null) {
                minecraft.f_91073_.m_7785_(ponto.f_82479_, ponto.f_82480_, ponto.f_82481_, evento,
                        SoundSource.PLAYERS, cue.volume() * 0.65F, cue.pitch(), false);
            }
        }

        /** Roda uma consulta visual com esta cena marcada em {@link CenasDivinas}, restaurando a anterior depois. */
        private <X> X nela(Supplier<X> consulta) {
            // Marks this technique and keeps the previous mark; the finally block restores it even
            // if the query throws.
            String anterior = CenasDivinas.emCena(this.tecnica());
            try {
                return consulta.get();
            } finally {
                CenasDivinas.emCena(anterior);
            }
        }

        private boolean ataca(Entity entidade) {
            // Both the network id and the UUID must match the latest packet.
            return entidade.m_19879_() == this.estado.attackerEntityId()
                    && entidade.m_20148_().equals(this.estado.attackerUuid());
        }

        private boolean sofre(Entity entidade) {
            return entidade.m_19879_() == this.estado.victimEntityId()
                    && entidade.m_20148_().equals(this.estado.victimUuid());
        }

        private boolean tem(Entity entidade) {
            // The entity must also be in this scene's level.
            return entidade.m_9236_() == this.nivel && (this.ataca(entidade) || this.sofre(entidade));
        }
    }

    /**
     * Insertion order lets proxima and de favour the oldest open scene.
     */
    private static final Map<UUID, Cena> CENAS = new LinkedHashMap<>();
    /**
     * Client tick counter shared by all scenes; it rises every tick, even when no scene is open.
     */
    private static long agora;

    private CenasAoRedor() { }

    public static boolean vazio() { return CENAS.isEmpty(); }
    public static Collection<Cena> cenas() { return CENAS.values(); }

    // ---- ciclo de vida ----

    /**
     * Recebe um pacote de cena. Cria a plateia se couber; atualiza a já aberta da mesma
     * técnica e do mesmo nível.
     */
    static void receber(ChampionsCinematicStateS2C pacote) {
        Minecraft minecraft = Minecraft.m_91087_();
        // An already open session skips the admission checks.
        Cena cena = CENAS.get(pacote.session());
        boolean nova = cena == null;

        if (nova) {
            CenaDivina roupa = CenasDivinas.porId(pacote.definitionId());
            // Admission needs a known scene, a director not switched off in config, bits 0x1 and
            // 0x100 set in the director flags, fewer than MAX open scenes, and a director
            // registered for the technique.
            if (roupa == null
                    || ConfigDiretor.desligadoNaJvm()
                    || (pacote.diretor() & 1) == 0
                    || (pacote.diretor() & 0x100) == 0
                    || CENAS.size() >= MAX
                    // Só técnicas com diretor abrem plateia.
                    || DiretorDivino.de(pacote.definitionId()) == null) {
                return;
            }
            cena = new Cena(pacote, minecraft.f_91073_, roupa);
            CENAS.put(pacote.session(), cena);
        } else if (!cena.tecnica().equals(pacote.definitionId()) || cena.nivel != minecraft.f_91073_) {
            return;
        }
        // The first packet of a new scene lands here and sets estado before sessao or corpoVitima
        // reads it.
        cena.receber(pacote);
        // Actor capture happens only when the scene opens.
        if (!nova) {
            return;
        }
        // Marca os atores da cena nova como capturados no cliente.
        CombatITClient.captured(pacote.attackerEntityId());
        // The attacker id is marked without a check; the victim is marked only when its UUID
        // matches.
        Entity vitima = cena.corpoVitima();
        if (vitima != null) {
            CombatITClient.captured(pacote.victimEntityId());
        }
        // A vítima viva entra marcada como atingida.
        if (vitima instanceof LivingEntity viva) { viva.f_20916_ = 8; viva.f_20917_ = 8; }
    }

    /** Encerra a plateia e cala o som dela. */
    static void encerrar(UUID sessao) {
        // Sound is silenced only when a scene was actually removed; unknown sessions do nothing.
        if (CENAS.remove(sessao) != null) {
            SomDaCena.calar(sessao);
        }
    }

    /**
     * Tira uma plateia desta lista sem calar o som.
     *
     * <p>Não é como {@link #encerrar}: o som que ela tocava é herdado por {@link SomDaCena}.
     */
    static Cena tirar(UUID sessao) {
        Cena cena = CENAS.remove(sessao);
        if (cena != null) {
            // Hands the sound over only when a scene was removed; null is returned otherwise.
            SomDaCena.herdar(sessao);
        }
        return cena;
    }

    /** O último pacote da primeira plateia, ou {@code null} se não houver nenhuma. */
    static ChampionsCinematicStateS2C proxima() {
        // The first value in insertion order is the oldest open scene.
        return CENAS.isEmpty() ? null : CENAS.values().iterator().next().estado;
    }

    static void limpar() {
        if (CENAS.isEmpty()) {
            return;
        }
        // Iterates over a copy because encerrar removes entries from CENAS.
        for (UUID sessao : new ArrayList<>(CENAS.keySet())) {
            encerrar(sessao);
        }
    }

    static void tick(Minecraft minecraft) {
        agora++;
        if (CENAS.isEmpty()) {
            return;
        }
        for (Cena cena : new ArrayList<>(CENAS.values())) {
            // A scene closes when the level object changed or more than 40 ticks passed since its
            // last packet; a packet at counter 100 means closing at 141.
            if (cena.nivel != minecraft.f_91073_ || agora - cena.noticia > SEM_NOTICIA) {
                encerrar(cena.sessao());
                continue;
            }
            cena.tick(minecraft);
        }
    }

    /** Posa os atores de todas as plateias que ainda mandam neles. */
    static void apresentar(float parcial) {
        if (CENAS.isEmpty()) {
            return;
        }
        for (Cena cena : CENAS.values()) {
            if (!cena.manda() || cena.nivel != Minecraft.m_91087_().f_91073_) {
                continue;
            }
            // The scene is passed only when director bit 0x80 is set, and null otherwise; the
            // victim's flag is true only before launch.
            ChampionsCinematicClientState.apresentar(cena.estados, cena.tempo(parcial),
                    (cena.diretor() & 0x80) == 0 ? null : cena.cena,
                    cena.ancora(), cena.eixo(), cena.corpoAtacante(), cena.corpoVitima(), !cena.lancada());
        }
    }

    /** A plateia em que esta entidade atua, se houver. */
    public static Cena de(Entity entidade) {
        if (entidade == null || CENAS.isEmpty()) {
            return null;
        }
        // When an entity acts in several scenes, the first opened wins.
        for (Cena cena : CENAS.values()) {
            if (cena.tem(entidade)) {
                return cena;
            }
        }
        return null;
    }

    /** Como {@link #de}, mas só se a cena ainda manda naquela entidade. */
    static Cena posa(Entity entidade) {
        Cena cena = de(entidade);
        // Returns null once the scene has passed recovery.
        return cena != null && cena.manda() ? cena : null;
    }

    static boolean atacante(Cena cena, Entity entidade) {
        return cena.ataca(entidade);
    }

    /** O clipe da pose desta cena, consultado no contexto dela. */
    static String clipe(Cena cena, Entity entidade, float parcial) {
        // Runs inside nela so that CenasDivinas sees this scene's technique during the pose
        // lookup.
        ChampionsUltimateDirection.Pose pose = cena.nela(() -> ChampionsUltimateDirection.pose(cena.definicao.family(),
                cena.ataca(entidade), cena.tempo(parcial)));
        return pose.clip();
    }

    static double tempoDoClipe(Cena cena, Entity entidade, float parcial) {
        // Unlike clipe, the pose is looked up at the time mapped by DiretorCliente.tempoDaCena,
        // not at the raw scene time.
        ChampionsUltimateDirection.Pose pose = cena.nela(() -> ChampionsUltimateDirection.pose(cena.definicao.family(),
                cena.ataca(entidade), DiretorCliente.tempoDaCena(cena, cena.tempo(parcial))));
        return pose.tick();
    }

    static int transicao(Cena cena, Entity entidade, float parcial) {
        return cena.nela(() -> ChampionsWave2Presentation.transitionTicks(cena.definicao.family(),
                cena.ataca(entidade), cena.tempo(parcial)));
    }

    static float inclinacao(Cena cena, float parcial) {
        // After launch, the tilt follows the time since impact; before it, the family's victim
        // tilt at the scene time, read outside nela and queried inside it.
        if (cena.lancada()) {
            return (float) ChampionsCinematicVfx.launchTilt(cena.idadeDoImpacto(parcial));
        }
        double tempo = cena.tempo(parcial);
        return cena.nela(() -> (float) ChampionsNextUltimateChoreography.victimTilt(cena.definicao.family(),
                tempo));
    }

    /** A energia da cena segue o trilho <b>dela</b>. */
    static float energia(Cena cena, float parcial) {
        // Samples the definition's "energy" track at the scene time, defaulting to 0.
        return (float) cena.definicao.timeline().sample("energy", cena.tempo(parcial), 0.0D);
    }

    static float pulso(Cena cena, float parcial) {
        // The offset from the release cue is negative before release, for example -5 at five ticks
        // before it.
        return ChampionsAuraMath.punch(cena.tempo(parcial) - cena.deixa(ChampionsUltimateTimeline.Kind.RELEASE));
    }
}
