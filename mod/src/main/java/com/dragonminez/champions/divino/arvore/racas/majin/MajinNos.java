package com.dragonminez.champions.divino.arvore.racas.majin;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.ResultadoDom;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.ContextoComNos;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.EstadoNos;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.Golpe;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.MecanicaComNos;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.racas2.comum.PonteII;
import com.dragonminez.champions.divino.racas2.majin.EstadoEsticao;
import com.dragonminez.champions.divino.racas2.majin.MajinSupremo;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Nos da raca Majin, todos em torno do laco. As habilidades dos nos so
 * valem com o laco preso.
 */
public final class MajinNos extends MecanicaComNos<EstadoEsticao, MajinNos.X> {

    public static final String RECUO = "recuo_borracha";
    public static final String TEIMOSO = "fio_teimoso";
    public static final String VARAL = "varal";
    public static final String PULA = "pula_pula";
    public static final String NO_CEGO = "no_cego";
    public static final String MOLA = "mola_punho";
    public static final String IOIO = "ioio";
    public static final String LIMITE = "fio_limite";

    public static final List<String> NOS = List.of(RECUO, TEIMOSO, VARAL, PULA, NO_CEGO, MOLA, IOIO, LIMITE);

    static final String SEM_LACO = "b.sem_laco";

    static final String ID_NO = "no_cego";
    static final int MARCA_NO_A = 2;
    static final int MARCA_NO_B = 3;

    public static final class X extends EstadoNos {
        /** Inicio do laco ao qual este estado pertence; outro laco zera os contadores. */
        public long desde;
        /** Esticao no inicio do passo: o teto acima de 100 age sobre o ganho
         * do passo, nao sobre o que ja estava la. */
        public double antes;
        /** True so durante o uso do Dom, nunca entre usos. */
        public boolean emEstilingue;
        /**
         * Copy of tiroMaximo that fGolpe reads while emEstilingue is set.
         */
        public boolean maximo;
        /* Tiro atual: classificado no uso, conta no impacto. */
        public UUID tiroAlvo;
        public ContextoDivino.Posicao tiroPos;
        public long tiroEm;
        public long tiroDesde;
        public boolean tiroContou;
        public boolean tiroDeRecuo;
        public boolean tiroTeimoso;
        public boolean tiroMaximo;
        public double tiroEsticao;

        /* recuo_borracha */
        public long recuoAte;
        public long recuoEm;
        /** A trava falhou: a guarda fica desligada ate o fim do recuo. */
        public boolean recuoSemGuarda;

        /* fio_teimoso */
        public boolean teimando; // blindagem do laco durante o proprio golpe
        public long acima50Ms;
        public int fortesNoLaco;

        /* varal */
        public final Set<UUID> varalAcertos = new HashSet<>();
        public long varalEm;

        /* pula_pula */
        public UUID pulaDe;
        public boolean pulaPvp;
        public int cadeia;

        /* no_cego */
        public UUID noA;
        public UUID noB;
        public boolean noAJogador;
        public boolean noBJogador;
        public long noAte;
        public long noBatidaEm;
        public double noEsticao;
        public double noX;
        public double noY;
        public double noZ;
        public int noRedeA;
        public int noRedeB;
        public final ArrayDeque<Long> batidas = new ArrayDeque<>();
        public UUID noUltimoA;
        public UUID noUltimoB;
        public long noUltimoEm;

        /* mola_punho */
        public long molaDesde;

        /* ioio */
        public long quicarEm;
        public UUID quicarDe;
        public int ioioSeguidos;
        public long ioioDesde;
    }

    public MajinNos(MajinSupremo supremo) {
        super(supremo);
    }

    @Override
    public List<String> nos() {
        return NOS;
    }

    @Override
    protected X novoX() {
        return new X();
    }

    @Override
    protected List<String> eventosDosNos() {
        /* Eventos contados pelos nos. */
        return List.of(
                "estilingue_recuo", "teimoso_completo", "varal_quatro", "pula_cadeia_4",
                "no_cego_batida", "no_cego_quatro", "no_cego_derrota",
                "mola_cheia", "ioio_cinco", "estilingue_maximo",
                "estilingue_acertou", "carrossel_dois", "cometa_rosa_choque");
    }

    @Override
    public double[] recargaPadrao(String no) {
        return switch (no) {
            case RECUO -> new double[]{12, 16};
            case VARAL -> new double[]{14, 18};
            default -> new double[]{20, 26};
        };
    }

    /* ===================== infra ===================== */

    /** Soma ganho de esticao sem passar de 100 nem do teto do recurso. */
    private static void somar(ContextoDivino d, EstadoEsticao e, double ganho) {
        // The cap is never above 100, so this helper cannot push esticao into the fio_limite range
        // above 100.
        double teto = Math.min(100, d.numero("recurso.max"));
        // Never lowers esticao: zero or negative gains, or a value already at the cap, leave it as
        // is.
        if (ganho > 0 && e.esticao < teto) e.esticao = Math.min(teto, e.esticao + ganho);
    }

