/*
 * Checks how Params validates and defaults the JBoss server address given to ParamsBuilder, and
 * which values the full constructor fills in when it is given zero or null.
 */
package br.com.zalleto.instalador.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ParamsTest {

    private static Params comIp(String ip) {
        return new ParamsBuilder().withJbossIp(ip).build();
    }

    @Test
    void ipDoJBossValidadoELoopbackPorPadrao() {
        assertEquals("127.0.0.1", comIp(null).getJbossIp());
        // Even the upper-case host name maps to the loopback address.
        assertEquals("127.0.0.1", comIp("LOCALHOST").getJbossIp());
        assertEquals("10.1.2.3", comIp("10.1.2.3").getJbossIp());
        IllegalArgumentException erro = assertThrows(IllegalArgumentException.class, () -> comIp("300.1.1.1"));
        assertEquals("IP do Servidor JBoss Inválido", erro.getMessage());
        // A host name other than localhost is rejected rather than resolved.
        assertThrows(IllegalArgumentException.class, () -> comIp("servidor.exemplo"));
    }

    @Test
    void removerVersaoAnteriorSoComODecimoNonoArgumento() {
        assertFalse(comIp(null).isRemoveOldDeploys());
        // Only the nineteenth argument is true; the zeros and nulls elsewhere come back as port
        // 9999 and STANDALONE mode, so those values count as unset.
        Params janela = new Params(null, 0, null, null, null, null, null, null, false, null, 0, null, null,
                null, null, null, null, false, true);
        assertTrue(janela.isRemoveOldDeploys());
        assertEquals(9999, janela.getJbossPort());
        assertEquals(Params.JBossMode.STANDALONE, janela.getJbossMode());
    }
}
