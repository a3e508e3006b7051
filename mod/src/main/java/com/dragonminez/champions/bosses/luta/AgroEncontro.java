package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.comum.BossDistanciaAoCorpo;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.rede.DsCueS2C;
import com.dragonminez.champions.desafios.rede.DsRede;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Agressão de um encontro: as decisões vêm do {@link AgroRegras}, e a classe só (1) monta os
 * candidatos com os dados do mundo e (2) executa o que as Regras decidiram — pôr o alvo pedido,
 * forçar o golpe, mandar a Deixa do pulso, agendar as crias.
 */
final class AgroEncontro {

	private final ContextoEncontro c;
	final AgroRegras.Estado e = new AgroRegras.Estado();
	private final Random sorte = new Random();

	private UUID preferido; private long preferidoAteMs;
	/** Colados no exato instante do pulso que avisou — recebem o impacto, dentro do raio. */
	private final Set<UUID> noPulso = new HashSet<>();

	/** Ataques de cria marcados: no instante emMs ferem o alvo se ele ainda estiver perto do ponto. */
	private record Picada(UUID alvo, Vec3 ponto, long emMs) {}
	private final List<Picada> picadas = new ArrayList<>();
	/** Quando cada cria poderá atacar de novo. */
	private final Map<UUID, Long> criaPronta = new HashMap<>();
	private long proximaVarreduraCriasMs;

	// --- estado da luta e leitura ao vivo ---
	private boolean lutavaAntes;
	/**
	 * Counters and timestamps that only feed estadoTexto.
	 */
	int pulsos, golpesPedidos, ataquesDeCria, coladosAgora;
	long ultimaAmeacaMs;

	/** Quando não nulo, sobrepõe o "ligado" da config. */
	static volatile Boolean forcado;

	/**
	 * Config section key for every agro setting.
	 */
	private static final String S = "agro";

	AgroEncontro(ContextoEncontro c) { this.c = c; }

	// ============================================================
	//  Config
	// ============================================================

	AgroRegras.Regras regras() { return regras(c.ev.bossId); }

	static AgroRegras.Regras regras(String bossId) {
		var def = new AgroRegras.Regras();
		def.ligado = BossesConfig.logico(S, "ligado", def.ligado)
				&& BossesConfig.logico(S, "boss_" + bossId, true);
		Boolean f = forcado;
		// A non-null forcado replaces the global switch, but a boss switched off by its own key
		// stays off.
		if (f != null) def.ligado = f && BossesConfig.logico(S, "boss_" + bossId, true);
		def.coladoRaio = limite(BossesConfig.numero(S, "coladoRaio", def.coladoRaio), 1, 64);
		// Config is in seconds and stored in milliseconds, rounded. For example, 2.5 s becomes
		// 2500 ms.
		def.coladoMs = Math.round(limite(BossesConfig.numero(S, "coladoSeg", def.coladoMs / 1000.0), 0.5, 120) * 1000);
		def.castigoIntervaloMs = Math.round(limite(BossesConfig.numero(S, "castigoIntervaloSeg",
				def.castigoIntervaloMs / 1000.0), 1, 600) * 1000);
		def.pulsoAvisoMs = Math.round(limite(BossesConfig.numero(S, "pulsoAvisoSeg",
				def.pulsoAvisoMs / 1000.0), 0.7, 10) * 1000);
		def.pulsoMult = limite(BossesConfig.numero(S, "pulsoMult", def.pulsoMult), 0, 2);
		def.cadenciaMaxMs = Math.round(limite(BossesConfig.numero(S, "cadenciaMaxSeg",
				def.cadenciaMaxMs / 1000.0), 0, 600) * 1000);
		def.janelaGolpesMs = Math.round(limite(BossesConfig.numero(S, "janelaGolpesSeg",
				def.janelaGolpesMs / 1000.0), 1, 600) * 1000);
		def.criaRaio = limite(BossesConfig.numero(S, "criaRaio", def.criaRaio), 0, 96);
		def.criaIntervaloMs = Math.round(limite(BossesConfig.numero(S, "criaIntervaloSeg",
				def.criaIntervaloMs / 1000.0), 0.5, 600) * 1000);
		def.criaAvisoMs = Math.round(limite(BossesConfig.numero(S, "criaAvisoSeg",
				def.criaAvisoMs / 1000.0), 0.7, 10) * 1000);
		def.criaAcerto = limite(BossesConfig.numero(S, "criaAcerto", def.criaAcerto), 0.5, 16);
		def.criaMult = limite(BossesConfig.numero(S, "criaMult", def.criaMult), 0, 2);
		// Rounded to a whole count between 0 and 40. Zero turns the mob sweep off.
		def.criasPorSegundo = (int) Math.round(
				limite(BossesConfig.numero(S, "criasPorSegundo", def.criasPorSegundo), 0, 40));
		return def;
	}