    /** Limpa os campos do laco no estado. */
    private static void soltarCampos(EstadoEsticao e) {
        e.lacoAlvo = null;
        e.lacoAte = 0;
        e.distancia = Double.NaN;
        e.ricochetesNoLaco = 0;
        e.lacoRede = 0;
    }

    /**
     * Prende o laco no alvo.
     * Devolve "" quando prendeu; senao a chave do porque nao.
     */
    private static String prender(ContextoDivino d, EstadoEsticao e, UUID alvoId) {
        long agora = d.agoraMs();
        // The lasso lasts at most 10 s. With lacoS 12 the duration is 10000 ms.
        long dur = (long) Math.min(10000, d.numero("recurso.lacoS") * 1000);
        String erro = d.prenderLaco(new GanchosII.LacoPedido(
                null, alvoId, null, false, d.numero("preco.rompeBlocos"), dur, "laco"));
        if (!erro.isEmpty()) return erro;
        ContextoDivino.Posicao a = d.posicao();
        ContextoDivino.Posicao b = d.posicaoDe(alvoId);
        e.lacoAlvo = alvoId;
        e.lacoPonto = null;
        e.lacoDesde = agora;
        e.lacoAte = agora + dur;
        e.ricochetesNoLaco = 0;
        if (a != null) {
            e.x1 = a.x();
            e.y1 = a.y();
            e.z1 = a.z();
        }
        if (b != null) {
            e.x2 = b.x();
            // The far end is one block above the target's position.
            e.y2 = b.y() + 1;
            e.z2 = b.z();
        } else {
            // With no target position, both ends sit on the owner. If the owner position is also
            // null, the previous x1/y1/z1 remain.
            e.x2 = e.x1;
            e.y2 = e.y1;
            e.z2 = e.z1;
        }
        e.lacoRede = PonteII.idRede(d, alvoId);
        e.distancia = d.distanciaAte(alvoId);
        e.soltoAte = 0;
        e.contagens.somar("laco");
        d.evento(100, 1, 0);
        return "";
    }

    /** Ponto a dist blocos de dono, na direcao de alvo, na altura de alvo mais alturaBase. */
    private static ContextoDivino.Posicao longe(ContextoDivino.Posicao dono,
                                                ContextoDivino.Posicao alvo, double dist, double alturaBase) {
        double dx = alvo.x() - dono.x();
        double dz = alvo.z() - dono.z();
        double len = Math.hypot(dx, dz);
        // A zero or NaN horizontal distance falls back to the +x direction, so the result is never
        // NaN.
        if (!(len > 1.0E-6)) {
            dx = 1;
            dz = 0;
            len = 1;
        }
        return new ContextoDivino.Posicao(dono.x() + dx / len * dist, alvo.y() + alturaBase, dono.z() + dz / len * dist);
    }

    /* ===================== habilidades ===================== */

    @Override
    protected String habilidade(ContextoComNos<EstadoEsticao, X> ctx, EstadoEsticao e, X x, String id, int i) {
        if (!e.lacado()) return SEM_LACO;
        return switch (id) {
            case RECUO -> recuo(ctx, e, x);
            case VARAL -> varal(ctx, e, x);
            case NO_CEGO -> noCego(ctx, e, x);
            default -> "sem_mecanica";
        };
    }

    /* --- recuo_borracha: o dono recua pra longe do alvo preso e ganha esticao. --- */

    private String recuo(ContextoComNos<EstadoEsticao, X> ctx, EstadoEsticao e, X x) {
        boolean pvp = ctx.emPvp();
        ContextoDivino.Posicao dono = ctx.posicao();
        ContextoDivino.Posicao alvo = ctx.posicaoDe(e.lacoAlvo);
        if (dono == null || alvo == null) return SEM_LACO;
        double atual = dist(dono, alvo);
        double alvoDist = num(RECUO, "distancia", pvp, 11, 11);
        // A 0.5 block margin counts "almost at distance" as already far.
        if (atual >= alvoDist - 0.5) return "b.ja_longe";
        /* O recuo nunca passa da distancia maxima. */
        double ate = Math.min(alvoDist, atual + num(RECUO, "blocos", pvp, 6, 6));
        // The point is ate blocks from the target toward the owner, at the owner's height plus
        // 0.5. This moves the owner away from the target.
        ContextoDivino.Posicao to = longe(alvo, dono, ate, 0.5);
        if (!ctx.moverDono(to, 2.5).isEmpty()) return "b.sem_caminho";
        somar(ctx, e, num(RECUO, "esticao", pvp, 20, 10));
        x.recuoEm = ctx.agoraMs();
        x.recuoAte = x.recuoEm + ms(num(RECUO, "vooS", pvp, 0.4, 0.4));
        /* Se a trava falhar, a guarda fica desligada ate o fim do voo. */
        long dur = x.recuoAte - x.recuoEm;
        // On success the lock lasts the flight time. On failure the guard is turned off instead
        // and restored in fimDoRecuo.
        x.recuoSemGuarda = !ctx.travarDono(dur, dur).isEmpty();
        if (x.recuoSemGuarda) ctx.guardaDesligada(true);
        return "";
    }

