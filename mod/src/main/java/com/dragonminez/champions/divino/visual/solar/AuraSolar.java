package com.dragonminez.champions.divino.visual.solar;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.visual.cliente.VisualRecursos;
import com.dragonminez.champions.divino.visual.patamar2.logica.PaletasII;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A aura solar do patamar II no cliente: registra os shaders da silhueta (golden/laranja) e do
 * chão, monta os graus de cada raça a partir do bloco {@code solar} do JSON e guarda a "vida" da
 * aura por entidade. Sem o bloco {@code solar}, a raça fica com a aura do patamar.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AuraSolar
{
	/**
	 * Registers the two silhouette programs and the floor program. The golden and laranja
	 * silhouettes share one vertex format, and the floor uses a different one.
	 */
	private AuraSolar() {}

	/** Shaders que JÁ falharam e foram avisados — o aviso sai uma vez por shader. */
	private static final Set<String> FALHARAM = ConcurrentHashMap.newKeySet();

	/* ================= LIGADO/DESLIGADO ================= */

	/** O grau de um sprite do patamar II: a definição solar e onde ele fica entre base e lapidada (0..1). */
	public record Grau(SolarDef def, float lapidado)
	{
	}

	/** Programas da silhueta (um por variante de cor) e do chão; null se o shader não carregou. */
	@Nullable private static ShaderInstance golden;
	@Nullable private static ShaderInstance laranja;
	@Nullable private static ShaderInstance chao;

	@SubscribeEvent
	public static void aoRegistrar(RegisterShadersEvent event)
	{
		registrar(event, "aura_silhueta_golden", DefaultVertexFormat.f_85817_, s -> golden = s);
		registrar(event, "aura_silhueta_laranja", DefaultVertexFormat.f_85817_, s -> laranja = s);
		registrar(event, "aura_silhueta_solar_chao", DefaultVertexFormat.f_85818_, s -> chao = s);
	}

	/**
	 * Registra um shader. Se ele não carrega, o programa fica null e o aviso sai UMA vez por shader.
	 */
	private static void registrar(RegisterShadersEvent event, String nome, VertexFormat formato,
		Consumer<ShaderInstance> receber)
	{
		try
		{
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
				ResourceLocation.fromNamespaceAndPath("dragonminez", nome), formato), receber);
			// Clearing the name after a successful load means a later failure of the same shader,
			// such as after a resource reload, warns again.
			FALHARAM.remove(nome);
		}
		catch (Exception | LinkageError e)
		{
			// Handing over null drops any program kept from an earlier load, so callers get null
			// instead of a stale shader.
			receber.accept(null);
			// add returns false when the name is already in the set, so repeated failures log only
			// once.
			if (FALHARAM.add(nome))
				LogUtil.error(Env.CLIENT, "Aura solar: o shader {} não carregou (a raça fica com a aura do patamar): {}", nome, e.toString());
		}
	}

	@Nullable
	public static ShaderInstance programa(@Nullable Grau grau)
	{
		// A null grade means the sprite is not tier II, so there is no solar program.
		if (grau == null) return null;
		return grau.def().laranja() ? laranja : golden;
	}

	@Nullable
	public static ShaderInstance programaDoChao()
	{
		return chao;
	}

	/* ================= O GRAU ================= */

	@Nullable
	private static volatile Map<String, Grau> graus = Map.of();
	private static volatile int versaoFeita = -1;

	/**
	 * O grau de um sprite do patamar II (pelo nome), ou {@code null} se o nome não é dele.
	 */
	@Nullable
	public static Grau de(@Nullable String nomeDaMalha)
	{
		// Names without the "divino2_" prefix return null before any version check, so they never
		// trigger a rebuild.
		if (nomeDaMalha == null || !nomeDaMalha.startsWith("divino2_")) return null;
		// Remonta os graus quando a versão dos recursos visuais mudou.
		if (versaoFeita != VisualRecursos.versao()) montar();
		return graus.get(nomeDaMalha);
	}

	/**
	 * Monta os graus de todas as raças de uma vez. A raça sem bloco {@code solar} não entra; os
	 * problemas da leitura saem uma vez por montagem.
	 */
	private static synchronized void montar()
	{
		// The version is read before building. If it changes during the build, versaoFeita still
		// differs from it, and the next call builds again.
		int versao = VisualRecursos.versao();
		Map<String, Grau> feito = new HashMap<>();

		for (RacaDivina raca : RacaDivina.values())
		{
			try
			{
				SolarDef[] rampa = SolarDef.graus(VisualRecursos.secao(raca.id, "patamar2/aura"));
				// A null ramp covers a missing solar block, an unknown program, or ends with
				// different programs. The race is left out and keeps the tier aura.
				if (rampa == null) continue;

				// graus always returns 4 entries, so lapidado runs 0, 0.333, 0.667, 1.
				for (int i = 0; i < rampa.length; i++)
					feito.put(PaletasII.id(raca.id, i), new Grau(rampa[i], i / 3f));

				// Só as pontas: os graus do meio são misturas delas e repetiriam os mesmos problemas.
				for (SolarDef def : new SolarDef[]{rampa[0], rampa[rampa.length - 1]})
					for (String problema : def.problemas())
						LogUtil.error(Env.CLIENT, "Aura solar ({}): {}", raca.id, problema);
			}
			catch (RuntimeException e)
			{
				// A failure in one race only drops that race; the remaining races are still built.
				LogUtil.error(Env.CLIENT, "Aura solar ({}): o bloco não montou ({}); a raça fica com a aura do patamar", raca.id, e.toString());
			}
		}

		// The map is built locally and published with a single volatile write, so callers of de
		// never see it half filled.
		graus = Map.copyOf(feito);
		// This is written after graus, so a reader that sees the new version also sees the new
		// map.
		versaoFeita = versao;
	}

	/* ================= O ATOR: a "vida" da aura, por entidade ================= */

	/**
	 * Os uniformes dinâmicos de um ator num quadro. Um registro reusado; a fase do golpe começa em
	 * {@link SolarTempo#SEM_GOLPE} (sem golpe).
	 */
	public static final class Ator
	{
		public float escala = 1f;
		public float detalhe = 1f;
		public float recurso;
		public float dano;
		/** A entrada da aura: 0 → 1 ao longo de {@link SolarTempo#ENTRADA_MS}. */
		public float entrada = 1f;
		public float golpeFase = SolarTempo.SEM_GOLPE;
		public float golpeForca;
		public float golpeX;
		public float golpeY = 1f;
		/* O vetor do último golpe. */
		public float golpeMx;
		public float golpeMy;
		public float golpeMz;
		public boolean reduzido;
	}

	/**
	 * Per-entity state kept between frames. NaN in recurso or dano means that channel is not
	 * forced.
	 */
	private static final class Vivo
	{
		SolarDef def;
		boolean solar;
		long visto;
		/** Quando esta forma entrou em cena — a entrada recomeça a cada troca de programa. */
		long entrou;
		/** O instante do último golpe — no passado distante se nunca houve. */
		long golpe = SolarTempo.NUNCA;
		float anim;
		/** O vetor do último golpe. */
		float gx, gy, gz;
		float recurso = Float.NaN;
		float dano = Float.NaN;
		long forcadoAte;
	}

	private static final Int2ObjectOpenHashMap<Vivo> VIVOS = new Int2ObjectOpenHashMap<>();

	/** Acima disto o mapa é esvaziado de uma vez. */
	private static final int VIVOS_TETO = 256;

	/**
	 * Pruning runs only when a new id is added and the map holds 64 or more entries. It drops
	 * entries unseen for over 5000 whose forced state has expired. If 256 remain, everything is
	 * cleared, and every actor starts a fresh entry.
	 */
	private static Vivo vivo(int id, long agora)
	{
		var a = VIVOS.get(id);
		if (a == null)
		{
			// Poda dos atores não vistos há mais de 5 s e sem estado forçado ativo.
			if (VIVOS.size() >= 64)
			{
				VIVOS.values().removeIf(v -> agora - v.visto > 5000 && agora > v.forcadoAte);
			}
			if (VIVOS.size() >= VIVOS_TETO) VIVOS.clear();
			a = new Vivo();
			VIVOS.put(id, a);
		}
		return a;
	}

	/** Marca a aura deste id como desligada. */
	public static void fora(int id)
	{
		if (VIVOS.isEmpty()) return;
		var assa = VIVOS.get(id);
		// Setting solar to false makes the next ator call restart the entry.
		if (assa != null) assa.solar = false;
	}

	/**
	 * A vida do ator num quadro: dano, golpe, entrada e o estado forçado, se houver. Preenche
	 * {@code quem} e o devolve.
	 */
	public static Ator ator(int id, @Nullable Entity proprio,
		float parcial, float segundosAceso, Grau grau, float recursoTotal, float corpo, float detalheBase,
		boolean reduzido, Ator quem)
	{
		long agora = Util.m_137550_();
		var assa = vivo(id, agora);
		// Forma nova (primeira vez, religada ou programa trocado): a entrada recomeça. Na
		// primeira vez, desconta o tempo que o ator já estava aceso.
		if (!assa.solar || assa.def == null || !assa.def.programa.equals(grau.def().programa))
			assa.entrou = assa.visto == 0L ? agora - (long) (segundosAceso * 1000f) : agora;
		assa.solar = true;
		assa.def = grau.def();
		assa.visto = agora;
		boolean forcado = agora < assa.forcadoAte;

		// O dano vem do hurtTime do próprio ator.
		float dano = 0f;
		if (proprio instanceof LivingEntity vivente)
		{
			// The value minus parcial, divided by 10 and clamped to 0..1. Example: 5 with parcial
			// 0.5 gives 0.45.
			if (vivente.f_20916_ > 0) dano = Math.max(0f, Math.min(1f, (vivente.f_20916_ - parcial) / 10f));
			float visto = vivente.m_21324_(parcial);
			// Um novo golpe dispara o momento na direção do olhar.
			if (SolarTempo.golpeNovo(assa.anim, visto)) bater(assa, proprio.m_20252_(parcial), agora);
			assa.anim = visto;
		}

		quem.escala = SolarTempo.escala(corpo, grau.def().corpo);
		quem.detalhe = SolarTempo.detalhe(detalheBase * quem.escala);
		// A forced value applies only while the time has not run out and that channel is not NaN.
		quem.recurso = forcado && !Float.isNaN(assa.recurso) ? assa.recurso : recursoTotal;
		// Forced damage never lowers the live damage. Reduced halves the result, so 0.8 becomes
		// 0.4.
		quem.dano = (forcado && !Float.isNaN(assa.dano) ? Math.max(assa.dano, dano) : dano) * (reduzido ? 0.5f : 1f);
		// O ator reduzido já nasce pleno e sem golpe.
		quem.entrada = reduzido ? 1f : SolarTempo.entrada((agora - assa.entrou));
		quem.golpeFase = reduzido ? SolarTempo.SEM_GOLPE : SolarTempo.golpe(agora, assa.golpe);
		// Force is 1 while the phase is inside 0..1 and 0 at SEM_GOLPE (9).
		quem.golpeForca = quem.golpeFase < 1f ? 1f : 0f;
		quem.golpeMx = assa.gx;
		quem.golpeMy = assa.gy;
		quem.golpeMz = assa.gz;
		quem.reduzido = reduzido;
		return quem;
	}

	/** Registra um golpe agora, com o vetor dado. */
	private static void bater(Vivo assa, Vec3 eixoDoOlhar, long agora)
	{
		assa.golpe = agora;
		assa.gx = (float) eixoDoOlhar.f_82479_;
		assa.gy = (float) eixoDoOlhar.f_82480_;
		assa.gz = (float) eixoDoOlhar.f_82481_;
	}

	/**
	 * Força energia e dano deste id por {@code ticks} ms; valores negativos não forçam aquele canal.
	 */
	public static void forcarEstado(int id, float energia, float dano, int ticks)
	{
		long agora = Util.m_137550_();
		var assa = vivo(id, agora);
		// Only the top is clamped to 1, because negatives already mean "do not force".
		assa.recurso = energia < 0f ? Float.NaN : Math.min(1f, energia);
		assa.dano = dano < 0f ? Float.NaN : Math.min(1f, dano);
		// Negative ticks give a forcadoAte of agora, which counts as already expired.
		assa.forcadoAte = agora + Math.max(0, ticks);
	}

	/** Solta o estado forçado deste id. */
	public static void soltarEstado(int id)
	{
		var assa = VIVOS.get(id);
		if (assa != null)
		{
			assa.forcadoAte = 0L;
			assa.dano = Float.NaN;
			assa.recurso = Float.NaN;
		}
	}

	/** Dispara um golpe neste id com o vetor dado (normalizado; vetor nulo vira +Z). */
	public static void golpear(int id, Vec3 doAtorAteACamara)
	{
		long agora = Util.m_137550_();
		// Vectors whose squared length is at most 1e-6 become +Z, so the stored direction is never
		// near zero.
		bater(vivo(id, agora), doAtorAteACamara.m_82556_() > 1.0E-6
			? doAtorAteACamara.m_82541_() : new Vec3(0, 0, 1), agora);
	}

	/* ================= UNIFORMES ================= */

	/** Empurra cores e blocos do grau, mais a vida do ator, num programa solar. */
	public static void uniformes(ShaderInstance programa, Grau grau, Ator quem)
	{
		// Index i of UNIFORMES matches valor(i): 8 colours, then 6 blocks, each sent as 4 floats.
		for (int i = 0; i < SolarDef.UNIFORMES.length; i++)
		{
			float[] v = grau.def().valor(i);
			programa.m_173356_(SolarDef.UNIFORMES[i]).m_5805_(v[0], v[1], v[2], v[3]);
		}
		programa.m_173356_("SolEstado").m_5805_(grau.lapidado(), quem.recurso, quem.dano, quem.entrada);
		programa.m_173356_("SolGolpe").m_5805_(quem.golpeFase, quem.golpeForca, quem.golpeX, quem.golpeY);
		// The last slot of SolCorpo is always 0.
		programa.m_173356_("SolCorpo").m_5805_(quem.escala, quem.detalhe, quem.reduzido ? 1f : 0f, 0f);
	}
}
