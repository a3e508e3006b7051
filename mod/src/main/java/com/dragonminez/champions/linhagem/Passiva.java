package com.dragonminez.champions.linhagem;

import com.dragonminez.common.stats.techniques.KiAttackData;

import java.math.BigDecimal;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Uma passiva de nó da árvore racial.
 *
 * Padrão de extensão: implementa {@link Passiva} estendendo {@link PassivaBase}
 * com {@code super(raca, caminho, posicao)}. Cada hook vem neutro (1.0, valor
 * recebido ou no-op); sobrescreve só o que o nó faz.
 */
public interface Passiva {

    /** Raça dona da árvore deste nó. */
    int raca();

    /** Nó dentro da árvore da raça. */
    int no();

    /** Índice global do nó (todas as raças). */
    default int global() {
        // LinhagemIds.global gives the index across all races; a negative value means the node is
        // outside the tree, and PassivaBase refuses to build one.
        return LinhagemIds.global(raca(), no());
    }

    /** Identificador textual do nó. */
    default String id() {
        return LinhagemIds.texto(raca(), no());
    }

    /**
     * Depends only on the node, not the race, so the same node slot is a keystone in every race's
     * tree.
     */
    default boolean keystone() {
        return LinhagemIds.keystone(no());
    }

    // === DANO ===

    default void aoCausar(LinhagemCtx c, Golpe g) {
    }

    default void aoReceber(LinhagemCtx c, Golpe g) {
    }

    /** Multiplicador do dano causado. */
    default double danoCausado(LinhagemCtx c, Golpe g) {
        // Double hooks here return factors, so 1.0 leaves the value unchanged; an override returns
        // a factor, not a new amount.
        return 1.0;
    }

    default double danoRecebido(LinhagemCtx c, Golpe g) {
        return 1.0;
    }

    /** Multiplicador do dano que um aliado recebeu. */
    default double danoRecebidoAliado(LinhagemCtx c, LivingEntity aliado, Golpe g) {
        return 1.0;
    }

    /**
     * Neutral factor; override only on nodes that change this value.
     */
    default double raspao(LinhagemCtx c, Golpe g) {
        return 1.0;
    }

    // === GUARDA ===

    default double guardaCausada(LinhagemCtx c, LivingEntity alvo, boolean bloqueio, TipoGolpe tipo) {
        return 1.0;
    }

    default double guardaRecebida(LinhagemCtx c, LivingEntity atacante, boolean bloqueio, TipoGolpe tipo) {
        return 1.0;
    }

    /**
     * Boolean hooks default to false, which keeps the normal behavior; only podeSerFinalizado
     * defaults to true.
     */
    default boolean segurarGuarda(LinhagemCtx c, LivingEntity atacante) {
        return false;
    }

    default boolean ignorarQuebra(LinhagemCtx c, LivingEntity atacante) {
        return false;
    }

    /**
     * Returns a factor despite receiving forca; returning forca itself would scale the push by its
     * own size.
     */
    default double empurrao(LinhagemCtx c, LivingEntity atacante, double forca) {
        return 1.0;
    }

    // === CC / MOBILIDADE ===

    default int reacao(LinhagemCtx c, LivingEntity atacante, int nivel) {
        // Unlike the factor hooks, int hooks return the adjusted value itself; Reacao.limitar
        // clamps a level to LEVE..PESADA.
        return nivel;
    }

    /** Reação que {@code c} causa em {@code alvo} com seus próprios golpes. */
    default int reacaoCausada(LinhagemCtx c, LivingEntity alvo, int nivel) {
        return nivel;
    }

    /** Stun recebido em {@code c}. */
    default int atordoamento(LinhagemCtx c, OrigemStun o, int ticks) {
        // Pass-through: return ticks unchanged to leave the stun as is.
        return ticks;
    }

    /** Stun que {@code c} causa no oponente. */
    default int atordoamentoCausado(LinhagemCtx c, LivingEntity alvo, OrigemStun o, int ticks) {
        return ticks;
    }

    // === RECURSOS ===

    default int lentidao(LinhagemCtx c, String origem, int ticks) {
        return ticks;
    }

    /**
     * Returns the received factor, not 1.0, so an override replaces the factor instead of
     * multiplying it.
     */
    default double fatorLentidao(LinhagemCtx c, String origem, double fator) {
        return fator;
    }

    /** Multiplicador do custo de Ki da técnica. */
    default double custoTecnica(LinhagemCtx c) {
        return 1.0;
    }

    /** Cobre a falta de Ki de algum jeito: true se cobriu. */
    default boolean cobrirFaltaKi(LinhagemCtx c, BigDecimal falta) {
        // False leaves the missing Ki uncovered.
        return false;
    }

    default boolean ignorarRecarga(LinhagemCtx c, String tecnica, int restante) {
        return false;
    }

    /** Recarga da técnica de Ki que acabou de disparar. */
    default int kiDisparo(LinhagemCtx c, KiAttackData tecnica, int recarga) {
        // Returns the cooldown in ticks to use, not a factor.
        return recarga;
    }

