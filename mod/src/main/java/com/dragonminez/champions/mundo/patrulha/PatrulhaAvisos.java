package com.dragonminez.champions.mundo.patrulha;

import com.dbchampions.core.api.ChampionsNoticeApi;
import com.dragonminez.champions.mundo.MundoServico;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Avisos da Patrulha: toasts do Champions Notice enviados por raio ou aos envolvidos na
 * fenda. Todo texto é montado aqui, por jogador destinatário.
 */
final class PatrulhaAvisos {

    private PatrulhaAvisos() {
    }

    /** Manda um toast do Champions Notice pro jogador; falhas da API só vão pro log de debug. */
    static void mostrar(ServerPlayer p, String id, String titulo, String corpo,
                        String icone, String grav, int segundos) {
        JsonObject j = new JsonObject();
        // Ids longer than 64 characters keep only their first 64, so ids sharing that prefix
        // become the same toast id.
        j.addProperty("id", id.length() > 64 ? id.substring(0, 64) : id);
        j.addProperty("title", titulo);
        j.addProperty("body", corpo);
        j.addProperty("icon", icone);
        j.addProperty("severity", grav);
        j.addProperty("seconds", segundos);
        try {
            ChampionsNoticeApi.show(p.m_36316_().getName(), j.toString());
        } catch (RuntimeException | LinkageError e) {
            MundoServico.LOG.debug("[Patrulha] aviso falhou: {}", e.toString());
        }
    }

    /** Nome do ponto legível pro jogador da vez (o sufixo "#eco" resolve no mesmo ponto). */
    static String local(ServerPlayer p, PatrulhaFenda f) {
        // Echo points carry the "#eco" suffix, and removing it finds the configured base point.
        PatrulhaConfig.Ponto ponto = PatrulhaConfig.get().ponto(f.ponto.replace("#eco", ""));
        String nome = ponto != null && !ponto.nome.isBlank()
                ? PatrulhaTextos.nomePonto(p, ponto.nome) : f.ponto;
        return nome + " — " + PatrulhaTextos.t(p, "mundo.patrulha.aviso.onde");
    }

    /** Nome da fenda pela classe; ecos usam o nome de eco. */
    private static String nomeFenda(ServerPlayer p, PatrulhaFenda f) {
        return PatrulhaTextos.t(p, "mundo.patrulha.classe." + (f.ehEco() ? "eco" : f.classe));
    }

    /** Sinais da fenda: só quem está no próprio raio de sinais, ampliado pela vantagem da patente. */
    static void sinais(MinecraftServer s, PatrulhaFenda f) {
        PatrulhaConfig c = PatrulhaConfig.get();
        int raio = c.avisos.raioSinais;
        // The widest radius among the enabled patent advantages, never below the base radius,
        // bounds the single proximity scan. Each player is then checked against their own radius.
        int maxVantagem = raio;
        for (PatrulhaConfig.Vantagem v : c.vantagens.ligado ? c.vantagens.porPatente.values()
                : List.<PatrulhaConfig.Vantagem>of()) {
            maxVantagem = Math.max(maxVantagem, v.raioSinais);
        }
        for (ServerPlayer p : perto(s, f, maxVantagem)) {
            // A player's radius is the base radius or their patent's radius, whichever is larger.
            int meuRaio = Math.max(raio, c.vantagem(
                    PatrulhaContas.patenteDe(p.m_20148_())).raioSinais);
            // The distance is compared with the squared radius, the same way perto measures it.
            if (p.m_20275_(f.x, f.y, f.z) > (double) meuRaio * meuRaio) {
                continue;
            }
            mostrar(p, "pat_" + f.id,
                    PatrulhaTextos.t(p, "mundo.patrulha.aviso.sinais"),
                    local(p, f), ICONE, "info", 6);
        }
    }

    private static final String ICONE = "dragonminez:textures/item/champions/fragmento_atemporal_completo.png";
    private static final String ICONE_ECO = "dragonminez:textures/item/champions/fragmento_atemporal_quebrado.png";
    private static final String ICONE_FRAG = "dragonminez:textures/item/champions/frag_temporal.png";

