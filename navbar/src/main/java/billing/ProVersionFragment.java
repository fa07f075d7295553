/*
 * Dialog offering the pro upgrade. Its buy button starts the "pro_version" purchase through the
 * hosting MainActivity's BillingManager and flags that activity to reload on its tab.
 */
package billing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentActivity;

import dialog.BaseDialogFragment;
import nu.taltatia.bar.R;
import nu.taltatia.bar.activity.MainActivity;

public class ProVersionFragment extends BaseDialogFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Style 0 is the normal dialog style, and the look comes from the ProVersionDialog theme.
		setStyle(0, R.style.ProVersionDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pro_version, container, false);

		AppCompatButton buy = view.findViewById(R.id.btn_buy);
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentActivity activity = getActivity();
				// Outside a MainActivity, or when it has no BillingManager, the click does
				// nothing.
				if (activity instanceof MainActivity) {
					MainActivity mainActivity = (MainActivity) activity;
					BillingManager billingManager = mainActivity.getBillingManager();
					if (billingManager != null) {
						billingManager.launchProPurchase("pro_version", "inapp");

						// Set right after the purchase is launched, before its result is known.
						mainActivity.setReloadOnTab(true);
					}
				}
			}
		});

		return view;
	}
}
