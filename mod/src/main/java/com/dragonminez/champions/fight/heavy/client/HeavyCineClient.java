/*
 * Keeps client-side state for the finishing-combo cutscene in a map keyed by attacker entity id,
 * and drives it from scene packets whose extra field picks the phase: start, vanish, reappear,
 * hit, finale or end. The start phase stores the victim, the direction, the centre and the base
 * angle, then overrides the attacker's facing. For the two fighters only, it also installs a
 * camera plan and letterbox bars. Later phases read the stored scene to choose the last clip and
 * the finale effects, falling back to direction 0 when no scene exists. Scenes leave through the
 * end phase, esquecer, the varrer sweep or limpar, and each path releases a different amount of
 * held state.
 */
package com.dragonminez.champions.fight.heavy.client;

import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.client.FightAfterimages;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightBodies;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.fight.engage.client.EngageClient;
import com.dragonminez.champions.fight.heavy.HeavyRules;
import com.dragonminez.champions.fight.heavy.HeavyTimelines;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Cena do Combo Final no cliente: animações do atacante, câmera em órbita e faixas de tela
 * para quem bate ou apanha.
 */
final class HeavyCineClient {

    private HeavyCineClient() {}

    /**
     * Owner key for animation, camera and screen claims. Record equality makes separately built
     * owners with the same id and tag equal, which lets soltar and fim rebuild the "cine" owner
     * instead of storing it.
     */
    private record Dono(int id, String tag) {}

    private static final class Cena {
        /**
         * t0 is the scene start time; base is a yaw in degrees that plano adds its orbit angle to.
         */
        final float t0; final int vitima; final int dir; final Vec3 centro; final float base;
        /** Troca de mundo invalida a cena sem prender o Level no estado estático. */
        final WeakReference<Object> mundo = new WeakReference<>(Minecraft.m_91087_().f_91073_);
        Cena(float t0, int vitima, int dir, Vec3 centro, float base) {
            this.t0 = t0; this.vitima = vitima; this.dir = dir; this.centro = centro; this.base = base;
        }
    }

    /**
     * One scene per attacker: a second start phase for the same attacker replaces the earlier
     * entry.
     */
    private static final Map<Integer, Cena> CENAS = new HashMap<>();

    /**
     * Linear scan that matches an id as either an attacker key or a stored victim, so both sides
     * of a scene report active.
     */
    static boolean active(int id) {
        for (Map.Entry<Integer, Cena> e : CENAS.entrySet()) if (e.getKey() == id || e.getValue().vitima == id) return true;
        return false;
    }
    /**
     * Colour of the golden afterimage left when the attacker vanishes in phase 1.
     */
    private static final int OURO_ECO = 0xFFC860;

    /** Prazo máximo de uma cena antes de ser descartada. */
    private static final int CINE_LIMITE = 136;
    /** Momento em que a cena começa a soltar a tela. */
    private static final float SOLTURA = HeavyTimelines.CINE_GOLPE[HeavyTimelines.CINE_GOLPE.length - 1] + HeavyTimelines.CINE_SOLTA;
    /** Duração da entrada e da saída das faixas. */
    private static final float FAIXAS_SAIDA = 5;
    /** Atraso até a cena tomar a tela. */
    private static final float TOMA_TELA = 3;

    /**
     * Devolve orientação, animação e câmera do atacante ao normal.
     */
    private static void soltar(int atk, float at) {
        // Uses the same id and tag that accept and inicio claim with, so the stop, unface and
        // release calls target those claims.
        Dono dono = new Dono(atk, "cine");
        EngageClient.overrideFacing(atk, null);
        FightAnimator.stop(atk, dono, at);
        FightAnimator.unface(atk, dono, at);
        FightCamera.release(dono);
    }

    /**
     * Esquece a cena do atacante e solta tudo o que ela segurava.
     */
    static void esquecer(int atk, float at) {
        CENAS.remove(atk);
        soltar(atk, at);
    }

