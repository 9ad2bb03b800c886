package br.com.zalleto.instalador.business;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

/**
 * Ajusta os scripts do JBoss instalado fora do diretorio padrao. Os arquivos sao reescritos no
 * lugar.
 */
public class InstallJBossLinux {

    /**
     * O script de servico (init.d) passa a atribuir jbossHome ao JBOSS_HOME.
     */
    public void updateLinuxServiceScript(File script, String jbossHome) throws IOException {
        substituiAtribuicao(script, "JBOSS_HOME", jbossHome);
    }

    /**
     * O jboss-cli.sh passa a executar o java informado.
     */
    public void updateLinuxCliScript(File script, String java) throws IOException {
        substituiAtribuicao(script, "JAVA", java);
    }

    private void substituiAtribuicao(File script, String variavel, String valor) throws IOException {
        List<String> linhas = Files.readAllLines(script.toPath(), StandardCharsets.UTF_8);
        String atribuicao = "$1" + variavel + "=\"" + Matcher.quoteReplacement(valor) + "\"";
        List<String> novas = linhas.stream()
                .map(linha -> linha.replaceFirst("^(\\s*)" + variavel + "=.*$", atribuicao))
                .collect(Collectors.toList());
        Files.write(script.toPath(), novas, StandardCharsets.UTF_8);
    }
}
