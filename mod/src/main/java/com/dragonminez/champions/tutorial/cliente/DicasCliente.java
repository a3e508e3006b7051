package com.dragonminez.champions.tutorial.cliente;

import com.dragonminez.champions.chat.cliente.ChatHud;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.entrada.client.EntradaClient;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Cliente das dicas de jornada: recebe as dicas do servidor e as locais, poe
 * na fila e desenha uma placa perto do rodape, fora da area do chat. As dicas
 * podem ser desligadas; o estado e as dicas vistas ficam em jornada_dicas.json.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DicasCliente {

    /** Dicas do catalogo antigo e a tecla de cada uma. */
    static final Map<String, String> TECLA = Map.of(
            "ki_baixo", "key.dragonminez.ki_charge",
            "bloqueio", "key.dragonminez.block_key",
            "mira", "key.dragonminez.lock_on",
            "morte", "key.championscore.resurrect",
            "pvp_zona", "",
            "tp_recebido", "key.dragonminez.stats_menu",
            "teto", "key.dragonminez.missao_acao",
            "forma", "key.dragonminez.action_key",
            "planetas", "key.dragonminez.cosmos_radar");

    /**
     * Durations are in nanoseconds and are compared with System.nanoTime() deltas in DicasFila:
     * 6_000_000_000 ns is six seconds.
     */
    private static final long DURACAO = 6_000_000_000L; // seis segundos

    private static final DicasFila FILA = new DicasFila();
    private static long visivelDesde;
    /**
     * Chat box as {minX, minY, maxX, maxY}, the layout DicasLugar.encosta and junta read; null
     * until an area is seen for the current tip.
     */
    private static int[] chat;
    /** Dica para a qual a area do chat em {@link #chat} foi acumulada. */
    private static DicasFila.Dica chatDe;
    /**
     * Null means the file never set it, and null counts as shown.
     */
    private static Boolean mostrar;
    private static Set<String> vistasLocais;

    private static int golpesJanela;
    private static int ataquesSemMira;
    private static long golpeInicio;
    private static long ataqueInicio;
    private static int ultimoHurt;

    static final String DICA_FALHA = "dmz_saga_rof.dica";

    private DicasCliente() {}

    /** Aviso de uma dica do catalogo antigo vinda do servidor. */
    public static void doServidor(String id) {
        // Only ids listed in TECLA pass here; any other old-catalog id is dropped.
        if (!TECLA.containsKey(id) || !mostrar()) return;
        // A guia da jornada pode assumir esta dica.
        if (JornadaGatilhos.dicaPelaGuia(id)) return;
        // The "k:" prefix lets teclas() find the key. For "pvp_zona" it gives "k:" with an empty
        // id, which teclas() treats as no key.
        FILA.entrar(new DicasFila.Dica(id, "", new String[] {"k:" + TECLA.get(id)}, DURACAO));
    }

    /**
     * Dica do catalogo enviada pelo servidor: {@code base} e a chave de traducao
     * (linhas {@code .1}/{@code .2}), {@code dados} vem separado por {@code |}.
     * O primeiro campo sao os ids de tecla (combinadas com +). Os demais viram
     * argumentos por prefixo: {@code k:} teclas (so com nome em todas; senao cai
     * a versao {@code .2s}), {@code t:} chave de traducao, {@code n:} texto; o
     * resto entra cru. Base vazia = dica do catalogo antigo. A duracao fica entre
     * 60 e 300 ticks.
     */
    public static void doServidor(String id, String base, String dados, int ticks) {
        // A blank base falls back to the old catalog, so the id must then be in TECLA.
        if (base == null || base.isBlank()) { doServidor(id); return; }
        // Ids and bases outside these patterns and lengths are dropped without a tip.
        if (!mostrar() || !id.matches("[a-z0-9_:.]{1,64}")
                || !base.matches("[a-z0-9_.]{1,120}")) return;
        // A guia da jornada pode assumir esta dica.
        if (JornadaGatilhos.dicaPelaGuia(id)) return;
        // A limit of 12 keeps at most 12 fields; text past the eleventh separator stays in the
        // last field. Null or empty data still yields one empty field, so args[0] always exists.
        String[] args = (dados == null ? "" : dados).split("\\|", 12);
        // An empty first field is kept unprefixed, so teclas() reports no key.
        if (!args[0].isEmpty()) args[0] = "k:" + args[0];
        // Clamped to 60..300 ticks, at 50 ms per tick: 100 ticks becomes 5 s, and 20 ticks is
        // raised to 3 s.
        long dur = Math.max(60, Math.min(300, ticks)) * 50_000_000L;
        FILA.entrar(new DicasFila.Dica(id, base, args, dur));
    }

    public static boolean mostrar() {
        // vistas() reads the file on first use, which is what fills mostrar.
        vistas();
        return mostrar == null || mostrar;
    }

    /** A placa esta na tela agora. */
    public static boolean placaNaTela() {
        return visivelDesde != 0L;
    }

    public static void mostrar(boolean liga) {
        vistas();
        mostrar = liga;
        // Turning tips off also drops the shown and queued ones.
        if (!liga) FILA.limpar();
        salvar();
    }

    static void local(String id) {
        Set<String> vistas = vistas();
        // While tips are off the id is not recorded, so it can still appear after they are turned
        // back on.
        if (!mostrar() || !vistas.add(id)) return; // ja vista (ou desligada)
        salvar(); // grava como vista antes de mostrar
        // Local tips go through the old catalog, so an id missing from TECLA is marked seen but
        // never shown.
        doServidor(id);
    }

    @SubscribeEvent
    public static void sair(ClientPlayerNetworkEvent.LoggingOut e) { FILA.limpar(); }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null) return;
        // Passados 0,4 s da dica, uma tecla padrao ou qualquer tecla da propria
        // dica fecha a placa.
        if (FILA.atual() != null && FILA.decorrido() > 400_000_000L) {
            boolean fecha = mc.f_91066_.f_92090_.m_90857_();
            for (String id : teclas(FILA.atual())) {
                KeyMapping k = JornadaCliente.mapeamento(id);
                fecha |= k != null && k.m_90857_();
            }
            if (fecha) FILA.fechar();
        }
        // The close check above runs every tick; the checks below run every fifth tick and only
        // while the journey is active.
        if (p.f_19797_ % 5 != 0 || !JornadaCliente.ativa()) return;

        // Bloqueio: tres golpes recebidos numa janela de quatro segundos.
        if (p.f_20916_ > 0 && p.f_20916_ >= p.f_20917_ - 4 && p.f_19797_ - ultimoHurt > 6) {
            // The gap of more than 6 against ultimoHurt keeps one hit from being counted on
            // several checks.
            ultimoHurt = p.f_19797_;
            long agora = System.nanoTime();
            // The window is fixed, not sliding. Hits at 0 s and 3 s count 2; a hit at 5 s starts a
            // new window at 1.
            if (agora - golpeInicio > 4_000_000_000L) { golpeInicio = agora; golpesJanela = 0; }
            golpesJanela++;
            // local() shows "bloqueio" at most once per saved file, so later hits do nothing.
            if (golpesJanela >= 3) local("bloqueio");
        }

        // Ki baixo em combate: energia abaixo de 15% do maximo.
        boolean combate = p.m_21188_() != null || p.f_19797_ - p.m_21215_() < 200;
        if (combate) StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(d -> {
            float max = d.getMaxEnergy();
            // The max > 0 guard skips the tip when there is no maximum. With a maximum of 200, the
            // tip fires below 30.
            if (max > 0 && d.getResources().getCurrentEnergy() < max * 0.15f) {
                local("ki_baixo");
            }
        });
    }

    /**
     * LOWEST runs this after the other listeners; an event they cancel does not reach it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ataque(AttackEntityEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        if (e.getEntity() != mc.f_91074_ || !(e.getTarget() instanceof LivingEntity) || !JornadaCliente.ativa()) return;
        // Tres ataques sem alvo travado numa janela de oito segundos.
        if (LockOnEvent.validLockedTarget() != null) { ataquesSemMira = 0; return; }
        long agora = System.nanoTime();
        // Same fixed window as the hit counter, eight seconds long.
        if (agora - ataqueInicio > 8_000_000_000L) { ataqueInicio = agora; ataquesSemMira = 0; }
        if (++ataquesSemMira >= 3) local("mira");
    }

    // Quem desligou as dicas tambem nao recebe a dica de falha no chat.
    @SubscribeEvent
    public static void chat(ClientChatReceivedEvent.System e) {
        if (e.isOverlay()) return;
        Component msg = e.getMessage();
        // The message is cancelled only when tips are turned off.
        if (msg.m_214077_() instanceof TranslatableContents c
                && DICA_FALHA.equals(c.m_237508_()) && !mostrar()) e.setCanceled(true);
    }

    /** Texto na fonte do tema Champions. */
    private static Component t(String s) {
        return Component.m_237113_(s).m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null
                || TabListGate.hidesHud()
                || ChampionsCinematicClientState.isLocalHudHidden()) {
            visivelDesde = 0L;
            FILA.escondida(); // a dica nao some: so pausa com o resto da HUD
            return;
        }
        long agora = System.nanoTime();
        // Boas-vindas e falas da jornada ocupam o rodape: a dica volta pra fila.
        if (EntradaClient.boasVindasNaTela()) {
            // The returned tip restarts its time from zero when it is shown again.
            FILA.devolver();
            visivelDesde = 0L;
            return;
        }
        if (JornadaFalas.ocupandoRodape()) {
            FILA.devolver();
            visivelDesde = 0L;
            return;
        }
        DicasFila.Dica atual = FILA.quadro(agora);
        if (atual == null) { visivelDesde = 0L; return; }
        // visivelDesde goes back to 0 each time the plate is not drawn, so the fade-in plays again
        // after a pause.
        if (visivelDesde == 0L) visivelDesde = agora;

        // Acumula a area do chat enquanto a mesma dica estiver na tela, pra placa
        // nao pular entre quadros; dica nova recomeca do zero.
        if (chatDe != atual) { chatDe = atual; chat = null; }
        // The area only grows while the same tip is shown; it is never narrowed.
        chat = DicasLugar.junta(chat, ChatHud.ultimaArea);

        float vida = FILA.vida();
        // Entrada em 0,18 s; saida nos ultimos 7% da vida.
        float entra = Math.min(1f, (agora - visivelDesde) / 180_000_000f);
        // For example, at a life of 0.965 the fade-out factor is 0.5.
        float sai = vida > 0.93f ? (1f - vida) / 0.07f : 1f;
        float a = Math.max(0f, Math.min(entra, sai));
        boolean reduzido = ConfigManager.getUserConfig().isChampionsReducedMotion();
        // With reduced motion there is no fade: the plate is fully opaque, then hidden for the
        // last 3% of its life.
        if (reduzido) a = vida > 0.97f ? 0f : 1f;

        // A placa sobe ate 6 px enquanto entra.
        e.getGuiGraphics().m_280168_().m_85836_();
        // The pop in finally restores the pose even if drawing throws.
        e.getGuiGraphics().m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        try {
            desenhar(e.getGuiGraphics(), mc.f_91062_, e.getWindow().m_85445_(),
                    e.getWindow().m_85446_(), atual, vida, a,
                    reduzido ? 0 : Math.round((1f - entra) * 6f));
        } finally {
            e.getGuiGraphics().m_280168_().m_85849_();
        }
    }

    /** Ids de tecla do primeiro argumento (prefixo k:, combinadas com +). */
    private static String[] teclas(DicasFila.Dica d) {
        // Only the first argument can carry key ids.
        String k = d.args().length != 0 && d.args()[0].startsWith("k:") ? d.args()[0].substring(2) : "";
        return k.isEmpty() ? new String[0] : k.split("\\+");
    }

    /** Nomes das teclas (ou combinadas): vazio quando alguma nao tem nome. */
    private static String nomes(String ids) {
        StringBuilder s = new StringBuilder();
        for (String id : ids.split("\\+")) {
            String n = JornadaCliente.tecla(id);
            // "?" counts as no name, like an empty name.
            if (n.isEmpty() || "?".equals(n)) return "";
            s.append(s.length() == 0 ? "" : "+").append(n);
        }
        return s.toString();
    }

    /**
     * Monta as linhas de uma dica e desenha a placa. Base vazia usa as chaves
     * {@code tutorial.dica.<id>}; senao usa as chaves da base com os argumentos
     * resolvidos.
     */
    static void desenhar(GuiGraphics g, Font f, int sw, int sh, DicasFila.Dica d, float vida, float a, int sobe) {
        String id = d.id();
        if (d.base().isEmpty()) {
            // "pvp_zona" has no key in TECLA and shows "!" instead.
            String k = "pvp_zona".equals(id) ? "!" : JornadaCliente.tecla(TECLA.get(id));
            if (k.isEmpty()) k = "?";
            desenhar(g, f, sw, sh, id, k,
                    Component.m_237115_("tutorial.dica." + id + ".1").getString(),
                    Component.m_237110_("tutorial.dica." + id + ".2", k).getString(), vida, a, sobe);
            return;
        }
        boolean sem = false; // alguma tecla ficou sem nome
        // The first field holds the keys, so translation arguments start at field 1.
        Object[] args = new Object[Math.max(0, d.args().length - 1)];
        for (int i = 0; i < args.length; i++) {
            String v = d.args()[i + 1];
            if (v.startsWith("k:")) {
                args[i] = nomes(v.substring(2));
                // An unnamed key shows as "?" and switches line two to the .2s variant.
                if ("".equals(args[i])) { sem = true; args[i] = "?"; }
            } else if (v.startsWith("t:")) args[i] = Component.m_237115_(v.substring(2));
            else args[i] = v.startsWith("n:") ? v.substring(2) : v;
        }
        String k = "";
        if (teclas(d).length > 0) {
            k = nomes(d.args()[0].substring(2));
            sem |= k.isEmpty();
        }
        // Sem nome de tecla, usa a segunda linha alternativa .2s quando existe.
        String l2 = sem && I18n.m_118936_(d.base() + ".2s") ? d.base() + ".2s" : d.base() + ".2";
        desenhar(g, f, sw, sh, id, k,
                Component.m_237110_(d.base() + ".1", args).getString(),
                Component.m_237110_(l2, args).getString(), vida, a, sobe);
    }

    /** Desenha a placa: caixa da tecla (ou losango), duas ou tres linhas de texto
     *  e a barra de vida da dica embaixo. */
    static void desenhar(GuiGraphics g, Font f, int sw, int sh, String id, String k,
                         String linha1, String linha2, float vida, float a, int sobe) {
        boolean alerta = "pvp_zona".equals(id);
        int acc = alerta ? 0xFFE86A5A : "morte".equals(id) ? 0xFFB9A2E8
                : "tp_recebido".equals(id) || "teto".equals(id) ? 0xFFEBC568
                : 0xFF94CFE2;

        boolean sem = k.isEmpty();
        Component kc = t(k);
        // The key box is 13 px wider than the key name; with no key it is 13 px wide, for the
        // diamond.
        int kw = sem ? 13 : f.m_92852_(kc) + 13;
        int sobra = kw + 36;
        DicasLugar.Lugar lugar = DicasLugar.achar(sw, sh,
                Math.max(f.m_92852_(t(linha1)), f.m_92852_(t(linha2))) + sobra,
                30, chat);
        // On a narrow screen cabe can be tiny or negative; cortado then cuts down to one character
        // plus "...".
        int cabe = lugar.cabe() - sobra;
        List<String> baixo = DicasLugar.quebra(linha2, cabe, 2, s -> f.m_92852_(t(s)));
        Component l1 = cortado(f, linha1, cabe);
        Component l2 = cortado(f, baixo.get(0), cabe);
        Component l3 = baixo.size() > 1 ? cortado(f, baixo.get(1), cabe) : null;
        int tw = Math.max(Math.max(f.m_92852_(l1), f.m_92852_(l2)), l3 == null ? 0 : f.m_92852_(l3)) + 18;
        int w = kw + tw + 18;
        // Two lines take 30 px; a third line adds 11.
        int h = l3 == null ? 30 : 41;
        // Com o tamanho final, recalcula o lugar.
        lugar = DicasLugar.achar(sw, sh, w, h, chat);
        int x = lugar.x(), y = lugar.y() + sobe;
        int face = alerta ? 0x2A1414 : 0x101B27;

        ChampionsMenuTheme.plate(g, x, y + 2, w, h, 5, ChampionsMenuTheme.alpha(0x000000, 0.40f * a)); // sombra
        ChampionsMenuTheme.plate(g, x, y, w, h, 5, ChampionsMenuTheme.alpha(face, 0.93f * a));
        g.m_280509_(x + 8, y, x + w - 6, y + 1, ChampionsMenuTheme.alpha(acc, 0.35f * a)); // filete no topo
        g.m_280509_(x, y + 7, x + 1, y + h - 7, ChampionsMenuTheme.alpha(acc, 0.80f * a)); // filete vertical

        // Caixa da tecla; sem tecla, um losango.
        int kx = x + 9, ky = y + (h - 18) / 2;
        if (sem) {
            losango(g, kx + kw / 2, ky + 9, acc, a);
        } else {
            ChampionsMenuTheme.plate(g, kx, ky + 2, kw, 18, 3, ChampionsMenuTheme.alpha(0x05090E, a));
            ChampionsMenuTheme.plate(g, kx, ky, kw, 18, 3,
                    ChampionsMenuTheme.alpha(mistura(0x1F2E3B, acc & 0xFFFFFF, 0.22f), a));
            g.m_280509_(kx + 3, ky, kx + kw - 3, ky + 1, ChampionsMenuTheme.alpha(acc, 0.70f * a));
            g.m_280614_(f, kc, kx + (kw - f.m_92852_(kc)) / 2, ky + 5, JornadaRastreio.cor(0xFFF4F8FB, a), false);
        }
        int tx = kx + kw + 10;
        g.m_280614_(f, l1, tx, y + 7, JornadaRastreio.cor(alerta ? 0xFFFFC2B8 : 0xFFE4EDF3, a), true);
        g.m_280614_(f, l2, tx, y + 18, JornadaRastreio.cor(0xFF8C9DAC, a), false);
        if (l3 != null) g.m_280614_(f, l3, tx, y + 29, JornadaRastreio.cor(0xFF8C9DAC, a), false);

        // For example, a life of 0.5 and w of 200 fill 94 px.
        g.m_280509_(x + 6, y + h - 2, x + 6 + Math.round((w - 12) * vida), y + h - 1,
                ChampionsMenuTheme.alpha(acc, 0.70f * a)); // barra de vida da dica
    }

    /** Losango com miolo claro, no lugar da tecla. */
    private static void losango(GuiGraphics g, int cx, int cy, int acc, float a) {
        // Rows -6..6 draw an outline two pixels thick; at the tips (m = 0) it is one pixel.
        for (int i = -6; i <= 6; i++) {
            int m = 6 - Math.abs(i);
            g.m_280509_(cx - m, cy + i, cx - m + Math.min(2, m + 1), cy + i + 1,
                    ChampionsMenuTheme.alpha(acc, a));
            g.m_280509_(cx + m + 1 - Math.min(2, m + 1), cy + i, cx + m + 1, cy + i + 1,
                    ChampionsMenuTheme.alpha(acc, a));
            // The light centre covers only the rows where |i| <= 2.
            int n = 2 - Math.abs(i);
            if (n >= 0) g.m_280509_(cx - n, cy + i, cx + n + 1, cy + i + 1,
                    ChampionsMenuTheme.alpha(0xF4F8FB, a)); // miolo claro
        }
    }

    /** Texto largo demais e cortado com reticencias. */
    private static Component cortado(Font f, String s, int largura) {
        if (f.m_92852_(t(s)) <= largura) return t(s);
        while (s.length() > 1 && f.m_92852_(t(s + "...")) > largura) s = s.substring(0, s.length() - 1);
        return t(s.stripTrailing() + "...");
    }

    private static int mistura(int a, int b, float t) {
        // Mixes each RGB channel linearly and drops alpha; a t of 0.22 takes 22% of b.
        int r = Math.round((a >> 16 & 255) * (1 - t) + (b >> 16 & 255) * t);
        int gg = Math.round((a >> 8 & 255) * (1 - t) + (b >> 8 & 255) * t);
        int bl = Math.round((a & 255) * (1 - t) + (b & 255) * t);
        return r << 16 | gg << 8 | bl;
    }

    // ---- Persistencia: jornada_dicas.json -------------------------------

    private static Path arquivo() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("jornada_dicas.json");
    }

    private static Set<String> vistas() {
        // Read once; after that, only the in-memory set is used.
        if (vistasLocais != null) return vistasLocais;
        vistasLocais = new HashSet<>();
        try {
            if (Files.exists(arquivo())) {
                JsonObject o = JsonParser.parseString(Files.readString(arquivo(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (o.has("mostrar")) mostrar = o.get("mostrar").getAsBoolean();
                if (o.has("vistas")) for (JsonElement v : o.getAsJsonArray("vistas")) vistasLocais.add(v.getAsString());
            }
        } catch (Exception ignored) {}
        return vistasLocais;
    }

    private static void salvar() {
        try {
            JsonObject o = new JsonObject();
            JsonArray a = new JsonArray();
            // Sorted so the same set always writes the same file.
            vistas().stream().sorted().forEach(a::add);
            o.add("vistas", a);
            // Only false is written; when the key is absent, tips are shown.
            if (mostrar != null && !mostrar) o.addProperty("mostrar", false);
            Files.createDirectories(arquivo().getParent());
            Files.writeString(arquivo(), o.toString(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }
}
