/*
 * Drives the tracked quest's ambience on the client. Each end-of-tick pass picks a preset from the
 * quest profile's ambiente key, eases a shared intensity k toward it and simulates drifting motes.
 * The fog color, fog distance, mote rendering and vignette overlay handlers all read the shared
 * atual and k. A preset only applies while a live target of the tracked quest was within 80 blocks
 * in the last 15 seconds, and forcar can override that choice for a set time. Logging out resets
 * all of this state.
 */
package com.dragonminez.champions.missoes.cliente;

import com.dbchampions.core.client.visual.CamadaTardiaPack;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.render.util.FxFormatoShader;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Ambiente visual da missão rastreada (neblina, vinheta e partículas), ativo enquanto
 * um alvo da missão esteve por perto há pouco.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class MissoesAmbiente {

    private MissoesAmbiente() {
    }

    /**
     * Fields are fog color and its blend weight, the fraction by which terrain fog distance
     * shrinks, vignette color and opacity, mote type and color, motes spawned per tick at full
     * intensity, and the base upward speed of motes.
     */
    record Preset(int neblina, float peso, float perto, int vinheta, float vinhetaPeso,
                  String particula, int corParticula, float taxa, float sobe) {
    }

    /**
     * Keyed by the ambiente name in the quest profile; an unknown name yields no preset, so the
     * quest runs without ambience.
     */
    static final java.util.Map<String, Preset> PRESETS = java.util.Map.ofEntries(
            java.util.Map.entry("planicie", new Preset(0xE8D6A8, 0.14f, 0f, 0x3A2A10, 0.10f,
                    "poeira", 0xF2DC9A, 1.0f, 0.01f)),
            java.util.Map.entry("rochoso", new Preset(0xB89870, 0.20f, 0.10f, 0x2A1A0A, 0.14f,
                    "poeira", 0xC8A47A, 1.2f, 0f)),
            java.util.Map.entry("espaco", new Preset(0x6FA6A0, 0.12f, 0f, 0x05141A, 0.12f,
                    "poeira", 0x9FE3D6, 0.6f, 0.01f)),
            java.util.Map.entry("m2", new Preset(0x8090A8, 0.22f, 0.10f, 0x0A1220, 0.16f,
                    "faisca", 0xB8D8FF, 0.5f, 0f)),
            java.util.Map.entry("baby", new Preset(0x8C3A50, 0.24f, 0.12f, 0x400818, 0.22f,
                    "poeira", 0xD04060, 1.1f, 0.01f)),
            java.util.Map.entry("sagrado", new Preset(0xCDEBDD, 0.14f, 0f, 0x0F2018, 0.08f,
                    "luz", 0xE8FFF4, 0.35f, 0.03f)),
            java.util.Map.entry("inferno", new Preset(0xC85A2A, 0.34f, 0.22f, 0x3A0A00, 0.26f,
                    "brasa", 0xFF8A3A, 1.6f, 0.05f)),
            java.util.Map.entry("super17", new Preset(0x6A7A94, 0.20f, 0.08f, 0x080C16, 0.16f,
                    "faisca", 0xA9C4FF, 0.35f, 0f)),
            java.util.Map.entry("negativa", new Preset(0x3A1E4A, 0.30f, 0.18f, 0x14051E, 0.26f,
                    "poeira", 0x7A3A9A, 1.4f, 0.015f)),
            java.util.Map.entry("genki", new Preset(0x9FD0FF, 0.20f, 0f, 0x061428, 0.14f,
                    "luz", 0xCFE8FF, 2.2f, 0.06f)),
            java.util.Map.entry("reino", new Preset(0x7A1F2E, 0.20f, 0.10f, 0x2A0610, 0.20f,
                    "esporo", 0xC23A4A, 1.0f, 0f)),
            java.util.Map.entry("gomah", new Preset(0x6A1030, 0.30f, 0.16f, 0x2A0418, 0.26f,
                    "poeira", 0xB0306A, 1.3f, 0.02f)));

    /**
     * Preset being shown or faded out; it is kept after escolher stops returning one, so the
     * fade-out still has colors to use.
     */
    private static Preset atual;
    /**
     * Intensity from 0 to 1 that scales every effect here.
     */
    private static float k;
    private static float alvo;
    /**
     * nanoTime of the last sighting of a target nearby; 0 means no sighting since the tracked
     * quest changed.
     */
    private static long vistoEm;
    private static String missaoAtual;

    /**
     * Cached reflective lookups; a failure sets the matching sem flag, which turns that check off
     * for the rest of the session.
     */
    private static Method temaHalloween;
    private static Method corridaDesafio;
    private static boolean semHalloween;
    private static boolean semDesafio;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Only the END phase runs, so the work happens once per tick.
        if (e.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.m_91087_();
        // While paused or outside a world, the state freezes instead of fading.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91104_()) return;

        // A forced preset wins until its deadline, and then normal selection resumes.
        Preset p = System.nanoTime() < forcadoAte ? forcado : escolher(mc);
        alvo = p != null ? 1f : 0f;
        if (p != null) atual = p;
        // Ramps up by 0.025 per tick and down by 1/60 per tick, so reaching full strength from 0
        // takes 40 ticks and fading from 1 to 0 takes 60 ticks.
        k = alvo > k ? Math.min(alvo, k + 0.025f) : Math.max(alvo, k - 1f / 60f);

        // Once fully faded, the preset and all motes are dropped. With reduced motion on, motes
        // are neither advanced nor spawned, but fog and vignette still apply.
        if (k <= 0.001f) {
            atual = null;
            MOTES.clear();
        } else if (atual != null && !MissoesClienteConfig.reduzido()) {
            particulas(mc, atual, k);
        }
    }

    /** Preset da missão rastreada, só se um alvo vivo esteve a menos de 80 blocos nos últimos 15 s. */
    private static Preset escolher(Minecraft mc) {
        // Returns no preset when the option is off in config, or while another ambience or a
        // challenge run is active.
        if (!MissoesClienteConfig.ambiente() || outroAmbiente()) return null;
        PlayerQuestData pqd = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_)
                .resolve().map(d -> d.getPlayerQuestData()).orElse(null);
        String q = pqd == null ? null : pqd.getTrackedQuestId();
        // An untracked, unaccepted or completed quest clears missaoAtual, so a later return to it
        // starts fresh.
        if (q == null || !pqd.isQuestAccepted(q) || pqd.isQuestCompleted(q)) {
            missaoAtual = null;
            return null;
        }
        var info = MissoesPerfis.info(q);
        Preset p = info == null ? null : PRESETS.get(info.ambiente());
        if (p == null) return null;
        // Switching quests forgets the sightings from the previous quest.
        if (!q.equals(missaoAtual)) {
            missaoAtual = q;
            vistoEm = 0L;
        }
        long agora = System.nanoTime();
        for (int id : MissoesEstado.alvos(q)) {
            Entity ent = mc.f_91073_.m_6815_(id);
            // Compares squared distance with 6400, that is 80 blocks, which avoids a square root;
            // the first match is enough.
            if (ent != null && ent.m_6084_() && ent.m_20280_(mc.f_91074_) < 80 * 80) {
                vistoEm = agora;
                break;
            }
        }
        // Example: a last sighting 10 s ago returns the preset, while one 16 s ago returns null,
        // and k then fades out over 60 ticks.
        return vistoEm != 0L && agora - vistoEm < 15_000_000_000L ? p : null;
    }

    private static boolean outroAmbiente() {
        // A non-null theme from the optional ambience class means that class owns the atmosphere,
        // so this one stays off.
        if (!semHalloween) {
            try {
                if (temaHalloween == null) {
                    temaHalloween = Class.forName(
                            "com.dragonminez.champions.ambiente.cliente.AmbienteCliente").getMethod("tema");
                }
                if (temaHalloween.invoke(null) != null) return true;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError x) {
                semHalloween = true;
            }
        }
        if (!semDesafio) {
            try {
                if (corridaDesafio == null) {
                    corridaDesafio = Class.forName(
                            "com.dragonminez.champions.desafios.cliente.DsCliente").getMethod("naCorrida");
                }
                // Returns the challenge flag directly; a null result counts as false.
                return Boolean.TRUE.equals(corridaDesafio.invoke(null));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError x) {
                semDesafio = true;
            }
        }
        return false;
    }

    /**
     * One client-side particle: position, per-tick velocity, age and lifetime in ticks, size,
     * phase for flicker, color and type.
     */
    private static final class Mote {
        double x, y, z, vx, vy, vz;
        int idade, vida;
        float tamanho, fase;
        int cor;
        String tipo;
    }

    private static final List<Mote> MOTES = new ArrayList<>();
    private static float acumulado;
    private static final int MAX_MOTES = 90;

    private static Preset forcado;
    private static long forcadoAte;

    private static void particulas(Minecraft mc, Preset p, float k) {
        RandomSource r = mc.f_91073_.f_46441_;
        // Advances existing motes first: each ages one tick and is removed when its age reaches
        // its lifetime.
        Iterator<Mote> it = MOTES.iterator();
        while (it.hasNext()) {
            Mote m = it.next();
            if (++m.idade >= m.vida) {
                it.remove();
                continue;
            }
            m.x += m.vx;
            m.y += m.vy;
            m.z += m.vz;
            // Sparks keep a straight path, while other types get a small random sideways drift
            // each tick.
            if (!"faisca".equals(m.tipo)) {
                m.vx += (r.m_188500_() - 0.5) * 0.002;
                m.vz += (r.m_188500_() - 0.5) * 0.002;
            }
        }

        // Carries a fractional spawn rate across ticks. With taxa 1.6 at k 1, tick one reaches
        // 1.6, spawns one and leaves 0.6; tick two reaches 2.2, spawns two and leaves 0.2.
        acumulado += p.taxa() * k;
        var eu = mc.f_91074_.m_20182_();
        while (acumulado >= 1f) {
            acumulado -= 1f;
            // At the cap the accumulator is still drained, so no backlog of spawns bursts out once
            // motes expire.
            if (MOTES.size() >= MAX_MOTES) continue;
            Mote m = new Mote();
            // The spawn point lies inside a 24 by 24 block square centered on the player, from 0.5
            // below to 5.5 above the player's position.
            m.x = eu.f_82479_ + (r.m_188500_() - 0.5) * 24;
            m.z = eu.f_82481_ + (r.m_188500_() - 0.5) * 24;
            m.y = eu.f_82480_ + r.m_188500_() * 6 - 0.5;
            m.tipo = p.particula();
            m.cor = p.corParticula();
            m.fase = r.m_188501_() * 6.28f;
            // Type sets lifetime, size and vertical motion: embers, light and the default dust
            // rise with the preset's sobe, spores sink, and sparks shoot out horizontally at 0.12
            // and live 6 to 11 ticks.
            switch (m.tipo) {
                case "brasa" -> {
                    m.vida = 50 + r.m_188503_(40);
                    m.tamanho = 0.05f + r.m_188501_() * 0.05f;
                    m.vy = p.sobe() * (0.6 + r.m_188500_());
                }
                case "faisca" -> {
                    m.vida = 6 + r.m_188503_(6);
                    m.tamanho = 0.035f;
                    double ang = r.m_188500_() * Math.PI * 2;
                    m.vx = Math.cos(ang) * 0.12;
                    m.vz = Math.sin(ang) * 0.12;
                    m.vy = (r.m_188500_() - 0.3) * 0.08;
                }
                case "luz" -> {
                    m.vida = 70 + r.m_188503_(50);
                    m.tamanho = 0.06f + r.m_188501_() * 0.06f;
                    m.vy = p.sobe() * (0.5 + r.m_188500_());
                }
                case "esporo" -> {
                    m.vida = 80 + r.m_188503_(40);
                    m.tamanho = 0.04f + r.m_188501_() * 0.04f;
                    m.vy = -0.004 - r.m_188500_() * 0.006;
                }
                default -> {
                    m.vida = 60 + r.m_188503_(50);
                    m.tamanho = 0.035f + r.m_188501_() * 0.05f;
                    m.vy = p.sobe() * (0.4 + r.m_188500_());
                }
            }
            // Extra horizontal jitter for every type, on top of its own velocity.
            m.vx += (r.m_188500_() - 0.5) * 0.01;
            m.vz += (r.m_188500_() - 0.5) * 0.01;
            MOTES.add(m);
        }
    }

    @SubscribeEvent
    public static void desenharMotes(RenderLevelStageEvent e) {
        // Draws after vanilla particles, and does nothing when there are no motes.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || MOTES.isEmpty()) return;
        try {
            var mc = Minecraft.m_91087_();
            Vec3 cp = e.getCamera().m_90583_();
            Matrix4f mat = e.getPoseStack().m_85850_().m_252922_();
            MultiBufferSource.BufferSource bs = mc.m_91269_().m_110104_();
            // With the late layer active, quads go into the shared batch and are flushed after the
            // world. Otherwise they go into the buffer source's translucent render type, which is
            // ended here.
            boolean tardio = CamadaTardiaPack.ativo();
            VertexConsumer vc = tardio
                    ? MissoesChegada.Luz.LOTE.caneta()
                    : bs.m_6299_(RenderType.m_110502_());
            float pt = e.getPartialTick();
            for (Mote m : MOTES) {
                // u is life progress including the partial tick. Alpha fades in over the first
                // sixth and out over the last quarter, then is multiplied by k; for example, u 0.1
                // gives 0.6, u 0.5 gives 1 and u 0.9 gives 0.4.
                float u = (m.idade + pt) / m.vida;
                float a = Math.min(1f, u * 6) * Math.min(1f, (1f - u) * 4) * k;
                // Embers flicker between 0.7 and 1 of their alpha.
                if ("brasa".equals(m.tipo)) a *= 0.7f + 0.3f * Mth.m_14031_((m.idade + pt) * 0.6f + m.fase);
                if (a < 0.02f) continue;
                // Interpolated position relative to the camera, as the pose matrix expects.
                var c = new Vector3f(
                        (float) (m.x + m.vx * pt - cp.f_82479_),
                        (float) (m.y + m.vy * pt - cp.f_82480_),
                        (float) (m.z + m.vz * pt - cp.f_82481_));
                // Draws a wide soft halo at 2.6 times the size, then a brighter, lightened core at
                // the base size.
                MissoesChegada.brilho(vc, mat, c, m.tamanho * 2.6f,
                        m.cor, 0.35f * a);
                MissoesChegada.brilho(vc, mat, c, m.tamanho,
                        MissoesChegada.clarear(m.cor, 0.6f), 0.9f * a);
            }
            if (tardio) {
                MissoesChegada.Luz.LOTE.depoisDoMundo();
            } else {
                bs.m_109912_(RenderType.m_110502_());
                FxFormatoShader.soltarAdiado(bs);
            }
        } catch (RuntimeException falha) {
            LogUtils.getLogger().debug("[DMZ missoes] motes: {}", falha.toString());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void corNeblina(ViewportEvent.ComputeFogColor e) {
        // Reads the static once, so the check and the use see the same preset.
        Preset p = atual;
        if (p == null || k <= 0.001f) return;
        // Blends each fog channel from its current value toward the preset color by peso times k;
        // at k 0.5 and peso 0.2, the fog moves 10 percent of the way.
        float w = p.peso() * k;
        e.setRed(Mth.m_14179_(w, e.getRed(), ((p.neblina() >> 16) & 0xFF) / 255f));
        e.setGreen(Mth.m_14179_(w, e.getGreen(), ((p.neblina() >> 8) & 0xFF) / 255f));
        e.setBlue(Mth.m_14179_(w, e.getBlue(), (p.neblina() & 0xFF) / 255f));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void distanciaNeblina(ViewportEvent.RenderFog e) {
        Preset p = atual;
        // Presets with perto 0 leave fog distance alone, and only terrain fog is changed.
        if (p == null || k <= 0.001f || p.perto() <= 0f) return;
        if (e.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;
        // Both planes scale by 1 minus perto times k; inferno at full strength gives 0.78 of the
        // normal distance.
        float f = 1f - p.perto() * k;
        e.setFarPlaneDistance(e.getFarPlaneDistance() * f);
        e.setNearPlaneDistance(e.getNearPlaneDistance() * f);
        // Forge applies the changed distances only when this event is canceled.
        e.setCanceled(true);
    }

    /**
     * Registered as a GUI overlay below all others; it draws nothing while no preset is active.
     */
    public static void vinheta(ForgeGui gui, GuiGraphics g, float partial, int w, int h) {
        Preset p = atual;
        if (p == null || k <= 0.001f) return;
        if (Minecraft.m_91087_().f_91066_.f_92062_) return;

        float a = p.vinhetaPeso() * k;
        // Both colors share the preset RGB and differ only in alpha, so each gradient fades from
        // the screen edge to transparent.
        int borda = ChampionsMenuTheme.alpha(p.vinheta(), a);
        int nada = ChampionsMenuTheme.alpha(p.vinheta(), 0f);

        // Top and bottom bands are a quarter of the height with a 24 px minimum, for example 120
        // px on a 480 px screen. Side bands are a sixth of the width with a 20 px minimum.
        int faixa = Math.max(24, h / 4);
        g.m_280024_(0, 0, w, faixa, borda, nada);
        g.m_280024_(0, h - faixa, w, h, nada, borda);

        int lado = Math.max(20, w / 6);
        FightScreen.quad(g, 0, 0, borda, 0, h, borda, lado, h, nada, lado, 0, nada);
        FightScreen.quad(g, w - lado, 0, nada, w - lado, h, nada, w, h, borda, w, 0, borda);
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // Clearing on logout keeps the next world from starting with a leftover preset, fade level
        // or sighting.
        atual = null;
        k = 0f;
        missaoAtual = null;
        vistoEm = 0L;
        MOTES.clear();
    }

    public static String debug() {
        // Locale.ROOT keeps a dot as the decimal separator.
        return "ambiente=" + (atual == null ? "-" : Integer.toHexString(atual.neblina()))
                + " k=" + String.format(Locale.ROOT, "%.2f", k);
    }

    /**
     * Forces a preset for a number of seconds, regardless of quest and targets. An unknown id
     * clears forcado and zeroes the deadline, so no forced preset applies.
     */
    public static void forcar(String id, double segundos) {
        forcado = PRESETS.get(id);
        forcadoAte = forcado == null ? 0L : System.nanoTime() + (long) (segundos * 1e9);
    }
}
