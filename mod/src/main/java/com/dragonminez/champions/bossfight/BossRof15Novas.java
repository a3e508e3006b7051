/*
 * Runs up to three optional ROF fight mechanics for one boss encounter: taking turns ("vez"), the
 * fusion dance ("danca") and a choice among three sides ("lados"). criar builds only the mechanics
 * whose JSON block is present. Each tick, passo advances every enabled mechanic and turns its
 * event into sounds, lines, forced or cancelled moves and a body swap. It also sends client
 * meters, ground rings and figures placed in numbered slots. The meter timer is shared by all
 * mechanics, and the figure timer by the dance and the sides. The damage hooks and fim are called
 * from outside.
 */
package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.rede.DsCueS2C;
import com.dragonminez.champions.desafios.rede.DsRede;
import com.dragonminez.champions.sagamotor.rede.SagaRofRede;
import com.dragonminez.champions.sagarof.lutas.DancaDaFusao;
import com.dragonminez.champions.sagarof.lutas.RofLutas;
import com.dragonminez.champions.sagarof.lutas.RofPacotes;
import com.dragonminez.champions.sagarof.lutas.TresLados;
import com.dragonminez.champions.sagarof.lutas.VezDeCadaUm;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

// Três mecânicas de luta do rof, cada uma ligada só quando o json traz o seu bloco:
// a vez de cada um ("vez"), a dança da fusão ("danca") e a escolha entre três lados ("lados").
final class BossRof15Novas {

	/**
	 * Sound ids: a completed step or choice, an error, and the turn alert.
	 */
	private static final String SOM_PASSO = "dragonminez:rof.luta.pose_completa";
	private static final String SOM_ERRO = "dragonminez:rof.luta.pose_interrompida";
	private static final String SOM_VEZ = "dragonminez:rof.luta.setor_alerta";

	private final BossRof15 base;
	private final BossEncounter enc;
	private final JsonObject rof;

	final VezDeCadaUm vez;
	final DancaDaFusao danca;
	final TresLados lados;

	/**
	 * Absolute times on the same clock as agora; proximoMedidor and proximoDuble are shared, so
	 * one mechanic's update shifts the other's schedule.
	 */
	private long proximoMedidor;
	private long proximoAnel;
	private long proximoAnelLados;
	private long proximoDuble;
	private long proximoFim;
	/**
	 * Fixed on the first dance tick that has a living player and never recomputed.
	 */
	private Vec3 pontoDanca;
	/**
	 * -1 means no phase seen yet, so the first passoLados call always opens the circles and passes
	 * primeira = true.
	 */
	private int faseVista = -1;
	/**
	 * Indexed like TresLados.NOMES and corpos(i); the entries stay null until abrirCirculos runs.
	 */
	private final Vec3[] circulos = new Vec3[3];
	private boolean acabou;

	private BossRof15Novas(BossRof15 b, VezDeCadaUm vez, DancaDaFusao danca, TresLados lados) {
		this.base = b;
		this.enc = b.enc;
		this.rof = b.rof;
		this.vez = vez;
		this.danca = danca;
		this.lados = lados;
	}

	/**
	 * Returns null when the JSON has none of the three blocks, so callers must handle null. The
	 * sides rules also receive the owner's regra.
	 */
	static BossRof15Novas criar(BossRof15 b) {
		JsonObject v = RofLutas.obj(b.rof, "vez");
		JsonObject d = RofLutas.obj(b.rof, "danca");
		JsonObject l = RofLutas.obj(b.rof, "lados");
		if (v == null && d == null && l == null) return null;
		return new BossRof15Novas(b,
				v == null ? null : new VezDeCadaUm(VezDeCadaUm.Regras.ler(v)),
				d == null ? null : new DancaDaFusao(DancaDaFusao.Regras.ler(d)),
				l == null ? null : new TresLados(TresLados.Regras.ler(l).comRegra(b.regra)));
	}

	// ------------------------------------------------------------------ o tick

