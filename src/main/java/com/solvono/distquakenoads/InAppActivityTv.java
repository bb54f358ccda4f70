/*
 * Shows a TV purchase screen for two premium tiers and runs the Google Play Billing purchase path
 * for them. onCreate restores saved ownership flags and counts, then opens a billing connection.
 * Once that is ready, subscription details and then one-time product details are fetched into six
 * parallel lists that share one index per product. Choosing a tier fills the option buttons from
 * those lists, and the buy button fetches the chosen product's details again before launching the
 * Play purchase flow. Completed purchases are acknowledged when needed, set and persist an
 * ownership flag, are posted to the app's server on a background task and are logged as revenue.
 */
package com.solvono.distquakenoads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import com.android.billingclient.api.Purchase;
import com.facebook.appevents.AppEventsLogger;
import com.google.common.collect.ImmutableList;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;


import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements PurchasesUpdatedListener so that the billing client built in startBillingConnection
 * reports purchase results to onPurchasesUpdated.
 */
public class InAppActivityTv extends FragmentActivity implements PurchasesUpdatedListener {

  /**
   * Device id read from preferences. The value "0" is also the default for a missing key, and it
   * blocks buying in onBuyClicked.
   */
  private String androidId;
  private BillingClient billingClient;
  /**
   * Set true only when billing setup reports response code 0, and cleared on disconnect.
   * onBuyClicked refuses to query products while it is false.
   */
  private boolean billingReady = false;
  /**
   * Ownership flags are loaded from preferences in onCreate and set by the purchase handlers.
   * onResume uses them to choose the header.
   */
  private boolean top10kOwned = false;
  private boolean top100kOwned = false;
  /**
   * Parallel lists in which entry i of each list describes the same product. querySubscriptions
   * clears them, then onSubscriptionDetails and onInAppDetails append to all six together, so one
   * index stays valid across every list.
   */
  private final ArrayList<String> skuIds = new ArrayList<>();
  private final ArrayList<String> displayTitles = new ArrayList<>();
  private final ArrayList<String> formattedPrices = new ArrayList<>();
  private final ArrayList<Long> priceMicros = new ArrayList<>();
  private final ArrayList<String> productTypes = new ArrayList<>();
  private final ArrayList<String> currencyCodes = new ArrayList<>();
  /**
   * Product id used when the buy button is pressed. It keeps this starting value until a tagged
   * option button is checked.
   */
  private String selectedSku = "top_10k_v2";

  @Override
  public void onCreate(Bundle aSavedInstanceState) {
    super.onCreate(aSavedInstanceState);

    // The preferences file is named after MainActivity, so flags, counts and the device id are
    // shared with that screen.
    SharedPreferences preferences = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);

    this.setContentView(R.layout.inapp_card_tv);

