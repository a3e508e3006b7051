package com.dragonminez.champions.mundo.herdeiro.cena;

/**
 * Drives two kinds of scene over the shared network channel: a named player's "nomeação", keyed by
 * player UUID, and an arena "Embate", keyed by its eid. All state lives in static concurrent
 * collections. Event hooks and the END-phase server tick read it and prune it.
 */
public final class HerdeiroCenas {

    private HerdeiroCenas() {}

    // tipo de cena no canal compartilhado {@link BossesRede} (id 43)
    public static final int TIPO = 43;
    static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("DMZ/HerdeiroCena");

    // Sessão de nomeação
    static final class Sessao {
        final String sid;
        final String caminho;
        final boolean curta;
        final java.util.UUID jogador;
        final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim;
        final long inicioMs, fimMs;
        final java.util.List<java.util.UUID> observadores;
        boolean shiftAntes;  // estado do agachar no tique anterior (para detectar a borda)
        boolean protege;     // jogador protegido durante a cena (config)

        Sessao(String sid, String caminho, boolean curta, java.util.UUID jogador,
                net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim,
                long inicioMs, long fimMs, java.util.List<java.util.UUID> obs, boolean shiftAntes, boolean protege) {
            this.sid = sid; this.caminho = caminho; this.curta = curta; this.jogador = jogador; this.dim = dim;
            this.inicioMs = inicioMs; this.fimMs = fimMs; this.observadores = obs; this.shiftAntes = shiftAntes; this.protege = protege;
        }
    }

    // Sessão de Embate
    static final class Embate {
        final String eid;
        final String caminho;
        final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim;
        final double[] deus;       // lugar do deus
        final double[] foco;       // ponto médio do Embate
        final long inicioMs;
        final java.util.Set<java.util.UUID> recebem = new java.util.LinkedHashSet<>(); // quem já recebe os pacotes
        volatile boolean fim;
        com.dragonminez.champions.arenas.api.ArenaReserva sala;

        Embate(String eid, String caminho,
                net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim,
                double[] deus, double[] foco, long inicioMs, com.dragonminez.champions.arenas.api.ArenaReserva sala) {
            this.eid = eid; this.caminho = caminho; this.dim = dim; this.deus = deus;
            this.foco = foco; this.inicioMs = inicioMs; this.sala = sala;
        }

        @Override public String toString() {
            return "Embate[" + eid + " " + caminho + (fim ? " fim" : "") + "]";
        }
    }

    // O deus de um Embate encerrado. Quando a nomeação cai perto de onde ele
    // estava há pouco (até um minuto), reaparece no mesmo lugar.
    record UltimoDeus(String caminho, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim,
            double[] deus, long ateMs) {}

    private static final java.util.Map<java.util.UUID, Sessao> SESSOES = new java.util.concurrent.ConcurrentHashMap<>();
    // embates por eid
    private static final java.util.Map<String, Embate> EMBATES = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.List<UltimoDeus> ULTIMOS = new java.util.concurrent.CopyOnWriteArrayList<>();

    private static final java.util.concurrent.atomic.AtomicLong SEQ = new java.util.concurrent.atomic.AtomicLong();
    /**
     * The prefix separates ids from different server runs, and SEQ keeps ids unique within one
     * run. The value is millis modulo 1e9 in base 36, so the prefix repeats roughly every 11.6
     * days.
     */
    private static final String NONCE = Long.toString(System.currentTimeMillis() % 1_000_000_000L, 36);
    /**
     * This is 15 minutes. An Embate older than this is closed by the tick even if embateTermina is
     * never called.
     */
    static final long EMBATE_MAX_MS = 900_000L;

    static String novoId() { return NONCE + "-" + SEQ.incrementAndGet(); }

    // API pública: nomeação comemorativa

