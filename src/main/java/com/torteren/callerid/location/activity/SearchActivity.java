/*
 * Looks up who owns a phone number and keeps a history of past results in preferences as a JSON
 * list of SearchData. A search first checks that saved list, then scrapes a public lookup page in
 * a background task, and falls back to a form POST to a lookup API when the page reports a limit
 * or no name. SearchContactData sets countryCode, phoneNumber and a fresh searchResults list,
 * which the task and the API handler later read, so it must run before either of them. Both result
 * paths reload the saved list, add the new entry and show searchResults with
 * SearchContactListAdapter. When the field is cleared, the history goes back on screen through
 * DisplaySearchContactListAdapter.
 */
package com.torteren.callerid.location.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.torteren.callerid.location.R;
import com.torteren.callerid.location.adapter.DisplaySearchContactListAdapter;
import com.torteren.callerid.location.adapter.SearchContactListAdapter;
import com.torteren.callerid.location.hbb20.CountryCodePicker;
import com.torteren.callerid.location.objects.SearchContactInfo;
import com.torteren.callerid.location.objects.SearchData;
import com.torteren.callerid.location.utils.PrefUtils;
import com.torteren.callerid.location.utils.Utils;
import com.wang.avi.AVLoadingIndicatorView;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class SearchActivity extends AppCompatActivity {

    CountryCodePicker spCountryPicker;
    EditText etSearchNumber;
    ImageView ivBack, ivClose;
    RecyclerView searchList;
    AVLoadingIndicatorView img_save_loader;
    SearchContactListAdapter searchContactListAdapter;
    SearchContactInfo searchContactInfo;
    DisplaySearchContactListAdapter displaySearchContactListAdapter;
    /**
     * Set by SearchContactTask.doInBackground and read in onPostExecute to build the entry it
     * saves.
     */
    String address, name, carrier, profile;
    LinearLayoutManager mLayoutManager;
    /**
     * Full saved history, decoded again from preferences before each use instead of being kept in
     * step in memory.
     */
    ArrayList<SearchData> searchDatas = new ArrayList<>();
    /**
     * Entries shown for the current search only: one cached entry, or the newly found one.
     */
    ArrayList<SearchData> searchResults;
    /**
     * Outcome code for the last scrape: 0 means the page gave a name, 1 means fall back to the
     * API, 2 means the page request failed.
     */
    int count = 0;
    /**
     * Number and code the current lookup started with; saved entries are keyed by these, not by
     * the concatenated string sent over the network.
     */
    String phoneNumber;
    String countryCode;
    String phonetype;
    private InterstitialAd interstitialAds;

    /**
     * Captures the generic List<SearchData> type so Gson builds SearchData objects instead of
     * plain maps when decoding the saved history.
     */
    final Type type = new TypeToken<List<SearchData>>() {
    }.getType();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        setContentView(R.layout.activity_search);
        init();

        // nextInt(5) yields 0 to 4 and only 1 loads an ad, so an interstitial appears on about one
        // opening in five.
        int adRoll = new Random().nextInt(5);
        Log.e("newactvitiy", "newactivity" + adRoll);
        if (adRoll == 1) {
            loadInterstitialAd();
        }
    }

    public void init() {

        spCountryPicker = findViewById(R.id.spCountryPicker);
        etSearchNumber = findViewById(R.id.etSearchNumber);
        ivBack = findViewById(R.id.ivBack);
        ivClose = findViewById(R.id.ivClose);
        img_save_loader = findViewById(R.id.img_save_loader);
        searchList = findViewById(R.id.searchList);
        mLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        searchList.setLayoutManager(mLayoutManager);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Opens the soft keyboard on entry so the user can type a number straight away.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        // Shows the saved history before any search has been made.
        setAdapter();

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });

        // Preselects the country saved under "pref_valid_cc"; parseInt throws if the stored value
        // is not a whole number.
        spCountryPicker.setCountryForPhoneCode(Integer.parseInt(Utils.getCountryCode(getApplicationContext(), "pref_valid_cc")));

        // Saves each new selection under the same key, so the next launch starts with this
        // country.
        spCountryPicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                Utils.saveCountryCode(getApplicationContext(), "pref_valid_cc", spCountryPicker.getSelectedCountryCode());
            }
        });

        etSearchNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action starts a lookup; other actions return false
                // and get their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (etSearchNumber.getText().length() > 0) {
                        // Here nextInt(3) gives 0 to 2, so about one search in three loads an
                        // interstitial.
                        int adRoll = new Random().nextInt(3);
                        Log.e("newactvitiy", "newactivity" + adRoll);
                        if (adRoll == 1) {
                            loadInterstitialAd();
                        }

                        searchList.setVisibility(View.VISIBLE);
                        SearchContactData();
                    }
                    // The search action is consumed even when the field is empty, though no lookup
                    // runs then.
                    handled = true;
                }
                return handled;
            }
        });

        etSearchNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                // Any edit, including a clear by setText, shows the clear button again.
                ivClose.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etSearchNumber.setText("");
                // Hidden after setText, whose beforeTextChanged shows it.
                ivClose.setVisibility(View.GONE);
                // The keyboard can only be hidden through the window token of a focused view, so
                // nothing is hidden when no view has focus.
                View focusedView = getCurrentFocus();
                if (focusedView != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
                // Switches the list back from the last result to the full history.
                setAdapter();
            }
        });
    }

    /**
     * This resets searchResults, which both the scrape task and the API handler append to. One of
     * the SearchContactData overloads must run before either of them, or searchResults is null.
     */
    public void SearchContactData() {
        ivClose.setVisibility(View.VISIBLE);
        countryCode = spCountryPicker.getSelectedCountryCode();
        phoneNumber = etSearchNumber.getText().toString();
        searchResults = new ArrayList<>();
        // An empty stored string means no history yet, so the lookup goes straight to the network.
        if (!PrefUtils.getSearchContactInfo(getApplicationContext()).equals("")) {
            searchDatas = new Gson().fromJson(PrefUtils.getSearchContactInfo(getApplicationContext()), type);
            SearchData searchData = new SearchData();
            searchData.setCc(spCountryPicker.getSelectedCountryCode());
            searchData.setPhonenumber(etSearchNumber.getText().toString());
            // contains and indexOf both rely on SearchData.equals, so whether a saved entry counts
            // as a hit depends on that method; a hit shows the stored entry with no network call.
            if (searchDatas.contains(searchData)) {
                if (searchDatas.indexOf(searchData) != -1) {

                    int pos = searchDatas.indexOf(searchData);
                    searchResults.add(searchDatas.get(pos));
                    searchContactListAdapter = new SearchContactListAdapter(SearchActivity.this, searchResults);
                    searchList.setAdapter(searchContactListAdapter);
                }
            } else {
                img_save_loader.setVisibility(View.VISIBLE);
                // The task gets code and number joined with no separator, e.g. code "91" and
                // number "9876543210" give "919876543210".
                new SearchContactTask(spCountryPicker.getSelectedCountryCode() + etSearchNumber.getText().toString()).execute();
            }

        } else {
            img_save_loader.setVisibility(View.VISIBLE);

            new SearchContactTask(spCountryPicker.getSelectedCountryCode() + etSearchNumber.getText().toString()).execute();
        }
    }

    /**
     * Lookup runs on these arguments, and the scrape and API paths store and display results under
     * them.
     */
    public void SearchContactData(String phone, String cc) {
        ivClose.setVisibility(View.VISIBLE);
        countryCode = cc;
        phoneNumber = phone;
        searchResults = new ArrayList<>();
        // Same cache check as the other overload, keyed by the given code and number instead of
        // the screen's fields.
        if (!PrefUtils.getSearchContactInfo(getApplicationContext()).equals("")) {
            searchDatas = new Gson().fromJson(PrefUtils.getSearchContactInfo(getApplicationContext()), type);
            SearchData searchData = new SearchData();
            searchData.setCc(cc);
            searchData.setPhonenumber(phone);
            if (searchDatas.contains(searchData)) {
                if (searchDatas.indexOf(searchData) != -1) {

                    int pos = searchDatas.indexOf(searchData);
                    searchResults.add(searchDatas.get(pos));
                    searchContactListAdapter = new SearchContactListAdapter(SearchActivity.this, searchResults);
                    searchList.setAdapter(searchContactListAdapter);
                }
            } else {
                img_save_loader.setVisibility(View.VISIBLE);
                // The joined string is what the scrape page and, on fallback, the API's Number
                // field receive.
                new SearchContactTask(cc + phone).execute();
            }

        } else {
            img_save_loader.setVisibility(View.VISIBLE);

            new SearchContactTask(cc + phone).execute();
        }
    }

    public void setAdapter() {

        // Decodes the saved history, or starts an empty list when nothing is stored.
        if (!PrefUtils.getSearchContactInfo(getApplicationContext()).equals("")) {
            searchDatas = new Gson().fromJson(PrefUtils.getSearchContactInfo(getApplicationContext()), type);
        } else {
            searchDatas = new ArrayList<>();
        }

        // The list view is hidden rather than left blank when there is no history.
        if (searchDatas.size() > 0) {
            searchList.setVisibility(View.VISIBLE);
            displaySearchContactListAdapter = new DisplaySearchContactListAdapter(SearchActivity.this, searchDatas);
            searchList.setAdapter(displaySearchContactListAdapter);
        } else {
            searchList.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the saved history with an empty JSON list and hides the list view.
     */
    public void setCleanAdapter() {
        if (!PrefUtils.getSearchContactInfo(getApplicationContext()).equals("")) {
            searchDatas = new Gson().fromJson(PrefUtils.getSearchContactInfo(getApplicationContext()), type);
            searchDatas = new ArrayList<>();
        } else {
            searchDatas = new ArrayList<>();
        }

        PrefUtils.setSearchContactInfo(getApplicationContext(), new Gson().toJson(searchDatas));
        searchList.setVisibility(View.GONE);
    }

    // Shifts every character down by one code point.
    public String getBearer(String key) {
        String result = "";
        for (int i = 0; i < key.length(); i++) {
            int c = key.charAt(i);
            result = result + String.valueOf((char) (c - 1));
        }
        return result;
    }

    public void searchContactFromApi(String number) {

        img_save_loader.show();
        RequestParams params = new RequestParams();

        params.put("CountryCode", countryCode);
        params.put("Number", number);
        // The Bearer form field is built by running getBearer over the given key string.
        params.put("Bearer", getBearer("YOUR_BEARER_KEY"));
        AsyncHttpClient client = new AsyncHttpClient();
        // The timeout is in milliseconds, so 60000 allows sixty seconds.
        client.setTimeout(60000);
        // Reads the endpoint from the "lookup.api" system property and uses the built-in address
        // when it is not set.
        client.post(System.getProperty("lookup.api", "https://api.example/callerid/Api_searchnumber/searchnumber"), params, new SearchContactResponseHandler());
    }

    /**
     * Handles the API answer on the main thread and, on success, saves and shows the result the
     * same way the scrape path does.
     */
    public class SearchContactResponseHandler extends AsyncHttpResponseHandler {

        @Override
        public void onStart() {
            super.onStart();
            img_save_loader.show();
        }

        @Override
        public void onFinish() {
            img_save_loader.hide();
            super.onFinish();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            String response = new String(bytes);
            Log.e("search", "" + response);
            // A body without the text "info" is not decoded and only asks the user to try again.
            if (response.contains("info")) {
                searchContactInfo = new Gson().fromJson(response, SearchContactInfo.class);
                if (!PrefUtils.getSearchContactInfo(getApplicationContext()).equals("")) {
                    searchDatas = new Gson().fromJson(PrefUtils.getSearchContactInfo(getApplicationContext()), type);
                } else {
                    searchDatas = new ArrayList<>();
                }

                // Only status_code 1 gives an entry; any other code shows the server's msg text.
                if (searchContactInfo.status_code == 1) {
                    SearchData searchData = new SearchData();
                    searchData.setName(searchContactInfo.infoList.name);
                    searchData.setAddress(searchContactInfo.infoList.address);
                    searchData.setImage(searchContactInfo.infoList.image);
                    searchData.setCarrier(searchContactInfo.infoList.carrier);
                    // Country code and number are those the lookup started with.
                    searchData.setCc(countryCode);
                    searchData.setPhonenumber(phoneNumber);

                    // A result with an empty name is shown but not added to the history, and a
                    // result already in the history is not added twice.
                    if (!searchData.name.equals("") && !searchDatas.contains(searchData)) {
                        searchDatas.add(searchData);
                    }
                    // The preferences are rewritten even when nothing was added, so they then hold
                    // the re-encoded list.
                    searchResults.add(searchData);
                    PrefUtils.setSearchContactInfo(getApplicationContext(), new Gson().toJson(searchDatas));
                    searchContactListAdapter = new SearchContactListAdapter(SearchActivity.this, searchResults);
                    searchList.setAdapter(searchContactListAdapter);
                } else {
                    Toast.makeText(getApplicationContext(), searchContactInfo.msg, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Please try again..", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            // The loader is hidden here as well as in onFinish, so it goes away on failure either
            // way.
            img_save_loader.hide();
            Toast.makeText(getApplicationContext(), "Please try again..", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Results are written to the activity fields name, address, carrier and profile, which
     * onPostExecute reads.
     */
    class SearchContactTask extends AsyncTask<Void, Void, Void> {

        /**
         * Code and number joined, as built by SearchContactData.
         */
        String number;

        public SearchContactTask(String number) {
            this.number = number;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            img_save_loader.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Reads the page address from the "lookup.page" system property, with a built-in
            // default, and adds the number after a plus sign, e.g. "?phonenumber=+919876543210".
            String requestURL = System.getProperty("lookup.page", "https://www.show-caller.com/search") + "?phonenumber=+" + number;
            // Each lookup starts from empty values and goes by its own page answer.
            count = 0;
            name = address = carrier = profile = "";

            try {

                // Jsoup fetches and parses the page in one blocking call, which is why this runs
                // in doInBackground.
                Document document = Jsoup.connect(requestURL).get();
                Log.e("document", "" + document);
                // The name is the text of the span with exactly class "yz-msg clearfix"; the page
                // also puts its error messages there.
                name = document.select("span[class=yz-msg clearfix]").text();
                Log.e("----name-----", "" + name);
                // These two page messages set count to 1, and onPostExecute then falls back to the
                // API.
                if (name.equals("Search limit exceeded!") || name.equals("No name associated with this number")) {
                    count = 1;
                } else {
                    // Elements are read by position: index 0 holds the address and index 2 the
                    // carrier, each with its label word removed; with only two elements the
                    // address is set and the carrier stays empty.
                    Elements el = document.getElementsByClass("valign ph-pr-address");
                    // Address and carrier stay empty when their elements are missing.
                    if (el.size() > 0) {
                        address = el.get(0).text().replace("ADDRESS", "").trim();
                    }
                    if (el.size() > 2) {
                        carrier = el.get(2).text().replace("CARRIER", "").trim();
                    }
                    Elements images = document.select("div.left").select("img");
                    // With the "abs:" prefix Jsoup turns the first image's src into a full URL
                    // against the page address, or gives an empty string when there is no such
                    // image.
                    profile = images.attr("abs:src");
                }

            } catch (IOException ex) {
                ex.printStackTrace();
                // No page answer: onPostExecute stores nothing and asks to try again.
                count = 2;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            img_save_loader.hide();

            // Falls back to the API with the same joined code and number.
            if (count == 1) {
                searchContactFromApi(number);
            } else if (count == 2) {
                Toast.makeText(getApplicationContext(), "Please try again..", Toast.LENGTH_SHORT).show();
            } else {
                if (!PrefUtils.getSearchContactInfo(getApplicationContext()).equals("")) {
                    searchDatas = new Gson().fromJson(PrefUtils.getSearchContactInfo(getApplicationContext()), type);
                } else {
                    searchDatas = new ArrayList<>();
                }

                SearchData searchData = new SearchData();
                searchData.setName(name);
                searchData.setAddress(address);
                // As in the API handler, the entry takes the code and number the lookup started with.
                searchData.setCc(countryCode);
                searchData.setPhonenumber(phoneNumber);
                searchData.setImage(profile);
                searchData.setCarrier(carrier);

                // Unlike the API path, an entry with an empty name is still saved here if it is
                // not already in the history.
                if (!searchDatas.contains(searchData)) {
                    searchDatas.add(searchData);
                    PrefUtils.setSearchContactInfo(getApplicationContext(), new Gson().toJson(searchDatas));
                }
                // The result is shown even when it was already saved.
                searchResults.add(searchData);
                searchContactListAdapter = new SearchContactListAdapter(SearchActivity.this, searchResults);
                searchList.setAdapter(searchContactListAdapter);
            }
        }
    }

    public void loadInterstitialAd() {
        // Each call builds a new interstitial with the unit id from resources.
        interstitialAds = new InterstitialAd(getApplicationContext());
        interstitialAds.setAdUnitId(getResources().getString(R.string.intersial_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAds.loadAd(adRequest);
        interstitialAds.setAdListener(new ToastAdListener(getApplicationContext()) {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Shows the ad as soon as it finishes loading; isLoaded guards show so it is only
                // called on a ready ad.
                if (interstitialAds.isLoaded()) {
                    interstitialAds.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A load failure only goes to the parent listener; nothing is shown and no retry
                // follows.
                super.onAdFailedToLoad(errorCode);
            }
        });

    }

}
