package com.dragonminez.champions.ultimates.divinas.diretor;

import com.dragonminez.champions.ultimates.divinas.diretor.modelo.ClipesGeo;
import com.dragonminez.champions.ultimates.divinas.diretor.modelo.ModeloGeo;
import com.dragonminez.champions.ultimates.divinas.diretor.modelo.Pintura;
import com.dragonminez.champions.ultimates.divinas.diretor.modelo.Recursos;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleFunction;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Calcula a pose das peças: escolhe e mistura clipes, prende a cauda à trajetória percorrida e
 * aplica a inércia das correntes, devolvendo as matrizes na ordem dos ossos.
 */
public final class PosePeca {

    /** Ossos da cauda chamam-se {@code cauda_1}, {@code cauda_2}, … */
    public static final String CORRENTE = "cauda_";

    private PosePeca() {
    }

    /**
     * Returns whatever Recursos.geo gives for this piece's geo; callers here treat a null result
     * as a model that has not loaded.
     */
    public static ModeloGeo modelo(Peca peca) {
        return Recursos.geo(peca.geo());
    }

    public static ClipesGeo.Clipe clipe(PecaCena.Estado estado) {
        return clipe(estado.peca().modelo(), estado.clipe(), estado.repete());
    }

    private static ClipesGeo.Clipe clipe(Peca peca, String nome, boolean repete) {
        // An empty name yields null without a lookup.
        ClipesGeo.Clipe achado = nome.isEmpty() ? null : Recursos.clipes(peca.animacao()).de(nome);
        // The clip is returned unchanged when it is missing, when repeating was not requested, or
        // when it already repeats. Otherwise a repeating copy is made, leaving the loaded clip
        // untouched.
        if (achado == null || !repete || achado.repete()) return achado;
        return new ClipesGeo.Clipe(achado.nome(), achado.comprimento(), true, achado.ossos());
    }

    /**
     * Matrizes locais de cada osso neste instante. Durante a troca de clipe, a pose mistura
     * suavemente o clipe atual com o que está saindo.
     */
    private static Matrix4f[] local(PecaCena.Estado estado, ModeloGeo geo, Pintura pintura) {
        PecaCena.Saindo saindo = estado.saindo();
        // There is no blending without a pintura, without an outgoing clip, or once tc has reached
        // the change time.
        if (pintura == null || saindo == null || estado.tc() >= pintura.troca) {
            return geo.matrizes(clipe(estado), estado.tc() / 20.0);
        }
        // Smoothstep of tc / troca, inverted, so mistura falls smoothly from 1 at the start to 0
        // at troca. For example, tc = troca / 4 gives 0.25, then 0.156, then 0.844.
        double mistura = estado.tc() / pintura.troca;
        mistura = 1 - mistura * mistura * (3 - 2 * mistura);
        return geo.matrizes(clipe(estado),
                estado.tc() / 20.0,
                clipe(estado.peca().modelo(), saindo.clipe(), saindo.repete()),
                saindo.tc() / 20.0,
                mistura);
    }

    /** Índices dos ossos {@code cauda_1}, {@code cauda_2}, … em ordem, até o primeiro que faltar. */
    static List<Integer> corrente(ModeloGeo geo) {
        List<Integer> ossos = new ArrayList<>();
        // The loop stops at the first missing number, so any bone after a gap (e.g. cauda_4 when
        // cauda_3 is absent) is never part of the chain.
        for (int i = 1; ; i++) {
            int osso = geo.indice(CORRENTE + i);
            if (osso < 0) return ossos;
            ossos.add(osso);
        }
    }

    /**
     * Posições das vértebras ao longo da trajetória, com as direções recentes da trajetória
     * guardadas em {@code rumos}.
     */
    static final class Espinha extends ArrayList<Vec3> {
        /** Direção da trajetória em cada instante recente, do mais novo ao mais velho. */
        final transient List<Vec3> rumos = new ArrayList<>();

