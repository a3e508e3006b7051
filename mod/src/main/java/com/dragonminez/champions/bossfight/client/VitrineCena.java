/*
 * Plays the client side of v15 boss-scene events by firing the scene's timed events on each client
 * tick into three static collections: rings of figures, light threads and flames. Two render hooks
 * then draw those collections. Everything is tied to one scene instance held in vista: when
 * BossCena.cena() returns a different object, the collections are cleared and the event cursor
 * restarts at zero. Figures are client-only entities made from registry types, and their position
 * is not simulated but recomputed each frame from the ring's radius, phase and anchor. The render
 * hooks draw nothing unless the scene they see is the same instance the tick last processed.
 */
package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.client.ClientOnlyEntityIds;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.vitrines.cliente.FiguraDeLuz;
import com.dragonminez.champions.vitrines.cliente.VitrineLuz;
import com.dragonminez.champions.vitrines.logica.VitrineRegras;
import com.google.gson.JsonArray;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;

/**
 * Vitrines v15 no cliente: figuras em roda ao redor de uma ancora, fios de luz
 * das figuras ate uma ancora e chamas presas a um ator da cena.
 *
 * As figuras sao entidades so do cliente, posicionadas a mao a cada frame e
 * desenhadas como luz ({@link FiguraDeLuz}).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VitrineCena {

    /**
     * On unless the system property is set to false in any letter case, so no value or any other
     * value keeps it on; when off, tick treats the scene as null, which clears everything and
     * fires nothing.
     */
    static final boolean LIGADO = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.vitrines.cena", "true"));
    /**
     * Identity token passed to FightAnimator as the owner of clips started here, and released as a
     * whole by limpar.
     */
    private static final Object DONO = new Object();

    /**
     * Thread event: id names the ring whose figures are the sources, para the anchor the threads
     * reach, live from de to de + dur, with altura lifting the end point above that anchor.
     */
    private record Fios(String id, String para, float de, float dur, float altura, float largura, int cor, int cor2) {}

    /** Chama presa a um ator da cena (nao orbita). */
    private record Chama(String quem, float de, float dur, float altura, int cor, int cor2, boolean apaga) {}

    /**
     * Uma roda de figuras: cada uma entra escalonada ({@code entra}), o raio pode
     * mudar ao vivo ({@link #raios}) e a saida pode ser antecipada ({@link #saiDe}).
     */
    private static final class Roda {
        final String id;
        final String onde;
        /**
         * Start and scheduled end of the ring, in the same time as BossCena.tempo; fim() can only
         * bring the end earlier.
         */
        final float de;
        final float ate;
        final float fase;
        /**
         * Delay between figure entries: figure i starts entering at de + i * entra, so with the
         * default 6 figure 3 starts 18 after de.
         */
        final float entra;
        final float entraDur;
        /**
         * Exit length used when no early exit was requested.
         */
        final float sai;
        final double raio0;
        final int cor;
        final int cor2;
        /**
         * One slot per figure; a slot stays null when its form was missing or failed to
         * instantiate, and null slots get zero presence and are never drawn.
         */
        final Entity[] corpos;
        final float[] escalas;
        final List<float[]> raios = new ArrayList<>(); // {t, alvo, dur}
        /** -1 = nao saiu; senao inicio da saida antecipada. */
        float saiDe = -1;
        /**
         * Meaningful only once saiDe has been set.
         */
        float saiDur;

        Roda(String id, String onde, float de, float ate, float fase, float entra,
             float entraDur, float sai, double raio0, int cor, int cor2,
             Entity[] corpos, float[] escalas) {
            this.id = id;
            this.onde = onde;
            this.de = de;
            this.ate = ate;
            this.fase = fase;
            this.entra = entra;
            this.entraDur = entraDur;
            this.sai = sai;
            this.raio0 = raio0;
            this.cor = cor;
            this.cor2 = cor2;
            this.corpos = corpos;
            this.escalas = escalas;
        }

        /**
         * An early exit at saiDe with length saiDur ends the ring at saiDe + saiDur, capped at
         * ate; e.g. ate 100 with an exit at 90 lasting 16 still ends at 100.
         */
        float fim() {
            return saiDe >= 0 ? Math.min(ate, saiDe + saiDur) : ate;
        }

        double raio(float t) {
            double r = raio0;
            // Changes are applied in list order, each starting from the radius the earlier ones
            // produced, and only once their start time is reached; with raio0 4.5 and a change
            // queued at t 20, any time before 20 still gives 4.5.
            for (float[] a : raios) if (t >= a[0]) r = VitrineRegras.raioEm(t, r, a[1], a[0], a[2]);
            return r;
        }

        float presenca(int i, float t) {
            // Staggered window for figure i: entry starts at de + i * entra and lasts entraDur,
            // the window closes at fim(), and the exit length is saiDur after an early exit,
            // otherwise sai.
            return (float) VitrineRegras.presenca(t, de + i * entra, entraDur, fim(),
                    saiDe >= 0 ? saiDur : sai);
        }

        Vec3 lugar(int i, float t, float parcial) {
            // Spacing uses the full slot count, null slots included, so it does not depend on how
            // many forms actually instantiated.
            double[] xz = VitrineRegras.pontoDaRoda(i, corpos.length, raio(t), fase);
            // posicao local da roda -> mundo, relativa a ancora {@code onde}
            return BossCena.ponto(onde, new double[]{xz[0], 0, xz[1]}, parcial);
        }
    }

    /**
     * Rings by id; a new figuras event with an existing id replaces that ring and its entities.
     */
    private static final Map<String, Roda> RODAS = new LinkedHashMap<>();
    private static final List<Fios> FIOS = new ArrayList<>();
    private static final List<Chama> CHAMAS = new ArrayList<>();
    /**
     * Scene instance the current state belongs to, compared by identity rather than equality.
     */
    private static BossFightDef.Cena vista;
    /**
     * Index of the next timeline event to fire; reset to 0 on every scene change.
     */
    private static int disparados;

    private VitrineCena() { }

    /**
     * Drops every figure's client-only hold, releases DONO in FightAnimator only when at least one
     * ring existed, then empties all three collections; vista and disparados are left to the
     * caller.
     */
    private static void limpar() {
        for (Roda roda : RODAS.values())
            for (Entity e : roda.corpos)
                if (e != null) FightAnimator.manterSoCliente(e.m_19879_(), false);
        if (!RODAS.isEmpty()) FightAnimator.release(DONO);
        RODAS.clear();
        FIOS.clear();
        CHAMAS.clear();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        BossFightDef.Cena cena = LIGADO ? BossCena.cena() : null;
        // A new scene object, even one with the same content, restarts from the first event.
        if (cena != vista) {
            limpar();
            vista = cena;
            disparados = 0;
        }
        if (cena == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a world, vista is set to null so that when a world returns the same scene counts
        // as new and is replayed from the start.
        if (mc.f_91073_ == null) {
            limpar();
            vista = null;
            return;
        }
        // Read with zero partial tick, so events fire on whole ticks only.
        float t = BossCena.tempo(0);
        List<BossFightDef.Evento> linha = cena.eventos();
        try {
            // The cursor advances before disparar runs, so an event that throws is not retried,
            // and the catch ends this tick's loop, leaving later due events for the next tick;
            // non-v15 events are only stepped over.
            while (disparados < linha.size() && linha.get(disparados).t() <= t) {
                BossFightDef.Evento ev = linha.get(disparados++);
                if (ev.tipo().startsWith("v15.")) disparar(mc, ev);
            }
        } catch (RuntimeException e) {
            LogUtils.getLogger().debug("[DMZ vitrines] cena: {}", e.toString());
        }
        // As figuras nao sao ticadas pelo mundo: avanca o tickCount delas aqui.
        for (Roda roda : RODAS.values())
            for (Entity e : roda.corpos)
                if (e != null) e.f_19797_++;
    }

    /**
     * Applies one v15 event by type with JSON defaults, raising each duration to at least 1 so
     * time windows and progress divisions stay positive; unknown v15 types do nothing.
     */
    private static void disparar(Minecraft mc, BossFightDef.Evento ev) {
        BossFightDef.Json p = ev.p();
        String id = p.s("id", "roda");
        switch (ev.tipo()) {
            case "v15.figuras" -> {
                // Replacing a ring drops the old entities' client-only hold before the new ones
                // are made.
                Roda velha = RODAS.remove(id);
                if (velha != null) for (Entity e : velha.corpos)
                    if (e != null) FightAnimator.manterSoCliente(e.m_19879_(), false);
                // Figure count is clamped to 1..12, so n 20 gives 12 and n 0 gives 1.
                int n = Mth.m_14045_(p.i("n", 5), 1, 12);
                JsonArray formas = p.a("formas");
                JsonArray escalas = p.a("escalas");
                Entity[] corpos = new Entity[n];
                float[] esc = new float[n];
                String clip = p.s("clip", "");
                for (int i = 0; i < n; i++) {
                    // Scales and forms repeat cyclically: with 5 figures and 2 scales, figures 0,
                    // 2 and 4 get the first scale; an empty scale list gives 1, and an empty form
                    // list leaves every slot null.
                    esc[i] = escalas.size() == 0 ? 1f : escalas.get(i % escalas.size()).getAsFloat();
                    ResourceLocation tipoId = formas.size() == 0 ? null
                            : ResourceLocation.m_135820_(formas.get(i % formas.size()).getAsString());
                    EntityType<?> tipo = tipoId == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(tipoId);
                    if (tipo == null) continue;
                    Entity e;
                    try {
                        e = tipo.m_20615_(mc.f_91073_);
                    } catch (RuntimeException ignorada) {
                        continue; // forma que nao instancia: pula, so desfalca a roda
                    }
                    if (e == null) continue;
                    // The entity receives its id here, before that id is handed to FightAnimator.
                    ClientOnlyEntityIds.assign(e);
                    e.f_19797_ = i * 7; // fase propria por figura
                    FightAnimator.manterSoCliente(e.m_19879_(), true);
                    if (!clip.isEmpty()) {
                        // The clip is owned by DONO, the same owner limpar releases.
                        FightAnimator.play(e.m_19879_(), DONO, 45, FightClock.tick(),
                                FightAnimator.clip(clip, p.b("laco", true), 1));
                    }
                    corpos[i] = e;
                }
                // The ring starts at the event time and is scheduled for dur, default 100; the
                // anchor defaults to chefe.
                RODAS.put(id, new Roda(id, p.s("onde", "chefe"), ev.t(), ev.t() + Math.max(1, p.f("dur", 100)),
                        p.f("fase", 0), p.f("entra", 6), Math.max(1, p.f("entraDur", 10)),
                        Math.max(1, p.f("sai", 14)), p.d("raio", 4.5), p.cor("cor", 0xFFE9A8),
                        p.cor("cor2", 0xFFFFFF), corpos, esc));
            }
            case "v15.figurasClip" -> {
                Roda roda = RODAS.get(id);
                String clip = p.s("clip", "");
                // Restarts a clip on every figure of an existing ring; a missing ring or an empty
                // clip does nothing.
                if (roda != null && !clip.isEmpty()) for (Entity e : roda.corpos)
                    if (e != null) FightAnimator.play(e.m_19879_(), DONO, 45, FightClock.tick(),
                            FightAnimator.clip(clip, p.b("laco", true), 6));
            }
            case "v15.figurasRaio" -> {
                Roda roda = RODAS.get(id);
                // Queues a radius change from the event time; the default target is raio0, not the
                // radius in effect at that moment.
                if (roda != null) roda.raios.add(new float[]{ev.t(), p.f("raio", (float) roda.raio0),
                        Math.max(1, p.f("dur", 20))});
            }
            case "v15.figurasSai" -> {
                Roda roda = RODAS.get(id);
                // Only the first exit counts; later exits for the same ring are ignored.
                if (roda != null && roda.saiDe < 0) {
                    roda.saiDe = ev.t();
                    roda.saiDur = Math.max(1, p.f("dur", 16));
                }
            }
            // Threads and flames are only appended and stay until the scene changes, each drawn
            // only inside its own time window.
            case "v15.fios" -> FIOS.add(new Fios(id, p.s("para", "chefe"), ev.t(), Math.max(1, p.f("dur", 40)),
                    p.f("altura", 1.2f), p.f("largura", 0.24f), p.cor("cor", 0xFFE9A8),
                    p.cor("cor2", 0xFF3B52)));
            case "v15.chama" -> CHAMAS.add(new Chama(p.s("quem", "chefe"), ev.t(),
                    Math.max(1, p.f("dur", 80)), p.f("altura", 2.8f), p.cor("cor", 0xFF3B52),
                    p.cor("cor2", 0xFFD0D6), p.b("apaga", false)));
            default -> { }
        }
    }

    /** Desenha os corpos das figuras, posicionados a mao e voltados para a ancora,
     *  com a luz de {@link FiguraDeLuz}. */
    @SubscribeEvent
    public static void corpos(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || RODAS.isEmpty()) return;
        // Skips frames where the tick has not yet caught up with a scene change, so stale rings
        // are never drawn over a new scene.
        if (BossCena.cena() != vista || vista == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float parcial = event.getPartialTick();
        float t = BossCena.tempo(parcial);
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Copied once before any per-figure translation or scaling and handed unchanged to every
        // Lote.
        Matrix4f matrizPose = new Matrix4f(pose.m_85850_().m_252922_());
        for (Roda roda : RODAS.values()) {
            // Rings outside [de, fim()] are not drawn, though their entities are kept.
            if (t < roda.de || t > roda.fim()) continue;
            Vec3 ancora = BossCena.ancora(roda.onde, parcial);
            if (ancora == null) continue;
            for (int i = 0; i < roda.corpos.length; i++) {
                Entity e = roda.corpos[i];
                float pr = e == null ? 0 : roda.presenca(i, t);
                // Presence at or below 0.02 counts as absent; null slots are forced to 0.
                if (pr <= 0.02f) continue;
                Vec3 alvo = roda.lugar(i, t, parcial);
                if (alvo == null) continue;
                // Yaw faces the anchor as atan2(dz, dx) in degrees minus 90; an anchor straight
                // along +x gives 0 - 90 = -90.
                Vec3 d = ancora.m_82546_(alvo); // da figura para a ancora
                // vetor quase nulo: angulo fixo em vez de um atan2 instavel
                float angulo = d.m_165925_() < 1.0E-4 ? 0f
                        : (float) (Mth.m_14136_(d.f_82481_, d.f_82479_) * 57.295776f) - 90f;
                // Current and both previous positions are all set to alvo so interpolation draws
                // the figure exactly there with no trail, and rotations and velocity are pinned
                // the same way.
                e.m_6034_(alvo.f_82479_, alvo.f_82480_, alvo.f_82481_);
                e.f_19854_ = alvo.f_82479_;
                e.f_19855_ = alvo.f_82480_;
                e.f_19856_ = alvo.f_82481_;
                e.f_19790_ = alvo.f_82479_;
                e.f_19791_ = alvo.f_82480_;
                e.f_19792_ = alvo.f_82481_;
                e.m_146922_(angulo);
                e.f_19859_ = angulo;
                e.m_146926_(0f);
                e.f_19860_ = 0f;
                // Living entities also get current and previous body and head yaw, so their whole
                // model faces the anchor.
                if (e instanceof LivingEntity le) {
                    le.f_20883_ = angulo;
                    le.f_20884_ = angulo;
                    le.f_20885_ = angulo;
                    le.f_20886_ = angulo;
                }
                e.m_20256_(Vec3.f_82478_);
                // Scale runs from 0.92 to 1 of the figure's own scale as presence goes from 0 to
                // 1; at presence 0.5 it is 0.96.
                float escala = roda.escalas[i] * (0.92f + 0.08f * pr); // cresce um pouco com a presenca
                // Light height is 1.25 times the entity's height but never under 1.6, before
                // scaling; an entity 2 tall gives 2.5.
                float altura = Math.max(1.6f, e.m_20206_() * 1.25f) * escala;
                pose.m_85836_();
                try {
                    pose.m_85837_(alvo.f_82479_ - cam.f_82479_, alvo.f_82480_ - cam.f_82480_,
                            alvo.f_82481_ - cam.f_82481_);
                    pose.m_85841_(escala, escala, escala);
                    FiguraDeLuz.Lote lote = new FiguraDeLuz.Lote(buffers, matrizPose,
                            (float) (alvo.f_82480_ - cam.f_82480_), altura, roda.cor, roda.cor2, pr);
                    // Draws through the Lote rather than the normal buffers, at a fixed
                    // full-bright light value, and flushes straight after so each figure is
                    // finished before the next.
                    mc.m_91290_().m_114384_(e, 0, 0, 0, angulo, parcial, pose, lote, 0xF000F0);
                    buffers.m_109911_();
                } catch (RuntimeException renderFalhou) {
                    // A failed render still flushes what was buffered, and the loop moves on to
                    // the next figure.
                    buffers.m_109911_();
                } finally {
                    // Always pops, so a failure cannot leave the pose stack pushed.
                    pose.m_85849_();
                }
            }
        }
    }

    /** Luz das figuras: clarao no chao, fios ate a ancora e chamas. */
    @SubscribeEvent
    public static void luz(RenderLevelStageEvent event) {
        // Draws after particles, and only when anything exists to draw.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || (FIOS.isEmpty() && CHAMAS.isEmpty() && RODAS.isEmpty())) return;
        if (BossCena.cena() != vista || vista == null) return;
        float parcial = event.getPartialTick();
        float t = BossCena.tempo(parcial);
        PoseStack pose = event.getPoseStack();
        try {
            // Clarao no chao sob cada figura.
            for (Roda roda : RODAS.values()) {
                if (t < roda.de || t > roda.fim()) continue;
                // One brush per active ring.
                var b = new com.dragonminez.champions.desafios.visual.fx.DsDesenho.Pincel(pose,
                        event.getCamera(), com.dragonminez.champions.desafios.visual.fx.DsDesenho.chaoLuz());
                for (int i = 0; i < roda.corpos.length; i++) {
                    float pr = roda.corpos[i] == null ? 0 : roda.presenca(i, t);
                    if (pr <= 0.02f) continue;
                    Vec3 alvo = roda.lugar(i, t, parcial);
                    if (alvo == null) continue;
                    // Disc lifted slightly above the figure's position, radius 0.8, in 16
                    // segments, with alpha 0.34 times presence on one colour and 0 on the other.
                    b.disco(alvo.m_82520_(0, 0.04, 0), new Vec3(0, 1, 0), 0.8,
                            com.dragonminez.champions.desafios.visual.fx.DsDesenho.argb(0.34f * pr, roda.cor),
                            com.dragonminez.champions.desafios.visual.fx.DsDesenho.argb(0, roda.cor), 16);
                }
            }
            for (Fios fios : FIOS) {
                if (t < fios.de() || t > fios.de() + fios.dur()) continue;
                // A thread needs both its source ring and its target anchor, or it is skipped for
                // this frame.
                Roda roda = RODAS.get(fios.id());
                Vec3 alvo = BossCena.ancora(fios.para(), parcial);
                if (roda == null || alvo == null) continue;
                Vec3 mao = alvo.m_82520_(0, fios.altura(), 0);
                // Progress of the thread, 0 at its start and 1 at its end.
                float p = (t - fios.de()) / fios.dur();
                for (int i = 0; i < roda.corpos.length; i++) {
                    float pr = roda.corpos[i] == null ? 0 : roda.presenca(i, t);
                    Vec3 origem = pr <= 0.02f ? null : roda.lugar(i, t, parcial);
                    if (origem == null) continue;
                    // Tres tracos defasados por figura, cada um sumindo pela cauda.
                    for (int k = 0; k < 3; k++) {
                        // Strokes run at 2.4 times progress, offset by 0.55 per stroke k and 0.04
                        // per figure i; at p 0.5, stroke 1 of figure 2 has rel 1.2 - 0.55 - 0.08 =
                        // 0.57.
                        float rel = p * 2.4f - k * 0.55f - i * 0.04f;
                        if (rel <= 0f || rel >= 1.5f) continue;
                        // The sine of pi times corpo makes every stroke dim at both ends of the
                        // thread's life and brightest in the middle.
                        float corpo = Math.min(1f, p * 1.02f);
                        // Falls linearly from 1 at rel 1 to 0 at rel 1.5; rel 1.25 gives 0.5.
                        float fade = rel > 1f ? Math.max(0f, 1f - (rel - 1f) * 2f) : 1f;
                        VitrineLuz.fio(pose, event.getCamera(),
                                origem.m_82520_(0, 1.25 * roda.escalas[i], 0), mao,
                                Math.min(1f, rel), 0.50f, fios.largura(), 0.50f,
                                fios.cor(), fios.cor2(),
                                pr * (float) Math.sin(Math.PI * corpo) * fade);
                    }
                }
            }
            // Chama no primeiro ator de {@code quem}.
            for (Chama chama : CHAMAS) {
                if (t < chama.de() || t > chama.de() + chama.dur()) continue;
                // No actors, or no entity for the first one, skips this flame.
                int[] ocasioes = BossCena.atores(chama.quem());
                Entity corpo = ocasioes.length == 0 ? null : BossCena.entidade(ocasioes[0]);
                if (corpo == null) continue;
                float p = (t - chama.de()) / chama.dur();
                float forca;
                if (chama.apaga()) {
                    // Apagando: fade gradual com tremor.
                    forca = (float) (1 - VitrineRegras.su(p));
                    // Flicker multiplier stays between 0.5 and 1.
                    forca *= 0.75f + 0.25f * Mth.m_14031_(t * 1.9f);
                } else {
                    // Fades in over the first fifth of life and out over the last sixth; p 0.1
                    // gives 0.5, p 0.5 gives 1.
                    forca = Math.min(1f, p * 5f) * Math.min(1f, (1f - p) * 6f);
                }
                // A dying flame shrinks to 40% of its height by the end.
                float altura = chama.altura() * (chama.apaga() ? 1f - 0.6f * p : 1f);
                VitrineLuz.chama(pose, event.getCamera(), corpo.m_20318_(parcial),
                        altura, forca, chama.cor(), chama.cor2(),
                        t / 20.0);
            }
        } catch (RuntimeException e) {
            // Errors are only logged at debug level, and the rest of this frame's light is
            // skipped.
            LogUtils.getLogger().debug("[DMZ vitrines] luz: {}", e.toString());
        } finally {
            // Runs on every way out of the try, errors included.
            com.dragonminez.champions.desafios.visual.fx.DsDesenho.fechar();
        }
    }
}
