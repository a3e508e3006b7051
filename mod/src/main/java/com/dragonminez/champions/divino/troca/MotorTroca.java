/*
 * MotorTroca keeps one entity's state for swapping between side 1 and side 2. pedir checks
 * TrocaRegras.recusa and then mundo.cancelado, pays ki and starts an animated Troca. passo runs
 * repeatedly: it cancels that Troca if the situation changes, or hands it to concluir once its fim
 * is reached. concluir asks mundo.virar to apply the swap, then sets the cooldown, the optional
 * bonus window and ladoVisto. All times are milliseconds from mundo.agora(). The fields are shared
 * by every path, so cancelar, recarregar and observar must stay the only places that move them.
 */
package com.dragonminez.champions.divino.troca;

public final class MotorTroca {

    /**
     * Absolute end of the cooldown. Only recarregar moves it, and only forward; zerarRecarga
     * resets it.
     */
    private long recargaAte;
    private long bonusAte;
    /**
     * Length of the cooldown that last set recargaAte, so a caller can show progress as recargaMs
     * / recargaTotal.
     */
    private long recargaTotal;
    /**
     * Non-null while a swap is animating. recusa returns CENA while it is set, so at most one runs
     * at a time.
     */
    private Troca animando;
    /**
     * The open window: when it opened and whether it can grant a bonus. It is cleared when pedir
     * consumes it, by largou, and in passo after 4000 ms.
     */
    private Deixa deixa;
    /**
     * Last side seen by observar or set by concluir/subiu; 0 means neither swappable side.
     */
    private int ladoVisto;
    private boolean precoVisto;
    private long precoVistoMs;
    private Troca quebrada;
    /**
     * Starts at half of Long.MIN_VALUE so that agora - quebrouEm cannot overflow and is far above
     * 400 for any non-negative agora.
     */
    private long quebrouEm = Long.MIN_VALUE / 2;

    private static final long MOSTRA_QUEBRA_MS = 400L;

    private record Deixa(long em, boolean bonus) {}

    public long recargaMs(long agora) {
        return Math.max(0L, recargaAte - agora);
    }

    public long recargaTotalMs() {
        return recargaTotal;
    }

    public boolean animando() {
        return animando != null;
    }

    public Troca troca() {
        return animando;
    }

    public long bonusMs(long agora) {
        return Math.max(0L, bonusAte - agora);
    }

    public int ladoVisto() {
        return ladoVisto;
    }

    /**
     * Shows the last cancelled swap for 400 ms only: cancelled at 1000, it is returned up to agora
     * 1400 and null from 1401.
     */
    public Troca quebrada(long agora) {
        return quebrada != null && (agora - quebrouEm) <= MOSTRA_QUEBRA_MS ? quebrada : null;
    }

    /**
     * Remaining window is em + ping-widened window - agora: em 1000, window 600, agora 1300 gives
     * 300; 0 when there is no window.
     */
    public long deixaMs(MundoTroca mundo, int pingMs) {
        if (deixa == null) return 0L;
        long janela = mundo.janela(mundo.cfg().deixaJanelaMs, pingMs);
        return Math.max(0L, deixa.em + janela - mundo.agora());
    }

    public boolean vazio(long agora) {
        return animando == null && recargaAte <= agora && bonusAte <= agora
                && deixa == null && ladoVisto == 0;
    }

    /**
     * A bonus window is not replaced by a non-bonus one while still inside the raw deixaJanelaMs
     * (no ping widening); any other call replaces it with the newest opening.
     */
    public void abrirDeixa(MundoTroca mundo, boolean bonus) {
        long agora = mundo.agora();
        if (deixa != null && deixa.bonus && !bonus && (agora - deixa.em) <= mundo.cfg().deixaJanelaMs) {
            return;
        }
        deixa = new Deixa(agora, bonus);
    }

    /**
     * Dry run of pedir's rule check toward the opposite side: nothing is paid, mundo.cancelado is
     * not asked, and the window is tested at agora.
     */
    public TrocaRecusa motivo(MundoTroca mundo, TrocaVia via) {
        SituacaoTroca s = mundo.situacao(outro(ladoDe(mundo)));
        ConfigTroca cfg = mundo.cfg();
        boolean deixaVale = deixaVale(mundo, s, mundo.agora());
        return TrocaRegras.recusa(via, s, cfg, recargaMs(mundo.agora()), animando != null,
                deixaVale && s.maestriaII >= cfg.deixaSemKiEm);
    }

