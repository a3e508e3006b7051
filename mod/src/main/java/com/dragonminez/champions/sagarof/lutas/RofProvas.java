/*
 * Runs four kinds of timed trial inside a fight session: each one is picked by a string id, built
 * from JSON rules, and driven by the session one step at a time. The shared base sends the
 * progress meter at most once a second, unless a step reports an event, and at the end resets each
 * player's environment. Each subclass wraps a controller from another class that holds the rules
 * and counters. The subclass samples player and mob positions, feeds them to that controller, and
 * turns the events it returns into sounds, dialogue lines, ring cues and particles. Callers run
 * passo repeatedly with the current time and the elapsed milliseconds, forward golpe and ki on
 * player actions, and call fim once when the trial ends.
 */
package com.dragonminez.champions.sagarof.lutas;

import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.rede.DsCueS2C;
import com.dragonminez.champions.desafios.rede.DsRede;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.QuestEvents;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** As quatro provas postas sob uma mesma base. */
final class RofProvas {

    /**
     * Key in the target's persistent data that concluir reads as a boolean after crediting; only
     * when it is true does the win count and the target get removed.
     */
    static final String CREDITADO = "dmz_quest_kill_credited";

    private static final String SOM_PASSO = "dragonminez:rof.luta.pose_completa";
    private static final String SOM_ERRO = "dragonminez:rof.luta.setor_caiu";
    private static final String SOM_ALERTA = "dragonminez:rof.luta.setor_alerta";
    private static final String SOM_REBOBINAR = "dragonminez:rof.whis.rebobinar";
    private static final String SOM_PARRY = "dragonminez:parry";
    private static final String SOM_PEDRA = "dragonminez:champions_ground_impact";
    private static final String SOM_ESPIRRO = "dragonminez:ki_explosion_impact";

    private RofProvas() {
    }

    /**
     * Each rule set is read from a sub-object of the same name in so; Lua also keeps the whole so
     * to read its two impact points. Any other id yields null, so callers must check for it. The
     * creation keys differ from the ids the trials report through id().
     */
    static Prova criar(String id, JsonObject so) {
        return switch (id) {
            case "contido" -> new Contido(KiContido.Regras.ler(RofLutas.obj(so, "contido")));
            case "lua" -> new Lua(LuaPartida.Regras.ler(RofLutas.obj(so, "lua")), so);
            case "corrida" -> new Corrida(CorridaDaEsfera.Regras.ler(RofLutas.obj(so, "corrida")));
            case "escolta" -> new Escolta(EscoltaDoRecado.Regras.ler(RofLutas.obj(so, "escolta")));
            default -> null;
        };
    }

    /** Contido e lua sao so prova. */
    static boolean soProva(String id) {
        return "contido".equals(id) || "lua".equals(id);
    }

    abstract static class Prova {

        /**
         * Time in milliseconds before which mandar skips the meter; it starts at zero, so the
         * first call always sends.
         */
        private long proximoMedidor;

        abstract String id();

        abstract JsonObject medidor(long agora);

        /**
         * Called once per session step; agora is a millisecond clock and dt the milliseconds since
         * the previous step, which the subclasses use for speed and timers.
         */
        abstract void passo(RofSessoes.Sessao sessao, List<ServerPlayer> jogadores, long agora, long dt);

        /** Um golpe contra a alvo. */
        void golpe(RofSessoes.Sessao sessao, ServerPlayer jogador, boolean carregado, long agora) {
        }

        /** Um pulso de Ki do jogador. */
        void ki(UUID quem) {
        }

        /** O quanto do dano passa. */
        double causado() {
            // A factor of 1 lets all damage through; only Corrida overrides it, taking the value
            // from its controller.
            return 1D;
        }

        /** Transforma o dano recebido pela alvo antes de aplicar. */
        BigDecimal recebido(RofSessoes.Sessao sessao, LivingEntity alvo, BigDecimal valor) {
            return valor;
        }

        /** Fim da prova: zera o ambiente de cada jogador. */
        void fim(RofSessoes.Sessao sessao, List<ServerPlayer> jogadores) {
            for (ServerPlayer jogador : jogadores) {
                // Sends each player an environment packet for this trial with zero intensity and
                // zero time.
                RofSessoes.enviar(jogador, RofPacotes.ambiente(sessao.id, id(), 0D, 0L));
            }
        }

        /** Manda o medidor so de segundo em segundo, os avisos passam na frente. */
        final void mandar(RofSessoes.Sessao sessao, List<ServerPlayer> jogadores, long agora, boolean avisou) {
            // Example: a meter sent at 10000 sets the next send to 11000; an event at 10300 sends
            // at once and moves the next regular send to 11300.
            if (!avisou && agora < this.proximoMedidor) {
                return;
            }
            this.proximoMedidor = agora + 1000L;
            RofPacotes.Pacote pacote = RofPacotes.medidor(sessao.id, id(), medidor(agora));
            for (ServerPlayer jogador : jogadores) {
                RofSessoes.enviar(jogador, pacote);
            }
        }
    }

    /**
     * Squared horizontal distance, where the middle component is ignored; callers compare it with
     * a squared radius to avoid a square root. Example: points 3 apart on one axis and 4 on the
     * other give 25.
     */
    static double h2(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dz * dz;
    }

    /** A altura do chao na coluna, se perto de y; senao o proprio y. */
    static double chao(ServerLevel nivel, double x, double z, double y, boolean agua, double folga) {
        // Water selects the ocean-floor heightmap, so Corrida points over water land on the bed;
        // otherwise the surface heightmap ignoring leaves is used, at the floored column.
        int topo = nivel.m_6924_(agua ? Heightmap.Types.OCEAN_FLOOR : Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.m_14107_(x), Mth.m_14107_(z));
        // Example: column top 70 and y 64 with folga 8 gives 70; with folga 4 it keeps 64, so a
        // distant cliff top or cave floor does not pull the point away.
        return Math.abs(topo - y) <= folga ? topo : y;
    }

