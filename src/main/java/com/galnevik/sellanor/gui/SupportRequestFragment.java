/*
 * Collects an email and a message, checks them when the send button is pressed, and hands valid
 * input to the host activity through OnSendSupportRequest. onAttach casts the host to
 * MainActivity, so attaching to any other activity throws ClassCastException. The nested task
 * handles the network side. It builds a GET URL from a base address, sends the request off the
 * main thread, and reports the outcome in a toast.
 */
package com.galnevik.sellanor.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.sellanor.sellanor.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class SupportRequestFragment extends  Fragment implements View.OnClickListener  {
	
	private OnSendSupportRequest mSendListener;

	public interface OnSendSupportRequest {
		void onSendRequest(String email, String message);
	}
	
	private EditText mEMail;
	private EditText mMessage;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mSendListener = (MainActivity)activity;
	}

	@Override
	public void onStop() {
		// Hides the soft keyboard for whichever view holds focus, if any, before the fragment
		// stops.
		View view = getActivity().getCurrentFocus(); 
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		super.onStop();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_support_request, null);
		
		rootView.findViewById(R.id.sup_req_send_btn).setOnClickListener(this);
		
		mEMail = rootView.findViewById(R.id.sup_req_email);
		mMessage = rootView.findViewById(R.id.sup_req_msg);
		
		// Paired with makeTranslucent on the same root view in onDestroyView.
		GuiUtils.makeOpaque(rootView);
		return rootView;
	}
	
	@Override
	public final void onDestroyView() {
		GuiUtils.makeTranslucent(getView());
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if (mEMail.getText().toString().contains("@") && mEMail.getText().toString().contains(".") &&
				mEMail.getText().length() >= 5 && mMessage.getText().length() >= 50) {
			mSendListener.onSendRequest(mEMail.getText().toString(), mMessage.getText().toString());
		} else {
			AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
			d.setMessage("Please enter valid email and at least 50 symbols message").setPositiveButton(
					android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		}
	}
	
	/**
	 * Expects data[0] the token, data[1] the email (may be null) and data[2] the message (must not
	 * be null). A null email is formatted as the text "null". A toast tells whether it was sent.
	 */
	public static class SendSupportRequesttask extends AsyncTask<String, Void, Boolean> {
		
		String mBaseUrl;
		private final Context mContext;
		
		public SendSupportRequesttask(Context context, String baseUrl) {
			// Keeps the application context, so the toast shown after the task does not hold the
			// fragment's activity.
			mContext = context.getApplicationContext();
			// baseUrl is joined directly to the path. The three %s slots take the token, the email
			// and the message, in that order.
			mBaseUrl = baseUrl + "support-request?token=%s&email=%s&message=%s"; 
		}
		
		@Override
		protected Boolean doInBackground(String... data) {
			try {
				String encodedEmail = data[1] != null ? URLEncoder.encode(data[1], "UTF-8") : null;
				String encodedMessage = URLEncoder.encode(data[2], "UTF-8");
				URL url = new URL(String.format(mBaseUrl, data[0], encodedEmail, encodedMessage));
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				try {
					// Reading the response code is what sends the request. Any status counts as
					// sent; only a thrown exception gives false.
					connection.getResponseCode();
				}
				finally {
					// Runs even when reading the code throws, so the connection is released on
					// both paths.
					connection.disconnect();
				}
				return true;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean sent) {
			// Runs on the main thread, so the toast can be shown here.
			Toast.makeText(mContext, sent ? "Your message has been sent" : mContext.getString(R.string.error_request_msg), Toast.LENGTH_LONG).show();
		}
	}
}
