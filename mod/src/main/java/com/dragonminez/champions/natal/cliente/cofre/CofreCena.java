/*
 * Builds the geometry of a vault scene from a CofreEstado and a camera into three CofreMalha
 * meshes, and picks the day under the mouse. atualizar compares two string keys with those from
 * the last call: a new static key rebuilds parada and rebuilds the shared CofreLuz, and blanks the
 * presents key so presentes is rebuilt with that light; a new presents key rebuilds only
 * presentes; viva is rebuilt on every call. slot() maps a day number to a placement, and the same
 * placement is used for tier plinths, idle gifts, per-day glows and picking in diaEm. Decorative
 * shapes take their sizes from CofreMat.hash calls with fixed arguments, so every rebuild repeats
 * the same layout.
 */
package com.dragonminez.champions.natal.cliente.cofre;

import java.util.Set;

/** gera a cena do cofre em tres malhas: {@code parada} (refeita quando muda a chave de parada), {@code presentes} (quando muda a chave dos presentes) e {@code viva} (todo frame). */
public final class CofreCena {

    public static final String ATLAS = "textures/natal/cofre/atlas.png";
    public static final String HALO = "textures/natal/cofre/halo.png";

    public static final int GELO = 0, GELO_ESCURO = 1, PISO = 2, NEVE = 3, OURO = 4, MADEIRA = 5;
    public static final int BRASA = 6, CRISTAL = 7, BRANCO = 8, PAPEL = 9, FITA = 10;
    public static final int VERDE = 11, PEDRA = 12, AGUA = 13;

    /**
     * Radius and top height of the four tiers of day slots; tier k holds days 7k+1 to 7k+7, except
     * the top tier, which holds six (22 to 27).
     */
    static final double[] RAIO = {4.3, 5.75, 7.2, 8.65};
    static final double[] ALTURA = {0.6, 1.3, 2.0, 2.7};
    /**
     * Throne height on the top tier; slot(28) sits at ALTURA[3] + 0.8, which is the throne's top
     * surface.
     */
    static final double TRONO = 0.8;
    /**
     * Half the radial width of a tier ring: tier k spans RAIO[k] - 0.725 to RAIO[k] + 0.725, so
     * tier 0 runs from 3.575 to 5.025.
     */
    static final double MEIA_LARGURA = 0.725;
    /**
     * Half-angle of every tier arc (±66°); torches and tier lights sit just past it at ARCO +
     * 0.02.
     */
    static final double ARCO = Math.toRadians(66.0);
    static final double PLATAFORMA = 2.7;

    /**
     * The floor's outer radius drops to 17.0 when degelado, and the wall is built only when it is
     * not.
     */
    public static final double PAREDE_RAIO = 17.4, PAREDE_TOPO = 13.0, PISO_RAIO = 17.6;
    /**
     * The wall loop runs k from -32 to 31, so it has 64 segments of 5.5° each, covering -176° to
     * +176°.
     */
    public static final int PAREDE_GOMOS = 32;

    /**
     * World points as {x, y, z}; PEDESTAL[1] is the height of the pedestal's top face, where the
     * gift on the pedestal is placed.
     */
    public static final double[] PEDESTAL = {-2.55, 0.97, -1.0};
    public static final double[] GELO_AMANHA = {3.3, 0.32, -0.9};
    public static final double[] FOGUEIRA = {-5.0, 0.0, 0.5};
    public static final double[] ARVORE = {0.0, PLATAFORMA, 12.6};
    public static final double[] EFIGIE = {0.0, 2.1, 16.0};
    public static final double[] VITRINE = {6.3, 1.05, -3.3};
    public static final double ESTRELA_Y = 9.6;

    /**
     * Model scales; each is divided by 16 wherever it goes into CofreMat.escala.
     */
    public static final double ESCALA_HEROI = 1.9;
    public static final double ESCALA_EFIGIE = 3.5;

    /**
     * Placement of one day: position, turn about Y in radians and model scale, as filled in by
     * slot().
     */
    public static final class Slot { public double x, y, z, giro, escala; }

    /**
     * Days 1 to 27 are placed by tier on their arcs, 28 on the throne and 29 at the center; any
     * day above 29 also lands on the throne, because only 29 is tested first.
     */
    public static Slot slot(int dia) {
        Slot s = new Slot();
        // Day 29 sits near the floor at (0, 0.02, 1.15), the same point the six floor rays in
        // construirParada are centered on.
        if (dia == 29) {
            s.x = 0; s.z = 1.15; s.y = 0.02; s.giro = 0.0;
            s.escala = 2.5;
            return s;
        }
        if (dia >= 28) {
            // Throne seat: z = 8.65 + 0.75 = 9.4 and y = 2.7 + 0.8 = 3.5.
            s.x = 0; s.z = RAIO[3] + 0.75; s.y = ALTURA[3] + 0.8; s.giro = 0.0;
            s.escala = 2.35;
            return s;
        }
        // Integer division gives the tier: day 8 gives nivel 1 and pos 0; day 22 gives nivel 3 and
        // pos 0.
        int nivel = (dia - 1) / 7;
        int pos = (dia - 1) % 7;
        double ang;
        if (nivel < 3) {
            // Lower tiers spread seven slots 18° apart, from -54° to +54°: pos 3 is the center
            // slot at 0°.
            ang = Math.toRadians(-54 + 18.0 * pos);
        } else {
            // The top tier has six angles with a 30° gap at the center, where the throne stands
            // behind it.
            double[] t = {-52, -33, -15, 15, 33, 52};
            ang = Math.toRadians(t[pos]);
        }
        // Example for day 1: ang = -54°, x = 4.3·sin(-54°) ≈ -3.48, z = 4.3·cos(-54°) ≈ 2.53, y =
        // 0.7.
        s.x = RAIO[nivel] * Math.sin(ang);
        s.z = RAIO[nivel] * Math.cos(ang);
        s.y = ALTURA[nivel] + 0.1;
        // The turn is 55% of the slot angle, so side gifts turn partly toward the center (day 1:
        // about -0.52 rad).
        s.giro = ang * 0.55;
        // Scale grows by tier: 1.5, 1.67, 1.84 and 2.01.
        s.escala = 1.5 + 0.17 * nivel;
        return s;
    }

    /**
     * parada is rebuilt only on a static key change, presentes only on a presents key change, and
     * viva on every atualizar.
     */
    public final CofreMalha parada = new CofreMalha();
    public final CofreMalha presentes = new CofreMalha();
    public final CofreMalha viva = new CofreMalha();
    /**
     * Replaced by montarLuz on each static rebuild; the presents and live passes bake against
     * whatever is stored here.
     */
    public CofreLuz luz = new CofreLuz();

    public final CofreModelos modelos;
    /**
     * Keys from the last build; atualizar compares the new keys against these with equals.
     */
    private String chaveParada = "";
    private String chavePresentes = "";

    /**
     * Multiplies the snowflake count in construirViva: 360 at 1.0, 180 at 0.5.
     */
    public double qualidade = 1.0;
    /** quando ligado, so a malha parada e montada; presentes e viva ficam vazias. */
    public boolean soFundo;
    /**
     * Counts how many times each mesh has been rebuilt; nothing in this class reads them.
     */
    public int refeitasParada, refeitasPresentes;

    public CofreCena(CofreModelos modelos) { this.modelos = modelos; }

    /**
     * Must run once per frame: viva is cleared and refilled on every call, even when neither key
     * changed.
     */
    public void atualizar(CofreEstado es, double[] cam) {
        String pais = es.chaveParada();
        if (!pais.equals(chaveParada)) {
            chaveParada = pais;
            construirParada(es);
            // A new static key also replaces luz, so the presents must be baked again against it;
            // blanking the key forces that on the next check.
            chavePresentes = "";
            refeitasParada++;
        }
        // The presents key also carries the hovered day, the pedestal day and soFundo, because
        // construirPresentes leaves out the first two and draws nothing at all when soFundo is
        // set.
        String cc = es.chavePresentes() + "|" + es.sobMouse + "|" + es.noPedestal() + "|" + soFundo;
        if (!cc.equals(chavePresentes)) {
            chavePresentes = cc;
            construirPresentes(es);
            refeitasPresentes++;
        }
        construirViva(es, cam);
    }

    /**
     * Builds a new light set each time: the ambient and sun setup switch on degelado, then the
     * fire, pedestal, tree, star, ice and torch lights are added, and the total gain is set at the
     * end.
     */
    private static CofreLuz montarLuz(CofreEstado es) {
        CofreLuz l = new CofreLuz();
        // The warmth level scales the sky, the fire reach, the lit strands and the gain; every
        // product uses it linearly.
        double aq = es.calor();
        if (es.degelado) {
            l.ceu = new double[]{0.20, 0.25, 0.33};
            l.chao = new double[]{0.06, 0.06, 0.08};
            l.nevoaCor = new double[]{0.20, 0.26, 0.36};
            l.nevoaMax = 0.62;
            l.dir(-0.35, 1.0, -0.45, 0.42, 0.35, 0.24);
            l.dir(0.6, 0.3, -0.6, 0.12, 0.16, 0.24);
        } else {
            // Sky color rises with warmth: at calor 1 the sky is {0.30, 0.40, 0.55}.
            l.ceu = new double[]{0.22 + 0.08 * aq, 0.32 + 0.08 * aq, 0.50 + 0.05 * aq};
            l.chao = new double[]{0.03, 0.045, 0.09};
            l.dir(0.15, 1.0, 0.35, 0.22, 0.38, 0.48);
            l.dir(0.0, 0.35, -1.0, 0.52, 0.56, 0.64);
            // These two point lights are added only when not degelado.
            l.ponto(-6, 9.5, 13.5, 0.25, 0.90, 0.75, 6.0);
            l.ponto(6, 9.5, 13.5, 0.35, 0.55, 1.10, 6.0);
            l.dir(-0.5, 0.35, -0.8, 0.10 + 0.10 * aq, 0.12 + 0.08 * aq, 0.20);
        }
        // The fire light's reach grows from 5.0 to 6.0 as warmth goes from 0 to 1.
        l.ponto(FOGUEIRA[0], 1.10, FOGUEIRA[2], 1.55, 0.78, 0.28, 5.0 + 1.0 * aq);
        l.ponto(FOGUEIRA[0] + 1.6, 0.6, FOGUEIRA[2] - 1.2, 0.50, 0.25, 0.09, 4.0);
        l.ponto(PEDESTAL[0], 3.4, PEDESTAL[2] - 0.9, 0.85, 0.95, 1.10, 2.8);
        l.ponto(PEDESTAL[0] + 0.9, 1.9, PEDESTAL[2] - 3.4, 0.50, 0.54, 0.64, 3.2);
        l.ponto(ARVORE[0], ARVORE[1] + 3.2, ARVORE[2] - 1.8, 0.45, 1.10, 1.30, 5.6);
        // The star light is 0 until estrelaPartida, then 0.35 + 0.85·comunidade (0.775 at
        // comunidade 0.5); the NATAL phase or degelado overrides it with 1.4.
        double est = es.estrelaPartida ? 0.35 + 0.85 * es.comunidade : 0.0;
        if ("NATAL".equals(es.fase) || es.degelado) est = 1.4;
        l.ponto(0, ESTRELA_Y, ARVORE[2] - 0.5, 1.25 * est, 1.00 * est, 0.55 * est, 5.5);
        l.ponto(GELO_AMANHA[0], 1.6, GELO_AMANHA[2], 0.25, 0.60, 0.85, 2.2);
        // One warm light per lit milestone, placed 1.3 above the tier top at the same angle as
        // that tier's torch in construirParada.
        for (int k = 0; k < 4; k++)
            if (es.marcos[k]) {
                double[] p = CofreObra.pa(RAIO[k], ARCO + 0.02, ALTURA[k] + 1.3);
                l.ponto(p[0], p[1], p[2], 1.3, 0.95, 0.45, 2.4);
            }
        // One light per lit strand, at the middle of the strand (f = 0.5), where the sag is
        // deepest.
        int acesas = cordasAcesas(es);
        for (int i = 0; i < acesas; i++) {
            double[] p = corda(i, 0.5);
            l.ponto(p[0], p[1], p[2], 0.75, 0.55, 0.30, 3.0);
        }
        // Gain is a fixed 0.9 when degelado, otherwise 1.0 + 0.16·calor.
        l.ganho = es.degelado ? 0.9 : 1.0 + 0.16 * aq;
        return l;
    }

