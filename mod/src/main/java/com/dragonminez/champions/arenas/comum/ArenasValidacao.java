package com.dragonminez.champions.arenas.comum;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Validador das arenas: dado um {@link ModeloDados modelo}, devolve as
 * {@link Mensagem mensagens} separadas em erros e avisos.
 */
public final class ArenasValidacao {

    private ArenasValidacao() {}

    /**
     * Uma mensagem de validacao. {@code chave} e uma chave de traducao e {@code args} sao os
     * valores que entram nela.
     */
    public record Mensagem(String chave, List<String> args) {

        public Mensagem {
            // Null becomes an empty list, and the copy keeps the record from changing later.
            args = args == null ? List.of() : List.copyOf(args);
        }

        public static Mensagem de(String sufixo, Object... args) {
            List<String> l = new ArrayList<>();
            // Null arguments become the text "null".
            for (Object a : args) l.add(String.valueOf(a));
            return new Mensagem(ArenasIds.chave("valida." + sufixo), l);
        }
    }

    public record Resultado(List<Mensagem> erros, List<Mensagem> avisos) {
        public boolean ok() {
            return erros.isEmpty();
        }

        /** Se algum erro ou aviso tem a chave formada por este sufixo. */
        public boolean tem(String sufixo) {
            // Builds the key the same way as Mensagem.de, so the sufixo used to create a message
            // also finds it.
            String k = ArenasIds.chave("valida." + sufixo);
            for (Mensagem m : erros) if (m.chave().equals(k)) return true;
            for (Mensagem m : avisos) if (m.chave().equals(k)) return true;
            return false;
        }
    }

    /**
     * Uma entrada como ela veio do jogo. {@code apoioRemovido} vem preenchido quando o apoio
     * embaixo dela foi removido.
     */
    public record Sonda(String nome, boolean chao, boolean espaco, String apoioRemovido) {
    }

