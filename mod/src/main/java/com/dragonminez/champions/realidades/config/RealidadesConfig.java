/*
 * Holds the three Realidades settings files as Gson-mapped objects with built-in defaults, loads
 * them from a folder under the world path, repairs bad values and publishes each one through a
 * volatile static field. The call order is carregar first, which fixes the folder, then recarregar
 * as often as needed; before carregar, recarregar only returns an error text. Each file is read,
 * validated and only then swapped in, so readers see either the old object or the repaired new
 * one. Lookups such as item and visual search the published oficina, building level items of the
 * form base_nN on demand.
 */
package com.dragonminez.champions.realidades.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * As três configurações das Realidades:
 *
 * <ul>
 *   <li>{@code geral.json} — controles e tetos do sistema;</li>
 *   <li>{@code oficina.json} — o que se compra;</li>
 *   <li>{@code rotacao.json} — o calendário: divergências, errantes, o par da dupla e a vitrine.</li>
 * </ul>
 *
 * <p>{@code recarregar()} relê o disco; um arquivo que não se lê mantém a configuração vigente dele.
 */
public final class RealidadesConfig {
	/**
	 * Only static members are used; no instance is ever made.
	 */
	private RealidadesConfig() {
	}

	/**
	 * Shared by ler for both reading the files and writing the default files; pretty printing
	 * keeps the written defaults readable, and with HTML escaping off, characters such as < > =
	 * are written as they are.
	 */
	public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	// Períodos de limite usados nos JSONs.
	public static final String SEMANA = "semana";
	public static final String DIA = "dia";
	public static final String NENHUM = "nenhum"; // sem limite

	// geral.json

	public static final class Custo {
		public int maquina = 30;
		public int magia = 40;
		public int poder = 50;
		public int verdadeiro = 80;
		public int maratona = 200;
		/**
		 * validar(Geral) accepts 1..5; anything else, NaN included, is reset to 1.5 with a
		 * warning.
		 */
		public double atalhoFator = 1.5;

		/**
		 * Returns -1 for null or any unknown name, while PorRota.de and PorFinal.de return 0 in
		 * the same case.
		 */
		public int de(String cifra) {
			return switch (cifra == null ? "" : cifra) {
				case "maquina" -> maquina;
				case "magia" -> magia;
				case "poder" -> poder;
				case "verdadeiro" -> verdadeiro;
				case "maratona" -> maratona;
				default -> -1; // cifra desconhecida
			};
		}
	}

	public static final class Liberacao {
		public int rift = 0;
		/**
		 * Since final is a Java keyword, the field is named fin and mapped to the JSON key
		 * "final"; Primeira, Vestigios and Xp do the same.
		 */
		@SerializedName("final")
		public String fin = null;
		public int finais = 0;
		public boolean aberta = true;

		/**
		 * Gives "" when no earlier final is required, so callers never get null.
		 */
		public String fin() {
			return fin == null ? "" : fin;
		}
	}

	/**
	 * validar(Geral) clamps subidasSimultaneas and inimigosPorSubida to 1..64, inimigosModo to
	 * 1..1024, rajadaNpc to 1..16 and fila to 0..512; tpsBaixo and fatorTpsBaixo are not
	 * range-checked.
	 */
	public static final class Tetos {
		public int subidasSimultaneas = 12;
		public int inimigosPorSubida = 16;
		public int inimigosModo = 160;
		public int tpsBaixo = 18;
		public int rajadaNpc = 3;
		public double fatorTpsBaixo = 0.75;
		public int fila = 48;
	}

	/**
	 * Replaced with defaults only when the whole object is missing; its individual values are
	 * never range-checked.
	 */
	public static final class Orcamento {
		public int cartaoIntervalo = 120;
		public int filaCartoes = 2;
		public int palavraIntervalo = 40;
		public int avisosMax = 3;
		public int avisosPerigoMax = 2;
		public int portaisMax = 3;
		public int marcadoresMax = 4;
		public int claroesPorSegundo = 3;
		public int claroesSomaMax = 40;
		public int claroesJanela = 200;
		public int quadrosImpactoMax = 2;
		public int quadrosImpactoIntervalo = 7;
		public int particulasMax = 600;
		public int particulasReduzido = 240;
		public int particulasPorAviso = 60;
		public int particulasPorPortal = 40;
		public int particulasAmbiente = 120;
		public int stingerIntervalo = 80;
		public int musicaTrocaIntervalo = 400;
		public int deixasPorSegundo = 20;
	}

	public static final class PorRota {
		public int maquina;
		public int magia;
		public int poder;

		/**
		 * Gson uses this no-argument constructor, so missing keys stay 0.
		 */
		public PorRota() {
		}

		PorRota(int m, int g, int p) {
			maquina = m;
			magia = g;
			poder = p;
		}

		/**
		 * Any other name, including "verdadeiro", gives 0.
		 */
		public int de(String cifra) {
			return switch (cifra == null ? "" : cifra) {
				case "maquina" -> maquina;
				case "magia" -> magia;
				case "poder" -> poder;
				default -> 0;
			};
		}
	}

	public static final class PorFinal {
		public int maquina = 25;
		public int magia = 35;
		public int poder = 45;
		public int verdadeiro = 80;

		public int de(String cifra) {
			return switch (cifra == null ? "" : cifra) {
				case "maquina" -> maquina;
				case "magia" -> magia;
				case "poder" -> poder;
				case "verdadeiro" -> verdadeiro;
				default -> 0;
			};
		}
	}

	public static final class Primeira {
		public int maquina = 40;
		public int magia = 55;
		public int poder = 70;
		public int errante = 60;
		public int verdadeiro = 500;
		@SerializedName("final")
		public int fin = 200;
	}

