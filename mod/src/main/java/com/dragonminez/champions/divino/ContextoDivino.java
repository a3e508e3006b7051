/*
 * Defines what a divine ability can ask of its owner's game context: readings such as identity,
 * time, kit level and movement, effects such as hits, drain factors and form locks, and a set of
 * optional hooks. Only a small core is abstract; the rest have neutral defaults (false, null, NaN,
 * zero, an empty list or the string "sem_gancho"), so an implementation overrides just the
 * capabilities it supports and the others report failure instead of acting. Nested records carry
 * positions, seen targets, batch hits and ally support.
 */
package com.dragonminez.champions.divino;

import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public interface ContextoDivino {
	UUID jogadorId();
	RacaDivina raca();
	long agoraMs();

	int nivelKit();
	boolean emPvp();
	boolean item(ItemKit kit);
	double numero(String id);
	double numero(String id, boolean vinculacao);
	Movimento.Estado movimento();
	boolean passivaRacialAtiva();
	boolean suprimido();

	void evento(int tipo, int duracao, int intensidade);
	boolean golpear(UUID alvo, double multiplicador, TipoGolpe tipo, String golpeAlvo);
	/**
	 * By default the bypassVida overload drops that argument and forwards to the four-argument
	 * golpear.
	 */
	default boolean golpear(UUID alvo, double multiplicador, TipoGolpe tipo, String golpeAlvo, double bypassVida) {
		return golpear(alvo, multiplicador, tipo, golpeAlvo);
	}
	/**
	 * Batch hits are refused by default; nothing is forwarded to golpear for each target.
	 */
	default boolean golpearLote(List<AlvoGolpe> alvos, TipoGolpe tipo, String golpeAlvo, double bypassVida) { return false; }
	void fatorDreno(double multiplicador);
	default void fatorForma(double multiplicador) {}
	/**
	 * Channels for fatorRegen; fatorRegenKi below routes to KI.
	 */
	enum Regen { VIDA, KI, POSTURA }
	default void fatorRegen(Regen canal, double multiplicador) {}
	default void fatorVelocidade(double multiplicador) {}
	default void descontoCustoKi(double multiplicador) {}
	/** Atalho para fatorRegen(Regen.KI, ...). */
	default void fatorRegenKi(double multiplicador) { fatorRegen(Regen.KI, multiplicador); }
	default void guardaDesligada(boolean desligada) {}
	void bloquearForma(long ms);
	void encerrarForma(String motivo);

	default ServerPlayer jogador() { return null; }

	// Os métodos abaixo têm padrão neutro.
	default BigDecimal vidaAtual() { return BigDecimal.ZERO; }
	default BigDecimal vidaMaxima() { return BigDecimal.ZERO; }
	/**
	 * Returns life as a fraction: -1 when either value is null or the maximum is not positive,
	 * otherwise max(atual, 0) divided by the maximum at 9 decimals with HALF_EVEN and capped at 1.
	 * For example, 25 of 100 gives 0.25, 150 of 100 gives 1.0 and -10 gives 0. With the default
	 * zeros it yields -1.
	 */
	default double fracaoVida() {
		BigDecimal maximo = vidaMaxima();
		BigDecimal atual = vidaAtual();
		if (maximo == null || atual == null || maximo.signum() <= 0) return -1D;
		return atual.max(BigDecimal.ZERO).divide(maximo, 9, RoundingMode.HALF_EVEN)
				.min(BigDecimal.ONE).doubleValue();
	}
	default boolean emCena() { return false; }
	default boolean relogioParadoNaCena() { return false; }
	default Posicao posicao() { return null; }
	default String chaveMundo() { return ""; }
	default Posicao posicaoDe(UUID alvo) { return null; }
	/**
	 * The NaN default makes every ordering comparison false, so a range check such as d <= r fails
	 * when there is no reading.
	 */
	default double distanciaAte(UUID alvo) { return Double.NaN; }
	default AlvoVisto alvoNaFrente(double alcance, double angulo) { return null; }
	default List<AlvoVisto> alvosNaMira(double alcance, double angulo, int maximo) { return List.of(); }
	default List<AlvoVisto> oponentesPerto(Posicao centro, double raio, int maximo) { return List.of(); }
	default List<UUID> aliadosProximos(double raio, int maximo) { return List.of(); }
	default boolean curar(UUID alvo, double quantia, String razao) { return false; }
	default boolean curarAte(BigDecimal vidaAlvo, String razao) { return false; }
	/** Latência do dono em ms; -1 = sem leitura. */
	default int pingMs() { return -1; }
	/** Nível de lapidação do divino do dono (0 por padrão). */
	default int lapidacao() { return 0; }
	default boolean apoiarAliado(UUID alvo, ApoioAliado apoio) { return false; }
	default boolean limparLentidao() { return false; }
	default boolean pagarVida(BigDecimal quantia, BigDecimal vidaMinima) { return false; }
	default boolean roubarKi(UUID alvo, double quantia) { return false; }
	default boolean darKi(double quantia) { return false; }
	default boolean devolverPostura(double quantia) { return false; }
	default boolean impulso(UUID alvo, Posicao origem, double forca) { return false; }
	default boolean aparecerAtras(UUID alvo, double distancia) { return false; }
	default boolean acenderPassivaRacial() { return false; }
	/**
	 * Returns a new two-element array of zeros on each call, so one caller changing it cannot
	 * affect another.
	 */
	default long[] passivaRacialPedido() { return new long[]{0L, 0L}; }
	default void reduzirCura(UUID alvo, double mult, long ms) {}
	default void exaurir(long ms) {}
	default boolean cobrancaDisponivel() { return false; }
	default boolean cobrar(UUID alvo, BigDecimal quantia, boolean dono, String razao) { return false; }
	default void aviso(String textoCru) {}
	/**
	 * The default drops args and forwards only the key to the single-string aviso.
	 */
	default void aviso(String chave, Object... args) { aviso(chave); }
	default boolean deusVerdadeiro() { return false; }

	/**
	 * Every hook is absent by default, just as the hook methods below refuse with "sem_gancho"
	 * unless overridden.
	 */
	default boolean tem(Gancho gancho) { return false; }
	/**
	 * Unlike its neighbours, invocarDuplo defaults to an empty string, not "sem_gancho".
	 */
	default String invocarDuplo(GanchosII.DuploPedido pedido) { return ""; }
	default String tetoDuplos(int max, long ms) { return "sem_gancho"; }
	default String dispensarDuplo(String perfil, boolean investida) { return "sem_gancho"; }
	default String lancarProjetil(GanchosII.ProjetilPedido pedido) { return "sem_gancho"; }
	default String prenderLaco(GanchosII.LacoPedido pedido) { return "sem_gancho"; }
	default String soltarLaco(String razao) { return "sem_gancho"; }
	default String abrirZona(GanchosII.ZonaPedido pedido) { return "sem_gancho"; }
	default String fecharZona(String razao) { return "sem_gancho"; }
	default String segurarFormaDoAlvo(UUID alvo, long ms, double bases) { return "sem_gancho"; }
	default String somarRecargaAlvo(UUID alvo, String razao, long ms) { return "sem_gancho"; }
	default String provocar(double raio, long ms) { return "sem_gancho"; }
	default String frearProjeteisInimigos(Posicao centro, double raio, double md, long ms) { return "sem_gancho"; }

	default String moverDono(Posicao destino, double vel) { return "sem_gancho"; }
	/**
	 * Returns a refused trajectory carrying the same "sem_gancho" reason as the string hooks.
	 */
	default GanchosII.Trajeto tracarQuique(GanchosII.QuiquePedido pedido) {
		return GanchosII.Trajeto.recusado("sem_gancho");
	}
	default String atrasarCargaAlvo(UUID alvo, long ms) { return "sem_gancho"; }
	default String travarDono(long ms, long graciaMs) { return "sem_gancho"; }
	default String emprestarGraca(GanchosII.GracaEmprestada pedido) { return "sem_gancho"; }
	default void fatorCargaTecnica(double multiplicador) {}
	default String tecnicaSemCarga(long ms) { return "sem_gancho"; }
	default boolean tecnicaSemCargaPronta() { return false; }
	default String gastarKi(double quantia) { return "sem_gancho"; }
	default String gastarVigor(double quantia) { return "sem_gancho"; }

	/**
	 * Hook identifiers queried through tem(Gancho).
	 */
	enum Gancho {
		LEITURAS, MIRA, EFEITOS, CURA, APOIO, KI, POSTURA, VIDA_PROPRIA, IMPULSO, TELEPORTE, PASSIVA, COBRANCA,
		EMENDA, FINTA, REACAO_ALVO,
		INVOCAR_DUPLO, PROJETIL, LACO, ZONA, FORMA_DO_ALVO, TECNICA_USADA, RECARGA_ALVO, ATENCAO,
		MOVER_DONO, PROJETIL_INIMIGO,
		INTERCEPTAR, EMPRESTAR_GRACA
	}

	record AlvoVisto(UUID id, boolean jogador, Posicao posicao) {}
	record AlvoGolpe(UUID alvo, double mult) {}

	record ApoioAliado(ApoioAliado.Tipo tipo, double valor, int golpes, long duracaoMs, String id) {
		public enum Tipo { PODER, GUARDA }
	}

	record Posicao(double x, double y, double z) {
		/**
		 * Squared distance, so no square root is taken; for example (0,0,0) to (3,4,0) gives 25. A
		 * null point yields Double.MAX_VALUE, which compares greater than any finite squared
		 * distance.
		 */
		public double distancia2(Posicao outro) {
			if (outro == null) return Double.MAX_VALUE;
			double dx = x - outro.x, dy = y - outro.y, dz = z - outro.z;
			return dx * dx + dy * dy + dz * dz;
		}
	}
}
