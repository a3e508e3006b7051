package com.dragonminez.champions.linhagem.racas;

import com.dragonminez.champions.linhagem.AcaoChampions;
import com.dragonminez.champions.linhagem.Dash;
import com.dragonminez.champions.linhagem.Golpe;
import com.dragonminez.champions.linhagem.LinhagemCtx;
import com.dragonminez.champions.linhagem.OrigemStun;
import com.dragonminez.champions.linhagem.PassivaBase;
import com.dragonminez.champions.linhagem.Recurso;
import com.dragonminez.champions.linhagem.Salvamento;
import com.dragonminez.champions.linhagem.TipoCarga;
import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.champions.linhagem.TipoGolpe;
import com.dragonminez.champions.linhagem.TipoQuebra;
import com.dragonminez.common.stats.techniques.KiAttackData;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/**
 * Passivas da linhagem humana.
 *
 * <p>Todas estendem {@link PassivaBase} e declaram só os ganchos que usam. Os estados são
 * guardados no {@code LinhagemCtx.estado(...)}.</p>
 */
public final class PassivasHumano {

    private PassivasHumano() {}

    /** Todas as passivas da linhagem. */
    public static List<PassivaBase> todas() {
        // Each call builds fresh instances in an immutable list. The three constructor arguments
        // follow list position: for #n the second is (n-1)/5 and the third (n-1)%5, e.g. #07 gives
        // (0, 1, 1). Keep that pattern when reordering or adding entries.
        return List.of(
                new AdaptacaoProgressiva(),   // #01
                new MemoriaMuscular(),        // #02
                new LeituraDeIntencao(),      // #03
                new AprenderComADor(),        // #04
                new SobreviventeEvolutivo(),  // #05
                new RitmoAlternado(),         // #06
                new ExecucaoLimpa(),          // #07
                new PassoDeContraAtaque(),    // #08
                new ControleDeDistancia(),    // #09
                new MestreDeSequencia(),      // #10
                new QuebraDeRotina(),         // #11
                new Oportunista(),            // #12
                new PlanoB(),                 // #13
                new FerramentaCerta(),        // #14
                new ImprovisadorNato(),       // #15
                new TeimosiaHumana(),         // #16
                new LutaEmDesvantagem(),      // #17
                new UltimoRecurso(),          // #18
                new Levanta(),                // #19
                new AscensaoPeloEsforco()     // #20
        );
    }

    // =====================================================================
    //  Helpers compartilhados
    // =====================================================================

    /**
     * Família ofensiva de um golpe: {@code FORTE}, {@code STRIKE} e {@code FINALIZACAO} contam
     * como {@code FORTE}; {@code KI} e {@code AGARRAO} são famílias próprias; o resto é
     * {@code COMBO}.
     */
    static TipoGolpe familia(TipoGolpe t) {
        // Switching on a null type throws NullPointerException. FerramentaCerta.quebraCausada
        // checks for null before calling this. CONTRA falls into COMBO by default.
        return switch (t) {
            case KI -> TipoGolpe.KI;
            case AGARRAO -> TipoGolpe.AGARRAO;
            case FORTE, STRIKE, FINALIZACAO -> TipoGolpe.FORTE;
            default -> TipoGolpe.COMBO;
        };
    }

    /**
     * Forma de um tipo para a contagem de ações: {@code FINALIZACAO} conta como {@code FORTE} e
     * {@code CONTRA} como {@code COMBO}.
     */
    static TipoGolpe acao(TipoGolpe t) {
        // Unlike familia, STRIKE and AGARRAO keep their own type here. FORTE and STRIKE are one
        // family for AdaptacaoProgressiva but two types for ExecucaoLimpa.
        return switch (t) {
            case FINALIZACAO -> TipoGolpe.FORTE;
            case CONTRA -> TipoGolpe.COMBO;
            default -> t;
        };
    }

    /** UUID da entidade, ou {@code null} sem entidade. */
    static UUID uuid(LivingEntity e) {
        return e == null ? null : e.m_20148_();
    }

    // =====================================================================
    //  ADAPTAÇÃO PROGRESSIVA
    // =====================================================================

    /**
     * #01 — golpes recebidos da mesma família dentro da janela rendem cargas de adaptação; cada
     * carga reduz o dano recebido dessa família até expirar. Trocar de família descarta a
     * contagem e as cargas.
     */
    public static final class AdaptacaoProgressiva extends PassivaBase {
        AdaptacaoProgressiva() { super(0, 0, 0); }

        /** Estado: família da sequência atual + contagem + validade das cargas. */
        public static final class Estado {
            /** Última família recebida, ou {@code null}. */
            public TipoGolpe tipo;
            /** Golpes consecutivos dessa família dentro da janela. */
            public int contagem;
            /** Cargas atuais de adaptação. */
            public int cargas;
            /** Tick do último golpe registrado. */
            public long ultimo = Long.MIN_VALUE / 2;
            /** Tick em que as cargas expiram. */
            public long ate;

            /**
             * Registra um golpe e devolve {@code true} quando ele completa uma sequência que
             * rende carga.
             */
            public boolean golpe(TipoGolpe f, long agora, int janela, int golpes) {
                // Expired charges are dropped before the family comparison. Stale charges never
                // survive into a new sequence, and the caller can see the drop.
                if (cargas > 0 && agora > ate) cargas = 0;
                if (f != tipo) {           // trocou de família: a contagem recomeça já com este golpe
                    tipo = f;
                    contagem = 0;
                    cargas = 0;
                } else if (agora - ultimo > janela) {
                    contagem = 0;          // mesma família, pausa excedida: sequência nova
                }
                // The current hit is counted here, so after a family switch it already counts as
                // 1. With golpes 3, the third same-family hit in the window returns true and
                // restarts the count at 0. The next charge then needs three more hits.
                contagem++;
                ultimo = agora;
                if (contagem < golpes) return false;
                contagem = 0;
                return true;
            }

            /** Uma carga nova, até o teto. A duração reinicia. */
            public void carga(long agora, int max, int duracao) {
                cargas = Math.min(max, cargas + 1);
                ate = agora + duracao;
            }

            /** Fator de dano contra {@code f}: reduz {@code porCarga} por carga vigente da mesma família. */
            public double fator(TipoGolpe f, long agora, double porCarga) {
                // Example: porCarga 0.1 and 3 charges give 0.7. Nothing clamps the result, so it
                // stays within 0..1 only while porCarga times the charge cap is at most 1.
                return cargas > 0 && agora <= ate && f == tipo ? 1.0 - porCarga * cargas : 1.0;
            }
        }

        @Override
        public void aoReceber(LinhagemCtx c, Golpe g) {
            if (!g.conta || !g.tipo.acao()) return;
            var e = c.estado(Estado.class, Estado::new);
            int max = c.i("cargasMax");
            int dur = c.ticks("duracao");
            int golpes = c.i("golpes");
            // Sampled before golpe(), because golpe() can zero cargas by expiry or by a family
            // switch. Only then can the HUD reset below tell "had charges and lost them" apart
            // from "never had any".
            boolean tinha = e.cargas > 0;
            boolean juntou = e.golpe(familia(g.tipo), c.agora(), c.ticks("janela"), golpes);
            // Cargas descartadas ou expiradas: o HUD acompanha o estado.
            if (tinha && e.cargas == 0) {
                c.cargas(0, 0);
                c.janela(0, 0);
            }
            if (!juntou) return;
            // When ganharCarga refuses, contagem is left at golpes - 1 (2 for golpes 3). Math.max
            // keeps it at 0 when golpes is 0 or less.
            if (!c.ganharCarga()) {
                // Sem carga disponível, o próximo golpe da família completa a sequência.
                e.contagem = Math.max(0, golpes - 1);
                return;
            }
            e.carga(c.agora(), max, dur);
            c.cargas(e.cargas, max);
            c.janela(dur, dur);
            if (e.cargas == 1) c.cena(0, g.atacante); // Cena só na primeira carga.
        }

        @Override
        public double danoRecebido(LinhagemCtx c, Golpe g) {
            // g.conta is not checked here, so hits that do not feed the sequence still get the
            // reduction.
            if (!g.deOponente || !g.tipo.acao()) return 1.0;
            return c.estado(Estado.class, Estado::new)
                    .fator(familia(g.tipo), c.agora(), c.f("reducaoPorCarga"));
        }

