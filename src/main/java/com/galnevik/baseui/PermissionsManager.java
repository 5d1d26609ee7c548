/*
 * Runs a runtime-permission request in steps and keeps a stored "never ask again" list in the
 * app's default shared preferences. checkPermissions hands a bundle to a scheduler, and
 * handleAction then picks its step from whichever result key that bundle carries: loader, system
 * permission result or dialog result. State needed by a later step, such as the never-ask list and
 * a second-attempt flag, is put into the same args bundle. The nested loader reads the stored list
 * in the background and splits the requested permissions into ones still askable and ones blocked.
 * The nested dialog either explains a fresh denial with a retry or lists blocked permission groups
 * with a way to settings, and each of the manager, loader and dialog re-checks live grants and
 * drops granted permissions from the list before saving it.
 */
package com.galnevik.baseui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sellanor.sellanor.R;
import com.galnevik.common.internal.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Helper utility class to check Runtime Permissions
 */
@SuppressWarnings("WeakerAccess")
public final class PermissionsManager extends PreferencesManager {
    private static final boolean LOG_DEBUG = false;
    private static final String TAG = "PermissionsManager";
    private static final Locale LOG_LOCALE = Locale.ENGLISH;

    private static final String BUNDLE_PERMISSIONS = "permissions";
    private static final String BUNDLE_CLOSED_PERMISSIONS = "closed_permissions";
    private static final String BUNDLE_OPENED_PERMISSIONS = "opened_permissions";
    /**
     * Key under which the never-ask list travels in args from the loader step to the system-result
     * step; its value is not the preference key PREF_DONT_ASK_PERMISSIONS.
     */
    private static final String STATE_CLOSED_PERMISSIONS = "never_ask_permissions";
    /**
     * Set in args when the user picks retry in the explain dialog, so a denial in the next system
     * result shows the rationale dialog instead of explaining again.
     */
    private static final String STATE_SECOND_ATTEMPT = "second_attempt";

    /**
     * All entry points are static, so no instance is needed.
     */
    private PermissionsManager() {
    }

    public static Bundle attachPermissionsArgument(String[] permissions) {
        return attachPermissionsArgument(null, permissions);
    }

    /**
     * A null args gets a fresh bundle; otherwise the given bundle is changed in place and
     * returned. The key matches the one hasPermissions and handleAction read.
     */
    public static Bundle attachPermissionsArgument(Bundle args, String[] permissions) {
        if (args == null) {
            args = new Bundle();
        }
        args.putStringArray(BUNDLE_PERMISSIONS, permissions);
        return args;
    }

    /**
     * Arrays.equals compares content. This is true when both hold the same permissions in the
     * same order, or when both are null.
     */
    public static boolean hasPermissions(Bundle args, String[] permissions) {
        return Arrays.equals(args.getStringArray(BUNDLE_PERMISSIONS), permissions);
    }

    /**
     * Check permissions on device
     *
     * @param scheduler   Instance of {@link AsyncScheduler}
     * @param requestCode ID of suggested request
     * @param permissions Permissions need to check them
     */
    public static void checkPermissions(AsyncScheduler scheduler,
                                        int requestCode,
                                        String[] permissions) {
        // These args carry no result key, which handleAction treats as the first step and answers
        // by starting the loader.
        Bundle args = new Bundle();
        args.putStringArray(BUNDLE_PERMISSIONS, permissions);

        scheduler.run(requestCode, args);
    }

