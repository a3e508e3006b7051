/*
 * Passes a callback eighty pairs, each a lowercase key and a compact text spec, spread across ten
 * private group methods that registrar calls one after another. Each spec is one string of
 * semicolon-separated steps. It opens with an @-prefixed word, and a lone > before a step marks
 * where a second run of steps begins. Most steps are a single lowercase letter, then numbers, then
 * a one-letter token that sometimes carries a trailing digit. Nothing is stored here: what becomes
 * of each pair, including a repeated key, is decided entirely by the callback.
 */
package com.dragonminez.champions.divino.arvore.cliente;

import java.util.function.BiConsumer;

/**
 * Package-private and final, with only a private constructor, so it has no state and is reached
 * only through the static registrar from code in the same package.
 */
final class IconesArvoreDados {

    /**
     * Blocks instantiation from outside, and nothing inside the class creates an instance either.
     */
    private IconesArvoreDados() {}

    /**
     * Hands over every entry synchronously by calling accept on porChave once per key, and returns
     * nothing. If the callback throws, registration stops at that entry, and the remaining entries
     * and later groups are never sent.
     */
    static void registrar(BiConsumer<String, String> porChave) {
        // The groups run in this fixed order, so a callback that keeps insertion order sees all
        // saiyan keys first and all grays keys last. A null porChave fails on the first accept
        // inside saiyan, before anything has been registered.
        saiyan(porChave);
        frostdemon(porChave);
        namekian(porChave);
        human(porChave);
        android(porChave);
        bioandroid(porChave);
        majin(porChave);
        sphinxian(porChave);
        demon(porChave);
        grays(porChave);
    }

    /**
     * Each group method makes exactly eight accept calls with literal keys and specs, in the order
     * written. The groups share nothing except the callback they are handed.
     */
    private static void saiyan(BiConsumer<String, String> reg) {
        // The spec is split over several literals joined with +, and because every part is a
        // constant the joined string is fixed at compile time. Each continuation starts with a
        // space, so dropping it would fuse tokens: the first literal ends with A; and the next
        // begins with r 0, which would become A;r.
        reg.accept("diapasao",
                   "@pisca l -.36 -.85 -.36 -.15 .2 A; l .36 -.85 .36 -.15 .2 A;"
                 + " r 0 -.15 .36 .2 0 180 A; l 0 .25 0 .92 .22 L;"
                 + " > r -.2 -.5 .78 .13 148 212 W; r .2 -.5 .78 .13 -32 32 W");
        reg.accept("recompor",
                   "@gira d 0 .28 .4 A; t -.37 .12 .37 .12 0 -.6 A; d -.13 .28 .11 W;"
                 + " > r 0 .05 .92 .13 -52 48 L; f .62 .74 .25 138 L;"
                 + " r 0 .05 .92 .13 128 228 L; f -.62 -.64 .25 318 L");
        reg.accept("mente_clara",
                   "@pulsa r 0 .52 1.08 .15 218 322 A; r 0 -.82 1.08 .15 38 142 A; d 0 -.15 .34 A; d 0 -.15 .16 K; d -.1 -.25 .08 W;"
                 + " > s 0 .85 .24 W; s -.6 .68 .16 L; s .6 .68 .16 L");

        // Everything before > here matches the opening of guarda_carregada in the android group
        // character for character. They are separate literals, so editing one leaves the other
        // unchanged. The p step's coordinate run ends on the same pair it starts with, -.72 -.78.
        reg.accept("guarda_paciente",
                   "@pulsa q -.72 -.78 .72 -.78 .72 .1 -.72 .1 E; t -.72 .1 .72 .1 0 .95 E;"
                 + " p .14 A -.72 -.78 .72 -.78 .72 .1 0 .95 -.72 .1 -.72 -.78;"
                 + " > d 0 .1 .28 L; t -.26 0 .26 0 0 -.52 L; d -.09 .08 .08 W");
        reg.accept("agulha_azul",
                   "@avanca n .5 -.5 .46 .13 L; d .5 -.5 .15 W;"
                 + " > t -.98 .78 -.78 .98 .42 -.42 A; l -.86 .86 .25 -.25 .1 W");
        reg.accept("volta_ao_tom",
                   "@gira d -.16 .3 .22 W; l .05 .3 .05 -.42 .14 W; l .05 -.42 .36 -.26 .14 W;"
                 + " > r 0 0 .85 .17 -30 235 A; f .7 -.5 .32 235 A");
        reg.accept("revide_real",
                   "@pulsa q -.72 .2 .72 .2 .62 .6 -.62 .6 O; t -.72 .22 -.78 -.45 -.16 .22 O; t -.38 .22 0 -.8 .38 .22 O;"
                 + " t .72 .22 .78 -.45 .16 .22 O; d -.78 -.5 .13 W; d 0 -.84 .14 W; d .78 -.5 .13 W;"
                 + " > l -.62 .86 .62 .86 .15 A");
        // Both steps before > use the digit-suffixed token A7, while the steps after the marker
        // use plain letters. A digit after the letter is part of the token, not a separate number.
        reg.accept("disparo_limpo",
                   "@avanca d -.5 0 .42 A; d -.5 0 .2 W;"
                 + " l -.2 -.66 .55 -.66 .11 A7; l 0 .66 .85 .66 .11 A7;"
                 + " > q -.3 -.24 1 -.15 1 .15 -.3 .24 L; l -.2 0 1 0 .13 W");
    }

