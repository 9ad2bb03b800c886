package br.com.zalleto.util.criptografy;

import java.nio.charset.StandardCharsets;

public class LoginCriptografyFactory {

    /** Chave de 16 bytes (AES-128) dos logins do SIPWeb. */
    private static final String CHAVE_SIPWEB = "SipWebLoginChave";

    public static LoginCriptografy getNewLoginCriptografySipweb() {
        return new LoginCriptografy(CHAVE_SIPWEB.getBytes(StandardCharsets.US_ASCII));
    }
}
