package com.dragonminez.champions.arenas.servidor.edicao;

import com.dragonminez.champions.arenas.comum.ArenasNomes;
import com.dragonminez.champions.arenas.comum.Caixa;
import com.dragonminez.champions.arenas.comum.ModeloDados;
import com.dragonminez.champions.arenas.comum.Transformacao;
import com.dragonminez.champions.arenas.servidor.ArenasConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * As ações da edição de arenas: a camada que mexe no {@link Rascunho} do jogador com o mundo olhando.
 * A captura em si (ler, sanear, validar) mora em {@link CapturaModelo}; aqui ficam as marcações,
 * os cantos e os {@code piso[]}.
 *
 * <p>Todo texto sai como {@link Component} já montado: quem chama só despacha.
 */
public final class EdicaoAcoes {
    private EdicaoAcoes() {}

    /** Canto de qual caixa: do modelo, do piso ou dos limites. */
    public enum Alvo {
        MODELO,
        PISO,
        LIMITES
    }

    /** Resultado de uma ação: se deu certo e a mensagem pra quem chamou. */
    public record Resposta(boolean ok, Component msg) {
        static Resposta ok(String chave, Object... args) {
            return new Resposta(true, Component.m_237110_(chave, args).m_130940_(ChatFormatting.GREEN));
        }

        static Resposta erro(String chave, Object... args) {
            return new Resposta(false, Component.m_237110_(chave, args).m_130940_(ChatFormatting.RED));
        }
    }

    /** Rascunho da sessão, com a recusa canônica se não houver ou se estiver em outra dimensão. */
    static Rascunho rascunhoAqui(ServerPlayer player, List<Resposta> erro) {
        // On refusal this returns null and adds exactly one response to erro. Callers return
        // erro.get(0).
        Rascunho r = RascunhosServico.de(player.m_20148_());
        if (r == null) {
            erro.add(Resposta.erro("arenas.cmd.sem_rascunho"));
            return null;
        }
        // The draft is tied to the dimension it was created in. Acting from another one is
        // refused.
        if (!player.m_9236_().m_46472_().m_135782_().toString().equals(r.dim)) {
            erro.add(Resposta.erro("arenas.cmd.outra_dimensao", r.dim));
            return null;
        }
        return r;
    }

    /** O bloco para onde o jogador olha, até 32 blocos de distância, ou null. */
    public static BlockPos olhando(ServerPlayer player) {
        // A miss also comes back as a BlockHitResult, so the type is checked as well.
        var raios = player.m_19907_(32.0, 1f, false);
        return raios instanceof BlockHitResult bate && raios.m_6662_() == HitResult.Type.BLOCK
            ? bate.m_82425_() : null;
    }

    /**
     * Marca um canto da caixa escolhida; se a caixa já está completa, diz o tamanho resultante e o limite.
     */
    public static Resposta canto(ServerPlayer player, Alvo alvo, int numero, BlockPos onde) {
        List<Resposta> erro = new ArrayList<>(1);
        Rascunho rascunho = rascunhoAqui(player, erro);
        if (rascunho == null) return erro.get(0);

        int[] xyz = {onde.m_123341_(), onde.m_123342_(), onde.m_123343_()};
        switch (alvo) {
            // Any number other than 1 sets the second corner.
            case MODELO -> { if (numero == 1) rascunho.canto1 = xyz; else rascunho.canto2 = xyz; }
            case PISO -> { if (numero == 1) rascunho.pisoCanto1 = xyz; else rascunho.pisoCanto2 = xyz; }
            case LIMITES -> { if (numero == 1) rascunho.limitesCanto1 = xyz; else rascunho.limitesCanto2 = xyz; }
        }
        RascunhosServico.mudou(player, rascunho);

        MutableComponent msg = Component.m_237110_("arenas.cmd.canto",
            Component.m_237115_("arenas.alvo." + alvo.name().toLowerCase(Locale.ROOT)),
            numero, onde.m_123341_(), onde.m_123342_(), onde.m_123343_()).m_130940_(ChatFormatting.GREEN);

        // Tamanho da caixa montada contra o teto do tipo do rascunho; piso não informa tamanho.
        Caixa caixa = alvo == Alvo.MODELO ? rascunho.caixa()
            : alvo == Alvo.LIMITES ? rascunho.limites() : null;
        if (caixa != null) {
            // The limit follows only the draft's type. Capture can also force community limits, so
            // this preview may differ from the capture result.
            int[] teto = "comunidade".equals(rascunho.tipo)
                ? ArenasConfig.get().tamanhoMaxComunidade
                : ArenasConfig.get().tamanhoMaxOficial(rascunho.id);
            boolean cabe = caixa.tamX() <= teto[0] && caixa.tamY() <= teto[1] && caixa.tamZ() <= teto[2];
            msg.m_7220_(Component.m_237113_(" "))
                .m_7220_(Component.m_237110_(cabe ? "arenas.cmd.tamanho" : "arenas.cmd.tamanho_grande",
                    caixa.tamX(), caixa.tamY(), caixa.tamZ(), teto[0], teto[1], teto[2])
                    .m_130940_(cabe ? ChatFormatting.GRAY : ChatFormatting.RED));
        }
        return new Resposta(true, msg);
    }

