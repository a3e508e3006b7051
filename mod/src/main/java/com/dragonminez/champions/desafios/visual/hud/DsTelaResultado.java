package com.dragonminez.champions.desafios.visual.hud;

import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.cliente.DsEstado;
import com.dragonminez.champions.desafios.visual.fx.DsJsonCue;
import com.dragonminez.champions.desafios.visual.musica.DsMusicaCliente;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A tela de resultado da corrida:<br>
 *  - título GRANDE da apuração — VITÓRIA / DERROTA, com o subtítulo do tema ou do catálogo;<br>
 *  - a nota (Rifts) como selo e, se houver, o baú do mapa;<br>
 *  - o resumo, a tabela dos membros (MVP com a coroa), os prêmios da partida e as recompensas do
 *    jogador;<br>
 *  - a contagem regressiva pequena.<br>
 * A tela NÃO pausa o jogo; fecha sozinha em 12s; SAIR sai da corrida, FICAR só fecha a tela.
 */
@OnlyIn(Dist.CLIENT)
public final class DsTelaResultado extends Screen {

    static final int W = 420;
    static final int H = 260;

    /**
     * The last result JSON received; empty means nothing to show. It is static so it survives
     * between screen instances, and every close clears it.
     */
    private static String pendente = "";

    private JsonObject r;
    /**
     * All animation timing below is measured from this moment, in seconds, through s().
     */
    private final long abriu = System.nanoTime();
    private boolean recompensaTocou;

    private DsTelaResultado(JsonObject r) {
        super(Component.m_237115_("dsv.resultado.titulo"));
        this.r = r;
    }

