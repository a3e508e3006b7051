package com.dragonminez.champions.fauna.espaco;

import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.SpaceTechniqueBounds;
import com.dragonminez.champions.fauna.espaco.pop.Materializador;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * A fauna espacial dentro do servidor de verdade: motor, f\u00e1brica de corpos, limpeza e a chave,
 * al\u00e9m dos limites das t\u00e9cnicas no mundo comum e no espa\u00e7o.
 *
 * <p>O motor recebe a f\u00e1brica e o comportamento, ent\u00e3o aqui o {@link Comportamento} \u00e9 um
 * espelho que CONTA o que o motor lhe diz:
 * <ul>
 *   <li>desligada: nada nasce e nem a f\u00e1brica \u00e9 chamada;</li>
 *   <li>ligada, o grupo nasce completo e perto do observador;</li>
 *   <li>aus\u00eancia descarta, n\u00e3o mata ({@code DISCARDED}) e dispara {@code aoSair};</li>
 *   <li>a vaga segue viva, ent\u00e3o renasce quando o observador volta;</li>
 *   <li>chunk descarregado: nada nasce e nada carrega chunk.</li>
 * </ul>
 */
@GameTestHolder("dragonminez_fauna")
@PrefixGameTestTemplate(false)
public final class FaunaEspacoMotorGameTests {
	/**
	 * Only static test methods live here, so the class is never instantiated.
	 */
	private FaunaEspacoMotorGameTests() {}

	/** Um Mob real e inerte, usado como corpo da fauna nos testes. */
	static final class CorpoDeTeste extends Mob {
		CorpoDeTeste(EntityType<? extends Mob> tipo, Level nivel) {
			super(tipo, nivel);
			m_20242_(true);
			f_19794_ = true; // sem colisao
			m_21557_(true);  // sem IA
		}
	}

	/** Contadores do que o motor fez: corpos criados, preparados, sa\u00eddas e abates. */
	static final class Contas {
		final AtomicInteger criados = new AtomicInteger();
		final AtomicInteger preparados = new AtomicInteger();
		final AtomicInteger sairam = new AtomicInteger();
		final AtomicInteger abates = new AtomicInteger();
		final List<Mob> corpos = new ArrayList<>();
	}

	/**
	 * Builds a motor whose vaga source always returns the same list, whatever the observer, radius
	 * or time. Any filtering by distance or chunk state therefore has to come from the motor
	 * itself, and that is what these tests check.
	 */
	private static Materializador materializador(Contas c, List<Materializador.VagaReal> vagas) {
		Comportamento comp = new Comportamento() {
			// Always accepts the body and records it, so the tests can inspect every body the
			// motor prepared.
			@Override public boolean preparar(Mob corpo, FaunaNascimento n) {
				c.preparados.incrementAndGet();
				c.corpos.add(corpo);
				return true;
			}
			@Override public void passo(FaunaGrupo g, int passos, long agoraMs) {}
			// Counts exits per call, not per body. The ligado test expects 1 for a group of 3.
			@Override public void aoSair(FaunaGrupo g, String motivo) { c.sairam.incrementAndGet(); }
		};
		FaunaPremiosGancho premios = abate -> c.abates.incrementAndGet();
		return new Materializador(
				(nivel, o, raio, agora) -> vagas,
				d -> comp,
				(d, nivel) -> {
					// Counted before the type check, so a factory call that returns null is still
					// counted as a creation.
					c.criados.incrementAndGet();
					EntityType<Mob> t = FaunaEspacoEntidades.tipo(d);
					return t == null ? null : new CorpoDeTeste(t, nivel);
				},
				() -> List.of(premios));
	}

	/**
	 * The 3 here matches the group of 3 that the ligado test expects after materializing.
	 */
	private static Materializador.VagaReal vagaMo(String id, Vec3 p) {
		return new Materializador.VagaReal(id, Especies.MO,
				p.f_82479_, p.f_82480_, p.f_82481_, 3, 42L, Regiao.ORBITA_TERRA, "");
	}

