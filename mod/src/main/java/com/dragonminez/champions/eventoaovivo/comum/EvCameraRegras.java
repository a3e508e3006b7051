/*
 * Works out camera adjustments for a scripted event. Anticipation items come from the script's
 * setups and rift transitions, and each has a time curve; the newest active item shifts a pose's
 * target and position. The file also builds stage and "generica" keyframe tracks, the pull and
 * exit effect around a rift jump, damping factors for gameplay and QTE stretches, and an inertial
 * roll taken from the world's spin curve. Callers sample antecipa or puxao for a time and then
 * pass the result to the matching aplicar method. lista keeps its last result in a volatile field,
 * keyed on the script object.
 */
package com.dragonminez.champions.eventoaovivo.comum;

import com.dragonminez.champions.transformation.motor.TfBase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

public final class EvCameraRegras {

    private EvCameraRegras() {}

    /**
     * SEGURA is the span after an item's end during which curva holds full strength, and SOLTA is
     * the span over which it then fades out, both in the same units as t.
     */
    public static final double SEGURA = 0.25, SOLTA = 0.8;

    /**
     * Absolute caps on how far aplicarAntecipa may move the camera; EMPURRA_SEGUE applies when
     * segue is true.
     */
    public static final double EMPURRA_MAX = 4.0, EMPURRA_SEGUE = 1.5;

    /**
     * Length of the ease-in after an interactive window starts and of the ease-out after it ends,
     * in fatorJogo.
     */
    public static final double RAMPA = 0.6;

    // Última lista montada: [roteiro, itens]
    private static volatile Object[] cache;

    /**
     * One anticipation window [de, ate] with a look point, a target weight and a push fraction;
     * trava makes the curve stop at ate and adds a sideways and upward camera offset.
     */
    public record Item(String id, double de, double ate, double[] olhar, double peso,
                       double empurra, boolean trava) {}

    // Monta (e guarda para o mesmo roteiro) os itens de antecipação, ordenados pelo início.
    public static List<Item> lista(EvRoteiro R) {
        // The volatile field is read once, so both entries come from the same array. A hit needs
        // the identical script object (==), so the list reflects that script as it was on the
        // first call.
        Object[] c = cache;
        if (c != null && c[0] == R) {
            @SuppressWarnings("unchecked")
            List<Item> guardada = (List<Item>) c[1];
            return guardada;
        }
        List<Item> L = new ArrayList<>();

        if (R.setups != null) {
            for (EvRoteiro.Setup x : R.setups) {
                double[] ol = EvFormacao.vetor(x.olhar());
                // Inclusion tests the raw JSON, not the converted vector: a setup counts only with
                // tipo "antecipacao" and either a non-null olhar or a nonzero push.
                boolean temOlhar = x.olhar() != null && !x.olhar().isJsonNull();
                if ("antecipacao".equals(x.tipo()) && (temOlhar || x.empurra() != 0))
                    L.add(new Item(x.id(), x.de(), x.ate(), ol, x.peso(), x.empurra(), false));
            }
        }
        // Each transition whose rift is not a screen rift becomes a locked item that runs from the
        // rift opening to the transition time, looks at the rift position, and uses a fixed weight
        // of 0.5 and push of 0.14.
        for (EvRoteiro.Transicao x : R.transicoes) {
            EvRoteiro.Fenda f = x.fenda;
            if (f == null || f.tela()) continue;
            L.add(new Item(f.id(), f.abre(), x.t, f.pos(), 0.5, 0.14, true));
        }
        // Sorting by start lets antecipa keep the latest-starting active item in one pass.
        // List.sort is stable, so equal starts keep their insertion order.
        L.sort((a, b) -> Double.compare(a.de, b.de));
        // Script and list are published in a single assignment, so a reader never sees one script
        // paired with another script's list.
        cache = new Object[]{R, L};
        return L;
    }

    /**
     * Eases from 0 to 1 over [de, ate], holds 1 for SEGURA, then eases back down over SOLTA.
     * Example with de=2, ate=4: t=4.1 gives 1, t=4.65 gives 1-ease(0.5), and t=5.05 gives 0.
     */
    public static double curva(Item x, double t) {
        if (t < x.de || t >= x.ate + SEGURA + SOLTA) return 0;
        // Locked items end abruptly at ate, with no hold and no fade.
        if (x.trava && t >= x.ate) return 0;
        if (t < x.ate) {
            return TfBase.ease((t - x.de) / Math.max(1e-6, x.ate - x.de));
        }
        if (t < x.ate + SEGURA) return 1;
        return 1 - TfBase.ease((t - x.ate - SEGURA) / SOLTA);
    }

