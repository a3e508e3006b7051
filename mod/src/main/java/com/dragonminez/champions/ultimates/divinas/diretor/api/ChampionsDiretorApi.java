package com.dragonminez.champions.ultimates.divinas.diretor.api;

import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.ultimates.divinas.diretor.ConfigDiretor;
import com.dragonminez.champions.ultimates.divinas.diretor.DiretorDivino;
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.familias.api.ChampionsUltimatesDivinasApi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Superfície pública do Diretor para addons: consulta de roteiros, chaves do Diretor e ensaio de técnicas.
 *
 * <p>{@link #versao()} primeiro; falhas devolvem false/-1/""/null e deixam o detalhe em
 * {@link #ultimoErro()}. Nunca lança. O ENSAIO exige a thread do servidor.</p>
 */
public final class ChampionsDiretorApi {

	private ChampionsDiretorApi() {
	}

	/**
	 * Volatile because calls may come from any thread. Concurrent calls overwrite each other, and
	 * the last writer wins.
	 */
	private static volatile String ultimoErro = "";

	/** Detalhe da última chamada que falhou. Chamada bem-sucedida apaga. */
	public static String ultimoErro() {
		return ultimoErro;
	}

	private static <T> T ok(final T v) {
		ultimoErro = "";

		return v;
	}

	private static <T> T erro(final String m, final T v) {
		ultimoErro = m;

		return v;
	}

	/** Normaliza o id da técnica: minúsculo, sem espaços, com o sufixo {@code _ultimate}. */
	private static String id(final String tecnica) {
		// Null or blank gives "" with no suffix. " Kamehameha " becomes "kamehameha_ultimate", and
		// an id already ending in _ultimate is kept as is.
		final String t = tecnica == null ? "" : tecnica.trim().toLowerCase(Locale.ROOT);

		return t.isEmpty() || t.endsWith("_ultimate") ? t : t + "_ultimate";
	}

	public static int versao() {
		// The same number is written into the estado line, so keep both in step.
		return 6;
	}

	/** As técnicas com roteiro no registro, separadas por vírgula. */
	public static String tecnicas() {
		return ok(String.join(",", DiretorDivino.tecnicas()));
	}

	/** A técnica TEM roteiro no registro? */
	public static boolean temRoteiro(final String tecnica) {
		// A missing roteiro is a valid false answer, so the error text is cleared rather than set.
		return ok(DiretorDivino.de(id(tecnica)) != null);
	}

	/** Quantos planos o roteiro tem. -1 sem roteiro. */
	public static int planos(final String tecnica) {
		final var r = DiretorDivino.de(id(tecnica));
		if (r == null) {
			return erro("sem roteiro: " + tecnica, -1);
		}
		return ok(r.quantosPlanos());
	}

	/** Duração do roteiro em ticks. -1 sem roteiro. */
	public static int duracao(final String tecnica) {
		final var r = DiretorDivino.de(id(tecnica));
		if (r == null) {
			return erro("sem roteiro: " + tecnica, -1);
		}
		return ok(r.duracao());
	}

	/**
	 * Uma linha que resume o roteiro: duração, planos, closes de rosto e mão, impact frames, peças,
	 * câmera lenta e avisos. "" sem roteiro.
	 */
	public static String ficha(final String tecnica) {
		final var r = DiretorDivino.de(id(tecnica));
		if (r == null) {
			return erro("sem roteiro: " + tecnica, "");
		}
		return ok(r.tecnica() + ": " + r.duracao() + " ticks, " + r.quantosPlanos() + " planos, "
				+ "closes rosto " + r.closes(Osso.OLHOS, Osso.CABECA)
				+ " e mão " + r.closes(Osso.MAO_DIREITA, Osso.MAO_ESQUERDA, Osso.MAOS)
				+ ", impact frames " + r.quantosImpactos() + ", peças " + r.pecas().size()
				+ (r.mexeNoTempo() ? ", câmera lenta" : "")
				+ (r.avisos().isEmpty() ? "" : ", avisos: " + String.join("; ", r.avisos())));
	}

	/** A técnica está sendo dirigida, segundo a configuração do Diretor? */
	public static boolean ativo(final String tecnica) {
		return ok(ConfigDiretor.ativo(id(tecnica)));
	}

	/**
	 * Lê uma chave do Diretor: {@code ativo}, {@code camera}, {@code tela}, {@code mundo}, {@code pecas},
	 * ou qualquer id de técnica (ligada se não estiver entre as desligadas).
	 */
	public static boolean chave(final String nome) {
		final var c = ConfigDiretor.chaves();
		// Only "ativo" takes the JVM switch into account. Any other name goes through id, so "foo"
		// checks "foo_ultimate" and null checks "".
		final boolean v = switch (nome == null ? "" : nome.trim().toLowerCase(Locale.ROOT)) {
			case "ativo" -> c.ativo() && !ConfigDiretor.desligadoNaJvm();
			case "camera" -> c.camera();
			case "tela" -> c.tela();
			case "mundo" -> c.mundo();
			case "pecas" -> c.pecas();
			default -> !c.desligadas().contains(id(nome));
		};

		return ok(v);
	}

	/** Grava a chave {@code diretor.<nome>}; {@code pessoal} escolhe onde ela é gravada. */
	public static boolean definirChave(final String nome, final boolean valor, final boolean pessoal) {
		final String n = nome == null ? "" : nome.trim().toLowerCase(Locale.ROOT);
		// Checked after trim and lowercase, so " Camera " is accepted as "camera". On failure the
		// other API's error text is copied here.
		if (!n.matches("[a-z0-9_]{1,64}")) {
			return erro("chave inválida: " + nome, false);
		}
		return ChampionsUltimatesDivinasApi.definirValor("diretor." + n, String.valueOf(valor), pessoal)
				? ok(true)
				: erro(ChampionsUltimatesDivinasApi.ultimoErro(), false);
	}

	/** Linha única com o estado atual das chaves (já com o desligado da JVM aplicado). */
	public static String estado() {
		final var c = ConfigDiretor.chaves();
		return ok("diretor v6 ativo=" + (c.ativo() && !ConfigDiretor.desligadoNaJvm())
				+ " camera=" + c.camera()
				+ " tela=" + c.tela()
				+ " mundo=" + c.mundo()
				+ " pecas=" + c.pecas()
				+ " roteiros=" + DiretorDivino.tecnicas().size()
				+ ((c.desligadas().isEmpty() ? "" : " desligadas=" + String.join(",", c.desligadas())))
				+ (ConfigDiretor.desligadoNaJvm()
				? " (desligado na JVM)"
				: ""));
	}

	/**
	 * Ensaia uma técnica do jogador (nick ou uuid) em {@code vitima} (nick ou uuid); sem vítima, usa a
	 * entidade viva mais perto e de frente do jogador, até 24 blocos. Devolve se a cena aceitou.
	 */
	public static boolean ensaiar(final String jogador, final String tecnica, final String vitima) {
		final var p = jogador(jogador);
		if (p == null) {
			return false;
		}

		final LivingEntity alvo;
		// A blank name counts as no victim and falls back to perto.
		if (vitima == null || vitima.isBlank()) {
			alvo = perto(p);
		} else {
			alvo = vitima(p, vitima.trim());
		}

		if (alvo == null) {
			return erro("sem vítima para o ensaio", false);
		}

		return ensaiar(p, tecnica, alvo);
	}

	/** Variante para quem já tem o {@link ServerPlayer}; sem alvo, usa {@link #perto}. */
	public static boolean ensaiar(final ServerPlayer p, final String tecnica, final LivingEntity alvo) {
		// This overload does not check the server thread itself, so callers must already be on it.
		final String t = id(tecnica);
		final LivingEntity v = alvo != null ? alvo : perto(p);

		if (v == null) {
			return erro("sem vítima para o ensaio (24 blocos)", false);
		}

		return ChampionsCinematicService.ensaiar(p, v, t)
				? ok(true)
				: erro("a cena recusou (técnica sem registro, mão ocupada, corpo em outra cena, vítima longe ou protegida)", false);
	}

	/** Cancela o ensaio do jogador. */
	public static boolean cortarEnsaio(final String jogador) {
		final var p = jogador(jogador);

		// When jogador fails it has already set the error, so this only adds the false.
		return p != null && ok(ChampionsCinematicService.cancelarEnsaio(p));
	}

	/**
	 * A vítima mais perto e de frente do jogador, até 24 blocos e à vista dele. Suportes de armadura e
	 * jogadores em criativo ou espectador não contam.
	 */
	private static LivingEntity perto(final ServerPlayer p) {
		final var c = new ArrayList<>(p.m_9236_().m_6443_(LivingEntity.class,
				p.m_20191_().m_82400_(24),
				e -> e != p && e.m_6084_() && !(e instanceof ArmorStand)
						&& !(e instanceof ServerPlayer sp && (sp.m_5833_() || sp.m_7500_()))
						&& p.m_142582_(e)));

		// distância ao quadrado, com bônus para quem está na direção do olhar
		c.sort(Comparator.comparingDouble(e -> e.m_20280_(p) - 400
				* Math.max(0, e.m_146892_().m_82546_(p.m_146892_()).m_82541_().m_82526_(p.m_20252_(1f)))));

		// Lowest score wins. If the look term is 1 for a target dead ahead at 10 blocks, that
		// target scores 100 - 400 = -300 and beats one 5 blocks behind, which scores 25.
		return c.isEmpty() ? null : c.get(0);
	}

	/** A vítima pelo nick exato de um jogador conectado, ou pelo uuid de uma entidade viva. */
	private static LivingEntity vitima(final ServerPlayer p, final String nome) {
		final var server = p.m_20194_();
		final var porNome = server == null ? null : server.m_6846_().m_11255_(nome);
		if (porNome != null) {
			// A nick that matches the player himself gives no victim, and the uuid lookup is not
			// tried.
			return porNome == p ? null : porNome;
		}

		try {
			// A name that is not a uuid ends in null through the catch.
			final var e = ((ServerLevel) p.m_9236_()).m_8791_(UUID.fromString(nome));
			return e instanceof LivingEntity le && le != p ? le : null;
		} catch (final IllegalArgumentException ignorado) {
			return null;
		}
	}

	/** Jogador conectado pelo nick exato ou pelo uuid. Só na thread do servidor. */
	private static ServerPlayer jogador(final String nome) {
		final var server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) {
			return erro("servidor parado", null);
		}
		// This is checked before any lookup, so a call off the server thread always fails with
		// this message.
		if (!server.m_18695_()) {
			return erro("fora da thread do servidor", null);
		}

		final String alvo = nome == null ? "" : nome.trim();
		// The exact nick is tried first, then the uuid.
		var p = server.m_6846_().m_11255_(alvo);
		if (p == null) {
			try {
				p = server.m_6846_().m_11259_(UUID.fromString(alvo));
			} catch (final IllegalArgumentException ignorado) {
				// não é uuid: fica sem jogador
			}
		}

		return p == null ? erro("jogador fora do servidor: " + nome, null) : p;
	}
}