    public static Resultado validar(ModeloDados m, int[] capOficial, int[] capComunidade,
                                    List<Sonda> sondas) {
        List<Mensagem> erros = new ArrayList<>();
        List<Mensagem> avisos = new ArrayList<>();
        // A null model yields only "vazio" and no other checks.
        if (m == null) {
            erros.add(Mensagem.de("vazio"));
            return new Resultado(erros, avisos);
        }

        if (!ArenasNomes.idValido(m.id)) erros.add(Mensagem.de("id", m.id));

        // Limite de tamanho: a comunidade tem o proprio.
        boolean comunidade = "comunidade".equals(m.tipo);
        // Any tipo other than "comunidade", null included, uses the official cap.
        int[] cap = comunidade ? capComunidade : capOficial;
        int tx = m.tamX(), ty = m.tamY(), tz = m.tamZ();
        // The size rules run only when all three sides are positive. A zero or negative side
        // reports sem_tamanho instead. A null cap, or one without exactly three values, skips the
        // cap check.
        if (tx > 0 && ty > 0 && tz > 0) {
            if (cap != null && cap.length == 3
                    && (tx > cap[0] || ty > cap[1] || tz > cap[2])) {
                erros.add(Mensagem.de(comunidade ? "tamanho_comunidade" : "tamanho",
                        tx, ty, tz, cap[0], cap[1], cap[2]));
            }
            // Heights above 192 fail because 64 + ty must stay within 256. For example, ty = 192
            // gives 256 and passes, while ty = 193 gives 257 and fails. The message carries the
            // 192 limit.
            if (64 + ty > 256) erros.add(Mensagem.de("alto_demais", ty, 192));
        } else {
            erros.add(Mensagem.de("sem_tamanho"));
        }

        // Pelo menos um formato.
        if (m.formatos == null || m.formatos.isEmpty()) erros.add(Mensagem.de("sem_formato"));

        Caixa modelo = m.caixa();
        Map<String, List<ModeloDados.Ponto>> mk = m.marcadores == null ? Map.of() : m.marcadores;

        // Nome desconhecido, entrada mal nomeada e marcador fora da caixa.
        Map<String, TreeSet<Integer>> lados = new TreeMap<>();
        for (Map.Entry<String, List<ModeloDados.Ponto>> e : mk.entrySet()) {
            String n = e.getKey();
            if (!ArenasNomes.nomeValido(n)) {
                erros.add(Mensagem.de("nome", n));
                // Skipping here gives a badly named marker only one error, with no entrance or box
                // checks after it.
                continue;
            }
            if (ArenasNomes.pareceEntrada(n)) {
                ArenasNomes.Entrada en = ArenasNomes.entrada(n);
                if (en == null) {
                    erros.add(Mensagem.de("entrada_nome", n));
                    continue;
                }
                // TreeSet sorts and drops repeats, so a number used twice on a side does not count
                // as a gap.
                lados.computeIfAbsent(en.lado(), k -> new TreeSet<>()).add(en.numero());
                if (e.getValue().size() > 1) avisos.add(Mensagem.de("entrada_varios_pontos", n));
            }
            for (ModeloDados.Ponto p : e.getValue()) {
                // O topo da caixa conta como dentro.
                if (!modelo.contemComTopo(p.x, p.y, p.z)) {
                    erros.add(Mensagem.de("marcador_fora", n));
                    // One error per marker, however many of its points fall outside.
                    break;
                }
            }
        }
        // Lado com buraco na numeracao (a numeracao tem que comecar em 1 e seguir sem pular).
        for (Map.Entry<String, TreeSet<Integer>> e : lados.entrySet()) {
            // Numbers must run 1, 2, 3 and so on. Side numbers {1, 2, 4} report a hole at 3, and
            // {2, 3} report one at 1. Only the first hole per side is reported.
            int esperado = 1;
            for (int num : e.getValue()) {
                if (num != esperado) {
                    erros.add(Mensagem.de("entrada_buraco", e.getKey(), esperado));
                    break;
                }
                esperado++;
            }
        }

        // Formato declarado sem os marcadores que ele usa.
        if (m.formatos != null) {
            for (String f : m.formatos) {
                for (String n : ArenasNomes.obrigatorios(f)) {
                    if (m.ponto(n) == null) erros.add(Mensagem.de("falta_marcador", f, n));
                }
                if ("ffa".equals(f) && m.vagasFfa() < 4) {
                    erros.add(Mensagem.de("ffa_poucas", m.vagasFfa(), 4));
                }
            }
        }

        // FFA sem entrada marcada ou com vagas demais e so aviso.
        if (m.formatos != null && m.formatos.contains("ffa")) {
            // Below 4 slots the ffa_poucas error has already fired, so this warning stays quiet
            // then.
            if (m.entradas("ffa") == 0 && m.vagasFfa() >= 4) {
                avisos.add(Mensagem.de("ffa_sem_marcas"));
            }
            if (m.vagasFfa() > 8) {
                avisos.add(Mensagem.de("ffa_muitas", m.vagasFfa(), 8));
            }
        }

        // Nenhuma entrada e nenhum formato.
        if (m.entradasTotal() == 0 && (m.formatos == null || m.formatos.isEmpty())) {
            erros.add(Mensagem.de("sem_entrada"));
        }

        // Limites do campo de combate: se foram marcados, tem que ficar dentro da caixa da arena.
        Caixa lim = m.caixaLimites();
        // The out-of-bounds check runs only when limits were marked. The entrance loop below tests
        // against lim either way.
        if (m.limites != null && !modelo.contemCaixa(lim)) erros.add(Mensagem.de("limites_fora"));
        // Entrada marcada fora dos limites.
        for (Map.Entry<String, List<ModeloDados.Ponto>> e : mk.entrySet()) {
            // A null result skips every marker that is not an entrance, invalid names included.
            if (ArenasNomes.entrada(e.getKey()) == null) continue;
            for (ModeloDados.Ponto p : e.getValue()) {
                if (!lim.contemComTopo(p.x, p.y, p.z)) {
                    erros.add(Mensagem.de("entrada_fora_limites", e.getKey()));
                    break;
                }
            }
        }

        // Plataformas: dentro da arena, de preferencia cruzando os limites, e toda entrada
        // sobre alguma delas.
        List<Caixa> piso = m.caixasPiso();
        for (int i = 0; i < piso.size(); i++) {
            // Platforms are numbered from 1 in messages. An out-of-arena platform gets only the
            // error, not the limits warning too.
            if (!modelo.contemCaixa(piso.get(i))) {
                erros.add(Mensagem.de("piso_fora", i + 1));
            } else if (!lim.cruza(piso.get(i))) {
                avisos.add(Mensagem.de("piso_fora_limites", i + 1));
            }
        }
        if (piso.isEmpty()) {
            avisos.add(Mensagem.de("sem_piso"));
        } else {
            // Converted once here and reused for every entrance point.
            List<PisoTeste.Caixa3> c3 = new ArrayList<>();
            for (Caixa c : piso) c3.add(PisoTeste.Caixa3.de(c));
            for (Map.Entry<String, List<ModeloDados.Ponto>> e : mk.entrySet()) {
                if (ArenasNomes.entrada(e.getKey()) == null) continue;
                for (ModeloDados.Ponto p : e.getValue()) {
                    if (PisoTeste.foraDoPiso(p.x, p.y, p.z, true, c3)) {
                        erros.add(Mensagem.de("entrada_fora_piso", e.getKey()));
                        break;
                    }
                }
            }
        }

        // Marcadores de intro ausentes viram aviso.
        List<String> faltaIntro = new ArrayList<>();
        for (String n : ArenasIds.INTRO) {
            if (m.ponto(n) == null) faltaIntro.add(n);
        }
        if (!faltaIntro.isEmpty()) {
            avisos.add(Mensagem.de("sem_intro", String.join(", ", faltaIntro)));
        }

        // Entrada sem chao embaixo ou sem espaco pra ficar de pe.
        if (sondas != null) {
            for (Sonda s : sondas) {
                // Apoio removido tem a propria mensagem, no lugar da de sem chao.
                if (s.apoioRemovido() != null) erros.add(Mensagem.de("entrada_apoio_removido", s.nome(), s.apoioRemovido()));
                else if (!s.chao()) erros.add(Mensagem.de("entrada_sem_chao", s.nome()));
                if (!s.espaco()) erros.add(Mensagem.de("entrada_sem_espaco", s.nome()));
            }
        }

        return new Resultado(erros, avisos);
    }