	public static final class Patrulha {
		public int porFenda = 10;
		public int tetoSemana = 50;
	}

	/**
	 * cofre must hold two values with the first not above the second; for example {20, 10} is
	 * reset to {5, 15} with a warning.
	 */
	public static final class Vestigios {
		public PorRota realidade = new PorRota(8, 10, 12);
		@SerializedName("final")
		public PorFinal fin = new PorFinal();
		public double instavelFator = 1.5;
		public int[] cofre = {5, 15};
		public double divergenciaFator = 1.2;
		public Primeira primeira = new Primeira();
		public Patrulha patrulha = new Patrulha();
	}

	public static final class Xp {
		public int sala = 5;
		public int realidade = 20;
		@SerializedName("final")
		public int fin = 60;
		public int verdadeiro = 150;
	}

	public static final class Laboratorio {
		public Xp xp = new Xp();
		/**
		 * Must be exactly ten strictly increasing values starting at 0; {0, 200, 200, ...} fails
		 * because 200 is not greater than 200, and the whole array falls back to this default.
		 */
		public int[] niveis = {0, 200, 500, 900, 1400, 2000, 2800, 3800, 5000, 6500};
		public int atalhoNivel = 5;
		public int atalhoFinais = 3;
		public int atalhoPosicao = 3;
		public int prototipoInicialNivel = 4;
	}

	public static final class Ranking {
		/**
		 * faixas, premio and premioDivergencia must have equal lengths; otherwise the whole
		 * Ranking, titles and linhasMax included, is replaced by defaults.
		 */
		public int[] faixas = {1, 3, 10, 25};
		public int[] premio = {300, 200, 120, 60};
		public int[] premioDivergencia = {200, 150, 100, 50};
		public String tituloSemana = "realidades_titulo_numero_um_semana";
		public String tituloHall = "realidades_titulo_recordista_nexo";
		public int linhasMax = 500;
	}

	public static final class Prestigio {
		public int marcoFinal = 1;
		public int marcoVerdadeiro = 2;
		public int semanal = 1;
		public boolean travaIp = true;
	}

	public static final class Ultimates {
		public int marcoFinal = 1;
		public int marcoVerdadeiro = 2;
	}

	public static final class Merito {
		public int porFinal = 100;
		public String fonte = "chefe";
	}

	public static final class Dupla {
		/**
		 * Accepted in 0..0.5; the check is written as a negated range so NaN, for which every
		 * comparison is false, is also reset to 0.25.
		 */
		public double danoMinimo = 0.25;
		public boolean mesmoIpRanking = false;
	}

	public static final class Clones {
		public int aba = 7;
	}

	/** Durações das cenas e esperas, em milissegundos. */
	public static final class Tempos {
		public int cenaCompletaMs = 14000;
		public int cenaCurtaMs = 5000;
		public int trocaMs = 1500;
		public int cartaoMs = 2500;
		public int nexoMs = 25000;
		public int chefeEntradaMs = 3500;
		public int finalCenaMs = 8000;
		public int saidaMs = 4000;
		public int quedaMs = 1500;
		public int filaTimeoutMs = 900000;
		public int finalEntradaMs = 8200;
		public int finalMaquinaMs = 13000;
		public int finalMagiaMs = 12500;
		public int finalPoderMs = 24500;
		public int verdadeiroMs = 41500;
		public int folgaCenaMs = 2000;
	}

	/**
	 * Root of geral.json. Because Gson builds it through the no-argument constructor, keys absent
	 * from the file keep these initial values; a key set to null in JSON becomes null here, which
	 * validar(Geral) then repairs.
	 */
	public static final class Geral {
		public int versao = 1;
		public boolean ativo = false;
		public Custo custo = new Custo();
		public int recargaEntradaS = 60;
		public int reconexaoS = 60;
		/**
		 * vidas is clamped to 1..9 first and vidasMax then to vidas..9, so with vidas 4 and
		 * vidasMax 3 the result is vidasMax 4.
		 */
		public int vidas = 2;
		public int vidaExtraNivel = 8;
		public int vidasMax = 3;
		public int protecaoS = 3;
		public Map<String, Liberacao> liberacao = liberacaoPadrao();
		public Tetos tetos = new Tetos();
		public Orcamento orcamento = new Orcamento();
		public Vestigios vestigios = new Vestigios();
		public Laboratorio laboratorio = new Laboratorio();
		public Ranking ranking = new Ranking();
		public Prestigio prestigio = new Prestigio();
		public Ultimates ultimates = new Ultimates();
		public Merito merito = new Merito();
		public Dupla dupla = new Dupla();
		public int anuncioGlobalMin = 5;
		public Clones clones = new Clones();
		public boolean fechaComAgenda = true;
		/**
		 * Checked with ZoneId.of in validar(Geral); dia() also falls back to the same zone if it
		 * still fails.
		 */
		public String fusoSemana = "America/Sao_Paulo";
		public String cenaEntradaPadrao = "completa_1a_vez";
		public Tempos tempos = new Tempos();
		/**
		 * Both maps come from mapa, so their keys keep insertion order.
		 */
		public java.util.Map<String, String> tituloFinal = mapa("maquina", "realidades_titulo_ladrao_capturado",
				"magia", "realidades_titulo_exorcista_majin", "poder", "realidades_titulo_olhou_destruidor",
				"verdadeiro", "realidades_titulo_fechou_nexo_negro");
		public java.util.Map<String, String> cosmeticoFinal = mapa("maquina", "champions:realidades_cauda_vidro",
				"magia", "champions:realidades_goma_cristal", "poder", "champions:realidades_faixa_apagada");
		public String tituloLab10 = "realidades_titulo_engenheiro_nexo";
		public String cosmeticoMaratona = "champions:realidades_nexo_dourado";
		public boolean instalarAuto = true;
		public Instalacao instalacao = new Instalacao();
	}

