package com.dragonminez.champions.api.entrada;

import com.dragonminez.champions.character.CharacterSpawnService;
import com.dragonminez.champions.entrada.Cenario;
import com.dragonminez.champions.entrada.EntradaConfig;
import com.dragonminez.champions.entrada.EntradaService;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Contrato público da API do Champions — cenários de entrada e callbacks
 * onEnter. Os métodos que mudam algo exigem a thread do servidor. Retorno
 * booleano: true = feito; se negar, o motivo exato está em {@link #lastError()}.
 */
public final class ChampionsEntradaApi {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Callback onEnter registrado por um addon. */
    @FunctionalInterface
    public interface EnterCallback {
        void handle(String nome, String primeiraVez, String voltouDoEsc);
    }

    /** Chave -> callback; TreeMap = ordem determinística. */
    private static final Map<String, EnterCallback> CALLBACKS = new TreeMap<>();

    /** Último erro de qualquer método (vazio após sucesso). */
    private static volatile String lastError = "";

    private ChampionsEntradaApi() {}

    /**
     * A single field is shared by every method and thread, and the next call overwrites it. Read
     * it right after the call that returned false.
     */
    public static String lastError() { return lastError; }

    // --------- Status / fluxo ---------

    /** O recurso está disponível. */
    public static boolean ligada() { return EntradaService.disponivel(); }

    public static boolean isEnabled() { return ligada(); }

    /** Liga/desliga salvando o arquivo. */
    public static boolean setEnabled(boolean enabled) {
        if (!serverThread()) return false;
        EntradaConfig.atual().ligada = enabled;
        // The flag is set in memory before saving, so a failed save still leaves it changed.
        if (!EntradaConfig.salvar()) return fail("entrada.json not saved");
        return ok();
    }

    /** O jogador está no salão AGORA. Aceita nick ou UUID. */
    public static boolean inLobby(String player) {
        UUID id = uuid(player);
        // A string that parses as a UUID is looked up by id; anything else is passed on as a name.
        return id != null ? EntradaService.noSalao(id) : EntradaService.noSalao(player);
    }

    public static boolean isInHall(String player) { return inLobby(player); }

    /** Nunca viu a entrada. */
    public static boolean primeiraVez(String player) { return EntradaService.primeiraVez(player); }

    public static boolean isFirstVisit(String player) { return primeiraVez(player); }

    /** Fase de entrada do jogador, ou string vazia sem jogador. */
    public static String phase(String player) {
        ServerPlayer p = player(player);
        // An offline or blank player gives "", and player() leaves the reason in lastError.
        return p == null ? "" : EntradaService.fase(p.m_20148_());
    }

    /** Leva o jogador pro salão agora. */
    public static boolean sendToHall(String player) {
        ServerPlayer p = player(player);
        // The player is resolved before the thread check, so an unknown player is reported even
        // off the server thread.
        if (p == null || !serverThread()) return false;
        String porque = EntradaService.levarAoSalao(p);
        return porque == null ? ok() : fail(porque);
    }

    /** Dispara a entrada como se fosse a primeira vez. */
    public static boolean forceFirstVisit(String player) {
        ServerPlayer p = player(player);
        if (p == null || !serverThread()) return false;
        if (!EntradaService.disponivel()) return fail("unavailable");
        // testar returning false covers two causes, so the message names both.
        return EntradaService.testar(p) ? ok() : fail("already in the hall, or the scenario dimension does not exist");
    }

    /** Manda a escolha de idioma ao cliente. */
    public static boolean askLanguage(String player) {
        ServerPlayer p = player(player);
        if (p == null || !serverThread()) return false;
        EntradaService.pedirIdioma(p);
        return ok();
    }

    /** Libera o jogador para o mundo. */
    public static boolean releaseToWorld(String player) {
        ServerPlayer p = player(player);
        if (p == null || !serverThread()) return false;
        String porque = EntradaService.liberar(p);
        return porque == null ? ok() : fail(porque);
    }

    // --------- Cenários ---------

    /** Nomes de todos os cenários, vírgula-separados. */
    public static String scenarios() {
        return String.join(",", EntradaConfig.atual().cenarios.keySet());
    }

    /** Lista ativa, vírgula-separada. */
    public static String activeScenarios() {
        return String.join(",", EntradaConfig.atual().ativos);
    }

    /** Cria cenário com locais explícitos. */
    public static boolean createScenario(String name, String dimension,
                                         double x, double y, double z, float yaw) {
        if (!serverThread()) return false;
        // Names are lowercased with Locale.ROOT, so "Foo" and "foo" are the same scenario. A null
        // name becomes "" and is left to the validation in gravar.
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        EntradaConfig cfg = EntradaConfig.atual();
        if (cfg.cenarios.containsKey(n)) return fail("scenario exists: " + n);
        return gravar(Cenario.novo(n, dimension, x, y, z, yaw));
    }

    /** Conforto: a posição onde o jogador está vira o palco do novo cenário. */
    public static boolean createScenarioHere(String name, String player) {
        ServerPlayer p = player(player);
        // No thread check here: createScenario does it after the position is read.
        if (p == null) return false;
        return createScenario(name,
                p.m_9236_().m_46472_().m_135782_().toString(),
                p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_());
    }

    /** Liga/desliga o cenário na lista ativa. */
    public static boolean activateScenario(String scenario, boolean active) {
        if (!serverThread()) return false;
        EntradaConfig cfg = EntradaConfig.atual();
        String n = nome(scenario);
        if (!cfg.cenarios.containsKey(n)) return fail("no scenario: " + n);
        if (active) cfg.ativos.add(n);
        else cfg.ativos.remove(n);
        return EntradaConfig.salvar() ? ok() : fail("entrada.json not saved");
    }

    /** Remove o cenário (e o tira dos ativos). */
    public static boolean deleteScenario(String scenario) {
        if (!serverThread()) return false;
        EntradaConfig cfg = EntradaConfig.atual();
        String n = nome(scenario);
        // The return value of remove doubles as the existence check.
        if (cfg.cenarios.remove(n) == null) return fail("no scenario: " + n);
        cfg.ativos.remove(n);
        return EntradaConfig.salvar() ? ok() : fail("entrada.json not saved");
    }

    /** Grava o palco do cenário. */
    public static boolean setStage(String scenario, String dimension,
                                   double x, double y, double z, float yaw) {
        return editar(scenario, c -> c.comPalco(dimension, x, y, z, yaw));
    }

    /** Conforto: a posição onde o jogador está vira o palco. */
    public static boolean setStageHere(String scenario, String player) {
        ServerPlayer p = player(player);
        if (p == null) return false;
        return setStage(scenario,
                p.m_9236_().m_46472_().m_135782_().toString(),
                p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_());
    }

    /** Acrescenta uma chave de câmera no fim (máximo 64). */
    public static boolean addCameraKey(String scenario,
                                       double x, double y, double z,
                                       float yaw, float pitch, float fov, float seconds) {
        Cenario c = EntradaConfig.atual().cenarios.get(nome(scenario));
        // The limit is checked before editar. With 64 keys already stored, the 65th is refused. A
        // missing scenario skips this check, and editar then reports "no scenario".
        if (c != null && c.camera().size() >= 64) return fail("too many keys (max 64)");
        return editar(scenario, cenario -> cenario.comChave(
                new Cenario.Chave(x, y, z, yaw, pitch, fov, seconds)));
    }

    /** Conforto: chave na posição+olhar do jogador, FOV padrão atual. */
    public static boolean addCameraKeyHere(String scenario, String player, float seconds) {
        ServerPlayer p = player(player);
        if (p == null) return false;
        Cenario c = EntradaConfig.atual().cenarios.get(nome(scenario));
        // The camera key must lie in the scenario's dimension, compared by dimension id string.
        if (c != null && !c.dimensao().equals(
                p.m_9236_().m_46472_().m_135782_().toString())) {
            return fail("go to the scenario dimension " + c.dimensao());
        }
        // Eye position rather than feet, so the key matches what the player sees.
        Vec3 olho = p.m_146892_();
        return addCameraKey(scenario, olho.f_82479_, olho.f_82480_, olho.f_82481_,
                p.m_146908_(), p.m_146909_(),
                EntradaConfig.atual().fovPadrao, seconds);
    }

    /** Remove a chave n (1-based). */
    public static boolean removeCameraKey(String scenario, int n) {
        Cenario c = EntradaConfig.atual().cenarios.get(nome(scenario));
        if (c == null) return fail("no scenario: " + nome(scenario));
        // n is 1-based: with 3 keys, valid n is 1..3, and n=1 removes index 0.
        if (n < 1 || n > c.camera().size()) return fail("no key " + n);
        // Works on a copy. The scenario is replaced through editar, not changed in place.
        List<Cenario.Chave> l = new ArrayList<>(c.camera());
        l.remove(n - 1);
        return editar(scenario, x -> x.comCamera(l));
    }

    /** Zera a trilha de câmera. */
    public static boolean clearCamera(String scenario) {
        return editar(scenario, c -> c.comCamera(List.of()));
    }

    /** Planeja uma órbita de 8 chaves em volta do palco. */
    public static boolean cameraOrbit(String scenario, double radius, double height, double seconds) {
        // The whole range test is negated, so a NaN in any argument fails too, since every
        // comparison with NaN is false.
        if (!(radius >= 1 && radius <= 128 && height >= -32 && height <= 64
                && seconds >= 2 && seconds <= 600)) {
            return fail("radius 1..128, height -32..64, seconds 2..600");
        }
        return editar(scenario, c -> c.comCamera(EntradaConfig.orbita(
                c, radius, height, (float) seconds, 8,
                EntradaConfig.atual().fovPadrao)));
    }

    /** Música padrão ("menu" = sem música). */
    public static boolean setDefaultMusic(String track) {
        if (!serverThread()) return false;
        String t = track == null ? "" : track.trim();
        // "menu" in any case means no music and is stored as "". Any other track goes through
        // normalizarMusica, and null means it was rejected.
        String m = "menu".equalsIgnoreCase(t) ? "" : EntradaConfig.normalizarMusica(t);
        if (m == null) return fail("only dragonminez sounds");
        EntradaConfig.atual().musicaPadrao = m;
        return EntradaConfig.salvar() ? ok() : fail("entrada.json not saved");
    }

    /** Música padrão atual ("" = menu). */
    public static String defaultMusic() {
        return EntradaConfig.atual().musicaPadrao;
    }

    /** Destino padrão de entrada do personagem: spawn ou mundo. */
    public static boolean setDefaultDestination(String destination) {
        if (!serverThread()) return false;
        String d = EntradaConfig.normalizarDestino(destination);
        if (d == null) return fail("destination must be spawn or mundo");
        EntradaConfig.atual().destinoPadrao = d;
        return EntradaConfig.salvar() ? ok() : fail("entrada.json not saved");
    }

    /** Destino padrão atual (spawn/mundo). */
    public static String defaultDestination() {
        String d = EntradaConfig.atual().destinoPadrao;
        // Reports the effective destination, which may differ from the stored destinoPadrao.
        return EntradaService.spawnDiretoEfetivo(d) ? "spawn" : "mundo";
    }

    /** Descrição do spawn global; vazio sem servidor ou fora da thread do servidor. */
    public static String spawnDestination() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        // Returns "" without a server or off its thread, and leaves lastError untouched.
        if (s == null || !s.m_18695_()) return "";
        return CharacterSpawnService.describeSpawn(s);
    }

    /** Trilha do cenário; falha se não for som do dragonminez. */
    public static boolean setMusic(String scenario, String track) {
        // Unlike setDefaultMusic, "menu" gets no special case here.
        String m = EntradaConfig.normalizarMusica(track == null ? "" : track.trim());
        if (m == null) return fail("only dragonminez sounds");
        return editar(scenario, c -> c.comMusica(m));
    }

    /** Esconder entidades durante a sessão. */
    public static boolean setHideEntities(String scenario, boolean hide) {
        return editar(scenario, c -> c.comEsconderEntidades(hide));
    }

    /**
     * Recarrega o entrada.json do disco. Retorna a quantidade de avisos
     * (0 = sucesso total), ou -1 sem servidor/arquivo.
     */
    public static int reload() {
        if (!serverThread()) return -1;
        List<String> avisos = EntradaConfig.recarregar();
        // A list holding only "sem arquivo" marks a missing file and maps to -1. Otherwise the
        // size is the warning count: with 3 warnings it returns 3, and lastError joins them with "
        // | ".
        if (avisos.size() == 1 && "sem arquivo".equals(avisos.get(0))) {
            fail("no file");
            return -1;
        }
        if (avisos.isEmpty()) ok();
        else fail(String.join(" | ", avisos));
        return avisos.size();
    }

    // --------- Callbacks onEnter ---------

    private static boolean chaveValida(String chave) {
        // 1 to 64 letters, digits, '_', '.' or '-'. Null, "" and spaces are rejected.
        return chave != null && chave.matches("[a-zA-Z0-9_.-]{1,64}");
    }

    /**
     * Registra um callback (chave case-sensitive, "" rejeitado).
     * Retorna SUCCESS / INVALID.
     */
    public static String onEnter(String chave, EnterCallback cb) {
        if (!chaveValida(chave) || cb == null) return "INVALID";
        synchronized (CALLBACKS) {
            // Registering an existing key replaces the earlier callback.
            CALLBACKS.put(chave, cb);
        }
        return "SUCCESS";
    }

    /** Tira um callback. SUCCESS / NOT_FOUND. */
    public static String removeCallback(String chave) {
        synchronized (CALLBACKS) {
            return CALLBACKS.remove(chave) != null ? "SUCCESS" : "NOT_FOUND";
        }
    }

    /** Descarrega todos os callbacks. */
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

    /** Chaves registradas (debug), vírgula-separadas. */
    public static String callbackKeys() {
        synchronized (CALLBACKS) {
            return String.join(",", CALLBACKS.keySet());
        }
    }

    /**
     * Dispara todos os callbacks registrados com (nome, primeiraVez,
     * voltouDoEsc) como "true"/"false"; a falha de um não impede os outros.
     */
    public static void disparar(String nome, boolean primeiraVez, boolean voltouDoEsc) {
        EnterCallback[] l;
        synchronized (CALLBACKS) {
            // A snapshot is taken under the lock and the callbacks run outside it. A callback can
            // register or remove callbacks without a ConcurrentModificationException, and the
            // change applies from the next disparar.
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

    // --------- Internals ---------

    /** Nome efetivo: o pedido, ou o 1º ativo válido se vier vazio. */
    private static String nome(String scenario) {
        // A blank name picks the first active entry that still exists as a scenario, or "" when
        // none does. Callers then fail with "no scenario: ".
        if (scenario == null || scenario.isBlank()) {
            EntradaConfig cfg = EntradaConfig.atual();
            return cfg.ativos.stream().filter(cfg.cenarios::containsKey)
                    .findFirst().orElse("");
        }
        return scenario.toLowerCase(Locale.ROOT);
    }

    /** Aplica f ao cenário e salva. */
    private static boolean editar(String scenario,
                                  UnaryOperator<Cenario> f) {
        if (!serverThread()) return false;
        Cenario c = EntradaConfig.atual().cenarios.get(nome(scenario));
        if (c == null) return fail("no scenario: " + nome(scenario));
        // The result is stored under the name of the returned scenario.
        return gravar(f.apply(c));
    }

    private static boolean gravar(Cenario novo) {
        List<String> erros = EntradaConfig.erros(novo);
        if (!erros.isEmpty()) return fail(String.join("; ", erros));
        // The map is updated before saving, so a failed save still leaves memory changed.
        EntradaConfig.atual().cenarios.put(novo.nome(), novo);
        if (!EntradaConfig.salvar()) return fail("entrada.json not saved");

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            List<Integer> fora = EntradaConfig.foraDoRaio(novo,
                    server.m_6846_().m_11312_());
            if (!fora.isEmpty()) {
                // This is success with a warning: it returns true, but lastError is not empty.
                lastError = "saved; keys " + fora
                        + " are beyond the server view distance minus 2 chunks";
                return true;
            }
        }
        return ok();
    }

    private static UUID uuid(String texto) {
        if (texto == null) return null;
        try {
            // Trimmed so a UUID with surrounding spaces still parses.
            return UUID.fromString(texto.trim());
        } catch (IllegalArgumentException notUuid) {
            return null;
        }
    }

    private static ServerPlayer player(String nameOrUuid) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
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
        // A UUID is looked up by id, anything else by player name.
        ServerPlayer p = id != null
                ? server.m_6846_().m_11259_(id)
                : server.m_6846_().m_11255_(key);
        if (p == null) fail("player offline: " + key);
        return p;
    }

    private static boolean serverThread() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return fail("no server");
        if (!server.m_18695_()) return fail("call it on the server thread");
        return true;
    }

    private static boolean ok() {
        lastError = "";
        return true;
    }

    private static boolean fail(String why) {
        // A null reason is stored as "", so lastError is never null.
        lastError = why == null ? "" : why;
        return false;
    }
}