    /**
     * Maps 2 to 1 and everything else, including 0, to 2.
     */
    private static int outro(int lado) {
        return lado == 2 ? 1 : 2;
    }

    private int ladoDe(MundoTroca mundo) {
        return mundo.situacao(0).lado;
    }

    /**
     * Valid only when the elapsed time since opening is between 0 and the ping-widened window; a
     * time before the opening fails.
     */
    private boolean deixaVale(MundoTroca mundo, SituacaoTroca s, long agora) {
        if (deixa == null) return false;
        long d = agora - deixa.em;
        return d >= 0L && d <= mundo.janela(mundo.cfg().deixaJanelaMs, s.pingMs);
    }

    public TrocaRecusa pedir(MundoTroca mundo, TrocaVia via, long ladoAlvoMs, boolean semCusto) {
        long agora = mundo.agora();
        int de = ladoDe(mundo);
        int para = outro(de);
        SituacaoTroca s = mundo.situacao(para);
        ConfigTroca cfg = mundo.cfg();

        // The window is tested at the earlier of ladoAlvoMs and now, so a stamp inside the window
        // still counts and a stamp later than now cannot stretch it.
        boolean deixaVale = deixaVale(mundo, s, Math.min(ladoAlvoMs, agora));
        boolean pagaKi = semCusto || (deixaVale && s.maestriaII >= cfg.deixaSemKiEm);
        // semCusto bypasses both the ki cost and the remaining cooldown.
        long faltam = semCusto ? 0L : recargaMs(agora);

        TrocaRecusa r = TrocaRegras.recusa(via, s, cfg, faltam, animando != null, pagaKi);
        // mundo.cancelado is only asked when every rule passed; a true answer is reported as SALA.
        if (r == null && mundo.cancelado(de, para, via, deixaVale)) {
            r = TrocaRecusa.SALA;
        }
        if (r != null) {
            mundo.recusou(r, via);
            return r;
        }

        // A bonus needs a valid window opened as bonus and no bonus currently running; a swap to
        // side 2 from degrau 0 never gets one.
        boolean bonus = deixaVale && deixa.bonus && bonusAte <= agora && (para != 2 || s.degrau != 0);
        double paga = pagaKi ? 0.0D : cfg.ki(s.degrau);
        if (paga > 0.0D) {
            mundo.pagarKi(paga);
        }
        // The animation ends at agora + cfg.animacao(degrau, deixaVale), so a valid window can
        // change its length.
        animando = new Troca(de, para, via, s.degrau, deixaVale, bonus, s.pvp, semCusto, true,
                paga, cfg.perda(s.degrau), agora, agora + cfg.animacao(s.degrau, deixaVale));
        // The window is spent by any accepted request, bonus or not.
        deixa = null;
        mundo.comecou(animando);
        mundo.painel();
        return null;
    }

    /**
     * Skips the rules. It returns true at once when already on lado, and false when on side 0 or
     * without temII. Otherwise it drops any animation without charging cooldown and concludes an
     * instant swap (inicio equals fim).
     */
    public boolean forcar(MundoTroca mundo, int lado, boolean semCusto) {
        SituacaoTroca s = mundo.situacao(lado);
        if (s.lado == lado) return true;
        if (s.lado == 0 || !s.temII) return false;

        cancelar(mundo, "staff", false);
        ConfigTroca cfg = mundo.cfg();
        double paga = semCusto ? 0.0D : cfg.ki(s.degrau);
        if (paga > 0.0D) {
            mundo.pagarKi(paga);
        }
        Troca direta = new Troca(s.lado, lado, TrocaVia.COMANDO, s.degrau, false, false, s.pvp,
                semCusto, !s.preco, paga, cfg.perda(s.degrau), mundo.agora(), mundo.agora());
        return concluir(mundo, direta);
    }