        @Override
        public void tique(LinhagemCtx c) {
            // Cargas expiradas somem do HUD.
            var e = c.estado(Estado.class, Estado::new);
            // Expiry is also handled here, so charges disappear from the HUD even with no further
            // hits.
            if (e.cargas > 0 && c.agora() > e.ate) { e.cargas = 0; c.cargas(0, 0); }
        }
    }

    // =====================================================================
    //  MEMÓRIA MUSCULAR
    // =====================================================================

    /**
     * #02 — a mesma assinatura do mesmo agressor repetida dentro da janela é lida. O próximo
     * golpe com essa assinatura tem o dano reduzido, rebaixa a reação seguinte e põe o agressor
     * em recarga.
     */
    public static final class MemoriaMuscular extends PassivaBase {
        MemoriaMuscular() { super(0, 0, 1); }

        /** Estado: histórico por agressor e assinatura + leitura ativa. */
        public static final class Estado {
            /** Ticks das execuções recentes, por agressor e assinatura. */
            final Map<String, Deque<Long>> vistos = new HashMap<>();
            /** Agressor e assinatura lidos, válidos até {@link #lidaAte}. */
            public UUID lidaDe;
            public String lidaAssinatura;
            public long lidaAte;
            /** Até quando a próxima reação é rebaixada em um nível após a leitura ser usada. */
            public long rebaixarAte = Long.MIN_VALUE / 2;

            /**
             * Registra uma execução da assinatura {@code key} vinda de {@code de}. Devolve
             * {@code true} quando as repetições dentro da janela confirmam o padrão.
             */
            public boolean viu(UUID de, String key, long agora, int janela, int repeticoes, int duracao) {
                if (lida(agora)) return false; // Leitura ativa: não arma outra.
                // The check runs before insertion, so up to 17 keys can exist before a clear. The
                // clear drops every attacker's history, not just the oldest.
                if (vistos.size() > 16) vistos.clear();           // O mapa não cresce sem limite.
                var d = vistos.computeIfAbsent(de + "|" + key, k -> new ArrayDeque<>());
                // The tick is added before pruning, so the current hit always stays. Example:
                // janela 40, repeticoes 3, hits at 0, 20, 45: the one at 0 is pruned, 2 remain, no
                // read.
                d.addLast(agora);
                while (!d.isEmpty() && agora - d.peekFirst() > janela) d.pollFirst(); // Fora da janela não conta.
                if (d.size() < repeticoes) return false;
                // Clears the histories of every attacker, not only the one whose pattern was
                // confirmed.
                vistos.clear(); // Padrão confirmado: histórico zera
                lidaDe = de;
                lidaAssinatura = key;
                lidaAte = agora + duracao;
                return true;
            }

            /** Leitura ainda válida. */
            public boolean lida(long agora) {
                return lidaDe != null && agora <= lidaAte;
            }

            public boolean casa(UUID de, String key, long agora) {
                return lida(agora) && lidaDe.equals(de) && lidaAssinatura.equals(key);
            }
        }

        @Override
        public double danoRecebido(LinhagemCtx c, Golpe g) {
            // O golpe lido é marcado como usado e tem o dano reduzido.
            var e = c.estado(Estado.class, Estado::new);
            // The mark set by usar(no()) is what aoReceber checks on the same Golpe. This hook has
            // to run before aoReceber for the read to be closed, moved to cooldown and turned into
            // a lowered reaction.
            if (g.deOponente && e.casa(g.atacanteId, g.assinatura, c.agora())) {
                g.usar(no());
                return 1.0 - c.f("reducao");
            }
            return 1.0;
        }

        @Override
        public void aoReceber(LinhagemCtx c, Golpe g) {
            var e = c.estado(Estado.class, Estado::new);
            // Leitura usada: encerra, rebaixa a próxima reação e põe o agressor em recarga.
            if (g.usou(no())) {
                e.lidaDe = null;
                // The lowered reaction applies only within the next 2 ticks after the read is
                // used.
                e.rebaixarAte = c.agora() + 2L;
                c.recarga(g.atacanteId, c.ticks("recargaPorAlvo"));
                c.janela(0, 0);
                c.cena(1, g.atacante);
                return;
            }
            // A consumed read is handled above even when the hit does not count. Only new pattern
            // tracking needs g.conta and a known attacker.
            if (!g.conta || g.atacanteId == null) return;
            if (c.emRecarga(g.atacanteId)) return;    // Agressor em recarga: não arma nada
            int dur = c.ticks("duracao");
            if (e.viu(g.atacanteId, g.assinatura, c.agora(), c.ticks("janela"), c.i("repeticoes"), dur)) {
                c.janela(dur, dur);
                c.cena(0, g.atacante);
            }
        }

        @Override
        public int reacao(LinhagemCtx c, LivingEntity atacante, int nivel) {
            // Rebaixa um nível uma única vez logo após a leitura ser usada.
            var e = c.estado(Estado.class, Estado::new);
            // One-shot: resetting to the sentinel means a second reaction in the same window
            // passes unchanged. Math.max keeps the level from going below 0.
            if (c.agora() > e.rebaixarAte) return nivel;
            e.rebaixarAte = Long.MIN_VALUE / 2;
            return Math.max(0, nivel - 1);
        }

        @Override
        public void tique(LinhagemCtx c) {
            // Leitura expirada sem uso fecha a cena.
            var e = c.estado(Estado.class, Estado::new);
            // aoReceber already clears lidaDe when the read is used, so this only fires for reads
            // that expired unused.
            if (e.lidaDe != null && !e.lida(c.agora())) {
                e.lidaDe = null;
                c.cena(2, null);
            }
        }
    }

    // =====================================================================
    //  LEITURA DE INTENÇÃO
    // =====================================================================

    /**
     * #03 — uma defesa perfeita passa a vigiar o atacante. Se ele começar a carregar dentro da
     * janela, a próxima defesa contra ele ganha janela extra ({@code bonusMs}).
     */
    public static final class LeituraDeIntencao extends PassivaBase {
        LeituraDeIntencao() { super(0, 0, 2); }

        /** Estado: quem está vigiado + bônus armado. */
        public static final class Estado {
            public UUID vigiado;
            public long vigiaAte;
            /** Bônus armado: a defesa contra {@link #vigiado} ganha janela extra até aqui. */
            public long armadoAte;
            public boolean armado;

            /** Começa a vigiar {@code quem}; o bônus anterior não vale mais. */
            public void vigiar(UUID quem, long agora, int janela) {
                // Watching someone new, or the same one again, drops any armed bonus. The bonus
                // always belongs to the current watch.
                vigiado = quem;
                vigiaAte = agora + janela;
                armado = false;
            }

            /** O vigiado carregou dentro da janela: arma o bônus. */
            public boolean carregou(UUID quem, long agora, int aviso) {
                // While armado is set, later charges neither rearm nor extend armadoAte. Only
                // vigiar clears it.
                if (armado || vigiado == null || !vigiado.equals(quem) || agora > vigiaAte) return false;
                armado = true;
                armadoAte = agora + aviso;
                return true;
            }

            public boolean bonus(UUID quem, long agora) {
                return armado && vigiado != null && vigiado.equals(quem) && agora <= armadoAte;
            }
        }

        @Override
        public void defesaPerfeita(LinhagemCtx c, TipoDefesa t, LivingEntity atacante) {
            // Defesa feita sob o bônus: consome a leitura e põe o atacante em recarga.
            UUID quem = uuid(atacante);
            if (quem == null) return;
            var e = c.estado(Estado.class, Estado::new);
            // The bonus check comes before the cooldown check. The cooldown only stops a new watch
            // from starting; it never blocks consuming a bonus already armed.
            if (e.bonus(quem, c.agora())) {
                e.armado = false;
                e.vigiado = null;
                c.recarga(quem, c.ticks("recargaPorAlvo"));
                c.janela(0, 0);
                c.cena(1, atacante);
                return;
            }
            if (c.emRecarga(quem)) return;    // Atacante em recarga: não vigia
            e.vigiar(quem, c.agora(), c.ticks("janela"));
            c.janela(c.ticks("janela"), c.ticks("janela"));
        }

