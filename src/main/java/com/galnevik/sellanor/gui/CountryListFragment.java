/*
 * Shows the servers passed in the arguments as a list sorted by num, with a check mark on the
 * current one. Tapping a different server tells the host MainActivity, then pops this fragment off
 * the back stack. It can also open an options dialog whose two actions either show a reward ad or
 * an app dialog before running the pending action, or open the paywall. On a successful paywall
 * result onActivityResult runs the stored action. The host must be a MainActivity, since onAttach
 * and the click handlers cast to it.
 */
package com.galnevik.sellanor.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.caltefen.appresources.OurAppDialog;
import com.sellanor.sellanor.R;
import com.squareup.picasso.Picasso;
import com.galnevik.sellanor.Application;
import com.galnevik.sellanor.ServAnswer.ServerDescription;
import com.galnevik.sellanor.adv.AdWorker;
import com.galnevik.sellanor.viewmodels.ViewModelProviderFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;

import javax.inject.Inject;

public class CountryListFragment extends Fragment implements OnItemClickListener {
    /**
     * Argument keys; the token is read under the literal key "token".
     */
    public static final String CURRENT_COUNTY_KEY = "current";
    public static final String SERVERS_DESCR_KEY = "srvdescr";
    public static final String IS_PREMIUM_KEY = "ispremium";

    /**
     * Looked up by server name: mCurrent holds a name, and clicks store sd.name into it.
     */
    private HashMap<String, ServerDescription> mServsDescr;

    private String mCurrent;
    private String mToken;
    private boolean mIsPremium;

    final String ATTRIBUTE_NAME_IMAGE = "image";
    final String ATTRIBUTE_NAME_TEXT = "name";
    final String ATTRIBUTE_NAME_CHECKED = "checked";

    private AdWorker mRewardWorker = null;
    private IIsPremiumListener premiumListener = null;
    OptionsDialog connectOptionsDialog = null;
    /**
     * Matched in onActivityResult to recognise the paywall's result.
     */
    private final int PAYWALL_REQUEST_CODE = 2344;
    /**
     * Filled by the injection in onAttach before onCreate builds the view model with it.
     */
    @Inject
    ViewModelProviderFactory viewModelFactory;
    private NetworkServicesViewModel networkServicesViewModel;
    public interface OnServerSelectedListener {

        void onServerSelected(String server);

        void onShowUpgradeTable();
    }

    private OnServerSelectedListener mSelectedListener;

    @Override
    public void onAttach(Activity activity) {
        Application.getAppComponent().inject(this);
        super.onAttach(activity);
        // Throws ClassCastException when the host activity is not a MainActivity.
        mSelectedListener = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkServicesViewModel = new ViewModelProvider(this, viewModelFactory).get(NetworkServicesViewModel.class);

        // The arguments must hold a HashMap under SERVERS_DESCR_KEY; the adapter constructor
        // iterates it without a null check.
        @SuppressWarnings("unchecked")
        HashMap<String, ServerDescription> stub = (HashMap<String, ServerDescription>) getArguments().getSerializable(SERVERS_DESCR_KEY);
        mServsDescr = stub;
        mCurrent = getArguments().getString(CURRENT_COUNTY_KEY);
        // Passed to the paywall as the "mToken" extra.
        mToken = getArguments().getString("token");
        mIsPremium = getArguments().getBoolean(IS_PREMIUM_KEY);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout_* attributes of the inflated root are not applied.
        View v = inflater.inflate(R.layout.fragment_serverslist, null);
        ListView l = v.findViewById(R.id.servers_list);
        l.setAdapter(new CountriesAdapter());
        l.setOnItemClickListener(this);
        GuiUtils.makeOpaque(v);

        // May be null; the dialog's ad path checks for that.
        mRewardWorker = ((Application) getActivity().getApplication()).getRewardInterstitialWorker();

        return v;
    }

    @Override
    public final void onDestroyView() {
        GuiUtils.makeTranslucent(getView());
        super.onDestroyView();
    }