    /**
     * Number of lit light strands (0 to 6): all six when degelado, otherwise floor(calor·6.01 +
     * 0.34) capped at 6; calor 0.5 gives floor(3.345) = 3, calor 0 gives 0 and calor 1 gives 6.
     */
    static int cordasAcesas(CofreEstado es) {
        return es.degelado ? 6 : (int) Math.round(Math.min(6.0, Math.floor(es.calor() * 6.01 + 0.34)));
    }

    /**
     * Point at fraction f (0 to 1) along strand i, which runs from a point 6.0 above the tree base
     * to its end post, sagging by up to 1.0 in the middle.
     */
    static double[] corda(int i, double f) {
        // The angles come in mirrored pairs from the center outward, so lit strands fill in as
        // -22°, +22°, -45° and so on; i must be 0 to 5.
        double ang = Math.toRadians(new double[]{-22, 22, -45, 45, -68, 68}[i]);
        double[] met = {ARVORE[0], ARVORE[1] + 6.0, ARVORE[2]};
        double[] fim = CofreObra.pa(11.2, ang, 5.6);
        double x = met[0] + (fim[0] - met[0]) * f;
        double z = met[2] + (fim[2] - met[2]) * f;
        // A straight line from start to end, minus sin(πf): the sag is 0 at both ends and 1.0 at f
        // = 0.5.
        double y = met[1] + (fim[1] - met[1]) * f - Math.sin(Math.PI * f) * 1.0;
        return new double[]{x, y, z};
    }