        @Override
        public void oponenteCarrega(LinhagemCtx c, LivingEntity quem, TipoCarga tipo) {
            var e = c.estado(Estado.class, Estado::new);
            int aviso = c.ticks("aviso");
            // uuid(null) gives null, and carregou never matches null, so a charge with no entity
            // does nothing.
            if (!e.carregou(uuid(quem), c.agora(), aviso)) return;
            c.marca(quem, 0, 0, aviso);
            c.cena(0, quem);
            c.janela(aviso, aviso);
        }

        @Override
        public int janelaDefesaMs(LinhagemCtx c, TipoDefesa t, LivingEntity atacante, TipoGolpe golpe) {
            // Leitura armada: a defesa contra quem carregou ganha janela extra.
            return c.estado(Estado.class, Estado::new).bonus(uuid(atacante), c.agora()) ? c.i("bonusMs") : 0;
        }
    }

    // =====================================================================
    //  APRENDER COM A DOR
    // =====================================================================

    /**
     * #04 — ao terminar um atordoamento (exceto {@link OrigemStun#RAIZ}), o próximo da mesma
     * família dentro da janela dura menos.
     */
    public static final class AprenderComADor extends PassivaBase {
        AprenderComADor() { super(0, 0, 3); }

        /** Estado: família armada + validade. */
        public static final class Estado {
            public OrigemStun armada;
            public long ate;

            /** Arma a redução para a família de {@code o}. */
            public void terminou(OrigemStun o, long agora, int janela) {
                // Stores the family, so any later stun of the same family qualifies, not only the
                // same origin.
                armada = o.familia();
                ate = agora + janela;
            }

            /**
             * O primeiro atordoamento da mesma família dentro da janela é reduzido e desarma;
             * os demais passam inteiros.
             */
            public int reduzir(OrigemStun o, long agora, int ticks, double reducao) {
                // Example: 50 ticks at reducao 0.3 gives round(35.0) = 35. Math.round rounds
                // halves up, so 5 ticks at 0.5 gives 3.
                if (armada == null || armada != o.familia() || agora > ate) return ticks;
                armada = null;
                return (int) Math.round(ticks * (1.0 - reducao));
            }
        }

        @Override
        public void atordoamentoTerminou(LinhagemCtx c, OrigemStun o, LivingEntity quem) {
            if (o == OrigemStun.RAIZ) return; // RAIZ não arma nem é reduzido
            c.estado(Estado.class, Estado::new).terminou(o, c.agora(), c.ticks("janela"));
            c.janela(c.ticks("janela"), c.ticks("janela"));
        }

        @Override
        public int atordoamento(LinhagemCtx c, OrigemStun o, int ticks) {
            // RAIZ passes through before reduzir, so it never uses up an armed reduction.
            if (o == OrigemStun.RAIZ) return ticks;
            var e = c.estado(Estado.class, Estado::new);
            int t = e.reduzir(o, c.agora(), ticks, c.f("reducao"));
            // If the reduced value rounds back to the same count, e.g. 1 tick at 0.3 gives
            // round(0.7) = 1, reduzir has still disarmed, but this branch is skipped.
            if (t != ticks) {                   // o desconto foi usado: fecha a janela
                c.janela(0, 0);
                c.cena(1, null);
            }
            return t;
        }
    }

    // =====================================================================
    //  SOBREVIVENTE EVOLUTIVO
    // =====================================================================

    /**
     * #05 — ao cruzar um limiar de vida (uma vez por luta), arma uma contramedida conforme o
     * golpe: {@code CORPO} reduz o dano corpo a corpo e limita a reação, {@code KI} desvia o
     * próximo projétil, {@code GUARDA} reduz o dano à guarda (ultimate ou quebra recente).
     */
    public static final class SobreviventeEvolutivo extends PassivaBase {
        SobreviventeEvolutivo() { super(0, 0, 4); }

        /**
         * Qual contramedida cada natureza de dano pede.
         *
         * <ul>
         *   <li>{@link #CORPO} – reduz o dano corpo a corpo e limita a reação.</li>
         *   <li>{@link #KI} – desvia o próximo projétil.</li>
         *   <li>{@link #GUARDA} – reduz o dano recebido na guarda.</li>
         * </ul>
         */
        public enum Contramedida {CORPO, KI, GUARDA}

        /** Estado: a contramedida armada, a validade, a última quebra + o desvio de Ki. */
        public static final class Estado {
            /** Contramedida armada. */
            public Contramedida ativa;
            public long ate;
            /** Tick da última quebra sofrida. */
            public long ultimaQuebra = Long.MIN_VALUE / 2;
            /** Desvio de projétil ainda disponível na contramedida KI. */
            public boolean desvio;

            /**
             * Marca os limiares ainda não usados que foram cruzados entre {@code antes} e
             * {@code depois} e devolve o índice do último deles, ou -1.
             */
            public static int cruzou(double antes, double depois, double[] limiares, boolean[] usados){
                // Every unused threshold crossed in one hit is marked. The index returned is the
                // last one in array order. Example: thresholds {0.75, 0.5, 0.25}, from 0.8 down to
                // 0.4, marks 0 and 1 and returns 1. Landing exactly on a threshold counts;
                // starting exactly on one does not.
                int fundo = -1;
                for (int i = 0; i < limiares.length; i++)
                    if (!usados[i] && antes > limiares[i] && depois <= limiares[i]) {
                        usados[i] = true;
                        fundo = i;
                    }
                return fundo;
            }

            /**
             * Quebra/ultimate pedem GUARDA; sem isso, Ki pede KI e o resto segue como CORPO.
             */
            public static Contramedida contra(boolean ki, boolean quebraOuUltimate){
                // A break or ultimate wins over Ki, so a Ki ultimate gets GUARDA.
                return quebraOuUltimate
                        ? Contramedida.GUARDA : ki ? Contramedida.KI : Contramedida.CORPO;
            }

            public void ativar(Contramedida m, long agora, int duracao){
                ativa  = m;
                ate    = agora + duracao;
                // The deflect charge exists only for KI. Any other activation clears a pending
                // deflect.
                desvio = m == Contramedida.KI;
            }

            public boolean ativa(Contramedida m, long agora){
                return ativa == m && agora <= ate;
            }
        }

        /** Marcas por luta de cada limiar, na ordem dos limiares. */
        private static final String[] MARCAS = {"limiar1", "limiar2", "limiar3"};

        @Override
        public void aoReceber(LinhagemCtx c, Golpe g) {
            if (g.fracaoDepois < 0) return;     // Sem fração de vida conhecida, não há limiar a testar
            var e = c.estado(Estado.class, Estado::new);
            double[] lim = {c.f("limiar1"), c.f("limiar2"), c.f("limiar3")};
            boolean[] usados = new boolean[3];
            // Flags come from per-fight marks, are updated by cruzou and written back. Each
            // threshold triggers at most once per fight.
            for (int i = 0; i < 3; i++) usados[i] = c.usadoNaLuta(MARCAS[i]);
            int i = Estado.cruzou(g.fracaoAntes, g.fracaoDepois, lim, usados);
            for (int k = 0; k < 3; k++) if (usados[k]) c.usarNaLuta(MARCAS[k]);
            if (i < 0) return;
            // A break counts as recent within 20 ticks. The MIN_VALUE / 2 start keeps the
            // difference huge and positive, so no break before the first one ever matches.
            Contramedida m = Estado.contra(g.ki(), g.ultimate || c.agora() - e.ultimaQuebra <= 20L);
            int dur = c.ticks("duracao");
            e.ativar(m, c.agora(), dur);
            c.janela(dur, dur);
            c.cena(0, g.atacante, m.ordinal());
        }

        @Override
        public void quebraSofrida(LinhagemCtx c, LivingEntity atacante, TipoQuebra t) {
            c.estado(Estado.class, Estado::new).ultimaQuebra = c.agora();
        }

        @Override
        public double danoRecebido(LinhagemCtx c, Golpe g) {
            return g.corpoACorpo()
                    && c.estado(Estado.class, Estado::new).ativa(Contramedida.CORPO, c.agora())
                    ? 1.0 - c.f("reducaoCorpo") : 1.0;
        }

        @Override
        public int reacao(LinhagemCtx c, LivingEntity atacante, int nivel) {
            // Com CORPO ativa, a reação fica limitada a 1.
            return c.estado(Estado.class, Estado::new).ativa(Contramedida.CORPO, c.agora())
                    ? Math.min(nivel, 1) : nivel;
        }

