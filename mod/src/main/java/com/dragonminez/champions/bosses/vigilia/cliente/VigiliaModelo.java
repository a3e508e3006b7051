/*
 * Each frame GeckoLib calls setCustomAnimations, which first resolves the procedural bones by
 * name. It then works out the fight time, phase and exposure from the world client state or,
 * failing that, from the entity, and chooses the base clip. Springs kept in the per-entity
 * VigiliaCorpoCliente are stepped toward targets for aim, wheel gaze, roll, halo, eyelids, iris
 * offsets and core scale. The results are packed into the reused est and usado buffers,
 * VigiliaPose.calcular turns them into sai, and rot and the scale setters write sai onto the bones
 * relative to their initial snapshots.
 */
package com.dragonminez.champions.bosses.vigilia.cliente;

import com.dragonminez.champions.bosses.comum.anim.AnimMat;
import com.dragonminez.champions.bosses.vigilia.VigiliaCorpoEntity;
import com.dragonminez.champions.bosses.vigilia.VigiliaForma;
import com.dragonminez.champions.bosses.vigilia.VigiliaOlhar;
import com.dragonminez.champions.bosses.vigilia.VigiliaPose;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.champions.fight.client.FightAnimator;

import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

/**
 * Modelo GeckoLib da Vigilia. A cada quadro posa os ossos procedurais (mira, aureola, rodas,
 * olhos e pálpebras) a partir da matemática de {@link VigiliaForma} e {@link VigiliaPose}.
 */
public final class VigiliaModelo extends GeoModel<VigiliaCorpoEntity> {

    /**
     * Fixed resources in the "dragonminez" namespace; the getters return them whatever the entity.
     */
    static final ResourceLocation GEO = id("geo/entity/vigilia.geo.json");
    static final ResourceLocation TEX = id("textures/entity/vigilia/vigilia.png");
    static final ResourceLocation ANIM = id("animations/entity/vigilia.animation.json");

    // Fatores de rotação por eixo.
    static final float SRX = 1.0f, SRY = 1.0f, SRZ = 1.0f;
    /** Fator de posição das pálpebras. */
    static final float SPX = 1.0f;
    /**
     * Degrees-to-radians multiplier; rot applies it after wrapping each angle in degrees.
     */
    private static final float RAD = 0.017453292f;
    /**
     * Window in seconds handed to pose.clipes together with the base clip choice.
     */
    private static final double JANELA_S = 0.6;
    /**
     * Lower and upper durations handed to suave.suavizar.
     */
    private static final double DUR_MIN = 0.3;
    private static final double DUR_MAX = 0.9;
    // Meias-vidas das molas.
    private static final double MV_MIRA = 0.35;
    private static final double MV_GIRO = 0.3;
    /**
     * Smooths the control-driven giro weight that scales every wheel's gaze angles.
     */
    private static final double MV_PESO = 0.15;
    private static final double MV_OLHAR = 0.1;
    private static final double MV_NUCLEO = 0.45;
    private static final double MV_RODA = 0.1;
    /**
     * Smooths tremor and dilation values read from the control bones.
     */
    private static final double MV_CTL = 0.08;
    // Limites de velocidade das molas.
    private static final double V_MIRA = 40.0;
    private static final double V_GIRO = 70.0;
    private static final double V_OLHAR = 160.0;
    // Desvio máximo do olhar e cone (em graus) em que o olho segue o jogador.
    private static final double OLHAR_MAX = 16.0;
    /**
     * Inside PERTO degrees of an eye's normal the iris fully follows the target; beyond LONGE it
     * ignores it; in between AnimMat.su blends.
     */
    private static final double PERTO = 20.0;
    private static final double LONGE = 38.0;
    // Tempos (s) da quebra de uma roda.
    private static final double QUEBRA_VISIVEL_S = 3.6;
    /**
     * After its phase passes a wheel, it keeps full size for this many seconds before shrinking.
     */
    private static final double QUEBRA_ESPERA_S = 0.8;

    //region Buffers e estado
    private static final ResourceLocation[] NENHUM = new ResourceLocation[0];

    /**
     * Bones matching these names are handed to VigiliaSuave as procedurally posed; "nucleo" is not
     * among them.
     */
    static boolean procedural(String nome) {
        return nome.equals("mira") || nome.equals("aureola")
                || nome.startsWith("giro_") || nome.startsWith("rolo_")
                || nome.startsWith("olho_") || nome.startsWith("palp_") || nome.startsWith("ctl_");
    }

