package com.dragonminez.champions.titulos.cliente;

import com.dragonminez.champions.titulos.comum.TituloDef;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Team;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Pinta o titulo equipado acima do nome dos jogadores, via {@code RenderNameTagEvent}. Usa a
 * fonte do tema e a cor propria do titulo, e espelha as regras de visibilidade do nome vanilla
 * (time, agachado, distancia).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TituloNomeTag {
    private TituloNomeTag() {
    }

    private static final float ESCALA = 0.8F;

    /** Nome ja estilizado (fonte do tema + cor) + largura, cacheado por jogador. */
    private record Linha(String id, String idioma, Component texto, int largura) {
    }

    private static final Map<UUID, Linha> CACHE = new ConcurrentHashMap<>();

    static {
        // estado dos titulos mudou: descarta as linhas prontas
        TitulosClienteEstado.ouvir(CACHE::clear);
    }

    /**
     * LOWEST priority runs after other handlers. A DENY from any of them also hides the title.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void nome(RenderNameTagEvent e) {
        if (e.getResult() == Event.Result.DENY || !(e.getEntity() instanceof Player pl)) return;
        String id = TitulosClienteEstado.equipadoDe(pl.m_20148_());
        if (id.isEmpty()) return; // a maioria nao tem titulo: nada para pintar

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer eu = mc.f_91074_;
        if (eu == null || pl.m_20145_() || pl.m_20177_(eu) || pl.m_5833_()) return; // a tag ja some

        double d = mc.m_91290_().m_114471_(pl);
        // ALLOW skips the vanilla visibility rules, but the 64-block cutoff below still applies.
        if (e.getResult() != Event.Result.ALLOW && !mostraNome(mc, pl, eu, d)) return;
        if (d > 64 * 64) return; // longe demais (distancia ao quadrado)

        Font font = e.getEntityRenderer().m_114481_();
        Linha l = linha(pl.m_20148_(), id, font);
        if (l == null) return;

        PoseStack ps = e.getPoseStack();
        // Paired with the pop in finally, so an exception while drawing cannot leave the pose
        // stack unbalanced for later tags.
        ps.m_85836_();
        try {
            // espelha LivingEntityRenderer.renderNameTag: sobe ate cima da cabeca e volta-se a camera
            float y = pl.m_278726_(); // altura do nome
            // d is squared, so 100 means within 10 blocks.
            if (d < 100 && pl.m_36329_().m_83416_(2) != null) y += 0.25875F; // placar abaixo do nome: sobe mais
            ps.m_252880_(0, y, 0);
            ps.m_252781_(mc.m_91290_().m_253208_());
            ps.m_85841_(-0.025F, -0.025F, 0.025F);
            ps.m_252880_(0, -8.700001F, 0); // empurra mais para cima para o nome vanilla nao sobrepor
            ps.m_85841_(ESCALA, ESCALA, ESCALA);
            Matrix4f m = ps.m_85850_().m_252922_();

            // Centred on x = 0, the point the pose places above the head.
            float x = -l.largura() / 2f;
            boolean atravessa = !pl.m_20163_(); // nao-agachado: visivel por parede via SEE_THROUGH
            // fundo semitransparente conforme a opacidade de fundo de texto das opcoes
            int fundo = (int) (mc.f_91066_.m_92141_(0.25F) * 255.0F) << 24;
            // First pass draws faint text (alpha 0x20) plus the background. When see-through, it
            // shows through walls.
            font.m_272077_(l.texto(), x, 0, 0x20FFFFFF, false, m, e.getMultiBufferSource(),
                    atravessa ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL, fundo,
                    e.getPackedLight());
            if (atravessa) {
                // depois o texto opaco por cima: atras de parede so o fundo (do SEE_THROUGH) aparece
                font.m_272077_(l.texto(), x, 0, 0xFFFFFFFF, false, m, e.getMultiBufferSource(),
                        Font.DisplayMode.NORMAL, 0, e.getPackedLight());
            }
        } finally {
            ps.m_85849_();
        }
    }

    /** Nome do cache, reconstruido so quando muda o titulo ou o idioma. */
    private static Linha linha(UUID uuid, String id, Font font) {
        String idioma = TitulosClienteEstado.idioma();
        Linha l = CACHE.get(uuid);
        // A hit needs both the id and the language to match. Other state changes empty the whole
        // map through the listener.
        if (l != null && l.id().equals(id) && l.idioma().equals(idioma)) return l;
        TituloDef def = TitulosClienteEstado.def(id);
        String nome = TituloEstilo.nome(def, id, idioma);
        // Nothing is cached for an empty name, so it is retried on the next frame.
        if (nome.isEmpty()) return null;
        MutableComponent c = Component.m_237113_(nome).m_130948_(Style.f_131099_
                .m_131150_(ChampionsMenuTheme.font())
                .m_131148_(TextColor.m_131266_(TituloEstilo.cor(def) & 0xFFFFFF)));
        // Once past 256 entries, the whole map is dropped rather than evicting single entries.
        // Lines rebuild lazily.
        if (CACHE.size() > 256) CACHE.clear();
        // Width is measured on the styled component, so the centring uses the theme font's
        // metrics.
        l = new Linha(id, idioma, c, font.m_92852_(c));
        CACHE.put(uuid, l);
        return l;
    }

    /** Replica as regras de exibicao de nome do vanilla (EntityRenderer.shouldShowName). */
    private static boolean mostraNome(Minecraft mc, Player pl, LocalPlayer eu, double d) {
        // Compared against squared distance: 32 blocks when sneaking, 64 otherwise.
        float lim = pl.m_20163_() ? 32.0F : 64.0F;
        if (d >= lim * lim) return false;
        boolean visivel = !pl.m_20177_(eu);
        if (pl != eu) {
            Team t = pl.m_5647_();
            Team t1 = eu.m_5647_();
            if (t != null) switch (t.m_7470_()) {
                case ALWAYS -> {
                    return visivel;
                }
                case NEVER -> {
                    return false;
                }
                case HIDE_FOR_OTHER_TEAMS -> {
                    // A viewer with no team only needs visibility. Otherwise the viewer must be on
                    // the same team.
                    return t1 == null ? visivel : t.m_83536_(t1) && (t.m_6259_() || visivel);
                }
                case HIDE_FOR_OWN_TEAM -> {
                    // Shown only to viewers on a different team, and only when visible.
                    return t1 == null ? visivel : !t.m_83536_(t1) && visivel;
                }
            }
        }
        return Minecraft.m_91404_() && pl != mc.m_91288_() && visivel && !pl.m_20160_();
    }

    @SubscribeEvent
    public static void saindo(ClientPlayerNetworkEvent.LoggingOut e) {
        // Keyed by UUID, so entries are dropped on logout instead of carrying into the next
        // session.
        CACHE.clear();
    }
}
