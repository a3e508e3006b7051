package com.dragonminez.champions.torneio.cliente.tela.comunidade;

import com.dragonminez.champions.regras.HabilidadeOpcao;
import com.dragonminez.champions.regras.RegrasComunidade;
import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.torneio.comum.ArenaOpcao;
import com.dragonminez.champions.torneio.comum.BaseComunidade;
import com.dragonminez.champions.torneio.comum.DivisaoPote;
import com.dragonminez.champions.torneio.comum.FichaCriacao;
import com.dragonminez.champions.torneio.comum.FormatoLimite;
import com.dragonminez.champions.torneio.comum.LimitesComunidade;
import com.dragonminez.champions.torneio.comum.LimitesTaxa;
import com.dragonminez.champions.torneio.comum.PacotePremio;
import com.dragonminez.champions.torneio.comum.PedidoComunidade;
import com.dragonminez.champions.torneio.comum.Problema;
import com.dragonminez.champions.torneio.comum.TaxaRegras;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * O estado do assistente de criar modelo: as escolhas de cada passo e a ficha do
 * servidor, que traz os limites, as bases, as arenas, os pacotes e os problemas.
 *
 * Quem julga e sempre o servidor. Aqui ficam so os encaixes da tela: achatar os
 * valores nos limites e passos da ficha, e decidir quando conferir de novo.
 */
public final class AssistenteModelo {

	public static final int P_NOME = 0;
	public static final int P_ARENA = 1;
	public static final int P_REGRAS = 2;
	public static final int P_LUTAS = 3;
	public static final int P_HORARIO = 4;
	public static final int P_REVISAO = 5;
	public static final int PASSOS = 6;

	/**
	 * Quanto o estado tem de estar parado antes de perguntar ao servidor, e o
	 * intervalo minimo entre duas conferencias. Com um segundo so o ultimo numero
	 * de uma rajada de cliques vira pedido.
	 *
	 * Nao muda o que o botao de publicar faz: conferido() vale por igualdade de
	 * versao, nao por tempo.
	 */
	public static final long DEBOUNCE_MS = 1_000;

	/** A grade do horario de inicio: 5 minutos. */
	public static final long PASSO_HORARIO_MS = 300_000L;
	public static final int TIER_MAX = 10;
	public static final int VAGAS_SUGERIDAS = 16;

	public int passo;

	//Nome e formato.
	public String nome = "";
	public byte formato = 0;
	public byte chave = 0;
	public int vagas = 16;
	public int minimo = 4;

	//Regras. base "" = nenhuma base escolhida.
	public String base = "";
	public RegrasDeCombate.Poder poder = RegrasDeCombate.Poder.LIVRE;
	public int teto = 120;
	public RegrasDeCombate.Formas formas = RegrasDeCombate.Formas.LIVRES;
	public int tier;
	public RegrasDeCombate.Ultimates ultimates = RegrasDeCombate.Ultimates.LIVRES;
	public int ultimatesPorRound = 1;
	public RegrasDeCombate.Tecnicas tecnicas = RegrasDeCombate.Tecnicas.LIVRES;
	public RegrasDeCombate.Voo voo = RegrasDeCombate.Voo.LIVRE;
	private final Map<String, Boolean> bools = new LinkedHashMap<>();
	//As habilidades que o modelo tira de jogo, guardadas por id e separadas por
	//categoria (ultimates e tecnicas).
	private final LinkedHashSet<String> ultBanidas = new LinkedHashSet<>();
	private final LinkedHashSet<String> tecBanidas = new LinkedHashSet<>();

	//Lutas.
	public int melhorDe = 3;
	public int melhorDeFinal = 3;
	public int segundosRound = 180;
	public int cura = 100;
	public boolean ringOut = true;
	public boolean pilar = true;
	/** "" = mundo aberto, sem palco. */
	public String arena = "";
	/** "" = acompanha o modelo. Senao, o {@code id} de um pacote de premio da ficha. */
	public String pacote = "";

	//Horario, em passos de 5 minutos, dentro da janela da ficha.
	public long inicioMs;
	/** A taxa de inscricao. 0 = sem taxa. */
	public long taxa;
	/** O id da divisao do pote, "livre" para a proporcao digitada, ou "" para o
	 * padrao da ficha. */
	public String divisao = "";
	/** Os percentuais por colocacao digitados quando a divisao e livre. */
	private final List<Integer> livre = new ArrayList<>();

	//Revisao e a conferencia ao vivo.
	public static final int PASSO_LIVRE = P_REVISAO;
	/**
	 * Version of the state, bumped on every change. enviada is the version last sent to the server
	 * and respondida the version the last answer belongs to. Both start at -1 so they never match
	 * version 0 until a real round trip happens.
	 */
	private int versao;
	private int enviada = -1;
	private int respondida = -1;
	private long mudouMs;
	private long enviouMs;
	public boolean publicando;
	private FichaCriacao ficha;
	private boolean iniciado;

	//Os passos ja tocados, um bit por passo: so passos tocados mostram os problemas.
	//Um modelo recem-aberto ainda nao escolheu nada, e nao deve nascer cheio de erros.
	private int tocados;

	public AssistenteModelo() {
		ficarComoLivre();
	}

	/**
	 * Comeca os toggles como as regras livres, antes de a ficha chegar.
	 */
	private void ficarComoLivre() {
		bools.clear();
		RegrasDeCombate r = RegrasDeCombate.LIVRE;
		bools.put("kaioken", r.kaioken());
		bools.put("transmissao", r.transmissao());
		bools.put("zanzoken", r.zanzoken());
		bools.put("superDash", r.superDash());
		bools.put("agarrao", r.agarrao());
		bools.put("artefatos", r.artefatos());
		bools.put("passivasRaciais", r.passivasRaciais());
		bools.put("furia", r.furia());
		bools.put("armas", r.armas());
		bools.put("consumiveis", r.consumiveis());
		bools.put("fusao", r.fusao());
		bools.put("semCura", r.semCura());
	}

	//===== ficha =====

	public FichaCriacao ficha() {
		return ficha;
	}

	public boolean iniciado() {
		return iniciado;
	}

	public LimitesComunidade limites() {
		return ficha == null ? LimitesComunidade.VAZIO : ficha.limites();
	}