    /**
     * Rebuilds the static mesh: first the light, then floor, tiers, pedestal, props, tree, wall,
     * columns, hanging spikes, decorative boxes, strands and statue, all in one atlas batch except
     * the statue.
     */
    private void construirParada(CofreEstado es) {
        parada.limpar();
        // The light is built first because every CofreObra below bakes its colors against it.
        luz = montarLuz(es);
        CofreMalha.Lote lote = parada.lote(ATLAS, null, 0);
        CofreObra ob = new CofreObra(luz, lote);
        double aq = es.calor();
        // Identity matrix for parts placed directly in world space.
        double[] eye = CofreMat.id();

        boolean de = es.degelado;
        double[] AZUL = {0.45, 0.95, 1.15};
        double[] OUROC = {1.25, 0.95, 0.45};

        // Floor rings run between consecutive radii; the inner two use 24 segments and the rest
        // 48. When degelado, the rings from radius 5.5 outward pass 13 instead of 2 as their
        // integer argument (the same values as AGUA and PISO).
        double chaoR = de ? 17.0 : PISO_RAIO;
        double[] an = {0, 1.2, 2.3, 3.1, 3.98, 5.5, 7.2, 9.0, 11.0, 13.5, chaoR};
        CofreObra.Tom chaoC = de ? CofreObra.Tom.de(0.34, 0.44, 0.56) : CofreObra.Tom.de(0.40, 0.52, 0.78);
        for (int k = 0; k + 1 < an.length; k++)
            ob.anel(eye, an[k], an[k + 1], 0.0, -Math.PI, Math.PI, k < 2 ? 24 : 48,
                    de && k > 4 ? 13 : 2, chaoC);
        // A full disc 0.03 below the rings, spanning the whole floor radius.
        ob.anel(eye, 0, chaoR, -0.03, -Math.PI, Math.PI, 48, 2, chaoC);
        // A thin bright ring at radius 3.86 to 3.98, lifted 0.012 above the floor.
        ob.anel(eye, 3.86, 3.98, 0.012, -Math.PI, Math.PI, 64, 8, CofreObra.Tom.de(AZUL[0], AZUL[1], AZUL[2], 1.15));

        // foz takes -1 and +1 to mirror the parts: a strip at x = ±1.15 from z = -14 to -0.75,
        // plus eight chevrons every 1.5 units starting at z = -12.2, turned ±38°.
        for (int foz = -1; foz <= 1; foz += 2) {
            ob.caixa(eye, foz * 1.15 - 0.035, 0, -14, foz * 1.15 + 0.035, 0.014, -0.75, 8, 8, CofreObra.Tom.de(AZUL[0], AZUL[1], AZUL[2], 1.0), 1.4);
            for (int k = 0; k < 8; k++) {
                double[] m = CofreMat.mul(CofreMat.trans(foz * 0.42, 0.012, -12.2 + k * 1.5), CofreMat.rotY(foz * Math.toRadians(-38)));
                ob.caixa(m, -0.42, 0, -0.03, 0.42, 0.012, 0.03, 8, CofreObra.Tom.de(AZUL[0], AZUL[1], AZUL[2], 0.55));
            }
        }

        // The week is clamped to 1 to 4 to pick the one tier whose glass band glows gold; semana 0
        // still lights tier 1.
        int coluna = Math.max(1, Math.min(4, es.semana));
        for (int k = 0; k < 4; k++) {
            double rIn = RAIO[k] - MEIA_LARGURA, rOut = RAIO[k] + MEIA_LARGURA;
            // Each tier rises from the previous tier's top (or the floor for tier 0) to its own
            // top, so the tiers stack as steps.
            double h0 = k == 0 ? 0 : ALTURA[k - 1], h1 = ALTURA[k];
            CofreObra.Tom casca = de ? CofreObra.Tom.de(0.52, 0.60, 0.68) : CofreObra.Tom.de(0.80, 0.90, 1.02);
            CofreObra.Tom interno = CofreObra.Tom.grad(new double[]{0.30, 0.50, 0.85}, new double[]{0.55, 0.78, 1.05}, 0.05);
            // When degelado the shell passes 0 instead of 3 as its integer argument.
            ob.arco(eye, rIn, rOut, h0, h1, -ARCO, ARCO, 22, de ? 0 : 3, casca, 0, interno);

            // The lit band is off when degelado, so all four bands are then blue.
            boolean iluminada = (k + 1 == coluna) && !de;
            double[] fc = iluminada ? OUROC : AZUL;
            double[] mVidro = CofreMat.trans(0, 0, 0);
            // A thin band 0.012 deep along the inner edge of the tier, between 0.085 and 0.03
            // below its top.
            new CofreObra(luz, ob.lote).arco(mVidro, rIn - 0.012, rIn, h1 - 0.085, h1 - 0.03, -ARCO, ARCO, 22, 8,
                    CofreObra.Tom.de(fc[0], fc[1], fc[2], iluminada ? 1.5 : 0.95),
                    8, CofreObra.Tom.de(fc[0], fc[1], fc[2], iluminada ? 1.5 : 0.95));

            // One hexagonal plinth per day slot on this tier; k·7 + g + 1 gives days 1 to 7, 8 to
            // 14, 15 to 21 and 22 to 27.
            int gomos = k < 3 ? 7 : 6;
            for (int g = 0; g < gomos; g++) {
                Slot s = slot(k * 7 + g + 1);
                // Plinth size follows the slot scale, relative to 1.5: a tier 3 plinth is 2.01/1.5
                // ≈ 1.34 times larger than a tier 0 plinth.
                double altura = 0.50 * s.escala / 1.5;
                double larg = 0.44 * s.escala / 1.5;
                ob.prisma(CofreMat.trans(s.x, h1, s.z), 6, altura, larg, 0, 0.10, 12, CofreObra.Tom.de(0.5, 0.6, 0.78), s.giro, true);
            }

            // The throne is built only on the top tier at slot 28's x and z: a body up to TRONO -
            // 0.16, a gold band, then a cap reaching exactly TRONO.
            if (k == 3) {
                Slot s28 = slot(28);
                double raioT = 1.15, h = TRONO;
                double[] mT = CofreMat.trans(s28.x, h1, s28.z);
                ob.prisma(mT, 6, raioT * 1.12, raioT * 0.9, 0, h - 0.16, 0, CofreObra.Tom.grad(new double[]{0.34, 0.56, 0.92}, new double[]{0.62, 0.84, 1.08}, 0.05), Math.PI / 6, false);
                ob.prisma(mT, 6, raioT * 0.93, raioT * 0.93, h - 0.16, h - 0.10, 8, CofreObra.Tom.de(OUROC[0], OUROC[1], OUROC[2], 1.35), Math.PI / 6, false);
                ob.prisma(mT, 6, raioT * 1.0, raioT * 1.04, h - 0.10, h, 3, CofreObra.Tom.de(0.82, 0.92, 1.05, 0.03), Math.PI / 6, true);
            }

            // Four crystals on each side of every tier, rotated 3° to 8° past the arc end; radius,
            // height, width and tilt all come from hash(k, s, …), so each crystal keeps its shape
            // between rebuilds.
            for (int foz = -1; foz <= 1; foz += 2)
                for (int s = 0; s < 4; s++) {
                    double g = foz * (ARCO + Math.toRadians(3 + 5 * CofreMat.hash(k, s, 7)));
                    double r = RAIO[k] + (CofreMat.hash(k, s, 9) - 0.5) * 1.1;
                    double[] base = CofreObra.pa(r, g, h0);
                    double h = 1.0 + 2.1 * CofreMat.hash(k, s, 11) + k * 0.3;
                    double larg = 0.20 + 0.20 * CofreMat.hash(k, s, 13);
                    double[] m = CofreMat.mul(CofreMat.trans(base[0], base[1], base[2]),
                            CofreMat.rotZ(-foz * Math.toRadians(8 + 22 * CofreMat.hash(k, s, 15))),
                            CofreMat.rotX(Math.toRadians(-10 + 20 * CofreMat.hash(k, s, 17))));
                    ob.cristal(m, 6, larg, h, 7,
                            CofreObra.Tom.grad(new double[]{0.16, 0.34, 0.64}, new double[]{0.30, 0.56, 0.86}, 0.03),
                            CofreObra.Tom.grad(new double[]{0.30, 0.56, 0.86}, new double[]{0.55, 0.80, 1.00}, 0.16),
                            CofreMat.hash(k, s, 19) * 6);
                }

            // Torch post at the arc end; its flame box starts at 1.05 and its cap at 1.47 above
            // the tier top.
            double[] pf = CofreObra.pa(RAIO[k], ARCO + 0.02, h1);
            double[] fm = CofreMat.trans(pf[0], pf[1], pf[2]);
            ob.caixa(fm, -0.06, 0, -0.06, 0.06, 1.05, 0.06, 12, CofreObra.Tom.de(0.45, 0.55, 0.75));
            // A lit milestone gives the flame a brighter tone and passes 4 instead of 0 as its
            // integer argument.
            boolean fogo = es.marcos[k];
            ob.prisma(CofreMat.mul(fm, CofreMat.trans(0, 1.05, 0)), 4, 0.20, 0.26, 0, 0.42, fogo ? 4 : 0,
                    fogo ? CofreObra.Tom.de(1.3, 1.05, 0.6, 1.5) : CofreObra.Tom.de(0.35, 0.5, 0.75, 0.05), Math.PI / 4, true);
            ob.prisma(CofreMat.mul(fm, CofreMat.trans(0, 1.47, 0)), 4, 0.30, 0, 0, 0.24, 12, CofreObra.Tom.de(0.45, 0.55, 0.75), Math.PI / 4, false);
        }

        // Top platform from the outer edge of tier 3 (9.375) out to 17.0 across ±88°; ALTURA[3]
        // equals PLATAFORMA, so the lower height is nudged down by 0.001 so the two heights
        // differ.
        ob.arco(eye, RAIO[3] + MEIA_LARGURA, 17.0, ALTURA[3] - 0.001, PLATAFORMA,
                -Math.toRadians(88), Math.toRadians(88), 30, de ? 0 : 3,
                de ? CofreObra.Tom.de(0.50, 0.58, 0.66) : CofreObra.Tom.de(0.74, 0.86, 1.0), 0, CofreObra.Tom.de(0.4, 0.6, 0.9));

        // The pedestal is stacked bottom up: a wide base to 0.20, a ring, six braces, a column to
        // 0.80, a blue band to 0.85 and a top to PEDESTAL[1].
        double[] mp = CofreMat.trans(PEDESTAL[0], 0, PEDESTAL[2]);
        double top = PEDESTAL[1];
        ob.prisma(mp, 24, 1.90, 1.84, 0, 0.20, 12, CofreObra.Tom.grad(new double[]{0.30, 0.38, 0.55}, new double[]{0.48, 0.58, 0.78}, 0), 0, true);
        ob.anel(mp, 1.66, 1.82, 0.208, -Math.PI, Math.PI, 48, 4, CofreObra.Tom.de(1.15, 0.92, 0.50, 0.55));
        // Braces at 60° steps offset by 30°; each is placed 0.78 out, moved back 0.20 and tilted
        // -12° about Z.
        for (int k = 0; k < 6; k++) {
            double g = k * (Math.PI / 3) + Math.PI / 6;
            double[] m = CofreMat.mul(mp, CofreMat.rotY(g), CofreMat.trans(0.78, 0.20, 0));
            m = CofreMat.mul(m, CofreMat.trans(-0.20, 0, 0), CofreMat.rotZ(Math.toRadians(-12)));
            ob.caixa(m, -0.05, 0, -0.035, 0.05, 0.56, 0.035, 4, CofreObra.Tom.grad(new double[]{0.75, 0.60, 0.34}, new double[]{1.15, 0.92, 0.50}, 0.25));
        }
        ob.prisma(mp, 6, 0.6, 0.46, 0.20, 0.80, 12, CofreObra.Tom.grad(new double[]{0.34, 0.42, 0.60}, new double[]{0.52, 0.62, 0.84}, 0), 0, false);
        ob.prisma(mp, 6, 0.5, 0.52, 0.80, 0.85, 8, CofreObra.Tom.de(AZUL[0], AZUL[1], AZUL[2], 1.5), 0, false);
        ob.prisma(mp, 6, 0.7, 0.74, 0.85, top, 0, CofreObra.Tom.de(0.75, 0.92, 1.08, 0.08), 0, true);

        // Six rays on the floor around the center slot, 60° apart, each with two pairs of side
        // spurs at 52° that get shorter by 0.10 per step outward.
        for (int k = 0; k < 6; k++) {
            double[] m = CofreMat.mul(CofreMat.trans(0, 0.012, 1.15), CofreMat.rotY(k * (Math.PI / 3)));
            ob.caixa(m, -0.035, 0, 0.18, 0.035, 0.012, 1.55, 8, 8, CofreObra.Tom.de(AZUL[0], AZUL[1], AZUL[2], 0.85), 0.8);
            for (int foz = -1; foz <= 1; foz += 2)
                for (int s = 0; s < 2; s++) {
                    double[] mb = CofreMat.mul(m, CofreMat.trans(0, 0, 0.75 + s * 0.42), CofreMat.rotY(foz * Math.toRadians(52)));
                    ob.caixa(mb, -0.028, 0, 0, 0.028, 0.012, 0.36 - 0.10 * s, 8, CofreObra.Tom.de(AZUL[0], AZUL[1], AZUL[2], 0.7));
                }
        }

        // The ice pedestal base ends 0.06 below GELO_AMANHA[1], and a 0.06 blue cap fills the
        // rest, so its top sits exactly at the ice height.
        ob.prisma(CofreMat.trans(GELO_AMANHA[0], 0, GELO_AMANHA[2]), 6, 1.05, 0.95, 0, GELO_AMANHA[1] - 0.06, 12,
                CofreObra.Tom.grad(new double[]{0.30, 0.38, 0.55}, new double[]{0.50, 0.60, 0.80}, 0), 0.30, true);
        ob.prisma(CofreMat.trans(GELO_AMANHA[0], GELO_AMANHA[1] - 0.06, GELO_AMANHA[2]), 6, 0.90, 0.90, 0, 0.06, 8,
                CofreObra.Tom.de(AZUL[0], AZUL[1], AZUL[2], 1.2), 0.30, true);

        // The showcase stand follows the same stacking as the pedestal: its top face ends at
        // VITRINE[1], where the live pass floats the item.
        double[] mv = CofreMat.trans(VITRINE[0], 0, VITRINE[2]);
        ob.prisma(mv, 6, 0.62, 0.50, 0, VITRINE[1] - 0.14, 12,
                CofreObra.Tom.grad(new double[]{0.30, 0.38, 0.55}, new double[]{0.50, 0.60, 0.80}, 0), 0.50, false);
        ob.prisma(mv, 6, 0.52, 0.52, VITRINE[1] - 0.14, VITRINE[1] - 0.08, 8,
                CofreObra.Tom.de(OUROC[0], OUROC[1], OUROC[2], 1.3), 0.5, false);
        ob.prisma(mv, 6, 0.60, 0.64, VITRINE[1] - 0.08, VITRINE[1], 0,
                CofreObra.Tom.de(0.75, 0.92, 1.08, 0.08), 0.5, true);

        // Fire ring: nine stones at 40° steps, 0.74 from the center, with hashed sizes and turns.
        double[] mf = CofreMat.trans(FOGUEIRA[0], 0, FOGUEIRA[2]);
        for (int k = 0; k < 9; k++) {
            double g = 2 * Math.PI * k / 9.0;
            double rr = 0.13 + 0.06 * CofreMat.hash(k, 3, 1);
            double[] m = CofreMat.mul(mf, CofreMat.rotY(g), CofreMat.trans(0.74, 0, 0), CofreMat.rotY(CofreMat.hash(k, 5, 2)));
            ob.prisma(m, 5, rr * 1.25, rr * 0.8, 0, rr * 1.5, 12,
                    CofreObra.Tom.grad(new double[]{0.26, 0.28, 0.40}, new double[]{0.46, 0.46, 0.58}, 0), CofreMat.hash(k, 6, 2) * 6, true);
        }
        // Five logs leaning 62° about Z, at 72° steps with a 0.3 rad offset.
        for (int k = 0; k < 5; k++) {
            double g = 2 * Math.PI * k / 5.0 + 0.3;
            double[] m = CofreMat.mul(mf, CofreMat.rotY(g), CofreMat.trans(0.05, 0.08, 0), CofreMat.rotZ(Math.toRadians(62)));
            ob.caixa(m, -0.09, -0.10, -0.09, 0.09, 0.95, 0.09, 5, CofreObra.Tom.grad(new double[]{0.9, 0.5, 0.3}, new double[]{0.55, 0.40, 0.32}, 0.25));
        }
        ob.prisma(mf, 8, 0.5, 0.30, 0, 0.16, 6, CofreObra.Tom.de(1.4, 0.8, 0.4, 1.7), 0, true);

        // The tree stands on the platform: a trunk from 0 to 1.0, then a tapering body up to 5.2.
        double[] mt = CofreMat.trans(ARVORE[0], PLATAFORMA, ARVORE[2]);
        ob.prisma(mt, 6, 0.42, 0.22, 0, 1.0, 7, CofreObra.Tom.grad(new double[]{0.22, 0.40, 0.70}, new double[]{0.35, 0.65, 0.95}, 0.05), 0, false);
        ob.prisma(mt, 6, 0.34, 0.12, 1.0, 5.2, 7, CofreObra.Tom.grad(new double[]{0.45, 0.85, 1.05}, new double[]{0.80, 1.10, 1.20}, 1.1), 0, false);
        // Branch layers: layer a sits at 0.9 + 0.74a, reaches 3.7 - 0.58a and has 13 - a branches,
        // so layer 0 has 13 branches reaching 3.7 and layer 5 has 8 reaching 0.8.
        for (int a = 0; a < 6; a++) {
            double h = 0.9 + a * 0.74;
            double r = 3.7 - a * 0.58;
            int ramos = 13 - a;
            for (int k = 0; k < ramos; k++) {
                // Odd layers are shifted by half a step so their branches fall between those of
                // the layer below; the hash adds up to 0.15 rad of jitter.
                double g = 2 * Math.PI * (k + 0.5 * (a % 2)) / ramos + CofreMat.hash(a, k, 31) * 0.15;
                // The tilt is 104° to 118° about Z, more than a right angle.
                double inc = 104 + 14 * CofreMat.hash(a, k, 33);
                double[] m = CofreMat.mul(mt, CofreMat.trans(0, h, 0), CofreMat.rotY(g), CofreMat.rotZ(-Math.toRadians(inc)));
                double larg = 0.32 - a * 0.018;
                double comp = r * (0.85 + 0.3 * CofreMat.hash(a, k, 35));
                ob.cristal(m, 4, larg, comp, 7,
                        CofreObra.Tom.grad(new double[]{0.20, 0.55, 0.78}, new double[]{0.40, 0.88, 1.05}, 0.22 + 0.15 * aq),
                        CofreObra.Tom.grad(new double[]{0.40, 0.88, 1.05}, new double[]{0.95, 1.18, 1.22}, 0.80 + 0.40 * aq),
                        Math.PI / 4);
            }
        }
        // A crystal on top of the tree, starting at 4.9.
        ob.cristal(CofreMat.mul(mt, CofreMat.trans(0, 4.9, 0)), 6, 0.28, 1.4, 7,
                CofreObra.Tom.de(0.6, 0.95, 1.1, 0.3), CofreObra.Tom.de(0.95, 1.15, 1.2, 0.9), 0);

        if (!de) {
            double[] ut = CofreObra.uvTile(1);
            // Wall segment k spans k·5.5° to (k+1)·5.5°; each is split into three bands (0 to 2.7,
            // 2.7 to 6, 6 to 13) whose colors darken upward.
            for (int k = -PAREDE_GOMOS; k < PAREDE_GOMOS; k++) {
                double g1 = Math.toRadians(k * 5.5);
                double g2 = Math.toRadians((k + 1) * 5.5);
                double gm = (g1 + g2) / 2;
                // The normal is the negation of (sin, 0, cos) of the segment's middle angle,
                // shared by all four corners of the quad.
                double[] norm = {-Math.sin(gm), 0, -Math.cos(gm)};
                CofreObra.Tom c0 = CofreObra.Tom.de(0.20, 0.34, 0.62);
                CofreObra.Tom c1 = CofreObra.Tom.de(0.16, 0.30, 0.58);
                CofreObra.Tom c2 = CofreObra.Tom.de(0.07, 0.13, 0.30);
                double[] hs = {0, 2.7, 6.0, PAREDE_TOPO};
                CofreObra.Tom[] cs = {c0, c0, c1, c2};
                for (int f = 0; f < 3; f++) {
                    double[] a = CofreObra.pa(PAREDE_RAIO, g1, hs[f + 1]);
                    double[] b = CofreObra.pa(PAREDE_RAIO, g2, hs[f + 1]);
                    double[] cc = CofreObra.pa(PAREDE_RAIO, g2, hs[f]);
                    double[] dd = CofreObra.pa(PAREDE_RAIO, g1, hs[f]);
                    // Each quad lists its upper corners first with the upper band's color and its
                    // lower corners with the lower band's color, so color is blended up the wall.
                    lote.quad(ob.v(a, norm, ut[0], ut[1], cs[f + 1], 0), ob.v(b, norm, ut[2], ut[1], cs[f + 1], 0),
                            ob.v(cc, norm, ut[2], ut[3], cs[f], 0), ob.v(dd, norm, ut[0], ut[3], cs[f], 0));
                }
                // floorMod keeps the spacing even across negative k (k = -3 gives 0), so a pillar
                // stands at every third segment edge.
                if (Math.floorMod(k, 3) == 0) {
                    // Pillars within ±88°, over the platform, start at 2.7; the others start on
                    // the floor. Each one reaches height 13.7.
                    boolean pilarPlano = Math.abs(g1) <= Math.toRadians(88);
                    double pilarBase = pilarPlano ? 2.7 : 0;
                    double[] ph = CofreObra.pa(17.1, g1, pilarBase);
                    double[] m = CofreMat.mul(CofreMat.trans(ph[0], ph[1], ph[2]), CofreMat.rotY(g1));
                    ob.prisma(m, 4, 0.42, 0.30, 0, 13.7 - pilarBase, 1, CofreObra.Tom.grad(
                                    new double[]{0.30, 0.48, 0.80}, new double[]{0.10, 0.18, 0.36}, 0.02), Math.PI / 4, false);
                }
            }
        }

        // Eight columns as {angle in degrees, radius}; the first four stand on the platform, the
        // rest on the floor.
        double[][] coroas = {{-34, 14.6}, {34, 14.6}, {-62, 14.2}, {62, 14.2}, {-92, 12.6}, {92, 12.6}, {-104, 8.2}, {104, 7.4}};
        for (int k = 0; k < coroas.length; k++) {
            double g = Math.toRadians(coroas[k][0]);
            double[] b = CofreObra.pa(coroas[k][1], g, k < 4 ? PLATAFORMA : 0.0);
            double[] m = CofreMat.trans(b[0], b[1], b[2]);
            // When degelado the columns are 4 to 7 high from a hash, and full 14 otherwise; the
            // last two are narrower and darker.
            double h = de ? 4.0 + 3.0 * CofreMat.hash(k, 2, 41) : 14.0;
            double larg = k >= 6 ? 0.95 : 1.05;
            ob.prisma(m, 6, larg, larg * (de ? 0.5 : 0.82), 0, h, 1,
                    CofreObra.Tom.grad(k >= 6 ? new double[]{0.14, 0.24, 0.46} : new double[]{0.30, 0.48, 0.82}, new double[]{0.08, 0.15, 0.32}, 0.02), CofreMat.hash(k, 1, 43), de);
            ob.prisma(m, 6, larg * 1.25, larg * 1.02, 0, 0.55, 0, CofreObra.Tom.de(0.5, 0.72, 1.0, 0.03), CofreMat.hash(k, 1, 43), true);
            // The blue band on each column base is added only when not degelado.
            if (!de) ob.prisma(CofreMat.mul(m, CofreMat.trans(0, 0.55, 0)), 6, larg * 1.03, larg * 1.03, 0, 0.07, 8, CofreObra.Tom.de(AZUL[0], AZUL[1], AZUL[2], 0.9), CofreMat.hash(k, 1, 43), false);
            for (int s = 0; s < 3; s++) {
                double gs = CofreMat.hash(k, s, 45) * 6.28;
                double rs = larg + 0.25 + 0.5 * CofreMat.hash(k, s, 47);
                double[] ms = CofreMat.mul(m, CofreMat.trans(rs * Math.cos(gs), 0, rs * Math.sin(gs)), CofreMat.rotZ(Math.toRadians(-18 + 36 * CofreMat.hash(k, s, 49))), CofreMat.rotX(Math.toRadians(-14 + 28 * CofreMat.hash(k, s, 51))));
                ob.cristal(ms, 6, 0.16 + 0.14 * CofreMat.hash(k, s, 53), 0.9 + 1.6 * CofreMat.hash(k, s, 55), 7,
                        CofreObra.Tom.grad(new double[]{0.14, 0.30, 0.58}, new double[]{0.26, 0.50, 0.80}, 0.02),
                        CofreObra.Tom.grad(new double[]{0.26, 0.50, 0.80}, new double[]{0.50, 0.75, 0.98}, 0.12), 0);
            }
        }

        if (!de) {
            // Forty-six downward spikes between y = 12.2 and 13.0; those with |x| < 3 and z > 8
            // are skipped, which keeps the area over the tree empty.
            for (int k = 0; k < 46; k++) {
                double x = -14 + 28 * CofreMat.hash(k, 1, 61);
                double z = 1.5 + 14 * CofreMat.hash(k, 2, 61);
                if (Math.abs(x) < 3.0 && z > 8.0) continue;
                // The height uses the product of two hashes, so short spikes outnumber long ones.
                double h = 1.3 + 3.4 * CofreMat.hash(k, 3, 61) * CofreMat.hash(k, 4, 61);
                double larg = 0.14 + 0.30 * CofreMat.hash(k, 5, 61);
                double y = 12.2 + 0.8 * CofreMat.hash(k, 6, 61);
                // A turn of π about Z flips the prism to point down, with up to ±5° of tilt.
                double[] m = CofreMat.mul(CofreMat.trans(x, y, z), CofreMat.rotZ(Math.PI + Math.toRadians(-5 + 10 * CofreMat.hash(k, 7, 61))));
                ob.prisma(m, 5, larg, 0, 0, h, 0, CofreObra.Tom.grad(new double[]{0.12, 0.22, 0.42}, new double[]{0.45, 0.75, 1.05}, 0.12), CofreMat.hash(k, 8, 61) * 6, false);
            }
        }

        double[][] SELOS = {{1.25, 0.35, 0.32}, {0.38, 1.0, 0.48}, {0.4, 0.62, 1.25},
                            {1.25, 0.95, 0.38}, {0.95, 0.5, 1.25}, {1.1, 1.1, 1.15}};
        // 150 decorative boxes alternate sides by parity; three in every five k go on the platform
        // ring, the other two on the floor beside the tiers.
        for (int k = 0; k < 150; k++) {
            double g = k % 2 == 0 ? -1 : 1;
            double x, z, y;
            if (k % 5 < 3) {
                double ang = g * Math.toRadians(24 + 58 * CofreMat.hash(k, 1, 71));
                // Platform boxes sit between radius 11.4 and 16.0, at 24° to 82° from the center
                // line on the side chosen by g.
                double[] p = CofreObra.pa(11.4 + 4.6 * CofreMat.hash(k, 2, 71), ang, PLATAFORMA);
                x = p[0]; z = p[2]; y = PLATAFORMA;
            } else {
                x = g * (6.3 + 5.5 * CofreMat.hash(k, 1, 73));
                z = -3.6 + 5.6 * CofreMat.hash(k, 2, 73);
                y = 0;
                // Floor boxes are skipped inside the tier area (radius 4 to 10 and within ARCO +
                // 0.12 of the +z axis), and on the left side when x > -8.6.
                if (Math.hypot(x, z) > 4.0 && Math.atan2(Math.abs(x), z) < ARCO + 0.12 && Math.hypot(x, z) < 10.0) continue;
                if (g < 0 && x > -8.6) continue;
            }
            double tam = 0.38 + 0.55 * CofreMat.hash(k, 3, 71);
            double alt = tam * (0.7 + 0.7 * CofreMat.hash(k, 4, 71));
            boolean topper = CofreMat.hash(k, 5, 71) > 0.7;
            // A box is wrapped when its hash is below calor·0.9, so warmer states wrap more of
            // them on the next static rebuild.
            boolean embrulhado = CofreMat.hash(k, 6, 71) < aq * 0.9;
            // The hash times 5.999 picks one of the six colors, and a value just under 1 still
            // maps to index 5.
            double[] sel = SELOS[(int) (CofreMat.hash(k, 7, 71) * 5.999)];
            double[] fundo = embrulhado ? sel
                    : new double[]{0.30 + 0.12 * sel[0], 0.44 + 0.12 * sel[1], 0.66 + 0.10 * sel[2]};
            // sel is compared by reference; it is the same array taken from SELOS, so the fourth
            // color gets a red ribbon while the others get gold.
            double[] fita = embrulhado ? (sel == SELOS[3] ? new double[]{1.2, 0.30, 0.30} : new double[]{1.25, 1.0, 0.5})
                    : new double[]{0.55, 0.7, 0.9};
            double[] m = CofreMat.mul(CofreMat.trans(x, y + (topper ? 0.62 : 0), z), CofreMat.rotY(CofreMat.hash(k, 8, 71) * 6.28));
            ob.caixa(m, -tam / 2, 0, -tam / 2, tam / 2, alt, tam / 2, embrulhado ? 9 : 0,
                    CofreObra.Tom.grad(new double[]{fundo[0] * 0.7, fundo[1] * 0.7, fundo[2] * 0.7}, fundo, embrulhado ? 0.06 : 0.02));
            // Two crossed ribbon boxes, 18% of the box width, reaching 0.01 past the sides and
            // 0.012 above the top.
            double fw = tam * 0.09, eps = 0.01;
            ob.caixa(m, -fw, 0, -tam / 2 - eps, fw, alt + 0.012, tam / 2 + eps, 10, CofreObra.Tom.de(fita[0], fita[1], fita[2], embrulhado ? 0.12 : 0.02));
            ob.caixa(m, -tam / 2 - eps, 0, -fw, tam / 2 + eps, alt + 0.012, fw, 10, CofreObra.Tom.de(fita[0], fita[1], fita[2], embrulhado ? 0.12 : 0.02));
        }

        int acesas = cordasAcesas(es);
        double[][] CORDAO = {{1.35, 1.0, 0.45}, {1.35, 0.35, 0.30}, {0.4, 1.2, 0.5}, {0.45, 0.95, 1.3}};
        // All six strands get an end post from the platform up to 0.10 above the strand end, but
        // bulbs only go on the lit ones.
        for (int i = 0; i < 6; i++) {
            double[] fim = corda(i, 1.0);
            ob.caixa(CofreMat.trans(fim[0], PLATAFORMA, fim[2]), -0.07, 0, -0.07, 0.07, fim[1] - PLATAFORMA + 0.10, 0.07, 12, CofreObra.Tom.de(0.4, 0.5, 0.7));
            if (i >= acesas) continue;
            int bolas = 16;
            for (int s = 0; s < bolas; s++) {
                // Bulbs sit at the centers of 16 equal parts, f = (s + 0.5)/16, each with a wire
                // to the next; the last has none, giving 15 wires per strand. Colors cycle through
                // CORDAO offset by strand index.
                double f = (s + 0.5) / bolas;
                double[] p = corda(i, f);
                double d = 0.075;
                ob.caixa(CofreMat.trans(p[0], p[1] - 0.14, p[2]), -d, 0, -d, d, 0.15, d, 8,
                        CofreObra.Tom.de(CORDAO[(s + i) % 4][0], CORDAO[(s + i) % 4][1], CORDAO[(s + i) % 4][2], 1.7));
                if (s < bolas - 1) {
                    double[] p2 = corda(i, (s + 1.5) / bolas);
                    fio(ob, p, p2);
                }
            }
        }

        if (!de) {
            // The statue is baked only when not degelado and only if the model lookup returns a
            // model, into its own batch with the model's texture; construirViva finds this batch
            // by that texture to change its glow.
            CofreModelos.Modelo idolo = modelos.modelo("evento/rei_boreal");
            if (idolo != null) {
                CofreMalha.Lote li = parada.lote(idolo.textura, idolo.brilho, 0);
                double[] mi = CofreMat.mul(CofreMat.trans(EFIGIE[0], EFIGIE[1], EFIGIE[2]), CofreMat.escala(ESCALA_EFIGIE / 16.0));
                double[][] mats = idolo.geo.matrizes("rei_boreal.estatua", 0, mi);
                idolo.geo.assar(li, mats, luz, new double[]{1.25, 1.65, 2.3}, Set.of("lamina"), null);
            }
        }
    }