    // Toca a cena de nomeação; falso se alguma precondição falhar
    public static boolean nomeacao(net.minecraft.server.level.ServerPlayer player, String id,
                                   boolean curta, String pecaNome) {
        try {
            HerdeiroCenaConfig cfg = HerdeiroCenaConfig.get();
            String caminho = NomeacaoRoteiro.caminho(id);
            if (!cfg.ativo || caminho.isEmpty()) return false;
            if (curta ? !cfg.curta : !cfg.nomeacao) return false;
            if (player == null || player.f_8906_ == null) return false;       // sem conexão
            if (player.m_9232_()) return false;
            if (!player.m_6084_() || player.m_5833_() || player.m_5803_()) return false;
            if (player.m_20159_()) return false;                               // de montaria não roda

            // já em cena: só conta se for o mesmo caminho e ainda não acabou
            Sessao ja = SESSOES.get(player.m_20148_());
            // A repeat call for the same path while the scene still runs reports success without
            // sending anything again. A different path, or a session past its end time, is
            // refused.
            if (ja != null) return ja.caminho.equals(caminho) && System.currentTimeMillis() < ja.fimMs;

            // coexistência por precondição
            if (outraCena(player)) return false;

            // a curta pode tocar mesmo em combate
            if (!curta && emCombate(player, cfg)) return false;

            net.minecraft.server.level.ServerLevel level = player.m_284548_();
            NomeacaoPalco.Mundo mundo = mundo(level);
            double alturaDeus = NomeacaoRoteiro.alturaDeus(caminho);

            // Fora do chão: desce até o chão (até 3 blocos); a curta segue mesmo sem chão.
            double px = player.m_20185_();
            double py = player.m_20186_();
            double pz = player.m_20189_();
            if (!player.m_20096_()) {
                // This searches at most 3 blocks. NaN means no floor was found in that range.
                double chao = NomeacaoPalco.chao(mundo, px, py, pz, 3);
                if (!Double.isNaN(chao)) py = chao;
                else if (!curta) return false; // comemorativa sem chão não sobe
            }

            double[] deus = null;
            // curta: reaproveita o deus de um Embate próximo
            if (curta) deus = deusDoEmbate(caminho, level.m_46472_(), px, py, pz);
            // senão, procura um lugar livre para o deus
            if (deus == null) deus = NomeacaoPalco.lugarDoDeus(mundo, px, py, pz, player.m_146908_(), alturaDeus);
            // curta sem lugar: põe o deus à frente do jogador
            if (deus == null && curta) deus = frente(px, py, pz, player.m_146908_(), 3.2);
            // comemorativa sem lugar: não toca
            if (deus == null) return false;

            // The last argument is true only for a non-blank pecaNome. The payload always carries
            // pecaNome, with "" for null.
            NomeacaoRoteiro.Cena cena = NomeacaoRoteiro.de(caminho, curta, pecaNome != null && !pecaNome.isBlank());
            long agora = System.currentTimeMillis();
            // The end time adds the slack from the config to the scene length. For example, dur
            // 8.5 s with folgaSegundos 1.5 gives agora + 10000 ms.
            long fim = agora + Math.round((cena.dur + cfg.folgaSegundos) * 1000.0);

            // cliente na mesma dimensão e perto o bastante ouve a música
            java.util.List<java.util.UUID> ids = new java.util.ArrayList<>();
            java.util.List<net.minecraft.server.level.ServerPlayer> alvos = new java.util.ArrayList<>();
            // The radius is squared here and compared with the value of m_20275_ below.
            double r2 = cfg.raioObservadores * cfg.raioObservadores;
            for (net.minecraft.server.level.ServerPlayer outro : level.m_6907_()) {
                // The named player is left out here and gets its own copy with eu=true. Players
                // without f_8906_ are skipped.
                if (outro == player || outro.f_8906_ == null) continue;
                if (outro.m_20275_(px, py, pz) <= r2) { ids.add(outro.m_20148_()); alvos.add(outro); }
            }

            String sid = novoId();
            double[] pos = {px, py, pz};
            // The volume of the scene's music scaled by the config factor, sent rounded to 3
            // decimals.
            double vol = cena.musica.volume() * cfg.volumeMusica;

            // marca a sessão ANTES de enviar: jogador/tique/combate leem daqui
            SESSOES.put(player.m_20148_(), new Sessao(sid, caminho, curta, player.m_20148_(),
                    level.m_46472_(), agora, fim, ids, player.m_6144_(), cfg.protecao));

            // The named player's payload and the observers' payload differ only in the eu flag.
            enviar(player, jsonNomeacao(sid, caminho, curta, pecaNome, true, player.m_19879_(), pos, deus, vol));
            String jsonObs = jsonNomeacao(sid, caminho, curta, pecaNome, false, player.m_19879_(), pos, deus, vol);
            for (net.minecraft.server.level.ServerPlayer outro : alvos) enviar(outro, jsonObs);

            LOG.info("[HerdeiroCena] {} nomeado ({}{}), {} observadores",
                    player.m_36316_().getName(), caminho, curta ? ", curta" : "", ids.size());
            return true;
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[HerdeiroCena] nomeação não tocou: {}", e.toString());
            // If the failure happened after the put, this drops the half-started session. Before
            // the put there is nothing under this key, because an existing session returns early
            // above.
            if (player != null) SESSOES.remove(player.m_20148_());
            return false;
        }
    }

