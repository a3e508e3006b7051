/*
 * Limits how many entities draw the silhouette aura each frame and settles which of them replace
 * the classic aura. Limits come lazily from config/dragonminez/aura_silhueta.json, or from
 * definirLimites. Each frame novo resets the state, and the first podeCapturar calls planejar,
 * which picks the nearest eligible entities into PERMITIDOS. Later, decidir picks the ready
 * captures to draw (DESENHADOS) and the ones that substitute for the classic aura (SUBSTITUIDOS).
 * All of this lives in shared static arrays of capacity MAX. Entities that stop being substituted
 * are stamped in RECOMECAR so recomecarClassica can restart their classic aura.
 */
package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.aura.npc.NpcFormaRef;
import com.dragonminez.champions.aura.silhueta.AuraSilhuetaPedido;
import com.dragonminez.champions.ocultar.client.OcultarJogadoresCliente;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

public final class AuraSilhuetaQuadro {

    private AuraSilhuetaQuadro() {
    }

    /**
     * Also the capacity of every per-frame array through MAX, so the player and NPC limits are
     * clamped to 8.
     */
    public static final int PADRAO_MAX = 8;

    static final int MAX_ANTIGO = 3;

    static final String COMENTARIO_ANTIGO = "Aura de silhueta "
            + "(Instinto Superior e auras divinas): maxJogadores = quantos "
            + "jogadores, os mais perto, a desenham por quadro (0 a 8; 0 = sempre a aura do DMZ); "
            + "distanciaMaxima = até quantos blocos da câmera. Quem fica de fora usa a aura do DMZ. "
            + "F3+T relê.";

    public static final float PADRAO_DISTANCIA = 40.0f;

    /**
     * Hysteresis: an entity drawn last frame keeps its slot up to 4 extra blocks away, e.g. 44
     * blocks with the default 40.
     */
    static final float FOLGA_DISTANCIA = 4.0f;

    /**
     * Applied to squared distances, so 0.64 acts like counting a previous entity at 80% of its
     * real distance. This keeps the order from flickering between near-equal candidates.
     */
    static final float FOLGA_ORDEM = 0.64f;

    private static volatile int maxJogadores = PADRAO_MAX;
    private static volatile float distanciaMaxima = PADRAO_DISTANCIA;

    public static final int PADRAO_NPCS = 4;
    private static volatile int maxNpcs = PADRAO_NPCS;
    private static volatile boolean configLida;
    private static volatile boolean pulo = true;

    private static final int MAX = PADRAO_MAX;
    private static final int[] PERMITIDOS = new int[MAX];
    private static final int[] DESENHADOS = new int[MAX];
    private static final int[] ANTERIORES = new int[MAX];
    private static final int[] SUBSTITUIDOS = new int[MAX];
    private static final int[] SUBSTITUIDOS_ANTES = new int[MAX];
    private static int nPermitidos;
    private static int nDesenhados;
    private static int nAnteriores;
    private static int nSubstituidos;
    private static int nSubstituidosAntes;
    /**
     * Also scales a squared distance: a requested entity at 20 blocks (400 × 0.25 = 100) ties an
     * unrequested one at 10 blocks.
     */
    static final double PRIORIDADE_PEDIDO = 0.25;

    static int maxNpcs(boolean leve) {
        lerConfig();
        // Light mode halves the cap, rounding up: 4 gives 2, 1 gives 1, 0 gives 0.
        return leve ? (maxNpcs + 1) / 2 : maxNpcs;
    }

    /**
     * True for a non-player entity whose active request uses an NPC form palette. Such entities
     * lose the request priority and count against the NPC cap.
     */
    private static boolean npcEmForma(Minecraft client, int entidade) {
        AuraSilhuetaPedido pedido = AuraSilhuetaApi.ativo(entidade);
        return pedido != null && NpcFormaRef.eh(pedido.paleta)
                && !(client.f_91073_.m_6815_(entidade) instanceof Player);
    }

    private static boolean leve() {
        GeneralUserConfig config = ConfigManager.getUserConfig();
        return "LOW".equals(config.getCinematicQuality()) || config.isChampionsReducedParticles();
    }

