/*
 * Contract for receiving a picked date, plus the argument keys DatePickerFragment reads.
 */
package com.solrazo.ncx.fragments;

import java.util.Date;

public interface DatePickerListener {
    
    public static final String CURRENT_DATE = "CURRENT_DATE";
    public static final String REQUEST_CODE = "REQUEST_CODE";
    
    public void setSelectedDate(Date date, int requestCode);

}
