/*
 * Pays out the Colheita event: regular kills, hourly bosses, personal and community milestones,
 * dailies, the candy roulette, the exit portal and the final candy-to-Zeni conversion, all
 * recorded on per-player sheets (Ficha) held in ColheitaDados. Client actions enter through acao,
 * which throttles them and dispatches to the claim methods. The milestone and daily claims check
 * podePagar for every prize before setting their claim bit, then pay through pagarPremio and
 * pagar, which runs the configured command template or falls back to the numeric API for TP.
 * Changed sheets are queued in SUJO and pushed by flush every 10 ticks, while revelar either sends
 * a reward packet or, during resgatarTudo, collects items in the shared lote array.
 */
package com.dragonminez.champions.colheita.servidor;

import com.dbchampions.core.api.ChampionsCosmeticsScriptApi;
import com.dragonminez.champions.api.numeric.ChampionsNumericApi;
import com.dragonminez.champions.arquivos.SavedDataSeguro;
import com.dragonminez.champions.colheita.comum.ColheitaCalc;
import com.dragonminez.champions.colheita.rede.ColheitaC2S;
import com.dragonminez.champions.colheita.rede.ColheitaFxS2C;
import com.dragonminez.champions.colheita.rede.ColheitaPessoalS2C;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.champions.eventoaovivo.servidor.EvCore;
import com.dragonminez.champions.eventoaovivo.servidor.EvRecompensa;
import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Prêmios da Colheita: abates, chefes, marcos, diárias, roleta, portal e resgates. TP, Zeni,
 * Essências e títulos vão ao comando configurado; cosméticos são concedidos pelo Core.
 */
public final class ColheitaPremios {
    private ColheitaPremios() {}

    /**
     * Command template with {jogador}, {uuid}, {recurso}, {quantidade} and {id} placeholders; when
     * blank, only TP and titles can still be delivered, and Zeni, Essências and the final
     * conversion are refused or skipped.
     */
    public static volatile String comandoPremio = "";
    /**
     * One generator shared by the roulette draw in ColheitaCalc.girar and the uniform pick of a
     * prize inside the drawn rarity.
     */
    private static final Random RND = new Random();

    /**
     * Players whose sheet changed and must be resent; the linked set drops duplicate marks and
     * keeps the order in which flush walks them.
     */
    static final Set<UUID> SUJO = new LinkedHashSet<>();
    /**
     * Current kill streak per player, raised by abate and cleared on death (apagou), on leaving
     * the field too long (tique) or on logout.
     */
    static final Map<UUID, Integer> STREAK = new HashMap<>();
    /**
     * Timestamps of each player's kills in the last 60 s, used as a sliding window for the
     * anti-bot cap.
     */
    static final Map<UUID, Deque<Long>> CADENCIA = new HashMap<>();
    /**
     * Last roulette nonce seen per player, so a resent click with the same nonce is ignored by
     * girar.
     */
    static final Map<UUID, Long> ULTIMO_NONCE = new HashMap<>();
    /**
     * Time of each player's last protocol action, used by acao for the 180 ms gap.
     */
    static final Map<UUID, Long> ULTIMA_ACAO = new HashMap<>();
    /**
     * Cached top list of [name, souls] pairs and the full rank map, rebuilt at most every 20 s by
     * atualizarRanking.
     */
    private static List<String[]> ranking = List.of();
    private static Map<UUID, Integer> posicao = Map.of();
    /**
     * When the ranking was last rebuilt; 0 forces the next atualizarRanking call to rebuild at
     * once.
     */
    private static long rankingEm;
    /** Não nulo somente dentro de {@link #resgatarTudo}: acumula os itens num pacote só. */
    private static com.google.gson.JsonArray lote;

    static ColheitaConfig cfg() {
        return ColheitaConfig.get();
    }

    /**
     * Resets all in-memory state, including the ranking cache, so nothing from a previous run
     * leaks into the next one; saved sheets are not touched.
     */
    static void limpar() {
        SUJO.clear();
        STREAK.clear();
        CADENCIA.clear();
        ULTIMO_NONCE.clear();
        ULTIMA_ACAO.clear();
        ranking = List.of();
        posicao = Map.of();
        rankingEm = 0;
    }

    /**
     * Drops only this player's transient state on logout; the ranking cache is left as is and
     * refreshes on its own timer.
     */
    static void saiu(UUID u) {
        SUJO.remove(u);
        STREAK.remove(u);
        CADENCIA.remove(u);
        ULTIMO_NONCE.remove(u);
        ULTIMA_ACAO.remove(u);
    }

    // =========================================================================
    // Fichas
    // =========================================================================

    static ColheitaDados.Ficha ficha(ServerPlayer p) {
        // Every payout and serialization path fetches the sheet here, so the name and day key are
        // refreshed before any counter is read or changed.
        ColheitaDados d = ColheitaDados.de(p.f_8924_);
        ColheitaDados.Ficha f = d.ficha(p.m_20148_());
        f.nome = p.m_36316_().getName();
        // The day key comes from the current time, the configured zone and reset hour; f.dia
        // receives it on every fetch.
        f.dia(ColheitaCalc.diaChave(System.currentTimeMillis(), cfg().zona(), cfg().resetHora));
        return f;
    }

    static void sujo(ServerPlayer p) {
        // Queues the sheet for the next flush and calls m_77762_ on the saved data so the change
        // is persisted as well.
        SUJO.add(p.m_20148_());
        ColheitaDados.de(p.f_8924_).m_77762_();
    }

    // =========================================================================
    // Abates
    // =========================================================================