    private static void fimDoRecuo(ContextoDivino d, X x) {
        x.recuoAte = 0;
        if (x.recuoSemGuarda) d.guardaDesligada(false);
        x.recuoSemGuarda = false;
    }

    /* --- varal: golpeia os oponentes no arco na direcao do alvo preso e
     * gasta parte da esticao. --- */

    private String varal(ContextoComNos<EstadoEsticao, X> ctx, EstadoEsticao e, X x) {
        ContextoDivino.Posicao dono = ctx.posicao();
        ContextoDivino.Posicao alvo = ctx.posicaoDe(e.lacoAlvo);
        if (dono == null || alvo == null) return SEM_LACO;
        boolean pvp = ctx.emPvp();
        double small = num(VARAL, "raio", pvp, 14, 14);
        // Reach is the target distance kept between 2 and raio. A target at 1 block gives 2; at 20
        // blocks it gives 14 with raio 14.
        double range = Math.min(small, Math.max(2, dist(dono, alvo)));
        double ang = Math.toRadians(num(VARAL, "arco", pvp, 120, 120)) / 2;
        double heading = Math.atan2(alvo.z() - dono.z(), alvo.x() - dono.x());
        List<ContextoDivino.AlvoGolpe> lote = new ArrayList<>();
        for (ContextoDivino.AlvoVisto o : ctx.oponentesPerto(null, range, 16)) {
            // The lassoed target is left out, and at most 8 targets are collected.
            if (o.id().equals(e.lacoAlvo) || o.posicao() == null || lote.size() >= 8) continue;
            double rel = Math.atan2(o.posicao().z() - dono.z(), o.posicao().x() - dono.x()) - heading;
            // Wraps the angle to [-pi, pi]. A relative 350 degrees becomes -10, inside a 60 degree
            // half arc.
            double diff = Math.abs(Math.atan2(Math.sin(rel), Math.cos(rel)));
            if (diff > ang + 1.0E-6) continue;
            double mult = num(VARAL, "base", o.jogador(), 0.30, 0.30) + num(VARAL, "porPonto", o.jogador(),
                    0.004, 0.004) * e.esticao;
            mult = Math.min(mult, num(VARAL, "teto", o.jogador(), 0.70, 0.40));
            lote.add(new ContextoDivino.AlvoGolpe(o.id(), mult));
        }
        x.varalAcertos.clear();
        x.varalEm = ctx.agoraMs();
        // If the batch call reports failure, each target is struck on its own.
        if (!lote.isEmpty() && !ctx.golpearLote(lote, TipoGolpe.STRIKE, VARAL, range + 1)) {
            for (ContextoDivino.AlvoGolpe a : lote) {
                ctx.golpear(a.alvo(), a.mult(), TipoGolpe.STRIKE, VARAL, range + 1);
            }
        }
        // The fraction is kept in [0, 1]. With 0.5, esticao 80 becomes 40.
        e.esticao *= 1 - Math.max(0D, Math.min(1D, num(VARAL, "gasta", ctx.emPvp(), 0.5, 0.5)));
        return "";
    }

    /* --- no_cego: amarra o alvo preso ao oponente mais perto dele; enquanto
     * estiverem longe, os dois apanham e sao puxados um pro outro. --- */

    private String noCego(ContextoComNos<EstadoEsticao, X> ctx, EstadoEsticao e, X x) {
        UUID aId = e.lacoAlvo;
        ContextoDivino.Posicao a = ctx.posicaoDe(aId);
        if (a == null) return SEM_LACO;
        ContextoDivino.AlvoVisto melhor = null;
        boolean aJogador = false;
        double melhorDist = Double.MAX_VALUE;
        for (ContextoDivino.AlvoVisto o : ctx.oponentesPerto(a, num(ID_NO, "alcance", ctx.emPvp(), 8, 8), 16)) {
            if (o.id().equals(aId)) {
                // The lassoed target's player flag comes from this list. If it is not listed,
                // aJogador stays false.
                aJogador = o.jogador();
                continue;
            }
            double d = dist(a, o.posicao());
            if (d < melhorDist) {
                melhorDist = d;
                melhor = o;
            }
        }
        if (melhor == null) return "b.sem_segundo";
        // The pair counts as PvP if either end is a player.
        boolean pvp = aJogador || melhor.jogador();
        long agora = ctx.agoraMs();
        long dur = ms(num(ID_NO, "duracaoS", pvp, 6, 4));
        String erro = ctx.base.prenderLaco(new GanchosII.LacoPedido(
                aId, melhor.id(), null, true, 16, dur, ID_NO));
        if (!erro.isEmpty()) return "b.no_falhou";
        x.noA = aId;
        x.noB = melhor.id();
        x.noAJogador = aJogador;
        x.noBJogador = melhor.jogador();
        x.noAte = agora + dur;
        x.noBatidaEm = 0; // primeira batida ja no proximo passo
        x.noEsticao = e.esticao;
        x.noRedeA = PonteII.idRede(ctx, aId);
        x.noRedeB = PonteII.idRede(ctx, melhor.id());
        meio(x, a, melhor.posicao());
        /* Os campos do laco simples sao limpos; o no segue pelo laco proprio. */
        soltarCampos(e);
        // The esticao now lives in noEsticao, which scales the hits. The lasso's own value
        // restarts at 0.
        e.esticao = 0;
        ctx.evento(105, 1, 0);
        return "";
    }

