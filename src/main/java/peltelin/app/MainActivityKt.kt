package peltelin.app

import android.net.Uri
import android.webkit.ValueCallback

/**
 * Both start null and, being private at top level, can be read or set only from this file.
 */
private var uploadMessage: ValueCallback<Uri>? = null
private var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null
