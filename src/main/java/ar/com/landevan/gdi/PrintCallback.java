/*
 * Turns printer events into messages for the user: onFinish shows a completion toast, onError
 * shows a toast for three known codes, and onStart only logs. MainActivity creates one instance
 * with itself as the context.
 */
package ar.com.landevan.gdi;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import callback.PrintListener;

class PrintCallback implements PrintListener {

    private final String logTag = "Print";
    private Context context;

    public PrintCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        Log.e(logTag, "onStart");
    }

    @Override
    public void onFinish() {
        Toast.makeText(context, "Impresi\u00f3n finalizada", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(int error, String message) {
        // out of paper
        if (error == -40002) {
            Toast.makeText(context, "Impresora sin papel", Toast.LENGTH_SHORT).show();
        }
        //over heat
        if (error == -40003) {
            Toast.makeText(context, "Sobrecalentamiento de la impresora", Toast.LENGTH_SHORT).show();
        }
        // printing error
        if (error == -40005) {
            Toast.makeText(context, "Error en el proceso de impresi\u00f3n", Toast.LENGTH_SHORT).show();
        }
    }
}
