package tech.cytetro.kit.ui.link;

/**
 * Callback to handle results from handling a {@link Instruction} by an
 * {@link InstructionHandler}
 */
public interface HandlerCallback {
	void onSuccess();

	void onFailure();
}