    /**
     * Step of the permission flow, chosen by which result bundle args carries. With none, it loads
     * the never-ask list. After the loader, it requests askable permissions or shows the
     * rationale. After the system result, it updates the never-ask list and may show a dialog.
     * After a dialog, it cancels or retries. Returns true only when nothing is left to ask. False
     * means another callback is awaited. A declined dialog throws with actionId.
     */
    public static boolean handleAction(FragmentActivity activity,
                                       Fragment fragment,
                                       int requestCode,
                                       int actionId,
                                       Bundle args,
                                       DisposableLoaders loaders) throws AsyncScheduler.AsyncSchedulerException {
        // When the bundle wraps its original arguments under "arguments", the permission array is
        // copied up to the top level, so the lookup below finds it in either form; an inner bundle
        // without it sets the top-level value to null.
        if (args.containsKey("arguments")) {
            args.putStringArray(BUNDLE_PERMISSIONS, args.getBundle("arguments").getStringArray(BUNDLE_PERMISSIONS));
        }

        String[] permissions = args.getStringArray(BUNDLE_PERMISSIONS);

        // The loader's output sits under "result_data". It holds the full stored never-ask list,
        // which can include permissions from other requests, and the requested permissions that
        // are denied but not in that list.
        if (args.containsKey("on_loader_result")) {
            // Load result from loader
            Bundle result = args.getBundle("on_loader_result").getBundle("result_data");

            // Retrieve closed and opened permissions from loader result
            ArrayList<String> opened = result.getStringArrayList(BUNDLE_OPENED_PERMISSIONS);
            ArrayList<String> closed = result.getStringArrayList(BUNDLE_CLOSED_PERMISSIONS);

            //
            // If we have any opened permissions, we'll request it
            //
            if (!opened.isEmpty()) {
                // The system-result step reads this list back from args to update and save it.
                args.putStringArrayList(STATE_CLOSED_PERMISSIONS, closed);
                // Only askable permissions are requested. Example: CAMERA and SMS requested, SMS
                // in the never-ask list and both denied, so only CAMERA is asked; false waits for
                // the system result.
                Utils.requestPermissions(activity, fragment, opened.toArray(new String[opened.size()]), requestCode);
                return false;
            }

            //
            // If we have closed permission, we show an alert
            //
            if (!closed.isEmpty()) {
                Bundle dialogArgs = new Bundle();
                // The dialog gets every requested permission, not only the closed ones; it filters
                // them itself by live grant state. If none of them is denied any more, it finds no
                // group and closes itself with a positive result once shown.
                dialogArgs.putStringArrayList(PermissionsAlertDialog.ARG_BLOCKED_PERMISSIONS, new ArrayList<>(Arrays.asList(permissions)));

                PermissionsAlertDialog dialog = new PermissionsAlertDialog();
                dialog.setArguments(dialogArgs);
                dialog.setRequestId(requestCode);
                dialog.showAllowingStateLoss(Utils.getFragmentManager(activity, fragment), PermissionsAlertDialog.RATIONALE);
                return false;
            }
        } else if (args.containsKey("on_permissions_result")) {
            Bundle result = args.getBundle("on_permissions_result");

            // Parallel arrays: grants[i] is the outcome for resultPermissions[i].
            String[] resultPermissions = result.getStringArray("result_permissions");
            int[] grants = result.getIntArray("result_grant");

            // Retrieve closed permissions from state
            ArrayList<String> closedPermissions = args.getStringArrayList(STATE_CLOSED_PERMISSIONS);

            // Either pass below may change the list; the flag gathers both so preferences are
            // written at most once.
            boolean dirtyBlackList = false;

            // Fill black list
            dirtyBlackList = updateNeverAskPermissions(activity,
                    fragment,
                    closedPermissions,
                    resultPermissions,
                    grants) || dirtyBlackList;

            // deniedPermissions gets every requested permission still denied;
            // justDeniedPermissions gets those of them not in the never-ask list, whose system
            // prompt can still be shown again.
            ArrayList<String> deniedPermissions = new ArrayList<>();
            ArrayList<String> justDeniedPermissions = new ArrayList<>();

            Context activityContext = Utils.getContext(activity, fragment);

            // This pass also drops permissions now granted from the list, for example one granted
            // through the settings screen.
            dirtyBlackList = getDeniedPermissions(
                    activityContext,
                    closedPermissions,
                    permissions,
                    deniedPermissions,
                    justDeniedPermissions
            ) || dirtyBlackList;

            if (dirtyBlackList) {
                // Saving as a HashSet collapses any duplicate the add in updateNeverAskPermissions
                // appended, and the order is lost.
                SharedPreferences pref = PreferencesManager.getDefaultSharedPreferences(activityContext);
                //noinspection ConstantConditions
                pref.edit().putStringSet(PermissionsLoader.PREF_DONT_ASK_PERMISSIONS, new HashSet<>(closedPermissions)).apply();
            }

            if (!deniedPermissions.isEmpty()) {
                // Read and cleared at once, so the flag affects only the first system result after
                // a retry.
                boolean secondAttempt = args.getBoolean(STATE_SECOND_ATTEMPT, false);
                args.remove(STATE_SECOND_ATTEMPT);

                PermissionsAlertDialog dialog = new PermissionsAlertDialog();
                Bundle dialogArgs = new Bundle();
                dialog.setArguments(dialogArgs);
                dialog.setRequestId(requestCode);

                String alertTag;

                // First denial with something still askable shows EXPLAIN with the just-denied
                // ones; after a retry, or when every denied one is never-ask, RATIONALE lists all
                // requested ones. Example: CAMERA denied with rationale allowed gives EXPLAIN;
                // retry, deny again, secondAttempt is true, so RATIONALE.
                if (!(secondAttempt) && !justDeniedPermissions.isEmpty()) {
                    args.putStringArrayList(STATE_CLOSED_PERMISSIONS, closedPermissions);
                    dialogArgs.putStringArrayList(PermissionsAlertDialog.ARG_DENIED_PERMISSIONS, justDeniedPermissions);
                    alertTag = PermissionsAlertDialog.EXPLAIN;
                } else {
                    // The rationale path leads to settings, not to another system request, so the
                    // list is no longer needed in args.
                    args.remove(STATE_CLOSED_PERMISSIONS);
                    dialogArgs.putStringArrayList(PermissionsAlertDialog.ARG_BLOCKED_PERMISSIONS, new ArrayList<>(Arrays.asList(permissions)));
                    alertTag = PermissionsAlertDialog.RATIONALE;
                }

                dialog.showAllowingStateLoss(Utils.getFragmentManager(activity, fragment), alertTag);

                return false;
            }
        } else if (args.containsKey("on_dialog_result")) {
            Bundle result = args.getBundle("on_dialog_result");

            // Any result code other than ALERT_RESULT_OK cancels the flow, including a missing
            // code, which reads as ALERT_RESULT_CANCELED.
            if (result.getInt("result_code", BaseAlert.ALERT_RESULT_CANCELED) != BaseAlert.ALERT_RESULT_OK) {
                throw new AsyncScheduler.AsyncSchedulerException(actionId, args);
            } else {
                // Only the explain dialog's retry puts data here: the just-denied permissions,
                // which are requested again with the second-attempt flag set. An OK result without
                // data falls through to return true.
                Bundle resultData = result.getBundle("result_data");

                if (resultData != null) {
                    args.putBoolean(STATE_SECOND_ATTEMPT, true);
                    Utils.requestPermissions(activity,
                            fragment,
                            resultData.getStringArray(PermissionsAlertDialog.ARG_DENIED_PERMISSIONS),
                            requestCode);
                    return false;
                }
            }
        } else {
            // No result key yet: this first step starts the loader keyed by requestCode and waits
            // for its result.
            load(loaders, requestCode, permissions);
            return false;
        }

        // Reached when the loader found nothing askable and nothing blocked, when no requested
        // permission is still denied after the system result, or on an OK dialog result without
        // data.
        return true;
    }

