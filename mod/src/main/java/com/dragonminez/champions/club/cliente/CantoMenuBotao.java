/*
 * Builds, draws and handles the small chip buttons placed in a row on a menu screen, one per chip
 * from ChampionsCantoClient except "recompensas". para lays the buttons out right to left,
 * starting at vanillaQuit, and stops before a button would cross a limit based on the width of the
 * sair text. Each button keeps only its chip id and looks the chip up again on every render and
 * every click, so chip state changes show without rebuilding the buttons. Rendering stacks a
 * themed background, an optional halo, a pixel-art icon picked by the chip's icon key, a progress
 * bar or idle pulse, and a counter or alert badge. Setup registers, at client setup, a return
 * action that falls back to CharacterStatsScreen.
 */
package com.dragonminez.champions.club.cliente;

import com.dbchampions.core.api.ChampionsCantoChip;
import com.dbchampions.core.api.ChampionsCantoClient;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.champions.mundo.cliente.HojeArte;
import com.dragonminez.champions.mundo.cliente.MundoCanto;
import com.dragonminez.client.gui.character.CharacterStatsScreen;
import com.dragonminez.client.gui.character.util.CantoCabecalho;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class CantoMenuBotao extends Button {
    public static final int LARGURA = 24;
    public static final int ALTURA = 18;

    /**
     * Five-colour ramps indexed by the art digits 1-5. ON is used for active chips, OFF for
     * "inativo" chips and WARN for "vence" chips.
     */
    static final int[] ON = {-15783342, -14922612, -12941608, -10701569, -4921601};
    static final int[] OFF = {-14801103, -13747642, -12234146, -10589064, -8483688};
    static final int[] WARN = {-11919850, -8768476, -4826562, -1336451, -671314};
    static final int SALMAO = -1336451;
    static final int CLUB_HI = -4921601;

    /**
     * Only the id is stored, so a chip that leaves ChampionsCantoClient.chips() makes this button
     * draw nothing and do nothing on click.
     */
    private final String id;
    /**
     * Eased hover amount between 0 and 1, updated once per render call.
     */
    private float hover;

    CantoMenuBotao(int x, int y, ChampionsCantoChip chip) {
        // The label is the first hint line, or the chip id when there are no hints. The click
        // handler passes only the id, so clicar works on the chip list as it is at click time.
        super(x, y, LARGURA, ALTURA, Component.m_237113_(chip.dica().isEmpty()
                        ? chip.id() : chip.dica().get(0)),
                b -> clicar(chip.id()), f_252438_);
        this.id = chip.id();
        if (!chip.dica().isEmpty()) {
            // The tooltip shows every hint line, joined with newlines.
            m_257544_(Tooltip.m_257550_(Component.m_237113_(String.join("\n", chip.dica()))));
        }
    }

    static void clicar(String id) {
        ChampionsCantoChip chip = ChampionsCantoClient.chips().stream()
                .filter(candidate -> candidate.id().equals(id)).findFirst().orElse(null);
        Minecraft mc = Minecraft.m_91087_();
        // "mv_" chips with HojeArte art open their world menu directly; otherwise the chip's
        // command is sent through the connection.
        if (chip != null && id.startsWith("mv_") && HojeArte.doChip(id) != null
                && MundoCanto.abrir(id.substring(3))) {
            return;
        }
        // Nothing is sent when the chip is gone, its command is empty, or there is no connection
        // to send it through.
        if (chip == null || chip.comando().isEmpty() || mc.m_91403_() == null) return;
        CantoCabecalho.lembrarParaPortal(mc.f_91080_);
        mc.m_91403_().m_246623_(chip.comando());
    }

    /**
     * Example: with a sair width of 40, limite is 22+40+12 = 74. From vanillaQuit 200, buttons
     * land at x 176, 148, 120 and 92. The next one would start at 64, which is below 74, so the
     * loop stops. All buttons sit at y 22.
     */
    public static List<Button> para(Screen tela, int vanillaQuit, Font fonte, Component sair) {
        List<Button> resultado = new ArrayList<>();
        int limite = 22 + (fonte == null ? 80 : fonte.m_92852_(sair)) + 12;
        int x = vanillaQuit;
        for (ChampionsCantoChip chip : ChampionsCantoClient.chips()) {
            // The "recompensas" chip never gets a button here and does not use up space.
            if ("recompensas".equals(chip.id())) continue;
            // The loop uses break rather than continue, so once one chip does not fit, every later
            // chip is dropped as well.
            if (x - CantoMenuBotao.LARGURA < limite) {
                break;
            }
            x -= CantoMenuBotao.LARGURA;
            resultado.add(new CantoMenuBotao(x, 22, chip));
            x -= 4;
        }
        return resultado;
    }

    /**
     * Returns null when the id is no longer in the chip list.
     */
    private ChampionsCantoChip chip() {
        return ChampionsCantoClient.chips().stream().filter(c -> c.id().equals(id))
                .findFirst().orElse(null);
    }

    @Override
    public void m_7435_(SoundManager som) {
        som.m_120367_(SimpleSoundInstance.m_119752_(MainSounds.UI_MENU_SWITCH.get(), 1.0F));
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mx, int my, float ticks) {
        ChampionsCantoChip chip = chip();
        if (chip == null) return;
        // Moves 30% of the remaining distance per frame. While hovered from 0 it reads 0.30, then
        // 0.51, then 0.66, so the speed depends on the frame rate.
        hover += ((m_198029_() ? 1 : 0) - hover) * 0.30F;
        boolean reduzido = ConfigManager.getUserConfig().isChampionsReducedMotion();
        double agora = System.nanoTime() / 1_000_000_000.0;
        // Oscillates between 0 and 1 with a period of about 1.43 s (2/1.4). With reduced motion it
        // is held at 0.6.
        float seno = reduzido ? 0.6F : 0.5F + 0.5F * (float) Math.sin(agora * Math.PI * 1.4);
        // Any state other than "inativo" counts as on. "vence" switches the accent to SALMAO.
        boolean ligado = !chip.estado().equals("inativo");
        boolean avisa = chip.estado().equals("vence");
        boolean novo = chip.estado().equals("novo");
        int acento = avisa ? SALMAO : chip.cor();

        int x = m_252754_();
        int y = m_252907_();
        LinhagemPincel pincel = new LinhagemPincel(g, 1.0F);
        ChampionsMenuTheme.button(g, x, y, f_93618_, f_93619_, hover, novo, f_93623_, acento);
        if (ligado) {
            // The halo alpha ranges over 0.10-0.32 when the chip is new or has a count, and over
            // 0.10-0.18 otherwise.
            float alo = novo || chip.contador() > 0 ? 0.22F : 0.08F;
            pincel.halo(x + f_93618_ / 2.0F, y + 8, 15.0F, 11.0F, acento, 0.1F + alo * seno);
        }

        int[] paleta = !ligado ? OFF : avisa ? WARN : ON;
        int cx = x + 7;
        int cy = y + 4;
        // An empty icon key falls back to the crown. A key that matches no branch and has no
        // HojeArte mode draws no icon.
        if (chip.icone().equals("coroa_club") || chip.icone().isEmpty()) {
            coroa(g, cx, cy, paleta);
        } else if (chip.icone().equals("escudo_passe")) {
            // The 9-row icons start at y+2, while the 7-row crown starts at y+4.
            escudo(g, x + 7, y + 2, ligado ? PASSE : OFF);
        } else if (chip.icone().equals("boss_mundial")) {
            bossIcone(g, x + 7, y + 2, ligado ? BOSS_BRASA : OFF, BOSS_MUNDIAL);
        } else if (chip.icone().equals("boss_universal")) {
            bossIcone(g, x + 7, y + 2, ligado ? BOSS_VAZIO : OFF, BOSS_UNIVERSAL);
        } else if (chip.icone().equals("bestiario")) {
            bossIcone(g, x + 7, y + 2, ligado ? BESTIARIO_VERDE : OFF, BESTIARIO);
        } else if (chip.icone().equals("novidades")) {
            bossIcone(g, x + 7, y + 2, ligado ? PASSE : OFF, JORNAL);
        } else if (HojeArte.doChip(chip.icone()) != null) {
            // Chips backed by a HojeArte mode use that mode's ramp and art.
            String modo = HojeArte.doChip(chip.icone());
            // A warning state overrides the HojeArte mode's own ramp.
            bossIcone(g, x + 7, y + 2, ligado ? (avisa ? WARN : HojeArte.rampa(modo)) : OFF,
                    HojeArte.arte(modo));
        }

        if (ligado) {
            int wBarra = 14;
            g.m_280509_(x + 5, y + 13, x + 5 + wBarra, y + 14, -1073082088);
            // The fill is round(14 × fracao), but never less than 1 px. Example: fracao 0.5 gives
            // 7 px, and fracao 0 still gives 1 px.
            int preenchido = Math.max(1, Math.round(wBarra
                    * (float) chip.fracao()));
            g.m_280509_(x + 5, y + 13, x + 5 + preenchido, y + 14, ChampionsMenuTheme.alpha(acento, 0.95F));
        } else {
            // A 4-second sawtooth. The dot appears only in the last 30% of each cycle, with alpha
            // rising from 0 to 1. Reduced motion fixes pulso at 0.85, which gives a steady alpha
            // of 0.5.
            double pulso = reduzido ? 0.85 : (agora % 4) / 4.0;
            if (pulso > 0.7) {
                g.m_280509_(cx + 4, cy, cx + 5, cy + 1, ChampionsMenuTheme.alpha(CLUB_HI, (float) ((pulso - 0.7) / 0.3)));
            }
            g.m_280509_(x + 9, y + 13, x + 15, y + 14, ChampionsMenuTheme.alpha(chip.cor(), 0.22F));
        }

        // The counter badge is skipped for "vence" and "novo" chips, which get the alert badge
        // below instead. The count shows at most 99.
        if (chip.contador() > 0 && !avisa && !novo) {
            String numero = Integer.toString(Math.min(99, chip.contador()));
            Font fonte = Minecraft.m_91087_().f_91062_;
            // The width is the text width at 0.75 scale plus 4, with a minimum of 9. Example: a 12
            // px "99" gives 9 + 4 = 13.
            int selo = Math.max(9, Math.round(fonte.m_92895_(numero) * 0.75F) + 4);
            int bx = x + f_93618_ - selo + 3;
            int by = y - 5;
            int cor = -2050738;
            pincel.halo(bx + selo / 2.0F, by + 5, 9.0F, 8.0F, cor, 0.25F + 0.25F * seno);
            ChampionsMenuTheme.plate(g, bx, by, selo, 10, 2, cor);
            g.m_280509_(bx + 2, by, bx + selo - 1, by + 1, -1996491836);
            // Pushes, translates and scales the pose so the number is drawn at 0.75 size and
            // centred using its scaled width, then pops so later drawing is unaffected.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(bx + (selo - fonte.m_92895_(numero) * 0.75F) / 2.0F + 0.5F, by + 2.0F, 0.0F);
            g.m_280168_().m_85841_(0.75F, 0.75F, 1.0F);
            g.m_280056_(fonte, numero, 0, 0, -14017528, false);
            g.m_280168_().m_85849_();
        }
        // Draws an exclamation mark: a 1×4 bar above a 1×1 dot.
        if (avisa || novo) {
            int bx = x + f_93618_ - 6;
            int by = y - 5;
            int w = 9;
            int h = 10;
            int cor = avisa ? -1533316 : -2050738;
            pincel.halo(bx + w / 2.0F, by + h / 2.0F, 9.0F, 8.0F, cor, 0.25F + 0.25F * seno);
            ChampionsMenuTheme.plate(g, bx, by, w, h, 2, cor);
            g.m_280509_(bx + 2, by, bx + w - 1, by + 1, -1996491836);
            g.m_280509_(bx + 4, by + 2, bx + 5, by + 6, -14017528);
            g.m_280509_(bx + 4, by + 7, bx + 5, by + 8, -14017528);
        }
    }

    // Pixel-art icons: '.' cells stay transparent, digits 1-5 index the 5-colour palette.
    public static final int[] BOSS_BRASA = {-12971254, -7720424, -2992596, -34227, -11592};
    public static final int[] BOSS_VAZIO = {-15594964, -12702074, -9479988, -5796865, -1910017};
    public static final String[] BOSS_MUNDIAL = {
            "........2",
            ".......32",
            "......43.",
            "..33.43..",
            ".344543..",
            "3455543..",
            "3445432..",
            ".34432...",
            "..222...."};
    public static final String[] BOSS_UNIVERSAL = {
            "....4....",
            "...45....",
            "..4514...",
            "..35114..",
            ".351153..",
            "..41153..",
            "..4153...",
            "...45....",
            "....4...."};

    public static final int[] BESTIARIO_VERDE = {-15979995, -14853555, -12936574, -9448524, -3278871};
    public static final String[] BESTIARIO = {
            ".23...32.",
            "245323542",
            "254424452",
            "255525552",
            "254424452",
            "255525552",
            "244323442",
            ".2333332.",
            "...121..."};
    public static final String[] JORNAL = {
            "55555555.",
            "52222225.",
            "555555554",
            "533353354",
            "533355554",
            "533353354",
            "555555554",
            "533333354",
            "444444443"};

    /**
     * Each non-'.' character c is drawn with p[c - '1'], so the art may only use '.' and digits no
     * higher than p.length.
     */
    public static void bossIcone(GuiGraphics g, int x, int y, int[] p, String[] arte) {
        for (int ly = 0; ly < arte.length; ly++) {
            for (int lx = 0; lx < arte[ly].length(); lx++) {
                char c = arte[ly].charAt(lx);
                if (c != '.') g.m_280509_(x + lx, y + ly, x + lx + 1, y + ly + 1, p[c - '1']);
            }
        }
    }

    // Shield icon for the passe chip.
    static final int[] PASSE = {-11914224, -7707624, -3565010, -1325720, -6234};
    static final String[] ESCUDO = {
            "344444443",
            "455555554",
            "455545554",
            "454454454",
            "345555543",
            ".3455543.",
            "..34543..",
            "...343...",
            "....3...."};

    static void escudo(GuiGraphics g, int x, int y, int[] p) {
        for (int ly = 0; ly < ESCUDO.length; ly++) {
            for (int lx = 0; lx < ESCUDO[ly].length(); lx++) {
                char c = ESCUDO[ly].charAt(lx);
                if (c != '.') g.m_280509_(x + lx, y + ly, x + lx + 1, y + ly + 1, p[c - '1']);
            }
        }
        // Compares array identity, so only the real PASSE array gets the highlight. The OFF
        // palette shows the shield without it.
        if (p == PASSE) g.m_280509_(x + 2, y + 1, x + 4, y + 2, -1929382972);
    }

    // 9x7 crown drawn with the button's palette; cells outside the silhouette stay transparent.
    static final String[] COROA = {
            "2...3...2",
            "32.343.23",
            "343454343",
            "344454443",
            "334444433",
            "222222222",
            ".1111111."};

    /**
     * Uses the same cell-to-palette scheme as bossIcone, applied to the fixed COROA art.
     */
    static void coroa(GuiGraphics g, int x, int y, int[] p) {
        for (int ly = 0; ly < COROA.length; ly++) {
            for (int lx = 0; lx < COROA[ly].length(); lx++) {
                char cor = COROA[ly].charAt(lx);
                if (cor != '.') g.m_280509_(x + lx, y + ly, x + lx + 1, y + ly + 1, p[cor - '1']);
            }
        }
    }

    /**
     * Subscribed on the mod event bus and only on the client side.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            ChampionsCantoClient.setVoltar(() -> {
                // If CantoCabecalho.voltar() returns false, a new CharacterStatsScreen is opened
                // instead.
                if (!CantoCabecalho.voltar()) {
                    Minecraft.m_91087_().m_91152_(new CharacterStatsScreen());
                }
            });
        }
    }
}
