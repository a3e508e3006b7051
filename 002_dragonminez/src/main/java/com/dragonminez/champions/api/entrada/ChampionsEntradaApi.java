package com.dragonminez.champions.api.entrada;

import com.dragonminez.champions.entrada.Cenario;
import com.dragonminez.champions.entrada.EntradaConfig;
import com.dragonminez.champions.entrada.EntradaService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Scripting da entrada: fases (salão ↔ mundo), cenários e trilha de câmera. Os métodos
 * que editam a configuração salvam `entrada.json` no próprio método. */
public final class ChampionsEntradaApi {
    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    /**
     * The TreeMap keeps keys sorted, so disparar runs the callbacks in key order. Every access
     * locks on the map itself.
     */
    private static final Map<String, EnterCallback> CALLBACKS
            = new java.util.TreeMap<>();

    /**
     * Holds the reason from the last call that went through ok or fail. Read-only calls such as
     * inLobby or primeiraVez leave it untouched.
     */
    private static volatile String lastError = "";

    private ChampionsEntradaApi() {}

    public static String lastError() { return lastError; }

    public static boolean ligada() { return EntradaService.disponivel(); }

    public static boolean isEnabled() { return ligada(); }

    /**
     * The flag changes in memory before the save, so if saving fails the new value still applies
     * until a reload.
     */
    public static boolean setEnabled(boolean enabled) {
        if (!serverThread()) return false;
        EntradaConfig.atual().ligada = enabled;
        if (!EntradaConfig.salvar()) return fail("entrada.json not saved");
        return ok();
    }

    public static boolean inLobby(String player) {
        UUID id = uuid(player);
        // Text that parses as a UUID is looked up by id; any other text is treated as a name.
        return id != null ? EntradaService.noSalao(id) : EntradaService.noSalao(player);
    }

    public static boolean isInHall(String player) {
        return inLobby(player);
    }

    public static boolean primeiraVez(String player) {
        return EntradaService.primeiraVez(player);
    }

    public static boolean isFirstVisit(String player) {
        return primeiraVez(player);
    }

    public static String phase(String player) {
        ServerPlayer p = player(player);
        // Returns an empty string when there is no server or the player is offline, and lastError
        // then says why.
        return p == null ? "" : EntradaService.fase(p.m_20148_());
    }

    public static boolean sendToHall(String player) {
        ServerPlayer p = player(player);
        if (p == null || !serverThread()) return false;
        String porque = EntradaService.levarAoSalao(p);
        return porque == null ? ok() : fail(porque);
    }

    public static boolean forceFirstVisit(String player) {
        ServerPlayer p = player(player);
        if (p == null || !serverThread()) return false;
        if (!EntradaService.disponivel()) return fail("unavailable");
        return EntradaService.testar(p) ? ok()
                : fail("already in the hall, or the scenario dimension does not exist");
    }

    public static boolean askLanguage(String player) {
        ServerPlayer p = player(player);
        if (p == null || !serverThread()) return false;
        EntradaService.pedirIdioma(p);
        return ok();
    }

    public static boolean releaseToWorld(String player) {
        ServerPlayer p = player(player);
        if (p == null || !serverThread()) return false;
        String porque = EntradaService.liberar(p);
        return porque == null ? ok() : fail(porque);
    }

    public static String scenarios() {
        return String.join(",", EntradaConfig.atual().cenarios.keySet());
    }

    public static String activeScenarios() {
        return String.join(",", EntradaConfig.atual().ativos);
    }

    /** Cria um cenário novo (ainda inativo — ligue com activateScenario); o nome precisa
     * ser único. */
    public static boolean createScenario(String name, String dimension,
                                         double x, double y, double z, float yaw) {
        if (!serverThread()) return false;
        // Names are stored in lowercase. A null name becomes the empty string and is left for
        // EntradaConfig.erros to reject.
        String n = name == null ? "" : name.toLowerCase(java.util.Locale.ROOT);
        EntradaConfig cfg = EntradaConfig.atual();
        // Duplicates must be refused here, because gravar replaces any entry with the same name.
        if (cfg.cenarios.containsKey(n)) return fail("scenario exists: " + n);
        return gravar(Cenario.novo(n, dimension, x, y, z, yaw));
    }

