/*
 * Shows the recharge plans for the stored phone number, opens a detail bottom sheet for the tapped
 * plan, and takes the user through terms acceptance, a wallet-balance check and a confirmation
 * sheet before posting a plan purchase or a pay-as-you-go top-up. Every network call runs through
 * ReadJSONFeedTask, whose integer task code picks GET or POST in the background and picks the
 * result handler on the UI thread. Shared fields link the steps: myDataset backs the adapter,
 * mBuyPackage carries the chosen plan to confirmation, mSelectedTopupOption records the pressed
 * amount button and mTncEnabled records terms acceptance. The flow runs prepareList, handleClick,
 * buyAPlanWithWallet, checkBalanceAndGoToConfirm, goToConfirmToBuy, buyAPlan, then
 * processPlanActivation, which reloads the list.
 */
package com.mimenia.mbuzzzglobal.ui.recharge;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.utils.HTTPOrHTTPSConnectAndStream;
import com.mimenia.mbuzzzglobal.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanOffersActivity extends AppCompatActivity
    implements PlanOffersAdapter.ClickEvents {

  private final String TAG = PlanOffersActivity.class.getCanonicalName();

  /**
   * Task codes given to ReadJSONFeedTask. PLANS and TERMSNCOND are fetched with GET using only the
   * first execute argument, and the other four are POSTed with the second argument as the JSON
   * body. They must stay distinct because onPostExecute switches on them to choose a handler.
   */
  private final int ASYNC_TASK_PLANS = 0;
  private final int ASYNC_TASK_TERMSNCOND = 1;
  private final int ASYNC_TASK_ACTIVATE_PLAN = 2;
  private final int ASYNC_TASK_ACTIVATE_PLAN_PAYASUGO = 3;
  private final int ASYNC_TASK_AUTORENEWPLAN = 4;
  private final int ASYNC_TASK_CHECKWALLETBALANCE = 5;
  private RecyclerView mRecyclerView;
  private RecyclerView.Adapter mAdapter;
  private RecyclerView.LayoutManager mLayoutManager;
  /**
   * Shared with PlanOffersAdapter by reference: processPlans changes it in place and then notifies
   * the adapter, so it must not be reassigned. handleClick treats position 0 as the pay-as-you-go
   * entry.
   */
  ArrayList<APackage> myDataset = new ArrayList<APackage>();
  private SharedPreferences mPreferences;
  /**
   * Read from preferences by prepareList and autoRenewPlan, then used by buyAPlanWithWallet and
   * buyAPlan when they build request bodies.
   */
  private String mPhoneno;
  /**
   * handleClick expands mBSLAPlan and hides mBSLAPlanConfirm; goToConfirmToBuy does the reverse,
   * so at most one sheet is expanded by this code.
   */
  private BottomSheetBehavior mBSLAPlan, mBSLAPlanConfirm;
  /**
   * Reset to false on every plan tap and set true only by Agree in the terms dialog. The checkbox
   * click listener forces the box to this value, so ticking it by hand only opens the dialog.
   */
  private boolean mTncEnabled = false;
  /**
   * Plan being bought. For pay-as-you-go it is a copy holding the one chosen amount, so the list
   * row keeps its comma-separated amounts.
   */
  private APackage mBuyPackage;
  /**
   * Assigned only when the pay-as-you-go row is tapped; buyAPlanWithWallet reads their text only
   * for plan id "0".
   */
  Button mbtntopup1, mbtntopup2, mbtntopup3;

  /**
   * Stays -1 until an amount button is pressed, then holds 0, 1 or 2 for the first, second or
   * third button.
   */
  int mSelectedTopupOption = -1;

  /**
   * One plan row with every field kept as the text from the PlanList JSON. For pay-as-you-go,
   * mAmount is a comma-separated list of amounts. The two constants are compared exactly and
   * case-sensitively against Status and AutoRenewal.
   */
  public class APackage {
    public final String PLAN_ACTIVE = "active";
    public final String PLAN_AUTO_RENEWED = "yes";
    String mPlanId, mPackageName, mDescription, mAmount, mServiceDuration, mExpiry,
        mAutorenewal, mStatus;
  }

  /**
   * Wires the list to an adapter over myDataset with this activity as its click callback, hides
   * both sheets, then starts the plan download. The list stays empty until that task returns.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_plan_offers);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
    mRecyclerView.setHasFixedSize(true);

    mLayoutManager = new LinearLayoutManager(this);
    mRecyclerView.setLayoutManager(mLayoutManager);
    // specify an adapter
    mAdapter = new PlanOffersAdapter(myDataset, this);
    mRecyclerView.setAdapter(mAdapter);

    // get reference to the bottomsheet view
    // set the bottomsheetbehaviour
    initializeBottomSheet();
    initializeBottomSheetConfirm();

    prepareList();
  }

  private void initializeBottomSheet() {
    // Starts hidden so only the plan list shows until a row is tapped.
    mBSLAPlan = BottomSheetBehavior.from(findViewById(R.id.BSLAPlan));
    // and configure behaviour
    mBSLAPlan.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
      @Override
      public void onStateChanged(View bottomSheet, int newState) {
        switch (newState) {
        }
      }

      @Override
      public void onSlide(View bottomSheet, float slideOffset) {

      }
    });
    // initial state
    mBSLAPlan.setState(BottomSheetBehavior.STATE_HIDDEN);
  }

  private void initializeBottomSheetConfirm() {
    // Confirmation sheet; it stays hidden until the wallet check passes.
    mBSLAPlanConfirm = BottomSheetBehavior.from(findViewById(R.id.BSLAPlanConfirm));
    // and configure behaviour
    mBSLAPlanConfirm.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
      @Override
      public void onStateChanged(View bottomSheet, int newState) {
        switch (newState) {
        }
      }

      @Override
      public void onSlide(View bottomSheet, float slideOffset) {

      }
    });
    // initial state
    mBSLAPlanConfirm.setState(BottomSheetBehavior.STATE_HIDDEN);
  }

  /**
   * The up arrow closes this screen.
   */
  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }

  /**
   * Reads the phone number from the "MyPrefs" preferences, puts it into the plan-list URL and
   * starts the PLANS task. Also called after each activation to refresh statuses. A missing
   * phoneNo gives an empty subscriber value.
   */
  void prepareList() {
    mPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);

    String opcode;
    if ("030517".equals("0")) {
      opcode = mPreferences.getString("opCode", "0");
    } else {
      opcode = "030517";
    }
    mPhoneno = mPreferences.getString("phoneNo", "");

    String packagelink = "https://recharge-service.example/recharge/viewplans?subscriber=$DIALNO$";
    // For example, phoneNo "12345" yields a query ending in subscriber=12345.
    packagelink = packagelink.replace("$DIALNO$", mPhoneno);
    packagelink = packagelink.replace("$OPCODE$", opcode);

    new PlanOffersActivity.ReadJSONFeedTask(ASYNC_TASK_PLANS)
        .execute(packagelink);
  }

  /**
   * Called for the adapter's auto-renew checkbox. Posts the subscriber, stored password, plan id
   * and "yes" or "no" to the auto-renew endpoint. The reply goes to the inner
   * autoRenewPlan(String), which only shows the server message; the list is not reloaded
   * afterwards.
   */
  void autoRenewPlan(int position, boolean checked) {
    final APackage selpackage = myDataset.get(position);
    // Process command
    mPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
    mPhoneno = mPreferences.getString("phoneNo", "");
    JSONObject jsonParam = new JSONObject();
    try {
      jsonParam.put("Subscriber", mPhoneno);
      jsonParam.put("Password", mPreferences.getString("pass", ""));
      jsonParam.put("PlanId", selpackage.mPlanId);
      if (checked == true) {
        jsonParam.put("AutoRenew", "yes");
      } else {
        jsonParam.put("AutoRenew", "no");
      }
    } catch (JSONException e) {
      e.printStackTrace();
      Toast.makeText(getApplicationContext(), "Please try after some time", Toast.LENGTH_SHORT).show();
      finish();
    }
    new PlanOffersActivity.ReadJSONFeedTask(ASYNC_TASK_AUTORENEWPLAN)
        .execute("https://recharge-service.example/recharge/autorenewplan", jsonParam.toString());
  }

  @Override
  public void handleClick(View v, int position) {
    // The auto-renew checkbox is handled in place; a tap on any other view fills the detail sheet
    // from the row and expands it.
    if (v.getId()== R.id.checkBoxAutoRenewal) {
      boolean isChecked = ((CheckBox)v).isChecked();
      autoRenewPlan(position, isChecked);
    } else {
      // Cleared so each newly opened plan needs a fresh terms acceptance.
      mTncEnabled = false;
      final APackage selpackage = myDataset.get(position);
      ((TextView) findViewById(R.id.TVPackageNameVal)).setText(selpackage.mPackageName);
      ((CheckBox) findViewById(R.id.checkBoxTNC)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          // An unchecked state fetches the terms dialog. The box is then forced back to
          // mTncEnabled, so it becomes ticked only through the dialog's Agree.
          if (mTncEnabled == false) {
            termNConditions(selpackage.mPlanId);
          }
          ((CheckBox)v).setChecked(mTncEnabled);
        }
      });
      // Row 0 is the pay-as-you-go plan: terms are hidden and three amount buttons replace the
      // fixed cost.
      if (position == 0) {
        // PAY AS YOU GO
        findViewById(R.id.checkBoxTNC).setVisibility(View.INVISIBLE);
        findViewById(R.id.TVTermsConditionText).setVisibility(View.INVISIBLE);
        // Amount - Show Buttons for 3 options
        mbtntopup1 = (Button) findViewById(R.id.BTNTopup1);
        mbtntopup2 = (Button) findViewById(R.id.BTNTopup2);
        mbtntopup3 = (Button) findViewById(R.id.BTNTopup3);
        findViewById(R.id.LLPayGoTopUps).setVisibility(View.VISIBLE);
        findViewById(R.id.TVPackageCostVal).setVisibility(View.GONE);
        // Distribute the values in buttons
        String[] amts = (selpackage.mAmount.split(","));
        // Fall-through fills the buttons from last to first after stripping all but digits and the
        // decimal point. For example, Amount "5 USD,10,2.50" splits into three parts, so the
        // buttons read "2.50$", "10$" and "5$" from third to first. With more than three parts no
        // button is set, and with fewer the remaining buttons are not touched here.
        switch (amts.length) {
          case 3:
            // The trailing "$" matters: buyAPlanWithWallet removes the last character to recover
            // the number.
            mbtntopup3.setText(amts[2].replaceAll("[^\\d.]", "") + "$");
          case 2:
            mbtntopup2.setText(amts[1].replaceAll("[^\\d.]", "") + "$");
          case 1:
            mbtntopup1.setText(amts[0].replaceAll("[^\\d.]", "") + "$");
            break;
          default:
            break;
        }

        // Each amount button highlights itself, resets the other two and stores its index, which
        // buyAPlanWithWallet uses to read the amount back.
        mbtntopup1.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            mbtntopup1.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.cornerbuttonshapeplanactive));
            mbtntopup1.setTextColor(getResources().getColor(R.color.white_color));
            mbtntopup2.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.cornerbuttonshapeplans));
            mbtntopup2.setTextColor(getResources().getColor(R.color.black_color));
            mbtntopup3.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.cornerbuttonshapeplans));
            mbtntopup3.setTextColor(getResources().getColor(R.color.black_color));
            mSelectedTopupOption = 0;
          }
        });
        mbtntopup2.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            mbtntopup2.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.cornerbuttonshapeplanactive));
            mbtntopup2.setTextColor(getResources().getColor(R.color.white_color));
            mbtntopup1.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.cornerbuttonshapeplans));
            mbtntopup1.setTextColor(getResources().getColor(R.color.black_color));
            mbtntopup3.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.cornerbuttonshapeplans));
            mbtntopup3.setTextColor(getResources().getColor(R.color.black_color));
            mSelectedTopupOption = 1;
          }
        });
        mbtntopup3.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            mbtntopup3.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.cornerbuttonshapeplanactive));
            mbtntopup3.setTextColor(getResources().getColor(R.color.white_color));
            mbtntopup2.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.cornerbuttonshapeplans));
            mbtntopup2.setTextColor(getResources().getColor(R.color.black_color));
            mbtntopup1.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.cornerbuttonshapeplans));
            mbtntopup1.setTextColor(getResources().getColor(R.color.black_color));
            mSelectedTopupOption = 2;
          }
        });
      } else {
        // Regular plan: terms are shown and the single fixed cost is displayed with a "$" suffix.
        findViewById(R.id.checkBoxTNC).setVisibility(View.VISIBLE);
        findViewById(R.id.TVTermsConditionText).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.TVPackageCostVal)).setText(selpackage.mAmount + "$");
        findViewById(R.id.LLPayGoTopUps).setVisibility(View.GONE);
        findViewById(R.id.TVPackageCostVal).setVisibility(View.VISIBLE);
      }
      ((TextView) findViewById(R.id.TVOfferVal)).setText(selpackage.mDescription);
      // A ServiceDuration containing "n/a" shows "Unlimited"; otherwise "30" shows "30 days".
      if (selpackage.mServiceDuration.contains("n/a")) {
        ((TextView) findViewById(R.id.TVValidityVal)).setText("Unlimited");
      } else {
        ((TextView) findViewById(R.id.TVValidityVal)).setText(selpackage.mServiceDuration + " days");
      }
      if (selpackage.mStatus.equals(selpackage.PLAN_ACTIVE)) {
        ((TextView) findViewById(R.id.TVStatusVal)).setText("Active");
        ((TextView) findViewById(R.id.TVStatusVal)).setTextColor(getResources().getColor(R.color.primaryColor));
      } else {
        ((TextView) findViewById(R.id.TVStatusVal)).setText("Inactive");
        ((TextView) findViewById(R.id.TVStatusVal)).setTextColor(getResources().getColor(R.color.black_color));
      }
      ((CheckBox) findViewById(R.id.checkBoxTNC)).setChecked(false);
      // The switch starts from the plan's AutoRenewal value, and buyAPlan reads it at confirm
      // time.
      if (selpackage.mAutorenewal.equals(selpackage.PLAN_AUTO_RENEWED)) {
        ((Switch) findViewById(R.id.switchAutoRenewal)).setChecked(true);
      } else {
        ((Switch) findViewById(R.id.switchAutoRenewal)).setChecked(false);
      }
      // Plans other than id "0" need the terms box ticked before buying; pay-as-you-go skips that
      // check. Either path goes on to the wallet-balance check.
      findViewById(R.id.BTNBuy).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if ((selpackage.mPlanId.equals("0") == false) && (((CheckBox) findViewById(R.id.checkBoxTNC)).isChecked() == false)) {
            Toast.makeText(getApplicationContext(), "Agree for Terms and conditions!", Toast.LENGTH_SHORT).show();
          } else {
            buyAPlanWithWallet(selpackage);
          }
        }
      });
      // Tapping the terms text opens the dialog unless the box is already ticked.
      findViewById(R.id.TVTermsConditionText).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (((CheckBox) findViewById(R.id.checkBoxTNC)).isChecked() == false) {
            termNConditions(selpackage.mPlanId);
          }
        }
      });
      // An already active regular plan shows "Selected" and disables buying, terms and auto-renew.
      // The pay-as-you-go row stays buyable even when active.
      if ((selpackage.mStatus.equals("active")) && (position != 0)) {
        findViewById(R.id.BTNBuy).setEnabled(false);
        ((Button) findViewById(R.id.BTNBuy)).setText("Selected");
        ((Button) findViewById(R.id.BTNBuy)).setBackground(ContextCompat.getDrawable(this, R.drawable.cornerbuttonshapedisabled));
        findViewById(R.id.checkBoxTNC).setEnabled(false);
        findViewById(R.id.switchAutoRenewal).setEnabled(false);
        findViewById(R.id.TVTermsConditionText).setEnabled(false);
      } else {
        findViewById(R.id.BTNBuy).setEnabled(true);
        ((Button) findViewById(R.id.BTNBuy)).setBackground(ContextCompat.getDrawable(this, R.drawable.cornerbuttonshape));
        ((Button) findViewById(R.id.BTNBuy)).setText("Select Plan");
        findViewById(R.id.checkBoxTNC).setEnabled(true);
        findViewById(R.id.switchAutoRenewal).setEnabled(true);
        findViewById(R.id.TVTermsConditionText).setEnabled(true);
      }
      // Hides any confirmation left open from an earlier plan before showing the detail sheet.
      mBSLAPlanConfirm.setState(BottomSheetBehavior.STATE_HIDDEN);
      mBSLAPlan.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
  }

  /**
   * Records the plan to buy, and for pay-as-you-go builds a copy carrying the chosen amount. It
   * then posts the credentials to the wallet-balance endpoint, and the reply continues in
   * checkBalanceAndGoToConfirm.
   */
  private void buyAPlanWithWallet(APackage selpackage) {
    mBuyPackage = selpackage;
    if (mBuyPackage.mPlanId.equals("0")) {
      // A fresh object, so writing the single chosen amount does not overwrite the comma list held
      // in myDataset.
      mBuyPackage = new APackage();
      mBuyPackage.mPlanId = selpackage.mPlanId;
      mBuyPackage.mAutorenewal = selpackage.mAutorenewal;
      mBuyPackage.mDescription = selpackage.mDescription;
      mBuyPackage.mExpiry = selpackage.mExpiry;
      mBuyPackage.mPackageName = selpackage.mPackageName;
      mBuyPackage.mServiceDuration = selpackage.mServiceDuration;
      mBuyPackage.mStatus = selpackage.mStatus;
      switch (mSelectedTopupOption) {
        case 0:
          String val = mbtntopup1.getText().toString();
          // Drops the "$" added in handleClick, so "10$" becomes "10".
          mBuyPackage.mAmount = val.substring(0, val.length()-1);
          break;
        case 1:
          val = mbtntopup2.getText().toString();
          mBuyPackage.mAmount = val.substring(0, val.length()-1);
          break;
        case 2:
          val = mbtntopup3.getText().toString();
          mBuyPackage.mAmount = val.substring(0, val.length()-1);
          break;
      }
      // With mSelectedTopupOption still -1, no case matches and the fresh copy's mAmount stays
      // null. The user is prompted and no request is sent.
      if ((mBuyPackage.mAmount == null) || (mBuyPackage.mAmount.length() == 0)) {
        Toast.makeText(getApplicationContext(), "Please select amount!", Toast.LENGTH_SHORT).show();
        return;
      }
    }
    // Check Wallet balance
    JSONObject jsonParam = new JSONObject();
    try {
      jsonParam.put("Subscriber", mPhoneno);
      jsonParam.put("Password", mPreferences.getString("pass", ""));
    } catch (JSONException e) {
      e.printStackTrace();
      Toast.makeText(getApplicationContext(), "Please try after some time", Toast.LENGTH_SHORT).show();
      finish();
    }
    new PlanOffersActivity.ReadJSONFeedTask(ASYNC_TASK_CHECKWALLETBALANCE)
        .execute("https://recharge-service.example/dialer/ViewWalletBalance"
            , jsonParam.toString(), "application/json");
  }

  /**
   * Runs only after checkBalanceAndGoToConfirm finds the balance covers the amount. It fills the
   * confirmation sheet and binds Confirm to buyAPlan on mBuyPackage, then swaps the sheets.
   */
  public void goToConfirmToBuy(String walletbalance) {
    ((TextView) findViewById(R.id.TVAmountVal)).setText(mBuyPackage.mAmount + "$");
    ((TextView) findViewById(R.id.TVWalletBalance)).setText(walletbalance + "$");
    ((TextView) findViewById(R.id.TVPlanName)).setText(mBuyPackage.mPackageName);

    findViewById(R.id.BTNConfirm).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d(TAG, "Alex Confirm click");
        buyAPlan(mBuyPackage);
      }
    });

    Log.d(TAG, "Alex Confirm Go");
    mBSLAPlan.setState(BottomSheetBehavior.STATE_HIDDEN);
    mBSLAPlanConfirm.setState(BottomSheetBehavior.STATE_EXPANDED);
  }

  /**
   * Posts a plan activation with IsAutoRenewal for a non-zero plan id, or a top-up with the chosen
   * Amount for plan "0". Both replies are handled by processPlanActivation.
   */
  private void buyAPlan(APackage plan) {
    String opcode;
    if ("030517".equals("0")) {
      opcode = mPreferences.getString("opCode", "0");
    } else {
      opcode = "030517";
    }

    String pass = mPreferences.getString("pass", "");
    String renew;
    // Read at confirm time, so a change made on the detail sheet after the plan was opened is
    // used.
    if (((Switch) findViewById(R.id.switchAutoRenewal)).isChecked()) {
      renew = "yes";
    } else {
      renew = "no";
    }

    // Process command
    if (plan.mPlanId.equals("0") == false) {
      JSONObject jsonParam = new JSONObject();
      try {
        jsonParam.put("OpCode", opcode);
        jsonParam.put("Subscriber", mPhoneno);
        jsonParam.put("Password", pass);
        jsonParam.put("PlanId", plan.mPlanId);
        jsonParam.put("IsAutoRenewal", renew);
      } catch (JSONException e) {
        e.printStackTrace();
        Toast.makeText(getApplicationContext(), "Please try after some time", Toast.LENGTH_SHORT).show();
        finish();
      }
      new PlanOffersActivity.ReadJSONFeedTask(ASYNC_TASK_ACTIVATE_PLAN)
          .execute("https://recharge-service.example/recharge/plan", jsonParam.toString());
    } else {
      // PAY as you GO
      JSONObject jsonParam = new JSONObject();
      try {
        jsonParam.put("OpCode", opcode);
        jsonParam.put("Subscriber", mPhoneno);
        jsonParam.put("Password", pass);
        jsonParam.put("Amount", plan.mAmount);
      } catch (JSONException e) {
        e.printStackTrace();
        Toast.makeText(getApplicationContext(), "Please try after some time", Toast.LENGTH_SHORT).show();
        finish();
      }
      new PlanOffersActivity.ReadJSONFeedTask(ASYNC_TASK_ACTIVATE_PLAN_PAYASUGO)
          .execute("https://recharge-service.example/recharge/topup", jsonParam.toString());
    }
  }

  /**
   * Fetches the terms for one plan by putting its id into the query; the reply goes to
   * alertTermNConditions.
   */
  private void termNConditions(String planid) {
    new PlanOffersActivity.ReadJSONFeedTask(ASYNC_TASK_TERMSNCOND)
        .execute("https://recharge-service.example/recharge/plantnc?planId=$PLANID$".replace("$PLANID$", planid));
  }

  /**
   * A "success" Status, in any letter case, opens the terms dialog. Any other status, or a reply
   * that cannot be parsed, closes the activity with a toast.
   */
  private void alertTermNConditions(String result) {
    try {
      JSONObject values = new JSONObject(result);
      if (values.getString("Status").equalsIgnoreCase("success")) {
        alertTermNConditionsPopup(values.getString("TermsAndConditions"));
      } else {
        Toast.makeText(getApplicationContext(), "Please check after some time!", Toast.LENGTH_SHORT).show();
        finish();
      }
    } catch (JSONException e) {
      e.printStackTrace();
      Toast.makeText(getApplicationContext(), "Please check after some time!", Toast.LENGTH_SHORT).show();
      finish();
    }
  }

  /**
   * Shows the terms in a scrollable view. Agree sets mTncEnabled and ticks the checkbox, which is
   * the only route to a ticked box; Cancel leaves both unchanged.
   */
  private void alertTermNConditionsPopup(String termsAndConditions) {
    if (isFinishing()) {
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(PlanOffersActivity.this);
    View v = getLayoutInflater().inflate(R.layout.alertdialog_text_plan, null);
    ((TextView) v.findViewById(R.id.TVText)).setText(termsAndConditions);
    ((TextView) v.findViewById(R.id.TVText)).setMovementMethod(new ScrollingMovementMethod());
    builder.setView(v);
    builder.setTitle(R.string.terms_amp_conditions);
    builder.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        mTncEnabled = true;
        ((CheckBox) findViewById(R.id.checkBoxTNC)).setChecked(true);
      }
    });
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {

      }
    });
    builder.create().show();
  }

  /**
   * One instance per request. The task code given to the constructor picks both the HTTP method
   * and the result handler.
   */
  public class ReadJSONFeedTask extends AsyncTask<String, Integer, String> {
    int task;

    ReadJSONFeedTask(int t) {
      task = t;
    }

    /**
     * urls[0] is the address and urls[1] the JSON body, so the POST task codes must be executed
     * with at least two arguments.
     */
    protected String doInBackground(String... urls) {
      switch (task) {
        case ASYNC_TASK_PLANS:
        case ASYNC_TASK_TERMSNCOND:
          return new HTTPOrHTTPSConnectAndStream().getJSONFeed(urls[0]);
        case ASYNC_TASK_ACTIVATE_PLAN:
        case ASYNC_TASK_ACTIVATE_PLAN_PAYASUGO:
        case ASYNC_TASK_AUTORENEWPLAN:
        case ASYNC_TASK_CHECKWALLETBALANCE:
          return new HTTPOrHTTPSConnectAndStream()
              .getJSONFeedByPostMethod(urls[0], urls[1], "application/json");
        default:
          return new HTTPOrHTTPSConnectAndStream().getJSONFeed(urls[0]);
      }
    }

    /**
     * The exact strings "error" and "timeout" are treated as transport failures, and either one
     * closes the activity with a toast; any other text goes to the handler for the task code.
     */
    protected void onPostExecute(String result) {
      if (result.equals("error")) {
        Toast.makeText(getApplicationContext(), getString(R.string.checkyourconnection), Toast.LENGTH_SHORT).show();
        finish();
      } else if (result.equals("timeout")) {
        Toast.makeText(getApplicationContext(), getString(R.string.tryaftersometime), Toast.LENGTH_SHORT).show();
        finish();
      } else {
        switch (task) {
          case ASYNC_TASK_PLANS:
            processPlans(result);
            break;
          case ASYNC_TASK_TERMSNCOND:
            alertTermNConditions(result);
            break;
          case ASYNC_TASK_ACTIVATE_PLAN:
          case ASYNC_TASK_ACTIVATE_PLAN_PAYASUGO:
            processPlanActivation(result);
            break;
          case ASYNC_TASK_AUTORENEWPLAN:
            autoRenewPlan(result);
            break;
          case ASYNC_TASK_CHECKWALLETBALANCE:
            checkBalanceAndGoToConfirm(result);
          default:
            break;
        }
      }
    }

    /**
     * On success, stores the balance under WALLET_BALANCE and compares it as doubles. Amount "10"
     * with balance "25.5" gives 10 <= 25.5 and opens confirmation; amount "30" instead closes the
     * screen with an insufficient-balance toast. A non-success status or an unreadable reply shows a
     * try-again toast.
     */
    private void checkBalanceAndGoToConfirm(String result) {
      try {
        JSONObject jsonObject = new JSONObject(result);
        String status = jsonObject.getString("Status");
        if (status.equalsIgnoreCase("success")) {
          String balance = jsonObject.getString("Balance");
          SharedPreferences.Editor editor = mPreferences.edit();
          editor.putString("WALLET_BALANCE", balance);
          editor.commit();

          if (Double.valueOf(mBuyPackage.mAmount) <= Double.valueOf(balance)) {
            goToConfirmToBuy(balance);
          } else {
            Toast.makeText(getApplicationContext(), "Insufficient Wallet Balance, Add Money to Wallet!", Toast.LENGTH_SHORT).show();
            finish();
          }
        } else {
          Toast.makeText(getApplicationContext(), "Please try after some time", Toast.LENGTH_SHORT).show();
        }
      } catch (JSONException e) {
        e.printStackTrace();
        Toast.makeText(getApplicationContext(), "Please try after some time", Toast.LENGTH_SHORT).show();
      }
    }

    /**
     * Shows the server's Message whatever the Status value is.
     */
    private void autoRenewPlan(String result) {
      try {
        JSONObject values = new JSONObject(result);
        String status = values.getString("Status");
        Toast.makeText(getApplicationContext(), values.getString("Message"), Toast.LENGTH_SHORT).show();
        if (status.toLowerCase().equals("success")) {
        } else {
        }
      } catch (JSONException e) {
        e.printStackTrace();
        Toast.makeText(getApplicationContext(), "Please try after some time", Toast.LENGTH_SHORT).show();
      }
    }

    /**
     * Hides the confirmation sheet and shows the server message. The finally block reloads the
     * plan list even when parsing fails, so the statuses shown always come from a new fetch.
     */
    private void processPlanActivation(String result) {
      try {
        mBSLAPlanConfirm.setState(BottomSheetBehavior.STATE_HIDDEN);
        JSONObject values = new JSONObject(result);
        Toast.makeText(getApplicationContext(), values.getString("Message"), Toast.LENGTH_SHORT).show();
      } catch (JSONException e) {
        e.printStackTrace();
        Toast.makeText(getApplicationContext(), "Please try after some time", Toast.LENGTH_SHORT).show();
      } finally {
        prepareList();
      }
    }

    /**
     * PlanList is read as a string and parsed again as a JSON array. Each entry must carry all
     * eight fields, or getString throws and the catch shows a try-again toast.
     */
    private void processPlans(String result) {
      try {
        JSONObject values = new JSONObject(result);
        if (values.getString("Status").equalsIgnoreCase("success")) {
          String packages = values.getString("PlanList");
          JSONArray jsonArray = new JSONArray(packages);

          // Cleared only when the new array has entries, so an empty PlanList keeps the rows
          // already shown.
          if (jsonArray.length() > 0)
            myDataset.clear();
          for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject c = jsonArray.getJSONObject(i);

            APackage apackage = new APackage();
            apackage.mPlanId = c.getString("PlanId");
            apackage.mPackageName = c.getString("PackageName");
            apackage.mDescription = c.getString("Description");
            apackage.mAmount = c.getString("Amount");
            apackage.mServiceDuration = c.getString("ServiceDuration");
            apackage.mExpiry = c.getString("ExpiresOn");
            apackage.mAutorenewal = c.getString("AutoRenewal");
            apackage.mStatus = c.getString("Status");

            myDataset.add(apackage);
          }
          mAdapter.notifyDataSetChanged();
        } else {
          Toast.makeText(getApplicationContext(), "Please check after some time!", Toast.LENGTH_SHORT).show();
          finish();
        }
      } catch (JSONException e) {
        e.printStackTrace();
        Toast.makeText(getApplicationContext(), "Please check after some time!", Toast.LENGTH_SHORT).show();
      }
    }
  }
}
