/*
 * Wires the toolbar to the navigation graph, then loads the article in a coroutine tied to the
 * view's lifetime and fills the two text views once the core answers. A failed fetch leaves the
 * title blank and shows the not-loaded text in the body.
 */
package com.dranebex.ui.ui.kb.article

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.dranebex.core.DranebexCore
import com.dranebex.ui.R
import io.noties.markwon.Markwon
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * An article (kus_kb_article_dest, and the chat's deflected article): fetches the article named
 * by the argument `articleId` through the core and shows its title and its body (Markdown).
 */
class KusKbArticleFragment : Fragment(R.layout.kus_fragment_kb_article) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val navController = findNavController()
        view.findViewById<Toolbar>(R.id.toolbar)!!.run {
            setupWithNavController(navController, AppBarConfiguration(navController.graph))
            // Only close_chat acts, by finishing the whole activity; every item click is reported
            // as handled, whatever its id.
            setOnMenuItemClickListener {
                if (it.itemId == R.id.close_chat) requireActivity().finish()
                true
            }
        }
        val title = view.findViewById<TextView>(R.id.article_title)!!
        val body = view.findViewById<TextView>(R.id.article_body)!!
        // A missing argument becomes an empty id, which is still sent to the provider.
        val articleId = requireArguments().getString("articleId").orEmpty()
        // The view's lifecycle scope cancels the fetch when the view is destroyed, so the views
        // found above are never written after that.
        viewLifecycleOwner.lifecycleScope.launch {
            val article = DranebexCore.getInstance().kusKbProvider()
                .fetchArticleById(articleId, Locale.getDefault()).dataOrNull
            title.text = article?.title
            if (article == null) {
                body.setText(R.string.kus_kb_article_not_loaded)
            } else {
                Markwon.create(body.context).setMarkdown(body, article.body.orEmpty())
            }
        }
    }
}
