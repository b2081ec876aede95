/*
 * Process-wide choice between a Chinese and an English string by the language of the current
 * locale. Before init it uses the JVM default locale, and after init the context's configuration,
 * read again on every call.
 */
package support;

import android.content.Context;

import java.util.Locale;

/**
 * 按系统语言选择中文或英文文本.
 */
public class StringResolver {

    private static final StringResolver instance = new StringResolver();

    private Context context;

    public static StringResolver getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public String resolve(String zh, String en) {
        Locale locale = context != null ? context.getResources().getConfiguration().locale : Locale.getDefault();
        return "zh".equals(locale.getLanguage()) ? zh : en;
    }
}