	void passo(long agora, long delta) {
		// Nothing runs while the boss is missing or dead. The mechanics run in this fixed order
		// because they share the meter and figure timers.
		if (enc.boss == null || !enc.boss.m_6084_()) return;
		if (vez != null) passoVez(agora, delta);
		if (danca != null) passoDanca(agora, delta);
		if (lados != null) passoLados(agora, delta);
	}

	private void passoVez(long agora, long delta) {
		VezDeCadaUm.Evento ev = vez.tick(delta);
		switch (ev) {
			case VEZ_DELE -> {
				base.som(SOM_VEZ, 0.8f, 0.8f);
				enc.falar("minha_vez");
				// um golpe sorteado da lista do json é forçado
				List<String> inv = lista(RofLutas.obj(rof, "vez"), "golpes");
				inv.removeIf(id -> !enc.def.golpes.containsKey(id)); // golpes que não existem são ignorados
				// Picks a uniformly random index with the boss's own random source.
				if (!inv.isEmpty()) enc.forcarGolpe(inv.get(enc.boss.m_217043_().m_188503_(inv.size())));
			}
			case VEZ_JOGADOR, VEZ_JOGADOR_LIMPA -> {
				// On the player's turn the boss's current move is cancelled; the clean variant
				// plays a higher pitch (1.3) and a different line.
				enc.cancelarGolpe("vez");
				base.som(SOM_PASSO, 0.8f, ev == VezDeCadaUm.Evento.VEZ_JOGADOR_LIMPA ? 1.3f : 1.0f);
				enc.falar(ev == VezDeCadaUm.Evento.VEZ_JOGADOR_LIMPA ? "limpo" : "sua_vez");
			}
			default -> { }
		}
		// Sent when an event happened, otherwise at most once per 1000. Only the side whose turn
		// it is shows the fraction; the other shows 0, and alert is set during the boss's turn.
		if (devido(agora, ev != VezDeCadaUm.Evento.NADA)) {
			JsonObject m = RofPacotes.med("noite_vegeta", vez.suaVez() ? "pede_sua" : "pede_dele",
					vez.suaVez() ? "#6BE38A" : "#6E8CFF");
			m.addProperty("faltaMs", vez.faltaMs());
			JsonArray lados = new JsonArray();
			lados.add(RofPacotes.ladoDoMedidor("voce", "rof.lutas.medidor.noite_vegeta.voce",
					vez.suaVez() ? vez.fracao() : 0.0, vez.suaVez(), ""));
			lados.add(RofPacotes.ladoDoMedidor("vegeta", "rof.lutas.npc.vegeta",
					vez.suaVez() ? 0.0 : vez.fracao(), !vez.suaVez(), "npc:vegeta"));
			m.add("lados", lados);
			m.addProperty("alerta", !vez.suaVez());
			medidor("noite_vegeta", m);
		}
	}