    private static void meio(X x, ContextoDivino.Posicao a, ContextoDivino.Posicao b) {
        if (a == null || b == null) return;
        x.noX = (a.x() + b.x()) / 2;
        x.noY = (a.y() + b.y()) / 2 + 1;
        x.noZ = (a.z() + b.z()) / 2;
    }

    private void passoNoCego(ContextoComNos<EstadoEsticao, X> ctx, EstadoEsticao e, X x) {
        if (x.noA == null) return;
        long agora = ctx.agoraMs();
        ContextoDivino.Posicao a = ctx.posicaoDe(x.noA);
        ContextoDivino.Posicao b = ctx.posicaoDe(x.noB);
        boolean acabou = agora >= x.noAte || a == null || b == null;
        if (acabou) {
            fimDoNo(ctx, x);
            return;
        }
        boolean pvp = x.noAJogador || x.noBJogador;
        /* Perto o bastante: sem batida. */
        if (dist(a, b) <= num(ID_NO, "distancia", pvp, 5, 5)) return;
        if (agora < x.noBatidaEm) return;
        x.noBatidaEm = agora + ms(num(ID_NO, "intervaloS", pvp, 1.5, 1.5));
        bater(ctx, x, x.noA, x.noAJogador, b);
        bater(ctx, x, x.noB, x.noBJogador, a);
        /* O meio do no usa as posicoes de antes do impulso. */
        meio(x, a, b);
        conta(e, "no_cego_batida");
        x.batidas.addLast(agora);
        while (agora - x.batidas.peekFirst() > 30_000) x.batidas.pollFirst();
        if (x.batidas.size() >= 4) {
            conta(e, "no_cego_quatro");
            x.batidas.clear();
        }
    }

    private static void bater(ContextoComNos<EstadoEsticao, X> ctx, X x,
                              UUID quem, boolean pvp, ContextoDivino.Posicao para) {
        boolean chefe = PonteII.chefe(ctx, quem);
        double puxa = chefe ? num(ID_NO, "puxaChefe", false, 1, 1) : num(ID_NO, "puxa", pvp, 2, 1);
        ctx.impulso(quem, para, -puxa);
        // For example, noEsticao 80 gives 0.30 + 0.4 = 0.70 before the cap.
        double mult = num(ID_NO, "base", pvp, 0.30, 0.30) + num(ID_NO, "porPonto", pvp, 0.005, 0.005) * x.noEsticao;
        mult = Math.min(mult, num(ID_NO, "teto", pvp, 0.80, 0.40));
        ctx.golpear(quem, mult, TipoGolpe.STRIKE, ID_NO, 48);
    }

    private static void fimDoNo(ContextoDivino d, X x) {
        if (x.noA == null) return;
        x.noUltimoA = x.noA;
        x.noUltimoB = x.noB;
        x.noUltimoEm = d.agoraMs();
        x.noA = x.noB = null;
        x.noRedeA = x.noRedeB = 0;
        d.soltarLaco(ID_NO);
    }

    /* ===================== motor ===================== */

    @Override
    protected double fNumero(ContextoComNos<EstadoEsticao, X> ctx, EstadoEsticao e, X x,
                             String chave, boolean pvp, double base) {
        switch (chave) {
            /* Durante o estilingue, com ioio, o teto do recurso fica sem limite. */
            case "recurso.max" -> {
                if (x.emEstilingue) {
                    // Without ioio the cap during the shot is at most 100, so fio_limite's 150
                    // does not apply while the Dom is in use.
                    return ctx.vale(IOIO, pvp) ? 1_000_000_000D : Math.min(base, 100);
                }
                if (ctx.vale(LIMITE, pvp)) return num(LIMITE, "max", pvp, 150, 150);
            }
            case "dom.teto" -> {
                if (ctx.vale(IOIO, pvp)) return Math.min(base, num(IOIO, "teto", pvp, 1, 0.55));
            }
            case "preco.rompeBlocos" -> {
                if (ctx.vale(IOIO, pvp)) return Math.min(base, num(IOIO, "rompe", pvp, 14, 14));
            }
            case "preco.esticaoMin" -> {
                // cobra is decided before teimando is set, so that check sees the normal minimum.
                // Only inside super.aoApanhar does the minimum become unreachable.
                if (x.teimando) return 1_000_000_000D;
            }
            default -> { }
        }
        return base;
    }

