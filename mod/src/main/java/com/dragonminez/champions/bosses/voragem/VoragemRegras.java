package com.dragonminez.champions.bosses.voragem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * As regras da Voragem. Guarda a fase, o crescimento do horizonte na fase
 * final, a maré, o engolir, os meteoros, as âncoras e os golpes que recebem,
 * a velocidade orbital de cada alma e os corpos que derivam pelo campo.
 * Não conhece o Minecraft.
 */
public final class VoragemRegras {

    private static final double SALTO = 24.0;

    /** Variação do raio do horizonte que obriga a reenviar o campo. */
    public static final double PASSO_RH = SALTO / 96.0;
    private static final long LONGE_MS = 86_400_000L;

    /** Janela usada para medir a velocidade orbital. */
    public static final long JANELA_ORBITA_MS = 1000L;
    /** Golpes de um lutador numa âncora para contar entre quem a quebrou. */
    public static final int GOLPES_DO_PAPEL = 3;

    public interface Ouvinte {
        default void campoMudou(long agora) {}
        default void ancoraFerida(int id, double integridade, long agora) {}
        /** Âncora quebrada; {@code atacantes} são quem a golpeou ao menos
         *  {@link #GOLPES_DO_PAPEL} vezes, em ordem. */
        default void ancoraQuebrou(int id, List<String> atacantes, long agora) {}
        default void ancoraReacendeu(int id, long agora) {}
        default void mareVoltou(long agora) {}
    }

    /** O que o mundo manda a cada avanço. */
    public static final class Sinais {
        public boolean combate;
        public boolean esperando;
        public int lutadores = 1;
        public double barra = 1.0;
    }

    private final VoragemAjustes ajustes;

    private boolean iniciado;
    private boolean mudou = true;
    private long ultimoMs;

    private int fase;
    private double hx;
    private double hy;
    private double hz;

    private double k = 1.0;

    private double rhMandado = -1.0;

    private long baseIni;
    private long baseT0;
    private long vivaIni;
    private long vivaFim;
    private long vivaT0;
    private double basePhi0;
    private double vivaPhi0;
    private double vivaOmega;
    private double vivaFator;

    private long engolirIni;
    private long engolirFim;

    private final List<double[]> meteoros = new ArrayList<>();

    private final double[] integridade = new double[6];
    private final long[] reacendeEm = new long[6];
    private int vivas;
    private final List<Map<String, Integer>> golpes = new ArrayList<>();
    private final Map<String, Long> ultimoGolpe = new HashMap<>();

    private final Map<String, Trilha> trilhas = new HashMap<>();
    private boolean ativa;
    /** Até quando cada alma não atravessa o horizonte de novo. */
    private final Map<String, Long> imuneAte = new HashMap<>();
    /** Corpos derivando pelo campo: {@code [x, y, z, ms do último avanço]}. */
    private final Map<String, double[]> caidos = new HashMap<>();

    /** Trilha recente de uma alma: pontos e a última posição. */
    private static final class Trilha {
        final List<double[]> pts = new ArrayList<>(); // [t, s]
        double x;
        double y;
        double z;
        double s;
        double rho;
        boolean tem;
    }

    public VoragemRegras(VoragemAjustes ajustes) {
        this.ajustes = ajustes;
        for (int i = 0; i < 6; i++) {
            golpes.add(new HashMap<>());
            integridade[i] = 1.0;
        }
        vivas = VoragemForma.mascaraDaFase(0);
    }

    /** Onde a Voragem está. Mudar avisa. */
    public void coracao(double x, double y, double z) {
        // Exact comparison, so any move, however small, marks the field as changed.
        if (x != hx || y != hy || z != hz) {
            hx = x;
            hy = y;
            hz = z;
            mudou = true;
        }
    }

