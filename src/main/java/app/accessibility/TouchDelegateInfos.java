/*
 * Wraps the AccessibilityNodeInfo.TouchDelegateInfo constructor in a static factory that takes a
 * map from touch regions to the views they delegate to.
 */
package app.accessibility;

import android.graphics.Region;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Map;

public abstract class TouchDelegateInfos {

    public static AccessibilityNodeInfo.TouchDelegateInfo newInfo(
            Map<Region, View> delegatedViewsMap
    ) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(delegatedViewsMap);
    }
}
