package app.device;

import android.content.Context;

import app.util.AppConfig;

import java.lang.reflect.Field;

/**
 * Shared by the EMV tests: puts back the singletons that the EMV code keeps between the tests of
 * one run, starts the program, and presents a simulated card from src/test/resources/cards.
 */
public final class EmvTestBed {

    private static final String[][] SINGLETONS = {
            {"app.model.PosCapabilities", "instance"}, {"app.device.EmvJsInterface", "cardChecker"},
            {"app.cardsearch.CardSearchService", "instance"}, {"app.cardsearch.CardSearchService", "cardReader"},
            {"app.cardsearch.ListenerRegistry", "instance"}};

    private EmvTestBed() {
    }

    /** As in a new process: init, then the EmvJsInterface the program hands out. */
    public static EmvJsInterface start(Context context) throws Exception {
        // AppConfig stays (the contact flow keeps it); the card search's first use needs its context
        AppConfig.getInstance().context = context;
        for (String[] s : SINGLETONS) {
            set(Class.forName(s[0]), s[1], null);
        }
        ServiceManager manager = ServiceManagerTest.fresh();
        manager.init(context);
        // Only after init: the parameter store's paths are fixed when its class is first used
        set(Class.forName("app.emv.EmvParamManager"), "instance", null);
        set(Class.forName("app.emv.EmvConfig"), "instance", null);
        return manager.getPboc();
    }

    /** Sets a field: a static one when owner is a class, else the owner's own. */
    public static void set(Object owner, String name, Object value) throws Exception {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner instanceof Class ? null : owner, value);
    }

    /** Presents the card of src/test/resources/cards/NAME.properties; null takes it away. */
    public static void card(String name) {
        if (name == null) {
            System.clearProperty("emv.card");
        } else {
            System.setProperty("emv.card", EmvTestBed.class.getResource("/cards/" + name + ".properties").getPath());
        }
    }
}