    /** Só avança de fase: restaura as âncoras, zera os golpes e a maré base troca de velocidade. */
    public void fase(int f, long agora) {
        int nova = Math.max(0, Math.min(2, f));
        if (nova <= fase) {
            return;
        }
        // Must run before fase changes, because anguloBase reads the omega of the current phase.
        basePhi0 = anguloBase(agora);
        baseT0 = agora;
        baseIni = agora;
        fase = nova;
        vivas = VoragemForma.mascaraDaFase(fase);
        for (int a = 0; a < 6; a++) {
            integridade[a] = 1.0;
            reacendeEm[a] = 0L;
            golpes.get(a).clear();
        }
        // Only phases 0 and 1 reach here with k reset. Phase 2 keeps k, since phases never go
        // back.
        if (fase < 2) {
            k = 1.0;
        }
        mudou = true;
    }

    public void avancar(long agora, Sinais s, Ouvinte ouvinte) {
        // The first call only sets the clocks and sends the field. It simulates nothing.
        if (!iniciado) {
            iniciado = true;
            ultimoMs = agora;
            baseT0 = agora;
            baseIni = agora;
            ativa = ajustes.gravAtiva && s.combate && !s.esperando;
            mudou = true;
            avisar(agora, ouvinte);
            return;
        }
        // Repeated or older timestamps change nothing, not even ativa.
        if (agora <= ultimoMs) {
            return;
        }
        ultimoMs = agora;

        boolean a = ajustes.gravAtiva && s.combate && !s.esperando;
        if (a != ativa) {
            ativa = a;
            mudou = true;
        }

        // While waiting, only the ativa change is announced. Tides, meteors and anchors are
        // frozen.
        if (s.esperando) {
            avisar(agora, ouvinte);
            return;
        }

        if (fase >= 2) {
            // Growth starts below 33% of the bar and is full at 5%. Example: barra 0.19 gives
            // baixo 0.5, so with cresceMax 2 k becomes 1.5.
            double baixo = Math.max(0.0, Math.min(1.0, (0.33 - s.barra) / 0.28));
            // Math.max keeps k from shrinking if the bar goes back up.
            k = Math.max(k, 1.0 + (ajustes.cresceMax - 1.0) * baixo);
        }
        double rhAgora = raioHorizonte();
        // A negative rhMandado means nothing was sent yet. PASSO_RH is 24 / 96 = 0.25 blocks.
        if (rhMandado < 0.0 || Math.abs(rhAgora - rhMandado) >= PASSO_RH) {
            mudou = true;
        }

        if (vivaFim > 0L && agora >= vivaFim) {
            // The base tide resumes at the angle where the live tide ended, so the angle has no
            // jump.
            basePhi0 = vivaPhi0 + vivaOmega * (vivaFim - vivaT0) / 1000.0;
            baseT0 = vivaFim;
            baseIni = vivaFim;
            vivaFim = 0L;
            vivaIni = 0L;
            mudou = true;
            ouvinte.mareVoltou(agora);
        }
        // Cleared only 500 ms after the end, so the field still carries the finished swallow for
        // that long.
        if (engolirFim > 0L && agora >= engolirFim + 500L) {
            engolirFim = 0L;
            engolirIni = 0L;
            mudou = true;
        }
        // m[4] is an absolute expiry time in ms, as meteoro stores it.
        if (meteoros.removeIf(m -> agora >= (long) m[4])) {
            mudou = true;
        }
        for (int i = 0; i < 6; i++) {
            // The timer is always cleared. An anchor outside the current phase is not relit and
            // gets no notice.
            if (reacendeEm[i] != 0L && agora >= reacendeEm[i]) {
                reacendeEm[i] = 0L;
                if (VoragemForma.ancoraDaFase(i, fase)) {
                    integridade[i] = 1.0;
                    vivas |= 1 << i;
                    golpes.get(i).clear();
                    ouvinte.ancoraReacendeu(i, agora);
                }
            }
        }
        avisar(agora, ouvinte);
    }

    private void avisar(long agora, Ouvinte ouvinte) {
        if (mudou) {
            ouvinte.campoMudou(agora);
        }
    }

    /** O campo mudou desde o último envio. */
    public boolean mudou() {
        return mudou;
    }

