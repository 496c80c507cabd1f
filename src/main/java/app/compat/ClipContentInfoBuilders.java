/*
 * Exposes the ContentInfo.Builder constructor that takes clip data and a source value as a static
 * factory.
 */
package app.compat;

import android.content.ClipData;
import android.view.ContentInfo;

public abstract class ClipContentInfoBuilders {

    public static ContentInfo.Builder newBuilder(ClipData clip, int source) {
        return new ContentInfo.Builder(clip, source);
    }
}
