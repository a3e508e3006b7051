/*
 * Builds the structures of an invasion and runs them on the server: beacons in the PONTE act, a
 * generator and a cannon per front in CERCO, and seal generators in COMANDANTE. Each room keeps
 * its pieces in an Obra stored under the DADOS key, created on demand and read back with a null
 * check everywhere else. Hits reach a valve by four routes: the weapon listener, a left click on a
 * block, ki projectiles found on tick, and the callback of the valve's spawned body. All four pass
 * through golpear, which runs tentarGolpe and then registrar. aoTique drives the timed state
 * changes, and aoEstado publishes the pieces and map pins in the client state.
 */
package com.dragonminez.champions.invasao.construcao;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.armas.servidor.ArmasServico;
import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.galactic.GalacticDefinition;
import com.dragonminez.champions.invasao.AtoLogica;
import com.dragonminez.champions.invasao.InvasaoAto;
import com.dragonminez.champions.invasao.InvasaoDiretor;
import com.dragonminez.champions.invasao.InvasaoMusica;
import com.dragonminez.champions.invasao.InvasaoOuvinte;
import com.dragonminez.champions.invasao.InvasaoRede;
import com.dragonminez.champions.invasao.InvasaoSala;
import com.dragonminez.champions.invasao.chefes.InvasaoChefes;
import com.dragonminez.champions.invasao.visual.CascoGeometria;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As peças das invasões: faróis da Ponte, geradores e canhões do Cerco e geradores do selo do
 * Comandante. Cada peça tem válvulas que recebem golpes (soco, arma, bloco e ki) no servidor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class InvasaoConstrucoes implements InvasaoOuvinte {

	/**
	 * Private, so INSTANCIA is the only object; it is what gets handed to InvasaoDiretor.ouvir.
	 */
	private InvasaoConstrucoes() {
	}

	/**
	 * The listener instance that receives aoTique, aoEstado, aoVoce and aoFim for every room.
	 */
	private static final InvasaoConstrucoes INSTANCIA = new InvasaoConstrucoes();
	/**
	 * Key under which each room's Obra is stored and looked up by obra and existente.
	 */
	private static final String DADOS = "construcoes";

	/**
	 * Indexed together with ANGULOS: front 0 is "norte" at 180 degrees, 1 is "leste" at 60 and 2
	 * is "oeste" at -60.
	 */
	private static final String[] FRENTES = {"norte", "leste", "oeste"};
	/**
	 * Angles in degrees as used by ponto: 180 gives offset (-sin, cos) = (0, -1), a point on the
	 * negative z side of the centre.
	 */
	private static final int[] ANGULOS = {180, 60, -60};

	/**
	 * Aim box for siege generators: a cube with half-size 3.3125 centred 6.25 above the piece
	 * base, moved to each generator's position in geradorNaMira.
	 */
	private static final Vec3 CENTRO_MIRA_GERADOR = new Vec3(0.0, 6.25, 0.0);
	private static final AABB MIRA_GERADOR = new AABB(CENTRO_MIRA_GERADOR,
			CENTRO_MIRA_GERADOR).m_82400_(3.3125);

	private static final Logger LOG = LoggerFactory.getLogger("DMZ/Invasao");

	/**
	 * Per-room construction state; the LinkedHashMap keeps creation order, so ticks, diagnostics
	 * and client state all walk the pieces in the order they were added.
	 */
	private static final class Obra {
		final Map<String, InvasaoPeca> pecas = new LinkedHashMap<>();
		/**
		 * Unit types the beacons drop in capsules; empty until PONTE starts, and while it is empty
		 * segundo spawns nothing.
		 */
		List<GalacticDefinition.Unit> tropa = List.of();
		/**
		 * Round-robin index into tropa, advanced after each capsule and wrapped by the list size.
		 */
		int proximaUnidade;
	}

	/**
	 * Creates the Obra if the room has none; only used where pieces are being built or the PONTE
	 * act is running.
	 */
	private static Obra obra(InvasaoSala sala) {
		return sala.<Obra>dado(DADOS, Obra::new);
	}

	/**
	 * Returns null when nothing has been built yet; every caller checks for that before touching
	 * pieces.
	 */
	private static Obra existente(InvasaoSala sala) {
		return (Obra) sala.dadoSe(DADOS);
	}

	/**
	 * Guards the ArmasServico listener so it is added once per process even if the server-start
	 * event fires again; the director registrations above it still run on each start.
	 */
	private static boolean armasOuvidas;

	/**
	 * Runs before the server starts: registers the listener and the PONTE act logic with the
	 * director, then the weapon hook.
	 */
	@SubscribeEvent
	public static void registrarConstrucoes(ServerAboutToStartEvent event) {
		InvasaoDiretor.ouvir(INSTANCIA);
		InvasaoDiretor.registrar(InvasaoAto.PONTE, PONTE);
		if (armasOuvidas) return;
		armasOuvidas = true;
		ArmasServico.ouvir((nivel, evento, jogador, alvo) -> {
			// Only weapon events of tipo 1 from a server player count, and only while some
			// invasion is active; the event's alvo is ignored because the hit is resolved from the
			// player's aim.
			if (evento.tipo != 1 || !(jogador instanceof ServerPlayer p) || !InvasaoDiretor.algumaAtiva()) return;
			InvasaoSala crua = InvasaoDiretor.salaDe(p);
			if (crua == null) return;
			// Reach comes from pecas.alcanceArma (default 4.5); acertouAlguem is false, so the
			// hull fallback stays allowed.
			golpeCorpoACorpo(p, crua.num("pecas", "alcanceArma", 4.5), false, "arma");
		});
	}

	@SubscribeEvent
	public static void socoComMiraEmBloco(PlayerInteractEvent.LeftClickBlock evento) {
		if (!(evento.getEntity() instanceof ServerPlayer p) || !InvasaoDiretor.algumaAtiva()) return;
		// Only the START action counts, so the later actions of the same click do not hit again.
		if (evento.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
		InvasaoSala crua = InvasaoDiretor.salaDe(p);
		if (crua == null) return;
		golpeCorpoACorpo(p, crua.num("pecas", "alcanceBloco", 4.5), false, "bloco");
	}

	/** Sem golpe aceito em farol por tempos.ponteSemGolpeS com jogadores na zona, os faróis de pé caem. */
	private static void ponteSemGolpe(InvasaoSala sala, Obra obra) {
		double pontaS = sala.num("tempos", "ponteSemGolpeS", 90.0);
		// `!(pontaS > 0)` turns the check off for zero, negative or NaN; it also pauses while no
		// player is in the room.
		if (!(pontaS > 0) || sala.jogadores().isEmpty()) return;
		long agora = sala.agoraMs();
		// Starts at the moment the act began, so with no beacon ever hit the timer counts from act
		// start. Example: 90 s limit, act began 100 s ago, last accepted hit 30 s ago, so 30 < 90
		// and nothing falls.
		long ultimo = sala.agoraMs() - sala.msNoAto();
		for (InvasaoPeca peca : obra.pecas.values())
			if (peca.tipo == InvasaoPeca.Tipo.FAROL) ultimo = Math.max(ultimo, peca.ultimoAceitoMs);
		if (agora - ultimo < (long) (pontaS * 1000)) return;
		int cairam = 0;
		for (InvasaoPeca peca : obra.pecas.values()) {
			if (peca.tipo != InvasaoPeca.Tipo.FAROL || peca.caiu()) continue;
			// Valves are broken first so each one pays its contributors and emits its "valvula"
			// event before the beacon goes down.
			for (int i = 0; i < peca.valvulas.size(); i++) {
				if (peca.valvulas.get(i).inteira()) quebrarValvula(sala, peca, i);
			}
			derrubar(sala, peca);
			cairam++;
		}
		if (cairam > 0) LOG.info("[Invasao] sala {}: nenhum golpe aceito em farol há {} s com jogadores na zona: {} farol(is) sobrecarregaram e caíram", sala.id(), (long) pontaS, cairam);
	}

	@SubscribeEvent
	public static void danoInterrompeCaptura(ChampionsDamageCommittedEvent evento) {
		// Only positive damage to a player interrupts; zero or negative amounts are ignored.
		if (!(evento.getTarget() instanceof ServerPlayer p) || evento.getAmount().signum() <= 0) return;
		InvasaoSala sala = InvasaoDiretor.salaDe(p);
		if (sala == null || sala.ato() != InvasaoAto.CERCO) return;
		Obra obra = existente(sala);
		if (obra == null) return;
		// Clears this player's capture on every piece, so taking damage during CERCO breaks off
		// any cannon capture.
		for (InvasaoPeca peca : obra.pecas.values()) if (p.m_20148_().equals(peca.capturando)) peca.capturando = null;
	}

	/**
	 * Logic of the PONTE act: places the beacons, drops capsules from them each second, and ends
	 * once every beacon is wreckage.
	 */
	private static final AtoLogica PONTE = new AtoLogica() {
		@Override
		public void comecar(InvasaoSala sala) {
			Obra obra = obra(sala);
			obra.tropa = sala.unidadesDaDefinicao("normal");
			// Base beacon count picked by sala.porFaixa from the values 1, 2 and 3.
			int qtd = sala.porFaixa("farois", 1, 2, 3);
			// nos níveis 3-4 entra um farol extra; o total fica entre 1 e farolMax (no máximo 3)
			if (sala.nivelInvasao() >= 3) qtd = qtd + sala.numInt("tamanho", "farolExtraNivel3ou4", 1);
			// Clamp example: base 3, level 3 adds 1 to make 4, farolMax 3 gives min(4, 3) = 3;
			// farolMax 0 gives max(1, 0) = 1. The cap of 3 also keeps ANGULOS[i] in bounds.
			qtd = Math.max(1, Math.min(qtd, Math.min(3, sala.numInt("tamanho", "farolMax", 3))));
			// Ids f0, f1 and f2 on radius 32 (ponto may shrink it); liga -1 means the beacon
			// protects no entity.
			for (int i = 0; i < qtd; i++) adicionar(sala, "f" + i, InvasaoPeca.Tipo.FAROL, frente(i), 32, ANGULOS[i], -1);
		}

		@Override
		public void segundo(InvasaoSala sala) {
			Obra obra = obra(sala);
			ponteSemGolpe(sala, obra);
			if (obra.tropa.isEmpty() || sala.jogadores().isEmpty()) return;
			// Cap on living troops. Example: maxAlive 30 and maxVivos 40 give 30; maxVivos 0 is
			// raised to 1.
			int teto = Math.min(sala.definicao().maxAlive(), Math.max(1, sala.numInt("tropa", "maxVivos", 40)));
			long agora = sala.agoraMs();
			for (InvasaoPeca peca : obra.pecas.values()) {
				if (peca.tipo != InvasaoPeca.Tipo.FAROL || peca.estado != InvasaoPeca.Estado.VIVO) continue;
				if (agora < peca.proximaCapsulaMs) continue;
				// Free slots are shared by all beacons, so once the room is full the loop stops
				// and later beacons wait for the next second.
				int livre = teto - sala.vivos();
				if (livre <= 0) break;
				int porCapsula = sala.numInt("pecas", "tropaPorCapsula", 4);
				if (sala.nivelInvasao() >= 3) porCapsula = porCapsula + sala.numInt("tropa", "extraCapsulaNivel3ou4", 2);
				// Example: 3 free slots and porCapsula 4 + 2 at level 3 or higher give min(3, 6) =
				// 3 troops.
				int qtd = Math.min(livre, Math.max(1, porCapsula));

				// a cápsula pousa 9 blocos à frente do farol, em direção ao centro
				Vec3 rumo = sala.centro().m_82546_(peca.pos);
				// The vector to the centre is flattened to the horizontal plane, normalised and
				// scaled to 9, then placed on the ground by noChao.
				Vec3 pouso = peca.pos.m_82549_(new Vec3(rumo.f_82479_, 0, rumo.f_82481_).m_82541_().m_82490_(9));
				sala.desembarcar(obra.tropa.get(obra.proximaUnidade), qtd, noChao(sala, pouso));
				obra.proximaUnidade = (obra.proximaUnidade + 1) % obra.tropa.size();
				// Next capsule after farolCapsulaS (default 25 s), never sooner than 1 s; the time
				// is kept per beacon.
				peca.proximaCapsulaMs = agora + Math.max(1000L, (long) (sala.num("tempos", "farolCapsulaS", 25.0) * 1000));
			}
		}

		@Override
		public boolean terminou(InvasaoSala sala) {
			// True only when an Obra exists and every beacon is DESTROCO; comecar always adds at
			// least one beacon.
			Obra obra = existente(sala);
			return obra != null && obra.pecas.values().stream().filter(p -> p.tipo == InvasaoPeca.Tipo.FAROL)
					.allMatch(p -> p.estado == InvasaoPeca.Estado.DESTROCO);
		}

		@Override
		public void parar(InvasaoSala sala) {
			Obra obra = existente(sala);
			if (obra == null) return;
			// Removes the valve bodies of every piece when the act stops; the piece states are
			// left as they are.
			for (InvasaoPeca peca : obra.pecas.values()) peca.retirarValvulas();
		}
	};


	/* ======================  construção  ====================== */

	public static String frente(int i) {
		// floorMod wraps any index, negative ones included: -1 gives "oeste" and 3 gives "norte".
		return FRENTES[Math.floorMod(i, FRENTES.length)];
	}

	/** Onde o tenente da fila `i` aparece: a 26 blocos do centro, no ângulo fixo da frente dele. */
	public static Vec3 pontoTenente(InvasaoSala sala, int i) {
		return ponto(sala, 26.0, ANGULOS[Math.floorMod(i, ANGULOS.length)]);
	}

	/**
	 * Adds the siege pair of front `indice`: ids g<indice> and c<indice>. A repeated index
	 * replaces the earlier pieces, because the map put overwrites the key.
	 */
	public static void criarCerco(InvasaoSala sala, int indice, LivingEntity chefe) {
		// ângulos fixos (180/60/-60): gerador e canhão ladeiam a frente do chefe
		int a = ANGULOS[Math.floorMod(indice, ANGULOS.length)];
		// The generator sits at radius 21, 25 degrees before the front angle, and is linked to the
		// boss's entity id. Example: index 0 puts it at 155 degrees.
		adicionar(sala, "g" + indice, InvasaoPeca.Tipo.GERADOR, frente(indice), 21, a - 25, chefe.m_19879_());
		// The cannon sits at radius 32, 26 degrees past the front angle (206 degrees for index 0),
		// and is linked to nothing.
		adicionar(sala, "c" + indice, InvasaoPeca.Tipo.CANHAO, frente(indice), 32, a + 26, -1);
	}

	/** Os geradores do selo: entre 1 e 4, espalhados em círculo a 18 blocos do centro. */
	public static void criarGeradoresSelo(InvasaoSala sala, LivingEntity pai) {
		// Count from porFaixa (2, 3 or 4), clamped to 1..4.
		int qtd = Math.max(1, Math.min(4, sala.porFaixa("geradoresSelo", 2, 3, 4)));
		for (int i = 0; i < qtd; i++) {
			// Evenly spaced: 3 generators land at 0, 120 and 240 degrees. The front "selo" is what
			// ativaNoAto, derrubarEscudos and fecharFrentes use to tell them from siege
			// generators.
			adicionar(sala, "s" + i, InvasaoPeca.Tipo.GERADOR, "selo", 18, i * 360.0 / qtd, pai.m_19879_());
		}
	}

	/** Quando o chefe troca de corpo, os geradores passam a proteger o corpo novo. */
	public static void vincularNovoCorpo(InvasaoSala sala, int velho, int novo) {
		Obra obra = existente(sala);
		if (obra == null) return;
		// Matches on entity ids, so every piece linked to the old body is moved over, not only
		// generators.
		for (InvasaoPeca peca : obra.pecas.values()) if (peca.liga == velho) peca.liga = novo;
	}

	/** O alvo está protegido enquanto algum gerador ligado a ele continua de pé. */
	public static boolean protegido(InvasaoSala sala, LivingEntity alvo) {
		Obra obra = existente(sala);
		if (obra == null || alvo == null) return false;
		for (InvasaoPeca peca : obra.pecas.values())
			if (peca.liga == alvo.m_19879_() && !peca.caiu()) return true;
		return false;
	}

	/** Quantos geradores de pé protegem este alvo no momento. */
	public static int geradoresDe(InvasaoSala sala, LivingEntity alvo) {
		Obra obra = existente(sala);
		if (obra == null || alvo == null) return 0;
		int n = 0;
		for (InvasaoPeca peca : obra.pecas.values())
			if (peca.liga == alvo.m_19879_() && !peca.caiu()) n++;
		return n;
	}

	/** O gerador de cerco ativo sob a mira do jogador, a menos de `alcance` da peça de origem e sem
	 *  bloco no caminho; entre vários, vence o mais perto do olho. */
	static InvasaoPeca geradorNaMira(InvasaoSala sala, InvasaoPeca pai, ServerPlayer p, double alcance) {
		Obra obra = existente(sala);
		if (sala.ato() != InvasaoAto.CERCO || p == null || obra == null) return null;
		Vec3 olho = p.m_146892_();
		// The ray length is alcance plus the eye's distance to the origin piece, so it can reach
		// any generator within alcance of pai. Example: alcance 20 and the eye 5 blocks from pai
		// give a 25-block ray.
		Vec3 longe = olho.m_82549_(p.m_20154_().m_82490_(alcance + olho.m_82554_(pai.pos)));
		InvasaoPeca melhor = null;
		double melhorDist = Double.POSITIVE_INFINITY;
		for (InvasaoPeca peca : obra.pecas.values()) {
			if (!geradorDeCercoAtivo(sala, peca)) continue;
			// Squared distances: a generator counts only if it lies strictly closer than alcance
			// to the origin piece.
			if (peca.pos.m_82557_(pai.pos) >= alcance * alcance) continue;
			// The aim box is moved to the generator and clipped against the eye-to-far segment; an
			// empty result means the ray misses it.
			Vec3 hit = MIRA_GERADOR.m_82383_(peca.pos).m_82371_(olho, longe).orElse(null);
			// Squared distance from the eye; a box no closer than the current best is skipped
			// before the more costly block trace.
			if (hit == null || olho.m_82557_(hit) >= melhorDist) continue;
			ClipContext contexto = new ClipContext(olho, hit, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p);
			// Any block collider between the eye and the hit point hides the generator.
			if (sala.nivel().m_45547_(contexto).m_6662_() != HitResult.Type.MISS) continue;
			melhor = peca;
			melhorDist = olho.m_82557_(hit);
		}
		return melhor;
	}

	/** Derruba de uma vez o gerador de cerco indicado, quebrando as válvulas que restam. */
	static void atingirGerador(InvasaoSala sala, String chave) {
		Obra obra = existente(sala);
		if (sala.ato() != InvasaoAto.CERCO || obra == null) return;
		InvasaoPeca peca = obra.pecas.get(chave);
		// The null, type, state, front and linked-entity checks are all inside
		// geradorDeCercoAtivo, so an unknown key returns here.
		if (!geradorDeCercoAtivo(sala, peca)) return;
		for (int i = 0; i < peca.valvulas.size(); i++)
			if (peca.valvulas.get(i).inteira()) quebrarValvula(sala, peca, i);
		derrubar(sala, peca);
	}

	/** Gerador vivo de cerco (não do selo) cujo alvo ligado ainda está vivo. */
	private static boolean geradorDeCercoAtivo(InvasaoSala sala, InvasaoPeca peca) {
		// The linked entity must still be in the level as a living entity and be alive; with no
		// such entity the generator is not active.
		return peca != null && peca.tipo == InvasaoPeca.Tipo.GERADOR
				&& peca.estado == InvasaoPeca.Estado.VIVO && !"selo".equals(peca.frente)
				&& sala.nivel().m_6815_(peca.liga) instanceof LivingEntity vivo && vivo.m_6084_();
	}

	/** Derruba os geradores vivos do selo (selo = true) ou de cerco (selo = false); devolve quantos caíram. */
	public static int derrubarEscudos(InvasaoSala sala, boolean selo) {
		Obra obra = existente(sala);
		if (obra == null) return 0;
		int cairam = 0;
		for (InvasaoPeca peca : obra.pecas.values()) {
			if (peca.tipo != InvasaoPeca.Tipo.GERADOR || peca.estado != InvasaoPeca.Estado.VIVO) continue;
			// The flag must match the front: selo true takes only "selo" pieces, false takes only
			// the others.
			if (selo != "selo".equals(peca.frente)) continue;
			for (int i = 0; i < peca.valvulas.size(); i++)
				if (peca.valvulas.get(i).inteira()) quebrarValvula(sala, peca, i);
			derrubar(sala, peca);
			cairam++;
		}
		return cairam;
	}

	/**
	 * Takes every standing non-beacon piece on the chosen side (seal or siege) straight to TOMBA.
	 * Unlike derrubar, it breaks no valves, pays no shares and sends no valve or shield event, and
	 * cannons here go to TOMBA rather than DESATIVADO.
	 */
	public static void fecharFrentes(InvasaoSala sala, boolean selo) {
		Obra obra = existente(sala);
		if (obra == null) return;
		for (InvasaoPeca peca : obra.pecas.values()) {
			if (peca.tipo == InvasaoPeca.Tipo.FAROL || peca.caiu()) continue;
			if (selo != "selo".equals(peca.frente)) continue;
			peca.retirarValvulas();
			peca.tiro = null;
			peca.capturando = null;
			peca.trocar(InvasaoPeca.Estado.TOMBA, sala.agoraMs());
		}
	}

	private static void adicionar(InvasaoSala sala, String id, InvasaoPeca.Tipo tipo, String frente, double raio, double angulo, int liga) {
		Vec3 pos = ponto(sala, raio, angulo);
		Vec3 rumo = sala.centro().m_82546_(pos);
		// Yaw that faces the piece toward the centre. Example: a piece due -z of the centre has
		// rumo (0, 0, r), so atan2(0, r) = 0 degrees.
		float yaw = (float) Math.toDegrees(Math.atan2(-rumo.f_82479_, rumo.f_82481_));
		InvasaoPeca peca = new InvasaoPeca(sala, id, tipo, frente, pos, yaw);
		peca.liga = liga;
		// The first cannon shot waits 3 s after creation.
		peca.proximoTiroMs = sala.agoraMs() + 3000L;
		// obra(sala) creates the Obra if needed; an existing id is replaced.
		obra(sala).pecas.put(id, peca);
	}

	/** Ponto no raio informado, levado ao chão. */
	private static Vec3 ponto(InvasaoSala sala, double raio, double angulo) {
		double rad = Math.toRadians(angulo);
		// no máximo 54% do raio da sala
		double alcance = Math.min(raio, sala.raio() * 0.54);
		// Example: raio 32 in a room of radius 50 gives min(32, 27) = 27 blocks; angle 0 offsets
		// toward +z and 180 toward -z.
		return noChao(sala, sala.centro().m_82520_(-Math.sin(rad) * alcance, 0, Math.cos(rad) * alcance));
	}

	/** O chão pelo heightmap MOTION_BLOCKING_NO_LEAVES; com o chunk não carregado devolve o ponto como veio. */
	static Vec3 noChao(InvasaoSala sala, Vec3 p) {
		int x = Mth.m_14107_(p.f_82479_);
		int z = Mth.m_14107_(p.f_82481_);
		ServerLevel nivel = sala.nivel();
		// Chunk coordinates are the block coordinates shifted right by 4. An unloaded chunk
		// returns the input unchanged, neither floored nor centred.
		if (!nivel.m_7232_(x >> 4, z >> 4)) return p;
		int topo = nivel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		// Snapped to the centre of the floored block column, at the heightmap top.
		return new Vec3(x + 0.5, topo, z + 0.5);
	}

	/* =======================  ticks de construção  ======================= */

	@Override
	public void aoTique(InvasaoSala sala) {
		Obra obra = existente(sala);
		if (obra == null) return;
		long agora = sala.agoraMs();
		for (InvasaoPeca peca : obra.pecas.values()) {
			long dentro = agora - peca.desdeMs;
			switch (peca.estado) {
				// The next state starts at desdeMs + 2300, not at now, so tick lateness does not
				// pile up: QUEDA lasts 2.3 s and ERGUENDO 2.2 s.
				case QUEDA -> { if (dentro >= 2300L) peca.trocar(InvasaoPeca.Estado.ERGUENDO, peca.desdeMs + 2300L); }
				case ERGUENDO -> {
					if (dentro >= 2200L) {
						peca.trocar(InvasaoPeca.Estado.VIVO, peca.desdeMs + 2200L);
						// "farol_erguido" is sent for any piece type that reaches VIVO.
						sala.evento("farol_erguido", chave(peca));
					}
				}
				case VIVO -> {
					colocarValvulas(sala, peca, agora);
					golpesDeKi(sala, peca, agora);
					escudoEsgotado(sala, peca, agora);
				}
				// TOMBA lasts 3.2 s for beacons and 2.4 s for other types; DESTROCO is stamped
				// with now.
				case TOMBA -> { if (dentro >= (peca.tipo == InvasaoPeca.Tipo.FAROL ? 3200 : 2400)) peca.trocar(InvasaoPeca.Estado.DESTROCO, agora); }
				default -> {
				}
			}
			// Cannons are ticked by InvasaoCanhao in CERCO whatever their state, after the state
			// step above.
			if (peca.tipo == InvasaoPeca.Tipo.CANHAO && sala.ato() == InvasaoAto.CERCO)
				InvasaoCanhao.tique(sala, peca, agora);
		}
	}


	/* =======================  válvulas  ======================= */

	private static void colocarValvulas(InvasaoSala sala, InvasaoPeca peca, long agora) {
		// Body spawning is retried at most once a second per piece.
		if (agora < peca.proximaValvulaMs) return;
		peca.proximaValvulaMs = agora + 1000;
		for (int i = 0; i < peca.valvulas.size(); i++) {
			InvasaoPeca.Valvula valvula = peca.valvulas.get(i);
			// `&&` binds before `||`: skip broken valves, and whole valves whose body still
			// exists.
			if (!valvula.inteira() || valvula.corpo != null && !valvula.corpo.m_213877_()) continue;
			Vec3 pos = CascoGeometria.valvula(peca.tipo.id, i, peca.pos.f_82479_, peca.pos.f_82480_, peca.pos.f_82481_, peca.yaw);
			// só cria o corpo com o chunk carregado
			if (!sala.nivel().m_7232_(Mth.m_14107_(pos.f_82479_) >> 4, Mth.m_14107_(pos.f_82481_) >> 4)) continue;
			final int indice = i;
			// The body's callback sends each touch through golpear with via "corpo"; `indice` is a
			// final copy so each lambda keeps its own valve.
			ValvulaEntity bala = new ValvulaEntity(sala, pos, jogador -> golpear(sala, peca, indice, jogador, "corpo"));
			bala.soltar();
			// A refused spawn leaves the entity removed at once. Only the first failure per piece
			// is logged, and the valve can still be hit by the ray and ki paths.
			if (bala.m_213877_()) {
				if (peca.corposFalhos++ == 0)
					LOG.info("[Invasao] sala {}: o corpo da válvula {}#{} não nasceu (spawn recusado); o golpe segue pelo servidor", sala.id(), peca.id, i);
				continue;
			}
			valvula.corpo = bala;
			peca.corposNascidos++;
		}
	}

	/** Tenta o golpe na válvula, registra o resultado e devolve se foi aceito. */
	private static boolean golpear(InvasaoSala sala, InvasaoPeca peca, int indice, ServerPlayer jogador, String via) {
		String motivo = tentarGolpe(sala, peca, indice, jogador);
		registrar(sala, peca, jogador, via, motivo);
		return motivo == null;
	}

	/** O motivo da recusa, ou null se o golpe foi aceito. */
	private static String tentarGolpe(InvasaoSala sala, InvasaoPeca peca, int indice, ServerPlayer jogador) {
		if (jogador == null) return "sem_jogador";
		// The checks run in order: player, piece state, valve, per-player cooldown, then the
		// amount; the first failure names the refusal.
		if (peca.estado != InvasaoPeca.Estado.VIVO) return "peca_" + peca.estado.noFio(); // só a peça erguida se ataca
		InvasaoPeca.Valvula valvula = peca.valvulas.get(indice);
		if (!valvula.inteira()) return "valvula_quebrada";
		long agora = sala.agoraMs();
		long intervalo = Math.max(0, (long) sala.num("pecas", "golpeIntervaloMs", 200.0));
		Long ultimoJogador = peca.ultimoGolpeMs.get(jogador.m_20148_());
		// Per-player cooldown. Example: 200 ms interval, last hit at 1000, now 1150, refused; at
		// 1200, accepted. If the clock went backward the cooldown is skipped.
		if (ultimoJogador != null && agora >= ultimoJogador && agora - ultimoJogador < intervalo) return "intervalo";
		// Asks for at most 1.0 or what is left on the valve; the value sala.golpe returns is the
		// damage used, and zero or less is refused.
		double aplicado = sala.golpe(jogador, "valvula", Math.min(1.0, valvula.restante));
		if (aplicado <= 0) return "balde_vazio";
		// Cooldown and last-accepted time change only on acceptance; ultimoAceitoMs is what
		// ponteSemGolpe reads for beacons.
		peca.ultimoGolpeMs.put(jogador.m_20148_(), agora);
		peca.ultimoAceitoMs = agora;
		// Example: 2.5 remaining and 1.0 applied leave 1.5; the contribution map feeds the share
		// split in premiarValvula.
		valvula.restante = Math.max(0, valvula.restante - aplicado);
		valvula.contribuiu.merge(jogador.m_20148_(), aplicado, Double::sum);
		retorno(sala, peca, indice, jogador, valvula);
		// Feedback is sent before the break, so the hit that breaks a valve still shows its
		// progress.
		if (valvula.inteira()) return null;
		quebrarValvula(sala, peca, indice);
		// The last valve to break brings the whole piece down through derrubar.
		if (peca.valvulas.stream().noneMatch(InvasaoPeca.Valvula::inteira)) derrubar(sala, peca);
		return null;
	}

	/** Guarda toda tentativa (aceita ou recusada) para o diagnóstico e, se configurado, a escreve no log
	 *  respeitando pecas.logIntervaloMs. */
	private static void registrar(InvasaoSala sala, InvasaoPeca peca, ServerPlayer jogador, String via, String motivo) {
		long agora = sala.agoraMs();
		// With no player the name is "?" and the attempt is still counted.
		String nome = jogador == null ? "?" : jogador.m_36316_().getName();
		if (motivo == null) peca.golpesAceitos++;
		else peca.golpesRecusados++;
		peca.ultimoGolpe = nome + " via " + via + ": " + (motivo == null ? "ACEITO" : "recusado (" + motivo + ")");
		peca.ultimoRegistroMs = agora;
		boolean log = motivo == null ? sala.numLogico("pecas", "logGolpesAceitos", false) : sala.numLogico("pecas", "logGolpes", true);
		// Accepted hits are logged only when enabled (default off), refusals by default. A write
		// within logIntervaloMs of the last one is dropped; ultimoLogMs advances only on a write,
		// so the window runs from the last line actually written.
		boolean deTiroteio = log && agora - peca.ultimoLogMs < Math.max(0, (long) sala.num("pecas", "logIntervaloMs", 1000.0));
		if (deTiroteio) log = false;
		if (log) peca.ultimoLogMs = agora;
		if (!log) return;
		LOG.info("[Invasao] sala {}: golpe em {} ({} {}) de {} via {}: {}", sala.id(), peca.id, peca.tipo.id, peca.estado.noFio(), nome, via, motivo == null ? "aceito" : "RECUSADO " + motivo);
	}

	/** Retorno do golpe para quem bateu: partículas no bulbo e o progresso da válvula na barra de ação. */
	private static void retorno(InvasaoSala sala, InvasaoPeca peca, int indice, ServerPlayer jogador, InvasaoPeca.Valvula valvula) {
		if (!sala.numLogico("pecas", "retornoGolpe", true)) return;
		Vec3 bulbo = bulbo(peca, indice);
		sala.nivel().m_8767_(ParticleTypes.f_123797_, bulbo.f_82479_, bulbo.f_82480_, bulbo.f_82481_, 6, 0.3, 0.3, 0.3, 0.15);
		// The floor of 1 keeps the division finite. Example: total 10 and 4 remaining give 60%.
		double total = Math.max(1, valvula.total);
		int pct = (int) Math.round(100.0 * (1.0 - valvula.restante / total));
		int vivas = (int) peca.valvulas.stream().filter(InvasaoPeca.Valvula::inteira).count();
		// Translation key with fallback text; the `true` argument sends the message to the action
		// bar, as the doc above says.
		jogador.m_5661_(Component.m_264568_("invasao.peca.golpe",
				("§6" + (peca.tipo == InvasaoPeca.Tipo.FAROL ? "Farol" : peca.tipo == InvasaoPeca.Tipo.CANHAO ? "Canhão" : "Gerador")
						+ "§f: válvula " + (indice + 1) + " §e" + pct + "%§f · válvulas de pé: §c" + vivas + "/" + peca.valvulas.size())), true);
	}

	/* =======================  diagnóstico  ======================= */

	/** O estado das construções de cada sala: válvulas, corpos no mundo e o último golpe registrado. */
	public static String diagnostico() {
		// One header line per room, then one line per piece with valve counts, live bodies, spawn
		// results and the latest attempt.
		StringBuilder sb = new StringBuilder();
		for (InvasaoSala sala : InvasaoDiretor.salas()) {
			sb.append(sala.id()).append(" · ato ").append(sala.ato()).append(" · ").append(sala.lotacao())
					.append(" na zona · defesa ").append(Math.round(sala.inv().ivDefesa() * 100.0)).append("%\n");
			Obra obra = existente(sala);
			if (obra == null || obra.pecas.isEmpty()) {
				sb.append("  (sem peças)\n");
				continue;
			}
			long agora = sala.agoraMs();
			for (InvasaoPeca peca : obra.pecas.values()) {
				int vivas = 0, corpos = 0;
				StringBuilder sv = new StringBuilder();
				for (InvasaoPeca.Valvula valvula : peca.valvulas) {
					if (valvula.inteira()) vivas++;
					if (valvula.corpo != null && !valvula.corpo.m_213877_()) corpos++;
					if (sv.length() > 0) sv.append('/');
					// Each valve as ceil(remaining)-total separated by '/': 2.3 of 5 prints "3-5".
					sv.append((int) Math.ceil(valvula.restante)).append('-').append((int) valvula.total);
				}
				sb.append(String.format(Locale.ROOT,
						"  %s %s %s %s (%.1f, %.1f, %.1f) · válvulas %d/%d [%s] · corpos no mundo %d (nasceram %d, recusados %d) · golpes %d aceitos / %d recusados · último: %s%s%n",
						peca.id, peca.tipo.id, peca.frente, peca.estado.noFio(),
						peca.pos.f_82479_, peca.pos.f_82480_, peca.pos.f_82481_, vivas, peca.valvulas.size(), sv, corpos,
						peca.corposNascidos, peca.corposFalhos, peca.golpesAceitos, peca.golpesRecusados,
						peca.ultimoGolpe,
						peca.ultimoRegistroMs == 0 ? "" : " (há " + (agora - peca.ultimoRegistroMs) / 1000 + " s)"));
			}
		}
		// The builder is empty only when the director lists no rooms.
		return sb.length() == 0 ? "nenhuma invasão ativa" : sb.toString();
	}


	/* =======================  golpe a mão  ======================= */

	/** Pode golpear agora? Sala assumida e ativa, jogador na zona, não espectador, de pé, apto ao
	 *  combate e fora de cena de chefe. */
	static boolean podeGolpearPeca(InvasaoSala sala, ServerPlayer jogador) {
		// Same checks, in the same order, as motivoNaoPode, which names the first one that fails.
		return sala != null && jogador != null && sala.assumida()
				&& !sala.inv().ended() && sala.naZona(jogador)
				&& !jogador.m_5833_() && !EstadoCaido.semAgir(jogador) && !ChampionsCombatEligibility.blocksDownedOffense(jogador) && ChampionsCombatEligibility.canAct(jogador)
				&& !InvasaoChefes.barraCombate(jogador, null);
	}

	/**
	 * Default via "soco", for callers that do not say where the hit came from.
	 */
	public static void golpeCorpoACorpo(ServerPlayer jogador, double alcance, boolean acertouAlguem) {
		golpeCorpoACorpo(jogador, alcance, acertouAlguem, "soco");
	}

	/** Golpe corpo a corpo na mira do jogador: primeiro a válvula viva e visível mais perto do raio do
	 *  olhar; sem ela (e sem ter acertado alguém) o casco, que conta para a válvula mais próxima. */
	public static void golpeCorpoACorpo(ServerPlayer jogador, double alcance, boolean acertouAlguem, String via) {
		try {
			if (jogador == null || !InvasaoDiretor.algumaAtiva()) return;
			InvasaoSala sala = InvasaoDiretor.salaDe(jogador);
			if (sala == null) return;
			Obra obra = existente(sala);
			if (obra == null || obra.pecas.isEmpty()) return;
			// Found before any check so that refusals are recorded on the nearest active piece;
			// with no piece nearby, refusals are not recorded.
			InvasaoPeca perto = maisPertoDoJogador(sala, obra, jogador);
			if (!sala.numLogico("pecas", "golpeNoServidor", true)) {
				if (perto != null) registrar(sala, perto, jogador, via, "golpeNoServidor_desligado");
				return;
			}
			if (!podeGolpearPeca(sala, jogador)) {
				if (perto != null) registrar(sala, perto, jogador, via, motivoNaoPode(sala, jogador));
				return;
			}
			Vec3 olho = jogador.m_146892_();
			Vec3 rumo = jogador.m_20154_().m_82541_();
			// Example: alcance 4.5 plus a 0.75 margin is 5.25; the valve test then runs the ray to
			// 5.25 + raio so a bulb whose sphere edge is in reach still counts.
			double alcanceReal = Math.max(1, alcance) + Math.max(0, sala.num("pecas", "alcanceFolga", 0.75));
			double raio = Math.max(0.3, sala.num("pecas", "raioValvula", 1.5));
			InvasaoPeca alvo = null;
			int indice = -1;
			double melhor = Double.POSITIVE_INFINITY;
			for (InvasaoPeca peca : obra.pecas.values()) {
				if (peca.estado != InvasaoPeca.Estado.VIVO || !ativaNoAto(sala, peca)) continue;
				for (int i = 0; i < peca.valvulas.size(); i++) {
					if (!peca.valvulas.get(i).inteira()) continue;
					Vec3 bulbo = bulbo(peca, i);
					double dentro = noRaio(olho, rumo, alcanceReal + raio, bulbo, raio);
					// The valve nearest along the ray wins, but only if the line from the eye to
					// the bulb centre is clear of blocks.
					if (dentro >= melhor || !visivel(sala, jogador, olho, bulbo)) continue;
					alvo = peca;
					indice = i;
					melhor = dentro;
				}
			}
			// The hull fallback runs only when no valve was hit, no entity was hit, and
			// golpeNoCasco is on.
			if (alvo == null && !acertouAlguem && sala.numLogico("pecas", "golpeNoCasco", true)) {
				for (InvasaoPeca peca : obra.pecas.values()) {
					if (peca.estado != InvasaoPeca.Estado.VIVO || !ativaNoAto(sala, peca)) continue;
					if (peca.valvulas.stream().noneMatch(InvasaoPeca.Valvula::inteira)) continue;
					AABB casca = casco(peca);
					// Steps of 0.25 blocks; `t < melhor` stops a piece from beating a hull point
					// already found nearer.
					for (double t = 0; t <= alcanceReal && t < melhor; t += 0.25) {
						// anda pelo raio do olhar até cair dentro do cilindro do casco
						Vec3 p = olho.m_82549_(rumo.m_82490_(t));
						if (!casca.m_82390_(p) || !dentroDoCilindro(peca, p)) continue;
						// The first point inside the hull decides: if it is hidden, this piece is
						// given up rather than probed further along the ray.
						if (!visivel(sala, jogador, olho, p)) break;
						alvo = peca;
						indice = maisPerto(peca, p);
						melhor = t;
						break;
					}
				}
			}
			// A hit goes to golpear; a miss is recorded on the nearest piece as fora_do_alcance
			// with its distance and the reach used.
			if (alvo != null && indice >= 0) golpear(sala, alvo, indice, jogador, via);
			else if (perto != null)
				registrar(sala, perto, jogador, via, String.format(Locale.ROOT, "fora_do_alcance dist=%.1f alc=%.1f%s",
						Math.sqrt(perto.pos.m_82557_(jogador.m_20182_())), alcanceReal, acertouAlguem ? " tocou_alguem" : ""));
		} catch (RuntimeException e) {
			// uma falha aqui não pode se propagar para quem originou o golpe
			LOG.warn("[Invasao] golpe {} na peça falhou: {}", via, e.toString());
		}
	}

	/** A peça ativa mais perto do jogador, dentro do raio do casco mais 24 blocos. */
	private static InvasaoPeca maisPertoDoJogador(InvasaoSala sala, Obra obra, ServerPlayer jogador) {
		InvasaoPeca melhor = null;
		double melhorDist = Double.POSITIVE_INFINITY;
		for (InvasaoPeca peca : obra.pecas.values()) {
			if (peca.estado != InvasaoPeca.Estado.VIVO || !ativaNoAto(sala, peca)) continue;
			// Example: a beacon with the minimum 9.6 radius is found within 33.6 blocks, compared
			// as squared distances.
			double raio = raioCasco(peca) + 24;
			double d = peca.pos.m_82557_(jogador.m_20182_());
			if (d < raio * raio && d < melhorDist) {
				melhor = peca;
				melhorDist = d;
			}
		}
		return melhor;
	}

	/** O porquê da recusa, para o registro. */
	private static String motivoNaoPode(InvasaoSala sala, ServerPlayer jogador) {
		// Spectators are not checked here, so one who passes every other check gets "nao_pode".
		if (!sala.assumida()) return "sala_nao_assumida";
		if (sala.inv().ended()) return "invasao_acabou";
		if (!sala.naZona(jogador)) return "fora_da_zona";
		if (EstadoCaido.semAgir(jogador)) return "caido";
		if (ChampionsCombatEligibility.blocksDownedOffense(jogador)) return "derrubado";
		if (!ChampionsCombatEligibility.canAct(jogador)) return "nao_pode_agir";
		if (InvasaoChefes.barraCombate(jogador, null)) return "em_cena";
		return "nao_pode";
	}

	/* =======================  golpe de ki  ======================= */

	/** Projéteis de ki de jogadores que tocam uma válvula (ou o casco) contam como golpe; cada projétil
	 *  conta uma vez só, lembrado por até 10 s. */
	private static void golpesDeKi(InvasaoSala sala, InvasaoPeca peca, long agora) {
		if (!sala.numLogico("pecas", "golpeNoServidor", true) || !ativaNoAto(sala, peca)
				|| peca.valvulas.stream().noneMatch(InvasaoPeca.Valvula::inteira)) return;
		// Drops remembered projectiles seen over 10 s ago, or stamped in the future, so the map
		// stays small.
		peca.kiContados.values().removeIf(visto -> agora - visto > 10000L || agora < visto);
		double raio = Math.max(0.3, sala.num("pecas", "raioValvula", 1.5));
		boolean noCasco = sala.numLogico("pecas", "golpeNoCasco", true);
		// The search box is the hull grown by the valve radius, so projectiles just outside the
		// hull still reach the bulbs.
		AABB area = casco(peca).m_82400_(raio);
		// Skips the entity search when the piece's chunk is not loaded.
		if (!sala.nivel().m_7232_(Mth.m_14107_(peca.pos.f_82479_) >> 4, Mth.m_14107_(peca.pos.f_82481_) >> 4)) return;
		for (AbstractKiProjectile ki : sala.nivel().m_6443_(AbstractKiProjectile.class, area,
				k -> !k.m_213877_() && !k.isHeal())) {
			// A hit earlier in this loop may have brought the piece down; the rest of the
			// projectiles are then ignored.
			if (peca.estado != InvasaoPeca.Estado.VIVO) return;
			// Skipped if already counted, or if its owner is not a server player.
			if (peca.kiContados.containsKey(ki.m_20148_()) || !(ki.m_19749_() instanceof ServerPlayer jogador)) continue;
			AABB caixa = ki.m_20191_();
			int indice = -1;
			double melhor = Double.POSITIVE_INFINITY;
			for (int i = 0; i < peca.valvulas.size(); i++) {
				if (!peca.valvulas.get(i).inteira()) continue;
				Vec3 bulbo = bulbo(peca, i);
				// A bulb counts when its cube of half-size raio overlaps the projectile box; the
				// bulb nearest the box centre wins.
				if (!new AABB(bulbo, bulbo).m_82400_(raio).m_82381_(caixa)) continue;
				double d = caixa.m_82399_().m_82557_(bulbo);
				if (d < melhor) {
					melhor = d;
					indice = i;
				}
			}
			// Hull fallback: the projectile's box meets the hull and its centre is within the hull
			// radius, so the nearest whole valve takes the hit.
			if (indice < 0 && noCasco && casco(peca).m_82381_(caixa) && dentroDoCilindro(peca, caixa.m_82399_()))
				indice = maisPerto(peca, caixa.m_82399_());
			if (indice < 0) continue;
			// Marked before the eligibility check, so a projectile from a player who cannot hit is
			// recorded once and not retried next tick.
			peca.kiContados.put(ki.m_20148_(), agora);
			if (!podeGolpearPeca(sala, jogador)) {
				registrar(sala, peca, jogador, "ki", motivoNaoPode(sala, jogador));
				continue;
			}
			golpear(sala, peca, indice, jogador, "ki");
		}
	}

	/** Gerador ligado a um alvo cai sozinho depois de pecas.geradorEscudoMaxS de pé (0 desliga). */
	private static void escudoEsgotado(InvasaoSala sala, InvasaoPeca peca, long agora) {
		if (peca.tipo != InvasaoPeca.Tipo.GERADOR || peca.estado != InvasaoPeca.Estado.VIVO || peca.liga < 0
				|| !ativaNoAto(sala, peca)) return;
		double maxS = sala.num("pecas", "geradorEscudoMaxS", 75.0);
		// Timed from peca.desdeMs. Example: 75 s means a generator standing 75 s or more falls on
		// this tick.
		if (!(maxS > 0) || agora - peca.desdeMs < (long) (maxS * 1000)) return;
		LOG.info("[Invasao] sala {}: gerador {} ({}) caiu sozinho depois de {} s de escudo", sala.id(), peca.id, peca.frente, (long) maxS);
		for (int i = 0; i < peca.valvulas.size(); i++)
			if (peca.valvulas.get(i).inteira()) quebrarValvula(sala, peca, i);
		derrubar(sala, peca);
	}

	/** Cada tipo de peça só aceita golpe no seu ato. */
	private static boolean ativaNoAto(InvasaoSala sala, InvasaoPeca peca) {
		// Seal generators answer only in COMANDANTE, siege generators and cannons in CERCO,
		// beacons in PONTE.
		return switch (peca.tipo) {
			case FAROL -> sala.ato() == InvasaoAto.PONTE;
			case CANHAO -> sala.ato() == InvasaoAto.CERCO;
			case GERADOR -> sala.ato() == ("selo".equals(peca.frente) ? InvasaoAto.COMANDANTE : InvasaoAto.CERCO);
		};
	}

	/**
	 * Same geometry call that colocarValvulas uses to place the bodies, so server-side hit tests
	 * aim at the same spots.
	 */
	private static Vec3 bulbo(InvasaoPeca peca, int i) {
		return CascoGeometria.valvula(peca.tipo.id, i, peca.pos.f_82479_, peca.pos.f_82480_, peca.pos.f_82481_, peca.yaw);
	}

	/** Raio horizontal do casco: o mínimo do tipo ou o bulbo mais distante, com meio bloco de folga. */
	private static double raioCasco(InvasaoPeca peca) {
		double raio = switch (peca.tipo) {
			case FAROL -> 9.6;
			case CANHAO -> 5.0;
			case GERADOR -> 5.3;
		};
		for (int i = 0; i < peca.valvulas.size(); i++) {
			Vec3 b = bulbo(peca, i);
			// Horizontal distance of each bulb plus 0.5. Example: a generator bulb 6 blocks out
			// makes the radius 6.5 instead of 5.3.
			raio = Math.max(raio, Math.sqrt((b.f_82479_ - peca.pos.f_82479_) * (b.f_82479_ - peca.pos.f_82479_) + (b.f_82481_ - peca.pos.f_82481_) * (b.f_82481_ - peca.pos.f_82481_)) + 0.5);
		}
		return raio;
	}

	/** O volume do casco como AABB: altura mínima do tipo ou o bulbo mais alto mais 2 blocos. */
	private static AABB casco(InvasaoPeca peca) {
		double raio = raioCasco(peca);
		double topo = switch (peca.tipo) {
			case FAROL -> 24.5;
			case CANHAO -> 14.0;
			case GERADOR -> 9.6;
		};
		// Height is the type's minimum or the highest bulb's height above the base plus 2,
		// whichever is larger.
		for (int i = 0; i < peca.valvulas.size(); i++) topo = Math.max(topo, bulbo(peca, i).f_82480_ - peca.pos.f_82480_ + 2.0);
		// The box starts half a block below the piece base and extends raio on each horizontal
		// side.
		return new AABB(peca.pos.f_82479_ - raio, peca.pos.f_82480_ - 0.5, peca.pos.f_82481_ - raio, peca.pos.f_82479_ + raio, peca.pos.f_82480_ + topo, peca.pos.f_82481_ + raio);
	}

	/** O ponto está dentro do raio horizontal do casco? */
	private static boolean dentroDoCilindro(InvasaoPeca peca, Vec3 p) {
		double raio = raioCasco(peca);
		double dx = p.f_82479_ - peca.pos.f_82479_;
		double dz = p.f_82481_ - peca.pos.f_82481_;
		// Squared compare; the height of the point is ignored, the AABB covers that.
		return dx * dx + dz * dz <= raio * raio;
	}

	/** A válvula inteira cujo bulbo está mais perto do ponto, ou -1. */
	private static int maisPerto(InvasaoPeca peca, Vec3 alvo) {
		int melhor = -1;
		double dist = Double.POSITIVE_INFINITY;
		for (int i = 0; i < peca.valvulas.size(); i++) {
			if (!peca.valvulas.get(i).inteira()) continue;
			double d = bulbo(peca, i).m_82557_(alvo);
			if (d < dist) {
				dist = d;
				melhor = i;
			}
		}
		return melhor;
	}

	/** A distância ao longo do raio até o ponto mais perto do bulbo, ou infinito se o raio não passa a
	 *  `raio` dele dentro de [0, alcance]. */
	static double noRaio(Vec3 olho, Vec3 rumo, double alcance, Vec3 centro, double raio) {
		// `rumo` must be unit length, which both callers ensure. Example: a centre 3 ahead and 1
		// to the side with raio 1.5 gives t = 3 and a squared distance of 1 ≤ 2.25, so 3 is
		// returned.
		double t = centro.m_82546_(olho).m_82526_(rumo); // o ponto da reta mais perto do centro
		// A centre behind the eye by more than raio, or past the reach, is out.
		if (t < -raio || t > alcance) return Double.POSITIVE_INFINITY;
		// Clamped so a bulb just behind the eye is measured from the eye itself.
		t = Math.max(0, Math.min(alcance, t));
		return olho.m_82549_(rumo.m_82490_(t)).m_82557_(centro) <= raio * raio ? t : Double.POSITIVE_INFINITY;
	}

	private static boolean visivel(InvasaoSala sala, ServerPlayer jogador, Vec3 olho, Vec3 alvo) {
		// When the eye is practically at the target there is nothing to trace.
		if (olho.m_82557_(alvo) < 1.0E-4) return true;
		ClipContext contexto = new ClipContext(olho, alvo, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, jogador);
		return sala.nivel().m_45547_(contexto).m_6662_() == HitResult.Type.MISS;
	}

	private static void quebrarValvula(InvasaoSala sala, InvasaoPeca peca, int indice) {
		InvasaoPeca.Valvula valvula = peca.valvulas.get(indice);
		// Order matters: zero the valve, remove its body, pay the shares, then emit "valvula" with
		// the index added to the piece key.
		valvula.restante = 0;
		valvula.retirar();
		premiarValvula(sala, valvula);
		JsonObject q = chave(peca);
		q.addProperty("i", indice);
		sala.evento("valvula", q);
	}

	/** A parte da válvula é dividida entre quem a golpeou, na proporção do que cada um tirou. */
	private static void premiarValvula(InvasaoSala sala, InvasaoPeca.Valvula valvula) {
		// When nobody contributed (timeout or forced drops) the map is empty, the loop never runs,
		// and the zero total is never divided by.
		double total = valvula.contribuiu.values().stream().mapToDouble(Double::doubleValue).sum();
		double base = sala.num("parte", "valvula", 8.0);
		for (var e : valvula.contribuiu.entrySet()) {
			ServerPlayer q = sala.nivel().m_7654_().m_6846_().m_11259_(e.getKey());
			if (q == null) continue;
			// Share proportional to damage dealt. Example: base 8 with contributions 0.75 and 0.25
			// pays 6 and 2; offline players are skipped and their part is not handed out.
			sala.papel(q, "valvula", base * e.getValue() / total);
		}
	}

	private static void derrubar(InvasaoSala sala, InvasaoPeca peca) {
		// Any pending shot is dropped whatever the type.
		peca.tiro = null;
		if (peca.tipo == InvasaoPeca.Tipo.CANHAO) {
			// o canhão não tomba: fica desativado
			peca.trocar(InvasaoPeca.Estado.DESATIVADO, sala.agoraMs());
			return;
		}
		peca.trocar(InvasaoPeca.Estado.TOMBA, sala.agoraMs());
		if (peca.tipo == InvasaoPeca.Tipo.FAROL) {
			sala.evento("farol_cai", chave(peca));
			// Every player in the room gets the "farol" muffle on a beacon fall.
			for (ServerPlayer p : sala.jogadores()) InvasaoMusica.abafar(p, "farol");

		} else if (peca.liga >= 0) {
			// For linked generators: protegido runs after this piece changed state, and
			// "escudo_cai" goes out when the linked entity is missing or not living, or when no
			// other standing piece still protects it.
			JsonObject queda = chave(peca);
			queda.addProperty("eid", peca.liga);
			// o escudo só cai quando nenhum outro gerador de pé protege o mesmo alvo
			if (!(sala.nivel().m_6815_(peca.liga) instanceof LivingEntity solto && protegido(sala, solto)))
				sala.evento("escudo_cai", queda);
		}
	}



	/* =======================  estado para o cliente  ======================= */

	@Override
	public void aoEstado(InvasaoSala sala, JsonObject estado) {
		Obra obra = existente(sala);
		if (obra == null) return;
		JsonArray pecas = new JsonArray();
		// Pins are appended to any "pinos" array already in the state rather than replacing it.
		JsonArray pinos = estado.has("pinos") ? estado.getAsJsonArray("pinos") : new JsonArray();
		int total = 0, restam = 0;
		for (InvasaoPeca peca : obra.pecas.values()) {
			// Every piece goes into "construcoes"; only PONTE beacons and COMANDANTE seal
			// generators count toward the summary, and only standing ones get a pin.
			pecas.add(peca.estadoJson(sala.agoraMs()));
			// no mapa: os faróis na Ponte e os geradores do selo no Comandante
			if (sala.ato() == InvasaoAto.PONTE && peca.tipo == InvasaoPeca.Tipo.FAROL
					|| sala.ato() == InvasaoAto.COMANDANTE && "selo".equals(peca.frente)) {
				total++;
				if (peca.caiu()) continue;
				restam++;
				JsonObject q = InvasaoRede.posicao(peca.pos);
				q.addProperty("tipo", peca.tipo.id);
				q.addProperty("rot", peca.frente);
				pinos.add(q);
			}
		}
		estado.add("construcoes", pecas);
		estado.add("pinos", pinos);
		// The "pecas" summary is sent only when the current act has counted pieces; its label
		// follows the act.
		if (total > 0) {
			JsonObject resumo = new JsonObject();
			resumo.addProperty("rot", sala.ato() == InvasaoAto.PONTE ? "farois" : "geradores");
			resumo.addProperty("total", total);
			resumo.addProperty("resta", restam);
			estado.add("pecas", resumo);
		}
	}

	@Override
	public void aoVoce(InvasaoSala sala, ServerPlayer p, JsonObject arma) {
		Obra obra = existente(sala);
		// Nothing is added when another listener already supplied a prompt.
		if (obra == null || arma.has("prompt")) return;
		// quem está capturando um canhão recebe o prompt dele
		for (InvasaoPeca peca : obra.pecas.values()) if (p.m_20148_().equals(peca.capturando)) {
			// The first piece found with this player capturing supplies the prompt.
			InvasaoCanhao.prompt(sala, peca, arma);
			return;
		}
	}

	@Override
	public void aoFim(InvasaoSala sala, String placar) {
		Obra obra = existente(sala);
		if (obra == null) return;
		// On the invasion's end every valve body is removed; states and counters stay for
		// diagnostics.
		for (InvasaoPeca peca : obra.pecas.values()) peca.retirarValvulas();
	}

	/**
	 * Identifies a piece in events by id and front; callers add their own fields to the returned
	 * object.
	 */
	static JsonObject chave(InvasaoPeca peca) {
		JsonObject o = new JsonObject();
		o.addProperty("id", peca.id);
		o.addProperty("frente", peca.frente);
		return o;
	}
}
