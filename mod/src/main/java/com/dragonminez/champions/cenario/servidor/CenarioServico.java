/*
 * Sends scenario packages to players, driven by server start and stop, login, logout, dimension
 * change and tick events. The base package is built lazily from CenarioConfig.resolvidos and held
 * as a string until server start, mudou or recarregar clears it. Copies live in COPIAS, and each
 * distinct area key gets its own cached package built on top of the base one. VISTO remembers the
 * key each player last got; conferir resends only when the player's current key differs, so copies
 * show up or vanish as players move.
 */
package com.dragonminez.champions.cenario.servidor;

import com.dragonminez.champions.cenario.CenarioRede;
import com.dragonminez.champions.cenario.comum.CenarioDef;
import com.dragonminez.champions.cenario.comum.CenarioPacote;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * O pacote de cenários: montado uma vez por mudança (o mesmo para todos), guardado como
 * string. Quem entra recebe o pacote.
 *
 * <p>O pacote base não carrega cópias. Cada jogador recebe o básico, mais um pacote só
 * dele quando há cópias na área onde está; a cada 10 ticks confere-se quem mudou de chave.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CenarioServico {

    private CenarioServico() {}

    /**
     * Null means pacoteJson builds it again on the next call.
     */
    private static String cache;  // pacote base, sem cópias
    static final CenarioCopias COPIAS = new CenarioCopias();
    /**
     * Area key to package JSON; cleared whenever the copies or the base package change.
     */
    private static final Map<String, String> CACHE_COPIAS = new HashMap<>();
    /**
     * The key last sent to each player; a missing entry counts as "".
     */
    private static final Map<UUID, String> VISTO = new HashMap<>();
    /**
     * Set whenever a player gets a non-empty key, so the tick check runs at least once more after
     * the last copy is gone and players in its area fall back to the base package.
     */
    private static boolean copiaEnviada;

    @SubscribeEvent
    public static void iniciando(ServerStartingEvent evento) {
        // The config is loaded before the cache is cleared, so the next pacoteJson uses the new
        // config.
        CenarioConfig.carregar();
        esquecerCopias();
        synchronized (CenarioServico.class) { cache = null; }
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent evento) {
        CenarioComandos.registrar(evento.getDispatcher());
    }

    // o servidor envia o pacote a quem entra; o cliente não pede
    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent evento) {
        if (evento.getEntity() instanceof ServerPlayer sp) enviar(sp);
    }

    @SubscribeEvent
    public static void saiuCenario(PlayerEvent.PlayerLoggedOutEvent evento) {
        VISTO.remove(evento.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void trocouDimensaoCenario(PlayerEvent.PlayerChangedDimensionEvent evento) {
        if (evento.getEntity() instanceof ServerPlayer sp) conferir(sp);
    }

    @SubscribeEvent
    public static void parandoCenario(ServerStoppingEvent evento) {
        esquecerCopias();   // as cópias vivem só enquanto o servidor roda
    }

    @SubscribeEvent
    public static void tiqueCenario(TickEvent.ServerTickEvent evento) {
        if (evento.phase != TickEvent.Phase.END
                || evento.getServer() == null) return;
        // Because && binds tighter than ||, this returns unless m_129921_() % 10 is 3, and also
        // returns while there are no copies and no copy key was sent since the last pass.
        if (evento.getServer().m_129921_() % 10 != 3 || COPIAS.vazia() && !copiaEnviada) return;
        // Reset before the loop; conferir sets it again if anyone still stands in a copy's area.
        copiaEnviada = false;
        for (ServerPlayer sp : evento.getServer().m_6846_().m_11314_()) conferir(sp);
    }

    public static synchronized String pacoteJson() {
        if (cache != null) return cache;
        CenarioPacote p = new CenarioPacote();
        p.ativo = CenarioConfig.get().ativo;
        if (p.ativo) {
            for (CenarioDef c : CenarioConfig.resolvidos()) {
                // só vai ao cliente o cenário ativo, marcado e sem erro
                if (c.ativo && c.marcado() && !CenarioDef.temErro(c.problemas())) {
                    p.cenarios.add(c);
                }
            }
        }
        String json = p.json();
        // The package still carries ativo, but its scenario list goes empty.
        if (json.length() > 262144) {
            // pacote grande demais: vai vazio, com erro no log
            CenarioConfig.LOG.error("[Cenario] o pacote passou de {} caracteres: nao enviado",
                    262144);
            p.cenarios.clear();
            json = p.json();
        }
        cache = json;
        return json;
    }

    /** Pacote para a área do jogador. Sem chave, nenhuma cópia está por perto. */
    public static synchronized String pacoteJson(String chave) {
        if (chave == null || chave.isEmpty()) return pacoteJson();
        String pronto = CACHE_COPIAS.get(chave);
        if (pronto != null) return pronto;
        // If nothing could be added, CenarioCopias.pacote returns the base string, and that result
        // is cached for the key as well.
        String novo = CenarioCopias.pacote(pacoteJson(), COPIAS.daChave(chave),
                CenarioConfig::resolvido);
        CACHE_COPIAS.put(chave, novo);
        return novo;
    }

    static String chave(ServerPlayer sp) {
        // No copies means every player gets the empty key and the base package.
        if (COPIAS.vazia()) return "";
        return COPIAS.chave(sp.m_284548_().m_46472_().m_135782_().toString(),
                sp.m_20185_(), sp.m_20189_());
    }

    public static void enviar(ServerPlayer sp) {
        if (sp == null) return;
        String chave = chave(sp);
        // Stored before sending, so the next conferir compares against this key.
        VISTO.put(sp.m_20148_(), chave);
        if (!chave.isEmpty()) copiaEnviada = true;
        CenarioRede.enviar(sp, pacoteJson(chave));
    }

    static void conferir(ServerPlayer sp) {
        String novo = chave(sp);
        if (!novo.isEmpty()) copiaEnviada = true;
        // Same key as last sent: nothing goes out.
        if (!novo.equals(VISTO.getOrDefault(sp.m_20148_(), ""))) enviar(sp);
    }

    public static boolean porCopia(MinecraftServer servidor, CenarioCopias.Copia copia) {
        // An invalid copy returns false and leaves the caches and players untouched.
        if (!COPIAS.por(copia)) return false;
        esquecerCacheCopias();
        reenviar(servidor, copia.id());
        return true;
    }

    public static boolean tirarCopia(MinecraftServer servidor, String id, String dono) {
        if (!COPIAS.tirar(id, dono)) return false;
        esquecerCacheCopias();
        reenviar(servidor, id);
        return true;
    }

    static void reenviar(MinecraftServer servidor, String id) {
        if (servidor == null) return;
        for (ServerPlayer sp : servidor.m_6846_().m_11314_()) {
            String visto = VISTO.getOrDefault(sp.m_20148_(), "");
            // Resends to players whose last key held this id, since that copy changed or is gone,
            // and to players whose current key differs. Example: a player who last got "a-b" is
            // resent a package after copy "a-b" is removed.
            if (contem(visto, id) || !chave(sp).equals(visto)) enviar(sp);
        }
    }

    static boolean contem(String chave, String id) {
        if (chave == null || chave.isEmpty() || id == null) return false;
        // Matches whole ids only, so "a" is not found in "ab".
        for (String atual : chave.split(",")) if (atual.equals(id)) return true;
        return false;
    }

    static synchronized void esquecerCacheCopias() { CACHE_COPIAS.clear(); }

    /**
     * Drops copies, last keys and cached copy packages together, so no player keeps a key for a
     * copy that no longer exists.
     */
    static void esquecerCopias() {
        COPIAS.limpar();
        VISTO.clear();
        copiaEnviada = false;
        esquecerCacheCopias();
    }

    public static List<CenarioCopias.Copia> copias() { return COPIAS.todas(); }

    /** Salva a config, zera os caches, reenvia o pacote a todos e avisa a API. */
    static void mudou(MinecraftServer servidor) {
        // A failed save is only logged, so the caches are still cleared and everyone still gets a
        // new package.
        CenarioConfig.salvar();
        // Locks on the class, the same lock the synchronized static methods use.
        synchronized (CenarioServico.class) { cache = null; CACHE_COPIAS.clear(); }
        if (servidor != null) {
            for (ServerPlayer sp : servidor.m_6846_().m_11314_()) enviar(sp);
        }
        CenarioApiPonte.avisar("mudou");
    }

    /**
     * Reads the file again instead of writing it; copies stay, only the packages built from them
     * are cleared.
     */
    static void recarregar(MinecraftServer servidor) {
        CenarioConfig.carregar();
        synchronized (CenarioServico.class) { cache = null; CACHE_COPIAS.clear(); }
        if (servidor != null) {
            for (ServerPlayer sp : servidor.m_6846_().m_11314_()) enviar(sp);
        }
        CenarioApiPonte.avisar("recarregar");
    }
}
