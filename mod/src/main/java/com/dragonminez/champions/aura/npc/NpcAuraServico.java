package com.dragonminez.champions.aura.npc;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.aura.silhueta.AuraSilhuetaPedido;
import com.dragonminez.champions.aura.silhueta.AuraSilhuetaServidor;
import com.dragonminez.champions.bossfight.BossAuraFase;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.mojang.brigadier.CommandDispatcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Aura dos NPCs: decide qual aura cada entidade viva (que nao seja jogador)
 * deve ter e a pede ao {@link AuraSilhuetaServidor}, que faz o desenho.
 *
 * A aura vem, em ordem: do campo gravado na propria entidade, da luta+fase do
 * chefao, do npcId (QuestNPCEntity) ou do tipo da entidade.
 *
 * Regras no arquivo {@code config/dragonminez/npc_auras.json}, criado a partir
 * do padrao do jar quando nao existe.
 *
 * Comandos: <code>/npcaura recarregar</code> e <code>/npcaura status</code>.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class NpcAuraServico {

	/** Chave do campo de aura gravado nos dados persistentes da entidade. */
	public static final String TAG = "dmz_npc_aura";
	/** Nome do arquivo de regras; o padrao vem do jar. */
	public static final String ARQUIVO = "npc_auras.json";

	/**
	 * Static-only holder, never instantiated.
	 */
	private NpcAuraServico() {}

	/* ---------------- Estado ---------------- */

	private static volatile NpcAuraRegras regras;
	/**
	 * Empty until the first load, so status lines show an empty origin before that.
	 */
	private static volatile String origem = "";

	/** Pedidos de aura colocados por este servico, por UUID da entidade. */
	private static final Map<UUID, AuraSilhuetaPedido> NOSSOS = new ConcurrentHashMap<>();

	/** Entidades que entraram no mundo e esperam o proximo tick. */
	private static final List<Entity> PENDENTES = new ArrayList<>();

	public static Path arquivo() {
		return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(ARQUIVO);
	}

	public static NpcAuraRegras regras() {
		// Reads the volatile field once, so the null check and the return use the same value. The
		// field is null after a server stop, which makes the next call reload from disk.
		NpcAuraRegras r = regras;
		if (r == null) r = carregar();
		return r;
	}

	/* ---------------- Arquivo ---------------- */

	/**
	 * Le o arquivo (criando um a partir do jar se nao houver) e cai no padrao do
	 * jar quando nao tem arquivo ou quando ele e ilegivel (logando).
	 */
	public static synchronized NpcAuraRegras carregar() {
		Path p = arquivo();
		NpcAuraRegras r;
		try {
			// The file is written only when the jar supplies default text. If it doesn't, nothing
			// is created and the rules fall back to the jar defaults below.
			if (!Files.exists(p)) {
				String padrao = NpcAuraRegras.textoDoJar();
				if (padrao != null) {
					Files.createDirectories(p.getParent());
					Files.writeString(p, padrao, StandardCharsets.UTF_8);
				}
			}
			if (Files.exists(p)) {
				// The jar text is passed along so the parser can fall back to it for whatever the
				// file leaves out or gets wrong.
				r = NpcAuraRegras.lerComPadrao(Files.readString(p, StandardCharsets.UTF_8), NpcAuraRegras.textoDoJar());
				origem = p.toString();
			} else {
				r = NpcAuraRegras.doJar();
				origem = "jar";
			}
		} catch (Exception e) {
			LogUtil.error(Env.SERVER, "Aura dos NPCs: {} ileg\u00edvel ({}); vale o padr\u00e3o do jar", p, e.toString());
			r = NpcAuraRegras.doJar();
			origem = "jar (arquivo ileg\u00edvel)";
		}
		// Problems are logged on every load, so each reload repeats them until the file is
		// corrected.
		for (String problema : r.problemas) {
			LogUtil.error(Env.SERVER, "Aura dos NPCs ({}): {}", ARQUIVO, problema);
		}
		regras = r;
		return r;
	}

	/** {@code /npcaura recarregar}: le o arquivo e reaplica em todas as entidades. */
	public static int recarregar() {
		carregar();
		return reaplicarTudo();
	}

	/** Reaplica a regra em toda entidade de todos os mundos; devolve quantas ficaram com aura. */
	public static int reaplicarTudo() {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) return 0;
		for (ServerLevel mundo : server.m_129785_()) {
			for (Entity e : mundo.m_8583_()) aplicar(e);
		}
		// Counts every entry in NOSSOS, including ones kept for entities that left a level without
		// being destroyed.
		return NOSSOS.size();
	}

	/* ---------------- Resolucao ---------------- */

	/**
	 * A aura que vale agora, em ordem:
	 * <ol>
	 *   <li>O campo gravado na entidade ({@code TAG}); "desligado" tira a aura.</li>
	 *   <li>Luta ligada + fase atual do chefao ({@link BossAuraFase}).</li>
	 *   <li>NPC pelo {@code npcId} (so QuestNPCEntity tem).</li>
	 *   <li>Tipo por entity type (ex.: <code>"minecraft:creeper": "verde"</code>).</li>
	 * </ol>
	 * Null = sem aura.
	 */
	@Nullable
	public static NpcAuraRegras.Aura desejada(@Nullable Entity e) {
		if (!(e instanceof LivingEntity) || e instanceof Player) return null;

		CompoundTag dados = e.getPersistentData();
		// 10 = tag composta
		if (dados.m_128425_(TAG, 10)) {
			CompoundTag meu = dados.m_128469_(TAG);
			// Returns no aura even if a type or npc rule would give one.
			if (meu.m_128471_("desligado")) return null;
			NpcAuraRegras.Aura a = NpcAuraRegras.aura(meu.m_128461_("paleta"),
					meu.m_128441_("intensidade") ? meu.m_128459_("intensidade") : 1.0,
					meu.m_128461_("formato"), new ArrayList<>(), TAG);
			// A field whose aura cannot be built falls through to the server rules.
			if (a != null) return a;
		}

		NpcAuraRegras r = regras();
		if (r.vazio()) return null;

		if (!r.lutas().isEmpty()) {
			BossAuraFase.Onde onde = BossAuraFase.de(e);
			ResourceLocation id = onde == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
			// A null location or an unregistered type means no fight rule applies.
			NpcAuraRegras.Aura a = id == null ? null : r.luta(onde.luta(), onde.fase(), id.toString());
			// SEM marks an explicit "no aura" and stops the lookup. Null means no fight rule, so
			// the npc and type rules are tried next.
			if (a != null) return a == NpcAuraRegras.SEM ? null : a;
		}

		if (e instanceof QuestNPCEntity npc) {
			NpcAuraRegras.Aura a = r.npc(npc.getNpcId());
			if (a != null) return a;
		}

		ResourceLocation tipo = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
		return tipo == null ? null : r.tipo(tipo.toString());
	}

	/** Texto do campo gravado na entidade ("" sem campo valido, "desligado" quando desligado). */
	public static String campoProprio(Entity e) {
		CompoundTag dados = e.getPersistentData();
		if (!dados.m_128425_(TAG, 10)) return "";
		CompoundTag meu = dados.m_128469_(TAG);
		if (meu.m_128471_("desligado")) return "desligado";
		NpcAuraRegras.Aura a = NpcAuraRegras.aura(meu.m_128461_("paleta"),
				meu.m_128441_("intensidade") ? meu.m_128459_("intensidade") : 1.0,
				meu.m_128461_("formato"), new ArrayList<>(), TAG);
		return a == null ? "" : a.texto();
	}

	/**
	 * Escreve (ou tira) o campo da entidade e reaplica na hora.
	 *
	 * @param limpa quando aura e null: true grava "desligado" (override), false
	 *              remove o campo (volta pra regra do servidor)
	 */
	public static void gravarCampo(Entity e, @Nullable NpcAuraRegras.Aura aura, boolean limpa) {
		// The change takes effect at once through aplicar, without waiting for a reload.
		CompoundTag dados = e.getPersistentData();
		if (aura != null) {
			CompoundTag meu = new CompoundTag();
			meu.m_128359_("paleta", aura.paleta());
			meu.m_128347_("intensidade", aura.intensidade());
			meu.m_128359_("formato", aura.formato());
			dados.m_128365_(TAG, meu);
		} else if (limpa) {
			CompoundTag meu = new CompoundTag();
			meu.m_128379_("desligado", true);
			dados.m_128365_(TAG, meu);
		} else {
			dados.m_128473_(TAG);
		}
		aplicar(e);
	}

	/* ---------------- Aplicacao ---------------- */

	/**
	 * Poe a aura desejada na entidade ou solta a nossa quando nao ha mais aura.
	 * Nao mexe em aura que outro sistema colocou.
	 *
	 * @return se a entidade ficou com a nossa aura depois dessa rodada
	 */
	public static boolean aplicar(@Nullable Entity e) {
		if (!(e instanceof LivingEntity) || e.m_9236_().f_46443_
				|| e instanceof Player || e.m_213877_()) return false;
		UUID id = e.m_20148_();
		AuraSilhuetaPedido meu = NOSSOS.get(id);
		// Fast path: with nothing of ours on the entity, no rules and no own field, no aura can
		// result.
		if (meu == null && regras().vazio() && !e.getPersistentData().m_128425_(TAG, 10)) {
			return false;
		}
		NpcAuraRegras.Aura aura = desejada(e);
		AuraSilhuetaPedido atual = AuraSilhuetaServidor.ativo(e);

		if (aura == null) {
			if (meu != null) {
				NOSSOS.remove(id);
				// Released only if the active request is still the one this service placed.
				// Another system's request is left in place.
				if (atual == meu) AuraSilhuetaServidor.soltar(e);
			}
			return false;
		}
		// A request from another system wins. Our old entry, if any, stays in NOSSOS.
		if (atual != null && atual != meu) return false;
		if (atual != null && mesmo(atual, aura)) return true;

		// The entry is stored before forcing, so the identity checks on the next run see this
		// request as ours.
		AuraSilhuetaPedido novo = aura.pedido();
		NOSSOS.put(id, novo);
		AuraSilhuetaServidor.forcar(e, novo);
		return true;
	}

	/** A aura no ar ja e a que a gente quer (evita repintura inutil). */
	private static boolean mesmo(AuraSilhuetaPedido atual, NpcAuraRegras.Aura aura) {
		// A null formato counts as "" so it can match an aura with an empty formato.
		String formato = atual.formato == null ? "" : atual.formato;
		return atual.paleta.equals(aura.paleta())
				&& Math.abs(atual.intensidade - aura.intensidade()) < 1.0E-4f
				&& formato.equals(aura.formato())
				&& atual.duracaoTicks < 0;
	}

	public static int quantos() {
		return NOSSOS.size();
	}

	/** Origem das regras ativas (caminho do arquivo ou "jar"). */
	public static String origem() {
		return origem;
	}

	/* ---------------- Eventos ---------------- */

	/** So enfileira: a aplicacao roda no tick, longe do meio do spawn. */
	@SubscribeEvent
	public static void aoEntrar(EntityJoinLevelEvent event) {
		if (event.getLevel().m_5776_()) return;
		Entity e = event.getEntity();
		if (!(e instanceof LivingEntity) || e instanceof Player) return;
		// Same early filter as in aplicar, so the queue only holds entities that could end up with
		// an aura.
		if (regras().vazio() && !NOSSOS.containsKey(e.m_20148_())
				&& !e.getPersistentData().m_128425_(TAG, 10)) {
			return;
		}
		PENDENTES.add(e);
	}

	/** Confere as fases e drena a fila de entradas. */
	@SubscribeEvent
	public static void aoTick(TickEvent.ServerTickEvent event) {
		// Runs once per server tick, in the END phase only.
		if (event.phase != TickEvent.Phase.END) return;
		conferirFases();
		if (PENDENTES.isEmpty()) return;
		// The queue is copied and cleared before the loop, so entities queued while applying wait
		// for the next tick and the list isn't changed mid-iteration.
		List<Entity> fila = new ArrayList<>(PENDENTES);
		PENDENTES.clear();
		for (Entity e : fila) {
			try {
				aplicar(e);
			} catch (RuntimeException ex) {
				LogUtil.error(Env.SERVER, "Aura dos NPCs: {} ({})", e, ex.toString());
			}
		}
	}

	/**
	 * A fase do chefao muda durante a luta, entao a cada 10 ticks (meio segundo)
	 * reaplicamos a aura nos chefoes das lutas, quando ha regras de luta ligadas.
	 */
	private static void conferirFases() {
		// Reads the field directly, so a tick never triggers a file load. It does nothing until
		// the rules have been loaded once.
		NpcAuraRegras r = regras;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		// Runs on ticks whose counter is a multiple of 10.
		if (r == null || server == null || server.m_129921_() % 10 != 0) return;
		if (!r.ligado || r.lutas().isEmpty()) return;
		for (Entity chefao : BossAuraFase.corpos()) {
			try {
				aplicar(chefao);
			} catch (RuntimeException ex) {
				LogUtil.error(Env.SERVER, "Aura dos NPCs: {} ({})", chefao, ex.toString());
			}
		}
	}

	/**
	 * Remocao definitiva (motivo que destroi a entidade) solta a entrada; saida
	 * sem destruir (chunk descarregado, troca de dimensao) mantem a entrada.
	 */
	@SubscribeEvent
	public static void aoSair(EntityLeaveLevelEvent event) {
		if (event.getLevel().m_5776_() || NOSSOS.isEmpty()) return;
		Entity e = event.getEntity();
		// Only removals whose reason destroys the entity drop the entry. Entries are keyed by
		// UUID, so an entity that comes back after an unload is still recognized as ours.
		if (e.m_146911_() != null && e.m_146911_().m_146965_()) {
			NOSSOS.remove(e.m_20148_());
		}
	}

	@SubscribeEvent
	public static void aoParar(ServerStoppedEvent event) {
		// Clears everything so a later server start reloads the file and carries no UUIDs from the
		// previous run.
		NOSSOS.clear();
		PENDENTES.clear();
		regras = null;
	}

	/* ---------------- Comandos ---------------- */

	/** /npcaura recarregar|status, com permissao nivel 2. */
	@SubscribeEvent
	public static void aoRegistrarComandos(RegisterCommandsEvent event) {
		CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
		d.register(Commands.m_82127_("npcaura")
				.requires(s -> s.m_6761_(2))
				.then(Commands.m_82127_("recarregar").executes(ctx -> {
					int vivos = recarregar();
					NpcAuraRegras r = regras();
					ctx.getSource().m_288197_(() -> Component.m_237113_("[Aura dos NPCs] recarregado de " + origem
							+ ": " + (r.ligado ? "ligado" : "DESLIGADO")
							+ ", " + r.tipos().size() + " tipo(s), " + r.npcs().size()
							+ " npc(s); " + vivos + " NPC(s) com aura agora"
							+ (r.problemas.isEmpty() ? "" : "; " + r.problemas.size() + " problema(s) no log")), true);
					// The command result is the number of NPCs holding our aura after the reload.
					return vivos;
				}))
				.then(Commands.m_82127_("status").executes(ctx -> {
					for (String linha : status()) {
						ctx.getSource().m_288197_(() -> Component.m_237113_(linha), false);
					}
					return quantos();
				})));
	}

	/** Texto curto de um veredito ("(o tipo)" sem regra, "sem aura" para SEM). */
	private static String texto(@Nullable NpcAuraRegras.Aura a) {
		return a == null ? "(o tipo)" : (a == NpcAuraRegras.SEM ? "sem aura" : a.texto());
	}

	/**
	 * Linhas de /npcaura status: status geral com a origem e quantos NPCs estao
	 * com aura, depois cada regra de tipo, de npc e de luta/fase, e por fim os
	 * problemas do arquivo.
	 */
	public static List<String> status() {
		NpcAuraRegras r = regras();
		List<String> linhas = new ArrayList<>();
		linhas.add("[Aura dos NPCs] " + (r.ligado ? "ligado" : "DESLIGADO")
				+ " (" + origem + "); " + quantos() + " NPC(s) com aura agora");
		for (Map.Entry<String, NpcAuraRegras.Aura> e : r.tipos().entrySet()) {
			linhas.add("  tipo " + e.getKey() + " = " + e.getValue().texto());
		}
		for (Map.Entry<String, NpcAuraRegras.Aura> e : r.npcs().entrySet()) {
			linhas.add("  npc " + e.getKey() + " = " + e.getValue().texto());
		}
		r.lutas().forEach((luta, fases) -> fases.forEach((fase, regra) -> linhas.add("  luta " + luta + " " + fase
				+ " = " + texto(regra.padrao())
				+ (regra.fases().isEmpty() ? "" : " | " + regra.fases().entrySet().stream()
						.map(f -> f.getKey() + ": " + texto(f.getValue()))
						.reduce((a, b) -> a + ", " + b).orElse("")))));
		for (String problema : r.problemas) linhas.add("  problema: " + problema);
		return linhas;
	}
}
