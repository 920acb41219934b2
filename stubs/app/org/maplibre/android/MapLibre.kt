// Stand-in for MapLibre Android: its renderer needs a device's GL and native libraries, which
// don't run here. These files hold only the members the app calls; they keep what they are given
// (sources with their GeoJSON, layers, camera) and call callbacks at once, so the app's own
// bookkeeping runs and a test can look at it.
package org.maplibre.android

import android.content.Context

object MapLibre {
    fun getInstance(context: Context) = this
}