    /** Cria o cenário onde o jogador está (dimensão e posição dele). */
    public static boolean createScenarioHere(String name, String player) {
        ServerPlayer p = player(player);
        if (p == null) return false;
        return createScenario(name, p.m_9236_().m_46472_().m_135782_().toString(),
                p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_());
    }

    /** Liga/desliga um cenário na lista de ativos. */
    public static boolean activateScenario(String scenario, boolean active) {
        if (!serverThread()) return false;
        EntradaConfig cfg = EntradaConfig.atual();
        String n = nome(scenario);
        if (!cfg.cenarios.containsKey(n)) return fail("no scenario: " + n);
        if (active) cfg.ativos.add(n);
        else cfg.ativos.remove(n);
        return EntradaConfig.salvar() ? ok() : fail("entrada.json not saved");
    }

    /** Apaga um cenário (e tira ele dos ativos). */
    public static boolean deleteScenario(String scenario) {
        if (!serverThread()) return false;
        EntradaConfig cfg = EntradaConfig.atual();
        String n = nome(scenario);
        // remove returns null for an unknown name, so the existence check and the delete are one
        // step.
        if (cfg.cenarios.remove(n) == null) return fail("no scenario: " + n);
        cfg.ativos.remove(n);
        return EntradaConfig.salvar() ? ok() : fail("entrada.json not saved");
    }

    /** Move o PALCO do cenário para a posição dada. */
    public static boolean setStage(String scenario, String dimension,
                                   double x, double y, double z, float yaw) {
        return editar(scenario, c -> c.comPalco(dimension, x, y, z, yaw));
    }

    /** Move o PALCO para onde o jogador está (posição e olhar dele). */
    public static boolean setStageHere(String scenario, String player) {
        ServerPlayer p = player(player);
        if (p == null) return false;
        return setStage(scenario, p.m_9236_().m_46472_().m_135782_().toString(),
                p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_());
    }

    /** Adiciona uma chave à trilha de câmera (no máximo 64 chaves). */
    public static boolean addCameraKey(String scenario, double x, double y, double z,
                                       float yaw, float pitch, float fov, float seconds) {
        Cenario atualC = EntradaConfig.atual().cenarios.get(nome(scenario));
        // At 64 existing keys a new key is refused. The count is read before editar checks the
        // thread or the scenario.
        if (atualC != null && atualC.camera().size() >= 64)
            return fail("too many keys (max 64)");
        return editar(scenario, c -> c.comChave(
                new Cenario.Chave(x, y, z, yaw, pitch, fov, seconds)));
    }

    /** Adiciona uma chave à trilha com a vista do jogador (olhos/olhar dele); ele precisa
     * estar na dimensão do cenário. */
    public static boolean addCameraKeyHere(String scenario, String player, float seconds) {
        ServerPlayer p = player(player);
        if (p == null) return false;
        Cenario c = EntradaConfig.atual().cenarios.get(nome(scenario));
        // Only checked when the scenario exists; otherwise editar later fails with "no scenario".
        if (c != null && !c.dimensao().equals(p.m_9236_().m_46472_().m_135782_().toString()))
            return fail("go to the scenario dimension " + c.dimensao());
        var olho = p.m_146892_();
        return addCameraKey(scenario, olho.f_82479_, olho.f_82480_, olho.f_82481_,
                p.m_146908_(), p.m_146909_(), EntradaConfig.atual().fovPadrao, seconds);
    }

    /** Apaga a chave {@code n} (1-based) da trilha. */
    public static boolean removeCameraKey(String scenario, int n) {
        Cenario c = EntradaConfig.atual().cenarios.get(nome(scenario));
        if (c == null) return fail("no scenario: " + nome(scenario));
        // n is 1-based: n = 1 removes index 0. A value of 0, or anything past the size, fails.
        if (n < 1 || n > c.camera().size()) return fail("no key " + n);
        // Edits a copy, so the stored scenario changes only through editar and gravar.
        java.util.List<Cenario.Chave> l = new java.util.ArrayList<>(c.camera());
        l.remove(n - 1);
        return editar(scenario, x -> x.comCamera(l));
    }

    /** Apaga a trilha de câmera inteira. */
    public static boolean clearCamera(String scenario) {
        return editar(scenario, c -> c.comCamera(java.util.List.of()));
    }

