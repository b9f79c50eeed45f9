package com.drabedor.bigbazar

import android.content.Context

/** The page's "AndroidApp" JavaScript object. The app exposes no methods to the page yet. */
class WebAppInterface(context: Context)