    /**
     * Combines every interactive window that ramps in over RAMPA from de and out over RAMPA after
     * ate. Overlaps take the maximum, and with no active window the result is 0.
     */
    public static double fatorJogo(EvRoteiro R, double t) {
        double k = 0;
        for (EvRoteiro.Inter x : R.interativos) {
            if (t < x.de || t >= x.ate + RAMPA) continue;
            k = Math.max(k, t < x.ate ? TfBase.ease((t - x.de) / RAMPA)
                    : 1 - TfBase.ease((t - x.ate) / RAMPA));
        }
        return k;
    }

    /**
     * peso and empurra arrive already scaled by the curve and the gameplay factor. w is the curve
     * strength times (1-j) and sizes the trava offset. cena marks a CENA or QTE beat.
     */
    public record Antecipa(String id, double[] olhar, double peso, double empurra, boolean trava, double w, boolean cena) {}

    public static final int VERSAO = 3;

    public static final double CALMA_TREMOR = 0.4, CALMA_ABERRACAO = 0.5, CALMA_OLHAR = 0.4;

    /**
     * Loose truthiness: null is false, objects and arrays are true, booleans count as themselves,
     * and numbers are true unless 0 or NaN. A string is true whenever it is non-empty, so the
     * string "false" counts as true.
     */
    static boolean verdade(JsonElement e) {
        if (e == null || e.isJsonNull()) return false;
        if (!e.isJsonPrimitive()) return true;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) {
            double d = p.getAsDouble();
            return d != 0 && !Double.isNaN(d); // 0 e NaN não são verdade
        }
        return !p.getAsString().isEmpty();
    }
    public static Antecipa antecipa(EvRoteiro R, EvMotor.Amostra S) {
        // Planos de praça, palco e percurso não antecipam.
        if (S.camera != null && (verdade(S.camera.extra.get("praca"))
                || "palco".equals(S.camera.plano)
                || "percurso".equals(S.camera.plano))) return null;
        // Plano do dragão também não antecipa.
        if (S.camera != null && "dragao".equals(S.camera.plano)) return null;
        double t = S.t;
        Item w = null;
        double wk = 0;
        // Um corte de plano feito depois do fim da antecipação encerra a queda dela.
        double corte = (S.camera != null && S.camera.antes == null) ? S.camera.de : -1e9;
        for (Item x : lista(R)) {
            double k = curva(x, t);
            // If the current shot began at or after the item's end minus 0.05, the item's hold and
            // fade are dropped. Example: for an item with ate=10 and a shot that began at 10.2,
            // t=10.5 gives 0, while a shot that began at 9 keeps the fade.
            if (k > 0 && t >= x.ate && corte >= x.ate - 0.05) k = 0;
            if (k <= 0) continue;
            // The list is sorted by start and ties pass on >=, so the last active item in list
            // order wins.
            if (w == null || x.de >= w.de) { w = x; wk = k; }
        }
        if (w == null) return null;
        // Gameplay cuts the weight by up to 60% and removes push and w entirely. Example: wk=0.5,
        // j=1, peso=0.5 gives peso 0.1, empurra 0 and w 0.
        double j = fatorJogo(R, t);
        boolean cena = S.beat != null && ("CENA".equals(S.beat.modo()) || "QTE".equals(S.beat.modo()));
        return new Antecipa(w.id, w.olhar, w.peso * wk * (1 - 0.6 * j),
                w.empurra * wk * (1 - j), w.trava, wk * (1 - j), cena);
    }

    public record PoseC(double[] pos, double[] alvo, double fov, double rolo) {}

    public static PoseC aplicarAntecipa(PoseC cp, Antecipa A, double[] olhar) {
        return aplicarAntecipa(cp, A, olhar, false);
    }

    /**
     * Works on copies of the arrays, so the caller's pose is left unchanged. The look shift runs
     * first, so the push and the side offset use the shifted target.
     */
    public static PoseC aplicarAntecipa(PoseC cp, Antecipa A, double[] olhar, boolean segue) {
        if (A == null) return cp;
        double[] pos = cp.pos().clone();
        double[] alvo = cp.alvo().clone();

        // o alvo se desloca rumo ao olhar, no máximo 60% do caminho
        if (olhar != null && A.peso > 0) {
            alvo = TfBase.mix(alvo, olhar, TfBase.clamp(A.peso, 0, 0.6));
        }

        // a câmera avança rumo ao alvo, limitada a uma distância absoluta
        if (A.empurra > 0) {
            double dist = TfBase.V.len(TfBase.V.sub(alvo, pos));
            // A zero or NaN distance is treated as 1 so that gol/dist stays finite.
            if (dist == 0 || Double.isNaN(dist)) dist = 1;
            double gol = segue ? EMPURRA_SEGUE : EMPURRA_MAX;
            // The fraction is capped at 0.3 and at gol/dist, so the move never exceeds gol units.
            // Example: dist 20, empurra 0.3, no segue gives min(0.3, 0.2) = 0.2, a move of 4
            // units.
            pos = TfBase.mix(pos, alvo, Math.min(TfBase.clamp(A.empurra, 0, 0.3), gol / dist));
        }

        // item travado: a câmera desloca para o lado e para cima
        if (A.trava) {
            double[] d = TfBase.V.norm(TfBase.V.sub(alvo, pos));
            // Turning the view direction 90 degrees in the XZ plane gives a horizontal side
            // vector. It is taken after the push, from the new position.
            double[] lado = TfBase.V.norm(new double[]{-d[2], 0, d[0]});
            double w = A.w;
            pos = TfBase.V.add(pos, new double[]{lado[0] * 1.8 * w, 1.3 * w, lado[2] * 1.8 * w});
        }

        // FOV and roll pass through unchanged.
        return new PoseC(pos, alvo, cp.fov, cp.rolo);
    }

    // Antecipa rumo ao olhar do próprio item.
    public static PoseC aplicarAntecipa(PoseC cp, Antecipa A) {
        // Uses the item's own look point; a null A returns the pose unchanged before A.olhar is
        // read.
        return A == null ? cp : aplicarAntecipa(cp, A, A.olhar, false);
    }

    public static PoseC aplicarAntecipa(PoseC cp, Antecipa A, boolean segue) {
        return A == null ? cp : aplicarAntecipa(cp, A, A.olhar, segue);
    }

    // Intensidade dos efeitos (1,0 = inteira), reduzida durante trechos de jogo e QTE.
    public record Calma(double tremor, double aberracao, double rolo) {}

    /**
     * j is the gameplay factor, forced to 1 during a QTE beat. In a QTE this gives tremor 0.4,
     * aberration 0.5 and roll 0.
     */
    public static Calma calma(EvRoteiro R, EvMotor.Amostra S) {
        double j = Math.max(fatorJogo(R, S.t), S.beat != null && "QTE".equals(S.beat.modo()) ? 1 : 0);
        return new Calma(1 - 0.6 * j, 1 - CALMA_ABERRACAO * j, 1 - j);
    }

    // Campo numérico opcional: ausente ou nulo devolve o padrão.
    static double campo(JsonObject p, String k, double padrao) {
        // A null object, a missing key or a JSON null returns the default.
        return (p == null || !p.has(k) || p.get(k).isJsonNull()) ? padrao : p.get(k).getAsDouble();
    }

    // Campo ausente OU zerado mantém o padrão.
    static double campoOu(JsonObject p, String k, double padrao) {
        // NaN marks a missing value. An explicit 0 also falls back to the default, so a zero can
        // never be set through this field.
        double v = campo(p, k, Double.NaN);
        return (v == 0 || Double.isNaN(v)) ? padrao : v;
    }

    public static PoseC segueBola(EvRoteiro R, EvMotor.Amostra S, JsonObject p) {
        // A NaN push from the world state counts as 0.
        double e = Double.isNaN(S.mundo.genkiEmpurra) ? 0 : S.mundo.genkiEmpurra;
        double[] g = EvPalco.genkiBola(S.mundo.genkiLancada, e);
        double[] maos = EvPalco.genkiBola(1, e);
        // The head point sits 55 above and 60 back in z from the ball position returned for launch
        // value 1.
        double[] cab = new double[]{maos[0], maos[1] + 55, maos[2] - 60};
        double raio = Math.max(4, S.mundo.genkiRaio);
        // dist/alt/lado em unidades de raio da bola; mira mistura o centro da bola com a cabeça
        double[] d = TfBase.V.norm(TfBase.V.sub(cab, g));
        double[] lado = TfBase.V.norm(TfBase.V.cross(d, new double[]{0, 1, 0}));
        // Example with the defaults and radius 10: the camera sits 24 back from the ball, away
        // from the head, then 5 up and 12 to the side. It aims 55% of the way from the ball to the
        // head, with a FOV of 62.
        double dist = campo(p, "dist", 2.4), alt = campo(p, "alt", 0.5), ld = campo(p, "lado", 1.2);
        double mira = campo(p, "mira", 0.55);
        double[] pos = TfBase.V.add(TfBase.V.add(TfBase.V.sub(g, TfBase.V.mul(d, raio * dist)),
                new double[]{0, raio * alt, 0}), TfBase.V.mul(lado, raio * ld));
        // FOV em graus (chave "fov")
        return new PoseC(pos, TfBase.mix(g, cab, mira), campoOu(p, "fov", 62), 0);
    }

    /**
     * Keys are [u, vector] pairs and are read in order, so u should ascend. u at or before the
     * first key returns that key, and u past the last returns the last. Between two keys the value
     * is eased: keys 0→[0,0,0] and 1→[10,0,0] at u=0.5 give ease(0.5)·10 in x. There must be at
     * least one key.
     */
    static double[] chaves(JsonArray lista, double u) {
        if (u <= lista.get(0).getAsJsonArray().get(0).getAsDouble())
            return EvFormacao.vetor(lista.get(0).getAsJsonArray().get(1));
        for (int i = 1; i < lista.size(); i++) {
            JsonArray b = lista.get(i).getAsJsonArray();
            if (u <= b.get(0).getAsDouble()) {
                JsonArray a = lista.get(i - 1).getAsJsonArray();
                double a0 = a.get(0).getAsDouble(), b0 = b.get(0).getAsDouble();
                double k = TfBase.ease((u - a0) / Math.max(1e-6, b0 - a0));
                return TfBase.mix(EvFormacao.vetor(a.get(1)), EvFormacao.vetor(b.get(1)), k);
            }
        }
        return EvFormacao.vetor(lista.get(lista.size() - 1).getAsJsonArray().get(1));
    }

    // Trilha de câmera editável: chaves [[u,[x,y,z]],...] sobre [de,ate]. Ausente/inválida → null.
    public static PoseC palco(JsonObject p, double t) {
        if (p == null || !p.has("pos") || !p.has("alvo")
                || !p.get("pos").isJsonArray() || !p.get("alvo").isJsonArray()) return null;
        // Example: t=3, de=2, ate=6 gives u=0.25. With both bounds missing, the zero span is
        // guarded and u clamps to 0 or 1 by the sign of t. A FOV of 0 or a missing FOV becomes 50.
        double de = campo(p, "de", 0), ate = campo(p, "ate", 0);
        double u = TfBase.clamp((t - de) / Math.max(1e-6, ate - de), 0, 1);
        return new PoseC(chaves(p.getAsJsonArray("pos"), u), chaves(p.getAsJsonArray("alvo"), u),
                campoOu(p, "fov", 50), 0);
    }

    /**
     * h0 and h1 are [factor on radius, offset] pairs, fov is [start, end], and the fim fields
     * describe the closing key.
     */
    public record Generica(double raioMin, double inicio, double arco,
                           double r0, double r1, double[] h0, double[] h1,
                           double alvoAlto, double alvoBaixo, double[] fov,
                           double fimGiro, double fimR, double fimH, double fimFov) {
        public static final Generica PADRAO = new Generica(12, 0, 100, 1.8, 1.2,
                new double[]{0.9, 20}, new double[]{0.35, 8}, 4, 1.6, new double[]{70, 64},
                150, 0.9, 2.5, 60);

        public static Generica de(JsonElement prm) {
            if (prm == null || !prm.isJsonObject()) return PADRAO;
            JsonObject o = prm.getAsJsonObject();
            // Without a "fim" object f is null, and campo then returns every closing default.
            JsonObject f = o.has("fim") && o.get("fim").isJsonObject() ? o.getAsJsonObject("fim") : null;
            Generica P = PADRAO;
            // h0, h1 and fov are replaced whole when their key exists; every other field falls
            // back on its own.
            return new Generica(
                    campo(o, "raioMin", P.raioMin), campo(o, "inicio", P.inicio), campo(o, "arco", P.arco),
                    campo(o, "r0", P.r0), campo(o, "r1", P.r1),
                    o.has("h0") ? EvFormacao.vetor(o.get("h0")) : P.h0,
                    o.has("h1") ? EvFormacao.vetor(o.get("h1")) : P.h1,
                    campo(o, "alvoAlto", P.alvoAlto), campo(o, "alvoBaixo", P.alvoBaixo),
                    o.has("fov") ? EvFormacao.vetor(o.get("fov")) : P.fov,
                    campo(f, "giro", P.fimGiro), campo(f, "r", P.fimR), campo(f, "h", P.fimH), campo(f, "fov", P.fimFov));
        }
    }

    public record Chave(double[] pos, double[] alvo, double fov) {}

    // Trilha gerada do plano "generica": 5 chaves de órbita por ângulo ao redor do pouso
    // + uma chave final fixa.
    public static List<Chave> generica(double raio, double alturaPouso, double yaw, Generica G) {
        // Example with PADRAO and radius 10: Rr=12. The first key sits at radius 21.6 and height
        // 30.8, the fifth at 14.4 and 12.2, with the target 4 above the landing point. The closing
        // key is at angle offset 150, radius 10.8, height 2.5, aims 1.6 up and has FOV 60.
        double Rr = Math.max(G.raioMin, raio), h0 = alturaPouso;
        double sy = Math.sin(TfBase.rad(yaw)), cy = Math.cos(TfBase.rad(yaw));
        double a0 = Math.atan2(sy, -cy);
        List<Chave> out = new ArrayList<>();
        for (int i = 0; i <= 4; i++) {
            double f = i / 4.0, e = TfBase.ease(f);
            double th = a0 + TfBase.rad(G.inicio + G.arco * f);
            double r = TfBase.mix(G.r0 * Rr, G.r1 * Rr, e);
            double h = TfBase.mix(G.h0[0] * Rr + G.h0[1], G.h1[0] * Rr + G.h1[1], e);
            // Angles are in degrees from a0, with sin giving x and cos giving z. Radius and height
            // are eased, while FOV changes linearly with f.
            out.add(new Chave(new double[]{r * Math.sin(th), h0 + h, r * Math.cos(th)},
                    new double[]{0, h0 + G.alvoAlto, 0}, TfBase.mix(G.fov[0], G.fov[1], f)));
        }
        double th = a0 + TfBase.rad(G.fimGiro);
        out.add(new Chave(new double[]{G.fimR * Rr * Math.sin(th), h0 + G.fimH, G.fimR * Rr * Math.cos(th)},
                new double[]{0, h0 + G.alvoBaixo, 0}, G.fimFov));
        return out;
    }

    /** Catmull-Rom entre pontoAtual e pontoProx. */
    static double[] cr(double[] pontoAnt, double[] pontoAtual, double[] pontoProx, double[] pontoDepois, double s) {
        // A uniform Catmull-Rom segment: s=0 returns pontoAtual and s=1 returns pontoProx.
        double s2 = s*s, s3 = s2*s; double[] o = new double[pontoAtual.length];
        for (int j=0;j<pontoAtual.length;j++) {
            double v = pontoAtual[j];
            o[j] = 0.5*((2*v) + (-pontoAnt[j]+pontoProx[j])*s + (2*pontoAnt[j]-5*v+4*pontoProx[j]-pontoDepois[j])*s2 + (-pontoAnt[j]+3*v-3*pontoProx[j]+pontoDepois[j])*s3);
        }
        return o;
    }
    public static Chave amostrarGenerica(List<Chave> K, double u) {
        // u is smootherstepped and then scaled to n segments. i is capped at n-1, so u=1 lands on
        // the last key with s=1. Example with 6 keys: a smoothed value of 0.5 gives x=2.5, i=2 and
        // s=0.5, so keys 1 to 4 are used.
        int n = K.size() - 1; double x = TfBase.smootherstep(TfBase.clamp(u, 0, 1)) * n;
        int i = (int) Math.min(n - 1, Math.floor(x)); double s = x - i;
        // Neighbour indices are clamped, so the end segments repeat their endpoint as the outer
        // control point.
        Chave a = K.get(Math.max(0, Math.min(n, i - 1))), b = K.get(Math.max(0, Math.min(n, i))),
              c = K.get(Math.max(0, Math.min(n, i + 1))), d = K.get(Math.max(0, Math.min(n, i + 2)));
        return new Chave(cr(a.pos, b.pos, c.pos, d.pos, s), cr(a.alvo, b.alvo, c.alvo, d.alvo, s),
                TfBase.mix(b.fov, c.fov, s));
    }

    public static EvFormacao.CamD dragaoCam(JsonObject p, double[] H, double[] F, double t, double esc) {
        return EvFormacao.camDragao(p, H, F, t, esc);
    }

    public static EvFormacao.Trilha trilha(JsonObject p, double u) {
        return EvFormacao.trilha(p, u);
    }

    /** O plano com esse nome que começa em de; senão o primeiro plano com esse nome. */
    public static JsonObject plano(EvRoteiro R, String plano, double de) {
        for (EvRoteiro.Plano p : R.camera)
            if (plano.equals(p.plano) && Math.abs(p.de - de) < 1e-9) return p.cru;
        for (EvRoteiro.Plano p : R.camera)
            if (plano.equals(p.plano)) return p.cru;
        return null;
    }

    /** O primeiro plano ligado ao palco com esse nome. */
    public static JsonObject planoDoPalco(EvRoteiro R, String nome) {
        // Uses the order of R.camera; the first plane whose "palco" string equals nome is
        // returned.
        for (EvRoteiro.Plano p : R.camera)
            if (p.cru.has("palco") && nome.equals(p.cru.get("palco").getAsString())) return p.cru;
        return null;
    }

    public static final double PUXAO_FOV = 12.0, PUXAO_OLHAR = 0.55, PUXAO_EMPURRA = 0.5;
    /**
     * aplicarPuxao uses these two to cap the advance toward the rift and to stop short of it.
     */
    public static final double PUXAO_EMPURRA_MAX = 10.0, PUXAO_FOLGA = 4.0;
    public static final double PUXAO_SAIDA_OLHAR = 0.5, PUXAO_SAIDA_FOV = 5.0;

    // Puxão: a câmera mira e avança rumo à fenda, com FOV aberto; na saída mira o ponto de saída.
    public record PuxaoC(String fase, double[] fenda, double[] saida, double fov, double peso, double empurra, double v) {}

    public static PuxaoC puxao(EvRoteiro R, EvMotor.Amostra S, double lado) {
        EvFormacao.Salto x = EvFormacao.salto(R, S.t);
        // Screen jumps, the "f_olho" jump and times with no jump produce no pull.
        if (x == null || x.tela() || "f_olho".equals(x.id())) return null;
        String fase = EvFormacao.fasePuxao(x, S.t);
        double t = S.t;
        if ("resiste".equals(fase)) return null;
        if ("puxa".equals(fase) || "dentro".equals(fase)) {
            // The pull runs from x.puxa() to tEnd; the "dentro" phase fills the last den() before
            // x.t().
            double tEnd = x.t() - x.den();
            double pu = "puxa".equals(fase)
                    ? TfBase.clamp((t - x.puxa()) / Math.max(1e-6, tEnd - x.puxa()), 0, 1) : 1;
            double du = "dentro".equals(fase)
                    ? TfBase.clamp((t - tEnd) / Math.max(1e-6, x.den()), 0, 1) : 0;
            // A side of 0 or NaN becomes -1. The extra FOV rises as the pull progresses and eases
            // back down through the "dentro" phase.
            return new PuxaoC(fase, EvFormacao.fendaDe(x, lado != 0 && !Double.isNaN(lado) ? lado : -1), null,
                    12 * TfBase.ease(pu) * (1 - TfBase.ease(du)), 0.55 * TfBase.ease(pu),
                    0.5 * (TfBase.ein(pu) * 0.8 + 0.2 * du), Double.NaN);
        }
        // Saída: o FOV extra decai exponencialmente e o olhar solta até o fechamento.
        double v = TfBase.clamp((t - x.t()) / Math.max(1e-6, x.fecha() - x.t()), 0, 1);
        // Any other phase aims at the exit point. Extra FOV decays from 5, reaching 5/e ≈ 1.84 at
        // 0.3 after x.t(). v is kept for saidaSegue.
        return new PuxaoC(fase, null, EvFormacao.saidaDe(R, x, null),
                5 * Math.exp(-(t - x.t()) / 0.3), 0.5 * (1 - TfBase.ease(v)), 0, v);
    }

    public static PoseC aplicarPuxao(PoseC cp, PuxaoC A, boolean segue) {
        return A == null ? cp : aplicarPuxao(cp, A, A.fenda, A.saida, segue);
    }

    public static PoseC aplicarPuxao(PoseC cp, PuxaoC A, double[] fenda, double[] saida, boolean segue) {
        if (A == null) return cp;
        double[] pos = cp.pos.clone(), alvo = cp.alvo.clone();
        // Aims at the rift when there is one, otherwise at the exit point.
        double[] mira = fenda != null ? fenda : saida;
        if (mira != null && A.peso > 0) alvo = TfBase.mix(alvo, mira, TfBase.clamp(A.peso, 0, 0.6));
        if (fenda != null && A.empurra > 0 && !segue) {
            double[] d = TfBase.V.sub(fenda, pos);
            double L = TfBase.V.len(d); if (L == 0 || Double.isNaN(L)) L = 1;
            // avanço limitado, parando a uma folga da fenda
            double anda = Math.min(Math.min(A.empurra * L, PUXAO_EMPURRA_MAX),
                    Math.max(0, L - PUXAO_FOLGA));
            pos = TfBase.V.add(pos, TfBase.V.mul(d, anda / L));
        }
        return new PoseC(pos, alvo, cp.fov + A.fov, cp.rolo);
    }

    // Na fase de saída, deslocamento de quem segue rumo ao ponto de saída, sumindo até o fechamento.
    public static double[] saidaSegue(EvRoteiro R, EvMotor.Amostra S, double[] voce) {
        // The side argument only matters in the pull phases. Outside "sai", or with no position,
        // the offset is zero; inside it, the full gap to the exit shrinks as v goes to 1.
        PuxaoC A = puxao(R, S, -1);
        if (A == null || !"sai".equals(A.fase) || voce == null) return new double[]{0, 0, 0};
        return TfBase.V.mul(TfBase.V.sub(A.saida, voce), 1 - TfBase.ease(A.v));
    }

    // Rolo com inércia: convolução do giro do mundo com um kernel mola-amortecedor
    // de 2ª ordem, normalizado pela soma dos pesos.
    public static final double ROLO_W0 = 4.1887902047863905;
    /**
     * Damping ratio, window length and sampling step for the roll kernel, in the units of t.
     */
    public static final double ROLO_ZETA = 0.45, ROLO_JANELA = 3.0, ROLO_DT = 0.05;
    /**
     * The result may exceed max by 15% before it is clamped.
     */
    public static final double ROLO_TETO = 1.15;

    public static double roloInercia(EvRoteiro R, double t, double max) {
        // With no world or no spin curve the roll is 0.
        double[][] G = R.mundo == null ? null : R.mundo.giro;
        if (G == null) return 0;
        double w0 = ROLO_W0, zeta = ROLO_ZETA, dt = ROLO_DT;
        double wd = w0 * Math.sqrt(1 - zeta * zeta);
        double s = 0, n = 0;
        for (int i = 0; i * dt < ROLO_JANELA; i++) {
            double tau = (i + 0.5) * dt;
            double h = Math.exp(-zeta * w0 * tau) * Math.sin(wd * tau);
            // Each sample is taken at the midpoint of its step back in time and weighted by the
            // damped sine; n sums the weights with their signs.
            s += h * EvFormacao.curva(G, t - tau);
            n += h;
        }
        // The weighted average is divided by 180 and multiplied by max. Example: max 10 and an
        // average of 90 give 5, with the result clamped to ±11.5.
        return TfBase.clamp(s / n * max / 180, -max * ROLO_TETO, max * ROLO_TETO);
    }

    /** Valor de "roloInercia" do plano que começa em de (NaN se não há). */
    public static double roloDoPlano(EvRoteiro R, double de) {
        // A plane matches when it starts within 1e-6 of de and its "roloInercia" is truthy; false
        // or 0 therefore yields NaN.
        for (EvRoteiro.Plano p : R.camera)
            if (Math.abs(p.de - de) < 1e-6 && p.cru.has("roloInercia")
                        && verdade(p.cru.get("roloInercia")))
                return p.cru.get("roloInercia").getAsDouble();
        return Double.NaN;
    }
}
