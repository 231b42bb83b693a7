/*
 * Takes the country from CountrylistActivity's result and the number from the text field. On Send
 * it checks both, saves them, and starts OtpActivity with the OTP request link and the number
 * details, then closes. A country has to be picked first, because mCountryCode stays null until
 * onActivityResult sets it.
 */
package com.mimenia.mbuzzzglobal.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.wizards.CountrylistActivity;

/**
 * Phone-number entry: the country comes from CountrylistActivity, the number from the user.
 * Stores "phoneNo" (dial code and number, digits only) and "countrycode" (digits) in MyPrefs,
 * fills the "OTP_link" template and hands on to OtpActivity.
 */
public class OtpPhoneActivity extends Activity {

    /**
     * This request code is matched in onActivityResult to recognise the country picker's answer.
     */
    private static final int SELECT_COUNTRY_REQUEST = 1;
    private SharedPreferences mPreferences;
    private TextView mTVCountry;
    private EditText mETPhoneNumber;
    /**
     * Both are set only from the picker's result, and mCountryCode has its plus sign stripped, so
     * +44 becomes 44.
     */
    private String mCountryCode, mCountryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_phone);
        mPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        mTVCountry = (TextView) findViewById(R.id.TVSelectCountry);
        mETPhoneNumber = (EditText) findViewById(R.id.ETPhoneNumber);

        mTVCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(OtpPhoneActivity.this, CountrylistActivity.class),
                        SELECT_COUNTRY_REQUEST);
            }
        });
        findViewById(R.id.BTNSendOtp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestOtp();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or another request code, keeps the previous choice.
        if (requestCode == SELECT_COUNTRY_REQUEST && resultCode == RESULT_OK && data != null) {
            String code = data.getStringExtra("code");
            mCountryCode = code.replace("+", "");
            mCountryId = data.getStringExtra("countryid");
            // The label keeps the plus sign, for example Name (+44), while the stored code drops
            // it.
            mTVCountry.setText(data.getStringExtra("country") + " (" + code + ")");
        }
    }

    private void requestOtp() {
        // Every non-digit is removed, so spaces, dashes and a typed plus disappear: 98 765-4321
        // becomes 987654321.
        String number = mETPhoneNumber.getText().toString().replaceAll("[^\\d]", "");
        if (mCountryCode == null) {
            Toast.makeText(this, "Please select your country", Toast.LENGTH_SHORT).show();
            return;
        }
        if (number.length() == 0) {
            Toast.makeText(this, "Please enter your phone number", Toast.LENGTH_SHORT).show();
            return;
        }
        // The dial code and the number are joined without a separator, so 44 and 12345 give
        // 4412345.
        String phoneNo = mCountryCode + number;

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("phoneNo", phoneNo);
        editor.putString("countrycode", mCountryCode);
        // commit writes synchronously, so both values are stored before the next screen starts.
        editor.commit();

        // The template stored under OTP_link gets the full phone number and a fixed opcode. With
        // no template stored, the request is an empty string.
        String otprequest = mPreferences.getString("OTP_link", "")
                .replace("$PHNO$", phoneNo)
                .replace("$OPCODE$", "030517");

        Intent intent = new Intent(this, OtpActivity.class);
        intent.putExtra("OTP_REQUEST_API", otprequest);
        // mobilenumber holds the digits without the dial code, while the link carries both.
        intent.putExtra("mobilenumber", number);
        intent.putExtra("countrycode", mCountryCode);
        intent.putExtra("countryid", mCountryId);
        intent.putExtra("wizard", "BASIC");
        intent.putExtra("id", -1L);
        startActivity(intent);
        // finish takes this screen off the back stack, so Back from OtpActivity does not return
        // here.
        finish();
    }
}
