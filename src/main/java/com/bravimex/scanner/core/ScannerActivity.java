/*
 * Runs a single-screen novelty scanner. Holding a finger on the scan plate starts a sweeping bar
 * animation with sound and vibration, and lifting or sliding off aborts it. When the sweep
 * finishes, the activity waits two seconds, then builds a result from string resources (random
 * numbers, random picks, or the user's custom text). It shows that result, can speak it, and
 * remembers it for state restore. The flags isScanning, isCalculating and isLocked are shared by
 * the touch listener, the animation listener and key handling, and they decide which transitions
 * may happen. A side drawer holds speed, theme, custom text, speech and share settings, each
 * persisted in the "prefs" SharedPreferences, while ads and premium upgrades go to helper objects
 * driven from the lifecycle methods.
 */
package com.bravimex.scanner.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravimex.apps.library.AnalyticsHelper;
import com.bravimex.apps.library.ApeAppsPromotion;
import com.bravimex.apps.library.BannerAdHelper;
import com.bravimex.apps.library.FanmailHelper;
import com.bravimex.apps.library.FeaturedApp;
import com.bravimex.apps.library.InterstitialHelper;
import com.bravimex.apps.library.MessageWindow;
import com.bravimex.apps.library.ThemeSetter;
import com.pelvivia.apeappsbillinglibrary.PremiumHelper;

import java.util.Locale;
import java.util.Random;

/**
 * Implementing OnInitListener lets the TextToSpeech created at the end of onCreate report its
 * asynchronous start-up to onInit.
 */