	public FormatoLimite formatoLimite() {
		return limites().formato(formato);
	}

	public List<FormatoLimite> formatosAtivos() {
		List<FormatoLimite> r = new ArrayList<>();
		for (FormatoLimite f : limites().formatos()) {
			if (f.ativo()) r.add(f);
		}
		return r;
	}

	/** O nome pelo qual o regulamento chama o formato. */
	public static String nomeFormato(byte f) {
		// Any unknown code is named 1v1.
		return switch (f) {
			case 1 -> "2v2";
			case 2 -> "ffa";
			default -> "1v1";
		};
	}

	/** Inversa: o formato de um nome do regulamento. -1 se o nome nao for conhecido. */
	public static byte formatoDoNome(String s) {
		if ("1v1".equals(s)) return 0;
		if ("2v2".equals(s)) return 1;
		if ("ffa".equals(s)) return 2;
		return -1;
	}

	/** As arenas da ficha que aceitam o formato escolhido ({@link ArenaOpcao#aceita}). */
	public List<ArenaOpcao> arenasDoFormato() {
		List<ArenaOpcao> r = new ArrayList<>();
		if (ficha == null) return r;
		String f = nomeFormato(formato);
		for (ArenaOpcao a : ficha.arenas()) {
			if (a.aceita(f)) r.add(a);
		}
		return r;
	}

	/** A arena escolhida, ou null. Releitura de {@link #arena} pelo id na ficha. */
	public ArenaOpcao arenaEscolhida() {
		if (ficha == null || arena.isEmpty()) return null;
		for (ArenaOpcao a : ficha.arenas()) {
			if (a.id().equals(arena)) return a;
		}
		return null;
	}

	/** Os pacotes de premio da ficha. Vazia sem ficha. */
	public List<PacotePremio> pacotes() {
		return ficha == null ? List.of() : ficha.pacotes();
	}

	/** O pacote escolhido, ou null = acompanha o modelo. */
	public PacotePremio pacoteEscolhido() {
		for (PacotePremio p : pacotes()) {
			if (p.id().equals(pacote)) return p;
		}
		return null;
	}

	/** Escolhe o pacote pelo id, ou volta a "acompanha o modelo" com id nulo ou
	 * vazio. Um id que nao esta entre os pacotes deixa a escolha como estava. */
	public void escolherPacote(String id) {
		if (id == null || id.isEmpty()) {
			pacote = "";
			return;
		}
		for (PacotePremio p : pacotes()) {
			if (p.id().equals(id)) {
				pacote = id;
				return;
			}
		}
	}

	/** A base escolhida, ou null sem base. */
	public BaseComunidade baseEscolhida() {
		if (ficha == null) return null;
		for (BaseComunidade b : ficha.bases()) if (b.id().equals(base)) return b;
		return null;
	}

	/** A habilidade pelo id no catalogo da ficha, para mostrar nome e elemento. */
	public HabilidadeOpcao habilidade(String id) {
		if (ficha == null) return null;
		for (HabilidadeOpcao h : ficha.habilidades()) if (h.id().equals(id)) return h;
		return null;
	}

	/**
	 * O valor que a tela mostra para um toggle. Um valor fixado pelos limites vence;
	 * senao vale o guardado. Um campo sem valor guardado vale ligado, exceto o
	 * "semCura".
	 */
	public boolean bool(String campo) {
		Boolean f = fixo(campo);
		if (f != null) return f;
		Boolean b = bools.get(campo);
		// A missing stored value counts as on for every toggle except semCura, which counts as
		// off.
		return b != null ? b : !"semCura".equals(campo);
	}

	/** O valor cravado em {@link LimitesComunidade#fixas} ("campo=true"/"campo=false"),
	 * ou null se o campo nao e um toggle travado. */
	public Boolean fixo(String campo) {
		for (String f : limites().fixas()) {
			int k = f.indexOf('=');
			// Skips entries with no '=' or with an empty name before it. A value other than true
			// or false also falls through to the next entry.
			if (k <= 0) continue;
			if (!f.substring(0, k).trim().equals(campo)) continue;
			String v = f.substring(k + 1).trim();
			if (v.equalsIgnoreCase("true")) return Boolean.TRUE;
			if (v.equalsIgnoreCase("false")) return Boolean.FALSE;
		}
		return null;
	}

	/** Se o toggle pode virar no clique. Um campo fixo nunca vira; os outros so
	 * quando os limites o declaram como interruptor. */
	public boolean podeTrocar(String campo) {
		if (fixo(campo) != null) return false;
		//O Kaioken tambem vira quando os limites deixam escolher as formas.
		if ("kaioken".equals(campo)) return limites().formasEscolha() || limites().interruptor(campo);
		return limites().interruptor(campo);
	}

	//===== o que o modelo tira de jogo =====

	/** Quantas habilidades o modelo tira de jogo. */
	public int totalBanidas() {
		return ultBanidas.size() + tecBanidas.size();
	}

	/** Se a habilidade esta suprimida neste modelo, em qualquer categoria. */
	public boolean banida(String id) {
		return ultBanidas.contains(id) || tecBanidas.contains(id);
	}

	/** Os ids suprimidos, primeiro as ultimates depois as tecnicas. */
	public List<String> banidas() {
		List<String> r = new ArrayList<>(ultBanidas);
		r.addAll(tecBanidas);
		return r;
	}

	/**
	 * Se os limites deixam tirar habilidades de jogo: uma cota positiva, alguma
	 * categoria banivel e alguma categoria marcada em {@code categoriasBaniveis}.
	 */
	public boolean podeBanir() {
		LimitesComunidade l = limites();
		// All three must hold. A positive quota alone does not let the player ban anything.
		return l.maxBanidas() > 0 && (l.banirUltimates() || l.banirTecnicas()) && l.categoriasBaniveis() != 0;
	}

	//===== as regras que a tela editou =====

	/** As regras montadas de todos os eixos e todos os toggles. */
	public RegrasDeCombate regras() {
		return new RegrasDeCombate(poder, teto, formas, tier, bool("kaioken"), ultimates, ultimatesPorRound,
				new ArrayList<>(ultBanidas), tecnicas, new ArrayList<>(tecBanidas), voo, bool("transmissao"),
				bool("zanzoken"), bool("superDash"), bool("agarrao"),
				bool("artefatos"), bool("passivasRaciais"), bool("furia"),
				bool("armas"), bool("consumiveis"), bool("fusao"), bool("semCura"));
	}