        @Override
        public boolean projetilChegando(LinhagemCtx c, LivingEntity atacante) {
            var e = c.estado(Estado.class, Estado::new);
            if (!e.desvio || !e.ativa(Contramedida.KI, c.agora())) return false;
            e.desvio = false;                   // Um projétil desviado por ativação
            c.cena(1, atacante, Contramedida.KI.ordinal());
            return true;
        }

        @Override
        public double guardaRecebida(LinhagemCtx c, LivingEntity atacante, boolean bloqueio,
                                     TipoGolpe tipo) {
            return c.estado(Estado.class, Estado::new).ativa(Contramedida.GUARDA, c.agora())
                    ? 1.0 - c.f("reducaoGuarda") : 1.0;
        }

        /**
         * Only ativa is cleared. desvio and ultimaQuebra stay, but with ativa null every ativa()
         * check fails, so neither has effect.
         */
        @Override
        public void saiuLuta(LinhagemCtx c) {
            // A contramedida não passa para a próxima luta.
            c.estado(Estado.class, Estado::new).ativa = null;
        }
    }

    // =====================================================================
    //  RITMO ALTERNADO
    // =====================================================================

    /**
     * #06 — alternar acertos corpo a corpo e de Ki arma um desconto na próxima técnica e
     * suspende a pausa de vigor por um tempo.
     */
    public static final class RitmoAlternado extends PassivaBase {
        public static final int CORPO = 1, KI = 2;

        RitmoAlternado() { super(0, 1, 0); }

        /** Estado: alternâncias seguidas entre corpo a corpo e Ki + desconto armado. */
        public static final class Estado {
            public int ultimo;
            public int alternancias;
            /**
             * Starting at Long.MIN_VALUE / 2 makes the first gap check overflow-free and always
             * "too long". At agora = 100 the gap is 100 + 2^62, which is above any interval.
             * Starting at Long.MIN_VALUE would wrap to a negative gap and look recent.
             */
            public long ultimoT = Long.MIN_VALUE / 2;
            /** Validade do desconto armado. */
            public long armadoAte;
            /** Até quando a pausa de vigor fica suspensa. */
            public long semPausaAte;
            public boolean armado;

            public boolean acerto(int tipo, long agora, int intervalo, int alvo) {
                // alternancias counts switches, not hits. With alvo 3, the sequence corpo, ki,
                // corpo, ki, each within intervalo, arms on the fourth hit. A long pause or a
                // repeated kind sets it back to 0, with this hit as the new starting point.
                if (agora - ultimoT > intervalo) alternancias = 0;     // pausa longa: recomeça
                else if (tipo == ultimo)    alternancias = 0;     // repetiu: não alternou nada
                else                        alternancias++;
                ultimo = tipo;
                ultimoT = agora;
                if (alternancias < alvo) return false;
                alternancias = 0;
                return true;
            }
        }

        @Override
        public void aoCausar(LinhagemCtx c, Golpe g) {
            if (!g.conta) return;
            // Ki is tested first, so a hit that is both Ki and melee counts as KI. Other hits
            // leave the sequence untouched.
            int tipo = g.ki() ? KI : g.corpoACorpo() ? CORPO : 0;
            if (tipo == 0) return;
            var e = c.estado(Estado.class, Estado::new);
            int alvo = c.i("alternancias");
            if (e.acerto(tipo, c.agora(), c.ticks("intervalo"), alvo)) {
                e.armado      = true;
                e.armadoAte   = c.agora() + c.ticks("validade");
                e.semPausaAte = c.agora() + c.ticks("semPausa");
                c.cargas(0, 0);
                c.janela(c.ticks("validade"), c.ticks("validade"));
                c.cena(0, g.alvo);
            } else if (!e.armado) {
                // Progresso visível enquanto o desconto não está armado.
                c.cargas(e.alternancias, alvo);
            }
        }

        @Override
        public double custoTecnica(LinhagemCtx c) {
            var e = c.estado(Estado.class, Estado::new);
            // Cost lookups only read the discount. It is consumed in kiDisparo.
            return e.armado && c.agora() <= e.armadoAte ? 1.0 - c.f("desconto") : 1.0;
        }

        @Override
        public int kiDisparo(LinhagemCtx c, KiAttackData tecnica, int recarga) {
            // O disparo consome o desconto; a recarga segue igual.
            var e = c.estado(Estado.class, Estado::new);
            if (e.armado && c.agora() <= e.armadoAte) {
                e.armado = false;
                c.janela(0, 0);
                c.cena(1, null);
            }
            return recarga;
        }

        @Override
        public void tique(LinhagemCtx c) {
            var e = c.estado(Estado.class, Estado::new);
            // The suspension is requested again on every tick until semPausaAte.
            if (c.agora() <= e.semPausaAte) c.semPausaVigor();
            if (e.armado && c.agora() > e.armadoAte) {   // expirou sem disparar
                e.armado = false;
                c.janela(0, 0);
            }
        }
    }

    // =====================================================================
    //  EXECUÇÃO LIMPA
    // =====================================================================

    /**
     * #07 — acertar tipos distintos de ação no mesmo alvo dentro da janela reduz a recarga das
     * técnicas.
     */
    public static final class ExecucaoLimpa extends PassivaBase {
        ExecucaoLimpa() { super(0, 1, 1); }

        /** Tipos de ação vistos no alvo atual, com o tick de cada um. */
        public static final class Estado {
            public UUID alvo;
            final EnumMap<TipoGolpe, Long> vistos = new EnumMap<>(TipoGolpe.class);

            public boolean acerto(UUID quem, TipoGolpe t, long agora, int janela, int tipos) {
                // A new target, or a null one, clears the types seen. Null targets never reach
                // more than one type.
                if (quem == null || !quem.equals(alvo)) { alvo = quem; vistos.clear(); }
                // Put before pruning, so the current type always survives. Example: tipos 3,
                // janela 60, COMBO at 0, FORTE at 30, KI at 70: COMBO is pruned and only 2 remain.
                vistos.put(t, agora);
                vistos.values().removeIf(v -> agora - v > janela); // fora da janela não conta
                if (vistos.size() < tipos) return false;
                vistos.clear();                // armou: recomeça a contagem
                return true;
            }

            public int tipos() { return vistos.size(); }
        }

        @Override
        public void aoCausar(LinhagemCtx c, Golpe g) {
            if (!g.conta || !g.tipo.acao() || c.emRecarga()) return;
            var e = c.estado(Estado.class, Estado::new);
            int tipos = c.i("tipos");
            // acao() merges FINALIZACAO into FORTE and CONTRA into COMBO. STRIKE and AGARRAO stay
            // separate types here.
            if (e.acerto(g.alvoId, PassivasHumano.acao(g.tipo), c.agora(), c.ticks("janela"), tipos)) {
                c.reduzirRecargaTecnica(c.f("reducao"));
                c.recargaSegundos("recarga");
                c.cargas(0, 0);
                c.cena(0, g.alvo);
            } else {
                c.cargas(e.tipos(), tipos);
            }
        }
    }

    // =====================================================================
    //  PASSO DE CONTRA-ATAQUE
    // =====================================================================

    /**
     * #08 — defesas perfeitas que não sejam aparo abrem contra-ataque; a janela dele ganha ticks
     * extras, com recarga.
     */
    public static final class PassoDeContraAtaque extends PassivaBase {
        PassoDeContraAtaque() { super(0, 1, 2); }

        @Override
        public void defesaPerfeita(LinhagemCtx c, TipoDefesa t, LivingEntity atacante) {
            if (t == TipoDefesa.PARRY || atacante == null) return; // aparo não abre contra-ataque
            if (c.emRecarga()) return;
            c.abrirContraAtaque(atacante);
        }

        @Override
        public int janelaContraAtaque(LinhagemCtx c, LivingEntity atacante) {
            // The cooldown starts only when the extra window is actually granted, not when the
            // counter is opened.
            if (c.emRecarga()) return 0;
            c.recargaSegundos("recarga");
            c.cena(0, atacante);
            return c.ticks("extraJanela");
        }
    }

    // =====================================================================
    //  CONTROLE DE DISTÂNCIA
    // =====================================================================

