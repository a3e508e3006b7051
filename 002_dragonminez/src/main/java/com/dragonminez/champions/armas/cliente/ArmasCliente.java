package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.armas.dados.ArmasDados;
import com.dragonminez.champions.armas.dados.DadosArmas;
import com.dragonminez.champions.armas.integracao.ArmasArma;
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
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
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

/** Dono dos dados das armas no cliente e dos corpos animados, locais e remotos. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArmasCliente {
    static final Logger LOG = LogUtils.getLogger();

    public static final ResourceLocation ANIMACOES =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/armas.animation.json");

    /**
     * LinkedHashMap keeps bodies in insertion order for every walk over them.
     */
    private static final Map<Integer, ArmasCorpo> CORPOS = new LinkedHashMap<>();
    /** Vista viva e somente leitura do mapa acima. */
    private static final Collection<ArmasCorpo> CORPOS_RO = Collections.unmodifiableCollection(CORPOS.values());

    private static volatile ArmasEstilosS2C estilos;
    private static DadosArmas dados;
    private static boolean dadosFalhou;

    /** Origem do relógio de tempoMs(). */
    private static final long INICIO = System.nanoTime();

    /** Instante do último quadro: o dt sai daqui. */
    private static long quadroNs;

    private static boolean servidorSoltou;
    private static ClientLevel nivel;

    private ArmasCliente() {}

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void aoSetup(FMLClientSetupEvent event) {
            event.enqueueWork(() -> {
                FightAnimator.registerAnimations(ANIMACOES);
                // Clipes do portador.
                FightAnimator.registerAnimations(ArmasPorte.ARQUIVO);
                ArmasSom.saida(ArmasCliente::tocarSom);
                // A aba de estilos no menu utilitário.
                UtilityMenuScreen.addMenuSlot(new ArmasMenuEstilos.Slot());
                FightScreen.paint(ArmasHud.DONO, 20, ArmasHud.PINTOR);
                ligarCompat();
            });
        }

        /**
         * Entrega ao ArmasCompat, por reflexão, o teste de dono local do ataque vanilla. Sem ele,
         * fica só o aviso no log.
         */
        static void ligarCompat() {
            // The predicate compares by identity with the current local player and requires
            // donoLocal() at call time.
            Predicate<Player> dono = p -> p != null
                    && p == Minecraft.m_91087_().f_91074_
                    && donoLocal();
            // ArmasCompat is reached by name. If the class or method is absent, the result is only
            // a warning.
            try {
                Class.forName("com.dragonminez.champions.armas.integracao.ArmasCompat")
                        .getMethod("donoLocal", Predicate.class).invoke(null, dono);
            } catch (ReflectiveOperationException | LinkageError e) {
                LOG.warn("[armas] sem o ArmasCompat.donoLocal: o ataque vanilla cede só pelo "
                        + "InteractionKeyMappingTriggered ({})", e.toString());
            }
        }

        @SubscribeEvent
        public static void aoTeclas(RegisterKeyMappingsEvent event) {
            event.register(ArmasEntradaCliente.TROCA);
        }

        @SubscribeEvent
        public static void aoRecarregar(RegisterClientReloadListenersEvent event) {
            // On a resource reload, cached animation loads and carrier data are dropped so they
            // are read again.
            event.registerReloadListener((ResourceManagerReloadListener) rm -> {
                ArmasAnimacao.esquecerCargas();
                ArmasPorte.esquecer();
            });
        }
    }

    /**
     * Toca um som na posição dada; com atraso, agenda-o no relógio da luta (o atraso entra em ticks
     * no Cue).
     */
    static void tocarSom(String id, float volume, float pitch, int atrasoMs, double x, double y, double z) {
        // The Cue delay is in ticks at 50 ms each. For example, atrasoMs 150 gives a 3-tick delay,
        // and atrasoMs 0 or below plays at once.
        FightSounds.Cue cue = new FightSounds.Cue(atrasoMs / 50f, id, volume, pitch);
        Vec3 onde = new Vec3(x, y, z);
        if (atrasoMs <= 0) FightSounds.play(onde, cue, 1f);
        else FightSounds.schedule(FightClock.now(), cue, () -> onde, 1f);
    }

    public static DadosArmas dados() {
        // A failed load is not retried. Every later call returns null without logging again, and
        // the whole client side of the weapons stays idle for the session.
        if (dados == null && !dadosFalhou) {
            try {
                dados = ArmasDados.atual();
            } catch (RuntimeException e) {
                dadosFalhou = true;
                LOG.error("[armas] sem os dados das armas no cliente: o cliente das armas fica parado", e);
            }
        }
        return dados;
    }

    public static ArmasEstilosS2C estilos() {
        return estilos;
    }

    /** Id do estilo no JSON pelo índice; vazio quando sem dados. */
    public static String estiloId(int i) {
        DadosArmas d = dados();
        // Negative or out-of-range indices give "" instead of throwing.
        if (d == null || i < 0) return "";
        var l = d.estilosIds();
        return i < l.size() ? l.get(i) : "";
    }

    /** A mecânica do estilo (campo "mecanica"); sem o campo, cai no id do próprio estilo. */
    public static String mecanica(int i) {
        JsonObject e = estiloJson(i);
        if (e == null) return "";
        // Without "mecanica", the style id doubles as the mechanic name.
        return e.has("mecanica") ? e.get("mecanica").getAsString() : estiloId(i);
    }

    /**
     * O nome para a HUD no idioma do cliente. Chave gui.dragonminez.armas.estilo.&lt;id&gt; vira a
     * tradução; sem ela cai no "nome" do JSON, ou no id.
     */
    public static String nomeEstilo(int i) {
        String id = estiloId(i);
        if (id.isEmpty()) return "";
        String k = "gui.dragonminez.armas.estilo." + id;
        // The translation is used only when the key exists. Otherwise the JSON "nome" is used, and
        // the id as a last resort.
        if (I18n.m_118936_(k))
            return I18n.m_118938_(k);
        JsonObject e = estiloJson(i);
        return e != null && e.has("nome") ? e.get("nome").getAsString() : id;
    }

    public static JsonObject estiloJson(int i) {
        DadosArmas d = dados();
        String id = estiloId(i);
        // Returns null when there is no data, the index is unknown, or the style entry is not an
        // object.
        if (d == null || id.isEmpty() || d.estilos == null || !d.estilos.has("estilos")) return null;
        JsonObject es = d.estilos.getAsJsonObject("estilos");
        return es.has(id) && es.get(id).isJsonObject() ? es.getAsJsonObject(id) : null;
    }

    public static int nEstilos() {
        DadosArmas d = dados();
        return d == null ? 0 : d.estilosIds().size();
    }

    /** Grupo do estilo ativo do corpo; vazio sem lutador. */
    public static String estiloDe(ArmasCorpo c) {
        return c == null || c.L == null ? "" : grupo(indiceAtivo(c.L));
    }

    public static String estiloIdDe(ArmasCorpo c) {
        return c == null || c.L == null ? "" : estiloId(indiceAtivo(c.L));
    }

    /** Índice do estilo ativo: a base da Rodada3 quando há, senão o estilo atual do par; -1 sem lutador. */
    public static int indiceAtivo(Lutador lutador) {
        if (lutador == null) return -1;
        // A Rodada3 base overrides the pair's current style.
        int b = Rodada3.base(lutador);
        if (b >= 0) return b;
        // An out-of-range estiloIdx or a missing array gives -1 rather than an exception.
        return lutador.estilos != null && lutador.estiloIdx >= 0 && lutador.estiloIdx < lutador.estilos.length
                ? lutador.estilos[lutador.estiloIdx] : -1;
    }

    /** Grupo do estilo no JSON. Estilo sem o campo cai no próprio id. */
    public static String grupo(int i) {
        JsonObject e = estiloJson(i);
        if (e == null) return "";
        return e.has("grupo") && e.get("grupo").isJsonPrimitive()
                ? e.get("grupo").getAsString() : estiloId(i);
    }

    /** Campo primitivo do estilo como texto; null sem o campo. */
    public static String campo(int i, String nome) {
        JsonObject e = estiloJson(i);
        return e != null && e.has(nome) && e.get(nome).isJsonPrimitive()
                ? e.get(nome).getAsString() : null;
    }

    /** Estilo ativo do par vindo do servidor; -1 sem dados. */
    public static int estiloAtivoServidor() {
        // estilos is volatile and is read once, so a and b come from the same message.
        ArmasEstilosS2C s = estilos;
        if (s == null) return -1;
        // Only ativo 1 selects b. Any other value selects a.
        return s.ativo() == 1 ? s.b() : s.a();
    }

    /** O passo por índice, da previsão. */
    public static Passo passo(int indice) {
        return ArmasPrevisao.passo(indice);
    }

    public static Tabela tabela(String clipe, int arma) {
        DadosArmas d = dados();
        return d == null || clipe == null ? null : d.tabela(clipe, arma);
    }

    /** Se o clipe roda em laço, do JSON dos clipes. */
    public static boolean laco(String nome) {
        DadosArmas d = dados();
        if (d == null || nome == null || d.estilos == null || !d.estilos.has("clipes")) return false;
        JsonObject c = d.estilos.getAsJsonObject("clipes");
        // A clip loops only when its entry is an object with a true "laco". Missing fields mean no
        // loop.
        return c.has(nome) && c.get(nome).isJsonObject() && c.getAsJsonObject(nome).has("laco")
                && c.getAsJsonObject(nome).get("laco").getAsBoolean();
    }

    /** A duração do clipe em ms, do JSON dos clipes. Clipe desconhecido: 0. */
    public static double duracao(String nome) {
        DadosArmas d = dados();
        if (d == null || nome == null || d.estilos == null || !d.estilos.has("clipes")) return 0;
        JsonObject c = d.estilos.getAsJsonObject("clipes");
        return c.has(nome) && c.get(nome).isJsonObject() && c.getAsJsonObject(nome).has("duracaoMs")
                ? c.getAsJsonObject(nome).get("duracaoMs").getAsDouble() : 0;
    }

    /**
     * A pose de guarda no ar (guarda.clipeAr) do estilo cuja guarda no chão é este clipe.
     * Devolve o clipe dado quando não há par.
     */
    public static String guardaNoAr(String clipe) {
        DadosArmas d = dados();
        if (d == null || clipe == null || d.estilos == null || !d.estilos.has("estilos")) return clipe;
        // Styles are scanned in JSON order, and the first guard whose ground clip matches wins.
        for (var e : d.estilos.getAsJsonObject("estilos").entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject g = e.getValue().getAsJsonObject().has("guarda")
                    ? e.getValue().getAsJsonObject().getAsJsonObject("guarda") : null;
            if (g == null || !g.has("clipe") || !g.has("clipeAr")) continue;
            if (clipe.equals(g.get("clipe").getAsString())) return g.get("clipeAr").getAsString();
        }
        return clipe;
    }

    /** O inverso: da guarda no ar para a guarda no chão. */
    public static String guardaNoChao(String clipe) {
        DadosArmas d = dados();
        if (d == null || clipe == null || d.estilos == null || !d.estilos.has("estilos")) return clipe;
        // The first style whose air clip matches wins. With no match, the clip passes through
        // unchanged.
        for (var e : d.estilos.getAsJsonObject("estilos").entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject g = e.getValue().getAsJsonObject().has("guarda")
                    ? e.getValue().getAsJsonObject().getAsJsonObject("guarda") : null;
            if (g == null || !g.has("clipe") || !g.has("clipeAr")) continue;
            if (clipe.equals(g.get("clipeAr").getAsString())) return g.get("clipe").getAsString();
        }
        return clipe;
    }

    /**
     * Se o cliente conduz o lutador local: jogador apto, estilos recebidos do servidor e não soltos
     * por ele, armas ligadas, controle livre e algum estilo válido (do par, base ou forçado).
     */
    public static boolean donoLocal() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // Eligibility is checked first, so later checks can assume p passed canAct.
        if (!ChampionsCombatEligibility.canAct(p)) return false;
        // Sem estilos do servidor, ou soltos por ele, não há lutador a conduzir.
        if (servidorSoltou || estilos == null) return false;
        try {
            // These calls can reach unloaded or failing APIs. Any such error makes donoLocal false
            // instead of crashing.
            if (!ArmasConfig.ligado(p)) return false;
            if (ChampionsCinematicClientState.isLocalControlLocked())
                return false;
            // A server pair accepted by the equipment, a spontaneous base or a forced style is
            // each enough on its own.
            return parAceita(p)
                    || ArmasArma.estiloBase(p) >= 0
                    || ArmasArma.estiloForcado(p) >= 0;
        } catch (RuntimeException | LinkageError e) {
            // APIs ausentes ou com erro: fica fechado, sem crash
            return false;
        }
    }

    /** Algum estilo do par do servidor, fora do grupo "base", é aceito pelo equipamento? */
    static boolean parAceita(LivingEntity p) {
        ArmasEstilosS2C s = estilos;
        if (s == null) return false;
        // Negative indices in the pair mean no style and are skipped.
        for (int i : ArmasArma.parDaLogica(s.a(), s.b(), p)) {
            if (i < 0) continue;
            int mec = K.indice(K.MEC_NOMES, mecanica(i));
            // estilos do grupo "base" não contam aqui
            if (mec >= 0 && !"base".equals(grupo(i)) && ArmasArma.aceita(mec, p)) return true;
        }
        return false;
    }

    /** A base espontânea para a previsão, ou -1 quando o par aceita, há estilo forçado ou dá erro. */
    public static int baseLocal(LivingEntity p) {
        // A base is only offered when neither the pair nor a forced style applies. Errors also
        // give -1.
        if (p == null || parAceita(p) || ArmasArma.estiloForcado(p) >= 0) return -1;
        try {
            return ArmasArma.estiloBase(p);
        } catch (RuntimeException | LinkageError e) {
            return -1;
        }
    }

    /** O multiplicador de alcance da base local; 1.0 sem base ou em erro. */
    public static double alcanceLocal(LivingEntity p, int base) {
        if (p == null || base < 0) return 1.0;
        try {
            return ArmasArma.alcance(p);
        } catch (RuntimeException | LinkageError e) {
            return 1.0;
        }
    }

    /** Se o cliente anima este corpo: o local pelo donoLocal(), os demais quando têm corpo registrado. */
    public static boolean dono(LivingEntity e) {
        if (e == null) return false;
        Minecraft mc = Minecraft.m_91087_();
        // The local player is decided by donoLocal() alone, whether or not it has a registered
        // body.
        if (e == mc.f_91074_) return donoLocal();
        return CORPOS.containsKey(e.m_19879_());
    }

    public static ArmasCorpo corpo(int entidade) {
        return CORPOS.get(entidade);
    }

    public static Collection<ArmasCorpo> corpos() {
        return CORPOS_RO;
    }

    public static ArmasCorpo corpoLocal() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p == null ? null : CORPOS.get(p.m_19879_());
    }

    static ArmasCorpo garantir(int entidade) {
        ArmasCorpo c = CORPOS.get(entidade);
        if (c == null) {
            LocalPlayer p = Minecraft.m_91087_().f_91074_;
            // Whether the body is local is fixed at creation, from the player present at that
            // moment.
            c = new ArmasCorpo(entidade, p != null && p.m_19879_() == entidade);
            c.L = new Lutador();
            c.L.entidade = entidade;
            // conta como visto agora, para a poda não descartá-lo de imediato
            c.ultimoRetrato = FightClock.tick();
            CORPOS.put(entidade, c);
        }
        return c;
    }

    static void corpoLocalSoltar() {
        ArmasCorpo c = corpoLocal();
        // Only prediction is dropped. The body stays and will age out in limpar unless snapshots
        // arrive.
        if (c != null) c.previsto = false;
    }

    static void remover(int entidade) {
        ArmasCorpo c = CORPOS.remove(entidade);
        if (c != null) ArmasAnimacao.soltar(entidade);
    }

    /** Milissegundos desde o carregamento da classe. */
    public static double tempoMs() {
        // The value only grows, since it is measured from class load with nanoTime and is
        // unaffected by wall-clock changes.
        return (System.nanoTime() - INICIO) / 1e6;
    }

    // ------------------------------------------------------------------ rede

    static void aoEstilos(ArmasEstilosS2C msg) {
        estilos = msg;
        LocalPlayer jogador = Minecraft.m_91087_().f_91074_;
        if (jogador != null) ArmasConfig.jogadorLocal(jogador.m_20148_(), msg.ligado());
        DadosArmas d = dados();
        // A null or empty hash counts as a mismatch, as does a missing local data set. Only an
        // exact match marks the server data as equal to the local data.
        ArmasPrevisao.aoEstilos(msg, d != null
                && msg.hash() != null && !msg.hash().isEmpty() && msg.hash().equals(d.hash));
    }

    static void aoRetrato(ArmasEstadoS2C msg) {
        // Snapshots that arrive without data are dropped, and no body is created.
        if (dados() == null) return; // sem dados não há lutador a espelhar
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        boolean local = p != null && p.m_19879_() == msg.entidade;
        // flag 0x80: o servidor soltou este corpo
        if ((msg.flags & 0x80) != 0) {
            if (local) {
                servidorSoltou = true;
                ArmasPrevisao.soltar();
            }
            remover(msg.entidade);
            return;
        }
        // Servidor voltou a conhecer o corpo local.
        if (local) servidorSoltou = false;
        ArmasCorpo c = garantir(msg.entidade);
        c.seqEntrada = msg.seqEntrada;
        c.posturaPct = msg.postura;
        c.kiPct = msg.ki;
        c.flags = msg.flags;
        c.ultimoRetrato = FightClock.tick();
        // When the local body is predicted, the snapshot goes only to the prediction. It skips
        // espelhar, so the predicted state is not overwritten here.
        if (local && ArmasPrevisao.temMundo()) {
            ArmasPrevisao.aoRetrato(c, msg);
            return;
        }
        // sem previsão: o corpo segue o retrato
        c.previsto = false;
        espelhar(c.L, msg);
        ArmasAnimacao.aoRetrato(c, msg);
    }

    /** Copia o retrato no lutador; troca de seq guarda o clipe anterior e parte o relógio. */
    static void espelhar(Lutador lutador, ArmasEstadoS2C msg) {
        DadosArmas d = dados();
        lutador.estado = msg.estado;
        // The index is clamped to 0..1 because estilos always holds exactly two entries, A and B,
        // after the next line.
        lutador.estiloIdx = Math.max(0, Math.min(1, msg.estiloIdx));
        if (lutador.estilos == null || lutador.estilos.length != 2) lutador.estilos = new int[2];
        lutador.estilos[0] = msg.estiloA;
        lutador.estilos[1] = msg.estiloB;
        lutador.arma = msg.arma;
        lutador.passo = passo(msg.passo);
        lutador.t = msg.t;
        String clipe = msg.clipe >= 0 && d != null ? d.clipe(msg.clipe) : msg.clipeNome;
        if (clipe == null) clipe = "";
        Lutador.Visual vis = lutador.vis;
        // A new visual seq stores the previous clip and seq and restarts tInicio at the snapshot
        // time. With the same seq, only the clip time and parameters are refreshed.
        if (msg.visSeq != vis.seq) {
            vis.clipeAnt = vis.clipe;
            vis.seqAnt = vis.seq;
            vis.tInicio = msg.visT;
        }
        vis.clipe = clipe;
        vis.seq = msg.visSeq;
        vis.t = msg.visT;
        vis.vel = msg.visVel;
        vis.mistura = msg.mistura;
        vis.brilho = msg.brilho;
        vis.aviso = msg.aviso;
        vis.tremor = msg.tremor;
        vis.segurando = (msg.flags & 4) != 0;
        vis.avisoVermelho = (msg.flags & 0x40) != 0;
        lutador.parada = msg.parada;
        lutador.comboIdx = msg.comboIdx;
        lutador.arIdx = msg.arIdx;
        // Postura e ki chegam como fração: escala de 100.
        lutador.posturaMax = 100.0;
        // A fraction of 0.35 becomes 35 out of a maximum of 100.
        lutador.postura = msg.postura * 100.0;
        lutador.kiMax = 100.0;
        lutador.ki = msg.ki * 100.0;
        lutador.comprimento = msg.comprimento;
        lutador.cargaNivel = msg.cargaNivel;
        lutador.ritmoNivel = msg.ritmoNivel;
        lutador.embainhado = (msg.flags & 1) != 0;
        lutador.carregando = (msg.flags & 8) != 0;
        lutador.inaparavelAgora = (msg.flags & 0x10) != 0;
        lutador.noChao = (msg.flags & 0x20) != 0;
        // With flag 2 the blade stays hidden indefinitely. It reappears only when a later snapshot
        // without the flag sets -1.
        lutador.laminaApagadaAte = (msg.flags & 2) != 0 ? Double.MAX_VALUE : -1;
        // Base e alcance vêm do retrato quando ele os traz.
        if (Rodada3.retratoTemBase()) {
            Rodada3.base(lutador, Rodada3.base(msg));
            Rodada3.alcance(lutador, Rodada3.alcance(msg));
        }
    }

    // ------------------------------------------------------------------ tick

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void aoTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // The START phase only opens input for the tick. Everything else runs at END.
        if (event.phase == TickEvent.Phase.START) {
            ArmasEntradaCliente.inicioDoTick();
            return;
        }
        ClientLevel level = mc.f_91073_;
        // Any change of level resets all bodies, including null to a level and level to null.
        // reiniciar runs before nivel is updated.
        if (level != nivel) {
            reiniciar();
            nivel = level;
        }
        // This runs after the level check, so a reset still happens even without data, player or
        // level.
        if (level == null || mc.f_91074_ == null || dados() == null) return;
        try {
            ArmasEntradaCliente.Quadro entrada = ArmasEntradaCliente.tick(mc);
            ArmasPrevisao.tick(mc, entrada);
            ArmasAnimacao.tickRemotos(mc);
            limpar(level);
            ArmasHud.tick();
            ArmasExtras.tick(ArmasCtx.get());
        } catch (RuntimeException e) {
            LOG.error("[armas] erro no tick do cliente das armas", e);
        }
    }

    /** Poda os corpos sem entidade viva, ou não previstos e sem retrato há mais de 100 ticks. */
    private static void limpar(ClientLevel level) {
        long agora = FightClock.tick();
        // Entries are removed through the iterator, not CORPOS.remove, so the walk stays valid
        // while pruning.
        var it = CORPOS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ArmasCorpo c = e.getValue();
            Entity ent = level.m_6815_(e.getKey());
            // corpo previsto nunca envelhece; os demais somem se ficaram mudos tempo demais
            boolean velho = !c.previsto && agora - c.ultimoRetrato > 100;
            if (ent == null || !ent.m_6084_() || velho) {
                ArmasAnimacao.soltar(e.getKey());
                it.remove();
            }
        }
    }

    static void reiniciar() {
        // The keys are copied first, so releasing animations never iterates over the live map.
        for (Integer id : new ArrayList<>(CORPOS.keySet())) ArmasAnimacao.soltar(id);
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

    @SubscribeEvent
    public static void aoSair(ClientPlayerNetworkEvent.LoggingOut event) {
        reiniciar();
        // reiniciar keeps estilos, so a level change on the same connection keeps the server
        // styles. Only logging out drops them.
        estilos = null;
        nivel = null;
        ArmasConfig.esquecerCliente();
    }

    /** Armas desligadas na config do cliente: solta tudo. */
    static void aoConfig() {
        // Bodies are reset only when the client config disables weapons, but the prediction is
        // told about every config change.
        if (!ArmasConfig.cliente().enabled)
            reiniciar();
        ArmasPrevisao.aoConfig();
    }

    // ------------------------------------------------------------------ quadro

    /** Buffer reutilizado: nenhuma alocação por quadro na rota quente. */
    private static final double[] BUF = new double[6];

    @SubscribeEvent
    public static void aoQuadro(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        long agora = System.nanoTime();
        // The first frame after load gets dt 0. After that, dt is the real frame gap in ms, capped
        // at 100. A 250 ms hitch advances the clocks by only 100 ms.
        float dt = quadroNs == 0 ? 0 : (float) Math.min(100.0, (agora - quadroNs) / 1e6);
        quadroNs = agora;
        // quadroNs is updated before the pause return, so the first frame after unpausing measures
        // one frame gap, not the whole pause.
        if (mc.f_91073_ == null || mc.m_91104_()) return; // pausado: congela tudo
        float parcial = event.renderTickTime;
        try {
            // This iterates the live map, so nothing called per body may add or remove bodies. A
            // body without an entity is skipped here and left for limpar.
            for (ArmasCorpo c : CORPOS.values()) {
                Entity ent = mc.f_91073_.m_6815_(c.entidade);
                if (ent == null) continue;
                quadro(c, ent, parcial, dt);
                ArmasRastro.quadro(c, dt);
                ArmasEventos.sopro(c);
            }
            ArmasCamera.quadro(dt);
            ArmasExtras.quadro(ArmasCtx.get(), dt, parcial);
        } catch (RuntimeException e) {
            LOG.error("[armas] erro no quadro do cliente das armas", e);
        }
    }

    /** Atualiza pose, posição, relógio e lâmina de um corpo neste quadro. */
    static void quadro(ArmasCorpo c, Entity ent, float parcial, float dt) {
        Lutador lutador = c.L;
        if (c.previsto) {
            // A predicted body reads time, clip and seq interpolated by parcial. The other branch
            // follows the animation clock from the last snapshot.
            c.tVis = ArmasVisual.tempo(lutador, parcial);
            c.clipeVis = ArmasVisual.clipe(lutador, parcial);
            c.seqVis = ArmasVisual.seq(lutador, parcial);
        } else {
            // sem previsão: o tempo corre no relógio da animação a partir do retrato
            c.tVis = ArmasAnimacao.tempoAgora(c.entidade, FightClock.now(), lutador.vis.t);
            c.clipeVis = lutador.vis.clipe;
            c.seqVis = lutador.vis.seq;
        }
        Vec3 pos = ent.m_20318_(parcial);
        c.x = pos.f_82479_;
        c.y = pos.f_82480_;
        c.z = pos.f_82481_;
        // yaw do corpo, não da cabeça
        c.yaw = ent instanceof LivingEntity le
                ? Mth.m_14189_(parcial, le.f_20884_, le.f_20883_) : ent.m_5675_(parcial);
        // relógio do corpo: não avança enquanto ele está parado
        if (!c.parado()) c.relogioMs += dt;

        // os dois pontos da lâmina neste quadro
        c.laminaValida = false;
        Passo p = lutador.passo;
        // The step's own table is used only while the visible clip is the step's clip. Otherwise
        // the table comes from the visible clip and the weapon.
        Tabela tab = p != null && c.clipeVis.equals(p.clipe)
                ? ArmasLogica.tabDe(lutador, p)
                : tabela(c.clipeVis, lutador.arma);
        if (tab == null) return;
        // BUF is shared by every body. It holds two points of (frente, cima, direita), and they
        // are copied into c.lamina before the next body overwrites them.
        ArmasLogica.lamina(tab, c.tVis, BUF, 0);
        // Without a step, weapon 4 scales by comprimento. Every weapon then takes the Rodada3
        // reach.
        double fator = p != null
                ? ArmasLogica.fatorLamina(lutador, p, c.tVis)
                : (lutador.arma == 4 ? lutador.comprimento : 1.0)
                        * Rodada3.alcance(lutador);
        c.kiFator = fator;
        ArmasLogica.escalarLamina(BUF, 0, fator);
        // frente local (frente, cima, direita) -> mundo, pelo yaw do corpo: yaw 0 olha o +Z
        double ys = Math.sin(Math.toRadians(c.yaw)), yc = Math.cos(Math.toRadians(c.yaw));
        for (int k = 0; k < 2; k++) {
            double frente = BUF[k * 3], cima = BUF[k * 3 + 1], direita = BUF[k * 3 + 2];
            c.lamina[k * 3] = c.x - ys * frente - yc * direita;
            c.lamina[k * 3 + 1] = c.y + cima;
            c.lamina[k * 3 + 2] = c.z + yc * frente - ys * direita;
        }
        c.laminaValida = true;
    }
}
