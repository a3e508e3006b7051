/*
 * Follows each player's attack steps from the weapon service's start event to their close, and
 * reports the identity strike tied to each step. Weapon events open an Andamento per step in
 * ABERTOS. Hit, contact and cancel events mark the open steps. The server tick warns about misses,
 * offers the golden pose and closes steps whose time has run out; closing announces the strike
 * through PortaLogicaII, a posted Forge event and the API listeners. All per-player state lives in
 * static maps keyed by UUID, which logout and server stop clear. garantir must run first, because
 * ligado() gates almost all work. The file also rescales a step's numbers against their first-seen
 * originals and reads combo chain lengths from the style data.
 */
package com.dragonminez.champions.lutadivina.patamar2;

import com.dragonminez.champions.api.divino.DivinoDomUsadoEvent;
import com.dragonminez.champions.armas.logica.Evento;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.logica.Passo;
import com.dragonminez.champions.armas.servidor.ArmasServico;
import com.dragonminez.champions.divino.patamar2.GanchoII;
import com.dragonminez.champions.divino.patamar2.servidor.GanchosServidor;
import com.dragonminez.champions.divino.patamar2.servidor.LadosDivinos;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.lutadivina.LutaDivinaDados;
import com.dragonminez.common.config.LutaDivinaConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class GolpesIIServidor {

    private GolpesIIServidor() {
    }

    /**
     * Per player, at most three open steps in start order, with the newest last. The tick drops a
     * list once it is empty, and the tick drops every list while ligado() is false.
     */
    static final Map<UUID, List<Andamento>> ABERTOS = new HashMap<>();

    /**
     * Record of one started step. fechado makes closing run once, and pegou or encostou stops the
     * miss warning.
     */
    static final class Andamento {
        Passo passo;
        String estilo;
        GolpesII.Golpe golpe; // o golpe de identidade desse passo, se houver
        long inicioMs;
        long fimMs;           // fim da cena do passo + a folga (+ a vida da bala, se for projetil)
        double tArmas;        // ev.t no inicio (a escala de tempo do passo)
        boolean finalDaCorrente;
        boolean forte;
        boolean pegou;
        boolean fechado;
        boolean pose;
        boolean projetil;
        boolean erroAvisado;
        boolean encostou;
        // A janela do passo acabou sem a arma ter sido vista nela: nao conta como erro.
        boolean parado;
        /**
         * -1 means the weapon was never seen on this step. Only errou raises it, on ticks when the
         * weapon is still on the same step.
         */
        double tVisto = -1.0;
        UUID alvo;                      // quem o passo pegou
        double x, y, z;                 // o jogador no inicio
        /**
         * Stays NaN unless a hit records it, and it is passed as is to golpeExclusivo when the
         * step closes.
         */
        double distancia = Double.NaN;
        /**
         * Empty unless the step is the last link of a chain, in which case inicio fills it from
         * PortaLogicaII.finalVira.
         */
        String vira = "";
        // Elo da corrente de combo. 0 = nao e elo.
        int elo;
    }

    /**
     * Time of each player's last arm shot. inicio reads it to decide shootCurta, and it is removed
     * when the fortaleza check breaks the chain.
     */
    static final Map<UUID, Long> ULTIMO_DISPARO = new HashMap<>();
    /**
     * Rebuilt every tick for players at tier 2 whose dono has a laco. aoDom removes it when it
     * uses it, so a majin gets one sling per tick at most.
     */
    static final Map<UUID, Boolean> LACO = new HashMap<>();
    /**
     * Shot counter whose low bit picks the clip: 0 gives clip 0, 1 gives clip 1, 2 gives clip 0
     * again.
     */
    static final Map<UUID, Integer> LADO_DISPARO = new HashMap<>();
    // [elos de combo, elos de comboB] por estilo, contado uma vez e lembrado.
    static final Map<String, int[]> CORRENTE = new HashMap<>();

    /**
     * Becomes true only after the weapon listener is added. It is volatile so the tick sees the
     * write made in garantir.
     */
    private static volatile boolean ouvindo;
    /**
     * Stays false when registering the sources throws, so a later garantir call tries again.
     */
    private static volatile boolean fontes;

    public static final String GOLPE_ERRADO = "golpe_errado";
    public static final String FINTA_BAIXA = ":baixa";

    static final int ESPERA = 4;
    static final int ESPERA_POSE = 14;

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void aoIniciar(FMLCommonSetupEvent event) {
            // enqueueWork runs garantir on the main thread after common setup, not on the parallel
            // setup thread.
            event.enqueueWork(GolpesIIServidor::garantir);
        }
    }

    /**
     * Safe to call again: the listener is added once and the sources are retried until they
     * succeed. If the II is off in the JVM, nothing is registered and ligado() stays false.
     */
    public static synchronized void garantir() {
        if (LutaDivinaII.desligadaNaJvm()) {
            return;
        }
        if (!ouvindo) {
            ArmasServico.ouvir(GolpesIIServidor::evento);
            ouvindo = true;
        }
        NosLutaII.garantir();
        // Sources are registered only while golpes are on in the current config, so if they are
        // off at setup, another call is needed later.
        if (!fontes && LutaDivinaII.golpesLigados(LutaDivinaConfig.atual())) {
            try {
                LadosDivinos.registrarFonte(GanchoII.EMENDA);
                LadosDivinos.registrarFonte(GanchoII.FINTA);
                fontes = true;
            } catch (RuntimeException | LinkageError e) {
                log("fontes EMENDA/FINTA: " + e);
            }
        }
    }

    public static boolean fontesRegistradas() {
        return fontes;
    }

    static boolean ligado() {
        // The config is read on every call, so turning golpes off stops event and tick work
        // without re-registering anything.
        return ouvindo && LutaDivinaII.golpesLigados(LutaDivinaConfig.atual());
    }

    /** Eventos da arma: o encosto no alvo e o ciclo do passo de quem ataca. */
    static void evento(ServerLevel level, Evento evento, LivingEntity lutador, LivingEntity quem) {
        // O encosto no jogador alvo vale fora do ligado(), para qualquer estilo.
        if ((evento.tipo == 4 || evento.tipo == 5) && quem instanceof ServerPlayer alvo && !ABERTOS.isEmpty()) {
            encostou(alvo, evento.passo);
        }
        if (!(lutador instanceof ServerPlayer jogador)) {
            return;
        }
        if (!ligado()) {
            return;
        }
        try {
            // Type 1 opens a step, 2 and 3 mark a hit by step, 19 tries a feint, 24 marks contact,
            // and 31 marks a projectile hit with no step. Any other type is ignored.
            switch (evento.tipo) {
                case 1:
                    inicio(jogador, evento);
                    break;
                case 2:
                case 3:
                    pegou(jogador, evento.passo, quem, false);
                    break;
                case 19:
                    cancela(jogador, evento);
                    break;
                case 24:
                    encostou(jogador, evento.passo);
                    break;
                case 31:
                    pegou(jogador, null, quem, true);
                    break;
                default:
            }
        } catch (RuntimeException e) {
            log("evento " + evento.tipo + ": " + e);
        }
    }

    private static void inicio(ServerPlayer player, Evento evento) {
        Passo passo = evento.passo;
        String estilo = ArmasServico.estiloEmUso(player);
        LutaDivinaDados dados = LutaDivinaDados.atual();
        UUID quem = player.m_20148_();
        // O passo anterior do mesmo jogador, pego antes de abrir este.
        List<Andamento> lista = ABERTOS.get(quem);
        // Taken before the cleanup below, so the emenda check still sees the previous link even
        // after it is closed and removed.
        Andamento anterior = (lista == null || lista.isEmpty()) ? null : lista.get(lista.size() - 1);
        if (passo == null || !LutaDivinaII.ehEstiloII(dados, estilo)) {
            // Fora de um estilo da II: fecha o que estiver aberto.
            if (lista != null) {
                for (Andamento a : lista) {
                    fechar(player, a);
                }
                ABERTOS.remove(quem);
            }
            return;
        }
        long agora = DivinoServico.agora();
        if (lista == null) {
            ABERTOS.put(quem, lista = new ArrayList<>(3));
        }
        // So projetil ainda em voo sobrevive a um passo novo.
        for (Iterator<Andamento> it = lista.iterator(); it.hasNext(); ) {
            Andamento a = it.next();
            if (!a.projetil || agora >= a.fimMs) {
                errou(player, a, agora, true);
                fechar(player, a);
                it.remove();
            }
        }
        // No maximo 3 abertos: o mais velho cede o lugar.
        while (lista.size() >= 3) {
            fechar(player, lista.remove(0));
        }
        GolpesII g = GolpesII.atual();
        Andamento a = new Andamento();
        a.passo = passo;
        a.estilo = estilo;
        a.golpe = g.doClipe(passo.clipe);
        a.inicioMs = agora;
        a.tArmas = evento.t;
        a.x = player.m_20185_();
        a.y = player.m_20186_();
        a.z = player.m_20189_();
        // For example, an id ending in ".combo3_end" gives link 3, and a non-combo id gives 0.
        a.elo = elo(passo.id);
        a.finalDaCorrente = finalDaCorrente(dados, estilo, passo.id);
        a.forte = estilo != null && estilo.endsWith("_mforte");
        a.projetil = passo.proj != null;
        // A non-positive speed is treated as 1, so the division cannot fail or flip sign.
        double vel = passo.vel > 0 ? passo.vel : 1.0;
        // Example: duracao 600, vel 2, fechaDepoisMs 200 and a projectile that lives 1000 ms give
        // agora + 300 + 200 + 1000.
        a.fimMs = agora + Math.round(Math.max(0, passo.duracao) / vel) + g.ajustes.fechaDepoisMs
                + (a.projetil ? Math.round(Math.max(0, passo.proj.vidaMs)) : 0L);
        // Passo objects are changed in place, so their numbers are rescaled only when the step has
        // an identity strike. Other steps keep whatever numbers they already have.
        if (a.golpe != null) {
            aplicarNumeros(passo, a.golpe);
            aplicarTiro(passo, a.golpe);
        }
        if (a.finalDaCorrente) {
            a.vira = PortaLogicaII.finalVira(quem);
        }
        // Emenda: este elo segue o elo anterior da mesma corrente.
        if (a.elo >= 2 && anterior != null && anterior.elo == a.elo - 1
                && anterior.passo != null && anterior.passo.emenda >= 0) {
            Lutador lut = ArmasServico.lutador(player);
            // Speed is clamped to at least 0.1. Example: emenda 400 at vel 2 ends the window 200
            // ms after the previous start.
            long fimAbertoMs = anterior.inicioMs
                    + Math.round(anterior.passo.emenda / Math.max(0.1, anterior.passo.vel > 0 ? anterior.passo.vel : 1.0));
            // Se a tecla de ataque foi apertada ha pouco, conta a partir do aperto.
            long acionadoMs = agora;
            // The press counts only if it is not in the future and is under 2000 old. Example:
            // relogio 5300 and tAtaqueApertou 5100 move acionadoMs back by 200.
            if (lut != null && lut.tAtaqueApertou > 0 && lut.relogio >= lut.tAtaqueApertou
                    && lut.relogio - lut.tAtaqueApertou < 2000.0) {
                acionadoMs = agora - Math.round(lut.relogio - lut.tAtaqueApertou);
            }
            Long disparo = ULTIMO_DISPARO.get(quem);
            // True when the last arm shot was within tiroDeBracoMs of now.
            boolean shootCurta = disparo != null && agora - disparo <= g.ajustes.tiroDeBracoMs;
            DivinoServico.emenda(player, a.elo, fimAbertoMs, g.ajustes.emendaJanelaMs, acionadoMs, shootCurta);
        }
        // Adding at the end keeps the rule that the last element is the newest step.
        lista.add(a);
    }

    /**
     * Searches from newest to oldest and marks only the first open step that matches. A projectile
     * hit matches any open projectile step whatever its passo; a melee hit matches the same step
     * or one linked to it through mesmoPasso.
     */
    private static void pegou(ServerPlayer player, Passo passo, LivingEntity alvo, boolean projetil) {
        List<Andamento> lista = ABERTOS.get(player.m_20148_());
        if (lista == null) {
            return;
        }
        for (int i = lista.size() - 1; i >= 0; i--) {
            Andamento a = lista.get(i);
            boolean nove = !a.fechado && (projetil ? a.projetil
                    : (a.passo == passo || (passo != null && a.passo != null && mesmoPasso(a.passo, passo))));
            if (nove) {
                // Target and distance are kept from the first hit only; later hits just keep pegou
                // true.
                if (!a.pegou && alvo != null) {
                    a.alvo = alvo.m_20148_();
                    // The distance is measured from where the player stood when the step started,
                    // as the square root of the squared distance.
                    a.distancia = Math.sqrt(alvo.m_20275_(a.x, a.y, a.z));
                }
                a.encostou = true;
                a.pegou = true;
                // Golpe de um tiro so fecha no acerto da bala.
                if (projetil && a.golpe != null && a.golpe.umTiroSo()) {
                    // Closing here runs fechar with pegou true, so the announce goes out at once
                    // instead of waiting for fimMs.
                    fechar(player, a);
                }
                return;
            }
        }
    }

    private static void encostou(ServerPlayer player, Passo passo) {
        List<Andamento> lista = ABERTOS.get(player.m_20148_());
        if (lista == null) return;
        // So marca o contato; sem passo, marca o mais recente.
        for (int i = lista.size() - 1; i >= 0; i--) {
            Andamento a = lista.get(i);
            // Also matches when the contact came from the step's projectile step (projPasso). This
            // does not check fechado, so a closed step can still be marked.
            if (passo == null || (a.passo != null && (mesmoPasso(a.passo, passo) || a.passo.projPasso == passo))) {
                a.encostou = true;
                break;
            }
        }
    }

    // Ate onde a janela de dano do passo existe.
    static double fimDaJanela(Passo passo) {
        // Uses the same time units as duracao, so dividing by vel turns it into milliseconds, as
        // errou does.
        return Math.max(passo.contato, Math.max(passo.ativo1, passo.contatoFinal));
    }

    // Avisa o erro do passo que passou da janela sem encostar nem pegar.
    private static void errou(ServerPlayer player, Andamento a, long agora, boolean inicio) {
        GolpesII.Ajustes aj = GolpesII.atual().ajustes;
        if (aj.avisaErro && !a.erroAvisado && !a.fechado && !a.encostou && !a.pegou && a.passo != null) {
            Lutador lut = ArmasServico.lutador(player);
            double fimJanela = fimDaJanela(a.passo);
            // trocou means the weapon is in state 1 on this same step, so the latest weapon time
            // is kept in tVisto.
            boolean trocou = lut != null && lut.estado == 1 && lut.passo != null
                    && mesmoPasso(a.passo, lut.passo);
            if (trocou && !inicio) {
                a.tVisto = Math.max(a.tVisto, lut.t);
            } else if (!inicio && a.tVisto < fimJanela && !a.projetil) {
                // A arma saiu do passo antes do fim da janela.
                a.parado = true;
            }
            double vel = a.passo.vel > 0 ? a.passo.vel : 1.0;
            // Example: fimJanela 300, vel 1.5 and erroAvisaMs 100 give a trigger 300 ms after
            // start, plus the projectile life if there is one.
            long gatilho = a.inicioMs + Math.round(fimJanela / vel) + aj.erroAvisaMs
                    + (a.projetil ? Math.round(Math.max(0, a.passo.proj.vidaMs)) : 0L);
            if (a.parado) {
                return;
            }
            if (!(agora >= gatilho || (inicio && !a.projetil
                    && (agora - a.inicioMs) * vel >= fimJanela))) {
                return;
            }
            // Set before the notices so a step warns once even if a notice below throws.
            a.erroAvisado = true;
            boolean cobrando = NosLutaII.aberto(player.m_20148_(), "erro_de_proposito", agora);
            // Steps with no identity strike that are not chain finals report GOLPE_ERRADO. Other
            // steps are closed early only while the erro_de_proposito node is open.
            if (a.golpe == null && !a.finalDaCorrente) {
                PortaLogicaII.golpeExclusivo(player.m_20148_(), GOLPE_ERRADO, null, false, Double.NaN);
            } else if (cobrando) {
                fechar(player, a);
            }
            if (cobrando) {
                NosLutaII.golpeErrado(player, agora);
            }
        }
    }

    private static boolean mesmoPasso(Passo a, Passo b) {
        // This is not symmetric: it checks a.cima against b and b.base against a only.
        return a == b || a.cima == b || b.base == a;
    }

    /**
     * Looks only at the newest step. It needs a human form, a time inside [0, contato) counted
     * from the step start, and weapon state 0, 7 or 14.
     */
    private static void cancela(ServerPlayer player, Evento evento) {
        List<Andamento> lista = ABERTOS.get(player.m_20148_());
        Andamento a = (lista == null || lista.isEmpty()) ? null : lista.get(lista.size() - 1);
        if (a == null || a.fechado || evento.passo == null || !mesmoPasso(a.passo, evento.passo)) {
            return;
        }
        // A finta so existe nos estilos de humano.
        LutaDivinaDados.Forma forma = LutaDivinaDados.atual().formaDoEstilo(a.estilo);
        if (forma == null || !"human".equalsIgnoreCase(forma.racaDivina)) {
            return;
        }
        // So vale cancelar antes do contato do passo.
        double t = evento.t - a.tArmas;
        if (t < 0 || t >= a.passo.contato) {
            return;
        }
        Lutador lut = ArmasServico.lutador(player);
        if (lut == null || (lut.estado != 0 && lut.estado != 7 && lut.estado != 14)) {
            return;
        }
        long agora = DivinoServico.agora();
        // Uses the identity strike id when there is one, so the feint is keyed by the strike
        // rather than by the raw step.
        String base = a.golpe != null ? a.golpe.id : a.passo.id;
        // Olhando para baixo: finta baixa.
        boolean forte = player.m_146909_() > 15.0f;
        DivinoServico.finta(player, forte ? base + FINTA_BAIXA : base, a.inicioMs, agora);
        GolpesII.Golpe finta = GolpesII.atual().golpe("finta");
        // At least two clips are needed: index 0 is the normal feint and index 1 is the low one.
        if (finta != null && finta.clipes.size() >= 2) {
            tocar(player, finta.clipes.get(forte ? 1 : 0), ESPERA);
        }
        avisar(player, finta, "finta", a.estilo, null, false, "");
        // Sets fechado directly instead of calling fechar, so a feinted step sends no strike
        // announce and no finalErrou.
        a.fechado = true;
    }

    @SubscribeEvent
    public static void aoTique(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !ouvindo) {
            return;
        }
        // When off, open steps are dropped without fechar, so nothing is announced for them.
        if (!ligado()) {
            if (!ABERTOS.isEmpty()) {
                ABERTOS.clear();
            }
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        long agora = DivinoServico.agora();
        try {
            Iterator<Map.Entry<UUID, List<Andamento>>> it = ABERTOS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, List<Andamento>> entry = it.next();
                ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
                // If the player is no longer online, the entry is dropped without closing its
                // steps.
                if (player == null) {
                    it.remove();
                    continue;
                }
                List<Andamento> lista = entry.getValue();
                // So o mais recente pode virar pose.
                if (!lista.isEmpty()) {
                    // The pose runs before the close loop, so a step that reaches fimMs on this
                    // tick still gets its chance.
                    pose(player, lista.get(lista.size() - 1), agora);
                }
                for (Iterator<Andamento> ia = lista.iterator(); ia.hasNext(); ) {
                    Andamento at = ia.next();
                    errou(player, at, agora, false);
                    // errou runs first so a step can still warn on the same tick it closes.
                    if (agora >= at.fimMs) {
                        fechar(player, at);
                        ia.remove();
                    }
                }
                if (lista.isEmpty()) {
                    it.remove();
                }
            }
            // Marca quem esta no patamar 2 com laco armado.
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                UUID id = p.m_20148_();
                if (DivinoServico.patamarAtivo(id) != 2) {
                    LACO.remove(id);
                    continue;
                }
                GanchosServidor.Dono dono = GanchosServidor.donoSe(id);
                if (dono != null && dono.laco != null) {
                    LACO.put(id, Boolean.TRUE);
                    continue;
                }
                LACO.remove(id);
            }
            NosLutaII.aoTique(server, agora);
        } catch (RuntimeException | LinkageError e) {
            log("tique: " + e);
        }
    }

    // Pose dourada no fim da corrente, enquanto o ataque segue segurado.
    private static void pose(ServerPlayer player, Andamento a, long agora) {
        if (a.pose || a.fechado || !a.finalDaCorrente || a.estilo == null
                || !a.estilo.startsWith("divino_golden_m")) {
            return;
        }
        GolpesII g = GolpesII.atual();
        int faixa;
        try {
            faixa = Integer.parseInt(a.estilo.substring("divino_golden_m".length()));
        } catch (NumberFormatException e) {
            return;
        }
        // Abaixo da faixa da pose so vale a pose ensaiada.
        boolean ensaiada = faixa < g.ajustes.poseFaixaMin;
        if (ensaiada && faixa < g.ajustes.poseEnsaiadaFaixaMin) {
            return;
        }
        // Taking away the slack and projectile life gives the end of the scene. Example: if the
        // scene ends 1000 ms after start and poseAntesDoFimMs is 150, the pose may start at 850.
        if (agora < a.fimMs - g.ajustes.fechaDepoisMs - (a.projetil && a.passo.proj != null
                ? Math.round(a.passo.proj.vidaMs) : 0L) - g.ajustes.poseAntesDoFimMs) {
            return;
        }
        Lutador lut = ArmasServico.lutador(player);
        if (lut == null || !lut.segurandoAtaque) {
            return;
        }
        if (ensaiada && !NosLutaII.vale(player, "pose_ensaiada", agora)) {
            return;
        }
        // Marked before the effects below, so later ticks skip this step.
        a.pose = true;
        GolpesII.Golpe golpe = g.golpe("pose_dourada");
        if (golpe != null && !golpe.clipes.isEmpty()) {
            tocar(player, golpe.clipes.get(0), ESPERA_POSE);
        }
        PortaLogicaII.golpeExclusivo(player.m_20148_(), "pose_dourada", null, false, Double.NaN);
        avisar(player, golpe, "pose_dourada", a.estilo, null, false, "");
    }

    @SubscribeEvent
    public static void aoDom(DivinoDomUsadoEvent event) {
        ServerPlayer player = event.jogador();
        // Only TOQUE uses count, and only at tier 2 with a II style in use. An android fires the
        // arm shot every time; a majin slings only while LACO is set for that player.
        if (player == null || !"TOQUE".equals(event.acao()) || !ligado()) {
            return;
        }
        try {
            UUID id = player.m_20148_();
            if (DivinoServico.patamarAtivo(id) != 2
                    || !LutaDivinaII.ehEstiloII(LutaDivinaDados.atual(), ArmasServico.estiloEmUso(player))) {
                return;
            }
            if ("android".equalsIgnoreCase(event.raca())) {
                tocarGolpe(player, "disparo_de_braco");
            } else if ("majin".equalsIgnoreCase(event.raca()) && Boolean.TRUE.equals(LACO.remove(id))) {
                tocarGolpe(player, "estilingue");
            }
        } catch (RuntimeException | LinkageError e) {
            log("dom: " + e);
        }
    }

    /**
     * Returns false when there is no player, no strike with that id, or no clip, and true once the
     * scene and notices are sent.
     */
    public static boolean tocarGolpe(ServerPlayer player, String golpeId) {
        GolpesII.Golpe golpe = GolpesII.atual().golpe(golpeId);
        if (player == null || golpe == null || !golpe.temClipe()) {
            return false;
        }
        String clipe = golpe.clipes.get(0);
        UUID id = player.m_20148_();
        // O disparo de braco alterna entre os dois clipes.
        if ("disparo_de_braco".equals(golpe.id) && golpe.clipes.size() >= 2) {
            int lado = LADO_DISPARO.getOrDefault(id, 0);
            clipe = golpe.clipes.get(lado & 1);
            LADO_DISPARO.put(id, lado + 1);
            // When fortaleza breaks, the last-shot time is cleared and the chain is closed.
            // Otherwise the time is recorded so that a following step start can set shootCurta.
            if (GolpesII.atual().ajustes.fortalezaQuebra
                    && NosLutaII.vale(player, "fortaleza_estelar", DivinoServico.agora())) {
                ULTIMO_DISPARO.remove(id);
                NosLutaII.fecharCorrente(player, false);
            } else {
                ULTIMO_DISPARO.put(id, DivinoServico.agora());
            }
        }
        tocar(player, clipe, ESPERA);
        PortaLogicaII.golpeExclusivo(id, golpe.id, null, false, Double.NaN);
        avisar(player, golpe, golpe.id, ArmasServico.estiloEmUso(player), null, false, "");
        return true;
    }

    // Manda a cena do clipe direto ao jogador, com id avulso.
    static void tocar(ServerPlayer player, String clipe, int flags) {
        // Nothing is sent when the player is null or the clip has no index. Each scene gets a
        // fresh random UUID.
        int indice = player == null ? -1 : GolpesII.indiceDoClipe(clipe);
        if (indice < 0) {
            return;
        }
        FightNet.send(new FightSceneS2C(52, UUID.randomUUID(), 0,
                player.m_19879_(), -1, indice, flags, 0, player.m_20182_(),
                player.m_146908_()), player, null);
    }

    /**
     * Runs once per step because of fechado. Only a strike that has a clip is announced, and a
     * chain final that never hit also reports finalErrou with forte.
     */
    private static void fechar(ServerPlayer player, Andamento a) {
        if (a == null || a.fechado) {
            return;
        }
        a.fechado = true;
        UUID id = player.m_20148_();
        if (a.golpe != null && a.golpe.temClipe()) {
            PortaLogicaII.golpeExclusivo(id, a.golpe.id, a.alvo, a.pegou, a.distancia);
            avisar(player, a.golpe, a.golpe.id, a.estilo, a.alvo, a.pegou, a.vira);
        }
        if (a.finalDaCorrente && !a.pegou) {
            PortaLogicaII.finalErrou(id, a.forte);
        }
    }

    /**
     * Without a strike, raca is empty and propriedade is false. The API listeners are still
     * notified when posting the Forge event throws.
     */
    static void avisar(ServerPlayer player, GolpesII.Golpe golpe, String golpeId,
                       String estilo, UUID alvo, boolean pegou, String vira) {
        String raca = golpe != null ? golpe.raca : "";
        boolean propriedade = golpe != null && golpe.propriedade();
        try {
            MinecraftForge.EVENT_BUS.post(new GolpeExclusivoEvent(player, golpeId, raca,
                    estilo, propriedade, alvo, pegou, vira));
        } catch (RuntimeException e) {
            log("evento: " + e);
        }
        // O mesmo aviso pros ouvintes da API.
        LutaDivinaIIApi.avisarOuvintes(player, golpeId, alvo, pegou, vira);
    }

    // ====================================================================
    // numeros do golpe sobre o passo
    // ====================================================================

    // Os numeros originais de cada Passo, para multiplicar sempre sobre eles.
    private static final Map<Passo, double[]> COMPILADO = new WeakHashMap<>();
    /**
     * These caps limit how high a scaled number may go, unless the original is already higher, in
     * which case the original is the limit.
     */
    static final double TETO_DANO = 5.0;
    static final double TETO_POSTURA = 60.0;
    static final double TETO_EMPURRA = 6.0;

    static void aplicarNumeros(Passo passo, GolpesII.Golpe golpe) {
        // A referencia vem do jar guardado.
        aplicarNumeros(passo, golpe, GolpesII.doJarGuardado().golpe(golpe.id));
    }

    // Escala dano, postura e empurra pela razao entre o golpe e o guardado, sem
    // passar do teto (ou do original, se ele ja for maior).
    static synchronized void aplicarNumeros(Passo passo, GolpesII.Golpe golpe,
                                            GolpesII.Golpe guardado) {
        // computeIfAbsent keeps the first numbers it sees for each Passo, so repeated calls never
        // compound. Example: original damage 2 with ratio 3 gives min(5, 6) = 5, and original 8
        // with ratio 0.5 gives min(8, 4) = 4.
        double[] estoque = COMPILADO.computeIfAbsent(passo,
                p -> new double[]{p.dano, p.postura, p.empurra});
        passo.dano = Math.min(Math.max(estoque[0], TETO_DANO), estoque[0] * razao(golpe, guardado, "dano"));
        passo.postura = Math.min(Math.max(estoque[1], TETO_POSTURA), estoque[1] * razao(golpe, guardado, "postura"));
        passo.empurra = Math.min(Math.max(estoque[2], TETO_EMPURRA), estoque[2] * razao(golpe, guardado, "empurra"));
    }

    // Os numeros originais do passo do projetil.
    private static final Map<Passo, double[]> TIRO = new WeakHashMap<>();

    static synchronized void aplicarTiro(Passo passo, GolpesII.Golpe golpe) {
        Passo tiro = passo == null ? null : passo.projPasso;
        if (tiro == null || golpe == null) {
            return;
        }
        // reacao and parada are stored as doubles and cast back to int when restored.
        double[] estoque = TIRO.computeIfAbsent(tiro,
                p -> new double[]{p.dano, p.postura, p.empurra, p.reacao, p.parada});
        // umTiroSo zera os numeros do tiro; sem a flag volta o original.
        boolean umTiroSo = golpe.umTiroSo();
        tiro.dano = umTiroSo ? 0 : estoque[0];
        tiro.postura = umTiroSo ? 0 : estoque[1];
        tiro.empurra = umTiroSo ? 0 : estoque[2];
        tiro.reacao = umTiroSo ? 0 : (int) estoque[3];
        tiro.parada = umTiroSo ? 0 : (int) estoque[4];
    }

    private static double razao(GolpesII.Golpe golpe, GolpesII.Golpe guardado, String campo) {
        double atual = numero(golpe, campo);
        double base = numero(guardado, campo);
        // Gives 1 when the base is not positive or equals the current value. Example: current 1.5
        // over base 1 gives 1.5, and both values are first capped at 3 by numero.
        return base > 0 && atual != base ? atual / base : 1.0;
    }

    // Numero invalido ou ausente vale 1.0; o maximo e 3.0.
    private static double numero(GolpesII.Golpe golpe, String campo) {
        Double d = golpe == null ? null : golpe.numeros.get(campo);
        return d == null || !Double.isFinite(d) || d < 0 ? 1.0 : Math.min(3.0, d);
    }

    // ====================================================================
    // corrente de combo
    // ====================================================================

    /**
     * Numero do elo lido de ".comboN" ou ".comboBN" no id do passo (ate o '_').
     * 0 = nao e elo.
     */
    static int elo(String passoId) {
        if (passoId == null) {
            return 0;
        }
        int at = passoId.lastIndexOf(".combo");
        if (at < 0) {
            return 0;
        }
        String resto = passoId.substring(at + 6);
        if (resto.startsWith("B")) {
            resto = resto.substring(1);
        }
        int corte = resto.indexOf('_');
        if (corte >= 0) {
            resto = resto.substring(0, corte);
        }
        try {
            return Integer.parseInt(resto);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * O passo e o ultimo elo da corrente do estilo ("combo" ou "comboB").
     */
    static boolean finalDaCorrente(LutaDivinaDados dados, String estilo, String passoId) {
        int elo = elo(passoId);
        if (elo <= 0 || estilo == null || dados == null) {
            return false;
        }
        int[] tamanho = CORRENTE.computeIfAbsent(estilo, k -> tamanho(dados, k));
        int dep = passoId.contains(".comboB") ? tamanho[1] : tamanho[0];
        return elo == dep;
    }

    /**
     * A missing style, a non-object entry, or a key that is absent or not an array counts as
     * length 0.
     */
    private static int[] tamanho(LutaDivinaDados dados, String estilo) {
        JsonElement el = dados.estilosArmas.get(estilo);
        JsonObject obj = el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
        int normal = obj != null && obj.has("combo") && obj.get("combo").isJsonArray()
                ? obj.getAsJsonArray("combo").size() : 0;
        int b = obj != null && obj.has("comboB") && obj.get("comboB").isJsonArray()
                ? obj.getAsJsonArray("comboB").size() : 0;
        return new int[]{normal, b};
    }

    @SubscribeEvent
    public static void aoSair(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        ABERTOS.remove(id);
        ULTIMO_DISPARO.remove(id);
        LACO.remove(id);
        LADO_DISPARO.remove(id);
        NosLutaII.esquecer(id);
    }

    @SubscribeEvent
    public static void aoParar(ServerStoppedEvent event) {
        ABERTOS.clear();
        ULTIMO_DISPARO.clear();
        LACO.clear();
        LADO_DISPARO.clear();
        CORRENTE.clear();
        NosLutaII.esquecerTodos();
        ReacaoII.limpar();
    }

    // Esquece os tamanhos de corrente guardados, para recontar depois de mudar os dados.
    public static void esquecerCorrentes() {
        CORRENTE.clear();
    }

    static void log(String mensagem) {
        // Every message goes out as a warning with the [LD2] prefix.
        LogUtils.getLogger().warn("[LD2] {}", mensagem);
    }
}
