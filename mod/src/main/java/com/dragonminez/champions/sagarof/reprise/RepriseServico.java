/*
 * Keeps each player's Reprise record (per-boss bits, best times, receipts and operation ids) as
 * NBT inside the player's persistent data, and runs Reprise fights for bosses the player already
 * beat in the RoF saga. A start request, from a command path or a client packet routed through c2s
 * with subtype 7, goes through iniciar. iniciar checks switches, tower opening, victory and busy
 * state, builds the boss from the original mission's kill objective, scales it by eligible group
 * size, spawns it and maps every eligible member to it in ATIVAS. When the fight ends, terminou
 * scores each member into their book, clears their ATIVAS entry and reports.
 */
package com.dragonminez.champions.sagarof.reprise;

import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.divino.patamar2.Patamar2Portas;
import com.dragonminez.champions.sagarof.RofIds;
import com.dragonminez.champions.sagarof.SagaPortas;
import com.dragonminez.champions.sagarof.lutas.RofLutas;
import com.dragonminez.champions.sagarof.lutas.RofRede;
import com.dragonminez.champions.sagarof.missoes.RofSagaConfig;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Serviço da Reprise da saga RoF: livro pessoal de estrelas e recordes, início das lutas de
 * reprise ({@link #iniciar}) e contabilização do resultado ({@link #terminou}). Instalado como
 * {@link SagaPortas.Reprise} na abertura do servidor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class RepriseServico implements SagaPortas.Reprise {

    /** Marca gravada no persistent data do chefe de uma Reprise. */
    public static final String MARCA = "champions_rof_reprise";

    /** Chave do livro da Reprise dentro de PlayerPersisted. */
    static final String NBT = "champions_rof_reprise";

    /** Propriedade JVM: após qual missão a torre da Reprise abre. */
    public static final String JVM_APOS = "dragonminez.champions.rofReprise.aposMissao";

    /**
     * Reason codes returned by iniciar and conceder. c2s appends a non-empty code to
     * "rof.lutas.reprise.recusa." to build the refusal message, so renaming a value also changes
     * which translation key is looked up.
     */
    public static final String OK = "";
    public static final String DESLIGADA = "reprise_desligada";
    public static final String CHEFE_INVALIDO = "chefe_invalido";
    public static final String FECHADA = "reprise_fechada";
    public static final String NAO_VENCIDO = "chefe_nao_vencido";
    public static final String EM_LUTA = "em_luta";
    public static final String SEM_CORPO = "sem_corpo";
    public static final String SEM_LUGAR = "sem_lugar";

    /**
     * Public view of a configured boss. chefe(kmid) fills it from RepriseRegras.Chefe and keeps
     * only luta, regra and fracao.
     */
    public record ChefeDaReprise(String luta, String regra, double fracao) {
    }

    /** Jogador → chefe vivo da Reprise dele. */
    private static final Map<UUID, UUID> ATIVAS = new HashMap<>();

    /** As regras atuais, relidas do config a cada chamada; padrão se a leitura falhar. */
    public static RepriseRegras regras() {
        // Any runtime or linkage failure while reading the "reprise" section falls back to
        // RepriseRegras.ler(null), so callers always receive a rule set and never an exception.
        try {
            return RepriseRegras.ler(RofLutas.obj(RofSagaConfig.get(), "reprise"));
        } catch (RuntimeException | LinkageError e) {
            return RepriseRegras.ler(null);
        }
    }

    /** Depois de qual missão concluída a torre abre (entre 1 e 40, padrão 40). */
    public static int aposMissao() {
        // The system property is clamped into 1..40. An unset property gives 40, 0 gives 1 and 55
        // gives 40.
        return Math.max(1, Math.min(40, Integer.getInteger(JVM_APOS, 40)));
    }

    public static ChefeDaReprise chefe(String kmid) {
        // Returns null when the rules have no entry for kmid. Callers must check for null before
        // reading the record.
        RepriseRegras.Chefe c = regras().chefe(kmid);
        return c == null ? null : new ChefeDaReprise(c.luta(), c.regra(), c.fracao());
    }

    public static long tempoMs(String kmid) {
        // The seconds value is cast to long before it is multiplied by 1000, so the multiplication
        // is done in long arithmetic. A limit of 90 s gives 90000 ms.
        return (long) regras().tempoS(kmid) * 1000L;
    }

    /** A forma II do Saiyan está de fato no jogo? Sem ela, não se dá prêmio de forma. */
    public static boolean formaNoJogo() {
        try {
            return !Patamar2Portas.patamar().formaJson("saiyan", 2).isEmpty();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** A forma ativa do jogador pela comporta do patamar; 0 se ela falhar. */
    public static int patamarAtivo(ServerPlayer p) {
        try {
            return Patamar2Portas.patamar().patamarAtivo(p);
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }

    /** Serial da lista de chefes (nunca negativo). */
    public static int serial(List<String> kmids) {
        // The mask clears the sign bit of the list's hashCode. A hash of -5 (0xFFFFFFFB) becomes
        // 0x7FFFFFFB = 2147483643. The client echoes this value back, and c2s compares it to tell
        // whether both sides index the same boss list.
        return kmids.hashCode() & 0x7fffffff;
    }

    // ----- livro pessoal (PlayerPersisted) -----

    public static RepriseLivro livro(ServerPlayer p) {
        RepriseLivro L = new RepriseLivro();
        // Reads the PlayerPersisted sub-compound. If it or the Reprise compound is missing, the
        // check below returns an empty book instead of failing.
        CompoundTag persistido = p.getPersistentData().m_128469_("PlayerPersisted");
        // 10 = compound
        if (!persistido.m_128425_(NBT, 10))
            return L;
        CompoundTag r = persistido.m_128469_(NBT);
        Map<String, Integer> bits = new LinkedHashMap<>();
        Map<String, Long> recordes = new LinkedHashMap<>();
        // Missing "bits" or "recorde" entries read as empty compounds, so a partly written record
        // still loads with empty maps.
        CompoundTag b = r.m_128469_("bits"), rc = r.m_128469_("recorde");
        for (String k : b.m_128431_())
            bits.put(k, b.m_128451_(k));
        for (String k : rc.m_128431_())
            recordes.put(k, rc.m_128454_(k));
        List<String> recibos = new ArrayList<>();
        List<String> ops = new ArrayList<>();
        // 8 = string
        ListTag rec = r.m_128437_("recibos", 8);
        // The string-typed lists are read in stored order, so receipts and ops reach carregar in
        // the order guardar wrote them.
        ListTag opsTag = r.m_128437_("ops", 8);
        for (int i = 0; i < rec.size(); i++)
            recibos.add(rec.m_128778_(i));
        for (int i = 0; i < opsTag.size(); i++)
            ops.add(opsTag.m_128778_(i));
        // All four collections are handed over in one call, so the book is only filled after the
        // whole NBT has been read.
        L.carregar(bits, recordes, recibos, ops);
        return L;
    }

    static void guardar(ServerPlayer p, RepriseLivro L) {
        // The Reprise compound is rebuilt from scratch on every save. Entries the book no longer
        // holds disappear rather than lingering in NBT.
        CompoundTag r = new CompoundTag();
        CompoundTag b = new CompoundTag();
        CompoundTag rc = new CompoundTag();
        L.todosBits().forEach(b::m_128405_);
        L.todosRecordes().forEach(rc::m_128356_);
        ListTag recibos = new ListTag(), ops = new ListTag();
        for (String s : L.recibos())
            recibos.add(StringTag.m_129297_(s));
        for (String s : L.ops())
            ops.add(StringTag.m_129297_(s));
        r.m_128365_("bits", b);
        r.m_128365_("recorde", rc);
        r.m_128365_("recibos", recibos);
        r.m_128365_("ops", ops);
        // PlayerPersisted is put back into the persistent data after the write. This matters when
        // it did not exist yet, because the fetched compound would then be a fresh one that the
        // persistent data does not hold.
        CompoundTag persistente = p.getPersistentData();
        CompoundTag persistido = persistente.m_128469_("PlayerPersisted");
        persistido.m_128365_(NBT, r);
        persistente.m_128365_("PlayerPersisted", persistido);
    }

    // ----- SagaPortas.Reprise -----

    @Override
    public String estadoJson(ServerPlayer p) {
        // Builds the client status as a JSON string. It re-reads the rules and the book once and
        // reports each configured boss in rule order, with its rule, victory flag, stars, bits,
        // record, time limit and optional body id.
        RepriseRegras regras = regras();
        RepriseLivro L = livro(p);
        List<String> chefes = regras.chefes();
        JsonObject j = new JsonObject();
        // Reported as active only when both the Reprise config switch and the RoF fights switch
        // are on, matching the first check in iniciar.
        j.addProperty("ativo", regras.ativo && RofLutas.ativas());
        j.addProperty("aberta", aberta(p));
        j.addProperty("serial", serial(chefes));
        j.addProperty("vida", regras.vida);
        j.addProperty("dano", regras.dano);
        j.addProperty("grupoPorJogador", regras.grupoPorJogador);
        JsonArray arrChefes = new JsonArray();
        for (String c : chefes) {
            JsonObject ch = new JsonObject();
            ch.addProperty("id", c);
            ch.addProperty("regra", regras.regra(c));
            ch.addProperty("vencido", vencido(p, c));
            ch.addProperty("estrelas", L.estrelas(c));
            ch.addProperty("bits", L.bits(c));
            ch.addProperty("recordeMs", L.recorde(c));
            ch.addProperty("tempoS", regras.tempoS(c));
            // The body id is sent only when the boss entry exists and its rosto is not empty;
            // otherwise the key is left out.
            RepriseRegras.Chefe cf = regras.chefe(c);
            if (cf != null && !cf.rosto().isEmpty())
                ch.addProperty("corpo", cf.rosto());
            arrChefes.add(ch);
        }
        j.add("chefes", arrChefes);
        JsonArray recibos = new JsonArray();
        for (String r : L.recibos())
            recibos.add(r);
        j.add("recibos", recibos);
        // True when the book's receipts include RECIBO_TITULO, the same receipt that triggers the
        // title message in mensagem.
        j.addProperty("vistoPeloWhis", L.recibos().contains(RepriseLivro.RECIBO_TITULO));
        return j.toString();
    }

    @Override
    public int estrelas(ServerPlayer p, String kmid) {
        // The id is normalized with semReprise first, so stars are looked up under the same id
        // that terminou stores them under.
        return livro(p).estrelas(RofLutas.semReprise(kmid));
    }

    @Override
    public String iniciar(ServerPlayer p, String kmid) {
        // The interface entry point never skips the tower-opening check.
        return iniciar(p, kmid, false);
    }

    @Override
    public String conceder(ServerPlayer p, String kmid, int estrelas, String op) {
        // Grants stars directly, without a fight. The boss must exist in the current rules. The
        // book is saved right after granting, and the op id and any new receipts are logged.
        RepriseRegras regras = regras();
        String chefe = RofLutas.semReprise(kmid);
        if (!regras.temChefe(chefe))
            return CHEFE_INVALIDO;
        RepriseLivro L = livro(p);
        // The full boss list is passed in, so the book can decide which receipts the grant newly
        // earns.
        List<String> novos = L.conceder(chefe, estrelas, op, regras.chefes());
        guardar(p, L);
        LogUtils.getLogger().info(
                "[sf7 reprise] {} recebeu {} estrela(s) em {} (op {}): recibos novos {}",
                p.m_36316_().getName(), estrelas, chefe, op, novos);
        return OK;
    }

    @Override
    public String recarregar() {
        RepriseRegras regras = regras();
        // Reports a problem only when the Reprise is switched on but lists no bosses. A disabled
        // Reprise with no bosses still reads as OK.
        return regras.chefes().isEmpty() && regras.ativo ? "reprise_sem_chefes" : OK;
    }

    /**
     * {@code ignorarAbertura} pula apenas a checagem de abertura da torre.
     */
    public static String iniciar(ServerPlayer p, String kmid, boolean ignorarAbertura) {
        // Checks run in a fixed order, and the first failure decides the reason. A disabled
        // Reprise reports DESLIGADA even for an unknown boss.
        RepriseRegras regras = regras();
        // A null id is treated as an empty string and the id is trimmed before normalizing, so an
        // unknown or blank id ends in CHEFE_INVALIDO.
        String chefe = RofLutas.semReprise(kmid == null ? "" : kmid.trim());
        if (!RofLutas.ativas() || !regras.ativo)
            return DESLIGADA;
        if (!regras.temChefe(chefe))
            return CHEFE_INVALIDO;
        if (!ignorarAbertura && !aberta(p))
            return FECHADA;
        // The player must have completed the mission mapped to this boss (see vencido).
        if (!vencido(p, chefe))
            return NAO_VENCIDO;
        // Refused while the player has any boss-fight description or a live Reprise boss. emCurso
        // also prunes a dead or vanished boss from ATIVAS here.
        if (!BossFightService.descricoesDo(p).isEmpty() || emCurso(p))
            return EM_LUTA;

        // O chefe da Reprise sai do objetivo de abate da missão original.
        BossFightDef bfFonte = BossFightDefs.porId(chefe);
        // Both the source boss definition and its Reprise fight definition must exist, although
        // only the source is used below to find the mission.
        BossFightDef bfLuta = BossFightDefs.porId(RofIds.lutaReprise(chefe));
        if (bfFonte == null || bfLuta == null)
            return CHEFE_INVALIDO;
        // The mission key and objective index come from the source definition. An index outside
        // the objective list, or a missing quest, gives SEM_CORPO.
        String chave = bfFonte.missao.chave();
        Quest missao = QuestRegistry.getQuest(chave);
        int objetivo = bfFonte.missao.objetivo();
        if (missao == null || objetivo < 0 || objetivo >= missao.getObjectives().size())
            return SEM_CORPO;
        // Only a kill objective can supply the boss type and its scaled stats. Any other objective
        // type gives SEM_CORPO.
        if (!(missao.getObjectives().get(objetivo) instanceof KillObjective puxao))
            return SEM_CORPO;

        // Returns SEM_CORPO when the objective's entity type cannot be resolved or cannot create
        // an entity in the player's level.
        EntityType<?> tipo = puxao.resolveEntityType();
        ServerLevel nivel = p.m_284548_();
        Entity corpo = tipo == null ? null : tipo.m_20615_(nivel);
        if (corpo == null)
            return SEM_CORPO;

        // Vida conforme o tamanho do grupo elegível; multiplicadores sobre a escala da missão.
        int grupoElegivel = grupo(p, chave).size();
        // The health multiplier depends on the eligible group size. That size counts the owner
        // plus members in range who completed the same mission.
        double carta = regras.vidaPara(grupoElegivel);
        double multAtk = regras.dano;
        // Melee and ki damage are the mission's scaled kill values times the rules' damage
        // multiplier. For example, 40 scaled melee and dano 1.5 gives 60.
        double atk = missao.getScaledKillMeleeDamage(puxao, 1) * multAtk;
        double ki = missao.getScaledKillKiDamage(puxao, 1) * multAtk;

        // Placement happens before the NBT marks are written. With no free spot, nothing is
        // spawned and ATIVAS stays unchanged.
        Vec3 lugar = lugar(p, corpo);
        if (lugar == null)
            return SEM_LUGAR;
        // The yaw is the player's yaw plus 180 degrees, so the boss starts out facing the player.
        corpo.m_7678_(lugar.f_82479_, lugar.f_82480_, lugar.f_82481_, p.m_146908_() + 180f, 0f);

        // Marcas da missão no persistent data do chefe.
        CompoundTag pd = corpo.getPersistentData();
        pd.m_128359_("dmz_quest_key", chave);
        pd.m_128405_("dmz_quest_objective_index", objetivo);
        pd.m_128359_("dmz_quest_owner", p.m_20149_());
        pd.m_128359_("dmz_saga_id", "rof_saga");
        // Health is the mission's scaled kill health times the group multiplier. Melee and ki are
        // stored already multiplied.
        pd.m_128347_("dmz_quest_hp", missao.getScaledKillHealth(puxao, 1) * carta);
        pd.m_128347_("dmz_quest_melee", atk);
        pd.m_128347_("dmz_quest_ki", ki);
        if (puxao.getTextureVariant() >= 0)
            pd.m_128405_("dmz_quest_texture_variant", puxao.getTextureVariant());
        // The AI tier is raised to at least 1 even when the objective gives 0 or less.
        pd.m_128405_("dmz_quest_ai_tier", Math.max(1, puxao.getAiTier()));
        if (!puxao.isCanTransform())
            pd.m_128379_("dmz_quest_no_transform", true);
        // MARCA holds the normalized boss id, which marks this entity as a Reprise boss rather
        // than a normal mission kill.
        pd.m_128359_(MARCA, chefe);

        // Spawn; todo o grupo elegível passa a apontar para este chefe.
        if (!nivel.m_7967_(corpo))
            return SEM_LUGAR;
        // Every eligible member gets the same boss UUID, so each of them is refused with EM_LUTA
        // while the boss lives. The group is recomputed here rather than reusing the earlier
        // count.
        for (ServerPlayer membro : grupo(p, chave))
            ATIVAS.put(membro.m_20148_(), corpo.m_20148_());
        // Only the player who started the fight gets the start message, not the other members.
        p.m_213846_(Component.m_237110_("rof.lutas.reprise.comeca",
                Component.m_237115_("rof.lutas.chefe." + RofLutas.curto(chefe)),
                Component.m_237115_("rof.lutas.reprise.regra." + regras.regra(chefe))));
        LogUtils.getLogger().info(
                "[sf7 reprise] {} abriu a Reprise de {} (grupo {}, vida x{}, dano x{}, regra {})",
                p.m_36316_().getName(), chefe, grupoElegivel, String.format(Locale.ROOT, "%.2f", carta), multAtk, regras.regra(chefe));
        return OK;
    }

    /** O jogador + quem do grupo também concluiu a missão do chefe, na mesma dimensão e a até 48 blocos. */
    static List<ServerPlayer> grupo(ServerPlayer dono, String chaveCerta) {
        // The owner is always the first entry, even when the party lookup fails.
        List<ServerPlayer> r = new ArrayList<>();
        r.add(dono);
        try {
            // Any runtime exception from the party lookup or the mission check is swallowed,
            // leaving whoever was added before the failure.
            for (ServerPlayer m : PartyManager.getAllPartyMembers(dono)) {
                // Squared distance against 48*48 = 2304. A member 50 blocks away (2500) is
                // skipped, one at 48 blocks is kept.
                if (m == null || m == dono || m.m_9236_() != dono.m_9236_()
                        || m.m_20280_(dono) > 48 * 48)
                    continue;
                // Only members who completed the boss's mission are eligible. Others nearby do not
                // join or change the scaling.
                if (SagaPortas.missoes().concluida(m, chaveCerta))
                    r.add(m); // elegível: concluiu a missão do chefe
            }
        } catch (RuntimeException ignored) {
        }
        return r;
    }

    /**
     * Tells whether the player's mapped boss is still alive. A missing or dead boss drops the
     * entry as a side effect.
     */
    private static boolean emCurso(ServerPlayer p) {
        UUID id = ATIVAS.get(p.m_20148_());
        if (id == null)
            return false;
        // The boss is looked up by UUID only in the player's current level.
        Entity e = p.m_284548_().m_8791_(id);
        // A stale entry is removed so the player can start a new Reprise without a server restart.
        if (e == null || !e.m_6084_()) {
            ATIVAS.remove(p.m_20148_());
            return false;
        }
        return true;
    }

    /**
     * The tower is open once the mission numbered aposMissao() is complete. Failures in the
     * mission gate read as closed.
     */
    public static boolean aberta(ServerPlayer p) {
        try {
            return SagaPortas.missoes().concluida(p, RofIds.chave(aposMissao()));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * A boss counts as beaten when the mission number from RofLutas is positive and that mission
     * is complete. A number of 0 or below, or any exception, gives false.
     */
    public static boolean vencido(ServerPlayer p, String kmid) {
        int siglas = RofLutas.missao(kmid);
        try {
            return siglas > 0 && SagaPortas.missoes().concluida(p, RofIds.chave(siglas));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Um lugar livre para o chefe, à frente do dono na horizontal do olhar (7, 5 ou 3 blocos),
     * subindo de 0 a 3 blocos.
     */
    private static Vec3 lugar(ServerPlayer p, Entity corpo) {
        // Only the horizontal part of the look direction is used, so looking up or down does not
        // lift the target point.
        Vec3 olhar = p.m_20154_();
        Vec3 frente = new Vec3(olhar.f_82479_, 0, olhar.f_82481_);
        // Looking almost straight up or down leaves a near-zero horizontal vector, so +Z is used
        // instead of normalizing it.
        if (frente.m_82556_() < 1.0E-4)
            frente = new Vec3(0, 0, 1);
        else
            frente = frente.m_82541_();
        // Nearer distances are tried only after every height at a farther one fails: up to 3 × 4 =
        // 12 candidates, and the first free one wins.
        for (double dist : new double[] {7, 5, 3}) {
            Vec3 alvo = p.m_20182_().m_82549_(frente.m_82490_(dist));
            BlockPos base = BlockPos.m_274446_(alvo);
            for (int sobe = 0; sobe <= 3; sobe++) {
                BlockPos em = base.m_6630_(sobe);
                // The candidate keeps the exact x and z but takes the block-aligned y. A player at
                // y=64.5 gives tries at 64, 65, 66 and 67.
                Vec3 cand = new Vec3(alvo.f_82479_, em.m_123342_(), alvo.f_82481_);
                // A spot is accepted when the boss type's bounding box, placed at the candidate,
                // collides with nothing in the level.
                if (p.m_284548_().m_45756_(corpo, corpo.m_6095_().m_20680_()
                        .m_20393_(cand)))
                    return cand;
            }
        }
        return null;
    }

    /**
     * Contabiliza a tentativa terminada: bits por jogador, guarda no livro e avisa. Devolve a
     * melhor contagem de estrelas do grupo, 0 se perdeu.
     */
    public static int terminou(String kmid, boolean venceu, RepriseTentativa t, List<ServerPlayer> grupo, long agoraMs) {
        // The id is normalized like in estrelas, so the book is keyed consistently.
        String chefe = RofLutas.semReprise(kmid);
        RepriseRegras regras = regras();
        int melhorGrupo = 0;
        // The elapsed time is clamped at 0 if agoraMs is earlier than the start.
        long tempo = Math.max(0, agoraMs - t.inicioMs);
        for (ServerPlayer p : grupo) {
            // Each listed member's ATIVAS entry is cleared whether they won or lost.
            ATIVAS.remove(p.m_20148_());
            // Bits are computed per player from the attempt sheet. A loss gives 0, so the book is
            // not loaded or saved for that player.
            int bits = t.bits(p.m_20148_(), venceu, agoraMs);
            int e = RepriseLivro.contar(bits);
            melhorGrupo = Math.max(melhorGrupo, e);
            List<String> novos = List.of();
            // Only a nonzero result is written, together with the elapsed time and the full boss
            // list used to work out new receipts.
            if (bits != 0) {
                RepriseLivro L = livro(p);
                novos = L.registrar(chefe, bits, tempo, regras.chefes());
                guardar(p, L);
            }
            mensagem(p, chefe, venceu, bits, novos);
            // The event is only built and sent when something listens on "reprise.luta.terminou".
            if (Avisos.ouvindo("reprise.luta.terminou"))
                Avisos.emitir("reprise.luta.terminou", p.m_20148_().toString(),
                        p.m_36316_().getName(), "chefe", chefe, "venceu", venceu,
                        "estrelas", e, "ms", tempo, "grupo", t.grupo());
            LogUtils.getLogger().info(
                    "[sf7 reprise] {} {} {}: estrelas {} (bits {}), {} ms, recibos novos {}",
                    p.m_36316_().getName(), venceu ? "venceu" : "saiu de", chefe, e, bits,
                    tempo, novos);
        }
        return melhorGrupo;
    }

    /**
     * Builds the end-of-fight chat for one player. Losers get a single message; winners get a star
     * bar, one hint per missing bit and the title notice.
     */
    private static void mensagem(ServerPlayer p, String chefe, boolean venceu, int bits, List<String> novos) {
        // A loss returns early with a single message, so no star bar or hints are sent.
        if (!venceu) {
            p.m_213846_(Component.m_237115_("rof.lutas.reprise.fim.perdeu"));
            return;
        }
        StringBuilder e = new StringBuilder();
        // Bits 0..2 become three stars, lowest bit first. Bits 5 (1|4) render as ★☆★.
        for (int i = 0; i < 3; i++)
            e.append((bits & (1 << i)) != 0 ? '★' : '☆');
        p.m_213846_(Component.m_237110_("rof.lutas.reprise.fim.venceu", e.toString(),
                Component.m_237115_("rof.lutas.chefe." + RofLutas.curto(chefe))));
        // For each bit that is missing, a hint keyed by its position 1..3 is sent. With bits 5,
        // only "falta.2" is sent.
        for (int b = 0; b < 3; b++)
            if ((bits & (1 << b)) == 0)
                p.m_213846_(Component.m_237115_("rof.lutas.reprise.falta." + (b + 1)));
        // The title message appears only when this attempt newly earned RECIBO_TITULO.
        if (novos.contains(RepriseLivro.RECIBO_TITULO))
            p.m_213846_(Component.m_237115_("rof.lutas.reprise.titulo"));
    }

    /** Instala a porta da Reprise e o roteador de rede na abertura do servidor. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void aoIniciar(ServerStartingEvent e) {
        // Installs a fresh service and the client-to-server router on every server start.
        SagaPortas.instalarReprise(new RepriseServico());
        RofRede.instalarServidor(RepriseServico::c2s);
        // Boss UUIDs from an earlier server run are dropped, so no player starts out blocked by a
        // stale entry.
        ATIVAS.clear();
    }

    @SubscribeEvent
    public static void aoParar(ServerStoppedEvent e) {
        // Cleared on stop as well, so the static map holds no entities after the server ends.
        ATIVAS.clear();
    }

    /** Só um roteador de subtipo — toda a validação fica em {@link #iniciar}. */
    static void c2s(ServerPlayer p, byte subtipo, int serial, int indice) {
        // subtipo 7: pedido de início de uma Reprise
        if (subtipo != 7)
            return;
        // The boss list is read from the current rules at the moment the packet is handled.
        List<String> chefes = regras().chefes();
        String motivo;
        // The serial must match the current list's serial and the index must be within its bounds.
        // Otherwise the request is refused as CHEFE_INVALIDO and iniciar is not called.
        if (serial != serial(chefes) || indice < 0 || indice >= chefes.size())
            motivo = CHEFE_INVALIDO;
        else
            motivo = iniciar(p, chefes.get(indice), false);
        // Only a non-empty reason produces a refusal message to the player. A successful start
        // sends nothing here, because iniciar already sent its start message.
        if (!motivo.isEmpty())
            p.m_213846_(Component.m_237115_("rof.lutas.reprise.recusa." + motivo));
    }
}
