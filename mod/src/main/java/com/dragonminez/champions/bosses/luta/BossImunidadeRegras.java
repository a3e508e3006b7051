package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.config.BossesConfig;
import com.google.gson.JsonElement;

/**
 * Regras de imunidade do boss a controle, cenas e ultimates, lidas da seção "imunidade" do config.
 */
public final class BossImunidadeRegras {

    static final String SECAO = "imunidade";

    private BossImunidadeRegras() {
    }

    /**
     * Each type has a stable string id. In bloqueia, cena picks the deciding flag: true uses
     * `cenas`, false uses `controle`. Only REACAO has avisa false.
     */
    public enum Tipo {
        REACAO("reacao", false, false),
        DESLOCAMENTO("deslocamento", false, true),
        TELEPORTE("teleporte", false, true),
        PRENDER("prender", false, true),
        ATORDOAR("atordoar", false, true),
        EFEITO("efeito", false, true),
        PERSEGUICAO("perseguicao", false, true),
        CENA("cena", true, true);

        public final String id;
        public final boolean cena;
        public final boolean avisa;

        Tipo(String id, boolean cena, boolean avisa) {
            this.id = id;
            this.cena = cena;
            this.avisa = avisa;
        }
    }

    public enum ModoUltimate {
        BLOQUEAR("bloquear"),
        FERIR("ferir"),
        ZERAR("zerar");

        public final String id;

        ModoUltimate(String id) {
            this.id = id;
        }

        /** Lê o que tiver configurado, ou null pra cair no legado. */
        public static ModoUltimate de(String texto) {
            if (texto == null) return null;
            String limpo = texto.trim();
            for (ModoUltimate m : values()) {
                if (m.id.equalsIgnoreCase(limpo)) return m;
            }
            return null;
        }
    }

    /**
     * Resolve o modo das ultimates. A chave nova ganha, e o "ultimatesFerem" lido da mesma seção vira
     * legado: true = ferir, false = zerar. Sem nenhuma, bloqueia.
     */
    public static ModoUltimate modoUltimate(String novo, Boolean legado) {
        // Examples: novo " Ferir" gives FERIR. Novo "x" with legado false gives ZERAR. Null with
        // null gives BLOQUEAR.
        ModoUltimate m = ModoUltimate.de(novo);
        if (m != null) return m;
        if (legado != null) return legado ? ModoUltimate.FERIR : ModoUltimate.ZERAR;
        return ModoUltimate.BLOQUEAR;
    }

    /** Regras fotografadas do config. */
    public static final class Regras {
        public boolean ligado = true;
        public boolean controle = true;
        public boolean cenas = true;
        public ModoUltimate ultimates = ModoUltimate.BLOQUEAR;
        public boolean mundiais = true;
        public boolean universais = true;
        public boolean porBoss = true;
        public boolean crias = false;
        public boolean aviso = true;
        public boolean log = true;

        public static Regras ler(String bossId) {
            Regras r = new Regras();
            r.ligado = BossesConfig.logico(SECAO, "ligado", r.ligado);
            r.controle = BossesConfig.logico(SECAO, "controle", r.controle);
            r.cenas = BossesConfig.logico(SECAO, "cenas", r.cenas);
            // Only a real JSON boolean counts as the legacy flag. A string "true" or a number is
            // treated as absent.
            JsonElement flag = BossesConfig.secao(SECAO).get("ultimatesFerem");
            r.ultimates = modoUltimate(
                    BossesConfig.texto(SECAO, "ultimates", null),
                    flag != null && flag.isJsonPrimitive() && flag.getAsJsonPrimitive().isBoolean()
                            ? Boolean.valueOf(flag.getAsBoolean()) : null);
            r.mundiais = BossesConfig.logico(SECAO, "mundiais", r.mundiais);
            r.universais = BossesConfig.logico(SECAO, "universais", r.universais);
            // A null or empty bossId always counts as covered. Otherwise the "boss_<id>" key can
            // switch this boss off, and it defaults to true.
            r.porBoss = bossId == null || bossId.isEmpty()
                    || BossesConfig.logico(SECAO, "boss_" + bossId, true);
            // A per-boss "crias_<id>" key overrides the global "crias" value. Without an id, the
            // global value is used.
            boolean criasBase = BossesConfig.logico(SECAO, "crias", false);
            r.crias = bossId != null && !bossId.isEmpty()
                    ? BossesConfig.logico(SECAO, "crias_" + bossId, criasBase) : criasBase;
            r.aviso = BossesConfig.logico(SECAO, "aviso", r.aviso);
            r.log = BossesConfig.logico(SECAO, "log", r.log);
            return r;
        }

        /** Categoria da barra do boss atual. */
        public boolean categoria(boolean universal) {
            return universal ? universais : mundiais;
        }
    }

    /** O boss ignora essa reação? Crias só entram com a flag ligada. */
    public static boolean bloqueia(Regras r, boolean universal, boolean cria, boolean comCena, Tipo tipo) {
        // Any switch that is off (master, per boss, or bar category) disables every block,
        // including scene blocks.
        if (r == null || tipo == null || !r.ligado || !r.porBoss || !r.categoria(universal)) return false;
        if (cria && !r.crias) return false;
        // A reaction that comes with a scene is never blocked here, whatever the cenas flag says.
        if (tipo == Tipo.REACAO && comCena) return false;
        return tipo.cena ? r.cenas : r.controle;
    }

    /** A imunidade a ultimates vale para este boss? Crias nunca contam. */
    static boolean ultimateValeAqui(Regras r, boolean universal, boolean cria) {
        return r != null && !cria && r.ligado && r.porBoss && r.categoria(universal);
    }

    /** A ultimate está sendo bloqueada aqui? */
    public static boolean ultimateBloqueada(Regras r, boolean universal, boolean cria) {
        return ultimateValeAqui(r, universal, cria) && r.ultimates == ModoUltimate.BLOQUEAR;
    }

    /** Bloqueio da ultimate que só vale se algum dos dois lados da luta estiver envolvido. */
    public static boolean ultimateBloqueadaNaLuta(Regras r, boolean universal, boolean comigo, boolean comaQualquer) {
        // The cria argument is fixed to false, so the boss's cria status never affects this check.
        return ultimateBloqueada(r, universal, false) && (comigo || comaQualquer);
    }

    /** A ultimate está sendo zerada aqui? FERIR não zera. */
    public static boolean ultimateZerada(Regras r, boolean universal, boolean cria) {
        // Both BLOQUEAR and ZERAR count as zeroed.
        return ultimateValeAqui(r, universal, cria) && r.ultimates != ModoUltimate.FERIR;
    }
}
