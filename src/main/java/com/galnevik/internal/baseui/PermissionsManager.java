/*
 * Drives a runtime-permission request as a series of handleAction steps that share one data
 * Bundle. A first call with no result key starts PermissionsLoader, which splits the requested
 * permissions into those that can still be requested and the stored "never ask" list. Later calls
 * react to the loader result, the system permission result and PermissionsAlertDialog results,
 * either requesting permissions again or showing an EXPLAIN or RATIONALE dialog. The "never ask"
 * list is kept as a string set in the default shared preferences and loses an entry whenever that
 * permission turns out to be granted. Each step returns false while it waits on another result and
 * true when the sequence is done.
 */
package com.galnevik.internal.baseui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.TextView;

import com.galnevik.internal.common.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@SuppressWarnings("unused")
@Keep
@KeepPublicProtectedClassMembers
public final class PermissionsManager extends PreferencesManager {
    private static final boolean LOG_DEBUG = false;
    private static final String TAG = "PermissionsManager";
    private static final Locale LOG_LOCALE = Locale.ENGLISH;

    /**
     * Key for the permission array in caller arguments, loader arguments and the shared data
     * Bundle; PermissionsLoader declares the same value separately.
     */
    private static final String BUNDLE_PERMISSIONS = "permissions";
    /**
     * Set in data when the dialog's Retry triggers a second request, so the next permission result
     * goes straight to the RATIONALE dialog instead of explaining again.
     */
    private static final String STATE_SECOND_ATTEMPT = "second_attempt";
    private static final String BUNDLE_OPENED_PERMISSIONS = "opened_permissions";
    private static final String BUNDLE_CLOSED_PERMISSIONS = "closed_permissions";
    /**
     * Key in data holding the "never ask" list between the request and its result, so the result
     * step can extend it and persist it.
     */
    private static final String STATE_CLOSED_PERMISSIONS = "never_ask_permissions";

    private PermissionsManager() { }