    /** Remove cenas vencidas, de outro mundo ou cujo atacante sumiu. */
    static void varrer(float agora) {
        // Skips the level lookup when there is nothing to sweep.
        if (CENAS.isEmpty()) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // soltar does not touch CENAS, so calling it inside removeIf does not disturb the
        // iteration.
        CENAS.entrySet().removeIf(e -> {
            Cena c = e.getValue();
            float u = agora - c.t0;
            // A scene is dropped when no level is loaded, the level changed, or it is older than
            // 136 ticks. It is also dropped when it is older than CINE_FIM + 10 = 44 ticks and the
            // attacker entity can no longer be found.
            boolean sai = level == null || c.mundo.get() != level || u > CINE_LIMITE
                    || u > HeavyTimelines.CINE_FIM + 10 && level.m_6815_(e.getKey()) == null;
            if (sai) soltar(e.getKey(), agora);
            return sai;
        });
    }

    /** Descarta todas as cenas, liberando só a orientação. */
    static void limpar() {
        // Only the facing override is cleared here; animation and camera claims are left alone.
        for (Integer id : CENAS.keySet()) EngageClient.overrideFacing(id, null);
        CENAS.clear();
    }

    static void accept(FightSceneS2C p, LivingEntity a, LivingEntity v, float at) {
        Dono dono = new Dono(a.m_19879_(), "cine");
        int fase = p.extra();
        // The value field is clamped to a valid orbit-point index from 0 to 3, so bad packets
        // cannot index past CINE_PONTOS.
        int i = Mth.m_14045_(p.value(), 0, HeavyTimelines.CINE_PONTOS.length - 1);
        switch (fase) {
            case 0 -> inicio(p, a, v, at, dono);
            case 1 -> {
                // o atacante some deixando um eco dourado
                FightAnimator.play(a.m_19879_(), dono, 30, at, FightAnimator.loop("combat.per_some", 0));
                FightAfterimages.spawn(new FightAfterimages.Echo(at, p.pos(), p.yaw(), "combat.forte_reto",
                        0.15, OURO_ECO, 0.34f, 5, a.m_20206_() / 1.8f, -1));
                HeavyClient.sons(at, "CINE_SOME", p.pos());
            }
            case 2 -> {
                // reaparece no ponto da órbita; o último golpe usa o clipe do final
                FightBodies.snap(a, p.pos(), p.yaw());
                Cena c = CENAS.get(a.m_19879_());
                boolean ultimo = i == HeavyTimelines.CINE_PONTOS.length - 1;
                // Without a scene the direction falls back to 0, where finalOf picks the powered
                // straight finisher and its clip.
                String clipe = ultimo ? HeavyRules.fin(HeavyRules.finalOf(c == null ? 0 : c.dir)).clipe() : HeavyTimelines.CINE_CLIPES[i];
                FightAnimator.play(a.m_19879_(), dono, 30, at, FightAnimator.hold(clipe, 0));
                final float yaw = p.yaw();
                // The last reappearance holds the packet yaw for 18 ticks, matching the stop
                // scheduled below; the others hold it for 6.
                FightAnimator.face(a.m_19879_(), dono, 30, at, at + (ultimo ? 18 : 6), () -> yaw);
                if (ultimo) FightAnimator.stop(a.m_19879_(), dono, at + 18);
            }
            case 3 -> {
                // golpe: efeito e som para todos, tremida só para o par
                HeavyClient.efeito(at, "corte", p.pos(), HeavyClient.dirDe(a, v), 1);
                HeavyClient.sons(at, "CINE_GOLPE", p.pos());
                if (HeavyClient.eu(a) || v != null && HeavyClient.eu(v)) FightCamera.kick(1, 0, 5);
            }
            case 4 -> finale(p, a, v, at);
            case 5 -> fim(a, at, dono);
            default -> {
            }
        }
    }