    // API pública: Embate

    // quem recebe: os membros da sala + quem estiver dentro da moldura.
    public static Object embateComeca(com.dragonminez.champions.arenas.api.ArenaReserva sala, String id,
                                      net.minecraft.server.level.ServerPlayer lembrado,
                                      net.minecraft.server.level.ServerPlayer desafiante) {
        try {
            HerdeiroCenaConfig cfg = HerdeiroCenaConfig.get();
            String caminho = NomeacaoRoteiro.caminho(id);
            // A null return is a valid handle. embateMomento and embateTermina ignore it.
            if (!cfg.ativo || !cfg.deusNoEmbate || caminho.isEmpty() || sala == null || sala.liberada()) return null;
            net.minecraft.server.level.ServerLevel level = sala.nivel();
            if (level == null) return null;

            double[] foco = focoDoEmbate(sala, lembrado, desafiante);
            double[] deus = lugarNoEmbate(sala, foco);
            Embate embate = new Embate(novoId(), caminho, level.m_46472_(), deus, foco,
                    System.currentTimeMillis(), sala);
            EMBATES.put(embate.eid, embate);
            // The duelists receive packets even if they are not listed as sala members or are
            // outside the bubble.
            if (lembrado != null) embate.recebem.add(lembrado.m_20148_());
            if (desafiante != null) embate.recebem.add(desafiante.m_20148_());

            atualizarRecebedores(embate, true);
            return embate;
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[HerdeiroCena] deus no Embate: {}", e.toString());
            return null;
        }
    }

    public static void embateMomento(Object h, String momento) {
        // The handle is whatever embateComeca returned, including null. Anything other than a live
        // Embate is ignored.
        if (!(h instanceof Embate embate) || embate.fim || momento == null) return;
        try {
            // chegou gente nova ao redor durante a luta: inclui e manda o estado
            atualizarRecebedores(embate, "voltou".equals(momento));
            String json = jsonEmbateMomento(embate.eid, momento);
            for (net.minecraft.server.level.ServerPlayer p : online(embate.recebem, embate.dim)) enviar(p, json);
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[HerdeiroCena] momento {}: {}", momento, e.toString());
        }
    }

    public static void embateTermina(Object h) {
        if (!(h instanceof Embate embate) || embate.fim) return;
        // The flag is set and the Embate removed before anything is sent. A second call from
        // pararTudo or from the tick then returns early, and the volatile flag makes embateMomento
        // on another thread see the end.
        embate.fim = true;
        EMBATES.remove(embate.eid);
        try {
            ULTIMOS.add(new UltimoDeus(embate.caminho, embate.dim, embate.deus,
                    System.currentTimeMillis() + 60_000L));
            while (ULTIMOS.size() > 8) ULTIMOS.remove(0);
            String json = jsonEmbateFim(embate.eid);
            for (net.minecraft.server.level.ServerPlayer p : online(embate.recebem, embate.dim)) enviar(p, json);
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[HerdeiroCena] fim do Embate: {}", e.toString());
        } finally {
            // Runs even if a send fails. With sala null, later atualizarRecebedores calls skip the
            // membership and bubble scans.
            embate.sala = null;
        }
    }

    // Encerra todas as cenas e Embates. Chamado ao desligar o servidor, para
    // a tela do cliente nunca ficar presa.
    public static void pararTudo() {
        try {
            // Iterate over snapshots, because encerrar and embateTermina remove entries from these
            // maps as they run.
            for (Sessao s : new java.util.ArrayList<>(SESSOES.values())) encerrar(s, true);
            for (Embate e : new java.util.ArrayList<>(EMBATES.values())) embateTermina(e);
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[HerdeiroCena] parar tudo: {}", e.toString());
        } finally {
            // The maps are cleared even if a send above threw. This also drops the gods
            // embateTermina just added to ULTIMOS.
            SESSOES.clear();
            EMBATES.clear();
            ULTIMOS.clear();
        }
    }

