// Stand-in for the Kotlin Android Extensions accessors of layout fragment_home.
package kotlinx.android.synthetic.main.fragment_home

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout

import com.torlavo.kouzidai.R

import kotlinx.android.synthetic.main.syntheticView

/**
 * Each access runs findViewById anew; the plugin cached views it had found.
 */
val Fragment.rl_search: RelativeLayout get() = syntheticView(R.id.rl_search)
val Fragment.iv_banner: ImageView get() = syntheticView(R.id.iv_banner)
val Fragment.rg_type: RadioGroup get() = syntheticView(R.id.rg_type)
val Fragment.rb_hot: RadioButton get() = syntheticView(R.id.rb_hot)
val Fragment.rb_king: RadioButton get() = syntheticView(R.id.rb_king)
val Fragment.rv_home_voices: RecyclerView get() = syntheticView(R.id.rv_home_voices)
