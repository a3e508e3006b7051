package com.dragonminez.champions.corposdivinos.cliente;

import com.dragonminez.champions.bossfight.client.BossCena;
import com.dragonminez.champions.corposdivinos.CorpoDivinoEntity;
import com.dragonminez.champions.corposdivinos.logica.MapaClipes;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.champions.desafios.visual.fx.DsParticulas;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.client.animation.AnimationCache;

import java.util.Objects;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * Decide que animacao um corpo divino toca, a partir do clipe de luta ativo, do sono, do arrasto
 * no chao e do estado de combate (soco, esquiva, dano, combo), e a entrega ao GeckoLib pelo
 * AnimationState.
 *
 * Ponto unico: {@link #estado}.
 */
public final class CorpoDivinoAnimCliente {

    /**
     * Both values are passed unchanged to DsParticulas.soltar for every dust particle from poeira.
     */
    private static final int DONO_POEIRA = -2833;
    private static final int TETO_POEIRA = 160;

    /**
     * Per-entity client state kept in ent.estadoCliente across frames. The counters turn a
     * condition that lasts many frames into one new key per onset, so a clip restarts only once
     * per onset.
     */
    private static final class Estado {
        Object ultima;
        /**
         * socoSeq and esqSeq advance once per rising edge of attack or evade. danoSeq advances
         * when f_20916_ rises. Each feeds a key, so a new hit restarts its clip.
         */
        int socoSeq, danoSeq, esqSeq;
        int hurtAntes;
        boolean socando, esquivando;

        /** Ultimo valor visto de dormindo(), para notar a virada (deitar/levantar). */
        Boolean dormia;
        /** Tique da ultima leitura da postura. */
        int vistoTick;

        /** Gesto disparado no controlador "gesto" e ate quando ele toca. */
        String gesto;
        /**
         * Wall-clock milliseconds from System.currentTimeMillis, not ticks.
         */
        long gestoAteMs;

        /**
         * Virada do sono que chegou com um clipe vivo tocando: o gesto rapido de deitar/levantar
         * no chao toca quando o clipe acabar.
         */
        boolean deitaDepois, levantaDepois;

        /** Animacao de sono no chao que substitui a pedida, ou null. */
        String noChao;

        /** Velocidade media do deslocamento no chao (media movel por tique). */
        double arrVel;
        /** Velocidade de reproducao do clipe de arrasto no ciclo atual. */
        float arrVelocidade = 1.0f;
        /** Ultimo clipe de carga visto, e se ele pode tocar. */
        Object cargaVista;
        boolean cargaToca;

        /** Tique da ultima leitura da posicao para o arrasto. */
        int arrTique = Integer.MIN_VALUE;
        /** Ciclo do clipe de arrasto atual (muda a chave e reinicia o clipe). */
        int arrCiclo;
        double arrX, arrY, arrZ;
        /** Direcao do deslocamento em relacao ao corpo, em graus. */
        double arrRel;
        /** O clipe do arrasto que esta tocando agora, ou null. */
        String arrasto;
        long arrCicloAteMs;
    }

    private CorpoDivinoAnimCliente() {}

    public static PlayState estado(CorpoDivinoEntity ent, AnimationState<CorpoDivinoEntity> state) {
        // Anything other than an Estado in estadoCliente is replaced by fresh state.
        Estado st = ent.estadoCliente instanceof Estado s ? s : new Estado();
        ent.estadoCliente = st;
        boolean whis = ent.whis();

        String estado = null;
        Object chave = null;
        boolean segurando = false;
        RawAnimation anim = null; // animacao pronta do clipe vivo, quando ele existe no corpo
        FightAnimator.Clip live = null;

        // A failed lookup counts as having no live clip.
        try { live = FightAnimator.clipFor(ent); } catch (RuntimeException | LinkageError ignored) {}

        // Clipes so de sono: a escolha de tocar ou nao e feita uma vez por clipe, nao a cada quadro.
        if (!whis && live != null && MapaClipes.soDormindo(live.name())) {
            // The decision is taken once per new clip (by Clip.equals). A change in alvoColado
            // halfway through therefore neither cuts nor starts it.
            if (!live.equals(st.cargaVista)) {
                st.cargaVista = live;
                st.cargaToca = MapaClipes.tocaPedido(live.name(), ent.dormindo()) && !alvoColado(ent);
            }
            if (!st.cargaToca) live = null;
        } else {
            st.cargaVista = null;
        }

        if (live != null && live.name() != null) {
            if (MapaClipes.existe(whis, live.name())) {
                estado = live.name();
                chave = live;
                anim = live.animation();
                if (!whis) {
                    String sono = MapaClipes.sono(estado);
                    if (!sono.equals(estado) && MapaClipes.existe(false, sono)) {
                        anim = trocaClipe(anim, sono);
                        estado = sono;
                    }
                }
            } else {
                // Clipe que o corpo nao tem: toca a reacao equivalente, se houver.
                String reacao = MapaClipes.reacao(whis, live.name(), ent.aceitaReacoes());
                if (reacao != null) {
                    estado = reacao;
                    // The identity hash puts each clip instance in the key. A new instance of the
                    // same clip restarts the reaction, while the same instance keeps it running.
                    chave = reacao + "@" + System.identityHashCode(live);
                    // Only knockdown holds its last frame; other reactions play once.
                    segurando = "knockdown".equals(reacao);
                }
            }
        }

        if (!whis) {
            // Posture, gesture and drag apply only to non-Whis bodies. Drag may pick a clip only
            // when no clip or reaction chose a state.
            trocaDePostura(ent, st, live != null && live.name() != null);
            gestoDormindo(ent);
            passoDoArrasto(ent, st, estado == null);
        }

        if (ent.f_20913_ <= 0) st.socando = false;
        if (!ent.isEvading() && !ent.isZanzoken()) st.esquivando = false;
        // A falling or unchanged f_20916_ keeps the same damage key, so the hit clip is not
        // restarted.
        if (ent.f_20916_ > st.hurtAntes) st.danoSeq++;
        st.hurtAntes = ent.f_20916_;

        boolean arrastando = false;

        // Priority: live clip or reaction, then drag, combo, attack, evade, damage.
        if (estado == null) {
            estado = st.arrasto;
            if (estado != null) { chave = "arrasto" + st.arrCiclo; arrastando = true; }
        }

        if (estado == null) {
            if (ent.isComboing()) {
                estado = MapaClipes.combo(whis, ent.getComboId());
                chave = "combo" + ent.getComboId();
            } else if (ent.f_20913_ > 0) {
                if (!st.socando) { st.socando = true; st.socoSeq++; }
                estado = MapaClipes.soco(whis, st.socoSeq);
                chave = "soco" + st.socoSeq;
            } else if (ent.isEvading() || ent.isZanzoken()) {
                if (!st.esquivando) { st.esquivando = true; st.esqSeq++; }
                estado = MapaClipes.esquiva(whis, st.esqSeq);
                chave = "esq" + st.esqSeq;
            } else if (ent.f_20916_ > 0) {
                estado = whis ? "hit_light" : "hit";
                chave = "dano" + st.danoSeq;
            }
        }
        // Clearing ultima forces a reset on the next onset, even if it produces the same key.
        if (estado == null) {
            st.ultima = null;
            st.noChao = null;
            return PlayState.STOP;
        }

        // The controller resets only when the key changes, so an unchanged key keeps the animation
        // running. noChao is recomputed only here, with the previous value passed in.
        if (!Objects.equals(chave, st.ultima)) {
            state.getController().forceAnimationReset();
            st.ultima = chave;
            st.noChao = whis ? null : dormindoNoChao(ent, estado, st.noChao);
        }

        // Dormindo no chao, a versao deitada substitui o clipe pedido.
        if (st.noChao != null) {
            if (anim != null) anim = trocaClipe(anim, st.noChao);
            estado = st.noChao;
        }

        // Drag uses its per-cycle speed. A live clip's own speed counts only above 0.01, so zero
        // does not freeze it. Everything else plays at 1.
        state.getController().setAnimationSpeed(
            arrastando ? st.arrVelocidade
                : anim != null && live != null && live.speed() > 0.01f ? live.speed()
                : 1.0);

        if (anim != null) return state.setAndContinue(anim);
        // Drag loops. Its key changes every cycle, which restarts it.
        if (arrastando) return state.setAndContinue(RawAnimation.begin().thenLoop(estado));
        return state.setAndContinue(
            segurando ? RawAnimation.begin().thenPlayAndHold(estado) : RawAnimation.begin().thenPlay(estado));
    }

    /**
     * Le o deslocamento no chao uma vez por tique e escolhe o clipe de arrasto. Saltos grandes
     * (teleporte) nao contam como arrasto; deitado, soltam poeira pelo caminho.
     */
    private static void passoDoArrasto(CorpoDivinoEntity ent, Estado st, boolean livre) {
        // Runs at most once per tick, although it is called every frame.
        if (ent.f_19797_ == st.arrTique) return;
        // After a gap of more than 3 ticks, the position is only re-based and no step is measured.
        boolean perdeuTiques = st.arrTique == Integer.MIN_VALUE || ent.f_19797_ - st.arrTique > 3;
        double x = ent.m_20185_(), y = ent.m_20186_(), z = ent.m_20189_();
        double dx = x - st.arrX, dz = z - st.arrZ;
        double passo = perdeuTiques ? 0.0 : Math.sqrt(dx * dx + dz * dz);
        if (!perdeuTiques) {
            boolean deitado = "sono_reves".equals(st.noChao) || "sono_palma".equals(st.noChao)
                || MapaClipes.soDormindo(st.noChao);
            // Reads as (step over 1 while asleep) or (lying and step over 0.3). Such movement
            // leaves dust instead of driving the drag clip.
            if (passo > 1.0 && ent.dormindo() || deitado && passo > 0.3) {
                if (MapaClipes.sonoNoChao()) poeira(ent, st.arrX, st.arrY, st.arrZ, x, y, z);
                passo = 0.0;
            } else if (passo > 1.0) {
                // More than 1 block in one tick is taken as a jump, not drag.
                passo = 0.0;
            }
            // Equal-weight average, e.g. arrVel 0.2 and passo 0.1 give 0.15.
            st.arrVel = 0.5 * st.arrVel + 0.5 * passo;
            // Updated only while moving, so a still body keeps its last direction. E.g. dx 0, dz 1
            // gives atan2 90°, minus 90 is 0°, minus the body yaw f_20883_.
            if (passo > 0.0001) st.arrRel = Math.toDegrees(Math.atan2(dz, dx)) - 90.0 - ent.f_20883_;
        }
        st.arrTique = ent.f_19797_;
        st.arrX = x;
        st.arrY = y;
        st.arrZ = z;
        String clipe = livre ? MapaClipes.arrasto(ent.dormindo(), passo, st.arrRel) : null;
        long agora = System.currentTimeMillis();
        if (st.arrasto == null) {
            if (clipe != null) {
                st.arrasto = clipe;
                // A new drag clip starts from the current step, not from the older average.
                st.arrVel = passo;
                novoCiclo(st, agora);
            }
            return;
        }
        // The drag continues only while free, asleep, with floor sleep enabled and a step of at
        // least 0.012. Otherwise it stops at once.
        if (livre && ent.dormindo() && MapaClipes.sonoNoChao() && !(passo < 0.012)) {
            // O ciclo em curso termina antes de trocar de clipe ou velocidade.
            if (agora >= st.arrCicloAteMs) {
                if (clipe != null) st.arrasto = clipe;
                novoCiclo(st, agora);
            }
            return;
        }
        st.arrasto = null;
    }

    /** Ha um jogador colado a frente do corpo (menos de 2,4 blocos, quase na direcao do olhar)? */
    private static boolean alvoColado(CorpoDivinoEntity ent) {
        try {
            // Yaw 0 gives the facing vector (0, 1).
            double rad = Math.toRadians(ent.f_20883_);
            double vx = -Math.sin(rad), vz = Math.cos(rad);
            for (Player p : ent.m_9236_().m_6907_()) {
                double dx = p.m_20185_() - ent.m_20185_(), dz = p.m_20189_() - ent.m_20189_();
                double d = Math.sqrt(dx * dx + dz * dz);
                // A cosine over 0.8 means within about 36.9° of the facing vector. d > 0.001 keeps
                // the division away from zero.
                if (d > 0.001 && d < 2.4 && (dx * vx + dz * vz) / d > 0.8) return true;
            }
        } catch (RuntimeException | LinkageError ignored) {}
        return false;
    }

    private static void novoCiclo(Estado st, long agora) {
        st.arrCiclo++;
        st.arrVelocidade = (float)MapaClipes.velocidadeArrasto(st.arrVel);
        // The cycle lasts clip length / speed, e.g. 2 s at speed 1.25 ends after 1600 ms.
        st.arrCicloAteMs = agora + Math.round(
            MapaClipes.duracao(false, "sono_arrasta") * 1000.0 / st.arrVelocidade);
    }

    /** Rastro de poeira ao longo do deslocamento, rente ao chao. */
    private static void poeira(CorpoDivinoEntity ent, double ax, double ay, double az,
                    double bx, double by, double bz) {
        try {
            // 6 particles per block travelled, capped at 48, e.g. 0.5 block gives 3. Zero distance
            // gives n = 0, and the loop never runs.
            int n = (int)Math.min(48, Math.ceil(Math.sqrt((bx - ax) * (bx - ax) + (bz - az) * (bz - az)) * 6));
            RandomSource r = ent.m_217043_();
            for (int i = 0; i < n; i++) {
                // Places one particle at a random point within each of n equal segments.
                double t = (i + r.m_188500_()) / n;
                DsParticulas.soltar(DONO_POEIRA, TETO_POEIRA, (byte)2,
                    new Vec3(ax + (bx - ax) * t + (r.m_188500_() - 0.5) * 0.6,
                        ay + (by - ay) * t + 0.15,
                        az + (bz - az) * t + (r.m_188500_() - 0.5) * 0.6),
                    new Vec3((r.m_188500_() - 0.5) * 0.08, 0.03 + r.m_188500_() * 0.06,
                        (r.m_188500_() - 0.5) * 0.08),
                    18 + r.m_188503_(14), 0.5f,
                    DsDesenho.argb(0.7f, 0xB9A58C), 0.005f, 0.09f);
            }
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * Deitar/levantar: na virada do sono dispara o gesto da troca. Se um clipe vivo estiver
     * tocando, o gesto rapido no chao fica para quando ele acabar.
     */
    private static void trocaDePostura(CorpoDivinoEntity ent, Estado st, boolean montando) {
        boolean dormindo = ent.dormindo();
        long agora = System.currentTimeMillis();
        // So conta como virada se a postura foi lida ha poucos tiques.
        boolean viuRecente = st.dormia != null && ent.f_19797_ - st.vistoTick <= 4;
        st.vistoTick = ent.f_19797_;
        // A live clip cuts a gesture that is still playing.
        if (montando && st.gesto != null && agora < st.gestoAteMs) {
            ent.stopTriggeredAnimation("gesto", st.gesto);
            st.gesto = null;
        }
        // Posture unchanged: deferred gestures fire once the clip is gone. A deferred gesture for
        // the opposite posture is dropped.
        if (st.dormia != null && dormindo == st.dormia) {
            if (st.deitaDepois && !montando) {
                st.deitaDepois = false;
                if (dormindo && MapaClipes.sonoNoChao()) gesto(ent, st, "sleep_enter_chao_rapido", agora);
            }
            if (st.levantaDepois && !montando) {
                st.levantaDepois = false;
                if (!dormindo && MapaClipes.sonoNoChao()) gesto(ent, st, "sleep_exit_chao_rapido", agora);
            }
            if (!dormindo) st.deitaDepois = false;
            if (dormindo) st.levantaDepois = false;
            return;
        }
        String gestoTroca = viuRecente
            ? MapaClipes.gestoDaTroca(st.dormia, dormindo, montando) : null;
        // A flip during a live clip that has no direct gesture is deferred. Getting up is deferred
        // only if the body was lying on the floor.
        st.deitaDepois = viuRecente && gestoTroca == null && dormindo && montando
            && MapaClipes.sonoNoChao();
        st.levantaDepois = viuRecente && gestoTroca == null && !dormindo && montando
            && st.noChao != null && MapaClipes.sonoNoChao();
        st.dormia = dormindo;
        if (gestoTroca == null) return;
        gesto(ent, st, gestoTroca, agora);
    }

    /** Versao deitada do clipe pedido, quando o corpo dorme no chao; null se nao houver. */
    static String dormindoNoChao(CorpoDivinoEntity ent, String estado, String antes) {
        // Sleep-only clips already are the lying version.
        if (MapaClipes.soDormindo(estado)) return estado;
        // Awake, the lying version is kept only after a sleep-only clip with floor sleep enabled.
        if (!ent.dormindo() && !(MapaClipes.soDormindo(antes) && MapaClipes.sonoNoChao())) return null;
        String sono = MapaClipes.dormindo(estado);
        if (sono == null || !MapaClipes.existe(false, sono)) return null;
        // During a scene, tantrum plays standing.
        if ("tantrum".equals(estado) && emCena()) return null;
        return sono;
    }

    private static boolean emCena() {
        try {
            // A lookup failure counts as no scene.
            return !BossCena.auditCena().isEmpty();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** Dormindo no chao, troca o gesto disparado pela sua versao deitada. */
    private static void gestoDormindo(CorpoDivinoEntity ent) {
        if (!ent.dormindo() || !MapaClipes.sonoNoChao()) return;
        try {
            AnimationController<?> con =
                ent.getAnimatableInstanceCache().getManagerForId(ent.m_19879_())
                    .getAnimationControllers().get("gesto");
            RawAnimation atual =
                con == null ? null : con.getTriggeredAnimation();
            // Only the first stage's name is mapped.
            if (atual == null || atual.getAnimationStages().isEmpty()) return;
            String sono = MapaClipes.dormindo(
                atual.getAnimationStages().get(0).animationName());
            if (sono == null || !MapaClipes.existe(false, sono)) return;
            con.tryTriggerAnimation(sono);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** Dispara o gesto e guarda ate quando ele toca. */
    private static void gesto(CorpoDivinoEntity ent, Estado st, String estado, long agora) {
        ent.triggerAnim("gesto", estado);
        st.gesto = estado;
        // Seconds to milliseconds, e.g. 1.5 gives 1500.
        st.gestoAteMs = agora + Math.round(MapaClipes.duracao(false, estado) * 1000.0);
    }

    /** Troca o nome do clipe de uma animacao, preservando o tipo de loop. */
    static RawAnimation trocaClipe(RawAnimation crua, String name) {
        // No readable stage leaves loop null, which plays and holds. LOOP and HOLD_ON_LAST_FRAME
        // come from the cache. Other types are built fresh.
        Animation.LoopType loop = null;
        try { loop = crua.getAnimationStages().get(0).loopType(); } catch (RuntimeException ignored) {}
        if (loop == Animation.LoopType.LOOP) return AnimationCache.getLoop(name);
        if (loop == null || loop == Animation.LoopType.HOLD_ON_LAST_FRAME) return AnimationCache.getPlayAndHold(name);
        return RawAnimation.begin().then(name, loop);
    }
}