    public static boolean emCena(net.minecraft.server.level.ServerPlayer p) {
        Sessao s = p == null || SESSOES.isEmpty() ? null : SESSOES.get(p.m_20148_());
        // The fimMs check matters because an expired session stays in the map until the next END
        // tick removes it.
        return s != null && System.currentTimeMillis() < s.fimMs;
    }

    static boolean protegido(net.minecraft.world.entity.Entity e) {
        if (e instanceof net.minecraft.server.level.ServerPlayer sp && !SESSOES.isEmpty()) {
            Sessao s = SESSOES.get(sp.m_20148_());
            return s != null && s.protege && System.currentTimeMillis() < s.fimMs;
        }
        return false;
    }

    // TIQUE: fim da cena por duração, AGACHAR e jogador que sumiu/morreu/trocou de mundo

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void tique(net.minecraftforge.event.TickEvent.ServerTickEvent ev) {
        if (ev.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        if (SESSOES.isEmpty() && EMBATES.isEmpty() && ULTIMOS.isEmpty()) return;
        try {
            net.minecraft.server.MinecraftServer server = ev.getServer();
            long agora = System.currentTimeMillis();
            for (Sessao s : new java.util.ArrayList<>(SESSOES.values())) {
                net.minecraft.server.level.ServerPlayer p = server.m_6846_().m_11259_(s.jogador);
                // Dimension keys are compared by reference here and in online and deusDoEmbate.
                // This relies on Minecraft interning ResourceKey instances.
                if (p == null || !p.m_6084_() || p.m_9232_() || p.m_9236_().m_46472_() != s.dim) {
                    encerrar(s, true); // saiu/morreu/trocou mundo: distribui o encerramento do que restou
                    continue;
                }
                if (agora >= s.fimMs) { encerrar(s, false); continue; } // fim natural: sem aviso
                boolean shift = p.m_6144_();
                // agachar (na borda) encerra a cena e avisa a todos; só vale a partir de 600 ms do início
                if (shift && !s.shiftAntes && agora - s.inicioMs >= 600) { encerrar(s, true); continue; }
                // shiftAntes starts from the same call at session creation. A key already held
                // when the scene starts therefore needs a release and a fresh press to end it.
                s.shiftAntes = shift;
            }
            if (!EMBATES.isEmpty()) {
                for (Embate e : new java.util.ArrayList<>(EMBATES.values())) {
                    if (agora - e.inicioMs > EMBATE_MAX_MS) embateTermina(e); // rede de segurança: nunca fica aberto
                }
            }
            if (!ULTIMOS.isEmpty()) ULTIMOS.removeIf(d -> agora > d.ateMs());
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[HerdeiroCena] passo: {}", e.toString());
        }
    }

    // Remove a sessão e (se avisar) manda FIM ao jogador e aos observadores.
    static void encerrar(Sessao s, boolean avisar) {
        if (s == null) return;
        // Only the caller whose remove succeeds sends FIM. For example, death followed by the tick
        // never notifies twice, and encerrar(null) is a no-op for the hooks below.
        if (SESSOES.remove(s.jogador) == null) return;
        if (!avisar) return;
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        String json = jsonFim(s.sid);
        net.minecraft.server.level.ServerPlayer p0 = server.m_6846_().m_11259_(s.jogador);
        if (p0 != null) enviar(p0, json);
        // Observers were fixed when the scene started. Players who came near later never get FIM,
        // just as they never got the start.
        for (java.util.UUID oid : s.observadores) {
            net.minecraft.server.level.ServerPlayer p = server.m_6846_().m_11259_(oid);
            if (p != null) enviar(p, json);
        }
    }

    // PROTEÇÃO. Barato: sem sessões, cada hook sai no primeiro if.

    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void ataque(net.minecraftforge.event.entity.living.LivingAttackEvent ev) {
        if (SESSOES.isEmpty()) return;
        // dano RECEBIDO (alvo) OU infligido (agressor/direta do fonte) — quem protege não toca em ninguém
        if (protegido(ev.getEntity()) || protegido(ev.getSource().m_7639_())
                || protegido(ev.getSource().m_7640_())) ev.setCanceled(true);
    }

    // Dano exato do Champions chega por este evento, não por LivingAttackEvent.
    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void exato(com.dragonminez.champions.api.event.ChampionsExactDamageEvent ev) {
        if (SESSOES.isEmpty()) return;
        if (protegido(ev.getTarget()) || protegido(ev.getAttacker())) ev.setCanceled(true);
    }

    // mobs não miram o protegido
    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void alvo(net.minecraftforge.event.entity.living.LivingChangeTargetEvent ev) {
        if (SESSOES.isEmpty()) return;
        if (protegido(ev.getNewTarget())) ev.setCanceled(true);
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void saiu(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent ev) {
        if (SESSOES.isEmpty() || ev.getEntity() == null) return;
        encerrar(SESSOES.get(ev.getEntity().m_20148_()), true);
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void trocouMundo(net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent ev) {
        if (SESSOES.isEmpty() || ev.getEntity() == null) return;
        encerrar(SESSOES.get(ev.getEntity().m_20148_()), true);
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void morreu(net.minecraftforge.event.entity.living.LivingDeathEvent ev) {
        if (SESSOES.isEmpty()) return;
        if (ev.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp) encerrar(SESSOES.get(sp.m_20148_()), true);
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void parando(net.minecraftforge.event.server.ServerStoppingEvent ev) {
        pararTudo(); // desligar o servidor: ninguém fica de tela cheia
    }

    // IMPLEMENTAÇÃO: coexistência, combate, lugar do deus e rede

    static boolean outraCena(net.minecraft.server.level.ServerPlayer player) {
        // Each check has its own try, so a failing or absent integration counts as "no other
        // scene" and does not block the rest.
        try { if (com.dragonminez.champions.bossfight.BossFightService.emCena(player)) return true; }
        catch (RuntimeException | LinkageError ignored) {}
        try { if (com.dragonminez.champions.combat.ChampionsCinematicService.isActive(player)) return true; }
        catch (RuntimeException | LinkageError ignored) {}
        try { if (com.dragonminez.champions.natal.show.servidor.NatalShowApi.emShow(player)) return true; }
        catch (RuntimeException | LinkageError ignored) {}
        return false;
    }

    static boolean emCombate(net.minecraft.server.level.ServerPlayer player, HerdeiroCenaConfig cfg) {
        // The window goes from seconds to ticks at 20 per second; for example, 5 s gives 100. A
        // zero or negative setting turns the combat check off.
        int ticksJanela = (int) Math.round(cfg.combateSegundos * 20.0);
        if (ticksJanela <= 0) return false;
        int agora = player.f_19797_;
        if (player.m_21188_() != null && agora - player.m_21213_() < ticksJanela) return true;
        return player.m_21214_() != null && agora - player.m_21215_() < ticksJanela;
    }

    /** Adapta o ServerLevel às duas consultas de que o lugar do deus precisa. */
    @SuppressWarnings("deprecation")
    static NomeacaoPalco.Mundo mundo(net.minecraft.server.level.ServerLevel level) {
        return new NomeacaoPalco.Mundo() {
            // One mutable position is shared by both queries, so each Mundo instance must stay on
            // one thread. Every mundo call builds a fresh one.
            final net.minecraft.core.BlockPos.MutableBlockPos bp = new net.minecraft.core.BlockPos.MutableBlockPos();
            @Override public boolean livre(int x, int y, int z) {
                bp.m_122178_(x, y, z);
                if (!level.m_46749_(bp)) return false;
                net.minecraft.world.level.block.state.BlockState state = level.m_8055_(bp);
                return state.m_60812_(level, bp).m_83281_() && state.m_60819_().m_76178_();
            }
            @Override public boolean piso(int x, int y, int z) {
                bp.m_122178_(x, y, z);
                if (!level.m_46749_(bp)) return false;
                return level.m_8055_(bp).m_60783_(level, bp, net.minecraft.core.Direction.UP);
            }
        };
    }

    static double[] frente(double px, double py, double pz, float yaw, double dist) {
        double rad = Math.toRadians(yaw);
        // Yaw is in degrees. Yaw 0 with dist 3.2 gives (px, py, pz + 3.2), and yaw 90 gives (px -
        // 3.2, py, pz).
        return new double[]{px - Math.sin(rad) * dist, py, pz + Math.cos(rad) * dist};
    }

    /** O deus mais próximo do MESMO caminho e mundo, entre os Embates abertos e os encerrados há
     * pouco, dentro de 24 blocos: a nomeação cai no lugar do deus que o jogador acabou de ver. */
    static double[] deusDoEmbate(String caminho, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim,
                                  double px, double py, double pz) {
        double[] melhor = null;
        double melhorD = 576.0; // 24 blocos ao quadrado
        for (Embate e : EMBATES.values()) {
            if (e.caminho.equals(caminho) && e.dim == dim) {
                double d = dist2(e.deus, px, py, pz);
                if (d < melhorD) { melhorD = d; melhor = e.deus; }
            }
        }
        long agora = System.currentTimeMillis();
        for (UltimoDeus u : ULTIMOS) {
            if (u.caminho().equals(caminho) && u.dim() == dim && agora <= u.ateMs()) {
                double d = dist2(u.deus(), px, py, pz);
                if (d < melhorD) { melhorD = d; melhor = u.deus(); }
            }
        }
        // Callers get a copy, so they cannot move the stored god of an Embate or an UltimoDeus.
        // Because the comparison is strict, an open Embate wins a tie against a recent one.
        return melhor == null ? null : melhor.clone();
    }

    static double dist2(double[] deus, double px, double py, double pz) {
        double dx = deus[0] - px, dy = deus[1] - py, dz = deus[2] - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Ponto médio entre os duelistas (na altura do mais baixo); sem eles, o centro da moldura,
     * um bloco acima do fundo. */
    static double[] focoDoEmbate(com.dragonminez.champions.arenas.api.ArenaReserva sala,
                                  net.minecraft.server.level.ServerPlayer a,
                                  net.minecraft.server.level.ServerPlayer b) {
        // If the duelists are in different levels, or either is missing, the frame centre is used
        // instead.
        if (a != null && b != null && a.m_9236_() == b.m_9236_()) {
            return new double[]{(a.m_20185_() + b.m_20185_()) / 2.0,
                    Math.min(a.m_20186_(), b.m_20186_()), (a.m_20189_() + b.m_20189_()) / 2.0};
        }
        net.minecraft.world.phys.AABB lim = sala.limites();
        // Example: bounds x 0..20, minY 64, z 0..10 give focus (10, 65, 5).
        return new double[]{(lim.f_82288_ + lim.f_82291_) / 2.0, lim.f_82289_ + 1.0,
                (lim.f_82290_ + lim.f_82293_) / 2.0};
    }

    /** Onde o deus nasce: o marcador "espectador" da moldura manda; sem marcador, o lado oposto
     * ao foco no eixo mais longo da sala, a 2 blocos da parede. */
    static double[] lugarNoEmbate(com.dragonminez.champions.arenas.api.ArenaReserva sala, double[] foco) {
        // "espectador", senão o primeiro "espectador.*", senão "camera.aberta"
        com.dragonminez.champions.arenas.api.Marcador espec =
                sala.marcador("espectador").orElse(null);
        if (espec == null) {
            java.util.List<com.dragonminez.champions.arenas.api.Marcador> esps =
                    sala.marcadores("espectador.");
            if (!esps.isEmpty()) espec = esps.get(0);
        }
        if (espec == null) {
            espec = sala.marcador("camera.aberta").orElse(null);
        }
        if (espec != null) {
            net.minecraft.world.phys.Vec3 v = espec.posicao();
            return new double[]{v.f_82479_, v.f_82480_, v.f_82481_};
        }
        net.minecraft.world.phys.AABB lim = sala.limites();
        double cx = (lim.f_82288_ + lim.f_82291_) / 2.0;
        double cz = (lim.f_82290_ + lim.f_82293_) / 2.0;
        // Half the width minus 2 blocks, but never less than 1. Width 30 gives 13, and width 4
        // gives 0, which is raised to 1.
        double folgaX = Math.max(1.0, (lim.f_82291_ - lim.f_82288_) / 2.0 - 2.0);
        double folgaZ = Math.max(1.0, (lim.f_82293_ - lim.f_82290_) / 2.0 - 2.0);
        // eixo mais longo, do lado oposto ao foco
        if (folgaX >= folgaZ) {
            return new double[]{foco[0] < cx ? cx + folgaX : cx - folgaX, foco[1], cz};
        }
        return new double[]{cx, foco[1], foco[2] < cz ? cz + folgaZ : cz - folgaZ};
    }

    /** (Re)dispara o setup do Embate para quem está na sala ou perto da moldura. {@code todos} = manda o
     * estado ao grupo inteiro; senão só para quem acabou de entrar. O tempo do Embate vai junto. */
    static void atualizarRecebedores(Embate embate, boolean todos) {
        com.dragonminez.champions.arenas.api.ArenaReserva sala = embate.sala;
        java.util.Set<java.util.UUID> novos = new java.util.LinkedHashSet<>();
        if (sala != null && !sala.liberada()) {
            try {
                for (java.util.UUID id : sala.membros()) if (embate.recebem.add(id)) novos.add(id);
            } catch (RuntimeException ignored) {}
            net.minecraft.server.level.ServerLevel level = sala.nivel();
            if (level != null) {
                net.minecraft.world.phys.AABB bolha = sala.limites().m_82400_(16.0); // folga à moldura
                for (net.minecraft.server.level.ServerPlayer p : level.m_6907_()) {
                    // add returns false for a UUID already present, so novos holds only first-time
                    // recipients. recebem only grows.
                    if (bolha.m_82390_(p.m_20182_()) && embate.recebem.add(p.m_20148_())) novos.add(p.m_20148_());
                }
            }
        }
        // Newcomers get the elapsed time so they can join mid-scene. jsonEmbate clamps a negative
        // value, for example after the clock steps back, to 0.
        long ms = System.currentTimeMillis() - embate.inicioMs;
        String json = jsonEmbate(embate.eid, embate.caminho, embate.deus, embate.foco, ms);
        for (net.minecraft.server.level.ServerPlayer p : online(embate.recebem, embate.dim)) {
            if (!todos && !novos.contains(p.m_20148_())) continue;
            enviar(p, json);
        }
    }

    /** Recebedores ainda conectados, na dimensão do Embate. */
    static java.util.List<net.minecraft.server.level.ServerPlayer> online(java.util.Set<java.util.UUID> ids,
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim) {
        java.util.List<net.minecraft.server.level.ServerPlayer> out = new java.util.ArrayList<>();
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null) return out;
        for (java.util.UUID id : ids) {
            net.minecraft.server.level.ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null && p.m_9236_().m_46472_() == dim) out.add(p);
        }
        return out;
    }

    // REDE: JSON puro.

    static void enviar(net.minecraft.server.level.ServerPlayer alvo, String json) {
        // A send failure is swallowed, so enviar never throws into a loop over recipients.
        try { com.dragonminez.champions.bosses.rede.BossesRede.enviarCompartilhado(alvo, TIPO, json); }
        catch (RuntimeException | LinkageError e) { /* falha de envio é ignorada */ }
    }

    static String jsonNomeacao(String sid, String caminho, boolean curta, String pecaNome, boolean eu,
                               int alvoEid, double[] pos, double[] deus, double vol) {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("fx", "herdeiro.nomeacao");
        json.addProperty("sid", sid);
        json.addProperty("cam", caminho);
        json.addProperty("curta", curta);
        json.addProperty("peca", pecaNome == null ? "" : pecaNome);
        json.addProperty("eu", eu);
        json.addProperty("alvo", alvoEid);
        json.add("p", arr(pos));
        json.add("g", arr(deus));
        json.addProperty("vol", Math.round(vol * 1000.0) / 1000.0);
        return json.toString();
    }

    static String jsonFim(String sid) {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("fx", "herdeiro.fim");
        json.addProperty("sid", sid);
        return json.toString();
    }

    static String jsonEmbate(String eid, String caminho, double[] deus, double[] foco, long ms) {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("fx", "herdeiro.embate");
        json.addProperty("eid", eid);
        json.addProperty("cam", caminho);
        json.add("g", arr(deus));
        json.add("foco", arr(foco));
        json.addProperty("ms", Math.max(0L, ms));
        return json.toString();
    }

    static String jsonEmbateMomento(String eid, String momento) {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("fx", "herdeiro.embate.m");
        json.addProperty("eid", eid);
        json.addProperty("m", momento);
        return json.toString();
    }

    static String jsonEmbateFim(String eid) {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("fx", "herdeiro.embate.fim");
        json.addProperty("eid", eid);
        return json.toString();
    }

    private static com.google.gson.JsonArray arr(double[] values) {
        com.google.gson.JsonArray a = new com.google.gson.JsonArray();
        // Rounds to 3 decimals to keep the payload short; 12.345678 becomes 12.346.
        for (double v : values) a.add(Math.round(v * 1000.0) / 1000.0);
        return a;
    }
}
