package cn.com.brineza.bouncycastle.util;

public interface Selector
    extends Cloneable
{
    /**
     * A clone must match exactly the same objects as the original.
     */
    public boolean match(Object obj);

    /**
     * Returns a clone of this object that will match the same objects.
     * 
     * @return a copy of this selector
     */
    public Object clone();
}