	/**
	 * Counts fauna mobs really present in the world, independent of the motor's own tallies. A
	 * body the motor lost track of still shows up here.
	 */
	private static int vivosPerto(ServerLevel nivel, Vec3 centro, double raio) {
		return nivel.m_6443_(Mob.class, new AABB(centro, centro).m_82400_(raio), FaunaEspacoEntidades::ehFauna).size();
	}

	/** Desligada: o motor roda, mas o grupo nem nasce e a f\u00e1brica nem \u00e9 chamada. */
	@GameTest(templateNamespace = "dragonminez_fauna", template = "empty", batch = "fauna_motor_desligado")
	public static void desligadoNadaNasce(GameTestHelper h) {
		// The switch is global, so the previous value is saved and restored in finally. This keeps
		// one test's setting from leaking into another batch.
		boolean antes = FaunaEspacoChave.ligada();
		FaunaEspacoChave.definir(false);
		try {
			ServerLevel nivel = h.m_177100_();
			Vec3 aqui = h.m_177227_(new Vec3(1.5, 2, 1.5));
			Contas c = new Contas();
			// The vaga sits 3 blocks off in x and z, well within range, so only the switch can
			// explain an empty result.
			Materializador m = materializador(c, List.of(vagaMo("T:desligado", aqui.m_82520_(3, 0, 3))));

			m.reavaliar(nivel, List.of(new Materializador.Observador(UUID.randomUUID(), null, aqui)),
					System.currentTimeMillis(), 20.0);

			h.m_246336_(m.corpos() == 0, "desligado: 0 corpos, veio " + m.corpos());
			h.m_246336_(c.criados.get() == 0, "desligado: a f\u00e1brica nem \u00e9 chamada, veio " + c.criados.get());
			h.m_246336_(vivosPerto(nivel, aqui, 16) == 0, "desligado: nenhum corpo da fauna no mundo");
		} finally {
			FaunaEspacoChave.definir(antes);
		}
		h.m_177412_();
	}