    /** Multiplicador da velocidade de carga. */
    default double velocidadeCarga(LinhagemCtx c, TipoCarga tipo) {
        return 1.0;
    }

    default void custoDash(LinhagemCtx c, Dash dash) {
    }

    default boolean dashExtra(LinhagemCtx c, boolean noAr) {
        return false;
    }

    /** Variante direcional; por padrão delega à sem direção. */
    default boolean dashExtra(LinhagemCtx c, boolean noAr, Vec3 destino) {
        // A node that overrides only the two-argument form is reached by both calls; overriding
        // this one bypasses that unless it calls it.
        return dashExtra(c, noAr);
    }

    /** Multiplicador do custo das ações dos Champions. */
    default double custoChampions(LinhagemCtx c, AcaoChampions acao, LivingEntity alvo) {
        return 1.0;
    }

    default double custoVoo(LinhagemCtx c, boolean dash) {
        return 1.0;
    }

    default double custoTransformacao(LinhagemCtx c) {
        return 1.0;
    }

    default double regen(LinhagemCtx c, Recurso recurso) {
        return 1.0;
    }

    default double drenoForma(LinhagemCtx c) {
        return 1.0;
    }

    default boolean formaNaoCai(LinhagemCtx c) {
        return false;
    }

    /**
     * Returns a factor on quantidade, not the healed amount.
     */
    default double cura(LinhagemCtx c, double quantidade) {
        return 1.0;
    }

    default double drenoRecebido(LinhagemCtx c, Recurso recurso, LivingEntity quem) {
        return 1.0;
    }

    // === COMBATE ===

    default int ganhoBarra(LinhagemCtx c, int pontos) {
        return pontos;
    }

    /** Alcance extra em blocos. */
    default double alcanceExtra(LinhagemCtx c, TipoGolpe tipo) {
        // Additive: 0.0 adds no range.
        return 0.0;
    }

    /** Variante que recebe o alcance base; por padrão delega à de blocos. */
    default double alcanceExtra(LinhagemCtx c, TipoGolpe tipo, double baseTecnica) {
        // Overriding only the two-argument form also covers calls that pass baseTecnica.
        return alcanceExtra(c, tipo);
    }

    default void defesaPerfeita(LinhagemCtx c, TipoDefesa tipo, LivingEntity atacante) {
    }

    /** Extensão, em ms, da janela da defesa. */
    default int janelaDefesaMs(LinhagemCtx c, TipoDefesa tipo, LivingEntity atacante, TipoGolpe golpe) {
        // Additive milliseconds; 0 keeps the base window.
        return 0;
    }

    default int janelaContraAtaque(LinhagemCtx c, LivingEntity atacante) {
        return 0;
    }

    /** Bloqueou um golpe do oponente; {@code parry} distingue parry de guarda. */
    default void bloqueou(LinhagemCtx c, LivingEntity atacante, boolean parry, BigDecimal danoEvitado) {
    }

    /** Um golpe de {@code c} foi bloqueado pelo alvo. */
    default void foiBloqueado(LinhagemCtx c, LivingEntity alvo, boolean parry) {
    }

    /** Variante com o tipo do golpe; por padrão delega à sem tipo. */
    default void bloqueou(LinhagemCtx c, LivingEntity atacante, boolean parry, BigDecimal danoEvitado, TipoGolpe tipo) {
        // Nodes written against the untyped form keep firing here; an override of this form must
        // call it to keep that path.
        bloqueou(c, atacante, parry, danoEvitado);
    }

    /** Variante com o tipo do golpe; por padrão delega à sem tipo. */
    default void foiBloqueado(LinhagemCtx c, LivingEntity alvo, boolean parry, TipoGolpe tipo) {
        // Same delegation rule as the typed bloqueou.
        foiBloqueado(c, alvo, parry);
    }

    /** Um Ki vem em direção a {@code c}. */
    default boolean projetilChegando(LinhagemCtx c, LivingEntity atirador) {
        return false;
    }

    default void kiAparado(LinhagemCtx c, Entity carga, LivingEntity atirador) {
    }

    default double barreiraAbsorve(LinhagemCtx c, LivingEntity atacante, double dano) {
        // Factor on the absorbed damage; 1.0 is neutral.
        return 1.0;
    }

    default void projetilDisparado(LinhagemCtx c, Entity projetil) {
    }

    /** {@code c} levou o alvo à quebra com um golpe do tipo {@code causa}. */
    default void quebraCausada(LinhagemCtx c, LivingEntity alvo, TipoQuebra tipo, TipoGolpe causa) {
    }

    /** {@code c} foi levado à quebra. */
    default void quebraSofrida(LinhagemCtx c, LivingEntity atacante, TipoQuebra tipo) {
    }

    // === EVENTOS ===

    default void atordoado(LinhagemCtx c, OrigemStun origem, int ticks, LivingEntity fonte) {
    }

