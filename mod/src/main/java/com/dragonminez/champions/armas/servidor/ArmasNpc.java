/*
 * Stores an NPC's weapon styles as a comma-separated string in the entity's persistent data. It
 * turns that string into at most two style indices for the fight world, and drives each NPC slot
 * with a brain seeded from the entity id. pensar picks a target through alvo, faces it, and times
 * guards against the predicted hit. It also starts attacks and extra combo presses on timers kept
 * in Cerebro, and walks Mob entities toward the target with the vanilla navigator.
 */
package com.dragonminez.champions.armas.servidor;

import com.dragonminez.champions.armas.integracao.ArmasConfig;
import com.dragonminez.champions.armas.logica.ArmasLogica;
import com.dragonminez.champions.armas.logica.Estilo;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.logica.Mat;
import com.dragonminez.champions.armas.logica.Mundo;
import com.dragonminez.champions.armas.logica.Passo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** NPC brawl behavior. Styles are explicit; unknown styles are ignored. */
public final class ArmasNpc {
    /** entity NBT -> comma separated weapon style ids. */
    public static final String TAG = "dmz_armas_estilos";
    private ArmasNpc(){}

    public static void definir(LivingEntity e, String... estilos) {
        if(e == null) return;
        // Joining no styles, or only blank ones, gives an empty string, which clears the tag
        // instead of storing it. In both cases the entity is then passed to
        // ArmasServico.registrarNpc.
        String v = String.join(",", estilos).trim();
        if(v.isEmpty()) e.getPersistentData().m_128473_(TAG); else e.getPersistentData().m_128359_(TAG, v);
        ArmasServico.registrarNpc(e);
    }
    public static String estilosDe(LivingEntity e){ return e==null ? "" : e.getPersistentData().m_128461_(TAG); }

    /** Style indices from the entity tag (at most two), or null when none apply or NPC styles are off. */
    static int[] estilos(LivingEntity e, Mundo M) {
        if(e==null || !e.getPersistentData().m_128425_(TAG, 8)) return null;
        ArmasConfig cfg = ArmasConfig.servidor();
        if(!cfg.enabled || !cfg.npcStyles) return null;
        List<Integer> l = new ArrayList<>();
        // Each piece is trimmed and lowercased before lookup. Unknown ids, repeats and styles
        // turned off in config are dropped, and the order of first appearance is kept. For
        // example, "Foo, bar,foo,baz" gives the indices of foo, bar and baz, which is cut to foo
        // and bar below.
        for(String s : e.getPersistentData().m_128461_(TAG).split(",")) {
            String id = s.trim().toLowerCase(Locale.ROOT);
            int i = M.estilosIds.indexOf(id);
            if(i>=0 && !l.contains(i) && cfg.estiloLigado(id, true)) l.add(i);
        }
        if(l.isEmpty()) return null;
        int[] r = new int[Math.min(2,l.size())];
        for(int i=0;i<r.length;i++) r[i]=l.get(i);
        return r;
    }

    // --- per NPC deterministic brain: 64-bit LCG ---
    /** Per-NPC brain state. */
    static final class Cerebro {
        long semente;
        double proximoAtaqueEm;
        double defesaEm = -1, seguraAte = -1;
        double vermelhoEm;
        int corrente;
        boolean defesaPedida;
        Cerebro(int id){
            // The seed mixes the entity id into a constant, so the same id always replays the same
            // choices. The first forced vermelho step waits until 6000 + (id % 7) * 700; id 10
            // gives 8100.
            semente = 0x9E3779B97F4A7C15L ^ id;
            vermelhoEm = 6000 + (id % 7) * 700;
        }
        double rnd() {
            // The multiply-add wraps on overflow. The top 53 bits divided by 2^53 give a value in
            // [0, 1).
            semente = semente * 6364136223846793005L + 1442695040888963407L;
            return (semente >>> 11 & ((1L<<53)-1)) / (double)(1L<<53);
        }
    }