    /** Fenda aberta: aviso conforme a configuração da classe. */
    static void abriu(MinecraftServer s, PatrulhaFenda f) {
        PatrulhaConfig c = PatrulhaConfig.get();
        Set<ServerPlayer> rec = new LinkedHashSet<>();
        // Only class "maior" can reach beyond the small radius, and maiorGlobal takes precedence
        // over maiorPlaneta.
        boolean global = "maior".equals(f.classe);
        if (global && c.avisos.maiorGlobal) {
            rec.addAll(s.m_6846_().m_11314_());
        } else if (global && c.avisos.maiorPlaneta) {
            rec.addAll(perto(s, f, c.avisos.raioMenor));
            // In planet mode, everyone in the same dimension is added and also gets a chat line
            // besides the toast.
            for (ServerPlayer p : s.m_6846_().m_11314_()) {
                if (!PatrulhaMundo.mesmoNivel(p.m_9236_(), f.dim)) {
                    continue;
                }
                rec.add(p);
                p.m_213846_(Component.m_237113_(PatrulhaTextos.t(p, "mundo.patrulha.chat.maior",
                        local(p, f))));
            }
        } else {
            rec.addAll(perto(s, f, c.avisos.raioMenor));
        }
        // Involved players are always added, and the set keeps it to one toast per player.
        rec.addAll(envolvidos(s, f));
        for (ServerPlayer p : rec) {
            mostrar(p, "pat_" + f.id,
                    PatrulhaTextos.t(p, "mundo.patrulha.aviso.aberta", nomeFenda(p, f)),
                    local(p, f),
                    ICONE,
                    "maior".equals(f.classe) ? "warning" : "info", 7);
        }
    }

    /** Mudança de fase: avisa só os envolvidos. */
    static void fase(MinecraftServer s, PatrulhaFenda f, String chave) {
        for (ServerPlayer p : envolvidos(s, f)) {
            mostrar(p, "pat_" + f.id,
                    PatrulhaTextos.t(p, "mundo.patrulha.aviso." + chave, nomeFenda(p, f)),
                    local(p, f),
                    ICONE,
                    "escalada".equals(chave) ? "warning" : "info", 6);
        }
    }

    /** Vitória, derrota ou eco reparado: avisa os envolvidos. */
    static void resultado(MinecraftServer s, PatrulhaFenda f) {
        String chave = f.ehEco() ? "eco_reparado" : (f.vitoria ? "vitoria" : "derrota");
        for (ServerPlayer p : envolvidos(s, f)) {
            mostrar(p, "pat_" + f.id,
                    PatrulhaTextos.t(p, "mundo.patrulha.aviso." + chave, nomeFenda(p, f)),
                    local(p, f),
                    f.ehEco() ? ICONE_ECO : (f.vitoria ? ICONE : ICONE_ECO),
                    f.vitoria ? "success" : "warning", 7);
        }
    }

    /** Eco surgiu: avisa quem está perto dele e os envolvidos na fenda de origem. */
    static void eco(MinecraftServer s, PatrulhaFenda eco) {
        Set<ServerPlayer> rec = perto(s, eco, PatrulhaConfig.get().avisos.raioMenor);
        rec = new LinkedHashSet<>(rec);
        // If the origin rift is no longer registered, only players near the echo are notified.
        PatrulhaFenda origem = PatrulhaDiretor.FENDAS.get(eco.ecoDe);
        if (origem != null) {
            rec.addAll(envolvidos(s, origem));
        }
        for (ServerPlayer p : rec) {
            mostrar(p, "pat_" + eco.id,
                    PatrulhaTextos.t(p, "mundo.patrulha.aviso.eco"),
                    local(p, eco), ICONE_ECO, "info", 7);
        }
    }

    // anti-spam do aviso de foco travado: último aviso por jogador
    private static final Map<UUID, Long> FOCO_AVISO = new HashMap<>();

    /** Foco travado, com o motivo: no máximo um toast por jogador a cada 12s. */
    static void focoTravado(ServerPlayer p, PatrulhaFenda f, String motivo, long agora) {
        // At most one toast per player every 12 s. Calls inside the window are dropped, not
        // queued.
        Long ultimo = FOCO_AVISO.get(p.m_20148_());
        if (ultimo != null && agora - ultimo < 12_000L) {
            return;
        }
        // The time is recorded before sending, so a failed toast still starts the 12 s window.
        FOCO_AVISO.put(p.m_20148_(), agora);
        // Pruning only runs above 256 entries and removes entries older than 60 s, so the map
        // stays larger while all its entries are recent.
        if (FOCO_AVISO.size() > 256) {
            FOCO_AVISO.values().removeIf(t -> agora - t > 60_000L);
        }
        mostrar(p, "pat_foco_" + f.id,
                PatrulhaTextos.t(p, "mundo.patrulha.foco.travou"),
                PatrulhaTextos.t(p, "mundo.patrulha.foco.trava." + motivo),
                ICONE, "warning", 4);
    }