    /**
     * ouro_ferido and ouro_fiado both open with a d step of size .84 centred on 0 0, followed by
     * an n step on the same centre. They differ only in the n step's numbers and letter.
     */
    private static void frostdemon(BiConsumer<String, String> reg) {
        reg.accept("sem_as_maos",
                   "@vaivem d 0 -.68 .26 A; l -.72 -.3 .5 .3 .28 A; l .72 -.3 -.5 .3 .28 L;"
                 + " > r .25 .42 .55 .17 10 150 B; f -.22 .68 .22 230 B");
        reg.accept("ouro_ferido",
                   "@treme d 0 0 .84 A; n 0 0 .6 .1 E;"
                 + " > p .15 K -.12 -.84 .1 -.38 -.16 -.06 .14 .3 -.04 .84; s .52 -.46 .24 W");
        reg.accept("aposta_dourada",
                   "@sobe e 0 .62 .78 .26 E; e 0 .5 .78 .26 A; e 0 .22 .78 .26 E; e 0 .1 .78 .26 A;"
                 + " > e 0 -.46 .62 .22 L; s 0 -.48 .26 W");
        reg.accept("ouro_alheio",
                   "@avanca d .38 .2 .55 A; n .38 .2 .36 .1 E;"
                 + " > r -.1 .3 .92 .15 200 290 L; f -.98 .02 .3 125 L; s .2 -.62 .2 W");
        reg.accept("ouro_fiado",
                   "@gira d 0 0 .84 A; n 0 0 .84 .12 L; d 0 0 .1 K;"
                 + " > l 0 0 0 -.55 .14 K; l 0 0 .36 .2 .14 K");
        // This entry has six steps before > and three after, the longest first run in this group.
        reg.accept("pose_ensaiada",
                   "@pisca d 0 -.55 .24 A; l 0 -.3 0 .25 .26 A; l 0 -.15 .58 -.6 .16 A; l 0 -.15 -.58 .12 .16 A;"
                 + " l 0 .25 .34 .9 .18 A; l 0 .25 -.4 .82 .18 A;"
                 + " > s .78 -.72 .28 W; s -.75 -.45 .22 L; s .7 .35 .16 L");
        reg.accept("danca_da_presa",
                   "@gira d 0 0 .16 L;"
                 + " > r 0 0 .74 .15 22 158 A; r 0 0 .74 .15 202 338 L;"
                 + " d .74 0 .25 A; d -.74 0 .2 B");
        reg.accept("dedo_do_imperador",
                   "@avanca q -1 -.18 -.3 -.18 -.3 .52 -1 .52 A; l -.42 0 .12 0 .26 A; l -.4 .34 -.1 .34 .18 E;"
                 + " > l .3 0 1 0 .14 R; s .28 0 .46 W");
    }