    /**
     * Marks the config as read, so these values hold until recarregarConfig rereads the file. They
     * are clamped the same way: 12 becomes 8, 500 becomes 256, and NaN becomes 40.
     */
    public static void definirLimites(int maximo, float distancia) {
        configLida = true;
        maxJogadores = Math.max(0, Math.min(MAX, maximo));
        distanciaMaxima = Float.isFinite(distancia)
                ? Math.max(4.0f, Math.min(256.0f, distancia)) : PADRAO_DISTANCIA;
    }

    /**
     * Forces a reread on the next lerConfig; AuraSilhuetaPulo calls it each time the shaders are
     * registered.
     */
    static void recarregarConfig() {
        configLida = false;
        lerConfig();
    }

    /**
     * Runs once until reset. Absent keys keep their defaults. The file written when none exists
     * has no maxNpcs key, so that limit stays at 4.
     */
    private static void lerConfig() {
        if (configLida) {
            return;
        }
        configLida = true;
        int maximo = PADRAO_MAX;
        float distancia = PADRAO_DISTANCIA;
        boolean puloLido = true;
        int npcs = PADRAO_NPCS;
        try {
            Path arquivo = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("aura_silhueta.json");
            if (Files.exists(arquivo)) {
                JsonObject json = JsonParser.parseString(
                        Files.readString(arquivo, StandardCharsets.UTF_8)).getAsJsonObject();
                if (json.has("maxJogadores")) {
                    maximo = json.get("maxJogadores").getAsInt();
                }
                if (json.has("distanciaMaxima")) {
                    distancia = json.get("distanciaMaxima").getAsFloat();
                }
                if (json.has("pulo")) {
                    puloLido = json.get("pulo").getAsBoolean();
                }
                if (json.has("maxNpcs")) {
                    npcs = json.get("maxNpcs").getAsInt();
                }
                // An untouched old default file is upgraded from 3 to the current 8 players.
                if (nuncaMexido(json)) {
                    maximo = PADRAO_MAX;
                }
            } else {
                JsonObject padrao = new JsonObject();
                padrao.addProperty("_comentario", "Aura de silhueta (Instinto Superior e auras divinas): "
                        + "maxJogadores = quantos jogadores, os mais perto, a desenham por quadro (0 a 8; "
                        + "0 = sempre a aura do DMZ); distanciaMaxima = até quantos blocos da câmera. "
                        + "Quem fica de fora usa a aura do DMZ. pulo = a aura divina mais leve com a mesma "
                        + "imagem (false = o programa de antes). F3+T relê.");
                padrao.addProperty("maxJogadores", PADRAO_MAX);
                padrao.addProperty("distanciaMaxima", PADRAO_DISTANCIA);
                padrao.addProperty("pulo", true);
                Files.createDirectories(arquivo.getParent());
                Files.writeString(arquivo, new GsonBuilder().setPrettyPrinting().create().toJson(padrao),
                        StandardCharsets.UTF_8);
            }
        } catch (Exception erro) {
            LogUtil.warn(Env.CLIENT, "Aura de silhueta: config/dragonminez/aura_silhueta.json ilegível, "
                    + "os padrões valem: {}", erro.toString());
            maximo = PADRAO_MAX;
            distancia = PADRAO_DISTANCIA;
            puloLido = true;
            npcs = PADRAO_NPCS;
        }
        // Clamped after parsing, so out-of-range values from the file are tamed too.
        maxNpcs = Math.max(0, Math.min(MAX, npcs));
        maxJogadores = Math.max(0, Math.min(MAX, maximo));
        distanciaMaxima = Float.isFinite(distancia)
                ? Math.max(4.0f, Math.min(256.0f, distancia)) : PADRAO_DISTANCIA;
        pulo = puloLido;
    }

    // Reconhece o arquivo antigo gerado automaticamente e nunca editado.
    static boolean nuncaMexido(JsonObject json) {
        // Exactly three keys are required, so a file that gained any other key counts as edited. A
        // non-primitive value makes the getters throw, which also yields false.
        try {
            return json.size() == 3 && json.has("_comentario")
                    && COMENTARIO_ANTIGO.equals(json.get("_comentario").getAsString())
                    && json.has("maxJogadores") && json.get("maxJogadores").getAsInt() == MAX_ANTIGO
                    && json.has("distanciaMaxima")
                    && json.get("distanciaMaxima").getAsFloat() == PADRAO_DISTANCIA;
        } catch (RuntimeException erro) {
            return false;
        }
    }