    @Override
    protected Golpe fGolpe(ContextoComNos<EstadoEsticao, X> ctx, EstadoEsticao e, X x, Golpe golpe) {
        /* fio_limite: estilingue lancado com a esticao no maximo ganha multiplicador. */
        if (x.emEstilingue && x.maximo && golpe.id() != null && golpe.id().startsWith("estilingue")) {
            return golpe.com(num(LIMITE, "mult", ctx.emPvp(), 2, 1), "estilingue_maximo");
        }
        return golpe;
    }

    @Override
    protected void antesDoPasso(ContextoComNos<EstadoEsticao, X> ctx, EstadoEsticao e, X x, long dt) {
        long agora = ctx.agoraMs();
        // A different lacoDesde means a new lasso, so the per-lasso counters restart.
        if (e.lacado() && e.lacoDesde != x.desde) {
            x.desde = e.lacoDesde;
            x.acima50Ms = 0;
            x.fortesNoLaco = 0;
            x.molaDesde = 0;
            x.ioioSeguidos = 0;
        }
        // When the cap drops, for example fio_limite stops applying and 150 becomes 100, esticao
        // is cut down before the step.
        double teto = ctx.numero("recurso.max");
        if (e.esticao > teto) e.esticao = teto;
        x.antes = e.esticao;

        /* Fim do recuo pelo relogio ou quando a habilidade deixa de valer. */
        if (x.recuoAte != 0 && agora >= x.recuoAte) {
            fimDoRecuo(ctx, x);
        } else if (x.recuoAte != 0 && !habilidadeVale(ctx, RECUO)) {
            // The lock succeeded, so it is released here. A failed lock is undone by fimDoRecuo
            // restoring the guard.
            if (!x.recuoSemGuarda) ctx.travarDono(0, 0);
            fimDoRecuo(ctx, x);
        }

        /* ioio: na hora do quique o dono volta pra longe do alvo. */
        if (x.quicarEm != 0 && agora >= x.quicarEm) {
            x.quicarEm = 0;
            ContextoDivino.Posicao dono = ctx.posicao();
            ContextoDivino.Posicao alvo = ctx.posicaoDe(x.quicarDe);
            if (dono != null && alvo != null && e.lacado()) {
                // The bounce happens only if the lasso is still held.
                ctx.moverDono(longe(alvo, dono, num(IOIO, "volta", ctx.emPvp(), 8, 8), 0.3), 2);
            }
        }

        passoNoCego(ctx, e, x);

        /* pula_pula: prende o laco no proximo alvo. */
        if (x.pulaDe != null) pular(ctx, e, x);
    }

    @Override
    protected void depoisDoPasso(ContextoComNos<EstadoEsticao, X> ctx, EstadoEsticao e, X x, long dt) {
        if (!e.lacado()) {
            x.molaDesde = 0;
            return;
        }
        long agora = ctx.agoraMs();
        /* Acima de 100 a esticao so cresce com o alvo longe o bastante. */
        if (e.esticao > 100 && e.esticao > x.antes && !(e.distancia >= num(LIMITE, "deBlocos", ctx.emPvp(), 14, 14))) {
            e.esticao = Math.max(100, x.antes);
        }
        /* fio_teimoso: tempo com a esticao em 50 ou mais. */
        if (e.esticao >= 50) x.acima50Ms += Math.max(0, dt);

        /* mola_punho: com o alvo perto e a esticao vazia, a janela comeca. */
        if (e.distancia <= 6) {
            if (e.esticao <= 1) x.molaDesde = agora;
        } else {
            x.molaDesde = 0;
        }
        mola(ctx, e, x);
    }

    private void mola(ContextoDivino d, EstadoEsticao e, X x) {
        // Anything not below 99.999999 counts as full, so a value a rounding step under 100 still
        // closes the window.
        boolean acento = !(e.esticao < 99.999999);
        if (acento && x.molaDesde != 0) {
            // molaDesde is refreshed every step while empty and within 6 blocks. The 15 s are
            // measured from the last such moment.
            if (d.agoraMs() - x.molaDesde <= 15_000) conta(e, "mola_cheia");
            x.molaDesde = 0;
        }
    }

