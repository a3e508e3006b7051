/*
 * Holds the client-only state of the coro boss effects and draws it every frame. Effect events
 * (BossFxVisao) come in through casca, nota, dedo, tubo and inspira, which copy their timing and
 * position into capped static lists or single fields. desenhar walks those lists, draws each live
 * effect with one Pincel and removes the ones whose time is over, while tique spawns dust
 * particles. The crack level is smoothed per frame from AbismoCliente. The last CoroCorpoEntity
 * passed to corpoVisto is held weakly and supplies live mouth positions and the pose that places
 * the crack. limpar resets everything; fim keeps the crack level and the body reference.
 */
package com.dragonminez.champions.bosses.coro.cliente;

import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.coro.CoroCorpoEntity;
import com.dragonminez.champions.bosses.coro.CoroPose;
import com.dragonminez.champions.bosses.coro.suave.Chegada;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

/**
 * Estado só do cliente dos efeitos do coro.
 */
final class CoroFx {

    /**
     * Static holder only, never instantiated.
     */
    private CoroFx() {
    }

    /**
     * Uma casca: anel que se abre a partir do vértice, na direção do peito.
     */
    private static final class Casca {
        /**
         * Times are in milliseconds; for a warning shell durMs sets its life, otherwise life is
         * fixed at 2.2 s by the drawing code.
         */
        long inicioMs, durMs;
        double x, y, z;  // vértice da casca
        double lx, lz;   // lateral
        /**
         * Unit vector built from the angle in extra; (lx, lz) is this vector turned a quarter turn
         * in the horizontal plane.
         */
        double fx, fz;   // para onde ela vai
        /**
         * vel is the radius growth per second and vao the centre angle of the gap that anel cuts
         * out of the ring.
         */
        float vel, vao, largura, grossa, alfa;  // grossa e alfa puxados do extra
        int cor;
        boolean aviso;
    }

    /**
     * One note: beams from every mouth of the body to alvo, plus a ring opening one block above
     * it.
     */
    private static final class Nota {
        long inicioMs;
        net.minecraft.world.phys.Vec3 alvo;
    }

    /**
     * Dedos apontando: cada golpe traz o centro de um alvo fixo.
     */
    private static final class Dedo {
        long inicioMs, durMs;
        net.minecraft.world.phys.Vec3 c;
    }

    /**
     * Capped at 12 entries by dedo; extra strikes are dropped, not queued.
     */
    private static final java.util.List<Dedo> DEDOS = new java.util.ArrayList<>();

    /**
     * RGB colours for beams and rings; alpha is added per point through DsDesenho.argb.
     */
    private static final int AMB = 0xFFB547;
    private static final int AMB2 = 0xFFD27A;
    // tubo fechado
    private static int tubo = -1;
    /**
     * tuboDeMs..tuboAteMs is the tube's life window, and tuboAvisoMs is the warning span measured
     * from tuboDeMs.
     */
    private static long tuboDeMs, tuboAteMs, tuboAvisoMs;
    private static net.minecraft.world.phys.Vec3 tuboPos;
    // cascas
    private static final java.util.List<Casca> CASCAS = new java.util.ArrayList<>();


    // notas
    private static final java.util.List<Nota> NOTAS = new java.util.ArrayList<>();
    /**
     * Weak, so a removed entity is not kept reachable by this static field; get() may return null
     * at any time.
     */
    private static java.lang.ref.WeakReference<CoroCorpoEntity> corpo
            = new java.lang.ref.WeakReference<>(null);


    /**
     * Full reset, including the smoothed crack and the body reference, so the next draw starts
     * from nothing.
     */
    static void limpar() {
        CASCAS.clear();
        NOTAS.clear();
        DEDOS.clear();
        tubo = -1;
        poAteMs = 0;
        trinca = 0f;
        corpo = new java.lang.ref.WeakReference<>(null);


    }

    /**
     * Ends only the timed effects; the crack level and the body reference survive, so the crack
     * can fade out smoothly.
     */
    static void fim() {
        CASCAS.clear();
        NOTAS.clear();
        DEDOS.clear();
        tubo = -1;
        poAteMs = 0;
    }