	/** O codigo das regras: o que a ficha devolveu quando o estado esta conferido,
	 * senao o calculado aqui a partir de regras(). */
	public String codigo() {
		// The server's code is used only while the state is confirmed. Any newer edit falls back
		// to the locally computed one.
		if (conferido() && ficha != null && !ficha.codigoRegras().isEmpty()) return ficha.codigoRegras();
		return regras().codigo();
	}

	//===== a coisa a publicar =====

	public PedidoComunidade pedido() {
		//Sem cobranca ou com taxa 0, o pedido sai sem taxa e sem divisao.
		boolean cobrar = cobra() && taxa > 0L;
		// The pillar is sent only for formato 2 (ffa). Other formats always send false.
		return new PedidoComunidade(nome.trim(), formato, chave, vagas, minimo, inicioMs, base, regras().paraJson().toString(),
				melhorDe, melhorDeFinal, segundosRound, ringOut, cura, formato == 2 && pilar, arena)
				.comPacote(pacote)
				.comTaxa(cobrar ? taxa : 0L, cobrar ? divisao : "", cobrar && divisaoDigitada() ? List.copyOf(livre) : List.of());
	}

	//===== tato =====

	/**
	 * Monta o estado inicial a partir da primeira ficha que permite criar.
	 *
	 * @param servidorAgora o agora do servidor, nao o do relogio local.
	 */
	void iniciar(FichaCriacao f, long servidorAgora) {
		// The encaixar methods and baseParaFormato read the ficha field, not f. recebeu stores f
		// before calling this, so both hold the same limits.
		LimitesComunidade l = f.limites();
		//O primeiro formato ativo nos limites, ou 1v1 se nenhum estiver.
		List<FormatoLimite> ativos = new ArrayList<>();
		for (FormatoLimite x : l.formatos()) if (x.ativo()) ativos.add(x);
		// Formato codes: 0 is 1v1, 1 is 2v2, 2 is ffa.
		formato = ativos.isEmpty() ? 0 : ativos.get(0).formato();
		FormatoLimite fl = l.formato(formato);
		chave = fl == null || fl.chaves().isEmpty() ? 0 : fl.chaves().get(0);
		// Starts at 16 slots, or at the format maximum if that is smaller, then refits to the
		// grid.
		vagas = encaixarVagas(fl == null ? 16 : Math.min(16, fl.vagasMax()));
		minimo = encaixarMinimo(fl == null ? 4 : fl.minimoMin());

		//A base do formato, se houver, define as regras e a partida; sem ela so a
		//partida e achatada nos limites.
		BaseComunidade b = baseParaFormato(formato);
		if (b != null) {
			aplicarBase(b);
		} else {
			ajustarPartida();
		}
		inicioMs = primeiroInicio(servidorAgora);
		taxa = encaixarTaxa(0L);
		divisao = "";
		livre.clear();
		// divisao is "" here, so the free percentages start from the default split, adjusted to
		// the allowed number of places.
		livre.addAll(TaxaRegras.ajustada(escolha().percentuais(), maxColocacoesLivre()));

		iniciado = true;
		// A fresh start is version 0 against enviada -1. mudouMs is still 0, so deveConferir fires
		// on the next tick after the debounce.
		versao = 0;
		enviada = -1;
		respondida = -1;
	}

	/** A base da ficha para o formato, ou a primeira base se nenhuma for dele; null
	 * se a ficha nao trouxer nenhuma. */
	public BaseComunidade baseParaFormato(byte f) {
		if (ficha == null || ficha.bases().isEmpty()) return null;
		for (BaseComunidade b : ficha.bases()) if (b.formato() == f) return b;
		return ficha.bases().get(0);
	}

	/** Marca o passo como visto: os problemas dele so aparecem depois disso. */
	public void tocar(int p) {
		// One bit per step index 0..5, so an int holds them all.
		tocados |= 1 << p;
	}

	public boolean tocado(int p) {
		// >> binds tighter than &, so this reads bit p.
		return (tocados >> p & 1) != 0;
	}

	/**
	 * Vai para um passo e marca o que se deixa como visto (ver {@link #tocados}).
	 */
	public void irPara(int p) {
		tocar(passo);
		// Leaving a step marks it touched. The target is clamped to 0..P_REVISAO.
		passo = Math.max(0, Math.min(P_REVISAO, p));
	}

	public void mudou(long agora) {
		// A change by the player bumps the version, restarts the debounce and marks the current
		// step touched.
		versao++;
		mudouMs = agora;
		tocar(passo);
	}

	/**
	 * Uma mudanca que nao veio do jogador: conta como nova versao, mas nao marca o
	 * passo como tocado.
	 */
	public void mudouSozinho(long agora) {
		// Restarts the debounce like mudou, but leaves the step untouched so no problems appear on
		// it yet.
		versao++;
		mudouMs = agora;
	}

	//===== formato e vagas =====

	public void escolherFormato(byte f) {
		FormatoLimite fl = limites().formato(f);
		if (fl == null || !fl.ativo()) return;
		formato = f;
		if (!fl.aceitaChave(chave)) chave = fl.chaves().isEmpty() ? 0 : fl.chaves().get(0);
		// vagasMin and vagasMax depend on the new formato, so vagas is refitted first and minimo
		// after it, since minimoMax reads vagas.
		vagas = encaixarVagas(vagas);
		minimo = encaixarMinimo(minimo);
		//Se a arena escolhida nao aceita o novo formato, volta ao mundo aberto.
		ArenaOpcao a = arenaEscolhida();
		// A stale arena id would never match arenasDoFormato. Clearing it keeps the choice valid
		// for the new format.
		if (a != null && !a.aceita(nomeFormato(f))) arena = "";
		encaixarLivre();
		//Enquanto o passo das regras nao foi tocado, a base do novo formato entra
		//sozinha; depois disso as regras escolhidas ficam.
		if (!tocado(P_REGRAS)) {
			BaseComunidade b = baseParaFormato(f);
			if (b != null) aplicarBase(b);
		}
	}

