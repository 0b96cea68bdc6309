package tech.cytetro.kit.ui.app;

import com.trello.rxlifecycle.components.support.RxAppCompatDialogFragment;

/**
 * Base for the SDK's dialogs.
 */
public abstract class BaseDialogFragment extends RxAppCompatDialogFragment {
}