    /**
     * Several entries here open with two h steps whose first numbers differ only in sign. For
     * example, troca_de_lugar uses -.56 and .56 with letters A and B, and duplo_colosso uses -.74
     * and .74 with B for both.
     */
    private static void namekian(BiConsumer<String, String> reg) {
        reg.accept("troca_de_lugar",
                   "@pisca h -.56 .12 .85 A; h .56 .12 .85 B;"
                 + " > r 0 -.3 .52 .13 205 335 W; f .47 -.5 .24 65 W;"
                 + " r 0 .5 .52 .13 25 155 W; f -.47 .7 .24 245 W");
        reg.accept("corpo_junto",
                   "@pulsa h -.3 .05 1.1 A; h .34 .05 1.1 B;"
                 + " > n 0 0 .95 .1 L6");
        reg.accept("pinca_laranja",
                   "@pulsa l -.85 -.85 .6 .6 .18 A; f .72 .72 .36 45 A; l .85 -.85 -.6 .6 .18 B; f -.72 .72 .36 135 B;"
                 + " > d 0 0 .24 W");
        reg.accept("retorno_laranja",
                   "@gira h .42 .18 .95 A;"
                 + " > r -.02 0 .86 .15 95 285 B; f .22 -.83 .3 15 B");
        // duplo_colosso and muitos_corpos share one pattern: two smaller h steps at mirrored x,
        // then a single larger h at x 0 after >. Only the numbers differ, for example .62 against
        // 1.45 here.
        reg.accept("duplo_colosso",
                   "@pulsa h -.74 .48 .62 B; h .74 .48 .62 B;"
                 + " > h 0 -.06 1.45 A");
        reg.accept("em_unissono",
                   "@pisca h -.46 .25 .95 A; h .46 .25 .95 B;"
                 + " > r -.46 -.3 .46 .12 215 325 W; r .46 -.3 .46 .12 215 325 W; r 0 -.2 .9 .1 248 292 L");
        reg.accept("muitos_corpos",
                   "@pulsa h -.64 .12 .8 B; h .64 .12 .8 B;"
                 + " > h 0 .04 1.2 A");
        reg.accept("tres_em_um",
                   "@pulsa d 0 .15 .4 A; d 0 .15 .19 W;"
                 + " > d 0 -.8 .2 B; d -.78 .7 .2 B; d .78 .7 .2 B;"
                 + " l 0 -.56 0 -.32 .12 L; l -.6 .54 -.36 .36 .12 L; l .6 .54 .36 .36 .12 L");
    }

