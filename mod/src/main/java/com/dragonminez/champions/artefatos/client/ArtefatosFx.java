package com.dragonminez.champions.artefatos.client;

import com.dragonminez.champions.api.numeric.ChampionsNumericApi;
import com.dragonminez.champions.client.ChampionsVisualClientState;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.champions.fight.client.FightSounds;
import com.dragonminez.champions.network.ChampionsVisualSnapshotS2C;
import com.dragonminez.champions.network.ChampionsWorldVisualS2C;
import com.dragonminez.champions.visual.ChampionsVisualData;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Executor das receitas de efeito dos artefatos ({@code dragonminez:artefatos/fx_receitas.json}).
 *
 * <p>Esse arquivo decide o <b>show</b> de um proc: quais partículas, sons, auras e números flutuantes tocam, e em
 * qual fase. A receita é escolhida pelo {@code conjunto} do artefato e cai pra {@code passiva}, e só depois pro
 * {@code "_padrao"}. Sem receita, o proc é invisível; se o arquivo não existe, dá WARN no log.</p>
 *
 * <p>O {@code anim} das peças de {@code "efeito"} referencia os conjuntos de animação da aura de combate.</p>
 */
public final class ArtefatosFx {
	/** Caminho das receitas. */
	public static final ResourceLocation ARQUIVO = ResourceLocation.fromNamespaceAndPath(
			"dragonminez", "artefatos/fx_receitas.json");

	private static final RandomSource RNG = RandomSource.m_216327_();
	/**
	 * This cache is never cleared on reload, so an FxSet built for a name stays in use.
	 */
	private static final Map<String, FightEffects.FxSet> SETS = new HashMap<>();

	private static Map<String, List<Peca>> receitas; // null = (re)carregar na próxima receita
	private static int seq; // separa os ids de número flutuante entre procs sobrepostos

	private ArtefatosFx() {
	}

	/**
	 * Invalida o cache no recarregamento de recursos: a edição do JSON aparece sem reiniciar.
	 */
	@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Recarga {
		private Recarga() {
		}

		@SubscribeEvent
		public static void registrar(RegisterClientReloadListenersEvent event) {
			// The next proc after a resource reload rereads the JSON.
			event.registerReloadListener((ResourceManagerReloadListener) manager -> receitas = null);
		}
	}

	/** Uma peça de show; {@link #fases()} é a máscara de fases (bit {@code 1 << fase} por fase, comum a todo tipo). */
	sealed interface Peca {
		int fases();

		default boolean toca(int fase) {
			// Phases are limited to 0..30 because 1 << 31 would reach the sign bit. A negative or
			// larger phase never plays, which matches the range lerFases accepts.
			return fase >= 0 && fase < 31 && (fases() & (1 << fase)) != 0;
		}
	}

	/** Partículas ao redor do corpo. {@code cor} {@code 0xFFFFFF} usa a cor do {@code Proc}. {@code raio}
	 *  escala com a largura do corpo. */
	record Particulas(int fases, String particula, int n, double raio, double altura, double vel, int cor,
					  boolean noAlvo) implements Peca {
	}

	/** Uma deixa de som: {@code som} = {@code "dragonminez:<nome do FightSounds.Cue>"}. */
	record Deixa(float t, String som, float vol, float tom) {
	}

	/** Deixas de som agendadas no {@link FightSounds} pelo relógio de luta. */
	record Som(int fases, List<Deixa> deixas, boolean noAlvo) implements Peca {
	}

	/**
	 * Animação de aura de combate ({@link FightEffects}) que segue o corpo.
	 */
	record Efeito(int fases, String set, String anim, int ticks, double escala, double altura,
				  boolean noAlvo) implements Peca {
	}

	/**
	 * Tremor/zoom de câmera. {@code tremor} e {@code fov} saem no <b>dono</b>; {@code tremorAlvo}, se maior que
	 * zero, treme a câmera do <b>alvo</b>.
	 */
	record Camera(int fases, float tremor, float fov, int ticks, float tremorAlvo) implements Peca {
	}