    public void passo(MundoTroca mundo) {
        long agora = mundo.agora();

        // Fixed 4000 ms expiry, independent of the configured window.
        if (deixa != null && (agora - deixa.em) > 4000L) {
            deixa = null;
        }

        SituacaoTroca s = mundo.situacao(0);

        if (animando != null) {
            // The side changed under the animation, so it is cancelled as "base" when now on 0,
            // else "outro".
            if (s.lado != animando.de()) {
                cancelar(mundo, s.lado == 0 ? "base" : "outro", true);
            } else if (s.fusao) {
                cancelar(mundo, "fundiu", true);
            } else if (agora >= animando.fim()) {
                Troca pronta = animando;
                if (s.preco) {
                    cancelar(mundo, "preco", true);
                } else if (s.trava) {
                    cancelar(mundo, "trava", true);
                } else {
                    // animando is cleared before concluir, and s is re-read after it. observar
                    // then sees the new side already matching ladoVisto and charges no second
                    // cooldown.
                    animando = null;
                    mundo.parou(pronta);
                    concluir(mundo, pronta);
                    s = mundo.situacao(0);
                }
            }
        }

        observar(mundo, s);
    }

    /**
     * Exhausts for the preco time remaining when observar last saw it, capped by exaustaoMaxMs. It
     * only does so if preco was seen and comExaustao is set.
     */
    public void voltouBase(MundoTroca mundo, boolean comExaustao) {
        if (precoVisto && comExaustao) {
            mundo.exaurir(TrocaRegras.exaustao(precoVistoMs, mundo.cfg()));
        }
        precoVisto = false;
    }

    /**
     * Catches side changes that concluir did not make. A direct 1↔2 change charges a non-bonus
     * cooldown and ends the resquicio on reaching 2. A change to 0 ends it as "fundiu" or "base".
     */
    private void observar(MundoTroca mundo, SituacaoTroca s) {
        int lado = s.lado;
        if (lado != ladoVisto) {
            if (ladoVisto == 0 || lado == 0) {
                if (lado == 0) {
                    mundo.fimResquicio(s.fusao ? "fundiu" : "base");
                }
            } else {
                recarregar(mundo,
                        mundo.cfg().recarga(s.degrau, s.pvp, false));
                if (lado == 2) {
                    mundo.fimResquicio("subiu");
                }
            }
            ladoVisto = lado;
        }
        if (s.fusao) {
            mundo.fimResquicio("fundiu");
        }
        precoVisto = lado != 0 && s.preco;
        // Snapshot kept for voltouBase, taken while preco is active on a swappable side.
        precoVistoMs = precoVisto ? mundo.precoRestanteMs() : 0L;
    }

    private boolean concluir(MundoTroca mundo, Troca troca) {
        if (troca.sobe()) {
            mundo.fimResquicio("subiu");
        }
        // A failed virar still charges the non-bonus cooldown (unless semCusto) and resyncs
        // ladoVisto to the real side before reporting "falhou".
        if (!mundo.virar(troca)) {
            long recarga = troca.semCusto() ? 0L
                    : mundo.cfg().recarga(troca.degrau(), troca.pvp(), false);
            recarregar(mundo, recarga);
            ladoVisto = mundo.situacao(0).lado;
            mundo.quebrou(troca, "falhou");
            mundo.painel();
            return false;
        }

        ladoVisto = troca.para();
        precoVisto = false;
        if (troca.bonus()) {
            bonusAte = mundo.agora() + mundo.cfg().bonusCada(troca.pvp());
        }
        long recarga = troca.semCusto() ? 0L
                : mundo.cfg().recarga(troca.degrau(), troca.pvp(), troca.bonus() && !troca.sobe());
        recarregar(mundo, recarga);
        mundo.trocou(troca, recarga);
        mundo.painel();
        return true;
    }

    /**
     * Never shortens a cooldown. With recargaAte 5000, now 3000 and total 1000, the new end 4000
     * is ignored. Zero or negative totals do nothing.
     */
    private void recarregar(MundoTroca mundo, long total) {
        if (total <= 0L) return;
        long ate = mundo.agora() + total;
        if (ate >= recargaAte) {
            recargaAte = ate;
            recargaTotal = total;
        }
    }