	private void passoDanca(long agora, long delta) {
		// The anchor lies behind the first living player, on the horizontal line from the boss.
		// Example: boss at x 0 z 0, player at z 10, atras 3 gives z 13. A zero-length direction
		// falls back to +Z.
		if (pontoDanca == null) {
			ServerPlayer ref = enc.elencoVivo().isEmpty() ? null : enc.elencoVivo().get(0);
			if (ref == null) return; // sem ninguém não tem cabeçada
			Vec3 de = ref.m_20182_().m_82546_(enc.boss.m_20182_()).m_82542_(1, 0, 1);
			Vec3 dir = de.m_82556_() < 0.001 ? new Vec3(0, 0, 1) : de.m_82541_();
			pontoDanca = chao(ref.m_20182_().m_82549_(dir.m_82490_(danca.r.atras)), ref.m_20186_());
		}
		// Only the horizontal boss-to-point distance is passed to the dance.
		double dx = enc.boss.m_20185_() - pontoDanca.f_82479_;
		double dz = enc.boss.m_20189_() - pontoDanca.f_82481_;
		// Readiness before the tick lets the code detect the tick on which the dance becomes
		// ready.
		boolean antes = danca.pronta();
		DancaDaFusao.Evento ev = danca.tick(agora, delta, Math.sqrt(dx * dx + dz * dz));
		switch (ev) {
			case PASSO -> { base.som(SOM_PASSO, 1.0f, 1.1f); enc.falar("passo" + danca.passo()); }
			case ERRO -> { base.som(SOM_ERRO, 1.0f, 1.0f); enc.falar(danca.erros() % 2 == 1 ? "erro" : "erro_2"); }
			case ERRO_FUSAO -> { base.som(SOM_ERRO, 1.0f, 0.8f); enc.falar("erro_fusao"); }
			case PRONTA -> { base.som(SOM_PASSO, 1.2f, 0.9f); gotenks(); }
			default -> { }
		}
		if (danca.pronta()) {
			// encerrarRof fires right on the ready transition and then again every 1000 while
			// ticking continues. The early return skips rings, figures and the meter.
			if (!antes || agora >= proximoFim) { proximoFim = agora + 1000; enc.encerrarRof(); }
			return;
		}
		// goten e trunks aparecem dos dois lados do ponto da dança, virados pro boss
		if (agora >= proximoDuble) {
			proximoDuble = agora + 2000;
			duble(50, "saga_goten", pontoDanca.m_82520_(-1.1, 0, 0), 1, 0, enc.boss.m_20182_());
			duble(51, "saga_kid_trunks", pontoDanca.m_82520_(1.1, 0, 0), 1, 0, enc.boss.m_20182_());
		}
		// The ring is resent every 1200 and turns red while the dance reports a threat.
		if (agora >= proximoAnel) {
			proximoAnel = agora + 1200;
			anel("rof_danca#" + enc.id, pontoDanca, danca.r.raio, 30, danca.ameaca() ? 0xFF5A5A : 0xFFD24A);
		}
		if (devido(agora, ev != DancaDaFusao.Evento.NADA)) {
			JsonObject m = RofPacotes.med("cabecada", "pede", "#FFD24A");
			// The fraction is sent as a rounded 0–100 percent and etapa is 1-based. Errors are
			// sent only when above 0 and are capped at 5.
			m.addProperty("valor", Math.round(danca.fracao() * 100));
			m.addProperty("max", 100);
			m.addProperty("bom", "cheio");
			m.addProperty("etapa", danca.passo() + 1);
			m.addProperty("etapas", danca.r.passos);
			if (danca.erros() > 0) {
				m.addProperty("erros", Math.min(5, danca.erros()));
				m.addProperty("errosMax", 5);
			}
			m.addProperty("alerta", danca.ameaca());
			medidor("cabecada", m);
		}
	}

	/**
	 * The two figures are re-sent at the point in mode 0 with no look target. The Gotenks figure
	 * in slot 52 appears 1.8 blocks from the boss toward the point and faces the boss, and 60
	 * particles burst at the point.
	 */
	private void gotenks() {
		duble(50, "saga_goten", pontoDanca, 0, 0, null);
		duble(51, "saga_kid_trunks", pontoDanca, 0, 0, null);
		Vec3 centro = enc.boss.m_20182_();
		Vec3 sai = pontoDanca.m_82546_(centro).m_82542_(1, 0, 1);
		sai = (sai.m_82556_() < 0.001 ? new Vec3(0, 0, 1) : sai.m_82541_()).m_82490_(1.8);
		// o Gotenks aparece ao lado do boss, do lado do ponto da dança
		Vec3 ponto = chao(centro.m_82549_(sai), centro.f_82480_);
		duble(52, "saga_gotenks", ponto, 1, 0, centro);
		if (enc.boss.m_9236_() instanceof ServerLevel sl)
			sl.m_8767_(ParticleTypes.f_123810_, pontoDanca.f_82479_, pontoDanca.f_82480_ + 1, pontoDanca.f_82481_,
					60, 0.6, 0.8, 0.6, 0.15);
	}

