/*
 * Attach, reattach and detach callbacks; each attach passes an ActivityBinding.
 */
package app.plugin.activity;

public interface PluginLifecycle {

    void onDetached();

    void onAttached(ActivityBinding binding);

    void onReattached(ActivityBinding binding);

    void onDetachedForConfigChanges();
}
