package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;
import com.dranebex.ui.ui.kusdisabled.KusDisabledFragment;

/**
 * The Class KusFragmentDisabledBinding. This is the binding class for kus_fragment_disabled.xml
 */
public final class KusFragmentDisabledBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Its click listener is set in the constructor; calling setOnClickListener again replaces it,
     * and clicks then no longer reach the fragment.
     */
    @NonNull
    public final Button btnRetry;

    @NonNull
    public final Toolbar toolbar;

    /**
     * The layout's data-binding variable: the retry button's click calls its retryClicked().
     */
    @Nullable
    private KusDisabledFragment mFragment;

    private KusFragmentDisabledBinding(@NonNull LinearLayout rootView, @NonNull Button btnRetry,
            @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.btnRetry = btnRetry;
        this.toolbar = toolbar;
        // Stands for android:onClick="@{() -> fragment.retryClicked()}": the variable is read at
        // click time, so a click before setFragment, or after it was set to null, does nothing.
        btnRetry.setOnClickListener(v -> {
            // Read once into a local, so the null check and the call use the same fragment even if
            // setFragment runs meanwhile.
            KusDisabledFragment fragment = mFragment;
            if (fragment != null) {
                // retryClicked is internal in Kotlin, so its JVM name carries the module name.
                fragment.retryClicked$dranebex_app();
            }
        });
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @Nullable
    public KusDisabledFragment getFragment() {
        return mFragment;
    }

    /**
     * This only changes which fragment the next click calls; the listener itself stays the same.
     */
    public void setFragment(@Nullable KusDisabledFragment fragment) {
        // Until this is set back to null, the binding holds the fragment strongly.
        mFragment = fragment;
    }

    @NonNull
    public static KusFragmentDisabledBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static KusFragmentDisabledBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching; the optional addView below does the attaching.
        View root = inflater.inflate(R.layout.kus_fragment_disabled, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static KusFragmentDisabledBinding bind(@NonNull View rootView) {
        // Each required view that is missing leaves the block; its id is then reported.
        int id;
        // Both views are required: the retry button and the toolbar with the close item.
        missingId: {
            // The button is looked up before the toolbar, so if both are missing only btn_retry is
            // reported.
            id = R.id.btn_retry;
            Button btnRetry = rootView.findViewById(id);
            if (btnRetry == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            // The root is cast to LinearLayout; a different root type throws ClassCastException.
            return new KusFragmentDisabledBinding((LinearLayout) rootView, btnRetry, toolbar);
        }
        // id holds the last id tried, which is the view that was missing.
        String missingId = rootView.getResources().getResourceName(id);
        // For example: "Missing required view with ID: <package>:id/toolbar".
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
