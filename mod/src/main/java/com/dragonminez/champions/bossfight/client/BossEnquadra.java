package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.fight.client.FightCamera;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Enquadramento automático dos planos das cenas: corrige olho e foco da câmera conforme o corpo
 * da âncora do plano (altura, raio, olhos) e tira a câmera de dentro dos corpos da cena.
 */
public final class BossEnquadra {

    private BossEnquadra() {
    }

    /** Liga/desliga global. Desligado com {@code -Ddragonminez.champions.bossfight.enquadra=false}. */
    static final boolean LIGADO = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.bossfight.enquadra", "true"));

    /** Desligado pela direção da cena atual (parâmetro {@code enquadra}). */
    private static boolean desligadoNaCena;

    /** Nova cena: o enquadramento volta a valer. */
    static void novaCena() {
        desligadoNaCena = false;
    }

    /** Direção da cena: o parâmetro {@code "enquadra"}, se presente, liga ou desliga o enquadramento na cena. */
    static void direcao(BossFightDef.Json p) {
        // The flag changes only when the key is present. A scene without it keeps whatever
        // novaCena or an earlier direction set, and a false value turns framing off until the next
        // novaCena.
        if (p.raw.has("enquadra"))
            desligadoNaCena = !p.b("enquadra", true);
    }

    /** Contagem de correções por cena, índice e motivo, drenada pela auditoria. */
    private static final Map<String, Integer> CORRECOES = new LinkedHashMap<>();

    // ===================== auditoria =====================

    /** A cena atual. */
    public static com.dragonminez.champions.bossfight.BossFightDef.Cena auditCenaDef() {
        return com.dragonminez.champions.bossfight.client.BossCena.cena();
    }

    /** O chefe da cena. */
    public static int auditBossId() {
        return com.dragonminez.champions.bossfight.client.BossCena.bossId();
    }

    /** Entidade local de uma âncora. */
    public static net.minecraft.world.entity.Entity auditCorpoDaAncora(String ancora) {
        return corpoDaAncora(ancora);
    }

    /** O dublê atual. */
    public static net.minecraft.world.entity.Entity auditDuble() {
        return com.dragonminez.champions.bossfight.client.BossDuble.ultimo();
    }

    /** Devolve as correções acumuladas desde a última leitura e zera a contagem. */
    public static synchronized Map<String, Integer> auditCorrecoes() {
        // The copy and the clear share the class lock with anota, so no count is lost between
        // reading and resetting.
        Map<String, Integer> r = new LinkedHashMap<>(CORRECOES);
        CORRECOES.clear();
        return r;
    }

    /** Conta uma correção sob a chave {@code cena#idx:motivo}. */
    private static synchronized void anota(int idx, String motivo) {
        com.dragonminez.champions.bossfight.BossFightDef.Cena c = com.dragonminez.champions.bossfight.client.BossCena.cena();
        // Keys look like "x#3:dentro", with "?" when there is no current scene. Repeats of the
        // same key add up.
        CORRECOES.merge((c == null ? "?" : c.id()) + "#" + idx + ":" + motivo, 1, Integer::sum);
    }

    // ===================== âncora → corpo =====================

    /** A entidade cujo corpo a âncora representa, ou null se a âncora não tem corpo. */
    static Entity corpoDaAncora(String ancora) {
        Minecraft mc = Minecraft.m_91087_();
        switch (ancora) {
            case "chefe":
                return BossCena.entidade(BossCena.bossId());
            case "matador":
                int[] m = BossCena.atores("matador");
                // With no matador actor, the local player stands in. Membro anchors give null
                // instead.
                return m.length == 0 ? mc.f_91074_ : BossCena.entidade(m[0]);
            case "jogador":
                return mc.f_91074_;
            case "falante":
                return BossCena.falanteOuOuvinte(false);
            case "ouvinte":
                return BossCena.falanteOuOuvinte(true);
            default:
                // Any anchor starting with membro is looked up as an actor group under its full
                // name, and only the first actor counts.
                if (ancora.startsWith("membro")) {
                    int[] p = BossCena.atores(ancora);
                    return p.length == 0 ? null : BossCena.entidade(p[0]);
                }
                return null;
        }
    }

    // ===================== FOV =====================