    /**
     * Thin box from point a to point b: turns +z toward b with yaw atan2(dx, dz) and pitch
     * -asin(dy/l), then stretches 0 to l along z. The two points must differ, because l is the
     * divisor in the pitch.
     */
    private static void fio(CofreObra ob, double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2], l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double yaw = Math.atan2(dx, dz), pitch = -Math.asin(dy / l);
        double[] m = CofreMat.mul(CofreMat.trans(a[0], a[1], a[2]), CofreMat.rotY(yaw), CofreMat.rotX(pitch));
        double b2 = 0.012;
        ob.caixa(m, -b2, -b2, 0, b2, b2, l, 12, CofreObra.Tom.de(0.25, 0.30, 0.40));
    }

    /**
     * Bakes the idle gifts on their slots. The pedestal gift, the frozen next-day gift and the
     * hovered gift are left out here because construirViva draws them every frame.
     */
    private void construirPresentes(CofreEstado es) {
        presentes.limpar();
        if (soFundo) return;
        int ped = es.noPedestal();
        presentes.lote(null, null, 1);

        // Runs from day 29 down when es.rei, otherwise from 28; es.dias needs at least that many
        // entries.
        for (int dia = es.rei ? 29 : 28; dia >= 1; dia--) {
            CofreEstado.Dia d = es.dias[dia - 1];
            // The next-day gift is skipped only while frozen; once degelado it is drawn on its
            // slot like the rest.
            if (dia == ped || (dia == es.amanha && !es.degelado) || dia == es.sobMouse) continue;
            var mod = modelos.presente(CofreModelos.embrulho(d.emb, dia));
            if (mod == null) continue;
            Slot s = slot(dia);
            double[] m = CofreMat.mul(CofreMat.trans(s.x, s.y, s.z), CofreMat.rotY(s.giro),
                    CofreMat.escala(s.escala * (d.estado == 0 ? 0.86 : 1.0) / 16.0));
            var lt = presentes.lote(mod.textura, mod.brilho, 0);
            if (d.estado == 0) {
                // Opened gifts are posed with "aberto" at time 0.6, dimmed with apagado, and
                // passed Set.of("luz") as the fifth argument.
                mod.geo.assar(lt, mod.geo.matrizes("aberto", 0.6, m), luz, apagado(mod.tinta), Set.of("luz"), null);
                continue;
            }
            // Estado 4 while not degelado draws the gift with its idle pose and a frosted tint,
            // plus a 0.07-high seven-sided cap at the slot base, using the day number as its turn.
            if (d.estado == 4 && !es.degelado) {
                mod.geo.assar(lt, mod.geo.matrizes("idle", 0, m), luz, geada(mod.tinta), null, null);
                CofreObra ob = new CofreObra(luz, presentes.lote(ATLAS, null, 0));
                double altura = 0.60 * s.escala / 1.5;
                double topo = 0.50 * s.escala / 1.5;
                ob.prisma(CofreMat.trans(s.x, s.y, s.z), 7, altura, topo, 0, 0.07, 3,
                        CofreObra.Tom.de(0.85, 0.95, 1.05), dia, true);
                continue;
            }
            // Every other estado is baked idle at time 0 with the model's own tint.
            mod.geo.assar(lt, mod.geo.matrizes("idle", 0, m), luz, mod.tinta, null, null);
        }

    }

    /* azulado, palido: cinza frio, quase branco. */
    static double[] geada(double[] c) {
        // Pulls each channel toward 1 as c·0.45 + 0.55, then scales by 0.62, 0.78 and 1.02 to tint
        // it blue; red {1, 0, 0} becomes about {0.62, 0.43, 0.56}.
        double g = c[0] * 0.45 + 0.55, h = c[1] * 0.45 + 0.55, a = c[2] * 0.45 + 0.55;
        return new double[]{g * 0.62, h * 0.78, a * 1.02};
    }

    /* escuro e quase sem saturacao. */
    static double[] apagado(double[] c) {
        // Keeps 30% of each channel and 70% of their mean, then scales by 0.5, 0.54 and 0.62; red
        // {1, 0, 0} becomes about {0.27, 0.13, 0.14}.
        double m = (c[0] + c[1] + c[2]) / 3, k = 0.3;
        return new double[]{(c[0] * k + m * (1 - k)) * 0.5, (c[1] * k + m * (1 - k)) * 0.54, (c[2] * k + m * (1 - k)) * 0.62};
    }

    /**
     * Returns a new array with the first three channels multiplied by k.
     */
    static double[] vezes(double[] c, double k) { return new double[]{c[0] * k, c[1] * k, c[2] * k}; }

    /**
     * Refills the per-frame mesh: aurora or sunbeams, star, tree sparkles, statue eyes, fire,
     * strand bulbs, torches, day markers, the hovered gift, the pedestal gift and its opening
     * effects, the showcase, the ice, and snow.
     */
    private void construirViva(CofreEstado es, double[] cam) {
        viva.limpar();
        if (soFundo) return;
        double t = es.tempo, aq = es.calor();
        // Camera axes: eye[0] is used as the sideways vector that camera-facing quads and beams
        // spread along, and eye[2] offsets some halos.
        double[][] eye = CofreCamera.eixos(cam);
        // Batches: halos on the HALO texture in layer 2, untextured colored quads in layer 2 and
        // layer 1, and solid shapes on the atlas in layer 0.
        CofreMalha.Lote halo = viva.lote(HALO, null, 2);
        CofreMalha.Lote cet = viva.lote(null, null, 2);
        CofreMalha.Lote cetF = viva.lote(null, null, 1);
        CofreObra obj = new CofreObra(luz, viva.lote(ATLAS, null, 0));

        if (!es.degelado) {
            // Three aurora curtains, each split into 44 pieces over -62° to +62°; curtain k sits
            // at radius 16.6 - 0.5k and 1.5k higher.
            for (int k = 0; k < 3; k++)
                for (int g = 0; g < 44; g++) {
                    double g0 = Math.toRadians(-62 + g * 124.0 / 44), g1 = Math.toRadians(-62 + (g + 1) * 124.0 / 44);
                    double r = 16.6 - k * 0.5;
                    // Per-edge intensity from onda, so neighboring pieces share their edge values
                    // and the curtain has no steps.
                    double on0 = onda(g0, t, k), on1 = onda(g1, t, k);
                    double h0 = 4.6 + k * 1.5 + 1.2 * Math.sin(g0 * 3.1 + k * 2 + t * 0.11);
                    double h1 = 4.6 + k * 1.5 + 1.2 * Math.sin(g1 * 3.1 + k * 2 + t * 0.11);
                    double alt = 6.5 - k * 0.8;
                    double[] cMain = k == 1 ? new double[]{0.25, 0.75, 1.0} : new double[]{0.20, 1.0, 0.62};
                    double ap = 0.48 + 0.10 * aq;
                    // Each piece is two quads that meet at 30% of the curtain height: the upper
                    // one fades from that line to clear at the top, the lower one from that line
                    // to clear at the base.
                    CofreObra.quadCor(cet, CofreObra.pa(r, g0, h0 + alt), CofreObra.pa(r, g1, h1 + alt),
                            CofreObra.pa(r, g1, h1 + alt * 0.3), CofreObra.pa(r, g0, h0 + alt * 0.3), 0.55, 0.35, 0.95, 0, 0, on1 * ap * 0.9, on0 * ap * 0.9);
                    CofreObra.quadCor(cet, CofreObra.pa(r, g0, h0 + alt * 0.3), CofreObra.pa(r, g1, h1 + alt * 0.3),
                            CofreObra.pa(r, g1, h1), CofreObra.pa(r, g0, h0), cMain[0], cMain[1], cMain[2], on0 * ap, on1 * ap, 0, 0);
                }
        } else {
            // When degelado the aurora is replaced by two sunbeams coming down from height 13.
            feixe(cet, eye, 0, 13.0, 6.0, 0, 0, 6.0, 2.2, 5.5, 1.0, 0.88, 0.60, 0.16);
            feixe(cet, eye, -4, 13.0, 2.0, -5, 0, 1.0, 1.5, 3.5, 1.0, 0.90, 0.65, 0.10);
        }

        if (!es.degelado) {
            feixe(cet, eye, -7.5, 13.0, 7.0, -3, 0, 2.5, 1.2, 3.2, 0.35, 0.75, 1.0, 0.045 + 0.01 * Math.sin(t * 0.3));
            feixe(cet, eye, 6.5, 13.0, 9.0, 4.2, 0, 3.5, 1.0, 2.8, 0.30, 0.90, 0.80, 0.040 + 0.01 * Math.sin(t * 0.27 + 2));
            // Six floor glows on the platform at radius 10.6, from -50° to +50° in 20° steps, each
            // swaying ±4°.
            for (int k = 0; k < 6; k++) {
                double g = Math.toRadians(-50 + 20 * k + 4.0 * Math.sin(t * 0.1 + k));
                double[] p = CofreObra.pa(10.6, g, 2.75);
                CofreObra.haloChao(halo, p[0], p[1], p[2], 3.4, 0.55, 0.80, 1.0, 0.10);
            }
        }

        double STX = ARVORE[0], STY = ESTRELA_Y, STZ = ARVORE[2] - 0.2;
        // natal is true in the NATAL phase, or in PRAZO_EXTRA while not degelado.
        boolean natal = "NATAL".equals(es.fase) || ("PRAZO_EXTRA".equals(es.fase) && !es.degelado);
        if (es.estrelaPartida && !es.degelado) {
            double est = natal ? 1.0 : es.comunidade;
            // est is the star's completion: 1 at natal, otherwise comunidade. It sets the shard
            // glow and how tightly the shards gather.
            double nav = 0.45 + 0.35 * est;
            CofreObra.Tom A = CofreObra.Tom.de(1.4, 1.02, 0.42, nav);
            int pontos = 14;
            for (int k = 0; k < pontos; k++) {
                double velocidade = 0.16 + 0.05 * CofreMat.hash(k, 1, 81);
                // Even shards orbit one way and odd ones the other; the k·2.399 offset spreads
                // their starting angles.
                double g = t * velocidade * (k % 2 == 0 ? 1 : -1) + k * 2.399;
                // Orbit radius 0.28 + (1.75 to 2.35)·(1 - est)²: at est 0 shards spread up to
                // 2.63, at est 0.5 up to 0.87, and at est 1 all sit at 0.28.
                double raio = 0.28 + (1.75 + 0.6 * CofreMat.hash(k, 2, 81)) * (1 - est) * (1 - est);
                double h = ESTRELA_Y + Math.sin(t * 0.5 + k) * 0.12 + (CofreMat.hash(k, 3, 81) - 0.5) * 1.5 * (1 - est);
                double[] mp = CofreMat.mul(CofreMat.trans(STX + raio * Math.cos(g), h, STZ + raio * Math.sin(g) * 0.6),
                        CofreMat.rotY(t * 0.7 + k), CofreMat.rotZ(0.6 + k));
                double larg = 0.16 + 0.20 * CofreMat.hash(k, 4, 81);
                double ponta = 0.45;
                obj.prisma(mp, 4, larg * ponta, 0, 0, larg * 1.6, 7, A, 0, false);
                obj.prisma(CofreMat.mul(mp, CofreMat.rotZ(Math.PI)), 4, larg * ponta, 0, 0, larg * 1.1, 7, A, 0, false);
            }
            // At natal five crystals at 72° steps turn about the star, forming the star shape.
            if (natal) {
                for (int k = 0; k < 5; k++) {
                    double eixoG = 2 * Math.PI * k / 5.0;
                    double[] mx = CofreMat.mul(CofreMat.trans(STX, STY, STZ), CofreMat.rotY(t * 0.25), CofreMat.rotZ(eixoG));
                    obj.cristal(mx, 4, 0.34, 1.35, 7, CofreObra.Tom.de(1.4, 1.00, 0.40, 0.5), CofreObra.Tom.de(1.45, 1.15, 0.55, 0.75), Math.PI / 4);
                }
            }
            // The star halo grows with est from 1.6 up to 4.2 and pulses by ±15%.
            CofreObra.halo(halo, eye, STX, STY, STZ, (1.6 + 2.6 * est) * (0.85 + 0.15 * Math.sin(t * 1.3)), 1.0, 0.82, 0.45, 0.20 + 0.50 * est);
            CofreObra.halo(halo, eye, STX, STY, STZ, 0.7 + 0.9 * est, 1.0, 0.95, 0.80, 0.25 + 0.6 * est);
        }

        CofreObra.halo(halo, eye, ARVORE[0], ARVORE[1] + 3.2, ARVORE[2] - 0.6, 5.6, 0.25, 0.75, 1.0, 0.24 + 0.06 * Math.sin(t * 0.7));
        // Thirty sparkles over the tree; k % 6 picks a branch layer with the same height and reach
        // as in construirParada, moved in to 95% and down by 30% of the reach.
        for (int k = 0; k < 30; k++) {
            int a = k % 6;
            double g = CofreMat.hash(k, 1, 91) * 6.28;
            double r = (3.7 - a * 0.58) * 0.95;
            double h = ARVORE[1] + 0.9 + a * 0.74 - r * 0.3;
            // The negative half of the sine is clamped to 0, so each sparkle is dark for part of
            // its cycle.
            double pisco = Math.max(0, Math.sin(t * (1.1 + CofreMat.hash(k, 2, 91)) + k * 1.7));
            CofreObra.halo(halo, eye, ARVORE[0] + r * Math.cos(g), h, ARVORE[2] + r * Math.sin(g), 0.16 + 0.10 * pisco, 0.7, 1.0, 1.0, 0.25 + 0.6 * pisco * pisco);
        }

        if (!es.degelado) {
            var idolo = modelos.modelo("evento/rei_boreal");
            double sc = ESCALA_EFIGIE / 16.0;
            double yo = EFIGIE[1] + 8.378124999999999;
            double zo = EFIGIE[2] - 0.7875;
            double brilho = 0.22 + 0.06 * Math.sin(t * 0.6) + es.olhosRei;
            // The statue glow is set each frame by changing brilhoGanho on the parada batches with
            // the statue texture, not by rebuilding: 0.25 + 1.4·olhosRei, capped at 1.6.
            if (idolo != null) for (var lt : parada.lotes) if (idolo.textura.equals(lt.textura)) lt.brilhoGanho = (float) Math.min(1.6, 0.25 + es.olhosRei * 1.4);
            // One pair of halos per eye, at ±1.9 model units scaled by ESCALA_EFIGIE/16; both grow
            // with olhosRei.
            for (int o = -1; o <= 1; o += 2) {
                double xo = EFIGIE[0] + o * 1.9 * sc;
                CofreObra.halo(halo, eye, xo, yo, zo, 0.22 + 0.5 * es.olhosRei, 0.45, 0.85, 1.0, Math.min(1.0, brilho * 1.4));
                CofreObra.halo(halo, eye, xo, yo, zo, 0.9 + 1.4 * es.olhosRei, 0.20, 0.55, 1.0, Math.min(1.0, brilho * 0.5));
            }
        }

        double fx = FOGUEIRA[0], fz = FOGUEIRA[2];
        // The fire height scale grows from 1.25 to 1.55 with warmth.
        double fogo = 1.25 + 0.30 * aq;
        for (int k = 0; k < 7; k++) {
            double anim = t * (2.3 + 0.5 * CofreMat.hash(k, 1, 101)) + k * 1.9;
            double g = k * 0.9;
            // Seven flames on a small ring 0.26 around the fire; the tip sways on its own phase
            // while the base stays put.
            double ox = fx + Math.cos(g) * 0.26, oz = fz + Math.sin(g) * 0.26;
            double altura = (0.75 + 0.55 * Math.abs(Math.sin(anim))) * fogo;
            double larg = 0.27 + 0.08 * Math.sin(anim * 1.7);
            double hx = ox + Math.sin(anim * 0.8) * 0.16, hz = oz + Math.cos(anim * 0.6) * 0.10;
            double[] r = eye[0];
            double[] topo = {hx, 0.15 + altura, hz};
            // The tip is passed twice, so each flame is a camera-facing triangle whose base
            // spreads along eye[0], with an inner core at half width and 55% height.
            CofreObra.quadCor(cet, topo, topo, new double[]{ox + r[0] * larg, 0.15, oz + r[2] * larg}, new double[]{ox - r[0] * larg, 0.15, oz - r[2] * larg},
                    1.0, 0.55 + 0.25 * CofreMat.hash(k, 2, 101), 0.18, 0, 0, 0.75, 0.75);
            double[] cmid = {hx * 0.5 + ox * 0.5, 0.15 + altura * 0.55, hz * 0.5 + oz * 0.5};
            CofreObra.quadCor(cet, cmid, cmid, new double[]{ox + r[0] * larg * 0.5, 0.15, oz + r[2] * larg * 0.5}, new double[]{ox - r[0] * larg * 0.5, 0.15, oz - r[2] * larg * 0.5},
                    1.0, 0.92, 0.55, 0, 0, 0.8, 0.80);
        }
        for (int k = 0; k < 14; k++) {
            // vida is the ember's place in its rise, from 0 to 1; the fraction restarts it at the
            // bottom, so it climbs from 0.5 to 3.7 while it shrinks and fades.
            double vida = (t * (0.35 + 0.25 * CofreMat.hash(k, 1, 111)) + CofreMat.hash(k, 2, 111)) % 1.0;
            double ex = fx + (CofreMat.hash(k, 3, 111) - 0.5) * 0.5 + Math.sin(t * 1.4 + k) * 0.25 * vida;
            double ey = 0.5 + vida * 3.2, ez = fz + (CofreMat.hash(k, 4, 111) - 0.5) * 0.5;
            CofreObra.halo(halo, eye, ex, ey, ez, 0.05 + 0.03 * (1 - vida), 1.0, 0.65, 0.25, (1 - vida) * 0.9);
        }
        // Fast flicker from two sines: it ranges from 0.72 to 1.0.
        double pulso = 0.86 + 0.09 * Math.sin(t * 9.1) + 0.05 * Math.sin(t * 23.7);
        CofreObra.halo(halo, eye, fx, 0.75, fz, 1.90 * fogo, 1.0, 0.55, 0.18, 0.42 * pulso);
        CofreObra.halo(halo, eye, fx, 0.55, fz, 0.70, 1.0, 0.85, 0.50, 0.50 * pulso);
        CofreObra.haloChao(halo, fx, 0.02, fz, 5.2, 1.0, 0.50, 0.15, 0.30 * pulso);
        CofreObra.halo(halo, eye, fx, 1.10, fz, 3.4 * fogo, 1.0, 0.50, 0.16, 0.16 * pulso);

        // Bulb halos follow the same 16 positions per lit strand as the bulb boxes, 0.07 lower, in
        // the same color order.
        int acesas = cordasAcesas(es);
        double[][] CORES = {{1.0, 0.8, 0.4}, {1.0, 0.3, 0.25}, {0.35, 1.0, 0.45}, {0.4, 0.8, 1.0}};
        for (int i = 0; i < acesas; i++)
            for (int s = 0; s < 16; s++) {
                double[] p = corda(i, (s + 0.5) / 16.0);
                double[] c = CORES[(s + i) % 4];
                double fica = 0.65 + 0.35 * Math.sin(t * 2.2 + s * 2.1 + i * 1.3);
                CofreObra.halo(halo, eye, p[0], p[1] - 0.07, p[2], 0.34, c[0], c[1], c[2], 0.55 * fica);
            }

        // Torch halos only for lit milestones, 0.04 below the light placed in montarLuz.
        for (int k = 0; k < 4; k++) {
            if (!es.marcos[k]) continue;
            double[] p = CofreObra.pa(RAIO[k], ARCO + 0.02, ALTURA[k] + 1.26);
            CofreObra.halo(halo, eye, p[0], p[1], p[2], 0.95, 1.0, 0.80, 0.40, 0.50 + 0.08 * Math.sin(t * 3.0 + k));
        }

        final int ped = es.noPedestal();
        // Markers for days 1 to 28; the pedestal day gets only a small floor glow and nothing
        // else.
        for (int dia = 1; dia <= 28; dia++) {
            CofreEstado.Dia d = es.dias[dia - 1];
            Slot s = slot(dia);
            double pisca = 0.6 + 0.4 * Math.sin(t * 3.2 + dia);
            if (dia == ped) {
                CofreObra.haloChao(halo, s.x, s.y + 0.012, s.z, 0.62 * s.escala / 1.5, 0.40, 0.90, 1.0, 0.25);
                continue;
            }
            // Estado 1 (gold) and 2 (orange) get a spinning double pyramid floating 1.25·scale
            // above the slot, bobbing ±0.08.
            if (d.estado == 1 || d.estado == 2) {
                boolean dour = d.estado == 1;
                double altura = 1.25 * s.escala, h = s.y + altura + 0.08 * Math.sin(t * 2.4 + dia);
                double[] mr = CofreMat.mul(CofreMat.trans(s.x, h, s.z), CofreMat.rotY(t * 1.8 + dia));
                CofreObra.Tom A = dour ? CofreObra.Tom.de(1.4, 1.1, 0.45, 1.2) : CofreObra.Tom.de(1.45, 0.8, 0.25, 1.2), B = A;
                obj.prisma(mr, 4, 0.16, 0, 0, 0.26, 8, A, 0, false);
                obj.prisma(CofreMat.mul(mr, CofreMat.rotZ(Math.PI)), 4, 0.16, 0, 0, 0.20, 8, B, 0, false);
                CofreObra.halo(halo, eye, s.x, h, s.z, 0.60, 1.0, dour ? 0.85 : 0.6, 0.30, 0.55 + 0.3 * pisca);
            }
            // Floor glow and a tall halo pushed 0.9 along -eye[2], both pulsing with pisca between
            // 0.2 and 1.0; estado 3 gets only a dim fixed floor glow.
            if (d.estado == 1) {
                CofreObra.haloChao(halo, s.x, s.y + 0.012, s.z, 0.95 * s.escala / 1.5, 1.0, 0.82, 0.40, 0.75 * pisca);
                CofreObra.halo2(halo, eye, s.x - eye[2][0] * 0.9, s.y + 0.80 * s.escala, s.z - eye[2][2] * 0.9, 0.75 * s.escala, 1.5 * s.escala, 1.0, 0.85, 0.40, 0.42 + 0.16 * pisca);
            } else if (d.estado == 2) {
                CofreObra.haloChao(halo, s.x, s.y + 0.012, s.z, 0.95 * s.escala / 1.5, 1.0, 0.62, 0.22, 0.70 * pisca);
                CofreObra.halo2(halo, eye, s.x - eye[2][0] * 0.9, s.y + 0.80 * s.escala, s.z - eye[2][2] * 0.9, 0.75 * s.escala, 1.5 * s.escala, 1.0, 0.68, 0.26, 0.42 + 0.16 * pisca);
            } else if (d.estado == 3) {
                CofreObra.haloChao(halo, s.x, s.y + 0.012, s.z, 0.80 * s.escala / 1.5, 0.60, 0.70, 0.85, 0.30);
            }
        }
        // The center slot glows only when es.rei is set, the pedestal holds some other day, and
        // day 29 has estado 1.
        if (es.rei && ped != 29 && es.dias[28].estado == 1) {
            Slot s = slot(29);
            double pisca = 0.7 + 0.3 * Math.sin(t * 2.6);
            CofreObra.haloChao(halo, s.x, s.y + 0.012, s.z, 2.0, 1.0, 0.82, 0.40, 0.80 * pisca);
            CofreObra.halo2(halo, eye, s.x - eye[2][0] * 0.9, s.y + 1.3, s.z - eye[2][2] * 0.9, 1.3, 2.6, 1.0, 0.85, 0.45, 0.40 * pisca);
        }

        // Draws the hovered gift that construirPresentes left out, unless it is on the pedestal or
        // is the frozen next-day gift, which have their own drawing.
        if (es.sobMouse > 0 && es.sobMouse != ped && (es.sobMouse != es.amanha || es.degelado)) {
            CofreEstado.Dia d = es.dias[es.sobMouse - 1];
            var mod = modelos.presente(CofreModelos.embrulho(d.emb, d.d));
            if (mod != null) {
                Slot s = slot(d.d);
                // Raised 0.08 and scaled up 8% over its idle placement.
                double[] m = CofreMat.mul(CofreMat.trans(s.x, s.y + 0.08, s.z), CofreMat.rotY(s.giro), CofreMat.escala(s.escala * 1.08 / 16.0));
                boolean aberto = d.estado == 0;
                boolean geado = d.estado == 4 && !es.degelado;
                // Opened and frosted gifts keep a fixed pose at time 0.6; any other gift plays
                // "selecionado" on the scene clock.
                String anim = aberto ? "aberto" : geado ? "idle" : "selecionado";
                double tA = aberto || geado ? 0.6 : t;
                double[] tinta = geado ? vezes(geada(mod.tinta), 1.15) : vezes(mod.tinta, 1.12);
                mod.geo.assar(viva.lote(mod.textura, mod.brilho, 0), mod.geo.matrizes(anim, tA, m), this.luz, tinta, aberto ? Set.of("luz") : null, null);
                int cor = CofreEstado.COR_RARIDADE[d.emb];
                // COR_RARIDADE holds packed 0xRRGGBB values; each byte is shifted out and divided
                // by 255 (0xFF8040 gives 1.0, 0.50, 0.25).
                CofreObra.haloChao(halo, s.x, s.y + 0.014, s.z, 1.05 * s.escala / 1.5, (cor >> 16 & 0xFF) / 255.0, (cor >> 8 & 0xFF) / 255.0, (cor & 0xFF) / 255.0, 0.8);
            }
        }

        // noPedestal gives the day on the pedestal, or 0 when it is empty.
        if (ped > 0) {
            CofreEstado.Dia d = es.dias[ped - 1];
            var mod = modelos.presente(CofreModelos.embrulho(d.emb, ped));
            if (mod != null) {
                double sc = ESCALA_HEROI / 16.0;
                // The model is tilted about a pivot at half of caixa[4], and caixa[4] also gives
                // the top height.
                double hcx = mod.geo.caixa[4] / 2, hcy = mod.geo.caixa[4];
                boolean abrindo = es.abrirT >= 0.0;
                boolean cheio = d.estado == 0 && !abrindo;
                // Animation choice: an opened gift that is not opening shows "aberto"; while
                // opening, "abrir" until abrirT reaches the "abrir" length, then "aberto";
                // otherwise "chacoalha" when chacoalha > 0.02, "selecionado" when selecionado > 0,
                // else "idle".
                String anim = cheio ? "aberto" : abrindo ? (es.abrirT >= mod.geo.duracao("abrir") ? "aberto" : "abrir")
                        : es.chacoalha > 0.02 ? "chacoalha" : es.selecionado > 0 ? "selecionado" : "idle";
                // While opening, "aberto" plays from the end of "abrir": with a length of 1.0 and
                // abrirT 1.4 it is posed at 0.4. In every other case the scene clock is used.
                double tA = "abrir".equals(anim) ? es.abrirT
                        : "aberto".equals(anim) && es.abrirT >= 0.0 ? es.abrirT - mod.geo.duracao("abrir") : t;

                double[] mb = CofreMat.mul(CofreMat.trans(PEDESTAL[0], PEDESTAL[1], PEDESTAL[2]), CofreMat.rotY(es.giro), CofreMat.escala(sc));
                // Turns about Y by es.giro, then tilts about X by giroX around the pivot: move up
                // hcx, rotate, move back down.
                mb = CofreMat.mul(mb, CofreMat.mul(CofreMat.trans(0, hcx, 0), CofreMat.rotX(es.giroX), CofreMat.trans(0, -hcx, 0)));
                boolean geada = d.estado == 4 && !es.degelado;
                // A frosted pedestal gift (estado 4 while not degelado) is held at idle time 0
                // whatever the chosen animation.
                double[][] mats = mod.geo.matrizes(geada ? "idle" : anim, geada ? 0.0 : tA, mb);
                double[] tinta = geada ? vezes(geada(mod.tinta), 1.1) : mod.tinta;
                mod.geo.assar(viva.lote(mod.textura, mod.brilho, 0), mats, this.luz, tinta, cheio ? Set.of("luz") : null, Set.of("luz"));

                // While opening, the glow color comes from d.vis; otherwise it comes from d.emb.
                int cor = CofreEstado.COR_RARIDADE[abrindo ? d.vis : d.emb];
                double cr = (cor >> 16 & 0xFF) / 255.0, cg = (cor >> 8 & 0xFF) / 255.0, cb = (cor & 0xFF) / 255.0;
                // 1.9/16 is the model scale used above, so topo is the world height of the model's
                // caixa[4].
                double topo = PEDESTAL[1] + hcy * 1.9 / 16.0;
                // Spotlight, halo and rising motes only for a gift that is neither frosted nor
                // already open.
                if (!geada && !cheio) {
                    feixe(cet, eye, PEDESTAL[0], 11.0, PEDESTAL[2] - 0.6, PEDESTAL[0], PEDESTAL[1], PEDESTAL[2], 0.50, 1.25, cr * 0.6 + 0.4, cg * 0.6 + 0.4, cb * 0.6 + 0.4, 0.085 + 0.02 * Math.sin(t * 1.1));
                    CofreObra.halo(halo, eye, PEDESTAL[0], PEDESTAL[1] + hcx * 1.9 / 16.0, PEDESTAL[2] + 0.4, 2.1, cr, cg, cb, 0.20 + 0.05 * Math.sin(t * 1.7));
                    for (int k = 0; k < 12; k++) {
                        double vida = (t * (0.22 + 0.12 * CofreMat.hash(k, 1, 121)) + CofreMat.hash(k, 2, 121)) % 1.0;
                        double g = CofreMat.hash(k, 3, 121) * 6.28 + t * 0.4;
                        double r = 0.75 + 0.35 * CofreMat.hash(k, 4, 121);
                        CofreObra.halo(halo, eye, PEDESTAL[0] + Math.cos(g) * r, PEDESTAL[1] + vida * 2.4, PEDESTAL[2] + Math.sin(g) * r, 0.045 + 0.03 * Math.sin(vida * Math.PI), cr * 0.5 + 0.5, cg * 0.5 + 0.5, cb * 0.5 + 0.5, Math.sin(vida * Math.PI) * 0.9);
                    }
                    // Gold sparkles circle near the top while the gift shakes, if the day has
                    // brilho set; their alpha is the shake amount.
                    if (d.brilho && es.chacoalha > 0.02)
                        for (int k = 0; k < 10; k++) {
                            double g = k * 0.63 + t * 3.0, r = 0.5 + 0.5 * CofreMat.hash(k, 5, 121);
                            CofreObra.halo(halo, eye, PEDESTAL[0] + Math.cos(g) * r, topo - 0.3 + 0.5 * CofreMat.hash(k, 6, 121), PEDESTAL[2] + Math.sin(g) * r, 0.09, 1.0, 0.85, 0.40, es.chacoalha);
                        }
                }
                // The glow builds from abrirT 0.45 to 1.3: p goes 0 to 1 and widens the halos and
                // the beam.
                if (es.abrirT >= 0.45 && es.abrirT < 1.3) {
                    double p = (es.abrirT - 0.45) / 0.85;
                    double flicker = 0.85 + 0.15 * Math.sin(es.abrirT * 40);
                    CofreObra.halo2(halo, eye, PEDESTAL[0] - eye[2][0] * 0.8, topo - 0.25, PEDESTAL[2] - eye[2][2] * 0.8, 1.2 + 0.9 * p, 0.28 + 0.30 * p, cr, cg, cb, (0.35 + 0.6 * p) * flicker);
                    CofreObra.halo(halo, eye, PEDESTAL[0], topo - 0.2, PEDESTAL[2], 0.6 + 1.6 * p, 1.0, 1.0, 1.0, 0.25 * p * flicker);
                    feixe(cet, eye, PEDESTAL[0], topo + 2.2 + 2.5 * p, PEDESTAL[2], PEDESTAL[0], topo - 0.3, PEDESTAL[2], 0.90 + 0.8 * p, 0.30, cr, cg, cb, 0.10 + 0.22 * p);
                }
                if (es.abrirT >= 1.25) {
                    // From 1.25 on a burst decays: e is about 1.08 at 1.25, 1.0 at 1.3 and 0.20 at
                    // 2.3, and it overlaps the ramp above between 1.25 and 1.3.
                    double e = Math.exp(-(es.abrirT - 1.3) * 1.6);
                    CofreObra.halo(halo, eye, PEDESTAL[0], topo, PEDESTAL[2], 1.5 + 5.5 * e, cr, cg, cb, Math.min(1, 0.35 + 0.9 * e));
                    CofreObra.halo(halo, eye, PEDESTAL[0], topo, PEDESTAL[2], 0.9 + 1.6 * e, 1.0, 1.0, 1.0, Math.min(1, 0.30 + 1.0 * e));
                    feixe(cet, eye, PEDESTAL[0], 12.0, PEDESTAL[2], PEDESTAL[0], topo - 0.2, PEDESTAL[2], 1.6, 0.45, cr, cg, cb, 0.25 + 0.3 * e);
                }
            }
        } else {
            // An empty pedestal gets only a faint blue spotlight.
            feixe(cet, eye, PEDESTAL[0], 11.0, PEDESTAL[2] - 0.6, PEDESTAL[0], PEDESTAL[1], PEDESTAL[2], 0.50, 1.1, 0.6, 0.85, 1.0, 0.05);
        }
        CofreObra.haloChao(halo, PEDESTAL[0], 0.215, PEDESTAL[2], 2.2, 0.35, 0.80, 1.0, 0.16 + 0.04 * Math.sin(t * 1.3));

        if (es.vitrine != null) {
            var mod = modelos.modelo(es.vitrine);
            if (mod != null) {
                // The item is fitted so its largest dimension (at least 6 model units) maps to 1.5
                // world units: a size of 12 gives a factor of 0.125, and a size of 3 still uses 6.
                double alc = Math.max(6, Math.max(mod.geo.caixa[4] - mod.geo.caixa[1], mod.geo.caixa[3] - mod.geo.caixa[0]));
                double sc = 1.5 / alc * 16.0;
                double flut = 0.35 + 0.06 * Math.sin(t * 1.4);
                // Moving by -caixa[1] puts the model's lower bound on the origin before scaling,
                // so it floats 0.35 ± 0.06 above the stand top.
                double[] mm = CofreMat.mul(CofreMat.mul(CofreMat.trans(VITRINE[0], VITRINE[1] + flut, VITRINE[2]), CofreMat.rotY(t * 0.7), CofreMat.escala(sc / 16.0)),
                        CofreMat.trans(0, -mod.geo.caixa[1], 0));
                // A separate light with no fog lights the showcase item alone, apart from the
                // scene light.
                CofreLuz lm = new CofreLuz();
                lm.ceu = new double[]{0.62, 0.68, 0.80};
                lm.chao = new double[]{0.20, 0.20, 0.26};
                lm.nevoaMax = 0;
                lm.dir(-0.4, 0.8, -0.6, 0.95, 0.85, 0.65).dir(0.6, 0.3, -0.5, 0.25, 0.40, 0.60);
                mod.geo.assar(viva.lote(mod.textura, mod.brilho, 0), mod.geo.matrizes(null, 0, mm), lm, new double[]{1, 1, 1}, null, null);
            }
            feixe(cet, eye, VITRINE[0], 10.0, VITRINE[2], VITRINE[0], VITRINE[1], VITRINE[2], 0.40, 0.95, 1.0, 0.85, 0.5, 0.11);
            CofreObra.halo(halo, eye, VITRINE[0], VITRINE[1] + 0.9, VITRINE[2] + 0.5, 1.9, 1.0, 0.80, 0.40, 0.28);
            CofreObra.haloChao(halo, VITRINE[0], VITRINE[1] + 0.012, VITRINE[2], 0.9, 1.0, 0.85, 0.5, 0.6);
        }

        // Shatter effect for the first 1.6 units of estilhaco; e runs 0 to 1 over that span.
        if (es.estilhaco >= 0 && es.estilhaco < 1.6 && !es.degelado) {
            double e = es.estilhaco / 1.6;
            double bx = GELO_AMANHA[0], by = GELO_AMANHA[1], bz = GELO_AMANHA[2];
            int cacos = 26;
            for (int k = 0; k < cacos; k++) {
                double g = CofreMat.hash(k, 1, 151) * 6.28;
                double incl = CofreMat.hash(k, 2, 151) * 1.3;
                double vel = 2.2 + 3.2 * CofreMat.hash(k, 3, 151);
                double px = bx + Math.cos(g) * Math.cos(incl) * vel * e;
                // Shards fly out along hashed directions at speed 2.2 to 5.4 and fall with -2.4e²;
                // their height is held at 0.05 or more.
                double py = by + 0.8 + Math.sin(incl) * vel * e - 2.4 * e * e;
                double pz = bz + Math.sin(g) * Math.cos(incl) * vel * e;
                double larg = (0.10 + 0.14 * CofreMat.hash(k, 4, 151)) * (1 - e * 0.6);
                double[] mp = CofreMat.mul(CofreMat.trans(px, Math.max(0.05, py), pz), CofreMat.rotY(g + e * 9), CofreMat.rotZ(e * 7 + k));
                CofreObra.prismaCor(cetF, cet, mp, 4, larg, 0, -larg, larg * 2.2, 0.66, 0.90, 1.0, 0.7 * (1 - e), 0);
                CofreObra.halo(halo, eye, px, Math.max(0.05, py), pz, 0.12, 0.80, 0.95, 1.0, (1 - e) * 0.9);
            }
            double aura = Math.exp(-es.estilhaco * 3.2);
            CofreObra.halo(halo, eye, bx, by + 0.9, bz, 1.2 + 4.5 * (1 - aura), 0.6, 0.9, 1.0, Math.min(1, 0.2 + aura));
        } else if (es.amanha > 0 && es.amanha <= 28 && !es.degelado) {
            geloAmanha(es, halo, cet, cetF, eye);
        }

        // 360 flakes at qualidade 1, a quarter of that when degelado; the cast to int truncates.
        int flocos = (int) (360 * qualidade * (es.degelado ? 0.25 : 1.0));
        for (int k = 0; k < flocos; k++) {
            double vel = 0.35 + 0.45 * CofreMat.hash(k, 1, 131);
            double px = -13 + 26 * CofreMat.hash(k, 2, 131) + Math.sin(t * 0.4 + k) * 0.35;
            double pz = -7.5 + 22 * CofreMat.hash(k, 3, 131);
            // The fall wraps: each flake drops from 11.5 at its own speed and starts again at the
            // top once it reaches the floor.
            double py = 11.5 - ((t * vel + CofreMat.hash(k, 4, 131) * 11.5) % 11.5);
            // Alpha is min(1, 1.5·py), so flakes fade out only in the last 0.67 above the floor.
            CofreObra.halo(halo, eye, px, py, pz, 0.035 + 0.05 * CofreMat.hash(k, 5, 131), 0.85, 0.95, 1.0, 0.55 * Math.min(1, py * 1.5));
        }
    }

    // intensidade da aurora: produto de dois senos que andam com o tempo, apagando nas pontas do arco.
    private static double onda(double g, double t, int k) {
        // The product of the two sines lies in -1 to 1, so v lies in 0 to 1.
        double v = 0.5 + 0.5 * Math.sin(g * 5.3 + t * 0.21 + k * 1.7) * Math.sin(g * 2.1 - t * 0.13 + k);
        // The edge falloff (|g|/62°)⁴ is 0 at the center, 0.0625 at ±31° and 1 at ±62°, so the
        // curtain ends fade out.
        double feixe = Math.pow(Math.abs(g) / Math.toRadians(62), 4.0);
        return CofreMat.clamp(v * (1.0 - feixe), 0, 1);
    }

    /** feixe de luz voltado para a camera: duas faixas de larguras diferentes, mais fortes no centro da base. */
    private static void feixe(CofreMalha.Lote lote, double[][] eye, double xa, double ya, double za,
                              double xb, double yb, double zb, double wa, double wb,
                              double r, double g, double b, double forca) {
        // Beam from the top center (xa, ya, za) to the base center (xb, yb, zb), half-widths wa at
        // the top and wb at the base, spread along the camera's sideways axis.
        double[] rr = eye[0];
        for (int pl = 0; pl < 2; pl++) {
            // Two layers, full width and 45% width, drawn on top of each other so the core is
            // brighter.
            double q = pl == 0 ? 1.0 : 0.45;
            double[] a0 = {xa - rr[0] * wa * q, ya, za - rr[2] * wa * q};
            double[] a1 = {xa + rr[0] * wa * q, ya, za + rr[2] * wa * q};
            double[] b1 = {xb + rr[0] * wb * q, yb, zb + rr[2] * wb * q};
            double[] b0 = {xb - rr[0] * wb * q, yb, zb - rr[2] * wb * q};
            double[] topo = {xa, ya, za}, chao = {xb, yb, zb};
            // Each half has 0 alpha on its outer edge, forca·0.4 at the top center and forca at
            // the base center.
            CofreObra.quadCor(lote, a0, topo, chao, b0, r, g, b, 0, forca * 0.4, forca, 0);
            CofreObra.quadCor(lote, topo, a1, b1, chao, r, g, b, forca * 0.4, 0, 0, forca);
        }
    }

    /** gelo que prende o presente de amanha: presente tingido por dentro, casca translucida, fendas e brilho conforme o estagio. */
    private void geloAmanha(CofreEstado es, CofreMalha.Lote halo, CofreMalha.Lote cet,
                            CofreMalha.Lote cetF, double[][] eye) {
        // es.amanha must be 1 to 28 here; the caller checks that.
        CofreEstado.Dia d = es.dias[es.amanha - 1];
        var mod = modelos.presente(CofreModelos.embrulho(d.emb, es.amanha));
        double px = GELO_AMANHA[0], py = GELO_AMANHA[1], pz = GELO_AMANHA[2];
        double t = es.tempo;
        // The ice stage lv indexes NFENDAS below, so it must be 0 to 4.
        int lv = es.estagioGelo();

        double[] mp = CofreMat.mul(CofreMat.trans(px, py + 0.12, pz),
                CofreMat.rotY(-0.5), CofreMat.escala(1.3 / 16.0));
        if (mod != null) {
            // The gift inside is tinted toward ice, and the tint gets brighter as lv rises.
            double adv = 0.55 + 0.10 * lv;
            double[] tinta = vezes(new double[]{mod.tinta[0] * adv + 0.14, mod.tinta[1] * (adv + 0.12) + 0.14,
                    mod.tinta[2] * (adv + 0.30) + 0.20}, 0.95);
            mod.geo.assar(viva.lote(mod.textura, mod.brilho, 0),
                    mod.geo.matrizes(lv >= 3 ? "chacoalha" : "idle", lv >= 3 ? t * 0.5 : 0.0, mp),
                    luz, tinta, null, null);
        }

        double r = 0.98, alt = 1.34;
        // cr is the distance from the hex center to the middle of a face (r·cos 30° ≈ 0.85), and
        // cracks are placed on the face at that depth.
        double cr = r * Math.cos(Math.PI / 6), cl = alt + 0.52;
        double[] mc = CofreMat.mul(CofreMat.trans(px, py, pz), CofreMat.rotY(-0.22));
        // The shell gets more see-through with stage: alpha 0.30 at lv 0 and 0.18 at lv 4.
        double alfaC = 0.30 - 0.03 * lv;
        CofreObra.prismaCor(cetF, cet, CofreMat.mul(mc, CofreMat.trans(-0.55, 0, 0.5), CofreMat.rotZ(0.2)), 6, 0.42, 0.34, 0, 1.25, 0.5, 0.8, 1.0, alfaC, 0.2);
        CofreObra.prismaCor(cetF, cet, CofreMat.mul(mc, CofreMat.trans(-0.55, 0, 0.5), CofreMat.rotZ(0.2)), 6, 0.34, 0, 1.25, 1.75, 0.6, 0.88, 1.0, alfaC, 0.2);
        CofreObra.prismaCor(cetF, cet, mc, 6, r, r * 0.92, 0, alt, 0.5, 0.8, 1.0, alfaC, 0);
        CofreObra.prismaCor(cetF, cet, mc, 6, r * 0.92, r * 0.36, alt, cl, 0.64, 0.9, 1.0, alfaC * 1.1, 0);
        CofreObra.prismaCor(cetF, cet, CofreMat.mul(mc, CofreMat.trans(0.62, 0, -0.42), CofreMat.rotZ(-0.26), CofreMat.rotX(0.12)), 5, 0.30, 0, 0, 1.05, 0.66, 0.92, 1.0, alfaC * 1.2, 0.7);
        /* fendas desenhadas na face frontal do gelo, saindo de perto do centro.
         * cada uma e um losango chato, mais largo na raiz que na ponta. */
        int[] NFENDAS = {0, 4, 11, 20, 26};
        // Crack count by stage: 0, 4, 11, 20 or 26.
        int nfendas = NFENDAS[lv];
        double fy = alt * 0.55;
        // Crack ends are clamped to ±(r/2 - 0.03) in x and to 0.05 to alt - 0.04 in y, so they
        // stay on the front face.
        double limite = r * 0.5 - 0.03;
        for (int k = 0; k < nfendas; k++) {
            double g = CofreMat.hash(k, 1, 141) * 6.28;
            // The first four cracks start at the center point; later ones start 0.14 to 0.40 out,
            // and y is stretched by 1.4.
            double ra = k < 4 ? 0.0 : 0.14 + 0.26 * CofreMat.hash(k, 2, 141);
            double comp = 0.20 + 0.34 * CofreMat.hash(k, 3, 141);
            double dev = g + (CofreMat.hash(k, 4, 141) - 0.5) * 0.9;
            double ax = -0.08 + Math.cos(g) * ra, ay = fy + Math.sin(g) * ra * 1.4;
            double bx2 = ax + Math.cos(dev) * comp, by2 = ay + Math.sin(dev) * comp * 1.4;
            double ax2 = CofreMat.clamp(ax, -limite, limite), bx2b = CofreMat.clamp(bx2, -limite, limite);
            double acy = CofreMat.clamp(ay, 0.05, alt - 0.04), bcy = CofreMat.clamp(by2, 0.05, alt - 0.04);
            double dx = bx2b - ax2, dy = bcy - acy, len = Math.max(1e-6, Math.hypot(dx, dy));
            // Crack width grows with stage (0.024 at lv 2); the tip end is 40% as wide as the
            // root.
            double espr = 0.012 + 0.006 * lv;
            double nx = -dy / len * espr, ny = dx / len * espr;
            // 0.012 in front of the face, so the cracks are drawn over the shell.
            double frente = -cr - 0.012;
            double brilho = 0.60 + 0.25 * Math.sin(t * 2.0 + k);
            double wb = 0.40;
            CofreObra.quadCor(cet, CofreMat.ap(mc, ax2 - nx, acy - ny, frente), CofreMat.ap(mc, ax2 + nx, acy + ny, frente),
                    CofreMat.ap(mc, bx2b + nx * wb, bcy + ny * wb, frente), CofreMat.ap(mc, bx2b - nx * wb, bcy - ny * wb, frente),
                    0.82, 0.97, 1.0, brilho, brilho, brilho * 0.45, brilho * 0.45);
        }
        CofreObra.halo(halo, eye, px, py + alt * 0.55, pz, 1.5, 0.30, 0.75, 1.0, 0.16 + 0.05 * lv + 0.05 * (0.5 + 0.5 * Math.sin(t * (1.2 + lv))));
        CofreObra.haloChao(halo, px, py + 0.01, pz, 1.5, 0.30, 0.80, 1.0, 0.30);
        // From stage 3, eight frost flecks drift out from the shell and fall, fading as vida goes
        // to 1.
        if (lv >= 3) for (int k = 0; k < 8; k++) {
            double vida = (t * 0.9 + CofreMat.hash(k, 5, 141)) % 1.0;
            double g = CofreMat.hash(k, 6, 141) * 6.28;
            CofreObra.halo(halo, eye, px + Math.cos(g) * (r + vida * 0.6),
                    py + alt * CofreMat.hash(k, 7, 141) + vida * 0.3 - vida * vida * 0.8,
                    pz + Math.sin(g) * (r + vida * 0.6), 0.05, 0.85, 0.97, 1.0, 1.0 - vida);
        }
    }

    /** dia sob o cursor: projeta cada presente na tela e escolhe o mais proximo dentro do seu raio. */
    public int diaEm(CofreEstado es, double[] cam, double aspW, double mx, double my) {
        // Returns 0 when no day is under the cursor.
        int best = 0;
        double menor = 1e9;
        final int ped = es.noPedestal();
        // Day 29 can be picked only when es.rei is set, the same rule construirPresentes uses to
        // draw it.
        for (int dia = 1; dia <= (es.rei ? 29 : 28); dia++) {
            double wx, wy, wz, raio;
            // The target point and radius follow where the day is drawn: pedestal, ice block, or
            // its own slot scaled by slot size.
            if (dia == ped) { wx = PEDESTAL[0]; wy = PEDESTAL[1] + 0.60; wz = PEDESTAL[2]; raio = 0.85; }
            else if (dia == es.amanha && !es.degelado) { wx = GELO_AMANHA[0]; wy = GELO_AMANHA[1] + 0.75; wz = GELO_AMANHA[2]; raio = 0.95; }
            else { Slot s = slot(dia); wx = s.x; wy = s.y + 0.36 * s.escala; wz = s.z; raio = 0.50 * s.escala; }
            double[] p = CofreCamera.naTela(cam, wx, wy, wz);
            // Points whose third projected component is not positive are skipped.
            if (p[2] <= 0) continue;
            // The pick radius on screen is the vertical distance between the projected center and
            // a point raio above it.
            double pr = Math.abs(CofreCamera.naTela(cam, wx, wy + raio, wz)[1] - p[1]);
            // aspW scales the horizontal offset, so screen x and y are compared in the same units.
            double dx = (mx - p[0]) * aspW, dy = my - p[1];
            // q is the squared distance over the squared pick radius: dx 0.03, dy 0.04 and pr 0.1
            // give q = 0.25. q ≤ 1 means inside, and the lowest q wins where targets overlap.
            double q = (dx * dx + dy * dy) / Math.max(1e-9, pr * pr);
            if (q <= 1.0 && q < menor) { menor = q; best = dia; }
        }
        return best;
    }
}
