package com.dragonminez.champions.arenas.item;

import com.dragonminez.champions.arenas.comum.Caixa;
import com.dragonminez.champions.arenas.servidor.comunidade.ArenasComunidadeServico;
import com.dragonminez.champions.arenas.servidor.edicao.EdicaoAcoes;
import com.dragonminez.champions.arenas.servidor.edicao.Rascunho;
import com.dragonminez.champions.arenas.servidor.edicao.RascunhosServico;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** "Marcador de Arena": ferramenta de marcar cantos nos rascunhos (staff e jogador).
 *  <ul>
 *    <li>bater num bloco: canto 1 ({@link #baterEmBloco}).</li>
 *    <li>usar num bloco: canto 2 ({@link #usarEmBloco}); usar no ar mostra o resumo do rascunho.</li>
 *  </ul>
 *  Agachado marca o piso; de pé marca o modelo. <b>Staff</b> precisa de permissão 2; o <b>jogador</b> com rascunho
 *  próprio é tratado por {@link ArenasComunidadeServico}. */
public class MarcadorArenaItem extends Item {

    public MarcadorArenaItem(Properties props) {
        super(props);
    }

    /** Impede partir o bloco ao bater com o marcador. */
    @Override
    public boolean m_6777_(BlockState estado, Level nivel, BlockPos pos, Player jogador) {
        // Returning false keeps the block intact; MarcadorEventos also cancels the left-click
        // event itself.
        return false;
    }

    /** Brilho de encantamento (glint). */
    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    /** Clique direito num bloco: marca o canto 2 (ver {@link #usarEmBloco}). */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext ctx) {
        // Returns SUCCESS before any marking when this check holds; marking only runs below for a
        // ServerPlayer.
        if (ctx.m_43725_().m_5776_()) return InteractionResult.SUCCESS;
        if (ctx.m_43723_() instanceof ServerPlayer p) {
            usarEmBloco(p, ctx.m_8083_(), p.m_6144_());
            return InteractionResult.SUCCESS;
        }
        // PASS lets other handling continue when the user is not a ServerPlayer.
        return InteractionResult.PASS;
    }

    /** Clique direito no ar: mensagem com o resumo do rascunho (jogador via {@link ArenasComunidadeServico};
     *  staff lê o próprio). Sem resumo de jogador, cai no de staff (permissão 2). */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level nivel, Player jogador, InteractionHand mao) {
        ItemStack st = jogador.m_21120_(mao);
        if (!nivel.m_5776_() && jogador instanceof ServerPlayer p) {
            // A player's own summary wins. staff() is reached only when there is none, and it
            // sends its own warning when permission is missing.
            Component resumo = deJogador(p) ? ArenasComunidadeServico.resumoDoMarcador(p) : null;
            if (resumo != null) {
                p.m_5661_(resumo, true);
            } else if (staff(p)) { // sem permissão, staff() já avisou
                Rascunho r = RascunhosServico.de(p.m_20148_());
                if (r == null) {
                    p.m_5661_(Component.m_237115_("arenas.cmd.sem_rascunho").m_130940_(ChatFormatting.GOLD), true);
                } else {
                    Caixa c = r.caixa();
                    // A draft without a box yet shows "—" in place of its dimensions.
                    p.m_5661_(Component.m_237110_("arenas.ferramenta.resumo", r.id,
                            c == null ? "—" : c.tamX() + "×" + c.tamY() + "×" + c.tamZ(),
                            r.piso.size(), r.marcadores.size()).m_130940_(ChatFormatting.AQUA), true);
                }
            }
        }
        return InteractionResultHolder.m_19092_(st, nivel.m_5776_());
    }

    /** "Como usar": quatro linhas de dica. */
    @Override
    public void m_7373_(ItemStack stack, Level nivel, List<Component> linhas, TooltipFlag flag) {
        // Hint keys run from dica.1 to dica.4; a fifth line needs this bound raised.
        for (int i = 1; i <= 4; i++) linhas.add(Component.m_237115_("arenas.ferramenta.dica." + i).m_130940_(ChatFormatting.GRAY));
    }

    // ---- reutilizados por {@link MarcadorEventos} ----

    /** Há rascunho de jogador do {@code p}?
     *  @param p jogador
     *  @return sim se o rascunho aberto é de jogador */
    static boolean deJogador(ServerPlayer p) {
        Rascunho r = RascunhosServico.de(p.m_20148_());
        // Only a draft flagged jogador counts. With a staff draft or no draft this returns false
        // and the staff path runs.
        return r != null && r.jogador;
    }

    /** Gate de staff (permissão 2). Avisa o jogador se não a tiver.
     *  @param p jogador
     *  @return {@code true} se pode editar como staff */
    static boolean staff(ServerPlayer p) {
        // Failing here also sends a message, so each action calls it once to avoid duplicate
        // warnings.
        if (p.m_20310_(2)) return true;
        // Callers reach this only after deJogador was false, which is why the warning speaks of a
        // missing player draft.
        p.m_5661_(Component.m_237115_("arenas.ferramenta.sem_rascunho_jogador").m_130940_(ChatFormatting.GOLD), true);
        return false;
    }

    /** Clique direito num BLOCO (servidor): marca o canto 2 (piso se agachado, modelo caso contrário). Staff por
     *  {@code EdicaoAcoes}, jogador por {@code ArenasComunidadeServico}.
     *  @param p jogador
     *  @param pos bloco clicado (servidor)
     *  @param agachado {@code true} se estava agachado (SHIFT) */
    static void usarEmBloco(ServerPlayer p, BlockPos pos, boolean agachado) {
        if (deJogador(p)) {
            // false selects corner 2; baterEmBloco passes true for corner 1. Player drafts never
            // go through the permission check.
            p.m_5661_(ArenasComunidadeServico.cantoPeloMarcador(p, false, pos, agachado), true);
            return;
        }
        if (!staff(p)) return;
        EdicaoAcoes.Resposta r = EdicaoAcoes.canto(p, agachado ? EdicaoAcoes.Alvo.PISO : EdicaoAcoes.Alvo.MODELO, 2, pos);
        if (r.ok() && agachado) { // com os dois cantos do piso marcados, acrescenta a caixa ao piso
            Rascunho ra = RascunhosServico.de(p.m_20148_());
            // The box is added only when both floor corners are set. Its response replaces the
            // corner response, so the player sees only the last message.
            if (ra != null && ra.pisoCanto1 != null && ra.pisoCanto2 != null) r = EdicaoAcoes.pisoAdicionar(p);
        }
        p.m_5661_(r.msg(), true);
    }

    /** Bater num BLOCO (servidor): marca o canto 1 (piso se agachado, modelo caso contrário).
     *  @param p jogador
     *  @param pos bloco batido (servidor)
     *  @param agachado {@code true} se estava agachado (SHIFT) */
    static void baterEmBloco(ServerPlayer p, BlockPos pos, boolean agachado) {
        if (deJogador(p)) {
            p.m_5661_(ArenasComunidadeServico.cantoPeloMarcador(p, true, pos, agachado), true);
            return;
        }
        if (!staff(p)) return;
        EdicaoAcoes.Resposta r = EdicaoAcoes.canto(p, agachado ? EdicaoAcoes.Alvo.PISO : EdicaoAcoes.Alvo.MODELO, 1, pos);
        p.m_5661_(r.msg(), true);
    }
}
