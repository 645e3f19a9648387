package app.base;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's small dialog fragments (action and button sheets).
 */
public class BaseDialogFragment extends DialogFragment {
}
