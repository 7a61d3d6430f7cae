/*
 * Subclasses give a layout and set up their views in initView, which runs from onViewCreated,
 * after the inflated view exists.
 */
package com.torlavo.kouzidai.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Inflates getLayoutResId() and calls initView() once the view exists.
 */
abstract class BaseFragment : Fragment() {

    abstract fun getLayoutResId(): Int

    abstract fun initView()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutResId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }
}
