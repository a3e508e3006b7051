package com.dragonminez.champions.titulos.cliente;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.champions.titulos.comum.TituloDef;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/** Aviso flutuante (canto superior direito) ao receber titulos novos. Agrupa a rajada, anima
 *  entrada/saida/brilho e toca um som.*/
public final class TitulosAviso {
    private TitulosAviso() {
    }

    /**
     * 3.5 s on screen, counted from first appearance. Entry takes 0.22 s and the fade-out uses the
     * last 0.32 s.
     */
    private static final long VIDA = 3_500_000_000L; // tempo de estar visivel (ns)
    private static final long ENTRA = 220_000_000L;
    private static final long SAI = 320_000_000L;

    private static final long VELHO = 120_000_000_000L; // 2 min na fila sem aparecer: desiste

    private static final Set<String> ids = new LinkedHashSet<>();
    /**
     * naFila is when the current batch was queued. mostradoEm == 0 means it has not appeared yet.
     */
    private static long naFila, mostradoEm;
    private static boolean ativo;

    /** Celebra títulos novos. {@code teste} não altera o comportamento. */
    public static void mostrar(List<String> novos, boolean teste) {
        // Empty input leaves the current notice untouched.
        if (novos == null || novos.isEmpty()) return;
        // Rajada: acumula no aviso atual em vez de empilhar avisos.
        if (!ativo || (mostradoEm != 0 && System.nanoTime() - mostradoEm > VIDA)) {
            // A fresh batch starts only when none is active or the shown one already outlived
            // VIDA. Otherwise new ids merge into it.
            ids.clear();
            mostradoEm = 0;
            naFila = System.nanoTime();
        }
        // The set drops repeated ids, so the count covers distinct titles in order of first
        // arrival.
        ids.addAll(novos);
        // Back-dating by ENTRA makes age equal ENTRA. That restarts the full lifetime with in = 1,
        // so there is no second slide-in.
        if (mostradoEm != 0) mostradoEm = System.nanoTime() - ENTRA; // reinicia a vida, ja entrado
        ativo = true;
    }

    public static void limpar() {
        ids.clear();
        ativo = false;
        mostradoEm = 0;
    }

    public static void render(ForgeGui gui, GuiGraphics g, float partial, int sw, int sh) {
        if (!ativo) return;
        Minecraft mc = Minecraft.m_91087_();
        long agora = System.nanoTime();
        if (mc.f_91074_ == null) {
            limpar(); // mundo trocou/sumiu: o que estava na fila morre junto
            return;
        }
        // The timeout applies only while queued. Once shown, VIDA governs.
        if (mostradoEm == 0 && agora - naFila > VELHO) {
            limpar(); // Ficou tempo demais na fila sem aparecer: desiste.
            return;
        } else if (mc.f_91080_ != null || !ChampionsOverlayFrame.visible()) {
            return;
        }

        String idioma = TitulosClienteEstado.idioma();
        // O título mais raro da rajada define o aviso.
        TituloDef d = null;
        for (String id : ids) {
            TituloDef x = TitulosClienteEstado.def(id);
            // Strict > means ties keep the earliest id.
            if (x != null && (d == null || x.raridade() > d.raridade())) d = x;
        }
        // If no id is in the client catalog, the batch is dropped.
        if (d == null) {
            limpar();
            return; // não há nada a anunciar
        }

        LinhagemPincel p = new LinhagemPincel(g, 1f);
        String topo = ids.size() > 1
                ? Component.m_237110_("titulos.aviso.varios", new Object[]{ids.size()}).getString()
                : Component.m_237115_("titulos.aviso.titulo").getString();
        String nome = d.nome(idioma);
        // Dica com o rótulo da tecla do menu de status.
        String dica = Component.m_237110_("titulos.aviso.dica", new Object[]{KeyBinds.STATS_MENU.m_90863_().getString()}).getString();
        int rar = Math.max(0, Math.min(3, d.raridade()));
        // 34 px for the seal, plus the widest of the three lines, plus 10 px padding. The result
        // is capped at sw - 16.
        int w = 34 + Math.max(Math.max(p.largura(topo), rar >= 3 ? p.larguraTitulo(nome, 1f) : p.largura(nome)), p.largura(dica)) + 10;
        w = Math.min(w, sw - 16);
        int h = 40;

        OverlayPacking.Box box = ChampionsOverlayFrame.placeLate("titulos_aviso", w, h, sw - w - 8, 8);
        // This returns before mostradoEm is set, so the lifetime and the sound start only once a
        // slot exists.
        if (box == null) return; // sem lugar: tenta de novo no próximo frame

        if (mostradoEm == 0) {
            mostradoEm = agora; // a vida conta a partir de quando aparece, não de quando enfileirou
            // Plays once per batch. Maximum rarity uses the lower pitch.
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(MainSounds.CONFIRM_MENU.get(), rar >= 3 ? 0.9F : 1.1F, 0.6F));
        }

