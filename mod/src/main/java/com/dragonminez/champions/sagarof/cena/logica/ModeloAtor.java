package com.dragonminez.champions.sagarof.cena.logica;

import com.dragonminez.champions.ultimates.divinas.diretor.Osso;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * O modelo, a textura, a entidade e a anatomia de um ator da cena.
 */
import net.minecraft.world.phys.Vec3;

public record ModeloAtor(String id, String entidade, String geo, String textura, Corpo corpo,
                         double altura) {

    /**
     * Size of one model pixel in world units, since a block spans sixteen pixels. An offset in
     * pixels times PX gives world units, so the SAGA head offset of 4.0 becomes 0.25.
     */
    public static final double PX = 1.0 / 16.0;

    /**
     * Para cada posição do corpo, o osso do modelo e o ponto, em pixels do modelo,
     * relativo a esse osso.
     */
    public enum Corpo {
        /**
         * Arguments are grouped per bone: head bone, head height, eye height, eye depth; trunk
         * bone, chest y, chest z, centre y; right-hand bone, x, y; left-hand bone, x, y. For SAGA
         * this gives the eyes at (0, 3.8, -4.3) on "head", the chest at (0, -5, -2.3) and the
         * centre at (0, -9, 0) on "body".
         */
        SAGA("head", 4.0, 3.8, -4.3, "body", -5, -2.3, -9, "right_forearm", 0, -6.4, "left_forearm", 0, -5.4),
        FIGURANTE("cabeca", 4.5, 4.0, -5.2, "corpo", 5, -3.0, 2.0, "antebraco_dir", 0, -3.4, "antebraco_esq", 0, -3.4),
        /**
         * Trunk and both hands share the "casulo" bone; the hands differ only by x = -2.0 and 2.0.
         */
        CASULO("cabeca", 3.2, 3.2, -5.3, "casulo", -24, -8, -22, "casulo", -2.0, -24, "casulo", 2.0, -24),
        SOLDADO("head", 2.8, 2.8, -3.4, "body", -5, -2.6, -9, "right_arm", 0, -9.6, "left_arm", 0, -9.6),
        SORBET("head", 3.0, 2.8, -3.2, "body", -4, -2.2, -7, "right_forearm", 0, -5.4, "left_forearm", 0, -4.6),
        WHIS("head", 3.6, 4.2, -3.8, "body", 6.5, -2.2, 2, "right_hand", 0, -1.6, "left_hand", 0, -1.6),
        BILLS("head", 3.2, 3.4, -3.3, "body", 7.2, -2.4, 3, "right_hand", 0, -1.8, "left_hand", 0, -1.8),
        /**
         * Both hands and the trunk use "corpo", and both hand points are (0, 0, 0), so the two
         * hands resolve to the same spot.
         */
        PENETRA("head", 2.6, 2.4, -3.2, "corpo", 1, -2, 0, "corpo", 0, 0, "corpo", 0, 0),
        SHENLONG("cabeca", 6.0, 8.0, -16.0, "c40", 0, 0, 0, "braco_d", 0, 0, "braco_e", 0, 0),
        PORUNGA("cabeca", 4.0, 8.0, -30.0, "peito", 10, -14, 0, "mao_d", 0, -10, "mao_e", 0, -10),
        RA("cabeca", 3.0, 4.0, -6.0, "corpo", 2, -4, 0, "mao_d", 0, 0, "mao_e", 0, 0);

        /**
         * The fields are package-private so other classes in this package can read bone names such
         * as cabeca directly.
         */
        final String cabeca;
        final String tronco;
        final String maoD;
        final String maoE;
        final Vec3 pCabeca;
        final Vec3 pOlhos;
        final Vec3 pPeito;
        final Vec3 pCentro;
        final Vec3 pMaoD;
        final Vec3 pMaoE;

        /**
         * The depth (z) of each hand point is always 0, and the head and centre points only carry
         * a height.
         */
        Corpo(String cabeca, double a, double olhos, double prof,
                String tronco, double peito, double cintura, double dy,
                String maoD, double mdx, double mY,
                String maoE, double mex, double meY) {
            this.cabeca = cabeca;
            this.tronco = tronco;
            this.maoD = maoD;
            this.maoE = maoE;
            this.pCabeca = new Vec3(0.0, a, 0.0);
            this.pOlhos = new Vec3(0.0, olhos, prof);
            this.pPeito = new Vec3(0.0, peito, cintura);
            this.pCentro = new Vec3(0.0, dy, 0.0);
            this.pMaoD = new Vec3(mdx, mY, 0.0);
            this.pMaoE = new Vec3(mex, meY, 0.0);
        }

        public String cabeca() { return this.cabeca; }

        /**
         * OLHOS and CABECA share the head bone, and PEITO and CENTRO share the trunk bone; only
         * ponto tells them apart. Any other position, such as PES, falls back to the bone named
         * "root".
         */
        String osso(Osso ponto) {
            return switch (ponto) {
                case OLHOS, CABECA -> this.cabeca;
                case PEITO, CENTRO -> this.tronco;
                case MAO_DIREITA -> this.maoD;
                case MAO_ESQUERDA -> this.maoE;
                default -> "root";
            };
        }

        /**
         * Positions not listed here get the shared Vec3 constant, to pair with the "root" fallback
         * of osso.
         */
        Vec3 ponto(Osso ponto) {
            return switch (ponto) {
                case OLHOS -> this.pOlhos;
                case CABECA -> this.pCabeca;
                case PEITO -> this.pPeito;
                case CENTRO -> this.pCentro;
                case MAO_DIREITA -> this.pMaoD;
                case MAO_ESQUERDA -> this.pMaoE;
                default -> Vec3.f_82478_;
            };
        }
    }

    /** Todos os modelos, pelo id. */
    private static final Map<String, ModeloAtor> TODOS = new LinkedHashMap<>();

    private static final String RC = "textures/entity/sagas/rof_cena/";

    /**
     * Defaults the texture to textures/entity/sagas/<id>.png, so saga("saga_bulma", "saga_bulma")
     * reads textures/entity/sagas/saga_bulma.png.
     */
    private static ModeloAtor saga(String id, String ossada) {
        return saga(id, ossada, "textures/entity/sagas/" + id + ".png");
    }

    /**
     * The geometry path comes from ossada, not from id, so several ids can share one skeleton.
     * Every saga model gets Corpo.SAGA and a height of 2.0.
     */
    private static ModeloAtor saga(String id, String ossada, String textura) {
        return por(new ModeloAtor(id, "dragonminez:" + id,
            "geo/entity/sagas/" + ossada + ".geo.json", textura, Corpo.SAGA, 2.0));
    }

    /**
     * mestre and sf7b differ only in the folder they pass to outro: "master" or "sagas".
     */
    private static ModeloAtor mestre(String id, double altura, Corpo corpo) {
        return outro(id, "master", altura, corpo);
    }

    private static ModeloAtor sf7b(String id, double altura, Corpo corpo) {
        return outro(id, "sagas", altura, corpo);
    }

    /**
     * Geometry and texture are both named after the id inside the given folder. For example,
     * outro("master_whis", "master", ...) reads geo/entity/master/master_whis.geo.json.
     */
    private static ModeloAtor outro(String id, String pasta, double altura, Corpo corpo) {
        return por(new ModeloAtor(id, "dragonminez:" + id,
            "geo/entity/" + pasta + "/" + id + ".geo.json",
            "textures/entity/" + pasta + "/" + id + ".png", corpo, altura));
    }

    private static ModeloAtor figurante(String id, double altura, Corpo corpo) {
        return por(new ModeloAtor(id, "dragonminez:" + id,
            "geo/entity/figurantes/" + id + ".geo.json",
            "textures/entity/figurantes/" + id + ".png", corpo, altura));
    }

    private static ModeloAtor por(ModeloAtor modelo) {
        TODOS.put(modelo.id, modelo);
        return modelo;
    }

    /**
     * Overrides the default texture path with one under the rof_cena folder.
     */
    public static final ModeloAtor GOKU = saga("saga_goku_end_base", "saga_goku",
        RC + "goku_base.png");
    public static final ModeloAtor GOKU_DEUS = saga("saga_goku_deus", "saga_goku_deus");
    public static final ModeloAtor GOKU_SSJ = saga("saga_goku_end_ssj", "saga_goku_ssj");
    public static final ModeloAtor VEGETA = saga("saga_vegeta_end_base", "saga_vegeta",
        RC + "vegeta_base.png");
    public static final ModeloAtor FREEZA = saga("saga_frieza_treinado", "saga_frieza_treinado");
    public static final ModeloAtor FREEZA_OURO = saga("saga_frieza_golden", "saga_frieza_golden");
    public static final ModeloAtor FREEZA_CLASSICO = saga("saga_frieza_base", "saga_frieza_base");
    public static final ModeloAtor FREEZA_PRIMEIRA = saga("saga_frieza_first", "saga_frieza_first");
    public static final ModeloAtor WHIS = mestre("master_whis", 2.9, Corpo.WHIS);
    public static final ModeloAtor BILLS = mestre("master_beerus", 2.3, Corpo.BILLS);

    /**
     * Reuses Goku's entity id and geometry but registers under its own id with a different
     * texture. As a result, de finds it separately while it renders as the same entity type.
     */
    public static final ModeloAtor GOKU_AZUL = por(new ModeloAtor("rof_goku_azul",
        "dragonminez:saga_goku_end_base", "geo/entity/sagas/saga_goku.geo.json",
        RC + "goku_azul.png", Corpo.SAGA, 2.0));
    public static final ModeloAtor VEGETA_AZUL = por(new ModeloAtor("rof_vegeta_azul",
        "dragonminez:saga_vegeta_end_base", "geo/entity/sagas/saga_vegeta.geo.json",
        RC + "vegeta_azul.png", Corpo.SAGA, 2.0));

    public static final ModeloAtor BULMA = saga("saga_bulma", "saga_bulma");
    public static final ModeloAtor GOHAN = saga("saga_gohan_end_ultimate", "saga_gohan_end");
    public static final ModeloAtor PICCOLO = saga("saga_piccolo", "saga_piccolo");
    public static final ModeloAtor VIDEL = saga("saga_videl", "saga_videl");
    public static final ModeloAtor GOTEN = saga("saga_goten", "saga_goten");
    public static final ModeloAtor TRUNKS = saga("saga_kid_trunks", "saga_kid_trunks");

    /** Kuririn usa a ossada de Vegeta; só a textura muda. */
    public static final ModeloAtor KURIRIN = saga("saga_krillin", "saga_vegeta");

    public static final ModeloAtor KAME = mestre("master_roshi", 1.75, Corpo.SAGA);

    public static final ModeloAtor SORBET = sf7b("saga_sorbet", 1.6, Corpo.SORBET);
    public static final ModeloAtor TAGOMA = sf7b("saga_tagoma", 1.95, Corpo.SAGA);
    public static final ModeloAtor GINYU = sf7b("saga_ginyu_tagoma", 1.95, Corpo.SAGA);
    public static final ModeloAtor SHISAMI = sf7b("saga_shisami", 2.45, Corpo.SAGA);
    public static final ModeloAtor SOLDADO_1 = sf7b("saga_friezasoldier_super_1", 2.0, Corpo.SOLDADO);
    public static final ModeloAtor SOLDADO_2 = sf7b("saga_friezasoldier_super_2", 2.0, Corpo.SOLDADO);
    public static final ModeloAtor SOLDADO_3 = sf7b("saga_friezasoldier_super_3", 2.0, Corpo.SOLDADO);

    /**
     * These scene extras go through mestre, so their files are looked up in the master folder.
     */
    public static final ModeloAtor PILAF = mestre("cena_penetra_pilaf", 0.95, Corpo.PENETRA);
    public static final ModeloAtor MAI = mestre("cena_penetra_mai", 1.0, Corpo.PENETRA);
    public static final ModeloAtor SHU = mestre("cena_penetra_shu", 1.05, Corpo.PENETRA);

    public static final ModeloAtor SHENLONG = outro("shenlong_champions",
        "dragon", 30.0, Corpo.SHENLONG);
    public static final ModeloAtor PORUNGA = outro("porunga_champions",
        "dragon", 11.0, Corpo.PORUNGA);
    public static final ModeloAtor RA = outro("namekfrog_ginyu_novo",
        "animal", 1.4, Corpo.RA);

    public static final ModeloAtor CASULO = figurante("rof_fig_casulo", 2.0, Corpo.CASULO);
    public static final ModeloAtor URSO = figurante("rof_fig_urso_amarelo", 1.6, Corpo.FIGURANTE);
    public static final ModeloAtor COELHA = figurante("rof_fig_coelha_rosa", 1.7, Corpo.FIGURANTE);
    public static final ModeloAtor ELEFANTE = figurante("rof_fig_elefante_azul", 1.6, Corpo.FIGURANTE);
    public static final ModeloAtor GATO = figurante("rof_fig_gato_bege", 1.6, Corpo.FIGURANTE);
    public static final ModeloAtor URSO_PRETO = figurante("rof_fig_urso_preto", 1.6, Corpo.FIGURANTE);
    public static final ModeloAtor LEAO = figurante("rof_fig_leao", 1.6, Corpo.FIGURANTE);
    public static final ModeloAtor PANDA = figurante("rof_fig_panda_roxo", 1.6, Corpo.FIGURANTE);
    public static final ModeloAtor URSO_ROSADO = figurante("rof_fig_urso_rosado", 1.6, Corpo.FIGURANTE);
    public static final ModeloAtor URSO_MARROM = figurante("rof_fig_urso_marrom", 1.6, Corpo.FIGURANTE);
    public static final ModeloAtor SAPO = figurante("rof_fig_sapo_verde", 1.4, Corpo.FIGURANTE);
    public static final ModeloAtor ANJO_VERMELHO = figurante("rof_fig_anjinho_vermelho", 1.1, Corpo.FIGURANTE);
    public static final ModeloAtor ANJO_VERDE = figurante("rof_fig_anjinho_verde", 1.1, Corpo.FIGURANTE);
    public static final ModeloAtor ANJO_AMARELO = figurante("rof_fig_anjinho_amarelo", 1.1, Corpo.FIGURANTE);
    public static final ModeloAtor ANJO_ROXO = figurante("rof_fig_anjinho_roxo", 1.1, Corpo.FIGURANTE);
    public static final ModeloAtor ANJO_ROSA = figurante("rof_fig_anjinho_rosa", 1.1, Corpo.FIGURANTE);
    public static final ModeloAtor FADA = figurante("rof_fig_fada", 1.7, Corpo.FIGURANTE);

    /* ===================== consulta ===================== */

    public static Collection<ModeloAtor> todos() {
        // Returns a read-only view of the live map, not a copy; in-place changes through it are
        // refused.
        return Collections.unmodifiableCollection(TODOS.values());
    }

    /** O modelo com este id, sem diferenciar maiúsculas; {@code null} se não houver. */
    public static ModeloAtor de(String id) {
        // The null check guards the toLowerCase call. Locale.ROOT keeps case folding independent
        // of the user's locale. Every registered id is lowercase, so "SAGA_BULMA" matches the key
        // "saga_bulma", and an unknown id returns null.
        if (id == null) return null;
        return TODOS.get(id.toLowerCase(Locale.ROOT));
    }
}
