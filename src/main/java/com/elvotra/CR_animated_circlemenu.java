/*
 * Shows a screen whose child items become image buttons placed evenly on a circle around a center
 * button, and opens the screen linked to an item when its button is tapped. onCreateView reads
 * size and image settings, with large-device values replacing small ones, and places the center
 * button. onResume then calls parseScreenData, which rebuilds the ring buttons from the childItems
 * JSON and gives them view ids from 4000 upward. Tapping the center button runs animateMenu, which
 * finds each ring button by that id, animates it between the center and its ring spot, and flips
 * isClosed; numberOfItems and isClosed are the state these steps share.
 */
package com.elvotra;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotra.swanviewhs.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on inherited screenData, fragmentName, progress and alert helpers and loadScreenObject,
 * which are used here without being declared.
 */
public class CR_animated_circlemenu extends BT_fragment {
    private String JSONData = ""; // Temporary storage for downloaded screen data
    private View thisScreensView;
    /**
     * navBarHeight is never assigned in this class, so it adds 0 to every vertical margin formula
     * below.
     */
    private int screenWidth, screenHeight, navBarHeight, buttonCount;
    private ChildItemAdapter childItemAdapter;
    private ArrayList<BT_item> menuItems;
    /**
     * isClosed starts false in onCreateView and flips once per call to animateMenu or
     * menuButtonPressed; its value when a call begins decides which way that call moves the
     * buttons.
     */
    private boolean isInProcessing, isClosed, didLoadData, shouldRecoverToNormalStatusWhenViewWillAppear, isOpening;
    private TextView buttonLabel;
    private float menuSize, buttonSize;
    /**
     * Count of ring buttons now in theContainer, with ids 4000 to 4000 + numberOfItems - 1;
     * parseScreenData uses it to remove the old buttons, and both menu methods use it as their
     * loop bound.
     */
    private int numberOfItems;
    private ArrayList<View> theButtons;
    private boolean isInitialLoad = true;
    private ImageButton centerButton;
    private float defaultTriangleHypotenuse, maxTriangleHypotenuse, maxBounceOfTriangleHypotenuse, minBounceOfTriangleHypotenuse;
    private String buttonImageNameFormat, centerButtonImageName,  centerButtonBackgroundImageName;
    private float centerButtonSize;
    private RelativeLayout theContainer; // Holds the circle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        thisScreensView = inflater.inflate(R.layout.cr_screen_animated_circlemenu, container, false);
        
        isClosed = false;

        menuItems = new ArrayList<>();
        theButtons = new ArrayList<>();

