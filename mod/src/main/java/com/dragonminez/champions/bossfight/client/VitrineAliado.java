/*
 * Shows a client-only ally body beside the boss during one configured fight, while the fight is in
 * an allowed phase. Each client tick checks that the fight is live, creates or reuses the body,
 * and switches its animation clip when the pose computed from elapsed time changes. Strike poses
 * also record an impact and play a sound. At render time the body is placed from the boss position
 * and the smoothed player-to-boss direction, drawn after entities, and recorded impacts are drawn
 * as fading rings after particles. All state is static and shared by the tick, render and logout
 * handlers, and the body exists only once a tick has created it.
 */
package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.champions.bossfight.CenaPulo;
import com.dragonminez.champions.client.ClientOnlyEntityIds;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.vitrines.logica.VitrineCRegras;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Vitrine C: um aliado (Vegeta) só do cliente, animado ao lado do boss durante a luta "beerus_minhabulma_b25",
 * com som e anéis de impacto a cada golpe. Nada disso passa pelo servidor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VitrineAliado {

    /**
     * Enabled unless the system property equals "false", ignoring case; an absent property or any
     * other value keeps it on.
     */
    static final boolean LIGADO = !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.vitrines.aliado", "true"));
    static final String LUTA = "beerus_minhabulma_b25";
    /**
     * Owner token passed to FightAnimator when playing and releasing, so the animator can tell
     * which animations this class holds.
     */
    private static final Object DONO = new Object();

    /**
     * Compared by identity in carregar, so the JSON is parsed again only when a different
     * definition instance arrives.
     */
    private static BossFightDef defVisto;
    private static VitrineCRegras.Vegeta regras;
    /**
     * Defaults stay in effect until the config overrides them, and an override persists into later
     * loads whose config omits that key.
     */
    private static String clipeGuarda = "bf.gt.guarda_viva", clipeEntra = "bf.gt.investida", clipeSai = "bf.gt.voa";
    private static String[] clipesGolpe = {"bf.cb.jog_golpe_rapido"};
    private static String som = "dragonminez:critic_punch1", somDupla = "dragonminez:critic_punch2";
    private static int cor = 0xFFE657, cor2 = 0xFFF6C8;
    private static float somVol = 0.8F;

    private static Entity corpo;
    private static String formaDoCorpo = "";
    /**
     * Long.MIN_VALUE means the fight clock has not started; tempo then returns 0.
     */
    private static long lutaDesdeMs = Long.MIN_VALUE;
    /**
     * The -1 sentinels make the first computed pose always count as a change; encVisto holds the
     * last encounter number seen.
     */
    private static int estadoAnt = -1, golpeAnt = -1, encVisto = -1;
    /**
     * Impacts are stamped in FightClock ticks, drawn for 8 ticks and pruned after 10.
     */
    private static final List<Impacto> IMPACTOS = new ArrayList<>();
    /**
     * Smoothed horizontal facing used by frente; quadroMs is the time of its last call, where 0
     * means no earlier frame.
     */
    private static Vec3 frenteSuave;
    private static long quadroMs;

    private VitrineAliado() {
    }

    private record Impacto(Vec3 onde, float de, boolean dupla) {
    }

    /**
     * Rules are read before the try, so they are set even if clip, colour or sound parsing throws;
     * such a failure leaves the fields updated before it and still returns true.
     */
    private static boolean carregar(BossFightDef d) {
        if (d == null) return false;
        if (d == defVisto && regras != null) return true;
        defVisto = d;
        JsonObject bloco = VitrineCRegras.bloco(d.extras, "v3");
        JsonObject v = bloco.has("vegeta") && bloco.get("vegeta").isJsonObject() ? bloco.getAsJsonObject("vegeta") : new JsonObject();
        regras = VitrineCRegras.Vegeta.ler(v);
        try {
            JsonObject c = v.has("clipes") && v.get("clipes").isJsonObject() ? v.getAsJsonObject("clipes") : new JsonObject();
            clipeGuarda = texto(c, "guarda", clipeGuarda);
            clipeEntra = texto(c, "entra", clipeEntra);
            clipeSai = texto(c, "sai", clipeSai);
            if (c.has("golpes") && c.get("golpes").isJsonArray()) {
                var arr = c.getAsJsonArray("golpes");
                List<String> l = new ArrayList<>();
                for (var opt : arr) if (opt.isJsonPrimitive() && !opt.getAsString().isEmpty()) l.add(opt.getAsString());
                // An empty or all-invalid list keeps the previous clips, so clipesGolpe never
                // becomes empty and the floorMod in tick cannot divide by zero.
                if (!l.isEmpty()) clipesGolpe = l.toArray(new String[0]);
            }
            var j = new BossFightDef.Json(v);
            cor = j.cor("cor", 0xFFE657);
            cor2 = j.cor("cor2", 0xFFF6C8);
            som = texto(v, "som", som);
            somDupla = texto(v, "somDupla", somDupla);
            somVol = j.f("somVol", 0.8F);
        } catch (RuntimeException ignored) {
        }
        return true;
    }

    /**
     * Falls back to dep when the key is missing, is not a primitive, or holds an empty string.
     */
    private static String texto(JsonObject o, String k, String dep) {
        var e = o.get(k);
        return e != null && e.isJsonPrimitive() && !e.getAsString().isEmpty() ? e.getAsString() : dep;
    }

    private static BossFightClient.Estado ativo() {
        if (!LIGADO) return null;
        var mc = Minecraft.m_91087_();
        // No ally while a boss cutscene is running.
        if (mc.f_91073_ == null || mc.f_91074_ == null || BossCena.cena() != null) return null;
        var st = BossFightClient.estado();
        if (st == null || !LUTA.equals(st.def()) || !"LUTA".equals(st.estado())) return null;
        // Negative phases are clamped to 0 before the rules decide whether the ally appears in
        // this phase.
        if (!carregar(BossFightDefs.porId(st.def())) || !regras.vale(Math.max(0, st.fase()))) return null;
        return st;
    }

    /**
     * Hands the body back from client-only animation and drops this owner's clips, then resets
     * timing and smoothing; impacts and encVisto are left to the callers.
     */
    private static void soltar() {
        if (corpo != null) {
            try {
                FightAnimator.manterSoCliente(corpo.m_19879_(), false);
                FightAnimator.release(DONO);
            } catch (RuntimeException ignored) {
            }
        }
        corpo = null;
        formaDoCorpo = "";
        golpeAnt = -1;
        estadoAnt = -1;
        lutaDesdeMs = Long.MIN_VALUE;
        frenteSuave = null;
    }

    private static boolean garantirCorpo() {
        var mc = Minecraft.m_91087_();
        // The body is reused only while it belongs to the current level and matches the configured
        // form, so a world change or form change rebuilds it.
        if (corpo != null && corpo.m_9236_() == mc.f_91073_ && formaDoCorpo.equals(regras.forma())) return true;
        if (corpo != null) {
            try {
                FightAnimator.manterSoCliente(corpo.m_19879_(), false);
            } catch (RuntimeException ignored) {
            }
            corpo = null;
        }
        var id = ResourceLocation.m_135820_(regras.forma());
        var tipo = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
        // A malformed id or an unregistered entity type means no body this tick, and tick retries
        // on the next one.
        if (tipo == null) return false;
        Entity e;
        try {
            e = tipo.m_20615_(mc.f_91073_);
        } catch (RuntimeException ex) {
            return false;
        }
        if (e == null) return false;
        // The id is assigned before the animator is told to keep it client-only, because
        // FightAnimator is addressed by entity id.
        ClientOnlyEntityIds.assign(e);
        if (e instanceof DBSagasEntity saga) saga.setTransforming(true);
        FightAnimator.manterSoCliente(e.m_19879_(), true);
        corpo = e;
        formaDoCorpo = regras.forma();
        // Resetting the sentinels makes the new body receive a clip on the next pose check.
        golpeAnt = -1;
        estadoAnt = -1;
        return true;
    }

    /**
     * Seconds since the fight started, for example 2500 ms elapsed gives 2.5.
     */
    private static double tempo() {
        return lutaDesdeMs == Long.MIN_VALUE ? 0.0 : (System.currentTimeMillis() - lutaDesdeMs) / 1000.0;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the work happens once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        try {
            var st = ativo();
            if (st == null) {
                // Impacts are cleared on every inactive tick, while the body is released only if
                // something is held.
                if (corpo != null || lutaDesdeMs != Long.MIN_VALUE) soltar();
                IMPACTOS.clear();
                return;
            }
            // A new encounter number restarts the body and the fight clock from zero.
            if (st.enc() != encVisto) {
                soltar();
                encVisto = st.enc();
            }
            if (lutaDesdeMs == Long.MIN_VALUE) lutaDesdeMs = System.currentTimeMillis();
            if (!garantirCorpo()) return;
            // The body's tick counter is advanced here once per client tick.
            corpo.f_19797_++;

            var pose = VitrineCRegras.pose(regras, tempo());
            if (pose.estado() != estadoAnt || pose.golpe() != golpeAnt) {
                float agora = FightClock.tick();
                String clip = switch (pose.estado()) {
                    case 1 -> clipeEntra;
                    // floorMod keeps the index in range, for example strike 5 with 2 clips picks
                    // clip 1, and negative strikes also wrap.
                    case 2 -> clipesGolpe[Math.floorMod(pose.golpe(), clipesGolpe.length)];
                    case 3 -> clipeSai;
                    default -> clipeGuarda;
                };
                FightAnimator.play(corpo.m_19879_(), DONO, 0x2D, agora,
                        FightAnimator.clip(clip, pose.estado() == 0, pose.estado() == 2 ? 1 : 3));
                // The sound and impact fire once per new strike index, not on every tick of the
                // strike pose.
                if (pose.estado() == 2) golpe(st, agora);
                estadoAnt = pose.estado();
                golpeAnt = pose.golpe();
            }
            float agora = FightClock.tick();
            // Pruning at 10 ticks leaves a margin past the 8-tick drawing window.
            for (var it = IMPACTOS.iterator(); it.hasNext(); )
                if (agora - it.next().de() > 10f) it.remove();
        } catch (RuntimeException e) {
            // Errors are logged at debug level and swallowed, so a failure only skips this tick.
            LogUtils.getLogger().debug("[DMZ vitrines c] aliado: {}", e.toString());
        }
    }

    private static void golpe(BossFightClient.Estado st, float t) {
        var mc = Minecraft.m_91087_();
        var boss = BossCena.entidade(st.boss());
        if (boss == null || mc.f_91073_ == null || mc.f_91074_ == null) return;
        // The impact point sits at 0.62 of the boss height above its position.
        Vec3 onde = boss.m_20182_().m_82520_(0, boss.m_20206_() * 0.62, 0);
        // A double hit needs the player to be swinging and to be within 6 blocks of the boss,
        // since 36 is a squared distance.
        boolean dupla = mc.f_91074_.f_20911_ && mc.f_91074_.m_20280_(boss) < 36.0;
        IMPACTOS.add(new Impacto(onde, t, dupla));
        var rl = ResourceLocation.m_135820_(dupla ? somDupla : som);
        if (rl != null)
            mc.f_91073_.m_7785_(onde.f_82479_, onde.f_82480_, onde.f_82481_, SoundEvent.m_262824_(rl), SoundSource.HOSTILE,
                    somVol * (dupla ? 1.3f : 1.0f), 0.95f + 0.2f * (float) VitrineCRegras.sorte((long) t, 7), false);
    }

    private static Vec3 frente(Vec3 alvo, Vec3 jog) {
        var plano = new Vec3(alvo.f_82479_ - jog.f_82479_, 0, alvo.f_82481_ - jog.f_82481_);
        // When the player is within 0.2 blocks of the boss horizontally (squared length under
        // 0.04), the previous facing is kept, or +Z on the first frame.
        var nova = plano.m_82556_() < 0.04 ? (frenteSuave == null ? new Vec3(0, 0, 1) : frenteSuave) : plano.m_82541_();
        long agora = System.currentTimeMillis();
        // Frame time is clamped to 0–0.25 s, and it is 0 on the first call, so nothing blends
        // then.
        double dt = quadroMs == 0L ? 0.0 : Math.max(0.0, Math.min(0.25, (agora - quadroMs) / 1000.0));
        quadroMs = agora;
        if (frenteSuave == null) {
            frenteSuave = nova;
        } else {
            // The blend follows exponential smoothing at a rate of 3 per second, for example dt
            // 0.05 s gives a factor of 1 − e^−0.15 ≈ 0.14.
            var suave = frenteSuave.m_165921_(nova, 1.0 - Math.exp(-dt * 3.0));
            // If the blend nearly cancels, as with opposite directions, the code snaps to the new
            // facing instead of normalising a near-zero vector.
            frenteSuave = suave.m_82556_() < 1.0E-4 ? nova : suave.m_82541_();
        }
        return frenteSuave;
    }

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent event) {
        if (!LIGADO || corpo == null) return;
        boolean ents = event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES;
        boolean parts = event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES;
        if (!ents && !parts) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || corpo.m_9236_() != mc.f_91073_) return;
        var st = ativo();
        if (st == null) return;
        var boss = BossCena.entidade(st.boss());
        if (boss == null) return;
        float p = event.getPartialTick();

        // The particle stage draws only the impact rings.
        if (parts) {
            impactos(event, p);
            return;
        }

        try {
            Vec3 bp = boss.m_20318_(p);
            Vec3 jp = mc.f_91074_.m_20318_(p);
            // Negated so the direction points from the boss back toward the player.
            Vec3 frente = frente(bp, jp).m_82490_(-1.0);

            double[] lugar = VitrineCRegras.lugar(regras, tempo());
            Vec3 pos = FightCamera.frame(bp, frente, lugar[0], lugar[1], lugar[2]);
            Vec3 dr = bp.m_82546_(pos);
            // This is atan2(dz, dx) in degrees minus 90, for example dx 0 and dz 1 gives 0; if the
            // body sits directly above or below the boss, the current yaw is kept.
            float yaw = dr.m_165925_() < 1.0E-4 ? corpo.m_146908_() : (float) (Mth.m_14136_(dr.f_82481_, dr.f_82479_) * 57.2957763671875) - 90f;

            corpo.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            // The same position goes into every position field, so rendering at partial tick p
            // lands exactly on pos without interpolating from an old spot.
            corpo.f_19854_ = pos.f_82479_;
            corpo.f_19855_ = pos.f_82480_;
            corpo.f_19856_ = pos.f_82481_;
            corpo.f_19790_ = pos.f_82479_;
            corpo.f_19791_ = pos.f_82480_;
            corpo.f_19792_ = pos.f_82481_;
            corpo.m_146922_(yaw);
            corpo.f_19859_ = yaw;
            corpo.m_146926_(0.0f);
            corpo.f_19860_ = 0.0f;
            if (corpo instanceof LivingEntity le) {
                le.f_20883_ = yaw;
                le.f_20884_ = yaw;
                le.f_20885_ = yaw;
                le.f_20886_ = yaw;
            }
            corpo.m_20256_(Vec3.f_82478_);

            var cam = event.getCamera().m_90583_();
            var stack = event.getPoseStack();
            var buffers = mc.m_91269_().m_110104_();
            // Light is sampled one block above the body's feet.
            int luz = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274561_(pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_));
            stack.m_85836_();
            try {
                stack.m_85837_(pos.f_82479_ - cam.f_82479_, pos.f_82480_ - cam.f_82480_, pos.f_82481_ - cam.f_82481_);
                // The body is drawn at the origin of a stack already translated to pos relative to
                // the camera.
                mc.m_91290_().m_114384_(corpo, 0.0, 0.0, 0.0, yaw, p, stack, buffers, luz);
                buffers.m_109911_();
            } catch (RuntimeException ignored) {
                // Buffers are flushed on the failure path too, so half-built geometry is not left
                // pending.
                buffers.m_109911_();
            } finally {
                // Popping in finally keeps the pose stack balanced whatever happens.
                stack.m_85849_();
            }
        } catch (RuntimeException e) {
            LogUtils.getLogger().debug("[DMZ vitrines c] aliado (desenho): {}", e.toString());
        }
    }

    private static void impactos(RenderLevelStageEvent event, float partial) {
        if (IMPACTOS.isEmpty()) return;
        try {
            float now = FightClock.tick() + partial;
            var cam = event.getCamera().m_90583_();
            var draw = new DsDesenho.Pincel(event.getPoseStack(), event.getCamera(), DsDesenho.luz());
            for (var i : IMPACTOS) {
                // u is the age over 8 ticks, for example 4 ticks old gives 0.5, and impacts
                // outside 0–1 are skipped.
                float u = (now - i.de()) / 8.0f;
                if (u < 0.0f || u > 1.0f) continue;
                var view = cam.m_82546_(i.onde());
                // Each ring's axis faces the camera, with straight up used when the camera sits on
                // the impact point.
                var eixo = view.m_82556_() < 1.0E-4 ? new Vec3(0, 1, 0) : view.m_82541_();
                double base = i.dupla() ? 0.5 : 0.3, amp = i.dupla() ? 2.6 : 1.7;
                // The radius eases out, for example a single hit at u 0.5 gives 0.3 + 1.7 × 0.75 =
                // 1.575, and the fade is 0.25.
                double rMeio = base + amp * (1.0f - (1.0f - u) * (1.0f - u));
                float sumir = (1.0f - u) * (1.0f - u);
                draw.disco(i.onde(), eixo, rMeio * 0.55, DsDesenho.argb(0.55f * sumir, cor2), DsDesenho.argb(0.0f, cor), 20);
                draw.anel(i.onde(), eixo, rMeio * 0.86, rMeio, DsDesenho.argb(0.0f, cor), DsDesenho.argb(0.95f * sumir, cor2), 28);
                draw.anel(i.onde(), eixo, rMeio, rMeio * 1.22, DsDesenho.argb(0.6f * sumir, cor), DsDesenho.argb(0.0f, cor), 28);
                if (i.dupla())
                    draw.anel(i.onde(), eixo, rMeio * 1.36, rMeio * 1.44, DsDesenho.argb(0.8f * sumir, 0xFFFFFF), DsDesenho.argb(0.0f, cor2), 28);
            }
        } catch (RuntimeException e) {
            LogUtils.getLogger().debug("[DMZ vitrines c] aliado (impactos): {}", e.toString());
        } finally {
            // The drawing batch is closed even if drawing threw.
            DsDesenho.fechar();
        }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut out) {
        // Logging out resets everything, including encVisto, so the first encounter of the next
        // session starts fresh.
        soltar();
        IMPACTOS.clear();
        encVisto = -1;
        CenaPulo.limpar();
    }
}
