/*
 * Serves a fixed fragment list as pager pages, titled from titles by the same index, so titles
 * must be at least as long.
 */
package ch.penta.securebox.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Only the visible page's fragment is resumed; the others are held at started.
 */
class TabPagerAdapter(
    fragmentManager: FragmentManager, private val fragments: List<Fragment>, private val titles: List<String>
) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = fragments.size

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
