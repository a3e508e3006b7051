package com.dragonminez.champions.tutorial;

import com.dragonminez.champions.network.ChampionsVisualNetwork;
import com.dragonminez.champions.network.ChampionsVisualS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerPlayer;

/** Operações da jornada para comandos e outras partes do mod. */
public final class ChampionsJornadaApi {
    private ChampionsJornadaApi() {}
    /** Ids de dica aceitos; vão ao cliente como "dica:<id>". */
    public static final java.util.Set<String> DICAS = java.util.Set.of("morte", "pvp_zona", "tp_recebido", "teto", "forma", "planetas", "ki_baixo", "bloqueio", "mira");
    /**
     * Hints seen in this session, keyed by player UUID. They are not persisted and are dropped by
     * saiu and esquecerDicas.
     */
    private static final java.util.Map<java.util.UUID, java.util.Set<String>> SESSAO = new java.util.HashMap<>();

    private static ServerPlayer online(String jogador) {
        var server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        // Null for no server, a failed server check or no name. Every public caller turns null
        // into "offline" or false.
        if (server == null || !server.m_18695_() || jogador == null) return null;
        return server.m_6846_().m_11255_(jogador);
    }

    public static String dica(String jogador, String id, boolean sessao) {
        // Returns "offline", "invalida", "vista" or "ok".
        ServerPlayer p = online(jogador); return p == null ? "offline" : dica(p, id, sessao);
    }

    public static String dica(ServerPlayer p, String id, boolean sessao) {
        if (p == null || id == null || !DICAS.contains(id)) return "invalida";
        boolean novo;
        // A session hint shows again after a relog. Otherwise JornadaVistas keeps it in persistent
        // data across sessions.
        if (sessao) novo = SESSAO.computeIfAbsent(p.m_20148_(), k -> new java.util.HashSet<>()).add(id);
        else novo = JornadaVistas.marcar(p.getPersistentData(), id);
        // A hint already seen sends nothing to the client.
        if (!novo) return "vista";
        ChampionsVisualNetwork.send(p, new ChampionsVisualS2C(ChampionsVisualS2C.Kind.TOAST_SHOW,
                "dica:" + id, "", "", 0, 1, false, false, null, 120));
        return "ok";
    }

    /** Atalho para ensaiar um id curto de cena (ex.: graduacao). */
    public static String cena(String jogador, String id) {
        ServerPlayer p = online(jogador); if (p == null) return "offline";
        // Only "graduacao" is accepted; any other id gives "invalida" even for an online player.
        if (!"graduacao".equals(id)) return "invalida";
        ChampionsVisualNetwork.send(p, new ChampionsVisualS2C(ChampionsVisualS2C.Kind.TOAST_SHOW,
                "cena:" + id, "", "", 0, 1, false, false, null, 20));
        return "ok";
    }

    public static boolean esquecerDicas(String jogador) {
        ServerPlayer p = online(jogador); if (p == null) return false;
        // Clears both the persisted and the session hints.
        JornadaVistas.esquecer(p.getPersistentData()); SESSAO.remove(p.m_20148_()); return true;
    }

    public static void saiu(java.util.UUID conta) {
        // Drops session hints, the link state and the flight state for this account.
        SESSAO.remove(conta); JornadaRoteiroServidor.saiu(conta); JornadaVooServidor.saiu(conta);
    }

    public static String ligar(String jogador) {
        ServerPlayer p = online(jogador); if (p == null) return "offline";
        // "falas" is the master switch; every operation that sends lines needs it on.
        if (!JornadaRoteiroServidor.dados().ligada("falas")) return "desligada";
        JornadaRoteiroServidor.ligar(p); return "ok";
    }

    public static String fala(String jogador, String id, String args) {
        ServerPlayer p = online(jogador); if (p == null) return "offline";
        JornadaDados dados = JornadaRoteiroServidor.dados();
        if (!dados.ligada("falas")) return "desligada";
        // Ids over 80 characters are rejected before the lookup.
        if (id == null || id.length() > 80 || !dados.falas.containsKey(id)) return "invalida";
        JornadaRoteiroServidor.enviar(p, "bulma:" + id, "", args == null ? "" : args); return "ok";
    }

    /** Envia uma conversa do roteiro ao jogador. */
    public static String conversa(String jogador, String id, String args) { return conversa(jogador, id, args, false); }

    public static String rever(String jogador, String id, String args) { return conversa(jogador, id, args, true); }

