package com.dragonminez.champions.linhagem.racas;

import com.dragonminez.champions.linhagem.Dash;
import com.dragonminez.champions.linhagem.ErroCombate;
import com.dragonminez.champions.linhagem.Golpe;
import com.dragonminez.champions.linhagem.LinhagemCtx;
import com.dragonminez.champions.linhagem.LinhagemEfeitos;
import com.dragonminez.champions.linhagem.LinhagemIds;
import com.dragonminez.champions.linhagem.OrigemStun;
import com.dragonminez.champions.linhagem.PassivaBase;
import com.dragonminez.champions.linhagem.Recurso;
import com.dragonminez.champions.linhagem.Salvamento;
import com.dragonminez.champions.linhagem.TipoCarga;
import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.champions.linhagem.TipoGolpe;
import com.dragonminez.champions.linhagem.TipoQuebra;
import com.dragonminez.champions.linhagem.corpo.LinhagemCorpoEntity;
import com.dragonminez.champions.linhagem.racas.namek.PassivaCalma;
import com.dragonminez.common.stats.techniques.KiAttackData;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Passivas da Linhagem Namek.
 */
public final class PassivasNamek {

    private PassivasNamek() {}

    /** Catálogo das vinte passivas da raça. */
    public static List<PassivaBase> todas() {
        return List.of(
            new RegeneracaoNamekuseijin(),
            new RecriarMembro(),
            new ConcentrarRegeneracao(),
            new DorConvertida(),
            new ReconstrucaoNamek(),
            new BracosElasticos(),
            new PassoDoGuerreiro(),
            new OndaExplosivaInstintiva(),
            new FocoDePiccolo(),
            new GuerreiroCompleto(),
            new MaosCurativas(),
            new PurificacaoEspiritual(),
            new TelepatiaNamek(),
            new GuardiaoDaAldeia(),
            new VinculoDoDragao(),
            new RessonanciaNamek(),
            new MemoriaDoGuerreiro(),
            new SabedoriaDeKami(),
            new VontadeDeNail(),
            new AssimilacaoEspiritual()
        );
    }

    /** Estampa bem distante no passado: janela que nunca está aberta. */
    static final long NUNCA = Long.MIN_VALUE / 2;

    /** UUID de uma entidade, null se ela faltar. */
    static UUID uuid(Entity e) {
        return e == null ? null : e.m_20148_();
    }

    /** Devolve a entidade da lista cujo UUID casa com o dado, ou null se não estiver nela. */
    static LivingEntity achar(List<LivingEntity> l, UUID id) {
        if (id == null || l == null) return null;
        for (LivingEntity e : l) if (e != null && id.equals(e.m_20148_())) return e;
        return null;
    }

    /** Desce um nível, sem passar de zero; níveis negativos ficam como estão. */
    static int umNivelAbaixo(int nivel) { return nivel < 0 ? nivel : Math.max(0, nivel - 1); }

    /** Regenera a vida aos poucos até o {@code teto}, exceto logo depois de apanhar. */
    public static final class RegeneracaoNamekuseijin extends PassivaBase {

        RegeneracaoNamekuseijin() { super(4, 0, 0); }

        public static final class Estado {
            public boolean ativa;