    static void anel(String id, Vec3 onde, double raio, int pontos, int cor, List<ServerPlayer> jogadores) {
        // Sends a zone cue with the same point as both ends, only to the given players.
        DsRede.paraJogadores(new DsCueS2C(Deixas.zona(id, onde, onde, raio, pontos, cor, "")), jogadores);
    }

    /** Credita a vitoria ao dono (ou ao primeiro jogador) e tira a alvo. */
    static boolean concluir(RofSessoes.Sessao sessao, List<ServerPlayer> jogadores) {
        // Returns false without crediting when there is no target or no player; the calling trials
        // retry one second later.
        if (sessao.mobs.isEmpty() || jogadores.isEmpty()) {
            return false;
        }
        LivingEntity alvo = sessao.mobs.get(0);
        // Defaults to the first player; the loop switches to the session owner whenever the owner
        // is among them.
        ServerPlayer cabeca = jogadores.get(0);
        for (ServerPlayer jogador : jogadores) {
            if (jogador.m_20148_().equals(sessao.dono)) {
                cabeca = jogador;
            }
        }
        QuestEvents.creditQuestKill(cabeca, alvo);
        // Crediting may leave the flag unset; then nothing is removed and the caller tries again
        // on its next credit timer.
        if (!alvo.getPersistentData().m_128471_(CREDITADO)) {
            return false;
        }
        LogUtils.getLogger().info("[sf7 lutas] prova '{}' vencida por {}", sessao.def.id, cabeca.m_36316_().getName());
        // Zera a espera da fala para a de fim sair na hora.
        sessao.falou = 0L;
        // After the closing line, the target is removed and the boss-fight service is told that
        // this session key's horde has no enemy.
        RofSessoes.falar(sessao, jogadores, "fim");
        alvo.m_146870_();
        BossFightService.hordaSemInimigo(sessao.chave);
        return true;
    }

    /** Congela os mobs da sessao. */
    private static void parar(RofSessoes.Sessao sessao) {
        // Contido and Lua call this at the start of every step, so the target is held in place for
        // the whole trial; entities that are not Mob only get their motion reset.
        for (LivingEntity mob : sessao.mobs) {
            if (mob instanceof Mob vivo) {
                vivo.m_21557_(true);
                vivo.m_6710_(null);
                vivo.m_21573_().m_26573_();
            }
            mob.m_20256_(Vec3.f_82478_);
        }
    }

    /**
     * Players walk a series of sectors laid out around the target without leaking Ki, then strike
     * the target to break it; KiContido counts steps, leaks and timing, and this class samples
     * each player and reacts to its events.
     */
    static final class Contido extends Prova {
        final KiContido controle;
        /**
         * Per-player sampler state kept across steps, created on first sight.
         */
        private final Map<UUID, KiContido.Passada> passadas = new HashMap<>();
        /**
         * Last position of each player, used to derive speed on the next step.
         */
        private final Map<UUID, Vec3> antes = new HashMap<>();
        /**
         * Players who sent a Ki pulse since their last sample; each entry is consumed by that
         * sample.
         */
        private final Set<UUID> soltaram = new HashSet<>();
        /**
         * Players whose latest sample counted as a leak; golpe refuses them a charged hit.
         */
        private final Set<UUID> vazando = new HashSet<>();
        private long proximoAnel;
        /**
         * Earliest time of the next credit attempt once the target is broken.
         */
        private long proximoCredito;

        Contido(KiContido.Regras r) {
            this.controle = new KiContido(r);
        }

        @Override
        String id() {
            return "ki_nao_vaza";
        }

        /** O setor da vez, em volta da alvo. */
        private Vec3 marca(RofSessoes.Sessao sessao, int etapa) {
            // Example: target 20 blocks from the anchor along one axis gives a unit direction on
            // that axis and afasta 20. Inside 10 blocks the session yaw is used instead: yaw 0
            // gives (0,0,1) and yaw 90 gives (-1,0,0), with the rules' distance as afasta.
            Vec3 centro = sessao.ancora;
            // O setor segue a direcao da alvo; com ela perto demais da ancora, vale o yaw da sessao.
            Vec3 meios = sessao.mobs.isEmpty() ? Vec3.f_82478_
                    : sessao.mobs.get(0).m_20182_().m_82546_(centro).m_82542_(1D, 0D, 1D);
            double afasta = meios.m_82553_();
            Vec3 volta;
            if (afasta < 10D) {
                double a = Math.toRadians(sessao.yaw);
                volta = new Vec3(-Math.sin(a), 0D, Math.cos(a));
                afasta = this.controle.r.distancia;
            } else {
                volta = meios.m_82490_(1D / afasta);
            }
            double[] ponto = KiContido.marca(this.controle.r, etapa);
            Vec3 onde = centro.m_82549_(volta.m_82490_(afasta * ponto[0]))
                    .m_82549_(new Vec3(-volta.f_82481_, 0D, volta.f_82479_).m_82490_(ponto[1]));
            // Snaps the sector to ground within 8 blocks of the anchor height.
            return new Vec3(onde.f_82479_, RofProvas.chao(sessao.nivel, onde.f_82479_, onde.f_82481_, centro.f_82480_, false, 8D), onde.f_82481_);
        }

