package com.dragonminez.champions.ultimates.divinas.diretor;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Uma foto da cena num instante: câmera, tela, mundo, peças, energia e corpos.
 */
public record Quadro(
        double t,
        double tc,
        Camera camera,
        Tela tela,
        Mundo mundo,
        List<PecaCena.Estado> pecas,
        List<Energia> energia,
        Corpo corpo) {

    /**
     * olho/alvo/fov/rolo absolutos. {@code corte} ≠ 0 indica que a câmera cortou de lugar;
     * {@code perto} é o plano de corte próximo.
     */
    public record Camera(Vec3 olho, Vec3 alvo, double fov, double rolo, int corte, Vec3 tremor, double perto) {
        /** Construtor de conveniência com {@code perto} = 0.05. */
        public Camera(Vec3 olho, Vec3 alvo, double fov, double rolo, int corte, Vec3 tremor) {
            // Convenience constructor: the near clip plane `perto` defaults to 0.05. The other
            // fields are passed through unchanged.
            this(olho, alvo, fov, rolo, corte, tremor, 0.05D);
        }
    }

    /* ================================ TELA ================================ */

    /** Rachadura na tela a partir de um centro. */
    public record Rachadura(Vec3 centro, double forca, double idade, long semente) { }

    /** Linhas focalizadas a partir de um ponto. */
    public record Linhas(Vec3 centro, double forca) { }

    /**
     * Como a cena se apresenta na tela neste quadro: dessaturação, contraste, exposição, tinta,
     * vinheta, aberração, clarão, impacto, rachadura, linhas e letterbox.
     */
    public record Tela(
            double dessatura,
            int corPreservada,
            double largura,
            double contraste,
            double exposicao,
            int tinta,
            double tintaForca,
            double vinheta,
            double aberracao,
            double clarao,
            int claraoCor,
            int impacto,
            Vec3 impactoCentro,
            double impactoIdade,
            Rachadura rachadura,
            Linhas linhas,
            double letterbox) {

        /** Tela neutra: nada a aplicar. */
        public static final Tela NADA = new Tela(0D, 0xFFFFFF, 0.10D, 1D, 0D, 0xFFFFFF,
                0D, 0D, 0D, 0D, 0xFFFFFF, 0, Vec3.f_82478_, 0D, null, null, 0D);

        /** True quando há algo a aplicar no shader. */
        public boolean pos() {
            // Values within 0.004 of neutral count as nothing. `contraste` is measured from 1 and
            // `exposicao` by its absolute value, since both can go either way. `impacto`,
            // `rachadura` and `linhas` count as soon as they are set. `largura`, the colours and
            // `letterbox` alone never make this true.
            return this.dessatura > 0.004D || Math.abs(this.contraste - 1D) > 0.004D
                    || Math.abs(this.exposicao) > 0.004D || this.tintaForca > 0.004D
                    || this.vinheta > 0.004D || this.aberracao > 0.004D
                    || this.clarao > 0.004D || this.impacto != 0
                    || this.rachadura != null || this.linhas != null;
        }
    }

    /* ================================ MUNDO ================================ */

    public record Ceu(int cor, double escuro, double forca, double piscar) { }

    public record Nevoa(int cor, double perto, double longe, double forca) { }

    public record Raio(Vec3 de, Vec3 ate, int cor, double alfa, double idade, long semente) { }

    public record Pedra(Vec3 pos, Vec3 giro, double tamanho, double alfa, int indice) { }

    public record Cratera(Vec3 centro, double raio, double abre, double brasa, double alfa, long semente) { }

    public record Poeira(Vec3 centro, double raio, double altura, double alfa) { }

    /** Palco em troca: {@code k} é o quanto ele já cobre a cena. */
    public record PalcoVivo(Palco palco, double k, Troca.Modo modo, Vec3 eixo, double borda, int corBorda) {
        /**
         * Coverage is delegated to `Troca.cobre` with this stage's own mode, axis and `k`.
         */
        public double cobre(Vec3 ponto) {
            return Troca.cobre(modo, eixo, k, ponto);
        }
    }

    public record Mundo(Ceu ceu, Nevoa nevoa, List<Raio> raios, List<Pedra> pedras, List<Cratera> crateras,
                        List<Poeira> poeiras, List<PalcoVivo> palcos) {

        /**
         * Uses the six-argument constructor, so `palcos` is an empty list rather than null and
         * `cobertura()` returns 0. A null `ceu` or `nevoa` means none.
         */
        public static final Mundo NADA = new Mundo(null, null, List.of(), List.of(), List.of(), List.of());

        /** Sem palcos. */
        public Mundo(Ceu ceu, Nevoa nevoa, List<Raio> raios, List<Pedra> pedras, List<Cratera> crateras,
                     List<Poeira> poeiras) {
            this(ceu, nevoa, raios, pedras, crateras, poeiras, List.of());
        }

        /** A maior cobertura entre os palcos vivos. */
        public double cobertura() {
            // Starts at 0, so with no stages, or with every `k` ≤ 0, the result is 0. Values above
            // 1 are not capped. Example: k 0.3 and 0.8 give 0.8.
            double k = 0D;
            for (PalcoVivo vivo : this.palcos) k = Math.max(k, vivo.k());
            return k;
        }
    }

    /* ================================ ENERGIA ================================ */

    public record Energia(Vec3 a, Vec3 b, double raio, double alfa, boolean quente, int nucleo, int borda,
                          int contorno, double tempo) {
        /** É feixe quando tem o ponto final {@code b}. */
        public boolean feixe() {
            // Only a beam has `b`; with `b` null the energy is just the point `a`.
            return b != null;
        }
    }

    /* ================================ CORPO ================================ */

    public record Copia(Quem quem, double t, double tc, Vec3 pos, Vec3 frente, double alfa) { }

    /** Borrão de movimento de um corpo: força e velocidade. */
    public record Smear(Quem quem, double forca, Vec3 velocidade) { }

    public record Sobreposto(Quem quem, String clipe, double tc, double peso) { }

    /**
     * Ajuste de um corpo na cena: oculto, escala, deslocamento, tinta e força, mais o {@code contato},
     * a {@code trapaca} somada por cima e o {@code giro}.
     */
    public record Ajuste(Quem quem, boolean oculto, double escala, Vec3 desloca, int tinta, double forca,
                         Vec3 contato, Vec3 trapaca, double giro) {

        /** Sem contato, trapaça nem giro. */
        public Ajuste(Quem quem, boolean oculto, double escala, Vec3 desloca, int tinta, double forca) {
            // No contact, cheat or spin: `contato` and `trapaca` take `Vec3.f_82478_` and `giro`
            // is 0.
            this(quem, oculto, escala, desloca, tinta, forca, Vec3.f_82478_, Vec3.f_82478_, 0D);
        }

        /** Deslocamento final: desloca + contato, mais a trapaça quando pedida. */
        public Vec3 fora(boolean trapaca) {
            // The boolean parameter shadows the component's name, so the cheat vector must be read
            // through `trapaca()`.
            return trapaca ? desloca.m_82549_(contato).m_82549_(trapaca()) : desloca.m_82549_(contato);
        }

        /** Há escala, giro ou trapaça a aplicar? */
        public boolean trapaceia() {
            // Tolerances are 0.002 on scale and 0.01 on spin. `desloca` and `contato` never count
            // here.
            return Math.abs(escala - 1D) > 0.002D || Math.abs(giro) > 0.01D
                    || trapaca().m_82556_() > 1.0E-8D;
        }
    }

    public record Braco(Quem quem, boolean direito, Vec3 direcao, double peso) { }

    /** Contato entre os dois: ponto, peso e folga. */
    public record Toque(Vec3 ponto, double peso, double folga) { }

    /** Reflexo de uma textura num corpo: quadro da animação, força e deslocamento/zoom do sprite. */
    public record Reflexo(Quem quem, ResourceLocation textura, int quadro, int quadros, double forca,
                          double dx, double dy, double zoom) { }

    /** Direção do olhar de um corpo e seu peso. */
    public record Olhar(Quem quem, Vec3 direcao, double peso) { }

    public record Corpo(List<Copia> rastros,
                        List<Smear> smears,
                        List<Sobreposto> sobrepostos,
                        List<Ajuste> ajustes,
                        List<Braco> bracos,
                        Toque toque,
                        List<Reflexo> reflexos,
                        List<Olhar> olhares) {

        /**
         * `toque` is null here, and in the three-list constructor; readers must treat a null
         * `toque` as no contact.
         */
        public static final Corpo NADA = new Corpo(List.of(), List.of(), List.of(),
                List.of(), List.of(), null, List.of(), List.of());

        /** Sem ajustes, braços, toque, reflexos nem olhares. */
        public Corpo(List<Copia> rastros, List<Smear> smears, List<Sobreposto> sobrepostos) {
            this(rastros, smears, sobrepostos, List.of(), List.of(), null, List.of(), List.of());
        }

        public Ajuste ajuste(Quem quem) {
            // Linear scan returning the first entry for `quem`; later duplicates are ignored.
            // Returns null when there is none.
            for (Ajuste a : this.ajustes) if (a.quem() == quem) return a;
            return null;
        }

        /**
         * Same rule as `ajuste`: first match or null.
         */
        public Olhar olhar(Quem quem) {
            for (Olhar o : this.olhares) if (o.quem() == quem) return o;
            return null;
        }

        /** O reflexo deste corpo, ou null. */
        public Reflexo reflexo(Quem quem) {
            for (Reflexo r : this.reflexos) if (r.quem() == quem) return r;
            return null;
        }
    }
}