    /**
     * Replaces any tube already shown; only one tube exists at a time.
     */
    static void tubo(BossFxVisao v, int idx, long avisoMs) {
        tubo = idx;
        tuboDeMs = v.inicioMs;
        tuboAteMs = v.inicioMs + v.duracaoMs;
        // Floored at 1 ms so the warning branch in tuboFechado always has a non-empty span.
        tuboAvisoMs = Math.max(1, avisoMs);
        // Fallback position, used only while no body is known.
        tuboPos = new net.minecraft.world.phys.Vec3(v.x, v.y, v.z);
    }

    static void dedo(BossFxVisao v) {
        Dedo d = new Dedo();
        d.inicioMs = v.inicioMs;
        d.durMs = v.duracaoMs;
        d.c = new net.minecraft.world.phys.Vec3(v.x, v.y, v.z);
        if (DEDOS.size() < 12) DEDOS.add(d);
    }

    static void corpoVisto(CoroCorpoEntity c) {
        // Reference-equality check avoids making a new WeakReference on every call for the same
        // entity.
        if (corpo.get() != c) corpo = new java.lang.ref.WeakReference<>(c);
    }


    /**
     * Lê o número na posição {@code i}, ou {@code padrao} se faltar ou não for número.
     */
    private static double num(String[] p, int i, double padrao) {
        try {
            return i < p.length ? Double.parseDouble(p[i]) : padrao;
        } catch (NumberFormatException ex) {
            return padrao;
        }
    }

    static void casca(BossFxVisao v, boolean aviso) {
        // A null extra becomes an empty array, so every field below falls back to its default.
        String[] p = v.extra == null ? new String[0] : v.extra.split(";");
        // extra = "<ângulo>;grossura;alfa;largura"
        double peito = Math.toRadians(num(p, 0, 0));
        Casca c = new Casca();
        c.inicioMs = v.inicioMs;
        c.durMs = v.duracaoMs;
        c.x = v.x;
        c.y = v.y;
        c.z = v.z;
        // Example: angle 0 gives forward (0, 1), i.e. +z, and lateral (1, 0); angle 90 gives
        // forward (-1, 0) and lateral (0, 1).
        c.fx = -Math.sin(peito);
        c.fz = Math.cos(peito);  // o peito dele
        c.lx = c.fz;
        c.lz = -c.fx;
        c.vel = v.raio;
        c.vao = v.forca;  // ângulo do vão no anel
        c.cor = v.cor;
        c.aviso = aviso;
        // grossura, alfa e largura vêm do extra.
        c.grossa = (float) num(p, 1, 1);
        c.alfa = (float) num(p, 2, 0.80);
        // With this default, anel computes its gap limit as sin(largura / 4) = 0.17.
        c.largura = (float) num(p, 3, 4.0 * Math.asin(0.17));
        // At most 24 shells live at once; extra ones are discarded.
        if (CASCAS.size() < 24) CASCAS.add(c);
    }

    static void nota(BossFxVisao v) {
        Nota n = new Nota();
        n.inicioMs = v.inicioMs;
        n.alvo = new net.minecraft.world.phys.Vec3(v.x, v.y, v.z);
        if (NOTAS.size() < 12) NOTAS.add(n);
    }


    private static long poAteMs;
    private static net.minecraft.world.phys.Vec3 poPorta;
    private static float trinca;      // trinca vista, suavizada (0→1)
    private static long ultimoQuadro; // pro suavizar não depender do tempo do tique
    private static final int DONO_PO = 0xC0F0;  // dono fixo das partículas de pó

    static void inspira(BossFxVisao v) {
        // Dust stays on until this instant; tique clears it once the time passes.
        poAteMs = v.inicioMs + v.duracaoMs;
        poPorta = new net.minecraft.world.phys.Vec3(v.x, v.y, v.z);
    }

