/*
 * Runs the bio-android skill-tree nodes on top of the shared node mechanic: five portraits (0..4)
 * fill with charges and light up, and portrait 5 is a copied technique. The active nodes reach
 * habilidade (graft charges, study a rival, wear a portrait), while the combat callbacks feed
 * charges, fire mini techniques, queue several portraits at once and tally the event counters
 * listed in eventosDosNos. Per-fighter bookkeeping lives in X, and the portrait charges, timers
 * and copy live in EstadoHeranca. fNumero and the projectile and hit filters adjust shared numbers
 * and multipliers. antesDoPasso and depoisDoPasso bracket each step so that ajustar can see the
 * charge change made during it.
 */
package com.dragonminez.champions.divino.arvore.racas.bioandroid;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.GolpeEvitado;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.PainelDados;
import com.dragonminez.champions.divino.ResultadoDom;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.ContextoComNos;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.EstadoNos;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.Golpe;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.MecanicaComNos;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.racas2.bioandroid.EstadoHeranca;
import com.dragonminez.champions.divino.racas2.bioandroid.PerfeicaoMaxima;
import com.dragonminez.champions.divino.racas2.comum.PonteII;
import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class BioNos extends MecanicaComNos<EstadoHeranca, BioNos.X> {

    public static final String ENXERTO = "enxerto", RESTO = "resto_heranca", ESTUDAR = "estudar_rival",
            FOME = "fome_saciada", EMPRESTADO = "rosto_emprestado", CAUDA = "cauda_atenta",
            UM_ROSTO = "um_rosto_so", MIL_ROSTOS = "mil_rostos";

    public static final List<String> NOS = List.of(ENXERTO, RESTO, ESTUDAR, FOME, EMPRESTADO, CAUDA,
            UM_ROSTO, MIL_ROSTOS);

    /**
     * Base projectile speed for portraits 0..4, multiplied by dom.velocidade in lancar; the copy
     * (portrait 5) uses a fixed 30.0 and never indexes this table.
     */
    static final double[] VELOCIDADE = {30.0, 30.0, 0.0, 60.0, 24.0};
    /**
     * Mark id that visivel attaches to the studied target.
     */
    static final int MARCA_ESTUDO = 1;
    /**
     * Panel slot that receives rosto + 1, so 0 means no locked portrait.
     */
    static final int PAINEL_ROSTO = 18;
    /**
     * Visible slot whose low 4 bits come from the base class and whose upper bits carry the worn
     * portrait + 1.
     */
    static final int VISIVEL_ROSTO = 4;

    /**
     * One queued technique: portrait, target, whether it counts as PvP, and the time in ms at
     * which antesDoPasso fires it.
     */
    record Fila(int retrato, UUID alvo, boolean pvp, long em) {
    }

    /**
     * One heritage-technique impact: portrait, time, and whether that portrait had been filled by
     * a graft when it was released.
     */
    record Acerto(int retrato, long em, boolean enxerto) {
    }

    /**
     * Per-fighter node state read through x(c, e) by every handler; the -1 fields mean "none".
     */
    public static final class X extends EstadoNos {
        /**
         * Portrait locked by UM_ROSTO; usosRosto counts its refunded releases.
         */
        public int rosto = -1;
        public int usosRosto;
        /**
         * Bitmask of portraits that a graft lit; saiuEnxertado copies the bit at release time so
         * the later impact can be tagged.
         */
        public int enxertado;
        public int saiuEnxertado;
        /**
         * Heritage impacts from the last 50 s, used for enxerto_trinca.
         */
        public final ArrayDeque<Acerto> acertos = new ArrayDeque<>();

        /**
         * Streak of releases of the same portrait; soltos is a ring of the last three release
         * times.
         */
        public int ultimoSolto = -1;
        public int soltosIguais;
        public final long[] soltos = new long[3];

        /**
         * Study target, its expiry, whether it is a player, and per-portrait time of the last
         * study charge (0 means none yet).
         */
        public UUID estudado;
        public long estudoAte;
        public boolean estudoJogador;
        public final long[] estudoUltima = new long[5];

        /**
         * Pairs {time, portrait} of study charges from the last 45 s.
         */
        public final ArrayDeque<long[]> estudoCargas = new ArrayDeque<>();
        /**
         * Last non-mechanic attacker and time, checked when this fighter's posture breaks.
         */
        public UUID ultimoAtacante;
        public long ultimoAtaqueEm;

        /**
         * fomeAlvo/fomeEm record the last mechanic hit; derrotado/quebrado record a kill or
         * posture break that happened first, so either order within 250 ms pairs them up.
         */
        public UUID fomeAlvo;
        public UUID derrotado;
        public UUID quebrado;
        public long fomeEm;
        public long derrotadoEm;
        public long quebradoEm;
        /**
         * Time of the last hunger payout, spaced at least 600 ms apart.
         */
        public long fomePerdoadaEm;
        /**
         * How many overload entries one hunger payout removes: 1, 2 for a double, 3 for a double
         * made as a triple.
         */
        public int fomeCargas;
        public boolean fomePvp;

        /**
         * Worn portrait and its expiry; vestidoProximo is the earliest time of the next mini
         * technique.
         */
        public int vestido = -1;
        /**
         * Previous worn portrait and time, used to decide whether rosto_novo counts.
         */
        public int ultimoVestido = -1;
        public long vestidoAte;
        public long vestidoProximo;
        public long ultimoVestidoEm;

        /**
         * Last ki technique seen from an opponent (source, id, time), used by caudaAtenta as a
         * fallback.
         */
        public UUID kiDe;
        /**
         * Evaded hit stored by aoGolpeEvitado and consumed by the next aoDefesaPerfeita.
         */
        public GolpeEvitado evitado;
        public String kiId = "";
        public long kiEm;
        /**
         * Time a copy was recorded by a dodge; a copy hit within 8 s counts
         * copia_esquiva_devolvida.
         */
        public long copiaEsquivaEm;

        /**
         * Pending queued techniques; filaAcertos holds the distinct queue ids that landed and
         * filaTamanho the queue length.
         */
        public final List<Fila> fila = new ArrayList<>();
        public final Set<String> filaAcertos = new HashSet<>();
        public int filaTamanho;
        /**
         * True when the queue was released within 3 s of a posture break, a condition for
         * fila_inteira.
         */
        public boolean filaAposQuebra;
        /**
         * True only while the base hold action runs with three or more lit portraits, so fNumero
         * can change domSegurar.mult.
         */
        public boolean tripla;
        /**
         * Whether the last successful hold was a triple; used for fomeCargas.
         */
        public boolean tripleta;
        public long quebrouPosturaEm;

        /**
         * Last mechanic hit id and time, so repeats of one id within 600 ms count as a single
         * impact.
         */
        public String ultimaTecnica = "";
        public long ultimaTecnicaEm;
    }

    public BioNos(PerfeicaoMaxima base) {
        super(base);
    }

    @Override
    public List<String> nos() {
        return NOS;
    }

    @Override
    protected X novoX() {
        return new X();
    }

    /**
     * Counter keys that conta() may bump from this class.
     */
    @Override
    protected List<String> eventosDosNos() {
        return List.of("enxerto_trinca", "resto_tres", "estudo_carga", "estudo_completo",
                "fome_derrota", "rosto_tecnica", "rosto_novo", "copia_esquiva_devolvida",
                "um_rosto_tecnica", "outra_tecnica", "fila_inteira", "cauda_faminta_tres",
                "heranca_perfeita_cinco");
    }

    /**
     * Two default cooldown values per node: 18/24 for graft, 20/26 for study, and 22/28 for every
     * other id.
     */
    @Override
    public double[] recargaPadrao(String id) {
        return switch (id) {
            case ENXERTO -> new double[]{18.0, 24.0};
            case ESTUDAR -> new double[]{20.0, 26.0};
            default -> new double[]{22.0, 28.0};
        };
    }

    /**
     * Charges a portrait needs to light, never below 1; read through the given context, so the
     * fNumero override applies when a node context is passed.
     */
    private static int por(ContextoDivino c) {
        return Math.max(1, (int) c.numero("recurso.cargasPorRetrato"));
    }

    /**
     * Reads the same number from c.base; ajustar lights the locked portrait at this value and then
     * snaps it to por, so other portraits can need more.
     */
    private static int porReal(ContextoComNos<EstadoHeranca, X> c) {
        return por(c.base);
    }

    // Retratos 0..4 acendem por cargas; o retrato 5 é a cópia gravada.
    private static boolean aceso(ContextoDivino c, EstadoHeranca e, int retrato) {
        // The copy counts as lit only while one is held; indexes outside 0..5 are never lit.
        if (retrato == 5) return e.temCopia(c.agoraMs());
        if (retrato < 0 || retrato >= 5) return false;
        return e.cargas[retrato] >= por(c) || c.agoraMs() < e.acesoAte[retrato];
    }

    /**
     * Lit portraits in index order, the copy last.
     */
    private static List<Integer> acesos(ContextoDivino c, EstadoHeranca e) {
        List<Integer> out = new ArrayList<>(6);
        for (int r = 0; r <= 5; r++) if (aceso(c, e, r)) out.add(r);
        return out;
    }

    /**
     * Sets this portrait's bit for the fight; when bits 0..4 are all set (0b11111) the
     * five-portrait feat is paid once per fight.
     */
    private void acendeu(ContextoComNos<EstadoHeranca, X> c, EstadoHeranca e, int retrato) {
        e.contagens.somar("retrato_aceso");
        e.acenderamNaLuta |= 1 << retrato;
        c.evento(100, retrato, 0);
        if (e.acenderamNaLuta == 0b11111 && !e.proezaCincoPaga) {
            e.proezaCincoPaga = true;
            PonteII.proeza(c, "cinco_retratos", null);
        }
    }

    /**
     * Adds charges capped at por and reports whether anything changed; a portrait that is already
     * full, out of range or given no charges is left alone.
     */
    private boolean encher(ContextoComNos<EstadoHeranca, X> c, EstadoHeranca e, X x,
                           int retrato, int cargas) {
        int por = por(c);
        if (retrato < 0 || retrato >= 5 || cargas <= 0 || e.cargas[retrato] >= por) return false;
        // Snapshot taken before the change so ajustar can multiply the gain for the locked
        // portrait.
        int[] antes = e.cargas.clone();
        e.cargas[retrato] = Math.min(por, e.cargas[retrato] + cargas);
        e.cargaUltima[retrato] = c.agoraMs();
        e.contagens.somar("carga");
        if (e.cargas[retrato] >= por) acendeu(c, e, retrato);
        ajustar(c, e, x, antes);
        return true;
    }

    /**
     * Keeps the UM_ROSTO lock consistent after charges move; it does nothing when the node is
     * inactive.
     */
    private void ajustar(ContextoComNos<EstadoHeranca, X> c, EstadoHeranca e, X x, int[] antes) {
        if (!c.vale(UM_ROSTO)) return;
        long agora = c.agoraMs();
        // With no lock yet, the lowest-index lit portrait becomes the locked one and its charges
        // snap to the raised threshold.
        if (x.rosto == -1) {
            for (int r = 0; r < 5 && x.rosto == -1; r++) {
                if (e.cargas[r] >= porReal(c) || agora < e.acesoAte[r]) x.rosto = r;
            }
            if (x.rosto == -1) return;
            x.usosRosto = 0;
            if (e.cargas[x.rosto] >= porReal(c)) e.cargas[x.rosto] = por(c);
            return;
        }
        int r = x.rosto;
        int por = por(c);
        if (e.cargas[r] >= por) return;
        // Multiplies the locked portrait's gain by cargasPorAcao. With the default 2, going from 1
        // to 2 charges adds another (2 − 1) × 1, ending at 3.
        if (e.cargas[r] > antes[r])
            e.cargas[r] += Math.max(0, (int) num(UM_ROSTO, "cargasPorAcao",
                    c.emPvp(), 2.0, 2.0) - 1) * (e.cargas[r] - antes[r]);
        // Reaching the real threshold is enough for the locked portrait: its charges are raised to
        // por and it lights.
        if (e.cargas[r] >= porReal(c)) {
            e.cargas[r] = por;
            acendeu(c, e, r);
        }
    }

    /**
     * Fires one technique as a projectile and falls back to a direct KI hit at range 24 when the
     * hook answers sem_gancho.
     */
    private static void lancar(ContextoDivino c, UUID alvo, double mult, int retrato,
                               String visao, String marca) {
        double vel = retrato == 5 ? 30.0 : VELOCIDADE[retrato] * c.numero("dom.velocidade");
        String g = c.lancarProjetil(new GanchosII.ProjetilPedido(alvo, mult, vel,
                0.0, 0, false, visao, marca));
        if ("sem_gancho".equals(g)) c.golpear(alvo, mult, TipoGolpe.KI, marca, 24.0);
    }

    /**
     * Fires the technique of one portrait; aqui picks the PvP multiplier for the single target,
     * and hit ids are the prefix plus the technique id.
     */
    private static void tecnica(ContextoDivino c, int retrato, UUID alvo, double mult,
                                double pvp, boolean aqui, String prefixo,
                                ContextoDivino.Posicao ondaOrigem, double raio) {
        // Portrait 5 uses the id copia; the others take their id from PerfeicaoMaxima.TECNICA.
        String id = retrato == 5 ? "copia" : PerfeicaoMaxima.TECNICA.get(retrato);
        if (retrato != 2) {
            lancar(c, alvo, aqui ? pvp : mult, retrato, id, prefixo + id);
            return;
        }
        // O retrato 2 atinge em área todos os oponentes próximos.
        List<ContextoDivino.AlvoGolpe> lote = new ArrayList<>();
        for (ContextoDivino.AlvoVisto a : c.oponentesPerto(ondaOrigem, raio, 6))
            lote.add(new ContextoDivino.AlvoGolpe(a.id(), a.jogador() ? pvp : mult));
        // With nobody found in the radius, the given target is hit alone.
        if (lote.isEmpty() && alvo != null) lote.add(new ContextoDivino.AlvoGolpe(alvo, aqui ? pvp : mult));
        if (lote.isEmpty()) return;
        // If the batch call is refused, each target is hit one by one with the same multiplier.
        if (!c.golpearLote(lote, TipoGolpe.KI, prefixo + id, 24.0))
            for (ContextoDivino.AlvoGolpe g : lote)
                c.golpear(g.alvo(), g.mult(), TipoGolpe.KI, prefixo + id, 24.0);
    }

    /**
     * Adds one overload entry per released technique, only when the PRECO kit is linked; every
     * entry expires preco.duracaoS from now.
     */
    private static void sobrecarregar(ContextoDivino c, EstadoHeranca e, int vezes) {
        if (vezes <= 0 || !PonteII.ligada(c, ItemKit.PRECO, "preco")) return;
        double porUma = c.numero("preco.porTecnica");
        double teto = c.numero("preco.teto");
        long ate = c.agoraMs() + (long) (c.numero("preco.duracaoS") * 1000.0);
        for (int i = 0; i < vezes; i++) e.sobrecarga.addLast(ate);
        // Entry cap is teto / porUma rounded up. With 0.45 / 0.15 the division can come out as
        // 3.0000000000000004, and the − 1e-9 keeps the cap at 3 instead of 4.
        int max = (int) Math.ceil(teto / Math.max(1e-6, porUma) - 1e-9);
        while (e.sobrecarga.size() > Math.max(1, max)) e.sobrecarga.pollFirst();
        e.drenoAplicado = Double.NaN;
        // Event 105 carries the drain percentage. For example, 3 entries × 0.15 gives 45, and the
        // total never goes above teto.
        c.evento(105, (int) Math.round(Math.max(0.0, Math.min(teto,
                porUma * e.sobrecarga.size())) * 100.0), 0);
        PonteII.preco(c, "corpo_sobrecarregado");
    }

    /**
     * Clears the copy for portrait 5, otherwise the portrait's charges, lit timer and last charge
     * time.
     */
    private static void zerar(EstadoHeranca e, int retrato) {
        if (retrato == 5) {
            e.copia = "";
            e.copiaAte = 0;
            e.copiaDe = null;
            return;
        }
        e.cargas[retrato] = 0;
        e.acesoAte[retrato] = 0;
        e.cargaUltima[retrato] = 0;
    }

    /**
     * Returns the portrait whose technique id, with the prefix, ends the string, or -1 when none
     * does.
     */
    private static int retratoDe(String h, String pre) {
        for (int r = 0; r < 5; r++)
            if (h.endsWith(pre + PerfeicaoMaxima.TECNICA.get(r))) return r;
        return -1;
    }

    /**
     * Only graft, study and borrowed face are active nodes; the other ids answer sem_mecanica.
     */
    @Override
    protected String habilidade(ContextoComNos<EstadoHeranca, X> c, EstadoHeranca e, X x,
                                String id, int tecla) {
        return switch (id) {
            case ENXERTO -> enxerto(c, e, x);
            case ESTUDAR -> estudar(c, e, x);
            case EMPRESTADO -> emprestar(c, e, x);
            default -> "sem_mecanica";
        };
    }

    /**
     * Graft: among unlit portraits with charges, the one with the most charges (ties go to the
     * most recently charged) takes one charge from each of the others.
     */
    private String enxerto(ContextoComNos<EstadoHeranca, X> c, EstadoHeranca e, X x) {
        int doador = -1;
        int com = 0;
        for (int r = 0; r < 5; r++) if (e.cargas[r] > 0 && !aceso(c, e, r)) {
            com++;
            if (doador < 0 || e.cargas[r] > e.cargas[doador]
                    || e.cargas[r] == e.cargas[doador]
                    && e.cargaUltima[r] > e.cargaUltima[doador]) doador = r;
        }
        // Needs at least two unlit portraits with charges, so there is always a giver.
        if (com < 2) return "b.dois_com_carga";
        int mudou = 0;
        for (int r = 0; r < 5; r++) {
            if (r == doador || e.cargas[r] <= 0 || aceso(c, e, r)) continue;
            e.cargas[r]--;
            mudou++;
        }
        // Example with por 3 and charges [2,1,0,1,0]: portrait 0 receives 2, capped at 3, so it
        // lights and one charge is lost to the cap.
        encher(c, e, x, doador, mudou);
        if (aceso(c, e, doador)) x.enxertado |= 1 << doador;
        // A graft breaks the same-portrait release streak.
        x.ultimoSolto = -1;
        x.soltosIguais = 0;
        return "";
    }

    /**
     * Study: locks onto the target in front within alcance (12 by default); the study lasts 8 s on
     * creatures or 5 s on players.
     */
    private String estudar(ContextoComNos<EstadoHeranca, X> c, EstadoHeranca e, X x) {
        ContextoDivino.AlvoVisto alvo = c.alvoNaFrente(num(ESTUDAR, "alcance",
                c.emPvp(), 12.0, 12.0), 30.0);
        if (alvo == null) return "b.sem_alvo";
        x.estudado = alvo.id();
        x.estudoJogador = alvo.jogador();
        x.estudoAte = c.agoraMs() + ms(num(ESTUDAR, "duracaoS", alvo.jogador(), 8.0, 5.0));
        Arrays.fill(x.estudoUltima, 0L);
        return "";
    }

    /**
     * True only for the same target before the study expires.
     */
    private boolean estudando(ContextoDivino c, X x, UUID alvo) {
        return x.estudado != null && x.estudado.equals(alvo) && c.agoraMs() < x.estudoAte;
    }

    /**
     * Adds one study charge to a portrait, at most once per intervaloS (1.5 s) for that portrait.
     */
    private void estudou(ContextoComNos<EstadoHeranca, X> c, EstadoHeranca e, X x, int retrato) {
        long agora = c.agoraMs();
        if (x.estudoUltima[retrato] != 0
                && agora - x.estudoUltima[retrato] < ms(num(ESTUDAR, "intervaloS",
                x.estudoJogador, 1.5, 1.5))) return;
        // A full portrait gets no charge and its interval does not restart.
        if (!encher(c, e, x, retrato, 1)) return;
        x.estudoUltima[retrato] = agora;
        conta(e, "estudo_carga");
        x.estudoCargas.addLast(new long[]{agora, retrato});
        while (agora - x.estudoCargas.peekFirst()[0] > 45000L) x.estudoCargas.pollFirst();
        int mask = 0;
        for (long[] linha : x.estudoCargas) mask |= 1 << (int) linha[1];
        // Completion needs 4 charges across at least 3 portraits. For example, portraits 0,1,0,3
        // give mask 0b1011 with 3 bits set.
        if (x.estudoCargas.size() >= 4 && Integer.bitCount(mask) >= 3) {
            conta(e, "estudo_completo");
            x.estudoCargas.clear();
        }
    }

    /**
     * Borrowed face: consumes the lit portrait 0..4 with the most charges (the first one wins a
     * tie) and wears it for 6 s, or 4 s in PvP.
     */
    private String emprestar(ContextoComNos<EstadoHeranca, X> c, EstadoHeranca e, X x) {
        int melhor = -1;
        for (int r = 0; r < 5; r++)
            if (aceso(c, e, r) && (melhor < 0 || e.cargas[r] > e.cargas[melhor])) melhor = r;
        if (melhor == -1) return "b.sem_retrato";
        long agora = c.agoraMs();
        zerar(e, melhor);
        x.enxertado &= ~(1 << melhor);
        // Disarms the portrait if it was the armed one, since its charges are now gone.
        if (e.armado == melhor) e.armado = -1;
        x.vestido = melhor;
        x.vestidoAte = agora + ms(num(EMPRESTADO, "duracaoS", c.emPvp(), 6.0, 4.0));
        x.vestidoProximo = 0;
        // rosto_novo counts for the first wear, for a different portrait, or when more than 40 s
        // have passed since the last wear.
        if (x.ultimoVestido == -1 || agora - x.ultimoVestidoEm > 40000L
                || x.ultimoVestido != melhor) conta(e, "rosto_novo");
        x.ultimoVestido = melhor;
        x.ultimoVestidoEm = agora;
        sobrecarregar(c, e, 1);
        return "";
    }

    /**
     * Fires a mini version of the worn portrait's technique when its trigger happens, at most once
     * per intervaloS (1.2 s) while the wear lasts.
     */
    private void miniatura(ContextoComNos<EstadoHeranca, X> c, EstadoHeranca e, X x,
                           int retrato, UUID alvo, boolean pvp) {
        long agora = c.agoraMs();
        if (x.vestido != retrato || agora >= x.vestidoAte || agora < x.vestidoProximo
                || alvo == null) return;
        x.vestidoProximo = agora + ms(num(EMPRESTADO, "intervaloS", pvp, 1.2, 1.2));
        // Portrait 3 reads multFreeza (defaults 0.6 / 0.35), the others mult (0.4 / 0.25); the two
        // lookups give the creature and the player multiplier.
        String campo = retrato == 3 ? "multFreeza" : "mult";
        tecnica(c, retrato, alvo,
                num(EMPRESTADO, campo, false, retrato == 3 ? 0.6 : 0.4, 0.0),
                num(EMPRESTADO, campo, true, 0.0, retrato == 3 ? 0.35 : 0.25), pvp, "mini_",
                c.posicaoDe(alvo), num(EMPRESTADO, "raioPiccolo", pvp, 2.0, 2.0));
        conta(e, "rosto_tecnica");
    }

    /**
     * Whether the target is a player, found among up to 16 opponents within 24; a target not found
     * falls back to the fight's PvP flag, and null is never a player.
     */
    private static boolean jogadorPerto(ContextoDivino c, UUID alvo) {
        if (alvo == null) return false;
        for (ContextoDivino.AlvoVisto a : c.oponentesPerto(null, 24.0, 16))
            if (a.id().equals(alvo)) return a.jogador();
        return c.emPvp();
    }

    /**
     * Node overrides of shared numbers; ids not listed keep their old value.
     */
    @Override
    protected double fNumero(ContextoComNos<EstadoHeranca, X> c, EstadoHeranca e, X x,
                             String id, boolean pvp, double old) {
        return switch (id) {
            // A lock raises the threshold to at least cargasOutros (5), otherwise MIL_ROSTOS adds
            // cargaExtra (3 becomes 4); the two never stack.
            case "recurso.cargasPorRetrato" -> x.rosto != -1 && c.vale(UM_ROSTO, pvp)
                    ? Math.max(old, num(UM_ROSTO, "cargasOutros", pvp, 5.0, 5.0))
                    : c.vale(MIL_ROSTOS, pvp)
                    ? old + num(MIL_ROSTOS, "cargaExtra", pvp, 1.0, 1.0) : old;
            case "preco.porTecnica" -> c.vale(MIL_ROSTOS, pvp)
                    ? Math.max(old, num(MIL_ROSTOS, "drenoPorTecnica", pvp, 0.15, 0.15)) : old;
            case "preco.teto" -> c.vale(MIL_ROSTOS, pvp)
                    ? Math.max(old, num(MIL_ROSTOS, "drenoTeto", pvp, 0.45, 0.45)) : old;
            // Applies only during the hold call in aoUsarDom, which is the only place tripla is
            // true.
            case "domSegurar.mult" -> x.tripla
                    ? num(MIL_ROSTOS, "tripla", pvp, 1.5, 0.75) : old;
            // CAUDA sets how long a recorded copy lasts (30 s, or 20 s in PvP), which caudaAtenta
            // reads.
            case "graca.gravaS" -> c.vale(CAUDA, pvp)
                    ? num(CAUDA, "gravaS", pvp, 30.0, 20.0) : old;
            default -> old;
        };
    }

    /**
     * Raises the multiplier only for the locked portrait's heritage_ ability, by 25% (12% against
     * a player). For example, 1.0 becomes 1.25.
     */
    private double bonusRosto(ContextoComNos<EstadoHeranca, X> c, X x, String habilidade,
                              UUID alvo, double mult) {
        if (x.rosto == -1 || !("heranca_" + PerfeicaoMaxima.TECNICA.get(x.rosto))
                .equals(habilidade)) return mult;
        boolean pvp = jogadorPerto(c, alvo);
        return c.vale(UM_ROSTO, pvp)
                ? mult * (1.0 + num(UM_ROSTO, "bonus", pvp, 0.25, 0.12)) : mult;
    }

    /**
     * Applies the locked-portrait bonus to direct hits.
     */
    @Override
    protected Golpe fGolpe(ContextoComNos<EstadoHeranca, X> c, EstadoHeranca e, X x,
                           Golpe golpe) {
        return golpe.comMult(bonusRosto(c, x, golpe.id(), golpe.alvo(), golpe.mult()));
    }

    @Override
    protected GanchosII.ProjetilPedido fProjetil(ContextoComNos<EstadoHeranca, X> c,
                                                 EstadoHeranca e, X x,
                                                 GanchosII.ProjetilPedido pedido) {
        double mult = bonusRosto(c, x, pedido.id(), pedido.alvo(), pedido.mult());
        // The request is rebuilt only when the multiplier changed, and every other field is
        // carried over.
        return mult == pedido.mult() ? pedido : new GanchosII.ProjetilPedido(pedido.alvo(),
                mult, pedido.velocidade(), pedido.curva(), pedido.minaMs(), pedido.orbita(),
                pedido.visual(), pedido.id());
    }

    /**
     * Charge snapshot taken at the end of antesDoPasso and read by depoisDoPasso, so the two must
     * run in pairs.
     */
    private int[] antesPasso = new int[5];

    /**
     * Prepares each step: releases a lapsed lock, clamps charges, ends expired wear and study, and
     * fires due queue entries.
     */
    @Override
    protected void antesDoPasso(ContextoComNos<EstadoHeranca, X> c, EstadoHeranca e, X x,
                                long passo) {
        long agora = c.agoraMs();
        // When UM_ROSTO stops applying, charges are rescaled to the real threshold: any portrait
        // at 5 or more becomes full, and the others stay one short so they do not light at once.
        if (!c.vale(UM_ROSTO) && x.rosto != -1) {
            int por = porReal(c);
            for (int r = 0; r < 5; r++)
                e.cargas[r] = e.cargas[r] >= 5 ? por : r == x.rosto
                        ? Math.min(por, e.cargas[r]) : Math.min(por - 1, e.cargas[r]);
            x.rosto = -1;
            x.usosRosto = 0;
        }
        int por = por(c);
        // Clamps every portrait to the current threshold, which can have dropped.
        for (int r = 0; r < 5; r++)
            if (e.cargas[r] > por) e.cargas[r] = por;
        // Keeps the locked portrait full once it has reached the real threshold.
        if (x.rosto != -1 && e.cargas[x.rosto] < por && e.cargas[x.rosto] >= porReal(c))
            e.cargas[x.rosto] = por;
        if (x.vestido != -1 && agora >= x.vestidoAte) x.vestido = -1;
        // Study also ends when the target's position is no longer known.
        if (x.estudado != null && (agora >= x.estudoAte || c.posicaoDe(x.estudado) == null))
            x.estudado = null;
        // Dispara as técnicas da fila cujo momento já chegou.
        Iterator<Fila> it = x.fila.iterator();
        while (it.hasNext()) {
            Fila f = it.next();
            // Entries are spaced in time, so later ones wait for future steps.
            if (agora < f.em) continue;
            it.remove();
            tecnica(c, f.retrato, f.alvo,
                    num(MIL_ROSTOS, "fila", false, 0.5, 0.0),
                    num(MIL_ROSTOS, "fila", true, 0.0, 0.3), f.pvp, "fila_",
                    null, c.numero("dom.ondaRaio"));
        }
        // Snapshot taken after this step's own changes so only changes made during the step are
        // multiplied.
        System.arraycopy(e.cargas, 0, antesPasso, 0, 5);
    }

    @Override
    protected void depoisDoPasso(ContextoComNos<EstadoHeranca, X> c, EstadoHeranca e, X x,
                                 long passo) {
        ajustar(c, e, x, antesPasso);
    }

    /**
     * Clears wear, study, queue and the triple flag; charges and counters are left as they are.
     */
    @Override
    protected void limpar(ContextoComNos<EstadoHeranca, X> c, EstadoHeranca e, X x) {
        x.vestido = -1;
        x.estudado = null;
        x.fila.clear();
        x.tripla = false;
    }

    /**
     * Handles this fighter's own hits: mechanic hits go to acertouMecanica, and finishing hits may
     * release the armed portrait or the whole queue.
     */
    @Override
    public void aoAcertar(ContextoDivino c, EstadoHeranca e, GolpeDivino g) {
        ContextoComNos<EstadoHeranca, X> k = k(c, e);
        X x = x(c, e);
        if (g.daMecanica()) {
            super.aoAcertar(c, e, g);
            acertouMecanica(k, e, x, g);
            return;
        }
        int[] antes = e.cargas.clone();
        long agora = c.agoraMs();
        int doador = e.armado;
        // A finishing hit counts only while a portrait is armed and its arm window is open.
        boolean fila = g.tipo() == TipoGolpe.FINALIZACAO && doador != -1 && agora < e.armadoAte;
        // The queue replaces the single release when MIL_ROSTOS applies and three or more
        // portraits are lit; the armed slot is cleared before the base handler runs.
        boolean filar = fila && k.vale(MIL_ROSTOS, g.pvp()) && acesos(k, e).size() >= 3;
        if (filar) e.armado = -1;
        long[] acessoAntes = e.acesoAte.clone();
        long tecnicasAntes = e.contagens.de("tecnica");
        super.aoAcertar(c, e, g);
        // A release is detected by the technique counter going up during the base handler.
        boolean usou = fila && !filar && e.contagens.de("tecnica") > tecnicasAntes;
        if (usou) soltou(k, e, x, doador, antes, acessoAntes);
        ajustar(k, e, x, antes);
        if (filar) soltarFila(k, e, x, g);
        // Mini triggers: a counter hit for portrait 0, a strong clean hit for 1, and a hit from at
        // least recurso.distanciaPiccolo for 2.
        if (g.tipo() == TipoGolpe.CONTRA) miniatura(k, e, x, 0, g.alvo(), g.pvp());
        if (g.forte() && g.limpo()) miniatura(k, e, x, 1, g.alvo(), g.pvp());
        double distancia = c.distanciaAte(g.alvo());
        if (Double.isFinite(distancia) && distancia >= k.numero("recurso.distanciaPiccolo"))
            miniatura(k, e, x, 2, g.alvo(), g.pvp());
    }

    /**
     * Bookkeeping after the armed portrait is released: graft tagging, UM_ROSTO refund, remnant
     * charges and the same-portrait streak.
     */
    private void soltou(ContextoComNos<EstadoHeranca, X> c, EstadoHeranca e, X x, int retrato,
                        int[] antes, long[] acessoAntes) {
        long agora = c.agoraMs();
        // Releasing the copy only breaks the streak.
        if (retrato == 5) {
            x.ultimoSolto = -1;
            x.soltosIguais = 0;
            return;
        }
        x.saiuEnxertado = (x.enxertado >> retrato & 1) != 0
                ? x.saiuEnxertado | 1 << retrato : x.saiuEnxertado & ~(1 << retrato);
        boolean devolveu = false;
        if (retrato == x.rosto && c.vale(UM_ROSTO)) {
            // With the default usos 2, releases of the locked portrait alternate: the first is
            // refunded (usos 0 → 1), and the second is spent and resets to 0.
            if (x.usosRosto < (int) num(UM_ROSTO, "usos", c.emPvp(), 2.0, 2.0) - 1) {
                x.usosRosto++;
                e.cargas[retrato] = antes[retrato];
                e.acesoAte[retrato] = acessoAntes[retrato];
                devolveu = true;
            } else x.usosRosto = 0;
        }
        if (!devolveu) {
            x.enxertado &= ~(1 << retrato);
            resto(c, e, retrato);
        }
        // A different portrait restarts the streak.
        if (x.ultimoSolto != retrato) {
            x.ultimoSolto = retrato;
            x.soltosIguais = 0;
        }
        x.soltos[x.soltosIguais % 3] = agora;
        x.soltosIguais++;
        // Tests the oldest of the last three release times. For example, releases at 0 s, 20 s and
        // 50 s give 50 s ≤ 60 s, so resto_tres counts; a fourth release would test the second
        // time.
        if (x.soltosIguais >= 3 && agora - x.soltos[x.soltosIguais % 3] <= 60000L) {
            conta(e, "resto_tres");
            x.soltosIguais = 0;
        }
    }

    /**
     * Remnant: with RESTO, a released portrait keeps at least cargas charges, always below the
     * threshold. With por 1 it keeps nothing.
     */
    private void resto(ContextoComNos<EstadoHeranca, X> c, EstadoHeranca e, int retrato) {
        if (retrato < 0 || retrato >= 5 || !c.vale(RESTO)) return;
        e.cargas[retrato] = Math.max(e.cargas[retrato], Math.min(por(c) - 1,
                (int) num(RESTO, "cargas", c.emPvp(), 1.0, 1.0)));
    }

    /**
     * Queues every lit portrait, the copy included, to fire one intervaloS (0.25 s) apart,
     * starting at the next step, and consumes them all at once.
     */
    private void soltarFila(ContextoComNos<EstadoHeranca, X> c, EstadoHeranca e, X x,
                            GolpeDivino gatilho) {
        long agora = c.agoraMs();
        long intervalo = ms(num(MIL_ROSTOS, "intervaloS", gatilho.pvp(), 0.25, 0.25));
        List<Integer> soltos = acesos(c, e);
        x.filaAcertos.clear();
        x.filaTamanho = soltos.size();
        // Remembers whether the queue came within 3 s of breaking a posture, for fila_inteira.
        x.filaAposQuebra = x.quebrouPosturaEm != 0 && agora - x.quebrouPosturaEm <= 3000L;
        long em = agora;
        for (int retrato : soltos) {
            x.fila.add(new Fila(retrato, gatilho.alvo(), gatilho.pvp(), em));
            em += intervalo;
            zerar(e, retrato);
            // The & 31 leaves the mask unchanged for the copy, which has no graft bit.
            x.enxertado &= ~(1 << retrato & 31);
            String id = retrato == 5 ? "copia" : PerfeicaoMaxima.TECNICA.get(retrato);
            if (e.tecnicasUsadas.add(id)) e.contagens.somar("tecnica_nova");
        }
        // The queue starts the hold cooldown and counts one technique per portrait.
        e.domProntoEm = agora + (long) (c.numero("dom.recargaS", gatilho.pvp()) * 1000.0);
        e.contagens.somar("tecnica", soltos.size());
        // The list is never empty here, since the caller needs three lit portraits.
        c.evento(102, soltos.get(0), soltos.size());
        sobrecarregar(c, e, soltos.size());
        x.fomeCargas = 1;
    }

    /**
     * Classifies mechanic hits by id (copy, double, queue, heritage) and feeds the combo counters
     * and the hunger link; other ids are ignored.
     */
    private void acertouMecanica(ContextoComNos<EstadoHeranca, X> c, EstadoHeranca e, X x,
                                 GolpeDivino g) {
        String id = g.habilidade();
        long agora = c.agoraMs();
        boolean copia = id.endsWith(":copia") || id.contains(":copia_");
        boolean dupla = id.contains(":dupla");
        boolean fila = id.contains(":fila_");
        int heranca = retratoDe(id, ":heranca_");
        if (!copia && !dupla && !fila && heranca == -1) return;
        // An area technique hitting several targets with one id within 600 ms counts as one
        // impact.
        boolean impacto = !id.equals(x.ultimaTecnica) || agora - x.ultimaTecnicaEm > 600L;
        x.ultimaTecnica = id;
        x.ultimaTecnicaEm = agora;

        if (impacto && heranca != -1) {
            x.acertos.addLast(new Acerto(heranca, agora, (x.saiuEnxertado >> heranca & 1) != 0));
            x.saiuEnxertado &= ~(1 << heranca);
            while (agora - x.acertos.peekFirst().em > 50000L) x.acertos.pollFirst();
            int mask = 0;
            boolean enxerto = false;
            for (Acerto a : x.acertos) {
                mask |= 1 << a.retrato;
                enxerto |= a.enxerto;
            }
            // Needs three distinct portraits in the window, at least one of them released after a
            // graft.
            if (enxerto && Integer.bitCount(mask) >= 3) {
                conta(e, "enxerto_trinca");
                x.acertos.clear();
            }
        }

        if (impacto) conta(e, heranca != -1 && heranca == x.rosto ? "um_rosto_tecnica" : "outra_tecnica");
        if (fila) {
            x.filaAcertos.add(id);
            // Counts when a queue of 4 or more that followed a posture break landed every one of
            // its distinct ids.
            if (x.filaAposQuebra && x.filaTamanho >= 4 && x.filaAcertos.size() == x.filaTamanho) {
                conta(e, "fila_inteira");
                x.filaTamanho = 0;
            }
        }

        if (copia && x.copiaEsquivaEm != 0) {
            if (agora - x.copiaEsquivaEm <= 8000L) conta(e, "copia_esquiva_devolvida");
            x.copiaEsquivaEm = 0;
        }

        x.fomeAlvo = g.alvo();
        x.fomeEm = agora;
        x.fomePvp = g.pvp();
        // Hunger payout size: 3 for a double made as a triple, 2 for a double, 1 otherwise.
        x.fomeCargas = dupla ? x.tripleta ? 3 : 2 : 1;
        // Pairs this hit with a kill or break of the same target that came up to 250 ms earlier;
        // aoDerrotar and aoQuebrarPostura handle the opposite order.
        if (g.alvo().equals(x.derrotado) && agora - x.derrotadoEm <= 250L) {
            x.derrotado = null;
            saciou(c, e, x, true);
        } else if (g.alvo().equals(x.quebrado) && agora - x.quebradoEm <= 250L) {
            x.quebrado = null;
            saciou(c, e, x, false);
        }
    }

    /**
     * Hunger payout: removes recent overload entries and, against creatures, adds a charge to the
     * weakest portrait.
     */
    private void saciou(ContextoComNos<EstadoHeranca, X> c, EstadoHeranca e, X x, boolean derrota) {
        long agora = c.agoraMs();
        // The kill counter counts even when FOME is inactive.
        if (derrota) conta(e, "fome_derrota");
        if (!c.vale(FOME, x.fomePvp) || agora - x.fomePerdoadaEm < 600L) return;
        x.fomePerdoadaEm = agora;
        // Removes the newest entries first, up to fomeCargas, stopping when none are left.
        for (int i = 0; i < x.fomeCargas && !e.sobrecarga.isEmpty(); i++) e.sobrecarga.pollLast();
        e.drenoAplicado = Double.NaN;
        if (x.fomePvp) return;
        int fraco = 0;
        // Weakest portrait is the one with the fewest charges, the lowest index on a tie; encher
        // skips it if it is already full.
        for (int r = 1; r < 5; r++) if (e.cargas[r] < e.cargas[fraco]) fraco = r;
        encher(c, e, x, fraco, (int) num(FOME, "cargas", false, 1.0, 0.0));
    }

    @Override
    public void aoDerrotar(ContextoDivino c, EstadoHeranca e, UUID alvo) {
        ContextoComNos<EstadoHeranca, X> k = k(c, e);
        X x = x(c, e);
        long agora = c.agoraMs();
        super.aoDerrotar(c, e, alvo);
        // A kill within 250 ms after a mechanic hit on the same target pays at once, otherwise it
        // is stored for acertouMecanica.
        if (alvo != null && alvo.equals(x.fomeAlvo) && agora - x.fomeEm <= 250L) {
            x.fomeAlvo = null;
            saciou(k, e, x, true);
        } else {
            x.derrotado = alvo;
            x.derrotadoEm = agora;
        }
    }

    @Override
    public void aoQuebrarPostura(ContextoDivino c, EstadoHeranca e, UUID alvo) {
        ContextoComNos<EstadoHeranca, X> k = k(c, e);
        X x = x(c, e);
        long agora = c.agoraMs();
        int[] antes = e.cargas.clone();
        super.aoQuebrarPostura(c, e, alvo);
        ajustar(k, e, x, antes);
        // Break time that soltarFila reads.
        x.quebrouPosturaEm = agora;
        miniatura(k, e, x, 3, alvo, jogadorPerto(c, alvo));
        // Hunger from a posture break counts only for a boss or a nearby player.
        if (alvo == null || !PonteII.chefe(c, alvo) && !jogadorPerto(c, alvo)) return;
        if (alvo.equals(x.fomeAlvo) && agora - x.fomeEm <= 250L) {
            x.fomeAlvo = null;
            saciou(k, e, x, false);
        } else {
            x.quebrado = alvo;
            x.quebradoEm = agora;
        }
    }

    /**
     * A perfect dodge or zanzoken fires the portrait 4 mini and may record a copy through
     * caudaAtenta.
     */
    @Override
    public void aoDefesaPerfeita(ContextoDivino c, EstadoHeranca e, TipoDefesa defesa,
                                 UUID alvo) {
        ContextoComNos<EstadoHeranca, X> k = k(c, e);
        X x = x(c, e);
        int[] antes = e.cargas.clone();
        // The stored evaded hit is taken once, and dropped if it came from a different kind of
        // defense.
        GolpeEvitado evitado = x.evitado;
        x.evitado = null;
        if (evitado != null && evitado.defesa() != defesa) evitado = null;
        super.aoDefesaPerfeita(c, e, defesa, alvo);
        ajustar(k, e, x, antes);
        if (defesa != TipoDefesa.ESQUIVA && defesa != TipoDefesa.ZANZOKEN) return;
        UUID desviado = alvo;
        // Without a given attacker, the target in front within 16 is used.
        if (desviado == null) {
            ContextoDivino.AlvoVisto visto = c.alvoNaFrente(16.0, 30.0);
            desviado = visto == null ? null : visto.id();
        }
        boolean pvp = jogadorPerto(c, desviado);
        miniatura(k, e, x, 4, desviado, pvp);
        caudaAtenta(k, e, x, desviado, pvp, evitado);
    }

    /**
     * Must run before the matching aoDefesaPerfeita, which reads and clears the stored hit.
     */
    @Override
    public void aoGolpeEvitado(ContextoDivino c, EstadoHeranca e, GolpeEvitado golpe) {
        super.aoGolpeEvitado(c, e, golpe);
        x(c, e).evitado = golpe;
    }

    /**
     * Records the dodged attacker's technique as the copy; this needs no copy already held, CAUDA,
     * and the GRACA kit.
     */
    private void caudaAtenta(ContextoComNos<EstadoHeranca, X> c, EstadoHeranca e, X x,
                             UUID atacante, boolean pvp, GolpeEvitado conhecido) {
        long agora = c.agoraMs();
        if (atacante == null || e.temCopia(agora) || !c.vale(CAUDA, pvp)
                || !PonteII.ligada(c, ItemKit.GRACA, "graca", pvp)) return;

        // recente means this attacker used a technique within the last 4 s.
        boolean recente = atacante.equals(x.kiDe) && agora - x.kiEm <= 4000L;
        boolean conhecida = conhecido != null && conhecido.conhecido();
        double distancia = c.distanciaAte(atacante);
        boolean dentroDaRegua = Double.isFinite(distancia)
                && distancia >= num(CAUDA, "distancia", pvp, 5.0, 5.0);
        // A known evaded hit must be ki; otherwise a recent technique or a distance of at least 5
        // is enough.
        if (conhecida ? !conhecido.ki() : !recente && !dentroDaRegua) return;

        String bruto = conhecida ? conhecido.habilidade() : "";
        if (bruto.isEmpty() && recente) bruto = x.kiId;
        // The copy id keeps only [a-z0-9_], is cut to 40 characters, and becomes ki when nothing
        // is left.
        String limpo = bruto.replaceAll("[^a-z0-9_]", "");
        e.copia = limpo.isEmpty() ? "ki"
                : limpo.length() > 40 ? limpo.substring(0, 40) : limpo;
        e.copiaAte = agora + (long) (c.numero("graca.gravaS", pvp) * 1000.0);
        e.copiaDe = atacante;
        x.copiaEsquivaEm = agora;
        e.contagens.somar("copia_gravada");
        c.evento(104, 0, 0);
        PonteII.graca(c, "copia_perfeita", atacante);
    }

    /**
     * Taking a hit: tracks the attacker, and while that attacker is studied turns its actions into
     * study charges.
     */
    @Override
    public void aoApanhar(ContextoDivino c, EstadoHeranca e, GolpeDivino g) {
        ContextoComNos<EstadoHeranca, X> k = k(c, e);
        X x = x(c, e);
        boolean antes = e.temCopia(c.agoraMs());
        super.aoApanhar(c, e, g);
        // A copy created while taking this hit is not a dodge copy, so it cannot count for
        // copia_esquiva_devolvida.
        if (!antes && e.temCopia(c.agoraMs())) x.copiaEsquivaEm = 0;
        if (g.atacante() == null || g.daMecanica()) return;
        x.ultimoAtacante = g.atacante();
        x.ultimoAtaqueEm = c.agoraMs();
        if (!estudando(c, x, g.atacante())) return;
        // Same trigger mapping as the minis: counter 0, strong clean 1, distance 2.
        if (g.tipo() == TipoGolpe.CONTRA) estudou(k, e, x, 0);
        if (g.forte() && g.limpo()) estudou(k, e, x, 1);
        double distancia = c.distanciaAte(g.atacante());
        if (Double.isFinite(distancia) && distancia >= k.numero("recurso.distanciaPiccolo"))
            estudou(k, e, x, 2);
    }

    /**
     * This fighter's posture breaking within 3 s of a hit from the studied attacker charges
     * portrait 3.
     */
    @Override
    public void aoPosturaQuebrada(ContextoDivino c, EstadoHeranca e) {
        ContextoComNos<EstadoHeranca, X> k = k(c, e);
        X x = x(c, e);
        super.aoPosturaQuebrada(c, e);
        if (x.ultimoAtacante != null && c.agoraMs() - x.ultimoAtaqueEm <= 3000L
                && estudando(c, x, x.ultimoAtacante)) estudou(k, e, x, 3);
    }

    /**
     * The studied target dodging charges portrait 4.
     */
    @Override
    public void aoReacaoAlvo(ContextoDivino c, EstadoHeranca e, GanchosII.ReacaoAlvo reacao) {
        ContextoComNos<EstadoHeranca, X> k = k(c, e);
        super.aoReacaoAlvo(c, e, reacao);
        X x = x(c, e);
        if (reacao.reacao() == GanchosII.Reacao.ESQUIVA && estudando(c, x, reacao.alvo()))
            estudou(k, e, x, 4);
    }

    @Override
    public void aoTecnicaDoAlvo(ContextoDivino c, EstadoHeranca e, GanchosII.TecnicaUsada uso) {
        X x = x(c, e);
        super.aoTecnicaDoAlvo(c, e, uso);
        // Only technique use is remembered; a null id is stored as an empty string.
        if (uso.categoria() == GanchosII.Categoria.TECNICA) {
            x.kiDe = uso.alvo();
            x.kiId = uso.id() == null ? "" : uso.id();
            x.kiEm = c.agoraMs();
        }
    }

    /**
     * Only the hold action is changed: it forces the locked portrait, supports a triple with
     * MIL_ROSTOS, and tidies released portraits.
     */
    @Override
    public ResultadoDom aoUsarDom(ContextoDivino c, EstadoHeranca e, DomEntrada.Acao acao,
                                  int tick) {
        if (acao != DomEntrada.Acao.SEGURAR) return super.aoUsarDom(c, e, acao, tick);
        ContextoComNos<EstadoHeranca, X> k = k(c, e);
        X x = x(c, e);
        int armado = e.armado;
        // With a lock, holding needs the locked portrait lit and always arms it.
        if (x.rosto != -1 && k.vale(UM_ROSTO)) {
            if (!aceso(k, e, x.rosto))
                return ResultadoDom.recusado("p2.bioandroid.dois_retratos");
            e.armado = x.rosto;
        }

        int[] antes = e.cargas.clone();
        List<Integer> soltos = acesos(k, e);
        x.tripla = soltos.size() >= 3 && k.vale(MIL_ROSTOS);
        long duplasAntes = e.contagens.de("dupla");
        boolean tripla = x.tripla;
        ResultadoDom r;
        // The finally resets the triple flag even if the base call throws, so fNumero cannot keep
        // the boosted multiplier.
        try {
            r = super.aoUsarDom(c, e, acao, tick);
        } finally {
            x.tripla = false;
        }
        // No new double means nothing was released, so the previous armed portrait is restored.
        if (e.contagens.de("dupla") == duplasAntes) {
            e.armado = armado;
            return r;
        }

        x.tripleta = tripla;
        // Na tripla, consome também o primeiro retrato que ainda ficou aceso.
        if (tripla) for (int retrato : soltos) {
            if (!aceso(k, e, retrato)) continue;
            zerar(e, retrato);
            String id = retrato == 5 ? "copia" : PerfeicaoMaxima.TECNICA.get(retrato);
            e.contagens.somar("tecnica");
            if (e.tecnicasUsadas.add(id)) e.contagens.somar("tecnica_nova");
            sobrecarregar(k, e, 1);
            break;
        }
        // Portraits 0..4 that were lit before and are not now get remnant charges, and their graft
        // bit and refund count are cleared.
        for (int retrato = 0; retrato < 5; retrato++) if (soltos.contains(retrato)
                && !aceso(k, e, retrato)) {
            x.enxertado &= ~(1 << retrato);
            if (retrato == x.rosto) x.usosRosto = 0;
            resto(k, e, retrato);
        }
        x.ultimoSolto = -1;
        x.soltosIguais = 0;
        ajustar(k, e, x, antes);
        return r;
    }

    @Override
    public void painel(ContextoDivino c, EstadoHeranca e, PainelDados dados) {
        super.painel(c, e, dados);
        dados.valor(PAINEL_ROSTO, x(c, e).rosto + 1);
    }

    @Override
    public void visivel(ContextoDivino c, EstadoHeranca e, VisivelDados dados) {
        super.visivel(c, e, dados);
        X x = x(c, e);
        long agora = c.agoraMs();
        // Example: wearing portrait 2 stores 3 << 4 = 48 in the upper bits, while the lower 4 bits
        // stay as the base class left them.
        dados.valor(VISIVEL_ROSTO, dados.valor(VISIVEL_ROSTO) & 0xf
                | (x.vestido == -1 || agora >= x.vestidoAte ? 0 : x.vestido + 1) << 4);
        if (x.estudado != null && agora < x.estudoAte) {
            int rede = PonteII.idRede(c, x.estudado);
            // The study mark is attached only when the target has a nonzero network id, and it
            // expires with the study.
            if (rede != 0) dados.marca(VisivelDados.linha(MARCA_ESTUDO, 0.0, 0.0, 0.0, 0.0, 0.0,
                    0.0, 0.05f, PonteII.prazo(x.estudoAte), 0, 0, rede, true));
        }
    }
}