    /**
     * Pending action saved by openPaywall; onActivityResult runs it after a successful purchase
     * and then clears it.
     */
    private Runnable changeCountryAction = null;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((MainActivity) requireActivity()).sendEvent("server_changed", null);
        // The item comes from the adapter's list sorted by num, so position maps to a server
        // through that order.
        ServerDescription sd = (ServerDescription) parent.getAdapter().getItem(position);
        // The "server_changed" event above is sent on every tap, while this action runs only when
        // the tapped server differs from the current one.
        Runnable changeCountyAction = () -> {
            mCurrent = sd.name;
            ((CountriesAdapter) parent.getAdapter()).mCurrent = mServsDescr.get(mCurrent).num;
            ((CountriesAdapter) parent.getAdapter()).notifyDataSetChanged();
            mSelectedListener.onServerSelected(mCurrent);
            // Closes the options dialog if one was opened.
            if (connectOptionsDialog != null)
                connectOptionsDialog.cancel();
            // Removes this fragment at once, before the host's home flag is reset.
            getActivity().getSupportFragmentManager().popBackStackImmediate();
            ((MainActivity) requireActivity()).setShowHome(false);
        };
        // Objects.equals also handles a null current name, in which case any tap changes the
        // server.
        if (!Objects.equals(mCurrent, sd.name)) {
            changeCountyAction.run();
        }

    }

    public void setPremiumListener(IIsPremiumListener premiumListener) {
        this.premiumListener = premiumListener;
    }

    /**
     * show=false cancels the dialog and needs an earlier show=true; otherwise connectOptionsDialog
     * is null and the call throws.
     */
    void showSelectConnectionDialog(boolean show, Runnable action) {
        if (show) {
            ((MainActivity) requireActivity()).sendEvent("getpremium_dialog_show", null);
            connectOptionsDialog = new OptionsDialog(requireContext());
            connectOptionsDialog.show();
            // The first runnable handles the ads choice and the second the subscription choice, as
            // their events show.
            connectOptionsDialog.setActions(
                    () -> {
                        ((MainActivity) requireActivity()).sendEvent("connect_dialog_choose_ads", null);

                        // Premium users skip the ad and get the action straight away.
                        if (mIsPremium) {
                            action.run();
                            return;
                        }

                        // isShowed is false when there is no reward worker or when showRewardAd
                        // returns false; the action is handed to showRewardAd.
                        boolean isShowed = mRewardWorker != null && mRewardWorker.showRewardAd(getActivity(), action, true, getString(R.string.could_not_change_country));
                        if (!isShowed) {
                            // If the ad was not shown but is loaded, the action runs directly.
                            // Otherwise an app dialog is shown and the action runs when its
                            // listener fires.
                            if (mRewardWorker != null && mRewardWorker.isAdLoaded()) {
                                action.run();
                            } else {
                                OurAppDialog dialog = OurAppDialog.Companion.show(requireActivity().getSupportFragmentManager());
                                ((MainActivity) requireActivity()).sendEvent("app_wall_show", null);
                                dialog.setListener(() -> {
                                    ((MainActivity) requireActivity()).sendEvent("closed_our_app_dialog", null);
                                    action.run();
                                });
                            }
                        }
                    },
                    () -> {
                        ((MainActivity) requireActivity()).sendEvent("connect_dialog_choose_subscription", null);
                        openPaywall(requireActivity(), "change_country", action);
                    });
        } else {
            connectOptionsDialog.cancel();
        }
    }

    /**
     * The action is saved after the activity starts; it is read only later, when onActivityResult
     * delivers the result.
     */
    void openPaywall(Context view, String from, Runnable changeCountryAction) {
        Intent intent = new Intent(requireActivity(), PaywallActivity.class);
        intent.putExtra("mToken", mToken);
        intent.putExtra("from", from);
        startActivityForResult(intent, PAYWALL_REQUEST_CODE);
        this.changeCountryAction = changeCountryAction;
    }

    /**
     * Takes a snapshot of mServsDescr at construction time, sorted by num; later changes to the
     * map do not reach the list.
     */
    class CountriesAdapter extends BaseAdapter {
        private ArrayList<ServerDescription> mServers;
        /**
         * Position of the checked row, set from the current server's num and compared with
         * position in getView. These agree only when the sorted nums are 0..n-1. When the current
         * name is not in the map it falls back to 0, which checks the first row.
         */
        int mCurrent = 0;
        private LayoutInflater lInflater;

        public CountriesAdapter() {
            System.out.println("Current " + CountryListFragment.this.mCurrent);
            System.out.println("ServList Adapter: ");
            for (ServerDescription sd : mServsDescr.values()) {
                System.out.println(sd);
            }
            // For example, if current is a server with num 2 and nums run 0..4, row 2 gets the
            // check mark.
            ServerDescription sd = mServsDescr.get(CountryListFragment.this.mCurrent);
            mCurrent = (null != sd) ? sd.num : 0;
            mServers = new ArrayList<>(mServsDescr.values());
            Collections.sort(mServers, new ServerDescriptionComparator());
            lInflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mServers.size();
        }

        @Override
        public Object getItem(int position) {
            return mServers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            ImageView flag;
            TextView name;
            ImageView selected;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // Recycled rows keep their views in a ViewHolder tag, so findViewById runs once per
            // row view.
            if (convertView == null) {
                holder = new ViewHolder();
                view = lInflater.inflate(R.layout.item_countislist, parent, false);
                holder.flag = view.findViewById(R.id.country_flag_img);
                holder.name = view.findViewById(R.id.country_name);
                holder.selected = view.findViewById(R.id.country_selected_img);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            ServerDescription m = (ServerDescription) getItem(position);
            holder.name.setText(m.name);
            // Picasso loads flagName into the image view asynchronously.
            Picasso.with(getActivity()).load(m.flagName).into(holder.flag);
            // The check image must be cleared on other rows, or a recycled row would keep a stale
            // check.
            if (position == mCurrent) {
                holder.selected.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_check_active));
            } else {
                holder.selected.setImageDrawable(null);
            }
            return view;
        }
    }

    private class ServerDescriptionComparator implements
            Comparator<ServerDescription> {
        @Override
        public int compare(ServerDescription lhs,
                           ServerDescription rhs) {
            // Orders ascending by num; 3 vs 5 gives -2. The difference must fit in an int for the
            // sign to be correct.
            return lhs.num - rhs.num;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("SellaNor", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Only the paywall request is handled here; other codes are logged and passed to super.
        if (requestCode == PAYWALL_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                data.getStringExtra("from");
                mIsPremium = true;
                if (premiumListener != null)
                    premiumListener.gotIsPremium();
                // Relies on the paywall having been opened from the options dialog's subscription
                // action, which sets both changeCountryAction and connectOptionsDialog.
                changeCountryAction.run();
                connectOptionsDialog.cancel();
            }
            // Cleared on every paywall result, so a cancelled purchase drops the pending country
            // change.
            changeCountryAction = null;
        } else {
            Log.d("SellaNor", "onActivityResult handled by IABUtil.");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The positive button dismisses the dialog and asks the listener to show the upgrade table;
     * the negative button only dismisses it.
     */
    private void showPremiumServerDlg() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.premium_server_update_dlg)
                .setPositiveButton(R.string.premium_server_update_dlg_pos_btn,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mSelectedListener.onShowUpgradeTable();
                            }
                        })
                .setNegativeButton(R.string.premium_server_update_dlg_neg_btn,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }
}