        /** Para onde a trajetória apontava no instante {@code t}, interpolando entre rumos vizinhos. */
        Vec3 rumo(double t) {
            // The index is clamped to the list, so t beyond either end repeats the first or last
            // direction. For t = 2.3, a = 2, b = 3 and k = 0.3. This needs rumos to be non-empty.
            int a = (int) Math.max(0, Math.min(rumos.size() - 1, Math.floor(t)));
            int b = Math.min(rumos.size() - 1, a + 1);
            double k = Math.max(0, Math.min(1, t - a));
            return Ponto.unitario(rumos.get(a).m_82490_(1 - k).m_82549_(rumos.get(b).m_82490_(k)), rumos.get(a));
        }

        /** Quanto a trajetória girou entre o instante 0 e o instante {@code t}. */
        Quaternionf giro(double t) {
            Quaternionf acumulado = new Quaternionf();
            Vec3 entrada = rumos.get(0);
            // Whole steps use the stored directions, and the last fractional step uses rumo(t).
            // For t = 2.5, the steps go to rumos[1], rumos[2] and then rumo(2.5). For t <= 0 the
            // result is the identity.
            for (int i = 1; i < rumos.size() && i < t + 1; i++) {
                Vec3 saida = i <= t ? rumos.get(i) : rumo(t);
                // Each new step is multiplied on the left of the accumulated rotation, so later
                // steps are applied last.
                new Quaternionf().rotationTo((float) entrada.f_82479_, (float) entrada.f_82480_,
                        (float) entrada.f_82481_, (float) saida.f_82479_, (float) saida.f_82480_,
                        (float) saida.f_82481_).mul(acumulado, acumulado);
                entrada = saida;
            }
            return acumulado;
        }
    }

    /**
     * Posições das vértebras desta peça ao longo da trajetória percorrida, na ordem da cauda,
     * ou null se o modelo não tem cauda.
     */
    static List<Vec3> espinha(PecaCena.Estado estado, DoubleFunction<Vec3> que, double agora, double inicio) {
        ModeloGeo modelo = modelo(estado.peca().modelo());
        List<Integer> corrente = modelo == null ? List.of() : corrente(modelo);
        // At least two vertebrae are required, because the tip is extrapolated from the last two
        // pivots.
        if (corrente.size() < 2) return null;

        // Pivots are divided by 16 and multiplied by the scale. For example, escala 16 maps one
        // pivot unit to 1.0 along the path.
        double escala = estado.escala() / 16.0;
        Espinha coluna = new Espinha();
        Vec3 aqui = estado.pos();
        // With no usable history, the spine extends straight back, opposite to frente.
        Vec3 impulso = estado.frente().m_82490_(-1);

        Vec3 adiante = null;
        double anterior = agora;
        // History is read back at most 200 before agora, and at most 40 before inicio.
        double ate = Math.max(agora - 200, inicio - 40.0);
        double andado = 0;
        // This runs to size inclusive and yields size + 1 points. The extra point is the tip,
        // which matrizes and pintada read as k + 1.
        for (int i = 0; i <= corrente.size(); i++) {
            double pivo;
            if (i < corrente.size()) {
                pivo = modelo.ossos().get(corrente.get(i)).pivo[2];
            } else {
                // além da última vértebra, estende o último segmento
                float antes = modelo.ossos().get(corrente.get(i - 1)).pivo[2];
                float avo = modelo.ossos().get(corrente.get(i - 2)).pivo[2];
                // For example, pivots -4 and -8 on the last two vertebrae give a tip at -12.
                pivo = 2.0F * antes - avo;
            }
            double alvo = pivo * escala;

            // Walks along the recorded path until the distance walked reaches this vertebra's
            // target. The 1e-9 absorbs rounding.
            while (andado < alvo - 1e-9) {
                while (adiante == null && anterior > ate) {
                    // Steps back to the previous half-unit sample strictly below: 10.3 becomes
                    // 10.0, and 10.0 becomes 9.5. Points within 1e-4 of the current position are
                    // skipped so the division by meio below never sees zero.
                    anterior = Math.ceil(anterior * 2 - 1e-6) / 2.0 - 0.5;
                    Vec3 ponto = que.apply(anterior);
                    if (ponto.m_82554_(aqui) > 1e-4) adiante = ponto;
                }
                if (adiante == null) {
                    // Once history runs out, the walk continues along the last direction.
                    aqui = aqui.m_82549_(impulso.m_82490_(alvo - andado));
                    andado = alvo;
                    break;
                }
                double meio = adiante.m_82554_(aqui);
                impulso = adiante.m_82546_(aqui).m_82490_(1.0 / meio);
                // The target falls inside this segment, so the walk stops partway and keeps
                // adiante for the next vertebra.
                if (andado + meio > alvo) {
                    aqui = aqui.m_82549_(impulso.m_82490_(alvo - andado));
                    andado = alvo;
                } else {
                    andado += meio;
                    aqui = adiante;
                    adiante = null;
                }
            }
            coluna.add(aqui);
        }

        // direções recentes da trajetória, usadas pela inércia
        Pintura pintura = Recursos.pintura(estado.peca().modelo().textura());
        // rumos is filled only when the pintura has inertia chains. When it stays empty, inercia
        // is skipped.
        if (pintura != null && !pintura.inercia.isEmpty()) {
            for (int i = 0; i < RUMOS; i++) {
                // Each direction runs from 1.5 before to the sample itself, newest first.
                // Degenerate samples fall back to frente or to the previous direction.
                Vec3 avanco = que.apply(agora - i).m_82546_(que.apply(agora - i - 1.5));
                coluna.rumos.add(Ponto.unitario(avanco, i == 0 ? estado.frente() : coluna.rumos.get(i - 1)));
            }
        }
        return coluna;
    }

