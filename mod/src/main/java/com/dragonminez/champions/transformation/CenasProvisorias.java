package com.dragonminez.champions.transformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Backend provisório de cenas: roteiro mínimo em quatro fases, calculadas como funções puras
 * sobre o offset {@code t}: {@code intro → acúmulo → clímax → final}:
 * <ul>
 *   <li><b>intro</b> (1,0 s): aura entrando e letterbox abrindo;</li>
 *   <li><b>acúmulo</b> (=R): órbita, aura e tremor crescendo;</li>
 *   <li><b>clímax</b> (1,6 s): push-in, agulhas de velocidade, tremor forte e silêncio no fim;</li>
 *   <li><b>final</b> (3,0 completa / 1,4 normal / 1,0 instantânea): plano heroico, clarão de
 *       impacto, aura sumindo e letterbox fechando.</li>
 * </ul>
 */
public final class CenasProvisorias implements TransformacaoCenas {

    /**
     * Shared instance; the constructor is private.
     */
    public static final CenasProvisorias INSTANCIA = new CenasProvisorias();

    /** Durações das fases, em segundos. */
    static final double I = 1.0;
    static final double C = 1.6;
    /** Duração do final no modo completo. */
    static final double F = 3.0;
    /** Duração do final no modo normal. */
    static final double FC = 1.4;
    /**
     * Final duration in instant mode. It also sets where the push-in starts: C - FI = 0.6 s into
     * the climax.
     */
    static final double FI = 1.0;
    static final double CURTA_DE = 1.0;

    private static final double[] BRANCO = {1, 1, 1};

    private CenasProvisorias() {}

    @Override
    public boolean existe(String cena) {
        // Any non-null, non-blank name counts as an existing scene.
        return cena != null && !cena.isBlank();
    }

    @Override
    public String chaveVista(String cena) {
        return cena + "@1";
    }

    @Override
    public Fases fases(String cena, double R, TransformacaoModo modo) {
        boolean inst = modo == TransformacaoModo.INSTANTANEA;
        // Forma instantânea: sem acúmulo.
        double r = inst ? 0 : Math.max(0, R);
        double c = Math.min(C, r);
        double offClimax = C - c; // climax-t começa aqui se r < C
        double i = Math.min(I, Math.max(0, r - c));
        double offIntro = I - i;

        double f;
        if (inst) {
            f = I;
        } else if (modo == TransformacaoModo.COMPLETA) {
            f = F;
        } else {
            f = FC;
        }
        // total is the impact time plus the final, and impact falls at t = r.
        return new Fases(i, Math.max(0, r - i - c), c, f, offIntro, offClimax, r + f);
    }

    private record Local(String fase, double tl, double u, double dur) {}

    /**
     * Maps a scene time to its phase. Times past total return "fim" with duration 0.
     */
    private static Local local(Fases fz, double t) {
        double r = fz.total() - fz.F();
        // Negative times sample the start of the intro.
        t = Math.max(0, t);
        if (t < fz.I()) {
            return new Local("intro", fz.offIntro() + t, 0, I);
        }
        if (t < fz.I() + fz.A()) {
            double tl = t - fz.I();
            // An empty build-up never reaches this division, because t < I + 0 already failed
            // above.
            return new Local("acumulo", tl, clamp(tl / fz.A(), 0, 1), fz.A());
        }
        if (t < r) {
            return new Local("climax", fz.offClimax() + (t - fz.I() - fz.A()), 1, C);
        }
        if (t < fz.total()) {
            return new Local("final", t - r, 1, fz.F());
        }
        return new Local("fim", t - fz.total(), 1, 0);
    }