	/** So uma chave que o formato aceita. */
	public void escolherChave(byte k) {
		FormatoLimite fl = formatoLimite();
		if (fl != null && fl.aceitaChave(k)) chave = k;
	}

	/** 2 no 2v2, 1 nos demais. */
	public int passoVagas() {
		return formato == 1 ? 2 : 1;
	}

	public int vagasMin() {
		FormatoLimite fl = formatoLimite();
		int v = fl == null ? 2 : fl.vagasMin();
		//De 2 em 2 ninguem alcanca um valor impar: o minimo sobe ao par seguinte.
		return passoVagas() == 2 && v % 2 != 0 ? v + 1 : v;
	}

	public int vagasMax() {
		FormatoLimite fl = formatoLimite();
		int v = fl == null ? vagasMin() : fl.vagasMax();
		// An odd maximum drops to the even below. The result never falls under vagasMin, so with
		// min 3 and max 3 in 2v2 both become 4.
		if (passoVagas() == 2 && v % 2 != 0) v--;
		return Math.max(vagasMin(), v);
	}

	/** Dentro dos limites e no passo do formato. */
	public int encaixarVagas(int v) {
		int lo = vagasMin();
		int hi = vagasMax();
		int p = passoVagas();
		v = Math.max(lo, Math.min(hi, v));
		// After clamping, an odd value moves up one unless that passes hi. Otherwise it moves
		// down.
		if (p == 2 && v % 2 != 0) v = v + 1 <= hi ? v + 1 : v - 1;
		return v;
	}

	public int minimoMin() {
		FormatoLimite fl = formatoLimite();
		int v = Math.max(2, fl == null ? 2 : fl.minimoMin());
		return passoVagas() == 2 && v % 2 != 0 ? v + 1 : v;
	}

	/** Nunca acima das vagas. */
	public int minimoMax() {
		// With fewer vagas than the minimum's floor, the floor wins and minimo can exceed vagas.
		return Math.max(minimoMin(), vagas);
	}

	public int encaixarMinimo(int v) {
		int lo = minimoMin();
		int hi = minimoMax();
		v = Math.max(lo, Math.min(hi, v));
		// Same even rounding as vagas. The final max keeps the result at or above lo after a step
		// down.
		if (passoVagas() == 2 && v % 2 != 0) v = v + 1 <= hi ? v + 1 : v - 1;
		return Math.max(lo, v);
	}

	public void mudarVagas(int sinal) {
		// One click moves a whole step, 2 in 2v2. Minimum and free places follow, because
		// minimoMax reads vagas and the place count depends on vagas.
		vagas = encaixarVagas(vagas + sinal * passoVagas());
		minimo = encaixarMinimo(minimo);
		encaixarLivre();
	}

	public void mudarMinimo(int sinal) {
		minimo = encaixarMinimo(minimo + sinal * passoVagas());
	}

	/** So escolhe o que esta na lista do formato; outro id deixa a arena como estava. */
	public void escolherArena(String id) {
		for (ArenaOpcao a : arenasDoFormato()) {
			if (a.id().equals(id)) {
				arena = id;
				return;
			}
		}
	}

	//===== as regras =====

	/**
	 * Aplica a base: as regras dela e as escolhas da partida, achatadas no que os
	 * limites atuais permitem. Null nao muda nada.
	 */
	public void aplicarBase(BaseComunidade b) {
		if (b == null) return;
		base = b.id();
		RegrasDeCombate r = lerRegras(b.regrasJson());
		poder = r.poder();
		teto = encaixarTeto(r.tetoPercent());
		formas = r.formas();
		// Tier kept in 0..10.
		tier = Math.max(0, Math.min(10, r.formaTierMax()));
		ultimates = r.ultimates();
		//Dentro de [1, ultimatesPorRoundMaximo] dos limites.
		ultimatesPorRound = Math.max(1, Math.min(Math.max(1, limites().ultimatesPorRoundMaximo()),
				r.ultimatesPorRound()));
		tecnicas = r.tecnicas();
		voo = r.voo();
		bools.clear();
		bools.put("kaioken", r.kaioken());
		bools.put("transmissao", r.transmissao());
		bools.put("zanzoken", r.zanzoken());
		bools.put("superDash", r.superDash());
		bools.put("agarrao", r.agarrao());
		bools.put("artefatos", r.artefatos());
		bools.put("passivasRaciais", r.passivasRaciais());
		bools.put("furia", r.furia());
		bools.put("armas", r.armas());
		bools.put("consumiveis", r.consumiveis());
		bools.put("fusao", r.fusao());
		bools.put("semCura", r.semCura());
		//As habilidades que a base ja tira de jogo.
		ultBanidas.clear();
		ultBanidas.addAll(r.ultimatesBloqueadas());
		tecBanidas.clear();
		tecBanidas.addAll(r.tecnicasBloqueadas());
		//As escolhas da partida vem da base, achatadas nas opcoes dos limites.
		melhorDe = b.melhorDe();
		melhorDeFinal = b.melhorDeFinal();
		segundosRound = b.segundosRound();
		ringOut = b.ringOut();
		cura = b.curaEntreRoundsPercent();
		ajustarPartida();
	}

	/** Leva as escolhas da partida para a opcao mais perto que os limites oferecem.
	 * Um round sem tempo (0) fica quando os limites o permitem. */
	private void ajustarPartida() {
		LimitesComunidade l = limites();
		melhorDe = maisPerto(l.melhorDe(), melhorDe);
		melhorDeFinal = maisPerto(l.melhorDeFinal(), melhorDeFinal);
		// An untimed round (0) survives only when the limits allow it. Any other value is snapped
		// to the offered durations.
		if (segundosRound != 0 || !l.semTempo()) segundosRound = maisPerto(l.segundosRound(), segundosRound);
		cura = maisPerto(l.curaEntreRounds(), cura);
	}

	/** A opcao mais perto de v; v mesmo se estiver entre as opcoes ou se nao houver opcoes. */
	static int maisPerto(List<Integer> opcoes, int v) {
		// Strict < keeps the earlier option on a tie. Options [1,3,5] with v=4 give 3.
		if (opcoes == null || opcoes.isEmpty() || opcoes.contains(v)) return v;
		int melhor = opcoes.get(0);
		for (int o : opcoes) {
			if (Math.abs(o - v) < Math.abs(melhor - v)) melhor = o;
		}
		return melhor;
	}

