package com.dragonminez.champions.artefatos;

import com.dragonminez.champions.api.artefatos.ArtefatosEquipEvent;
import com.dragonminez.champions.artefatos.net.ArtefatosCatalogoS2C;
import com.dragonminez.champions.artefatos.net.ArtefatosSyncS2C;
import com.dragonminez.common.init.MainAttributes;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.BonusStats;
import com.google.gson.Gson;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * A casca do sistema: tudo que precisa do mundo (jogador, inventário, NBT, eventos)
 * passa por aqui.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ArtefatosServico {

	private static final Logger LOG = LogUtils.getLogger();
	private static final Random RNG = new Random();
	private static final Gson GSON_REDE = new Gson();

	/**
	 * UUIDs FIXOS: o jogo identifica modificadores pelo UUID, então um UUID que mudasse
	 * a cada boot empilharia modificadores em vez de substituí-los.
	 */
	static final UUID MOD_CHANCE_CRITICA = UUID.nameUUIDFromBytes(
			"dmz:artefatos/chance_critica".getBytes(StandardCharsets.UTF_8));
	static final UUID MOD_DANO_CRITICO = UUID.nameUUIDFromBytes(
			"dmz:artefatos/dano_critico".getBytes(StandardCharsets.UTF_8));

	private static final List<String> ATRIBUTOS = List.of("STR", "SKP", "RES", "VIT", "PWR", "ENE");
	private static final int INVENTARIO = 36;

	/** O que o jogador DEVERIA ter aplicado: a checagem periódica reaplica quando diverge. */
	private static final Map<UUID, Esperado> ESPERADO = new HashMap<>();

	/** Janela de um segundo por jogador: [início, ações contadas]. */
	private static final Map<UUID, long[]> TAXA = new HashMap<>();

	/** Os vereditos de pagamento por op, gravados por {@link #pagamento} durante o comando de cobrança. */
	private static final Map<String, Boolean> PAGAMENTOS = new HashMap<>();

	/** Uma economia externa SE REGISTROU desde que o servidor subiu. */
	private static volatile boolean economiaRegistrada;
	private static volatile String economiaFonte = "";

	/** Ouvintes in-process: id → consumidor do JSON. */
	private static final Map<String, Consumer<String>> OUVINTES_EQUIPAR = new LinkedHashMap<>();
	private static final Map<String, Consumer<String>> OUVINTES_PROC = new LinkedHashMap<>();

	/** O motivo do último erro. */
	static volatile String ultimoErro = "";

	/** Os fatores de atributo e os valores de crítico esperados. */
	private record Esperado(Map<String, Double> fatores, double chance, double danoCritico) {}

	private ArtefatosServico() {
	}

	// ── O ciclo de vida ────────────────────────────────────── //

	/** Contexto das ações ligado a um jogador; marca quando o inventário mudou para sincronizar em {@link #fechar()}. */
	static class CtxJogador implements ArtefatosAcoes.Ctx {
		final ServerPlayer p;
		final ArtefatosConfig.Values cfg;
		boolean inventarioMudou;

		CtxJogador(ServerPlayer p, ArtefatosConfig.Values cfg) { this.p = p; this.cfg = cfg; }

		@Override public UUID id() { return p.m_20148_(); }
		@Override public String nome() { return p.m_36316_().getName(); }
		@Override public boolean emCombate() { return ArtefatosServico.emCombate(p); }
		@Override public byte cobrar(Map<String, Long> e, String a, String q, String o) { return ArtefatosServico.cobrar(p, cfg, e, a, q, o); }
		@Override public void reembolsar(Map<String, Long> e, String a, String q, String o) { ArtefatosServico.reembolsar(p, cfg, e, a, q, o); }
		@Override public ArtefatosRegistro registro() { return ArtefatosRegistro.de(p.f_8924_); }

		/**
		 * Only the first 36 slots are exposed, even if the list is longer.
		 */
		@Override public int inventarioTamanho() { return Math.min(INVENTARIO, p.m_150109_().f_35974_.size()); }
		@Override public PecaArtefato inventario(int i) {
			ItemStack s = p.m_150109_().f_35974_.get(i);
			return ArtefatoItem.eArtefato(s) ? PecaArtefato.de(s) : null;
		}
		@Override public void tirarInventario(int i) { p.m_150109_().m_6836_(i, ItemStack.f_41583_); inventarioMudou = true; }
		@Override public boolean darItem(PecaArtefato peca) {
			int livre = p.m_150109_().m_36062_();
			// A negative index means there is no free slot. The caller then has to fall back.
			if (livre < 0) return false;
			p.m_150109_().m_6836_(livre, ArtefatoItem.stack(peca));
			inventarioMudou = true;
			return true;
		}

		@Override public void gravar(ArtefatosConta conta) { conta.gravar(p); }
		@Override public void aplicar(ArtefatosConta conta) { ArtefatosServico.aplicar(p, conta); }
		@Override public void evento(String slot, String antes, String depois, String causa) {
			ArtefatosServico.evento(p, slot, antes, depois, causa);
		}

		void fechar() {
			// The inventory is marked and broadcast only when an action actually removed or added
			// an item.
			if (!inventarioMudou) return;
			p.m_150109_().m_6596_();
			p.f_36096_.m_38946_();
		}
	}

	@SubscribeEvent
	public static void subindo(ServerAboutToStartEvent event) {
		ArtefatosConfig.reload();
		publicarCores();
		// Every server start forgets the registration, so the external economy has to register
		// again after each start.
		economiaRegistrada = false;
		PAGAMENTOS.clear();
	}

	@SubscribeEvent
	public static void parou(ServerStoppedEvent event) {
		ESPERADO.clear();
		TAXA.clear();
		PAGAMENTOS.clear();
		economiaRegistrada = false;
	}

	static void publicarCores() {
		ArtefatosConfig.Values c = ArtefatosConfig.get();
		Map<String, Integer> r = new HashMap<>();
		Map<String, Integer> s = new HashMap<>();
		// A colour that comes back negative is stored as 0.
		for (ArtefatosConfig.Raridade x : c.raridades) r.put(x.id, Math.max(0, ArtefatosConfig.cor(x.cor)));
		for (ArtefatosConfig.Conjunto x : c.conjuntos) s.put(x.id, Math.max(0, ArtefatosConfig.cor(x.cor)));
		ArtefatosTexto.cores(r, s);
		ArtefatosTexto.fontes(nomesDasFontes(c));
	}

	/**
	 * Nome de exibição de cada fonte: o {@code nome} editado na config, se houver;
	 * senão a chave de lang da origem.
	 */
	public static Map<String, String> nomesDasFontes(ArtefatosConfig.Values c) {
		Map<String, String> m = new HashMap<>();
		for (ArtefatosConfig.Fonte f : c.fontes)
			m.put(f.id, f.nome != null && !f.nome.isEmpty() ? f.nome : "artefatos.fonte." + f.tipo);
		return m;
	}

	/**
	 * LOGIN: reler a conta, registrar os donos, limpar os bônus legados, reaplicar os
	 * modificadores e mandar o catálogo + a conta.
	 */
	@SubscribeEvent
	public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		try {
			ArtefatosConta c = ArtefatosConta.ler(p);
			conferirRegistro(p, c);
			StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
			// Legacy bonuses are removed before aplicar writes the current ones.
			if (d != null && limparLegado(d.getBonusStats())) {
				LOG.info("[Artefatos] {}: bônus do sistema antigo ({}) removidos",
						p.m_36316_().getName(), BONUS_LEGADO);
				NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
			}
			aplicar(p, c);
			enviarCatalogo(p);
			sync(p, c, true, false, null, null, null);
		} catch (RuntimeException e) {
			LOG.error("[Artefatos] login de {} falhou", p.m_36316_().getName(), e);
		}
	}

	/** Sem isso os buffs morrem junto com o personagem. */
	@SubscribeEvent
	public static void renasceu(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) reaplicar(p);
	}

	@SubscribeEvent
	public static void mudouDeMundo(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) reaplicar(p);
	}

	@SubscribeEvent
	public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID id = event.getEntity().m_20148_();
		ArtefatosCombate.esquecer(id);
		ESPERADO.remove(id);
		TAXA.remove(id);
	}

	// ── A checagem periódica ───────────────────────────────── //

	/** Aberturas agendadas da tela: o tick do servidor em que abrir e, se houver, a fonte da escolha. */
	private static final Map<UUID, Integer> ABRIR = new java.util.HashMap<>();
	private static final Map<UUID, String> ABRIR_ESCOLHA = new java.util.HashMap<>();

	/** Agenda a abertura da tela para daqui a {@code ticks} ticks (no máximo 100); sem atraso, abre na hora. */
	public static void abrirDepois(ServerPlayer p, int ticks) {
		if (p == null) return;
		// A pending choice is dropped so that a plain opening scheduled now is not turned into a
		// choice screen by a leftover source. Each player has at most one pending opening; a new
		// one replaces the old.
		ABRIR_ESCOLHA.remove(p.m_20148_());
		if (ticks <= 0) { abrir(p); return; }
		var server = p.m_20194_();
		// The due tick is the current tick plus at most 100. For example, 250 ticks requested at
		// tick 1000 gives 1100.
		if (server != null) ABRIR.put(p.m_20148_(), server.m_129921_() + Math.min(100, ticks));
	}

	public static void abrirEscolhaDepois(ServerPlayer p, String fonte, int ticks) {
		if (p == null) return;
		if (ticks <= 0) { abrirEscolha(p, fonte); return; }
		var server = p.m_20194_();
		if (server == null) return;
		ABRIR.put(p.m_20148_(), server.m_129921_() + Math.min(100, ticks));
		ABRIR_ESCOLHA.put(p.m_20148_(), fonte == null ? "" : fonte);
	}

	/**
	 * A cada 40 ticks, conferir que os bônus esperados continuam aplicados e
	 * reaplicar se não. Também dispara as aberturas agendadas da tela.
	 */
	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		var server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) return;

		if (!ABRIR.isEmpty()) {
			int agora = server.m_129921_();
			// The entries are copied first because ABRIR is changed inside the loop; removing from
			// the HashMap while iterating it directly would throw ConcurrentModificationException.
			for (var e : java.util.List.copyOf(ABRIR.entrySet())) {
				if (e.getValue() > agora) continue;
				ABRIR.remove(e.getKey());
				// A non-null value means the opening came from abrirEscolhaDepois; a null source
				// was stored there as "", so it still opens in choice mode.
				String escolha = ABRIR_ESCOLHA.remove(e.getKey());
				ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
				if (p != null && escolha != null) abrirEscolha(p, escolha);
				else if (p != null) abrir(p);
			}
		}
		// Runs only on ticks whose count leaves 7 after dividing by 40 (7, 47, 87, …), so the
		// check happens once per 40 ticks while the scheduled openings above are handled every
		// tick.
		if (server.m_129921_() % 40 != 7) return;
		for (ServerPlayer p : server.m_6846_().m_11314_()) {
			try {
				if (!confere(p)) reaplicar(p);
			} catch (RuntimeException e) {
				// um jogador nunca derruba o laço dos outros
				ultimoErro = e.toString();
			}
		}
	}

	/** Mundo novo, clone novo: o modificador não veio junto. */
	static void reaplicar(ServerPlayer p) {
		try {
			aplicar(p, ArtefatosConta.ler(p));
		} catch (RuntimeException e) {
			LOG.warn("[Artefatos] reaplicar {} falhou: {}", p.m_36316_().getName(), e.toString());
		}
	}

	/**
	 * Escreve TODOS os modificadores: atributos, crítico e passivas.
	 * É idempotente: rodar de novo não empilha nada.
	 */
	public static void aplicar(ServerPlayer p, ArtefatosConta c) {
		ArtefatosConfig.Values cfg = ArtefatosConfig.get();
		List<PecaArtefato> eq = equipadasValidas(cfg, c);

		// With the system inactive the totals are empty, so every factor becomes 1 and both crit
		// values 0, which removes the earlier bonuses instead of leaving them in place.
		Map<String, Double> tot = cfg.ativo ? ArtefatosRegras.totais(cfg, eq) : Map.of();
		Map<String, Double> ef = ArtefatosRegras.porEfeito(cfg, tot);

		Map<String, Double> fatores = new LinkedHashMap<>();
		for (String at : ATRIBUTOS) {
			// The percentage is clamped to [-90, atributoMax] and turned into a multiplier. For
			// example, 25 gives 1.25 and -120 is clamped to -90, giving 0.10.
			double pct = Math.max(-90d, Math.min(cfg.limites.atributoMax, ef.getOrDefault(at, 0d)));
			// Values within 1e-9 of zero become exactly 1, because escreverBonus and confere test
			// f == 1 to decide that the bonus must be absent.
			fatores.put(at, Math.abs(pct) < 1e-9 ? 1d : 1d + pct / 100d);
		}
		// Percent becomes a fraction that is added to the attribute. For example, 15 gives 0.15.
		double chance = ef.getOrDefault("chance_critica", 0d) / 100d;
		double dano = ef.getOrDefault("dano_critico", 0d) / 100d;

		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
		// Só reenvia o sync de progressão quando algum bônus de fato mudou.
		if (d != null && escreverBonus(d.getBonusStats(), fatores))
			NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
		modificador(p, MainAttributes.CRIT_CHANCE.get(), MOD_CHANCE_CRITICA, "Artefatos: chance crítica", chance);
		modificador(p, MainAttributes.CRIT_DAMAGE.get(), MOD_DANO_CRITICO, "Artefatos: dano crítico", dano);
		// This is recorded after writing; confere compares the live state against it every 40
		// ticks.
		ESPERADO.put(p.m_20148_(), new Esperado(fatores, chance, dano));

		List<ArtefatosConfig.Conjunto> ligadas = cfg.ativo
				? ArtefatosRegras.passivasAtivas(cfg, ArtefatosRegras.contarConjuntos(cfg, eq))
				: List.of();
		// When the system is inactive no set passives are on, but the combat state is still
		// rebuilt so that earlier passives are cleared.
		ArtefatosCombate.reconstruir(p, c, ligadas, ef);
	}

	/** Uma peça num slot cujo tipo não confere NÃO conta. */
	static List<PecaArtefato> equipadasValidas(ArtefatosConfig.Values cfg, ArtefatosConta c) {
		// A piece counts only if its slot key equals its own type and the config still knows that
		// slot.
		List<PecaArtefato> l = new ArrayList<>();
		for (var e : c.slots.entrySet())
			if (e.getKey().equals(e.getValue().tipo) && cfg.slot(e.getKey()) != null)
				l.add(e.getValue());
		return l;
	}

	/** Nomes com que versões antigas do sistema gravavam bônus no BonusStats. */
	static final List<String> BONUS_LEGADO = List.of("champions_artifacts_flat", "champions_artifacts_percent");

	/** Todos os atributos em que um bônus legado pode ter ficado. */
	private static final List<String> TODOS_STATS = List.of("STR", "SKP", "DEF", "STM", "VIT", "PWR", "ENE");

	/**
	 * Remove os bônus com nomes legados. Devolve se mexeu em algo (o chamador
	 * manda o sync do jogo).
	 */
	static boolean limparLegado(BonusStats b) {
		boolean mudou = false;
		for (String s : TODOS_STATS)
			for (String velho : BONUS_LEGADO)
				if (b.hasBonus(s, velho)) { b.removeBonus(s, velho); mudou = true; }
		return mudou;
	}

	/**
	 * Grava um bônus multiplicativo {@code champions_artifacts} por atributo (RES vale
	 * para DEF e STM) e o remove quando o fator é 1. Devolve se mexeu em algo.
	 */
	static boolean escreverBonus(BonusStats b, Map<String, Double> fatores) {
		boolean mudou = false;
		final String nome = "champions_artifacts";
		for (var e : fatores.entrySet()) {
			final double f = e.getValue();
			// RES is written to both DEF and STM. confere uses the same mapping, and the two must
			// stay in step.
			for (String s : e.getKey().equals("RES") ? List.of("DEF", "STM") : List.of(e.getKey())) {
				BonusStats.StatBonus atual = null;
				// If there are duplicate entries, the last one with this name is the one compared.
				for (BonusStats.StatBonus x : b.getBonuses(s))
					if (nome.equals(x.name)) atual = x;
				if (f == 1d) {
					if (atual != null) { b.removeBonus(s, nome); mudou = true; }
				} else if (atual == null || !"*".equals(atual.operation)
						|| !atual.applyMultipliers || Math.abs(atual.value - f) > 1e-9) {
					b.addBonus(s, nome, "*", f, true);
					mudou = true;
				}
			}
		}
		return mudou;
	}

	private static void modificador(ServerPlayer p, Attribute atributo, UUID id, String nome, double valor) {
		AttributeInstance inst = p.m_21051_(atributo);
		if (inst == null) return;
		AttributeModifier atual = inst.m_22111_(id);
		// A value near zero means no modifier at all rather than a zero-valued one.
		if (Math.abs(valor) < 1e-9) {
			if (atual != null) inst.m_22120_(id);
			return;
		}
		// The modifier is left alone if it is unchanged. Otherwise the old one is removed first,
		// so the same UUID is never present twice.
		if (atual != null && Math.abs(atual.m_22218_() - valor) < 1e-9) return;
		if (atual != null) inst.m_22120_(id);
		inst.m_22118_(new AttributeModifier(id, nome, valor, AttributeModifier.Operation.ADDITION));
	}

	static boolean confere(ServerPlayer p) {
		Esperado e = ESPERADO.get(p.m_20148_());
		// With no expected entry (for example, before the first aplicar) the check fails, which
		// makes the tick reapply.
		if (e == null) return false;
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
		if (d != null) for (var x : e.fatores().entrySet())
			for (String s : x.getKey().equals("RES") ? List.of("DEF", "STM") : List.of(x.getKey())) {
				BonusStats.StatBonus atual = null;
				for (BonusStats.StatBonus b : d.getBonusStats().getBonuses(s))
					if ("champions_artifacts".equals(b.name)) atual = b;
				// A factor of 1 requires the bonus to be absent. Any other factor requires it to
				// be present with a value within 1e-9. The operation is not checked here.
				if (x.getValue() == 1d ? atual != null
						: atual == null || Math.abs(atual.value - x.getValue()) > 1e-9) return false;
			}
		return mod(p, MainAttributes.CRIT_CHANCE.get(), MOD_CHANCE_CRITICA, e.chance())
				&& mod(p, MainAttributes.CRIT_DAMAGE.get(), MOD_DANO_CRITICO, e.danoCritico());
	}

	private static boolean mod(ServerPlayer p, Attribute a, UUID id, double v) {
		AttributeInstance inst = p.m_21051_(a);
		// A player without the attribute counts as matching, just as modificador skips it.
		if (inst == null) return true;
		AttributeModifier m = inst.m_22111_(id);
		return Math.abs(v) < 1e-9 ? m == null : m != null && Math.abs(m.m_22218_() - v) < 1e-9;
	}

	// ── As ações vindas da tela ────────────────────────────── //

	/**
	 * O portão de toda ação: taxa, config ativa, revisão, execução e SYNC —
	 * sempre com resposta, mesmo na rejeição.
	 */
	public static void acao(ServerPlayer p, byte acao, String peca, String arg, int revisao) {
		if (p == null || p.m_9232_()) return;
		ArtefatosConfig.Values cfg = ArtefatosConfig.get();
		ArtefatosConta c = ArtefatosConta.ler(p);

		// Action 0 is a full refresh. It is not rate limited and does not check the revision.
		if (acao == 0) {
			sync(p, c, true, false, null, null, null);
			return;
		}
		// Only codes 1 to 10 are real actions. Anything else is answered with result 1.
		if (acao < 0 || acao > 10) {
			responder(p, c, new ArtefatosAcoes.Res((byte) 1, acao, ""));
			return;
		}
		// The rate limit comes before the active and revision checks, so rejected requests still
		// use up the quota.
		if (!taxa(p, cfg)) {
			responder(p, c, new ArtefatosAcoes.Res((byte) 17, acao, peca));
			return;
		}
		if (!cfg.ativo) {
			responder(p, c, new ArtefatosAcoes.Res((byte) 13, acao, peca));
			return;
		}
		// A client holding an older revision is refused with 15 and has to resync before acting.
		if (revisao != c.revisao) {
			responder(p, c, new ArtefatosAcoes.Res((byte) 15, acao, peca));
			return;
		}

		Set<String> mudaram = new LinkedHashSet<>();
		Set<String> sairam = new LinkedHashSet<>();
		ArtefatosAcoes.Res r;
		CtxJogador x = new CtxJogador(p, cfg);
		try {
			r = ArtefatosAcoes.executar(x, cfg, c, acao,
					peca == null ? "" : peca.trim(), arg == null ? "" : arg.trim(), mudaram, sairam);
		} catch (RuntimeException e) {
			LOG.error("[Artefatos] ação {} de {} falhou", acao, p.m_36316_().getName(), e);
			ultimoErro = e.toString();
			r = new ArtefatosAcoes.Res((byte) 1, acao, peca);
			// After a failure the account is read again and the partial change sets are discarded,
			// so the reply reflects what was actually saved.
			c = ArtefatosConta.ler(p);
			mudaram = new LinkedHashSet<>();
			sairam = new LinkedHashSet<>();
		} finally {
			// This runs in finally so inventory changes made before an exception still reach the
			// client.
			x.fechar();
		}
		sync(p, c, false, false, mudaram, sairam, r);
	}

	private static void responder(ServerPlayer p, ArtefatosConta c, ArtefatosAcoes.Res r) {
		sync(p, c, false, false, Set.of(), Set.of(), r);
	}

	private static boolean taxa(ServerPlayer p, ArtefatosConfig.Values cfg) {
		long agora = System.currentTimeMillis();
		// This is a fixed one-second window. The counter also grows on refused calls. For example,
		// with acoesPorSegundo 5, the sixth call within the same 1000 ms is refused.
		long[] t = TAXA.computeIfAbsent(p.m_20148_(), k -> new long[]{agora, 0});
		if (agora - t[0] >= 1000) { t[0] = agora; t[1] = 0; }
		return ++t[1] <= cfg.limites.acoesPorSegundo;
	}

	/** Em combate enquanto o cooldown {@code CombatTimer} do jogo estiver ativo. */
	static boolean emCombate(ServerPlayer p) {
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
		return d != null && d.getCooldowns().hasCooldown("CombatTimer");
	}

	/**
	 * O caminho resolvido POR DENTRO do servidor (API e comandos): aplica a ação,
	 * manda o sync e DEVOLVE o resultado — não é o pacote de clique, então não
	 * passa pela taxa nem recusa por revisão.
	 */
	static ArtefatosAcoes.Res acaoDireta(ServerPlayer p, BiFunction<CtxJogador,
			ArtefatosConta, ArtefatosAcoes.Res> f, Set<String> mudaram, Set<String> sairam) {
		ArtefatosConfig.Values cfg = ArtefatosConfig.get();
		ArtefatosConta c = ArtefatosConta.ler(p);
		CtxJogador x = new CtxJogador(p, cfg);
		ArtefatosAcoes.Res r;
		try {
			r = f.apply(x, c);
		} finally {
			x.fechar();
		}
		sync(p, c, false, false, mudaram, sairam, r);
		return r;
	}

	// ── Entrada de peças ───────────────────────────────────── //

	/** Dá uma peça nova, sinalizando a revelação. Volta {@code null} se a config não conhece tudo. */
	public static PecaArtefato conceder(ServerPlayer p, String conjunto, String tipo,
			String raridade, PecaArtefato.Origem origem) {
		return conceder(p, conjunto, tipo, raridade, origem, true);
	}

	/** Igual ao de cima, mas deixa escolher se a entrega na bolsa sinaliza a revelação ao cliente. */
	public static PecaArtefato conceder(ServerPlayer p, String conjunto, String tipo,
			String raridade, PecaArtefato.Origem origem, boolean revelar) {
		ArtefatosConfig.Values cfg = ArtefatosConfig.get();
		String cj = ArtefatosIds.id(conjunto);
		String tp = ArtefatosIds.id(tipo);
		String ra = ArtefatosIds.id(raridade);
		var conj = cfg.conjunto(cj);
		// Every refusal sets ultimoErro and returns null without delivering anything.
		if (conj == null || !conj.ativo) {
			ultimoErro = "conjunto desconhecido ou desativado: " + conjunto;
			return null;
		}
		if (tp == null || !conj.pecas.contains(tp)) {
			ultimoErro = "o conjunto " + cj + " não tem a peça " + tipo + " (peças: " + conj.pecas + ")";
			return null;
		}
		if (cfg.raridade(ra) == null) {
			ultimoErro = "raridade desconhecida: " + raridade;
			return null;
		}
		PecaArtefato peca = ArtefatosRegras.novaPeca(cfg, RNG, cj, tp, ra, origem, UUID.randomUUID());
		entregar(p, cfg, peca, "conceder", revelar);
		return peca;
	}

	/** Bolsa → item no inventário → cai no chão: artefato NUNCA some. */
	static void entregar(ServerPlayer p, ArtefatosConfig.Values cfg, PecaArtefato peca, String motivo) {
		entregar(p, cfg, peca, motivo, false);
	}

	static void entregar(ServerPlayer p, ArtefatosConfig.Values cfg, PecaArtefato peca, String motivo, boolean revelar) {
		ArtefatosConta c = ArtefatosConta.ler(p);
		CtxJogador x = new CtxJogador(p, cfg);
		if (ArtefatosAcoes.entregarNaBolsa(x, cfg, c, peca, motivo)) {
			// The reveal signal 100 carries the piece id as its argument.
			if (revelar) sync(p, c, false, false, Set.of(peca.id), Set.of(), null, (byte) 100, peca.id);
			else sync(p, c, false, false, Set.of(peca.id), Set.of(), null);
			return;
		}
		ItemStack item = ArtefatoItem.stack(peca);
		// The registry is marked with state 1 before the item is handed over, whether it lands in
		// the inventory or on the ground.
		ArtefatosRegistro.de(p.f_8924_).marcar(peca.id, (byte) 1, p.m_20148_());
		if (!p.m_150109_().m_36054_(item)) {
			p.m_36176_(item, false);
			LOG.warn("[Artefatos] bolsa e inventário de {} cheios: {} caiu no chão",
					p.m_36316_().getName(), peca);
		}
	}

	// ── Fontes ─────────────────────────────────────────────── //

	/**
	 * Rola uma peça de uma fonte: o conjunto e a peça preferidos quando a fonte
	 * aceita preferência (peça sorteada se a preferida não couber), senão sorteio
	 * entre os conjuntos ativos; a raridade sai da tabela da fonte.
	 */
	public static PecaArtefato rolarFonte(ServerPlayer p, String fonteId) {
		ArtefatosConfig.Values cfg = ArtefatosConfig.get();
		ArtefatosConfig.Fonte f = cfg.fonte(fonteId);
		if (f == null || !f.ativo) {
			ultimoErro = "fonte desconhecida ou desativada: " + fonteId;
			return null;
		}
		ArtefatosConta c = ArtefatosConta.ler(p);
		String cj = f.preferencia ? c.prefConjunto : "";
		String tp = f.preferencia ? c.prefTipo : "";
		var conj = cfg.conjunto(cj);
		// If the preferred set is usable but the preferred type is not one of its pieces, the type
		// is drawn at random within that set.
		if (conj != null && conj.ativo && !conj.pecas.isEmpty()
				&& (tp == null || !conj.pecas.contains(tp)))
			tp = conj.pecas.get(RNG.nextInt(conj.pecas.size()));
		// Only sets that are active and have pieces are drawn from, so nextInt is never given
		// zero.
		if (conj == null || !conj.ativo || !conj.pecas.contains(tp)) {
			List<ArtefatosConfig.Conjunto> ativos = new ArrayList<>();
			for (var x : cfg.conjuntos) if (x.ativo && !x.pecas.isEmpty()) ativos.add(x);
			if (ativos.isEmpty()) { ultimoErro = "nenhum conjunto ativo"; return null; }
			conj = ativos.get(RNG.nextInt(ativos.size()));
			cj = conj.id;
			tp = conj.pecas.get(RNG.nextInt(conj.pecas.size()));
		}
		String ra = ArtefatosRegras.rolarRaridade(cfg, f, RNG, cj);
		if (ra == null) { ultimoErro = "a fonte " + f.id + " não tem raridade ativa"; return null; }
		// conceder validates the ids again and returns null with ultimoErro set if they fail.
		PecaArtefato peca = conceder(p, cj, tp, ra, origemDe(f));
		return peca;
	}

	/** Duelo da Arena: a MESMA rolagem de {@link #rolarFonte}. */
	public static PecaArtefato rolarDuelo(ServerPlayer p, String arenaId) {
		return rolarFonte(p, arenaId);
	}

	/** A origem gravada no nascimento: id, tipo e detalhes da fonte, com o tempo (epoch-ms) carimbado aqui. */
	public static PecaArtefato.Origem origemDe(ArtefatosConfig.Fonte f) {
		return new PecaArtefato.Origem(f.id, f.tipo, f.detalhes, System.currentTimeMillis());
	}

	// ── Integração com o módulo de economia ────────────────────────────────

	/** Chamado pela economia externa ao se registrar; habilita a cobrança por comando. */
	public static void registrarEconomia(String fonte) {
		economiaRegistrada = true;
		economiaFonte = fonte == null ? "" : fonte;
		LOG.info("[Artefatos] economia externa registrada por '{}'", economiaFonte);
	}

	public static boolean economiaRegistrada() { return economiaRegistrada; }
	public static String economiaFonte() { return economiaFonte; }

	/** O comando de cobrança devolve AQUI se a op foi paga ({@code true}) ou recusada ({@code false}). */
	public static void pagamento(String op, boolean pago) {
		if (op == null || op.isBlank()) return;
		PAGAMENTOS.put(op.trim(), pago);
	}

	/**
	 * Cobra os custos externos de uma ação pelo comando configurado; o script
	 * responde por {@link #pagamento} com a mesma op.
	 *
	 * @return {@code 0} cobrou ou nada a cobrar; {@code 7} recusado;
	 *         {@code 8} comando não respondeu ou economia exigida e ausente
	 */
	static byte cobrar(ServerPlayer p, ArtefatosConfig.Values cfg,
			Map<String, Long> externos, String acao, String peca, String op) {
		if (externos.isEmpty()) return 0;
		ArtefatosConfig.Economia e = cfg.economia;
		if (economiaRegistrada && !e.comandoCobrar.isBlank()) {
			// A stale verdict is cleared first. Only a verdict recorded by pagamento while the
			// command runs counts; one that arrives later is not seen for this op.
			PAGAMENTOS.remove(op);
			comando(p, e.comandoCobrar, op, externos, acao, peca);
			Boolean r = PAGAMENTOS.remove(op);
			// Sem veredito a ação é recusada.
			if (r == null) {
				LOG.warn("[Artefatos] o comando de cobrança não respondeu (op {}): "
						+ "confira o script e 'economia.comandoCobrar'", op);
				return 8;
			}
			return r ? (byte) 0 : (byte) 7;
		}
		// Sem economia: “exigir” recusa; senão sai de graça.
		return e.exigir ? (byte) 8 : (byte) 0;
	}

	/** Devolve os custos externos pelo comando de reembolso configurado. */
	static void reembolsar(ServerPlayer p, ArtefatosConfig.Values cfg, Map<String, Long> externos,
			String acao, String peca, String op) {
		if (externos.isEmpty() || cfg.economia.comandoReembolsar.isBlank()) return;
		comando(p, cfg.economia.comandoReembolsar, op, externos, acao, peca);
	}

	/** Monta a linha com os placeholders e a roda como o servidor, sem saída. */
	private static void comando(ServerPlayer p, String modelo, String op,
			Map<String, Long> externos, String acao, String peca) {
		StringBuilder custos = new StringBuilder();
		for (var x : externos.entrySet()) {
			// Costs are joined as key:value pairs separated by commas. For example, {a=100, b=2}
			// becomes "a:100,b:2".
			if (custos.length() > 0) custos.append(',');
			custos.append(x.getKey()).append(':').append(x.getValue());
		}
		String cmd = modelo
				.replace("{player}", p.m_36316_().getName())
				.replace("{uuid}", p.m_20148_().toString())
				.replace("{op}", op)
				.replace("{custos}", custos.toString())
				.replace("{acao}", acao)
				.replace("{peca}", peca == null ? "" : peca);
		try {
			p.f_8924_.m_129892_().m_230957_(
					p.f_8924_.m_129893_().m_81324_(), cmd);
		} catch (RuntimeException falha) {
			LOG.warn("[Artefatos] comando de economia '{}' falhou: {}", cmd, falha.toString());
		}
	}

	// ── Persistência ───────────────────────────────────────── //

	/** Marca cada peça da conta como do jogador no registro: em divergência, a conta manda. */
	static void conferirRegistro(ServerPlayer p, ArtefatosConta c) {
		ArtefatosRegistro reg = ArtefatosRegistro.de(p.f_8924_);
		List<PecaArtefato> todas = new ArrayList<>(c.slots.values());
		todas.addAll(c.bolsa);
		for (PecaArtefato peca : todas) {
			var e = reg.entrada(peca.id);
			// A piece already recorded with state 0 for this same player needs no write.
			if (e != null && e.estado() == 0 && p.m_20148_().equals(e.dono())) continue;
			if (e != null)
				LOG.warn("[Artefatos] {} entrou com {} mas o registro dizia {} (dono {}): a conta manda",
						p.m_36316_().getName(), peca, e.estado(), e.dono());
			reg.marcar(peca.id, (byte) 0, p.m_20148_());
		}
	}

	/** O fim da recarga do conjunto no PlayerPersisted (sobrevive à morte). */
	static void gravarRecarga(ServerPlayer p, String conjunto, long ate) {
		// Each level is put back after editing, so a compound that did not exist yet is stored too
		// and not just created and dropped.
		CompoundTag root = p.getPersistentData();
		CompoundTag persisted = root.m_128469_("PlayerPersisted");
		CompoundTag conta = persisted.m_128469_("dmz_artefatos");
		CompoundTag cd = conta.m_128469_("cd");
		cd.m_128356_(conjunto, ate);
		conta.m_128365_("cd", cd);
		persisted.m_128365_("dmz_artefatos", conta);
		root.m_128365_("PlayerPersisted", persisted);
	}

	// ── Rede ───────────────────────────────────────────────── //

	static void enviarCatalogo(ServerPlayer p) {
		NetworkHandler.sendToPlayer(new ArtefatosCatalogoS2C(
				ArtefatosConfig.revision(), GSON_REDE.toJson(ArtefatosConfig.get())), p);
	}

	/** Abre a tela com a conta completa. */
	public static void abrir(ServerPlayer p) {
		sync(p, ArtefatosConta.ler(p), true, true, null, null, null);
	}

	/** Abre a tela no modo de escolha de uma fonte: a fonte é validada AQUI e,
	 * sem fonte válida (ou com id longo demais), o argumento vai vazio. */
	public static void abrirEscolha(ServerPlayer p, String fonte) {
		ArtefatosConfig.Fonte f = fonte == null || fonte.isBlank() ? null
				: ArtefatosConfig.get().fonte(fonte);
		// An id longer than 40 characters is sent as "", the same as an invalid source.
		String id = f != null && f.id.length() <= 40 ? f.id : "";
		sync(p, ArtefatosConta.ler(p), true, true, null, null, null,
				(byte) 101, id);
	}

	static void sync(ServerPlayer p, ArtefatosConta c, boolean completo, boolean abrir,
			Collection<String> mudaram, Collection<String> sairam, ArtefatosAcoes.Res r) {
		sync(p, c, completo, abrir, mudaram, sairam, r, (byte) 0, "");
	}

	static void sync(ServerPlayer p, ArtefatosConta c, boolean completo, boolean abrir,
			Collection<String> mudaram, Collection<String> sairam, ArtefatosAcoes.Res r,
			byte sinal, String sinalArg) {
		ArtefatosConfig.Values cfg = ArtefatosConfig.get();
		// A null change set forces a full sync.
		boolean tudo = completo || mudaram == null;

		List<CompoundTag> pecas = new ArrayList<>();
		if (tudo) {
			for (var e : c.slots.entrySet()) pecas.add(comSlot(e.getValue(), e.getKey()));
			for (PecaArtefato x : c.bolsa) pecas.add(comSlot(x, ""));
		} else {
			for (String id : mudaram) {
				// Ids that are no longer in the account are skipped here. Callers list them in
				// sairam instead.
				String onde = c.onde(id);
				PecaArtefato x = onde == null ? null : c.achar(id);
				if (x != null) pecas.add(comSlot(x, onde));
			}
		}

		List<String> fora = new ArrayList<>();
		// Removed ids are sent only in partial syncs; a full sync replaces the whole list anyway.
		if (!tudo && sairam != null) fora.addAll(sairam);

		// Payment counts as available when an economy registered or when none is required. The
		// second capacity is the bag size plus the excess.
		NetworkHandler.sendToPlayer(new ArtefatosSyncS2C(
				tudo, abrir, economiaRegistrada || !cfg.economia.exigir, emCombate(p),
				c.revisao, cfg.limites.bolsaCapacidade,
				cfg.limites.bolsaCapacidade + cfg.limites.bolsaExcedente,
				c.fragmentos, c.prefConjunto, c.prefTipo, r != null,
				r == null ? (byte) 0 : r.codigo(),
				r == null ? sinal : r.acao(),
				r == null ? (sinalArg == null ? "" : sinalArg) : r.peca(),
				pecas, fora), p);
	}

	private static CompoundTag comSlot(PecaArtefato x, String slot) {
		CompoundTag t = x.salvar();
		t.m_128359_("slot", slot == null ? "" : slot);
		return t;
	}

	// ── A borda de extensão ────────────────────────────────── //

	/**
	 * O único lugar em que um ouvinte roda é aqui, já embrulhado em try/catch:
	 * o equipar nunca para por causa de um add-on.
	 */
	static void evento(ServerPlayer p, String slot, String antes, String depois, String causa) {
		try {
			MinecraftForge.EVENT_BUS.post(
					new ArtefatosEquipEvent(p, slot, antes, depois, causa));
		} catch (RuntimeException e) {
			LOG.warn("[Artefatos] ouvinte do ArtefatosEquipEvent falhou: {}", e.toString());
		}
		// The JSON is built only when there are listeners. The Forge event above is always posted.
		if (OUVINTES_EQUIPAR.isEmpty()) return;
		String json = "{\"jogador\":\"" + p.m_36316_().getName() + "\",\"uuid\":\"" + p.m_20148_()
				+ "\",\"slot\":\"" + slot + "\",\"antes\":\"" + antes + "\",\"depois\":\"" + depois
				+ "\",\"causa\":\"" + causa + "\"}";
		avisar(OUVINTES_EQUIPAR, json);
	}

	static void notificarProc(ServerPlayer p, String conjunto, String tipo, byte fase, String valor) {
		if (OUVINTES_PROC.isEmpty()) return;
		avisar(OUVINTES_PROC, "{\"jogador\":\"" + p.m_36316_().getName()
				+ "\",\"uuid\":\"" + p.m_20148_()
				+ "\",\"conjunto\":\"" + conjunto + "\",\"passiva\":\"" + tipo
				+ "\",\"fase\":" + fase + ",\"valor\":\"" + (valor == null ? "" : valor) + "\"}");
	}

	private static void avisar(Map<String, Consumer<String>> ouvintes, String json) {
		// The entries are copied because a failing listener is removed during the loop. Once
		// removed it stays off until it is registered again.
		for (var e : List.copyOf(ouvintes.entrySet())) {
			try {
				e.getValue().accept(json);
			} catch (RuntimeException falha) {
				ouvintes.remove(e.getKey());
				LOG.error("[Artefatos] ouvinte {} desligado depois de falhar", e.getKey(), falha);
			}
		}
	}

	/** Registra ou remove (consumidor nulo) um ouvinte pelo id. Até 16 simultâneos, por tipo. */
	static boolean ouvir(boolean proc, String id, Consumer<String> ouvinte) {
		Map<String, Consumer<String>> m = proc ? OUVINTES_PROC : OUVINTES_EQUIPAR;
		if (id == null || id.isBlank()) return false;
		if (ouvinte == null) { m.remove(id); return true; }
		// Replacing an existing id is allowed even when 16 are already registered.
		if (!m.containsKey(id) && m.size() >= 16) return false;
		m.put(id, ouvinte);
		return true;
	}

	// ── Operação (admin + API) ──────────────────────────────── //

	/** Republica as cores e RE-EMPURRA tudo a cada jogador online; devolve quantos. */
	static int reaplicarTodos(MinecraftServer server) {
		publicarCores();
		int n = 0;
		for (ServerPlayer p : server.m_6846_().m_11314_()) {
			reaplicar(p);
			enviarCatalogo(p);
			sync(p, ArtefatosConta.ler(p), true, false, null, null, null);
			n++;
		}
		return n;
	}

	/** Evoluir pelo admin: passa pelo MESMO código da ação da tela. */
	static ArtefatosAcoes.Res evoluirAdmin(ServerPlayer p, String uuid, int niveis) {
		Set<String> m = new LinkedHashSet<>();
		return acaoDireta(p, (x, c) -> ArtefatosAcoes.evoluir(x, x.cfg, c, uuid,
				Integer.toString(niveis), m, true), m, Set.of());
	}

	static ArtefatosAcoes.Res revelarAdmin(ServerPlayer p, String uuid) {
		Set<String> m = new LinkedHashSet<>();
		return acaoDireta(p, (x, c) -> ArtefatosAcoes.revelar(x, x.cfg, c, uuid, m, true), m, Set.of());
	}

	/* Equipar OU desequipar de verdade, de acordo com onde a peça está. */
	static ArtefatosAcoes.Res equiparAdmin(ServerPlayer p, String uuid) {
		Set<String> m = new LinkedHashSet<>();
		// A piece in the bag is equipped; anywhere else it is unequipped.
		return acaoDireta(p, (x, c) -> c.indiceNaBolsa(uuid) >= 0
				? ArtefatosAcoes.equipar(x, x.cfg, c, uuid, m)
				: ArtefatosAcoes.desequipar(x, x.cfg, c, uuid, m), m, Set.of());
	}

	/** Cria, revela por completo e equipa cada peça do conjunto, ignorando o combate; devolve quantas equipou. */
	static int vestirAdmin(ServerPlayer p, String conjunto, String raridade, int nivel) {
		ArtefatosConfig.Values cfg = ArtefatosConfig.get();
		var cj = cfg.conjunto(ArtefatosIds.id(conjunto));
		if (cj == null || !cj.ativo || cfg.raridade(ArtefatosIds.id(raridade)) == null) {
			ultimoErro = "conjunto/raridade inválidos";
			return -1;
		}
		int n = 0;
		for (String tipo : cj.pecas) {
			PecaArtefato peca = ArtefatosRegras.novaPeca(cfg, RNG, cj.id, tipo, ArtefatosIds.id(raridade),
					new PecaArtefato.Origem("admin", "", "", System.currentTimeMillis()), UUID.randomUUID());
			// The level is clamped to [0, nivelMax]. For example, -3 becomes 0.
			peca = peca.comNivel(Math.min(Math.max(0, nivel), ArtefatosRegras.nivelMax(cfg, peca)));
			// The piece is revealed until nothing is left to reveal.
			while (ArtefatosRegras.revelacoesDisponiveis(cfg, peca) > 0)
				peca = ArtefatosRegras.revelar(cfg, RNG, peca);
			entregar(p, cfg, peca, "vestir");
			String id = peca.id;
			Set<String> m = new LinkedHashSet<>();
			var r = acaoDireta(p, (x, c) -> ArtefatosAcoes.equipar(
					new CtxJogador(p, cfg) {
						@Override public boolean emCombate() { return false; }
					}, cfg, c, id, m), m, Set.of());
			// Only equips that succeed are counted. Pieces that fail stay in the bag or inventory.
			if (r.ok()) n++;
		}
		return n;
	}

	/** Preferência pela API: o MESMO código da tela. */
	static ArtefatosAcoes.Res preferenciaApi(ServerPlayer p, String arg) {
		return acaoDireta(p, (x, c) -> ArtefatosAcoes.preferencia(x, x.cfg, c, arg), Set.of(), Set.of());
	}

	/** A API de fragmentos: SETA ou SOMA, já no sync. Recusa saldo negativo. */
	static boolean fragmentos(ServerPlayer p, long delta, boolean definir) {
		ArtefatosConta c = ArtefatosConta.ler(p);
		// SETs or ADDs the value. For example, a balance of 50 plus a delta of -80 gives -30,
		// which is refused with nothing saved.
		long novo = definir ? delta : c.fragmentos + delta;
		if (novo < 0) return false;
		c.fragmentos = novo;
		// Bumping the revision makes actions sent from an older screen fail with 15.
		c.revisao++;
		c.op(UUID.randomUUID().toString(), definir ? "fragmentos=" : "fragmentos+", Long.toString(delta), "ok");
		c.gravar(p);
		sync(p, c, false, false, Set.of(), Set.of(), null);
		return true;
	}

	/** Zera a conta INTEIRA, marcando no registro as peças antigas com o estado 2. */
	static void limpar(ServerPlayer p) {
		ArtefatosConta velha = ArtefatosConta.ler(p);
		ArtefatosRegistro reg = ArtefatosRegistro.de(p.f_8924_);
		for (PecaArtefato x : velha.slots.values()) reg.marcar(x.id, (byte) 2, p.m_20148_());
		for (PecaArtefato x : velha.bolsa) reg.marcar(x.id, (byte) 2, p.m_20148_());
		ArtefatosConta c = new ArtefatosConta();
		// The fresh account keeps counting revisions, so actions from an open screen are refused
		// instead of applied to the empty account.
		c.revisao = velha.revisao + 1;
		c.gravar(p);
		// Applying the empty account removes every bonus and modifier the old pieces gave.
		aplicar(p, c);
		sync(p, c, true, false, null, null, null);
	}
}
