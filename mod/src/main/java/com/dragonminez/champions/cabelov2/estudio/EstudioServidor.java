package com.dragonminez.champions.cabelov2.estudio;

import com.dragonminez.champions.cabelov2.CabeloCodigos;
import com.dragonminez.champions.cabelov2.CabeloV2Ponte;
import com.dragonminez.champions.cabelov2.modelo.CustomHair;
import com.dragonminez.champions.cabelov2.modelo.HairLimits;
import com.dragonminez.champions.cabelov2.modelo.HairPresets;
import com.dragonminez.champions.cabelov2.modelo.HairSanitizer;
import com.dragonminez.champions.cabelov2.modelo.HairStyleSlot;
import com.dragonminez.champions.cabelov2.projeto.Assador;
import com.dragonminez.champions.cabelov2.projeto.CabeloProjeto;
import com.dragonminez.champions.cabelov2.projeto.Conversor;
import com.dragonminez.champions.cabelov2.projeto.ProjetoCodigo;
import com.dragonminez.champions.cabelov2.projeto.Validador;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;

/**
 * Lado do servidor do estúdio: recebe o {@code ProjetoCodigo} comprimido, corrige com
 * {@code Validador}, assa com {@code Assador}, saneia com {@code HairSanitizer} e
 * devolve o conjunto v5 com o projeto guardado no anexo.
 */
public final class EstudioServidor {

    /** Chave do anexo do personagem: {@code byte[]} do ProjetoCodigo comprimido. */
    public static final String CHAVE = "pz";

    /** Teto do payload comprimido (48 KB). */
    public static final int MAX_BYTES = 48 * 1024;

    /** Rate-limit: uma assada por jogador a cada 2s, no máximo 20 por minuto. */
    public static final long INTERVALO_MS = 2000L;
    /**
     * Sliding window for permitir(): at most POR_JANELA accepted saves within any JANELA_MS.
     */
    public static final long JANELA_MS = 60_000L;
    public static final int POR_JANELA = 20;

    private EstudioServidor() {}

    /**
     * Resultado do assado: conjunto v5 + quantos valores foram corrigidos.
     *
     * @param v5 conjunto assado; null = falhou
     * @param ajustes valores corrigidos/saneados
     * @param bytes tamanho do ProjetoCodigo comprimido
     * @param erro null sucesso; senão a mensagem curta pra log
     */
    public record Resultado(com.dragonminez.common.hair.CustomHair[] v5, int ajustes, int bytes, String erro) {

        public boolean ok() { return erro == null; }
    }

    /**
     * Descomprime, valida e assa o projeto. Projeto ilegível, grande demais ou que
     * não assa vira erro com mensagem em vez de exceção.
     *
     * @param z ProjetoCodigo comprimido, como veio da rede
     */
    public static Resultado assar(byte[] z) {
        // Size is checked before decompressing, so oversized input never reaches the decoder.
        if (z == null || z.length == 0) return new Resultado(null, 0, 0, "vazio");
        if (z.length > MAX_BYTES) return new Resultado(null, 0, z.length, "grande demais: " + z.length + " bytes");

        CabeloProjeto p = ProjetoCodigo.descomprimir(z);
        if (p == null) return new Resultado(null, 0, z.length, "ileg\u00edvel ou com recurso desconhecido");

        // Corrects p in place and returns how many values changed.
        int ajustes = Validador.corrigir(p, Validador.Limites.PADRAO);
        // Re-measured after correction, against the NBT size limit rather than the compressed one.
        if (ProjetoCodigo.bytesNbt(p) > Validador.Limites.PADRAO.bytesNbt()) {
            return new Resultado(null, ajustes, z.length, "projeto grande demais");
        }

        EnumMap<HairStyleSlot, CustomHair> m = Assador.conjuntoV7(p, null);
        for (var e : m.entrySet()) {
            ajustes += HairSanitizer.sanitize(e.getValue(), e.getKey(), HairLimits.current());
        }
        // o conjunto precisa ter ao menos os 4 primeiros slots, com BASE presente
        com.dragonminez.common.hair.CustomHair[] v5 = CabeloCodigos.v5Conjunto(CabeloCodigos.gerarConjunto(m));
        // Needs at least four slots, with BASE at index 0, since the project is attached there.
        if (v5 == null || v5.length < 4 || v5[0] == null) {
            return new Resultado(null, ajustes, z.length, "assado falhou");
        }
        // guarda o projeto corrigido no anexo do cabelo BASE
        byte[] guardar = ProjetoCodigo.comprimir(p);
        // The corrected project is recompressed and stored, not the incoming bytes. Its size can
        // differ, so the cap is checked again.
        if (guardar == null || guardar.length > MAX_BYTES) {
            return new Resultado(null, ajustes, z.length, "projeto grande demais");
        }
        // An existing attachment tag is reused, so its other keys survive.
        CompoundTag a = v5[0].getAnexoV2();
        if (a == null) a = new CompoundTag();
        a.m_128365_(CHAVE, new ByteArrayTag(guardar));
        v5[0].setAnexoV2(a);
        // bytes is the stored size on success but the incoming size on every error.
        return new Resultado(v5, ajustes, guardar.length, null);
    }