    /** Paga um abate: almas, doces e TP, com efeitos para quem está perto. */
    static void abate(ServerPlayer p, LivingEntity mob, String rank, int nivel, double fator,
                      java.math.BigDecimal vidaMax, int tierN) {
        // Steps run in a fixed order: anti-bot window, counters, band lookup, souls, candies, TP,
        // then client effects and milestone notices; an unpaid kill returns before any counter or
        // streak changes.
        ColheitaConfig c = cfg();
        ColheitaConfig.Ganhos g = c.ganhos;
        ColheitaConfig.Tier tier = c.tier(tierN);
        ColheitaDados.Ficha f = ficha(p);

        // Anti-bot: acima do teto por minuto, o abate não é pago.
        long agora = System.currentTimeMillis();
        // The window is trimmed of entries older than 60 s before the new kill is added, so its
        // size is the kill count of the last minute including this one.
        Deque<Long> q = CADENCIA.computeIfAbsent(p.m_20148_(), k -> new ArrayDeque<>());
        while (!q.isEmpty() && agora - q.peekFirst() > 60_000) q.pollFirst();
        // The timestamp is stored even when the kill ends up unpaid, so a player who keeps killing
        // above the cap stays blocked until the rate drops.
        q.addLast(agora);
        if (q.size() > c.antiBot.abatesPorMinutoMax) {
            // Logs only on the first kill over the cap: with a cap of 30, the 31st kill in a
            // minute logs and the 32nd onward stays silent.
            if (q.size() == c.antiBot.abatesPorMinutoMax + 1) {
                ColheitaConfig.LOG.info("[Colheita] {} above {} kills/min: kills not paid",
                        f.nome, c.antiBot.abatesPorMinutoMax);
            }
            return;
        }
        // The rank string picks the reward column: "ceifador" wins over "elite", and anything else
        // is paid as a normal mob.
        boolean elite = "elite".equals(rank);
        boolean ceif = "ceifador".equals(rank);

        // Daily counters are raised before the band lookup, so the band is chosen by the count
        // that includes this kill.
        f.abatesDia++;
        f.abatesTotal++;
        if (elite) f.elitesDia++;
        if (ceif) f.ceifadoresDia++;

        ColheitaCalc.Faixa faixa = ColheitaCalc.faixa(c.faixas(), f.abatesDia);

        // Sequência de abates: bônus de doces a cada streakCada abates.
        int st = STREAK.merge(p.m_20148_(), 1, Integer::sum);
        // Bonus candies grow by one every streakCada kills up to streakMax: with streakCada 5 and
        // streakMax 3, a streak of 12 gives 2 and a streak of 20 gives 3; streakCada 0 turns the
        // bonus off.
        int bonus = g.streakCada > 0 ? Math.min(g.streakMax, st / g.streakCada) : 0;

        // Almas: base pelo tipo × tier × faixa; a barra comunitária aplica ainda o multiplicador e o ritmo.
        long base = ceif ? g.almasCeifador : elite ? g.almasElite : g.almasNormal;
        // Personal souls are base × tier × band, rounded: base 10, tier 1.5, band 0.5 gives 7.5,
        // which Math.round makes 8.
        long pessoais = Math.max(0, Math.round(base * tier.almas() * faixa.almas()));
        // The community bar gets the same product times the bar multiplier and the current rhythm;
        // in the example above, multiplier 2 and rhythm 1 give 15.
        long naBarra = Math.max(0, Math.round(base * tier.almas() * faixa.almas()
                * c.barra.multiplicador * ColheitaServico.ritmo()));
        long antes = f.almas;
        f.almas += pessoais;
        // The daily souls counter is an int, so the long amount is cast before adding.
        f.almasDia += (int) pessoais;
        ColheitaServico.somarAlmas(naBarra);

        // Doces — a sequência só paga se a faixa deste abate não reduzir nada.
        long doces = Math.round((ceif ? g.docesCeifador : elite ? g.docesElite : g.docesNormal)
                * tier.doces() * faixa.doces()) + (faixa.doces() >= 0.99 ? bonus : 0);
        // The candy amount adds the streak bonus only when the band factor is at least 0.99; a
        // reduced band still pays its base candies but never the bonus.
        if (doces > 0) {
            f.doces += doces;
            f.docesGanhos += doces;
        }

        // TP: a fórmula mora no Planet Power; elites e ceifadores rendem múltiplos dela.
        double mult = ceif ? g.tpCeifador : elite ? g.tpElite : 1.0;
        // The kill level is floored at 1 before PlanetPower.tp, then scaled by tpFator, the rank
        // multiplier, the tier and the band, truncating toward zero.
        java.math.BigInteger tp = PlanetPower.tp(Math.max(1, nivel), fator);
        tp = new java.math.BigDecimal(tp).multiply(
                java.math.BigDecimal.valueOf(g.tpFator * mult * tier.tp() * faixa.tp()))
                .toBigInteger();
        // The mob's max health is passed to the guard, which may lower the TP before it is paid.
        tp = com.dragonminez.champions.planet.PlanetRewards.guardedTrainingPoints(
                p, "colheita", vidaMax, tp);
        // The payment id joins the first 8 characters of the mob's UUID string with the total kill
        // count, so each kill carries its own key.
        if (tp.signum() > 0) pagar(p, "tp", tp.toString(),
                "colheita_k" + mob.m_20148_().toString().substring(0, 8) + f.abatesTotal);

        sujo(p);

        String extra = ceif ? "c" : elite ? "e" : "n";
        Level lv = mob.m_9236_();
        // Soul effects go to every player in the same level within 160 blocks (compared as squared
        // distance 25600); the count shown is clamped to 1..64 and the tag starts with "m" only
        // for the killer.
        for (ServerPlayer o : p.f_8924_.m_6846_().m_11314_()) {
            if (o.m_9236_() != lv || o.m_20280_(mob) > 160.0 * 160.0) continue;
            NetworkHandler.sendToPlayer(new ColheitaFxS2C(
                    0, mob.m_20185_(), mob.m_20186_() + mob.m_20206_() * 0.6,
                    mob.m_20189_(), (int) Math.max(1, Math.min(64, naBarra)),
                    ((o == p) ? "m" : "") + extra), o);
        }
        // The candy effect shows the candy total and the bonus part separately, and only the
        // killer receives it.
        if (doces > 0) {
            NetworkHandler.sendToPlayer(new ColheitaFxS2C(6,
                    mob.m_20185_(), mob.m_20186_() + mob.m_20206_() + 0.4, mob.m_20189_(),
                    (int) doces, Integer.toString(bonus)), p);
        }

        // Marcos pessoais alcançados neste abate.
        List<ColheitaConfig.Marco> ms = c.marcosPessoais;
        // A milestone is announced when this kill moved souls from below its target to at or above
        // it, so one large kill can announce several milestones.
        for (int i = 0; i < ms.size(); i++) {
            long alvo = ms.get(i).almas;
            if (antes < alvo && f.almas >= alvo) {
                NetworkHandler.sendToPlayer(new ColheitaFxS2C(3, 0, 0, 0,
                        i, Long.toString(alvo)), p);
            }
        }
    }

    /** O jogador apagou: a sequência zera. */
    static void apagou(ServerPlayer p) {
        // Only the streak is cleared; daily counters and the kill window stay as they are.
        STREAK.remove(p.m_20148_());
        sujo(p);
    }

    // =========================================================================
    // Chefes da hora
    // =========================================================================

