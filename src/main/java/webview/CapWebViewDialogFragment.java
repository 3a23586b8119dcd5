/*
 * Builds a CapWebViewDialog on the owning activity from the contentId and useStartupProgressBar
 * arguments, which must be set before the dialog is created.
 */
package webview;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class CapWebViewDialogFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

		Bundle bundle = getArguments();
		String cid = bundle.getString("contentId");
		Boolean useStartupProgressBar = bundle.getBoolean("useStartupProgressBar");
		
		return new CapWebViewDialog(getActivity(), cid, useStartupProgressBar);
	}
}
