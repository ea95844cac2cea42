package app.mirabex.gateway

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** Edge-to-edge / insets: lets the system draw behind the status + nav bars while the app's
 *  background supplies the colour, and pads the root view so content sits clear of them. */
object ScreenFit {

  fun prepare(activity: Activity, root: View, consumeIme: Boolean = true) {
    // Lets content draw behind the bars; the listener below then pads the root so content still
    // sits clear of them.
    WindowCompat.setDecorFitsSystemWindows(activity.window, false)

    // Keep the system bars drawn with dark icons on our light background.
    val ic = WindowCompat.getInsetsController(activity.window, root)
    ic.isAppearanceLightStatusBars = true
    ic.isAppearanceLightNavigationBars = true

    ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
      val mask = if (consumeIme) WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
                 else WindowInsetsCompat.Type.systemBars()
      // A combined mask gives the larger inset per side, so a visible keyboard lifts the bottom
      // padding above the nav bar.
      val b = insets.getInsets(mask)
      v.setPadding(b.left, b.top, b.right, b.bottom)
      insets
    }
    // Asks for a fresh pass so padding applies even if insets were dispatched before the listener
    // was set.
    root.requestApplyInsets()
  }
}
