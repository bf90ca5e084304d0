/*
 * Fetches one knowledge-base category by id in the device's default locale and derives several
 * LiveData streams from that single result. The UI data, the empty-result flag and the error flag
 * all read the shared networkResult, so they never disagree about which response they reflect. The
 * branding flag comes from a separate chat-settings request.
 */
package com.dranebex.ui.ui.kb.subcategory

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.map

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusKbProvider

import java.util.Locale

internal class KusKbSubCategoryViewModel(
    private val categoryId: String,
    private val kbProvider: KusKbProvider,
    private val chatProvider: KusChatProvider,
) : ViewModel() {

    /**
     * The liveData builder starts the fetch only once something observes it, directly or through
     * the derived streams below.
     */
    private val networkResult: LiveData<KusResult<KusKbCategory>> = liveData {
        emit(kbProvider.fetchCategoryById(categoryId, Locale.getDefault()))
    }

    private val _subCategoriesUiData = MediatorLiveData<SubCategoryUiData>()
    val subCategoriesUiData: LiveData<SubCategoryUiData> = _subCategoriesUiData
    /**
     * True only for a success with no subcategories and no articles, where null counts as empty;
     * an error gives false here and true in networkError.
     */
    val noResult: LiveData<Boolean> = networkResult.map { result ->
        result is KusResult.Success && result.data.subcategories.isNullOrEmpty() && result.data.articles.isNullOrEmpty()
    }
    val networkError: LiveData<Boolean> = networkResult.map { result ->
        result is KusResult.Error
    }
    /**
     * Falls back to true when the chat settings call returns no data.
     */
    val dranebexBranding: LiveData<Boolean> = liveData {
        emit(
            chatProvider.getChatSettings().dataOrNull?.showBrandingIdentifier
                ?: true
        )
    }

    init {
        // Only a Success sets a value; an Error leaves the UI data unset, so its observers get
        // nothing new and only networkError reports the failure.
        _subCategoriesUiData.addSource(networkResult, Observer { result ->
            when (result) {
                is KusResult.Success -> _subCategoriesUiData.value =
                    SubCategoryUiData(
                        title = result.data.title,
                        description = result.data.description,
                        articles = result.data.articles,
                        subcategories = result.data.subcategories
                    )
            }
        })
    }
}