    @Override
    public Amostra amostrar(String cena, double t, Ctx ctx) {
        Fases fz = fases(cena, ctx.R(), ctx.modo());
        Local l = local(fz, t);
        boolean inst = ctx.modo() == TransformacaoModo.INSTANTANEA;
        boolean completa = ctx.modo() == TransformacaoModo.COMPLETA;
        double h = ctx.h();
        double s = ctx.s();
        // Falls back to white when there is no target or the target has no aura colour.
        double[] aura = ctx.alvo() != null && ctx.alvo().aura() != null ? ctx.alvo().aura() : BRANCO;

        Camera camera = null;
        Aura aur;
        Morph mor;
        Tela tela;
        double letterbox = 0, vinheta = 0, tremor = 0, fov = 0, linhas = 0;
        // -1 means no card; only the non-instant final sets it.
        double cartao = -1;
        Clarao clarao = null;
        String impacto = null;
        boolean silencio = false;

        switch (l.fase()) {
            case "intro" -> {
                double k = ease(l.tl() / I);
                if (!inst && completa) {
                    // completa: médio travado direto (sem plano aberto de estabelecimento).
                    camera = medio(18, 2.6, 0.62 * h, 0.7 * h, 50, s, false);
                }
                // Aura cheia em cadeia; senão sobe de 0,5 a 1 ao longo da intro.
                aur = new Aura(ctx.cadeia() ? 1.0 : 0.5 + 0.5 * k, 0.15, 0, 0, 0, 0);
                mor = new Morph(0, 0, 0, 0);
                // Opens over the first 0.5 s of the intro. tl includes offIntro, so a shortened
                // intro starts partly open.
                letterbox = completa ? 0.09 * ease(l.tl() / 0.5) : 0;
            }
            case "acumulo" -> {
                // Camera and morph use the eased progress, while aura, vignette and shake grow
                // linearly.
                double u = ease(l.u());
                if (completa) {
                    camera = orbita(18 + 70 * u, 2.8 - 0.4 * u, 0.55 * h, 0.7 * h, 48, s);
                }
                aur = new Aura(1, 0.15 + 0.45 * l.u(), l.u(), 0, 0.30 * l.u(), 0);
                double mm = 0.75 * u;
                mor = new Morph(mm, mm, mm, 0);
                letterbox = completa ? 0.09 : 0;
                vinheta = 0.15 * l.u();
                tremor = 0.25 * l.u(); // pressão: vibração cresce até o impacto
            }
            case "climax" -> {
                // tl includes offClimax, so a shortened climax starts part-way along this curve.
                double k = ease(l.tl() / C);
                // Fora da completa, o push-in só entra a partir de 0,6 s do clímax.
                boolean comCamera = completa || l.tl() >= C - FI;
                if (comCamera) {
                    camera = pushIn(1.8, 0.95, k, 10, 0.9 * h, 42 - 8 * k, s);
                }
                aur = new Aura(1, 0.60 + 0.30 * k, 1, 0, 0.60 + 0.40 * k, 0);
                double mm = 0.75 + 0.25 * k;
                mor = new Morph(mm, mm, mm, 0);
                letterbox = completa ? 0.09 : comCamera ? 0.06 : 0;
                vinheta = 0.35 * k;
                linhas = 0.7 * k; // agulhas de velocidade: nascem no clímax
                tremor = 0.4 + 0.4 * k;
                silencio = l.tl() > C - 0.25; // mudo nos últimos 0,25 s do clímax
            }
            case "final" -> {
                double tl = l.tl();
                double f = fz.F();
                if (!inst) {
                    // Plano heroico que recua devagar durante o final.
                    camera = heroi(25, 3.0 + 0.5 * ease(tl / f), 0.35 * h, 0.35 * h + 0.8 * s, 50, s);
                }
                // Aura some nos últimos 40% do final.
                double some = tl < f * 0.6 ? 1 : (1 - ease((tl - f * 0.6) / (f * 0.4)));
                aur = new Aura(some, 0.30 + 0.7 * Math.exp(-tl / 0.5), 0, Math.exp(-tl / 0.25),
                        0.80 * Math.exp(-tl / 0.60), 0);
                mor = new Morph(1, 1, 1, 0);
                // Letterbox fecha nos últimos 0,5 s.
                double fecha = tl < f - 0.5 ? 1 : (1 - ease((tl - (f - 0.5)) / 0.5));
                letterbox = inst ? 0 : (completa ? 0.09 : 0.06) * fecha;
                vinheta = 0.25 * Math.exp(-tl);
                linhas = tl < 0.4 ? 0.8 * (1 - tl / 0.4) : 0; // agulhas dispersam rápido
                tremor = Math.exp(-tl / 0.35);
                // Pulso de FOV e clarão no impacto.
                fov = 8 * Math.exp(-tl / 0.18);
                if (tl < 0.35) {
                    clarao = new Clarao(1 - tl / 0.35, BRANCO);
                }
                if (tl < 0.05) {
                    impacto = "pb";
                }
                // cartão: aparece 0,18 s após o impacto; não há cartão na instantânea.
                if (!inst && tl >= 0.18) {
                    cartao = tl - 0.18;
                }
            }
            // Also reached for "fim"; the camera stays null here.
            default -> { // fim: neutro
                aur = new Aura(0, 0, 0, 0, 0, 0);
                mor = new Morph(1, 1, 1, 0);
            }
        }
        tela = new Tela(letterbox, vinheta, aura, 1.0, linhas, tremor, fov, clarao, impacto, cartao);
        Corpo corpo = new Corpo(null, l.tl(), false);  // provisória não anima pose própria
        return new Amostra(l.fase(), l.tl(), l.u(), camera, corpo, aur, mor, tela, silencio, List.of());
    }

