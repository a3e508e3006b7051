/*
 * Feeds rifts, radar markers and a timed trail into the cosmos body lists and tooltips as
 * synthetic bodies. Rifts come from FendaCliente; markers and the trail arrive as JSON through
 * aoFx and aoEstado. corpos() rebuilds its cached list only when the rift version, the marker
 * version or the level object changes. Tooltip text builders write into the shared LINHAS and
 * CORES lists, which the next builder call overwrites. versao() expires the trail and markers
 * first, then sums all three counters so that a change in any of them shows up there.
 */
package com.dragonminez.champions.bosses.cliente.fx.fenda;

import com.dragonminez.champions.bosses.comum.BossFendaVisao;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.CosmosBodyState;
import com.dragonminez.champions.network.CosmosBodyStateS2C;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public final class FendaContatos {
    private FendaContatos() {}

    /**
     * Synthetic rift body ids are this prefix followed by the rift's event id.
     */
    private static final String PREFIXO = "dragonminez:fenda/";
    private static final int VIOLETA = 0xFFA78BFF;
    private static final int CLARO = 0xFFE2DAFF;
    private static final int OURO = 0xFFEBC568;
    private static final int ABERTA = 0xFF9ED7B8;
    private static final int PERIGO = 0xFFFF8E74;
    private static final int TEXTO = 0xFFE4EDF3;
    private static final int FRIO = 0xFF9BC7DA;

    /**
     * Cache keys for corpos(); -1 and null force a build on first use.
     */
    private static int versaoVista = -1;
    private static Object nivelVisto;
    private static List<CosmosBodyStateS2C> corpos = List.of();
    /**
     * Shared by linhasMarca and linhasDetalhe; callers must read them before the next call and
     * must not keep them.
     */
    private static final java.util.List<net.minecraft.network.chat.Component> LINHAS = new java.util.ArrayList<>(3);
    private static final java.util.List<Integer> CORES = new java.util.ArrayList<>(3);
    public static final int COR_RASTRO = 0x7CF2C4;

    /**
     * Calling this also drops an expired trail and expired markers, so a poll alone is enough to
     * notice them.
     */
    public static int versao() {
        if (!rastroId.isEmpty() && restaRastroMs() <= 0) semRastro();
        venceMarcas();
        return FendaCliente.versao() + rastroVersao + marcaVersao;
    }

    /**
     * Empty means no trail; rastroAteMs is a server-aligned deadline compared with
     * FendaCliente.agora().
     */
    private static String rastroId = "";
    private static long rastroAteMs;
    private static int rastroVersao;

    /**
     * Fields missing from a parsed message reset the trail to empty, and unparseable JSON leaves
     * it unchanged.
     */
    static void aoEstado(String json) {
        String id = "";
        long ate = 0;
        try {
            com.google.gson.JsonObject o = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
            if (o.has("rastroPlaneta") && o.get("rastroPlaneta").isJsonPrimitive())
                id = o.get("rastroPlaneta").getAsString();
            if (o.has("rastroAteMs") && o.get("rastroAteMs").isJsonPrimitive())
                ate = o.get("rastroAteMs").getAsLong();
            if (!id.isEmpty() && o.has("agoraMs") && o.get("agoraMs").isJsonPrimitive())
                FendaCliente.relogio(o.get("agoraMs").getAsLong());
        } catch (RuntimeException ignorado) { return; }
        // The version moves only when the tracked planet changes, not when only the deadline is
        // extended.
        if (!id.equals(rastroId)) rastroVersao++;
        rastroId = id;
        rastroAteMs = ate;
    }

    /**
     * Bumps the version only if a trail was actually set.
     */
    static void semRastro() {
        if (!rastroId.isEmpty()) rastroVersao++;
        rastroId = "";
        rastroAteMs = 0;
    }

    private static long restaRastroMs() {
        return rastroAteMs - FendaCliente.agora();
    }

    /**
     * Also clears a trail whose deadline has passed, so callers never see an expired one.
     */
    public static boolean ehRastro(String id) {
        if (rastroId.isEmpty() || !rastroId.equals(id)) return false;
        if (restaRastroMs() <= 0) { semRastro(); return false; }
        return true;
    }

    public static boolean ehRastro(CosmosBodyStateS2C b) {
        return b != null && ehRastro(b.bodyId());
    }

    public static String linhaRastro() {
        return net.minecraft.network.chat.Component.m_237110_("bosses.fenda.rastro",
            relogioLongo(restaRastroMs())).getString();
    }

    /**
     * Rounds up to whole seconds, clamped at 0: 3725000 ms gives 3725 s and "1:02:05", and 59001
     * ms gives 60 s and "01:00".
     */
    private static String relogioLongo(long ms) {
        long s = (long) Math.ceil(Math.max(0, ms) / 1000.0);
        return s >= 3600
            ? String.format(java.util.Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
            : String.format(java.util.Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }

    public static boolean ehId(String id) {
        return id != null && id.startsWith(PREFIXO);
    }

    public static boolean eh(CosmosBodyStateS2C b) {
        return b != null && ehId(b.bodyId());
    }

    private static final String PREFIXO_MARCA = "dragonminez:marca/";
    private static final int MAX_MARCAS = 32;

    /**
     * A radar marker; cor is 24-bit RGB and ateMs is a local-clock deadline.
     */
    private record Marca(String id, String nome, int cor, String dim,
                        double x, double y, double z, long ateMs) {}

    private static final java.util.Map<String, Marca> MARCAS = new java.util.LinkedHashMap<>();
    private static int marcaVersao;
    private static int marcaVista = -1;

    /**
     * A quick substring check skips full parsing for unrelated effect messages on the shared
     * channel.
     */
    static void aoFx(String json) {
        if (json == null || !json.contains("radar_marca")) return;
        BossFxVisao v;
        try { v = BossesRede.ler(json, BossFxVisao.class); }
        catch (RuntimeException ruim) { return; }
        if (v == null || !"radar_marca".equals(v.fx)
            || v.eventoId == null || !v.eventoId.startsWith("marca:")) return;
        // An event id of "marca:abc" stores the marker under "abc".
        String id = v.eventoId.substring("marca:".length());
        if (id.isEmpty()) return;
        // A non-positive duration removes the marker.
        if (v.duracaoMs <= 0) {
            if (MARCAS.remove(id) != null) marcaVersao++;
            return;
        }
        // Once 32 markers exist, new ids are ignored but existing ones can still be updated.
        if (!MARCAS.containsKey(id) && MARCAS.size() >= MAX_MARCAS) return;
        // The expiry uses the local clock rather than FendaCliente.agora(), unlike the trail.
        MARCAS.put(id, new Marca(id, v.extra == null ? "" : v.extra, v.cor & 0xFFFFFF,
            v.dim == null ? "" : v.dim, v.x, v.y, v.z,
            System.currentTimeMillis() + v.duracaoMs));
        marcaVersao++;
    }

    static void semMarcas() {
        if (!MARCAS.isEmpty()) { MARCAS.clear(); marcaVersao++; }
    }

    /**
     * Drops every marker whose deadline has passed and bumps the version once if any was removed.
     */
    private static void venceMarcas() {
        if (MARCAS.isEmpty()) return;
        long agora = System.currentTimeMillis();
        if (MARCAS.values().removeIf(m -> m.ateMs() <= agora)) marcaVersao++;
    }

    public static boolean ehMarcaId(String id) {
        return id != null && id.startsWith(PREFIXO_MARCA);
    }

    public static boolean ehMarca(CosmosBodyStateS2C b) {
        return b != null && ehMarcaId(b.bodyId());
    }

    public static boolean sinteticoId(String id) { return ehId(id) || ehMarcaId(id); }

    public static boolean sintetico(CosmosBodyStateS2C b) {
        return b != null && sinteticoId(b.bodyId());
    }

    /**
     * Maps "dragonminez:marca/abc" back to the stored marker "abc"; any other id gives null.
     */
    private static Marca marca(String bodyId) {
        return ehMarcaId(bodyId) ? MARCAS.get(bodyId.substring(PREFIXO_MARCA.length())) : null;
    }

    /**
     * Unknown ids get the same RGB as FRIO.
     */
    public static int corMarca(String bodyId) {
        Marca m = marca(bodyId);
        return m == null ? 0x9BC7DA : m.cor();
    }

    public static int corMarca(CosmosBodyStateS2C b) {
        return b == null ? 0x9BC7DA : corMarca(b.bodyId());
    }

    /**
     * Adds a fully opaque alpha byte to the 24-bit colour.
     */
    public static int corMarcaArgb(CosmosBodyStateS2C b) {
        return 0xFF000000 | corMarca(b);
    }

    /**
     * With no marker or an empty name the generic chip label is used.
     */
    public static String nomeMarca(CosmosBodyStateS2C b) {
        Marca m = b == null ? null : marca(b.bodyId());
        if (m == null || m.nome().isEmpty())
            return net.minecraft.network.chat.Component.m_237115_("bosses.fenda.marca_chip").getString();
        // The stored name is treated as a translation key through I18n when that check passes,
        // otherwise it is shown as sent.
        return net.minecraft.client.resources.language.I18n.m_118936_(m.nome())
            ? net.minecraft.client.resources.language.I18n.m_118938_(m.nome())
            : m.nome();
    }

    /**
     * An unknown marker shows a zero countdown.
     */
    public static String linhaMarca(CosmosBodyStateS2C b) {
        Marca m = b == null ? null : marca(b.bodyId());
        return net.minecraft.network.chat.Component.m_237110_("bosses.fenda.marca_resta",
            relogioLongo(m == null ? 0 : m.ateMs() - System.currentTimeMillis())).getString();
    }

    public static Component chipMarca() {
        return Component.m_237115_("bosses.fenda.marca_chip");
    }

    /**
     * Two lines, the name in the marker colour and the remaining time in FRIO, with CORES filled
     * in step.
     */
    public static java.util.List<net.minecraft.network.chat.Component> linhasMarca(
            CosmosBodyStateS2C b) {
        LINHAS.clear();
        CORES.clear();
        linha(net.minecraft.network.chat.Component.m_237113_(nomeMarca(b)), corMarcaArgb(b));
        linha(net.minecraft.network.chat.Component.m_237113_(linhaMarca(b)), FRIO);
        return LINHAS;
    }

    /**
     * Rifts in collapse, trail or escape states are hidden from the body list and the detail
     * lines.
     */
    private static boolean contato(BossFendaVisao v) {
        return !"colapso".equals(v.estado) && !"rastro".equals(v.estado)
            && !"fuga".equals(v.estado);
    }

    /**
     * Returns the cached list; when there is nothing at all and the cache is already empty, it
     * returns at once without touching the client.
     */
    public static List<CosmosBodyStateS2C> corpos() {
        // A non-empty cache still goes through the check so that it can be emptied once the last
        // rift or marker goes away.
        if (!FendaCliente.alguma() && MARCAS.isEmpty() && corpos.isEmpty()) return corpos;
        Minecraft mc = Minecraft.m_91087_();
        venceMarcas();
        // Rebuild the synthetic bodies only when rifts, markers or the level changed.
        if (versaoVista != FendaCliente.versao() || marcaVista != marcaVersao || nivelVisto != mc.f_91073_) {
            versaoVista = FendaCliente.versao();
            marcaVista = marcaVersao;
            nivelVisto = mc.f_91073_;
            // Building a new list rather than clearing the old one leaves lists already handed to
            // callers unchanged.
            List<CosmosBodyStateS2C> novos = new ArrayList<>();
            String dim = mc.f_91073_ == null ? "" : mc.f_91073_.m_46472_().m_135782_().toString();
            for (FendaCliente.Aberta a : FendaCliente.todas()) {
                BossFendaVisao v = a.v;
                if (!contato(v) || !dim.equals(v.dim)) continue;
                // The UUID is derived from this id's bytes, so the same rift keeps the same UUID
                // across rebuilds.
                String id = PREFIXO + v.eventoId;
                // Rifts are given radius 59 and markers radius 8.
                double r = 59.0;
                novos.add(new CosmosBodyStateS2C(id, UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)),
                    0L, CosmosBodyState.INTACT, CosmosBodyKind.GAS_GIANT, false, true, "0", 0, 0,
                    v.x, v.y, v.z, r, r, 0L, "GAS_GIANT", 2, r, false, "", 0, "none"));
            }
            for (Marca m : MARCAS.values()) {
                if (!dim.equals(m.dim())) continue;
                String id = PREFIXO_MARCA + m.id();
                double r = 8.0;
                novos.add(new CosmosBodyStateS2C(id, UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)),
                    0L, CosmosBodyState.INTACT, CosmosBodyKind.GAS_GIANT, false, true, "0", 0, 0,
                    m.x(), m.y(), m.z(), r, r, 0L, "GAS_GIANT", 2, r, false, "", 0, "none"));
            }
            corpos = novos;
        }
        return corpos;
    }

    /**
     * The first rift in arrival order that is still shown as a body, or null.
     */
    private static BossFendaVisao visao() {
        for (FendaCliente.Aberta a : FendaCliente.todas())
            if (contato(a.v)) return a.v;
        return null;
    }

    /**
     * Picks the rift whose event id ends the body id and falls back to the first shown rift when
     * none matches or b is null.
     */
    private static BossFendaVisao visao(CosmosBodyStateS2C b) {
        if (b != null)
            for (FendaCliente.Aberta a : FendaCliente.todas())
                if (b.bodyId().endsWith(a.v.eventoId)) return a.v;
        return visao();
    }

    /**
     * Minutes are not wrapped: 125400 ms rounds up to 126 s and gives "02:06".
     */
    private static String relogio(long ms) {
        long s = Math.max(0, (long) java.lang.Math.ceil(ms / 1000.0));
        return String.format(java.util.Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }

    public static String nome() {
        return net.minecraft.network.chat.Component.m_237115_("bosses.fenda.nome").getString();
    }

    public static String subtitulo() {
        return net.minecraft.network.chat.Component.m_237115_("bosses.fenda.sub").getString();
    }

    public static net.minecraft.network.chat.Component chip() {
        return net.minecraft.network.chat.Component.m_237115_("bosses.fenda.instavel");
    }

    /**
     * Rifts that have not opened yet show a countdown to zeroMs.
     */
    public static String linhaEstado() {
        BossFendaVisao v = visao();
        if (v == null) return "";
        return switch (v.estado) {
            case "luta" -> net.minecraft.network.chat.Component
                .m_237115_("bosses.fenda.entrada_aberta").getString();
            case "selando", "golpe_conjunto" -> net.minecraft.network.chat.Component
                .m_237115_("bosses.fenda.selando").getString();
            case "abertura" -> net.minecraft.network.chat.Component
                .m_237115_("bosses.fenda.abrindo").getString();
            default -> net.minecraft.network.chat.Component.m_237110_("bosses.fenda.abre_em",
                relogio(v.zeroMs - FendaCliente.agora())).getString();
        };
    }

    /**
     * Rifts still counting down or opening share the default text colour.
     */
    public static int corEstado() {
        BossFendaVisao v = visao();
        if (v == null) return TEXTO;
        return switch (v.estado) {
            case "luta" -> ABERTA;
            case "selando", "golpe_conjunto" -> PERIGO;
            default -> TEXTO;
        };
    }

    /**
     * Route requests are offered for a shown rift except while it is sealing.
     */
    public static boolean rotaPossivel() {
        BossFendaVisao v = visao();
        return v != null && !"selando".equals(v.estado) && !"golpe_conjunto".equals(v.estado);
    }

    public static net.minecraft.network.chat.Component rotuloRota() {
        return net.minecraft.network.chat.Component.m_237115_("bosses.fenda.tracar_rota");
    }

    /**
     * Sends a "rota" request for the matching rift; nothing is sent if no rift is shown.
     */
    public static void pedirRota(CosmosBodyStateS2C b) {
        BossFendaVisao v = visao(b);
        if (v != null) BossesRede.pedir("rota", v.eventoId);
    }

    /**
     * Boss name, state line, then during the fight the boss life as a percentage with the count
     * inside (vidaBoss 0.42 gives 42), otherwise a hint.
     */
    public static List<net.minecraft.network.chat.Component> linhasDetalhe() {
        LINHAS.clear();
        CORES.clear();
        BossFendaVisao v = visao();
        if (v == null) return LINHAS;
        linha(net.minecraft.network.chat.Component
            .m_237115_("bosses.nome." + v.bossId), OURO);
        linha(net.minecraft.network.chat.Component.m_237113_(linhaEstado()), FRIO);
        // The percentage is rounded, so 0.426 shows as 43.
        if ("luta".equals(v.estado))
            linha(net.minecraft.network.chat.Component.m_237110_("bosses.fenda.la_dentro",
                    java.lang.Math.round(v.vidaBoss * 100), v.dentro), ABERTA);
        else
            linha(net.minecraft.network.chat.Component
                .m_237115_("bosses.fenda.dica_anel"), ABERTA);
        return LINHAS;
    }

    /**
     * Appending to both lists together keeps CORES entry i as the colour of LINHAS entry i.
     */
    private static void linha(net.minecraft.network.chat.Component c, int cor) {
        LINHAS.add(com.dragonminez.client.gui.character.util.ChampionsMenuTheme.clean(c));
        CORES.add(cor);
    }

    /**
     * Same list object that the line builders rewrite.
     */
    public static List<Integer> coresDetalhe() { return CORES; }

    public static void adicionar(List<CosmosBodyStateS2C> bodies) {
        bodies.addAll(corpos());
    }

    /**
     * Moves rift bodies, not markers, to the front of the list while keeping their order; it does
     * nothing when no synthetic bodies are cached.
     */
    public static void naFrente(List<CosmosBodyStateS2C> bodies, Vec3 jogador) {
        if (corpos.isEmpty()) return;
        List<CosmosBodyStateS2C> primeiro = new ArrayList<>();
        for (CosmosBodyStateS2C b : bodies) if (eh(b)) primeiro.add(b);
        if (primeiro.isEmpty()) return;
        bodies.removeAll(primeiro);
        bodies.addAll(0, primeiro);
    }

    /**
     * True when any stored rift, whatever its state or dimension, sets voceVooLivre.
     */
    public static boolean vooLivre() {
        if (!FendaCliente.alguma()) return false;
        for (FendaCliente.Aberta a : FendaCliente.todas())
            if (a.v.voceVooLivre) return true;
        return false;
    }
}