    boolean showMapButton = true;
    // Without extras the globe button stays visible. With extras that lack the key,
    // Bundle.getBoolean returns false and the button is hidden.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      showMapButton = extras.getBoolean("show_map_button");
    }

    this.androidId = preferences.getString("android_id_eqn", "0");
    this.top10kOwned = preferences.getBoolean("top10k_owned", false);
    this.top100kOwned = preferences.getBoolean("top100k_owned", false);

    Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

    ((TextView) findViewById(R.id.textView2)).setTypeface(font);
    ((TextView) findViewById(R.id.textView4)).setTypeface(font);
    ((TextView) findViewById(R.id.textView5)).setTypeface(font);
    ((TextView) findViewById(R.id.textView6)).setTypeface(font);
    ((TextView) findViewById(R.id.textView7)).setTypeface(font);

    findViewById(R.id.button1).setOnClickListener(v -> onBuyClicked(v));

    Button openGlobeButton = findViewById(R.id.button2);
    openGlobeButton.setOnClickListener(v -> openGlobe(v));
    if (showMapButton) {
      openGlobeButton.setVisibility(View.VISIBLE);
    } else {
      openGlobeButton.setVisibility(View.GONE);
    }

    ((RadioGroup) findViewById(R.id.radioGroup1)).setOnCheckedChangeListener((group, checkedId) -> onRadioChanged(group, checkedId));

    // A count of -1 means it was never saved, and the texts change only when both counts exist.
    // For example, 12345 is shown as "12,345" in an English locale.
    SharedPreferences savedInfos = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
    int top10kCount = savedInfos.getInt("top_10k_available", -1);
    int top100kCount = savedInfos.getInt("top_100k_available", -1);
    if ((top10kCount != -1) && (top100kCount != -1)) {
      ((TextView) findViewById(R.id.textView6)).setText(String.format(getString(R.string.inapp_available_10k), NumberFormat.getIntegerInstance().format(top10kCount)));
      ((TextView) findViewById(R.id.textView7)).setText(String.format(getString(R.string.inapp_available_100k), NumberFormat.getIntegerInstance().format(top100kCount)));
    }

    // Billing setup is asynchronous, so the product lists fill later through
    // onBillingSetupFinished rather than here.
    startBillingConnection();
  }

  /**
   * Runs after onCreate and each time the screen returns, so a purchase persisted in the meantime
   * shows the congratulation header. The 10k flag is tested first, so owning both tiers shows the
   * 10k text.
   */
  @Override
  protected void onResume() {
    super.onResume();

    TextView headerText = findViewById(R.id.textView2);

    if (top10kOwned) {
      ImageView headerImage = findViewById(R.id.imageView1);
      headerImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.top_10k));
      headerImage.setVisibility(View.VISIBLE);
      headerText.setText(getString(R.string.inapp_congratulation_10k));
    } else if (top100kOwned) {
      ImageView headerImage = findViewById(R.id.imageView1);
      headerImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.top_10k));
      headerImage.setVisibility(View.VISIBLE);
      headerText.setText(getString(R.string.inapp_congratulation_100k));
    }
  }

  /**
   * Starts the product query chain. It clears all six lists once, then asks Play for four
   * subscription products. Its callback, onSubscriptionDetails, appends them and then calls
   * queryInAppProducts, so the lists are rebuilt in a fixed order after each successful setup.
   */
  private void querySubscriptions() {
    skuIds.clear();
    displayTitles.clear();
    formattedPrices.clear();
    priceMicros.clear();
    currencyCodes.clear();
    productTypes.clear();

    List<String> productIds = Arrays.asList("top_10k_v2", "top_100k_v2", "top_10k_annual_v2", "top_100k_annual_v2");
    // This local list shadows the field of the same name. The loop pairs entry i here with entry i
    // of productIds, so both lists need the same length.
    List<String> productTypes = Arrays.asList("subs", "subs", "subs", "subs");
    
    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
    for (int i = 0; i < productIds.size(); i++) {
      productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productIds.get(i)).setProductType(productTypes.get(i)).build());
    }

    QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
    billingClient.queryProductDetailsAsync(queryParams, (billingResult, detailsList) -> onSubscriptionDetails(billingResult, detailsList));
  }

  /**
   * Second step of the chain. It does not clear the lists, so the lifetime entries land after the
   * subscriptions that are already stored.
   */
  private void queryInAppProducts() {
    List<String> productIds = Arrays.asList("top_10k_lifetime", "top_100k_lifetime");
    List<String> productTypes = Arrays.asList("inapp", "inapp");
    
    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
    for (int i = 0; i < productIds.size(); i++) {
      productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productIds.get(i)).setProductType(productTypes.get(i)).build());
    }

    QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
    billingClient.queryProductDetailsAsync(queryParams, (billingResult, detailsList) -> onInAppDetails(billingResult, detailsList));
  }

  /**
   * Maps the stored products onto three option buttons for the tier checked in radioGroup1: annual
   * ids go to radioButton4, lifetime ids to radioButton5, and any other id of that tier to
   * radioButton3. The product id becomes the button's tag, which onBuyClicked reads back. Buttons
   * are only shown here, never hidden, and a later match for the same slot overwrites the earlier
   * text.
   */
  private void updateOptionVisibility() {
    if (skuIds != null) {

      // If neither tier is checked, selectedId matches neither branch, and only the option group
      // and the buy button become visible.
      int selectedId = ((RadioGroup) findViewById(R.id.radioGroup1)).getCheckedRadioButtonId();
      Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

      findViewById(R.id.radioGroup2).setVisibility(View.VISIBLE);
      findViewById(R.id.button1).setVisibility(View.VISIBLE);

      if (selectedId == R.id.radioButton1) {

        // The substring "10k" does not occur in "100k", whose characters run 1, 0, 0, k, so
        // top_100k ids never land in this branch. Annual and lifetime are tested first, so
        // top_10k_v2 falls through to radioButton3.
        for (int i = 0; i < skuIds.size(); i++) {
          if (skuIds.get(i).contains("annual") && skuIds.get(i).contains("10k")) {
            RadioButton radio = findViewById(R.id.radioButton4);
            radio.setText(displayTitles.get(i));
            radio.setTypeface(font);
            radio.setTag(skuIds.get(i));
            radio.setVisibility(View.VISIBLE);

          } else if (skuIds.get(i).contains("lifetime") && skuIds.get(i).contains("10k")) {
            RadioButton radio = findViewById(R.id.radioButton5);
            radio.setText(displayTitles.get(i));
            radio.setTypeface(font);
            radio.setTag(skuIds.get(i));
            radio.setVisibility(View.VISIBLE);

          } else if (skuIds.get(i).contains("10k")) {
            RadioButton radio = findViewById(R.id.radioButton3);
            radio.setText(displayTitles.get(i));
            radio.setTypeface(font);
            radio.setTag(skuIds.get(i));
            radio.setVisibility(View.VISIBLE);
          }
        }
      } else if (selectedId == R.id.radioButton2) {
        // Same slot mapping for the 100k tier, again with annual and lifetime tested before the
        // plain subscription.
        for (int i = 0; i < skuIds.size(); i++) {
          if (skuIds.get(i).contains("annual") && skuIds.get(i).contains("100k")) {
            RadioButton radio = findViewById(R.id.radioButton4);
            radio.setText(displayTitles.get(i));
            radio.setTypeface(font);
            radio.setTag(skuIds.get(i));
            radio.setVisibility(View.VISIBLE);

          } else if (skuIds.get(i).contains("lifetime") && skuIds.get(i).contains("100k")) {
            RadioButton radio = findViewById(R.id.radioButton5);
            radio.setText(displayTitles.get(i));
            radio.setTypeface(font);
            radio.setTag(skuIds.get(i));
            radio.setVisibility(View.VISIBLE);

          } else if (skuIds.get(i).contains("100k")) {
            RadioButton radio = findViewById(R.id.radioButton3);
            radio.setText(displayTitles.get(i));
            radio.setTypeface(font);
            radio.setTag(skuIds.get(i));
            radio.setVisibility(View.VISIBLE);
          }
        }
      }
    }
  }

  /**
   * Returns true only when an active network exists and reports both connected and available. With
   * no active network, hasActiveNetwork becomes true but isConnected keeps its false start, so the
   * result is false. A null ConnectivityManager also gives false.
   */
  private boolean isNetworkAvailable() {
    boolean hasActiveNetwork = false;
    boolean isConnected = false;
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

    if (connectivityManager != null) {
      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

      if (activeNetworkInfo != null) {
        hasActiveNetwork = activeNetworkInfo.isConnected();
        if (!activeNetworkInfo.isAvailable()) {
          hasActiveNetwork = false;
        }

      } else {
        hasActiveNetwork = true;
      }

      if (activeNetworkInfo != null) {
        isConnected = hasActiveNetwork;
      }
    }

    return isConnected;
  }

  /**
   * A coordinate of exactly 0 on either axis counts as no saved location, because 0f is also the
   * default for a missing key.
   */
  private boolean hasSavedLocation() {
    SharedPreferences preferences = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
    float userLatitude = preferences.getFloat("tv_lat", 0f);
    float userLongitude = preferences.getFloat("tv_lon", 0f);

    return (userLatitude != 0f) && (userLongitude != 0f);
  }

  /**
   * Appends one entry for each subscription that has at least one offer, reading price, micros and
   * currency from the first pricing phase of the first offer. The title gets a per-year or
   * per-month suffix depending on whether the id contains "annual". The billing result code is not
   * checked, and the chain always continues to queryInAppProducts, even when the list is empty.
   */
  private void onSubscriptionDetails(BillingResult billingResult, List detailsList) {
    if (detailsList.size() > 0) {
      for (Object productDetailsObject : detailsList) {
        ProductDetails productDetails = (ProductDetails) productDetailsObject;
        if (productDetails.getProductType().equals("subs")) {
          List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
          if ((offerDetails != null) && (offerDetails.size() > 0)) {
            ProductDetails.SubscriptionOfferDetails offer = offerDetails.get(0);
            if (offer != null) {
              String skuId = productDetails.getProductId();
              // Only the first pricing phase is read, so an offer with several phases is shown at
              // its first phase's price.
              String price = offer.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
              long priceMicro = offer.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
              String currencyCode = offer.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
              if (skuId.contains("annual")) {
                displayTitles.add(price + getString(R.string.inapp_year) + " " + getString(R.string.inapp_bonus));
              } else {
                displayTitles.add(price + getString(R.string.inapp_month) + " " + getString(R.string.inapp_bonus));
              }
              skuIds.add(skuId);
              productTypes.add("sub");
              formattedPrices.add(price);
              priceMicros.add(priceMicro);
              currencyCodes.add(currencyCode);
            }
          }
        }
      }
    }
    queryInAppProducts();
  }

  /**
   * Last step of the chain. Lifetime products have no subscription offers, so their price data
   * comes from the one-time offer details instead.
   */
  private void onInAppDetails(BillingResult billingResult, List detailsList) {
    if (detailsList.size() > 0) {
      for (Object productDetailsObject : detailsList) {
        ProductDetails productDetails = (ProductDetails) productDetailsObject;
        if (productDetails.getProductType().equals("inapp")) {
          ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
          if (oneTimePurchaseOfferDetails != null) {
            String skuId = productDetails.getProductId();
            String price = oneTimePurchaseOfferDetails.getFormattedPrice();
            long priceMicro = oneTimePurchaseOfferDetails.getPriceAmountMicros();
            String currencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
            // Lifetime titles put a space before the suffix, while subscription titles join the
            // price and the period string directly.
            displayTitles.add(price + " " + getString(R.string.inapp_lifetime) + " " + getString(R.string.inapp_bonus));
            skuIds.add(skuId);
            productTypes.add("inapp");
            formattedPrices.add(price);
            priceMicros.add(priceMicro);
            currencyCodes.add(currencyCode);
          }
        }
      }
    }
  }

  /**
   * Callback of the single-product query issued by onBuyClicked, so only the first entry of
   * detailsList is used. A subscription needs the token of its first offer; if it has no offers,
   * the params stay null and the error toast is shown. The purchase outcome itself arrives later
   * in onPurchasesUpdated.
   */
  private void launchBillingFlow(String productType, BillingResult billingResult, List detailsList) {
    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParams = null;
    
    if (productType.equals("subs")) {
      List<ProductDetails.SubscriptionOfferDetails> offerDetails = ((ProductDetails) detailsList.get(0)).getSubscriptionOfferDetails();
      if ((offerDetails != null) && (offerDetails.size() > 0)) {
        productDetailsParams = ImmutableList.of(
            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails((ProductDetails) detailsList.get(0)).setOfferToken(offerDetails.get(0).getOfferToken()).build());
      }
    } else {
      // INAPP product - no offer token needed
      productDetailsParams = ImmutableList.of(
          BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails((ProductDetails) detailsList.get(0)).build());
    }

    if (productDetailsParams != null) {
      BillingFlowParams flowParams = BillingFlowParams.newBuilder()
              .setProductDetailsParamsList(productDetailsParams)
              .build();

      BillingResult response = billingClient.launchBillingFlow(this, flowParams);
      // Response code 0 means the purchase screen was launched. Any other code shows the same
      // error toast as the missing-offer case.
      if (response.getResponseCode() != 0) {
        Toast manualErrorToast = Toast.makeText(getApplicationContext(), getString(R.string.manual_error), Toast.LENGTH_LONG);
        manualErrorToast.setGravity(Gravity.CENTER, 0, 0);
        manualErrorToast.show();
      }
    } else {
      Toast manualErrorToast = Toast.makeText(getApplicationContext(), getString(R.string.manual_error), Toast.LENGTH_LONG);
      manualErrorToast.setGravity(Gravity.CENTER, 0, 0);
      manualErrorToast.show();
    }
  }

  /**
   * Reads the product id from the tag of the checked option button; if none is checked, the
   * previous selectedSku is kept. Checks run in a fixed order (network, device id, billing
   * readiness), and each failure has its own toast. Product details are fetched fresh for the
   * chosen id before launchBillingFlow runs.
   */
  private void onBuyClicked(View caller) {
    int selectedId = ((RadioGroup) findViewById(R.id.radioGroup2)).getCheckedRadioButtonId();

    if (selectedId == R.id.radioButton3) {
      selectedSku = (String) ((RadioButton) findViewById(R.id.radioButton3)).getTag();
    } else if (selectedId == R.id.radioButton4) {
      selectedSku = (String) ((RadioButton) findViewById(R.id.radioButton4)).getTag();
    } else if (selectedId == R.id.radioButton5) {
      selectedSku = (String) ((RadioButton) findViewById(R.id.radioButton5)).getTag();
    }

    if (isNetworkAvailable()) {

      if (!this.androidId.equals("0")) {

        if (this.billingReady) {
          
          // Check if it's a lifetime (INAPP) purchase
          final String productType;
          final QueryProductDetailsParams queryParams;
          // The type follows the "lifetime" substring. For example, "top_100k_lifetime" is queried
          // as inapp and "top_10k_annual_v2" as subs. A type that does not match the product makes
          // the query return no details.
          if (selectedSku.contains("lifetime")) {
            productType = "inapp";
            queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(selectedSku)
                    .setProductType("inapp")
                    .build()))
                .build();
          } else {
            productType = "subs";
            queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(selectedSku)
                    .setProductType("subs")
                    .build()))
                .build();
          }
          
          // productType is final so that the lambda can capture it and pass it on to
          // launchBillingFlow.
          billingClient.queryProductDetailsAsync(queryParams, (billingResult, detailsList) -> 
              launchBillingFlow(productType, billingResult, detailsList));

        } else {
          Toast purchaserErrorToast = Toast.makeText(getApplicationContext(), getString(R.string.inapp_wrong), Toast.LENGTH_LONG);
          purchaserErrorToast.setGravity(Gravity.CENTER, 0, 0);
          purchaserErrorToast.show();
        }

      } else {
        Toast offlineToast = Toast.makeText(getApplicationContext(), getString(R.string.main_device_not_supported), Toast.LENGTH_LONG);
        offlineToast.setGravity(Gravity.CENTER, 0, 0);
        offlineToast.show();
      }
    } else {
      Toast offlineToast = Toast.makeText(getApplicationContext(), getString(R.string.main_nointernet), Toast.LENGTH_LONG);
      offlineToast.setGravity(Gravity.CENTER, 0, 0);
      offlineToast.show();
    }
  }

  /**
   * Opens the globe screen only when hasSavedLocation finds both coordinates, passing map_type
   * with the value 1 as an extra.
   */
  private void openGlobe(View caller) {
    if (!this.hasSavedLocation()) {
      Toast offlineToast = Toast.makeText(getApplicationContext(), getString(R.string.tv_location_msg), Toast.LENGTH_LONG);
      offlineToast.setGravity(Gravity.CENTER, 0, 0);
      offlineToast.show();

    } else {
      final Intent intent = new Intent().setClass(this.getApplicationContext(), GlobeActivityAllTv.class);
      intent.putExtra("com.solvono.distquakenoads.map_type", 1);
      startActivity(intent);
    }
  }

  /**
   * Any change of tier rebuilds the option buttons. The group and checkedId arguments are not
   * used.
   */
  private void onRadioChanged(RadioGroup group, int checkedId) {
    updateOptionVisibility();
  }

  /**
   * Only code 0 with a non-null list is handled, and only purchases in state 1 (purchased) grant
   * anything, so pending purchases are skipped. Unacknowledged purchases are acknowledged first
   * and granted in handlePurchaseResult once that succeeds. Already acknowledged purchases are
   * granted here with the same steps.
   */
  @Override
  public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List purchases) {
    if ((billingResult.getResponseCode() == 0) && (purchases != null)) {
      for (Object purchaseObject : purchases) {
        Purchase purchase = (Purchase) purchaseObject;
        // Only the first product id of each purchase is used, both for the flag and for the
        // upload.
        String skuID = (String) purchase.getProducts().get(0);
        String tokenSub = purchase.getPurchaseToken();
        String walletSub = purchase.getOrderId();

        if (purchase.getPurchaseState() == 1) {

          if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> handlePurchaseResult(skuID, tokenSub, walletSub, result));

          } else {

            SharedPreferences preferences = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
            SharedPreferences.Editor mEditor = preferences.edit();

            // Each known id, including annual_v3 ids that are not among the queried products, maps
            // to one of the two flags. An unknown id sets no flag but still goes to the upload and
            // to revenue logging.
            if (skuID.equals("top_10k_v2")) {
              this.top10kOwned = true;
              mEditor.putBoolean("top10k_owned", true).apply();
            }
            if (skuID.equals("top_100k_v2")) {
              this.top100kOwned = true;
              mEditor.putBoolean("top100k_owned", true).apply();
            }

            if (skuID.equals("top_10k_annual_v2")) {
              this.top10kOwned = true;
              mEditor.putBoolean("top10k_owned", true).apply();
            }
            if (skuID.equals("top_100k_annual_v2")) {
              this.top100kOwned = true;
              mEditor.putBoolean("top100k_owned", true).apply();
            }
            if (skuID.equals("top_10k_annual_v3")) {
              this.top10kOwned = true;
              mEditor.putBoolean("top10k_owned", true).apply();
            }
            if (skuID.equals("top_100k_annual_v3")) {
              this.top100kOwned = true;
              mEditor.putBoolean("top100k_owned", true).apply();
            }
            if (skuID.equals("top_10k_lifetime")) {
              this.top10kOwned = true;
              mEditor.putBoolean("top10k_owned", true).apply();
            }
            if (skuID.equals("top_100k_lifetime")) {
              this.top100kOwned = true;
              mEditor.putBoolean("top100k_owned", true).apply();
            }

            // The upload runs off the main thread, with this activity passed as its context
            // argument.
            new UploadSubscriptionTask(this.androidId, tokenSub, walletSub, skuID).execute(new Context[]{this});

            // Revenue tracking
            int i = 0;
            int currency = 0;
            // Finds the last stored product whose id contains skuID. With no match the index stays
            // 0, and the price of the first stored product is logged.
            for (String productId : skuIds) {
              if (productId.contains(skuID)) {
                currency = i;
              }
              i++;
            }

            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            // priceMicros holds millionths of the currency unit; for example, 4990000 becomes
            // 4.99.
            BigDecimal logPrice = BigDecimal.valueOf(((Long) priceMicros.get(currency)) / 1000000.0);
            Currency logCurrency = Currency.getInstance((String) currencyCodes.get(currency));
            logger.logPurchase(logPrice, logCurrency);
            logger.flush();
          }
        }
      }
    }
  }

  /**
   * Acknowledgement callback that grants the purchase only on response code 0; otherwise nothing
   * is stored. The grant steps match the acknowledged branch of onPurchasesUpdated, so a change to
   * one needs the same change in the other.
   */
  private void handlePurchaseResult(String skuID, String tokenSub, String walletSub, com.android.billingclient.api.BillingResult billingResult) {
    if (billingResult.getResponseCode() == 0) {
      SharedPreferences preferences = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
      SharedPreferences.Editor mEditor = preferences.edit();

      if (skuID.equals("top_10k_v2")) {
        this.top10kOwned = true;
        mEditor.putBoolean("top10k_owned", true).apply();
      }
      if (skuID.equals("top_100k_v2")) {
        this.top100kOwned = true;
        mEditor.putBoolean("top100k_owned", true).apply();
      }

      if (skuID.equals("top_10k_annual_v2")) {
        this.top10kOwned = true;
        mEditor.putBoolean("top10k_owned", true).apply();
      }
      if (skuID.equals("top_100k_annual_v2")) {
        this.top100kOwned = true;
        mEditor.putBoolean("top100k_owned", true).apply();
      }
      if (skuID.equals("top_10k_annual_v3")) {
        this.top10kOwned = true;
        mEditor.putBoolean("top10k_owned", true).apply();
      }
      if (skuID.equals("top_100k_annual_v3")) {
        this.top100kOwned = true;
        mEditor.putBoolean("top100k_owned", true).apply();
      }
      if (skuID.equals("top_10k_lifetime")) {
        this.top10kOwned = true;
        mEditor.putBoolean("top10k_owned", true).apply();
      }
      if (skuID.equals("top_100k_lifetime")) {
        this.top100kOwned = true;
        mEditor.putBoolean("top100k_owned", true).apply();
      }

      new UploadSubscriptionTask(this.androidId, tokenSub, walletSub, skuID).execute(new Context[]{this});

      // Revenue tracking
      int i = 0;
      int currency = 0;
      for (String productId : skuIds) {
        if (productId.contains(skuID)) {
          currency = i;
        }
        i++;
      }

      AppEventsLogger logger = AppEventsLogger.newLogger(this);
      BigDecimal logPrice = BigDecimal.valueOf(((Long) priceMicros.get(currency)) / 1000000.0);
      Currency logCurrency = Currency.getInstance((String) currencyCodes.get(currency));
      logger.logPurchase(logPrice, logCurrency);
      logger.flush();
    }
  }

  /**
   * Builds the client with this activity as the purchase listener and with pending purchases
   * enabled, then starts the connection.
   */
  private void startBillingConnection() {
    billingClient = BillingClient.newBuilder(this)
        .setListener(this)
        .enablePendingPurchases()
        .build();

    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        // Only a successful setup marks billing ready and starts the product query chain. Any
        // other code leaves billingReady false.
        if (billingResult.getResponseCode() == 0) {
          billingReady = true;
          querySubscriptions();
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        // After a disconnect, pressing buy shows the error toast until billingReady is set true
        // again.
        billingReady = false;
      }
    });
  }

  /**
   * Posts one purchase to the app server as a form on a background thread, then clears the
   * update_server flag on the main thread. As an inner class, it uses the activity's getString and
   * getSharedPreferences.
   */
  private class UploadSubscriptionTask extends AsyncTask {

    private final String userId;
    private final String tokenSub;
    private final String walletSub;
    private final String sku;

    UploadSubscriptionTask(String aUserId, String aTokenSub, String aWalletSub, String aSku) {
      userId = aUserId;
      tokenSub = aTokenSub;
      walletSub = aWalletSub;
      sku = aSku;
    }

    /**
     * Builds a form body from the four fields and sends it as a POST. The whole response is read
     * but not used. IOExceptions are only logged, and the connection is disconnected in finally.
     * The same result string is returned whether the post succeeded or not.
     */
    protected String postSubscription(Context... context) {

      Map<String, String> postData = new HashMap<>();

      postData.put("u_id", userId);
      postData.put("token_sub", tokenSub);
      postData.put("wallet_sub", walletSub);
      postData.put("sku", sku);

      String postDataString = FormEncoder.encode(postData);

      HttpURLConnection urlConnection = null;
      try {
        URL url = new URL(getString(R.string.server_name) + "distquake_upload_subscription.php");
        urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

        urlConnection.setDoOutput(true);
        // Both timeouts are 10000 ms, that is 10 seconds each, for connecting and for each read.
        urlConnection.setConnectTimeout(10000);
        urlConnection.setReadTimeout(10000);
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        urlConnection.setRequestMethod("POST");
        // Fixed-length streaming needs the body's byte count before anything is written.
        urlConnection.setFixedLengthStreamingMode(postDataString.getBytes().length);

        PrintWriter out = new PrintWriter(urlConnection.getOutputStream());

        out.print(postDataString);
        out.close();

        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
        BufferedReader textReader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

        // the response body is read and discarded
        while (textReader.readLine() != null) {
        }

        in.close();

      } catch (IOException e) {
        if (e.getMessage() != null) {
          Log.d("EQN", e.getMessage());
        }

      } finally {
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      }
      return "COMPLETE!";
    }

    /**
     * Runs for every finished task, because postSubscription returns its string in every case. It
     * writes update_server false to the no_backup_pref file.
     */
    protected void onUploadFinished(String result) {
      super.onPostExecute(result);

      SharedPreferences savedInfos = getSharedPreferences("no_backup_pref", MODE_PRIVATE);
      SharedPreferences.Editor editor = savedInfos.edit();

      editor.putBoolean("update_server", false);
      editor.apply();
    }

    @Override
    protected Object doInBackground(Object[] context) {
      return this.postSubscription((Context[]) context);
    }

    @Override
    protected void onPostExecute(Object result) {
      this.onUploadFinished((String) result);
    }
  }
}