        long idade = agora - mostradoEm;
        if (idade > VIDA) {
            limpar();
            return;
        }
        boolean reduzido = ConfigManager.getUserConfig().isChampionsReducedMotion();
        // Reduced motion skips the fade-in only. At age 3.34 s, out = 0.16 / 0.32 = 0.5.
        float in = reduzido ? 1f : Math.min(1f, idade / (float) ENTRA);
        float out = Math.min(1f, Math.max(0f, (VIDA - idade) / (float) SAI));
        float a = Math.min(in, out);
        if (a < 0.03f) return;

        // Cubic ease-out from 14 px to the right. At in = 0.5, ease = 0.875, giving round(1.75) =
        // 2 px.
        float ease = 1f - (1f - in) * (1f - in) * (1f - in);
        int x = box.x() + Math.round((1f - ease) * 14f);
        int y = box.y();
        int bw = box.width();
        // rar was clamped to 0..3, so this index stays inside the four entries.
        int rc = RAR_COR[rar];
        int cor = TituloEstilo.cor(d);

        // Global alpha for everything below. It is reset at the end, with no return in between.
        p.ga = a;
        p.plate(x, y, bw, h, 4, 0xF0101B27);
        // filete dourado no topo
        p.fill(x + 5, y, x + 31, y + 1, LinhagemPincel.alpha(0xFFEBC568, 0.8F));
        // barra lateral na cor da raridade
        p.fill(x, y + 6, x + 1, y + h - 6, LinhagemPincel.alpha(rc, 0.9f));

        // selo: losangos concêntricos com halo pulsante
        float pulso = reduzido ? 0.5f : 0.5f + 0.5f * (float) Math.sin((idade / 1e9) * Math.PI * 1.6);
        p.halo(x + 16.5f, y + 20, 15, 15, rc, 0.22f + 0.18f * pulso);
        p.losango(x + 9, y + 13, 15, rc);
        p.losango(x + 12, y + 16, 9, LinhagemPincel.mix(rc, 0xFFFFFFFF, 0.35f));
        p.losango(x + 15, y + 19, 3, 0xFFFFFFFF);

        p.texto(topo, x + 34, y + 5, 0xFFEBC568, false, 0);
        if (rar >= 3)
            p.titulo(nome, x + 34, y + 16, 1f, 0xFFFFF7EC, 1f, cor & 0xFFFFFF);
        else p.texto(nome, x + 34, y + 16, cor, true, 0);
        p.texto(dica, x + 34, y + 28, 0xFF8C9DAC, false, 0);

        // faixa de brilho correndo uma vez no texto
        if (!reduzido && idade > ENTRA && idade < ENTRA + 700_000_000L) {
            // The sheen runs once, during the 0.7 s right after entry.
            float t = (idade - ENTRA) / 700_000_000f;
            // Sweeps from 30 px left of the box to 30 px past its right edge.
            int sx = x + Math.round(-30 + (bw + 60) * t);
            p.recorte(x, y, bw, h, () -> p.somando(() -> {
                for (int row = 0; row < h; row += 2) {
                    // The offset shrinks down the rows, so the band slants.
                    int off = (h - row) / 3;
                    for (int i = 0; i < 12; i++)
                        p.fill(sx + off + i, y + row, sx + off + i + 1, y + row + 2,
                                LinhagemPincel.alpha(0xFFF6DFA0, 0.18f * (1f - Math.abs(i - 6) / 6f)));
                }
            }));
        }
        p.ga = 1f;
    }

    /**
     * True only while actually on screen, not while queued.
     */
    public static boolean mostrando() {
        return ativo && mostradoEm != 0;
    }

    /** Cores por raridade. */
    static final int[] RAR_COR = {0xFFB4C2CE, 0xFF7CC4EE, 0xFFB98CF0, 0xFFEBC568};
}
