/*
 * Turns incoming cues into short-lived timed state and reads that state back each frame. aoCue
 * stamps start and end times on the clock from agora(). aroExtra, brilhos, active and paint
 * compare the current time against those stamps, build fade curves from them, and drop expired
 * entries when they are read. All state is static and shared through PINTOR; limpar puts it back
 * to idle.
 */
package com.dragonminez.champions.treinamentomental.cliente.ambiente;

import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.systems.taiyoken.TaiyokenBlindState;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Camada de "deixa" do ambiente: cada cue vira estado temporário aqui dentro, limitado por tempo,
 * pintado na tela ou emitido como brilho no mundo.
 */
public final class TmDeixas implements FightScreen.Painter {
    private TmDeixas() {
    }

    public static final TmDeixas PINTOR = new TmDeixas();

    /**
     * -9 is the idle value, also set by limpar. At t=0, for example, brancoAte+0.7 = -8.3 and
     * t-zonaEm = 9, so every window check in active() and paint() is false.
     */
    private static double brancoDe = -9, brancoAte = -9, doceAte = -9, zonaEm = -9;
    /** entidade → {fim, intensidade, modo (>0 pulso acelerando, 0 esmaece)}; regenera separado. */
    private static final Map<Integer, double[]> ARO = new HashMap<>();
    /**
     * Maps an entity id to the time its regeneration particles stop.
     */
    private static final Map<Integer, Double> REGENERA = new HashMap<>();
    /**
     * Each entry is {x, y, z, start time, r, g, b}. The list is capped at the six newest, with the
     * oldest at index 0.
     */
    private static final java.util.List<double[]> DESTAQUES = new java.util.ArrayList<>();

    public static void limpar() {
        brancoDe = brancoAte = doceAte = zonaEm = -9;
        ARO.clear();
        REGENERA.clear();
        DESTAQUES.clear();
    }

    /**
     * Every deadline in this class is stamped and compared on this clock, sampled with the current
     * partial tick.
     */
    private static double agora() {
        return TmReacoes.agora(Minecraft.m_91087_().m_91296_());
    }

    public static void aoCue(TreinoMentalCliente.CueMental c) {
        double t = agora();
        // duracao is in ticks, converted at 20 per second and floored at 0.05 s: 30 ticks gives
        // 1.5 s, and 0 ticks gives 0.05 s.
        double dur = Math.max(0.05, c.duracao() / 20.0);
        switch (c.tipo()) {
            case "cegueira" -> {
                // olhando:false = sem clarão branco
                if (c.extra() != null && c.extra().contains("\"olhando\":false")) break;
                brancoDe = t;
                brancoAte = t + dur;
            }
            case "doce" -> doceAte = t + dur;
            case "foco_zona" -> {
                // Only id "entrou" restarts the vignette; any other id is ignored, and the
                // vignette fades out on its own 1.2 s after zonaEm.
                if ("entrou".equals(c.id())) zonaEm = t;
            }
            case "contagem" -> {
                // A negative entity means there is no body to mark, but the pulse one block above
                // the origin is still emitted.
                if (c.entidade() >= 0) {
                    // A mode of 1.0 selects the accelerating pulse in aroExtra.
                    ARO.put(c.entidade(), new double[]{t + dur, 0.9, 1.0});
                }
                TmReacoes.pulso(c.origem().m_82520_(0, 1, 0), 0.6F);
            }
            case "memoria_adapta" -> {
                // marca o corpo por 0.8s
                if (c.entidade() >= 0) {
                    // A mode of 0 selects a linear fade across these 0.8 s.
                    ARO.put(c.entidade(), new double[]{t + 0.8, 0.8, 0.0});
                }
                TmReacoes.pulso(c.origem().m_82520_(0, 1, 0), 0.7F);
            }
            case "regenerando" -> {
                // "fim" removes the entry whatever the entity value. Any other id lasts at least 1
                // s even when dur is shorter.
                if ("fim".equals(c.id())) {
                    REGENERA.remove(c.entidade());
                } else if (c.entidade() >= 0) {
                    REGENERA.put(c.entidade(), t + Math.max(1.0, dur));
                }
            }
            case "objetivo" -> {
                // destaque de objetivo: brilho + ondulação no mundo
                float[] k = TmJson.rgb(c.cor() != 0 ? c.cor() : 0xFFE8A0);
                DESTAQUES.add(new double[]{c.origem().f_82479_, c.origem().f_82480_,
                        c.origem().f_82481_, t, k[0], k[1], k[2]});
                while (DESTAQUES.size() > 6) DESTAQUES.remove(0);
                TmReacoes.onda(c.origem().f_82479_, c.origem().f_82481_, 0.6F);
            }
            default -> {
            }
        }
    }

    /** Intensidade extra do aro da entidade; 0 sem aro ou com o aro vencido. */
    public static float aroExtra(Entity e) {
        double[] a = e == null ? null : ARO.get(e.m_19879_());
        if (a == null) return 0;
        double t = agora();
        // Expired rings are removed only when read here, so an entity that is never queried keeps
        // its entry until limpar.
        if (t > a[0]) {
            ARO.remove(e.m_19879_());
            return 0;
        }
        // Let r = a[0]-t be the time left. In pulse mode the phase adds 3*max(0,3-r)^2: at r>=3 it
        // is a plain 10 rad/s sine, and at r=1 the term has reached 12 and is growing, so the
        // beats speed up toward the end. In fade mode, r=0.4 gives 0.5, which an intensity of 0.8
        // turns into 0.4.
        double v = a[2] > 0 // contagem: pulso que acelera até o fim
                ? 0.5 + 0.5 * Math.sin(10 * t + 3 * Math.pow(Math.max(0, 3 - (a[0] - t)), 2))
                : Math.max(0, (a[0] - t) / 0.8);
        return (float) (a[1] * v);
    }