    @Override
    public List<Som> sonsEntre(String cena, double t0, double t1, Ctx ctx) {
        boolean inst = ctx.modo() == TransformacaoModo.INSTANTANEA;
        // Impact falls at the build-up time, which is zero in instant mode.
        double R = inst ? 0 : Math.max(0, ctx.R());
        // The window is half-open (t0, t1], so contiguous windows play the impact sound once.
        if (R > t0 && R <= t1) {
            // Room for the transform sound plus the optional stack sound.
            List<Som> sons = new ArrayList<>(2);
            sons.add(new Som(inst ? "dragonminez:insta_form_on" : "dragonminez:transform_on", 1, 1, 1, 0, false));
            if (ctx.pilha() && "kaioken".equalsIgnoreCase(ctx.grupo())) {
                sons.add(new Som("dragonminez:stack_form", 1, 1, 1, 0, false));
            }
            return sons;
        }
        return List.of();
    }

    @Override
    public Musica musica(String cena) {
        // Provisional scenes have no music.
        return null;
    }

    private static Camera medio(double ang, double d, double altura, double alvo, double fov, double s, boolean corte) {
        // The angle is in degrees around the vertical axis and the distance is scaled by s. Angle
        // 0 puts the camera at (0, altura, d*s), looking at height alvo on the axis.
        double a = Math.toRadians(ang);
        return new Camera(new double[] {Math.sin(a) * d * s, altura, Math.cos(a) * d * s},
                new double[] {0, alvo, 0}, null, fov, 0, corte);
    }

    private static Camera orbita(double ang, double d, double altura, double alvo, double fov, double s) {
        return medio(ang, d, altura, alvo, fov, s, false);
    }

    private static Camera pushIn(double d0, double d1, double k, double ang, double altura, double fov, double s) {
        // The camera looks at its own height, so the push-in view stays level.
        return medio(ang, d0 + (d1 - d0) * k, altura, altura, fov, s, false);
    }

    private static Camera heroi(double ang, double d, double altura, double alvo, double fov, double s) {
        return medio(ang, d, altura, alvo, fov, s, false);
    }

    private static double clamp(double v, double a, double b) {
        return Math.max(a, Math.min(b, v));
    }

    private static double ease(double t) {
        t = clamp(t, 0, 1);
        // Smoothstep: ease(0.25) = 0.15625 and ease(0.5) = 0.5. Inputs outside 0..1 saturate.
        return t * t * (3 - 2 * t);
    }
}