    /**
     * #09 — manter o alvo travado na faixa de distância pelo tempo configurado, sem apanhar,
     * deixa sem custo o próximo Dash para o alvo, Perseguição ou Vanish. O gasto arma um bônus de
     * guarda no golpe seguinte. Sair da luta zera.
     */
    public static final class ControleDeDistancia extends PassivaBase {
        ControleDeDistancia() { super(0, 1, 3); }

        /** Estado: tempo acumulado na faixa + carga armada + bônus de guarda. */
        public static final class Estado {
            public int acumulado;
            public boolean armado;
            /** Bônus de guarda para o próximo golpe causado. */
            public boolean guardaArmada;

            /**
             * Avança {@code dt} ticks. Fora da faixa ou após apanhar, o acumulado zera.
             */
            public boolean passo(double distancia, boolean apanhou, int dt, double min, double max, int tempo){
                if (armado) return false;   // A carga já existe
                // Bounds are inclusive. A NaN distance fails both comparisons, so it counts as out
                // of range. With dt 5 and tempo 60, 12 calls in range arm the charge.
                if (apanhou || !(distancia >= min && distancia <= max)) { acumulado = 0; return false; }
                acumulado += dt;
                if (acumulado < tempo) return false;
                acumulado = 0;
                armado = true;
                return true;
            }
        }

        /** Com a carga armada, o Dash para o alvo sai grátis e é marcado para consumi-la. */
        @Override
        public void custoDash(LinhagemCtx c, Dash d) {
            // The mark is how aoDash knows this dash was the free one and spends the charge.
            if (c.estado(Estado.class, Estado::new).armado && d.paraAlvo) { d.gratis(); d.usar(no()); }
        }

        @Override
        public void aoDash(LinhagemCtx c, Dash d) { if (d.usou(no())) consumir(c, d.alvo); }

        /** Perseguição e Vanish saem sem custo com a carga armada. */
        @Override
        public double custoChampions(LinhagemCtx c, AcaoChampions a, LivingEntity alvo) {
            var e = c.estado(Estado.class, Estado::new);
            return e.armado && (a == AcaoChampions.PERSEGUICAO || a == AcaoChampions.VANISH)
                    ? 0 : 1;
        }

        @Override
        public void aoAcaoChampions(LinhagemCtx c, AcaoChampions a, LivingEntity alvo) {
            if (c.estado(Estado.class, Estado::new).armado
                    && (a == AcaoChampions.PERSEGUICAO || a == AcaoChampions.VANISH))
                consumir(c, alvo);
        }

        private void consumir(LinhagemCtx c, LivingEntity alvo) {
            var e = c.estado(Estado.class, Estado::new);
            e.armado = false;
            e.guardaArmada = true;
            c.recargaSegundos("recarga");
            c.cargas(0, 0);      // a carga apaga no instante em que foi gasta
            c.cena(1, alvo);
        }

        /**
         * The bonus has to be read here before aoCausar clears it for the same hit.
         */
        @Override
        public double guardaCausada(LinhagemCtx c, LivingEntity alvo, boolean bloqueio, TipoGolpe tipo) {
            return c.estado(Estado.class, Estado::new).guardaArmada ? 1.0 + c.f("bonusGuarda") : 1.0;
        }

        @Override
        public void aoCausar(LinhagemCtx c, Golpe g) {
            // Any hit caused clears the bonus, even one that does not count.
            c.estado(Estado.class, Estado::new).guardaArmada = false;
        }

        @Override
        public void tique(LinhagemCtx c) {
            var e = c.estado(Estado.class, Estado::new);
            if (!c.emLuta() || c.emRecarga()) { e.acumulado = 0; return; }
            LivingEntity alvo = c.alvoTravado();
            // passo adds 5 per call, and apanhouHa looks back over the same 5.
            if (e.passo(c.distancia(alvo), c.apanhouHa(5),
                    5, c.f("distMin"), c.f("distMax"), c.ticks("tempo"))) {
                c.cargas(1, 1);
                c.cena(0, alvo);
            }
        }

        @Override
        public void aoReceber(LinhagemCtx c, Golpe g) {
            // Dano recebido zera o tempo acumulado.
            c.estado(Estado.class, Estado::new).acumulado = 0;
        }

        @Override
        public void saiuLuta(LinhagemCtx c) {
            var e = c.estado(Estado.class, Estado::new);
            e.acumulado = 0;
            e.armado    = false;
            e.guardaArmada = false;
            c.cargas(0, 0);
        }
    }

    // =====================================================================
    //  MESTRE DE SEQUÊNCIA
    // =====================================================================

    /**
     * #10 — ações distintas em sequência abrem uma janela em que a falta de Ki da técnica é
     * coberta ou uma recarga curta é ignorada; a técnica usada assim volta com a recarga
     * multiplicada.
     */
    public static final class MestreDeSequencia extends PassivaBase {
        MestreDeSequencia() { super(0, 1, 4); }

        /**
         * Estado: a cadeia de ações distintas + a janela aberta por ela + a técnica que a gastou.
         */
        public static final class Estado {
            final EnumSet<TipoGolpe> cadeia = EnumSet.noneOf(TipoGolpe.class);
            public TipoGolpe ultimo;
            /**
             * Same overflow-free sentinel as in RitmoAlternado: the first action always starts a
             * fresh chain.
             */
            public long ultimoT = Long.MIN_VALUE / 2;
            /** Fim da janela aberta pela cadeia. */
            public long janelaAte;
            /** Técnica que gastou a janela; a próxima recarga dela é multiplicada. */
            public String tecnica;
            public boolean recarga150;

            /** Registra uma ação. Repetir o mesmo tipo ou passar do intervalo recomeça a cadeia. */
            public boolean acerto(TipoGolpe t, long agora, int intervalo, int alvo) {
                // Only an immediate repeat resets. COMBO, FORTE, COMBO keeps {COMBO, FORTE}, and a
                // KI then completes a chain of 3. Raw g.tipo is used, so FINALIZACAO and FORTE are
                // different actions here.
                if (agora - ultimoT > intervalo || t == ultimo) cadeia.clear();
                cadeia.add(t);
                ultimo = t; ultimoT = agora;
                if (cadeia.size() < alvo) return false;
                // ultimo is cleared so the next chain cannot be reset by repeating the action that
                // completed this one.
                cadeia.clear(); ultimo = null;
                return true;
            }

            public int distintas() { return cadeia.size(); }

            /** A janela ainda está aberta. */
            public boolean janela(long agora) { return agora <= janelaAte; }

            /** Gasta a janela com {@code tec} e arma a recarga multiplicada. */
            public void gastar(String tec) { tecnica = tec; recarga150 = true; janelaAte = 0; }
        }

        @Override
        public void aoCausar(LinhagemCtx c, Golpe g) {
            if (!g.conta || !g.tipo.acao() || c.emRecarga()) return;
            var e = c.estado(Estado.class, Estado::new);
            int alvo = c.i("acoes");
            if (e.acerto(g.tipo, c.agora(), c.ticks("intervalo"), alvo)) {
                int jan = c.ticks("janela");
                e.janelaAte = c.agora() + jan;
                c.recargaSegundos("recarga");
                c.cargas(0, 0);
                c.janela(jan, jan);
                c.cena(0, g.alvo);
            } else {
                c.cargas(e.distintas(), alvo);
            }
        }

        @Override
        public boolean cobrirFaltaKi(LinhagemCtx c, BigDecimal falta) {
            var e = c.estado(Estado.class, Estado::new);
            String tec = c.tecnicaCarregando();
            // A mesma técnica que já gastou a janela continua coberta.
            boolean mesma = e.recarga150 && e.tecnica != null && e.tecnica.equals(tec);
            // A technique that already spent the window keeps getting its missing Ki added until
            // it fires or its charge is interrupted.
            if (!mesma && !e.janela(c.agora())) return false;
            c.kiSomar(falta);
            if (!mesma) {
                e.gastar(tec);
                c.janela(0, 0);
                c.cena(1, null);
            }
            return true;
        }

        @Override
        public boolean ignorarRecarga(LinhagemCtx c, String tecnica, int restante) {
            // Com a janela aberta, uma recarga curta pode ser ignorada.
            var e = c.estado(Estado.class, Estado::new);
            // A remaining cooldown equal to recargaCurta is still ignored; only longer ones are
            // refused.
            if (!e.janela(c.agora()) || restante > c.ticks("recargaCurta")) return false;
            e.gastar(tecnica);
            c.janela(0, 0);
            c.cena(1, null);
            return true;
        }