    /** Gera uma trilha de câmera em órbita (raio, altura, duração) com o fov padrão. */
    public static boolean cameraOrbit(String scenario, double radius, double height,
                                      double seconds) {
        // All three ranges are inclusive. A NaN fails every comparison and is rejected.
        if (radius >= 1 && radius <= 128 && height >= -32 && height <= 64
                && seconds >= 2 && seconds <= 600) {
            return editar(scenario, c -> c.comCamera(
                    EntradaConfig.orbita(c, radius, height, (float) seconds, 8,
                            EntradaConfig.atual().fovPadrao)));
        }
        return fail("radius 1..128, height -32..64, seconds 2..600");
    }

    /** Define a música PADRÃO da entrada. Só sons da DragonMineZ; "menu" limpa. SALVA. */
    public static boolean setDefaultMusic(String track) {
        if (!serverThread()) return false;
        String t = track == null ? "" : track.trim();
        // "menu", in any case, clears the track to "". Any other track must normalize, and a null
        // result means it was refused.
        String s = "menu".equalsIgnoreCase(t) ? "" : EntradaConfig.normalizarMusica(t);
        if (s == null) return fail("only dragonminez sounds");
        EntradaConfig.atual().musicaPadrao = s;
        return EntradaConfig.salvar() ? ok() : fail("entrada.json not saved");
    }

    public static String defaultMusic() { return EntradaConfig.atual().musicaPadrao; }

    /** Música PRÓPRIA deste cenário. SALVA. */
    public static boolean setMusic(String scenario, String track) {
        // Unlike setDefaultMusic, there is no "menu" shortcut here; every track goes through
        // normalizarMusica.
        String s = EntradaConfig.normalizarMusica(track == null ? "" : track.trim());
        if (s == null) return fail("only dragonminez sounds");
        return editar(scenario, c -> c.comMusica(s));
    }

    /** Liga/desliga esconder as entidades no palco do cenário. SALVA. */
    public static boolean setHideEntities(String scenario, boolean hide) {
        return editar(scenario, c -> c.comEsconderEntidades(hide));
    }

    /** Recarrega todo o entrada.json. Retorna o número de avisos, ou -1 fora da thread do
     * servidor ou sem arquivo. */
    public static int reload() {
        if (!serverThread()) return -1;
        List<String> avisos = EntradaConfig.recarregar();
        // A single warning of "sem arquivo" means the file is missing. That returns -1 instead of
        // a count of 1.
        if (avisos.size() == 1 && "sem arquivo".equals(avisos.get(0))) {
            fail("no file");
            return -1;
        }
        // Warnings go into lastError, but the call still returns their count rather than -1.
        if (avisos.isEmpty()) ok(); else fail(String.join(" | ", avisos));
        return avisos.size();
    }

    /** Chave {@code [a-zA-Z0-9_.-]{1,64}}. */
    private static boolean chaveValida(String k) {
        // Accepts 1 to 64 letters, digits, underscores, dots or hyphens. Null and empty keys are
        // rejected.
        return k != null && k.matches("[a-zA-Z0-9_.-]{1,64}");
    }

    /** Registra um callback de entrada, recebendo (nome, primeiraVez, voltouDoEsc) como
     * strings. Registrar de novo com a mesma chave SUBSTITUI o anterior. Limpe com
     * unloadAll(). Retorna "SUCCESS" ou "INVALID". */
    public static String onEnter(String chave, EnterCallback cb) {
        if (!chaveValida(chave) || cb == null) return "INVALID";
        synchronized (CALLBACKS) {
            // put replaces any callback already stored under this key.
            CALLBACKS.put(chave, cb);
        }
        return "SUCCESS";
    }

    /** Remove UM callback pela chave. Retorna "SUCCESS" ou "NOT_FOUND". */
    public static String removeCallback(String chave) {
        synchronized (CALLBACKS) {
            return CALLBACKS.remove(chave) != null ? "SUCCESS" : "NOT_FOUND";
        }
    }

    /** Remove TODOS os callbacks. */
    public static void unloadAll() {
        synchronized (CALLBACKS) {
            CALLBACKS.clear();
        }
    }

    public static int callbacks() {
        synchronized (CALLBACKS) {
            return CALLBACKS.size();
        }
    }

    public static String callbackKeys() {
        synchronized (CALLBACKS) {
            return String.join(",", CALLBACKS.keySet());
        }
    }

