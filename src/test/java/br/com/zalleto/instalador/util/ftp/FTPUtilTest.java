package br.com.zalleto.instalador.util.ftp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The console's FTP download progress when the listing did not give the file's size. */
class FTPUtilTest {

    @Test
    void progressoSemTamanhoConhecidoNuncaPassaDeUm() {
        List<Double> progresso = new ArrayList<>();
        new FTPUtil.CopyStreamAdapterInstalador(progresso::add, 0).bytesTransferred(4096, 4096, -1);
        assertTrue(progresso.stream().allMatch(valor -> valor <= 1), progresso.toString());
    }
}
