/*
 * Shows one image on a black full-screen ImageView, loaded by Glide from the imageUrl argument;
 * any tap pops back to the screen that opened it.
 */
package com.dranebex.ui.ui.chat.imageviewer

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.dranebex.ui.R

/**
 * A chat image (the `imageUrl` argument) on the whole screen; a tap goes back to the chat.
 */
internal class KusLargeImageViewerFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ImageView(requireContext()).apply {
            setBackgroundColor(Color.BLACK)
            contentDescription = getString(R.string.kus_image)
            // The load is asynchronous, so the view shows black until the image arrives.
            Glide.with(this).load(requireArguments().getString("imageUrl")).into(this)
            // This pops back to the destination that opened the viewer, which is the chat screen
            // for the action shown.
            setOnClickListener { findNavController().popBackStack() }
        }
}
