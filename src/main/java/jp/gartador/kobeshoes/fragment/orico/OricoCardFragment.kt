/*
 * Shows the member's Orico card state from OricoCardViewModel, built with its factory from the
 * host activity. The view collects the view model's states only while it is at least STARTED, so
 * collecting stops in the background and restarts on return. checkLoginState then asks for the
 * login state for the app id, and each state updates the progress indicator, the text and the card
 * image.
 */
package jp.gartador.kobeshoes.fragment.orico

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment
import jp.gartador.kobeshoes.omiseapp.viewmodel.UiState
import jp.gartador.kobeshoes.omiseapp.viewmodel.external.OricoCardViewModel
import kotlinx.coroutines.launch

/** The Orico card: logged in, the default card's name and masked number on the card's image; else a note. */
class OricoCardFragment : AbstractCommonFragment() {
    private lateinit var status: TextView
    private lateinit var card: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        fragmentTag = "OricoCardFragment"
        val rootActivity = activity as RootActivityImpl
        val layout = LinearLayout(rootActivity).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        card = ImageView(rootActivity)
        status = TextView(rootActivity)
        layout.addView(card)
        layout.addView(status)
        val viewModel = ViewModelProvider(this, OricoCardViewModel.ViewModelFactory(rootActivity))[OricoCardViewModel::class.java]
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each state sets the activity's progress indicator, so it turns off as soon as a
                // state other than Loading arrives.
                viewModel.stateFlowReadOnly.collect { state ->
                    rootActivity.showProgress(state is UiState.Loading)
                    if (state is UiState.SuccessWithTagData && state.data is CardLoginState) {
                        val login = state.data as CardLoginState
                        status.text = "${login.cardName}\n${login.cardNo}"
                        // The text colour is the container app key read as a colour; if it does
                        // not parse, runCatching yields null and the colour stays as it was.
                        runCatching { android.graphics.Color.parseColor(viewModel.getContainerAppKey()) }.getOrNull()?.let { status.setTextColor(it) }
                        // The image callback may arrive on another thread, so the bitmap is set
                        // through card.post on the view's thread.
                        viewModel.requestCardImage { _, image -> card.post { card.setImageBitmap(image) } }
                    } else if (state is UiState.ErrorWithTagData) {
                        // An error counts as logged out: the note replaces the text and the card
                        // image is cleared; other states, such as Loading, leave both as they are.
                        status.setText(R.string.orico_logged_out)
                        card.setImageDrawable(null)
                    }
                }
            }
        }
        // Called after the collector is launched, though the collector itself runs only once the
        // view reaches STARTED.
        viewModel.checkLoginState(rootActivity.appId)
        return layout
    }
}
