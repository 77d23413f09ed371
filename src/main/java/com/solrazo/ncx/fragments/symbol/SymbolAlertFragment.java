/*
 * Lets the user pick a price for the selected symbol and registers a price alert for it.
 * onCreateView sets up a price range 30% either side of the last price. The seek bar, the plus and
 * minus buttons and the label all edit the shared alertPrice field and keep the bar and label in
 * step. The Set button shows the progress bar and calls setAlert, which builds the request from
 * stored user settings. The server's answer comes back through receiveObjectResponse, which closes
 * the screen on success or reports the failure.
 */
package com.solrazo.ncx.fragments.symbol;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrazo.ncx.R;
import com.solrazo.ncx.activity.MainActivity;
import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.ServerResponse;
import com.solrazo.ncx.domain.mds.alert.Alert;
import com.solrazo.ncx.domain.mds.symbol.SymbolOverview;
import com.solrazo.ncx.util.Constants;
import com.solrazo.ncx.util.StringDateUtil;

import java.util.List;

public class SymbolAlertFragment extends Fragment implements AsyncResponse {
    public final static String TAG = SymbolAlertFragment.class.getSimpleName();
    private ProgressBar mProgressBar;

    /**
     * alertPrice is the one value shared by the bar, both buttons and the Set request; minValue,
     * maxValue and stepSize are fixed once in onCreateView and map bar positions 0 to 100 onto
     * prices.
     */
    private SeekBar       alertSeekBar;
    private TextView      alertValue;
    private double        alertPrice;
    private double        stepSize;
    private double        maxValue;
    private double        minValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.SetAlert_Title));

        View rootView = inflater.inflate(R.layout.symbol_alert, container, false);
        SymbolOverview symbolOverview = ((MainActivity) getActivity()).getSelectedSymbolOverview();
        
        // Only when an overview is selected are the bar, label and progress bar looked up and the
        // price range set; otherwise these fields keep their defaults.
        if (symbolOverview != null) {
            TextView alertMessage = (TextView) rootView.findViewById(R.id.alertMessage);
            alertValue = (TextView)rootView.findViewById(R.id.avialableCredit);
            alertSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar1);
            
            mProgressBar = (ProgressBar)rootView.findViewById(R.id.progressBarSetAlert);
            mProgressBar.setVisibility(View.INVISIBLE);

            alertSeekBar.setMax(100);
            double lastPrice = symbolOverview.getLastPrice();
            double factor = 0.3;
            
            // Example: a last price of 10.00 gives minValue 7.00, maxValue 13.00 and stepSize
            // 0.06, so each of the 100 bar steps is 6 cents. A last price of zero collapses all
            // three to zero.
            minValue = lastPrice - (lastPrice * factor);
            maxValue = lastPrice + (lastPrice * factor);
            stepSize = (maxValue - minValue) / 100;
            
            // Position 50 is minValue + 50 * stepSize, which equals lastPrice, so the bar and
            // alertPrice start in agreement.
            alertSeekBar.setProgress(50);
            alertPrice = lastPrice;

            alertSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // ignored, signal to progress update only
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    // ignored, signal to progress update only
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The +/- buttons move the bar after their price; only a drag sets the price.
                    if (!fromUser) return;
                    // With the range above, dragging to 75 gives 7.00 + 75 * 0.06 = 11.50.
                    alertPrice =  minValue + (progress * stepSize);
                    alertValue.setText(StringDateUtil.formatNumberTo2DP(alertPrice));
                }
            });
              
           String msg = "Alert me when " + symbolOverview.getSymbol() + " reaches:";
           alertMessage.setText(msg);
           alertValue.setText(StringDateUtil.formatNumberTo2DP(alertPrice));
        }
        
        Button btnSet = (Button) rootView.findViewById(R.id.shares);
        btnSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mProgressBar.setVisibility(View.VISIBLE);
                setAlert();
            }
        });
        
        Button btnAdd = (Button) rootView.findViewById(R.id.addAlertValue);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                // increment by 1 cent 
                alertPrice = (alertPrice + 0.01 > maxValue) ? maxValue : alertPrice + 0.01; 
                // The bar position is recomputed from the price and truncated, so one press may
                // not move it: from 10.00 the price becomes 10.01, and (10.01 - 7.00) / 0.06 =
                // 50.17, which stays at position 50.
                Double progress = (alertPrice - minValue) / stepSize;
                alertSeekBar.setProgress(progress.intValue());
                
                alertValue.setText(StringDateUtil.formatNumberTo2DP(alertPrice));
            }
        });
        
        Button btnSubtract = (Button) rootView.findViewById(R.id.subtractAlertValue);
        btnSubtract.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                 // decrement by 1 cent 
                alertPrice = (alertPrice - 0.01 < minValue) ? minValue : alertPrice - 0.01; 
                // Mirrors the plus button, with the price held at minValue so the computed
                // position never drops below 0.
                Double progress = (alertPrice - minValue) / stepSize;
                alertSeekBar.setProgress(progress.intValue());
                
                alertValue.setText(StringDateUtil.formatNumberTo2DP(alertPrice));
            }
        });
        return rootView;
    }

    /**
     * Reads the token, broker id and client id from the private user-info preferences and adds a
     * device id. It sends them with the selected security and the current alertPrice, and the
     * reply is delivered to this fragment as the AsyncResponse.
     */
    private void setAlert() {
        SharedPreferences prefs = getActivity().getSharedPreferences(
                Constants.USER_INFO_SETTINGS, Activity.MODE_PRIVATE);
        SymbolOverview symbolOverview = ((MainActivity) getActivity())
                .getSelectedSymbolOverview();

        if (prefs != null) {
            String token = null;
            String brokerId = null;
            String userDeviceId = null;
            Long clientId = 0l;

            // A missing token or broker id is sent as "N/A", while a missing client id stays 0 and
            // is sent as the text "0".
            if (prefs.contains(Constants.USER_INFO_DEVICE_TOKEN))
                token = prefs.getString(Constants.USER_INFO_DEVICE_TOKEN, null);
            else
                token = "N/A";

            if (prefs.contains(Constants.USER_INFO_BROKER_ID))
                brokerId = prefs.getString(Constants.USER_INFO_BROKER_ID, null);
            else
                brokerId = "N/A";

            if (prefs.contains(Constants.USER_INFO_CLIENT_ID))
                clientId = prefs.getLong(Constants.USER_INFO_CLIENT_ID, 0);

            userDeviceId = StringDateUtil.getUserDeviceId(getActivity());

            // The price is passed through formatNumberNoSep with 2 and then back through
            // Double.valueOf, so the value sent is whatever that string parses to.
            Alert alert = Alert.getInstance().newAlert(
                    symbolOverview.getSecurityId(),
                    Double.valueOf(StringDateUtil.formatNumberNoSep(alertPrice, 2)),
                    token,
                    clientId.toString(),
                    brokerId,
                    userDeviceId);

            alert.registerAlert(alert, this);
            
        } else {
            // When nothing is sent, the spinner shown by the Set button has to be hidden here,
            // because no response will arrive to hide it.
            mProgressBar.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Hides the spinner first, so it clears on success, on failure and on a null response. A null
     * document means the request failed and shows the generic error; otherwise the server's
     * success flag chooses between closing the screen and showing the server's message.
     */
    @Override
    public void receiveObjectResponse(MTraderDocument document) {
        
        mProgressBar.setVisibility(View.INVISIBLE);
        ServerResponse response = (ServerResponse)document;
        SymbolOverview symbolOverview = ((MainActivity) getActivity()).getSelectedSymbolOverview();
        
        if (isAdded()) { 
            if (document == null) {
                StringDateUtil.displayApplicationError(getString(R.string.error_title),
                        getString(R.string.error_message), getActivity());
            }else{
                if (response.isSuccess()){
                    StringDateUtil.displayApplicationMessage(null, "Your alert has been set " + symbolOverview.getSymbol() + ": " + StringDateUtil.formatNumberTo2DP(alertPrice), getActivity());
                    // Popping the back stack returns to the previous screen once the alert exists;
                    // on failure the screen stays open so the price can be changed and sent again.
                    getFragmentManager().popBackStack();
                   
                }else{
                    StringDateUtil.displayApplicationMessage(null, "Could not create alert " + symbolOverview.getSymbol() + ": " + StringDateUtil.formatNumberTo2DP(alertPrice) + " - " + response.getMessage(), getActivity());
                }

            }
        }
    }

    @Override
    public void receiveListResponse(List listDocument) {
    }
}
