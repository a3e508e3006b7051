/*
 * Dialogue screen for harvest NPCs. The constructor gathers the NPC's lines from translation keys,
 * adds the boss schedule for two roles, and falls back to "..." if nothing is found. Init lays out
 * up to three plate buttons, and render draws the panel, a live model portrait, the current line
 * typed out at 55 characters per second since t0, and a page counter. Clicking the text area
 * finishes the typing. The static clique handler catches interaction with NPC creatures and opens
 * this screen only when no other screen is open.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.criatura.ColheitaCriatura;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A conversa do NPC: retrato ao vivo, texto letra a letra e botões; a ação de cada guia abre
 * a aba correspondente da {@link ColheitaTela}. Clique direito no NPC abre a conversa.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ColheitaDialogo extends Screen {

    /** Aba da tela da colheita aberta pela ação de cada guia. */
    static final Map<String, String> ABA = Map.of(
            "bruxa_do_caldeirao", "caldeirao",
            "bruxa_do_pantano",   "marcos",
            "fazendeiro_fantasma","marcos",
            "eremita_do_bosque",  "comunidade",
            "coveiro",            "regras",
            "arauto_do_rei",      "comunidade");

    /**
     * ARGB colours: OURO tints the panel, title and action button, and VIOLETA tints the next-line
     * button.
     */
    static final int OURO = 0xFFFFC857, VIOLETA = 0xFFB48CFF;

    private final ColheitaCriatura npc;
    private final String id;
    private final List<Component> falas = new ArrayList<>();
    /**
     * fala indexes falas. t0 is the agora() time at which the current line started typing.
     */
    private int fala;
    private double t0;

    ColheitaDialogo(ColheitaCriatura npc) {
        super(Component.m_237115_("colheita.npc." + npc.papel() + ".nome"));
        this.npc = npc;
        this.id = npc.papel();
        Language l = Language.m_128107_();
        // The loop stops at the first gap: if fala.3 has no translation, fala.4 to fala.6 are
        // skipped even if they exist.
        for (int i = 1; i <= 6; i++) { // fala.1 até fala.6, enquanto houver tradução
            String k = "colheita.npc." + id + ".fala." + i;
            if (!l.m_6722_(k)) break;
            falas.add(Component.m_237115_(k));
        }
        // Arauto e Eremita também anunciam os horários dos chefes (defs "chefes").
        if (id.equals("arauto_do_rei") || id.equals("eremita_do_bosque")) {
            // Each "chefes" entry is an array whose first element is printed as is and whose
            // second forms the key colheita.chefe.<id>. Entries are joined with "  ·  ".
            JsonArray hs = ColheitaCliente.arr(ColheitaCliente.defs(), "chefes");
            if (!hs.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (JsonElement e : hs) {
                    JsonArray h = e.getAsJsonArray();
                    if (sb.length() > 0) sb.append("  ·  ");
                    sb.append(h.get(0).getAsString()).append(' ')
                            .append(Component.m_237115_("colheita.chefe." + h.get(1).getAsString()).getString());
                }
                falas.add(Component.m_237110_("colheita.npc.horarios", sb.toString()));
            }
        }
        // Keeps falas non-empty, so index 0 and the modulo in the next button are always valid.
        if (falas.isEmpty()) falas.add(Component.m_237113_("..."));
        t0 = agora();
    }

    /**
     * Seconds from nanoTime. Only differences between two calls are meaningful.
     */
    static double agora() { return System.nanoTime() / 1e9; }

    /** Abre a conversa com um guia. */
    public static void abrir(ColheitaCriatura npc) {
        Minecraft.m_91087_().m_91152_(new ColheitaDialogo(npc));
    }

    @Override public boolean m_7043_() { return false; }

    /** Caixa de diálogo na base da tela, largura até 520. */
    record Caixa(int x, int y, int w, int h) {}

    Caixa caixa() {
        // Example: a screen width of 300 gives w = 260 at x = 20, with the box 114 px above the
        // bottom edge.
        int w = Math.min(520, f_96543_ - 40), h = 96;
        return new Caixa((f_96543_ - w) / 2, f_96544_ - h - 18, w, h);
    }

    @Override
    protected void m_7856_() {
        Caixa c = caixa();
        // The buttons share one row 24 px above the box bottom and are placed right to left from
        // bx: leave, next, then the wider action button.
        int by = c.y() + c.h() - 24, bx = c.x() + c.w() - 10;
        String aba = ABA.get(id);
        Button sair = new Plate(bx - 90, by, 90, 18, Component.m_237115_("colheita.npc.sair"),
                b -> m_7379_(), 0xFF8C9DAC);
        m_142416_(sair);
        Button prox = new Plate(bx - 90 - 6 - 90, by, 90, 18, Component.m_237115_("colheita.npc.proxima"),
                b -> { fala = (fala + 1) % falas.size(); t0 = agora(); }, VIOLETA);
        // Disabled when there is only one line to show.
        prox.f_93623_ = falas.size() > 1;
        m_142416_(prox);
        // Only roles listed in ABA get an action button, which replaces this screen with the
        // matching tab.
        if (aba != null) {
            m_142416_(new Plate(bx - 90 - 6 - 90 - 6 - 150, by, 150, 18,
                    Component.m_237115_("colheita.npc." + id + ".acao"),
                    b -> Minecraft.m_91087_().m_91152_(new ColheitaTela(aba)), OURO));
        }
        // Animation failures are swallowed so the dialogue still opens.
        try { npc.triggerAnim("base", "fala"); } catch (RuntimeException ignored) {}
    }

    @Override public void m_7379_() { // encerra com um aceno
        try { npc.triggerAnim("base", "aceno"); } catch (RuntimeException ignored) {}
        super.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Darkening gradient over the lower half, behind the box.
        g.m_280024_(0, f_96544_ / 2, f_96543_, f_96544_, 0, 0xB0000000);
        Caixa c = caixa();
        ChampionsMenuTheme.panel(g, c.x(), c.y(), c.w(), c.h(), OURO, 1f);

        // Retrato: o modelo do guia olha para o cursor.
        int px = c.x() + 46, py = c.y() + c.h() - 8;
        if (npc.m_6084_()) {
            // The scale is inverse to the model's height, clamped to 14..40. Height 2.0 gives 38,
            // height 4.0 gives 19, and heights under 1.9 all give 40.
            int esc = (int) Math.max(14, Math.min(40, 76 / Math.max(0.5f, npc.m_20206_())));
            // The look offsets are the cursor's distance from the portrait anchor, so the model
            // turns toward the mouse.
            try { InventoryScreen.m_274545_(g, px, py, esc, px - mx, py - 60 - my, npc); }
            catch (RuntimeException ignored) {}
        }

        int tx = c.x() + 92, tw = c.w() - 102;
        ChampionsTitleText.title(g, ColheitaHud.tx("colheita.npc." + id + ".nome"), tx, c.y() + 8, -1, 1f, 1.3f, OURO);
        // Fala letra a letra (~55/s); clique completa.
        Component linha = falas.get(fala);
        String s = linha.getString();
        // Example: 0.5 s after t0, 27 characters show, never more than the line's length.
        int n = (int) Math.min(s.length(), (agora() - t0) * 55);
        Component parte = ColheitaHud.lit(s.substring(0, n)); // o trecho visível
        List<FormattedCharSequence> ls = f_96547_.m_92923_(parte, tw);
        // At most four wrapped lines are drawn; text beyond them is not shown.
        for (int i = 0; i < Math.min(4, ls.size()); i++) {
            g.m_280649_(f_96547_, ls.get(i), tx, c.y() + 26 + i * 11, 0xFFE4EDF3, false);
        }
        // The page counter is right-aligned by its measured width.
        String pag = (fala + 1) + "/" + falas.size();
        g.m_280614_(f_96547_, ColheitaHud.lit(pag), c.x() + c.w() - 10 - f_96547_.m_92895_(pag), c.y() + 9, 0xFF8C9DAC, false);
        // Calling super last draws the buttons over the text and the portrait.
        super.m_88315_(g, mx, my, pt); // os botões por último
    }

    @Override
    public boolean m_6375_(double x, double y, int b) {
        Caixa c = caixa();
        // Clicking inside the text area while typing moves t0 back so the full length is already
        // reached. For a 110-character line t0 becomes now - 2.0 - 0.01, and the 0.01 absorbs
        // rounding. Once typing is complete the click falls through to super.
        if (x >= c.x() + 92 && x <= c.x() + c.w() && y >= c.y() + 20 && y <= c.y() + c.h() - 28) {
            String s = falas.get(fala).getString();
            if ((agora() - t0) * 55 < s.length()) { t0 = agora() - s.length() / 55.0 - 0.01; return true; }
        }
        return super.m_6375_(x, y, b);
    }

    /** Botão coerente com o sistema: placa fumê com borda acesa pela tonalidade. */
    final class Plate extends Button {
        final int tint; float hover;
        Plate(int x, int y, int w, int h, Component c, OnPress p, int tint) {
            super(x, y, w, h, c, p, f_252438_); this.tint = tint; }
        @Override protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            // hover eases 30% of the way toward 1 or 0 each frame, giving a smooth fade.
            hover += ((m_198029_() ? 1 : 0) - hover) * 0.3f;
            ChampionsMenuTheme.button(g, m_252754_(), m_252907_(), f_93618_, f_93619_, hover, false, f_93623_, tint);
            // The label is fitted to the width minus 10 px and centred in the button.
            Component l = ChampionsMenuTheme.fit(f_96547_, m_6035_(), f_93618_ - 10);
            g.m_280614_(f_96547_, l, m_252754_() + (f_93618_ - f_96547_.m_92852_(l)) / 2,
                    m_252907_() + (f_93619_ - 8) / 2, f_93623_ ? 0xFFE4EDF3 : 0xFF8C9DAC, false);
        }
    }

    /** Clique direito num guia abre a conversa. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void clique(PlayerInteractEvent.EntityInteract e) {
        // Returns unless the level check passes, the target is a ColheitaCriatura and c.npc() is
        // true.
        if (!e.getLevel().m_5776_() || !(e.getTarget() instanceof ColheitaCriatura c) || !c.npc()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ == null) { // a conversa não empilha sobre outra tela
            mc.m_91152_(new ColheitaDialogo(c));
            // The sound depends on the role prefix: roles starting with "bruxa" get the candle
            // sound, and every other role gets the whisper.
            ColheitaSom.ui(c.papel().startsWith("bruxa")
                    ? "halloween_vela_acende" : "halloween_pressagio_sussurro", 0.6f, 1.1f);
        }
        // The event is cancelled with SUCCESS even when another screen blocked the dialogue, so
        // the interaction never goes any further.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
    }
}
