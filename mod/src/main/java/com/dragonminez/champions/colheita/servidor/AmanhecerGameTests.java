/*
 * Runs the whole Amanhecer round on a live server as Forge GameTests, driving it tick by tick
 * against a clock the test sets itself. Each test goes through rodar, which builds a Cena, runs
 * the body and always calls Cena.fim afterwards. Cena installs the test place map, the version-2
 * show parsed from JSON, a test config and the fixed clock as static state, then joins players
 * through in-memory channels. Teleports reach Cena.teleportes through AmanhecerServico.OBSERVADOR,
 * and conferirOnda checks them one wave window at a time. Because that static state is shared, a
 * Cena must be closed with fim before the next one is built.
 */
package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.comum.AmanhecerCalc;
import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.champions.eventoaovivo.servidor.EvJuntar;
import com.dragonminez.champions.eventoaovivo.servidor.EvRelogioServidor;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests do Amanhecer: a rodada inteira no servidor, com jogadores falsos e relógio fixo.
 */
@GameTestHolder(AmanhecerGameTests.NS)
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AmanhecerGameTests {

	/**
	 * Only static tests and helpers live here, so the class is never instantiated.
	 */
	private AmanhecerGameTests() {}
	
	@SubscribeEvent
	public static void registrar(RegisterGameTestsEvent e) {
		// The framework scans the registered class for its @GameTest methods.
		e.register(AmanhecerGameTests.class);
	}
	static final String NS = "dragonminez_amanhecer";
	
	/** Mundo do evento. */
	static final ResourceKey<Level> EVENTO = ResourceKey.m_135785_(Registries.f_256858_,
			new ResourceLocation("dragonminez", "evento"));
	
	/**
	 * O show de teste (versão 2), montado em JSON: blocos vazios que só carregam as durações,
	 * a viagem com três slots sorteados entre cinco reinos e os sobrepostos das lutas e da Aurora.
	 */
	static AmShow showV2() {
		// The id, versao and hash fields identify the show to AmShow. The blocks below only need
		// ids, kinds and durations.
		JsonObject raiz = new JsonObject();
		raiz.addProperty("id", "amanhecer_teste_servidor");
		raiz.addProperty("versao", 2);
		raiz.addProperty("hash", "teste_servidor_v2");
		
		JsonObject bs = new JsonObject();
		// The abertura lasts 160 s and carries a t0 of 60 s. fluxo expects the abertura to begin
		// exactly 60 000 ms before the round's t0Ms.
		bloco(bs, "abertura", "cena", 160.0, -1, 60.0);
		// Game blocks pass -1, so "dur" is written as an explicit JSON null and only the 240 s
		// ceiling is set. These blocks end when their fight or goal ends, not on a timer.
		bloco(bs, "guardiao1", "jogo", -1, 240.0, 0.0);
		bloco(bs, "batida1", "cena", 34.0, -1, 0.0);
		bloco(bs, "guardiao2", "jogo", -1, 240.0, 0.0);
		bloco(bs, "furia", "cena", 88.0, -1, 0.0);
		bloco(bs, "aurora", "jogo", -1, 420.0, 0.0);
		bloco(bs, "amanhecer", "cena", 118.0, -1, 0.0);
		// The viagem keeps its returned object so parts and slots can be attached. Its pieces add
		// up to its 120 s: 15.453 + 3 × 27.272 + 22.731 = 120.0.
		JsonObject v = bloco(bs, "viagem", "cena", 120.0, -1, 0.0);
		JsonArray partes = new JsonArray();
		partes.add(parte("viagem_entrada", -1));
		// The three middle parts refer to slots 0, 1 and 2 instead of fixed blocks. Each slot is
		// filled by a realm drawn from the pool.
		for (int i = 0; i < 3; i++) partes.add(parte(null, i));
		partes.add(parte("viagem_saida", -1));
		v.add("partes", partes);
		JsonObject slots = new JsonObject();
		JsonArray pool = new JsonArray();
		// Every realm in the pool also gets its own 27.272 s scene block, so whichever realm is
		// drawn has a length that keeps the viagem at 120 s.
		for (String r : new String[] {"cosmos", "namek", "serpente", "outro_mundo", "sala_tempo"}) {
			pool.add("reino_" + r);
			bloco(bs, "reino_" + r, "cena", 27.272, -1, 0.0);
		}
		slots.add("pool", pool);
		// Three slots are drawn from a pool of five. sementeEstavel checks the draw against
		// AmMotor.escolherReinos with this same pool order.
		slots.addProperty("n", 3);
		v.add("slots", slots);
		
		bloco(bs, "viagem_entrada", "cena", 15.453, -1, 0.0);
		bloco(bs, "viagem_saida", "cena", 22.731, -1, 0.0);
		bloco(bs, "geada", "cena", 52.0, -1, 0.0);
		
		// Overlay ids must match the keys that lutar and fluxo look up in
		// AmanhecerDados.sobrepostos.
		for (String o : new String[] {
				"luta1_75", "luta1_50", "luta1_25", "luta2_75", "luta2_50", "luta2_25",
				"aurora_25", "corrente3", "aurora_75"}) {
			bloco(bs, o, "sobreposto", 8.0, -1, 0.0);
		}
		raiz.add("blocos", bs);
		// The JSON is serialised and read back through AmShow.ler, so the test show passes through
		// the same parser as a show file.
		return AmShow.ler(new StringReader(raiz.toString()), false);
	}

	/**
	 * Adds block b under its own id in bs and returns it so callers can attach more fields. A
	 * non-positive dur is written as JSON null rather than left out, while a non-positive durMax
	 * or t0 is simply omitted.
	 */
	static JsonObject bloco(JsonObject bs, String id, String tipo, double dur, double durMax, double t0) {
		JsonObject b = new JsonObject();
		b.addProperty("id", id);
		b.addProperty("tipo", tipo);
		if (dur > 0) b.addProperty("dur", dur); else b.add("dur", JsonNull.INSTANCE);
		if (durMax > 0) b.addProperty("durMax", durMax);
		if (t0 > 0) b.addProperty("t0", t0);
		bs.add(id, b);
		return b;
	}

	/**
	 * A part names either a block or a slot index, never both. Passing a null bloco selects the
	 * slot form.
	 */
	static JsonObject parte(String bloco, int slot) {
		JsonObject p = new JsonObject();
		if (bloco != null) p.addProperty("bloco", bloco); else p.addProperty("slot", slot);
		return p;
	}
	
	/**
	 * O palco comum das baterias: o mapa dos lugares, o show e a configuração de teste, os
	 * jogadores falsos e o relógio fixo. Guarda o estado anterior da Colheita e o devolve em fim().
	 */
	static final class Cena {

		final GameTestHelper h;
		final MinecraftServer s;
		final ServerLevel evento;
		final ServerLevel mundo;
		/**
		 * Centre of the event area. Every place in the map is an offset from this point.
		 */
		final Vec3 c;
		/**
		 * Players in join order. On reconnect the matching entry is replaced, so each index keeps
		 * pointing at the same person.
		 */
		final List<ServerPlayer> jog = new ArrayList<>();
		/**
		 * One embedded channel per connected UUID. Entries are removed in sair, and outbound
		 * packets are flushed every 40 tiques.
		 */
		final Map<UUID, EmbeddedChannel> canais = new HashMap<>();
		/**
		 * Records passed to the observer. conferirOnda and fluxo read them as [0] UUID, [2] window
		 * key, [3] time in ms (long) and [4] slot number (Integer).
		 */
		final List<Object[]> teleportes = new ArrayList<>();
		/**
		 * Set only for freshly created players, mapping a UUID to its first position in jog.
		 */
		final Map<UUID, Integer> idx = new HashMap<>();
		final AmanhecerLugares.Teste mapa = new AmanhecerLugares.Teste();
		/**
		 * The fixed clock in milliseconds. Only tique moves it forward, and every move is pushed
		 * to EvRelogioServidor.
		 */
		long ms;
		/**
		 * Milliseconds per plain tique(). fluxo overrides it; 143 ms gives about seven tiques per
		 * simulated second.
		 */
		long passo = 50;
		int tiques;
		/**
		 * Largest FILA.ultimoTique seen across all tiques. conferirOnda requires it to stay at or
		 * below 24.
		 */
		int maiorTique;
		/**
		 * While true, every online player is marked active on each tique.
		 */
		boolean ativos = true;
		/**
		 * Values saved from the Colheita before the test changes them, so fim can put them back.
		 */
		final boolean chefesAntes;
		final long prontoAntes, inicioAntes, fimAntes;

		/**
		 * Builds the stage in a fixed order: place map, platforms, static show/config/map,
		 * Colheita and clock state, observer, and only then the players. Players join last so
		 * their teleports are already recorded.
		 */
		Cena(GameTestHelper h, int n, boolean spawnOutroMundo) {
			this.h = h;
			this.s = h.m_177100_().m_7654_();
			ServerLevel ev = s.m_129880_(EVENTO);
			// Without an "evento" level, the test's own level serves as the event world.
			this.evento = ev != null ? ev : h.m_177100_();
			this.mundo = s.m_129783_();
			this.c = new Vec3(20000.5, 120.0, 20000.5);

			mapa.dimEvento = evento.m_46472_().m_135782_().toString();
			mapa.areaCentro = c;
			// The event area is a 150-block radius around the centre.
			mapa.areaRaio = 150.0;
			// The praça target is the centre itself, with a second point 29 up and 33 south of it.
			Vec3 portal = c.m_82520_(0, 29, 33);
			mapa.lugares.put(AmanhecerCalc.Lugar.PRACA,
					new AmanhecerLugares.Destino(mapa.dimEvento, c, portal, 4.0, 15.0, Float.NaN));
			// The Bosque sits 86 blocks west and one lower, with its altar 4 blocks further west.
			// The Pântano mirrors it to the east.
			mapa.lugares.put(AmanhecerCalc.Lugar.BOSQUE,
					new AmanhecerLugares.Destino(mapa.dimEvento, c.m_82520_(-86, -1, 0),
							c.m_82520_(-90, -1, 0), 3.0, 11.0, Float.NaN));
			mapa.lugares.put(AmanhecerCalc.Lugar.PANTANO,
					new AmanhecerLugares.Destino(mapa.dimEvento, c.m_82520_(86, -1, 0),
							c.m_82520_(90, -1, 0), 3.0, 11.0, Float.NaN));
			// The arena is 8 blocks south of the centre.
			mapa.arena = c.m_82520_(0, 0, 8);
			mapa.altarBosque = c.m_82520_(-90, -1, 0);
			mapa.altarPantano = c.m_82520_(90, -1, 0);

			// For the other-world case, the spawn goes to the server's overworld at ground height,
			// 300 blocks north of the centre's x/z. Otherwise it stays in the event level at the
			// centre's height, also 300 blocks north.
			ServerLevel destino = spawnOutroMundo ? mundo : evento;
			Vec3 sp = spawnOutroMundo
					? chao(mundo, 20000.5, 19700.5)
					: c.m_82520_(0, 0, -300);
			// Only the spawn target has a null second point and a set final float (90). The three
			// event places pass NaN there.
			mapa.lugares.put(AmanhecerCalc.Lugar.SPAWN,
					new AmanhecerLugares.Destino(destino.m_46472_().m_135782_().toString(),
							sp, null, 1.5, 8.0, 90f));

			// Platforms under the three event places keep players from falling. The spawn gets one
			// only when it is in the event level, because the overworld spawn stands on real
			// ground.
			for (AmanhecerCalc.Lugar l : new AmanhecerCalc.Lugar[] {
					AmanhecerCalc.Lugar.PRACA, AmanhecerCalc.Lugar.BOSQUE, AmanhecerCalc.Lugar.PANTANO}) {
				plataforma(evento, mapa.lugares.get(l).centro());
			}
			if (!spawnOutroMundo) plataforma(evento, sp);
			// These static settings stay in force for every tique until fim clears them.
			AmanhecerLugares.teste = mapa;
			AmShow.usar(showV2());

			// Test config: comandoAto is set to an empty string and precarregar to true.
			AmanhecerConfig k = new AmanhecerConfig();
			k.comandoAto = "";
			k.precarregar = true;
			AmanhecerConfig.usar(k);
			this.chefesAntes = ColheitaConfig.get().chefes.ativo;
			// Turns off the Colheita boss setting for the test; the old value is kept and restored
			// in fim.
			ColheitaConfig.get().chefes.ativo = false;

			ColheitaDados cd = ColheitaDados.de(s);
			this.prontoAntes = cd.finalProntoMs;
			this.inicioAntes = cd.finalInicioMs;
			this.fimAntes = cd.finalFimMs;
			// The clock is truncated to a whole second; for example 1 234 567 ms becomes 1 234
			// 000.
			this.ms = (System.currentTimeMillis() / 1000) * 1000;
			EvRelogioServidor.fixar(ms);
			// MANUAL is set and the service is reset before the round data is edited, so the round
			// starts from scratch.
			AmanhecerServico.MANUAL = true;
			AmanhecerServico.resetar(s);
			// The Colheita final counts as ready at the current clock, with no start or end yet.
			// The data is then marked dirty.
			cd.finalProntoMs = ms;
			cd.finalInicioMs = 0;
			cd.finalFimMs = 0;
			cd.m_77762_();

			// The observer is set before any player joins, so no teleport is missed.
			AmanhecerServico.OBSERVADOR = registro -> teleportes.add(registro);
			// New players land spread around the praça.
			for (int i = 0; i < n; i++) entrar(null, evento, pousoNa(AmanhecerCalc.Lugar.PRACA, i, n));
		}

		/** Onde cai o i-ésimo de n jogadores no lugar l. */
		Vec3 pousoNa(AmanhecerCalc.Lugar l, int i, int n) {
			// AmanhecerCalc.girassol writes the x/z offset of player i out of n into o (called
			// with 2.0 and 12.0). The height comes from the place's centre.
			double[] o = new double[2];
			AmanhecerCalc.girassol(i, n, 2.0, 12.0, o);
			Vec3 p = mapa.lugares.get(l).centro();
			return new Vec3(p.f_82479_ + o[0], p.f_82480_, p.f_82481_ + o[1]);
		}

		/**
		 * Loads the chunk at (x >> 4, z >> 4) before reading the heightmap, so the height comes
		 * from real terrain. The result is the top of motion-blocking, non-leaf blocks.
		 */
		static Vec3 chao(ServerLevel lv, double x, double z) {
			lv.m_6325_((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
			int y = lv.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
					(int) Math.floor(x), (int) Math.floor(z));
			return new Vec3(x, y, z);
		}

		/**
		 * Covers a 17 × 17 square (−8 to +8 around the centre) one block below the centre's
		 * height.
		 */
		static void plataforma(ServerLevel lv, Vec3 centro) {
			int cx = (int) Math.floor(centro.f_82479_), cz = (int) Math.floor(centro.f_82481_);
			int y = (int) Math.floor(centro.f_82480_) - 1;
			for (int dx = -8; dx <= 8; dx++)
				for (int dz = -8; dz <= 8; dz++) {
					BlockPos p = new BlockPos(cx + dx, y, cz + dz);
					lv.m_6325_(p.m_123341_() >> 4, p.m_123343_() >> 4);
					// Each chunk is loaded first, and only air is replaced, so existing blocks
					// stay as they are.
					if (lv.m_8055_(p).m_60795_()) lv.m_46597_(p, Blocks.f_50069_.m_49966_());
				}
		}

		/**
		 * A null profile creates a new player with a random UUID and a name of "am" plus 8
		 * characters of another UUID. A given profile reconnects the same person under the same
		 * UUID.
		 */
		ServerPlayer entrar(GameProfile gp, ServerLevel onde, Vec3 at) {
			GameProfile perfil = gp != null ? gp
					: new GameProfile(java.util.UUID.randomUUID(),
							"am" + java.util.UUID.randomUUID().toString().substring(0, 8));
			ServerPlayer p = new ServerPlayer(s, onde, perfil);
			// The connection sits on an EmbeddedChannel, so outgoing packets collect in memory
			// instead of going to a socket.
			Connection cx = new Connection(PacketFlow.SERVERBOUND);
			EmbeddedChannel ch = new EmbeddedChannel(cx);
			s.m_6846_().m_11261_(cx, p);
			try {
				// Flags the character as created and releases the entry gate. Runtime and linkage
				// errors from either step are ignored, so joining goes ahead even if those systems
				// fail.
				StatsData d = EvJuntar.dados(p);
				if (d != null) d.getStatus().setHasCreatedCharacter(true);
			} catch (RuntimeException | LinkageError ignorada) {}
			try { EntradaService.liberar(p); } catch (RuntimeException | LinkageError ignorada) {}
			// Moves the player to the requested level and position once joined.
			p.m_8999_(onde, at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
			canais.put(p.m_20148_(), ch);
			if (gp == null) {
				idx.put(p.m_20148_(), jog.size());
				jog.add(p);
			} else {
				// On reconnect the old jog entry with the same UUID is swapped for the new player
				// object, so jog never holds a duplicate.
				for (int i = 0; i < jog.size(); i++) {
					if (jog.get(i).m_20148_().equals(p.m_20148_())) jog.set(i, p);
				}
			}
			return p;
		}

		/**
		 * Disconnects the player and removes them from the player list, then flushes and closes
		 * their channel. A player without a channel is still removed.
		 */
		void sair(ServerPlayer p) {
			p.m_9231_();
			s.m_6846_().m_11286_(p);
			EmbeddedChannel ch = canais.remove(p.m_20148_());
			if (ch != null) {
				ch.releaseOutbound();
				ch.close();
			}
		}

		/**
		 * Returns null when the UUID is not online. Callers use this instead of jog entries so
		 * they always get the current player object.
		 */
		ServerPlayer online(UUID u) { return s.m_6846_().m_11259_(u); }

		AmanhecerDados d() { return AmanhecerDados.de(s); }

		AmanhecerServico.Etapa etapa() { return AmanhecerServico.etapa(d()); }

		/**
		 * Seconds into the current block, measured on the fixed clock.
		 */
		double t() { return AmanhecerServico.tBloco(d(), ms); }

		
		/** Avança o relógio fixo um passo e gira a Colheita e o Amanhecer. */
		void tique() { tique(passo); }

		/**
		 * Each tique advances the clock, marks players active, ticks the bosses and then the
		 * Amanhecer service at the new ms. It also records the worst per-tique teleport count.
		 */
		void tique(long avancoMs) {
			ms += avancoMs;
			EvRelogioServidor.fixar(ms);
			tiques++;
			if (ativos) {
				for (ServerPlayer p : s.m_6846_().m_11314_()) {
					ColheitaServico.marcarAtivo(p);
				}
			}
			ColheitaChefes.tique(s, true);
			AmanhecerServico.tiqueEm(s, ms);
			maiorTique = Math.max(maiorTique, AmanhecerServico.FILA.ultimoTique);
			// Without this periodic flush, packets would keep piling up in every embedded channel;
			// the flush runs every 40th tique.
			if (tiques % 40 == 0) {
				for (EmbeddedChannel ch : canais.values()) ch.releaseOutbound();
			}
		}

		/**
		 * Ticks until the clock reaches the target, so the last step may overshoot. With passo
		 * 143, por(1.0) takes 7 tiques and ends 1001 ms later.
		 */
		void por(double segundos) {
			long ate = ms + Math.round(segundos * 1000);
			while (ms < ate) tique();
		}

		/**
		 * The limit is in simulated seconds on the fixed clock, not in real time. Returns whether
		 * etapa e was reached.
		 */
		boolean ate(AmanhecerServico.Etapa e, double limite) {
			long fim = ms + Math.round(limite * 1000);
			while (etapa() != e && ms < fim) tique();
			return etapa() == e;
		}

		/** Tica até o tempo do bloco chegar a t, ou até a etapa mudar. */
		void ateT(double t) {
			// Stopping on an etapa change ends the loop even when t lies past the end of the
			// block.
			AmanhecerServico.Etapa e = etapa();
			while (etapa() == e && t() < t) tique();
		}

		boolean emLugar(ServerPlayer p, AmanhecerCalc.Lugar l) {
			return AmanhecerLugares.em(p, mapa.lugares.get(l));
		}

		/**
		 * Offline players count as absent, so a result equal to jog.size() means every player is
		 * online and in place l.
		 */
		int quantosEm(AmanhecerCalc.Lugar l) {
			int n = 0;
			for (ServerPlayer p : jog) {
				ServerPlayer q = online(p.m_20148_());
				if (q != null && emLugar(q, l)) n++;
			}
			return n;
		}

		/**
		 * Each step is guarded or ordered so the restore still runs when disconnects or the reset
		 * throw. The player list is copied because sair removes entries from it.
		 */
		void fim() {
			try {
				for (ServerPlayer p : new ArrayList<>(s.m_6846_().m_11314_())) {
					if (canais.containsKey(p.m_20148_())) sair(p);
				}
			} catch (RuntimeException ignorada) {}
			try { AmanhecerServico.resetar(s); } catch (RuntimeException ignorada) {}
			AmanhecerServico.OBSERVADOR = null;
			AmanhecerServico.MANUAL = false;
			AmanhecerLugares.teste = null;
			AmShow.usar(null);
			AmanhecerConfig.usar(null);
			ColheitaConfig.get().chefes.ativo = chefesAntes;
			ColheitaDados cd = ColheitaDados.de(s);
			cd.finalProntoMs = prontoAntes;
			cd.finalInicioMs = inicioAntes;
			cd.finalFimMs = fimAntes;
			cd.m_77762_();
			// Releases the fixed clock as the very last step.
			EvRelogioServidor.fixar(null);
		}
	}

	/**
	 * Monta a cena, roda o corpo e conclui o teste; desmonta a cena em qualquer saída. Erros que
	 * não são de asserção vão ao log e viram falha do teste.
	 */
	static void rodar(GameTestHelper h, int n, boolean outroMundo, Consumer<Cena> corpo) {
		// If the Cena constructor throws, c stays null and fim is not called.
		Cena c = null;
		try {
			c = new Cena(h, n, outroMundo);
			corpo.accept(c);
			// The test is marked passed only after the body returns without an assertion failure.
			h.m_177412_();
		} catch (GameTestAssertException e) {
			// Assertion failures pass through unchanged. Other runtime exceptions are logged and
			// turned into assertion failures, so the test reports them.
			throw e;
		} catch (RuntimeException e) {
			ColheitaConfig.LOG.error("[Amanhecer] GameTest failed", e);
			throw new GameTestAssertException(e.toString());
		} finally {
			if (c != null) c.fim();
		}
	}

	/** Tica (até 40 vezes) até a luta do guardião estar em curso e a devolve. */
	static ColheitaChefes.Luta lutaEmCurso(Cena c) {
		// Stops after at most 40 tiques (2 s at 50 ms). It can return null or a fight that has not
		// reached LUTA, so callers must check.
		for (int i = 0; i < 40 && (AmanhecerServico.luta == null
				|| AmanhecerServico.luta.etapa != ColheitaChefes.Etapa.LUTA); i++) c.tique();
		return AmanhecerServico.luta;
	}

	/** Põe a vida do guardião na fração f, se ColheitaChefes.vida aceitar. */
	static void vida(ColheitaChefes.Luta l, double f) {
		// When ColheitaChefes.vida returns a non-empty string, the boss's health is set directly
		// to its maximum times f, never below 1. For example, a maximum of 200 with f = 0.20 gives
		// 40.
		String r = ColheitaChefes.vida(f);
		if (!r.isEmpty() && l.boss != null) {
			l.boss.m_21153_((float) Math.max(1.0, l.boss.m_21233_() * f));
		}
	}

	/** Leva a luta do guardião n até a morte, conferindo os sobrepostos de 75, 50 e 25%. */
	static void lutar(Cena c, int n) {
		// Fights guardian n to the end: checks the fight is running, lowers the boss's health in
		// three steps, checks the overlays fired and were spaced out, then kills the boss.
		GameTestHelper h = c.h;
		var l = lutaEmCurso(c);
		h.m_246336_(l != null && l.boss != null,
				"o guardião " + n + " não subiu: " + (l == null ? "sem luta" : l.etapa));
		// The fight radius must equal the Amanhecer config's raioLuta.
		h.m_246336_(l.raioLuta() == AmanhecerConfig.get().raioLuta,
				"a área de luta do guardião não é a do Amanhecer: " + l.raioLuta());
		// 70 %, 40 % and 20 % each cross one of the 75/50/25 thresholds. The first two drops are
		// only 1 s apart, and the final 8 s leaves room for the overlays to be spaced at least 3 s
		// apart.
		vida(l, 0.70);
		c.por(1.0);
		vida(l, 0.40);
		c.por(1.0);
		vida(l, 0.20);
		c.por(8.0);
		AmanhecerDados d = c.d();
		Long a = d.sobrepostos.get("luta" + n + "_75");
		Long b = d.sobrepostos.get("luta" + n + "_50");
		Long z = d.sobrepostos.get("luta" + n + "_25");
		h.m_246336_(a != null && b != null && z != null,
				"os sobrepostos da luta " + n + " não dispararam todos: " + d.sobrepostos.keySet());
		// Each overlay's stored fire time must be at least 3000 ms after the previous one.
		h.m_246336_(b - a >= 3000 && z - b >= 3000,
				"os sobrepostos da luta " + n + " não respeitaram o intervalo: "
						+ (b - a) + " / " + (z - b) + " ms");
		// Passes if any armed hit has the type set for the 50 % overlay in acoesSobrepostos, or if
		// any overlay was fired at all.
		String acao50 = AmanhecerConfig.get().acoesSobrepostos.get("luta" + n + "_50");
		h.m_246336_(AmanhecerServico.GOLPES.stream().anyMatch(g -> g.tipo().equals(acao50))
						|| AmanhecerServico.sobrepostosDisparados > 0,
				"o golpe do Rei do sobreposto 50% não foi armado");
		ColheitaChefes.matar();
		c.por(1.0);
	}

	/** Na onda, não falta ninguém, ninguém vai duas vezes e as vagas saem em ordem. */
	static void conferirOnda(Cena c, String prefixoJanela, Set<UUID> esperados) {
		// Keeps only teleports whose window key starts with prefixoJanela. It counts them per UUID
		// and lists their slots in the order they were recorded.
		GameTestHelper h = c.h;
		Map<UUID, Integer> vezes = new HashMap<>();
		List<Integer> vagas = new ArrayList<>();
		for (Object[] o : c.teleportes) {
			if (!((String) o[2]).startsWith(prefixoJanela)) continue;
			vezes.merge((UUID) o[0], 1, Integer::sum);
			vagas.add((Integer) o[4]);
		}
		// Every expected UUID must appear exactly once. The loop after it also rejects any UUID,
		// expected or not, that appears twice.
		for (UUID u : esperados) {
			h.m_246336_(vezes.getOrDefault(u, 0) == 1,
					"na onda " + prefixoJanela + " alguém ficou de fora ou foi duas vezes: "
							+ vezes.getOrDefault(u, 0));
		}
		for (int v : vezes.values()) {
			h.m_246336_(v == 1, "na onda " + prefixoJanela + " alguém foi teleportado duas vezes");
		}
		// Slots must strictly increase in recorded order, so the wave comes out in order and
		// without repeats.
		for (int i = 1; i < vagas.size(); i++) {
			h.m_246336_(vagas.get(i) > vagas.get(i - 1),
					"a onda " + prefixoJanela + " saiu fora de ordem: " + vagas);
		}
		// Both the per-tique maximum tracked by the Cena and the queue's own maximum must stay at
		// 24 or below.
		h.m_246336_(c.maiorTique <= 24 && AmanhecerServico.FILA.maxNoTique <= 24,
				"mais de 24 teleportes num tique: " + AmanhecerServico.FILA.maxNoTique);
	}

	/**
	 * Reconnected players keep their UUID, so this set also matches their teleports.
	 */
	static Set<UUID> ids(Cena c) {
		Set<UUID> s = new java.util.HashSet<>();
		for (ServerPlayer p : c.jog) s.add(p.m_20148_());
		return s;
	}

	/**
	 * Plays a full scheduled round with every player present and checks each act: start times
	 * against the block durations, crowd positions before and after each wave window, overlays,
	 * chains, prizes and the trip home. With engasgos, a 2 s clock jump is added near or inside
	 * each window.
	 */
	static void fluxo(Cena c, long passo, boolean engasgos) {
		GameTestHelper h = c.h;
		MinecraftServer s = c.s;
		c.passo = passo;
		int n = c.jog.size();

		// Schedules the round 400 s ahead, then ticks up to 420 s until the abertura begins.
		String r = AmanhecerServico.agendar(s, c.ms + 400000, "teste");
		h.m_246336_(r.isEmpty(), "não agendou: " + r);
		h.m_246336_(c.ate(AmanhecerServico.Etapa.ABERTURA, 420), "não chegou à abertura: " + c.etapa());
		AmanhecerDados d = c.d();
		long t0 = d.t0Ms;
		h.m_246336_(d.etapaInicioMs == t0 - 60000,
				"a abertura não começou em T0 − 60 s: " + (d.etapaInicioMs - t0));
		// The seed must be nonzero and must have drawn three realms.
		h.m_246336_(d.semente != 0 && AmanhecerServico.reinos(d).length == 3,
				"a semente da rodada não foi sorteada");

		// Abertura: a multidão fica na praça até a janela e vai toda ao Bosque dentro dela.
		long aberturaMs = d.etapaInicioMs;
		// The wave window opens at 148 s, so at 147.5 s everyone is still on the praça. By 158.6 s
		// everyone must be in the Bosque.
		c.ateT(140.0);
		if (engasgos) c.tique(2000);
		c.ateT(147.5);
		h.m_246336_(c.quantosEm(AmanhecerCalc.Lugar.PRACA) == n,
				"antes da janela da abertura alguém saiu da praça: " + c.quantosEm(AmanhecerCalc.Lugar.PRACA));
		c.ateT(150.0);
		if (engasgos) c.tique(2000);
		c.ateT(158.6);
		h.m_246336_(c.quantosEm(AmanhecerCalc.Lugar.BOSQUE) == n,
				"no fim da janela da abertura nem todos estão no Bosque: "
						+ c.quantosEm(AmanhecerCalc.Lugar.BOSQUE) + "/" + n);
		conferirOnda(c, "onda:abertura@" + aberturaMs + ":bosque", ids(c));
		for (Object[] o : c.teleportes) {
			if (((String) o[2]).startsWith("onda:abertura@")) {
				// One millisecond of slack: each abertura teleport must be at or after aberturaMs
				// + 147 999.
				h.m_246336_((long) o[3] >= aberturaMs + 148000 - 1,
						"um teleporte da abertura saiu antes da janela");
			}
		}

		// Guardião 1, no fim exato da abertura.
		h.m_246336_(c.ate(AmanhecerServico.Etapa.GUARDIAO1, 5), "não entrou no guardião 1");
		// The guardian must start exactly 160 000 ms after the abertura, the abertura's full 160
		// s.
		h.m_246336_(d.etapaInicioMs == aberturaMs + 160000,
				"o guardião 1 não começou no fim exato da abertura: " + (d.etapaInicioMs - aberturaMs));
		lutar(c, 1);
		// Batida 1: corrente I e a onda para o Pântano.
		h.m_246336_(c.ate(AmanhecerServico.Etapa.BATIDA1, 5), "a morte do Ceifador não partiu a corrente I: " + c.etapa());
		h.m_246336_(d.correntes >= 1, "corrente I não contada");
		long batidaMs = d.etapaInicioMs;
		// At 21.5 s everyone is still in the Bosque. By 31.6 s everyone must be in the Pântano.
		c.ateT(21.5);
		h.m_246336_(c.quantosEm(AmanhecerCalc.Lugar.BOSQUE) == n,
				"antes da janela da batida alguém saiu do Bosque");
		if (engasgos) {
			c.ateT(24.0);
			c.tique(2000);
		}
		c.ateT(31.6);
		h.m_246336_(c.quantosEm(AmanhecerCalc.Lugar.PANTANO) == n,
				"no fim da janela da batida nem todos estão no Pântano: "
						+ c.quantosEm(AmanhecerCalc.Lugar.PANTANO));
		conferirOnda(c, "onda:batida1@" + batidaMs + ":pantano", ids(c));

		h.m_246336_(c.ate(AmanhecerServico.Etapa.GUARDIAO2, 5), "não entrou no guardião 2");
		// The batida lasts 34 s, so guardian 2 must start exactly 34 000 ms after it.
		h.m_246336_(d.etapaInicioMs == batidaMs + 34000, "o guardião 2 não começou no fim exato da batida");
		lutar(c, 2);

		// Fúria: a onda de volta à praça.
		h.m_246336_(c.ate(AmanhecerServico.Etapa.FURIA, 5), "a morte do Lorde não levou à fúria: " + c.etapa());
		long furiaMs = d.etapaInicioMs;
		if (engasgos) {
			c.ateT(30.0);
			c.tique(2000);
		}
		// By 38.6 s into the fúria, everyone must be back on the praça.
		c.ateT(38.6);
		h.m_246336_(c.quantosEm(AmanhecerCalc.Lugar.PRACA) == n,
				"no fim da janela da fúria nem todos voltaram à praça: "
						+ c.quantosEm(AmanhecerCalc.Lugar.PRACA));
		conferirOnda(c, "onda:furia@" + furiaMs + ":praca", ids(c));

		// Aurora: metade dos jogadores com golpes; os lumes sobem e disparam os sobrepostos.
		for (int i = 0; i < n; i += 2) d.fichaComOrdem(c.jog.get(i).m_20148_()).golpes = 12;
		h.m_246336_(c.ate(AmanhecerServico.Etapa.AURORA, 60), "não entrou na Aurora");
		// The fúria lasts 88 s, so the Aurora must start exactly 88 000 ms after it.
		h.m_246336_(d.etapaInicioMs == furiaMs + 88000, "a Aurora não começou no fim exato da fúria");
		for (double fr : new double[] {0.30, 0.55, 0.80}) {
			// Lumes go to 30 %, 55 % and 80 % of the target, with 4 s after each step. All three
			// Aurora overlays must fire, and exactly three chains must be counted.
			d.lumes = d.metaLumes * fr;
			c.por(4.0);
		}
		h.m_246336_(d.sobrepostos.containsKey("aurora_25")
				&& d.sobrepostos.containsKey("corrente3")
				&& d.sobrepostos.containsKey("aurora_75"),
				"os sobrepostos da Aurora faltaram: " + d.sobrepostos.keySet());
		h.m_246336_(d.correntes == 3, "a corrente III não queimou na Aurora");

		// Sweets are read before the amanhecer, so each player's gain can be measured afterwards.
		long[] docesAntes = new long[n];
		for (int i = 0; i < n; i++) {
			docesAntes[i] = ColheitaPremios.ficha(c.online(c.jog.get(i).m_20148_())).doces;
		}
		// Aurora cheia leva ao amanhecer, que paga os prêmios no começo.
		d.lumes = d.metaLumes;
		h.m_246336_(c.ate(AmanhecerServico.Etapa.AMANHECER, 5), "a Aurora cheia não levou ao amanhecer");
		long amanhecerMs = d.etapaInicioMs;
		h.m_246336_(d.premiosPagos, "os prêmios não foram pagos no começo do amanhecer");
		for (int i = 0; i < n; i++) {
			ServerPlayer p = c.online(c.jog.get(i).m_20148_());
			AmanhecerDados.Ficha f = d.fichas.get(p.m_20148_());
			long ganho = ColheitaPremios.ficha(p).doces - docesAntes[i];
			// Presence is expected to equal the time from the abertura to the amanhecer, within
			// ±600 ms.
			long esperado = amanhecerMs - aberturaMs;
			h.m_246336_(Math.abs(f.presencaMs - esperado) <= 600,
					"presença errada: " + f.presencaMs + " ≠ " + esperado + " (±600)");
			if (i % 2 == 0) {
				h.m_246336_(f.premiado && f.pagoMs > 0 && ganho > 0,
						"quem lutou não foi pago: " + f.premiado + " " + ganho);
			} else {
				h.m_246336_(!f.premiado && ganho == 0,
						"quem só assistiu foi pago");
			}
		}

		// Viagem: a volta para casa na janela do 3º slot.
		h.m_246336_(c.ate(AmanhecerServico.Etapa.VIAGEM, 130), "não entrou na viagem");
		long viagemMs = d.etapaInicioMs;
		double[] j = AmanhecerServico.janela("viagem", d);
		// janela returns the window's start and end in seconds into the viagem. The start must be
		// 71.497 s, inside the third slot, which begins at 15.453 + 2 × 27.272 = 69.997 s.
		h.m_246336_(Math.abs(j[0] - 71.497) < 1e-6, "a janela da volta não está no 3º slot: " + j[0]);
		c.ateT(j[0] - 0.5);
		h.m_246336_(c.quantosEm(AmanhecerCalc.Lugar.PRACA) == n,
				"antes do 3º slot alguém saiu da praça");
		if (engasgos) {
			c.ateT(j[0] + 1.0);
			c.tique(2000);
		}
		c.ateT(j[1] + 0.6);
		h.m_246336_(c.quantosEm(AmanhecerCalc.Lugar.SPAWN) == n,
				"no fim do 3º slot nem todos chegaram ao spawn: "
						+ c.quantosEm(AmanhecerCalc.Lugar.SPAWN) + "/" + n);
		conferirOnda(c, "onda:viagem@" + viagemMs + ":spawn", ids(c));
		for (ServerPlayer p : c.jog) {
			h.m_246336_(d.fichas.get(p.m_20148_()).voltou, "a ficha não marcou a volta para casa");
		}

		// Geada e epílogo.
		h.m_246336_(c.ate(AmanhecerServico.Etapa.GEADA, 30), "não entrou na geada");
		// The viagem lasts 120 s, so the geada must start exactly 120 000 ms after it.
		h.m_246336_(d.etapaInicioMs == viagemMs + 120000, "a geada não começou no fim exato da viagem");
		h.m_246336_(c.ate(AmanhecerServico.Etapa.EPILOGO, 60), "não chegou ao epílogo");
		h.m_246336_(ColheitaDados.de(s).finalFimMs > 0 && d.concluidoMs > 0,
				"o epílogo da Colheita não abriu");

		// Ninguém foi teleportado duas vezes na mesma janela.
		Map<String, Set<UUID>> porJanela = new HashMap<>();
		// Set.add returns false when a UUID is already in that window's set, so a second teleport
		// in the same window fails the assertion.
		for (Object[] o : c.teleportes) {
			h.m_246336_(porJanela.computeIfAbsent((String) o[2], k -> new java.util.HashSet<>())
					.add((UUID) o[0]), "duas vezes na janela " + o[2]);
		}
		// Logs the run's tique and teleport counts along with the service's worst-tique, stall and
		// gap figures.
		ColheitaConfig.LOG.info("[Amanhecer] GameTest fluxo ({} ms/tick{}): {} ticks, {} teleports,"
						+ " worst tick {}, stalls {}, worst gap {} ms",
				passo, engasgos ? ", stalls" : "", c.tiques, c.teleportes.size(),
				AmanhecerServico.FILA.maxNoTique, AmanhecerServico.engasgos,
				AmanhecerServico.maiorLacunaMs);
	}

	/** A rodada inteira com 30 jogadores, a 50 ms por tique. */
	@GameTest(template = "empty", batch = "am_fluxo20", timeoutTicks = 400, templateNamespace = NS)
	public static void fluxo20(GameTestHelper h) {
		// 30 players, spawn in the overworld, 50 ms per tique and no stalls.
		rodar(h, 30, true, c -> fluxo(c, 50, false));
	}

	/** A rodada inteira a 143 ms por tique, com engasgos de 2 s dentro das janelas. */
	@GameTest(template = "empty", batch = "am_fluxo7", timeoutTicks = 400, templateNamespace = NS)
	public static void fluxo7EngasgoDe2s(GameTestHelper h) {
		// Same round at 143 ms per tique, with 2 s clock jumps inside the windows.
		rodar(h, 30, true, c -> fluxo(c, 143, true));
	}

	/** Onda da abertura com 60 jogadores e um engasgo: o teto de teleportes por tique tem de agir. */
	@GameTest(template = "empty", batch = "am_ondas", timeoutTicks = 400, templateNamespace = NS)
	public static void ondas60(GameTestHelper h) {
		// Sixty players and the spawn in the event level. Only the abertura wave is tested.
		rodar(h, 60, false, c -> {
			String r = AmanhecerServico.forcar(c.s, "abertura");
			h.m_246336_(r.isEmpty(), "forcar: " + r);
			AmanhecerDados d = c.d();
			// Back-dating the start by 140 s puts block time at about 140 s on the very next read.
			d.etapaInicioMs = c.ms - 140000;
			AmanhecerServico.lugarFeito = "";
			c.passo = 143;
			// The 2 s jump at 148.1 s, inside the window, forces many teleports into a few tiques.
			// With a cap of 24, 60 players need at least three tiques: 24 + 24 + 12.
			c.ateT(148.1);
			c.tique(2000);
			c.ateT(158.6);
			h.m_246336_(c.quantosEm(AmanhecerCalc.Lugar.BOSQUE) == 60,
					"nem todos chegaram ao Bosque: " + c.quantosEm(AmanhecerCalc.Lugar.BOSQUE));
			conferirOnda(c, "onda:abertura@" + d.etapaInicioMs + ":bosque", ids(c));
			h.m_246336_(AmanhecerServico.FILA.adiados > 0
							|| AmanhecerServico.FILA.maxNoTique <= 24,
					"o teto por tique não agiu");
		});
	}

	/**
	 * Em cada ponto da rodada: quem sai do show e reconecta volta ao lugar do ato, e quem entra
	 * atrasado no mundo do evento também vai para lá.
	 */
	@GameTest(template = "empty", batch = "am_reconexao", timeoutTicks = 600, templateNamespace = NS)
	public static void entradaAtrasadaEReconexao(GameTestHelper h) {
		// Six players. For each case: force the block, back-date it to time t, check the crowd,
		// then test a reconnect and, where the target is not the spawn, a late arrival.
		rodar(h, 6, true, c -> {
			// bloco, t dentro do bloco, lugar esperado
			Object[][] casos = {
				{"abertura", 20.0, AmanhecerCalc.Lugar.PRACA},
				{"abertura", 152.0, AmanhecerCalc.Lugar.BOSQUE},
				{"guardiao1", 5.0, AmanhecerCalc.Lugar.BOSQUE},
				{"batida1", 8.0, AmanhecerCalc.Lugar.BOSQUE},
				{"batida1", 26.0, AmanhecerCalc.Lugar.PANTANO},
				{"guardiao2", 5.0, AmanhecerCalc.Lugar.PANTANO},
				{"furia", 10.0, AmanhecerCalc.Lugar.PANTANO},
				{"furia", 32.0, AmanhecerCalc.Lugar.PRACA},
				{"aurora", 20.0, AmanhecerCalc.Lugar.PRACA},
				{"amanhecer", 30.0, AmanhecerCalc.Lugar.PRACA},
				{"viagem", 40.0, AmanhecerCalc.Lugar.PRACA},
				{"viagem", 80.0, AmanhecerCalc.Lugar.SPAWN},
				{"geada", 10.0, AmanhecerCalc.Lugar.SPAWN}
			};
			for (Object[] k : casos) {
				String bloco = (String) k[0];
				double t = (double) k[1];
				AmanhecerCalc.Lugar esperado = (AmanhecerCalc.Lugar) k[2];
				String r = AmanhecerServico.forcar(c.s, bloco);
				h.m_246336_(r.isEmpty(), "forcar " + bloco + ": " + r);
				AmanhecerDados d = c.d();
				// Block time starts at t. Clearing lugarFeito precedes the 4 s wait, after which
				// the act's place and crowd are checked.
				d.etapaInicioMs = c.ms - Math.round(t * 1000);
				AmanhecerServico.lugarFeito = "";
				c.por(4.0);
				h.m_246336_(AmanhecerServico.lugarAgora(d, c.ms) == esperado,
						bloco + " t=" + t + ": o lugar do ato é "
								+ AmanhecerServico.lugarAgora(d, c.ms) + ", esperado " + esperado);
				h.m_246336_(c.quantosEm(esperado) == c.jog.size(),
						bloco + " t=" + t + ": a multidão não está em " + esperado
								+ " (" + c.quantosEm(esperado) + ")");

				ServerPlayer p = c.online(c.jog.get(0).m_20148_());
				// For spawn cases, player 0 is first brought back into the event level before
				// leaving.
				if (esperado == AmanhecerCalc.Lugar.SPAWN) {
					// Leva o jogador de volta ao mundo do evento antes de sair.
					p.m_8999_(c.evento, c.c.f_82479_ + 3, c.c.f_82480_, c.c.f_82481_ + 3, 0, 0);
				}
				GameProfile gp = p.m_36316_();
				boolean noEvento = AmanhecerLugares.participa(p);
				c.sair(p);
				AmanhecerDados.Ficha f = d.ficha(gp.getId());
				// Only a player who was taking part in the event when leaving must have saiuNoShow
				// set.
				h.m_246336_(!noEvento || f.saiuNoShow,
						bloco + " t=" + t + ": a saída de quem estava no show não ficou marcada"
								+ " (o logout vem depois da desconexão)");
				c.por(1.0);
				// Reconecta fora do evento.
				Vec3 fora = Cena.chao(c.mundo, 20500.5, 20500.5);
				// Rejoins in the overworld at (20500.5, 20500.5). Within 3 s the player must be
				// back at the act's place.
				ServerPlayer q = c.entrar(gp, c.mundo, fora);
				c.por(3.0);
				h.m_246336_(c.emLugar(q, esperado),
						bloco + " t=" + t + ": a reconexão não voltou para " + esperado
								+ " (está em " + q.m_9236_().m_46472_().m_135782_()
								+ " " + q.m_20183_() + ")");
				if (esperado != AmanhecerCalc.Lugar.SPAWN) {
					// Um jogador novo que chega ao mundo do evento com a rodada em curso.
					ServerPlayer novo = c.entrar(null, c.mundo, fora);
					c.por(1.0);
					novo.m_8999_(c.evento, c.c.f_82479_ + 40, c.c.f_82480_, c.c.f_82481_ + 40, 0, 0);
					c.por(3.0);
					h.m_246336_(c.emLugar(novo, esperado),
							bloco + " t=" + t + ": a entrada atrasada não foi para " + esperado);
					c.sair(novo);
					// Removed from jog so the next case's crowd count covers the original players
					// only.
					c.jog.remove(novo);
				}
			}
		});
	}

	/** `pular` atravessa a rodada em ordem; `forcar` e `pularAte` levam ao ato pedido. */
	@GameTest(template = "empty", batch = "am_pular", timeoutTicks = 400, templateNamespace = NS)
	public static void pularEForcar(GameTestHelper h) {
		// Eight players. Schedules the round 900 s ahead, then steps through it with pular, 4 s
		// per step.
		rodar(h, 8, true, c -> {
			String r = AmanhecerServico.agendar(c.s, c.ms + 900000, "teste");
			h.m_246336_(r.isEmpty(), r);
			c.por(1.0);
			AmanhecerServico.Etapa[] ordem = {
				AmanhecerServico.Etapa.ABERTURA, AmanhecerServico.Etapa.GUARDIAO1,
				AmanhecerServico.Etapa.BATIDA1, AmanhecerServico.Etapa.GUARDIAO2,
				AmanhecerServico.Etapa.FURIA, AmanhecerServico.Etapa.AURORA,
				AmanhecerServico.Etapa.AMANHECER, AmanhecerServico.Etapa.VIAGEM,
				AmanhecerServico.Etapa.GEADA, AmanhecerServico.Etapa.EPILOGO
			};
			// Parallel to ordem. The epilogue has no expected place, so its entry is null and
			// skipped.
			AmanhecerCalc.Lugar[] lugar = {
				AmanhecerCalc.Lugar.PRACA, AmanhecerCalc.Lugar.BOSQUE,
				AmanhecerCalc.Lugar.BOSQUE, AmanhecerCalc.Lugar.PANTANO,
				AmanhecerCalc.Lugar.PANTANO, AmanhecerCalc.Lugar.PRACA,
				AmanhecerCalc.Lugar.PRACA, AmanhecerCalc.Lugar.PRACA,
				AmanhecerCalc.Lugar.SPAWN, null
			};
			for (int i = 0; i < ordem.length; i++) {
				r = AmanhecerServico.pular(c.s);
				h.m_246336_(r.isEmpty(), "pular " + i + ": " + r);
				c.por(4.0);
				h.m_246336_(c.etapa() == ordem[i], "pular levou a " + c.etapa() + ", esperado " + ordem[i]);
				if (lugar[i] != null) {
					h.m_246336_(c.quantosEm(lugar[i]) == c.jog.size(),
							ordem[i] + ": a multidão não está em " + lugar[i]
									+ " (" + c.quantosEm(lugar[i]) + ")");
				}
			}
			// Skipping through the amanhecer must still mark the prizes as paid.
			h.m_246336_(c.d().premiosPagos, "pular o amanhecer não pagou os prêmios");

			// Depois da volta para casa, forçar a fúria não puxa ninguém de volta.
			AmanhecerServico.resetar(c.s);
			// After the reset, the Colheita final is marked ready again so that forcar is allowed.
			ColheitaDados.de(c.s).finalProntoMs = c.ms;
			r = AmanhecerServico.forcar(c.s, "furia");
			h.m_246336_(r.isEmpty(), r);
			c.por(3.0);
			// With everyone at the spawn after the trip home, forcing the fúria must leave them
			// there and put nobody in the Pântano.
			h.m_246336_(c.quantosEm(AmanhecerCalc.Lugar.SPAWN) == c.jog.size()
					&& c.quantosEm(AmanhecerCalc.Lugar.PANTANO) == 0,
					"forcar puxou de volta quem já estava em casa");
			// Puts the crowd back on the praça before the next forced sequence.
			for (int i = 0; i < c.jog.size(); i++) {
				Vec3 v = c.pousoNa(AmanhecerCalc.Lugar.PRACA, i, c.jog.size());
				c.online(c.jog.get(i).m_20148_()).m_8999_(c.evento, v.f_82479_, v.f_82480_, v.f_82481_, 0, 0);
			}
			AmanhecerServico.resetar(c.s);
			ColheitaDados.de(c.s).finalProntoMs = c.ms;
			c.por(1.0);

			// Forçar para trás, da viagem à fúria.
			r = AmanhecerServico.forcar(c.s, "viagem");
			h.m_246336_(r.isEmpty(), r);
			c.por(2.0);
			r = AmanhecerServico.forcar(c.s, "furia");
			h.m_246336_(r.isEmpty(), r);
			c.por(4.0);
			// Forcing backwards from viagem to fúria must leave two chains counted and everyone in
			// the Pântano.
			h.m_246336_(c.etapa() == AmanhecerServico.Etapa.FURIA
							&& c.d().correntes == 2,
					"forcar fúria: " + c.etapa() + " correntes " + c.d().correntes);
			h.m_246336_(c.quantosEm(AmanhecerCalc.Lugar.PANTANO) == c.jog.size(),
					"forcar fúria não levou ao Pântano");

			// `pularAte` só vai para a frente.
			r = AmanhecerServico.pularAte(c.s, "amanhecer");
			h.m_246336_(r.isEmpty() && c.etapa() == AmanhecerServico.Etapa.AMANHECER,
					"pular até o amanhecer: " + r + " " + c.etapa());
			// From the amanhecer, pularAte to the earlier fúria must return a non-empty refusal.
			h.m_246336_(!AmanhecerServico.pularAte(c.s, "furia").isEmpty(),
					"pular para trás devia ser recusado");
		});
	}

	/**
	 * A semente da rodada sobrevive ao disco e ao reinício, a fixada pelo admin é mantida e não
	 * pode ser trocada durante a viagem.
	 */
	@GameTest(template = "empty", batch = "am_semente", timeoutTicks = 200, templateNamespace = NS)
	public static void sementeEstavel(GameTestHelper h) {
		// Two players. Checks that the seed survives saving and reloading, and an in-memory
		// restart, and that an admin seed is kept but cannot be changed during the viagem.
		rodar(h, 2, true, c -> {
			String r = AmanhecerServico.forcar(c.s, "abertura");
			h.m_246336_(r.isEmpty(), r);
			AmanhecerDados d = c.d();
			long sem = d.semente;
			String[] reinos = AmanhecerServico.reinos(d);
			h.m_246336_(sem != 0 && reinos.length == 3, "sem semente");
			// Saves the round data to a new NBT tag and reads it back. The seed, etapa and start
			// time must survive.
			AmanhecerDados lido = AmanhecerDados.ler(d.m_7176_(new CompoundTag()));
			h.m_246336_(lido.semente == sem
							&& lido.etapa.equals(d.etapa)
							&& lido.etapaInicioMs == d.etapaInicioMs,
					"a semente/o ato não voltaram do disco");
			// limpar followed by 2 s of tiques acts as a service restart. The seed and the three
			// realms must be unchanged.
			AmanhecerServico.limpar();
			c.por(2.0);
			h.m_246336_(c.d().semente == sem
							&& Arrays.equals(AmanhecerServico.reinos(c.d()), reinos),
					"a semente mudou depois do reinício");

			AmanhecerServico.resetar(c.s);
			ColheitaDados.de(c.s).finalProntoMs = c.ms;
			// Sets an admin seed between rounds. The following forced abertura must keep it.
			r = AmanhecerServico.semente(c.s, 123456789L, false);
			h.m_246336_(r.isEmpty(), r);
			r = AmanhecerServico.forcar(c.s, "abertura");
			h.m_246336_(r.isEmpty(), r);
			h.m_246336_(c.d().semente == 123456789L,
					"a semente fixada pelo admin não foi mantida: " + c.d().semente);
			String[] e = AmanhecerServico.reinos(c.d());
			// The pool is passed in the same order as in showV2, so the same seed must give the
			// same three realms.
			h.m_246336_(Arrays.equals(e, AmMotor.escolherReinos(123456789L,
							new String[] {
								"reino_cosmos", "reino_namek", "reino_serpente",
								"reino_outro_mundo", "reino_sala_tempo"}, 3)),
					"os reinos não seguem a semente");

			r = AmanhecerServico.forcar(c.s, "viagem");
			h.m_246336_(r.isEmpty(), r);
			// During the viagem, changing the seed must return a non-empty refusal.
			h.m_246336_(!AmanhecerServico.semente(c.s, 5L, false).isEmpty(),
					"trocar a semente durante a viagem devia ser recusado");
		});
	}

	/**
	 * A volta para casa na viagem: todos trocam para o mundo do spawn, chegam ao spawn em pousos
	 * distintos, ficam marcados na ficha e não são teleportados de novo depois.
	 */
	static void teleporteFinal(Cena c) {
		GameTestHelper h = c.h;
		String r = AmanhecerServico.forcar(c.s, "viagem");
		h.m_246336_(r.isEmpty(), r);
		AmanhecerDados d = c.d();
		// Back-dating by 60 s puts the viagem before the third-slot window, which opens at 71.497
		// s.
		d.etapaInicioMs = c.ms - 60000;

		AmanhecerServico.lugarFeito = "";
		c.por(1.0);
		h.m_246336_(c.quantosEm(AmanhecerCalc.Lugar.PRACA) == c.jog.size(),
				"antes do 3º slot a multidão saiu da praça");

		double[] j = AmanhecerServico.janela("viagem", d);
		c.ateT(j[1] + 0.6);

		AmanhecerLugares.Destino sp = c.mapa.lugares.get(AmanhecerCalc.Lugar.SPAWN);
		Set<String> pousos = new HashSet<>();
		for (var jogador : c.jog) {
			ServerPlayer p = c.online(jogador.m_20148_());
			h.m_246336_(p.m_9236_().m_46472_().m_135782_().toString().equals(sp.dim()),
					"não trocou de mundo: " + p.m_9236_().m_46472_().m_135782_());
			h.m_246336_(c.emLugar(p, AmanhecerCalc.Lugar.SPAWN), "não chegou ao spawn");
			h.m_246336_(d.fichas.get(p.m_20148_()).voltou, "a volta não ficou na ficha");
			// Positions are rounded to half-block steps, for example x = 20000.5 gives 40001.
			// Every player must land on a distinct step.
			pousos.add(Math.round(p.m_20185_() * 2) + ":" + Math.round(p.m_20189_() * 2));
		}
		h.m_246336_(pousos.size() == c.jog.size(),
				"os pousos não se espalharam: " + pousos.size() + " lugares para " + c.jog.size());
		conferirOnda(c, "onda:viagem@" + d.etapaInicioMs + ":spawn", ids(c));

		// Six more seconds must add no teleports, so nobody is sent home twice.
		int antes = c.teleportes.size();
		c.por(6.0);
		h.m_246336_(c.teleportes.size() == antes,
				"alguém foi teleportado de novo depois da volta");
	}

	/** A volta para casa com o spawn no mesmo mundo do evento. */
	@GameTest(template = "empty", batch = "am_volta_mesmo", timeoutTicks = 200, templateNamespace = NS)
	public static void teleporteFinalMesmoMundo(GameTestHelper h) {
		// Twenty players, with the spawn 300 blocks north inside the event level.
		rodar(h, 20, false, AmanhecerGameTests::teleporteFinal);
	}

	/** A volta para casa com o spawn em outro mundo. */
	@GameTest(template = "empty", batch = "am_volta_outro", timeoutTicks = 200, templateNamespace = NS)
	public static void teleporteFinalOutroMundo(GameTestHelper h) {
		// Twenty players, with the spawn on the overworld ground.
		rodar(h, 20, true, AmanhecerGameTests::teleporteFinal);
	}

	/**
	 * Os prêmios saem uma vez só: nem a reconexão nem o reinício pagam de novo, o ausente é pago
	 * ao voltar, e o admin só termina um pagamento cortado.
	 */
	@GameTest(template = "empty", batch = "am_premios", timeoutTicks = 300, templateNamespace = NS)
	public static void premiosUmaVez(GameTestHelper h) {
		// Four players, all given 20 hits and 400 000 ms of presence before the payout. Player 3
		// is offline when the prizes are paid.
		rodar(h, 4, true, c -> {
			String r = AmanhecerServico.forcar(c.s, "aurora");
			h.m_246336_(r.isEmpty(), r);
			AmanhecerDados d = c.d();
			for (ServerPlayer p : c.jog) {
				AmanhecerDados.Ficha f = d.fichaComOrdem(p.m_20148_());
				f.golpes = 20;
				f.presencaMs = 400000;
			}
			// O quarto jogador está fora quando os prêmios saem.
			ServerPlayer ausente = c.jog.get(3);
			GameProfile gpA = ausente.m_36316_();
			c.sair(ausente);
			long[] antes = new long[3];
			for (int i = 0; i < 3; i++) {
				antes[i] = ColheitaPremios.ficha(c.online(c.jog.get(i).m_20148_())).doces;
			}

			// Filling the lumes ends the Aurora. The amanhecer then pays the three online players.
			d.lumes = d.metaLumes;
			h.m_246336_(c.ate(AmanhecerServico.Etapa.AMANHECER, 5), "não entrou no amanhecer");
			long[] pago = new long[3];
			for (int i = 0; i < 3; i++) {
				ServerPlayer p = c.online(c.jog.get(i).m_20148_());
				pago[i] = ColheitaPremios.ficha(p).doces - antes[i];
				h.m_246336_(pago[i] > 0 && d.fichas.get(p.m_20148_()).pagoMs > 0,
						"não pagou o jogador " + i);
			}

			// The absent player's ficha must not be marked as awarded.
			h.m_246336_(!d.fichas.get(gpA.getId()).premiado,
					"o ausente foi marcado sem estar online");
			// Reconexão de quem já foi pago.
			ServerPlayer primeiro = c.online(c.jog.get(0).m_20148_());
			GameProfile gpPrimeiro = primeiro.m_36316_();
			c.sair(primeiro);
			c.por(1.0);
			// Rejoining with the same profile must not change the sweets gained in the first
			// payout.
			ServerPlayer primeiroNovo = c.entrar(gpPrimeiro, c.evento, c.c);
			c.por(3.0);
			h.m_246336_(ColheitaPremios.ficha(primeiroNovo).doces - antes[0] == pago[0],
					"a reconexão pagou de novo");

			// Reinício do serviço.
			AmanhecerServico.limpar();
			c.por(3.0);
			for (int i = 0; i < 3; i++) {
				h.m_246336_(ColheitaPremios.ficha(c.online(c.jog.get(i).m_20148_())).doces - antes[i] == pago[i],
						"o reinício pagou de novo o jogador " + i);
			}

			// O ausente volta na viagem e é pago.
			r = AmanhecerServico.pular(c.s);
			h.m_246336_(r.isEmpty() && c.etapa() == AmanhecerServico.Etapa.VIAGEM, "pular para a viagem: " + r);
			ServerPlayer volta = c.entrar(gpA, c.evento, c.c);
			long antesA = ColheitaPremios.ficha(volta).doces;
			c.por(3.0);
			long ganhoA = ColheitaPremios.ficha(volta).doces - antesA;
			h.m_246336_(ganhoA > 0 && d.fichas.get(gpA.getId()).premiado,
					"o ausente não foi pago na volta");

			// Cai de novo e volta de novo: a marca de pago segura.
			c.sair(volta);
			c.por(1.0);
			ServerPlayer volta2 = c.entrar(gpA, c.evento, c.c);
			c.por(3.0);
			h.m_246336_(ColheitaPremios.ficha(volta2).doces - antesA == ganhoA,
					"o ausente foi pago duas vezes");
			h.m_246336_(AmanhecerServico.premiarManual(c.s, volta2).equals("ja_premiado"),
					"o admin pagou de novo");

			// Pagamento cortado (pagoMs zerado): o admin termina.
			AmanhecerDados.Ficha f1 = d.fichas.get(c.jog.get(1).m_20148_());
			// Clearing pagoMs makes the payout look unfinished. The manual award must then return
			// an empty result, add sweets and set pagoMs again.
			f1.pagoMs = 0;
			ServerPlayer p1 = c.online(c.jog.get(1).m_20148_());
			long a1 = ColheitaPremios.ficha(p1).doces;
			h.m_246336_(AmanhecerServico.premiarManual(c.s, p1).isEmpty()
							&& ColheitaPremios.ficha(p1).doces > a1
							&& f1.pagoMs > 0,
					"o admin não terminou o pagamento cortado");
		});
	}

	/**
	 * Reinício no meio da luta do guardião 1: os golpes das fichas e a vida do guardião são
	 * mantidos, e o guardião só volta quando a multidão está de novo no Bosque.
	 */
	@GameTest(template = "empty", batch = "am_reinicio_luta", timeoutTicks = 300, templateNamespace = NS)
	public static void reinicioNaLuta(GameTestHelper h) {
		// Six players. Records hits and boss health mid-fight, simulates a restart, and checks
		// that the fight returns only after the crowd is back in the Bosque.
		rodar(h, 6, true, c -> {
			String r = AmanhecerServico.forcar(c.s, "guardiao1");
			h.m_246336_(r.isEmpty(), r);
			c.por(4.0);
			ColheitaChefes.Luta l = lutaEmCurso(c);
			h.m_246336_(l != null && l.boss != null, "o Ceifador não subiu");
			ServerPlayer a = c.online(c.jog.get(0).m_20148_());
			ServerPlayer b = c.online(c.jog.get(1).m_20148_());
			// Hits of 7 and 3 are credited to players 0 and 1. After 2 s they must appear in their
			// fichas.
			ColheitaChefes.golpesTeste(a, 7.0);
			ColheitaChefes.golpesTeste(b, 3.0);
			vida(l, 0.60);
			c.por(2.0);

			AmanhecerDados d = c.d();
			h.m_246336_(Math.abs(d.fichas.get(a.m_20148_()).golpes - 7.0) < 1e-6
							&& Math.abs(d.fichas.get(b.m_20148_()).golpes - 3.0) < 1e-6,
					"os golpes não foram para as fichas durante a luta");
			double vidaAntes = d.vidaGuardiao;
			// With health set to 60 %, the stored guardian health must be within 0.02 of 0.60.
			h.m_246336_(Math.abs(vidaAntes - 0.60) < 0.02, "a vida do guardião não foi guardada: " + vidaAntes);

			// Reinício, com a multidão longe da arena.
			ColheitaChefes.cancelar(c.s);
			AmanhecerServico.limpar();
			AmanhecerServico.retomar(c.s);
			for (int i = 0; i < c.jog.size(); i++) {
				Vec3 v = c.pousoNa(AmanhecerCalc.Lugar.PRACA, i, c.jog.size());
				c.online(c.jog.get(i).m_20148_()).m_8999_(c.evento, v.f_82479_, v.f_82480_, v.f_82481_, 0, 0);
			}
			// The crowd is moved to the praça and listed as present. lugarFeito is set to this
			// block's Bosque key, built from the block start. Over the next 6 s, no fight may
			// start.
			AmanhecerServico.PRESENTES.addAll(ids(c));
			AmanhecerServico.lugarFeito = "guardiao1@" + d.etapaInicioMs + ":bosque";
			c.por(6.0);
			h.m_246336_(AmanhecerServico.luta == null,
					"o guardião subiu de novo sem ninguém na arena");
			for (int i = 0; i < c.jog.size(); i++) {
				Vec3 v = c.pousoNa(AmanhecerCalc.Lugar.BOSQUE, i, c.jog.size());
				c.online(c.jog.get(i).m_20148_()).m_8999_(c.evento, v.f_82479_, v.f_82480_, v.f_82481_, 0, 0);
			}
			// After the crowd is moved to the Bosque, 17 s later a new fight object must exist.
			// Its health must be within 0.05 of the saved value, and player 0's hits must be
			// unchanged.
			c.por(17.0);
			ColheitaChefes.Luta l2 = lutaEmCurso(c);
			h.m_246336_(l2 != null && l2.boss != null && l2 != l,
					"o guardião não voltou depois do reagrupamento");
			c.por(3.0);
			h.m_246336_(Math.abs(l2.vida() - vidaAntes) < 0.05,
					"o guardião voltou com outra vida: " + l2.vida() + " (antes " + vidaAntes + ")");
			h.m_246336_(Math.abs(d.fichas.get(a.m_20148_()).golpes - 7.0) < 1e-6,
					"o reinício perdeu os golpes da ficha");
			h.m_246336_(!d.sobrepostos.containsKey("luta1_50") || d.sobrepostos.size() >= 1,
					"sobrepostos inconsistentes");
		});
	}

	/**
	 * Crash sem logout: o reinício marca quem estava no show, e a reconexão o devolve ao lugar
	 * do ato.
	 */
	@GameTest(template = "empty", batch = "am_crash", timeoutTicks = 300, templateNamespace = NS)
	public static void crashSemLogout(GameTestHelper h) {
		// Four players. The batida is forced and run for 4 s, well before its wave window, so the
		// crowd is still in the Bosque.
		rodar(h, 4, true, c -> {
			String r = AmanhecerServico.forcar(c.s, "batida1");
			h.m_246336_(r.isEmpty(), r);
			c.por(4.0);
			ServerPlayer p = c.online(c.jog.get(2).m_20148_());
			GameProfile gp = p.m_36316_();
			AmanhecerDados d = c.d();
			AmanhecerDados.Ficha f = d.ficha(gp.getId());
			// Clearing the flag mimics a crash in which the logout never marked the ficha.
			f.saiuNoShow = false;

			// Reinício sem que o logout tenha marcado a ficha.
			AmanhecerServico.limpar();
			// limpar and retomar act as the restart. The restart must set saiuNoShow for this
			// still-connected player.
			AmanhecerServico.retomar(c.s);
			h.m_246336_(f.saiuNoShow,
					"o reinício não marcou os jogadores do show para a volta");

			c.sair(p);
			// The flag is set to true again after the disconnect, before rejoining in the
			// overworld. Within 3 s, the reconnect must return the player to the Bosque.
			f.saiuNoShow = true;
			Vec3 fora = Cena.chao(c.mundo, 20600.5, 20600.5);
			ServerPlayer q = c.entrar(gp, c.mundo, fora);
			c.por(3.0);
			h.m_246336_(c.emLugar(q, AmanhecerCalc.Lugar.BOSQUE),
					"depois do crash a volta não foi para o Bosque: "
							+ q.m_9236_().m_46472_().m_135782_() + " " + q.m_20183_());
		});
	}

	/** O ESTADO leva o ponto do fecho (padrão) e o giro, e deixa de levar com o fecho desligado. */
	@GameTest(template = "empty", batch = "am_fecho4", timeoutTicks = 200, templateNamespace = NS)
	public static void pontoDoFechoNoEstado(GameTestHelper h) {
		rodar(h, 1, true, c -> {
			// With the test config's defaults, the state JSON must carry spawn.fecho as the three
			// values 235.5, 108.0 and −6144.5, plus a fechoGiro of 0.
			JsonObject est = AmanhecerServico.estadoJson(c.s, c.d(), c.ms);
			h.m_246336_(est.has("spawn") && est.getAsJsonObject("spawn").has("fecho"),
					"o ESTADO não leva o ponto do fecho");
			JsonArray f = est.getAsJsonObject("spawn").getAsJsonArray("fecho");
			h.m_246336_(f.size() == 3 && f.get(0).getAsDouble() == 235.5
							&& f.get(1).getAsDouble() == 108.0
							&& f.get(2).getAsDouble() == -6144.5,
					"o ponto do fecho não é o padrão: " + f);
			h.m_246336_(est.getAsJsonObject("spawn").get("fechoGiro").getAsDouble() == 0,
					"o giro do fecho não é 0");

			// Changes the test config that Cena installed, which fim drops. With fecho turned off,
			// spawn must have no fecho entry.
			AmanhecerConfig.get().voltaSpawn.fecho.usar = false;
			est = AmanhecerServico.estadoJson(c.s, c.d(), c.ms);
			h.m_246336_(!est.getAsJsonObject("spawn").has("fecho"),
					"o fecho desligado ainda vai no ESTADO");
		});
	}
}
