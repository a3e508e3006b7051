package com.dragonminez.champions.codigos.comum;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hash dos códigos com chave secreta do servidor: o disco guarda comprovante, nunca código.
 * {@code HMAC-SHA256(chave[k], texto)}, rotacionável — a chave atual assina as criações;
 * as outras chaves vivas continuam verificando os códigos antigos até serem aposentadas.
 *
 * <p>Os segredos nascem do {@link SecureRandom} recebido no construtor.
 */
public final class CodigosCripto {
    /** Conteúdo do arquivo de segredos do servidor. */
    public static final class Segredos {
        public String aviso = "NÃO compartilhe nem apague este arquivo. Sem ele os códigos já criados deixam de valer.";
        public String atual = "";
        public Map<String, String> chaves = new LinkedHashMap<>(); // id → segredo (Base64)
        public List<String> aposentadas = new ArrayList<>();       // ids de chaves aposentadas
        public String ip = "";                                     // segredo (Base64) para ofuscar IPs
    }

    private final Segredos s;
    private final SecureRandom sorte;

    public CodigosCripto(Segredos s, SecureRandom sorte) {
        // A null file starts empty. The object passed in is kept and mutated, and segredos()
        // returns that same object for saving.
        this.s = s == null ? new Segredos() : s;
        this.sorte = sorte;
        if (this.s.chaves == null) this.s.chaves = new LinkedHashMap<>();
        if (this.s.aposentadas == null) this.s.aposentadas = new ArrayList<>();
        // If there is no usable current key, a fresh one is minted, which is also how the very
        // first key gets created.
        if (this.s.atual == null || !this.s.chaves.containsKey(this.s.atual)) rotacionar();
        // The IP secret is separate from the code keys and is not touched by rotacionar.
        if (this.s.ip == null || this.s.ip.isEmpty()) this.s.ip = nova();
    }

    public Segredos segredos() { return s; }
    public SecureRandom sorte() { return sorte; }
    public String atual() { return s.atual; }

    private String nova() {
        // The key is 32 random bytes, stored as 44 Base64 characters.
        byte[] b = new byte[32];
        sorte.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }

    /** Sorteia nova chave, torna atual e devolve o id. A antiga segue válida para resgate. */
    public String rotacionar() {
        // Numbering starts past every id ever issued, retired ones included, and skips collisions.
        // For example, k1 and k2 live plus k3 retired gives k4.
        int n = s.chaves.size() + s.aposentadas.size() + 1;
        String id = "k" + n;
        while (s.chaves.containsKey(id) || s.aposentadas.contains(id)) id = "k" + (++n);
        s.chaves.put(id, nova());
        s.atual = id;
        return id;
    }

    /** Aposenta uma chave viva: deixa de verificar (os códigos que ela assinou morrem com ela).
     *  A atual não pode ser aposentada — rotacione antes. */
    public boolean aposentar(String id) {
        // This refuses null, the current key and any id that is not live, so retiring the same key
        // twice returns false.
        if (id == null || id.equals(s.atual) || !s.chaves.containsKey(id)) return false;
        s.chaves.remove(id);
        s.aposentadas.add(id);
        return true;
    }

    /** Ids das chaves que ainda verificam. */
    public List<String> chavesVivas() {
        return new ArrayList<>(s.chaves.keySet());
    }

    /** Hash (64 hex) de {@code texto} com a chave pedida; vazio se a chave não está viva. */
    public String hash(String idChave, String texto) {
        String b64 = s.chaves.get(idChave);
        if (b64 == null || texto == null) return "";
        // The 'dmz-codigo:' prefix keeps code hashes apart from IP hashes. The output is 64
        // lowercase hex characters.
        return hex(hmac(Base64.getDecoder().decode(b64), "dmz-codigo:" + texto));
    }

    /** Ofuscador determinístico de IP (mesma chave ⇒ mesmo resultado). */
    public String ip(String ip) {
        if (ip == null || ip.isEmpty()) return "";
        // Only the first 16 hex characters (64 bits) of the HMAC are kept.
        return hex(hmac(Base64.getDecoder().decode(s.ip), "dmz-ip:" + ip)).substring(0, 16);
    }

    private static byte[] hmac(byte[] chave, String msg) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(chave, "HmacSHA256"));
            return mac.doFinal(msg.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA256 indisponível", e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        return sb.toString();
    }

    /** Comparação em tempo constante. */
    public static boolean igual(String a, String b) {
        if (a == null || b == null) return false;
        // Run time does not depend on where the strings first differ, and null on either side
        // gives false.
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