	/** Le as regras do JSON da base. JSON vazio vira "{}"; JSON invalido ou que nao
	 * seja um objeto vira as regras livres. */
	static RegrasDeCombate lerRegras(String json) {
		try {
			// parseString throws a RuntimeException on malformed JSON, and that is caught below.
			JsonElement e = JsonParser.parseString(json == null || json.isBlank() ? "{}" : json);
			return e.isJsonObject() ? RegrasDeCombate.deJson(e.getAsJsonObject()) : RegrasDeCombate.LIVRE;
		} catch (RuntimeException invalido) {
			return RegrasDeCombate.LIVRE;
		}
	}

	/** Achata o teto na faixa e no passo dos limites. */
	public int encaixarTeto(int t) {
		LimitesComunidade l = limites();
		int lo = l.tetoMinimo();
		int hi = Math.max(lo, l.tetoMaximo());
		int p = Math.max(1, l.tetoPasso());
		t = Math.max(lo, Math.min(hi, t));
		// Snaps to the nearest step counted from lo. With lo 50, hi 125 and step 10, t=125 gives
		// k=round(7.5)=8 and v=130. The loop then brings it down to 120.
		int k = Math.round((float) (t - lo) / p);
		//O arredondamento pode passar do maximo: desce de passo em passo ate caber.
		int v = lo + k * p;
		while (v > hi) v -= p;
		return Math.max(lo, v);
	}

	/** Um passo do teto para cima ou para baixo. */
	public void mudarTeto(int sinal) {
		teto = encaixarTeto(teto + sinal * Math.max(1, limites().tetoPasso()));
	}

	/**
	 * O clique na regua: a posicao vira valor na faixa e cai no passo, como os + e -.
	 */
	public void tetoPelaPosicao(float frac) {
		LimitesComunidade l = limites();
		teto = encaixarTeto(Math.round(l.tetoMinimo()
				+ Math.max(0f, Math.min(1f, frac)) * (l.tetoMaximo() - l.tetoMinimo())));
	}

	public float fracTeto() {
		LimitesComunidade l = limites();
		int span = l.tetoMaximo() - l.tetoMinimo();
		// A zero or inverted range returns 0 and avoids dividing by zero.
		return span <= 0 ? 0f : (float) (teto - l.tetoMinimo()) / span;
	}

	public void mudarTier(int sinal) {
		tier = Math.max(0, Math.min(10, tier + sinal));
	}

	/** Dentro de 1..ultimatesPorRoundMaximo dos limites. */
	public void mudarUltimatesPorRound(int sinal) {
		ultimatesPorRound = Math.max(1, Math.min(Math.max(1, limites().ultimatesPorRoundMaximo()), ultimatesPorRound + sinal));
	}

	/** Vira o toggle, se {@link #podeTrocar} deixa. Devolve se mudou, para o chamador
	 * tocar um som so quando ha o que ouvir. */
	public boolean alternar(String campo) {
		if (!podeTrocar(campo)) return false;
		// Stores the inverse of the value on screen. A fixed field never gets here, because
		// podeTrocar refuses it.
		bools.put(campo, !bool(campo));
		return true;
	}

	//===== o que o modelo tira de jogo =====

	/**
	 * Tira do jogo, ou devolve, a habilidade. Uma nova so entra enquanto a cota
	 * {@code maxBanidas} dos limites nao foi atingida.
	 *
	 * @return se mudou alguma coisa (false tambem para null).
	 */
	public boolean alternarBanida(HabilidadeOpcao h) {
		if (h == null) return false;
		// Category 0 goes to ultimates. Any other category goes to tecnicas.
		LinkedHashSet<String> s = h.categoria() == 0 ? ultBanidas : tecBanidas;
		//Devolver e sempre permitido.
		if (s.remove(h.id())) return true;
		//Uma nova alem da cota o servidor recusaria no pedido.
		if (totalBanidas() >= limites().maxBanidas()) return false;
		s.add(h.id());
		return true;
	}

	/** Devolve ao jogo de uma vez (o chip da lista). */
	public boolean removerBanida(String id) {
		// Non-short-circuit | so the id is removed from both sets even when the first had it.
		return ultBanidas.remove(id) | tecBanidas.remove(id);
	}

	/** Esvazia a lista; devolve se havia alguma. */
	public boolean limparBanidas() {
		boolean tinha = totalBanidas() > 0;
		ultBanidas.clear();
		tecBanidas.clear();
		return tinha;
	}

	//===== o horario =====

	/**
	 * O primeiro inicio permitido: agora mais o minimo dos limites, arredondado para
	 * cima ao passo de 5 minutos.
	 */
	public long primeiroInicio(long agora) {
		long a = agora + limites().inicioMinimoMinutos() * 60_000L;
		// Ceiling to the 5-minute grid anchored at the epoch. a=400_000 gives 600_000. floorDiv
		// keeps the rounding correct for negative values.
		return Math.floorDiv(a + PASSO_HORARIO_MS - 1, PASSO_HORARIO_MS) * PASSO_HORARIO_MS;
	}

	public long ultimoInicio(long agora) {
		long b = agora + limites().inicioMaximoMinutos() * 60_000L;
		//Nunca abaixo do primeiro, mesmo se a janela for menor que o passo.
		return Math.max(primeiroInicio(agora), Math.floorDiv(b, PASSO_HORARIO_MS) * PASSO_HORARIO_MS);
	}

	/**
	 * Encaixa o inicio na janela, no passo de 5 minutos (a ancora e o epoch).
	 * Devolve se o valor mudou.
	 */
	public boolean encaixarInicio(long agora) {
		long antes = inicioMs;
		// Floors to the grid before clamping, so the result is always on the grid and inside
		// [primeiroInicio, ultimoInicio].
		long v = Math.floorDiv(inicioMs, PASSO_HORARIO_MS) * PASSO_HORARIO_MS;
		v = Math.max(primeiroInicio(agora), Math.min(ultimoInicio(agora), v));
		inicioMs = v;
		return v != antes;
	}

	/** Move o inicio e o encaixa de novo. */
	public void moverInicio(long deltaMs, long agora) {
		inicioMs += deltaMs;
		encaixarInicio(agora);
	}

