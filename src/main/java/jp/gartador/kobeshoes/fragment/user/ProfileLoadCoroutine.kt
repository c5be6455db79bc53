/*
 * Collects the view model's profile UiState flow in lifecycleScope, passing each state to
 * ProfileStateCollector.
 */
package jp.gartador.kobeshoes.fragment.user

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

internal fun UserAccountEditFragment.invokeOnScope() {
        lifecycleScope.launch {

            // SharedFlow を collect する
            viewModel?.uiState?.collect(ProfileStateCollector(this@invokeOnScope))
        }
    }