        @Override
        void passo(RofSessoes.Sessao sessao, List<ServerPlayer> jogadores, long agora, long dt) {
            RofProvas.parar(sessao);
            // Once broken, the step only retries crediting once a second; the first attempt waits
            // for the delay set in golpe.
            if (this.controle.quebrou()) {
                if (agora >= this.proximoCredito) {
                    this.proximoCredito = agora + 1000L;
                    RofProvas.concluir(sessao, jogadores);
                }
                return;
            }
            boolean vazou = false;
            boolean noSetor = false;
            // No sector once every step is done; the trial then waits for the strike.
            Vec3 marca = this.controle.pronto() ? null : marca(sessao, this.controle.feitos());
            for (ServerPlayer jogador : jogadores) {
                Vec3 agoraPos = jogador.m_20182_();
                Vec3 antes = this.antes.put(jogador.m_20148_(), agoraPos);
                // Horizontal blocks per 50 ms. Example: 0.5 blocks in dt 50 gives 0.5, in dt 100
                // gives 0.25. Math.max avoids dividing by zero, and a first sample has speed 0.
                double vel = antes == null ? 0D : Math.sqrt(RofProvas.h2(agoraPos, antes)) * 50D / Math.max(1, dt);
                // Above 8 blocks per 50 ms, the move counts as a teleport.
                if (vel > 8D) {
                    // Salto grande demais: nao conta como passada.
                    vel = 0D;
                }
                boolean[] estado = estado(jogador);
                KiContido.Passada passada = this.passadas.computeIfAbsent(jogador.m_20148_(), k -> new KiContido.Passada());
                // Removing the pulse flag here makes each Ki pulse count in exactly one sample.
                boolean solta = passada.amostra(this.controle.r, dt, vel, estado[0], estado[1], estado[2], this.soltaram.remove(jogador.m_20148_()));
                if (solta) {
                    this.vazando.add(jogador.m_20148_());
                } else {
                    this.vazando.remove(jogador.m_20148_());
                }
                vazou |= solta;
                // One player in the sector circle, within 4 blocks vertically, is enough for the
                // whole group.
                if (marca != null && h2(agoraPos, marca) <= this.controle.r.raio * this.controle.r.raio
                        && Math.abs(agoraPos.f_82480_ - marca.f_82480_) <= 4D) {
                    noSetor = true;
                }
            }
            // The controller sees only group flags: whether anyone leaked and whether anyone
            // stands in the sector.
            KiContido.Evento evento = this.controle.tick(agora, dt, vazou, noSetor);
            this.reagir(sessao, jogadores, evento);
            if (evento != KiContido.Evento.NADA) {
                // Any event zeroes the ring timer, so the ring is redrawn in this same step with
                // the new place and color.
                this.proximoAnel = 0L;
            }
            if (agora >= this.proximoAnel && !jogadores.isEmpty()) {
                this.proximoAnel = agora + 1500L;
                // When ready, the ring sits on the target, or on the anchor if there is none;
                // otherwise on the current sector.
                Vec3 onde = this.controle.pronto() ? (sessao.mobs.isEmpty() ? sessao.ancora : sessao.mobs.get(0).m_20182_())
                        : marca(sessao, this.controle.feitos());
                RofProvas.anel("rof_passo#" + sessao.id, onde, this.controle.r.raio, 36,
                        this.controle.pronto() ? 0xFFD98A : (this.controle.abertos() ? 0x9FE8FF : 0x6BE38A), jogadores);
                for (ServerPlayer jogador : jogadores) {
                    sessao.nivel.m_8624_(jogador, ParticleTypes.f_123810_, true, onde.f_82479_, onde.f_82480_ + 0.6D, onde.f_82481_, 6, 0.4D, 0.6D, 0.4D, 0.01D);
                }
            }
            // An event forces the meter out at once.
            this.mandar(sessao, jogadores, agora, evento != KiContido.Evento.NADA);
        }

        private void reagir(RofSessoes.Sessao sessao, List<ServerPlayer> jogadores, KiContido.Evento evento) {
            switch (evento) {
                case PASSOU -> RofSessoes.som(sessao.nivel, sessao.ancora, RofProvas.SOM_PASSO, 0.7F, 1.2F);
                case PRONTO -> {
                    RofSessoes.som(sessao.nivel, sessao.ancora, RofProvas.SOM_PASSO, 1F, 1F);
                    RofSessoes.falar(sessao, jogadores, "pedra");
                }
                case VAZOU -> {
                    RofSessoes.som(sessao.nivel, sessao.ancora, RofProvas.SOM_ERRO, 0.9F, 1F);
                    // Odd leak counts use one line and even counts the other, so the first and
                    // third leaks say "vazou" and the second says "vazou_2".
                    RofSessoes.falar(sessao, jogadores, this.controle.vazamentos() % 2 == 1 ? "vazou" : "vazou_2");
                }
                case FECHARAM -> RofSessoes.som(sessao.nivel, sessao.ancora, RofProvas.SOM_ALERTA, 0.5F, 1.4F);
                case ABRIRAM -> RofSessoes.som(sessao.nivel, sessao.ancora, RofProvas.SOM_ALERTA, 0.7F, 0.9F);
                default -> {
                }
            }
        }

        /** Aura, carga de Ki e carga de acao do jogador. Sem status, tudo falso. */
        private static boolean[] estado(ServerPlayer jogador) {
            // Index 0 is the aura, 1 is Ki charging and 2 is action charging; Lua reads index 1 to
            // detect a player charging at the wrong moment.
            try {
                return StatsProvider.get(StatsCapability.INSTANCE, jogador).map(dados -> {
                    return new boolean[]{dados.getStatus().isAuraActive(), dados.getStatus().isChargingKi(), dados.getStatus().isActionCharging()};
                }).orElse(new boolean[3]);
            } catch (RuntimeException ignorado) {
                return new boolean[3];
            }
        }

        @Override
        void ki(UUID quem) {
            // Stored until the next passo samples this player.
            this.soltaram.add(quem);
        }

