// Stand-in for the view accessors of Kotlin Android Extensions (kotlinx.android.synthetic), a
// compiler plugin that Kotlin no longer ships. Each property finds its view by id; on a Fragment
// whose view is gone it gives null, as the plugin's did.
package kotlinx.android.synthetic.main

import android.app.Activity
import android.support.v4.app.Fragment
import android.view.View

@Suppress("UNCHECKED_CAST")
fun <T : View?> Activity.syntheticView(id: Int): T = findViewById<View>(id) as T

@Suppress("UNCHECKED_CAST")
fun <T : View?> Fragment.syntheticView(id: Int): T = view?.findViewById<View>(id) as T
