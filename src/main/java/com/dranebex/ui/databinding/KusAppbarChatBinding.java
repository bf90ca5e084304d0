/*
 * Binds the chat screen's app bar layout: an avatar, a minimize image, a toolbar, an end-chat
 * button and a waiting label under a LinearLayout root. inflate builds the view tree and passes
 * its root to bind. bind resolves all five views by id and either returns a fully populated
 * binding or throws naming the first id it could not find. Fields are assigned once in the private
 * constructor and are never null afterwards.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;
import com.dranebex.ui.ui.customviews.KusAvatarView;

/**
 * The Class KusAppbarChatBinding. This is the binding class for kus_appbar_chat.xml
 */
public final class KusAppbarChatBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final KusAvatarView chatAvatar;

    @NonNull
    public final ImageView chatMin;

    @NonNull
    public final Toolbar chatToolbar;

    @NonNull
    public final Button endChat;

    @NonNull
    public final TextView waitingLabel;

    private KusAppbarChatBinding(@NonNull LinearLayout rootView, @NonNull KusAvatarView chatAvatar,
            @NonNull ImageView chatMin, @NonNull Toolbar chatToolbar, @NonNull Button endChat,
            @NonNull TextView waitingLabel) {
        this.rootView = rootView;
        this.chatAvatar = chatAvatar;
        this.chatMin = chatMin;
        this.chatToolbar = chatToolbar;
        this.endChat = endChat;
        this.waitingLabel = waitingLabel;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static KusAppbarChatBinding inflate(@NonNull LayoutInflater inflater) {
        // The root is inflated without a parent and not attached, so the caller must add getRoot()
        // to a container itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static KusAppbarChatBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches the root. With attachToParent true, addView below does it, and
        // a null parent then fails there with NullPointerException.
        View root = inflater.inflate(R.layout.kus_appbar_chat, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static KusAppbarChatBinding bind(@NonNull View rootView) {
        // Each required view that is missing leaves the block; its id is then reported.
        int id;
        // Every view of the chat app bar is required.
        missingId: {
            // Lookups run in field order and stop at the first miss. If only chat_min and end_chat
            // are absent, chat_min is reported and end_chat is never checked.
            id = R.id.chat_avatar;
            KusAvatarView chatAvatar = rootView.findViewById(id);
            if (chatAvatar == null) {
                break missingId;
            }

            id = R.id.chat_min;
            ImageView chatMin = rootView.findViewById(id);
            if (chatMin == null) {
                break missingId;
            }

            id = R.id.chat_toolbar;
            Toolbar chatToolbar = rootView.findViewById(id);
            if (chatToolbar == null) {
                break missingId;
            }

            id = R.id.end_chat;
            Button endChat = rootView.findViewById(id);
            if (endChat == null) {
                break missingId;
            }

            id = R.id.waiting_label;
            TextView waitingLabel = rootView.findViewById(id);
            if (waitingLabel == null) {
                break missingId;
            }

            // The root is cast to LinearLayout; a layout whose root has another type throws
            // ClassCastException here.
            return new KusAppbarChatBinding((LinearLayout) rootView, chatAvatar, chatMin,
                    chatToolbar, endChat, waitingLabel);
        }
        // getResourceName turns the numeric id into its full package:type/entry name, so the
        // exception names the view in readable form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