    /**
     * Cancellation notifies nearby and involved players once each, with the broken icon.
     */
    static void cancelada(MinecraftServer s, PatrulhaFenda f) {
        Set<ServerPlayer> rec = new LinkedHashSet<>(perto(s, f, PatrulhaConfig.get().avisos.raioMenor));
        rec.addAll(envolvidos(s, f));
        for (ServerPlayer p : rec) {
            mostrar(p, "pat_" + f.id,
                    PatrulhaTextos.t(p, "mundo.patrulha.aviso.cancelada"),
                    PatrulhaTextos.t(p, "mundo.patrulha.aviso.cancelada.corpo"),
                    ICONE_ECO, "info", 7);
        }
    }

    /** Aviso ao próprio jogador ao entrar na sala da fenda. */
    static void entrouSala(ServerPlayer p, PatrulhaFenda f) {
        mostrar(p, "pat_sala_" + f.id,
                PatrulhaTextos.t(p, "mundo.patrulha.aviso.sala"),
                PatrulhaTextos.t(p, "mundo.patrulha.aviso.sala.corpo"),
                ICONE, "warning", 5);
    }

    /** Toast de fragmentos ganhos; o id do toast deriva da chave de origem. */
    static void fragmentos(ServerPlayer p, int qtd, String chaveMotivo, String origem) {
        // The same origin key always yields the same toast id, and different keys with equal hash
        // codes share one.
        mostrar(p, "pat_frag_" + Integer.toHexString(origem.hashCode()),
                PatrulhaTextos.t(p, "mundo.patrulha.aviso.fragmentos", qtd),
                PatrulhaTextos.t(p, chaveMotivo),
                ICONE_FRAG, "success", 5);
    }

    /** Nova patente: avisa o próprio jogador. */
    static void patente(ServerPlayer p, String patente) {
        // Patent, contract and key toasts each use one fixed id, whatever their content.
        mostrar(p, "pat_patente",
                PatrulhaTextos.t(p, "mundo.patrulha.aviso.patente",
                        PatrulhaTextos.t(p, "mundo.patrulha.patente." + patente)),
                PatrulhaTextos.t(p, "mundo.patrulha.aviso.onde"),
                ICONE, "success", 8);
    }

    /** Aviso de contrato, com o tipo e a meta no corpo. */
    static void contrato(ServerPlayer p, String tipo, int meta) {
        mostrar(p, "pat_contrato",
                PatrulhaTextos.t(p, "mundo.patrulha.aviso.contrato"),
                PatrulhaTextos.t(p, "mundo.patrulha.ct." + tipo, meta),
                ICONE, "success", 6);
    }

    /** Aviso de chave obtida, só pro próprio jogador. */
    static void chave(ServerPlayer p) {
        mostrar(p, "pat_chave",
                PatrulhaTextos.t(p, "mundo.patrulha.aviso.chave"),
                PatrulhaTextos.t(p, "mundo.patrulha.aviso.onde"),
                ICONE, "success", 8);
    }

    /**
     * A player counts when in the same dimension and within the radius, boundary included. The
     * order follows the server's player list.
     */
    static Set<ServerPlayer> perto(MinecraftServer s, PatrulhaFenda f, int raio) {
        Set<ServerPlayer> out = new LinkedHashSet<>();
        double r2 = (double) raio * raio;
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            if (PatrulhaMundo.mesmoNivel(p.m_9236_(), f.dim)
                    && p.m_20275_(f.x, f.y, f.z) <= r2) {
                out.add(p);
            }
        }
        return out;
    }

    static Set<ServerPlayer> envolvidos(MinecraftServer s, PatrulhaFenda f) {
        Set<ServerPlayer> out = new LinkedHashSet<>();
        // Keys of partes are read as UUIDs, and players who are not online are skipped.
        for (String id : f.partes.keySet()) {
            try {
                ServerPlayer p = s.m_6846_().m_11259_(UUID.fromString(id));
                if (p != null) {
                    out.add(p);
                }
            } catch (IllegalArgumentException ignored) {
                // chave que não é UUID: ignorada
            }
        }
        // também quem está rastreando esta fenda
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            // Players tracking this rift count as involved even without an entry in partes.
            if (f.id.equals(PatrulhaServico.rastreio(p))) {
                out.add(p);
            }
        }
        return out;
    }
}
