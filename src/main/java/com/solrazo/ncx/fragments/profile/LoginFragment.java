/*
 * Drives the sign-in screen. It restores the last username and broker from the private user
 * settings, lets the user pick a broker or move to account opening and password recovery, and
 * sends credentials to the client service in the background. Every action that reaches the server
 * first requires a current broker in the Broker singleton that is also active. Two async callbacks
 * run here: the fragment itself receives the login result, which is saved to settings before
 * returning to the home view, and the inner GetSelectedBrokerData receives the restored broker,
 * stores it in the singleton and shows its label and logo.
 */
package com.solrazo.ncx.fragments.profile;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.solrazo.ncx.domain.ebroker.Broker;
import com.solrazo.ncx.domain.ebroker.Client;
import com.solrazo.ncx.fragments.broker.BrokerFragment;
import com.solrazo.ncx.util.Base64;
import com.solrazo.ncx.util.Constants;
import com.solrazo.ncx.util.StringDateUtil;
import com.solrazo.ncx.util.WebServiceUtil;

import java.util.List;

public class LoginFragment extends Fragment implements AsyncResponse {
	public static final String TAG = LoginFragment.class.getSimpleName();
	
    /**
     * Views are looked up once in onCreateView and reused by loginUser and by the broker callback,
     * so they are only valid while the current view exists.
     */
    private ImageView brokerLogo ;
    private Button selectBroker;
    private EditText username;
    private EditText password;
    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.Login_Title));
        final View view = inflater.inflate(R.layout.login, container, false);
        
        brokerLogo = (ImageView) view.findViewById(R.id.brokerLogo);
        selectBroker = (Button) view.findViewById(R.id.selectBroker);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBarLogin);
        // Hidden until a request is in flight; each callback hides it again before it handles the
        // result.
        mProgressBar.setVisibility(View.INVISIBLE);
        username = (EditText) view.findViewById(R.id.username);
        password = (EditText) view.findViewById(R.id.password);
        SharedPreferences userInfo = getActivity().getSharedPreferences(Constants.USER_INFO_SETTINGS, Context.MODE_PRIVATE);
        // Only the username is prefilled; the stored password is not put back into the form.
        if (userInfo != null && userInfo.contains(Constants.USER_INFO_USERNAME)) {
        	username.setText(userInfo.getString(Constants.USER_INFO_USERNAME, null));
        }

        Button button = (Button) view.findViewById(R.id. login);
        button.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
              loginUser();
          }
        });

        button = (Button) view.findViewById(R.id. cancel);
        button.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
              cancel();
          }
        });
        
        button = (Button) view.findViewById(R.id. selectBroker);
        button.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
              segueToBrokers();
          }
        });
 
        button = (Button) view.findViewById(R.id. forgotPassword);
        button.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
              forgotPassword();
          }
        });
        
        button = (Button) view.findViewById(R.id. openAccount);
        button.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
              openAccount();
          }
        });
        
        /*
         * Restore the previously selected broker and its logo
         */
        if (WebServiceUtil.isNetworkAvailable(getActivity())) {
        	// The broker lookup runs only with a network connection and a stored broker id;
        	// otherwise the broker label and logo stay as the layout defines them.
        	if (userInfo != null && userInfo.contains(Constants.USER_INFO_BROKER_ID)) {
            	String brokerId = userInfo.getString(Constants.USER_INFO_BROKER_ID, null);
            	GetSelectedBrokerData srv = new GetSelectedBrokerData(brokerId);
            	srv.execute();
            }
        }
        return view;
    }
	
	/**
	 * Checks run in a fixed order so the user sees one message: no broker, then an inactive
	 * broker, then an empty field. The result arrives later in receiveObjectResponse, with this
	 * fragment passed as the callback.
	 */
	public void loginUser() {
		String username = this.username.getText().toString();
		String password = this.password.getText().toString();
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
    	else {
    		// Blankness is tested on the trimmed text, but the untrimmed strings are sent, so "
    		// bob " passes and goes out with its spaces.
    		if (username.trim().length() != 0 && password.trim().length() != 0) {
    			Client clientInterface = Client.getInstance();
    			mProgressBar.setVisibility(View.VISIBLE);
    			// Hiding the keyboard is best effort; any failure, such as no view holding focus,
    			// is swallowed so the login request still goes out.
    			try {
    				InputMethodManager imm = 
    						(InputMethodManager)getActivity().getSystemService(
    								Context.INPUT_METHOD_SERVICE);
    				imm.hideSoftInputFromWindow(
    						getActivity().getCurrentFocus().getWindowToken(), 0);
    			}
    			catch (Exception ex) {}
    			// The call returns before the server answers; the progress bar stays visible until
    			// receiveObjectResponse hides it.
    			clientInterface.loginClientInBackground(username, password, this);
    		}
    		else {
        		StringDateUtil.displayApplicationMessage(
        				getActivity().getString(R.string.AppValidationError),
        				getActivity().getString(R.string.ValidUsernameAndPasswordRequired), 
        				getActivity());
        		
        	}
    		
    	}

    }
    
	/**
	 * Returns to the same view, index 0, that a successful login leads to.
	 */
	public void cancel() {
		((MainActivity) getActivity()).displayView(0);
	}
	
	/**
	 * The broker list replaces this screen in the shared container and is added to the back stack,
	 * so Back returns to this login screen.
	 */
	public void segueToBrokers() {
		BrokerFragment fragment = new BrokerFragment();
		android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.frame_container, fragment)
		.addToBackStack("Firm")
		.commit();
   	}
	
	// Go to the OpenAccount screen
	public void openAccount() {
		// Applies the same broker checks as loginUser, so OpenAccountFragment is only reached with
		// a current, active broker, which it reads without checking.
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
	  	else {
	  		OpenAccountFragment fragment = new OpenAccountFragment();
	  		android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
	  		ft.replace(R.id.frame_container, fragment)
	  		.addToBackStack("Open Account")
	  		.commit();
		}	 		
	}
	
	// Goto the Recover Password page
	public void forgotPassword() {
		// Guards RecoverPasswordFragment the same way, since that screen also reads the current
		// broker's label and logo directly.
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
  		else {
  			RecoverPasswordFragment fragment = new RecoverPasswordFragment();
  			android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
  			ft.replace(R.id.frame_container, fragment)
  			.addToBackStack("Recover Password")
  			.commit();
		}	
  		
	}


	/**
	 * Receives the login result; a null result is reported as a wrong username or password.
	 */
	@Override
	public void receiveObjectResponse(MTraderDocument result) {
		mProgressBar.setVisibility(View.INVISIBLE);
		if (result == null) {
    		StringDateUtil.displayApplicationMessage(
    				getActivity().getString(R.string.AppValidationError),
    				getActivity().getString(R.string.InvalidUsernameOrPassword), 
    				getActivity());
    	}
    	else {
    		// Once the fragment is detached, the response is dropped before any settings write or
    		// navigation that would need the activity.
    		if (! isAdded()) {
    			return;
    		}
    		Client client = (Client)result;
    		// Save logged in user to shared preferences
    		SharedPreferences userInfo = 
    				getActivity().getSharedPreferences(Constants.USER_INFO_SETTINGS, Context.MODE_PRIVATE);
			// commit writes synchronously, so the saved username, broker id and success flag are
			// in place before the home view is shown. The broker id saved here is what
			// onCreateView restores on the next visit.
			SharedPreferences.Editor editor = userInfo.edit();
			editor.putString(Constants.USER_INFO_USERNAME, client.getUsername());
			editor.putString(Constants.USER_INFO_PASSWORD, client.getPassword());
			editor.putString(Constants.USER_INFO_BROKER_ID, client.getBrokerId());
			editor.putLong(Constants.USER_INFO_CLIENT_ID, client.getObjectId());
			editor.putBoolean(Constants.USER_INFO_LOGIN_SUCCESS, true);
			editor.commit();
			
			/*
			 * Display welcome message
			 */
    		StringDateUtil.displayApplicationMessage(
    				null,
    				"Welcome " + client.getLabel(), 
    				getActivity());
	    	((MainActivity) getActivity()).displayView(0);
					  		
    	}

	}

	@Override
	public void receiveListResponse(List results) {
		// Nothing to do here
	}
	
	/**
	 * Restores the broker whose id was saved at the last login, either from the singleton cache or
	 * through a broker-code lookup, and acts as that lookup's callback.
	 */
	private class GetSelectedBrokerData implements AsyncResponse {
		private String currentBrokerId;
		
		public GetSelectedBrokerData(String currentBrokerId) {
			this.currentBrokerId = currentBrokerId;
		}
		
		/**
		 * When the singleton already holds a broker, no request is made and the cached broker is
		 * passed straight to receiveObjectResponse, so both paths share one display step.
		 */
		public void execute() {
		    Broker brokerSingleton = Broker.getInstance();
		    Broker selectedBroker = brokerSingleton.currentBroker();
		    if (selectedBroker == null) {
		    	mProgressBar.setVisibility(View.VISIBLE);
		    	brokerSingleton.findBrokerWithBrokerCode(currentBrokerId, this);
		    }
		    else {
		    	// The cached path is skipped once the fragment is detached, since the display step
		    	// touches its views and activity.
		    	if (LoginFragment.this.isAdded()) {
		    		receiveObjectResponse(brokerSingleton.currentBroker());
		    	}
		    }
		}

		@Override
		public void receiveObjectResponse(MTraderDocument result) {
			// A null result only hides the progress bar; the button label and logo are left
			// unchanged.
			mProgressBar.setVisibility(View.INVISIBLE);
		    Broker selectedBroker = (Broker)result;
		    if (selectedBroker != null) {
		    	if (! LoginFragment.this.isAdded()) return;
		    	// Storing the broker in the singleton is what lets loginUser, openAccount and
		    	// forgotPassword pass their broker checks.
		    	Broker.getInstance().setCurrentBroker(selectedBroker);
				selectBroker.setText(selectedBroker.getLabel());
				if (selectedBroker.getLogo() != null &&
						selectedBroker.getLogo().trim().length() > 0) { 
					// A null or blank logo string skips decoding and leaves the existing image in
					// place.
					byte[] logoBytes = Base64.decode(selectedBroker.getLogo());
					Bitmap logoImage = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
					/*
					 * Resize logo
					 */
					DisplayMetrics metrics = new DisplayMetrics();
					getActivity().getWindowManager().getDefaultDisplay()
					    .getMetrics(metrics);
					// The minimum size tracks the screen: on a 1080 by 1920 pixel display the logo
					// gets at least 320 pixels of height and 540 of width.
					brokerLogo.setMinimumHeight(metrics.heightPixels/6); 
					brokerLogo.setMinimumWidth (metrics.widthPixels/2); 

					brokerLogo.setImageBitmap(logoImage);
					brokerLogo.requestLayout();
				}
			}			
		}
		
		@Override
		public void receiveListResponse(List results) {
			// Nothing to do here
		}
	}

}
