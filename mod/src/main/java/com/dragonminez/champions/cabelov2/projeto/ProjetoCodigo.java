package com.dragonminez.champions.cabelov2.projeto;

import com.dragonminez.champions.cabelov2.CabeloCodigos;
import com.dragonminez.champions.cabelov2.modelo.CustomHair;
import com.dragonminez.champions.cabelov2.modelo.HairCodec;
import com.dragonminez.champions.cabelov2.modelo.HairStyleSlot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Codigo editavel DMZC.
 *
 * Le dois tipos de codigo: o projeto (DMZC2) e os codigos de conjunto, que
 * passam por CabeloCodigos e Conversor.deV7.
 *
 *   DMZC<versao>:<base64url de NBT comprimido>
 *
 * O NbtIo e o mesmo formato dos saves do jogo.
 */
public final class ProjetoCodigo {

    public static final String PREFIXO = "DMZC";
    public static final int VERSAO = 2;

    /** Tamanhos maximos, checados antes e durante a decodificacao. */
    public static final int MAX_TEXTO = 96 * 1024;
    public static final int MAX_NBT = 512 * 1024;

    private ProjetoCodigo() {
    }

    /**
     * Resultado da leitura, com o formato e a versao que foram lidos.
     */
    public record Leitura(CabeloProjeto projeto, String formato, int versao, boolean conjunto,
                          List<String> avisos, String erro) {

        public boolean ok() {
            return erro == null && projeto != null;
        }
    }

    /**
     * Le QUALQUER codigo DMZC: projeto (DMZC2) ou conjunto.
     * Leitura.conjunto() diz se o codigo era de um conjunto inteiro.
     */
    public static Leitura ler(String codigo) {
        if (codigo == null || codigo.isBlank()) return falha("?", "código vazio");
        // Whitespace is removed everywhere, not only at the ends, so a code broken across lines
        // still parses. The length limit is checked after that, on the compact text.
        String c = codigo.trim().replaceAll("\\s+", "");
        if (c.length() > MAX_TEXTO) return falha("?", "código grande demais");

        // So "DMZC" + digitos + ":" conta como versao de codigo.
        int v = versaoDmzc(c);
        // A newer version fails outright instead of being guessed at. Version 0 (not a DMZC code)
        // and version 1 fall through to CabeloCodigos.
        if (v > VERSAO) {
            return falha("DMZC" + v, "código de uma versão mais nova do mod (DMZC" + v + ")");
        }
        if (v == VERSAO) {
            // Projeto: importa o projeto EXATO, sem passar pelo conversor.
            return lerV2(c);
        }
        CabeloCodigos.Leitura l = CabeloCodigos.ler(c);
        if (!l.ok()) return falha(String.valueOf(l.formato()),
                l.erro() != null ? l.erro() : "código inválido");
        // l.formato() ja vem do proprio CabeloCodigos.
        CabeloProjeto p = Conversor.deV7(l.estilos());
        List<String> avisos = new ArrayList<>();
        if (l.formato() == CabeloCodigos.Formato.UPSTREAM_V2) {
            avisos.add("código do DMZ original (v2): aberto exato");
        }
        if (!l.conjunto()) {
            avisos.add("código de um estilo só: as formas saem automáticas");
        }
        return new Leitura(p, String.valueOf(l.formato()), l.versao(), l.conjunto(), avisos, null);
    }

    private static Leitura lerV2(String c) {
        CompoundTag raiz;
        try {
            // A ':' always exists here, because versaoDmzc returns 2 only when one follows the
            // digits. The payload is everything after the first ':'.
            raiz = decodificar(c.substring(c.indexOf(':') + 1));
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, because the Base64 decoder throws
            // IllegalArgumentException on characters outside the URL alphabet.
            return falha("DMZC2", "código DMZC2 ilegível (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")");
        }
        // This must match what gerar writes: "dmzc" under "f" and VERSAO under "v".
        if (!"dmzc".equals(raiz.m_128461_("f")) || raiz.m_128451_("v") != VERSAO) {
            return falha("DMZC2", "envelope DMZC2 sem assinatura");
        }
        // 10 = tag composta
        if (!raiz.m_128425_("p", 10)) return falha("DMZC2", "DMZC2 sem projeto");
        CabeloProjeto p = CabeloProjeto.load(raiz.m_128469_("p"));
        // Recurso desconhecido: o codigo veio de uma versao mais nova do mod.
        List<String> faltam = p.recursosDesconhecidos();
        // The whole code is rejected rather than loaded with parts this version cannot draw.
        if (!faltam.isEmpty()) {
            return falha("DMZC2", "código usa recursos que esta versão não desenha: " + String.join(", ", faltam));
        }
        // Limit breaches only become warnings here. The project still loads and ok() stays true.
        List<String> avisos = new ArrayList<>(Validador.validar(p, Validador.Limites.PADRAO));
        // conjunto is false only when "t" is "s". gerar always writes "p", so its own codes read
        // back as sets.
        return new Leitura(p, "DMZC2", VERSAO, !"s".equals(raiz.m_128461_("t")), avisos, null);
    }

    private static Leitura falha(String formato, String erro) {
        return new Leitura(null, formato, 0, false, List.of(), erro);
    }