    /** Matrizes de mundo de cada osso da peça, ou null se o modelo não carregou. */
    public static Matrix4f[] matrizes(PecaCena.Estado estado) {
        ModeloGeo modelo = modelo(estado.peca().modelo());
        if (modelo == null) return null;
        Pintura pintura = Recursos.pintura(estado.peca().modelo().textura());

        Matrix4f[] local = local(estado, modelo, pintura);

        Matrix4f[] mundo = new Matrix4f[local.length];
        Matrix4f naCena = naCena(estado);

        if (estado.espinha() == null) {
            for (int i = 0; i < local.length; i++) {
                mundo[i] = new Matrix4f(naCena).mul(local[i]);
            }
            return mundo;
        }
        if (pintura != null) return pintada(estado, modelo, pintura, local, naCena);

        // Cada vértebra segue a tangente da espinha, com o vetor "cima" levado de uma para a outra
        List<Integer> corrente = corrente(modelo);
        float raio = (float) (estado.escala() / 16.0);
        // Initial up is the base's y column, normalized to remove the scale.
        Vec3 cima = new Vec3(naCena.m10(), naCena.m11(), naCena.m12()).m_82541_();
        for (int k = 0; k < corrente.size(); k++) {
            int osso = corrente.get(k);
            // The first vertebra uses a forward difference. k + 1 relies on the spine holding one
            // more point than the chain.
            Vec3 atras = estado.espinha().get(Math.max(0, k - 1));
            Vec3 adiante = estado.espinha().get(k + 1);
            Vec3 centro = estado.espinha().get(k);

            Vec3 tangente = Ponto.unitario(adiante.m_82546_(atras), estado.frente().m_82490_(-1));
            // The previous up is carried along the chain and re-orthogonalized, which keeps the
            // frame from twisting between vertebrae.
            Vec3 esquerda = Ponto.unitario(cima.m_82537_(tangente), Ponto.direita(tangente.m_82490_(-1)));
            cima = tangente.m_82537_(esquerda);

            Vector3f preso = local[osso].transformPosition(new Vector3f());
            // o deslocamento da animação entra aos poucos nas três primeiras vértebras
            float pegada = Math.min(1, k / 3.0F);
            Vec3 no = centro.m_82549_(esquerda.m_82490_(preso.x * raio * pegada))
                    .m_82549_(cima.m_82490_(preso.y * raio * pegada));
            mundo[osso] = new Matrix4f(
                    (float) esquerda.f_82479_ * raio, (float) esquerda.f_82480_ * raio, (float) esquerda.f_82481_ * raio, 0,
                    (float) cima.f_82479_ * raio, (float) cima.f_82480_ * raio, (float) cima.f_82481_ * raio, 0,
                    (float) tangente.f_82479_ * raio, (float) tangente.f_82480_ * raio, (float) tangente.f_82481_ * raio, 0,
                    (float) no.f_82479_, (float) no.f_82480_, (float) no.f_82481_, 1);
        }

        // Os demais ossos seguem o pai quando descendem da cauda, senão a base da peça
        for (ModeloGeo.Osso osso : modelo.ossos()) {
            // Tail bones are already placed. mundo[osso.pai] must be filled before use, so parents
            // must precede children in ossos().
            if (mundo[osso.indice] != null) continue;
            if (osso.pai < 0 || !desceDaEspinha(modelo, osso)) {
                mundo[osso.indice] = new Matrix4f(naCena).mul(local[osso.indice]);
            } else {
                // The child's pose relative to its parent in the animation, reapplied on the
                // parent's world pose.
                Matrix4f deslocamento = new Matrix4f(local[osso.pai]).invert().mul(local[osso.indice]);
                mundo[osso.indice] = new Matrix4f(mundo[osso.pai]).mul(deslocamento);
            }
        }
        return mundo;
    }