        @Override
        public int kiDisparo(LinhagemCtx c, KiAttackData tecnica, int recarga) {
            var e = c.estado(Estado.class, Estado::new);
            // The stored technique is not compared here, so the next disparo of any technique
            // takes the multiplier.
            if (!e.recarga150) return recarga;
            e.recarga150 = false;
            e.tecnica = null;
            // Example: recarga 40 with multRecarga 1.5 gives 60.
            return (int) Math.round(recarga * c.f("multRecarga"));
        }

        @Override
        public void cargaInterrompida(LinhagemCtx c) {
            var e = c.estado(Estado.class, Estado::new);
            e.tecnica = null;
            e.recarga150 = false;
            // janelaAte fica: interromper a carga não fecha a janela
        }
    }

    // =====================================================================
    //  QUEBRA DE ROTINA
    // =====================================================================

    /**
     * #11 — ser bloqueado pelo mesmo alvo várias vezes dentro da janela arma o próximo
     * {@code COMBO} contra ele com multiplicador de guarda; o alvo entra em recarga.
     */
    public static final class QuebraDeRotina extends PassivaBase {
        QuebraDeRotina() { super(0, 2, 0); }

        /** Estado: bloqueios recentes por alvo + alvo armado. */
        public static final class Estado {
            final Map<UUID, Deque<Long>> bloqueios = new HashMap<>();
            public UUID armadoEm;
            public long armadoAte;

            public boolean bloqueou(UUID alvo, long agora, int janela, int quantos) {
                if (alvo == null) return false;
                // Cleared whole once more than 8 targets are tracked.
                if (bloqueios.size() > 8) bloqueios.clear();       // O mapa não cresce sem limite.
                var d = bloqueios.computeIfAbsent(alvo, k -> new ArrayDeque<>());
                d.addLast(agora);
                while (!d.isEmpty() && agora - d.peekFirst() > janela) d.pollFirst();
                if (d.size() < quantos) return false;
                // Only this target's history restarts. The armed window lasts as long as the
                // counting window.
                d.clear();
                armadoEm = alvo;
                armadoAte = agora + janela;
                return true;
            }

            public boolean armado(UUID alvo, long agora) {
                return armadoEm != null && armadoEm.equals(alvo) && agora <= armadoAte;
            }
        }

        @Override
        public void foiBloqueado(LinhagemCtx c, LivingEntity alvo, boolean parry) {
            UUID a = uuid(alvo);
            if (a == null || c.emRecarga(a)) return;
            var e = c.estado(Estado.class, Estado::new);
            if (e.bloqueou(a, c.agora(), c.ticks("janela"), c.i("bloqueios"))) {
                c.janela(c.ticks("janela"), c.ticks("janela"));
                c.cena(0, alvo);
            }
        }

        @Override
        public double guardaCausada(LinhagemCtx c, LivingEntity alvo, boolean bloqueio, TipoGolpe tipo) {
            UUID a = uuid(alvo);
            var e = c.estado(Estado.class, Estado::new);
            // Only a COMBO uses the arming. Other types pass at 1.0 and leave it in place.
            if (tipo != TipoGolpe.COMBO || !e.armado(a, c.agora())) return 1.0;
            e.armadoEm = null;
            c.recarga(a, c.ticks("recargaPorAlvo"));
            c.janela(0, 0);
            c.cena(1, alvo);
            return c.f("multGuarda");
        }
    }

    // =====================================================================
    //  OPORTUNISTA
    // =====================================================================

    /**
     * #12 — acertar um alvo que errou há pouco corta a regeneração de guarda dele e o impede de
     * aparar por um tempo.
     */
    public static final class Oportunista extends PassivaBase {
        Oportunista() { super(0, 2, 1); }

        @Override
        public void aoCausar(LinhagemCtx c, Golpe g) {
            // No g.conta check: any hit on a target that recently missed triggers this.
            if (c.emRecarga() || !c.errouHa(g.alvo, c.ticks("janelaErro"))) return;
            int dur = c.ticks("duracao");
            c.semRegenGuarda(g.alvo, c.ticks("semRegen"));
            c.semParry(g.alvo, dur);
            c.marca(g.alvo, 0, 0, dur);
            c.recargaSegundos("recarga");
            c.janela(dur, dur);
            c.cena(0, g.alvo);
        }
    }

    // =====================================================================
    //  PLANO B
    // =====================================================================

    /**
     * #13 — falta de Ki na técnica carregada é paga com vigor; a mesma técnica segue coberta
     * por um tempo sem nova recarga.
     */
    public static final class PlanoB extends PassivaBase {
        PlanoB() { super(0, 2, 2); }

        /** Estado: técnica coberta + validade. */
        public static final class Estado {
            public String tecnica;
            public long ate;

            public boolean mesma(String tec, long agora) {
                return tecnica != null && tecnica.equals(tec) && agora <= ate;
            }

            /** Vigor cobrado pela falta de Ki. */
            public static BigDecimal vigor(BigDecimal falta, double mult) {
                // Example: falta 20 with mult 1.5 costs 30.0 of vigor.
                return falta.multiply(BigDecimal.valueOf(mult));
            }
        }

        @Override
        public boolean cobrirFaltaKi(LinhagemCtx c, BigDecimal falta) {
            var e = c.estado(Estado.class, Estado::new);
            String tec = c.tecnicaCarregando();
            boolean mesma = e.mesma(tec, c.agora());
            // The same technique inside its window skips the cooldown check but still pays vigor
            // each time.
            if (!mesma && c.emRecarga()) return false;
            if (!c.pagarVigor(Estado.vigor(falta, c.f("multVigor")))) return false;
            c.kiSomar(falta);
            if (!mesma) {
                e.tecnica = tec;
                // Coverage lasts a fixed 200 ticks, not a configured value.
                e.ate = c.agora() + 200L;
                c.recargaSegundos("recarga");
                c.cena(0, null);
            }
            return true;
        }

        @Override
        public int kiDisparo(LinhagemCtx c, KiAttackData tecnica, int recarga) {
            // Any disparo ends the coverage, whatever technique fired.
            c.estado(Estado.class, Estado::new).tecnica = null;
            return recarga;
        }

        @Override
        public void cargaInterrompida(LinhagemCtx c) {
            c.estado(Estado.class, Estado::new).tecnica = null;
        }
    }

    // =====================================================================
    //  FERRAMENTA CERTA
    // =====================================================================

    /**
     * #14 — depois de quebrar um alvo, acertá-lo dentro da janela com uma família diferente da
     * que quebrou força nele reação mínima média e cancela a carga dele.
     */
    public static final class FerramentaCerta extends PassivaBase {
        FerramentaCerta() { super(0, 2, 3); }

        /** Estado: alvo quebrado, família da quebra e janela. */
        public static final class Estado {
            public UUID alvo;
            public TipoGolpe tipoQuebra;
            public long quebrouEm;
            public long ate;

            public void quebrou(UUID quem, TipoGolpe tipo, long agora, int janela) {
                alvo = quem;
                tipoQuebra = tipo;
                quebrouEm = agora;
                ate = agora + janela;
            }

            /** Golpe posterior à quebra, dentro da janela, de outra família. */
            public boolean fecha(UUID quem, TipoGolpe tipo, long agora) {
                // The strict agora > quebrouEm excludes hits in the same tick as the break. With
                // tipoQuebra null, any family closes.
                return alvo != null && alvo.equals(quem) && agora > quebrouEm && agora <= ate
                        && familia(tipo) != tipoQuebra;
            }
        }

        @Override
        public void quebraCausada(LinhagemCtx c, LivingEntity alvo, TipoQuebra t, TipoGolpe golpe) {
            if (c.emRecarga() || alvo == null) return;
            int jan = c.ticks("janela");
            c.estado(Estado.class, Estado::new)
                    .quebrou(alvo.m_20148_(), golpe == null ? null : familia(golpe), c.agora(), jan);
            c.janela(jan, jan);
            c.cena(0, alvo);
        }

        @Override
        public void aoCausar(LinhagemCtx c, Golpe g) {
            var e = c.estado(Estado.class, Estado::new);
            if (!g.tipo.acao() || !e.fecha(g.alvoId, g.tipo, c.agora())) return;
            e.alvo = null;
            c.reacaoMinimaMedia(g.alvo);
            c.cancelarCarga(g.alvo);
            c.recargaSegundos("recarga");
            c.janela(0, 0);
            c.cena(1, g.alvo);
        }
    }