    /** Suavização dos ossos procedurais. */
    private final VigiliaSuave suave = new VigiliaSuave(VigiliaModelo::procedural);

    /**
     * Cached bone references; each stays null when the model lacks that bone, and every write
     * checks for null or goes through rot.
     */
    private software.bernie.geckolib.core.animatable.model.CoreGeoBone
            mira, aureola, nucleo, ctlGiro;
    /**
     * Twelve slots for asa_r_(l+2) at index r*2+l, filled only when VigiliaVfx.PROVA_ASA_GRAUS is
     * not NaN.
     */
    private final software.bernie.geckolib.core.animatable.model.CoreGeoBone[] prova =
            new software.bernie.geckolib.core.animatable.model.CoreGeoBone[12];

    // Nomes dos ossos numerados, montados uma vez a partir de VigiliaForma.
    private static final String[] N_GIRO = new String[3];
    private static final String[] N_ROLO = new String[3];
    private static final String[] N_CTL = new String[3];
    private static final String[] N_QUEBRAR = new String[3];
    /**
     * Global eye slots; every BASE[r]+o built from VigiliaForma must fall inside 0..17.
     */
    private static final String[] N_OLHO = new String[18];
    private static final String[] N_PALP_A = new String[18];
    private static final String[] N_PALP_B = new String[18];
    static {
        // Names are concatenated once here, so the per-frame lookups build no strings.
        for (int r = 0; r < 3; r++) {
            String n = VigiliaForma.NOMES[r];
            N_GIRO[r] = "giro_" + n; N_ROLO[r] = "rolo_" + n; N_CTL[r] = "ctl_" + n;
            // Compared with the current clip name to tell whether that wheel's break clip is
            // playing.
            N_QUEBRAR[r] = "animation.vigilia.quebrar_" + n;
            for (int o = 0; o < VigiliaForma.N[r]; o++) {
                // Eye o of wheel r goes to slot BASE[r]+o, so the three wheels share one flat
                // array.
                int g = VigiliaForma.BASE[r] + o;
                N_OLHO[g] = "olho_" + n + "_" + o;
                N_PALP_A[g] = "palp_" + n + "_" + o + "_a";
                N_PALP_B[g] = "palp_" + n + "_" + o + "_b";
            }
        }
    }

    /**
     * Returns null for a slot no wheel filled and throws for g outside 0..17.
     */
    static String nomeOlho(int g) {
        return N_OLHO[g];
    }

    /**
     * Per-wheel bones indexed by wheel r, in VigiliaForma.NOMES order.
     */
    private final software.bernie.geckolib.core.animatable.model.CoreGeoBone[] giro =
            new software.bernie.geckolib.core.animatable.model.CoreGeoBone[3];
    private final software.bernie.geckolib.core.animatable.model.CoreGeoBone[] rolo =
            new software.bernie.geckolib.core.animatable.model.CoreGeoBone[3];
    private final software.bernie.geckolib.core.animatable.model.CoreGeoBone[] ctl =
            new software.bernie.geckolib.core.animatable.model.CoreGeoBone[3];
    private final software.bernie.geckolib.core.animatable.model.CoreGeoBone[] olho =
            new software.bernie.geckolib.core.animatable.model.CoreGeoBone[18];
    private final software.bernie.geckolib.core.animatable.model.CoreGeoBone[] palpA =
            new software.bernie.geckolib.core.animatable.model.CoreGeoBone[18];
    private final software.bernie.geckolib.core.animatable.model.CoreGeoBone[] palpB =
            new software.bernie.geckolib.core.animatable.model.CoreGeoBone[18];

    // Buffers reutilizados (zero alocação por frame).
    private final VigiliaPose.Entrada est = new VigiliaPose.Entrada();
    /**
     * lido receives targets read from the animated control bones; usado holds the smoothed values
     * that calcular consumes.
     */
    private final VigiliaPose.Controles lido = new VigiliaPose.Controles();
    private final VigiliaPose.Controles usado = new VigiliaPose.Controles();
    private final VigiliaPose.Saida sai = new VigiliaPose.Saida();
    /**
     * Scratch out-parameters that the VigiliaForma and VigiliaPose calls overwrite; a value read
     * from one is valid only until the next call that writes it.
     */
    private final double[] tmp2 = new double[2], tmp3 = new double[3], tmp4 = new double[4];
    private final double[] olhoP = new double[3], normal = new double[3], dir = new double[3];