	private static double limite(double v, double min, double max) {
		// NaN or infinite config values fall to the minimum, not to the default.
		return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : min;
	}

	/** Golpe próprio padrão de cada chefe, pedido pelo agro. */
	static final Map<String, String> GOLPE_PADRAO = Map.of(
			"recorte", "lamina", "coro", "palmas", "executor_vazio", "corte",
			"relojoeiro", "agulhada", "leviata", "", "vigilia", "lamina_d", "voragem", "mao");

	/** Sem golpe válido na fase atual, não pede golpe — não arma aviso que não vira dano. */
	String golpeProprio() {
		String id = BossesConfig.texto(S, "golpe_" + c.ev.bossId,
				GOLPE_PADRAO.getOrDefault(c.ev.bossId, ""));
		// An empty id means no move is requested. Callers test isEmpty, never null.
		if (id == null || id.isEmpty() || c.aberto == null) return "";
		boolean valido = false;
		// The id counts only if the current phase lists it among its moves.
		for (var r : c.def.fase(c.aberto.fase()).golpes()) if (id.equals(r.id())) { valido = true; break; }
		return valido ? id : "";
	}

	/** Tipos de cria que atacam pelo agro (padrão da config). */
	static final List<String> CRIAS_PADRAO = List.of(
			"dragonminez:coroinha",
			"dragonminez:recorte_boneco",
			"dragonminez:leviata_cria");

	// ============================================================
	//  Eventos da luta
	// ============================================================

	/** Registra um golpe do jogador no chefe. */
	void golpeDe(ServerPlayer p) {
		if (p != null) AgroRegras.golpeDe(e, p.m_20148_(), System.currentTimeMillis());
	}

	/** O chefe começou o próprio golpe: avisa as regras e conta como ameaça. */
	void golpeComecou() {
		var agora = System.currentTimeMillis();
		AgroRegras.golpeComecou(e, agora);
		ultimaAmeacaMs = agora;
	}

	/** Jogador que o agro quer no alvo, se o pedido ainda vale. */
	ServerPlayer preferido() {
		long agora = System.currentTimeMillis();
		// An expired request is cleared here, so later reads skip the lookup.
		if (preferido == null || agora >= preferidoAteMs) { preferido = null; return null; }
		return c.nivel.m_7654_().m_6846_().m_11259_(preferido);
	}

	/** Alvo escolhido pelas regras do agro; null com o agro desligado ou sem elenco. */
	ServerPlayer escolher(List<ServerPlayer> elenco, DBSagasEntity corpo) {
		var r = regras();
		if (!r.ligado || elenco.isEmpty()) return null;
		long agora = System.currentTimeMillis();
		var cands = new ArrayList<AgroRegras.Cand>(elenco.size());
		for (var p : elenco)
			cands.add(new AgroRegras.Cand(p.m_20148_(), p.m_20280_(corpo),
					AgroRegras.golpesNaJanela(e, r, p.m_20148_(), agora), false));
		UUID id = AgroRegras.escolherAlvo(e, cands);
		// The rules answer with a UUID, and this maps it back to the player in the given list.
		for (var p : elenco) if (p.m_20148_().equals(id)) return p;
		return null;
	}

