package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmPerfil;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.amanhecer.AmTelaCalc;
import com.dragonminez.champions.colheita.rede.AmanhecerC2S;
import com.dragonminez.champions.colheita.rede.AmanhecerS2C;
import com.dragonminez.champions.eventoaovivo.cliente.EvRelogio;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * O lado do CLIENTE do Amanhecer (e dos outros shows com palco): recebe o estado global e o pessoal pela rede,
 * mantém o relógio do show, o quadro do mundo e o do show, e entrega ao resto do cliente o estado do motor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmCliente {
	private AmCliente() {}

	public static final Logger LOG = LogUtils.getLogger();

	/** Liga/desliga o cliente do show. ON por padrão; {@code -Ddragonminez.champions.amanhecer.cliente=false} desliga. */
	public static final boolean LIGADO = !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.amanhecer.cliente", "true"));

	/** A sequência fixa dos blocos do Amanhecer que têm show. */
	static final String[] SEQUENCIA = { "abertura", "guardiao1", "batida1", "guardiao2", "furia", "aurora", "amanhecer", "viagem", "geada" };

	/** O perfil do espetáculo em vigor; o Amanhecer é o padrão. */
	private static AmPerfil perfil = AmPerfil.AMANHECER;

	/** Os últimos pacotes do Amanhecer recebidos enquanto outro show estava em vigor, para restaurar ao voltar. */
	private static String guardadoEstado, guardadoPessoal, guardadoPremio;
	/** O pessoal que chegou de um perfil que não é o em vigor, por id do perfil: aplicado se a troca for para ele. */
	private static final Map<String, String> PESSOAL_PENDENTE = new HashMap<>();

	/** As escolhas que o servidor mandou, por bloco. */
	private static final Map<String, String[]> ESCOLHAS = new HashMap<>();

	/** O início (epoch) da contagem mandado pelo servidor. */
	static long inicioMs;

	/** Envia o PULOU dos perfis que não são o Amanhecer; {@code null} até alguém o ligar. */
	public interface EnviadorPulo { void pulou(String bloco, long blocoMs); }

	public static volatile EnviadorPulo ENVIADOR_GENERICO;

	public static AmPerfil perfil() { return perfil; }
	/** Verdadeiro quando o show em vigor é o do Amanhecer. */
	public static boolean amanhecer() { return perfil.amanhecer(); }

	/** Pacote de um show; os do Amanhecer seguem para {@link #receber}, os dos outros perfis são lidos aqui. */
	public static void receberDe(AmPerfil perfil, int tipo, String json) {
		if (perfil == null || perfil.amanhecer()) { receber(new AmanhecerS2C(tipo, json)); return; }
		JsonObject o;
		try { o = JsonParser.parseString(json == null ? "{}" : json).getAsJsonObject(); }
		catch (RuntimeException e) { return; }
		try {
			boolean ativo = AmCliente.perfil == perfil || AmCliente.perfil.id.equals(perfil.id);
			switch (tipo) {
				case 0 -> {
					// Type 0 decides the profile. A show etapa of this profile switches to it
					// (clearing everything) before reading. Any other etapa while it is active
					// returns to the Amanhecer.
					if (perfil.emShowEtapa(str(o, "etapa"))) {
						if (!ativo) trocarPerfil(perfil);
						lerEstado(o);
						// o pessoal que chegou antes da troca só vale depois dela
						String pend = PESSOAL_PENDENTE.remove(perfil.id);
						// The pending payload is removed in every case but applied only after a
						// switch. The switch runs zerar and resets pessoal, so this must come
						// after trocarPerfil and lerEstado. When the profile was already active,
						// the pending payload is simply discarded.
						if (pend != null && !ativo) { try { pessoal = JsonParser.parseString(pend).getAsJsonObject(); } catch (RuntimeException ignorado) {} }
					} else if (ativo) voltarAoAmanhecer();
				}
				case 3 -> {
					// Only the latest personal payload per profile id is kept. Prizes (type 2) for
					// an inactive profile are dropped, and type 4 is ignored for these profiles.
					if (!ativo) PESSOAL_PENDENTE.put(perfil.id, json);
					else pessoal = o;
				}
				case 2 -> { if (ativo) premio = o; }
				default -> {}
			}
		} catch (RuntimeException e) {
			LOG.debug("[Show] packet {} of {} unreadable: {}", tipo, perfil.id, e.toString());
		}
	}

	/** Troca o perfil em vigor: zera o estado e ativa o recurso do novo show. */
	private static void trocarPerfil(AmPerfil novo) {
		// zerar runs before the profile changes, so nothing from the old show carries over.
		if (novo == null) novo = AmPerfil.AMANHECER;
		zerar();
		perfil = novo;
		// The Amanhecer uses the default show resource, hence null.
		AmShow.ativar(novo.amanhecer() ? null : novo.recurso);
		LOG.info("[Show] o show em vigor agora \u00e9 {}", novo.id);
	}

	/** Volta ao Amanhecer e reaplica os pacotes dele guardados enquanto outro show estava em vigor. */
	private static void voltarAoAmanhecer() {
		if (perfil.amanhecer()) return;
		// The stored payloads are copied to locals before they are nulled below. They are
		// reapplied as personal, then prize, then state. A parse failure skips the rest.
		String pessoal2 = guardadoPessoal, premio2 = guardadoPremio, estado2 = guardadoEstado;
		trocarPerfil(AmPerfil.AMANHECER);
		guardadoPremio = guardadoPessoal = guardadoEstado = null;
		try {
			if (pessoal2 != null) pessoal = JsonParser.parseString(pessoal2).getAsJsonObject();
			if (premio2 != null) premio = JsonParser.parseString(premio2).getAsJsonObject();
			if (estado2 != null) lerEstado(JsonParser.parseString(estado2).getAsJsonObject());
		} catch (RuntimeException e) { LOG.debug("[Show] o estado guardado do Amanhecer n\u00e3o leu: {}", e.toString()); }
	}

	// === O ESTADO GLOBAL (mandado pelo servidor) ===
	static String etapa = "", bloco = "", guardiao = "", dim = "", hash = "";
	static String lugar = "", spawnDim = "";
	static long blocoMs, t0Ms, corrente3Ms, travaMs, convocacaoMs, voltaAte, voltaDe, semente, blocoFimMs;
	static int correntes, versao;
	/** {@code auroraFrac} negativo: a aurora é calculada de {@code lumes / meta}. */
	static double meta, lumes, raioAurora = 26, reiEscalaMapa = 2.2, raioArena = 26, raioLuta = 24, vidaGuardiao = 1, auroraFrac = -1;
	static double spawnYaw, spawnRaio;
	static double[] spawnPos;
	/** Diferença (ms) entre o relógio do servidor e o local, lida do campo {@code agora} do estado. */
	static long desvioMs;
	static boolean temEstado, avisouHash, nomesNosPlanos;
	static JsonObject pessoal = new JsonObject(), premio = new JsonObject();
	static String[] reinos = new String[0];
	/** Os blocos sobrepostos e o instante em que começaram, em ordem de início. */
	static final LinkedHashMap<String, Long> SOBREPOSTOS = new LinkedHashMap<>();
	/** As âncoras em coordenadas do mundo, por nome. */
	static final Map<String, double[]> ancMundo = new HashMap<>();
	/** As mesmas âncoras no quadro do show. */
	static final Map<String, double[]> ancShow = new HashMap<>();
	static double ox, oy, oz, fx = 0, fz = -1;
	/** O ponto de casa (o fecho) e o seu giro em graus. */
	static double[] fechoPos;
	static double fechoGiro;
	/** Verdadeiro quando o quadro em uso é o de casa. */
	static boolean emCasa;
	/** O quadro do evento, derivado das âncoras {@code o} e {@code portal}. */
	static double evOx, evOy, evOz, evFx = 0, evFz = -1;
	static boolean temQuadroEvento;
	/** Raio horizontal em volta do fecho que conta como casa. */
	static final double RAIO_CASA = 600;
	/** Os golpes telegrafados recebidos do servidor. */
	public record Golpe(String tipo, double x, double y, double z, double raio, long em, long aviso) {}
	static final List<Golpe> GOLPES = new ArrayList<>();

	/** Se ligado, um fecho longe demais do spawn é trocado pelo próprio spawn. */
	static final boolean FECHO_NO_SPAWN = !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.amanhecer.fechoNoSpawn", "true"));

	static {
		// If installing the hook fails, the event clock is not given the show t0.
		try { EvRelogio.T0_EXTRA = AmCliente::t0Relogio; }
		catch (RuntimeException | LinkageError e) {
			LOG.warn("[Amanhecer] the show clock hook is missing: the local clock + the server's offset are used");
		}
	}

	/** O t0 do show para o relógio do evento, ou 0 fora do show. */
	static long t0Relogio() {
		// 0 tells the event clock there is no show t0.
		return LIGADO && emShowEtapa() && t0Ms > 0 ? t0Ms : 0L;
	}

	/** Pacote do Amanhecer; com outro show em vigor, só é guardado para a volta. */
	public static void receber(AmanhecerS2C c) {
		// While another profile runs, only the latest raw JSON of types 0, 2 and 3 is kept. Golpes
		// are not kept, but every packet is still forwarded to AmanhecerCliente.
		if (!perfil.amanhecer()) {
			switch (c.tipo()) {
				case 0 -> guardadoEstado = c.json();
				case 2 -> guardadoPremio = c.json();
				case 3 -> guardadoPessoal = c.json();
				default -> {}
			}
			AmanhecerCliente.receber(c);
			return;
		}
		JsonObject o;
		// A null payload reads as an empty object. A malformed or non-object payload returns here
		// without forwarding to AmanhecerCliente.
		try { o = JsonParser.parseString(c.json() == null ? "{}" : c.json()).getAsJsonObject(); }
		catch (RuntimeException e) { return; }
		try {
			switch (c.tipo()) {
				case 0 -> lerEstado(o);
				case 2 -> premio = o;
				case 3 -> pessoal = o;
				case 4 -> lerGolpes(o);
				default -> {}
			}
		} catch (RuntimeException e) {
			LOG.debug("[Amanhecer] packet {} unreadable: {}", c.tipo(), e.toString());
		}
		// Forwarded even when reading threw, so AmanhecerCliente sees every readable packet.
		AmanhecerCliente.receber(c);
	}

	/** Lê o estado global mandado pelo servidor. */
	static void lerEstado(JsonObject o) {
		AmV4Cliente.estado(o);
		long t0Antes = t0Ms;
		versao = (int) lng(o, "v");
		etapa = str(o, "etapa");
		bloco = str(o, "bloco");
		guardiao = str(o, "guardiao");
		dim = str(o, "dim");
		lugar = str(o, "lugar");
		// blocoMs falls back to etapaMs when the field is missing, or when it is zero while a
		// block is named.
		blocoMs = o.has("blocoMs") ? lng(o, "blocoMs") : lng(o, "etapaMs");
		if (blocoMs == 0 && !bloco.isEmpty()) blocoMs = lng(o, "etapaMs");
		blocoFimMs = lng(o, "blocoFimMs");
		t0Ms = lng(o, "t0");
		travaMs = lng(o, "trava");
		convocacaoMs = lng(o, "convocacao");
		semente = lng(o, "semente");
		List<String> rs = new ArrayList<>();
		if (o.has("reinos") && o.get("reinos").isJsonArray()) {
			for (JsonElement je : o.getAsJsonArray("reinos")) if (je.isJsonPrimitive()) rs.add(je.getAsString());
		}
		reinos = rs.toArray(new String[0]);
		// The locally computed escolha depends on state that just changed, so its cache is
		// dropped.
		escolhaCache = null;
		ESCOLHAS.clear();
		if (o.has("escolhas") && o.get("escolhas").isJsonObject()) {
			for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("escolhas").entrySet()) {
				if (!e.getValue().isJsonArray()) continue;
				List<String> lista = new ArrayList<>();
				// Non-primitive entries become null, keeping positions aligned with the server's
				// array.
				for (JsonElement je : e.getValue().getAsJsonArray()) lista.add(je.isJsonPrimitive() ? je.getAsString() : null);
				ESCOLHAS.put(e.getKey(), lista.toArray(new String[0]));
			}
		}
		inicioMs = lng(o, "inicio");
		// os sobrepostos ficam em ordem de início
		List<Map.Entry<String, Long>> sob = new ArrayList<>();
		if (o.has("sobrepostos") && o.get("sobrepostos").isJsonObject()) {
			for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("sobrepostos").entrySet())
				if (e.getValue().isJsonPrimitive()) sob.add(Map.entry(e.getKey(), e.getValue().getAsLong()));
		}
		sob.sort(Map.Entry.comparingByValue());
		SOBREPOSTOS.clear();
		for (Map.Entry<String, Long> e : sob) SOBREPOSTOS.put(e.getKey(), e.getValue());
		AmSombras.aoLerEstado(SOBREPOSTOS);
		// A corrente3 entry in sobrepostos wins over the top-level field. A top-level value is
		// appended last, after AmSombras has seen the map, so it is not sorted by start.
		corrente3Ms = SOBREPOSTOS.getOrDefault("corrente3", lng(o, "corrente3"));
		if (corrente3Ms > 0 && !SOBREPOSTOS.containsKey("corrente3")) SOBREPOSTOS.put("corrente3", corrente3Ms);
		correntes = (int) lng(o, "correntes");
		lumes = num(o, "lumes", 0);
		meta = num(o, "meta", 0);
		// A missing or non-numeric aurora stays at -1, which makes aurora() derive the fraction
		// from lumes / meta.
		auroraFrac = o.has("aurora") ? num(o, "aurora", -1) : -1;
		raioAurora = num(o, "raioAurora", 26);
		// raioArena defaults to the raioAurora value just read, not to a constant.
		raioArena = num(o, "raioArena", raioAurora);
		raioLuta = num(o, "raioLuta", 24);
		vidaGuardiao = num(o, "vidaGuardiao", 1);
		reiEscalaMapa = num(o, "reiEscala", 2.2);
		// The offset is updated only when the state carries agora, and it includes the packet's
		// travel time.
		if (o.has("agora")) desvioMs = lng(o, "agora") - System.currentTimeMillis();
		hash = str(o, "hash");
		nomesNosPlanos = o.has("nomes") && o.get("nomes").isJsonPrimitive() && o.get("nomes").getAsBoolean();
		voltaAte = voltaDe = 0;
		if (o.has("volta") && o.get("volta").isJsonObject()) {
			voltaDe = lng(o.getAsJsonObject("volta"), "de");
			voltaAte = lng(o.getAsJsonObject("volta"), "ate");
		}
		// Without a spawn object, the spawn and fecho of the previous state stay in force.
		if (o.has("spawn") && o.get("spawn").isJsonObject()) {
			JsonObject sp = o.getAsJsonObject("spawn");
			spawnDim = str(sp, "dim");
			spawnYaw = num(sp, "yaw", 0);
			spawnRaio = num(sp, "raio", 0);
			JsonArray pa = sp.has("pos") && sp.get("pos").isJsonArray() ? sp.getAsJsonArray("pos") : null;
			spawnPos = pa != null && pa.size() >= 3 ? new double[] { pa.get(0).getAsDouble(), pa.get(1).getAsDouble(), pa.get(2).getAsDouble() } : null;
			JsonArray fa = sp.has("fecho") && sp.get("fecho").isJsonArray() ? sp.getAsJsonArray("fecho") : null;
			fechoPos = fa != null && fa.size() >= 3 ? new double[] { fa.get(0).getAsDouble(), fa.get(1).getAsDouble(), fa.get(2).getAsDouble() } : null;
			fechoGiro = num(sp, "fechoGiro", 0);
			double[] valido = fechoValido(fechoPos, spawnPos);
			// The identity comparison is deliberate: fechoValido returns the same array when the
			// fecho is kept and a spawn copy when it is replaced. The giro is reset only in the
			// second case.
			if (valido != fechoPos) { fechoPos = valido; fechoGiro = 0; }
		}
		// Anchors and the frame are rebuilt only when ancoras is present. Otherwise the old
		// anchors remain.
		if (o.has("ancoras") && o.get("ancoras").isJsonObject()) {
			ancMundo.clear();
			for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("ancoras").entrySet()) {
				if (e.getValue().isJsonArray() && e.getValue().getAsJsonArray().size() >= 3) {
					JsonArray a = e.getValue().getAsJsonArray();
					ancMundo.put(e.getKey(), new double[] { a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble() });
				}
			}
			quadro();
		}
		temEstado = true;
		// NaN makes the next efetivo recompute, because every comparison with NaN is false.
		efAgora = Double.NaN;
		AmShow show = AmShow.get();
		// The version warning is logged once until zerar clears avisouHash.
		if (show != null && !hash.isEmpty() && !hash.equals(show.hash) && !avisouHash) {
			avisouHash = true;
			LOG.warn("[Amanhecer] the server runs show {} and this client has {}: update the mod", hash, show.hash);
		}
		// um t0 novo reinicia a sincronização do relógio
		if (t0Ms != t0Antes && t0Ms > 0) {
			try { EvRelogio.reiniciarPings(); } catch (RuntimeException | LinkageError ignorado) {}
		}
	}

	/** Lê os golpes; descarta os já passados e guarda no máximo 24. */
	static void lerGolpes(JsonObject o) {
		if (!o.has("golpes")) return;
		long agora = agoraMs();
		// Golpes whose impact time is more than 2.5 s in the past are dropped before new ones are
		// added.
		GOLPES.removeIf(g -> g.em() + 2500 < agora);
		for (JsonElement je : o.getAsJsonArray("golpes")) {
			// A malformed golpe throws to the caller's catch. Golpes added before it stay, and the
			// cap below is then skipped.
			JsonObject g = je.getAsJsonObject();
			JsonArray p = g.getAsJsonArray("pos");
			GOLPES.add(new Golpe(str(g, "tipo"), p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble(),
				num(g, "raio", 6), lng(g, "em"), lng(g, "aviso")));
		}
		while (GOLPES.size() > 24) GOLPES.remove(0);
	}

	/** Monta o quadro do evento a partir das âncoras {@code o} (origem) e {@code portal} (frente). */
	static void quadro() {
		double[] o = ancMundo.get("o"), pt = ancMundo.get("portal");
		// Without an origin anchor the event frame is left as it was, and temQuadroEvento is not
		// set.
		if (o == null) { aplicarQuadro(); return; }
		evOx = o[0]; evOy = o[1]; evOz = o[2];
		if (pt != null) {
			// Forward is the horizontal direction to the portal. For o = (0, 64, 0) and portal =
			// (3, 70, 4), m = 5 and f = (0.6, 0.8). A portal directly above the origin keeps the
			// previous forward.
			double ax = pt[0] - evOx, az = pt[2] - evOz, m = Math.hypot(ax, az);
			if (m > 1e-6) { evFx = ax / m; evFz = az / m; }
		}
		temQuadroEvento = true;
		aplicarQuadro();
	}

	/** Aplica o quadro de casa (o fecho) ou o do evento e recalcula as âncoras no quadro do show. */
	static void aplicarQuadro() {
		// Giro 0 gives forward (0, -1) and giro 90 gives (1, 0). When neither frame is available
		// the old origin stays, but the anchors are still reprojected.
		if (emCasa && fechoPos != null) {
			ox = fechoPos[0]; oy = fechoPos[1]; oz = fechoPos[2];
			double g = Math.toRadians(fechoGiro);
			fx = Math.sin(g); fz = -Math.cos(g);
		} else if (temQuadroEvento) {
			ox = evOx; oy = evOy; oz = evOz; fx = evFx; fz = evFz;
		}
		ancShow.clear();
		for (var e : ancMundo.entrySet()) ancShow.put(e.getKey(), show(e.getValue()[0], e.getValue()[1], e.getValue()[2]));
	}

	public static boolean emCasa() { return emCasa; }

	/** Uma cópia do ponto do fecho, ou {@code null}. */
	public static double[] fechoPos() { return fechoPos == null ? null : fechoPos.clone(); }

	/** Troca de quadro quando o jogador entra ou sai de casa. */
	public static void conferirCasa() {
		boolean c = casaAgora();
		if (c == emCasa) return;
		emCasa = c;
		aplicarQuadro();
		LOG.info("[Amanhecer] o quadro do show agora \u00e9 o {} ({})", c ? "de CASA (o fecho)" : "do mapa do evento",
			c ? String.format(Locale.ROOT, "%.1f %.1f %.1f giro %.0f", fechoPos[0], fechoPos[1], fechoPos[2], fechoGiro) : "");
	}

	/** O jogador está em casa: bloco que usa o fecho, na dimensão do spawn e dentro de {@link #RAIO_CASA} do fecho. */
	static boolean casaAgora() {
		if (!LIGADO || fechoPos == null || !temEstado) return false;
		String b = bloco();
		// In the Amanhecer only viagem and geada use the fecho. Other profiles count any running
		// block.
		if (amanhecer()) { if (!"viagem".equals(b) && !"geada".equals(b)) return false; }
		else if (b.isEmpty()) return false;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null) return false;
		// The dimension is checked only when the server sent one.
		if (spawnDim != null && !spawnDim.isEmpty() && !mc.f_91073_.m_46472_().m_135782_().toString().equals(spawnDim)) return false;
		double dx = mc.f_91074_.m_20185_() - fechoPos[0], dz = mc.f_91074_.m_20189_() - fechoPos[2];
		// This is a horizontal distance only, compared squared: within 600 blocks means below
		// 360000.
		return dx * dx + dz * dz < RAIO_CASA * RAIO_CASA;
	}

	/** Com {@link #FECHO_NO_SPAWN}, um fecho a mais de {@link #RAIO_CASA} do spawn vira uma cópia do spawn (avisado uma vez). */
	static double[] fechoValido(double[] fecho, double[] spw) {
		if (!FECHO_NO_SPAWN || fecho == null || spw == null) return fecho;
		double dx = fecho[0] - spw[0], dz = fecho[2] - spw[2];
		if (dx * dx + dz * dz < RAIO_CASA * RAIO_CASA) return fecho;
		String chave = Arrays.toString(fecho) + Arrays.toString(spw);
		// Warns once per distinct fecho/spawn pair. The key is never cleared by zerar.
		if (!chave.equals(avisouFecho)) {
			avisouFecho = chave;
			LOG.warn("[Amanhecer] o ponto do fecho ({}, {}, {}) est\u00e1 a mais de {} blocos do spawn deste servidor ({}, {}, {}): o fecho passa a ser o spawn (ajuste com /amanheceradm fecho aqui)",
				fecho[0], fecho[1], fecho[2], (int) RAIO_CASA, spw[0], spw[1], spw[2]);
		}
		// A clone, not the spawn array itself, so the caller's identity check sees a replacement
		// and the two fields never share one array.
		return spw.clone();
	}
	/** O último par fecho/spawn já avisado. */
	private static String avisouFecho;

	/** Na geada, fora de casa, com a curva {@code spawn.sol.forca} ativa. */
	public static boolean fechoForaDeCasa() {
		try {
			// Any failure while evaluating counts as not away from home.
			if (emCasa || !"geada".equals(bloco())) return false;
			return temCurva("spawn.sol.forca");
		} catch (RuntimeException e) { return false; }
	}

	@SubscribeEvent
	public static void saiu(ClientPlayerNetworkEvent.LoggingOut ev) {
		// Resets the profile directly, without a log, and drops all stored and pending packets.
		zerar();
		perfil = AmPerfil.AMANHECER;
		AmShow.ativar(null);
		guardadoPremio = guardadoPessoal = guardadoEstado = null;
		PESSOAL_PENDENTE.clear();
	}

	/** Zera todo o estado do show e limpa câmera, música, som e tela. */
	private static void zerar() {
		// The stored Amanhecer payloads and PESSOAL_PENDENTE survive this, because profile
		// switches rely on them.
		ESCOLHAS.clear();
		inicioMs = 0;
		etapa = bloco = guardiao = dim = hash = lugar = spawnDim = "";
		voltaAte = voltaDe = semente = blocoFimMs = convocacaoMs = travaMs = corrente3Ms = t0Ms = blocoMs = 0;
		correntes = 0; versao = 0; meta = lumes = 0; auroraFrac = -1; desvioMs = 0; temEstado = false; avisouHash = false;
		pessoal = new JsonObject(); premio = new JsonObject();
		ancMundo.clear(); ancShow.clear(); GOLPES.clear(); reinos = new String[0]; SOBREPOSTOS.clear();
		spawnPos = null; escolhaCache = null; PULOS.clear();
		fechoPos = null; fechoGiro = 0; emCasa = false; temQuadroEvento = false; ox = oy = oz = 0; fx = 0; fz = -1; evFx = 0; evFz = -1;
		estado = null; SOBRE.clear(); FONTES.clear();
		efBloco = ""; efMs = 0; efAgora = Double.NaN;
		AmCamera.limpar();
		AmMusica.parar(0.5f);
		AmSom.limpar();
		AmTela.limpar();
	}

	// === O RELÓGIO DO CLIENTE ===
	/** O instante do servidor em ms: o relógio sincronizado se houver, senão o local mais o desvio. */
	public static double agoraMsD() {
		// Any failure or absence of the synced clock falls back to local time plus the state
		// offset.
		try { if (EvRelogio.sincronizado()) return EvRelogio.servidorMs(); }
		catch (RuntimeException | LinkageError ignorado) {}
		return System.currentTimeMillis() + desvioMs;
	}

	public static long agoraMs() { return (long) agoraMsD(); }

	/** O bloco seguinte, decidido pelo perfil. */
	static String proximo(AmShow show, String bloco) {
		return perfil.proximo(show, bloco);
	}

	// === O RELÓGIO EFETIVO ===

	/**
	 * O bloco/instante de fato em curso. Entre pacotes, avança localmente pelos blocos de duração fixa
	 * (no máximo 4 saltos por chamada) até o agora; um bloco elástico para o avanço.
	 */
	static String efBloco = ""; static long efMs;
	/** O contador de quadros de render e o cache do bloco efetivo por quadro. */
	private static long quadro, quadroEstado; static long efQuadro = -1; static double efAgora = Double.NaN;

	static void efetivo() {
		double agoraD = agoraMsD();
		// no mesmo quadro, reaproveita o cálculo por até 20 ms
		if (efQuadro == quadro && agoraD >= efAgora && agoraD - efAgora < 20) return;
		efQuadro = quadro; efAgora = agoraD;
		String bloco = AmCliente.bloco; long ms = blocoMs;
		AmShow show = AmShow.get();
		if (show != null && temEstado) {
			// sem bloco ainda: a abertura começa 60 s antes do t0 na convocação, e nos outros perfis o primeiro bloco no início da contagem
			if (perfil.amanhecer()) {
				// Before the server names a block, the abertura is shown from 60 s before t0
				// during CONVOCACAO. With t0 = 100000 it starts at 40000.
				if (bloco.isEmpty() && "CONVOCACAO".equals(etapa) && t0Ms > 0 && agoraD >= t0Ms - 60_000 && show.bloco("abertura") != null) {
					bloco = "abertura"; ms = t0Ms - 60_000;
				}
			} else if (bloco.isEmpty() && perfil.etapaContagem != null && perfil.etapaContagem.equals(etapa) && inicioMs > 0 && agoraD >= inicioMs) {
				String primeiro = perfil.primeiro(show);
				if (primeiro != null) { bloco = primeiro; ms = inicioMs; }
			}
			// só o primeiro salto usa o blocoFimMs do servidor
			for (int i = 0; i < 4 && !bloco.isEmpty(); i++) {
				AmShow.Bloco bBloc = show.bloco(bloco);
				if (bBloc == null || bBloc.elastico() || bBloc.dur <= 0) break;
				// Only the first jump, and only while still on the server's own block, trusts
				// blocoFimMs, and only if it lies after the start. Later jumps use the show
				// duration: a 30 s block starting at 1000 ends at 31000.
				long fim = (i == 0 && bloco.equals(AmCliente.bloco) && blocoFimMs > ms) ? blocoFimMs : ms + Math.round(bBloc.dur * 1000.0);
				if (agoraD < fim) break;
				String prox = proximo(show, bloco);
				if (prox == null) break;
				bloco = prox; ms = fim;
			}
		}
		// For v4 profiles AmConvoca overrides whatever the loop found, whenever it returns a
		// value.
		if (perfil.v4) { Object[] pf = AmConvoca.pessoal(agoraD); if (pf != null) { bloco = (String) pf[0]; ms = (Long) pf[1]; } }
		efBloco = bloco; efMs = ms;
	}

	/** O tempo (s) dentro do bloco efetivo. */
	public static double tBloco() {
		efetivo();
		// v4 profiles may supply the time themselves. NaN falls back to elapsed time since the
		// block start.
		double pf = perfil.v4 ? AmConvoca.t(efBloco, efMs) : Double.NaN;
		if (!Double.isNaN(pf)) return pf;
		return (agoraMsD() - efMs) / 1000.0;
	}
	/** O início (ms) do bloco efetivo. */
	public static long blocoMs() { efetivo(); return efMs; }

	/** O bloco cru que o servidor mandou, sem o avanço local. */
	public static String blocoServidor() { return bloco; }

	public static String etapa() { return etapa; }

	/** O bloco efetivo em curso. */
	public static String bloco() { efetivo(); return efBloco; }
	public static int correntes() { return correntes; }
	/** A fração da aurora (0..1): a do servidor se houver, senão {@code lumes / meta}. */
	public static double aurora() {
		// The server fraction is clamped only from above. For example, 30 lumes of a 40 meta gives
		// 0.75, and a meta of zero or less gives 0.
		if (auroraFrac >= 0) return Math.min(1, auroraFrac);
		return meta <= 0 ? 0 : Math.min(1, lumes / meta);
	}
	public static double lumes() { return lumes; }
	public static long meusLumes() { return pessoal.has("lumes") ? pessoal.get("lumes").getAsLong() : 0L; }
	public static boolean sopro() { return pessoal.has("sopro") && pessoal.get("sopro").getAsBoolean(); }
	public static double raioAurora() { return raioAurora; }
	public static List<Golpe> golpes() { return GOLPES; }
	public static JsonObject premio() { return premio; }
	public static JsonObject pessoal() { return pessoal; }
	public static long semente() { return semente; }
	public static String lugar() { return lugar; }
	public static String guardiao() { return guardiao; }
	public static double vidaGuardiao() { return vidaGuardiao; }
	public static double raioLuta() { return raioLuta; }
	public static long voltaDe() { return voltaDe; }
	public static long voltaAte() { return voltaAte; }

	public record Spawn(String dim, Vec3 pos, double yaw, double raio) {}

	/** O spawn mandado pelo servidor, ou {@code null}. */
	public static Spawn spawn() {
		return spawnPos == null ? null : new Spawn(spawnDim, new Vec3(spawnPos[0], spawnPos[1], spawnPos[2]), spawnYaw, spawnRaio);
	}

	/** O jogador participa: no Amanhecer, se voltou ou tem ordem não negativa. */
	public static boolean participante() {
		if (!perfil.amanhecer()) return participaGenerico();
		try {
			// A player who returned participates whatever the ordem. A malformed field counts as
			// not participating.
			if (pessoal.has("voltou") && pessoal.get("voltou").getAsBoolean()) return true;
			return pessoal.has("ordem") && pessoal.get("ordem").getAsLong() >= 0;
		}
		catch (RuntimeException e) { return false; }
	}

	static boolean emShowEtapa() { return perfil.emShowEtapa(etapa); }

	/** A participação nos perfis que não são o Amanhecer. */
	static boolean participaGenerico() {
		try { return pessoal.has("participa") && pessoal.get("participa").getAsBoolean(); }
		catch (RuntimeException e) { return false; }
	}

	/** O jogador está na dimensão do show: a mandada pelo servidor, ou a da colheita se não houver. */
	public static boolean naDimensao() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return false;
		if (!dim.isEmpty()) return mc.f_91073_.m_46472_().m_135782_().toString().equals(dim);
		try { return ColheitaCliente.naDimensao(); } catch (RuntimeException | LinkageError e) { return false; }
	}

	static boolean blocoForaDoMapa(String bloco) { return perfil.blocoForaDoMapa(bloco); }

	/** O show está ativo para este jogador: há estado, o bloco existe no show e o jogador está nele. */
	public static boolean ativo() {
		if (!LIGADO || !temEstado) return false;
		String b = bloco();
		if (b.isEmpty()) return false;
		AmShow show = AmShow.get();
		if (show == null || show.bloco(b) == null) return false;
		if (!perfil.amanhecer()) return participaGenerico() || naDimensao();
		// In the Amanhecer a playing convocation counts first, then the dimension, then an off-map
		// block for participants.
		if (AmConvoca.tocando(b)) return true;
		if (naDimensao()) return true;
		return blocoForaDoMapa(b) && participante();
	}

	/** A etapa é de show e o jogador está nele. */
	public static boolean emShow() {
		if (!perfil.amanhecer()) return LIGADO && temEstado && emShowEtapa() && !bloco().isEmpty()
			&& (participaGenerico() || naDimensao());
		// In the Amanhecer this needs no received state, only the etapa and the dimension.
		return LIGADO && emShowEtapa() && naDimensao();
	}

	/** O modo do bloco em curso, ou vazio se o show não está ativo. */
	public static String modo() {
		if (!ativo()) return "";
		AmShow show = AmShow.get();
		return AmSombras.modo(show.bloco(bloco()).modo(tBloco()));
	}

	public static double reiEscalaMapa() {
		return reiEscalaMapa;
	}

	/** A escolha calculada localmente e a semente com que foi calculada. */
	private static String[] escolhaCache;
	private static long escolhaSemente;

	/** A escolha do show: a do servidor nos outros perfis; no Amanhecer os reinos mandados ou a calculada pela semente. */
	public static String[] escolha() {
		if (!perfil.amanhecer()) return escolhaServidor(bloco());
		if (reinos.length > 0) return reinos;
		// A zero seed means no escolha yet. An empty computed result is cached and reported as
		// null.
		if (semente == 0) return null;
		if (escolhaCache == null || escolhaSemente != semente) {
			AmShow show = AmShow.get();
			String comp = AmMotor.composto(show);
			// The cache is keyed by seed and also cleared by lerEstado.
			escolhaCache = comp == null ? new String[0] : AmMotor.escolha(show, comp, semente);
			escolhaSemente = semente;
		}
		return escolhaCache.length == 0 ? null : escolhaCache;
	}

	/** A escolha para um bloco. */
	public static String[] escolha(String bloco) {
		if (!perfil.amanhecer()) return escolhaServidor(bloco);
		// In the Amanhecer one escolha serves every block, so the argument is ignored.
		return escolha();
	}

	private static String[] escolhaServidor(String bloco) {
		String[] lista = bloco == null ? null : ESCOLHAS.get(bloco);
		return lista == null || lista.length == 0 ? null : lista;
	}

	// === O MOTOR (uma vez por quadro) ===
	/** Uma fonte do estado deste quadro. */
	public record Fonte(AmShow.Bloco bloco, double t, String sub, String sobreposto, long epoca, boolean curvasValem) {}

	/** Um evento ativo, com a idade e a fração decorrida. */
	public record EvAtivo(AmShow.Evento e, double idade, double u, Fonte fonte) {}

	/** Uma curva crua e o bloco e o tempo de onde veio. */
	public record CurvaFonte(AmShow.Curva k, double t, AmShow.Bloco bloco) {}

	@SubscribeEvent
	public static void quadroEv(TickEvent.RenderTickEvent ev) { if (ev.phase == TickEvent.Phase.START) quadro++; }

	// === COMPOSIÇÃO ===
	/** Os estados dos blocos sobrepostos ainda dentro da duração. */
	private static final List<AmMotor.Estado> SOBRE = new ArrayList<>();
	/** Todas as fontes deste quadro: o bloco principal, a parte e os sobrepostos. */
	private static final List<Fonte> FONTES = new ArrayList<>();
	private static AmMotor.Estado estado;

	/**
	 * Calcula o estado do motor uma vez por quadro: o do bloco principal, a sua parte e os sobrepostos
	 * que começaram depois do bloco efetivo (até 1,5 s além da duração; elásticos contam 30 s).
	 */
	static void calcular() {
		// The motor runs at most once per render frame. quadroEstado keeps repeated calls in the
		// same frame cheap.
		if (quadroEstado == quadro) return;
		quadroEstado = quadro;
		estado = null;
		SOBRE.clear();
		FONTES.clear();
		if (!ativo()) return;
		AmShow show = AmShow.get();
		String b = bloco();
		double tb = tBloco();
		try {
			AmShow.Bloco bMain = show.bloco(b);
			estado = AmMotor.estado(show, b, tb, ancShow, escolha(b));
			FONTES.add(new Fonte(bMain, tb, null, null, 0, true));
			if (estado != null && estado.parte != null && estado.parte.id() != null) {
				AmShow.Bloco bp = show.bloco(estado.parte.id());
				if (bp != null) FONTES.add(new Fonte(bp, estado.parte.t(), estado.parte.id(), null, 0, true));
			}
			double agoraD = agoraMsD();
			for (var sb : SOBREPOSTOS.entrySet()) {
				// Overlays with no start, or that began more than 500 ms before the effective
				// block, belong to an earlier block and are skipped.
				if (sb.getValue() <= 0 || sb.getValue() + 500 < efMs) continue;
				AmShow.Bloco bSub = show.bloco(sb.getKey());
				if (bSub == null || bSub.id.equals(b)) continue;
				double td = (agoraD - sb.getValue()) / 1000.0;
				double dur = bSub.elastico() ? 30 : bSub.dur;
				// Elastic overlays count as 30 s. Each overlay stays a source for 1.5 s past its
				// duration.
				if (td < 0 || td > dur + 1.5) continue;
				AmMotor.Estado es = AmMotor.estado(show, bSub.id, td, ancShow, null);
				if (es == null) continue;
				// depois da duração, só os eventos continuam; as curvas não valem mais
				boolean dentro = td <= dur;
				if (dentro) SOBRE.add(es);
				FONTES.add(new Fonte(bSub, td, null, bSub.id, sb.getValue(), dentro));
				AmSombras.fonte(bSub, es, td);
			}
		} catch (RuntimeException e) {
			// Logged only on every 600th frame. Sources added before the failure remain for this
			// frame.
			if (quadro % 600 == 0) LOG.warn("[Amanhecer] engine failed at {} t={}: {}", b, tb, e.toString());
		}
	}

	public static AmMotor.Estado estado() { calcular(); return estado; }
	/** O último sobreposto ativo, ou {@code null}. */
	public static AmMotor.Estado sobreposto() { calcular(); return SOBRE.isEmpty() ? null : SOBRE.get(SOBRE.size() - 1); }
	public static List<AmMotor.Estado> sobrepostos() { calcular(); return Collections.unmodifiableList(SOBRE); }
	public static List<Fonte> fontes() { calcular(); return Collections.unmodifiableList(FONTES); }
	/** A parte do estado principal, ou {@code null}. */
	public static AmMotor.ParteS parte() { calcular(); return estado == null ? null : estado.parte; }

	/** O valor de uma curva: o sobreposto mais recente que a tem vence o estado principal. */
	public static double curva(String nome, double padrão) {
		calcular();
		// SOBRE is in start order, so walking backwards lets the most recent overlay win.
		for (int i = SOBRE.size() - 1; i >= 0; i--) {
			Double vv = SOBRE.get(i).curvas.get(nome);
			if (vv != null) return vv;
		}
		return estado == null ? padrão : estado.curva(nome, padrão);
	}

	public static boolean temCurva(String nome) {
		calcular();
		for (AmMotor.Estado e : SOBRE) if (e.curvas.containsKey(nome)) return true;
		return estado != null && estado.curvas.containsKey(nome);
	}

	/** Um estado de texto: o sobreposto mais recente que o tem vence o estado principal. */
	public static String estadoTexto(String nome) {
		calcular();
		for (int i = SOBRE.size() - 1; i >= 0; i--) if (SOBRE.get(i).estados.containsKey(nome)) return SOBRE.get(i).estado(nome);
		return estado == null ? null : estado.estado(nome);
	}

	/** O palco em uso, ou {@code null} se vazio ou {@code mundo}. */
	public static String palco() {
		String pal = estadoTexto("palco");
		return pal == null || pal.isEmpty() || "mundo".equals(pal) ? null : pal;
	}

	/** Um vetor: o sobreposto mais recente que o tem vence o estado principal. */
	public static double[] vetor(String nome) {
		calcular();
		for (int i = SOBRE.size() - 1; i >= 0; i--) {
			double[] vv = SOBRE.get(i).vetores.get(nome);
			if (vv != null) return vv;
		}
		return estado == null ? null : estado.vetores.get(nome);
	}
	/** O vetor em coordenadas do mundo, ou {@code null}. */
	public static Vec3 vetorMundo(String nome) { double[] v = vetor(nome); return v == null ? null : mundo(v); }

	/** Os eventos do tipo dado ativos em todas as fontes, com uma folga extra após o fim. */
	public static List<EvAtivo> eventos(String tipo, double elastoOlha) {
		calcular();
		List<EvAtivo> out = new ArrayList<>();
		boolean trans = "transicao".equals(tipo);
		for (Fonte f : FONTES) {
			if (f.bloco() == null) continue;
			for (AmShow.Evento e : f.bloco().eventos) {
				boolean tp = trans ? AmTelaCalc.ehTransicao(e.tipo) : tipo.equals(e.tipo);
				if (!tp) continue;
				double d = e.dur, t = f.t();
				// An event is active from e.t up to its duration (at least 1 ms) plus the extra
				// margin. With e.t = 2, d = 4 and t = 5: idade 3, u = 0.75. u can pass 1 during
				// the margin and is 1 for zero-length events.
				if (t < e.t || t >= e.t + Math.max(d, 0.001) + elastoOlha) continue;
				out.add(new EvAtivo(e, t - e.t, d > 0 ? (t - e.t) / d : 1, f));
			}
		}
		return out;
	}

	/** A curva crua da fonte mais recente em que as curvas valem, ou {@code null}. */
	public static CurvaFonte curvaRaw(String nome) {
		calcular();
		// Overlays come after the main block in FONTES, so the newest source whose curves are
		// valid wins.
		for (int i = FONTES.size() - 1; i >= 0; i--) {
			Fonte f = FONTES.get(i);
			if (f.bloco() == null || !f.curvasValem()) continue;
			AmShow.Curva k = f.bloco().curvas.get(nome);
			if (k != null) return new CurvaFonte(k, f.t(), f.bloco());
		}
		return null;
	}

	// === O PULO DA VIAGEM ===
	/** Os pulos já enviados, como {@code bloco@blocoMs}. */
	static final Set<String> PULOS = new HashSet<>();

	public static boolean blocoComViagem(String bloco) { return perfil.blocoComViagem(bloco); }

	public static boolean pulouJa() { return PULOS.contains(bloco() + "@" + blocoMs()); }

	/** Pede ao servidor para pular a viagem do bloco em curso, uma vez por bloco. */
	public static void pular(String origem) {
		String b = bloco(); long ms = blocoMs();
		// Servers with state version below 2 never get a PULOU.
		if (!blocoComViagem(b) || versao < 2 || !ativo()) return;
		if (!perfil.pularPermitido) return;
		// The key is block plus start, so a later run of the same block can skip again. It is
		// recorded before sending, so a failed send is not retried.
		if (!PULOS.add(b + "@" + ms)) return;
		if (!perfil.amanhecer()) {
			// Read once because the field is volatile and can be replaced between check and call.
			EnviadorPulo envio = ENVIADOR_GENERICO;
			try {
				if (envio != null) { envio.pulou(b, ms); LOG.info("[Show] skipped the travel of {} ({})", b, origem); }
			} catch (RuntimeException | LinkageError e) { LOG.warn("[Show] PULOU not sent: {}", e.toString()); }
			return;
		}
		try {
			NetworkHandler.sendToServer(new AmanhecerC2S(0, b, ms));
			LOG.info("[Amanhecer] skipped the travel of {} ({})", b, origem);
		} catch (RuntimeException | LinkageError e) { LOG.warn("[Amanhecer] PULOU not sent: {}", e.toString()); }
	}

	/** A janela (s, início e fim) da viagem no bloco, ou {@code null}. */
	public static double[] janelaViagem(String bloco) {
		AmShow show = AmShow.get();
		AmShow.Bloco b = show == null ? null : show.bloco(bloco);
		if (!perfil.amanhecer()) {
			double agora = bloco != null && bloco.equals(bloco()) ? tBloco() : 0;
			return AmPerfil.janelaGenerica(b, agora);
		}
		// Priority: the block's own tele window, then the server's volta times (only for the
		// running viagem), then fixed defaults.
		if (b != null && !Double.isNaN(b.teleDe) && !Double.isNaN(b.teleAte)) return new double[] { b.teleDe, b.teleAte };
		if ("viagem".equals(bloco) && voltaDe > 0 && voltaAte > voltaDe && bloco.equals(bloco()))
			return new double[] { (voltaDe - blocoMs()) / 1000.0, (voltaAte - blocoMs()) / 1000.0 };
		double ini;
		switch (bloco) {
			case "abertura": return new double[] { 148, 158 };
			case "batida1":  return new double[] { 22, 31 };
			case "furia":    return new double[] { 26, 38 };
			case "viagem":
				ini = 71.5;
				if (b != null && b.composto()) { // bloco composto: começa 1,5 s depois da terceira parte com slot
					int v = 0;
					List<AmMotor.ParteS> ps = AmMotor.partes(show, b, escolha());
					// For a composed viagem the window opens 1.5 s after the third part that has a
					// slot. A third slotted part starting at 60 s gives 61.5 to 84.
					for (int i = 0; i < ps.size() && i < b.partes.length; i++) if (b.partes[i].slot() != null && ++v == 3) { ini = ps.get(i).t0() + 1.5; break; }
				}
				// The window always lasts 22.5 s. Without parts the default is 71.5 to 94.
				return new double[] { ini, ini + 22.5 };
			default:         return null;
		}
	}
	// === OS QUADROS (mundo e show) ===

	/** SHOW → MUNDO. */
	public static Vec3 mundo(double sx, double sy, double sz) {
		// Show-to-world rotation assumes (fx, fz) has unit length. Show +z runs along the forward
		// vector and show +x along (-fz, fx). With f = (0.6, 0.8), show (1, 0, 0) lands at world
		// offset (-0.8, 0, 0.6).
		return new Vec3(ox - fz * sx + fx * sz, oy + sy, oz + fx * sx + fz * sz);
	}
	/** SHOW → MUNDO, de um vetor de 3. */
	public static Vec3 mundo(double[] p) { return mundo(p[0], p[1], p[2]); }

	/** MUNDO → SHOW. */
	public static double[] show(double wx, double wy, double wz) {
		double px = wx - ox, pz = wz - oz;
		// This is the exact inverse of mundo while (fx, fz) has unit length. For example, with f =
		// (0, -1), world offset (2, 0, -3) maps to show (2, 0, 3).
		return new double[] { -px * fz + pz * fx, wy - oy, px * fx + pz * fz };
	}

	public static double fx() { return fx; }
	public static double fz() { return fz; }

	/** Uma âncora no quadro do show: a recebida, senão a padrão do show, senão a origem. */
	public static double[] ancora(String nome) {
		double[] a = ancShow.get(nome);
		if (a != null) return a;
		AmShow show = AmShow.get();
		return show == null ? new double[3] : show.ancorasPadrao.getOrDefault(nome, new double[3]);
	}

	public static Map<String, double[]> ancorasShow() { return ancShow; }

	/** A posição de um evento no mundo, relativa à sua âncora, ou {@code null} se o evento não tem o campo. */
	public static Vec3 posMundo(AmShow.Evento e, String prefixo) {
		double[] off = new double[3];
		String anc = e.pos(prefixo, off);
		// e.pos fills the offset before the field check. A null anchor or o means the frame
		// origin, not the o anchor.
		if (!e.cru.has(prefixo)) return null;
		double[] base = anc == null || "o".equals(anc) ? new double[3] : ancora(anc);
		return mundo(base[0] + off[0], base[1] + off[1], base[2] + off[2]);
	}

	// === DIAGNÓSTICO ===
	/** Uma linha com o estado do show. */
	public static String diagnostico() {
		return String.format(Locale.ROOT,
			"etapa=%s bloco=%s(serv %s) t=%.2f modo=%s parte=%s palco=%s sobrepostos=%d semente=%d reinos=%s ativo=%s",
			etapa, bloco(), bloco, tBloco(), modo(), parte() == null ? "-" : parte().id(), palco(), SOBRE.size(), semente,
			String.join(",", reinos), ativo());
	}

	// === JSON ===
	static String str(JsonObject o, String k) { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : ""; }
	static long lng(JsonObject o, String k) {
		// A missing, non-primitive or unparsable field reads as 0, so absent times mean "none".
		try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsLong() : 0L; }
		catch (RuntimeException e) { return 0L; }
	}
	static double num(JsonObject o, String k, double def) {
		// Same rule as lng, with a caller-given default.
		try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : def; }
		catch (RuntimeException e) { return def; }
	}
}