    static JsonObject chefe(ServerPlayer p, String chefe, ColheitaConfig.ChefeDef def,
                            double k, boolean topo, boolean venceu, String lutaId) {
        ColheitaConfig c = cfg();
        ColheitaDados.Ficha f = ficha(p);
        // k is clamped to 0..1 and scales the top-player share of souls, candies and TP packages.
        k = Math.max(0, Math.min(1, k));
        JsonObject o = new JsonObject();

        // A loss pays 35% of the base: almasBase 100, almasTopo 50, k 0.4 and a loss give 35 + 20
        // = 55 souls; candies follow the same formula.
        long almas = Math.round(def.almasBase * (venceu ? 1.0 : 0.35) + def.almasTopo * k);
        long antes = f.almas;
        f.almas += almas;
        // The daily int counter is capped at Integer.MAX_VALUE before the cast so a huge boss
        // payout cannot wrap it.
        f.almasDia += (int) Math.min(Integer.MAX_VALUE, almas);
        o.addProperty("almas", almas);

        long doces = Math.round(def.docesBase * (venceu ? 1.0 : 0.35) + def.docesTopo * k);
        f.doces += doces;
        f.docesGanhos += doces;
        o.addProperty("doces", doces);

        // Pacotes de TP só na vitória, limitados pela trava de TP: o golpe mais forte do
        // jogador × golpes por jogador.
        if (venceu && def.tpPacotes > 0) {
            // TP is per-kill TP × tpPacotes × (0.4 + 0.6k), so a winner with k 0 still gets 40% of
            // the packages and k 1 gets all of them.
            java.math.BigInteger tp = new java.math.BigDecimal(ColheitaMobs.tpPorAbate(p))
                    .multiply(java.math.BigDecimal.valueOf(def.tpPacotes * (0.4 + 0.6 * k)))
                    .toBigInteger();
            // The guard limit is the player's strongest hit, floored at 1, times golpesPorJogador;
            // this takes the place of mob health in the kill path.
            java.math.BigDecimal parte = PercentHpGuard.strongestHit(p).max(java.math.BigDecimal.ONE)
                    .multiply(java.math.BigDecimal.valueOf(c.chefes.golpesPorJogador));
            tp = com.dragonminez.champions.planet.PlanetRewards.guardedTrainingPoints(
                    p, "colheita_chefe", parte, tp);
            if (tp.signum() > 0) {
                String erroTp = pagar(p, "tp", tp.toString(), "colheita_" + lutaId);
                o.addProperty("tp", PlanetPower.shortNumber(tp));
                if (!erroTp.isEmpty()) {
                    ColheitaConfig.LOG.warn("[Colheita] boss TP {} for {} failed: {}", lutaId, f.nome, erroTp);
                    o.addProperty("erro", erroTp);
                }
            }
        }

        // Boss counters rise on both wins and losses.
        f.chefesDia++;
        f.chefesTotal++;

        // Top 3 — cada prêmio tem a própria chave; os que não podem ser pagos são pulados.
        JsonArray extras = new JsonArray();
        if (topo) {
            // The index rises only for prizes that are actually paid, so the _top keys stay
            // consecutive when some prizes are skipped.
            int i = 0;
            for (ColheitaConfig.Premio r : def.top3) {
                // A prize that podePagar rejects is skipped silently instead of failing the whole
                // boss payout.
                if (!podePagar(p, r).isEmpty()) continue;
                extras.add(pagarPremio(p, f, r, "colheita_" + lutaId + "_top" + (i++),
                        c.cosmeticoRepetidoDoces));
            }
        }
        o.add("extras", extras);

        // The sheet is queued for the client and the saved data is marked through m_77762_ in the
        // same step.
        sujo(p);
        ColheitaDados.de(p.f_8924_).m_77762_();

        // Pacote de recompensa: almas + doces + extras já creditados.
        JsonArray itens = new JsonArray();
        // The packet lists souls and candies first, then the top-3 items already credited above;
        // the client only displays it.
        JsonObject a = new JsonObject();
        a.addProperty("t", "almas");
        a.addProperty("v", almas);
        itens.add(a);
        JsonObject d = new JsonObject();
        d.addProperty("t", "doces");
        d.addProperty("v", doces);
        itens.add(d);
        for (com.google.gson.JsonElement e : extras) itens.add(e);
        // Sent as a single "chefe" reward packet with index 0, unless a resgatarTudo batch is
        // open, in which case the items join the batch.
        revelar(p, "chefe", 0, itens);

        // Marcos alcançados com as almas do chefe.
        List<ColheitaConfig.Marco> ms = c.marcosPessoais;
        // Same crossing rule as in abate, using the souls held before this boss payout.
        for (int i = 0; i < ms.size(); i++) {
            long alvo = ms.get(i).almas;
            if (antes < alvo && f.almas >= alvo) {
                NetworkHandler.sendToPlayer(new ColheitaFxS2C(3, 0, 0, 0,
                        i, Long.toString(alvo)), p);
            }
        }
        return o;
    }

    // =========================================================================
    // Prêmios
    // =========================================================================

    /**
     * Entrega o recurso pelo comando configurado, com a chave de id nos argumentos. Sem
     * comando, TP vai direto pela API numérica e título não precisa de entrega. Devolve ""
     * em sucesso, "sem_skript" se não há quem entregue, ou "tp" se a API recusou.
     */
    static String pagar(ServerPlayer p, String recurso, String quantidade, String id) {
        // Returns "" as soon as the command is dispatched; whether the command itself succeeded is
        // not reported back.
        String t = comandoPremio;
        // Without a command, TP goes through ChampionsNumericApi and returns "tp" when the API
        // refuses it, a title counts as delivered, and every other resource returns "sem_skript".
        if (t == null || t.isBlank()) return recurso.equals("tp") ? (ChampionsNumericApi
                .addTrainingPoints(p.m_36316_().getName(), quantidade) ? "" : "tp") :  recurso.equals("titulo") ? "" : "sem_skript";
        // Each placeholder is replaced literally; the id lets the command side recognize repeated
        // deliveries of the same prize.
        String cmd = t
                .replace("{jogador}", p.m_36316_().getName())
                .replace("{uuid}", p.m_20149_())
                .replace("{recurso}", recurso)
                .replace("{quantidade}", quantidade)
                .replace("{id}", id);
        // The command is executed by ColheitaServico on the server.
        ColheitaServico.executar(p.f_8924_, cmd);
        return "";
    }

    /**
     * Confere, antes de qualquer débito, se o prêmio pode ser entregue. Devolve "" se sim,
     * senão o código do erro.
     */
    static String podePagar(ServerPlayer p, ColheitaConfig.Premio r) {
        // Checked before any claim bit or debit, so a prize that cannot be delivered leaves the
        // sheet unchanged; unknown types return "tipo".
        return switch (r.tipo) {
            case "doces", "tp", "titulo" -> "";
            // Zeni and Essências have no fallback in pagar, so they need the command template.
            case "zeni", "essencias" -> comandoPremio.isBlank() ? "sem_skript" : "";
            // Sem o Core não há como conceder o cosmético.
            case "cosmetico" -> EvCore.presente() ? "" : "core_ausente";
            default -> "tipo";
        };
    }

