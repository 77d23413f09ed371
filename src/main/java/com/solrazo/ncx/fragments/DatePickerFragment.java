/*
 * Shows a date picker dialog anchored to the bottom of the screen, starting from the CURRENT_DATE
 * argument or from today. onCreate reads the arguments into fields before onCreateDialog builds
 * the dialog. The OK button turns the picked day into a Date and hands it, with the REQUEST_CODE
 * argument, to the target fragment, which must implement DatePickerListener. Cancel only dismisses
 * the dialog. The picker's selection dividers are recoloured by reaching into NumberPicker's
 * private fields.
 */
package com.solrazo.ncx.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.solrazo.ncx.R;
import com.solrazo.ncx.util.StringDateUtil;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment {
    
    private DatePicker dpResult;
    private Date currentDate;
    private int requestCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        Bundle dataBundle = getArguments();
        // Without arguments, or without CURRENT_DATE, the picker starts on today; without
        // REQUEST_CODE the code is 0.
        currentDate = (dataBundle != null
                && dataBundle.containsKey(DatePickerListener.CURRENT_DATE)
                ? (Date) dataBundle.get(DatePickerListener.CURRENT_DATE) : StringDateUtil.getTodaysDate());
        
        requestCode = (dataBundle != null
                && dataBundle.containsKey(DatePickerListener.REQUEST_CODE)
                ? dataBundle.getInt(DatePickerListener.REQUEST_CODE) : 0);
        
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        View mainView = inflater.inflate(R.layout.date_picker, null);
        
        builder.setView(mainView);
        
        final AlertDialog dialog = builder.create();
        
        Window window = dialog.getWindow();
        // Gravity.BOTTOM docks the dialog window at the bottom edge instead of the centre.
        window.setGravity(Gravity.BOTTOM);
        
        dpResult = (DatePicker) mainView.findViewById(R.id.datePicker);
        formatDatePicker(dpResult);
        
        Calendar cal = Calendar.getInstance();
        // Guards against a CURRENT_DATE key that was present but held null, which onCreate would
        // have copied through.
        cal.setTime(currentDate != null ? currentDate : StringDateUtil.getTodaysDate());
        
        // Calendar.MONTH and updateDate both count months from zero, so the month passes through
        // unchanged.
        dpResult.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        
        Button cancelButton = (Button) mainView.findViewById(R.id.dateCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   dialog.dismiss();
               }
        });
        
        // Inside the click listener, this would refer to the listener, so the fragment is captured
        // here to reach its target fragment.
        final DatePickerFragment parent = this;
        
        Button okButton = (Button) mainView.findViewById(R.id.dateOk);
        okButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   
                   // The target fragment must have been set with setTargetFragment and must
                   // implement DatePickerListener; the request code from the arguments lets it
                   // tell several pickers apart.
                   int selectedYear = dpResult.getYear();
                   int selectedMonth = dpResult.getMonth();
                   int selectedDayOfMonth = dpResult.getDayOfMonth();
                   
                   // getMonth() is zero-based and getDateFromParts takes 1-based months.
                   currentDate = StringDateUtil.getDateFromParts(selectedYear, selectedMonth + 1, selectedDayOfMonth);
                   ((DatePickerListener) parent.getTargetFragment()).setSelectedDate(currentDate, requestCode);
                   dialog.dismiss();
               }
        });
        
        return dialog;
        
    }
    
    /**
     * Walks a fixed path into the picker's views: its first child, and that child's first child,
     * must both be LinearLayouts, or the casts here throw. Each child of the inner layout that is
     * a NumberPicker gets its private mSelectionDivider field set, through reflection, to a dark
     * orange drawable.
     */
    private void formatDatePicker(DatePicker datePicker) {
        
        LinearLayout llFirst = (LinearLayout) datePicker.getChildAt(0);
        LinearLayout llSecond = (LinearLayout) llFirst.getChildAt(0);
        
        NumberPicker mSpinner = null;
        
        for (int i = 0; i < llSecond.getChildCount(); i++) {
            
            boolean isInstance = false;
            
            try {
                // A child of another type makes this cast throw, so isInstance stays false and the
                // child is skipped.
                mSpinner = (NumberPicker) llSecond.getChildAt(i);
                isInstance = true;
            } catch (Exception e) {
                // Child is not a NumberPicker
            }
            
            if (isInstance) {
                
                for (Field f : NumberPicker.class.getDeclaredFields()) {
                    
                    if (f.getName().equals("mSelectionDivider")) {
                        
                        f.setAccessible(true);
                        
                        try {
                            f.set(mSpinner, new ColorDrawable(getResources().getColor(android.R.color.holo_orange_dark)));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        
                        // The field occurs at most once per picker, so the search stops here.
                        break;
                        
                    }
                    
                }
                
            }
            
        }
        
    }
    
}
