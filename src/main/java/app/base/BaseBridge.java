package app.base;

/**
 * The device bridges' base: the context and the parameter checks of {@link bridge.BaseBridge}.
 */
public class BaseBridge extends bridge.BaseBridge {
}