            /** Quanto curar neste tique: nada com a vida zerada ou já no teto, e nunca além do teto. */
            public static double cura(double vida, double teto, double porTique) {
                // There is no healing at zero life or at the cap. Example: vida 0.5, teto 0.6 and
                // porTique 0.25 heal 0.1.
                if (vida <= 0 || vida >= teto) return 0;
                return Math.min(porTique, teto - vida);
            }
        }

        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Um quarto da taxa a cada tique.
            double porTique = c.f("taxa") / 4.0;
            // Com Concentrar Regeneração ativa, a cura é multiplicada.
            ConcentrarRegeneracao.Estado cr = c.estadoDe(LinhagemIds.no(0, 2), ConcentrarRegeneracao.Estado.class);
            // The multiplier is applied before cura, so teto still bounds the result.
            if (cr != null && cr.ativo(c.agora())) porTique *= cr.mult;
            // Quem apanhou há pouco não regenera.
            double q = c.apanhouHa(c.ticks("espera")) ? 0.0 : Estado.cura(c.vida(), c.f("teto"), porTique);
            // Scenes fire only on changes: 0 when healing starts and 2 when it stops.
            if (q > 0) {
                c.curar(q);
                if (!e.ativa) { e.ativa = true; c.cena(0, null); }
            } else if (e.ativa) {
                e.ativa = false;
                c.cena(2, null);
            }
        }
    }

    /**
     * Ao fim de um atordoamento físico, limpa a lentidão e fica imune a ela por {@code duracao}.
     */
    public static final class RecriarMembro extends PassivaBase {

        RecriarMembro() { super(4, 0, 1); }

        public static final class Estado {
            public long ate = NUNCA;
            /** Atordoamento físico: qualquer origem conhecida que não seja raiz. */
            public static boolean fisico(OrigemStun o) { return o != null && o != OrigemStun.RAIZ; }
            /**
             * The check is inclusive, so the tick equal to ate is still immune.
             */
            public boolean imune(long agora) { return agora <= ate; }
        }

        @Override public void atordoamentoTerminou(LinhagemCtx c, OrigemStun o, LivingEntity quem) {
            // Null and RAIZ stuns never trigger this.
            if (c.emRecarga() || !Estado.fisico(o)) return;
            int dur = c.ticks("duracao");
            Estado e = c.estado(Estado.class, Estado::new);
            e.ate = c.agora() + dur;
            c.limparLentidao();
            c.recargaSegundos("recarga");
            c.janela(dur, dur);
            c.cena(0, quem);   // membro recriado
        }

        @Override public int lentidao(LinhagemCtx c, String origem, int ticks) {
            // While immune, slows last 0 ticks and the factor is neutral.
            return c.estado(Estado.class, Estado::new).imune(c.agora()) ? 0 : ticks;
        }
        @Override public double fatorLentidao(LinhagemCtx c, String origem, double fator) {
            return c.estado(Estado.class, Estado::new).imune(c.agora()) ? 1.0 : fator;
        }
    }

    /**
     * Com a vida abaixo do {@code limiar} e calmo há tempo suficiente, multiplica a regeneração de vida
     * por {@code mult} durante {@code duracao}.
     */
    public static final class ConcentrarRegeneracao extends PassivaCalma {

        /**
         * The pair 0, 2 matches the LinhagemIds.no(0, 2) lookup RegeneracaoNamekuseijin uses to
         * read this state; keep them in step.
         */
        ConcentrarRegeneracao() { super(4, 0, 2); }

        public static final class Estado extends PassivaCalma.Calma {
            public long ate = NUNCA;
            public double mult = 1.0;
            public boolean ativo(long agora) { return agora <= ate; }
            /** Pode acender: ainda inativa, vida abaixo do limiar e calma há tempo suficiente. */
            public boolean pode(long agora, double vida, double limiar, int calma) {
                // !ativo keeps an active boost from being restarted with a new ate and mult.
                return !ativo(agora) && vida < limiar && calmo(agora, calma);
            }
        }

        @Override protected PassivaCalma.Calma calma(LinhagemCtx c) {
            return c.estado(Estado.class, Estado::new);
        }

        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (c.emRecarga() || !e.pode(c.agora(), c.vida(), c.f("limiar"), c.ticks("calma"))) return;
            int dur = c.ticks("duracao");
            e.ate = c.agora() + dur;
            // mult is frozen at activation, and RegeneracaoNamekuseijin reads this same value.
            e.mult = c.f("mult");
            c.recargaSegundos("recarga");
            c.janela(dur, dur);
            c.cena(0, null);   // Concentrou Regeneração
        }

        @Override public double regen(LinhagemCtx c, Recurso r) {
            // Só a regeneração de vida é multiplicada.
            Estado e = c.estado(Estado.class, Estado::new);
            return r == Recurso.VIDA && e.ativo(c.agora()) ? e.mult : 1.0;
        }
    }

    /**
     * Guarda uma fração de cada golpe forte recebido numa faixa, que depois é curada aos poucos
     * enquanto o jogador não apanha.
     */
    public static final class DorConvertida extends PassivaBase {

        DorConvertida() { super(4, 0, 3); }

        public static final class Estado {
            public double faixa;     // vida ainda a curar
            public double porTique;  // parcela fixada ao começar a cura
            public boolean curando;
            /** Um golpe recebido: abaixo do {@code limiar} não conta. Devolve quanto somou à faixa (0 = nada). */
            public double golpe(double percentual, double limiar, double fracaoPromessa) {
                if (percentual < limiar) return 0;
                double somou = percentual * fracaoPromessa;
                faixa += somou;
                curando = false;
                return somou;
            }
            /** Um tique de cura: a faixa é dividida em {@code tiques} partes iguais. Devolve quanto curar agora. */
            public double tique(boolean calmo, int tiques) {
                // The 1e-9 tolerance absorbs floating residue. Losing calm also clears curando, so
                // the share is recomputed when healing resumes.
                if (faixa <= 1e-9 || !calmo) { curando = false; return 0; }
                // The per-tick share is fixed when healing starts. Example: a faixa of 0.12 split
                // into 4 parts heals 0.03 per tick. A new hit sets curando to false, so the share
                // is recomputed over the larger band.
                if (!curando) { curando = true; porTique = faixa / Math.max(1, tiques); }
                double q = Math.min(faixa, porTique);
                faixa -= q;
                if (faixa <= 1e-9) { faixa = 0; curando = false; }
                return q;
            }
        }

        @Override public void aoReceber(LinhagemCtx c, Golpe g) {
            if (!g.conta || c.emRecarga()) return;
            Estado e = c.estado(Estado.class, Estado::new);
            // Below limiar, or with a fracao of zero, nothing is stored and the recharge does not
            // start.
            if (e.golpe(g.fracaoDano, c.f("limiar"), c.f("fracao")) <= 0) return;
            c.recargaSegundos("recarga");
            c.janela(0, 0);
            // The band is sent as thousandths: 0.125 becomes 125.
            c.cena(0, g.atacante, (int) Math.round(e.faixa * 1000));   // começou a armazenar
        }

        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (e.faixa <= 0) return;
            boolean antes = e.curando;
            int cura = c.ticks("cura");
            // Apanhou há pouco: a cura espera.
            double q = e.tique(!c.apanhouHa(c.ticks("espera")), cura / 5);
            if (q > 0) c.curar(q);
            if (!antes && e.curando) c.janela(cura, cura);
            else if (antes && !e.curando && e.faixa > 0) c.janela(0, 0);
            // Estado.tique zeroes the band after the last part. This end scene therefore fires
            // once, and later tiques stop at the early return.
            if (e.faixa <= 0) {
                c.janela(0, 0);
                c.cena(1, null);   // a faixa acabou
            }
        }
    }

    /**
     * Uma vez por luta, ao receber um golpe fatal, o jogador fica num casulo invulnerável e enraizado por
     * {@code duracao}. Se o casulo sobrevive, ele volta com {@code vidaVolta}; se o casulo quebra, ele morre.
     */
    public static final class ReconstrucaoNamek extends PassivaBase {

        ReconstrucaoNamek() { super(4, 0, 4); }

        public static final class Estado {
            public boolean ativo;            // casulo aberto
            public boolean quebrado;         // casulo destruído
            public long ate = NUNCA;         // fim do casulo
            public double pool;              // fração da vida máxima que o casulo aguenta
            public double gastoNoDono;       // dano já recebido pelo dono durante o casulo
            public void comecar(long agora, int duracao, double pool) {
                ativo = true; quebrado = false; ate = agora + duracao;
                this.pool = pool; gastoNoDono = 0;
            }
            /** Soma um golpe recebido pelo dono; quebra ao esgotar o pool. */
            public boolean golpeNoDono(double fracao) {
                // Inactive state or non-positive hits leave quebrado as it is.
                if (!ativo || fracao <= 0) return quebrado;
                gastoNoDono += fracao;
                if (gastoNoDono >= pool - 1e-9) quebrado = true;
                return quebrado;
            }
            /** Confere a vida do casulo junto com o dano já recebido pelo dono. */
            public boolean quebrou(double vidaFracao) {
                if (!ativo) return false;
                // The body's lost life is scaled to the pool and added to the damage the owner
                // took, so both draw from one budget. Example: with pool 0.4, a body at 75% life
                // adds 0.1. If the owner has already taken 0.3, the total reaches 0.4 and the
                // cocoon breaks.
                double direto = (1 - Math.max(0, Math.min(1, vidaFracao))) * pool;
                if (quebrado || gastoNoDono + direto >= pool - 1e-9) quebrado = true;
                return quebrado;
            }
            /** Quanto curar ao abrir o casulo para voltar a {@code volta}. */
            public static double cura(double vida, double volta) { return Math.max(0, volta - vida); }
        }

        @Override public Salvamento salvamento(LinhagemCtx c, Golpe g) {
            if (c.emRecarga() || c.usadoNaLuta("casulo")) return null;
            return Salvamento.revive(0.0, s -> iniciar(s, g));
        }

        private void iniciar(LinhagemCtx s, Golpe g) {
            Estado e = s.estado(Estado.class, Estado::new);
            int dur = s.ticks("duracao");
            double pool = s.f("casulo");
            double volta = s.f("vidaVolta");
            e.comecar(s.agora(), dur, pool);
            // The once-per-fight mark is set on activation, not when the save is offered.
            s.usarNaLuta("casulo");                       // uma vez por luta
            s.recargaSegundos("recarga");
            // Invulnerability lasts two ticks past the cocoon. This matches the tique fallback,
            // which opens the cocoon at ate + 2, so the player stays covered until it opens.
            s.invulneravel(dur + 2);
            s.enraizar(s.jogador(), dur);
            s.semAtacar(dur);
            s.janela(dur, dur);
            s.cena(3, g.atacante);
            LinhagemCorpoEntity casulo = s.corpo("casulo");
            // Without a cocoon body the state stays open and tique alone resolves it. A break
            // recorded through danoRecebido kills the player; otherwise the cocoon opens at ate +
            // 2.
            if (casulo == null) return;
            casulo.forma(1).escala(2.2F).parado().gravidade(false)
                .vida(s.vidaMax().multiply(BigDecimal.valueOf(pool))).vidaUtil(dur)
                .aoTique(k -> { if (e.quebrou(k.vidaFracao())) { k.sumir(); quebrar(s, e); } })
                .aoMorrer((k, quem) -> { e.quebrado = true; quebrar(s, e); })
                .aoExpirar(k -> abrir(s, e, volta))
                .soltar();
        }

        private static void quebrar(LinhagemCtx c, Estado e) {
            // Body callbacks and tique can both reach this. Clearing ativo first makes morrer run
            // only once.
            if (!e.ativo) return;
            e.ativo = false;
            c.janela(0, 0);
            c.cena(2, null);                              // casulo quebrado
            c.morrer();
        }

        private static void abrir(LinhagemCtx c, Estado e, double volta) {
            // A break recorded before expiry wins, so a broken cocoon never heals.
            if (!e.ativo || e.quebrado) return;           // casulo quebrado não abre
            e.ativo = false;
            double q = Estado.cura(c.vida(), volta);
            if (q > 0) c.curar(q);
            c.janela(0, 0);
            c.cena(1, null);                              // casulo aberto, vida devolvida
        }

        @Override public double danoRecebido(LinhagemCtx c, Golpe g) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Only opponent hits count. fracaoProposta is used when positive; otherwise the raw
            // damage is turned into a fraction of max life.
            if (e.ativo && g.deOponente) {
                double f = g.fracaoProposta > 0 ? g.fracaoProposta : LinhagemEfeitos.fracao(g.dano, c.vidaMax());
                e.golpeNoDono(f);
            }
            return 1.0;   // só registra; o dano não é alterado
        }

        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (!e.ativo) return;
            // This is the fallback when no body callback resolved the cocoon.
            if (e.quebrado) quebrar(c, e);
            else if (c.agora() >= e.ate + 2) abrir(c, e, c.f("vidaVolta"));
        }

    }

    /**
     * Estica o alcance do golpe forte e, quando o golpe acerta além do alcance-base, puxa o jogador
     * para perto do alvo.
     */
    public static final class BracosElasticos extends PassivaBase {

        BracosElasticos() { super(4, 1, 0); }

        public static final class Estado {
            /** Alcance-base do último golpe forte, visto em {@code alcanceExtra}. */
            public double base = Double.NaN;
            public long visto = NUNCA;
            /** A base só vale se foi vista há no máximo dois tiques. */
            public double base(long agora) {
                // The base is trusted only for two ticks after alcanceExtra stored it. A stale
                // base becomes NaN, and puxa then refuses the pull.
                boolean fresca = agora - visto <= 2;
                return fresca ? base : Double.NaN;
            }
        }

        /** Alcance somado ao golpe forte. */
        public static double extra(double base, double fracao, double alem) {
            // A negative base counts as zero. Example: base 3, fracao 0.5 and alem 1 add 2.5.
            return Math.max(0, base) * fracao + alem;
        }
        /** Puxa quando a distância passa do alcance-base aumentado por {@code fracao}. */
        public static boolean puxa(double distancia, double base, double fracao) {
            // Non-finite values never pull. The threshold uses only fracao, not alem: with base 3
            // and fracao 0.5, the pull happens only past 4.5.
            return Double.isFinite(distancia) && Double.isFinite(base)
                && distancia > base * (1 + fracao);
        }

        @Override public double alcanceExtra(LinhagemCtx c, TipoGolpe t, double alcanceBase) {
            if (t != TipoGolpe.FORTE) return 0;   // só o golpe forte estica
            Estado e = c.estado(Estado.class, Estado::new);
            e.base = alcanceBase;
            e.visto = c.agora();
            return extra(alcanceBase, c.f("extra"), c.f("alem"));
        }

        @Override public void aoCausar(LinhagemCtx c, Golpe g) {
            double base = c.estado(Estado.class, Estado::new).base(c.agora());
            if (g.tipo != TipoGolpe.FORTE || !puxa(c.distancia(g.alvo), base, c.f("extra"))) return;
            Vec3 eu = c.posicao(), ele = c.posicaoDe(g.alvo);
            if (eu == null || ele == null) return;
            // Direção só no plano horizontal.
            Vec3 d = new Vec3(ele.f_82479_ - eu.f_82479_, 0.0, ele.f_82481_ - eu.f_82481_);
            // A squared length below 0.0001 means the two are under 0.01 apart horizontally, which
            // gives no usable direction to normalize.
            if (d.m_82556_() < 0.0001) return; // em cima do alvo: sem direção
            // Para a {@code puxao} blocos antes do alvo.
            double p = c.f("puxao");
            // The destination is puxao short of the target along the horizontal direction, at the
            // target's height.
            c.passoPara(ele.m_82546_(d.m_82541_().m_82490_(p)));
            c.cena(0, g.alvo);
        }
    }

    /**
     * Bloquear um golpe corpo a corpo arma o próximo dash, que vai {@code distancia} mais longe e depois
     * reduz a guarda recebida por {@code janelaGuarda}.
     */
    public static final class PassoDoGuerreiro extends PassivaBase {

        PassoDoGuerreiro() { super(4, 1, 1); }

        public static final class Estado {
            public long armadoAte = NUNCA;   // janela em que o próximo dash vai mais longe
            public long guardaAte = NUNCA;   // janela de redução de guarda aberta pelo dash
            public boolean armado(long agora) { return agora <= armadoAte; }
        }

        @Override public void bloqueou(LinhagemCtx c, LivingEntity atacante, boolean parry,
                                       BigDecimal danoBloqueado, TipoGolpe tipo) {
            // Só golpes corpo a corpo armam o passo.
            if (c.emRecarga() || tipo == null || !tipo.corpoACorpo()) return;
            int jan = c.ticks("janela");
            c.estado(Estado.class, Estado::new).armadoAte = c.agora() + jan;
            c.recargaSegundos("recarga");
            c.janela(jan, jan);
            c.cena(0, atacante);                         // armou o passo
        }

        /**
         * Marking the dash with usar(no()) is what lets aoDash tell that this dash was lengthened.
         * Example: a distancia of 0.5 makes the dash 1.5 times as long.
         */
        @Override public void custoDash(LinhagemCtx c, Dash d) {
            // Dash para longe não usa o armamento.
            if (d.paraLonge) return;
            Estado e = c.estado(Estado.class, Estado::new);
            if (!e.armado(c.agora())) return;
            d.distancia *= 1.0 + c.f("distancia");
            d.usar(no());
        }

        @Override public void aoDash(LinhagemCtx c, Dash d) {
            // A dash not lengthened by custoDash leaves both the arming and the guard window
            // untouched.
            if (!d.usou(no())) return;
            // O dash consome o armamento e abre a janela de guarda.
            Estado e = c.estado(Estado.class, Estado::new);
            // The arming is consumed, so the next dash needs a new block.
            e.armadoAte = NUNCA;
            e.guardaAte = c.agora() + c.ticks("janelaGuarda");
            c.janela(0, 0);
            c.cena(1, d.alvo);
        }

        @Override public double guardaRecebida(LinhagemCtx c, LivingEntity atacante, boolean bloqueio, TipoGolpe tipo) {
            // Example: a reducaoGuarda of 0.3 leaves 70% of the guard damage.
            return c.agora() <= c.estado(Estado.class, Estado::new).guardaAte ? 1.0 - c.f("reducaoGuarda") : 1.0;
        }
    }

    /**
     * Quando a postura ou a guarda do jogador quebra, solta uma onda em volta que empurra e desgasta a guarda.
     */
    public static final class OndaExplosivaInstintiva extends PassivaBase {

        OndaExplosivaInstintiva() { super(4, 1, 2); }

        public static boolean vale(TipoQuebra t) { return t == TipoQuebra.POSTURA || t == TipoQuebra.GUARDA; }

        @Override public void quebraSofrida(LinhagemCtx c, LivingEntity atacante, TipoQuebra t) {
            if (c.emRecarga() || !vale(t)) return;
            c.onda(c.f("raio"), c.f("empurrao"), c.f("guarda"));
            c.recargaSegundos("recarga");
            c.cena(0, atacante);
        }
    }

    /**
     * Calmo e em luta com um alvo travado, abre um foco; a próxima carga que não seja ultimate vira carga
     * acelerada, com menos guarda recebida enquanto dura.
     */
    public static final class FocoDePiccolo extends PassivaCalma {

        FocoDePiccolo() { super(4, 1, 3); }

        public static final class Estado extends PassivaCalma.Calma {
            public long focoAte = NUNCA;   // foco aberto
            public long cargaAte = NUNCA;  // carga alimentada pelo foco
            public boolean foco(long agora) { return agora <= focoAte; }
            public boolean carga(long agora) { return agora <= cargaAte; }
            /** Pode abrir o foco: com alvo, sem foco nem carga correndo, e calmo há tempo. */
            public boolean pode(long agora, boolean temAlvo, int calma) {
                // No new focus opens while a focus or its charge is running.
                return temAlvo && !foco(agora) && !carga(agora) && calmo(agora, calma);
            }
            /** Começou uma carga: se havia foco, ele vira carga por {@code max} tiques. */
            public boolean comecou(long agora, int max) {
                // Without an open focus the charge gets nothing. An open focus is consumed and
                // becomes a charge window of max ticks, so foco and carga are never both open.
                if (!foco(agora)) return false;
                focoAte = NUNCA;
                cargaAte = agora + max;
                return true;
            }
        }

        @Override protected PassivaCalma.Calma calma(LinhagemCtx c) {
            return c.estado(Estado.class, Estado::new);
        }

        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (!e.pode(c.agora(), c.emLuta() && c.alvoTravado() != null, c.ticks("calma"))) return;
            int dur = c.ticks("duracao");
            e.focoAte = c.agora() + dur;
            c.janela(dur, dur);
            c.cena(0, c.alvoTravado());   // foco aberto
        }

        @Override public void cargaIniciada(LinhagemCtx c, TipoCarga t) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Ultimate não aproveita o foco.
            if (t != TipoCarga.ULTIMATE && e.comecou(c.agora(), c.ticks("duracao"))) {
                c.janela(0, 0);
                c.cena(1, null);                  // carga começou
            }
            // Every charge start, ki shot, hit and miss is reported through atacou, whether or not
            // the focus was used.
            atacou(c);
        }

        private void fim(LinhagemCtx c) { c.estado(Estado.class, Estado::new).cargaAte = NUNCA; }

        @Override public int kiDisparo(LinhagemCtx c, KiAttackData tecnica, int recarga) { fim(c); atacou(c); return recarga; }
        @Override public void cargaInterrompida(LinhagemCtx c) { fim(c); }
        /**
         * Only a strong hit ends the charge window; other hits are still reported to atacou.
         */
        @Override public void aoCausar(LinhagemCtx c, Golpe g) { if (g.tipo == TipoGolpe.FORTE) fim(c); atacou(c); }
        @Override public void aoErrar(LinhagemCtx c, ErroCombate e) { if (e == ErroCombate.FORTE) fim(c); atacou(c); }
        @Override public double velocidadeCarga(LinhagemCtx c, TipoCarga t) {
            // Example: a velocidade of 0.25 charges 1.25 times as fast.
            return c.estado(Estado.class, Estado::new).carga(c.agora()) ? 1.0 + c.f("velocidade") : 1.0;
        }
        // Carregando, reduz a guarda recebida.
        @Override public double guardaRecebida(LinhagemCtx c, LivingEntity atacante, boolean bloqueio, TipoGolpe tipo) {
            return c.estado(Estado.class, Estado::new).carga(c.agora()) ? 1.0 - c.f("reducaoGuarda") : 1.0;
        }
    }

    /**
     * Defesa, golpe corpo a corpo e golpe de Ki dentro da mesma {@code janela} ativam por {@code duracao}
     * a redução de um nível de reação do oponente e o vigor sem pausa.
     */
    public static final class GuerreiroCompleto extends PassivaBase {

        /**
         * These index the visto array and must stay within 0..2.
         */
        public static final int DEFESA = 0;
        public static final int CORPO = 1;
        public static final int KI = 2;

        GuerreiroCompleto() { super(4, 1, 4); }

        public static final class Estado {
            final long[] visto = {NUNCA, NUNCA, NUNCA};   // última vez de cada parte
            public long ate = NUNCA;
            /** Marca uma parte; com as três dentro da janela, zera tudo e devolve true. */
            public boolean parte(int p, long agora, int janela) {
                // Repeating the same part only refreshes its time; it never counts twice.
                visto[p] = agora;
                if (partes(agora, janela) < 3) return false;
                // All three parts are cleared, so the next activation needs a full new set.
                visto[0] = NUNCA; visto[1] = NUNCA; visto[2] = NUNCA;
                return true;
            }
            public int partes(long agora, int janela) {
                int n = 0;
                // Unseen parts hold NUNCA, which is half of Long.MIN_VALUE, so agora - v stays a
                // large positive number instead of overflowing, and those parts never count.
                // Example: janela 60, parts seen at 100, 130 and 150, agora 150: the gaps are 50,
                // 20 and 0, so all three count.
                for (long v : visto) if (agora - v <= janela) n++;
                return n;
            }
            public boolean ativo(long agora) { return agora <= ate; }
        }

        private void parte(LinhagemCtx c, int p, LivingEntity alvo) {
            // During recharge, no part is recorded at all.
            if (c.emRecarga()) return;
            Estado e = c.estado(Estado.class, Estado::new);
            int jan = c.ticks("janela");
            if (!e.parte(p, c.agora(), jan)) { c.cargas(e.partes(c.agora(), jan), 3); return; }
            int dur = c.ticks("duracao");
            e.ate = c.agora() + dur;
            // primeira is read before the mark is set, so only the first activation of the fight
            // passes 1 to the scene.
            boolean primeira = !c.usadoNaLuta("capa");
            c.usarNaLuta("capa");
            c.recargaSegundos("recarga");
            c.cargas(0, 0);
            c.janela(dur, dur);
            c.cena(0, alvo, primeira ? 1 : 0);
        }

        @Override public void bloqueou(LinhagemCtx c, LivingEntity atacante, boolean parry, BigDecimal danoBloqueado) {
            parte(c, DEFESA, atacante);
        }

        @Override public void defesaPerfeita(LinhagemCtx c, TipoDefesa t, LivingEntity atacante) {
            parte(c, DEFESA, atacante);
        }

        @Override public void aoCausar(LinhagemCtx c, Golpe g) {
            if (!g.conta) return;
            // Ki is checked first, so a hit that is both ki and melee counts as KI.
            if (g.ki()) parte(c, KI, g.alvo);
            else if (g.corpoACorpo()) parte(c, CORPO, g.alvo);
        }

        @Override public int reacao(LinhagemCtx c, LivingEntity atacante, int nivel) {
            return c.estado(Estado.class, Estado::new).ativo(c.agora()) ? PassivasNamek.umNivelAbaixo(nivel) : nivel;
        }

        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            // While active, the vigor pause is suppressed on every tique and the part counter is
            // not redrawn.
            if (e.ativo(c.agora())) { c.semPausaVigor(); return; }
            if (c.emRecarga()) return;
            int n = e.partes(c.agora(), c.ticks("janela"));
            // A maximum of 0 hides the counter when no part is inside the window.
            c.cargas(n, n > 0 ? 3 : 0);
        }
    }

    /**
     * Calmo, cura aliados feridos que ficam perto por {@code tempo}, até {@code limite} por aliado em cada luta.
     */
    public static final class MaosCurativas extends PassivaCalma {

        /**
         * The pair 2, 0 matches the LinhagemIds.no(2, 0) lookup in PurificacaoEspiritual; keep
         * them in step.
         */
        MaosCurativas() { super(4, 2, 0); }

        public static final class Estado extends PassivaCalma.Calma {
            final Map<UUID, Integer> perto = new HashMap<>();    // tempo acumulado perto
            final Map<UUID, Double> curado = new HashMap<>();    // total curado na luta
            final Map<UUID, Long> curouEm = new HashMap<>();     // última cura
            /** Acumula o tempo perto e devolve quanto curar agora; vida cheia ou zerada zera a contagem. */
            public double passo(UUID id, double vida, int dt, int tempo, double porTique, double limite) {
                // Life here is a fraction, and 0.999 or more counts as full. Full or zeroed life
                // drops the accumulated time, so the ally must stay near for tempo again.
                if (vida >= 0.999 || vida <= 0) { perto.remove(id); return 0; }
                // The time is compared after adding dt. Example: with tempo 40 and dt 5, healing
                // starts on the eighth call.
                int t = perto.merge(id, dt, Integer::sum);
                if (t < tempo) return 0;
                // This is the remaining budget for the fight. Once limite is reached, q is zero or
                // negative and clamps to 0.
                double q = Math.min(porTique, limite - curado.getOrDefault(id, 0.0));
                return Math.max(0, q);
            }
            public void curou(UUID id, double q, long agora) {
                curado.merge(id, q, Double::sum);
                curouEm.put(id, agora);
            }
            public boolean curouHa(UUID id, long agora, int janela) {
                Long t = curouEm.get(id);
                return t != null && agora - t <= janela;
            }
            /**
             * Leaving range resets the time spent near, but the healed total stays, so limite
             * still holds for that fight.
             */
            public void esquecer(Set<UUID> vistos) { perto.keySet().retainAll(vistos); }
            public void foraDeLuta(UUID id) { curado.remove(id); }
        }

        @Override protected PassivaCalma.Calma calma(LinhagemCtx c) {
            return c.estado(Estado.class, Estado::new);
        }

        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            long agora = c.agora();
            // Losing calm discards all accumulated time.
            if (!e.calmo(agora, 5)) { e.perto.clear(); return; }
            Set<UUID> vistos = new HashSet<>();
            for (LivingEntity a : c.aliados(c.f("raio"))) {
                UUID id = PassivasNamek.uuid(a);
                if (id == null) continue;
                vistos.add(id);
                if (!c.aliadoEmLuta(a)) e.foraDeLuta(id);
                // This is read before curou records the new heal. The start scene therefore plays
                // only when this ally had no heal in the last 10 ticks.
                boolean comecando = !e.curouHa(id, agora, 10);
                double q = e.passo(id, c.vidaDe(a), 5, c.ticks("tempo"), c.f("taxa") / 4.0, c.f("limite"));
                if (q <= 0) continue;
                c.curarOutro(a, q);
                e.curou(id, q, agora);
                if (comecando) c.cena(0, a);
            }
            e.esquecer(vistos);
        }

        /**
         * curouEm is kept, so PurificacaoEspiritual can still see a recent heal after the fight
         * ends.
         */
        @Override public void saiuLuta(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            e.curado.clear();
            e.perto.clear();
        }
    }

    /**
     * Aliados tocados por uma cura do jogador perdem um efeito negativo, com recarga por aliado.
     */
    public static final class PurificacaoEspiritual extends PassivaBase {

        PurificacaoEspiritual() { super(4, 2, 1); }

        /** O aliado foi curado há pouco por Mãos Curativas ou Vínculo do Dragão. */
        public static boolean tocou(MaosCurativas.Estado m, VinculoDoDragao.Estado v, UUID id, long agora, int janela) {
            return id != null
                && (m != null && m.curouHa(id, agora, janela) || v != null && v.curouHa(id, agora, janela));
        }

        private static boolean purificar(LinhagemCtx c, LivingEntity a) {
            UUID id = PassivasNamek.uuid(a);
            // The per-ally recharge starts only after an effect was actually cleared. With no
            // negative effect, or a failed clear, nothing is spent.
            if (id == null || c.emRecarga(id) || c.efeitosNegativos(a).isEmpty() || !c.limparEfeito(a)) return false;
            c.recarga(id, c.ticks("recargaPorAliado"));
            c.cena(0, a);
            return true;
        }

        public static boolean vale(boolean aliado, boolean euMesmo) { return aliado && !euMesmo; }

        @Override public void curaTocou(LinhagemCtx c, LivingEntity alvo, Entity projetil) {
            // Only allies within 64 count, and the player never purifies himself here.
            if (alvo == null || !vale(PassivasNamek.achar(c.aliados(64.0), alvo.m_20148_()) != null, alvo == c.jogador())) return;
            purificar(c, alvo);
        }

        @Override public void tique(LinhagemCtx c) {
            long agora = c.agora();
            int jan = c.ticks("janelaCura");
            MaosCurativas.Estado m = c.estadoDe(LinhagemIds.no(2, 0), MaosCurativas.Estado.class);
            VinculoDoDragao.Estado v = c.estadoDe(LinhagemIds.no(2, 4), VinculoDoDragao.Estado.class);
            if (m == null && v == null) return;
            // This scan uses 32, tighter than the 64 in curaTocou. The per-ally recharge keeps
            // repeated tiques inside janelaCura from purifying the same ally again at once.
            for (LivingEntity a : c.aliados(32.0))
                if (tocou(m, v, PassivasNamek.uuid(a), agora, jan)) purificar(c, a);
        }
    }

    /**
     * Avisa quando um aliado em luta fica com a vida abaixo do {@code limiar}, reenviando o aviso a cada
     * {@code reenvio} enquanto ele estiver longe.
     */
    public static final class TelepatiaNamek extends PassivaBase {

        public static final int NADA = 0;
        public static final int NOVO = 1;
        public static final int REENVIAR = 2;

        TelepatiaNamek() { super(4, 2, 2); }

        public static final class Estado {
            final Map<UUID, Long> enviados = new HashMap<>();   // último aviso por aliado
            /** Aliado com vida baixa: devolve {@link #NOVO}, {@link #REENVIAR} ou {@link #NADA}. */
            public int baixo(UUID id, long agora, int reenvio) {
                Long t = enviados.get(id);
                if (t == null) { enviados.put(id, agora); return NOVO; }
                // Exactly reenvio ticks after the last alert counts as a resend.
                if (agora - t < reenvio) return NADA;
                enviados.put(id, agora);
                return REENVIAR;
            }
            /** Remove e devolve os aliados que deixaram de estar com vida baixa. */
            public Set<UUID> sairam(Set<UUID> baixosAgora) {
                // This works on a copy so the stored keys can be removed afterwards. Anyone
                // missing from baixosAgora leaves, including allies that left range or combat.
                Set<UUID> s = new HashSet<>(enviados.keySet());
                s.removeAll(baixosAgora);
                enviados.keySet().removeAll(s);
                return s;
            }
        }

        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            long agora = c.agora();
            int reenvio = c.ticks("reenvio");
            double rastreio = c.f("rastreio");
            List<LivingEntity> aliados = c.aliados(c.f("alcance"));
            Set<UUID> baixos = new HashSet<>();
            for (LivingEntity a : aliados) {
                UUID id = PassivasNamek.uuid(a);
                // Written as !(x < limiar) so that a NaN life is skipped too.
                if (id == null || !c.aliadoEmLuta(a) || !(c.vidaDe(a) < c.f("limiar"))) continue;
                baixos.add(id);
                int r = e.baixo(id, agora, reenvio);
                if (r == NADA) continue;
                boolean longe = c.distancia(a) > rastreio;
                // Near allies get a mark lasting reenvio + 20, renewed on each alert, so it
                // outlasts the gap between alerts.
                if (!longe) c.marcaSo(a, 0, 0, reenvio + 20);
                // Reenvio só para quem está longe.
                if (r != NOVO && !longe) continue;
                c.cena(0, a, r == NOVO ? 0 : 1, c.posicaoDe(a));
            }
            for (UUID id : e.sairam(baixos)) {
                LivingEntity a = PassivasNamek.achar(aliados, id);
                // An ally that left range is null here; the end scene still plays with no entity.
                if (a != null) c.marcaSo(a, 0, 0, 0);
                c.cena(2, a);
            }
        }
    }

    /**
     * Quando um aliado cai abaixo do {@code limiar}, o jogador corre mais rápido indo até ele e ganha
     * bônus de guarda contra quem o atacou.
     */
    public static final class GuardiaoDaAldeia extends PassivaBase {

        GuardiaoDaAldeia() { super(4, 2, 3); }

        public static final class Estado {
            final Map<UUID, Double> ultimaVida = new HashMap<>();
            public UUID aliado;
            public UUID atacante;
            public long ate = NUNCA;
            public long golpeAte = NUNCA;
            public Vec3 ultimaPos;
            /** Registra a vida do aliado; true quando ela acabou de cruzar o limiar para baixo. */
            public boolean vida(UUID id, double v, double limiar) {
                // Past 16 entries the whole history is dropped, so every ally needs two fresh
                // readings before it can trigger again.
                if (ultimaVida.size() > 16) ultimaVida.clear();
                Double antes = ultimaVida.put(id, v);
                // Only a downward crossing counts. With limiar 0.3, a reading of 0.35 followed by
                // 0.28 triggers, but 0.28 followed by 0.20 does not. The first reading of an ally
                // never triggers.
                return antes != null && antes >= limiar && v < limiar;
            }
            /** O movimento (mx, mz) aponta no rumo de (dx, dz). */
            public static boolean rumo(double dx, double dz, double mx, double mz) {
                // A positive dot product means moving within 90 degrees of the ally's direction.
                // Near-zero movement never counts.
                return mx * mx + mz * mz > 0.0001 && dx * mx + dz * mz > 0.0;
            }
            public boolean golpe(UUID alvo, long agora) {
                return atacante != null && atacante.equals(alvo) && agora <= golpeAte;
            }
            public long ultimaPosEm = NUNCA;
            /** Deslocamento desde a última posição, se ela for recente. */
            public Vec3 passo(Vec3 pos, long agora) {
                // The step is used only when the last position is at most 10 ticks old and time
                // moved forward. Otherwise the caller falls back to c.movimento().
                Vec3 d = pos != null && ultimaPos != null && agora > ultimaPosEm && agora - ultimaPosEm <= 10
                    ? pos.m_82546_(ultimaPos) : null;
                ultimaPos = pos;
                ultimaPosEm = agora;
                return d;
            }
        }

        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            long agora = c.agora();
            // This is called on every tique, even when idle, so the last position stays fresh.
            Vec3 passo = e.passo(c.posicao(), agora);
            List<LivingEntity> aliados = c.aliados(c.f("raio"));
            for (LivingEntity a : aliados) {
                UUID id = PassivasNamek.uuid(a);
                // The life reading comes before the per-ally recharge check in the short-circuit.
                // This keeps the stored value current while that ally is on recharge.
                if (id == null || !e.vida(id, c.vidaDe(a), c.f("limiar")) || c.emRecarga(id)) continue;
                int dur = c.ticks("duracao");
                e.aliado = id;
                e.ate = agora + dur;
                // This can be null; the guard bonus then never matches a target.
                e.atacante = PassivasNamek.uuid(c.ultimoAtacanteDe(a));
                e.golpeAte = agora + c.ticks("janelaGolpe");
                c.recarga(id, c.ticks("recargaPorAliado"));
                c.janela(dur, dur);
                c.cena(0, a);
            }
            // If several allies cross in the same tique, the last one in the list wins.
            if (e.aliado == null || agora > e.ate) return;
            LivingEntity a = PassivasNamek.achar(aliados, e.aliado);
            Vec3 eu = c.posicao();
            Vec3 ele = a == null ? null : c.posicaoDe(a);
            Vec3 mov = passo != null ? passo : c.movimento();
            if (eu == null || ele == null || mov == null) return;
            // Só acelera indo na direção do aliado.
            if (Estado.rumo(ele.f_82479_ - eu.f_82479_, ele.f_82481_ - eu.f_82481_, mov.f_82479_, mov.f_82481_))
                c.velocidadeTicks(null, 1.0 + c.f("velocidade"), 7);
        }

        @Override public double guardaCausada(LinhagemCtx c, LivingEntity alvo, boolean bloqueio, TipoGolpe tipo) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (!e.golpe(PassivasNamek.uuid(alvo), c.agora())) return 1.0;
            // Clearing the attacker limits the bonus to a single hit.
            e.atacante = null;
            c.cena(1, alvo);
            return 1.0 + c.f("bonusGuarda");
        }
    }

    /**
     * A cada {@code intervalo}, liga-se ao aliado mais ferido por {@code duracao}: parte do dano dele é
     * redirecionada ao jogador, e os golpes do jogador o curam.
     */
    public static final class VinculoDoDragao extends PassivaBase {

        /**
         * The pair 2, 4 matches the LinhagemIds.no(2, 4) lookup in PurificacaoEspiritual; keep
         * them in step.
         */
        VinculoDoDragao() { super(4, 2, 4); }

        public static final class Estado {
            public UUID aliado;
            public long ate = NUNCA;
            public long proximo = NUNCA;
            public long curouEm = NUNCA;
            /** Índice da menor vida positiva, ou -1 se não houver. */
            public static int maisFerido(double[] vidas) {
                // Zero or negative life is skipped, and ties keep the earlier index. Example:
                // {0.0, 0.6, 0.4, 0.4} gives 2.
                int m = -1;
                for (int k = 0; k < vidas.length; k++)
                    if (vidas[k] > 0.0 && (m < 0 || vidas[k] < vidas[m])) m = k;
                return m;
            }
            public boolean ativo(UUID id, long agora) {
                return aliado != null && aliado.equals(id) && agora <= ate;
            }
            public boolean curouHa(UUID id, long agora, int janela) {
                // Only the current partner can count as recently healed; once the link ends, this
                // is false.
                return aliado != null && aliado.equals(id) && agora - curouEm <= janela;
            }
        }

        @Override public void entrouLuta(LinhagemCtx c, LivingEntity oponente) {
            // The first link waits a full intervalo after entering combat.
            c.estado(Estado.class, Estado::new).proximo = c.agora() + c.ticks("intervalo");
        }

        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            long agora = c.agora();
            // An expired link is cleared before the new choice, so the same tique can link again
            // once proximo allows.
            if (e.aliado != null && agora > e.ate) {
                e.aliado = null;
                c.janela(0, 0);
                c.cena(2, null);
            }
            if (!c.emLuta() || agora < e.proximo || e.aliado != null) return;
            List<LivingEntity> aliados = c.aliados(c.f("raio"));
            double[] vidas = new double[aliados.size()];
            for (int k = 0; k < vidas.length; k++) vidas[k] = c.vidaDe(aliados.get(k));
            int m = Estado.maisFerido(vidas);
            if (m < 0) return;
            LivingEntity a = aliados.get(m);
            int dur = c.ticks("duracao");
            e.aliado = PassivasNamek.uuid(a);
            e.ate = agora + dur;
            e.proximo = agora + c.ticks("intervalo");
            c.janela(dur, dur);
            c.cena(0, a);
        }

        @Override public double redirecionarAliado(LinhagemCtx c, LivingEntity aliado, Golpe g) {
            return c.estado(Estado.class, Estado::new).ativo(PassivasNamek.uuid(aliado), c.agora()) ? c.f("fracao") : 0.0;
        }

        @Override public void aoCausar(LinhagemCtx c, Golpe g) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (!g.conta || e.aliado == null || !e.ativo(e.aliado, c.agora())) return;
            // A partner outside raio gets no heal, but the link stays.
            LivingEntity a = PassivasNamek.achar(c.aliados(c.f("raio")), e.aliado);
            if (a == null) return;
            c.curarOutro(a, c.f("cura"));
            e.curouEm = c.agora();
        }

        /**
         * proximo is left as it is; entrouLuta resets it in the next fight.
         */
        @Override public void saiuLuta(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (e.aliado == null) return;
            e.aliado = null;
            c.janela(0, 0);
            c.cena(2, null);
        }
    }

    /**
     * Ficando perto do mesmo aliado por {@code tempo}, os dois passam a receber menos guarda.
     */
    public static final class RessonanciaNamek extends PassivaBase {

        RessonanciaNamek() { super(4, 3, 0); }

        public static final class Estado {
            public UUID aliado;
            public int acumulado;
            public boolean ligado;
            /** Avança a ligação: devolve 1 ao ligar, -1 ao perder uma ligação e 0 no resto. */
            public int passo(boolean aindaPerto, UUID candidato, int dt, int tempo) {
                int r = 0;
                // Losing the partner resets everything. The result is -1 only if the link had
                // formed.
                if (aliado != null && !aindaPerto) {
                    if (ligado) r = -1;
                    aliado = null;
                    acumulado = 0;
                    ligado = false;
                }
                // A new candidate starts from zero in the same call, so a -1 can be followed by a
                // fresh count.
                if (aliado == null) {
                    if (candidato == null) return r;
                    aliado = candidato;
                    acumulado = 0;
                }
                if (ligado) return r;
                acumulado += dt;
                // Example: with tempo 60 and dt 5, the link forms on the twelfth call with the
                // same partner.
                if (acumulado < tempo) return r;
                ligado = true;
                return 1;
            }
        }

        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            List<LivingEntity> aliados = c.aliados(c.f("raio"));
            // A partner outside raio is not found, which counts as no longer near.
            LivingEntity atual = PassivasNamek.achar(aliados, e.aliado);
            LivingEntity maisPerto = null;
            for (LivingEntity a : aliados)
                if (a != null && (maisPerto == null || c.distancia(a) < c.distancia(maisPerto))) maisPerto = a;
            int r = e.passo(atual != null, PassivasNamek.uuid(maisPerto), 5, c.ticks("tempo"));
            if (r == 1) {
                // The partner is looked up again because passo may have adopted a new one.
                atual = PassivasNamek.achar(aliados, e.aliado);
                c.cargas(1, 1);
                c.cena(0, atual);
            } else if (r == -1) {
                c.cargas(0, 0);
                c.cena(2, null);
            }
            // The partner's reduction lasts 10 ticks and is renewed on every tique while linked.
            if (e.ligado && atual != null) c.guardaRecebidaDe(atual, 1.0 - c.f("reducao"), 10);
        }

        @Override public double guardaRecebida(LinhagemCtx c, LivingEntity atacante, boolean bloqueio, TipoGolpe tipo) {
            return c.estado(Estado.class, Estado::new).ligado ? 1.0 - c.f("reducao") : 1.0;
        }
    }

    /**
     * Quando um aliado quebra ou atordoa um alvo, o próximo golpe do jogador nele causa mais guarda.
     */
    public static final class MemoriaDoGuerreiro extends PassivaBase {

        MemoriaDoGuerreiro() { super(4, 3, 1); }

        public static final class Estado {
            public UUID alvo;
            public long ate = NUNCA;
            public static boolean vale(String evento) {
                return "quebra".equals(evento) || "atordoou".equals(evento);
            }
            public boolean armado(UUID quem, long agora) {
                return alvo != null && alvo.equals(quem) && agora <= ate;
            }
        }

        @Override public void aliadoAgiu(LinhagemCtx c, LivingEntity aliado, LivingEntity alvo, String evento) {
            if (c.emRecarga() || alvo == null || !Estado.vale(evento)) return;
            int jan = c.ticks("janela");
            Estado e = c.estado(Estado.class, Estado::new);
            // A new event replaces the previous target and its window.
            e.alvo = alvo.m_20148_();
            e.ate = c.agora() + jan;
            c.marcaSo(alvo, 0, 0, jan);
            c.janela(jan, jan);
            c.cena(0, alvo);
        }

        @Override public double guardaCausada(LinhagemCtx c, LivingEntity alvo, boolean bloqueio, TipoGolpe tipo) {
            Estado e = c.estado(Estado.class, Estado::new);
            // One hit consumes the mark, and the recharge starts only when the bonus is actually
            // used.
            if (!e.armado(PassivasNamek.uuid(alvo), c.agora())) return 1.0;
            e.alvo = null;
            c.marcaSo(alvo, 0, 0, 0);
            c.recargaSegundos("recarga");
            c.janela(0, 0);
            c.cena(1, alvo);
            return 1.0 + c.f("bonusGuarda");
        }
    }

    /**
     * Calmo em luta, a janela da próxima defesa perfeita ganha {@code bonusMs}.
     */
    public static final class SabedoriaDeKami extends PassivaCalma {

        SabedoriaDeKami() { super(4, 3, 2); }

        public static final class Estado extends PassivaCalma.Calma {
            public boolean armado;
            public boolean pronto(long agora, boolean emLuta, int calma) {
                // The armed flag is not part of readiness; tique compares the two to arm or
                // disarm.
                return emLuta && calmo(agora, calma);
            }
        }

        @Override protected PassivaCalma.Calma calma(LinhagemCtx c) {
            return c.estado(Estado.class, Estado::new);
        }

        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            boolean pronto = e.pronto(c.agora(), c.emLuta(), c.ticks("calma"));
            if (pronto && !e.armado) {
                e.armado = true;
                c.cargas(1, 1);
                c.cena(0, null);
            } else if (!pronto && e.armado) {
                e.armado = false;
                c.cargas(0, 0);
            }
        }

        @Override public int janelaDefesaMs(LinhagemCtx c, TipoDefesa t, LivingEntity atacante, TipoGolpe golpe) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Calm is checked again here because armado only changes on tique.
            return e.armado && e.calmo(c.agora(), c.ticks("calma")) ? c.i("bonusMs") : 0;
        }

        @Override public void defesaPerfeita(LinhagemCtx c, TipoDefesa t, LivingEntity atacante) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (!e.armado) return;
            e.armado = false;
            // Records the defense in the calm state that pronto reads, so arming again depends on
            // calm measured from now.
            e.atacou(c.agora());
            c.cargas(0, 0);
            c.cena(1, atacante);
        }
    }

    /**
     * Quando um aliado cai, ou uma vez por luta quando a vida cruza o {@code limiar}, reduz o empurrão
     * recebido e acelera a regeneração de vigor por {@code duracao}.
     */
    public static final class VontadeDeNail extends PassivaBase {

        VontadeDeNail() { super(4, 3, 3); }

        public static final class Estado {
            public long ate = NUNCA;
            public boolean ativa(long agora) { return agora <= ate; }
        }

        private void ativar(LinhagemCtx c, LivingEntity quem) {
            if (c.emRecarga()) return;
            int dur = c.ticks("duracao");
            c.estado(Estado.class, Estado::new).ate = c.agora() + dur;
            c.recargaSegundos("recarga");
            c.janela(dur, dur);
            c.cena(0, quem);
        }

        /**
         * Falling allies are limited only by the recharge, not once per fight.
         */
        @Override public void aliadoCaiu(LinhagemCtx c, LivingEntity aliado) { ativar(c, aliado); }

        @Override public void aoReceber(LinhagemCtx c, Golpe g) {
            if (!g.cruzou(c.f("limiar")) || c.usadoNaLuta("trinta")) return;
            // The once-per-fight mark is spent before ativar checks the recharge. A crossing
            // during recharge therefore uses the mark up with no effect.
            c.usarNaLuta("trinta");
            ativar(c, g.atacante);
        }

        @Override public double empurrao(LinhagemCtx c, LivingEntity atacante, double forca) {
            // Example: an empurrao of 0.4 leaves 60% of the push.
            return c.estado(Estado.class, Estado::new).ativa(c.agora()) ? 1.0 - c.f("empurrao") : 1.0;
        }

        @Override public double regen(LinhagemCtx c, Recurso r) {
            return r == Recurso.VIGOR && c.estado(Estado.class, Estado::new).ativa(c.agora())
                ? 1.0 + c.f("regenVigor") : 1.0;
        }
    }

    /**
     * Uma vez por luta, com a vida abaixo do {@code limiar}, aumenta o dano causado, reduz o dano recebido
     * e baixa um nível de reação do oponente; a duração cresce com a contagem racial.
     */
    public static final class AssimilacaoEspiritual extends PassivaBase {

        AssimilacaoEspiritual() { super(4, 3, 4); }

        public static final class Estado {
            public long ate = NUNCA;
            public boolean avisar;
            /** Duração em segundos: a base mais um extra por assimilação, limitado a {@code extraMax}. */
            public static double duracao(double base, double porAssimilacao, int assimilacoes, double extraMax) {
                // A negative count adds nothing. Example: base 8 s, 1.5 per assimilation, 3
                // assimilations and extraMax 4 give 8 + 4 = 12 s.
                return base + Math.min(extraMax, Math.max(0, assimilacoes) * porAssimilacao);
            }
            public boolean ativo(long agora) { return agora <= ate; }
        }

        @Override public void aoReceber(LinhagemCtx c, Golpe g) {
            // A negative fracaoDepois is skipped, and life must end strictly below limiar.
            if (g.fracaoDepois < 0 || g.fracaoDepois >= c.f("limiar") || c.emRecarga() || c.usadoNaLuta("espiritos")) return;
            c.usarNaLuta("espiritos");
            int n = c.contagemRacial();
            // Seconds times 20 gives ticks: 12 s becomes 240.
            int dur = (int) Math.round(Estado.duracao(c.f("duracao"), c.f("porAssimilacao"), n, c.f("extraMax")) * 20.0);
            Estado e = c.estado(Estado.class, Estado::new);
            e.ate = c.agora() + dur;
            e.avisar = true;
            c.recargaSegundos("recarga");
            c.janela(dur, dur);
            // The scene variant is the count clamped to 0..4.
            c.cena(0, g.atacante, Math.min(4, Math.max(0, n)));
        }

        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            // avisar makes the end scene play once per activation.
            if (e.avisar && !e.ativo(c.agora())) {
                e.avisar = false;
                c.cena(2, null);
            }
        }

        @Override public double danoCausado(LinhagemCtx c, Golpe g) {
            return c.estado(Estado.class, Estado::new).ativo(c.agora()) ? 1.0 + c.f("bonus") : 1.0;
        }

        @Override public double danoRecebido(LinhagemCtx c, Golpe g) {
            // The same bonus raises damage dealt and lowers damage taken, the latter only from
            // opponents.
            return g.deOponente && c.estado(Estado.class, Estado::new).ativo(c.agora()) ? 1.0 - c.f("bonus") : 1.0;
        }

        @Override public int reacao(LinhagemCtx c, LivingEntity atacante, int nivel) {
            return c.estado(Estado.class, Estado::new).ativo(c.agora()) ? PassivasNamek.umNivelAbaixo(nivel) : nivel;
        }
    }
}
