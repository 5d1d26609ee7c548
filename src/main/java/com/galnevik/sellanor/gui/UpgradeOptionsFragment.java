/*
 * Lets the user submit a code, sent with a token from the fragment's arguments to a server
 * endpoint, and reports the outcome. A click checks the text field and starts SendCodeTask. The
 * task builds the request URL from the injected URLOptionResolver, reads the response body off the
 * main thread and hands it to mSendingCodeResult through a weak reference. That listener picks an
 * error dialog, a confirmation dialog or the host's onPlanUpgraded callback. The task relies on
 * urlOptionResolver, which is filled in onAttach.
 */
package com.galnevik.sellanor.gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sellanor.sellanor.R;
import com.galnevik.sellanor.Application;
import com.galnevik.sellanor.network.URLOptionResolver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeOptionsFragment extends Fragment implements View.OnClickListener {
    public static final String TOKEN_KEY = "tokenkey";
    private EditText mCodeField;

    @Inject
    URLOptionResolver urlOptionResolver;

    @Override
    public void onAttach(Context context) {
        // Fills urlOptionResolver, which doInBackground reads, before super.onAttach, so the field
        // is set ahead of every later lifecycle step.
        Application.getAppComponent().inject(this);
        super.onAttach(context);
        // The host must be MainActivity, or the cast throws ClassCastException; it is kept as the
        // OnUpgradePlanListener that is told when the upgrade succeeds.
        mUpgradeListener = (MainActivity) context;
    }

    private OnUpgradePlanListener mUpgradeListener;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_upgrade_options,null);
        ((TextView) view.findViewById(R.id.upgrade_opt_connect_btn)).setOnClickListener(this);
        mCodeField = (EditText) view.findViewById(R.id.supreq_email);
        // Paired with makeTranslucent in onDestroyView, so each view handled here is handled again
        // when it is torn down.
        GuiUtils.makeOpaque(view);
        return view;
    }

    @Override
    public final void onDestroyView() {
        GuiUtils.makeTranslucent(getView());
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // An empty field shows the generic request error and sends nothing; whitespace-only text
        // is not empty and is sent.
        if(mCodeField.getText().toString().isEmpty()){
            showErrorDialog(getString(R.string.error_request_msg));
        }else {
            // Runs on the thread pool instead of the default serial executor, so the request is
            // not queued behind other AsyncTasks. The token is read from the arguments under
            // TOKEN_KEY, so the fragment must be created with arguments; the typed text becomes
            // the second parameter and is URL-encoded in the task.
            new SendCodeTask(getActivity(), mSendingCodeResult).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    getArguments().getString(TOKEN_KEY), mCodeField.getText().toString());
        }
    }

    /**
     * Receives the body from SendCodeTask on the main thread; the fragment keeps this strong
     * reference because the task holds the listener only weakly.
     */
    private OnResiveResultListener mSendingCodeResult = new OnResiveResultListener() {
        @Override
        public void onResive(String result) {
            try {
                // A body of exactly "[]" arrives as "[]\n", because each line read gets the line
                // separator appended, and counts as success with no dialog.
                if(result.equals("[]\n")){
                    mUpgradeListener.onPlanUpgraded();
                    return;
                }
                // An empty result, from a failed or non-200 request, throws JSONException here, and
                // the user is told that the request failed.
                JSONObject object = new JSONObject(result);
                // A JSON object with an "error" key shows the server's message; any other object
                // counts as success and is confirmed by a dialog before the host is notified.
                if(object.has("error")){
                    showErrorDialog(object.getString("error"));
                }else {
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.upgrade_complited)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mUpgradeListener.onPlanUpgraded();
                                }
                            }).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // The result can arrive after the fragment was detached, when getString would
                // throw.
                if (isAdded())
                    showErrorDialog(getString(R.string.error_request_msg));
            }
        }
    };

    private void showErrorDialog(String msg){
        new AlertDialog.Builder(getActivity()).setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private interface OnResiveResultListener{
        void onResive(String result);
    }

    /**
     * Implemented by the host activity and called once the server has accepted the code.
     */
    public interface OnUpgradePlanListener{
        void onPlanUpgraded();
    }

    private final class SendCodeTask extends AsyncTask<String, Void, String> {
        private String mBaseUrl;
        /**
         * If the listener has been collected by the time the request ends, onPostExecute drops the
         * result.
         */
        private final WeakReference<OnResiveResultListener> mListener;
        private Context mContext;
        private ProgressDialog mPrgDialog;

        SendCodeTask(Context context, OnResiveResultListener listener){
            mListener = new WeakReference<OnResiveResultListener>(listener);
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Created on the main thread with the activity given at construction and dismissed in
            // onPostExecute, so it covers the whole request.
            mPrgDialog = new ProgressDialog(mContext);
            mPrgDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Built on each run, so the resolver's current base is used; the two %s receive the
            // token and the encoded code.
            mBaseUrl = urlOptionResolver.getTunOpt() + "make-union?token=%s&code=%s";
            HttpURLConnection urlConnection = null;
            StringBuffer stringBuffer = null;
            try{
                // Only the code is URL-encoded and the token is inserted as is; for example the
                // code "a b&c" becomes "a+b%26c".
                URL url = new URL(String.format(mBaseUrl, params[0], URLEncoder.encode(params[1], "UTF-8")));
                urlConnection = (HttpURLConnection)url.openConnection();
                // Any other status leaves stringBuffer null, so an empty string is returned, which
                // the listener turns into the request error.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    stringBuffer = new StringBuffer("");
                    String line = "";
                    String NL = System.getProperty("line.separator");
                    while ((line = reader.readLine()) != null) {
                        // Every line, including the last, is followed by the separator, so a body
                        // "{}" comes back as "{}" plus one separator.
                        stringBuffer.append(line).append(NL);
                    }
                    reader.close();
                }
            }catch(IOException e){
                // A failure while reading keeps the partial text in stringBuffer; a failure before
                // the status check leaves it null.
                e.printStackTrace();
            }finally {
                if (urlConnection != null) {
                    // Releases the connection whether or not reading succeeded.
                    urlConnection.disconnect();
                }
            }

            // Whatever was read before a failure is still handed on
            return stringBuffer != null ? stringBuffer.toString() : "";
        }

        @Override
        protected void onPostExecute(String result) {
            mPrgDialog.dismiss();
            if(mListener != null){
                OnResiveResultListener listener = mListener.get();
                if(listener != null){
                    listener.onResive(result);
                }
            }
        }
    }
}
