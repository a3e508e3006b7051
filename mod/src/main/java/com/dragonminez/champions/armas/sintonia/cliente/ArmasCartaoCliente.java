package com.dragonminez.champions.armas.sintonia.cliente;

import com.dragonminez.champions.armas.sintonia.ArmasCartao;
import com.dragonminez.champions.armas.sintonia.ArmasSintonia;
import com.dragonminez.champions.armas.sintonia.ArmasSintoniaItem;
import com.dragonminez.champions.armas.sintonia.ArmasSintoniaRede;
import com.dragonminez.champions.armas.sintonia.ArmasSintoniaServidor;
import com.dragonminez.champions.combat.ChampionsWeaponDamage;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.combat.logic.weapon.WeaponRegistry;
import com.dragonminez.common.combat.weapon.AttributesContainer;
import com.dragonminez.common.combat.weapon.WeaponAttributes;
import com.dragonminez.common.combat.weapon.WeaponAttributesHelper;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainAttributes;
import com.dragonminez.common.init.MainEnchants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Desenha o "cartão da arma" no lugar do tooltip quando o item é uma arma da sintonia. A
 * diagramação (posição e tamanho de cada elemento) vem de {@link ArmasCartao}; aqui ficam as
 * letras, as cores e o desenho em si.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArmasCartaoCliente {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ ArmasSintonia");
    /** Quanto tempo a barra demora pra alcançar o novo alvo depois de uma mudança (ease-out). */
    private static final long ENCHER_MS = 400L;
    /** Ciclo do brilho que varre o cartão — dispara de tempos em tempos. */
    private static final long BRILHO_CICLO_MS = 4_000L;
    private static final long BRILHO_MS = 650L;
    /** O <em>pop</em> do selo, que sai maior e assenta. */
    private static final long POP_MS = 150L;
    /**
     * This is set once and never cleared, so later failures are not logged.
     */
    private static boolean avisou;
    /** Deslocamento Z aplicado ao cartão inteiro. */
    static final float Z = 500f;
    /**
     * This is ORed with the shift check when laying out the card.
     */
    public static volatile boolean shiftDeTeste;

    /** Memória da barra por item, pra animar a transição entre dois valores. LRU com teto. */
    private static final class Memoria {
        double alvo = -1;       // fração-alvo atual, -1 = primeiro quadro
        double de;              // fração de onde partimos
        double mostrado;        // fração desenhada agora
        long inicio;            // quando começou o ease
        ArmasCartao.Estado estado; // estado anterior (pra detectar quando vira DOMINADA)
        long pop;               // quando começou o pop do selo
    }
    /**
     * Access order (the third argument true) makes this an LRU: computeIfAbsent refreshes an
     * entry, and once a 65th key goes in the least recently drawn one is dropped, so the map never
     * holds more than 64 items.
     */
    private static final Map<String, Memoria> MEM = new LinkedHashMap<String, Memoria>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Memoria> e) { return size() > 64; }
    };

    private ArmasCartaoCliente() {}

    /** Estilo com a fonte do tema do menu. */
    public static Style estilo() {
        return Style.f_131099_.m_131150_(ChampionsMenuTheme.font());
    }

    /** Mede o texto com a mesma fonte que o desenha, pro quebrador não mentir a largura. */
    public static ArmasCartao.Medidor medidor(Font f) {
        // Null and empty strings measure 0 without calling the font.
        return s -> s == null || s.isEmpty() ? 0 : f.m_92852_(Component.m_237113_(s).m_130948_(estilo()));
    }

    /** Traduz as chaves pelo I18n do cliente. */
    public static final ArmasCartao.Tradutor TRADUTOR = (k, a) -> I18n.m_118938_(k, a);

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void antes(RenderTooltipEvent.Pre e) {
        // This runs at the highest priority and steps aside if something else already cancelled
        // the tooltip.
        if (e.isCanceled()) return;
        ItemStack s = e.getItemStack();
        ArmasSintoniaRede.Recebido rec = ArmasSintoniaRede.noCliente;
        if (rec == null || s == null || s.m_41619_()
            || !rec.config().ativo() || !ArmasSintoniaItem.ehArmaDaSintonia(s)) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        try {
            ArmasSintonia.Arma a = ArmasSintoniaItem.arma(rec.config(), s);
            if (a.tier() <= 0 || a.nominal().signum() <= 0) return; // sem tier ou sem valor: tooltip normal
            ArmasCartao.Modelo m = modelo(rec, a, s, mc);
            Font f = Minecraft.m_91087_().f_91062_;
            ArmasCartao.Plano p = ArmasCartao.diagramar(m, medidor(f),
                e.getScreenWidth(), e.getScreenHeight(), Screen.m_96638_() || shiftDeTeste);
            int[] pos = ArmasCartao.posicao(e.getX(), e.getY(), p.w(), p.h(),
                e.getScreenWidth(), e.getScreenHeight());
            // Cancelling comes only after the model, the layout and the position are built, so a
            // failure in any of them leaves the normal tooltip in place.
            e.setCanceled(true);
            desenhar(e.getGraphics(), f, s, m, p, pos[0], pos[1], chave(s));
        } catch (RuntimeException falha) {
            // A falha só é avisada uma vez no log.
            if (!avisou) { avisou = true;
                LOG.warn("[ArmasSintonia] cartão da arma falhou; tooltip de sempre: {}", falha.toString()); }
        }
    }

    /**
     * Stacks with the same item and the same NBT hash share one animation memory. A stack with no
     * tag hashes as 0.
     */
    static String chave(ItemStack s) {
        // A chave muda quando o NBT do item muda.
        return String.valueOf(s.m_41720_()) + "#" + (s.m_41783_() == null ? 0 : s.m_41783_().hashCode());
    }

    // ----------------------------------------------------------------- dados

    /** Monta o modelo do cartão a partir do que veio da rede e dos atributos e NBT do item. */
    public static ArmasCartao.Modelo modelo(ArmasSintoniaRede.Recebido rec, ArmasSintonia.Arma a,
                                            ItemStack s, Minecraft mc) {
        // Fator de crítico em PvP menos 1; fica 0 se a config não responder.
        double critPvp = 0;
        // For example, a factor of 1.5 gives 0.5.
        try { critPvp = com.dragonminez.common.config.ConfigManager.getCombatConfig().pvpCritFactor(2.0) - 1.0; }
        catch (RuntimeException ignore) {}
        return ArmasCartao.modelo(TRADUTOR, rec.config(), a, s.m_41786_().getString(),
            rec.maestria(), ArmasSintoniaServidor.poder(mc.f_91074_),
            ArmasSintoniaItem.etiqueta(s) != null, atributos(s), critPvp, notas(s), encantos(s));
    }

    /** Os quatro atributos já formatados: chance de crítico, dano de crítico, dano de ataque e alcance. */
    static String[] atributos(ItemStack s) {
        // An entry stays null if its attribute could not be read. Range stays null when no weapon
        // attributes are found or the range is not positive.
        String[] v = new String[4];
        try {
            int ch = s.getEnchantmentLevel(MainEnchants.CRIT_CHANCE.get());
            int cd = s.getEnchantmentLevel(MainEnchants.CRIT_DAMAGE.get());
            // Each enchantment level adds 0.05. A base of 0.05 with level 2 gives 0.15, shown as
            // "15%".
            v[0] = pct(valor(s, MainAttributes.CRIT_CHANCE.get(), 0.05) + ch * 0.05);
            v[1] = pct(valor(s, MainAttributes.CRIT_DAMAGE.get(), 1.5) + cd * 0.05);
            v[2] = um(valor(s, Attributes.f_22283_, 4.0));
            // Alcance vem dos atributos de arma do registro ou, na falta deles, do NBT.
            WeaponAttributes w = WeaponRegistry.getAttributes(s);
            if (w == null) {
                AttributesContainer c = WeaponAttributesHelper.getContainerFromNBT(s);
                if (c != null) w = c.attributes();
            }
            if (w != null && w.attackRange() > 0) v[3] = um(w.attackRange());
        } catch (RuntimeException ignore) {}
        return v;
    }

    private static double valor(ItemStack s, Attribute at, double base) {
        // The modifiers are copied into a list because evaluate takes a List.
        List<AttributeModifier> mods = new ArrayList<>(s.m_41638_(EquipmentSlot.MAINHAND).get(at));
        return ChampionsWeaponDamage.evaluate(base, mods).doubleValue();
    }

    /**
     * pct(0.1234) gives "12.3%" and pct(0.15) gives "15%". um(3.14) gives "3.1" and um(4.0) gives
     * "4".
     */
    private static String pct(double v) { return trim(Math.round(v * 1000) / 10.0) + "%"; }
    private static String um(double v) { return trim(Math.round(v * 10) / 10.0); }
    /**
     * Whole numbers are printed without ".0".
     */
    private static String trim(double v) { return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v); }

    /** As linhas de lore do item, sem formatação. */
    static List<String> notas(ItemStack s) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        net.minecraft.nbt.CompoundTag tag = s.m_41783_();
        // Tag type 10 is a compound and 8 is a string. With no display tag the list comes back
        // empty.
        if (tag == null || !tag.m_128425_("display", 10)) return out;
        net.minecraft.nbt.ListTag lore = tag.m_128469_("display").m_128437_("Lore", 8);
        for (int i = 0; i < lore.size(); i++) {
            String t;
            try {
                net.minecraft.network.chat.MutableComponent c =
                    net.minecraft.network.chat.Component.Serializer.m_130701_(lore.m_128778_(i));
                t = c == null ? "" : c.getString();
            } catch (RuntimeException ignore) { t = lore.m_128778_(i); }
            // Ficam de fora as linhas vazias, as de informações e as de dano PvE/PvP.
            t = net.minecraft.ChatFormatting.m_126649_(t);
            if (t == null) continue;
            t = t.strip();
            String low = t.toLowerCase(java.util.Locale.ROOT);
            if (t.isEmpty() || low.startsWith("informações") || low.startsWith("informacoes")
                || low.contains("dano pve") || low.contains("dano pvp")) continue;
            out.add(t);
        }
        return out;
    }

    /** Os nomes dos encantos do item, com o nível. */
    static List<String> encantos(ItemStack s) {
        List<String> out = new ArrayList<>();
        try {
            EnchantmentHelper.m_44831_(s).forEach((e, lvl) ->
                out.add(e.m_44700_(lvl).getString()));
        } catch (RuntimeException ignore) {}
        return out;
    }

    // ----------------------------------------------------------------- desenho

    /**
     * Desenha o cartão. A barra anima entre o valor anterior (memória por item) e o novo; o
     * &ldquo;fantasma&rdquo; mostra de onde ela veio.
     */
    public static void desenhar(GuiGraphics g, Font f, ItemStack s, ArmasCartao.Modelo m,
                                ArmasCartao.Plano p, int x0, int y0, String chave) {
        long agora = System.currentTimeMillis();
        Memoria mem = MEM.computeIfAbsent(chave, k -> new Memoria());
        double barra = m.barra();
        // A target of -1 marks a first sight. Setting inicio to 0 makes t equal 1 below, so a new
        // item shows its value at once with no animation.
        if (mem.alvo < 0) { mem.alvo = barra; mem.de = barra; mem.mostrado = barra; mem.inicio = 0; }
        else if (Math.abs(mem.alvo - barra) > 1e-6) {
            // A new target starts from the value shown right now rather than the old target, so a
            // change in the middle of an animation carries on without a jump.
            mem.de = mem.mostrado; mem.alvo = barra; mem.inicio = agora;
        }
        // For example, 200 ms into a 400 ms ease gives t = 0.5 and ease = 1 - 0.5³ = 0.875, so
        // going from 0.2 to 0.6 shows 0.55.
        double t = mem.inicio == 0 ? 1 : Math.min(1, (agora - mem.inicio) / (double) ENCHER_MS);
        double ease = 1 - Math.pow(1 - t, 3); // ease-out cúbico: entra ligeiro, assenta macio
        mem.mostrado = mem.de + (mem.alvo - mem.de) * ease;
        // O fantasma: o menor dos dois valores, visível durante a transição e até 1s depois do início.
        double fantasma = (t < 1 || (mem.inicio != 0 && agora - mem.inicio < 1000))
            ? Math.min(mem.de, mem.alvo) : -1;
        // The pop fires only on a change from a known earlier state into DOMINADA. On the first
        // frame estado is null, so an item that is already DOMINADA does not pop.
        boolean acabouCarga = mem.estado != null && mem.estado != m.estado()
            && m.estado() == ArmasCartao.Estado.DOMINADA;
        if (acabouCarga) mem.pop = agora;
        mem.estado = m.estado();

        // O cartão inteiro vai pra frente em Z.
        g.m_280168_().m_85836_();
        // The whole card is pushed forward by Z, and the matching pop at the end undoes it.
        g.m_280168_().m_252880_(0, 0, Z);
        // -- o desenho, elemento por elemento
        int rc = ArmasCartao.COR_RARIDADE[m.raridade()];
        for (ArmasCartao.Op o : p.ops()) {
            int x = x0 + o.x(), y = y0 + o.y();
            switch (o.tipo()) {
                case PLACA -> {
                    // Raridade 4 ou mais ganha um véu na cor da raridade no topo da placa.
                    if (m.raridade() >= 4) g.m_280024_(x - 2, y - 2, x + o.w() + 2, y + 18,
                        alfa(rc, .18f), alfa(rc, 0f));
                    ChampionsMenuTheme.plate(g, x, y, o.w(), o.h(), 5, alfa(rc, .9f));
                    // The inner plate sits 1 px inside the outer one, which leaves a 1 px border
                    // in the rarity colour.
                    ChampionsMenuTheme.plate(g, x + 1, y + 1, o.w() - 2, o.h() - 2, 4, 0xF70B131C);
                }
                case FAIXA -> g.m_280024_(x, y, x + o.w(), y + o.h(), alfa(rc, .24f), alfa(rc, 0f));
                case BRILHO -> {
                    // Each 4 s cycle draws the shine only in its first 650 ms. The centre runs
                    // from 28 px before the left edge to 28 px past the right edge, so the 28 px
                    // band comes in and goes out whole. The clip keeps it inside the element.
                    long fase = agora % BRILHO_CICLO_MS;
                    if (fase < BRILHO_MS) {
                        double u = fase / (double) BRILHO_MS;
                        int cx = x + (int) Math.round(-28 + (o.w() + 56) * u);
                        g.m_280588_(x, y, x + o.w(), y + o.h());
                        for (int i = -14; i < 14; i++) {
                            // Alpha falls off in a triangle, from .22 at the centre column to
                            // nearly 0 at the ends.
                            float a = .22f * (1 - Math.abs(i) / 14f);
                            g.m_280509_(cx + i, y, cx + i + 1, y + o.h(), alfa(0xFFF3CF, a));
                        }
                        g.m_280618_();
                    }
                }
                // For lines, the op's valor is used as the alpha.
                case LINHA -> g.m_280509_(x, y, x + o.w(), y + o.h(), alfa(o.cor(), (float) o.valor()));
                case TILE -> {
                    ChampionsMenuTheme.plate(g, x, y, o.w(), o.h(), 3, alfa(o.cor(), .85f));
                    ChampionsMenuTheme.plate(g, x + 1, y + 1, o.w() - 2, o.h() - 2, 2, 0xFF0E1822);
                    g.m_280024_(x + 2, y + 2, x + o.w() - 2, y + o.h() - 2,
                        alfa(o.cor(), .28f), alfa(o.cor(), .04f));
                }
                case ITEM -> g.m_280480_(s, x, y);
                case TEXTO -> g.m_280614_(f, Component.m_237113_(o.texto()).m_130948_(estilo()),
                    x, y, 0xFF000000 | o.cor(), true);
                case TEXTO2X -> texto2x(g, f, o.texto(), x, y, o.cor2());
                case CHIP -> {
                    ChampionsMenuTheme.plate(g, x, y, o.w(), o.h(), 2, alfa(o.cor(), .18f));
                    g.m_280614_(f, Component.m_237113_(o.texto()).m_130948_(estilo()), x + 3, y + 1, 0xFF000000 | o.cor(), false);
                }
                case BARRA -> barra(g, x, y, o.w(), o.h(), mem.mostrado, fantasma, o.cor(), o.cor2());
                case SELO -> {
                    // O pop: começa em 1.30× e volta ao normal em POP_MS, em torno do próprio centro.
                    float pop = mem.pop == 0 ? 1 : (float) Math.min(1, (agora - mem.pop) / (double) POP_MS);
                    float esc = pop < 1 ? 1.30f - 0.30f * pop : 1f;
                    g.m_280168_().m_85836_();
                    // The selo is moved to its centre, scaled there, and drawn offset by half its
                    // size, so it grows and shrinks around its own middle. For example, pop = 0.5
                    // gives a scale of 1.15.
                    g.m_280168_().m_252880_(x + o.w() / 2f, y + o.h() / 2f, 0);
                    g.m_280168_().m_85841_(esc, esc, 1);
                    selo(g, -o.w() / 2, -o.h() / 2);
                    g.m_280168_().m_85849_();
                }
                case ICONE -> icone(g, o.n(), x, y, 0xFF000000 | o.cor());
            }
        }
        g.m_280168_().m_85849_();
    }

    /** {@link ChampionsMenuTheme#alpha}, só um atalho de quem já vive neste arquivo. */
    private static int alfa(int rgb, float a) { return ChampionsMenuTheme.alpha(rgb, a); }

    /** Texto em dobro com contorno escuro e sombra; uma segunda demão recortada repinta o texto de branco. */
    private static void texto2x(GuiGraphics g, Font f, String s, int x, int y, int cor) {
        Component c = Component.m_237113_(s).m_130948_(estilo());
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(2f, 2f, 1f);
        for (int[] d : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
            g.m_280614_(f, c, d[0], d[1], 0xF205090E, false);
        }
        g.m_280614_(f, c, 1, 1, 0x8C000000, false);   // a sombra
        g.m_280614_(f, c, 0, 0, 0xFF000000 | cor, false);
        g.m_280168_().m_85849_();
        // The second white pass is clipped to a band from y-2 to y+7, while the doubled text
        // reaches well below that, so only the top of the glyphs turns white and the rest keeps
        // the colour from the pass above. The band is as wide as the doubled text plus 2.
        g.m_280588_(x, y - 2, x + f.m_92852_(c) * 2 + 2, y + 9 - 2);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(2f, 2f, 1f);
        g.m_280614_(f, c, 0, 0, 0xFFFFFFFF, false);   // a segunda demão, em branco, dentro do recorte
        g.m_280168_().m_85849_();
        g.m_280618_();
    }

    /** Barra com trilho, preenchimento em gradiente de {@code a} a {@code b} e marcas a 25/50/75%.
     *  O {@code fantasma} marca o nível de antes durante a transição. */
    private static void barra(GuiGraphics g, int x, int y, int w, int h, double f, double fantasma,
                              int a, int b) {
        ChampionsMenuTheme.plate(g, x, y, w, h, 2, 0xF2425562);
        ChampionsMenuTheme.plate(g, x + 1, y + 1, w - 2, h - 2, 1, 0xF8050A10);
        // Bars 5 px tall or less get a 1 px inset, taller ones 2 px.
        int in = h <= 5 ? 1 : 2;
        int iw = w - 2 * in;
        if (fantasma >= 0) {
            g.m_280509_(x + in, y + in, x + in + (int) Math.round(iw * Math.min(1, fantasma)),
                y + h - in, alfa(b, .28f));
        }
        // Any positive value shows at least 1 px, and values above 1 are capped at the full width.
        int cheio = f <= 0 ? 0 : Math.max(1, (int) Math.round(iw * Math.min(1, f)));
        for (int i = 0; i < cheio; i++) {
            // The gradient runs across the full inner width, not the filled part. With iw = 100
            // and half the bar filled, the last column sits near t = 0.49, so a partial bar shows
            // only the start of the gradient.
            float t = iw <= 1 ? 1 : i / (float) (iw - 1);
            g.m_280509_(x + in + i, y + in, x + in + 1 + i, y + h - in,
                0xFF000000 | mistura(a, b, t));
        }
        if (cheio > 2) { // linha de reflexo no topo do preenchimento
            g.m_280509_(x + in, y + in, x + in + cheio, y + in + 1, 0x38FFFFFF);
        }
        for (double m : new double[]{0.25, 0.5, 0.75}) {
            // The tick marks go on top of the fill. With iw = 100 they sit at offsets 25, 50 and
            // 75 from the inner edge.
            int mx = x + in + (int) Math.round(iw * m);
            g.m_280509_(mx, y + 1, mx + 1, y + h - 1, 0xF2101B27);
        }
    }

    /** O selo de dominada, em pixels. */
    private static void selo(GuiGraphics g, int x, int y) {
        int c1 = 0xFFF6D88A, c2 = 0xFFC99A3E, c3 = 0xFF8A6420;
        for (int i = 0; i < 7; i++) {
            // Row i is 2i+2 cells wide and starts at column 7-i. Mirrored top and bottom, this
            // gives a diamond 14 rows tall.
            px(g, x, y, 7 - i, i, 2 * i + 2, 1, i < 3 ? c1 : c2); // flanco de cima
            px(g, x, y, 7 - i, 13 - i, 2 * i + 2, 1, i < 2 ? c3 : c2); // flanco de baixo
        }
        px(g, x, y, 5, 5, 6, 1, c3);
        px(g, x, y, 5, 6, 1, 2, c3);
        px(g, x, y, 10, 6, 1, 2, c3);
        px(g, x, y, 6, 8, 4, 1, c3);
        px(g, x, y, 7, 4, 2, 1, c3);
        px(g, x, y, 7, 1, 2, 1, 0xFFFFF6D6); // o ponto de luz
    }

    /** Um pixel do selo, em passos de 2. */
    private static void px(GuiGraphics g, int x, int y, int a, int b, int w, int h, int c) {
        // Each cell is 2×2 px.
        g.m_280509_(x + a * 2, y + b * 2, x + (a + w) * 2, y + (b + h) * 2, c);
    }

    /** Ícone minimalista em grade de 7, escolhido pelo número. */
    private static void icone(GuiGraphics g, int n, int x, int y, int c) {
        // Any number other than 0 to 3 draws the default shape.
        int[][] p = switch (n) {
            case 0 -> new int[][]{{3, 0}, {2, 1}, {3, 1}, {4, 1}, {1, 2}, {3, 2}, {5, 2},
                {3, 3}, {3, 4}, {2, 5}, {4, 5}, {1, 6}, {5, 6}};
            case 1 -> new int[][]{{3, 0}, {3, 1}, {2, 2}, {3, 2}, {4, 2}, {0, 3}, {1, 3}, {2, 3},
                {3, 3}, {4, 3}, {5, 3}, {6, 3}, {2, 4}, {3, 4}, {4, 4}, {3, 5}, {3, 6}};
            case 2 -> new int[][]{{0, 1}, {1, 2}, {2, 3}, {1, 4}, {0, 5}, {3, 1}, {4, 2}, {5, 3},
                {4, 4}, {3, 5}};
            case 3 -> new int[][]{{0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5}, {1, 3}, {2, 3}, {3, 3}, {4, 3},
                {5, 3}, {6, 1}, {6, 2}, {6, 3}, {6, 4}, {6, 5}};
            default -> new int[][]{{3, 0}, {2, 1}, {3, 1}, {4, 1}, {1, 2}, {3, 2}, {5, 2},
                {3, 3}, {3, 4}, {3, 5}, {3, 6}};
        };
        for (int[] q : p) {
            g.m_280509_(x + q[0], y + q[1], x + q[0] + 1, y + q[1] + 1, c);
        }
    }

    /** Mistura de duas cores RGB (termo 0‒1). */
    private static int mistura(int a, int b, float t) {
        // Each channel is blended on its own, straight-line. Alpha is dropped, so callers OR in
        // 0xFF000000. For example, black to 0xFF0000 at t = 0.5 gives red 127.
        int r = (int) ((a >> 16 & 0xff) + ((b >> 16 & 0xff) - (a >> 16 & 0xff)) * t);
        int gr = (int) ((a >> 8 & 0xff) + ((b >> 8 & 0xff) - (a >> 8 & 0xff)) * t);
        int bl = (int) ((a & 0xff) + ((b & 0xff) - (a & 0xff)) * t);
        return (r << 16) | (gr << 8) | bl;
    }
}