    private static String conversa(String jogador, String id, String args, boolean replay) {
        ServerPlayer p = online(jogador); if (p == null) return "offline";
        if (id == null || !JornadaDados.CONVERSAS.contains(id)) return "invalida";
        JornadaDados dados = JornadaRoteiroServidor.dados();
        // Every "vitoria..." id shares the "vitoria" switch. Other conversations use a switch
        // named after their own id, and "falas" must be on as well.
        if (!dados.ligada("falas") || !dados.ligada(id.startsWith("vitoria") ? "vitoria" : id)
                || !dados.conversas.containsKey(id)) return "desligada";
        // A replay puts "rever:" in front of the id, e.g. "conversa:rever:<id>".
        JornadaRoteiroServidor.enviar(p, "conversa:" + (replay ? "rever:" : "") + id, "", args == null ? "" : args); return "ok";
    }

    public static String recarregar() { return JornadaRoteiroServidor.recarregarEReenviar(); }

    public static boolean liga(String peca) { return JornadaRoteiroServidor.dados().ligada(peca); }

    public static String voo(String jogador) {
        ServerPlayer p = online(jogador); if (p == null) return "offline";
        JornadaDados dados = JornadaRoteiroServidor.dados();
        if (!dados.ligada("falas") || !dados.ligada("voo")) return "desligada";
        return JornadaVooServidor.marcar(p, dados.voo);
    }

    public static String vooFim(String jogador) {
        ServerPlayer p = online(jogador); if (p == null) return "offline";
        return JornadaVooServidor.limpar(p);
    }

    /** Equipa a {@code burst_rush_ultimate} no primeiro slot de técnica, só se ele estiver vazio.
     *
     * <p>RETORNOS:
     * <ul>
     *   <li>{@code offline} — alvo não online / sem personagem criado.</li>
     *   <li>{@code ja_tinha} — já tem uma ultimate equipada.</li>
     *   <li>{@code sem_tecnica} — não possui {@code burst_rush_ultimate}.</li>
     *   <li>{@code espaco_ocupado} — o primeiro slot já tem técnica; nada é equipado.</li>
     *   <li>{@code equipada} — equipada no slot 0 e sincronizada.</li>
     * </ul></p>
     */
    public static String equiparUltimateInicial(String jogador) {
        ServerPlayer p = online(jogador); if (p == null) return "offline";
        final String SLOT = "burst_rush_ultimate";
        // Starts as "offline", so a missing capability or a character not yet created also returns
        // "offline".
        final java.util.concurrent.atomic.AtomicReference<String> out = new java.util.concurrent.atomic.AtomicReference<>("offline");
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(data -> {
            if (!data.getStatus().isHasCreatedCharacter()) return;
            var t = data.getTechniques();
            // Já tem uma ultimate equipada → nada a fazer.
            if (t.hasPersonalEquippedMatching(com.dragonminez.champions.combat.ChampionsUltimateAttacks::isUltimate)) { out.set("ja_tinha"); return; }
            // Não possui a técnica → não equipa nada.
            if (!t.hasPersonalTechnique(SLOT)) { out.set("sem_tecnica"); return; }
            // Só equipa se o primeiro slot estiver vazio.
            String[] eq = t.getEquippedSlots();
            // A null or empty array, or a null or blank slot 0, counts as free.
            if (eq != null && eq.length > 0 && eq[0] != null && !eq[0].isBlank()) { out.set("espaco_ocupado"); return; }
            t.equipOrSwapTechnique(0, SLOT);
            // The sync is sent only after an actual equip.
            com.dragonminez.common.network.NetworkHandler.sendToTrackingEntityAndSelf(
                    new com.dragonminez.common.network.S2C.ProgressionSyncS2C(p), p);
            out.set("equipada");
        });
        return out.get();
    }

    /** Concede um título uma única vez, chamando a API de títulos por reflexão; devolve o resultado
     * dela como texto, ou "SEM_TITULOS" se ela não estiver disponível. */
    public static String darTituloUmaVez(String jogador, String tituloId, String origem) {
        ServerPlayer p = online(jogador); if (p == null) return "offline";
        try {
            Class<?> api = Class.forName("com.dragonminez.champions.titulos.api.ChampionsTitulosApi");
            java.lang.reflect.Method m = api.getMethod("concederUmaVez", java.util.UUID.class, String.class, String.class, String.class);
            // Any reflective failure, including an exception thrown inside concederUmaVez, gives
            // "SEM_TITULOS". A null result becomes "null".
            return String.valueOf(m.invoke(null, p.m_20148_(), p.m_36316_().getName(), tituloId, origem));
        } catch (ReflectiveOperationException | LinkageError e) { return "SEM_TITULOS"; }
    }
}
