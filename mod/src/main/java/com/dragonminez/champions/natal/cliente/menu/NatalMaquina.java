package com.dragonminez.champions.natal.cliente.menu;

import java.util.HashSet;
import java.util.Set;

/**
 * A regra da abertura de presentes, sem Minecraft na conta — por isso da pra
 * testar sem subir o jogo e sem mexer em tela nenhuma.
 *
 * <p>Voce escolhe um presente, pede pra abrir, e a revelacao anda em etapas:
 * abrindo, carta, resumo. Cada clique avanca uma etapa.
 *
 * <p>Esta maquina <b>nao abre presente por conta propria</b>: ela pede ao servidor
 * e espera a resposta do dia pedido. Se a resposta nao chega, ela pede a lista de
 * presentes antes de pedir de novo. Quando o dia vira, ela pede a lista e marca o
 * momento pra HUD quebrar a mesa.
 */
public final class NatalMaquina {

	public enum Estado {
		/** Menu fechado. */
		FECHADO,
		/** Quadro entrando. */
		ENTRANDO,
		/** Mesa geral, nenhum presente focado. */
		GERAL,
		/** Presente focado. */
		FOCO,
		/** Pediu abrir ou ver; espera a resposta do servidor. */
		ESPERANDO,
		/** Animacao de abrir. Pode ser pulada. */
		ABRINDO,
		/** Carta montada. */
		CARTA,
		/** Resumo da revelacao. */
		RESUMO
	}

	/** Quem de fato manda os pacotes. */
	public interface Envio {
		void abrir(int dia);

		/** Pede de novo a revelacao de um presente ja aberto. */
		void ver(int dia);

		void pedirPresentes();

		/** Compra no bazar. */
		void comprar(String idBazar);
	}

	/** Quais momentos ja foram vistos. */
	public interface Memoria {
		boolean pulada(String chaveIntro);

		void marcar(String chaveIntro);
	}

	// Tempos em ms. Ficam aqui so pra dar pra testar sem relogio de verdade.
	public long entradaMs = 900;
	/** Quanto tempo espera a confirmacao antes de pedir a lista de presentes. */
	public long esperaMs = 4000;

	/** Espera antes de repetir um pedido recusado com "ocupado". */
	public long ocupadoMs = 450;

	/** Momento, a partir de t0, em que a abertura vira carta. */
	public long tCarta = 2300;
	/** Momento, a partir de t0, em que a carta vira resumo. */
	public long tResumo = 3500;

	private final Envio envio;
	private final Memoria memoria;

	private Estado estado = Estado.FECHADO;
	private long desde;
	private long t0;
	private int foco;
	private int esperado;
	private String erro;
	private NatalPintor.Revelacao rev;

	/** Quantas vezes o pedido atual ja foi mandado. */
	private int tentativas;

	/** Ta perguntando ao servidor o que sobrou, antes de repetir um pedido. */
	private boolean sincronizando;

	/** Ja repetiu ocupado. Na segunda, quem manda e o servidor. */
	private boolean ocupadoTentado;

	/** Ate quando esperar pra repetir ocupado. -1 = nao ta esperando nada. */
	private long reenviarEm = -1;

	private long viradaPedida = -1;

	public NatalMaquina(Envio envio, Memoria memoria) {
		this.envio = envio;
		this.memoria = memoria;
	}

	public Estado estado() { return estado; }
	public int foco() { return foco; }
	public int esperado() { return esperado; }
	public String erro() { return erro; }
	public NatalPintor.Revelacao revelacao() { return rev; }
	public boolean esperando() { return estado == Estado.ESPERANDO; }
	public boolean revelando() { return estado == Estado.ABRINDO || estado == Estado.CARTA
			|| estado == Estado.RESUMO; }

	private void ir(Estado novo, long agora) {
		estado = novo;
		desde = agora;
	}

	/** Abre o menu. Tudo zerado: nada de erro velho, foco velho, revelacao velha. */
	public void abrirTela(long agora) {
		ir(Estado.ENTRANDO, agora);
		foco = 0;
		erro = null;
		rev = null;
		sincronizando = false;
		reenviarEm = -1;
	}

	public void fecharTela() {
		estado = Estado.FECHADO;
		// consumidos survives close and reopen, so days already seen in this instance stay marked.
		esperado = 0;
		sincronizando = false;
		reenviarEm = -1;
		comprando = null;
	}

	/** Progresso da entrada do quadro, 0..1. */
	public double entrada(long agora) {
		if (estado == Estado.ENTRANDO) return Math.min(1, (agora - desde) / (double) entradaMs);
		return estado == Estado.FECHADO ? 0 : 1;
	}

	/** Segundos desde t0 durante a revelacao; -1 fora dela. */
	public double tempoAbertura(long agora) {
		return revelando() ? (agora - t0) / 1000.0 : -1;
	}