	private void passoLados(long agora, long delta) {
		TresLados.Evento ev = TresLados.Evento.NADA;
		// On a phase change the circles are rebuilt around the boss's current position. A NADA
		// result from novaFase means a new choice is open, so the prompt plays, and resetting
		// proximoDuble refreshes the figures on this tick.
		if (enc.fase != faseVista) {
			boolean primeira = faseVista < 0;
			faseVista = enc.fase;
			abrirCirculos();
			ev = lados.novaFase(agora, primeira);
			if (ev == TresLados.Evento.NADA) { base.som(SOM_VEZ, 0.9f, 1.1f); enc.falar("escolha"); }
			proximoDuble = 0;
		}
		if (lados.escolhendo()) {
			// Counts living players per circle: horizontally within raio and vertically within 4
			// blocks. A player inside overlapping circles counts in each of them.
			int[] pes = new int[3];
			for (ServerPlayer sp : enc.elencoVivo())
				for (int i = 0; i < 3; i++) {
					double dx = sp.m_20185_() - circulos[i].f_82479_;
					double dz = sp.m_20189_() - circulos[i].f_82481_;
					if (dx * dx + dz * dz <= lados.r.raio * lados.r.raio
							&& Math.abs(sp.m_20186_() - circulos[i].f_82480_) <= 4) pes[i]++;
				}
			ev = lados.tick(agora, delta, pes);
			// The three colored rings are refreshed every 1000, but only if the choice is still
			// open after this tick.
			if (agora >= proximoAnelLados && lados.escolhendo()) {
				proximoAnelLados = agora + 1000;
				int[] cores = {0xFF9A3C, 0x5A8CFF, 0xC58CFF};
				for (int i = 0; i < 3; i++) anel("rof_lado" + i + "#" + enc.id, circulos[i], lados.r.raio, 26, cores[i]);
			}
		}
		// Any decision cancels the boss's move, says "ficou" or a whis_/lado_ line with the side
		// name, swaps the body and forces a figure refresh.
		if (ev != TresLados.Evento.NADA) {
			enc.cancelarGolpe("lado");
			base.som(SOM_PASSO, 1.0f, 1.0f);
			enc.falar(ev == TresLados.Evento.FICOU ? "ficou"
					: (lados.r.whisEscolhe ? "whis_" : "lado_") + TresLados.NOMES[lados.lado()]);
			trocarCorpo();
			proximoDuble = 0;
		}
		if (agora >= proximoDuble) {
			proximoDuble = agora + 2000;
			plateia();
		}
		// While choosing, each side shows its own fraction; afterwards the chosen side shows 1.0
		// and the others 0. etapa is capped at the number of phases.
		if (devido(agora, ev != TresLados.Evento.NADA)) {
			JsonObject m = RofPacotes.med("sem_paciencia",
					lados.escolhendo() ? "pede" : "pede_lado_" + TresLados.NOMES[lados.lado()], "#FFCF6B");
			JsonArray ls = new JsonArray();
			String[] quem = {"goku", "vegeta", "freeza"};
			for (int i = 0; i < 3; i++) ls.add(RofPacotes.ladoDoMedidor(quem[i], "rof.lutas.npc." + quem[i],
					lados.escolhendo() ? lados.fracao(i) : (i == lados.lado() ? 1.0 : 0.0),
					!lados.escolhendo() && i == lados.lado(), "npc:" + quem[i]));
			m.add("lados", ls);
			m.addProperty("etapa", Math.min(enc.fase + 1, enc.def.fases.size()));
			m.addProperty("etapas", enc.def.fases.size());
			if (lados.escolhendo()) m.addProperty("faltaMs", lados.faltaMs(agora));
			m.addProperty("alerta", lados.escolhendo());
			medidor("sem_paciencia", m);
		}
	}

	/**
	 * Circles 0 and 1 sit on either side of a point 3 blocks from the boss toward the first living
	 * player, and circle 2 sits behind the boss. Example: dir (0,0,1) and afastamento 4 give lado
	 * (1,0,0) and offsets (4,0,3), (-4,0,3) and (0,0,-4). Heights are snapped near the boss's Y.
	 */
	private void abrirCirculos() {
		Vec3 centro = enc.boss.m_20182_();
		ServerPlayer ref = enc.elencoVivo().isEmpty() ? null : enc.elencoVivo().get(0);
		Vec3 de = ref == null ? new Vec3(0, 0, 1) : ref.m_20182_().m_82546_(centro).m_82542_(1, 0, 1);
		Vec3 dir = de.m_82556_() < 0.001 ? new Vec3(0, 0, 1) : de.m_82541_();
		Vec3 meio = centro.m_82549_(dir.m_82490_(3.0));
		Vec3 lado = new Vec3(dir.f_82481_, 0, -dir.f_82479_);
		double af = lados.r.afastamento;
		circulos[0] = chao(meio.m_82549_(lado.m_82490_(af)), centro.f_82480_);
		circulos[1] = chao(meio.m_82549_(lado.m_82490_(-af)), centro.f_82480_);
		circulos[2] = chao(centro.m_82549_(dir.m_82490_(-af)), centro.f_82480_);
	}

