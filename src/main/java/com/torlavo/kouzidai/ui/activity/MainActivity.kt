/*
 * Declares an empty AppCompatActivity that has no layout or behaviour of its own.
 */
package com.torlavo.kouzidai.ui.activity

import android.support.v7.app.AppCompatActivity

class MainActivity : AppCompatActivity()
