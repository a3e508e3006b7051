/*
 * Draws a client-side effect for scenes whose tipo is 3. Before u reaches 9, luz draws two arcing
 * chains, one from the author's chest and one from the duplo's chest to the target, and a shell of
 * plates that closes around it. From u = 9 on, it draws the burst. aoMarco adds sparks and a shake
 * only at the IMPACTO mark, and clipe names the clip for the same scenes. The static helpers share
 * only the color constants and the seed from GuardaTraco.semente, which is passed down to
 * GuardaTraco.h for per-plate and per-ray variation.
 */
package com.dragonminez.champions.almas.cliente.fx.assinatura.guarda;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinatura;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Guarda Dupla: correntes de energia em dois tons ligam autor e duplo ao alvo, uma casca geodesica se fecha em volta
 * dele e, no impacto, tudo se rompe num estouro com raios, coluna de luz, ondas no chao e placas que voam.
 */
final class DuplaGuarda implements AlmaAssinatura {

    private static final int OURO = 15185482, CLARO = 16771496, LARANJA = 14247951, ESCURO = 1774086,
            TOM = 6477507;
    private static final float GOLPE = 9.0F;

    @Override
    public String clipe(AlmaCenaInfo i) {
        // Only tipo 3 scenes get a clip name; any other tipo returns null.
        if (i.tipo() != 3) return null;
        String d = i.definicao() == null ? "" : i.definicao();
        // Keeps the text after the first ':'. With no ':', indexOf gives -1 and the whole string
        // is kept. For example, "x:raio" gives "almas.raio_dupla", and a null definicao gives
        // "almas._dupla".
        return "almas." + d.substring(d.indexOf(':') + 1) + "_dupla";
    }

    @Override
    public void aoMarco(AlmaAssinatura.Marco m, AlmaCenaInfo i, AlmaAssinaturaFx fx) {
        if (i.tipo() != 3 || m != AlmaAssinatura.Marco.IMPACTO) return;
        Vec3 a = i.alvo();
        // soEfeito scenes get 10 sparks instead of 40.
        if (a != null) fx.faiscas(a, i.soEfeito() ? 10 : 40, OURO, 0.55F); // brasas da fusao
        // The shake runs even when alvo is null, since only the sparks need a position.
        fx.tranco(fx.reduzido() ? 0.3F : 0.7F);
    }

    @Override
    public void luz(AlmaCenaInfo i, AlmaAssinaturaFx fx, float u, float pt) {
        if (i.tipo() != 3) return;
        Vec3 a = i.alvo();
        Entity autor = i.autor();
        // All three positions are needed, and missing any of them skips the whole frame.
        if (a == null || autor == null || i.ondeDuplo() == null) return;
        DsDesenho.Pincel l = fx.luz(), v = fx.veu();
        float dur = i.dur();
        float im = 9.0F; // instante do impacto
        // Both chest points sit at 0.62 of a body height. The duplo has no entity here, so its
        // height comes from GuardaTraco.altura with 1.9 passed in.
        Vec3 peitoA = autor.m_20318_(pt).m_82520_(0.0, autor.m_20206_() * 0.62, 0.0);
        Vec3 peitoD = i.ondeDuplo().m_82520_(0.0, GuardaTraco.altura(i.corpo(), 1.9) * 0.62, 0.0);
        int cor = TOM;
        int s = GuardaTraco.semente(i);

        if (u < im) { // ---------- RITUAL (ate o impacto) ----------
            corrente(l, v, peitoA, a, u, im, cor, s, 1.0F);   // autor -> alvo
            // lado -1 mirrors the bow, so this chain arcs to the opposite side of the author's.
            corrente(l, v, peitoD, a, u, im, OURO, s + 17, -1.0F); // duplo -> alvo (contraluz dourado)
            if (!i.soEfeito()) {
                // casca completa; no modo so efeito, apenas um anel que encolhe
                casca(l, v, a, peitoA, peitoD, u, im, cor, s);
            } else {
                // In soEfeito mode a single ring with radii 1.5 to 1.7 shrinks by t over the
                // window 2.7 to 9.
                float t = GuardaTraco.k(u, im * 0.3F, im);
                l.anel(a, l.camera().m_82546_(a), 1.5 - t, 1.7 - t, DsDesenho.argb(0.8F, OURO), DsDesenho.argb(0.0F, OURO), 28);
            }
        } else { // ---------- EXPLOSAO FUSA (impacto onward) ----------
            // Burst time restarts at the impact: ut = u - 9, so u = 12 gives ut = 3.
            estouro(l, v, a, peitoA, peitoD, (u - im) / Math.max(1.0F, dur - im), u - im, cor, s, i.soEfeito());
        }
    }

