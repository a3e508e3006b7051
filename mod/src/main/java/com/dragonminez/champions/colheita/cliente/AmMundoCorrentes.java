/*
 * Draws the current show's chains each frame. desenhar gets the chain definitions, which are
 * cached per show, and reads each chain's tension, crack, break and retract values plus its active
 * pulse events. AmCorrentesCalc then fills the shared output S for every chain in turn. Afterwards
 * malhas turns S's links and four kinds of pieces into opaque meshes, and brilhos turns its ring
 * and glow entries into light sprites. S, C and the MUNDO, ROT_MUNDO and REL buffers are static
 * and overwritten on each use, so calls must not overlap.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class AmMundoCorrentes {
    private AmMundoCorrentes() {
    }

    /**
     * Cleared at the start of desenhar, then collects the output of every chain before malhas and
     * brilhos read it.
     */
    private static final AmCorrentesCalc.Saida S = new AmCorrentesCalc.Saida();
    /**
     * Overwritten with each chain's inputs before that chain's AmCorrentesCalc.corrente call.
     */
    private static final AmCorrentesCalc.Corrente C = new AmCorrentesCalc.Corrente();

    /**
     * Created on the first brilhos call and kept for later frames.
     */
    static AmMundoLote.Camada L_BRILHO, L_ANEL;

    /**
     * EMISSIVO is passed for chain link meshes and EMISSIVO_FERRO for piece meshes.
     */
    static final double[] EMISSIVO = {0.09, 0.03, 0.20};
    static final double[] EMISSIVO_FERRO = {0.05, 0.02, 0.10};

    /**
     * Remembers which show DEFS was built from; it starts null, so the first defs call always
     * builds.
     */
    private static AmShow DEFS_DE;

    private static List<AmCorrentesCalc.Def> DEFS = List.of(AmCorrentesCalc.PADRAO);

    static List<AmCorrentesCalc.Def> defs(AmShow show) {
        // The check is by identity, so definitions are rebuilt when a different show object
        // arrives, not when the same object's contents change.
        if (show != DEFS_DE) {
            DEFS_DE = show;
            DEFS = lerDefs(show);
        }
        return DEFS;
    }

    // Prefers the bundled show.json definitions; otherwise builds them from the show, falling back to the defaults.
    static List<AmCorrentesCalc.Def> lerDefs(AmShow show) {
        try (InputStream in = AmShow.class.getResourceAsStream("/assets/dragonminez/colheita/amanhecer/show.json")) {
            if (in != null) {
                JsonObject r = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                if (r.has("correntes") && r.get("correntes").isJsonArray()) {
                    return AmCorrentesCalc.defs(r.getAsJsonArray("correntes"));
                }
            }
        } catch (Exception ignored) {
        }
        List<AmCorrentesCalc.Def> r = new ArrayList<>();
        for (int i = 0; i < show.correntes.size(); i++) {
            AmShow.Corrente corr = show.correntes.get(i);
            // A non-positive id becomes the 1-based index. For example, index 4 with id 0 gets id
            // 5, which is outside 1..3, so its defaults come from PADRAO[min(4,2)] = PADRAO[2]. An
            // id of 2 takes PADRAO[1].
            int id = corr.id() > 0 ? corr.id() : i + 1;
            AmCorrentesCalc.Def pad = id >= 1 && id <= 3 ? AmCorrentesCalc.PADRAO[id - 1] : AmCorrentesCalc.PADRAO[Math.min(i, 2)];
            AmCorrentesCalc.Pos para = new AmCorrentesCalc.Pos(corr.anc(), corr.x(), corr.y(), corr.z());
            // Only the bone and the target position come from the show; elbow, origin, piece and
            // base always come from the defaults.
            r.add(new AmCorrentesCalc.Def(id, corr.osso() != null ? corr.osso() : pad.osso(), pad.cotovelo(), pad.de(), para, pad.peca(), pad.base()));
        }
        // A show with no chains also falls back to the defaults.
        return r.isEmpty() ? List.of(AmCorrentesCalc.PADRAO) : r;
    }

    /**
     * These adapters let AmCorrentesCalc resolve bones and positions; a null position resolves as
     * a null anchor at 0, 0, 0.
     */
    static final AmCorrentesCalc.Ossos OSSOS = AmMundoFx2::osso;
    static final AmCorrentesCalc.Pontos PONTOS = (p, out) -> {
        if (p == null) AmMundoFx2.ponto(null, 0, 0, 0, out);
        else AmMundoFx2.ponto(p.anc(), p.x(), p.y(), p.z(), out);
    };

    static void desenhar() {
        AmShow show = AmShow.get();
        if (show == null) return;
        AmMotor.Estado est = AmMundo.est;
        double tau = est == null ? 0 : est.tau;
        AmMundoFx2.quadro();
        S.limpar();
        double runas = AmFormacao.clamp(AmMundo.cv("ancora.runas"), 0, 1);
        List<double[]> pulsos = pulsos();
        AmMotor.AtorS rei = est == null ? null : est.atores.get("rei");
        // The king's scale is taken relative to 0.055 with a floor of 0.6. For example, esc 0.11
        // gives 2.0, esc 0.0275 gives 0.5, which is raised to 0.6, and a missing king or
        // non-positive esc gives 1.0.
        double kRei = Math.max(0.6, (rei != null && rei.esc > 0 ? rei.esc : 0.055) / 0.055);
        boolean reiVis = AmMundoRei.visivel, dissolve = AmMundo.tem("rei.dissolve");
        List<AmCorrentesCalc.Def> lista = defs(show);
        for (int i = 0; i < lista.size(); i++) {
            AmCorrentesCalc.Def d = lista.get(i);
            int num = d.id();
            String pre = "corrente." + num + ".";
            double parte = AmMundo.cv(pre + "parte"), recua = AmMundo.cv(pre + "recua");
            // Chains already broken on the client count as fully broken and retracted.
            if (!AmMundo.tem(pre + "parte") && AmCliente.correntes() >= num) {
                parte = 1;
                recua = 1;
            }
            C.set(AmMundo.cv(pre + "tensao"), AmMundo.cv(pre + "racha"), parte, recua, tau, i);
            List<double[]> meus = new ArrayList<>();
            // Slot 4 of a pulse holds its chain id, so each chain only receives its own pulses.
            for (double[] p : pulsos) if ((int) p[4] == num) meus.add(p);
            C.pulsos = meus.toArray(new double[0][]);
            // Before the break value reaches 0.5 the age is NaN; after that it is AmMundo.desde
            // for the break key.
            double idade = parte >= 0.5 ? AmMundo.desde(pre + "parte", 0.5) : Double.NaN;
            AmCorrentesCalc.corrente(d, i, C, OSSOS, reiVis, dissolve, kRei, PONTOS, runas, idade, S);
        }
        // Both run only after every chain has written into S.
        malhas();
        brilhos();
    }

    // Each pulse: {age, strength, duration, travels (0/1), chain id}.
    static List<double[]> pulsos() {
        List<double[]> r = new ArrayList<>();
        // A RuntimeException ends the loop, but the pulses added before it are still returned.
        try {
            for (AmCliente.EvAtivo ev : AmCliente.eventos("pulso", 0)) {
                AmShow.Evento e = ev.e();
                AmShow.Bloco bloco = ev.fonte().bloco();
                // Age is the source's current time minus the event's start time, both mapped
                // through the same block.
                double idade = AmMotor.tau(bloco, ev.fonte().t()) - AmMotor.tau(bloco, e.t);
                double forca = e.num("forca", 0), dur = e.dur;
                // A zero strength becomes 1.0 and a zero duration becomes 3.0; a missing chain
                // number defaults to chain 1.
                r.add(new double[]{idade, forca != 0 ? forca : 1.0, dur != 0 ? dur : 3.0, e.cru.has("viaja") && e.cru.get("viaja").getAsBoolean() ? 1.0 : 0.0, e.num("corrente", 1)});
            }
        } catch (RuntimeException ignored) {
        }
        return r;
    }

    /**
     * Outputs of paraMundo; callers must read them before the next call.
     */
    private static final double[] MUNDO = new double[3];
    private static final double[] ROT_MUNDO = new double[9];

    // Converts a local position and 3x3 rotation into world space, writing into MUNDO and ROT_MUNDO.
    static void paraMundo(double[] pontos, int offPontos, double[] rot, int offRot) {
        AmMundoFx2.mundo3(pontos[offPontos], pontos[offPontos + 1], pontos[offPontos + 2], MUNDO);
        double fx = AmMundoFx2.fx(), fz = AmMundoFx2.fz();
        for (int c = 0; c < 3; c++) {
            double a = rot[offRot + c], b = rot[offRot + 3 + c], d = rot[offRot + 6 + c];
            // Each column of rot is turned about the vertical axis by the facing (fx, fz), while
            // its middle component is copied unchanged.
            ROT_MUNDO[c] = -fz * a - fx * d;
            ROT_MUNDO[3 + c] = b;
            ROT_MUNDO[6 + c] = fx * a - fz * d;
        }
    }

    static void malhas() {
        // Skips the begin and upload pair entirely when there are no links and no pieces.
        if (S.n == 0 && (S.np[0] + S.np[1] + S.np[2] + S.np[3]) == 0) return;
        AmMundoOpaco.comecar();
        for (int e = 0; e < S.n; e++) {
            if (S.esc[e] <= 0) continue;
            paraMundo(S.pos, e * 3, S.rot, e * 9);
            if (AmMundoOpaco.atras(MUNDO[0], MUNDO[1], MUNDO[2], 4.0)) continue;
            double d = AmMundoOpaco.distancia(MUNDO[0], MUNDO[1], MUNDO[2]);
            // Link detail drops with distance: 25 uses ELO[0], 50 uses ELO[1], 90 uses ELO[2].
            AmMundoOpaco.malha(AmMundoOpaco.ELO[d < 30 ? 0 : d < 80 ? 1 : 2], MUNDO[0], MUNDO[1], MUNDO[2], ROT_MUNDO, 0,
                S.esc[e], S.esc[e], S.esc[e], S.cor[e * 3], S.cor[e * 3 + 1], S.cor[e * 3 + 2], EMISSIVO, false);
        }
        // Piece type t goes from 0 to 3. ARGOLA and MEIA pick a detail level; CAIXA and ESTACA
        // have one mesh each. The last flag is true only for type 3.
        for (int t = 0; t < 4; t++) {
            for (int j = 0; j < S.np[t]; j++) {
                paraMundo(S.ppos[t], j * 3, S.prot[t], j * 9);
                double sx = S.pesc[t][j * 3], sy = S.pesc[t][j * 3 + 1], sz = S.pesc[t][j * 3 + 2];
                // The culling margin grows with the largest scale: scale (1, 2, 0.5) gives 4 + 2 *
                // 3 = 10.
                if (AmMundoOpaco.atras(MUNDO[0], MUNDO[1], MUNDO[2], 4.0 + Math.max(sx, Math.max(sy, sz)) * 3.0)) continue;
                double d = AmMundoOpaco.distancia(MUNDO[0], MUNDO[1], MUNDO[2]);
                // These distance thresholds are wider than the link thresholds of 30 and 80.
                int lod = d < 40 ? 0 : d < 110 ? 1 : 2;
                float[] g = t == 0 ? AmMundoOpaco.ARGOLA[lod] : t == 1 ? AmMundoOpaco.MEIA[lod] : t == 2 ? AmMundoOpaco.CAIXA : AmMundoOpaco.ESTACA;
                AmMundoOpaco.malha(g, MUNDO[0], MUNDO[1], MUNDO[2], ROT_MUNDO, 0, sx, sy, sz,
                    S.pcor[t][j * 3], S.pcor[t][j * 3 + 1], S.pcor[t][j * 3 + 2], EMISSIVO_FERRO, t == 3);
            }
        }
        // Ends the batch opened by comecar, so it must follow every malha call.
        AmMundoOpaco.subir();
    }

    /**
     * Applies the same turn as paraMundo to a direction, after negating its z, and returns a new
     * array.
     */
    static double[] dirMundo(double[] d3, double fx, double fz) {
        double zs = -d3[2];
        return new double[]{-fz * d3[0] + fx * zs, d3[1], fx * d3[0] + fz * zs};
    }

    private static final float[] REL = new float[3];

    static void brilhos() {
        AmPalcoGl.Tex br = AmPalcoLote.BRILHO();
        if (L_BRILHO == null) {
            L_BRILHO = AmMundoLote.camada("correntes.brilho", br.rl(), true, 45);
            L_ANEL = AmMundoLote.camada("correntes.anel", br.rl(), true, 46);
        }
        // A single budget covers rings and glows. Rings draw first, so a shortfall cuts glows:
        // pode 5 with 3 rings and 4 glows draws all 3 rings and 2 glows.
        int pode = AmMundo.pedir(S.nb + S.na);
        int feitos = 0;
        for (int j = 0; j < S.na && feitos < pode; j++, feitos++) {
            // Rings use a stride of 8: position in 0 to 2, a size in 3 used as both width and
            // height, and four further values in 4 to 7.
            int i = j * 8;
            AmMundoFx2.rel(S.anel[i], S.anel[i + 1], S.anel[i + 2], REL);
            AmMultidaoDesenho.luz(L_ANEL, REL[0], REL[1], REL[2], (float) S.anel[i + 3], (float) S.anel[i + 3], 0, S.anel[i + 4], S.anel[i + 5], S.anel[i + 6], S.anel[i + 7]);
        }
        for (int j = 0; j < S.nb && feitos < pode; j++, feitos++) {
            int i = j * 12;
            // Glows use a stride of 12. A value of zero or less in slot 11 draws a point sprite
            // like a ring; a larger value draws a stretched sprite with alongado, which also uses
            // slots 8 to 10.
            double al = S.bri[i + 11];
            if (al <= 0) {
                AmMundoFx2.rel(S.bri[i], S.bri[i + 1], S.bri[i + 2], REL);
                AmMultidaoDesenho.luz(L_BRILHO, REL[0], REL[1], REL[2], (float) S.bri[i + 3], (float) S.bri[i + 3], 0, S.bri[i + 4], S.bri[i + 5], S.bri[i + 6], S.bri[i + 7]);
            } else {
                AmMundoFx2.alongado(L_BRILHO, S.bri[i], S.bri[i + 1], S.bri[i + 2], S.bri[i + 3], S.bri[i + 4], S.bri[i + 5], S.bri[i + 6], S.bri[i + 7], al, S.bri[i + 8], S.bri[i + 9], S.bri[i + 10]);
            }
        }
    }
}
