/*
 * Receives threat scene events from the server on channel 18 and keeps the client's view of them:
 * one Vista per session UUID, one Corpo per attacker entity id, and a last-guard time per victim
 * id. accept stamps each event with FightClock.tick() and sends it by event code to open, update,
 * dodge, resolve or close a session, or to show the victim's warning. tick, driven each unpaused
 * client tick by AmeacaMundo, prunes stale entries, spawns afterimages for attackers
 * mid-investida, and plays the lit-ring cue for the local victim. The public queries read the same
 * static maps for HUD and input, and limpar empties all three.
 */
package com.dragonminez.champions.fight.ameaca.client;

import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.ameaca.AmeacaRegras;
import com.dragonminez.champions.fight.ameaca.AmeacaResultado;
import com.dragonminez.champions.fight.ameaca.AmeacaTipo;
import com.dragonminez.champions.fight.client.FightAfterimages;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClientNet;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.fight.client.FightSounds;
import com.dragonminez.client.util.KeyBinds;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Porta de entrada do lado cliente: recebe as cenas de ameaça do servidor
 * e guarda o estado por sessão e por id de entidade.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AmeacaClient {

    /**
     * Only static state and handlers; never instantiated.
     */
    private AmeacaClient() {}

    /**
     * Animation file registered with FightAnimator during client setup.
     */
    public static final ResourceLocation ANIMACOES = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/races/ultimates_pvp.animation.json");

    static final int CAMADA = 27;
    static final int CAMADA_ERRO = 31;
    /**
     * Animation layer used for the guard clip played on the victim.
     */
    static final int CAMADA_GUARDA = 24;
    /**
     * Layer on which FightScreen paints the threat screen.
     */
    static final int CAMADA_TELA = 34;
    /**
     * Afterimage tints as packed colour ints: ECO_SD for super dash, ECO_ULT for any other type.
     */
    static final int ECO_ULT = 16764778;
    static final int ECO_SD = 8378623;

    /**
     * One threat session as seen locally; all times are FightClock ticks, and NaN means the moment
     * has not happened yet.
     */
    static final class Vista {
        final UUID sessao;
        final int atkId;
        final int vitId;
        final AmeacaTipo tipo;
        /**
         * Tick at which the session opened; unlike the aberta() method, which tests fim.
         */
        final float aberta;
        /**
         * Estimated contact tick, first set to open time plus the packet's extra and later
         * smoothed by atualiza.
         */
        float contato = Float.NaN;
        float apertou = Float.NaN; // momento do aperto, NaN = não apertou
        float fim = Float.NaN;     // NaN enquanto a sessão está aberta
        /**
         * Tick at which the lit-ring cue played; being set keeps the cue to once per session.
         */
        float acendeuSom = Float.NaN;
        /**
         * janela and atraso come from the packed event value and feed AmeacaRegras.acende and
         * fecha.
         */
        int janela;
        int atraso;
        /**
         * Set once when the server flags the press as early.
         */
        boolean cedo;
        AmeacaResultado resultado;
        // Último ponto conhecido do atacante, usado quando a entidade não
        // está carregada no cliente.
        Vec3 atkPos;

        Vista(UUID sessao, int atkId, int vitId, AmeacaTipo tipo, float aberta) {
            this.sessao = sessao;
            this.atkId = atkId;
            this.vitId = vitId;
            this.tipo = tipo;
            this.aberta = aberta;
        }

        /**
         * Stays open until resolve or a close event sets fim.
         */
        boolean aberta() {
            return Float.isNaN(fim);
        }

        int anel() {
            return AmeacaRegras.anel(tipo);
        }
    }

    /** Estado por id de entidade que age no mundo, não só na HUD. */
    static final class Corpo {
        /**
         * Starting at -99 makes declarando false until a declaration time is written.
         */
        float declaraAte = -99.0F;
        /**
         * Starting at -99 lets the first echo pass the 2/4-tick spacing check at once.
         */
        float ultimoEco = -99.0F;
        /**
         * Last tick the body was seen; drives the 60 and 80 tick expiries in tick.
         */
        float visto;
        /**
         * While true, tick spawns echoes for this attacker every few ticks.
         */
        boolean investida;
        AmeacaTipo tipo = AmeacaTipo.ULTIMATE;
        int vitId = -1;
    }

    /**
     * Sessions by session UUID; removed only by tick or limpar.
     */
    static final Map<UUID, Vista> VISTAS = new HashMap<>();
    /**
     * Bodies by attacker id, created on demand by corpo.
     */
    static final Map<Integer, Corpo> CORPOS = new HashMap<>();
    /** Quando a última guarda apareceu, por id de vítima. */
    private static final Map<Integer, Float> GUARDA_EM = new HashMap<>();

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the registrations on the main thread after parallel setup.
        event.enqueueWork(() -> {
            FightAnimator.registerAnimations(ANIMACOES);
            // Scene events on channel 18 are routed to accept.
            FightClientNet.register(18, AmeacaClient::accept);
            AmeacaCenasCliente.registrar();
            FightScreen.paint(AmeacaTela.TELA, CAMADA_TELA, AmeacaTela.TELA);
        });
    }

    /**
     * Trata um evento de cena vindo do servidor. Falhas são só registradas
     * em debug, sem derrubar o cliente.
     */
    public static void accept(FightSceneS2C p) {
        // Events arriving with no loaded level are dropped, so no state is built outside a world.
        if (Minecraft.m_91087_().f_91073_ == null) {
            return;
        }
        float at = FightClock.tick();

        try {
            // Codes 0, 1 and 3 to 6 are handled; any other code, 2 included, is ignored.
            switch (p.event()) {
                case 0 -> abre(p, at);
                case 1 -> atualiza(p, at);
                case 3 -> esquiva(p, at);
                case 4 -> resolve(p, at);
                case 5 -> {
                    // Fechamento sem resultado: o aviso não pode ficar preso.
                    Vista v = VISTAS.get(p.session());
                    // Only closes a still-open session, so an earlier resolve keeps its fim and
                    // result.
                    if (v != null && v.aberta()) {
                        v.fim = at;
                    }
                }
                case 6 -> {
                    // Aviso mostrado só para a vítima.
                    if (eu(p.b())) {
                        AmeacaTela.TELA.avisoDaVitima(at, p.value());
                    }
                }
                default -> {
                }
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from a bad packet or missing entity is only logged at debug
            // level.
            LogUtils.getLogger().debug("[Champions] ameaca scene event {} failed: {}",
                    p.event(), e.toString());
        }
    }

    /**
     * The packed value carries type, window and delay, decoded by AmeacaRegras; extra is ticks
     * until contact, so at 100 with extra 12 gives contato 112. Reopening a known session replaces
     * its Vista.
     */
    private static void abre(FightSceneS2C p, float at) {
        int pack = p.value();
        // Type code 1 means super dash; every other code is treated as ultimate.
        AmeacaTipo tipo = AmeacaRegras.tipoDe(pack) == 1
                ? AmeacaTipo.SUPER_DASH : AmeacaTipo.ULTIMATE;

        Vista v = new Vista(p.session(), p.a(), p.b(), tipo, at);
        v.janela = AmeacaRegras.janelaDe(pack);
        v.atraso = AmeacaRegras.atrasoDe(pack);
        v.contato = at + p.extra();
        v.atkPos = p.pos();
        VISTAS.put(p.session(), v);

        // Lock-on cues are for the local victim only, placed toward the attacker.
        if (eu(v.vitId)) {
            Vec3 onde = ladoDoAtacante(v);
            if (tipo == AmeacaTipo.ULTIMATE) {
                FightSounds.play(onde, new FightSounds.Cue(0.0F, "lockon", 0.50F, 1.35F), 1.0F);
                FightSounds.play(onde, new FightSounds.Cue(0.0F, "champions_orbs_converge", 0.20F, 1.60F), 1.0F);
            } else {
                FightSounds.play(onde, new FightSounds.Cue(0.0F, "lockon", 0.40F, 1.55F), 1.0F);
            }
        }
    }

    /**
     * Unknown or closed sessions are ignored; the new contact estimate is blended with the old one
     * through suavizar rather than replacing it, and janela is left as opened.
     */
    private static void atualiza(FightSceneS2C p, float at) {
        Vista v = VISTAS.get(p.session());
        if (v == null || !v.aberta()) {
            return;
        }
        v.atraso = AmeacaRegras.atrasoDe(p.value());
        v.contato = AmeacaRegras.suavizar(v.contato, at + p.extra());
        v.atkPos = p.pos();
    }

    /**
     * No open check here, so a press reported after close is still recorded.
     */
    private static void esquiva(FightSceneS2C p, float at) {
        Vista v = VISTAS.get(p.session());
        if (v == null) {
            return;
        }
        // Keeps the first press time; later presses do not move it.
        if (Float.isNaN(v.apertou)) {
            v.apertou = at;
        }
        // Value 1 marks the press as early, and the early text is shown at most once per session.
        if (p.value() == 1 && !v.cedo) {
            v.cedo = true;
            // Só para a vítima.
            if (eu(v.vitId)) {
                AmeacaTela.TELA.centro(at, "gui.dragonminez.zanzoken.cedo", 9215404);
            }
        }
    }

    /**
     * The result still applies without a Vista: a guard then uses the packet's b as victim id.
     */
    private static void resolve(FightSceneS2C p, float at) {
        Vista v = VISTAS.get(p.session());

        AmeacaResultado[] rs = AmeacaResultado.values();
        // Value is a result ordinal; anything out of range becomes NADA.
        AmeacaResultado r = p.value() >= 0 && p.value() < rs.length
                ? rs[p.value()] : AmeacaResultado.NADA;

        if (v != null) {
            // Overwrites fim even if a close event already set it.
            v.fim = at;
            v.resultado = r;
        }

        if (r == AmeacaResultado.GUARDA) {
            guarda(v != null ? v.vitId : p.b(), p.pos(), at);
        }
    }

    /**
     * Plays the guard reaction for one victim, at most once per 4 ticks: a guard at 100 blocks one
     * at 103 but allows one at 104. A blocked call does not refresh the stored time.
     */
    static void guarda(int vitId, Vec3 onde, float at) {
        // Limita a frequência da guarda por vítima.
        Float antes = GUARDA_EM.get(vitId);
        if (antes != null && at - antes < 4.0F) {
            return;
        }
        GUARDA_EM.put(vitId, at);

        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.m_91087_().f_91073_;
        Entity e = level == null ? null : level.m_6815_(vitId);
        // With the victim loaded, the guard clip is held on its layer, stopped DUR_GUARDA ticks
        // later, and the victim's position replaces the packet position.
        if (e instanceof LivingEntity vit) {
            Object dono = new AmeacaCenasCliente.DonoCorpo(vitId, 2);
            FightAnimator.play(vitId, dono, CAMADA_GUARDA, at,
                    FightAnimator.hold(AmeacaClipes.GUARDA, 1));
            FightAnimator.stop(vitId, dono,
                    at + AmeacaClipes.DUR_GUARDA);
            onde = vit.m_20182_();
        }

        // Sound one block above the position; skipped when neither entity nor packet gave one.
        if (onde != null) {
            FightSounds.play(onde.m_82520_(0.0, 1.0, 0.0),
                    new FightSounds.Cue(0.0F, "block2", 0.90F, 0.95F), 1.0F);
        }

        // Camera kick and centre text only when the local player is the victim.
        if (eu(vitId)) {
            FightCamera.kick(0.80F, 0.020F, 6.0F);
            AmeacaTela.TELA.centro(at, "gui.dragonminez.ameaca.guarda", 9752546);
        }
    }

    /**
     * Creates an empty Corpo on first use, so callers always get an entry.
     */
    static Corpo corpo(int atkId) {
        return CORPOS.computeIfAbsent(atkId, k -> new Corpo());
    }

    /** Imagem residual deixada pelo atacante durante a investida. */
    static void eco(LivingEntity atk, AmeacaTipo tipo, int vitId, float at) {
        // Scales by height over 1.8 with a floor of 0.6: height 0.9 gives 0.6, height 3.6 gives
        // 2.0.
        float esc = Math.max(0.60F, atk.m_20206_() / 1.8F);
        FightAfterimages.spawn(new FightAfterimages.Echo(
                at, atk.m_20182_(), atk.f_20883_, AmeacaClipes.INVESTIDA,
                AmeacaClipes.INVESTIDA_POSE,
                tipo == AmeacaTipo.SUPER_DASH ? ECO_SD : ECO_ULT,
                0.40F, 6.0F, esc, vitId));
    }

    /**
     * Advances all threat state once per client tick; losing the level clears everything.
     */
    static void tick(float agora) {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            limpar();
            return;
        }

        if (!CORPOS.isEmpty()) {
            boolean poucas = FightEffects.reducedParticles();
            // Bodies not mid-investida expire 60 ticks after the later of declaraAte and visto;
            // bodies mid-investida are never removed here, only switched off when the entity is
            // not a loaded LivingEntity or visto is over 80 ticks old, and then expire on a later
            // tick.
            CORPOS.entrySet().removeIf(en -> {
                Corpo c = en.getValue();
                if (!c.investida) {
                    // Esquece o corpo depois de um tempo sem declaração nem movimento visto.
                    return agora - Math.max(c.declaraAte, c.visto) > 60.0F;
                }
                Entity e = level.m_6815_(en.getKey());
                if (!(e instanceof LivingEntity atk) || agora - c.visto > 80.0F) {
                    c.investida = false;
                    return false;
                }
                // One echo every 2 ticks, or every 4 with reduced particles.
                if (agora - c.ultimoEco >= (poucas ? 4.0F : 2.0F)) {
                    c.ultimoEco = agora;
                    eco(atk, c.tipo, c.vitId, agora);
                    // Only echoes whose whole tick is a multiple of 4 get the sound, so not every
                    // echo is heard.
                    if (((int) agora) % 4 == 0) {
                        FightSounds.play(atk.m_20182_().m_82520_(0.0, 1.0, 0.0),
                                new FightSounds.Cue(0.0F, "tp_short", 0.35F, 1.30F), 1.0F);
                    }
                }
                return false;
            });
        }

        if (VISTAS.isEmpty()) {
            return;
        }

        VISTAS.values().removeIf(v -> {
            if (!v.aberta()) {
                // Segura o último quadro um instante depois do fim.
                return agora - v.fim > 40.0F;
            }
            // Open sessions are dropped 60 ticks past contact even with no close event: contact
            // 112 is removed once agora passes 172.
            if (!Float.isNaN(v.contato) && agora - v.contato > 60.0F) {
                return true;
            }
            // Segue o atacante enquanto a entidade existe no cliente.
            Entity e = level.m_6815_(v.atkId);
            if (e != null) {
                v.atkPos = e.m_20182_();
            }

            // Cue for the local victim only, once, while no press or early flag exists and once
            // time reaches the ring's lighting tick.
            if (eu(v.vitId) && Float.isNaN(v.acendeuSom)
                    && Float.isNaN(v.apertou) && !v.cedo
                    && agora >= AmeacaRegras.acende(v.contato, v.anel(), v.janela, v.atraso)) {
                v.acendeuSom = agora;
                net.minecraft.client.player.LocalPlayer me = Minecraft.m_91087_().f_91074_;
                if (me != null) {
                    FightSounds.play(me.m_146892_(),
                            new FightSounds.Cue(0.0F, "pip_menu", 0.30F, 1.70F), 1.0F);
                }
            }
            return false;
        });

        // Guard times older than 20 ticks are dropped; the rate limit only looks back 4.
        GUARDA_EM.values().removeIf(t -> agora - t > 20.0F);
    }

    /**
     * Called when the level is gone here and on logout or missing player from AmeacaMundo.
     */
    static void limpar() {
        VISTAS.clear();
        CORPOS.clear();
        GUARDA_EM.clear();
    }

    /**
     * Há aviso na tela agora? Vale enquanto a sessão do jogador local está
     * aberta e por um instante depois do fim, conforme o atraso exibido.
     */
    public static boolean avisoNaTela() {
        net.minecraft.client.player.LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me == null || VISTAS.isEmpty()) {
            return false;
        }
        float agora = FightClock.now();
        for (Vista v : VISTAS.values()) {
            if (v.vitId != me.m_19879_()) {
                continue;
            }
            // A closed session still counts for 3 + atraso ticks: atraso 5 and fim 200 keep it
            // true while agora is below 208.
            if (v.aberta() || agora - v.fim < 2 + v.atraso + 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A rota da esquiva só vale com aviso na tela e com a tecla fisicamente
     * apertada.
     */
    public static boolean rotaDaEsquiva() {
        if (!avisoNaTela()) {
            return false;
        }
        KeyMapping k = Minecraft.m_91087_().f_91066_.f_92087_;
        // Null check guards against an unset key mapping in the options.
        return k != null && KeyBinds.isPhysicallyDown(k);
    }

    /**
     * O servidor recusou a abertura: mostra a chave da recusa na tela.
     */
    public static void carimbo(String chave) {
        // Null or blank keys show nothing.
        if (chave == null || chave.isBlank()) {
            return;
        }
        AmeacaTela.TELA.recusa(FightClock.tick(), chave);
    }

    /**
     * O anel está aceso? Leitura direta pelo relógio do mod.
     */
    public static boolean anelAceso() {
        Vista v = urgente();
        // Any press, early flag or missing contact keeps the ring dark.
        if (v == null || v.cedo || !Float.isNaN(v.apertou) || Float.isNaN(v.contato)) {
            return false;
        }
        float agora = FightClock.now();
        // Lit in the half-open range from acende up to but excluding fecha.
        return agora >= AmeacaRegras.acende(v.contato, v.anel(), v.janela, v.atraso)
                && agora < AmeacaRegras.fecha(v.contato, v.atraso);
    }

    /** Ticks até o contato da ameaça mais urgente; NaN se não há nenhuma. */
    public static float ticksAteOChoque() {
        Vista v = urgente();
        // Turns negative after contact, since the session can outlive contact by up to 60 ticks.
        return v == null || Float.isNaN(v.contato) ? Float.NaN : v.contato - FightClock.now();
    }

    /**
     * A entidade tem um ultimate aberto como atacante?
     */
    public static boolean auraAtiva(int entityId) {
        if (VISTAS.isEmpty()) {
            return false;
        }
        for (Vista v : VISTAS.values()) {
            // Only open ultimate sessions count; super dash sessions never light the aura.
            if (v.atkId == entityId && v.aberta() && v.tipo == AmeacaTipo.ULTIMATE) {
                return true;
            }
        }
        return false;
    }

    static boolean declarando(int atkId, float agora) {
        Corpo c = CORPOS.get(atkId);
        // Unknown ids and ticks at or after declaraAte give false.
        return c != null && agora < c.declaraAte;
    }

    /** A sessão aberta contra o jogador local com o contato mais próximo. */
    static Vista urgente() {
        net.minecraft.client.player.LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me == null) {
            return null;
        }
        Vista melhor = null;
        for (Vista v : VISTAS.values()) {
            if (v.vitId != me.m_19879_() || !v.aberta() || Float.isNaN(v.contato)) {
                continue;
            }
            // Strict comparison keeps the first found on ties, and HashMap order is unspecified.
            if (melhor == null || v.contato < melhor.contato) {
                melhor = v;
            }
        }
        return melhor;
    }

    static boolean eu(int id) {
        net.minecraft.client.player.LocalPlayer me = Minecraft.m_91087_().f_91074_;
        // False whenever there is no local player.
        return me != null && me.m_19879_() == id;
    }

    static float yaw(Vec3 de, Vec3 para) {
        double dx = para.f_82479_ - de.f_82479_;
        double dz = para.f_82481_ - de.f_82481_;
        // Under about 0.001 blocks of horizontal distance the angle is undefined, so 0 is
        // returned.
        if (dx * dx + dz * dz < 1.0e-6) {
            return 0.0F;
        }
        // Minecraft yaw: a target straight along +z gives 0, one along +x gives -90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    private static Vec3 ladoDoAtacante(Vista v) {
        net.minecraft.client.player.LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me == null) {
            // Without a local player, falls back to a fixed Vec3 constant.
            return Vec3.f_82478_;
        }
        // Toca o som a 2.5 blocos do olho, na direção de onde o atacante vem.
        Vec3 olho = me.m_146892_();
        Entity e = Minecraft.m_91087_().f_91073_ == null ? null
                : Minecraft.m_91087_().f_91073_.m_6815_(v.atkId);
        // Prefers the live entity position and falls back to the last packet position.
        Vec3 de = e != null ? e.m_20182_() : v.atkPos;
        if (de == null) {
            return olho;
        }
        // Direction from the player's feet, so height difference tilts it; an attacker due east
        // puts the sound 2.5 blocks east of the eye.
        Vec3 d = de.m_82546_(me.m_20182_());
        if (d.m_82556_() < 1.0e-6) {
            return olho;
        }
        return olho.m_82549_(d.m_82541_().m_82490_(2.5));
    }
}