    /**
     * Paga um prêmio e devolve o item do pacote; cosmético repetido vira
     * {@code repetidoDoces} em Doces.
     */
    static JsonObject pagarPremio(ServerPlayer p, ColheitaDados.Ficha f, ColheitaConfig.Premio r,
                                  String id, long repetidoDoces) {
        // The returned object always carries the type in "t"; each branch adds its amount, id,
        // duplicate refund or error for the client packet.
        JsonObject o = new JsonObject();
        o.addProperty("t", r.tipo);
        switch (r.tipo) {
            case "doces" -> {
                f.doces += r.valor;
                f.docesGanhos += r.valor;
                o.addProperty("v", r.valor);
            }
            case "tp" -> {
                // TP prizes are counted in kills: per-kill TP × the value, with the value floored
                // at 1.
                java.math.BigInteger tp = ColheitaMobs.tpPorAbate(p)
                        .multiply(java.math.BigInteger.valueOf(Math.max(1, r.valor)));
                String erroTp = pagar(p, "tp", tp.toString(), id);
                o.addProperty("v", r.valor);
                o.addProperty("tp", PlanetPower.shortNumber(tp));
                if (!erroTp.isEmpty()) {
                    ColheitaConfig.LOG.warn("[Colheita] TP {} for {} failed: {}", id, f.nome, erroTp);
                    o.addProperty("erro", erroTp);
                }
            }
            case "zeni", "essencias" -> {
                // The result of pagar is not checked here, because podePagar already required a
                // command for these types.
                pagar(p, r.tipo, Long.toString(r.valor), id);
                o.addProperty("v", r.valor);
            }
            case "titulo" -> {
                // O título fica na ficha; a anotação no evento ao vivo é opcional.
                f.titulos.add(r.id);
                // Title notes in the live event may fail or be absent; both runtime and linkage
                // errors are swallowed so the title stays granted.
                try {
                    EvRecompensa.anotarTitulo(p, r.id);
                } catch (RuntimeException | LinkageError ignored) {}
                pagar(p, "titulo", r.id, id);
                o.addProperty("id", r.id);
            }
            case "cosmetico" -> {
                o.addProperty("id", r.id);
                // A cosmetic counts as a duplicate if the Core reports it or the sheet already
                // lists it; duplicates pay repetidoDoces candies, floored at 0, instead.
                boolean tinha = jaTem(p, r.id) || f.ganhos.contains(r.id);
                if (tinha) {
                    long d = Math.max(0, repetidoDoces);
                    f.doces += d;
                    f.docesGanhos += d;
                    o.addProperty("dup", d);
                    break;
                }
                // An empty string from the Core means success; on failure the error is logged and
                // returned to the client, and the id is not recorded, so a later payout can try
                // again.
                String m = EvCore.concederCosmetico(p.m_20148_(), r.id);
                if (!m.isEmpty()) {
                    ColheitaConfig.LOG.warn("[Colheita] cosmetic {} for {} failed: {}", r.id, f.nome, m);
                    o.addProperty("erro", m);
                    break;
                }
                // Recording the id lets duplicate detection work even when the Core lookup fails
                // or is absent.
                f.ganhos.add(r.id);
            }
            default -> {}
        }
        return o;
    }

    /** Se o jogador já tem o cosmético no Core; sem o Core, false. */
    static boolean jaTem(ServerPlayer p, String item) {
        // Presence is checked first and linkage errors are caught, so the Core API is never
        // touched when the Core is missing.
        if (!EvCore.presente()) return false;
        try {
            return Ponte.tem(p.m_20148_(), item);
        } catch (RuntimeException | LinkageError e) { return false; }
    }

    /** Isola o acesso à API do Core, para que ela só seja carregada com o Core presente. */
    static final class Ponte {
        /**
         * Keeping the Core API reference in this nested class means the JVM only resolves
         * ChampionsCosmeticsScriptApi when tem runs, which jaTem allows only when the Core is
         * present.
         */
        static boolean tem(java.util.UUID u, String item) {
            return ChampionsCosmeticsScriptApi.has(u.toString(), item);
        }
    }

    // =========================================================================
    // Protocolo
    // =========================================================================

    public static void acao(ServerPlayer p, ColheitaC2S a) {
        // Null players or packets are ignored.
        if (p == null || a == null) return;
        long agora = System.currentTimeMillis();
        // The timestamp is stored for every action, including sheet requests, so a sheet request
        // also starts the 180 ms gap for the next action.
        Long ult = ULTIMA_ACAO.get(p.m_20148_());
        // Tipo 0 é o pedido da ficha; as demais ações têm intervalo mínimo de 180 ms.
        if (a.tipo() != 0 && ult != null
                && agora - ult < 180L) return;
        ULTIMA_ACAO.put(p.m_20148_(), agora);

        // Sheet requests are answered even while the event is closed, and with the configuration
        // tables included.
        if (a.tipo() == 0) {
            enviarPessoal(p, true);
            return;
        }
        // Fora do evento aberto, nada é resgatado.
        if (!ColheitaServico.aberto()) {
            msg(p, "colheita.msg.fechado");
            return;
        }
        // Each handler returns "" on success or an error code; the code becomes the key
        // colheita.msg.erro.<code>, and a null result (a resent spin) shows nothing.
        String erro = switch (a.tipo()) {
            case 1 -> resgatarMarco(p, a.idx());
            case 2 -> resgatarComunidade(p, a.idx());
            case 3 -> resgatarDiaria(p, a.idx());
            case 4 -> resgatarTudo(p);
            case 5 -> girar(p, a.idx(), a.nonce());
            case 6 -> atravessar(p);
            default -> "acao";
        };
        // The sheet is resent after every action, success or failure, so the client always sees
        // current balances.
        if (erro != null && !erro.isEmpty()) msg(p, "colheita.msg.erro." + erro);
        enviarPessoal(p, false);
    }

    static void msg(ServerPlayer p, String chave) {
        p.m_5661_(Component.m_237115_(chave), true);
    }

    /**
     * Checks run in order: index, claim bit, the saved-data payment lock, souls, then every prize;
     * only after all pass is the bit set and anything paid.
     */
    static String resgatarMarco(ServerPlayer p, int i) {
        List<ColheitaConfig.Marco> ms = cfg().marcosPessoais;
        if (i < 0 || i >= ms.size()) return "indice";
        ColheitaDados.Ficha f = ficha(p);
        // Claimed personal milestones are bits in a long, bit i for milestone i.
        if ((f.marcosP & (1L << i)) != 0) return "ja";
        // Pagamento bloqueado pela trava dos dados salvos.
        if (SavedDataSeguro.negarPagamento("dragonminez_colheita", "marco pessoal " + i + " de " + p.m_36316_().getName()))
            return "sem_skript";
        ColheitaConfig.Marco m = ms.get(i);
        if (f.almas < m.almas) return "falta";
        for (ColheitaConfig.Premio r : m.premios) { String e = podePagar(p, r); if (!e.isEmpty()) return e; }

        // The bit is set before the prizes are paid, so a failure partway through cannot be
        // followed by a second claim of the same milestone.
        f.marcosP |= (1L << i);
        sujo(p);
        ColheitaDados.de(p.f_8924_).m_77762_();

        JsonArray itens = new JsonArray();
        int k = 0;
        for (ColheitaConfig.Premio r : m.premios) {
            // Prize ids are colheita_m<milestone>_<prize index>, one key per prize.
            itens.add(pagarPremio(p, f, r, "colheita_m" + i + "_" + (k++),
                    cfg().cosmeticoRepetidoDoces));
        }

        // Recompensa entregue: pacote no modal.
        revelar(p, "marco", i, itens);
        return "";
    }

