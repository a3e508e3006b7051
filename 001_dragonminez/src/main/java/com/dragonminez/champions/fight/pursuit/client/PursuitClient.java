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
import com.dragonminez.champions.fight.tempo.PerseguicaoElos;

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
 * Lado do CLIENTE da perseguição: anima o corpo do atacante (some / reaparece / golpe),
 * dirige a câmera lateral de quem ataca ({@link FightCamera#direct}), pinta o flash do
 * impacto e a faixa do estágio ({@link FightScreen}) e solta partículas e sons.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PursuitClient {

    /**
     * Holds only static handlers and tables and is never instantiated.
     */
    private PursuitClient() {}

    /** Dono das animações, câmera e tela: atacante e sessão da cena. */
    private record Dono(int attackerId, UUID session) {}

    /** Arquivo de animações da perseguição, registrado no setup do cliente. */
    public static final ResourceLocation ANIMACOES = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/races/perseguicao.animation.json");

    /** Kit de partículas da perseguição. */
    private static final FightEffects.FxSet FX = FightEffects.FxSet.of("perseguicao_fx");

    /** Faixa por ESTÁGIO: rebatido, cravado, para o alto. */
    private static final String[] CARIMBO = {
            "gui.dragonminez.pursuit.rebatido",
            "gui.dragonminez.pursuit.cravado",
            "gui.dragonminez.pursuit.para_o_alto"
    };

    /**
     * Runs on the mod bus. The work is enqueued so the registration happens on the main thread,
     * not the parallel setup thread.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            FightAnimator.registerAnimations(ANIMACOES);
            // Scene channel 2. The same channel is also registered by VanishFollowThroughClient.
            FightClientNet.register(2, PursuitClient::accept);
        });
    }

    /**
     * Nothing happens without a loaded level or when the acting entity is missing or not living.
     */
    public static void accept(FightSceneS2C pkt) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        Entity raw = level.m_6815_(pkt.a());
        if (!(raw instanceof LivingEntity self)) return;
        // A negative value means the scene has no partner.
        Entity rawOther = pkt.b() >= 0 ? level.m_6815_(pkt.b()) : null;
        LivingEntity partner = rawOther instanceof LivingEntity pl ? pl : null;

        float now = FightClock.tick();
        // Every animation, camera and screen call below is keyed by this attacker and session
        // pair.
        Dono dono = new Dono(self.m_19879_(), pkt.session());
        // Clamped to 0..3 before it indexes the timeline tables. 3 is the "up high" case, which
        // never strikes in event 1.
        int stage = Mth.m_14045_(pkt.value(), 0, 3);

        switch (pkt.event()) {
            case 0 -> {
                // SOME: loop de sumiço, eco no lugar de partida, partícula e som.
                FightAnimator.play(self.m_19879_(), dono, 30, now,
                        FightAnimator.loop("combat.per_some", 0));
                FightAfterimages.vanish(now, pkt.pos(), pkt.yaw(),
                        "combat.per_eco", 0.0, self.m_20206_() / 1.8F);
                efeito(now, "some", pkt.pos(), chao(pkt.yaw()), 1.0);
                sons(now, "SOME", pkt.pos());
                // The small camera kick goes only to the local player who vanishes.
                if (eu(self)) FightCamera.kick(0.3F, -0.04F, 5.0F);
            }
            case 1 -> {
                // REAPARECE: teleporta o corpo já virado para o yaw da cena.
                float reveal = pkt.yaw();
                FightBodies.snap(self, pkt.pos(), reveal);
                // Returns early, so stage 3 gets no strike clip, no facing lock and no side
                // camera.
                if (stage == 3) {
                    // PARA O ALTO: sem golpe; só o eco por 3 ticks.
                    FightAnimator.play(self.m_19879_(), dono, 30, now,
                            FightAnimator.hold("combat.per_eco", 0));
                    FightAnimator.stop(self.m_19879_(), dono, now + 3.0F);
                    efeito(now, "atras", pkt.pos(), chao(reveal), 1.0);
                    sons(now, "APARECE", pkt.pos());
                    return;
                }
                // extra: atraso (0–2 ticks) até a voadora começar.
                int execuMeio = Mth.m_14045_(pkt.extra(), 0, 2);
                // 1) durante o atraso, segura o primeiro quadro do golpe.
                if (execuMeio > 0) {
                    // At speed 0.001 the clip stays on its first frame until the real play call
                    // takes over.
                    FightAnimator.play(self.m_19879_(), dono, 30, now,
                            FightAnimator.hold(PursuitTimelines.CLIPE_GOLPE[stage], 0)
                                    .faster(0.001F));
                }
                // 2) a voadora começa depois do atraso e dura 12 ticks.
                FightAnimator.play(self.m_19879_(), dono, 30, now + execuMeio,
                        FightAnimator.hold(PursuitTimelines.CLIPE_GOLPE[stage], 0));
                // The stop time counts from the end of the delay. With a delay of 2, the clip
                // stops at now + 14.
                FightAnimator.stop(self.m_19879_(), dono, now + execuMeio + 12.0F);
                // The body is locked to the reveal yaw for the same window as the strike clip.
                FightAnimator.face(self.m_19879_(), dono, 30,
                        now, now + execuMeio + 12.0F, () -> reveal);
                efeito(now, "aparece", pkt.pos(), chao(reveal), 1.0);
                sons(now, "APARECE", pkt.pos());
                // Only the local attacker gets the side camera.
                if (eu(self)) plano(dono, now, execuMeio, pkt.pos(), reveal, stage);
            }
            case 2 -> {
                // IMPACTO: partícula na direção da lança, som, tranco de câmera e tela para
                // o atacante ou o parceiro quando um deles é o jogador local.
                double a = Math.toRadians(pkt.yaw());
                // This is the horizontal forward vector from chao, scaled by LANCA[stage][0] and
                // lifted by LANCA[stage][1]. It is then normalised to a pure direction.
                Vec3 lanca = new Vec3(-Math.sin(a), 0.0, Math.cos(a))
                        .m_82490_(PursuitTimelines.LANCA[stage][0])
                        .m_82520_(0.0, PursuitTimelines.LANCA[stage][1], 0.0)
                        .m_82541_();
                efeito(now, "impacto", pkt.pos(), lanca, stage == 1 ? 1.15 : 1.0);
                sons(now, stage == 1 ? "CONTATO_crava" : "CONTATO", pkt.pos());
                LocalPlayer player = Minecraft.m_91087_().f_91074_;
                if (player == null) return;
                // Entities are matched by id. The attacker kick is checked first, so it wins if
                // both match.
                boolean euBato = player.m_19879_() == self.m_19879_();
                boolean parceiroBato = partner != null && player.m_19879_() == partner.m_19879_();
                if (euBato) FightCamera.kick(1.6F, 0.04F, 10.0F);
                else if (parceiroBato) FightCamera.kick(1.8F, 0.0F, 10.0F);
                else {
                    double dist = player.m_20270_(self);
                    if (dist < 16.0) {
                        // Linear falloff by distance: at 4 blocks the strength is 0.8 × 0.75 =
                        // 0.6, and it reaches zero at 16.
                        FightCamera.kickNearby((float) (0.8 * (1.0 - dist / 16.0)), 0.0F, 8.0F);
                    }
                }
                if (euBato || parceiroBato) {
                    // The partner gets variant -1, which means the flash only, with no stage
                    // banner.
                    tela(dono, now, euBato ? stage : -1, pkt.extra());
                }
            }
            case 3 -> {
                // SOLTA: só o som.
                sons(now, "SOLTA", pkt.pos());
            }
            case 4 -> {
                // FIM: corta e solta a animação e a orientação.
                FightAnimator.cut(self.m_19879_(), dono, now);
                FightAnimator.stop(self.m_19879_(), dono, now);
                FightAnimator.unface(self.m_19879_(), dono, now);
            }
            // Unknown event codes fall through silently.
            default -> { /* evento desconhecido: ignorado */ }
        }
    }

    /**
     * PLANO lateral da câmera de quem ataca: enquadra o meio entre o reaparecer e o ponto de
     * encontro, aperta o FOV entre o golpe e o sossego e devolve a câmera suavemente no fim.
     */
    private static void plano(Dono dono, float t0, int execuDepois, Vec3 pos, float yaw, int stage) {
        double a = Math.toRadians(yaw);
        Vec3 frente = new Vec3(-Math.sin(a), 0.0, Math.cos(a));
        // The forward vector turned 90° in the horizontal plane. The camera sits 4.6 blocks out
        // along it.
        Vec3 lado = new Vec3(-frente.f_82481_, 0.0, frente.f_82479_);
        Vec3 meio = pos.m_82549_(frente.m_82490_(PursuitTimelines.ENCONTRO[stage][0]))
                .m_82520_(0.0, PursuitTimelines.ENCONTRO[stage][1] + 0.3, 0.0);
        // The camera looks at the point halfway between chest height at the reveal and the meeting
        // point.
        Vec3 atCamera = pos.m_82520_(0.0, 1.0, 0.0).m_165921_(meio, 0.5);
        Vec3 camera = atCamera
                .m_82549_(lado.m_82490_(4.6))
                .m_82520_(0.0, 0.6 + (stage == 1 ? 1.2 : stage == 2 ? -0.4 : 0.0), 0.0);
        // The FOV tightens from 4 to 7 ticks after the delay. With a delay of 2 that is dt 6 to 9.
        // After that the hold lasts one more tick, then the camera blends back over 5 ticks and is
        // done at dt 15.
        float executou = 4 + execuDepois;
        float sossego = 7 + execuDepois;
        // termina = t0 + sossego + 6, the same moment the blend-back reaches zero.
        float termina = t0 + sossego + 6.0F;
        FightCamera.direct(dono, 30, (t, partial) -> {
            float dt = t - t0;
            // Returning null outside the window gives the camera back.
            if (dt < 0.0F || t > termina) return null;
            return new FightCamera.Plan(
                    camera,
                    atCamera,
                    dt >= executou && dt < sossego ? 0.86F : 0.94F,
                    dt < 0.5F ? 1 : 0,
                    dt < sossego + 1.0F ? 1.0F : 1.0F - FightScreen.smooth((dt - sossego - 1.0F) / 5.0F),
                    0.0F);
        });
    }

    /**
     * TELA do impacto: o flash (quando os impact frames estão ligados) e, para quem bateu
     * ({@code variant} >= 0), a faixa do estágio com a chave dos elos por baixo.
     * {@code variant} negativo = só o flash.
     */
    private static void tela(Dono dono, float at, int variant, int extra) {
        FightScreen.paint(dono, 30, new FightScreen.Painter() {
            // 14 ticks is exactly when the banner fade-out ends (8.4 + 5.6).
            @Override public boolean active(float now) { return now - at < 14.0F; }
            @Override public boolean takesOver(float now) {
                return now - at < 1.2F && FightScreen.impactFramesOn();
            }
            @Override public void paint(GuiGraphics g, float now, int w, int h) {
                float dt = now - at;
                // The flash covers only the first 1.2 ticks, matching takesOver.
                if (dt < 1.2F && FightScreen.impactFramesOn())
                    FightScreen.impactFrame(g, w, h, w / 2.0F, h * 0.46F);
                if (variant < 0) return;
                FightScreen.headline(at);
                // The fade-in runs over 1.4 ticks. The fade-out starts at 8.4 and runs over 5.6
                // ticks.
                float fade = (dt < 1.4F ? dt / 1.4F
                        : 1.0F - FightScreen.smooth((dt - 8.4F) / 5.6F))
                        * FightScreen.headlineAlpha(at, now);
                // The pop scale eases from 1.25 down to 1.0 over 3.5 ticks.
                float pop = 1.25F - 0.25F * FightScreen.smooth(dt / 3.5F);
                Component carimbo = FightScreen.text(CARIMBO[variant]);
                // An extra of 2 or more shifts the banner by 28 to leave room.
                float headlineY = FightScreen.headlineY(at, w, h, h * 0.30F, 2.4F,
                        extra >= 2 ? 28.0F : 0.0F);
                FightScreen.title(g, carimbo, w / 2.0F, headlineY, 2.4F, pop,
                        0xEBC568, 0x1A1206, fade, w * 0.8F);
                // Elos: a chave abaixo da faixa, quando houver.
                String chave = PerseguicaoElos.chaveDosElos(extra);
                // When the key is null, no label is drawn under the banner.
                if (chave != null) {
                    FightScreen.label(g, FightScreen.text(chave), w / 2.0F, headlineY + 22.0F,
                            1.0F, 0xE4EDF3, 0x0B1218, fade * 0.9F);
                }
            }
        });
    }

    // ── helpers ─────────────────────────────────────────────────────

    private static boolean eu(Entity e) {
        var p = Minecraft.m_91087_().f_91074_;
        // With no local player this is always false.
        return p != null && p.m_19879_() == e.m_19879_();
    }

    /** Direção horizontal apontada pelo yaw. */
    private static Vec3 chao(float yaw) {
        double a = Math.toRadians(yaw);
        return new Vec3(-Math.sin(a), 0.0, Math.cos(a));
    }

    /** Solta o efeito com a duração tabelada para o nome; nomes sem duração são ignorados. */
    private static void efeito(float now, String nome, Vec3 pos, Vec3 frente, double escala) {
        Integer dur = PursuitTimelines.FX_DUR.get(nome);
        // Names with no entry in FX_DUR spawn nothing.
        if (dur == null) return;
        FightEffects.spawn(now, FX, "perseguicao_fx." + nome,
                dur, escala, FightEffects.fixed(pos, frente));
    }

    private static void sons(float now, String evento, Vec3 pos) {
        PursuitTimelines.Som[] lista = PursuitTimelines.SONS.get(evento);
        // Events with no sound list are skipped. Otherwise every entry is copied into a cue and
        // scheduled together from now.
        if (lista == null) return;
        FightSounds.Cue[] notas = new FightSounds.Cue[lista.length];
        for (int i = 0; i < lista.length; i++) {
            notas[i] = new FightSounds.Cue(lista[i].t(), lista[i].id(), lista[i].volume(), lista[i].tom());
        }
        FightSounds.schedule(now, notas, pos);
    }
}
