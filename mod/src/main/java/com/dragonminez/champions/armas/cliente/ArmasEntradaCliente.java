/*
 * Mouse and key events record press and release edges plus click timestamps in volatile flags
 * between ticks, and `tick` reads them once per tick into the shared `Q`. It gates every field on
 * whether the local player is armed and allowed to attack, then clears the edges and hands the
 * frame to `enviar`. `enviar` packs the booleans into a bitmask and sends an `ArmasEntradaC2S`
 * when an edge bit is set, a held state or movement changed, ownership was just lost, or the
 * combat heartbeat is due. `aoInteracao` separately cancels vanilla attack, use and pick-block
 * while armed, and `reiniciar` clears the pending edges and forces the next frame to be sent.
 */
package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.armas.integracao.cliente.ArmasMaoCliente;
import com.dragonminez.champions.armas.rede.ArmasEntradaC2S;
import com.dragonminez.champions.armas.rede.ArmasRede;
import com.dragonminez.champions.client.ChampionsCombatClientState;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.fight.ameaca.client.AmeacaClient;
import com.dragonminez.champions.fight.finish.client.FinisherClient;
import com.dragonminez.champions.fight.heavy.client.HeavyClient;
import com.dragonminez.champions.fight.zanzoken.client.ZanzokenClient;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Entrada de combate das armas no cliente: os eventos de input acumulam bordas (ataque, guarda, troca,
 * pulo, dash) entre ticks; o tick monta o {@link Quadro} com botões, movimento e mira e envia o
 * {@link ArmasEntradaC2S} quando algo muda ou na batida periódica do combate.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArmasEntradaCliente {
    private ArmasEntradaCliente() {}

    /** Tecla da troca de arma; padrão: botão do meio do mouse. */
    public static final KeyMapping TROCA = new KeyMapping(
            "key.dragonminez.armas_troca",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_MIDDLE,
            "key.categories.dragonminez");

    /**
     * Clears the pending edges without touching timestamps, `seq` or `ticks`. `ultimosBits` = -1
     * can never equal a packed state value, which is between 0 and 1023, so the next `enviar`
     * always counts as a change. `eraDono` = false means no closing packet is sent unless the
     * player is armed again.
     */
    static void reiniciar() {
        dashDesceu = false;
        puloDesceu = false;
        trocaDesceu = false;
        guardaDesceu = false;
        ataqueSubiu = false;
        ataqueDesceu = false;
        ultimosBits = -1;
        eraDono = false;
    }

    /**
     * Snapshot of one tick's input. The booleans become bits in `enviar`, `frente` and `lado` are
     * -1, 0 or 1, and `msGuarda` and `msAtaque` are clamped to 0..49 by `ms`.
     */
    public static final class Quadro {
        public boolean dono;
        public boolean ataque;
        public boolean soltou;
        public boolean segura;
        public boolean guarda;
        public boolean guardaSegura;
        public boolean troca;
        public boolean pulo;
        public boolean espaco;
        public boolean shift;
        public boolean finaliza;
        public boolean dash;
        public int frente;
        public int lado;
        public int msGuarda;
        public int msAtaque;
        public float yaw;
    }

    /**
     * A single instance is reused, so the frame returned by `tick` is overwritten by the next
     * tick.
     */
    private static final Quadro Q = new Quadro();

    // Bordas e instantes de clique gravados pelos eventos de input entre ticks; o tick lê e zera.
    private static volatile boolean ataqueDesceu;
    private static volatile boolean ataqueSubiu;
    private static volatile boolean guardaDesceu;
    private static volatile boolean trocaDesceu;
    private static volatile boolean puloDesceu;
    private static volatile boolean dashDesceu;
    private static volatile long tAtaqueNs;
    private static volatile long tGuardaNs;
    /**
     * `nanoTime` at the end of the previous tick, or 0 before the first tick; `ms` measures click
     * offsets from it.
     */
    private static long fimAnteriorNs;
    /**
     * Incremented only when a packet is actually sent, and exposed through `seqAtual`.
     */
    private static int seq;
    /**
     * Starting at -1000 makes the first heartbeat check pass at once: 0 - (-1000) >= 10.
     */
    private static int ultimoEnvio = -1_000;
    /**
     * Only the held-state bits of the last packet are kept here; edge bits never take part in the
     * comparison.
     */
    private static int ultimosBits = -1;
    private static int ultimaFrente;
    private static int ultimoLado;
    private static int ticks;
    /**
     * Owner status of the previous tick, so that one more packet goes out on the tick ownership is
     * lost.
     */
    private static boolean eraDono;

    public static int seqAtual() {
        return seq;
    }

    /** Sem efeito; mantido como ponto de chamada do início do tick. */
    static void inicioDoTick() {}

    /**
     * `HIGHEST` priority together with `receiveCanceled` records edges even when another handler
     * cancels the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void aoMouse(InputEvent.MouseButton.Pre e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || mc.f_91074_ == null || mc.f_91066_ == null) {
            return;
        }
        int b = e.getButton();
        int a = e.getAction();
        long agora = System.nanoTime();
        // A press sets the edge and the timestamp and notifies the heavy-attack client; a release
        // sets `ataqueSubiu`. A quick click can set both flags before one tick reads them.
        if (mc.f_91066_.f_92096_.m_90830_(b)) {
            if (a == GLFW.GLFW_PRESS) {
                ataqueDesceu = true;
                tAtaqueNs = agora;
                donoApertou(mc);
            } else if (a == GLFW.GLFW_RELEASE) {
                ataqueSubiu = true;
            }
        }
        // Only presses are recorded for these mappings; their held state is read later in `tick`
        // through `isPhysicallyDown`.
        if (KeyBinds.BLOCK_KEY.m_90830_(b) && a == GLFW.GLFW_PRESS) {
            guardaDesceu = true;
            tGuardaNs = agora;
        }
        if (TROCA.m_90830_(b) && a == GLFW.GLFW_PRESS) {
            trocaDesceu = true;
        }
        if (KeyBinds.DASH_KEY.m_90830_(b) && a == GLFW.GLFW_PRESS) {
            dashDesceu = true;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void aoTecla(InputEvent.Key e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || mc.f_91074_ == null || mc.f_91066_ == null) {
            return;
        }
        int k = e.getKey();
        int sc = e.getScanCode();
        int a = e.getAction();
        long agora = System.nanoTime();
        // The attack mapping is checked before the press filter below, because its release must
        // also be recorded.
        if (mc.f_91066_.f_92096_.m_90832_(k, sc)) {
            if (a == GLFW.GLFW_PRESS) {
                ataqueDesceu = true;
                tAtaqueNs = agora;
                donoApertou(mc);
            } else if (a == GLFW.GLFW_RELEASE) {
                ataqueSubiu = true;
            }
        }
        // Releases and repeat actions stop here, so the remaining mappings only record fresh
        // presses.
        if (a != GLFW.GLFW_PRESS) {
            return;
        }
        if (KeyBinds.BLOCK_KEY.m_90832_(k, sc)) {
            guardaDesceu = true;
            tGuardaNs = agora;
        }
        if (TROCA.m_90832_(k, sc)) {
            trocaDesceu = true;
        }
        if (KeyBinds.DASH_KEY.m_90832_(k, sc)) {
            dashDesceu = true;
        }
        // The jump edge is recorded only from keys; the mouse handler has no jump check.
        if (mc.f_91066_.f_92089_.m_90832_(k, sc)) {
            puloDesceu = true;
        }
    }

    /**
     * Calls `HeavyClient` only while armed. Runtime and linkage errors are swallowed so that a
     * failing heavy-attack client does not break input capture.
     */
    private static void donoApertou(Minecraft mc) {
        try {
            if (ArmasCliente.donoLocal()) {
                HeavyClient.armaPressionou(mc.f_91074_);
            }
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** Coleta o estado de uso da mão secundária e delega a decisão a {@link UsoSegundaMao}. */
    public static boolean usoSegundaMao(Player p, boolean usar) {
        if (p == null) {
            return false;
        }
        // Counts as active only while an item is in use and the hand in use is the off hand.
        boolean ativo = p.m_6117_() && p.m_7655_() == InteractionHand.OFF_HAND;
        return UsoSegundaMao.reservar(usar, ativo, p.m_21206_().m_41780_());
    }

    /**
     * Decide se a mão secundária fica reservada: já está em uso, ou o botão de usar está pressionado e o
     * item dela tem animação de uso.
     */
    public static final class UsoSegundaMao {
        private UsoSegundaMao() {}

        public static boolean reservar(boolean usar, boolean ativo, UseAnim animacao) {
            // `&&` binds tighter than `||`, so `ativo` alone is enough. With `usar` true and
            // `UseAnim.NONE`, the result is false unless `ativo` is true.
            return ativo || usar && animacao != null && animacao != UseAnim.NONE;
        }
    }

    /**
     * Com arma, cancela o ataque e o uso vanilla (salvo mineração, bloco mirado ou uso da mão
     * secundária) e o pick-block quando ele divide a tecla com a Troca.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void aoInteracao(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.m_91087_();
        if (!ArmasCliente.donoLocal()) {
            return;
        }
        // Used only in the use-item branch; the attack branch asks `ArmasMaoCliente.minaBloco`
        // instead.
        boolean bloco = mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK;
        if (e.isAttack()) {
            if (ArmasMaoCliente.minaBloco(mc.f_91074_, mc.f_91077_)) {
                return;
            }
            // Turning off the swing hides the vanilla arm swing along with the cancelled attack.
            e.setCanceled(true);
            e.setSwingHand(false);
        } else if (e.isUseItem()) {
            if (bloco || usoSegundaMao(mc.f_91074_, true)) {
                return;
            }
            e.setCanceled(true);
            e.setSwingHand(false);
        } else if (e.isPickBlock() && TROCA.m_90850_(mc.f_91066_.f_92097_)) {
            e.setCanceled(true);
        }
    }

    /** Monta o quadro de entrada do tick, consome as bordas acumuladas e envia ao servidor se preciso. */
    static Quadro tick(Minecraft mc) {
        LocalPlayer p = mc.f_91074_;
        Quadro q = Q;
        long agora = System.nanoTime();

        // When false, every button field below is false and movement is 0, while `yaw` and the ms
        // fields are still filled in.
        boolean dono = ArmasCliente.donoLocal() && !ChampionsCombatEligibility.blocksDownedOffense(p);
        boolean bloco = ArmasMaoCliente.minaBloco(p, mc.f_91077_);

        q.dono = dono;
        // The attack edge is dropped while mining a block. The release is not gated by `bloco`, so
        // a release still reaches the server.
        q.ataque = dono && ataqueDesceu && !bloco;
        q.soltou = dono && ataqueSubiu;
        q.segura = dono && !bloco && KeyBinds.isPhysicallyDown(mc.f_91066_.f_92096_);
        // Guard edges and held guard are suppressed while the off hand is reserved by
        // `UsoSegundaMao`.
        boolean usoSegunda = usoSegundaMao(p, KeyBinds.isPhysicallyDown(mc.f_91066_.f_92095_));
        q.guarda = dono && guardaDesceu && !usoSegunda;
        q.guardaSegura = dono && !usoSegunda && KeyBinds.isPhysicallyDown(KeyBinds.BLOCK_KEY);
        // A weapon swap also needs `trocaBloqueada` to be false and `baseLocal` to be negative.
        q.troca = dono && trocaDesceu && !ArmasArma.trocaBloqueada(p) && ArmasCliente.baseLocal(p) < 0;
        q.pulo = dono && puloDesceu && !HeavyClient.suppressesJump(p);
        q.espaco = dono && mc.f_91066_.f_92089_.m_90857_();
        q.shift = dono && mc.f_91066_.f_92090_.m_90857_();
        q.dash = dono && dashDesceu && dashPermitido(p);
        // Holding both opposing keys cancels out: 1 - 1 = 0.
        q.frente = dono ? (mc.f_91066_.f_92085_.m_90857_() ? 1 : 0) - (mc.f_91066_.f_92087_.m_90857_() ? 1 : 0) : 0;
        q.lado = dono ? (mc.f_91066_.f_92088_.m_90857_() ? 1 : 0) - (mc.f_91066_.f_92086_.m_90857_() ? 1 : 0) : 0;
        q.yaw = yawDoAlvo(p);
        q.msGuarda = ms(tGuardaNs, agora);
        q.msAtaque = ms(tAtaqueNs, agora);
        // The finisher flag can only ride on a fresh attack press, and only while the prompt is
        // showing.
        q.finaliza = q.ataque && finalizarNaTela();

        // Consome as bordas acumuladas desde o último tick.
        dashDesceu = false;
        puloDesceu = false;
        trocaDesceu = false;
        guardaDesceu = false;
        ataqueSubiu = false;
        ataqueDesceu = false;
        // Updated after `ms` has run, so the next tick's clicks are measured from this moment.
        fimAnteriorNs = agora;
        ticks++;

        // After ownership is lost, one last frame is sent with all buttons false, and `!dono`
        // inside `enviar` forces it out.
        if (dono || eraDono) {
            enviar(q, mc, dono);
        }
        eraDono = dono;
        return q;
    }

    /**
     * Dash só no chão, sem recarga de dash, atordoamento, voo ativo, janelas de perseguição/contra-ataque,
     * aviso de zanzoken ou rota de esquiva, e fora da janela de esquiva perfeita.
     */
    static boolean dashPermitido(LocalPlayer p) {
        if (p == null || !p.m_20096_()) {
            return false;
        }
        // Any runtime or linkage error while reading effects or stats denies the dash.
        try {
            if (p.m_21023_(MainEffects.DASH_CD.get()) || p.m_21023_(MainEffects.STUN.get())) {
                return false;
            }
            // Missing stats skip the fly and stun checks instead of denying the dash.
            StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            return (dados == null
                        || (!dados.getSkills().isSkillActive("fly") && !dados.getStatus().isStunned()))
                    && !ChampionsCombatClientState.isPursuitWindow()
                    && !ChampionsCombatClientState.isCounterWindow()
                    && !ZanzokenClient.avisoNaTela()
                    && !AmeacaClient.rotaDaEsquiva()
                    && !estaNaJanelaPerfeita(p);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * The difference between the two player fields, multiplied by 50, is compared with the
     * configured window. With a 200 ms window, the difference may be at most 4.
     */
    private static boolean estaNaJanelaPerfeita(LocalPlayer p) {
        CombatConfig cfg = ConfigManager.getCombatConfig();
        return cfg.getEnablePerfectEvasion()
                && p.f_20916_ > 0
                && (p.f_20917_ - p.f_20916_) * 50 <= cfg.getPerfectEvasionWindowMs();
    }

    /** Yaw voltado ao alvo travado (até 8 blocos); sem alvo, o yaw do jogador. */
    static float yawDoAlvo(LocalPlayer p) {
        try {
            LivingEntity alvo = LockOnEvent.validLockedTarget();
            if (alvo != null && alvo != p && alvo.m_20270_(p) <= 8.0) {
                double dx = alvo.m_20185_() - p.m_20185_();
                double dz = alvo.m_20189_() - p.m_20189_();
                // Skipped when the target is almost straight above or below, where `atan2` gives
                // an unstable angle.
                if (dx * dx + dz * dz > 1.0E-6) {
                    // This angle puts 0 at +Z. A target at dx=0, dz=5 gives 0°, and one at dx=5,
                    // dz=0 gives atan2(-5, 0) = -90°.
                    return (float) Math.toDegrees(Math.atan2(-dx, dz));
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        // Reached when there is no usable target, when the target is out of range or overlapping,
        // or after an error.
        return p.m_146908_();
    }

    /** Alvo travado vivo, ou {@code null}. */
    static LivingEntity alvoTravado() {
        try {
            return LockOnEvent.validLockedTarget();
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Returns 49 before the first tick, or when the timestamp predates the previous tick's end,
     * meaning there was no click this tick. Otherwise it returns whole ms since that end, clamped
     * to 0..49; a click 12.7 ms after gives 12.
     */
    private static int ms(long t, long agora) {
        if (fimAnteriorNs == 0L || t < fimAnteriorNs) {
            return 49;
        }
        return (int) Math.max(0L, Math.min(49L, (t - fimAnteriorNs) / 1_000_000L));
    }

    private static boolean finalizarNaTela() {
        try {
            return FinisherClient.promptShowing();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static void enviar(Quadro q, Minecraft mc, boolean dono) {
        // Bits 1, 2, 8, 32, 64 and 512 are edges, and bits 4, 16, 128 and 256 are held states.
        int bits = (q.ataque ? 1 : 0)
                | (q.soltou ? 2 : 0)
                | (q.segura ? 4 : 0)
                | (q.guarda ? 8 : 0)
                | (q.guardaSegura ? 16 : 0)
                | (q.troca ? 32 : 0)
                | (q.pulo ? 64 : 0)
                | (q.espaco ? 128 : 0)
                | (q.shift ? 256 : 0)
                | (q.finaliza ? 512 : 0);
        // Bits de borda sempre forçam envio; os demais são estados comparados com o último enviado.
        boolean borda = (bits & (1 | 2 | 8 | 32 | 64 | 512)) != 0;
        // Holding only the attack gives `estados` = 4. If that is unchanged on the next tick with
        // no edges, nothing is sent unless the heartbeat is due.
        int estados = bits & ~(1 | 2 | 8 | 32 | 64 | 512);
        boolean mudou = borda
                || estados != ultimosBits
                || q.frente != ultimaFrente
                || q.lado != ultimoLado
                || !dono;
        // During combat, a frame goes out at least every 10 ticks even when nothing changed.
        boolean batida =
                ArmasEventos.emCombate() && ticks - ultimoEnvio >= 10;
        if (!mudou && !batida) {
            return;
        }
        seq++;
        // gameTime do mundo; sem mundo, o contador local de ticks.
        int tick = mc.f_91073_ == null ? ticks : (int) mc.f_91073_.m_46467_();
        ArmasRede.enviar(new ArmasEntradaC2S(
                seq,
                tick,
                bits,
                q.frente,
                q.lado,
                q.yaw,
                (bits & 8) != 0 ? q.msGuarda : 0));
        ultimosBits = estados;
        ultimaFrente = q.frente;
        ultimoLado = q.lado;
        ultimoEnvio = ticks;
    }
}
