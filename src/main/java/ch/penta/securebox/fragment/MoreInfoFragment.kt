/*
 * Displays one file entry as four swipeable pages (details, activity stream, metadata, comments)
 * under a tab strip, and hides the host activity's app bar while it is on screen. onCreate turns
 * the AccountProperties argument into the entry field. onViewCreated then builds the pager from
 * that entry and styles the tabs afterwards, because the tabs exist only once the strip is linked
 * to the pager. onDestroyView undoes these screen-level changes by hiding the keyboard and showing
 * the app bar again.
 */
package ch.penta.securebox.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import ch.penta.securebox.AccountProperties
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.activity.ServerActivity
import ch.penta.securebox.adapter.TabPagerAdapter
import ch.penta.securebox.retrofit.model.Entry
import ch.penta.securebox.util.FileUtils
import com.google.android.material.tabs.TabLayout
import androidx.core.content.ContextCompat

/**
 * Shows one entry in four tabs. Arguments must hold an AccountProperties under "ENTRY_EXTRA",
 * as set by newInstance.
 */
class MoreInfoFragment : Fragment() {
    /**
     * Set in onCreate and read by setupPager from onViewCreated, which runs later, so it is
     * initialized before any use.
     */
    lateinit var entry: Entry

    private fun setupPager() {
        val pager = requireView().findViewById<ViewPager>(ViewIds.viewPager)
        // The child manager keeps the page fragments nested under this fragment rather than under
        // the activity.
        val fragmentManager = childFragmentManager

        // The order here fixes the tab indexes: position i uses fragments[i] with pageTitles[i],
        // and setupTabs assumes details=0, activity=1, metadata=2, comments=3.
        val fragments =
            listOf(
                FileDetailsFragment.newInstance(entry),
                ActivityStreamFragment.newInstance(entry),
                MetadataFragment.create(entry),
                CommentsFragment.newInstance(FileUtils.entryToFileItem(entry)),
            )

        val pageTitles =
            listOf(
                getString(R.string.more_info_details),
                getString(R.string.more_info_activity),
                getString(R.string.info_metadata),
                getString(R.string.comments),
            )

        pager.adapter = TabPagerAdapter(fragmentManager, fragments, pageTitles)
        // Linking the strip to the pager creates one tab per adapter page; setupTabs depends on
        // these tabs already existing.
        requireView().findViewById<TabLayout>(ViewIds.tabLayout).setupWithViewPager(pager)
    }

    private fun setupTabs() {
        // getTabAt returns null for an index past the last tab, and the safe calls below then skip
        // that tab.
        val tabLayout = requireView().findViewById<TabLayout>(ViewIds.tabLayout)

        // Setup icons:
        tabLayout.getTabAt(0)?.setIcon(R.drawable.ic_info_outline)
        tabLayout.getTabAt(1)?.setIcon(R.drawable.ic_activity)
        tabLayout.getTabAt(2)?.setIcon(R.drawable.ic_metadata)
        tabLayout.getTabAt(3)?.setIcon(R.drawable.ic_comments)

        // Use custom view for controlling tab text color:
        tabLayout.getTabAt(0)?.customView = layoutInflater.inflate(R.layout.custom_tab_details, null)
        tabLayout.getTabAt(1)?.customView = layoutInflater.inflate(R.layout.custom_tab_activity, null)
        tabLayout.getTabAt(2)?.customView = layoutInflater.inflate(R.layout.custom_tab_metadata, null)
        tabLayout.getTabAt(3)?.customView = layoutInflater.inflate(R.layout.custom_tab_comments, null)

        // Colours change only on selection events: the newly selected tab's custom_tab_image and
        // custom_tab_text turn fc_blue, and the tab being left returns to default_icon_color and
        // tab_text_color. A tab without a custom view, or without those child ids, is skipped by
        // the safe calls.
        tabLayout.addOnTabSelectedListener(
            object : TabLayout.OnTabSelectedListener {
                // Tapping the current tab again changes nothing.
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    tab
                        ?.customView
                        ?.findViewById<ImageView>(R.id.custom_tab_image)
                        ?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.default_icon_color))
                    tab
                        ?.customView
                        ?.findViewById<TextView>(R.id.custom_tab_text)
                        ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.tab_text_color))
                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    tab
                        ?.customView
                        ?.findViewById<ImageView>(R.id.custom_tab_image)
                        ?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.fc_blue))
                    tab
                        ?.customView
                        ?.findViewById<TextView>(R.id.custom_tab_text)
                        ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.fc_blue))
                }
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "ENTRY_EXTRA" argument makes the cast of null to AccountProperties throw, so
        // the fragment must be created through newInstance.
        entry = FileUtils.toEntry(arguments?.getSerializable("ENTRY_EXTRA") as AccountProperties)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_more_info, container, false)

    override fun onDestroyView() {
        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden with this view's window token before super tears the view down.
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)

        (activity as ServerActivity?)?.setAppBarVisible(true)
        // Showing the app bar here reverses the hiding done in onViewCreated.
        super.onDestroyView()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        (activity as ServerActivity?)?.setAppBarVisible(false)

        // The back arrow goes through the activity's back handling, the same as the system back
        // key.
        requireView().findViewById<ImageView>(ViewIds.ivMoreinfoBack).setOnClickListener {
            activity?.onBackPressed()
        }

        // setupPager must run before setupTabs, since the tabs are created inside setupPager.
        setupPager()
        setupTabs()
    }

    companion object {
        @JvmStatic
        fun newInstance(entry: AccountProperties): MoreInfoFragment {
            val fragment = MoreInfoFragment()
            val bundle = Bundle()
            // This key must match the one read in onCreate.
            bundle.putSerializable("ENTRY_EXTRA", entry)
            fragment.arguments = bundle
            return fragment
        }
    }
}
