/*
 * Holds one string as a copyable element. A copy first makes an empty holder, then copy sets its
 * value from the source holder.
 */
package com.selnotia.biff;

import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

class StringHolder extends AbstractArray {

    String value;

    @Override
    public Copyable2 newInstance(CopyInfo t) {
        return new StringHolder();
    }

    @Override
    public void copy(Constraint spr, CopyInfo init) {
        setValue(((StringHolder)spr).value);
    }

    void setValue(String text) {
        value = text;
    }

}