public class ScannerActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    private BannerAdHelper bah;
    private InterstitialHelper ih;
    private AnalyticsHelper ah;
    private ApeAppsPromotion aap;
    private PremiumHelper ph;
    /**
     * Text last shown in the status box after a result. It is saved in onSaveInstanceState and put
     * back in onCreate, so a recreated activity shows it again. It stays empty until the first
     * result.
     */
    private String restoreString = "";
    /**
     * Used as the repeat count of the 500 ms sweep animation. The menu only sets 1, 3 or 7, and
     * the default is 3.
     */
    private int scanSpeed = 3;
    /**
     * Theme index from 0 to 6. It chooses the background image, the theme color and the tinting,
     * and changeTheme cycles it.
     */
    private int appTheme = 0;

    private ScannerApplication application;

    private Vibrator vibrator;

    private ImageView ivSpeedFast;
    private ImageView ivSpeedMedium;
    private ImageView ivSpeedSlow;
    private ImageView iv_bottom_tray;
    private ImageView padlockButton;

    private ImageView powerLight;
    private ImageView fingerPrint;
    private ImageView fingerClear;
    private ImageView iv_scan_tray;

    private ImageView ivMenu;
    private ImageView ivFeature;
    private ImageView backgroundImageHolder;
    private ImageView ivPrintBlur;
    private ImageView ivBarBlur;

    private TextView statusBox;
    private TextView side_menu_header;
    private TextView side_menu_scan_speed_header;
    private TextView side_menu_custom_response_header;
    private CheckBox cb_speak_results;

    private DrawerLayout drawer_layout;
    private RelativeLayout fullBar;
    private RelativeLayout scanArea;
    private RelativeLayout resultHolder;
    private RelativeLayout adLayout;
    private RelativeLayout baseContainer;

    private EditText customBox;

    private Button btnShare;
    private Button btnTheme;
    private Button btnPremium;
    private Button btnSponsor;
    private Button btnFanmail;

    private ImageView ivFacebook;
    private ImageView ivGooglePlus;
    private ImageView ivYoutube;
    private ImageView ivTwitter;

    private Typeface tf;
    private MediaPlayer mp;
    private TranslateAnimation topToBottom;
    /**
     * scannerColor is set once from the theme_color resource and tints the scan parts. themeColor
     * is recomputed from appTheme whenever the theme changes.
     */
    private String scannerColor;
    private String themeColor;
    /**
     * Last built result. It is null until the first scan completes, which is why shareResult
     * checks it before sharing.
     */
    private String theResult;

    /**
     * True from beginScan until the sweep ends or is aborted.
     */
    private boolean isScanning = false;
    /**
     * True during the two-second pause between the end of the sweep and showResults. It keeps
     * beginScan from starting another scan in that gap.
     */
    private boolean isCalculating = false;
    /**
     * Only changes when lock_app is "Y": the padlock sets it and a long press on the power light
     * clears it.
     */
    private boolean isLocked = false;

    /**
     * Scan plate height, read at the moment of each touch and used for the sweep distance.
     */
    private int scanHeight;

    private boolean speakResults = false;
    private TextToSpeech mTts;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        // Assumes the app's Application class is ScannerApplication; any other class makes this
        // cast throw.
        application = (ScannerApplication) getApplication();
        aap = application.getApeAppsPromotion();
        ah = application.getAnalyticsHelper();

        // Pass in ape apps info to the engine
        String currentMarketID = getString(R.string.current_platform);
        String apeMarketID = getString(R.string.ape_market_id);

        String admobID = getString(R.string.admob_id);
        String admobInterstitialID = getString(R.string.admob_interstitial);
        String mobfoxID = getString(R.string.mobfox_id);
        String amazonID = getString(R.string.amazon_id);

        String paypalID = getString(R.string.paypal_id);
        String gplaySubSKU = getString(R.string.gplay_sub_id);
        String gplayPremiumSKU = getString(R.string.gplay_premium_sku);
        String amazonPremiumSKU = getString(R.string.amazon_premium_sku);

        String FacebookBannerID = getString(R.string.facebook_id);
        String FacebookInterstitialID = getString(R.string.facebook_interstitial);
        String TapItBannerID = getString(R.string.tapit_banner);
        String TapItVideoID = getString(R.string.tapit_video);

        SharedPreferences app_preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The default_background resource must parse as an integer, or parseInt throws here on a
        // first run.
        appTheme = app_preferences.getInt("user_theme", Integer.parseInt(getString(R.string.default_background)));
        scanSpeed = app_preferences.getInt("user_speed", 3);
        speakResults = app_preferences.getBoolean("user_tts",false);

        scannerColor = getString(R.string.theme_color);
        // Must come after appTheme is read, because getThemeColor switches on appTheme.
        themeColor = getThemeColor();

        bah = new BannerAdHelper(this, currentMarketID, apeMarketID, admobID, mobfoxID,amazonID,FacebookBannerID,TapItBannerID);
        ih = new InterstitialHelper(this, currentMarketID, mobfoxID, admobInterstitialID, amazonID,FacebookInterstitialID,TapItVideoID);
        ph = new PremiumHelper(this, currentMarketID, paypalID, gplaySubSKU, gplayPremiumSKU, amazonPremiumSKU);
        // On a successful upgrade, the listener records the transaction and then drops the banner
        // through completePremiumUpgrade.
        ph.setOnPremiumUpgradedListener(new PremiumHelper.onPremiumUpgradedListener() {
            public void onPremiumUpgraded(String  currentPlatform) {
                ah.trackProductTransaction(getString(R.string.app_name) + " Premium Upgrade", currentPlatform,1.29);
                completePremiumUpgrade();
            }
        });
        ih.setShowNoMessages(true);
        ah.trackInstall(aap.getMarketName());
        ah.trackScreen("Scanner Core v" + getString(R.string.scanner_core) + " for Android",true);
        ah.trackCustomScreen(getString(R.string.scanner_core_tracker),getString(R.string.app_name));
        // "0" in supplemental_analytics_id means no second tracker, so the extra screen hit is
        // skipped.
        if(!getString(R.string.supplemental_analytics_id).contentEquals("0")){
            ah.trackCustomScreen(getString(R.string.supplemental_analytics_id), getString(R.string.app_name));
        }

        // Called before super.onCreate and setContentView, so any theme it applies is in place
        // before the layout is inflated.
        ThemeSetter.setThemeTransparentNoTitlebar(this, themeColor);
        super.onCreate(savedInstanceState);
        // Routes the hardware volume keys to the music stream, which MediaPlayer.create plays the
        // scan sounds on by default.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        // Has to come before linkLayouts, since every findViewById there needs the inflated
        // layout.
        setContentView(R.layout.main);

        if(getString(R.string.lock_app).contentEquals("Y")){
            Toast.makeText(this, getString(R.string.unlock_instruction), Toast.LENGTH_LONG).show();
        }

        // Basic linking and setup
        linkLayouts();

        // Check if a restore is needed
        if(savedInstanceState != null) {
            // A saved string is restored only if it is non-blank, so a blank save keeps the
            // instruction text that linkLayouts set.
            if (savedInstanceState.containsKey("restore_string")) {
                if (savedInstanceState.getString("restore_string").trim().length() > 0) {
                    statusBox.setText(savedInstanceState.getString("restore_string").trim());
                    restoreString = savedInstanceState.getString("restore_string").trim();
                }
            }
        }

        // Style the layout
        finishThemeSetup(themeColor);
        // Both theme steps run after linkLayouts, because they tint and recolor views found there.
        setupBackgrounds();



        // Initialize Premium helper to check premium status
        ph.onCreate();

        // Show Ads if not Premium
        if(!ph.getIsPremium() && getString(R.string.demo_mode).contentEquals("N")){
            ih.onCreate();
            bah.showBannerAndBlend(adLayout,ThemeSetter.darkenColor(themeColor));

            // Show the featured app
            FeaturedApp feature = new FeaturedApp(this, ivFeature ,aap.getFeaturePrefix(),getString(R.string.ape_market_id), aap.getPlatform());
            feature.showFeaturedApp();

        } else {
            ivFeature.setVisibility(View.GONE);
            adLayout.removeAllViews();
        }

        aap.presentRateIfTime(this);
        if(aap.updateReady()){ aap.presentUpdate(this); }

        ///////////////////////////////////////
        // Setup text to speech
        ///////////////////////////////////////
        mTts = new TextToSpeech(this,this);

    }

    /////////////////////////////////////////
    // Very Basic Start / Stop Stuff
    /////////////////////////////////////////

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current display text so onCreate can restore it after rotation or process
        // recreation.
        outState.putString("restore_string", restoreString);
    }

    @Override
    public void onResume() {
        super.onResume();
        bah.onResume();
        ih.onResume();
        ph.onResume();
    }

    @Override
    public void onPause() {
        bah.onPause();
        ih.onPause();
        // The scan vibration pattern repeats until cancelled, so it is stopped whenever the
        // activity leaves the foreground.
        if(vibrator != null) { vibrator.cancel(); }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        bah.onDestroy();
        ph.onDestroy();
        // Stops pending speech and frees the engine; mp is released so no media player outlives
        // the activity.
        if(mTts != null){ mTts.stop(); mTts.shutdown(); }
        if(mp != null){ mp.release(); }
        if(vibrator != null) { vibrator.cancel(); }
        super.onDestroy();
    }

    /////////////////////////////////////////
    // Layout settings
    /////////////////////////////////////////
    private void linkLayouts(){
        // Loads the custom font once; it is applied to the status box and the drawer headers
        // below.
        tf = Typeface.createFromAsset(getAssets(),"fonts/slab.ttf");
        drawer_layout = findViewById(R.id.drawer_layout);

        adLayout = findViewById(R.id.adLayout);
        baseContainer = findViewById(R.id.rl_color_wrapper);
        fullBar = findViewById(R.id.rlScanBar);
        scanArea = findViewById(R.id.rlPics);
        resultHolder = findViewById(R.id.resultHolder);
        customBox = findViewById(R.id.editText1);
        cb_speak_results = findViewById(R.id.cb_speak_results);
        iv_bottom_tray = findViewById(R.id.iv_tray_bottom);

        powerLight = findViewById(R.id.imPower);
        fingerPrint = findViewById(R.id.imPrint);
        fingerClear = findViewById(R.id.imPrintclr);
        backgroundImageHolder = findViewById(R.id.iv_background_holder);
        padlockButton = findViewById(R.id.ivSettings);
        iv_scan_tray = findViewById(R.id.iv_scan_tray);

        ivFeature = findViewById(R.id.ivFeatured);
        ivMenu = findViewById(R.id.ivMenu);

        ivSpeedFast = findViewById(R.id.btn_setting_speed_fast);
        ivSpeedMedium = findViewById(R.id.btn_setting_speed_medium);
        ivSpeedSlow = findViewById(R.id.btn_setting_speed_slow);

        // Refers to the same view as fingerPrint (R.id.imPrint), so the tint set in
        // setupBackgrounds also colors the fingerprint shown during a scan.
        ivPrintBlur = findViewById(R.id.imPrint);
        ivBarBlur = findViewById(R.id.imBar);

        side_menu_header = findViewById(R.id.side_menu_header);
        statusBox = findViewById(R.id.textView1);
        side_menu_custom_response_header = findViewById(R.id.side_menu_custom_response_header);
        side_menu_scan_speed_header = findViewById(R.id.side_menu_scan_speed_header);

        // Style the main result display; tapping it shares the result
        statusBox.setTypeface(tf);
        statusBox.setText(getString(R.string.instruction_string));
        // Tapping the result text shares it; shareResult does nothing until a result exists.
        statusBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareResult();
            }
        });

        side_menu_header.setTypeface(tf);
        side_menu_scan_speed_header.setTypeface(tf);
        side_menu_custom_response_header.setTypeface(tf);
        cb_speak_results.setTypeface(tf);

        // The power light and padlock only work in lock mode; otherwise both are hidden.
        if(getString(R.string.lock_app).contentEquals("Y")) {
            setupLockButtons();
        } else {
            powerLight.setVisibility(View.GONE);
            padlockButton.setVisibility(View.GONE);
        }

        // Every scan starts, and may be aborted, through this touch listener on the scan plate.
        scanArea.setOnTouchListener(scanplateTouched);

        // Link the Menu related widgets
        btnShare = findViewById(R.id.btn_share_app);
        btnTheme = findViewById(R.id.btn_change_theme);
        btnSponsor = findViewById(R.id.btn_show_interstitial);
        btnPremium = findViewById(R.id.btn_remove_ads);
        btnFanmail = findViewById(R.id.btn_fanmail);
        // Asks the interstitial helper for an ad on demand, logs the request and closes the
        // drawer.
        btnSponsor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ih.showInterstitial();
                ah.trackEvent("Interstitial","Requested",getString(R.string.app_name),true);
                closeMenu();
            }
        });

        ///////////////////////////////////////////////////////
        // Setup Premium/Remove Ads option
        ///////////////////////////////////////////////////////
        if(ph.getIsPremium() || getString(R.string.demo_mode).contentEquals("Y")){
            // If premium, hide the button
            btnPremium.setVisibility(View.GONE);
        } else {
            // Turns false when the current platform has no premium product configured; "0" marks a
            // product ID as disabled.
            boolean showPlease = true;

            // If it's google play, but no premium method is available
            if(aap.getPlatform().contentEquals("2")){
                // If both premium buttons are disabled in the strings, hide the button
                if(getString(R.string.gplay_sub_id).contentEquals("0")){
                    if(getString(R.string.gplay_premium_sku).contentEquals("0")){ showPlease = false; }
                }
            }

            // On Amazon only the premium SKU is checked.
            if(aap.getPlatform().contentEquals("3")){
                if(getString(R.string.amazon_premium_sku).contentEquals("0")){ showPlease = false; }
            }

            if(showPlease){
                btnPremium.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The display name is used only for tracking. Platform codes other than
                        // "2" and "3" keep the default name.
                        String currentPlatformName= "PayPal";
                        if (aap.getPlatform().contentEquals("2")){ currentPlatformName="Google Play"; }
                        if (aap.getPlatform().contentEquals("3")){ currentPlatformName="Amazon Appstore"; }
                        ph.removeAds();

                        ah.trackEvent("Menu Item","Selected","Remove Advertising",false);
                        ah.trackProductImpression(getString(R.string.app_name) + " Premium Upgrade",currentPlatformName);

                    }
                });
            } else {
                btnPremium.setVisibility(View.GONE);
            }

        }

        ///////////////////////////////////////////////////////
        // Setup Fanmail button
        ///////////////////////////////////////////////////////
        if(getString(R.string.show_fanmail).contentEquals("Y")){
            btnFanmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ah.trackEvent("Fan Mail","Requested",getString(R.string.app_name),true);
                    FanmailHelper.PresentFanmail(ScannerActivity.this, getString(R.string.app_name));
                }
            });
        } else {
            btnFanmail.setVisibility(View.GONE);
            findViewById(R.id.settings_social_area).setVisibility(View.GONE);
        }

        ///////////////////////////////////////////////////////
        // Setup the Themes button and other menu functions
        ///////////////////////////////////////////////////////
        if(getString(R.string.use_background).contentEquals("Y")){
            btnTheme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeTheme();
                    closeMenu();
                }
            });
        } else { btnTheme.setVisibility(View.GONE); }


        // Shares the app's promotion URL as plain text, not the scan result.
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, aap.getShareURL());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                closeMenu();
            }
        });

        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
            }
        });

        // The speeds are animation repeat counts. Fast (1) gives 2 half-second passes, about 1 s;
        // medium (3) gives 4 passes, about 2 s; slow (7) gives 8 passes, about 4 s.
        ivSpeedFast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSpeed(1);
                closeMenu();
            }
        });

        ivSpeedMedium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSpeed(3);
                closeMenu();
            }
        });

        ivSpeedSlow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSpeed(7);
                closeMenu();
            }
        });

        // These helpers run after the listeners above, and setupSpeedButtons relies on scanSpeed
        // already being read from preferences in onCreate.
        setupSocialButtons();
        setupSpeedButtons();
        setupCustomBox();
        setupSpeakCheckbox();

    }

    private void setupLockButtons(){

        // A long press unlocks the scanner and flashes the light green for 200 ms before switching
        // it back off. Returning false leaves the long press unconsumed.
        powerLight.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                isLocked = false;
                powerLight.setImageResource(R.drawable.pwr_green);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        powerLight.setImageResource(R.drawable.pwr_off);
                    }
                }, 200);
                return false;
            }
        });

        // Lock the scanner and hide the menu
        padlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locking hides the padlock, the menu icon and the settings bar, and openMenu and
                // onKeyDown also refuse to act while isLocked is true.
                isLocked = true;
                MessageWindow.showStringMessageOnlyOnce(ScannerActivity.this,
                        getString(R.string.app_name),
                        getString(R.string.lockdown_warning),
                        getString(R.string.app_name),
                        "lockdown_shown",
                        getString(R.string.lockdown_accept));
                padlockButton.setVisibility(View.GONE);
                ivMenu.setVisibility(View.GONE);
                findViewById(R.id.settingsBar).setVisibility(View.GONE);
            }
        });

    }

    private void setupBackgrounds(){
        // Stays the default when backgrounds are disabled or appTheme is outside 0 to 6.
        int backgroundImage = R.drawable.background0;
        if(getString(R.string.use_background).contentEquals("Y")){
            switch(appTheme){
                case 0:
                    backgroundImage = R.drawable.background0;
                    break;
                case 1:
                    backgroundImage = R.drawable.background1;
                    break;
                case 2:
                    backgroundImage = R.drawable.background2;
                    break;
                case 3:
                    backgroundImage = R.drawable.background3;
                    break;
                case 4:
                    backgroundImage = R.drawable.background4;
                    break;
                case 5:
                    backgroundImage = R.drawable.background5;
                    break;
                case 6:
                    // Resource 0 leaves the ImageView without an image, so theme 6 shows only the
                    // base color.
                    backgroundImage = 0;
                    break;
            }
        }

        // themeColor must be a color string that Color.parseColor accepts, or this throws.
        baseContainer.setBackgroundColor(Color.parseColor(themeColor));
        backgroundImageHolder.setImageResource(backgroundImage);
        iv_bottom_tray.setVisibility(View.GONE);

        // COLOR PROCESSING
        if(appTheme == 0 || appTheme == 5){
            resultHolder.setBackgroundColor(Color.TRANSPARENT);
            ivPrintBlur.setColorFilter(Color.parseColor("#666666"));
            ivBarBlur.setColorFilter(Color.parseColor("#666666"));
            iv_scan_tray.setColorFilter(Color.parseColor("#000000"));
        } else {
            // Inserts an alpha byte after "#", which assumes scannerColor has six hex digits; for
            // example "#FF0000" becomes "#33FF0000", a faint version of the same color.
            resultHolder.setBackgroundColor(Color.parseColor(scannerColor.replace("#", "#33" )));
            ivPrintBlur.setColorFilter(Color.parseColor(scannerColor));
            ivBarBlur.setColorFilter(Color.parseColor(scannerColor));
        }
    }

    private void finishThemeSetup(String themeColor){
        ThemeSetter.setNavAndStatusBar(this, themeColor);

        // The null check lets this run before or after linkLayouts; onCreate calls it only after
        // statusBox is linked.
        if(statusBox != null) {
            // Picks dark grey text when the helper reports that the theme color needs a dark
            // foreground, and white text otherwise.
            if(ThemeSetter.getForegroundDark(themeColor)) {
                statusBox.setTextColor(Color.parseColor("#424242"));
            } else {
                statusBox.setTextColor(Color.WHITE);
            }
        }
    }

    private String getThemeColor(){
        // Without backgrounds, or with an index outside 0 to 6, the resource color is returned
        // unchanged.
        String retColor = getString(R.string.theme_color);
        if(getString(R.string.use_background).contentEquals("Y")) { // background
            switch (appTheme) {
                case 0:
                    retColor = getString(R.string.theme_color);
                    break;
                case 1:
                    retColor = "#111111";
                    break;
                case 2:
                    retColor = "#666666";
                    break;
                case 3:
                    retColor = "#64574A";
                    break;
                case 4:
                    retColor = "#444444";
                    break;
                case 5:
                    retColor = "#eeeeee";
                    break;
                case 6:
                    // Theme 6 pairs with the empty background image in setupBackgrounds, and its
                    // color carries an alpha channel.
                    retColor = "#33000000";
                    break;
            }
        }
        return retColor;
    }

    /////////////////////////////////////////////////////////////
    // Premium upgrade handling
    /////////////////////////////////////////////////////////////
    private void completePremiumUpgrade(){
        Toast.makeText(this, "Thank you for your support!", Toast.LENGTH_LONG).show();
        // Clears the banner right away, without waiting for a restart.
        adLayout.removeAllViews();
    }

    /////////////////////////////////////////
    // Scanner Stuff
    /////////////////////////////////////////
    private void abortScan(){

        // Only a running sweep can be aborted. Once the sweep has finished (isCalculating),
        // lifting the finger leaves the pending result alone.
        if(isScanning) {
            unlockOrientation();
            isScanning = false;
            isCalculating = false;

            fingerPrint.setVisibility(View.GONE);
            fingerClear.setVisibility(View.GONE);
            // mp is non-null here because beginScan created it when isScanning was set. The scan
            // sound is released before the error sound is created in its place.
            mp.stop();
            mp.release();
            mp = MediaPlayer.create(ScannerActivity.this, R.raw.error);
            mp.start();

            // isScanning is already false at this point, so if clearing the animation reports an
            // end, onAnimationEnd skips the completion path.
            fullBar.clearAnimation();
            powerLight.setImageResource(R.drawable.pwr_off);

            // The failure is marked in red on whichever tray the current theme uses.
            if(appTheme == 0 || appTheme == 5){
                iv_bottom_tray.setColorFilter(Color.parseColor("#F44336"));
            } else {
                iv_scan_tray.setColorFilter(Color.parseColor("#F44336"));
            }

            vibrator.cancel();
            statusBox.setText(getString(R.string.abort_message));
            fullBar.setVisibility(View.GONE);
        }

    }

    private void beginScan() {
        // A new touch is ignored while a sweep or the two-second calculation is under way.
        if(isScanning || isCalculating){ } else {

            isScanning = true;
            // Fixes the current orientation so a rotation mid-scan cannot recreate the activity
            // and lose the scan state; showResults and abortScan release it.
            lockOrientation(); // only when not scanning
            scanHeight = scanArea.getHeight();
            fullBar.setVisibility(View.VISIBLE);

            // The bar moves between plus and minus a third of the plate height; for a 900-pixel
            // plate that is from -300 to +300 pixels.
            topToBottom = new TranslateAnimation(0, 0, -(scanHeight / 3), (scanHeight / 3));
            topToBottom.setDuration(500);
            // With REVERSE mode each repeat runs back the other way, so the total number of passes
            // is scanSpeed + 1.
            topToBottom.setRepeatCount(scanSpeed);
            topToBottom.setRepeatMode(Animation.REVERSE);
            // With fillBefore off, the bar is not moved to the start offset before the animation
            // begins.
            topToBottom.setFillBefore(false);
            topToBottom.setAnimationListener(animationListener);

            fullBar.startAnimation(topToBottom);

            fingerPrint.setVisibility(View.VISIBLE);
            fingerClear.setVisibility(View.VISIBLE);

            powerLight.setImageResource(R.drawable.pwr_on);

            // Releases the done or error player of the last scan.
            if(mp != null){ mp.release(); }
            // A fresh player is created for every scan, so the sound always starts from the
            // beginning.
            mp = MediaPlayer.create(ScannerActivity.this, R.raw.scan);
            mp.start();

            // Themes 0 and 5 show the bottom tray and tint it; the other themes tint the scan tray
            // that is always visible.
            if(appTheme == 0 || appTheme == 5){
                iv_bottom_tray.setVisibility(View.VISIBLE);
                iv_bottom_tray.setColorFilter(Color.parseColor(scannerColor));
            } else {
                iv_scan_tray.setColorFilter(Color.parseColor(scannerColor));
            }

        }
    }

    /**
     * Drives the status text, vibration and completion for each sweep; beginScan attaches it to
     * every new animation.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
            statusBox.setText(getString(R.string.progress_message));
            // Repeat index 0 loops the pattern from its start, so vibration continues until
            // vibrator.cancel in completion, abort or onPause.
            long[] pattern = {0,100,0};
            vibrator.vibrate(pattern, 0);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {

            // Only a sweep that ends while still scanning counts as completed; after abortScan,
            // isScanning is false and nothing here runs.
            if(isScanning) {
                // Switching to calculating keeps beginScan blocked and abortScan inert until
                // showResults clears both flags.
                isCalculating = true;
                isScanning = false;
                mp.stop();
                mp.release();
                mp = MediaPlayer.create(ScannerActivity.this, R.raw.done);
                mp.start();

                powerLight.setImageResource(R.drawable.pwr_green);

                if(appTheme == 0 || appTheme == 5){
                    iv_bottom_tray.setColorFilter(Color.parseColor("#4CAF50"));
                } else {
                    iv_scan_tray.setColorFilter(Color.parseColor("#4CAF50"));
                }

                statusBox.setText(getString(R.string.calculating_message));
                vibrator.cancel();
                fullBar.setVisibility(View.GONE);

                // Gives a two-second "calculating" pause before the result appears.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Nothing is shown or spoken once the activity is closing.
                        if(!isFinishing()) { showResults(); }
                    }
                }, 2000);
            }
        }
    };

    /**
     * Resets the scanner UI, builds theResult, and then shows, stores and optionally speaks it.
     */
    private void showResults(){

        isScanning = false;
        isCalculating = false;
        unlockOrientation();
        fingerPrint.setVisibility(View.GONE);
        fingerClear.setVisibility(View.GONE);
        fullBar.setVisibility(View.GONE);
        powerLight.setImageResource(R.drawable.pwr_off);
        if(appTheme == 0 || appTheme==5){
            iv_bottom_tray.setVisibility(View.GONE);
        } else {
            iv_scan_tray.setColorFilter(Color.parseColor("#000000"));
        }

        this.buildResult();

        // In lock mode while unlocked, the activity closes 1.2 s after showing the result.
        if(getString(R.string.lock_app).contentEquals("Y") && !isLocked){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 1200);
        }

        // The rescan hint is added except when the activity is about to close in unlocked lock
        // mode.
        if(getString(R.string.lock_app).contentEquals("Y") && !isLocked){
            restoreString = theResult;
        } else {
            restoreString = theResult + "\n" + getString(R.string.rescan_message);
        }

        statusBox.setText(restoreString);

        // speakResults follows the drawer checkbox and the "user_tts" preference.
        if(speakResults){
            doTTS(theResult);
        }

        // Half a second later the interstitial helper gets a chance to show an ad. It is skipped
        // for premium users and when the activity is finishing.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if(!ph.getIsPremium() && ih != null && !isFinishing()) {
                    ih.chanceToShowOneTimeNonAdmobInterstitial();
                }
            }
        }, 500);

    }

    /**
     * Sets theResult from the custom box, the fixed lock-mode strings, or a random readout built
     * from results_array and results_post.
     */
    private void buildResult(){

        // The readout starts with the results_pre text, and each part is appended after a space.
        String theReadout = getString(R.string.results_pre);
        // Suffixes are matched to result parts by position: suffix i follows part i.
        String allPost[] = getString(R.string.results_post).split("###");

        // Split the resultsArray down into CSV
        String allResults[] = getString(R.string.results_array).split("###");

        // In lock mode the output is fixed text: locked uses the custom text or results_pre, and
        // unlocked uses the whole results_post string.
        if(getString(R.string.lock_app).contentEquals("Y")){
            if(isLocked){
                theResult = getString(R.string.results_pre);
                if(customBox.getText().toString().trim().length() > 0){
                    theResult = customBox.getText().toString().trim();
                }
            } else {
                theResult = getString(R.string.results_post);
            }
        } else {

            // Any non-blank custom text replaces the random readout entirely.
            if(customBox.getText().toString().trim().length() > 0){
                theResult = customBox.getText().toString().trim();
            } else {

                // For each component of the result string
                for(int i=0; i<allResults.length; i++){
                    String resultsList[] = allResults[i].split(",");
                    // This local shadows the field; the field gets the assembled readout only
                    // after the loop.
                    String theResult = "";
                    try {

                        int bottomNumber = Integer.parseInt(resultsList[0]);
                        int topNumber = Integer.parseInt(resultsList[1]);
                        // Gives an integer in the inclusive range. For "1,6", Math.random()*6 lies
                        // in [0,6), truncation gives 0 to 5, and adding 1 gives 1 to 6.
                        int randomInt = bottomNumber + (int) (Math.random() * ((topNumber - bottomNumber) + 1));
                        theResult = Integer.toString(randomInt);
                        // With padding on, values below 10 get a leading zero, so 7 becomes "07".
                        if (getString(R.string.pad_zeroes).contentEquals("Y")) {
                            if (randomInt < 10) {
                                theResult = "0" + theResult;
                            }
                        }

                    } catch (Exception e) {
                        // Non-numeric entries make parseInt throw, and a single-item entry makes
                        // index 1 throw. Both fall back to a random element, so "red,green,blue"
                        // yields one of the three and "5" always yields "5".
                        Random random = new Random();
                        int randomInt = random.nextInt(resultsList.length);
                        theResult = resultsList[randomInt];
                    }

                    // Suffixes starting with ".", "%", "lbs", "oz" or "!" attach without a space,
                    // so 42 with "%" gives "42%", while 42 with "years" gives "42 years".
                    String postSpace=" ";
                    if(allPost != null && allPost.length > i){
                        if(allPost[i].startsWith(".")||allPost[i].startsWith("%")||allPost[i].startsWith("lbs")||allPost[i].startsWith("oz")||allPost[i].startsWith("!")){
                            postSpace = "";
                        }
                    }
                    // split() drops trailing empty parts, so there may be fewer suffixes than results
                    theReadout = theReadout + " " + theResult + postSpace + (allPost.length > i ? allPost[i] : "");
                }
                // Written to the field only when the random path ran; the custom-text path already
                // set it.
                this.theResult = theReadout;
            }
        }

    }

    /////////////////////////////////////////////////////////////////////////
    // TOUCH LISTENERS
    /////////////////////////////////////////////////////////////////////////

    private View.OnTouchListener scanplateTouched = new View.OnTouchListener() {

        // Plate bounds in the parent's coordinates, captured on each ACTION_DOWN.
        private Rect rect;

        public boolean onTouch(View v, MotionEvent event) {
            boolean handledHere = false;

            if(v != null){
                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // The plate's bounds are stored at touch-down so later move events can be
                        // tested against them.
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        beginScan();
                        // Returning true for ACTION_DOWN is what keeps the following move, up and
                        // cancel events coming to this listener.
                        handledHere = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        abortScan();
                        handledHere = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        handledHere = true;
                        abortScan();
                        break;
                    // Any way the gesture can end or leave the plate goes through abortScan, which
                    // does nothing unless a sweep is running.
                    case MotionEvent.ACTION_HOVER_EXIT:
                        abortScan();
                        handledHere = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Abort once the finger leaves the scan plate
                        if (rect != null && !rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            handledHere = true;
                            abortScan();
                        }
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                        handledHere = true;
                        abortScan();
                        break;
                    default: break;
                }
            }
            return handledHere;
        }

    };

    //////////////////////////////////////////
    // Handle the menu buttons
    //////////////////////////////////////////
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // While locked, every key that reaches this handler is consumed, including Back, so the
        // scanner cannot be left or its menu opened.
        if(!isLocked){
            // Back closes an open drawer first; with the drawer closed it falls through to the
            // default handling.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && drawer_layout.isDrawerOpen(Gravity.END)) {
                closeMenu();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (drawer_layout.isDrawerOpen(Gravity.END)) {
                    closeMenu();
                } else{
                    openMenu();
                }
                return true;
            }
            return super.onKeyDown(keyCode, event);

        } else {
            return true;
        }

    }

    private void openMenu(){
        // Blocks the drawer while locked, for both the menu icon and the Menu key.
        if(!isLocked){
            drawer_layout.openDrawer(Gravity.END);
        }
    }

    private void closeMenu(){
        // Closing is allowed even when locked, since the button handlers call it after their
        // actions.
        drawer_layout.closeDrawer(Gravity.END);
    }

    //////////////////////////////////////////
    // Theme Methods
    //////////////////////////////////////////
    private void changeTheme(){
        // Steps through themes 0 to 6 and wraps around, so theme 6 goes back to 0.
        appTheme = appTheme + 1;
        if(appTheme > 6){ appTheme = 0; }

        // The color is recomputed before finishThemeSetup and setupBackgrounds, because both read
        // themeColor.
        themeColor = getThemeColor();
        finishThemeSetup(themeColor);
        setupBackgrounds();

        //save user choice
        SharedPreferences app_preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = app_preferences.edit();
        editor.putInt("user_theme", appTheme);
        editor.apply();
    }

    ///////////////////////////////////////////////////////
    // Social and Speed Button Methods
    ///////////////////////////////////////////////////////
    private void openURL(String url) {
        // Opens the link in whatever app handles an ACTION_VIEW of that URI.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    private void setupSocialButtons(){

        ivFacebook = findViewById(R.id.btn_social_facebook);
        ivGooglePlus= findViewById(R.id.btn_social_gplus);
        ivYoutube = findViewById(R.id.btn_social_youtube);
        ivTwitter = findViewById(R.id.btn_social_twitter);

        // A link value of "0" hides its social icon; any other value is opened as a URL on tap.
        if(getString(R.string.social_link_facebook).contentEquals("0")) {
            ivFacebook.setVisibility(View.GONE);
        } else {
            ivFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openURL(getString(R.string.social_link_facebook));
                }
            });
        }

        if(getString(R.string.social_link_gplus).contentEquals("0")) {
            ivGooglePlus.setVisibility(View.GONE);
        } else {
            ivGooglePlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openURL(getString(R.string.social_link_gplus));
                }
            });
        }

        if(getString(R.string.social_link_twitter).contentEquals("0")) {
            ivTwitter.setVisibility(View.GONE);
        } else {
            ivTwitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openURL(getString(R.string.social_link_twitter));
                }
            });
        }

        if(getString(R.string.social_link_youtube).contentEquals("0")) {
            ivYoutube.setVisibility(View.GONE);
        } else {
            ivYoutube.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openURL(getString(R.string.social_link_youtube));
                }
            });
        }


    }

    private void setupSpeedButtons(){
        // Every button is reset to its off image first, so exactly one is lit for 1, 3 or 7 and
        // none for any other stored value.
        ivSpeedFast.setImageResource(R.drawable.btn_hard_off);
        ivSpeedMedium.setImageResource(R.drawable.btn_medium_off);
        ivSpeedSlow.setImageResource(R.drawable.btn_slow_off);

        switch(scanSpeed){
            case 1:
                ivSpeedFast.setImageResource(R.drawable.btn_hard_on);
                break;
            case 3:
                ivSpeedMedium.setImageResource(R.drawable.btn_medium_on);
                break;
            case 7:
                ivSpeedSlow.setImageResource(R.drawable.btn_slow_on);
                break;
        }
    }

    /**
     * The speed is persisted first, then the field is updated and the buttons redrawn; the next
     * beginScan uses the new repeat count.
     */
    private void setSpeed(int limit){
        SharedPreferences app_preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = app_preferences.edit();
        editor.putInt("user_speed", limit);
        editor.apply();
        scanSpeed = limit;
        setupSpeedButtons();
    }

    private void setupCustomBox(){
        SharedPreferences app_preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The preference defaults to empty, and the value "0" is never loaded into the box.
        String customText = app_preferences.getString("user_custom", "");
        if(!customText.contentEquals("0")){ customBox.setText(customText); }
        // The watcher is added after setText, so loading the saved text does not write it straight
        // back.
        customBox.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SharedPreferences app_preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = app_preferences.edit();
                editor.putString("user_custom", s.toString());
                // Each keystroke is committed synchronously, so the stored text matches the box
                // even if the process ends right after typing.
                editor.commit();
            }

        });
    }

    private void setupSpeakCheckbox(){
        // The box is checked before the listener is attached, so the initial state neither
        // rewrites preferences nor closes the drawer.
        if(speakResults){
            cb_speak_results.setChecked(true);
        } else {
            cb_speak_results.setChecked(false);
        }

        cb_speak_results.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                SharedPreferences app_preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = app_preferences.edit();
                editor.putBoolean("user_tts", isChecked);
                editor.commit();

                // Takes effect on the next result shown; a result already displayed is not spoken
                // again.
                speakResults = isChecked;
                closeMenu();

            }
        });
    }

    //////////////////////////
    // Text to Speech Methods
    //////////////////////////
    @Override
    public void onInit(int status) {
        // The language can be set only once the engine is ready.
        if(status == TextToSpeech.SUCCESS){ mTts.setLanguage(Locale.US); }
    }

    private void doTTS(String toSay){

        // Unit abbreviations are expanded for speech, so "150lbs" is spoken as "150 pounds".
        String textToSay = toSay.replace("lbs", " pounds");
        textToSay = textToSay.replace("oz", " ounces");
        textToSay = textToSay.replace("BAC", "blood alcohol content");
        try {
            // QUEUE_FLUSH drops any speech still playing, so only the newest result is heard.
            mTts.speak(textToSay, TextToSpeech.QUEUE_FLUSH, null);
        } catch (Exception e) {
            // Speech failures are ignored
        }
    }

    @SuppressWarnings("deprecation")
    private void unlockOrientation(){ setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); }

    @SuppressWarnings("deprecation")
    private void lockOrientation() {
        // Turns the current rotation into a fixed orientation; comparing width and height tells
        // whether the device's natural orientation is portrait or landscape.
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int height;
        int width;
        // Older releases lack getSize, so the deprecated width and height getters are used there
        // instead.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            height = display.getHeight();
            width = display.getWidth();
        } else {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
            width = size.x;
        }
        // ROTATION_90 with width greater than height, as on a portrait-first phone turned
        // sideways, becomes LANDSCAPE. The same rotation on a landscape-first device shows height
        // greater than width and becomes REVERSE_PORTRAIT.
        switch (rotation) {
            case Surface.ROTATION_90:
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;
            case Surface.ROTATION_180:
                if (height > width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
            case Surface.ROTATION_270:
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            default:
                if (height > width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
        }
    }

    private void shareResult(){
        // Blank and null results are skipped, so tapping the status box before any scan does
        // nothing.
        if(theResult == null || theResult.trim().length() == 0 ){
            // Nothing to share without a result
        } else {
            // The shared text is the quoted result, a blank line, and the app's share URL.
            String shareText = "\"" + theResult + "\"\n\n" + aap.getShareURL();
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }
    }

}
