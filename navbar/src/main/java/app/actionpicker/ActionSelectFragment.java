/*
 * Runs the preference dialog in which the user picks an action for a CustomListPreference, showing
 * one category of actions at a time with a popup to switch categories. onBindDialogView reads the
 * stored action, opens its category and wires the row clicks. A tap either records the id in
 * selectedAction and dismisses, so that onDialogClosed writes it, or starts a follow-up flow. The
 * app and shortcut pickers return through activity-result launchers into applyAction, which writes
 * the preference itself, and the device-admin request returns through onResume. Permission
 * requests for other actions are fired along the way but do not block storing the choice.
 */
package app.actionpicker;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import java.util.List;

import appsupport.IconRes;
import appsupport.LayoutIds;
import appsupport.PermissionHelper;
import appsupport.StringIds;
import appsupport.ViewIds;

import nu.ixvolin.mylibrary.action_select.CustomListPreference;
import nu.ixvolin.mylibrary.service.AdminReceiver;

public class ActionSelectFragment extends PreferenceDialogFragmentCompat {
	/**
	 * Assigned in onBindDialogView and reused by the category popup, which swaps in the chosen
	 * category's actions.
	 */
	ListView actionListView;
	/**
	 * Created on the first header tap and then kept, so later taps reuse the same popup.
	 */
	PopupWindow popupWindow;
	/**
	 * Starts as the preference's stored action. The value left here when the dialog closes is what
	 * onDialogClosed writes, unless it is 17 or 24.
	 */
	int selectedAction;
	boolean waitingForAdmin = false; // Set true before startActivity() to detect the return from the device admin request
	boolean unsupportedSelected = false; // Set true when an exempted action is tapped; onDialogClosed() then stores -999
	String targetClassName = null; // Passed to the accessibility service request
	int targetIndex = -1; // Passed to the accessibility service request