    // =====================================================================
    //  IMPROVISADOR NATO
    // =====================================================================

    /**
     * #15 — em luta, a cada intervalo ativa o bônus de que mais precisa (cura, vigor, Ki ou
     * guarda contra alvo que bloqueia muito), sem repetir o anterior.
     */
    public static final class ImprovisadorNato extends PassivaBase {
        public static final int CURA = 1;
        public static final int VIGOR = 2;
        public static final int KI = 3;
        public static final int GUARDA = 4;

        ImprovisadorNato() { super(0, 2, 4); }

        /** Estado: bônus ativo, o anterior, o próximo sorteio e os bloqueios recentes. */
        public static final class Estado {
            public int ativo;
            public int ultimo;
            /**
             * The sentinel makes the first tick in a fight pick a bonus if entrouLuta has not
             * scheduled one.
             */
            public long proximo = Long.MIN_VALUE / 2;
            public long ate;
            final Deque<Long> bloqueios = new ArrayDeque<>();

            /** Escolhe o bônus com maior falta, exceto o {@code anterior}. */
            public static int escolher(double vida, double vigor, double ki, boolean alvoBloqueando, int anterior) {
                // Index 0 is a placeholder so indices match the constants. The +0.1 puts cure
                // ahead when vida and vigor are equally low. Example: vida 0.6, vigor 0.3, ki 0.9,
                // no blocking gives {0, 0.5, 0.7, 0.1, -1}, so VIGOR.
                double[] falta = {0.0, 1.0 - vida + 0.1, 1.0 - vigor, 1.0 - ki, alvoBloqueando ? 0.75 : -1.0};
                int melhor = 0;
                for (int b = CURA; b <= GUARDA; b++)
                    if (b != anterior && (melhor == 0 || falta[b] > falta[melhor])) melhor = b;
                return melhor;
            }

            /** Descarta bloqueios fora da janela e devolve quantos restam. */
            public int bloqueiosRecentes(long agora, int janela) {
                while (!bloqueios.isEmpty() && agora - bloqueios.peekFirst() > janela) bloqueios.pollFirst();
                return bloqueios.size();
            }

            public boolean ativo(int b, long agora) {
                return ativo == b && agora <= ate;
            }
        }

        @Override
        public void entrouLuta(LinhagemCtx c, LivingEntity oponente) {
            // The first pick of a fight comes one interval after entering.
            c.estado(Estado.class, Estado::new).proximo = c.agora() + c.ticks("intervalo");
        }

        @Override
        public void foiBloqueado(LinhagemCtx c, LivingEntity alvo, boolean parry) {
            var e = c.estado(Estado.class, Estado::new);
            // Prunes with the same 120-tick window tique uses, then caps the queue at 16 entries.
            e.bloqueiosRecentes(c.agora(), 120);
            if (e.bloqueios.size() >= 16) e.bloqueios.pollFirst();
            e.bloqueios.addLast(c.agora());
        }

        @Override
        public void tique(LinhagemCtx c) {
            var e = c.estado(Estado.class, Estado::new);
            long agora = c.agora();
            int dur = c.ticks("duracao");
            // Cure is split over dur / 5.0 parts. dur 60 gives cura / 12 per tick. Math.max avoids
            // dividing by less than 1 when dur is below 5.
            if (e.ativo != 0 && agora > e.ate) e.ativo = 0;
            // A cura é repartida pela duração.
            if (e.ativo(CURA, agora)) c.curar(c.f("cura") / Math.max(1.0, dur / 5.0));
            if (!c.emLuta() || agora < e.proximo) return;
            boolean bloqueando = e.bloqueiosRecentes(agora, 120) >= c.i("bloqueiosAlvo");
            int b = Estado.escolher(c.vida(), c.vigor(), c.ki(), bloqueando, e.ultimo);
            e.ativo = b;
            e.ultimo = b;
            e.ate = agora + dur;
            e.proximo = agora + c.ticks("intervalo");
            c.janela(dur, dur);
            c.cena(0, c.oponente(), b);
        }

        @Override
        public double regen(LinhagemCtx c, Recurso r) {
            var e = c.estado(Estado.class, Estado::new);
            if (r == Recurso.VIGOR && e.ativo(VIGOR, c.agora())) return 1.0 + c.f("regenVigor");
            if (r == Recurso.KI && e.ativo(KI, c.agora())) return 1.0 + c.f("regenKi");
            return 1.0;
        }

        @Override
        public double guardaCausada(LinhagemCtx c, LivingEntity alvo, boolean bloqueio, TipoGolpe tipo) {
            return c.estado(Estado.class, Estado::new).ativo(GUARDA, c.agora()) ? 1.0 + c.f("bonusGuarda") : 1.0;
        }

        @Override
        public void saiuLuta(LinhagemCtx c) {
            var e = c.estado(Estado.class, Estado::new);
            // ultimo is kept, so the first pick of the next fight still skips the last bonus.
            e.ativo = 0;
            e.bloqueios.clear();
        }
    }

    // =====================================================================
    //  TEIMOSIA HUMANA
    // =====================================================================

    /**
     * #16 — nega um golpe fatal: fica invulnerável por um instante e sem cura por um tempo,
     * com recarga.
     */
    public static final class TeimosiaHumana extends PassivaBase {
        TeimosiaHumana() { super(0, 3, 0); }

        @Override
        public Salvamento salvamento(LinhagemCtx c, Golpe g) {
            // null means no save. The cooldown starts inside the callback, not when the save is
            // offered.
            if (c.emRecarga()) return null;
            return Salvamento.negar(1, s -> {
                s.invulneravel(s.ticks("invulneravel"));
                s.semCura(s.ticks("semCura"));
                s.recargaSegundos("recarga");
                s.janela(s.ticks("semCura"), s.ticks("semCura"));
                s.cena(3, g.atacante);
            });
        }
    }

    // =====================================================================
    //  LUTA EM DESVANTAGEM
    // =====================================================================

    /**
     * #17 — contra um atacante bem mais poderoso, a reação pesada cai para 1 e o atordoamento
     * logo a seguir é reduzido, com intervalo entre usos.
     */
    public static final class LutaEmDesvantagem extends PassivaBase {
        LutaEmDesvantagem() { super(0, 3, 1); }

        /** Estado: próximo uso possível + fim da redução de atordoamento. */
        public static final class Estado {
            /**
             * Overflow-free sentinels: both windows start closed and the first use is allowed.
             */
            public long proximo = Long.MIN_VALUE / 2;
            public long metadeAte = Long.MIN_VALUE / 2;

            /** O poder deles supera o meu pela {@code diferenca} relativa. */
            public static boolean mais(double deles, double meu, double diferenca) {
                // Own power of 0 or less never triggers. Example: diferenca 0.5 and 100 of own
                // power need at least 150.
                return meu > 0.0 && deles >= meu * (1.0 + diferenca);
            }

            public boolean pode(long agora) {
                return agora >= proximo;
            }
        }

        @Override
        public int reacao(LinhagemCtx c, LivingEntity atacante, int nivel) {
            var e = c.estado(Estado.class, Estado::new);
            // Only level 2 is lowered, always to 1.
            if (nivel != 2 || atacante == null || !e.pode(c.agora())) return nivel;
            if (!Estado.mais(c.poder(atacante), c.poder(c.jogador()), c.f("diferencaPoder"))) return nivel;
            e.proximo = c.agora() + c.ticks("intervalo");
            // The stun reduction stays available for 40 ticks after the reaction is lowered.
            e.metadeAte = c.agora() + 40L;
            c.cena(0, atacante);
            return 1;
        }

        @Override
        public int atordoamento(LinhagemCtx c, OrigemStun o, int ticks) {
            var e = c.estado(Estado.class, Estado::new);
            if (c.agora() > e.metadeAte) return ticks;
            // Applies to any stun origin, RAIZ included.
            e.metadeAte = Long.MIN_VALUE / 2;   // uma redução por uso
            return (int) Math.round(ticks * (1.0 - c.f("reducaoStun")));
        }
    }

    // =====================================================================
    //  ÚLTIMO RECURSO
    // =====================================================================

