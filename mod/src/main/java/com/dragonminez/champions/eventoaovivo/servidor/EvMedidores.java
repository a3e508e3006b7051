package com.dragonminez.champions.eventoaovivo.servidor;

import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvPalco;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.eventoaovivo.comum.EvSync;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;
import com.dragonminez.champions.transformation.motor.TfBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Os medidores coletivos do evento. Cada {@code tickX} avança um medidor a partir do
 * {@link EvHistorico} de cada participante; {@link #estado} monta o pacote de estado global.
 *
 * Com a sincronia ligada, cada participante é avaliado na própria pose atrasada (meio RTT), e uma
 * lacuna no histórico ({@link EvHistorico#lacunaEm}) maior que {@link #LACUNA} deixa a avaliação na dúvida.
 */
public final class EvMedidores {

    final EvRoteiro R;
    final UUID sessao;

    // ─── trechos consultados a cada tick (resolvidos uma vez) ───────────────
    final EvRoteiro.Inter almas, danca, agarra, serpente, voto, dragao, genki;

    // ─── ▸almas ───────────────────────────────────────────────────────────
    /** geração de cada vaga, por onda. */
    final int[][] geracao = new int[4][];
    final boolean[][] viva = new boolean[4][];
    final double[][] estourou = new double[4][];
    final double[][] nasceu = new double[4][];
    /** início de cada onda. */
    final double[] ondaDe = new double[4];
    /** estouros registrados. */
    public final List<EvPacotes.Estouro> estouros = new ArrayList<>();

    public int almasAceitas, meta;
    public int presentesNoComeco = -1;
    /** vida da Grande-Alma, armada quando a onda dela começa. */
    public int grandeVida = -1, grandeVidaMax = 1;

    // ─── ▸dança ───────────────────────────────────────────────────────────
    final double[] passos;          // tempos (jogo) dos passos escolhidos
    int proximoPasso = 0;
    public long acertosDanca, avaliacoesDanca;
    public int aneis;

    // ─── ▸serpente ────────────────────────────────────────────────────────
    final double[] batidasSerpente; // batidas dentro da janela ▸serpente

    // ─── ▸voto / ▸dragão ──────────────────────────────────────────────────
    public int votoDoces, votoOssos;
    public boolean votoFechado;
    int proximoLeque = 0;
    final double barra;             // compasso do Dragão (s)
    /** entidades dos participantes atingidos pelo último leque. */
    public final List<Integer> atingidosUltimo = new ArrayList<>();

    // ─── ▸genki ───────────────────────────────────────────────────────────
    public double integralQ = 0.0, energia = 0.0;
    public int nivel = 1;
    public boolean nivelCongelado;
    final double caboDe, caboAte;   // janela do “cabo-a-cabo” do grupo (ancorada nas marcas da GRADE)
    double tAnterior = Double.NaN;
    /** lacuna do histórico (s) acima da qual a avaliação fica na dúvida. */
    static final double LACUNA = 0.350;

    /** passos de dança absolvidos por lacuna no histórico. */
    public int passosNaDuvida;
    public int lequesNaDuvida;

    EvMedidores(EvRoteiro R, UUID sessao) {
        this.R = R; this.sessao = sessao;
        almas = R.inter("almas"); danca = R.inter("danca"); agarra = R.inter("agarra");
        serpente = R.inter("serpente"); voto = R.inter("voto"); dragao = R.inter("dragao");
        genki = R.inter("genki");

        // vagas previstas por onda que de fato apresenta no roteiro
        if (almas != null && almas.ondas != null) for (var o : almas.ondas) {
            // Waves whose type has no index (-1) are skipped, so their arrays stay null; tickAlmas
            // checks for that.
            int w = EvPalco.indiceOnda(o.tipo());
            if (w >= 0) {
                // Every listed wave gets at least one slot, even when its count is zero or below.
                int n = (int) Math.max(1.0, o.n());
                geracao[w] = new int[n]; viva[w] = new boolean[n]; estourou[w] = new double[n];
                nasceu[w] = new double[n]; ondaDe[w] = o.de();
                // Every slot starts alive as generation 0, born at the wave start.
                for (int i = 0; i < n; i++) { viva[w][i] = true; nasceu[w][i] = o.de(); estourou[w][i] = -1e9; }
            }
        }
        passos = danca == null ? new double[0]
                : EvPalco.passosDanca(R.batidas, danca.de, danca.temVirada ? danca.virada : danca.ate, danca.ate);
        List<Double> bs = new ArrayList<>();
        // Beats are half-open with a 1e-6 slack: one sitting on the start counts, one sitting on
        // the end does not.
        if (serpente != null) for (double b : R.batidas) if (b >= serpente.de - 1e-6 && b < serpente.ate - 1e-6) bs.add(b);
        batidasSerpente = bs.stream().mapToDouble(Double::doubleValue).toArray();
        barra = dragao == null ? 1.714 : R.compassoEm(dragao.de);

        // janela do cabo-a-cabo do grupo: da virada do genki até a marca b3_3 da GRADE
        // (sem a marca, 13.714s depois da virada)
        double c0 = genki != null && genki.temVirada ? genki.virada : Double.NaN, c1 = Double.NaN;
        // The "GRADE" object must exist in the root, because only "marcas" is checked for
        // presence.
        var m = R.raiz.getAsJsonObject("GRADE").has("marcas")
                ? R.raiz.getAsJsonObject("GRADE").getAsJsonObject("marcas").get("b3_3") : null;
        if (m != null && m.isJsonPrimitive()) c1 = m.getAsDouble();
        caboDe = c0;
        // Without a genki turn, caboDe and caboAte are both NaN, and tickGenki then never doubles
        // q.
        caboAte = Double.isNaN(c1) ? c0 + 13.714 : c1;
    }

    /** Avança todos os medidores até t com a foto dos participantes. */
    void tick(double t, Collection<EvParticipante> ps) {
        // The first tick and clocks going backwards give dt 0; a long stall counts at most 0.5s.
        double dt = Double.isNaN(tAnterior) ? 0.0 : Math.max(0.0, Math.min(0.5, t - tAnterior));
        // The previous instant is kept before it is overwritten, so sobre can clip the interval
        // that just ended.
        double antes = tAnterior;
        tAnterior = t;
        int ativos = 0, presentes = 0;
        for (EvParticipante p : ps) if (!p.espectador) { if (p.online) { presentes++; if (p.ativo(t)) ativos++; } }

        // Almas runs before genki, because genki's base energy reads almasAceitas.
        tickAlmas(t, presentes);
        tickDanca(t, ps);
        // With sync on, dt becomes the part of the last interval inside the segment, so a tick
        // past the end still credits the time before it.
        tickAgarra(t, EvSync.LIGADO ? sobre(antes, t, agarra) : dt, ps, ativos);
        tickVoto(t, ps);
        tickDragao(t, ps);
        tickGenki(t, EvSync.LIGADO ? sobre(antes, t, genki) : dt, ps, ativos);
    }

    /** Segundos de [a0,b0] que caem dentro do trecho x, com teto de 10s. */
    static double sobre(double a0, double b0, EvRoteiro.Inter x) {
        if (x == null || Double.isNaN(a0)) return 0.0;
        // Example: interval [9.8, 10.3] against a segment [10, 20] gives 0.3s; no overlap gives 0.
        return Math.min(10.0, Math.max(0, Math.min(b0, x.ate) - Math.max(a0, x.de)));
    }

    /** Teto do atraso por participante (s). */
    static final double AVANCO_MAX = 0.5;

    /** Meio RTT do participante (s), só com a sincronia ligada. */
    static double atraso(EvParticipante p) {
        // Example: an RTT of 300ms gives 0.15s; anything from 1000ms up is capped at 0.5s.
        return EvSync.LIGADO ? Math.max(0, Math.min(AVANCO_MAX, p.rttMs / 2000.0)) : 0.0;
    }

    // ─── ▸almas ───────────────────────────────────────────────────────────

    void tickAlmas(double t, int presentes) {
        if (almas == null) return;
        if (t >= almas.de && presentesNoComeco < 0) {
            // Fixed once, at the first tick at or after the segment start. Example: 5 present
            // gives a target of 90.
            presentesNoComeco = presentes;
            meta = 60 + 6 * presentes;
        }
        // estourou há ≥ 2,5s → nasce a próxima geração da vaga
        for (int w = 0; w < 4; w++) {
            if (viva[w] == null) continue;
            for (int i = 0; i < viva[w].length; i++) {
                if (!viva[w][i] && t >= estourou[w][i] + 2.5) {
                    // Birth is set to pop time + 2.5s rather than t, so the new generation's path
                    // does not depend on when the tick landed.
                    viva[w][i] = true; geracao[w][i]++; nasceu[w][i] = estourou[w][i] + 2.5;
                }
            }
        }
        // quando a ▸grande (índice 3) apresenta, arma sua vida
        double grandeDe = ondaDe[3];
        if (viva[3] != null && t >= grandeDe && grandeVida < 0) {
            // Example: 3 present gives 40, 5 present gives 60. It is armed only once.
            grandeVidaMax = Math.max(40, 12 * presentes);
            grandeVida = grandeVidaMax;
        }
        // no fim do trecho, a contagem fecha em pelo menos 30% da meta
        if (t >= almas.ate && meta > 0) {
            // Example: a target of 90 closes at no less than 27.
            int gate = (int) Math.ceil(0.3 * meta);
            if (almasAceitas < gate) almasAceitas = Math.max(almasAceitas, gate);
        }
    }

    /** índice da onda mais recente em t, ou -1 fora do trecho ▸almas. */
    int ondaEm(double t) {
        if (almas == null || t < almas.de || t >= almas.ate || almas.ondas == null) return -1;
        int w = -1;
        // Returns the index of the last wave in list order whose start is at or before t.
        for (var o : almas.ondas) if (t >= o.de()) w = EvPalco.indiceOnda(o.tipo());
        return w;
    }

    /** posição da vaga v no instante t (delega à EvPalco com fase/dt certos). */
    double[] posAlma(int w, int v, int g, double t) {
        String onda = EvPalco.ONDAS[w];
        // Generation 0 runs from the wave start, later generations from their own rebirth.
        double tl = g == 0 ? t - ondaDe[w] : t - nasceu[w][v];
        return EvPalco.almaPos(v, onda, g, tl, EvMotor.faseBatida(R, t));
    }

    void estourar(int w, int v, double t, int quem) {
        viva[w][v] = false; estourou[w][v] = t; almasAceitas++;
        // Sends the current generation plus one, with the time in whole milliseconds.
        estouros.add(new EvPacotes.Estouro((byte) w, (short) v, (short) (geracao[w][v] + 1),
                (int) Math.round(t * 1000), quem));
    }

    // ─── ▸dança ───────────────────────────────────────────────────────────

    void tickDanca(double t, Collection<EvParticipante> ps) {
        // A step is judged only 0.6s after its beat, and one tick catches up every overdue step.
        while (proximoPasso < passos.length && t >= passos[proximoPasso] + 0.6) {
            double tb = passos[proximoPasso];
            // The index from before the increment is the step that naLajeAcesa checks.
            int n = proximoPasso++;
            for (EvParticipante p : ps) {
                // Activity is checked at the beat time, not at t.
                if (!p.ativo(tb) || p.espectador) continue;
                // a janela de tolerância cresce com o ping; lacuna no histórico absolve o passo
                double w = 0.15 + p.rttMs / 2000.0, c = tb + atraso(p);
                boolean ok = p.historico.algumEm(c - w, c + w,
                        pos -> EvPalco.naLajeAcesa(n, pos[0], pos[2], 0.3));
                if (!ok && EvSync.LIGADO && p.historico.lacunaEm(c) > LACUNA) {
                    ok = true; passosNaDuvida++;
                }
                avaliacoesDanca++;
                if (ok) { acertosDanca++; p.passos++; }
            }
        }
    }

    /**
     * With nothing judged yet, the rhythm is 0.
     */
    public double ritmo() { return avaliacoesDanca == 0 ? 0 : (double) acertosDanca / avaliacoesDanca; }

    // ─── ▸agarra ──────────────────────────────────────────────────────────

    double firmesAgora = 0;
    private Collection<EvParticipante> resumoDe;

    void tickAgarra(double t, double dt, Collection<EvParticipante> ps, int ativos) {
        if (agarra == null || t < agarra.de) return;
        // Example: 10s into the segment, 7s of holding is needed to be firm.
        double fim = Math.min(t, agarra.ate), decorrido = Math.max(1e-6, fim - agarra.de);
        int firmes = 0;
        for (EvParticipante p : ps) {
            if (p.espectador || !p.online) continue;
            // com a sincronia, o dt já vem recortado ao trecho, então conta também depois do fim
            if ((t < agarra.ate || EvSync.LIGADO) && p.segura(2)) p.defesaSeg += dt;
            p.firme = p.defesaSeg >= 0.7 * decorrido;
            if (p.firme && p.ativo(t)) firmes++;
        }
        // Divides by active players, with a minimum of one, so an empty room gives 0.
        firmesAgora = (double) firmes / Math.max(1, ativos);
    }

    // ─── ▸voto ────────────────────────────────────────────────────────────

    void tickVoto(double t, Collection<EvParticipante> ps) {
        if (voto == null || t < voto.de) return;
        if (t < voto.ate) {
            int d = 0, o = 0;
            for (EvParticipante p : ps) {
                if (p.espectador || !p.online || p.ultimaPos == null) continue;
                int lado = EvPalco.ladoVoto(p.ultimaPos[0]);
                p.grupo = lado;
                // Side 0 counts for neither group.
                if (lado == 1) d++; else if (lado == 2) o++;
            }
            votoDoces = d; votoOssos = o;
        } else if (!votoFechado) {
            votoFechado = true;
            // no fechamento, todo não-espectador fica com um grupo definitivo (ver grupoFinal)
            int d = 0, o = 0;
            for (EvParticipante p : ps) {
                if (p.espectador) continue;
                p.grupo = grupoFinal(p);
                // grupoFinal gives only 1 or 2, so everyone not 1 counts as ossos.
                if (p.grupo == 1) d++; else o++;
            }
            votoDoces = d; votoOssos = o;
        }
    }

    /** Grupo final: o que já tinha; sem grupo, o lado da última posição (x<0 → 1, senão 2);
     *  sem posição, um sorteio determinístico pelo id do jogador. */
    int grupoFinal(EvParticipante p) {
        if (p.grupo == 1 || p.grupo == 2) return p.grupo;
        // An x of exactly 0 falls through to the draw.
        if (p.ultimaPos != null && p.ultimaPos[0] != 0) return p.ultimaPos[0] < 0 ? 1 : 2;
        return sorteioGrupo(p.id);
    }

    public static int sorteioGrupo(UUID id) {
        // Folds all 128 bits of the id into an int, so the same id always draws the same group.
        int h = (int) (id.getMostSignificantBits() ^ (id.getMostSignificantBits() >>> 32)
                ^ id.getLeastSignificantBits() ^ (id.getLeastSignificantBits() >>> 32));
        return TfBase.sorteio(TfBase.semear(4759822, h)).next() < 0.5 ? 1 : 2;
    }

    // ─── ▸dragão ──────────────────────────────────────────────────────────

    void tickDragao(double t, Collection<EvParticipante> ps) {
        if (dragao == null) return;
        while (true) {
            double[] tt = EvPalco.lequeTempos(proximoLeque, dragao.de, barra);
            // A fan is judged 0.25s after its instant. Fans at or past the segment end are never
            // judged, and one tick catches up all overdue fans.
            if (tt[1] >= dragao.ate || t < tt[1] + 0.25) break;
            int k = proximoLeque++;
            double tv = tt[1];
            // Only odd-numbered fans at or after the turn come from below.
            boolean deBaixo = dragao.temVirada && tv >= dragao.virada && k % 2 == 1;
            // pose do dragão no instante do leque + o leque correspondente
            double[] cab = EvPalco.dragao(0, tv, EvMotor.curva(R.mundo.dragSobe, tv, 0),
                    EvMotor.curva(R.mundo.dragCabeca, tv, 0));
            EvPalco.Leque L = EvPalco.leque(k, cab, deBaixo);
            // Holds only the hits of the last fan processed, capped at 32 entities.
            atingidosUltimo.clear();
            for (EvParticipante p : ps) {
                if (p.espectador || !p.online) continue;
                double tp = tv + atraso(p);
                double[] pos = p.historico.em(tp);
                if (pos == null) continue;
                // com a sincronia, lacuna no histórico deixa o participante fora desta avaliação
                if (EvSync.LIGADO && p.historico.lacunaEm(tp) > LACUNA) { lequesNaDuvida++; continue; }
                // The position is the feet, and the test uses a point 0.9 above them.
                double[] corpo = new double[]{pos[0], pos[1] + 0.9, pos[2]}; // meio do corpo
                if (EvPalco.atingido(L, corpo)) {
                    p.intacto = false;
                    if (atingidosUltimo.size() < 32 && p.entidade >= 0) atingidosUltimo.add(p.entidade);
                }
            }
        }
    }

    /** fração de ativos intactos (relatório/estado). */
    public double intactos(Collection<EvParticipante> ps, double t) {
        int a = 0, i = 0;
        for (EvParticipante p : ps) if (p.ativo(t)) { a++; if (p.intacto) i++; }
        // With nobody active, the fraction is 1.
        return a == 0 ? 1.0 : (double) i / a;
    }

    // ─── ▸genki ───────────────────────────────────────────────────────────

    void tickGenki(double t, double dt, Collection<EvParticipante> ps, int ativos) {
        if (genki == null || t < genki.de) return;
        // Without a release window, the last 1.714s of the segment are used.
        double[] sol = genki.soltar != null ? genki.soltar : new double[]{genki.ate - 1.714, genki.ate};
        // A floor of 1s keeps the energy ratio finite when the release comes right at the start.
        double D1 = Math.max(1.0, sol[0] - genki.de);
        int segurando = 0;
        for (EvParticipante p : ps) {
            if (p.espectador || !p.online) continue;
            boolean ki = p.segura(1);
            // com a sincronia, o segurar conta enquanto houver dt recortado ao trecho
            if ((t < genki.ate || EvSync.LIGADO && dt > 0) && ki) { segurando++; p.kiSeg += dt; }
            // soltar o botão dentro da janela de soltar é o “perfeito”
            if (p.kiAntes && !ki && t >= sol[0] && t < sol[1]) p.perfeito = true;
            p.kiAntes = ki;
        }
        if ((t < genki.ate || EvSync.LIGADO && dt > 0) && !nivelCongelado) {
            double q = (double) segurando / Math.max(1, ativos);
            if (!Double.isNaN(caboDe) && t >= caboDe && t < caboAte) q *= 2.0;
            integralQ += q * dt;
            double base = 0.15 + 0.2 * Math.min(1.0, meta > 0 ? (double) almasAceitas / meta : 0);
            // Example: D1=20, integralQ=6, half the target met: base 0.25, energy
            // 0.25+0.75*0.5=0.625, which is level 2 with the defaults.
            energia = base + (1 - base) * Math.min(1.0, integralQ / (0.6 * D1));
        }
        // The level freezes at the first tick at or after the end, and later energy changes are
        // ignored.
        if (t >= genki.ate && !nivelCongelado) { nivelCongelado = true; nivel = nivelDe(energia); }
    }

    int nivelDe(double e) {
        double n2 = 0.55, n3 = 0.85;
        var ns = genki.cru.get("niveis");
        if (ns != null && ns.isJsonArray()) for (var x : ns.getAsJsonArray()) {
            if (x.isJsonArray() && x.getAsJsonArray().size() >= 2) {
                // Each entry is [threshold, level]; only levels 2 and 3 override the defaults.
                int nv = x.getAsJsonArray().get(1).getAsInt();
                double lim = x.getAsJsonArray().get(0).getAsDouble();
                if (nv == 2) n2 = lim; else if (nv == 3) n3 = lim;
            }
        }
        return e < n2 ? 1 : (e < n3 ? 2 : 3);
    }

    public int nivelAgora() { return nivelCongelado ? nivel : nivelDe(energia); }

    // ─── estado compartilhado ─────────────────────────────────────────────

    static short pm(double f) { return (short) Math.round(TfBase.clamp(f, 0, 1) * 1000); }

    private double resumoT = Double.NaN;
    private int resumoPresentes, resumoAtivos, resumoN = -1;
    private double resumoIntactos;

    /** Monta o estado global no instante t, com os dados próprios de {@code eu} e os estouros
     *  {@code novos}. */
    EvPacotes.EvEstadoS2C estado(int seq, double t, boolean completo, Collection<EvParticipante> ps,
                                  EvParticipante eu, List<EvPacotes.Estouro> novos) {
        int presentes, ativos;
        // o resumo dos participantes é calculado uma vez por (coleção, t), não uma vez por pessoa
        if (ps != resumoDe || Double.compare(t, resumoT) != 0 || ps.size() != resumoN || completo) {
            int pres = 0, at = 0;
            for (EvParticipante p : ps) if (!p.espectador && p.online) { pres++; if (p.ativo(t)) at++; }
            resumoDe = ps; resumoT = t; resumoN = ps.size();
            resumoPresentes = pres; resumoAtivos = at; resumoIntactos = intactos(ps, t);
        }
        presentes = resumoPresentes; ativos = resumoAtivos;
        int[] at = new int[atingidosUltimo.size()];
        for (int i = 0; i < at.length; i++) at[i] = atingidosUltimo.get(i);
        // Before the big soul is armed, its bar reads full.
        double vg = grandeVida < 0 ? 1.0 : (double) grandeVida / Math.max(1, grandeVidaMax);
        return new EvPacotes.EvEstadoS2C(sessao, seq, (int) Math.round(t * 1000), completo,
                (short) presentes, (short) ativos,
                almasAceitas, meta, pm(vg), pm(ritmo()), pm(firmesAgora),
                (short) Math.min(32767, aneis), (short) votoDoces, (short) votoOssos,
                pm(resumoIntactos), pm(energia), (byte) nivelAgora(),
                novos, at,
                (short) (eu == null ? 0 : eu.almas), (short) (eu == null ? 0 : eu.passos),
                eu != null && eu.firme, (short) (eu == null ? 0 : eu.aneis),
                (byte) (eu == null ? 0 : eu.grupo), eu == null || eu.intacto, eu != null && eu.perfeito);
    }
}
