/*
 * Builds a fixed, unmodifiable catalog of tree nodes when the class loads. It holds ten race
 * branches of ten nodes each, laid out in RAMO order, plus two common nodes with no race. It then
 * indexes them by id and refuses duplicates. Each node takes its type, ring and PD cost from its
 * Posicao, so costs are tuned there and not per node. Lookups filter or index that one list, the
 * totals are summed from it and from the PD tables, and the recibo helpers build keys under
 * RECIBO_PD.
 */
package com.dragonminez.champions.divino.arvore;

import com.dragonminez.champions.divino.RacaDivina;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * O catálogo fixo da árvore divina: os nós nativos de cada raça, os comuns, as tabelas de PD e
 * as chaves dos recibos.
 */
public final class ArvoreDivinaIds {

	private ArvoreDivinaIds() {
	}

	public static final int PD_POSSIVEIS = 45;

	public static final int CUSTO_ARVORE = 43;

	public static final int CONJUNTOS = 3;

	public static final long TROCA_DOUTRINA_ZENI = 1_000_000L;

	public static final String ARQUIVO = "arvore_divina.json";

	/** Prefixo dos recibos da PD, na forma {@code event:rof_pd_<fonte>}. */
	public static final String RECIBO_PD = "event:rof_pd_";

	/**
	 * Each position fixes the type, ring and PD cost shared by every node placed there. H1 through
	 * U2 form a race branch, while CALMARIA and GRACA are used only by the two common nodes.
	 */
	public enum Posicao {
		H1(TipoNo.HABILIDADE, Anel.DESPERTAR, 2), P1(TipoNo.PRECEITO, Anel.DESPERTAR, 2),
		H2(TipoNo.HABILIDADE, Anel.DOMINIO, 3), P2(TipoNo.PRECEITO, Anel.DOMINIO, 3),
		U1(TipoNo.ULTIMATE, Anel.DOMINIO, 5),
		H3(TipoNo.HABILIDADE, Anel.TRANSCENDENCIA, 4), P3(TipoNo.PRECEITO, Anel.TRANSCENDENCIA, 4),
		DA(TipoNo.DOUTRINA, Anel.ASSINATURA, 5), DB(TipoNo.DOUTRINA, Anel.ASSINATURA, 5),
		U2(TipoNo.ULTIMATE, Anel.ASSINATURA, 7),
		CALMARIA(TipoNo.ULTIMATE, Anel.DOMINIO, 4),
		GRACA(TipoNo.ULTIMATE, Anel.TRANSCENDENCIA, 4);

		public final TipoNo tipo;
		public final Anel anel;
		public final int custo;

		Posicao(TipoNo tipo, Anel anel, int custo) {
			this.tipo = tipo;
			this.anel = anel;
			this.custo = custo;
		}

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/** Ordem das posições de um ramo; os ids de cada raça seguem esta ordem. */
	private static final Posicao[] RAMO = {Posicao.H1, Posicao.P1, Posicao.H2, Posicao.P2, Posicao.U1,
			Posicao.H3, Posicao.P3, Posicao.DA, Posicao.DB, Posicao.U2};

	private static final List<NoDivino> NATIVOS;

