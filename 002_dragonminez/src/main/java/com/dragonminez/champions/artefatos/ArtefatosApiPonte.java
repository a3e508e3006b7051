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

/**
 * Fachada de scripts: métodos simples, retornos primitivos e JSON. As chamadas que
 * resolvem jogador só funcionam na thread do servidor; fora dela devolvem o valor vazio
 * e gravam o motivo em {@link #ultimoErro()}.
 */
public final class ArtefatosApiPonte {

    /**
     * Static entry points only; the class is never instantiated.
     */
    private ArtefatosApiPonte() { }

    /**
     * Returns null both when no server is running and when m_18695_ is false. jogador reports that
     * case as being off the server thread.
     */
    private static MinecraftServer servidor() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        return s != null && s.m_18695_() ? s : null;
    }

    /** Resolve jogador online por nome ou UUID; grava o motivo em {@link #ultimoErro()} se falhar. */
    static ServerPlayer jogador(String id) {
        // ultimoErro is written only on failure, so after a successful call it still holds the
        // previous reason.
        MinecraftServer s = servidor();
        if (s == null) { ArtefatosServico.ultimoErro = "fora da thread do servidor"; return null; }
        if (id == null || id.isBlank()) { ArtefatosServico.ultimoErro = "jogador vazio"; return null; }
        ServerPlayer p = null;
        // A UUID-shaped string is tried first. If it does not parse, or no online player has that
        // UUID, the trimmed text is looked up as a name.
        try { p = s.m_6846_().m_11259_(UUID.fromString(id.trim())); } catch (IllegalArgumentException ignored) { }
        if (p == null) p = s.m_6846_().m_11255_(id.trim());
        if (p == null) ArtefatosServico.ultimoErro = "jogador offline: " + id;
        return p;
    }

    /** Kill-switch mestre ligado. */
    public static boolean ativo() {
        return ArtefatosConfig.get().ativo;
    }

    /** Concede uma peça criada na hora. Devolve o uuid (vazio em falha — ver {@link #ultimoErro()}). */
    public static String conceder(String jogador, String conjunto, String tipo, String raridade, PecaArtefato.Origem origem) {
        // An empty string means failure, both when the player is offline and when the service
        // returns null.
        ServerPlayer p = jogador(jogador); if (p == null) return "";
        PecaArtefato x = ArtefatosServico.conceder(p, conjunto, tipo, raridade, origem);
        return x == null ? "" : x.id;
    }

    /** Rola uma peça pela fonte e devolve o JSON da peça (vazio em falha). */
    public static String rolarFonte(String jogador, String fonte) {
        ServerPlayer p = jogador(jogador); if (p == null) return "";
        PecaArtefato x = ArtefatosServico.rolarFonte(p, fonte);
        // The slot is always "" here.
        return x == null ? "" : pecaJson(ArtefatosConfig.get(), x, "").toString();
    }

    /** Concede uma peça com a origem montada a partir da fonte informada. */
    public static String concederDaFonte(String jogador, String conjunto, String tipo,
                                         String raridade, String fonte) {
        // The source is checked before the player, so an unknown source is reported even when the
        // player is offline.
        ArtefatosConfig.Fonte f = ArtefatosConfig.get().fonte(fonte);
        if (f == null) { ArtefatosServico.ultimoErro = "fonte desconhecida: " + fonte; return ""; }
        return conceder(jogador, conjunto, tipo, raridade, ArtefatosServico.origemDe(f));
    }

    /** Preferência atual como {@code conjunto:tipo}; vazio quando desligada. */
    public static String preferencia(String jogador) {
        ServerPlayer p = jogador(jogador); if (p == null) return "";
        ArtefatosConta c = ArtefatosConta.ler(p);
        // Only prefConjunto decides whether a preference exists. prefTipo is ignored when it is
        // empty.
        return c.prefConjunto.isEmpty() ? "" : c.prefConjunto + ":" + c.prefTipo;
    }

    /** Define a preferência ({@code conjunto:tipo}); conjunto vazio (ou nulo) limpa. false em entrada inválida. */
    public static boolean definirPreferencia(String jogador, String conjunto, String tipo) {
        ServerPlayer p = jogador(jogador); if (p == null) return false;
        // A blank or null set always clears the preference, whatever tipo is. A null tipo with a
        // set present is sent as "conjunto:".
        String arg = conjunto == null || conjunto.isBlank() ? "" : conjunto + ":" + (tipo == null ? "" : tipo);
        ArtefatosAcoes.Res r = ArtefatosServico.preferenciaApi(p, arg);
        if (!r.ok()) ArtefatosServico.ultimoErro = "preferência inválida: " + arg;
        return r.ok();
    }

    /** Snapshot dos equipados + passivas + totais prontos para HUD/painel. */
    public static String equipadosJson(String jogador) {
        ServerPlayer p = jogador(jogador); if (p == null) return "{}";
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        ArtefatosConta c = ArtefatosConta.ler(p);
        JsonObject o = new JsonObject();
        JsonObject slots = new JsonObject();
        // slots lists every stored piece, including invalid ones. conjuntos, passivas and totais
        // below count only equipadasValidas, so a slot can appear without contributing.
        for (Map.Entry<String, PecaArtefato> e : c.slots.entrySet())
            slots.add(e.getKey(), pecaJson(cfg, e.getValue(), e.getKey()));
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
        // Descrição do estado de combate do jogador, para exibir em tooltip/HUD.
        o.addProperty("combate", ArtefatosCombate.descrever(p.m_20148_()));
        return o.toString();
    }

    /** Uma peça por uuid (equipada OU na bolsa) em JSON; vazio se desconhecida. */
    public static String pecaJson(String jogador, String uuid) {
        ServerPlayer p = jogador(jogador); if (p == null) return "";
        ArtefatosConta c = ArtefatosConta.ler(p);
        // A null uuid is looked up as "", and the piece may be in a slot or in the bag.
        PecaArtefato x = c.achar(uuid == null ? "" : uuid.trim());
        return x == null ? "" : pecaJson(ArtefatosConfig.get(), x, c.onde(x.id)).toString();
    }

    /** Contrato de peça em JSON: atributos, origem, custos por ação e slot onde está. */
    static JsonObject pecaJson(ArtefatosConfig.Values cfg, PecaArtefato x, String slot) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", x.id);
        o.addProperty("conjunto", x.conjunto);
        o.addProperty("tipo", x.tipo);
        o.addProperty("raridade", x.raridade);
        o.addProperty("nivel", x.nivel);
        o.addProperty("nivelMax", ArtefatosRegras.nivelMax(cfg, x));
        o.addProperty("nome", "artefatos.peca." + x.conjunto + "." + x.tipo);   // chave i18n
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
        o.addProperty("slot", slot == null ? "" : slot); // "" = sem slot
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
        // Every action in ACOES_CUSTO gets a key, even when it has no cost. In that case the value
        // is an empty object.
        for (String acao : ArtefatosConfig.ACOES_CUSTO) {
            JsonObject m = new JsonObject();
            for (ArtefatosRegras.Custo cu : ArtefatosRegras.custos(cfg, x, acao))
                m.addProperty(cu.moeda(), cu.quantia());
            custos.add(acao, m);
        }
        o.add("custos", custos);
        o.addProperty("fragmentosAoDesmontar", ArtefatosRegras.fragmentosAoDesmontar(cfg, x));
        return o;
    }

    /** Quantas peças de um conjunto estão equipadas e válidas. */
    public static int pecasEquipadas(String jogador, String conjunto) {
        ServerPlayer p = jogador(jogador); if (p == null) return 0;
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        // A set with no valid equipped piece yields 0, not a missing key.
        return ArtefatosRegras.contarConjuntos(cfg, ArtefatosServico.equipadasValidas(cfg, ArtefatosConta.ler(p)))
                .getOrDefault(conjunto, 0);
    }

    /** Se a passiva do conjunto está ativa pelas peças equipadas e válidas. */
    public static boolean passivaAtiva(String jogador, String conjunto) {
        ServerPlayer p = jogador(jogador); if (p == null) return false;
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        for (ArtefatosConfig.Conjunto x : ArtefatosRegras.passivasAtivas(cfg,
                ArtefatosRegras.contarConjuntos(cfg, ArtefatosServico.equipadasValidas(cfg, ArtefatosConta.ler(p)))))
            if (x.id.equals(conjunto)) return true;
        return false;
    }

    public static long fragmentos(String jogador) {
        // An offline player reads as 0 fragments, indistinguishable from an empty balance.
        ServerPlayer p = jogador(jogador); return p == null ? 0 : ArtefatosConta.ler(p).fragmentos;
    }

    public static boolean darFragmentos(String jogador, long quantia) {
        ServerPlayer p = jogador(jogador); if (p == null) return false;
        // Any false from the service is reported as insufficient fragments, whatever the actual
        // cause.
        boolean ok = ArtefatosServico.fragmentos(p, quantia, false);
        if (!ok) ArtefatosServico.ultimoErro = "fragmentos insuficientes";
        return ok;
    }

    /** Conjuntos do config atual, resumidos para scripts. */
    public static String conjuntosJson() {
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        JsonArray a = new JsonArray();
        for (ArtefatosConfig.Conjunto c : cfg.conjuntos) {
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("ativo", c.ativo);
            o.addProperty("familia", c.familia);
            o.addProperty("cor", c.cor);
            JsonArray pecas = new JsonArray(); c.pecas.forEach(pecas::add); o.add("pecas", pecas);
            // A set without a passive is exported as "".
            o.addProperty("passiva", c.passiva == null ? "" : c.passiva.tipo);
            a.add(o);
        }
        return a.toString();
    }

    /** Fontes do config vivo para renderizadores dinâmicos de script. */
    public static String fontesJson() {
        JsonArray a = new JsonArray();
        for (ArtefatosConfig.Fonte x : ArtefatosConfig.get().fontes) {
            JsonObject o = new JsonObject();
            o.addProperty("id", x.id);
            o.addProperty("ativo", x.ativo);
            o.addProperty("tipo", x.tipo);
            // A missing or empty name falls back to an i18n key built from the source type.
            o.addProperty("nome", x.nome == null || x.nome.isEmpty()
                    ? "artefatos.fonte." + x.tipo : x.nome);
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

    /** Tabela de raridades normalizada para % de uma fonte; vazio se a fonte está off ou sem peso. */
    public static String fonteRaridades(String fonte) {
        return fonteRaridades(ArtefatosConfig.get(), fonte);
    }

    static String fonteRaridades(ArtefatosConfig.Values cfg, String fonte) {
        ArtefatosConfig.Fonte f = cfg == null ? null : cfg.fonte(fonte);
        if (f == null || !f.ativo) return "";
        List<String> ids = new ArrayList<>();
        List<Integer> pesos = new ArrayList<>();
        int total = 0;
        // Output order follows cfg.raridades, not the source's map. Inactive rarities and weights
        // <= 0 are left out of both the list and the total.
        for (ArtefatosConfig.Raridade r : cfg.raridades) {
            Integer w = f.raridades.get(r.id);
            if (!r.ativo || w == null || w <= 0) continue;
            ids.add(r.id); pesos.add(w); total += w;
        }
        if (total <= 0) return "";
        // A última raridade leva o resto, para a soma fechar em 100.
        StringBuilder sb = new StringBuilder(); int resto = 100;
        for (int i = 0; i < ids.size(); i++) {
            // For example, weights 1,1,1 give 33 and 33, and the last one takes 34. Only the
            // earlier entries are rounded.
            int pct = i == ids.size() - 1 ? resto : Math.max(0,
                    Math.round(pesos.get(i) * 100.0F / total));
            resto -= pct;
            if (sb.length() > 0) sb.append(',');
            // The last entry can be negative only if the rounded earlier shares exceed 100. The
            // clamp stops a negative number from being written out.
            sb.append(ids.get(i)).append(':').append(Math.max(0, pct));
        }
        return sb.toString();
    }

    /** Resumo das arenas de duelo do config vivo, ligadas ou desligadas. */
    public static String arenasJson() {
        JsonArray a = new JsonArray();
        for (ArtefatosConfig.Fonte x : ArtefatosConfig.get().fontes) {
            // Disabled duels are included. Only the type filters.
            if (!"duelo".equals(x.tipo)) continue;
            JsonObject o = new JsonObject();
            // Without an "arena" detail, the arena id is the source id.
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

    /** Abre a tela agora. */
    public static boolean abrir(String jogador) {
        ServerPlayer p = jogador(jogador); if (p == null) return false;
        // Returns true as soon as the player is online. It does not report whether the screen
        // actually opened.
        ArtefatosServico.abrir(p); return true;
    }

    /** Agenda a abertura da tela padrão. */
    public static boolean abrirDepois(String jogador, int ticks) {
        ServerPlayer p = jogador(jogador); if (p == null) return false;
        // ticks is passed through unchecked. Its handling is up to the service.
        ArtefatosServico.abrirDepois(p, ticks); return true;
    }

    /** Agenda a abertura da tela de escolha para uma fonte. */
    public static boolean abrirEscolha(String jogador, String fonte, int ticks) {
        ServerPlayer p = jogador(jogador); if (p == null) return false;
        ArtefatosServico.abrirEscolhaDepois(p, fonte, ticks); return true;
    }

    /** Registra a economia pela id informada. */
    public static void registrarEconomia(String fonte) {
        ArtefatosServico.registrarEconomia(fonte);
    }

    /** Há economia registrada? */
    public static boolean economiaRegistrada() {
        return ArtefatosServico.economiaRegistrada();
    }

    /** Resposta da economia registrada sobre o pagamento de uma operação. */
    public static void pagamento(String op, boolean pago) {
        ArtefatosServico.pagamento(op, pago);
    }

    /** Recarrega o config e REAPLICA em todos os online. Devolve o nº de erros ou -1 se veio ruim. */
    public static int recarregar() {
        // Reapplication runs even when the reload failed. The current server is read directly, not
        // through servidor(), so this also works off the server thread.
        boolean ok = ArtefatosConfig.reload();
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s != null) {
            // On the server thread it reapplies immediately. Otherwise the work is queued on the
            // server, so the count returned may come before the reapply.
            if (s.m_18695_()) ArtefatosServico.reaplicarTodos(s);
            else s.execute(() -> ArtefatosServico.reaplicarTodos(s));
        }
        // -1 marks a failed reload. Otherwise the result is the validation error count, where 0
        // means no errors.
        return ok ? ArtefatosConfig.erros().size() : -1;
    }

    /** Erros de validação da última leitura/recarga. */
    public static String erros() {
        // One error per line. The result is "" when there are none.
        return String.join("\n", ArtefatosConfig.erros());
    }

    /** Ouve um gancho por id estável ({@link ArtefatosServico#ouvir}). */
    public static boolean ouvir(boolean proc, String id, Consumer<String> ouvinte) {
        return ArtefatosServico.ouvir(proc, id, ouvinte);
    }

    /** Motivo da última recusa/falha registrada. */
    public static String ultimoErro() {
        return ArtefatosServico.ultimoErro;
    }
}
