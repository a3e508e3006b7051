/*
 * Builds the sky for the live event: the moon, the sky dome colours and a seeded star field. lua
 * picks one of two moons from the sample's scenery and time: a stage moon spun with the hall
 * through giroSalao, or a moon anchored in the sky before the show that turns its gaze toward the
 * rift. chaveLua reduces a moon to a coarse text key so its drawing can be reused. domo darkens
 * the dome and adds a glow around the rift only in the "pre" scenery. estrelas and cintila give
 * fixed star positions and their twinkle over time.
 */
package com.dragonminez.champions.eventoaovivo.comum;

import com.dragonminez.champions.transformation.motor.TfBase;

import java.util.ArrayList;
import java.util.List;

public final class EvCeu {

    /**
     * TAU is a full turn in radians, and GRAU turns degrees into radians when multiplied.
     */
    static final double TAU = Math.PI * 2.0;
    static final double GRAU = Math.PI / 180.0;

    private EvCeu() {
    }

    /**
     * The anchored moon in lua uses these: LUA_YAW is added to the rift yaw (180 when there is
     * none), LUA_ELEV is degrees above the horizontal, and LUA_DIST is the distance from the sky
     * eye.
     */
    public static final double LUA_YAW = -26;
    public static final double LUA_ELEV = 16;
    public static final double LUA_DIST = 150;
    public static final double LUA_RAIO_ANG = 6.5;

    // Ponto em torno do qual o salão gira.
    public static final double[] PIVO_SALAO = {0, 6, 10};

    // Inclina o ponto em torno do eixo X e depois o gira em torno do pivô do salão (no plano XY).
    public static double[] giroSalao(double[] p, double giroGraus, double inclinaGraus) {
        // NaN angles count as zero. The tilt turns y and z about the X axis through the origin,
        // not the pivot, and only the spin uses PIVO_SALAO. For example, p {1,6,10} with giro 90
        // and no tilt gives dx 1 and dy 0, so the result is {0,7,10}.
        double r = (Double.isNaN(giroGraus) ? 0 : giroGraus) * GRAU;
        double c = Math.cos(r), s = Math.sin(r);
        double i = (Double.isNaN(inclinaGraus) ? 0 : inclinaGraus) * GRAU;
        double ci = Math.cos(i), si = Math.sin(i);
        double y1 = p[1] * ci - p[2] * si;
        double z1 = p[1] * si + p[2] * ci;
        double x1 = p[0];
        double dx = x1 - PIVO_SALAO[0], dy = y1 - PIVO_SALAO[1];
        return new double[]{PIVO_SALAO[0] + dx * c - dy * s, PIVO_SALAO[1] + dx * s + dy * c, z1};
    }

    public record Lua(String onde, double[] pos, double raio, double brilho, double entalhe,
                      double olhos, double boca, double vira, double[] olhar, double ri) {
    }

    // Lua no palco do salão ou ancorada no céu antes do show; null quando não aparece.
    public static Lua lua(EvRoteiro roteiro, EvMotor.Amostra amostra, EvFxBase.Ctx ctx) {
        double t = amostra.t;
        EvMotor.MundoS mundo = amostra.mundo;
        String cen = amostra.cenario;
        // The anchored path is taken for the "pre" scenery at any time, and for any scenery while
        // t is negative. Otherwise only "salao" shows a moon. A NaN t also passes !(t < 0) and
        // falls into this branch.
        if (!"pre".equals(cen) && !(t < 0)) {
            if ("salao".equals(cen)) {
                // As the eased mouth opening luaBoca rises, the moon slides from EvPalco.LUA_POS
                // toward {0,116,-160}. Its radius grows from 88 to 132 at luaBoca 1.
                double[] base = TfBase.mix(EvPalco.LUA_POS, new double[]{0, 116, -160}, TfBase.ease(mundo.luaBoca));
                double[] pos = giroSalao(base, mundo.giro, mundo.inclina);
                return new Lua("palco", pos, 88 * (1.0 + 0.5 * mundo.luaBoca), mundo.luaBrilho,
                        1.0, mundo.luaOlhos, mundo.luaBoca, 0.0, new double[]{0, -1}, 0.2 + 0.8 * Math.max(mundo.luaOlhos, mundo.luaBoca));
            }
            return null;
        }
        // More than 600 before the start there is no moon at all.
        if (t < -600) return null;

        // A missing ctx or rift becomes a rift with null fields, so each yaw below falls back to
        // 180.
        EvFxBase.Fenda0 fenda = ctx != null && ctx.fenda != null ? ctx.fenda : new EvFxBase.Fenda0(null, null, null);
        double[] olho = EvFenda.olhoCeu(ctx);
        double yaw = (fenda.yaw() != null ? fenda.yaw() : 180) + LUA_YAW;
        double[] fr = TfBase.PES.frente(yaw);
        double el = LUA_ELEV * GRAU;
        // The flat forward vector is scaled by the cosine of the elevation and gets its sine as
        // height, which keeps dir a unit vector tilted upward.
        double[] dir = {fr[0] * Math.cos(el), Math.sin(el), fr[2] * Math.cos(el)};
        double[] pos = TfBase.V.add(olho, TfBase.V.mul(dir, LUA_DIST));

        // The notch fades in over 8 units of time: t -600 gives 0, t -596 gives 0.5 and t -592 or
        // later gives 1.
        double entalhe = TfBase.clamp((t + 600) / 8, 0, 1);
        double vira = mundo.temFenda ? mundo.fLuaVira : 0.0;
        double fy = fenda.yaw() != null ? fenda.yaw() : 180;
        // dirF points toward the rift at the fixed elevation fe, and its offset from dir gives the
        // moon's gaze.
        double fe = 0.29670597283903605;
        double[] ff = TfBase.PES.frente(fy);
        double[] dirF = {ff[0] * Math.cos(fe), Math.sin(fe), ff[2] * Math.cos(fe)};

        // Direção do olhar: a fenda projetada no plano da face da lua.
        double[] ru = TfBase.V.norm(TfBase.V.cross(dir, new double[]{0, 1, 0}));
        // ru is the face's right vector (dir crossed with up) and rv is its up vector. The dot
        // products below project the rift offset onto this face plane.
        double[] rv = TfBase.V.cross(ru, dir);
        double[] d = TfBase.V.sub(dirF, dir);
        double ox = TfBase.V.dot(d, ru), oy = TfBase.V.dot(d, rv);
        double ol = TfBase.hypot(ox, oy);
        // A zero-length offset would divide by zero, so ol becomes 1 and the gaze stays {0,0}.
        if (ol == 0 || Double.isNaN(ol)) ol = 1;
        return new Lua("ancora", pos, LUA_DIST * Math.tan(0.11344640137963143), mundo.luaBrilho,
                entalhe, 0.0, 0.0, vira, new double[]{ox / ol, oy / ol}, 0.35 + 0.65 * vira);
    }

