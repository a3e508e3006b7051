/*
 * Turns fight scene packets into client-side animation, camera moves, afterimages, effects, sounds
 * and on-screen stamps. onClientSetup registers the animation file, routes channel 3 to accept and
 * channel 2 to ouvirPerseguicao, and installs the shared Tela painter. accept resolves the actor
 * and target, reads the fight clock once and dispatches on the event code to one handler per
 * stage. Those handlers share SUMIU, so an appearance starts at least a tick after the vanish, and
 * they write tick timestamps into TELA, which draws from those times alone. The chase channel
 * paints a prompt keyed by the victim's id and moves avisoAte, which avisoNaTela reads.
 */
package com.dragonminez.champions.fight.zanzoken.client;

import com.dragonminez.champions.client.ChampionsCombatIndicator;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.client.hotbar.ChampionsHotbarLayout;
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
import com.dragonminez.champions.fight.zanzoken.ZanzokenTimelines;
import com.dragonminez.client.gui.hud.ChampionsCrosshair;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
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
 * Zanzoken no cliente: traduz o scene (S2C) em animação, câmera, afterimages, efeitos e sons agendados,
 * e desenha os carimbos e o aviso da perseguição na tela.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ZanzokenClient {

    /**
     * Ownership key for the animator, facing and camera calls; because records compare by value, a
     * Dono built later from the same id matches, which is what lets fim and ouvirPerseguicao stop
     * what some and aparece started.
     */
    private record Dono(int defenderId) {}

    /**
     * Key for the chase prompt painter of one victim; release(new Aviso(id)) matches the painter
     * added in avisar through record equality.
     */
    private record Aviso(int victimId) {}

    private ZanzokenClient() {}

    // ===== assets ============================================================
    public static final ResourceLocation ANIMACOES = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/races/zanzoken.animation.json");
    /**
     * Effect set whose animations efeito addresses as "zanzoken_fx." followed by a FX_DUR key.
     */
    private static final com.dragonminez.champions.fight.client.FightEffects.FxSet FX =
            com.dragonminez.champions.fight.client.FightEffects.FxSet.of("zanzoken_fx");

    // ===== paleta do selo =====================================================
    private static final int ECO      = 0x8FD0FF;
    private static final int AZUL     = 0x9FD4FF;
    private static final int OURO     = 0xEBC568;
    private static final int ROXO     = 0xB987FF;
    private static final int CINZA    = 0x8C9DAC;
    private static final int CLARO    = 0xE4EDF3;
    private static final int CONTORNO = 0x0B1218;

    /** Quando cada entidade sumiu; a aparição só começa um tick depois disso. */
    private static final Map<Integer, Float> SUMIU = new HashMap<>();

    /**
     * One painter for the whole client, registered once in onClientSetup; handlers only stamp its
     * time fields, and it works out from them when and what to draw.
     */
    private static final Tela TELA = new Tela();

    // ===== cliente ===========================================================

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the registrations on the main thread after the parallel setup phase.
        event.enqueueWork(() -> {
            FightAnimator.registerAnimations(ANIMACOES);
            // The channel numbers decide which scene packets reach each handler.
            FightClientNet.register(3, ZanzokenClient::accept);
            FightClientNet.register(2, ZanzokenClient::ouvirPerseguicao);
            FightScreen.paint(TELA, 32, TELA);
        });
    }

    public static void accept(FightSceneS2C s) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Packets are dropped while no level is loaded or when id a does not resolve to a living
        // entity.
        if (level == null || !(level.m_6815_(s.a()) instanceof LivingEntity actor)) {
            return;
        }
        // A negative b means the scene has no target, and a non-living entity is treated the same
        // way.
        Entity targetEnt = s.b() >= 0 ? level.m_6815_(s.b()) : null;
        LivingEntity target = targetEnt instanceof LivingEntity lv ? lv : null;
        // The tick is read once, so every animation, effect and sound scheduled for this packet
        // shares the same start time.
        float now = FightClock.tick();
        // The Dono is keyed by the actor, so every stage of one actor's zanzoken shares a single
        // owner.
        Dono dono = new Dono(actor.m_19879_());

        // Codes 0 to 7 map to vanish, whiff, appear, counter, release, end, dodge and the timing
        // warning; any other code is ignored.
        switch (s.event()) {
            case 0 -> some(s, actor, target, dono, now);
            case 1 -> vazio(s, target, dono, now);
            case 2 -> aparece(s, actor, dono, now);
            case 3 -> contra(s, actor, target, now);
            case 4 -> {
                sons(now, "SOLTA", s.pos());
                // Only the local actor gets the virou stamp, while everyone nearby hears the
                // sound.
                if (eu(actor)) TELA.virou = now;
            }
            case 5 -> fim(actor, target, dono, now);
            case 6 -> esquiva(s, actor, now);
            case 7 -> {
                // Value 0 selects the late message and any other value the early one.
                if (eu(actor)) TELA.aviso(now, s.value() == 0
                        ? "gui.dragonminez.zanzoken.tarde" : "gui.dragonminez.zanzoken.cedo");
            }
            default -> {}
        }
    }

    private static void some(FightSceneS2C s, LivingEntity actor, LivingEntity target, Dono dono, float now) {
        // extra carries bit flags: bit 0 picks the early effect and sound, and bit 2 marks a
        // counter; for example extra=0b101 plays "cedo" and CEDO and sets no stamp.
        int f = s.extra();
        boolean cedo = (f & 1) != 0;
        boolean contra = (f & 0b100) != 0;
        // The pose is sampled before the animator calls below replace the actor's clips, so the
        // echo copies what the actor was doing.
        String pose = poseDoEco(actor);
        FightAnimator.stopFrom(actor.m_19879_(), 10, now);
        FightAnimator.clearAdditive(actor.m_19879_());
        FightAnimator.play(actor.m_19879_(), dono, 32, now,
                FightAnimator.loop("combat.per_some", 0));

        // Only the neutral ground pose gets phase 2.0; every other pose uses 0.
        double fase = "combat.rea_media_rosto".equals(pose) ? 2.0 : 0.0;
        FightAfterimages.spawn(new FightAfterimages.Echo(now, s.pos(), s.yaw(), pose, fase,
                ECO, 0.5f, 6f, escala(actor), target == null ? -1 : target.m_19879_()));
        efeito(now, cedo ? "cedo" : "some", s.pos(), frente(s.yaw()), escala(actor));
        sons(now, cedo ? "CEDO" : "SOME", s.pos());
        // Recorded so that aparece can push its start to at least one tick after this vanish.
        SUMIU.put(actor.m_19879_(), now);
        // Vanishing ends any chase prompt that is showing for this entity.
        FightScreen.release(new Aviso(actor.m_19879_()));

        if (eu(actor)) {                               // um tranco na câmera de quem sumiu
            FightCamera.kick(0.4f, -0.05f, 6f);
            // The perfect stamp fires only when bits 0, 1 and 2 of extra are all clear.
            if (!cedo && !contra && (f & 0b10) == 0) TELA.zanzoken = now;
        }
    }

    private static void vazio(FightSceneS2C s, LivingEntity target, Dono dono, float now) {
        int v = s.value();
        float yaw = s.yaw();
        // With no target, or a value outside 0..2, no clip is played, but the effect and sound
        // still run.
        if (target != null && v >= 0 && v < ZanzokenTimelines.CLIPE_VAZIO.length) {
            FightAnimator.play(target.m_19879_(), dono, 32, now,
                    FightAnimator.hold(ZanzokenTimelines.CLIPE_VAZIO[v], 0));
            // The clip is held and the facing is locked for 10 ticks, the same length as the
            // "vazio" entry in FX_DUR.
            FightAnimator.stop(target.m_19879_(), dono, now + 10);
            FightAnimator.face(target.m_19879_(), dono, 32, now, now + 10, () -> yaw);
        }
        // Scaling by -1 points the whiff effect opposite to the scene's facing.
        efeito(now, "vazio", s.pos(), frente(yaw).m_82490_(-1), 1.0);
        sons(now, "VAZIO", s.pos());
        if (target != null && eu(target)) FightCamera.kick(0.5f, -0.03f, 6f);
    }

    private static void aparece(FightSceneS2C s, LivingEntity actor, Dono dono, float now) {
        int f = s.extra();
        // Any of bits 0 or 1 set means no counter follows, so the actor is only stopped and no
        // counter clip or camera plan is used.
        boolean semContra = (f & 0b11) != 0;
        float yaw = s.yaw();
        com.dragonminez.champions.fight.client.FightBodies.snap(
                actor, s.pos(), yaw);
        // Example: a vanish stamped at tick 100 with the appearance arriving at 100 gives t0=101,
        // while an arrival at 105 keeps t0=105.
        float t0 = Math.max(now, SUMIU.getOrDefault(actor.m_19879_(), now) + 1);
        if (semContra) {
            FightAnimator.stop(actor.m_19879_(), dono, t0);
        } else {
            FightAnimator.play(actor.m_19879_(), dono, 32, t0,
                    FightAnimator.hold(ZanzokenTimelines.CLIPE_CONTRA, 0));
            FightAnimator.stop(actor.m_19879_(), dono, t0 + 12);
            // Facing is locked from now, although the clip itself starts at t0.
            FightAnimator.face(actor.m_19879_(), dono, 32, now, t0 + 12, () -> yaw);
            // Only the player who appears gets the over-the-shoulder camera.
            if (eu(actor)) plano(dono, t0, s.pos(), yaw);
        }
        efeito(now, "aparece", s.pos(), frente(yaw), escala(actor));
        sons(now, "APARECE", s.pos());
        // The dodge stamp needs the local actor, the no-counter case and bit 2 clear.
        if (eu(actor) && semContra && (f & 0b100) == 0) TELA.esquivou = now;
    }

    private static void contra(FightSceneS2C s, LivingEntity atacante, LivingEntity rebatedor, float now) {
        if (rebatedor != null) {
            // Here the target is the side being countered, and its animations from layer 30 onward
            // are cut at once.
            FightAnimator.stopFrom(rebatedor.m_19879_(),
                    30, now);
        }
        efeito(now, "contra", s.pos(), frente(s.yaw()), 1.0);
        sons(now, "CONTRA", s.pos());
        LocalPlayer eu = Minecraft.m_91087_().f_91074_;
        // The effect and sound are already queued, so only the camera and stamps are skipped when
        // there is no local player.
        if (eu == null) return;
        if (eu.m_19879_() == atacante.m_19879_()) {
            FightCamera.kick(1.5f, 0.04f, 9f);
            TELA.impacto = now;
            TELA.contra = now;
        } else if (rebatedor != null && eu.m_19879_() == rebatedor.m_19879_()) {
            FightCamera.kick(1.8f, 0f, 10f);
            TELA.impacto = now;
        } else {                                        // quem assiste sente menos quanto mais longe
            double d = eu.m_20270_(atacante);
            // Bystanders get a kick that weakens with distance; at d=8 the strength is
            // 0.7*(1-0.5)=0.35, and from 16 blocks on there is none.
            if (d < 16) FightCamera.kickNearby((float) (0.7 * (1 - d / 16)), 0f, 8f);
        }
    }

    private static void fim(LivingEntity actor, LivingEntity pupilo, Dono dono, float now) {
        FightAnimator.stop(actor.m_19879_(), dono, now);
        FightAnimator.unface(actor.m_19879_(), dono, now);
        if (pupilo != null) {
            FightAnimator.stop(pupilo.m_19879_(), dono, now);
            FightAnimator.unface(pupilo.m_19879_(), dono, now);
        }
        // Clearing the vanish time keeps a stale value from delaying a later appearance by the
        // same actor.
        SUMIU.remove(actor.m_19879_());
    }

    private static void esquiva(FightSceneS2C s, LivingEntity actor, float now) {
        // The echo matches the one in some, but with 0.22f in place of 0.5f, phase 0 and no
        // tracked target.
        FightAfterimages.spawn(new FightAfterimages.Echo(now, s.pos(), s.yaw(),
                poseDoEco(actor),
                0, ECO, 0.22f, 6f, escala(actor), -1));
        sons(now, "ESQUIVA", s.pos());
        FightScreen.release(new Aviso(actor.m_19879_()));
    }

    /**
     * Eventos da perseguição: soltam o dono do animador e da câmera e, para a vítima local,
     * acendem ou apagam o aviso da tecla de zanzoken.
     */
    public static void ouvirPerseguicao(FightSceneS2C s) {
        LocalPlayer eu = Minecraft.m_91087_().f_91074_;
        if (eu == null) return;
        float now = FightClock.tick();
        // Event 0 frees everything owned by entity a; when a is the local player, the stamps from
        // its run are cleared as well, though the impact frame and the warning are kept.
        if (s.event() == 0) {
            Dono dono = new Dono(s.a());
            FightAnimator.stop(s.a(), dono, now);
            FightAnimator.unface(s.a(), dono, now);
            com.dragonminez.champions.fight.client.FightCamera.release(dono);
            if (s.a() == eu.m_19879_()) TELA.limpar();
        }
        // Everything below concerns the local player only when it is the victim b.
        if (s.b() != eu.m_19879_()) return;
        if ((s.event() == 0 && s.value() != 3)
                || (s.event() == 1 && s.value() == 3)) {
            com.dragonminez.champions.fight.client.FightCamera.returnFromOldCameras();
        }
        if (s.event() == 0 && s.value() != 3) {
            // rec is clamped to 0..2: rec=0 lights the prompt at now+2, closes it at now+6 and
            // sets avisoAte to now+16; rec=2 closes it at now+4 and sets avisoAte to now+18.
            int rec = Mth.m_14045_(s.extra(), 0, 2);
            avisar(eu.m_19879_(), now, now + 2, now + Math.max(3, 6 - rec), true);
            avisoAte = now + 14 + rec + 2;
        } else if (s.event() == 1 && s.value() == 3) {
            // This prompt is lit at once, has no ring, closes at now+8, and avisoNaTela reports it
            // until now+10.
            avisar(eu.m_19879_(), now, now, now + 6 + 2, false); // sem anel
            avisoAte = now + 6 + 4;
        } else if (s.event() == 2 || s.event() == 4) {
            // Events 2 and 4 remove the prompt, and event 4 also makes avisoNaTela false straight
            // away.
            FightScreen.release(new Aviso(eu.m_19879_()));
            if (s.event() == 4) avisoAte = -99;
        }
    }

    /** Se o aviso da perseguição ainda está na tela. */
    public static boolean avisoNaTela() { return FightClock.now() < avisoAte; }

    /**
     * -99 keeps the deadline in the past until a chase event moves it; avisoNaTela compares it
     * against FightClock.now().
     */
    private static float avisoAte = -99;

    /**
     * Aviso da perseguição perto da mira: a tecla do zanzoken e o nome do golpe, acesos entre
     * {@code acende} e {@code fecha}, com um anel que se fecha sobre a tecla quando {@code anel}.
     */
    private static void avisar(int id, float t0, float acende, float fecha, boolean anel) {
        FightScreen.paint(new Aviso(id), 31, new FightScreen.Painter() {
            @Override public boolean active(float now) {
                // The painter stays registered until 2 ticks after fecha, so the fade-out below
                // can finish.
                return now >= t0 && now < fecha + 2;
            }

            @Override public boolean claimsCenter(float now) {
                return now >= t0 && now < fecha + 2;
            }

            @Override public void paint(GuiGraphics g, float now, int w, int h) {
                boolean aceso = now >= acende && now < fecha;
                // Alpha rises over 1.5 ticks from t0, falls over 2 ticks after fecha, and is
                // scaled to 0.55 while unlit; for example, at t0+0.75 while unlit it is
                // 0.5*0.55=0.275.
                float sai = now >= fecha ? 1 - (now - fecha) / 2 : 1;
                float a = Mth.m_14036_((now - t0) / 1.5f, 0, 1) * sai * (aceso ? 1 : 0.55f);
                // Nearly invisible frames are skipped entirely.
                if (a <= 0.02f) return;
                Font font = Minecraft.m_91087_().f_91062_;
                Component tecla = Component.m_237113_(ChampionsCombatIndicator.vanishKey())
                        .m_130948_(FightScreen.style());
                Component nome = FightScreen.text("gui.dragonminez.zanzoken.perfeito");
                // The key box is the key's text width plus 12 of padding, and the name is drawn at
                // 0.8 scale, so its width is scaled to match.
                int kw = font.m_92852_(tecla) + 12;
                int kh = 15;
                float nk = 0.8f;
                float nw = font.m_92852_(nome) * nk;
                float[] mira = ChampionsCrosshair.reticle();
                // Without a reticle, the screen centre is used.
                float mx = mira == null ? w / 2f : mira[0];
                float my = mira == null ? h / 2f : mira[1];
                float total = kw + 6 + nw;
                // The row is clamped to stay 4 px inside both edges; the Math.max keeps the upper
                // bound at least 4 when the row is wider than the screen.
                float x0 = Mth.m_14036_(mx - total / 2, 4, Math.max(4, w - 4 - total));
                float cy = my + 40;
                // sobe para cima da mira se embaixo esbarra no status de combate ou na hotbar
                OverlayPacking.Box caixa = ChampionsOverlayFrame.slot("combat_status");
                // 26 is the half-height margin; if the row below the reticle would overlap the
                // combat status box or come within 2 px of the hotbar's top, it moves 40 above the
                // reticle.
                if (caixa != null && cy + 26 > caixa.y() && cy - 26 < caixa.y() + caixa.height()) {
                    cy = my - 40;
                } else if (cy + 26 > ChampionsHotbarLayout.reservation(w, h).y() - 2) {
                    cy = my - 40;
                }
                // blink swings between 0 and 1 with the sine of now*1.6.
                float blink = 0.5f + 0.5f * Mth.m_14031_(now * 1.6f);
                FightScreen.choice(g, Math.round(x0), Math.round(cy - kh / 2f), kw, kh, aceso, a, blink, OURO);
                FightScreen.label(g, tecla, x0 + kw / 2f, cy + 0.5f, 1, aceso ? CLARO : CINZA, -1, a);
                FightScreen.label(g, nome, x0 + kw + 6 + nw / 2, cy + 0.5f, nk, aceso ? OURO : CINZA,
                        CONTORNO, a);
                if (anel && aceso) {
                    // While lit, the ring eases from radius 26 down to half the key width plus 2
                    // between acende and fecha; Math.max(1, …) avoids dividing by zero when both
                    // are equal.
                    float u = FightScreen.smooth((now - acende) / Math.max(1, fecha - acende));
                    FightScreen.ring(g, x0 + kw / 2f, cy, Mth.m_14179_(u, 26, kw * 0.5f + 2), 1.5f,
                            FightScreen.argb(0.85f * a, OURO));
                }
            }
        });
    }

    /** Carimbos do zanzoken na tela (perfeito, esquivou, contra, virou, avisos) e o quadro de impacto. */
    private static final class Tela implements FightScreen.Painter {
        /**
         * Each field is the tick its stamp fired, with -99 meaning never; the stamps stay active
         * for 16 ticks, virou for 24 and the impact frame for 1.2.
         */
        float zanzoken = -99, esquivou = -99, contra = -99, virou = -99, impacto = -99,
                aviso = -99;
        String avisoChave;

        void aviso(float now, String chave) { aviso = now; avisoChave = chave; }

        void limpar() { virou = contra = esquivou = zanzoken = -99; }

        @Override public boolean active(float now) {
            return now - impacto < 1.2f || now - zanzoken < 16 || now - esquivou < 16
                    || now - contra < 16 || now - virou < 24 || now - aviso < 16;
        }

        @Override public boolean takesOver(float now) {
            // The impact frame takes over the screen only in its 1.2-tick window, and only while
            // impact frames are enabled.
            return now >= impacto && now - impacto < 1.2f && FightScreen.impactFramesOn();
        }

        @Override public void paint(GuiGraphics g, float now, int w, int h) {
            if (now >= impacto && now - impacto < 1.2f && FightScreen.impactFramesOn()) {
                FightScreen.impactFrame(g, w, h, w / 2f, h * 0.46f);
            }
            float piso = h * 0.28f;
            // carimbos que chegam logo depois do líder entram no mesmo grupo e dividem a mesma manchete
            float lider = Math.max(zanzoken, esquivou);
            // A counter within 30 ticks after the leader joins the leader's group; virou joins
            // within 40 of the leader, or else of the counter group. Example: zanzoken 100, contra
            // 110, virou 145 gives cGrupo 100 and, at 45 ticks, vGrupo 145.
            float cGrupo = lider > -99 && contra - lider >= 0 && contra - lider < 30 ? lider : contra;
            float vGrupo = lider > -99 && virou - lider >= 0 && virou - lider < 40 ? lider
                    : cGrupo > -99 && virou - cGrupo >= 0 && virou - cGrupo < 40 ? cGrupo
                    : virou;
            // For 64 ticks after the newest group time, the headline height comes from
            // FightScreen; otherwise the rows sit at 28% of the screen height.
            float topo = Math.max(lider, Math.max(cGrupo, vGrupo));
            float y = (topo > -98 && now - topo < 64)
                    ? FightScreen.headlineY(topo, w, h, piso, 2.6f, 49) : piso;
            // zanzoken and esquivou share the top row, and the counter and virou rows sit 22 and
            // 40 below it.
            carimbo(g, now, zanzoken,  zanzoken, 16, "gui.dragonminez.zanzoken.perfeito", 2.6f, AZUL, w, y);
            carimbo(g, now, esquivou,  esquivou, 16, "gui.dragonminez.zanzoken.esquivou",  1.9f, AZUL, w, y);
            carimbo(g, now, contra,    cGrupo, 16, "gui.dragonminez.zanzoken.contra",    1.7f, OURO, w, y + 22);
            carimbo(g, now, virou,     vGrupo, 24, "gui.dragonminez.zanzoken.virou",     1.4f, ROXO, w, y + 40);
            if (avisoChave != null && now - aviso < 16) {
                // The warning is kept at least 8% of the screen height below the headline.
                float yAviso = Math.max(y + h * 0.08f,
                        FightScreen.headlineY(aviso, w, h, h * 0.36f, 1.2f, 0));
                carimbo(g, now, aviso, aviso, 16, avisoChave, 1.2f, CINZA, w, yAviso);
            }
        }

        private static void carimbo(GuiGraphics g, float now, float t0, float grupo, float dur, String chave,
                                    float k, int cor, int w, float y) {
            // u is the fraction of dur elapsed, and nothing is drawn outside [0,1).
            float u = (now - t0) / dur;
            if (u < 0 || u >= 1) return;
            FightScreen.headline(grupo);
            // Alpha ramps up over the first 8% of u, then follows 1 minus smooth((u-0.6)/0.4);
            // with dur 16 the ramp ends at 1.28 ticks.
            float dis = u < 0.08f ? u / 0.08f : 1 - FightScreen.smooth((u - 0.6f) / 0.4f);
            dis *= FightScreen.headlineAlpha(grupo, now);
            // Scale starts at 1.25 and shrinks by 0.25 times smooth(u/0.25), so the settling
            // happens in the first quarter.
            float s = 1.25f - 0.25f * FightScreen.smooth(u / 0.25f);
            Component c = FightScreen.text(chave);
            FightScreen.title(g, c, w / 2f, y, k, s, cor, CONTORNO, dis, w * 0.8f);
        }
    }

    /** Plano de câmera por trás, logo depois da aparição, olhando para o alvo. */
    private static void plano(Dono dono, float t0, Vec3 atras, float yaw) {
        Vec3 f = frente(yaw);
        // lado is the facing turned a quarter around the vertical axis, which gives the camera's
        // sideways offset.
        Vec3 lado = new Vec3(-f.f_82481_, 0, f.f_82479_);
        Vec3 alvo = atras.m_82549_(f.m_82490_(ZanzokenTimelines.ATRAS)).m_82520_(0, 1, 0);
        // The camera sits 3.3 behind the appearance point, 1.5 to the side and 2.15 up, and looks
        // at a point 72% of the way from head height toward alvo.
        Vec3 cam = atras.m_82549_(f.m_82490_(-3.3)).m_82549_(lado.m_82490_(1.5))
                .m_82520_(0, 2.15, 0);
        Vec3 olho = atras.m_82520_(0, 1.2, 0).m_165921_(alvo, 0.72);
        float ia = 4, fim = 6;
        FightCamera.direct(dono, 32, (now, p) -> {
            float u = now - t0;
            // The plan returns null before t0 and after t0+10, which hands the camera back.
            if (u < 0 || u > fim + 4) return null;
            // aproxima entre ia e fim, depois o peso cai até soltar a câmera
            float zoom = u >= ia && u < fim ? 0.86f : 0.94f;
            // Weight is full until tick 6, then eases out over 4 ticks; zoom tightens to 0.86 only
            // between ticks 4 and 6.
            float peso = u < fim ? 1 : 1 - FightScreen.smooth((u - fim) / 4);
            return new FightCamera.Plan(cam, olho, zoom, u < 0.5f ? 1 : 0, peso, 0);
        });
    }

    // ===== utilitários =======================================================

    private static boolean eu(Entity e) {
        LocalPlayer eu = Minecraft.m_91087_().f_91074_;
        return eu != null && eu.m_19879_() == e.m_19879_();
    }

    private static Vec3 frente(float yaw) {
        // Yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0), on the horizontal plane only.
        double r = Math.toRadians(yaw);
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    private static float escala(LivingEntity e) {
        // Scale is height divided by 1.8 with a floor of 0.6; a 0.9-high entity gets 0.6 rather
        // than 0.5.
        return Math.max(0.6f, e.m_20206_() / 1.8f);
    }

    /** Pose do eco: o clipe de combate atual ou, sem ele, uma pose neutra de chão ou de voo. */
    private static String poseDoEco(LivingEntity actor) {
        String clip = FightAnimator.clipName(actor);
        // The vanish loop is excluded so that an echo never copies it, and non-combat clips fall
        // back to a neutral pose.
        if (clip != null && clip.startsWith("combat.")
                && !clip.equals("combat.per_some")) return clip;
        return actor.m_20096_() ? "combat.rea_media_rosto" : "combat.rea_voo";
    }

    private static void efeito(float now, String anim, Vec3 pos, Vec3 dir, double escala) {
        // Names missing from FX_DUR spawn nothing, so they must match its lowercase keys.
        Integer dur = ZanzokenTimelines.FX_DUR.get(anim);
        if (dur != null) {
            FightEffects.spawn(now, FX, "zanzoken_fx." + anim, dur.intValue(), escala,
                    FightEffects.fixed(pos, dir));
        }
    }

    /** agenda os sons da etapa. */
    private static void sons(float now, String chave, Vec3 pos) {
        // Each Som becomes a Cue with the same fields, and the whole list is scheduled at one
        // position.
        ZanzokenTimelines.Som[] l = ZanzokenTimelines.SONS.get(chave);
        if (l == null) return;
        FightSounds.Cue[] cues = new FightSounds.Cue[l.length];
        for (int i = 0; i < l.length; i++)
            cues[i] = new FightSounds.Cue(l[i].t(), l[i].id(), l[i].volume(), l[i].tom());
        FightSounds.schedule(now, cues, pos);
    }
}