    /**
     * Numero de versao do codigo, ou 0 se nao e codigo DMZC nosso.
     *
     * So "DMZC" seguido de ate 4 digitos e seguido de ":" conta.
     */
    public static int versaoDmzc(String c) {
        if (c == null || !c.startsWith(PREFIXO)) return 0;
        int i = PREFIXO.length();
        int j = i;
        while (j < c.length() && j < i + 4 && Character.isDigit(c.charAt(j))) j++;
        // Up to 4 digits, so parseInt cannot overflow. "DMZC2:x" gives 2; "DMZC:x" and
        // "DMZC12345:x" give 0.
        if (j == i || j >= c.length() || c.charAt(j) != ':') return 0;
        try {
            return Integer.parseInt(c.substring(i, j));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Gera o DMZC2: um projeto. */
    public static String gerar(CabeloProjeto p) {
        p.marcarRecursos();
        CompoundTag raiz = new CompoundTag();
        raiz.m_128359_("f", "dmzc");
        raiz.m_128405_("v", VERSAO);
        raiz.m_128359_("t", "p");
        raiz.m_128365_("p", p.save());
        try {
            return PREFIXO + VERSAO + ":" + codificar(raiz);
        } catch (IOException e) {
            // An empty string means failure, including a project over MAX_NBT. Callers must check
            // for it.
            return "";
        }
    }

    /**
     * Gera o codigo v2 ORIGINAL do DMZ a partir do conjunto assado do projeto.
     * O que se perde na conversao vai para perdas.
     */
    public static String gerarUpstream(CabeloProjeto p, Set<String> perdas) {
        // With null perdas the losses go into a throwaway set and are discarded.
        return HairCodec.toFullSetCode(
                Assador.conjuntoV7(p, perdas != null ? perdas : new LinkedHashSet<>()));
    }

    /** Gera o codigo de conjunto v7. */
    public static String gerarV7(CabeloProjeto p) {
        EnumMap<HairStyleSlot, CustomHair> m = Assador.conjuntoV7(p, null);
        return CabeloCodigos.gerarConjunto(m);
    }

    // =====================================================================
    // CODEC
    // =====================================================================

    static String codificar(CompoundTag tag) throws IOException {
        ByteArrayOutputStream nbt = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(nbt)) {
            NbtIo.m_128941_(tag, out);
        }
        // The limit is checked on the raw NBT before compression, the same quantity decodificar
        // limits.
        if (nbt.size() > MAX_NBT) throw new IOException("projeto grande demais");
        ByteArrayOutputStream comp = new ByteArrayOutputStream();
        // nowrap=true writes raw deflate with no zlib header or checksum. decodificar must use
        // Inflater(true) to match.
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION, true);
        try (DeflaterOutputStream out = new DeflaterOutputStream(comp, d)) {
            out.write(nbt.toByteArray());
        } finally {
            // A Deflater passed in by the caller is not ended when the stream closes, so its
            // native memory is freed here.
            d.end();
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(comp.toByteArray());
    }

    static CompoundTag decodificar(String carga) throws IOException {
        byte[] comp = Base64.getUrlDecoder().decode(carga);
        Inflater inf = new Inflater(true);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(comp), inf)) {
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1) {
                raw.write(b, 0, n);
                // Checked after each 4 KiB read, so a small payload that inflates hugely stops
                // near 516 KiB instead of filling memory.
                if (raw.size() > MAX_NBT) throw new IOException("projeto descomprimido grande demais");
            }
        } finally {
            inf.end();
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw.toByteArray()))) {
            // This is a second, separate cap applied by the NBT reader itself.
            return NbtIo.m_128934_(in, new NbtAccounter(4 * 1024 * 1024L));
        }
    }

    // =====================================================================
    // BYTES
    // =====================================================================

    public static byte[] comprimir(CabeloProjeto p) {
        try {
            // Mesmo codigo do DMZC2, sem o envelope; os mesmos limites se aplicam.
            String c = codificar(p.save());
            // The base64url text is decoded back to the raw deflate bytes, with no "DMZC2:"
            // envelope.
            return Base64.getUrlDecoder().decode(c);
        } catch (IOException e) {
            return null;
        }
    }

    public static CabeloProjeto descomprimir(byte[] z) {
        // The limit is compared against the compressed byte count, using the text limit of 96 KiB.
        if (z == null || z.length == 0 || z.length > MAX_TEXTO) return null;
        try {
            // The bytes are re-encoded because decodificar only accepts base64url text. Unlike
            // lerV2, no Validador warnings are produced.
            CabeloProjeto p = CabeloProjeto.load(decodificar(Base64.getUrlEncoder()
                    .withoutPadding().encodeToString(z)));
            // Recursos desconhecidos ou payload invalido: rejeita.
            return p.recursosDesconhecidos().isEmpty() ? p : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Tamanho em NBT cru — o custo real do projeto, sem a compressao do codigo.
     */
    public static int bytesNbt(CabeloProjeto p) {
        try {
            ByteArrayOutputStream nbt = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(nbt)) {
                NbtIo.m_128941_(p.save(), out);
            }
            return nbt.size();
        } catch (IOException e) {
            // MAX_VALUE on failure makes any size comparison treat the project as too big.
            return Integer.MAX_VALUE;
        }
    }
}