    /**
     * All three getters trigger the lazy config read first.
     */
    public static int maxJogadores() {
        lerConfig();
        return maxJogadores;
    }

    public static float distanciaMaxima() {
        lerConfig();
        return distanciaMaxima;
    }

    public static boolean pulo() {
        lerConfig();
        return pulo;
    }

    /**
     * Per-frame flags: planejado means the candidate list is built, and decidido means the
     * draw/substitute decision is final.
     */
    private static boolean planejado;
    private static boolean decidido;
    /**
     * Set by entidadesProntas and marcarDesenhado. Until then, decidir publishes only a
     * provisional substitute count and stays undecided.
     */
    private static boolean entidadesProntas;

    /**
     * Once set, podeCapturar and desenhaAgora return false, and substitui answers only during the
     * shader pack's late effects pass.
     */
    private static boolean desenhado;

    /**
     * Closes a frame that was never decided with zero substitutions, so every entity substituted
     * last time is stamped in RECOMECAR. The drawn list is kept as ANTERIORES for the distance and
     * ordering hysteresis in planejar.
     */
    static void novo() {
        if (!decidido) {
            fecharDecisao(0);
        }
        System.arraycopy(DESENHADOS, 0, ANTERIORES, 0, nDesenhados);
        nAnteriores = nDesenhados;
        nDesenhados = 0;
        nPermitidos = 0;
        entidadesProntas = false;
        desenhado = false;
        decidido = false;
        planejado = false;
    }

    static void entidadesProntas() {
        entidadesProntas = true;
    }

    /**
     * Starts the measurement, treats the entities as ready and finalises the decision before
     * blocking further captures.
     */
    static void marcarDesenhado() {
        AuraSilhuetaMedida.comeco();
        entidadesProntas = true;
        if (!decidido) {
            decidir();
        }
        desenhado = true;
    }

    /**
     * The first call of the frame builds the plan; later calls only look up the entity id.
     */
    static boolean podeCapturar(AbstractClientPlayer jogador, float tick) {
        if (desenhado || jogador == null) {
            return false;
        }
        if (!planejado) {
            planejar(tick);
        }
        return contem(PERMITIDOS, nPermitidos, jogador.m_19879_());
    }

    /**
     * Players go through the player overload; other entities use the same plan.
     */
    static boolean podeCapturar(Entity entidade, float tick) {
        if (entidade instanceof AbstractClientPlayer) {
            return podeCapturar((AbstractClientPlayer) entidade, tick);
        }
        if (desenhado || entidade == null) {
            return false;
        }
        if (!planejado) {
            planejar(tick);
        }
        return contem(PERMITIDOS, nPermitidos, entidade.m_19879_());
    }

