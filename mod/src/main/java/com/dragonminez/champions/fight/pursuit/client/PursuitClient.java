package com.dragonminez.champions.fight.pursuit.client;

import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.client.FightAfterimages;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightBodies;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClientNet;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.fight.client.FightSounds;
import com.dragonminez.champions.fight.pursuit.PursuitTimelines;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Cliente da cena do Teleporte Veloz: recebe {@link FightSceneS2C}, toca os clipes
 * {@code combat.per_*} e dirige efeito/som/camera/tela na linha de tempo
 * {@link PursuitTimelines}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PursuitClient {

    private PursuitClient() {}

    /** Dono dos keyframes da cena. */
    private record Dono(int attackerId, UUID session) {}

    /** Clipes do Teleporte Veloz. */
    public static final ResourceLocation ANIMACOES = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/races/perseguicao.animation.json");

    /** Efeitos do Teleporte Veloz. */
    private static final FightEffects.FxSet FX = FightEffects.FxSet.of("perseguicao_fx");

    /** Carimbo de cada variante, indexado pela variante. */
    private static final String[] CARIMBO = {
            "gui.dragonminez.pursuit.rebatido", "gui.dragonminez.pursuit.cravado",
            "gui.dragonminez.pursuit.para_o_alto"};

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            FightAnimator.registerAnimations(ANIMACOES);
            FightClientNet.register(2, PursuitClient::accept);
        });
    }

    /** Dispatcher dos eventos. */
    public static void accept(FightSceneS2C p) {
        // Packets are dropped when there is no level or when the attacker id does not resolve to a
        // living entity on this client.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !(level.m_6815_(p.a()) instanceof LivingEntity attacker)) return;
        // A negative target id means there is no target, so `target` may be null in the handlers
        // below.
        Entity alvoEnt = p.b() >= 0 ? level.m_6815_(p.b()) : null;
        LivingEntity target = alvoEnt instanceof LivingEntity l ? l : null;
        // One timestamp per packet, so every effect, sound and keyframe from this event starts on
        // the same tick.
        float at = FightClock.tick();
        // Every animator, camera and screen call for this packet uses this owner: the attacker id
        // plus the scene session.
        Dono dono = new Dono(attacker.m_19879_(), p.session());
        // Variant held to 0..3 because it indexes the per-variant tables and arrays.
        int extremo = Mth.m_14045_(p.value(), 0, 3);
        switch (p.event()) {
            case 0 -> some(p, attacker, dono, at);
            case 1 -> aparece(p, attacker, target, dono, at, extremo);
            case 2 -> contato(p, attacker, target, dono, at, extremo);
            case 3 -> sons(at, "SOLTA", p.pos());
            // Teardown: corta o clipe, para e solta o giro do atacante.
            case 4 -> {
                FightAnimator.cut(attacker.m_19879_(), dono, at);
                FightAnimator.stop(attacker.m_19879_(), dono, at);
                FightAnimator.unface(attacker.m_19879_(), dono, at);
            }
            // Unknown event codes are ignored.
            default -> {
            }
        }
    }

    // ── Some: o atacante dissolve. ──

    private static void some(FightSceneS2C p, LivingEntity a, Dono dono, float at) {
        // Clipe de sumir em loop enquanto o atacante esta fora de cena
        FightAnimator.play(a.m_19879_(), dono, 30, at,
                FightAnimator.loop("combat.per_some", 0));
        // O eco: imagem parada no ponto de partida, escalada pela altura do corpo
        FightAfterimages.vanish(at, p.pos(), p.yaw(), "combat.per_eco", 0.0,
                a.m_20206_() / 1.8f);
        // Horizontal facing from yaw: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        efeito(at, "some", p.pos(), chao(p.yaw()), 1.0);
        sons(at, "SOME", p.pos());
        // The camera kick is applied only when the local player is the attacker.
        if (eu(a)) FightCamera.kick(0.30f, -0.04f, 5);
    }

    // ── Aparece: o atacante existe de novo, num ponto novo do mapa. ──
    private static void aparece(FightSceneS2C p, LivingEntity a, LivingEntity target,
            Dono dono, float at, int extremo) {
        // Yaw is kept in a local so the `face` supplier below returns a constant value for the
        // whole hold.
        float yaw = p.yaw();
        // Encaixa o corpo no ponto novo de uma vez, sem deslizar ate ele
        FightBodies.snap(a, p.pos(), yaw);
        // Variante 3 (por tras): so a pose do eco por 3 ticks, sem golpe
        if (extremo == 3) {
            FightAnimator.play(a.m_19879_(), dono, 30, at,
                    FightAnimator.hold("combat.per_eco", 0));
            // Ends the echo pose 3 ticks after it starts.
            FightAnimator.stop(a.m_19879_(), dono, at + 3);
            efeito(at, "atras", p.pos(), chao(yaw), 1.0);
            sons(at, "APARECE", p.pos());
            return;
        }
        // Delay is held to 0..2 ticks.
        int atraso = Mth.m_14045_(p.extra(), 0, 2);
        // Com atraso, o corpo espera quase parado (velocidade 0.001) no inicio do golpe
        if (atraso > 0) {
            // Fills the delay window with the strike clip almost frozen, so the body is posed
            // before the real strike starts.
            FightAnimator.play(a.m_19879_(), dono, 30, at,
                    FightAnimator.hold(PursuitTimelines.CLIPE_GOLPE[extremo], 0).faster(0.001f));
        }
        // O golpe em si, depois do atraso, e para 12 ticks depois
        FightAnimator.play(a.m_19879_(), dono, 30, at + atraso,
                FightAnimator.hold(PursuitTimelines.CLIPE_GOLPE[extremo], 0));
        // Stop time follows the delay: with a delay of 2, the strike starts at at+2 and stops at
        // at+14.
        FightAnimator.stop(a.m_19879_(), dono, at + atraso + 12.0f);
        // Mantem o atacante virado para o yaw do reaparecimento ate o fim do golpe
        FightAnimator.face(a.m_19879_(), dono, 30, at, at + atraso + 12.0f,
                () -> yaw);
        efeito(at, "aparece", p.pos(), chao(yaw), 1.0);
        sons(at, "APARECE", p.pos());
        // Only the attacker's own client gets the framed reappearance shot.
        if (eu(a)) plano(dono, at, atraso, p.pos(), yaw, extremo);
    }

    // ── Contato: impacto no ponto do golpe. ──

    private static void contato(FightSceneS2C p, LivingEntity a, LivingEntity t,
            Dono dono, float at, int extremo) {
        // Direcao do impacto: frente do atacante inclinada pela lancada da variante
        Vec3 f = new Vec3(-Math.sin(Math.toRadians(p.yaw())), 0, Math.cos(Math.toRadians(p.yaw())));
        // Forward vector scaled by LANCA[0], lifted by LANCA[1], then normalized, so only their
        // ratio sets the direction.
        Vec3 impulso = f.m_82490_(PursuitTimelines.LANCA[extremo][0])
                .m_82520_(0, PursuitTimelines.LANCA[extremo][1], 0).m_82541_();
        // Variant 1 gets a 1.15 effect scale and its own contact sound.
        efeito(at, "impacto", p.pos(), impulso, extremo == 1 ? 1.15 : 1.0);
        sons(at, extremo == 1 ? "CONTATO_crava" : "CONTATO", p.pos());

        LocalPlayer joga = Minecraft.m_91087_().f_91074_;
        // Without a local player, the effect and sound still play, but there is no camera kick and
        // no screen overlay.
        if (joga == null) return;
        boolean euBati = joga.m_19879_() == a.m_19879_();
        boolean euApanhei = t != null && joga.m_19879_() == t.m_19879_();
        if (euBati) FightCamera.kick(1.6f, 0.04f, 10);
        else if (euApanhei) FightCamera.kick(1.8f, 0.0f, 10);
        else {
            // Quem esta perto sente o tranco, decaindo ate zero aos 16 blocos
            double distancia = joga.m_20270_(a);
            if (distancia < 16.0) {
                FightCamera.kickNearby((float) (0.80 * (1.0 - distancia / 16.0)), 0, 8);
            }
        }
        // Tela da cena: quem bateu ganha o carimbo da variante, quem apanhou so o flash
        if (euBati || euApanhei) tela(dono, at, euBati ? extremo : -1, p.extra());
    }

    /**
     * Camera do atacante no reaparecimento: de lado, olhando o meio entre o atacante e o
     * ponto de contato. {@code tc} e {@code ts} marcam o trecho do golpe em que o zoom fecha.
     */
    private static void plano(Dono dono, float at, int atraso, Vec3 atkPos, float yaw, int extremo) {
        double yr = Math.toRadians(yaw);
        Vec3 f = new Vec3(-Math.sin(yr), 0.0, Math.cos(yr));
        // Perpendicular to `f` in the horizontal plane: yaw 0 gives f = (0, 0, 1) and side = (-1,
        // 0, 0).
        Vec3 lado = new Vec3(-f.f_82481_, 0.0, f.f_82479_);
        Vec3 contato = atkPos.m_82549_(f.m_82490_(PursuitTimelines.ENCONTRO[extremo][0]))
                .m_82520_(0.0, PursuitTimelines.ENCONTRO[extremo][1] + 0.3, 0.0);
        Vec3 meio = atkPos.m_82520_(0.0, 1.0, 0.0).m_165921_(contato, 0.5);
        // The eye sits 4.6 blocks to the side and 0.6 up. Variant 1 adds 1.2 more height and
        // variant 2 lowers it by 0.4.
        Vec3 olho = meio.m_82549_(lado.m_82490_(4.6))
                .m_82520_(0.0, 0.6 + (extremo == 1 ? 1.2 : extremo == 2 ? -0.4 : 0.0), 0.0);
        // With a delay of 2: tc = 6, ts = 9 and fim = at + 15.
        float tc = 4 + atraso;
        float ts = 7 + atraso;
        float fim = at + ts + 6;
        FightCamera.direct(dono, 30, (now, parcial) -> {
            float t = now - at;
            // Returning null outside the window means no plan is offered before `at` or after
            // `fim`.
            if (t < 0 || now > fim) return null;
            // Zoom fecha durante o golpe
            float zoom = (t >= tc && t < ts) ? 0.86f : 0.94f;
            // Peso pleno ate um tick depois do golpe, depois larga em 5 ticks
            float peso = t < ts + 1 ? 1.0f : 1.0f - FightScreen.smooth((t - ts - 1) / 5.0f);
            return new FightCamera.Plan(olho, meio, zoom,
                    t < 0.5f ? 1 : 0,
                    peso, 0.0f);
        });
    }

    /** Tela da cena: flash de impacto e, para quem bateu, o carimbo da variante.
     *  Com dois elos ou mais, mostra tambem a legenda de dois elos. */
    private static void tela(Dono dono, float at, int extremo, int elos) {
        FightScreen.paint(dono, 30, new FightScreen.Painter() {
            // 14 ticks matches the end of the stamp fade-out (8.4 + 5.6).
            public boolean active(float now) { return now - at < 14.0f; }
            public boolean takesOver(float now) {
                // Takes over the screen only during the same 1.2-tick window as the impact flash.
                return now - at < 1.2f && FightScreen.impactFramesOn();
            }

            public void paint(GuiGraphics g, float now, int w, int h) {
                float t = now - at;
                // O flash toca para quem bateu e para quem apanhou
                if (t < 1.2f && FightScreen.impactFramesOn()) {
                    FightScreen.impactFrame(g, w, h, w / 2.0f, h * 0.46f);
                }
                if (extremo < 0) return; // quem apanhou nao recebe carimbo
                FightScreen.headline(at);
                // Entra em 1.4 ticks e some entre 8.4 e 14
                float w_ = (t < 1.4f ? t / 1.4f : 1.0f - FightScreen.smooth((t - 8.4f) / 5.6f))
                        * FightScreen.headlineAlpha(at, now);
                // O carimbo encolhe ao assentar (1.25 → 1.00)
                float escala = 1.25f - 0.25f * FightScreen.smooth(t / 3.5f);
                Component texto = FightScreen.text(CARIMBO[extremo]);
                // With two or more links, the stamp is shifted by 28 to leave room for the label
                // drawn 22 below it.
                float y = FightScreen.headlineY(at, w, h, h * 0.30f, 2.4f,
                        elos >= 2 ? 28.0f : 0.0f);
                FightScreen.title(g, texto, w / 2.0f, y,
                        2.4f, escala, 0xEBC568, 0x1A1206, w_, w * 0.80f);
                if (elos >= 2) {
                    FightScreen.label(g, FightScreen.text("gui.dragonminez.pursuit.dois_elos"),
                            w / 2.0f, y + 22, 1.0f, 0xE4EDF3, 0x0B1218, w_ * 0.9f);
                }
            }
        });
    }

    // ── Helpers. ──────────────────────────────────────────────────────────────

    private static boolean eu(Entity e) {
        LocalPlayer joga = Minecraft.m_91087_().f_91074_;
        // Identity is compared by entity id, not by object.
        return joga != null && joga.m_19879_() == e.m_19879_();
    }

    private static Vec3 chao(float yaw) {
        double r = Math.toRadians(yaw);
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /** Efeito com a duracao da linha do tempo; sem duracao cadastrada, nada. */
    private static void efeito(float at, String chave, Vec3 pos, Vec3 dir, double forca) {
        // A key with no registered duration silently spawns nothing.
        Integer dur = PursuitTimelines.FX_DUR.get(chave);
        if (dur != null) {
            FightEffects.spawn(at, FX, "perseguicao_fx." + chave, dur, forca,
                    FightEffects.fixed(pos, dir));
        }
    }

    /** Sons da linha do tempo, agendados a partir de {@code at}. */
    private static void sons(float at, String chave, Vec3 pos) {
        PursuitTimelines.Som[] serie = PursuitTimelines.SONS.get(chave);
        // A key with no sound series plays nothing.
        if (serie == null) return;
        FightSounds.Cue[] cues = new FightSounds.Cue[serie.length];
        for (int i = 0; i < serie.length; i++) {
            cues[i] = new FightSounds.Cue(serie[i].t(), serie[i].id(), serie[i].volume(), serie[i].tom());
        }
        FightSounds.schedule(at, cues, pos);
    }
}
