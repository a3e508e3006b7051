package com.dragonminez.champions.vistalonge;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * API pública da Vista Longe. Os métodos de escrita respondem com string vazia no sucesso ou com a
 * mensagem de erro.
 */
public final class VistaLonge {

    private VistaLonge() {}

    public static boolean ligado() {
        return VlServico.ativo();
    }

    public static VlVista vista(String id) {
        return id == null ? null : VlServico.VISTAS.get(id);
    }

    /** Somente leitura. */
    public static Collection<VlVista> vistas() {
        // This is a read-only view over the live map, so it reflects later additions and removals.
        return Collections.unmodifiableCollection(VlServico.VISTAS.values());
    }

    static ResourceKey<Level> chaveDim(String dim) {
        ResourceLocation rl = ResourceLocation.m_135820_(dim);
        return rl == null ? null : ResourceKey.m_135785_(Registries.f_256858_, rl);
    }

    /** Cria/atualiza região, mantém público/filtro/ativação. Devolve o erro ou string vazia. */
    public static String definir(String id, VlRegiao regiao, String origem) {
        if (id == null || id.isBlank() || id.length() > 64) return "id inválido";
        if (regiao == null) return "sem região";
        ResourceKey<Level> key = chaveDim(regiao.dim());
        if (key == null) return "dimensão inválida: " + regiao.dim();
        if (regiao.chunks() > VlConfig.get().maxChunksPorVista) return "região grande demais: " + regiao.chunks() + " chunks (máx " + VlConfig.get().maxChunksPorVista + ")";
        VlVista v = VlServico.VISTAS.get(id);
        if (v == null) {
            v = new VlVista(id, regiao);
            VlServico.VISTAS.put(id, v);
        } else if (!v.regiao.igual(regiao)) {
            v.regiao = regiao;
            v.cursor = 0;
        }
        // The dimension key is refreshed even when the region is unchanged.
        v.dimKey = key;
        // A null or blank origin keeps the previous origin.
        if (origem != null && !origem.isBlank()) v.origem = origem;
        return "";
    }

    /** Público = jogadores até margem blocos da região. Margem negativa vira -1, máx 64. */
    public static String publicoPerto(String id, int margem) { return publico(id, VlVista.Publico.PERTO, margem, null); }
    public static String publicoLista(String id) { return publico(id, VlVista.Publico.LISTA, -1, null); }
    public static String publicoTag(String id, String tag) { return publico(id, VlVista.Publico.TAG, -1, tag); }
    public static String publicoTodos(String id) { return publico(id, VlVista.Publico.TODOS, -1, null); }

    static String publico(String id, VlVista.Publico tipo, int margem, String tag) {
        VlVista v = vista(id);
        if (v == null) return "vista não existe: " + id;
        // An empty tag is rejected before the type changes, so the vista keeps its previous
        // audience.
        if (tipo == VlVista.Publico.TAG && (tag == null || tag.isBlank())) return "tag vazia";
        v.publico = tipo;
        // The margin changes only for PERTO. For example, -5 becomes -1 and 100 becomes 64, and
        // other types keep the old margin.
        if (tipo == VlVista.Publico.PERTO) v.margem = margem < 0 ? -1 : Math.min(64, margem);
        if (tipo == VlVista.Publico.TAG) v.tag = tag;
        return "";
    }

    /** Predicado extra sobre o público. null remove. */
    public static String filtro(String id, Predicate<ServerPlayer> pred) {
        VlVista v = vista(id);
        if (v == null) return "vista não existe: " + id;
        v.filtro = pred;
        return "";
    }

    /** Adiciona (dar) ou tira o jogador da lista da vista. */
    public static String jogador(String id, UUID player, boolean dar) {
        VlVista v = vista(id);
        if (v == null) return "vista não existe: " + id;
        if (player == null) return "jogador inválido";
        if (dar) v.jogadores.add(player);
        else v.jogadores.remove(player);
        return "";
    }

    public static String prioridade(String id, int valor) {
        VlVista v = vista(id);
        if (v == null) return "vista não existe: " + id;
        v.prioridade = Math.max(-1000, Math.min(1000, valor));
        return "";
    }

    /**
     * Cap de alcance em chunks. <= 0 zera o raio; outros valores ficam presos em [10, 48].
     */
    public static String alcance(String id, int raioChunks) {
        VlVista v = vista(id);
        if (v == null) return "vista não existe: " + id;
        // For example, 5 becomes 10, 100 becomes 48, and -3 becomes 0.
        v.raio = raioChunks <= 0 ? 0 : Math.max(10, Math.min(48, raioChunks));
        v.raioAuto = false; // valor manual: o raio deixa de ser ajustado automaticamente
        return "";
    }

