package com.dragonminez.champions.garimpo.cliente;

import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.garimpo.cliente.fx.GxCena;
import com.dragonminez.champions.garimpo.cliente.fx.GxFlutua;
import com.dragonminez.champions.garimpo.cliente.porte.PorteCapsula;
import com.dragonminez.champions.garimpo.rede.GarimpoMundoS2C;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemAncoras;
import com.dragonminez.client.animation.IPlayerAnimatable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class GarimpoCarregar {
    private GarimpoCarregar() {}

    static final Map<UUID, Integer> PORTADORES = new HashMap<>();

    // Estado por personagem. `peso` acompanha o porte e `cede` recua enquanto o
    // FightAnimator comanda a pose; os dois, pela mesma curva, dão `pesoFinal`.
    static final class Corpo {
        double peso;
        double cede = 1.0;
        double pesoFinal;
        /**
         * One weight per state; estado must return an index from 0 to 6.
         */
        final double[] pesos = new double[7];
        boolean primeiro = true;
        boolean temPose;
        long ultimoNs;
        final PorteCapsula.Pose pose = new PorteCapsula.Pose();
        PorteCapsula.Corpo medidas = PorteCapsula.HUMANO;
        // O que foi escrito em cada osso no quadro passado e a pose de antes da escrita.
        final float[][] escrito = new float[4][];
        final float[][] base = new float[4][];
    }
    static final Map<Integer, Corpo> CORPOS = new HashMap<>();

    /** Medidas do corpo por esqueleto (chave: o osso da cintura). */
    private static final Map<CoreGeoBone, PorteCapsula.Corpo> MEDIDAS = new IdentityHashMap<>();

    /** Estado de pega/solta de cada cápsula, pelo id. */
    static final Map<Integer, Troca> TROCAS = new HashMap<>();

    // Quatro ossos, a ordem é a de PorteCapsula.ossos (braços, quadril, cabeça).
    private static final String[] OSSOS = {"right_arm", "left_arm", "waist", "head"};
    private static final long T0 = System.nanoTime();
    private static boolean falhou;

    /** Memória da troca chão/mão de uma cápsula: quando pegou, quando soltou e a última pose na mão. */
    static final class Troca {
        /** -1 ainda não visto; 2 com portador. */
        int estado = -1;
        long pegouMs;
        long soltouMs;
        long vistoMs;
        double chaoX = Double.NaN;
        double chaoY;
        double chaoZ;
        boolean temMao;
        boolean noAr;
        double maoX;
        double maoY;
        double maoZ;
        double maoEscala;
        final double[] maoLado = {1, 0, 0};
        final double[] maoEixo = {0, 1, 0};
        final double[] maoFrente = {0, 0, 1};
    }

    /** Atualiza a troca da cápsula; fora da mão, guarda a posição no chão. */
    static Troca troca(GarimpoMundoS2C.Capsula k, long agora) {
        int est = k.estado();
        Troca tr = TROCAS.computeIfAbsent(k.id(), x -> new Troca());
        tr.vistoMs = agora;
        if (tr.estado != est) {
            // A capsule first seen already carried (previous state -1) gets no pickup time, so no
            // blend plays for it.
            if (est == 2 && tr.estado >= 0) {
                tr.pegouMs = agora;
                tr.soltouMs = 0;
            }
            if (tr.estado == 2) {
                tr.soltouMs = agora;
                tr.pegouMs = 0;
            }
            tr.estado = est;
        }
        // While carried, the ground position stays frozen at the last spot before the pickup, so
        // the blend in nasMaos starts from there. NaN means it was never seen off a carrier, so
        // even a carried capsule takes its current position once.
        if (est != 2 || Double.isNaN(tr.chaoX)) {
            tr.chaoX = k.x();
            tr.chaoY = k.y();
            tr.chaoZ = k.z();
        }
        return tr;
    }

    public static void aplicar(Entity e, AnimationProcessor<?> proc, float parcial) {
        // Cheap exit while nobody carries and no pose is fading.
        if ((PORTADORES.isEmpty() && CORPOS.isEmpty()) || !(e instanceof Player p) || proc == null) return;
        try {
            aplicar0(p, proc);
        } catch (RuntimeException | LinkageError erro) {
            // A pose do porte não pode derrubar a renderização do mod: sem ela, o
            // boneco volta à pose do DMZ.
            if (!falhou) {
                falhou = true;
                GarimpoCliente.LOG.error(
                        "o porte da Cápsula de Carga falhou (fica a pose do DMZ): {}", erro.toString());
            }
        }
    }

    private static void aplicar0(Player p, AnimationProcessor<?> proc) {
        // Só carrega quem está vivo e listado como portador.
        boolean carrega = p.m_6084_() && PORTADORES.containsKey(p.m_20148_());
        Corpo c = CORPOS.get(p.m_19879_());
        if (c == null) {
            // Only a carrier creates an entry; others return before any bone is touched.
            if (!carrega) return; // quem nunca carregou não ganha entrada
            CORPOS.put(p.m_19879_(), c = new Corpo());
        }
        long agora = System.nanoTime();
        // The first frame takes no step. Gaps such as a pause are capped at 0.1 s, so the easing
        // does not jump.
        double dt = c.primeiro ? 0 : (agora - c.ultimoNs) / 1e9;
        dt = Mth.m_14008_(dt, 0, 0.1); // passo limitado a 0,1 s
        c.ultimoNs = agora;
        c.peso = PorteCapsula.passo(c.peso, carrega, dt);
        // Enquanto o FightAnimator comanda a pose, o porte cede.
        c.cede = PorteCapsula.passoCede(c.cede, FightAnimator.ownsPose(p), dt);

        int estado = estado(p);
        // Weights are one-hot on the current state here, so the first frame shows no blend in from
        // state 0.
        if (c.primeiro) {
            // Primeiro quadro: começa direto no estado atual.
            Arrays.fill(c.pesos, 0);
            c.pesos[estado] = 1.0;
            c.primeiro = false;
        } else {
            PorteCapsula.passoEstados(c.pesos, estado, dt);
        }

        CoreGeoBone quadril = proc.getBone("waist");
        c.medidas = medidas(proc, quadril);
        // The time is shifted by the entity id, so each character gets its own phase: id 10 adds
        // 3.7 s.
        PorteCapsula.posar(c.pesos, (agora - T0) / 1e9 + p.m_19879_() * 0.37, c.medidas, c.pose);
        // Peso e cede passam pela mesma curva e se multiplicam.
        c.pesoFinal = PorteCapsula.suave(c.peso) * PorteCapsula.suave(c.cede);
        c.temPose = true;
        escrever(c, proc);
        // Pede às âncoras que sigam este portador.
        if (carrega) LinhagemAncoras.querer(p.m_19879_(), 4);
        // An entry created while carrying stays after the drop until peso eases to 0, so the pose
        // fades out instead of snapping.
        if (!carrega && c.peso <= 0) CORPOS.remove(p.m_19879_());
    }

    /** Estado do corpo pelo clipe atual; no ar sem voar nem nadar vira 3. */
    static int estado(Player p) {
        String clipe = "";
        boolean voando = p.m_150110_().f_35935_ || p.m_21255_();
        if (p instanceof IPlayerAnimatable pa) {
            clipe = pa.dragonminez$getCurrentPlayingAnimation();
            voando |= pa.dragonminez$isFlying();
        }
        int e = PorteCapsula.estadoDoClipe(clipe, voando, p.m_20069_() && !p.m_20096_());
        // State 0 in the air, neither flying nor in water, becomes 3.
        if (e == 0 && !p.m_20096_() && !voando && !p.m_20069_()) e = 3;
        return e;
    }

    /**
     * Medidas do corpo a partir dos pivôs da cintura e dos braços e das caixas dos
     * braços e do tronco. Sem a cintura ou os braços, fica o HUMANO. Guardado por esqueleto.
     */
    static PorteCapsula.Corpo medidas(AnimationProcessor<?> proc, CoreGeoBone quadril) {
        if (quadril == null) return PorteCapsula.HUMANO;
        PorteCapsula.Corpo m = MEDIDAS.get(quadril);
        if (m != null) return m;
        CoreGeoBone d = proc.getBone("right_arm");
        CoreGeoBone e = proc.getBone("left_arm");
        CoreGeoBone t = proc.getBone("body");
        m = PorteCapsula.HUMANO;
        if (d != null && e != null) {
            double[] bd = caixa(d), be = caixa(e), bt = t == null ? null : caixa(t);
            if (bd != null && be != null) {
                m = new PorteCapsula.Corpo().medir(
                        new double[] {quadril.getPivotX(), quadril.getPivotY(), quadril.getPivotZ()},
                        new double[] {d.getPivotX(), d.getPivotY(), d.getPivotZ()},
                        new double[] {e.getPivotX(), e.getPivotY(), e.getPivotZ()},
                        bd[0], bd[1], be[3],
                        // Sem o "body", usa o pivô da cintura menos 2.
                        bt == null ? quadril.getPivotZ() - 2 : bt[2]);
            }
        }
        // The whole cache is cleared once it passes 64 skeletons. Keys are bone objects by
        // identity, so a new skeleton instance measures again.
        if (MEDIDAS.size() > 64) MEDIDAS.clear(); // limita o cache
        MEDIDAS.put(quadril, m);
        return m;
    }

    /** Caixa do osso em pixels (min x, y, z, max x, y, z). Null: sem cubos ou sem geometria. */
    private static double[] caixa(CoreGeoBone b) {
        if (b instanceof GeoBone gb && !gb.getCubes().isEmpty()) {
            // min starts at 1e9 and max at -1e9, so the first vertex replaces both.
            double[] r = {1e9, 1e9, 1e9, -1e9, -1e9, -1e9}; // minx,miny,minz,maxx,maxy,maxz
            for (GeoCube cubo : gb.getCubes())
                for (GeoQuad quad : cubo.quads()) {
                    if (quad == null) continue;
                    for (GeoVertex v : quad.vertices()) {
                        // Vertex positions are multiplied by 16 to get pixels.
                        double x = v.position().x() * 16, y = v.position().y() * 16, z = v.position().z() * 16;
                        r[0] = Math.min(r[0], x); r[1] = Math.min(r[1], y); r[2] = Math.min(r[2], z);
                        r[3] = Math.max(r[3], x); r[4] = Math.max(r[4], y); r[5] = Math.max(r[5], z);
                    }
                }
            // Still inverted means no vertex was seen, for example when every quad is null.
            return r[0] > r[3] ? null : r;
        }
        return null;
    }

    private static void escrever(Corpo c, AnimationProcessor<?> proc) {
        float[][] v = new float[4][];
        boolean[] voltou = new boolean[4];
        for (int i = 0; i < 4; i++) {
            CoreGeoBone b = proc.getBone(OSSOS[i]);
            if (b == null) {
                c.escrito[i] = null; // sem o osso, nada a escrever
                continue;
            }
            float[] x = {b.getRotX(), b.getRotY(), b.getRotZ(), b.getPosX(), b.getPosY(), b.getPosZ()};
            // If the bone still holds exactly what was written last frame, no animation overwrote
            // it this frame, so start again from the saved base; without this the porte offsets
            // would pile up frame after frame.
            if (c.escrito[i] != null && c.base[i] != null && Arrays.equals(x, c.escrito[i])) {
                // O osso ainda tem o que foi escrito no quadro passado: parte da base.
                x = c.base[i].clone();
                voltou[i] = true;
            }
            c.base[i] = x.clone();
            v[i] = x;
        }
        if (c.pesoFinal > 0) PorteCapsula.ossos(c.pose, c.pesoFinal, v[0], v[1], v[2], v[3]);
        for (int i = 0; i < 4; i++) {
            if (v[i] == null) continue;
            // A bone restored from its base is written back even at pesoFinal 0, so a fading porte
            // leaves the bone in its unposed values instead of the last offset.
            if (c.pesoFinal > 0 || voltou[i]) {
                CoreGeoBone b = proc.getBone(OSSOS[i]);
                float[] x = v[i];
                b.setRotX(x[0]); b.setRotY(x[1]); b.setRotZ(x[2]);
                b.setPosX(x[3]); b.setPosY(x[4]); b.setPosZ(x[5]);
            }
            // Only a frame that really wrote keeps a record; at pesoFinal 0 the record is dropped,
            // so the next frame takes whatever the bone holds as the new base.
            c.escrito[i] = c.pesoFinal > 0 ? v[i] : null;
        }
    }

    /** Esconde o item na mão enquanto o porte passa da metade. */
    public static boolean escondeItem(Entity e) {
        if (CORPOS.isEmpty() || e == null) return false;
        Corpo c = CORPOS.get(e.m_19879_());
        // Above half weight the item in the hand is hidden.
        return c != null && c.pesoFinal > 0.5;
    }

    private static final Matrix4f W = new Matrix4f();

    /** Quanto o porte está valendo no personagem, de 0 a 1. */
    public static double peso(Player p) {
        Corpo c = p == null ? null : CORPOS.get(p.m_19879_());
        return c == null ? 0 : c.pesoFinal;
    }

    /** Põe a cápsula no corpo de quem a carrega e, logo após pegar, mistura com a pose de onde veio. */
    static void nasMaos(Player pl, GarimpoMundoS2C.Capsula k, float pt, double t, GxCena.Capsula g) {
        Minecraft mc = Minecraft.m_91087_();
        Corpo c = CORPOS.get(pl.m_19879_());
        var pose = c != null && c.temPose ? c.pose : POSE_PADRAO;
        // Em 1ª pessoa a cápsula fica à frente da câmera; fora dela segue o osso da
        // cintura no mundo ou, sem ele, uma estimativa pelo corpo.
        boolean primeira = pl == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()
                && !mc.f_91063_.m_109153_().m_90594_();
        // ossoNoMundo fills the shared matrix W, and doQuadril reads it right away; nothing may
        // use W between these two calls.
        Vec3 origem = primeira ? null : LinhagemAncoras.ossoNoMundo(pl, "waist", W);
        if (primeira) {
            primeiraPessoa(pl, pt, g);
        } else if (origem != null) {
            doQuadril(origem, pose, g);
        } else {
            aproximado(pl, pt, pose, g);
        }
        g.presa = true;
        Troca tr = troca(k, GarimpoCliente.agora());
        if (tr == null) return;
        tr.temMao = true;
        tr.maoX = g.x;
        tr.maoY = g.y;
        tr.maoZ = g.z;
        tr.maoEscala = g.escala;
        System.arraycopy(g.lado, 0, tr.maoLado, 0, 3);
        System.arraycopy(g.eixo, 0, tr.maoEixo, 0, 3);
        System.arraycopy(g.frente, 0, tr.maoFrente, 0, 3);
        // Without a pickup time or a known ground position there is nothing to blend from; the
        // hand pose stays as placed.
        if (tr.pegouMs <= 0 || Double.isNaN(tr.chaoX)) return;

        // Pickup blend lasts 320 ms: at 160 ms u is 0.5, and the weight toward the starting pose
        // is 1 - suave(0.5).
        double u = (GarimpoCliente.agora() - tr.pegouMs) / 320.0;
        if (u >= 1) return;
        double s = PorteCapsula.suave(u);
        double giro = t * 0.8;
        if (tr.noAr) {
            // Pegou no ar: parte da pose flutuando.
            GxFlutua.aplicar(ALVO, tr.chaoX, tr.chaoY, tr.chaoZ, t, k.id());
            misturarPara(g, ALVO, 1 - s);
        } else {
            // Pegou do chão: parte da cápsula de pé no chão.
            misturarDoChao(g, tr.chaoX, tr.chaoY + Math.sin(t * 2.1 + tr.chaoX) * 0.25,
                    tr.chaoZ, giro, 0.6, 1 - s);
        }
    }

    /** Logo após soltar, parte da última pose na mão e volta ao chão ou ao ar. */
    static void soltando(GarimpoMundoS2C.Capsula k, double t, GxCena.Capsula g) {
        Troca tr = troca(k, GarimpoCliente.agora());
        if (tr == null) return;
        // g.flutua is read before this method overwrites it. The result is also stored in noAr, so
        // the next pickup knows whether it left from the air.
        boolean ar = g.flutua > 0;
        tr.noAr = ar;
        if (!tr.temMao || tr.soltouMs <= 0) return;
        // Release blend lasts 260 ms, counted from soltouMs.
        double u = (GarimpoCliente.agora() - tr.soltouMs) / 260.0;
        if (u >= 1) return;
        double s = PorteCapsula.suave(u);
        // Copies the floating pose into ALVO before g is overwritten with the last hand pose; lado
        // is not copied because ortonormal rebuilds it.
        if (ar) guardar(g, ALVO);
        g.presa = true;
        g.x = tr.maoX;
        g.y = tr.maoY;
        g.z = tr.maoZ;
        g.escala = tr.maoEscala;
        System.arraycopy(tr.maoLado, 0, g.lado, 0, 3);
        System.arraycopy(tr.maoEixo, 0, g.eixo, 0, 3);
        System.arraycopy(tr.maoFrente, 0, g.frente, 0, 3);
        if (ar) {
            // Solta no ar: mistura rumo à pose flutuando.
            misturarPara(g, ALVO, s);
            g.flutua = s;
        } else {
            misturarDoChao(g, k.x(), k.y() + Math.sin(t * 2.1 + k.x()) * 0.25,
                    k.z(), t * 0.8, 0.6, s);
        }
    }

    private static final GxCena.Capsula ALVO = new GxCena.Capsula();

    private static void guardar(GxCena.Capsula de, GxCena.Capsula para) {
        para.x = de.x; para.y = de.y; para.z = de.z; para.escala = de.escala;
        System.arraycopy(de.eixo, 0, para.eixo, 0, 3);
        System.arraycopy(de.frente, 0, para.frente, 0, 3);
    }

    /** k=1 fica o {@code alvo} inteiro; a escala funde, a base re-ortogonaliza. */
    private static void misturarPara(GxCena.Capsula g, GxCena.Capsula alvo, double k) {
        // k at or below 0 leaves g untouched; k of 1 copies the target, including scale.
        if (k <= 0) return;
        g.x += (alvo.x - g.x) * k;
        g.y += (alvo.y - g.y) * k;
        g.z += (alvo.z - g.z) * k;
        g.escala += (alvo.escala - g.escala) * k;
        for (int i = 0; i < 3; i++) {
            g.eixo[i] += (alvo.eixo[i] - g.eixo[i]) * k;
            g.frente[i] += (alvo.frente[i] - g.frente[i]) * k;
        }
        ortonormal(g);
    }

    /** Entregue: parte da última mão e a escala vai a 0,6 conforme é lançada. */
    static void entregue(GarimpoMundoS2C.Capsula k, GxCena.Capsula g) {
        Troca tr = troca(k, GarimpoCliente.agora());
        if (tr == null || !tr.temMao) return;
        double l = Math.max(0, g.lancada);
        g.x = tr.maoX;
        g.y = tr.maoY;
        g.z = tr.maoZ;
        // The scale blend runs on lancada times 4, four times faster than lancada itself; a
        // negative lancada counts as 0.
        g.escala = tr.maoEscala + (0.6 - tr.maoEscala) * PorteCapsula.suave(l * 4.0);
    }

    /** Mistura rumo à cápsula de pé em (x, y, z), girada por {@code giro} (k=1 = chão inteiro). */
    private static void misturarDoChao(GxCena.Capsula g, double x, double y, double z,
                                       double giro, double e, double k) {
        if (k <= 0) return;
        double cs = Math.cos(giro), sn = Math.sin(giro);
        // With giro 0 the capsule faces +z; giro turns the front about the vertical axis.
        double[] eixo = {0, 1, 0}, frente = {sn, 0, cs};
        g.x += (x - g.x) * k;
        g.y += (y - g.y) * k;
        g.z += (z - g.z) * k;
        g.escala += (e - g.escala) * k;
        for (int i = 0; i < 3; i++) {
            g.eixo[i] += (eixo[i] - g.eixo[i]) * k;
            g.frente[i] += (frente[i] - g.frente[i]) * k;
        }
        ortonormal(g);
    }

    /** Pose do estado 0 no corpo humano, para quem ainda não tem pose. */
    private static final PorteCapsula.Pose POSE_PADRAO;
    static {
        // Weight 1 on state 0, time 0, human measures: a fixed pose for bodies that have none yet.
        double[] p = new double[7];
        p[0] = 1;
        POSE_PADRAO = new PorteCapsula.Pose();
        PorteCapsula.posar(p, 0, PorteCapsula.HUMANO, POSE_PADRAO);
    }

    /** Posição e base da cápsula pela matriz da cintura no mundo. */
    private static void doQuadril(Vec3 origem, PorteCapsula.Pose p, GxCena.Capsula g) {
        // The pose centre is in pixels; dividing by 16 gives blocks in the waist's local space.
        Vector4f c = W.transform(new Vector4f(
                (float) (p.centro[0] / 16), (float) (p.centro[1] / 16),
                (float) (p.centro[2] / 16), 1));
        g.x = origem.f_82479_ + c.x;
        g.y = origem.f_82480_ + c.y;
        g.z = origem.f_82481_ + c.z;
        Vector3f e = W.transformDirection(new Vector3f(
                (float) p.eixo[0], (float) p.eixo[1], (float) p.eixo[2]));
        Vector3f f = W.transformDirection(new Vector3f(
                (float) p.frente[0], (float) p.frente[1], (float) p.frente[2]));
        // A escala da matriz da cintura passa para a cápsula.
        double escala = (e.length() + f.length()) / 2;
        g.eixo[0] = e.x; g.eixo[1] = e.y; g.eixo[2] = e.z;
        g.frente[0] = f.x; g.frente[1] = f.y; g.frente[2] = f.z;
        ortonormal(g);
        g.escala = p.raio / 16 * escala;
    }

    /** Sem o osso da cintura: estima pela posição, altura e giro do corpo. */
    private static void aproximado(Player pl, float pt, PorteCapsula.Pose p, GxCena.Capsula g) {
        Vec3 b = pl.m_20318_(pt);
        // Offsets scale with height relative to 1.8; at height 1.8, px is 0.0586 blocks per pixel.
        double k = pl.m_20206_() / 1.8;
        double px = k * 0.9375 / 16;
        double r = Math.toRadians(Mth.m_14189_(pt, pl.f_20884_, pl.f_20883_));
        double fx = -Math.sin(r), fz = Math.cos(r);
        // Side vector, perpendicular to the facing (fx, fz) on the ground plane.
        double dx = -Math.cos(r), dz = -Math.sin(r);
        // z negativa do pivô da cintura é adiante.
        double cx = p.centro[0], cy = p.centro[1] + 12, cz = -p.centro[2];
        g.x = b.f_82479_ + (dx * cx + fx * cz) * px;
        g.y = b.f_82480_ + cy * px;
        g.z = b.f_82481_ + (dz * cx + fz * cz) * px;
        g.eixo[0] = dx; g.eixo[1] = 0; g.eixo[2] = dz;
        g.frente[0] = fx; g.frente[1] = 0; g.frente[2] = fz;
        ortonormal(g);
        g.escala = p.raio * px;
    }

    /** 1ª pessoa: à frente e abaixo da câmera, virada com a cabeça. */
    private static void primeiraPessoa(Player pl, float pt, GxCena.Capsula g) {
        Vec3 olho = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        double r = Math.toRadians(pl.m_5675_(pt));
        double k = pl.m_20206_() / 1.8;
        double fx = -Math.sin(r), fz = Math.cos(r);
        double dx = -Math.cos(r), dz = -Math.sin(r);
        // At height 1.8 the capsule sits 0.44 blocks forward and 0.74 below the eye, scaling with
        // height.
        g.x = olho.f_82479_ + fx * 0.44 * k;
        g.y = olho.f_82480_ - 0.74 * k;
        g.z = olho.f_82481_ + fz * 0.44 * k;
        g.eixo[0] = dx; g.eixo[1] = 0; g.eixo[2] = dz;
        g.frente[0] = fx; g.frente[1] = 0; g.frente[2] = fz;
        ortonormal(g);
        g.escala = 0.26953125 * k;
    }

    /** Conserta eixo/frente para voltarem a ser unitários e ortogonais após a mistura. */
    static void ortonormal(GxCena.Capsula g) {
        double[] e = g.eixo, f = g.frente, l = g.lado;
        double n = Math.sqrt(e[0] * e[0] + e[1] * e[1] + e[2] * e[2]);
        // A zero-length eixo becomes the x axis, so the division never goes by zero.
        if (n < 1e-9) { e[0] = 1; e[1] = 0; e[2] = 0; n = 1; }
        e[0] /= n; e[1] /= n; e[2] /= n;
        // Removes the part of frente along eixo so the two become perpendicular.
        double d = f[0] * e[0] + f[1] * e[1] + f[2] * e[2];
        f[0] -= e[0] * d; f[1] -= e[1] * d; f[2] -= e[2] * d;
        n = Math.sqrt(f[0] * f[0] + f[1] * f[1] + f[2] * f[2]);
        if (n < 1e-9) {
            f[0] = -e[1]; f[1] = e[0]; f[2] = 0;
            n = Math.sqrt(f[0] * f[0] + f[1] * f[1]);
            if (n < 1e-9) { f[0] = 0; f[1] = 0; f[2] = 1; n = 1; }
        }
        f[0] /= n; f[1] /= n; f[2] /= n;
        // lado is rebuilt as eixo × frente every call, so callers never need to blend it.
        l[0] = e[1] * f[2] - e[2] * f[1];
        l[1] = e[2] * f[0] - e[0] * f[2];
        l[2] = e[0] * f[1] - e[1] * f[0];
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Carriers are rebuilt every tick from the capsule list; if one player carries two
        // capsules, the later one in the loop wins.
        PORTADORES.clear();
        // Sem mundo, nada sobrevive.
        if (mc.f_91073_ == null) {
            CORPOS.clear();
            TROCAS.clear();
            MEDIDAS.clear();
            GarimpoFlutua.limpar();
            return;
        }
        long agora = GarimpoCliente.agora();
        for (GarimpoMundoS2C.Capsula k : GarimpoCliente.capsulas.values()) {
            int est = k.estado();
            // Capsules held by the NINGUEM sentinel do not count as carried.
            if (est == 2 && !GarimpoMundoS2C.NINGUEM.equals(k.portador())) {
                PORTADORES.put(k.portador(), k.id());
            }
            // Mantém a troca de cada cápsula em dia, mesmo sem render.
            troca(k, agora);
        }
        // Troca não vista há 3 s sai.
        TROCAS.values().removeIf(tr -> agora - tr.vistoMs > 3000);
        // Pede às âncoras que sigam cada portador.
        for (UUID u : PORTADORES.keySet()) {
            Player p = mc.f_91073_.m_46003_(u);
            if (p != null) LinhagemAncoras.querer(p.m_19879_(), 6);
        }
        // Sai quem sumiu do mundo ou, sem carregar, não foi posado há 2 s.
        var it = CORPOS.entrySet().iterator();
        // Removal goes through the iterator, because removing from CORPOS inside the loop would
        // fail.
        while (it.hasNext()) {
            var c = it.next();
            Entity ent = mc.f_91073_.m_6815_(c.getKey());
            boolean carrega = ent instanceof Player p && PORTADORES.containsKey(p.m_20148_());
            // A body is kept while its entity exists and it carries, or was posed in the last 2 s.
            if (ent == null || (!carrega && System.nanoTime() - c.getValue().ultimoNs > 2_000_000_000L)) {
                it.remove();
            }
        }
    }

    /**
     * Highest priority cancels the hands before handlers of lower priority run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void maos(RenderHandEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || PORTADORES.isEmpty()) return;
        // Quem carrega não desenha as mãos em 1ª pessoa.
        if (PORTADORES.containsKey(mc.f_91074_.m_20148_())) e.setCanceled(true);
    }
}