	/**
	 * Número flutuante sobre a cabeça do <b>dono</b>/<b>alvo</b> (layer {@code OVERHEAD}).
	 * {@code texto}: {@code nome} (nome traduzido da passiva), {@code pct} (o valor com {@code %}); qualquer outro
	 * texto mostra o valor formatado do proc.
	 */
	record Numero(int fases, String texto, boolean noAlvo, float escala) implements Peca {
	}

	/** Executa as peças de fase do proc. */
	static void tocar(ArtefatosClienteEstado.Proc p) {
		Minecraft mc = Minecraft.m_91087_();
		// Without a world or a local player nothing plays. som() and numero() rely on the player
		// being present.
		if (mc.f_91073_ == null || mc.f_91074_ == null) return;
		Entity dono = mc.f_91073_.m_6815_(p.donoId());
		// A negative alvoId means there is no target. Pieces marked noAlvo then fall back to the
		// owner.
		Entity alvo = p.alvoId() >= 0 ? mc.f_91073_.m_6815_(p.alvoId()) : null;
		for (Peca peca : receita(p.conjunto(), p.passiva())) {
			if (!peca.toca(p.fase())) continue;
			try {
				if (peca instanceof Particulas part) {
					particulas(part, part.noAlvo() && alvo != null ? alvo : dono, p.cor());
				} else if (peca instanceof Som som) {
					som(som, som.noAlvo() && alvo != null ? alvo : dono);
				} else if (peca instanceof Efeito efeito) {
					efeito(efeito, efeito.noAlvo() && alvo != null ? alvo : dono);
				} else if (peca instanceof Camera camera) {
					// Only the owner gets the FOV kick. The target only shakes, and only when
					// tremorAlvo > 0. Other players get nothing.
					if (p.souDono()) FightCamera.kick(camera.tremor(), camera.fov(), camera.ticks());
					else if (p.souAlvo() && camera.tremorAlvo() > 0f) FightCamera.kick(camera.tremorAlvo(), 0f, camera.ticks());
				} else if (peca instanceof Numero numero && (p.souDono() || p.souAlvo())) {
					numero(numero, p, numero.noAlvo() && alvo != null ? alvo : dono);
				}
			} catch (RuntimeException e) {
				// uma peça com falha não derruba as outras peças da mesma receita: registra e segue
				LogUtils.getLogger().debug("[Artefatos] peça {} do proc {}: {}", peca, p.conjunto(), e.toString());
			}
		}
	}

	// ── Renderizadores ───────────────────────────────────────────────────────────────────────────

	private static void particulas(Particulas peca, Entity corpo, int corProc) {
		Minecraft mc = Minecraft.m_91087_();
		if (corpo == null) return;
		ResourceLocation id = ResourceLocation.m_135820_(peca.particula());
		// só partículas do próprio mod são aceitas
		if (id == null || !"dragonminez".equals(id.m_135827_())) return;
		ParticleType<?> tipo = ForgeRegistries.PARTICLE_TYPES.getValue(id);
		if (!(tipo instanceof SimpleParticleType simples)) return;
		int n = peca.n();
		// respeita a opção de partículas do menu de vídeo e o modo de partículas reduzidas da luta
		net.minecraft.client.ParticleStatus status = mc.f_91066_.m_231929_().m_231551_();
		if (status == net.minecraft.client.ParticleStatus.MINIMAL) return;
		// The two halvings stack. For example, n=8 becomes 4 with DECREASED and then 2 with
		// reduced particles. The floor is always 1.
		if (status == net.minecraft.client.ParticleStatus.DECREASED) n = Math.max(1, n / 2);
		if (FightEffects.reducedParticles()) n = Math.max(1, n / 2);
		// Pure white is the sentinel and also lerCor's default, so a recipe cannot force white. It
		// always gets the proc colour.
		int rgb = peca.cor() == 0xFFFFFF ? corProc : peca.cor();
		float rr = ((rgb >> 16) & 0xFF) / 255f, gg = ((rgb >> 8) & 0xFF) / 255f, bb = (rgb & 0xFF) / 255f;
		Vec3 centro = corpo.m_20182_().m_82520_(0, corpo.m_20206_() * peca.altura(), 0);
		// The factor is width / 0.6, with a floor of 0.6. A width of 0.6 gives 1, a width of 1.2
		// doubles the radius, and a width of 0.3 is held at 0.6.
		double raio = peca.raio() * Math.max(0.6, corpo.m_20205_() / 0.6); // escala com o tamanho do corpo
		for (int i = 0; i < n; i++) {
			// The jitter is under 0.6 of a slice, so each particle stays inside its own 1/n slice
			// of the ring.
			double ang = (i + RNG.m_188500_() * 0.6) / n * Math.PI * 2.0; // anel com jitter angular
			// The distance from the centre varies between 0.6 and 1.0 times the radius.
			double r = raio * (0.6 + 0.4 * RNG.m_188500_());
			double dx = Math.cos(ang), dz = Math.sin(ang);
			// The vertical offset lies in [-0.35, 0.65) times half the height, so it is biased
			// upward.
			double dy = (RNG.m_188500_() - 0.35) * corpo.m_20206_() * 0.5;
			Particle part = mc.f_91061_.m_107370_(simples,
					centro.f_82479_ + dx * r, centro.f_82480_ + dy, centro.f_82481_ + dz * r, rr, gg, bb);
			if (part != null) {
				double v = peca.vel();
				// The upward speed is 0.4 to 0.9 times vel. The horizontal speed points outward
				// from the ring.
				part.m_172260_(dx * v, v * (0.4 + 0.5 * RNG.m_188500_()), dz * v);
			}
		}
	}