	/** Foca um dia. Ignora fora de GERAL/FOCO. */
	public void selecionar(int dia, long agora) {
		if (estado != Estado.GERAL && estado != Estado.FOCO) return;
		if (dia < 1 || dia > 29) return;
		foco = dia;
		erro = null;
		ir(Estado.FOCO, agora);
	}

	/** Em FOCO sai do presente; durante a revelacao avanca um passo. Devolve se tratou. */
	public boolean voltar(long agora) {
		if (estado == Estado.FOCO) {
			foco = 0;
			erro = null;
			ir(Estado.GERAL, agora);
			return true;
		}
		if (estado == Estado.ESPERANDO) {
			// Enquanto espera o servidor, o voltar e engolido.
			return true;
		}
		if (revelando()) {
			clique(agora);
			return true;
		}
		return false;
	}

	/**
	 * Pede a abertura de um presente. Recusa silencioso se ha bloqueio ou se o dia
	 * nao pode ser aberto. Devolve se o pedido saiu.
	 */
	public boolean pedirAbrir(int dia, NatalDados d, long agora) {
		if (estado != Estado.GERAL && estado != Estado.FOCO) return false;
		if (dia < 1 || dia > 29) return false;
		// Any entry in bloqueio blocks every opening, whatever the day.
		if (!d.bloqueio.isEmpty() || !d.podeAbrir.contains(dia)) return false;
		foco = dia;
		esperado = dia;
		erro = null;
		sincronizando = false;
		ocupadoTentado = false;
		tentativas = 1;
		reenviarEm = -1;
		ir(Estado.ESPERANDO, agora);
		envio.abrir(dia);
		return true;
	}

	/**
	 * Pede de novo a revelacao de um presente que ja esta aberto. Responde pela
	 * mesma onPresenteAberto().
	 */
	public boolean rever(int dia, NatalDados d, long agora) {
		if (estado != Estado.GERAL && estado != Estado.FOCO) return false;
		if (dia < 1 || dia > 29) return false;
		// dia - 1 indexes dias, and the 1..29 check above keeps it in range.
		if (d.dias[dia - 1].estado != 0) return false;
		foco = dia;
		esperado = dia;
		erro = null;
		sincronizando = false;
		ocupadoTentado = false;
		tentativas = 1;
		reenviarEm = -1;
		// Forgetting the day lets the confirmation of a revisit play again instead of counting as
		// a repeat.
		consumidos.remove(dia);
		ir(Estado.ESPERANDO, agora);
		envio.ver(dia);
		return true;
	}

	// Os dias que este cliente JA viu revelados. Sem isso uma confirmacao repetida
	// dispara a animacao de abrir de novo.
	private final Set<Integer> consumidos = new HashSet<>();

	// ======================= compra no bazar =======================
	private String comprando;
	private String erroCompra;
	private String comprado;
	private long compraDesde;
	public long compraEsperaMs = 4000;

	/**
	 * Pede a compra de um item do bazar. Recusa se ja tem uma em andamento.
	 */
	public boolean pedirCompra(String idBazar, long agora) {
		if (comprando != null || idBazar == null || idBazar.isEmpty()) return false;
		comprando = idBazar;
		erroCompra = null;
		comprado = null;
		compraDesde = agora;
		envio.comprar(idBazar);
		return true;
	}

	public String comprando() { return comprando; }
	public String erroCompra() { return erroCompra; }
	public String comprado() { return comprado; }

	public void onBazarResultado(String idBazar, boolean ok, String motivo) {
		// Only the result for the purchase in progress counts. A different id, or one arriving
		// after the timeout, is dropped.
		if (comprando == null || !comprando.equals(idBazar)) return;
		if (ok) comprado = idBazar;
		else erroCompra = (motivo == null || motivo.isEmpty()) ? "falha" : motivo;
		comprando = null;
	}

	/**
	 * A resposta do servidor a um pedido de abrir ou ver. So vale se for do dia
	 * esperado. Devolve se a animacao de abrir comecou.
	 */
	public boolean onPresenteAberto(String dia, boolean ok, String motivo,
					NatalPintor.Revelacao revelacao, long agora) {
		int d;
		// A null or non-numeric day is ignored without touching any state.
		try { d = Integer.parseInt(dia == null ? "" : dia.trim()); } catch (NumberFormatException e) { return false; }
		if (estado != Estado.ESPERANDO || d != esperado) {
			// Resposta que nao era esperada: so registra o dia como ja visto.
			if (ok) consumidos.add(d);
			return false;
		}
		if (!ok) {
			// Ocupado: repete uma vez depois de ocupadoMs.
			if ("ocupado".equals(motivo) && !ocupadoTentado) {
				// ocupadoTentado is cleared only by a new pedirAbrir or rever, so one request gets
				// one busy repeat.
				ocupadoTentado = true;
				reenviarEm = agora + ocupadoMs;
				return false;
			}
			erro = (motivo == null || motivo.isEmpty()) ? "falha" : motivo;
			esperado = 0;
			sincronizando = false;
			reenviarEm = -1;
			ir(Estado.FOCO, agora);
			return false;
		}
		// Confirmacao repetida do mesmo dia nao pode tocar de novo.
		if (revelacao == null || !consumidos.add(d)) {
			esperado = 0;
			ir(Estado.FOCO, agora);
			return false;
		}
		rev = revelacao;
		esperado = 0;
		sincronizando = false;
		reenviarEm = -1;
		erro = null;

		// Pulou essa intro depois de vê-la uma vez: entra direto no resumo.
		boolean pulada = memoria != null && memoria.pulada("natal.abrir." + d);
		if (pulada) {
			// t0 is moved back so tempoAbertura continues from the summary mark. With tResumo 3500
			// it reports 3.5 seconds right away.
			t0 = agora - tResumo;
			ir(Estado.RESUMO, agora);
		} else {
			// Comeca a animacao de abrir.
			t0 = agora;
			ir(Estado.ABRINDO, agora);
		}
		// True only when the opening animation starts. A skipped intro returns false even though
		// the revelation is shown.
		return !pulada;
	}

