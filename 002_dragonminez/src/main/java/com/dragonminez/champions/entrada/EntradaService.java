package com.dragonminez.champions.entrada;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.dragonminez.champions.api.entrada.ChampionsEntradaApi;
import com.dragonminez.champions.api.entrada.ChampionsEntradaEvent;
import com.dragonminez.champions.character.CharacterSlotGuards;
import com.dragonminez.champions.character.CharacterSlotService;
import com.dragonminez.champions.character.CharacterSlotStorageGate;
import com.dragonminez.champions.character.CharacterSpawnPolicy;
import com.dragonminez.champions.character.CharacterSpawnService;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.entrada.net.EntradaC2S;
import com.dragonminez.champions.entrada.net.EntradaS2C;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ChampionsLanguageSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Entrada ao servidor: o salão onde o jogador escolhe ou cria o próprio personagem.
 *
 * <p>Liga o que cada classe faz:
 * <ul>
 *   <li>{@link EntradaMaquina} diz <em>quando</em> trocar de tela.</li>
 *   <li>{@link EntradaCore} troca o personagem pela API do Core.</li>
 *   <li>{@link CharacterSpawnService} leva o jogador ao ponto de nascimento.</li>
 * </ul>
 *
 * <p>Esta classe só costura: abre/fecha a sessão, põe o jogador no cenário, manda as fases e lê o
 * que chega do cliente. Enquanto está no salão o jogador fica escondido e parado no lugar, sem
 * tomar nem causar dano, sem largar nem pegar item, sem tocar em bloco, sem chat e fora da mira
 * dos mobs.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class EntradaService {

    /** A preferência de apresentação rápida, guardada nos dados persistentes do jogador. */
    public static final String NBT_RAPIDA = "dmz_entrada_rapida";
    /**
     * O voo guardado na chegada ao salão (bit 1 = podia voar, bit 2 = voava), devolvido no login se
     * a sessão caiu no meio.
     */
    public static final String NBT_VOO = "dmz_entrada_voo";
    /** Pede a fase de idioma na próxima confirmação. */
    public static final String NBT_IDIOMA = "dmz_entrada_idioma";
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Random RANDOM = new Random();
    /** Quem está dentro da entrada agora, chaveado pelo uuid da conta. */
    private static final Map<UUID, Sessao> SESSOES = new ConcurrentHashMap<>();
    /** Quem está invisível neste instante (no esc ninguém fica). */
    private static final Set<UUID> ESCONDIDOS = ConcurrentHashMap.newKeySet();
    /** Quem está trocando de personagem AGORA pela própria entrada: o único que pode mexer. */
    private static final Set<UUID> TROCANDO = new HashSet<>();
    /** Comandos que falam com alguém: fecham enquanto a conta está na entrada. */
    private static final Set<String> CHAT = Set.of("msg", "tell", "w", "me", "say", "teammsg", "tm");
    /**
     * The flag survives server restarts in the same process, so each BLOCKERS list gets one entry.
     * The config is still reloaded on every start.
     */
    private static boolean bloqueioInstalado;

    private EntradaService() {
    }

    // ====== leituras pras afiliadas ======

    /** Se este jogador está no salão AGORA, pelo id. */
    public static boolean noSalao(UUID id) {
        // A session can exist while the player is outside the hall, for example while it waits to
        // close. That counts as false here.
        Sessao s = SESSOES.get(id);
        return s != null && s.m.noSalao();
    }

    /** Se este jogador está no salão AGORA, pelo nome. */
    public static boolean noSalao(String nome) {
        Sessao s = porNome(nome);
        return s != null && s.m.noSalao();
    }

    /** Se a sessão com este nome é a primeira entrada do jogador. */
    public static boolean primeiraVez(String nome) {
        Sessao s = porNome(nome);
        return s != null && s.m.primeiraVez();
    }

    /**
     * Se ele pode criar personagem agora: os dados já chegaram e a sessão permite (ou não há
     * sessão).
     */
    public static boolean permiteCriacao(ServerPlayer p) {
        // While data is loading, creation is refused even with no session. The uuid form alone
        // allows it when there is no session.
        return p != null && !carregando(p) && permiteCriacao(p.m_20148_());
    }

    /** A forma pelo uuid: sem sessão, permite. */
    static boolean permiteCriacao(UUID id) {
        Sessao s = SESSOES.get(id);
        return s == null || s.m.permiteCriacao();
    }

    /**
     * Marca que o personagem foi trocado durante a sessão, o que conta na decisão de levá-lo ao
     * ponto de nascimento na saída. Devolve se havia uma sessão pra marcar.
     */
    public static boolean personagemTrocado(ServerPlayer p) {
        Sessao s = SESSOES.get(p.m_20148_());
        if (s == null) {
            return false;
        }
        s.personagemTrocado = true;
        return true;
    }

    /** A fase como texto, pra inspeção. Vazio se não está no salão. */
    public static String fase(UUID id) {
        Sessao s = SESSOES.get(id);
        return s != null && s.m.noSalao() ? s.m.estado().name().toLowerCase(Locale.ROOT) : "";
    }

    /** Se este jogador está escondido dos outros agora. */
    public static boolean escondido(UUID id) {
        return ESCONDIDOS.contains(id);
    }

    /** Se o chat deste jogador está fechado: vale pra toda sessão aberta. */
    public static boolean bloqueiaChat(UUID id) {
        // Chat is closed for any open session, including one that has already left the hall,
        // unlike noSalao.
        return id != null && SESSOES.containsKey(id);
    }

    /**
     * Se a troca de personagem deste jogador tem de ser barrada: está no salão e a troca não vem da
     * própria entrada.
     */
    public static boolean bloqueiaTroca(ServerPlayer p) {
        return p != null && bloqueiaTroca(p.m_20148_());
    }

    /** A forma pelo uuid. */
    static boolean bloqueiaTroca(UUID id) {
        // TROCANDO is filled only inside comBypass. Switches made by the entrance pass, while
        // those from elsewhere are barred.
        return noSalao(id) && !TROCANDO.contains(id);
    }

    /** Se a entrada tem por onde agir agora: está ligada, e ao menos um cenário ativo existe. */
    public static boolean disponivel() {
        EntradaConfig cfg = EntradaConfig.atual();
        // Names in ativos with no entry in cenarios do not count.
        return cfg.ligada && cfg.ativos.stream().anyMatch(cfg.cenarios::containsKey);
    }

    @Nullable
    private static Sessao porNome(String nome) {
        if (nome == null) {
            return null;
        }
        for (Sessao s : SESSOES.values()) {
            if (s.nome.equalsIgnoreCase(nome)) {
                return s;
            }
        }
        return null;
    }

    // ====== tela dos outros mods ======

    /**
     * Abre o salão pra quem já está no jogo, vindo do esc. Devolve se tratou o pedido: também
     * {@code true} se já estava no salão ou se a guarda recusou (o cliente recebe o erro).
     */
    public static boolean pedirVoltaAoSalao(ServerPlayer p) {
        if (p == null || !disponivel()) {
            return false;
        }
        if (SESSOES.containsKey(p.m_20148_())) {
            return true;
        }
        Component porque = guarda(p);
        if (porque != null) {
            NetworkHandler.sendToPlayer(EntradaS2C.erro((byte) 1, porque), p);
            return true;
        }
        return abrir(p, true /* veio do esc */, false /* não é teste */);
    }

    /**
     * Leva um JOGADOR ONLINE ao salão, pelo comando. Devolve {@code null} se abriu, ou o motivo em
     * texto.
     */
    @Nullable
    public static String levarAoSalao(ServerPlayer p) {
        if (p == null) {
            return "offline";
        }
        if (!disponivel()) {
            return "unavailable";
        }
        if (SESSOES.containsKey(p.m_20148_())) {
            return "already in the hall";
        }
        Component porque = guarda(p);
        if (porque != null) {
            return "blocked: " + porque.getString();
        }
        return abrir(p, true, false) ? null
                // A guarda passou e a abertura recusou: o cenário aponta pra uma dimensão
                // inexistente.
                : "the scenario dimension does not exist";
    }

    /** Pede a fase de idioma na próxima confirmação, por fora. */
    public static void pedirIdioma(ServerPlayer p) {
        p.getPersistentData().m_128379_(NBT_IDIOMA, true);
    }

    /**
     * Tira do salão um JOGADOR ONLINE que já tem personagem. Devolve {@code null} se saiu, ou o
     * motivo em texto.
     */
    @Nullable
    public static String liberar(ServerPlayer p) {
        // A test session is refused before the character check, and the character check runs
        // before the machine is asked.
        Sessao s = p == null ? null : SESSOES.get(p.m_20148_());
        if (s == null || !s.m.noSalao()) {
            return "not in the hall";
        }
        if (s.m.teste) {
            return "admin test session";
        }
        // A saída por aqui não pode pular a criação.
        if (!criado(p)) {
            return "no character yet (the creation cannot be skipped)";
        }
        EntradaMaquina.Efeito e = s.m.sair();
        // Any effect other than SOLTAR leaves the player in the hall. The message reports the
        // state the machine is in after the request.
        if (e != EntradaMaquina.Efeito.SOLTAR) {
            return "busy (" + s.m.estado().name().toLowerCase(Locale.ROOT) + ")";
        }
        soltar(p, s);
        return null;
    }

    // ====== o idioma (a fase que vem antes da seleção) ======

    /** Se o idioma já foi escolhido e não há pedido de escolher de novo. */
    private static boolean idiomaEscolhido(ServerPlayer p) {
        return ChampionsLanguagePreference.isConfigured(p)
                && !p.getPersistentData().m_128471_(NBT_IDIOMA);
    }

    // ====== a guarda do caminho ======

    /**
     * Por que esta conta não pode abrir o salão agora, ou {@code null} se pode: primeiro a guarda
     * dos slots, depois a do Core.
     */
    @Nullable
    public static Component guarda(ServerPlayer p) {
        // The stats data may be null when the capability is missing. The slot guard wins over the
        // Core guard.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        String k = CharacterSlotGuards.blockKey(p, data);
        if (k != null) {
            return Component.m_237115_("message.dragonminez.character_slots.block." + k);
        }
        return EntradaCore.guarda(p);
    }

    // ====== o teste ======

    /**
     * Abre uma sessão de teste (não grava idioma nem dispara a API). Devolve se houve cenário pra
     * sortear.
     */
    public static boolean testar(ServerPlayer p) {
        // With an open session abrir is not called and the answer is false.
        return !SESSOES.containsKey(p.m_20148_()) && abrir(p, false, true);
    }

    /** Manda ao cliente só a prévia do cenário, com a música efetiva. */
    public static void previsualizar(ServerPlayer p, Cenario c) {
        NetworkHandler.sendToPlayer(new EntradaS2C((byte) 0, false,
                EntradaConfig.atual().comMusicaEfetiva(c), -1, null, (byte) 0, false, false, true, null), p);
    }

    // ====== abrir / fechar a sessão ======

    /**
     * Põe o jogador na entrada. Devolve {@code false} se não há cenário pra sortear ou se a dimensão
     * dele não existe.
     *
     * @param esc   veio do esc: fica onde está e volta pra lá na saída.
     * @param teste sessão de teste.
     */
    private static boolean abrir(ServerPlayer p, boolean esc, boolean teste) {
        EntradaConfig cfg = EntradaConfig.atual();
        // Nothing is registered or sent when there is no scenario to draw or its dimension is
        // missing.
        Cenario c = cfg.sortear(RANDOM);
        if (c == null) {
            return false;
        }
        ServerLevel lv = nivel(p.f_8924_, c.dimensao());
        if (lv == null) {
            // A dimensão do cenário não existe.
            LOGGER.warn("[Entrada] o cenário '{}' aponta para uma dimensão que não existe: {}", c.nome(),
                    c.dimensao());
            return false;
        }
        Sessao s = new Sessao(p.m_20148_(), p.m_36316_().getName(),
                new EntradaMaquina(esc, teste, rapida(p), cfg.tempos), c);
        // Only escape and test sessions remember a return place. Login sessions have none and fall
        // to the spawn rules in soltar.
        if (esc || teste) {
            s.volta = Volta.de(p);
        }
        // The session is registered before the player is moved or any phase is sent, so the event
        // blockers already apply when the client reacts.
        SESSOES.put(s.id, s);
        // Escape sessions are neither hidden nor moved and do not save flight. Phase 6 still
        // carries the scenario.
        if (esc) {
            // Já está no mundo: fica parado onde está, sem mudar de dimensão.
            s.dim = p.m_9236_().m_46472_();
            s.pos = p.m_20182_();
            s.yaw = p.m_146908_();
            enviar(p, s, (byte) 6, null);
        } else {
            chegarAoSalao(p, s, lv);
        }
        return true;
    }

    private static void chegarAoSalao(ServerPlayer p, Sessao s, ServerLevel lv) {
        Cenario c = s.c;
        // Guarda o voo UMA vez por sessão, também no NBT pra sobreviver a uma queda da conexão.
        if (!s.guardou) {
            s.guardou = true;
            s.mayfly = p.m_150110_().f_35936_;
            s.flying = p.m_150110_().f_35935_;
            p.getPersistentData().m_128344_(NBT_VOO, (byte) ((s.mayfly ? 1 : 0) | (s.flying ? 2 : 0)));
        }
        esconder(p);
        s.dim = lv.m_46472_();
        s.pos = new Vec3(c.x(), c.y(), c.z());
        s.yaw = c.yaw();
        // Desmonta antes de levar ao cenário.
        if (p.m_20159_()) {
            p.m_8127_();
        }
        p.m_8999_(lv, c.x(), c.y(), c.z(), c.yaw(), 0.0F);
        voar(p);
        p.m_6842_(true);
        s.m.chegou();

        // Manda a lista de personagens antes da fase.
        EntradaCore.enviarRoster(p);

        enviar(p, s, (byte) 0, null);
        postar(new ChampionsEntradaEvent.HallEnter(p, s.m.voltouDoEsc, s.m.teste, c.nome()));
    }

    /** Posta o evento no barramento do Forge; um ouvinte que falha não derruba a entrada. */
    private static void postar(ChampionsEntradaEvent e) {
        try {
            MinecraftForge.EVENT_BUS.post(e);
        } catch (RuntimeException falha) {
            LOGGER.warn("[Entrada] um ouvinte do {} falhou", e.getClass().getSimpleName(), falha);
        }
    }

    // ====== o que o cliente manda ======

    /** Trata o que o cliente manda. Fora do salão é ignorado, exceto a preferência rápida. */
    public static void receber(ServerPlayer p, EntradaC2S msg) {
        Sessao s = SESSOES.get(p.m_20148_());
        // Action 4 is handled before the session check, so the preference is saved even with no
        // session.
        if (msg.acao == 4) {
            // A preferência vale a qualquer hora, até fora do salão.
            p.getPersistentData().m_128379_(NBT_RAPIDA, msg.valor);
            if (s != null) {
                s.m.rapida(msg.valor);
            }
            return;
        }
        if (s == null || !s.m.noSalao()) {
            return; // saiu do salão há pouco, ou nunca entrou
        }
        switch (msg.acao) {
            case 0 -> {
                // Repeated clicks while loading collapse into this one flag. The tick replays it
                // once.
                if (carregando(p)) {
                    // Os dados ainda carregam: guarda o clique pro tick.
                    s.prontoPendente = true;
                    break;
                }
                aplicar(p, s, s.m.pronto(criado(p), idiomaEscolhido(p)));
            }
            case 1 -> {
                // The machine decides whether the code is accepted. Only a non-test session writes
                // it and clears the NBT_IDIOMA request. A test session still advances through
                // aplicar.
                String code = ChampionsLanguagePreference.normalize(msg.idioma);
                EntradaMaquina.Efeito e = s.m.idioma(ChampionsLanguagePreference.isSupported(code));
                if (e == EntradaMaquina.Efeito.GRAVAR_IDIOMA && !s.m.teste) {
                    ChampionsLanguagePreference.set(p, code);
                    p.getPersistentData().m_128473_(NBT_IDIOMA);
                    // Avisa o cliente do idioma gravado.
                    NetworkHandler.sendToPlayer(new ChampionsLanguageSyncS2C(
                            ChampionsLanguagePreference.get(p), true), p);
                }
                aplicar(p, s, e);
            }
            case 2 -> aplicar(p, s, s.m.entrar(msg.slot));
            case 3 -> aplicar(p, s, s.m.pular());
            case 5 -> aplicar(p, s, s.m.criar(msg.slot));
            case 6 -> aplicar(p, s, s.m.criado(criado(p)));
            case 7 -> {
                // Action 7 is refused without asking the machine while data loads or when the slot
                // sent is not the active slot. The state then stays unchanged and the client gets
                // code 5.
                EntradaMaquina.Efeito e = carregando(p) || msg.slot != EntradaCore.slotAtivo(p)
                        ? EntradaMaquina.Efeito.FORA_DE_HORA
                        : s.m.cancelarCriacao(criado(p), EntradaCore.temSelecao());
                if (e == EntradaMaquina.Efeito.FORA_DE_HORA) {
                    // Clique fora de hora: avisa o cliente.
                    NetworkHandler.sendToPlayer(EntradaS2C.erro((byte) 5, null), p);
                    break;
                }
                aplicar(p, s, e);
            }
            default -> { //ignorado
            }
        }
    }

    /** Traduz o efeito pedido pela máquina em ação no servidor. */
    private static void aplicar(ServerPlayer p, Sessao s, EntradaMaquina.Efeito fx) {
        switch (fx) {
            case FASE_IDIOMA -> enviar(p, s, (byte) 2, null);
            case FASE_CRIACAO -> enviar(p, s, (byte) 3, null);
            // After a language is saved, the next phase depends on the state the machine was left
            // in: SELECAO leads to selection, anything else to creation.
            case GRAVAR_IDIOMA -> aplicar(p, s, s.m.estado() == EntradaMaquina.Estado.SELECAO
                    ? EntradaMaquina.Efeito.FASE_SELECAO
                    : EntradaMaquina.Efeito.FASE_CRIACAO);
            case FASE_SELECAO -> {
                // Without the Core the roster and phase 1 are never sent. The machine goes
                // straight to entering with slot -1.
                if (!EntradaCore.presente()) {
                    // Sem o Core não há o que selecionar: entra direto.
                    aplicar(p, s, s.m.entrar(-1));
                    return;
                }
                EntradaCore.enviarRoster(p);
                enviar(p, s, (byte) 1, null);
            }
            case COMECAR_ENTRAR -> enviar(p, s, (byte) 4, null);
            case TROCAR -> {
                // When the switch fails the machine is not told and keeps its state. Code 2 is
                // also the code for a refused exit in soltar.
                EntradaCore.Resultado r = comBypass(p, () -> EntradaCore.trocar(p, s.m.slotPedido()));
                if (!r.ok()) {
                    // A troca não aconteceu: avisa o cliente com o motivo.
                    NetworkHandler.sendToPlayer(EntradaS2C.erro((byte) 2, r.motivo()), p);
                    return;
                }
                aplicar(p, s, s.m.trocou(criado(p)));
            }
            case CRIAR_SLOT -> {
                EntradaCore.Resultado r = comBypass(p, () -> EntradaCore.criar(p, s.m.slotPedido()));
                if (!r.ok()) {
                    NetworkHandler.sendToPlayer(EntradaS2C.erro((byte) 3, r.motivo()), p);
                    return;
                }
                aplicar(p, s, s.m.criacaoAberta());
            }
            case CHEGAR_AO_SALAO -> {
                // A session without a scenario (the test helper) takes the same path as a vanished
                // dimension.
                ServerLevel lv = s.c == null ? null : nivel(p.f_8924_, s.c.dimensao());
                if (lv != null) {
                    chegarAoSalao(p, s, lv);
                } else {
                    // A dimensão do cenário sumiu depois de abrir: encerra e avisa.
                    encerrar(p, s, true);
                    NetworkHandler.sendToPlayer(EntradaS2C.erro((byte) 4, null), p);
                }
            }
            case SOLTAR -> soltar(p, s);
            default -> { //ignorado
            }
        }
    }

    /**
     * Roda um pedido ao Core com o bloqueio da troca aberto só durante ele, e a guarda conferida
     * antes.
     */
    private static EntradaCore.Resultado comBypass(ServerPlayer p,
            java.util.function.Supplier<EntradaCore.Resultado> f) {
        // The id goes in before the guard runs and leaves in finally, even when the Core throws.
        // Character switching is therefore only open for the length of this one call. The guard is
        // checked again here because things can change after the session opened.
        TROCANDO.add(p.m_20148_());
        try {
            Component blocked = guarda(p);
            return blocked == null ? f.get() : new EntradaCore.Resultado(false, blocked);
        } catch (RuntimeException | LinkageError falha) {
            // A API do Core falhou: devolve recusa sem motivo.
            LOGGER.warn("[Entrada] a troca do Core falhou", falha);
            // LinkageError is caught as well, so missing Core classes give a refusal with a null
            // reason instead of breaking the tick or the packet handler.
            return new EntradaCore.Resultado(false, null);
        } finally {
            TROCANDO.remove(p.m_20148_());
        }
    }

    /**
     * Solta o jogador: volta de onde veio ou vai ao ponto de nascimento, e fecha a sessão.
     */
    private static void soltar(ServerPlayer p, Sessao s) {
        // Read before encerrar, which removes the session.
        boolean primeira = s.m.primeiraVez();
        boolean esc = s.m.voltouDoEsc;

        // Se a saída leva ao ponto de nascimento.
        boolean nascimento = CharacterSpawnPolicy.needsSpawn(s.m.teste, primeira, s.personagemTrocado);

        // The return trip runs before the position is sampled below, so the check after the API
        // call asks whether anything moved the player after that trip. It only matters when there
        // is no return place.
        if (!nascimento && s.volta != null) {
            s.volta.ir(p);
        }

        ServerLevel antesLv = p.m_284548_();
        Vec3 antes = p.m_20182_();
        // The API fires for every non-test exit, before the spawn move is attempted, so it also
        // fires when that move is then refused and the player stays in the hall.
        if (!s.m.teste) {
            ChampionsEntradaApi.disparar(s.nome, primeira, esc);
        }

        if (nascimento) {
            // Sem ponto de nascimento a saída é recusada e o jogador fica no salão.
            if (!CharacterSpawnService.moveToSpawn(p)) {
                aplicar(p, s, s.m.saidaRecusada());
                NetworkHandler.sendToPlayer(EntradaS2C.erro((byte) 2, null), p);
                return;
            }
        } else if (s.volta == null && p.m_284548_() == antesLv && p.m_20182_().m_82557_(antes) < 0.25) {
            // Sem lugar pra voltar e sem ter saído do lugar: vai ao spawn do mundo principal.
            ServerLevel ov = p.f_8924_.m_129783_();
            BlockPos sp = ov.m_220360_();
            p.m_8999_(ov, sp.m_123341_() + 0.5, sp.m_123342_(), sp.m_123343_() + 0.5,
                    ov.m_220361_(), 0.0F);
        }

        // The session closes before the Enter event and before afterSwitchSaved, so listeners
        // already see the player outside the entrance, with chat and character switching open
        // again.
        encerrar(p, s, true);
        postar(new ChampionsEntradaEvent.Enter(p, primeira, esc, s.m.teste));
        if (nascimento) {
            CharacterSlotService.afterSwitchSaved(p);
        }
        if (s.m.teste) {
            // Só na sessão de teste: ressincroniza a aparência com o cliente.
            NetworkHandler.sendToPlayer(new com.dragonminez.common.network.S2C.AppearanceSyncS2C(p), p);
        }
        // Avisa o cliente da saída.
        NetworkHandler.sendToPlayer(EntradaS2C.fase((byte) 5, primeira, null,
                EntradaCore.slotAtivo(p), p.m_20182_(), s.m.rapida(), esc, s.m.teste), p);
    }

    private static void enviar(ServerPlayer p, Sessao s, byte fase, @Nullable net.minecraft.world.phys.Vec3 destino) {
        // Only phases 0 and 6 carry the scenario, with the effective music.
        boolean comCenario = fase == 0 || fase == 6;
        NetworkHandler.sendToPlayer(EntradaS2C.fase(fase, s.m.primeiraVez(),
                comCenario ? EntradaConfig.atual().comMusicaEfetiva(s.c) : null,
                EntradaCore.slotAtivo(p),
                destino, s.m.rapida(), s.m.voltouDoEsc, s.m.teste), p);
    }

    // ====== esconder / prender ======

    /** Some com o jogador: sai da lista de jogadores dos outros. */
    private static void esconder(ServerPlayer p) {
        // add is false when the player is already hidden, so repeated arrivals do not resend the
        // removal.
        if (!ESCONDIDOS.add(p.m_20148_())) {
            return;
        }
        p.m_284548_().m_7726_().m_8385_(p);
        ClientboundPlayerInfoRemovePacket pkt = new ClientboundPlayerInfoRemovePacket(List.of(p.m_20148_()));
        for (ServerPlayer o : p.f_8924_.m_6846_().m_11314_()) {
            if (o != p) {
                o.f_8906_.m_9829_(pkt);
            }
        }
    }

    /** Volta a aparecer, mandando a entrada de volta à lista pra quem tem permissão de vê-la. */
    private static void mostrar(ServerPlayer p, boolean pacotes) {
        // The id leaves the hidden set even when pacotes is false. Logout and server stop pass
        // false because the player is leaving.
        if (!ESCONDIDOS.remove(p.m_20148_()) || !pacotes) {
            return;
        }
        ClientboundPlayerInfoUpdatePacket pkt = ClientboundPlayerInfoUpdatePacket.m_247122_(List.of(p));
        for (ServerPlayer o : p.f_8924_.m_6846_().m_11314_()) {
            // Only players allowed by EntradaPermissoes get the entry back. The rest keep it
            // removed.
            if (o != p && com.dragonminez.champions.entrada.comando.EntradaPermissoes.podeVer(o, p)) {
                o.f_8906_.m_9829_(pkt);
            }
        }
        p.m_284548_().m_7726_().m_8385_(p);
    }

    // ====== o tick de quem está preso ======

    /** Prende o jogador no lugar da sessão a cada tick. */
    private static void segurar(ServerPlayer p, Sessao s) {
        // dim is null until the player arrives or opens from escape. Until then there is nothing
        // to hold.
        if (s.dim == null) {
            return;
        }
        ServerLevel lv = p.f_8924_.m_129880_(s.dim);
        if (lv == null) {
            return;
        }
        if (p.m_20159_()) {
            p.m_8127_();
        }
        // Another dimension gets a full move. In the same dimension the player is moved back only
        // beyond the 0.04 threshold. Motion and fall distance are reset every tick either way.
        if (p.m_9236_() != lv) {
            p.m_8999_(lv, s.pos.f_82479_, s.pos.f_82480_, s.pos.f_82481_, s.yaw, 0.0F);
        } else if (p.m_20182_().m_82557_(s.pos) > 0.04) {
            // Saiu do lugar na mesma dimensão: corrige a posição.
            CombatTeleport.move(p, s.pos.f_82479_, s.pos.f_82480_, s.pos.f_82481_, s.yaw);
        }
        p.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        p.f_19789_ = 0.0F;

        // During VOLTANDO flight and invisibility are no longer forced, so the exit can restore
        // them.
        if (s.m.estado() != EntradaMaquina.Estado.VOLTANDO) {
            voar(p);
            if (!p.m_20145_()) {
                p.m_6842_(true);
            }
        }
    }

    /**
     * Garante o voo: dá a permissão se faltar, e no ar já o deixa voando. Não mexe em quem já pode
     * voar e está voando ou no chão.
     */
    private static void voar(ServerPlayer p) {
        Abilities a = p.m_150110_();
        boolean chao = p.m_20096_();
        // Players who may fly and are flying or on the ground are left alone. Otherwise the
        // permission is granted and flying is turned on only when in the air. Example: on the
        // ground with no permission, the player gets the permission and stays not flying.
        if (a.f_35936_ && (a.f_35935_ || chao)) {
            return;
        }
        a.f_35936_ = true;
        if (!chao) {
            a.f_35935_ = true;
        }
        p.m_6885_();
    }

    /** Fecha a sessão e devolve o voo e a visibilidade de antes. */
    private static void encerrar(ServerPlayer p, Sessao s, boolean pacotes) {
        SESSOES.remove(s.id);
        // Only sessions that saved flight restore it, so escape sessions keep whatever flight they
        // had. Flying is restored only together with the permission. The invisible flag is set
        // from the mob effect checked here, not from its value before the session.
        if (s.guardou) {
            Abilities a = p.m_150110_();
            a.f_35936_ = s.mayfly;
            a.f_35935_ = s.flying && s.mayfly;
            p.m_6885_();
            p.m_6842_(p.m_21023_(MobEffects.f_19609_));
            // Cleared here so the next login does not restore flight a second time.
            p.getPersistentData().m_128473_(NBT_VOO);
        }
        mostrar(p, pacotes);
    }

    // ====== os eventos do Forge ======

    /** Carrega a config e instala, uma vez só, os bloqueios nas outras partes. */
    @SubscribeEvent
    public static void iniciar(ServerAboutToStartEvent e) {
        // The config is reloaded on every server start, before the one-time install.
        EntradaConfig.carregar(FMLPaths.CONFIGDIR.get().resolve("dragonminez/entrada.json"));
        if (!bloqueioInstalado) {
            bloqueioInstalado = true;
            com.dragonminez.champions.prestige.PrestigeCinematicService.BLOCKERS
                    .add(p -> bloqueiaTroca(p.m_20148_()));
            com.dragonminez.champions.cosmos.travessia.TravessiaService.BLOCKERS
                    .add(p -> noSalao(p.m_20148_()));
            com.dragonminez.champions.galactic.cinematic.GalacticCinematicService.BLOCKERS
                    .add(p -> noSalao(p.m_20148_()));
            EntradaCore.instalar();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // O jogador novo precisa saber quem já está escondido.
        if (!ESCONDIDOS.isEmpty()) {
            p.f_8906_.m_9829_(new ClientboundPlayerInfoRemovePacket(List.copyOf(ESCONDIDOS)));
        }
        // A sessão caiu no meio: devolve o voo guardado.
        if (p.getPersistentData().m_128441_(NBT_VOO)) {
            // Bit 1 restores the permission. Flying comes back only when both bits are set, so 3
            // gives both, 1 gives only the permission, and 2 alone gives neither.
            byte v = p.getPersistentData().m_128445_(NBT_VOO);
            p.m_150110_().f_35936_ = (v & 1) != 0;
            p.m_150110_().f_35935_ = (v & 3) == 3;
            p.m_6885_();
            p.getPersistentData().m_128473_(NBT_VOO);
        }
        // Instanciado ou fantasma não abre a entrada.
        boolean fora = false;
        try {
            // A failure in these checks leaves fora false, so the login still tries to open the
            // entrance.
            fora = ChampionsInstanceService.isInstanced(p) || EntradaCore.fantasma(p);
        } catch (RuntimeException ignorado) {
            // Falha de outra parte não trava o login.
        }
        // abrir is skipped when fora is true. Error code 4 covers both that case and having no
        // scenario or dimension.
        if (fora || !abrir(p, false, false)) {
            // Sem entrada: avisa o cliente.
            NetworkHandler.sendToPlayer(EntradaS2C.erro((byte) 4, null), p);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // The session closes without packets. The hidden mark is dropped even when there is no
        // session.
        Sessao s = SESSOES.get(e.getEntity().m_20148_());
        if (s != null && e.getEntity() instanceof ServerPlayer p) {
            encerrar(p, s, false);
        }
        ESCONDIDOS.remove(e.getEntity().m_20148_());
    }

    /** Morreu na entrada: a sessão fecha. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void morte(LivingDeathEvent e) {
        // Canceled deaths are ignored. The lowest priority lets other listeners cancel first.
        if (e.isCanceled() || !(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        Sessao s = SESSOES.get(p.m_20148_());
        if (s != null) {
            encerrar(p, s, true);
        }
    }

    @SubscribeEvent
    public static void parar(ServerStoppingEvent e) {
        // This is a copy because encerrar removes entries from the map.
        for (Sessao s : List.copyOf(SESSOES.values())) {
            ServerPlayer p = e.getServer().m_6846_().m_11259_(s.id);
            if (p != null) {
                encerrar(p, s, false);
            }
        }
        // The clear also drops sessions whose player was no longer online.
        SESSOES.clear();
        ESCONDIDOS.clear();
        TROCANDO.clear();
    }

    /** Segura quem está no salão e avança a máquina de cada sessão. */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || SESSOES.isEmpty()) {
            return;
        }
        MinecraftServer srv = e.getServer();
        for (Sessao s : List.copyOf(SESSOES.values())) {
            ServerPlayer p = srv.m_6846_().m_11259_(s.id);
            // A player who is gone without a logout event loses the session without restoring
            // flight or visibility.
            if (p == null) {
                SESSOES.remove(s.id);
                ESCONDIDOS.remove(s.id);
                continue;
            }
            // Only sessions inside the hall are held and advanced.
            if (!s.m.noSalao()) {
                continue; // fora do salão: a sessão só espera fechar
            }
            segurar(p, s);
            // O pronto que chegou enquanto os dados carregavam roda agora.
            boolean espera = carregando(p);
            if (s.prontoPendente && !espera) {
                s.prontoPendente = false;
                aplicar(p, s, s.m.pronto(criado(p), idiomaEscolhido(p)));
            }
            // Só avança se a sessão ainda é esta (o pronto pode tê-la fechado).
            if (!espera && SESSOES.get(s.id) == s) {
                aplicar(p, s, s.m.tick(criado(p), idiomaEscolhido(p)));
            }
        }
    }

    /** Se os dados do personagem ainda não chegaram (sem capacidade, ou escrita pendente no Storage). */
    private static boolean carregando(ServerPlayer p) {
        return !StatsProvider.get(StatsCapability.INSTANCE, p).isPresent()
                || CharacterSlotStorageGate.isPending(p);
    }

    private static boolean criado(ServerPlayer p) {
        // With no capability this counts as not created.
        return StatsProvider.get(StatsCapability.INSTANCE, p)
                .map(d -> d.getStatus().isHasCreatedCharacter())
                .orElse(false);
    }

    private static boolean rapida(ServerPlayer p) {
        return p.getPersistentData().m_128471_(NBT_RAPIDA);
    }

    @Nullable
    static ServerLevel nivel(MinecraftServer srv, String dim) {
        // A null location gives a null level, which callers treat as a missing dimension.
        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.m_135820_(dim);
        return rl == null ? null : srv.m_129880_(
                net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, rl));
    }

    private static boolean preso(@Nullable Entity e) {
        // Like bloqueiaChat, this covers every open session, not just players inside the hall. A
        // null entity is never held.
        return e instanceof ServerPlayer p && SESSOES.containsKey(p.m_20148_());
    }

    private static void cancelar(net.minecraftforge.eventbus.api.Event e, @Nullable Entity quem) {
        if (preso(quem)) {
            e.setCanceled(true);
        }
    }

    /** Não apanha e não causa: o ataque é cortado se o alvo ou o atacante está na entrada. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ataque(net.minecraftforge.event.entity.living.LivingAttackEvent e) {
        // The source entity may be null. preso then gives false.
        if (preso(e.getEntity()) || preso(e.getSource().m_7639_())) {
            e.setCanceled(true);
        }
    }

    /** O mesmo no dano, pro que passou do ataque. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void dano(net.minecraftforge.event.entity.living.LivingHurtEvent e) {
        if (preso(e.getEntity()) || preso(e.getSource().m_7639_())) {
            e.setCanceled(true);
        }
    }

    /** O jogador não ataca. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void golpe(net.minecraftforge.event.entity.player.AttackEntityEvent e) {
        cancelar(e, e.getEntity());
    }

    /** Os blocos são do cenário, e o cenário não é dele. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarBloco(net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock e) {
        cancelar(e, e.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void baterBloco(net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock e) {
        cancelar(e, e.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarItem(net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickItem e) {
        cancelar(e, e.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarEntidade(net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract e) {
        cancelar(e, e.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarEntidadeEm(net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteractSpecific e) {
        cancelar(e, e.getEntity());
    }

    /** Nada quebra no cenário, nada é colocado nele e nada entra no inventário. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void quebrar(net.minecraftforge.event.level.BlockEvent.BreakEvent e) {
        cancelar(e, e.getPlayer());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void colocar(net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent e) {
        cancelar(e, e.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void coletar(net.minecraftforge.event.entity.player.EntityItemPickupEvent e) {
        cancelar(e, e.getEntity());
    }

    /** Largar é cancelado, e uma cópia do item volta ao inventário. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void largar(net.minecraftforge.event.entity.item.ItemTossEvent e) {
        if (!preso(e.getPlayer())) {
            return;
        }
        e.setCanceled(true);
        // A copy of the tossed stack goes back into the inventory.
        e.getPlayer().m_150109_().m_36054_(e.getEntity().m_32055_().m_41777_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void coletarXp(net.minecraftforge.event.entity.player.PlayerXpEvent.PickupXp e) {
        cancelar(e, e.getEntity());
    }

    /** Nenhum mob fixa nele. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void alvo(net.minecraftforge.event.entity.living.LivingChangeTargetEvent e) {
        cancelar(e, e.getNewTarget());
    }

    /** Sem queda: cancelada antes do dano. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void queda(net.minecraftforge.event.entity.living.LivingFallEvent e) {
        cancelar(e, e.getEntity());
    }

    /** Chat fechado: cancela só os comandos que falam com alguém. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void comando(CommandEvent e) {
        // A source with no entity, such as the console, is never blocked.
        if (!preso(e.getParseResults().getContext().getSource().m_81373_())) {
            return;
        }
        String txt = e.getParseResults().getReader().getString().trim();
        // Only the first word is compared, in lower case. Example: "/Tell bob hi" is canceled,
        // while "/tellraw" is not.
        if (txt.startsWith("/")) {
            txt = txt.substring(1);
        }
        int sp = txt.indexOf(' ');
        if (CHAT.contains((sp < 0 ? txt : txt.substring(0, sp)).toLowerCase(java.util.Locale.ROOT))) {
            e.setCanceled(true);
        }
    }

    // ====== o que os testes usam ======

    /** Uma sessão com a máquina já montada, SEM cenário. */
    static void sessaoDeTeste(UUID id, String nome, EntradaMaquina m) {
        // With no scenario, a CHEGAR_AO_SALAO from this session closes it with error 4.
        SESSOES.put(id, new Sessao(id, nome, m, null));
    }

    /** Marca ou desmarca a troca em curso, na mão. */
    static void trocandoDeTeste(UUID id, boolean v) {
        if (v) {
            TROCANDO.add(id);
        } else {
            TROCANDO.remove(id);
        }
    }

    static void limparTestes() {
        SESSOES.clear();
        ESCONDIDOS.clear();
        TROCANDO.clear();
    }

    // ====== peças ======

    /** O lugar de onde o jogador veio, pra onde volta na saída. */
    private record Volta(ResourceKey<Level> dim, double x, double y, double z, float yaw, float pitch) {
        static Volta de(ServerPlayer p) {
            return new Volta(p.m_9236_().m_46472_(), p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    p.m_146908_(), p.m_146909_());
        }

        void ir(ServerPlayer p) {
            // If the dimension no longer exists the player is not moved.
            ServerLevel lv = p.f_8924_.m_129880_(dim);
            if (lv != null) {
                p.m_8999_(lv, x, y, z, yaw, pitch);
            }
        }
    }

    /** Notas de quem está dentro: a máquina e o que é preciso pra tirá-lo dali depois. */
    static final class Sessao {
        final UUID id;
        final String nome;
        final EntradaMaquina m;
        final @Nullable Cenario c; // null só na sessão de teste
        @Nullable Volta volta;
        /**
         * Null until arrival or an escape open. segurar skips the session while it is null.
         */
        ResourceKey<Level> dim;
        Vec3 pos = Vec3.f_82478_;
        float yaw;
        /**
         * Whether flight was saved in this session. Only then does encerrar restore it and clear
         * NBT_VOO.
         */
        boolean guardou;
        boolean mayfly;
        boolean flying;
        /**
         * O jogador confirmou antes dos dados do personagem chegarem; a confirmação roda assim que
         * chegarem.
         */
        boolean prontoPendente;
        /**
         * O personagem foi trocado durante a sessão; conta na decisão de ir ao ponto de nascimento na
         * saída.
         */
        boolean personagemTrocado;

        Sessao(UUID id, String nome, EntradaMaquina m, @Nullable Cenario c) {
            this.id = id;
            this.nome = nome;
            this.m = m;
            this.c = c;
        }
    }
}