    /**
     * finta_de_saida and mao_escondida use p steps, whose layout differs from every other step
     * letter.
     */
    private static void human(BiConsumer<String, String> reg) {
        reg.accept("erro_de_proposito",
                   "@gira l -.62 -.7 .1 .02 .19 M; l .1 -.7 -.62 .02 .19 M;"
                 + " > r .12 .1 .76 .14 -25 112 B; f -.2 .82 .28 200 B; s .62 -.6 .26 A");
        // A p step puts its number and letter first, as in p .13 M, and then runs a list of
        // coordinate numbers, here six. Unlike l, r or d it does not end with a letter. The second
        // p step, after >, starts at 0 .34, the same pair the first one ends on.
        reg.accept("finta_de_saida",
                   "@avanca p .13 M -.85 .72 -.3 .72 0 .34; l -.92 .4 -.6 .4 .1 M; l -.8 .1 -.5 .1 .1 M;"
                 + " > p .2 A 0 .34 .05 -.2 .62 -.42; f .74 -.46 .38 340 B");
        // The r step after > repeats five times, and only its last two numbers change. Each span
        // is 48 wide and successive spans start 72 apart: 0 48, 72 120, 144 192, 216 264, 288 336.
        reg.accept("kamehameha_de_mentira",
                   "@gira d 0 0 .24 A6; l -.2 .9 .2 .9 .12 B;"
                 + " > r 0 0 .68 .16 0 48 B; r 0 0 .68 .16 72 120 B; r 0 0 .68 .16 144 192 B;"
                 + " r 0 0 .68 .16 216 264 B; r 0 0 .68 .16 288 336 B");
        reg.accept("isca_para_todos",
                   "@vaivem l .08 -.95 .08 .25 .15 A; r -.2 .25 .28 .17 0 175 A; f -.48 .2 .24 270 A;"
                 + " > d -.72 -.42 .19 B; d .7 -.3 .19 B; d .62 .6 .19 B");
        reg.accept("musculo_do_mestre",
                   "@pulsa l -.88 .62 .3 .62 .34 A; l .34 .6 .44 -.2 .3 A; q .14 -.82 .74 -.82 .74 -.26 .14 -.26 A;"
                 + " l .3 -.72 .3 -.4 .07 E; l .46 -.72 .46 -.4 .07 E;"
                 + " > e -.2 .36 .4 .26 A; r -.2 .36 .3 .08 200 330 B");
        reg.accept("mao_escondida",
                   "@vaivem q -.85 -.75 .06 -.75 .06 .75 -.85 .75 E; p .12 B -.85 -.75 .06 -.75 .06 .75 -.85 .75 -.85 -.75; s -.4 0 .32 B;"
                 + " > l .12 -.1 .7 -.42 .19 A; l .12 .12 .88 .05 .19 A; l .12 .34 .72 .48 .19 A");
        reg.accept("raposa_velha",
                   "@pulsa t -.85 -.9 -.12 -.38 -.8 .1 B; t .85 -.9 .12 -.38 .8 .1 B; t -.86 -.22 .86 -.22 0 .95 B;"
                 + " > t -.38 .2 .38 .2 0 .95 A; d -.32 0 .11 K; d .32 0 .11 K; d 0 .82 .13 K");
        reg.accept("contra_os_gigantes",
                   "@pulsa h .36 -.08 1.6 M; h -.62 .5 .66 B;"
                 + " > s -.32 -.05 .3 A");
    }

    /**
     * Many entries here rely on symmetric steps. In alvo_aceso, four l steps reach ±1 on each
     * axis, and in rede_estelar, four s steps sit at ±.58 on both coordinates.
     */
    private static void android(BiConsumer<String, String> reg) {
        // The > sits in the middle of the second literal rather than at a literal boundary. Only
        // the joined string matters, so its position within the source is immaterial.
        reg.accept("tiro_de_tabela",
                   "@pulsa l .92 -.9 .92 .9 .17 M;"
                 + " p .16 A -.9 .75 .74 .05 -.2 -.5; f -.36 -.58 .34 210 A; > s .76 .04 .4 B");
        // The steps before > are the same text as in saiyan guarda_paciente. Only the two steps
        // after the marker are specific to this key.
        reg.accept("guarda_carregada",
                   "@pulsa q -.72 -.78 .72 -.78 .72 .1 -.72 .1 E; t -.72 .1 .72 .1 0 .95 E;"
                 + " p .14 A -.72 -.78 .72 -.78 .72 .1 0 .95 -.72 .1 -.72 -.78;"
                 + " > q -.17 -.2 .17 -.2 .17 .45 -.17 .45 B; t -.17 -.2 .17 -.2 0 -.55 W");
        reg.accept("rede_estelar",
                   "@gira n 0 0 .82 .1 A; n 0 0 .42 .08 A; l -.82 0 .82 0 .08 A; l 0 -.82 0 .82 .08 A;"
                 + " > s -.58 -.58 .24 W; s .58 -.58 .24 W; s .58 .58 .24 W; s -.58 .58 .24 W");
        reg.accept("alvo_aceso",
                   "@pulsa n 0 0 .68 .15 A; l 0 -1 0 -.46 .14 A; l 0 1 0 .46 .14 A; l -1 0 -.46 0 .14 A; l 1 0 .46 0 .14 A;"
                 + " > d 0 0 .28 B");
        reg.accept("braco_bumerangue",
                   "@vaivem r .05 -.1 .68 .14 195 345 L; f .73 -.2 .3 80 L;"
                 + " > l -.8 .55 -.1 .55 .36 A; l -.02 .55 .2 .55 .46 B; d .42 .55 .28 A");
        reg.accept("coice_de_volta",
                   "@vaivem l -.45 0 -.8 0 .16 B; f -.88 0 .34 180 B; s .92 -.5 .18 W; s .92 .5 .18 W;"
                 + " > q -.1 -.28 .82 -.42 .82 .42 -.1 .28 A; d -.1 0 .34 A; e .82 0 .16 .4 W");
        reg.accept("gatilho_leve",
                   "@sobe q -.85 -.2 -.48 -.2 -.48 .75 -.85 .75 B; t -.85 -.2 -.48 -.2 -.66 -.7 W;"
                 + " q -.28 -.2 .09 -.2 .09 .75 -.28 .75 B; t -.28 -.2 .09 -.2 -.1 -.7 W;"
                 + " > l .32 .8 .78 -.7 .11 A; t .46 .35 .95 -.1 .82 -.78 A7");
        // A6 is a letter with a digit suffix, like L6, A5 and W7 in other groups.
        reg.accept("fortaleza_estelar",
                   "@pulsa r 0 .45 .88 .16 180 360 A; l -.9 .5 .9 .5 .17 A; r 0 .45 .52 .1 180 360 B; h 0 .16 .5 L;"
                 + " > s 0 -.5 .34 W; l -.6 .82 .6 .82 .1 A6");
    }