    /**
     * #18 — ao cruzar o limiar de vida, abre alguns usos grátis de Dash e de ações defensivas
     * dentro da janela.
     */
    public static final class UltimoRecurso extends PassivaBase {
        UltimoRecurso() { super(0, 3, 2); }

        /** Estado: usos restantes + validade. */
        public static final class Estado {
            public int usos;
            public long ate;

            public boolean ativo(long agora) {
                return usos > 0 && agora <= ate;
            }

            public void abrir(int usos, long agora, int janela) {
                this.usos = usos;
                ate = agora + janela;
            }
        }

        @Override
        public void aoReceber(LinhagemCtx c, Golpe g) {
            if (c.emRecarga() || !g.cruzou(c.f("limiar"))) return;
            int usos = c.i("usos");
            int jan = c.ticks("janela");
            // Reopening replaces any uses still left.
            c.estado(Estado.class, Estado::new).abrir(usos, c.agora(), jan);
            c.recargaSegundos("recarga");
            c.cargas(usos, usos);
            c.janela(jan, jan);
            c.cena(0, g.atacante);
        }

        @Override
        public void custoDash(LinhagemCtx c, Dash d) {
            if (c.estado(Estado.class, Estado::new).ativo(c.agora())) { d.gratis(); d.usar(no()); }
        }

        @Override
        public void aoDash(LinhagemCtx c, Dash d) { if (d.usou(no())) gastar(c); }

        @Override
        public double custoChampions(LinhagemCtx c, AcaoChampions a, LivingEntity alvo) {
            return a.defensiva() && c.estado(Estado.class, Estado::new).ativo(c.agora()) ? 0 : 1;
        }

        @Override
        public void aoAcaoChampions(LinhagemCtx c, AcaoChampions a, LivingEntity alvo) {
            if (a.defensiva() && c.estado(Estado.class, Estado::new).ativo(c.agora())) gastar(c);
        }

        private void gastar(LinhagemCtx c) {
            var e = c.estado(Estado.class, Estado::new);
            // Math.max keeps the HUD at 0 if a marked dash lands after the uses already ran out.
            e.usos--;
            c.cargas(Math.max(0, e.usos), c.i("usos"));
            if (e.usos <= 0) {          // último uso gasto: fecha a janela
                c.janela(0, 0);
                c.cena(1, null);
            }
        }

        @Override
        public void tique(LinhagemCtx c) {
            var e = c.estado(Estado.class, Estado::new);
            if (e.usos > 0 && c.agora() > e.ate) { e.usos = 0; c.cargas(0, 0); }
        }
    }

    // =====================================================================
    //  LEVANTA
    // =====================================================================

    /**
     * #19 — após uma reação pesada, atordoamentos de impacto duram menos e o dano à guarda é
     * reduzido por um tempo, com recarga.
     */
    public static final class Levanta extends PassivaBase {
        Levanta() { super(0, 3, 3); }

        /** Estado: fim do efeito. */
        public static final class Estado {
            /**
             * Overflow-free sentinel: no effect before the first heavy reaction.
             */
            public long ate = Long.MIN_VALUE / 2;
        }

        @Override
        public void reacaoPesada(LinhagemCtx c, LivingEntity atacante) {
            if (c.emRecarga()) return;
            int dur = c.ticks("duracao");
            c.estado(Estado.class, Estado::new).ate = c.agora() + dur;
            c.recargaSegundos("recarga");
            c.janela(dur, dur);
            c.cena(0, null);
        }

        @Override
        public int atordoamento(LinhagemCtx c, OrigemStun o, int ticks) {
            // Only IMPACTO stuns are shortened. The guard reduction below covers every type.
            return o == OrigemStun.IMPACTO && c.agora() <= c.estado(Estado.class, Estado::new).ate
                    ? (int) Math.round(ticks * (1.0 - c.f("recuperacao"))) : ticks;
        }

        @Override
        public double guardaRecebida(LinhagemCtx c, LivingEntity atacante, boolean bloqueio, TipoGolpe tipo) {
            return c.agora() <= c.estado(Estado.class, Estado::new).ate ? 1.0 - c.f("reducaoGuarda") : 1.0;
        }
    }

    // =====================================================================
    //  ASCENSÃO PELO ESFORÇO
    // =====================================================================

    /**
     * #20 — depois do aquecimento, defesas perfeitas, quebras causadas e combo breakers rendem
     * cargas que encurtam a recarga do Ki. Com o máximo, o disparo gasta tudo e abre uma janela
     * de dano extra de Ki. Reações pesadas tiram cargas.
     */
    public static final class AscensaoPeloEsforco extends PassivaBase {
        public static final int FASE_CARGAS = 6;

        AscensaoPeloEsforco() { super(0, 3, 4); }

        /** Estado: cargas, última quantidade avisada e fim da janela de dano. */
        public static final class Estado {
            public int cargas;
            public int avisadas;
            /**
             * Overflow-free sentinel: no bonus damage before the first full-stack shot.
             */
            public long disparoAte = Long.MIN_VALUE / 2;

            public boolean pode(int tempoDeLuta, int aquecimento, int max) {
                return tempoDeLuta >= aquecimento && cargas < max;
            }

            /** Recarga reduzida por {@code porCarga} por carga, nunca abaixo de 1. */
            public static int recarga(int base, int cargas, double porCarga) {
                // Example: base 100, porCarga 0.1, 4 charges gives 60. With 12 charges the factor
                // clamps to 0 and the result to 1.
                return Math.max(1, (int) Math.round(base * Math.max(0.0, 1.0 - porCarga * cargas)));
            }
        }

        private void ganhar(LinhagemCtx c) {
            var e = c.estado(Estado.class, Estado::new);
            int max = c.i("cargasMax");
            // Short-circuit: ganharCarga is only asked when warm-up is over and below the cap.
            if (!e.pode(c.tempoDeLuta(), c.ticks("aquecimento"), max) || !c.ganharCarga()) return;
            e.cargas++;
            c.cargas(e.cargas, max);
            avisar(c, e);
        }

        /** Mostra a fase só quando a quantidade de cargas muda. */
        private static void avisar(LinhagemCtx c, Estado e) {
            // avisadas starts at 0, so a count of 0 is shown only after it has changed from
            // something else.
            if (e.cargas == e.avisadas) return;
            e.avisadas = e.cargas;
            c.cena(FASE_CARGAS, null, e.cargas);
        }

        @Override
        public void defesaPerfeita(LinhagemCtx c, TipoDefesa t, LivingEntity atacante) { ganhar(c); }

        @Override
        public void quebraCausada(LinhagemCtx c, LivingEntity alvo, TipoQuebra t, TipoGolpe golpe) { ganhar(c); }

        @Override
        public void comboBreaker(LinhagemCtx c) { ganhar(c); }

        @Override
        public int kiDisparo(LinhagemCtx c, KiAttackData tecnica, int recarga) {
            var e = c.estado(Estado.class, Estado::new);
            int max = c.i("cargasMax");
            // Computed with the charges before the reset, so the full-stack shot gets the biggest
            // cut.
            int r = Estado.recarga(recarga, e.cargas, c.f("recargaPorCarga"));
            if (e.cargas >= max) {      // cargas no máximo: o disparo gasta tudo e abre a janela
                e.cargas = 0;
                int jan = c.ticks("janelaDisparo");
                e.disparoAte = c.agora() + jan;
                c.cargas(0, max);
                c.janela(jan, jan);
                c.cena(0, c.oponente());
                avisar(c, e);
            }
            return r;
        }

        @Override
        public double danoCausado(LinhagemCtx c, Golpe g) {
            return g.ki() && c.agora() <= c.estado(Estado.class, Estado::new).disparoAte
                    ? 1.0 + c.f("bonusDano") : 1.0;
        }

        @Override
        public void reacaoPesada(LinhagemCtx c, LivingEntity atacante) {
            var e = c.estado(Estado.class, Estado::new);
            if (e.cargas <= 0) return;
            e.cargas = Math.max(0, e.cargas - c.i("perdaDerrubado"));
            c.cargas(e.cargas, c.i("cargasMax"));
            avisar(c, e);
        }

        @Override
        public void saiuLuta(LinhagemCtx c) {
            var e = c.estado(Estado.class, Estado::new);
            e.cargas = 0;
            c.cargas(0, 0);
            avisar(c, e);
        }
    }
}