    /** Corrente de energia: arco vivo, 2 tons, do peito ate o alvo. cresce e some antes do impacto. */
    private static void corrente(DsDesenho.Pincel l, DsDesenho.Pincel v, Vec3 de, Vec3 a, float u, float im,
                                 int cor, int s, float lado) {
        // With im = 9 the chain grows over u 0.18 to 3.78 and fades over 4.95 to 7.2, so it is
        // gone before the impact at 9.
        float vai = GuardaTraco.solta(GuardaTraco.k(u, im * 0.02F, im * 0.42F)); // cresce
        float sai = 1.0F - GuardaTraco.k(u, im * 0.55F, im * 0.8F);       // desvanece antes da explosao
        if (vai <= 0 || sai <= 0) return;
        Vec3 d = a.m_82546_(de);
        // If chest and target coincide, the direction falls back to GuardaTraco.CIMA so eixos
        // still gets a usable vector.
        Vec3 n = d.m_82556_() < 1e-4 ? GuardaTraco.CIMA : d.m_82541_();
        Vec3[] e = GuardaTraco.eixos(n);
        int m = 18;
        Vec3[] pts = new Vec3[m + 1];
        float[] w = new float[m + 1];
        int[] cs = new int[m + 1], csv = new int[m + 1];
        for (int i = 0; i <= m; i++) {
            // q stops at vai, so the tip reaches only that fraction of the way. For example, vai =
            // 0.5 puts the last of the 19 points halfway.
            float q = (float) i / m * vai;
            // The sideways offset is zero at the chest and scales with sin(q·π). 0.9·lado picks
            // the side, and the small time-driven term makes the arc ripple.
            double on = Math.sin(q * Math.PI) * (0.9 * lado + Math.sin(q * 11.0 + u * 0.9) * 0.12);
            pts[i] = de.m_82549_(d.m_82490_(q)).m_82549_(e[0].m_82490_(on)).m_82549_(e[1].m_82490_(Math.sin(q * Math.PI) * 0.5));
            float p = (float) i / m;
            // Width and opacity rise along the chain, from 0.04 at the chest to 0.19 at the tip.
            w[i] = 0.04F + 0.15F * p;
            cs[i] = DsDesenho.argb(sai * (0.2F + 0.55F * p), DsDesenho.mix(cor, CLARO, p * 0.35F));
            csv[i] = DsDesenho.argb(sai * (0.25F + 0.5F * p), cor);
        }
        // The veil ribbon is drawn first, then the light ribbon over the same points and widths.
        v.fita(pts, w, csv, true);
        l.fita(pts, w, cs, true);
        l.brilho(pts[m], 0.3, DsDesenho.argb(0.55F * sai, cor));
    }