    /**
     * The b step is used only in this group, in resto_heranca, um_rosto_so and mil_rostos.
     */
    private static void bioandroid(BiConsumer<String, String> reg) {
        reg.accept("enxerto",
                   "@avanca d .32 .32 .52 E; n .32 .32 .52 .13 A; d .32 .32 .16 L;"
                 + " > p .18 L -.95 -.9 -.55 -.78 -.36 -.42; t -.52 -.34 -.26 -.54 .24 .24 L");
        reg.accept("resto_heranca",
                   "@pulsa b 0 -.2 1.05 A; d -.4 .84 .13 M; d .4 .84 .13 M;"
                 + " > d 0 .84 .18 W");
        reg.accept("estudar_rival",
                   "@pisca r -.42 .34 .66 .13 212 328 A; r -.42 -.36 .66 .13 32 148 A; d -.42 0 .2 L; d -.42 0 .09 K;"
                 + " h .68 .06 .8 M;"
                 + " > l .08 0 .4 0 .1 W");
        reg.accept("fome_saciada",
                   "@pulsa d -.08 .08 .78 A; d .6 -.42 .34 K; d .26 -.72 .28 K; d .76 -.02 .24 K;"
                 + " > s -.3 .12 .26 W");
        reg.accept("rosto_emprestado",
                   "@pulsa e 0 0 .62 .84 A; t -.46 -.28 -.08 -.12 -.42 .06 K; t .46 -.28 .08 -.12 .42 .06 K;"
                 + " > r 0 .3 .3 .12 20 160 K; l .58 -.3 .98 -.5 .12 L; l -.58 -.3 -.98 -.5 .12 L");
        // This p step carries ten coordinate numbers after A, compared with six in the human p
        // steps. A p run therefore has no fixed length and ends only at its semicolon.
        reg.accept("cauda_atenta",
                   "@pisca p .22 A -.85 .9 -.3 .82 .08 .45 -.1 .05 .12 -.26; t -.06 -.22 .34 -.3 .24 -.82 L;"
                 + " > r .2 -.5 .52 .12 -55 35 W; r .2 -.5 .78 .11 -50 30 W7");
        reg.accept("um_rosto_so",
                   "@pulsa b 0 .18 1.1 A;"
                 + " > s 0 -.8 .38 O");
        reg.accept("mil_rostos",
                   "@pulsa b -.5 -.18 .72 E; b .5 -.18 .72 E;"
                 + " > b 0 .14 1 A");
    }