	// ---------------------------------------------------------- a troca de corpo

	private List<String> corpos(int lado) {
		// Reads lados.<side name>.corpos; a missing block or key gives an empty list.
		return lista(RofLutas.obj(RofLutas.obj(rof, "lados"), TresLados.NOMES[lado]), "corpos");
	}

	private int corpoAgora() {
		// Compares the boss type's registry path, without its namespace, with each side's list. It
		// returns the first matching side, or -1.
		String id = curto(BuiltInRegistries.f_256780_.m_7981_(enc.boss.m_6095_()).toString());
		for (int i = 0; i < 3; i++) if (corpos(i).contains(id)) return i;
		return -1;
	}

	/**
	 * A plateia: em cada círculo aparece o primeiro corpo do seu lado; o lado cujo corpo está
	 * lutando agora usa o modo 0, os outros o modo 1.
	 */
	private void plateia() {
		int agora = corpoAgora();
		for (int i = 0; i < 3; i++) {
			List<String> cs = corpos(i);
			if (cs.isEmpty() || circulos[i] == null) continue;
			// Slots 60 to 62 match fimPara. Adding faseVista * 7 to the seed changes each figure's
			// seed every phase.
			duble(60 + i, cs.get(0), circulos[i], i == agora ? 0 : 1, faseVista * 7L, enc.boss.m_20182_());
		}
	}