    /**
     * Pose da cauda sobre uma rota alisada da espinha, deslocada pela ondulação da animação, com
     * cada segmento esticado dentro de um limite até a vértebra seguinte.
     */
    private static Matrix4f[] pintada(PecaCena.Estado estado, ModeloGeo modelo, Pintura pintura,
                                      Matrix4f[] local, Matrix4f naCena) {
        List<Integer> corrente = corrente(modelo);
        int total = corrente.size();
        float raio = (float) (estado.escala() / 16.0);

        float[] altura = new float[total + 1];
        for (int k = 0; k <= total; k++) {
            // The last entry is the extrapolated tip, e.g. -4 and -8 give -12.
            altura[k] = k < total ? modelo.ossos().get(corrente.get(k)).pivo[2]
                    : 2.0F * altura[total - 1] - altura[total - 2];
        }

        Vec3[] espinha = new Vec3[total + 1];
        Vec3[] rota = new Vec3[total + 1];
        for (int k = 0; k <= total; k++) {
            Vec3 nos = estado.espinha().get(k);
            // média ponderada com as duas vizinhas, exceto nas pontas
            if (k != 0 && k != total) {
                // Half of the point plus a quarter of each neighbour. The end points stay in
                // place.
                nos = nos.m_82490_(0.5).m_82549_(estado.espinha().get(k - 1)
                        .m_82549_(estado.espinha().get(k + 1)).m_82490_(0.25));
            }
            espinha[k] = nos;
        }

        // a rota é a espinha alisada deslocada pela ondulação da animação
        Vec3 cima = new Vec3(naCena.m10(), naCena.m11(), naCena.m12()).m_82541_();
        Vec3 cimaPrevio = cima;
        float[][] onda = onda(corrente, local, altura);
        for (int k = 0; k <= total; k++) {
            Vec3 tangente = Ponto.unitario(espinha[Math.min(total, k + 1)].m_82546_(espinha[Math.max(0, k - 1)]),
                    estado.frente().m_82490_(-1));
            Vec3 esquerda = Ponto.unitario(cimaPrevio.m_82537_(tangente), Ponto.direita(tangente.m_82490_(-1)));
            cimaPrevio = tangente.m_82537_(esquerda);
            float pegada = Math.min(1, k / 3.0F) * raio;
            rota[k] = espinha[k].m_82549_(esquerda.m_82490_(onda[k][0] * pegada))
                    .m_82549_(cimaPrevio.m_82490_(onda[k][1] * pegada));
        }

        // livre guarda o quadro de cada vértebra sem o alongamento, para os ossos filhos
        Matrix4f[] mundo = new Matrix4f[local.length];
        Matrix4f[] livre = new Matrix4f[local.length];
        // Fallback direction used when a segment has zero length.
        Vec3 atras = estado.frente().m_82490_(-1);
        Vec3 cimaAtual = cima;
        for (int k = 0; k < total; k++) {
            int osso = corrente.get(k);
            Vec3 vao = rota[k + 1].m_82546_(rota[k]);
            atras = Ponto.unitario(vao, atras);
            Vec3 esquerda = Ponto.unitario(cimaAtual.m_82537_(atras), Ponto.direita(atras.m_82490_(-1)));
            cimaAtual = atras.m_82537_(esquerda);
            Matrix4f molde = local[osso];
            // Lengths of the local x and y columns: the animation's scale is kept, its rotation is
            // dropped.
            float ladoDoOsso = raio * (float) Math.sqrt(molde.m00() * molde.m00()
                    + molde.m01() * molde.m01() + molde.m02() * molde.m02());
            float espessuraDoOsso = raio * (float) Math.sqrt(molde.m10() * molde.m10()
                    + molde.m11() * molde.m11() + molde.m12() * molde.m12());
            // alongamento do segmento, limitado entre 0,4 e 1,4 do comprimento original
            float alongado = raio * (float) Math.max(0.4, Math.min(1.4, vao.m_82553_()
                    / ((altura[k + 1] - altura[k]) * raio)));
            // livre uses raio on z, so children are not stretched with the segment.
            livre[osso] = eixos(esquerda, ladoDoOsso, cimaAtual, espessuraDoOsso, atras, raio, rota[k]);
            mundo[osso] = eixos(esquerda, ladoDoOsso, cimaAtual, espessuraDoOsso, atras, alongado, rota[k]);
        }

        // Os filhos da cauda seguem o quadro sem alongamento
        for (ModeloGeo.Osso osso : modelo.ossos()) {
            if (mundo[osso.indice] != null) continue;
            if (osso.pai < 0 || !desceDaEspinha(modelo, osso)) {
                mundo[osso.indice] = new Matrix4f(naCena).mul(local[osso.indice]);
            } else {
                Matrix4f base = livre[osso.pai] != null ? livre[osso.pai] : mundo[osso.pai];
                Matrix4f deslocamento = new Matrix4f(local[osso.pai]).invert().mul(local[osso.indice]);
                mundo[osso.indice] = new Matrix4f(base).mul(deslocamento);
            }
        }

        // Only an Espinha built by espinha carries directions.
        if (estado.espinha() instanceof Espinha coluna && !coluna.rumos.isEmpty()) {
            inercia(modelo, pintura, coluna, mundo);
        }
        return mundo;
    }

