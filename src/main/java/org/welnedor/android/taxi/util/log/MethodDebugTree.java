/*
 * Timber debug tree whose log tags read like "(Main.java:42)onCreate", built from the calling
 * frame's file, line and method.
 */
package org.welnedor.android.taxi.util.log;

import timber.log.Timber;

public class MethodDebugTree extends Timber.DebugTree {
    @Override
    protected String createStackElementTag(StackTraceElement element) {
        return String.format("(%s:%s)%s", element.getFileName(),
                element.getLineNumber(), element.getMethodName());
    }
}