    // Chave quantizada do estado da lua, para reaproveitar o desenho enquanto não muda.
    public static String chaveLua(Lua e) {
        // Only the x of the gaze is part of the key. Each value counts as zero when NaN and is
        // rounded in steps of 1/40. For example, entalhe 1, vira 0.5 and gaze x -0.7 with the rest
        // at 0 give "40,0,0,20,-28".
        double[] v = {e.entalhe(), e.olhos(), e.boca(), e.vira(), e.olhar() != null ? e.olhar()[0] : 0.0};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length; i++) {
            double x = Double.isNaN(v[i]) ? 0 : v[i];
            if (i > 0) sb.append(',');
            sb.append(Math.round(x * 40));
        }
        return sb.toString();
    }

    public record Lobo(double[] dir, double[] cor, double forca, double abertura) {
    }

    public record Domo(double[] topo, double[] hor, double[] baixo, Lobo lobo) {
    }

    public static Domo domo(double[][] ceu, EvMotor.Amostra amostra, EvFxBase.Ctx ctx,
                            double[] dirFenda) {
        double[] topo = ceu[0], hor = ceu[1], baixo = ceu[2];
        Lobo lobo = null;
        // Outside "pre" with a rift, the three input colours come back unchanged with no glow.
        // Desaturation blends them toward dark tones by 70%, 55% and 60% of esc.
        if ("pre".equals(amostra.cenario) && amostra.mundo.temFenda) {
            EvMotor.MundoS mundo = amostra.mundo;
            double k = TfBase.clamp(mundo.fAbre * 1.3 + mundo.fGalhos * 0.2, 0, 1.4);
            double esc = TfBase.clamp(Double.isNaN(mundo.dessatura) ? 0 : mundo.dessatura, 0, 1);
            topo = TfBase.V.lerp(topo, new double[]{0.02, 0.01, 0.05}, esc * 0.7);
            hor = TfBase.V.lerp(hor, new double[]{0.25, 0.08, 0.12}, esc * 0.55);
            baixo = TfBase.V.lerp(baixo, new double[]{0.02, 0.01, 0.03}, esc * 0.6);
            // Brilho em volta da fenda, de roxo a laranja conforme ela abre.
            if (dirFenda != null && k > 0.001) {
                // The glow needs a rift direction and k above 0.001. Its colour moves from purple
                // to orange with fAbre. With fAbre 1 and fGalhos 0, k is 1.3, so forca is 0.455
                // and abertura is 0.8.
                lobo = new Lobo(dirFenda,
                        TfBase.V.lerp(new double[]{0.62, 0.22, 0.9}, new double[]{1.0, 0.5, 0.18}, TfBase.clamp(mundo.fAbre, 0, 1)),
                        0.35 * k, 0.55 + 0.25 * TfBase.clamp(mundo.fAbre, 0, 1));
            }
        }
        return new Domo(topo, hor, baixo, lobo);
    }

    public record Estrela(double[] d, double tam, double brilho, double fase) {
    }

    // Estrelas determinísticas pela semente; uma em cada seis fica abaixo do horizonte.
    public static List<Estrela> estrelas(int n, int sem) {
        List<Estrela> out = new ArrayList<>(n);
        // Each star draws five hash values from (sem, i, channel), so the same n and sem always
        // give the same list. u sets the height and a sets the angle around the vertical.
        for (int i = 0; i < n; i++) {
            double u = EvFxBase.hf(sem, i, 1) * 2 - 1;
            double a = EvFxBase.hf(sem, i, 2) * TAU;
            double s = Math.sqrt(1 - u * u);
            // Indices 0, 6, 12 and so on have their height flipped and halved, which puts them
            // below the horizon. All the other stars sit at or above it.
            double y = Math.abs(u) * (i % 6 != 0 ? 1 : -0.5);
            out.add(new Estrela(new double[]{s * Math.cos(a), y, s * Math.sin(a)},
                    0.6 + 1.6 * Math.pow(EvFxBase.hf(sem, i, 3), 3),
                    0.35 + 0.65 * EvFxBase.hf(sem, i, 4), EvFxBase.hf(sem, i, 5) * TAU));
        }
        return out;
    }

    public static double cintila(Estrela e, double t) {
        // The twinkle swings brightness between 0.3 and 1.0 of brilho. The phase shifts both the
        // start and the speed, which is 1.3 + 0.4·fase.
        return e.brilho() * (0.65 + 0.35 * Math.sin(t * (1.3 + e.fase() * 0.4) + e.fase()));
    }
}
