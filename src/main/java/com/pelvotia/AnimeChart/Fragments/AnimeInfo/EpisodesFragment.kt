/*
 * Shows an anime's episodes as a three-column grid built from its episode count rather than
 * fetched, ten entries per page. onCreateView reads the AnimeModel from the host activity's
 * intent, resets the shared episodesArray and page_number, wires the adapter around that list and
 * calls DisplayEpisodes for page one. Each load-more click raises page_number and calls
 * DisplayEpisodes again. DisplayEpisodes builds a number list with returnArray, cuts one page from
 * it with paginate, appends entries to episodesArray and notifies the adapter, hiding the
 * load-more button once a page comes back empty.
 */
package com.pelvotia.AnimeChart.Fragments.AnimeInfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvotia.AnimeChart.Adapters.EpisodesViewAdapater
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.GridItemDecoration
import com.pelvotia.AnimeChart.Models.episodes
import com.pelvotia.AnimeChart.R
import kotlin.jvm.JvmStatic

class EpisodesFragment: Fragment() {
    /**
     * One-based page that the next DisplayEpisodes call appends. Only the load-more listener
     * raises it, and onCreateView sets it back to 1.
     */
    private var page_number = 1

    private lateinit var episodesViewAdapater: EpisodesViewAdapater
    /**
     * This is the adapter's backing list. DisplayEpisodes only appends to it, so pages accumulate,
     * and the adapter must be notified after each change.
     */
    private val episodesArray = arrayListOf<episodes>()


    private lateinit var errorText:TextView
    private lateinit var loadmore:Button
    private lateinit var progressBar:ProgressBar


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Empty
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_episodes, container, false)

        val episodesRecycler = view.findViewById<RecyclerView>(R.id.episodes_recycler)
        // The host activity must put the AnimeModel under the "anime" extra. A missing extras
        // bundle or a value of another type throws here.
        val animeModel: AnimeModel = (requireActivity().intent.extras!!["anime"]) as AnimeModel

        // A new view starts again at the first page.
        episodesArray.clear()
        page_number = 1
        episodesViewAdapater = EpisodesViewAdapater(episodesArray, animeModel.images.jpg!!.image_url)
        episodesRecycler.layoutManager = GridLayoutManager(episodesRecycler.context, 3)
        episodesRecycler.addItemDecoration(GridItemDecoration(0, 3))
        episodesRecycler.adapter = episodesViewAdapater


        errorText = view.findViewById(R.id.texterror3)
        progressBar = view.findViewById(R.id.episodesPrg)

        //Load More
        loadmore = view.findViewById(R.id.loadMoreEp)
        // Each click asks for the next page. The progress bar shown here is hidden again at the
        // start of DisplayEpisodes.
        loadmore.setOnClickListener{
            page_number += 1
            progressBar.visibility = View.VISIBLE
            DisplayEpisodes(animeModel)
        }

        DisplayEpisodes(animeModel)
        return view
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment EpisodesFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            EpisodesFragment().apply {
                // param1 and param2 are not stored and the bundle stays empty, because the
                // fragment reads its data from the activity intent.
                arguments = Bundle().apply {
                }
            }
    }

    /**
     * Page p of size s covers indices (p-1)*s+1 through p*s, cut back to the last index, so index
     * 0 is never included. With 25 episodes the array has indices 0..25. Page 1 gives 1..10 and
     * page 3 gives 21..25. Page 4 starts at 31, past the end, so the range is empty and an empty
     * array comes back.
     */
    fun paginate(array: Array<Int>, page_size: Int, page_number: Int): Array<Int> {
        val start = (page_number - 1) * page_size + 1
        val end = page_number * page_size
        return array.sliceArray(start..
            (if (end > array.size - 1) array.size - 1 else end))

    }

    /**
     * Each slot holds its own index, so a slice taken by index gives episode numbers directly.
     * Index 0 holds 0 and the last index holds number, so the last page ends at the last episode.
     */
    fun returnArray(number: Int): Array<Int> {
        val array = Array(number + 1) { 0 }
        for (i in 0..number) {
            array[i] = i
        }
        return array
    }

    fun DisplayEpisodes(animeModel: AnimeModel){


        progressBar.visibility = View.INVISIBLE

        // A null or empty episode count shows the error text and removes load more, leaving the
        // list as it was.
        if(!animeModel.episodes.isNullOrEmpty()){
            // The count is held as text, and toInt throws if it is not a whole number.
            val episodesInt = animeModel.episodes!!.toInt()


            val page = paginate(returnArray(episodesInt),10,page_number)
            // An empty page means every episode is already listed, so load more is removed. With
            // 25 episodes this happens on the fourth request, not on the third page that already
            // holds the last episode.
            if(page.isEmpty()){
                loadmore.visibility = View.GONE
            }



            // With more than ten episodes, only the current page's numbers are added. With ten or
            // fewer, page one already equals 1..episodesInt, so that run is added directly. Later
            // pages are empty and add nothing.
            if (episodesInt > 10 && page.isNotEmpty()){
                for(number in page) {
                    if(number > 0){
                        episodesArray.add(episodes("$number", getString(R.string.Episodes)+" $number",animeModel.title))
                    }
                }
            }else if(episodesInt <= 10 && page.isNotEmpty()){
                for(number in 1..episodesInt) {
                    if(number > 0){
                        episodesArray.add(episodes("$number", getString(R.string.Episodes)+" $number",animeModel.title))
                    }
                }
            }

        }else{
            errorText.visibility = View.VISIBLE
            loadmore.visibility = View.GONE
        }
        // The whole data set is reported changed, so the grid rebinds after every call, including
        // calls that added nothing.
        episodesViewAdapater.notifyDataSetChanged()
    }
}