    /**
     * varal's A6 is the only digit-suffixed token in this group. Every other step here ends in a
     * bare letter.
     */
    private static void majin(BiConsumer<String, String> reg) {
        reg.accept("recuo_borracha",
                   "@vaivem d .86 0 .18 M; p .12 L .82 0 .52 -.16 .2 .14 -.1 -.08 -.34 0;"
                 + " > h -.48 .08 1 A; f -.92 -.1 .26 180 W");
        reg.accept("fio_teimoso",
                   "@pulsa p .19 A -.95 .4 -.5 .08 -.1 .42 .32 .08 .95 .4;"
                 + " > s 0 -.36 .46 W; l -.5 -.9 -.28 -.66 .11 R; l .5 -.9 .28 -.66 .11 R");
        reg.accept("varal",
                   "@vaivem d -.75 .6 .24 A; r -.75 .6 1.62 .12 -72 -8 A6;"
                 + " > l -.75 .6 .82 -.1 .13 L; d .82 -.1 .18 W");
        reg.accept("pula_pula",
                   "@sobe l -.95 .85 .95 .85 .13 M;"
                 + " r -.6 .78 .34 .14 180 360 A; r .08 .78 .34 .14 180 360 A; > d .72 .22 .28 A; s .72 -.5 .24 W");
        reg.accept("no_cego",
                   "@treme d -.84 .5 .2 A; d .84 .5 .2 A; l -.84 .5 -.3 .1 .14 L; l .84 .5 .3 .1 .14 L;"
                 + " > n -.2 -.12 .34 .15 L; n .2 -.12 .34 .15 A; s 0 -.75 .2 W");
        // The p step lists twelve numbers as six pairs whose second value alternates .34 and -.34
        // before the last pair ends at 0. Adding or removing a pair keeps the step valid only if
        // numbers still come in twos.
        reg.accept("mola_punho",
                   "@avanca p .13 L -.95 .34 -.8 -.34 -.6 .34 -.4 -.34 -.2 .34 -.05 0;"
                 + " > q 0 -.44 .62 -.44 .62 .44 0 .44 A; l .64 -.3 .64 .3 .26 W; l .16 -.14 .5 -.14 .08 E; l .16 .14 .5 .14 .08 E");
        reg.accept("ioio",
                   "@sobe l 0 -1 0 .1 .09 W;"
                 + " > d 0 .34 .58 A; n 0 .34 .58 .11 L; n 0 .34 .34 .08 E; d 0 .34 .16 W");
        reg.accept("fio_limite",
                   "@treme d -.82 0 .24 A; d .82 0 .24 A; l -.7 0 -.28 0 .2 A; l .28 0 .7 0 .2 A; l -.3 0 .3 0 .09 W;"
                 + " > l -.14 -.5 .04 -.18 .11 R; l .16 .18 -.02 .5 .11 R");
    }

