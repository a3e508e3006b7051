package com.dragonminez.champions.sagasuper.itens;

import com.dragonminez.champions.sagamotor.rede.SagaMotorRede;
import com.dragonminez.champions.sagamotor.rede.SagaMotorS2C;
import com.dragonminez.champions.sagasuper.navio.NavioEsferasRegras;
import com.dragonminez.champions.sagasuper.navio.NavioGuia;
import com.dragonminez.champions.sagasuper.navio.NavioMarcadores;
import com.dragonminez.champions.sagasuper.navio.NavioSaga;
import com.dragonminez.champions.sagasuper.navio.NavioSagaConfig;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.DeliverObjective;
import com.dragonminez.common.quest.objectives.ItemObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Os itens de cena das missões do Beerus, configurados em
 * {@code dragonminez/missoes/beerus_itens.json}: troca os objetivos da tabela pelo item da
 * história, entrega esses itens no tique do servidor e manda ao cliente os marcadores do
 * navio e a vitrine do bingo.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ItensDeCena {
    private ItensDeCena() {}

    private static final Logger LOG = LogUtils.getLogger();

    /** Onde o jogador guarda as últimas entregas de cada missão. */
    static final String TAG_JOGADOR = "dmz_t13_itens";
    /** Quantos tiques entre uma conferência e outra (10 = meio segundo). */
    private static final int PASSO_TIQUES = 10;
    /** Sem mudança, um estado não vazio é reenviado depois deste tanto de tiques. */
    private static final int REENVIO_TIQUES = 100;
    /** Perto o bastante para pegar o item do navio. */
    private static final double RAIO_COLETA = 2.0;
    /** Perto o bastante para a rede puxar o item depois do prazo. */
    private static final double RAIO_REDE = 8.0;
    /** Altura do centro do item acima do marcador. */
    private static final double CENTRO = 0.4;
    /** Altura do corpo do jogador acima dos pés. */
    private static final double CORPO = 0.9;
    /** O prazo dentro do raio da rede. */
    private static final long REDE_MS = 60_000L;

    // ---------- configuração ----------

    private static volatile ItensDeCenaTabela.Config CFG;
    private static volatile Path ARQ;
    /**
     * Long.MIN_VALUE matches no value data() returns, so the first check always reloads.
     */
    private static volatile long dataVista = Long.MIN_VALUE;
    private static volatile long conferidoEm;

    /** Aponta a configuração para outro arquivo e força a releitura. */
    public static void usarArquivo(Path path) {
        ARQ = path;
        // Clearing CFG makes the next cfg() reload at once, without waiting for the 2 s window.
        CFG = null;
        dataVista = Long.MIN_VALUE;
    }

    static Path arquivo() {
        Path a = ARQ;
        return a != null ? a : FMLPaths.CONFIGDIR.get()
                .resolve("dragonminez").resolve("missoes").resolve("beerus_itens.json");
    }

    /**
     * -1 means no file and -2 means the date could not be read. Both differ from any real date and
     * from each other, so moving between these states also triggers a reload.
     */
    private static long data() {
        try {
            Path path = arquivo();
            return Files.isRegularFile(path) ? Files.getLastModifiedTime(path).toMillis() : -1L;
        } catch (Throwable ignored) {
            return -2L;
        }
    }

    /** A configuração da hora — relê quando a data do arquivo muda (conferida a cada 2 s). */
    public static ItensDeCenaTabela.Config cfg() {
        ItensDeCenaTabela.Config c = CFG;
        long agora = System.currentTimeMillis();
        // c == null forces a reload whatever the clock says. Otherwise the file date is looked at
        // no more than once every 2000 ms.
        if (c == null || agora - conferidoEm > 2000) {
            conferidoEm = agora;
            long d = data();
            if (c == null || d != dataVista) c = recarregar();
        }
        return c;
    }

    /** Relê o arquivo e avisa se houve erro. Sem arquivo legível, valem os padrões. */
    public static synchronized ItensDeCenaTabela.Config recarregar() {
        dataVista = data();
        ItensDeCenaTabela.Config c;
        try {
            c = ItensDeCenaTabela.lerArquivo(arquivo());
        } catch (Throwable t) {
            c = ItensDeCenaTabela.Config.PADRAO;
        }
        if (!c.erro().isEmpty()) LOG.warn("[T13-ITENS] beerus_itens.json: {} (valem os padroes: tudo novo)", c.erro());
        CFG = c;
        return c;
    }

    /**
     * Any failure while reading the config counts as switched off.
     */
    public static boolean ligado(String chave) {
        try {
            return cfg().ligado(chave);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Troca, no mapa de missões, os objetivos da tabela pelo item da história. A troca só
     * acontece no objetivo que ainda é o do arquivo; os outros ficam como estão.
     */
    public static void aplicar(Map<String, Quest> quests) {
        try {
            // recarregar is called directly so the swap always uses a fresh read, not the cached
            // config. Objectives are replaced in place inside the given map.
            ItensDeCenaTabela.Config c = recarregar();
            int trocados = 0;
            int junto = 0;
            for (ItensDeCenaTabela.Troca t : ItensDeCenaTabela.tabela()) {
                if (!c.ligado(t.chave())) continue;
                Quest q = quests.get(t.missao());
                if (q == null || t.objetivo() >= q.getObjectives().size()) continue;
                Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(t.itemNovo()));
                if (item == null || item == Items.f_41852_) {
                    LOG.warn("[T13-ITENS] item {} nao registrado: {} obj {} fica como esta",
                            t.itemNovo(), t.missao(), t.objetivo());
                    continue;
                }
                QuestObjective atual = q.getObjectives().get(t.objetivo());
                QuestObjective novo = trocar(t, atual, item);
                if (novo == null) {
                    junto++;
                    LOG.info("[T13-ITENS] {} obj {} nao e o da i19 (editado pelo dono?): fica como esta",
                            t.missao(), t.objetivo());
                    continue;
                }
                q.getObjectives().set(t.objetivo(), novo);
                trocados++;
            }
            LOG.info("[T13-ITENS] {} objetivo(s) com o item da historia; {} fora do padrao ficaram como estavam; config: {}",
                    trocados, junto, c.ativo() ? (c.itens().isEmpty() ? "padrao" : c.itens().toString()) : "ativo:false");
        } catch (Throwable t) {
            LOG.warn("[T13-ITENS] a troca falhou (as missoes ficam como estao): {}", t.toString());
        }
    }

    /**
     * O objetivo com o item novo. Devolve null quando o objetivo não é o da tabela (item,
     * quantidade ou NPC diferentes).
     */
    public static QuestObjective trocar(ItensDeCenaTabela.Troca t, QuestObjective atual, Item item) {
        // A swap needs an exact match on the current item and quantity; a delivery also needs the
        // NPC to match. The new delivery keeps the NPC id of the current objective.
        if (!t.entrega() && atual instanceof ItemObjective io
                && t.itemHoje().equals(io.getItemId()) && io.getRequired() == t.qtd())
            return new ItemObjective(item, t.qtd());
        if (t.entrega() && atual instanceof DeliverObjective dlv
                && t.itemHoje().equals(dlv.getItemId()) && dlv.getRequired() == t.qtd()
                && dlv.matchesNpc(t.npc()))
            return new DeliverObjective(item, t.itemNovo(), t.qtd(), dlv.getNpcId());
        return null;
    }

    /** Já trocado: o objetivo usa o item da história. */
    static boolean jaTrocado(ItensDeCenaTabela.Troca t, QuestObjective atual) {
        // Unlike trocar, quantity is not compared. Only the new item, and the NPC for deliveries,
        // mark an objective as already swapped.
        if (!t.entrega())
            return atual instanceof ItemObjective io && t.itemNovo().equals(io.getItemId());
        return atual instanceof DeliverObjective dlv
                && t.itemNovo().equals(dlv.getItemId()) && dlv.matchesNpc(t.npc());
    }

    // ---------- as esferas ----------

    /** O desenho da esfera, conforme a chave {@code esferas}. */
    public static String desenhoEsferas(String nome) {
        return ItensDeCenaTabela.desenhoT7(ligado("esferas"), nome);
    }

    public static String itemEsferaId(String nome) {
        return ItensDeCenaTabela.itemT7(ligado("esferas"), nome);
    }

    /**
     * O item da esfera: a Esfera da Festa sai com a estrela pedida; um item não registrado
     * dá pilha vazia.
     */
    public static ItemStack itemEsfera(String nome, int qtd) {
        String id = itemEsferaId(nome);
        if ("dragonminez:esfera_festa".equals(id)) {
            return EsferaDaFesta.com(qtd);
        }
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(id));
        if (item != null && item != Items.f_41852_) return new ItemStack(item);
        return ItemStack.f_41583_;
    }

    // ---------- o tique de cada jogador ----------

    private static final class Estado {
        /** O último payload enviado: o mesmo payload todo tique é tráfego à toa. */
        String enviado;
        long enviadoEm;
        /** Quando cada marcador começou a ser visto perto (puxar pela rede). */
        final Map<String, Long> perto = new HashMap<>();
        long ultimo;
    }

    private static final Map<UUID, Estado> ESTADOS = new HashMap<>();
    private static long tique;

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The pre-increment counts every END tick, and only every PASSO_TIQUES-th tick runs the
        // per-player step.
        if (++tique % PASSO_TIQUES != 0) return;
        long agora = System.currentTimeMillis();
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            try {
                passo(player, agora);
            } catch (Throwable t) {
                LOG.debug("[T13-ITENS] passo: {}", t.toString());
            }
        }
    }

    static PlayerQuestData pqd(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .resolve().map(StatsData::getPlayerQuestData).orElse(null);
    }

    /** Se é a vez do objetivo, conforme os objetivos já cumpridos. */
    static boolean vez(PlayerQuestData q, String missao, Quest quest, int idx) {
        // An objective counts as done when its progress has reached its required amount.
        boolean[] done = new boolean[quest.getObjectives().size()];
        for (int i = 0; i < done.length; i++)
            done[i] = q.getObjectiveProgress(missao, i) >= quest.getObjectiveRequired(q, missao, i);
        return ItensDeCenaTabela.vez(done, idx, quest.isParallelObjectives());
    }

    /** O marcador do navio, ou o padrão quando ele não existe. */
    static double[] pontoNavio(NavioSagaConfig c, String marcador, double[] padrao) {
        NavioMarcadores.Ponto pt = c.ponto(marcador);
        return pt != null ? new double[]{pt.x(), pt.y(), pt.z()} : padrao;
    }

    static void passo(ServerPlayer player, long agora) {
        Estado est = ESTADOS.computeIfAbsent(player.m_20148_(), k -> new Estado());
        PlayerQuestData q = pqd(player);

        JsonArray itens = new JsonArray();
        JsonArray vitrine = new JsonArray();
        JsonArray pego = null;
        NavioSagaConfig.Ancora A = NavioSaga.ancora();
        NavioSagaConfig c = NavioSaga.cfg();
        boolean no = A != null && NavioSaga.naDimensao(A, player.m_9236_());

        if (q != null) {
            for (ItensDeCenaTabela.Troca t : ItensDeCenaTabela.tabela()) {
                if (!ligado(t.chave())) continue;
                String missao = t.missao();
                int idx = t.objetivo();
                if (!q.isQuestAccepted(missao) || q.isQuestCompleted(missao)) continue;
                Quest quest = QuestRegistry.getQuest(missao);
                if (quest == null || idx >= quest.getObjectives().size()) continue;
                QuestObjective atual = quest.getObjectives().get(idx);
                // Objectives that aplicar left untouched are skipped, so nothing is handed out for
                // them.
                if (!jaTrocado(t, atual)) continue;
                if (!vez(q, missao, quest, idx)) continue;
                int req = quest.getObjectiveRequired(q, missao, idx);
                int mochila = contar(player, t);
                int falta = ItensDeCenaTabela.falta(t.entrega(), req,
                        q.getObjectiveProgress(missao, idx), mochila);
                // Once nothing is missing, the pull timer for this objective is dropped, so a
                // later need starts counting from zero.
                if (falta <= 0) { est.perto.remove(missao + "#" + idx); continue; }

                if (t.fonte() == ItensDeCenaTabela.Fonte.NAVIO && A != null) {
                    if (!"esferas".equals(t.chave())) {
                        // O item do navio é pego perto do marcador, ou pela rede depois do prazo.
                        if (no && !player.m_5833_() && player.m_6084_()) {
                            double[] m = pontoNavio(c, t.marcador(), ItensDeCenaTabela.COZINHA_PUDIM);
                            double[] pt = A.ponto(new NavioMarcadores.Ponto(
                                    m[0], m[1], m[2], 0f));
                            // The distance is measured from the body (feet + CORPO) to the item
                            // centre (marker + CENTRO). Standing on the marker's level directly
                            // over it gives a vertical gap of 0.5, which is inside RAIO_COLETA.
                            double distancia = Math.sqrt(sq(player.m_20185_() - pt[0])
                                    + sq(player.m_20186_() + CORPO - (pt[1] + CENTRO))
                                    + sq(player.m_20189_() - pt[2]));
                            String chave = missao + "#" + idx;
                            boolean rede = false;
                            if (distancia > RAIO_COLETA) {
                                if (distancia <= RAIO_REDE) {
                                    // The first time a marker is seen within RAIO_REDE is stored
                                    // and kept while the player stays in that ring. For example,
                                    // entering at 5 blocks at agora = 0 and staying means the pull
                                    // happens on the first pass at or after 60 000 ms. Stepping
                                    // beyond RAIO_REDE resets the timer.
                                    rede = agora - est.perto.computeIfAbsent(chave, k -> agora) >= REDE_MS;
                                } else est.perto.remove(chave);
                            }
                            if (distancia <= RAIO_COLETA || rede) {
                                est.perto.remove(chave);
                                dar(player, t, falta, idx);
                                marcar(player, missao, idx, agora);
                                player.m_5661_(Component.m_237115_("dmz.itenscena.pudim.achou"), true);
                                if (rede) player.m_213846_(Component.m_237115_("dmz.itenscena.pudim.rede"));
                                player.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 1f, 1.5f);
                                player.m_6330_(SoundEvents.f_12019_, SoundSource.PLAYERS, 0.7f, 1.2f);
                                // O cliente recebe o ponto do item que acabou de ser pego.
                                pego = ponto(pt[0], pt[1], pt[2], t.itemNovo());
                                LOG.info("[T13-ITENS] {} achou {} no navio ({}{})",
                                        player.m_36316_().getName(), t.itemNovo(), missao, rede ? ", pela rede" : "");
                                // Picked-up ship items skip the general delivery below. If several
                                // are picked up in one pass, pego keeps only the last.
                                continue;
                            }
                            // Longe: o marcador vai para o cliente.
                            itens.add(ponto(pt[0], pt[1], pt[2], t.itemNovo()));
                            continue;
                        }
                        // Ship items are never handed out by the general path. When the player
                        // checks above fail, the item is neither given nor shown.
                        continue;
                    }
                    // As esferas da missão do bingo do navio não são entregues aqui.
                    if (c.ativo && c.esferas.ativo && missao.equals(c.esferas.missao)) continue;
                }

                // The timing rule lives in podeDar. It reads the time that marcar records right
                // after each delivery.
                if (!ItensDeCenaTabela.podeDar(ultimaEntrega(player, missao, idx), agora, mochila)) continue;
                // The item is given before the time is recorded. If dar returns early because the
                // item is not registered, the time is still recorded.
                dar(player, t, falta, idx);
                marcar(player, missao, idx, agora);
                player.m_213846_(Component.m_237115_(t.mensagem()));
                player.m_6330_(SoundEvents.f_12019_, SoundSource.PLAYERS, 0.8f, 1f);
                LOG.info("[T13-ITENS] {} recebeu {}x {} ({} obj {})",
                        player.m_36316_().getName(), falta, t.itemNovo(), missao, idx);
            }

            // A vitrine do bingo, enquanto a missão 20 está aceita e o jogador está no navio.
            if (ligado("esferas")
                    && no && q.isQuestAccepted("beerus_saga:20") && !q.isQuestCompleted("beerus_saga:20")) {
                double[][] centrais = ItensDeCenaTabela.vitrineBingo(pontoNavio(c, "cena.bingo", ItensDeCenaTabela.CENA_BINGO));
                for (int esfera = 0; esfera < centrais.length; esfera++) {
                    double[] pt = A.ponto(new NavioMarcadores.Ponto(centrais[esfera][0], centrais[esfera][1], centrais[esfera][2], 0f));
                    JsonArray ent = new JsonArray();
                    ent.add(r2(pt[0]));
                    ent.add(r2(pt[1]));
                    ent.add(r2(pt[2]));
                    // Stars are numbered from 1, one entry per showcase centre.
                    ent.add(esfera + 1);
                    vitrine.add(ent);
                }
            }
        }

        // The signature includes the anchor dimension, so a change of anchor triggers a resend
        // even with the same markers.
        String ass = (A == null ? "" : A.dimensao()) + "|" + itens + "|" + vitrine;
        boolean faltaNada = itens.isEmpty() && vitrine.isEmpty();
        // A payload goes out in three cases: an item was just picked up, the payload differs from
        // the last one sent (an empty one only if something non-empty was sent before), or a
        // non-empty payload is due for a refresh. tique counts every server tick, so
        // REENVIO_TIQUES of 100 means a refresh on every tenth pass.
        if (pego != null || (!ass.equals(est.enviado) && (!faltaNada || est.enviado != null))
                || (!faltaNada && tique - est.enviadoEm >= REENVIO_TIQUES)) {
            JsonObject msg = new JsonObject();
            msg.addProperty("cena", 1);
            if (A != null) msg.addProperty("dim", A.dimensao());
            msg.add("itens", itens);
            msg.add("vitrine", vitrine);
            if (pego != null) msg.add("pego", pego);
            SagaMotorRede.enviar(player, new SagaMotorS2C((byte) 21, msg));
            // Estado vazio já enviado não se repete.
            est.enviado = faltaNada ? null : ass;
            est.enviadoEm = tique;
        }
    }

    private static double sq(double v) {
        return v * v;
    }

    private static double r2(double v) {
        // Rounds to two decimals, e.g. 3.14159 becomes 3.14. This also keeps tiny position changes
        // from altering the signature.
        return Math.round(v * 100) / 100.0;
    }

    private static JsonArray ponto(double x, double y, double z, String item) {
        JsonArray arr = new JsonArray();
        arr.add(r2(x));
        arr.add(r2(y));
        arr.add(r2(z));
        arr.add(item);
        return arr;
    }

    // ---------- a mochila ----------

    /** Quantas dessas o jogador tem na mochila, com ou sem marca. */
    static int contar(ServerPlayer player, String itemId) {
        return contar(player, itemId, null);
    }

    /** Quantas dessas o jogador tem, só as da cena quando a troca manda. */
    static int contar(ServerPlayer player, ItensDeCenaTabela.Troca t) {
        return contar(player, t.itemNovo(), t.soDaCena() ? t.missao() : null);
    }

    /** Conta o item no inventário; com missão, só as pilhas marcadas por ela. */
    static int contar(ServerPlayer player, String itemId, String missao) {
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(itemId));
        if (item == null || item == Items.f_41852_) return 0;
        int n = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack st = player.m_150109_().m_8020_(i);
            // Counts are summed over every slot. With missao null, stacks count whether they carry
            // the scene tag or not.
            if (st.m_41720_() == item && (missao == null || daCena(st, missao))) n += st.m_41613_();
        }
        return n;
    }

    /** A pilha tem a marca de cena desta missão. */
    static boolean daCena(ItemStack st, String missao) {
        return st.m_41782_() && missao.equals(st.m_41783_().m_128461_("dmz_t13_cena"));
    }

    /**
     * O progresso de um objetivo de item preso à cena: o gravado, limitado ao que a mochila
     * tem com a marca. Devolve {@code -1} quando a barra fica como a missão a escreveu.
     */
    public static int progressoItem(ServerPlayer player, String questKey, int idx, int gravado) {
        try {
            if (player == null || questKey == null) return -1;
            ItensDeCenaTabela.Troca t = ItensDeCenaTabela.de(questKey, idx);
            if (t == null || !t.soDaCena() || t.entrega() || !ligado(t.chave())) return -1;
            Quest q = QuestRegistry.getQuest(questKey);
            if (q == null || idx >= q.getObjectives().size()
                    || !jaTrocado(t, q.getObjectives().get(idx))) return -1;
            // The recorded progress is clamped to [0, tagged items held]. For example, gravado 3
            // with 1 tagged item gives 1, and gravado -2 gives 0.
            return Math.min(Math.max(0, gravado), contar(player, t));
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Com a chave {@code esferas} ligada, ajusta a lista de esferas pelos marcadores do
     * navio. Desligado ou com erro, a lista passa intacta.
     */
    public static List<NavioEsferasRegras.Esfera> ajustarEsferas(NavioSagaConfig c,
                                                                 List<NavioEsferasRegras.Esfera> lista) {
        try {
            if (c == null || lista == null || !ligado("esferas")) return lista;
            return ItensDeCenaTabela.ajustarEsferas(lista,
                    i -> i >= 0 && i < c.esferas.lista.size() ? c.esferas.lista.get(i).marcador : null,
                    marcador -> c.pontos != null && c.pontos.containsKey(marcador));
        } catch (Throwable t) {
            return lista;
        }
    }

    static void dar(ServerPlayer player, ItensDeCenaTabela.Troca t, int qtd, int idx) {
        List<ItemStack> pilha = new ArrayList<>();
        // A Esfera da Festa sai uma por estrela.
        if ("dragonminez:esfera_festa".equals(t.itemNovo())) {
            // The star of each new sphere depends on how many of the item the player already holds
            // and on its position in this batch.
            int todas = contar(player, t.itemNovo());
            for (int i = 0; i < qtd; i++) pilha.add(EsferaDaFesta.com(ItensDeCenaTabela.estrelaDaVez(todas, i)));
        } else {
            Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(t.itemNovo()));
            if (item == null || item == Items.f_41852_) return;
            // Items the table treats as real spheres are never handed out here.
            if (ItensDeCenaTabela.esferaReal(t.itemNovo())) return;
            // Os outros itens levam a marca da missão que os entregou.
            ItemStack st = new ItemStack(item, qtd);
            // The mission tag lets contar, tirarDaCena and comer recognise this stack later.
            st.m_41784_().m_128359_("dmz_t13_cena", t.missao());
            pilha.add(st);
        }
        // Whatever does not fit in the inventory is dropped at the player.
        for (ItemStack stack : pilha) if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
        player.m_150109_().m_6596_();
    }

    // ---------- o arquivo do jogador ----------

    static CompoundTag guardado(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // The sub-compound is created on first use so that later reads and writes share the same
        // tag.
        if (!root.m_128425_("PlayerPersisted", 10)) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }

    static long ultimaEntrega(ServerPlayer player, String missao, int idx) {
        return guardado(player).m_128469_(TAG_JOGADOR)
                .m_128469_(missao).m_128454_("o" + idx);
    }

    static void marcar(ServerPlayer player, String missao, int idx, long agora) {
        CompoundTag root = guardado(player);
        CompoundTag tudo = root.m_128469_(TAG_JOGADOR);
        CompoundTag quest = tudo.m_128469_(missao);
        quest.m_128356_("o" + idx, agora);
        // Parents are written back so that compounds which were not stored before become part of
        // the player's data.
        tudo.m_128365_(missao, quest);
        root.m_128365_(TAG_JOGADOR, tudo);
    }

    static void zerar(ServerPlayer player, String missao) {
        CompoundTag root = guardado(player);
        CompoundTag tudo = root.m_128469_(TAG_JOGADOR);
        tudo.m_128473_(missao);
        // The whole tag is removed once no mission is left in it.
        if (tudo.m_128456_()) root.m_128473_(TAG_JOGADOR);
        else root.m_128365_(TAG_JOGADOR, tudo);
        Estado est = ESTADOS.get(player.m_20148_());
        // This clears the pull timers for every mission of the player, not only the one being
        // reset.
        if (est != null) est.perto.clear();
    }

    // ---------- o que o guia aponta ----------

    /**
     * A seta do guia para o item do navio que a missão pede na vez e que o jogador ainda
     * não tem na mochila; null quando não há.
     */
    public static NavioGuia.Alvo alvoGuia(ServerPlayer player, PlayerQuestData q,
                                          String missao, Quest quest) {
        try {
            if (player == null || q == null || quest == null) return null;
            if (!ligado("pudim")) return null;
            if (!q.isQuestAccepted(missao) || q.isQuestCompleted(missao)) return null;
            NavioSagaConfig.Ancora A = NavioSaga.ancora();
            if (A == null) return null;
            for (ItensDeCenaTabela.Troca t : ItensDeCenaTabela.daMissao(missao)) {
                if (t.fonte() != ItensDeCenaTabela.Fonte.NAVIO || t.marcador() == null) continue;
                if (t.objetivo() >= quest.getObjectives().size()) continue;
                if (!jaTrocado(t, quest.getObjectives().get(t.objetivo()))) continue;
                if (!vez(q, missao, quest, t.objetivo())) continue;
                // The arrow disappears once the player holds at least one matching item. Only the
                // first matching row of the mission is used.
                if (contar(player, t) > 0) continue;
                double[] m = pontoNavio(NavioSaga.cfg(), t.marcador(), ItensDeCenaTabela.COZINHA_PUDIM);
                double[] pt = A.ponto(new NavioMarcadores.Ponto(m[0], m[1], m[2], 0f));
                return new NavioGuia.Alvo(A.dimensao(),
                        (int) Math.floor(pt[0]), (int) Math.floor(pt[1]), (int) Math.floor(pt[2]),
                        "dmz.navio.guia.pudim");
            }
        } catch (Throwable t) {
            // Com erro, não há seta.
        }
        return null;
    }

    // ---------- a vida da quest ----------

    /** Missão da tabela começada: zera as entregas guardadas dela. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void comecou(DMZEvent.QuestStartEvent event) {
        // With the lowest priority this runs after the other listeners and does nothing if one of
        // them cancelled the event.
        if (event.isCanceled() || event.getPlayer() == null) return;
        if (ItensDeCenaTabela.daMissao(event.getQuestKey()).isEmpty()) return;
        zerar(event.getPlayer(), event.getQuestKey());
    }

    @SubscribeEvent
    public static void concluiu(DMZEvent.QuestCompletedEvent event) {
        ServerPlayer player = event.getPlayer();
        if (player == null) return;
        if (ItensDeCenaTabela.daMissao(event.getQuestKey()).isEmpty()) return;
        zerar(player, event.getQuestKey());
        // Concluída a 23, sai um pudim marcado por ela.
        if ("beerus_saga:23".equals(event.getQuestKey()) && ligado("pudim")
                && tirarDaCena(player, "dragonminez:pudim", "beerus_saga:23"))
            player.m_213846_(Component.m_237115_("dmz.itenscena.boo_pudim"));
    }

    /** Missão da tabela falhada: zera as entregas guardadas dela. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void falhou(DMZEvent.QuestFailEvent event) {
        if (event.isCanceled() || event.getPlayer() == null) return;
        if (ItensDeCenaTabela.daMissao(event.getQuestKey()).isEmpty()) return;
        zerar(event.getPlayer(), event.getQuestKey());
    }

    /**
     * Tira uma unidade do item marcado pela cena da missão (nunca mais que uma). Confere
     * item e marca.
     */
    static boolean tirarDaCena(ServerPlayer player, String itemId, String missao) {
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(itemId));
        if (item == null || item == Items.f_41852_) return false;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack st = player.m_150109_().m_8020_(i);
            if (st.m_41720_() == item && daCena(st, missao)) {
                // Only one item is taken, even from a larger stack, and the inventory is marked as
                // changed.
                st.m_41774_(1);
                player.m_150109_().m_6596_();
                return true;
            }
        }
        return false;
    }

    // ---------- o item de cena não se come ----------

    /** Comida com a marca da cena não pode ser comida. */
    @SubscribeEvent
    public static void comer(LivingEntityUseItemEvent.Start event) {
        ItemStack st = event.getItem();
        if (st.m_41619_() || !st.m_41782_()) return;
        if (!st.m_41783_().m_128441_("dmz_t13_cena")) return;
        if (!st.m_41614_()) return;
        // Cancelling at Start stops the use before it begins.
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer p)
            p.m_5661_(Component.m_237115_("dmz.itenscena.nao_comer"), true);
    }

    // ---------- a memória que some ----------

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        reenviar(event.getEntity());
    }

    @SubscribeEvent
    public static void trocouMundo(PlayerEvent.PlayerChangedDimensionEvent event) {
        reenviar(event.getEntity());
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        // After logging in again the player starts with a fresh state, so the first non-empty
        // payload is sent.
        ESTADOS.remove(event.getEntity().m_20148_());
    }

    /** O estado por jogador morre com o servidor. */
    @SubscribeEvent
    public static void parou(ServerStoppedEvent event) {
        ESTADOS.clear();
        // Resetting tique keeps enviadoEm values from a stopped server from being compared with
        // new counts.
        tique = 0;
    }

    /** Força o reenvio no próximo passo e esquece os marcadores vistos perto. */
    private static void reenviar(Player player) {
        Estado est = ESTADOS.get(player.m_20148_());
        if (est != null) {
            // "?" can never equal a signature, which always holds two "|". Because it is also
            // non-null, the next pass sends even an empty state.
            est.enviado = "?";
            est.perto.clear();
        }
    }
}
