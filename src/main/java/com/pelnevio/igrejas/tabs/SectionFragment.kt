/*
 * Represents one pager page. On creation it reads its section number from the arguments into its
 * own PageViewModel, and its view observes that model's text into a label. Instances should come
 * from newInstance so the arguments exist. Without them, the index falls back to 1.
 */
package com.pelnevio.igrejas.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.pelnevio.bibleoffline_pt_kja.igrejas.R

class SectionFragment : Fragment() {

  private lateinit var pageViewModel: PageViewModel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    pageViewModel = ViewModelProvider(this).get(PageViewModel::class.java).also {
      it.setSectionIndex(arguments?.getInt(ARG_SECTION_NUMBER) ?: 1)
    }
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    val root = inflater.inflate(R.layout.fragment_cadastro_igreja, container, false)
    val textView: TextView = root.findViewById(R.id.section_label)
    // The observer is bound to this fragment's lifecycle, so TextObserver updates the label only
    // while the fragment is started and is removed on destroy.
    pageViewModel.text.observe(this, TextObserver(textView))
    return root
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  companion object {

    private const val ARG_SECTION_NUMBER = "section_number"

    fun newInstance(sectionNumber: Int): SectionFragment {
      return SectionFragment().apply {
        arguments = Bundle().apply {
          putInt(ARG_SECTION_NUMBER, sectionNumber)
        }
      }
    }
  }
}
