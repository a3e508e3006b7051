package com.dragonminez.champions.linhagem.racas;

import com.dragonminez.champions.linhagem.Dash;
import com.dragonminez.champions.linhagem.Golpe;
import com.dragonminez.champions.linhagem.LinhagemCtx;
import com.dragonminez.champions.linhagem.OrigemStun;
import com.dragonminez.champions.linhagem.PassivaBase;
import com.dragonminez.champions.linhagem.Recurso;
import com.dragonminez.champions.linhagem.Salvamento;
import com.dragonminez.champions.linhagem.TipoGolpe;
import com.dragonminez.champions.linhagem.TipoImpacto;
import com.dragonminez.champions.linhagem.TipoQuebra;
import com.dragonminez.champions.linhagem.corpo.LinhagemCorpoEntity;
import com.dragonminez.champions.linhagem.racas.majin.GotasMajin;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * As vinte passivas da linhagem <b>Majin</b>, em quatro grupos de cinco.
 *
 * <p>Os valores de cada passiva vêm pelo contexto; só a estrutura de cada uma fica aqui.</p>
 */
public final class PassivasMajin {

    private PassivasMajin() {
    }

    /** Índices das passivas cujo estado é lido por outras. */
    static final int SEM_OSSOS = 4;
    static final int GOTA = 5;
    static final int RECOMPOSICAO = 6;
    static final int DIVISAO = 9;
    static final int DOCE = 12;
    /** Tick "nunca", usado como valor inicial dos relógios. */
    static final long NUNCA = -4611686018427387904L;

    /** Devolve as vinte passivas da raça na ordem da ficha. */
    public static List<PassivaBase> todas() {
        // The order here sets the indices that estadoDe and recargaRestanteDe use. SEM_OSSOS,
        // GOTA, RECOMPOSICAO, DIVISAO and DOCE must stay equal to the positions of those passives
        // (4, 5, 6, 9, 12), and Recomposicao scans exactly 20 slots.
        return List.of(
                new CorpoDeBorracha(), new ReboteElastico(), new MassaAmortecedora(), new FormaFluida(),
                new SemOssos(),
                new GotaMajin(), new Recomposicao(), new GrudePegajoso(), new DivisaoInstintiva(), new DivisaoMajin(),
                new GulaDeEnergia(), new DigestaoDeEfeito(), new DoceDemais(), new RoubarForma(), new AbsorcaoSuperior(),
                new Birra(), new BrincadeiraCruel(), new MenteMaleavel(), new RisadaNoPerigo(), new CaosControlado()
        );
    }

    // ========================================================================
    //  Utilidades compartilhadas
    // ========================================================================

    /** UUID da entidade, ou {@code null} sem entidade. */
    static UUID uuid(LivingEntity e) {
        return e == null ? null : e.m_20148_();
    }

    /** Arredonda uma duração em segundos para inteiro, com piso de 1. */
    static int segundos(double s) {
        // Math.round rounds halves up, so 2.5 gives 3. Anything below 0.5, including negatives,
        // ends at the floor of 1.
        return Math.max(1, (int) Math.round(s));
    }

    /** Vale quando a lentidão deste tick veio da própria Sem Ossos ou Divisão Majin. */
    static boolean lentidaoPropria(LinhagemCtx c) {
        SemOssos.Estado s = c.estadoDe(SEM_OSSOS, SemOssos.Estado.class);
        // The equality only holds in the tick the own slowness was applied. A slow from another
        // source in a later tick is treated as a normal one.
        if (s != null && s.lentoTick == c.agora()) {
            return true;
        }
        DivisaoMajin.Estado d = c.estadoDe(DIVISAO, DivisaoMajin.Estado.class);
        return d != null && d.lentoTick == c.agora();
    }

    /** Família de ação usada pela Variedade: contra conta como combo e finalização como forte. */
    static int acao(TipoGolpe t) {
        // CONTRA and COMBO share a family, as do FINALIZACAO and FORTE, so alternating them does
        // not add variety.
        return switch (t) {
            case CONTRA -> TipoGolpe.COMBO.ordinal();
            case FINALIZACAO -> TipoGolpe.FORTE.ordinal();
            default -> t.ordinal();
        };
    }

    /**
     * Janela deslizante das frações de vida perdidas. Guarda no máximo 32 entradas.
     */
    public static final class JanelaDano {
        final ArrayDeque<double[]> perdas = new ArrayDeque<>();

        /** Registra o golpe e devolve a fração perdida dentro da janela. */
        public double somar(long agora, double fracao, int janela) {
            // The new entry goes in before eviction, so it always counts. An entry exactly janela
            // ticks old is kept: with janela 40, hits at 0, 30 and 50 sum only the last two.
            perdas.addLast(new double[]{agora, fracao});
            while (!perdas.isEmpty() && agora - (long) perdas.peekFirst()[0] > janela) {
                perdas.pollFirst();
            }
            // The cap can drop the oldest entry even inside the window, so the sum covers at most
            // the last 32 hits.
            if (perdas.size() > 32) {
                perdas.pollFirst();
            }
            double s = 0;
            for (double[] p : perdas) {
                s += p[1];
            }
            return s;
        }

        public void limpar() {
            perdas.clear();
        }
    }

    /**
     * Conta quantas <b>famílias diferentes</b> de ação acertaram o mesmo alvo dentro de uma janela.
     * Trocar o alvo reinicia a contagem.
     */
    public static final class Variedade {
        public UUID alvo;
        final Map<Integer, Long> vistos = new HashMap<>();

        /**
         * Registra uma ação contra {@code quem} e diz se bateu a meta de variedade. Ao bater, zera.
         */
        public boolean acerto(UUID quem, int tipo, long agora, int janela, int quantos) {
            // A null target returns false and leaves the current target and its types untouched.
            if (quem == null) {
                return false;
            }
            if (!quem.equals(alvo)) {
                alvo = quem;
                vistos.clear();
            }
            // A repeated type only refreshes its tick. Entries older than janela are removed
            // afterwards, so with quantos 3 and janela 60, types at 0, 30 and 70 leave two and
            // return false.
            vistos.put(tipo, agora);
            vistos.values().removeIf(v -> agora - v > janela);
            if (vistos.size() < quantos) {
                return false;
            }
            // Reaching the goal clears the types, so the next trigger needs a full new set.
            vistos.clear();
            return true;
        }

        public int tipos() {
            return vistos.size();
        }
    }

    // ========================================================================
    //  Grupo 0
    // ========================================================================

    /**
     * <b>Corpo de Borracha.</b> Reduz o empurrão e troca um recuo pesado por um leve, exceto logo
     * após um ultimate.
     */
    public static final class CorpoDeBorracha extends PassivaBase {
        CorpoDeBorracha() { super(5, 0, 0); }

        public static final class Estado {
            /** Tick do último golpe ultimate recebido. */
            public long ultimate = NUNCA;
            public boolean deUltimate(long agora) {
                // NUNCA is -2^62, so agora - NUNCA stays a huge positive long instead of
                // overflowing. A mark that was never set therefore never reads as recent. The
                // window includes the ultimate tick and the next two: a hit at tick 100 protects
                // ticks 100 to 102.
                return agora - ultimate <= 2;
            }
        }

        private static void ver(LinhagemCtx c, Golpe g) {
            if (g.ultimate) {
                c.estado(Estado.class, Estado::new).ultimate = c.agora();
            }
        }

        /**
         * Both hooks record an ultimate, while the damage factor stays 1.0.
         */
        @Override public double danoRecebido(LinhagemCtx c, Golpe g) { ver(c, g); return 1.0; }
        @Override public void aoReceber(LinhagemCtx c, Golpe g) { ver(c, g); }

        /** Escorrega do empurrão, salvo logo após um ultimate. */
        @Override public double empurrao(LinhagemCtx c, LivingEntity atacante, double forca) {
            // With deslize 0.3, the push drops to 70%. Right after an ultimate it is applied in
            // full.
            return c.estado(Estado.class, Estado::new).deUltimate(c.agora()) ? 1.0 : (1.0 - c.f("deslize"));
        }