	/**
	 * The ranges in the comments are checked in validar(Geral); out-of-range doubles are reset to
	 * their defaults rather than clamped, while blocosPorPedaco is clamped to the nearest bound.
	 */
	public static final class Instalacao {
		public double msPorTique = 3.0;      // 0,5..25
		public double msServidorVazio = 20.0; // 0,5..40
		public double msTpsBaixo = 1.0;       // 0,2..25
		public int blocosPorPedaco = 256;     // 64..4096
	}

	/** Liberações padrão de cada rota. */
	static java.util.Map<String, Liberacao> liberacaoPadrao() {
		// Each call makes new objects, so two Geral instances never share Liberacao entries. The
		// chain is maquina from rift 3, magia from rift 5 plus the maquina final, poder from rift
		// 6 plus the magia final, and verdadeiro after 3 finals.
		java.util.Map<String, Liberacao> padrao = new java.util.LinkedHashMap<>();
		Liberacao m = new Liberacao();
		m.rift = 3;
		padrao.put("maquina", m);
		Liberacao ma = new Liberacao();
		ma.rift = 5;
		ma.fin = "maquina";
		padrao.put("magia", ma);
		Liberacao po = new Liberacao();
		po.rift = 6;
		po.fin = "magia";
		padrao.put("poder", po);
		Liberacao ve = new Liberacao();
		ve.finais = 3;
		padrao.put("verdadeiro", ve);
		return padrao;
	}

	/** Monta um mapa em ordem de inserção a partir de pares chave, valor. */
	static java.util.Map<String, String> mapa(String... pares) {
		java.util.Map<String, String> m = new java.util.LinkedHashMap<>();
		// The loop stops when no value follows a key, so an odd trailing key is dropped; five
		// arguments give two entries.
		for (int i = 0; i + 1 < pares.length; i += 2) {
			m.put(pares[i], pares[i + 1]);
		}
		return m;
	}

	// oficina.json — o que se compra.

	public static final class Entrega {
		public String tipo = "";
		public String ref = "-";
		public int qtd = 1;

		public Entrega() {
		}

		public Entrega(String t, String r, int q) {
			tipo = t;
			ref = r;
			qtd = q;
		}
	}

	/**
	 * A purchase limit: periodo is "semana", "dia" or "nenhum", and qtd counts only for the first
	 * two.
	 */
	public static final class Limite {
		public String periodo = NENHUM;
		public int qtd = 0;

		public Limite() {
		}

		public Limite(String p, int q) {
			periodo = p;
			qtd = q;
		}

		/**
		 * A weekly period with qtd 0 does not count as a limit.
		 */
		public boolean semana() {
			return SEMANA.equals(periodo) && qtd > 0;
		}

		public boolean dia() {
			return DIA.equals(periodo) && qtd > 0;
		}

		/**
		 * ("dia", 5) gives 5; ("semana", 0) and any "nenhum" give 0.
		 */
		public int teto() {
			return semana() || dia() ? qtd : 0;
		}

		/**
		 * Returns "" when there is no effective limit, matching teto() returning 0.
		 */
		public String chave() {
			return semana() ? SEMANA : dia() ? DIA : "";
		}
	}

	public static final class Requisito {
		public String tipo = "";
		public String id = "";
		public int n = 0;
		public String nome = "";

		public Requisito() {
		}

		public Requisito(String tipo, String id, int n, String nome) {
			this.tipo = tipo;
			this.id = id;
			this.n = n;
			this.nome = nome;
		}

		/**
		 * Falls back to the id when the name is null or blank, and to "" when the id is null too.
		 */
		public String nome() {
			return nome == null || nome.isBlank() ? (id == null ? "" : id) : nome;
		}
	}

	/** Tipos de requisito aceitos. */
	public static final Set<String> TIPOS_REQUISITO = Set.of("saga", "missao", "rift", "maestria", "prestigio",
			"finais", "final", "realidade", "lab", "divino");

	public static final class Item {
		public String id = "";
		public String aba = "progressao";
		public String sistema = "";
		public int preco = 0;
		public boolean ativo = true;
		/**
		 * May be null after reading; use limite() to get an unlimited Limite instead.
		 */
		public Limite limite;
		public java.util.List<Requisito> requisitos = new java.util.ArrayList<>();
		public Entrega entrega = new Entrega();
		/** Níveis do item; o nível N é vendido com o id {@code <id>_nN}. */
		public java.util.List<Nivel> niveis;
		/** Campo antigo; a validação o converte em limite semanal. */
		public Integer tetoSemana;

		public Item() {
		}

		/**
		 * The requirement array is copied into an ArrayList so validation can later remove
		 * entries; List.of rejects null elements.
		 */
		Item(String id, String aba, String sistema, int preco, Limite limite,
				String tipo, String ref, int qtd, Requisito... requisitos) {
			this.id = id;
			this.aba = aba;
			this.sistema = sistema;
			this.preco = preco;
			this.limite = limite;
			this.entrega = new Entrega(tipo, ref, qtd);
			this.requisitos = new java.util.ArrayList<>(java.util.List.of(requisitos));
		}

		public Limite limite() {
			// The fresh Limite is returned but not stored in the item.
			return limite == null ? new Limite() : limite;
		}

		public boolean temNiveis() {
			return niveis != null && !niveis.isEmpty();
		}
	}

	/** Um nível de um item com níveis: preço, quantidade e requisitos próprios. */
	public static final class Nivel {
		public int preco = 0;
		public int qtd = 0;
		public boolean ativo = true;
		public java.util.List<Requisito> requisitos = new java.util.ArrayList<>();

		public Nivel() {
		}

