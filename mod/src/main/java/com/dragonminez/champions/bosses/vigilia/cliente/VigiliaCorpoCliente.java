package com.dragonminez.champions.bosses.vigilia.cliente;

import com.dragonminez.champions.bosses.comum.anim.MolaCritica;
import com.dragonminez.champions.bosses.vigilia.VigiliaCorpoEntity;
import com.dragonminez.champions.bosses.vigilia.VigiliaForma;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.champions.bossfight.client.BossSuave;

import java.util.function.Consumer;

/**
 * Estado <b>só de exibição</b> da {@link VigiliaCorpoEntity}, guardado em {@code estadoCliente}.
 * As molas, a pose e o pé que o desenho mostra moram aqui.
 */
public final class VigiliaCorpoCliente implements Consumer<double[]> {
    /** Índice do núcleo; os olhos vão de 0 a {@code PUPILA - 1}. */
    public static final int PUPILA = 18;

    final VigiliaSuave.Estado pose = new VigiliaSuave.Estado();
    final MolaCritica mira = new MolaCritica();
    final MolaCritica nucleo = new MolaCritica();
    final MolaCritica pesoGiro = new MolaCritica();
    /** Brilho dos olhos; persiste entre quadros. */
    final MolaCritica brilho = new MolaCritica();
    /** Série de configuração já aplicada. {@code <0} força o primeiro quadro. */
    int cfgSerie = -1;
    final MolaCritica[] giroYaw = molas(3);
    final MolaCritica[] giroPitch = molas(3);
    final MolaCritica[] escalaRoda = molas(3);
    final MolaCritica[] dil = molas(3);
    final MolaCritica[] tremor = molas(3);
    final MolaCritica[] olharX = molas(PUPILA);
    final MolaCritica[] olharY = molas(PUPILA);
    final VigiliaMolas.Palpebra[] palpebra = new VigiliaMolas.Palpebra[PUPILA];
    final VigiliaMolas.Continuo[] rolo = { new VigiliaMolas.Continuo(), new VigiliaMolas.Continuo(), new VigiliaMolas.Continuo() };
    final VigiliaMolas.Continuo aureola = new VigiliaMolas.Continuo();

    long quadro = -1L;
    long nanos = Long.MIN_VALUE;
    double livre;
    int faseVista = Integer.MIN_VALUE;
    final long[] quebrouEm = { Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE };
    Object clipeVisto;
    long clipeDesde;

    public double tPose;
    public double miraMostrada;
    public double nucleoFator = 1.0;

    public final double[] giroYawMostrado = new double[3];
    public final double[] giroPitchMostrado = new double[3];
    public final double[] roloMostrado = new double[3];
    public final double[] escalaRodaMostrada = { 1.0, 1.0, 1.0 };

    public final double[] aberto = new double[PUPILA];
    /** Posição do pé desenhado no quadro. */
    public double peX, peY, peZ;
    public double yaw;
    /** Já houve um quadro com o pé desenhado? */
    public boolean temPe;

    /** Posição no mundo de cada olho (e do núcleo em {@link #PUPILA}) capturada no quadro desenhado. */
    public final double[][] olhoMundo = new double[PUPILA + 1][3];
    public final boolean[] olhoCapturado = new boolean[PUPILA + 1];
    /** Quadro em que {@link #olhoMundo} foi capturado. */
    public long capturaQuadro = -1L;
    /** Direção normalizada da frente do núcleo, capturada no desenho. */
    public final double[] pupilaNormal = new double[3];
    public boolean pupilaNormalOk;

    /** Posição no mundo do olho: a capturada neste quadro, senão calculada pela forma. */
    public void olho(int orbita, double[] yp, double[] saida) {
        // A captured position is used only if it was stamped in the current frame and this eye was
        // actually drawn. Otherwise the position is computed from the shape, so stale captures
        // from earlier frames are never returned.
        if (capturaQuadro == BossQuadro.id() && olhoCapturado[orbita]) {
            System.arraycopy(olhoMundo[orbita], 0, saida, 0, 3);
            return;
        }
        // Fallback for the core: a point 5 blocks above the drawn foot, with no shape lookup.
        if (orbita == PUPILA) {
            saida[0] = peX;
            saida[1] = peY + 5.0;
            saida[2] = peZ;
            return;
        }
        int roda = VigiliaForma.rodaDoOlho(orbita);
        VigiliaForma.olhoMundo(peX, peY, peZ, yaw, miraMostrada, 0.0, 0.0,
                giroYawMostrado[roda], giroPitchMostrado[roda], roloMostrado[roda],
                roda, VigiliaForma.indiceNaRoda(orbita), yp, saida);
    }