    /**
     * Detecta a região a partir de (x, z) e começa a extensão. Se a vista não existe ou mudou de
     * dimensão, ela é (re)definida com uma região inicial pequena ao redor do ponto.
     */
    public static String detectar(String id, String dim, double x, double z, int raioMaxBlocos, int folga, String origem) {
        if (!ligado()) return "motor desligado (config ou -Ddragonminez.champions.vistalonge=false)";
        ResourceKey<Level> key = chaveDim(dim);
        if (key == null) return "dimensão inválida: " + dim;
        // Before the server exists, this reports the world as not loaded.
        ServerLevel sl = VlServico.servidor == null ? null : VlServico.servidor.m_129880_(key);
        if (sl == null) return "mundo não carregado: " + dim;
        VlVista v = vista(id);
        // A missing vista, or one in a different dimension, is rebuilt around the point with a
        // 16-block radius, replacing the old region.
        boolean nova = v == null || !key.equals(v.dimKey);
        if (nova) {
            String erro = definir(id, VlRegiao.deRaio(dim, x, z, 16.0, 0), origem);
            if (!erro.isEmpty()) return erro;
            // The vista is read again because definir may have just created it.
            v = vista(id);
        } else if (origem != null && !origem.isBlank()) {
            v.origem = origem;
        }
        v.aviso = "";
        // Flooring before the arithmetic shift keeps negative coordinates in the right chunk. For
        // example, x = -16.5 floors to -17 and then shifts to chunk -2, but a plain cast would
        // give -16 and chunk -1.
        int cx = (int) Math.floor(x) >> 4;
        int cz = (int) Math.floor(z) >> 4;
        // The block radius becomes chunks and is clamped to [4, 128], so 1000 blocks gives 62 and
        // 32 blocks gives 4. The slack is clamped to [0, 16], and the last argument allows twice
        // the per-vista chunk cap.
        VlExtensao.comecar(id, sl, v.regiao, nova, cx, cz, Math.max(4, Math.min(128, raioMaxBlocos >> 4)),
                Math.max(0, Math.min(16, folga)), 2, VlConfig.get().maxChunksPorVista * 2);
        return "";
    }

    /** Foco da vista em coordenadas de chunk; NaN limpa o foco. */
    public static String foco(String id, double x, double z) {
        VlVista v = vista(id);
        if (v == null) return "vista não existe: " + id;
        if (Double.isNaN(x) || Double.isNaN(z)) {
            // Only focoX carries the no-focus marker (Integer.MIN_VALUE), so focoZ keeps its
            // previous value.
            v.focoX = Integer.MIN_VALUE;
        } else {
            v.focoX = (int) Math.floor(x) >> 4;
            v.focoZ = (int) Math.floor(z) >> 4;
        }
        return "";
    }

    /**
     * Ativa: duracaoMs <= 0 = indefinido até desligar.
     */
    public static String ligar(String id, long duracaoMs, boolean preassar) {
        VlVista v = vista(id);
        if (v == null) return "vista não existe: " + id;
        if (!ligado()) return "motor desligado (config ou -Ddragonminez.champions.vistalonge=false)";
        boolean antes = v.ligada;
        v.ligada = true;
        v.preassar = preassar;
        // A duration of 0 means no end time. Calling this on a vista that is already on still
        // replaces its end time and preassar flag.
        v.fimMs = duracaoMs > 0 ? System.currentTimeMillis() + duracaoMs : 0;
        // The cursor reset, cache aging and log happen only on the off-to-on transition.
        if (!antes) {
            v.ligadaMs = System.currentTimeMillis();
            v.cursor = 0;
            if (VlConfig.get().reassarAoLigar && v.dimKey != null) {
                VlCache.envelhecer(v.regiao, v.dimKey);
            }
            VlServico.LOG.info("[VistaLonge] {} ligada: {} público {} prio {}{}", v.id, v.regiao.texto(), v.publico, v.prioridade, duracaoMs > 0 ? " por " + (duracaoMs / 1000) + " s" : "");
        }
        return "";
    }

    /** Desliga; vistas temporárias são removidas. */
    public static String desligar(String id) {
        VlVista v = vista(id);
        if (v == null) return "vista não existe: " + id;
        if (v.ligada) VlServico.LOG.info("[VistaLonge] {} desligada", v.id);
        v.ligada = false;
        v.fimMs = 0;
        // Removing a temporary vista here does not cancel its extension, unlike remover.
        if (v.temporaria) VlServico.VISTAS.remove(id); // vista temporária some de vez
        return "";
    }

    public static String remover(String id) {
        // Any running extension is cancelled first, even when the id turns out not to exist.
        VlExtensao.cancelar(id);
        VlVista v = VlServico.VISTAS.remove(id);
        if (v == null) return "vista não existe: " + id;
        if (v.ligada) VlServico.LOG.info("[VistaLonge] {} removida", v.id);
        v.ligada = false;
        return "";
    }

    /**
     * Envelhece o cache da região inteira pra ela ser reassada; uma vista ligada passa a preassar.
     */
    public static String reassar(String id) {
        VlVista v = vista(id);
        if (v == null) return "vista não existe: " + id;
        if (v.dimKey == null) return "sem dimensão";
        int n = VlCache.envelhecer(v.regiao, v.dimKey);
        v.cursor = 0; // refaz a região inteira já na próxima rodada
        if (v.preassar == false && v.ligada) v.preassar = true;
        VlServico.LOG.info("[VistaLonge] {}: reassar {} chunks do cache", v.id, n);
        return "";
    }

