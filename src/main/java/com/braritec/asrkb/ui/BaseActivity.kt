package com.braritec.asrkb.ui

import androidx.activity.ComponentActivity

/** Base of the app's screens. */
open class BaseActivity : ComponentActivity()
