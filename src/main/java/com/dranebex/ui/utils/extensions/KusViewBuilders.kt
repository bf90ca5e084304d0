package com.dranebex.ui.utils.extensions

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A vertical column with 16dp sides, its content placed by [gravity], for rows and sheets built in
 * code.
 */
fun kusColumn(context: Context, gravity: Int = Gravity.CENTER_HORIZONTAL): LinearLayout = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    this.gravity = gravity
    // Sides get 16dp, while top and bottom get a quarter of that, 4dp. At density 2.0 this is 32
    // px at the sides and 8 px at top and bottom.
    val side = (16 * resources.displayMetrics.density).toInt()
    setPadding(side, side / 4, side, side / 4)
}

/**
 * Adds a text to this group.
 */
fun ViewGroup.addText(text: CharSequence?): TextView = TextView(context).also {
    it.text = text
    // Added with the group's default layout params.
    addView(it)
}

/**
 * Adds to this group a button labelled [text] that calls [onClick].
 */
fun ViewGroup.addButton(text: CharSequence?, onClick: () -> Unit): Button = Button(context).also {
    it.text = text
    it.setOnClickListener { onClick() }
    // The button is added last, after its label and listener are set.
    addView(it)
}
