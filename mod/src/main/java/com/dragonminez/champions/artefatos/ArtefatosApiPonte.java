/*
 * Exposes the artifact system to outside callers through static methods that name players as
 * strings and return plain values or JSON text. Methods that take a player first resolve it with
 * jogador, then read the account with ArtefatosConta.ler or hand off to ArtefatosServico, and
 * build JSON from ArtefatosConfig values and ArtefatosRegras results. A failure returns an empty
 * result ("", "{}", 0 or false) and stores a reason in ArtefatosServico.ultimoErro, which
 * ultimoErro() reads back. Catalog methods read only the current config, and recarregar reloads it
 * and reapplies it to players.
 */
package com.dragonminez.champions.artefatos;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ArtefatosApiPonte {
    private ArtefatosApiPonte() {
    }

    private static MinecraftServer servidor() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        // Yields null both when no server exists and when m_18695_ is false. jogador reports
        // either case as being off the server thread.
        return s != null && s.m_18695_() ? s : null;
    }

    /**
     * Accepts either a UUID or a player name, trimmed. For example, "Steve" fails UUID parsing and
     * is looked up by name. A well-formed UUID of an offline player also falls through to a name
     * lookup, which fails, and "jogador offline" is recorded.
     */
    static ServerPlayer jogador(String id) {
        MinecraftServer s = servidor();
        if (s == null) {
            ArtefatosServico.ultimoErro = "fora da thread do servidor";
            return null;
        }
        if (id == null || id.isBlank()) {
            ArtefatosServico.ultimoErro = "jogador vazio";
            return null;
        }
        ServerPlayer p = null;
        try {
            p = s.m_6846_().m_11259_(UUID.fromString(id.trim()));
        } catch (IllegalArgumentException ignorar) {
        }
        if (p == null) {
            p = s.m_6846_().m_11255_(id.trim());
        }
        if (p == null) {
            ArtefatosServico.ultimoErro = "jogador offline: " + id;
        }
        return p;
    }

    // --- estado ---

    public static boolean ativo() {
        return ArtefatosConfig.get().ativo;
    }

    // --- conceder ---

    public static String conceder(String jogador, String conjunto, String tipo,
                                  String raridade, PecaArtefato.Origem origem) {
        ServerPlayer p = jogador(jogador);
        // An unknown player and a grant that returns null both give "", so ultimoErro is the only
        // way to tell them apart.
        if (p == null) return "";
        PecaArtefato x = ArtefatosServico.conceder(p, conjunto, tipo, raridade, origem);
        return x == null ? "" : x.id;
    }

    public static String rolarFonte(String jogador, String fonte) {
        ServerPlayer p = jogador(jogador);
        if (p == null) return "";
        PecaArtefato x = ArtefatosServico.rolarFonte(p, fonte);
        // Returns the full piece JSON with an empty slot, since a freshly rolled piece is not
        // equipped.
        return x == null ? "" : pecaJson(ArtefatosConfig.get(), x, "").toString();
    }

    public static String concederDaFonte(String jogador, String conjunto, String tipo,
                                         String raridade, String fonte) {
        ArtefatosConfig.Fonte f = ArtefatosConfig.get().fonte(fonte);
        // The source is checked before the player, so an unknown source is reported even when the
        // player is also offline.
        if (f == null) {
            ArtefatosServico.ultimoErro = "fonte desconhecida: " + fonte;
            return "";
        }
        return conceder(jogador, conjunto, tipo, raridade, ArtefatosServico.origemDe(f));
    }

    public static String preferencia(String jogador) {
        ServerPlayer p = jogador(jogador);
        if (p == null) return "";
        ArtefatosConta c = ArtefatosConta.ler(p);
        // The result has the form "conjunto:tipo", or "" when no preferred set is stored.
        return c.prefConjunto.isEmpty() ? "" : c.prefConjunto + ":" + c.prefTipo;
    }

    public static boolean definirPreferencia(String jogador, String conjunto, String tipo) {
        ServerPlayer p = jogador(jogador);
        if (p == null) return false;
        // A blank set sends "" to preferenciaApi. A null type still sends "conjunto:", with
        // nothing after the colon.
        String arg = (conjunto == null || conjunto.isBlank()) ? ""
                : conjunto + ":" + (tipo == null ? "" : tipo);
        ArtefatosAcoes.Res r = ArtefatosServico.preferenciaApi(p, arg);
        if (!r.ok()) ArtefatosServico.ultimoErro = "preferência inválida: " + arg;
        return r.ok();
    }

    // --- leitura ---

    public static String equipadosJson(String jogador) {
        ServerPlayer p = jogador(jogador);
        if (p == null) return "{}";
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        ArtefatosConta c = ArtefatosConta.ler(p);
        JsonObject o = new JsonObject();
        JsonObject slots = new JsonObject();
        // The "slots" object lists every slot as stored. Set counts, passives and totals use only
        // equipadasValidas, so a piece there may appear without counting.
        for (Map.Entry<String, PecaArtefato> e : c.slots.entrySet()) {
            slots.add(e.getKey(), pecaJson(cfg, e.getValue(), e.getKey()));
        }
        o.add("slots", slots);
        List<PecaArtefato> eq = ArtefatosServico.equipadasValidas(cfg, c);
        Map<String, Integer> contagem = ArtefatosRegras.contarConjuntos(cfg, eq);
        JsonObject cj = new JsonObject();
        contagem.forEach(cj::addProperty);
        o.add("conjuntos", cj);
        JsonArray pas = new JsonArray();
        for (ArtefatosConfig.Conjunto x : ArtefatosRegras.passivasAtivas(cfg, contagem)) pas.add(x.id);
        o.add("passivas", pas);
        JsonObject tot = new JsonObject();
        ArtefatosRegras.totais(cfg, eq).forEach(tot::addProperty);
        o.add("totais", tot);
        o.addProperty("fragmentos", c.fragmentos);
        o.addProperty("bolsa", c.bolsa.size());
        o.addProperty("combate", ArtefatosCombate.descrever(p.m_20148_()));
        return o.toString();
    }

    public static String pecaJson(String jogador, String uuid) {
        ServerPlayer p = jogador(jogador);
        if (p == null) return "";
        ArtefatosConta c = ArtefatosConta.ler(p);
        // A null id becomes "", and the slot comes from where the account says the piece sits.
        PecaArtefato x = c.achar(uuid == null ? "" : uuid.trim());
        return x == null ? "" : pecaJson(ArtefatosConfig.get(), x, c.onde(x.id)).toString();
    }

    static JsonObject pecaJson(ArtefatosConfig.Values cfg, PecaArtefato x, String slot) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", x.id);
        o.addProperty("conjunto", x.conjunto);
        o.addProperty("tipo", x.tipo);
        o.addProperty("raridade", x.raridade);
        o.addProperty("nivel", x.nivel);
        o.addProperty("nivelMax", ArtefatosRegras.nivelMax(cfg, x));
        // "nome" carries a key string built from set and type, not resolved text.
        o.addProperty("nome", "artefatos.peca." + x.conjunto + "." + x.tipo);
        o.addProperty("icone", ArtefatosTexto.icone("pecas", x.conjunto + "_" + x.tipo).toString());
        o.addProperty("principal", x.principal);
        o.addProperty("valorPrincipal", ArtefatosRegras.valorPrincipal(cfg, x));
        JsonArray sec = new JsonArray();
        for (PecaArtefato.Secundaria s : x.secundarias) {
            JsonObject e = new JsonObject();
            e.addProperty("stat", s.stat());
            e.addProperty("valor", ArtefatosRegras.valorSecundaria(cfg, x, s));
            e.addProperty("melhorias", s.melhorias());
            sec.add(e);
        }
        o.add("secundarias", sec);
        o.addProperty("revelacoesDisponiveis", ArtefatosRegras.revelacoesDisponiveis(cfg, x));
        o.addProperty("trava", x.trava);
        o.addProperty("slot", slot == null ? "" : slot);
        JsonObject origem = new JsonObject();
        origem.addProperty("fonte", x.origem.fonte());
        origem.addProperty("tipo", x.origem.tipo());
        JsonObject det = new JsonObject();
        x.origem.detalhes().forEach(det::addProperty);
        origem.add("detalhes", det);
        origem.addProperty("arena", x.origem.arena());
        origem.addProperty("chefe", x.origem.chefe());
        origem.addProperty("quando", x.origem.quando());
        o.add("origem", origem);
        JsonObject custos = new JsonObject();
        // Each action in ACOES_CUSTO gets an object mapping currency to amount. If a currency
        // repeats, the later addProperty replaces the earlier one.
        for (String acao : ArtefatosConfig.ACOES_CUSTO) {
            JsonObject m = new JsonObject();
            for (ArtefatosRegras.Custo cu : ArtefatosRegras.custos(cfg, x, acao)) {
                m.addProperty(cu.moeda(), cu.quantia());
            }
            custos.add(acao, m);
        }
        o.add("custos", custos);
        o.addProperty("fragmentosAoDesmontar", ArtefatosRegras.fragmentosAoDesmontar(cfg, x));
        return o;
    }

    public static int pecasEquipadas(String jogador, String conjunto) {
        ServerPlayer p = jogador(jogador);
        if (p == null) return 0;
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        return ArtefatosRegras.contarConjuntos(cfg,
                ArtefatosServico.equipadasValidas(cfg, ArtefatosConta.ler(p))).getOrDefault(conjunto, 0);
    }

    public static boolean passivaAtiva(String jogador, String conjunto) {
        ServerPlayer p = jogador(jogador);
        if (p == null) return false;
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        for (ArtefatosConfig.Conjunto x : ArtefatosRegras.passivasAtivas(cfg,
                ArtefatosRegras.contarConjuntos(cfg, ArtefatosServico.equipadasValidas(cfg, ArtefatosConta.ler(p))))) {
            if (x.id.equals(conjunto)) return true;
        }
        return false;
    }

    public static long fragmentos(String jogador) {
        ServerPlayer p = jogador(jogador);
        return p == null ? 0 : ArtefatosConta.ler(p).fragmentos;
    }

    public static boolean darFragmentos(String jogador, long quantia) {
        ServerPlayer p = jogador(jogador);
        if (p == null) return false;
        // Any false result from ArtefatosServico is reported as insufficient fragments.
        boolean ok = ArtefatosServico.fragmentos(p, quantia, false);
        if (!ok) ArtefatosServico.ultimoErro = "fragmentos insuficientes";
        return ok;
    }

    // --- catálogo ---

    public static String conjuntosJson() {
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        JsonArray a = new JsonArray();
        for (ArtefatosConfig.Conjunto c : cfg.conjuntos) {
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("ativo", c.ativo);
            o.addProperty("familia", c.familia);
            o.addProperty("cor", c.cor);
            JsonArray pecas = new JsonArray();
            c.pecas.forEach(pecas::add);
            o.add("pecas", pecas);
            o.addProperty("passiva", c.passiva == null ? "" : c.passiva.tipo);
            a.add(o);
        }
        return a.toString();
    }

    public static String fontesJson() {
        JsonArray a = new JsonArray();
        for (ArtefatosConfig.Fonte x : ArtefatosConfig.get().fontes) {
            JsonObject o = new JsonObject();
            o.addProperty("id", x.id);
            o.addProperty("ativo", x.ativo);
            o.addProperty("tipo", x.tipo);
            // An empty or null name falls back to a key derived from the source type.
            o.addProperty("nome", x.nome != null && !x.nome.isEmpty()
                    ? x.nome : "artefatos.fonte." + x.tipo);
            o.addProperty("ordem", x.ordem);
            JsonObject d = new JsonObject();
            x.detalhes.forEach(d::addProperty);
            o.add("detalhes", d);
            JsonArray al = new JsonArray();
            x.aliases.forEach(al::add);
            o.add("aliases", al);
            JsonObject r = new JsonObject();
            x.raridades.forEach(r::addProperty);
            o.add("raridades", r);
            o.addProperty("preferencia", x.preferencia);
            o.addProperty("tematico", x.tematico.conjunto);
            o.addProperty("bonusTematico", x.tematico.bonusRaridade);
            a.add(o);
        }
        return a.toString();
    }

    public static String fonteRaridades(String fonte) {
        return fonteRaridades(ArtefatosConfig.get(), fonte);
    }

    /**
     * Converts the weights of active rarities into whole percentages, in the order of
     * cfg.raridades. Rarities that are inactive, missing, or weighted 0 or less are skipped, and a
     * disabled or unknown source gives "". Each entry is rounded except the last, which takes what
     * is left of 100. Weights 1,1,1 give round(33.3)=33, then 33, then 100−66=34, as
     * "a:33,b:33,c:34".
     */
    static String fonteRaridades(ArtefatosConfig.Values cfg, String fonte) {
        ArtefatosConfig.Fonte f = cfg == null ? null : cfg.fonte(fonte);
        if (f == null || !f.ativo) return "";
        List<String> ids = new ArrayList<>();
        List<Integer> pesos = new ArrayList<>();
        int total = 0;
        for (ArtefatosConfig.Raridade r : cfg.raridades) {
            Integer w = f.raridades.get(r.id);
            if (!r.ativo || w == null || w <= 0) continue;
            ids.add(r.id);
            pesos.add(w);
            total += w;
        }
        // Also covers the case where no rarity qualified, so the division below never uses a zero
        // total.
        if (total <= 0) return "";
        StringBuilder sb = new StringBuilder();
        int resto = 100;
        for (int i = 0; i < ids.size(); i++) {
            int pct = i == ids.size() - 1 ? resto
                    : Math.max(0, Math.round(pesos.get(i) * 100f / total));
            resto -= pct;
            if (sb.length() > 0) sb.append(',');
            // If earlier rounding already passed 100, the last share is shown as 0 instead of a
            // negative number, and the printed sum can then exceed 100.
            sb.append(ids.get(i)).append(':').append(Math.max(0, pct));
        }
        return sb.toString();
    }

    public static String arenasJson() {
        JsonArray a = new JsonArray();
        for (ArtefatosConfig.Fonte x : ArtefatosConfig.get().fontes) {
            // Only sources of type "duelo" count as arenas. The arena id comes from the "arena"
            // detail, or else the source id.
            if (!"duelo".equals(x.tipo)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", x.detalhes.getOrDefault("arena", x.id));
            o.addProperty("fonte", x.id);
            o.addProperty("ativo", x.ativo);
            o.addProperty("ordem", x.ordem);
            o.addProperty("chefe", x.detalhes.getOrDefault("chefe", ""));
            JsonObject r = new JsonObject();
            x.raridades.forEach(r::addProperty);
            o.add("raridades", r);
            o.addProperty("tematico", x.tematico.conjunto);
            o.addProperty("bonusTematico", x.tematico.bonusRaridade);
            a.add(o);
        }
        return a.toString();
    }

    // --- abrir ---

    public static boolean abrir(String jogador) {
        ServerPlayer p = jogador(jogador);
        if (p == null) return false;
        // A true result only means the player was found and the call was handed on. The opening
        // itself is not confirmed.
        ArtefatosServico.abrir(p);
        return true;
    }

    public static boolean abrirDepois(String jogador, int ticks) {
        ServerPlayer p = jogador(jogador);
        if (p == null) return false;
        ArtefatosServico.abrirDepois(p, ticks);
        return true;
    }

    public static boolean abrirEscolha(String jogador, String fonte, int ticks) {
        ServerPlayer p = jogador(jogador);
        if (p == null) return false;
        ArtefatosServico.abrirEscolhaDepois(p, fonte, ticks);
        return true;
    }

    // --- economia ---

    public static void registrarEconomia(String fonte) {
        ArtefatosServico.registrarEconomia(fonte);
    }

    public static boolean economiaRegistrada() {
        return ArtefatosServico.economiaRegistrada();
    }

    public static void pagamento(String op, boolean pago) {
        ArtefatosServico.pagamento(op, pago);
    }

    public static void saldo(String op, String valores) {
        ArtefatosServico.saldo(op, valores);
    }

    // --- admin ---

    public static int recarregar() {
        // Players are reapplied even when the reload reports failure. Off the server thread the
        // work is scheduled with execute, so it may not have run yet when this returns.
        boolean ok = ArtefatosConfig.reload();
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s != null) {
            if (s.m_18695_()) {
                ArtefatosServico.reaplicarTodos(s);
            } else {
                s.execute(() -> ArtefatosServico.reaplicarTodos(s));
            }
        }
        // Returns the number of config errors after a successful reload, so 0 means clean, and -1
        // when reload returned false.
        return ok ? ArtefatosConfig.erros().size() : -1;
    }

    public static String erros() {
        return String.join("\n", ArtefatosConfig.erros());
    }

    public static boolean ouvir(boolean proc, String id, Consumer<String> ouvinte) {
        return ArtefatosServico.ouvir(proc, id, ouvinte);
    }

    public static String ultimoErro() {
        // Nothing here clears this value on success, so it may describe an earlier failed call.
        return ArtefatosServico.ultimoErro;
    }
}