    // ----- rate-limit -----

    private static final Map<UUID, Deque<Long>> SALVOS = new ConcurrentHashMap<>();

    /** true = pode salvar agora. Mantém até JANELA_MS de histórico por jogador. */
    public static synchronized boolean permitir(UUID id, long agoraMs) {
        // synchronized makes the check and the append atomic per call. Entries stay until
        // esquecer().
        Deque<Long> d = SALVOS.computeIfAbsent(id, k -> new ArrayDeque<>());
        while (!d.isEmpty() && agoraMs - d.peekFirst() > JANELA_MS) d.removeFirst();
        // Rejected attempts are not recorded, so they do not extend the wait.
        if (!d.isEmpty() && agoraMs - d.peekLast() < INTERVALO_MS) return false;
        // For example, saves every 2s from t=0 to 38s fill the window. The next one is accepted
        // only once t=0 is more than 60s old.
        if (d.size() >= POR_JANELA) return false;
        d.addLast(agoraMs);
        return true;
    }

    /** Esquece o histórico do jogador. */
    public static void esquecer(UUID id) { SALVOS.remove(id); }

    /**
     * O projeto inicial do personagem, em ordem de precisão: projeto guardado no
     * anexo > presets conhecidos (id upstream) > conjunto v5 reconstruído > default.
     */
    public static CabeloProjeto doPersonagem(com.dragonminez.common.stats.character.Character ch) {
        // With no character, the project is built from an empty CustomHair.
        if (ch == null) return Conversor.deV7(new CustomHair());
        com.dragonminez.common.hair.CustomHair base = ch.getHairBase();
        // sem preset: tenta o projeto guardado no anexo
        if (ch.getHairId() == 0 && base != null) {
            // The attachment is used only when no preset id is set. 7 is the NBT byte-array type
            // CHAVE is written with.
            CompoundTag a = base.anexoV2();
            if (a != null && a.m_128425_(CHAVE, 7) && CabeloCodigos.exatoDoAnexo(base) != null) {
                CabeloProjeto p = ProjetoCodigo.descomprimir(a.m_128463_(CHAVE));
                // An unreadable attachment falls through to the reconstruction below.
                if (p != null) return p;
            }
        }
        EnumMap<HairStyleSlot, CustomHair> m = new EnumMap<>(HairStyleSlot.class);
        int id = ch.getHairId();
        // A known preset fills every slot from the preset.
        if (id > 0 && HairPresets.exists(CabeloV2Ponte.idUpstream(id))) {
            for (HairStyleSlot s : HairStyleSlot.values()) {
                m.put(s, HairPresets.get(CabeloV2Ponte.idUpstream(id), s).copy());
            }
        } else {
            com.dragonminez.common.hair.CustomHair[] partes = {ch.getHairBase(), ch.getHairSSJ(), ch.getHairSSJ2(), ch.getHairSSJ3()};
            HairStyleSlot[] slots = {HairStyleSlot.BASE, HairStyleSlot.SSJ, HairStyleSlot.SSJ2, HairStyleSlot.SSJ3};
            for (int i = 0; i < 4; i++) {
                if (partes[i] != null) m.put(slots[i], CabeloCodigos.deV5(partes[i]));
            }
            // SSJ4 is read from BASE's attachment.
            CustomHair s4 = base != null ? CabeloCodigos.ssj4DoAnexo(base) : null;
            if (s4 != null) m.put(HairStyleSlot.SSJ4, s4);
            // BASE is always present before conversion.
            if (!m.containsKey(HairStyleSlot.BASE)) m.put(HairStyleSlot.BASE, new CustomHair());
        }
        CabeloProjeto p = Conversor.deV7(m);
        if (p.nome == null || p.nome.isBlank() || "Custom".equals(p.nome)) p.nome = "Meu cabelo";
        return p;
    }

    /** O ProjetoCodigo guardado no anexo do cabelo, se houver. */
    public static byte[] guardado(com.dragonminez.common.hair.CustomHair base) {
        CompoundTag a = base != null ? base.anexoV2() : null;
        return (a != null && a.m_128425_(CHAVE, 7)) ? a.m_128463_(CHAVE) : null;
    }
}
