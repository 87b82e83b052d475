package appupdate.core;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Accessibility delegate that reports a fixed class name for the view.
 */
public final class AccessibilityClassNameDelegate extends View.AccessibilityDelegate {

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo accessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
        // Set after the superclass call so it overrides the class name filled in there.
        accessibilityNodeInfo.setClassName(StringTable.get(28));
    }
}