	static {
		// Sized for 10 races times 10 positions plus 2 common nodes, which is 102 entries.
		List<NoDivino> nos = new ArrayList<>(102);

		// posições: H1, P1, H2, P2, U1, H3, P3, DA, DB, U2.
		ramo(nos, RacaDivina.SAIYAJIN,
				"diapasao", "recompor", "mente_clara", "guarda_paciente",
				"punho_silencioso", "agulha_azul", "volta_ao_tom", "revide_real",
				"disparo_limpo", "kamehameha_celeste");

		ramo(nos, RacaDivina.CLA_FREEZA,
				"sem_as_maos", "ouro_ferido", "aposta_dourada", "ouro_alheio",
				"cauda_imperial", "ouro_fiado", "pose_ensaiada", "danca_da_presa",
				"dedo_do_imperador", "palco_dourado");

		ramo(nos, RacaDivina.NAMEKUSEIJIN,
				"troca_de_lugar", "corpo_junto", "pinca_laranja", "retorno_laranja",
				"cerco_dos_tres", "duplo_colosso", "em_unissono", "muitos_corpos",
				"tres_em_um", "makankosappo_divino");

		ramo(nos, RacaDivina.HUMANO,
				"erro_de_proposito", "finta_de_saida", "kamehameha_de_mentira", "isca_para_todos",
				"mafuba", "musculo_do_mestre", "mao_escondida", "raposa_velha",
				"contra_os_gigantes", "caligrafia_viva");

		ramo(nos, RacaDivina.ANDROIDE,
				"tiro_de_tabela", "guarda_carregada", "rede_estelar", "alvo_aceso",
				"salva_estelar", "braco_bumerangue", "coice_de_volta", "gatilho_leve",
				"fortaleza_estelar", "estrela_cadente");

		ramo(nos, RacaDivina.BIO_ANDROIDE,
				"enxerto", "resto_heranca", "estudar_rival", "fome_saciada",
				"cauda_faminta", "rosto_emprestado", "cauda_atenta", "um_rosto_so",
				"mil_rostos", "heranca_perfeita");

		ramo(nos, RacaDivina.MAJIN,
				"recuo_borracha", "fio_teimoso", "varal", "pula_pula",
				"carrossel", "no_cego", "mola_punho", "ioio",
				"fio_limite", "cometa_rosa");

		ramo(nos, RacaDivina.SPHINXIAN,
				"lua_espia", "ceu_sem_peso", "planeta_anao", "lua_que_volta",
				"toque_destruidor", "mare_lunar", "pupila_fina", "orbita_alta",
				"orbita_baixa", "conjuncao");

		ramo(nos, RacaDivina.DEMONIO,
				"multa", "pagar_em_ki", "letra_miuda", "reincidencia",
				"pacto_triplice", "palavra_empenhada", "juros_compostos", "codigo_makai",
				"contrato_vitalicio", "dia_cobranca");

		ramo(nos, RacaDivina.GRAYS,
				"riscar_chao", "peso_que_fica", "chao_que_puxa", "beira_quente",
				"impacto_absoluto", "catapulta", "cicatriz_funda", "dono_chao",
				"estopim", "mundo_rachado");

		// Os 2 nós comuns, sem raça.
		nos.add(no("calmaria", null, Posicao.CALMARIA));
		nos.add(no("graca_partilhada", null, Posicao.GRACA));

		// Wrapped so that callers of nativos() cannot alter the list that POR_ID and every lookup
		// depend on.
		NATIVOS = Collections.unmodifiableList(nos);
	}

	private static final Map<String, NoDivino> POR_ID = new LinkedHashMap<>();
	static {
		for (NoDivino n : NATIVOS) {
			// A repeated id makes this static initializer throw, so the class fails to load rather
			// than letting the later node replace the earlier one in the map.
			if (POR_ID.put(n.id(), n) != null) {
				throw new IllegalStateException("id de nó repetido: " + n.id());
			}
		}
	}

	/** Pares {missão, PD}. */
	public static final int[][] PD_MISSOES = {{20, 1}, {25, 1}, {33, 2}, {37, 2}, {40, 2}};
	public static final int PD_RITO = 2;
	public static final int PD_MARCO_MAESTRIA = 2;
	public static final int PD_EXERCICIO = 1;
	public static final int[] PD_NOTAS = {1, 1, 2, 2};

	/** Catálogo nativo completo, imutável. */
	public static List<NoDivino> nativos() {
		return NATIVOS;
	}

	/** Por id, em maiúscula ou minúscula. Null se não for do catálogo. */
	public static NoDivino nativo(String id) {
		// Input is trimmed and lower-cased before the lookup, so " Mafuba " finds "mafuba". A null
		// id returns null without touching the map.
		return id == null ? null : POR_ID.get(id.trim().toLowerCase(Locale.ROOT));
	}