	/** Ligada: o grupo nasce inteiro, e a aus\u00eancia recolhe SEM morte. */
	@GameTest(templateNamespace = "dragonminez_fauna", template = "empty", batch = "fauna_motor_ligado")
	public static void ligadoNascePertoESomeLonge(GameTestHelper h) {
		boolean antes = FaunaEspacoChave.ligada();
		FaunaEspacoChave.definir(true);
		// Se a JVM veta a fauna, a chave n\u00e3o liga e o teste falharia sem dizer o porqu\u00ea.
		h.m_246336_(FaunaEspacoChave.ligada(),
				"a JVM veta a fauna (-Ddragonminez.champions.faunaEspaco=false): rode sem o veto");
		try {
			ServerLevel nivel = h.m_177100_();
			Vec3 aqui = h.m_177227_(new Vec3(1.5, 2, 1.5));
			Vec3 vaga = aqui.m_82520_(3, 0, 3);
			// A vaga precisa estar em chunk carregado para o motor poder materializar.
			h.m_246336_(nivel.m_143340_(net.minecraft.core.BlockPos.m_274446_(vaga)),
					"o ch\u00e3o do teste tem de estar carregado");
			Contas c = new Contas();
			Materializador m = materializador(c, List.of(vagaMo("T:ligado", vaga)));
			// One fixed id for the whole test, so the motor sees the same observer leave and come
			// back.
			UUID id = UUID.randomUUID();

			m.reavaliar(nivel, List.of(new Materializador.Observador(id, null, aqui)),
					System.currentTimeMillis(), 20.0);

			h.m_246336_(m.corpos() == 3, "ligado: o grupo de 3 nasce, veio " + m.corpos());
			h.m_246336_(c.criados.get() == 3 && c.preparados.get() == 3, "3 criados e preparados, veio "
					+ c.criados.get() + "/" + c.preparados.get());
			h.m_246336_(m.grupos().size() == 1, "1 grupo, veio " + m.grupos().size());
			for (Mob corpo : c.corpos) {
				h.m_246336_(corpo.isAddedToWorld() && !corpo.m_213877_(), "corpo no mundo");
				// The vaga is 3 blocks off in x and z, about 4.24 blocks from the observer, so 64
				// is a loose bound.
				h.m_246336_(corpo.m_20182_().m_82554_(aqui) <= 64, "nasce perto do jogador");
				h.m_246336_(nivel.m_143340_(corpo.m_20183_()), "nasce em chunk carregado");
				h.m_246336_("T:ligado".equals(corpo.getPersistentData()
								.m_128461_("dmz_fauna_espaco_vaga")),
						"marca da vaga");
			}
			h.m_246336_(vivosPerto(nivel, vaga, 32) == 3, "3 corpos da fauna no mundo");

			// Longe: a vaga n\u00e3o morreu; o GRUPO foi embora. Descarta, n\u00e3o mata.
			m.reavaliar(nivel, List.of(new Materializador.Observador(id, null, aqui.m_82520_(5000, 0, 0))),
					System.currentTimeMillis(), 20.0);

			h.m_246336_(m.corpos() == 0, "longe: 0 corpos, veio " + m.corpos());
			for (Mob corpo : c.corpos) {
				// DISCARDED, not a death, is what keeps the reward hook silent below.
				h.m_246336_(corpo.m_213877_() && corpo.m_146911_() == Entity.RemovalReason.DISCARDED,
						"descartado, n\u00e3o morto");
			}
			h.m_246336_(c.abates.get() == 0, "aus\u00eancia n\u00e3o \u00e9 morte: 0 abates, veio " + c.abates.get());
			h.m_246336_(c.sairam.get() == 1, "o comportamento soube da sa\u00edda: " + c.sairam.get());

			// A vaga segue viva: o observador volta e o grupo renasce.
			m.reavaliar(nivel, List.of(new Materializador.Observador(id, null, aqui)),
					System.currentTimeMillis(), 20.0);
			// The factory is called again for the respawn, so c.criados now totals 6; only the
			// motor's live count is checked.
			h.m_246336_(m.corpos() == 3, "a vaga segue viva: renasce com 3, veio " + m.corpos());

			// Cleans up so that no fauna body stays in the shared test world.
			m.limparTudo("teste");
			h.m_246336_(m.corpos() == 0 && vivosPerto(nivel, vaga, 32) == 0, "limpo no fim");
		} finally {
			FaunaEspacoChave.definir(antes);
		}
		h.m_177412_();
	}

	/** Chunk descarregado: a f\u00e1brica nem \u00e9 chamada e nenhum chunk \u00e9 carregado. */
	@GameTest(templateNamespace = "dragonminez_fauna", template = "empty", batch = "fauna_motor_chunk")
	public static void chunkDescarregadoNaoNasceNemCarrega(GameTestHelper h) {
		boolean antes = FaunaEspacoChave.ligada();
		FaunaEspacoChave.definir(true);
		try {
			ServerLevel nivel = h.m_177100_();
			// Far enough that the chunk should not be loaded. For example, block x 48001 >> 4
			// gives chunk 3000.
			Vec3 longe = h.m_177227_(new Vec3(1.5, 2, 1.5)).m_82520_(48000, 0, 48000);
			int cx = net.minecraft.core.BlockPos.m_274446_(longe).m_123341_() >> 4;
			int cz = net.minecraft.core.BlockPos.m_274446_(longe).m_123343_() >> 4;
			// If this chunk were already loaded, the checks below would prove nothing, so the test
			// fails with a hint instead.
			h.m_246336_(!nivel.m_7726_().m_5563_(cx, cz), "o chunk de teste j\u00e1 estava carregado: mude a dist\u00e2ncia");

			Contas c = new Contas();
			Materializador m = materializador(c, List.of(vagaMo("T:chunk", longe.m_82520_(2, 0, 2))));
			m.reavaliar(nivel, List.of(new Materializador.Observador(UUID.randomUUID(), null, longe)),
					System.currentTimeMillis(), 20.0);

			h.m_246336_(m.corpos() == 0, "chunk fora: 0 corpos, veio " + m.corpos());
			h.m_246336_(c.criados.get() == 0, "chunk fora: a f\u00e1brica nem \u00e9 chamada");
			// The motor must check whether the chunk is loaded without forcing a load; the chunk
			// is still unloaded after reavaliar.
			h.m_246336_(!nivel.m_7726_().m_5563_(cx, cz), "nada carrega chunk");
		} finally {
			FaunaEspacoChave.definir(antes);
		}
		h.m_177412_();
	}

