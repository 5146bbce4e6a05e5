/*
 * Two empty Robolectric shadow classes bound to TabHost and TabSpec; with no @Implementation
 * methods, the framework's own code runs.
 */
package com.example.tanhuos

import android.widget.TabHost
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

/** No-op shadows: Robolectric's own TabHost shadow replaces the real widget, these restore it. */
@Implements(TabHost::class)
class RealTabHostShadow : ShadowViewGroup()

@Implements(TabHost.TabSpec::class)
class RealTabSpecShadow