    private VigiliaCorpoCliente() {
        // A new array holds only nulls, so every eyelid is created here before renascer or
        // anything else touches it.
        for (int i = 0; i < palpebra.length; i++) palpebra[i] = new VigiliaMolas.Palpebra();
    }

    private static MolaCritica[] molas(int n) {
        MolaCritica[] r = new MolaCritica[n];
        for (int i = 0; i < r.length; i++) r[i] = new MolaCritica();
        return r;
    }

    /** O estado de cliente desta entidade, criado na primeira consulta e guardado nela. */
    public static VigiliaCorpoCliente de(VigiliaCorpoEntity entidade) {
        // Any other object already in estadoCliente is replaced by a fresh state.
        if (entidade.estadoCliente instanceof VigiliaCorpoCliente c) return c;
        VigiliaCorpoCliente c = new VigiliaCorpoCliente();
        entidade.estadoCliente = c;
        return c;
    }

    /** Segundos desde o último quadro; {@code 0} se este quadro já foi contado, {@code -1} no primeiro ou num salto fora de 0..0.4 s. */
    double passo() {
        long id = BossQuadro.id(), agora = BossQuadro.nanos();
        // Repeated calls in one frame return 0, so each spring advances at most once per frame.
        if (id == quadro) return 0;
        // The Long.MIN_VALUE sentinel marks the very first call, which returns -1.
        double dt = nanos == Long.MIN_VALUE ? -1 : (agora - nanos) / 1_000_000_000.0;
        quadro = id;
        nanos = agora;
        // A gap above 0.4 s or a negative gap reports -1, so the caller can reset instead of
        // integrating a jump. For example, a 0.5 s pause gives -1.
        return dt > 0.4 || dt < 0 ? -1 : dt;
    }

    /** Esquece o movimento de todas as molas e corta a pose. */
    void renascer() {
        mira.esquecer();
        nucleo.esquecer();
        pesoGiro.esquecer();
        for (int r = 0; r < 3; r++) {
            giroYaw[r].esquecer();
            giroPitch[r].esquecer();
            escalaRoda[r].esquecer();
            dil[r].esquecer();
            tremor[r].esquecer();
            rolo[r].esquecer();
        }
        for (int i = 0; i < PUPILA; i++) {
            olharX[i].esquecer();
            olharY[i].esquecer();
            palpebra[i].esquecer();
        }
        aureola.esquecer();
        pose.corte();
    }

    /** Destino vindo do gancho: x, y, z e yaw. */
    @Override
    public void accept(double[] payload) {
        // Payloads with fewer than 4 values are ignored.
        if (payload == null || payload.length < 4) return;
        // Once a hook payload arrives, the entity's own position is never followed again.
        usaGancho = true;
        suave.destino(payload[0], payload[1], payload[2], (float) payload[3]);
    }

    private final BossSuave suave = new BossSuave();
    private boolean usaGancho;
    private int tiqueVisto = Integer.MIN_VALUE;
    private double ax = Double.NaN, ay, az, ayaw;

    /** Sem gancho, segue a posição da entidade, uma vez por tique e só quando ela muda. */
    BossSuave suave(VigiliaCorpoEntity entidade) {
        // With the hook in use, or within the same tick, the smoothing target is left untouched.
        if (usaGancho || entidade.f_19797_ == tiqueVisto) return suave;
        tiqueVisto = entidade.f_19797_;
        double x = entidade.m_20185_(), y = entidade.m_20186_(), z = entidade.m_20189_();
        float yawAtual = entidade.m_146908_();
        // NaN marks "no position seen yet". The target is reset only on a real change, so an
        // entity standing still does not restart the smoothing each tick.
        if (Double.isNaN(ax) || x != ax || y != ay || z != az || yawAtual != ayaw) {
            ax = x;
            ay = y;
            az = z;
            ayaw = yawAtual;
            suave.destino(x, y, z, yawAtual);
        }
        return suave;
    }
}