	/**
	 * Os limites das t\u00e9cnicas: no mundo comum seguem a janela vanilla; no espa\u00e7o cabem a altura
	 * de sa\u00edda da Lua e a coluna do vazio, mas nada parte de baixo do limite m\u00ednimo.
	 */
	@GameTest(templateNamespace = "dragonminez_fauna", template = "empty", batch = "fauna_tecnicas")
	public static void tecnicasRespeitamMundoEColuna(GameTestHelper h) {
		ServerLevel terra = h.m_177100_();
		BlockPos p = h.m_177449_(new BlockPos(1, 1, 1));
		AABB noMundo = new AABB(p.m_123341_(), p.m_123342_(), p.m_123343_(), p.m_123341_() + 1, p.m_123342_() + 2,
				p.m_123343_() + 1);
		// Moves the box down so its lower edge ends 8 below the lower limit that vanillaDentro
		// compares against. One box in the loop is inside and one is outside.
		AABB foraDoMundo = noMundo.m_82386_(0.0, terra.m_141937_() - 8 - p.m_123342_(), 0.0);
		h.m_246336_(!SpaceTechniqueBounds.expandido(terra), "o GameTest comum deve manter a janela vanilla");
		// Both boxes must give the same answer as the vanilla calculation, whether that answer is
		// inside or outside.
		for (AABB caixa : List.of(noMundo, foraDoMundo)) {
			boolean vanillaDentro = caixa.f_82289_ >= terra.m_141937_() && caixa.f_82292_ <= terra.m_151558_();
			boolean vanillaCarregado = terra.m_46832_(BlockPos.m_274561_(caixa.f_82288_, caixa.f_82289_, caixa.f_82290_),
					BlockPos.m_274561_(caixa.f_82291_, caixa.f_82292_, caixa.f_82293_));
			h.m_246336_(SpaceTechniqueBounds.dentro(terra, caixa) == vanillaDentro, "limites do mundo comum mudaram");
			h.m_246336_(SpaceTechniqueBounds.carregado(terra, caixa) == vanillaCarregado,
					"chunks do mundo comum mudaram");
		}
		// The space dimension comes from the config string. If that id is not registered, espaco
		// is null and the assertion below fails.
		ResourceKey<Level> chave = ResourceKey.m_135785_(Registries.f_256858_,
				new ResourceLocation(ChampionsCosmosConfig.get().spaceDimension));
		ServerLevel espaco = terra.m_7654_().m_129880_(chave);
		h.m_246336_(espaco != null && SpaceTechniqueBounds.expandido(espaco),
				"espa\u00e7o e t\u00e9cnicas devem estar ativos");
		// Requests chunk (0,0), which contains both boxes below: x and z run from 2 to 3.
		espaco.m_6325_(0, 0);
		// y from -1212 to -1210 lies far below any vanilla window. It must still count as inside
		// and loaded in space.
		AABB lua = new AABB(2.0, -1212.0, 2.0, 3.0, -1210.0, 3.0);
		h.m_246336_(SpaceTechniqueBounds.dentro(espaco, lua), "a altura de sa\u00edda da Lua deve caber");
		h.m_246336_(SpaceTechniqueBounds.carregado(espaco, lua), "a coluna FULL deve ser leg\u00edvel no vazio");
		double limite = SpaceTechniqueBounds.minimo(espaco);
		// Straddles the minimum by 1 block on each side, so its bottom starts below the line and
		// origemValida must reject it.
		AABB fundo = new AABB(2.0, limite - 1.0, 2.0, 3.0, limite + 1.0, 3.0);
		h.m_246336_(!SpaceTechniqueBounds.origemValida(espaco, fundo),
				"a t\u00e9cnica n\u00e3o sai de baixo da linha do Leviat\u00e3");
		h.m_177412_();
	}
}
