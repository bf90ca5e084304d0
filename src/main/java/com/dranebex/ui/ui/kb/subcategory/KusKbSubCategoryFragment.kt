/*
 * Shows one knowledge-base category as a single list: first a trimmed, non-blank description, then
 * its subcategories, then its articles, all taken from the view model's subCategoriesUiData. The
 * view model is built lazily from the navigation argument categoryId and the core KB and chat
 * providers. onViewCreated sets up the toolbar, then the list, then the observers for the empty
 * state, network error and watermark. Every observer is bound to viewLifecycleOwner, so it stops
 * when the view is destroyed. Taps on a subcategory, an article or the search item navigate
 * through generated directions, and any exception there is logged instead of thrown.
 */
package com.dranebex.ui.ui.kb.subcategory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.DividerItemDecoration
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentKbSubCategoryBinding
import com.dranebex.ui.ui.kb.itemview.KbArticleItemListener
import com.dranebex.ui.ui.kb.itemview.KbCategoryItemListener
import com.dranebex.ui.ui.kb.itemview.KusKbArticleItemView
import com.dranebex.ui.ui.kb.itemview.KusKbCategoryDescription
import com.dranebex.ui.ui.kb.itemview.KusKbCategoryDescriptionItemView
import com.dranebex.ui.ui.kb.itemview.KusKbCategoryItemView
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

class KusKbSubCategoryFragment : Fragment() {

    private lateinit var binding: KusFragmentKbSubCategoryBinding

    /**
     * The factory lambda runs only on first access of viewModel, which happens in setupAdapter
     * after the view exists, so the navigation arguments are already readable then.
     */
    private val viewModel: KusKbSubCategoryViewModel by viewModels {
        KusKbSubCategoryViewModelFactory(
            safeArgs.categoryId,
            DranebexCore.getInstance().kusKbProvider(),
            DranebexCore.getInstance().kusChatProvider()
        )
    }

    private val safeArgs: KusKbSubCategoryFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned root to container
        // itself.
        binding = KusFragmentKbSubCategoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAppBar()
        setupAdapter()
        setupObservers()
    }

    private fun setupAdapter() {
        val adapter = KusAdapter.createInstance(
            KusKbCategoryItemView(
                object : KbCategoryItemListener {
                    override fun onClick(category: KusKbCategory) {
                        try {
                            // Opening a subcategory pushes another instance of this same fragment
                            // with the new id, so the back stack grows by one level for each
                            // nested category tapped. Any exception from building or running the
                            // action is logged and the tap does nothing.
                            val action = KusKbSubCategoryFragmentDirections
                                .actionFromSubCategoryToSubCategory(category.id)
                            findNavController().navigate(action)
                        } catch (e: Exception) {
                            KusLog.kusLogError("Error while navigating to sub category from sub category $e")
                        }
                    }
                }
            ),
            KusKbArticleItemView(
                object : KbArticleItemListener {
                    override fun onClick(article: KusKbArticle) {
                        try {
                            val action = KusKbSubCategoryFragmentDirections
                                .actionFromSubCategoryToArticle(article.id)
                            findNavController().navigate(action)
                        } catch (e: Exception) {
                            KusLog.kusLogError("Error while navigating to article from subcategory $e")
                        }
                    }
                }
            ),
            KusKbCategoryDescriptionItemView()
        )
        with(binding) {
            // Each onCreateView makes a new binding and RecyclerView, so the divider is added once
            // per list and does not stack when the view is recreated.
            rvSubCategories.addItemDecoration(
                DividerItemDecoration(
                    context,
                    DividerItemDecoration.VERTICAL
                )
            )
            rvSubCategories.adapter = adapter
        }

        // Each emission rebuilds the whole list. For example, a description of "  Billing  " with
        // 2 subcategories and 3 articles gives 6 items: the wrapped description, then the 2
        // categories, then the 3 articles. A description of "   " trims to blank and is dropped,
        // giving 5 items.
        viewModel.subCategoriesUiData.observe(
            viewLifecycleOwner,
            {
                binding.toolbar.title = it.title

                // The list mixes three item types, matching the three item views passed to the
                // adapter, so its element type is Any.
                val nestedItems = mutableListOf<Any>()
                it.description?.trim()
                    ?.takeIf(String::isNotBlank)
                    ?.let { categoryDescription ->
                        nestedItems.add(KusKbCategoryDescription(categoryDescription))
                    }
                it.subcategories?.let { categories -> nestedItems.addAll(categories) }
                it.articles?.let { articles -> nestedItems.addAll(articles) }
                adapter.submitList(nestedItems)
            }
        )
    }

    private fun setupObservers() {
        // When true, this shows the empty view with the no-articles title and removes its
        // description line. When false, it removes the whole empty view.
        viewModel.noResult.observe(
            viewLifecycleOwner,
            {
                if (it) {
                    binding.emptySearchView.run {
                        root.show()
                        emptyTitle.text = getString(R.string.kus_no_articles)
                        emptyDescription.remove()
                    }
                } else {
                    binding.emptySearchView.root.remove()
                }
            }
        )

        viewModel.networkError.observe(
            viewLifecycleOwner,
            {
                if (it) {
                    binding.noNetworkView.root.show()
                } else {
                    binding.noNetworkView.root.remove()
                }
            }
        )

        // The watermark is shown only while the branding flag is true.
        viewModel.dranebexBranding.observe(
            viewLifecycleOwner,
            {
                if (it) {
                    binding.dranebexWatermark.show()
                } else {
                    binding.dranebexWatermark.remove()
                }
            }
        )
    }

    private fun setupAppBar() {
        val navController = findNavController()
        // An AppBarConfiguration built from the graph treats only the graph's start destination as
        // top level, so the toolbar shows an Up arrow on this screen unless it is that start
        // destination.
        val appBarConfiguration = AppBarConfiguration(navController.graph)
        binding.toolbar.setupWithNavController(navController, appBarConfiguration)
        // The listener returns true for every item id, handled or not, so each menu click is
        // consumed here. close_chat finishes the whole host activity instead of popping back.
        binding.toolbar.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.close_chat -> {
                    requireActivity().finish()
                }
                R.id.kb_search -> {
                    try {
                        val action = KusKbSubCategoryFragmentDirections.actionFromSubCategoryToSearch()
                        findNavController().navigate(action)
                    } catch (e: Exception) {
                        KusLog.kusLogError("Error while navigating to search from subcategory $e")
                    }
                }
            }
            true
        }
    }
}