    /**
     * Needs both the shared bar fraction and this player's own souls to reach the milestone's
     * minimum.
     */
    static String resgatarComunidade(ServerPlayer p, int i) {
        List<ColheitaConfig.MarcoComunidade> ms = cfg().marcosComunidade;
        if (i < 0 || i >= ms.size()) return "indice";
        ColheitaDados.Ficha f = ficha(p);
        if ((f.marcosC & (1L << i)) != 0) return "ja";
        if (SavedDataSeguro.negarPagamento("dragonminez_colheita", "marco da comunidade " + i + " de " + p.m_36316_().getName()))
            return "sem_skript";
        ColheitaConfig.MarcoComunidade m = ms.get(i);
        // The 1e-9 margin lets a bar at 0.4999999999 count as reaching a 0.5 milestone despite
        // floating-point rounding.
        if (ColheitaServico.fracao() + 1e-9 < m.fracao) return "comunidade";
        if (f.almas < m.minimoAlmas) return "contribua";
        for (ColheitaConfig.Premio r : m.premios) { String e = podePagar(p, r); if (!e.isEmpty()) return e; }

        // Same order as resgatarMarco: the claim bit is set before any prize is paid.
        f.marcosC |= (1L << i);
        sujo(p);

        JsonArray itens = new JsonArray();
        int k = 0;
        for (ColheitaConfig.Premio r : m.premios) {
            itens.add(pagarPremio(p, f, r, "colheita_c" + i + "_" + (k++),
                    cfg().cosmeticoRepetidoDoces));
        }
        revelar(p, "comunidade", i, itens);
        return "";
    }

    /** Progresso da diária no eixo certo. Compartilhado com a ficha. */
    static int progressoDiaria(ColheitaDados.Ficha f, ColheitaConfig.Diaria d) {
        // Unknown types fall back to daily souls, so a new type set in the configuration still has
        // some progress.
        return switch (d.tipo) {
            case "elites" -> f.elitesDia;
            case "ceifador" -> f.ceifadoresDia;
            case "giros" -> f.girosDia;
            case "abates" -> f.abatesDia;
            case "chefe" -> f.chefesDia;
            default -> f.almasDia;          // almas (e qualquer tipo que não conhecemos hoje)
        };
    }

    /**
     * The daily claim has no saved-data payment lock check; otherwise it follows the same
     * validate, mark, then pay order.
     */
    static String resgatarDiaria(ServerPlayer p, int i) {
        List<ColheitaConfig.Diaria> ds = cfg().diarias;
        if (i < 0 || i >= ds.size()) return "indice";
        ColheitaDados.Ficha f = ficha(p);
        // Daily claims use an int mask, bit i for daily i.
        if ((f.diariasFeitas & (1 << i)) != 0) return "ja";
        ColheitaConfig.Diaria d = ds.get(i);
        if (progressoDiaria(f, d) < d.alvo) return "falta";
        for (ColheitaConfig.Premio r : d.premios) { String e = podePagar(p, r); if (!e.isEmpty()) return e; }

        f.diariasFeitas |= (1 << i);
        sujo(p);

        JsonArray itens = new JsonArray();
        int k = 0;
        for (ColheitaConfig.Premio r : d.premios) {
            // The day key is part of the prize id, so the same daily claimed on another day gets a
            // new key.
            itens.add(pagarPremio(p, f, r, "colheita_d" + f.diaChave + "_" + i + "_" + (k++),
                    cfg().cosmeticoRepetidoDoces));
        }
        revelar(p, "diaria", i, itens);
        return "";
    }

    /** Resgata tudo o que está disponível, num pacote só. */
    static String resgatarTudo(ServerPlayer p) {
        // Tries every milestone, community milestone and daily in turn; each success adds to n,
        // and individual error codes are dropped.
        int n = 0;
        // resgatarMarco abriria um PACOTE para cada um — com várias faixas desbloqueadas, o
        // jogador tomaria um modal por vez. Um pacote só, com tudo.
        lote = new JsonArray();
        // While lote is set, each revelar call appends to it instead of sending a packet.
        try {
            for (int i = 0; i < cfg().marcosPessoais.size(); i++)
                if (resgatarMarco(p, i).isEmpty()) n++;
            for (int i = 0; i < cfg().marcosComunidade.size(); i++)
                if (resgatarComunidade(p, i).isEmpty()) n++;
            for (int i = 0; i < cfg().diarias.size(); i++)
                if (resgatarDiaria(p, i).isEmpty()) n++;
        } finally {
            // The finally block clears lote even when a claim throws, so later packets are not
            // captured, and still sends whatever was paid, with n as the index.
            var itens = lote;
            lote = null;
            if (!itens.isEmpty()) revelar(p, "tudo", n, itens);
        }
        // "nada" is returned only when no claim succeeded.
        return n == 0 ? "nada" : "";
    }

    /** Envia o pacote de recompensa ao cliente, ou o acumula durante {@link #resgatarTudo}. */
    static void revelar(ServerPlayer p, String tipo, int idx, com.google.gson.JsonArray itens) {
        // With a batch open, the items are appended and nothing is sent yet.
        if (lote != null) { lote.addAll(itens); return; }
        JsonObject o = new JsonObject();
        o.addProperty("tipo", tipo);
        o.addProperty("idx", idx);
        o.add("itens", itens);
        // Reward packets use effect type 5 and carry the JSON as text.
        NetworkHandler.sendToPlayer(new ColheitaFxS2C(5, 0, 0, 0, 0, o.toString()), p);
    }