    default void atordoamentoTerminou(LinhagemCtx c, OrigemStun origem, LivingEntity atordoador) {
    }

    default void reacaoPesada(LinhagemCtx c, LivingEntity atacante) {
    }

    default void aoDash(LinhagemCtx c, Dash dash) {
    }

    default void aoAcaoChampions(LinhagemCtx c, AcaoChampions acao, LivingEntity alvo) {
    }

    default void oponenteMoveu(LinhagemCtx c, LivingEntity quem, Movimento movimento, Vec3 novaPos) {
    }

    default void itPreparo(LinhagemCtx c, LivingEntity alvo) {
    }

    default void itChegada(LinhagemCtx c, LivingEntity alvo) {
    }

    default void clashVencido(LinhagemCtx c, LivingEntity perdedor) {
    }

    default void flowPerfeito(LinhagemCtx c, LivingEntity alvo, int golpe) {
    }

    default void finalizacao(LinhagemCtx c, LivingEntity alvo, boolean define) {
    }

    default void comboBreaker(LinhagemCtx c) {
    }

    // === AGARRÃO ===

    default void agarrado(LinhagemCtx c, LivingEntity predador) {
    }

    /** Multiplicador da duração do agarrão. */
    default double duracaoAgarrao(LinhagemCtx c, LivingEntity alvo) {
        return 1.0;
    }

    default void alvoTravado(LinhagemCtx c, LivingEntity alvo) {
    }

    default void cargaIniciada(LinhagemCtx c, TipoCarga tipo) {
    }

    default void cargaInterrompida(LinhagemCtx c) {
    }

    default void oponenteCarrega(LinhagemCtx c, LivingEntity quem, TipoCarga tipo) {
    }

    default void aoErrar(LinhagemCtx c, ErroCombate erro) {
    }

    default void oponenteErrou(LinhagemCtx c, LivingEntity quem, ErroCombate erro) {
    }

    default void transformou(LinhagemCtx c, String de, String para) {
    }

    default void destransformou(LinhagemCtx c, String de, boolean porVontade) {
    }

    default void drenou(LinhagemCtx c, LivingEntity alvo, Recurso recurso) {
    }

    default void alvoCurou(LinhagemCtx c, LivingEntity alvo, double fracao) {
    }

    default void derrota(LinhagemCtx c, LivingEntity vitima) {
    }

    default void aliadoAgiu(LinhagemCtx c, LivingEntity aliado, LivingEntity alvo, String evento) {
    }

    default void aliadoCaiu(LinhagemCtx c, LivingEntity aliado) {
    }

    default void tique(LinhagemCtx c) {
    }

    default void entrouLuta(LinhagemCtx c, LivingEntity oponente) {
    }

    default void saiuLuta(LinhagemCtx c) {
    }

    default void outraEmRecarga(LinhagemCtx c, int no) {
    }

    default void oponenteDisparou(LinhagemCtx c, LivingEntity quem, String tecnica) {
    }

    default double redirecionarAliado(LinhagemCtx c, LivingEntity aliado, Golpe g) {
        // Additive share redirected; 0.0 redirects nothing.
        return 0.0;
    }

    /** Salvamento contra o golpe; null = nenhum. */
    default Salvamento salvamento(LinhagemCtx c, Golpe g) {
        // Null means this node offers no save against the blow.
        return null;
    }

    default boolean podeSerFinalizado(LinhagemCtx c, LivingEntity quem) {
        // The one boolean hook defaulting to true: a node returns false to block being finished.
        return true;
    }

    default double furaBarreira(LinhagemCtx c, Golpe g) {
        // Additive; 0.0 pierces nothing.
        return 0.0;
    }

    default void golpeLeve(LinhagemCtx c, LivingEntity alvo) {
    }

    default void agarraoAcabou(LinhagemCtx c, LivingEntity presa, boolean predador,
            boolean arremessou, boolean escapou) {
    }

    /** {@code noAr} = o novo estado de voo do alvo. */
    default void alvoLevantou(LinhagemCtx c, LivingEntity alvo, boolean noAr) {
    }

    default void impactoSofrido(LinhagemCtx c, LivingEntity atacante, TipoImpacto tipo) {
    }

    default void impactoCausado(LinhagemCtx c, LivingEntity alvo, TipoImpacto tipo) {
    }

    default void perseguicaoChegou(LinhagemCtx c, LivingEntity alvo, Vec3 posicao) {
    }

    default double velocidadePerseguicao(LinhagemCtx c, LivingEntity alvo) {
        return 1.0;
    }

    default void curaTocou(LinhagemCtx c, LivingEntity alvo, Entity projetil) {
    }

    default void projetilErrou(LinhagemCtx c, Entity projetil) {
    }

    default void fugaTaxada(LinhagemCtx c, LivingEntity alvo, Movimento movimento) {
    }

    default double danoNaBarreira(LinhagemCtx c, LivingEntity dono, double dano) {
        return 1.0;
    }
}
