package ch.penta.securebox.fragment

import ch.penta.securebox.R

/**
 * The ids EntryGridFragment names for the views of fragment_file_list, which that layout keeps
 * under EntryListFragment's names, and the host's app bar.
 */
object FileListGridIds {
    val file_list_refresh = R.id.fileListRefresh
    val file_list_recyclerview = R.id.fileListRecyclerview
    val file_list_storage_type_view = R.id.fileListStorageTypeView
    val utility_bar_layout_toggle = R.id.utilityBarViewType
    val utility_bar_search = R.id.utilityBarFilter
    val utility_bar_sort_type = R.id.utilityBarSortType
    val utility_bar_sort_order = R.id.utilityBarSortOrder
    val utility_bar_checkbox = R.id.utilityBarCheckbox
    val app_bar_layout = R.id.main_appbar_layout
}