    /**
     * Builds the frame's candidate list with keys (squared distance, scaled by hysteresis and
     * request priority), then selects the lowest keys into PERMITIDOS.
     */
    private static void planejar(float tick) {
        planejado = true;
        nPermitidos = 0;
        int limite = maxJogadores();
        Minecraft client = Minecraft.m_91087_();
        // A limit of 0, or a missing world or silhouette support, leaves PERMITIDOS empty, so
        // nothing is captured this frame.
        if (limite <= 0 || client == null || client.f_91073_ == null || !AuraSilhueta.disponivel()) {
            return;
        }
        Vec3 camera = client.f_91063_.m_109153_().m_90583_();
        float alcance = distanciaMaxima();
        List<AbstractClientPlayer> jogadores = client.f_91073_.m_6907_();
        // The scratch arrays grow to twice the player count, leaving room for the forced and live
        // targets added below.
        if (chaves.length < jogadores.size()) {
            chaves = new double[jogadores.size() * 2];
            candidatos = new int[jogadores.size() * 2];
        }
        int n = 0;
        for (AbstractClientPlayer jogador : jogadores) {
            // Spectators, invisible players, the local player in first person and hidden players
            // never compete.
            if (jogador == null || jogador.m_5833_() || jogador.m_20145_()
                    || AuraSilhueta.primeiraPessoaLocal(jogador)
                    || OcultarJogadoresCliente.oculta(jogador)) {
                continue;
            }
            int id = jogador.m_19879_();
            boolean estava = contem(ANTERIORES, nAnteriores, id);
            double maximo = alcance + (estava ? FOLGA_DISTANCIA : 0.0f);
            double dist = jogador.m_20238_(camera);
            if (dist > maximo * maximo || !AuraSilhueta.quer(jogador, tick)) {
                continue;
            }
            chaves[n] = (estava ? dist * FOLGA_ORDEM : dist)
                    * (AuraSilhuetaApi.temPedido(id) ? PRIORIDADE_PEDIDO : 1.0);
            candidatos[n] = id;
            n++;
        }
        // Forced and live ids add non-player entities. Players and ids already listed are skipped,
        // so nothing is counted twice.
        Set<Integer> alvos = new HashSet<Integer>(AuraSilhuetaApi.forcados());
        alvos.addAll(AuraSilhueta.vivos());
        if (!alvos.isEmpty()) {
            if (chaves.length < n + alvos.size()) {
                chaves = Arrays.copyOf(chaves, (n + alvos.size()) * 2);
                candidatos = Arrays.copyOf(candidatos, (n + alvos.size()) * 2);
            }
            for (int id : alvos) {
                Entity alvo = client.f_91073_.m_6815_(id);

                if (alvo == null) {
                    // Falls back to client-only NPCs that the world lookup does not return.
                    alvo = AuraSilhuetaNpc.soCliente(id);
                }
                if (alvo == null || alvo instanceof Player || alvo.m_20145_() || contem(candidatos, n, id)) {
                    continue;
                }
                boolean estava = contem(ANTERIORES, nAnteriores, id);
                double maximo = alcance + (estava ? FOLGA_DISTANCIA : 0.0f);
                double dist = alvo.m_20238_(camera);
                if (dist > maximo * maximo || !AuraSilhueta.quer(alvo, tick)) {
                    continue;
                }
                chaves[n] = (estava ? dist * FOLGA_ORDEM : dist)
                        * (AuraSilhuetaApi.temPedido(id) && !npcEmForma(client, id)
                                ? PRIORIDADE_PEDIDO : 1.0);
                candidatos[n] = id;
                n++;
            }
        }
        int npcsUsados = 0;
        int tetoNpcs = maxNpcs(leve());
        // A partial selection sort: each pass moves the next-lowest key to position i, and sorting
        // stops once limit entities are allowed. For example, keys 900, 100 and 400 with limit 2
        // allow the 100 entity, then the 400 entity.
        for (int i = 0; i < n && nPermitidos < limite; i++) {
            int melhor = i;
            for (int j = i + 1; j < n; j++) {
                if (chaves[j] < chaves[melhor]) {
                    melhor = j;
                }
            }
            double tmpC = chaves[i];
            chaves[i] = chaves[melhor];
            chaves[melhor] = tmpC;
            int tmpI = candidatos[i];
            candidatos[i] = candidatos[melhor];
            candidatos[melhor] = tmpI;
            if (npcEmForma(client, candidatos[i])) {
                // npcsUsados also counts rejected NPCs. With a cap of 2, the third NPC in form is
                // skipped, but the loop goes on so a farther player can still take the slot.
                if (npcsUsados++ >= tetoNpcs) {
                    continue;
                }
            }
            PERMITIDOS[nPermitidos++] = candidatos[i];
        }
    }

    /**
     * Scratch arrays reused across frames and only ever enlarged.
     */
    private static double[] chaves = new double[16];
    private static int[] candidatos = new int[16];

