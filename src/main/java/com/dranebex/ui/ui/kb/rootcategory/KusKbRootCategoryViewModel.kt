/*
 * Loads the knowledge-base root category once for the device's default locale and turns that
 * single result into three observable states: the subcategory list, a no-result flag and a
 * network-error flag. All three are mapped from the same source, so one fetch drives all of them.
 * Separately, the init block loads chat settings and publishes whether branding should be shown.
 */
package com.dranebex.ui.ui.kb.rootcategory

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope

import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusKbProvider

import java.net.UnknownHostException
import java.util.Locale

import kotlinx.coroutines.launch

internal class KusKbRootCategoryViewModel(
    private val kbProvider: KusKbProvider,
    private val chatProvider: KusChatProvider
) : ViewModel() {

    /**
     * The liveData builder runs the fetch only once something observes it, and emits a single
     * result.
     */
    private val networkResult = liveData { emit(kbProvider.fetchRootCategory(Locale.getDefault())) }

    val categories: LiveData<List<KusKbCategory>?> = networkResult.map {
        when (it) {
            is KusResult.Success -> it.data.subcategories
            else -> null
        }
    }

    val noResult: LiveData<Boolean> = networkResult.map {
        return@map when (it) {
            is KusResult.Success -> it.data.subcategories.isNullOrEmpty()
            is KusResult.Error -> it.exception !is UnknownHostException
            KusResult.Loading -> false
        }
    }

    // Only reported as a network error when there are no categories to show
    val networkError: LiveData<Boolean> = networkResult.map {
        return@map when (it) {
            is KusResult.Success -> false
            is KusResult.Error -> {
                it.exception is UnknownHostException && categories.value.isNullOrEmpty()
            }
            KusResult.Loading -> false
        }
    }
    /**
     * Assigned only inside the coroutine at init, so reading it before that finishes throws
     * UninitializedPropertyAccessException.
     */
    lateinit var chatSettings: KusResult<KusChatSetting>
    private val _dranebexBranding = MutableLiveData<Boolean>()
    val dranebexBranding: LiveData<Boolean> = _dranebexBranding

    init {
        viewModelScope.launch {
            chatSettings = chatProvider.getChatSettings()
            // Branding is shown when settings failed to load or lack the flag.
            _dranebexBranding.postValue(chatSettings.dataOrNull?.showBrandingIdentifier ?: true)
        }
    }
}