    /** Limite suave do deslocamento da ondulação, em pixels do modelo. */
    private static final float ONDA = 16.0F;

    /**
     * Deslocamento lateral da animação em cada vértebra, menos a sua média móvel, limitado
     * suavemente a {@link #ONDA}.
     */
    private static float[][] onda(List<Integer> corrente, Matrix4f[] local, float[] altura) {
        int total = corrente.size();
        // A window of 9 samples (4 on each side).
        int alcance = 4;
        float[][] pos = new float[total + 1][2];
        float[][] sai = new float[total + 1][2];
        Vector3f ponta = new Vector3f();
        for (int k = 0; k <= total; k++) {
            // além da última vértebra, mede a ponta estendendo o último segmento
            local[corrente.get(Math.min(k, total - 1))].transformPosition(ponta.set(0, 0,
                    k < total ? 0 : altura[total] - altura[total - 1]));
            pos[k][0] = ponta.x;
            pos[k][1] = ponta.y;
        }

        for (int k = 0; k <= total; k++) {
            for (int eixo = 0; eixo < 2; eixo++) {
                // fora das pontas, os valores são refletidos
                float soma = 0;
                for (int j = k - alcance; j <= k + alcance; j++) {
                    // Point reflection about the end value, so a straight line continues straight
                    // and its average equals itself. For example, with p_j = j, index -2 becomes
                    // -2.
                    soma += j < 0 ? 2 * pos[0][eixo] - pos[Math.min(total, -j)][eixo]
                            : j > total ? 2 * pos[total][eixo] - pos[Math.max(0, 2 * total - j)][eixo]
                            : pos[j][eixo];
                }
                // Subtracting the moving average drops slow drift and keeps the wave.
                sai[k][eixo] = pos[k][eixo] - soma / (2 * alcance + 1);
            }
            float correcao = (float) Math.hypot(sai[k][0], sai[k][1]);
            float cabimento = ONDA;
            // Magnitude c becomes 16 · tanh(c / 16), which never exceeds 16. For example, 8 gives
            // 7.39 and 32 gives 15.42. Below 1e-3 the value is kept as is, avoiding a division by
            // zero.
            float dobrar = correcao < 1e-3F ? 1 : cabimento * (float) Math.tanh(correcao / cabimento) / correcao;
            sai[k][0] *= dobrar;
            sai[k][1] *= dobrar;
        }
        return sai;
    }

