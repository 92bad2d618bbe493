package com.tormero.fpsmanager;

/** Arabic/English pairs for I.t: P[2k] is the Arabic text, P[2k+1] its English. */
final class I18nData {
    private I18nData() {}

    static final String[] P = {
    };
}
