package com.garvelor.appv2

import androidx.appcompat.app.AppCompatActivity

/**
 * The base of the tab and detail screens.
 */
open class BaseActivity : AppCompatActivity()