    public static Bundle attachPermissionsArgument(String[] permissions) {
        return attachPermissionsArgument(null, permissions);
    }
    /**
     * Reuses the given Bundle when there is one, otherwise creates one; an existing permissions
     * array in it is overwritten.
     */
    public static Bundle attachPermissionsArgument(Bundle arguments, String[] permissions) {
        Bundle args = (arguments == null ? new Bundle() : arguments);
        args.putStringArray(BUNDLE_PERMISSIONS, permissions);
        return args;
    }
    /**
     * Arrays.equals compares element by element in order, so the same permissions in a different
     * order do not match, while two null arrays do.
     */
    public static boolean hasPermissions(@NonNull Bundle arguments, @NonNull String[] permissions) {
        return Arrays.equals(arguments.getStringArray(BUNDLE_PERMISSIONS), permissions);
    }
    /**
     * Wraps the permissions under the same key that handleAction and the loader read and hands
     * them to the scheduler for sequenceId.
     */
    public static void checkPermissions(AsyncScheduler scheduler, int sequenceId, String[] permissions) {
        Bundle arguments = new Bundle();
        arguments.putStringArray(BUNDLE_PERMISSIONS, permissions);

        scheduler.run(sequenceId, arguments);
    }
    /**
     * Runs one step, chosen by which result key data holds. It returns false while a loader,
     * permission request or dialog is pending, and true only when a step finishes without starting
     * one. A dialog result code other than 1 throws with actionId.
     */
    public static boolean handleAction(FragmentActivity activity, Fragment fragment, int sequenceId, int actionId, Bundle data, DisposableLoaders loaders) throws AsyncScheduler.AsyncSchedulerException {
        // Lifts the permissions out of a nested "arguments" Bundle to the top level of data, so
        // every later step can read them from data alone.
        if (data.containsKey("arguments")) {
            Bundle arguments = data.getBundle("arguments");
            data.putStringArray(BUNDLE_PERMISSIONS, arguments.getStringArray(BUNDLE_PERMISSIONS));
        }

        String[] permissions = data.getStringArray(BUNDLE_PERMISSIONS);

        // opened holds requested permissions that are denied and not on the "never ask" list;
        // closed is the whole stored "never ask" list after granted ones were removed.
        if (data.containsKey("on_loader_result")) {
            Bundle after = data.getBundle("on_loader_result");
            Bundle result = after.getBundle("result_data");
            ArrayList<String> openedPermissions = result.getStringArrayList(BUNDLE_OPENED_PERMISSIONS);
            ArrayList<String> closedPermissions = result.getStringArrayList(BUNDLE_CLOSED_PERMISSIONS);

            // Anything still requestable goes to the system request; closed is kept in data
            // because the permission result step extends it.
            if (!openedPermissions.isEmpty()) {
                data.putStringArrayList(STATE_CLOSED_PERMISSIONS, closedPermissions);
                Utils.requestPermissions(activity, fragment, openedPermissions.toArray(new String[openedPermissions.size()]), sequenceId);

                return false;
            } else {
                // Nothing requestable but a non-empty "never ask" list: the RATIONALE dialog gets
                // all requested permissions and works out itself which are still denied. With both
                // lists empty the method falls through and reports success.
                if (!closedPermissions.isEmpty()) {
                    Bundle args = new Bundle();
                    args.putStringArrayList(PermissionsAlertDialog.ARG_BLOCKED_PERMISSIONS, new ArrayList<>(Arrays.asList(permissions)));

                    PermissionsAlertDialog dialog = new PermissionsAlertDialog();
                    dialog.setArguments(args);
                    dialog.setRequestId(sequenceId);
                    dialog.showAllowingStateLoss(Utils.getFragmentManager(activity, fragment), PermissionsAlertDialog.RATIONALE);

                    return false;
                }
            }
        } else if (data.containsKey("on_permissions_result")) {
            // result_permissions and result_grant are parallel arrays: the grant code at index i
            // belongs to the permission at index i.
            Bundle permission = data.getBundle("on_permissions_result");
            String[] resultPermissions = permission.getStringArray("result_permissions");
            int[] result = permission.getIntArray("result_grant");

            ArrayList<String> closedPermissions = data.getStringArrayList(STATE_CLOSED_PERMISSIONS);
            // Done before the denial check so that permissions denied with "never ask again" in
            // this round are already on the list and do not count as just denied.
            boolean neverAskChanged = updateNeverAskPermissions(activity, fragment, closedPermissions, resultPermissions, result);

            ArrayList<String> deniedPermissions = new ArrayList<>();
            ArrayList<String> justDeniedPermissions = new ArrayList<>();
            Context context = Utils.getContext(activity, fragment);
            // denied collects every requested permission still denied, justDenied only those not
            // on the "never ask" list. Example: CAMERA denied once and CONTACTS denied for good
            // gives denied = both, justDenied = CAMERA alone.
            boolean dontAskOnNextChanged = getDeniedPermissions(context, closedPermissions, permissions, deniedPermissions, justDeniedPermissions);

            // The whole list, duplicates collapsed by the HashSet, replaces the stored set only
            // when this round added or removed an entry.
            if ((neverAskChanged) || (dontAskOnNextChanged)) {
                getDefaultSharedPreferences(context).edit().putStringSet(PermissionsLoader.PREF_DONT_ASK_PERMISSIONS, new HashSet<>(closedPermissions)).apply();
            }

            if (!deniedPermissions.isEmpty()) {
                // The flag is consumed here, so a later round starts without it unless Retry sets
                // it again.
                boolean secondAttempt = data.getBoolean(STATE_SECOND_ATTEMPT, false);
                data.remove(STATE_SECOND_ATTEMPT);

                PermissionsAlertDialog dialog = new PermissionsAlertDialog();
                Bundle args = new Bundle();
                dialog.setArguments(args);
                dialog.setRequestId(sequenceId);

                String tag;
                // After a retry, or when every denial is permanent, RATIONALE is shown with all
                // requested permissions; otherwise EXPLAIN lists the just-denied ones and the
                // "never ask" list stays in data for the retry round.
                if ((secondAttempt) || (justDeniedPermissions.isEmpty())) {
                    data.remove(STATE_CLOSED_PERMISSIONS);
                    args.putStringArrayList(PermissionsAlertDialog.ARG_BLOCKED_PERMISSIONS, new ArrayList<>(Arrays.asList(permissions)));
                    tag = PermissionsAlertDialog.RATIONALE;
                } else {
                    data.putStringArrayList(STATE_CLOSED_PERMISSIONS, closedPermissions);
                    args.putStringArrayList(PermissionsAlertDialog.ARG_DENIED_PERMISSIONS, justDeniedPermissions);
                    tag = PermissionsAlertDialog.EXPLAIN;
                }

                dialog.showAllowingStateLoss(Utils.getFragmentManager(activity, fragment), tag);

                return false;
            }
        } else if (data.containsKey("on_dialog_result")) {
            Bundle dialog = data.getBundle("on_dialog_result");
            int resultCode = dialog.getInt("result_code", -1);
            // Any result other than 1, including the -1 default when no code is set, aborts the
            // sequence through the scheduler exception.
            if (resultCode != 1) {
                throw new AsyncScheduler.AsyncSchedulerException(actionId, data);
            }

            Bundle pickData = dialog.getBundle("result_data");
            // Only the EXPLAIN dialog's Retry returns result data; it re-requests the just-denied
            // permissions and marks the second attempt. A result of 1 without data ends the
            // sequence as success.
            if (pickData != null) {
                data.putBoolean(STATE_SECOND_ATTEMPT, true);
                Utils.requestPermissions(activity, fragment, pickData.getStringArray(PermissionsAlertDialog.ARG_DENIED_PERMISSIONS), sequenceId);

                return false;
            }
        } else {
            // No result key means this is the first step, so the permission state is loaded in the
            // background first.
            load(loaders, sequenceId, permissions);
            return false;
        }

        return true;
    }
    /**
     * Without a DisposableLoaders instance nothing is started, yet handleAction still returns
     * false.
     */
    private static void load(DisposableLoaders loaders, int id, String[] permissions) {
        Bundle args = new Bundle();
        args.putStringArray(BUNDLE_PERMISSIONS, permissions);

        if (loaders != null) loaders.load(id, PermissionsLoader.class, args);
    }
    /**
     * Walks the parallel result arrays, appends each denied permission for which no rationale
     * should be shown, and returns true when anything was appended.
     */
    private static boolean updateNeverAskPermissions(FragmentActivity activity, Fragment fragment, ArrayList<String> neverAskPermissions, String[] permissions, int[] result) {
        boolean neverAskChanged = false;

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (result[i] == PackageManager.PERMISSION_DENIED) {
                if (!Utils.shouldShowRequestPermissionRationale(activity, fragment, permission)) {
                    // Denied with "never ask again"
                    boolean added = neverAskPermissions.add(permission);
                    // ArrayList.add always returns true, so the flag turns true on the first such
                    // permission even if it was already listed; duplicates collapse later in the
                    // HashSet used for storage.
                    neverAskChanged = (neverAskChanged ? true : added);
                }
            }
        }

