package com.dranebex.ui.ui.customviews

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dranebex.core.models.chat.KusUser
import com.dranebex.ui.R
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

/**
 * A round avatar: the image at a URL, or else the initial of a name on a coloured circle.
 */
class KusAvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    /**
     * The initial shown when there is no image.
     */
    val initial = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        // A white letter on a primary-coloured circle, used whenever there is no image.
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(context.getColor(R.color.kus_primary))
        }
    }

    /**
     * The image, shown when there is a URL.
     */
    val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init {
        // The image is added after the initial, so it draws over it; both fill the frame.
        addView(initial, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Hidden until a URL is given, which leaves the initial visible.
        image.remove()
    }

    /**
     * Shows the image at [url], or the initial of [name] when the URL is blank (nothing when both
     * are).
     */
    fun setAvatarView(name: String?, url: String?) {
        // The initial is set even when there is a URL, so it is ready if the image is later
        // hidden; e.g. " ada" gives "A", and a null or blank name gives "".
        initial.text = name?.trim()?.firstOrNull()?.uppercase().orEmpty()
        if (url.isNullOrBlank()) {
            image.remove()
        } else {
            image.show()
            // Cropped to a circle to match the round initial; loading into the same view replaces
            // any earlier request for it.
            Glide.with(this).load(url).circleCrop().into(image)
        }
    }

    /**
     * Shows [user]'s avatar image or the initial of its display name; the initial alone when null.
     */
    fun setData(user: KusUser?) = setAvatarView(user?.displayName, user?.avatarUrl)
}
