package dialog;

import androidx.fragment.app.DialogFragment;

/**
 * Common base of the app's dialog fragments (ProVersionFragment). It adds nothing to the androidx
 * DialogFragment its subclasses use.
 */
public abstract class BaseDialogFragment extends DialogFragment {
}