    /** Empilha o par de cantos do {@code piso[]} como mais uma região. */
    public static Resposta pisoAdicionar(ServerPlayer player) {
        List<Resposta> erro = new ArrayList<>(1);
        Rascunho rascunho = rascunhoAqui(player, erro);
        if (rascunho == null) return erro.get(0);
        if (rascunho.pisoCanto1 == null || rascunho.pisoCanto2 == null) {
            return Resposta.erro("arenas.cmd.piso_sem_cantos");
        }

        Caixa piso = Caixa.entre(rascunho.pisoCanto1, rascunho.pisoCanto2);
        rascunho.piso.add(piso.paraArray());
        // The corners are cleared so each new floor region needs two fresh corners.
        rascunho.pisoCanto1 = null;
        rascunho.pisoCanto2 = null;
        RascunhosServico.mudou(player, rascunho);
        // The list size after the add is the 1-based number of this region.
        return Resposta.ok("arenas.cmd.piso_adicionado", rascunho.piso.size(),
            piso.tamX(), piso.tamY(), piso.tamZ());
    }

    /**
     * Marca um ponto com a posição e o olhar do jogador. {@code acumular} junta à lista já existente
     * do nome; {@code precisao} guarda a posição exata em vez de centralizar.
     */
    public static Resposta marcar(ServerPlayer player, String nome, boolean acumular, boolean precisao) {
        List<Resposta> erro = new ArrayList<>(1);
        Rascunho rascunho = rascunhoAqui(player, erro);
        if (rascunho == null) return erro.get(0);

        // null becomes empty and is then rejected by nomeValido.
        nome = nome == null ? "" : nome.trim().toLowerCase(Locale.ROOT);
        if (!ArenasNomes.nomeValido(nome)) return Resposta.erro("arenas.cmd.nome_invalido", nome);
        // Nome com cara de entrada precisa ser uma entrada reconhecida.
        if (ArenasNomes.pareceEntrada(nome) && ArenasNomes.entrada(nome) == null) {
            return Resposta.erro("arenas.cmd.entrada_invalida", nome);
        }

        ModeloDados.Ponto ponto = new ModeloDados.Ponto(player.m_20185_(), player.m_20186_(),
            player.m_20189_(), player.m_146908_(), player.m_146909_());
        // Precise mode keeps the exact position, snaps only the yaw, and rounds pitch to one
        // decimal. For example, 12.34 becomes 12.3.
        ponto = precisao ? new ModeloDados.Ponto(ponto.x, ponto.y, ponto.z,
            ArenasNomes.yaw(ponto.yaw), Math.round(ponto.pitch * 10f) / 10f)
            : Transformacao.centralizar(ponto);

        // A fresh list is built each time, so the stored list is replaced rather than mutated.
        List<ModeloDados.Ponto> lista = new ArrayList<>();
        // Without acumular, any earlier points for this name are discarded.
        if (acumular && rascunho.marcadores.containsKey(nome)) lista.addAll(rascunho.marcadores.get(nome));
        lista.add(ponto);
        rascunho.marcadores.put(nome, lista);
        RascunhosServico.mudou(player, rascunho);

        // The "more" message appears only when accumulating actually produced more than one point.
        MutableComponent msg = Component.m_237110_(acumular && lista.size() > 1
                ? "arenas.cmd.marcado_mais" : "arenas.cmd.marcado",
            nome, fmt(ponto.x), fmt(ponto.y), fmt(ponto.z), fmt(ponto.yaw), lista.size())
            .m_130940_(ChatFormatting.GREEN);

        // Avisos de chão e de espaço para entradas (mesma lógica da sonda da captura)
        if (ArenasNomes.entrada(nome) != null) {
            // These boxes must stay identical to CapturaModelo.sondar, or the warnings here will
            // disagree with capture validation.
            var cabe = new AABB(ponto.x - 0.3, ponto.y + 0.01, ponto.z - 0.3,
                ponto.x + 0.3, ponto.y + 2.0, ponto.z + 0.3);
            var chao = new AABB(ponto.x - 0.3, ponto.y - 0.1, ponto.z - 0.3,
                ponto.x + 0.3, ponto.y + 0.001, ponto.z + 0.3);
            // An empty floor slab means there is nothing to stand on.
            if (player.m_9236_().m_45772_(chao)) msg.m_7220_(Component.m_237113_(" "))
                .m_7220_(Component.m_237115_("arenas.cmd.aviso_sem_chao").m_130940_(ChatFormatting.GOLD));
            if (!player.m_9236_().m_45772_(cabe)) msg.m_7220_(Component.m_237113_(" "))
                .m_7220_(Component.m_237115_("arenas.cmd.aviso_sem_espaco").m_130940_(ChatFormatting.GOLD));
        }
        Caixa caixa = rascunho.caixa();
        // Outside-the-box is only a warning. The point is still stored.
        if (caixa != null && !caixa.contemComTopo(ponto.x, ponto.y, ponto.z)) {
            msg.m_7220_(Component.m_237113_(" "))
                .m_7220_(Component.m_237115_("arenas.cmd.aviso_fora_caixa").m_130940_(ChatFormatting.GOLD));
        }
        return new Resposta(true, msg);
    }

    static String fmt(double d) {
        // ROOT forces a dot as the decimal separator whatever the server locale. For example,
        // 12.345 becomes "12.3".
        return String.format(Locale.ROOT, "%.1f", d);
    }
}