    private void pular(ContextoComNos<EstadoEsticao, X> ctx, EstadoEsticao e, X x) {
        UUID de = x.pulaDe;
        x.pulaDe = null;
        // The condition groups as (lassoed and target visible and target differs from de) or
        // pula_pula not valid. So it bails out when a live lasso on another target already exists
        // or the skill no longer applies.
        if (e.lacado() && ctx.posicaoDe(e.lacoAlvo) != null && !e.lacoAlvo.equals(de)
                || !ctx.vale(PULA, x.pulaPvp)) {
            return;
        }
        ContextoDivino.Posicao dono = ctx.posicao();
        double range = num(PULA, "alcance", x.pulaPvp, 14, 14);
        ContextoDivino.AlvoVisto melhor = null;
        double melhorDist = Double.MAX_VALUE;
        for (ContextoDivino.AlvoVisto o : ctx.oponentesPerto(null, range, 16)) {
            double d = dist(dono, o.posicao());
            if (!o.id().equals(de) && d < melhorDist) {
                melhorDist = d;
                melhor = o;
            }
        }
        // Any failure, with no candidate or prender refused, breaks the chain.
        if (melhor == null || !prender(ctx, e, melhor.id()).isEmpty()) {
            x.cadeia = 0;
            return;
        }
        /* O laco novo herda parte da esticao do tiro. */
        e.esticao = Math.min(100, x.tiroEsticao * num(PULA, "fracao", x.pulaPvp, 0.5, 0));
    }

    @Override
    protected void limpar(ContextoComNos<EstadoEsticao, X> ctx, EstadoEsticao e, X x) {
        // Ends the knot and the recoil so neither lasso nor guard state outlives the mechanic.
        fimDoNo(ctx, x);
        if (x.recuoAte != 0) fimDoRecuo(ctx, x);
        x.quicarEm = 0;
        x.pulaDe = null;
        x.cadeia = 0;
    }

    /* ===================== usar / acertar ===================== */

    @Override
    public ResultadoDom aoUsarDom(ContextoDivino d, EstadoEsticao e, DomEntrada.Acao a, int k) {
        ContextoComNos<EstadoEsticao, X> ctx = k(d, e);
        X x = x(d, e);

        /* Com fio_limite, segurar o Dom fica desligado. */
        if (a == DomEntrada.Acao.SEGURAR) {
            return ctx.vale(LIMITE) ? ResultadoDom.recusado("desligado")
                    : super.aoUsarDom(d, e, a, k);
        }
        // Using the Dom unlassoed breaks the pula_pula chain.
        if (!e.lacado()) {
            x.cadeia = 0;
            return super.aoUsarDom(d, e, a, k);
        }
        long agora = d.agoraMs();
        UUID alvo = e.lacoAlvo;
        long desde = e.lacoDesde;
        long antes = e.contagens.de("estilingue");
        boolean ioio = ctx.vale(IOIO);

        /* Classifica o tiro antes de consumir; um tiro anterior que nao
         * acertou zera a sequencia do ioio. */
        if (x.tiroAlvo != null && !x.tiroContou) x.ioioSeguidos = 0;
        x.tiroAlvo = alvo;
        x.tiroPos = d.posicaoDe(alvo);
        x.tiroEm = agora;
        x.tiroDesde = desde;
        x.tiroContou = false;
        x.tiroEsticao = e.esticao;
        x.tiroMaximo = ctx.vale(LIMITE)
                && e.esticao >= num(LIMITE, "max", d.emPvp(), 150, 150) - 1.0E-6;
        x.maximo = x.tiroMaximo;
        x.tiroDeRecuo = e.esticao >= 80 && x.recuoEm != 0 && agora - x.recuoEm <= 3_000;
        // Both conditions must have built up on the current lasso. desde must equal the lasso
        // start stored in antesDoPasso.
        x.tiroTeimoso = x.acima50Ms >= 8_000 && x.fortesNoLaco >= 2 && desde == x.desde;

        ContextoDivino.Posicao de = d.posicao();
        // Set only around the super call. The finally clears it even if the call throws, so
        // fNumero and fGolpe see it only during use.
        x.emEstilingue = true;
        ResultadoDom r;
        try {
            r = super.aoUsarDom(d, e, a, k);
        } finally {
            x.emEstilingue = false;
        }
        // An unchanged "estilingue" count means the super call fired nothing.
        if (e.contagens.de("estilingue") == antes) {
            /* Nada lancado: o tiro e descartado. */
            x.tiroAlvo = null;
            return r;
        }
        /* fio_limite: tiro no maximo empurra o alvo. */
        if (x.tiroMaximo) {
            ctx.impulso(alvo, de, num(LIMITE, "empurra", d.emPvp(), 3, 1));
        }
        /* ioio: o laco volta a prender o mesmo alvo e o dono quica de volta. */
        if (ioio) {
            ContextoDivino.Posicao alvoPos = d.posicaoDe(alvo);
            // A pending pula_pula takes precedence: no re-lasso and no ioio cooldown in that case.
            if (alvoPos != null && x.pulaDe == null) {
                if (prenderDeNovo(ctx, e, alvo, desde)) {
                    e.esticao = num(IOIO, "esticao", d.emPvp(), 40, 40);
                    x.quicarDe = alvo;
                    x.quicarEm = agora + ms(num(IOIO, "voltaS", d.emPvp(), 0.35, 0.35));
                }
                // This cooldown is returned even when prenderDeNovo failed.
                return ResultadoDom.usado(ms(num(IOIO, "estilingueS", d.emPvp(), 2.5, 2.5)));
            }
        }
        return r;
    }