        @Override
        void golpe(RofSessoes.Sessao sessao, ServerPlayer jogador, boolean carregado, long agora) {
            if (this.controle.quebrou()) {
                return;
            }
            // A charged hit counts as charged only if the player's latest sample was not a leak.
            KiContido.Evento evento = this.controle.golpe(agora, carregado && !this.vazando.contains(jogador.m_20148_()));
            // Hits that do not break the target only play the reaction for the hitter.
            if (!this.controle.quebrou()) {
                this.reagir(sessao, List.of(jogador), evento);
                return;
            }
            Vec3 onde = sessao.mobs.isEmpty() ? jogador.m_20182_() : sessao.mobs.get(0).m_20182_();
            sessao.nivel.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_()), onde.f_82479_, onde.f_82480_ + 1.2D, onde.f_82481_, 60, 0.4D, 0.4D, 0.4D, 0.15D);
            RofSessoes.som(sessao.nivel, onde, RofProvas.SOM_PEDRA, 1.2F, 1F);
            RofSessoes.falar(sessao, List.of(jogador), "quebrou");
            // The first credit attempt waits 2.2 s after the break.
            this.proximoCredito = agora + 2200L;
        }

        @Override
        JsonObject medidor(long agora) {
            // The meter state is the strike request when ready, otherwise a request that depends
            // on the alert state; etapa is shown 1-based.
            JsonObject json = RofPacotes.med("ki_nao_vaza", this.controle.pronto() ? "pede_pedra" : (this.controle.abertos() ? "pede" : "pede_fechados"), "#9FE8FF");
            json.addProperty("etapa", this.controle.feitos() + 1);
            json.addProperty("etapas", this.controle.r.passos);
            json.addProperty("faltaMs", this.controle.faltaMs());
            json.addProperty("alerta", this.controle.abertos());
            if (this.controle.vazamentos() > 0) {
                // The shown error count is capped at 5 to match errosMax.
                json.addProperty("erros", Math.min(5, this.controle.vazamentos()));
                json.addProperty("errosMax", 5);
            }
            return json;
        }
    }

    /**
     * The target throws pieces at two points, index 0 and index 1, and players standing there must
     * guard in time; LuaPartida keeps a firmness for each point from 0 to 100, plus waves and
     * finish.
     */
    static final class Lua extends Prova {
        final LuaPartida controle;
        private final JsonObject casa;
        private final JsonObject whis;
        /**
         * Pieces in flight with their impact time; passo resolves each one once its time has come.
         */
        private final List<Pedaco> noAr = new ArrayList<>();
        private long proximoAnel;
        private long proximoCredito;
        /**
         * Running counter that gives each warning cue its own id across volleys.
         */
        private int voo;

        /**
         * alvo is the point index, onde the landing spot and impacto the landing time in ms.
         */
        private record Pedaco(int alvo, Vec3 onde, long impacto) {
        }

        Lua(LuaPartida.Regras r, JsonObject so) {
            this.controle = new LuaPartida(r);
            // Offsets for the two points, read from so.lua and resolved against the session on
            // each use.
            this.casa = RofLutas.obj(RofLutas.obj(so, "lua"), "casa");
            this.whis = RofLutas.obj(RofLutas.obj(so, "lua"), "whis");
        }

        @Override
        String id() {
            return "espirro";
        }

        private Vec3 ponto(RofSessoes.Sessao sessao, int alvo) {
            // Falls back to the anchor when the offset cannot be resolved, then snaps to ground
            // within 8 blocks.
            Vec3 onde = RofSessoes.relativo(sessao, alvo == 0 ? this.casa : this.whis);
            if (onde == null) {
                onde = sessao.ancora;
            }
            return new Vec3(onde.f_82479_, RofProvas.chao(sessao.nivel, onde.f_82479_, onde.f_82481_, sessao.ancora.f_82480_, false, 8D), onde.f_82481_);
        }

        @Override
        void passo(RofSessoes.Sessao sessao, List<ServerPlayer> jogadores, long agora, long dt) {
            RofProvas.parar(sessao);
            // Guards are read before impacts are resolved, because impacto checks guard timing
            // against each piece's landing time.
            RofSessoes.lerGuardas(jogadores, agora);
            boolean avisou = false;
            Iterator<Pedaco> itr = this.noAr.iterator();
            while (itr.hasNext()) {
                Pedaco pedaco = itr.next();
                // Pieces are resolved before the finish check, so pieces already thrown still land
                // after the trial ends.
                if (agora < pedaco.impacto()) {
                    continue;
                }
                itr.remove();
                this.impacto(sessao, jogadores, pedaco, agora);
                avisou = true;
            }
            if (this.controle.acabou()) {
                if (agora >= this.proximoCredito) {
                    this.proximoCredito = agora + 1000L;
                    RofProvas.concluir(sessao, jogadores);
                }
                return;
            }
            if (!jogadores.isEmpty() && !sessao.mobs.isEmpty()) {
                // The controller is ticked only with players and a target present, and returns the
                // point indices to throw at.
                List<Integer> disparos = this.controle.tick(agora, sessao.rnd);
                if (!disparos.isEmpty()) {
                    Vec3 peito = sessao.mobs.get(0).m_20182_();
                    RofSessoes.som(sessao.nivel, peito, RofProvas.SOM_ESPIRRO, 1F, 1.5F);
                    sessao.nivel.m_8767_(ParticleTypes.f_123796_, peito.f_82479_, peito.f_82480_ + 1.6D, peito.f_82481_, 24, 0.3D, 0.2D, 0.3D, 0.12D);
                    RofSessoes.falar(sessao, jogadores, "espirro");
                    int i = 0;
                    for (int alvo : disparos) {
                        Vec3 base = this.ponto(sessao, alvo);
                        double angulo = sessao.rnd.nextDouble() * Math.PI * 2D;
                        // Each landing spot lies at a random angle up to 4.5 blocks from its
                        // point, at the point's height.
                        double longe = sessao.rnd.nextDouble() * 4.5D;
                        Vec3 onde = new Vec3(base.f_82479_ + Math.cos(angulo) * longe, base.f_82480_, base.f_82481_ + Math.sin(angulo) * longe);
                        // Cada pedaco cai 14 ticks depois do anterior.
                        int s = this.controle.r.avisoTicks + i * 14;
                        // The cue starts at a fixed offset above the landing spot and runs for s
                        // ticks, matching the stored landing time.
                        DsRede.paraJogadores(new DsCueS2C(Deixas.aviso("rof_lua#" + sessao.id + "_" + this.voo, null, onde.m_82520_(9D, 34D, 7D),
                                onde, this.controle.r.raio, s, 0xD8D2C0, "circulo", this.controle.r.raio, 6, "", "bola", true)), jogadores);
                        this.noAr.add(new Pedaco(alvo, onde, agora + s * 50L));
                        this.voo++;
                        i++;
                    }
                    avisou = true;
                }
            }
            // Rings are sent every 2 s, and each one switches color when its point's firmness is
            // at or below the danger level.
            if (agora >= this.proximoAnel && !jogadores.isEmpty()) {
                this.proximoAnel = agora + 2000L;
                RofProvas.anel("rof_lua_casa#" + sessao.id, this.ponto(sessao, 0), 6D, 44,
                        this.controle.firmeza(0) <= this.controle.r.perigo ? 0xFF5A5A : 0xE8C36A, jogadores);
                RofProvas.anel("rof_lua_whis#" + sessao.id, this.ponto(sessao, 1), 4D, 44,
                        this.controle.firmeza(1) <= this.controle.r.perigo ? 0xFF5A5A : 0x9FE8FF, jogadores);
            }
            this.mandar(sessao, jogadores, agora, avisou);
        }

        private void impacto(RofSessoes.Sessao sessao, List<ServerPlayer> jogadores, Pedaco pedaco, long agora) {
            boolean acertou = false;
            boolean segurou = false;
            boolean carregandoErrado = false;
            List<ServerPlayer> atingidos = new ArrayList<>();
            // Players within the radius horizontally and 12 blocks vertically are hit. A guard in
            // the window counts as holding; failing that, Ki charging counts as wrong charging.
            for (ServerPlayer jogador : jogadores) {
                if (RofProvas.h2(jogador.m_20182_(), pedaco.onde()) > this.controle.r.raio * this.controle.r.raio
                        || Math.abs(jogador.m_20186_() - pedaco.onde().f_82480_) > 12D) {
                    continue;
                }
                acertou = true;
                atingidos.add(jogador);
                if (RofSessoes.guardaNaHora(jogador, pedaco.impacto(), this.controle.r.janelaMs)) {
                    segurou = true;
                } else if (Contido.estado(jogador)[1]) {
                    carregandoErrado = true;
                }
            }
            // The three flags become one result, and the controller applies it to the piece's
            // point, possibly returning an alert or a rewind.
            LuaPartida.Resultado res = LuaPartida.resultado(acertou, segurou, carregandoErrado);
            LuaPartida.Evento evento = this.controle.pedaco(pedaco.alvo(), res, agora);
            DsRede.paraJogadores(new DsCueS2C(Deixas.golpe("rof_lua_fim#" + sessao.id, null, pedaco.onde(), pedaco.onde(), this.controle.r.raio,
                    8, res == LuaPartida.Resultado.CAIU ? 0xFF5A5A : 0xD8D2C0, true)), jogadores);
            sessao.nivel.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50259_.m_49966_()), pedaco.onde().f_82479_, pedaco.onde().f_82480_ + 0.6D,
                    pedaco.onde().f_82481_, 40, 0.9D, 0.5D, 0.9D, 0.1D);
            switch (res) {
                case REBATIDO -> {
                    RofSessoes.som(sessao.nivel, pedaco.onde(), RofProvas.SOM_PARRY, 1F, 1F);
                    for (ServerPlayer jogador : atingidos) {
                        DsRede.paraJogador(new DsCueS2C(Deixas.esquiva(true, jogador)), jogador);
                    }
                }
                case DESTRUIDO -> RofSessoes.som(sessao.nivel, pedaco.onde(), RofProvas.SOM_PEDRA, 1F, 1.2F);
                case SEGURADO -> {
                    RofSessoes.som(sessao.nivel, pedaco.onde(), RofProvas.SOM_PEDRA, 1F, 1F);
                    for (ServerPlayer jogador : atingidos) {
                        // On a held piece, every player hit takes the rules' body damage.
                        RofSessoes.ferir(sessao, jogador, this.controle.r.danoCorpo);
                    }
                }
                case CAIU -> RofSessoes.som(sessao.nivel, pedaco.onde(), RofProvas.SOM_PEDRA, 1.4F, 0.8F);
                default -> {
                }
            }
            if (evento == LuaPartida.Evento.ALERTA) {
                RofSessoes.som(sessao.nivel, pedaco.onde(), RofProvas.SOM_ALERTA, 1F, 1F);
                RofSessoes.falar(sessao, jogadores, pedaco.alvo() == 0 ? "alerta_casa" : "alerta_whis");
            } else if (evento == LuaPartida.Evento.REBOBINOU) {
                RofSessoes.som(sessao.nivel, pedaco.onde(), RofProvas.SOM_REBOBINAR, 1F, 1F);
                RofSessoes.falar(sessao, jogadores, "rebobina");
            }
        }

        @Override
        JsonObject medidor(long agora) {
            // Firmness is shown as a fraction; the alert fires when the weaker point is at or
            // below the danger level.
            JsonObject json = RofPacotes.med("espirro", "pede", "#E8C36A");
            json.addProperty("etapa", this.controle.onda());
            json.addProperty("etapas", this.controle.ondas());
            JsonArray lados = new JsonArray();
            lados.add(RofPacotes.ladoDoMedidor("casa", "rof.lutas.medidor.espirro.casa", this.controle.firmeza(0) / 100D, true, ""));
            lados.add(RofPacotes.ladoDoMedidor("whis", "rof.lutas.npc.whis", this.controle.firmeza(1) / 100D, true, "npc:whis"));
            json.add("lados", lados);
            json.addProperty("alerta", Math.min(this.controle.firmeza(0), this.controle.firmeza(1)) <= this.controle.r.perigo);
            return json;
        }
    }

    /**
     * A chain of points that players must occupy while mobs press them; CorridaDaEsfera runs the
     * race between the two sides' shares and the damage scale.
     */
    static final class Corrida extends Prova {
        final CorridaDaEsfera controle;
        /**
         * Null until the first passo places the first point.
         */
        private Vec3 ponto;
        /**
         * Starts at -1, so the first proximo uses index 0 and the marked name "corrida.1".
         */
        private int indice = -1;
        /**
         * Ids of mobs seen before; any id no longer in the session list is counted once as a kill,
         * whatever made it leave.
         */
        private final Set<UUID> vistos = new HashSet<>();
        private long proximoAnel;

        Corrida(CorridaDaEsfera.Regras r) {
            this.controle = new CorridaDaEsfera(r);
        }

        @Override
        String id() {
            return "ultima_esfera";
        }

        private void proximo(RofSessoes.Sessao sessao) {
            this.indice++;
            // Marked points use 1-based names; a marked point replaces the generated one.
            Vec3 marca = RofSessoes.marcado(sessao, "corrida." + (this.indice + 1));
            if (marca != null) {
                this.ponto = marca;
                return;
            }
            // Sem ponto marcado: o proximo sai do atual, no rumo e distancia das regras.
            Vec3 meu = this.ponto == null ? sessao.ancora : this.ponto;
            // sorteio[0] is degrees added to the session yaw, sorteio[1] the distance.
            double[] sorteio = CorridaDaEsfera.ponto(this.controle.r, this.indice);
            Vec3 novo = passo(meu, sessao.yaw + sorteio[0], sorteio[1]);
            // 1600 is 40 squared.
            if (RofProvas.h2(novo, sessao.ancora) > 1600D) {
                // Mais de 40 blocos da ancora: vira na direcao dela.
                double voltar = Math.toDegrees(Math.atan2(-(sessao.ancora.f_82479_ - meu.f_82479_), sessao.ancora.f_82481_ - meu.f_82481_));
                novo = passo(meu, (float) voltar, sorteio[1]);
            }
            // Uses the water-floor heightmap with a 40-block tolerance, so generated points land
            // on the ground or the sea bed.
            this.ponto = new Vec3(novo.f_82479_, RofProvas.chao(sessao.nivel, novo.f_82479_, novo.f_82481_, sessao.ancora.f_82480_, true, 40D), novo.f_82481_);
        }

        private static Vec3 passo(Vec3 meu, double graus, double distancia) {
            double a = Math.toRadians(graus);
            return meu.m_82520_(-Math.sin(a) * distancia, 0D, Math.cos(a) * distancia);
        }

        @Override
        void passo(RofSessoes.Sessao sessao, List<ServerPlayer> jogadores, long agora, long dt) {
            // Placed lazily, because the first point needs the session.
            if (this.ponto == null) {
                this.proximo(sessao);
            }
            Set<UUID> agoraSet = new HashSet<>();
            for (LivingEntity mob : sessao.mobs) {
                agoraSet.add(mob.m_20148_());
            }
            // Kills are counted before the new ids are added, so a mob is counted only after it
            // has been seen once.
            Iterator<UUID> removidos = this.vistos.iterator();
            while (removidos.hasNext()) {
                if (!agoraSet.contains(removidos.next())) {
                    removidos.remove();
                    this.controle.abate();
                }
            }
            this.vistos.addAll(agoraSet);
            boolean naEsfera = false;
            for (ServerPlayer jogador : jogadores) {
                // The zone is a cylinder: the rules' radius horizontally and alturaLivre
                // vertically.
                if (RofProvas.h2(jogador.m_20182_(), this.ponto) <= this.controle.r.raio * this.controle.r.raio
                        && Math.abs(jogador.m_20186_() - this.ponto.f_82480_) <= this.controle.r.alturaLivre) {
                    naEsfera = true;
                }
            }
            CorridaDaEsfera.Evento evento = this.controle.tick(dt, sessao.mobs.size(), naEsfera);
            switch (evento) {
                case PASSOU -> {
                    RofSessoes.som(sessao.nivel, this.ponto, RofProvas.SOM_PASSO, 0.8F, 1.1F);
                    this.proximo(sessao);
                    this.proximoAnel = 0L;
                    // Integer division: with 7 points, the half line plays after 3.
                    if (this.controle.feitos() == this.controle.r.pontos / 2) {
                        RofSessoes.falar(sessao, jogadores, "metade");
                    }
                }
                case ELES_PERTO -> {
                    RofSessoes.som(sessao.nivel, sessao.ancora, RofProvas.SOM_ALERTA, 1F, 1F);
                    RofSessoes.falar(sessao, jogadores, "eles_perto");
                }
                case NOS -> {
                    RofSessoes.som(sessao.nivel, this.ponto, RofProvas.SOM_PASSO, 1.2F, 0.9F);
                    RofSessoes.falar(sessao, jogadores, "nos");
                }
                case ELES -> {
                    RofSessoes.som(sessao.nivel, sessao.ancora, RofProvas.SOM_ERRO, 1F, 1F);
                    RofSessoes.falar(sessao, jogadores, "eles");
                }
                default -> {
                }
            }
            // Rings stop once the race is over.
            if (!this.controle.acabou() && agora >= this.proximoAnel && !jogadores.isEmpty()) {
                this.proximoAnel = agora + 1500L;
                RofProvas.anel("rof_corrida#" + sessao.id, this.ponto, this.controle.r.raio, 36, 0xFFB03A, jogadores);
                for (ServerPlayer jogador : jogadores) {
                    sessao.nivel.m_8624_(jogador, ParticleTypes.f_123810_, true, this.ponto.f_82479_, this.ponto.f_82480_ + 2D, this.ponto.f_82481_, 14, 0.3D, 2.2D, 0.3D, 0.01D);
                }
            }
            this.mandar(sessao, jogadores, agora, evento != CorridaDaEsfera.Evento.NADA);
        }

        @Override
        double causado() {
            return this.controle.causado();
        }

        @Override
        JsonObject medidor(long agora) {
            JsonObject json = RofPacotes.med("ultima_esfera", this.controle.acabou() ? "pede_fim" : "pede", "#FFB03A");
            json.addProperty("etapa", this.controle.feitos() + 1);
            json.addProperty("etapas", this.controle.r.pontos);
            JsonArray lados = new JsonArray();
            // Each side is highlighted when ahead, and "nos" also on a tie; the alert fires when
            // "eles" reaches 0.70 before the end.
            lados.add(RofPacotes.ladoDoMedidor("nos", "rof.lutas.medidor.ultima_esfera.nos", this.controle.nos(), this.controle.nos() >= this.controle.eles(), ""));
            lados.add(RofPacotes.ladoDoMedidor("eles", "rof.lutas.npc.sorbet", this.controle.eles(), this.controle.eles() > this.controle.nos(), "npc:sorbet"));
            json.add("lados", lados);
            json.addProperty("alerta", !this.controle.acabou() && this.controle.eles() >= 0.70D);
            return json;
        }
    }

    /**
     * A cart advances on a straight line ahead of the session toward a ship while players stay
     * near it and soldiers try to reach it; EscoltaDoRecado tracks path fraction, courage and the
     * call.
     */
    static final class Escolta extends Prova {
        final EscoltaDoRecado controle;
        private final Set<UUID> vistos = new HashSet<>();
        /**
         * Mobs that left the session list, counted the same way as in Corrida; recebido uses it.
         */
        private int abates;
        private long proximoAnel;
        private long proximoGrupo;

        Escolta(EscoltaDoRecado.Regras r) {
            this.controle = new EscoltaDoRecado(r);
        }

        @Override
        String id() {
            return "recado";
        }

        /**
         * Offset object for RofSessoes.relativo, with only a forward distance.
         */
        private static JsonObject frente(double metros) {
            JsonObject json = new JsonObject();
            json.addProperty("frente", metros);
            return json;
        }

        /** Um ponto do percurso: zero e a partida, um e a nave. */
        private Vec3 em(RofSessoes.Sessao sessao, double fracao) {
            // Example: distancia 60 and fraction 0.5 place the point 32 blocks ahead; fraction 0
            // puts it 2 blocks ahead.
            Vec3 onde = RofSessoes.relativo(sessao, frente(2D + this.controle.r.distancia * fracao));
            return new Vec3(onde.f_82479_, RofProvas.chao(sessao.nivel, onde.f_82479_, onde.f_82481_, sessao.ancora.f_82480_, false, 8D), onde.f_82481_);
        }

        @Override
        void passo(RofSessoes.Sessao sessao, List<ServerPlayer> jogadores, long agora, long dt) {
            Set<UUID> agoraSet = new HashSet<>();
            for (LivingEntity mob : sessao.mobs) {
                agoraSet.add(mob.m_20148_());
            }
            Iterator<UUID> removidos = this.vistos.iterator();
            while (removidos.hasNext()) {
                if (!agoraSet.contains(removidos.next())) {
                    removidos.remove();
                    this.abates++;
                }
            }
            this.vistos.addAll(agoraSet);
            Vec3 carroca = this.em(sessao, this.controle.caminho());
            int peloMenos = 0;
            int grudados = 0;
            for (ServerPlayer jogador : jogadores) {
                // Players are tested horizontally only, while soldiers also need to be within 8
                // blocks vertically.
                if (RofProvas.h2(jogador.m_20182_(), carroca) <= this.controle.r.raioJogador * this.controle.r.raioJogador) {
                    peloMenos++;
                }
            }
            for (LivingEntity mob : sessao.mobs) {
                if (RofProvas.h2(mob.m_20182_(), carroca) <= this.controle.r.raioSoldado * this.controle.r.raioSoldado
                        && Math.abs(mob.m_20186_() - carroca.f_82480_) <= 8D) {
                    grudados++;
                }
            }
            // The controller gets dt, how many players escort the cart and how many soldiers touch
            // it.
            EscoltaDoRecado.Evento evento = this.controle.tick(dt, peloMenos, grudados);
            switch (evento) {
                case METADE -> RofSessoes.falar(sessao, jogadores, "metade");
                case CHEGOU -> {
                    RofSessoes.som(sessao.nivel, carroca, RofProvas.SOM_PASSO, 1F, 1F);
                    RofSessoes.falar(sessao, jogadores, "chegou");
                }
                case ALERTA -> {
                    RofSessoes.som(sessao.nivel, carroca, RofProvas.SOM_ALERTA, 1F, 1F);
                    RofSessoes.falar(sessao, jogadores, "alerta");
                }
                case SUSTO -> {
                    RofSessoes.som(sessao.nivel, carroca, RofProvas.SOM_ERRO, 1F, 1F);
                    RofSessoes.falar(sessao, jogadores, "susto");
                }
                case CHAMOU -> {
                    RofSessoes.som(sessao.nivel, carroca, RofProvas.SOM_PASSO, 1.2F, 0.9F);
                    RofSessoes.falar(sessao, jogadores, "chamou");
                }
                default -> {
                }
            }
            if (agora >= this.proximoAnel && !jogadores.isEmpty()) {
                this.proximoAnel = agora + 1000L;
                RofProvas.anel("rof_escolta#" + sessao.id, carroca, this.controle.r.raioJogador, 26,
                        grudados > 0 ? 0xFF5A5A : (this.controle.andando() ? 0x6BE38A : 0xE8C36A), jogadores);
                // The ship ring is shown only until arrival.
                if (!this.controle.chegou()) {
                    RofProvas.anel("rof_nave#" + sessao.id, this.em(sessao, 1D), 3D, 26, 0x9FD8FF, jogadores);
                }
            }
            if (agora >= this.proximoGrupo && !jogadores.isEmpty()) {
                this.proximoGrupo = agora + 1000L;
                // The group is moved each second in mode 1 around the cart's current spot.
                this.grupo(sessao, jogadores, carroca, 1);
            }
            this.mandar(sessao, jogadores, agora, evento != EscoltaDoRecado.Evento.NADA);
        }

        private static final String[] QUEM = {"dragonminez:saga_bulma", "dragonminez:saga_goten", "dragonminez:saga_kid_trunks"};

        /** Move os dubles do grupo em volta do ponto, com a nave como destino. */
        private void grupo(RofSessoes.Sessao sessao, List<ServerPlayer> jogadores, Vec3 carroca, int modo) {
            // Aiming at fraction 1.2 sends the group past the ship.
            Vec3 nave = this.em(sessao, 1.2D);
            for (int j = 0; j < QUEM.length; j++) {
                // The three members stand 120° apart on a 1.3-block circle around the point; each
                // one's id, sessao.id × 31 + 40 + j, differs by member within a session.
                double g = j * Math.PI * 2D / QUEM.length;
                RofPacotes.Pacote pacote = RofPacotes.dublesMover(sessao.id, carroca.f_82479_ + Math.cos(g) * 1.3D,
                        carroca.f_82480_, carroca.f_82481_ + Math.sin(g) * 1.3D, modo,
                        QUEM[j], sessao.id * 31L + 40L + j, 40 + j, new double[]{nave.f_82479_, nave.f_82481_});
                for (ServerPlayer jogador : jogadores) {
                    RofSessoes.enviar(jogador, pacote);
                }
            }
        }

        @Override
        BigDecimal recebido(RofSessoes.Sessao sessao, LivingEntity alvo, BigDecimal valor) {
            // Nos primeiros cinco minutos, com a chamada pendente, so a alvo viva e as mortes
            // quase no ultimo marco, a alvo nao cai abaixo de 10% da vida maxima.
            int ultimo = sessao.def.marcos.isEmpty() ? 0 : sessao.def.marcos.get(sessao.def.marcos.size() - 1).mortes();
            // Example: last milestone at 10 deaths gives a floor when abates reaches 9, while one
            // mob remains, the call is pending and at most 300000 ms have passed since the start.
            if (!this.controle.chamou() && sessao.mobs.size() == 1 && this.abates >= ultimo - 1
                    && sessao.ultimo - sessao.inicio <= 300_000L) {
                return RofProvas.segura(alvo, valor, 0.10D);
            }
            return valor;
        }

        @Override
        void fim(RofSessoes.Sessao sessao, List<ServerPlayer> jogadores) {
            super.fim(sessao, jogadores);
            // Ao fim, o grupo recebe o modo 0.
            this.grupo(sessao, jogadores, this.em(sessao, this.controle.caminho()), 0);
        }

        @Override
        JsonObject medidor(long agora) {
            // State precedence: call done, then arrival, then the default request.
            JsonObject json = RofPacotes.med("recado", this.controle.chamou() ? "pede_fim" : (this.controle.chegou() ? "pede_chamada" : "pede"), "#6BE38A");
            json.addProperty("valor", Math.round(this.controle.coragem()));
            json.addProperty("max", 100);
            json.addProperty("bom", "cheio");
            // Danger level shown as a fraction of the 100-point courage scale.
            json.addProperty("limite", this.controle.r.perigo / 100D);
            JsonArray lados = new JsonArray();
            lados.add(RofPacotes.ladoDoMedidor("caminho", "rof.lutas.medidor.recado.caminho", this.controle.caminho(), !this.controle.chegou(), ""));
            lados.add(RofPacotes.ladoDoMedidor("chamada", "rof.lutas.medidor.recado.chamada", this.controle.chamada(), this.controle.chegou(), "npc:bulma"));
            json.add("lados", lados);
            json.addProperty("alerta", this.controle.perigo());
            return json;
        }
    }

    /** Limita o dano para a vida nao cair abaixo da fracao dada da vida maxima. */
    static BigDecimal segura(LivingEntity alvo, BigDecimal valor, double fracao) {
        try {
            // Uses exact health when the service manages the entity, otherwise the entity's own
            // float values.
            BigDecimal maximo = ChampionsExactHealthService.isManaged(alvo)
                    ? ChampionsExactHealthService.maximum(alvo) : BigDecimal.valueOf(alvo.m_21233_());
            BigDecimal vida = ChampionsExactHealthService.isManaged(alvo)
                    ? ChampionsExactHealthService.current(alvo) : BigDecimal.valueOf(alvo.m_21223_());
            // Example: max 1000, current 150, fraction 0.10 leaves room 50, so the damage becomes
            // min(valor, 50); at 90 the room is clamped to 0. Any exception passes the damage
            // through unchanged.
            return valor.min(vida.subtract(maximo.multiply(BigDecimal.valueOf(fracao))).max(BigDecimal.ZERO));
        } catch (RuntimeException ignorado) {
            return valor;
        }
    }
}
