/*
 * Handles two kinds of fight-scene packets on the client, the ultimate (scene 20) and the
 * superdash (scene 19), which registrar binds to FightClientNet by scene id. Each handler looks up
 * the attacker by the packet's id `a` and reads the tick from FightClock once. It then switches on
 * the event code to drive animation clips, facing toward the victim `b`, sounds, camera kicks and
 * AmeacaTela messages. The ultimate path also keeps per-attacker state in AmeacaClient.Corpo,
 * which soltar winds down when a scene ends. Any RuntimeException inside a handler is logged at
 * debug level, so a bad event drops only that event.
 */
package com.dragonminez.champions.fight.ameaca.client;

import com.dragonminez.champions.client.aura.ChampionsAuraState;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.ameaca.AmeacaResultado;
import com.dragonminez.champions.fight.ameaca.AmeacaTipo;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClientNet;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightSounds;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class AmeacaCenasCliente {

    private AmeacaCenasCliente() {}

    /**
     * Scene id and event codes for the ultimate, matched against the packet's event. DECLARA_KI
     * and DECLARA_CURTA are bit flags read from extra, and MOTIVO_PERFEITO is compared with value
     * in E_ERRO.
     */
    public static final class Ult {
        public static final int CENA = 20;
        public static final int E_DECLARA = 0;
        public static final int E_INVESTIDA = 1;
        public static final int E_PASSO = 2;
        public static final int E_CHOQUE = 3;
        public static final int E_ERRO = 4;
        public static final int E_EXPOSTO_FIM = 5;
        public static final int E_RECUSA = 6;
        public static final int E_CAPTURA = 7;
        public static final int E_CLASH = 8;
        public static final int E_ESTORNO = 9;
        public static final int E_FIM = 10;

        public static final int DECLARA_KI = 1;
        public static final int DECLARA_CURTA = 2;

        public static final int MOTIVO_PERFEITO = 20;

        private Ult() {}
    }

    /**
     * Scene id and event codes for the superdash. Only the codes that have a case in superdash do
     * anything; any other code falls to the default branch. CONTATO_GUARDA is a bit flag in extra.
     */
    public static final class Sd {
        public static final int CENA = 19;
        public static final int PREPARO = 0;
        public static final int IGNICAO = 1;
        public static final int BARREIRA = 2;
        public static final int ESTOURO = 3;
        public static final int CONTATO = 4;
        public static final int FREIO = 5;
        public static final int ESQUIVA = 6;
        public static final int FIM = 7;
        public static final int CACA = 8;
        public static final int SEM_RECURSO = 9;
        public static final int OBSTACULO = 10;
        public static final int EXPOSTO = 11;

        public static final int CONTATO_GUARDA = 1;
        public static final int FREIO_PERFEITO = 4;

        private Sd() {}
    }

    /**
     * Owner key handed to FightAnimator. Being a record, two instances with equal fields are
     * equal, so each event builds a fresh one. Tipo 1 is used for the scene's own clips, and tipo
     * 0 for the separate brake and miss clips.
     */
    record DonoCorpo(int entityId, int tipo) {}

    static void registrar() {
        FightClientNet.register(Ult.CENA, AmeacaCenasCliente::ultimate);
        FightClientNet.register(Sd.CENA, AmeacaCenasCliente::superdash);
    }

    /**
     * `at` is taken once, so every play, stop and sound in one event shares the same base tick.
     */
    static void ultimate(FightSceneS2C p) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        float at = FightClock.tick();
        try {
            // A negative id means there is no attacker. `atk` is also null when the entity isn't
            // loaded or isn't living, and in that case the Corpo state is still updated but the
            // visuals are skipped.
            Entity e = p.a() >= 0 ? level.m_6815_(p.a()) : null;
            LivingEntity atk = e instanceof LivingEntity le ? le : null;
            DonoCorpo dono = new DonoCorpo(p.a(), 1);
            // `rush` is sampled before InvestidaCliente gets first claim on the packet. If evento
            // returns true, the packet was consumed there and the switch is skipped.
            boolean rush = InvestidaCliente.desenhando(p.a());
            if (InvestidaCliente.evento(p, atk, at)) return;

            switch (p.event()) {
            case Ult.E_DECLARA -> {
                AmeacaClient.Corpo c = AmeacaClient.corpo(p.a());
                // value is the declaration length in ticks, with a minimum of 1. For example,
                // at=100 and value=0 give declaraAte=101.
                c.declaraAte = at + Math.max(1, p.value());
                c.visto = at;
                c.vitId = p.b();
                c.tipo = AmeacaTipo.ULTIMATE;
                if (atk == null) break;
                boolean ki = (p.extra() & Ult.DECLARA_KI) != 0;
                boolean curta = (p.extra() & Ult.DECLARA_CURTA) != 0;
                FightAnimator.clearAdditive(atk.m_19879_());
                FightAnimator.Clip clip = FightAnimator.hold(
                        ki ? "combat.ulp_declara_ki" : "combat.ulp_declara_rush", 2);
                // The short variant plays the same held clip 1.6 times faster.
                FightAnimator.play(atk.m_19879_(), dono, 27, at, curta ? clip.faster(1.6F) : clip);
                // The attacker turns toward the victim for 60 ticks.
                encarar(atk, p.b(), dono, at, at + 60);
                if (atk instanceof Player pl) ChampionsAuraState.strike(pl, 0.0);
                if (AmeacaClient.eu(atk.m_19879_())) FightCamera.kick(0.45F, 0.02F, 8);
            }
            case Ult.E_INVESTIDA -> {
                AmeacaClient.Corpo c = AmeacaClient.corpo(p.a());
                c.investida = true;
                // min ends any running declaration window now, and can never extend it.
                c.declaraAte = Math.min(c.declaraAte, at);
                c.ultimoEco = at - 2;
                c.visto = at;
                c.vitId = p.b();
                c.tipo = AmeacaTipo.ULTIMATE;
                if (atk == null) break;
                FightAnimator.play(atk.m_19879_(), dono, 27, at,
                        FightAnimator.loop("combat.ulp_investida", 1));
                encarar(atk, p.b(), dono, at, at + 60);
                FightSounds.play(atk.m_20182_().m_82520_(0.0, 1.0, 0.0),
                        new FightSounds.Cue(0, "champions_dash_comet", 0.6F, 1.20F), 1.0F);
                if (AmeacaClient.eu(atk.m_19879_())) FightCamera.kick(0.30F, -0.03F, 6);
            }
            case Ult.E_PASSO -> AmeacaClient.corpo(p.a()).visto = at;
            case Ult.E_CHOQUE -> {
                // The echo effect is skipped while InvestidaCliente is drawing the rush.
                if (atk != null && !rush) AmeacaClient.eco(atk, AmeacaTipo.ULTIMATE, p.b(), at);
                soltar(p.a(), dono, at);
                AmeacaResultado[] rs = AmeacaResultado.values();
                // Guard is flagged by bit 1 of extra or by the result ordinal in value
                boolean guarda = (p.extra() & 1) != 0
                        || (p.value() >= 0 && p.value() < rs.length
                        && rs[p.value()] == AmeacaResultado.GUARDA);
                // The guard effect needs a real victim id, because it is placed on `b`.
                if (guarda && p.b() >= 0) AmeacaClient.guarda(p.b(), p.pos(), at);
            }
            case Ult.E_ERRO -> {
                soltar(p.a(), dono, at);
                // extra carries the exposed ticks, with a minimum of 1. The exhaustion overlay is
                // applied unless value equals MOTIVO_PERFEITO (20).
                erro(atk, p.a(), "combat.ulp_erro", 12, Math.max(1, p.extra()),
                        p.value() != Ult.MOTIVO_PERFEITO, at);
            }
            case Ult.E_EXPOSTO_FIM -> {
                if (AmeacaClient.eu(p.a())) AmeacaTela.TELA.fimExposto(at);
            }
            case Ult.E_RECUSA -> {
                if (AmeacaClient.eu(p.a()))
                    AmeacaTela.TELA.recusa(at, chaveDaRecusa(p.value()));
            }
            // These outcomes only release the attacker's facing, clips and charge state.
            case Ult.E_CAPTURA, Ult.E_CLASH, Ult.E_FIM -> soltar(p.a(), dono, at);
            case Ult.E_ESTORNO -> {
                soltar(p.a(), dono, at);
                if (AmeacaClient.eu(p.a()))
                    AmeacaTela.TELA.recusa(at, "gui.dragonminez.ameaca.estorno");
            }
            default -> {}
            }
        } catch (RuntimeException ex) {
            LogUtils.getLogger().debug("[Champions] ultimate scene event {} failed: {}",
                    p.event(), ex.toString());
        }
    }

    /**
     * Maps a refusal code to a translation key, and codes 8 and 35 share one key. For example, 4
     * gives "gui.dragonminez.ameaca.recusa.recarga", and any code not listed gives the
     * "indisponivel" key.
     */
    static String chaveDaRecusa(int codigo) {
        String n = switch (codigo) {
            case 1 -> "sem_alvo";
            case 2 -> "sem_barra";
            case 3 -> "sem_ki";
            case 4 -> "recarga";
            case 5 -> "protegido";
            case 6 -> "ocupado";
            case 7 -> "regiao";
            case 8, 35
                -> "sem_espaco";
            case 9 -> "de_costas";
            case 10 -> "fora_da_janela";
            default -> "indisponivel";
        };
        return "gui.dragonminez.ameaca.recusa." + n;
    }

    /**
     * Superdash counterpart of ultimate, with the same attacker lookup and one base tick per
     * event, but it keeps no Corpo state.
     */
    static void superdash(FightSceneS2C p) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        float at = FightClock.tick();
        try {
            Entity e = p.a() >= 0 ? level.m_6815_(p.a()) : null;
            LivingEntity atk = e instanceof LivingEntity le ? le : null;
            DonoCorpo dono = new DonoCorpo(p.a(), 1);

            switch (p.event()) {
            case Sd.IGNICAO -> {
                if (atk != null) momento(atk, dono, "combat.sd_partida", 8, at);
            }
            case Sd.ESTOURO -> {
                if (atk != null) momento(atk, dono, "combat.sd_estouro", 8, at);
            }
            case Sd.CONTATO -> contato(atk, p, dono, at);
            case Sd.FREIO -> {
                soltar(p.a(), dono, at);
                if (atk != null) {
                    // A tipo-0 owner at layer 31 keeps the brake clip apart from the scene owner
                    // that soltar just stopped. The clip is stopped 12 ticks later.
                    DonoCorpo d = new DonoCorpo(atk.m_19879_(), 0);
                    FightAnimator.play(atk.m_19879_(), d, 31, at, FightAnimator.hold("combat.sd_freio", 1));
                    FightAnimator.stop(atk.m_19879_(), d, at + 12);
                    // Bit 1 of extra marks a brake in the air: the second cue becomes evasion2 at
                    // tick 3 instead of a ground impact at tick 2.
                    boolean noAr = (p.extra() & 1) != 0;
                    FightSounds.schedule(at, new FightSounds.Cue[] {
                            new FightSounds.Cue(0, "champions_fall_whoosh", 0.5F, 1.30F),
                            new FightSounds.Cue(noAr ? 3 : 2,
                                    noAr ? "evasion2" : "champions_ground_impact",
                                    noAr ? 0.4F : 0.35F, 1.20F),
                    }, (Supplier<Vec3>) () -> atk.m_20182_().m_82520_(0.0, 1.0, 0.0));
                }
                if (AmeacaClient.eu(p.a())) {
                    AmeacaTela.TELA.errou(at);
                    FightCamera.kick(0.6F, -0.02F, 6);
                }
            }
            case Sd.FIM -> soltar(p.a(), dono, at);
            case Sd.SEM_RECURSO -> {
                if (AmeacaClient.eu(p.a()))
                    AmeacaTela.TELA.recusa(at, "gui.dragonminez.ameaca.sem_recurso");
            }
            case Sd.EXPOSTO -> {
                // value is the exposed duration, with a minimum of 1. The overlay starts 12 ticks
                // in and lasts ticks-12, so it runs only above 16. For example, 20 gives 8 overlay
                // ticks from at+12, while 10 shows only the screen timer.
                int ticks = Math.max(1, p.value());
                if (AmeacaClient.eu(p.a())) AmeacaTela.TELA.exposto(at, ticks);
                if (atk != null && ticks > 6) {
                    float de = at + 12;
                    if (ticks > 16)
                        FightAnimator.additive(atk.m_19879_(), de,
                                AmeacaClipes.exausto(ticks - 12), 1.0F);
                }
            }
            default -> {}
            }
        } catch (RuntimeException ex) {
            LogUtils.getLogger().debug("[Champions] superdash scene event {} failed: {}",
                    p.event(), ex.toString());
        }
    }

    /**
     * Plays a superdash hit. golpe is clamped to 0..2 and picks both the clip from
     * AmeacaClipes.SD_GOLPE and the sound set.
     */
    private static void contato(LivingEntity atk, FightSceneS2C p, DonoCorpo dono, float at) {
        int golpe = Math.max(0, Math.min(2, p.value()));
        boolean guarda = (p.extra() & Sd.CONTATO_GUARDA) != 0;
        // Only a remote attacker is moved; the local player's own position is never corrected
        // here. m_20280_ is a squared distance, so >9 means more than 3 blocks.
        if (atk != null && p.b() >= 0 && !AmeacaClient.eu(atk.m_19879_())) {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            Entity vit = level == null ? null : level.m_6815_(p.b());
            // A remote attacker more than 3 blocks away is pulled to 2.2 blocks from the victim
            if (vit != null && atk.m_20280_(vit) > 9) {
                Vec3 d = atk.m_20182_().m_82546_(vit.m_20182_());
                // Skips the pull when the two entities coincide, since normalizing a near-zero
                // vector has no direction.
                if (d.m_82556_() > 1.0E-4) {
                    // For a victim at the origin and an attacker at (10,0,0), d normalizes to
                    // (1,0,0), so the target is (2.2,0,0).
                    Vec3 alvo = vit.m_20182_().m_82549_(d.m_82541_().m_82490_(2.2));
                    atk.m_6453_(alvo.f_82479_, alvo.f_82480_, alvo.f_82481_, atk.m_146908_(), atk.m_146909_(), 1, false);
                }
            }
        }
        if (atk != null) {
            String clipe = AmeacaClipes.SD_GOLPE[golpe];
            // A hit-stop: the clip sits near-frozen at frame 3 (speed 0.02) for 3 ticks, then
            // resumes from 3.2. It is stopped at at+10 and faces the victim until at+7.
            FightAnimator.play(atk.m_19879_(), dono, 27, at, FightAnimator.hold(clipe, 0).at(3).faster(0.02F));
            FightAnimator.play(atk.m_19879_(), dono, 27, at + 3,
                    FightAnimator.hold(clipe, 0).at(3.2F));
            FightAnimator.stop(atk.m_19879_(), dono, at + 3 + 10 - 3);
            if (p.b() >= 0) encarar(atk, p.b(), dono, at, at + 3 + 4);
        }
        // A guarded hit shows the guard effect instead of the strike sounds.
        if (guarda && p.b() >= 0) {
            AmeacaClient.guarda(p.b(), p.pos(), at);
        } else {
            FightSounds.Cue[] cues = switch (golpe) {
                case 0 -> new FightSounds.Cue[] {
                        new FightSounds.Cue(0, "knockback_character", 0.8F, 0.9F),
                        new FightSounds.Cue(0, "punch5", 0.7F, 0.85F),
                };
                case 1 -> new FightSounds.Cue[] {
                        new FightSounds.Cue(0, "punch6", 0.8F, 0.85F),
                };
                default -> new FightSounds.Cue[] {
                        new FightSounds.Cue(0, "punch3", 0.7F, 0.95F),
                        new FightSounds.Cue(0, "knockback_character", 0.45F, 1.1F),
                };
            };
            FightSounds.schedule(at, cues, p.pos());
        }
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me == null) return;
        // Guarding scales every kick to 0.6. The attacker, the victim and nearby watchers each get
        // a different strength.
        float k = guarda ? 0.6F : 1.0F;
        if (me.m_19879_() == p.a()) FightCamera.kick(1.2F * k, 0.035F * k, 8);
        else if (me.m_19879_() == p.b()) FightCamera.kick(1.6F * k, 0.04F * k, 9);
        else {
            // Watchers within 16 blocks get a linear falloff. For example, at d=8 with no guard,
            // the strength is 0.6*(1-0.5)=0.3.
            double d = me.m_20182_().m_82554_(p.pos());
            if (d < 16)
                FightCamera.kickNearby((float) (0.6 * k * (1 - d / 16)), 0, 7);
        }
    }

    /**
     * Miss reaction. The local attacker gets the miss and exposed screens. The held clip runs for
     * dur ticks, then the exhaustion overlay runs for ticks-dur, but only when ticks > dur+4. For
     * example, dur=12 and ticks=20 give 8 overlay ticks from at+12, while ticks=16 give none.
     */
    private static void erro(LivingEntity atk, int atkId, String clipe, int dur,
                             int ticks, boolean exausto, float at) {
        if (AmeacaClient.eu(atkId)) {
            AmeacaTela.TELA.errou(at);
            AmeacaTela.TELA.exposto(at, ticks);
            FightCamera.kick(0.6F, -0.02F, 6);
        }
        if (atk == null) return;
        DonoCorpo d = new DonoCorpo(atk.m_19879_(), 0);
        FightAnimator.play(atk.m_19879_(), d, 31, at, FightAnimator.hold(clipe, 1));
        FightAnimator.stop(atk.m_19879_(), d, at + dur);
        if (exausto && ticks > dur + 4)
            FightAnimator.additive(atk.m_19879_(), at + dur,
                    AmeacaClipes.exausto(ticks - dur), 1.0F);
        FightSounds.schedule(at, new FightSounds.Cue[] {
                new FightSounds.Cue(0, "champions_fall_whoosh", 0.6F, 1.1F),
                new FightSounds.Cue(2, "evasion1", 0.5F, 0.8F),
        }, (Supplier<Vec3>) () -> atk.m_20182_().m_82520_(0.0, 1.0, 0.0));
    }

    /**
     * Plays a held clip on the given owner at layer 27 and schedules its stop dur ticks later.
     */
    private static void momento(LivingEntity e, Object dono, String clipe, int dur, float at) {
        FightAnimator.play(e.m_19879_(), dono, 27, at, FightAnimator.hold(clipe, 1));
        FightAnimator.stop(e.m_19879_(), dono, at + dur);
    }

    /**
     * The yaw is computed by the supplier, so it follows the victim's current position. If the
     * victim can't be found, it falls back to the attacker's own f_20883_.
     */
    private static void encarar(LivingEntity atk, int vitId, Object dono, float de, float ate) {
        FightAnimator.face(atk.m_19879_(), dono, 27, de, ate, () -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            Entity vit = level == null ? null : level.m_6815_(vitId);
            return vit == null ? atk.f_20883_ : AmeacaClient.yaw(atk.m_20182_(), vit.m_20182_());
        });
    }

    /**
     * Ends the attacker's scene. CORPOS may have no entry, so only the animation owner is cleared
     * then. Otherwise the rush flag drops and the declaration window is capped at now.
     */
    private static void soltar(int atkId, DonoCorpo dono, float at) {
        AmeacaClient.Corpo c = AmeacaClient.CORPOS.get(atkId);
        if (c != null) {
            c.investida = false;
            c.declaraAte = Math.min(c.declaraAte, at);
        }
        FightAnimator.stop(atkId, dono, at);
        FightAnimator.unface(atkId, dono, at);
    }
}
