/*
 * Runs a floating search overlay as a started service, built from four windows added through
 * WindowManager: a full-screen dimming background, an invisible menu anchor, a draggable edge tab
 * (the head) and a sliding panel holding a keypad and a result list. Tapping the head slides the
 * panel in or out. Each keypad press appends a key-group token to a ';'-joined query, and the list
 * is re-filled from SearchManager after every press. Tapping a result launches an app or opens a
 * contact dialog. The chosen screen edge and the head's vertical position live in default
 * SharedPreferences, and the head, the panel and the anchor are all placed from them. Broadcast
 * receivers re-lay the windows on configuration changes and forward package installs and removals
 * to SearchManager.
 */
package com.evvavel.berrysearch;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evvavel.berrysearch.model.Item;
import com.evvavel.berrysearch.model.ItemApp;
import com.evvavel.berrysearch.model.ItemContact;
import com.evvavel.berrysearch.model.SearchManager;
import com.evvavel.berrysearch.ui.UndoBarController;
import com.uservoice.uservoicesdk.UserVoice;

import java.util.ArrayList;

public class FloatingService extends Service implements CustomPanel.PanelEventsListener {

  /**
   * Preference key holding PREF_SIDE_LEFT or PREF_SIDE_RIGHT. isLeftSide treats a missing value as
   * left.
   */
  private static final String PREF_SIDE = "side";
  private static final int PREF_SIDE_LEFT = 0;
  private static final int PREF_SIDE_RIGHT = 1;
  /**
   * Preference key for the head window's y in pixels. It is written on every drag move and read
   * once in onCreate, with 450 as the default.
   */
  private static final String PREF_TOP = "top";
  /**
   * Assigned to the service itself at the start of onCreate.
   */
  public static FloatingService Instance = null;
  /**
   * True from onCreate until onDestroy.
   */
  private static boolean mIsRunning = false;
  /**
   * Shared by isLeftSide, setSide and the drag handler. It is loaded in onCreate before any of
   * those first run.
   */
  private static SharedPreferences mPreferences = null;
  // ... Constants ....................................................
  private static int ID_NOTIFICATION = 2018;
  private static int ID_NOTIFICATION_STICKY = ID_NOTIFICATION + 1;
  private static int PANEL_WIDTH = 250; // in dpi
  /**
   * Worked example: on a 1080 px wide screen at density 3, the anchor x is 1080 - 660 = 420 px.
   */
  private static int POPUP_MENU_WIDTH = 220; // in dpi; used to position the invisible anchor for the popup menu started in the right side
  /**
   * Used both as each animation's duration and as the start delay of the second animation. Opening
   * and closing therefore take two 150 ms phases.
   */
  private static int ANIM_SPEED = 150; // milliseconds
  // Measures in dp: they are converted at runtime
  private static int HEAD_WIDTH = 40;
  private static int HEAD_HEIGHT = 60;
  /**
   * HEADIMAGE_WIDTH, once converted, is the distance the tab image slides outward while the panel
   * is open.
   */
  private static int HEADIMAGE_WIDTH = 16;
  private static int HEADIMAGE_HEIGHT = 60;
  // handle double-click
  long lastPressTime;
  private Handler mHandler = new Handler();
  private WindowManager mWindowManager = null;
  private LayoutInflater mInflater = null;
  private View mHead = null;
  private ImageView mHeadImage = null;
  private ImageView mMenuAnchor = null;
  private View mPanelBg = null;
  private View mPanel = null;
  private View mContainer = null;
  private ListView mListView = null;
  private LinearLayout mKeypadT9 = null;
  private LinearLayout mKeypadQwerty = null;
  private RelativeLayout mButton09 = null;
  private RelativeLayout mButtonABC = null;
  private RelativeLayout mButtonDEF = null;
  private RelativeLayout mButtonGHI = null;
  private RelativeLayout mButtonJKL = null;
  private RelativeLayout mButtonMNO = null;
  private RelativeLayout mButtonPQRS = null;
  private RelativeLayout mButtonTUV = null;
  private RelativeLayout mButtonWXYZ = null;
  private RelativeLayout mButton092 = null;
  private RelativeLayout mButtonQWE = null;
  private RelativeLayout mButtonRTYU = null;
  private RelativeLayout mButtonIOP = null;
  private RelativeLayout mButtonASD = null;
  private RelativeLayout mButtonFGH = null;
  private RelativeLayout mButtonJKL2 = null;
  private RelativeLayout mButtonZXC = null;
  private RelativeLayout mButtonVBNM = null;
  private RelativeLayout mButtonClear = null;
  // Variabili-stato
  boolean mHasDoubleClicked = false;
  /**
   * Current display width in pixels. It is refreshed on each head touch-down and on configuration
   * changes, because rotation changes it.
   */
  private int mScreenWidth = 0;
  private int mHeadWidth = 0;
  private int mHeadHeight = 0;
  private int mHeadImageWidth = 0;
  private int mHeadImageHeight = 0;
  /**
   * Three quarters of the screen width. It is both the panel window's width and the distance the
   * container is translated to hide it.
   */
  private int mPanelWidth = 0;
  /**
   * Key-group tokens joined by ';'. Pressing ABC then DEF gives "ABC;DEF". The empty string is
   * passed to search("") to list everything.
   */
  private String mSearchString = "";