    /** Guarda o json e atualiza a tela se ela já estiver aberta. */
    public static void receber(String json) {
        // A null result becomes empty, which tentarAbrir treats as nothing pending. An open screen
        // swaps its data in place, so a later "final" update turns "calculando" into the reward
        // chips without reopening.
        pendente = json == null ? "" : json;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof DsTelaResultado t) {
            t.r = DsJsonCue.objeto(pendente);
        }
    }

    /** Abre o resultado se houver um, sem cena e sem menu aberto. */
    public static void tentarAbrir(boolean cenaAtiva) {
        Minecraft mc = Minecraft.m_91087_();
        if (pendente.isEmpty() || cenaAtiva || mc.f_91074_ == null) return;
        if (mc.f_91080_ instanceof DsTelaResultado) return;
        // Another screen is open, so the result stays pending for a later call instead of being
        // dropped.
        if (mc.f_91080_ != null) return;            // menu de verdade aberto: espera
        // A negative value discards the pending result instead of waiting.
        if (DsCliente.resultadoChegou() < 0L) {
            pendente = "";
            return;
        }
        mc.m_91152_(new DsTelaResultado(DsJsonCue.objeto(pendente)));
    }

    /** Descarta o resultado pendente. */
    public static void limpar() {
        pendente = "";
    }

    /**
     * Returning false keeps the game running behind the result.
     */
    @Override
    public boolean m_7043_() {
        return false;
    }

    /** Fundo em degradê translúcido. */
    @Override
    public void m_280273_(GuiGraphics g) {
        g.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0x88050A10, 0xB0050A10);
    }

    private float s() {
        return (System.nanoTime() - abriu) / 1_000_000_000f;
    }

    @Override
    public void m_86600_() {
        // Closing on timeout uses fechar(false), so it only closes the screen and never leaves the
        // race.
        if (s() > 12.0F) fechar(false);
        // um som pequeno marca a entrada das recompensas
        if (!recompensaTocou && DsJsonCue.b(r, "final", false) && s() > 1.2F) {
            recompensaTocou = true;
            DsMusicaCliente.somCena("dragonminez:champions_explosion_pop", 0.5F, 1.1F);
        }
        // fora da corrida: não fica tela órfã
        if (!DsCliente.naCorrida() && s() > 2.0F) fechar(false);
    }

    private void fechar(boolean sair) {
        if (sair) DsCliente.sair(); else DsCliente.fecharResultado();
        DsCliente.fecharResultadoLocal();
        // Clearing here stops tentarAbrir from reopening the same result.
        pendente = "";
        m_7379_();
    }

    /**
     * Button 0 (SAIR) starts 200px and button 1 (FICAR) 100px left of the window's right edge.
     * Each is 92px wide, leaving an 8px gap. Example: screen 1000 wide gives ww=420, x0=290,
     * bx(0)=510, bx(1)=610.
     */
    private int bx(int i) {
        // This must match the window sizing in m_88315_: 420 wide, shrunk to keep 8px margins on
        // narrow screens.
        int ww = Math.min(W, this.f_96543_ - 16);
        int x0 = (this.f_96543_ - ww) / 2;
        return i == 0 ? x0 + ww - 200 : x0 + ww - 100;
    }

    private int by() {
        int wh = Math.min(H, this.f_96544_ - 16);
        // Buttons sit 24px above the window bottom. Example: screen 300 high gives wh=260, top 20,
        // by=256.
        return (this.f_96544_ - wh) / 2 + wh - 24;
    }

    @Override
    public boolean m_6375_(double mx, double my, int botao) {
        for (int i = 0; i < 2; i++) {
            // Same 92x16 rectangle as drawn; index 0 leaves the race.
            if (mx >= bx(i) && mx < bx(i) + 92 && my >= by() && my < by() + 16) {
                fechar(i == 0);
                return true;
            }
        }
        return super.m_6375_(mx, my, botao);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float parcial) {
        m_280273_(g);
        float u = s();
        float a = DsPecas.sai(u / 0.30F);                 // fade de entrada

        int ww = Math.min(W, this.f_96543_ - 16);
        int wh = Math.min(H, this.f_96544_ - 16);
        int x0 = (this.f_96543_ - ww) / 2;
        // At a=0 the window is 10px lower and rises into place as the fade completes.
        int y0 = (this.f_96544_ - wh) / 2 + Math.round((1f - a) * 10f); // entra deslizando 10px

        // A missing "resultado" counts as victory, and any value other than "vitoria" is a defeat.
        // A missing "sistema" counts as Rifts.
        String res = DsJsonCue.s(r, "resultado", "vitoria");
        boolean vitoria = "vitoria".equals(res);
        boolean rift = "rifts".equals(DsJsonCue.s(r, "sistema", "rifts"));
        int acento = vitoria ? 0xFFEBC568 : 0xFFE86A5A;

        // a janela, com a borda na cor do acento
        DsPecas.placa(g, x0, y0, ww, wh, 7, acento, a);

        // título GRANDE, centrado, com o ease do martelo reforçado
        Component titulo = DsPecas.t(vitoria ? "dsv.resultado.vitoria"
                : rift ? "dsv.resultado.derrota.rift" : "dsv.resultado.derrota.ls");
        // Scale starts at 1.15 and settles to 1 over the first 0.25s.
        FightScreen.title(g, titulo, this.f_96543_ / 2f, y0 + 16, 2f,
                1f + 0.15f * (1f - Math.min(1f, u / 0.25f)), acento & 0xFFFFFF, 0x0A0F16, a, ww - 30f);

        // subtítulo: o título traduzido do tema — ou, se não houver, o catálogo do resultado
        DsEstado est = DsCliente.estado();
        // An empty or null theme falls back to the arena name. When the key has no translation,
        // the catalog line is shown instead.
        String tema = est.tema() != null && !est.tema().isEmpty() ? est.tema() : est.arena();
        String chaveTitulo = (rift ? "dsc.rift." : "dsc.ls.") + tema;
        Component sub = I18n.m_118936_(chaveTitulo) ? DsPecas.t(chaveTitulo)
                : DsPecas.t("dsv.resultado.sub", DsJsonCue.s(r, "catalogo", ""));
        DsPecas.textoCentro(g, sub, this.f_96543_ / 2, y0 + 30, 0xFF8C9DAC, a);

        // ---- a nota como SELO ----
        String nota = DsJsonCue.s(r, "nota", rift ? "C" : "");
        int lx = x0 + 16;
        int ly = y0 + 48;
        if (!nota.isEmpty()) {
            int corNota = switch (nota) {
                case "S" -> 0xFFFFD54A;
                case "A" -> 0xFF94CFE2;
                case "B" -> 0xFFE4EDF3;
                default -> 0xFF8C9DAC;
            };
            // The seal pops from 0.30s to 0.60s. The letter is drawn only past half size,
            // shrinking from 1.3x to 1x.
            float pop = DsPecas.sai((u - 0.30f) / 0.30f);
            // losango externo na cor da nota, interno escuro
            DsPecas.losango(g, lx + 40, ly + 30, Math.round(26 * pop), DsPecas.a(corNota, 0.9f * a), true);
            // Four pixels smaller than the outer diamond, leaving a border in the grade color.
            DsPecas.losango(g, lx + 40, ly + 30, Math.round(22 * pop), DsPecas.a(0x101B27, a), true);
            if (pop > 0.5f) {
                FightScreen.title(g, DsPecas.lit(nota), lx + 40.5f, ly + 31, 3f,
                        1f + 0.30f * (1f - pop), corNota & 0xFFFFFF, 0x0A0F16, a, 60f);
            }
        }

        // ---- resumo à esquerda da tabela ----
        int tempo = DsJsonCue.i(r, "tempo", 0);
        int par = DsJsonCue.i(r, "par", 0);
        DsPecas.texto(g, DsPecas.t("dsv.resultado.tempo", DsPecas.relogio(tempo)), lx, ly + 66, 0xFFE4EDF3, a);
        if (par > 0) {
            DsPecas.texto(g, DsPecas.t("dsv.resultado.par", DsPecas.relogio(par)), lx, ly + 77, 0xFF8C9DAC, a);
        }
        if (!rift) { // a pontuação só aparece fora dos Rifts
            DsPecas.texto(g, DsPecas.t("dsv.resultado.pontos", DsPecas.numero(DsJsonCue.i(r, "pontos", 0))),
                    lx, ly + 88, 0xFF94CFE2, a);
        }
        // A server record takes precedence over a personal record on the same line.
        if (DsJsonCue.b(r, "recordeServidor", false)) {
            DsPecas.texto(g, DsPecas.t("dsv.resultado.recorde_servidor"), lx, ly + 99, 0xFFFFD54A, a);
        } else if (DsJsonCue.b(r, "recorde", false)) {
            DsPecas.texto(g, DsPecas.t("dsv.resultado.recorde"), lx, ly + 99, 0xFFEBC568, a);
        }

        // o BAÚ do mapa (Rifts)
        String bau = DsJsonCue.s(r, "bau", "");
        // The chest appears only in Rifts and only with a non-empty grade.
        if (rift && !bau.isEmpty()) {
            bau(g, lx + 40, ly + 146, bau, u, a);
        }

        // ---- tabela à DIREITA (5 linhas) ----
        int tx = x0 + 116;
        // The table starts 116px in, past the summary column, and keeps a 16px right margin.
        int tw = ww - 132;
        int ty = y0 + 48;
        String[] cols = rift ? new String[]{"abates", "objetivos", "resgates", "quedas", "perfeitos"}
                : new String[]{"abates", "objetivos", "resgates", "quedas", "pontos"};
        int colW = 34;
        // The name column takes what the five 34px columns leave. Example: ww=420 gives tw=288 and
        // nomeW=118.
        int nomeW = tw - colW * cols.length;
        ChampionsMenuTheme.plate(g, tx, ty, tw, 12, 3, DsPecas.a(0x1A2733, 0.9f * a));
        for (int i = 0; i < cols.length; i++) {
            DsPecas.textoCentro(g, DsPecas.t("dsv.resultado.col." + cols[i]),
                    tx + nomeW + i * colW + colW / 2, ty + 2, 0xFF8C9DAC, a);
        }
        // A missing or non-array "membros" gives an empty table.
        JsonArray ms = r.has("membros") && r.get("membros").isJsonArray()
                ? r.getAsJsonArray("membros") : new JsonArray();
        // MVP: pelo uuid em premios.mvp ou pela marca mvp do próprio membro
        String mvp = r.has("premios") && r.get("premios").isJsonObject()
                ? DsJsonCue.s(r.getAsJsonObject("premios"), "mvp", "") : "";
        Minecraft mc = Minecraft.m_91087_();
        String eu = mc.f_91074_ == null ? "" : mc.f_91074_.m_20148_().toString();
        int row = 0;
        JsonObject meu = null;
        for (JsonElement el : ms) {
            // Only five rows are drawn, and the local player's rewards are looked up only among
            // those rows.
            if (row >= 5) break;
            // Every member must be a JSON object.
            JsonObject m = el.getAsJsonObject();
            int ry = ty + 15 + row * 13;
            // Row 0 starts fading in at 0.25s, each following row 0.08s later, each over 0.25s.
            float ar = a * DsPecas.sai((u - 0.25f - row * 0.08f) / 0.25f); // entrada escalonada por linha
            boolean ehEu = eu.equals(DsJsonCue.s(m, "uuid", ""));
            if (ehEu) meu = m;
            // Either the uuid in premios.mvp or the member's own flag marks the MVP.
            boolean ehMvp = (!mvp.isEmpty() && mvp.equals(DsJsonCue.s(m, "uuid", "")))
                    || DsJsonCue.b(m, "mvp", false);
            if (ehEu) ChampionsMenuTheme.plate(g, tx, ry - 2, tw, 12, 3, DsPecas.a(0x1F2E3B, 0.7f * ar));
            int nx = tx + 4;
            if (ehMvp) {
                DsTelaResultado.coroa(g, nx + 4, ry + 3, DsPecas.a(0xFFFFD54A, ar));
                nx += 11;
            }
            // The name is clipped to the width left after the crown's 11px shift.
            DsPecas.texto(g, DsPecas.caber(DsPecas.lit(DsJsonCue.s(m, "nome", "?")), nomeW - (nx - tx) - 2), nx, ry,
                    ehMvp ? 0xFFFFD54A : ehEu ? 0xFFEBC568 : 0xFFE4EDF3, ar);
            for (int i = 0; i < cols.length; i++) {
                long v = DsJsonCue.i(m, cols[i], 0);
                // Only the points column is abbreviated through curto.
                DsPecas.textoCentro(g, DsPecas.lit(cols[i].equals("pontos") ? curto(v) : Long.toString(v)),
                        tx + nomeW + i * colW + colW / 2, ry, 0xFFE4EDF3, ar);
            }
            row++;
        }

        // ---- prêmios da partida (destaques) ----
        int py = ty + 15 + Math.max(1, row) * 13 + 4;
        if (r.has("premios") && r.get("premios").isJsonObject()) {
            JsonObject pr = r.getAsJsonObject("premios");
            int px = tx;
            // Fixed order. Empty entries are skipped, and the first chip that would pass the right
            // edge stops the row without wrapping.
            for (String k : new String[]{"mvp", "abates", "objetivos", "resgates"}) {
                String quem = DsJsonCue.s(pr, k, "");
                if (quem.isEmpty()) continue;
                // A uuid not found among the members shows "?".
                String nome = nomeDe(ms, quem);
                Component c = DsPecas.t("dsv.resultado.premio." + k, nome);
                int pw = DsPecas.fonte().m_92852_(c) + 10;
                if (px + pw > tx + tw) break;
                ChampionsMenuTheme.plate(g, px, py, pw, 12, 3, DsPecas.a(0x1A2733, 0.9f * a));
                g.m_280509_(px + 3, py + 11, px + pw - 3, py + 12,
                        DsPecas.a(k.equals("mvp") ? 0xFFFFD54A : 0xFF94CFE2, a));
                DsPecas.texto(g, c, px + 5, py + 2, k.equals("mvp") ? 0xFFFFD54A : 0xFFE4EDF3, a);
                px += pw + 4;
            }
        }

        // ---- MINHAS RECOMPENSAS: chips do SEU idioma ----
        int ry = by() - 32;
        DsPecas.texto(g, DsPecas.t("dsv.resultado.recompensas"), tx, ry, 0xFFEBC568, a);
        List<Component> chips = new ArrayList<>();
        if (meu != null && meu.has("recompensas") && meu.get("recompensas").isJsonArray()) {
            for (JsonElement el : meu.getAsJsonArray("recompensas")) {
                JsonObject rc = el.getAsJsonObject();
                String tipo = DsJsonCue.s(rc, "tipo", "");
                String chave = "dsv.recompensa." + tipo;
                // "chave" values are shown raw and every other type goes through moeda. Without a
                // translation, the chip reads "value type".
                String v = "chave".equals(tipo) ? DsJsonCue.s(rc, "valor", "")
                        : DsPecas.moeda(DsJsonCue.s(rc, "valor", ""));
                chips.add(I18n.m_118936_(chave) ? DsPecas.t(chave, v)
                        : DsPecas.lit(v + " " + tipo));
            }
        }
        // Not final yet means still calculating; final means nothing was earned.
        if (chips.isEmpty()) {
            chips.add(DsPecas.t(DsJsonCue.b(r, "final", false) ? "dsv.resultado.sem_recompensa"
                    : "dsv.resultado.calculando"));
        }
        int cx = tx;
        int cy = ry + 11;
        for (Component c : chips) {
            int pw = DsPecas.fonte().m_92852_(c) + 12;
            if (cx + pw > tx + tw) {
                cx = tx;
                cy += 14;
            }
            float ac = a * DsPecas.sai((u - 1.20f) / 0.30f); // os chips entram após 1.2s
            ChampionsMenuTheme.plate(g, cx, cy, pw, 12, 3, DsPecas.a(0x2B2A22, 0.92f * ac));
            DsPecas.texto(g, c, cx + 6, cy + 2, 0xFFFFE6A8, ac);
            cx += pw + 4;
        }

        // ---- os dois botões e a contagem regressiva ----
        for (int i = 0; i < 2; i++) {
            boolean em = mx >= bx(i) && mx < bx(i) + 92 && my >= by() && my < by() + 16;
            ChampionsMenuTheme.button(g, bx(i), by(), 92, 16, em ? 1f : 0f, false, true,
                    i == 0 ? 0xFFE86A5A : 0xFF94CFE2);
            DsPecas.textoCentro(g, DsPecas.t(i == 0 ? "dsv.resultado.sair" : "dsv.resultado.ficar"),
                    bx(i) + 46, by() + 4, 0xFFE4EDF3, a);
        }
        // The bar drains from full at opening to empty at 12s, when m_86600_ closes the screen.
        DsPecas.barra(g, x0 + 16, by() + 7, 120, 2, 1f - u / 12f, 0xFF8C9DAC, a, false);
    }

    private static String nomeDe(JsonArray ms, String uuid) {
        for (JsonElement el : ms) {
            JsonObject m = el.getAsJsonObject();
            if (uuid.equals(DsJsonCue.s(m, "uuid", ""))) return DsJsonCue.s(m, "nome", "?");
        }
        return "?";
    }

    private static String curto(long v) {
        // Locale.ROOT keeps the decimal point. 1,234,567 gives "1.2M", 12,345 gives "12k"
        // (truncated), and values below 10,000 keep all digits.
        if (v >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", v / 1_000_000D);
        if (v >= 10_000) return (v / 1000) + "k";
        return Long.toString(v);
    }

    /** Coroa em pixel art (corpo + 3 pontas), 9x7. */
    private static void coroa(GuiGraphics g, int cx, int cy, int cor) {
        // The crown spans cx-4..cx+5 horizontally and cy-3..cy+4 vertically.
        g.m_280509_(cx - 4, cy + 1, cx + 5, cy + 4, cor);   // corpo
        g.m_280509_(cx - 4, cy - 2, cx - 2, cy + 1, cor);   // ponta esquerda
        g.m_280509_(cx, cy - 3, cx + 1, cy + 1, cor);       // ponta do meio (a mais alta)
        g.m_280509_(cx + 3, cy - 2, cx + 5, cy + 1, cor);   // ponta direita
    }

    /** O BAÚ do grau (bronze/prata/ouro, sprites {@code bau_*_base/_tampa}): clarão e raios girando
     *  ao abrir, a tampa subindo, uma faixa de brilho varrendo a boca, faíscas em volta e o nome do
     *  grau embaixo. */
    private static void bau(GuiGraphics g, int cx, int cy, String grau, float u, float a) {
        // Unknown grades use the bronze sprites and colors, but the label below still uses the raw
        // grade for its key.
        String id = switch (grau) { case "ouro" -> "ouro"; case "prata" -> "prata"; default -> "bronze"; };
        int cor = switch (id) { case "ouro" -> 0xFFFFD54A; case "prata" -> 0xFFD7E1EA; default -> 0xFFE0A268; };
        int raios = switch (id) { case "ouro" -> 16; case "prata" -> 12; default -> 8; }; // grau melhor = explosão maior
        int faiscas = switch (id) { case "ouro" -> 8; case "prata" -> 5; default -> 3; };
        float entra = DsPecas.sai(u / 0.35f);
        // a abertura vai de 0.6s a 1.2s
        float abre = DsPecas.suave((u - 0.60f) / 0.60f);
        // Taking the value modulo 60s keeps it small enough for float precision in the sin/cos
        // below.
        float t = (System.nanoTime() % 60_000_000_000L) / 1_000_000_000f;
        int baseY = cy - 8; // a base 48×26 ocupa [baseY, baseY+26]
        // The light reaches 26px closed and 44px fully open.
        int alcance = 26 + Math.round(18 * abre);

        // a LUZ: clarão radial em leque, crescendo ao abrir
        if (abre > 0.02f) {
            float hx = cx, hy = baseY - 2;
            // 24 wedges, drawn as quads with a repeated last vertex, fade from the center color to
            // transparent. The y axis is squashed by 0.8 into an ellipse.
            for (int j = 0; j < 24; j++) {
                double a0 = (j) * Math.PI * 2 / 24, a1 = (j + 1) * Math.PI * 2 / 24;
                float r = alcance * 0.85f;
                FightScreen.quad(g, hx, hy, DsPecas.a(cor, 0.30f * abre * a),
                        hx + (float) Math.cos(a0) * r, hy + (float) Math.sin(a0) * r * 0.8f, DsPecas.a(cor, 0f),
                        hx + (float) Math.cos(a1) * r, hy + (float) Math.sin(a1) * r * 0.8f, DsPecas.a(cor, 0f),
                        hx + (float) Math.cos(a1) * r, hy + (float) Math.sin(a1) * r * 0.8f, DsPecas.a(cor, 0f));
            }
            // os RAIOS de luz, alternando longo e curto, GIRANDO devagar
            for (int j = 0; j < raios; j++) {
                double ang = t * 0.35 + j * Math.PI * 2 / raios;
                // Even rays are longer (reach+8) and wider; odd rays are shorter.
                float r1 = j % 2 == 0 ? alcance + 8 : alcance - 2;
                float lg = j % 2 == 0 ? 0.07f : 0.045f;
                float ax = hx + (float) Math.cos(ang - lg) * r1, ay = hy + (float) Math.sin(ang - lg) * r1 * 0.8f;
                float bx = hx + (float) Math.cos(ang + lg) * r1, by = hy + (float) Math.sin(ang + lg) * r1 * 0.8f;
                FightScreen.quad(g, hx, hy, DsPecas.a(cor, 0.55f * abre * a),
                        ax, ay, DsPecas.a(cor, 0f), bx, by, DsPecas.a(cor, 0f), bx, by, DsPecas.a(cor, 0f));
            }
        }

        // o BAÚ: salta ao abrir e cresce na entrada
        float pulo = 1f + 0.08f * (float) Math.sin(Math.PI * Math.max(0f, Math.min(1f, (u - 0.60f) / 0.25f)));
        // Popped at the chest's end; the push and pop must stay paired.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, baseY + 13, 0); // escala em torno do centro da base
        g.m_280168_().m_85841_(pulo * (0.85f + 0.15f * entra), pulo * (0.85f + 0.15f * entra), 1f);
        g.m_280168_().m_252880_(-cx, -(baseY + 13), 0);
        RenderSystem.enableBlend();
        // This alpha fades the sprites in and is reset right after, so later draws stay opaque.
        g.m_280246_(1f, 1f, 1f, a * entra);

        // a TAMPA sobe e o interior brilha na cor do grau
        int tampa = Math.round(abre * 9);
        if (tampa > 1) g.m_280024_(cx - 21, baseY - tampa, cx + 21, baseY + 2, DsPecas.a(0xFFFFF4D6, 0.95f * a), DsPecas.a(cor, 0.90f * a));
        g.m_280163_(new ResourceLocation("desafios_visual", "textures/fx/bau_" + id + "_base.png"), cx - 24, baseY, 0, 0, 48, 26, 48, 26);
        g.m_280163_(new ResourceLocation("desafios_visual", "textures/fx/bau_" + id + "_tampa.png"), cx - 24, baseY - 15 - tampa, 0, 0, 48, 16, 48, 16);
        g.m_280246_(1f, 1f, 1f, 1f);
        // uma faixa branca varrendo a boca
        float corre = (u - 1.10f) / 0.50f;
        if (corre > 0 && corre < 1) {
            int sx = (cx - 24) + Math.round(52 * corre);
            g.m_280509_(Math.max(cx - 23, sx - 1), baseY + 1, Math.min(cx + 23, sx + 1), baseY + 25, DsPecas.a(0xFFFFFF, 0.45f * a));
        }

        g.m_280168_().m_85849_();

        // AS FAÍSCAS em volta da abertura — cruzinhas piscando
        if (abre > 0.3f) for (int j = 0; j < faiscas; j++) {
            double ang = j * 2.399963 + 0.7;
            // Radius ranges over 18..34px and is fixed per spark, so positions stay stable between
            // frames.
            float rr = 18 + (j * 37 % 17);
            int sx = cx + Math.round((float) Math.cos(ang) * rr * 1.2f);
            int sy = baseY - 6 + Math.round((float) Math.sin(ang) * rr * 0.7f);
            float pisca = 0.5f + 0.5f * (float) Math.sin(t * 5.2 + j * 1.7);
            int braco = 1 + Math.round(2 * pisca);
            // Every third spark is white.
            int c = DsPecas.a(j % 3 == 0 ? 0xFFFFFF : cor, pisca * abre * a);
            g.m_280509_(sx - braco, sy, sx + braco + 1, sy + 1, c);
            g.m_280509_(sx, sy - braco, sx + 1, sy + braco + 1, c);
        }
        // The label fades in from 1.0s over 0.4s.
        DsPecas.textoCentro(g, DsPecas.t("dsv.resultado.bau", DsPecas.t("dsv.bau." + grau)), cx, baseY + 30,
                cor, a * DsPecas.sai((u - 1.0f) / 0.40f));
    }
}
