/*
 * Holds an arena template as mutable public fields, with queries derived from them: sizes, boxes,
 * marker points and entry counts. The queries tolerate null fields on their own. normalizar
 * rewrites the fields in place into a consistent form and returns this so calls can be chained.
 * copia builds a deep copy whose arrays, lists and points are independent of the source.
 */
package com.dragonminez.champions.arenas.comum;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Dados de um modelo de arena, com campos públicos.
 */
public final class ModeloDados {

    public int formato = 1;
    public String id = "";
    public String nome = "";
    public String autor = "";
    public String autorUuid = "";
    public String tipo = "oficial";
    public String status = "rascunho";
    public int versao;
    public String hash = "";
    public long criadoEm;
    public long atualizadoEm;
    /**
     * Width, height and depth in blocks; normalizar forces exactly 3 non-negative values.
     */
    public int[] tamanho = {0, 0, 0};
    public List<String> formatos = new ArrayList<>();
    /**
     * A box as an int array; null means caixaLimites falls back to the full caixa().
     */
    public int[] limites;
    public List<int[]> piso = new ArrayList<>();
    /**
     * Maps a marker id to its points; ponto() reads only the first point of each list.
     */
    public Map<String, List<Ponto>> marcadores = new LinkedHashMap<>();
    public String observacao = "";
    public Origem origemMundo;
    public long enviadoEm;
    public long decididoEm;
    public String decididoPor = "";
    public int blocos;
    /** Avisos de envio guardados no próprio modelo: chave e argumentos já formatados. */
    public List<AvisoSalvo> avisosEnvio = new ArrayList<>();
    /**
     * normalizar raises it to at least versao, so it never ends below the current version.
     */
    public int versaoMaxima;
    /** Cenário opcional: id + ponto de colagem + giro. Vazio = arena sem cenário. */
    public String cenario = "";
    public int[] cenarioPonto;
    /**
     * Rotation in degrees; normalizar snaps it to 0, 90, 180 or 270.
     */
    public int cenarioGiro;

    public ModeloDados() {}

    /** Aviso persistido para leitura posterior; os argumentos são strings. */
    public static final class AvisoSalvo {
        public String chave = "";
        public List<String> args = new ArrayList<>();

        public AvisoSalvo() {}
        /**
         * Copies the argument list, so the stored warning does not share the caller's list.
         */
        public AvisoSalvo(String chave, List<String> args) {
            this.chave = chave == null ? "" : chave;
            this.args = args == null ? new ArrayList<>() : new ArrayList<>(args);
        }
    }

    public static final class Ponto {
        public double x, y, z;
        public float yaw, pitch;

        public Ponto() {}
        public Ponto(double x, double y, double z, float yaw, float pitch) {
            this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
        }
        public Ponto deslocado(double dx, double dy, double dz) {
            return new Ponto(x + dx, y + dy, z + dz, yaw, pitch);
        }
        public Ponto copia() { return new Ponto(x, y, z, yaw, pitch); }
    }

    public static final class Origem {
        public String dim = "minecraft:overworld";
        public int x, y, z;

        public Origem() {}
        public Origem(String dim, int x, int y, int z) {
            this.dim = dim; this.x = x; this.y = y; this.z = z;
        }
    }

    public int tamX() { return tamanho == null || tamanho.length < 3 ? 0 : tamanho[0]; }
    public int tamY() { return tamanho == null || tamanho.length < 3 ? 0 : tamanho[1]; }
    public int tamZ() { return tamanho == null || tamanho.length < 3 ? 0 : tamanho[2]; }
    /**
     * Spans 0 to size-1 on each axis, and a zero size still gives a one-block extent; for example,
     * tamanho {10, 5, 0} gives a box from 0,0,0 to 9,4,0.
     */
    public Caixa caixa() { return new Caixa(0, 0, 0,
            Math.max(1, tamX()) - 1, Math.max(1, tamY()) - 1, Math.max(1, tamZ()) - 1); }
    public Caixa caixaLimites() { Caixa c = Caixa.deArray(limites); return c == null ? caixa() : c; }
    public List<Caixa> caixasPiso() {
        List<Caixa> r = new ArrayList<>();
        if (piso == null) return r;
        // Entries that Caixa.deArray rejects are skipped, so the result can be shorter than piso.
        for (int[] p : piso) { Caixa c = Caixa.deArray(p); if (c != null) r.add(c); }
        return r;
    }
    public Ponto ponto(String id) {
        List<Ponto> l = marcadores == null ? null : marcadores.get(id);
        return l == null || l.isEmpty() ? null : l.get(0);
    }
    public int entradas(char lado) { return entradas(String.valueOf(lado)); }
    /**
     * Counts marker ids, not points, that ArenasNomes.entrada recognises as an entry on the given
     * side.
     */
    public int entradas(String lado) {
        int n = 0;
        if (marcadores != null) for (String id : marcadores.keySet()) {
            ArenasNomes.Entrada e = ArenasNomes.entrada(id);
            if (e != null && e.lado().equals(lado)) n++;
        }
        return n;
    }
    public int vagasFfa() {
        return marcadores == null ? 0 : ArenasNomes.entradasFfa(marcadores.keySet()).size();
    }
    public int entradasTotal() {
        int n = 0;
        if (marcadores != null) for (String id : marcadores.keySet())
            if (ArenasNomes.entrada(id) != null) n++;
        return n;
    }
    /**
     * Exact match; normalizar stores formats trimmed and lowercased, so f must be in that form.
     */
    public boolean aceita(String f) { return formatos != null && formatos.contains(f); }

