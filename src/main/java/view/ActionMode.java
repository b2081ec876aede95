package view;

/**
 * 上下文操作模式.
 */
public abstract class ActionMode {

    /**
     * ActionMode回调.
     */
    public interface ActionModeCallback {
    }
}
