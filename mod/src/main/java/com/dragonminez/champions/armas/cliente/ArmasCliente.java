package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.armas.dados.ArmasDados;
import com.dragonminez.champions.armas.dados.DadosArmas;
import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.armas.integracao.ArmasConfig;
import com.dragonminez.champions.armas.logica.ArmasLogica;
import com.dragonminez.champions.armas.logica.K;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.logica.Passo;
import com.dragonminez.champions.armas.logica.Tabela;
import com.dragonminez.champions.armas.rede.ArmasEstadoS2C;
import com.dragonminez.champions.armas.rede.ArmasEstilosS2C;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.fight.client.FightSounds;
import com.dragonminez.client.gui.UtilityMenuScreen;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;

/**
 * o lado cliente das armas: o servidor manda o estado em retratos; daqui saem a previsão local,
 * a animação e a lâmina de cada lutador.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArmasCliente {

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void aoSetup(FMLClientSetupEvent event) {
            // enqueueWork runs these registrations on the main thread after parallel setup.
            event.enqueueWork(() -> {
                FightAnimator.registerAnimations(ANIMACOES);
                FightAnimator.registerAnimations(ArmasPorte.ARQUIVO);
                ArmasSom.saida(ArmasCliente::tocarSom);
                UtilityMenuScreen.addMenuSlot(new ArmasMenuEstilos.Slot());
                // o HUD de luta das armas
                FightScreen.paint(ArmasHud.DONO, 20, ArmasHud.PINTOR);
                ligarCompat();
            });
        }

        // liga os ganchos do ArmasCompat; o donoLocal é procurado por reflexão
        static void ligarCompat() {
            // The predicate accepts only the current local player instance, and then defers to
            // donoLocal.
            Predicate<Player> donoLocal = player -> player != null
                    && player == Minecraft.m_91087_().f_91074_ && ArmasCliente.donoLocal();
            // The lookup is reflective, so a missing method only costs a warning. Per the log, the
            // vanilla attack then yields only through InteractionKeyMappingTriggered.
            try {
                Class.forName("com.dragonminez.champions.armas.integracao.ArmasCompat")
                        .getMethod("donoLocal", Predicate.class).invoke(null, donoLocal);
            } catch (ReflectiveOperationException | LinkageError e) {
                LOG.warn("[armas] sem o ArmasCompat.donoLocal: o ataque vanilla cede s\u00f3 pelo InteractionKeyMappingTriggered ({})",
                        e.toString());
            }
            // This is a direct call, and only a LinkageError is caught.
            try {
                ArmasCompat.divinoConfirmado(player -> player != null && player == Minecraft.m_91087_().f_91074_
                        && ArmasCliente.divinoConfirmado(player));
            } catch (LinkageError e) {
                LOG.warn("[armas] sem o ArmasCompat.divinoConfirmado ({})", e.toString());
            }
        }

        @SubscribeEvent
        public static void aoTeclas(RegisterKeyMappingsEvent event) {
            event.register(ArmasEntradaCliente.TROCA);
        }

        // reload de recursos: esquece as animações carregadas e reavalia o porte das armas
        @SubscribeEvent
        public static void aoRecarregar(RegisterClientReloadListenersEvent event) {
            // The cast gives the lambda its target type. Cached animations and porte are forgotten
            // on every resource reload.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> {
                ArmasAnimacao.esquecerCargas();
                ArmasPorte.esquecer();
            });
        }
    }

    // som pedido pelas armas: sem atraso toca já, senão agenda no relógio da luta
    static void tocarSom(String som, float volume, float tom, int atrasoMs, double x, double y, double z) {
        // The delay becomes 50 ms units for the cue, so 100 ms gives 2.0. The position is captured
        // once, so a scheduled sound plays where it was requested.
        FightSounds.Cue cue = new FightSounds.Cue(atrasoMs / 50.0F, som, volume, tom);
        Vec3 posicao = new Vec3(x, y, z);
        // A zero or negative delay plays at once.
        if (atrasoMs <= 0) {
            FightSounds.play(posicao, cue, 1.0F);
        } else {
            FightSounds.schedule(FightClock.now(), cue, () -> posicao, 1.0F);
        }
    }

    private ArmasCliente() {
    }

    static final Logger LOG = LogUtils.getLogger();

    /**
     * o arquivo de animações das armas, registrado no FightAnimator.
     */
    public static final ResourceLocation ANIMACOES =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/armas.animation.json");

    /** corpos dos lutadores, pela id da entidade. */
    private static final Map<Integer, ArmasCorpo> CORPOS = new LinkedHashMap<>();
    /** a mesma tabela, só pra leitura. */
    private static final Collection<ArmasCorpo> CORPOS_RO = Collections.unmodifiableCollection(CORPOS.values());

    /**
     * os estilos mandados pelo servidor. volatile: lido e escrito em threads diferentes.
     */
    private static volatile ArmasEstilosS2C estilos;
    /**
     * o catálogo das armas. null até ser carregado.
     */
    private static DadosArmas dados;
    /**
     * o catálogo falhou ao carregar — desliga o cliente das armas em vez de derrubar o tick,
     * e loga uma vez só
     */
    private static boolean dadosFalhou;
    /** a origem de {@link #tempoMs()} */
    private static final long INICIO = System.nanoTime();
    /** nanoTime do último quadro (0 antes do primeiro). */
    private static long quadroNs;
    /** o servidor soltou o jogador local */
    private static boolean servidorSoltou;
    /**
     * Compared by identity in aoTick. It is null at start and after logout.
     */
    private static ClientLevel nivel;

    // =====================================================================
    // consultas ao catálogo
    // =====================================================================

    public static DadosArmas dados() {
        // A failed load latches dadosFalhou, so the error is logged once and dados() returns null
        // from then on. Nothing in this class clears the flag, so ArmasDados.atual is not tried
        // again.
        if (dados == null && !dadosFalhou) {
            try {
                dados = ArmasDados.atual();
            } catch (RuntimeException e) {
                // sem o catálogo não há cliente das armas — desliga, não derruba o tick
                dadosFalhou = true;
                LOG.error("[armas] sem os dados das armas no cliente: o cliente das armas fica parado", e);
            }
        }
        return dados;
    }

    public static ArmasEstilosS2C estilos() {
        return estilos;
    }

    /**
     * a id do estilo num slot ("" se não houver o catálogo, ou o slot for inválido)
     */
    public static String estiloId(int indice) {
        DadosArmas armas = dados();
        // A missing catalogue, a negative index or an index past the end all give "".
        if (armas == null || indice < 0) return "";
        List<String> ids = armas.estilosIds();
        return indice < ids.size() ? ids.get(indice) : "";
    }

    /**
     * mecânica do estilo num slot (fallback: a própria id)
     */
    public static String mecanica(int indice) {
        JsonObject estilo = estiloJson(indice);
        if (estilo == null) return "";
        // When "mecanica" is missing, the style id is used.
        return estilo.has("mecanica") ? estilo.get("mecanica").getAsString() : estiloId(indice);
    }

    /**
     * nome visível do estilo (traduzido se houver a chave, senão o nome do JSON, senão a id)
     */
    public static String nomeEstilo(int indice) {
        String id = estiloId(indice);
        if (id.isEmpty()) return "";
        String chave = "gui.dragonminez.armas.estilo." + id;
        if (I18n.m_118936_(chave)) return I18n.m_118938_(chave, new Object[0]);
        // sem tradução: o "nome" do JSON, ou a própria id
        JsonObject estilo = estiloJson(indice);
        return estilo != null && estilo.has("nome") ? estilo.get("nome").getAsString() : id;
    }

    /**
     * o objeto JSON do estilo num slot (null se não houver)
     */
    public static JsonObject estiloJson(int indice) {
        DadosArmas armas = dados();
        String id = estiloId(indice);
        if (armas == null || id.isEmpty() || armas.estilos == null
                || !armas.estilos.has("estilos")) return null;
        JsonObject mapaEstilos = armas.estilos.getAsJsonObject("estilos");
        // Entries that are not JSON objects count as absent.
        return mapaEstilos.has(id) && mapaEstilos.get(id).isJsonObject()
                ? mapaEstilos.getAsJsonObject(id) : null;
    }

    /**
     * quantos estilos há no catálogo (0 sem o catálogo)
     */
    public static int nEstilos() {
        DadosArmas armas = dados();
        return armas == null ? 0 : armas.estilosIds().size();
    }

    /**
     * o grupo do estilo que o lutador está usando ("" se não souber).
     */
    public static String estiloDe(ArmasCorpo corpo) {
        return corpo == null || corpo.L == null ? "" : grupo(indiceAtivo(corpo.L));
    }

    /**
     * a id do estilo que o lutador está usando ("" se não souber).
     */
    public static String estiloIdDe(ArmasCorpo corpo) {
        return corpo == null || corpo.L == null ? "" : estiloId(indiceAtivo(corpo.L));
    }

    /**
     * o índice do estilo que o lutador executa: o base, se houver; senão o do slot ativo
     * (-1 se nenhum).
     */
    public static int indiceAtivo(Lutador lutador) {
        if (lutador == null) return -1;
        int base = Rodada3.base(lutador);
        if (base >= 0) return base;
        // A base style takes priority over the slot. Without one, estiloIdx must fall inside
        // estilos. For example, with estilos [3, 7], index 1 gives 7 and index 2 gives -1.
        return lutador.estilos != null && lutador.estiloIdx >= 0 && lutador.estiloIdx < lutador.estilos.length
                ? lutador.estilos[lutador.estiloIdx] : -1;
    }

    /**
     * o grupo do estilo num slot. Fallback: a própria id.
     */
    public static String grupo(int indice) {
        JsonObject estilo = estiloJson(indice);
        if (estilo == null) return "";
        return estilo.has("grupo") && estilo.get("grupo").isJsonPrimitive()
                ? estilo.get("grupo").getAsString() : estiloId(indice);
    }

    /**
     * um atributo top-level do estilo num slot (ou null se não houver / não for primitivo).
     */
    public static String campo(int indice, String chave) {
        JsonObject estilo = estiloJson(indice);
        return estilo != null && estilo.has(chave) && estilo.get(chave).isJsonPrimitive()
                ? estilo.get(chave).getAsString() : null;
    }

    /**
     * o slot ativo segundo o servidor (-1 sem os estilos)
     */
    public static int estiloAtivoServidor() {
        // The field is read once into a local, so a concurrent swap of the volatile field cannot
        // mix two messages within this call.
        ArmasEstilosS2C estilos = ArmasCliente.estilos;
        if (estilos == null) return -1;
        // Any value of ativo other than 1, including 0, selects a.
        return estilos.ativo() == 1 ? estilos.b() : estilos.a();
    }

    /**
     * o passo pelo índice de rede.
     */
    public static Passo passo(int indice) {
        return ArmasPrevisao.passo(indice);
    }

    public static Tabela tabela(String clipe, int arma) {
        DadosArmas armas = dados();
        return armas == null || clipe == null ? null : armas.tabela(clipe, arma);
    }

    /**
     * o clipe repete em laço
     */
    public static boolean laco(String clipe) {
        DadosArmas armas = dados();
        if (armas == null || clipe == null || armas.estilos == null
                || !armas.estilos.has("clipes")) return false;
        JsonObject mapaClipes = armas.estilos.getAsJsonObject("clipes");
        // A missing "laco" means the clip does not loop.
        return mapaClipes.has(clipe) && mapaClipes.get(clipe).isJsonObject()
                && mapaClipes.getAsJsonObject(clipe).has("laco")
                && mapaClipes.getAsJsonObject(clipe).get("laco").getAsBoolean();
    }

    /**
     * a duração do clipe em millis (0 se não houver)
     */
    public static double duracao(String clipe) {
        DadosArmas armas = dados();
        if (armas == null || clipe == null || armas.estilos == null
                || !armas.estilos.has("clipes")) return 0d;
        JsonObject mapaClipes = armas.estilos.getAsJsonObject("clipes");
        return mapaClipes.has(clipe) && mapaClipes.get(clipe).isJsonObject()
                && mapaClipes.getAsJsonObject(clipe).has("duracaoMs")
                ? mapaClipes.getAsJsonObject(clipe).get("duracaoMs").getAsDouble() : 0d;
    }

    // ---- GUARDA NO AR: a "guarda" do estilo troca a animação acima do chão ----

    /**
     * a versão aérea do clipe de guarda, ou ele mesmo.
     * Procura em todos os estilos do catálogo.
     */
    public static String guardaNoAr(String clipe) {
        DadosArmas armas = dados();
        if (armas == null || clipe == null || armas.estilos == null
                || !armas.estilos.has("estilos")) return clipe;
        // The first match in the catalogue's iteration order wins; with no match the clip is
        // returned unchanged.
        for (Map.Entry<String, JsonElement> entrada : armas.estilos.getAsJsonObject("estilos").entrySet()) {
            if (!entrada.getValue().isJsonObject()) continue;
            JsonObject guarda = entrada.getValue().getAsJsonObject().has("guarda")
                    ? entrada.getValue().getAsJsonObject().getAsJsonObject("guarda") : null;
            if (guarda != null && guarda.has("clipe") && guarda.has("clipeAr")
                    && clipe.equals(guarda.get("clipe").getAsString()))
                return guarda.get("clipeAr").getAsString();
        }
        return clipe;
    }

    /**
     * o clipe de guarda no chão de um clipe de guarda aéreo, ou ele mesmo.
     */
    public static String guardaNoChao(String clipe) {
        DadosArmas armas = dados();
        if (armas == null || clipe == null || armas.estilos == null
                || !armas.estilos.has("estilos")) return clipe;
        for (Map.Entry<String, JsonElement> entrada : armas.estilos.getAsJsonObject("estilos").entrySet()) {
            if (!entrada.getValue().isJsonObject()) continue;
            JsonObject guarda = entrada.getValue().getAsJsonObject().has("guarda")
                    ? entrada.getValue().getAsJsonObject().getAsJsonObject("guarda") : null;
            if (guarda != null && guarda.has("clipe") && guarda.has("clipeAr")
                    && clipe.equals(guarda.get("clipeAr").getAsString()))
                return guarda.get("clipe").getAsString();
        }
        return clipe;
    }

    // =====================================================================
    // a entrada: quem manda no clique
    // =====================================================================

    /**
     * o jogador local está sob controle das armas neste cliente.
     */
    public static boolean donoLocal() {
        LocalPlayer jogador = Minecraft.m_91087_().f_91074_;
        // The order of checks is eligibility, server release or missing styles, config, cinematic
        // lock, paired style, forced style, and finally the base style as decided by ArmasCompat.
        // Any runtime or linkage error answers false.
        if (!ChampionsCombatEligibility.canAct(jogador)) return false;
        if (servidorSoltou || estilos == null) return false;
        try {
            if (!ArmasConfig.ligado(jogador)) return false;
            if (ChampionsCinematicClientState.isLocalControlLocked()) return false;
            if (parAceita(jogador)) return true; // o estilo pareado manda
            if (ArmasArma.estiloForcado(jogador) >= 0) return true;
            return ArmasArma.estiloBase(jogador) >= 0
                    && ArmasCompat.baseLevaOClique(ArmasArma.estiloDivino(jogador) >= 0,
                    divinoConfirmado(jogador));
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** algum estilo do par (fora dos grupos "base" e "divino") tem mecânica aceita pela entidade */
    static boolean parAceita(net.minecraft.world.entity.LivingEntity entity) {
        ArmasEstilosS2C estilos = ArmasCliente.estilos;
        if (estilos == null) return false;
        for (int estilo : ArmasArma.parDaLogica(estilos.a(), estilos.b(), entity)) {
            if (estilo < 0) continue;
            int mecIndice = K.indice(K.MEC_NOMES, mecanica(estilo));
            // base/divino não contam como par
            if (mecIndice < 0 || "base".equals(grupo(estilo)) || "divino".equals(grupo(estilo))) continue;
            // Only mechanics listed in K.MEC_NOMES count. Negative entries and styles grouped
            // "base" or "divino" are skipped.
            if (ArmasArma.aceita(mecIndice, entity))
                return true;
        }
        return false;
    }

    /**
     * o estilo base da entidade, usado quando nem o par nem um estilo forçado valem;
     * {@code -1} se não houver.
     */
    public static int baseLocal(net.minecraft.world.entity.LivingEntity entity) {
        if (entity == null) return -1;
        // The base style counts only when neither a paired nor a forced style applies; otherwise
        // the result is -1.
        if (parAceita(entity) || ArmasArma.estiloForcado(entity) >= 0) return -1;
        try {
            return ArmasArma.estiloBase(entity);
        } catch (RuntimeException | LinkageError e) {
            return -1;
        }
    }

    /**
     * o alcance da arma da entidade (default 1.0).
     */
    public static double alcanceLocal(net.minecraft.world.entity.LivingEntity entity, int estiloIndice) {
        // Only the sign of estiloIndice matters; the reach itself comes from the entity.
        if (entity == null || estiloIndice < 0) return 1.0;
        try {
            return ArmasArma.alcance(entity);
        } catch (RuntimeException | LinkageError e) {
            return 1.0;
        }
    }

    /**
     * a entidade está sob controle das armas neste cliente?
     */
    public static boolean dono(net.minecraft.world.entity.LivingEntity entity) {
        if (entity == null) return false;
        // The local player is judged live by donoLocal; any other entity counts only if it has a
        // body.
        if (entity == Minecraft.m_91087_().f_91074_) return donoLocal();
        return CORPOS.containsKey(entity.m_19879_());
    }

    /**
     * o estilo base do retrato do servidor é um divino.
     */
    public static boolean divinoConfirmado(net.minecraft.world.entity.player.Player player) {
        if (player == null || servidorSoltou) return false;
        ArmasCorpo corpo = corpo(player.m_19879_());
        if (corpo == null || corpo.L == null) return false;
        int base = Rodada3.base(corpo.L);
        // The divine test uses the id prefix "divino_", while parAceita excludes by the group
        // "divino", so a style can pass one test and not the other.
        if (base >= 0) return estiloId(base).startsWith("divino_");
        return false;
    }

    // =====================================================================
    // retrato do servidor
    // =====================================================================

    /**
     * o corpo desta entidade, ou null. não cria.
     */
    public static ArmasCorpo corpo(int entidade) {
        return CORPOS.get(entidade);
    }

    /**
     * todos os corpos, só pra leitura.
     */
    public static Collection<ArmasCorpo> corpos() {
        return CORPOS_RO;
    }

    /**
     * o corpo do jogador local
     */
    public static ArmasCorpo corpoLocal() {
        LocalPlayer jogador = Minecraft.m_91087_().f_91074_;
        return jogador == null ? null : CORPOS.get(jogador.m_19879_());
    }

    /**
     * o corpo de uma entidade, criando o lutador no primeiro retrato dela.
     */
    static ArmasCorpo garantir(int entidade) {
        ArmasCorpo corpo = CORPOS.get(entidade);
        if (corpo == null) {
            LocalPlayer jogador = Minecraft.m_91087_().f_91074_;
            // Whether a body is local is fixed when it is created.
            corpo = new ArmasCorpo(entidade, jogador != null && jogador.m_19879_() == entidade);
            corpo.L = new Lutador();
            corpo.L.entidade = entidade;
            // Setting ultimoRetrato at creation keeps a fresh body from expiring on the next
            // limpar.
            corpo.ultimoRetrato = FightClock.tick();
            CORPOS.put(entidade, corpo);
        }
        return corpo;
    }

    /**
     * o corpo local deixa de ser previsto.
     */
    static void corpoLocalSoltar() {
        ArmasCorpo corpo = corpoLocal();
        if (corpo != null) corpo.previsto = false;
    }

    static void remover(int entidade) {
        ArmasCorpo corpo = CORPOS.remove(entidade);
        // The animation is released only when a body was actually removed.
        if (corpo != null) ArmasAnimacao.soltar(entidade);
    }

    /**
     * ms desde o carregamento desta classe.
     */
    public static double tempoMs() {
        // For example, 1.5e9 ns after class load gives 1500.0.
        return (System.nanoTime() - INICIO) / 1_000_000d;
    }

    /**
     * os estilos chegaram do servidor.
     */
    static void aoEstilos(ArmasEstilosS2C estilos) {
        ArmasCliente.estilos = estilos;
        LocalPlayer jogador = Minecraft.m_91087_().f_91074_;
        if (jogador != null)
            ArmasConfig.jogadorLocal(jogador.m_20148_(), estilos.ligado());
        // a previsão só vale se o hash do servidor confere com o catálogo deste lado
        DadosArmas armas = dados();
        // Prediction is enabled only when the server hash is non-empty and equals the local
        // catalogue hash. With no catalogue it gets false.
        ArmasPrevisao.aoEstilos(estilos,
                armas != null && estilos.hash() != null && !estilos.hash().isEmpty()
                        && estilos.hash().equals(armas.hash));
    }

    /**
     * aplica um retrato do servidor: o local com mundo vai pra previsão, o resto é espelhado.
     */
    static void aoRetrato(ArmasEstadoS2C retrato) {
        // sem catálogo não acumula corpos
        if (dados() == null) return;
        // Snapshots are ignored entirely without a catalogue, so no bodies pile up.
        LocalPlayer jogador = Minecraft.m_91087_().f_91074_;
        boolean eLocal = jogador != null && jogador.m_19879_() == retrato.entidade;
        // 0x80: o lutador sai
        if ((retrato.flags & 0x80) != 0) {
            // Removing the local fighter sets servidorSoltou, which makes donoLocal and
            // divinoConfirmado false until a snapshot for this entity without 0x80 arrives.
            if (eLocal) {
                servidorSoltou = true;
                ArmasPrevisao.soltar();
            }
            remover(retrato.entidade);
            return;
        }
        if (eLocal) servidorSoltou = false;
        ArmasCorpo corpo = garantir(retrato.entidade);
        corpo.seqEntrada = retrato.seqEntrada;
        corpo.posturaPct = retrato.postura;
        corpo.kiPct = retrato.ki;
        corpo.flags = retrato.flags;
        corpo.ultimoRetrato = FightClock.tick();
        // The shared fields above are written before this branch, so the predicted path and the
        // mirrored path both get the same sequence, gauges, flags and timestamp. A predicted local
        // body skips espelhar and ArmasAnimacao here.
        if (eLocal && ArmasPrevisao.temMundo()) {
            ArmasPrevisao.aoRetrato(corpo, retrato);
            return;
        }
        // Marking the body as not predicted puts it under the 100-tick expiry in limpar.
        corpo.previsto = false;
        espelhar(corpo.L, retrato);
        ArmasAnimacao.aoRetrato(corpo, retrato);
    }

    /**
     * copia o retrato pro lutador.
     */
    static void espelhar(Lutador lutador, ArmasEstadoS2C retrato) {
        DadosArmas armas = dados();

        lutador.estado = retrato.estado;
        // The index is clamped to 0 or 1 to match the two-slot estilos array, so 5 becomes 1 and
        // -3 becomes 0. The array is reallocated only when it is missing or has another length.
        lutador.estiloIdx = Math.max(0, Math.min(1, retrato.estiloIdx));
        if (lutador.estilos == null || lutador.estilos.length != 2) lutador.estilos = new int[2];
        lutador.estilos[0] = retrato.estiloA;
        lutador.estilos[1] = retrato.estiloB;
        lutador.arma = retrato.arma;
        lutador.passo = passo(retrato.passo);
        lutador.t = retrato.t;
        // clipe pelo índice do catálogo, ou pelo nome que veio no retrato
        String nomeClipe = retrato.clipe >= 0 && armas != null ? armas.clipe(retrato.clipe) : retrato.clipeNome;
        if (nomeClipe == null) nomeClipe = "";
        Lutador.Visual vis = lutador.vis;
        // Only a new visual sequence number moves the current clip and seq into clipeAnt/seqAnt
        // and restarts tInicio. Repeated snapshots of the same sequence refresh time, speed and
        // the rest, and leave the previous clip as it was.
        if (retrato.visSeq != vis.seq) {
            vis.clipeAnt = vis.clipe;
            vis.seqAnt = vis.seq;
            vis.tInicio = retrato.visT;
        }
        vis.clipe = nomeClipe;
        vis.seq = retrato.visSeq;
        vis.t = retrato.visT;
        vis.vel = retrato.visVel;
        vis.mistura = retrato.mistura;
        vis.brilho = retrato.brilho;
        vis.aviso = retrato.aviso;
        vis.tremor = retrato.tremor;
        vis.segurando = (retrato.flags & 4) != 0;
        vis.avisoVermelho = (retrato.flags & 0x40) != 0;
        lutador.parada = retrato.parada;
        // comboIdx packs three fields into one value. For example, 163 (0xA3) gives comboIdx 3,
        // escola 1 and volta 1.
        lutador.comboIdx = retrato.comboIdx & 0x1F; // bits 0-4
        lutador.escola = (retrato.comboIdx >> 5) & 0x3; // bits 5-6
        lutador.volta = (retrato.comboIdx >> 7) & 0x1; // bit 7
        lutador.arIdx = retrato.arIdx;
        // os medidores chegam como fração; escala pra 100
        lutador.posturaMax = 100d;
        // Fractions become values out of 100, so 0.35 becomes 35.
        lutador.postura = retrato.postura * 100d;
        lutador.kiMax = 100d;
        lutador.ki = retrato.ki * 100d;
        lutador.comprimento = retrato.comprimento;
        lutador.cargaNivel = retrato.cargaNivel;
        lutador.ritmoNivel = retrato.ritmoNivel;
        // Flag bits read here are 1, 4, 8, 0x10, 0x20, 0x40 and 2. Bit 0x80 never reaches this
        // method, since aoRetrato returns on it. Bit 2 sets laminaApagadaAte to Double.MAX_VALUE,
        // so the blade stays off until a snapshot without the bit sets -1.
        lutador.embainhado = (retrato.flags & 1) != 0;
        lutador.carregando = (retrato.flags & 8) != 0;
        lutador.inaparavelAgora = (retrato.flags & 0x10) != 0;
        lutador.noChao = (retrato.flags & 0x20) != 0;
        // 2: lâmina apagada enquanto a flag durar
        lutador.laminaApagadaAte = (retrato.flags & 2) != 0 ? Double.MAX_VALUE : -1;
        // base and alcance are copied only when the snapshot carries them. Otherwise the lutador
        // keeps its earlier values.
        if (Rodada3.retratoTemBase()) {
            Rodada3.base(lutador, Rodada3.base(retrato));
            Rodada3.alcance(lutador, Rodada3.alcance(retrato));
        }
    }

    // =====================================================================
    // o tick
    // =====================================================================

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void aoTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // START only opens the input frame; everything else runs at END.
        if (event.phase == TickEvent.Phase.START) {
            ArmasEntradaCliente.inicioDoTick();
            return;
        }
        ClientLevel nivelAtual = minecraft.f_91073_;
        // An identity comparison catches every level swap, including the first level after none.
        // reiniciar runs before nivel is stored.
        if (nivelAtual != nivel) { // troca de mundo: tudo zera
            reiniciar();
            nivel = nivelAtual;
        }
        if (nivelAtual == null || minecraft.f_91074_ == null) return;
        // sem catálogo o cliente das armas fica parado
        if (dados() == null) return;

        // A failure is logged and skips only the remaining steps of this tick. The next tick runs
        // all of them again.
        try {
            ArmasPrevisao.tick(minecraft, ArmasEntradaCliente.tick(minecraft));
            ArmasAnimacao.tickRemotos(minecraft);
            limpar(nivelAtual);
            ArmasHud.tick();
            ArmasExtras.tick(ArmasCtx.get());
        } catch (RuntimeException e) {
            LOG.error("[armas] erro no tick do cliente das armas", e);
        }
    }

    private static void limpar(ClientLevel level) {
        long tick = FightClock.tick();
        // An explicit iterator lets entries be removed while walking the map without a
        // ConcurrentModificationException.
        var iterator = CORPOS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entrada = iterator.next();
            ArmasCorpo corpo = entrada.getValue();
            Entity entity = level.m_6815_(entrada.getKey());
            // corpo previsto não expira por falta de retrato
            boolean expirado = !corpo.previsto && tick - corpo.ultimoRetrato > 100;
            // A body is dropped when the level no longer has its entity, when m_6084_ is false, or
            // when it is not predicted and more than 100 FightClock ticks have passed since its
            // last snapshot. The animation is released first, so ArmasAnimacao keeps nothing for
            // ids that left CORPOS.
            if (entity == null || !entity.m_6084_() || expirado) {
                ArmasAnimacao.soltar(entrada.getKey());
                iterator.remove();
            }
        }
    }

    static void reiniciar() {
        // Animations for every id are released over a copy of the keys, and only then is the map
        // cleared.
        for (Integer entidade : new ArrayList<>(CORPOS.keySet())) ArmasAnimacao.soltar(entidade);
        CORPOS.clear();
        ArmasPrevisao.reiniciar();
        ArmasEntradaCliente.reiniciar();
        ArmasEventos.reiniciar();
        ArmasRastro.reiniciar();
        ArmasFaiscas.INSTANCIA.limpar();
        ArmasParada.reiniciar();
        ArmasCamera.reiniciar();
        ArmasHud.reiniciar();
        ArmasExtras.reiniciar(ArmasCtx.get());
        servidorSoltou = false;
    }

    /**
     * ao sair do mundo tudo zera
     */
    @SubscribeEvent
    public static void aoSair(ClientPlayerNetworkEvent.LoggingOut out) {
        reiniciar();
        // Styles are dropped only on logout, so donoLocal stays false until the server sends them
        // again. A level change alone keeps them.
        estilos = null;
        nivel = null;
        ArmasConfig.esquecerCliente();
    }

    /**
     * a config mudou: desligado, tudo zera.
     */
    static void aoConfig() {
        // Only a disabled config resets state, but prediction is told of every change.
        if (!ArmasConfig.cliente().enabled) reiniciar();
        ArmasPrevisao.aoConfig();
    }

    // =====================================================================
    // o quadro
    // =====================================================================

    // as duas pontas da lâmina (x, y, z cada)
    private static final double[] BUF = new double[6];

    @SubscribeEvent
    public static void aoQuadro(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft minecraft = Minecraft.m_91087_();
        long nanoTime = System.nanoTime();
        // Frame delta in milliseconds. It is 0 on the very first frame and capped at 100, so a 250
        // ms stall counts as 100. quadroNs is updated before the paused/no-level return below, so
        // after a pause the next delta is one frame, not the whole pause.
        float dtMs = quadroNs == 0 ? 0f : (float) Math.min(100d, (nanoTime - quadroNs) / 1_000_000d);
        quadroNs = nanoTime;

        if (minecraft.f_91073_ == null || minecraft.m_91104_()) return;
        float parcial = event.renderTickTime;

        try {
            // Bodies whose entity is absent from the level this frame are skipped, not removed.
            // Removal happens in limpar.
            for (ArmasCorpo corpo : CORPOS.values()) {
                Entity entity = minecraft.f_91073_.m_6815_(corpo.entidade);
                if (entity == null) continue;
                quadro(corpo, entity, parcial, dtMs);
                ArmasRastro.quadro(corpo, dtMs);
                ArmasEventos.sopro(corpo);
            }
            ArmasCamera.quadro(dtMs);
            ArmasExtras.quadro(ArmasCtx.get(), dtMs, parcial);
        } catch (RuntimeException e) {
            LOG.error("[armas] erro no quadro do cliente das armas", e);
        }
    }

    /**
     * atualiza o corpo de um lutador no quadro: fase visual, posição, yaw e a lâmina no mundo.
     */
    static void quadro(ArmasCorpo corpo, Entity entity, float parcial, float dtMs) {
        Lutador lutador = corpo.L;

        // corpo previsto: fase da previsão; senão a do retrato, avançada pela animação
        if (corpo.previsto) {
            corpo.tVis = ArmasVisual.tempo(lutador, parcial);
            corpo.clipeVis = ArmasVisual.clipe(lutador, parcial);
            corpo.seqVis = ArmasVisual.seq(lutador, parcial);
        } else {
            corpo.tVis = ArmasAnimacao.tempoAgora(corpo.entidade, FightClock.now(), lutador.vis.t);
            corpo.clipeVis = lutador.vis.clipe;
            corpo.seqVis = lutador.vis.seq;
        }

        Vec3 posicao = entity.m_20318_(parcial);
        corpo.x = posicao.f_82479_;
        corpo.y = posicao.f_82480_;
        corpo.z = posicao.f_82481_;
        // Living entities use body yaw interpolated between the previous and current values; other
        // entities use m_5675_.
        corpo.yaw = entity instanceof LivingEntity vivo
                ? Mth.m_14189_(parcial, vivo.f_20884_, vivo.f_20883_) // yaw do corpo
                : entity.m_5675_(parcial);

        // relogioMs advances only while the body is not parado.
        if (!corpo.parado()) corpo.relogioMs += dtMs;

        // This is cleared before any early return, so a missing table leaves the blade invalid for
        // this frame. It is set true only after all six coordinates are written.
        corpo.laminaValida = false;
        // a tabela do passo, se o clipe visível for o dele; senão a do clipe
        Passo passo = lutador.passo;
        // The step's own table is used only while the visible clip is the step's clip; otherwise
        // the table is looked up by clip name and weapon. clipeVis must not be null here, and
        // espelhar never stores null.
        Tabela tabela = passo == null || !corpo.clipeVis.equals(passo.clipe)
                ? tabela(corpo.clipeVis, lutador.arma) : ArmasLogica.tabDe(lutador, passo);
        if (tabela == null) return;

        // BUF is one static buffer reused by every call. It holds this body's two tips only until
        // the next call overwrites it.
        ArmasLogica.lamina(tabela, corpo.tVis, BUF, 0);
        // With a step, the factor comes from ArmasLogica.fatorLamina. Without one, it is 1 (or
        // comprimento when arma is 4) times Rodada3.alcance. For example, arma 4, comprimento 1.5
        // and alcance 1.0 give 1.5. kiFator keeps the same value.
        double fator = passo != null ? ArmasLogica.fatorLamina(lutador, passo, corpo.tVis)
                : (lutador.arma == 4 ? lutador.comprimento : 1d) * Rodada3.alcance(lutador);
        corpo.kiFator = fator;
        ArmasLogica.escalarLamina(BUF, 0, fator);

        // gira as pontas pelo yaw do corpo e translada pra posição no mundo
        double sin = Math.sin(Math.toRadians(corpo.yaw));
        // tempo holds the cosine of the body yaw, paired with sin above. Both are computed once
        // and used for the two blade tips.
        double tempo = Math.cos(Math.toRadians(corpo.yaw));
        for (int i = 0; i < 2; i++) {
            double side = BUF[i * 3], dy = BUF[i * 3 + 1], dz = BUF[i * 3 + 2];
            // The tip is rotated by the body yaw and then moved to the entity position. With yaw 0
            // (sin 0, cos 1), a tip at side 1, dz 0 lands at z + 1 with x unchanged. With yaw 90
            // (sin 1, cos 0), the same tip lands at x - 1. The height offset dy is added without
            // rotation.
            corpo.lamina[i * 3] = corpo.x - sin * side - tempo * dz;
            corpo.lamina[i * 3 + 1] = corpo.y + dy;
            corpo.lamina[i * 3 + 2] = corpo.z + tempo * side - sin * dz;
        }
        corpo.laminaValida = true;
    }

}
