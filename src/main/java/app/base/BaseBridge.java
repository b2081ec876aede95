package app.base;

/**
 * {@link bridge.BaseBridge} under the name that some bridges import.
 */
public class BaseBridge extends bridge.BaseBridge {
}