    /** Matriz com os três eixos escalados e a origem em {@code no}. */
    private static Matrix4f eixos(Vec3 x, float escalaX, Vec3 y, float escalaY, Vec3 z, float escalaZ, Vec3 no) {
        return new Matrix4f(
                (float) x.f_82479_ * escalaX, (float) x.f_82480_ * escalaX, (float) x.f_82481_ * escalaX, 0,
                (float) y.f_82479_ * escalaY, (float) y.f_82480_ * escalaY, (float) y.f_82481_ * escalaY, 0,
                (float) z.f_82479_ * escalaZ, (float) z.f_82480_ * escalaZ, (float) z.f_82481_ * escalaZ, 0,
                (float) no.f_82479_, (float) no.f_82480_, (float) no.f_82481_, 1);
    }

    /** Quantas direções recentes da trajetória a espinha guarda. */
    private static final int RUMOS = 13;

    /**
     * Gira os ossos das correntes de inércia da pintura conforme o giro recente da trajetória,
     * e leva os descendentes junto.
     */
    private static void inercia(ModeloGeo modelo, Pintura pintura, Espinha coluna, Matrix4f[] locais) {
        // a que corrente de inércia cada osso pertence, e em que posição
        Pintura.Inercia[] dono = new Pintura.Inercia[locais.length];
        int[] ordem = new int[locais.length];
        for (Pintura.Inercia inercia : pintura.inercia) {
            for (int ordinal = 1; ; ordinal++) {
                int osso = modelo.indice(inercia.corrente() + ordinal);
                if (osso < 0) break;
                // A bone named by several chains keeps the last one.
                dono[osso] = inercia;
                ordem[osso] = ordinal;
            }
        }

        Matrix4f[] livre = new Matrix4f[locais.length];
        Quaternionf[] rotacao = new Quaternionf[locais.length];
        for (ModeloGeo.Osso osso : modelo.ossos()) {
            Matrix4f livreDoPai = osso.pai < 0 ? null : livre[osso.pai];
            if (dono[osso.indice] == null) {
                // A bone outside a chain inherits its parent's correction, which again relies on
                // parents coming first.
                if (livreDoPai != null) {
                    livre[osso.indice] = livreDoPai;
                    locais[osso.indice] = new Matrix4f(livreDoPai).mul(locais[osso.indice]);
                }
                continue;
            }

            // Giro da trajetória com atraso proporcional à posição na corrente, limitado
            // suavemente e sem passar de metade do limite em relação ao osso anterior
            Quaternionf giro = coluna.giro(dono[osso.indice].atraso() * ordem[osso.indice]);
            // The quaternion's angle is 2·acos(w). Clamping keeps acos from returning NaN on
            // rounding.
            double girado = Math.toDegrees(2.0 * Math.acos(Math.max(-1.0F, Math.min(1.0F, giro.w))));
            double teto = Math.max(0.01, dono[osso.indice].limite());
            // Soft limit to teto. For example, teto 30, girado 20 and forca 1 give 30 ·
            // tanh(0.667) ≈ 17.5. The 0.01 floor avoids dividing by zero.
            double angulo = teto * Math.tanh(girado * dono[osso.indice].forca() / teto);
            Vector3f index = new Vector3f(giro.x, giro.y, giro.z);

            Matrix4f molde = locais[osso.indice];
            Vector3f no = molde.getTranslation(new Vector3f());
            // The bone's origin moves with its parent's correction.
            if (livreDoPai != null) livreDoPai.transformPosition(no);

            Quaternionf desejado = new Quaternionf();
            if (angulo > 0.01 && index.lengthSquared() > 1e-10F) {
                index.normalize();
                desejado.rotationAxis((float) Math.toRadians(angulo), index.x, index.y, index.z);
            }
            // The first bone of a chain compares against the identity. The others compare against
            // the parent's rotation, or the identity if none was recorded.
            Quaternionf espelho = ordem[osso.indice] > 1 ? rotacao[osso.pai] : null;
            if (espelho == null) espelho = new Quaternionf();
            double virando = Math.toDegrees(2.0 * Math.acos(Math.min(1.0F, Math.abs(
                    new Quaternionf(espelho).conjugate().mul(desejado).w))));
            // Slerps back so the rotation relative to the parent is at most teto / 2. For example,
            // teto 30 and 25° gives a fraction of 0.6, which is 15°.
            if (virando > teto / 2) {
                desejado = new Quaternionf(espelho).slerp(desejado, (float) (teto / 2 / virando));
            }
            rotacao[osso.indice] = desejado;

            Matrix4f molado = new Matrix4f().rotation(desejado);
            molado.mul(new Matrix4f(molde).setTranslation(0, 0, 0)).setTranslation(no);
            // Maps the original pose onto the rotated one. Descendants are multiplied by it to
            // follow.
            livre[osso.indice] = new Matrix4f(molado).mul(new Matrix4f(molde).invert());
            locais[osso.indice] = molado;
        }
    }