    private static void sphinxian(BiConsumer<String, String> reg) {
        reg.accept("lua_espia",
                   "@orbita h -.3 .3 .95 M; n -.3 .16 .86 .08 A5;"
                 + " > d .52 -.48 .36 A; d .62 -.56 .27 K; d .42 -.44 .1 W");
        reg.accept("ceu_sem_peso",
                   "@sobe l -.9 .92 .9 .92 .11 M;"
                 + " l -.5 .78 -.5 .28 .13 L; f -.5 .12 .28 270 L;"
                 + " l .5 .78 .5 .28 .13 L; f .5 .12 .28 270 L;"
                 + " > d -.55 -.42 .24 A; d .05 -.68 .2 A; d .58 -.36 .24 A");
        // A g step has seven numbers before its letter. Here it differs from orbita_baixa only in
        // the second number, 0 against .4, and the fifth, .11 against .13, with both ending in 0
        // 360.
        reg.accept("planeta_anao",
                   "@gira d 0 0 .48 A; d -.15 -.15 .13 W;"
                 + " g 0 0 .9 .3 .11 0 360 L;"
                 + " > d -.82 -.6 .15 W; d .85 -.5 .15 W; d 0 .95 .15 W");
        reg.accept("lua_que_volta",
                   "@gira d -.02 .04 .5 A; d .2 -.1 .4 K;"
                 + " > r 0 0 .88 .13 -40 120 L; f -.5 .76 .3 212 L");
        reg.accept("mare_lunar",
                   "@vaivem d .36 -.5 .4 A; d .5 -.62 .32 K;"
                 + " > p .15 L -.95 .34 -.65 .12 -.35 .34 -.05 .12 .25 .34 .55 .12 .92 .34;"
                 + " p .15 A -.95 .78 -.65 .56 -.35 .78 -.05 .56 .25 .78 .55 .56 .92 .78");
        reg.accept("pupila_fina",
                   "@pulsa r 0 .66 1.1 .14 218 322 A; r 0 -.66 1.1 .14 38 142 A; d 0 0 .44 A;"
                 + " > z 0 0 .12 .42 K; d -.16 -.17 .09 W");
        reg.accept("orbita_alta",
                   "@sobe e 0 .85 .9 .2 M; l -.5 .55 -.5 .1 .11 L; l .5 .55 .5 .1 .11 L; l 0 .6 0 .3 .11 L;"
                 + " > d 0 -.3 .36 A; d -.1 -.4 .1 W; f 0 -.86 .28 270 W");
        reg.accept("orbita_baixa",
                   "@gira d 0 -.22 .42 A; d -.12 -.34 .11 W;"
                 + " g 0 .4 .9 .3 .13 0 360 L; > d -.72 .5 .18 R; d .72 .5 .18 R; d 0 .74 .18 R");
    }

    /**
     * Five of the eight entries open with a j step, a letter no other group uses.
     * palavra_empenhada, juros_compostos and codigo_makai start with d or q instead.
     */
    private static void demon(BiConsumer<String, String> reg) {
        reg.accept("multa",
                   "@pulsa j -.1 -.05 1.15 A;"
                 + " l -.5 -.35 .14 -.35 .12 K; l -.5 -.05 .28 -.05 .12 K; l -.5 .25 .0 .25 .12 K;"
                 + " > d .46 .52 .36 R; l .28 .52 .64 .52 .14 W");
        // Zero is written both as .0 and as 0 inside a single step, as in l .24 .0 .72 0, so the
        // spec text does not keep to one spelling of a number.
        reg.accept("pagar_em_ki",
                   "@pulsa j .48 .12 .95 A;"
                 + " l .24 .0 .72 0 .1 K; l .24 .28 .6 .28 .1 K;"
                 + " > d -.46 .1 .42 C; d -.46 .1 .22 W; f .0 -.52 .28 20 L");
        reg.accept("letra_miuda",
                   "@vaivem j -.15 0 1.15 A;"
                 + " l -.6 -.46 .12 -.46 .07 K; l -.6 -.24 .2 -.24 .07 K; l -.6 -.02 .0 -.02 .07 K;"
                 + " l -.6 .2 .1 .2 .07 K; l -.6 .42 -.2 .42 .07 K;"
                 + " > n .42 .3 .34 .14 W; l .66 .56 .95 .86 .18 W");
        reg.accept("reincidencia",
                   "@gira j 0 0 .78 A; d 0 .04 .26 R;"
                 + " > r 0 0 .92 .13 -60 38 L; f .7 .62 .28 130 L;"
                 + " r 0 0 .92 .13 120 218 L; f -.7 -.62 .28 310 L");
        // Here the semicolon that closes the p step opens the next literal instead of ending the
        // previous one. The joined text, -.24; > s, reads the same as the boundary in other
        // entries.
        reg.accept("palavra_empenhada",
                   "@pulsa d 0 0 .6 A; n 0 0 .84 .1 L;"
                 + " p .16 K -.3 .02 -.06 .26 .34 -.24"
                 + "; > s .72 -.68 .26 W");
        reg.accept("juros_compostos",
                   "@sobe q -.88 .35 -.48 .35 -.48 .9 -.88 .9 A;"
                 + " q -.28 .0 .12 0 .12 .9 -.28 .9 A;"
                 + " q .32 -.38 .72 -.38 .72 .9 .32 .9 A;"
                 + " > p .13 L -.88 .0 -.25 -.38 .42 -.82; f .58 -.92 .32 326 L");
        reg.accept("codigo_makai",
                   "@pulsa q -.92 -.62 0 -.42 0 .85 -.92 .62 A; q .92 -.62 0 -.42 0 .85 .92 .62 E;"
                 + " l 0 -.42 0 .85 .11 K; > d -.46 .06 .19 R; d .46 .06 .19 R");
        reg.accept("contrato_vitalicio",
                   "@pulsa j 0 -.05 1.2 A;"
                 + " l -.4 -.5 .2 -.5 .1 K;"
                 + " > n -.24 .14 .22 .13 K; n .24 .14 .22 .13 K; d .0 .78 .18 R");
    }

