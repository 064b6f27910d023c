package com.daldevia.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** Click listener for the home view; forwards the tap and its captured state to MainActivity. */
public final class HomeViewClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final List<Button> tabBtns;
    public final Button tab;
    public final LinearLayout panelHost;
    public final TextView[] openAns;
    public final TextView[] openTog;
    public final String cat;

    /**
     * All arguments are kept as given and passed on unchanged on every click.
     */
    public HomeViewClickListener(MainActivity activity, List<Button> tabBtns, Button tab,
                                 LinearLayout panelHost, TextView[] openAns, TextView[] openTog, String cat) {
        this.activity = activity;
        this.tabBtns = tabBtns;
        this.tab = tab;
        this.panelHost = panelHost;
        this.openAns = openAns;
        this.openTog = openTog;
        this.cat = cat;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed last, after the captured state, in the order homeViewClick
        // takes them.
        activity.homeViewClick(tabBtns, tab, panelHost, openAns, openTog, cat, view);
    }
}
