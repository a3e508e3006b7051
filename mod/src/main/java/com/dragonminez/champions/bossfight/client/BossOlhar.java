package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bossfight.BossFightDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Para onde os atores olham durante a cena e durante falas/golpes na luta: a cabeca segue o alvo
 * com folga limitada em relacao ao corpo, e na cena o corpo gira atras dela.
 *
 * <p>-Ddragonminez.champions.bossfight.olhar=false desliga o controle de olhar.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class BossOlhar {

    /**
     * Read once at class load. Any value other than "false" (case ignored) leaves it on, and so
     * does a missing property.
     */
    static final boolean LIGADO = !"false".equalsIgnoreCase(System.getProperty(
            "dragonminez.champions.bossfight.olhar", "true"));
    // Ultimos tracos da cena — a janela em que "fim" pode vigorar.
    static final int FIM = 24;

    // Constantes de tempo (segundos) da aproximacao exponencial de cada junta.
    private static final float CABECA_S = 0.12f;
    private static final float CORPO_S = 0.35f;
    // Usada quando o corpo esta muito desviado do alvo (mais de 110 graus).
    private static final float CORPO_COSTAS_S = 0.16f;
    private static final float PITCH_S = 0.15f;
    // Quanto a cabeca pode girar em relacao ao corpo, em graus.
    private static final float LIMITE_CABECA = 70f;
    /**
     * Kept in the order the events arrive; olharDe lets the last matching entry win. Only
     * fimDaCena empties it.
     */
    private static final List<Olhar> OLHARES = new ArrayList<>();
    /**
     * Keyed by entity id. Entries last until 40 frames without a turn, or until everything is
     * cleared outside a scene or fight.
     */
    private static final Map<Integer, Giro> GIROS = new HashMap<>();
    private static long quadro;
    private static long nanosAntes;

    private BossOlhar() {
    }

    static void evento(BossFightDef.Json evento, float em) {
        String quem = evento.s("quem", "grupo");
        // Um novo olhar encerra, neste instante, os ainda vigentes do mesmo grupo de atores.
        for (int i = 0; i < OLHARES.size(); i++) {
            // Olhar is immutable, so an open window is closed by replacing it with a copy that
            // ends at em. Windows that already ended stay as they are.
            Olhar velhos = OLHARES.get(i);
            if (velhos.quem().equals(quem) && velhos.ate() > em) {
                OLHARES.set(i, new Olhar(velhos.quem(), velhos.alvo(), velhos.onde(), velhos.mais(),
                        velhos.de(), em, velhos.cabecaSo(), velhos.fim()));
            }
        }
        // A dur of zero or less leaves the olhar open until a later one for the same group cuts
        // it, or the scene ends.
        float dur = evento.f("dur", 0f);
        OLHARES.add(new Olhar(quem, evento.s("alvo", "chefe"), evento.s("onde", "chefe"),
                evento.d3("mais"), em, dur > 0f ? em + dur : Float.MAX_VALUE,
                evento.b("cabeca_so", false), evento.b("fim", false)));
    }

    static void fimDaCena() {
        OLHARES.clear();
    }

    /**
     * Yaw do corpo para o ator, se este controlador o girou nos ultimos quadros e o olhar vigente
     * nao pede so a cabeca; senao o valor original.
     */
    static Float corpo(int id, Supplier<Float> ancora) {
        if (!LIGADO) return ancora.get();
        Giro g = GIROS.get(id);
        // After more than 3 frames without a turn, the original yaw is used again, so a stale body
        // yaw is not served after control stops.
        if (g == null || quadro - g.visto > 3) return ancora.get();
        Olhar o = olharDe(id, BossCena.tempo(0f));
        return o != null && o.cabecaSo() ? ancora.get() : g.corpo;
    }

    /** O olhar vigente para este ator neste instante da cena; o ultimo posto vale. */
    private static Olhar olharDe(int id, float t) {
        Olhar achado = null;
        for (Olhar o : OLHARES) {
            // The window is half-open, [de, ate). An olhar cut at em no longer applies at em, and
            // the new one does.
            if (t < o.de() || t >= o.ate()) continue;
            for (int x : BossCena.atores(o.quem())) if (x == id) { achado = o; break; }
        }
        return achado;
    }

    private static Vec3 olhos(Entity e, float parcial) {
        return BossCena.olhosDe(e, parcial);
    }

    /**
     * Para onde este ator encara neste instante: na cena, o olhar vigente (ou, no fim da cena para o
     * jogador, o olhar marcado como "fim"); fora disso, quem esta falando, ou o chefe.
     */
    private static Vec3 foco(Entity ator, float parcial, boolean naCena) {
        Minecraft mc = Minecraft.m_91087_();
        Entity boss = BossCena.entidade(naCena ? BossCena.bossId() : BossFightClient.boss());
        Vec3 chefe = olhos(boss, parcial);
        if (naCena) {
            float t = BossCena.tempo(parcial);
            BossFightDef.Cena cena = BossCena.cena();
            Olhar o = olharDe(ator.m_19879_(), t);
            // Only for the local player, and only in the last FIM units of the scene's duration.
            boolean fimLocal = ator == mc.f_91074_ && cena != null && t >= cena.dur() - FIM;
            if (fimLocal) {
                Olhar f = null;
                // The last "fim" olhar that has already started wins, whatever its group or end
                // time.
                for (Olhar x : OLHARES) if (x.fim() && x.de() <= t) f = x;
                Vec3 v = f != null ? alvo(f, ator, parcial, chefe) : null;
                // Fallback order: the "fim" target, then the boss, then the "palco" anchor.
                return v != null ? v : chefe != null ? chefe : BossCena.ancora("palco", parcial);
            }
            if (o != null) {
                Vec3 v = alvo(o, ator, parcial, chefe);
                if (v != null) return v;
            }
        }
        Vec3 falante = falante(ator, parcial);
        return falante != null ? falante : chefe;
    }

    /** O alvo vivo; alvos ausentes caem no chefe. */
    private static Vec3 alvo(Olhar o, Entity ator, float parcial, Vec3 chefe) {
        return switch (o.alvo()) {
            case "chefe" -> chefe;
            case "falante" -> { Vec3 f = falante(ator, parcial); yield f != null ? f : chefe; }
            case "ponto" -> BossCena.ponto(o.onde(), o.mais(), parcial);
            case "choque" -> { Vec3 p = BossClash.ponto(parcial); yield p != null ? p : chefe; }
            // O colega do grupo mais proximo.
            case "aliado" -> {
                Vec3 melhor = null;
                double d = Double.MAX_VALUE;
                for (int id : BossCena.atores("grupo")) {
                    Entity x = BossCena.entidade(id);
                    if (x == null || x == ator) continue;
                    // Only used to compare candidates; the nearest one seen wins.
                    double dd = x.m_20280_(ator);
                    if (dd < d) { d = dd; melhor = olhos(x, parcial); }
                }
                yield melhor != null ? melhor : chefe;
            }
            case "matador" -> {
                int[] m = BossCena.atores("matador");
                Entity x = m.length == 0 ? null : BossCena.entidade(m[0]);
                yield x != null && x != ator ? olhos(x, parcial) : chefe;
            }
            // Any other target name is looked up as a named scene point.
            default -> BossCena.ponto(o.alvo(), o.mais(), parcial);
        };
    }

    /** Os olhos de quem tem a fala ativa, se nao for o proprio ator. */
    private static Vec3 falante(Entity ator, float parcial) {
        BossHud.Linha l = BossHud.falaAtiva();
        if (l == null) return null;
        String quem = l.fala().quem();
        Minecraft mc = Minecraft.m_91087_();
        Entity e = "jogador".equals(quem) ? mc.f_91074_
                : "duble".equals(quem) ? BossDuble.ultimo()
                : BossCena.entidade(l.boss() >= 0 ? l.boss() : BossFightClient.boss());
        return e != null && e != ator ? olhos(e, parcial) : null;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void quadro(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START || !LIGADO) return;
        quadro++;
        // Delta real entre quadros, travado em 0.1 s.
        long agora = System.nanoTime();
        // The first frame assumes 0.016 s. A hitch is capped at 0.1 s, so 250 ms between frames
        // still counts as 0.1 and the head does not snap.
        float dt = nanosAntes == 0 ? 0.016f
                : Mth.m_14036_((agora - nanosAntes) / 1_000_000_000f, 0f, 0.1f);
        nanosAntes = agora;
        Minecraft mc = Minecraft.m_91087_();
        // With no world or player, all state is dropped.
        if (mc.f_91073_ == null || mc.f_91074_ == null) { GIROS.clear(); return; }
        float parcial = e.renderTickTime;
        boolean naCena = BossCena.ativa();
        // Na luta so gira durante uma fala ou um golpe vivo do chefe.
        boolean naLuta = !naCena && BossFightClient.estado() != null
                && (BossHud.falaAtiva() != null || BossFx.golpeVivo(BossFightClient.boss()));
        // Clearing here makes the next scene or fight start from each actor's current pose.
        if (!naCena && !naLuta) { if (!GIROS.isEmpty()) GIROS.clear(); return; }

        // Na cena, o elenco inteiro; na luta, so o jogador.
        int[] elenco = naCena ? BossCena.atores("grupo") : new int[] { mc.f_91074_.m_19879_() };
        for (int id : elenco) {
            if (!(BossCena.entidade(id) instanceof LivingEntity ator)) continue;
            Vec3 foco = foco(ator, parcial, naCena);
            if (foco != null) girar(mc, ator, foco, dt, naCena, parcial);
        }

        // O duble nao esta no elenco: so a cabeca dele se volta para o grupo, dentro da folga do pescoco.
        if (naCena) {
            Entity d = BossDuble.ultimo();
            Vec3 g = BossCena.ancora("grupo", parcial);
            if (d instanceof LivingEntity dl && g != null) {
                Giro gd = GIROS.computeIfAbsent(d.m_19879_(), k -> inicio(dl));
                // Aims 1.4 blocks above the group anchor.
                float[] yp = yawPitch(dl.m_20299_(parcial), g.m_82520_(0, 1.4, 0));
                float desc = Mth.m_14177_(yp[0] - dl.f_20883_);
                // Keeps the head within ±70 degrees of the body. With the body at 0 and a target
                // at 100, the head aims at 70.
                if (Math.abs(desc) > LIMITE_CABECA) yp[0] = dl.f_20883_ + Mth.m_14036_(desc, -LIMITE_CABECA, LIMITE_CABECA);
                gd.cabeca = aproxima(gd.cabeca, yp[0], CABECA_S, dt);
                gd.visto = quadro;
                dl.m_5616_(gd.cabeca);
                dl.f_20886_ = gd.cabeca;
            }
        }

        // Esquece quem nao foi girado ha mais de 40 quadros.
        Iterator<Map.Entry<Integer, Giro>> it = GIROS.entrySet().iterator();
        while (it.hasNext()) if (quadro - it.next().getValue().visto > 40) it.remove();
    }

    private static Giro inicio(LivingEntity e) {
        Giro g = new Giro();
        g.cabeca = e.m_6080_(); g.pitch = e.m_146909_(); g.corpo = e.f_20883_;
        return g;
    }

    private static void girar(Minecraft mc, LivingEntity vivo, Vec3 foco, float dt, boolean naCena,
                              float parcial) {
        Giro g = GIROS.computeIfAbsent(vivo.m_19879_(), k -> inicio(vivo));
        // Depois de um tempo sem ser girado, recomeca da pose atual do ator.
        if (quadro - g.visto > 20) { Giro n = inicio(vivo); g.cabeca = n.cabeca; g.pitch = n.pitch; g.corpo = n.corpo; }
        g.visto = quadro;

        float[] yp = yawPitch(vivo.m_20299_(parcial), foco);
        // The pitch target is clamped to -40..35; negative pitch looks up.
        float alvoYaw = yp[0], alvoPitch = Mth.m_14036_(yp[1], -40f, 35f);
        boolean local = vivo == mc.f_91074_;

        if (naCena) {
            float descCorpo = Math.abs(Mth.m_14177_(alvoYaw - g.corpo));
            // Past 110 degrees the faster constant is used, so turning around does not lag behind
            // the head.
            g.corpo = aproxima(g.corpo, alvoYaw, descCorpo > 110f ? CORPO_COSTAS_S : CORPO_S, dt);
        } else {
            // Na luta o corpo fica como esta; so a cabeca gira.
            g.corpo = vivo.f_20883_;
        }
        // The head target is the body yaw plus an offset clamped to ±70, so the neck limit holds
        // while the body is still turning.
        float rel = Mth.m_14036_(Mth.m_14177_(alvoYaw - g.corpo), -LIMITE_CABECA, LIMITE_CABECA);
        g.cabeca = aproxima(g.cabeca, g.corpo + rel, CABECA_S, dt);
        // Pitch is not wrapped, because its target stays within -40..35.
        g.pitch += (alvoPitch - g.pitch) * (1f - (float) Math.exp(-dt / PITCH_S));

        if (local) {
            // A vista do jogador so e girada quando a camera pertence a cena.
            if (naCena && BossCena.cameraDaCena()) {
                // Setting the previous-tick values as well stops the view from interpolating back
                // toward the old angle.
                mc.f_91074_.m_146922_(g.cabeca); mc.f_91074_.f_19859_ = g.cabeca;
                mc.f_91074_.m_146926_(g.pitch); mc.f_91074_.f_19860_ = g.pitch;
            }
            mc.f_91074_.m_5616_(g.cabeca);
            mc.f_91074_.f_20886_ = g.cabeca;
        } else {
            vivo.m_5616_(g.cabeca);
            vivo.f_20886_ = g.cabeca;
            vivo.m_146926_(g.pitch); vivo.f_19860_ = g.pitch;
        }
    }

    /** Aproximacao exponencial de angulo com velocidade angular limitada a 540 graus por segundo. */
    private static float aproxima(float de, float para, float tau, float dt) {
        // The difference is wrapped to -180..180, so the turn always takes the short way. With tau
        // 0.12 and dt 0.016 the factor is about 0.125: a 90 degree gap gives an 11.2 degree step,
        // capped at 540 × 0.016 = 8.64.
        float d = Mth.m_14177_(para - de);
        float passo = d * (1f - (float) Math.exp(-dt / tau));
        float teto = 540f * dt;
        return de + Mth.m_14036_(passo, -teto, teto);
    }

    private static float[] yawPitch(Vec3 de, Vec3 para) {
        Vec3 d = para.m_82546_(de);
        double h = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        // 57.2957763671875 is 180/π as a float. The minus 90 matches Minecraft yaw, where 0 faces
        // +z: a target straight along +z gives atan2 = 90, so yaw 0.
        return new float[] {
                (float) (Mth.m_14136_(d.f_82481_, d.f_82479_) * 57.2957763671875) - 90f,
                (float) -(Mth.m_14136_(d.f_82480_, h) * 57.2957763671875) };
    }

    public static String auditEstado() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return "olhar -";
        Giro g = GIROS.get(mc.f_91074_.m_19879_());
        Entity b = BossCena.entidade(BossCena.ativa() ? BossCena.bossId() : BossFightClient.boss());
        // NaN when there is no boss entity; it prints as "NaN".
        float alvo = b == null ? Float.NaN : yawPitch(mc.f_91074_.m_20299_(1f), b.m_20299_(1f))[0];
        return String.format(Locale.ROOT, "olhar vista=%.0f/%.0f cabeca=%s corpo=%s chefe=%.0f",
                mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_(),
                g == null ? "-" : String.format(Locale.ROOT, "%.0f", g.cabeca),
                g == null ? "-" : String.format(Locale.ROOT, "%.0f", g.corpo), alvo);
    }

    /**
     * Angles are in degrees. visto is the value of quadro at the last update.
     */
    private static final class Giro {
        float cabeca, pitch, corpo; long visto;
    }

    /**
     * Active for scene times in [de, ate). fim marks the olhar the local player falls back to near
     * the scene's end.
     */
    private record Olhar(String quem, String alvo, String onde, double[] mais, float de, float ate,
            boolean cabecaSo, boolean fim) {
    }
}
