/*
 * Sends a password recovery request for a username under the currently selected broker and reports
 * the outcome. The screen reads the broker's label and logo from the Broker singleton when it is
 * created, so a current broker must already be set, as LoginFragment.forgotPassword ensures.
 * recoverPassword validates the input and calls the client service with this fragment as the
 * callback. receiveObjectResponse then shows success and returns to the home view, or shows the
 * server's error.
 */
package com.solrazo.ncx.fragments.profile;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.solrazo.ncx.R;
import com.solrazo.ncx.activity.MainActivity;
import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.ServerResponse;
import com.solrazo.ncx.domain.ebroker.Broker;
import com.solrazo.ncx.domain.ebroker.Client;
import com.solrazo.ncx.util.Base64;
import com.solrazo.ncx.util.StringDateUtil;

import java.util.List;

public class RecoverPasswordFragment extends Fragment implements AsyncResponse {
	public static final String TAG = RecoverPasswordFragment.class.getSimpleName();
	
    /**
     * Shown only while the recovery request is pending.
     */
    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.RecoverPassword_Title));

    	View view = inflater.inflate(R.layout.recover_password, container, false);
        
        ImageView brokerLogo = (ImageView) view.findViewById(R.id.brokerLogo);
        Button selectBroker = (Button) view.findViewById(R.id.selectBroker);
        // The broker is read without a null check; opening this screen with no current broker is
        // not handled here.
        Broker selectedBroker = Broker.getInstance().currentBroker();
        selectBroker.setText(selectedBroker.getLabel());
		byte[] logoBytes = Base64.decode(selectedBroker.getLogo());
		Bitmap logoImage = 
				BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
		/*
		 * Resize logo
		 */
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The logo's minimum size is a sixth of the screen height by half its width, as on the
		// other profile screens.
		brokerLogo.setMinimumHeight(metrics.heightPixels/6); 
		brokerLogo.setMinimumWidth (metrics.widthPixels/2); 

		brokerLogo.setImageBitmap(logoImage);
		brokerLogo.requestLayout();
		
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBarLogin);
        mProgressBar.setVisibility(View.INVISIBLE);

        Button button = (Button) view.findViewById(R.id.recoverPassword);
        button.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
              recoverPassword();
          }
        });
         return view;
    }
    
    
    /**
     * Validation runs in order: no broker, then an inactive broker, then a username that
     * isValidInput rejects. Only when all checks pass is the progress bar shown and the request
     * sent.
     */
    public void recoverPassword() {
    	String username = ((EditText) getView().findViewById(R.id.username))
    			.getText().toString();
    	Broker selectedBroker = Broker.getInstance().currentBroker();
		if (selectedBroker == null) {
	 		StringDateUtil.displayApplicationMessage(
 				getActivity().getString(R.string.AppValidationError),
 				getActivity().getString(R.string.SpecifyYourBroker), 
 				getActivity());
		}
		else
		if (selectedBroker.getActive() == false) {
			StringDateUtil.displayApplicationMessage(
				getActivity().getString(R.string.AppValidationError),
				getActivity().getString(R.string.BrokerNotActive), 
				getActivity());
		}
    	else
     	if (! StringDateUtil.isValidInput(username)) {
    		  		
    		StringDateUtil.displayApplicationMessage(
    					getActivity().getString(R.string.AppValidationError),
    					getActivity().getString(R.string.PleaseCompleteTheForm), 
    					getActivity());
    		
    	}
    	else {
    		Client clientInterface = Client.getInstance();
     		
		    mProgressBar.setVisibility(View.VISIBLE);
			// Keyboard hiding is best effort, and its exceptions are ignored so the request still
			// goes out.
			try {
				InputMethodManager imm = 
						(InputMethodManager)getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
					getActivity().getCurrentFocus().getWindowToken(), 0);
			}
			catch (Exception ex) {}
			// The result arrives later in receiveObjectResponse below.
			clientInterface.recoverPasswordForUserName(username, this);
    	}
		
    }

	@Override
	public void receiveObjectResponse(MTraderDocument result) {
		mProgressBar.setVisibility(View.INVISIBLE);
		// A null result is shown as the generic error, with no navigation.
		if (result == null) {
    		StringDateUtil.displayApplicationMessage(
    				getActivity().getString(R.string.AppValidationError),
    				getActivity().getString(R.string.error_message), 
    				getActivity());
    	}
    	else {
    		// Stops when the fragment is no longer attached, before any message or navigation that
    		// needs the activity.
    		if (! isAdded()) {
    			return;
    		}
    		// Non-ServerResponse results are ignored once the progress bar is hidden.
    		if (result instanceof ServerResponse) {
    			ServerResponse serverResponse = (ServerResponse)result;
    			if (serverResponse.isSuccess()) {
    
	    			// On success the confirmation is shown and the app returns to the home view,
	    			// index 0.
	    			StringDateUtil.displayApplicationMessage(
	    				null,
	    				"Your password recovery request has been processed. " + 
	    				"Check your email for further instructions. ", 
	    				getActivity());
	    			((MainActivity) getActivity()).displayView(0);
    			}
    			else {
    				// On failure the formatted server message is shown in brackets, and the user
    				// stays on this screen to retry.
    				StringDateUtil.displayApplicationMessage(
    		    		null,
    		    		"Error recovering your password - [" +
    		    			StringDateUtil.formatServerResponseMessage(
    		    					serverResponse.getMessage()) + "]", 
    		    		getActivity());
    			}
    		}
					  		
    	}

	}

	@Override
	public void receiveListResponse(List results) {
		// Nothing to do here
	}
}