    public static void disparar(String nome, boolean primeiraVez, boolean voltouDoEsc) {
        // Callbacks are copied under the lock and called outside it. A callback can therefore add
        // or remove callbacks without deadlock or a ConcurrentModificationException.
        EnterCallback[] l;
        synchronized (CALLBACKS) {
            l = CALLBACKS.values().toArray(EnterCallback[]::new);
        }
        for (EnterCallback cb : l) {
            try {
                cb.handle(nome, Boolean.toString(primeiraVez), Boolean.toString(voltouDoEsc));
            } catch (RuntimeException | LinkageError falha) {
                LOGGER.warn("[Entrada] onEnter falhou para {}", nome, falha);
            }
        }
    }

    /** Nome do alvo: o passado, ou o primeiro ATIVO existente se vier vazio. */
    private static String nome(String scenario) {
        // Explicit names are lowercased to match the stored keys.
        if (scenario != null && !scenario.isBlank()) return scenario.toLowerCase(java.util.Locale.ROOT);
        EntradaConfig cfg = EntradaConfig.atual();
        // A blank name picks the first active scenario that still exists, in ativos order. If
        // there is none, it gives "", which then fails lookup as "no scenario".
        return cfg.ativos.stream().filter(cfg.cenarios::containsKey).findFirst().orElse("");
    }

    private static boolean editar(String scenario, UnaryOperator<Cenario> f) {
        if (!serverThread()) return false;
        // The thread check runs before the lookup, so calls from other threads fail with the
        // thread reason.
        Cenario c = EntradaConfig.atual().cenarios.get(nome(scenario));
        if (c == null) return fail("no scenario: " + nome(scenario));
        return gravar(f.apply(c));
    }

    /** Valida e salva o cenário. */
    private static boolean gravar(Cenario novo) {
        List<String> erros = EntradaConfig.erros(novo);
        if (!erros.isEmpty()) return fail(String.join("; ", erros));
        // Stored under the scenario's own name, replacing any entry that has the same name.
        EntradaConfig.atual().cenarios.put(novo.nome(), novo);
        // Saves first. The view-distance check only adds a warning and never undoes the save.
        if (!EntradaConfig.salvar()) return fail("entrada.json not saved");
        // Chaves além da distância de visão menos 2 chunks: o salvo vale, mas fica um aviso.
        net.minecraft.server.MinecraftServer server
                = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            List<Integer> fora = EntradaConfig.foraDoRaio(novo,
                    server.m_6846_().m_11312_());
            if (!fora.isEmpty()) {
                // Returns true while lastError holds a warning, so a non-empty lastError does not
                // always mean failure.
                lastError = "saved; keys " + fora
                        + " are beyond the server view distance minus 2 chunks";
                return true;
            }
        }
        return ok();
    }

    /** UUID do texto, ou null se não for um UUID (então é tratado como nome). */
    private static UUID uuid(String s) {
        if (s == null) return null;
        try {
            // Spaces around the text are trimmed before parsing.
            return UUID.fromString(s.trim());
        } catch (IllegalArgumentException notUuid) {
            return null;
        }
    }

    private static ServerPlayer player(String nameOrUuid) {
        MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            fail("no server");
            return null;
        }
        if (nameOrUuid == null || nameOrUuid.isBlank()) {
            fail("no player given");
            return null;
        }
        String key = nameOrUuid.trim();
        UUID id = uuid(key);
        // Each failure above leaves its reason in lastError before null is returned.
        ServerPlayer p = id != null ? server.m_6846_().m_11259_(id)
                : server.m_6846_().m_11255_(key);
        if (p == null) fail("player offline: " + key);
        return p;
    }

    /** Edições só na thread do servidor. */
    private static boolean serverThread() {
        MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null) return fail("no server");
        // Edits to the shared config run only on the server thread; from any other thread they
        // return false.
        if (!server.m_18695_()) return fail("call it on the server thread");
        return true;
    }

    /**
     * Success clears lastError so an older message does not linger.
     */
    private static boolean ok() { lastError = ""; return true; }

    private static boolean fail(String why) {
        // A null reason is stored as "", so lastError is never null.
        lastError = why == null ? "" : why;
        return false;
    }

    /** Callback de entrada: handle(nome, primeiraVez, voltouDoEsc), todos em string. */
    @FunctionalInterface
    public interface EnterCallback {
        /**
         * The boolean arguments arrive as the strings "true" or "false", produced by
         * Boolean.toString.
         */
        void handle(String name, String firstVisit, String fromEsc);
    }
}
