/*
 * Holds notice type names in the same dotted form that AvisosAp1Eventos passes to Avisos. Despite
 * the class name, they span several prefixes: saga., reprise., divino., cajado., arvore. and
 * ultimates. The divino. entries share their prefix with the divino.sessao.* and divino.dom.usado
 * types emitted in AvisosAp1Eventos, so new names there must not clash with these.
 */
package com.dragonminez.champions.avisos;

public final class TiposSagaF {

	public static final String MISSAO_INICIOU = "saga.missao.iniciou";

	public static final String MISSAO_CONCLUIU = "saga.missao.concluiu";

	public static final String MISSAO_FALHOU = "saga.missao.falhou";

	public static final String ARCO_CONCLUIU = "saga.arco.concluiu";

	public static final String SAGA_FIM = "saga.fim";

	public static final String ESCOLHA = "saga.escolha";

	public static final String CENA_TERMINOU = "saga.cena.terminou";

	/**
	 * This is the only entry with the reprise. prefix, although it sits next to the saga types.
	 */
	public static final String REPRISE_TERMINOU = "reprise.luta.terminou";

	/**
	 * From here through DICA_MOSTROU, every value uses the divino. prefix.
	 */
	public static final String PATAMAR2_ASCENDEU = "divino.patamar2.ascendeu";

	public static final String PATAMAR2_LAPIDOU = "divino.patamar2.lapidou";

	public static final String MAESTRIA2_SUBIU = "divino.maestria2.subiu";

	public static final String PROEZA = "divino.proeza";

	public static final String GRACA2_DISPAROU = "divino.graca2.disparou";

	public static final String PRECO2 = "divino.preco2";

	public static final String TROCA = "divino.troca";

	public static final String TROCA_RECUSADA = "divino.troca.recusada";

	public static final String TROCA_QUEBRADA = "divino.troca.quebrada";

	public static final String DEUS_VERDADEIRO = "divino.deus_verdadeiro";

	public static final String DICA_MOSTROU = "divino.dica.mostrou";

	/**
	 * The cajado. group runs through CAJADO_SESSAO_FIM.
	 */
	public static final String CAJADO_EXERCICIO = "cajado.exercicio.concluido";

	public static final String CAJADO_EXAME = "cajado.exame.nota";

	public static final String CAJADO_NIVEL = "cajado.nivel.subiu";

	public static final String CAJADO_FALHOU = "cajado.falhou";

	public static final String CAJADO_CAPRICHO = "cajado.capricho.mudou";

	public static final String CAJADO_SESSAO_FIM = "cajado.sessao.terminou";

	/**
	 * The arvore. group runs through ARVORE_HABILIDADE.
	 */
	public static final String ARVORE_PD = "arvore.pd.ganhou";

	public static final String ARVORE_COMPROU = "arvore.no.comprado";

	public static final String ARVORE_LIBEROU = "arvore.no.liberado";

	public static final String ARVORE_DEMO_FALHOU = "arvore.demonstracao.falhou";

	public static final String ARVORE_EQUIPOU = "arvore.equipou";

	public static final String ARVORE_DOUTRINA = "arvore.doutrina.trocou";

	public static final String ARVORE_HABILIDADE = "arvore.habilidade.usada";

	/**
	 * The last two names use the ultimates. prefix.
	 */
	public static final String ULTIMATES_COMPROU = "ultimates.comprou";

	public static final String ULTIMATES_RECIBO = "ultimates.recibo";

	/**
	 * The private constructor keeps this holder of constants from being instantiated.
	 */
	private TiposSagaF() {
	}
}