    /** Prende de novo o mesmo alvo sem contar um laco novo, mantendo o
     * inicio do laco original. */
    private static boolean prenderDeNovo(ContextoDivino d, EstadoEsticao e, UUID alvoId, long desde) {
        long n = e.contagens.de("laco");
        if (!prender(d, e, alvoId).isEmpty()) return false;
        // Adds the negative difference to cancel the "laco" count that prender just added. With n
        // 3, prender raises it to 4, and this adds 3 - 4 = -1.
        e.contagens.somar("laco", n - e.contagens.de("laco"));
        // Restoring lacoDesde keeps antesDoPasso from treating this as a new lasso and zeroing
        // counters. It also keeps the ioio sequence on the same lasso.
        e.lacoDesde = desde;
        return true;
    }

    @Override
    public void aoAcertar(ContextoDivino d, EstadoEsticao e, GolpeDivino golpe) {
        ContextoComNos<EstadoEsticao, X> ctx = k(d, e);
        X x = x(d, e);
        super.aoAcertar(d, e, golpe);
        long agora = d.agoraMs();

        if (golpe.daMecanica()) {
            String id = golpe.habilidade();
            // Only the first hit on the shot's target within 1.5 s of firing counts, because
            // tiroContou blocks repeats.
            if (id.contains(":estilingue") && golpe.alvo().equals(x.tiroAlvo)
                    && !x.tiroContou && agora - x.tiroEm <= 1_500) {
                acertouEstilingue(e, x);
            } else if (id.contains(":" + VARAL) && agora - x.varalEm <= 1_500
                    && x.varalAcertos.add(golpe.alvo())) {
                if (x.varalAcertos.size() == 4) conta(e, "varal_quatro");
            }
            return;
        }
        /* mola_punho: golpe corpo a corpo no alvo preso soma esticao. */
        if (golpe.corpoACorpo() && e.lacado() && e.lacoAlvo.equals(golpe.alvo())
                && ctx.vale(MOLA, golpe.pvp())) {
            somar(ctx, e, num(MOLA, "esticao", golpe.pvp(), 5, 3));
            mola(d, e, x);
        }
    }

    private void acertouEstilingue(EstadoEsticao e, X x) {
        x.tiroContou = true;
        conta(e, "estilingue_acertou");
        if (x.tiroDeRecuo) {
            conta(e, "estilingue_recuo");
            x.recuoEm = 0;
        }
        if (x.tiroTeimoso) {
            conta(e, "teimoso_completo");
            x.acima50Ms = 0;
            x.fortesNoLaco = 0;
        }
        if (x.tiroMaximo) conta(e, "estilingue_maximo");
        /* ioio: a sequencia e do mesmo laco - laco novo zera. */
        if (x.ioioDesde != x.tiroDesde) {
            x.ioioDesde = x.tiroDesde;
            x.ioioSeguidos = 0;
        }
        // Five hits in a row on the same lasso count once, then the streak restarts.
        if (++x.ioioSeguidos >= 5) {
            conta(e, "ioio_cinco");
            x.ioioSeguidos = 0;
        }
    }

    private boolean doTiro(ContextoDivino d, X x, UUID morto) {
        return morto != null && morto.equals(x.tiroAlvo) && d.agoraMs() - x.tiroEm <= 1_500;
    }

    @Override
    public void aoDerrotar(ContextoDivino d, EstadoEsticao e, UUID morto) {
        X x = x(d, e);
        // Captured before super.aoDerrotar runs.
        boolean doTiro = doTiro(d, x, morto);
        super.aoDerrotar(d, e, morto);
        if (morto == null) return;
        /* no_cego: conta a derrota de um do par, durante o no ou logo depois. */
        boolean noPar = morto.equals(x.noA) || morto.equals(x.noB);
        // A defeat of either end up to 10 s after the knot ended still counts.
        boolean norastro = x.noUltimoEm != 0 && d.agoraMs() - x.noUltimoEm <= 10_000
                && (morto.equals(x.noUltimoA) || morto.equals(x.noUltimoB));
        if (noPar || norastro) conta(e, "no_cego_derrota");
        if (!doTiro) return;
        // A kill starts pula_pula only outside PvP.
        if (k(d, e).emPvp()) return;
        /* pula_pula: o proximo passo prende o laco em outro alvo. */
        x.pulaDe = morto;
        x.pulaPvp = false;
        if (++x.cadeia >= 4) {
            conta(e, "pula_cadeia_4");
            x.cadeia = 0;
        }
    }