    /** Runs one brain decision for an NPC: facing, defense, attacks and movement. */
    static void pensar(MundoNivel n, MundoNivel.Vaga v) {
        Mundo M = n.M; Lutador L = v.L; Lutador.Entrada I = L.ent;
        if(v.cerebro == null) v.cerebro = new Cerebro(v.e.m_19879_());
        Cerebro c = v.cerebro;
        // Attack and hold inputs are cleared on every call, so they stay set only on calls that
        // set them again.
        I.ataque = false; I.segura = false;
        Lutador alvo = alvo(n, v);
        if(alvo == null){ I.guardaSegura = false; return; }
        I.yaw = Mat.yawPara(L.x, L.z, alvo.x, alvo.z);

        Estilo S = ArmasLogica.estiloDe(M, L);
        // defense: decided once per incoming attack while idle, timed against the predicted hit.
        if((alvo.estado == 1 || alvo.estado == 11) && !c.defesaPedida && L.estado == 0) {
            // A negative t means no hit is predicted, so defesaPedida stays false and the check
            // repeats on the next call.
            double t = ArmasLogica.preverAcerto(M, alvo, L);
            if(t >= 0) {
                c.defesaPedida = true;
                // r < 0.35 guards 140 to 190 before the hit, r < 0.50 guards 40 to 90 before it,
                // and r < 0.70 holds guard until 250 after it; otherwise nothing happens. With t =
                // 1000, r = 0.2 and a second roll of 0.5, defesaEm is 835.
                double r = c.rnd();
                if(r < 0.35) c.defesaEm = t - (140 + c.rnd()*50);          // reflexo
                else if(r < 0.50) c.defesaEm = t - (40 + c.rnd()*50);      // adivinha
                else if(r < 0.70) { I.guardaSegura = true; c.seguraAte = t + 250; }
                // else: tava lento, toma o golpe
            }
        }
        if(alvo.estado != 1 && alvo.estado != 11) c.defesaPedida = false;
        // tGuarda takes the scheduled time, not M.agora, and the timer is cleared so the guard
        // press fires once.
        if(c.defesaEm >= 0 && M.agora >= c.defesaEm) { I.guarda = true; I.tGuarda = c.defesaEm; c.defesaEm = -1; }
        if(c.seguraAte >= 0 && M.agora > c.seguraAte) { I.guardaSegura = false; c.seguraAte = -1; }

        // attack
        Passo primeiro = S.combo.isEmpty() ? null : S.combo.get(0);
        // Attacks need dist <= folga + 0.6, while walking starts at dist > folga + 0.4, so the two
        // ranges overlap.
        double folga = primeiro != null ? ArmasLogica.folgaDe(L, primeiro) : 1.6;
        double dist = Mat.hypot(alvo.x - L.x, alvo.z - L.z);
        if(L.estado == 0 && !I.guardaSegura && c.defesaEm < 0 && dist <= folga + 0.6 && M.agora >= c.proximoAtaqueEm
                && alvo.estado != 12) {
            // the style's "vermelho" step, when present, is forced on its own timer.
            Passo verm = S.npc.get("vermelho");
            if(verm != null && M.agora >= c.vermelhoEm) {
                // A forced step resets corrente to zero, so it gets no extra presses, and the next
                // vermelho comes 8000 to 12000 later.
                L.forcarPasso = verm;
                L.avisoMs = 300; L.avisoVermelho = true;
                c.vermelhoEm = M.agora + 8000 + c.rnd()*4000;
                c.corrente = 0;
            } else {
                if(c.rnd() < 0.3) { L.avisoMs = 250; L.avisoVermelho = false; }
                c.corrente = (int)(c.rnd() * 3.0);    // 0..2 extra combo steps
            }
            I.ataque = true;
            // The 900 to 1800 cooldown starts right away only when no extra presses are queued;
            // otherwise it starts when the chain runs out.
            if(c.corrente == 0) c.proximoAtaqueEm = M.agora + 900 + c.rnd()*900;
        } else if(L.estado == 1 && c.corrente > 0 && L.passo != null && L.t >= L.passo.proximo) {
            I.ataque = true;
            if(--c.corrente == 0) c.proximoAtaqueEm = M.agora + 900 + c.rnd()*900;
        } else if(L.estado == 9 || L.estado == 8) {
            // While in state 8 or 9, the next attack is pushed to at least 500 from now.
            c.proximoAtaqueEm = Math.max(c.proximoAtaqueEm, M.agora + 500);
        }
        // movement: vanilla navigator toward the target when out of reach.
        if(v.e instanceof Mob mob) {
            if(dist > folga + 0.4 && L.estado == 0) {
                LivingEntity ae = n.entidade(alvo);
                if(ae != null && mob.m_21573_().m_26571_()) mob.m_21573_().m_5624_(ae, 1.0);
            }
        }
    }

    /** NPC target: vanilla target first, then nearest active non-NPC within 12 blocks. */
    static Lutador alvo(MundoNivel n, MundoNivel.Vaga v) {
        if(v.e instanceof Mob mob && mob.m_5448_() != null) {
            MundoNivel.Vaga a = n.porEntidade.get(mob.m_5448_().m_19879_());
            // A vanilla target that has a slot decides the result: if it cannot be targeted, null
            // is returned and no scan is done.
            if(a != null && !a.L.ausente) return n.M.ganchos.podeAlvejar(n.M, v.L, a.L) ? a.L : null;
        }
        // Only fighters strictly closer than 12 count, and on a tie the earlier slot is kept.
        Lutador melhor = null; double md = 12;
        for(MundoNivel.Vaga a : n.vagas) {
            if(a == null || a == v || !a.ativo || a.L.npc) continue;
            if(!n.M.ganchos.podeAlvejar(n.M, v.L, a.L)) continue;
            double d = Mat.hypot(a.L.x - v.L.x, a.L.z - v.L.z);
            if(d < md){ md=d; melhor=a.L; }
        }
        return melhor;
    }
}