    /**
     * Needs a real window size, working rendering and compiled shaders; otherwise nothing is drawn
     * or substituted. Each ready capture is drawn once, up to MAX. A drawn capture substitutes
     * only when its state both substitutes and has an active target.
     */
    static void decidir() {
        if (decidido) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        int largura = client != null && client.m_91385_() != null ? client.m_91385_().f_83915_ : 0;
        int altura = client != null && client.m_91385_() != null ? client.m_91385_().f_83916_ : 0;
        nDesenhados = 0;

        int substituidos = 0;
        if (largura > 0 && altura > 0 && !AuraSilhuetaRender.quebrado() && AuraSilhuetaShaders.prontos()) {
            for (AuraSilhuetaCaptura.Captura captura : AuraSilhuetaCaptura.prontas()) {
                captura.desenha = AuraSilhuetaRender.desenhavel(captura, largura, altura)
                        && !contem(DESENHADOS, nDesenhados, captura.entidade) && nDesenhados < MAX;
                if (captura.desenha) {
                    DESENHADOS[nDesenhados++] = captura.entidade;
                    if ((captura.estado != null && captura.estado.substitui && captura.estado.alvoAtivo)) {
                        SUBSTITUIDOS[substituidos++] = captura.entidade;
                    }
                }
            }
        }

        // Before the entities are ready, the count is provisional and decidido stays false, so the
        // next call recomputes it.
        if (!entidadesProntas) {
            nSubstituidos = substituidos;
            return;
        }
        decidido = true;
        fecharDecisao(substituidos);
    }

    /**
     * Entity id to the game time at which it stopped being substituted.
     */
    private static final Map<Integer, Long> RECOMECAR = new HashMap<>();

    /**
     * Ids substituted in the last decision but missing from this one are stamped now. Past 64
     * pending entries the map is emptied to keep it bounded.
     */
    private static void fecharDecisao(int substituidos) {
        decidido = true;
        nSubstituidos = substituidos;
        long agora = tempoDoJogo();
        for (int k = 0; k < nSubstituidosAntes; k++) {
            int id = SUBSTITUIDOS_ANTES[k];
            if (!contem(SUBSTITUIDOS, nSubstituidos, id)) {
                RECOMECAR.put(id, agora);
            }
        }
        System.arraycopy(SUBSTITUIDOS, 0, SUBSTITUIDOS_ANTES, 0, nSubstituidos);
        nSubstituidosAntes = nSubstituidos;
        if (RECOMECAR.size() > 64) {
            RECOMECAR.clear();
        }
    }

    /**
     * Before drawing it decides on demand; afterwards it answers only inside the late effects pass
     * and returns false elsewhere.
     */
    static boolean substitui(int entidade) {
        if (desenhado && !ShaderPackEffectPass.isRenderingLateEffects()) {

            return false;
        }
        if (!desenhado) {
            decidir();
        }
        return contem(SUBSTITUIDOS, nSubstituidos, entidade);
    }

    /**
     * Only meaningful before the frame is drawn.
     */
    static boolean desenhaAgora(int entidade) {
        if (desenhado) {
            return false;
        }
        decidir();
        return contem(DESENHADOS, nDesenhados, entidade);
    }

    /**
     * Each stamp is consumed by the first query. It returns true only if the entity stopped being
     * substituted no more than 10 units of tempoDoJogo ago.
     */
    static boolean recomecarClassica(int entidade) {
        if (!desenhado) {
            decidir();
        }
        Long saiu = RECOMECAR.remove(entidade);
        return saiu != null && tempoDoJogo() - saiu <= 10;
    }

    /**
     * Returns 0 without a client or world, so stamps made then compare against 0.
     */
    private static long tempoDoJogo() {
        Minecraft client = Minecraft.m_91087_();
        return client != null && client.f_91073_ != null ? client.f_91073_.m_46467_() : 0L;
    }

    /**
     * A linear scan over the first n slots only; entries beyond n are stale.
     */
    private static boolean contem(int[] lista, int n, int id) {
        for (int i = 0; i < n; i++) {
            if (lista[i] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike novo, this also drops the previous-frame lists and pending restarts, so no hysteresis
     * or restart carries over.
     */
    static void limpar() {
        nSubstituidosAntes = 0;
        nSubstituidos = 0;
        nAnteriores = 0;
        nDesenhados = 0;
        nPermitidos = 0;
        entidadesProntas = false;
        desenhado = false;
        decidido = false;
        planejado = false;
        RECOMECAR.clear();
    }
}
