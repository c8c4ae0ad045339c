package com.aspose.words;

import java.io.InputStream;

/**
 * Stand-in for Aspose.Words' License (the library is not served): no licence is to be had here,
 * so setLicense always refuses and the library runs unlicensed.
 */
public class License {

    public void setLicense(InputStream stream) throws Exception {
        throw new IllegalStateException("Licence refused: the Aspose.Words stand-in accepts no licence");
    }
}
