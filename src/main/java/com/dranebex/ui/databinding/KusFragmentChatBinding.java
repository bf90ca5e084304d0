/*
 * Binds the views of the chat layout to typed fields. inflate builds the layout without attaching
 * it, adds it to the parent only when asked, and hands the root to bind. bind looks up each child
 * by id in a fixed order and wraps the included app bar in its own binding. It returns a binding
 * whose fields are all non-null, or throws a NullPointerException naming the first view it cannot
 * find. The root must be a ConstraintLayout.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.dranebex.ui.R;
import com.dranebex.ui.ui.chat.input.KusChatInputView;

/**
 * The Class KusFragmentChatBinding. This is the binding class for kus_fragment_chat.xml
 */
public final class KusFragmentChatBinding implements ViewBinding {
    /**
     * The view handed to bind, kept as the layout's root and returned by getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Barrier barrier;

    @NonNull
    public final Button btnNewConversation;

    /**
     * A nested binding built from the included app bar view, not the view itself.
     */
    @NonNull
    public final KusAppbarChatBinding chatAppBar;

    @NonNull
    public final SwipeRefreshLayout chatSwiperefresh;

    @NonNull
    public final KusChatInputView inputView;

    @NonNull
    public final AppBarLayout kusChatAppBarLayout;

    @NonNull
    public final AppCompatImageView dranebexWatermark;

    @NonNull
    public final FrameLayout newConversationBtnLayout;

    @NonNull
    public final ImageView offlineImage;

    @NonNull
    public final RecyclerView rvChat;

    private KusFragmentChatBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier barrier,
            @NonNull Button btnNewConversation, @NonNull KusAppbarChatBinding chatAppBar,
            @NonNull SwipeRefreshLayout chatSwiperefresh, @NonNull KusChatInputView inputView,
            @NonNull AppBarLayout kusChatAppBarLayout, @NonNull AppCompatImageView dranebexWatermark,
            @NonNull FrameLayout newConversationBtnLayout, @NonNull ImageView offlineImage,
            @NonNull RecyclerView rvChat) {
        this.rootView = rootView;
        this.barrier = barrier;
        this.btnNewConversation = btnNewConversation;
        this.chatAppBar = chatAppBar;
        this.chatSwiperefresh = chatSwiperefresh;
        this.inputView = inputView;
        this.kusChatAppBarLayout = kusChatAppBarLayout;
        this.dranebexWatermark = dranebexWatermark;
        this.newConversationBtnLayout = newConversationBtnLayout;
        this.offlineImage = offlineImage;
        this.rvChat = rvChat;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static KusFragmentChatBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no LayoutParams from a parent and stays detached until the
        // caller adds it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static KusFragmentChatBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false makes the inflater return the layout's own root
        // instead of the parent, and bind needs that root. The parent is still used to build the
        // root's LayoutParams.
        View root = inflater.inflate(R.layout.kus_fragment_chat, parent, false);
        // If attachToParent is true while parent is null, addView throws a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static KusFragmentChatBinding bind(@NonNull View rootView) {
        // Each required view that is missing leaves the block; its id is then reported.
        int id;
        // id is reassigned before every lookup, so a break leaves it holding the id that failed.
        // Lookups run in field order, so only the first missing view is reported: with barrier
        // present and btn_new_conversation absent, the message names btn_new_conversation.
        missingId: {
            id = R.id.barrier;
            Barrier barrier = rootView.findViewById(id);
            if (barrier == null) {
                break missingId;
            }

            id = R.id.btn_new_conversation;
            Button btnNewConversation = rootView.findViewById(id);
            if (btnNewConversation == null) {
                break missingId;
            }

            id = R.id.chat_app_bar;
            View chatAppBar = rootView.findViewById(id);
            if (chatAppBar == null) {
                break missingId;
            }
            // The included layout is found as a plain View and wrapped in its own binding before
            // the next lookup.
            KusAppbarChatBinding binding_chatAppBar = KusAppbarChatBinding.bind(chatAppBar);

            id = R.id.chat_swiperefresh;
            SwipeRefreshLayout chatSwiperefresh = rootView.findViewById(id);
            if (chatSwiperefresh == null) {
                break missingId;
            }

            id = R.id.input_view;
            KusChatInputView inputView = rootView.findViewById(id);
            if (inputView == null) {
                break missingId;
            }

            id = R.id.kus_chat_app_bar_layout;
            AppBarLayout kusChatAppBarLayout = rootView.findViewById(id);
            if (kusChatAppBarLayout == null) {
                break missingId;
            }

            id = R.id.dranebex_watermark;
            AppCompatImageView dranebexWatermark = rootView.findViewById(id);
            if (dranebexWatermark == null) {
                break missingId;
            }

            id = R.id.new_conversation_btn_layout;
            FrameLayout newConversationBtnLayout = rootView.findViewById(id);
            if (newConversationBtnLayout == null) {
                break missingId;
            }

            id = R.id.offline_image;
            ImageView offlineImage = rootView.findViewById(id);
            if (offlineImage == null) {
                break missingId;
            }

            id = R.id.rv_chat;
            RecyclerView rvChat = rootView.findViewById(id);
            if (rvChat == null) {
                break missingId;
            }

            // The cast requires a ConstraintLayout root; any other root type throws
            // ClassCastException here instead of the missing-view error.
            return new KusFragmentChatBinding((ConstraintLayout) rootView, barrier,
                    btnNewConversation, binding_chatAppBar, chatSwiperefresh, inputView,
                    kusChatAppBarLayout, dranebexWatermark, newConversationBtnLayout, offlineImage,
                    rvChat);
        }
        // getResourceName turns the numeric id into its full package:type/name form for the
        // message, and throws Resources.NotFoundException if these resources do not know the id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
