/*
 * Checks that VersionControl.isVersaoDisponivelSuperior calls the first version newer only when it
 * is, and that a login encrypted through LoginCriptografyFactory decrypts back to the same text.
 */
package br.com.zalleto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalleto.util.criptografy.LoginCriptografy;
import br.com.zalleto.util.criptografy.LoginCriptografyFactory;

import org.junit.jupiter.api.Test;

/** Version comparison of both front ends and the encryption of the saved proxy login. */
class RegrasTest {

    @Test
    void versaoDisponivelSuperiorComparaNumeroAParte() {
        // Parts compare as numbers: 10 beats 9 here, though the text "1.10" sorts before "1.9".
        assertTrue(VersionControl.isVersaoDisponivelSuperior("1.10.0", "1.9.9"));
        assertTrue(VersionControl.isVersaoDisponivelSuperior("1.5.7", "1.5.5"));
        assertFalse(VersionControl.isVersaoDisponivelSuperior("1.5.5", "1.5.7"));
        assertFalse(VersionControl.isVersaoDisponivelSuperior("1.5", "1.5.0"));
        assertTrue(VersionControl.isVersaoDisponivelSuperior("1.5.0.1", "1.5"));
    }

    @Test
    void siteForaDoArNuncaEVersaoSuperior() {
        // Empty, null or non-numeric text, such as an HTML page, counts as not newer.
        assertFalse(VersionControl.isVersaoDisponivelSuperior("", "1.5.5"));
        assertFalse(VersionControl.isVersaoDisponivelSuperior(null, "1.5.5"));
        assertFalse(VersionControl.isVersaoDisponivelSuperior("<html>", "1.5.5"));
    }

    @Test
    void loginCriptografadoVoltaAoTextoOriginal() {
        LoginCriptografy cripto = LoginCriptografyFactory.getNewLoginCriptografySipweb();
        String texto = "usuário:senha@proxy";
        String criptografado = cripto.getCriptoText(texto);
        assertNotEquals(texto, criptografado);
        assertFalse(criptografado.contains("senha"));
        // A second, fresh instance decrypts it, so no state kept in the encrypting object is
        // needed; null decrypts to null.
        assertEquals(texto, LoginCriptografyFactory.getNewLoginCriptografySipweb().getCleanText(criptografado));
        assertNull(cripto.getCleanText(null));
    }
}
