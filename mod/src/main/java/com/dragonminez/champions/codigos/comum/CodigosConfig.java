package com.dragonminez.champions.codigos.comum;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Toda a calibragem da mecânica de códigos em um arquivo só. */
public final class CodigosConfig {
    // ---- chaves ----
    public boolean ativo = true; // false = desliga a mecânica inteira
    public String _leia = "Recarregue com /codigosadmin recarregar. ativo=false desliga a mecânica inteira. Tempos em segundos, salvo indicação.";

    public Geracao geracao = new Geracao();
    public Antichute antichute = new Antichute();
    public Resposta resposta = new Resposta();
    public Retorno retorno = new Retorno();
    public Entrada entrada = new Entrada();
    public Permissoes permissoes = new Permissoes();

    /** Tamanho dos códigos gerados e limites de lote e de tela. */
    public static final class Geracao {
        /**
         * sanear clamps this to 16..24.
         */
        public int tamanho = CodigoTexto.GERADO_MIN;
        public int loteMaximo = 20_000;     // teto por lote
        public int historicoNaTela = 60;
    }

    /** Esperas e tetos aplicados às tentativas inválidas. */
    public static final class Antichute {
        public String _leia = "Só tentativa INVÁLIDA conta. Depois de 'livres' erros, cada erro novo sobe um degrau de 'esperas'.";
        public int livres = 3;                          // erros antes da primeira espera
        public List<Integer> esperas = new ArrayList<>(List.of(20, 60, 300, 1800, 7200)); // degraus, em segundos
        public int esquecerHoras = 24;
        // Conta nova.
        public double contaNovaHoras = 2;
        public int contaNovaLivres = 1;
        public double contaNovaFator = 3.0;
        // Ritmo.
        public int intervaloMs = 1200;
        // Teto por IP.
        public int ipFalhas = 12;
        public int ipJanelaMin = 60;
        public int ipBloqueioMin = 60;
        // Teto global do servidor.
        public int globalFalhas = 40;
        public int globalJanelaMin = 10;
        public int globalIntervalo = 45;
        public int globalFreioMin = 15;
        public boolean alertarStaff = true;
    }

    /** Atraso da resposta de resgate. */
    public static final class Resposta {
        public String _leia = "Toda resposta de resgate espera este tempo (igual para código que existe e que não existe).";
        public int atrasoMs = 650;
        public int sorteioMs = 250;                     // variação aleatória somada ao atraso
        public boolean revelarAgendado = false;
    }

    public static final class Retorno {
        public int valeDias = 7;
    }

    /** Apelidos do comando de resgate. */
    public static final class Entrada {
        public List<String> apelidos = new ArrayList<>(List.of("code", "codigos", "canjear"));
        public boolean avisarPendentes = true;
    }

    /** Nós de permissão (vencem com LuckPerms); sem LuckPerms vale o nível de operador. */
    public static final class Permissoes {
        public String _leia = "Com LuckPerms o nó vence; sem ele vale o nível de operador indicado no COMANDOS-CODIGOS.md.";
        public String admin = "champions.codigos.admin";
        public String criar = "champions.codigos.criar";
        public String gerir = "champions.codigos.gerir";
        public String usos = "champions.codigos.usos";
        public String exportar = "champions.codigos.exportar";
        public String segredo = "champions.codigos.segredo";
        public String comando = "champions.codigos.comando";
    }

    /** Arquivo editado à mão não pode crashar — corrige para valores viáveis. */
    public CodigosConfig sanear() {
        // Missing sections are rebuilt with defaults first, so every clamp below can dereference
        // them.
        if (geracao == null) geracao = new Geracao();
        if (antichute == null) antichute = new Antichute();
        if (resposta == null) resposta = new Resposta();
        if (retorno == null) retorno = new Retorno();
        if (entrada == null) entrada = new Entrada();
        if (permissoes == null) permissoes = new Permissoes();
        // This is the same 16..24 range that gerar enforces.
        geracao.tamanho = Math.max(CodigoTexto.GERADO_MIN, Math.min(CodigoTexto.GERADO_MAX, geracao.tamanho));
        geracao.loteMaximo = Math.max(1, Math.min(200_000, geracao.loteMaximo));
        geracao.historicoNaTela = Math.max(5, Math.min(200, geracao.historicoNaTela));
        antichute.livres = Math.max(0, Math.min(20, antichute.livres));
        // This runs after livres is clamped, so a new account never gets more free errors than the
        // general limit.
        antichute.contaNovaLivres = Math.max(0, Math.min(antichute.livres, antichute.contaNovaLivres));
        // Tira os nulos da lista; se ficar vazia, volta ao padrão.
        if (antichute.esperas != null) antichute.esperas = new ArrayList<>(antichute.esperas.stream().filter(Objects::nonNull).toList());
        if (antichute.esperas == null || antichute.esperas.isEmpty())
            antichute.esperas = new ArrayList<>(List.of(20, 60, 300, 1800, 7200));
        antichute.intervaloMs = Math.max(250, Math.min(60_000, antichute.intervaloMs));
        antichute.contaNovaFator = Math.max(1.0, Math.min(20.0, antichute.contaNovaFator));
        // These get only lower bounds, so they can be raised without limit.
        antichute.ipFalhas = Math.max(3, antichute.ipFalhas);
        antichute.globalFalhas = Math.max(5, antichute.globalFalhas);
        antichute.esquecerHoras = Math.max(1, antichute.esquecerHoras);
        // With both at their maximum, a reply waits at most 7 seconds.
        resposta.atrasoMs = Math.max(0, Math.min(5000, resposta.atrasoMs));
        resposta.sorteioMs = Math.max(0, Math.min(2000, resposta.sorteioMs));
        // The value is kept between 0 and 365 days.
        retorno.valeDias = Math.max(0, Math.min(365, retorno.valeDias));
        // An empty alias list is allowed, and only null is replaced.
        if (entrada.apelidos == null) entrada.apelidos = new ArrayList<>();
        return this;
    }
}