    static void fimInspira() {
        // A value of 0 is the "no dust" marker checked by temPo and tique.
        poAteMs = 0;
    }

    static boolean temPo() {
        return poAteMs != 0;
    }

    static void tique(net.minecraft.client.Minecraft mc, long agoraMs) {
        if (poAteMs == 0) return;
        // A missing door position ends the dust at once, so the particle loop never sees a null
        // target.
        if (agoraMs >= poAteMs || poPorta == null) {
            poAteMs = 0;
            return;
        }
        net.minecraft.world.phys.Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        net.minecraft.util.RandomSource r = com.dragonminez.champions.desafios.visual.fx.DsParticulas.aleatorio();
        // pó espalhado em volta da câmera voa para a porta
        for (int i = 0; i < 4; i++) {
            net.minecraft.world.phys.Vec3 p = cam.m_82520_(
                    (r.m_188500_() - 0.5) * 36,
                    (r.m_188500_() - 0.5) * 20,
                    (r.m_188500_() - 0.5) * 36);
            net.minecraft.world.phys.Vec3 voa = poPorta.m_82546_(p);
            // Points closer than one unit to the door are skipped, so a near-zero vector is never
            // normalized.
            if (voa.m_82556_() < 1.0) continue;
            // Velocity is the unit direction to the door scaled to 0.9.
            com.dragonminez.champions.desafios.visual.fx.DsParticulas.soltar(
                    DONO_PO, 80, (byte) 2, p,
                    voa.m_82541_().m_82490_(0.9), 18f, 0.14f,
                    com.dragonminez.champions.desafios.visual.fx.DsDesenho.argb(0.55f, 0xD8C4A0),
                    0f, 0f);
        }
    }