	/** A luta parou: cancela o que estava armado e zera a cadência. */
	void parado(long agora) {
		// Armed pulses and picadas are cleared only on the transition out of a fight. The cadence
		// is reset on every idle step.
		if (lutavaAntes) {
			AgroRegras.cancelarPulso(e);
			noPulso.clear();
			picadas.clear();
		}
		lutavaAntes = false;
		AgroRegras.zerarCadencia(e, agora);
	}

	/** Um passo do agro; fora de luta ativa, para. */
	void passo(DBSagasEntity corpo, long agora) {
		var r = regras();
		if (!r.ligado || corpo == null || !corpo.m_6084_() || c.aberto == null || !c.lutando()
				|| c.aberto.ocupado()) {
			parado(agora);
			return;
		}
		if (!lutavaAntes) {
			// Começo da luta: zera a cadência.
			lutavaAntes = true;
			AgroRegras.zerarCadencia(e, agora);
		}
		var elenco = c.aberto.elenco();
		var cands = new ArrayList<AgroRegras.Cand>(elenco.size());
		var porId = new HashMap<UUID, ServerPlayer>();
		double coladoQ = r.coladoRaio * r.coladoRaio;
		for (var p : elenco) {
			// Skipped players get no entry in porId, so pending pulse hits and picadas on them are
			// dropped when looked up.
			if (!c.podeApanhar(p) || c.poupado(p)) continue;
			porId.put(p.m_20148_(), p);
			cands.add(new AgroRegras.Cand(p.m_20148_(), p.m_20280_(corpo),
					AgroRegras.golpesNaJanela(e, r, p.m_20148_(), agora),
					dist2Corpo(corpo, p) <= coladoQ));
		}
		int colados = 0;
		// Kept only for the live readout.
		for (var c1 : cands) if (c1.colado()) colados++;
		coladosAgora = colados;

		// 1. Castigo de proximidade: aviso do pulso.
		if (AgroRegras.passoColados(e, r, cands, agora)) avisarPulso(corpo, r, cands, porId);

		// 2. Impacto de quem ficou colado.
		if (AgroRegras.impactoAgora(e, agora)) impactoPulso(corpo, r, porId, coladoQ);

		// 3. Pedido do golpe próprio, fora do aviso de golpe; o alvo escolhido vira o preferido.
		if (!c.aberto.noAviso() && AgroRegras.precisaDeGolpe(e, r, agora)) {
			// Reuses this step's candidates, so only players who can be hit are chosen.
			var id = AgroRegras.escolherAlvo(e, cands);
			var golpe = golpeProprio();
			if (id != null && !golpe.isEmpty()) {
				preferir(id, agora);
				c.aberto.forcarGolpe(golpe);
				golpesPedidos++;
			}
		}

		// 4. Crias: uma varredura por segundo.
		if (r.criaRaio > 0 && r.criasPorSegundo > 0 && agora >= proximaVarreduraCriasMs) {
			// The next sweep is scheduled before running, so a sweep that finds nothing still
			// waits a full second.
			proximaVarreduraCriasMs = agora + 1000L;
			crias(corpo, r, cands, porId, agora);
		}

		// 5. Crias fechando o golpe até o aviso. O impacto entra no alvo que ainda estiver perto.
		if (!picadas.isEmpty()) picar(corpo, r, porId, agora);
	}

	private void preferir(UUID id, long agora) {
		// A request stays valid for 4 seconds.
		preferido = id; preferidoAteMs = agora + 4000L;
	}

	// ============================================================
	//  Proximidade
	// ============================================================

	static double dist2Corpo(Entity corpo, ServerPlayer p) {
		// Measured from the player's mid-height, not the feet.
		double px = p.m_20185_(), py = p.m_20186_() + p.m_20206_() * 0.5, pz = p.m_20189_();
		double caixa = desenhado(corpo, px, py, pz);
		// sem corpo desenhado, cai nas caixas de colisão
		return Double.isNaN(caixa) ? dist2Caixas(corpo, px, py, pz) : caixa;
	}