    /** O campo foi enviado: limpa a marca e guarda o raio mandado. */
    public void mandado() {
        mudou = false;
        // Keeps the radius just sent, so later growth is measured against it.
        rhMandado = raioHorizonte();
    }

    public int fase() {
        return fase;
    }

    public double cresce() {
        // Outside phase 2, k is ignored and the horizon does not grow.
        return fase >= 2 ? k : 1.0;
    }

    public double raioHorizonte() {
        return VoragemForma.raioHorizonte(fase, cresce());
    }

    /** A gravidade está ligada: ativa nos ajustes, em combate e sem espera. */
    public boolean ativa() {
        return ativa;
    }

    /** A maré viva está em curso agora. */
    public boolean mareVivaAgora(long agora) {
        return vivaFim > 0L && agora >= vivaIni && agora < vivaFim;
    }

    /** O engolir está em curso agora. */
    public boolean engolindo(long agora) {
        return engolirFim > 0L && agora < engolirFim;
    }

    public int meteoros() {
        return meteoros.size();
    }

    private double anguloBase(long agora) {
        return basePhi0 + ajustes.mareOmegaBase[fase] * (agora - baseT0) / 1000.0;
    }

    public VoragemCampo.Estado campo(long agora) {
        VoragemCampo.Estado e = new VoragemCampo.Estado();

        e.ativa = ativa;
        e.hx = hx;
        e.hy = hy;
        e.hz = hz;
        e.fase = fase;
        e.rh = raioHorizonte();
        e.rhTaxa = 0.0;
        e.rhMax = 0.0;
        e.rhMs = agora;
        e.base = ajustes.gravBase;
        e.ref = ajustes.gravRef;
        e.exp = ajustes.gravExp;
        e.teto = ajustes.gravTeto;
        e.mult = ajustes.gravMultFase[fase];
        e.tetoTotal = ajustes.gravTetoTotal;
        e.chao = ajustes.gravChao;
        e.alivio = ajustes.orbAlivio;
        e.vOrb = ajustes.orbVelocidade;

        double[] fe = ajustes.faixaFora;
        double[] fd = ajustes.faixaDentro;
        double[] rj = ajustes.faixaColapso;
        if (fase == 0) {
            e.faixas = new double[]{fe[0], fe[1], fe[2], ajustes.orbCorrente[0]};
        } else if (fase == 1) {
            e.faixas = new double[]{
                fe[0], fe[1], fe[2], ajustes.orbCorrente[0],
                fd[0], fd[1], fd[2], ajustes.orbCorrente[1]
            };
        } else {
            // In phase 2 the collapse band starts relative to the current horizon radius, so it
            // follows growth.
            double rh = e.rh;
            e.faixas = new double[]{
                rh + rj[0], rh + rj[1], rj[2], ajustes.orbCorrente[2],
                fe[0], fe[1], fe[2], ajustes.orbCorrente[0]
            };
        }
        e.lentoFaixa = ajustes.lentoFaixa;
        e.lentoFator = ajustes.lentoFator;

        e.mareMeia = ajustes.mareMeiaLargura;
        e.mareRaio = ajustes.mareRaio;
        e.mareCorrente = ajustes.mareCorrente;
        // The live tide is sent from the moment it is scheduled, even before vivaIni, and keeps
        // its own window.
        if (vivaFim > 0L && agora < vivaFim) {
            e.mareIni = vivaIni;
            e.mareFim = vivaFim;
            e.mareT0 = vivaT0;
            e.marePhi0 = vivaPhi0;
            e.mareOmega = vivaOmega;
            e.mareFator = vivaFator;
        } else if (ajustes.mareFatorBase[fase] > 1.0) {
            e.mareIni = baseIni;
            e.mareFim = baseIni + LONGE_MS;
            e.mareT0 = baseT0;
            e.marePhi0 = basePhi0;
            e.mareOmega = ajustes.mareOmegaBase[fase];
            e.mareFator = ajustes.mareFatorBase[fase];
        } else {
            e.mareIni = 0L;
            e.mareFim = 0L;
            e.mareT0 = baseT0;
            e.marePhi0 = basePhi0;
            e.mareOmega = ajustes.mareOmegaBase[fase];
            e.mareFator = 1.0;
        }

        e.engolirIni = engolirIni;
        e.engolirFim = engolirFim;
        e.engolirFator = ajustes.engolirFator;
        e.engolirTeto = ajustes.engolirTeto;

        e.meteoroFator = ajustes.meteoroFator;
        // Flat array, five values per meteor: x, y, z, radius, expiry.
        e.meteoros = new double[meteoros.size() * 5];
        for (int i = 0; i < meteoros.size(); i++) {
            System.arraycopy(meteoros.get(i), 0, e.meteoros, i * 5, 5);
        }
        e.derivaBase = ajustes.derivaBase;
        e.derivaMin = ajustes.derivaMin;
        e.derivaMax = ajustes.derivaMax;
        return e;
    }