    /** Casca geodesica: placas saem dos dois peitos, fecham em volta do alvo, apertam e tremem. */
    private static void casca(DsDesenho.Pincel l, DsDesenho.Pincel v, Vec3 a, Vec3 pa, Vec3 pd,
                              float u, float im, int cor, int s) {
        float abre = im * 0.22F;
        // With im = 9, plates appear only after u = 1.98.
        if (u < abre) return;
        Vec3 olho = l.camera();
        float fecha = GuardaTraco.solta(GuardaTraco.k(u, abre, im * 0.72F));
        float aperto = GuardaTraco.aperta(GuardaTraco.k(u, im * 0.72F, im));
        // Closing shrinks the radius by 0.65 and squeezing by 0.55. With both factors at 1 the
        // radius is 2.2 - 0.65 - 0.55 = 1.0.
        double raio = 2.2 - 0.65 * fecha - 0.55 * aperto;
        Vec3 ladoA = pa.m_82546_(a);
        Vec3 ladoD = pd.m_82546_(a);
        ladoA = ladoA.m_82556_() < 1e-4 ? GuardaTraco.CIMA : ladoA.m_82541_();
        ladoD = ladoD.m_82556_() < 1e-4 ? GuardaTraco.CIMA : ladoD.m_82541_();
        Vec3 corte = ladoA.m_82546_(ladoD);
        // corte separates the author's side from the duplo's side. When both directions nearly
        // match, a cross product with CIMA gives a split instead.
        corte = corte.m_82556_() < 1e-3 ? ladoA.m_82537_(GuardaTraco.CIMA) : corte.m_82541_();
        double treme = aperto * 0.05;

        for (int i = 0; i < GuardaGeodesia.CENTROS.length; i++) {
            double[] dir = GuardaGeodesia.CENTROS[i];
            Vec3 ds = new Vec3(dir[0], dir[1], dir[2]);
            // A face whose direction leans toward the author's side flies in from the author's
            // chest, and any other face flies from the duplo's chest.
            boolean deA = ds.m_82526_(corte) >= 0;
            // Each face starts after its own seeded delay and then travels for 0.28·im = 2.52.
            float atraso = (float) GuardaTraco.h(s, i) * im * 0.3F;
            float vai = GuardaTraco.k(u, abre + atraso, abre + atraso + im * 0.28F);
            if (vai <= 0) continue;
            Vec3 fim = a.m_82549_(ds.m_82490_(raio)).m_82520_(Math.sin(u * 7.0 + i) * treme, Math.cos(u * 6.0 + i) * treme,
                    Math.sin(u * 5.0 + i * 2) * treme);
            // The plate slides from its chest toward its final spot on the shell as vai advances.
            Vec3 ali = (deA ? pa : pd).m_165921_(fim, GuardaTraco.solta(vai));
            int base = deA ? cor : OURO;
            double fr = ds.m_82526_(olho.m_82546_(fim).m_82541_());
            // Faces turned away from the camera keep 0.3 of their brightness instead of vanishing.
            float frente = (float) (0.3 + 0.7 * Math.max(0.0, fr));
            int q = DsDesenho.mix(base, CLARO, aperto * 0.75F);
            int aresta = DsDesenho.argb(frente * (0.55F + 0.45F * vai), q);
            int dentro = DsDesenho.argb(frente * 0.2F, base);
            int miolo = DsDesenho.argb(frente * (0.16F + 0.34F * aperto),
                    deA ? DsDesenho.mix(cor, ESCURO, 0.5F) : LARANJA);
            GuardaTraco.placa(v, l, ali, GuardaGeodesia.CANTOS[i], raio, dir, 0.4 + 0.6 * vai, miolo, aresta, dentro);
        }
    }