	/** Distância ao corpo desenhado, se a entidade a oferecer; senão NaN. */
	static double desenhado(Object corpo, double px, double py, double pz) {
		// NaN signals that the entity offers no drawn body, and the caller then falls back to
		// boxes.
		return corpo instanceof BossDistanciaAoCorpo b
				? b.dist2AoCorpo(px, py, pz) : Double.NaN;
	}

	/**
	 * Smallest squared distance over the main box and every non-null part box.
	 */
	static double dist2Caixas(Entity corpo, double px, double py, double pz) {
		var bb = corpo.m_20191_();
		double melhor = AgroRegras.dist2Caixa(px, py, pz, bb.f_82288_, bb.f_82289_, bb.f_82290_,
				bb.f_82291_, bb.f_82292_, bb.f_82293_);
		var partes = corpo.getParts();
		if (partes != null) for (var parte : partes) { // hitbox multiparte
			if (parte == null) continue;
			var pb = parte.m_20191_();
			melhor = Math.min(melhor, AgroRegras.dist2Caixa(px, py, pz, pb.f_82288_, pb.f_82289_,
					pb.f_82290_, pb.f_82291_, pb.f_82292_, pb.f_82293_));
		}
		return melhor;
	}

	// ============================================================
	//  Executores
	// ============================================================

	private void avisarPulso(DBSagasEntity corpo, AgroRegras.Regras r,
			List<AgroRegras.Cand> cands, Map<UUID, ServerPlayer> porId) {
		// A new warning replaces whoever was marked by the previous one.
		noPulso.clear();
		long avisoMs = r.pulsoAviso();
		UUID porQuem = null; int melhor = -1;
		for (var c1 : cands) {
			if (!c1.colado()) continue;
			var p = porId.get(c1.id());
			if (p == null) continue;
			noPulso.add(c1.id());
			// Strict > keeps the first colado on a tie for most hits.
			if (c1.golpes() > melhor) { melhor = c1.golpes(); porQuem = c1.id(); }
			// Alerta "virada" + Deixa de aviso no ponto do jogador.
			alerta(p, "bosses.agro.pulso", avisoMs);
			try {
				// Duration in ticks, at least 4. For example, a 1500 ms warning gives 30 ticks. A
				// send failure is swallowed so the rest of the loop still runs for this player.
				DsRede.paraQuemVe(new DsCueS2C(Deixas.aviso("agro_pulso_" + p.m_19879_() + "#" + corpo.m_19879_(),
						corpo, p.m_20182_(), Vec3.f_82478_, 3.0, (int) Math.max(4, avisoMs / 50), 0xFFB547,
						"circulo", 1.0, 6, "", "impacto", false)), p);
			} catch (RuntimeException ignj) {
			}
			som(p, corpo, BossesConfig.texto(S, "somAviso", "champions_fall_whoosh"), 1.0f, 0.7f);
		}
		// Pede o golpe próprio contra quem mais golpeou, se o chefe não está em aviso.
		var golpe = golpeProprio();
		// Needs a colado with hits, a valid own move, and no move warning already running.
		if (porQuem != null && !golpe.isEmpty() && !c.aberto.noAviso()) {
			preferir(porQuem, System.currentTimeMillis());
			c.aberto.forcarGolpe(golpe);
			golpesPedidos++;
		}
		pulsos++;
		ultimaAmeacaMs = System.currentTimeMillis();
	}

	/** Impacto do pulso: quem ainda está dentro do raio (com folga de 10%) apanha. */
	private void impactoPulso(DBSagasEntity corpo, AgroRegras.Regras r,
			Map<UUID, ServerPlayer> porId, double coladoQ) {
		for (UUID id : noPulso) {
			var p = porId.get(id);
			if (p == null) continue;
			som(p, corpo, BossesConfig.texto(S, "somImpacto", "champions_ground_impact"), 1.0f, 0.8f);
			// coladoQ is a squared radius, so 1.21 is 1.1 squared and gives the 10% slack. With
			// coladoRaio 4, the pulse still hits up to 4.4 blocks (16 × 1.21 = 19.36).
			if (dist2Corpo(corpo, p) > coladoQ * 1.21) continue; // saiu do raio: escapou
			c.ferir(corpo, p, r.pulsoMult, false);
		}
		noPulso.clear();
	}