    /** Normaliza os campos, descartando ou corrigindo valores inválidos. */
    public ModeloDados normalizar() {
        // id is normalised first because the name falls back to it on the next line when blank.
        id = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        nome = nome == null || nome.isBlank() ? id : nome.trim();
        // Names longer than 48 characters are cut to 48.
        if (nome.length() > 48) nome = nome.substring(0, 48);
        autor = autor == null ? "" : autor.trim();
        autorUuid = autorUuid == null ? "" : autorUuid.trim();
        tipo = tipo == null ? "oficial" : tipo.trim().toLowerCase(Locale.ROOT);
        if (!ArenasIds.TIPOS.contains(tipo)) tipo = "oficial";
        status = status == null ? "rascunho" : status.trim().toLowerCase(Locale.ROOT);
        if (!ArenasIds.STATUS.contains(status)) status = "rascunho";
        hash = hash == null ? "" : hash.trim();

        // An array of the wrong length is replaced, and negative sizes are raised to 0.
        if (tamanho == null || tamanho.length != 3) tamanho = new int[]{0, 0, 0};
        for (int i = 0; i < 3; i++) tamanho[i] = Math.max(0, tamanho[i]);

        // The LinkedHashSet drops duplicates while keeping first-seen order; formats outside
        // ArenasIds.FORMATOS are discarded.
        Set<String> fmts = new LinkedHashSet<>();
        if (formatos != null) for (String f : formatos) {
            if (f == null) continue;
            String n = f.trim().toLowerCase(Locale.ROOT);
            if (ArenasIds.FORMATOS.contains(n)) fmts.add(n);
        }
        formatos = new ArrayList<>(fmts);
        // Round-trips through Caixa, so an invalid array becomes null and the full box is used
        // instead.
        if (limites != null) { Caixa c = Caixa.deArray(limites); limites = c == null ? null : c.paraArray(); }

        List<int[]> novoPiso = new ArrayList<>();
        if (piso != null) for (int[] p : piso) { Caixa c = Caixa.deArray(p);
            if (c != null) novoPiso.add(c.paraArray()); }
        piso = novoPiso;

        Map<String, List<Ponto>> novos = new LinkedHashMap<>();
        if (marcadores != null) for (Map.Entry<String, List<Ponto>> e : marcadores.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            // Keys that differ only in case or surrounding spaces collapse into one; the later
            // list replaces the earlier one while the key keeps its first position.
            String k = e.getKey().trim().toLowerCase(Locale.ROOT);
            List<Ponto> valores = new ArrayList<>();
            for (Ponto p : e.getValue()) {
                // Points with a non-finite coordinate are dropped, and the kept points are changed
                // in place, so the caller's Ponto objects also see the corrected yaw and pitch.
                if (p == null || !Double.isFinite(p.x) || !Double.isFinite(p.y) || !Double.isFinite(p.z))
                    continue;
                if (!Float.isFinite(p.yaw)) p.yaw = 0;
                if (!Float.isFinite(p.pitch)) p.pitch = 0;
                p.yaw = ArenasNomes.yaw(p.yaw);
                // Pitch is clamped to the range -90 to 90.
                p.pitch = Math.max(-90F, Math.min(90F, p.pitch));
                valores.add(p);
            }
            // Ids left empty after trimming, and ids with no valid points, are removed entirely.
            if (k.isEmpty() || valores.isEmpty()) continue;
            novos.put(k, valores);
        }
        marcadores = ArenasNomes.ordenar(novos);
        observacao = observacao == null ? "" : observacao;
        decididoPor = decididoPor == null ? "" : decididoPor;
        blocos = Math.max(0, blocos);
        versaoMaxima = Math.max(versaoMaxima, versao);
        List<AvisoSalvo> avisosNormalizados = new ArrayList<>();
        if (avisosEnvio != null) for (AvisoSalvo aviso : avisosEnvio) {
            // Keeps at most 32 warnings; null warnings and warnings with blank keys are dropped,
            // and any warning after the 32nd is skipped.
            if (aviso == null || aviso.chave == null || aviso.chave.isBlank()
                    || avisosNormalizados.size() >= 32) continue;
            List<String> args = new ArrayList<>();
            // A null argument becomes the string "null" through String.valueOf.
            if (aviso.args != null) for (String arg : aviso.args) args.add(String.valueOf(arg));
            avisosNormalizados.add(new AvisoSalvo(aviso.chave, args));
        }
        avisosEnvio = avisosNormalizados;
        // Cenário: id inválido ou sem ponto de colagem remove o cenário; o giro é arredondado
        // para um múltiplo de 90 graus.
        cenario = cenario == null ? "" : cenario.trim().toLowerCase(Locale.ROOT);
        // The id must be 1 to 48 characters from lowercase letters, digits, underscore and hyphen,
        // and a 3-int paste point is required; otherwise all three scenery fields are reset.
        if (!cenario.matches("[a-z0-9_\\-]{1,48}") || cenarioPonto == null || cenarioPonto.length != 3) {
            cenario = "";
            cenarioPonto = null;
            cenarioGiro = 0;
        }
        // Rounds to the nearest quarter turn and wraps it into 0 to 359; for example, 135 becomes
        // 180 and -90 becomes 270.
        cenarioGiro = Math.floorMod(Math.round(cenarioGiro / 90f) * 90, 360);
        return this;
    }

