/*
 * Runs knowledge base searches through KusKbProvider and turns the latest KusResult into three
 * LiveData values for the search screen. Each posted result recomputes the article list, the
 * empty-result flag and the network error flag.
 */
package com.dranebex.ui.ui.kb.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.providers.KusKbProvider
import kotlinx.coroutines.launch
import java.net.UnknownHostException
import java.util.Locale

class KusKbSearchViewModel(private val kbProvider: KusKbProvider) : ViewModel() {
    private val searchResult = MutableLiveData<KusResult<List<KusKbArticle>>>()
    /**
     * Error results still show any articles they carry; any other result type gives an empty list.
     */
    val articles: LiveData<List<KusKbArticle>> = searchResult.map {
        if (it is KusResult.Success) {
            it.data
        } else {
            (it as? KusResult.Error)?.data ?: emptyList()
        }
    }
    /**
     * UnknownHostException is left out here because networkError covers that case.
     */
    val noResult: LiveData<Boolean> = searchResult.map {
        (it is KusResult.Success && it.data.isEmpty()) ||
                (it is KusResult.Error && it.exception !is UnknownHostException)
    }
    val networkError: LiveData<Boolean> = searchResult.map {
        // Reads the current articles value, so an UnknownHostException error whose articles value
        // holds 3 items keeps the offline view hidden.
        it is KusResult.Error && it.exception is UnknownHostException && articles.value.isNullOrEmpty()
    }

    fun search(term: String) {
        // Earlier searches are not cancelled, so whichever finishes last sets the result; only the
        // first 20 matches are requested, in the device's default locale.
        viewModelScope.launch {
            val result =
                kbProvider.searchArticles(
                    searchTerm = term,
                    page = 1,
                    pageSize = 20,
                    locale = Locale.getDefault()
                )
            searchResult.postValue(result)
        }
    }
}