    /** Agenda a maré viva para depois de {@code mareEntraMs}; devolve o início. */
    public long mareViva(long agora) {
        long inicio = agora + ajustes.mareEntraMs;
        vivaPhi0 = anguloBase(inicio);
        vivaT0 = inicio;
        vivaIni = inicio;
        vivaFim = inicio + ajustes.mareVivaMs;
        vivaOmega = fase == 0 ? ajustes.mareVivaOmegaCorpo : ajustes.mareVivaOmega;
        vivaFator = fase == 0 ? ajustes.mareVivaFatorCorpo : ajustes.mareVivaFator;
        mudou = true;
        return inicio;
    }

    /** Fim da maré viva agendada (0 se não há). */
    public long mareVivaFim() {
        return vivaFim;
    }

    public void engolir(long agora) {
        engolirIni = agora + ajustes.engolirIniMs;
        engolirFim = agora + ajustes.engolirFimMs;
        mudou = true;
    }

    public void cancelarEngolir(long agora) {
        if (engolirFim > agora) {
            // Ends now, but never at or before engolirIni, so the window stays at least 1 ms long
            // even if cancelled before it starts.
            engolirFim = Math.max(agora, engolirIni + 1L);
            mudou = true;
        }
    }

    public long engolirIni() {
        return engolirIni;
    }

    public long engolirFim() {
        return engolirFim;
    }

    public void meteoro(double lx, double ly, double lz, double raio, long ttlMs, long agora) {
        // ttlMs is compared with agora, so it is an absolute expiry time and not a duration.
        if (ajustes.meteoroMax <= 0 || raio <= 0.0 || ttlMs <= agora) {
            return;
        }
        // Cheio: descarta o que acaba primeiro.
        while (meteoros.size() >= ajustes.meteoroMax) {
            int mais = 0;
            for (int i = 1; i < meteoros.size(); i++) {
                if (meteoros.get(i)[4] < meteoros.get(mais)[4]) {
                    mais = i;
                }
            }
            meteoros.remove(mais);
        }
        meteoros.add(new double[]{lx, ly, lz, raio, ttlMs});
        mudou = true;
    }

    public int vivas() {
        return vivas;
    }

    public boolean ancoraViva(int anelOuAncora) {
        return anelOuAncora >= 0
            && anelOuAncora < 6
            && (vivas & (1 << anelOuAncora)) != 0
            && VoragemForma.ancoraDaFase(anelOuAncora, fase);
    }

    public double integridade(int anelOuAncora) {
        return anelOuAncora >= 0 && anelOuAncora < 6
            ? integridade[anelOuAncora]
            : 0.0;
    }

    /** Golpes até quebrar uma âncora: cresce com quantos lutadores há, com
     *  piso em {@code ancoraMinGolpes}. */
    public double golpesParaQuebrar(int anelOuAncora, int lutadores) {
        // Anchors 0 and 1 use the first role and the rest use the second. Example: 4 per fighter
        // and 3 fighters give 12, unless ancoraMinGolpes is higher.
        int papel = anelOuAncora < 2 ? 0 : 1;
        return Math.max(ajustes.ancoraMinGolpes, ajustes.ancoraGolpesPorLutador[papel]
            * Math.max(1, lutadores));
    }

