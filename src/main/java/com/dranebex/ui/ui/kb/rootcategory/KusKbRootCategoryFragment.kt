/*
 * Shows the root knowledge-base screen: a list of categories and articles fed by a view model,
 * plus empty-result, offline and branding views that each follow a LiveData flag. onViewCreated
 * sets up the app bar, then the list adapter, then the flag observers, and every observer is tied
 * to the view lifecycle. Taps on list items and on the search controls navigate through generated
 * directions; any exception from navigation is logged instead of crashing. Closing from either
 * toolbar finishes the whole hosting activity, not just this fragment.
 */
package com.dranebex.ui.ui.kb.rootcategory

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentKbRootCategoryBinding
import com.dranebex.ui.ui.kb.itemview.KbArticleItemListener
import com.dranebex.ui.ui.kb.itemview.KbCategoryItemListener
import com.dranebex.ui.ui.kb.itemview.KusKbArticleItemView
import com.dranebex.ui.ui.kb.itemview.KusKbCategoryItemView
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

internal class KusKbRootCategoryFragment : Fragment() {
    /**
     * Assigned in onCreateView; touching it before then throws, so every use is in onViewCreated
     * or in callbacks it registers.
     */
    private lateinit var binding: KusFragmentKbRootCategoryBinding

    /**
     * Created on first access through the factory, which receives the core's knowledge-base and
     * chat providers; being fragment-scoped, it survives configuration changes such as rotation.
     */
    private val viewModel: KusKbRootCategoryViewModel by viewModels {
        KusKbViewModelFactory(
            DranebexCore.getInstance().kusKbProvider(),
            DranebexCore.getInstance().kusChatProvider()
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        binding = KusFragmentKbRootCategoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAppBar()
        setupAdapter()
        setupObservers()
    }

    private fun setupAdapter() {
        // One adapter serves two item kinds, categories and articles, and each kind's click
        // handler passes only the item id to the next destination.
        val adapterInstance = KusAdapter.createInstance(
            KusKbCategoryItemView(object : KbCategoryItemListener {
                override fun onClick(category: KusKbCategory) {
                    // navigate throws if the current destination has no such action, for example
                    // after a quick second tap once navigation has already happened, so the error
                    // is caught and logged.
                    try {
                        findNavController().navigate(
                            KusKbRootCategoryFragmentDirections.actionFromCategoryToSubCategory(
                                category.id
                            )
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        KusLog.kusLogError("Error while navigating to Sub category from category $e")
                    }
                }
            }),
            KusKbArticleItemView(object : KbArticleItemListener {
                override fun onClick(article: KusKbArticle) {
                    try {
                        findNavController().navigate(
                            KusKbRootCategoryFragmentDirections.actionFromCategoryToArticle(
                                article.id
                            )
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        KusLog.kusLogError("Error while navigating to Article from category $e")
                    }
                }
            })
        )
        // The RecyclerView is re-inflated with each new view, so this divider is added once per
        // view and does not stack up.
        binding.rvKbCategories.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        binding.rvKbCategories.adapter = adapterInstance
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so a late
        // emission never reaches the old binding; each emission hands the whole list to the
        // adapter.
        viewModel.categories.observe(
            viewLifecycleOwner,
            Observer { adapterInstance.submitList(it) }
        )
    }

    private fun setupObservers() {
        viewModel.noResult.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(isNoResult: Boolean) {
                // The empty-search view shows only while the flag is true and is removed
                // otherwise.
                if (isNoResult) {
                    binding.emptySearchView.root.show()
                } else {
                    binding.emptySearchView.root.remove()
                }
            }
        })

        viewModel.networkError.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(isNetworkError: Boolean) {
                if (isNetworkError) {
                    binding.noNetworkView.root.show()
                } else {
                    binding.noNetworkView.root.remove()
                }
            }
        })

        viewModel.dranebexBranding.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(shouldShowBranding: Boolean) {
                if (shouldShowBranding) {
                    binding.dranebexWatermark.show()
                } else {
                    binding.dranebexWatermark.remove()
                }
            }
        })
    }

    private fun setupAppBar() {
        // Settings are read once, synchronously; if they are not loaded yet, the title and avatar
        // get null and are not refreshed later.
        val chatSettingsData = viewModel.chatSettings.dataOrNull
        // Portrait layout has the search app bar, other orientations a plain toolbar
        when (resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                // The toolbar bindings are nullable because each one exists only in the layout for
                // its orientation, so the safe calls skip the one that is absent.
                binding.searchToolbar?.teamAvatar?.setAvatarView(
                    chatSettingsData?.teamName,
                    chatSettingsData?.teamIconUrl
                )

                binding.searchToolbar?.title?.text = chatSettingsData?.teamName
                // Finishes the hosting activity, closing the whole screen stack rather than
                // popping back.
                binding.searchToolbar?.min?.setOnClickListener {
                    requireActivity().finish()
                }
                binding.searchToolbar?.searchBar?.setOnClickListener {
                    openSearch()
                }
                binding.searchToolbar?.searchButton?.setOnClickListener {
                    openSearch()
                }
            }
            else -> {
                binding.toolbar?.title = chatSettingsData?.teamName
                binding.toolbar?.setOnMenuItemClickListener(object :
                    Toolbar.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        when (item.itemId) {
                            R.id.close_chat -> {
                                requireActivity().finish()
                            }
                            R.id.kb_search -> {
                                openSearch()
                            }
                        }
                        // Returns true for every item, so ids other than these two are also
                        // reported as handled.
                        return true
                    }
                })
            }
        }
    }

    /**
     * Shared by the search bar, the search button and the landscape menu item, so all three lead
     * to the same destination.
     */
    private fun openSearch() {
        try {
            findNavController().navigate(
                KusKbRootCategoryFragmentDirections.actionFromCategoryToSearch()
            )
        } catch (e: Exception) {
            e.printStackTrace()
            KusLog.kusLogError("Error while navigating to Search from category $e")
        }
    }
}
