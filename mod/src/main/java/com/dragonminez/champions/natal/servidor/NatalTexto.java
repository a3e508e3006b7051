/*
 * Holds the Portuguese text for each natal message key in one ordered map and turns a key plus
 * arguments into a chat component through t. Callers only pass keys; t looks up the text and hands
 * the key, that text and the arguments to Component.m_264642_ in one call.
 */
package com.dragonminez.champions.natal.servidor;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Static-only holder; the private constructor stops instances from being made.
 */
public final class NatalTexto {

    private NatalTexto() {}

    /**
     * Insertion-ordered, so iteration follows the order of the puts below; a repeated put on an
     * existing key keeps its position but replaces its text. The static block fills it when the
     * class loads, before t can run.
     */
    public static final Map<String, String> PT = new LinkedHashMap<>();
    static {
        PT.put("natal.aviso.atualize", "O Natal chegou! Atualize o jogo para ver o menu do floco de neve e o HUD do Reino Boreal.");
        // Each %s is filled from t's arguments in order, and %% gives a literal percent sign, so
        // passing 20 here reads as losing 20% of the crystal load.
        PT.put("natal.vermelha.aviso", "ZONA VERMELHA: aqui o PvP é sempre ligado. Ao apagar você perde %s%% da carga de cristais.");
        PT.put("natal.vermelha.aceitar", "[ENTRAR NA ZONA VERMELHA]");
        // Three positional slots; the last one is followed by s, so an argument of 30 shows as
        // 30s.
        PT.put("natal.barra", "%s · ◆ %s cristais · ⚔ %ss");
        // Zone labels take no arguments.
        PT.put("natal.zona.fora", "Reino Boreal");
        PT.put("natal.zona.praca", "Praça da Estrela Caída");
        PT.put("natal.zona.floresta", "Floresta dos Pinheiros de Cristal");
        PT.put("natal.zona.aldeia", "Aldeia Soterrada");
        PT.put("natal.zona.lago", "Lago das Auroras");
        PT.put("natal.zona.desfiladeiro", "Desfiladeiro da Nevasca");
        PT.put("natal.aviso.pegou", "+%s cristais do chão");
        PT.put("natal.aviso.depositou", "%s cristais depositados na Fogueira");
        PT.put("natal.aviso.deposito_interrompido", "Depósito interrompido");
        PT.put("natal.aviso.teto_dia", "Teto de cristais de hoje atingido (%s)");
        PT.put("natal.aviso.teto_lascas", "Teto de Lascas do farm de hoje atingido");
        PT.put("natal.aviso.coracao", "Coração da Coroa: +%s cristais");
        PT.put("natal.aviso.perdeu", "Você apagou e perdeu %s cristais");
        PT.put("natal.aviso.abate", "Abate válido: +%s cristais");
        PT.put("natal.aviso.abate_zebra", "ZEBRA! Abate de alguém mais forte: +%s cristais");
        // Reasons for an unpaid kill share the prefix natal.aviso.abate_nao_paga. and differ only
        // in their suffix; none of them has a slot.
        PT.put("natal.aviso.abate_nao_paga.mesmo_ip", "Abate não pago: mesma conexão");
        PT.put("natal.aviso.abate_nao_paga.party", "Abate não pago: mesma party");
        PT.put("natal.aviso.abate_nao_paga.cla", "Abate não pago: mesmo clã");
        PT.put("natal.aviso.abate_nao_paga.par", "Abate não pago: você já venceu este jogador há pouco");
        PT.put("natal.aviso.abate_nao_paga.vitima_limite", "Abate não pago: este jogador já perdeu demais");
        PT.put("natal.aviso.abate_nao_paga.combate_curto", "Abate não pago: combate curto demais");
        PT.put("natal.aviso.abate_nao_paga.dano_pouco", "Abate não pago: você quase não lutou");
        PT.put("natal.aviso.abate_nao_paga.vitima_passiva", "Abate não pago: a vítima não carregava nada e não lutou");
        PT.put("natal.aviso.abate_nao_paga.fraco", "DESONRA: abater alguém muito mais fraco não paga");
        PT.put("natal.aviso.abate_nao_paga.cadencia", "Abate não pago: rápido demais");
        PT.put("natal.aviso.veio", "+%s cristais do veio de gelo");
        // This entry appends the s unit itself, while veio_recarga_eu has a bare slot, so its
        // caller must supply the whole time text.
        PT.put("natal.aviso.veio_recarga", "O veio ainda está se formando (%ss)");
        PT.put("natal.aviso.veio_recarga_eu", "Você colhe outro veio em %s");
        PT.put("natal.aviso.veio_ocupado", "Alguém já está colhendo este veio");
        PT.put("natal.aviso.veio_interrompido", "Colheita interrompida");
        PT.put("natal.aviso.diaria", "Diária completa: %s");
        // Two slots, filled in argument order.
        PT.put("natal.anuncio.depositando", "%s está depositando na %s");
        PT.put("natal.anuncio.coracao_em", "O Coração da Coroa desperta em %ss");
        PT.put("natal.anuncio.coracao_abriu", "O CORAÇÃO DA COROA DESPERTOU! Fique no círculo até o fim, no Desfiladeiro");
        PT.put("natal.anuncio.coracao_fim", "O Coração da Coroa adormeceu: %s guerreiros dividiram os cristais");
        PT.put("natal.anuncio.desonrado", "%s foi marcado como DESONRADO");
        // Same %% rule as above: an argument of 40 renders as 40%.
        PT.put("natal.anuncio.comunidade", "A Estrela está %s%% reacesa!");
        PT.put("natal.anuncio.primeira_noite", "A PRIMEIRA NOITE DA COROA começou: cristais em dobro por 30 minutos!");
        PT.put("natal.fogueira.fogueira_leste", "Fogueira Leste");
        PT.put("natal.fogueira.fogueira_oeste", "Fogueira Oeste");
        PT.put("natal.fogueira.fogueira_norte", "Fogueira Norte");
        // Mob labels take two slots, a name first and then a level, so the order of the arguments
        // matters.
        PT.put("natal.mob.normal", "%s · nv %s");
        PT.put("natal.mob.elite", "%s de Elite · nv %s");
        PT.put("natal.mob.mini", "%s, o Mini-chefe · nv %s");
        PT.put("natal.erro.sem_mapa", "O mapa do Reino Boreal ainda não está pronto.");
        PT.put("natal.erro.fechado", "O Reino Boreal está fechado agora.");
        PT.put("natal.erro.fora", "Você não está no Reino Boreal.");
        PT.put("natal.erro.em_combate", "Não dá para mudar a Marca do Desafio em combate.");
        PT.put("natal.presente.erro.desligado", "Os presentes estão desligados.");
        PT.put("natal.presente.erro.antes", "Os presentes abrem quando o evento começar.");
        PT.put("natal.presente.erro.fim", "O evento acabou.");
        PT.put("natal.presente.erro.futuro", "Este presente ainda está congelado.");
        PT.put("natal.presente.erro.cota", "Você já abriu o presente atrasado de hoje. Volte amanhã!");
        PT.put("natal.presente.erro.ip", "Limite de contas por conexão atingido para os presentes.");
        PT.put("natal.presente.erro.invalido", "Presente inválido.");
        PT.put("natal.presente.erro.falha", "Erro ao gravar: tente de novo.");
        // Three slots, filled in argument order.
        PT.put("natal.presente.abriu", "Presente do dia %s (%s): %s");
        PT.put("natal.presente.erro.sem_direito", "O Presente do Rei é só para quem abriu presentes no evento.");
        PT.put("natal.presente.erro.nao_aberto", "Este presente ainda não foi aberto.");
        PT.put("natal.anuncio.degelo", "O REINO DEGELOU.");
    }

    /**
     * Looks up chave in PT and falls back to the key string itself when it is absent, then passes
     * key, text and args to Component.m_264642_. For example, t("natal.aviso.pegou", 5) pairs "+%s
     * cristais do chão" with 5, while an unknown key "x.y" is given "x.y" as its text.
     */
    public static MutableComponent t(String chave, Object... args) {
        return Component.m_264642_(chave, PT.getOrDefault(chave, chave), args);
    }
}