    /** Um golpe de {@code quem} contra a âncora. {@code true} se contou. */
    public boolean golpeNaAncora(int anelOuAncora, String quem, long agora,
        int lutadores, Ouvinte ouvinte) {
        if (!ancoraViva(anelOuAncora) || quem == null) {
            return false;
        }
        Long ultimo = ultimoGolpe.get(quem);
        // The pause is per attacker across all anchors. If the clock went back, the pause is
        // skipped.
        if (ultimo != null && agora - ultimo < ajustes.ancoraIntervaloMs
            && agora >= ultimo) {
            return false;
        }
        ultimoGolpe.put(quem, agora);
        golpes.get(anelOuAncora).merge(quem, 1, Integer::sum);
        integridade[anelOuAncora] -= 1.0 / golpesParaQuebrar(anelOuAncora, lutadores);
        // The tolerance absorbs floating error. For instance, ten steps of 0.1 can leave a tiny
        // positive rest that must still count as broken.
        if (integridade[anelOuAncora] > 1e-9) {
            ouvinte.ancoraFerida(anelOuAncora, integridade[anelOuAncora], agora);
        } else {
            integridade[anelOuAncora] = 0.0;
            vivas &= ~(1 << anelOuAncora);
            reacendeEm[anelOuAncora] = agora + ajustes.ancoraReacendeMs;
            List<String> quebraram = new ArrayList<>();
            for (Map.Entry<String, Integer> e : golpes.get(anelOuAncora).entrySet()) {
                if (e.getValue() >= GOLPES_DO_PAPEL) {
                    quebraram.add(e.getKey());
                }
            }
            // Natural order, because HashMap iteration order is not fixed.
            quebraram.sort(null);
            // Counts restart so a relit anchor credits only new hits.
            golpes.get(anelOuAncora).clear();
            ouvinte.ancoraQuebrou(anelOuAncora, quebraram, agora);
        }
        return true;
    }

    /** Nova posição da alma: soma o arco andado ao redor do coração; um salto
     *  grande ou tempo voltando reinicia a trilha. */
    public void amostra(String alma, long agora, double x, double y, double z) {
        Trilha t = trilhas.computeIfAbsent(alma, a -> new Trilha());
        double dx = x - t.x;
        double dy = y - t.y;
        double dz = z - t.z;
        // Restarts the trail when a move exceeds 24 blocks (squared, 576) or time goes back, so a
        // teleport or reordered sample adds no arc.
        if (!t.tem || dx * dx + dy * dy + dz * dz > 24.0 * 24.0
            || !t.pts.isEmpty() && agora < t.pts.get(t.pts.size() - 1)[0]) {
            t.pts.clear();
            t.s = 0.0;
        } else if (!t.pts.isEmpty() && agora == (long) t.pts.get(t.pts.size() - 1)[0]) {
            return;
        } else {
            double[] g = new double[3];
            // The step is projected on the tangent at the midpoint of the move around the heart,
            // so s is a signed arc length.
            VoragemForma.tangente((t.x + x) * 0.5 - hx, (t.y + y) * 0.5 - hy,
                (t.z + z) * 0.5 - hz, g);
            t.s += dx * g[0] + dy * g[1] + dz * g[2];
        }
        t.x = x;
        t.y = y;
        t.z = z;
        t.tem = true;
        t.rho = VoragemForma.rho(x - hx, y - hy, z - hz);
        t.pts.add(new double[]{agora, t.s});
        // Drops the oldest point only while the second one is already outside the window, so the
        // list keeps at least two points and one point at or before the window start for
        // interpolation.
        while (t.pts.size() > 2 && t.pts.get(1)[0] <= agora - JANELA_ORBITA_MS) {
            t.pts.remove(0);
        }
    }

