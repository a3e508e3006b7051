package com.dragonminez.champions.npc.falas.cliente;

import com.dragonminez.champions.ambiente.api.ChampionsAmbienteCliente;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.herdeiro.cliente.HerdeiroCliente;
import com.dragonminez.champions.herdeiro.cliente.HerdeiroModelo;
import com.dragonminez.champions.npc.beerus.BeerusEntity;
import com.dragonminez.champions.npc.falas.FalasDeuses;
import com.dragonminez.champions.npc.falas.FalasEnsinamentos;
import com.dragonminez.champions.npc.whis.WhisEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Escolhe a fala e o gesto da conversa com os deuses (Bills, Whis), usando o
 * motor {@link FalasDeuses}.
 *
 * <p>Esta é só a borda de jogo: lê o estado real do jogador (raça, missão,
 * lugar, hora), o que foi falado há pouco (anti-repetição), se ele já conversou
 * com o Deus antes (apresentação), entrega o sorteio ao motor e agenda a
 * animação do gesto. Com {@code -Ddragonminez.champions.falasDeuses=false} nada
 * disto roda.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FalasDeusesCliente {

    private FalasDeusesCliente() {
    }

    private static final Random RNG = new Random();
    /**
     * The last three keys spoken per NPC id, passed to the engine so it can avoid repeats. Kept
     * for the session only; cleared on logout.
     */
    private static final Map<String, Deque<String>> RECENTES = new HashMap<>();

    /** Visto dormindo pela última vez: entity id -> millis. Alimenta o "acordou agora". */
    private static final Map<Integer, Long> SONO_VISTO = new HashMap<>();

    /** Gestos de animação agendados (ver {@link #agendarGesto}). */
    private static final List<Pendente> PENDENTES = new ArrayList<>();

    private static final String ARQUIVO = "falas_deuses_cliente.json";
    private static Set<String> conhecidos;

    /** Tiques de cliente contados enquanto há um mundo aberto. */
    private static long tiques;

    /** Até quanto tempo depois de ver um deus dormindo ele ainda "acordou agora". */
    static final long ACORDOU_MS = 20_000L;
    /** Atraso, em tiques, do gesto do Bills acordado. */
    static final int ATRASO_BILLS = 5;
    /** ...e dormindo no clique: ali ele demora (~2,5 s). */
    static final int ATRASO_BILLS_DORMIA = 50;
    /** Atraso, em tiques, do gesto do Whis. */
    static final int ATRASO_WHIS = 2;
    /** Tiques entre um gesto em laço do Whis e sua saída. */
    static final int LACO_WHIS = 80;

    /** Um gesto ainda a ser tocado, no {@link #tique} em que vence. */
    private record Pendente(int entidade, String clipe, long tique) {
    }

    /** Chave geral: `-Ddragonminez.champions.falasDeuses=false` desliga. */
    public static boolean ligado() {
        return !"false".equals(System.getProperty("dragonminez.champions.falasDeuses"));
    }

    /**
     * A grade de gestos, à parte da chave geral: cortar os gestos não corta a
     * conversa.
     */
    static boolean gestosLigados() {
        return !"false".equals(System.getProperty("dragonminez.champions.falasDeuses.gestos"));
    }

    /**
     * A fala escolhida para esta conversa, como componente traduzível.
     *
     * @return a fala, ou {@code null} quando não há fala própria (NPC não
     *     atendido, mod desligado ou chave ausente)
     */
    public static Component falaDaConversa(String npcId, int entidade, String estagioBruto) {
        String chave = chaveDaConversa(npcId, entidade, estagioBruto);
        return chave == null ? null : Component.m_237115_(chave);
    }

    /**
     * Sorteia a chave da fala, guarda-a no anti-repetição, marca o Deus como
     * conhecido na primeira conversa e agenda o gesto.
     */
    public static String chaveDaConversa(String npcId, int entidade, String estagioBruto) {
        // Checked before touching the client, so a disabled mod or an unhandled NPC costs nothing.
        if (!ligado() || !FalasDeuses.atende(npcId)) {
            return null;
        }
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) {
                return null;
            }
            // A negative id means no entity. Then no Bills/Whis state is read and no gesture is
            // scheduled.
            Entity e = entidade >= 0 ? mc.f_91073_.m_6815_(entidade) : null;
            FalasDeuses.Contexto ctx = contexto(mc, npcId, e, estagioBruto);
            Deque<String> recentes = RECENTES.computeIfAbsent(npcId, k -> new ArrayDeque<>());
            FalasDeuses.Fala fala = FalasDeuses.escolher(npcId, ctx, RNG, recentes);
            if (fala == null || !I18n.m_118936_(fala.chave())) {
                return null; // chave sumida do lang: melhor nenhuma fala que o nome cru
            }
            // Recorded only after the key is confirmed to exist, so a missing key never takes a
            // slot among the three.
            recentes.addLast(fala.chave());
            while (recentes.size() > 3) {
                recentes.removeFirst();
            }
            // The god becomes known only once an intro line was actually shown. A failed pick
            // leaves the intro for the next talk.
            if (ctx.primeiraVez) {
                conhecer(mc, npcId);
            }
            agendarGesto(e, fala.gesto(), ctx.dormiaNoClique);
            return fala.chave();
        } catch (RuntimeException | LinkageError ignored) {
            // a fala é enfeite: qualquer falha aqui não pode derrubar o diálogo
            return null;
        }
    }

    static FalasDeuses.Contexto contexto(Minecraft mc, String npcId, Entity e, String estagioBruto) {
        FalasDeuses.Contexto ctx = new FalasDeuses.Contexto().estagio(estagioBruto);

        // Without stats, race, rite, divine form and stage are simply not set on the context.
        StatsData s = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
        if (s != null) {
            RacaDivina raca = RacaDivina.de(s.getCharacter().getRaceName(), s.getStatus().isAndroidUpgraded());
            if (raca != null) {
                ctx.raca(raca.id);
                ctx.ritoFeito(DivinoFormas.ascendido(s, raca));
                ctx.formaDivina(s.getCharacter().hasActiveForm() && raca.ehForma(
                        s.getCharacter().getActiveFormGroup(), s.getCharacter().getActiveForm()));
            }
            // The two quest sources are merged with duplicates removed, so a quest counted in both
            // weighs once.
            Set<String> completadas = new LinkedHashSet<>(s.getPlayerQuestData().getCompletedQuestIds());
            completadas.addAll(s.getPlayerQuestData().getRewardChoices().completedQuests());
            // A etapa sai da maior missão concluída.
            ctx.etapa(FalasDeuses.etapa(FalasDeuses.maiorMissao(completadas)));
        }

        ctx.primeiraVez(!conhecido(mc, npcId));
        ctx.lugar(FalasDeuses.lugarDe(mc.f_91073_.m_46472_().m_135782_().toString()));
        // floorMod keeps the hour in 0..23999 even for negative time. For example, 37000 gives
        // 13000, which is night, and -1000 gives 23000, which is day.
        long hora = Math.floorMod(mc.f_91073_.m_46468_(), 24000L);
        ctx.noite(!mc.f_91073_.m_6042_().m_63967_() // dimensão de hora fixa não tem noite
                && hora >= 13000L && hora < 23000L);
        long agora = System.currentTimeMillis();
        if (e instanceof BeerusEntity beerus) {
            ctx.dormiaNoClique(beerus.isDormindo());
            Long visto = SONO_VISTO.get(beerus.m_19879_());
            // Counts as just woken when this Bills was seen asleep within the last 20 s. The
            // sightings come from the scan in the tick handler, which only covers 32 blocks around
            // the player.
            ctx.acordouAgora(visto != null && agora - visto <= ACORDOU_MS);
        }
        if (e instanceof WhisEntity) {
            ctx.billsDormindo(billsDormindoPerto(mc, e));
        }
        ctx.natal(natal());

        // Com a árvore deste mestre aberta no posto, a conversa pode trazer uma
        // lição sobre ela, com o gesto que a acompanha.
        HerdeiroModelo aberto = HerdeiroCliente.modeloAtual();
        boolean naAba = aberto != null && aberto.doPosto();
        ctx.posto(naAba ? aberto.arvore : "");
        String doMestre = FalasEnsinamentos.arvoreDoMestre(npcId);
        // A lesson is offered only when the tree open at the post belongs to this very master.
        if (naAba && doMestre != null && doMestre.equals(aberto.arvore)) {
            String licao = FalasEnsinamentos.licao(doMestre, EnsinamentosDoMestre.estados(aberto),
                    RNG, true);
            if (licao != null && I18n.m_118936_(licao)) {
                ctx.licao(licao, FalasEnsinamentos.gesto(npcId, licao));
            }
        }
        return ctx;
    }

    /** Fases do evento de Natal em que a fala muda. */
    static boolean natal() {
        String fase = ChampionsAmbienteCliente.natalFase();
        // Only these three phase names count. Null or any other phase means no Christmas line.
        return "TRANSFORMANDO".equals(fase) || "PRE_EVENTO".equals(fase) || "ZERADO".equals(fase);
    }

    /** Há algum Bills dormindo perto desta entidade? */
    private static boolean billsDormindoPerto(Minecraft mc, Entity de) {
        for (BeerusEntity beerus : mc.f_91073_.m_45976_(BeerusEntity.class,
                de.m_20191_().m_82400_(48.0))) {
            if (beerus.isDormindo()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Agenda a animação da fala, trocando qualquer gesto ainda pendente da mesma
     * entidade. O Bills demora mais quando estava dormindo no clique; um gesto
     * em laço do Whis ({@link FalasDeuses#LACOS_WHIS}) ganha também sua saída.
     */
    static void agendarGesto(Entity e, String gesto, boolean dormiaNoClique) {
        if (e == null || gesto == null || !gestosLigados()) {
            return;
        }
        int id = e.m_19879_();
        // Dropping earlier entries for this entity also drops a pending Whis "_out" exit.
        PENDENTES.removeIf(p -> p.entidade() == id); // o clique mais novo é o que vale
        if (e instanceof BeerusEntity) {
            if (!FalasDeuses.GESTOS_BILLS.contains(gesto)) {
                return;
            }
            // Due ticks are counted on the local tick counter. At 20 ticks per second, 5 ticks is
            // 0.25 s and 50 ticks is 2.5 s.
            PENDENTES.add(new Pendente(e.m_19879_(), gesto,
                    tiques + (dormiaNoClique ? ATRASO_BILLS_DORMIA : ATRASO_BILLS)));
        } else if (e instanceof WhisEntity) {
            if (!FalasDeuses.GESTOS_WHIS.contains(gesto)) {
                return;
            }
            PENDENTES.add(new Pendente(e.m_19879_(), gesto, tiques + ATRASO_WHIS));
            if (FalasDeuses.LACOS_WHIS.contains(gesto)) {
                // The loop gesture plays at tick +2 and its exit at +82, about 4 s later.
                PENDENTES.add(new Pendente(e.m_19879_(), gesto + "_out",
                        tiques + ATRASO_WHIS + LACO_WHIS));
            }
        }
    }

    /**
     * Toca na hora certa os gestos agendados, e a cada meio segundo anota os
     * Bills dormindo ao redor.
     */
    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent ev) {
        if (ev.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // With no world, all queued gestures and sightings are dropped and the counter does not
        // advance.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            PENDENTES.clear();
            SONO_VISTO.clear();
            return;
        }
        tiques++;
        // Um tique mal tratado não pode matar o relógio: descarta e segue vivo.
        try {
            if (!PENDENTES.isEmpty()) {
                Iterator<Pendente> it = PENDENTES.iterator();
                while (it.hasNext()) {
                    Pendente p = it.next();
                    // An entry is due once its tick is at or below the counter. Removal goes
                    // through the iterator so the list can shrink mid-loop.
                    if (p.tique() > tiques) {
                        continue;
                    }
                    it.remove();
                    // An entity that is gone or of another type just consumes its entry, with
                    // nothing played.
                    Entity e = mc.f_91073_.m_6815_(p.entidade());
                    if (e instanceof BeerusEntity beerus) {
                        beerus.tocar(p.clipe());
                    } else if (e instanceof WhisEntity whis) {
                        whis.triggerAnim("gesture", p.clipe());
                    }
                }
            }
            // The sleep scan runs every 10th tick, about twice a second. Due gestures still play
            // when the mod is off.
            if (!ligado() || tiques % 10 != 0) {
                return;
            }
            long agora = System.currentTimeMillis();
            for (BeerusEntity beerus : mc.f_91073_.m_45976_(BeerusEntity.class,
                    mc.f_91074_.m_20191_().m_82400_(32.0))) {
                if (beerus.isDormindo()) {
                    SONO_VISTO.put(beerus.m_19879_(), agora);
                }
            }
            // Pruning waits until more than 32 ids are held. Older entries are already past
            // ACORDOU_MS, so they no longer count as just woken.
            if (SONO_VISTO.size() > 32) {
                SONO_VISTO.entrySet().removeIf(en -> agora - en.getValue() > ACORDOU_MS);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Clearing the queue keeps a bad entry from failing again on every tick.
            PENDENTES.clear();
        }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut ev) {
        PENDENTES.clear();
        SONO_VISTO.clear();
        // Known gods are not cleared here. They live on disk and are keyed per player.
        RECENTES.clear();
    }

    // --- Quem você já conheceu, salvo em disco -------------------------------

    /** Identifica o par jogador + Deus no arquivo de conhecidos. */
    private static String id(Minecraft mc, String npcId) {
        // The key pairs the player with the NPC id, so one file serves several players on the same
        // client.
        return mc.f_91074_.m_20148_() + "|" + npcId;
    }

    static boolean conhecido(Minecraft mc, String npcId) {
        // Loaded once per run and never reread. Later changes to the file are not seen until
        // restart.
        if (conhecidos == null) {
            conhecidos = ler(mc);
        }
        return conhecidos.contains(id(mc, npcId));
    }

    /** Marca o Deus como conhecido; o arquivo só é regravado no primeiro contato. */
    static void conhecer(Minecraft mc, String npcId) {
        if (conhecidos == null) {
            conhecidos = ler(mc);
        }
        // add returns false for an already known pair, so the file is written only when a new pair
        // appears.
        if (!conhecidos.add(id(mc, npcId))) {
            return;
        }
        try {
            Path arquivo = arquivo(mc);
            Files.createDirectories(arquivo.getParent());
            JsonObject json = new JsonObject();
            json.addProperty("_comentario", "DMZ Champions (cliente): com quem voce ja conversou (Bills/Whis), para a fala de apresentacao sair so na 1a vez. Pode apagar.");
            JsonArray lista = new JsonArray();
            // The whole set is rewritten each time, not just the new pair.
            for (String c : conhecidos) {
                lista.add(c);
            }
            json.add("conhecidos", lista);
            Files.writeString(arquivo, new Gson().toJson(json), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // sem salvar o conhecido, a apresentação se repete na próxima sessão: inofensivo
        }
    }

    private static Set<String> ler(Minecraft mc) {
        Set<String> lido = new LinkedHashSet<>();
        try {
            Path arquivo = arquivo(mc);
            if (!Files.isRegularFile(arquivo)) {
                return lido;
            }
            // Content that is not a JSON object throws and yields an empty set. A bad element
            // mid-list keeps the pairs read before it.
            JsonObject json = JsonParser.parseString(Files.readString(arquivo, StandardCharsets.UTF_8)).getAsJsonObject();
            if (json.has("conhecidos")) {
                for (JsonElement c : json.getAsJsonArray("conhecidos")) {
                    lido.add(c.getAsString());
                }
            }
        } catch (Exception ignored) {
            // arquivo quebrado: começa do zero, sem derrubar a fala
        }
        return lido;
    }

    private static Path arquivo(Minecraft mc) {
        return mc.f_91069_.toPath().resolve("config").resolve("dragonminez").resolve(ARQUIVO);
    }
}