    private static void load(DisposableLoaders loaders, int requestCode, String[] neededPermissions) {
        Bundle inArgs = new Bundle();
        inArgs.putStringArray(BUNDLE_PERMISSIONS, neededPermissions);
        // With null loaders nothing is loaded, yet handleAction still returns false.
        if (loaders != null) {
            loaders.load(requestCode, PermissionsManager.PermissionsLoader.class, inArgs);
        }
    }

    /**
     * A permission that came back denied while the system no longer wants a rationale is treated
     * as "don't ask again" and appended. ArrayList.add always returns true, so any such permission
     * makes the result true even when already listed. grants must be at least as long as
     * permissions.
     */
    private static boolean updateNeverAskPermissions(
            FragmentActivity activity,
            Fragment fragment,
            ArrayList<String> neverAskPermissions,
            String[] permissions,
            int[] grants) {

        boolean dirtyBlackList = false;

        for (int i = 0; i < permissions.length; ++i) {
            String permission = permissions[i];
            if (grants[i] == PackageManager.PERMISSION_DENIED
                    && !Utils.shouldShowRequestPermissionRationale(activity, fragment, permission)) {
                dirtyBlackList = neverAskPermissions.add(permission) || dirtyBlackList;
            }
        }

        return dirtyBlackList;
    }

