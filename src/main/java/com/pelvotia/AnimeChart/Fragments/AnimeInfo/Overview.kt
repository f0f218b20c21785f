/*
 * Fills the overview tab's text fields from the AnimeModel passed in the host activity's intent
 * under "anime". onCreateView inflates the layout and looks up each field. It then reads the model
 * with the Bundle call suited to the API level and writes either the model's value or a fallback
 * text into each field. Nothing is fetched here, and no state is kept beyond the synopsis view
 * reference.
 */
package com.pelvotia.AnimeChart.Fragments.AnimeInfo

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.R
import com.ms.square.android.expandabletextview.ExpandableTextView
import kotlin.jvm.JvmStatic

class Overview : Fragment() {
    /**
     * This is kept as a field, while the other views are only local to onCreateView.
     */
    private lateinit var synposis:ExpandableTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Empty.
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_overview, container, false)

        synposis = view.findViewById(R.id.overView_txt)
        val title_genres = view.findViewById<TextView>(R.id.title_genres)
        val title_jpanese = view.findViewById<TextView>(R.id.title_jpanese)
        val title_status = view.findViewById<TextView>(R.id.title_status)
        val title_rank = view.findViewById<TextView>(R.id.title_rank)
        val title_episodes = view.findViewById<TextView>(R.id.title_episodes)
        val title_year = view.findViewById<TextView>(R.id.title_year)
        val title_studio = view.findViewById<TextView>(R.id.title_studio)
        val title_aired = view.findViewById<TextView>(R.id.title_aired)
        val title_score = view.findViewById<TextView>(R.id.title_score)
        val title_rating = view.findViewById<TextView>(R.id.title_rating)
        val title_duration = view.findViewById<TextView>(R.id.title_duration)
        val title_source = view.findViewById<TextView>(R.id.title_source)


        // From API 33 the typed getSerializable is used, and it returns null when the value is
        // absent or is not an AnimeModel. Older levels use the untyped lookup and cast, which
        // throws instead. Both paths require the extras bundle itself to exist.
        val animeModel: AnimeModel? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().intent.extras!!.getSerializable("anime", AnimeModel::class.java)
        } else {
            (requireActivity().intent.extras!!["anime"]) as AnimeModel
        }

        // When the model is null, every field keeps the text set by the layout.
        if (animeModel != null) {
            synposis.text = animeModel.synopsis

            // Each genre name is followed by a semicolon, so two genres show as "A;B;" with a
            // trailing separator. The field is cleared first because append adds to any text
            // already there. A null or empty list shows N/A?.
            if (!animeModel.genres.isNullOrEmpty()){
                title_genres.text = ""
                for(genre in animeModel.genres){
                    title_genres.append("${genre.name};")
                }
            }else{
                title_genres.text = "N/A?"
            }

            // Studios follow the same pattern as genres: names joined with trailing semicolons, or
            // N/A? when there are none.
            if (!animeModel.studios.isNullOrEmpty()){
                title_studio.text = ""
                for (Studio in animeModel.studios!!){
                    title_studio.append("${Studio.name};")
                }
            }else{
                title_studio.text = "N/A?"
            }

            // A Japanese title of one character or fewer counts as missing and shows N/A.
            title_jpanese.text = if (animeModel.title_japanese != null && animeModel.title_japanese!!.length > 1) animeModel.title_japanese else "N/A"
            title_status.text = animeModel.status?:"N/A"
            // Rank and year are shown through toString with no N/A fallback.
            title_rank.text = animeModel.rank.toString()
            // An empty episode string also falls back to N/A, matching the check that
            // EpisodesFragment makes before paging.
            title_episodes.text = if (!animeModel.episodes.isNullOrEmpty()) animeModel.episodes else "N/A"
            title_year.text = animeModel.year.toString()
            title_aired.text = animeModel.aired.string
            // These fields fall back to N/A only when null, so an empty string is shown as empty.
            title_score.text = animeModel.score ?: "N/A"
            title_rating.text = animeModel.rating ?: "N/A"
            title_duration.text = animeModel.duration ?: "N/A"
            title_source.text = animeModel.source ?: "N/A"
        }

        return view
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment Overview.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            Overview().apply {
                // The bundle is left empty and param1 and param2 are ignored, because the fragment
                // takes its data from the activity intent.
                arguments =
                    Bundle().apply {
                        // Empty.
                    }
            }
    }
}