        /** Rebaixa o recuo pesado para leve, cedendo a vez à Sem Ossos quando ela está pronta. */
        @Override public int reacao(LinhagemCtx c, LivingEntity atacante, int nivel) {
            if (nivel == 2 && !c.emRecarga()
                    && !c.estado(Estado.class, Estado::new).deUltimate(c.agora())) {
                // When Sem Ossos can act, the level is returned unchanged and no cooldown of this
                // passive is spent, so the heavy recoil is left for Sem Ossos to turn into a
                // dodge.
                if (SemOssos.pronto(c)) {
                    return nivel;
                }
                c.recargaSegundos("recarga");
                c.cena(0, atacante);
                return 1;
            }
            return nivel;
        }
    }

    /**
     * <b>Rebote Elástico.</b> Empurrões, recuos pesados, impactos e atordoamento por impacto armam
     * uma janela em que o próximo Dash vai mais longe; depois de bater na parede, sai grátis.
     */
    public static final class ReboteElastico extends PassivaBase {
        ReboteElastico() { super(5, 0, 1); }

        public static final class Estado {
            /** Fim da janela do rebote armado. */
            public long ate = NUNCA;
            /** Se a janela veio de um impacto contra parede. */
            public boolean parede;

            /** Estende a janela; devolve se ela acabou de ser aberta. */
            public boolean armar(long agora, long ate, boolean parede) {
                // A window that is already open keeps its later end. The wall flag only sticks
                // once set. A new window starts with the flag cleared.
                boolean novo = !armado(agora);
                if (novo) {
                    this.parede = false;
                }
                this.ate = Math.max(this.ate, ate);
                this.parede |= parede;
                return novo;
            }

            public boolean armado(long agora) { return agora <= ate; }

            public void gastar() { ate = NUNCA; parede = false; }
        }

        /** Arma o rebote, somando o atraso à janela. */
        private static void armar(LinhagemCtx c, boolean parede, int atraso) {
            if (c.emRecarga()) {
                return;
            }
            Estado e = c.estado(Estado.class, Estado::new);
            // The delay pushes the window past the stun. A 30-tick stun with janela 20 gives 50
            // ticks from now, so 20 remain after the stun ends.
            int jan = c.ticks("janela") + atraso;
            boolean novo = e.armar(c.agora(), c.agora() + jan, parede);
            c.janela(jan, jan);
            // The scene plays only when the window opens or when a wall hit arrives. Repeated
            // pushes inside an open window stay silent.
            if (novo || parede) {
                c.cena(0, null, e.parede ? 1 : 0);
            }
        }

        /** Qualquer empurrão arma o rebote; a força não muda. */
        @Override public double empurrao(LinhagemCtx c, LivingEntity atacante, double forca) {
            // A push of zero or less does not arm the rebound.
            if (forca > 0) {
                armar(c, false, 0);
            }
            return 1.0;
        }

        @Override public void reacaoPesada(LinhagemCtx c, LivingEntity atacante) { armar(c, false, 0); }

        /** Impacto contra parede arma a variante da parede. */
        @Override public void impactoSofrido(LinhagemCtx c, LivingEntity atacante, TipoImpacto t) {
            armar(c, t == TipoImpacto.PAREDE, 0);
        }

        /** Atordoamento por impacto arma o rebote para depois de ele acabar. */
        @Override public void atordoado(LinhagemCtx c, OrigemStun o, int ticks, LivingEntity quem) {
            if (o == OrigemStun.IMPACTO) {
                armar(c, false, ticks);
            }
        }

        @Override public void custoDash(LinhagemCtx c, Dash d) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (!e.armado(c.agora())) {
                return;
            }
            d.distancia *= 1.0 + c.f("distancia");
            if (e.parede) {
                d.gratis();
            }
            // Marks the Dash so aoDash knows this passive changed it and spends the window only
            // then.
            d.usar(no());
        }

