/*
 * Shows a screen where the user asks the server for a numeric code and then sees it in place of
 * the request button. A click starts SendCodeRequestTask with the token from the fragment's
 * arguments and a base URL from the injected URLOptionResolver. The task reads the HTTP body on a
 * pool thread and hands it back on the main thread to mSendingCodeResult. That listener parses the
 * JSON and either shows the code or an error dialog. The resolver is injected in onAttach, before
 * any click can use it.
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

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class NewDeviceFragment extends Fragment {
    /**
     * Argument key for the token; the click handler reads it from getArguments(), so the fragment
     * must be created with arguments holding this key.
     */
    public static final String TOKEN_KEY = "tokenkey";
    /**
     * Set by the app component in onAttach; its getTunOpt() value is the base URL the code request
     * is appended to.
     */
    @Inject
    URLOptionResolver urlOptionResolver;

    public NewDeviceFragment() {
    }

    private TextView mGetCode;
    private TextView mCodeVal;
    private View mContainer;
    private TextView mGetCodeNote;

    /**
     * Held in a field so the task's weak reference to it stays reachable as long as the fragment
     * lives; it runs on the main thread from onPostExecute.
     */
    private OnResiveResultListener mSendingCodeResult = new OnResiveResultListener() {
        @Override
        public void onResive(String json) {
            try {
                // The body is rebuilt line by line with the platform separator appended, so a bare
                // "[]" reply arrives as "[]\n" and is ignored. An empty string from a failed
                // request fails parsing and ends in the catch, which shows an error dialog.
                if (json.equals("[]\n")) {
                    return;
                }
                JSONObject jsonResult = new JSONObject(json);
                // A reply with "error" only shows that message; otherwise "code" must hold an int,
                // so {"code":4821} displays "4821" and a reply lacking "code" throws and lands in
                // the catch below.
                if (jsonResult.has("error")) {
                    String errorString = jsonResult.getString("error");
                    showErrorDialog(errorString);
                } else {
                    int resultCode = jsonResult.getInt("code");
                    mCodeVal.setText(Integer.toString(resultCode));
                    // The code container and the note appear and the request button goes away, so
                    // the code takes the button's place.
                    mContainer.setVisibility(View.VISIBLE);
                    mGetCodeNote.setVisibility(View.VISIBLE);
                    mGetCode.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // getString needs an attached fragment, and the reply can arrive after the
                // fragment has been detached.
                if (isAdded())
                    showErrorDialog(getString(R.string.error_request_msg));
            }
        }


    };

    @Override
    public void onAttach(Context context) {
        // Injection runs before super.onAttach so urlOptionResolver is set before any later
        // lifecycle step or click reads it.
        Application.getAppComponent().inject(this);
        super.onAttach(context);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_device, null);
        mGetCode = rootView.findViewById(R.id.new_dev_get_code_btn);
        mGetCode.setOnClickListener((View v) -> {
            // Each click starts a new task; the activity is the context for its progress dialog.
            SendCodeRequestTask task = new SendCodeRequestTask(getActivity(), urlOptionResolver.getTunOpt(), mSendingCodeResult);
            // THREAD_POOL_EXECUTOR runs the request alongside other AsyncTasks instead of queuing
            // it behind them on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getArguments().getString(TOKEN_KEY));
        });
        mCodeVal = rootView.findViewById(R.id.new_dev_code_val);
        mContainer = rootView.findViewById(R.id.code_response);
        mGetCodeNote = rootView.findViewById(R.id.new_dev_note);
        // Paired with makeTranslucent in onDestroyView, so the effect lasts only while this view
        // exists.
        GuiUtils.makeOpaque(rootView);
        return rootView;
    }

    @Override
    public final void onDestroyView() {
        GuiUtils.makeTranslucent(getView());
        super.onDestroyView();
    }

    private interface OnResiveResultListener {
        void onResive(String json);
    }

    /**
     * Performs one GET per instance and keeps only weak references, so a pending request does not
     * keep the activity or the listener alive.
     */
    private final class SendCodeRequestTask extends AsyncTask<String, Void, String> {
        private final WeakReference<OnResiveResultListener> mListener;
        private WeakReference<Context> mContext;
        private ProgressDialog mPrgDialog;
        private String mBaseUrl;

        SendCodeRequestTask(Context context, String baseUrl, OnResiveResultListener listener) {
            mListener = new WeakReference<>(listener);
            mContext = new WeakReference<>(context);
            // The %s is filled with the token in doInBackground; a base of B and a token of abc
            // give B + "gen-unioncode?token=abc".
            mBaseUrl = baseUrl + "gen-unioncode?token=%s";
        }

        @Override
        protected void onPreExecute() {
            Context context = mContext.get();
            // If the context has been collected, no progress dialog is shown.
            if (context == null) {
                return;
            }
            mPrgDialog = new ProgressDialog(context);
            mPrgDialog.show();
        }


        @Override
        protected String doInBackground(String... params) {
            StringBuffer response = null;
            HttpURLConnection urlConnection = null;
            try {
                // Only the first parameter is used, and it must be the token.
                URL url = new URL(String.format(mBaseUrl, params[0]));
                urlConnection = (HttpURLConnection) url.openConnection();
                // Only a 200 response is read; any other status, or an IOException, leaves
                // response null so the method returns "".
                if (urlConnection.getResponseCode() == 200) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));
                    response = new StringBuffer("");
                    String inputLine;
                    String lineSeparator = System.getProperty("line.separator");
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                        // A separator follows every line, including the last, which is why the
                        // listener compares against "[]\n".
                        response.append(lineSeparator);
                    }
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // An empty string stands for failure; the listener's JSON parse rejects it and shows
            // the generic error.
            return response == null ? "" : response.toString();

        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread and closes the spinner before the listener can open a
            // dialog.
            mPrgDialog.dismiss();
            OnResiveResultListener listener = mListener.get();
            if (listener != null) {
                listener.onResive(result);
            }
        }
    }

    /**
     * Builds a message dialog whose single OK button only dismisses it.
     */
    private void showErrorDialog(String errorMessage) {
        new AlertDialog.Builder(getActivity()).setMessage(errorMessage)
                .setPositiveButton(android.R.string.ok, (DialogInterface dialogInterface, int i) -> dialogInterface.dismiss())
                .show();
    }
}