	private void crias(DBSagasEntity corpo, AgroRegras.Regras r,
			List<AgroRegras.Cand> cands, Map<UUID, ServerPlayer> porId, long agora) {
		if (cands.isEmpty()) return;
		var ids = BossesConfig.lista(S, "crias", CRIAS_PADRAO);
		if (ids.isEmpty()) return;
		var tipos = new HashSet<EntityType<?>>();
		for (String id : ids) EntityType.m_20632_(id).ifPresent(tipos::add);
		if (tipos.isEmpty()) return;

		// Alcance da busca entre 64 e 256 blocos.
		double alcance = Math.min(256, Math.max(64, c.def.alcance));
		var caixa = corpo.m_20191_().m_82400_(alcance);
		// Shuffled so the per-second cap does not always favour the same mobs.
		var viveis = copiaEmbaralhada(c.nivel.m_6443_(Mob.class, caixa, m ->
				m.m_6084_() && !m.m_213877_() && tipos.contains(m.m_6095_())), sorte);
		// Forgets cooldowns of mobs no longer found alive in range, so the map does not grow with
		// dead mobs.
		criaPronta.keySet().removeIf(id -> viveis.stream().noneMatch(m -> m.m_20148_().equals(id)));
		int enviados = 0;
		for (var mob : viveis) {
			if (enviados >= r.criasPorSegundo) break;
			if (agora < criaPronta.getOrDefault(mob.m_20148_(), 0L)) continue;
			// Starting from criaRaio squared means only players within criaRaio qualify. Using <=
			// lets a later candidate at equal distance win.
			ServerPlayer alvo = null; double melhor = r.criaRaio * r.criaRaio;
			for (var cand : cands) {
				var p = porId.get(cand.id());
				if (p == null || !ChampionsInstanceService.canInteract(mob, p)) continue;
				double d = p.m_20280_(mob);
				if (d <= melhor) { melhor = d; alvo = p; }
			}
			if (alvo == null) continue;

			long avisoMs = r.criaAviso();
			// The next attack is delayed by the interval plus 0 to 599 ms of jitter, so mobs do
			// not attack in lockstep.
			criaPronta.put(mob.m_20148_(), agora + r.criaIntervaloMs + sorte.nextInt(600));
			var ponto = alvo.m_20182_();
			picadas.add(new Picada(alvo.m_20148_(), ponto, agora + avisoMs));

			mob.m_21563_().m_24960_(alvo, 360f, 360f);
			try {
				DsRede.paraQuemVe(new DsCueS2C(Deixas.aviso("agro_cria_" + mob.m_19879_(), mob,
						ponto, Vec3.f_82478_, r.criaAcerto, (int) Math.max(4, avisoMs / 50), 0xFFB547,
						"circulo", 1.0, 6, "", "impacto", false)), alvo);
			} catch (RuntimeException ignj) {
			}
			som(alvo, mob, BossesConfig.texto(S, "somCria", "halloween_tela_rasga"), 0.6f, 1.5f);

			enviados++;
			ataquesDeCria++;
			ultimaAmeacaMs = agora;
		}
	}

	/** Cópia embaralhada da lista; null vira lista vazia. */
	static <T> List<T> copiaEmbaralhada(List<? extends T> origem, Random sorte) {
		var copia = origem == null ? new ArrayList<T>() : new ArrayList<T>(origem);
		Collections.shuffle(copia, sorte);
		return copia;
	}