    /**
     * Roleta: 1 ou 10 giros, com garantias de rara e lendária. Cosmético repetido vira Doces.
     * O nonce repetido impede que um clique reenviado vire dois giros.
     */
    static String girar(ServerPlayer p, int n, long nonce) {
        // Checks run before the debit: roulette active, 1 or 10 spins, nonce, payment lock, candy
        // balance, then Core and command availability for every prize in every rarity, not just
        // the one drawn.
        ColheitaConfig.Roleta r = cfg().roleta;
        if (!r.ativa) return "roleta";
        if (n != 1 && n != 10) return "acao";
        Long ult = ULTIMO_NONCE.get(p.m_20148_());
        // A nonce of 0 is never treated as a repeat; a repeat returns null so acao shows no error
        // message.
        if (nonce != 0 && ult != null && ult == nonce) return null;     // re-envio do mesmo clique
        // The nonce is stored before the balance checks, so a refused spin still consumes its
        // nonce and a resend of it is ignored.
        ULTIMO_NONCE.put(p.m_20148_(), nonce);

        ColheitaDados.Ficha f = ficha(p);
        if (SavedDataSeguro.negarPagamento("dragonminez_colheita", "roleta de " + p.m_36316_().getName()))
            return "sem_skript";
        // Ten spins use custo10 instead of ten times the single cost.
        long custo = n == 10 ? r.custo10 : r.custo;
        if (f.doces < custo) return "doces";

        // Conferido antes do débito: sem o Core, cosméticos não podem sair.
        List<ColheitaCalc.Raridade> rs = cfg().raridadesCalc();
        if (!EvCore.presente()) {
            for (ColheitaConfig.Raridade x : r.raridades)
                for (ColheitaConfig.Premio pr : x.premios)
                    if (pr.tipo.equals("cosmetico")) return "core_ausente";
        }
        // Sem comando configurado, Zeni e Essências não podem ser pagos.
        for (ColheitaConfig.Raridade x : r.raridades)
            for (ColheitaConfig.Premio pr : x.premios)
                if ((pr.tipo.equals("zeni") || pr.tipo.equals("essencias"))
                        && comandoPremio.isBlank())
                    return "sem_skript";
        // Candies are debited once for the whole batch before any draw.
        f.doces -= custo;

        JsonArray itens = new JsonArray();
        java.math.BigInteger tpTotal = java.math.BigInteger.ZERO;
        java.math.BigInteger porAbate = ColheitaMobs.tpPorAbate(p);
        // Each spin feeds the pity counters from the previous spin, so guarantees carry across
        // spins within a batch and across batches.
        for (int i = 0; i < n; i++) {
            ColheitaCalc.Giro g = ColheitaCalc.girar(rs, f.pityRara, f.pityLendaria,
                    r.garantiaRaraCada, r.garantiaLendariaCada, RND);
            f.pityRara = g.pityRara();
            f.pityLendaria = g.pityLendaria();
            f.giros++;
            f.girosDia++;

            ColheitaConfig.Raridade rar = r.raridades.get(g.raridade());
            // Within the drawn rarity, each prize has the same chance.
            ColheitaConfig.Premio pr = rar.premios.get(RND.nextInt(rar.premios.size()));
            JsonObject o;
            if (pr.tipo.equals("tp")) {
                java.math.BigInteger tp = porAbate.multiply(
                        java.math.BigInteger.valueOf(Math.max(1, pr.valor)));
                tpTotal = tpTotal.add(tp);
                o = new JsonObject();
                o.addProperty("t", "tp");
                o.addProperty("v", pr.valor);
                o.addProperty("tp", PlanetPower.shortNumber(tp));
            } else {
                // Cosmético repetido vira doces conforme a raridade.
                long dup = rar.lendaria ? r.repetidoLendario : r.repetidoEpico;
                // Non-TP prizes are paid immediately; giros was already raised, so
                // colheita_r<giros> differs for each spin.
                o = pagarPremio(p, f, pr, "colheita_r" + f.giros, dup);
            }
            o.addProperty("r", g.raridade());
            itens.add(o);
        }
        // TP pago de uma vez, somado sobre todos os giros.
        if (tpTotal.signum() > 0) {
            // TP from all spins is paid in one call; on failure every TP item in the result is
            // marked with the error code.
            String erroTp = pagar(p, "tp", tpTotal.toString(), "colheita_rt" + f.giros);
            if (!erroTp.isEmpty()) {
                ColheitaConfig.LOG.warn("[Colheita] spin TP for {} failed: {}", f.nome, erroTp);
                for (com.google.gson.JsonElement x : itens)
                    if ("tp".equals(x.getAsJsonObject().get("t").getAsString()))
                        x.getAsJsonObject().addProperty("erro", erroTp);
            }
        }
        // The sheet is queued for resend; the spin result itself goes out right away as a type 5
        // packet with the spin count.
        sujo(p);

        // Resultado da roleta ao cliente.
        JsonObject res = new JsonObject();
        res.addProperty("tipo", "roleta");
        res.addProperty("id", f.giros);
        res.add("itens", itens);
        NetworkHandler.sendToPlayer(new ColheitaFxS2C(5, 0, 0, 0, n, res.toString()), p);

        ColheitaConfig.LOG.info("[Colheita] {} spun {} ({} candies left, pity {}/{})",
                f.nome, n, f.doces, f.pityRara, f.pityLendaria);
        return "";
    }

    /** Portal de saída: só no epílogo, no campo e a até 30 blocos do portal. */
    static String atravessar(ServerPlayer p) {
        // Only during the EPILOGO phase, in the field dimension and within 30 blocks (squared
        // distance 900) of the map portal.
        if (ColheitaServico.fase() != ColheitaServico.Fase.EPILOGO) return "portal";
        ColheitaConfig.Portal po = cfg().portal;
        var pt = ColheitaMapa.get().portal();
        if (!ColheitaServico.dimensaoDoCampo(p.m_9236_())
                || p.m_20275_(pt.x(), pt.y(), pt.z()) > 30.0 * 30.0) return "longe";
        // A missing target level refuses the crossing with the same "portal" code as a wrong
        // phase.
        ServerLevel lv = ColheitaServico.nivel(p.f_8924_, po.saidaDimensao);
        if (lv == null) return "portal";
        try {
            com.dragonminez.champions.eventoaovivo.servidor.EvJuntar
                    .teleportar(p, lv, po.saidaX, po.saidaY, po.saidaZ, 180f, 0);
        } catch (RuntimeException | LinkageError e) {
            // If the live-event teleport is absent or throws, the player's own m_8999_ call is
            // used with the same target and rotation.
            p.m_8999_(lv, po.saidaX, po.saidaY, po.saidaZ, 180f, 0);
        }
        msg(p, "colheita.msg.escapou");
        return "";
    }

    // =========================================================================
    // Tique
    // =========================================================================

    static void tique(MinecraftServer s, ColheitaServico.Fase fase) {
        // Runs every tick with the current phase; streak expiry always runs, conversion only when
        // the event is ENCERRADO.
        ColheitaConfig c = cfg();
        long agora = System.currentTimeMillis();

        // Sequência zera para quem está fora do campo há mais de streakSaidaSegundos.
        for (var e : ColheitaServico.SAIU_DO_CAMPO.entrySet()) {
            // Entries are not removed here; after the first expiry STREAK.remove returns null, so
            // the sheet is not marked dirty again on later ticks.
            if (agora - e.getValue() > c.ganhos.streakSaidaSegundos * 1000.0) {
                if (STREAK.remove(e.getKey()) != null) SUJO.add(e.getKey());
            }
        }

        // Doces → Zeni no encerramento: uma vez para os online, depois periodicamente.
        if (fase == ColheitaServico.Fase.ENCERRADO && c.conversaoFinalZeni > 0
                && !comandoPremio.isBlank()) {
            ColheitaDados d = ColheitaDados.de(s);
            // The persisted flag makes the bulk conversion happen once per event, even across
            // restarts.
            if (!d.convertido) {
                d.convertido = true;
                d.m_77762_();
                int n = 0;
                for (ServerPlayer p : s.m_6846_().m_11314_()) n += converter(p) ? 1 : 0;
                ColheitaConfig.LOG.info("[Colheita] ENCERRADO: candies converted for {} online players (offline ones at login)", n);
            }
            // Quem logou depois do primeiro tique ainda converte.
            if (s.m_129921_() % 200 == 0) {
                // Every 200 ticks all online players are converted again; converter does nothing
                // for sheets already at zero candies, so repeats are harmless.
                for (ServerPlayer p : s.m_6846_().m_11314_()) converter(p);
            }
        }
    }

