/*
 * Keeps the client-side markers, highlights, entity tags and danger zones for challenge rooms, and
 * draws them into the world. receber turns each incoming cue into entries in static lists and
 * maps, keyed by entity id where the cue names one. tick drops expired or dead entries, spawns
 * gold sparkles and builds the ground meshes for zones. desenhar reads the same state every frame.
 * A zone has no mesh until a tick has built it, so desenhar skips it until then. The times in
 * chegou, agora and desde are compared directly, so callers must pass them on the same tick clock.
 */
package com.dragonminez.champions.desafios.visual.fx;

import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.cliente.DsHud;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.comum.DsEstadoMembro;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class DsMarcadores {
    /**
     * Static holder only; every member is static.
     */
    private DsMarcadores() {}

    /**
     * receber removes any marker of the same kind before adding one, so each kind has at most one
     * live marker.
     */
    enum Tipo { SELO, MARCADOR, ALTAR }
    /**
     * desde is the arrival time; drawing fades the marker in over 12 ticks, and tick drops it 2400
     * ticks later.
     */
    record Marcador(Tipo tipo, Vec3 p, int cor, long desde) {}
    private static final List<Marcador> MARCADORES = new ArrayList<>();

    /**
     * forma picks the drawing in desenhar: 0 is an expanding ground ring, 1 a glow, 3 a rising
     * beam, and any other value (esquiva sends 2) a pair of floating rings.
     */
    record Destaque(Vec3 p, int cor, long desde, int dur, float raio, int forma) {}
    private static final List<Destaque> DESTAQUES = new ArrayList<>();

    /**
     * Keyed by entity id; tick removes an entry once its entity no longer resolves or is dead.
     */
    private static final Map<Integer, List<String>> ELITES = new HashMap<>();
    /**
     * Entities in this map get gold sparkles on even ticks until they die or vanish.
     */
    private static final Map<Integer, Long> DOURADOS = new HashMap<>();
    /**
     * Holds the time each entity was downed, which drives the countdown arc drawn under it.
     */
    private static final Map<Integer, Long> DERRUBADOS = new HashMap<>();

    /**
     * A danger zone: either a circle drifting from p0 at vx, vz per tick, or a line from p0 toward
     * fim. nasceu drives the fade-in and survives replacement. desde drives drift and fade-out.
     */
    private static final class Tempestade {
        String id = "";
        Vec3 p0;
        Vec3 fim;
        double vx, vz;
        float raio;
        float largura;
        long desde;
        long nasceu;
        /**
         * Zero or below means the zone has no end: it is not pruned and does not fade out.
         */
        int dur;
        boolean linha;
        DsAvisos.Malha malha;
        /**
         * Tick at which the circular mesh was last built; MIN_VALUE marks it as never built.
         */
        long montada = Long.MIN_VALUE;
        /**
         * Centre the mesh was built around; desenhar shifts the mesh by how far the zone has
         * drifted since.
         */
        Vec3 centroMalha;
    }
    private static final List<Tempestade> TEMPESTADES = new ArrayList<>();

    /**
     * Same token in every FightAnimator play and stop call here, so stops address the poses this
     * class started.
     */
    private static final Object POSE = new Object();

    /**
     * Does nothing without a loaded level; the duration is raised to at least 4 ticks, so dur 1
     * lasts 4.
     */
    public static void anel(Vec3 p, int cor, float raio, int dur) {
        ClientLevel l = Minecraft.m_91087_().f_91073_;
        if (l != null) DESTAQUES.add(new Destaque(p, cor, l.m_46467_(), Math.max(4, dur), raio, 0));
    }

    /**
     * Same as anel but draws a beam with a fixed 1.2 radius.
     */
    public static void coluna(Vec3 p, int cor, int dur) {
        ClientLevel l = Minecraft.m_91087_().f_91073_;
        if (l != null) DESTAQUES.add(new Destaque(p, cor, l.m_46467_(), Math.max(4, dur), 1.2F, 3));
    }

    /**
     * Resets every store at once; zone meshes go with their zones.
     */
    public static void limpar() {
        MARCADORES.clear();
        DESTAQUES.clear();
        ELITES.clear();
        DOURADOS.clear();
        DERRUBADOS.clear();
        TEMPESTADES.clear();
    }

    /**
     * Clears only the markers; highlights, tags, downed arcs and zones remain.
     */
    public static void limparMarcadores() {
        MARCADORES.clear();
    }

    public static boolean temSelo() {
        return MARCADORES.stream().anyMatch(m -> m.tipo == Tipo.SELO);
    }

    /**
     * Null when no seal marker exists.
     */
    public static Vec3 selo() {
        return MARCADORES.stream().filter(m -> m.tipo == Tipo.SELO).map(Marcador::p).findFirst().orElse(null);
    }

    /**
     * Dispatches on the cue type, then on its id. chegou becomes the start time of every effect
     * created. Unknown types and ids are ignored.
     */
    public static void receber(DsCue c, long chegou) {
        JsonObject x = DsJsonCue.extra(c);
        switch (c.tipo()) {
            case "sala" -> {
                switch (c.id()) {
                    case "selo_abriu" -> {
                        // Remove-then-add moves the single seal to the new origin and restarts its
                        // fade-in.
                        MARCADORES.removeIf(m -> m.tipo == Tipo.SELO);
                        MARCADORES.add(new Marcador(Tipo.SELO, c.origem(), 0x5FE3F0, chegou));
                    }
                    case "marcador" -> {
                        MARCADORES.removeIf(m -> m.tipo == Tipo.MARCADOR);
                        MARCADORES.add(new Marcador(Tipo.MARCADOR, c.origem(), 0x5FE3F0, chegou));
                    }
                    case "altar" -> {
                        MARCADORES.removeIf(m -> m.tipo == Tipo.ALTAR);
                        MARCADORES.add(new Marcador(Tipo.ALTAR, c.origem(), 0xEBC568, chegou));
                        // The altar also flashes a wide green ground ring for 30 ticks.
                        DESTAQUES.add(new Destaque(c.origem(), 0x6FE3A1, chegou, 30, 6.0F, 0));
                    }
                    case "chegada" -> DESTAQUES.add(new Destaque(c.origem(), 0x5FE3F0, chegou, 24, 2.5F, 0));
                    // Wakes the room by removing every marker, including the seal.
                    case "despertar" -> MARCADORES.clear();
                    default -> {}
                }
            }
            case "elite" -> {
                // A later cue for the same entity overwrites its affix list.
                if (c.temEntidade()) ELITES.put(c.entidade(), DsJsonCue.lista(x, "afixos"));
            }
            case "ouro" -> {
                if (c.temEntidade()) {
                    // With an entity the gold lasts as sparkles in tick; without one it is a
                    // single glow at the origin.
                    DOURADOS.put(c.entidade(), chegou);
                } else {
                    DESTAQUES.add(new Destaque(c.origem(), 0xFFD54A, chegou, 20, 1.5F, 1));
                }
            }
            case "powerup" -> {
                Vec3 p = c.origem();
                Entity e = entidade(c.entidade());
                // Prefers the entity's current client position over the cue origin when the entity
                // resolves.
                if (e != null) p = e.m_20182_();
                // A colour of 0 means the cue gave none, so gold is used.
                int cor = c.cor() == 0 ? 0xFFD54A : c.cor();
                DESTAQUES.add(new Destaque(p, cor, chegou, 18, 6.0F, 0));
                // A smaller, shorter glow one block up sits over the ground ring.
                DESTAQUES.add(new Destaque(p.m_82520_(0, 1.0, 0), cor, chegou, 10, 2.5F, 1));
            }
            case "objetivo" -> {
                int cor = switch (c.id()) {
                    case "pilar_caiu", "gerador_caiu", "pedaco", "bola_poder", "bomba" -> 0xFF5FA2;
                    case "mensageiro_fugiu" -> 0xFFD54A;
                    default -> 0x5FE3F0;
                };
                Vec3 p = c.origem();
                Entity e = entidade(c.entidade());
                // Origem zerada: usa a posição da entidade
                if (e != null && p.m_82556_() < 1.0E-6) p = e.m_20182_();
                // zona_captura counts as large but keeps the default cyan, since the colour switch
                // does not list it.
                boolean grande = "pilar_caiu".equals(c.id()) || "gerador_caiu".equals(c.id()) || "zona_captura".equals(c.id());
                DESTAQUES.add(new Destaque(p, cor, chegou, grande ? 26 : 14, grande ? 5.0F : 2.5F, 0));
                if (grande) {
                    for (int k = 0; k < 24; k++) {
                        // Horizontal parts are Gaussian; the vertical part is its absolute value
                        // plus 0.4, so every particle starts moving up. All three are scaled by
                        // 0.14.
                        Vec3 v = new Vec3(DsParticulas.aleatorio().m_188583_(),
                                Math.abs(DsParticulas.aleatorio().m_188583_()) + 0.4, DsParticulas.aleatorio().m_188583_()).m_82490_(0.14);
                        DsParticulas.soltar(-2, 60, (byte) 0, p.m_82520_(0, 1.2, 0), v, 14.0F, 0.25F, DsDesenho.argb(1.0F, cor), 0.01F, 0.08F);
                    }
                }
            }
            case "perigo_zona" -> {
                Tempestade t = new Tempestade();
                t.id = c.id();
                t.p0 = c.origem();
                // A missing or zero radius falls back to 5 blocks.
                t.raio = c.raio() > 0 ? c.raio() : 5.0F;
                t.desde = chegou;
                t.dur = c.duracao();
                t.vx = DsJsonCue.d(x, "vx", 0.0) / 20.0;
                t.vz = DsJsonCue.d(x, "vz", 0.0) / 20.0;
                t.linha = "linha".equals(DsJsonCue.s(x, "forma", ""));
                t.fim = c.alvo();
                // Line width defaults to the radius, but not below 1.
                t.largura = (float) DsJsonCue.d(x, "largura", Math.max(1.0F, c.raio()));
                // Substitui uma zona com o mesmo id, ou uma quase idêntica recém-chegada, mantendo o início do fade-in
                Tempestade velha = null;
                // The loop does not stop at the first match, so the last matching zone in the list
                // is replaced. Only one zone is removed even if several match.
                for (Tempestade outra : TEMPESTADES) {
                    if (!t.id.isEmpty() && t.id.equals(outra.id)) velha = outra;
                    else if (outra.p0.m_82557_(t.p0) < 1.0 && chegou - outra.desde < 5) velha = outra;
                }
                if (velha != null) {
                    TEMPESTADES.remove(velha);
                    // Copying nasceu keeps the fade-in going instead of restarting it; desde still
                    // restarts drift from the new p0.
                    t.nasceu = velha.nasceu;
                } else {
                    t.nasceu = chegou;
                }
                TEMPESTADES.add(t);
            }
            case "esquiva" -> {
                // A perfect dodge gets a white ring that is larger and lasts longer.
                boolean perfeita = "perfeita".equals(c.id());
                DESTAQUES.add(new Destaque(c.origem(), perfeita ? 0xFFFFFF : 0x5FE3F0,
                        chegou, perfeita ? 14 : 8, perfeita ? 2.2F : 1.2F, 2));
            }
            case "queda" -> {
                float agoraF = FightClock.now();
                switch (c.id()) {
                    // The first switch drives the pose on the fight animator's float clock; the
                    // second updates DERRUBADOS on the chegou clock.
                    case "derrubado" -> FightAnimator
                            .play(c.entidade(), POSE, 29, agoraF,
                                    FightAnimator.loop("dsv.derrubado", 4));
                    case "revivido", "voltou" -> {
                        FightAnimator
                                .play(c.entidade(), POSE, 29, agoraF,
                                        FightAnimator.hold("dsv.levanta", 2));
                        // The stop is given a time 12 units after now, while the other cases stop
                        // at now.
                        FightAnimator.stop(c.entidade(), POSE, agoraF + 12.0F);
                    }
                    case "vida_perdida", "espirito" -> FightAnimator
                            .stop(c.entidade(), POSE, agoraF);
                    default -> {}
                }
                switch (c.id()) {
                    case "derrubado" -> DERRUBADOS.put(c.entidade(), chegou);
                    case "revivido", "voltou" -> {
                        // Reviving clears the arc and marks the spot green at the entity, or at
                        // the origin if the entity is not loaded.
                        DERRUBADOS.remove(c.entidade());
                        Entity e = entidade(c.entidade());
                        Vec3 p = e != null ? e.m_20182_() : c.origem();
                        DESTAQUES.add(new Destaque(p, 0x6FE3A1, chegou, 20, 3.0F, 0));
                        DESTAQUES.add(new Destaque(p.m_82520_(0, 1.0, 0), 0x6FE3A1, chegou, 12, 1.8F, 1));
                    }
                    case "vida_perdida", "espirito" -> DERRUBADOS.remove(c.entidade());
                    default -> {}
                }
            }
            default -> {}
        }
    }

    /**
     * A negative id means the cue has no entity; no loaded level also gives null.
     */
    private static Entity entidade(int id) {
        Level l = Minecraft.m_91087_().f_91073_;
        return l != null && id >= 0 ? l.m_6815_(id) : null;
    }

    /**
     * Pruning comes first, so sparkles and mesh builds only run for entries that survive this
     * tick.
     */
    public static void tick(long agora) {
        DESTAQUES.removeIf(d -> agora - d.desde() > d.dur());
        MARCADORES.removeIf(m -> agora - m.desde() > 2400);
        ELITES.keySet().removeIf(chave -> {
            Entity ent = entidade(chave);
            // An entity that no longer resolves counts as gone, the same as a dead one.
            return ent == null || !ent.m_6084_();
        });
        DOURADOS.keySet().removeIf(chave -> {
            Entity ent = entidade(chave);
            return ent == null || !ent.m_6084_();
        });
        // Dropped after 240 ticks even without a revive cue; the arc reaches zero at 200, so it
        // shows empty for the last 40.
        DERRUBADOS.entrySet().removeIf(entrada -> agora - entrada.getValue() > 240);
        // The extra 10 ticks let desenhar finish the fade-out, which reaches zero at desde + dur.
        TEMPESTADES.removeIf(t -> t.dur > 0 && agora - t.desde > t.dur + 10);

        for (Integer id : DOURADOS.keySet()) {
            Entity e = entidade(id);
            // Sparkles only on even ticks; each lands at a random point inside a box 1.6 times the
            // entity's width and as tall as it.
            if (e == null || (agora % 2) != 0) continue;
            Vec3 p = e.m_20182_().m_82520_((DsParticulas.aleatorio().m_188500_() - 0.5) * e.m_20205_() * 1.6,
                    DsParticulas.aleatorio().m_188500_() * e.m_20206_(),
                    (DsParticulas.aleatorio().m_188500_() - 0.5) * e.m_20205_() * 1.6);
            DsParticulas.soltar(-1000 - id, 20, (byte) 1, p, new Vec3(0, 0.02, 0), 14.0F, 0.09F, DsDesenho.argb(1.0F, 0xFFD54A), 0.0F, 0.02F);
        }

        Minecraft mc = Minecraft.m_91087_();
        // Building a mesh needs both a level and a player.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        for (Tempestade t : TEMPESTADES) {
            // Line zones are built once and do not drift. fim must be set for them. The direction
            // is flattened to horizontal and the length clamped to 1..48, so a target 60 blocks
            // away gives 48.
            if (t.linha) {
                if (t.malha == null) {
                    Vec3 d = t.fim.m_82546_(t.p0);
                    t.malha = DsAvisos.linha(mc.f_91073_, mc.f_91074_, t.p0, new Vec3(d.f_82479_, 0, d.f_82481_),
                            Math.max(1.0, Math.min(48.0, d.m_82553_())), t.largura);
                    t.centroMalha = t.p0;
                }
                continue;
            }
            // Zonas circulares refazem a malha a cada 5 ticks
            if (t.montada != Long.MIN_VALUE && agora - t.montada < 5) continue;
            Vec3 c = centro(t, agora);
            t.malha = DsAvisos.polar(mc.f_91073_, mc.f_91074_, c, 0.0, t.raio);
            t.centroMalha = c;
            t.montada = agora;
        }
    }

    /**
     * Linear drift from p0. For example, vx 0.1 and 30 ticks since desde moves the centre 3 blocks
     * in x. A float agora gives smooth motion between ticks.
     */
    private static Vec3 centro(Tempestade t, float agora) {
        float dt = agora - t.desde;
        return t.p0.m_82520_(t.vx * dt, 0, t.vz * dt);
    }

    /**
     * Draws every stored effect each frame with four brushes: light, veil, ground light and ground
     * veil.
     */
    public static void desenhar(PoseStack ps, Camera cam, float agora) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        DsDesenho.Pincel luz = new DsDesenho.Pincel(ps, cam, DsDesenho.luz());
        DsDesenho.Pincel veu = new DsDesenho.Pincel(ps, cam, DsDesenho.veu());
        DsDesenho.Pincel chao = new DsDesenho.Pincel(ps, cam, DsDesenho.chaoLuz());
        DsDesenho.Pincel chaoVeu = new DsDesenho.Pincel(ps, cam, DsDesenho.chaoVeu());
        Vec3 olho = cam.m_90583_();
        Vec3 up = new Vec3(0, 1, 0);

        // Só os 4 marcadores mais próximos são desenhados
        List<Marcador> ms = new ArrayList<>(MARCADORES);
        // Sorted by squared distance to the camera, so the cut below keeps the nearest; each
        // dropped marker is reported to the budget.
        ms.sort(Comparator.comparingDouble(m -> m.p().m_82557_(olho)));
        if (ms.size() > 4) {
            for (int i = 4; i < ms.size(); i++) DsOrcamento.descartou(DsOrcamento.Item.MARCADOR);
            ms = ms.subList(0, 4);
        }
        DsOrcamento.vivos(DsOrcamento.Item.MARCADOR, ms.size());
        for (Marcador m : ms) {
            float t = agora - m.desde();
            // Fades in over 12 ticks (t = 6 gives 0.5); the pulse swings between 0.6 and 1.0.
            float entra = Math.min(1.0F, t / 12.0F);
            float pulso = 0.8F + 0.2F * (float) Math.sin(t * 0.25);
            double dist = m.p().m_82554_(olho);
            // Beam width grows with distance, 0.35 plus 0.01 per block (0.85 at 50 blocks), so far
            // markers stay visible.
            luz.feixe(m.p(), 60.0F * entra, 0.35 + dist * 0.01, DsDesenho.argb(0.38F * entra * pulso, m.cor()));
            chao.anel(m.p().m_82520_(0, 0.05, 0), up, 1.1, 1.5, DsDesenho.argb(0.7F * entra, m.cor()), DsDesenho.argb(0.0F, m.cor()), 40);
            if (m.tipo() == Tipo.SELO) {
                Vec3 c = m.p().m_82520_(0, 1.3, 0);
                Vec3 n = new Vec3(olho.f_82479_ - c.f_82479_, 0, olho.f_82481_ - c.f_82481_);
                // The disc faces the camera horizontally; when the camera is almost straight
                // above, the offset is near zero, so a fixed normal replaces normalising a zero
                // vector.
                n = n.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : n.m_82541_();
                double r = 1.1 * entra;
                veu.disco(c, n, r, DsDesenho.argb(0.55F, 0x0A2A33),
                        DsDesenho.argb(0.35F, m.cor()), 32);
                luz.anel(c, n, r * 0.86, r * 1.08, DsDesenho.argb(0.9F * pulso, DsDesenho.mix(m.cor(), 0xFFFFFF, 0.4F)), DsDesenho.argb(0.0F, m.cor()), 40);
                luz.brilho(c, r * 1.8, DsDesenho.argb(0.18F * pulso, m.cor()));
            } else if (m.tipo() == Tipo.ALTAR) {
                // Six glows 60 degrees apart circle the altar at radius 1.9 and bob slightly.
                for (int k = 0; k < 6; k++) {
                    double a = t * 0.05 + k * Math.PI / 3.0;
                    Vec3 q = m.p().m_82520_(Math.cos(a) * 1.9, 0.6 + 0.15 * Math.sin(t * 0.1 + k), Math.sin(a) * 1.9);
                    luz.brilho(q, 0.22, DsDesenho.argb(0.8F * entra, 0xFFD54A));
                }
            }
        }

        for (Map.Entry<Integer, List<String>> en : ELITES.entrySet()) {
            Entity e = entidade(en.getKey());
            // Only living entities within 64 blocks of the camera, compared in squared distance,
            // get the elite ring.
            if (!(e instanceof LivingEntity le) || e.m_20238_(olho) > 64.0 * 64.0) continue;
            Vec3 p = e.m_20318_(mc.m_91296_());
            // The ring scales with entity width: width 0.6 gives radius 0.99. A sharp rim is
            // drawn, then a fading outer band.
            double r = e.m_20205_() * 0.9 + 0.45;
            chao.anel(p.m_82520_(0, 0.04, 0), up, r, r + 0.12, DsDesenho.argb(0.85F, 0xEBC568), DsDesenho.argb(0.35F, 0xEBC568), 36);
            chao.anel(p.m_82520_(0, 0.04, 0), up, r + 0.12, r + 0.55, DsDesenho.argb(0.22F, 0xEBC568), DsDesenho.argb(0.0F, 0xEBC568), 36);
            for (int k = 0; k < 3; k++) {
                // Three sparks 120 degrees apart orbit at about 45% of the entity's height.
                double a = agora * 0.06 + k * Math.PI * 2.0 / 3.0;
                Vec3 q = p.m_82520_(Math.cos(a) * r, le.m_20206_() * 0.45 + 0.1 * Math.sin(agora * 0.12 + k), Math.sin(a) * r);
                luz.faisca(q, up, 0.16, 0.12, DsDesenho.argb(0.9F, 0xEBC568));
            }
        }

        for (Destaque d : DESTAQUES) {
            // u is life progress from 0 to 1. Entries outside that range are skipped, such as one
            // past its end that tick has not pruned yet. Alpha falls linearly with u.
            float u = (agora - d.desde()) / d.dur();
            if (u < 0 || u > 1) continue;
            float a = 1.0F - u;
            switch (d.forma()) {
                case 0 -> {
                    // The radius eases out from 15% to full: u = 0.5 gives 0.7875 of raio. The
                    // band is 0.35 wide and brightest at its outer edge.
                    double r = d.raio() * (0.15 + 0.85 * (1.0F - (1.0F - u) * (1.0F - u)));
                    chao.anel(d.p().m_82520_(0, 0.06, 0), up, Math.max(0, r - 0.35), r,
                            DsDesenho.argb(0.0F, d.cor()), DsDesenho.argb(0.9F * a, d.cor()), 48);
                }
                case 1 -> luz.brilho(d.p(), d.raio() * (0.6 + 0.4 * u), DsDesenho.argb(0.6F * a, d.cor()));
                case 3 -> {
                    // The beam reaches its full 40-block height in the first 20% of its life and
                    // thins after 60%: u = 0.8 gives afina 0.5.
                    float sobe = Math.min(1.0F, u * 5.0F);
                    float afina = 1.0F - Math.max(0, (u - 0.6F) / 0.4F);
                    luz.feixe(d.p(), 40.0F * sobe, d.raio() * afina, DsDesenho.argb(0.55F * afina, DsDesenho.mix(d.cor(), 0xFFFFFF, 0.3F)));
                    luz.feixe(d.p(), 40.0F * sobe, d.raio() * 0.3 * afina, DsDesenho.argb(0.9F * afina, 0xFFFFFF));
                    chao.anel(d.p().m_82520_(0, 0.05, 0), up, 0.2, 1.6 + u, DsDesenho.argb(0.7F * afina, d.cor()), DsDesenho.argb(0.0F, d.cor()), 40);
                }
                default -> {
                    // Two rings, at 1.0 and 0.2 above the point, grow from 40% to full radius.
                    double r = d.raio() * (0.4 + 0.6 * u);
                    luz.anel(d.p().m_82520_(0, 1.0, 0), up, r * 0.9, r, DsDesenho.argb(0.8F * a, d.cor()), DsDesenho.argb(0.2F * a, d.cor()), 40);
                    luz.anel(d.p().m_82520_(0, 0.2, 0), up, r * 0.6, r * 0.68, DsDesenho.argb(0.6F * a, d.cor()), DsDesenho.argb(0.0F, d.cor()), 40);
                }
            }
        }

        for (Tempestade t : TEMPESTADES) {
            if (t.malha == null) continue;
            // Fades in over 10 ticks from nasceu and out over the last 10 of dur. With desde 0 and
            // dur 100, agora 95 gives sai 0.5.
            float entra = Math.min(1.0F, (agora - t.nasceu) / 10.0F);
            float sai = t.dur > 0 ? Math.min(1.0F, Math.max(0, (t.desde + t.dur - agora) / 10.0F)) : 1.0F;
            Vec3 c = centro(t, agora);
            // Desloca a malha pelo quanto a zona andou desde que foi montada
            Vec3 d = c.m_82546_(t.centroMalha);
            float a = entra * sai;
            float pulso = 0.85F + 0.15F * (float) Math.sin(agora * 0.3);
            DsAvisos.Malha m = t.malha;
            // Each cell between neighbouring grid points becomes one quad; any null corner leaves
            // a hole. Alpha follows the uv value per row.
            for (int i = 0; i + 1 < m.linhas; i++) {
                for (int j = 0; j + 1 < m.colunas; j++) {
                    Vec3 p0 = m.pontos[i][j], p1 = m.pontos[i + 1][j], p2 = m.pontos[i + 1][j + 1], p3 = m.pontos[i][j + 1];
                    if (p0 == null || p1 == null || p2 == null || p3 == null) continue;
                    int c0 = DsDesenho.argb((0.10F + 0.14F * m.uv[i][j]) * a, 0xB07CFF);
                    int c1 = DsDesenho.argb((0.10F + 0.14F * m.uv[i + 1][j]) * a, 0xB07CFF);
                    chaoVeu.quad(p0.m_82549_(d), p1.m_82549_(d), p2.m_82549_(d), p3.m_82549_(d), c0, c1, c1, c0);
                }
            }
            // Each border is a chain of grid index pairs; every consecutive pair becomes a
            // 0.18-wide strip across the horizontal perpendicular.
            for (int[][] borda : m.bordas) {
                for (int k = 0; k + 1 < borda.length; k++) {
                    Vec3 p0 = m.pontos[borda[k][0]][borda[k][1]], p1 = m.pontos[borda[k + 1][0]][borda[k + 1][1]];
                    if (p0 == null || p1 == null) continue;
                    Vec3 tg = p1.m_82546_(p0);
                    Vec3 lado = new Vec3(-tg.f_82481_, 0, tg.f_82479_);
                    // Vertical or zero-length segments have no horizontal side, so they are
                    // skipped.
                    if (lado.m_82556_() < 1.0E-8) continue;
                    lado = lado.m_82541_().m_82490_(0.09);
                    int cc = DsDesenho.argb(0.85F * a * pulso, 0xB07CFF);
                    chao.quad(p0.m_82549_(d).m_82549_(lado), p0.m_82549_(d).m_82546_(lado),
                            p1.m_82549_(d).m_82546_(lado), p1.m_82549_(d).m_82549_(lado), cc, cc, cc, cc);
                }
            }
        }

        DsHud hud = DsCliente.hud();
        for (Map.Entry<Integer, Long> en : DERRUBADOS.entrySet()) {
            Entity e = entidade(en.getKey());
            if (e == null) continue;
            Vec3 p = e.m_20318_(mc.m_91296_()).m_82520_(0, 0.05, 0);
            // The white arc shrinks from full over 200 ticks: 50 ticks in leaves 0.75.
            float resta = 1.0F - Math.min(1.0F, (agora - en.getValue()) / 200.0F);
            arco(chao, p, 1.05, 1.25, resta, DsDesenho.argb(0.85F, 0xFFFFFF));
            DsHud.Membro mm = hud.membro(e.m_20148_());
            // A second, outer green arc shows revive progress, but only while the HUD lists this
            // entity's UUID as a downed member with progress above zero.
            if (mm != null && mm.estado() == DsEstadoMembro.DERRUBADO
                    && mm.reviver() > 0) {
                arco(chao, p, 1.45, 1.75, mm.reviver(), DsDesenho.argb(0.95F, 0x6FE3A1));
            }
        }
    }

    // Arco no chão que começa no topo e cobre a fração dada da volta
    private static void arco(DsDesenho.Pincel p, Vec3 c, double r0, double r1, float fracao, int cor) {
        int seg = 48;
        // The fraction is clamped to 0..1 and rounded to whole segments of 48: 0.5 gives 24, a
        // half circle.
        int n = Math.round(seg * Math.max(0, Math.min(1, fracao)));
        for (int i = 0; i < n; i++) {
            // Angles start at -pi/2, the -z side, and grow toward +x.
            double a0 = -Math.PI / 2 + (Math.PI * 2) * i / seg;
            double a1 = -Math.PI / 2 + (Math.PI * 2) * (i + 1) / seg;
            p.quad(c.m_82520_(Math.cos(a0) * r0, 0, Math.sin(a0) * r0),
                    c.m_82520_(Math.cos(a0) * r1, 0, Math.sin(a0) * r1),
                    c.m_82520_(Math.cos(a1) * r1, 0, Math.sin(a1) * r1),
                    c.m_82520_(Math.cos(a1) * r0, 0, Math.sin(a1) * r0),
                    cor, cor, cor, cor);
        }
    }
}
