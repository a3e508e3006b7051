package com.dragonminez.champions.bosses.luta;

import com.dbchampions.core.api.ChampionsCombatTagApi;
import com.dbchampions.core.api.territory.CoreTerritory;
import com.dbchampions.core.server.core.CoreTerritories;
import com.dragonminez.champions.api.cosmos.CosmosFastTravelEvent;
import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.config.PontosPublicos;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("dragonminez_bosses_zona")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ZonaGameTests {

	private static final String MOLDE = "dragonminez_death";
	private static final String VAZIO = "empty";

	private ZonaGameTests() {
	}

	@SubscribeEvent
	public static void register(RegisterGameTestsEvent event) {
		event.register(ZonaGameTests.class);
	}

	/**
	 * The player gets a random UUID and a Connection bound to an in-memory EmbeddedChannel in
	 * place of a socket. It stands at (x, 2, 1.5) through the same helper transform that zona uses
	 * for the centre (1.5, 2, 1.5). So x 1.5 is on the centre and x 2.5 is one block away, both
	 * inside radius 12.
	 */
	private static ServerPlayer jogador(GameTestHelper helper, String nome, double x) {
		MinecraftServer server = helper.m_177100_().m_7654_();
		ServerPlayer p = new ServerPlayer(server, helper.m_177100_(), new GameProfile(UUID.randomUUID(), nome));
		Connection c = new Connection(PacketFlow.SERVERBOUND);
		new EmbeddedChannel(c);
		server.m_6846_().m_11261_(c, p);
		Vec3 at = helper.m_177227_(new Vec3(x, 2, 1.5));
		p.m_8999_(helper.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
		p.m_143403_(GameType.SURVIVAL);
		return p;
	}

	/**
	 * Nulls are skipped because a test can fail before both players are assigned. Each player's
	 * down state is cleared before the player is taken off the server.
	 */
	private static void sair(GameTestHelper helper, ServerPlayer... ps) {
		for (ServerPlayer p : ps) {
			if (p != null) {
				EstadoCaido.limpar(p);
				helper.m_177100_().m_7654_().m_6846_().m_11286_(p);
			}
		}
	}

	/**
	 * All rule flags start false, since Java booleans default to false, so each test turns on only
	 * what it checks.
	 */
	private static ZonaPublica zona(GameTestHelper helper, String id) {
		return new ZonaPublica(id, helper.m_177100_().m_46472_(),
				helper.m_177227_(new Vec3(1.5, 2, 1.5)), 12.0);
	}

	/**
	 * Without a zone the pair may fight. A truce zone stops fights between players but not the
	 * lone player's own actions. A combat-tagged target loses that protection, and turning tregua
	 * off on the open zone restores combat, which the test expects to be read on every check.
	 */
	@GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "zona_tregua", timeoutTicks = 40)
	public static void tregua_nega_pvp_e_marcado_nao_tem_imunidade(GameTestHelper helper) {
		ServerPlayer a = null;
		ServerPlayer b = null;
		// The key is set off here and again in finally, so a key left on by another test cannot
		// change these results.
		BossesChave.definir(false);
		try {
			a = jogador(helper, "zona-a", 1.5);
			b = jogador(helper, "zona-b", 2.5);

			helper.m_246336_(ChampionsRegionApi.isCombatAllowed(a, b), "sem zona o combate segue");

			ZonaPublica z = zona(helper, "gt_tregua");
			z.tregua = true;
			ZonaServico.abrir(z);
			helper.m_246336_(!ChampionsRegionApi.isCombatAllowed(a, b), "trégua nega o combate");
			helper.m_246336_(ChampionsRegionApi.isCombatAllowed(a), "a trégua não proíbe o jogador de agir contra o boss");

			// Marcado não tem imunidade, mesmo na trégua.
			ChampionsCombatTagApi.tag(b.m_20149_());
			helper.m_246336_(ChampionsRegionApi.isCombatAllowed(a, b), "marcado não ganha imunidade");
			// The tag is removed before the next check; otherwise the tag alone would allow combat
			// and the end-of-truce check would prove nothing.
			ChampionsCombatTagApi.untag(b.m_20149_());

			z.tregua = false;
			helper.m_246336_(ChampionsRegionApi.isCombatAllowed(a, b), "fim da trégua");
			helper.m_177412_();
		} finally {
			// Closing by id in finally keeps a failed assertion from leaving the zone open for
			// later batches.
			ZonaServico.fechar("gt_tregua");
			sair(helper, a, b);
			BossesChave.definir(false);
		}
	}

	/**
	 * With quedaEmVezDeMorte, a lethal hit must leave b alive and down for about 10 s, unable to
	 * hit or be hit. An ally's levantar must then bring b back near 35% of max health, protected.
	 */
	@GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "zona_queda", timeoutTicks = 40)
	public static void golpe_letal_vira_queda_e_aliado_levanta_com_35(GameTestHelper helper) {
		ServerPlayer a = null;
		ServerPlayer b = null;
		// The counter is built before b exists, so the lambda reads b from the one-slot array once
		// it is set.
		AtomicInteger mortes = new AtomicInteger();
		ServerPlayer[] vigiado = new ServerPlayer[1];
		Consumer<LivingDeathEvent> conta = e -> {
			if (e.getEntity() == vigiado[0] && !e.isCanceled()) mortes.incrementAndGet();
		};
		// The listener runs at LOWEST priority and also receives canceled events. The lambda
		// counts only deaths of b that are still uncanceled after every other listener has run.
		net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, LivingDeathEvent.class, conta);
		BossesChave.definir(false);
		try {
			a = jogador(helper, "zona-c", 1.5);
			b = jogador(helper, "zona-d", 2.5);
			vigiado[0] = b;

			ZonaPublica z = zona(helper, "gt_queda");
			z.quedaEmVezDeMorte = true;
			ZonaServico.abrir(z);

			// Damage of Float.MAX_VALUE kills at any health, so b surviving can only come from the
			// zone's down rule.
			b.m_6469_(b.m_269291_().m_287172_(), Float.MAX_VALUE);

			helper.m_246336_(mortes.get() == 0, "morreu " + mortes.get() + " vezes");
			helper.m_246336_(b.m_6084_(), "caído fica vivo");
			helper.m_246336_(EstadoCaido.caido(b), "ficou caído");
			helper.m_246336_(EstadoCaido.semAgir(b), "caído não age");
			helper.m_246336_(!ChampionsRegionApi.isCombatAllowed(b), "caído não bate");
			helper.m_246336_(!ChampionsRegionApi.isCombatAllowed(a, b), "caído não apanha");

			// The deadline is measured against the wall clock, so a fresh 10 000 ms fall minus the
			// time spent so far must land above 8000 ms; a deadline 9950 ms ahead passes.
			long falta = EstadoCaido.fimMs(b) - System.currentTimeMillis();
			helper.m_246336_(falta > 8000 && falta <= 10_000, "dura 10 s: " + falta);

			helper.m_246336_(EstadoCaido.levantar(a, b), "aliado perto levanta");
			helper.m_246336_(!EstadoCaido.caido(b), "levantou");
			float f = b.m_21223_() / b.m_21233_();
			// With max health 20, levantar should leave 7 health, a ratio of 0.35. A ratio of 0.36
			// passes and 0.38 fails; the ratio is not required when max health is under 4.
			helper.m_246336_(Math.abs(f - 0.35F) < 0.02F || b.m_21233_() < 4, "levanta com 35%: " + f);
			helper.m_246336_(EstadoCaido.protegido(b), "levanta protegido");
			helper.m_177412_();
		} finally {
			// This removes the listener added above; without it, later tests would keep counting
			// into this test's counter.
			net.minecraftforge.common.MinecraftForge.EVENT_BUS.unregister(conta);
			ZonaServico.fechar("gt_queda");
			sair(helper, a, b);
			BossesChave.definir(false);
		}
	}

	/**
	 * An execution may happen only when the extension allows it. It must produce exactly one real,
	 * uncanceled death with the executor recorded as the killer, even inside a truce zone that
	 * also turns deaths into falls.
	 */
	@GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "zona_execucao", timeoutTicks = 40)
	public static void execucao_passa_pela_morte_real_e_marca_o_autor(GameTestHelper helper) {
		ServerPlayer a = null;
		ServerPlayer b = null;
		AtomicInteger mortes = new AtomicInteger();
		ServerPlayer[] vigiado = new ServerPlayer[1];
		Consumer<LivingDeathEvent> conta = e -> {
			if (e.getEntity() == vigiado[0] && !e.isCanceled()) mortes.incrementAndGet();
		};
		net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, LivingDeathEvent.class, conta);
		BossesChave.definir(false);
		try {
			a = jogador(helper, "zona-e", 1.5);
			b = jogador(helper, "zona-f", 2.5);
			vigiado[0] = b;

			// Sem marca é boss.
			ExtensaoCaido soLevanta = caido -> {
			};
			helper.m_246336_(!soLevanta.deOutroDiretor(), "sem marca é boss: com a chave desligada nada sai ao cliente");

			// No zone is open yet, so cair is exercised on its own with a duration of 5000.
			helper.m_246336_(EstadoCaido.cair(b, soLevanta, 5000), "caiu");
			helper.m_246336_(!EstadoCaido.executar(a, b), "boss: ninguém executa");
			helper.m_246336_(EstadoCaido.caido(b) && mortes.get() == 0, "segue caído");

			// The state is cleared so the second cair starts fresh with the new extension instead
			// of finding b already down.
			EstadoCaido.limpar(b);

			ExtensaoCaido executa = new ExtensaoCaido() {
				@Override
				public boolean podeExecutar(ServerPlayer quem, ServerPlayer caido) {
					return true;
				}

				@Override
				public void aoTerminar(ServerPlayer caido) {
				}
			};
			helper.m_246336_(EstadoCaido.cair(b, executa, 5000), "caiu de novo");

			// The zone opens only after b is down. Neither the truce nor the down-instead-of-death
			// rule may stop the execution from ending in a real death.
			ZonaPublica z = zona(helper, "gt_exec");
			z.tregua = true;
			z.quedaEmVezDeMorte = true;
			ZonaServico.abrir(z);

			helper.m_246336_(EstadoCaido.executar(a, b), "executou");
			// Exactly 1 is required: 0 would mean the death was canceled or turned into another
			// fall, and 2 would mean it ran twice.
			helper.m_246336_(mortes.get() == 1, "morte real uma vez: " + mortes.get());
			helper.m_246336_(!EstadoCaido.caido(b), "não está mais caído");
			// A execução marca o autor como o matador direto.
			helper.m_246336_(b.m_21188_() == a, "o autor ficou marcado");
			helper.m_177412_();
		} finally {
			net.minecraftforge.common.MinecraftForge.EVENT_BUS.unregister(conta);
			ZonaServico.fechar("gt_exec");
			sair(helper, a, b);
			BossesChave.definir(false);
		}
	}

	/**
	 * Block rules hold only inside the radius. Breaking is canceled at a block beside the centre
	 * but not 40 blocks along x, far past radius 12, and semQuebra gives the same inside/outside
	 * answer for ki.
	 */
	@GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "zona_blocos", timeoutTicks = 40)
	public static void sem_construir_e_sem_quebra(GameTestHelper helper) {
		ServerPlayer a = null;
		BossesChave.definir(false);
		try {
			a = jogador(helper, "zona-g", 1.5);
			BlockPos dentro = helper.m_177449_(new BlockPos(1, 2, 1));
			BlockPos fora = dentro.m_7918_(40, 0, 0);

			ZonaPublica z = zona(helper, "gt_blocos");
			z.semConstruir = true;
			z.semQuebraDeBloco = true;
			ZonaServico.abrir(z);

			BlockEvent.BreakEvent quebra = new BlockEvent.BreakEvent(helper.m_177100_(), dentro,
					net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), a);
			net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(quebra);
			helper.m_246336_(quebra.isCanceled(), "quebrar dentro");

			BlockEvent.BreakEvent quebraFora = new BlockEvent.BreakEvent(helper.m_177100_(), fora,
					net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), a);
			net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(quebraFora);
			helper.m_246336_(!quebraFora.isCanceled(), "quebrar fora");

			helper.m_246336_(ZonaServico.semQuebra(helper.m_177100_(), dentro), "ki dentro");
			helper.m_246336_(!ZonaServico.semQuebra(helper.m_177100_(), fora), "ki fora");
			helper.m_177412_();
		} finally {
			ZonaServico.fechar("gt_blocos");
			sair(helper, a);
			BossesChave.definir(false);
		}
	}

	/**
	 * With the key on, a public point plus a sync makes territory resolution 100 blocks away
	 * return an unclaimable territory, while 400 blocks away resolves to nothing. Turning the key
	 * off removes the reservation with no new sync.
	 */
	@GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "zona_reserva", timeoutTicks = 40)
	public static void reserva_nega_core_com_texto_generico(GameTestHelper helper) {
		BossesChave.definir(true);
		try {
			String dim = helper.m_177100_().m_46472_().m_135782_().toString();
			BlockPos p = helper.m_177449_(new BlockPos(1, 2, 1));
			// The point sits at the centre of block p in the test's own dimension, so both resolve
			// calls measure their distance from p.
			PontosPublicos.definir(List.of(new PontosPublicos.Ponto("gt", "bosses.lugar.terra_01", dim,
					p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0F,
					List.of("boss"), List.of())));
			// The sync comes after the points are set and before any resolve, so the checks see
			// the point defined just above.
			ZonaServico.sincronizar(System.currentTimeMillis());

			CoreTerritory t = CoreTerritories.resolve(dim, p.m_7918_(100, 0, 0));
			helper.m_246336_(t != null && !t.claimable(), "dentro da reserva nega");
			helper.m_246336_(CoreTerritories.resolve(dim, p.m_7918_(400, 0, 0)) == null, "longe não reserva");

			BossesChave.definir(false);
			// No sync happens between the two checks, so the key alone must turn the reservation
			// off.
			helper.m_246336_(CoreTerritories.resolve(dim, p.m_7918_(100, 0, 0)) == null, "chave desligada não reserva");
			helper.m_177412_();
		} finally {
			// Passing null in finally undoes the point list set above before the next batch.
			PontosPublicos.definir(null);
			BossesChave.definir(false);
		}
	}

	/**
	 * A fast-travel unlock goes through normally. It must be canceled once the player rides along
	 * in another world and has a way back, a state the test writes straight into persistent data.
	 */
	@GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "zona_carona", timeoutTicks = 40)
	public static void carona_em_outro_mundo_nao_destrava_viagem(GameTestHelper helper) {
		ServerPlayer a = null;
		BossesChave.definir(true);
		try {
			a = jogador(helper, "zona-h", 1.5);
			String aqui = helper.m_177100_().m_46472_().m_135782_().toString();

			// Sem carona, o desbloqueio segue normal.
			CosmosFastTravelEvent.Unlock semCarona = new CosmosFastTravelEvent.Unlock(a, "dragonminez:namek", "landing");
			net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(semCarona);
			helper.m_246336_(!semCarona.isCanceled(), "sem carona o desbloqueio segue");

			// No mundo do boss, o jogador está de carona e com volta: o desbloqueio é cancelado.
			CompoundTag t = new CompoundTag();
			// destino is the current dimension and origem a different one, the state in which the
			// test expects both deCaronaEmOutroMundo and temVolta to be true.
			t.m_128359_("destino", aqui);
			t.m_128359_("origem", "minecraft:outro");
			a.getPersistentData().m_128365_("dmz_boss_carona", t);

			helper.m_246336_(Carona.deCaronaEmOutroMundo(a), "de carona");
			helper.m_246336_(Carona.temVolta(a), "tem volta");

			CosmosFastTravelEvent.Unlock comCarona = new CosmosFastTravelEvent.Unlock(a, "dragonminez:namek", "landing");
			net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(comCarona);
			helper.m_246336_(comCarona.isCanceled(), "de carona não destrava");

			a.getPersistentData().m_128473_("dmz_boss_carona");
			helper.m_177412_();
		} finally {
			sair(helper, a);
			BossesChave.definir(false);
		}
	}

	/**
	 * The zone info that BossesServico returns must be the very ZonaServico.INFO object, compared
	 * by identity.
	 */
	@GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "zona_pontes", timeoutTicks = 40)
	public static void diretor_ligado(GameTestHelper helper) {
		helper.m_246336_(BossesServico.zona() == ZonaServico.INFO, "o diretor do P1 não ligou");
		helper.m_177412_();
	}

	/**
	 * With the key off, a tick opens nothing, combat and block breaking stay as they were, and
	 * Carona.ir answers "desligada". A zone another caller opens directly still applies and
	 * survives a tick, and closing it restores combat.
	 */
	@GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "zona_desligada", timeoutTicks = 40)
	public static void sem_chamada_a_abrir_nada_muda_e_com_chamada_funciona(GameTestHelper helper) {
		ServerPlayer a = null;
		ServerPlayer b = null;
		BossesChave.definir(false);
		try {
			a = jogador(helper, "zona-i", 1.5);
			b = jogador(helper, "zona-j", 2.5);

			// Sem chamada a abrir, nada muda.
			ZonaServico.tique(null);
			helper.m_246336_(!ZonaServico.temAberta(), "nada abre sozinho");
			helper.m_246336_(ChampionsRegionApi.isCombatAllowed(a, b), "combate igual");
			helper.m_246336_("desligada".equals(Carona.ir(a)), "carona segue atrás da chave");

			BlockEvent.BreakEvent quebra = new BlockEvent.BreakEvent(helper.m_177100_(),
					helper.m_177449_(new BlockPos(1, 2, 1)),
					net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), a);
			net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(quebra);
			helper.m_246336_(!quebra.isCanceled(), "bloco igual");

			// Outro diretor abre a zona dele com a chave de bosses desligada. A dele vale.
			ZonaPublica z = zona(helper, "gt_desligada");
			z.tregua = true;
			z.semConstruir = true;
			ZonaServico.abrir(z);
			helper.m_246336_(ZonaServico.temAberta(), "outro diretor abre com a chave de bosses desligada");
			helper.m_246336_(!ChampionsRegionApi.isCombatAllowed(a, b), "a trégua dele vale");

			// O tique com a chave de bosses desligada não fecha a zona de outro diretor.
			ZonaServico.tique(null);
			helper.m_246336_(ZonaServico.temAberta(), "a chave de bosses desligada não fecha a zona dele");

			ZonaServico.fechar("gt_desligada");
			helper.m_246336_(ChampionsRegionApi.isCombatAllowed(a, b), "fechou, volta igual");
			helper.m_177412_();
		} finally {
			ZonaServico.fechar("gt_desligada");
			sair(helper, a, b);
		}
	}
}
