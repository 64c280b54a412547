package cz.solnenex.amoscore.activity;

import android.content.Intent;

/**
 * Pomocná třída pro poslech návratu z aktivity.
 */
public class OnActivityResultListener {

    /**
     * Tato metoda se volá jako callback při návratu z aktivity
     *
     * @param requestCode - kód požadavku
     * @param resultCode  - stav výsledku
     * @param intent      - přenesené hodnoty z aktivity
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

}