        /** Consome o rebote e inicia a recarga. */
        @Override public void aoDash(LinhagemCtx c, Dash d) {
            if (!d.usou(no())) {
                return;
            }
            Estado e = c.estado(Estado.class, Estado::new);
            // The variant is read before gastar, because gastar clears the wall flag.
            int variante = e.parede ? 1 : 0;
            e.gastar();
            c.recargaSegundos("recarga");
            c.janela(0, 0);
            c.cena(1, null, variante);
        }
    }

    /**
     * <b>Massa Amortecedora.</b> Um golpe corpo a corpo acima do limiar é reduzido, e a parte
     * reduzida vira dívida pela duração.
     */
    public static final class MassaAmortecedora extends PassivaBase {
        MassaAmortecedora() { super(5, 0, 2); }

        public static final class Estado {
            /** Se há dívida aberta por esta passiva. */
            public boolean faixa;
        }

        /**
         * A fração adiada que corresponde à redução aplicada: o golpe já reduzido tirou
         * {@code fracaoDano}, e a parte cortada é devolvida como dívida.
         */
        public static double maleavel(double fracaoDano, double fracao) {
            // Com redução total não há o que adiar.
            return fracao >= 1.0 ? 0 : fracaoDano * fracao / (1.0 - fracao);
        }

        /** Reduz o golpe corpo a corpo do oponente acima do limiar. */
        @Override public double danoRecebido(LinhagemCtx c, Golpe g) {
            // Only opponent melee hits not caused by passives are reduced.
            if (!g.deOponente || !g.corpoACorpo() || g.dePassiva) {
                return 1.0;
            }
            // Pequeno demais: o golpe passa inteiro.
            if (g.fracaoProposta <= c.f("limiar")) {
                return 1.0;
            }
            g.usar(no()); // marca o golpe para o aoReceber
            return 1.0 - c.f("fracao");
        }

        /** Adia a parte reduzida como dívida pela duração. */
        @Override public void aoReceber(LinhagemCtx c, Golpe g) {
            // A hit that took no life opens no debt.
            if (!g.usou(no()) || g.fracaoDano <= 0) {
                return;
            }
            int dur = c.ticks("duracao");
            // The debt is the slice the reduction removed. With fracao 0.4, the hit that now takes
            // 0.06 would have taken 0.1, so the debt is 0.06 * 0.4 / 0.6 = 0.04. At fracao 1.0
            // nothing is deferred.
            c.dividaFracao(maleavel(g.fracaoDano, c.f("fracao")), dur);
            c.estado(Estado.class, Estado::new).faixa = true;
            c.janela(dur, dur);
        }

        /** Fecha a faixa quando a dívida acaba. */
        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (!e.faixa) {
                return;
            }
            // Waits until all remaining debt reaches zero, not just the part this passive added.
            if (c.dividaRestante().signum() <= 0) {
                e.faixa = false;
                c.janela(0, 0);
            }
        }
    }

    /**
     * <b>Forma Fluida.</b> Ao ser agarrado, encurta o agarrão e, ao escapar, escorrega para longe
     * de quem agarrou.
     */
    public static final class FormaFluida extends PassivaBase {
        FormaFluida() { super(5, 0, 3); }

        public static final class Estado {
            /** Se a forma está ativa no agarrão atual. */
            public boolean ativo;
        }

        /** Marca forma fluida ativa, aplica recarga e dispara a cena de agarrão. */
        @Override public void agarrado(LinhagemCtx c, LivingEntity quem) {
            // During cooldown the flag stays false, so the grab keeps its full length.
            if (c.emRecarga()) {
                return;
            }
            c.estado(Estado.class, Estado::new).ativo = true;
            c.recargaSegundos("recarga");
            c.cena(0, quem);
        }

        /** Encurta o agarrão enquanto a forma está ativa. */
        @Override public double duracaoAgarrao(LinhagemCtx c, LivingEntity quem) {
            return c.estado(Estado.class, Estado::new).ativo ? 1.0 - c.f("reducao") : 1.0;
        }

        /**
         * Só a vítima gasta a forma ativa; escorrega para trás apenas se escapou sem ser arremessada.
         */
        @Override public void agarraoAcabou(LinhagemCtx c, LivingEntity outro, boolean souQuemAgarrou,
                                            boolean arremessou, boolean escapou) {
            Estado e = c.estado(Estado.class, Estado::new);
            // The grabbing side returns without clearing the flag. Only the victim spends it.
            if (souQuemAgarrou || !e.ativo) {
                return;
            }
            e.ativo = false;
            // The flag is already cleared here, so a grab that ended without an escape or with a
            // throw just ends the form, with no slide.
            if (!escapou || arremessou) {
                return;
            }
            Vec3 aqui = c.posicao();
            // Para longe de quem agarrou; sem essa posição, para trás do olhar.
            Vec3 dele = c.posicaoDe(outro);
            Vec3 o = c.olhar();
            // Y is set to 0 so the slide stays horizontal.
            Vec3 tras = dele == null ? Vec3.f_82478_
                    : new Vec3(aqui.f_82479_ - dele.f_82479_, 0, aqui.f_82481_ - dele.f_82481_);
            if (tras.m_82556_() < 1.0e-6) {
                tras = o == null ? Vec3.f_82478_ : new Vec3(-o.f_82479_, 0, -o.f_82481_);
            }
            // With no usable direction, there is no step and no scene.
            if (tras.m_82556_() < 1.0e-6) {
                return;
            }
            c.passoPara(aqui.m_82549_(tras.m_82541_().m_82490_(c.f("escorregar"))));
            c.cena(1, outro);
        }
    }

    /**
     * <b>Sem Ossos.</b> Troca um recuo pesado por esquiva com lentidão breve, seguida de uma janela
     * de Dash grátis.
     */
    public static final class SemOssos extends PassivaBase {
        SemOssos() { super(5, 0, 4); }

        public static final class Estado {
            /** Janela do Dash grátis. */
            public long dashDe = NUNCA;
            public long dashAte = NUNCA;
            /** Tick da lentidão própria, ver {@link PassivasMajin#lentidaoPropria}. */
            public long lentoTick = NUNCA;
            /** Último tique em que a passiva rodou; indica que está equipada. */
            public long visto = NUNCA;

            /** Abre a janela a partir do tick atual. */
            public void deformar(long agora, int duracao, int janelaDash) {
                // The free Dash opens only after the slowness ends. At tick 100 with duracao 10
                // and janelaDash 20, Dash is free from 110 to 130 inclusive.
                dashDe = agora + duracao;
                dashAte = dashDe + janelaDash;
                // Setting lentoTick to this tick lets Birra and Mente Maleável skip the slowness
                // applied just below, in the same tick.
                lentoTick = agora;
            }

            public boolean dashLivre(long agora) {
                return agora >= dashDe && agora <= dashAte;
            }
        }

        /** Equipada e fora de recarga. */
        static boolean pronto(LinhagemCtx c) {
            Estado e = c.estadoDe(SEM_OSSOS, Estado.class);
            // The state alone is not enough. The tique must have run within the last 20 ticks,
            // which is what marks the passive as equipped, and its cooldown must be over.
            return e != null && c.agora() - e.visto <= 20 && c.recargaRestanteDe(SEM_OSSOS) <= 0;
        }

        /** Registra que a passiva está ativa. */
        @Override public void tique(LinhagemCtx c) {
            c.estado(Estado.class, Estado::new).visto = c.agora();
        }

        /** Troca o recuo pesado por esquiva, com lentidão e recarga. */
        @Override public int reacao(LinhagemCtx c, LivingEntity atacante, int nivel) {
            if (nivel != 2 || c.emRecarga()) {
                return nivel;
            }
            Estado e = c.estado(Estado.class, Estado::new);
            int dur = c.ticks("duracao");
            int jan = c.ticks("janelaDash");
            e.deformar(c.agora(), dur, jan);
            c.lentidaoTicks(null, c.f("velocidade"), dur);
            c.recargaSegundos("recarga");
            c.janela(dur + jan, dur + jan);
            c.cena(0, atacante);
            // -1 is what replaces the heavy recoil level 2 when the dodge fires.
            return -1;
        }

        /** Dash grátis dentro da janela. */
        @Override public void custoDash(LinhagemCtx c, Dash d) {
            if (!c.estado(Estado.class, Estado::new).dashLivre(c.agora())) {
                return;
            }
            d.gratis();
            d.usar(no());
        }

        /** Fecha a janela depois do Dash grátis. */
        @Override public void aoDash(LinhagemCtx c, Dash d) {
            if (!d.usou(no())) {
                return;
            }
            // Pushing the end back to NUNCA makes dashLivre false, so only one free Dash comes
            // from each dodge.
            c.estado(Estado.class, Estado::new).dashAte = NUNCA;
            c.janela(0, 0);
            c.cena(1, d.alvo);
        }
    }

    // ========================================================================
    //  Grupo 1
    // ========================================================================

    /**
     * <b>Gota Majin.</b> Perder vida acima do limiar dentro da janela solta gotas que curam e dão Ki.
     */
    public static final class GotaMajin extends PassivaBase {
        GotaMajin() { super(5, 1, 0); }

        public static final class Estado {
            /** Perdas recentes, somadas contra o limiar. */
            public final PassivasMajin.JanelaDano perdas = new PassivasMajin.JanelaDano();
            /** Gotas soltas. */
            public final GotasMajin.Fila fila = new GotasMajin.Fila();
        }

        /** Soma a perda do golpe à janela e checa o limiar. */
        @Override public void aoReceber(LinhagemCtx c, Golpe g) {
            if (!g.conta || g.fracaoDano <= 0) {
                return;
            }
            Estado e = c.estado(Estado.class, Estado::new);
            // The loss is added before the threshold and cooldown checks. Losses taken during
            // cooldown still count, and a single hit right after cooldown can trigger if the
            // window already holds enough.
            double soma = e.perdas.somar(c.agora(), g.fracaoDano, c.ticks("janela"));
            if (soma < c.f("perda") || c.emRecarga()) {
                return;
            }
            // Zera a janela: sem isso o mesmo trecho de dano conta de novo no golpe seguinte.
            e.perdas.limpar();
            c.recargaSegundos("recarga");
            int dur = c.ticks("duracao");
            GotasMajin.soltar(c, e.fila, c.f("cura"), c.f("ki"), dur, c.f("ima"), c.f("lancar"), c.ticks("atraso"));
            c.janela(dur, dur);
            c.cena(0, g.atacante);
        }

        @Override public void tique(LinhagemCtx c) {
            GotaMajin.Estado g = c.estado(Estado.class, Estado::new);
            // Expired drops are pruned every tick, even with no new hit.
            g.fila.podar(c.agora());
        }
    }

    /**
     * <b>Recomposição.</b> Pegar uma gota reduz a recarga da passiva que termina primeiro, fora a
     * Divisão Majin e a própria Recomposição.
     */
    public static final class Recomposicao extends PassivaBase {
        Recomposicao() { super(5, 1, 1); }

        public static final class Estado {
            /** Contagem de gotas pegas já tratada. */
            public long vistoGota;
            public long vistoDoce;
        }

        /** A Divisão Majin e a própria Recomposição ficam de fora. */
        public static boolean conta(int no) {
            return no != DIVISAO && no != RECOMPOSICAO;
        }

        /** A recarga que termina primeiro; -1 se nenhuma está correndo. */
        public static int menor(long[] restos) {
            int m = -1;
            for (int i = 0; i < restos.length; i++) {
                // The comparison is strict, so on a tie the lower index wins. For {0, 50, 30, 30},
                // the result is 2.
                if (restos[i] > 0 && (m < 0 || restos[i] < restos[m])) {
                    m = i;
                }
            }
            return m;
        }

        /** Ao pegar gota nova, reduz a recarga mais curta. */
        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            boolean pegou = false;
            GotaMajin.Estado g = c.estadoDe(GOTA, GotaMajin.Estado.class);
            if (g != null && g.fila.pegas > e.vistoGota) {
                e.vistoGota = g.fila.pegas;
                pegou = true;
            }
            DoceDemais.Estado d = c.estadoDe(DOCE, DoceDemais.Estado.class);
            if (d != null && d.fila.pegas > e.vistoDoce) {
                e.vistoDoce = d.fila.pegas;
                pegou = true;
            }
            // The seen counters are updated before the cooldown check. Drops picked up during
            // cooldown are used up and never cause a reduction later. Several pickups in one tick
            // give one reduction.
            if (!pegou || c.emRecarga()) {
                return;
            }
            long[] restos = new long[20];
            for (int no = 0; no < restos.length; no++) {
                // Excluded passives are set to 0, and menor skips anything not above zero. They
                // can never be picked.
                restos[no] = conta(no) ? c.recargaRestanteDe(no) : 0;
            }
            int alvo = menor(restos);
            if (alvo < 0) {
                return;
            }
            c.reduzirRecargaPassiva(alvo, c.f("reducao"));
            c.recargaSegundos("recarga");
            c.cena(0, null, alvo);
        }
    }

    /**
     * <b>Grude Pegajoso.</b> Gotas que estouram em alguém o deixam lento e marcado; cada estouro
     * dá Ki.
     */
    public static final class GrudePegajoso extends PassivaBase {
        GrudePegajoso() { super(5, 1, 2); }

        public static final class Estado {
            /** Última sequência de estouro já tratada. */
            public long vistoGota;
            public long vistoDoce;
        }

        /** Converte estouros novos em lentidão, marca e Ki. */
        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            GotaMajin.Estado g = c.estadoDe(GOTA, GotaMajin.Estado.class);
            if (g != null) {
                e.vistoGota = grudar(c, g.fila, e.vistoGota);
            }
            DoceDemais.Estado d = c.estadoDe(DOCE, DoceDemais.Estado.class);
            if (d != null) {
                e.vistoDoce = grudar(c, d.fila, e.vistoDoce);
            }
        }
        private static long grudar(LinhagemCtx c, GotasMajin.Fila fila, long visto) {
            long ultimo = visto;
            for (GotasMajin.Estouro s : fila.estouros) {
                if (s.seq() <= visto) {
                    continue;
                }
                // The last seen sequence advances even for bursts skipped as too old, so they are
                // not looked at again on later ticks.
                ultimo = Math.max(ultimo, s.seq());
                // Estouro com mais de 40 ticks não gruda mais.
                if (c.agora() - s.tick() > 40) {
                    continue;
                }
                LivingEntity quem = s.quem();
                if (quem != null && quem.m_6084_()) {
                    c.lentidaoTicks(quem, 1.0 - c.f("lentidao"), c.ticks("duracao"));
                    c.marca(quem, 0, 0, c.ticks("duracao"));
                }
                // Ki and the scene come from every fresh burst, even when no entity gets the slow
                // and the mark.
                c.kiMais(c.f("ki"));
                c.cena(0, quem);
            }
            return ultimo;
        }
    }

    /**
     * <b>Divisão Instintiva.</b> Golpe acima do limiar solta um pedaço que persegue o atacante; ao
     * tocá-lo, causa dano de guarda e lentidão, e depois volta ao dono para curar.
     */
    public static final class DivisaoInstintiva extends PassivaBase {
        DivisaoInstintiva() { super(5, 1, 3); }

        /** Solta um pedaço quando o golpe supera o limiar; o pedaço segue o atacante. */
        @Override public void aoReceber(LinhagemCtx c, Golpe g) {
            // The loss must be strictly above the limit, and the hit must name an attacker, since
            // the piece follows and bites only that id.
            if (!g.conta || g.fracaoDano <= c.f("limiar") || g.atacanteId == null || c.emRecarga()) {
                return;
            }
            // Cooldown and the first scene come before the piece is created, so they happen even
            // when no piece appears.
            c.recargaSegundos("recarga");
            c.cena(0, g.atacante);
            LinhagemCorpoEntity pedaco = c.corpo("pedaco");
            if (pedaco == null || g.atacante == null) {
                return;
            }
            // The values are read now because the callbacks run on later ticks and must use the
            // values from the launch.
            UUID alvo = g.atacanteId;
            double guarda = c.f("danoGuarda");
            double lento = 1.0 - c.f("lentidao");
            double cura = c.f("cura");
            double ima = c.f("ima");
            int lentoTicks = c.ticks("duracaoLentidao");
            int recolher = c.ticks("recolher");
            // Só o primeiro toque no atacante conta.
            boolean[] mordeu = {false};
            // The piece lives for the leap time. After the bite, its life is set to its current
            // age plus recolher.
            pedaco.escala(0.35f).gravidade(false).vidaUtil(c.ticks("salto"))
                    .seguir(g.atacante, c.f("velocidadeSalto"))
                    .aoTique(corpo -> {
                        // After the bite, this hook no longer stops the piece.
                        if (mordeu[0] || g.atacante.m_6084_()) {
                            return;
                        }
                        // O atacante morreu antes do toque: o pedaço para e cai.
                        corpo.parado().gravidade(true);
                    })
                    .toque(0.9, (corpo, quem) -> {
                        if (mordeu[0]) {
                            // Depois de morder, só o dono recolhe o pedaço.
                            if (!quem.m_20148_().equals(corpo.dono())) {
                                return false;
                            }
                            c.curar(cura);
                            c.cena(1, null, 1);
                            return true;
                        }
                        if (!alvo.equals(quem.m_20148_())) {
                            return false;
                        }
                        mordeu[0] = true;
                        c.danoGuarda(quem, guarda);
                        c.lentidaoTicks(quem, lento, lentoTicks);
                        // Cai parado e é atraído de volta ao dono até o prazo de recolher.
                        corpo.parado().gravidade(true).ima(corpo.donoNoMundo(), ima, 0.35)
                                .vidaUtil(corpo.f_19797_ + recolher);
                        c.cena(1, quem);
                        return false;
                    })
                    .soltar();
        }
    }

    /**
     * <b>Divisão Majin.</b> Uma vez por luta, o golpe fatal divide o corpo em massas. Se todas
     * morrerem, o dono morre; se alguma durar até o fim, ele volta com vida pela base mais as
     * massas vivas.
     */
    public static final class DivisaoMajin extends PassivaBase {
        DivisaoMajin() { super(5, 1, 4); }

        public static final class Estado {
            /** Se a divisão está em curso. */
            public boolean ativa;
            /** Se a divisão já terminou, por morte ou por recomposição. */
            public boolean resolvida;
            public int vivas;
            public int total;
            /** Quando a divisão se desfaz sozinha. */
            public long ate = NUNCA;
            /** Tick da lentidão própria, ver {@link PassivasMajin#lentidaoPropria}. */
            public long lentoTick = NUNCA;

            /** Marca o início de uma nova divisão. */
            public void dividir(int massas, long agora, int duracao) {
                ativa = true;
                resolvida = false;
                vivas = massas;
                total  = massas;
                ate = agora + duracao;
                lentoTick = agora;
            }

            /** Gasta uma massa viva; verdadeiro quando foi a última. */
            public boolean massaMorreu() {
                // Deaths after the division is resolved are ignored. The count never goes below
                // zero.
                if (!ativa || resolvida) return false;

                vivas = Math.max(0, vivas - 1);
                if (vivas > 0) return false;

                resolvida = true;
                ativa = false;
                return true;
            }

            /** Encerra a divisão e devolve a vida de volta; -1 se não havia divisão aberta. */
            public double refazer(double base, double porMassa) {
                // Every mass runs the same aoExpirar. Only the first call finds the division open
                // and returns the life value. Later calls get -1, so the owner comes back once and
                // no extra masses are spent.
                if (!ativa || resolvida) {
                    return -1;
                }
                resolvida = true;
                ativa = false;
                // Worked example: base 0.2, porMassa 0.1 and three masses alive give 0.5.
                return base + porMassa * vivas;
            }
        }

        /** Evita a morte uma vez por luta, fora de recarga. */
        @Override public Salvamento salvamento(LinhagemCtx c, Golpe g) {
            // The use is marked inside dividir, so until then the revive can still be offered.
            if (c.emRecarga() || c.usadoNaLuta("divisao")) {
                return null;
            }
            return Salvamento.revive(0.0, s -> dividir(s, g));
        }

        /** Esconde o corpo e espalha as massas em volta do ponto da morte. */
        private static void dividir(LinhagemCtx s, Golpe g) {
            Estado e = s.estado(Estado.class, Estado::new);
            int dur = s.ticks("duracao");
            // At least one mass is created, which also keeps the angle division below from
            // dividing by zero.
            int n = Math.max(1, s.i("massas"));
            e.dividir(n, s.agora(), dur);
            s.usarNaLuta("divisao");
            s.recargaSegundos("recarga");
            // A dívida pendente não sobrevive à divisão.
            s.cancelarDivida();
            s.invulneravel(dur);
            s.esconderCorpo(dur);
            s.semAtacar(dur);
            s.lentidaoTicks(null, 1.0 - s.f("lentidao"), dur);
            s.cargas(n, n);
            s.janela(dur, dur);
            s.cena(3, g.atacante);
            ServerPlayer p = s.jogador();
            // As massas saem em círculo a partir de um ângulo sorteado e rolam de volta ao ponto.
            Vec3 ponto = s.posicao();
            BigDecimal vida = s.vidaMax().multiply(BigDecimal.valueOf(s.f("vidaMassa")));
            double r = s.f("espalhar");
            double base = s.f("vidaBase");
            double porMassa = s.f("vidaPorMassa");
            double giro = p == null ? 0 : p.m_217043_().m_188500_()
                    * Math.PI * 2;
            for (int k = 0; k < n; k++) {
                LinhagemCorpoEntity m = s.corpo("massa");
                if (m == null) {
                    continue;
                }
                // The masses are spread evenly: with n 4 they sit 90 degrees apart, starting from
                // the random angle, or from 0 without a player.
                double a = giro + k * Math.PI * 2 / n;
                m.m_6034_(ponto.f_82479_ + Math.cos(a) * r, ponto.f_82480_ + 0.3,
                        ponto.f_82481_ + Math.sin(a) * r);
                m.escala(0.7f).vida(vida).vidaUtil(dur)
                        .rolarAte(ponto, r / Math.max(1, dur))
                        .aoMorrer((corpo, q) -> {
                            if (e.massaMorreu()) {
                                // Última massa: limpa o HUD e mata o dono.
                                s.cargas(0, 0);
                                s.janela(0, 0);
                                s.esconderCorpo(0);
                                s.cena(2, q);
                                s.morrer();
                            } else {
                                s.cargas(e.vivas, e.total);
                            }
                        })
                        .aoExpirar(corpo -> {
                            // The live count is read for the scene before the division is closed.
                            int vivas = e.vivas;
                            double volta = e.refazer(base, porMassa);
                            if (volta < 0) {
                                return;
                            }
                            s.esconderCorpo(0);
                            s.passoPara(ponto);
                            // Heals only the gap up to the returned value and never lowers life.
                            // With volta 0.5 and current life 0.05, it heals 0.45.
                            s.curar(Math.max(0, volta - s.vida()));
                            s.cargas(0, 0);
                            s.janela(0, 0);
                            s.cena(1, null, vivas);
                        })
                        .soltar();
            }
        }
    }

    // ========================================================================
    //  Grupo 2
    // ========================================================================

    /**
     * <b>Gula de Energia.</b> Derrotar alguém cura e dá Ki, multiplicados contra chefes.
     */
    public static final class GulaDeEnergia extends PassivaBase {
        GulaDeEnergia() { super(5, 2, 0); }

        @Override public void derrota(LinhagemCtx c, LivingEntity vitima) {
            if (c.emRecarga()) {
                return;
            }
            boolean chefe = c.ehChefe(vitima);
            // With multChefe 2, a boss doubles both the heal and the Ki.
            double m = chefe ? c.f("multChefe") : 1.0;
            c.curar(c.f("cura") * m);
            c.kiMais(c.f("ki") * m);
            c.recargaSegundos("recarga");
            c.cena(0, vitima, chefe ? 1 : 0);
        }
    }

    /**
     * <b>Digestão de Efeito.</b> Derrotar um alvo com efeitos negativos dá, por um tempo, o oposto
     * de cada um: velocidade, resistência ou guarda.
     */
    public static final class DigestaoDeEfeito extends PassivaBase {
        /** Bits dos efeitos opostos. */
        public static final int VELOCIDADE = 1;
        public static final int RESISTENCIA = 2;
        public static final int GUARDA = 4;

        DigestaoDeEfeito() { super(5, 2, 1); }

        public static final class Estado {
            /** Bits dos efeitos ativos. */
            public int ativos;
            public long ate = NUNCA;

            /**
             * Efeito oposto a um efeito negativo: lentidão dá velocidade, atordoamento dá guarda e o
             * resto dá resistência. Recargas, fusões, passivas, revive, transformação, voo e carga
             * de Ki não contam.
             */
            public static int oposto(String id) {
                if (id == null) {
                    return 0;
                }
                String s = id.toLowerCase(Locale.ROOT);
                // Exclusions are checked first, so an excluded id that also contains slow or stun
                // gives nothing. The id is lowercased with Locale.ROOT, so matching does not
                // depend on the server locale.
                if (s.endsWith("_cd") || s.contains("fus") || s.contains("passive")
                        || s.contains("revive") || s.contains("transform")
                        || s.endsWith(":fly") || s.contains("kicharge")) {
                    return 0;
                }
                // slow is checked before stagger and stun, so an id with both gives speed. Any
                // other id that is not excluded gives resistance.
                if (s.contains("slow")) {
                    return VELOCIDADE;
                }
                if (s.contains("stagger") || s.contains("stun")) {
                    return GUARDA;
                }
                return RESISTENCIA;
            }

            /** Todos os opostos que o alvo tinha. */
            public static int opostos(List<String> efeitos) {
                int t = 0;
                if (efeitos != null) {
                    for (String id : efeitos) {
                        t |= oposto(id);
                    }
                }
                return t;
            }

            public boolean ativo(int t, long agora) {
                // Any overlapping bit counts. The effect ends after the tick at ate.
                return (ativos & t) != 0 && agora <= ate;
            }
        }

        /** Só a velocidade é aplicada na hora; resistência e guarda são lidas nos ganchos. */
        @Override public void derrota(LinhagemCtx c, LivingEntity vitima) {
            if (c.emRecarga()) {
                return;
            }
            int t = Estado.opostos(c.efeitosNegativos(vitima));
            if (t == 0) {
                return;
            }
            Estado e = c.estado(Estado.class, Estado::new);
            int dur = c.ticks("duracao");
            // The new bits replace the old ones instead of adding to them. Slowness plus stun
            // gives 5 (speed and guard) for the new duration.
            e.ativos = t;
            e.ate = c.agora() + dur;
            if ((t & VELOCIDADE) != 0) {
                c.velocidadeTicks(null, 1.0 + c.f("velocidade"), dur);
            }
            c.recargaSegundos("recarga");
            c.janela(dur, dur);
            c.cena(0, vitima, t);
        }

        @Override public double danoRecebido(LinhagemCtx c, Golpe g) {
            return g.deOponente && c.estado(Estado.class, Estado::new).ativo(RESISTENCIA, c.agora())
                    ? 1.0 - c.f("resistencia") : 1.0;
        }

        @Override public double guardaCausada(LinhagemCtx c, LivingEntity alvo, boolean bloqueio, TipoGolpe tipo) {
            return c.estado(Estado.class, Estado::new).ativo(GUARDA, c.agora())
                    ? 1.0 + c.f("guarda") : 1.0;
        }
    }

    /**
     * <b>Doce Demais.</b> Ações variadas contra o mesmo alvo reduzem a cura dele; a primeira cura
     * reduzida encerra o efeito e solta a parte negada como gota.
     */
    public static final class DoceDemais extends PassivaBase {
        DoceDemais() { super(5, 2, 2); }

        public static final class Estado {
            /** Tipos diferentes de ataque sobre o mesmo alvo recente. */
            public final Variedade acoes = new Variedade();
            /** Gotas da cura negada. */
            public final GotasMajin.Fila fila = new GotasMajin.Fila();
            /** Alvo com cura reduzida. */
            public UUID acucarado;
            public long ate = NUNCA;

            /** Se {@code quem} ainda está com a cura reduzida. */
            public boolean acucarado(UUID quem, long agora) {
                return acucarado != null && acucarado.equals(quem) && agora <= ate;
            }

            /** Fração da vida máxima que a vítima não recebeu, limitada a {@code max}. */
            public static double negado(double fracao, double reducao, double max) {
                if (fracao > 0 && reducao > 0) {
                    // fracao is what the target actually received after the cut, so the full heal
                    // was fracao / (1 - reducao). With fracao 0.06 and reducao 0.4, the denied
                    // part is 0.04, capped at max. At reducao 1.0 nothing was received to scale
                    // from, so the cap is used.
                    return reducao >= 1.0 ? max : Math.min(max, fracao * reducao / (1.0 - reducao));
                }
                return 0;
            }
        }

        /** Ao bater a meta de variedade contra o alvo, reduz a cura dele. */
        @Override public void aoCausar(LinhagemCtx c, Golpe g) {
            // Cooldown here is per target. A target still in its own cooldown is skipped while the
            // others keep counting.
            if (!g.conta || !g.tipo.acao() || g.alvoId == null || c.emRecarga(g.alvoId)) {
                return;
            }
            Estado e = c.estado(Estado.class, Estado::new);
            int quantas = c.i("acoes");
            if (!e.acoes.acerto(g.alvoId, acao(g.tipo), c.agora(),
                    c.ticks("janela"), quantas)) {
                c.cargas(e.acoes.tipos(), quantas);
                return;
            }
            int dur = c.ticks("duracao");
            e.acucarado = g.alvoId;
            e.ate = c.agora() + dur;
            c.curaDoAlvo(g.alvo, 1.0 - c.f("reducaoCura"), dur);
            c.marca(g.alvo, 0, 0, dur);
            c.recarga(g.alvoId, c.ticks("recargaPorAlvo"));
            c.cargas(0, 0);
            c.janela(dur, dur);
            c.cena(0, g.alvo);
        }

        /** A primeira cura do alvo açucarado encerra o efeito e vira gota. */
        @Override public void alvoCurou(LinhagemCtx c, LivingEntity alvo, double fracao) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (!e.acucarado(uuid(alvo), c.agora())) {
                return;
            }
            // The target is cleared first, so only the first heal inside the effect turns into a
            // drop.
            e.acucarado = null;
            // Devolve a cura normal e tira a marca.
            c.curaDoAlvo(alvo, 1.0, 1);
            c.marca(alvo, 0, 0, 0);
            double negado = Estado.negado(fracao, c.f("reducaoCura"), c.f("gotaMax"));
            GotasMajin.soltar(c, e.fila, negado, 0, c.ticks("gotaDuracao"), c.f("ima"), c.f("lancar"), c.ticks("atraso"));
            c.janela(0, 0);
            c.cena(1, alvo);
        }

        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            e.fila.podar(c.agora());
            // When the effect expires without any heal, no drop is released, only the closing
            // scene.
            if (e.acucarado != null && c.agora() > e.ate) {
                e.acucarado = null;
                c.cena(2, null);
            }
        }
    }

    /**
     * <b>Roubar Forma.</b> Derrotar um chefe de arquétipo conhecido copia o bônus dele por um tempo.
     */
    public static final class RoubarForma extends PassivaBase {
        RoubarForma() { super(5, 2, 3); }

        /** Arquétipos aceitos; o índice vai para a cena. */
        static final String[] ARQUETIPOS = {"VELOZ", "TANQUE", "ATIRADOR", "MISTICO"};

        public static final class Estado {
            public String arquetipo = "";
            public long ate = NUNCA;

            /** Só chefes de arquétipo conhecido. */
            public static boolean pode(String arquetipo, boolean chefe) {
                // A null or unknown archetype gives -1 from indice and is rejected.
                return chefe && indice(arquetipo) >= 0;
            }

            public static int indice(String a) {
                for (int i = 0; i < ARQUETIPOS.length; i++) {
                    if (ARQUETIPOS[i].equals(a)) {
                        return i;
                    }
                }
                return -1;
            }

            public boolean ativo(String a, long agora) {
                return agora <= ate && a.equals(arquetipo);
            }
        }

        @Override public void derrota(LinhagemCtx c, LivingEntity vitima) {
            String a = c.arquetipo(vitima);
            if (!Estado.pode(a, c.ehChefe(vitima))) {
                return;
            }

            roubar(c, a, vitima);
        }

        /** Guarda o arquétipo pela duração; TANQUE dá também escudo de vida. */
        static void roubar(LinhagemCtx c, String a, LivingEntity vitima) {
            Estado e = c.estado(Estado.class, Estado::new);
            int dur = c.ticks("duracao");
            e.arquetipo = a;
            e.ate = c.agora() + dur;
            if ("TANQUE".equals(a)) {
                // The shield uses duracao as seconds, while the stolen-form window uses the same
                // key in ticks.
                c.escudoVida(c.f("escudo"), segundos(c.f("duracao")));
            }
            c.janela(dur, dur);
            c.cena(0, vitima, Estado.indice(a));
        }

        /** VELOZ barateia o Dash. */
        @Override public void custoDash(LinhagemCtx c, Dash d) {
            if (!c.estado(Estado.class, Estado::new).ativo("VELOZ", c.agora())) {
                return;
            }
            double f = 1.0 - c.f("dash");
            // Worked example: ki 15 with dash 0.5 gives 7.5, which rounds to 8.
            d.ki = (int) Math.round(d.ki * f);
            d.vigor = (int) Math.round(d.vigor * f);
        }

        /** ATIRADOR acelera os projéteis disparados. */
        @Override public void projetilDisparado(LinhagemCtx c, Entity projetil) {
            if (!c.estado(Estado.class, Estado::new).ativo("ATIRADOR", c.agora())) {
                return;
            }
            c.acelerar(projetil, 1.0 + c.f("projetil"));
        }

        @Override public double regen(LinhagemCtx c, Recurso r) {
            Estado e = c.estado(Estado.class, Estado::new);
            return r == Recurso.KI && e.ativo("MISTICO", c.agora())
                    ? 1.0 + c.f("regenKi") : 1.0;
        }
    }

    /**
     * <b>Absorção Superior.</b> Derrotar chefes ou dar o golpe final rende fragmentos temporários;
     * cada um aumenta o dano causado e reduz a guarda recebida.
     */
    public static final class AbsorcaoSuperior extends PassivaBase {
        AbsorcaoSuperior() { super(5, 2, 4); }

        public static final class Estado {
            /** Fim de cada fragmento ainda ativo. */
            final ArrayDeque<Long> fins = new ArrayDeque<>();
            public UUID ultimaVitima;
            public long ultimoGanho = NUNCA;

            /** Devolve a contagem atual removendo os fragmentos que já acabaram. */
            public int ativos(long agora) {
                // The comparison is strict, so a fragment still counts on its end tick.
                fins.removeIf(f -> f < agora);
                return fins.size();
            }

            /**
             * Soma um fragmento, ignorando a mesma vítima por 40 ticks; no limite, descarta o mais
             * antigo.
             */
            public boolean ganhar(UUID vitima, long agora, int duracao, int max) {
                // The same victim within 40 ticks gives nothing. A defeat and a final blow
                // reported for one kill inside that span yield one fragment. A null victim is
                // never treated as a repeat.
                if (vitima != null && vitima.equals(ultimaVitima)
                        && agora - ultimoGanho <= 40) {
                    return false;
                }
                // Descarta os expirados antes de cortar pelo máximo.
                ativos(agora);
                // Expired entries are dropped first, so the cut only removes live fragments. A max
                // of 0 or less still keeps room for one.
                while (fins.size() >= Math.max(1, max)) {
                    fins.pollFirst();
                }
                fins.addLast(agora + duracao);
                ultimaVitima = vitima;
                ultimoGanho = agora;
                return true;
            }
        }

        /** Dá um fragmento e atualiza o HUD. */
        private static void ganhar(LinhagemCtx c, LivingEntity vitima, UUID id) {
            Estado e = c.estado(Estado.class, Estado::new);
            int max = c.i("maxFragmentos");
            int dur = c.ticks("duracao");
            if (!e.ganhar(id, c.agora(), dur, max)) {
                return;
            }
            c.cargas(e.ativos(c.agora()), max);
            c.janela(dur, dur);
            c.cena(0, vitima, c.corDaAura(vitima));
        }

        @Override public void derrota(LinhagemCtx c, LivingEntity vitima) {
            if (c.ehChefe(vitima)) {
                ganhar(c, vitima, uuid(vitima));
            }
        }
        @Override public void finalizacao(LinhagemCtx c, LivingEntity alvo, boolean golpeFinal) {
            if (golpeFinal) {
                ganhar(c, alvo, uuid(alvo));
            }
        }
        @Override public double danoCausado(LinhagemCtx c, Golpe g) {
            // Each live fragment adds linearly. Three fragments at 0.05 give 1.15.
            return 1.0 + c.f("danoPorFragmento")
                    * c.estado(Estado.class, Estado::new).ativos(c.agora());
        }
        @Override public double guardaRecebida(LinhagemCtx c, LivingEntity atacante, boolean bloqueio, TipoGolpe tipo) {
            return 1.0 - c.f("guardaPorFragmento")
                    * c.estado(Estado.class, Estado::new).ativos(c.agora());
        }

        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (e.fins.isEmpty()) {
                return;
            }
            int n = e.ativos(c.agora());
            // When the last fragment ends, the HUD is cleared and the scene plays. The queue is
            // then empty, so later ticks return early and the scene does not repeat.
            c.cargas(n, n == 0 ? 0 : c.i("maxFragmentos"));
            if (n == 0) {
                c.cena(2, null);
            }
        }
    }

    // ========================================================================
    //  Grupo 3
    // ========================================================================

    /**
     * <b>Birra.</b> Controles sofridos em sequência enchem a birra; quando o controle que a encheu
     * acaba, ela atordoa e deixa lentos os inimigos em volta.
     */
    public static final class Birra extends PassivaBase {
        Birra() { super(5, 3, 0); }

        public static final class Estado {
            /** Ticks dos controles recentes, de onde sai a carga. */
            final ArrayDeque<Long> controles = new ArrayDeque<>();
            /** A birra cheia, enquanto não estoura. */
            public boolean cheia;
            /** Tick em que a birra estoura. */
            public long fim = NUNCA;
            /** Duração da última lentidão de velocidade, lida pelo fatorLentidao. */
            public int duracaoPendente;

            /**
             * Registra um controle e enche a birra quando a contagem na janela chega ao limite.
             * Uma birra cheia não recebe o seguinte.
             */
            public boolean controle(long agora, long fim, int janela, int quantos) {
                // While full, new controls are not even recorded, so nothing queues up for the
                // next tantrum.
                if (cheia) {
                    return false;
                }
                controles.addLast(agora);
                while (!controles.isEmpty() && agora - controles.peekFirst() > janela) {
                    controles.pollFirst();
                }
                if (controles.size() < quantos) {
                    return false;
                }
                controles.clear();
                this.cheia = true;
                // The burst waits until the control that filled it ends, at least one tick after
                // it.
                this.fim  = fim;
                return true;
            }

            /** Controles recebidos e ainda dentro da janela. */
            public int contagem() {
                return controles.size();
            }

            /** Verdadeiro no tique em que a birra estoura. */
            public boolean estourar(long agora) {
                if (!cheia || agora < fim) return false;
                cheia = false;
                return true;
            }
        }

        /** Conta um controle sofrido, salvo em recarga ou por lentidão própria. */
        private static void contar(LinhagemCtx c, int ticks) {
            if (c.emRecarga() || lentidaoPropria(c) || !c.ganharCarga()) {
                return;
            }
            Estado e = c.estado(Estado.class, Estado::new);
            int q = c.i("quantos");
            if (e.controle(c.agora(), c.agora() + Math.max(1, ticks), c.ticks("janela"), q)) {
                c.cargas(q, q);
            } else if (!e.cheia) {
                c.cargas(e.contagem(), q);
            }
        }

        @Override
        public void atordoado(LinhagemCtx c, OrigemStun o, int ticks, LivingEntity quem) {
            contar(c, ticks);
        }
        @Override
        public int lentidao(LinhagemCtx c, String origem, int ticks) {
            // Lentidão de velocidade só conta se for forte; ver fatorLentidao.
            if ("velocidade".equals(origem)) {
                c.estado(Estado.class, Estado::new).duracaoPendente = ticks;
            } else {
                contar(c, ticks);
            }
            return ticks;
        }
        @Override
        public double fatorLentidao(LinhagemCtx c, String origem, double fator) {
            // A duração chega antes, pelo gancho lentidao.
            if ("velocidade".equals(origem)
                    && fator <= 1.0 - c.f("lentidaoForte")) {
                contar(c, c.estado(Estado.class, Estado::new).duracaoPendente);
            }
            return fator;
        }

        /** Aplica stagger e lentidão em área quando a birra estoura. */
        @Override
        public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (!e.estourar(c.agora())) return;
            for (LivingEntity x : c.inimigos(c.f("raio"))) {
                c.stagger(x, c.ticks("stagger"));
                c.lentidaoTicks(x, 1.0 - c.f("lentidao"), c.ticks("duracao"));
            }
            c.recargaSegundos("recarga");
            c.cargas(0, 0);
            c.cena(0, null);
        }

        @Override public void saiuLuta(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Only the partial count is cleared. A full tantrum still bursts after the fight and
            // keeps its HUD.
            e.controles.clear();
            if (!e.cheia) {
                c.cargas(0, 0);
            }
        }
    }

    /**
     * <b>Brincadeira Cruel.</b> Acertar o mesmo alvo com categorias variadas de ação aplica um
     * castigo sorteado: regen de guarda, lentidão ou cura reduzidas.
     */
    public static final class BrincadeiraCruel extends PassivaBase {
        /** Categorias de ação. */
        public static final int COMBO = 0;
        public static final int FORTE = 1;
        public static final int KI = 2;
        public static final int AGARRAO = 3;
        public static final int CONTROLE = 4;

        /** Castigos sorteados. */
        public static final int REGEN_GUARDA = 0;
        public static final int LENTIDAO = 1;
        public static final int CURA = 2;

        BrincadeiraCruel() { super(5, 3, 1); }

        /** Categoria do tipo de golpe. */
        public static int categoria(TipoGolpe t) {
            return switch (t) {
                // CONTRA is not listed here, so it counts as COMBO.
                case STRIKE, FORTE, FINALIZACAO -> FORTE;
                case KI -> KI;
                case AGARRAO -> AGARRAO;
                default -> COMBO;
            };
        }

        public static final class Estado {
            /** As categorias contadas contra o último alvo. */
            public final Variedade categorias = new Variedade();
        }

        private static void registrar(LinhagemCtx c, LivingEntity alvo, UUID id, int categoria) {
            if (id == null || c.emRecarga()) {
                return;
            }
            Estado e = c.estado(Estado.class, Estado::new);
            int q = c.i("categorias");
            if (!e.categorias.acerto(id, categoria, c.agora(), c.ticks("janela"), q)) {
                c.cargas(e.categorias.tipos(), q);
                return;
            }
            // nextInt(3) picks 0, 1 or 2, one of the three punishments with equal chance.
            castigar(c, alvo, ThreadLocalRandom.current().nextInt(3));
        }

        /** Aplica o castigo escolhido e marca o alvo. */
        static void castigar(LinhagemCtx c, LivingEntity alvo, int castigo) {
            int dur = c.ticks("duracao");
            switch (castigo) {
                case REGEN_GUARDA -> c.regenGuarda(alvo, 1.0 - c.f("regenGuarda"), dur);
                case LENTIDAO -> c.lentidaoTicks(alvo, 1.0 - c.f("lentidao"), dur);
                default -> c.curaDoAlvo(alvo, 1.0 - c.f("cura"), dur);
            }
            c.marca(alvo, 0, 0, dur);
            c.recargaSegundos("recarga");
            c.cargas(0, 0);
            c.cena(0, alvo, castigo);
        }

        /** Conta a categoria do golpe causado. */
        @Override public void aoCausar(LinhagemCtx c, Golpe g) {
            if (g.conta && g.tipo.acao()) {
                registrar(c, g.alvo, g.alvoId, categoria(g.tipo));
            }
        }

        /**
         * A stun caused counts as a control action and keeps its length.
         */
        @Override public int atordoamentoCausado(LinhagemCtx c, LivingEntity alvo, OrigemStun o, int ticks) {
            registrar(c, alvo, uuid(alvo), CONTROLE);
            return ticks;
        }
        /** Quebras causadas contam como controle. */
        @Override public void quebraCausada(LinhagemCtx c, LivingEntity alvo, TipoQuebra t, TipoGolpe golpe) {
            registrar(c, alvo, uuid(alvo), CONTROLE);
        }
    }

    /**
     * <b>Mente Maleável.</b> Encurta lentidões sofridas; a primeira de cada intervalo, ao acabar,
     * dá velocidade.
     */
    public static final class MenteMaleavel extends PassivaBase {
        MenteMaleavel() { super(5, 3, 2); }

        public static final class Estado {
            /** Se há uma lentidão sendo acompanhada. */
            public boolean armado;
            /** Quando a próxima lentidão pode ser acompanhada. */
            public long proximo = NUNCA;
            /** Quando a lentidão acompanhada acaba. */
            public long fim = NUNCA;

            /** Encurta a lentidão e, fora do intervalo, passa a acompanhá-la. */
            public int lentidao(int ticks, long agora, double reducao, int intervalo) {
                // Worked example: 40 ticks with reducao 0.25 gives 30. The result never goes below
                // 1 tick.
                int t = Math.max(1, (int) Math.round(ticks * (1.0 - reducao)));
                // While one slow is being tracked, new ones are shortened but not tracked, even
                // past the interval. proximo is measured from the start of the tracked slow.
                if (!armado && agora >= proximo) {
                    armado = true;
                    fim = agora + t;
                    proximo = agora + intervalo;
                }
                return t;
            }

            /** Verdadeiro no tique em que a lentidão acompanhada termina. */
            public boolean acabou(long agora) {
                if (armado && agora >= fim) {
                    armado = false;
                    return true;
                }
                return false;
            }
        }

        /** Encurta a lentidão sofrida, salvo a própria. */
        @Override public int lentidao(LinhagemCtx c, String origem, int ticks) {
            // Non-positive durations and own slowness pass through unshortened and are never
            // tracked.
            if (ticks <= 0 || lentidaoPropria(c)) {
                return ticks;
            }
            return c.estado(Estado.class, Estado::new)
                    .lentidao(ticks, c.agora(), c.f("reducao"), c.ticks("intervalo"));
        }

        /**
         * Parry stuns go through the same shortening and tracking as slows. Other stun origins are
         * untouched.
         */
        @Override
        public int atordoamento(LinhagemCtx c, OrigemStun o, int ticks) {
            // Atordoamento por parry é tratado como lentidão.
            return o == OrigemStun.PARRY ? lentidao(c, "stagger", ticks) : ticks;
        }

        @Override
        public void tique(LinhagemCtx c) {
            if (!c.estado(Estado.class, Estado::new).acabou(c.agora())) {
                return;
            }
            int dur = c.ticks("duracao");
            c.velocidadeTicks(null, 1.0 + c.f("velocidade"), dur);
            c.janela(dur, dur);
            c.cena(0, null);
        }
    }

    /**
     * <b>Risada no Perigo.</b> Ficar abaixo do limiar de vida por um tempo dá regen de Vigor e
     * uma esquiva contra o próximo golpe do oponente.
     */
    public static final class RisadaNoPerigo extends PassivaBase {
        RisadaNoPerigo() { super(5, 3, 3); }

        public static final class Estado {
            /** Desde quando a vida está abaixo do limiar; {@link PassivasMajin#NUNCA} fora disso. */
            public long abaixoDesde = NUNCA;
            /** Até quando o Vigor regenera mais. */
            public long regenAte = NUNCA;
            /** Até quando a esquiva vale. */
            public long esquivaAte = NUNCA;
            /** Se há uma esquiva guardada. */
            public boolean esquiva;

            /** Marca quando um golpe deixa a vida abaixo do limiar. */
            public void golpe(double vida, long agora, double limiar) {
                // Only a hit starts the count, and only the first one. Life that drops below the
                // threshold without a hit never starts it.
                if (vida >= 0
                        && vida < limiar
                        && abaixoDesde == NUNCA) {
                    abaixoDesde = agora;
                }
            }

            /**
             * Verdadeiro quando a vida ficou abaixo do limiar pelo tempo pedido; acima dele, zera
             * a contagem.
             */
            public boolean passo(double vida, long agora, double limiar, int tempo) {
                if (vida >= limiar) {
                    abaixoDesde = NUNCA;
                    return false;
                }
                if (abaixoDesde == NUNCA
                        || agora - abaixoDesde < tempo) {
                    return false;
                }
                // A successful check clears the start, so the next trigger needs another full stay
                // below the threshold.
                abaixoDesde = NUNCA;
                return true;
            }
        }

        /** Registra quando a vida cai abaixo do limiar. */
        @Override public void aoReceber(LinhagemCtx c, Golpe g) {
            c.estado(Estado.class, Estado::new).golpe(g.fracaoDepois, c.agora(), c.f("limiar"));
        }

        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Esquiva expirada.
            if (e.esquiva && c.agora() > e.esquivaAte) {
                e.esquiva = false;
            }
            if (c.emRecarga()) {
                return;
            }
            if (!e.passo(c.vida(), c.agora(), c.f("limiar"), c.ticks("tempo"))) {
                return;
            }
            int dur = c.ticks("duracao");
            e.regenAte = c.agora() + dur;
            e.esquiva = true;
            e.esquivaAte = c.agora() + c.ticks("janelaEsquiva");
            c.recargaSegundos("recarga");
            c.janela(dur, dur);
            c.cena(0, null);
        }

        /** Regen de Vigor maior durante o efeito. */
        @Override public double regen(LinhagemCtx c, Recurso r) {
            return r == Recurso.VIGOR && c.agora() <= c.estado(Estado.class, Estado::new).regenAte
                    ? 1.0 + c.f("regenVigor") : 1.0;
        }

        /** Anula o golpe do oponente gastando a esquiva guardada. */
        @Override public double raspao(LinhagemCtx c, Golpe g) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Returning 0 cancels the hit. Passive-generated or non-opponent hits never spend the
            // dodge.
            if (!g.deOponente || g.dePassiva || !e.esquiva || c.agora() > e.esquivaAte) {
                return 1.0;
            }
            e.esquiva = false;
            c.cena(1, g.atacante);
            return 0.0;
        }
    }

    /**
     * <b>Caos Controlado.</b> Em luta, a cada intervalo arma uma mutação que o próximo Dash, golpe
     * corpo a corpo ou bloqueio gasta.
     */
    public static final class CaosControlado extends PassivaBase {
        /** Variante da cena de cada mutação. */
        public static final int DASH = 1;
        public static final int GOLPE = 2;
        public static final int BLOQUEIO = 3;

        CaosControlado() { super(5, 3, 4); }

        public static final class Estado {
            /** Se há uma mutação esperando pela ação. */
            public boolean armado;
            /** Quando arma a próxima mutação. */
            public long proximo = NUNCA;

            /**
             * Avança o relógio; fora de luta desarma e zera. Verdadeiro quando arma uma mutação nova.
             */
            public boolean ciclo(long agora, boolean emLuta, int intervalo) {
                if (!emLuta) {
                    armado = false;
                    proximo = NUNCA;
                    return false;
                }
                // Entering a fight only schedules a mutation, so the first one arms a full
                // interval later.
                if (proximo == NUNCA) {
                    proximo = agora + intervalo;
                    return false;
                }
                if (agora < proximo) {
                    return false;
                }
                // The clock moves on even when a mutation is still armed. Mutations never stack.
                proximo = agora + intervalo;
                if (armado) {
                    return false;
                }
                armado = true;
                return true;
            }

            /** Gasta a mutação armada, se houver. */
            public boolean gastar() {
                if (!armado) {
                    return false;
                }
                armado = false;
                return true;
            }
        }

        /** Arma uma mutação a cada intervalo em luta. */
        @Override public void tique(LinhagemCtx c) {
            if (!c.estado(Estado.class, Estado::new)
                    .ciclo(c.agora(), c.emLuta(), c.ticks("intervalo"))) {
                return;
            }
            c.cargas(1, 1);
            c.cena(0, null, 0);
        }

        /** Alonga o próximo Dash enquanto a mutação está armada. */
        @Override public void custoDash(LinhagemCtx c, Dash d) {
            // Only the extension happens here. The mutation is spent in aoDash, and only for a
            // Dash this passive marked.
            if (!c.estado(Estado.class, Estado::new).armado) {
                return;
            }
            d.distancia *= 1.0 + c.f("distancia");
            d.usar(no());
        }
        @Override public void aoDash(LinhagemCtx c, Dash d) {
            if (!d.usou(no())) {
                return;
            }
            if (c.estado(Estado.class, Estado::new).gastar()) {
                mutou(c, d.alvo, DASH);
            }
        }

        /** Amplia o alcance enquanto a mutação está armada. */
        @Override public double alcanceExtra(LinhagemCtx c, TipoGolpe t, double alcanceBase) {
            // The extra range is proportional to the base: alcance 0.5 with base 3 gives 1.5. A
            // negative base gives nothing. It does not spend the mutation.
            return c.estado(Estado.class, Estado::new).armado
                    ? c.f("alcance") * Math.max(0.0, alcanceBase) : 0.0;
        }

        /** Gasta a mutação no golpe corpo a corpo. */
        @Override public void aoCausar(LinhagemCtx c, Golpe g) {
            if (g.corpoACorpo()
                    && c.estado(Estado.class, Estado::new).gastar()) {
                mutou(c, g.alvo, GOLPE);
            }
        }

        /** Converte a mutação em escudo de vida ao bloquear. */
        @Override public void bloqueou(LinhagemCtx c, LivingEntity atacante, boolean parry, BigDecimal danoBloqueado) {
            // Any block spends the mutation, parry or not.
            if (!c.estado(Estado.class, Estado::new).gastar()) {
                return;
            }
            c.escudoVida(c.f("escudo"), segundos(c.f("duracaoEscudo")));
            mutou(c, atacante, BLOQUEIO);
        }

        /** Zera a carga e mostra a mutação usada. */
        private static void mutou(LinhagemCtx c, LivingEntity alvo, int mutacao) {
            c.cargas(0, 0);
            c.cena(1, alvo, mutacao);
        }
    }
}