	// Launcher for the PICK_ACTIVITY result called from onItemClick.
	// Registered as a field so that it exists before the fragment is started.
	private final ActivityResultLauncher<Intent> appPickerLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onAppPicked);

	/**
	 * Its callback, onShortcutPicked, receives the result of the shortcut-creating activity
	 * itself. It is launched from onShortcutCreateResult with the intent the chooser returned.
	 */
	private final ActivityResultLauncher<Intent> shortcutCreateLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onShortcutPicked);

	/**
	 * Used by launchActionPicker for the shortcut chooser. Its result is the creator activity the
	 * user chose, which onShortcutCreateResult then starts through shortcutCreateLauncher.
	 */
	private final ActivityResultLauncher<Intent> shortcutPickerLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onShortcutCreateResult);

	/**
	 * Accepts only an OK result carrying an intent with a component. It then serializes that
	 * intent with toUri(0) into the string stored as the launch URI.
	 */
	private void onAppPicked(ActivityResult result) {
		if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null
				&& result.getData().getComponent() != null) {
			String launchUri = result.getData().toUri(0);
			// Store the chosen app directly here.
			applyAction(false, launchUri, null);
		}
	}

		/**
		 * Reads the launch intent and name that the shortcut creator put in EXTRA_SHORTCUT_INTENT
		 * and EXTRA_SHORTCUT_NAME. If the intent extra is missing, calling toUri on null throws,
		 * and the catch shows a toast instead of storing anything.
		 */
		private void onShortcutPicked(ActivityResult result) {
		if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
			try {
				Intent launchIntent = result.getData().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
				String launchUri    = launchIntent.toUri(0);
				String shortcutName = result.getData().getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
				applyAction(true, launchUri, shortcutName);
			} catch (Exception e) {
				Toast.makeText(getContext(),
						"This shortcut is not supported.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Second step of the shortcut flow. The chooser's result is the intent of the activity the
	 * user picked, and launching it asks that activity to create a shortcut whose result reaches
	 * onShortcutPicked.
	 */
	private void onShortcutCreateResult(ActivityResult result) {
		if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
			shortcutCreateLauncher.launch(result.getData());
		}
	}

	/**
	 * Writes an app (17) or shortcut (24) choice straight to the preference, because
	 * onDialogClosed skips those two ids. Setting selectedAction before dismiss keeps that skip in
	 * force when onDialogClosed runs. The shortcut name is stored only for shortcuts. If the URI
	 * text contains the CALL action and CALL_PHONE is not granted, the permission is requested,
	 * but the choice is stored either way.
	 */
	private void applyAction(boolean isShortcut, String launchUri, String shortcutName) {
		CustomListPreference pref = (CustomListPreference) getPreference();
		int actionCode;
		if (isShortcut) {
			actionCode = 24; // open shortcut
			pref.setShortcutName(shortcutName);
		} else {
			actionCode = 17; // open application
		}
		this.selectedAction = actionCode;
		pref.setAction(actionCode);
		pref.setLaunchUri(launchUri);
		pref.updateSummary();
		pref.callChangeListener(actionCode);
		if (launchUri.contains("android.intent.action.CALL") && getContext() != null
			&& ContextCompat.checkSelfPermission(getContext(),
						Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			permissionLauncher.launch(Manifest.permission.CALL_PHONE);
		}
		dismiss(); // close; onDialogClosed() does not store apps and shortcuts
		}

	/**
	 * Shared by the CALL_PHONE and BLUETOOTH_CONNECT requests. The callback ignores the answer, so
	 * a denial does not undo the stored action.
	 */
	private final ActivityResultLauncher<String> permissionLauncher =
			registerForActivityResult(new ActivityResultContracts.RequestPermission(),
					ActionSelectFragment::onPermissionGranted);

	private static void onPermissionGranted(Boolean granted) {
		// The permission result is not used
	}
		
	/**
	 * Creates the dialog for the given preference key. The screen-off flag is false here, so
	 * dialogs made this way list four categories and no Screen Off group.
	 */
	public static ActionSelectFragment newInstance(String key)
	{
		ActionSelectFragment select_frag = new ActionSelectFragment();

		Bundle bundle = new Bundle(2);
		bundle.putString("key", key);
		bundle.putBoolean("isAddScreenOnActionGroup", false);
		select_frag.setArguments(bundle);
		return select_frag;
	}
	/**
	 * Builds the category popup, anchored to the header and as wide as it. A tap on a position p
	 * above 0 selects category p - 1, updating the header and replacing the action list; for
	 * example, tapping position 3 shows Media (index 2). Position 0 only closes the popup. The
	 * action passed in is captured when the popup is first built and given to every list adapter
	 * it creates.
	 */
	private void showActionPopup(final View header, final int action, final boolean incl_screen_off)
	{
		final Context context = this.getContext();
		if (context == null) return;
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ListView listview = (ListView) inflater.inflate(LayoutIds.categoryPopup, null /*root*/);
		listview.setAdapter(new ActionSpinnerAdapter(context,LayoutIds.categoryItem,incl_screen_off));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View view, int position, long id) {
					if (position > 0) {
						// Update header view with selected category
						updateSelectedRow(header, position-1, incl_screen_off);
						// Update list view with array of actions for selected category
						actionListView.setAdapter(new ActionListAdapter(context,
								LayoutIds.actionItem, ActionCatalog.buildCategories(context, incl_screen_off).get(position - 1).second, action));
					}
					popupWindow.dismiss();
				}
			});

		// Create a PopupWindow with the ListView as its content view.
		popupWindow = new PopupWindow(listview, header.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true /*focusable*/);
		popupWindow.setElevation(10.0f);

			// Sets the popup background
		popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, IconRes.popupBackground));
			
		popupWindow.setAnimationStyle(android.R.style.Animation);
			
			// Closes the popup when touch outside of it - when looses focus
		popupWindow.setOutsideTouchable(true);

	}
	
	/**
	 * Sets waitingForAdmin before starting the system device-admin screen, so that onResume, on
	 * return, stores action 2 or falls back to 1. The dialog is not dismissed here; onResume does
	 * that after storing.
	 */
	private void requestDeviceAdmin() {
		final FragmentActivity activity = getActivity();
		if (activity == null) return;
		waitingForAdmin = true;
		final ComponentName component = new ComponentName(activity, AdminReceiver.class);
		final Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		final String explanation = "This application requires this permission to lock screen only. (If you want to uninstall this application after activate device admin, please go to 'Help' menu in our application.)";
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, component);
		startActivity(intent);
	}

	/**
	 * Opens the system activity chooser over either shortcut creators (ACTION_CREATE_SHORTCUT) or
	 * launcher apps (ACTION_MAIN with CATEGORY_LAUNCHER), passing the query intent in
	 * EXTRA_INTENT. If no activity can handle the chooser, only a toast is shown.
	 */
	private void launchActionPicker(boolean requestShortcut) {
		final Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		if (requestShortcut) {
			final Intent shortcutIp = new Intent(Intent.ACTION_CREATE_SHORTCUT, (Uri) null);
			pickIntent.putExtra(Intent.EXTRA_INTENT, shortcutIp);
			try {
				shortcutPickerLauncher.launch(pickIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getContext(), "Can't open application chooser.",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			final Intent mainIntent = new Intent(Intent.ACTION_MAIN, (Uri) null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
			try {
				appPickerLauncher.launch(pickIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getContext(), "Can't open application chooser.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Uses the category position both for the icon, through getActionIconRes, and for the label,
	 * taken from a fresh buildCategories list. The size check covers a null context, where that
	 * list is empty and only the icon is set.
	 */
	private void updateSelectedRow(View row, int category, boolean incl_screen_off) {
		TextView textView = (TextView) row.findViewById(ViewIds.categoryLabel);
		ImageView iconView = (ImageView) row.findViewById(ViewIds.categoryIcon);

		iconView.setImageResource(ActionCatalog.getActionIconRes(category));

		List<Pair<CharSequence, List<Integer>>> categories = ActionCatalog.buildCategories(getContext(), incl_screen_off);
		if (categories.size() > 0)	textView.setText(categories.get(category).first);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		Bundle args = this.getArguments();
		// Missing arguments count as false, so the Screen Off group is left out.
		final boolean incl_screen_off = args != null && getArguments().getBoolean("isAddScreenOnActionGroup", false);

		DialogPreference pref = this.getPreference();
		if (pref instanceof CustomListPreference) {
			this.selectedAction = ((CustomListPreference) pref).getAction();
			// findCategoryIndex always includes Screen Off and falls back to 1 (System) for an id
			// found in no category.
			int category = ActionCatalog.findCategoryIndex(this.getContext(), this.selectedAction);
			// Show the category of the current action in the header view
			updateSelectedRow(view,category,incl_screen_off);

			final View header = view.findViewById(ViewIds.categoryHeader);

			// Get spinner drop down elements
			final Context context = this.getContext();
			if (context == null) return;
				ActionSpinnerAdapter adapter = new ActionSpinnerAdapter(context,LayoutIds.categoryItem,incl_screen_off);
				adapter.setDropDownViewResource(LayoutIds.categoryItem);
				header.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
						//close the popup if one already exists
						if (popupWindow != null) {
							popupWindow.dismiss();
						}

						//show the popup only if it hasn't been created yet.
						if (popupWindow == null) {
							showActionPopup(header, selectedAction, incl_screen_off);
						}

						// A y offset of minus the header height places the popup over the header
						// instead of below it.
						popupWindow.showAsDropDown(header, 0, -header.getHeight());
					}
				});
			// Get list view elements
			actionListView = (ListView) view.findViewById(ViewIds.actionList);

			// Starts with the category that holds the stored action and passes that action to the
			// adapter.
			actionListView.setAdapter(new ActionListAdapter(context,LayoutIds.actionItem, ActionCatalog.buildCategories(context, incl_screen_off).get(category).second, selectedAction));

			// Add click listener
			actionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView parent, View view, int position, long id) {
						// The row's tag carries the action id. The checks below run in order, and
						// the first one that returns decides the outcome; exempt ids are caught
						// before any picker or permission flow starts.
						final int actionCode = (Integer) view.getTag();
						if (ActionCatalog.isExempt(actionCode)) {
							unsupportedSelected = true;
							dismiss(); // close without updating; onDialogClosed() stores -999
							return;
						}
						// App and shortcut choices do not dismiss here. The fragment must stay
						// attached for its launcher callbacks, which call getPreference and then
						// dismiss.
						if (actionCode == 17) {
							launchActionPicker(false);
							// Shrink the preference dialog while the picker is in the foreground;
							// applyAction() closes it after the picker result.
							final Dialog prefDialog = getDialog();
							if (prefDialog != null) {
								Window window = prefDialog.getWindow();
								if (window != null) {
									WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
									lp.copyFrom(getDialog().getWindow().getAttributes());
									// Shrinking the window to 1 by 1, making it not touch modal
									// and removing the dim keeps the dialog alive but out of the
									// way while the chooser is in front.
									lp.width = 1;
									lp.height = 1;
									window.setAttributes(lp);
									window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
											WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
									window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
								}
							}
							return;
						}
						// Mirrors the app case but starts the two-step shortcut flow.
						if (actionCode == 24) {
							launchActionPicker(true);
							// Same as for the application chooser
							final Dialog prefDialog = getDialog();
							if (prefDialog != null) {
								Window window = prefDialog.getWindow();
								if (window != null) {
									WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
									lp.copyFrom(getDialog().getWindow().getAttributes());
									lp.width = 1;
									lp.height = 1;
									window.setAttributes(lp);
									window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
											WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
									window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
								}
							}
							return;
						}

						// Ask for device admin if it is not active
						if (actionCode == 2
								&& !PermissionHelper.isDeviceAdminActive(context)) {
							requestDeviceAdmin();
							return;
						}

						// Actions that need the accessibility service
						final String actionPkg = context.getPackageName();
						// Actions 2 and 5 count only on Android P and newer; the other listed ids
						// always need the service.
						final boolean isAccessibilityAction =
								(actionCode == -3) ||
								(actionCode == -1) ||
								(actionCode == 2 &&
								 Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ||
								(actionCode == 3) ||
								(actionCode == 4) ||
								(actionCode == 5 &&
								 Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ||
								(actionCode == 11) ||
								(actionCode == 12);
						final boolean needsAccessibility =
								isAccessibilityAction
								&& !PermissionHelper.isAccessibilityServiceEnabled(context, actionPkg);
						// The request is fired and the action is stored at once, without waiting
						// for the user to enable the service.
						if (needsAccessibility) {
							PermissionHelper.requestAccessibilityService(getActivity(),
									actionPkg, targetClassName, targetIndex,
									true);
							selectedAction = actionCode;
							dismiss();
							return; // onDialogClosed() stores the action
						}

						// Bluetooth connect permission is needed on Android 12 and later
						if (actionCode == 28
								&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
							if (ContextCompat.checkSelfPermission(view.getContext(),
									android.Manifest.permission.BLUETOOTH_CONNECT)
									!= PackageManager.PERMISSION_GRANTED) {
								permissionLauncher.launch(android.Manifest.permission.BLUETOOTH_CONNECT);
							}
						}

						else if (actionCode == 25
								|| actionCode == 26
								|| actionCode == 27
								|| actionCode == 29
								|| actionCode == 30
								|| actionCode == 34
								|| actionCode == 35
								|| actionCode == 36
								|| actionCode == 37
								|| actionCode == 38
								|| actionCode == 31) {
							PermissionHelper.requestWriteSettingsPermission(context, true);
						}

						else if (actionCode == 32) {
							PermissionHelper.requestDndAccess(context, null, true);
						}

						selectedAction = actionCode;
						dismiss(); // close the actionSelect dialog, dismiss will call onDialogClosed

					}
				});

		}
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		final DialogPreference pref = this.getPreference();
		if (pref instanceof CustomListPreference) {
			final CustomListPreference preference = (CustomListPreference)pref;
			if (this.unsupportedSelected) {
				// Exempted action: store -999
				preference.callChangeListener(-999);
				android.widget.Toast.makeText(getContext(),
						StringIds.unsupportedAction, android.widget.Toast.LENGTH_SHORT).show();
			} else if (this.selectedAction != 17
					&& this.selectedAction != 24) {
			// Apps/shortcuts are stored by applyAction(); all other actions handled here
			preference.setAction(this.selectedAction);
			preference.updateSummary();
			preference.callChangeListener(this.selectedAction);
			}
		}
	}

	/**
	 * Stores the lock screen action once the device admin request returns.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs when the dialog first shows, so the flag limits this work to the
		// return from requestDeviceAdmin. Clearing it first makes later resumes skip it.
		if (!this.waitingForAdmin) return;
		this.waitingForAdmin = false;
		// Stores 2 if the user activated device admin and 1 otherwise; for example, declining the
		// request leaves the preference set to 1.
		this.selectedAction = PermissionHelper.isDeviceAdminActive(getContext()) ? 2 : 1;
		CustomListPreference pref = (CustomListPreference) getPreference();
		pref.setAction(this.selectedAction);
		pref.updateSummary();
		pref.callChangeListener(this.selectedAction);
		dismiss(); // dismiss the outer actionSelect dialog so everything is closed together
	}
}