		Nivel(int preco, int qtd, Requisito... requisitos) {
			this.preco = preco;
			this.qtd = qtd;
			this.requisitos = new java.util.ArrayList<>(java.util.List.of(requisitos));
		}
	}

	/** Decompõe o id de nível base_nN (N de 1 a 99) em {base, N}; null se não for um. */
	public static Object[] idNivel(String id) {
		// The whole id must match NIVEL_ID: "zeni_n3" gives {"zeni", 3}, "zeni_n0" gives null
		// because N must be at least 1, and "zeni_n100" fails because N has at most two digits.
		if (id == null) {
			return null;
		}
		// The base group is greedy, so "a_n1_n2" splits into base "a_n1" and level 2.
		java.util.regex.Matcher m = NIVEL_ID.matcher(id);
		if (!m.matches()) {
			return null;
		}
		try {
			int n = Integer.parseInt(m.group(2));
			return n < 1 ? null : new Object[]{m.group(1), n};
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Also used by validar(Oficina) to drop items whose own id has this form, so base_nN ids
	 * always mean levels.
	 */
	static final java.util.regex.Pattern NIVEL_ID = java.util.regex.Pattern.compile("([a-z0-9_]{1,24})_n(\\d{1,2})");

	/** O nível N como item: preço e quantidade do nível, requisitos do item somados aos do nível. */
	static Item doNivel(Item base, int n) {
		// n is 1-based; with the default zeni item, n = 3 gives id "zeni_n3", price 100, quantity
		// 11_000_000 and the requirements rift 3 plus the maquina final.
		if (base == null || !base.temNiveis() || n < 1 || n > base.niveis.size()) {
			return null;
		}
		Nivel d = base.niveis.get(n - 1);
		if (d == null) {
			return null;
		}
		Item i = new Item();
		i.id = base.id + "_n" + n;
		i.aba = base.aba;
		i.sistema = base.sistema;
		i.preco = d.preco;
		// A level is active only if both the item and the level are active.
		i.ativo = base.ativo && d.ativo;
		// The level shares the base item's Limite object rather than a copy.
		i.limite = base.limite;
		// The base list is copied first, so adding the level's requirements leaves the base item
		// unchanged.
		i.requisitos = new java.util.ArrayList<>(base.requisitos);
		if (d.requisitos != null) {
			i.requisitos.addAll(d.requisitos);
		}
		// Delivery type and ref come from the base; only the quantity comes from the level.
		i.entrega = new Entrega(base.entrega.tipo, base.entrega.ref, d.qtd);
		return i;
	}

	public static final class Visual {
		public String id = "";
		public int preco = 0;
		public Entrega entrega = new Entrega();

		public Visual() {
		}

		Visual(String id, int preco, String tipo, String ref) {
			this.id = id;
			this.preco = preco;
			// Visual deliveries built here always have quantity 1.
			this.entrega = new Entrega(tipo, ref, 1);
		}
	}

	public static final class Melhoria {
		public int mk2 = 200;
		public int mk3 = 400;
	}

	public static final class Oficina {
		public int versao = 2; // abaixo de 2: oficina.json antigo, com tetos por semana
		public java.util.List<Item> itens = itensPadrao();
		public Melhoria melhoria = new Melhoria();
		public java.util.List<Visual> visual = visualPadrao();
	}

	static java.util.List<Item> itensPadrao() {
		// This single Limite instance is shared by every default item except prestigio.
		Limite s = new Limite(); // sem limite
		java.util.List<Item> l = new java.util.ArrayList<>();
		l.add(new Item("prestigio", "progressao", "prestigio", 2400, new Limite(SEMANA, 3), "prestigio", "-", 1, new Requisito("finais", "", 1, "")));
		// The base delivery quantity is 0; with levels present, each level's qty is what doNivel
		// delivers.
		Item zeni = new Item("zeni", "progressao", "zeni", 80, s, "zeni", "-", 0, new Requisito("rift", "", 3, ""));
		zeni.niveis = new java.util.ArrayList<>(java.util.List.of(
				new Nivel(80, 1_500_000),
				new Nivel(90, 4_000_000, new Requisito("realidade", "androides", 0, "")),
				new Nivel(100, 11_000_000, new Requisito("final", "maquina", 0, "")),
				new Nivel(120, 25_000_000, new Requisito("final", "magia", 0, "")),
				new Nivel(140, 45_000_000, new Requisito("final", "poder", 0, ""), new Requisito("rift", "", 7, ""))));
		l.add(zeni);
		l.add(new Item("frag_artefato", "progressao", "artefatos", 120, s, "frag_artefato", "-", 10));
		l.add(new Item("estabilizador", "progressao", "artefatos", 300, s, "estabilizador", "-", 1));
		l.add(new Item("essencias", "progressao", "essencias", 180, s, "essencias", "-", 1000));
		l.add(new Item("frag_alma", "progressao", "almas", 150, s, "frag_alma", "-", 10));
		l.add(new Item("chave_convergencia", "progressao", "armas", 250, s, "chave_convergencia", "weapons", 1));
		l.add(new Item("ponteiro_garantia", "progressao", "armas", 400, s, "pity", "weapons", 25));
		l.add(new Item("caixa_divergente", "conjunto", "artefatos", 250, s, "caixa_divergente", "realidades", 1));
		return l;
	}

	static java.util.List<Visual> visualPadrao() {
		java.util.List<Visual> l = new java.util.ArrayList<>();
		// Every default id starts with vis_, which validar(Oficina) requires of visuals.
		l.add(new Visual("vis_jaqueta_campo", 900, "cosmetico", "champions:realidades_jaqueta_campo"));
		l.add(new Visual("vis_titulo_viajante", 300, "titulo", "realidades_titulo_viajante_nexo"));
		l.add(new Visual("vis_visor", 600, "cosmetico", "champions:realidades_visor"));
		l.add(new Visual("vis_rastro_cacos", 900, "cosmetico", "champions:realidades_rastro_cacos"));
		l.add(new Visual("vis_anel_nexo", 1200, "cosmetico", "champions:realidades_anel_nexo"));
		return l;
	}

	// rotacao.json

	public static final class Rotacao {
		public int versao = 1;
		/**
		 * validar(Rotacao) needs four digits, "-W" and two digits here; any other form is replaced
		 * by this default.
		 */
		public String inicio = "2026-W01";
		public java.util.List<String> divergencias = new java.util.ArrayList<>(
				java.util.List.of("peso_dobrado", "bulma_sem_pecas", "escolta_real", "contra_relogio",
						"vida_unica", "regras_cruzadas", "divergentes_vorazes", "prototipos_sobrecarregados"));
		public java.util.List<String> errantes = new java.util.ArrayList<>(
				java.util.List.of("errante_bojack", "errante_slug", "errante_gomah"));
		public java.util.List<String> rotaDupla = new java.util.ArrayList<>(
				java.util.List.of("maquina", "magia", "poder"));
		public java.util.List<java.util.List<String>> vitrine = new java.util.ArrayList<>(java.util.List.of(
				java.util.List.of("vis_visor", "vis_rastro_cacos"),
				java.util.List.of("vis_anel_nexo", "vis_titulo_viajante"),
				java.util.List.of("vis_jaqueta_campo", "vis_visor")));
	}

	/**
	 * Each holder is replaced wholesale by definir or recarregar, so a reader that keeps one
	 * reference sees a single consistent object.
	 */
	private static volatile Geral geral = new Geral();
	private static volatile Oficina oficina = new Oficina();
	private static volatile Rotacao rotacao = new Rotacao();
	/**
	 * Null until carregar runs; recarregar refuses to read without it.
	 */
	private static volatile Path pasta;
	/** O teto de Zeni de uma entrega. */
	public static final int ZENI_MAX = 1_000_000_000;

	public static Geral geral() {
		return geral;
	}

	public static Oficina oficina() {
		return oficina;
	}

	public static Rotacao rotacao() {
		return rotacao;
	}

	public static Path pasta() {
		return pasta;
	}

	/** Substitui as configurações que não forem nulas. */
	public static void definir(Geral g, Oficina o, Rotacao r) {
		// Null arguments keep the current object, and the new objects are not passed through
		// validar here, unlike in recarregar.
		if (g != null) {
			geral = g;
		}
		if (o != null) {
			oficina = o;
		}
		if (r != null) {
			rotacao = r;
		}
	}

	/** Define a pasta e lê os arquivos, criando os padrões se não houver. Devolve os avisos. */
	public static String carregar(Path mundo) {
		// The files live in <world>/dragonminez/realidades.
		pasta = mundo.resolve("dragonminez").resolve("realidades");
		return recarregar();
	}

	/** Relê o disco; um arquivo que não se lê mantém a configuração vigente dele. */
	public static String recarregar() {
		// Copies the volatile field once so the same folder is used for all three files.
		Path pasta = RealidadesConfig.pasta;
		if (pasta == null) {
			return "pasta não definida";
		}
		java.util.List<String> rejeitados = new java.util.ArrayList<>();
		// Each file gets its own fresh default; read and parse errors are collected in rejeitados.
		Geral g = ler(pasta.resolve("geral.json"), Geral.class, new Geral(), rejeitados);
		Oficina o = ler(pasta.resolve("oficina.json"), Oficina.class, new Oficina(), rejeitados);
		Rotacao rt = ler(pasta.resolve("rotacao.json"), Rotacao.class, new Rotacao(), rejeitados);
		// A null result means the file could not be read, so the current configuration is kept;
		// otherwise it is validated before it replaces the published one.
		if (g != null) {
			rejeitados.addAll(validar(g));
			geral = g;
		}
		if (o != null) {
			rejeitados.addAll(validar(o));
			oficina = o;
		}
		if (rt != null) {
			rejeitados.addAll(validar(rt));
			rotacao = rt;
		}
		// Returns "" when nothing was rejected or repaired.
		return String.join("; ", rejeitados);
	}

	/**
	 * A missing file is created, along with its folders, from the default, and that default is
	 * returned. A file whose JSON reads as null, such as an empty file, also yields the default
	 * without rewriting the file. On an I/O or parse error the message is recorded and null is
	 * returned.
	 */
	public static <T> T ler(Path arquivo, Class<T> classe, T padrao, java.util.List<String> rejeitados) {
		try {
			if (!Files.exists(arquivo)) {
				Files.createDirectories(arquivo.getParent());
				Files.writeString(arquivo, GSON.toJson(padrao) + "\n", StandardCharsets.UTF_8);
				return padrao;
			}
			T lido = GSON.fromJson(Files.readString(arquivo, StandardCharsets.UTF_8), classe);
			return lido == null ? padrao : lido;
		} catch (java.io.IOException | com.google.gson.JsonParseException e) {
			rejeitados.add(arquivo.getFileName() + ": " + e.getMessage());
			return null;
		}
	}

	/** Conserta valores ausentes ou fora da faixa e devolve os avisos. */
	public static java.util.List<String> validar(Geral g) {
		// Missing sub-objects are filled in first so that the range checks further down never read
		// through null.
		java.util.List<String> avisos = new java.util.ArrayList<>();
		if (g.custo == null) {
			g.custo = new Custo();
		}
		if (g.tetos == null) {
			g.tetos = new Tetos();
		}
		if (g.vestigios == null) {
			g.vestigios = new Vestigios();
		}
		if (g.vestigios.realidade == null) {
			g.vestigios.realidade = new PorRota(8, 10, 12);
		}
		if (g.vestigios.fin == null) {
			g.vestigios.fin = new PorFinal();
		}
		if (g.vestigios.primeira == null) {
			g.vestigios.primeira = new Primeira();
		}
		if (g.vestigios.patrulha == null) {
			g.vestigios.patrulha = new Patrulha();
		}
		if (g.vestigios.cofre == null || g.vestigios.cofre.length != 2 || g.vestigios.cofre[0] > g.vestigios.cofre[1]) {
			g.vestigios.cofre = new int[]{5, 15};
			avisos.add("vestigios.cofre inválido: [5,15]");
		}
		if (g.laboratorio == null) {
			g.laboratorio = new Laboratorio();
		}
		if (g.laboratorio.xp == null) {
			g.laboratorio.xp = new Xp();
		}
		int[] niveis = g.laboratorio.niveis;
		// For this check, niveis must be non-null, hold exactly ten values and start at 0.
		boolean ok = niveis != null && niveis.length == 10 && niveis[0] == 0;
		// The loop stops at the first value that does not grow.
		for (int i = 1; ok && i < niveis.length; i++) ok = niveis[i] > niveis[i - 1];
		if (!ok) {
			g.laboratorio.niveis = new Laboratorio().niveis;
			avisos.add("laboratorio.niveis inválido (10 valores crescentes, o 1º = 0): padrão");
		}
		if (g.ranking == null) {
			g.ranking = new Ranking();
		}
		// Replacing the whole Ranking also resets its titles and linhasMax, not only the arrays.
		if (g.ranking.faixas == null || g.ranking.premio == null || g.ranking.premioDivergencia == null
				|| g.ranking.faixas.length != g.ranking.premio.length
				|| g.ranking.faixas.length != g.ranking.premioDivergencia.length) {
			g.ranking = new Ranking();
			avisos.add("ranking: faixas/premio/premioDivergencia com tamanhos diferentes: padrão");
		}
		if (g.prestigio == null) {
			g.prestigio = new Prestigio();
		}
		if (g.ultimates == null) {
			g.ultimates = new Ultimates();
		}
		if (g.merito == null) {
			g.merito = new Merito();
		}
		if (g.dupla == null) {
			g.dupla = new Dupla();
		}
		if (g.clones == null) {
			g.clones = new Clones();
		}
		if (g.tempos == null) {
			g.tempos = new Tempos();
		}
		if (g.orcamento == null) {
			g.orcamento = new Orcamento();
		}
		if (g.liberacao == null) {
			g.liberacao = liberacaoPadrao();
		}
		if (g.tituloFinal == null) {
			g.tituloFinal = new Geral().tituloFinal;
		}
		if (g.cosmeticoFinal == null) {
			g.cosmeticoFinal = new Geral().cosmeticoFinal;
		}
		g.vidas = clamp(g.vidas, 1, 9, "vidas", avisos);
		g.vidasMax = clamp(g.vidasMax, g.vidas, 9, "vidasMax", avisos);
		g.tetos.subidasSimultaneas = clamp(g.tetos.subidasSimultaneas, 1, 64, "tetos.subidasSimultaneas", avisos);
		g.tetos.inimigosPorSubida = clamp(g.tetos.inimigosPorSubida, 1, 64, "tetos.inimigosPorSubida", avisos);
		g.tetos.inimigosModo = clamp(g.tetos.inimigosModo, 1, 1024, "tetos.inimigosModo", avisos);
		g.tetos.rajadaNpc = clamp(g.tetos.rajadaNpc, 1, 16, "tetos.rajadaNpc", avisos);
		g.tetos.fila = clamp(g.tetos.fila, 0, 512, "tetos.fila", avisos);
		g.reconexaoS = clamp(g.reconexaoS, 5, 600, "reconexaoS", avisos);
		g.protecaoS = clamp(g.protecaoS, 0, 30, "protecaoS", avisos);
		if (!(g.dupla.danoMinimo >= 0 && g.dupla.danoMinimo <= 0.5)) {
			g.dupla.danoMinimo = 0.25;
			avisos.add("dupla.danoMinimo fora de 0..0,5: 0,25");
		}
		if (!(g.custo.atalhoFator >= 1 && g.custo.atalhoFator <= 5)) {
			g.custo.atalhoFator = 1.5;
			avisos.add("custo.atalhoFator fora de 1..5: 1,5");
		}
		// ZoneId.of throws for null and for unknown ids, and both cases land in the catch.
		try {
			java.time.ZoneId.of(g.fusoSemana);
		} catch (RuntimeException e) {
			g.fusoSemana = "America/Sao_Paulo";
			avisos.add("fusoSemana inválido: America/Sao_Paulo");
		}
		if (g.instalacao == null) {
			g.instalacao = new Instalacao();
		}
		Instalacao in = g.instalacao;
		// Negated ranges also catch NaN in the three doubles below.
		if (!(in.msPorTique >= 0.5 && in.msPorTique <= 25)) {
			in.msPorTique = 3.0;
			avisos.add("instalacao.msPorTique fora de 0,5..25: 3");
		}
		if (!(in.msServidorVazio >= 0.5 && in.msServidorVazio <= 40)) {
			in.msServidorVazio = 20.0;
			avisos.add("instalacao.msServidorVazio fora de 0,5..40: 20");
		}
		if (!(in.msTpsBaixo >= 0.2 && in.msTpsBaixo <= 25)) {
			in.msTpsBaixo = 1.0;
			avisos.add("instalacao.msTpsBaixo fora de 0,2..25: 1");
		}
		in.blocosPorPedaco = clamp(in.blocosPorPedaco, 64, 4096, "instalacao.blocosPorPedaco", avisos);
		return avisos;
	}

	public static java.util.List<String> validar(Oficina o) {
		java.util.List<String> avisos = new java.util.ArrayList<>();
		if (o.itens == null) {
			o.itens = itensPadrao();
		}
		if (o.visual == null) {
			o.visual = new java.util.ArrayList<>();
		}
		if (o.melhoria == null) {
			o.melhoria = new Melhoria();
		}
		// One set serves both items and visuals, so a visual that repeats an item id is dropped,
		// and among duplicates the first one wins.
		java.util.Set<String> ids = new java.util.HashSet<>();
		// An old version only produces a warning; the conversion of tetoSemana happens item by
		// item in consertar.
		if (o.versao < 2) {
			avisos.add("oficina.json é da versão " + o.versao + " (tetos por semana): os tetoSemana valem como limite semanal; troque pelo oficina.json da 1.6 para ter os limites, requisitos e pacotes de Zeni novos");
		}
		// Ids com forma de nível (base_nN) ficam reservados para os níveis dos itens.
		o.itens.removeIf(i -> {
			// ids.add is the last test in the chain, so an item rejected for another reason does
			// not reserve its id. An item with levels may have a price of 0 because consertar
			// later takes the price of its first level.
			boolean morto = i == null || i.id == null || !i.id.matches("[a-z0-9_]{1,24}")
					|| NIVEL_ID.matcher(i.id).matches() || (i.preco <= 0 && !i.temNiveis()) || i.entrega == null || !ids.add(i.id);
			if (morto) {
				avisos.add("oficina: item inválido ignorado: " + (i == null ? "null" : i.id));
			}
			return morto;
		});
		// consertar runs only on the items that survived the filter.
		for (Item i : o.itens) {
			consertar(i, avisos);
		}
		o.visual.removeIf(i -> {
			boolean morto = i == null || i.id == null || !i.id.matches("vis_[a-z0-9_]{1,24}") || i.preco <= 0 || i.entrega == null || !ids.add(i.id);
			if (morto) {
				avisos.add("oficina: visual inválido ignorado: " + (i == null ? "null" : i.id));
			}
			return morto;
		});
		return avisos;
	}

	public static java.util.List<String> validar(Rotacao r) {
		java.util.List<String> avisos = new java.util.ArrayList<>();
		Rotacao def = new Rotacao();
		if (r.inicio == null || !r.inicio.matches("\\d{4}-W\\d{2}")) {
			r.inicio = def.inicio;
			avisos.add("rotacao.inicio inválido: " + def.inicio);
		}
		// Empty divergencias or errantes lists are kept as they are; only null is replaced.
		if (r.divergencias == null) {
			r.divergencias = def.divergencias;
		}
		if (r.errantes == null) {
			r.errantes = def.errantes;
		}
		// Unlike the lists above, an empty rotaDupla is also replaced by the default.
		if (r.rotaDupla == null || r.rotaDupla.isEmpty()) {
			r.rotaDupla = def.rotaDupla;
		}
		if (r.vitrine == null) {
			r.vitrine = new java.util.ArrayList<>();
		}
		return avisos;
	}

	/** Normaliza um item da oficina e avisa o que foi mudado ou desligado. */
	static void consertar(Item i, java.util.List<String> avisos) {
		if (i.aba == null || i.aba.isBlank()) {
			i.aba = "progressao";
		}
		if (i.sistema == null) {
			i.sistema = "";
		}
		if (i.limite == null) {
			// Old files: with no limite and tetoSemana 5, the item gets ("semana", 5); with no
			// tetoSemana, it gets no limit.
			int p = i.tetoSemana == null ? 0 : i.tetoSemana;
			i.limite = p > 0 ? new Limite(SEMANA, p) : new Limite();
		}
		i.tetoSemana = null; // campo antigo: daqui em diante vale só o limite
		Limite l = i.limite;
		// The period is trimmed and lowercased, so " Dia " is read as "dia".
		String periodo = l.periodo == null ? NENHUM : l.periodo.trim().toLowerCase(java.util.Locale.ROOT);
		// Unknown periods: ("mes", 4) becomes ("semana", 4), and ("mes", 0) becomes no limit.
		if (!periodo.equals(SEMANA) && !periodo.equals(DIA) && !periodo.equals(NENHUM)) {
			avisos.add("oficina: " + i.id + ".limite.periodo \"" + l.periodo + "\" desconhecido (semana|dia|nenhum): " + (l.qtd > 0 ? SEMANA : NENHUM));
			periodo = l.qtd > 0 ? SEMANA : NENHUM;
		}
		if (!periodo.equals(NENHUM) && l.qtd <= 0) {
			avisos.add("oficina: " + i.id + ".limite.qtd ≤ 0 com período " + periodo + ": sem limite");
			periodo = NENHUM;
		}
		// The cap applies before the period is stored, whatever the period is.
		if (l.qtd > 10000) {
			avisos.add("oficina: " + i.id + ".limite.qtd acima de 10000: 10000");
			l.qtd = 10000;
		}
		l.periodo = periodo;
		// With no period the quantity is zeroed, so teto() and chave() agree.
		if (periodo.equals(NENHUM)) {
			l.qtd = 0;
		}
		if (i.requisitos == null) {
			i.requisitos = new java.util.ArrayList<>();
		}
		// Null requirements are removed before conferir looks at their fields.
		i.requisitos.removeIf(java.util.Objects::isNull);
		for (Requisito req : i.requisitos) {
			conferir(i.id, req, avisos);
		}
		if (i.niveis != null) {
			i.niveis.removeIf(java.util.Objects::isNull);
			// Only the first ten levels are kept, so at most ids base_n1 to base_n10 can resolve.
			if (i.niveis.size() > 10) {
				avisos.add("oficina: " + i.id + " tem mais de 10 níveis: ficam os 10 primeiros");
				i.niveis = new java.util.ArrayList<>(i.niveis.subList(0, 10));
			}
			for (int p = 0; p < i.niveis.size(); p++) {
				Nivel d = i.niveis.get(p);
				if (d.requisitos == null) d.requisitos = new java.util.ArrayList<>();
				d.requisitos.removeIf(java.util.Objects::isNull);
				for (Requisito req : d.requisitos) conferir(i.id + " nível " + (p + 1), req, avisos);
				// For Zeni deliveries a level's quantity must be in 1..ZENI_MAX.
				boolean zenFora = "zeni".equals(i.entrega.tipo) && (d.qtd <= 0 || d.qtd > ZENI_MAX);
				if (d.preco <= 0 || d.qtd <= 0 || zenFora) {
					// A bad level is switched off, not removed, so later levels keep their _nN
					// numbers.
					avisos.add("oficina: " + i.id + " nível " + (p + 1) + " com preço/qtd inválido (preço > 0, qtd > 0" + ("zeni".equals(i.entrega.tipo) ? ", Zeni até " + ZENI_MAX : "") + "): nível desligado");
					d.ativo = false;
				}
			}
			if (i.temNiveis() && i.preco <= 0) {
				// The first level's price is used even if that level was switched off.
				i.preco = i.niveis.get(0).preco; // sem preço próprio: vale o do primeiro nível
			}
			// If every level is off, the whole item is switched off.
			if (i.temNiveis() && i.niveis.stream().noneMatch(n -> n.ativo)) {
				avisos.add("oficina: " + i.id + " sem nenhum nível válido: item desligado");
				i.ativo = false;
			}
		} else if ("zeni".equals(i.entrega.tipo) && (i.entrega.qtd <= 0 || i.entrega.qtd > ZENI_MAX)) {
			// Items without levels must deliver 1..ZENI_MAX Zeni, or the whole item is switched
			// off.
			avisos.add("oficina: " + i.id + " entrega de Zeni fora de 1..1000000000: item desligado");
			i.ativo = false;
		}
	}

	/**
	 * Normalizes null fields to "" and lowercases the type; unknown or incomplete requirements
	 * only add a warning and stay in the list.
	 */
	private static void conferir(String onde, Requisito r, java.util.List<String> avisos) {
		if (r.tipo == null) {
			r.tipo = "";
		}
		r.tipo = r.tipo.trim().toLowerCase(java.util.Locale.ROOT);
		if (r.id == null) {
			r.id = "";
		}
		if (r.nome == null) {
			r.nome = "";
		}
		if (!TIPOS_REQUISITO.contains(r.tipo)) {
			avisos.add("oficina: " + onde + " tem requisito de tipo \"" + r.tipo + "\" desconhecido: fica TRAVADO até corrigir");
		} else if ((r.tipo.equals("saga") || r.tipo.equals("missao") || r.tipo.equals("final") || r.tipo.equals("realidade")) && r.id.isBlank()) {
			// saga, missao, final and realidade need an id, while the other types pass this check
			// with an empty id.
			avisos.add("oficina: " + onde + " tem requisito " + r.tipo + " sem id: fica TRAVADO até corrigir");
		}
	}

	/** O teto do limite do item, ou 0 se não houver item ou limite. */
	public static int tetoSkript(String id) {
		// With the defaults, "prestigio" gives 3; "zeni_n2" resolves to a level item that shares
		// zeni's unlimited Limite and gives 0.
		Item i = item(id);
		return i == null ? 0 : i.limite().teto();
	}

	/** A chave do período do limite do item, ou vazio. */
	public static String periodoSkript(String id) {
		Item i = item(id);
		return i == null ? "" : i.limite().chave();
	}

	/** A data de hoje no fuso da semana. */
	public static String diaAtual() {
		// Reads the clock on each call, so the date changes at local midnight in the configured
		// zone.
		return dia(System.currentTimeMillis());
	}

	/** A data local do instante no fuso da semana (America/Sao_Paulo se o fuso for inválido). */
	public static String dia(long momentoMs) {
		java.time.ZoneId z;
		try {
			z = java.time.ZoneId.of(geral.fusoSemana);
		} catch (RuntimeException e) {
			z = java.time.ZoneId.of("America/Sao_Paulo");
		}
		// LocalDate.toString gives the ISO yyyy-MM-dd form.
		return java.time.Instant.ofEpochMilli(momentoMs).atZone(z).toLocalDate().toString();
	}

	private static int clamp(int v, int min, int max, String campo, List<String> avisos) {
		// Values in range pass silently; vidas 12 in 1..9 becomes 9 and adds "vidas fora de 1..9:
		// 9".
		if (v >= min && v <= max) {
			return v;
		}
		avisos.add(campo + " fora de " + min + ".." + max + ": " + Math.max(min, Math.min(max, v)));
		return Math.max(min, Math.min(max, v));
	}

	/** O item pelo id, ou o nível dele quando o id tem a forma base_nN. */
	public static Item item(String id) {
		// Exact ids are tried first; since validation drops stored items with base_nN ids, a level
		// id only matches in the second pass.
		for (Item i : oficina.itens) {
			if (i.id.equals(id)) {
				return i;
			}
		}
		// For "zeni_n2" the base "zeni" is found and doNivel builds a new Item on every call, so
		// changing it does not affect oficina; a level number beyond the list gives null.
		Object[] n = idNivel(id);
		if (n != null) {
			for (Item base : oficina.itens) {
				if (base.id.equals(n[0])) {
					return doNivel(base, (int) n[1]);
				}
			}
		}
		return null;
	}

	public static Visual visual(String id) {
		// A linear search over the current visual list; returns null when no id matches.
		for (Visual v : oficina.visual) {
			if (v.id.equals(id)) {
				return v;
			}
		}
		return null;
	}
}