	/** Os nós do ramo de uma raça, na ordem do catálogo. Com raça null, os comuns. */
	public static List<NoDivino> ramoDe(RacaDivina raca) {
		// Builds a new list on every call by scanning the whole catalog. Passing null matches the
		// common nodes, since their raca is null.
		List<NoDivino> ramo = new ArrayList<>(10);
		for (NoDivino n : NATIVOS) {
			if (n.raca() == raca) ramo.add(n);
		}
		return ramo;
	}

	/** Os 2 nós comuns (Calmaria e Graça Partilhada). */
	public static List<NoDivino> comuns() {
		List<NoDivino> comuns = new ArrayList<>(2);
		for (NoDivino n : NATIVOS) {
			if (n.comum()) comuns.add(n);
		}
		return comuns;
	}

	/**
	 * O custo em PD do ramo de uma raça mais os nós comuns. Das Doutrinas só a primeira conta.
	 */
	public static int custoArvoreInteira(RacaDivina raca) {
		int custo = 0;
		boolean jaUmaDoutrina = false;
		// For a race the branch sums 2+2+3+3+5+4+4+5+7 = 35, with DB skipped as the second
		// Doutrina. The commons then add 4+4, giving 43, the value of CUSTO_ARVORE. With null the
		// branch is the commons themselves, so the result is 8 + 8 = 16.
		for (NoDivino n : ramoDe(raca)) {
			if (n.tipo() == TipoNo.DOUTRINA) {
				if (jaUmaDoutrina) continue;
				jaUmaDoutrina = true;
			}
			custo += n.custo();
		}
		return custo + comuns().stream().mapToInt(NoDivino::custo).sum();
	}

	public static String reciboRito(RacaDivina raca) {
		return RECIBO_PD + "rito_" + raca.id;
	}

	/**
	 * For example, reciboMissao(25) yields "event:rof_pd_missao_25". These helpers only
	 * concatenate and do not check their arguments.
	 */
	public static String reciboMissao(int missao) {
		return RECIBO_PD + "missao_" + missao;
	}

	public static String reciboMaestria(RacaDivina raca, int marco) {
		return RECIBO_PD + "maestria_" + raca.id + "_" + marco;
	}

	public static String reciboExercicio(RacaDivina raca, String rotulo) {
		return RECIBO_PD + "exercicio_" + raca.id + "_" + rotulo;
	}

	public static String reciboExame(RacaDivina raca, int exame, String notas) {
		return RECIBO_PD + "exame_" + raca.id + "_" + exame + "_" + notas;
	}

	/** Soma das PD possíveis pelas tabelas acima. */
	public static int pdPossiveis() {
		// With the current tables the sum runs 1+1 = 2, then the missions add 1+1+2+2+2 = 8 for
		// 10, the fixed 17 makes 27, and the notes add 3 × (1+1+2+2) = 18 for 45. That equals
		// PD_POSSIVEIS, but editing a table changes only this sum, not that constant.
		int total = 1 + 1;
		for (int[] faixa : PD_MISSOES) total += faixa[1];
		total += 17;
		for (int nota : PD_NOTAS) total += 3 * nota;
		return total;
	}

	private static void ramo(List<NoDivino> nos, RacaDivina raca, String... ids) {
		// Each id is paired by index with RAMO, so ids must come in H1, P1, H2, P2, U1, H3, P3,
		// DA, DB, U2 order. Any count other than ten aborts class initialization.
		if (ids.length != RAMO.length) {
			throw new IllegalStateException("ramo incompleto: " + raca);
		}
		for (int i = 0; i < ids.length; i++) {
			nos.add(no(ids[i], raca, RAMO[i]));
		}
	}

	private static NoDivino no(String id, RacaDivina raca, Posicao pos) {
		// Catalog nodes store the lower-case position name as posicao, for example "h1". That name
		// is never "extra", so nativo() is true for all of them, and none has a mecanica.
		return new NoDivino(id, raca, pos.tipo, pos.anel, pos.id(), pos.custo, null);
	}
}