        // Small-device values are read first, with defaults of 300 and 75; a non-numeric setting
        // makes parseFloat throw out of onCreateView.
        menuSize = Float.parseFloat(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "smallMenuSize", "300"));
        buttonSize = Float.parseFloat(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "smallButtonSize", "75"));
        centerButtonImageName = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "smallCenterButtonImage", "cr_center_button.png");
        centerButtonBackgroundImageName = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "smallCenterButtonBackground", "cr_center_background.png");

        RelativeLayout.LayoutParams lp;
        // On a large device the large* settings replace all four small values just read.
        if (community2go_appDelegate.rootApp.getRootDevice().getIsLargeDevice()) {
            menuSize = Float.parseFloat(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "largeMenuSize", "300"));
            buttonSize = Float.parseFloat(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "largeButtonSize", "75"));
            centerButtonImageName = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "largeCenterButtonImage", "cr_center_button.png");
            centerButtonBackgroundImageName = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "largeCenterButtonBackground", "cr_center_background.png");
        }

        // The raw display size is the reference for centering every button on this screen.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        // This local Button shadows the ImageButton field centerButton, which is not assigned
        // here.
        Button centerButton = new Button(getActivity());
        lp = new RelativeLayout.LayoutParams((int) buttonSize, (int) buttonSize);
        lp.addRule(RelativeLayout.ALIGN_LEFT);
        lp.addRule(RelativeLayout.ALIGN_TOP);
        // Centers the button horizontally and lifts it 20 pixels above vertical center; for a
        // 1080x1920 display and buttonSize 75 the margins are left 503 and top (1845/2) - 20 =
        // 902.
        lp.setMargins(screenWidth / 2 - (int) (buttonSize / 2.0f), (screenHeight - (int) buttonSize) / 2 - navBarHeight - 20, 0, 0);
        centerButton.setLayoutParams(lp);

        ImageView centerBtnBackground = (ImageView) thisScreensView.findViewById(R.id.centerBtnBckgrnd);
        centerBtnBackground.setImageDrawable(BT_fileManager.getDrawableByName(centerButtonBackgroundImageName));
        // The background image shares the same layout params, so it sits exactly under the center
        // button.
        centerBtnBackground.setLayoutParams(lp);

        theContainer = (RelativeLayout) thisScreensView.findViewById(R.id.containerView);

        centerButton.setBackgroundDrawable(BT_fileManager.getDrawableByName(centerButtonImageName));

        // Ring buttons are added to the same container later in parseScreenData, so they draw
        // above the center button.
        theContainer.addView(centerButton);

        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateMenu();
            }
        });

        return thisScreensView;
    }

    @Override
    public void onResume() { // This is called whenever THIS SCREEN re-appears
        super.onResume();

        // Each resume rebuilds the ring buttons from the configured data, but isClosed keeps its
        // value across resumes.
        parseScreenData(""); // This will use currently defined data (i.e. "childItems" JSON array) to create the view

    }

    public void animateMenu() {
        // Overwrites the inherited fragmentName, so later log lines from any method here carry
        // this prefix.
        fragmentName = ": animateMenu - numberOfItems:" + numberOfItems;
        BT_debugger.showIt(fragmentName);

        for (int i = 0; i < numberOfItems; i++) {
            final int buttonCount = i;

            // Spaces items 360/n degrees apart with the first always at 270 degrees; for n = 4 the
            // angles are 270, 360, 450 and 540, which with menuSize 300 give offsets (0,-150),
            // (150,0), (0,150) and (-150,0): top, right, bottom, left, since screen y grows
            // downward.
            double degree =  (i + 1) * 360.0 / numberOfItems;
            double baseDegree = 270 - (360.0 / numberOfItems);
            double degreeToUse = degree + baseDegree;
            double radian = degreeToUse * Math.PI / 180;
            int buttonX = (int) ((menuSize / 2) * Math.cos(radian));
            int buttonY = (int) ((menuSize / 2) * Math.sin(radian));

            Animation translate;

            // On the return trip the offset is negated, so the translation below starts from the
            // other side of the final layout position.
            if (isClosed) {
                buttonX = -buttonX;
                buttonY = -buttonY;

                BT_debugger.showIt(fragmentName + ": opening menu");
                BT_debugger.showIt(fragmentName + ": buttonX=" + buttonX + " buttonY=" + buttonY);
            } else {
                BT_debugger.showIt(fragmentName + ": closing menu");
                BT_debugger.showIt(fragmentName + ": buttonX=" + buttonX + " buttonY=" + buttonY);
            }

            // Deltas are relative to the layout that onAnimationStart sets, so the button is drawn
            // at layout position minus the offset and slides to the layout position over one
            // second.
            translate = new TranslateAnimation(-buttonX, 0, -buttonY, 0);
            translate.setDuration(1000);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            theContainer = (RelativeLayout) thisScreensView.findViewById(R.id.containerView);

            // Only logs the container's children.
            int childcount = theContainer.getChildCount();
            for (int childIndex = 0; childIndex < childcount; childIndex++) {
                View thisView = theContainer.getChildAt(childIndex);
                BT_debugger.showIt(fragmentName + ": thisView:"+ thisView.getId() + "; class=" + thisView.getClass());
            }

            // Matches the id given to button i in parseScreenData.
            int tmpID = i + 4000;
            final Button thisButton = (Button) theContainer.findViewById(tmpID);

            final Button tmpButton = (Button) theContainer.findViewById(tmpID);

            // The callbacks fire after animateMenu has returned, so isClosed inside them already
            // holds the toggled value.
            translate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {

                    
                    // After an outward move the background is made fully opaque; after an inward
                    // move the button shrinks to 1x1 and is effectively hidden.
                    if (isClosed) {
                        tmpButton.getBackground().setAlpha(255);
                    } else {
                        RelativeLayout.LayoutParams thelp = new RelativeLayout.LayoutParams(1, 1);
                        tmpButton.setLayoutParams(thelp);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {

                    // The position is recomputed here because the outer buttonX and buttonY are
                    // reassigned, so the anonymous class cannot capture them; only the final
                    // buttonCount is captured.
                    double degree =  (buttonCount + 1) * 360.0 / numberOfItems;
                    double baseDegree = 270 - (360.0 / numberOfItems);
                    double degreeToUse = degree + baseDegree;
                    double radian = degreeToUse * Math.PI / 180;
                    int buttonX = (int) ((menuSize / 2) * Math.cos(radian));
                    int buttonY = (int) ((menuSize / 2) * Math.sin(radian));

                    // With the toggled state, false means the button is heading back to the
                    // center, so its layout is set there with zero offset.
                    if (!isClosed) {
                        buttonX = 0;
                        buttonY = 0;
                    }

                    RelativeLayout.LayoutParams thelp = new RelativeLayout.LayoutParams((int) buttonSize, (int) buttonSize);
                    // Same centering as the center button, plus the ring offset: left (screenWidth
                    // - buttonSize)/2 + buttonX, top (screenHeight - buttonSize)/2 - 20 + buttonY.
                    thelp.setMargins((screenWidth - (int) buttonSize) / 2 + buttonX, (screenHeight - (int) buttonSize) / 2 - navBarHeight - 20 + buttonY, 0, 0);

                    BT_debugger.showIt(fragmentName + ": animating to:" + thelp.topMargin + "," + thelp.bottomMargin + "," + thelp.leftMargin + "," + thelp.rightMargin);
                    // Gives the button full size; until now it may be the 1x1 size set in
                    // parseScreenData or onAnimationEnd.
                    tmpButton.setLayoutParams(thelp);
                }
            });


            final AnimationSet set;

            // Entering with isClosed false, the else branch runs and buttons fade in while sliding
            // from the center out to the ring; entering with it true, they fade out while sliding
            // back to the center.
            if (isClosed) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(1000);
                alphaAnimation.setStartOffset(0);

                set = new AnimationSet(true);
                set.addAnimation(translate);
                set.addAnimation(alphaAnimation);
                BT_debugger.showIt(fragmentName + ": starting close animation...");
                // findViewById returns null when no child has this id, so that button is just
                // logged and skipped.
                if (thisButton != null)
                    thisButton.startAnimation(set);
                else
                    BT_debugger.showIt(fragmentName + ": button is null");

            } else {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(1000);
                alphaAnimation.setStartOffset(0);

                set = new AnimationSet(true);
                set.addAnimation(translate);
                set.addAnimation(alphaAnimation);
                BT_debugger.showIt(fragmentName + ": starting close animation...");
                if (thisButton != null)
                    thisButton.startAnimation(set);
                else
                    BT_debugger.showIt(fragmentName + ": button is null");
            }

        }

        // Toggled only after every animation has been started, which is why the listeners read the
        // new value.
        if (isClosed)
            isClosed = false;
        else
            isClosed = true;
    }

    /**
     * Same toggle as animateMenu but without animation: buttons jump straight to their ring spots
     * and show, or jump to the center and hide.
     */
    public void menuButtonPressed() {
        fragmentName = ": menuButtonPressed";
        BT_debugger.showIt(": menuButtonPressed");

        ViewGroup theContainer = (ViewGroup) thisScreensView.findViewById(R.id.containerView);

        for (int i = 0; i < numberOfItems ; i++) {
            double degree = 0.0;

            int buttonX = 0;
            int buttonY = 0;
            // Offsets are computed only when opening; when closing they stay 0, placing every
            // button at the center.
            if (isClosed) {
                degree =  (i+1) * 360.0 / numberOfItems;
                double baseDegree = 270 - (360.0 / numberOfItems);
                double degreeToUse = degree + baseDegree;

                double radian = degreeToUse * Math.PI / 180;
                buttonX = (int) ((menuSize / 2) * Math.cos(radian));
                buttonY = (int) ((menuSize / 2) * Math.sin(radian));
            }

            int tmpID = i + 4000;
            // Unlike animateMenu there is no null check, so every id from 4000 to 4000 +
            // numberOfItems - 1 must exist in the container.
            Button tmpButton = (Button) theContainer.findViewById(tmpID);
            RelativeLayout.LayoutParams thelp = new RelativeLayout.LayoutParams((int) buttonSize, (int) buttonSize);
            thelp.setMargins((screenWidth - (int) buttonSize) / 2 + buttonX, (screenHeight - (int) buttonSize) / 2 - navBarHeight - 20 + buttonY, 0, 0);

            if (!isClosed) {
                tmpButton.setVisibility(RelativeLayout.INVISIBLE);
            } else {
                tmpButton.setVisibility(RelativeLayout.VISIBLE);
            }
            tmpButton.setLayoutParams(thelp);
        }

        if (isClosed)
            isClosed = false;
        else
            isClosed = true;
    }

    /**
     * Adapter over menuItems; getView only inflates a cell and tags it with its BT_item.
     */
    private class ChildItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            BT_debugger.showIt(fragmentName + ":ChildItemAdapter getCount=" + menuItems.size());

            if (menuItems.size() > 0) {
                if (isInitialLoad == true) {
                    for (int i = 0; i < menuItems.size(); i++) {
                    }
                }
            }

            return menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            BT_debugger.showIt(fragmentName + ":ChildItemAdapter getItem");
            // position equal to the list size yields null; any larger position throws from
            // ArrayList.get.
            return ((position == menuItems.size()) ? null : menuItems.get(position));
        }

        @Override
        public long getItemId(int position) {
            // Uses the same past-the-end rule as getItem, returning -1 instead of null.
            return ((position == menuItems.size()) ? -1 : menuItems.get(position).getItemIndex());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            BT_debugger.showIt(fragmentName + ":getView");
            BT_item tmpItem = menuItems.get(position);

            String label_text = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "titleText", "");

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent, so a recycled convertView is reused as is and only its
                // tag changes.
                rowView = inflater.inflate(R.layout.cr_animated_button_cell, null);
            }

            // The tag lets a click handler get the BT_item back from the row view.
            rowView.setTag(tmpItem);

            return rowView;
        }
    }

    /**
     * Rebuilds menuItems and the ring buttons from childItems: an empty string means the screen's
     * own configuration, anything else is parsed as JSON. Any exception is logged and the progress
     * indicator is hidden either way.
     */
    public void parseScreenData(String theJSONString) {
        BT_debugger.showIt(fragmentName + ":parseScreenData");

        try {
            // Items from a previous parse are dropped first, so repeated calls on resume do not
            // pile up.
            menuItems.clear();

            JSONArray items = null;

            if (theJSONString.length() < 1) {
                BT_debugger.showIt(fragmentName + ": using current configuration data");

                if  (screenData.getJsonObject().has("childItems")) {
                    BT_debugger.showIt(fragmentName + ": childItems found");
                    items = screenData.getJsonObject().getJSONArray("childItems");
                    BT_debugger.showIt(fragmentName + ": number of childItems = " + items.length());
                }

            } else {
                // Malformed JSON throws here and reaches the catch at the bottom before any old
                // button is removed.
                JSONObject raw = new JSONObject(theJSONString);

                if (raw.has("childItems"))
                    items = raw.getJSONArray("childItems");
            }

            // theContainer is normally set in onCreateView; this recovers it from the inflated
            // view if it is still null.
            if (theContainer == null) {
                BT_debugger.showIt(fragmentName + ": theContainer is null - resetting");
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                theContainer = (RelativeLayout) thisScreensView.findViewById(R.id.containerView);
            }
            // Must run before numberOfItems is reset, since the old count is what locates the
            // previous buttons by id.
            for (int i = 0; i < numberOfItems; i++) theContainer.removeView(theContainer.findViewById(4000 + i));
            numberOfItems = 0;

            BT_debugger.showIt(fragmentName + ": items:" + (items != null ? items.length() : 0));
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    BT_debugger.showIt(fragmentName + ": item #" + i);
                    JSONObject tmpJson = items.getJSONObject(i);

                    final BT_item tmpItem = new BT_item();
                    // itemId and itemType are optional; the whole JSON object is kept either way
                    // for later lookups.
                    if (tmpJson.has("itemId")) tmpItem.setItemId(tmpJson.getString("itemId"));
                    if (tmpJson.has("itemType")) tmpItem.setItemType(tmpJson.getString("itemType"));
                    tmpItem.setJsonObject(tmpJson);
                    menuItems.add(tmpItem);

                    Button theNewButton = new Button(getActivity());

                    // Each button starts 1x1 pixel at its ring spot, so it is effectively hidden
                    // until animateMenu's onAnimationStart gives it full size.
                    RelativeLayout.LayoutParams thelp = new RelativeLayout.LayoutParams(1, 1);

                    // Place the buttons evenly around the circle, starting at the top
                    double degree = (i + 1) * 360.0 / items.length();
                    // Uses items.length() rather than numberOfItems, which is still counting up
                    // during this loop.
                    double baseDegree = 270 - (360.0 / items.length());
                    double radian = (degree + baseDegree) * Math.PI / 180;
                    int buttonX = (int) ((menuSize / 2) * Math.cos(radian));
                    int buttonY = (int) ((menuSize / 2) * Math.sin(radian));

                    BT_debugger.showIt(fragmentName + ": button #" + i + " will have margins of:" + buttonX + ", " + buttonY);

                    thelp.setMargins((screenWidth - (int) buttonSize) / 2 + buttonX, (screenHeight - (int) buttonSize) / 2 - navBarHeight - 20 + buttonY, 0, 0);

                    // Math.random() * 10 truncates to 0 through 9 and 0 is raised to 1, so the
                    // fallback image is cr_button1.png through cr_button9.png, with 1 picked twice
                    // as often.
                    int randomButton = (int) (Math.random() * 10);
                    if (randomButton < 1) randomButton = 1;
                    if (randomButton > 10) randomButton = 10;
                    String randomButtonName = "cr_button" + randomButton + ".png";
                    String theButtonImg;

                    // A configured image name for the device size wins; the random name is only
                    // the default.
                    if (community2go_appDelegate.rootApp.getRootDevice().getIsLargeDevice()) {
                        theButtonImg = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "largeImageName", randomButtonName);

                    } else {
                        theButtonImg = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "smallImageName", randomButtonName);
                    }

                    BT_debugger.showIt(fragmentName + ": adding button with image:" + theButtonImg);
                    theNewButton.setBackgroundDrawable(BT_fileManager.getDrawableByName(theButtonImg));
                    BT_debugger.showIt(fragmentName + ": image found");

                    theNewButton.setLayoutParams(thelp);
                    // The id is how both menu methods and the next parse find this button again.
                    final int buttonID = i + 4000;
                    BT_debugger.showIt(fragmentName + ": buttonID=" + buttonID);
                    theNewButton.setId(buttonID);

                    theNewButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            BT_debugger.showIt(fragmentName + ": button #" + buttonID + " pressed");
                            String loadScreenWithItemId = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "loadScreenWithItemId", "");
                            String loadScreenWithNickname = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "loadScreenWithNickname", "");
                            // "none", in any case, makes the tap do nothing at all.
                            if (!loadScreenWithItemId.equalsIgnoreCase("none")) {
                                BT_item tapScreenLoadObject = null;
                                // An itemId or nickname must be longer than one character to
                                // count; otherwise the next source is tried.
                                if ((loadScreenWithItemId.length() > 1) && !loadScreenWithItemId.equalsIgnoreCase("none")) {
                                    BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with itemId: \"" + loadScreenWithItemId + "\"");
                                    tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemId(loadScreenWithItemId);
                                } else if (loadScreenWithNickname.length() > 1) {
                                    BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with nickname: \"" + loadScreenWithNickname + "\"");
                                    tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemNickname(loadScreenWithNickname);
                                } else {
                                    // Last source: a loadScreenObject embedded in the item's JSON
                                    // is turned into a new BT_item; a read error is logged and
                                    // leaves the target null.
                                    try {
                                        JSONObject obj = tmpItem.getJsonObject();
                                        if (obj.has("loadScreenObject")) {
                                            BT_debugger.showIt(fragmentName + ":handleItemTap button loads screen object configured with JSON object.");
                                            JSONObject tmpLoadScreen = obj.getJSONObject("loadScreenObject");
                                            tapScreenLoadObject = new BT_item();
                                            if (tmpLoadScreen.has("itemId")) tapScreenLoadObject.setItemId(tmpLoadScreen.getString("itemId"));
                                            if (tmpLoadScreen.has("itemNickname")) tapScreenLoadObject.setItemNickname(tmpLoadScreen.getString("itemNickname"));
                                            if (tmpLoadScreen.has("itemType")) tapScreenLoadObject.setItemType(tmpLoadScreen.getString("itemType"));
                                            if (obj.has("loadScreenObject")) tapScreenLoadObject.setJsonObject(tmpLoadScreen);
                                        }

                                    } catch (Exception e) {
                                        BT_debugger.showIt(fragmentName + ":handleItemTap EXCEPTION reading screen-object for item: " + e.toString());
                                    }
                                }

                                // A null target, meaning none of the three sources gave a screen,
                                // shows the error alert instead of navigating.
                                if (tapScreenLoadObject != null)
                                    loadScreenObject(null, tapScreenLoadObject);
                                else {
                                    BT_debugger.showIt(fragmentName + ":handleItemTap ERROR. No screen is connected to this item?");
                                    showAlert(community2go_appDelegate.getApplication().getString(R.string.errorTitle), community2go_appDelegate.getApplication().getString(R.string.errorNoScreenConnected));
                                }
                            }
                        }
                    });

                    // Added in JSON order, so button i keeps id 4000 + i and angle slot i.
                    theContainer.addView(theNewButton);

                    // Counted only after the button is in the container, so if an exception stops
                    // the loop, numberOfItems still matches the buttons actually added.
                    numberOfItems++;

                    BT_debugger.showIt(fragmentName + ": numberOfItems updated to:" + numberOfItems);
                }

                // Set only when a childItems array was found, even if it was empty.
                didLoadData = true;


            } else {
                BT_debugger.showIt(fragmentName + ":parseScreenData NO CHILD ITEMS?");
            }

        } catch (Exception e) {
            BT_debugger.showIt(fragmentName + ":parseScreenData EXCEPTION " + e.toString());
        }

        // Runs on success, on missing items and after a caught exception alike.
        hideProgress();
    }

    /**
     * Runs on the thread whose Looper created it; an empty JSONData means the download failed,
     * otherwise the text is parsed as a new childItems source.
     */
    Handler downloadScreenDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (JSONData.length() < 1) {
                hideProgress();
                showAlert(getString(R.string.errorTitle), getString(R.string.errorDownloadingData));
            } else {
                parseScreenData(JSONData);
            }
        }
    };

    /**
     * Only shows the progress indicator; in this class, parseScreenData and the handler's failure
     * path are what hide it.
     */
    public void refreshScreenData() {
        BT_debugger.showIt(fragmentName + ":refreshScreenData");

        showProgress(null, null);
    }

    /**
     * Rounds half up to the given number of decimal places by scaling, rounding to a long and
     * scaling back; for example round(3.14159, 2) scales to 314.159, rounds to 314 and returns
     * 3.14. Negative places throw IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }
}