	/** Os dias da janela, no maximo 8. */
	public List<LocalDate> dias(long agora, ZoneId zona) {
		List<LocalDate> r = new ArrayList<>();
		LocalDate d = dia(primeiroInicio(agora), zona);
		LocalDate fim = dia(ultimoInicio(agora), zona);
		// Inclusive of the last day of the window, and never more than 8 entries.
		for (int i = 0; i < 8 && !d.isAfter(fim); i++, d = d.plusDays(1)) r.add(d);
		return r;
	}

	public static LocalDate dia(long ms, ZoneId zona) {
		return Instant.ofEpochMilli(ms).atZone(zona).toLocalDate();
	}

	/**
	 * Troca o dia mantendo a hora do dia, e encaixa na janela.
	 */
	public void escolherDia(LocalDate d, long agora, ZoneId zona) {
		// Keeps the wall-clock time in the given zone. ZonedDateTime.of shifts a time that falls
		// in a DST gap, and encaixarInicio then puts it back on the grid.
		LocalTime h = Instant.ofEpochMilli(inicioMs).atZone(zona).toLocalTime();
		inicioMs = ZonedDateTime.of(d, h, zona).toInstant().toEpochMilli();
		encaixarInicio(agora);
	}

	/**
	 * Quando abre o check-in: o inicio menos os minutos de check-in dos limites.
	 */
	public long checkinMs() {
		return inicioMs - limites().checkinMinutos() * 60_000L;
	}

	//===== a conferencia ao vivo e a publicacao =====

	/**
	 * Se vale conferir agora: ha versao ainda nao enviada, ela ficou parada por
	 * {@link #DEBOUNCE_MS}, e o ultimo envio foi ha pelo menos o mesmo tempo.
	 */
	public boolean deveConferir(long agora) {
		// Two timers: the state must have been still for a second, and the last send must be a
		// second old. A burst of clicks therefore yields one request, not one per click.
		return iniciado && !publicando
				&& versao != enviada
				&& agora - mudouMs >= DEBOUNCE_MS
				&& agora - enviouMs >= DEBOUNCE_MS;
	}

	public void conferiu(long agora) {
		enviada = versao;
		enviouMs = agora;
	}

	/** Se ha uma conferencia enviada ainda sem resposta. */
	public boolean esperando() {
		return enviada != respondida;
	}

	public boolean conferido() {
		// Both must equal versao. An edit made after a send bumps versao, so the answer to the
		// older send arrives but no longer counts as confirmation.
		return iniciado && respondida == versao && enviada == versao;
	}

	public void publicou(long agora) {
		// Counts as a send, so the reply sets respondida. publicando also keeps deveConferir from
		// sending a check while the publish is pending.
		publicando = true;
		enviada = versao;
		enviouMs = agora;
	}

	/**
	 * @return o id criado quando a ficha o traz (o da publicacao em curso, ou um
	 * {@code criadoId} nao negativo); -1 quando nao ha.
	 */
	public int recebeu(FichaCriacao f, long servidorAgora) {
		if (f == null) return -1;
		LimitesTaxa antes = limitesTaxa();
		ficha = f;
		//Limites de taxa novos podem invalidar a escolha: se ela precisou mudar, a
		//versao muda e o estado e conferido de novo.
		if (iniciado && !antes.equals(limitesTaxa()) && seguirLimitesTaxa()) versao++;
		// A ficha that does not allow creating leaves the wizard uninitialized. The next ficha
		// gets another chance to call iniciar.
		if (!iniciado) {
			if (f.podeCriar()) iniciar(f, servidorAgora);
			return -1;
		}
		// The answer is credited to the last version sent, whatever is in flight. A change made
		// meanwhile keeps versao ahead, so conferido() stays false.
		respondida = enviada;
		if (publicando) {
			publicando = false;
			// During publication criadoId is passed through as is, including a negative value.
			// Outside it, any negative id becomes -1.
			return f.criadoId();
		}
		return f.criadoId() >= 0 ? f.criadoId() : -1;
	}

	/**
	 * Se o botao de publicar abre: estado conferido, ficha que permite criar e
	 * nenhum problema que bloqueia.
	 */
	public boolean podePublicar() {
		// ficha is never null here: iniciado only becomes true inside iniciar, which recebeu calls
		// after storing the ficha.
		return iniciado && !publicando && conferido()
				&& ficha.podeCriar()
				&& !Problema.algumBloqueia(problemas());
	}

	/**
	 * Os problemas da ficha mais os locais da taxa, sem repetir campo e chave.
	 */
	public List<Problema> problemas() {
		if (ficha == null || !iniciado) return List.of();
		List<Problema> locais = problemasTaxa();
		//Enquanto a conferencia corre, a ficha ainda e a de antes: os problemas de
		//taxa e divisao dela ficam de fora, e valem os locais.
		boolean emDia = conferido();
		List<Problema> r = new ArrayList<>(ficha.problemas().size() + locais.size());
		for (Problema p : ficha.problemas()) {
			// Fields 11 and 12 are the fee and pot-split problems. passoDoCampo places them on the
			// fights step.
			boolean daTaxa = p.campo() == 11 || p.campo() == 12;
			if (daTaxa && !emDia) continue;
			r.add(p);
		}
		for (Problema p : locais) {
			boolean tem = false;
			// A local problem is added only when no ficha problem has the same campo and chave.
			// When both exist, the server's version is shown.
			for (Problema x : r) tem |= x.campo() == p.campo() && x.chave().equals(p.chave());
			if (!tem) r.add(p);
		}
		return r;
	}

	//===== o passo de cada problema =====

	/**
	 * O passo onde aparece o campo de um problema. Campos desconhecidos ficam na
	 * revisao.
	 */
	public static int passoDoCampo(byte campo) {
		return switch (campo) {
			case 1, 2, 3, 4, 5 -> P_NOME;
			case 6 -> P_HORARIO;
			case 7 -> P_ARENA;
			case 8 -> P_REGRAS;
			case 9, 10, 11, 12 -> P_LUTAS;
			default -> P_REVISAO;
		};
	}

	/** Os problemas de um campo, para desenhar sob a linha dele. */
	public List<Problema> problemasDoCampo(byte campo) {
		List<Problema> r = new ArrayList<>();
		for (Problema p : problemas()) if (p.campo() == campo) r.add(p);
		return r;
	}