    /** Converte os doces em Zeni; devolve se o pagamento saiu. */
    static boolean converter(ServerPlayer p) {
        // Reads the sheet map directly instead of ficha(p), so a player without a sheet gets none
        // created and the day key is not touched.
        ColheitaDados.Ficha f = ColheitaDados.de(p.f_8924_).fichas.get(p.m_20148_());
        if (f == null || f.doces <= 0) return false;
        // Pagamento bloqueado: os doces ficam para uma nova tentativa.
        if (SavedDataSeguro.negarPagamento("dragonminez_colheita", "conversão de doces de " + p.m_36316_().getName()))
            return false;
        // Each candy is worth conversaoFinalZeni: 120 candies at a rate of 50 give 6000 Zeni.
        long zeni = f.doces * cfg().conversaoFinalZeni;
        // Candies are zeroed before the payment command runs, and the result of pagar is not
        // checked.
        f.doces = 0;
        sujo(p);
        pagar(p, "zeni", Long.toString(zeni), "colheita_fim");
        return true;
    }

    // =========================================================================
    // Envio das fichas alteradas
    // =========================================================================

    static void flush(MinecraftServer s, long tick) {
        // A cada 10 tiques, envia as fichas marcadas como sujas a quem está online.
        if (tick % 10 != 0 || SUJO.isEmpty()) return;
        // Iterates over a copy because entries are removed inside the loop; offline players are
        // dropped without sending.
        for (UUID u : List.copyOf(SUJO)) {
            ServerPlayer p = s.m_6846_().m_11259_(u);
            SUJO.remove(u);
            if (p != null) enviarPessoal(p, false);
        }
    }

    public static void enviarPessoal(ServerPlayer p, boolean defs) {
        // Errors while building the sheet are logged instead of thrown, so flush and acao keep
        // going for other players.
        try {
            NetworkHandler.sendToPlayer(new ColheitaPessoalS2C(json(p, defs).toString()), p);
        } catch (RuntimeException e) {
            ColheitaConfig.LOG.warn("[Colheita] sheet for {} failed: {}", p.m_36316_().getName(), e.toString());
        }
    }

    static void atualizarRanking(MinecraftServer s) {
        // Rebuilds at most once every 20 s; calls in between keep the cached lists.
        long agora = System.currentTimeMillis();
        if (agora - rankingEm < 20_000) return;
        rankingEm = agora;
        List<Map.Entry<UUID, ColheitaDados.Ficha>> l = new ArrayList<>(ColheitaDados.de(s).fichas.entrySet());
        // Players with no souls get no rank and do not count as participants.
        l.removeIf(e -> e.getValue().almas <= 0);
        l.sort((a, b) -> Long.compare(b.getValue().almas, a.getValue().almas));
        Map<UUID, Integer> pos = new HashMap<>();
        List<String[]> top = new ArrayList<>();
        // Every ranked player gets a 1-based position, while only the first barra.ranking players
        // go into the top list: souls 500, 300, 100 give positions 1, 2, 3.
        for (int i = 0; i < l.size(); i++) {
            pos.put(l.get(i).getKey(), i + 1);
            if (i < cfg().barra.ranking)
                top.add(new String[]{l.get(i).getValue().nome, Long.toString(l.get(i).getValue().almas)});
        }
        ranking = top;
        posicao = pos;
    }

    // =========================================================================
    // Serialização
    // =========================================================================

    static JsonObject json(ServerPlayer p, boolean defs) {
        // Fetching the sheet refreshes its day first, and the ranking is refreshed before its
        // cached values are read.
        ColheitaConfig c = cfg();
        ColheitaDados.Ficha f = ficha(p);
        atualizarRanking(p.f_8924_);

        JsonObject o = new JsonObject();
        o.addProperty("doces", f.doces);
        o.addProperty("almas", f.almas);
        o.addProperty("marcosP", f.marcosP);
        o.addProperty("marcosC", f.marcosC);
        o.addProperty("diarias", f.diariasFeitas);
        o.addProperty("abatesDia", f.abatesDia);
        o.addProperty("giros", f.giros);
        o.addProperty("pityRara", f.pityRara);
        o.addProperty("pityLendaria", f.pityLendaria);
        // Streak, zone and music come from in-memory maps and default to 0 or "" for players
        // missing from them.
        o.addProperty("streak", STREAK.getOrDefault(p.m_20148_(), 0));
        o.addProperty("zona", ColheitaServico.ZONA.getOrDefault(p.m_20148_(), 0));
        o.addProperty("musica", ColheitaServico.MUSICA.getOrDefault(p.m_20148_(), ""));
        // Kills left until the next reaper, floored at 0: ceifadorACada 50 and 47 kills since the
        // last give 3.
        o.addProperty("ceifadorEm", Math.max(0, c.mobs.ceifadorACada - f.abatesDesdeCeifador));
        // Position 0 means the player is not ranked.
        o.addProperty("posicao", posicao.getOrDefault(p.m_20148_(), 0));
        o.addProperty("participantes", posicao.size());
        o.addProperty("tpAbate", PlanetPower.shortNumber(ColheitaMobs.tpPorAbate(p)));
        o.addProperty("faixa", faixaAtual(f));
        com.google.gson.JsonArray prog = new com.google.gson.JsonArray();
        for (ColheitaConfig.Diaria d : c.diarias) prog.add(progressoDiaria(f, d));
        o.add("diariasProg", prog);
        // The next daily reset time comes from the same zone and reset hour used for the day key.
        o.addProperty("renovaMs", ColheitaCalc.proximoReset(System.currentTimeMillis(), c.zona(), c.resetHora));

        com.google.gson.JsonArray ganhos = new com.google.gson.JsonArray();
        for (String g : f.ganhos) ganhos.add(g);
        o.add("ganhos", ganhos);

        JsonArray top = new JsonArray();
        for (String[] r : ranking) {
            JsonArray x = new JsonArray();
            x.add(r[0]);
            x.add(r[1]);
            top.add(x);
        }
        o.add("top", top);

        if (defs) o.add("defs", defs());
        return o;
    }

    /** Faixa em que cai o próximo abate. */
    static int faixaAtual(ColheitaDados.Ficha f) {
        // Returns the first band whose limit covers the next kill (abatesDia + 1): with limits 100
        // and 300, a player at 100 kills is in band 1.
        var fs = cfg().faixas();
        for (int i = 0; i < fs.size(); i++) if (f.abatesDia + 1 <= fs.get(i).ate()) return i;
        // Past every limit the last band is used; with no bands the result is 0.
        return Math.max(0, fs.size() - 1);
    }

    static JsonArray premios(List<ColheitaConfig.Premio> l) {
        // Each prize is sent with type, value and id, whatever the type uses.
        JsonArray a = new JsonArray();
        for (ColheitaConfig.Premio r : l) {
            JsonObject o = new JsonObject();
            o.addProperty("t", r.tipo);
            o.addProperty("v", r.valor);
            o.addProperty("id", r.id);
            a.add(o);
        }
        return a;
    }

