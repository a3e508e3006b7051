package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Aproxima uma entidade de outra durante a cena. Evento {@code contato}, com as
 * chaves {@code quem}, {@code alvo}, {@code dur}, {@code entra}, {@code volta},
 * {@code dist}, {@code lado}, {@code altura}, {@code empurra},
 * {@code empurraClip}, {@code levanta} e {@code levantaClip}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class BossContato {

    private BossContato() {
    }

    /** um passo: quem vai ate quem. */
    private static final class Passo {
        int mover;
        int alvo;
        float de;
        float dur;
        float entra;
        float volta;
        double dist;
        double lado;
        double altura;
        boolean alturaFixa;
        /** o clip de empurrao ja tocou? toca uma vez, ao fim do passo. */
        boolean empurrado = true;
        String empurraClip = "";
        Vec3 origem;     // posicao de partida do mover
        Vec3 frente;
    }

    private static final List<Passo> PASSOS = new ArrayList<Passo>();

    /** Evento {@code contato} — encontra os dois no palco e arma o passo. */
    static void evento(BossFightDef.Json ev, float agora) {
        int[] quem = BossCena.atores(ev.s("quem", "chefe"));
        int[] alvo = BossCena.atores(ev.s("alvo", "matador"));
        if (quem.length == 0 || alvo.length == 0) {
            return;
        }
        Entity mover = BossCena.entidade(quem[0]);
        Entity parado = BossCena.entidade(alvo[0]);
        if (mover == null || parado == null || mover == parado) {
            return;
        }
        // One step per mover. A new contact replaces the old one without returning the mover, and
        // the new origin is its current position.
        PASSOS.removeIf(p -> p.mover == mover.m_19879_());
        Passo p = new Passo();
        p.mover = mover.m_19879_();
        p.alvo = parado.m_19879_();
        p.de = agora;
        p.dur = Math.max(1f, ev.f("dur", 40f));
        // entra 0 skips the approach without dividing by zero, since u is never negative there.
        // volta 0 holds the mover until the scene ends or an entity is lost.
        p.entra = Math.max(0f, ev.f("entra", 4f));
        p.volta = Math.max(0f, ev.f("volta", 0f));
        // sem "dist": distancia pelo raio dos dois corpos.
        BossCorpo.Medida m = BossCorpo.medida(mover, 1f);
        BossCorpo.Medida mAlvo = BossCorpo.medida(parado, 1f);
        // Default radii apply when there is no measure. Example: radii 0.5+0.5 give 0.75. Radii
        // 0.3+0.3 give 0.45, which is raised to 0.55.
        double casco = (m == null ? 0.4 : m.raio()) + (mAlvo == null ? 0.3 : mAlvo.raio());
        p.dist = ev.raw.has("dist") ? ev.d("dist", 0.8) : Math.max(0.55, 0.75 * casco);
        p.lado = ev.d("lado", 0d);
        p.alturaFixa = ev.raw.has("altura");
        p.altura = ev.d("altura", 0d);
        p.origem = mover.m_20182_();
        if (ev.b("empurra", false)) {
            p.empurrado = false;
            p.empurraClip = ev.s("empurraClip", "combat.rea_lancado_costas");
        }
        // Horizontal direction from the target to the mover, so the mover stops on the side it
        // came from. If they coincide, +Z is used so that normalising never sees a zero vector.
        Vec3 dir = mover.m_20182_().m_82546_(parado.m_20182_());
        p.frente = new Vec3(dir.f_82479_, 0, dir.f_82481_);
        if (p.frente.m_82556_() < 1.0E-4) {
            p.frente = new Vec3(0, 0, 1);
        }
        p.frente = p.frente.m_82541_();
        PASSOS.add(p);
        // o alvo (que nao e o boss) se levanta, mas so se estiver caido:
        // corpo deitado, dormindo, ou em clip de queda/ko.
        if (ev.b("levanta", true) && parado.m_19879_() != BossCena.bossId()) {
            BossCorpo.Medida c = BossCorpo.medida(parado, 1f);
            boolean caido = (c != null && c.deitado())
                || parado.m_20089_() == Pose.SLEEPING
                || String.valueOf(FightAnimator.clipName(parado))
                    .matches("(?i).*(lancado|caido|deitado|chao|ko|queda).*");
            if (caido) {
                String postura = ev.s("levantaClip", "invasao.postura_luta");
                FightAnimator.play(parado.m_19879_(), BossCena.DONO, 45, FightClock.tick(),
                    FightAnimator.clip(postura, true, 2));
            }
        }
    }

    static void fim() {
        for (Passo p : PASSOS) {
            Entity e = BossCena.entidade(p.mover);
            if (e != null) {
                por(e, p.origem);
            }
        }
        PASSOS.clear();
    }

    /** A entidade esta num passo, como mover ou como alvo? */
    public static boolean ativo(int id) {
        for (Passo p : PASSOS) {
            if (p.mover == id || p.alvo == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Poe cada mover colado no seu alvo: entra suave, fica ate {@code dur} e,
     * com {@code volta}, volta suave a origem.
     */
    private static void aplicarTruta(float parcial) {
        if (PASSOS.isEmpty()) {
            return;
        }
        if (BossCena.cena() == null) {
            // The scene is over: movers go back to their origins.
            fim();
            return;
        }
        float t = BossCena.tempo(parcial);
        // Walks backwards so that remove(i) skips no step.
        for (int i = PASSOS.size() - 1; i >= 0; i--) {
            Passo p = PASSOS.get(i);
            Entity mover = BossCena.entidade(p.mover);
            Entity alvo = BossCena.entidade(p.alvo);
            if (mover == null || alvo == null) {
                PASSOS.remove(i);
                continue;
            }
            float u = t - p.de;
            if (u < 0) {
                continue;
            }
            // The push clip plays once, when the hold ends, whether or not there is a return.
            if (!p.empurrado && u >= p.dur) {
                p.empurrado = true;
                FightAnimator.play(alvo.m_19879_(), BossCena.DONO, 45, FightClock.tick(),
                    FightAnimator.clip(p.empurraClip, false, 1));
            }
            // The target's interpolated position, so the mover follows a moving target smoothly.
            Vec3 bossPos = alvo.m_20318_(parcial);
            // Horizontal perpendicular to frente; lado moves the stopping point sideways.
            Vec3 no = new Vec3(-p.frente.f_82481_, 0, p.frente.f_82479_);
            Vec3 alvoPos = bossPos.m_82549_(p.frente.m_82490_(p.dist)).m_82549_(no.m_82490_(p.lado));
            // y opcional: fixo = altura do alvo + constante; ausente = segue o alvo.
            double ajusteY = p.alturaFixa ? (bossPos.f_82480_ + p.altura) : bossPos.f_82480_;
            alvoPos = new Vec3(alvoPos.f_82479_, ajusteY, alvoPos.f_82481_);
            Vec3 pos;
            if (u < p.entra) {
                float k = u / p.entra;
                // Smoothstep: k=0.25 gives 0.15625 and k=0.5 gives 0.5.
                k = k * k * (3f - 2f * k); // ease-in-out
                pos = p.origem.m_165921_(alvoPos, k);
            } else if (u <= p.dur || p.volta <= 0) {
                pos = alvoPos;
            } else if (u <= p.dur + p.volta) {
                float k = (u - p.dur) / p.volta;
                k = k * k * (3f - 2f * k);
                pos = alvoPos.m_165921_(p.origem, k);
            } else {
                // After the return the mover is placed exactly at its origin and the step ends.
                por(mover, p.origem);
                PASSOS.remove(i);
                continue;
            }
            por(mover, pos);
        }
    }

    /** Poe a entidade na posicao e zera a interpolacao do quadro. */
    private static void por(Entity mob, Vec3 alvo) {
        mob.m_6034_(alvo.f_82479_, alvo.f_82480_, alvo.f_82481_);
        // Previous positions are set equal to the new one so the frame draws no glide from the old
        // spot.
        mob.f_19854_ = mob.f_19790_ = alvo.f_82479_;
        mob.f_19855_ = mob.f_19791_ = alvo.f_82480_;
        mob.f_19856_ = mob.f_19792_ = alvo.f_82481_;
    }

    /** Reaplica os passos no inicio de cada quadro, com o parcial do quadro. */
    @SubscribeEvent
    public static void quadro(TickEvent.RenderTickEvent event) {
        // Before drawing, with the frame's partial tick.
        if (event.phase == TickEvent.Phase.START && !PASSOS.isEmpty()) {
            aplicarTruta(event.renderTickTime);
        }
    }

    /** Aplica os passos no fim do tick do cliente, com parcial 0. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PASSOS.isEmpty()) {
            return;
        }
        if (Minecraft.m_91087_().f_91073_ == null) {
            return;
        }
        // After the tick's movement, so the logical position is also overridden.
        aplicarTruta(0f);
    }
}