    /**
     * This is the final group registered. dono_chao holds the only y step in the whole table.
     */
    private static void grays(BiConsumer<String, String> reg) {
        reg.accept("riscar_chao",
                   "@vaivem p .17 A -.95 .78 -.55 .58 -.25 .86 .1 .62;"
                 + " > q .1 -.1 .74 -.1 .74 .54 .1 .54 L; l .12 .04 .12 .4 .24 W; l .74 .12 .98 -.1 .26 A");
        reg.accept("peso_que_fica",
                   "@pulsa n 0 -.58 .25 .15 A; q -.46 -.36 .46 -.36 .78 .85 -.78 .85 A;"
                 + " > d 0 .32 .34 K; l 0 .32 0 .1 .1 W; l 0 .32 .16 .4 .1 W");
        reg.accept("chao_que_puxa",
                   "@pulsa p .17 A -.95 .55 -.45 .3 0 .6 .42 .34 .95 .6; d 0 -.32 .2 W;"
                 + " > l -.92 -.32 -.5 -.32 .14 L; f -.38 -.32 .3 0 L; l .92 -.32 .5 -.32 .14 L; f .38 -.32 .3 180 L");
        // Both p steps share the same ten coordinate numbers and differ only in their first
        // number, .4 against .13, and their token, A5 against W. Changing that coordinate run
        // means editing both copies.
        reg.accept("beira_quente",
                   "@pisca p .4 A5 -.95 .4 -.42 .06 0 .44 .42 .06 .95 .4; p .13 W -.95 .4 -.42 .06 0 .44 .42 .06 .95 .4;"
                 + " > r -.45 -.5 .26 .12 190 350 L; r .45 -.5 .26 .12 190 350 L; r 0 -.22 .26 .12 190 350 L");
        reg.accept("catapulta",
                   "@sobe p .16 A -.95 .85 -.5 .66 -.1 .9 .25 .7; r -.35 .7 1.05 .11 -82 -38 L6;"
                 + " > h .42 -.22 .85 W; f .86 -.62 .28 315 L");
        // As in beira_quente, the two p steps repeat one coordinate run, eight numbers here, and
        // differ only in the leading number and token: .38 A against .15 K.
        reg.accept("cicatriz_funda",
                   "@pulsa p .38 A -.9 .5 -.36 .1 .05 .46 .9 -.12; p .15 K -.9 .5 -.36 .1 .05 .46 .9 -.12;"
                 + " > l 0 -.34 0 -.62 .13 L; f 0 -.78 .32 270 L");
        reg.accept("dono_chao",
                   "@sobe z 0 .42 .96 .48 E; y 0 .42 .96 .48 .12 A;"
                 + " p .11 A -.5 .42 -.14 .28 .12 .52 .5 .38; > t -.26 -.6 .26 -.6 0 .1 L;"
                 + " d 0 -.66 .28 L; d 0 -.66 .11 K");
        reg.accept("estopim",
                   "@pisca d -.22 .32 .56 E; n -.22 .32 .56 .12 A;"
                 + " p .13 M .12 -.1 .3 -.44 .58 -.52; > s .7 -.58 .44 O; d .7 -.58 .12 W");
    }
}