    @Override
    public void aoQuebrarPostura(ContextoDivino d, EstadoEsticao e, UUID quebrado) {
        super.aoQuebrarPostura(d, e, quebrado);
        X x = x(d, e);
        // An already pending pula_pula is not replaced.
        if (!doTiro(d, x, quebrado) || x.pulaDe != null) return;
        /* Fora do PvP, so chefe abre o pula_pula. */
        boolean pvp = d.emPvp();
        // In PvP any posture break opens it. Outside PvP only a boss does.
        if (!pvp && !PonteII.chefe(d, quebrado)) return;
        x.pulaDe = quebrado;
        x.pulaPvp = pvp;
    }

    @Override
    public void aoApanhar(ContextoDivino d, EstadoEsticao e, GolpeDivino golpe) {
        ContextoComNos<EstadoEsticao, X> ctx = k(d, e);
        X x = x(d, e);
        /* So golpe de atacante, fora da mecanica, com o laco preso. */
        boolean puxa = !golpe.daMecanica() && golpe.atacante() != null && e.lacado();
        double antes = e.esticao;
        /* fio_limite: golpe com a esticao em 100 ou mais rompe o fio e cobra o preco. */
        if (puxa && e.esticao >= 100 && golpe.valor().signum() > 0
                && ctx.vale(LIMITE, golpe.pvp()) && PonteII.ligada(ctx, ItemKit.PRECO, "preco", golpe.pvp())) {
            romper(ctx, e);
            super.aoApanhar(d, e, golpe);
            return;
        }
        /* fio_teimoso: durante o golpe forte o minimo de esticao do preco fica
         * fora de alcance; depois cobra esticao. */
        boolean cobra = puxa && golpe.forte() && e.esticao >= ctx.numero("preco.esticaoMin", golpe.pvp())
                && ctx.vale(TEIMOSO, golpe.pvp()) && PonteII.ligada(ctx, ItemKit.PRECO, "preco", golpe.pvp());
        x.teimando = cobra;
        try {
            super.aoApanhar(d, e, golpe);
        } finally {
            x.teimando = false;
        }
        if (cobra) {
            e.esticao = Math.max(0, e.esticao - num(TEIMOSO, "cobra", golpe.pvp(), 30, 40));
            x.fortesNoLaco++;
        }
        // A hit received never raises esticao above 100. If it was already above, it keeps the
        // previous value.
        if (e.esticao > 100 && e.esticao > antes) e.esticao = Math.max(100, antes); // apanhar nao leva acima de 100
    }

    /** Rompe o fio: solta o laco, puxa o dono e aplica o preco. */
    private static void romper(ContextoDivino d, EstadoEsticao e) {
        UUID alvo = e.lacoAlvo;
        ContextoDivino.Posicao a = d.posicao();
        ContextoDivino.Posicao b = alvo == null ? null : d.posicaoDe(alvo);
        d.soltarLaco("laco");
        if (a != null && b != null) {
            d.moverDono(PonteII.passo(a, b, Math.abs(d.numero("preco.puxado"))), 2);
        }
        soltarCampos(e);
        e.esticao = 0;
        e.travaAte = d.agoraMs() + (long) (d.numero("preco.travaS") * 1_000);
        e.contagens.somar("fio_rompido");
        d.evento(104, 2, 0);
        d.aviso("message.dragonminez.divino.p2.majin.fio_rompido");
        PonteII.preco(d, "fio_rompido");
    }

    /* ===================== eixo visivel ===================== */

    @Override
    public void visivel(ContextoDivino d, EstadoEsticao e, VisivelDados dados) {
        super.visivel(d, e, dados);
        X x = x(d, e);
        if (x.noA == null || d.agoraMs() >= x.noAte) return;
        /* Marca do no cego em cada ponta, a partir do meio do par. */
        int ramp = (int) Math.floor(Math.min(100, x.noEsticao) / 10.0) * 10;
        long r = PonteII.prazo(x.noAte);
        // Each end is drawn only with a nonzero network id. Both points of the line are the pair's
        // midpoint.
        if (x.noRedeA != 0) dados.marca(VisivelDados.linha(MARCA_NO_A,
                x.noX, x.noY, x.noZ, x.noX, x.noY, x.noZ, 0.08F, r, ramp, 100, x.noRedeA, false));
        if (x.noRedeB != 0) dados.marca(VisivelDados.linha(MARCA_NO_B,
                x.noX, x.noY, x.noZ, x.noX, x.noY, x.noZ, 0.08F, r, ramp, 100, x.noRedeB, false));
    }
}