	private static void som(Som peca, Entity corpo) {
		List<Deixa> deixas = peca.deixas();
		FightSounds.Cue[] cues = new FightSounds.Cue[deixas.size()];
		for (int i = 0; i < cues.length; i++) {
			Deixa d = deixas.get(i);
			cues[i] = new FightSounds.Cue(d.t(), d.som(), d.vol(), d.tom());
		}
		// o som segue o corpo enquanto ele vive; sem corpo, fica na última posição conhecida (ou na do jogador)
		Minecraft mc = Minecraft.m_91087_();
		final Entity alvo = corpo;
		// The fallback position is captured now. tocar already guaranteed that the player exists.
		final Vec3 fixo = corpo != null ? corpo.m_20182_() : mc.f_91074_.m_20182_();
		FightSounds.schedule(FightClock.now(), cues,
				() -> alvo != null && alvo.m_6084_() ? alvo.m_20182_() : fixo);
	}

	private static void efeito(Efeito peca, Entity corpo) {
		if (corpo == null) return;
		// One FxSet is built per set name and reused by every later proc.
		FightEffects.FxSet set = SETS.computeIfAbsent(peca.set(), FightEffects.FxSet::of);
		// segue o corpo a cada tick
		final Entity alvo = corpo;
		// The lifetime is at least 2 ticks, even when the recipe gives 0 or less.
		FightEffects.spawn(FightClock.now(), set, peca.anim(), Math.max(2, peca.ticks()), peca.escala(),
				FightEffects.following(() -> {
					// null com o corpo morto
					if (!alvo.m_6084_()) return null;
					Vec3 pos = alvo.m_20182_().m_82520_(0, alvo.m_20206_() * peca.altura(), 0);
					return new Vec3[]{pos, Vec3.m_82498_(0f, alvo.m_146908_())};
				}));
	}

	private static void numero(Numero peca, ArtefatosClienteEstado.Proc p, Entity corpo) {
		Minecraft mc = Minecraft.m_91087_();
		if (corpo == null || mc.f_91074_ == null) return;
		String texto = switch (peca.texto()) {
			case "nome" -> Component.m_237115_("artefatos.conjunto." + p.conjunto() + ".passiva").getString();
			case "pct" -> p.valor().isEmpty() ? "" : p.valor() + "%";
			default -> formatar(p.valor());
		};
		// An empty value with "pct" ends up here and shows nothing.
		if (texto.isEmpty()) return;
		long now = System.currentTimeMillis();
		// 26 ticks at 50 ms each is 1300 ms, which sets the expiry time below.
		int ticks = 26; // ~1.3s
		// o seq (0-31) dá um id próprio a cada número sobreposto
		ChampionsVisualData visual = new ChampionsVisualData(
				"artefatos:n" + (seq++ & 31),
				ChampionsVisualData.Kind.OVERHEAD,
				"", texto, "", "", "", corpo.m_20148_(),
				0, 0, 0,
				0xFF000000 | p.cor(),
				0f, 1f, peca.escala(),
				ticks, now + ticks * 50L,
				0, false,
				true, false, "", "", "",
				ChampionsVisualData.TextStyle.OUTLINE);
		ChampionsVisualClientState.applyWorld(new ChampionsWorldVisualS2C(
				ChampionsWorldVisualS2C.Action.UPSERT,
				new ChampionsVisualSnapshotS2C.Entry(visual, mc.f_91074_.m_20148_())));
	}