	private void picar(DBSagasEntity corpo, AgroRegras.Regras r,
			Map<UUID, ServerPlayer> porId, long agora) {
		// The hit radius is criaAcerto plus half a block, squared to compare with squared offsets.
		// With criaAcerto 2, the target must be within 2.5 blocks of the marked point (q = 6.25).
		double q = (r.criaAcerto + 0.5) * (r.criaAcerto + 0.5);
		var it = picadas.iterator();
		while (it.hasNext()) {
			var ca = it.next();
			// Entries not yet due stay. Due entries are removed even when their target is gone, so
			// they never fire twice.
			if (agora < ca.emMs()) continue;
			it.remove();
			var p = porId.get(ca.alvo());
			if (p == null) continue;
			var pp = p.m_20182_();
			double ddx = pp.f_82479_ - ca.ponto().f_82479_, ddy = pp.f_82480_ - ca.ponto().f_82480_,
					ddz = pp.f_82481_ - ca.ponto().f_82481_;
			if (ddx * ddx + ddy * ddy + ddz * ddz <= q) c.ferir(corpo, p, r.criaMult, true);
		}
	}

	// ============================================================
	//  Leitura ao vivo
	// ============================================================

	String estadoTexto(long agora) {
		var r = regras();
		var corpo = c.corpo();
		String alvoAtual = corpo != null && corpo.m_5448_() instanceof ServerPlayer p
				? p.m_36316_().getName() : "-";
		String pedido = preferido != null && agora < preferidoAteMs ? " pedido=" + nome(preferido) : "";
		return c.ev.bossId + " F" + c.f.numero
				+ (r.ligado ? " agro=ligado" : " agro=DESLIGADO")
				+ " alvo=" + alvoAtual + pedido
				+ " ultimoGolpe=" + seg(agora - e.ultimoGolpeMs())
				+ " ultimaAmeaca=" + (ultimaAmeacaMs == 0 ? "-" : seg(agora - ultimaAmeacaMs))
				+ " colados=" + coladosAgora
				+ " pulsos=" + pulsos + (e.pulsoEmMs() != 0 ? "(aviso)" : "")
				+ " golpesDoAgro=" + golpesPedidos
				+ " criasAtacaram=" + ataquesDeCria
				+ " golpeProprio=" + (golpeProprio().isEmpty() ? "-" : golpeProprio());
	}

	private String nome(UUID id) {
		var p = c.nivel.m_7654_().m_6846_().m_11259_(id);
		return p == null ? "?" : p.m_36316_().getName();
	}

	private static String seg(long ms) {
		// Negative or over-a-day gaps print "-". This covers timestamps still at 0, which give a
		// huge gap.
		return ms < 0 || ms > 86_400_000 ? "-" : String.format(Locale.ROOT, "%.1fs", ms / 1000.0);
	}

	// ============================================================
	//  IO com o jogo (alerta / som)
	// ============================================================

	private void alerta(ServerPlayer p, String msgKey, long duracaoMs) {
		var fx = new BossFxVisao();
		fx.eventoId = c.ev.id;
		fx.fx = "virada";
		fx.extra = msgKey;
		fx.inicioMs = System.currentTimeMillis();
		fx.duracaoMs = duracaoMs;
		BossesRede.enviar(p, 3, BossesRede.json(fx));
	}

	private void som(ServerPlayer p, Entity de, String id, float volume, float tom) {
		if (id == null || id.isEmpty() || de == null) return;
		// Bare ids get the dragonminez namespace. A null parse result skips the sound.
		var snd = ResourceLocation.m_135820_(id.contains(":") ? id : "dragonminez:" + id);
		if (snd == null) return;
		// Do meio do corpo da fonte, a no máximo 10 blocos do jogador.
		var foco = de.m_20182_().m_82520_(0, de.m_20206_() * 0.5, 0);
		var dp = foco.m_82546_(p.m_20182_());
		double len = dp.m_82553_();
		// Beyond 10 blocks the source is pulled onto the player-to-source line at 10 blocks. When
		// len is 0 the first branch is taken, so there is no division by zero.
		var soa = len < 10 ? foco : p.m_20182_().m_82549_(dp.m_82490_(10 / len));
		// Volume is capped at 1 and pitch is held to 0.5 to 2.
		p.f_8906_.m_9829_(new ClientboundSoundPacket(Holder.m_205709_(
				SoundEvent.m_262824_(snd)), SoundSource.HOSTILE, soa.f_82479_, soa.f_82480_, soa.f_82481_,
				Math.min(1f, volume), Math.max(0.5f, Math.min(2f, tom)), sorte.nextLong()));
	}
}
