package com.dranebex.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.chat.KusUser
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.ui.customviews.KusAvatarView
import com.dranebex.ui.ui.customviews.KusBlankItem
import com.dranebex.ui.ui.customviews.KusBlankItemView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The pieces every screen uses: KusAdapter, KusEvent and the avatar view.
 */
@RunWith(RobolectricTestRunner::class)
class KusSharedPiecesTest {
    private val context = RuntimeEnvironment.getApplication()

    private class TextItemView : KusItemView<String, RecyclerView.ViewHolder>(String::class.java) {
        override fun createViewHolder(parent: ViewGroup, inflater: LayoutInflater) =
            object : RecyclerView.ViewHolder(TextView(parent.context)) {}

        override fun bind(model: String, viewHolder: RecyclerView.ViewHolder) {
            (viewHolder.itemView as TextView).text = model
        }
    }

    @Test
    fun theAdapterShowsEachItemThroughTheItemViewOfItsClass() {
        val adapter = KusAdapter.createInstance(*arrayOf(TextItemView(), KusBlankItemView()))
        val list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
        list.adapter = adapter
        adapter.submitList(listOf(KusBlankItem(), "one", "two", 3))
        FrameLayout(context).addView(list, 320, 480)
        list.measure(320, 480)
        list.layout(0, 0, 320, 480)
        assertEquals(listOf(1, 0, 0, KusAdapter.NO_VIEW), (0..3).map { adapter.getItemViewType(it) })
        assertEquals("two", (list.findViewHolderForAdapterPosition(2)!!.itemView as TextView).text)
    }

    @Test
    fun anEventIsHandedOnOnce() {
        val seen = mutableListOf<String>()
        val event = KusEvent("open")
        KusEventObserver<String> { seen += it }.apply { onChanged(event); onChanged(event) }
        assertEquals(listOf("open"), seen)
        assertEquals("open", event.peekContent())
    }

    @Test
    fun theAvatarShowsTheNameInitialWithoutAnImage() {
        val avatar = KusAvatarView(context)
        avatar.setAvatarView("ana", null)
        assertEquals("A", avatar.initial.text)
        avatar.setData(KusUser(displayName = "Bite Squad"))
        assertEquals("B", avatar.initial.text)
        avatar.setData(null)
        assertEquals("", avatar.initial.text)
    }
}