    private static void inicio(FightSceneS2C p, LivingEntity a, LivingEntity v, float at, Dono dono) {
        // With no victim, no scene is stored, so the later phases use their direction-0 fallbacks.
        if (v == null) return;
        Vec3 c = v.m_20191_().m_82399_();
        Vec3 d = CosmosEntityGeometry.delta(v, a);
        // atan2(-z, x) follows the same cos / -sin convention plano uses to place the eye, so the
        // orbit starts 70 degrees off the delta direction.
        float base = (float) Math.toDegrees(Math.atan2(-d.f_82481_, d.f_82479_)) + 70;
        // Direction is clamped to 0..2, the range HeavyRules.direction produces.
        Cena cena = new Cena(at, v.m_19879_(), Mth.m_14045_(p.value(), 0, 2), c, base);
        CENAS.put(a.m_19879_(), cena);
        // o atacante encara a caixa mais próxima do alvo enquanto a cena durar
        int vid = v.m_19879_(), aid = a.m_19879_();
        // The supplier is re-evaluated with fresh entity lookups each time. It yields the vector
        // from the attacker's box centre to the nearest target box centre, or null when either
        // entity is missing.
        EngageClient.overrideFacing(aid, () -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            Entity alvo = level == null ? null : level.m_6815_(vid), quem = level == null ? null : level.m_6815_(aid);
            return alvo == null || quem == null ? null
                    : CosmosEntityGeometry.nearestBox(quem, alvo).m_82399_().m_82546_(quem.m_20191_().m_82399_());
        });
        // câmera e faixas só para quem executa ou apanha
        if (!HeavyClient.eu(a) && !HeavyClient.eu(v)) return;
        // qualquer exceção no plano devolve a câmera normal
        FightCamera.direct(dono, 29, (now, partial) -> {
            try { return plano(cena, now, partial); } catch (RuntimeException e) { return null; }
        });
        FightScreen.paint(new Dono(a.m_19879_(), "faixas"), 30, new FightScreen.Painter() {
            // SOLTURA is the last CINE_GOLPE (26) plus CINE_SOLTA (3), which is 29. The bars stay
            // active until 29 + 5 = 34 ticks, and the screen is taken over from tick 3 up to tick
            // 29.
            public boolean active(float now) { return now - cena.t0 < SOLTURA + FAIXAS_SAIDA; }
            public boolean takesOver(float now) { float u = now - cena.t0; return u >= TOMA_TELA && u < SOLTURA; }
            public void paint(GuiGraphics g, float now, int w, int h) {
                // k eases in over the first 5 ticks and eases out over the 5 ticks after SOLTURA.
                // Each bar is at most 8.5% of the screen height.
                float u = now - cena.t0, k = FightScreen.smooth(u / FAIXAS_SAIDA) * (1 - FightScreen.smooth((u - SOLTURA) / FAIXAS_SAIDA));
                float bh = h * 0.085f * k;
                FightScreen.rect(g, 0, 0, w, bh, FightScreen.argb(0.95f, 0x000000));
                FightScreen.rect(g, 0, h - bh, w, h, FightScreen.argb(0.95f, 0x000000));
            }
        });
    }

    private static FightCamera.Plan plano(Cena c, float now, float partial) {
        float u = now - c.t0;
        // The plan yields no shot before the start or after CINE_FIM + 8 = 42 ticks, which hands
        // the camera back.
        if (u < 0 || u > HeavyTimelines.CINE_FIM + 8) return null;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Entity v = level == null ? null : level.m_6815_(c.vitima);
        Vec3 centro = v == null ? c.centro : v.m_20191_().m_82399_();
        // depois do fim a câmera devolve o controle num fade de 8 ticks
        float peso = 1 - FightScreen.smooth((u - HeavyTimelines.CINE_FIM) / 8);
        // First shot runs until the last reappearance at tick 24.
        if (u < HeavyTimelines.CINE_APARECE[HeavyTimelines.CINE_APARECE.length - 1]) {
            // órbita em volta do centro até o último reaparecimento; movimento reduzido fixa o ângulo
            boolean fixo = FightCamera.reducedMotion();
            // Reduced motion freezes the orbit at u = 12, giving a fixed angle of base + 78
            // degrees and no vertical bob.
            float uo = fixo ? HeavyTimelines.CINE_APARECE[HeavyTimelines.CINE_APARECE.length - 1] / 2f : u;
            // The orbit turns 6.5 degrees per tick, reaching base + 156 degrees by tick 24.
            double ang = Math.toRadians(c.base + uo * 6.5);
            double r = 4.4 - 0.6 * FightScreen.smooth(uo / 20);
            Vec3 olho = c.centro.m_82520_(Math.cos(ang) * r, 1.1 + (fixo ? 0 : 0.4 * Math.sin(u * 0.15)), -Math.sin(ang) * r);
            return new FightCamera.Plan(olho, c.centro, 1.05f, 1, peso, 0);
        }
        // Second shot uses a fixed angle of base + 150, 3.2 blocks out and 0.6 below. Over the 6
        // ticks after tick 24, k shifts the eye halfway and the look target 60% of the way from
        // the stored centre toward the victim's live centre.
        double ang = Math.toRadians(c.base + 150);
        float k = FightScreen.smooth((u - HeavyTimelines.CINE_APARECE[HeavyTimelines.CINE_APARECE.length - 1]) / 6);
        Vec3 meio = c.centro.m_165921_(centro, 0.5 * k);
        Vec3 olho = meio.m_82520_(Math.cos(ang) * 3.2, -0.6, -Math.sin(ang) * 3.2);
        return new FightCamera.Plan(olho, c.centro.m_165921_(centro, 0.6 * k).m_82520_(0, 0.15, 0), 0.92f, 2, peso, 0);
    }

    /**
     * Impacto final do cine: efeitos do final da direção e, para o par, tremida, quadro de
     * impacto e carimbo.
     */
    private static void finale(FightSceneS2C p, LivingEntity a, LivingEntity v, float at) {
        Cena c = CENAS.get(a.m_19879_());
        // Same direction-0 fallback as phase 2 when the scene is gone.
        int dir = c == null ? 0 : c.dir;
        String fin = HeavyRules.finalOf(dir);
        Vec3 d = HeavyClient.dirDe(a, v);
        HeavyClient.efeito(at, "final", p.pos(), d, 1.3);
        HeavyClient.sons(at, "CARREGADO_IMPACTO", p.pos());
        // The explosion, dragon and meteor extras need a live victim to anchor on; the general
        // final effect and sound play even without one.
        if (v != null && "explosao".equals(fin)) {
            HeavyClient.efeito(at + 1, "explosao", v.m_20191_().m_82399_(), d, 1.25);
            HeavyClient.sons(at, "EXPLOSAO", p.pos());
        }
        if (v != null && "dragao".equals(fin)) {
            HeavyClient.efeito(at, "dragao", v.m_20182_().m_82520_(0, 0.4, 0), new Vec3(0, 1, 0), 1.3);
        }
        if (v != null && "meteoro".equals(fin)) {
            HeavyClient.efeito(at, "meteoro", v.m_20182_().m_82520_(0, 1, 0), new Vec3(0, -1, 0), 1.15);
        }
        boolean quemBate = HeavyClient.eu(a), quemApanha = v != null && HeavyClient.eu(v);
        if (!quemBate && !quemApanha) return;
        // The victim gets a slightly stronger camera kick than the attacker.
        FightCamera.kick(quemBate ? 2.2f : 2.6f, 0.06f, 12);
        FightScreen.paint(new Dono(a.m_19879_(), "impacto"), 30, new FightScreen.Painter() {
            public boolean active(float now) { return now - at < 1.2f; }
            public boolean takesOver(float now) { return now - at < 1.2f && FightScreen.impactFramesOn(); }
            public void paint(GuiGraphics g, float now, int w, int h) {
                if (FightScreen.impactFramesOn()) FightScreen.impactFrame(g, w, h, w / 2f, h * 0.46f);
            }
        });
        int cor = 0xFF9B5A;
        // The "combo final" stamp appears 3 ticks after the impact.
        HeavyClient.carimbo(new Dono(a.m_19879_(), "carimbo"), at + 3,
                FightScreen.text("gui.dragonminez.heavy.combo_final"), 3, cor, 30);
    }

    private static void fim(LivingEntity a, float at, Dono dono) {
        // Removes the scene and releases facing and animation, but does not call
        // FightCamera.release. The camera plan stops returning shots on its own after tick 42.
        CENAS.remove(a.m_19879_());
        EngageClient.overrideFacing(a.m_19879_(), null);
        FightAnimator.stop(a.m_19879_(), dono, at);
        FightAnimator.unface(a.m_19879_(), dono, at);
    }
}