    private static ResourceLocation id(String p) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", p);
    }
    //endregion

    //region GeoModel, getters de recurso
    @Override public ResourceLocation getModelResource(VigiliaCorpoEntity a) { return GEO; }
    @Override public ResourceLocation getTextureResource(VigiliaCorpoEntity a) { return TEX; }
    @Override public ResourceLocation getAnimationResource(VigiliaCorpoEntity a) { return ANIM; }
    //endregion

    //region Ossos
    @Override
    public ResourceLocation[] getAnimationResourceFallbacks(VigiliaCorpoEntity object) {
        // Adds no animation files of its own; the result is whatever FightAnimator.withFiles
        // builds from an empty array.
        return FightAnimator.withFiles(NENHUM);
    }

    private void acharOssos() {
        software.bernie.geckolib.core.animation.AnimationProcessor<?> p = this.getAnimationProcessor();
        var mt = p.getBone("mira");
        // Ossos já resolvidos para este modelo: nada a refazer.
        if (mt == mira && mt != null) return;
        // When the model has no "mira" bone the check above never matches, so every lookup repeats
        // each frame.
        mira = mt;
        aureola = p.getBone("aureola");
        nucleo = p.getBone("nucleo");
        ctlGiro = p.getBone("ctl_giro");
        for (int r = 0; r < 3; r++) {
            giro[r] = p.getBone(N_GIRO[r]);
            rolo[r] = p.getBone(N_ROLO[r]);
            ctl[r] = p.getBone(N_CTL[r]);
        }
        for (int g = 0; g < 18; g++) {
            olho[g] = p.getBone(N_OLHO[g]);
            palpA[g] = p.getBone(N_PALP_A[g]);
            palpB[g] = p.getBone(N_PALP_B[g]);
        }
        // These lookups run only as part of a full resolution, so prova is filled only if
        // PROVA_ASA_GRAUS was set when the bones were last resolved.
        if (!Double.isNaN(VigiliaVfx.PROVA_ASA_GRAUS)) {
            for (int r = 0; r < 6; r++) for (int l = 0; l < 2; l++)
                prova[r * 2 + l] = p.getBone("asa_" + r + "_" + (l + 2));
        }
    }
    //endregion

    //region Quadro
    @Override
    public void setCustomAnimations(VigiliaCorpoEntity ent, long cadeia,
                                    AnimationState<VigiliaCorpoEntity> estado) {
        // Must run first so that every bone field refers to the current processor before anything
        // is written.
        acharOssos();
        // Per-entity client state that holds the springs, the clip history and the break instants.
        VigiliaCorpoCliente c = VigiliaCorpoCliente.de(ent);
        VigiliaEstadoCliente ec = VigiliaEstadoCliente.EU;
        // Nanosecond timestamp; clip and break ages below divide differences by 1e9.
        long agora = BossQuadro.nanos();

        double dt = c.passo();
        // A negative step resets the client state, and a dt of 0 keeps the springs from moving
        // this frame.
        if (dt < 0) { c.renascer(); dt = 0; }
        // Com o estado do mundo ativo ele manda; senão vale o que a entidade carrega.
        boolean vivo = ec.ativo() && (ec.temCfg || ec.temRelogio);
        // The world state's t0 wins only when it is positive and the state is live.
        long tLutaEf = vivo && ec.t0 > 0 ? ec.t0 : ent.t0();
        double tLuta = VigiliaRelogio.luta(tLutaEf);
        // Sem relógio da luta, estima pelo relógio de parede a partir do t0.
        if (Double.isNaN(tLuta) && tLutaEf > 0) {
            // Treats t0 as epoch milliseconds: a t0 2500 ms in the past gives 2.5 s, and clamping
            // keeps clock skew from producing negative time.
            tLuta = Math.max(0, (System.currentTimeMillis() - tLutaEf) / 1000.0);
        }
        // A jump in the fight clock cuts the pose blend instead of easing across the jump.
        if (VigiliaRelogio.saltou()) c.pose.corte();
        // Published as-is, so it is NaN when neither clock is available.
        ent.tLutaCliente = tLuta;
        // Tempo livre acumulado, usado enquanto não há tempo de luta.
        c.livre += dt;
        boolean temTempo = !Double.isNaN(tLuta);
        // Fight time when known, otherwise the accumulated free time, so procedural motion never
        // stalls.
        double tPose = temTempo ? tLuta : c.livre;
        c.tPose = tPose;
        FightAnimator.Clip clip = FightAnimator.clipFor(ent);
        String caminhoClip = clip == null ? null : clip.name();
        // clipeDesde changes only when the clip identity changes, giving the clip's age used for
        // the wheel break.
        if (clip != c.clipeVisto) { c.clipeVisto = clip; c.clipeDesde = agora; }
        // Must precede clipes and suavizar, which rely on the processor prepared here.
        suave.preparar(getAnimationProcessor(), ANIM);
        boolean exp = vivo && ec.temRelogio ? ec.exposta : ent.exposta();
        int fs = vivo ? ec.fase : ent.fase();
        // Base clip: exposta when exposed, pupila from phase 3 on, idle otherwise; the flag is
        // true only for a clip with zero transition.
        int codigo = c.pose.clipes(clip, clip != null && clip.transition() == 0,
                exp ? "animation.vigilia.exposta" : fs >= 3 ? "animation.vigilia.pupila" : "animation.vigilia.idle",
                agora, JANELA_S);
        // Code 2 from clipes forces a hard cut.
        if (codigo == 2) c.pose.corte();
        suave.suavizar(c.pose, DUR_MIN, DUR_MAX);

        //region Controles (alvos)
        lido.padrao();
        // Wheels without a control bone keep the defaults set by padrao.
        for (int r = 0; r < 3; r++) {
            if (ctl[r] != null)
                VigiliaPose.controleRoda(lido, r, true,
                        ctl[r].getPosX(), ctl[r].getPosY(), ctl[r].getPosZ());
        }
        if (ctlGiro != null) {
            VigiliaPose.controleGiro(lido, true, ctlGiro.getPosY());
        }
        // The smoothed giro weight is also stored on the entity for other client code.
        usado.giro = c.pesoGiro.passo(lido.giro, MV_PESO, dt);
        ent.pesoGiroCliente = usado.giro;
        for (int r = 0; r < 3; r++) {
            // Opening is pinned at 1 here, while the eyelid wave below still reads lido.ab.
            usado.ab[r] = 1.0;
            usado.tr[r] = c.tremor[r].passo(lido.tr[r], MV_CTL, dt);
            usado.dil[r] = c.dil[r].passo(lido.dil[r], MV_CTL, dt);
        }
        // Prefers the stored foot position and yaw when c.temPe; otherwise reads them from the
        // entity.
        double corpoX = c.temPe ? c.peX : ent.m_20185_();
        double corpoY = c.temPe ? c.peY : ent.m_20186_();
        double corpoZ = c.temPe ? c.peZ : ent.m_20189_();
        double yawCorpo = c.temPe ? c.yaw : ent.m_146908_();
        boolean podeLer = vivo && ec.temCfg;
        // Phases 0 to 2 name the wheel in focus; phase 3 or higher, or a negative phase, leaves no
        // wheel in focus.
        int focoVivo = fs >= 0 && fs < 3 ? fs : -1;

        // Alvo do canhão (mundo → altura do foco)
        double alvoMira = podeLer
                ? VigiliaForma.miraPitch(corpoX, corpoY + 5.0,
                corpoZ, ec.px, ec.py, ec.pz)
                : ent.miraAlvo();
        // Target pitch aims from 5 blocks above the body at ec.px/py/pz when config is live, else
        // uses the entity's value; speed is capped at V_MIRA.
        c.miraMostrada = c.mira.passoLimitado(alvoMira, MV_MIRA, dt, V_MIRA);

        // est and usado are overwritten field by field each frame, never cleared.
        est.t = tPose;
        est.mira[0] = c.miraMostrada; est.mira[1] = 0; est.mira[2] = 0;
        for (int r = 0; r < 3; r++) {
            double gyA, gpA;
            // The focused wheel tracks the gaze centre when local config exists, server targets
            // when only time is known, and otherwise wanders.
            if (r == focoVivo && temTempo && podeLer) {
                // Roda em foco com configuração local: aponta para o centro do olhar.
                VigiliaOlhar.centro(ec.farol, fs, tPose, ec.semente, ec.px, ec.py, ec.pz, tmp4);
                VigiliaForma.giroPara(corpoX, corpoY, corpoZ, yawCorpo, c.miraMostrada,
                0, 0, tmp4[0], tmp4[1], tmp4[2], tmp3, tmp2);
                gyA = tmp2[0]; gpA = tmp2[1];
            } else if (r == focoVivo && temTempo) {
                gyA = ent.giroYawAlvo(r); gpA = ent.giroPitchAlvo(r);
            } else {
                VigiliaPose.vagar(r, tPose, tmp2); gyA = tmp2[0]; gpA = tmp2[1];
            }
            // Angular spring steps, capped at V_GIRO, so targets across the ±180° seam do not spin
            // the wheel the long way.
            c.giroYawMostrado[r] = c.giroYaw[r].passoGraus(gyA, MV_GIRO, dt, V_GIRO);
            c.giroPitchMostrado[r] = c.giroPitch[r].passoGraus(gpA, MV_GIRO, dt, V_GIRO);
            est.temGiro[r] = true; est.giro[r][0] = c.giroYawMostrado[r]; est.giro[r][1] = c.giroPitchMostrado[r];
            // Roll target grows linearly with time at ROLO[r] per second: with ROLO[r]=10 at t=3
            // the target is 30°.
            c.roloMostrado[r] = c.rolo[r].passo(VigiliaForma.ROLO[r] * tPose, VigiliaForma.ROLO[r], dt);
            est.temRolo[r] = true; est.rolo[r] = c.roloMostrado[r];
            est.oculta[r] = false;
        }

        // Halo turns at −6° per second of pose time, reaching −60° at t=10.
        est.aureola = c.aureola.passo(-6.0 * tPose, -6.0, dt);
        double pesoGiro = usado.giro;
        // Bit g set means eye g is forced shut.
        int bits = vivo && ec.temRelogio ? ec.olhosFechados : ent.olhos();
        // A t0 of zero or less means no fight has started.
        boolean sem = tLutaEf <= 0;
        net.minecraft.world.phys.Vec3 olhar = null;
        {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            // olhar stays null when that field is null, which turns off iris tracking for every
            // eye this frame.
            if (mc.f_91074_ != null) olhar = mc.f_91074_.m_20299_(estado.getPartialTick());
        }
        for (int g = 0; g < 18; g++) {
            int r = VigiliaForma.rodaDoOlho(g), o = g - VigiliaForma.BASE[r];
            // Fechamento forçado: sem luta fecha os olhos fora da primeira roda quando não há clip;
            // na luta segue a máscara de bits, com a roda em foco sempre aberta na exposta.
            double pf = sem ? (clip == null && r != 0 ? 1 : 0)
                    : exp && r == focoVivo ? 0 : (bits >> g) & 1;
            // pf=1 drives the target to 0: with bits=0b100, eye 2 closes unless it belongs to the
            // focused wheel while exposed.
            double alvoPal = VigiliaPose.onda(lido.ab[r], o, VigiliaForma.N[r]) * (1 - pf);
            double k = c.palpebra[g].passo(alvoPal, dt);
            // The spring returns openness, and fechado stores its complement.
            est.fechado[g] = 1 - k;
            VigiliaPose.passeio(g, tPose, tmp2);
            double gx = tmp2[0], gy = tmp2[1];
            // Olho aberto e jogador dentro do cone: a íris puxa o passeio na direção do jogador.
            if (olhar != null && k > 0.05) {
                VigiliaForma.olhoMundo(corpoX, corpoY, corpoZ, yawCorpo, c.miraMostrada, 0, 0,
                        c.giroYawMostrado[r] * pesoGiro, c.giroPitchMostrado[r] * pesoGiro, c.roloMostrado[r],
                        r, o, tmp3, olhoP);
                VigiliaForma.normalMundo(yawCorpo, c.miraMostrada, 0, 0,
                        c.giroYawMostrado[r] * pesoGiro, c.giroPitchMostrado[r] * pesoGiro, tmp3, normal);
                double dx = olhar.f_82479_ - olhoP[0], dy = olhar.f_82480_ - olhoP[1], dz = olhar.f_82481_ - olhoP[2];
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Guards the division when the target sits on the eye.
                if (dist > 1e-3) {
                    // Clamping keeps rounding just past ±1 from making acos return NaN.
                    double ang = Math.toDegrees(Math.acos(AnimMat.limitar(
                            (dx * normal[0] + dy * normal[1] + dz * normal[2]) / dist, -1, 1)));
                    // At 29° the ramp argument is (29−20)/18 = 0.5; at LONGE or beyond it is 1 or
                    // more.
                    double peso = 1 - AnimMat.su((ang - PERTO)
                            / (LONGE - PERTO));
                    if (peso > 0) {
                        // Direção do jogador trazida para o referencial do olho (inversa da cadeia).
                        VigiliaForma.mundoParaKit(dx, dy, dz, yawCorpo, dir);
                        VigiliaForma.desgirar(dir, c.miraMostrada, 0, 0);
                        VigiliaForma.desgirar(dir, c.giroPitchMostrado[r] * pesoGiro, c.giroYawMostrado[r] * pesoGiro, 0);
                        VigiliaForma.desgirar(dir, 0, 0, c.roloMostrado[r]);
                        VigiliaForma.desgirar(dir, 0, 0, VigiliaForma.angOlho(r, o) - 90.0);
                        VigiliaPose.miraDe(dir[0], dir[1], dir[2], tmp2);
                        // miraDe's two outputs are stored swapped into the horizontal and vertical
                        // offsets.
                        double nx = tmp2[1], ny = tmp2[0], acc = Math.sqrt(nx * nx + ny * ny);
                        // Caps the offset's length: (12,16) has length 20, scales by 0.8 to
                        // (9.6,12.8), length 16.
                        if (acc > OLHAR_MAX) { double s = OLHAR_MAX / acc; nx *= s; ny *= s; }
                        // Blends from the wandering offset to the tracked one by peso.
                        gx += (nx - gx) * peso; gy += (ny - gy) * peso;
                    }
                }
            }
            est.temOlhar[g] = true;
            // Iris offsets move through rate-capped springs, so a sudden tracking switch still
            // slides.
            est.olhar[g][0] = c.olharX[g].passoLimitado(gx, MV_OLHAR, dt, V_OLHAR);
            est.olhar[g][1] = c.olharY[g].passoLimitado(gy, MV_OLHAR, dt, V_OLHAR);
        }
        est.nucleo = 1.0;
        // From phase 3 the core takes ec.nucleo when config is live, else 2.3; earlier phases
        // settle at 1.
        c.nucleoFator = c.nucleo.passo(fs >= 3 ? (podeLer ? ec.nucleo : 2.3) : 1.0,
                MV_NUCLEO, dt);
        //endregion

        //region Compila e escreve
        VigiliaPose.calcular(est, usado, sai, tmp2);

        // calcular must run before any bone writes, since every write reads sai.
        rot(mira, sai.mira[0], sai.mira[1], sai.mira[2]);
        rot(aureola, 0, 0, sai.aureolaZ);
        // Fase recuou: esquece os instantes de quebra das rodas.
        if (c.faseVista != Integer.MIN_VALUE && fs < c.faseVista) {
            Arrays.fill(c.quebrouEm, Long.MIN_VALUE);
        }
        for (int r = 0; r < 3; r++) {
            rot(giro[r], sai.giro[r][0], sai.giro[r][1], sai.giro[r][2]);
            rot(rolo[r], 0, 0, sai.rolo[r]);
            // Wheel r has been passed once the phase exceeds r.
            boolean nasce = r < fs;
            // Records a break only when the phase rises past r during play; the first frame
            // (MIN_VALUE) records nothing, so joining in a later phase shrinks passed wheels at
            // once.
            if (nasce && c.faseVista != Integer.MIN_VALUE && r >= c.faseVista)
                c.quebrouEm[r] = agora;
            // A roda some depois de quebrada, exceto enquanto o clip de quebra ainda a mostra
            // e durante a espera logo após a quebra.
            boolean estourando = N_QUEBRAR[r].equals(caminhoClip)
                    && (agora - c.clipeDesde) / 1e9 < QUEBRA_VISIVEL_S;
            estourando = nasce && !estourando
                    && (c.quebrouEm[r] == Long.MIN_VALUE
                    || (agora - c.quebrouEm[r]) / 1e9 > QUEBRA_ESPERA_S);
            // Shrinks the wheel when its phase has passed, its break clip is not within its first
            // 3.6 s, and no break was recorded or 0.8 s have elapsed since.
            double etoAtivo = c.escalaRoda[r].passo(estourando ? 0 : 1, MV_RODA, dt);
            c.escalaRodaMostrada[r] = etoAtivo;
            if (giro[r] != null) {
                boolean sumio = etoAtivo < 0.02;
                giro[r].setHidden(sumio);
                // A hidden wheel gets a tiny non-zero scale rather than zero, and values above
                // 0.999 snap to exactly 1.
                float f = sumio ? 0.0001f : etoAtivo > 0.999 ? 1f : (float) etoAtivo;
                BoneSnapshot ini = giro[r].getInitialSnapshot();
                giro[r].setScaleX(ini.getScaleX() * f);
                giro[r].setScaleY(ini.getScaleY() * f);
                giro[r].setScaleZ(ini.getScaleZ() * f);
            }
        }
        // Remembered so the next frame can detect phase rises and falls.
        c.faseVista = fs;

        for (int g = 0; g < 18; g++) {
            c.aberto[g] = sai.aberto[g];
            if (palpA[g] != null)
                palpA[g].setPosX(palpA[g].getInitialSnapshot().getOffsetX() + (float) sai.palpA[g] * SPX);
            if (palpB[g] != null)
                palpB[g].setPosX(palpB[g].getInitialSnapshot().getOffsetX() + (float) sai.palpB[g] * SPX);
            var o = olho[g];
            if (o != null) {
                rot(o, sai.olhoX[g], sai.olhoY[g], 0);
                BoneSnapshot ini = o.getInitialSnapshot();
                float ke = (float) sai.olhoEscala[g];
                o.setScaleX(ini.getScaleX() * ke);
                o.setScaleY(ini.getScaleY() * ke);
                o.setScaleZ(ini.getScaleZ() * ke);
            }
        }
        {
            // Escala o núcleo por cima da escala que a animação deixou.
            float vfx = (float) c.nucleoFator;
            // Multiplies the scale the animation already set; factors within 0.0001 of 1 are
            // skipped.
            if (nucleo != null && Math.abs(c.nucleoFator - 1.0) > 0.0001) {
                nucleo.setScaleX(nucleo.getScaleX() * vfx);
                nucleo.setScaleY(nucleo.getScaleY() * vfx);
                nucleo.setScaleZ(nucleo.getScaleZ() * vfx);
            }
        }

        // Guarda os giros mostrados já ponderados pelo peso do giro, em graus.
        for (int r = 0; r < 3; r++) {
            // Runs after the bone writes, and the springs reassign these fields next frame, so the
            // weighting never feeds back into the springs.
            c.giroYawMostrado[r] *= pesoGiro;
            c.giroPitchMostrado[r] *= pesoGiro;
        }

        if (!Double.isNaN(VigiliaVfx.PROVA_ASA_GRAUS)) {
            // The test angle is added in radians on top of each wing bone's initial Y rotation.
            float vt = (float) Math.toRadians(VigiliaVfx.PROVA_ASA_GRAUS);
            for (var pr : prova)
                if (pr != null) pr.setRotY(pr.getInitialSnapshot().getRotY() + vt * 1f);
        }
        // Runs last, after every procedural write this frame.
        for (var b : this.getAnimationProcessor().getRegisteredBones())
            b.resetStateChanges();
        //endregion
    }
    //endregion

    private static void rot(software.bernie.geckolib.core.animatable.model.CoreGeoBone b,
                            double x, double y, double z) {
        // A missing bone is silently ignored.
        if (b == null) return;
        BoneSnapshot ini = b.getInitialSnapshot();
        // Graus por eixo, somados à rotação inicial do osso.
        b.setRotX(ini.getRotX() + (float) AnimMat.enrolarGraus(x) * RAD * SRX);
        b.setRotY(ini.getRotY() + (float) AnimMat.enrolarGraus(y) * RAD * SRY);
        b.setRotZ(ini.getRotZ() + (float) AnimMat.enrolarGraus(z) * RAD * SRZ);
    }
}