    static void desenhar(PoseStack pose, Camera cam, long agoraMs) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Draws only in the "dragonminez:fenda" dimension.
        if (!mc.f_91073_.m_46472_().m_135782_().toString().equals("dragonminez:fenda"))
            return;
        if (Chegada.bossOculto()) return;
        long latente = System.currentTimeMillis();
        // Wall-clock frame delta in seconds, 0 on the first frame and capped at 0.2 s so a stall
        // does not make the crack jump.
        float dt = ultimoQuadro == 0 ? 0f : Math.min(0.2f, (latente - ultimoQuadro) / 1000f);
        ultimoQuadro = latente;
        float fanArt = com.dragonminez.champions.bosses.cliente.fx.abismo.AbismoCliente.peca("coro.trinca") / 100f;
        // Exponential approach with a 0.4 s time scale; example: dt 0.05 gives factor 0.125, so
        // the crack goes from 0 toward a target of 1 by 0.125 in that frame.
        trinca += (fanArt - trinca) * CoroFxCalc.sat(dt / 0.4f);
        // Snaps tiny leftovers to 0 so the early return below can fire once the crack has faded.
        if (fanArt <= 0 && trinca < 0.01f) trinca = 0;
        boolean tuboVivo = tubo >= 0 && agoraMs < tuboAteMs;
        // The frame timestamp is already updated above, so skipping here does not inflate the next
        // dt.
        if (CASCAS.isEmpty() && NOTAS.isEmpty() && DEDOS.isEmpty() && !tuboVivo && trinca <= 0) return;
        try {
            var p = new com.dragonminez.champions.desafios.visual.fx.DsDesenho.Pincel(
                    pose, cam, com.dragonminez.champions.desafios.visual.fx.DsDesenho.luz());
            var alvo = corpo.get();                        // posição viva do corpo, se houver
            // A body that reports itself removed counts as absent, so mouths and crack are not
            // drawn at a stale spot.
            if (alvo != null && alvo.m_213877_()) alvo = null;
            // The crack is drawn first, then shells, notes, strikes and the tube, each list
            // dropping finished entries as it goes.
            if (trinca > 0 && alvo != null) trinca(p, alvo.pose, trinca);
            java.util.Iterator<Casca> itc = CASCAS.iterator();
            while (itc.hasNext()) if (!casca(p, itc.next(), agoraMs)) itc.remove();
            java.util.Iterator<Nota> itn = NOTAS.iterator();
            while (itn.hasNext()) if (!nota(p, itn.next(), alvo, agoraMs)) itn.remove();
            java.util.Iterator<Dedo> itd = DEDOS.iterator();
            while (itd.hasNext()) if (!dedo(p, itd.next(), agoraMs)) itd.remove();
            if (tuboVivo) tuboFechado(p, alvo, agoraMs);
        } catch (RuntimeException ex) {
            // Any runtime failure is only logged at debug level, and the rest of that frame's
            // effects is skipped.
            org.slf4j.LoggerFactory.getLogger("DMZ/Bosses").debug("fx do coro: {}", ex.toString());
        } finally {
            // fecha o desenho mesmo se algo falhou no meio
            com.dragonminez.champions.desafios.visual.fx.DsDesenho.fechar();
        }
    }

    /**
     * Desenha uma casca; devolve false quando ela já acabou.
     */
    private static boolean casca(com.dragonminez.champions.desafios.visual.fx.DsDesenho.Pincel o, Casca c, long agoraMs) {
        // Seconds since start, negative if the event is scheduled ahead.
        float t = (agoraMs - c.inicioMs) / 1000f;
        float raio, fade;
        if (c.aviso) {
            if (t > c.durMs / 1000f) return false;
            // Warning shell: radius grows from 14 to 16 during its first second and fades in over
            // 0.2 s.
            raio = 14f + 2f * CoroFxCalc.sat(t);
            fade = c.alfa * CoroFxCalc.ss(0f, 0.2f, t);
            // Zeroed so anel adds no time-based forward drift, keeping the warning ring in place.
            t = 0f;
        } else {
            if (t > 2.2f) return false;
            if (t < 0) return true;
            // Example: vel 10 at t = 1 gives radius 18 and fade alfa × (1 − 1/2.2) ≈ 0.55 × alfa.
            raio = 8 + c.vel * t;
            fade = c.alfa * (1f - t / 2.2f);
        }
        // Each piece is one arc between gaps; anel already joins the arc that wraps past angle 0.
        for (float[][] braco : CoroFxCalc.anel(raio, t, c.vao, c.largura, 120)) {
            net.minecraft.world.phys.Vec3[] path = new net.minecraft.world.phys.Vec3[braco.length];
            float[] grossaW = new float[braco.length];
            float[] finaW = new float[braco.length];
            int[] cor = new int[braco.length];
            int[] corFina = new int[braco.length];
            for (int j = 0; j < braco.length; j++) {
                float[] q = braco[j];
                // q = (lados, cima, à frente). A ponta é o vértice da casca.
                path[j] = new net.minecraft.world.phys.Vec3(
                        c.x + q[0] * c.lx + q[2] * c.fx,
                        c.y + q[1],
                        c.z + q[0] * c.lz + q[2] * c.fz);
                grossaW[j] = 7f * c.grossa;
                finaW[j] = 0.6f * c.grossa;
                cor[j] = com.dragonminez.champions.desafios.visual.fx.DsDesenho.argb(0.26f * fade, c.cor);
                corFina[j] = com.dragonminez.champions.desafios.visual.fx.DsDesenho.argb(fade, c.cor);
            }
            // Each arc is drawn twice: a wide dim layer at 0.26 of fade, then a thin one at full
            // fade.
            o.fita(path, grossaW, cor, true);         // halo
            o.fita(path, finaW, corFina, false);      // corda
        }
        return true;
    }

    /**
     * Nota: de cada boca um feixe até o alvo e um anel abrindo nele.
     */
    private static boolean nota(com.dragonminez.champions.desafios.visual.fx.DsDesenho.Pincel o, Nota n,
                                CoroCorpoEntity alvo, long agoraMs) {
        float t = (agoraMs - n.inicioMs) / 1000f;
        // A note lives 0.85 s: full strength until 0.35 s, then a smooth fade to zero.
        if (t > 0.85f) return false;
        if (t < 0) return true;
        float fade = 1f - CoroFxCalc.ss(0.35f, 0.85f, t);
        // Beam width goes from 0.36 at full strength down to 0.02.
        float esp = 0.34f * fade + 0.02f;                    // os feixes afinam ao apagar
        float carrega = CoroFxCalc.ss(0f, 0.1f, t + 0.2f);
        // Beams and ring aim one block above the stored target point.
        net.minecraft.world.phys.Vec3 ponta = n.alvo.m_82520_(0, 1.0, 0);
        // Without a live body no beams or mouth glows are drawn, but the ring still opens.
        if (alvo != null) {
            com.dragonminez.champions.bosses.coro.CoroPose pp = alvo.pose;
            for (int i = 0; i < com.dragonminez.champions.bosses.coro.CoroPose.bocas(); i++) {
                double[] m = pp.boca(i);
                net.minecraft.world.phys.Vec3 origem = new net.minecraft.world.phys.Vec3(m[0], m[1], m[2]);
                feixe(o, origem, ponta, esp * carrega, fade);
                o.brilho(origem, 6f * fade, com.dragonminez.champions.desafios.visual.fx.DsDesenho.argb(0.8f * fade, AMB));
            }
        }
        anelV(o, ponta, CoroFxCalc.anelRaio(t), fade);       // o anel abrindo no alvo
        return true;
    }

    /**
     * Um anel em pé, no plano XY.
     */
    private static void anelV(com.dragonminez.champions.desafios.visual.fx.DsDesenho.Pincel o,
                              net.minecraft.world.phys.Vec3 c, float raio, float alfa) {
        // 97 points, the last repeating angle 2π so the band closes; the ring is fixed in the
        // world XY plane, not turned to the camera.
        final int n = 96;
        net.minecraft.world.phys.Vec3[] anel = new net.minecraft.world.phys.Vec3[n + 1];
        float[] gr = new float[n + 1];
        float[] fi = new float[n + 1];
        int[] cor = new int[n + 1];
        int[] corF = new int[n + 1];
        for (int i = 0; i <= n; i++) {
            double a = i / (double) n * Math.PI * 2;
            anel[i] = c.m_82520_(Math.cos(a) * raio, Math.sin(a) * raio, 0);
            gr[i] = 1.5f;
            fi[i] = 0.3f;
            cor[i] = com.dragonminez.champions.desafios.visual.fx.DsDesenho.argb(0.5f * alfa, AMB);
            corF[i] = com.dragonminez.champions.desafios.visual.fx.DsDesenho.argb(alfa, AMB2);
        }
        o.fita(anel, gr, cor, true);
        o.fita(anel, fi, corF, false);
    }

    private static boolean dedo(com.dragonminez.champions.desafios.visual.fx.DsDesenho.Pincel o, Dedo d, long agoraMs) {
        float t = (agoraMs - d.inicioMs) / 1000f;
        float dur = d.durMs / 1000f;
        if (t < 0) return true;  // o golpe ainda não foi
        // The effect stays until the last ring, born at most at dur, has lived its 0.85 s.
        if (t > dur + 0.85f) return false;
        // Um anel a cada 0,6s enquanto o golpe dura
        for (float nasceu = 0; nasceu <= Math.min(t, dur); nasceu += 0.6f) {
            float idade = t - nasceu;
            if (idade > 0.85f) continue;
            anelV(o, d.c, CoroFxCalc.anelRaio(idade), CoroFxCalc.anelAlfa(idade));
        }
        return true;
    }

    private static void tuboFechado(com.dragonminez.champions.desafios.visual.fx.DsDesenho.Pincel o, CoroCorpoEntity c, long agoraMs) {
        net.minecraft.world.phys.Vec3 p = tuboPos;
        // With a body, the glow follows the live position of mouth tubo; otherwise it stays at the
        // stored point.
        if (c != null) {
            double[] m = c.pose.boca(tubo);
            p = new net.minecraft.world.phys.Vec3(m[0], m[1], m[2]);
        }
        if (p == null) return;
        float sobe = agoraMs - tuboDeMs;
        float corre = tuboAteMs - agoraMs;
        // During the warning it rises to 0.9 in 200 ms; after it, it falls from 0.9 to 0.3 over
        // 600 ms. Example: warning 1000 ms, 1300 ms in gives 0.3 + 0.6 × 0.5 = 0.6.
        float aquece = sobe < tuboAvisoMs
                ? 0.9f * CoroFxCalc.ss(0f, 200f, sobe)
                : 0.3f + 0.6f * (1f - CoroFxCalc.ss(0f, 600f, sobe - tuboAvisoMs));
        // Fades to zero over the last 300 ms before tuboAteMs.
        float fade = aquece * CoroFxCalc.ss(0f, 300f, corre);
        if (fade > 0.01f) o.brilho(p, 16f, com.dragonminez.champions.desafios.visual.fx.DsDesenho.argb(fade, 0xFFA842));
    }

    /**
     * Um feixe: três fitas de três pontos, da mais larga e fraca à mais fina e forte.
     */
    private static void feixe(com.dragonminez.champions.desafios.visual.fx.DsDesenho.Pincel o,
                              net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b, float esp, float fade) {
        // Start, midpoint and end, so each layer is a straight three-point band.
        net.minecraft.world.phys.Vec3[] path = {a, a.m_165921_(b, 0.5), b};
        fita3(o, path, esp * 5.4f, com.dragonminez.champions.desafios.visual.fx.DsDesenho.argb(0.30f * fade, AMB));
        fita3(o, path, esp * 2.7f, com.dragonminez.champions.desafios.visual.fx.DsDesenho.argb(0.75f * fade, AMB));
        fita3(o, path, esp * 1.25f, com.dragonminez.champions.desafios.visual.fx.DsDesenho.argb(fade, 0xFFDAA3));
    }

    private static void fita3(com.dragonminez.champions.desafios.visual.fx.DsDesenho.Pincel o,
                              net.minecraft.world.phys.Vec3[] path, float grossa, int cor) {
        // The same width and colour are repeated for all three points.
        o.fita(path, new float[]{grossa, grossa, grossa}, new int[]{cor, cor, cor}, true);
    }

    /**
     * A trinca na parede: ramos sorteados a partir de cada centro, levados ao mundo pela pose.
     */
    private static void trinca(com.dragonminez.champions.desafios.visual.fx.DsDesenho.Pincel o, CoroPose p, float f) {
        for (float[] centro : CoroFxCalc.CENTROS_TRINCA) {
            // The crack grows by f times the centre's weight, with the seed in slot 3, so each
            // centre draws the same branches every frame.
            for (float[][] ramo : CoroFxCalc.trinca(centro[0], centro[1], f * centro[4], (int) centro[3])) {
                net.minecraft.world.phys.Vec3[] path = new net.minecraft.world.phys.Vec3[ramo.length];
                float[] gr = new float[ramo.length];
                float[] fi = new float[ramo.length];
                int[] cor = new int[ramo.length];
                int[] corF = new int[ramo.length];
                // Growth of the whole branch, the same in every point; younger branches are drawn
                // fainter.
                float nasceu = ramo[0][2];
                for (int i = 0; i < ramo.length; i++) {
                    // Side and up come from the branch; depth is the centre's fixed slot 2, turned
                    // into world space by the body pose.
                    double[] m = p.mundo(ramo[i][0], ramo[i][1], centro[2]);
                    path[i] = new net.minecraft.world.phys.Vec3(m[0], m[1], m[2]);
                    gr[i] = 1.6f;
                    fi[i] = 0.3f;
                    cor[i] = com.dragonminez.champions.desafios.visual.fx.DsDesenho.argb(0.34f * nasceu, AMB);
                    corF[i] = com.dragonminez.champions.desafios.visual.fx.DsDesenho.argb(0.9f * nasceu, 0xFFEBC2);
                }
                o.fita(path, gr, cor, true);
                o.fita(path, fi, corF, false);
            }
        }
    }
}
