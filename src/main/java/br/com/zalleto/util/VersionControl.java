package br.com.zalleto.util;

import java.math.BigInteger;

/**
 * Comparacao de versoes numericas separadas por ponto.
 */
public class VersionControl {

    /**
     * Compara parte a parte, como numeros: "1.10.0" e superior a "1.9.9" e "1.5" e igual a
     * "1.5.0". Uma versao disponivel vazia ou nula (site fora do ar) nunca e superior.
     */
    public static boolean isVersaoDisponivelSuperior(String versaoDisponivel, String versaoInstalada) {
        if (versaoDisponivel == null || versaoDisponivel.trim().isEmpty()) {
            return false;
        }
        String[] disponivel = versaoDisponivel.trim().split("\\.");
        String[] instalada = versaoInstalada == null ? new String[0] : versaoInstalada.trim().split("\\.");
        for (int i = 0; i < Math.max(disponivel.length, instalada.length); i++) {
            int comparacao = parte(disponivel, i).compareTo(parte(instalada, i));
            if (comparacao != 0) {
                return comparacao > 0;
            }
        }
        return false;
    }

    /**
     * Os digitos iniciais da parte; uma parte ausente ou sem digitos vale zero.
     */
    private static BigInteger parte(String[] partes, int indice) {
        String digitos = indice < partes.length ? partes[indice].replaceAll("^(\\d*).*$", "$1") : "";
        return digitos.isEmpty() ? BigInteger.ZERO : new BigInteger(digitos);
    }
}