    /** Tabelas da configuração, enviadas só quando a ficha as pede. */
    static JsonObject defs() {
        // Heavier than the sheet, so it is only sent when acao answers a sheet request.
        ColheitaConfig c = cfg();
        JsonObject d = new JsonObject();

        JsonArray mp = new JsonArray();
        for (ColheitaConfig.Marco m : c.marcosPessoais) {
            JsonObject o = new JsonObject();
            o.addProperty("almas", m.almas);
            o.add("p", premios(m.premios));
            mp.add(o);
        }
        d.add("marcos", mp);

        JsonArray mc = new JsonArray();
        for (ColheitaConfig.MarcoComunidade m : c.marcosComunidade) {
            JsonObject o = new JsonObject();
            o.addProperty("f", m.fracao);
            o.addProperty("min", m.minimoAlmas);
            o.add("p", premios(m.premios));
            mc.add(o);
        }
        d.add("comunidade", mc);

        JsonArray di = new JsonArray();
        for (ColheitaConfig.Diaria m : c.diarias) {
            JsonObject o = new JsonObject();
            o.addProperty("tipo", m.tipo);
            o.addProperty("alvo", m.alvo);
            o.add("p", premios(m.premios));
            di.add(o);
        }
        d.add("diarias", di);

        JsonObject ro = new JsonObject();
        // Horários dos chefes: [hora, chefe].
        JsonArray hs = new JsonArray();
        // With bosses turned off, the schedule is sent empty.
        if (c.chefes.ativo) for (ColheitaConfig.Horario h : c.chefes.horarios) {
            JsonArray x = new JsonArray();
            x.add(h.hora);
            x.add(h.chefe);
            hs.add(x);
        }
        d.add("chefes", hs);

        ro.addProperty("ativa", c.roleta.ativa);
        ro.addProperty("custo", c.roleta.custo);
        ro.addProperty("custo10", c.roleta.custo10);
        ro.addProperty("rara", c.roleta.garantiaRaraCada);
        ro.addProperty("lendaria", c.roleta.garantiaLendariaCada);
        ro.addProperty("repEpico", c.roleta.repetidoEpico);
        ro.addProperty("repLendario", c.roleta.repetidoLendario);
        // Chances for pity level 0 and 1 are read by the same index i as c.roleta.raridades.
        double[] normal = ColheitaCalc.chances(c.raridadesCalc(), 0);
        double[] rara = ColheitaCalc.chances(c.raridadesCalc(), 1);
        JsonArray rs = new JsonArray();
        for (int i = 0; i < c.roleta.raridades.size(); i++) {
            ColheitaConfig.Raridade x = c.roleta.raridades.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", x.id);
            // Colors without a valid value fall back to the given default ARGB color.
            o.addProperty("cor", ColheitaServico.cor(x.cor, 0xFFA9BCC9));
            o.addProperty("chance", normal[i]);
            o.addProperty("chanceRara", rara[i]);
            o.addProperty("lendaria", x.lendaria);
            o.addProperty("contaRara", x.contaRara);
            o.add("p", premios(x.premios));
            rs.add(o);
        }
        ro.add("raridades", rs);
        d.add("roleta", ro);

        JsonArray fx = new JsonArray();
        for (ColheitaConfig.Faixa x : c.faixasDiarias) {
            JsonArray a = new JsonArray();
            a.add(x.ate());
            a.add(x.tp());
            a.add(x.doces());
            a.add(x.almas());
            fx.add(a);
        }
        d.add("faixas", fx);

        // Etiquetas por chave, sem as já vencidas.
        JsonObject et = new JsonObject();
        long agora = System.currentTimeMillis();
        for (var e : c.etiquetas.entrySet()) {
            JsonArray a = new JsonArray();
            for (ColheitaConfig.Etiqueta t : e.getValue()) {
                // A deadline of 0 or less never expires; otherwise labels past their deadline are
                // left out.
                long ate = ColheitaConfig.ms(t.ate);
                if (ate > 0 && agora > ate) continue;
                JsonObject o = new JsonObject();
                o.addProperty("texto", t.texto);
                o.addProperty("cor", ColheitaServico.cor(t.cor, 0xFFFF8A2B));
                o.addProperty("ate", ate);
                a.add(o);
            }
            // A key whose labels have all expired is omitted entirely.
            if (!a.isEmpty()) et.add(e.getKey(), a);
        }
        d.add("etiquetas", et);

        // Cabines do mapa.
        com.google.gson.JsonArray cab = new com.google.gson.JsonArray();
        // Booths come from the loaded map, each with its id, tab and position.
        for (var k : ColheitaMapa.get().cabines()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", k.id());
            o.addProperty("aba", k.aba());
            o.addProperty("x", k.x());
            o.addProperty("y", k.y());
            o.addProperty("z", k.z());
            cab.add(o);
        }
        d.add("cabines", cab);

        // Tiers: [tier, vida, tp, doces, almas].
        com.google.gson.JsonArray tiers = new com.google.gson.JsonArray();
        for (ColheitaConfig.Tier t : c.tiers) {
            com.google.gson.JsonArray a = new com.google.gson.JsonArray();
            a.add(t.tier());
            a.add(t.vida());
            a.add(t.tp());
            a.add(t.doces());
            a.add(t.almas());
            tiers.add(a);
        }
        d.add("tiers", tiers);

        // Ganhos base e música.
        JsonObject g = new JsonObject();
        // Base gains, mob settings, conversion rate and music settings are sent so the client can
        // show rates.
        g.addProperty("docesNormal", c.ganhos.docesNormal);
        g.addProperty("docesElite", c.ganhos.docesElite);
        g.addProperty("docesCeifador", c.ganhos.docesCeifador);
        g.addProperty("almasNormal", c.ganhos.almasNormal);
        g.addProperty("almasElite", c.ganhos.almasElite);
        g.addProperty("almasCeifador", c.ganhos.almasCeifador);
        g.addProperty("ceifadorACada", c.mobs.ceifadorACada);
        g.addProperty("eliteChance", c.mobs.eliteChance);
        g.addProperty("tpFator", c.ganhos.tpFator);
        g.addProperty("conversao", c.conversaoFinalZeni);
        g.addProperty("musicaVolume", c.musica.volume);
        g.addProperty("musicaPreVolume", c.musica.volumePreEvento);
        g.addProperty("musicaMarco", c.musica.marco);
        g.addProperty("musicaMarcoSegundos", c.musica.marcoSegundos);
        d.add("ganhos", g);
        return d;
    }

    /** Admin: define ou soma ao saldo de doces, nunca abaixo de zero. */
    public static void docesAdmin(ServerPlayer p, long v, boolean somar) {
        // Goes through ficha so the day key is refreshed before the balance changes.
        ColheitaDados.Ficha f = ficha(p);
        // The result is floored at 0: adding -50 to 30 candies leaves 0.
        f.doces = Math.max(0, somar ? f.doces + v : v);
        sujo(p);
    }
}
