/*
 * Shows a searchable list of wireless countries taken from act and reports the chosen one through
 * onSelect. onCreateView sets up the toolbar with a back arrow and a search item, connects the
 * search text to the adapter's filter, and fills a vertical RecyclerView with a CountryAdapter.
 * When a row is chosen, its name is matched back to its key in act's country SparseArray. onSelect
 * then receives the key and name, and the back stack is popped to close the list.
 */
package com.garlevan.android.mikrotikhome.modules.more.fragments

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.common.models.WlanCountry

class EnumFragment : MtFragment() {
    private var toolbar : Toolbar? = null
    private var searchView : SearchView? = null
    private var adapter : CountryAdapter? = null
    private var recyclerView : RecyclerView? = null
    private var queryTextListener: SearchView.OnQueryTextListener? = null
    private var appBarLayout: AppBarLayout? = null

    /**
     * Receives the chosen country's key and name; it does nothing unless a caller replaces it
     * before the user picks a row.
     */
    var onSelect : (code:Int, name:String) -> Unit = {code, name ->}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_enum, container, false)
        toolbar = view.findViewById(R.id.toolbar)
        appBarLayout = view.findViewById(R.id.appBarLayout)

        toolbar?.setTitle(R.string.wireless_select_country)


        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        // Back navigation pops the fragment manager's back stack, so the screen that opened this
        // list comes back.
        toolbar?.setNavigationOnClickListener { fragmentManager?.popBackStack() }

        var searchMenuItem = toolbar?.menu?.add(Menu.NONE, 0, Menu.NONE, R.string.search_title)
        searchMenuItem?.actionView = SearchView(requireContext())
        searchMenuItem?.setIcon(R.drawable.ic_search_black_24dp)
        searchMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        val searchManager = activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = searchMenuItem?.actionView as SearchView?

        if (searchView != null) {
            val searchable = searchManager.getSearchableInfo(activity!!.componentName)
            searchView?.setSearchableInfo(searchable)

            queryTextListener = object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String): Boolean {
                    // Each change to the query text filters the adapter again and then asks it to
                    // redraw; submitting does nothing more, because filtering already happens
                    // while typing.
                    adapter?.filter(newText)
                    act?.runOnUiThread { adapter?.notifyDataSetChanged()}
                    return true
                }

                override fun onQueryTextSubmit(query: String): Boolean { return true }
            }

            searchView?.setOnQueryTextListener(queryTextListener)
        }

        // Without act, an empty SparseArray is used, so the list shows no rows.
        val countryList = act?.countries ?: SparseArray<WlanCountry>()

        // The adapter hands back only a name, so the key is found by scanning act's countries and
        // comparing names without regard to case; a name that differs from the stored one only in
        // letter case still matches.
        adapter = CountryAdapter(countryList){countryName  ->
            act?.apply {
                for (i in 0 until countries.size()){
                    val cKey = countries.keyAt(i)
                    val cName = countries.get(cKey).name
                    if (cName.equals(countryName, true)) {
                        this@EnumFragment.onSelect(cKey, cName)
                        this@EnumFragment.fragmentManager?.popBackStack()
                    }
                }
            }
        }

        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView?.adapter = adapter

        return view
    }

}
