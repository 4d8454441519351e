/*
 * Turns the activity_main layout into an object with one typed field per view the screen uses.
 * inflate builds the view tree from R.layout.activity_main, optionally adds it to a parent, then
 * passes the root to bind. bind looks up nine child views by ID in a fixed order. The binding is
 * only built if every lookup succeeds, so a caller gets either all nine fields non-null or an
 * exception. getRoot hands back the root FrameLayout, for example to install as the activity's
 * content view.
 */
package com.valvozo.godhand.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvozo.godhand.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Holds the same View object that bind received, cast to FrameLayout, so getRoot returns the
     * layout's top-level view and not a parent it may have been added to.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final Button btnMenuPlay;

    @NonNull
    public final Button btnMenuQuit;

    @NonNull
    public final Button btnMenuSettings;

    @NonNull
    public final TextView godHandSubtitleText;

    @NonNull
    public final LinearLayout godHandTitleContainer;

    @NonNull
    public final ImageView godHandTitleLogo;

    @NonNull
    public final TextView godHandTitleText;

    @NonNull
    public final ImageView mainBackgroundImage;

    @NonNull
    public final TextView tvBottomBadge;

    private ActivityMainBinding(
            @NonNull FrameLayout rootView,
            @NonNull Button btnMenuPlay,
            @NonNull Button btnMenuQuit,
            @NonNull Button btnMenuSettings,
            @NonNull TextView godHandSubtitleText,
            @NonNull LinearLayout godHandTitleContainer,
            @NonNull ImageView godHandTitleLogo,
            @NonNull TextView godHandTitleText,
            @NonNull ImageView mainBackgroundImage,
            @NonNull TextView tvBottomBadge) {
        this.rootView = rootView;
        this.btnMenuPlay = btnMenuPlay;
        this.btnMenuQuit = btnMenuQuit;
        this.btnMenuSettings = btnMenuSettings;
        this.godHandSubtitleText = godHandSubtitleText;
        this.godHandTitleContainer = godHandTitleContainer;
        this.godHandTitleLogo = godHandTitleLogo;
        this.godHandTitleText = godHandTitleText;
        this.mainBackgroundImage = mainBackgroundImage;
        this.tvBottomBadge = tvBottomBadge;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent and no attach, so the root's layout params are not resolved against any
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflates with attach false and adds the view by hand. Passing true to
        // LayoutInflater would return the parent rather than the layout root, and bind needs the
        // root. If attachToParent is true while parent is null, addView throws a
        // NullPointerException.
        View view = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View view) {
        // viewId is reassigned before every lookup, so when a lookup fails it still holds the ID
        // that was not found. For example, if btn_menu_settings is absent, the two earlier buttons
        // are found and viewId is left at R.id.btn_menu_settings.
        int viewId = R.id.btn_menu_play;
        Button btnMenuPlay = ViewBindings.findChildViewById(view, viewId);
        if (btnMenuPlay != null) {
            viewId = R.id.btn_menu_quit;
            Button btnMenuQuit = ViewBindings.findChildViewById(view, viewId);
            if (btnMenuQuit != null) {
                viewId = R.id.btn_menu_settings;
                Button btnMenuSettings = ViewBindings.findChildViewById(view, viewId);
                if (btnMenuSettings != null) {
                    viewId = R.id.god_hand_subtitle_text;
                    TextView godHandSubtitleText = ViewBindings.findChildViewById(view, viewId);
                    if (godHandSubtitleText != null) {
                        viewId = R.id.god_hand_title_container;
                        LinearLayout godHandTitleContainer = ViewBindings.findChildViewById(view, viewId);
                        if (godHandTitleContainer != null) {
                            viewId = R.id.god_hand_title_logo;
                            ImageView godHandTitleLogo = ViewBindings.findChildViewById(view, viewId);
                            if (godHandTitleLogo != null) {
                                viewId = R.id.god_hand_title_text;
                                TextView godHandTitleText = ViewBindings.findChildViewById(view, viewId);
                                if (godHandTitleText != null) {
                                    viewId = R.id.main_background_image;
                                    ImageView mainBackgroundImage = ViewBindings.findChildViewById(view, viewId);
                                    if (mainBackgroundImage != null) {
                                        viewId = R.id.tv_bottom_badge;
                                        TextView tvBottomBadge = ViewBindings.findChildViewById(view, viewId);
                                        if (tvBottomBadge != null) {
                                            // Casts the passed view itself to FrameLayout, so bind
                                            // throws ClassCastException for a root of any other
                                            // type, even when all nine children exist.
                                            return new ActivityMainBinding(
                                                    (FrameLayout) view,
                                                    btnMenuPlay,
                                                    btnMenuQuit,
                                                    btnMenuSettings,
                                                    godHandSubtitleText,
                                                    godHandTitleContainer,
                                                    godHandTitleLogo,
                                                    godHandTitleText,
                                                    mainBackgroundImage,
                                                    tvBottomBadge);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only when some lookup returned null. getResourceName turns the remaining viewId
        // into a readable package:type/name string for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(viewId)));
    }
}