	/**
	 * Formata o valor do proc com as abreviações numéricas do Champions, com prefixo {@code +}.
	 */
	static String formatar(String valor) {
		if (valor == null || valor.isEmpty()) return "";
		// tolerante: sem formatação disponível, mostra o valor literal
		try {
			String formatado = ChampionsNumericApi.format(valor);
			// A null or blank result from the formatter falls back to the raw value, still with
			// the "+" prefix.
			return "+" + (formatado == null || formatado.isBlank() ? valor : formatado);
		} catch (RuntimeException | LinkageError e) {
			return "+" + valor;
		}
	}

	// ── Receitas (data-driven) ───────────────────────────────────────────────────────────────────

	/** Receita do conjunto; senão a da passiva; senão a {@code "_padrao"}. */
	private static List<Peca> receita(String conjunto, String passiva) {
		// The field is read into a local once, so a reset by the reload listener in the middle of
		// the lookup cannot hand a null map to get().
		Map<String, List<Peca>> r = receitas;
		// A failed or missing file is cached as an empty map. It is not retried until the next
		// resource reload or limpar().
		if (r == null) receitas = r = carregar();
		List<Peca> peças = r.get(conjunto);
		if (peças == null) peças = r.get(passiva);
		return peças != null ? peças : r.getOrDefault("_padrao", List.of());
	}

	private static Map<String, List<Peca>> carregar() {
		try {
			Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(ARQUIVO);
			if (res.isPresent()) {
				try (var in = new InputStreamReader(res.get().m_215507_(), StandardCharsets.UTF_8)) {
					return ler(in);
				}
			}
			// sem o arquivo, todo proc fica sem FX: avisa no log
			LogUtils.getLogger().warn("[Artefatos] {} não existe: os procs ficam sem FX", ARQUIVO);
		} catch (Exception e) {
			LogUtils.getLogger().warn("[Artefatos] {} ilegível: {}", ARQUIVO, e.toString());
		}
		return Map.of();
	}

	static Map<String, List<Peca>> ler(Reader leitor) {
		Map<String, List<Peca>> out = new HashMap<>();
		JsonObject raiz = JsonParser.parseReader(leitor).getAsJsonObject();
		JsonObject conjuntos = raiz.getAsJsonObject("receitas");
		// Without "receitas" the map is empty, and every proc is invisible.
		if (conjuntos == null) return out;
		for (Map.Entry<String, JsonElement> entrada : conjuntos.entrySet()) {
			if (!entrada.getValue().isJsonObject()) continue;
			List<Peca> l = new ArrayList<>();
			JsonArray pecas = entrada.getValue().getAsJsonObject().getAsJsonArray("pecas");
			if (pecas != null) {
				for (JsonElement el : pecas) {
					if (!el.isJsonObject()) continue;
					Peca peça = lerPeca(el.getAsJsonObject());
					if (peça != null) l.add(peça);
				}
			}
			// Keys are stored lower-cased, so receita only finds a recipe when conjunto or passiva
			// is lower case.
			out.put(entrada.getKey().toLowerCase(Locale.ROOT), List.copyOf(l));
		}
		return out;
	}

