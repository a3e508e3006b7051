package com.dragonminez.champions.cosmeticos.compat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * O plano puro de assentar a coleção no guarda-roupa: dado o que ocupa cada vaga e o pedido
 * (qual peça em qual tipo de vaga), diz quais vagas tocar e com o quê. Não depende do AW.
 *
 * As regras:
 *  - vaga VAZIA pode receber uma peça;
 *  - vaga NOSSA do dono certo com uma peça pedida naquele tipo fica onde está;
 *  - as demais vagas NOSSAS são esvaziadas e podem receber outra peça;
 *  - vaga ALHEIA não se toca.
 */
public final class ArmourersPlano {

    private ArmourersPlano() {}

    /** O que ocupa uma vaga. */
    public record Vaga(Vaga.Tipo tipo, String item, UUID dono) {
        public enum Tipo { VAZIA, ALHEIA, NOSSA }

        public static final Vaga VAZIA = new Vaga(Tipo.VAZIA, null, null);
        public static final Vaga ALHEIA = new Vaga(Tipo.ALHEIA, null, null);

        public static Vaga nossa(String item, UUID dono) {
            // item is required, but dono may be null. A null owner never matches in planejar, so
            // that slot is always cleared.
            return new Vaga(Tipo.NOSSA, Objects.requireNonNull(item), dono);
        }
    }

    /** Uma alteração numa vaga; {@code item} nulo esvazia a vaga. */
    public record Mudanca(String tipo, int indice, String item) {}

    public record Resultado(List<Mudanca> mudancas, Set<String> semVaga) {
        public boolean nada() {
            return mudancas.isEmpty() && semVaga.isEmpty();
        }
    }

    /**
     * @param vagas     o que ocupa cada vaga, por tipo; a ordem da lista É o índice da vaga.
     * @param esperado  id de cada peça que tem que estar vestida, com o tipo de vaga onde deve ficar.
     * @param dono      quem está vestindo.
     * @return vagas a tocar e peças que ficaram sem vaga livre.
     */
    public static Resultado planejar(Map<String, List<Vaga>> vagas, Map<String, String> esperado, UUID dono) {
        List<Mudanca> mudancas = new ArrayList<>();
        Set<String> semVaga = new LinkedHashSet<>();
        // Tipos que já têm vagas + tipos pedidos.
        Set<String> tipos = new TreeSet<>(vagas.keySet());
        tipos.addAll(esperado.values());

        for (String tipo : tipos) {
            List<Vaga> lista = vagas.getOrDefault(tipo, List.of());
            Set<String> querAqui = new LinkedHashSet<>();
            esperado.forEach((item, t) -> { if (t.equals(tipo)) querAqui.add(item); });

            Set<String> mantidos = new HashSet<>();   // peças que já ficam onde estão
            boolean[] livre = new boolean[lista.size()];
            for (int i = 0; i < lista.size(); i++) {
                Vaga v = lista.get(i);
                switch (v.tipo()) {
                    case VAZIA -> livre[i] = true;
                    // A NOSSA slot owned by another player is cleared like any other of ours that
                    // is not kept.
                    case NOSSA -> {
                        // Mantém a peça do dono certo pedida aqui, uma vez só; as outras nossas saem.
                        if (!(dono.equals(v.dono()) && querAqui.contains(v.item()) && mantidos.add(v.item()))) {
                            mudancas.add(new Mudanca(tipo, i, null));
                            livre[i] = true;
                        }
                    }
                    case ALHEIA -> { /* alheia não se toca */ }
                }
            }

            // esperado's iteration order decides which item gets the lowest free slot.
            for (String item : querAqui) {
                if (mantidos.contains(item)) continue;
                int alvo = -1;
                // Always the lowest free index.
                for (int i = 0; i < livre.length; i++) if (livre[i]) { alvo = i; break; }
                if (alvo < 0) { semVaga.add(item); continue; }
                livre[alvo] = false;
                int a = alvo;
                // A vaga escolhida pode ser uma nossa esvaziada acima: a peça nova substitui a remoção.
                mudancas.removeIf(m -> m.tipo().equals(tipo) && m.indice() == a);
                mudancas.add(new Mudanca(tipo, alvo, item));
            }
        }
        // Both are immutable copies. Set.copyOf does not keep semVaga's insertion order.
        return new Resultado(List.copyOf(mudancas), Set.copyOf(semVaga));
    }

    /** Há na lista alguma vaga VAZIA ou NOSSA. */
    public static boolean cabe(List<Vaga> lista, UUID dono) {
        for (Vaga v : lista) {
            // Any NOSSA slot counts as room whatever its owner, because planejar may clear it.
            if (v.tipo() != Vaga.Tipo.VAZIA && v.tipo() != Vaga.Tipo.NOSSA) continue;
            return true;
        }
        return false;
    }

    /**
     * Identificador de skin aceito: prefixo conhecido, caracteres seguros, tamanho limitado e sem
     * {@code ..}.
     */
    public static boolean identificadorValido(String id) {
        return id != null
                && id.length() <= 128
                && id.matches("(db|ln|ws|ks):[A-Za-z0-9_./ -]{1,120}")
                && !id.contains("..");
    }
}