    public TrocaRecusa podeSubir(MundoTroca mundo) {
        SituacaoTroca s = mundo.situacao(2);
        // SUBIR_CENA is not a fast via, so passing pagaKi true changes nothing; ki is never
        // checked for it.
        return TrocaRegras.recusa(TrocaVia.SUBIR_CENA, s, mundo.cfg(),
                recargaMs(mundo.agora()), animando != null, true);
    }

    /**
     * Builds an instant 1→2 swap with no ki cost; guardar is set when swapping is active and not
     * blocked by a disabled pvp. subiu records it afterwards.
     */
    public Troca subindo(MundoTroca mundo) {
        SituacaoTroca s = mundo.situacao(2);
        ConfigTroca cfg = mundo.cfg();
        boolean guardar = cfg.ativo && !(s.pvp && !cfg.pvpAtivo);
        return new Troca(1, 2, TrocaVia.SUBIR_CENA, s.degrau, false, false, s.pvp,
                false, guardar, 0.0D, cfg.perda(s.degrau), mundo.agora(), mundo.agora());
    }

    /**
     * Records a finished ascent without calling virar: it ends the resquicio, sets side 2 and
     * charges a non-bonus cooldown.
     */
    public void subiu(MundoTroca mundo, Troca subida) {
        mundo.fimResquicio("subiu");
        ladoVisto = 2;
        precoVisto = false;
        long recarga = mundo.cfg().recarga(subida.degrau(), subida.pvp(), false);
        recarregar(mundo, recarga);
        mundo.trocou(subida, recarga);
    }

    public boolean descer(MundoTroca mundo) {
        // Any animation is cancelled with a cooldown charge even when the side check below then
        // returns false.
        cancelar(mundo, "desceu", true);
        SituacaoTroca s = mundo.situacao(1);
        ConfigTroca cfg = mundo.cfg();
        if (s.lado != 2) return false;
        // Remaining preco time is read before concluir changes the side. The exhaustion is applied
        // only if the descent succeeds.
        long exausto = s.preco ? TrocaRegras.exaustao(mundo.precoRestanteMs(), cfg) : 0L;
        boolean guardar = cfg.ativo && !s.preco && !(s.pvp && !cfg.pvpAtivo);
        boolean ok = concluir(mundo, new Troca(2, 1, TrocaVia.DESCER, s.degrau, false, false, s.pvp,
                false, guardar, 0.0D, cfg.perda(s.degrau), mundo.agora(), mundo.agora()));
        if (ok && exausto > 0L) {
            mundo.exaurir(exausto);
        }
        return ok;
    }

    public boolean apanhou(MundoTroca mundo, TrocaRegras.Golpe golpe) {
        // Returns true only when an animation existed and TrocaRegras.quebra judged the hit strong
        // enough to cancel it.
        if (animando != null && TrocaRegras.quebra(golpe, animando.degrau(), mundo.cfg())) {
            cancelar(mundo, "golpe", true);
            return true;
        }
        return false;
    }

    /**
     * Does nothing without an animation. Otherwise it records the swap in quebrada for the 400 ms
     * display and charges a non-bonus cooldown when asked and not semCusto.
     */
    public void cancelar(MundoTroca mundo, String motivo, boolean cobrarRecarga) {
        Troca t = animando;
        if (t == null) return;
        animando = null;
        quebrada = t;
        quebrouEm = mundo.agora();
        mundo.parou(t);
        if (cobrarRecarga && !t.semCusto()) {
            recarregar(mundo,
                    mundo.cfg().recarga(t.degrau(), t.pvp(), false));
        }
        mundo.quebrou(t, motivo);
        mundo.painel();
    }

    /**
     * Cancels with a cooldown charge, then resets the window and the observed side and preco, so
     * the next observar treats the entity as starting from 0.
     */
    public void largou(MundoTroca mundo, String motivo) {
        cancelar(mundo, motivo, true);
        deixa = null;
        mundo.fimResquicio(motivo);
        ladoVisto = 0;
        precoVisto = false;
    }

    /**
     * Clears cooldown and bonus only; an animation or open window is left untouched.
     */
    public void zerarRecarga() {
        recargaAte = 0L;
        recargaTotal = 0L;
        bonusAte = 0L;
    }
}
