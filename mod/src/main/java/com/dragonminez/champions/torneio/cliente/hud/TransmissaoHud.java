/*
 * Draws the spectator broadcast HUD every frame for a viewer on side 0 with the clean audience
 * view active. desenhar first resets per-match state through esquecer when the match changes or
 * the viewer no longer qualifies, then checks visibility. FFA matches go to the FFA painter. Other
 * matches get a TransmissaoQuadro.Contexto filled from the round counts, the fighter cards, ranked
 * or tournament data and the camera plan, which is then painted as background, portraits and
 * foreground. Static fields carry timing across frames: previous round counts that start the pop
 * and glow animations, frame timestamps for the entry animation and dt, and a per-fighter Estado
 * keyed by UUID.
 */
package com.dragonminez.champions.torneio.cliente.hud;

import com.dragonminez.champions.ranqueada.cliente.RanqCliente;
import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.cliente.cena.CameraEspectador;
import com.dragonminez.champions.torneio.cliente.cena.Retrato;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.champions.torneio.comum.ChaveVista;
import com.dragonminez.champions.torneio.comum.ConfrontoVista;
import com.dragonminez.champions.torneio.comum.PartidaVista;
import com.dragonminez.champions.torneio.comum.TorneioResumo;
import com.dragonminez.client.events.ChampionsPanelData;
import com.dragonminez.client.events.ChampionsPlayerBarsEvent;
import com.dragonminez.client.gui.hud.CombatResourceMotion;
import com.dragonminez.client.gui.hud.PortraitHudTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.TransformationsHelper;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * HUD de TRANSMISSÃO do modo assistir. Junta o estado que o cliente já tem —
 * {@link TorneioClienteEstado#partida()}, {@link ChampionsPanelData#capture(net.minecraft.world.entity.player.Player)}
 * (barras de vida/ki animadas por {@link CombatResourceMotion}), a forma ativa e o retrato
 * ({@link Retrato}) — e o repassa a {@link TransmissaoQuadro} e {@link TransmissaoPintor}.
 * Em FFA pinta a variante de {@link FfaPintor}.
 */
@OnlyIn(Dist.CLIENT)
public final class TransmissaoHud {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private TransmissaoHud() {
    }

    /** Retratos ligados por padrão; {@code -Ddragonminez.plateia.retrato=false} desliga. */
    static final boolean RETRATO =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.plateia.retrato", "true").trim());

    /** Estado por lutador: barras animadas e troca de forma entre quadros. */
    private static final class Estado {
        /**
         * Each update call moves these bars toward vidaLida and kiLido using the frame's dt. The
         * card reads the front, ghost, damage and recovery values from them.
         */
        final CombatResourceMotion vida = new CombatResourceMotion();
        final CombatResourceMotion ki = new CombatResourceMotion();
        /**
         * Key in the form race|form|stack form|language from the last successful read. Empty means
         * nothing has been read yet, which lets forma skip the swap animation on the first read.
         */
        String formaChave = "";
        String forma = "";
        /**
         * Plain RGB with the alpha bits masked off; it stays white until a form is read.
         */
        int corForma = 0xFFFFFF;
        boolean transformado;
        /** {@code currentTimeMillis} da troca em curso, {@code -1} = sem troca. */
        long trocaDesde = -1L;
        /** Último valor LIDO (a animação do {@code CombatResourceMotion} persegue este). */
        float vidaLida = 1f;
        float kiLido = 1f;
    }

    /**
     * Keeps each fighter's animation state across frames. esquecer clears it, and lutadores prunes
     * it once it grows past 16 entries.
     */
    private static final Map<UUID, Estado> ESTADOS = new HashMap<>();
    /** Chaves (torneio:partida) cuja chave do torneio JÁ foi pedida — pedido uma vez só. */
    private static final Set<String> CHAVE_PEDIDA = new HashSet<>();

    /**
     * The match whose state is currently held. desenhar resets everything when the incoming match
     * id differs from it.
     */
    private static UUID partidaAtual;
    private static int roundsA;
    private static int roundsB;
    /**
     * -1 means no round count has been seen yet. The first call to rounds then records the counts
     * without starting any pop or glow.
     */
    private static int roundsTotal = -1;

    /**
     * Start times in currentTimeMillis for the per-side round animations; -1 means inactive.
     */
    private static long popA = -1L;
    private static long popB = -1L;
    private static long brilhoA = -1L;
    private static long brilhoB = -1L;
    /**
     * Last frame's nanoTime, used to compute dt. When it is 0, the next frame gets dt 0 instead of
     * a huge gap.
     */
    private static long ultimoNs;
    private static long ultimoQuadroMs;
    /** Quando a cena entrou em quadro (anima a entrada). */
    private static long entrouEm = -1L;

    /** Quando o último (modo|plano) mudou, e qual era. */
    private static long mudouEm;
    private static String faixaAntes = "";

    /**
     * Durations in milliseconds: the entry slide, the round pop, the round glow decay, and a
     * fighter's form swap.
     */
    private static final long ENTRADA_MS = 380L;
    private static final long POP_MS = 520L;
    private static final long BRILHO_MS = 1300L;
    private static final long TROCA_MS = 520L;

    /** Tempo que a faixa fica totalmente acesa após uma mudança de plano. */
    private static final long FAIXA_ACESA_MS = 6000L;

    /** Ativa para o espectador (lado 0) com a plateia limpa. */
    public static boolean ativa() {
        // Uses the same three conditions as the first guard in desenhar.
        PartidaVista p = TorneioClienteEstado.partida();
        return p != null && p.meuLado() == 0 && PlateiaTelaLimpa.ativa();
    }

    /**
     * Called every frame. It resets state for a new match or an ineligible viewer before checking
     * visibility, so a hidden HUD still tracks which match it belongs to.
     */
    public static void desenhar(ForgeGui gui, GuiGraphics g, float deltaParcial, int W, int H) {
        Minecraft mc = Minecraft.m_91087_();
        PartidaVista p = TorneioClienteEstado.partida();
        if (p == null || p.meuLado() != 0 || !PlateiaTelaLimpa.ativa()) {
            esquecer();
            return;
        }
        // The reset runs before the new id is stored, so fighter states and round counts from the
        // previous match never carry over.
        if (!p.partidaId().equals(partidaAtual)) {
            esquecer();
            partidaAtual = p.partidaId();
        }
        long agora = System.currentTimeMillis();
        // A hidden frame returns before ultimoQuadroMs is updated. If the HUD reappears after more
        // than 300ms, the entry animation plays again.
        if (!visivel(mc, p)) {
            return;
        }
        // When the spectator screen is open, FFA is skipped here and the bottom band is hidden.
        boolean espectadorVivo = mc.f_91080_ instanceof PlateiaTela;
        if (PlacarHud.ehFfa(p)) {
            // com a PlateiaTela aberta o FFA não é desenhado aqui
            if (!espectadorVivo) {
                ffa(g, p, W, H, agora);
            }
            return;
        }
        // For example, a 500ms gap since the last drawn frame sets entrouEm to now, so entrada
        // restarts at 0 and reaches 1 after 380ms.
        if (agora - ultimoQuadroMs > 300L) {
            entrouEm = agora; // primeiro quadro depois de um hiato = cena nova entrando
        }
        ultimoQuadroMs = agora;
        long quadroNs = System.nanoTime();
        // dt is in seconds and capped at 0.25. A 40ms gap gives 0.04, while a 2s stall still gives
        // only 0.25, so the bars do not jump all at once.
        float dt = ultimoNs == 0L ? 0f : Math.min(0.25f, (quadroNs - ultimoNs) / 1_000_000_000f);
        ultimoNs = quadroNs;

        TextosMc T = TextosMc.INSTANCIA;
        long servidorAgora = TorneioClienteEstado.servidorAgora();
        // This must run before ctx.popA and ctx.brilhoA are computed below, so a round won this
        // frame animates immediately.
        rounds(p, agora);

        TransmissaoQuadro.Contexto ctx = new TransmissaoQuadro.Contexto();
        ctx.v = p;
        ctx.servidorAgora = servidorAgora;
        ctx.W = W;
        ctx.H = H;
        ctx.lutadores = lutadores(mc, p, dt, agora);
        ctx.seguido = PlacarHud.seguido(p);
        // Ranked matches take the watch JSON (which may be null) and the ranked classification.
        // All other matches fill the bracket type, clans and tournament name through torneio.
        if (TransmissaoQuadro.ranqueada(p)) {
            JsonObject ranq = ranqDaPartida(p);
            ctx.ranq = ranq;
            ctx.clas = TransmissaoQuadro.clasRanqueada(ranq);
        } else {
            torneio(p, ctx);
        }
        // a faixa só aparece fora da PlateiaTela e fora da fase 0
        ctx.faixa = !espectadorVivo && p.fase() != 0;
        byte modo = CameraEspectador.modo();
        String nomeDoPlano = modo == 1
                ? PlacarHud.nomeDe(CameraEspectador.alvo()) : "";
        ctx.plano = PlateiaPintor.textoPlano(T, modo, CameraEspectador.rotuloDoPlano(), nomeDoPlano);
        ctx.teclas = PlateiaControle.teclas(T);
        // mudou o plano → a faixa volta a acender
        String assinatura = modo + "|" + ctx.plano;
        if (!assinatura.equals(faixaAntes)) {
            faixaAntes = assinatura;
            mudouEm = agora;
        }
        ctx.faixaAlfa = faixaAlfa(agora - mudouEm);
        // Example: 190ms after entering, entrada is 190/380 = 0.5.
        ctx.entrada = Math.min(1f, (agora - entrouEm) / (float) ENTRADA_MS);
        ctx.popA = fase(popA, agora, POP_MS);
        ctx.popB = fase(popB, agora, POP_MS);
        ctx.brilhoA = brilho(brilhoA, agora);
        ctx.brilhoB = brilho(brilhoB, agora);

        PincelGui pincel = new PincelGui(g, 1f, agora);
        TransmissaoPintor.Quadro q = TransmissaoQuadro.montar(pincel, T, ctx);
        TransmissaoPintor.fundo(pincel, q);
        // The threshold is compared against the entry value of the assembled frame, not the raw
        // ctx value.
        if (q.entrada >= 0.6f) { // o retrato só nasce quando a entrada está quase completa
            retratos(mc, g, q, deltaParcial);
        }
        // The try/finally pops the pose pushed here even if frente throws, so later HUD layers
        // keep their transform.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0f, 0f, 250f); // a frente fica acima do resto da HUD
        try {
            TransmissaoPintor.frente(pincel, q);
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    private static boolean visivel(Minecraft mc, PartidaVista p) {
        // Phase 1 never shows the broadcast.
        if (p.fase() == 1) {
            return false;
        }
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_) {
            return false;
        }
        // Any open screen other than chat or PlateiaTela hides the HUD.
        if (mc.f_91080_ != null && !(mc.f_91080_ instanceof ChatScreen) && !(mc.f_91080_ instanceof PlateiaTela)) {
            return false;
        }
        // Both gates belong to other HUD code. If either throws or fails to link, the HUD stays
        // visible instead of disappearing.
        try {
            if (TabListGate.hidesHudTransmissao()) {
                return false;
            }
            if (ChampionsPlayerBarsEvent.sceneOwnsScreen()) {
                return false;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // gate alheio ilegível: a HUD continua visível
        }
        return true;
    }

    /**
     * Alfa da faixa conforme a idade da última mudança de plano. Até {@link #FAIXA_ACESA_MS}
     * fica totalmente acesa; depois apaga em 900ms até o piso de 55%.
     */
    static float faixaAlfa(long idadeMs) {
        // At 6000ms or less the band is fully lit. From 6900ms on, the input to sai is clamped at
        // 1, so the alpha stops changing.
        if (idadeMs <= FAIXA_ACESA_MS) {
            return 1f;
        }
        float k = TransmissaoPintor.sai(Math.min(1f, (idadeMs - FAIXA_ACESA_MS) / 900f));
        return 1f - 0.45f * k;
    }

    /**
     * Returns progress from 0 to 1 inside the window, or -1 when never started or expired.
     * Example: started 260ms ago with a 520ms window gives 0.5; at 520ms or later it gives -1.
     */
    private static float fase(long inicio, long agora, long vidaMs) {
        return inicio >= 0L && agora - inicio < vidaMs ? (agora - inicio) / (float) vidaMs : -1f;
    }

    /**
     * Decays linearly from 1 to 0. Example: 650ms into the 1300ms window gives 0.5. It returns 0
     * when inactive or expired.
     */
    private static float brilho(long inicio, long agora) {
        return inicio < 0L || agora - inicio >= BRILHO_MS
                ? 0f : 1f - (agora - inicio) / (float) BRILHO_MS;
    }

    /**
     * Compares each side's round count with the previous frame to start the pop and glow and to
     * cancel form swaps.
     */
    private static void rounds(PartidaVista p, long agora) {
        int a = p.a().rounds().length;
        int b = p.b().rounds().length;
        // Skipped on the first frame of a match, so joining mid-match does not animate rounds that
        // were already won.
        if (roundsTotal >= 0) {
            if (a > roundsA) {
                popA = agora;
                brilhoA = agora;
            }
            if (b > roundsB) {
                popB = agora;
                brilhoB = agora;
            }
            // Any change in the total, up or down, cancels swaps in progress.
            if (a + b != roundsTotal) {
                // a contagem de rounds mudou: cancela as trocas de forma em curso
                for (Estado e : ESTADOS.values()) {
                    e.trocaDesde = -1L;
                }
            }
        }
        // A lower total wipes all four animations. This also clears a pop started just above if
        // one side gained while the other lost more.
        if (roundsTotal >= 0 && a + b < roundsTotal) {
            brilhoA = brilhoB = popA = popB = -1L; // rounds diminuíram: apaga pop e brilho
        }
        // Stored for the next frame's comparison.
        roundsA = a;
        roundsB = b;
        roundsTotal = a + b;
    }

    private static Map<UUID, TransmissaoPintor.Lutador> lutadores(
            Minecraft mc, PartidaVista p, float dt, long agora) {
        Map<UUID, TransmissaoPintor.Lutador> out = new HashMap<>();
        for (List<UUID> jogadores : List.of(p.a().jogadores(), p.b().jogadores())) {
            // Only the first two players of each side get a card. Players missing from the level
            // are skipped, but their Estado is kept.
            for (int i = 0; i < jogadores.size() && i < 2; i++) {
                UUID id = jogadores.get(i);
                Player remoto = mc.f_91073_ == null ? null : mc.f_91073_.m_46003_(id);
                if (remoto == null) {
                    continue; // fora do nível: sem card
                }
                TransmissaoPintor.Lutador l = ler(remoto, ESTADOS.computeIfAbsent(id, k -> new Estado()),
                        dt, agora);
                if (l != null) {
                    out.put(id, l);
                }
            }
        }
        // Pruning happens only above 16 entries. It then keeps just the fighters read this frame,
        // dropping anyone temporarily out of the level.
        if (ESTADOS.size() > 16) {
            ESTADOS.keySet().retainAll(out.keySet());
        }
        return out;
    }

    private static TransmissaoPintor.Lutador ler(
            net.minecraft.world.entity.player.Player player, Estado e, float dt, long agora) {
        TransmissaoPintor.Lutador l = new TransmissaoPintor.Lutador();
        l.id = player.m_20148_();
        l.nome = player.m_36316_().getName();
        ChampionsPanelData panel;
        // If capture throws, the previous fractions stay and the posture-broken flag keeps its
        // default.
        try {
            panel = ChampionsPanelData.capture(player);
        } catch (RuntimeException | LinkageError ignored) {
            panel = null; // dados ilegíveis: ficam os últimos valores lidos
        }
        if (panel != null) {
            // A fraction is taken only when both current and maximum are present. Otherwise the
            // last value stays, which starts at 1 (full).
            if (panel.health() != null && panel.health().current() != null && panel.health().maximum() != null) {
                e.vidaLida = panel.health().fraction();
            }
            if (panel.ki() != null && panel.ki().present() && panel.ki().current() != null
                    && panel.ki().maximum() != null) {
                e.kiLido = panel.ki().fraction();
            }
            l.guardaQuebrada = panel.postureBroken();
        }
        if (!player.m_6084_()) {
            e.vidaLida = 0f; // morto zera a barra
        }
        // update runs every frame even with unchanged values, so ghost and damage segments keep
        // easing.
        e.vida.update(e.vidaLida, dt);
        e.ki.update(e.kiLido, dt);
        l.vida = e.vida.front();
        l.vidaFantasma = e.vida.ghost();
        l.vidaDano = e.vida.damage();
        l.vidaCura = e.vida.recovery();
        l.ki = e.ki.front();
        forma(player, e, agora);
        l.forma = e.forma;
        l.corForma = e.corForma;
        l.transformado = e.transformado;
        // Swap progress follows the same rule as fase: 0 to 1 within 520ms of trocaDesde,
        // otherwise -1.
        l.trocaForma = e.trocaDesde >= 0L && agora - e.trocaDesde < TROCA_MS
                ? (agora - e.trocaDesde) / (float) TROCA_MS : -1f;
        l.comRetrato = RETRATO;
        return l;
    }

    /** Forma + cor da aura, relidas só quando a chave (raça|forma|forma empilhada|idioma) muda. */
    private static void forma(net.minecraft.world.entity.player.Player player, Estado e, long agora) {
        // Without readable stats the previous form, colour and flag stay as they were.
        StatsData stats;
        try {
            stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        } catch (RuntimeException | LinkageError ignored) {
            stats = null;
        }
        if (stats == null) {
            return;
        }
        try {
            com.dragonminez.common.stats.character.Character character = stats.getCharacter();
            String race = String.valueOf(character.getRaceName()).toLowerCase(Locale.ROOT);
            String key = race + "|" + character.getActiveFormGroup() + "." + character.getActiveForm()
                    + "|" + character.getActiveStackFormGroup() + "." + character.getActiveStackForm()
                    + "|" + Minecraft.m_91087_().f_91066_.f_92075_;
            // An unchanged key skips translation and colour parsing every frame.
            if (key.equals(e.formaChave)) {
                return;
            }
            boolean primeira = e.formaChave.isEmpty();
            // Drops the last segment (the language) so the group comparison ignores language
            // changes. For example, "saiyan|g.f|s.t|en_us" becomes "saiyan|g.f|s.t".
            String grupoAntes = e.formaChave.isEmpty() ? "" : e.formaChave.substring(0, e.formaChave.lastIndexOf('|'));
            e.formaChave = key;
            // The name comes from the active form, otherwise the stack form, otherwise the
            // translated base form key.
            FormConfig.FormData data = character.hasActiveForm() ? character.getActiveFormData() : null;
            String nome;
            if (data != null) {
                nome = Component.m_237115_(TransformationsHelper.formDisplayKey(race,
                        character.getActiveFormGroup(), data.getName())).getString();
            } else if (character.getActiveStackFormData() != null) {
                nome = TransformationsHelper.stackFormDisplayName(
                        character.getActiveStackFormGroup(), character.getActiveStackForm()).getString();
            } else {
                nome = Component.m_237115_("forms.dragonminez.base").getString();
            }
            // tira os códigos de cor e põe em caixa-alta
            String limpo = ChatFormatting.m_126649_(nome);
            e.forma = limpo == null ? "" : limpo.toUpperCase(Locale.ROOT);
            // The form's aura colour wins when it is non-empty; otherwise the character's colour
            // is used. Unparsable hex falls back to white.
            String novaCor = data != null && data.getAuraColor() != null && !data.getAuraColor().isEmpty()
                    ? data.getAuraColor() : character.getAuraColor();
            e.corForma = PortraitHudTheme.hex(novaCor, 0xFFFFFF) & 0x00FFFFFF;
            e.transformado = data != null || character.getActiveStackFormData() != null;
            String grupoDepois = key.substring(0, key.lastIndexOf('|'));
            // The first read of a fighter never starts a swap animation.
            if (!primeira && !grupoDepois.equals(grupoAntes)) {
                e.trocaDesde = agora; // troca de forma (mudança só de idioma não conta)
            }
        } catch (RuntimeException | LinkageError ignored) {
            // personagem ilegível neste quadro: fica a forma já lida
        }
    }

    /**
     * Portraits are drawn after the background and before the raised foreground layer.
     */
    private static void retratos(Minecraft mc, GuiGraphics g, TransmissaoPintor.Quadro q, float deltaParcial) {
        if (!RETRATO || mc.f_91073_ == null) {
            return;
        }
        TransmissaoPintor.Lado[] lados = {q.a, q.b};
        TransmissaoLayout.Membro[][] lays = {q.R.a, q.R.b};
        for (int lado = 0; lado < 2; lado++) {
            // The loop is bounded by both the layout slots and the members, so a side with fewer
            // fighters than slots is safe.
            for (int i = 0; i < lays[lado].length && i < lados[lado].membros.length; i++) {
                TransmissaoPintor.Lutador l = lados[lado].membros[i];
                if (l == null || l.id == null || !l.presente || !l.comRetrato) {
                    continue;
                }
                // The player is looked up again by id, because the card holds only data, not the
                // entity.
                Player player = mc.f_91073_.m_46003_(l.id);
                if (player == null) {
                    continue;
                }
                try {
                    // Side 0 uses -28 and side 1 uses 28, so the two sides face opposite ways.
                    Retrato.desenhar(g, lays[lado][i].retrato, player, null, lado == 0 ? -28f : 28f, deltaParcial);
                } catch (RuntimeException | LinkageError ignored) {
                    // falha no retrato: o card segue sem ele
                }
            }
        }
    }

    /** Tipo da chave, clãs do confronto e nome do torneio. */
    private static void torneio(PartidaVista p, TransmissaoQuadro.Contexto ctx) {
        int torneioId = p.torneioId();
        // With no bracket cached, the bracket is requested below, and only the summary name can be
        // filled this frame.
        ChaveVista chave = TorneioClienteEstado.chave(torneioId).orElse(null);
        if (chave != null) {
            ctx.tipoChave = chave.tipoChave();
            ctx.torneioNome = chave.nome();
            // Only the confronto whose id matches the match is used; without a match the clans
            // stay unset.
            for (ConfrontoVista c : chave.confrontos()) {
                if (c.id() != p.confrontoId()) {
                    continue;
                }
                ctx.claA = c.a().clanTag();
                ctx.claB = c.b().clanTag();
                // When side A's first player is the confronto's b entrant, the clans are swapped
                // so claA always labels the match's side A.
                if (!p.a().jogadores().isEmpty()
                        && p.a().jogadores().get(0).equals(c.b().uuid())) {
                    String troca = ctx.claA; // alinha os clãs aos lados da partida
                    ctx.claA = ctx.claB;
                    ctx.claB = troca;
                }
                break;
            }
        } else { // chave ainda não chegou: pede uma vez por partida
            // add returns true only the first time, so each tournament:match pair is requested
            // once.
            String chaveCache = torneioId + ":" + p.partidaId();
            if (CHAVE_PEDIDA.add(chaveCache)) {
                // Past 64 entries the set is emptied and only the current key kept, so earlier
                // matches may be requested again.
                if (CHAVE_PEDIDA.size() > 64) {
                    CHAVE_PEDIDA.clear();
                    CHAVE_PEDIDA.add(chaveCache);
                }
                try {
                    TorneioClienteEstado.pedirChave(torneioId);
                } catch (RuntimeException | LinkageError ignored) {
                }
            }
        }
        // Fallback name from the tournament summary, or an empty string when none is known.
        if (ctx.torneioNome == null || ctx.torneioNome.isEmpty()) {
            ctx.torneioNome = TorneioClienteEstado.torneio(torneioId)
                    .map(TorneioResumo::nome).orElse("");
        }
    }

    /** O estado ranqueado do espectador, só se for desta partida (mesmo pid). */
    private static JsonObject ranqDaPartida(PartidaVista p) {
        // Returns null unless the watch state is active and its pid string equals this match id;
        // read failures also return null.
        try {
            JsonObject assistir = RanqCliente.assistir();
            if (assistir == null || !RanqCliente.bool(assistir, "vendo")) {
                return null;
            }
            return p.partidaId().toString().equals(RanqCliente.str(assistir, "pid")) ? assistir : null;
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /** Variante FFA da transmissão. */
    private static void ffa(GuiGraphics g, PartidaVista partida, int W, int H, long agora) {
        Textos T = TextosMc.INSTANCIA;
        long servidorAgora = TorneioClienteEstado.servidorAgora();
        PincelGui pincel = new PincelGui(g, 1f, agora);
        // The last argument selects a compact layout when the screen is under 300 pixels tall.
        FfaLayout.Entrada entrada = FfaPintor.entrada(pincel, T, partida, W, servidorAgora, H < 300);
        entrada.y = 4;
        FfaLayout.Resultado r = FfaLayout.calcular(entrada);
        int lw = r.lista[2];
        int lh = r.lista[3];
        // a lista vai para a direita, abaixo da caixa; se não couber acima da faixa, some
        int base = Math.max(r.caixa[1] + r.caixa[3] + 8, (H - lh) / 2 - 12);
        if (base + lh <= H - 22 - 14 - 6) {
            FfaLayout.moverLista(r, W - lw - 8, base, r.linhas.length);
        } else {
            // An empty line array hides the list when it would overlap the bottom band.
            r.linhas = new int[0][];
        }
        FfaPintor.desenhar(pincel, T, r, partida, servidorAgora, PlacarHud.seguido(partida));
        // faixa da plateia no rodapé
        PlateiaLayout.Entrada fx = new PlateiaLayout.Entrada();
        fx.largura = pincel::largura;
        fx.W = W;
        fx.titulo = T.t("torneio.plateia.titulo");
        byte modo = CameraEspectador.modo();
        fx.plano = PlateiaPintor.textoPlano(T, modo, CameraEspectador.rotuloDoPlano(),
                modo == 1 ? PlacarHud.nomeDe(CameraEspectador.alvo()) : "");
        fx.teclas = PlateiaControle.teclas(T);
        // The band sits 36 pixels above the bottom, matching the 22+14 used in the fit test above.
        fx.y = H - 22 - 14;
        PlateiaPintor.faixa(pincel, PlateiaLayout.calcular(fx), fx.titulo, fx.plano, fx.teclas);
    }

    /**
     * Returns early when nothing is held. It does not clear CHAVE_PEDIDA or mudouEm, so bracket
     * requests stay deduplicated across matches.
     */
    static void esquecer() {
        if (partidaAtual == null && ESTADOS.isEmpty()) {
            return;
        }
        ESTADOS.clear();
        partidaAtual = null;
        roundsB = 0;
        roundsA = 0;
        // -1 makes the next match's first rounds call only record counts, without animating.
        roundsTotal = -1;
        brilhoB = -1L;
        brilhoA = -1L;
        popB = -1L;
        popA = -1L;
        ultimoNs = 0L;
        ultimoQuadroMs = 0L;
        entrouEm = -1L;
        faixaAntes = "";
    }
}
