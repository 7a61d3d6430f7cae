/*
 * Adapts a title and selected and unselected icon ints to FlycoTabLayout's CustomTabEntity
 * interface.
 */
package com.torlavo.kouzidai.pojo

import com.flyco.tablayout.listener.CustomTabEntity

/**
 * @describe TabBar对应的Entity*/
class TabEntity(var title: String, var selectedIcon: Int, var unSelectedIcon: Int)
  : CustomTabEntity {
  /**
   * Each getter returns its field's current value, so reassigning a var changes what later calls
   * return.
   */
  override fun getTabTitle(): String {
    return title
  }

  override fun getTabSelectedIcon(): Int {
    return selectedIcon
  }

  override fun getTabUnselectedIcon(): Int {
    return unSelectedIcon
  }
}
