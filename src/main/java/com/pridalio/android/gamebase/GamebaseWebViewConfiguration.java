/*
 * Holds the settings that a Gamebase web view is built with, filled through the nested Builder and
 * read back through getters. newBuilder gives a Builder that writes straight into one instance,
 * and build returns that same instance. Values set on the Builder after build therefore change the
 * built object too. Each field starts at the default given here, and since the class extends
 * ValueObject, the fields travel as JSON.
 */
package com.pridalio.android.gamebase;

import android.content.pm.ActivityInfo;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * How a Gamebase web view looks: its style (0 BROWSER, 1 POPUP), navigation bar and popup size.
 * -1 for the navigation bar colour or height and 0 for a button image keep the layout's own.
 */
public class GamebaseWebViewConfiguration extends ValueObject {
    private String titleText = null;
    private int style = 0;
    /**
     * UNSPECIFIED leaves the orientation to the system.
     */
    private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private int navigationBarColor = -1;
    private int navigationBarHeight = -1;
    private boolean navigationBarVisible = true;
    private boolean backButtonVisible = true;
    private int backButtonImageResource = 0;
    private int closeButtonImageResource = 0;
    // 0: the popup size is a ratio of the screen, 1: it is given in dp
    private int popupCalcRule = 0;
    /**
     * Used while popupCalcRule is 0; 0.9 of a screen 1080 px wide gives a popup 972 px wide.
     */
    private float popupWidthRatio = 0.9f;
    private float popupHeightRatio = 0.9f;
    /**
     * Used while popupCalcRule is 1; both stay 0 until set.
     */
    private int popupWidthDp = 0;
    private int popupHeightDp = 0;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getTitleText() { return titleText; }
    public int getStyle() { return style; }
    public int getScreenOrientation() { return screenOrientation; }
    public int getNavigationBarColor() { return navigationBarColor; }
    public int getNavigationBarHeight() { return navigationBarHeight; }
    public boolean isNavigationBarVisible() { return navigationBarVisible; }
    public boolean isBackButtonVisible() { return backButtonVisible; }
    public int getBackButtonImageResource() { return backButtonImageResource; }
    public int getCloseButtonImageResource() { return closeButtonImageResource; }
    public int getPopupCalcRule() { return popupCalcRule; }
    public float getPopupWidthRatio() { return popupWidthRatio; }
    public float getPopupHeightRatio() { return popupHeightRatio; }
    public int getPopupWidthDp() { return popupWidthDp; }
    public int getPopupHeightDp() { return popupHeightDp; }

    public static class Builder {
        /**
         * One instance per Builder; every setter writes into it and build hands it out without a
         * copy.
         */
        private final GamebaseWebViewConfiguration configuration = new GamebaseWebViewConfiguration();

        /**
         * Only 0 and 1 are named in the class comment; any other int is stored unchanged.
         */
        public Builder setStyle(int style) {
            configuration.style = style;
            return this;
        }

        /**
         * 0 picks the ratio fields and 1 the dp fields; no other value is checked here.
         */
        public Builder setPopupCalcRule(int popupCalcRule) {
            configuration.popupCalcRule = popupCalcRule;
            return this;
        }

        public Builder setPopupWidthDp(int popupWidthDp) {
            configuration.popupWidthDp = popupWidthDp;
            return this;
        }

        public Builder setPopupHeightDp(int popupHeightDp) {
            configuration.popupHeightDp = popupHeightDp;
            return this;
        }

        public Builder setNavigationBarVisible(boolean navigationBarVisible) {
            configuration.navigationBarVisible = navigationBarVisible;
            return this;
        }

        public Builder setTitleText(String titleText) {
            configuration.titleText = titleText;
            return this;
        }

        public Builder setScreenOrientation(int screenOrientation) {
            configuration.screenOrientation = screenOrientation;
            return this;
        }

        public Builder setNavigationBarColor(int navigationBarColor) {
            configuration.navigationBarColor = navigationBarColor;
            return this;
        }

        public Builder setNavigationBarHeight(int navigationBarHeight) {
            configuration.navigationBarHeight = navigationBarHeight;
            return this;
        }

        public Builder setBackButtonVisible(boolean backButtonVisible) {
            configuration.backButtonVisible = backButtonVisible;
            return this;
        }

        public Builder setBackButtonImageResource(int backButtonImageResource) {
            configuration.backButtonImageResource = backButtonImageResource;
            return this;
        }

        public Builder setCloseButtonImageResource(int closeButtonImageResource) {
            configuration.closeButtonImageResource = closeButtonImageResource;
            return this;
        }

        public Builder setPopupWidthRatio(float popupWidthRatio) {
            configuration.popupWidthRatio = popupWidthRatio;
            return this;
        }

        public Builder setPopupHeightRatio(float popupHeightRatio) {
            configuration.popupHeightRatio = popupHeightRatio;
            return this;
        }

        /**
         * No value is checked, and each call returns the same object, so two builds from one
         * Builder share their state.
         */
        public GamebaseWebViewConfiguration build() {
            return configuration;
        }
    }
}
