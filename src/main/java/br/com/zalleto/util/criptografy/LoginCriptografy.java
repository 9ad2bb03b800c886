/*
 * Encrypts and decrypts short texts with AES under a key fixed at construction, storing the
 * ciphertext as Base64 text. getCriptoText encodes the string as UTF-8, encrypts it and
 * Base64-encodes the result; getCleanText undoes those steps in reverse order. Both methods return
 * null for null and share executa.
 */
package br.com.zalleto.util.criptografy;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Criptografia reversivel (AES, texto em Base64) dos logins guardados em arquivo:
 * getCleanText(getCriptoText(x)) devolve x.
 */
public class LoginCriptografy {

    private static final String ALGORITMO = "AES";

    private final SecretKeySpec chave;

    /**
     * Package-private, so instances come from this package; SecretKeySpec takes the bytes as
     * given, so their length sets the AES key size.
     */
    LoginCriptografy(byte[] chave) {
        this.chave = new SecretKeySpec(chave, ALGORITMO);
    }

    public String getCriptoText(String texto) {
        if (texto == null) {
            return null;
        }
        byte[] cripto = executa(Cipher.ENCRYPT_MODE, texto.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(cripto);
    }

    public String getCleanText(String textoCripto) {
        if (textoCripto == null) {
            return null;
        }
        byte[] texto = executa(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(textoCripto));
        return new String(texto, StandardCharsets.UTF_8);
    }

    private byte[] executa(int modo, byte[] dados) {
        try {
            // A new Cipher is made on each call, so no cipher state is shared between calls.
            Cipher cipher = Cipher.getInstance(ALGORITMO);
            cipher.init(modo, chave);
            return cipher.doFinal(dados);
        } catch (GeneralSecurityException e) {
            // Checked crypto errors become unchecked, so callers need no throws clause.
            throw new IllegalStateException("Falha na criptografia do login", e);
        }
    }
}