    /**
     * Vista temporária de cena. Cria (ou reusa) a vista {@code cena:<nome>:<uuid>} com raio em blocos;
     * o público é LISTA só com o jogador e a ativação dura duracaoMs (mínimo 1 s).
     *
     * @return id da vista, ou "" se sem jogador, motor desligado ou região inválida
     */
    public static String cena(ServerPlayer jogador, String nome, String dim, double x, double z, double raioBlocos, long duracaoMs, int prioridade) {
        if (jogador == null || !ligado()) return "";
        // The id depends only on the name and the player's UUID, so repeated calls reuse one vista
        // and fimCena can rebuild the same id. A blank name becomes "x".
        String id = "cena:" + (nome == null || nome.isBlank() ? "x" : nome) + ":" + jogador.m_20148_();
        // Without a dimension, the player's current level is used.
        String dimStr = (dim == null || dim.isBlank()) ? jogador.m_9236_().m_46472_().m_135782_().toString() : dim;
        String erro = definir(id, VlRegiao.deRaio(dimStr, x, z, raioBlocos, 1), "cena");
        if (!erro.isEmpty()) {
            VlServico.LOG.debug("[VistaLonge] cena {}: {}", id, erro);
            return "";
        }
        VlVista v = vista(id);
        v.temporaria = true;
        v.publico = VlVista.Publico.LISTA;
        // The list is reset so that only this player sees the scene, even when the vista is
        // reused.
        v.jogadores.clear();
        v.jogadores.add(jogador.m_20148_());
        v.prioridade = Math.max(-1000, Math.min(1000, prioridade));
        boolean antes = v.ligada;
        v.ligada = true;
        v.preassar = false;
        // Short durations are raised to 1 s, so 0 ends 1000 ms from now. Unlike ligar, there is no
        // indefinite mode.
        v.fimMs = System.currentTimeMillis() + Math.max(1000, duracaoMs);
        if (!antes) {
            v.ligadaMs = System.currentTimeMillis();
            if (VlServico.DEBUG) VlServico.LOG.info("[VistaLonge] {} ligada: {}", id, v.regiao.texto());
        }
        return id;
    }

    /** Encerra a vista temporária da cena. */
    public static void fimCena(ServerPlayer jogador, String nome) {
        if (jogador == null) return;
        desligar("cena:" + (nome == null || nome.isBlank() ? "x" : nome) + ":" + jogador.m_20148_());
    }

    /** Progresso do jogador; 0 sem receptor. */
    public static double progresso(ServerPlayer jogador) {
        VlReceptor r = jogador == null ? null : VlServico.REC.get(jogador.m_20148_());
        return r == null ? 0 : r.progresso();
    }

    /** Status das vistas, ou de uma só quando id != null. */
    public static String status(String id) {
        if (VlServico.servidor == null) return "sem servidor";
        return VlServico.status(VlServico.servidor, id);
    }

    /**
     * Recarrega o config e sincroniza as vistas fixas com o estado rodando. Devolve os avisos do
     * carregamento.
     */
    public static String recarregar() {
        String avisos = VlConfig.carregar();
        carregarFixas();
        return avisos;
    }

    /** Vistas fixas do config: remove as de origem config que sumiram e cria/atualiza as declaradas. */
    static void carregarFixas() {
        Set<String> ativas = new HashSet<>();
        for (VlConfig.Fixa f : VlConfig.get().fixas) ativas.add(f.id);
        // 1) fora quem saiu do config (só as que ele criou; as criadas na unha ficam)
        Iterator<VlVista> it = VlServico.VISTAS.values().iterator();
        while (it.hasNext()) {
            VlVista v = it.next();
            if ("config".equals(v.origem) && !ativas.contains(v.id)) {
                VlExtensao.cancelar(v.id);
                it.remove();
            }
        }
        // 2) surge/atualiza as fixas declaradas
        for (VlConfig.Fixa f : VlConfig.get().fixas) {
            String erro;
            if (f.auto) {
                // Auto fixas go through detectar, which fails while the engine is off. The others
                // only need a valid region.
                erro = detectar(f.id, f.dim, f.x1, f.z1, f.raioMaxBlocos, f.folga, "config");
            } else {
                erro = definir(f.id, VlRegiao.deBlocos(f.dim, f.x1, f.z1, f.x2, f.z2, f.folga), "config");
            }
            if (!erro.isEmpty()) {
                VlServico.LOG.warn("[VistaLonge] vista fixa {}: {}", f.id, erro);
                continue;
            }
            // Errors from publico are not checked here.
            publico(f.id, VlVista.Publico.de(f.publico), f.margem, f.tag);
            prioridade(f.id, f.prioridade);
            if (f.raio > 0) alcance(f.id, f.raio);
            else {
                VlVista vf = vista(f.id);
                if (vf != null && !vf.raioAuto) vf.raio = 0;
            }
            // Enabled fixas stay on with no end time and with preassar set.
            if (f.ligada) ligar(f.id, 0, true);
            else desligar(f.id);
        }
    }
}