    /** EXPLOSAO: raios em leque, nucleo escuro com anel, coluna de luz, ondas no chao e placas que voam. */
    private static void estouro(DsDesenho.Pincel l, DsDesenho.Pincel v, Vec3 a, Vec3 pa, Vec3 pd,
                                float t, float ut, int cor, int s, boolean barato) {
        Vec3 olho = l.camera();
        // The fan, dark core and ring last for the first 4 units of ut and fade as sol nears 1.
        float sol = GuardaTraco.k(ut, 0, 4); // leque de fogo ate ut = 4
        if (sol < 1.0F) {
            Vec3 n = olho.m_82546_(a).m_82541_();
            Vec3[] e = GuardaTraco.eixos(n);
            // Ray length grows from 1.1 to 3.8 in the plane facing the camera.
            double r = 1.1 + 2.7 * GuardaTraco.solta(sol);
            float al = 1.0F - sol;
            // The barato mode draws 8 rays instead of 18.
            int raios = barato ? 8 : 18;
            for (int i = 0; i < raios; i++) {
                double ang = 6.283185307179586 * i / raios + GuardaTraco.h(s, i) * 0.12;
                double larg = Math.PI / raios * (0.35 + 0.5 * GuardaTraco.h(s, i + 400)), rr = r * (0.7 + 0.3 * GuardaTraco.h(s, i + 420));
                Vec3 p0 = GuardaTraco.ponto(a, e, rr, ang - larg), p1 = GuardaTraco.ponto(a, e, rr, ang + larg);
                v.tri(a, p0, p1, DsDesenho.argb(0.85F * al, OURO), DsDesenho.argb(0.5F * al, LARANJA), DsDesenho.argb(0.5F * al, LARANJA));
                // Only the center corner of the light triangle is opaque, so each ray fades toward
                // its tip.
                l.tri(a, p0, p1, DsDesenho.argb(0.7F * al, CLARO), DsDesenho.argb(0.0F, OURO), DsDesenho.argb(0.0F, OURO));
            }
            // The core and ring shrink to 0.7 of their size as sol reaches 1.
            v.disco(a, n, 0.85 * (1.0F - sol * 0.3F), DsDesenho.argb(0.95F * al, ESCURO), DsDesenho.argb(0.4F * al, ESCURO), 18);
            l.anel(a, n, 0.8 * (1.0F - sol * 0.3F), 1.05 * (1.0F - sol * 0.3F), DsDesenho.argb(al, CLARO), DsDesenho.argb(0.0F, OURO), 28);
        }
        float col = GuardaTraco.k(ut, 0, 10); // coluna sobe e dissipa
        if (col < 1.0F) {
            double chao = GuardaChao.y(a, 3);
            // With no ground found within 3 blocks, the column starts 1 below the target.
            Vec3 base = new Vec3(a.f_82479_, Double.isNaN(chao) ? a.f_82480_ - 1 : chao, a.f_82481_);
            // Width falls quadratically from 1.75 to 0.05 while height rises from 2 to 10 over ut
            // 0 to 10.
            double larg = 1.7 * (1 - col) * (1 - col) + 0.05, alto = 2.0 + 8.0 * GuardaTraco.solta(col);
            v.feixe(base, alto, larg * 1.3, DsDesenho.argb(0.8F * (1 - col), LARANJA));
            l.feixe(base, alto, larg, DsDesenho.argb(0.5F * (1 - col), OURO));
            l.feixe(base, alto, larg * 0.35, DsDesenho.argb(0.7F * (1 - col), CLARO));
            for (int i = 0; i < (barato ? 1 : 2); i++) {
                // The second ground wave starts 1.6 later, over 1.6 to 10.6. Each wave is skipped
                // outside its own window and grows from 0.6 to 5.8.
                float tt = GuardaTraco.k(ut, i * 1.6F, 9 + i * 1.6F);
                if (tt <= 0 || tt >= 1) continue;
                double rr = 0.6 + 5.2 * GuardaTraco.solta(tt);
                // The slightly different lifts keep the two rings out of the same plane.
                if (!barato) v.anel(base.m_82520_(0.0, 0.07, 0.0), GuardaTraco.CIMA, rr * 0.93, rr, DsDesenho.argb(0.7F * (1 - tt), LARANJA), DsDesenho.argb(0.0F, LARANJA), 56);
                l.anel(base.m_82520_(0.0, 0.08, 0.0), GuardaTraco.CIMA, rr * 0.93, rr, DsDesenho.argb(0.7F * (1 - tt), OURO), DsDesenho.argb(0.0F, OURO), barato ? 24 : 56);
            }
        }
        // The barato mode stops here, so no plates fly.
        if (barato) return; // modo barato so faz a explosao minima
        float voa = GuardaTraco.k(ut, 0, 9); // placas da casca voam
        if (voa < 1.0F) for (int i = 0; i < GuardaGeodesia.CENTROS.length; i++) {
            double[] dir = GuardaGeodesia.CENTROS[i];
            Vec3 ds = new Vec3(dir[0], dir[1], dir[2]);
            // Each plate moves out from radius 1 to a seeded 4 to 7.
            double r = 1.0 + (3.0 + 3.0 * GuardaTraco.h(s, i + 500)) * GuardaTraco.solta(voa);
            // The drop grows as voa², reaching 0.6 below at the end.
            Vec3 ali = a.m_82549_(ds.m_82490_(r)).m_82520_(0.0, -0.6 * voa * voa, 0.0); // afasta e cai pela gravidade
            float al = 1 - voa;
            GuardaTraco.placa(v, l, ali, GuardaGeodesia.CANTOS[i], 1.0, dir, 0.9 * (1 - voa * 0.8F),
                    DsDesenho.argb(0.3F * al, LARANJA), DsDesenho.argb(al, CLARO), DsDesenho.argb(0.3F * al, OURO));
        }
    }
}
