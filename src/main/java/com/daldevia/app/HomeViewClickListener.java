package com.daldevia.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** Click listener for the home view; forwards the tap and its captured state to MainActivity. */
public final class HomeViewClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final List list;
    public final Button button;
    public final LinearLayout layout;
    public final TextView[] views;
    public final TextView[] views1;
    public final String s;

    /**
     * All arguments are kept as given and passed on unchanged on every click. The list is a raw
     * List.
     */
    public HomeViewClickListener(MainActivity activity, List list, Button button,
                                 LinearLayout layout, TextView[] views, TextView[] views1, String s) {
        this.activity = activity;
        this.list = list;
        this.button = button;
        this.layout = layout;
        this.views = views;
        this.views1 = views1;
        this.s = s;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed last, after the captured state, in the order homeViewClick
        // takes them.
        activity.homeViewClick(list, button, layout, views, views1, s, view);
    }
}