    public double velocidadeOrbital(String alma) {
        Trilha t = trilhas.get(alma);
        if (t == null || t.pts.size() < 2) {
            return 0.0;
        }
        double[] b = t.pts.get(t.pts.size() - 1);
        double[] a = t.pts.get(0);
        double dt = b[0] - a[0];
        // Less than half a window of history gives 0 rather than a noisy speed.
        if (dt < JANELA_ORBITA_MS / 2.0) {
            return 0.0;
        }
        if (dt > JANELA_ORBITA_MS && t.pts.size() > 2) {
            double[] c = t.pts.get(1);
            // Interpolates s at the instant one window before the newest point. Example: a at 0
            // ms, c at 200 ms, b at 1100 ms gives a start of 100 ms, so frac = 0.5 and sA is
            // midway between a and c.
            double frac = (b[0] - JANELA_ORBITA_MS - a[0]) / Math.max(1.0, c[0] - a[0]);
            double sA = a[1] + (c[1] - a[1]) * frac;
            return (b[1] - sA) / (JANELA_ORBITA_MS / 1000.0);
        }
        return (b[1] - a[1]) / (dt / 1000.0);
    }

    public boolean emOrbita(String alma) {
        Trilha t = trilhas.get(alma);
        return fase >= 2
            && t != null
            && t.rho <= raioHorizonte() + ajustes.anelRaio
            && velocidadeOrbital(alma) >= ajustes.anelVelocidadeMin;
    }

    /** O corpo está dentro do raio do horizonte. Conta uma vez por
     *  {@code horizonteImuneMs} para cada alma. */
    public boolean atravessou(String alma, long agora, double x, double y, double z) {
        double dx = x - hx;
        double dy = y - hy;
        double dz = z - hz;
        double rh = raioHorizonte();
        // Strictly inside. A body exactly on the radius does not cross.
        if (dx * dx + dy * dy + dz * dz >= rh * rh) {
            return false;
        }
        Long ativaAte = imuneAte.get(alma);
        if (ativaAte != null && agora < ativaAte) {
            return false;
        }
        // Immunity counts from this crossing.
        imuneAte.put(alma, agora + ajustes.horizonteImuneMs);
        return true;
    }

    // --- Derivando: o corpo do engolido vagando pelo campo ----------------

    /** O corpo da alma está derivando. */
    public boolean derivando(String alma) {
        return caidos.containsKey(alma);
    }

    /** Avança a deriva do corpo; na primeira vez só registra
     *  {@code [x, y, z, agora]}. Devolve o registro. */
    public double[] deriva(String alma, long agora, double x, double y, double z) {
        double[] v = caidos.get(alma);
        if (v == null) {
            v = new double[]{x, y, z, agora};
            caidos.put(alma, v);
            return v;
        }
        // The last step time is kept as a double inside the record.
        long dt = agora - (long) v[3];
        if (dt <= 0L) {
            return v;
        }
        v[3] = agora;
        if (ajustes.derivaAtiva) {
            // Builds the full field each call, with the current horizon and tides.
            VoragemCampo.deriva(campo(agora), dt, v);
        }
        return v;
    }

    /** O corpo que deriva já está dentro do horizonte. */
    public boolean engolido(String alma) {
        double[] v = caidos.get(alma);
        if (v == null) {
            return false;
        }
        double dx = v[0] - hx;
        double dy = v[1] - hy;
        double dz = v[2] - hz;
        double rh = raioHorizonte();
        // Uses the drifting body's position, not the last trail sample.
        return dx * dx + dy * dy + dz * dz < rh * rh;
    }

    /** Solta o corpo de vez. */
    public boolean soltar(String alma) {
        return caidos.remove(alma) != null;
    }

    /** Esquece a trilha, a imunidade, a deriva e o último golpe da alma. */
    public void esquecer(String alma) {
        trilhas.remove(alma);
        imuneAte.remove(alma);
        caidos.remove(alma);
        ultimoGolpe.remove(alma);
    }
}