	private void trocarCorpo() {
		DBSagasEntity boss = enc.boss;
		// Swaps to the first body listed for lados.adversario(). It returns without change when
		// that list is empty, the body already matches, the type is unknown or not a
		// DBSagasEntity, or the spawn fails.
		int lado = lados.adversario();
		List<String> cs = corpos(lado);
		if (cs.isEmpty() || corpoAgora() == lado) return; // o corpo já é esse
		if (!(boss.m_9236_() instanceof ServerLevel sl)) return;
		try {
			EntityType<?> tipo = EntityType.m_20632_("dragonminez:" + cs.get(0)).orElse(null);
			Entity novo = tipo == null ? null : tipo.m_20615_(sl);
			if (!(novo instanceof DBSagasEntity db)) return;
			// copia os dados persistentes, menos os da vida exata, os da luta e o crédito da quest
			CompoundTag de = boss.getPersistentData(), para = db.getPersistentData();
			// The skipped prefixes keep the new body from inheriting the old health, fight state
			// and kill credit.
			for (String chave : de.m_128431_()) {
				if (chave.startsWith("ChampionsExact") || chave.startsWith("champions_bossfight_")
						|| chave.equals("dmz_quest_kill_credited")) continue;
				para.m_128365_(chave, de.m_128423_(chave).m_6426_());
			}
			// The new body takes the boss's position, rotation, target and AI tier, and
			// transformations are turned off.
			db.m_7678_(boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), boss.m_146908_(), boss.m_146909_());
			db.m_6710_(boss.m_5448_());
			db.setAiTier(boss.getAiTier());
			db.m_21530_();
			db.setTransformationDisabled(true);
			db.getPersistentData().m_128379_("dmz_quest_no_transform", true);
			db.getPersistentData().m_128379_("dmz_stats_configured", true);
			// Both values are read before the old boss is removed; frac is its current share of
			// maximum health.
			boolean nova = ChampionsExactHealthService.isManaged(boss);
			double frac = base.fracaoVida();
			// o corpo novo herda vida máxima, dano e a fração de vida atual do antigo
			for (Attribute a : List.of(Attributes.f_22276_, Attributes.f_22281_))
				if (db.m_21204_().m_22171_(a) && boss.m_21204_().m_22171_(a))
					db.m_21051_(a).m_22100_(boss.m_21051_(a).m_22115_());
			db.setKiBlastDamage(boss.getKiBlastDamage());
			BigDecimal maximo = null, dExato = null, kExato = null;
			if (nova) {
				maximo = ChampionsExactHealthService.maximum(boss);
				dExato = ChampionsExactHealthService.override(boss, "melee");
				kExato = ChampionsExactHealthService.override(boss, "ki");
				// Without an exact override, the damage values fall back to the old boss's
				// attribute and ki blast values.
				if (dExato == null) dExato = BigDecimal.valueOf(boss.m_21133_(Attributes.f_22281_));
				if (kExato == null) kExato = BigDecimal.valueOf(boss.getKiBlastDamage());
			}
			// If the level refuses the new entity, the old boss stays and nothing more changes.
			if (!sl.m_7967_(db)) return;
			if (nova) {
				ChampionsExactHealthService.initializeConfigured(db, maximo, dExato, kExato);
				// Example: maximum 1,000,000 and frac 0.4 give current 400,000; the value never
				// drops below 1.
				ChampionsExactHealthService.setCurrent(db, maximo.multiply(BigDecimal.valueOf(frac), MathContext.DECIMAL64).max(BigDecimal.ONE));
			} else db.m_21153_(Math.max(1, (float) (db.m_21233_() * frac)));
			sl.m_8767_(ParticleTypes.f_123813_, boss.m_20185_(), boss.m_20186_() + 1, boss.m_20189_(), 6, 0.4, 0.6, 0.4, 0.05);
			// The old boss is removed only after the new one has joined the level.
			boss.m_146870_();
			LogUtils.getLogger().info("[sf7 lutas] {} #{}: {} entra (o grupo ajuda {})",
					enc.def.id, enc.id, cs.get(0), TresLados.NOMES[lados.lado()]);
		} catch (RuntimeException e) {
			// A runtime failure is only logged, and the old boss may still be in place.
			LogUtils.getLogger().warn("[sf7 lutas] {}: a troca do corpo falhou ({})", enc.def.id, e.toString());
		}
	}

	// -------------------------------------------------- ganchos na escala

	double recebido() { return (vez != null ? vez.recebido() : 1.0) * (lados != null ? lados.recebido() : 1.0); }
	double causado() { return (vez != null ? vez.causado() : 1.0) * (lados != null ? lados.causado() : 1.0); }

	/** Enquanto a dança não está pronta, o dano não leva a vida do boss abaixo do piso do json. */
	BigDecimal teto(BigDecimal dano) {
		// Example: maximum 1000, pisoVida 0.25 and current 300 allow 50, so 80 damage becomes 50.
		// At or below the floor the damage is 0, and any runtime failure leaves it unchanged.
		if (danca == null || danca.pronta() || enc.boss == null) return dano;
		try {
			BigDecimal maximo, atual;
			if (ChampionsExactHealthService.isManaged(enc.boss)) {
				maximo = ChampionsExactHealthService.maximum(enc.boss);
				atual = ChampionsExactHealthService.current(enc.boss);
			} else {
				maximo = BigDecimal.valueOf(enc.boss.m_21233_());
				atual = BigDecimal.valueOf(enc.boss.m_21223_());
			}
			BigDecimal piso = maximo.multiply(BigDecimal.valueOf(danca.r.pisoVida));
			return dano.min(atual.subtract(piso).max(BigDecimal.ZERO));
		} catch (RuntimeException ignorada) {
			return dano;
		}
	}

	/**
	 * Forwarded only to the turn mechanic; they do nothing without it.
	 */
	void golpe() { if (vez != null) vez.golpe(); }
	void apanhou() { if (vez != null) vez.apanhou(); }

	// ------------------------------------------------------------- encerramento

	void fim(List<ServerPlayer> elenco) {
		// Runs once per instance; fimPara can also be called alone for a single player.
		if (acabou) return;
		acabou = true;
		for (ServerPlayer sp : elenco) fimPara(sp);
	}

	void fimPara(ServerPlayer p) {
		// The cleared trigger is the meter name of the first enabled mechanic. Empty figures are
		// sent at the boss's position, or at the origin if there is no boss.
		String gatilho = vez != null ? "noite_vegeta" : danca != null ? "cabecada" : "sem_paciencia";
		Vec3 c = enc.boss == null ? Vec3.f_82478_ : enc.boss.m_20182_();
		para(p, RofPacotes.ambiente(enc.id, gatilho, 0, 0));
		if (danca != null) for (int i = 50; i <= 52; i++)
			para(p, RofPacotes.dubles(enc.id, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, "", 0, i));
		if (lados != null) for (int i = 60; i <= 62; i++)
			para(p, RofPacotes.dubles(enc.id, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, "", 0, i));
	}

	String descricao() {
		StringBuilder sb = new StringBuilder();
		if (vez != null) sb.append("vez=").append(vez.suaVez() ? "jogador" : "dele").append('/').append(vez.faltaMs()).append("ms ");
		if (danca != null) sb.append("danca=").append(danca.passo()).append('/').append(danca.r.passos)
				.append(" erros=").append(danca.erros()).append(' ');
		if (lados != null) sb.append("lado=").append(TresLados.NOMES[lados.lado()])
				.append(lados.escolhendo() ? "?" : "").append(' ');
		return sb.toString();
	}

	// ------------------------------------------------------------------ rede/suporte

	private boolean devido(long agora, boolean mudou) {
		// Allows a send on change or once the timer has passed, then pushes the next periodic send
		// 1000 ahead.
		if (!mudou && agora < proximoMedidor) return false;
		proximoMedidor = agora + 1000;
		return true;
	}

	private void medidor(String gatilho, JsonObject json) { base.enviar(RofPacotes.medidor(enc.id, gatilho, json)); }

	/**
	 * The seed combines the encounter id, the slot and asa. Only the X and Z of the look target
	 * are sent.
	 */
	private void duble(int slot, String tipo, Vec3 ponto, int modo, long asa, Vec3 olhar) {
		base.enviar(RofPacotes.dubles(enc.id, ponto.f_82479_, ponto.f_82480_, ponto.f_82481_, 0, modo,
				"dragonminez:" + tipo, enc.id * 31L + slot + asa, slot,
				olhar == null ? null : new double[]{olhar.f_82479_, olhar.f_82481_}));
	}

	private void anel(String id, Vec3 centro, double raio, int intervaloS, int cor) {
		// Sent only to the living cast.
		DsRede.paraJogadores(new DsCueS2C(Deixas.zona(id, centro, centro, raio, intervaloS, cor, "")), enc.elencoVivo());
	}

	private Vec3 chao(Vec3 ponto, double ref) {
		if (enc.boss.m_9236_() instanceof ServerLevel sl) {
			// The heightmap top is used only if it lies within 8 blocks of ref. Example: with ref
			// 64, a top of 70 gives 70 and a top of 80 gives 64. Outside a server level the point
			// is returned unchanged.
			int y = sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.m_14107_(ponto.f_82479_), Mth.m_14107_(ponto.f_82481_));
			return new Vec3(ponto.f_82479_, Math.abs(y - ref) <= 8 ? y : ref, ponto.f_82481_);
		}
		return ponto;
	}

	/**
	 * Packets for which cabe() is false are dropped.
	 */
	private static void para(ServerPlayer p, RofPacotes.Pacote pc) { if (pc.cabe()) SagaRofRede.enviar(p, pc.tipo(), pc.json()); }

	private static String curto(String id) {
		// An id that does not parse is returned whole.
		ResourceLocation r = ResourceLocation.m_135820_(id);
		return r == null ? id : r.m_135815_();
	}

	private static List<String> lista(JsonObject obj, String chave) {
		List<String> r = new ArrayList<>();
		// A missing object or key, or a non-array value, yields an empty mutable list;
		// non-primitive entries are skipped.
		JsonElement e = obj == null ? null : obj.get(chave);
		if (e != null && e.isJsonArray()) for (JsonElement el : e.getAsJsonArray())
			if (el.isJsonPrimitive()) r.add(el.getAsString());
		return r;
	}
}
