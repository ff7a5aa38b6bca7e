// Stand-in for CameraX's PreviewView: a plain FrameLayout, as there is no camera device to show here.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    val surfaceProvider = object : Preview.SurfaceProvider {}
}