    /** true se há id de cenário e ponto de colagem. */
    public boolean temCenario() {
        // Does not check the id pattern, so on an unnormalised instance it can be true for an id
        // that normalizar would clear.
        return cenario != null && !cenario.isEmpty() && cenarioPonto != null && cenarioPonto.length == 3;
    }

    /**
     * Arrays are cloned and points are copied. Null points inside marker lists are dropped, but
     * null floor entries are kept as null.
     */
    public ModeloDados copia() {
        ModeloDados c = new ModeloDados();
        c.formato = formato; c.id = id; c.nome = nome; c.autor = autor; c.autorUuid = autorUuid;
        c.tipo = tipo; c.status = status; c.versao = versao; c.hash = hash;
        c.criadoEm = criadoEm; c.atualizadoEm = atualizadoEm;
        c.tamanho = tamanho == null ? new int[]{0, 0, 0} : tamanho.clone();
        c.formatos = formatos == null ? new ArrayList<>() : new ArrayList<>(formatos);
        c.limites = limites == null ? null : limites.clone();
        c.piso = new ArrayList<>();
        if (piso != null) for (int[] p : piso) c.piso.add(p == null ? null : p.clone());
        c.marcadores = new LinkedHashMap<>();
        if (marcadores != null) for (Map.Entry<String, List<Ponto>> e : marcadores.entrySet()) {
            List<Ponto> l = new ArrayList<>();
            if (e.getValue() != null) for (Ponto p : e.getValue()) if (p != null) l.add(p.copia());
            c.marcadores.put(e.getKey(), l);
        }
        c.observacao = observacao;
        c.origemMundo = origemMundo == null ? null : new Origem(origemMundo.dim, origemMundo.x, origemMundo.y, origemMundo.z);
        c.enviadoEm = enviadoEm; c.decididoEm = decididoEm; c.decididoPor = decididoPor;
        c.blocos = blocos;
        c.versaoMaxima = versaoMaxima;
        c.avisosEnvio = new ArrayList<>();
        if (avisosEnvio != null) for (AvisoSalvo aviso : avisosEnvio)
            if (aviso != null) c.avisosEnvio.add(new AvisoSalvo(aviso.chave, aviso.args));
        c.cenario = cenario;
        c.cenarioPonto = cenarioPonto == null ? null : cenarioPonto.clone();
        c.cenarioGiro = cenarioGiro;
        return c;
    }
}