    /**
     * O que uma arena da comunidade precisa alem do minimo de {@link #validar}.
     *
     * @param piso exigir ao menos uma plataforma
     * @param intro exigir os marcadores de intro
     * @param espectador exigir ao menos um espectador
     * @param blocosMinimos minimo de blocos
     * @param blocosMaximos maximo de blocos
     * @param extras marcadores exigidos por formato, aplicados quando a arena declara o formato
     * @param espectadoresMaximos quantos espectadores sao aceitos
     * @param pisosMaximos quantas plataformas sao aceitas
     */
    public record ExigenciasComunidade(boolean piso, boolean intro, boolean espectador,
                                       int blocosMinimos, int blocosMaximos,
                                       java.util.Map<String, List<String>> extras,
                                       int espectadoresMaximos, int pisosMaximos) {

        public ExigenciasComunidade {
            // Null extras become an empty map, so formats without extras are simply skipped.
            extras = extras == null ? java.util.Map.of() : extras;
        }
    }

    /**
     * Junta ao resultado de {@link #validar} as exigencias da comunidade. Alguns avisos da base
     * viram erro quando a exigencia correspondente esta ligada.
     */
    public static Resultado comunidade(Resultado base, ModeloDados m, int blocos,
                                       ExigenciasComunidade ex) {
        // Copies the lists so the base result is never changed. A null base starts empty.
        List<Mensagem> erros = new ArrayList<>(base == null ? List.of() : base.erros());
        List<Mensagem> avisos = new ArrayList<>(base == null ? List.of() : base.avisos());
        // Without a model or requirements, the base messages come back unchanged.
        if (m == null || ex == null) return new Resultado(erros, avisos);

        // So os marcadores aceitos pela comunidade.
        Map<String, List<ModeloDados.Ponto>> mk = m.marcadores == null ? Map.of() : m.marcadores;
        for (String n : mk.keySet()) {
            if (!ComunidadeRegras.marcadorPermitido(n, ex.espectadoresMaximos())) {
                erros.add(Mensagem.de("com_marcador", n));
            }
        }
        if (ex.piso() && m.caixasPiso().isEmpty()) {
            // Drops the base warning so the same gap is not listed as both warning and error.
            avisos.removeIf(a -> a.chave().equals(ArenasIds.chave("valida.sem_piso")));
            erros.add(Mensagem.de("com_sem_piso"));
        }
        // The platform cap applies even when platforms are not required.
        if (m.caixasPiso().size() > ex.pisosMaximos()) {
            erros.add(Mensagem.de("com_pisos_demais", m.caixasPiso().size(), ex.pisosMaximos()));
        }
        if (ex.intro()) {
            List<String> falta = new ArrayList<>();
            for (String n : ArenasIds.INTRO) if (m.ponto(n) == null) falta.add(n);
            if (!falta.isEmpty()) {
                avisos.removeIf(a -> a.chave().equals(ArenasIds.chave("valida.sem_intro")));
                erros.add(Mensagem.de("com_sem_intro", String.join(", ", falta)));
            }
        }
        if (ex.espectador() && ArenasNomes.espectadores(mk.keySet()).isEmpty()) {
            erros.add(Mensagem.de("com_sem_espectador"));
        }
        // Marcadores extras exigidos so para os formatos que a arena declara.
        if (m.formatos != null) {
            for (String f : m.formatos) {
                List<String> extras = ex.extras().get(f);
                if (extras == null) continue;
                for (String n : extras) {
                    if (m.ponto(n) == null) erros.add(Mensagem.de("com_falta_extra", f, n));
                }
            }
        }
        // Faixa de blocos; blocos negativo pula a checagem.
        if (blocos >= 0) {
            if (blocos < ex.blocosMinimos()) {
                erros.add(Mensagem.de("com_poucos_blocos", blocos, ex.blocosMinimos()));
            }
            if (blocos > ex.blocosMaximos()) {
                erros.add(Mensagem.de("com_blocos_demais", blocos, ex.blocosMaximos()));
            }
        }
        return new Resultado(erros, avisos);
    }

    /** Formatos que a arena permite jogar, pelos marcadores que ela tem. */
    public static Set<String> formatosSuportados(ModeloDados m) {
        // LinkedHashSet keeps the order of ArenasIds.FORMATOS.
        Set<String> r = new LinkedHashSet<>();
        if (m == null) return r;
        for (String f : ArenasIds.FORMATOS) {
            boolean ok = true;
            for (String n : ArenasNomes.obrigatorios(f)) {
                if (m.ponto(n) == null) {
                    ok = false;
                    break;
                }
            }
            // For ffa, the slot count alone decides, with the same floor of 4 that validar
            // enforces.
            if ("ffa".equals(f)) ok = m.vagasFfa() >= 4;
            if (ok) r.add(f);
        }
        return r;
    }
}