  private UndoBarController mUndoBarController;

  public static boolean isRunning() {
    return mIsRunning;
  }

  /**
   * Reads the display size each time it is called, so values computed from mScreenWidth change
   * after a rotation.
   */
  private void updateScreenMeasures() {
    Point displaySize = new Point();
    mWindowManager.getDefaultDisplay().getSize(displaySize);
    mScreenWidth = displaySize.x;
  }

  /**
   * Converts the dp constants to pixels for the current density, truncating by the int cast. For
   * example, 40 dp at density 2.0 becomes 80 px.
   */
  private void initMeasures() {
    updateScreenMeasures();

    mHeadWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEAD_WIDTH, this.getResources().getDisplayMetrics());
    mHeadHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEAD_HEIGHT, this.getResources().getDisplayMetrics());
    mHeadImageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEADIMAGE_WIDTH, this.getResources().getDisplayMetrics());
    mHeadImageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEADIMAGE_HEIGHT, this.getResources().getDisplayMetrics());
  }

  /**
   * Sends one "Sessions/AppStart" analytics event each time the service is created.
   */
  private void setupServices() {
    BerryApplication application = (BerryApplication) getApplication();
    Tracker t = application.getTracker();
    t.send(new HitBuilders.EventBuilder()
      .setCategory("Sessions")
      .setAction("AppStart")
      .setLabel("")
      .build());
  }

  /**
   * Both receivers are registered here and unregistered in onDestroy. Package broadcasts carry a
   * "package:" data URI, so the second filter needs the "package" scheme or those intents would
   * not match it.
   */
  private void setupBroadcastListener() {
    IntentFilter filterConfigChanges = new IntentFilter();
    filterConfigChanges.addAction(BCAST_CONFIGCHANGED);
    registerReceiver(mBroadcastReceiverConfigChanges, filterConfigChanges);
    IntentFilter filterPackages = new IntentFilter();
    filterPackages.addAction(BCAST_PACKAGEINSTALLED);
    filterPackages.addAction(BCAST_PACKAGEREMOVED);
    filterPackages.addDataScheme("package");
    registerReceiver(mBroadcastReceiverPackages, filterPackages);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported; the service is only started.
    return null;
  }

  @Override
  public void onCreate() {
    // Order matters below. The window manager is needed by initMeasures, the preferences by
    // isLeftSide and setHeadImage, and the panel's container by the drag clamp.
    super.onCreate();

    // These two statics tell other code that a live service exists.
    Instance = this;
    mIsRunning = true;

    mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

    initMeasures();

    setupServices();

    setupBroadcastListener();

    // Must be loaded before setHeadImage and isLeftSide run further down.
    mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    mInflater = LayoutInflater.from(this);

    // Full-screen background that starts hidden. A tap anywhere on it closes the panel. It is
    // added first, so windows added later stack above it.
    mPanelBg = mInflater.inflate(R.layout.floating_panel_bg, null);
    WindowManager.LayoutParams paramsPanelBg = new WindowManager.LayoutParams(
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.TYPE_PHONE,
      WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
      PixelFormat.TRANSLUCENT);
    mPanelBg.setVisibility(View.INVISIBLE);
    mPanelBg.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        changePanelState(false);
      }
    });
    mWindowManager.addView(mPanelBg, paramsPanelBg);

    //Create anchor
    mMenuAnchor = new ImageView(this);
    WindowManager.LayoutParams paramsAnchor = new WindowManager.LayoutParams(
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.TYPE_PHONE,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.TRANSLUCENT);
    paramsAnchor.gravity = Gravity.TOP | Gravity.LEFT;
    paramsAnchor.x = mScreenWidth - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, POPUP_MENU_WIDTH, this.getResources().getDisplayMetrics());
    paramsAnchor.y = 0;
    mWindowManager.addView(mMenuAnchor, paramsAnchor);

    // Head
    mHead = mInflater.inflate(R.layout.floating_head, null);
    // The inner image carries the left or right tab drawable and is what slides during panel
    // animations.
    mHeadImage = (ImageView) mHead.findViewById(R.id.head);
    WindowManager.LayoutParams paramsHead = new WindowManager.LayoutParams(
      mHeadWidth,
      mHeadHeight,
      WindowManager.LayoutParams.TYPE_PHONE,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.TRANSLUCENT);
    setHeadImage();
    paramsHead.gravity = Gravity.TOP | Gravity.LEFT;
    // The head hugs the stored edge: x is 0 on the left, or screen width minus head width on the
    // right (1080 - 120 = 960 px).
    paramsHead.x = isLeftSide() ? 0 : mScreenWidth - mHeadWidth;
    paramsHead.y = mPreferences.getInt(PREF_TOP, 450);
    mWindowManager.addView(mHead, paramsHead);

    try {
      // The gesture detector sees every event first, so taps and long presses reach
      // HeadGestureListener while this listener handles dragging.
      final GestureDetector detector = new GestureDetector(mHead.getContext(), new HeadGestureListener());
      mHead.setOnTouchListener(new View.OnTouchListener() {
        // This is the same LayoutParams object the head was added with, so edits to it followed by
        // updateViewLayout move the head.
        final WindowManager.LayoutParams paramsF = paramsHead;
        private int initialX;
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;
        private boolean startedMovingHorizontally = false;
        // A 32 dp horizontal threshold (96 px at density 3) keeps small sideways jitter from
        // pulling the head off its edge during a vertical drag.
        private int minDeltaXToStartMoving = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());

        public boolean onTouch(View v, MotionEvent e) {
          detector.onTouchEvent(e);
          switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
              // The screen width is refreshed at the start of every drag, so the right-hand clamp
              // uses the current orientation.
              updateScreenMeasures();

              startedMovingHorizontally = false;

              // Two downs within 300 ms count as a double click. For example, downs at 1000 and
              // 1250 ms set mHasDoubleClicked to true.
              long pressTime = System.currentTimeMillis();
              if (pressTime - lastPressTime <= 300) {
                mHasDoubleClicked = true;
              } else {
                mHasDoubleClicked = false;
              }
              lastPressTime = pressTime;

              // The starting window position and raw touch point are stored. Moves are measured
              // from here, not from the previous event.
              initialX = paramsF.x;
              initialY = paramsF.y;
              initialTouchX = e.getRawX();
              initialTouchY = e.getRawY();
              break;
            case MotionEvent.ACTION_UP:
              // On release the head snaps to the nearer edge, and that edge is saved as the side.
              setSideAccordingToCurrentPosition();
              break;
            case MotionEvent.ACTION_MOVE:
              // Raw screen coordinates are used because the window itself moves under the finger,
              // which would skew view-relative coordinates.
              int deltaX = (int) (e.getRawX() - initialTouchX);
              if (!startedMovingHorizontally) {
                if (Math.abs(deltaX) > minDeltaXToStartMoving) {
                  startedMovingHorizontally = true;
                }
              }
              if (startedMovingHorizontally) {
                // Once horizontal movement has started, x follows the finger, clamped to 0 through
                // screenWidth - headWidth.
                paramsF.x = initialX + deltaX;
                if (paramsF.x < 0) paramsF.x = 0;
                if (paramsF.x > mScreenWidth - mHeadWidth) paramsF.x = mScreenWidth - mHeadWidth;
              }
              // Vertical movement always follows. It is clamped between 0 and the container height
              // minus the head height; for example, with 1920 and 180 px the largest y is 1740.
              paramsF.y = initialY + (int) (e.getRawY() - initialTouchY);
              if (paramsF.y < 0) paramsF.y = 0;
              if (paramsF.y > mContainer.getHeight() - mHead.getHeight())
                paramsF.y = mContainer.getHeight() - mHead.getHeight();
              mWindowManager.updateViewLayout(mHead, paramsF);
              // The position is saved synchronously with commit on every move event, so onCreate
              // can restore the last y even if the service is killed mid-drag.
              SharedPreferences.Editor prefEditor = mPreferences.edit();
              prefEditor.putInt(PREF_TOP, paramsF.y);
              prefEditor.commit();
              break;
          }
          return false;
        }
      });
    } catch (Exception ex) {
    }

    mPanelWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PANEL_WIDTH, this.getResources().getDisplayMetrics());
    // The final panel width is the screen width times 0.75, floored: 1080 px gives 810 px. The
    // configuration receiver recomputes it the same way.
    mPanelWidth = (int) Math.floor(mScreenWidth * 0.75);
    mPanel = mInflater.inflate(R.layout.floating_panel, null);
    ((CustomPanel) mPanel).setEventListener(this);
    // The panel window stays in place; hiding and showing it is done by translating this container
    // on and off screen.
    mContainer = mPanel.findViewById(R.id.container);
    // Main window
    WindowManager.LayoutParams paramsPanel = new WindowManager.LayoutParams(
      mPanelWidth,
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.TYPE_PHONE,
      WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
      PixelFormat.TRANSLUCENT);
    paramsPanel.gravity = Gravity.TOP | Gravity.LEFT;
    paramsPanel.y = 0;
    mPanel.setVisibility(View.INVISIBLE);
    // The panel starts hidden, with the container shifted a full panel width past its edge.
    // onSingleTapUp reads any nonzero translation as closed.
    if (isLeftSide()) {
      paramsPanel.x = 0;
      mContainer.setTranslationX(-mPanelWidth);
    } else {
      paramsPanel.x = mScreenWidth - mPanelWidth;
      mContainer.setTranslationX(mPanelWidth);
    }
    mWindowManager.addView(mPanel, paramsPanel);

    // initData runs before setupListView, and its callback fills mListView.
    initData();

    // Buttons & Listview
    setupButtons();
    setupListView();
  }

  /**
   * The callback is registered before init starts fetching. When data arrives, the initializing
   * view is swapped for the search view and the list is filled with search(""), the unfiltered
   * results.
   */
  private void initData() {
    SearchManager.setOnDataFetchedListener(new SearchManager.OnDataFetchedListener() {
      @Override
      public void onDataFetched() {
        mContainer.findViewById(R.id.panelInitializing).setVisibility(View.GONE);
        mContainer.findViewById(R.id.panelSearch).setVisibility(View.VISIBLE);
        ItemArrayAdapter adapter = new ItemArrayAdapter(mListView.getContext(), SearchManager.search(""));
        mListView.setAdapter(adapter);
      }
    });
    SearchManager.init();
  }

  /**
   * Both the T9 and QWERTY keys are looked up and wired. changePanelState shows only one keypad at
   * a time, according to the "keypad" preference.
   */
  private void setupButtons() {
    mKeypadT9 = (LinearLayout) mContainer.findViewById(R.id.keypadT9);
    mKeypadQwerty = (LinearLayout) mContainer.findViewById(R.id.keypadQwerty);

    mButton09 = (RelativeLayout) mContainer.findViewById(R.id.button09);
    mButtonABC = (RelativeLayout) mContainer.findViewById(R.id.buttonABC);
    mButtonDEF = (RelativeLayout) mContainer.findViewById(R.id.buttonDEF);
    mButtonGHI = (RelativeLayout) mContainer.findViewById(R.id.buttonGHI);
    mButtonJKL = (RelativeLayout) mContainer.findViewById(R.id.buttonJKL);
    mButtonMNO = (RelativeLayout) mContainer.findViewById(R.id.buttonMNO);
    mButtonPQRS = (RelativeLayout) mContainer.findViewById(R.id.buttonPQRS);
    mButtonTUV = (RelativeLayout) mContainer.findViewById(R.id.buttonTUV);
    mButtonWXYZ = (RelativeLayout) mContainer.findViewById(R.id.buttonWXYZ);

    mButton092 = (RelativeLayout) mContainer.findViewById(R.id.button092);
    mButtonQWE = (RelativeLayout) mContainer.findViewById(R.id.buttonQWE);
    mButtonRTYU = (RelativeLayout) mContainer.findViewById(R.id.buttonRTYU);
    mButtonIOP = (RelativeLayout) mContainer.findViewById(R.id.buttonIOP);
    mButtonASD = (RelativeLayout) mContainer.findViewById(R.id.buttonASD);
    mButtonFGH = (RelativeLayout) mContainer.findViewById(R.id.buttonFGH);
    mButtonJKL2 = (RelativeLayout) mContainer.findViewById(R.id.buttonJKL2);
    mButtonZXC = (RelativeLayout) mContainer.findViewById(R.id.buttonZXC);
    mButtonVBNM = (RelativeLayout) mContainer.findViewById(R.id.buttonVBNM);

    mButtonClear = (RelativeLayout) mContainer.findViewById(R.id.buttonClear);

    mButtonClear.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The clear key vibrates even when system haptics are off, then empties the query and
        // shows the full list.
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        resetSearch();
      }
    });

    setupButtonEvents(mButton09);
    setupButtonEvents(mButtonABC);
    setupButtonEvents(mButtonDEF);
    setupButtonEvents(mButtonGHI);
    setupButtonEvents(mButtonJKL);
    setupButtonEvents(mButtonMNO);
    setupButtonEvents(mButtonPQRS);
    setupButtonEvents(mButtonTUV);
    setupButtonEvents(mButtonWXYZ);

    setupButtonEvents(mButton092);
    setupButtonEvents(mButtonQWE);
    setupButtonEvents(mButtonRTYU);
    setupButtonEvents(mButtonIOP);
    setupButtonEvents(mButtonASD);
    setupButtonEvents(mButtonFGH);
    setupButtonEvents(mButtonJKL2);
    setupButtonEvents(mButtonZXC);
    setupButtonEvents(mButtonVBNM);
  }

  /**
   * The token for a key is the text of its first child TextView, and "0..9" expands to every
   * digit. Pressing ABC then 0..9 gives "ABC;1234567890". The adapter is rebuilt from
   * SearchManager on every press.
   */
  private void setupButtonEvents(RelativeLayout button) {
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The length check runs before appending, so a query of 50 characters still accepts one
        // more token, and any longer query is refused with a toast.
        if (mSearchString.length() > 50) {
          Toast.makeText(v.getContext(), "Search limit reached...come on, if it's not in the list already, you don't have it!", Toast.LENGTH_SHORT).show();
          return;
        }

        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

        String str = ((TextView) ((RelativeLayout) v).getChildAt(0)).getText().toString();
        if (str.equals("0..9")) {
          str = "1234567890";
        }
        if (mSearchString.length() > 0) {
          mSearchString += ";" + str;
        } else {
          mSearchString = str;
        }
        // A new adapter replaces the old one each time, so click positions always refer to the
        // latest results.
        mListView.setAdapter(new ItemArrayAdapter(mListView.getContext(), SearchManager.search(mSearchString)));
      }
    });
  }

  /**
   * Dividers are removed, and the empty view shows whenever the current search returns nothing.
   */
  private void setupListView() {
    mListView = (ListView) mPanel.findViewById(R.id.listView);
    mListView.setDivider(null);
    mListView.setDividerHeight(0);
    mListView.setEmptyView(mPanel.findViewById(R.id.emptyListView));

    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Apps open directly. Contacts open a dialog listing their phone numbers and then their
        // email addresses.
        Item item = ((ItemArrayAdapter) mListView.getAdapter()).getItem(position);
        if (item instanceof ItemApp) {
          try {
            ItemApp app = (ItemApp) item;
            // If the package has no launch intent, the NullPointerException from setFlags is
            // caught below and logged, and the panel stays open.
            Intent i = getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // NEW_TASK is needed because the activity is started from a service rather than an
            // activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            changePanelState(false);

            BerryApplication application = (BerryApplication) getApplication();
            Tracker t = application.getTracker();
            t.send(new HitBuilders.EventBuilder()
              .setCategory("General")
              .setAction("App launched")
              .setLabel(app.getTitle())
              .build());
          } catch (Exception ex) {
            Crashlytics.logException(ex);
          }
        } else if (item instanceof ItemContact) {
          ItemContact i = (ItemContact) item;
          // The dialog is themed through a wrapper around the head's context, and its window type
          // is raised to a system alert so a service can show it without an activity.
          AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mHead.getContext(), R.style.BerryTheme));
          LinearLayout v = (LinearLayout) mInflater.inflate(R.layout.dialog_contact, null);
          builder.setView(v)
            .setCancelable(true)
            .setTitle(i.getTitle().toUpperCase());
          final AlertDialog alert = builder.create();
          alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

          ArrayList<String> itemsForList = new ArrayList<>();
          for (String phoneNumber : i.phoneNumbers) {
            itemsForList.add(phoneNumber);
          }
          for (String email : i.emailAddresses) {
            itemsForList.add(email);
          }

          ListView listView = (ListView) v.findViewById(R.id.listView);
          ContactArrayAdapter adapter = new ContactArrayAdapter(mHead.getContext(), itemsForList);
          // Choosing an action in the contact list dismisses the dialog and closes the panel.
          adapter.setOnActionSelectedListener(new ContactArrayAdapter.OnActionSelectedListener() {
            @Override
            public void onActionSelected() {
              alert.dismiss();
              changePanelState(false);
            }
          });
          listView.setAdapter(adapter);

          alert.show();

          BerryApplication application = (BerryApplication) getApplication();
          Tracker t = application.getTracker();
          t.send(new HitBuilders.EventBuilder()
            .setCategory("General")
            .setAction("Contact opened")
            .setLabel("")
            .build());
        }
      }
    });
    // Long press opens app details settings for apps and the system contact editor for contacts.
    // Returning true consumes the press, so the click listener does not also fire.
    mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Item item = ((ItemArrayAdapter) mListView.getAdapter()).getItem(position);
        if (item instanceof ItemApp) {
          try {
            ItemApp app = (ItemApp) item;
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Builds a URI such as "package:com.example.app", the form the details screen expects.
            i.setData(Uri.parse("package:" + app.getPackageName()));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            changePanelState(false);

            BerryApplication application = (BerryApplication) getApplication();
            Tracker t = application.getTracker();
            t.send(new HitBuilders.EventBuilder()
              .setCategory("General")
              .setAction("App Details opened")
              .setLabel(app.getTitle())
              .build());
          } catch (Exception ex) {
            Crashlytics.logException(ex);
          }
        } else if (item instanceof ItemContact) {
          try {
            ItemContact contact = (ItemContact) item;
            Intent i = new Intent(Intent.ACTION_EDIT);
            i.setDataAndType(contact.getLookupUri(), ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            // The extra asks the contacts editor to finish once the contact is saved.
            i.putExtra("finishActivityOnSaveCompleted", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            changePanelState(false);

            BerryApplication application = (BerryApplication) getApplication();
            Tracker t = application.getTracker();
            t.send(new HitBuilders.EventBuilder()
              .setCategory("General")
              .setAction("Contact Edit opened")
              .setLabel("")
              .build());
          } catch (Exception ex) {
            Crashlytics.logException(ex);
          }
        }
        return true;
      }
    });
  }

  /**
   * An empty query restores the full, unfiltered list.
   */
  private void resetSearch() {
    mSearchString = "";
    mListView.setAdapter(new ItemArrayAdapter(mListView.getContext(), SearchManager.search(mSearchString)));
  }

  private boolean isLeftSide() {
    return mPreferences.getInt(PREF_SIDE, PREF_SIDE_LEFT) == PREF_SIDE_LEFT;
  }

  /**
   * Moves both the head and the panel to the given edge, saves the side and then shows the
   * matching tab drawable. setHeadImage reads the saved side, so the commit must come before it.
   */
  private void setSide(int side) {
    WindowManager.LayoutParams paramsHead = (WindowManager.LayoutParams) mHead.getLayoutParams();
    paramsHead.x = (side == PREF_SIDE_LEFT) ? 0 : (mScreenWidth - mHeadWidth);
    mWindowManager.updateViewLayout(mHead, paramsHead);
    WindowManager.LayoutParams paramsPanel = (WindowManager.LayoutParams) mPanel.getLayoutParams();
    // On the right, the panel's left edge is the screen width minus the panel width: 1080 - 810 =
    // 270 px.
    paramsPanel.x = (side == PREF_SIDE_LEFT) ? 0 : (mScreenWidth - mPanelWidth);
    mWindowManager.updateViewLayout(mPanel, paramsPanel);
    SharedPreferences.Editor prefEditor = mPreferences.edit();
    prefEditor.putInt(PREF_SIDE, side);
    prefEditor.commit();
    setHeadImage();
  }

  /**
   * Snaps by comparing the head's x with half the screen width. With a width of 1080, x = 500
   * picks left and x = 600 picks right. The tab is hidden first, and setSide shows it again.
   */
  private void setSideAccordingToCurrentPosition() {
    setHeadImageEmpty();
    WindowManager.LayoutParams paramsHead = (WindowManager.LayoutParams) mHead.getLayoutParams();
    setSide((paramsHead.x < (mScreenWidth / 2)) ? PREF_SIDE_LEFT : PREF_SIDE_RIGHT);
  }

  /**
   * Flips the stored side without looking at the head's current position.
   */
  private void switchSide() {
    setHeadImageEmpty();
    int side = (mPreferences.getInt(PREF_SIDE, PREF_SIDE_LEFT) == PREF_SIDE_LEFT) ? PREF_SIDE_RIGHT : PREF_SIDE_LEFT;
    setSide(side);
  }

  private void setHeadImageEmpty() {
    mHeadImage.setVisibility(View.INVISIBLE);
  }

  /**
   * The drawable follows the saved side, and the tab is made visible again after setHeadImageEmpty
   * hid it.
   */
  private void setHeadImage() {
    if (isLeftSide()) {
      mHeadImage.setBackgroundResource(R.drawable.tab_left);
    } else {
      mHeadImage.setBackgroundResource(R.drawable.tab_right);
    }
    mHeadImage.setVisibility(View.VISIBLE);
  }

  /**
   * Posted so it runs on the view's thread after pending layout. It does nothing unless the tab's
   * background is a frame animation.
   */
  private void startHeadAnimation() {
    mHeadImage.post(new Runnable() {
      public void run() {
        if (mHeadImage.getBackground() instanceof AnimationDrawable) {
          AnimationDrawable frameAnimation = (AnimationDrawable) mHeadImage.getBackground();
          if (frameAnimation != null) {
            // Stopping before starting resets the animation
            frameAnimation.stop();
            frameAnimation.start();
          }
        }
      }
    });
  }

  /**
   * Opening resets the query and picks the keypad. Then the tab slides outward and, after one
   * ANIM_SPEED delay, the panel slides in. Closing runs the reverse: the panel slides out first
   * and the tab returns after the delay.
   */
  public void changePanelState(final boolean opening) {
    final boolean closing = !opening;

    if (opening) {
      resetSearch();

      // A "keypad" value of 0, which is also the default, shows T9; any other value shows QWERTY.
      int selectedKeypad = mPreferences.getInt("keypad", 0);
      boolean showT9 = (selectedKeypad == 0);
      mKeypadT9.setVisibility(showT9 ? View.VISIBLE : View.GONE);
      mKeypadQwerty.setVisibility(!showT9 ? View.VISIBLE : View.GONE);

      BerryApplication application = (BerryApplication) getApplication();
      Tracker t = application.getTracker();
      t.send(new HitBuilders.EventBuilder()
        .setCategory("General")
        .setAction("Use Keyboard")
        .setLabel(showT9 ? "T9" : "QWERTY")
        .build());
    }

    ObjectAnimator oaHead = null;
    ObjectAnimator oaPanel = null;

    // Tab offsets are negative on the left edge and positive on the right. The panel moves between
    // 0 and minus or plus the panel width (for example 810 px).
    if (closing) {
      if (isLeftSide()) {
        oaHead = ObjectAnimator.ofFloat(mHeadImage, "translationX", -mHeadImageWidth, 0);
        oaPanel = ObjectAnimator.ofFloat(mContainer, "translationX", 0, -mPanelWidth);
      } else {
        oaHead = ObjectAnimator.ofFloat(mHeadImage, "translationX", mHeadImageWidth, 0);
        oaPanel = ObjectAnimator.ofFloat(mContainer, "translationX", 0, mPanelWidth);
      }
    } else {
      if (isLeftSide()) {
        oaHead = ObjectAnimator.ofFloat(mHeadImage, "translationX", 0, -mHeadImageWidth);
        oaPanel = ObjectAnimator.ofFloat(mContainer, "translationX", -mPanelWidth, 0);
      } else {
        oaHead = ObjectAnimator.ofFloat(mHeadImage, "translationX", 0, mHeadImageWidth);
        oaPanel = ObjectAnimator.ofFloat(mContainer, "translationX", mPanelWidth, 0);
      }
    }
    oaPanel.setDuration(ANIM_SPEED);
    oaHead.setDuration(ANIM_SPEED);

    if (opening) {
      oaPanel.setStartDelay(ANIM_SPEED);
    } else {
      oaHead.setStartDelay(ANIM_SPEED);
    }

    // The dimming background follows the tab animation: it appears when opening starts and hides
    // only after the closing tab animation ends, so it covers the whole closing sequence.
    oaHead.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {
        if (opening) {
          mPanelBg.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onAnimationEnd(Animator animator) {
        if (closing) {
          mPanelBg.setVisibility(View.INVISIBLE);
        }
      }

      @Override
      public void onAnimationCancel(Animator animator) {
      }

      @Override
      public void onAnimationRepeat(Animator animator) {
      }
    });
    // The panel becomes visible as soon as its delayed slide-in starts, and becomes invisible only
    // after it has slid fully off screen.
    oaPanel.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {
        if (!closing) {
          mPanel.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onAnimationEnd(Animator animator) {
        if (closing) {
          mPanel.setVisibility(View.INVISIBLE);
        }
      }

      @Override
      public void onAnimationCancel(Animator animator) {
      }

      @Override
      public void onAnimationRepeat(Animator animator) {
      }
    });

    oaHead.start();
    oaPanel.start();
  }

  /**
   * Posts an ongoing notification whose tap starts this service again through a PendingIntent, and
   * shows a toast explaining how to reopen. The hide paths call this before stopSelf.
   */
  public void createNotification() {
    Intent i = new Intent(getApplicationContext(), FloatingService.class);
    PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext())
      .setSmallIcon(R.drawable.ic_launcher)
      .setContentTitle("Berrysearch")
      .setContentText(getString(R.string.notification_howtoreopen))
      .setAutoCancel(true)
      .setOngoing(true)
      .setContentIntent(pendingIntent);

    final NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(ID_NOTIFICATION, b.build());

    Toast.makeText(mHead.getContext(), getString(R.string.toast_howtoreopen), Toast.LENGTH_LONG).show();
  }

  /**
   * Removes all four overlay windows and unregisters both receivers when the service stops.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    mIsRunning = false;

    if (mHead != null) mWindowManager.removeView(mHead);
    if (mPanel != null) mWindowManager.removeView(mPanel);
    if (mPanelBg != null) mWindowManager.removeView(mPanelBg);
    if (mMenuAnchor != null) mWindowManager.removeView(mMenuAnchor);

    if (mBroadcastReceiverConfigChanges != null) unregisterReceiver(mBroadcastReceiverConfigChanges);
    if (mBroadcastReceiverPackages != null) unregisterReceiver(mBroadcastReceiverPackages);
  }

  /**
   * A back press inside the panel closes it with the normal animation.
   */
  @Override
  public void onPanelBack() {
    changePanelState(false);
  }

  class HeadGestureListener extends GestureDetector.SimpleOnGestureListener {
    public boolean onDoubleTap(final MotionEvent event) {
      return super.onDoubleTap(event);
    }

    /**
     * A left-side head anchors the popup menu on itself. A right-side head first moves the
     * invisible anchor just below the head, for example to 450 + 180 = 630 px, so the menu opens
     * inside the screen.
     */
    public void onLongPress(MotionEvent e) {
      PopupMenu popup = null;

      if (isLeftSide()) {
        popup = new PopupMenu(mHead.getContext(), mHead);
      } else {
        WindowManager.LayoutParams paramsAnchor = (WindowManager.LayoutParams) mMenuAnchor.getLayoutParams();
        WindowManager.LayoutParams paramsHead = (WindowManager.LayoutParams) mHead.getLayoutParams();
        paramsAnchor.y = paramsHead.y + mHeadHeight;
        mWindowManager.updateViewLayout(mMenuAnchor, paramsAnchor);
        popup = new PopupMenu(mMenuAnchor.getContext(), mMenuAnchor);
      }

      popup.getMenuInflater().inflate(R.menu.head, popup.getMenu());
      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
          switch (item.getItemId()) {
            // Hide keeps a notification so the user can bring the service back, then stops it.
            case R.id.action_hide:
              createNotification();
              stopSelf();
              BerryApplication application = (BerryApplication) getApplication();
              Tracker t = application.getTracker();
              t.send(new HitBuilders.EventBuilder()
                .setCategory("General")
                .setAction("Hide icon")
                .setLabel("")
                .build());
              return true;
            case R.id.action_feedback:
              UserVoice.launchUserVoice(getApplicationContext(), Intent.FLAG_ACTIVITY_NEW_TASK);
              return true;
            case R.id.action_rate:
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_playstore)));
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(intent);

              application = (BerryApplication) getApplication();
              t = application.getTracker();
              t.send(new HitBuilders.EventBuilder()
                .setCategory("General")
                .setAction("Rate app")
                .setLabel("")
                .build());
              return true;
            // The about dialog uses a system-alert window type, and each social link opens its URL
            // and dismisses the dialog.
            case R.id.action_about:
              AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mHead.getContext(), R.style.BerryTheme));
              LinearLayout v = (LinearLayout) mInflater.inflate(R.layout.dialog_about, null);
              builder.setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                  }
                })
                .setCancelable(true);
              final AlertDialog alert = builder.create();
              alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
              v.findViewById(R.id.openGoogle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  openUrl(getString(R.string.url_googleplus));
                  alert.dismiss();
                }
              });
              v.findViewById(R.id.openTwitter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  openUrl(getString(R.string.url_twitter));
                  alert.dismiss();
                }
              });
              v.findViewById(R.id.openLinkedin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  openUrl(getString(R.string.url_linkedin));
                  alert.dismiss();
                }
              });
              alert.show();

              application = (BerryApplication) getApplication();
              t = application.getTracker();
              t.send(new HitBuilders.EventBuilder()
                .setCategory("General")
                .setAction("Show about")
                .setLabel("")
                .build());
              return true;
            // The confirmation's positive button stops the service outright. Its negative button
            // hides it the same way as action_hide, leaving a notification.
            case R.id.action_close:
              AlertDialog.Builder builderClose = new AlertDialog.Builder(new ContextThemeWrapper(mHead.getContext(), R.style.BerryTheme));
              builderClose.setCancelable(true);
              builderClose.setMessage(getString(R.string.alert_closeconfirmation_message));
              builderClose.setPositiveButton(getString(R.string.action_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  stopSelf();

                  BerryApplication application = (BerryApplication) getApplication();
                  Tracker t = application.getTracker();
                  t.send(new HitBuilders.EventBuilder()
                    .setCategory("General")
                    .setAction("Close icon")
                    .setLabel("")
                    .build());
                }
              });
              builderClose.setNegativeButton(getString(R.string.action_hide), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  createNotification();
                  stopSelf();

                  BerryApplication application = (BerryApplication) getApplication();
                  Tracker t = application.getTracker();
                  t.send(new HitBuilders.EventBuilder()
                    .setCategory("General")
                    .setAction("Hide icon")
                    .setLabel("")
                    .build());
                }
              });
              AlertDialog alertClose = builderClose.create();
              alertClose.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
              alertClose.show();
              return true;
            default:
              return false;
          }
        }
      });
      popup.show();
    }

    /**
     * Opens the URL in a new task because the caller is a service.
     */
    private void openUrl(String url) {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      i.setData(Uri.parse(url));
      startActivity(i);
    }

    /**
     * A single tap toggles the panel. Any nonzero translation, including one partway through an
     * animation, counts as closed and triggers opening.
     */
    public boolean onSingleTapUp(MotionEvent event) {
      // The panel is hidden (translated off screen) when it has to be opened
      changePanelState(mContainer.getTranslationX() != 0.0f);
      return super.onSingleTapConfirmed(event);
    }
  }

  //...........................................................................
  // Constants
  //...........................................................................
  private static final String BCAST_CONFIGCHANGED = Intent.ACTION_CONFIGURATION_CHANGED;
  private static final String BCAST_PACKAGEINSTALLED = Intent.ACTION_PACKAGE_ADDED;
  private static final String BCAST_PACKAGEREMOVED = Intent.ACTION_PACKAGE_REMOVED;
  //...........................................................................
  // BroadCast Receiver on Config Changes
  //...........................................................................
  public BroadcastReceiver mBroadcastReceiverConfigChanges = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null && intent.getAction() != null && intent.getAction().equals(BCAST_CONFIGCHANGED)) {
        updateScreenMeasures();

        // The new panel width comes first, so the panel re-snapped to the right edge ends there.
        mPanelWidth = (int) Math.floor(mScreenWidth * 0.75);
        Log.d("BerryLog", "New panel width: " + mPanelWidth);

        setSideAccordingToCurrentPosition();

        WindowManager.LayoutParams paramsPanel = (WindowManager.LayoutParams) mPanel.getLayoutParams();
        paramsPanel.width = mPanelWidth;
        mWindowManager.updateViewLayout(mPanel, paramsPanel);
        changePanelState(false);
      }

    }
  };

  /**
   * Turns "package:com.example.app" into "com.example.app" by stripping the prefix, then posts the
   * SearchManager update to a Handler on the receiving thread, so it runs after onReceive returns.
   */
  public BroadcastReceiver mBroadcastReceiverPackages = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null && intent.getAction() != null && intent.getAction().equals(BCAST_PACKAGEINSTALLED)) {
        final String packageName = intent.getData().toString().replace("package:", "");
        Log.d("BerryLog", "New package: " + packageName);

        Handler handler = new Handler();
        handler.post(new Runnable() {
          @Override
          public void run() {
            SearchManager.addPackage(packageName);
          }
        });
      } else if (intent != null && intent.getAction() != null && intent.getAction().equals(BCAST_PACKAGEREMOVED)) {
        final String packageName = intent.getData().toString().replace("package:", "");
        Log.d("BerryLog", "Package to remove: " + packageName);

        Handler handler = new Handler();
        handler.post(new Runnable() {
          @Override
          public void run() {
            SearchManager.removePackage(packageName);
          }
        });
      }

    }
  };

}
