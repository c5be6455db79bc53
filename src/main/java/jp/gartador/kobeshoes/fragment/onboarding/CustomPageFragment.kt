/*
 * Shows one onboarding image: newInstance stores a drawable id in the arguments, onCreate reads it
 * back, and onCreateView inflates the page layout and has bindViews put that image into the page's
 * ImageView.
 */
package jp.gartador.kobeshoes.fragment.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl

class CustomPageFragment : Fragment() {
    private lateinit var rootActivity: RootActivityImpl
    private var pageResId: Int? = null
    private lateinit var pageImageView: ImageView

    private fun bindViews(view: View) {
        pageImageView = view.findViewById(R.id.page_image)
        // The image is set only when onCreate stored an id, so bindViews depends on onCreate
        // having run first.
        pageResId?.let {
            pageImageView.setImageResource(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // newInstance always sets an arguments bundle but leaves out the key when given null,
            // so in that case this reads -1 rather than leaving pageResId null.
            pageResId = requireArguments().getInt("param1", -1)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        rootActivity = activity as RootActivityImpl
        val view: View = inflater.inflate(R.layout.fragment_custom_page, container, false)
        bindViews(view)

        return view
    }

    companion object
    {
        fun newInstance(param1: Int?): CustomPageFragment {
            val fragment = CustomPageFragment()
            val args = Bundle()
            if (param1 != null) {
                args.putInt("param1", param1)
            }
            fragment.arguments = args
            return fragment
        }

    }
}