	/** Chegou a lista atualizada dos presentes. */
	public void onPresentes(NatalDados d, long agora) {
		if (estado != Estado.ESPERANDO || !sincronizando || esperado <= 0) return;
		// State 0 is the same test rever accepts as opened.
		boolean aberto = d.dias[esperado - 1].estado == 0;
		// Operator precedence reads this as (not opened and not openable) or three sends made.
		// tentativas starts at 1 and each resync adds one, so a request goes out at most three
		// times. The ocupado repeat is not counted.
		if (!aberto && !d.podeAbrir.contains(esperado) || tentativas >= 3) {
			// Sem como repetir: desiste com erro.
			erro = "semresposta";
			esperado = 0;
			sincronizando = false;
			ir(Estado.FOCO, agora);
			return;
		}
		sincronizando = false;
		tentativas++;
		// Restarts the esperaMs window for the resent request.
		desde = agora;
		// Forgets this day so that a confirmation recorded earlier, while not waiting, does not
		// turn the answer to this resend into a repeat.
		consumidos.remove(esperado);
		// Ja aberto: pede so a revelacao; senao, pede a abertura de novo.
		if (aberto) envio.ver(esperado);
		else envio.abrir(esperado);
	}

	/**
	 * Cada clique avanca um passo da revelacao: abrindo -> carta -> resumo -> mesa.
	 */
	public void clique(long agora) {
		switch (estado) {
			case ABRINDO:
				// pula a animacao e marca a intro como vista.
				t0 = agora - tCarta;
				if (memoria != null && rev != null) memoria.marcar("natal.abrir." + rev.dia);
				ir(Estado.CARTA, agora);
				break;
			case CARTA:
				// adianta pro resumo.
				t0 = agora - tResumo;
				ir(Estado.RESUMO, agora);
				break;
			case RESUMO:
				// volta pra mesa.
				rev = null;
				foco = 0;
				ir(Estado.GERAL, agora);
				break;
			default:
				break;
		}
	}

	/**
	 * Avanca os estados por tempo, refaz pedidos sem resposta e pede a lista
	 * quando o dia vira.
	 */
	public void tick(NatalDados d, long agora) {
		switch (estado) {
			case ABRINDO:
				if (agora - t0 >= tCarta) ir(Estado.CARTA, agora);
				break;
			case CARTA:
				if (agora - t0 >= tResumo) ir(Estado.RESUMO, agora);
				break;
			case ENTRANDO:
				if (agora - desde >= entradaMs) ir(Estado.GERAL, agora);
				break;
			case ESPERANDO:
				if (reenviarEm >= 0 && agora >= reenviarEm) {
					reenviarEm = -1;
					desde = agora;
					envio.abrir(esperado);
				} else if (reenviarEm < 0 && !sincronizando && agora - desde >= esperaMs) {
					sincronizando = true;
					desde = agora;
					envio.pedirPresentes();
				} else if (sincronizando && agora - desde >= esperaMs) {
					// Nem a lista chegou: desiste.
					erro = "semresposta";
					esperado = 0;
					sincronizando = false;
					ir(Estado.FOCO, agora);
				}
				break;
			default:
				break;
		}
		// Compra sem resposta: destrava o botao depois de uns segundos, sem segurar.
		if (comprando != null && agora - compraDesde >= compraEsperaMs) {
			comprando = null;
			erroCompra = "semresposta";
		}
		if (estado == Estado.FECHADO || d == null) return;
		// viradaPedida makes each proximaVirada value trigger a single list request and a single
		// estilhacoEm mark. Zero or negative means no turnover is scheduled.
		if (d.proximaVirada > 0 && agora >= d.proximaVirada && viradaPedida != d.proximaVirada) {
			viradaPedida = d.proximaVirada;
			estilhacoEm = agora;
			envio.pedirPresentes();
		}
	}

	// Momento em que o dia virou, pra HUD animar a quebra da mesa.
	private long estilhacoEm = -1;

	public long estilhacoEm() { return estilhacoEm; }
}