	/** Se o passo tem um erro que bloqueia, para o indicador da barra. Um aviso nao
	 * conta. */
	public boolean erroNoPasso(int p) {
		for (Problema x : problemas()) {
			if (x.bloqueia() && passoDoCampo(x.campo()) == p) return true;
		}
		return false;
	}

	public int bloqueantes() {
		int n = 0;
		for (Problema p : problemas()) if (p.bloqueia()) n++;
		return n;
	}

	/**
	 * Se o passo deve mostrar seus problemas: sempre na revisao, e nos outros so
	 * depois de tocados ou ja deixados para tras.
	 */
	public boolean mostrarProblemas(int p) {
		// The review step always shows problems. The others show them once touched, or once the
		// player has moved past them.
		return p == P_REVISAO || tocado(p) || passo > p;
	}

	//===== a taxa de inscricao =====

	/** Os limites de taxa que a ficha entregou. Nunca nulo. */
	public LimitesTaxa limitesTaxa() {
		return ficha == null ? LimitesTaxa.DESLIGADO : ficha.taxa();
	}

	/** Se o torneio pode cobrar taxa. */
	public boolean cobra() {
		return limitesTaxa().cobra();
	}

	/** Se os limites aceitam a taxa zerada (minimo nao positivo). */
	public boolean semTaxaPermitida() {
		return limitesTaxa().minimo() <= 0;
	}

	/** A menor taxa paga: o minimo arredondado para cima a um multiplo do passo —
	 * "minimo 2500" com passo 1000 oferece 3000. 0 quando nao se cobra ou quando
	 * ela passaria do maximo. */
	public long taxaMinimaPaga() {
		LimitesTaxa l = limitesTaxa();
		long p = l.passo();
		// Ceiling to a step multiple. A minimum of 0 counts as 1, so with step 1000 the cheapest
		// paid fee is 1000, not 0.
		long v = (Math.max(1, l.minimo()) + p - 1) / p * p;
		return cobra() && v <= l.maximo() ? v : 0L;
	}

	/** O maximo, arredondado para baixo a um multiplo do passo, nunca abaixo da
	 * menor taxa paga. */
	public long taxaMaxima() {
		LimitesTaxa l = limitesTaxa();
		return cobra() ? Math.max(taxaMinimaPaga(), l.maximo() / l.passo() * l.passo()) : 0L;
	}

	/** A taxa na grade: 0 ou um multiplo do passo na faixa paga. Um valor nao
	 * positivo vira 0 quando o zero e permitido, senao a menor taxa paga. */
	public long encaixarTaxa(long v) {
		long lo = taxaMinimaPaga();
		// lo is 0 when nothing can be charged, or when even the cheapest step is above the
		// maximum. Only a zero fee exists then.
		if (lo <= 0) return 0L;
		if (v <= 0) return semTaxaPermitida() ? 0L : lo;
		long p = limitesTaxa().passo();
		// Rounds to the nearest step, then clamps into the paid range. With step 1000, 2400
		// becomes 2000, and is raised to lo if lo is 3000.
		long k = Math.round((double) v / p) * p;
		return Math.max(lo, Math.min(taxaMaxima(), k));
	}

	/** Um passo, ou dez no grande. Abaixo da menor taxa paga so existe o zero,
	 * quando permitido. */
	public void mudarTaxa(int sinal, boolean grande) {
		long lo = taxaMinimaPaga();
		if (lo <= 0) {
			taxa = 0L;
			return;
		}
		//Descer da menor taxa paga vai ao zero, se permitido.
		if (sinal < 0 && taxa <= lo) {
			taxa = semTaxaPermitida() ? 0L : lo;
			return;
		}
		//Do zero, subir vai direto a menor taxa paga.
		if (taxa <= 0) {
			taxa = sinal > 0 ? lo : encaixarTaxa(0L);
			return;
		}
		long p = limitesTaxa().passo() * (grande ? 10 : 1);
		// max(lo, ...) stops a big step down (ten steps) from landing below the cheapest paid fee.
		// Only the branch above reaches zero.
		taxa = encaixarTaxa(Math.max(lo, taxa + sinal * p));
	}

	public boolean podeBaixarTaxa() {
		return taxa > (semTaxaPermitida() ? 0L : taxaMinimaPaga());
	}

	public boolean podeSubirTaxa() {
		return taxa < taxaMaxima();
	}

	/** O slider: cai no degrau mais proximo. Perto do zero, o lado pro zero. */
	public void taxaPelaPosicao(float frac) {
		long hi = taxaMaxima();
		long lo = taxaMinimaPaga();
		if (hi <= 0) {
			taxa = 0L;
			return;
		}
		// Maps 0..1 onto 0..hi. With lo 3000 and hi 10000, frac 0.1 gives 1000, and 2000 < 3000
		// makes it 0 when zero is allowed. Frac 0.2 gives 2000, which snaps up to 3000.
		long v = Math.round(Math.max(0f, Math.min(1f, frac)) * hi);
		//Abaixo da metade da menor taxa paga, mais perto do zero.
		taxa = semTaxaPermitida() && v * 2 < lo ? 0L : encaixarTaxa(Math.max(lo, v));
	}

	public float fracTaxa() {
		long hi = taxaMaxima();
		return hi <= 0 ? 0f : Math.max(0f, Math.min(1f, (float) taxa / hi));
	}

	//===== a divisao do pote =====

	/** A divisao escolhida, ou a padrao dos limites. */
	public String divisaoAtual() {
		return divisao.isEmpty() ? limitesTaxa().divisaoPadrao() : divisao;
	}

	public boolean divisaoDigitada() {
		return "livre".equals(divisaoAtual());
	}

	/** As divisoes que os limites oferecem, na ordem da ficha. */
	public List<DivisaoPote> divisoes() {
		return limitesTaxa().divisoes();
	}

	/** Quantas colocacoes o pote pode premiar, pelo formato e pelas vagas. */
	public int colocacoesPossiveis() {
		return TaxaRegras.colocacoesPossiveis(formato, vagas);
	}