    /**
     * For each requested permission, checks the live grant state. Denied ones go to
     * deniedPermissions and, when not never-ask, to justDeniedPermissions; either output may be
     * null to skip it. Granted ones are removed from the never-ask list, and the result is true
     * when any removal happened; remove(Object) drops only the first copy.
     */
    private static boolean getDeniedPermissions(
            Context context,
            ArrayList<String> neverAskPermissions,
            String[] permissions,
            ArrayList<String> deniedPermissions,
            ArrayList<String> justDeniedPermissions) {

        boolean dirtyBlackList = false;

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                if (deniedPermissions != null) {
                    deniedPermissions.add(permission);
                }

                if (justDeniedPermissions != null && !neverAskPermissions.contains(permission)) {
                    justDeniedPermissions.add(permission);
                }
            } else {
                boolean removed = neverAskPermissions.remove(permission);
                dirtyBlackList = removed || dirtyBlackList;
            }
        }

        return dirtyBlackList;
    }

    /**
     * Helper alert dialog for the {@link com.galnevik.baseui.PermissionsManager} class
     */
    public static final class PermissionsAlertDialog extends BaseAlert {
        /**
         * The tag passed when showing selects the mode: RATIONALE names blocked permission groups
         * and offers settings or exit, EXPLAIN asks to confirm a denial or retry.
         */
        private static final String RATIONALE = "rationale";
        private static final String EXPLAIN = "explain";

        /**
         * The same key carries the list in the dialog arguments and the array in the retry result
         * that handleAction reads.
         */
        private static final String ARG_DENIED_PERMISSIONS = "just_denied_permissions";
        private static final String ARG_BLOCKED_PERMISSIONS = "blocked_permissions";

        private ArrayList<String> mDeniedPermissions = null;
        private String[] mBlockedPermissions = null;

        private PackageManager mPackageManager = null;
        private SharedPreferences mSharedPreferences = null;
        private DialogListener mDialogListener = null;

        /**
         * HTML text built by updateRationalMessage; null or empty means no blocked permission is
         * still denied, and a showing dialog then closes itself.
         */
        private String mRationalMessage = null;

        public final void setRequestId(int requestId) {
            super.withRequestId(requestId);
        }

        @Override
        protected void onCreate(Context context, Bundle args, Bundle state, String tag) {
            super.onCreate(context, args, state, tag);

            mPackageManager = context.getPackageManager();
            // The platform default file is named package name plus "_preferences", the same file
            // PreferencesManager.getDefaultSharedPreferences opens, so both see one never-ask
            // list.
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            // The permission lists come only from args. Without args, the permission fields stay
            // null.
            if (args == null) {
                return;
            }

            switch (getTag()) {
                case RATIONALE: {
                    ArrayList<String> blockedPermissions = args.getStringArrayList(ARG_BLOCKED_PERMISSIONS);

                    if (blockedPermissions != null) {
                        // Stored as an array because getDeniedPermissions takes one.
                        mBlockedPermissions = blockedPermissions.toArray(new String[blockedPermissions.size()]);
                    }

                    // Built here so onCreateDialog can set the message when the dialog is made.
                    updateRationalMessage();
                }
                break;
                case EXPLAIN: {
                    mDeniedPermissions = args.getStringArrayList(ARG_DENIED_PERMISSIONS);
                }
                break;
                default:
                    whatTheDialog(getTag());
                    break;
            }

        }

        /**
         * Joins denied group labels into one sentence. Labels Camera, Location, Microphone:
         * "Camera, " then "Location, ", then the last item deletes the trailing ", " and adds "
         * and Microphone.", giving "Camera, Location and Microphone."; one label gives "Camera.".
         * Order follows HashSet iteration, not request order.
         */
        private void updateRationalMessage() {
            Set<Integer> groups = getDeniedGroups();

            // Create rational message
            if (!(groups.isEmpty())) {
                StringBuilder message = new StringBuilder();

                message.append(getString(R.string.change_permissions));
                message.append("<br />");
                message.append(getString(R.string.give_access_to, "<i>" + getString(getContext().getApplicationInfo().labelRes) + "</i>"));
                message.append(" ");

                boolean start = true;
                Iterator<Integer> iter = groups.iterator();
                boolean hasMore = iter.hasNext();

                while (hasMore) {
                    String permission = getString(iter.next());
                    iter.remove();
                    hasMore = iter.hasNext();

                    if (!hasMore && !start) {
                        // Removes the ", " the previous item appended, so the last two labels join
                        // with " and ".
                        message.delete(message.length() - 2, message.length());
                        message.append(" and ");
                    }

                    message.append("<b><i>");
                    message.append(permission);
                    message.append("</i></b>");
                    message.append(hasMore ? ", " : ".");

                    start = false;
                }

                mRationalMessage = message.toString();
                message.setLength(0);
            } else {
                mRationalMessage = null;
            }

            // Pushes the new text into a showing dialog; if not showing, onShow applies it later.
            invalidateRationalMessage();
        }

        /**
         * Does nothing unless the dialog is showing. An empty message means nothing blocked is
         * denied any more, so the dialog closes with a positive result; otherwise the standard
         * message view gets the new text.
         */
        private void invalidateRationalMessage() {
            if (getDialog() != null && getDialog().isShowing()) {
                if (TextUtils.isEmpty(mRationalMessage)) {
                    exitPositive();
                    dismissAllowingStateLoss();
                } else {
                    TextView message = getDialog().findViewById(android.R.id.message);
                    //noinspection deprecation
                    message.setText(Utils.fromHtmlCompat(mRationalMessage));
                }
            }
        }

        /**
         * Re-reads the stored list, checks the blocked permissions live and writes the list back
         * when the key is absent or granted entries were removed. Each still-denied permission
         * maps to its group's label resource, so several permissions in one group yield one entry;
         * lookups that fail are skipped.
         */
        private Set<Integer> getDeniedGroups() {
            Set<Integer> groups = new HashSet<>();
            ArrayList<String> neverAskPermissions = new ArrayList<>(mSharedPreferences.getStringSet(PermissionsLoader.PREF_DONT_ASK_PERMISSIONS, new HashSet<String>()));
            ArrayList<String> deniedPermissions = new ArrayList<>();

            boolean dirtyBlackList = getDeniedPermissions(
                    getContext(),
                    neverAskPermissions,
                    mBlockedPermissions,
                    deniedPermissions,
                    null
            );

            // Writing when the key is absent makes it exist afterwards, even as an empty set.
            if (!mSharedPreferences.contains(PermissionsLoader.PREF_DONT_ASK_PERMISSIONS) || dirtyBlackList) {
                mSharedPreferences.edit().putStringSet(PermissionsLoader.PREF_DONT_ASK_PERMISSIONS, new HashSet<>(neverAskPermissions)).apply();
            }

            for (String permissionName : deniedPermissions) {
                try {
                    PermissionInfo permissionInfo = mPackageManager.getPermissionInfo(permissionName, PackageManager.GET_META_DATA);
                    PermissionGroupInfo group = mPackageManager.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
                    groups.add(group.labelRes);
                } catch (PackageManager.NameNotFoundException ignore) {
                }
            }

            return groups;
        }

        /**
         * Same joining as updateRationalMessage, over the just-denied permissions, with fixed
         * English text and a closing italic line.
         */
        private String permissionsToMessage(ArrayList<String> deniedPermissions) {
            Set<Integer> groups = permissionsToGroups(deniedPermissions, mPackageManager);
            StringBuilder message = new StringBuilder();

            message.append("These permissions will be denied:");
            message.append(" ");

            boolean start = true;
            Iterator<Integer> iter = groups.iterator();
            boolean hasMore = iter.hasNext();

            while (hasMore) {
                String permission = getString(iter.next());
                iter.remove();
                hasMore = iter.hasNext();

                if (!hasMore && !start) {
                    message.delete(message.length() - 2, message.length());
                    message.append(" and ");
                }

                message.append("<b><i>");
                message.append(permission);
                message.append("</i></b>");
                message.append(hasMore ? ", " : ".");

                start = false;
            }

            message.append("<br />");
            message.append("<i>");
            message.append("This is a critical for correct work of app.");
            message.append("</i>");

            String result = message.toString();

            message.setLength(0);

            return result;
        }

        @Override
        protected AlertDialog.Builder onCreateDialog(AlertDialog.Builder builder, DialogListener listener, LayoutInflater inflater, String requestTag) {
            // Kept so onShow can attach it straight to the neutral button.
            mDialogListener = listener;

            builder = super.onCreateDialog(builder, listener, inflater, requestTag);

            switch (getTag()) {
                case PermissionsManager.PermissionsAlertDialog.RATIONALE: {
                    builder.setTitle(R.string.grant_access)
                            .setNeutralButton(R.string.settings, listener)
                            .setNegativeButton(R.string.exit, listener);

                    // With nothing denied the builder gets no message; invalidateRationalMessage
                    // then closes the dialog on show.
                    if (!TextUtils.isEmpty(mRationalMessage)) {
                        //noinspection deprecation
                        builder.setMessage(Utils.fromHtmlCompat(mRationalMessage));
                    }

                    break;
                }
                case PermissionsManager.PermissionsAlertDialog.EXPLAIN: {
                    builder.setTitle("Are you sure?")
                            .setMessage(Utils.fromHtmlCompat(permissionsToMessage(mDeniedPermissions)))
                            .setPositiveButton(android.R.string.yes, listener)
                            .setNeutralButton(R.string.retry, listener);
                    break;
                }
                default:
                    whatTheDialog(getTag());
                    break;
            }

            return builder;
        }

        @Override
        protected final void onShow() {
            super.onShow();

            // Setting the button's own click listener replaces the handler AlertDialog installs,
            // which dismisses after a click, so the rationale stays open while the user visits
            // settings.
            if (TextUtils.equals(getTag(), RATIONALE)) {
                ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(mDialogListener);
                invalidateRationalMessage();
            }
        }

        @Override
        public final void onDestroy() {
            // Dropped so the destroyed dialog keeps no reference to the listener.
            mDialogListener = null;
            super.onDestroy();
        }

        @Override
        public final void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Coming back from settings rebuilds the message; if everything was granted there,
            // invalidateRationalMessage closes the dialog with a positive result.
            if (TextUtils.equals(getTag(), RATIONALE)) {
                updateRationalMessage();
            }
        }

        @Override
        protected void onClick(int which, String requestTag) {
            super.onClick(which, requestTag);

            switch (getTag()) {
                case RATIONALE: {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            exitNegative();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opened through this fragment so onActivityResult receives the
                            // return; the request code is "request_id" from arguments, or 0.
                            Utils.showStandardApplicationSettings(null, this, getArguments().containsKey("request_id") ? getArguments().getInt("request_id") : 0);
                            break;
                        default:
                            whatTheButton(which);
                            break;
                    }

                    break;
                }
                case EXPLAIN: {
                    switch (which) {
                        // Retry returns the just-denied list in the result bundle, which
                        // handleAction requests again.
                        case DialogInterface.BUTTON_NEUTRAL: {
                            Bundle dialogResult = new Bundle();
                            dialogResult.putStringArray(ARG_DENIED_PERMISSIONS, mDeniedPermissions.toArray(new String[mDeniedPermissions.size()]));
                            exitPositive(dialogResult);
                            break;
                        }
                        // "Yes" confirms the denial and leaves through exitNegative, the path that
                        // ends the flow rather than retrying.
                        case DialogInterface.BUTTON_POSITIVE:
                            exitNegative();
                            break;
                        default:
                            whatTheButton(which);
                            break;
                    }
                    break;
                }
                default:
                    whatTheDialog(getTag());
                    break;
            }
        }

        /**
         * Same permission-to-group-label mapping as getDeniedGroups, without touching preferences;
         * the set is new, so callers may empty it.
         */
        private static HashSet<Integer> permissionsToGroups(ArrayList<String> deniedPermissions, PackageManager packageManager) {
            HashSet<Integer> groups = new HashSet<>();

            for (String permissionName : deniedPermissions) {
                try {
                    PermissionInfo permissionInfo = packageManager.getPermissionInfo(permissionName, PackageManager.GET_META_DATA);
                    PermissionGroupInfo group = packageManager.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
                    groups.add(group.labelRes);
                } catch (PackageManager.NameNotFoundException ignore) {
                }
            }

            return groups;
        }

    }

    /**
     * Preferences loader for dialog
     */
    static final class PermissionsLoader extends PreferencesLoader {
        /**
         * Preference key of the never-ask list, saved as a string set; PreferencesLoader returns
         * it as an array only when its runtime class is HashSet.
         */
        private static final String PREF_DONT_ASK_PERMISSIONS = "dont_ask_permissions";

        /**
         * Same value as the outer BUNDLE_PERMISSIONS, so arguments built by
         * PermissionsManager.load are read here.
         */
        private static final String BUNDLE_PERMISSIONS = "permissions";

        /**
         * Constructor of loader
         *
         * @param context Context
         * @param args    Arguments
         */
        public PermissionsLoader(Context context, Bundle args) {
            super(context, args);
        }

        /**
         * Example: stored {CAMERA}, request CAMERA and SMS, CAMERA now granted and SMS denied;
         * CAMERA is removed, SMS becomes open, the dirty list is saved as an empty set, and the
         * result holds closed [] and opened [SMS].
         */
        @Override
        protected final Bundle loadInBackground(Bundle args) {
            Bundle outArgs = new Bundle();

            // Load permission black list
            outArgs.putStringArray(BUNDLE_KEYS, new String[]{PREF_DONT_ASK_PERMISSIONS});

            String[] blackList = super.loadInBackground(outArgs).getStringArray(PREF_DONT_ASK_PERMISSIONS);
            ArrayList<String> neverAskPermissions = new ArrayList<>();

            boolean dirtyBlackList = false;

            // A missing array, from an absent key or a non-HashSet value, starts an empty list and
            // marks it dirty so the key is written.
            if (blackList == null) {
                dirtyBlackList = true;
            } else {
                neverAskPermissions.addAll(Arrays.asList(blackList));
            }

            String[] permissions = args.getStringArray(BUNDLE_PERMISSIONS);
            ArrayList<String> openPermissions = new ArrayList<>();

            dirtyBlackList = getDeniedPermissions(
                    getContext(),
                    neverAskPermissions,
                    permissions,
                    null,
                    openPermissions
            ) || dirtyBlackList;


            if (dirtyBlackList) {
                SharedPreferences pref = PreferencesManager.getDefaultSharedPreferences(getContext());
                //noinspection ConstantConditions
                pref.edit().putStringSet(PermissionsLoader.PREF_DONT_ASK_PERMISSIONS, new HashSet<>(neverAskPermissions)).apply();
            }

            // A fresh bundle so the result holds only the two lists.
            outArgs = new Bundle();

            // Store result of all filtering operations
            outArgs.putStringArrayList(BUNDLE_CLOSED_PERMISSIONS, neverAskPermissions);
            outArgs.putStringArrayList(BUNDLE_OPENED_PERMISSIONS, openPermissions);

            return outArgs;
        }
    }
}
