/*
 * Shows a knowledge base search screen: a submitted query goes to KusKbSearchViewModel.search, and
 * the fragment renders the outcome through three LiveData streams. The articles stream fills the
 * list, while noResult and networkError show or remove the empty-result and offline views
 * independently of each other. Tapping an article navigates to its detail screen by id, and the
 * toolbar's close item finishes the whole host activity. All observers use viewLifecycleOwner, so
 * they stop when the view is destroyed and are registered again for each new view.
 */
package com.dranebex.ui.ui.kb.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.DividerItemDecoration
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentKbSearchBinding
import com.dranebex.ui.ui.kb.itemview.KbArticleItemListener
import com.dranebex.ui.ui.kb.itemview.KusKbArticleItemView
import com.dranebex.ui.utils.extensions.hideKeyboard
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

class KusKbSearchFragment : Fragment() {
    /**
     * Assigned in onCreateView, so every setup step in onViewCreated and the hideKeyboard call in
     * onDestroyView depend on that call having run first.
     */
    private lateinit var binding: KusFragmentKbSearchBinding
    /**
     * The factory passes the knowledge base provider from the shared DranebexCore instance, so the
     * view model is created with its only dependency.
     */
    private val viewModel: KusKbSearchViewModel by viewModels(
        factoryProducer = {
            KusKbSearchViewModelFactory(
                kbProvider = DranebexCore.getInstance().kusKbProvider()
            )
        }
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = KusFragmentKbSearchBinding.inflate(inflater, container, false).also {
        binding = it
    }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAppbar()
        setupAdapter()
        setupObservers()
        // Blank or null submissions are ignored and the query is trimmed, so "  refund " searches
        // for "refund"; typing alone never starts a search.
        binding.searchBar.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                KusLog.kusLogDebug("Kb search $query")
                if (!query.isNullOrBlank()) {
                    viewModel.search(query.trim())
                }
                // Returning true tells SearchView the submission was handled, so it does not run
                // its own default search action.
                return true
            }

            override fun onQueryTextChange(newText: String?) = true
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Closes the soft keyboard attached to this view so it does not stay open after the screen
        // is left.
        hideKeyboard(binding.root)
    }

    private fun setupAppbar() {
        val navController = findNavController()
        // No drawer layout is linked to the navigation icon, and when up navigation has nowhere to
        // go in the graph the fallback listener returns false.
        val appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener(AppBarConfiguration.OnNavigateUpListener { false })
            .build()
        binding.toolbar.setupWithNavController(navController, appBarConfiguration)
        // Every menu click is reported as consumed, but only close_chat has an effect.
        binding.toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.close_chat) {
                requireActivity().finish()
            }
            return@setOnMenuItemClickListener true
        }
    }

    private fun setupObservers() {
        viewModel.noResult.observe(viewLifecycleOwner) {
            if (it) {
                binding.emptySearchView.root.show()
            } else {
                binding.emptySearchView.root.remove()
            }
        }

        viewModel.networkError.observe(viewLifecycleOwner) {
            if (it) {
                binding.noNetworkView.root.show()
            } else {
                binding.noNetworkView.root.remove()
            }
        }
    }

    private fun setupAdapter() {
        val adapter = KusAdapter.createInstance(
            KusKbArticleItemView(object : KbArticleItemListener {
                override fun onClick(article: KusKbArticle) {
                    try {
                        val action =
                            KusKbSearchFragmentDirections.actionOpenArticle(articleId = article.id)
                        findNavController().navigate(action)
                    } catch (ex: Exception) {
                        KusLog.kusLogError("Error while navigating to article from search $ex")
                    }
                }

            }
            ))
        binding.rvSearchArticles.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        binding.rvSearchArticles.adapter = adapter
        viewModel.articles.observe(viewLifecycleOwner) {
            if (!it.isNullOrEmpty()) {
                binding.rvSearchArticles.show()
                adapter.submitList(it)
            } else {
                binding.rvSearchArticles.remove()
            }
        }
    }
}