	/** O maximo de colocacoes na divisao livre: o menor entre os limites e as
	 * possiveis, nunca abaixo de 1. */
	public int maxColocacoesLivre() {
		return Math.max(1, Math.min(limitesTaxa().maxColocacoesPagas(), colocacoesPossiveis()));
	}

	/** Troca a divisao se os limites permitem. Ao entrar na livre, os percentuais
	 * comecam pelos da divisao atual. */
	public boolean escolherDivisao(String id) {
		LimitesTaxa l = limitesTaxa();
		if ("livre".equals(id)) {
			if (!l.divisaoLivre()) return false;
			// Percentages are seeded only when entering the free split. Choosing it again keeps
			// the typed values.
			if (!divisaoDigitada()) {
				List<Integer> base = escolha().percentuais();
				livre.clear();
				// An empty current split starts the free one at a single place of 100.
				livre.addAll(TaxaRegras.ajustada(base.isEmpty() ? List.of(100) : base, maxColocacoesLivre()));
			}
			divisao = id;
			return true;
		}
		if (l.divisao(id) == null) return false;
		divisao = id;
		return true;
	}

	public List<Integer> livre() {
		return List.copyOf(livre);
	}

	public int somaLivre() {
		int s = 0;
		for (int p : livre) s += p;
		return s;
	}

	/**
	 * Muda o percentual da colocacao i, dentro de 1..100. Devolve se mudou.
	 */
	public boolean mudarLivre(int i, int delta) {
		if (i < 0 || i >= livre.size() || delta == 0) return false;
		// Only the single value is held in 1..100. The sum of all places is not kept at 100 here.
		int v = Math.max(1, Math.min(100, livre.get(i) + delta));
		if (v == livre.get(i)) return false;
		livre.set(i, v);
		return true;
	}

	public boolean podeAdicionarColocacao() {
		return livre.size() < maxColocacoesLivre();
	}

	/** Poe uma nova colocacao ao fim da lista. */
	public boolean adicionarColocacao() {
		if (!podeAdicionarColocacao()) return false;
		if (livre.isEmpty()) {
			livre.add(100);
			return true;
		}
		int soma = somaLivre();
		int ultimo = livre.get(livre.size() - 1);
		//Usa o que falta para 100, ate o valor da ultima. Se ja esta em 100, a nova
		//parcela sai da primeira colocacao.
		int novo = soma < 100 ? Math.min(ultimo, 100 - soma) : 0;
		// At 100 already, the new place is cut from the first. [70,30] becomes [60,30,10]. The
		// first never drops below 1, so the sum can then exceed 100.
		if (novo <= 0) {
			novo = Math.max(1, Math.min(ultimo, 10));
			livre.set(0, Math.max(1, livre.get(0) - novo));
		}
		livre.add(novo);
		return true;
	}

	/** Tira a ultima colocacao e passa a parte dela para a primeira. */
	public boolean removerColocacao() {
		if (livre.size() <= 1) return false;
		int v = livre.remove(livre.size() - 1);
		// Capped at 100, so the removed share can be partly lost and the sum drop below 100.
		livre.set(0, Math.min(100, livre.get(0) + v));
		return true;
	}

	/** Quando o maximo de colocacoes desce, o excedente sai do fim e a parte dele
	 * vai para a primeira. */
	private void encaixarLivre() {
		// The loop stops at one place at the latest, because removerColocacao refuses to go below
		// that.
		while (livre.size() > maxColocacoesLivre() && removerColocacao()) {}
	}

	/** A divisao resolvida para a previa, com ou sem taxa. */
	public TaxaRegras.Escolha escolha() {
		return TaxaRegras.escolher(divisao, List.copyOf(livre), limitesTaxa(), colocacoesPossiveis());
	}

	/** Os problemas locais da taxa e da divisao, validados ja na tela. Vazio antes de
	 * iniciar, ou quando nao se cobra e a taxa e 0. */
	public List<Problema> problemasTaxa() {
		if (!iniciado || (!cobra() && taxa <= 0)) return List.of();
		List<Problema> r = new ArrayList<>(2);
		Problema t = TaxaRegras.validarTaxa(taxa, limitesTaxa());
		if (t != null) r.add(t);
		//A divisao so pesa quando ha taxa.
		if (taxa > 0) {
			Problema d = escolha().problema();
			if (d != null) r.add(d);
		}
		return r;
	}

	/** O pote da previa: taxa vezes vagas. */
	public long poteEstimado() {
		// The pot assumes every slot pays the fee.
		return taxa <= 0 ? 0L : taxa * vagas;
	}

	/** O premio da previa: o pote menos as partes da casa e do anfitriao. */
	public long premioEstimado() {
		LimitesTaxa l = limitesTaxa();
		return TaxaRegras.premio(poteEstimado(), l.casaPercent(), l.anfitriaoPercent());
	}

	/** A previa por colocacao, ja em valor — so quando a divisao vale. */
	public List<Long> valoresEstimados() {
		TaxaRegras.Escolha e = escolha();
		return e.ok() ? TaxaRegras.valores(premioEstimado(), e.percentuais()) : List.of();
	}

	/** Os limites de taxa mudaram: encaixa a taxa, volta ao padrao uma divisao que
	 * sumiu, corta as colocacoes livres que passaram do maximo, e devolve se algo
	 * mudou. */
	private boolean seguirLimitesTaxa() {
		long t = encaixarTaxa(taxa);
		boolean mudou = t != taxa;
		taxa = t;
		LimitesTaxa l = limitesTaxa();
		// A free split disappears when the limits stop allowing it. A named one disappears when
		// its id is no longer offered. "" is the default and never disappears.
		boolean some = "livre".equals(divisao)
				? !l.divisaoLivre()
				: !divisao.isEmpty() && l.divisao(divisao) == null;
		if (some) {
			divisao = "";
			mudou = true;
		}
		int antes = livre.size();
		encaixarLivre();
		// Counts both a fee or split change and places cut by the new maximum. Any of them makes
		// recebeu bump the version.
		return mudou || antes != livre.size();
	}

	/**
	 * Os toggles como a tela os mostra, por campo, para os testes.
	 */
	Map<String, Boolean> boolsParaTeste() {
		Map<String, Boolean> m = new HashMap<>();
		for (String c : RegrasComunidade.CAMPOS_BOOLEANOS) m.put(c, bool(c));
		return m;
	}

}