    /**
     * Brilhos de mundo do momento: destaques de objetivo que se apagam e partículas de
     * regeneração em volta das entidades.
     */
    public static void brilhos(java.util.List<TmFx.Brilho> saida) {
        double t = agora();
        ClientLevel lv = Minecraft.m_91087_().f_91073_;
        // Highlights live 1.4 s after their start time.
        DESTAQUES.removeIf(d -> t - d[3] > 1.4);
        for (double[] d : DESTAQUES) {
            double u = t - d[3];
            double k = Math.max(0, 1 - u / 1.4);
            float[] cor = {(float) d[4], (float) d[5], (float) d[6]};
            double[] p = {d[0], d[1] + 0.8, d[2]};
            // The halo grows 2.5 units per second from 1.2 while k fades to 0 at 1.4 s. For
            // example, u=0.7 gives size 2.95 and alpha 1.1*0.5 = 0.55.
            saida.add(new TmFx.Brilho(p, 1.2 + u * 2.5, 1.2 + u * 2.5, cor, 1.1 * k, 4, false));
            // + um núcleo branco que se apaga
            saida.add(new TmFx.Brilho(p, 0.6, 0.6, new float[]{1, 1, 1}, 1.5 * k, 3, false));
        }
        // Highlights carry their own coordinates and are emitted even with no level. Regeneration
        // needs the level to find entities by id.
        if (lv == null) return;
        REGENERA.entrySet().removeIf(en -> t > en.getValue());
        for (Map.Entry<Integer, Double> en : REGENERA.entrySet()) {
            Entity e = lv.m_6815_(en.getKey());
            // An id with no loaded entity is skipped for this frame but kept until its deadline.
            if (e == null) continue;
            Vec3 p = e.m_20182_();
            double alto = e.m_20206_();
            // Sixteen particles per entity, each seeded by its index, so a particle keeps the same
            // lifetime, phase, angle and radius from frame to frame. u climbs 0→1 over each life
            // to 1.1×alto. The alpha sin(πu) is zero at both ends, and the ring turns 0.6 rad/s.
            for (int i = 0; i < 16; i++) {
                double vida = 1.2 + TmCurvas.semente(631, i) * 0.8;
                double fase = TmCurvas.semente(632, i) * vida;
                double u = ((t + fase) % vida) / vida;
                double a = TmCurvas.semente(633, i) * 6.2832 + t * 0.6;
                double r = e.m_20205_() * (0.4 + 0.5 * TmCurvas.semente(634, i));
                saida.add(new TmFx.Brilho(new double[]{
                        p.f_82479_ + Math.cos(a) * r, p.f_82480_ + u * alto * 1.1,
                        p.f_82481_ + Math.sin(a) * r}, 0.09, 0.09,
                        new float[]{1f, 0.55f, 0.82f},
                        0.9 * Math.sin(Math.PI * u), i % 3 == 0 ? 4 : 0, false));
            }
        }
    }

    @Override
    public boolean active(float now) {
        double t = agora();
        // The windows match paint(): the white fades for 0.7 s after brancoAte, the warm border
        // for 0.4 s after doceAte, and the zone vignette lasts 1.2 s from zonaEm.
        return t < brancoAte + 0.7 || t < doceAte + 0.4 || t - zonaEm < 1.2;
    }

    @Override
    public void paint(GuiGraphics g, float now, int w, int h) {
        double t = agora();
        if (t - zonaEm < 1.2) {
            // Strength starts at 0.35 and drops linearly to 0 over 1.2 s.
            FightScreen.vignette(g, w, h, (float) (0.35 * Math.max(0, 1 - (t - zonaEm) / 1.2)));
        }
        if (t < doceAte + 0.4) { // borda quente semitransparente
            // pulsa enquanto dura e sai com rampa de 0.4s
            double k = (t <= doceAte ? 1.0
                    : Math.max(0, 1 - (t - doceAte) / 0.4))
                    * (0.55 + 0.25 * Math.sin(t * 6.0));
            int c = ChampionsMenuTheme.alpha(0xFF7AD9, (float) (0.28 * Math.max(0, k)));
            // The border is h/9 thick, at least 6 px (h=480 gives 53). The side strips cover only
            // the span between the top and bottom strips, so no corner is filled twice and doubled
            // in alpha.
            int b = Math.max(6, h / 9);
            g.m_280509_(0, 0, w, b, c);
            g.m_280509_(0, h - b, w, h, c);
            g.m_280509_(0, b, b, h - b, c);
            g.m_280509_(w - b, b, w, h - b, c);
        }
        if (t < brancoAte + 0.7 && !TaiyokenBlindState.isActive()) {
            // rampa de ~0.08s entrando; satura e recua em 0.7s.
            // Com o Taiyoken ativo o branco não é pintado.
            double k = t < brancoDe + 0.08 ? (t - brancoDe) / 0.08
                    : t <= brancoAte ? 1.0
                            : Math.max(0, 1 - (t - brancoAte) / 0.7);
            g.m_280509_(0, 0, w, h, ChampionsMenuTheme.alpha(0xFFFFFF,
                    (float) Math.max(0, Math.min(1, k)) * 0.97f));
        }
    }
}
