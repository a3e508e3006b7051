package com.dragonminez.champions.planetabills;

/**
 * A decisão de instalar ou atualizar a construção na pasta, com a leitura das regiões injetada.
 * <ul>
 *   <li>Pasta sem a MARCA: se alguma região do manifesto já existe, a pasta não é nossa e fica
 *       intocada; senão copia tudo e grava a marca.</li>
 *   <li>Marca com a versão do jar: nada a fazer.</li>
 *   <li>Marca de outra versão: recopia, a não ser que {@code atualizarConstrucao} seja falso.</li>
 * </ul>
 * Cada região é copiada para um arquivo temporário e movida no lugar com {@code ATOMIC_MOVE}; a
 * marca nova só é gravada depois da última região.
 */
public final class PlanetaBillsInstalar {
    private PlanetaBillsInstalar() {}

    /**
     * De onde se lê a região do jar ({@code r.<rx>.<rz>.mca}). {@code null} = o recurso não está
     * no jar.
     */
    public interface Fonte {
        /**
         * Each call opens a new stream, which copiar closes.
         */
        java.io.InputStream abrir(String regiao) throws java.io.IOException;
    }

    /** O que aconteceu na instalação. */
    public enum Acao {
        /** Pasta recém-copiada. */
        COPIOU,
        /** Marca de outra versão: regiões recopiadas. */
        ATUALIZOU,
        /** Marca da versão do jar: nada a fazer. */
        JA_ESTAVA,
        /** Pasta sem a marca e com região já existente: não toco. */
        NAO_E_NOSSA,
        /** Marca de outra versão, mas {@code atualizarConstrucao} está falso. */
        SEM_ATUALIZAR,
        /** Erro de E/S ou de execução. */
        FALHOU,
    }

    /**
     * detalhe is a human-readable line: counts, versions or the exception text.
     */
    public record Resultado(Acao acao, String detalhe) {}

    /**
     * Never throws I/O or runtime errors: they come back as FALHOU with the exception text.
     * Creates the folder if missing.
     */
    public static Resultado instalar(
            java.nio.file.Path pasta, PlanetaBillsManifesto manifesto, Fonte fonte,
            boolean atualizarConstrucao) {
        try {
            java.nio.file.Files.createDirectories(pasta);
            java.nio.file.Path marca = pasta.resolve(PlanetaBillsIds.MARCA);
            // trim drops the newline the marker is written with.
            String atual = java.nio.file.Files.exists(marca)
                    ? java.nio.file.Files.readString(marca, java.nio.charset.StandardCharsets.UTF_8).trim()
                    : null;
            if (atual == null) {
                // Any region already present without the marker stops everything before a single
                // file is written.
                for (String r : manifesto.regioes()) {
                    if (java.nio.file.Files.exists(pasta.resolve(r))) {
                        return new Resultado(Acao.NAO_E_NOSSA, r
                                + " já existe sem a marca " + PlanetaBillsIds.MARCA
                                + ": não toco (apague a pasta para o jogo copiar a construção de novo)");
                    }
                }
                copiar(pasta, manifesto, fonte);
                // The marker goes in only after every region has been moved in.
                java.nio.file.Files.writeString(marca, manifesto.versao() + "\n",
                        java.nio.charset.StandardCharsets.UTF_8);
                return new Resultado(Acao.COPIOU,
                        manifesto.regioes().size() + " regiões, versão " + manifesto.versao());
            }
            if (atual.equals(manifesto.versao())) {
                return new Resultado(Acao.JA_ESTAVA, "versão " + manifesto.versao());
            }
            if (!atualizarConstrucao) {
                return new Resultado(Acao.SEM_ATUALIZAR,
                        "na pasta " + atual + ", no jar " + manifesto.versao()
                                + " (atualizarConstrucao: false)");
            }
            copiar(pasta, manifesto, fonte);
            java.nio.file.Files.writeString(marca, manifesto.versao() + "\n",
                    java.nio.charset.StandardCharsets.UTF_8);
            return new Resultado(Acao.ATUALIZOU, atual + " -> " + manifesto.versao());
        } catch (java.io.IOException | RuntimeException falha) {
            return new Resultado(Acao.FALHOU, falha.toString());
        }
    }

    private static void copiar(java.nio.file.Path pasta, PlanetaBillsManifesto manifesto, Fonte fonte)
            throws java.io.IOException {
        for (String regiao : manifesto.regioes()) {
            // The temporary name is hidden and sits in the same folder, so ATOMIC_MOVE stays on
            // one file system; a leftover from an earlier run is overwritten.
            java.nio.file.Path temp = pasta.resolve("." + regiao + ".t9");
            try (java.io.InputStream in = fonte.abrir(regiao)) {
                // A missing resource stops the copy; regions already moved stay, and no new marker
                // is written.
                if (in == null) {
                    throw new java.io.IOException("o jar não tem " + regiao);
                }
                java.nio.file.Files.copy(in, temp, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            java.nio.file.Files.move(temp, pasta.resolve(regiao),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        }
    }

    /** A fonte de produção: as regiões servidas como recurso do jar. */
    public static Fonte doJar() {
        // Returns null for a name missing from the jar, which copiar turns into an IOException.
        return nome -> PlanetaBillsInstalar.class.getClassLoader()
                .getResourceAsStream(PlanetaBillsIds.RECURSOS + nome);
    }
}
