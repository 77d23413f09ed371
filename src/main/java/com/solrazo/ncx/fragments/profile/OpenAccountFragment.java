/*
 * Collects the details for a new account with the currently selected broker and submits them to
 * the client service in the background. The screen shows the broker's label and logo from the
 * Broker singleton, so it expects a current broker before it is opened, as
 * LoginFragment.openAccount checks. createAccount validates the form and sends a new Client with
 * this fragment as the callback. receiveObjectResponse then reports the server's answer and
 * returns to the home view on success. Terms and conditions open in a WebViewActivity when the
 * broker supplies a URL.
 */
package com.solrazo.ncx.fragments.profile;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import com.solrazo.ncx.activity.WebViewActivity;
import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.ServerResponse;
import com.solrazo.ncx.domain.ebroker.Broker;
import com.solrazo.ncx.domain.ebroker.Client;
import com.solrazo.ncx.util.Base64;
import com.solrazo.ncx.util.StringDateUtil;

import java.util.List;

public class OpenAccountFragment extends Fragment implements AsyncResponse {
	public static final String TAG = OpenAccountFragment.class.getSimpleName();
	
    /**
     * Shown while the create-account request runs and hidden first thing in receiveObjectResponse.
     */
    private ProgressBar mProgressBar;


	public OpenAccountFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.OpenAccount_Title));
        
        View view = inflater.inflate(R.layout.open_account, container, false);
        
        ImageView brokerLogo = (ImageView) view.findViewById(R.id.brokerLogo);
        Button selectBroker = (Button) view.findViewById(R.id.selectBroker);
        // There is no null check here; the broker must already be set when this fragment is
        // created.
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
		// Uses the same sizing as the login screen: the minimum height is a sixth of the screen
		// height and the minimum width is half its width, for example 320 by 540 on a 1920 by 1080
		// display.
		brokerLogo.setMinimumHeight(metrics.heightPixels/6); 
		brokerLogo.setMinimumWidth (metrics.widthPixels/2); 

		brokerLogo.setImageBitmap(logoImage);
		brokerLogo.requestLayout();
		
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBarLogin);
        mProgressBar.setVisibility(View.INVISIBLE);
		

        Button button = (Button) view.findViewById(R.id.createAccount);
        button.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
              createAccount();
          }
        });
        
        button = (Button) view.findViewById(R.id.termsAndConditions);
        button.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
        	  termsAndConditions();
          }
        });

        return view;
    }
	
    /**
     * Reads all six fields from the view at click time, so the values the user has typed are the
     * ones used. The broker checks come first, then the form checks.
     */
    public void createAccount() {
    	String firstName = ((EditText) getView().findViewById(R.id.firstName))
    			.getText().toString();
    	String lastName = ((EditText) getView().findViewById(R.id.lastName))
    			.getText().toString();
    	String emailAddress = ((EditText) getView().findViewById(R.id.emailAddress))
    			.getText().toString();
    	String phone = ((EditText) getView().findViewById(R.id.mobilePhone))
    			.getText().toString();
    	String username = ((EditText) getView().findViewById(R.id.username))
    			.getText().toString();
    	String password = ((EditText) getView().findViewById(R.id.password))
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
    	if (! StringDateUtil.isValidInput(firstName) ||
    		! StringDateUtil.isValidInput(lastName) ||
    		! StringDateUtil.isValidInput(emailAddress) ||
    		! StringDateUtil.isValidInput(phone) ||
    		! StringDateUtil.isValidInput(username) ||
    		! StringDateUtil.isValidInput(password) ||
    		! StringDateUtil.isValidEmailAddress(emailAddress) ||
    		! StringDateUtil.isValidPhoneNumber(phone)) {
    		  		
    		// Inside the failing branch only one message is chosen: a bad email wins over a bad
    		// phone, which wins over the generic incomplete-form message. For example, an empty
    		// last name with a valid email and phone shows PleaseCompleteTheForm.
    		if (! StringDateUtil.isValidEmailAddress(emailAddress)) {
    	   		StringDateUtil.displayApplicationMessage(
    					getActivity().getString(R.string.AppValidationError),
    					getActivity().getString(R.string.InvalidEmailAddress), 
    					getActivity());
    		}
    		else
    		if (! StringDateUtil.isValidPhoneNumber(phone)) {
    	   		StringDateUtil.displayApplicationMessage(
    					getActivity().getString(R.string.AppValidationError),
    					getActivity().getString(R.string.InvalidPhoneNumber), 
    					getActivity());
    		}
    		else {
    	   		StringDateUtil.displayApplicationMessage(
    					getActivity().getString(R.string.AppValidationError),
    					getActivity().getString(R.string.PleaseCompleteTheForm), 
    					getActivity());
    		}
    	}
    	else {
    		Client clientInterface = Client.getInstance();
    		// Client.getInstance is the service that sends the request, while newClient builds the
    		// separate record that is filled with the form values.
    		Client client = Client.newClient();
    		client.setFirstName(firstName);
    		client.setLastName(lastName);
    		client.setCellPhone(phone);
    		client.setEmailAddress1(emailAddress);
    		client.setUsername(username);
    		client.setPassword(password);
  		    
		    mProgressBar.setVisibility(View.VISIBLE);
			// Keyboard hiding may fail, for instance when no view has focus; the exception is
			// ignored so the request is still sent.
			try {
				InputMethodManager imm = 
						(InputMethodManager)getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
					getActivity().getCurrentFocus().getWindowToken(), 0);
			}
			catch (Exception ex) {}
			// This fragment receives the outcome in receiveObjectResponse.
			clientInterface.createAccountForBroker(client, this);
    	}
		
    }
    
    /**
     * Does nothing, and shows no message, when there is no broker or its terms URL is null or
     * rejected by isValidString.
     */
    public void termsAndConditions() {
    	Broker selectedBroker = Broker.getInstance().currentBroker();
	 		if (selectedBroker != null &&
	 		selectedBroker.getTermsAndConditionsURL() != null &&
	 		StringDateUtil.isValidString(selectedBroker.getTermsAndConditionsURL())) {
	 			Intent intent = new Intent(getActivity(), WebViewActivity.class);
	 			intent.setData(Uri.parse(selectedBroker.getTermsAndConditionsURL()));
	 			startActivity(intent);
	 		}
    }


	/**
	 * A null result means the request failed, and the generic error message is shown.
	 */
	@Override
	public void receiveObjectResponse(MTraderDocument result) {
		mProgressBar.setVisibility(View.INVISIBLE);
		if (result == null) {
    		StringDateUtil.displayApplicationMessage(
    				getActivity().getString(R.string.AppValidationError),
    				getActivity().getString(R.string.error_message), 
    				getActivity());
    	}
    	else {
    		// Once the fragment is detached, the response is dropped before anything that needs
    		// the activity.
    		if (! isAdded()) {
    			return;
    		}
    		// Only ServerResponse results are handled; any other non-null result just leaves the
    		// progress bar hidden and the screen unchanged.
    		if (result instanceof ServerResponse) {
    			ServerResponse serverResponse = (ServerResponse)result;
    			if (serverResponse.isSuccess()) {
    
	    			// On success the server's message text is shown as the new account ID before
	    			// returning to the home view.
	    			StringDateUtil.displayApplicationMessage(
	    				null,
	    				"Your account with ID # " + serverResponse.getMessage() + 
	    				" has been created. Check your email for further instructions. ", 
	    				getActivity());
	    			((MainActivity) getActivity()).displayView(0);
    			}
    			else {
    				// The failure text is passed through formatServerResponseMessage and shown in
    				// brackets, and the user stays on the form to correct it.
    				StringDateUtil.displayApplicationMessage(
    		    		null,
    		    		"Error creating your account - [" +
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
