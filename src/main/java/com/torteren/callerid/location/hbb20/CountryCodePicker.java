/*
 * Lists libphonenumber's supported regions, sorted by region code through the TreeSet, each
 * labelled with its country name in the default locale and its calling code; spinner positions
 * index the regions list one to one, which maps a selection back to a code.
 */
package com.torteren.callerid.location.hbb20;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * A spinner over the regions that libphonenumber knows, each shown with its calling code.
 */
public class CountryCodePicker extends Spinner {

    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    private final List<String> regions = new ArrayList<>(new TreeSet<>(phoneNumberUtil.getSupportedRegions()));
    private OnCountryChangeListener onCountryChangeListener;

    public interface OnCountryChangeListener {
        void onCountrySelected();
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        List<String> labels = new ArrayList<>();
        for (String region : regions) {
            // E.g. "GB" in an English locale gives "United Kingdom +44"; US and CA both show +1 as
            // separate entries.
            labels.add(new Locale("", region).getDisplayCountry() + " +" + phoneNumberUtil.getCountryCodeForRegion(region));
        }
        setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, labels));
        // Also fires for setSelection calls once the main looper runs, so setCountryForPhoneCode
        // reaches the listener too; the null check covers changes before a listener is set.
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (onCountryChangeListener != null) {
                    onCountryChangeListener.onCountrySelected();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Selects the main region of this calling code; a code that libphonenumber doesn't know leaves
     * the selection as it is.
     */
    public void setCountryForPhoneCode(int code) {
        // Main region only, e.g. 1 gives "US", not "CA"; an unknown code gives "ZZ", absent from
        // the list, so indexOf is -1.
        int position = regions.indexOf(phoneNumberUtil.getRegionCodeForCountryCode(code));
        if (position >= 0) {
            setSelection(position);
        }
    }

    public String getSelectedCountryCode() {
        // The adapter is never empty, so a selection exists from setAdapter on; e.g. "DE" gives
        // "49".
        return String.valueOf(phoneNumberUtil.getCountryCodeForRegion(regions.get(getSelectedItemPosition())));
    }

    public void setOnCountryChangeListener(OnCountryChangeListener onCountryChangeListener) {
        this.onCountryChangeListener = onCountryChangeListener;
    }
}