        return neverAskChanged;
    }
    /**
     * Checks each permission's current state through ContextCompat; either output list may be null
     * to skip it. Granted permissions are removed from neverAskPermissions, and the return value
     * tells whether that changed the list, which callers use to decide whether to persist it.
     */
    private static boolean getDeniedPermissions(Context context, ArrayList<String> neverAskPermissions, String[] permissions, ArrayList<String> deniedPermissions, ArrayList<String> justDeniedPermissions) {
        boolean dontAskOnNextChanged = false;

        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(context, permission);
            if (result == PackageManager.PERMISSION_DENIED) {
                if (deniedPermissions != null) deniedPermissions.add(permission);
                if (justDeniedPermissions != null) {
                    // Permissions on the "never ask" list are left out, because a new request
                    // would not bring up the system prompt for them.
                    if (!neverAskPermissions.contains(permission)) justDeniedPermissions.add(permission);
                }
            } else {
                // remove drops only the first occurrence, so a duplicated entry can survive one
                // pass.
                boolean removed = neverAskPermissions.remove(permission);
                dontAskOnNextChanged = (dontAskOnNextChanged ? true : removed);
            }
        }

        return dontAskOnNextChanged;
    }
    /**
     * Dialog with two modes picked by its tag: EXPLAIN lists just-denied permission groups with
     * Yes and Retry, RATIONALE names the still-denied groups and offers settings or exit. In
     * RATIONALE mode it recomputes its message from live permission state and finishes positively
     * by itself once nothing is denied.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public static final class PermissionsAlertDialog extends BaseAlert {
        private ArrayList<String> mDeniedPermissions = null;
        private String[] mBlockedPermissions = null;
        private PackageManager mPackageManager = null;
        private SharedPreferences mSharedPreferences = null;
        /**
         * The tags double as the mode switch read in onCreate, onCreateDialog, onShow and onClick.
         */
        private static final String RATIONALE = "rationale";
        private static final String EXPLAIN = "explain";
        /**
         * Argument key for the just-denied list; onClick also uses it for the Retry result that
         * handleAction reads.
         */
        private static final String ARG_DENIED_PERMISSIONS = "just_denied_permissions";
        private static final String ARG_BLOCKED_PERMISSIONS = "blocked_permissions";
        private DialogListener mDialogListener = null;
        /**
         * HTML text for the RATIONALE body; null when no requested permission is still denied.
         */
        private String mRationalMessage = null;

        public final void setRequestId(int requestId) {
            super.withRequestId(requestId);
        }
        public PermissionsAlertDialog() {}
        @Override
        protected void onCreate(Context context, Bundle arguments, Bundle state, String tag) {
            super.onCreate(context, arguments, state, tag);

            // Both are kept for building the message later, which queries permission groups and
            // the stored "never ask" set.
            mPackageManager = context.getPackageManager();
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            // The permissions to show come from the arguments handleAction set; without them there
            // is nothing to read.
            if (arguments == null) return;

            switch (getTag()) {
                case EXPLAIN:
                    mDeniedPermissions = arguments.getStringArrayList(ARG_DENIED_PERMISSIONS);
                    break;
                case RATIONALE:
                    // The list becomes an array because getDeniedGroups passes it to
                    // getDeniedPermissions.
                    ArrayList<String> permissions = arguments.getStringArrayList(ARG_BLOCKED_PERMISSIONS);
                    if (permissions != null) {
                        mBlockedPermissions = permissions.toArray(new String[permissions.size()]);
                    }

                    // Runs before the dialog is shown, so this call only fills mRationalMessage;
                    // onShow applies it.
                    updateRationalMessage();
                    break;
                default:
                    whatTheDialog(getTag());
                    break;
            }
        }
        /**
         * Builds the HTML message from the group labels of still-denied permissions. With groups
         * A, B and C it ends in "A, B and C."; with one group just "A.".
         */
        private void updateRationalMessage() {
            Set<Integer> deniedPermissionsNames = getDeniedGroups();
            if (deniedPermissionsNames.isEmpty()) {
                mRationalMessage = null;
            } else {
                StringBuilder builder = new StringBuilder();

                builder.append(getString(R.string.change_permissions))
                        .append("<br />")
                        .append(getString(R.string.give_access_to, "<i>" + getString(getContext().getApplicationInfo().labelRes) + "</i>"))
                        .append(" ");

                boolean hasNext;
                // skip marks the first group, so a single group gets no " and ". Trace for A, B,
                // C: A appends "A, ", B appends "B, ", then C has no next, so the trailing ", " is
                // cut, " and " added and "C." follows. HashSet order decides which label comes
                // last.
                boolean skip = true;
                Iterator<Integer> iterator = deniedPermissionsNames.iterator();

                // The loop empties the set as it goes.
                while (hasNext = iterator.hasNext()) {
                    String pickName = getString(iterator.next());
                    iterator.remove();
                    hasNext = iterator.hasNext();

                    // Replace the last ", " with " and " before the final group
                    if ((!hasNext) && (!skip)) {
                        builder.delete(builder.length() - 2, builder.length());
                        builder.append(" and ");
                    }

                    builder.append("<b><i>").append(pickName).append("</i></b>").append(hasNext ? ", " : ".");
                    skip = false;
                }

                mRationalMessage = builder.toString();
                builder.setLength(0);
            }

            invalidateRationalMessage();
        }
        /**
         * Does nothing until the dialog is showing. An empty message means nothing is denied, so
         * the dialog reports a positive result and closes; otherwise the visible message text is
         * replaced.
         */
        private void invalidateRationalMessage() {
            if (getDialog() == null || !getDialog().isShowing()) return;

            if (TextUtils.isEmpty(mRationalMessage)) {
                exitPositive();
                dismissAllowingStateLoss();
            } else {
                TextView messageView = getDialog().findViewById(android.R.id.message);
                messageView.setText(Utils.fromHtmlCompat(mRationalMessage));
            }
        }
        /**
         * Returns label resource ids of the permission groups of blocked permissions that are
         * still denied, so several permissions of one group yield one name.
         */
        private Set<Integer> getDeniedGroups() {
            Set<Integer> groups = new HashSet<>();
            // The stored set is copied into a list so getDeniedPermissions can prune granted
            // entries from it.
            ArrayList<String> neverAskPermissions = new ArrayList<>(mSharedPreferences.getStringSet(PermissionsLoader.PREF_DONT_ASK_PERMISSIONS, new HashSet<>()));
            ArrayList<String> deniedPermissions = new ArrayList<>();

            boolean dontAskOnNextChanged = getDeniedPermissions(getContext(), neverAskPermissions, mBlockedPermissions, deniedPermissions, null);
            // Writes the set when it was never stored, or when a granted permission was pruned.
            if (!mSharedPreferences.contains(PermissionsLoader.PREF_DONT_ASK_PERMISSIONS) || dontAskOnNextChanged) {
                mSharedPreferences.edit().putStringSet(PermissionsLoader.PREF_DONT_ASK_PERMISSIONS, new HashSet<>(neverAskPermissions)).apply();
            }

            // A permission or group the package manager does not know is skipped and so missing
            // from the message.
            for (String permission : deniedPermissions) {
                try {
                    PermissionInfo permissionInfo = mPackageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);

                    PermissionGroupInfo permissionGroupInfo = mPackageManager.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
                    groups.add(permissionGroupInfo.labelRes);
                } catch (PackageManager.NameNotFoundException exception) {
                }
            }

            return groups;
        }
        /**
         * Same joining as updateRationalMessage over the groups of the given permissions, with
         * fixed English text and a closing italic line.
         */
        private String permissionsToMessage(ArrayList<String> permissions) {
            Set<Integer> permissionsGroups = permissionsToGroups(permissions, mPackageManager);

            StringBuilder builder = new StringBuilder();

            builder.append("These permissions will be denied:").append(" ");

            boolean hasNext;
            boolean skip = true;
            Iterator<Integer> iterator = permissionsGroups.iterator();

            while (hasNext = iterator.hasNext()) {
                String pickName = getString(iterator.next());
                iterator.remove();
                hasNext = iterator.hasNext();

                if ((!hasNext) && (!skip)) {
                    builder.delete(builder.length() - 2, builder.length());
                    builder.append(" and ");
                }

                builder.append("<b><i>").append(pickName).append("</i></b>").append(hasNext ? ", " : ".");
                skip = false;
            }

            builder.append("<br />");
            builder.append("<i>").append("This is a critical for correct work of app.").append("</i>");

            String message = builder.toString();
            builder.setLength(0);

            return message;
        }
        /**
         * Keeps the listener because onShow attaches it to the RATIONALE neutral button.
         */
        @Override
        protected AlertDialog.Builder onCreateDialog(AlertDialog.Builder builder, DialogListener listener, LayoutInflater inflater, String tag) {
            mDialogListener = listener;
            builder = super.onCreateDialog(builder, listener, inflater, tag);

            // EXPLAIN gets Yes and Retry; RATIONALE gets settings and exit, and without a message
            // is built without one, so onShow closes it.
            switch (getTag()) {
                case EXPLAIN:
                    builder.setTitle("Are you sure?")
                            .setMessage(Utils.fromHtmlCompat(permissionsToMessage(mDeniedPermissions)))
                            .setPositiveButton(android.R.string.yes, listener)
                            .setNeutralButton(R.string.retry, listener);
                    break;
                case RATIONALE:
                    builder.setTitle(R.string.grant_access)
                            .setNeutralButton(R.string.settings, listener)
                            .setNegativeButton(R.string.exit, listener);

                    if (!TextUtils.isEmpty(mRationalMessage)) {
                        builder.setMessage(Utils.fromHtmlCompat(mRationalMessage));
                    }
                    break;
                default:
                    whatTheDialog(getTag());
                    break;
            }

            return builder;
        }
        /**
         * Runs once the dialog is visible, which invalidateRationalMessage requires before it does
         * anything.
         */
        @Override
        protected final void onShow() {
            super.onShow();

            if (TextUtils.equals(getTag(), PermissionsAlertDialog.RATIONALE)) {
                // Route the neutral button through the listener directly
                AlertDialog dialog = (AlertDialog) getDialog();
                // A listener set on the button itself replaces AlertDialog's own click handling,
                // which dismisses the dialog after a button press, so this button leaves the
                // dialog open.
                Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(mDialogListener);

                // Applies the message built in onCreate, or closes the dialog at once when nothing
                // is denied anymore.
                invalidateRationalMessage();
            }
        }
        @Override
        public final void onDestroy() {
            mDialogListener = null;

            super.onDestroy();
        }
        /**
         * Coming back from another activity, such as the settings screen, recomputes the message
         * so newly granted permissions drop out or the dialog finishes.
         */
        @Override
        public final void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            if (TextUtils.equals(getTag(), PermissionsAlertDialog.RATIONALE)) {
                updateRationalMessage();
            }
        }
        /**
         * Buttons are matched per mode; any other button or tag goes to the whatTheButton and
         * whatTheDialog handlers.
         */
        @Override
        protected void onClick(int which, String tag) {
            super.onClick(which, tag);

            switch (getTag()) {
                case EXPLAIN:
                    switch (which) {
                        case DialogInterface.BUTTON_NEUTRAL:
                            // Retry returns the just-denied permissions as a positive result;
                            // handleAction reads them from result_data and requests them once
                            // more.
                            Bundle result = new Bundle();
                            result.putStringArray(ARG_DENIED_PERMISSIONS, mDeniedPermissions.toArray(new String[mDeniedPermissions.size()]));

                            exitPositive(result);
                            break;
                        // Yes confirms the denial and ends the dialog through exitNegative, with
                        // no result data.
                        case DialogInterface.BUTTON_POSITIVE:
                            exitNegative();
                            break;
                        default:
                            whatTheButton(which);
                            break;
                    }
                    break;
                case RATIONALE:
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            exitNegative();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the app's settings, passing the request id from the arguments
                            // when present, otherwise 0.
                            Utils.showStandardApplicationSettings(null, this, getArguments().containsKey("request_id") ? getArguments().getInt("request_id") : 0);
                            break;
                        default:
                            whatTheButton(which);
                            break;
                    }
                    break;
                default:
                    whatTheDialog(getTag());
                    break;
            }
        }

        /**
         * Maps permissions to the label resource ids of their groups; unknown names are skipped
         * and the HashSet merges repeated groups.
         */
        private static HashSet<Integer> permissionsToGroups(ArrayList<String> deniedPermissions, PackageManager packageManager) {
            final HashSet<Integer> permissionsGroups = new HashSet<>();

            for (String permission : deniedPermissions) {
                try {
                    PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);

                    PermissionGroupInfo permissionGroupInfo = packageManager.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
                    permissionsGroups.add(permissionGroupInfo.labelRes);
                } catch (PackageManager.NameNotFoundException exception) {
                }
            }

            return permissionsGroups;
        }
    }
    /**
     * Background half of the first step: reads the stored "never ask" set, prunes granted
     * permissions from it and reports which requested permissions may still be asked for.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    static final class PermissionsLoader extends PreferencesLoader {
        private static final String BUNDLE_PERMISSIONS = "permissions";
        private static final String PREF_DONT_ASK_PERMISSIONS = "dont_ask_permissions";

        public PermissionsLoader(Context context, Bundle arguments) {
            super(context, arguments);
        }
        @Override
        protected final Bundle loadInBackground(Bundle arguments) {
            Bundle prefsArguments = new Bundle();
            prefsArguments.putStringArray(BUNDLE_KEYS, new String[] {PREF_DONT_ASK_PERMISSIONS});
            // The parent loader returns a stored string set as a String array, or nothing when the
            // key is missing; no prefs name means the default file.
            String[] oldPermissions = super.loadInBackground(prefsArguments).getStringArray(PREF_DONT_ASK_PERMISSIONS);
            boolean hasPrefs = !(oldPermissions == null);

            ArrayList<String> neverAskPermissions = new ArrayList<>();

            if (hasPrefs) neverAskPermissions.addAll(Arrays.asList(oldPermissions));
            String[] permissions = arguments.getStringArray(BUNDLE_PERMISSIONS);
            ArrayList<String> openedPermissions = new ArrayList<>();

            // Denied permissions not on the list become "opened"; the full denied list is not
            // needed here, so null is passed.
            boolean dontAskOnNextChanged = getDeniedPermissions(getContext(), neverAskPermissions, permissions, null, openedPermissions);
            // The set is written on first use too, so later reads find it.
            if (dontAskOnNextChanged || (!hasPrefs)) {
                PreferencesManager.getDefaultSharedPreferences(getContext()).edit().putStringSet(PREF_DONT_ASK_PERMISSIONS, new HashSet<>(neverAskPermissions)).apply();
            }

            Bundle result = new Bundle();

            // closed is the whole pruned "never ask" list, not only the requested permissions.
            result.putStringArrayList(BUNDLE_CLOSED_PERMISSIONS, neverAskPermissions);
            result.putStringArrayList(BUNDLE_OPENED_PERMISSIONS, openedPermissions);

            return result;
        }
    }
}
