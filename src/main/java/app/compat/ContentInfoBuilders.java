/*
 * A static factory that returns a ContentInfo.Builder set up from an existing ContentInfo.
 */
package app.compat;

import android.view.ContentInfo;

public abstract class ContentInfoBuilders {

    public static ContentInfo.Builder newBuilder(ContentInfo payload) {
        return new ContentInfo.Builder(payload);
    }

}
