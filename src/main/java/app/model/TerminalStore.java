/*
 * Keeps terminal settings in a private SharedPreferences file through one editor that each setter
 * commits. Setting the merchant name also writes its GB2312 bytes into the EMV terminal
 * parameters.
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class TerminalStore {
    private SharedPreferences prefs;
    /**
     * Created once and reused by every setter; each commit writes synchronously.
     */
    private SharedPreferences.Editor editor;
    private Context context;

    public TerminalStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("term_file", Context.MODE_PRIVATE);
        editor = prefs.edit();

    }

    public String getMerchantName() {
        return prefs.getString("MerchantName", "");

    }

    public void setMerchantId(String merchantId) {
        editor.putString("MerchantID", merchantId);
        editor.commit();
    }

    public void setMerchantName(String merchantName) {
        PosEmvCoreManager pcm = PosEmvCoreManager.getDefault();
        pcm.EmvEnvInit();
        PosEmvParam posEmvParam = pcm.EmvGetTermPara();
        byte[] temp = null;
        try {
            temp = merchantName.getBytes("gb2312");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // Clears old bytes first. For example, a 10-byte old name replaced by a 6-byte one would
        // otherwise leave bytes 6 to 9 behind.
        Arrays.fill(posEmvParam.MerchName, (byte) 0);
        // The encoded name must fit MerchName, or arraycopy throws before anything is saved.
        System.arraycopy(temp, 0, posEmvParam.MerchName, 0, temp.length);
        pcm.EmvSetTermPara(posEmvParam);
        // Saved only after the EMV parameters are written.
        editor.putString("MerchantName", merchantName);
        editor.commit();
    }

    public void setTermId(String termId) {
        editor.putString("termId", termId);
        editor.commit();
    }
}