	static Peca lerPeca(JsonObject obj) {
		int fases = lerFases(obj);
		// Anything other than "alvo", including a missing key, places the piece on the owner.
		boolean noAlvo = "alvo".equals(lerTexto(obj, "em", "dono"));
		return switch (lerTexto(obj, "tipo", "").toLowerCase(Locale.ROOT)) {
			case "particulas" -> new Particulas(fases,
					lerTexto(obj, "particula", "dragonminez:aura_particle"),
					(int) lerNumero(obj, "n", 8), lerNumero(obj, "raio", 0.5), lerNumero(obj, "altura", 0.55),
					lerNumero(obj, "vel", 0.05), lerCor(obj, "cor", 0xFFFFFF), noAlvo);
			case "som" -> {
				List<Deixa> deixas = new ArrayList<>();
				JsonArray arr = obj.getAsJsonArray("deixas");
				if (arr != null) {
					for (JsonElement el : arr) {
						if (!el.isJsonObject()) continue;
						JsonObject d = el.getAsJsonObject();
						String id = lerTexto(d, "som", "");
						// The prefix "dragonminez:" is 12 characters long. Cues with another
						// namespace are dropped, as is a bare prefix with no name. The Deixa keeps
						// only the name after the prefix.
						if (!id.startsWith("dragonminez:") || id.length() <= 12) continue;
						deixas.add(new Deixa((float) lerNumero(d, "t", 0), id.substring(12),
								(float) lerNumero(d, "vol", 0.6), (float) lerNumero(d, "tom", 1)));
					}
				}
				// A sound piece with no valid cue becomes null, so ler drops it.
				yield deixas.isEmpty() ? null : new Som(fases, List.copyOf(deixas), noAlvo);
			}
			case "efeito" -> {
				String set = lerTexto(obj, "set", "");
				String anim = lerTexto(obj, "anim", "");
				yield set.isEmpty() || anim.isEmpty() ? null : new Efeito(fases, set, anim,
						(int) lerNumero(obj, "ticks", 8), lerNumero(obj, "escala", 1), lerNumero(obj, "altura", 0.55), noAlvo);
			}
			case "camera" -> new Camera(fases, (float) lerNumero(obj, "tremor", 0.5),
					(float) lerNumero(obj, "fov", 0), (int) lerNumero(obj, "ticks", 6),
					(float) lerNumero(obj, "tremorAlvo", 0));
			case "numero" -> new Numero(fases, lerTexto(obj, "texto", "valor"), noAlvo,
					(float) lerNumero(obj, "escala", 1.2));
			default -> null; // tipo desconhecido: a peça é ignorada
		};
	}

	private static int lerFases(JsonObject obj) {
		JsonArray arr = obj.getAsJsonArray("fases");
		// A missing "fases" key means phase 0 only. An empty or all-invalid array gives mask 0, so
		// that piece never plays.
		if (arr == null) return 0b001; // sem `fases` → só a fase 0
		int mask = 0;
		for (JsonElement el : arr) {
			try {
				int fase = el.getAsInt();
				if (fase >= 0 && fase < 31) mask |= 1 << fase;
			} catch (RuntimeException ignored) {
			}
		}
		return mask;
	}

	private static String lerTexto(JsonObject obj, String chave, String padrão) {
		JsonElement el = obj.get(chave);
		return el != null && !el.isJsonNull() ? el.getAsString() : padrão;
	}

	private static double lerNumero(JsonObject obj, String chave, double padrão) {
		JsonElement el = obj.get(chave);
		try {
			// A value that is not numeric falls back to the default instead of failing the file.
			return el != null && !el.isJsonNull() ? el.getAsDouble() : padrão;
		} catch (RuntimeException e) {
			return padrão;
		}
	}

	/** Cor hex do JSON ("#RRGGBB"/"RRGGBB"); vazio ou inválido cai no padrão. */
	private static int lerCor(JsonObject obj, String chave, int padrão) {
		String s = lerTexto(obj, chave, "");
		if (s.startsWith("#")) s = s.substring(1);
		try {
			// The mask keeps the low 24 bits. Hex text too large for an int throws and falls back
			// to the default.
			return s.isEmpty() ? padrão : Integer.parseInt(s, 16) & 0xFFFFFF;
		} catch (NumberFormatException e) {
			return padrão;
		}
	}

	/** Derruba o cache das receitas. */
	public static void limpar() {
		receitas = null;
	}
}