    /** O FOV do jogador multiplicado por {@code mult}, limitado a 10..150 graus. */
    static double fovGraus(float mult) {
        Minecraft mc = Minecraft.m_91087_();
        // Without options the base is 70 degrees. Example: base 70 with mult 2.5 gives 175, which
        // is clamped to 150.
        double base = mc.f_91066_ == null ? 70.0D : mc.f_91066_.m_231837_().m_231551_();
        return Mth.m_14008_(base * mult, 10.0D, 150.0D);
    }

    // ===================== planos da cena =====================

    /**
     * Devolve {@code {olho, foco}} do plano já enquadrados no corpo da âncora.
     */
    static Vec3[] timeline(BossFightDef.Plano p, int idx, double[] fo, Vec3 olho, Vec3 foco, float fov, float t,
                           float parcial) {
        Vec3[] r = new Vec3[]{olho, foco};
        // If framing is off globally, off for this scene, or BossClash is active, eye and focus
        // come back untouched.
        if (!LIGADO || desligadoNaCena || BossClash.ativo()) return r;

        try {
            Entity alvo = corpoDaAncora(p.ancora());
            BossCorpo.Medida m = BossCorpo.medida(alvo, parcial);
            if (m == null || m.escondido()) return r; // âncora sem corpo: nada a enquadrar

            final double h = m.altura();
            final double vfov = Math.toRadians(fovGraus(fov));

            // o plano é "no corpo" quando o deslocamento horizontal do foco cabe no raio do corpo
            final double lim = Math.max(0.9D, 1.3D * m.raio());
            // Example: raio 0.3 gives lim 0.9 (the floor), and raio 1.0 gives 1.3. Without an
            // offset array the plan never counts as on the body.
            final boolean noCorpo = fo != null && Math.abs(fo[0]) <= lim && Math.abs(fo[2]) <= lim;
            // The effect radius grows with height: 1.2 blocks up to h ≈ 3.4, and 2.1 for h = 6. An
            // effect near the focus skips every on-body correction below.
            final boolean fx = fxPerto(foco, Math.max(1.2D, 0.35D * h), t);

            // gigante com olho e foco perto demais da âncora: afasta os dois na proporção da altura
            Vec3 ancora = BossCena.ancora(p.ancora(), parcial);
            // This applies only to bodies at least 3.2 tall, with both points within 0.45·h of the
            // anchor. For h = 4, both must be closer than 1.8.
            if (alvo != null && ancora != null && h >= 3.2D
                    && r[0].m_82554_(ancora) < 0.45D * h && r[1].m_82554_(ancora) < 0.45D * h) {
                // Offsets from the anchor are multiplied by h / 2.1, so h = 4.2 doubles both
                // distances.
                double kg = h / 2.1D;
                r[0] = ancora.m_82549_(r[0].m_82546_(ancora).m_82490_(kg));
                r[1] = ancora.m_82549_(r[1].m_82546_(ancora).m_82490_(kg));
                if (fo != null) fo = new double[]{fo[0] * kg, fo[1] * kg, fo[2] * kg};
                anota(idx, "escala_gigante");
            }

            // chefe gigante durante o cartão: recua a câmera até o corpo inteiro caber na tela
            if (alvo != null && alvo.m_19879_() == BossCena.bossId() && h >= 3.2D && cartaoAtivo(t)) {
                Vec3 centro = new Vec3(m.x(), m.base() + 0.5D * h, m.z());
                // This is the distance at which the body fills 80% of the visible height, which is
                // 2·d·tan(vfov/2). Example: h = 8 at 70° gives 8 / (1.6·0.70) ≈ 7.1 blocks.
                double precisa = h / (1.6D * Math.tan(vfov / 2.0D));
                Vec3 v = r[0].m_82546_(centro);
                if (v.m_82556_() < 1.0E-4D) v = new Vec3(0.0D, 0.2D, 1.0D); // olho no centro: direção qualquer
                // The eye is only pushed back, never pulled closer.
                if (v.m_82553_() < precisa) {
                    r[0] = centro.m_82549_(v.m_82541_().m_82490_(precisa));
                    // After the push, the eye stays at least 0.4 above the body's base.
                    if (r[0].f_82480_ < m.base() + 0.4D) r[0] = new Vec3(r[0].f_82479_, m.base() + 0.4D, r[0].f_82481_);
                    // The focus goes to mid-height plus 4% of h.
                    r[1] = centro.m_82520_(0.0D, 0.04D * h, 0.0D);
                    anota(idx, "gigante_cartao");
                }
                return r;
            }

            if (noCorpo && !fx) {
                // k scales the tolerance with size. Up to h = 1.9, k = 1 gives a 0.05-block
                // margin; h = 3.8 gives k = 2 and a 0.1 margin.
                double k = Math.max(1.0D, h / 1.9D);
                // foco acima do topo do corpo: desce para a altura dos olhos
                if (r[1].f_82480_ > m.topo() + 0.05D * k) {
                    r[1] = new Vec3(r[1].f_82479_, m.olhos().f_82480_, r[1].f_82481_);
                    anota(idx, "foco_acima");
                }
                // corpo que ocupa boa parte da tela: põe os olhos no terço de cima
                if (m.rastreado() && !m.deitado()) {
                    Vec3 dir = r[1].m_82546_(r[0]);
                    double dist = dir.m_82553_(), dOlhos = r[0].m_82554_(m.olhos());
                    double meia = dOlhos * Math.tan(vfov / 2.0D); // meia altura da janela à distância dos olhos
                    // Only bodies taller than 55% of the view window at the eyes' distance are
                    // handled. Example: eyes 3 blocks away at 70° give a 4.2-block window, so a
                    // 1.8-block body (0.43) is left alone.
                    if (dist > 1.0E-3D && meia > 1.0E-3D && h / (2.0D * meia) > 0.55D) {
                        double hor = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
                        double pitchF = Math.atan2(dir.f_82480_, hor);
                        // altura dos olhos na tela (0 = topo, 1 = base)
                        Vec3 e = m.olhos().m_82546_(r[0]);
                        double pitchE = Math.atan2(e.f_82480_, Math.sqrt(e.f_82479_ * e.f_82479_ + e.f_82481_ * e.f_82481_));
                        // Equal pitches put the eyes at 0.5, the centre; a lower eye pitch moves
                        // them down the screen.
                        double yTela = 0.5D - Math.tan(pitchE - pitchF) / Math.tan(vfov / 2.0D) / 2.0D;
                        // The accepted band is 0.2 to 0.4; outside it the focus pitch is
                        // recomputed.
                        if (yTela > 0.4D || yTela < 0.2D) {
                            // This makes tan(pitchE − novo) = 0.34·tan(vfov/2), so the eyes land
                            // at 0.5 − 0.17 = 0.33 unless the clamp below cuts in.
                            double novo = pitchE - Math.atan((1.0D - 0.66D) * Math.tan(vfov / 2.0D)); // olhos a ~um terço do alto
                            // The pitch stays short of vertical (about ±83°), so the rebuilt
                            // direction keeps a horizontal part.
                            novo = Mth.m_14008_(novo, -1.45D, 1.45D);
                            // A vertical look direction has no heading, so the heading toward the
                            // eyes is used.
                            Vec3 h0 = hor < 1.0E-4D ? new Vec3(e.f_82479_, 0.0D, e.f_82481_).m_82541_() : new Vec3(dir.f_82479_ / hor, 0.0D, dir.f_82481_ / hor);
                            // The focus is rebuilt at the same distance from the eye; only the
                            // pitch changes.
                            r[1] = r[0].m_82549_(h0.m_82490_(Math.cos(novo) * dist)).m_82520_(0.0D, Math.sin(novo) * dist, 0.0D);
                            anota(idx, "olhos_terco");
                        }
                    }
                }
                Minecraft mck = Minecraft.m_91087_();
                if (mck.f_91073_ != null && alvo != null) {
                    // corpo e câmera perto do chão com o horizonte baixo demais na tela: baixa o foco
                    if (m.base() - mck.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(m.x()), (int) Math.floor(m.z())) < 2.0D
                            && r[0].f_82480_ - mck.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(m.x()), (int) Math.floor(m.z())) < 0.45D * h + 3.0D) {
                        Vec3 dir = r[1].m_82546_(r[0]);
                        double hor = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_), dist = dir.m_82553_();
                        double tv = Math.tan(vfov / 2.0D);
                        double pitchF = Math.atan2(dir.f_82480_, hor);
                        // altura do horizonte na tela (0 = topo, 1 = base)
                        double yH = 0.5D + Math.tan(pitchF) / tv / 2.0D;
                        if (yH > 0.66D && hor > 1.0E-3D) {
                            // The target pitch puts the horizon at 0.5 + 0.12 = 0.62.
                            double alvoP = Math.atan(0.24D * tv);
                            // sem deixar os olhos subirem acima da margem de cima
                            Vec3 e = m.olhos().m_82546_(r[0]);
                            double pitchE = Math.atan2(e.f_82480_, Math.sqrt(e.f_82479_ * e.f_82479_ + e.f_82481_ * e.f_82481_));
                            // This is the lowest pitch that still keeps the eyes 0.5 − 0.38 = 0.12
                            // from the top.
                            double minimo = pitchE - Math.atan(0.76D * tv);
                            // When the two conflict, keeping the eyes in frame wins over the
                            // horizon.
                            double novo = Math.max(alvoP, minimo);
                            // The focus is only lowered, and only by more than 0.01 rad, so tiny
                            // differences cause no correction.
                            if (novo < pitchF - 0.01D) {
                                Vec3 h0 = new Vec3(dir.f_82479_ / hor, 0.0D, dir.f_82481_ / hor);
                                r[1] = r[0].m_82549_(h0.m_82490_(Math.cos(novo) * dist)).m_82520_(0.0D, Math.sin(novo) * dist, 0.0D);
                                anota(idx, "horizonte");
                            }
                        }
                    }
                }
                return r;
            }
        } catch (RuntimeException falha) {
            // Failures are logged at debug level only, and the camera goes on with the points as
            // they stand.
            LogUtils.getLogger().debug("[DMZ bossfight] enquadra: {}", falha.toString());
        }
        // This is reached when the plan is off the body, an effect is near the focus, or a step
        // failed. After a failure, r keeps any corrections made before it.
        return r;
    }

    // ===================== câmera fora dos corpos =====================

    /** Aplica {@link #fora(Vec3, Vec3, int, float)} ao olho de um plano da luta. */
    static FightCamera.Plan fora(FightCamera.Plan p) {
        // The cut serves as the audit index, with a partial tick of 1.
        if (p == null || !LIGADO) return p;
        Vec3 o = fora(p.eye(), p.focus(), p.cut(), 1f);
        // fora returns the same instance when no body moved the eye, so the plan is rebuilt only
        // after an actual push.
        return o == p.eye() ? p : new FightCamera.Plan(o, p.focus(), p.fov(), p.cut(), p.weight(), p.shake());
    }

    /** Empurra o olho horizontalmente para fora de qualquer corpo da cena em que ele esteja. */
    static Vec3 fora(Vec3 olho, Vec3 foco, int idx, float parcial) {
        if (!LIGADO || olho == null) return olho;
        try {
            Vec3 o = olho;
            for (Entity e : corpos()) {
                BossCorpo.Medida u = BossCorpo.medida(e, parcial);
                if (u == null || u.escondido()) continue;
                // The margin grows with height, e.g. 0.24 for a 1.8-tall body. It widens both the
                // radius and the vertical band.
                double m = 0.15D + 0.05D * u.altura(), raio = u.raio() + m;
                if (o.f_82480_ < u.base() - m || o.f_82480_ > u.topo() + m) continue;
                double dx = o.f_82479_ - u.x(), dz = o.f_82481_ - u.z(), d = Math.sqrt(dx * dx + dz * dz);
                if (d >= raio) continue;
                // olho no eixo do corpo: sai na direção foco → olho
                if (d < 1e-3D) {
                    Vec3 v = foco == null ? new Vec3(1.0D, 0.0D, 0.0D) : o.m_82546_(foco);
                    double hv = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
                    dx = hv < 1e-3D ? 1.0D : v.f_82479_ / hv;
                    dz = hv < 1e-3D ? 0.0D : v.f_82481_ / hv;
                    d = 1.0D;
                }
                // The eye is placed exactly on the widened radius at its own height. Bodies are
                // processed in the order of corpos, each starting from the eye as already moved.
                o = new Vec3(u.x() + dx / d * raio, o.f_82480_, u.z() + dz / d * raio);
                anota(idx, "dentro");
            }
            return o;
        } catch (RuntimeException falha) {
            // On failure the original eye is returned, and any partial push is discarded.
            return olho;
        }
    }

    /** Os corpos da cena: chefe, grupo, membros, matador, o jogador e o dublê. */
    static List<Entity> corpos() {
        // The order here is the order fora pushes in. add drops nulls and repeats, so an actor
        // listed in several groups counts once.
        List<Entity> l = new ArrayList<>();
        Minecraft mc = Minecraft.m_91087_();

        add(l, BossCena.entidade(BossCena.bossId()));

        for (String q : new String[]{"grupo", "membros", "matador"})
            for (int id : BossCena.atores(q))
                add(l, BossCena.entidade(id));

        add(l, mc.f_91074_);
        add(l, BossDuble.ultimo());
        return l;
    }

    private static void add(List<Entity> l, Entity e) {
        if (e != null && !l.contains(e)) l.add(e);
    }

    // ===================== eventos da cena =====================

    /** Há um evento {@code cartao} em andamento no tempo {@code t}? */
    static boolean cartaoAtivo(float t) {
        com.dragonminez.champions.bossfight.BossFightDef.Cena c = com.dragonminez.champions.bossfight.client.BossCena.cena();
        if (c == null) return false;
        for (com.dragonminez.champions.bossfight.BossFightDef.Evento e : c.eventos()) {
            // This stops at the first event after t, so events must be in ascending time order. A
            // card without dur lasts 60.
            if (e.t() > t) break;
            if ("cartao".equals(e.tipo()) && t < e.t() + e.p().f("dur", 60f)) return true;
        }
        return false;
    }

    /** Formas de fx que contam como efeito perto do foco. */
    private static final Set<String> FORMAS_FX = Set.of(
            "orbe", "coluna", "luz", "anel", "feixe", "gosma", "carga_bola");

    /**
     * O foco está a menos de {@code raio} blocos de um efeito ativo no tempo {@code t}
     * (fx, técnica ou energia do elenco)?
     */
    static boolean fxPerto(Vec3 foco, double raio, float t) {
        com.dragonminez.champions.bossfight.BossFightDef.Cena c = com.dragonminez.champions.bossfight.client.BossCena.cena();
        if (c == null || foco == null) return false;
        for (com.dragonminez.champions.bossfight.BossFightDef.Evento e : c.eventos()) {
            // This relies on the same ascending order as cartaoAtivo.
            if (e.t() > t) break;
            com.dragonminez.champions.bossfight.BossFightDef.Json p = e.p();
            float dur = p.f("dur", 20f);
            // A tecnica is not cut off by dur; its own end is computed below.
            if (t > e.t() + dur && !"tecnica".equals(e.tipo())) continue;

            List<Vec3> pts = new ArrayList<>(2);
            // An fx without forma counts as luz, so it is checked.
            if ("fx".equals(e.tipo()) && FORMAS_FX.contains(p.s("forma", "luz"))) {
                pts.add(BossCena.ponto(p.s("onde", "chefe"), p.d3("mais"), 1f));
                if (p.raw.has("para")) pts.add(BossCena.ponto(p.s("para", ""), p.d3("paraMais"), 1f));
                // The radius is the larger of the caller's and 1.5 × raio2, falling back to raio,
                // then 1. For example, raio 2 gives 3.
                double r = Math.max(raio, p.f("raio2", p.f("raio", 1f)) * 1.5D);
                for (Vec3 q : pts) if (q != null && q.m_82554_(foco) < r) return true;
                // fx com origem e destino: também vale a linha entre os dois
                if (pts.size() == 2 && pts.get(0) != null && pts.get(1) != null
                        && BossCena.distLinha(pts.get(0), pts.get(1), foco) < r) return true;
            } else if ("tecnica".equals(e.tipo())) {
                // With no parameters, a technique stays relevant until 60 + 40 = 100 after its
                // start.
                float fim = e.t() + p.f("carga", 60f) + p.f("fica", 0f)
                          + p.f("viagem", 0f) + 40f;
                if (t > fim) continue;
                int[] q = BossCena.atores(p.s("quem", "chefe"));
                BossCorpo.Medida m = q.length == 0 ? null : BossCorpo.medida(BossCena.entidade(q[0]), 1f);
                // While the technique lasts, a focus above the caster's top minus 0.2 counts,
                // wherever it is horizontally.
                if (m != null && foco.f_82480_ > m.topo() - 0.2D) return true;
                if (p.raw.has("para")) {
                    Vec3 alvo = BossCena.ponto(p.s("para", "grupo"), p.d3("paraMais"), 1f);
                    if (alvo != null && alvo.m_82554_(foco) < Math.max(raio, 4.0D)) return true;
                }
            } else if ("elenco_energia".equals(e.tipo())) {
                Vec3 q = BossCena.ponto(p.s("para", "matador"), p.d3("paraMais"), 1f);
                if (q != null && q.m_82554_(foco) < Math.max(raio, 3.0D)) return true;
            }
        }
        return false;
    }
}
