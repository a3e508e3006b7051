/*
 * Shows crowds of look-alike bodies around fights, on the client only. receber turns each network
 * message into a group keyed by encounter and wave; lugares lays out its places from a seed, and
 * the group spawns at most three real entities. Each place points at one of those shared entities,
 * so desenhar moves and renders the same few bodies many times per frame, nearest first and capped
 * by teto. The client tick drops groups not refreshed within VIDA_MS, slides place 0 toward a
 * target set by mover, and advances body animation. All state lives in the static GRUPOS map,
 * which limpar empties.
 */
package com.dragonminez.champions.sagarof.lutas.cliente;

import com.dragonminez.champions.client.ClientOnlyEntityIds;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.sagarof.lutas.RofLutas;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class RofDublesCliente {

    /**
     * How many real entities a group spawns; each place picks one by its index modulo this value.
     */
    public static final int CORPOS_POR_GRUPO = 3;

    /**
     * Places farther than this many blocks from the camera are not drawn; distances are compared
     * squared.
     */
    public static final double LONGE = 72.0;

    /**
     * Beyond this distance only even-index places are drawn, roughly halving density between MEIO
     * and LONGE.
     */
    public static final double MEIO = 40.0;

    /**
     * A group not refreshed by a matching message for 60 seconds is released in tick.
     */
    public static final long VIDA_MS = 60_000L;

    private RofDublesCliente() {}

    /**
     * Per-frame draw cap read from the dragonminez.champions.rofDubles system property on every
     * call. It defaults to 48 and is clamped to 0..256; a non-number also gives 48, and 0 turns
     * drawing off.
     */
    public static int teto() {
        try {
            return Mth.m_14045_(Integer.parseInt(
                    System.getProperty("dragonminez.champions.rofDubles", "48").trim()), 0, 256);
        } catch (NumberFormatException ignorado) {
            return 48;
        }
    }

    /**
     * One crowd: chave, modelo and semente identify it and corpos are the shared entities. lugares
     * holds {x, y, z, yaw, body index} per place, destino is the pending target for place 0 or
     * null, and visto is the last refresh time in milliseconds.
     */
    private static final class Grupo {
        final String chave;
        final String modelo;
        final long semente;
        final List<Entity> corpos = new ArrayList<>();
        final List<double[]> lugares;
        double[] destino;
        long visto;

        Grupo(String chave, String modelo, long semente, List<double[]> lugares) {
            this.chave = chave;
            this.modelo = modelo;
            this.semente = semente;
            this.lugares = lugares;
        }
    }

    /**
     * Insertion-ordered, so groups are visited and drawn in the order they were created.
     */
    private static final Map<String, Grupo> GRUPOS = new LinkedHashMap<>();

    /**
     * Seeded placement: the same inputs always give the same layout, and the count is clamped to
     * 0..64. Each place tries up to 12 random points in a disk, with the square root spreading
     * them evenly by area. A point within 0.9 blocks of an earlier place (0.81 squared) is
     * rejected; if all 12 tries fail, the last one is kept, so places can still overlap.
     */
    public static List<double[]> lugares(double centroX, double centroY, double centroZ, double raio,
                                         int quantidade, long semente, double olharX, double olharZ) {
        Random rng = new Random(semente);
        List<double[]> lista = new ArrayList<>();
        int total = Mth.m_14045_(quantidade, 0, 64);
        for (int i = 0; i < total; i++) {
            double px = centroX;
            double pz = centroZ;
            for (int tentativa = 0; tentativa < 12; tentativa++) {
                double angulo = rng.nextDouble() * Math.PI * 2.0;
                double distancia = Math.sqrt(rng.nextDouble()) * Math.max(0.0, raio);
                px = centroX + Math.cos(angulo) * distancia;
                pz = centroZ + Math.sin(angulo) * distancia;
                boolean livre = true;
                for (double[] ja : lista) {
                    if ((ja[0] - px) * (ja[0] - px) + (ja[2] - pz) * (ja[2] - pz) < 0.81) {
                        livre = false;
                        break;
                    }
                }
                if (livre) break;
            }
            // Turns the atan2 angle toward the look point into degrees and shifts it by 90 so the
            // body faces that point, then adds up to 12 degrees of seeded jitter either way.
            double yaw = Mth.m_14136_(olharZ - pz, olharX - px) * 57.2957763671875 - 90.0;
            yaw += (rng.nextDouble() - 0.5) * 24.0;
            // The fifth value picks the shared body; for example, place 4 uses body 1 because 4 %
            // 3 = 1.
            lista.add(new double[] {px, centroY, pz, yaw, i % CORPOS_POR_GRUPO});
        }
        return lista;
    }

    /**
     * Handles one crowd message. An empty model or a non-positive qtd removes the group. A message
     * matching the current model, seed and place count only refreshes visto and may move the
     * group; anything else rebuilds the group from scratch.
     */
    static void receber(JsonObject json) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        String chave = RofLutas.i(json, "enc", 0) + "#" + RofLutas.i(json, "onda", 0);
        int qtd = RofLutas.i(json, "qtd", 0);
        String modelo = RofLutas.s(json, "modelo", "");
        long semente = (long) RofLutas.d(json, "semente", 0.0);

        Grupo grupo = GRUPOS.get(chave);
        if (qtd <= 0 || modelo.isEmpty()) {
            if (grupo != null) soltar(GRUPOS.remove(chave));
            return;
        }
        if (grupo != null && grupo.modelo.equals(modelo) && grupo.semente == semente
                && grupo.lugares.size() == Math.min(64, qtd)) {
            grupo.visto = System.currentTimeMillis();
            if (RofLutas.b(json, "mover", false)) mover(grupo, json, mc);
            return;
        }

        // Old bodies are released before the type lookup, so a null id or type below leaves no
        // group under this key.
        if (grupo != null) soltar(GRUPOS.remove(chave));

        // A bare name gets the dragonminez namespace; for example, "foo" becomes dragonminez:foo.
        ResourceLocation id =
                ResourceLocation.m_135820_(modelo.contains(":") ? modelo : "dragonminez:" + modelo);
        EntityType<?> tipo = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (tipo == null) return;

        JsonObject area = RofLutas.obj(json, "area");
        // Missing area or look coordinates fall back to the player's position, and the radius
        // defaults to 3 blocks.
        double centroX = RofLutas.d(area, "x", mc.f_91074_.m_20185_());
        double centroY = RofLutas.d(area, "y", mc.f_91074_.m_20186_());
        double centroZ = RofLutas.d(area, "z", mc.f_91074_.m_20189_());
        JsonObject olhar = RofLutas.obj(json, "olhar");
        double olharX = RofLutas.d(olhar, "x", mc.f_91074_.m_20185_());
        double olharZ = RofLutas.d(olhar, "z", mc.f_91074_.m_20189_());

        grupo = new Grupo(chave, modelo, semente,
                lugares(centroX, centroY, centroZ, RofLutas.d(area, "raio", 3.0), qtd, semente, olharX, olharZ));

        // Snaps a place to the ground surface only when it lies within 6 blocks of it vertically,
        // so a crowd given a height far from the terrain keeps that height.
        for (double[] lugar : grupo.lugares) {
            int chao = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.m_14107_(lugar[0]), Mth.m_14107_(lugar[2]));
            if (Math.abs(chao - lugar[1]) <= 6.0) lugar[1] = chao;
        }

        // Creates at most three entities. If creation throws or returns null, the loop stops and
        // the group keeps however many were made.
        for (int i = 0; i < Math.min(CORPOS_POR_GRUPO, grupo.lugares.size()); i++) {
            Entity corpo;
            try {
                corpo = tipo.m_20615_(mc.f_91073_);
            } catch (RuntimeException ignorado) {
                corpo = null;
            }
            if (corpo == null) break;
            // Each body gets a client-only id and is flagged through FightAnimator.manterSoCliente
            // with true; soltar later passes false for the same id.
            ClientOnlyEntityIds.assign(corpo);
            FightAnimator.manterSoCliente(corpo.m_19879_(), true);
            // Offsetting tick counts by 17 (0, 17, 34) puts the three bodies' animations out of
            // step.
            corpo.f_19797_ = i * 17;
            grupo.corpos.add(corpo);
        }
        // With no bodies nothing is stored, since desenhar needs at least one body to index into.
        if (grupo.corpos.isEmpty()) return;
        grupo.visto = System.currentTimeMillis();
        GRUPOS.put(chave, grupo);
    }

    /**
     * Only place 0 follows the encounter; the other places stay where lugares put them.
     */
    private static void mover(Grupo grupo, JsonObject json, Minecraft mc) {
        JsonObject area = RofLutas.obj(json, "area");
        JsonObject olhar = RofLutas.obj(json, "olhar");
        double[] ref = grupo.lugares.get(0);
        double tx = RofLutas.d(area, "x", ref[0]);
        double ty = RofLutas.d(area, "y", ref[1]);
        double tz = RofLutas.d(area, "z", ref[2]);
        int chao = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.m_14107_(tx), Mth.m_14107_(tz));
        if (Math.abs(chao - ty) <= 6.0) ty = chao;
        double ox = RofLutas.d(olhar, "x", tx);
        double oz = RofLutas.d(olhar, "z", tz);
        // When the look point is within 0.1 blocks of the target, the angle is meaningless, so the
        // old yaw is kept.
        double yaw = (ox - tx) * (ox - tx) + (oz - tz) * (oz - tz) < 0.01
                ? ref[3]
                : Mth.m_14136_(oz - tz, ox - tx) * 57.2957763671875 - 90.0;
        // A horizontal move of over 10 blocks (100 squared) counts as the big jump. Shorter moves
        // set destino, and andar approaches it over later ticks.
        if ((tx - ref[0]) * (tx - ref[0]) + (tz - ref[2]) * (tz - ref[2]) > 100.0) {
            // Salto grande: aceita direto, sem interpolar.
            ref[0] = tx; ref[1] = ty; ref[2] = tz; ref[3] = yaw;
            grupo.destino = null;
        } else {
            grupo.destino = new double[] {tx, ty, tz, yaw};
        }
    }

    /**
     * Moves x, y and z by 12% of the remaining gap per call and snaps once a gap is under 0.01;
     * yaw is copied at once. A 10-block gap closes by 1.2, then 1.056, and so on. destino is never
     * cleared, so later calls just hold the reached position.
     */
    public static void andar(double[] posicao, double[] destino) {
        if (posicao == null || destino == null) return;
        for (int i = 0; i < 3; i++) {
            double delta = destino[i] - posicao[i];
            posicao[i] = Math.abs(delta) < 0.01 ? destino[i] : posicao[i] + delta * 0.12;
        }
        posicao[3] = destino[3];
    }

    /**
     * Clears the FightAnimator flag set in receber for each body; null is ignored.
     */
    private static void soltar(Grupo grupo) {
        if (grupo == null) return;
        for (Entity corpo : grupo.corpos) FightAnimator.manterSoCliente(corpo.m_19879_(), false);
    }

    /**
     * Releases every group; called on logout and from tick when the client world is gone.
     */
    static void limpar() {
        for (Grupo grupo : GRUPOS.values()) soltar(grupo);
        GRUPOS.clear();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent evento) {
        // Runs once per tick, in the end phase, and does nothing while no group exists.
        if (evento.phase != TickEvent.Phase.END || GRUPOS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            limpar();
            return;
        }
        long agora = System.currentTimeMillis();
        // Read once per tick; when true, the tick counts stay still, which freezes the bodies'
        // animation.
        boolean reduzido = reduzido();
        Iterator<Grupo> it = GRUPOS.values().iterator();
        while (it.hasNext()) {
            Grupo grupo = it.next();
            // Expiry uses wall-clock time since visto, not tick counts.
            if (agora - grupo.visto > VIDA_MS) {
                soltar(grupo);
                it.remove();
                continue;
            }
            // O lugar 0 segue o encontro por interpolacao.
            if (grupo.destino != null) andar(grupo.lugares.get(0), grupo.destino);
            // Avanca a animacao dos corpos.
            if (!reduzido) for (Entity corpo : grupo.corpos) corpo.f_19797_++;
        }
    }

    /**
     * Any RuntimeException or LinkageError from FightCamera counts as motion not being reduced.
     */
    private static boolean reduzido() {
        try {
            return FightCamera.reducedMotion();
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    /**
     * Draws after vanilla entities. Places from all groups are filtered by distance and sorted
     * nearest first, and only the first teto are drawn. Each is drawn by moving one of its group's
     * shared bodies to that place and rendering it there.
     */
    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent evento) {
        if (evento.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || GRUPOS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        int teto = teto();
        if (teto <= 0) return;

        Vec3 camera = evento.getCamera().m_90583_();

        List<double[]> lugares = new ArrayList<>();
        List<Entity> achados = new ArrayList<>();
        for (Grupo grupo : GRUPOS.values()) {
            for (int i = 0; i < grupo.lugares.size(); i++) {
                double[] lugar = grupo.lugares.get(i);
                double d2 = (lugar[0] - camera.f_82479_) * (lugar[0] - camera.f_82479_)
                        + (lugar[1] - camera.f_82480_) * (lugar[1] - camera.f_82480_)
                        + (lugar[2] - camera.f_82481_) * (lugar[2] - camera.f_82481_);
                if (d2 > LONGE * LONGE) continue;
                // For example, at 50 blocks d2 is 2500: within 72² = 5184 but over 40² = 1600, so
                // only even-index places at that range are kept.
                if (d2 > MEIO * MEIO && (i & 1) == 1) continue;
                // Each candidate records its squared distance for sorting and the index of its
                // body in achados.
                lugares.add(new double[] {lugar[0], lugar[1], lugar[2], lugar[3], d2, achados.size()});
                // The modulo covers groups that made fewer than three bodies; with two bodies,
                // body index 2 maps to body 0.
                achados.add(grupo.corpos.get((int) lugar[4] % grupo.corpos.size()));
            }
        }
        if (lugares.isEmpty()) return;
        lugares.sort(Comparator.comparingDouble(l -> l[4]));

        PoseStack stack = evento.getPoseStack();
        MultiBufferSource.BufferSource fontes = mc.m_91269_().m_110104_();
        float parcial = evento.getPartialTick();
        int total = Math.min(teto, lugares.size());
        for (int i = 0; i < total; i++) {
            double[] lugar = lugares.get(i);
            Entity corpo = achados.get((int) lugar[5]);
            float yaw = (float) lugar[3];
            // The body is shared across places, so the current position and both previous-position
            // fields get the same value. Otherwise, interpolation with the partial tick would drag
            // the body from the last place it was drawn at.
            corpo.m_6034_(lugar[0], lugar[1], lugar[2]);
            corpo.f_19854_ = lugar[0]; corpo.f_19855_ = lugar[1]; corpo.f_19856_ = lugar[2];
            corpo.f_19790_ = lugar[0]; corpo.f_19791_ = lugar[1]; corpo.f_19792_ = lugar[2];
            // For the same reason, yaw is set on the current and previous rotation and on all four
            // living-entity rotation fields, while pitch and velocity are zeroed.
            corpo.m_146922_(yaw);
            corpo.f_19859_ = yaw;
            corpo.m_146926_(0.0F);
            corpo.f_19860_ = 0.0F;
            if (corpo instanceof LivingEntity vivo) {
                vivo.f_20883_ = yaw;
                vivo.f_20884_ = yaw;
                vivo.f_20885_ = yaw;
                vivo.f_20886_ = yaw;
            }
            corpo.m_20256_(Vec3.f_82478_);
            // Light is sampled one block above the place's y.
            int luz = LevelRenderer.m_109541_(mc.f_91073_,
                    BlockPos.m_274561_(lugar[0], lugar[1] + 1.0, lugar[2]));
            // The pose is pushed before translating and popped in finally, so a failed render
            // leaves the stack balanced. The buffer is flushed after each body, also when
            // rendering throws.
            stack.m_85836_();
            try {
                stack.m_85837_(lugar[0] - camera.f_82479_, lugar[1] - camera.f_82480_, lugar[2] - camera.f_82481_);
                mc.m_91290_().m_114384_(corpo, 0.0, 0.0, 0.0, yaw, parcial, stack, fontes, luz);
                fontes.m_109911_();
            } catch (RuntimeException ignorado) {
                fontes.m_109911_();
            } finally {
                stack.m_85849_();
            }
        }
    }

    /**
     * Number of live groups.
     */
    public static int grupos() {
        return GRUPOS.size();
    }
}
