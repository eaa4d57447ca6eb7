package org.welnedor.android.taxi;

/**
 * A common interface for components that can tell if anything has been changed.
 */
public interface Changeable {

    /**
     * Marks whether anything has been changed. BaseActivity starts it as false.
     */
    void setChanged(boolean isChanged);

    boolean isChanged();

}
