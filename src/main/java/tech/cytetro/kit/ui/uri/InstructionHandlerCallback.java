package tech.cytetro.kit.ui.uri;

/**
 * Instructions handlers return the result of instruction processing
 * by invoking the callbacks.
 */
public interface InstructionHandlerCallback {

    void onSuccess();

    /**
     * Call when the user cancels the action and the chain should
     * terminate.
     */
    void onCancel();

    void onError(Exception e);
}
