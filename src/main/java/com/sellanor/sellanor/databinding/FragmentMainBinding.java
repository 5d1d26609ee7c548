/*
 * Gives typed access to the twenty-nine child views of the fragment_main layout plus its
 * RelativeLayout root. inflate inflates that layout, optionally adds it to a parent, and passes
 * the root to bind; bind can also be called on a tree inflated elsewhere from the same layout.
 * bind looks each id up below the root in the order of the fields. It stops at the first id that
 * is absent and throws with its resource name, and otherwise passes every view to the private
 * constructor. The resulting object holds only final references into that one tree and has no
 * other state.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class FragmentMainBinding implements ViewBinding {
    /**
     * Root of the inflated tree; its type comes from the cast in bind, so the layout's top element
     * must be a RelativeLayout.
     */
    @NonNull
    private final RelativeLayout rootView;

    /**
     * Each public field is filled once by the constructor with a view bind has already checked for
     * null, so callers can use them without null checks for as long as they hold the binding.
     */
    @NonNull
    public final ImageView blocedSitesIco;

    @NonNull
    public final TextView blocedSitesTxt;

    /**
     * Typed as plain View, so the lookup for click_acceptor accepts a view of any class, unlike
     * the other fields, which require a specific widget type.
     */
    @NonNull
    public final View clickAcceptor;

    @NonNull
    public final ImageView conBtnStatusImg;

    /**
     * The three con_btn_status_text views are separate TextViews with separate ids; each has its
     * own lookup and its own null check in bind, and any one of them missing fails the whole
     * binding.
     */
    @NonNull
    public final TextView conBtnStatusText;

    @NonNull
    public final TextView conBtnStatusText2;

    @NonNull
    public final TextView conBtnStatusText3;

    @NonNull
    public final RelativeLayout connectBtnContainer;

    @NonNull
    public final TextView connectThroughLbl;

    /**
     * connectionConnectContainer, connectionDisconnectFrame and connectionProgessFrame are all
     * LinearLayouts looked up independently; the binding holds all three at once and does not
     * choose between them.
     */
    @NonNull
    public final LinearLayout connectionConnectContainer;

    @NonNull
    public final LinearLayout connectionDisconnectFrame;

    @NonNull
    public final LinearLayout connectionProgessFrame;

    @NonNull
    public final ImageView connectionStatusBtn;

    @NonNull
    public final RelativeLayout currentServerContainer;

    @NonNull
    public final TextView currentServerLbl;

    @NonNull
    public final TextView freeMbBtn;

    @NonNull
    public final ImageView imageView1;

    /**
     * Unlike unsafeWifiIco, this field is a TextView, so the view under unsafe_apps_ico must be a
     * TextView or a subclass, and callers get only TextView methods on it.
     */
    @NonNull
    public final TextView unsafeAppsIco;

    @NonNull
    public final TextView unsafeAppsTxt;

    @NonNull
    public final ImageView unsafeWifiIco;

    @NonNull
    public final TextView unsafeWifiTxt;

    /**
     * Looked up by R.id.upgrade_btn, an id the free traffic layout also uses; bind searches only
     * under its own root, so a view with the same id in another tree is never picked up.
     */
    @NonNull
    public final TextView upgradeBtn;

    @NonNull
    public final LinearLayout upgradeBtnsLo;

    @NonNull
    public final TextView vpnAccessVal;

    @NonNull
    public final TextView vpnDataVal;

    @NonNull
    public final LinearLayout vpnPlanLblsContainer;

    /**
     * Typed as TableLayout, so the view under vpn_plan_lbls_lo must be a TableLayout or a
     * subclass; a plain LinearLayout there would fail the assignment in bind.
     */
    @NonNull
    public final TableLayout vpnPlanLblsLo;

    @NonNull
    public final TextView vpnPlanVal;

    @NonNull
    public final RelativeLayout vpnTargetsLo;

    /**
     * Private: bind is the only caller, and it passes arguments in exactly this parameter order,
     * so adding a view means changing the fields, this parameter list, the assignments and the
     * call in bind together.
     */
    private FragmentMainBinding(@NonNull RelativeLayout rootView, @NonNull ImageView blocedSitesIco,
            @NonNull TextView blocedSitesTxt, @NonNull View clickAcceptor, @NonNull ImageView conBtnStatusImg,
            @NonNull TextView conBtnStatusText, @NonNull TextView conBtnStatusText2,
            @NonNull TextView conBtnStatusText3, @NonNull RelativeLayout connectBtnContainer,
            @NonNull TextView connectThroughLbl,
            @NonNull LinearLayout connectionConnectContainer,
            @NonNull LinearLayout connectionDisconnectFrame,
            @NonNull LinearLayout connectionProgessFrame, @NonNull ImageView connectionStatusBtn,
            @NonNull RelativeLayout currentServerContainer, @NonNull TextView currentServerLbl,
            @NonNull TextView freeMbBtn, @NonNull ImageView imageView1,
            @NonNull TextView unsafeAppsIco, @NonNull TextView unsafeAppsTxt,
            @NonNull ImageView unsafeWifiIco, @NonNull TextView unsafeWifiTxt,
            @NonNull TextView upgradeBtn,
            @NonNull LinearLayout upgradeBtnsLo, @NonNull TextView vpnAccessVal,
            @NonNull TextView vpnDataVal,
            @NonNull LinearLayout vpnPlanLblsContainer, @NonNull TableLayout vpnPlanLblsLo,
            @NonNull TextView vpnPlanVal, @NonNull RelativeLayout vpnTargetsLo) {
        this.rootView = rootView;
        this.blocedSitesIco = blocedSitesIco;
        this.blocedSitesTxt = blocedSitesTxt;
        this.clickAcceptor = clickAcceptor;
        this.conBtnStatusImg = conBtnStatusImg;
        this.conBtnStatusText = conBtnStatusText;
        this.conBtnStatusText2 = conBtnStatusText2;
        this.conBtnStatusText3 = conBtnStatusText3;
        this.connectBtnContainer = connectBtnContainer;
        this.connectThroughLbl = connectThroughLbl;
        this.connectionConnectContainer = connectionConnectContainer;
        this.connectionDisconnectFrame = connectionDisconnectFrame;
        this.connectionProgessFrame = connectionProgessFrame;
        this.connectionStatusBtn = connectionStatusBtn;
        this.currentServerContainer = currentServerContainer;
        this.currentServerLbl = currentServerLbl;
        this.freeMbBtn = freeMbBtn;
        this.imageView1 = imageView1;
        this.unsafeAppsIco = unsafeAppsIco;
        this.unsafeAppsTxt = unsafeAppsTxt;
        this.unsafeWifiIco = unsafeWifiIco;
        this.unsafeWifiTxt = unsafeWifiTxt;
        this.upgradeBtn = upgradeBtn;
        this.upgradeBtnsLo = upgradeBtnsLo;
        this.vpnAccessVal = vpnAccessVal;
        this.vpnDataVal = vpnDataVal;
        this.vpnPlanLblsContainer = vpnPlanLblsContainer;
        this.vpnPlanLblsLo = vpnPlanLblsLo;
        this.vpnPlanVal = vpnPlanVal;
        this.vpnTargetsLo = vpnTargetsLo;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        // Returns the RelativeLayout that bind received; it is the same object whether the binding
        // came from inflate or from a direct bind call.
        return rootView;
    }

    @NonNull
    public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut for inflation with no parent: the root gets no LayoutParams from a parent and
        // is not attached anywhere until the caller adds it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attachToRoot false so the returned view is the layout's own root,
        // which bind casts to RelativeLayout; with true, LayoutInflater would return the parent
        // instead. Passing parent still lets the inflater create LayoutParams for the root from
        // the parent's type.
        View root = inflater.inflate(R.layout.fragment_main, parent, false);
        // When attachToParent is true, parent must be non-null because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after addView, so if a required id is missing, the exception comes with the
        // root already added to parent.
        return bind(root);
    }

    @NonNull
    public static FragmentMainBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Each break leaves this labeled block and drops to the throw below; passing all
        // twenty-nine checks reaches the return inside the block, so the code after the block runs
        // only on failure.
        missingId: {
            // id is set before every lookup so that, on a break, it still holds the id that
            // failed. Example: if click_acceptor is absent, bloced_sites_ico and bloced_sites_txt
            // are found, id becomes R.id.click_acceptor, the lookup returns null, and the
            // remaining twenty-six ids are never searched.
            id = R.id.bloced_sites_ico;
            // findChildViewById returns null when no view under rootView has the id; its result is
            // generic, so a view of the wrong class surfaces as a ClassCastException on this
            // assignment, not as the missing-view error.
            ImageView blocedSitesIco = ViewBindings.findChildViewById(rootView, id);
            if (blocedSitesIco == null) {
                break missingId;
            }

            id = R.id.bloced_sites_txt;
            TextView blocedSitesTxt = ViewBindings.findChildViewById(rootView, id);
            if (blocedSitesTxt == null) {
                break missingId;
            }

            id = R.id.click_acceptor;
            View clickAcceptor = ViewBindings.findChildViewById(rootView, id);
            if (clickAcceptor == null) {
                break missingId;
            }

            id = R.id.con_btn_status_img;
            ImageView conBtnStatusImg = ViewBindings.findChildViewById(rootView, id);
            if (conBtnStatusImg == null) {
                break missingId;
            }

            id = R.id.con_btn_status_text;
            TextView conBtnStatusText = ViewBindings.findChildViewById(rootView, id);
            if (conBtnStatusText == null) {
                break missingId;
            }

            id = R.id.con_btn_status_text2;
            TextView conBtnStatusText2 = ViewBindings.findChildViewById(rootView, id);
            if (conBtnStatusText2 == null) {
                break missingId;
            }

            id = R.id.con_btn_status_text3;
            TextView conBtnStatusText3 = ViewBindings.findChildViewById(rootView, id);
            if (conBtnStatusText3 == null) {
                break missingId;
            }

            id = R.id.connect_btn_container;
            RelativeLayout connectBtnContainer = ViewBindings.findChildViewById(rootView, id);
            if (connectBtnContainer == null) {
                break missingId;
            }

            id = R.id.connect_through_lbl;
            TextView connectThroughLbl = ViewBindings.findChildViewById(rootView, id);
            if (connectThroughLbl == null) {
                break missingId;
            }

            id = R.id.connection_connect_container;
            LinearLayout connectionConnectContainer = ViewBindings.findChildViewById(rootView, id);
            if (connectionConnectContainer == null) {
                break missingId;
            }

            id = R.id.connection_disconnect_frame;
            LinearLayout connectionDisconnectFrame = ViewBindings.findChildViewById(rootView, id);
            if (connectionDisconnectFrame == null) {
                break missingId;
            }

            id = R.id.connection_progess_frame;
            LinearLayout connectionProgessFrame = ViewBindings.findChildViewById(rootView, id);
            if (connectionProgessFrame == null) {
                break missingId;
            }

            id = R.id.connection_status_btn;
            ImageView connectionStatusBtn = ViewBindings.findChildViewById(rootView, id);
            if (connectionStatusBtn == null) {
                break missingId;
            }

            id = R.id.current_server_container;
            RelativeLayout currentServerContainer = ViewBindings.findChildViewById(rootView, id);
            if (currentServerContainer == null) {
                break missingId;
            }

            id = R.id.current_server_lbl;
            TextView currentServerLbl = ViewBindings.findChildViewById(rootView, id);
            if (currentServerLbl == null) {
                break missingId;
            }

            id = R.id.free_mb_btn;
            TextView freeMbBtn = ViewBindings.findChildViewById(rootView, id);
            if (freeMbBtn == null) {
                break missingId;
            }

            // The same pattern repeats for every id; the order of these lookups decides which id
            // the error reports when several are absent at once.
            id = R.id.imageView1;
            ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
            if (imageView1 == null) {
                break missingId;
            }

            id = R.id.unsafe_apps_ico;
            TextView unsafeAppsIco = ViewBindings.findChildViewById(rootView, id);
            if (unsafeAppsIco == null) {
                break missingId;
            }

            id = R.id.unsafe_apps_txt;
            TextView unsafeAppsTxt = ViewBindings.findChildViewById(rootView, id);
            if (unsafeAppsTxt == null) {
                break missingId;
            }

            id = R.id.unsafe_wifi_ico;
            ImageView unsafeWifiIco = ViewBindings.findChildViewById(rootView, id);
            if (unsafeWifiIco == null) {
                break missingId;
            }

            id = R.id.unsafe_wifi_txt;
            TextView unsafeWifiTxt = ViewBindings.findChildViewById(rootView, id);
            if (unsafeWifiTxt == null) {
                break missingId;
            }

            id = R.id.upgrade_btn;
            TextView upgradeBtn = ViewBindings.findChildViewById(rootView, id);
            if (upgradeBtn == null) {
                break missingId;
            }

            id = R.id.upgrade_btns_lo;
            LinearLayout upgradeBtnsLo = ViewBindings.findChildViewById(rootView, id);
            if (upgradeBtnsLo == null) {
                break missingId;
            }

            id = R.id.vpn_access_val;
            TextView vpnAccessVal = ViewBindings.findChildViewById(rootView, id);
            if (vpnAccessVal == null) {
                break missingId;
            }

            id = R.id.vpn_data_val;
            TextView vpnDataVal = ViewBindings.findChildViewById(rootView, id);
            if (vpnDataVal == null) {
                break missingId;
            }

            id = R.id.vpn_plan_lbls_container;
            LinearLayout vpnPlanLblsContainer = ViewBindings.findChildViewById(rootView, id);
            if (vpnPlanLblsContainer == null) {
                break missingId;
            }

            id = R.id.vpn_plan_lbls_lo;
            TableLayout vpnPlanLblsLo = ViewBindings.findChildViewById(rootView, id);
            if (vpnPlanLblsLo == null) {
                break missingId;
            }

            id = R.id.vpn_plan_val;
            TextView vpnPlanVal = ViewBindings.findChildViewById(rootView, id);
            if (vpnPlanVal == null) {
                break missingId;
            }

            id = R.id.vpn_targets_lo;
            RelativeLayout vpnTargetsLo = ViewBindings.findChildViewById(rootView, id);
            if (vpnTargetsLo == null) {
                break missingId;
            }

            // The cast to RelativeLayout happens only after all lookups pass, so a wrong root type
            // is reported as a ClassCastException rather than through the missing-id message.
            return new FragmentMainBinding((RelativeLayout) rootView, blocedSitesIco, blocedSitesTxt,
                    clickAcceptor, conBtnStatusImg, conBtnStatusText, conBtnStatusText2,
                    conBtnStatusText3, connectBtnContainer, connectThroughLbl, connectionConnectContainer,
                    connectionDisconnectFrame, connectionProgessFrame, connectionStatusBtn,
                    currentServerContainer, currentServerLbl, freeMbBtn, imageView1, unsafeAppsIco,
                    unsafeAppsTxt, unsafeWifiIco, unsafeWifiTxt, upgradeBtn, upgradeBtnsLo,
                    vpnAccessVal, vpnDataVal, vpnPlanLblsContainer, vpnPlanLblsLo, vpnPlanVal,
                    vpnTargetsLo);
        }
        // getResourceName gives the package:type/entry form, such as <package>:id/vpn_targets_lo,
        // so the message names the layout id instead of a raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        // Reached only through a break; it means the tree passed in does not contain every id this
        // class requires, for example when bind is given a root from another layout.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