    /** Se algum ancestral do osso é vértebra da cauda. */
    private static boolean desceDaEspinha(ModeloGeo modelo, ModeloGeo.Osso osso) {
        for (int quem = osso.pai; quem >= 0; quem = modelo.ossos().get(quem).pai) {
            if (modelo.ossos().get(quem).nome.startsWith(CORRENTE)) return true;
        }
        return false;
    }

    /**
     * Base da peça na cena: x para a direita, y para cima e z oposto à {@code frente}, escalada
     * e posta em {@code pos}.
     */
    public static Matrix4f naCena(PecaCena.Estado estado) {
        Vec3 aFrente = estado.frente();
        Vec3 adireita = Ponto.direita(aFrente);
        // Up is the right vector crossed with frente.
        Vec3 cima = adireita.m_82537_(aFrente);
        float escala = (float) (estado.escala() / 16.0);
        return new Matrix4f(
                (float) adireita.f_82479_ * escala, (float) adireita.f_82480_ * escala, (float) adireita.f_82481_ * escala, 0,
                (float) cima.f_82479_ * escala, (float) cima.f_82480_ * escala, (float) cima.f_82481_ * escala, 0,
                (float) -aFrente.f_82479_ * escala, (float) -aFrente.f_82480_ * escala, (float) -aFrente.f_82481_ * escala, 0,
                (float) estado.pos().f_82479_, (float) estado.pos().f_82480_, (float) estado.pos().f_82481_, 1);
    }

    /** Onde um osso está agora, em coordenadas de mundo. */
    public static Vec3 osso(PecaCena.Estado estado, String nome) {
        ModeloGeo modelo = modelo(estado.peca().modelo());
        int indice = modelo == null ? -1 : modelo.indice(nome);
        if (indice < 0) return null;
        // Every matrix is recomputed just to read one bone's origin.
        Vector3f posicao = matrizes(estado)[indice].transformPosition(new Vector3f());
        return new Vec3(posicao.x, posicao.y, posicao.z);
    }
}
