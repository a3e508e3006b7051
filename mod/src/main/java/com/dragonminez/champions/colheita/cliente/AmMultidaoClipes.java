package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmCorrentesPose;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Escolhe e toca um clipe por corpo da multidão numa camada própria do {@code FightAnimator}.
 *
 * <p>Ordem de prioridade: clipe do {@code AmPuxao} → reação → correntes de pose → o braço
 * estendido → olhar para o ar → voo → o clipe do membro.
 */
final class AmMultidaoClipes {

    private AmMultidaoClipes() {}

    /** Dono das camadas tocadas por esta classe. */
    static final Object DONO = new Object();
    /**
     * Layer index shared by every crowd body. donoDoCorpo checks pose ownership against it.
     */
    static final int CAMADA = 45;

    /** Clipes em laço: o tempo entra como fase num ciclo de 4 s. */
    static final Set<String> LACOS = Set.of(
            "ev.empurra", "tm.olha_lua",
            "invasao.pressagio_a", "invasao.pressagio_b", "invasao.pressagio_c",
            "base.idle", "voo.p.planar", "base.fly_idle",
            "voo.p.flecha", "voo.p.delta", "voo.p.asas", "voo.p.super_flecha",
            "voo.p.torpedo", "voo.p.aviao", "tm.guarda");
    /** id → clipe que está tocando. */
    private static final Map<Integer, String> TOCANDO = new HashMap<>();
    /** id → {tique em que começou, tempo do clipe nesse tique}. */
    private static final Map<Integer, double[]> INICIO = new HashMap<>();
    private static boolean ligada;

    private static final AmCorrentesPose.Clipe POSE = new AmCorrentesPose.Clipe();

    /** É esta a camada que movimenta o corpo de {@code e} agora? */
    static boolean donoDoCorpo(Entity e) {
        // The cheap map checks come first. A body counts only if it is in TOCANDO, alive, and
        // still has this owner's layer.
        if (e == null || TOCANDO.isEmpty() || !TOCANDO.containsKey(e.m_19879_()) || !e.m_6084_()) return false;
        return FightAnimator.has(e.m_19879_(), DONO) && FightAnimator.ownsPoseFrom(e, CAMADA);
    }

    // =============================================================== a noite

    /** Liga com peso 0.35 e desliga abaixo de 0.25 (histerese). */
    static void tique(Minecraft c) {
        if ((AmMultidao.auditDesligar & 2) != 0) { soltarTudo(); return; }
        double peso = AmMultidao.peso;
        // Hysteresis: at peso 0.3 a running crowd keeps going and a stopped one stays stopped.
        if (ligada ? peso < 0.25 : peso < 0.35) { soltarTudo(); return; }
        ligada = true;

        Set<Integer> vivos = new HashSet<>();
        for (AmMultidao.Corpo b : AmMultidao.LISTA) {
            // Bodies without m or p are left out of vivos, so any clip they had is released below.
            if (b.m == null || b.p == null) continue;
            vivos.add(b.id);
            aplicar(b);
        }
        // solta quem não está mais na lista
        for (int id : Set.copyOf(TOCANDO.keySet())) {
            if (!vivos.contains(id)) soltar(id);
        }
    }

    static void aplicar(AmMultidao.Corpo b) {
        AmFormacao.Quadro Q = AmMultidao.Q;
        AmFormacao.Membro m = b.m;
        // The per-member phase keeps the crowd from moving in lockstep.
        double tempo = Q.tau + m.fase;
        boolean voando = Q.emVoo || b.fl > 0.05;

        String clipe;
        double t;
        int mix;
        Object[] dom = AmPuxao.clipe(b);
        if (dom != null) {
            clipe = (String) dom[0]; t = (double) dom[1]; mix = (int) dom[2];
        } else if (b.reacao != null && AmFormacao.pesoReacao(b.reacaoT, b.reacaoDur) > 0.30) {
            // An unknown reaction falls back to "espanto". Index 1 is the flying variant, 0 the
            // ground one.
            String[] tri = AmFormacao.REACAO.getOrDefault(b.reacao, AmFormacao.REACAO.get("espanto"));
            clipe = tri[voando ? 1 : 0]; t = b.reacaoT; mix = 5;
        } else if (AmMultidao.poseTipo != 0
                && AmCorrentesPose.clipe(AmMultidao.poseTipo, AmMultidao.poseIdade, m.fase,
                        m.atraso, m.k, voando, POSE)) {
            clipe = POSE.clipe; t = POSE.tl; mix = POSE.mistura;
        } else if (Q.braco > 0.5 && !Q.emVoo) {
            clipe = "ev.empurra"; t = tempo; mix = 8;
        } else if (b.fl > 0.5) {
            // Not a loop: the time sways between 0.8 and 1.6 s and gets re-sought whenever it
            // drifts past 0.25 s.
            clipe = "ev.olha_ar"; t = 1.2 + 0.4 * Math.sin(tempo * 0.3); mix = 10;
        } else if (Q.emVoo && Q.voo > 0.5) {
            clipe = AmFormacao.clipeVoo(m, Q.vel, null); t = tempo; mix = 8;
        } else {
            clipe = m.clipe; t = tempo; mix = 8;
        }

        boolean laco = LACOS.contains(clipe);
        int id = b.id;
        String agora = TOCANDO.get(id);
        float gt = FightClock.tick();
        // mesmo clipe fora de laço: reposiciona só se o tempo desviou mais de 0.25 s
        double[] inicioAtual = INICIO.get(id);
        boolean seek = clipe.equals(agora) && !laco && inicioAtual != null
                && Math.abs(inicioAtual[1] + (gt - inicioAtual[0]) / 20.0 - t) > 0.25;
        // Another owner took the layer, so the clip is replayed even if unchanged.
        boolean tomou = agora != null && !FightAnimator.has(id, DONO);   // a camada foi perdida
        if (!clipe.equals(agora) || seek || tomou) {
            // No blend on the first play, since there is nothing to blend from.
            FightAnimator.Clip cl = FightAnimator.clip(clipe, laco, agora == null ? 0 : mix);
            // Loops are folded into the 4 s cycle: -1 gives 3.0, 9.5 gives 1.5.
            double tl = laco ? ((t % 4.0) + 4.0) % 4.0 : Math.max(0.0, t);
            if (tl * 20.0 > 0.5) cl = cl.at((float) (tl * 20.0));
            FightAnimator.play(id, DONO, CAMADA, gt, cl);
            TOCANDO.put(id, clipe);
            INICIO.put(id, new double[]{gt, laco ? tl : t});
        }
    }

    static void soltar(int id) {
        FightAnimator.stop(id, DONO, FightClock.tick());
        TOCANDO.remove(id);
        INICIO.remove(id);
    }

    static void soltarTudo() {
        // Already released: repeated calls while off do nothing.
        if (!ligada && TOCANDO.isEmpty()) return;
        for (int id : Set.copyOf(TOCANDO.keySet())) soltar(id);
        FightAnimator.release(DONO);
        ligada = false;
    }
}
