package cz.solnenex.amoscore.decoder;

import android.util.Base64;

import java.nio.charset.Charset;

public class Decoder {

    public static final String KEY = "";

    /**
     * Metoda dekoduje zadana data z Base64 do utf8
     * @param string -Vstupni retezec v Base64
     * @return -Vratim templatas v utf8
     */
    public static String decode(String string) {
        byte[] array = Base64.decode(decodeToBase64String(string), Base64.DEFAULT);
        return new String(array, Charset.forName("UTF-8"));
    }

    /**
     * Metoda odkoduje zadane data do Base64
     * @param string -Vstupni retezec v utf8
     * @return -Vratim templatas v Base64
     */
    public static String decodeToBase64String(String string) {
        // zdroj
        Charset utfCharset = Charset.forName("UTF-8");
        byte[] key = Base64.encode(KEY.getBytes(utfCharset), Base64.NO_WRAP);
        byte[] template = Base64.decode(string, Base64.DEFAULT);
        // vystup
        byte[] output = new byte[template.length];
        // index v klici
        int k = 0;
        for (int i = 0; i < template.length; i++) {
            output[i] = (byte) (((int) template[i]) ^ (key.length == 0 ? 0 : (int) key[k]));
            k++;
            if (k == key.length)
                k = 0;
        }
        return new String(output, utfCharset);
    }
}
